/*
 * A short example of a caller: searches an LDAP directory and prints the entries it finds as one
 * XML document built under an LX map. Arguments: host port map-file base filter [sort], where a
 * sort key with a leading minus sorts descending.
 */
package com.evviro.ldapxml.example;

import com.evviro.ldapxml.LXException;
import com.evviro.ldapxml.LXReader;
import com.evviro.ldapxml.LXSpecs;
import com.evviro.ldapxml.map.LXMap;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class LXExample {

  public static void main(String[] args) throws Exception {
    if (args.length < 5) {
      System.err.println("usage: LXExample host port map-file base filter [sort]");
      System.exit(2);
    }

    LDAPConnection conn = new LDAPConnection();
    try {
      conn.connect(args[0], Integer.parseInt(args[1]));

      LXMap map = new LXMap();
      map.load(new InputSource(new File(args[2]).toURI().toString()));

      LXReader reader = new LXReader();
      reader.setConnection(conn);
      reader.setMap(map);

      LXSpecs specs = new LXSpecs();
      if (args.length > 5) specs.setSort(new String[] { args[5] });

      Document owner = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Document doc = reader.retrieveSearch(owner, args[3], args[4], specs).assembleDocument();

      Transformer out = TransformerFactory.newInstance().newTransformer();
      out.setOutputProperty(OutputKeys.INDENT, "yes");
      out.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      out.transform(new DOMSource(doc), new StreamResult(System.out));
    } catch (LXException | LDAPException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    } finally {
      if (conn.isConnected()) conn.disconnect();
    }
  }
}
