package com.brivolor.security;

import com.brivolor.exception.DataResourceException;
import com.brivolor.io.SerialUtility;

import java.io.IOException;
import java.io.Serializable;

/**
 * Serializable holder of weakly encrypted bytes (see EncryptionUtility.encrypt) that
 * can decrypt itself.  Used for the License Engine's license, env and reg blocks.
 */
public class SelfDecrypter implements Serializable
{
	/**
	 * Changing this breaks deserialization of previously written blocks.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * The array is kept, not copied, so changes the caller makes afterwards show through.
	 */
	private byte[] bytes;

	/**
	 * Creates the holder.
	 * @param bytes The bytes encrypted with EncryptionUtility.encryptDataWeak.
	 */
	public SelfDecrypter(byte[] bytes)
	{
		this.bytes = bytes;
	}

	/**
	 * Returns the decrypted bytes.
	 */
	public byte[] decryptSelf() throws DataResourceException
	{
		// Decrypts again on every call, and nothing is cached.
		return EncryptionUtility.decryptWeak(bytes);
	}

	/**
	 * Returns the object deserialized from the decrypted bytes.
	 */
	public Object decryptSelfAsObject() throws DataResourceException, IOException, ClassNotFoundException
	{
		// The classes in the decrypted stream must be loadable and their serialVersionUID must
		// match, or deserialization fails.
		return SerialUtility.deserialize(decryptSelf());
	}
}
