package com.brivolor.security;

import com.brivolor.data.IntValue;
import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.SHA256Utility;
import com.brivolor.email.Base64Utility;
import com.brivolor.exception.DataResourceException;
import com.brivolor.io.FileUtility;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption and decryption helpers for strings, byte arrays and streams,
 * covering XOR, AES and the ES stream format.
 */
public final class EncryptionUtility
{

	private static String K = "REPLACE_WITH_XOR_KEY";

	/**
	 * Constructor is private, there is no need to instantiate this class.
	 */
	private EncryptionUtility()
	{
	}

	/**
	 * Determine if the given bytes represent an encrypted data block.  ES encrypted data blocks start with the
	 * characters 'esenc'.
	 *
	 * @param bytes A byte array representing a data block.
	 * @return true if the bytes represent an ES encrypted data block, otherwise false.
	 * @throws IOException In case of failure reading the data from the given byte array.
	 */
	public static boolean isESEncrypted(byte[] bytes) throws IOException
	{
		if (bytes != null && bytes.length > 5
			&& bytes[0] == ((byte)101)
			&& bytes[1] == ((byte)115)
			&& bytes[2] == ((byte)101)
			&& bytes[3] == ((byte)110)
			&& bytes[4] == ((byte)99))
			return true;
		else
			return false;
	}

	/**
	 * Determine if the given file holds an encrypted data block.  ES encrypted data blocks start with the
	 * characters 'esenc'.
	 *
	 * @param file The file holding a data block.
	 * @return true if the file holds an ES encrypted data block, otherwise false.
	 * @throws IOException In case of failure reading the data from the given file.
	 */
	public static boolean isESEncrypted(File file) throws IOException
	{
		byte[] bs = FileUtility.read(file, 6L);
		return isESEncrypted(bs);
	}

	/**
	 * Obscure the given bytes with a fixed XOR key.  This is not strong encryption.
	 *
	 * @param bytes The bytes to encrypt, which can be lengthy.
	 * @return An encrypted byte array.
	 * @throws DataResourceException In case of failure encrypting the data.
	 */
	public static final byte[] encryptDataWeak(byte[] bytes)
		throws DataResourceException
	{
		if ( bytes == null )
			return null;

		int key = 0;
		byte[] enc = new byte[bytes.length];
		key += (byte)'e';
		key += (byte)'s';
		key += (byte)'c';
		key += (byte)'r';
		key += (byte)'y';
		key += (byte)'p';
		key += (byte)'t';
		for ( int x = 0; x < bytes.length; x++)
			enc[x] = (byte) ( (bytes[x] ^ key) - 512 );

		return enc;
	}

	/**
	 * Encrypt the provided data using XOR for each byte with the password key.
	 *
	 * @param bytes The bytes to encrypt, this is a byte array which should not be excessively substantial in length.
	 * @param pwd The password to use for XOR encryption
	 * @return An array of encrypted bytes.
	 * @throws DataResourceException In case of an invalid password or failure encrypting.
	 */
	public static final byte[] encryptDataXOR(byte[] bytes, String pwd)
		throws DataResourceException
	{
		if ( bytes == null )
			return null;

		if (pwd == null || pwd.length() <= 0)
			throw new DataResourceException("A valid password must be provided.");

		byte[] res = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
		{
			res[i] = (byte)(bytes[i] ^ pwd.charAt(i % pwd.length()));
		}
		return res;
	}

    /**
     * Encrypt the given string value using XOR with the given password.
     *
     * @param value The string to encrypt.
     * @param pwd The password to use for XOR encryption
     * @return An array of encrypted bytes.
     * @throws DataResourceException In case of an invalid password or failure encrypting.
     */
    public static final byte[] encryptStringXOR(String value, String pwd) throws DataResourceException
    {
        if (value == null)
            return null;

        byte[] bytes = value.getBytes();
        return encryptDataXOR(bytes, pwd);
    }

