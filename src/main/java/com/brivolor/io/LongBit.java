package com.brivolor.io;

import java.io.Serializable;

/**
 * <code>LongBit</code> is used for storing long values at a bit level.  This class will 
 * check for the correct values to properly set a long's bit information.  Long's in this
 * instance are treated as 64 bit units.<br><br>
 * Moves are performed like a mirror where location 0 is the furthest left and 63 is the
 * furthest right.<br><br>
 * Static methods are also provided for direct manipulation of a plain long value if
 * <b>LongBit</b> is not used.  These methods provided are:
 * setBit, setBits, getBit and getBits.  Using these methods, one can manipulate a long value
 * without using the instance variable.
 * All methods that take offsets in this class can throw a NumberFormatException
 * if the provided data causes exceptions as described by each method.
 */
public final class LongBit implements Serializable {
	static final long serialVersionUID = -8128331278605236038L;

	/**
	 * This object will hold the actual long data.
	 */
	long b = 0L;

	/**
	 * Constructor to initialize the <code>LongBit</code> object prior to manipulation.
	 */
	public LongBit() {
		this.b = 0;
	}

	/**
	 * This is a constructor to create a <code>LongBit</code> object from a long value.
	 * @param i long
	 */
	public LongBit(final long i) {
		this.b = i;
	}

	/**
	 * This is a constructor to create a <code>LongBit</code> object from a short value.
	 * @param s short
	 */
	public LongBit(final short s) {
		this.b = s;
	}

	/**
	 * This is a constructor to create a <code>LongBit</code> object from a byte value.
	 * @param b byte
	 */
	public LongBit(final byte b) {
		this.b = b;
	}

	/**
	 * This method will manipulate bits that are already set at a given offset.
	 * With the call, the data provided for value must be 1 or 0.  A value of 1
	 * is set into the bits at the place specified; with an incorrect offset
	 * value the method will throw a <code>NumberFormatException</code>.
	 * @param place long
	 * @param value long
	 * @throws java.lang.NumberFormatException the exception
	 */
	public void setBit(final long place, final long value) throws NumberFormatException {
		// Place 0 is the most significant bit and 63 the least, so bit place is stored at shift 63
		// - place; for example, place 63 maps to value 1.
		if((place < 0) || (place >= 64)) throw new NumberFormatException("Incorrect offset");
		if((value != 0) && (value != 1)) throw new NumberFormatException("Bit value must either be 1 or 0");
		// A value of 0 leaves the bit unchanged and never clears it; setBit can only turn bits on.
		if(value == 0) return;
		if(value == 1) {
			this.b = this.b | (value << (int)(63 - place));
		}
	}

	public void setBit(final long place, final int value) throws NumberFormatException {
		this.setBit(place, (long)value);
	}

	public void setBit(final long place, final short value) throws NumberFormatException {
		this.setBit(place, (long)value);
	}

	public void setBit(final long place, final byte value) throws NumberFormatException {
		this.setBit(place, (long)value);
	}

	/**
	 * This method will set the desired value at the offset specified and return the manipulated long.
	 * With the call, the data provided for value must be 1 or 0.  A value of 1 is set into the
	 * given long at the place specified; with an
	 * incorrect offset value the method will throw a <code>NumberFormatException</code>.
	 * @param bits long
	 * @param place long
	 * @param value long
	 * @return long
	 * @throws java.lang.NumberFormatException
	 */
	public static long setBit(long bits, final long place, final long value) throws NumberFormatException {
		if((place < 0) || (place >= 64)) throw new NumberFormatException("Incorrect offset");
		if((value != 0) && (value != 1)) throw new NumberFormatException("Bit value must either be 1 or 0");
		if(value == 0) return bits;
		if(value == 1) {
			bits = bits | (value << (int)(63 - place));
		}
		return bits;
	}

	public static long setBit(final long bits, final long place, final int value) throws NumberFormatException {
		return LongBit.setBit(bits, place, (long)value);
	}

	public static long setBit(final long bits, final long place, final short value) throws NumberFormatException {
		return LongBit.setBit(bits, place, (long)value);
	}

	public static long setBit(final long bits, final long place, final byte value) throws NumberFormatException {
		return LongBit.setBit(bits, place, (long)value);
	}

