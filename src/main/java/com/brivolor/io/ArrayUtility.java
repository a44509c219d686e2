package com.brivolor.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.TreeMap;


/**
  *  Static helpers for working with arrays of any type (including primitive arrays)
  *  and for copying streams.  Most array methods return a new array and leave the
  *  array passed in untouched.
  */
public final class ArrayUtility
{
	/**
	 * 64 KiB chunk size for stream copies. It is also the lower bound for sizing the read buffer
	 * from available().
	 */
	private static final int         BUFFER_SIZE     = 65536;
	// which characters DONT need to be encoded
	static BitSet                    dontNeedEncoding;
	// how many chars between capital and lower case!
	final static int                 caseDiff        = ('a' - 'A');
	static String                    dfltEncName     = null;

	static
	{
		// Only ASCII letters, digits, space and "-_.*" are marked; every other character is
		// percent-encoded.
		dontNeedEncoding = new BitSet( 256 );

		// letters are ok
		for ( int i = 'a'; i <= 'z'; i++ )
		{
			dontNeedEncoding.set( i );
		}

		for ( int i = 'A'; i <= 'Z'; i++ )
		{
			dontNeedEncoding.set( i );
		}

		// numbers are ok
		for ( int i = '0'; i <= '9'; i++ )
		{
			dontNeedEncoding.set( i );
		}

		// some special chars
		dontNeedEncoding.set(( int ) ' ' ); /* encoding a space to a + is done in urlEncode() */

		dontNeedEncoding.set(( int ) '-' );
		dontNeedEncoding.set(( int ) '_' );
		dontNeedEncoding.set(( int ) '.' );
		dontNeedEncoding.set(( int ) '*' );

		// Read once at class load, so urlEncode does not see later changes to file.encoding.
		dfltEncName = System.getProperty( "file.encoding" );
	}

	private ArrayUtility()
	{
		// disable constructor
	}

	/**
	  *  This will take one array of any object type and make it into a new array
	  *  of a different object type.<br><br>
	  *  @param sourceArray is the array to change (make a new array of).  Example, this could be
	  *         an int[].
	  *  @param newArrayType is an array whose component type the new array will have.  Example, this
	  *         could be a String[].  The new array always has the length of sourceArray.  If you convert
	  *         between two non-primative array objects (for example, you want to change an Object[] array
	  *         to a String[] array), then the contents of the two different array type objects have to be
	  *         compatible.
	  *  @return Returns an array of the new specified type with the contents of the sourceArray, or null
	  *          if sourceArray is null.<br><br>
	  *  @throws ArrayStoreException if the type of an element in sourceArray cannot be stored in the newly
	  *          allocated array.
	  **/
	public final static Object changeArrayType( Object sourceArray, Object newArrayType )
		throws ArrayStoreException
	{
		if ( sourceArray == null )
		{
			return ( null );
		}

		int sourceLength = Array.getLength( sourceArray );
		// Only the component type of newArrayType is used; its length and contents are ignored.
		Object result = Array.newInstance( newArrayType.getClass().getComponentType(), sourceLength );

		if ( sourceArray.getClass().getComponentType().isPrimitive() != result.getClass().getComponentType().isPrimitive() )
		{
			// arraycopy can't box or unbox, so these elements go one at a time.
			for ( int i = 0; i < sourceLength; i++ )
			{
				try
				{
					Array.set( result, i, Array.get( sourceArray, i ) );
				}
				catch ( IllegalArgumentException iae )
				{
					throw new ArrayStoreException( iae.getMessage() );
				}
			}
		}
		else
		{
			System.arraycopy( sourceArray, 0, result, 0, sourceLength );
		}
		return ( result );
	}

	/**
	  *  Creates a new array holding the elements of dest followed by the elements of source.
	  *  The new array has the component type of dest.  If either array is null or empty, a
	  *  copy of the other one is returned.
	  **/
	public final static Object appendToArray( Object dest, Object source )
		throws ArrayIndexOutOfBoundsException
	{
		int sourceLength = -1;
		int destLength = -1;

		if ( source != null )
		{
			sourceLength = Array.getLength( source );
		}

		if ( dest != null )
		{
			destLength = Array.getLength( dest );
		}

		// A length of -1 stands for a null array. When both are empty or null, an empty one is
		// copied in preference to null, and null comes back only if both are null.
		if (( destLength <= 0 ) && ( sourceLength <= 0 ))
		{
			if ( destLength == 0 )
			{
				return ( copyArray( dest ));
			}
			else if ( sourceLength == 0 )
			{
				return ( copyArray( source ));
			}
			return ( null );
		}
		else if ( sourceLength <= 0 )
		{
			return ( copyArray( dest ));
		}
		else if ( destLength <= 0 )
		{
			return ( copyArray( source ));
		}

		// The component type comes from dest. For reference arrays each element of source must be
		// storable in it, or arraycopy throws ArrayStoreException.
		Object result = Array.newInstance( dest.getClass().getComponentType(), destLength + sourceLength );

		System.arraycopy( dest, 0, result, 0, destLength );
		System.arraycopy( source, 0, result, destLength, sourceLength );

		return ( result );
	}

