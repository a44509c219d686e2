package com.brivolor.data;

import java.io.Serializable;

/**
 * <p>Description: The base of the value classes. A value carries a type code, an optional name
 * (for example the column label of a result row) and the data held by the subclass. The type
 * codes in use are 0 String, 1 Byte, 2 Short, 3 Int, 4 Long, 5 Boolean, 6 ByteArray,
 * 7 Timestamp, 8 Date, 9 Float and 10 Double.</p>
 * <p>The hooks getMask, getDisplayMask, isContextSensitiveMaskEnabled and
 * isContextSensitiveValid serve a masked text editor; subclasses override them.</p>
 */
public abstract class Value implements Serializable
{
  static final long serialVersionUID = 4526373911805736601L;

  /**
   * One of the codes in the class comment; 0 (String) until set.
   */
  protected int type = 0;

  protected String name = null;

  public void setType(int type)
  {
    this.type = type;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * The edit mask; null means no mask.
   */
  public String getMask()
  {
    return null;
  }

  /**
   * The text shown for an empty masked field; null means no mask.
   */
  public String getDisplayMask()
  {
    return null;
  }

  // Overridable
  public boolean isContextSensitiveMaskEnabled()
  {
    // Off by default.
    return false;
  }

  // Overridable
  public boolean isContextSensitiveValid(String text, char newChar, int position)
  {
    // By default every keystroke is accepted.
    return true;
  }

  /**
   * Subclasses compare by value, so the hash follows the string form of the value.
   */
  public int hashCode()
  {
    // Equal values hash alike only if they print alike. A null string form, as from a StringValue
    // holding null, hashes to 0.
    String s = toString();
    return (s == null) ? 0 : s.hashCode();
  }
}
