package com.brivolor.data;

/**
 * An id made of plain text, such as a file name.
 */
public class StringId extends Id
{
  static final long serialVersionUID = -4380190846237001254L;

  public StringId(String id)
  {
    // Any text is kept as is, null included.
    this.id = id;
  }
}
