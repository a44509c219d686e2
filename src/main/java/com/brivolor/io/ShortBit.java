package com.brivolor.io;

import java.io.Serializable;

/**
 * The ShortBit class stores a short and allows modifications of the individual bits.
 * This is useful for bit manipulation involving packing of information such as
 * Bar Codes, Headers, and Server Side Logging.
 */
public final class ShortBit
	implements Serializable
{
	static final long serialVersionUID = -1114747985191792990L;


	/**
	 * Place 0 is the most significant bit of this short and place 15 the least significant.
	 */
	short b = 0;

	/** Simply allocates a blank storage.
	 */
	public ShortBit()
	{
	}

	/** Constructor that sets the value
	 * @param value short value.
	 */
	public ShortBit( short value )
	{
		b = value;
	}

	/** Constructor that sets the value
	 * @param value byte value.
	 */
	public ShortBit( byte value )
	{
		b = value;
	}

	/** Will set a bit 1 or 0.
	* @param place 0-based bit location.
	* @param value 1 or 0.
 	* @throws NumberFormatException Incorrect offset.
	* @throws NumberFormatException Bit value must either be 1 or 0.
	*/
	public void setBit( int place, short value )
		throws NumberFormatException
	{
		if ( place < 0 || place >= 16 ) {
 			throw new NumberFormatException( "Incorrect offset" );
		}
		if ( value != 0 && value != 1) {
 			throw new NumberFormatException( "Bit value must either be 1 or 0" );
		}
		if (value == 0) {
			// Clears one bit with a mask of all ones minus 2^(15-place); place 15 gives 0xFFFE,
			// place 0 gives 0x7FFF.
			b &= ( (short)65535 - (short)java.lang.Math.pow(2, 15-place) );
		}
		else if (value == 1) {
			// Shifting by 15-place maps place 0 to 0x8000 and place 15 to 0x0001.
			b |= value << (15-place);
		}
	}

	/** Will set a bit 1 or 0.
	* @param place 0-based bit location.
	* @param value 1 or 0.
 	* @throws NumberFormatException Incorrect offset.
	* @throws NumberFormatException Bit value must either be 1 or 0.
	*/
	public void setBit( int place, long value )
		throws NumberFormatException
	{
		// The cast keeps only the low 16 bits, so a value like 65537 becomes 1 and passes the
		// 0-or-1 check.
		setBit( place, (short)value );
	}

	/** Will set a bit 1 or 0.
	* @param place 0-based bit location.
	* @param value 1 or 0.
 	* @throws NumberFormatException Incorrect offset.
	* @throws NumberFormatException Bit value must either be 1 or 0.
	*/
	public void setBit( int place, int value )
		throws NumberFormatException
	{
		setBit( place, (short)value );
	}

	/** Will set a bit 1 or 0.
	* @param place 0-based bit location.
	* @param value 1 or 0.
 	* @throws NumberFormatException Incorrect offset.
	* @throws NumberFormatException Bit value must either be 1 or 0.
	*/
	public void setBit( int place, byte value )
		throws NumberFormatException
	{
		setBit( place, (short)value );
	}

	/** Will set a bit 1 or 0 in a short.
	* @param b short value to be manipulated.
	* @param place 0-based bit location.
	* @param value 1 or 0.
 	* @throws NumberFormatException Incorrect offset.
	* @throws NumberFormatException Bit value must either be 1 or 0.
	*/
	public static short setBit( short b, int place, short value )
		throws NumberFormatException
	{
		if ( place < 0 || place >= 16 ) {
 			throw new NumberFormatException( "Incorrect offset" );
		}
		if ( value != 0 && value != 1) {
 			throw new NumberFormatException( "Bit value must either be 1 or 0" );
		}
		if (value == 0) {
			b &= ( (short)65535 - (short)java.lang.Math.pow(2, 15-place) );
		}
		else if (value == 1) {
			b |= value << (15-place);
		}
		return b;
	}

	/** Will set a bit 1 or 0 in a short.
	* @param b short value to be manipulated.
	* @param place 0-based bit location.
	* @param value 1 or 0.
 	* @throws NumberFormatException Incorrect offset.
	* @throws NumberFormatException Bit value must either be 1 or 0.
	*/
	public static short setBit( short b, int place, long value )
		throws NumberFormatException
	{
		return setBit( b, place, (short)value );
	}

	/** Will set a bit 1 or 0 in a short.
	* @param b short value to be manipulated.
	* @param place 0-based bit location.
	* @param value 1 or 0.
 	* @throws NumberFormatException Incorrect offset.
	* @throws NumberFormatException Bit value must either be 1 or 0.
	*/
	public static short setBit( short b, int place, int value )
		throws NumberFormatException
	{
		return setBit( b, place, (short)value );
	}

	/** Will set a bit 1 or 0 in a short.
	* @param b short value to be manipulated.
	* @param place 0-based bit location.
	* @param value 1 or 0.
 	* @throws NumberFormatException Incorrect offset.
	* @throws NumberFormatException Bit value must either be 1 or 0.
	*/
	public static short setBit( short b, int place, byte value )
		throws NumberFormatException
	{
		return setBit( b, place, (short)value );
	}

	/** Will set a range of bits in a short.
	* @param b short value to be manipulated.
	* @param start 0-based bit start location.
 	* @param end 0-based bit end location.
	* @param value bits to store in the range.
	* @throws NumberFormatException Incorrect start and end offsets.
	*/
	public static short setBits( short b, int start, int end, short value )
		throws NumberFormatException
	{
		// A range must span at least two bits; start equal to end is rejected, so set single bits
		// with setBit.
		if ( start < 0 || start >= 16 || end <= start || end > 15 ) {
 			throw new NumberFormatException( "Incorrect start and end offsets" );
		}

		// The full range copies value unchanged, including its sign bit.
		if (start == 0 && end == 15) {
			b = value;
		}
		else {
			for ( int i = 0; i <= end - start; i++ ) {
				// Reads the source from the top of value: bit i of value (place 15-i counting from
				// the low end) lands at place end-i, so the range takes value's low end-start+1
				// bits in the same order. Example: start 12, end 15, value 0b1010 stores 1,0,1,0
				// at places 12 to 15.
				b = setBit( b, end - i, getBit( value, 15 - i ) );
			}
		}
		return b;
	}

	/** Will set a range of bits in a short.
	* @param b short value to be manipulated.
	* @param start 0-based bit start location.
 	* @param end 0-based bit end location.
	* @param value bits to store in the range.
	* @throws NumberFormatException Incorrect start and end offsets.
	*/
	public static short setBits( short b, int start, int end, long value )
		throws NumberFormatException
	{
		return setBits( b, start, end, (short)value );
	}

	/** Will set a range of bits in a short.
	* @param b short value to be manipulated.
	* @param start 0-based bit start location.
 	* @param end 0-based bit end location.
	* @param value bits to store in the range.
	* @throws NumberFormatException Incorrect start and end offsets.
	*/
	public static short setBits( short b, int start, int end, int value )
		throws NumberFormatException
	{
		return setBits( b, start, end, (short)value );
	}

	/** Will set a range of bits in a short.
	* @param b short value to be manipulated.
	* @param start 0-based bit start location.
 	* @param end 0-based bit end location.
	* @param value bits to store in the range.
	* @throws NumberFormatException Incorrect start and end offsets.
	*/
	public static short setBits( short b, int start, int end, byte value )
		throws NumberFormatException
	{
		return setBits( b, start, end, (short)value );
	}

	/** Will set a range of bits.
	* @param start 0-based bit start location.
 	* @param end 0-based bit end location.
	* @param value bits to store in the range.
	* @throws NumberFormatException Incorrect start and end offsets.
	*/
	public void setBits( int start, int end, short value )
		throws NumberFormatException
	{
		if ( start < 0 || start >= 16 || end <= start || end > 15 ) {
 			throw new NumberFormatException( "Incorrect start and end offsets" );
		}
		if (start == 0 && end == 15) {
			b = value;
		}
		else {
			for ( int i = 0; i <= end - start; i++ ) {
 				// Same mapping as the static form: value's low bits fill the range, least
 				// significant at place end.
 				setBit( end - i, getBit( value, 15 - i ) );
			}
		}
	}

	/** Will set a range of bits.
	* @param start 0-based bit start location.
 	* @param end 0-based bit end location.
	* @param value bits to store in the range.
	* @throws NumberFormatException Incorrect start and end offsets.
	*/
	public void setBits( int start, int end, long value )
		throws NumberFormatException
	{
		setBits( start, end, (short)value );
	}

	/** Will set a range of bits.
	* @param start 0-based bit start location.
 	* @param end 0-based bit end location.
	* @param value bits to store in the range.
	* @throws NumberFormatException Incorrect start and end offsets.
	*/
	public void setBits( int start, int end, int value )
		throws NumberFormatException
	{
		setBits( start, end, (short)value );
	}

	/** Will set a range of bits.
	* @param start 0-based bit start location.
 	* @param end 0-based bit end location.
	* @param value bits to store in the range.
	* @throws NumberFormatException Incorrect start and end offsets.
	*/
	public void setBits( int start, int end, byte value )
		throws NumberFormatException
	{
		setBits( start, end, (short)value );
	}


	/** Will get a range of bits value set 1 or 0.
	* @param start 0-based bit start location.
 	* @param end 0-based bit end location.
	* @return a range of bits value returning in java short format.
	* @throws NumberFormatException Incorrect start and end offsets.
	*/
	public short getBits( int start, int end )
		throws NumberFormatException
	{
		if ( start < 0 || start >= 16 || end <= start || end > 15 ) {
 			throw new NumberFormatException( "Incorrect start and end offsets" );
		}

		if (start == 0 && end == 15) {
			return b;
		}
		else if (start == 0) {
			// Places 0..end sit in the high bits, so shifting right by 15-end leaves them at the
			// bottom; start 0, end 7 on 0xAB12 gives 0xAB.
			return (short) ( (b & 0xFFFF) >>> (15 - end) );
		}
		else if (end == 15) {
			// c is 16+start; shifting left by c drops the 16 unused int bits plus places before
			// start, and the unsigned shift brings the rest back down.
			int c = 32 - (16 - start);
			return (short) ( (b << c) >>> c );
		}
		else {
			// Shift left by 16+start to drop leading places, then unsigned right by that plus
			// 15-end so only places start..end remain, right aligned.
			return (short) ( (b << (32 - (16 - start))) >>> ( (32 - (16 - start)) + (15 - end) ) );
		}
	}

	/** Will get a range of bits value set 1 or 0.
	* @param b short value to be manipulated.
	* @param start 0-based bit start location.
 	* @param end 0-based bit end location.
	* @return a range of bits value returning in java short format.
	* @throws NumberFormatException Incorrect start and end offsets.
	*/
	public static short getBits( short b, int start, int end )
		throws NumberFormatException
	{
		if ( start < 0 || start >= 16 || end <= start || end > 15 ) {
 			throw new NumberFormatException( "Incorrect start and end offsets" );
		}

		if (start == 0 && end == 15) {
			return b;
		}
		else if (start == 0) {
			// Unlike the instance form this uses the signed shift, but masking to 0xFFFF first
			// makes the value non-negative, so the result is the same.
			return (short) ( (b & 0xFFFF) >> (15 - end) );
		}
		else if (end == 15) {
			int c = 32 - (16 - start);
			return (short) ( (b << c) >>> c );
		}
		else {
			return (short) ( (b << (32 - (16 - start))) >>> ( (32 - (16 - start)) + (15 - end) ) );
		}
	}

	/** Will get a bit value set 1 or 0 of a short.
	* @param b short value to be manipulated.
	* @param place 0-based bit location.
 	* @throws NumberFormatException Incorrect offset.
	* @return a bit value returning in java short format.
	*/
	public static short getBit( short b, int place )
		throws NumberFormatException
	{
		if ( place < 0 || place > 15 ) {
 			throw new NumberFormatException( "Incorrect offset" );
		}
		// Shifting left by 16+place moves the chosen bit to int bit 31; the unsigned shift by 31
		// leaves just 0 or 1.
		return (short)( (b << (16 + place)) >>> 31 );
	}

	/** Will get a bit value set 1 or 0 of a short.
	* @param place 0-based bit location.
 	* @throws NumberFormatException Incorrect offset.
	* @return a bit value returning in java short format.
	*/
	public short getBit( int place )
		throws NumberFormatException
	{
		if ( place < 0 || place > 15 ) {
 			throw new NumberFormatException( "Incorrect offset" );
		}
		return (short)( (b << (16 + place)) >>> 31 );
	}

	/** Gets the short value.
	 * @return short value.
	 */
	public short shortValue() {
		return b;
	}

	/** Make a short from two bytes.
	 * @return a short value from two bytes.
	 */
	public short formShort( byte b1, byte b2 ) {
		// b2 is masked because a negative byte would otherwise sign-extend and overwrite b1's
		// bits.
		return (short)(b1 << 8 | (b2 & 0xFF));
	}

	/** Prints out the short value as a short with following
	 *  string formatted '2 (0000000000000010)' surrounding the binary.
 	 * @return short value with following binary representation as textual.
	 */
	public String toString()
	{
	 	// b + " (" concatenates the decimal value first, so output starts like "2 (".
	 	String s = String.valueOf( b + " (" );
	  	for ( int i = 15; i >= 0; i-- )
 		{
	 		// Loop counts i down but passes 15-i, so places print from 0 to 15, most significant
	 		// first.
	 		int val = getBit( b, 15 - i );
	 		s = s + String.valueOf( val );
		}
		s = s + ")";
		return s;
	}
}
