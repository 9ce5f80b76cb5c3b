/*
 * Converts one LDAP attribute value to XML text, given the attribute name and its schema syntax.
 */
package com.evviro.ldapxml;

public interface LXConvert {
  /**
   * Converts a value from the LDAP format to XML string format.
   * 
   * @param syntax The syntax specified by the subschema syntax OID of the attribute.
   * @throws LXException 
   */
  String parse(String aname, String syntax, String value) throws LXException;
}
