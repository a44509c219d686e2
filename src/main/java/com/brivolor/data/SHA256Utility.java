package com.brivolor.data;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes SHA-256 sums as lower-case hexadecimal text.
 */
public final class SHA256Utility
{
	private SHA256Utility()
	{
	}

	/**
	 * @param bytes The bytes to sum.
	 * @return The SHA-256 sum as lower-case hexadecimal text.
	 * @throws NoSuchAlgorithmException If the JDK has no SHA-256.
	 */
	public static final String getSum(byte[] bytes)
		throws NoSuchAlgorithmException
	{
		return toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
	}

	/**
	 * @param text The text to sum (its bytes in the platform encoding).
	 * @return The SHA-256 sum as lower-case hexadecimal text.
	 * @throws NoSuchAlgorithmException If the JDK has no SHA-256.
	 */
	public static final String getSum(String text)
		throws NoSuchAlgorithmException
	{
		return getSum(text.getBytes());
	}

	private static String toHex(byte[] digest)
	{
		StringBuffer sb = new StringBuffer(digest.length * 2);
		for (int i = 0; i < digest.length; i++)
		{
			sb.append(Character.forDigit((digest[i] >> 4) & 0xF, 16));
			sb.append(Character.forDigit(digest[i] & 0xF, 16));
		}
		return sb.toString();
	}
}
