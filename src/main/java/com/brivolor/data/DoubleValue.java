/*
 * Holds a double as a Value with type code 10, compares instances with the primitive == and
 * validates text by parsing it as a double.
 */
package com.brivolor.data;

public class DoubleValue extends com.brivolor.data.Value
{
    static final long serialVersionUID = -32009472010493805L;

    private double value = 0;

    public DoubleValue()
    {
        this(0);
    }

    public DoubleValue(double s)
    {
        setType(10);
        setValue(s);
    }

    public DoubleValue(String name, double value)
    {
        type = 10;
        this.value = value;
        this.name = name;
    }

    public double getValue()
    {
        return value;
    }

    public void setValue(double s)
    {
        value = s;
    }

    /**
     * Primitive ==: 0.0 equals -0.0, and NaN matches only through the identity check.
     */
    public boolean equals(Object value)
    {
        if (value == this)
            return true;

        if (value instanceof DoubleValue)
        {
            DoubleValue sv = (DoubleValue) value;

            double s1 = sv.getValue();
            double s2 = getValue();

            if (s1 == s2)
                return true;
        }

        return false;
    }

    public String toString()
    {
        return String.valueOf(value);
    }

   @Override
    public boolean isContextSensitiveMaskEnabled() {   
        return true;
    }

   /**
    * newChar and newPosition are ignored and the whole text is judged, so an unfinished entry such
    * as - is refused.
    */
   @Override
    public boolean isContextSensitiveValid(String document, char newChar, int newPosition) {

      if (document == null) {
         return false;
      }
      if (isValid(document))
         return true;
      return false;
   }

   /**
    * Accepts what the Double(String) constructor parses, such as 1e3, NaN or padded text; null or
    * other text throws and gives false.
    */
   public static boolean isValid(String value) {

        try {
            new Double(value).doubleValue();
            return true;
        } catch (Throwable t) {}

        return false;
   }
}
