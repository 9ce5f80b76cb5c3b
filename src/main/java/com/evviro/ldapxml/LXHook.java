/*
 * Per-entry callbacks used by LXReader. prefix returning false skips an entry before any element
 * is built. postfix returning false discards the finished element. initialize runs once, when the
 * hook is first created.
 */
package com.evviro.ldapxml;

import com.novell.ldap.LDAPEntry;

import org.w3c.dom.Element;

public interface LXHook {

  /**
   * Initialize the hook
   */
  void initialize(Object data) throws LXException;

  /**
   * Called prior to creating the element and attributes of a given ldap entry.
   */
  boolean prefix(LDAPEntry entry) throws LXException;

  /**
   * Called after element and attributes have been created for a given entry.
   */
  boolean postfix(LDAPEntry entry, Element element) throws LXException;
}
