/*
 * Holds the parameters of a retrieval: filter, depth, sort keys and directions, language tag,
 * paging start and limit, and opaque hook data. It also supplies the helpers that combine LDAP
 * filters and translate sort names through a map. LXReader reads these values and, in paged
 * searches, writes start and limit back.
 */
package com.evviro.ldapxml;

import com.evviro.ldapxml.map.LXMap;

import java.util.Map;

/**
 * Specifies parameters and implements helper methods for the execution of
 * LDAP to and from XML operations.
 * 
 */
public class LXSpecs {

  /** Only include base. */
  public static final int DEPTH_BASE = 0;
  /** Only incluse base and immediate children */
  public static final int DEPTH_SINGLE = 1;
  /** Include all children */
  public static final int DEPTH_INFINITE = -1;

  private static final String LANG = "lang-";
  private static final String FILTER_ALL = "(objectClass=*)";

  /**
   * Filters stored here are already passed through cleanFilter; null means no restriction.
   */
  private String m_filter = FILTER_ALL;
  private int m_depth = DEPTH_BASE;
  private String[] m_sort = null;
  private String[] m_mappedSort;
  private boolean[] m_direc;
  private String m_language;
  private Object m_data = null;
  private int m_start, m_limit;

  /**
   * Create a default instance, with a default depth of zero, no filter, and
   * no sorting criteria.
   */
  public LXSpecs() {
    m_language = null;
    m_start = 0;
    // The default limit means no limit; LXReader adds it to start as a long, so it does not
    // overflow.
    m_limit = Integer.MAX_VALUE;
  }

  public final int getStart() {
    return (m_start);
  }

  public final int getLimit() {
    return (m_limit);
  }

  public final void setStart(int start) {
    m_start = start;
  }

  public final void setLimit(int limit) {
    m_limit = limit;
  }

  public final String getLanguage() {
    return (m_language);
  }

  /**
   * Stores the value with the lang- prefix added when it is missing. For example, en becomes
   * lang-en, which LXReader uses as an attribute option.
   */
  public final void setLanguage(String lang) {
    m_language = lang;
    if (m_language != null && !m_language.startsWith(LANG))
      m_language = LANG + lang;
  }

  public final int getDepth() {
    return (m_depth);
  }

  public final void setDepth(int depth) {
    m_depth = depth;
  }

  public final String getFilter() {
    if (m_filter == null) return (FILTER_ALL);
    return (m_filter);
  }

  /**
   * ANDs the stored filter with more. When neither restricts anything, the result is
   * (objectClass=*).
   */
  public final String getFilter(String more) {
    String and = combineFilters(m_filter, more);
    if (and == null) return (FILTER_ALL);
    return (and);
  }

  public final void setFilter(String f) {
    m_filter = combineFilters(f, null);
  }

  public final String[] getSort() {
    if (m_sort == null || m_sort.length <= 0) return (null);
    return (m_sort);
  }

  public final boolean[] getSortDirection() {
    if (m_direc == null || m_direc.length <= 0) return (null);
    return (m_direc);
  }

  /**
   * A leading minus marks a descending key. For example, "-cn" stores cn with the ascending flag
   * false. The cached mapped names are cleared so they are recomputed.
   */
  public final void setSort(String[] names) {
    boolean descending;
    m_mappedSort = null;
    m_sort = new String[names.length];
    m_direc = new boolean[names.length];
    for (int i = 0; i < names.length; i++) {
      descending = names[i].startsWith("-");
      if (descending)
        m_sort[i] = names[i].substring(1);
      else
        m_sort[i] = names[i];
      m_direc[i] = !descending;
    }
  }

  public final Object getData() {
    return (m_data);
  }

  public final void setData(Object data) {
    m_data = data;
  }

  /**
   * Translates each sort name through the map's name map, keeping names it does not know. The
   * result is cached until setSort is called again, so the first map passed decides the mapping.
   */
  protected final String[] getMappedSort(LXMap map) {
    if (m_mappedSort == null && m_sort != null && m_sort.length > 0) {

      String name;
      m_mappedSort = new String[m_sort.length];
      Map nmap = map.getNameMap();

      for (int i = 0; i < m_sort.length; i++) {
        name = (String) nmap.get(m_sort[i]);
        if (name == null) name = m_sort[i];
        m_mappedSort[i] = name;
      }
    }

    return (m_mappedSort);
  }

  protected static String combineFilters(String one, String two) {
    return (combineFilters(one, two, '&'));
  }

  /**
   * Example: "a=1" and "(b=2)" with '&' give "(&(a=1)(b=2))". When only one side is non-null after
   * cleaning, that side is returned alone.
   */
  protected static String combineFilters(String one, String two, char op) {
    String ret = null;

    one = cleanFilter(one);
    two = cleanFilter(two);

    if (one != null) ret = one;
    if (two != null) {
      if (ret == null)
        ret = two;
      else
        ret = new StringBuffer("(").append(op)
            .append(one).append(two).append(")").toString();
    }

    return (ret);
  }

  /**
   * Wraps a bare filter in parentheses. For example, cn=x becomes (cn=x). The match-all filter is
   * returned as null so combining treats it as no restriction, and so is the empty filter.
   */
  protected static String cleanFilter(String f) {
    if (f != null) {
      if (f.length() > 0 && !f.startsWith("(")) f = new StringBuffer("(").append(f).append(")")
          .toString();
      if (f.equals("")) f = null;
      else if (f.equals(FILTER_ALL)) f = null;
    }
    return (f);
  }
}
