package com.brivolor.io;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * This class is to hold how tight the compression is to be.  MINIMUM is the fastest, less
 * compressed version.  MAXIMUM is the slowest, fully compressed version.
 */
public final class CompressionType implements Serializable {
  /**
   * Keep this value fixed so that CompressionType instances serialized earlier can still be read
   * back.
   */
  static final long serialVersionUID = -3806276148264063827L;

  /** Constant for Minimum compression.  This is the fastest compression level. */
  public static final transient CompressionType MINIMUM = new CompressionType("MINIMUM", 1);
  /** Constant for Normal compression. */
  public static final transient CompressionType NORMAL = new CompressionType("NORMAL", -1);
  /** Constant for Maximum compression.  This is the slowest compression level, but smallest byte
   * size of the compressed data.
   */
  public static final transient CompressionType MAXIMUM = new CompressionType("MAXIMUM", 9);

  /**
   * There is no equals override. Comparisons between types work by identity only, against these
   * three constants.
   */
  private String stringRep = null;
  private int deflaterLevel = 0;

  /**
   * Constructor used internally to get predefined constants.
   * @param value The string representation of the type.
   * @param level The deflater compression level of the type.
   */
  protected CompressionType(String value, int level) {
    stringRep = value;
    // The level is passed unchanged to new Deflater(level), so it must be a value that Deflater
    // accepts.
    deflaterLevel = level;
  }

  /**
   * Get the writeable string representation of this <code>CompressionType</code>.
   * 
   * @return The string representation of this <code>CompressionType</code>.
   */
  @Override
  public String toString() {
    return stringRep;
  }

  /**
   * Get the <code>Deflater</code> level for this <code>CompressionType</code>.
   * 
   * @return The deflater compression level this type represents.
   */
  public int getLevel() {
    return deflaterLevel;
  }

  private Object readResolve() throws ObjectStreamException {
    if (MINIMUM.stringRep.equals(stringRep)) {
      return MINIMUM;
    }
    if (NORMAL.stringRep.equals(stringRep)) {
      return NORMAL;
    }
    if (MAXIMUM.stringRep.equals(stringRep)) {
      return MAXIMUM;
    }
    return this;
  }
}
