package com.brivolor.io;

import java.io.Serializable;

/**
 * This is a utility class for manipulating bits within a byte.
 */
public final class ByteBit implements Serializable {
  /**
   * Keep this value fixed so that ByteBit instances serialized earlier can still be read back.
   */
  static final long serialVersionUID = 8139682913798384855L;

  /**
   * The only state. Bit positions run from 0 (most significant) to 7 (least significant), the
   * reverse of the usual shift count.
   */
  byte b = 0; // Byte to manipulate.

  /**
   * Construct a new <code>ByteBit</code> object holding the byte value 0.
   */ 
  public ByteBit() {
  }

  /**
   * Construct a new <code>ByteBit</code> object that holds the byte value passed in.
   * 
   * @param value The byte value to hold.
   */
  public ByteBit(byte value) {
    b = value;
  }

  /**
   * Set a specific bit within the <code>ByteBit</code> object.
   * 
   * @param place The bit order to change.  This ranges from 0 to 7.  0 is the left most bit (the
   *  most significant bit).  7 is the right most bit.
   * @param value Either the bit value 1 or 0 to set the bit in the byte position.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public void setBit(int place, byte value) throws NumberFormatException {
    // Positions outside 0..7 fail here, before any bit is changed. A rejected call leaves b
    // exactly as it was.
    if (place >= 0 && place < 8) {
      // Only 0 and 1 are accepted. The long, int and short overloads narrow to byte first, so only
      // the low eight bits of their argument reach this test.
      if (value == (byte)0 || value == (byte)1) {
        if (value == (byte)0) {
          // Subtraction binds tighter than &, so this is b & (255 - 2^(7 - place)). For place 2,
          // 255 - 32 = 223 (11011111), which clears the third bit from the left and keeps the
          // rest.
          b = (byte) (b & 255 - (byte)Math.pow(2, 7 - place));
        }
        else if (value == (byte)1) {
          // Here value is 1, so the shift gives the single-bit mask for the position. For place 0
          // the mask is 128, and once it is cast back the stored byte is negative if that bit was
          // set.
          b = (byte) (b | (value << (7 - place)));
        }
      }
      else {
        // The exception type is NumberFormatException even for a range error, so callers catch
        // that type rather than IllegalArgumentException.
        throw new NumberFormatException("Bit value must either be 1 or 0");
      }
    }
    else {
      throw new NumberFormatException("Incorrect offset");
    }
  }

  /**
   * Set a specific bit within the <code>ByteBit</code> object.
   * 
   * @param place The bit order to change.  This ranges from 0 to 7.  0 is the left most bit (the
   *  most significant bit).  7 is the right most bit.
   * @param value Either the bit value 1 or 0 to set the bit in the byte position.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public void setBit(int place, long value) throws NumberFormatException {
    // Narrowing cast: only the low eight bits of value are tested against 0 and 1.
    setBit(place, (byte)value);
  }

  /**
   * Set a specific bit within the <code>ByteBit</code> object.
   * 
   * @param place The bit order to change.  This ranges from 0 to 7.  0 is the left most bit (the
   *  most significant bit).  7 is the right most bit.
   * @param value Either the bit value 1 or 0 to set the bit in the byte position.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public void setBit(int place, int value) throws NumberFormatException {
    setBit(place, (byte)value);
  }

  /**
   * Set a specific bit within the <code>ByteBit</code> object.
   * 
   * @param place The bit order to change.  This ranges from 0 to 7.  0 is the left most bit (the
   *  most significant bit).  7 is the right most bit.
   * @param value Either the bit value 1 or 0 to set the bit in the byte position.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public void setBit(int place, short value) throws NumberFormatException {
    setBit(place, (byte)value);
  }

  /**
   * Set a specific bit within the byte passed in.
   * 
   * @param b The byte to set the value into.
   * @param place The bit order to change.  This ranges from 0 to 7.  0 is the left most bit (the
   *  most significant bit).  7 is the right most bit.
   * @param value Either the bit value 1 or 0 to set the bit in the byte position.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public static byte setBit(byte b, int place, byte value) throws NumberFormatException {
    // Same checks as the instance setBit, but the caller's byte is only changed through the
    // returned value. The parameter is a copy, so callers must use the result.
    if (place >= 0 && place < 8) {
      if (value == (byte)0 || value == (byte)1) {
        if (value == (byte)0) {
          // For place 2 the mask is 255 - 32 = 223 (11011111), so only that bit is cleared.
          b = (byte) (b & 255 - (byte)Math.pow(2, 7 - place));
        }
        else if (value == (byte)1) {
          // Shifts the 1 into position. The int result is narrowed back to a byte, so bit 0 set
          // gives a negative byte.
          b = (byte) (b | (value << (7 - place)));
        }
      }
      else {
        throw new NumberFormatException("Bit value must either be 1 or 0");
      }
    }
    else {
      throw new NumberFormatException("Incorrect offset");
    }
    return b;
  }

  /**
   * Set a specific bit within the byte passed in.
   * 
   * @param b The byte to set the value into.
   * @param place The bit order to change.  This ranges from 0 to 7.  0 is the left most bit (the
   *  most significant bit).  7 is the right most bit.
   * @param value Either the bit value 1 or 0 to set the bit in the byte position.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public static byte setBit(byte b, int place, long value) throws NumberFormatException {
    return setBit(b, place, (byte)value);
  }

  /**
   * Set a specific bit within the byte passed in.
   * 
   * @param b The byte to set the value into.
   * @param place The bit order to change.  This ranges from 0 to 7.  0 is the left most bit (the
   *  most significant bit).  7 is the right most bit.
   * @param value Either the bit value 1 or 0 to set the bit in the byte position.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public static byte setBit(byte b, int place, int value) throws NumberFormatException {
    return setBit(b, place, (byte)value);
  }

  /**
   * Set a specific bit within the byte passed in.
   * 
   * @param b The byte to set the value into.
   * @param place The bit order to change.  This ranges from 0 to 7.  0 is the left most bit (the
   *  most significant bit).  7 is the right most bit.
   * @param value Either the bit value 1 or 0 to set the bit in the byte position.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public static byte setBit(byte b, int place, short value) throws NumberFormatException {
    return setBit(b, place, (byte)value);
  }

  /**
   * Set a range of bits within the byte passed.
   * 
   * @param b The byte to set the bit data within.
   * @param start The start position of the bit set.  This ranges from 0 to 7.  0 is the left most
   *  bit (the most significant bit).  7 is the right most bit.
   * @param end The end position of the bit set.  This ranges from 0 to 7.  0 is the left most bit
   *  (the most significant bit).  7 is the right most bit.
   * @param value The bit value to set the bits from.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public static byte setBits(byte b, int start, int end, byte value) throws NumberFormatException {
    // The range must hold at least two bits (end > start), so a single-bit range such as 3..3
    // throws. Use setBit for one bit.
    if (start >= 0 && start < 8 && end > start && end <= 7) { // Number range check.
      // The full range copies value whole, without the per-bit loop.
      if (start == 0 && end == 7) { // Just set all the bits.
        b = value;
      }
      else { // Loop and set each bit individually.
        // Copies the low (end - start + 1) bits of value, right-aligned, into positions end down
        // to start. Example: start 5, end 7, value 00000101 sets position 7 to 1, position 6 to 0
        // and position 5 to 1, leaving positions 0..4 untouched.
        for (int i = 0; i <= (end - start); i++) {
          // Each step reassigns b. setBit returns a new byte, and dropping the result would lose
          // the change.
          b = setBit(b, end - i, getBit(value, 7 - i));
        }
      }
    }
    else {
      throw new NumberFormatException("Incorrect start and end offsets");
    }
    return b;
  }

  /**
   * Set a range of bits within the byte passed.
   * 
   * @param b The byte to set the bit data within.
   * @param start The start position of the bit set.  This ranges from 0 to 7.  0 is the left most
   *  bit (the most significant bit).  7 is the right most bit.
   * @param end The end position of the bit set.  This ranges from 0 to 7.  0 is the left most bit
   *  (the most significant bit).  7 is the right most bit.
   * @param value The bit value to set the bits from.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public static byte setBits(byte b, int start, int end, long value) throws NumberFormatException {
    return setBits(b, start, end, (byte)value);
  }

  /**
   * Set a range of bits within the byte passed.
   * 
   * @param b The byte to set the bit data within.
   * @param start The start position of the bit set.  This ranges from 0 to 7.  0 is the left most
   *  bit (the most significant bit).  7 is the right most bit.
   * @param end The end position of the bit set.  This ranges from 0 to 7.  0 is the left most bit
   *  (the most significant bit).  7 is the right most bit.
   * @param value The bit value to set the bits from.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public static byte setBits(byte b, int start, int end, int value) throws NumberFormatException {
    return setBits(b, start, end, (byte)value);
  }

  /**
   * Set a range of bits within the byte passed.
   * 
   * @param b The byte to set the bit data within.
   * @param start The start position of the bit set.  This ranges from 0 to 7.  0 is the left most
   *  bit (the most significant bit).  7 is the right most bit.
   * @param end The end position of the bit set.  This ranges from 0 to 7.  0 is the left most bit
   *  (the most significant bit).  7 is the right most bit.
   * @param value The bit value to set the bits from.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public static byte setBits(byte b, int start, int end, short value) throws NumberFormatException {
    return setBits(b, start, end, (byte)value);
  }

  /**
   * Set a range of bits within the <code>ByteBit</code> object.
   * 
   * @param start The start position of the bit set.  This ranges from 0 to 7.  0 is the left most
   *  bit (the most significant bit).  7 is the right most bit.
   * @param end The end position of the bit set.  This ranges from 0 to 7.  0 is the left most bit
   *  (the most significant bit).  7 is the right most bit.
   * @param value The bit value to set the bits from.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public void setBits(int start, int end, byte value) throws NumberFormatException {
    // Same rule as the static form: both ends must lie in 0..7, and end must be strictly greater
    // than start.
    if (start >= 0 && start < 8 && end > start && end <= 7) { // Number range check.
      if (start == 0 && end == 7) { // Just set all the bits.
        b = value;
      }
      else { // Loop and set each bit individually.
        for (int i = 0; i <= (end - start); i++) {
          // Writes into this object's field through the instance setBit, one position per step. If
          // an exception occurs, positions already written stay changed.
          setBit(end - i, getBit(value, 7 - i));
        }
      }
    }
    else {
      throw new NumberFormatException("Incorrect start and end offsets");
    }
  }

  /**
   * Set a range of bits within the <code>ByteBit</code> object.
   * 
   * @param start The start position of the bit set.  This ranges from 0 to 7.  0 is the left most
   *  bit (the most significant bit).  7 is the right most bit.
   * @param end The end position of the bit set.  This ranges from 0 to 7.  0 is the left most bit
   *  (the most significant bit).  7 is the right most bit.
   * @param value The bit value to set the bits from.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public void setBits(int start, int end, long value) throws NumberFormatException {
    setBits(start, end, (byte)value);
  }

  /**
   * Set a range of bits within the <code>ByteBit</code> object.
   * 
   * @param start The start position of the bit set.  This ranges from 0 to 7.  0 is the left most
   *  bit (the most significant bit).  7 is the right most bit.
   * @param end The end position of the bit set.  This ranges from 0 to 7.  0 is the left most bit
   *  (the most significant bit).  7 is the right most bit.
   * @param value The bit value to set the bits from.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public void setBits(int start, int end, int value) throws NumberFormatException {
    setBits(start, end, (byte)value);
  }

  /**
   * Set a range of bits within the <code>ByteBit</code> object.
   * 
   * @param start The start position of the bit set.  This ranges from 0 to 7.  0 is the left most
   *  bit (the most significant bit).  7 is the right most bit.
   * @param end The end position of the bit set.  This ranges from 0 to 7.  0 is the left most bit
   *  (the most significant bit).  7 is the right most bit.
   * @param value The bit value to set the bits from.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public void setBits(int start, int end, short value) throws NumberFormatException {
    setBits(start, end, (byte)value);
  }

  /**
   * Get the bits between positions start and end.
   * 
   * @param start The start position of the bit set.  This ranges from 0 to 7.  0 is the left most
   *  bit (the most significant bit).  7 is the right most bit.
   * @param end The end position of the bit set.  This ranges from 0 to 7.  0 is the left most bit
   *  (the most significant bit).  7 is the right most bit.
   * @return The bits betwen the start and end positions.  This can only hold 8 bits.  If the
   *  number of bits included from the positions overflows past 8 bits, then the extra bits will
   *  not be returned.  The returned bits will have the most significant bit (bit 7) set to zero
   *  (the sign bit) if the range of postions requested exceeds 8 bits.  Otherwise the byte will
   *  have its bits the same as those returned by the positions requested.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public byte getBits(int start, int end) throws NumberFormatException {
    // The extracted bits are returned right-aligned in the low end of the byte.
    if (start >= 0 && start < 8 && end > start && end <= 7) { // Number range check.
      if (start == 0 && end == 7) { // Just return all the bits.
        return b;
      }
      else if (start == 0) {
        // b is masked to its unsigned value before the shift. Dropping the (7 - end) low
        // positions right-aligns positions 0..end. Example: b = 01100000 (96), end 2: 96 shifted
        // right by 5 gives 3 (011).
        return (byte)((b & 0xFF) >>> (7 - end));
      }
      else if (end == 7) {
        // c = 24 + start. Shifting left by c throws away the 24 sign-extension bits plus the start
        // high positions of the byte.
        int c = 32 - (8 - start);
        // The unsigned shift back by c zero-fills from the left, leaving positions start..7
        // right-aligned. Example: b = 01011010 (90), start 4: the result is 1010 = 10.
        return (byte)((b << c) >>> c);
      }
      else {
        // Additive operators bind tighter than shifts, so the right shift amount is 24 + start +
        // (7 - end). The left shift removes everything above position start, and the right shift
        // then also drops the positions below end.
        return (byte)(b << (32 - (8 - start)) >>> 32 - (8 - start) + (7 - end));
      }
    }
    else {
      throw new NumberFormatException("Incorrect start and end offsets");
    }
  }

  /**
   * Get the bits between the positions start and end stored in the byte passed in.
   * 
   * @param b The byte to get the bits from.
   * @param start The start position of the bit set.  This ranges from 0 to 7.  0 is the left most
   *  bit (the most significant bit).  7 is the right most bit.
   * @param end The end position of the bit set.  This ranges from 0 to 7.  0 is the left most bit
   *  (the most significant bit).  7 is the right most bit.
   * @return The bits betwen the start and end positions.  This can only hold 8 bits.  If the
   *  number of bits included from the positions overflows past 8 bits, then the extra bits will
   *  not be returned.  The returned bits will have the most significant bit (bit 7) set to zero
   *  (the sign bit) if the range of postions requested exceeds 8 bits.  Otherwise the byte will
   *  have its bits the same as those returned by the positions requested.
   * @throws NumberFormatException Thrown when incorrect data is passed in.
   */
  public static byte getBits(byte b, int start, int end) throws NumberFormatException {
    // Static form of getBits. The result is built the same way, but from the byte passed in.
    if (start >= 0 && start < 8 && end > start && end <= 7) { // Number range check.
      if (start == 0 && end == 7) { // Just return all the bits.
        return b;
      }
      else if (start == 0) {
        // b is masked to its unsigned value before the shift, so no sign bits shift in. Example:
        // 96 with end 2 gives 3.
        return (byte)((b & 0xFF) >> (7 - end));
      }
      else if (end == 7) {
        int c = 32 - (8 - start);
        // With start 4 and b = 90 (01011010), c = 28 and the result is the low nibble 1010 = 10.
        return (byte)((b << c) >>> c);
      }
      else {
        // Example: start 2, end 5, b = 00111100 (60). The left shift by 26 drops the two high
        // positions, and the right shift by 28 drops the two low ones, giving 1111 = 15.
        return (byte)(b << (32 - (8 - start)) >>> (32 - (8 - start) + (7 - end)));
      }
    }
    else {
      throw new NumberFormatException("Incorrect start and end offsets");
    }
  }

