/*
 * Holds one named byte under type code 1, printed as signed decimal text such as -5.
 */
package com.brivolor.data;

/**
 * A byte value.
 */
public class ByteValue extends Value
{
  static final long serialVersionUID = 3301687215437926370L;

  private byte value = 0;

  public ByteValue(String name, byte value)
  {
    type = 1;
    this.value = value;
    this.name = name;
  }

  public byte getValue()
  {
    return value;
  }

  public boolean equals(Object obj)
  {
    // Names are ignored, so two bytes with different names are equal.
    return (obj instanceof ByteValue) && ((ByteValue) obj).getValue() == value;
  }

  public String toString()
  {
    return String.valueOf(value);
  }
}