	/**
	  *  Take an array of objects and remove the duplicate values.
	  **/
	public final static Object[] removeDuplicates( Object[] source )
	{
		if ( source == null )
		{
			return ( source );
		}

		int sourceLength = source.length;

		if ( sourceLength <= 0 )
		{
			return ( source );
		}

		for ( int i = 0; i < source.length; i++ )
			for ( int j = i + 1; j < source.length; j++ )
			{
				// Nulls after the first position are dropped. j steps back because the array just
				// shrank by one. The result is a new array only when something was removed;
				// otherwise it is the same array.
				if ( source[j] == null )
				{
					source = ( Object[] ) removeFromArray( source, j );
					j--;
				}
				else if ( source[i].equals( source[j] ))
				{
					source = ( Object[] ) removeFromArray( source, j );
					j--;
				}
			}

		return ( source );
	}

	/**
	 * Returns a new array with source inserted before position documentIndex of dest. The index
	 * must be from 0 to the dest length, and the dest length means append. For example, inserting
	 * {9} into {1,2,3} at 1 gives {1,9,2,3}.
	 */
	public final static Object insertIntoArray( Object dest, Object source, int documentIndex )
		throws ArrayIndexOutOfBoundsException
	{
		// source is what we are inserting into dest.

		int sourceLength = Array.getLength( source );

		if ( sourceLength <= 0 )
		{
			// An empty source returns dest itself, not a copy.
			return ( dest );
		}
		else
		{
			int destLength = Array.getLength( dest );

			if ( documentIndex > destLength )
			{
				throw new ArrayIndexOutOfBoundsException( String.valueOf( documentIndex ) + " is greater than the array size of " + String.valueOf( destLength ) + "." );
			}
			else if ( documentIndex < 0 )
			{
				throw new ArrayIndexOutOfBoundsException( String.valueOf( documentIndex ) + " is less than 0." );
			}

			Object newArray = Array.newInstance( dest.getClass().getComponentType(), destLength + sourceLength );

			if ( documentIndex == destLength )
			{
				// append
				System.arraycopy( dest, 0, newArray, 0, destLength );
				System.arraycopy( source, 0, newArray, destLength, sourceLength );
			}
			else if ( documentIndex > 0 )
			{
				System.arraycopy( dest, 0, newArray, 0, documentIndex );
				System.arraycopy( source, 0, newArray, documentIndex, sourceLength );
				System.arraycopy( dest, documentIndex, newArray, ( documentIndex + sourceLength ), destLength - documentIndex );
			}
			else
			{
				System.arraycopy( source, 0, newArray, 0, sourceLength );
				System.arraycopy( dest, 0, newArray, sourceLength, destLength );
			}

			return ( newArray );
		}
	}

	/**
	  *  Returns the array sorted naturally.
	  *
	  *  This method always returns the same array you sent in after sorting it.  NOTE that the original
	  *  array is changed in place by this method.
	  **/
	public final static Object[] sortArray( Object[] arrayToSort )
	{
		return ( sortArray( arrayToSort, null ));
	}

	/**
	  *  Returns the array sorted naturally.
	  *
	  *  This method always returns the same array you sent in after sorting it.  NOTE that the original
	  *  array is changed in place by this method.
	  **/
	public final static Object[] sortArray( Object[] arrayToSort, Comparator objComparator )
	{
		if ( arrayToSort != null && arrayToSort.length > 0 )
		{
			java.util.TreeMap tm = new TreeMap( objComparator );
			Object obj = null;
			String newString = null;
			Object[] blankItems = new Object[]
				{};

			for ( int i = 0; i < arrayToSort.length; i++ )
			{
				obj = arrayToSort[ i ];

				if ( obj == null )
				{
					continue;
				}

				newString = obj.toString();

				if ( newString != null && newString.equals( "" ))
				{
					blankItems = ( Object[] ) incrementArraySize( blankItems );
					blankItems[ blankItems.length - 1 ] = arrayToSort[ i ];
				}
				else
				{
					// Digit runs are padded to 20 characters so that the lower-cased text compares
					// in numeric order. "Page 2" becomes "page " + 19 zeroes + "2" and "Page 10"
					// becomes "page " + 18 zeroes + "10", so Page 2 sorts first.
					newString = padWithZeroes( newString );

					if ( newString != null )
					{
						newString = newString.toLowerCase();
						// The hash code and the position are appended to the key so that every
						// object, repeated ones too, gets its own TreeMap entry.
						tm.put( newString + "\0" + String.valueOf( obj.hashCode() ) + i, obj );
					}
				}
			}

			Object[] newItems = tm.values().toArray();

			// Items whose text is empty are placed before all other items.
			newItems = ( Object[] ) insertIntoArray( newItems, blankItems, 0 );

			// Copies back into the caller's array, so the array passed in is the one that gets
			// reordered.
			for ( int i = 0; i < newItems.length; i++ )
			{
				arrayToSort[ i ] = newItems[ i ];
			}

			for ( int i = newItems.length; i < arrayToSort.length; i++ )
			{
				arrayToSort[ i ] = null;
			}
		}

		return ( arrayToSort );
	}

