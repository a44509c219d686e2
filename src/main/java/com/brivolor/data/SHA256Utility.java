package com.brivolor.data;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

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
		// SHA-256 gives 32 bytes, so the text is always 64 lower-case hexadecimal characters.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
	}

	/**
	 * @param text The text to sum (its bytes in the platform encoding).
	 * @return The SHA-256 sum as lower-case hexadecimal text.
	 * @throws NoSuchAlgorithmException If the JDK has no SHA-256.
	 */
	public static final String getSum(String text)
		throws NoSuchAlgorithmException
	{
		// getBytes uses the platform charset, so the same text can give different sums under
		// different default encodings.
		return getSum(text.getBytes());
	}
}
