package com.brivolor.data;

import java.io.Serializable;

/**
 * The base of the identifiers. toString gives the raw id text (used as a map key and as a file
 * name); two ids are equal when they are of the same class and hold the same text.
 */
public abstract class Id implements Serializable
{
  static final long serialVersionUID = 2871503946128846187L;

  protected String id = null;

  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;
    // getClass rather than instanceof, so a StringId and a GUIDId with the same text are not
    // equal.
    if (obj == null || obj.getClass() != getClass())
      return false;
    String other = ((Id) obj).id;
    return (id == null) ? other == null : id.equals(other);
  }

  public int hashCode()
  {
    // The same text gives the same hash, as equals requires; null text hashes to 0.
    return (id == null) ? 0 : id.hashCode();
  }

  public String toString()
  {
    return id;
  }
}
