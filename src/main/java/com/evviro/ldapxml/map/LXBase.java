package com.evviro.ldapxml.map;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * LXBase is an internal object used within the LXMap code.
 * 
 * (ie: it shouldn't be used outside the mapping).
 * 
 * An LX Map consists primarily of a tree of these objects.
 * 
 */
public class LXBase {

	private String m_name;
	private LXBase m_parent;
	/**
	 * Children is a Hashtable of String -> LXBase, keyed by the name of each
	 * child object.
	 */
	private Hashtable m_children;

	String m_xmlName;

	String m_nameSpace;
	String m_ns;
	String m_hook;

	boolean m_isUseable;

	/**
	 * Create a new Base object with the specified parent
	 */
	public LXBase(LXBase parent) {
		m_name = null;
		m_xmlName = null;
		m_nameSpace = null;
		m_ns = null;

		m_parent = parent;
		m_isUseable = true;
		// The parent's child table is created when its first child is constructed. The child is
		// not registered in it until setName is called.
		if (parent != null && parent.m_children == null) {
			parent.m_children = new Hashtable();
		}
	}

	/**
	 * Gets the XML name for the current object. If an explicely mapped XML name
	 * then use that. Otherwise, use the name, prefixed with the namespace prefix if
	 * specified.
	 * 
	 * @return The XML name for the corresponding XML node, or null.
	 */
	public String getXmlName() {
		// An explicit rename replaces the name but is still prefixed. For example, name "mail",
		// rename "email" and inherited ns "x" give "x:email".
		String name = m_xmlName;

		if (name == null)
			name = m_name;
		if (name != null) {
			String prefix = getPrefix();
			if (prefix != null) {
				name = prefix + ":" + name;
			}
		}

		return name;
	}

	/**
	 * Gets the name of the object.
	 * 
	 * @return The name of the object, which is provided in the "name" attribute of
	 * the XML map element.
	 */
	public final String getName() {
		return m_name;
	}

	/**
	 * Sets the element's name.
	 * 
	 * @param name
	 * 
	 *          The object name.
	 */
	public void setName(String name) {
		if (m_name != null) {
			if (m_parent != null) {
				m_parent.m_children.remove(m_name);
			}
		}

		if (name != null) {
			if (m_parent != null) {
				// A later sibling with the same name replaces this one in the parent's table, so
				// duplicate names keep only the last.
				m_parent.m_children.put(name, this);
			}
			m_name = name;
		}
	}

	/**
	 * Gets the namespace prefix associated with this object. This will search up
	 * the lxmap and return the prefix of the closest containing object in which the
	 * prefix (ns attribute) has been set.
	 * 
	 * @return The namespace prefix.
	 */
	public String getPrefix() {
		// Once a namespace is set here, the search for a prefix stops at this object even if this
		// object has no ns.
		if (m_nameSpace != null) {
			return m_ns;
		} else if (m_ns != null) {
			return m_ns;
		} else if (m_parent != null) {
			return m_parent.getPrefix();
		}
		return null;
	}

	/**
	 * Similar to getPrefix, however this also searches up the map tree for
	 * additional namespaces. These are defined by the "namespace" attribute.
	 * 
	 * Particularly useful for classes and attributes.
	 * 
	 * @param localOnly
	 *          Whether to stop at this object or search up the parents
	 * @return The setting of the namespace attribute on this or the parent objects.
	 * @see LXBase#getNamespace()
	 */
	public String getNamespace(boolean localOnly) {
		// With localOnly the value here is returned even when null, and parents are not consulted.
		if (m_nameSpace != null || localOnly) {
			return m_nameSpace;
		} else if (m_parent != null) {
			return m_parent.getNamespace();
		}
		return null;

	}

	/**
	 * This is a more useful version of getNamespace. It will search up the namespace
	 * hierarchy.
	 * 
	 * @return The setting of the namespace attribute on this or the parent objects.
	 * @see LXBase#getNamespace(boolean)
	 */
	public String getNamespace() {
		return getNamespace(false);
	}

	/**
	 * Gets the parent object, or null if this object is the map root.
	 * 
	 * @return the LXBase object that parents this object, or null.
	 */
	public final LXBase getParent() {
		return m_parent;
	}

	/**
	 * Returns a child object by name.
	 */
	public final LXBase getChild(String name) {
		if (m_children == null)
			return null;
		return (LXBase) m_children.get(name);
	}

	/**
	 * Returns the names of all child objects, or null if there are none.
	 */
	public final Enumeration getChildNames() {
		if (m_children == null)
			return null;
		return m_children.keys();
	}

	/**
	 * Gets whether or not the object is useable.
	 * 
	 * @return Returns true if the object is useable. Usually this is true. Note
	 * that if this is false, getAttribute() or getClass() will return null.
	 */
	public final boolean isUseable() {
		return m_isUseable;
	}

	public String getHook() {
		// The hook is inherited from the nearest ancestor that sets one.
		if (m_hook == null && m_parent != null) {
			return m_parent.getHook();
		}
		return m_hook;
	}
}
