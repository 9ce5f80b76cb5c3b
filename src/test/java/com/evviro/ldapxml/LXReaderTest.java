/*
 * Runs the library as a caller does: an in-memory LDAP server with the standard schema holds
 * example/people.ldif, JLDAP connects to it, and an LXReader builds XML under an LX map.
 */
package com.evviro.ldapxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evviro.ldapxml.helpers.LXDefaultConvert;
import com.evviro.ldapxml.map.LXMap;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class LXReaderTest {

  /**
   * PEOPLE holds the person entries alice, bob and steve; PERSONS matches only those, while the
   * unit itself and any other entries need a wider filter.
   */
  private static final String BASE = "dc=example,dc=com";
  private static final String PEOPLE = "ou=people," + BASE;
  private static final String PERSONS = "(objectClass=inetOrgPerson)";

  /**
   * Made once for the whole class and shared by every test, so tests read the directory and never
   * change or disconnect it.
   */
  private static InMemoryDirectoryServer s_server;
  private static LDAPConnection s_conn;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system choose a free loopback port; the connection below reads the real one
    // back with getListenPort, so it must come after startListening.
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
        "test", InetAddress.getLoopbackAddress(), 0, null));
    s_server = new InMemoryDirectoryServer(config);
    // The true argument clears the server before the LDIF is loaded; the path is relative to the
    // working directory, like the map file used by reader(null).
    s_server.importFromLDIF(true, "example/people.ldif");
    s_server.startListening();
    s_conn = new LDAPConnection();
    s_conn.connect(InetAddress.getLoopbackAddress().getHostAddress(), s_server.getListenPort());
  }

  @AfterClass
  public static void stopServer() throws Exception {
    s_conn.disconnect();
    // The JLDAP connection is closed first; shutDown(true) then also closes any connections still
    // open on the server side.
    s_server.shutDown(true);
  }

  /** Vetoes the entry whose uid is the data the hook was initialized with. */
  public static class Veto implements LXHook {
    /**
     * In hookGetsDataAndVetoes this is the string passed to LXSpecs.setData.
     */
    private Object m_uid;

    public void initialize(Object data) {
      m_uid = data;
    }

    public boolean prefix(LDAPEntry entry) {
      // Returning false drops the entry before it becomes an element; equals is called on the
      // entry's uid string, so only a String data value equal to that uid vetoes.
      return (!entry.getAttribute("uid").getStringValue().equals(m_uid));
    }

    public boolean postfix(LDAPEntry entry, Element element) {
      // Every element that prefix let through is kept.
      return (true);
    }
  }

  /**
   * Load errors reach the test unchanged, as LXMapException for an invalid map or as a plain
   * LXException for unreadable XML.
   */
  private static LXMap map(InputSource source) throws LXException {
    LXMap map = new LXMap();
    map.load(source);
    return (map);
  }

  /**
   * Null selects the example map file and any other string is parsed as an inline map; each call
   * builds a new reader on the shared connection, so a converter set in one test can't affect
   * another.
   */
  private static LXReader reader(String mapXml) throws LXException {
    LXReader reader = new LXReader();
    reader.setConnection(s_conn);
    reader.setMap(map(mapXml == null
        ? new InputSource(new File("example/people-map.xml").toURI().toString())
        : new InputSource(new StringReader(mapXml))));
    return (reader);
  }

  private static Document document() throws Exception {
    return (DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
  }

  /**
   * With no sort keys given, setSort receives an empty array; a key with a leading minus sorts
   * descending.
   */
  private static LXSpecs specs(int depth, String... sort) {
    LXSpecs specs = new LXSpecs();
    specs.setDepth(depth);
    specs.setSort(sort);
    return (specs);
  }

  /**
   * No declaration and no indentation are written, so a serialized element can be compared with an
   * exact string that has no whitespace between tags.
   */
  private static String xml(Node node) throws Exception {
    StringWriter out = new StringWriter();
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    t.transform(new DOMSource(node), new StreamResult(out));
    return (out.toString());
  }

  /** The uid values below a node, in document order. */
  private static List<String> uids(Node node) {
    // getElementsByTagName matches the tag name as written, so a prefixed name such as o:uid is
    // not collected.
    NodeList list = node instanceof Document
        ? ((Document) node).getElementsByTagName("uid")
        : ((Element) node).getElementsByTagName("uid");
    List<String> res = new ArrayList<String>();
    for (int i = 0; i < list.getLength(); i++)
      res.add(list.item(i).getTextContent());
    return (res);
  }

  @Test
  public void mapFeaturesShowInXml() throws Exception {
    // The person class turns sn into the attribute surname and drops cn; the inclusive
    // inetOrgPerson class drops mail and is placed as a block in its own namespace with prefix o.
    LXReader reader = reader("<lxmap version='1.0' root='people' namespace='urn:people' ns='p'>"
        + "<entry class='inetOrgPerson'>"
        + "<class name='person'><attribute name='sn'><rename name='surname'/></attribute>"
        + "<element name='cn'><ignore/></element></class>"
        + "<class name='inetOrgPerson' mode='inclusive' place='block' namespace='urn:org' ns='o'>"
        + "<element name='mail'><ignore/></element></class>"
        + "</entry><entry class='organizationalUnit'><class name='organizationalUnit'/></entry>"
        + "</lxmap>");
    Document doc = document();
    // The domain matches the filter too, but the map has no entry for it; the unit's class lists
    // no attributes.
    reader.retrieveSearch(doc, BASE, "(|(dc=example)(ou=people)(uid=alice))").assembleDocument();
    // Of the three matches, the domain produces nothing, the unit an empty element, and alice an
    // element that carries surname and holds the urn:org block, in which uid is the only attribute
    // left.
    assertEquals("<p:people xmlns:p=\"urn:people\"><p:organizationalUnit/>"
        + "<p:inetOrgPerson p:surname=\"Smith\">"
        + "<o:inetOrgPerson xmlns:o=\"urn:org\"><o:uid>alice</o:uid></o:inetOrgPerson>"
        + "</p:inetOrgPerson></p:people>", xml(doc));
  }

  @Test
  public void badMapsAreRefused() throws Exception {
    // One map has an unsupported version and the other a mode that is not accepted; both must fail
    // with LXMapException, which load rethrows from inside the SAXException.
    String[] bad = { "<lxmap version='2.0' root='r'/>",
        "<lxmap version='1.0' root='r'><entry class='person'><class name='person' mode='partial'/>"
            + "</entry></lxmap>" };
    for (String xml : bad) {
      try {
        map(new InputSource(new StringReader(xml)));
        fail(xml);
      } catch (LXMapException e) {}
    }
    try {
      // Truncated XML fails in the parser itself, so it arrives as a plain LXException whose
      // getException is the SAXParseException.
      map(new InputSource(new StringReader("<lxmap version='1.0'")));
      fail();
    } catch (LXException e) {
      assertTrue(!(e instanceof LXMapException) && e.getException() instanceof SAXParseException);
    }
    // Built from an exception alone, an LXException takes that exception's message as its own, as
    // the assert checks.
    LXException wrapped = new LXException(new SAXParseException("bad", null));
    assertTrue(wrapped.getException() instanceof SAXParseException
        && "bad".equals(wrapped.getMessage()));
  }

  @Test
  public void searchSortsDescending() throws Exception {
    Document doc = document();
    // With the example map the root element is directory and each person becomes a person element;
    // "-uid" reverses the uid order to steve, bob, alice.
    reader(null).retrieveSearch(doc, PEOPLE, PERSONS, specs(0, "-uid")).assembleDocument();
    assertEquals("directory", doc.getDocumentElement().getTagName());
    assertEquals(3, doc.getElementsByTagName("person").getLength());
    assertEquals(Arrays.asList("steve", "bob", "alice"), uids(doc));
  }

  @Test
  public void entryWithChildrenStopsAtDepth() throws Exception {
    // DEPTH_SINGLE gives the base entry and its direct children only, so the unit appears but the
    // people below it do not.
    Element elem = reader(null).retrieveEntry(document(), BASE, specs(LXSpecs.DEPTH_SINGLE));
    assertEquals("<domain dc=\"example\"><unit ou=\"people\">"
        + "<description>Everyone at Example</description></unit></domain>", xml(elem));
  }

  @Test
  public void entryFetchedByCaller() throws Exception {
    // The caller reads the entry itself with JLDAP, and this retrieveEntry overload builds the
    // element from it; the example map puts cn and sn in attributes, position inside job, and uid
    // in an element.
    LDAPEntry entry = s_conn.read("uid=bob," + PEOPLE);
    Element elem = reader(null).retrieveEntry(document(), entry);
    assertEquals("<person cn=\"Bob Jones\" sn=\"Jones\"><job><position>Manager</position></job>"
        + "<uid>bob</uid></person>", xml(elem));
  }

  @Test
  public void blankCollectsResults() throws Exception {
    LXReader reader = reader(null);
    Document doc = document();
    // retrieveBlank starts empty results; addResults and addElement append in call order, so alice
    // comes before bob in the assembled document.
    LXResults res = reader.retrieveBlank(doc);
    res.addResults(reader.retrieveSearch(doc, PEOPLE, "(uid=alice)"));
    res.addElement(reader.retrieveEntry(doc, "uid=bob," + PEOPLE));
    res.assembleDocument();
    assertEquals("directory", doc.getDocumentElement().getTagName());
    assertEquals(Arrays.asList("alice", "bob"), uids(doc));
  }

  @Test
  public void hookGetsDataAndVetoes() throws Exception {
    LXReader reader = reader("<lxmap version='1.0' root='r'>"
        + "<entry class='inetOrgPerson' hook='com.evviro.ldapxml.LXReaderTest$Veto'>"
        + "<class name='inetOrgPerson'><element name='uid'/></class></entry></lxmap>");
    // Ascending uid order leaves alice then steve once the hook has vetoed bob.
    LXSpecs specs = specs(0, "uid");
    specs.setData("bob");
    Document doc = document();
    reader.retrieveSearch(doc, PEOPLE, PERSONS, specs).assembleDocument();
    assertEquals(Arrays.asList("alice", "steve"), uids(doc));
  }

  @Test
  public void convertersShapeValues() throws Exception {
    String map = "<lxmap version='1.0' root='r'><entry class='inetOrgPerson'>"
        + "<class name='top'><element name='createTimestamp'/></class>"
        + "<class name='inetOrgPerson'><element name='uid'/></class></entry></lxmap>";
    LXReader reader = reader(map);
    Element elem = reader.retrieveEntry(document(), "uid=bob," + PEOPLE);
    String time = elem.getElementsByTagName("createTimestamp").item(0).getTextContent();
    // createTimestamp has Generalized Time syntax, so the default converter turns it into a
    // dateTime, which the server gives in UTC with Z.
    assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?Z"));

    // A converter that returns null drops the value, so uid vanishes while createTimestamp stays;
    // setConvert replaces LXDefaultConvert for later retrievals on this reader.
    reader.setConvert((aname, syntax, value) -> aname.equals("uid") ? null : value);
    elem = reader.retrieveEntry(document(), "uid=bob," + PEOPLE);
    assertEquals(0, elem.getElementsByTagName("uid").getLength());
    assertEquals(1, elem.getElementsByTagName("createTimestamp").getLength());
  }

  @Test
  public void defaultConvertRules() throws Exception {
    LXConvert c = new LXDefaultConvert();
    String bool = "1.3.6.1.4.1.1466.115.121.1.7";
    String time = "1.3.6.1.4.1.1466.115.121.1.24";
    assertEquals("true", c.parse("a", bool, "TRUE"));
    assertEquals("false", c.parse("a", bool, "FALSE"));
    // An unknown boolean passes unchanged; 2024010203Z lacks minutes and seconds, so the pattern
    // fails and it passes unchanged; .25 stays and -0500 becomes -05:00; syntax ending in 15 gets
    // no conversion even for TRUE.
    assertEquals("maybe", c.parse("a", bool, "maybe"));
    assertEquals("2024-01-02T03:04:05Z", c.parse("a", time, "20240102030405Z"));
    assertEquals("2024-01-02T03:04:05.25-05:00", c.parse("a", time, "20240102030405.25-0500"));
    assertEquals("2024010203Z", c.parse("a", time, "2024010203Z"));
    assertEquals("TRUE", c.parse("a", "1.3.6.1.4.1.1466.115.121.1.15", "TRUE"));
  }

  @Test
  public void languagePicksTaggedValue() throws Exception {
    LXReader reader = reader(null);
    LXSpecs specs = new LXSpecs();
    // Steve's cn has a value tagged fr in the LDIF, so that value is chosen.
    specs.setLanguage("fr");
    assertEquals("Etienne Martin",
        reader.retrieveEntry(document(), "uid=steve," + PEOPLE, specs).getAttribute("cn"));
    // Without a value for the language, the plain one is used.
    assertEquals("Alice Smith",
        reader.retrieveEntry(document(), "uid=alice," + PEOPLE, specs).getAttribute("cn"));
  }

  @Test(expected = LXException.class)
  public void retrievalNeedsMap() throws Exception {
    // No map is set, so the search fails with LXException before any result is built.
    LXReader reader = new LXReader();
    reader.setConnection(s_conn);
    reader.retrieveSearch(document(), PEOPLE, PERSONS);
  }

  @Test
  public void emptyFilterMatchesAll() throws Exception {
    LXReader reader = reader(null);
    Document all = document();
    Document empty = document();
    reader.retrieveSearch(all, PEOPLE, "(objectClass=*)", specs(0, "uid")).assembleDocument();
    // An empty filter must give the same four elements, in the same uid order, as objectClass=*.
    reader.retrieveSearch(empty, PEOPLE, "", specs(0, "uid")).assembleDocument();
    assertEquals(4, all.getDocumentElement().getChildNodes().getLength());
    assertEquals(xml(all), xml(empty));
  }

  @Test
  public void infiniteDepthReachesGrandchildren() throws Exception {
    // DEPTH_INFINITE goes below the unit to the people; sorting makes the check independent of the
    // order the children come back in.
    Element elem = reader(null).retrieveEntry(document(), BASE, specs(LXSpecs.DEPTH_INFINITE));
    List<String> uids = uids(elem);
    Collections.sort(uids);
    assertEquals(Arrays.asList("alice", "bob", "steve"), uids);
  }

  @Test
  public void limitPagesSortedSearch() throws Exception {
    LXReader reader = reader(null);
    LXSpecs specs = specs(0, "uid");
    // In uid order, start 1 skips alice and limit 2 takes bob and steve; passing true updates
    // specs, so both read 0 afterwards.
    specs.setStart(1);
    specs.setLimit(2);
    Document doc = document();
    reader.retrieveSearch(doc, PEOPLE, PERSONS, specs, true).assembleDocument();
    assertEquals(Arrays.asList("bob", "steve"), uids(doc));
    assertEquals(0, specs.getStart());
    assertEquals(0, specs.getLimit());
    // The used-up limit gives nothing more.
    assertEquals(0, reader.retrieveSearch(document(), PEOPLE, PERSONS, specs, true).getLength());
  }
}
