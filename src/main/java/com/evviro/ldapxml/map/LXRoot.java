package com.evviro.ldapxml.map;

/**
 * LXRoot is an internal object used within the LXMap code.
 * 
 * (ie: it shouldn't be used outside the mapping).
 * 
 * The LX Map "lxmap" element maps onto this object.
 * 
 * LXMap is normally a hierarchical mapping of entries and classes.
 */
public class LXRoot extends LXBase {

	LXRoot() {
		super(null);
	}

	/**
	 * Will retrieve an LXEntry with the specified name.
	 * 
	 * @param name
	 *          The name of the LXEntry to retrieve.
	 * @return An LXEntry object or null if the entry is not found or not useable.
	 */
	public LXEntry getEntry(String name) {
		// Entries are keyed by their "class" attribute, not "name", because the parser registers
		// them that way.
		LXEntry ret = (LXEntry) getChild(name);
		if (ret != null && !ret.isUseable()) {
			ret = null;
		}
		return ret;
	}
}
