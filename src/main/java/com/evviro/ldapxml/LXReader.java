/*
 * Builds DOM elements from LDAP entries according to an LXMap. A caller supplies a connected
 * LDAPConnection and a map, and optionally a converter; every retrieve path first checks that both
 * are present. retrieveSearch and retrieveEntry(dn) run LDAP searches and turn each hit into an
 * element through retrieveEntry(entry). retrieveSubTree then adds children by recursing back into
 * retrieveEntry until the depth runs out. The work for each entry uses the lazily fetched schema,
 * a per-reader cache of hook instances, and the converter, which is called for every attribute
 * value.
 */
package com.evviro.ldapxml;

import com.evviro.ldapxml.helpers.LXDefaultConvert;
import com.evviro.ldapxml.helpers.LXDefaultHook;
import com.evviro.ldapxml.map.LXAttribute;
import com.evviro.ldapxml.map.LXBase;
import com.evviro.ldapxml.map.LXClass;
import com.evviro.ldapxml.map.LXEntry;
import com.evviro.ldapxml.map.LXMap;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSchema;
import com.novell.ldap.LDAPCompareAttrNames;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPObjectClassSchema;
import com.novell.ldap.LDAPSchema;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LXReader {

  /**
   * Always requested in searches, because the object classes decide which map entry and which
   * classes apply to an LDAP entry.
   */
  private static final String CLASS = "objectClass";

  private LDAPConnection m_connection = null;
  /**
   * Fetched from the server on first use and cached; a new connection resets it to null so it is
   * fetched again.
   */
  private LDAPSchema m_schema;
  private LXMap m_map = null;
  /**
   * Hook instances keyed by hook class name, with the empty string used for the default hook. Each
   * hook is created and initialized once per reader.
   */
  private Hashtable m_hooks = new Hashtable();
  private LXConvert m_convert = new LXDefaultConvert();

  public LXReader() {}

  public final LXMap getMap() {
    return (m_map);
  }

  public final void setConvert(LXConvert c) {
    m_convert = c;
  }

  public final LXConvert getConvert() {
    return m_convert;
  }

  public final void setMap(LXMap map) throws LXException {
    if (map == null) throw new LXException("Must supply a valid loaded map");
    m_map = map;
  }

  public final LDAPConnection getConnection() {
    return (m_connection);
  }

  /**
   * Accepts only a connection that is already open, and drops the cached schema because it
   * belonged to the previous server.
   */
  public final void setConnection(LDAPConnection c) throws LXException {
    if (!c.isConnected())
      throw new LXException("Must supply a valid open connection");
    m_schema = null;
    m_connection = c;
  }

  public LXResults retrieveSearch(
      Document owner, String base, String filter)
      throws LXException, LDAPException {
    return (retrieveSearch(owner, base, filter, new LXSpecs(), false));
  }

  public LXResults retrieveSearch(
      Document owner, String base, String filter, LXSpecs specs)
      throws LXException, LDAPException {
    return (retrieveSearch(owner, base, filter, specs, false));
  }

  /**
   * Runs a subtree search below base, sorts all hits in memory, and skips the first start entries.
   * The following entries become elements with their children attached. With adjust set, it also
   * rewrites start and limit in specs so a later search can continue the same paging.
   */
  public LXResults retrieveSearch(
      Document owner, String base, String filter, LXSpecs specs, boolean adjust)
      throws LXException, LDAPException {

    checkInternals();

    // get the attributes to return, including the base sort attributes
    String[] attrs = getAttributes(specs);
    // Sort attribute names after translation through the map; null when no sort was set.
    String[] names = specs.getMappedSort(m_map);

    // get the min and max range (long, so a default limit can't overflow)
    int start = specs.getStart();
    // For example, start 10 with limit 5 gives 15, which bounds the index in the loop below.
    long limit = (long) start + specs.getLimit();

    // do the search, zero results limit to force a full sort
    LDAPSearchConstraints cons = new LDAPSearchConstraints();
    cons.setMaxResults(0);

    // The filter given here is ANDed with the filter stored in specs.
    LDAPSearchResults results = m_connection.search(
        base, LDAPConnection.SCOPE_SUB, specs.getFilter(filter), attrs, false, cons);

    List entries = new ArrayList();
    // Every hit is collected before sorting, so paging applies to the sorted order and not to the
    // order the server sent.
    if (results.hasMore()) {

      // gather original set of entries
      while (results.hasMore())
        entries.add(results.next());

      // sort results
      if (names != null && names.length > 0)
        Collections.sort(
            entries, new LDAPCompareAttrNames(names, specs.getSortDirection()));
    }

    // iterate the set of entries
    Vector elems = new Vector();
    int index = 0;
    int offset = 0;
    int amount = 0;
    Iterator iter = entries.iterator();

    // Skipped entries are counted in offset so the adjustment can tell how much of start this
    // search used up.
    while (index < start && iter.hasNext()) {
      iter.next();
      index++;
      offset++;
    }

    // Entries are taken while index stays below start plus limit; with the default limit of
    // Integer.MAX_VALUE every remaining entry is taken. Entries that retrieveEntry rejects with
    // null still advance index and amount.
    while (iter.hasNext() && index < limit) {

      LDAPEntry entry = (LDAPEntry) iter.next();
      // Null means the entry has no mapped object class or a hook vetoed it; such an entry gets no
      // subtree either.
      Element elem = retrieveEntry(owner, entry, specs);
      if (elem != null) {
        retrieveSubTree(owner, entry.getDN(), specs, elem, specs.getDepth(), attrs);
        elems.add(elem);
      }

      index++;
      amount++;
    }

    // adjust additional specs
    if (adjust) {

      int ret = start - offset;
      specs.setStart((ret < 0 ? 0 : ret));

      ret = specs.getLimit() - amount;
      specs.setLimit((ret < 0 ? 0 : ret));
    }

    // The root element comes from the map and is returned unattached; LXResults only places
    // results under a deep copy of it when assembling.
    Element root = createElement(owner, m_map);

    return (new LXResults(owner, elems, root));
  }

  /**
   * Needs only a map, not a connection, and gives an empty result set that still has the map's
   * root element.
   */
  public LXResults retrieveBlank(Document owner)
      throws LXException {

    if (m_map == null)
      throw new LXException("Must supply a valid loaded map");

    Element root = createElement(owner, m_map);
    return (new LXResults(owner, new Vector(), root));
  }

  public Element retrieveEntry(Document owner, String dn)
      throws LXException, LDAPException {
    return (retrieveEntry(owner, dn, new LXSpecs()));
  }

  public Element retrieveEntry(Document owner, String dn, LXSpecs specs)
      throws LXException, LDAPException {
    return (retrieveEntry(owner, dn, null, specs));
  }

  /**
   * A base search reads only the entry at dn, further limited by the combined filter. Null is
   * returned when nothing matches or when the entry is rejected.
   */
  public Element retrieveEntry(
      Document owner, String dn, String filter, LXSpecs specs)
      throws LXException, LDAPException {

    checkInternals();

    String[] attrs = getAttributes(specs);

    LDAPSearchResults res = m_connection.search(
        dn, LDAPConnection.SCOPE_BASE, specs.getFilter(filter), attrs, false);

    Element elem = null;
    if (res.hasMore()) {

      LDAPEntry entry = res.next();
      elem = retrieveEntry(owner, entry, specs);
      // retrieveSubTree returns at once for a null element or a depth of zero.
      retrieveSubTree(owner, dn, specs, elem, specs.getDepth(), attrs);
    }

    return (elem);
  }

  public Element retrieveEntry(Document owner, LDAPEntry entry)
      throws LXException, LDAPException {
    return (retrieveEntry(owner, entry, new LXSpecs()));
  }

  /**
   * Picks the first of the entry's object classes that the map knows as an entry type and creates
   * that type's element. Each object class the type maps then adds its attributes, either under
   * its own child element or, for inline classes, directly on the root. The prefix and postfix
   * hooks can reject the entry, and then the result is null.
   */
  public Element retrieveEntry(
      Document owner, LDAPEntry entry, LXSpecs specs)
      throws LXException, LDAPException {

    checkInternals();
    refreshSchema();

    String[] names;
    LDAPAttribute attr;

    // get the object classes of the entry
    attr = entry.getAttribute(CLASS);
    // An entry returned without objectClass cannot be matched to the map, so it is skipped and not
    // reported as an error.
    if (attr == null) return (null);

    names = attr.getStringValueArray();

    // find the entry for the selected map
    LXEntry ctype = null;
    // The order of values in objectClass decides which mapped entry type wins when several match.
    for (int i = 0; i < names.length; i++) {
      ctype = m_map.getEntry(names[i]);
      if (ctype != null) break;
    }

    // makeing sure we have the valid fragement type
    if (ctype == null) return (null);

    // get prefix hook
    LXHook hook = getHookFor(ctype, specs);
    if (!hook.prefix(entry)) return (null);

    // grab object classes
    attr = entry.getAttribute(CLASS);
    names = attr.getStringValueArray();

    // create top level fragement
    LXClass lxclass;
    Element root = createElement(owner, ctype);

    // iterate throught he object classes
    for (int i = 0; i < names.length; i++) {

      // make sure its valid in the context
      lxclass = ctype.getClass(names[i]);
      if (lxclass == null) continue;

      // create the elements we need
      Element elem = root;
      LDAPObjectClassSchema obj;

      // create the attribute element
      if (!lxclass.isInline()) {
        elem = createElement(owner, lxclass);
        root.appendChild(elem);
      } else {
        addNamespace(lxclass, root);
      }

      // Inclusive classes take their attribute list from the server schema, required attributes
      // first and then optional ones; other classes use only the child names listed in the map.
      if (lxclass.isInclusive()) {

        // get the schema, if we have one
        obj = m_schema.getObjectClassSchema(names[i]);
        // A mapped class missing from the server schema stops the whole retrieval with an
        // LXException.
        if (obj == null) {
          throw new LXException(
              "invalid objectClass in schema: " + names[i]);
        }

        retrieveAttributes(obj.getRequiredAttributes(), elem, entry, lxclass, specs);

        retrieveAttributes(obj.getOptionalAttributes(), elem, entry, lxclass, specs);

      } else {

        Vector v = new Vector();

        for (Enumeration e = lxclass.getChildNames(); e != null && e.hasMoreElements();)
          v.add(e.nextElement());

        retrieveAttributes(toStringArray(v), elem, entry, lxclass, specs);
      }
    }

    // postfix sees the complete element, including all attributes and child class elements, but
    // not yet the subtree children.
    if (!hook.postfix(entry, root)) {
      root = null;
    }

    return (root);
  }

  /**
   * Writes the values of each named LDAP attribute that both exists on the entry and is mapped in
   * the class. Element mappings give one child element per value, and attribute mappings give one
   * space-separated XML attribute. Every value first goes through the converter, and a null result
   * drops that value.
   */
  private void retrieveAttributes(
      String[] names, Element parent, LDAPEntry entry, LXClass ctype,
      LXSpecs specs)
      throws LXException {

    LDAPAttribute attr;
    LXAttribute xatt;
    Document owner = parent.getOwnerDocument();
    Enumeration vals;
    String value;
    String lang = specs.getLanguage();

    // gather object classes; JLDAP gives null names for a class without required or optional ones
    for (int i = 0; names != null && i < names.length; i++) {

      // find attribute and mapping
      attr = getAttributeForLang(entry, names[i], lang);
      xatt = ctype.getAttribute(names[i]);
      if (attr == null || xatt == null) continue;

      // get the schema for the attribute
      LDAPAttributeSchema attrSchema = m_schema.getAttributeSchema(attr.getBaseName());
      // Attributes unknown to the schema reach the converter with an empty syntax string.
      String syntax = "";
      if (attrSchema != null) syntax = attrSchema.getSyntaxString();

      // iterate throught the attribtue values, adding as appropriate
      vals = attr.getStringValues();
      if (xatt.isElement()) {
        while (vals.hasMoreElements()) {
          value = m_convert.parse(attr.getBaseName(), syntax, (String) vals.nextElement());
          if(value == null) continue;
          Element elem = createElement(owner, xatt);
          elem.appendChild(owner.createTextNode(value));
          parent.appendChild(elem);
        }
      } else {
        // Example: values a and b become the attribute value "a b". The attribute is still
        // written, with an empty value, when every value was dropped.
        String attv = "";
        while (vals.hasMoreElements()) {
          value = m_convert.parse(attr.getBaseName(), syntax, (String) vals.nextElement());
          if(value == null) continue;
          if (attv.length() != 0) attv += " ";
          attv += value;
        }
        parent.setAttributeNS(
            xatt.getNamespace(), xatt.getXmlName(), attv);
        addNamespace(xatt, parent);
      }

    } // end for( i < names.length...
  }

  /**
   * Creates a namespaced element for any mapped item and also places that item's namespace
   * declaration on it.
   */
  private Element createElement(Document owner, LXBase base) {

    Element elem = owner.createElementNS(
        base.getNamespace(), base.getXmlName());

    addNamespace(base, elem);

    return (elem);
  }

  /**
   * Adds an xmlns or xmlns:prefix declaration when the mapped item's getNamespace(true) returns
   * non-null; otherwise the element is left unchanged.
   */
  private void addNamespace(LXBase base, Element elem) {
    String namespace = base.getNamespace(true);
    if (namespace != null) {
      String name = "xmlns";
      String prefix = base.getPrefix();
      if (prefix != null) name += ":" + prefix;
      elem.setAttributeNS("http://www.w3.org/2000/xmlns/", name, namespace);
    }
  }

  private void refreshSchema()
      throws LDAPException, LXException {
    refreshSchema(false);
  }

  /**
   * Fetches the schema only when none is cached, unless force is set.
   */
  private void refreshSchema(boolean force)
      throws LDAPException, LXException {
    checkInternals();

    if (m_schema == null || force)
      m_schema = m_connection.fetchSchema(m_connection.getSchemaDN());
  }

  /**
   * Adds the one-level children of dn under parent, sorted like the main search, and recurses with
   * depth reduced by one. For example, depth 2 adds children and grandchildren, and a negative
   * depth adds all descendants.
   */
  private void retrieveSubTree(
      Document owner, String dn, LXSpecs specs, Element parent, int depth,
      String[] attrs)
      throws LXException, LDAPException {

    if (parent == null || depth == LXSpecs.DEPTH_BASE) return;

    // perform the search
    LDAPSearchConstraints cons = new LDAPSearchConstraints();
    cons.setMaxResults(0);
    // A one-level search finds immediate children only. The filter is the one stored in specs,
    // with no extra filter added.
    LDAPSearchResults results = m_connection.search(
        dn, LDAPConnection.SCOPE_ONE, specs.getFilter(), attrs, false, cons);

    // get all the values
    List list = new ArrayList();
    while (results.hasMore())
      list.add(results.next());

    // sort by mapped names
    String[] names = specs.getMappedSort(m_map);
    if (names != null && names.length > 0) {
      Collections.sort(
          list, new LDAPCompareAttrNames(names, specs.getSortDirection()));
    }

    // iterator over each found result
    for (Iterator iter = list.iterator(); iter.hasNext();) {

      LDAPEntry entry = (LDAPEntry) iter.next();
      Element elem = retrieveEntry(owner, entry, specs);
      if (elem != null) {
        // The grandchildren are attached before the child is appended, so each element is complete
        // when it enters the tree.
        retrieveSubTree(owner, entry.getDN(), specs, elem, depth - 1, attrs);
        parent.appendChild(elem);
      }
    }
  }

  /**
   * Returns the cached hook for the entry type's hook class name, creating it on first use. It is
   * the default hook when no name is given, and otherwise an instance made by reflection.
   */
  private LXHook getHookFor(LXBase ctype, LXSpecs specs)
      throws LXException {
    LXHook hook;
    String hookname = ctype.getHook();
    String hookkey = (hookname == null) ? "" : hookname;

    hook = (LXHook) m_hooks.get(hookkey);
    if (hook == null) {

      try {

        // A reflection failure is caught and leaves hook null, so the check below turns it into an
        // LXException that names the class.
        if (hookname == null || hookname.length() == 0)
          hook = new LXDefaultHook();
        else
          hook = (LXHook) Class.forName(hookname).newInstance();

      } catch (ClassNotFoundException cnfe) {} catch (IllegalAccessException iae) {} catch (InstantiationException inse) {}

      if (hook == null)
        throw new LXException("couldn't instantiate hook class: " + hookname);

      // initialize receives the data of the specs in use when the hook is first created; later
      // calls with other specs reuse the instance without initializing it again.
      hook.initialize(specs.getData());
      m_hooks.put(hookkey, hook);
    }

    return (hook);
  }

  /**
   * Guards each retrieval: it requires an open connection and a loaded map, and throws LXException
   * otherwise.
   */
  private final void checkInternals()
      throws LXException {
    if (m_connection == null || !m_connection.isConnected())
      throw new LXException("Must supply a valid open connection");

    if (m_map == null)
      throw new LXException("Must supply a valid loaded map");
  }

  /**
   * Builds the list of attributes the search asks for: the map's names, the mapped sort names and
   * objectClass. "+" is added to request operational attributes. Without a name set, "*" and "+"
   * request all user and operational attributes.
   */
  private String[] getAttributes(LXSpecs specs) {
    String[] attrs;
    Set set = m_map.getNameSet();
    String[] names = specs.getMappedSort(m_map);

    // Sort attributes are requested so the sort comparator can see their values on every entry.
    if (set != null && names != null) set.addAll(Arrays.asList(names));
    if (set != null) set.add(CLASS);

    if (set == null)
      attrs = new String[] { "*", "+" };
    else {

      set.add("+");
      attrs = toStringArray(set);
    }

    return (attrs);
  }

  /**
   * Example: name cn with language lang-en first tries cn;lang-en and then falls back to plain cn.
   */
  private static LDAPAttribute getAttributeForLang(
      LDAPEntry entry, String name, String lang) {
    LDAPAttribute a;
    if (lang == null)
      a = entry.getAttribute(name);
    else {
      a = entry.getAttribute(new StringBuffer(name).append(";").append(lang).toString());
      if (a == null) a = entry.getAttribute(name);
    }
    return a;
  }

  /**
   * Converts each item with toString, keeping the collection's iteration order.
   */
  protected static String[] toStringArray(Collection c) {

    String[] s = new String[c.size()];
    int index = 0;

    for (Iterator i = c.iterator(); i.hasNext();)
      s[index++] = i.next().toString();

    return (s);
  }
}