	/**
	  *  Returns the array sorted.
	  *
	  *  This method always returns the same array you sent in after sorting it.  NOTE that the original
	  *  array is changed in place by this method.
	  **/
	public final static int[] sortIntArray( int[] arrayToSort )
	{
		return ( sortIntArray( arrayToSort, null ));
	}

	/**
	  *  Returns the array sorted.
	  *
	  *  This method always returns the same array you sent in after sorting it.  NOTE that the original
	  *  array is changed in place by this method.
	  **/
	public final static int[] sortIntArray( int[] arrayToSort, Comparator objComparator )
	{
		if ( arrayToSort != null && arrayToSort.length > 0 )
		{
			java.util.TreeMap tm = new TreeMap( objComparator );
			int obj = 0;
			String newString = null;
			int[] blankItems = new int[]
				{};

			for ( int i = 0; i < arrayToSort.length; i++ )
			{
				obj = arrayToSort[ i ];
				newString = String.valueOf( obj );

				if ( newString != null && newString.equals( "" ))
				{
					blankItems = ( int[] ) incrementArraySize( blankItems );
					blankItems[ blankItems.length - 1 ] = arrayToSort[ i ];
				}
				else
				{
					newString = padWithZeroes( String.valueOf(( long ) obj - Integer.MIN_VALUE ));

					if ( newString != null )
					{
						newString = newString.toLowerCase();
						// Values are stored as their decimal Strings and parsed back below.
						tm.put( newString + String.valueOf( String.valueOf( obj ).hashCode() ) + i, String.valueOf( obj ));
					}
				}
			}

			Object[] res = tm.values().toArray();
			int[] newItems;

			if ( res != null )
			{
				newItems = new int[res.length];

				for ( int i = 0; i < res.length; i++ )
				{
					newItems[ i ] = Integer.parseInt( res[ i ].toString() );
				}

				newItems = ( int[] ) insertIntoArray( newItems, blankItems, 0 );

				for ( int i = 0; i < newItems.length; i++ )
				{
					arrayToSort[ i ] = newItems[ i ];
				}
			}
		}

		return ( arrayToSort );
	}

	/**
	 * Left-pads every run of ASCII digits with zeroes up to 20 characters, e.g. "a7b123" becomes
	 * "a" + 19 zeroes + "7b" + 17 zeroes + "123". A run of 20 or more digits is left as it is,
	 * since the pad count is then zero or negative. Null gives null, and text without digits comes
	 * back unchanged.
	 */
	public static String padWithZeroes( String value )
	{
		if ( value == null )
		{
			return ( null );
		}

		String newString = null;

		for ( int i = 0; i < value.length(); i++ )
		{
			int additionalZeroes = 20;

			if (( value.charAt( i ) >= '0' ) && ( value.charAt( i ) <= '9' ))
			{
				// determine how many zeroes to prepend to the text.
				StringBuffer num = new StringBuffer();

				for ( int j = i; j < value.length(); j++ )
				{
					if (( value.charAt( j ) >= '0' ) && ( value.charAt( j ) <= '9' ))
					{
						try
						{
							num.append( value.charAt( j ));
						}
						catch ( ThreadDeath tdd )
						{
							throw ( tdd );
						}
						catch ( Throwable t )
						{
							t.printStackTrace();
						}
					}
					else
					{
						break;
					}
				}

				String val = num.toString();

				if ( val != null && val.length() > 0 )
				{
					try
					{
						additionalZeroes = 20 - val.length();
					}
					catch ( ThreadDeath tdd )
					{
						throw ( tdd );
					}
					catch ( Throwable e )
					{}
				}

				StringBuffer pad = new StringBuffer( "" );

				for ( int j = 0; j < additionalZeroes; j++ )
				{
					pad.append( "0" );
				}

				if ( i > 0 )
				{
					newString = value.substring( 0, i ) + pad.toString() + value.substring( i );
				}
				else
				{
					newString = pad.toString() + value.substring( i );
				}

				if ( val != null )
				{
					// Moves i to the last digit of the padded run so the loop's i++ continues
					// after it; without this the zeroes just inserted would be treated as a new
					// run and padded again.
					i = i + val.length() - 1;
					i = i + pad.length();
				}

				value = newString;
			}
		}

		if ( newString == null )
		{
			newString = value;
		}

		return ( newString );
	}

