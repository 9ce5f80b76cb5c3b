package com.evviro.ldapxml;

/**
 * Raised if any problem occurs mapping or parsing an XML stream to a set of
 * LDAP attributes using a given LXmap. 
 */
public class LXMapException extends LXException {

	/**
	 * Constructs a LXMapException. 
	 * Used internally to notify about exceptions within the map.
	 */
	public LXMapException(String msg) {
		// Message only; LXSAXHandler wraps this in a SAXException so it can pass through the
		// parser callbacks.
		super(msg);
	}

}