  /**
   * Get the bit value in the byte passed in at the given position.
   * 
   * @param b The byte to get the bit from.
   * @param place The bit order to read.  This ranges from 0 to 7.  0 is the left most bit (the
   *  most significant bit).  7 is the right most bit.
   * @return The byte value which will be either the bit value 0 or 1.
   */
  public static byte getBit(byte b, int place) throws NumberFormatException {
    // Unlike setBit, this accepts a single position and returns only 0 or 1.
    if (place >= 0 && place <= 7) { // Number range check.
      // After promotion to int, shifting left by 24 + place moves the wanted bit to bit 31. The
      // unsigned shift by 31 then leaves just that bit. Example: b = -128, place 0 gives 1.
      return (byte) (b << (24 + place) >>> 31);
    }
    else {
      throw new NumberFormatException("Incorrect offset");
    }
  }

  /**
   * Get the bit value in the <code>ByteBit</code> object in the given position.
   * 
   * @param place The bit order to read.  This ranges from 0 to 7.  0 is the left most bit (the
   *  most significant bit).  7 is the right most bit.
   * @return The byte value which will be either the bit value 0 or 1.
   */
  public byte getBit(int place) throws NumberFormatException {
    if (place >= 0 && place <= 7) { // Number range check.
      // Same extraction as the static getBit, but reading this object's byte.
      return (byte) (b << (24 + place) >>> 31);
    }
    else {
      throw new NumberFormatException("Incorrect offset");
    }
  }

  /**
   * Get the byte value of the <code>ByteBit</code>.
   * 
   * @return The byte value stored in this <code>ByteBit</code>.
   */
  public byte byteValue() {
    return b;
  }

  /**
   * Get a string representation of this <code>ByteBit</code>.  This will be in the format of:
   * value (bit7bit6bit5bit4bit3bit2bit1bit0)
   * @return A string representation of this <code>ByteBit</code>.
   */
  @Override
  public String toString() {
    // The signed decimal value comes first, so a byte with position 0 set prints as a negative
    // number. Example: 5 prints as "5 (00000101)".
    String s = String.valueOf(this.b + " (");
    int val;
    for (int i = 7; i >= 0; i--) {
      // i runs from 7 down to 0, so 7 - i visits positions 0..7: the most significant bit is
      // printed first.
      val = getBit(this.b, 7 - i);
      s += String.valueOf(val);
    }
    s += ")";

    return s;
  }

}