	public static void main( String[] args )
	{
		ArrayList al = new ArrayList();
		al.add( "C:\\backup\\Home\\Capture Queues\\Home Capture Queue\\2011-07-16 19~59~01\\Page 1" );
		al.add( "C:\\backup\\Home\\Capture Queues\\Home Capture Queue\\2011-07-16 19~59~01\\Page 10" );
		al.add( "C:\\backup\\Home\\Capture Queues\\Home Capture Queue\\2011-07-16 19~59~01\\Page 2" );
		// Prints Page 1, Page 2, Page 10 in that order, because padWithZeroes makes the numbers
		// compare by value.
		Object[] res = ArrayUtility.sortArray( al.toArray() );

		for ( int i = 0; i < res.length; i++ )
		{
			System.out.println( res[ i ] );
		}
	}

	public final static Object increaseArraySize( Object source, int multiplySizeBy )
	throws ArrayIndexOutOfBoundsException
	{
		// Length times the factor: an int[5] with factor 2 becomes int[10] with the first five
		// elements copied.
		return changeArraySizeTo( source, ( Array.getLength( source ) * multiplySizeBy ));
	}


	/**
	  *  Return a copy of the array (any type).
	  **/
	public final static Object copyArray( Object source )
	{
		if ( source == null )
		{
			return ( null );
		}

		int sourceLength = Array.getLength( source );
		Object result = Array.newInstance( source.getClass().getComponentType(), sourceLength );

		if ( sourceLength > 0 )
		{
			System.arraycopy( source, 0, result, 0, sourceLength );
		}

		return ( result );
	}


	/**
	  * Return a copy of the array (any type) using offset and length values.
	  *
	  * @return the result array.
	  */
	public final static Object copyArray( Object source, int offset, int length )
	{
		if ( source == null )
		{
			return ( null );
		}

		int sourceLength = Array.getLength( source );

		// Clamps the count. With 10 elements, offset 4 and length 10 gives 6 elements, and an
		// offset at or past the end gives an empty array.
		if ( offset >= sourceLength )
		{
			sourceLength = 0;
		}
		else if (( offset + length ) > sourceLength )
		{
			sourceLength -= offset;
		}
		else if ( length < sourceLength )
		{
			sourceLength = length;
		}

		if ( sourceLength < 0 )
		{
			sourceLength = 0;
		}

		Object result = Array.newInstance( source.getClass().getComponentType(), sourceLength );

		if ( sourceLength > 0 )
		{
			System.arraycopy( source, offset, result, 0, sourceLength );
		}

		return ( result );
	}


	public final static Object incrementArraySize( Object source )
	{
		// The added last slot holds the component's default, null or 0; sortArray fills it right
		// after.
		return changeArraySizeTo( source, Array.getLength( source ) + 1 );
	}

	/**
	  *  Creates a new array of the same component type with the given number of elements
	  *  and copies as many elements of the source array as fit into it.
	  *  @param source the array to resize.  This can be any type of array (i.e. int[], String[][], etc.).
	  *  @param size the number of elements of the new array.
	  *  @return The new array.  If your source array is an int[5], for example, by sending in a size of 10
	  *         you get an int[10], regardless of how big the current array is.
	  **/
	public static Object changeArraySizeTo( Object source, int size )
	{
		return ( changeArraySizeTo( source, size, 0 ));
	}

	/**
	  *  Creates a new array of the same component type with the given number of elements
	  *  and copies as many elements of the source array as fit into it.
	  *  @param source the array to resize.  This can be any type of array (i.e. int[], String[][], etc.).
	  *  @param size the number of elements of the new array.
	  *  @param index the position in the source array where copying starts.
	  *  @return The new array.  If your source array is an int[5], for example, by sending in a size of 10
	  *         you get an int[10], regardless of how big the current array is.
	  **/
	public static Object changeArraySizeTo( Object source, int size, int index )
	{
		int sourceLength = Array.getLength( source );
		// A negative size makes Array.newInstance throw NegativeArraySizeException.
		Object result = Array.newInstance( source.getClass().getComponentType(), size );

		// The count copied is min(source length, size) whatever index is, so index plus that count
		// must not pass the source length or arraycopy throws. For example, int[5] to size 3 from
		// index 2 copies elements 2 to 4.
		if ( sourceLength > size )
		{
			sourceLength = size;
		}

		if ( sourceLength > 0 )
		{
			if ( index <= 0 )
			{
				System.arraycopy( source, 0, result, 0, sourceLength );
			}
			else
			{
				System.arraycopy( source, index, result, 0, sourceLength );
			}
		}

		return ( result );
	}


