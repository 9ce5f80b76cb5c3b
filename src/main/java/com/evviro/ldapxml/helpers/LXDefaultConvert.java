/*
 * The converter every LXReader uses unless the caller sets another. Boolean values become XML
 * Schema booleans and Generalized Time values become XML Schema dateTime values; every other
 * value, and a value not in the form its syntax expects, passes unchanged.
 */
package com.evviro.ldapxml.helpers;

import com.evviro.ldapxml.LXConvert;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LXDefaultConvert implements LXConvert {

  private static final String SYNTAX_BOOLEAN = "1.3.6.1.4.1.1466.115.121.1.7";
  private static final String SYNTAX_TIME = "1.3.6.1.4.1.1466.115.121.1.24";

  /**
   * For example, 20240102030405.5-0500 gives year to second, the fraction .5, and -05 and 00.
   */
  private static final Pattern TIME = Pattern.compile(
      "(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\.\\d+)?(?:(Z)|([+-]\\d{2})(\\d{2}))");

  public String parse(String aname, String syntax, String value) {
    if (SYNTAX_BOOLEAN.equals(syntax)) {
      if (value.equals("TRUE")) return ("true");
      if (value.equals("FALSE")) return ("false");
    } else if (SYNTAX_TIME.equals(syntax)) {
      Matcher m = TIME.matcher(value);
      if (m.matches()) {
        return (m.group(1) + "-" + m.group(2) + "-" + m.group(3) + "T" + m.group(4) + ":"
            + m.group(5) + ":" + m.group(6) + (m.group(7) == null ? "" : m.group(7))
            + (m.group(8) != null ? "Z" : m.group(9) + ":" + m.group(10)));
      }
    }
    return (value);
  }
}