	/**
	 * Encrypt the given string as an esnetenc encrypted string with the default password.  Can be decrypted
	 * with the decryptStringXORAsString() method.
	 *
	 * @param value A string value to encrypt.
	 * @return A string as the esnetenc encrypted string with the default password.
	 * @throws DataResourceException If we cannot encrypt the string.
	 */
	public static final String encryptStringXORAsString(String value) throws DataResourceException
	{
		if (value == null)
			return null;

		return encryptStringXORAsString(value, K);
	}

	/**
	 * Encrypt the given string as an esnetenc encrypted string with the given password.  Can be decrypted
	 * with the decryptStringXORAsString() method.
	 *
	 * @param value A string value to encrypt.
	 * @param pwd The password to use to encrypt the string.
	 * @return A string as the esnetenc encrypted string with the given password.
	 * @throws DataResourceException If we cannot encrypt the string.
	 */
	public static final String encryptStringXORAsString(String value, String pwd) throws DataResourceException
	{
		if (value == null)
			return null;

		byte[] bytes = value.getBytes();
		return "esnetenc" + Base64Utility.encode(encryptDataXOR(bytes, pwd));
	}

	/**
	 * Decrypt the given value as an esnetenc encrypted string as a new string using the default password and
	 * if it is not an esnetenc encrypted string, XOR the plain string with the password instead.
	 *
	 * @param value A string value to decrypt.
	 * @return A string of decrypted data, or the XOR of the plain string if it is not esnetenc encrypted.
	 * @throws DataResourceException If we cannot decrypt the string.
	 */
	public static final String decryptStringXORAsString(String value) throws DataResourceException
	{
		if (value == null)
			return null;

		return decryptStringXORAsString(value, K);
	}

	/**
	 * Decrypt the given value as an esnetenc encrypted string as a new string using the given password and if
	 * it is not an esnetenc encrypted string, XOR the plain string with the password instead.
	 *
	 * @param value A string value to decrypt.
	 * @param pwd The password to use to decrypt the string.
	 * @return A string of decrypted data, or the XOR of the plain string if it is not esnetenc encrypted.
	 * @throws DataResourceException If we cannot decrypt the string.
	 */
	public static final String decryptStringXORAsString(String value, String pwd) throws DataResourceException
	{
		if (value == null)
			return null;

		byte[] dec = null;
		try
		{
			String tok = "esnetenc";
			if (value.startsWith(tok))
			{
				dec = Base64Utility.decode(value.substring(tok.length()));
			}
		}
		catch (java.io.IOException ioe) { /* Fall Through */ }

		if (dec == null)
			return new String(encryptDataXOR(value.getBytes(), pwd));
		else
			return new String(encryptDataXOR(dec, pwd));
	}

	/**
	 * Check and see if the password matches the comparison password.
	 *
	 * @param password A string password to decrypt.
	 * @param comparePassword A string password to see if the other password matches.
	 * @return The password which was matched, or null if not matched.
	 * @throws DataResourceException If we cannot decrypt the string.
	 */
	public static String getPasswordMatch(String password, String comparePassword)
		throws DataResourceException
	{
		try
		{
			if (password.equals(comparePassword))
				return password;

			String np = password;
			String sum = MD5SumUtility.getSum(comparePassword.getBytes());
			if (np.equals(sum))
				return np;
			String npsum = MD5SumUtility.getSum(np.getBytes());
			if (npsum.equals(sum))
				return npsum;

			np = decryptStringXORAsString(password, K);
			if (np.equals(comparePassword))
				return np;
			if (np.equals(sum))
				return np;
			npsum = MD5SumUtility.getSum(np.getBytes());
			if (!npsum.equals(sum))
				return null;
			else
				return npsum;
		}
		catch (java.io.IOException ne)
		{
			throw new DataResourceException(ne.getMessage(), ne);
		}
		catch (java.security.NoSuchAlgorithmException ne)
		{
			throw new DataResourceException(ne.getMessage(), ne);
		}
	}