	/**
	  *  This will remove one element in an array at the index you specify.
	  */
	public static Object removeFromArray( Object source, int documentIndex )
	throws ArrayIndexOutOfBoundsException
	{
		int sourceLength = Array.getLength( source );
		// An empty array is returned as is, not copied.
		if ( sourceLength == 0 )
		{
			return ( source );
		}

		Object result = Array.newInstance( source.getClass().getComponentType(), ( sourceLength - 1 ));

		// A one-element array always becomes empty, whatever the index.
		if ( sourceLength == 1 )
		{
			return ( result );
		}

		// Expects documentIndex from 0 to length - 1.
		if ( documentIndex == ( sourceLength - 1 ))
		{
			System.arraycopy( source, 0, result, 0, ( sourceLength - 1 ));
		}
		else if ( documentIndex > 0 )
		{
			System.arraycopy( source, 0, result, 0, documentIndex );

			System.arraycopy( source, ( documentIndex + 1 ), result, documentIndex, ( sourceLength - documentIndex - 1 ));
		}
		else
		{
			System.arraycopy( source, 1, result, 0, ( sourceLength - 1 ));
		}

		return ( result );
	}


	public final static int getStringDocumentIndex( Object source[], String comparison )
	{
		return getStringDocumentIndex( source, comparison, false );
	}

	public final static int getStringDocumentIndex( Object source[], String comparison, boolean ignoreCase )
	{
		if ( source == null )
		{
			return ( -1 );
		}

		for ( int i = 0; i < source.length; i++ )
		{
			// Elements that are not Strings are skipped even if their toString would match.
			if ( source[ i ] instanceof String )
			{
				if ( ignoreCase )
				{
					if ( source[ i ].toString().equalsIgnoreCase( comparison ))
					{
						return ( i );
					}
				}
				else
				{
					if ( source[ i ].toString().equals( comparison ))
					{
						return ( i );
					}
				}
			}
		}

		return ( -1 );
	}


	public final static int getDocumentIndex( Object source[], Object comparison )
	{
		if ( source == null )
		{
			return ( -1 );
		}

		for ( int i = 0; i < source.length; i++ )
		{
			// Compares by identity, not equals, so an equal but distinct object gives -1.
			if ( comparison == source[ i ] )
			{
				return ( i );
			}
		}

		return ( -1 );
	}


	public final static BufferedInputStream byteArrayToInputStream( byte[] bytes )
	throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
		BufferedInputStream bis = new BufferedInputStream( bais );

