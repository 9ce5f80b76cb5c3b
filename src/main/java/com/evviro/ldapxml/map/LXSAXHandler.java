/*
 * Builds an LX Map tree from SAX events and collects name lookups alongside it. Each startElement
 * pushes the current map object and picks a handler by that object's type: the root, then entries
 * under it, classes under entries, attributes or elements under classes, with ignore and rename
 * acting on whatever object encloses them. endElement pops the stack to restore the enclosing
 * object, so unrecognised elements leave the current object unchanged. getRoot, getNameMap and
 * getNameSet are read after parsing; startDocument resets the state between parses, and map errors
 * reach the caller wrapped in SAXException.
 */
package com.evviro.ldapxml.map;

import com.evviro.ldapxml.LXMapException;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LXSAXHandler extends DefaultHandler {

	// XML Elements & attributes
	private static final String EL_ROOT = "lxmap";
	private static final String EL_ENTRY = "entry";
	private static final String EL_CLASS = "class";
	private static final String EL_ELEMENT = "element";
	private static final String EL_ATTRIBUTE = "attribute";
	private static final String EL_RENAME = "rename";
	private static final String EL_IGNORE = "ignore";

	private static final String AT_NAME = "name";
	private static final String AT_CLASS = "class";
	private static final String AT_MODE = "mode";
	private static final String AT_NAMESPACE = "namespace";
	private static final String AT_NS = "ns";
	private static final String AT_PLACE = "place";
	private static final String AT_HOOK = "hook";
	private static final String AT_ROOT = "root";

	private static final String VAL_INCLUSIVE = "inclusive";
	private static final String VAL_EXCLUSIVE = "exclusive";
	private static final String VAL_INLINE = "inline";
	private static final String VAL_BLOCK = "block";

	private static final String AT_VERSION = "version";
	private static final String VAL_VERSION = "1.0";

	private static final String INTERNAL_ERROR = "LX Map parser invalid internal state";

	/**
	 * The object that new children attach to and that ignore or rename change; null before the
	 * root element and after it closes.
	 */
	private LXRoot m_root;
	private LXBase m_cur;
	private Stack m_elStack = new Stack();

	/**
	 * Maps XML names (plain and prefixed) to LDAP attribute names; the first mapping stored for a
	 * key is kept.
	 */
	private Hashtable m_nameMap = new Hashtable();
	/**
	 * LDAP names of mapped attributes, or null once any inclusive class has been parsed.
	 */
	private HashSet m_nameSet = null;

	public void startDocument() throws SAXException {
		m_cur = null;
		m_root = null;

		m_nameMap.clear();
		m_nameSet = new HashSet();
	}

	/**
	 * A non-null current object here means start and end events did not balance.
	 */
	public void endDocument() throws SAXException {
		if (m_cur != null)
			throw new SAXException(new LXMapException(INTERNAL_ERROR));
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		try {

			// The handler itself stands in for "no current object", so popping it later sets m_cur
			// back to null.
			if (m_cur == null)
				m_elStack.push(this);
			else
				m_elStack.push(m_cur);

			// Are we just starting?
			if (m_cur == null) {
				rootHandler(uri, localName, qName, attributes);
			}

			// Or are we mapping entries?
			else if (m_cur instanceof LXRoot) {
				entryHandler(uri, localName, qName, attributes);
			}

			// Or are we mapping classes?
			else if (m_cur instanceof LXEntry) {
				// A non-class child of an entry may still be an ignore or rename action on the
				// entry itself.
				if (!classHandler(uri, localName, qName, attributes))
					actionHandler(uri, localName, qName, attributes);
			}

			// Or are we mapping class attributes?
			else if (m_cur instanceof LXClass) {
				if (!attributeHandler(uri, localName, qName, attributes))
					actionHandler(uri, localName, qName, attributes);
			}

			// Any other action handlers
			else if (m_cur instanceof LXAttribute) {
				actionHandler(uri, localName, qName, attributes);
			}

			else {
				throw new LXMapException(INTERNAL_ERROR);
			}

		} catch (LXMapException x) {

			throw new SAXException(x);

		}

	}

	public void endElement(String uri, String localName, String qName) throws SAXException {

		// This runs at the end of each element whose current object is an attribute, including
		// nested rename and ignore elements. So addName can run more than once for the same
		// attribute; the containsKey checks keep the first mapping.
		if (m_cur instanceof LXAttribute) {
			addName(m_cur);
		}

		Object obj = m_elStack.pop();

		if (obj == null) {
			throw new SAXException(new LXMapException(INTERNAL_ERROR));
		} else if (obj == this) {
			m_cur = null;
		} else {
			m_cur = (LXBase) obj;
		}

	}

	/**
	 * Map root
	 */
	private boolean rootHandler(String uri, String localName, String qName, Attributes attributes) throws LXMapException {
		if (qName.equals(EL_ROOT)) {

			String version = attributes.getValue(AT_VERSION);
			if (!VAL_VERSION.equals(version))
				throw new LXMapException("Invalid LX Map version");

			m_root = new LXRoot();
			m_cur = m_root;

			// The root takes its name from the "root" attribute, not "name".
			nameAttrHandler(attributes, AT_ROOT);
			commonAttrHandler(attributes);

			// commonAttrHandler must run first so getPrefix sees the root's ns. For example,
			// ns="x" also maps "x:class" to objectClass.
			m_nameMap.put(AT_CLASS, "objectClass");
			String pre = m_cur.getPrefix();
			if (pre != null)
				m_nameMap.put(pre + ":" + AT_CLASS, "objectClass");

			return true;
		}
		return false;
	}

	/**
	 * Map entry
	 */
	private boolean entryHandler(String uri, String localName, String qName, Attributes attributes) throws LXMapException {
		if (qName.equals(EL_ENTRY)) {

			m_cur = new LXEntry(m_cur);

			// Entries are named by their "class" attribute.
			nameAttrHandler(attributes, AT_CLASS);
			commonAttrHandler(attributes);

			return true;
		}
		return false;
	}

	/**
	 * Map class
	 */
	private boolean classHandler(String uri, String localName, String qName, Attributes attributes) throws LXMapException {
		if (qName.equals(EL_CLASS)) {

			m_cur = new LXClass(m_cur);

			nameAttrHandler(attributes, null);
			commonAttrHandler(attributes);
			classAttrHandler(attributes);

			return true;
		}
		return false;
	}

	/**
	 * Map attribute or element
	 */
	private boolean attributeHandler(String uri, String localName, String qName, Attributes attributes) throws LXMapException {
		if (qName.equals(EL_ATTRIBUTE)) {

			// Attributes and elements take only a name, so their namespace, prefix and hook come
			// from enclosing objects.
			m_cur = new LXAttribute(m_cur, false);
			nameAttrHandler(attributes, null);
			return true;

		} else if (qName.equals(EL_ELEMENT)) {

			m_cur = new LXAttribute(m_cur, true);
			nameAttrHandler(attributes, null);
			return true;

		}

		return false;
	}

	/**
	 * Actions, such as renames, etc.
	 */
	private boolean actionHandler(String uri, String localName, String qName, Attributes attributes) throws LXMapException {

		if (qName.equals(EL_IGNORE)) {

			// The flag lands on the enclosing object, which makes getEntry, getClass or
			// getAttribute return null for it.
			m_cur.m_isUseable = false;
			return true;

		} else if (qName.equals(EL_RENAME)) {

			m_cur.m_xmlName = attributes.getValue(AT_NAME);
			if (m_cur.m_xmlName == null) {
				throw new LXMapException("LX map element requires a '" + AT_NAME + "' attribute");
			}

		}

		return false;
	}

	private void nameAttrHandler(Attributes attributes, String def) throws LXMapException {

		if (def == null)
			def = AT_NAME;
		// setName also registers the object in its parent's child table under this name, replacing
		// any earlier sibling with the same name. A missing attribute leaves the name null and
		// triggers the exception below.
		m_cur.setName(attributes.getValue(def));

		if (m_cur.getName() == null) {
			throw new LXMapException("LX map element requires a '" + def + "' attribute");
		}

	}

	private void commonAttrHandler(Attributes attributes) throws LXMapException {

		m_cur.m_nameSpace = attributes.getValue(AT_NAMESPACE);
		m_cur.m_ns = attributes.getValue(AT_NS);
		m_cur.m_hook = attributes.getValue(AT_HOOK);

	}

	private void classAttrHandler(Attributes attributes) throws LXMapException {

		if (!(m_cur instanceof LXClass)) {
			throw new LXMapException(INTERNAL_ERROR);
		}
		LXClass clsCur = (LXClass) m_cur;
		String str;

		str = attributes.getValue(AT_MODE);
		// A missing mode makes the class exclusive, overriding LXClass's default of true.
		if (str == null || str.equals(VAL_EXCLUSIVE)) {
			clsCur.m_isInclusive = false;
		} else if (str.equals(VAL_INCLUSIVE)) {
			// Clearing the set turns off name collection for the rest of the document.
			m_nameSet = null;
			clsCur.m_isInclusive = true;
		} else {
			throw new LXMapException("LX map invalid value for '" + AT_MODE + "' attribute");
		}

		// If place is absent, the class keeps its default of inline.
		str = attributes.getValue(AT_PLACE);
		if (str != null) {
			if (str.equals(VAL_INLINE)) {
				clsCur.m_isInline = true;
			} else if (str.equals(VAL_BLOCK)) {
				clsCur.m_isInline = false;
			} else {
				throw new LXMapException("LX map invalid value for '" + AT_PLACE + "' attribute");
			}
		}

	}

	public final LXRoot getRoot() {
		return m_root;
	}

	public final Map getNameMap() {
		return m_nameMap;
	}

	/**
	 * Null after any inclusive class, because the set of names can no longer be complete.
	 */
	public final Set getNameSet() {
		return m_nameSet;
	}

	private void addName(LXBase mapped) {
		String ldapName = mapped.getName();

		if (mapped.m_xmlName != null && !m_nameMap.containsKey(mapped.m_xmlName)) {
			m_nameMap.put(mapped.m_xmlName, ldapName);
		}

		// The prefix is inherited. For example, attribute cn renamed to commonName under a class
		// with ns="x" maps both "commonName" and "x:commonName" to cn.
		String prefixName = mapped.getXmlName();
		if (prefixName != null && !m_nameMap.containsKey(prefixName)) {
			m_nameMap.put(prefixName, ldapName);
		}

		if (m_nameSet != null) {
			m_nameSet.add(ldapName);
		}
	}

}
