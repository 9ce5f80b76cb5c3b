package com.evviro.ldapxml.map;

/**
 * LXEntry is an internal object used within the LXMap code.
 * 
 * (ie: it shouldn't be used outside the mapping).
 * 
 * LXEntry maps onto "entry" elements in the LX Map.
 * 
 * It is particularly used by LX Map to map between XML data and the values of
 * LDAP attributes.
 */
public class LXEntry extends LXBase {

	LXEntry(LXBase parent) {
		super(parent);
	}

	/**
	 * Will retrieve an LXClass with the specified name
	 * 
	 * @param name
	 *          The name of the LXClass to retrieve.
	 * @return An LXClass object or null if the class is not found or not useable.
	 */
	public LXClass getClass(String name) {
		// Entry children are only ever LXClass objects in parser-built maps. Ignored classes are
		// reported like missing ones.
		LXClass ret = (LXClass) getChild(name);
		if (ret != null && !ret.isUseable()) {
			ret = null;
		}
		return ret;
	}
}
