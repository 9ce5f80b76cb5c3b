/*
 * Holds the elements produced by one or more retrievals, together with their owner document and a
 * root template element. Results can be read by index or as an array, and other result sets can be
 * merged in. assembleDocument empties the owner document and puts a deep copy of the root, with
 * every result element under it, in its place.
 */
package com.evviro.ldapxml;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Encapsulates a set of retrieved elements from an LDAP to XML operation
 * such as {@link LXReader#retrieveSearch}.
 * 
 */
public class LXResults {

  private Vector m_elements;
  private Document m_document;
  private Element m_root;

  /**
   * Create the results from the parent's context, an empty list of elements,
   * and a root fragement copy that when cloned provides the base for
   * returned documents.
   */
  LXResults(Document doc, Vector elems, Element root) {
    // The vector is kept as passed, not copied, so changes made later through addElement also show
    // in the caller's vector.
    m_document = doc;
    m_elements = elems;
    m_root = root;
  }

  /**
   * Returns the number of elements in the result set.
   */
  public final int getLength() {
    return (m_elements.size());
  }

  /**
   * Returns an element at the specified index in the result set
   */
  public final Element getResult(int index) {
    return ((Element) m_elements.elementAt(index));
  }

  /**
   * Returns the result set in array form. This method affords more efficent
   * direct access to the set of results.
   */
  public final Element[] getElements() {
    // The array is a fresh copy; the elements inside it are the same objects.
    Object[] elems = m_elements.toArray();
    Element[] nres = new Element[elems.length];
    for (int i = 0; i < nres.length; i++)
      nres[i] = (Element) elems[i];
    return (nres);
  }

  /**
   * Get the document that owns, and is responsible for creating the nodes.
   */
  public final Document getOwnerDocument() {
    return (m_document);
  }

  /**
   * Returns the root fragement that all results are inserted into.
   */
  public final Element getRootElement() {
    return (m_root);
  }

  /**
   * Assemble all the results into a single result document, and return it.
   */
  public final Document assembleDocument() {
    // All existing children of the owner document are removed first, because a DOM document may
    // have only one document element.
    while (m_document.hasChildNodes())
      m_document.removeChild(m_document.getFirstChild());

    // The deep clone leaves m_root itself untouched, so assembleDocument can run again. The result
    // elements are appended, not cloned, and DOM moves them out of their previous parent.
    Node root = m_root.cloneNode(true);
    for (int i = 0; i < m_elements.size(); i++) {
      root.appendChild((Element) m_elements.elementAt(i));
    }
    m_document.appendChild(root);

    return (m_document);
  }

  /**
   * Add the specified results to this set.
   */
  public final void addResults(LXResults res) {
    // The elements are shared and not copied; for assembleDocument to append them, they must
    // belong to this set's owner document.
    m_elements.addAll(res.m_elements);
  }

  /**
   * Add a single element to this result set.
   */
  public final void addElement(Element elem) {
    m_elements.add(elem);
  }
}
