package com.brivolor.data;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Computes MD5 sums as lower-case hexadecimal text.
 */
public final class MD5SumUtility
{
	/**
	 * No instances; only the static methods are used.
	 */
	private MD5SumUtility()
	{
	}

	/**
	 * @param bytes The bytes to sum.
	 * @return The MD5 sum as lower-case hexadecimal text.
	 * @throws IOException Not thrown for bytes; declared as for the stream form.
	 * @throws NoSuchAlgorithmException If the JDK has no MD5.
	 */
	public static final String getSum(byte[] bytes)
		throws IOException, NoSuchAlgorithmException
	{
		// MD5 gives 16 bytes and HexFormat two lower-case digits per byte, so the text is always
		// 32 characters.
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
	}

	/**
	 * Reads the stream to its end (without closing it) and sums it.
	 * @param is The stream to sum.
	 * @return The MD5 sum as lower-case hexadecimal text.
	 * @throws IOException If the stream cannot be read.
	 * @throws NoSuchAlgorithmException If the JDK has no MD5.
	 */
	public static final String getSum(InputStream is)
		throws IOException, NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Reads in 64 KiB chunks, so the stream never has to fit in memory.
		byte[] buf = new byte[65536];
		int n;
		// Loops until read returns -1 at end of stream.
		while ((n = is.read(buf)) >= 0)
			md.update(buf, 0, n);
		return HexFormat.of().formatHex(md.digest());
	}
}
