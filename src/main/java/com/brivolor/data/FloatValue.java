/*
 * Holds a float as a Value with type code 9, compares instances with == and validates text by
 * parsing it as a float.
 */
package com.brivolor.data;

public class FloatValue extends com.brivolor.data.Value
{
   static final long serialVersionUID = -7832043373708636642L;

   private float value = 0;

   public FloatValue()
   {
      this(0);
   }

   public FloatValue(float s)
   {
      setType(9);
      setValue(s);
   }

   public FloatValue(String name, float value)
   {
      type = 9;
      this.value = value;
      this.name = name;
   }


   public float getValue()
   {
      return value;
   }


   public void setValue(float s)
   {
      value = s;
   }

   /**
    * Primitive ==: 0.0f equals -0.0f, and NaN matches only through the identity check.
    */
   public boolean equals(Object value)
   {
      if (value == this)
         return true;

      if (value instanceof FloatValue)
      {
         FloatValue sv = (FloatValue) value;

         float s1 = sv.getValue();
         float s2 = getValue();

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
    * The whole document is judged rather than the single keystroke, so a partial entry such as -
    * is refused.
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
    * Out-of-range text such as 1e50 parses to Infinity and still counts as valid; null or
    * non-numeric text gives false.
    */
   public static boolean isValid(String value) {

        try {
            new Float(value).floatValue();
            return true;
        } catch (Throwable t) {}

        return false;
   }

}