		return ( bis );
	}

	/**
	  *  Converts an input stream to a byte array. Beware of running out of memory.
	  *  The input stream is closed.
	  **/
	public final static byte[] inputStreamToByteArray( InputStream inputStream )
	throws IOException
	{
		return ( inputStreamToByteArray( inputStream, BUFFER_SIZE ));
	}

	/**
	  *  Converts an input stream to a byte array. Beware of running out of memory.
	  *  The input stream is closed.
	  *  @param BUFFER_SIZE Buffer size in bytes used for transfer from the inputStream to the
	  *         output array.
	  **/
	public final static byte[] inputStreamToByteArray( InputStream inputStream, int BUFFER_SIZE )
	throws IOException
	{
		// The BUFFER_SIZE parameter hides the class constant inside this method.
		ByteArrayOutputStream baos = null;
		BufferedInputStream bis = null;
		int availBytes = 0;

		try
		{
			baos = new ByteArrayOutputStream();

			if ( inputStream instanceof BufferedInputStream )
			{
				bis = ( BufferedInputStream ) inputStream;
			}
			else
			{
				bis = new BufferedInputStream( inputStream );
			}

			byte[] bytes = null;
			availBytes = bis.available();

			// A buffer larger than BUFFER_SIZE is only allocated when available() reports between
			// BUFFER_SIZE and 1,000,000 bytes; otherwise BUFFER_SIZE bytes are used.
			if ( availBytes > BUFFER_SIZE && availBytes < 1000000 )
			{
				bytes = new byte[ availBytes ];
			}
			else
			{
				bytes = new byte[ BUFFER_SIZE ];
			}

			while ( true )
			{
				int readSize = bis.available();

				// Each read is limited to BUFFER_SIZE, which never exceeds the buffer length.
				if ( readSize > BUFFER_SIZE )
				{
					readSize = BUFFER_SIZE;
				}

				if (( readSize > 0 ))
				{
					availBytes = bis.read( bytes, 0, readSize );

					if ( availBytes < 0 )
					{
						break;
					}

					baos.write( bytes, 0, availBytes );
				}
				else if ( readSize <= 0 )
				{
					// When nothing is reported available, this read blocks until data arrives or
					// the stream ends. The loop only ends when read returns -1.
					availBytes = bis.read( bytes, 0, BUFFER_SIZE );

					if ( availBytes < 0 )
					{
						break;
					}

					baos.write( bytes, 0, availBytes );

					try
					{
						Thread.sleep( 1 );
					}
					catch ( ThreadDeath tdd )
					{
						throw ( tdd );
					}
					catch ( Throwable e )
					{}
				}
			}

			return ( baos.toByteArray() );
		}
		finally
		{
			if ( baos != null )
			{
				// ThreadDeath is rethrown so a stopped thread still stops; every other close
				// failure is ignored.
				try
				{
					baos.close();
				}
				catch ( ThreadDeath tdd )
				{
					throw ( tdd );
				}
				catch ( Throwable e )
				{}
			}

			if ( bis != null )
			{
				try
				{
					bis.close();
				}
				catch ( ThreadDeath td )
				{
					throw ( td );
				}
				catch ( Throwable e )
				{}
			}

			// When the stream was wrapped it is also closed directly, so it gets closed even if
			// closing the wrapper failed.
			if ( bis != inputStream )
			{
				try
				{
					inputStream.close();
				}
				catch ( ThreadDeath td )
				{
					throw ( td );
				}
				catch ( Throwable e )
				{}
			}
		}
	}

	/**
	  *  This frees up the InputStream and stores it in a file with your specified
	  *  filename.  The inputStream stream is closed.
	  **/
	public final static FileInputStream inputStreamToFileStream( String fileName, InputStream inputStream )
	throws IOException
	{
		BufferedInputStream bis = null;

		try
		{
			if ( inputStream instanceof BufferedInputStream )
			{
				bis = ( BufferedInputStream ) inputStream;
			}
			else
			{
				bis = new BufferedInputStream( inputStream );
			}

			byte[] bytes = null;
			int availBytes = bis.available();

			if ( availBytes > BUFFER_SIZE && availBytes < 1000000 )
			{
				bytes = new byte[ availBytes ];
			}
			else
			{
				bytes = new byte[ BUFFER_SIZE ];
			}

			FileOutputStream fos = null;
			// An existing file of that name is overwritten.
			fos = new FileOutputStream( fileName );

			// Alternate way of reading and writing streams.
			try
			{
				do
				{
					availBytes = bis.read( bytes, 0, BUFFER_SIZE );

					if ( availBytes < 0 )
					{
						break;
					}

					fos.write( bytes, 0, availBytes );
				}
				while ( availBytes != -1 );
			}
			finally
			{
				if ( fos != null )
				{
					try
					{
						fos.close();
					}
					catch ( ThreadDeath tdd )
					{
						throw ( tdd );
					}
					catch ( Throwable e )
					{}
				}
			}

			// The file is reopened for reading only after the writer is closed. The caller must
			// close the returned stream.
			return ( new FileInputStream( fileName ));
		}
		finally
		{
			if ( bis != null )
			{
				try
				{
					bis.close();
				}
				catch ( ThreadDeath td )
				{
					throw ( td );
				}
				catch ( Throwable e )
				{}
			}

			if ( bis != inputStream )
			{
				try
				{
					inputStream.close();
				}
				catch ( ThreadDeath td )
				{
					throw ( td );
				}
				catch ( Throwable e )
				{}
			}
		}
	}


	public final static long copyInputStream( InputStream inputStream, OutputStream outputStream )
	throws IOException
	{
		return ( copyInputStream( inputStream, outputStream, null, 0 ));
	}


	public final static long copyInputStream( InputStream inputStream, OutputStream outputStream, String[] errors, long maxBytesToRead )
	throws IOException
	{
		return ( copyInputStream( inputStream, outputStream, errors, maxBytesToRead, 0 ));
	}


	public final static long copyInputStream( InputStream inputStream, OutputStream outputStream, String[] errors, long maxBytesToRead, long index )
	throws IOException
	{
		BufferedInputStream bis = null;
		long count = 0;
		try
		{
			int availBytes = 0;

			if ( inputStream instanceof BufferedInputStream )
			{
				bis = ( BufferedInputStream ) inputStream;
			}
			else
			{
				bis = new BufferedInputStream( inputStream );
			}

			if ( index > 0 )
			{
				// skip may skip fewer bytes than asked, so it is repeated until index bytes are
				// skipped. A result of zero or less throws.
				long skipped = 0;

				while ( skipped < index )
				{
					long step = bis.skip( index - skipped );

					if ( step <= 0 )
					{
						throw new IOException( "Tried to skip " + index + " bytes in input stream but it failed." );
					}

					skipped += step;
				}
			}

			byte[] bytes = null;

			bytes = new byte[ ArrayUtility.BUFFER_SIZE ];

			BufferedOutputStream bos = null;

			if ( outputStream instanceof BufferedOutputStream )
			{
				bos = ( BufferedOutputStream ) outputStream;
			}
			else
			{
				bos = new BufferedOutputStream( outputStream );
			}

			// Alternate way of reading and writing streams.
			try
			{
				int iter = 0;
				int biggestError = 0;
				StringBuffer sb = null;

				if ( errors != null )
				{
					sb = new StringBuffer();

					for ( int i = 0; i < errors.length; i++ )
					{
						if ( errors[ i ].length() > biggestError )
						{
							biggestError = errors[ i ].length();
						}
					}
				}

				long bytesRead = 0;

				do
				{
					int read = ArrayUtility.BUFFER_SIZE;

					// Shrinks the last read so that no more than maxBytesToRead bytes are taken; 0
					// or less means no limit.
					if (( maxBytesToRead > 0 ) && (( bytesRead + read ) > maxBytesToRead ))
					{
						read = ( int ) ( maxBytesToRead - bytesRead );
					}


					availBytes = bis.read( bytes, 0, read );

					if ( availBytes < 0 )
					{
						break;
					}

					if ( availBytes > 0 )
					{
						bytesRead += availBytes;

						// The start of the stream is checked for any of the error texts;
						// if one is found the stream content is thrown as an IOException.
						if ( sb != null )
						{
							// The text is decoded with the platform default charset and checked
							// after each chunk. Collection stops once it is at least as long as
							// the longest error text.
							sb.append( new String( bytes, 0, availBytes ));

							String sv = sb.toString();
							String sl = sv.toLowerCase();

							for ( int i = 0; i < errors.length; i++ )
							{
								// Matching ignores case. The thrown message is all the text
								// collected so far, and the chunk that contained the match is
								// not written to the output.
								if ( sl.indexOf( errors[ i ].toLowerCase() ) >= 0 )
								{
									throw new IOException( sv );
								}
							}

							if ( sb.length() >= biggestError )
							{
								biggestError = 0;
								sb = null;
							}
						}

						bos.write( bytes, 0, availBytes );

						count += availBytes;
					}
				}
				while ((( maxBytesToRead <= 0 ) || ( bytesRead < maxBytesToRead )) && ( availBytes != -1 ));

				bos.flush();
			}
			finally
			{
				if ( bos != null )
				{
					try
					{
						bos.flush();
						bos.close();
					}
					catch ( ThreadDeath tdd )
					{
						throw ( tdd );
					}
					catch ( Throwable e )
					{}
				}

				// The caller's output stream is closed here as well, and the input stream is
				// closed below, so neither can be reused after this call.
				if ( bos != outputStream )
				{
					try
					{
						outputStream.close();
					}
					catch ( ThreadDeath td )
					{
						throw ( td );
					}
					catch ( Throwable e )
					{}
				}
			}
		}
		finally
		{
			if ( bis != null )
			{
				try
				{
					bis.close();
				}
				catch ( ThreadDeath td )
				{
					throw ( td );
				}
				catch ( Throwable e )
				{}
			}

			if ( bis != inputStream )
			{
				try
				{
					inputStream.close();
				}
				catch ( ThreadDeath td )
				{
					throw ( td );
				}
				catch ( Throwable e )
				{}
			}
		}

		// The count of bytes written to the output, which excludes skipped bytes.
		return ( count );
	}

	/**
	  *  Removing objTarget from objSource.
	  **/
	public static Object removeFromArray( Object objSource[], Object objTarget ) throws ArrayIndexOutOfBoundsException
	{
		// The element is found by identity through getDocumentIndex.
		int documentIndex = getDocumentIndex( objSource, objTarget );

		if ( documentIndex < 0 )
		{
			return ( objSource );
		}

		return ( removeFromArray( objSource, documentIndex ));
	}

	public final static Object decrementArraySize( Object objSource )
	{
		// An empty array gives size -1 and so throws NegativeArraySizeException.
		return ( changeArraySizeTo( objSource, ( Array.getLength( objSource ) - 1 )));
	}

	/**
	  * Translates a string into <code>x-www-form-urlencoded</code>
	  * format. This method uses the platform's default encoding
	  * as the encoding scheme to obtain the bytes for unsafe characters.
	  * 
	  * @param   s   <code>String</code> to be translated.
	  * @param   pw - PrintWriter to hold the output.  This is used so
	  *                 StringBuffers and memory allocation can be avoided.
	  */
	public static void urlEncode( String s, PrintWriter pw )
	{
		try
		{
			// The exception is swallowed, so an unusable default name produces no output at all.
			urlEncode( s, pw, dfltEncName );
		}
		catch ( java.io.UnsupportedEncodingException e )
		{
			// the default encoding should always be available.
		}
	}

	/**
	  * Translates a string into x-www-form-urlencoded format. This method
	  * uses the specified encoding scheme to obtain the bytes for unsafe
	  * characters.
	  * 
	  * @param   s   <code>String</code> to be translated.
	  * @param   pw - PrintWriter to hold the output.  This is used so
	  *                 StringBuffers and memory allocation can be avoided.
	  * @param   enc   The name of a supported character encoding.
	  * @exception  UnsupportedEncodingException
	  *             If the named encoding is not supported
	  */
	public static void urlEncode( String s, PrintWriter pw, String enc )
	throws java.io.UnsupportedEncodingException
	{
		boolean needToChange = false;
		CharArrayWriter charArrayWriter = new CharArrayWriter();
		PrintWriter out = pw;

		// A null name is rejected before the charset lookup, and an unknown or malformed name is
		// reported as UnsupportedEncodingException.
		if ( enc == null )
		{
			throw new NullPointerException( "charsetName" );
		}

		Charset charset;

		try
		{
			charset = Charset.forName( enc );
		}
		catch ( IllegalCharsetNameException e )
		{
			throw new UnsupportedEncodingException( enc );
		}
		catch ( UnsupportedCharsetException e )
		{
			throw new UnsupportedEncodingException( enc );
		}

		int i = 0;

		while ( i < s.length() )
		{
			int c = ( int ) s.charAt( i );

			// BitSet.get returns false for any index past the set bits, so every non-ASCII
			// character goes to the encoding branch.
			if ( dontNeedEncoding.get( c ))
			{
				// Space is in the pass-through set only so that it can be written as '+' here.
				if ( c == ( int ) ' ' )
				{
					c = ( int ) '+';
					needToChange = true;
				}

				out.print(( char ) c );
				i++;
			}
			else
			{
				// convert to external encoding before hex conversion
				do
				{
					// Collects the whole run of characters that need encoding, so a surrogate pair
					// or a character that encodes to several bytes is converted in one piece. For
					// example "é" in UTF-8 becomes "%C3%A9".
					charArrayWriter.write( c );

					/* If this character represents the start of a Unicode
					 * surrogate pair, then pass in two characters. It's not
					 * clear what should be done if a bytes reserved in the
					 * surrogate pairs range occurs outside of a legal
					 * surrogate pair. For now, just treat it as if it were
					 * any other character.
					 */
					if ( c >= 0xD800 && c <= 0xDBFF )
					{
						if (( i + 1 ) < s.length() )
						{
							int d = ( int ) s.charAt( i + 1 );

							if ( d >= 0xDC00 && d <= 0xDFFF )
							{
								charArrayWriter.write( d );
								i++;
							}
						}
					}

					i++;
				}
				while ( i < s.length() && !dontNeedEncoding.get( c = ( int ) s.charAt( i )));

				charArrayWriter.flush();
				String str = new String( charArrayWriter.toCharArray() );
				byte[] ba = str.getBytes( charset );

				for ( int j = 0; j < ba.length; j++ )
				{
					out.print( '%' );
					// Masking with 0xF drops the sign extension of negative bytes. Byte 0xC3 is
					// -61, -61 >> 4 is -4, and -4 & 0xF is 12, giving 'c'.
					char ch = Character.forDigit(( ba[ j ] >> 4 ) & 0xF, 16 );

					// converting to use uppercase letter as part of
					// the hex value if ch is a letter.
					if ( Character.isLetter( ch ))
					{
						// forDigit returns lower-case letters; subtracting caseDiff (32) turns 'c'
						// into 'C'.
						ch -= caseDiff;
					}

					out.print( ch );
					ch = Character.forDigit( ba[ j ] & 0xF, 16 );

					if ( Character.isLetter( ch ))
					{
						ch -= caseDiff;
					}

					out.print( ch );
				}

				// Cleared so the next run does not re-encode this one.
				charArrayWriter.reset();
				needToChange = true;
			}
		}
	}
}