	/**
	 * Check if the password matches the comparison password, either directly, by MD5 sum, or after
	 * XOR decryption with the default password.
	 *
	 * @param password A string password, possibly hashed or XOR encrypted.
	 * @param comparePassword A string password to see if the other password matches.
	 * @return true if the passwords match, otherwise false.
	 * @throws DataResourceException If the comparison password is missing or we cannot decrypt the string.
	 */
	public static boolean passwordMatch(String password, String comparePassword)
		throws DataResourceException
	{
		try
		{
			if (password.equals(comparePassword))
			{
				return true;
			}

			String np = password;
			if (comparePassword == null)
					throw new DataResourceException("The comparison password must be provided to see if the passwords match.",
						new NullPointerException());
			String sum = MD5SumUtility.getSum(comparePassword.getBytes());
			if (np.equals(sum))
			{
				return true;
			}
			String npsum = MD5SumUtility.getSum(np.getBytes());
			if (npsum.equals(sum))
			{
				return true;
			}
			if (npsum.equals(comparePassword))
			{
				return true;
			}

			np = decryptStringXORAsString(password, K);
			if (np.equals(comparePassword))
			{
				return true;
			}
			if (np.equals(sum))
			{
				return true;
			}
			npsum = MD5SumUtility.getSum(np.getBytes());
			if (npsum.equals(sum))
			{
				return true;
			}
			if (!npsum.equals(comparePassword))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		catch (java.io.IOException ne)
		{
			throw new DataResourceException(ne.getMessage(), ne);
		}
		catch (java.security.NoSuchAlgorithmException ne)
		{
			throw new DataResourceException(ne.getMessage(), ne);
		}
	}

	/*
	 * AES Methods
	 */

	/**
	 * Encrypt a string of data and pass back a Base64 of the encrypted byte array in a string.
	 *
	 * @param bytes A string value to encrypt.
	 * @param password The password to use for encryption and verification.
	 * @return An encrypted string if encryption is successful with the given password.
	 * @throws DataResourceException In case of encryption failure with the given password.
	 */
	public static final String encryptString(String bytes, String password)
		throws DataResourceException
	{
		try 
		{
			byte[] res = encryptData(bytes.getBytes("UTF8"), password);
			return Base64Utility.encode(res);
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			throw new DataResourceException(t.getMessage(), t);
		}
	}
	
	/**
	 * Encrypt a string of data and pass back a Base64 of the encrypted byte array in a string.
	 * This uses the original AES algorithm without an explicit mode or IV.
	 *
	 * @param bytes A string value to encrypt.
	 * @param password The password to use for encryption and verification.
	 * @return An encrypted string if encryption is successful with the given password.
	 * @throws DataResourceException In case of encryption failure with the given password.
	 */
	public static final String encryptStringOld(String bytes, String password)
		throws DataResourceException
	{
		try 
		{
			byte[] res = encryptDataOld(bytes.getBytes("UTF8"), password);
			return Base64Utility.encode(res);
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			throw new DataResourceException(t.getMessage(), t);
		}
	}

	/**
	 * Decrypt a Base64 encrypted string and pass back the decrypted string.
	 * A password longer than 32 characters is truncated to 32 characters.
	 *
	 * @param bytes A Base64 string value to decrypt.
	 * @param password The password to use for decryption.
	 * @return The decrypted string if decryption is successful with the given password.
	 * @throws DataResourceException In case of decryption failure with the given password.
	 */
	public static final String decryptString(String bytes, String password)
		throws DataResourceException
	{
		return decryptString(bytes, password, true);
	}

	/**
	 * Decrypt a Base64 encrypted string and pass back the decrypted string.
	 * A password longer than 32 characters is truncated to 32 characters.
	 *
	 * @param bytes A Base64 string value to decrypt.
	 * @param password The password to use for decryption.
	 * @param truncatePassword Not used; the password is always truncated to 32 characters.
	 * @return The decrypted string if decryption is successful with the given password.
	 * @throws DataResourceException In case of decryption failure with the given password.
	 */
	public static final String decryptString(String bytes, String password, boolean truncatePassword)
		throws DataResourceException
	{
		try
		{
            byte[] res;
			if (password != null && password.length() > 32)
				password = password.substring(0, 32);

			byte[] value = Base64Utility.decode(bytes);
			InputStream is = new ByteArrayInputStream(value);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			decryptDataToStream(is, os, password, 0, null);
			res = os.toByteArray();
			return new String(res, "UTF8");
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			throw new DataResourceException(t.getMessage(), t);
		}
	}
	
	/**
	 * This uses the encryptData(bytes, password, 32) method, but uses the 16 if that returns failure.
	 *
	 * @param bytes The bytes to encrypt
	 * @param password The password to use in encrypting the data
	 * @return An array of encrypted bytes.
	 * @throws DataResourceException In case of failure encrypting.
	 */
	public static final byte[] encryptData(byte[] bytes, String password)
		throws DataResourceException
	{
		byte[] res = null;

		try
		{
			res = encryptData(bytes, password, 32);
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (OutOfMemoryError oem)
		{
			throw oem;
		}
		catch(Throwable e) { /* fall through */ }
		if (res != null && res.length > 0)
			return res;
		else
		{
			res = encryptData(bytes, password, 16);
			return res;
		}
	}

	/**
	 * This uses the encryptDataOld(bytes, password, 32) method, but uses the 16 if that returns failure.
	 *
	 * @param bytes The bytes to encrypt
	 * @param password The password to use in encrypting the data
	 * @return An array of encrypted bytes.
	 * @throws DataResourceException In case of failure encrypting.
	 */
	public static final byte[] encryptDataOld(byte[] bytes, String password)
		throws DataResourceException
	{
		byte[] res = null;

		try
		{
			res = encryptDataOld(bytes, password, 32);
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (OutOfMemoryError oem)
		{
			throw oem;
		}
		catch(Throwable e) { /* fall through */ }
		if (res != null && res.length > 0)
			return res;
		else
		{
			res = encryptDataOld(bytes, password, 16);
			return res;
		}
	}

	/**
	 * Encrypt with AES/CBC, using the password padded with 'X' to strengthBytes characters as the key
	 * and its first 16 characters as the IV.
	 */
	private static final byte[] encryptData(byte[] bytes, String password, int strengthBytes)
		throws DataResourceException
	{
		if (password == null || password.length() <= 0)
			throw new DataResourceException("A valid password must be supplied.");

		if ( bytes == null )
			return null;

		try
		{
			if (password.length() < strengthBytes)
			{
				int init = password.length();
				for (int i = init; i < strengthBytes; i++)
				{
					password = password + "X";
				}
			}

			SecretKeySpec keySpec = new SecretKeySpec(password.getBytes("UTF8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			String iv = password.substring(0, 16);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("UTF-8")));

			byte[] encrypted = cipher.doFinal(bytes);
			return encrypted;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (OutOfMemoryError oem)
		{
			throw oem;
		}
		catch (Throwable t)
		{
			throw new DataResourceException(t.getMessage(), t);
		}
	}

	/**
	 * Encrypt with the default AES transformation, using the password padded with 'X' to strengthBytes
	 * characters as the key.
	 */
	private static final byte[] encryptDataOld(byte[] bytes, String password, int strengthBytes)
		throws DataResourceException
	{
		if (password == null || password.length() <= 0)
			throw new DataResourceException("A valid password must be supplied.");

		if ( bytes == null )
			return null;

		try
		{
			if (password.length() < strengthBytes)
			{
				int init = password.length();
				for (int i = init; i < strengthBytes; i++)
				{
					password = password + "X";
				}
			}

			SecretKeySpec keySpec = new SecretKeySpec(password.getBytes("UTF8"), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);

			byte[] encrypted = cipher.doFinal(bytes);
			return encrypted;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (OutOfMemoryError oem)
		{
			throw oem;
		}
		catch (Throwable t)
		{
			throw new DataResourceException(t.getMessage(), t);
		}
	}

	/**
	 * Encrypt the data from the given input stream in blocks with encryptData(bytes, password) and build a
	 * serialized output of the encrypted blocks, ending with the "end" marker.
	 *
	 * @param is The input stream to get bytes to encrypt.
	 * @param password The password to use in encrypting the data.
	 * @return An array of encrypted bytes.
	 * @throws DataResourceException In case of failure encrypting.
	 */
	public static final byte[] encryptData(InputStream is, String password)
		throws DataResourceException
	{
		if ( password == null || password.length() <= 0 )
			throw new DataResourceException("A valid password must be supplied.");

		if ( is == null )
			return null;

		try
		{
            BufferedInputStream bis = null;
			if ( is instanceof BufferedInputStream )
				bis = (BufferedInputStream) is;
			else
				bis = new BufferedInputStream(is);

			byte[] buffer = new byte[1024*1024];
			int numToRead = buffer.length;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			try
			{
				while (true)
				{
					byte[] read = fillBuffer( bis, buffer, 0, numToRead );
					if ( read.length < buffer.length )
					{
						if ( read.length > 0 )
						{
							byte[] enc = encryptData(read, password);
							oos.writeObject(enc);
						}
						oos.writeObject("end");
						oos.flush();
						try { oos.close(); oos = null; }
						catch (ThreadDeath tdd) { throw tdd; }
						catch (Throwable t) { }
						return baos.toByteArray();
					}
					else
					{
						byte[] enc = encryptData(read, password);
						oos.writeObject(enc);
					}
				}
			}
			finally
			{
				if ( oos != null )
				{
					try { oos.close(); }
					catch (ThreadDeath tdd) { throw tdd; }
					catch (Throwable t) { }
				}
				try { baos.close(); }
				catch (ThreadDeath tdd) { throw tdd; }
				catch (Throwable t) { }
			}
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			throw new DataResourceException(t.getMessage(), t);
		}
	}

	/**
	 * This uses the encryptDataToStreamRaw(is, os, password, 32) method to encrypt the data from the given input stream,
	 * but uses the 16 if that returns failure.
	 *
	 * @param is The input stream to get bytes to encrypt.
	 * @param os The output stream to send the encrypted bytes.
	 * @param password The password to use in encrypting the data.
	 * @return The number of bytes read from the input stream and encrypted.
	 * @throws DataResourceException In case of failure encrypting.
	 */
	public static final long encryptDataToStreamRaw(InputStream is, OutputStream os, String password)
		throws DataResourceException
	{
		long res = -1;

		try
		{
			res = encryptDataToStreamRaw(is, os, password, 32);
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (OutOfMemoryError oem)
		{
			throw oem;
		}
		catch(Throwable e) { /* fall through */ }
		if (res >= 0)
			return res;
		else
		{
			res = encryptDataToStreamRaw(is, os, password, 16);
			return res;
		}
	}

	/**
	 * This uses the encryptDataToStreamWithESFormat method with a 32 byte strength to encrypt the data from the
	 * given input stream in the esenc format, but uses the 16 if that returns failure.
	 *
	 * @param is The input stream to get bytes to encrypt.
	 * @param os The output stream to send the encrypted bytes.
	 * @param password The password to use in encrypting the data.
	 * @param encryptedHeader Whether the header should be encrypted using the password and individual file password combined
	 * @param headerPassword If the header is to be encrypted, then the user-level password used
	 * @return The number of bytes read from the input stream and encrypted.
	 * @throws DataResourceException In case of failure encrypting.
	 */
	public static final long encryptDataToStreamWithESFormat(InputStream is, OutputStream os, String password, boolean encryptedHeader, String headerPassword)
		throws DataResourceException
	{
		long res = -1;

		try
		{
			res = encryptDataToStreamWithESFormat(is, os, password, 32, encryptedHeader, headerPassword);
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (OutOfMemoryError oem)
		{
			throw oem;
		}
		catch(Throwable e) { /* fall through */ }
		if (res >= 0)
			return res;
		else
		{
			res = encryptDataToStreamWithESFormat(is, os, password, 16, encryptedHeader, headerPassword);
			return res;
		}
	}

	/**
	 * Encrypt the given data using the given password as the private key and send the encrypted data out an output stream.
	 *
	 * @param is The input stream from which we are pulling data to encrypt.
	 * @param os The output stream to which we are sending the encrypted data.
	 * @param password The password to use to encrypt the data.
	 * @param strengthBytes The number of bytes in the password for greater strength.
	 * @return The size of data encrypted.
	 * @throws DataResourceException In case of failure encrypting.
	 */
	public static final long encryptDataToStreamRaw(InputStream is, OutputStream os, String password, int strengthBytes)
		throws DataResourceException
	{
		if ( password == null || password.length() <= 0 )
		{
			throw new DataResourceException("A valid password must be supplied.");
		}

		if ( is == null )
			return 0;

		try
		{
			BufferedInputStream bis = null;
			if (is instanceof BufferedInputStream)
			{
				bis = (BufferedInputStream) is;
			}
			else
			{
				bis = new BufferedInputStream(is);
			}
			if (password.length() < strengthBytes)
			{
				int init = password.length();
				for (int i = init; i < strengthBytes; i++)
				{
					password = password + "X";
				}
			}

			SecretKeySpec keySpec = new SecretKeySpec(password.getBytes("UTF8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			String iv = password.substring(0, 16);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("UTF-8")));

			byte[] buffer = new byte[1024*1024];
			int numToRead = buffer.length;
			long size = 0;

			threadsafe: while (true)
			{
				byte[] read = fillBuffer( bis, buffer, 0, numToRead );
				if ( read.length < buffer.length )
				{
					size += read.length;
					try
					{
						byte[] encrypted = cipher.update(read);
						if (encrypted != null)
						{
							os.write(encrypted);
						}
					}
					catch (ThreadDeath tdd)
					{
						throw tdd;
					}
					catch (OutOfMemoryError oem)
					{
						throw oem;
					}
					catch (Throwable t)
					{
						throw new DataResourceException(t.getMessage(), t);
					}
					break threadsafe;
				}
				else
				{
					if ( read != null && read.length > 0 )
					{
						size += read.length;
					}
					try
					{
						byte[] encrypted = cipher.update(read);
						if (encrypted != null)
						{
							os.write(encrypted);
						}
						else
						{
							break threadsafe;
						}
					}
					catch (ThreadDeath tdd)
					{
						throw tdd;
					}
					catch (OutOfMemoryError oem)
					{
						throw oem;
					}
					catch (Throwable t)
					{
						throw new DataResourceException(t.getMessage(), t);
					}
				}
			}

			byte[] encrypted = cipher.doFinal();
			if (encrypted != null)
				os.write(encrypted);

			return size;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			throw new DataResourceException(t.getMessage(), t);
		}
	}

	/**
	 * Encrypt the given data using the given password as the private key and send the encrypted data out an output stream.
	 *
	 * @param is The input stream from which we are pulling data to encrypt.
	 * @param os The output stream to which we are sending the encrypted data.
	 * @param password The password to use to encrypt the data.
	 * @param strengthBytes The number of bytes in the password for greater strength.
	 * @param encryptedHeader Whether the header should be encrypted using the password and individual file password combined
	 * @param headerPassword If the header is to be encrypted, then the user-level password used
	 * @return The size of data encrypted.
	 * @throws DataResourceException In case of failure encrypting.
	 */
	public static final long encryptDataToStreamWithESFormat(InputStream is, OutputStream os, String password,
		int strengthBytes, boolean encryptedHeader, String headerPassword)
		throws DataResourceException
	{
		if ( password == null || password.length() <= 0 )
		{
			throw new DataResourceException("A valid password must be supplied.");
		}

		if ( is == null )
			return 0;

		try
		{
			BufferedInputStream bis = null;
			if (is instanceof BufferedInputStream)
			{
				bis = (BufferedInputStream) is;
			}
			else
			{
				bis = new BufferedInputStream(is);
			}
			if (password.length() > strengthBytes)
			{
				throw new DataResourceException("The password is longer than the acceptable length of " + strengthBytes + " characters.");
			}

			// Combine the header password into the key, limited to strengthBytes characters.
			if (headerPassword != null && headerPassword.length() > 0)
			{
				password = password + headerPassword;
				if ( password.length() > strengthBytes )
					password = password.substring(0, strengthBytes);
			}

			if (password.length() < strengthBytes)
			{
				int init = password.length();
				for (int i = init; i < strengthBytes; i++)
				{
					password = password + "X";
				}
			}

			String md5 = SHA256Utility.getSum(password.getBytes());
			md5 = SHA256Utility.getSum(md5);

		    StringBuffer sb = new StringBuffer();
		    sb.append('e');
		    sb.append('s');
		    sb.append('c');
		    sb.append('r');
		    sb.append('y');
		    sb.append('p');
		    sb.append('t');
		    md5 = encryptString(md5, sb.toString());

		    StringBuilder header = new StringBuilder("esenc");
		    header.append(md5);
		    if (encryptedHeader && headerPassword != null)
			{
				String vb = header.toString();
				byte[] encHeader = encryptData(vb.getBytes(), headerPassword);
				byte[] encMore = encryptData(encHeader, password);
				os.write(encMore);
			}
		    else
			{
				os.write("esenc".getBytes());
				os.write(md5.getBytes());
			}

			SecretKeySpec keySpec = new SecretKeySpec(password.getBytes("UTF8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			String iv = password.substring(0, 16);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("UTF-8")));

			byte[] buffer = new byte[1024*1024];
			int numToRead = buffer.length;
			long size = 0;

			threadsafe: while (true)
			{
				byte[] read = fillBuffer( bis, buffer, 0, numToRead );
				if ( read.length < buffer.length )
				{
					size += read.length;
					try
					{
						byte[] encrypted = cipher.update(read);
						if (encrypted != null)
						{
							os.write(encrypted);
						}
					}
					catch (ThreadDeath tdd)
					{
						throw tdd;
					}
					catch (OutOfMemoryError oem)
					{
						throw oem;
					}
					catch (Throwable t)
					{
						throw new DataResourceException(t.getMessage(), t);
					}
					break threadsafe;
				}
				else
				{
					if ( read != null && read.length > 0 )
					{
						size += read.length;
					}
					try
					{
						byte[] encrypted = cipher.update(read);
						if (encrypted != null)
						{
							os.write(encrypted);
						}
						else
						{
							break threadsafe;
						}
					}
					catch (ThreadDeath tdd)
					{
						throw tdd;
					}
					catch (OutOfMemoryError oem)
					{
						throw oem;
					}
					catch (Throwable t)
					{
						throw new DataResourceException(t.getMessage(), t);
					}
				}
			}

			byte[] encrypted = cipher.doFinal();
			if (encrypted != null)
				os.write(encrypted);
			os.flush();

			return size;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			throw new DataResourceException(t.getMessage(), t);
		}
	}

	/**
	 * Decrypt the given data using the given password as the private key and send the decrypted data out an output stream,
	 * and then return the count of bytes.  This method first tries a 32-character key, checking it against a scratch
	 * output stream before writing to the given stream, and then falls back to a 16-character key.
	 *
	 * @param is The input stream from which we are pulling data to decrypt.
	 * @param os The output stream to which we are sending the decrypted data.
	 * @param password The password to use to decrypt the data.
	 * @param iterations The number of iterations to pass on to the decryption.
	 * @return The size of data decrypted.
	 * @throws DataResourceException In case of failure decrypting.
	 */
	public static final long decryptDataToStreamRaw(InputStream is, OutputStream os, String password, int iterations)
			throws DataResourceException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean good32 = false;
		IntValue method = new IntValue();
		if(is instanceof FileInputStream)
		{
			is = new BufferedInputStream(is);
		}
		long res = -1;

		try
		{
            res = decryptDataToStreamRaw(is, baos, password, iterations, 32, method, false);
			good32 = true;
			is.reset();
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (OutOfMemoryError oem)
		{
			throw oem;
		}
		catch(Throwable e) { /* fall through */ }

		if (good32)
		{
			try
			{
				res = decryptDataToStreamRaw(is, os, password, iterations, 32, method, true);
			}
			catch (ThreadDeath tdd)
			{
				throw tdd;
			}
			catch (OutOfMemoryError oem)
			{
				throw oem;
			}
			catch(Throwable e) { /* fall through */ }
				
			if (res > 0)
				return res;
		}

		try
		{
			res = decryptDataToStreamRaw(is, baos, password, iterations, 16, method, false);
			is.reset();
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (OutOfMemoryError oem)
		{
			throw oem;
		}
		catch(Throwable e) { /* fall through */ }

		res = decryptDataToStreamRaw(is, os, password, iterations, 16, method, true);
		if (res <= 0)
			throw new DataResourceException("Given final block not properly padded");

		return res;
	}
}
