package com.brivolor.data;

import java.io.Serializable;

/**
 * A name with a list of values; a bean, so it can be saved as an engine property.
 */
public class StringPair implements Serializable
{
  static final long serialVersionUID = -1596930460185402734L;

  private String name = null;

  private String[] values = null;

  /**
   * The public no-argument constructor and the getter and setter pairs make this a bean.
   */
  public StringPair()
  {
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String[] getValues()
  {
    return values;
  }

  public void setValues(String[] values)
  {
    // The array is kept, not copied.
    this.values = values;
  }
}
