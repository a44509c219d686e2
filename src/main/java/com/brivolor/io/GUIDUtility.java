package com.brivolor.io;

import com.brivolor.exception.ByteArrayFormatException;
import com.brivolor.exception.StringFormatException;

import java.security.SecureRandom;

/**
 * This class contains utilities for generating GUIDs and converting them to and from strings.  
 */

public final class GUIDUtility
{
	private GUIDUtility() {}

	// GUID type codes
	public static final int RANDOM_BASED_GUID = 4;
	private int NAME_BASED_GUID = 3;
	private int TIME_BASED_GUID = 1;

	/**
	 * This type code is used both when a GUID is generated and when one is formatted by toString.
	 */
	private static int defaultGUIDType = RANDOM_BASED_GUID;
	
	private static final SecureRandom randomGenerator = new SecureRandom();

	/**
	 * Generate a Random Based UUID.
	 * @return byte[]
	 */
	public static final byte[] generateGUID()
	{
		// All 16 random bytes are passed in; the UUID class is given the type code along with
		// them.
		byte[] rnd = new byte[16];
		randomGenerator.nextBytes(rnd);
		return new UUID(defaultGUIDType, rnd).asByteArray();
	}

	/**
	 * @return the current Default GUID Type
	 */
	public static final int getDefaultGUIDType()
	{
		return(defaultGUIDType);
	}

	/**
	 * @param _defaultGUIDType - The default new GUID Type to set
	 */
	public static final void setDefaultGUIDType(int _defaultGUIDType)
	{
		defaultGUIDType = _defaultGUIDType;
	}

	public static void main(String[] args)
	{
		try
		{
			System.out.println("GUID: " + toString(generateGUID()));
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Generate and Convert a Random Based UUID.
	 * @return String, or null if the conversion fails
	 */
	public static final String generateGUIDString()
	{
		try
		{
			return(toString(generateGUID()));
		}
		catch (Throwable t)
		{
			// Any failure here gives null instead of an exception, so callers must check for it.
			return(null);
		}
	}

	public static final String toString(byte[] guid)
		throws ByteArrayFormatException
	{
		if ((guid != null) && (guid.length == 16))
		{
			return(new UUID(defaultGUIDType, guid).toString());
		}
		else
		{
			throw(new ByteArrayFormatException());
		}
	}

	public static final byte[] toByteArray(String guid)
		throws StringFormatException
	{
		// 36 characters is the hyphenated text form of a GUID: 32 hex digits and 4 hyphens.
		if ((guid != null) && (guid.length() == 36))
		{
			try
			{
				return(UUID.valueOf(guid).asByteArray());
			}
			catch (NumberFormatException nfe)
			{
				throw(new StringFormatException());
			}
		}
		else
		{
			throw(new StringFormatException());
		}
	}
}
