package com.brivolor.data;

/** 
 * An integer value
 */
public class IntValue extends Value
{
  static final long serialVersionUID = 7179287507479846899L;
  private int value = 0;

  /**
   * Constructs a new <code>IntValue</code> with a value of 0.
   */
  public IntValue()
  {
    this(0);
  }

  /**
   * Constructs a new <code>IntValue</code> with a value of <code>i</code>.
   *
   * @param i the int
   */
  public IntValue(int i)
  {
    setType(3);
    setValue(i);
  }

  /**
   * Constructs a new <code>IntValue</code> with a value of <code>i</code>.
   *
   * @param name the name of the object
   * @param i the int
   */
  public IntValue(String name, int i)
  {
    // Sets the fields directly instead of calling setType and setValue, so an override of either
    // setter is not run here.
    type = 3;
    this.value = i;
    this.name = name;
  }

  /**
   * Gets the <code>int</code> value.
   *
   * @return the int
   */
  public int getValue()
  {
    return value;
  }

  /**
   * Sets the <code>int</code> value.
   *
   * @param newValue the int
   */
  public void setValue(int newValue)
  {
    value = newValue;
  }

  /**
   * Compares this object to the specified object.
   * The result is <code>true</code> if and only if the argument is not
   * <code>null</code> and is an <code>IntValue</code> object that
   * represents the same int as this object.
   *
   * @param obj the object to compare with
   * @return <code>true</code> if the objects are the same;
   * <code>false</code> otherwise.
   */
  public boolean equals(Object obj)
  {
    // Equality depends only on the int; the name is not compared, so two IntValues with different
    // names but the same number are equal.
    if (obj == this)
    {
      return true;
    }
    else if (obj instanceof IntValue)
    {
      IntValue sv = (IntValue) obj;
      int s1 = sv.getValue();
      int s2 = getValue();
      if (s1 == s2)
      {
        return true;
      }
    }
    return false;
  }

  /** 
   * Returns a string representation of the object. In general, the
   * <code>toString</code> method returns a string that "textually represents"
   * this object. The result should be a concise but informative representation
   * that is easy for a person to read. It is recommended that all subclasses
   * override this method.
   *
   * @return a string representation of the object.
   */
  public String toString()
  {
    return String.valueOf(value);
  }
  
  public boolean isContextSensitiveMaskEnabled()
  {
    return true;
  }
  
  /**
   * The new character and position are not used; the whole text must parse as an int. Null gives
   * false, and so does an empty string or a number outside the int range.
   */
  public boolean isContextSensitiveValid(String text, char newCharacter, int position)
  {
    if (text == null)
    {
      return false;
    }
    if (isValid(text))
    {
      return true;
    }
    return false;
  }
  
  public static boolean isValid(String text)
  {
    try
    {
      // Any parse failure, including overflow, is caught below and reported as false.
      Integer i = new Integer(text);
      i.intValue();
      return true;
    }
    catch (Throwable t) { }
    return false;
  }
}
