package com.brivolor.email;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

/**
 * Base 64 encoding and decoding of bytes and serialized objects (on java.util.Base64).
 * Encoded text has no line breaks; decoding ignores line breaks and other non-alphabet characters.
 */
public final class Base64Utility
{
	private Base64Utility()
	{
	}

	/**
	 * @param bytes The bytes to encode.
	 * @return The Base 64 text of the bytes.
	 */
	public static final String encode(byte[] bytes)
	{
		// The basic encoder pads with '=' and adds no line breaks. A null array throws
		// NullPointerException.
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Serializes the object and encodes its bytes.
	 * @param object The object to encode.
	 * @return The Base 64 text of the serialized object.
	 * @throws IOException If the object cannot be serialized.
	 */
	public static final String encode(Serializable object)
		throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(object);
		// Closing flushes the block data ObjectOutputStream buffers; without it, toByteArray can
		// miss the last bytes.
		oos.close();
		return encode(bos.toByteArray());
	}

	/**
	 * @param text The Base 64 text.
	 * @return The decoded bytes.
	 * @throws IOException If the text is not Base 64.
	 */
	public static final byte[] decode(String text)
		throws IOException
	{
		try
		{
			// The MIME decoder skips characters outside the alphabet, so wrapped text decodes.
			// Empty text gives an empty array.
			return Base64.getMimeDecoder().decode(text);
		}
		catch (IllegalArgumentException e)
		{
			// Bad padding and similar errors come as IllegalArgumentException; wrapping them lets
			// callers handle IOException alone.
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Decodes the text and deserializes the object in it.
	 * @param text The Base 64 text of a serialized object.
	 * @return The object.
	 * @throws IOException If the text is not Base 64 or not a serialized object.
	 * @throws ClassNotFoundException If the object's class is not found.
	 */
	public static final Object decodeAsObject(String text)
		throws IOException, ClassNotFoundException
	{
		// The ObjectInputStream constructor reads the stream header, so bytes that are not a
		// serialized object fail here, before readObject.
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decode(text)));
		try
		{
			return ois.readObject();
		}
		finally
		{
			ois.close();
		}
	}
}
