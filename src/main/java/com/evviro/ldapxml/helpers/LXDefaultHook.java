/*
 * The hook LXReader uses for entries whose map names no hook: it accepts every entry.
 */
package com.evviro.ldapxml.helpers;

import com.evviro.ldapxml.LXHook;
import com.novell.ldap.LDAPEntry;

import org.w3c.dom.Element;

public class LXDefaultHook implements LXHook {

  public void initialize(Object data) {}

  public boolean prefix(LDAPEntry entry) {
    return (true);
  }

  public boolean postfix(LDAPEntry entry, Element element) {
    return (true);
  }
}
