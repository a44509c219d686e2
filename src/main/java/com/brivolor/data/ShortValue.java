package com.brivolor.data;

/**
 * <p>Description: This class is a value for the Value class. This allows a value to
 * be set and return the relevant <B>short</B> data in an abstracted and decoupled manner. No
 * instance data, other than the short value itself, is stored.</p>
 * @see com.brivolor.data.Value
 * @see com.brivolor.data.BooleanValue
 * @see com.brivolor.data.ByteValue
 * @see com.brivolor.data.CharValue
 * @see com.brivolor.data.IntValue
 * @see com.brivolor.data.ObjectValue
 * @see com.brivolor.data.RegExValue
 * @see com.brivolor.data.ShortValue
 * @see com.brivolor.data.StringValue
 */
public class ShortValue extends Value {

    static final long serialVersionUID = -6426900174153259079L;

    private short value = 0;

    /**
     * This constructor is the default constructor and sets value to 0.
     */
    public ShortValue() {
        // The no-argument form goes through the short constructor, so type 2 is set the same way.
        this((short) 0);
    }

    /**
     * This constructor allows a value to be set.
     * @param value short The value to set.
     */
    public ShortValue(short value) {
        // no name so set type here.
        setType(2);
        setValue(value);
    }

    /**
     * This constructor allows a value to be set with an associated name.
     * @param value short The value to set.
     */
    public ShortValue(String name, short value) {
        // Fields are set directly rather than through the setters, unlike the unnamed constructor.
        this.type = 2;
        this.value = value;
        this.name = name;
    }

    /**
     * This method gets the value.
     * @return short The value.
     */
    public short getValue() {
        return (value);
    }

    /**
     * This method sets the value.
     * @param value short The value.
     */
    public void setValue(short value) {
        this.value = value;
    }

    /**
     * This method returns true if the given object is a ShortValue holding
     * the same short value as this one.
     * @param value Object
     * @return boolean True if <code>value</code> equals this.
     */
    public boolean equals(Object value) {
        if (value == this) {
            return (true);
        }
        // Only the short value is compared. Two ShortValues with different names but the same
        // number are equal.
        if (value instanceof ShortValue) {
            ShortValue sv = (ShortValue) value;
            short s1 = sv.getValue();
            short s2 = getValue();
            if (s1 == s2) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * This method returns the string representation of the short value.
     * @return String The string representation of the short value.
     */
    public String toString() {
        return (String.valueOf(value));
    }

    // Overridable
    /**
     * This method returns true if <code>isContextSensitiveValid</code> is enabled,
     * false otherwise.
     * @return boolean True if <code>isContextSensitiveValid</code> is enabled,
     * false otherwise.
     */
    public boolean isContextSensitiveMaskEnabled() {
        return (true);
    }

    /**
     * Only the whole text is checked. newChar and newPosition are ignored, so a partial entry such
     * as "-" is rejected.
     */
    public boolean isContextSensitiveValid(String text, char newChar, int newPosition) {
        if (text == null) {
            return (false);
        }
        if (isValid(text)) {
            return (true);
        }
        return (false);
    }

    /**
     * This method returns true if the given string is a valid short value.
     * @param value String The string to check.
     * @return boolean True if the given string is a valid short value.
     */
    public static boolean isValid(String value) {
        try {
            // Non-numeric text, null and numbers outside -32768..32767 (such as "40000") all throw
            // here and give false.
            new Short(value).shortValue();
            return (true);
        } catch (Throwable t) {
            return (false);
        }
    }
}
