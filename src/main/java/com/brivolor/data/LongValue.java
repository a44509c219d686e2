package com.brivolor.data;

/** 
 * A long value
 */
public class LongValue extends Value
{
  static final long serialVersionUID = -1036000152675441983L;
  private long value = 0;

  /**
   * Constructs a new <code>LongValue</code> with a value of 0.
   */
  public LongValue()
  {
    this(0L);
  }

  /**
   * Constructs a new <code>LongValue</code> with a value of <code>i</code>.
   *
   * @param i the long to initialize with
   */
  public LongValue(long i)
  {
    setType(4);
    setValue(i);
  }

  /**
   * Constructs a new <code>LongValue</code> with a value of <code>i</code>.
   *
   * @param name the name of the object
   * @param i the long to initialize with
   */
  public LongValue(String name, long i)
  {
    // Sets the fields directly instead of calling setType and setValue, so an override of either
    // setter is not run here.
    type = 4;
    this.value = i;
    this.name = name;
  }

  /**
   * Gets the <code>long</code> value.
   *
   * @return the long
   */
  public long getValue()
  {
    return value;
  }

  /**
   * Sets the <code>long</code> value.
   *
   * @param newValue the long to set
   */
  public void setValue(long newValue)
  {
    value = newValue;
  }

  /**
   * Compares this object to the specified object.
   * The result is <code>true</code> if and only if the argument is not
   * <code>null</code> and is a <code>LongValue</code> object that
   * represents the same long as this object.
   *
   * @param obj the object to compare with
   * @return <code>true</code> if the objects are the same;
   * <code>false</code> otherwise.
   */
  public boolean equals(Object obj)
  {
    // Equality depends only on the long. An IntValue with the same number is not equal; use
    // getSafeLong to convert it first.
    if (obj == this)
    {
      return true;
    }
    else if (obj instanceof LongValue)
    {
      LongValue sv = (LongValue) obj;
      long s1 = sv.getValue();
      long s2 = getValue();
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
   * The new character and position are not used; the whole text must parse as a long. Null gives
   * false, and so does an empty string or a number outside the long range.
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
      Long l = new Long(text);
      l.longValue();
      return true;
    }
    catch (Throwable t) { }
    return false;
  }
  
  /**
   * Returns the object as a <code>LongValue</code>, converting an <code>IntValue</code>;
   * any other object gives <code>null</code>.
   */
  public static LongValue getSafeLong(Object objValue)
  {
    LongValue bv = null;
    if(objValue instanceof LongValue)
    {
      // A LongValue is returned as the same instance, so changes made through the result also
      // change the argument.
      bv = (LongValue) objValue;
    }
    else if(objValue instanceof IntValue)
    {
      IntValue sv = (IntValue) objValue;
      // An IntValue becomes a new unnamed LongValue; the int widens without loss, so -5 stays -5.
      bv = new LongValue();
      bv.setValue(sv.getValue());
    }
    return bv;
  }
}