	/**
	 * This method will manipulate bits that are already set at a given offset pair.
	 * With the call, the data provided for value is isolated through the rightmost bits.  This
	 * rightmost bits will placed into bits at the starting place specified; with incorrect offsets
	 * the method will throw a <code>NumberFormatException</code>.
	 * @param bits long
	 * @param start long
	 * @param end long
	 * @param value long
	 * @return long
	 * @throws java.lang.NumberFormatException the exception
	 */
	public static long setBits(final long bits, final long start, final long end, final long value) throws NumberFormatException {
		// The range needs start < end and end <= 63, so a single-bit range (start == end) is
		// rejected.
		if((start < 0) || (start >= 64) || (end <= start) || (end > 63)) throw new NumberFormatException("Incorrect start and end offsets");
		long valueLocal = bits;
		if(start == 0 && end == 63)
			valueLocal = value;
		else {
			long count = 0;
			valueLocal &= ~((-1L >>> (int)start) & (-1L << (int)(63 - end)));
			for(; count <= (end - start); count ++) {
				// Copies the low end-start+1 bits of value into places start..end, rightmost
				// first. Because setBit only ORs, the range is cleared before the copy.
				valueLocal = LongBit.setBit(valueLocal, (end - count), LongBit.getBit(value, (63 - count)));
			}
		}
		return valueLocal;
	}

	public static long setBits(final long bits, final long start, final long end, final int value) throws NumberFormatException {
		return LongBit.setBits(bits, start, end, (long)value);
	}

	public static long setBits(final long bits, final long start, final long end, final short value) throws NumberFormatException {
		return LongBit.setBits(bits, start, end, (long)value);
	}

	public static long setBits(final long bits, final long start, final long end, final byte value) throws NumberFormatException {
		return LongBit.setBits(bits, start, end, (long)value);
	}

	/**
	 * This method is used to set the bit values of the LongBit object.  With the call, the data provided
	 * for value is isolated through the rightmost bits.  This rightmost bits will placed into the 
	 * LongBit object's current bits value at the starting place specified; with incorrect offsets
	 * the method will throw a <code>NumberFormatException</code>.
	 * @param start long
	 * @param end long
	 * @param value long
	 * @throws NumberFormatException the exception
	 */
	public void setBits(final long start, final long end, final long value) throws NumberFormatException {
		if((start < 0) || (start >= 64) || (end <= start) || (end > 63)) throw new NumberFormatException("Incorrect start and end offsets");
		if(start == 0 && end == 63)
			this.b = value;
		else {
			long count = 0;
			this.b &= ~((-1L >>> (int)start) & (-1L << (int)(63 - end)));
			for(; count <= (end - start); count ++) {
				// The same OR-only rule applies, so this.b is cleared over the range before the
				// copy.
				this.setBit((end - count), LongBit.getBit(value, (63 - count)));
			}
		}
	}

	/**
	 * Set bit information using a integer value.
	 * @param start long
	 * @param end long
	 * @param value int
	 * @throws NumberFormatException the exception
	 */
	public void setBits(final long start, final long end, final int value) throws NumberFormatException {
		this.setBits(start, end, (long)value);
	}

	/**
	 * Set bit information using a short value.
	 * @param start long
	 * @param end long
	 * @param value short
	 * @throws NumberFormatException the exception
	 */
	public void setBits(final long start, final long end, final short value) throws NumberFormatException {
		this.setBits(start, end, (long)value);
	}

	/**
	 * Set bit information using a byte value.
	 * @param start long
	 * @param end long
	 * @param value byte
	 * @throws NumberFormatException the exception
	 */
	public void setBits(final long start, final long end, final byte value) throws NumberFormatException {
		this.setBits(start, end, (long)value);
	}

	/**
	 * This method is used to extract a range of bits at a given offset location in the current long value 
	 * of bits.  Since each of these longs are actually 64 bit units the offset locations are from 0 
	 * to 63 and for starting and ending bit locations.  The start must be less than the end and must 
	 * be within the bounds of 0 to 63, else the exception <code>NumberFormatException</code> is thrown.
	 * @param start long
	 * @param end long
	 * @return long
	 * @throws NumberFormatException the exception
	 */
	public long getBits(final long start, final long end) throws NumberFormatException {
		if((start < 0) || (start >= 64) || (end <= start) || (end > 63)) throw new NumberFormatException("Incorrect start and end offsets");
		long intReturn = 0;
		// Returns the bits at places start..end right-aligned. For example, start=60 and end=63
		// gives the low four bits.
		if(start == 0 && end == 63) intReturn = this.b; else
		if(start == 0) intReturn = this.b >>> (int)(63 - end); else
		if(end == 63) {
			long c = 64 - (64 - start); intReturn = this.b << (int)c;
			intReturn = intReturn >>> (int)c;
		} else {
			intReturn = this.b << (int)(64 - (64 - start)); intReturn = intReturn >>> (int)((64 - (64 - start)) + (63 - end));
		}
		return intReturn;
	}

