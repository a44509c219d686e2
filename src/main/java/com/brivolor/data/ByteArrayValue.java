package com.brivolor.data;

import java.util.Arrays;
import java.util.Base64;

/**
 * A byte array value, such as a binary or blob column.
 */
public class ByteArrayValue extends Value
{
  static final long serialVersionUID = -5127398432095514409L;

  private byte[] value = null;

  public ByteArrayValue(byte[] value)
  {
    setType(6);
    // The array is kept, not copied, so later changes by the caller show through.
    this.value = value;
  }

  public ByteArrayValue(String name, byte[] value)
  {
    type = 6;
    this.value = value;
    this.name = name;
  }

  public byte[] getValue()
  {
    return value;
  }

  public boolean equals(Object obj)
  {
    // Compares contents, not array identity, and two null arrays are equal. The name is ignored.
    return (obj instanceof ByteArrayValue) && Arrays.equals(((ByteArrayValue) obj).getValue(), value);
  }

  /**
   * The bytes as Base64 text (reports print values as text); null for no bytes.
   */
  public String toString()
  {
    return (value == null) ? null : Base64.getEncoder().encodeToString(value);
  }
}
