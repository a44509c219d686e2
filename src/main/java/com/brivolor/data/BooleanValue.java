package com.brivolor.data;

/**
 * A boolean value. The value is volatile because one thread may poll it while another sets it.
 */
public class BooleanValue extends Value
{
  static final long serialVersionUID = -2093425826931950561L;

  private volatile boolean value = false;

  public BooleanValue(boolean value)
  {
    setType(5);
    setValue(value);
  }

  public BooleanValue(String name, boolean value)
  {
    // Sets the fields directly rather than through setType and setValue; 5 is the Boolean type
    // code listed in Value.
    type = 5;
    this.value = value;
    this.name = name;
  }

  public boolean getValue()
  {
    return value;
  }

  public void setValue(boolean value)
  {
    this.value = value;
  }

  public boolean equals(Object obj)
  {
    // The name takes no part in equality, only the boolean does.
    return (obj instanceof BooleanValue) && ((BooleanValue) obj).getValue() == value;
  }

  public String toString()
  {
    return String.valueOf(value);
  }
}
