/*
 * Exception raised by the LDAP-to-XML code, which can carry a wrapped exception. getMessage,
 * toString and getException prefer that wrapped exception when one was supplied.
 */
package com.evviro.ldapxml;

/**
 * General LX exception type.
 * 
 * @see java.lang.Exception
 * @see Throwable
 */
public class LXException extends java.lang.Exception {

  /**
   * Set by the constructors that take an exception. The message-only constructor leaves it null.
   */
  private Exception m_exception;

  public LXException(String message) {
    super(message, null);
  }

  public LXException(Exception e) {
    super(null, e);
    m_exception = e;
  }

  public LXException(String message, Exception e) {
    super(message);
    if (e != null) {
      m_exception = e;
    }
  }

  public String getMessage() {
    String res = super.getMessage();
    if (res == null && m_exception != null) res = m_exception.getMessage();

    return res;
  }

  /**
   * Returns the wrapped exception, or this exception itself when nothing was wrapped, so the
   * result is never null.
   */
  public Exception getException() {
    if (m_exception == null) return this;

    return m_exception;
  }

  public String toString() {
    if (m_exception != null) return m_exception.toString();

    return super.toString();
  }

  public StackTraceElement[] getStackTrace() {
    return super.getStackTrace();
  }
}
