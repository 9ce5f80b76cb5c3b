package com.evviro.ldapxml.map;

/**
 * LXAttribute is an internal object used within the LXMap code.
 * 
 * (ie: it shouldn't be used outside the mapping).
 * 
 * It maps an "attribute" or "element" entry of a class in an LX Map.
 */
public class LXAttribute extends LXBase {

	/**
	 * Implicit attributes that an inclusive class creates are always elements. Only an explicit
	 * "attribute" map entry sets this false.
	 */
	protected boolean m_isElement;

	/**
	 * Create a new attribute with the specified parent. This is only used by the
	 * SAX parser.
	 */
	LXAttribute(LXBase parent, boolean isElement) {
		super(parent);
		m_isElement = isElement;
	}

	/**
	 * If true, then the mapped XML element is to be added as an element to the
	 * LDAP entry directly.
	 * 
	 * If false, then the mapped XML element is expected to have a value which is
	 * mapped as the value of an LDAP attribute of the same name.
	 * 
	 * @return Returns whether or not this was mapped with an "element" entry.
	 */
	public final boolean isElement() {
		return m_isElement;
	}
}
