package com.evviro.ldapxml.map;

/**
 * LXClass is an internal object used within the LXMap code.
 * 
 * LXClass maps onto "class" elements within an LX Map "entry" element.
 * 
 * It is particularly used by LX Map to map between XML data and the values of
 * LDAP attributes.
 * 
 * Classes can be used in two modes: exclusive and inclusive.
 * 
 * <ul>
 * 
 * <li>Exclusive is the default, and requires that attributes from the XML data to
 * be added to the said class, using the lxmap attribute element.


 * 
 * <li>Inclusive mode is activated by setting <code>mode="inclusive"</code> on the
 * class. In this mode attributes not specified are implicitly considered to map
 * to attributes of the LDAP entry.


 * 
 * </ul>
 */
public class LXClass extends LXBase {

	/**
	 * The parser overwrites this default, treating a class with no mode as exclusive. Inline stays
	 * true unless place="block".
	 */
	boolean m_isInclusive = true;
	boolean m_isInline = true;

	LXClass(LXBase parent) {
		super(parent);
	}

	/**
	 * Will retrieve an LXAttribute with the name specified.
	 * 
	 * @param name
	 *          The name of the attribute to retrieve.
	 * @return An LXAttribute object, or null if not found and this class is
	 * exclusive, or if the attribute is not useable.
	 */
	public LXAttribute getAttribute(String name) {
		// Children of a class are always LXAttribute objects when the map is built by
		// LXSAXHandler, so the cast holds.
		LXAttribute ret = (LXAttribute) getChild(name);
		if (ret == null) {
			if (m_isInclusive) {
				// An inclusive class adds the implicit attribute as a permanent child, so later
				// lookups of the same name return this object.
				ret = new LXAttribute(this, true);
				ret.setName(name);
			}
		} else if (!ret.isUseable()) {
			ret = null;
		}
		return ret;
	}

	/**
	 * Whether entries of this class should be added inline within the element of
	 * their parent class or placed in a block.
	 * 
	 * @return Returns true if entries of this class should be added inline.
	 */
	public final boolean isInline() {
		return m_isInline;
	}

	/**
	 * Inclusive means that any children not specified will be added by default.
	 * 
	 * @return Whether child attributes are added implicitly.
	 */
	public final boolean isInclusive() {
		return m_isInclusive;
	}
}
