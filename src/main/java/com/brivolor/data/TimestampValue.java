package com.brivolor.data;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * A timestamp value. toString gives Timestamp.toString() when no format is set, else the
 * timestamp rendered with the format as a java.text.SimpleDateFormat pattern.
 */
public class TimestampValue extends Value
{
  static final long serialVersionUID = 6934480357281260153L;

  private Timestamp value = null;

  private String timestampFormat = null;

  public TimestampValue(Timestamp value)
  {
    this(value, null);
  }

  public TimestampValue(String name, Timestamp value)
  {
    this(name, value, null);
  }

  public TimestampValue(Timestamp value, String timestampFormat)
  {
    this(null, value, timestampFormat);
  }

  public TimestampValue(String name, Timestamp value, String timestampFormat)
  {
    // 7 is the Timestamp type code listed in Value.
    type = 7;
    this.value = value;
    this.name = name;
    this.timestampFormat = timestampFormat;
  }

  public Timestamp getValue()
  {
    return value;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof TimestampValue))
      return false;
    Timestamp other = ((TimestampValue) obj).getValue();
    // Timestamp.equals also compares nanoseconds; the name and the format are ignored.
    return (value == null) ? other == null : value.equals(other);
  }

  /**
   * A null value renders as the text "null", as DateValue does.
   */
  public String toString()
  {
    if (value == null)
      return "null";
    if (timestampFormat == null)
      return value.toString();
    // A new SimpleDateFormat each call, as its instances must not be shared between threads; a bad
    // pattern throws IllegalArgumentException.
    return new SimpleDateFormat(timestampFormat).format(value);
  }
}