	/**
	 * This is a static version of the getBits method that requires the long to be passed into the method.
	 * For further explanation of how this works, see the getBits method.
	 * @param blong long
	 * @param start long
	 * @param end long
	 * @return long
	 * @throws NumberFormatException
	 */
	public static long getBits(final long blong, final long start, final long end) throws NumberFormatException {
		if((start < 0) || (start >= 64) || (end <= start) || (end > 63)) throw new NumberFormatException("Incorrect start and end offsets");
		long intReturn = 0;
		if(start == 0 && end == 63) intReturn = blong; else
		if(start == 0) intReturn = blong >>> (int)(63 - end); else
		if(end == 63) {
			final long c = 64 - (64 - start); intReturn = blong << (int)c;
			intReturn = intReturn >>> (int)c;
		} else {
			intReturn = blong << (int)(64 - (64 - start)); intReturn = intReturn >>> (int)((64 - (64 - start)) + (63 - end));
		}
		return intReturn;
	}

	/**
	 * Static method to fetch the bit at a location in a long value.  If the location is not between
	 * 0 and 63 then the method will throw a NumberFormatException.  The return value is isolated to a 
	 * bit value 1 or 0 but is long size.
	 * @param bits long
	 * @param place long
	 * @return long
	 * @throws java.lang.NumberFormatException
	 */
	public static long getBit(final long bits, final long place) throws NumberFormatException {
		if((place < 0) || (place > 63)) throw new NumberFormatException("Incorrect offset");
		long b = 0;
		// In Java a long shift uses only the low 6 bits of the distance, so 64+place acts as a
		// shift by place, which moves bit place to the top before the unsigned shift isolates it.
		b = bits << (int)(64 + place); b = b >>> 63;
		return b;
	}

	/**
	 * This method is used to obtain the current bit value in the LongBit object.  If the location is not between
	 * 0 and 63 then the method will throw a NumberFormatException.  The return value is isolated to a 
	 * bit value 1 or 0 but is long size.
	 * @param place long
	 * @return long
	 * @throws java.lang.NumberFormatException
	 */
	public long getBit(final long place) throws NumberFormatException {
		if((place < 0) || (place > 63)) throw new NumberFormatException("Incorrect offset");
		long b = 0;
		b = this.b << (int)(64 + place); b = b >>> 63;
		return b;
	}

	/**
	 * This method returns the current bits value in the LongBit object as a long.
	 * @return long
	 */
	public long longValue() {
		return this.b;
	}

	public long formLong(final byte i, final byte j, final byte k, final byte l, final byte m, final byte n, final byte o, final byte p) {
		long hold = 0;
		hold |= ((long)i << 56); hold |= ((j & 0xFFL) << 48); hold |= ((k & 0xFFL) << 40); hold |= ((l & 0xFFL) << 32);
		// Each byte after the first is masked to its low 8 bits so sign extension cannot set
		// the upper bits of hold.
		hold |= ((m & 0xFFL) << 24); hold |= ((n & 0xFFL) << 16); hold |= ((o & 0xFFL) << 8); hold |= (p & 0xFFL);
		return hold;
	}

	public long formLong(final int i, final int j) {
		long hold = 0;
		// The low int is masked to 32 bits so a negative j does not fill the top 32 bits of the
		// result with ones.
		hold |= ((long)i << 32); hold |= (j & 0xFFFFFFFFL);
		return hold;
	}

	public long formLong(final short i, final short j, final short k, final short l) {
		long hold = 0;
		hold |= ((long)i << 48); hold |= ((j & 0xFFFFL) << 32); hold |= ((k & 0xFFFFL) << 16); hold |= (l & 0xFFFFL); 
		return hold;
	}

	/**
	 * This method will return the long value of the current bits in the LongBit object as a String.
	 * @return String
	 */
	public String toString() {
		String s = String.valueOf(this.b + " (");
		long val;
		for(long counter = 63; counter >= 0; counter --) {
			// Prints place 0 first, the most significant bit, matching the left-to-right order
			// used by setBit.
			val = this.getBit((63 - counter));
			s += String.valueOf(val);
		}
		s += ")";
		return s;
	}
}
