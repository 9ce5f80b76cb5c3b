package com.evviro.ldapxml.map;

import com.evviro.ldapxml.LXException;
import com.evviro.ldapxml.LXMapException;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A loaded LX Map. It stands for the "lxmap" element: its XML name, prefix and namespace are
 * those of the map root, and its entries are looked up by object class.
 */
public class LXMap extends LXBase {

	private LXRoot m_root;
	private Map m_nameMap;
	private Set m_nameSet;

	public LXMap() {
		super(null);
	}

	/**
	 * Parses an LX Map document with LXSAXHandler and keeps its root, name map and name set.
	 * 
	 * @throws LXMapException
	 *           if the document is not a valid LX Map.
	 * @throws LXException
	 *           if the document can't be read or is not well-formed XML.
	 */
	public void load(InputSource source) throws LXException {
		LXSAXHandler handler = new LXSAXHandler();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
		} catch (SAXException e) {
			// LXSAXHandler wraps its own map errors, which reach the caller as they were raised.
			if (e.getException() instanceof LXMapException)
				throw (LXMapException) e.getException();
			throw new LXException("Couldn't parse LX map", e);
		} catch (IOException e) {
			throw new LXException("Couldn't read LX map", e);
		} catch (ParserConfigurationException e) {
			throw new LXException("Couldn't create LX map parser", e);
		}

		m_root = handler.getRoot();
		m_nameMap = handler.getNameMap();
		m_nameSet = handler.getNameSet();
		setName(m_root.getName());
		m_nameSpace = m_root.m_nameSpace;
		m_ns = m_root.m_ns;
	}

	/**
	 * Returns the entry mapped for an object class, or null.
	 */
	public LXEntry getEntry(String name) {
		return m_root.getEntry(name);
	}

	/**
	 * Returns the map of XML names to LDAP names.
	 */
	public Map getNameMap() {
		return m_nameMap;
	}

	/**
	 * Returns the mapped LDAP names, or null when a class is inclusive.
	 */
	public Set getNameSet() {
		return m_nameSet;
	}
}
