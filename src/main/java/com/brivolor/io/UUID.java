package com.brivolor.io;

/**
 * A 128-bit universally unique identifier held as 16 bytes, with its type code (version) and
 * variant stamped in, and its 36-character hyphenated text form.
 */
public final class UUID
{
	private final byte[] id = new byte[16];

	/**
	 * Takes the 16 bytes and stamps the type code into the version nibble (high 4 bits of byte 6)
	 * and the RFC 4122 variant into byte 8.
	 * @param type The type code, e.g. 4 for random based.
	 * @param bytes 16 bytes.
	 */
	UUID(int type, byte[] bytes)
	{
		// The bytes are copied, so later changes to the caller's array do not reach the id. Fewer
		// than 16 bytes throws.
		System.arraycopy(bytes, 0, id, 0, 16);
		// Keeps the low nibble and puts the type in the high nibble. With type 4, byte 6 becomes
		// 0x40 to 0x4F.
		id[6] = (byte)((id[6] & 0x0F) | ((type & 0x0F) << 4));
		// Clears the top two bits and sets them to binary 10, so byte 8 always lies in 0x80 to
		// 0xBF.
		id[8] = (byte)((id[8] & 0x3F) | 0x80);
	}

	/**
	 * Takes the bytes as they are, with no stamping, so that valueOf round-trips toString.
	 */
	private UUID(byte[] bytes)
	{
		System.arraycopy(bytes, 0, id, 0, 16);
	}

	/**
	 * @return A copy of the 16 bytes.
	 */
	public byte[] asByteArray()
	{
		return id.clone();
	}

	/**
	 * @return The hyphenated form, e.g. "123e4567-e89b-42d3-a456-426614174000".
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer(36);
		for (int i = 0; i < 16; i++)
		{
			// Hyphens before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 groups.
			if (i == 4 || i == 6 || i == 8 || i == 10)
				sb.append('-');
			// The mask is needed because the shift sign-extends negative bytes.
			sb.append(Character.forDigit((id[i] >> 4) & 0xF, 16));
			sb.append(Character.forDigit(id[i] & 0xF, 16));
		}
		return sb.toString();
	}

	/**
	 * Parses the hyphenated form as is (the type and variant bits are not changed).
	 * @param s The 36-character hyphenated text.
	 * @return The UUID.
	 * @throws NumberFormatException If the text is not a hyphenated UUID.
	 */
	public static UUID valueOf(String s)
		throws NumberFormatException
	{
		if (s == null || s.length() != 36)
			throw new NumberFormatException("Not a UUID: " + s);
		byte[] bytes = new byte[16];
		int p = 0;
		for (int i = 0; i < 16; i++)
		{
			// These are the text positions of the hyphens. For example, 13 is the 12 hex digits of
			// bytes 0 to 5 plus the first hyphen.
			if (p == 8 || p == 13 || p == 18 || p == 23)
			{
				if (s.charAt(p) != '-')
					throw new NumberFormatException("Not a UUID: " + s);
				p++;
			}
			int hi = Character.digit(s.charAt(p++), 16);
			int lo = Character.digit(s.charAt(p++), 16);
			if (hi < 0 || lo < 0)
				throw new NumberFormatException("Not a UUID: " + s);
			bytes[i] = (byte)((hi << 4) | lo);
		}
		return new UUID(bytes);
	}
}
