package com.brivolor.data;

import com.brivolor.exception.DataResourceException;
import com.brivolor.io.ResourceReader;

import java.util.ArrayList;

/**
 * A string value, plus the static string helpers used across the engines.
 */
public class StringValue extends Value
{
  static final long serialVersionUID = -3660387612925838196L;

  private String value = null;

  public StringValue(String value)
  {
    setType(0);
    setValue(value);
  }

  public StringValue(String name, String value)
  {
    // Sets the fields directly; 0 is the String type code listed in Value.
    type = 0;
    this.value = value;
    this.name = name;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof StringValue))
      return false;
    String other = ((StringValue) obj).getValue();
    return (value == null) ? other == null : value.equals(other);
  }

  /**
   * The string itself, or null when none is held.
   */
  public String toString()
  {
    return value;
  }

  /**
   * Replaces every occurrence of find in text with repl, literally (not as a regular
   * expression) and in one left-to-right pass, so replaced text is not scanned again.
   * A null text gives null; a null or empty find returns text unchanged.
   */
  public static String replaceAll(String text, String find, String repl)
  {
    if (text == null || find == null || find.length() == 0)
      return text;
    // A null replacement deletes each occurrence. For example replaceAll("aXbX", "X", null) gives
    // "ab".
    return text.replace(find, (repl == null) ? "" : repl);
  }

  /**
   * Returns s with the character at index replaced by c.
   */
  public static String replaceCharAt(String s, char c, int index)
  {
    // s must not be null and index must lie within it, or StringBuilder throws.
    StringBuilder sb = new StringBuilder(s);
    sb.setCharAt(index, c);
    return sb.toString();
  }

  /**
   * Splits text at each occurrence of delim (taken literally). Empty pieces are kept, except
   * one after a trailing delimiter. A null text gives an empty array.
   */
  public static String[] splitIntoSubstrings(String text, String delim)
  {
    ArrayList list = new ArrayList();
    if (text == null)
      return new String[0];
    // A null or empty delimiter does not split; the whole text is the one piece.
    if (delim == null || delim.length() == 0)
      return new String[] { text };
    int start = 0;
    int pos;
    while ((pos = text.indexOf(delim, start)) >= 0)
    {
      list.add(text.substring(start, pos));
      start = pos + delim.length();
    }
    // Only a non-empty remainder is added. For example "a,,b," split at "," gives "a", "", "b",
    // and an empty text gives no pieces.
    if (start < text.length())
      list.add(text.substring(start));
    return (String[]) list.toArray(new String[0]);
  }

  /**
   * Expands each %name% token in s with the value ResourceReader.getSystemProperty gives for name
   * (system properties, host and network names, values set with setSystemProperty), and with an
   * environment variable of that name when it gives none. Tokens with no
   * value are left as they are. A null s gives null.
   * For example "%user.name%_in.txt" becomes "alice_in.txt".
   */
  public static String expandString(String s)
  {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder();
    int start = 0;
    while (true)
    {
      int open = s.indexOf('%', start);
      // With no '%' left, or a last '%' with no partner, the rest is copied as is and the scan
      // ends.
      int close = (open < 0) ? -1 : s.indexOf('%', open + 1);
      if (close < 0)
      {
        sb.append(s.substring(start));
        break;
      }
      String val = lookUp(s.substring(open + 1, close));
      if (val == null)
      {
        // Not a known name: keep the first '%' and look again from the second one.
        sb.append(s, start, close);
        start = close;
      }
      else
      {
        sb.append(s, start, open);
        sb.append(val);
        // The scan resumes after the closing '%', so an expanded value is never scanned for
        // tokens.
        start = close + 1;
      }
    }
    return sb.toString();
  }

  private static String lookUp(String key)
  {
    // "%%" gives an empty name, which has no value, so both '%' stay in the text.
    if (key.length() == 0)
      return null;
    try
    {
      String val = ResourceReader.getSystemProperty(key);
      // The environment is read only when ResourceReader gives no value.
      return (val != null) ? val : System.getenv(key);
    }
    catch (DataResourceException e)
    {
      // A failed lookup counts as no value, so the token stays in the text.
      return null;
    }
  }
}
