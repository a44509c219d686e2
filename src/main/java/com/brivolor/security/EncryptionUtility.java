/*
 * Encrypts and decrypts bytes, strings, streams and whole files with password-derived AES keys,
 * and also offers a lighter XOR scheme, a Swing password prompt, a server sync exchange and a
 * command-line entry point that drives the file methods. Passwords are padded with 'X' to a fixed
 * key length, and most wrappers try 32 characters first and then 16; the CBC mode takes its IV
 * from the first 16 key characters. The ES stream format starts with a five-byte marker and a
 * digest-based check string, which decryptDataToStreamFromESFormat compares before it decrypts the
 * body. decryptDataToStream tries that format first, then a stream of serialized encrypted blocks,
 * then raw cipher text, and rewinds the input with mark and reset between attempts. The file
 * methods derive output names from the .esenc extension, can split a directory listing among 16
 * threads, and poll an optional listener to pause or stop.
 */
package com.brivolor.security;

import com.brivolor.data.BooleanValue;
import com.brivolor.data.DateValue;
import com.brivolor.data.IntValue;
import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.SHA256Utility;
import com.brivolor.data.StringValue;
import com.brivolor.distributed.HyperTextTransferProtocol;
import com.brivolor.email.Base64Utility;
import com.brivolor.engine.Engine;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.AccessibleLabel;
import com.brivolor.gui.swing.DialogVirtualKeyboardReal;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIKeyboard;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.FileUtilityListenerInterface;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.memory.ClipboardUtility;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Encryption and decryption helpers for strings, byte arrays and streams,
 * covering XOR, AES and the ES stream format.
 * Static helpers for password-based file encryption. Re-encryption decrypts each ".esenc" file and
 * then encrypts it again under a new password.
 * A utility class with high-level methods to encrypt and decrypt files and
 * data streams.
 */
public final class EncryptionUtility
{

	/**
	 * Default password used by the one-argument XOR string helpers and by the XOR fallback in
	 * getPasswordMatch and passwordMatch. It is a mutable static, so every caller in the process
	 * shares whatever value it holds at the time of the call.
	 */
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
		// The array must hold more than five bytes, so an array that holds only the five marker
		// bytes still gives false. Each of the first five bytes is compared with a fixed marker
		// value, and a null array gives false rather than throwing.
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
		// Six bytes are requested, one more than the marker, because the array overload requires a
		// length above five before it compares the marker bytes.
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
		// Null passes through as null instead of an empty array, so callers have to check the
		// result.
		if ( bytes == null )
			return null;

		// The key is an int made from the sum of the character codes of seven fixed letters. Each
		// result is cast back to byte, so only the key's low eight bits affect the output.
		int key = 0;
		byte[] enc = new byte[bytes.length];
		key += (byte)'e';
		key += (byte)'s';
		key += (byte)'c';
		key += (byte)'r';
		key += (byte)'y';
		key += (byte)'p';
		key += (byte)'t';
		// Subtracting 512 leaves the low eight bits unchanged because 512 is a multiple of 256.
		// Each output byte is therefore the input byte XOR the key's low byte, so running the
		// method twice restores the input, which is why decryptWeak simply calls it again.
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
		// The null check comes before the password check, so a null array returns null even when
		// the password is missing.
		if ( bytes == null )
			return null;

		if (pwd == null || pwd.length() <= 0)
			throw new DataResourceException("A valid password must be provided.");

		// The output has the same length as the input, so the result leaks the plaintext length
		// and no padding or header is added.
		byte[] res = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
		{
			// Each byte is XORed with the password character at its position modulo the password
			// length. For example, with a password of "ab", bytes 0, 1 and 2 use 'a', 'b' and 'a'.
			// The 16-bit char is cut to its low eight bits by the cast, and because XOR is its own
			// inverse the same call decrypts.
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

        // getBytes uses the platform default charset, so the bytes produced, and any later
        // decoding, depend on that default being the same at both ends.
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
		// Null returns early without using K; the two-argument overload would also return null.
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
		// The "esnetenc" prefix lets decryptStringXORAsString tell this form apart from plain
		// text. The XOR output is Base64-encoded so that arbitrary byte values survive being held
		// in a String.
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

		// Uses the shared default password K, which must be the same value that was used to
		// encrypt.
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

		// dec stays null when the prefix is missing or when the Base64 decode throws IOException,
		// and a null dec selects the plain-text branch below.
		byte[] dec = null;
		try
		{
			String tok = "esnetenc";
			// Only the exact lower-case prefix is recognized. Everything after it is treated as
			// Base64.
			if (value.startsWith(tok))
			{
				dec = Base64Utility.decode(value.substring(tok.length()));
			}
		}
		catch (java.io.IOException ioe) { /* Fall Through */ }

		// Without the prefix, the raw string bytes are XORed with the password, so text that was
		// never encrypted comes back scrambled instead of causing an error. Because XOR is
		// symmetric, this branch also reverses a plain XOR made with the same password. Both
		// branches build the String with the default charset.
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
		// Tries each form in turn: exact equality; the stored password equal to the MD5 of
		// comparePassword; the MD5 of the stored password equal to that MD5; and then the same
		// checks after XOR-decrypting the stored password with K. The value returned is whichever
		// form matched, which can be a digest rather than a password.
		try
		{
			// A null password throws NullPointerException here. Only IOException and
			// NoSuchAlgorithmException are turned into DataResourceException.
			if (password.equals(comparePassword))
				return password;

			String np = password;
			String sum = MD5SumUtility.getSum(comparePassword.getBytes());
			if (np.equals(sum))
				return np;
			// When the two digests are equal, the digest is returned rather than the password
			// text.
			String npsum = MD5SumUtility.getSum(np.getBytes());
			if (npsum.equals(sum))
				return npsum;

			// Reverses an XOR made with K. A stored password that is not in the esnetenc form is
			// XORed as plain text, which normally just fails the comparisons that follow.
			np = decryptStringXORAsString(password, K);
			if (np.equals(comparePassword))
				return np;
			if (np.equals(sum))
				return np;
			npsum = MD5SumUtility.getSum(np.getBytes());
			// Only this final digest check can produce null; every earlier mismatch moves on to
			// the next form.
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
		// Follows the same order as getPasswordMatch, but adds cases where a digest of the
		// password equals comparePassword itself, so comparePassword may also be a stored MD5 sum.
		try
		{
			if (password.equals(comparePassword))
			{
				return true;
			}

			String np = password;
			// This check runs after the first equals call, so it only matters when password is
			// non-null and comparePassword is null. A null password still fails earlier with
			// NullPointerException.
			if (comparePassword == null)
					throw new DataResourceException("The comparison password must be provided to see if the passwords match.",
						new NullPointerException());
			// The digest of comparePassword is computed once and reused by every later digest
			// comparison.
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
			// Matches when comparePassword is itself the stored MD5 of the plain password.
			if (npsum.equals(comparePassword))
			{
				return true;
			}

			// From here on, every comparison uses the XOR-decrypted form of password.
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
			// Last case: the MD5 of the XOR-decrypted password equals comparePassword, so the
			// stored values on both sides may be in different forms.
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
		// The text is encoded as UTF-8 before encryption, so decryptString has to decode with
		// UTF-8. encryptData applies its 32-then-16 key fallback, and the result is Base64-encoded
		// so it can travel as a String.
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
			// Uses the mode-less AES form. decryptDataToStreamFromESFormat calls this to recognize
			// header check strings written in that form.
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
			// The password is cut to 32 characters here whatever truncatePassword says, so a
			// 40-character password decrypts as its first 32 characters. Shorter passwords are
			// padded later by the stream methods.
			if (password != null && password.length() > 32)
				password = password.substring(0, 32);

			// The whole Base64 text is decoded into memory. ByteArrayInputStream supports mark and
			// reset, which the format probing inside decryptDataToStream needs.
			byte[] value = Base64Utility.decode(bytes);
			InputStream is = new ByteArrayInputStream(value);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Iterations 0 means no chunk limit, and the null selects the header-password
			// overload. The data may be in ES format, serialized blocks or raw cipher text, and
			// all three are tried.
			decryptDataToStream(is, os, password, 0, null);
			res = os.toByteArray();
			// Decodes as UTF-8 to match the encoding used by encryptString.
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
		// A failure of the 32-character attempt is swallowed, except for ThreadDeath and
		// OutOfMemoryError, and the 16-character attempt decides the outcome.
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
		// A null result also triggers the second attempt. For null input that attempt returns null
		// again, while an invalid password makes it throw.
		if (res != null && res.length > 0)
			return res;
		else
		{
			// Exceptions from this second attempt reach the caller, so errors are always reported
			// from the 16-character try.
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
		// Same 32-then-16 fallback as encryptData, but using the mode-less AES form.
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
		// An empty or null result, or any swallowed exception, leads to the 16-character attempt.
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
		// The password is validated before the data, so an empty password throws even when the
		// data is null.
		if (password == null || password.length() <= 0)
			throw new DataResourceException("A valid password must be supplied.");

		if ( bytes == null )
			return null;

		try
		{
			// Shorter passwords are padded with 'X' to exactly strengthBytes characters; for
			// example, "secret" at strength 16 becomes "secret" followed by ten X's. Longer
			// passwords are kept whole, so the key then follows the password's length.
			if (password.length() < strengthBytes)
			{
				int init = password.length();
				for (int i = init; i < strengthBytes; i++)
				{
					password = password + "X";
				}
			}

			// The key is the UTF-8 bytes of the padded password. If that is not a valid AES key
			// size (16, 24 or 32 bytes), init throws, as it does for a 20-character password or
			// for non-ASCII characters that lengthen the encoding.
			SecretKeySpec keySpec = new SecretKeySpec(password.getBytes("UTF8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV is taken from the first 16 characters of the padded password instead of being
			// stored with the data, so decryption rebuilds it the same way from the same password.
			String iv = password.substring(0, 16);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("UTF-8")));

			// PKCS5 padding rounds the output up to the next multiple of 16 and always adds at
			// least one byte; for example, 20 input bytes give 32, and 16 input bytes also give
			// 32.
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
		// Validates the password before the data, as the CBC variant does.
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
			// The bare "AES" transformation uses the provider's default mode and padding with no
			// IV. Decryptors try it as their second form.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);

			// The output length again follows PKCS5-style rounding to whole 16-byte blocks.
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
		// An empty password is rejected before a null stream returns null.
		if ( password == null || password.length() <= 0 )
			throw new DataResourceException("A valid password must be supplied.");

		// A null stream returns null rather than an empty serialized stream.
		if ( is == null )
			return null;

		try
		{
            // Buffering is added only when the stream is not already a BufferedInputStream.
            BufferedInputStream bis = null;
			if ( is instanceof BufferedInputStream )
				bis = (BufferedInputStream) is;
			else
				bis = new BufferedInputStream(is);

			// Input is read in 1 MB chunks. Each chunk is encrypted on its own and written as a
			// separate serialized byte[] object, so every block carries its own padding and can be
			// decrypted independently.
			byte[] buffer = new byte[1024*1024];
			int numToRead = buffer.length;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			try
			{
				while (true)
				{
					// fillBuffer returns fewer than 1 MB only when the stream ends, so a short
					// read marks the last chunk.
					byte[] read = fillBuffer( bis, buffer, 0, numToRead );
					if ( read.length < buffer.length )
					{
						// An empty last read adds no block. When the input is an exact multiple of
						// 1 MB, the final pass reads zero bytes and writes only the terminator;
						// for example, 2 MB of input gives two blocks and then "end".
						if ( read.length > 0 )
						{
							byte[] enc = encryptData(read, password);
							oos.writeObject(enc);
						}
						// Readers stop at the first String object, so this marker ends the block
						// sequence.
						oos.writeObject("end");
						oos.flush();
						// Closing flushes the object stream's buffer before toByteArray is called.
						// oos is set to null so the finally block does not close it a second time.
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
				// Runs when an exception escapes the loop, and closes quietly so the original
				// error is the one wrapped.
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
		// -1 means no success yet. Only a successful call replaces it, with a count of zero or
		// more.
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
		// A count of zero, which a null input gives, counts as success and is returned without the
		// 16-character try.
		if (res >= 0)
			return res;
		else
		{
			// The retry uses the same stream, so it starts wherever the failed attempt left it.
			// Its exception reaches the caller.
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
		// -1 means the 32-character attempt has not succeeded.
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
		// Any non-negative count, including 0 for a null stream, is accepted as success.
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
		// The password is checked first, so an empty password throws even for a null stream.
		if ( password == null || password.length() <= 0 )
		{
			throw new DataResourceException("A valid password must be supplied.");
		}

		// A null stream writes nothing and reports zero bytes.
		if ( is == null )
			return 0;

		try
		{
			// Buffering is added only when the caller's stream lacks it.
			BufferedInputStream bis = null;
			if (is instanceof BufferedInputStream)
			{
				bis = (BufferedInputStream) is;
			}
			else
			{
				bis = new BufferedInputStream(is);
			}
			// Pads with 'X' to the key length. Longer passwords are not cut, so their key size
			// follows their length.
			if (password.length() < strengthBytes)
			{
				int init = password.length();
				for (int i = init; i < strengthBytes; i++)
				{
					password = password + "X";
				}
			}

			// Cipher setup matches the private encryptData, so decryptDataRaw and the raw stream
			// decryptor can read this output.
			SecretKeySpec keySpec = new SecretKeySpec(password.getBytes("UTF8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Uses the same password-derived IV as the byte-array form.
			String iv = password.substring(0, 16);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("UTF-8")));

			// Streams 1 MB at a time, so memory use stays near one chunk regardless of input size.
			byte[] buffer = new byte[1024*1024];
			int numToRead = buffer.length;
			long size = 0;

			threadsafe: while (true)
			{
				// A short read means end of stream, and is the last update before doFinal.
				byte[] read = fillBuffer( bis, buffer, 0, numToRead );
				if ( read.length < buffer.length )
				{
					// size counts plaintext bytes read, not cipher bytes written.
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
					// The null check on read is redundant with the length test above it, but it
					// keeps size from counting a missing array.
					if ( read != null && read.length > 0 )
					{
						size += read.length;
					}
					try
					{
						// update emits only whole 16-byte blocks and keeps the remainder inside
						// the cipher; for example, a 1 MB chunk gives 1 MB of output, and a 5-byte
						// chunk gives null.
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

			// doFinal pads and flushes whatever update held back; for example, 5 bytes of input
			// write nothing during the loop and 16 bytes here.
			byte[] encrypted = cipher.doFinal();
			if (encrypted != null)
				os.write(encrypted);

			// The count is of input bytes, so a 5-byte input returns 5 even though 16 bytes were
			// written.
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
		// The password check comes before the null-stream check, as in the raw form.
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
			// Unlike the raw form, a password longer than the key length is rejected here rather
			// than used whole.
			if (password.length() > strengthBytes)
			{
				throw new DataResourceException("The password is longer than the acceptable length of " + strengthBytes + " characters.");
			}

			// Combine the header password into the key, limited to strengthBytes characters.
			if (headerPassword != null && headerPassword.length() > 0)
			{
				// For example, at strength 32 a 20-character password plus a 20-character header
				// password gives 40 characters, which is cut to 32: all of the password and the
				// first 12 characters of the header password.
				password = password + headerPassword;
				if ( password.length() > strengthBytes )
					password = password.substring(0, strengthBytes);
			}

			// Padding after combining makes the key exactly strengthBytes characters, so the AES
			// key is 16 or 32 bytes for ASCII text.
			if (password.length() < strengthBytes)
			{
				int init = password.length();
				for (int i = init; i < strengthBytes; i++)
				{
					password = password + "X";
				}
			}

			// The check value is a SHA-256 sum of the key string, hashed again, so the key itself
			// never appears in the header. A reader recomputes it from its own key and compares.
			String md5 = SHA256Utility.getSum(password.getBytes());
			md5 = SHA256Utility.getSum(md5);

		    // The fixed password is assembled one character at a time.
		    // decryptDataToStreamFromESFormat rebuilds the same seven characters and must stay
		    // identical to this.
		    StringBuffer sb = new StringBuffer();
		    sb.append('e');
		    sb.append('s');
		    sb.append('c');
		    sb.append('r');
		    sb.append('y');
		    sb.append('p');
		    sb.append('t');
		    // The double digest is AES-encrypted and Base64-encoded with the fixed password. The
		    // reader reads exactly 108 bytes after the marker and compares them with this string,
		    // so anything that changes its length breaks reading.
		    md5 = encryptString(md5, sb.toString());

		    // The header is the plain marker followed directly by the check string, with no length
		    // field or separator.
		    StringBuilder header = new StringBuilder("esenc");
		    header.append(md5);
		    // With an encrypted header, the marker and check string are encrypted first with the
		    // header password and then with the combined key; otherwise both are written in clear.
		    // A reader given a header password expects 144 encrypted bytes here.
		    if (encryptedHeader && headerPassword != null)
			{
				String vb = header.toString();
				// getBytes uses the default charset; the header text is ASCII marker letters plus
				// Base64, so the charset does not change its bytes.
				byte[] encHeader = encryptData(vb.getBytes(), headerPassword);
				byte[] encMore = encryptData(encHeader, password);
				os.write(encMore);
			}
		    else
			{
				// The plain header is written in two parts, marker then check string, giving the
				// byte layout the reader expects.
				os.write("esenc".getBytes());
				os.write(md5.getBytes());
			}

			// The body uses the combined, padded key, so the header password also changes the body
			// encryption whenever it was mixed in.
			SecretKeySpec keySpec = new SecretKeySpec(password.getBytes("UTF8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			String iv = password.substring(0, 16);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("UTF-8")));

			byte[] buffer = new byte[1024*1024];
			int numToRead = buffer.length;
			// size counts plaintext bytes read from the input; the header bytes are not included.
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

			// The final padded block completes the body, so the body's length is the input length
			// rounded up to a multiple of 16.
			byte[] encrypted = cipher.doFinal();
			if (encrypted != null)
				os.write(encrypted);
			// The flush pushes out the header and body when os is buffered. The caller still owns
			// os and must close it.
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
		// baos is a scratch sink for trial runs, so a wrong key never writes to os. It is shared
		// by both trials and collects their output without being cleared.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean good32 = false;
		// method carries the cipher form that worked in a trial, 0 for CBC and 1 for mode-less,
		// into the real pass.
		IntValue method = new IntValue();
		// A FileInputStream cannot reset, so it is wrapped to support the mark and reset calls
		// that the trial and real passes depend on. Other stream types are used as given.
		if(is instanceof FileInputStream)
		{
			is = new BufferedInputStream(is);
		}
		long res = -1;

		try
		{
            // Trial with a 32-character key; useMethod false lets it try both cipher forms and
            // record which one succeeded.
            res = decryptDataToStreamRaw(is, baos, password, iterations, 32, method, false);
			good32 = true;
			// Rewinds to the mark set inside the trial so the real pass starts from the same
			// position. A stream without reset support throws here, which leaves good32 set.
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

		// The real pass forces the recorded form. A zero result or any exception falls through to
		// the 16-character attempts.
		if (good32)
		{
			try
			{
				// useMethod true makes the callee use method's value instead of trying both forms,
				// and rethrow on failure.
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
				
			// Only a positive count is accepted, so an empty decryption counts as failure.
			if (res > 0)
				return res;
		}

		try
		{
			// The 16-character trial's failure is ignored because the unguarded real pass below
			// reports any error.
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

		// This pass uses whatever form the last trial recorded in method, and its exception
		// reaches the caller.
		res = decryptDataToStreamRaw(is, os, password, iterations, 16, method, true);
		// Zero bytes is reported with the padding message, the wording callers check for to detect
		// a wrong password.
		if (res <= 0)
			throw new DataResourceException("Given final block not properly padded");

		return res;
	}


	/**
	 * Decrypts raw AES cipher text with one key length. With useMethod_ false it tries CBC, then
	 * the mode-less form, storing the one that worked in method_; with useMethod_ true it uses
	 * only method_'s form and rethrows on failure. iterations_ above zero limits how many full 1
	 * MB chunks are written, and the rest is only run through the cipher. Returns the cipher bytes
	 * read.
	 */
	public final static long decryptDataToStreamRaw(InputStream is_, OutputStream os_, String password_, int iterations_, int strengthBytes_, IntValue method_, boolean useMethod_) throws DataResourceException {
		if(password_ == null || password_.length() <= 0)
			throw new DataResourceException("A valid password must be supplied.");
		
		if(is_ == null)
			return 0;
		
		try {
			BufferedInputStream bis = null;
			int resMark = 2;
			if(iterations_ > 2)
				resMark = iterations_;
			
			// The caller's stream is marked with an unlimited read limit so it can be rewound
			// after a trial or a failed first form. For a BufferedInputStream this lets the buffer
			// grow to hold everything read since the mark.
			is_.mark(Integer.MAX_VALUE);
			// A freshly made wrapper is marked too. Both the wrapper and the caller's stream are
			// reset together when decryption restarts, so bytes the wrapper already pulled in are
			// read again.
			if(is_ instanceof BufferedInputStream)
				bis = (BufferedInputStream)is_;
			else {
				bis = new BufferedInputStream(is_);
				bis.mark(Integer.MAX_VALUE);
			}
			
			// The key must always be the full number of characters, so fill it up.
			if(password_.length() < strengthBytes_) {
				final int init = password_.length();
				for(int i=init;i<strengthBytes_;i++)
					password_ += 'X';
			}
			
			// The key comes from the padded password's UTF-8 bytes and is used by both cipher
			// forms.
			SecretKeySpec keySpec = new SecretKeySpec(password_.getBytes("UTF8"), "AES");
			Cipher cipher = null;
			
			// Try the padded CBC form first and plain AES second, unless a method is forced.
			int z = 0;
			while(z < 2) {
				// mt 0 is AES/CBC with the password-derived IV, and 1 is plain AES. method_ is set
				// before decrypting, so it names the form tried last even when that attempt fails.
				int mt = z;
				if(useMethod_)
					mt = method_.getValue();
				
				if(mt == 1) {
					// The mode-less form restarts from the mark because the CBC attempt may
					// already have consumed input.
					is_.reset();
					bis.reset();
					cipher = Cipher.getInstance("AES");
					cipher.init(Cipher.DECRYPT_MODE, keySpec);
					method_.setValue(1);
				} else {
					// The IV is rebuilt from the padded password, exactly as the encryptors make
					// it.
					cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					final String iv = password_.substring(0,16);
					cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("UTF-8")));
					method_.setValue(0);
				}
				
				try {
					byte[] buffer = new byte[1024 * 1024];
					int numToRead = buffer.length;
					
					int count = 0;
					long size = 0;
					boolean skipWrite = false;
					
					// Reads chunk by chunk until fillBuffer returns a short array, which marks the
					// end of the stream.
					while(true) {
						byte[] read = fillBuffer(bis,buffer,0,numToRead);
						// A full 1 MB read; fillBuffer never returns more than the buffer size.
						if(read.length >= buffer.length) {
							if(read != null && read.length > 0)
								size += read.length;
							
							try {
								// For decryption, update holds back the last block for padding
								// removal, so a full chunk still produces output and the null exit
								// does not trigger for it.
								final byte[] decrypted = cipher.update(read);
								
								if(decrypted == null)
									break;
								
								if(!skipWrite)
									os_.write(decrypted);
							} catch(ThreadDeath tdd) {
								throw tdd;
							} catch(OutOfMemoryError oem) {
								throw oem;
							} catch(Throwable t) {
								throw new DataResourceException(t.getMessage(),t);
							}
							
							// count counts only full chunks; for example, iterations_ 2 writes the
							// first two 1 MB chunks and stops writing from the third. Reading
							// continues to the end so that doFinal still checks the padding.
							count++;
							// Past the requested number of chunks the data is only run through the cipher, not written.
							if(iterations_ > 0 && count >= iterations_)
								skipWrite = true;
						} else {
							// Last push since the last buffer is smaller than the full size.
							size += read.length;
							try {
								// If the short last chunk completes no new block, os_ is only
								// flushed.
								final byte[] decrypted = cipher.update(read);
								if(decrypted != null) {
									if(!skipWrite)
										os_.write(decrypted);
								} else
									os_.flush();
							} catch(ThreadDeath tdd) {
								throw tdd;
							} catch(OutOfMemoryError oem) {
								throw oem;
							} catch(Throwable t) {
								throw new DataResourceException(t.getMessage(),t);
							}
							
							break;
						}
					}
					
					// After a limited write the streams are rewound to the mark so the caller can
					// read the same data again, for example for the real pass.
					if(skipWrite) {
						is_.reset();
						bis.reset();
					}
					
					// doFinal checks and strips the padding. A wrong key normally fails here,
					// which sends control to the catch and, for the first form, on to the second.
					final byte[] decrypted = cipher.doFinal();
					if(decrypted != null) {
						if(!skipWrite)
							os_.write(decrypted);
						
						os_.flush();
					}
					
					// Returns cipher bytes read, not plain bytes written; for example, a 32-byte
					// cipher text of 20 plain bytes returns 32.
					return size;
				} catch(ThreadDeath tdd) {
					throw tdd;
				} catch(Throwable t) {
					// With a forced method, or after the second form fails, the error goes to the
					// outer handler; otherwise z moves on to the mode-less form.
					if(useMethod_)
						throw t;
					if(z == 1)
						throw t;
					z++;
				}
			}
			
			throw new DataResourceException("Given final block not properly padded");
		} catch(ThreadDeath tdd) {
			throw tdd;
		} catch(Throwable t) {
			// A cipher length that is not a multiple of 16 is reported with the same padding
			// message as a wrong key, so callers see one wording for data they cannot decrypt.
			final String msgMatch = "Input length must be multiple of 16 when decrypting with padded cipher";
			final String msg = t.getMessage();
			if(msg != null && msg.equalsIgnoreCase(msgMatch))
				throw new DataResourceException("Given final block not properly padded",t);
			
			// Rewinds the caller's stream so a caller can retry with another key length or format;
			// a failed reset is ignored.
			try {
				is_.reset();
			} catch(IOException ioe) {}
			
			throw new DataResourceException(t.getMessage(),t);
		}
	}

	/**
	 * Checks the ES header against a value computed from the combined key, then decrypts the body
	 * to bos_final. writeBytes_ above zero ends output once that many cipher bytes are read;
	 * startReadBytes_ drops that many bytes from the start of each piece written; readIterations_
	 * above zero stops after that many full chunks and rewinds. Returns bytes written, or cipher
	 * bytes read when stopped by readIterations_.
	 */
	public final static long decryptDataToStreamFromESFormat(	final InputStream is_, final OutputStream bos_final, String password_, final int readIterations_, final int strengthBytes_, String headerPassword_, final long writeBytes_,  final long startReadBytes_) throws DataResourceException {
		if(password_ == null || password_.length() <= 0)
			throw new DataResourceException("A valid password must be supplied.");
		
		if(is_ == null)
			return 0;
		
		// The input stream is returned to this position if the encryption is not valid.
		try {
			int resMark = 0;
			
			// The mark limit covers the chunks to be read plus 1 KB.
			if(readIterations_ > 0)
				resMark = (1024 * 1024) * readIterations_ + 1024;
			else
				resMark = (1024 * 1024) + 1024;
			
			// The password alone may not exceed the key length; only the combination with the
			// header password is cut.
			if(password_.length() > strengthBytes_)
				throw new DataResourceException("The password is longer than the acceptable length of " + strengthBytes_ + " characters.");
			
			// If the header password is given, add it to the password, cut to the key length.
			if(headerPassword_ != null && headerPassword_.length() > 0) {
				password_ = password_ + headerPassword_;
				// The cut keeps the whole password and only as much of the header password as
				// fits; the writer applies the same rule.
				if(password_.length() > strengthBytes_)
					password_ = password_.substring(0,strengthBytes_);
			}
			
			// The length of the password must always be a certain # of characters, otherwise fill it(in case we changed it above when adding the header password in.
			if(password_.length() < strengthBytes_) {
				final int init = password_.length();
				for(int i=init;i<strengthBytes_;i++)
					password_ += 'X';
			}
			
			// Here we read the header and make sure the password is good with the local file.
			boolean good = false;
			// oldMethod records that the check string matched only the mode-less encryption, and
			// it also makes the body use the mode-less form from the start.
			boolean oldMethod = false;
			String heading = "esenc";
			
			final int hsize = heading.length();
			// header first holds just the five marker bytes; the branches below replace it with
			// the check string.
			byte[] header = new byte[hsize];
			// We make sure the stream can be reset to this point.
			is_.mark(resMark);
			
			// headSize is the fixed length of the check string that follows the marker. It must
			// equal the length of encryptString's output for the double digest.
			final int headSize = 108;
			byte[] headBytes = null;
			int numRead = 0;
			// If the header password was supplied, we read the fixed size header from this position.
			if(headerPassword_ != null && headerPassword_.length() > 0) {
				// The encrypted header block is read as 144 bytes: the 5-byte marker plus the
				// 108-byte check string is 113 bytes, which the inner AES pass pads to 128 and the
				// outer pass to 144.
				header = new byte[headSize];
				int encHeadSize = 128 + 16;
				headBytes = new byte[encHeadSize];
				// The header is encrypted with the combined password and then with the header password.
				numRead = is_.read(headBytes,0,encHeadSize);
				// Layers are removed in reverse of the writer's order, first the combined key and
				// then the header password. canDetectObjects_ false keeps decryptDataRaw from
				// parsing the bytes as serialized blocks, and it picks its own 32 or 16 key length
				// for each layer.
				headBytes = decryptDataRaw(headBytes,password_,false);
				encHeadSize = 128;
				// A wrong header password normally throws here, and the outer handler rewinds the
				// stream and wraps the error.
				headBytes = decryptDataRaw(headBytes,headerPassword_,false);

				numRead = headSize;
				// The part after the marker becomes the check string; on this path the decrypted
				// marker itself is not compared.
				header = (byte[])ArrayUtility.copyArray(headBytes, hsize, headSize);
			} else {
				// Plain header: the first five bytes must match the marker, ignoring case.
				numRead = is_.read(header,0,hsize);
				if(numRead == hsize) {
					final String rh = new String(header);
					if(rh.equalsIgnoreCase(heading))
						good = true;
				}
					
				// A missing marker rewinds and raises the padding message. decryptDataToStream
				// ignores that message and goes on to try the serialized-block and raw formats.
				if(!good) {
					is_.reset();
					throw new DataResourceException("Given final block not properly padded");
				}
				
				header = new byte[headSize];
				// Reads the clear check string that follows the marker. A single short read leaves
				// numRead below headSize and fails the check.
				numRead = is_.read(header,0,headSize);
			}
			
			good = false;
			
			// good is reset, so only a matching check string lets decryption continue; a short
			// header counts as an invalid password.
			if(numRead == headSize) {
				// Recomputes the writer's double SHA-256 sum from this side's combined key, so a
				// different password or header password gives a different value.
				heading = SHA256Utility.getSum(password_.getBytes());
				heading = SHA256Utility.getSum(heading.getBytes());
				final StringBuffer sb = new StringBuffer();
				sb.append('e');
				sb.append('s');
				sb.append('c');
				sb.append('r');
				sb.append('y');
				sb.append('p');
				sb.append('t');
				
				final String orgHeading = heading;
				// The CBC-encrypted form of the digest is tried first, matching what
				// encryptDataToStreamWithESFormat writes now.
				heading = encryptString(orgHeading,sb.toString());
				final String rh = new String(header);
				if(rh.equalsIgnoreCase(heading))
					good = true;
				else {
					// Falls back to the mode-less encryption of the digest; a match there marks
					// the body as mode-less too.
					heading = encryptStringOld(orgHeading,sb.toString());
					final String rho = new String(header);
					if(rho.equalsIgnoreCase(heading)) {
						good = true;
						oldMethod = true;
					}
				}
			}
			
			// The "Invalid password." text is what decryptDataToStream looks for to stop probing
			// other formats. The stream is rewound first.
			if(!good) {
				is_.reset();
				throw new DataResourceException("Invalid password.");
			}

			// Start reading at the position past the header if one existed.
			BufferedInputStream bis = null;
			// When is_ is not buffered, a new wrapper reads from the position just after the
			// header.
			if(is_ instanceof BufferedInputStream)
				bis = (BufferedInputStream)is_;
			else
				bis = new BufferedInputStream(is_);

			// The body key is the same combined, padded key the writer used.
			SecretKeySpec keySpec = new SecretKeySpec(password_.getBytes("UTF8"), "AES");
			Cipher cipher = null;
			
			// z 0 uses CBC unless the header matched only the old form; z 1 rewinds is_ to the
			// mark and uses the mode-less form.
			for(int z=0;z<2;z++) {
				try {
					if(z == 1 || oldMethod) {
						
						if(z > 0)
							is_.reset();
						
						cipher = Cipher.getInstance("AES");
						cipher.init(Cipher.DECRYPT_MODE, keySpec);
						
						
					} else {
						// The IV is rebuilt from the combined key's first 16 characters.
						cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
						final String iv = password_.substring(0,16);
						cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("UTF-8")));
					}

					byte[] buffer = null;
					buffer = new byte[1024 * 1024];
					final int defRead = buffer.length;
					int numToRead = defRead;

					int count = 0;
					long size = 0;
					// outwrite counts plain bytes actually written to bos_final after any
					// skipping.
					long outwrite = 0;
					
					// If skipping a certain # of bytes at the start of the stream, we do that here.
					int skipLeft = 0;
					// startReadBytes_ is narrowed to int, so a value above Integer.MAX_VALUE wraps
					// around.
					if(startReadBytes_ > 0)
						skipLeft = (int)startReadBytes_;

					boolean skipWrite = false;
					
					while(true) {
						byte[] read = fillBuffer(bis,buffer,0,numToRead);
						// A full 1 MB chunk. Limits are checked against size, the running count of
						// cipher bytes read.
						if(read.length >= buffer.length) {
							if(read != null && read.length > 0)
								size += read.length;

							try {
								final byte[] encrypted = cipher.update(read);
								
								if(encrypted == null)
									break;
								
								// Once the cipher bytes read reach writeBytes_, this chunk is the
								// last one written and the method returns without calling doFinal.
								if(writeBytes_ > 0 && size >= writeBytes_) {
									boolean writeFinal = false;
									
									// writeFinal is true when something was written earlier.
									if(outwrite > 0)
										writeFinal = true;
									
									if(writeFinal) {
										// off is size minus writeBytes_; for example, with
										// writeBytes_ 1,500,000 reached on the second full chunk,
										// size is 2,097,152 and off is 597,152, so that many bytes
										// of this chunk are written.
										final int off = (int)(size - writeBytes_);
										// The write bytes may happen to be larger than the read bytes.
										if(off < encrypted.length) {
											if(skipLeft <= 0) {
												bos_final.write(encrypted,0,off);
												outwrite += off;
											} else if(skipLeft < off) {
												final int diff = off - skipLeft;
												bos_final.write(encrypted,skipLeft,diff);
												outwrite += diff;
											}
										}
										else {
											if(skipLeft <= 0) {
												bos_final.write(encrypted);
												outwrite += encrypted.length;
											} else if(skipLeft < encrypted.length) {
												final int diff = encrypted.length - skipLeft;
												bos_final.write(encrypted,skipLeft,diff);
												outwrite += diff;
											}
										}
									} else {
										
										// If nothing has been written yet, the first writeBytes_
										// bytes of this chunk are written; for example,
										// writeBytes_ 1,000 on the first chunk writes its first
										// 1,000 decrypted bytes.
										int w = (int)writeBytes_;
										if(skipLeft <= 0) {
											bos_final.write(encrypted,0,w);
											outwrite += w;
										} else if(skipLeft < writeBytes_) {
											final int diff = w - skipLeft;
											bos_final.write(encrypted,skipLeft,diff);
											outwrite += diff;
										}
									}
									
									bos_final.flush();
									
									// Returns the plain bytes written. doFinal is not called, so
									// the final padding is never checked on this path.
									return outwrite;
								}
								else {
									// Don't write out once the size limit has been hit if skipWrite flag is set to true.
									if(!skipWrite)
									{
										// skipLeft bytes are dropped from the start of the piece.
										// A piece no longer than skipLeft is dropped whole, and
										// skipLeft stays the same for every piece.
										if(skipLeft <= 0) {
											bos_final.write(encrypted);
											outwrite += encrypted.length;
										} else if(skipLeft < encrypted.length) {
											final int diff = encrypted.length - skipLeft;
											bos_final.write(encrypted,skipLeft,diff);
											outwrite += diff;
										}
									}
								}
							} catch(ThreadDeath tdd) {
								throw tdd;
							} catch(OutOfMemoryError oem) {
								throw oem;
							} catch(Throwable t) {
								throw new DataResourceException(t.getMessage(),t);
							}
							
							// readIterations_ above zero ends after that many full chunks, rewinds
							// is_, and returns cipher bytes read instead of bytes written.
							// decryptDataToStream uses 1 here to probe the format cheaply; input
							// under 1 MB has no full chunk and is fully decrypted.
							count++;
							if(readIterations_ > 0 && count >= readIterations_) {
								is_.reset();
								return size;
							}
						} else {
							// Last push since the last buffer is smaller than the full size.
							if(read != null && read.length > 0)
								size += read.length;
							try {
								// The short last chunk gets the same limit and skip handling as a
								// full chunk.
								final byte[] encrypted = cipher.update(read);
								if(encrypted != null) {
									// The limit test uses the cumulative cipher count, so it can
									// trigger on the last chunk even when earlier chunks did not
									// reach it.
									if(writeBytes_ > 0 && size >= writeBytes_) {
										boolean writeFinal = false;
										
										if(outwrite > 0)
											writeFinal = true;
										
										if(writeFinal) {
											final int off = (int)(size - writeBytes_);
											// The write bytes may happen to be larger than the read bytes.
											if(off < encrypted.length) {
												if(skipLeft <= 0) {
													bos_final.write(encrypted,0,off);
													outwrite += off;
												} else if(skipLeft < off) {
													final int diff = off - skipLeft;
													bos_final.write(encrypted,skipLeft,diff);
													outwrite += diff;
												}
											}
											else {
												if(skipLeft <= 0) {
													bos_final.write(encrypted);
													outwrite += encrypted.length;
												} else if(skipLeft < encrypted.length) {
													final int diff = encrypted.length - skipLeft;
													bos_final.write(encrypted,skipLeft,diff);
													outwrite += diff;
												}
											}
										} else {
											
											int w = (int)writeBytes_;
											if(skipLeft <= 0) {
												bos_final.write(encrypted,0,w);
												outwrite += w;
											} else if(skipLeft < writeBytes_) {
												final int diff = w - skipLeft;
												bos_final.write(encrypted,skipLeft,diff);
												outwrite += diff;
											}
										}

										bos_final.flush();

										return outwrite;
									}
									else {
										// Always write out the last blocks if not stopped at the block size.
										if(!skipWrite)
										{
											if(skipLeft <= 0) {
												bos_final.write(encrypted);
												outwrite += encrypted.length;
											} else if(skipLeft < encrypted.length) {
												final int diff = encrypted.length - skipLeft;
												bos_final.write(encrypted,skipLeft,diff);
												outwrite += diff;
											}
										}
									}
								} else
									bos_final.flush();
							} catch(ThreadDeath tdd) {
								throw tdd;
							} catch(OutOfMemoryError oem) {
								throw oem;
							} catch(Throwable t) {
								throw new DataResourceException(t.getMessage(),t);
							}

							break;
						}
					}
				
					// Write out the final block.
					byte[] encrypted = cipher.doFinal();
					
					// Write out the final block, minus any bytes still to be skipped.
					if(encrypted != null) {
						if(!skipWrite)
						{
							if(skipLeft <= 0) {
								bos_final.write(encrypted);
								outwrite += encrypted.length;
							} else if(skipLeft < encrypted.length) {
								final int diff = encrypted.length - skipLeft;
								bos_final.write(encrypted,skipLeft,diff);
								outwrite += diff;
							}
						}
						
						bos_final.flush();
					}
					
					// The count is of plain bytes written. A wrong key in the body usually throws
					// at doFinal, which moves on to the second form.
					return outwrite;
				} catch(ThreadDeath tdd) {
					throw tdd;
				} catch(Throwable t) {
					// Only the second form's failure propagates; the outer handler rewinds is_ and
					// wraps it.
					if(z == 1)
						throw t;
				}
			}

			throw new DataResourceException("Given final block not properly padded");
		} catch(ThreadDeath tdd) {
			throw tdd;
		} catch(Throwable t) {
			// Rewinds to the mark taken before the header so the caller can probe another format;
			// a failed reset is ignored.
			try {
				is_.reset();
			} catch(IOException ioe) {}

			throw new DataResourceException(t.getMessage(),t);
		}
	}
	
	/**
	 * Encrypts all data from the input stream into the output stream with the given password.
	 * 
	 * @param is_  The input stream.
	 * @param os_  The output stream.
	 * @param password_ The password to use during the encryption.
	 * @return The number of bytes encrypted and written to the output stream.
	 * @throws DataResourceException
	 */
	public final static long encryptDataToStream(InputStream is_, OutputStream os_, String password_)throws DataResourceException {
		// Writes the ES format with a clear header and no header password.
		return encryptDataToStream(is_,os_,password_,false,null);
	}
	
	/**
	 * addHeader_ selects header encryption. A header password passed with addHeader_ false is
	 * still mixed into the body key while the header stays in clear, so readers must pass it to
	 * decrypt.
	 */
	public final static long encryptDataToStream(InputStream is_, OutputStream os_, String password_, final boolean addHeader_, final String headerPassword_)throws DataResourceException {
		return encryptDataToStreamWithESFormat(is_,os_,password_, addHeader_, headerPassword_);
	}

	/**
	 * Encrypts the input stream in 1 MB chunks, writing each encrypted chunk as a separate object followed by an "end" marker.
	 * @param is_  The input stream.
	 * @param os_  The output stream.
	 * @param password_ The password to use during the encryption.
	 * @return The number of bytes encrypted and written to the output stream.
	 * @throws DataResourceException
	 */
	public final static long encryptDataToStreamAsObject(InputStream is_, OutputStream os_, String password_)throws DataResourceException {

		// The password is checked before the stream, so an empty password throws even for a null
		// stream.
		if(password_ == null || password_.length() <= 0)
			throw new DataResourceException("A valid password must be supplied.");

		if(is_ == null)
			return 0;

		try {

			BufferedInputStream bis = null;
			if(is_ instanceof BufferedInputStream)
				bis = (BufferedInputStream)is_;
			else
				bis = new BufferedInputStream(is_);

			byte[] buffer = null;
			buffer = new byte[1024 * 1024];
			final int defRead = buffer.length;
			int numToRead = defRead;

			long size = 0;
			long cursize = 0;

			// The object stream writes its own stream header to os_ at once. Closing it at the end
			// also closes os_, so the caller's stream is closed on return.
			ObjectOutputStream oos = new ObjectOutputStream(os_);

			try {
				while(true) {
					byte[] read = fillBuffer(bis,buffer,0,numToRead);

					// A short read is the last chunk: it is encrypted if non-empty and followed by
					// the "end" String that readers stop on.
					if(read.length < buffer.length) {
						// Last push since the last buffer is smaller than the full size.
						size += read.length;

						if(read.length > 0) {
							byte[] enc = encryptData(read,password_);
							oos.writeObject(enc);
						}

						oos.writeObject("end");
						oos.flush();
						try { oos.close(); oos = null; } catch(ThreadDeath tdd) { throw tdd; } catch(Throwable t) {}
						// Returns plaintext bytes read, not serialized bytes written.
						return size;
					}

					if(read != null && read.length > 0) {
						size += read.length;
						cursize += read.length;
					}

					// Each full chunk is encrypted independently with the 32-then-16 key fallback
					// and becomes one serialized byte[] object.
					byte[] enc = encryptData(read,password_);
					oos.writeObject(enc);

					// cursize builds up until 100,000,000 bytes; 95 chunks are 99,614,720 bytes,
					// so a collection is requested after the 96th chunk and the tally is reset.
					if(cursize >= (100 * 1000000)) {
						cursize = 0;
						System.gc();
					}
				}
			} finally {
				if(oos != null)
					try { oos.close(); } catch(ThreadDeath tdd) { throw tdd; } catch(Throwable t) {}

			}
		} catch(ThreadDeath tdd) {
			throw tdd;
		} catch(Throwable t) {
			throw new DataResourceException(t.getMessage(),t);
		}
	}

	/**
	 * Reads from the stream until the buffer is full or the stream ends, returning a copy of the bytes read.
	 * @throws DataResourceException
	 */
	private static final byte[] fillBuffer(BufferedInputStream bis, byte[] buffer, int off, int max) throws DataResourceException {
		// Loops because one read may return fewer bytes than asked. The result is a separate
		// array, so the caller's buffer can be reused for the next chunk.
		int numToRead = max;
		int count = 0;
		
		try {
			while(true) {
				// After a partial read only the space left is requested. When nothing is left, a
				// copy of the full buffer is returned.
				if(count > 0) {
					numToRead = max-count;
					if(numToRead == 0)
						return (byte[])ArrayUtility.copyArray(buffer);
				}
				
				final int read = bis.read(buffer,count,numToRead);
				
				// End of stream, or a zero-length read, returns an array resized to the bytes
				// gathered; for example, 300 bytes followed by end gives 300 bytes, and an
				// immediate end gives an empty array.
				if(read <= 0)
					return (byte[])ArrayUtility.changeArraySizeTo(buffer,count);
				
				// A single read that returns max bytes ends at once; this test looks at the one
				// read, not the running count.
				if(read >= max)
					return (byte[])ArrayUtility.copyArray(buffer);
				
				if(read > 0) {
					count += read;
				} else {
					try { Thread.sleep(10); } catch(ThreadDeath tdd) { throw tdd; } catch(InterruptedException ie) { throw new DataResourceException("fillBuffer thread interruped: " + ie.getMessage(),ie); } catch(Throwable t) {}
				}
			}
		} catch(IOException ioe) {
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
	}
	
	/**
	 * Decrypts the data that was encrypted originally using encryptData.
	 */
	public final static byte[] decryptDataRaw(byte[] bytes_, String password_) throws DataResourceException {
		// Object detection is on by default, so serialized block streams are recognized before the
		// data is treated as one cipher text.
		return decryptDataRaw(bytes_,password_,true);
	}
	
	/**
	 * Tries a 32 byte key first and falls back to a 16 byte key.
	 */
	public final static byte[] decryptDataRaw(byte[] bytes_, String password_, boolean canDetectObjects_) throws DataResourceException {
		// Use the larger key size first.
		byte[] res = null;
		
		try {
			// The 32-character key is tried first; any failure other than ThreadDeath is
			// swallowed.
			res = decryptDataRaw(bytes_,password_,canDetectObjects_,32);
		} catch(ThreadDeath tdd) {
			throw tdd;
		} catch(Throwable t) {}
		
		// A null or empty result also leads to the 16-character try, whose exception reaches the
		// caller.
		if(res == null || res.length <= 0)
			res = decryptDataRaw(bytes_,password_,canDetectObjects_,16);
		
		return res;
	}
	
	/**
	 * Decrypts the data that was encrypted originally using encryptData.
	 */
	public final static byte[] decryptDataRaw(byte[] bytes_, String password_, boolean canDetectObjects_, int strengthBytes_) throws DataResourceException {
		
		// The password is checked before the data, so an empty password throws even for null
		// bytes.
		if(password_ == null || password_.length() <= 0)
			throw new DataResourceException("A valid password must be supplied.");
		
		if(bytes_ == null)
			return null;
		
		try {
			
			// With detection on, the bytes are first read as the serialized block format from
			// encryptData(InputStream, password). Any failure there makes the whole array be
			// decrypted as a single cipher text instead.
			if(canDetectObjects_)
			{
				try {
					final ByteArrayInputStream bais = new ByteArrayInputStream(bytes_);
					final ObjectInputStream ois = new ObjectInputStream(bais) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc_) throws IOException, ClassNotFoundException {
							final String name = desc_.getName();
							// Only byte arrays and Strings may be deserialized, so any other class
							// named in the data is refused before it is loaded. Proxy classes are
							// refused too.
							if(!"[B".equals(name) && !String.class.getName().equals(name))
								throw new InvalidClassException(name, "Unexpected class in encrypted object stream.");
							return super.resolveClass(desc_);
						}

						@Override
						protected Class<?> resolveProxyClass(String[] interfaces_) throws IOException, ClassNotFoundException {
							throw new InvalidClassException("Unexpected proxy class in encrypted object stream.");
						}
					};

					byte[] fec = new byte[0];

					// Each byte[] object is a separately padded cipher text. It is decrypted with
					// the same key length and appended, and the first String ends the data.
					while(true) {
						final Object o = ois.readObject();
						if(o instanceof String)
							return fec;
						// Objects that are neither String nor byte[] cannot pass resolveClass, so
						// the loop only ever sees these two kinds.
						if(o instanceof byte[]) {
							byte[] bs = (byte[])o;
							bs = decryptDataRaw(bs,password_,false,strengthBytes_);
							fec = (byte[])ArrayUtility.appendToArray(fec,bs);
						}
					}
				} catch(ThreadDeath tdd) {
					throw tdd;
				} catch(Throwable t) {
					// Falls back to a single-ciphertext decryption of the original bytes with
					// detection off, so this cannot recurse back into the object path.
					return decryptDataRaw(bytes_,password_,false,strengthBytes_);
				}
			}
		
			// Pads to the key length so both encrypt and decrypt derive the same key and IV from
			// short passwords.
			if(password_.length() < strengthBytes_) {
				final int init = password_.length();
				for(int i=init;i<strengthBytes_;i++)
					password_ += 'X';
			}

			SecretKeySpec keySpec = new SecretKeySpec(password_.getBytes("UTF8"), "AES");
			Cipher cipher = null;

			// Try two methods of encryption.
			for(int z=0;z<2;z++) {
				try {
					// z 0 is CBC with the password-derived IV and z 1 the mode-less form. Only the
					// second failure is thrown.
					if(z == 1) {
						cipher = Cipher.getInstance("AES");
						cipher.init(Cipher.DECRYPT_MODE, keySpec);
					} else {
						cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
						final String iv = password_.substring(0,16);
						cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("UTF-8")));
					}

					// The whole array is decrypted in one doFinal, which checks the padding and
					// reports a wrong key as a failure.
					byte[] decrypted = cipher.doFinal(bytes_);
					return decrypted;
				} catch(ThreadDeath tdd) {
					throw tdd;
				} catch(Throwable t) {
					if(z == 1)
						throw t;
				}
			}

			throw new DataResourceException("Given final block not properly padded");
		} catch(ThreadDeath tdd) {
			throw tdd;
		} catch(Throwable t) {
			throw new DataResourceException(t.getMessage(),t);
		}
	}
	
	/**
	 * Decrypts the data that was encrypted originally using encryptData.
	 */
	public final static byte[] decryptDataRaw(InputStream bis_, String password_, boolean canDetectObjects_) throws DataResourceException {
		// Object detection is unlimited and the scan count is discarded.
		return decryptDataRaw(bis_, password_, canDetectObjects_, 0, new IntValue());
	}


    /**
     * Stream version of decryptDataRaw, for streams that support mark and reset.
     * detectObjectStringsToRead above zero stops after that many blocks, stores the count in
     * numberOfStringsScanned, and rewinds the stream. On a parse failure the whole stream is
     * decrypted as one cipher text.
     */
    public static final byte [] decryptDataRaw(InputStream is, String password, boolean checkForSerializedObject, int detectObjectStringsToRead, IntValue numberOfStringsScanned) throws DataResourceException
    {
        if (password!=null && password.length() > 0)
        {
            if (is == null)
            {
                return null;
            }
            try
            {
                if (checkForSerializedObject)
                {
                    // The mark limit is 1 MB per requested block, but at least 2 MB; for example,
                    // 3 blocks gives 3,145,728 bytes and 1 gives the 2,097,152 minimum.
                    int maxMark = 1024 * 1024 * 2;
                    if (detectObjectStringsToRead > 0)
                    {
                        maxMark = 1024 * 1024 * detectObjectStringsToRead;
                    }
                    if (maxMark < (1024 * 1024 * 2))
                    {
                        maxMark = (1024 * 1024 * 2);
                    }
                    // The mark lets both the limited scan and the fallback start again from the
                    // current position.
                    is.mark(maxMark);
                    try
                    {
                        // The constructor reads the serialization header at once, so input that is
                        // not a serialized stream fails here and goes to the fallback.
                        ObjectInputStream ois = newBlockInputStream(is);
                        byte [] data = new byte[0];
                        int objStringsRead = 0;
                        for(;;)
                        {
                            Object o = ois.readObject();
                            // Reaching the "end" String returns immediately, without rewinding and
                            // without setting numberOfStringsScanned.
                            if (o instanceof String)
                            {
                                return data;
                            }
                            else if (o instanceof byte [])
                            {
                                byte [] bs = (byte []) o;
                                // Each block goes through the array version, which tries 32 then
                                // 16 key lengths and both cipher forms.
                                bs = decryptDataRaw(bs, password, false);
                                data = (byte []) ArrayUtility.appendToArray(data, bs);
                            }
                            else
                            {
                                throw new DataResourceException(
                                                                "The supplied stream doesn't have a string or byte[].  It is either corrupt or invalid data.");
                            }
                            // objStringsRead counts byte[] blocks. With a limit, the loop stops
                            // after that many blocks even if more follow.
                            if (detectObjectStringsToRead > 0)
                            {
                                if (++objStringsRead >= detectObjectStringsToRead)
                                {
                                    break;
                                }
                            }
                        }
                        // Only the limited path records the count and rewinds, so the caller can
                        // read the same stream again from the mark.
                        numberOfStringsScanned.setValue(objStringsRead);
                        is.reset();
                        return data;
                    }
                    catch (ThreadDeath tdd)
                    {
                        throw tdd;
                    }
                    catch (Throwable t)
                    {
                        // Not a stream of serialized blocks: decrypt the whole stream as one block
                        is.reset();
                        // Reading starts from the mark, so the whole stream is decrypted, not just
                        // what the failed scan left.
                        return decryptDataRaw(ArrayUtility.inputStreamToByteArray(is), password, false);
                    }
                }
                // Not checked for serialized blocks: decrypt the whole stream as one block
                return decryptDataRaw(ArrayUtility.inputStreamToByteArray(is), password, false);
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
        throw new DataResourceException("A valid password must be supplied.");
    }

    public static final long decryptDataToStreamFromESFormat(InputStream fis, OutputStream os, String password, int pbe, String headerPassword) throws DataResourceException
    {
        // pbe becomes the read-iteration limit; no write limit or skip is applied.
        return decryptDataToStreamFromESFormat(fis, os, password, pbe, headerPassword, 0L, 0L);
    }

    /**
     * Tries a 32-character key, then 16. limitOutputDataSkipLength becomes writeBytes_ and
     * limitOutputDataLengthAfterSkip becomes startReadBytes_ in the full method.
     */
    public static final long decryptDataToStreamFromESFormat(InputStream fis, OutputStream os, String password, int pbe, String headerPassword, long limitOutputDataSkipLength, long limitOutputDataLengthAfterSkip) throws DataResourceException
    {
        long bytesRead = -1;
        // Try the 32 byte key strength first, then fall back to 16
        try
        {
            // Any failure of the 32-character try is ignored; the full method has already rewound
            // the stream to its mark.
            bytesRead = decryptDataToStreamFromESFormat(fis, os, password, pbe, 32, headerPassword, limitOutputDataSkipLength, limitOutputDataLengthAfterSkip);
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
//            ignore
        }
        // Only a positive count is accepted, so an empty result triggers the 16-character try.
        if (bytesRead > 0)
        {
            return bytesRead;
        }
        // This call's exception, such as "Invalid password.", reaches the caller.
        bytesRead = decryptDataToStreamFromESFormat(fis, os, password, pbe, 16, headerPassword, limitOutputDataSkipLength, limitOutputDataLengthAfterSkip);
        if (bytesRead <= 0)
        {
            throw new DataResourceException("Given final block not properly padded");
        }
        return bytesRead;
    }

    public static final long decryptDataToStream(InputStream fis, OutputStream os, String password, int pbe) throws DataResourceException
    {
        // Index 0 means no skip is applied on the ES path.
        return decryptDataToStream( fis, os, password, pbe, 0L);
    }

    public static final long decryptDataToStream(InputStream fis, OutputStream os, String password, int pbe, long index) throws DataResourceException
    {
        // The cast picks the header-password overload; null means no header password.
        return decryptDataToStream( fis, os, password, pbe, index, (String) null);
    }

    public static final long decryptDataToStream(InputStream fis, OutputStream os, String password, int pbe, long index, String headerPassword) throws DataResourceException
    {
        // maxBytesToRead 0 means no write limit, and raw cipher text is allowed as the last
        // fallback.
        return decryptDataToStream( fis, os, password, pbe, index, headerPassword, 0L, true);
    }

    public static final long decryptDataToStream(InputStream fis, OutputStream os, String password, int pbe, String headerPassword) throws DataResourceException
    {
        // Equivalent to the index overload with index 0.
        return decryptDataToStream( fis, os, password, pbe, 0L, headerPassword);
    }

    public static final long decryptDataToStream(InputStream fis, OutputStream os, String password, int pbe, String headerPassword, long maxBytesToRead) throws DataResourceException
    {
        // No skip; raw fallback allowed.
        return decryptDataToStream( fis, os, password, pbe, 0L, headerPassword, maxBytesToRead, true);
    }

    /**
     * Decrypts any of three formats: the ES format first, then serialized blocks, then raw cipher
     * text when allowRaw is true. fis must support mark and reset for the probing to rewind
     * between formats. pbe limits chunks or blocks, and maxBytesToRead and index feed the ES
     * path's limit and skip.
     */
    public static final long decryptDataToStream(InputStream fis, OutputStream os, String password, int pbe, long index, String headerPassword, long maxBytesToRead, boolean allowRaw) throws DataResourceException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean decryptedES = false;
        long bytesRead = -1;
        // Probe the ES format into a scratch buffer before writing to the real output
        try
        {
            // Probes with a one-chunk limit into a scratch buffer, so nothing reaches os unless
            // the ES format is confirmed.
            bytesRead = decryptDataToStreamFromESFormat(fis, baos, password, 1, headerPassword);
            if (bytesRead > 0)
            {
                decryptedES = true;
                // Rewinds to the mark taken by the probe so the real pass reads the header again.
                fis.reset();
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
        catch (DataResourceException dre)
        {
            String msg = dre.getMessage();
            if (msg != null && msg.toLowerCase().indexOf("invalid password") >= 0)
            {
                throw new DataResourceException("Given final block not properly padded");
            }
        }
        catch (Throwable t)
        {
//            ignore
        }
        if (decryptedES)
        {
            try
            {
                // maxBytesToRead ends up as writeBytes_ and index as startReadBytes_ in the full
                // ES method.
                bytesRead = decryptDataToStreamFromESFormat(fis, os, password, pbe, headerPassword, maxBytesToRead, index);
                // A zero count falls through to the serialized-block and raw formats.
                if (bytesRead > 0)
                {
                    return bytesRead;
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
            catch (DataResourceException dre)
            {
                String msg = dre.getMessage();
                if (msg != null && msg.toLowerCase().indexOf("invalid password") >= 0)
                {
                    throw new DataResourceException("Given final block not properly padded");
                }
            }
            catch (Throwable t)
            {
//                ignore
            }
        }
        else if (headerPassword != null && headerPassword.length() > 0)
        {
            throw new DataResourceException("Given final block not properly padded");
        }
        try
        {
            // checkForSerializedObject is on, so the block format is tried before raw cipher text.
            bytesRead = decryptDataToStreamAsObject(fis, os, password, true, pbe, allowRaw);
            return bytesRead;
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
            // Every failure, including an unreadable stream, is reported with the padding message
            // that callers treat as a wrong password or damaged file.
            throw new DataResourceException("Given final block not properly padded");
        }
    }

    /**
     * Writes each decrypted serialized block to os as soon as it is read. If parsing fails, it
     * rewinds and, when allowRaw is true, decrypts the stream as raw cipher text; with allowRaw
     * false it throws the padding message.
     */
    public static final long decryptDataToStreamAsObject(InputStream is, OutputStream os, String password, boolean checkForSerializedObject, int pbe, boolean allowRaw) throws DataResourceException
    {
        if (password!=null && password.length() > 0)
        {
            if (is == null)
            {
                return 0L;
            }
            try
            {
                // available() is not expected to be negative, so in practice this check only
                // converts an IOException into a DataResourceException.
                if (is.available() < 0)
                {
                    return 0L;
                }
            }
            catch (IOException ioe)
            {
                throw new DataResourceException("The InputStream has a problem: '" + ioe.getMessage() + "'.", ioe);
            }
            // os is required, while a null is returns 0 before this check.
            if (os == null)
            {
                throw new DataResourceException("A valid OutputStream must be provided to decrypt and send results to.");
            }
            try
            {
                if (checkForSerializedObject)
                {
                    // The 2 MB mark limit covers parsing of the first blocks before the raw
                    // fallback rewinds.
                    is.mark(1024 * 1024 * 2);
                    try
                    {
                        // Only byte[] and String classes are allowed, as in decryptDataRaw.
                        ObjectInputStream ois = newBlockInputStream(is);
                        long size = 0L;
                        int objStringsRead = 0;
                        for(;;)
                        {
                            // Blocks are decrypted in stream order, and the "end" String stops the
                            // loop.
                            Object o = ois.readObject();
                            if (o instanceof String)
                            {
                                break;
                            }
                            else if (!(o instanceof byte []))
                            {
                                throw new DataResourceException(
                                                                "The supplied stream doesn't have a string or byte[].  It is either corrupt or invalid data.");
                            }
                            // The array version tries both key lengths and both cipher forms for
                            // each block.
                            byte [] bs = decryptDataRaw((byte []) o, password, false);
                            os.write(bs, 0, bs.length);
                            size += (long) bs.length;
                            // With pbe at zero or below every block is read. With pbe N the loop
                            // writes N+1 blocks before stopping, because the test runs before
                            // objStringsRead is raised; for example, pbe 1 writes two blocks.
                            if (pbe <= 0)
                            {
                                continue;
                            }
                            if (objStringsRead >= pbe)
                            {
                                break;
                            }
                            objStringsRead++;
                        }
                        os.flush();
                        return size;
                    }
                    catch (ThreadDeath tdd)
                    {
                        throw tdd;
                    }
                    catch (Throwable t)
                    {
                        // Rewinds to the mark so the raw decryptor reads from the start.
                        is.reset();
                    }
                }
                // Raw decryption is the last format tried.
                if (allowRaw)
                {
                    return decryptDataToStreamRaw(is, os, password, pbe);
                }
                throw new DataResourceException("Given final block not properly padded");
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
        throw new DataResourceException("A valid password must be supplied.");
    }

    public static final int encryptFile(String file, String password, boolean onlyNonEncFiles, boolean addExt, boolean deleteOriginalAfterEncrypt, boolean outputProgress) throws VetoException, DataResourceException
    {
        // Defaults: one thread, one shred pass, no overwrite, not recursive, no listener, and a
        // clear header.
        return encryptFile(file, password, onlyNonEncFiles, addExt, deleteOriginalAfterEncrypt, outputProgress, false, 1, false, false, null);
    }

    public static final int encryptFile(String file, String password, boolean onlyNonEncFiles, boolean addExt, boolean deleteOriginalAfterEncrypt, boolean outputProgress, boolean multipleThreads, int shredPasses, boolean overwrite, boolean recursive, FileUtilityListenerInterface lis) throws VetoException, DataResourceException
    {
        // No timestamp override and output beside the source.
        return encryptFile(file, password, onlyNonEncFiles, addExt, deleteOriginalAfterEncrypt, outputProgress, multipleThreads, shredPasses, overwrite, recursive, lis, false, null);
    }

    // Serialized block streams only ever contain byte[] blocks and a String terminator
    private static ObjectInputStream newBlockInputStream(InputStream is) throws IOException
    {
        // The constructor reads the serialization header, so non-serialized input fails at once
        // and callers fall back.
        return new ObjectInputStream(is)
        {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                String name = desc.getName();
                // "[B" is the JVM name for byte[]; any other class name is rejected before it is
                // loaded.
                if (!"[B".equals(name) && !"java.lang.String".equals(name))
                {
                    throw new InvalidClassException(name, "Unexpected class in encrypted data stream");
                }
                return super.resolveClass(desc);
            }

            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
            {
                throw new InvalidClassException("Unexpected proxy class in encrypted data stream");
            }
        };
    }


	/**
	 * Decrypts each .esenc file with oldPassword into a copy without the extension, then
	 * encryptFile encrypts that copy with password into the original .esenc location and deletes
	 * or shreds the copy. headerPassword is used for both steps. Returns the number of files
	 * re-encrypted.
	 */
	public static final int reencryptFile(String file, String oldPassword, String password, boolean addExt,
			boolean deleteOriginalAfterEncrypt, boolean outputProgress, boolean multipleThreads, int shredPasses,
			boolean overwrite, boolean recursive, FileUtilityListenerInterface lis, boolean encryptedHeader,
			String headerPassword, boolean overrideEncryptedFileTimestamp, String overrideOutputPath)
			throws VetoException, DataResourceException {
		boolean removeExt = true;
		boolean onlyEncFiles = true;
		boolean openAfter = false;
		ArrayList outputFileNames = new ArrayList();
		boolean newDeleteOriginalAfterEncrypt = true;
		int count = 0;
		int threads = 16;
		File f = new File(file);
		// A directory is processed one level deep, and subdirectories only when recursive is set.
		if (f.isDirectory()) {
			File[] fs = f.listFiles();
			// With multipleThreads, the listing is split among 16 threads even for small
			// directories.
			if (multipleThreads) {
				final IntValue iv = new IntValue(0);
				Thread[] tds = new Thread[16];
				HashMap hm = new HashMap();
				for (int z = 0; z < tds.length; z++) {
					// The listener is checked before each worker is created, so a stop aborts
					// before any thread starts.
					if (lis != null && lis.isStopped()) {
						throw new VetoException("Re-enryption aborted.");
					}
					// wait while paused, abort if stopped meanwhile
					pauseWait: {
						// Polls once a second while paused. Resuming continues, and a stop during
						// the pause aborts.
						if (lis != null && lis.isPaused()) {
							do {
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException ie) {
									throw new DataResourceException(ie.getMessage(), ie);
								}
								if (!lis.isPaused()) {
									break pauseWait;
								}
							} while (!lis.isStopped());
							throw new VetoException("Re-encryption aborted.");
						}
					}
					int pos = z;
					// each thread gets its own slice of the directory entries, the last one takes the remainder
					final ArrayList mine = new ArrayList();
					// recs entries per thread, with the last thread taking the remainder; for
					// example, 40 entries gives recs 2, threads 0 to 14 take two each, and thread
					// 15 takes indices 30 to 39.
					int recs = fs.length / tds.length;
					int stop = recs * pos + recs;
					if (z == tds.length - 1 && stop < fs.length) {
						stop = fs.length;
					}
					// With 16 or fewer entries, thread z takes entry z alone and the threads with
					// no entry do nothing.
					if (fs.length > 16) {
						for (int x = recs * pos; x < stop && x <= fs.length; x++) {
							// hm records assigned entries so no file is handed to two threads.
							if (!hm.containsKey(fs[x])) {
								mine.add(fs[x]);
								hm.put(fs[x], fs);
							}
						}
					} else if (z < fs.length && !hm.containsKey(fs[z])) {
						mine.add(fs[z]);
						hm.put(fs[z], fs);
					}
					// Workers add to the shared counter iv under its own lock. A failure on one
					// entry is printed and the worker moves on, so errors never reach the caller.
					tds[z] = new Thread() {
						@Override
						public void run() {
							int count = 0;
							File[] myFiles = (File[]) mine.toArray(new File[0]);
							for (int i = 0; i < myFiles.length; i++) {
								if (lis != null && lis.isStopped()) {
									return;
								}
								pauseWait: {
									if (lis != null && lis.isPaused()) {
										do {
											try {
												Thread.sleep(1000L);
											} catch (InterruptedException ie) {
												return;
											}
											if (!lis.isPaused()) {
												break pauseWait;
											}
										} while (!lis.isStopped());
										return;
									}
								}
								try {
									FileInputStream is = null;
									// Subdirectories are re-encrypted recursively with the same
									// settings, and their counts are added to iv.
									if (myFiles[i].isDirectory() && myFiles[i].exists()) {
										if (recursive) {
											File[] subs = myFiles[i].listFiles();
											if (subs != null) {
												int a = 0;
												while (a < subs.length) {
													if (lis != null && lis.isStopped()) {
														return;
													}
													pauseWait: {
														if (lis != null && lis.isPaused()) {
															do {
																try {
																	Thread.sleep(1000L);
																} catch (InterruptedException ie) {
																	return;
																}
																if (!lis.isPaused()) {
																	break pauseWait;
																}
															} while (!lis.isStopped());
															return;
														}
													}
													// The recursive call keeps multipleThreads, so a
													// subdirectory can start its own 16 threads inside
													// this worker.
													int rcount = EncryptionUtility.reencryptFile(subs[a]
															.getCanonicalPath(), oldPassword, password, addExt,
															deleteOriginalAfterEncrypt, outputProgress, multipleThreads,
															shredPasses, overwrite, recursive, lis, encryptedHeader,
															headerPassword, overrideEncryptedFileTimestamp,
															overrideOutputPath);
													count += rcount;
													// The shared total is updated under the iv lock
													// because all 16 workers write to it.
													synchronized (iv) {
														int v = iv.getValue();
														v += rcount;
														iv.setValue(v);
														a++;
													}
												}
											}
										}
										continue;
									}
									// Only files ending in .esenc, case-insensitively, are
									// re-encrypted; other files are left alone.
									if (myFiles[i].exists() && myFiles[i].getName().toLowerCase().endsWith(".esenc")) {
										try {
											// The encrypted file's timestamp is kept so it can be
											// applied when timestamps are preserved.
											long fd = myFiles[i].lastModified();
											is = new FileInputStream(myFiles[i]);
											BufferedInputStream bis = new BufferedInputStream(is);
											try {
												String fn = myFiles[i].getCanonicalPath();
												String orgparent = myFiles[i].getParent();
												// The decrypted copy is named by dropping .esenc;
												// for example, "a.txt.esenc" becomes "a.txt" in the
												// same folder.
												if (myFiles[i].getName().toLowerCase().endsWith(".esenc")) {
													File par = myFiles[i].getParentFile();
													String parPath = null;
													if (par == null) {
														parPath = FileUtility.getWorkingDirectory();
													} else {
														parPath = par.getCanonicalPath();
													}
													fn = parPath + File.separator + myFiles[i].getName()
															.substring(0, myFiles[i].getName().length() - ".esenc".length());
												}
												// An output override keeps only the file name and
												// places the decrypted copy in that folder.
												if (overrideOutputPath != null && overrideOutputPath.length() > 0) {
													File nf = new File(fn);
													String nn = nf.getName();
													fn = overrideOutputPath + File.separator + nn;
												}
												// exists records whether the target was already
												// there, so cleanup never deletes a file this method
												// did not create.
												boolean exists = new File(fn).exists();
												// Opening the stream truncates any existing file of
												// that name.
												FileOutputStream fos = new FileOutputStream(fn);
												BufferedOutputStream bos = new BufferedOutputStream(fos);
												try {
													// pbe 0 decrypts the whole file.
													EncryptionUtility.decryptDataToStream(bis, bos, oldPassword, 0,
															headerPassword);
													outputFileNames.add(fn);
												} catch (ThreadDeath tdd2) {
													throw tdd2;
												} catch (DataResourceException ex) {
													// A padding message on a newly created file is taken
													// as a wrong password or damaged file. The partial
													// output is shredded or deleted and the message
													// replaced.
													if (!exists) {
														String m = ex.getMessage();
														if (m != null
																&& m.toLowerCase().indexOf("not properly padded") >= 0) {
															bos.close();
															bos = null;
															fos.close();
															fos = null;
															try {
																if (shredPasses > 0) {
																	FileUtility.shred(new File(fn), shredPasses, false);
																} else {
																	FileUtility.delete(fn, false, false);
																}
															} catch (Exception e1) {}
															throw new DataResourceException("The provided password is either incorrect, or the file is corrupted.",
																	ex);
														}
													}
													throw ex;
												} catch (Throwable t2a) {
													// remove the partly written output unless it existed before
													if (!exists) {
														try {
															bos.close();
															bos = null;
														} catch (ThreadDeath tdd) {
															throw tdd;
														} catch (Throwable e1) {}
														try {
															fos.close();
															fos = null;
														} catch (ThreadDeath tdd) {
															throw tdd;
														} catch (Throwable e1) {}
														try {
															if (shredPasses > 0) {
																FileUtility.shred(new File(fn), shredPasses, false);
															} else {
																FileUtility.delete(fn, false, false);
															}
														} catch (Exception e1) {}
													}
													throw t2a;
												} finally {
													if (bos != null) {
														try {
															bos.close();
														} catch (ThreadDeath tdd) {
															throw tdd;
														} catch (Throwable e1) {}
													}
													if (fos != null) {
														try {
															fos.close();
														} catch (ThreadDeath tdd) {
															throw tdd;
														} catch (Throwable e1) {}
													}
												}
												// When timestamps are preserved, the decrypted copy
												// gets the original time and encryptFile is told to
												// stamp that time on the new .esenc.
												long explicitModifiedDate = 0L;
												if (overrideEncryptedFileTimestamp) {
													new File(fn).setLastModified(fd);
													explicitModifiedDate = fd;
												}
												// Called with addExt, delete and overwrite true and
												// orgparent as the output folder, so the new .esenc
												// replaces the old one in its original folder and
												// the decrypted copy is shredded or deleted
												// afterwards.
												EncryptionUtility.encryptFile(fn, password, true, true, true, true,
														true, shredPasses, true, false, lis, encryptedHeader,
														headerPassword, overrideEncryptedFileTimestamp,
														explicitModifiedDate, orgparent);
												// Counts one re-encrypted file under the shared
												// lock.
												synchronized (iv) {
													int v = iv.getValue();
													v++;
													iv.setValue(v);
												}
											} catch (IOException ioe) {
												throw new DataResourceException(ioe.getMessage(), ioe);
											}
										} catch (FileNotFoundException fe) {
											throw new DataResourceException(fe.getMessage(), fe);
										} finally {
											try {
												is.close();
											} catch (ThreadDeath tdd) {
												throw tdd;
											} catch (Throwable e1) {}
										}
									}
								} catch (ThreadDeath tdd) {
									throw tdd;
								} catch (Throwable t3) {
									try {
										System.out.println("Error decrypting '" + myFiles[i].getCanonicalPath() + "'");
									} catch (IOException e1) {}
									t3.printStackTrace();
								}
							}
						}
					};
				}
				for (int z = 0; z < tds.length; z++) {
					// All workers start only after every slice has been assigned.
					tds[z].start();
				}
				// poll until every worker thread has finished
				while (true) {
					// Polls every 100 ms until no worker is alive, then returns the shared total.
					int tc = 0;
					for (int z = 0; z < tds.length; z++) {
						if (!tds[z].isAlive()) {
							tc++;
						}
					}
					if (tc == tds.length) {
						return iv.getValue();
					}
					try {
						Thread.sleep(100L);
					} catch (InterruptedException ie) {
						throw new DataResourceException(ie.getMessage(), ie);
					}
				}
			}
			// Single-thread path: entries are handled in listing order.
			for (int i = 0; i < fs.length; i++) {
				if (lis != null && lis.isStopped()) {
					throw new VetoException("Decryption aborted.");
				}
				pauseWait: {
					if (lis != null && lis.isPaused()) {
						do {
							try {
								Thread.sleep(1000L);
							} catch (InterruptedException ie) {
								throw new DataResourceException(ie.getMessage(), ie);
							}
							if (!lis.isPaused()) {
								break pauseWait;
							}
						} while (!lis.isStopped());
						throw new VetoException("Decryption aborted.");
					}
				}
				try {
					FileInputStream is = null;
					// Directories are entered only when recursive is set; otherwise they are
					// skipped.
					if (fs[i].isDirectory() && fs[i].exists()) {
						if (recursive) {
							File[] subs = fs[i].listFiles();
							if (subs != null) {
								for (int a = 0; a < subs.length; a++) {
									if (lis != null && lis.isStopped()) {
										throw new VetoException("Re-encryption aborted.");
									}
									pauseWait: {
										if (lis != null && lis.isPaused()) {
											do {
												Thread.sleep(1000L);
												if (!lis.isPaused()) {
													break pauseWait;
												}
											} while (!lis.isStopped());
											throw new IOException("Re-encryption aborted.");
										}
									}
									// Recursion keeps all flags, including multipleThreads.
									count += reencryptFile(subs[a].getCanonicalPath(), oldPassword, password, addExt,
											deleteOriginalAfterEncrypt, outputProgress, multipleThreads, shredPasses,
											overwrite, recursive, lis, encryptedHeader, headerPassword,
											overrideEncryptedFileTimestamp, overrideOutputPath);
								}
							}
						}
					} else if (fs[i].exists() && fs[i].getName().toLowerCase().endsWith(".esenc")) {
						try {
							long fd = fs[i].lastModified();
							is = new FileInputStream(fs[i]);
							BufferedInputStream bis = new BufferedInputStream(is);
							try {
								String fn = fs[i].getCanonicalPath();
								String orgparent = fs[i].getParent();
								if (fs[i].getName().toLowerCase().endsWith(".esenc")) {
									File par = fs[i].getParentFile();
									String parPath = null;
									if (par == null) {
										parPath = FileUtility.getWorkingDirectory();
									} else {
										parPath = par.getCanonicalPath();
									}
									fn = parPath + File.separator
											+ fs[i].getName().substring(0, fs[i].getName().length() - ".esenc".length());
								}
								if (overrideOutputPath != null && overrideOutputPath.length() > 0) {
									File nf = new File(fn);
									String nn = nf.getName();
									fn = overrideOutputPath + File.separator + nn;
								}
								// exists guards cleanup, as in the threaded path.
								boolean exists = new File(fn).exists();
								FileOutputStream fos = new FileOutputStream(fn);
								BufferedOutputStream bos = new BufferedOutputStream(fos);
								try {
									decryptDataToStream(bis, bos, oldPassword, 0, headerPassword);
									outputFileNames.add(fn);
								} catch (ThreadDeath tdd2) {
									throw tdd2;
								} catch (DataResourceException ex) {
									// Only a newly created output is removed when decryption
									// fails.
									if (!exists) {
										String m = ex.getMessage();
										if (m != null && m.toLowerCase().indexOf("not properly padded") >= 0) {
											bos.close();
											bos = null;
											fos.close();
											fos = null;
											try {
												if (shredPasses > 0) {
													FileUtility.shred(new File(fn), shredPasses, false);
												} else {
													FileUtility.delete(fn, false, false);
												}
											} catch (Exception e) {}
											throw new DataResourceException("The provided password is either incorrect, or the file is corrupted.",
													ex);
										}
									}
									throw ex;
								} catch (Throwable t2a) {
									// remove the partly written output unless it existed before
									if (!exists) {
										try {
											bos.close();
											bos = null;
										} catch (ThreadDeath tdd) {
											throw tdd;
										} catch (Throwable e) {}
										try {
											fos.close();
											fos = null;
										} catch (ThreadDeath tdd) {
											throw tdd;
										} catch (Throwable e) {}
										try {
											if (shredPasses > 0) {
												FileUtility.shred(new File(fn), shredPasses, false);
											} else {
												FileUtility.delete(fn, false, false);
											}
										} catch (Exception e) {}
									}
									throw t2a;
								} finally {
									if (bos != null) {
										try {
											bos.close();
										} catch (ThreadDeath tdd) {
											throw tdd;
										} catch (Throwable e) {}
									}
									if (fos != null) {
										try {
											fos.close();
										} catch (ThreadDeath tdd) {
											throw tdd;
										} catch (Throwable e) {}
									}
								}
								long explicitModifiedDate = 0L;
								if (overrideEncryptedFileTimestamp) {
									new File(fn).setLastModified(fd);
									explicitModifiedDate = fd;
								}
								// Re-encrypts into the original folder with overwrite and deletion
								// of the decrypted copy, as in the threaded path.
								encryptFile(fn, password, true, true, true, true, true, shredPasses, true, false, lis,
										encryptedHeader, headerPassword, overrideEncryptedFileTimestamp,
										explicitModifiedDate, orgparent);
								count++;
							} catch (IOException ioe) {
								throw new DataResourceException(ioe.getMessage(), ioe);
							}
						} catch (FileNotFoundException fe) {
							throw new DataResourceException(fe.getMessage(), fe);
						} finally {
							try {
								is.close();
							} catch (ThreadDeath tdd) {
								throw tdd;
							} catch (Throwable e) {}
						}
					}
				} catch (InterruptedException ie) {
					throw new DataResourceException("Decryption thread interruped: " + ie.getMessage(), ie);
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t3) {
					// Errors on one entry are printed and the loop continues, so the returned
					// count covers only successful files.
					try {
						System.out.println("Error decrypting '" + fs[i].getCanonicalPath() + "'");
					} catch (IOException e) {}
					t3.printStackTrace();
				}
			}
		} else {
			// A single path is handled only if it exists and ends in .esenc; anything else returns
			// 0.
			FileInputStream is = null;
			String n = f.getName();
			boolean end = n.toLowerCase().endsWith(".esenc");
			BufferedInputStream bis = null;
			// The extension test is case-insensitive.
			if (f.exists() && end) {
				try {
					is = new FileInputStream(f);
					long fd = f.lastModified();
					bis = new BufferedInputStream(is);
					try {
						String fn = f.getCanonicalPath();
						String orgparent = f.getParent();
						if (f.getName().toLowerCase().endsWith(".esenc")) {
							File par = f.getParentFile();
							String parPath = null;
							if (par == null) {
								parPath = FileUtility.getWorkingDirectory();
							} else {
								parPath = par.getCanonicalPath();
							}
							fn = parPath + File.separator
									+ f.getName().substring(0, f.getName().length() - ".esenc".length());
						}
						if (overrideOutputPath != null && overrideOutputPath.length() > 0) {
							File nf = new File(fn);
							String nn = nf.getName();
							fn = overrideOutputPath + File.separator + nn;
						}
						// exists decides whether a failed decryption may delete the target.
						boolean exists = new File(fn).exists();
						FileOutputStream fos = new FileOutputStream(fn);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						try {
							decryptDataToStream(bis, bos, oldPassword, 0, headerPassword);
							outputFileNames.add(fn);
						} catch (DataResourceException ex) {
							// Only a newly created output is removed on a padding error.
							if (!exists) {
								String m = ex.getMessage();
								if (m != null && m.toLowerCase().indexOf("not properly padded") >= 0) {
									bos.close();
									bos = null;
									fos.close();
									fos = null;
									try {
										if (shredPasses > 0) {
											FileUtility.shred(new File(fn), shredPasses, false);
										} else {
											FileUtility.delete(fn, false, false);
										}
									} catch (Exception e) {}
									throw new DataResourceException("The provided password is either incorrect, or the file is corrupted.",
											ex);
								}
							}
							throw ex;
						} finally {
							// Both input streams are closed before encryptFile runs, so the .esenc
							// file is no longer open when it is overwritten.
							if (bis != null) {
								try {
									bis.close();
									bis = null;
								} catch (ThreadDeath tdd) {
									throw tdd;
								} catch (Throwable e) {}
							}
							if (is != null) {
								try {
									is.close();
									is = null;
								} catch (ThreadDeath tdd) {
									throw tdd;
								} catch (Throwable e) {}
							}
							try {
								if (bos != null) {
									bos.close();
								}
							} catch (ThreadDeath tdd) {
								throw tdd;
							} catch (Throwable e) {}
							try {
								if (fos != null) {
									fos.close();
								}
							} catch (ThreadDeath tdd) {
								throw tdd;
							} catch (Throwable e) {}
						}
						long explicitModifiedDate = 0L;
						if (overrideEncryptedFileTimestamp) {
							new File(fn).setLastModified(fd);
							explicitModifiedDate = fd;
						}
						// The re-encrypted file goes into the original folder, replacing the
						// .esenc that was just read.
						encryptFile(fn, password, true, true, true, true, true, shredPasses, true, false, lis,
								encryptedHeader, headerPassword, overrideEncryptedFileTimestamp, explicitModifiedDate,
								orgparent);
						count++;
					} catch (IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					}
				} catch (FileNotFoundException fe) {
					throw new DataResourceException(fe.getMessage(), fe);
				} finally {
					if (bis != null) {
						try {
							bis.close();
						} catch (ThreadDeath tdd) {
							throw tdd;
						} catch (Throwable e) {}
					}
					if (is != null) {
						try {
							is.close();
						} catch (ThreadDeath tdd) {
							throw tdd;
						} catch (Throwable e) {}
					}
				}
			}
		}
		// Counts one for a single file, or the sum over a directory in the single-thread path.
		return count;
	}

	public static final int encryptFile(String file, String password, boolean onlyNonEncFiles, boolean addExt, boolean deleteOriginalAfterEncrypt, boolean outputProgress,
		boolean multipleThreads, int shredPasses, boolean overwrite, boolean recursive, FileUtilityListenerInterface lis,
		boolean encryptedHeader, String headerPassword) throws VetoException, DataResourceException {
			// No timestamp override, no explicit date, and output beside the source.
			return encryptFile(file,password,onlyNonEncFiles,addExt,deleteOriginalAfterEncrypt,outputProgress,multipleThreads,shredPasses,overwrite,recursive,lis,encryptedHeader, headerPassword, false, 0L, null);
		}


    /**
     * Encrypts and creates a new file or multiple if a directory is given
     * that has the same name as the original file, but appends '.esenc'
     * to the end when the addExt flag is set.  If the delete flag and the
     * addExt flag are set to true, the original file will be deleted (or
     * shredded) once the encryption is complete.
     *
     * This method also supports encrypting multiple files in the case of a
     * directory being passed to it.</br></br>
     *
     * @param file
     *   The file or directory to encrypt.
     *
     * @param password
     *   The password needed to encrypt the file.
     *
     * @param delete
     *   The flag to indicate the original should also be deleted.
     *
     * @param multiThreaded
     *   The flag to indicate that if the file is a directory then it should
     *   use 16 different threads to process the files.
     *
     * @param overwrite
     *   A flag indicating if existing files with the same name of the output
     *   should be overwritten.  If false and the file exists its skipped.
     *
     * @param recursive
     *   A flag specifying if directories should recursively be processed.
     *
     * @param lis
     *   An optional listener to get a progress of the files being processed
     *   and veto out of the loop.  If null its not used.
     *
     * @param encryptedHeader
     *   If true the header is also encrypted, otherwise its not encrypted and
     *   the headerPassword is skipped.
     *
     * @param headerPassword
     *   The password used to encrypt the header if its specified to be
     *   encrypted.
     *
     * @param overrideEncryptedFileTimestamp
     *   A flag indicating if the timestamp of the encryped output file be
     *   overriden or not.  If false the timestamp will always be the time
     *   that the output file is created on disk, if true and the
     *   explicitModifiedDate is not greater than 0 then the timestamp will
     *   use the original files timestamp, otherwise its the given timestamp.
     *
     * @param overrideOutputFilePath
     *   An optional field to override where the output file is located.  If
     *   this is null or empty then its not used and the output file is
     *   expected to be in the same path as the source file.
     *
     * @return
     *   Returns the total number of files encrypted.
     *
     * @throws DataResourceException
     *   If an IO exception occurs a DataResourceException is thrown with the
     *   original IO exception as the cause.</br></br>
     *
     * @throws VetoException
     *   If the lis indicates to stop by the method isStopped() returning true,
     *   then a VetoException is thrown with a message stating that the
     *   process was aborted.
     */
    public static final int encryptFile(final String file, final String password, final boolean onlyNonEncFiles, boolean addExt, final boolean delete, final boolean outputProgress, final boolean multiThreaded, final int shredPasses, final boolean overwrite, final boolean recursive, final FileUtilityListenerInterface lis, final boolean encryptedHeader, final String headerPassword, final boolean overrideEncryptedFileTimestamp, final long explicitModifiedDate, final String overrideOutputFilePath) throws VetoException, DataResourceException {

        //
        // Check if the file is a directory.
        //

        int threadCount = 16;
        // The File is used both to test for a directory and to derive output names.
        File f = new File(file);
        if (f.isDirectory()) {

            //
            // Check if we can do a multi-threading.  If there isn't more
            // then threadCount files to do then don't bother with the
            // multi-thread stuff.
            //

            final File[] files = f.listFiles();
            // Threads are used only for more than 16 entries; smaller directories use the single
            // loop below.
            if ((multiThreaded) && (files.length > threadCount)) {

                //
                // Create a counter and then get a list of threadCount inputs.
                //

                final IntValue total = new IntValue(0);
                Thread[] threads = new Thread[threadCount];
                // assigned records entries already placed in a slice so none is processed twice.
                final HashMap assigned = new HashMap();
                for (int i = 0; i < threads.length; i++) {

                    //
                    // Check if we need to abort.
                    //

                    if ((lis != null) && (lis.isStopped())) {
                        throw new VetoException("Encryption aborted.");
                    }

                    //
                    // Check if we need to pause.
                    //

                    if ((lis != null) && (lis.isPaused())) {
                        // Waits in one-second steps until the pause ends; a stop during the pause
                        // aborts.
                        boolean bDone = false;
                        while (!bDone) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                throw new DataResourceException(ie.getMessage(),
                                                                ie);
                            }     // catch

                            //
                            // Check if its not paused anymore.
                            //

                            if (!lis.isPaused()) {
                                bDone = true;
                                break;
                            }     // if

                            //
                            // Check if we need to abort.
                            //

                            if ((lis != null) && (lis.isStopped())) {
                                throw new VetoException(
                                        "Encryption aborted.");
                            }     // if
                        }     // while

                    }     // if
                    final int slot = i;

                    //
                    // Create a list for this slot.
                    //

                    final ArrayList<File> own = new ArrayList<File>();

                    //
                    // Add all of the files to the list.
                    //

                    int iEndIndex = files.length / threads.length;
                    // The end index is one slice past the start, with the last thread extended to
                    // the end; for example, 20 entries give one each to threads 0 to 14 and
                    // indices 15 to 19 to thread 15.
                    iEndIndex = (iEndIndex * slot) + iEndIndex;
                    if ((i == threads.length - 1) &&
                            (iEndIndex < files.length)) {
                        iEndIndex = files.length;
                    }     // if

                    // Starts at this thread's slice offset; the end index keeps the loop inside
                    // the array.
                    for (int j = ((files.length / threads.length) * slot);
                            (j < iEndIndex) && (j <= files.length); j++) {
                        if (!assigned.containsKey(files[j])) {
                            own.add(files[j]);
                            assigned.put(files[j], files);
                        }     // if
                    }     // for

                    // Each worker owns its list and writes only to the shared total, under its
                    // lock.
                    threads[i] = new Thread() {

                        public void run() {
                            int count = 0;
                            File[] items = own.toArray(new File[0]);
                            for (int i2 = 0; i2 < items.length; i2++) {

                                //
                                // Check if we need to abort.
                                //

                                if ((lis != null) && (lis.isStopped())) {
                                    // A stop ends this worker quietly; the caller still waits for
                                    // all workers and returns the total so far.
                                    return;
                                }     // if

                                //
                                // Check if we need to pause.
                                //

                                if ((lis != null) && (lis.isPaused())) {
                                    boolean bDone = false;
                                    while (!bDone) {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException ie) {
                                            return;
                                        }     // catch

                                        //
                                        // Check if its not paused anymore.
                                        //

                                        if (!lis.isPaused()) {
                                            bDone = true;
                                            break;
                                        }     // if

                                        //
                                        // Check if we need to abort.
                                        //

                                        if ((lis != null) &&
                                                (lis.isStopped())) {
                                            return;
                                        }     // if
                                    }     // while

                                }     // if
                                try {
                                    FileInputStream is = null;
                                    // Non-directories and missing entries go to the file branch,
                                    // where the exists test skips missing ones.
                                    if (!items[i2].isDirectory() ||
                                            !items[i2].exists()) {

                                        //
                                        // Check if the file exists.
                                        //

                                        if ((items[i2].exists()) &&
                                                ((!onlyNonEncFiles) || ((onlyNonEncFiles) &&
                                                                        (!items[i2].
                                                                         getName().
                                                                         toLowerCase().
                                                                         endsWith(".esenc"))))) {

                                            //
                                            // Create the streams.
                                            //

                                            try {
                                                is = new FileInputStream(items[
                                                        i2]);

                                                //
                                                // Do the encryption.
                                                //

                                                boolean skip = false;
                                                try {

                                                    //
                                                    // Build the file name.
                                                    //

                                                    String fn =
                                                            items[i2].
                                                            getCanonicalPath();
                                                    // An output override places the file in that folder
                                                    // under its own name.
                                                    if ((overrideOutputFilePath != null) && (overrideOutputFilePath.length() > 0)) {
                                                        fn = overrideOutputFilePath + File.separator + items[i2].getName();
                                                    }     // if


                                                    // With addExt, the output is the override folder or
                                                    // the source's folder plus the name and .esenc;
                                                    // without it, fn stays the source path or the
                                                    // override path.
                                                    if (addExt) {
                                                        File par = null;
                                                        if ((overrideOutputFilePath != null) && (overrideOutputFilePath.length() > 0)) {
                                                            par = new File(overrideOutputFilePath);
                                                        } else {
                                                            par = items[i2].
                                                                    getParentFile();
                                                        }     // else
                                                        String parPath = null;
                                                        if (par == null) {
                                                            parPath = com.brivolor.io.FileUtility.getWorkingDirectory();
                                                        } else {
                                                            parPath = par.
                                                                    getCanonicalPath();
                                                        }     // else

                                                        fn = parPath +
                                                                File.separator +
                                                                items[i2].
                                                                getName() +
                                                                ".esenc";
                                                    }     // if

                                                    //
                                                    // Check if the overwrite
                                                    // flag is not set and the
                                                    // file exists.
                                                    //

                                                    if ((com.brivolor.io.FileUtility.exists(fn)) &&
                                                            (addExt) &&
                                                            (!overwrite)) {
                                                        skip = true;
                                                    }     // if

                                                    //
                                                    // Check if we are skipping
                                                    // saving the file.
                                                    //

                                                    if (!skip) {
                                                        // The source timestamp is read before encryption in
                                                        // case it must be copied to the output.
                                                        long fd = items[i2].
                                                                lastModified();
                                                        FileOutputStream fos =
                                                                new FileOutputStream(
                                                                fn);
                                                        BufferedOutputStream bos = new BufferedOutputStream(
                                                                fos);
                                                        try {
                                                            // Writes the ES format; the header flags decide
                                                            // whether the header is encrypted and whether the
                                                            // header password is mixed into the key.
                                                            encryptDataToStream(is, bos, password, encryptedHeader, headerPassword);
                                                        } finally {
                                                            try {
                                                                bos.close();
                                                            } catch (ThreadDeath tt) {
                                                                throw tt;
                                                            } catch (Throwable t) {
                                                            }     // catch
                                                            try {
                                                                fos.close();
                                                            } catch (ThreadDeath tt) {
                                                                throw tt;
                                                            } catch (Throwable t) {
                                                            }     // catch

                                                        }     // finally

                                                        //
                                                        // Do a check here to see if the flag is set to override
                                                        // the file timestamp.
                                                        //

                                                        if (overrideEncryptedFileTimestamp) {
                                                            // An explicit date above zero wins over the source's
                                                            // own timestamp.
                                                            if (explicitModifiedDate > 0L) {
                                                                fd = explicitModifiedDate;
                                                            }     // if

                                                            new File(fn).
                                                                    setLastModified(
                                                                    fd);
                                                        }     // if

                                                        //
                                                        // Increase the count.
                                                        //

                                                        synchronized (total) {
                                                            int v = total.
                                                                    getValue();
                                                            v++;
                                                            total.setValue(v);
                                                        }     // synchronized

                                                        //
                                                        // Check if the delete
                                                        // flag is set and the
                                                        // addext flag is set.
                                                        //

                                                        if ((delete) &&
                                                                (addExt)) {

                                                            //
                                                            // Close the file
                                                            // input stream
                                                            // so we can delete
                                                            // it.
                                                            //

                                                            is.close();
                                                            is = null;

                                                            //
                                                            // Check if the
                                                            // user wants to
                                                            // shred it.
                                                            //

                                                            if (shredPasses >
                                                                    0) {
                                                                // shredPasses above zero shreds the source;
                                                                // otherwise it is deleted.
                                                                com.brivolor.io.FileUtility.
                                                                        shred(
                                                                        items[
                                                                        i2],
                                                                        shredPasses,
                                                                        false);
                                                            } else {
                                                                com.brivolor.io.FileUtility.
                                                                        delete(
                                                                        items[
                                                                        i2],
                                                                        false,
                                                                        false);
                                                            }     // else

                                                        }     // if

                                                        //
                                                        // Check if the user
                                                        // wants the progress
                                                        // outputed.
                                                        //

                                                        if (outputProgress) {
                                                            // Progress goes to standard output, one line per
                                                            // file.
                                                            System.out.
                                                                    println("Encrypted '" +
                                                                    items[i2].
                                                                    getCanonicalPath() +
                                                                    "'.");
                                                        }     // if
                                                    }     // if
                                                } catch (IOException ioe) {
                                                    throw new DataResourceException(
                                                            ioe.getMessage(),
                                                            ioe);
                                                }     // catch

                                            } catch (FileNotFoundException fe) {
                                                throw new DataResourceException(
                                                        fe.getMessage(), fe);
                                            }     // catch
                                            finally {
                                                try {
                                                    if (is != null) {
                                                        is.close();
                                                    }     // if
                                                } catch (ThreadDeath tt) {
                                                    throw tt;
                                                } catch (Throwable t) {
                                                }     // catch
                                            }     // finally

                                        }     // if

                                    } else {

                                        //
                                        // Check if the recursive flag is set.
                                        //

                                        if (recursive) {
                                            // Subdirectories inside a worker are processed
                                            // recursively in single-thread mode.
                                            File[] subs = items[i2].listFiles();
                                            if (subs != null) {
                                                for (int j = 0;
                                                        j < subs.length; j++) {

                                                    //
                                                    // Check if we need to
                                                    // abort.
                                                    //

                                                    if ((lis != null) &&
                                                            (lis.isStopped())) {
                                                        return;
                                                    }     // if

                                                    //
                                                    // Check if we need to pause.
                                                    //

                                                    if ((lis != null) &&
                                                            (lis.isPaused())) {
                                                        boolean bDone = false;
                                                        while (!bDone) {
                                                            try {
                                                                Thread.sleep(1000);
                                                            } catch (InterruptedException ie) {
                                                                return;
                                                            }     // catch

                                                            //
                                                            // Check if its not paused anymore.
                                                            //

                                                            if (!lis.isPaused()) {
                                                                bDone = true;
                                                                break;
                                                            }     // if

                                                            //
                                                            // Check if we need to abort.
                                                            //

                                                            if ((lis != null) &&
                                                                    (lis.isStopped())) {
                                                                return;
                                                            }     // if
                                                        }     // while

                                                    }     // if
                                                    long explicitModifiedDate =
                                                            0L;
                                                    // Nested calls get explicitModifiedDate 0, so nested
                                                    // files keep their own timestamps when the override
                                                    // is on.
                                                    int subCount = encryptFile(
                                                            subs[j].
                                                            getCanonicalPath(),
                                                            password,
                                                            onlyNonEncFiles,
                                                            addExt, delete,
                                                            outputProgress,
                                                            false,
                                                            shredPasses,
                                                            overwrite,
                                                            recursive, lis,
                                                            encryptedHeader,
                                                            headerPassword,
                                                            overrideEncryptedFileTimestamp,
                                                            explicitModifiedDate,
                                                            overrideOutputFilePath);
                                                    count += subCount;

                                                    //
                                                    // Increase the count.
                                                    //

                                                    synchronized (total) {
                                                        int v = total.
                                                                getValue();
                                                        v += subCount;
                                                        total.setValue(v);
                                                    }     // synchronized

                                                }     // for

                                            }     // if

                                        }     // if

                                    }     // else

                                } catch (ThreadDeath tt) {
                                    throw tt;
                                } catch (Throwable t) {
                                    try {
                                        System.out.println(
                                                "Error encrypting '" +
                                                items[i2].getCanonicalPath() +
                                                "'");
                                    } catch (IOException ioe) {
                                    }     // catch

                                    t.printStackTrace();
                                }     // catch

                            }     // for

                        }     // run()

                    };
                }     // for

                //
                // Start all the threads.
                //

                for (int i = 0; i < threads.length; i++) {
                    // Threads start only after all slices are built.
                    threads[i].start();
                }     // for

                //
                // Wait for the threads to complete.
                //

                while (true) {

                    //
                    // Check if all the threads are finished.
                    //

                    int totalCompl = 0;
                    // Counts finished threads every 100 ms until all 16 are done.
                    for (int i = 0; i < threads.length; i++) {
                        if (!threads[i].isAlive()) {
                            ++totalCompl;
                        }     // if
                    }     // for

                    //
                    // Check if they are all done.
                    //

                    if (totalCompl == threads.length) {
                        break;
                    }     // if

                    //
                    // Wait 1/10th of a second.
                    //

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        throw new DataResourceException(ie.getMessage(), ie);
                    }     // catch
                }     // while
                // Returns the total from the workers.
                return (total.getValue());
            } else {
                // Single-thread path for 16 or fewer entries, or when threading is off.
                int count = 0;
                for (int i = 0; i < files.length; i++) {

                    //
                    // Check if we need to abort.
                    //

                    if ((lis != null) && (lis.isStopped())) {
                        throw new VetoException("Encryption aborted.");
                    }     // if

                    //
                    // Check if we need to pause.
                    //

                    if ((lis != null) && (lis.isPaused())) {
                        boolean bDone = false;
                        while (!bDone) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                throw new DataResourceException(ie.getMessage(),
                                                                ie);
                            }     // catch

                            //
                            // Check if its not paused anymore.
                            //

                            if (!lis.isPaused()) {
                                bDone = true;
                                break;
                            }     // if

                            //
                            // Check if we need to abort.
                            //

                            if ((lis != null) && (lis.isStopped())) {
                                throw new VetoException(
                                        "Encryption aborted.");
                            }     // if
                        }     // while

                    }     // if
                    try {
                        FileInputStream is = null;
                        // Same split as the threaded path: files and missing entries here,
                        // existing directories in the else branch.
                        if (!files[i].isDirectory() || !files[i].exists()) {

                            //
                            // Check if the file exists.
                            //

                            if ((files[i].exists()) &&
                                    ((!onlyNonEncFiles) || ((onlyNonEncFiles) &&
                                                            (!files[i].getName().
                                                             toLowerCase().
                                                             endsWith(".esenc"))))) {

                                //
                                // Create the streams.
                                //

                                try {
                                    is = new FileInputStream(files[i]);

                                    //
                                    // Do the encryption.
                                    //

                                    boolean skip = false;
                                    try {

                                        //
                                        // Build the file name.
                                        //

                                        String fn = files[i].getCanonicalPath();
                                        if ((overrideOutputFilePath != null) &&
                                                (overrideOutputFilePath.
                                                 length() > 0)) {
                                            fn = overrideOutputFilePath +
                                                    File.separator +
                                                    files[i].getName();
                                        }     // if

                                        if (addExt) {
                                            File par = null;
                                            if ((overrideOutputFilePath != null) &&
                                                    (overrideOutputFilePath.
                                                     length() > 0)) {
                                                par = new File(
                                                        overrideOutputFilePath);
                                            } else {
                                                par =
                                                        files[i].getParentFile();
                                            }     // else
                                            String parPath = null;
                                            if (par == null) {
                                                parPath = com.brivolor.io.FileUtility.getWorkingDirectory();
                                            } else {
                                                parPath = par.
                                                        getCanonicalPath();
                                            }     // else

                                            fn = parPath + File.separator +
                                                    files[i].getName() +
                                                    ".esenc";
                                        }     // if

                                        //
                                        // Check if the overwrite flag is not
                                        // set and the file exists.
                                        //

                                        boolean existed = com.brivolor.io.FileUtility.
                                                exists(fn);
                                        // An existing .esenc is kept when overwrite is false, and
                                        // the source is counted as not encrypted.
                                        if ((com.brivolor.io.FileUtility.exists(fn)) &&
                                                (addExt) && (!overwrite)) {
                                            skip = true;
                                        }     // if

                                        //
                                        // Check if we are skipping saving the
                                        // file.
                                        //

                                        boolean remove = false;
                                        if (!skip) {
                                            long fd = files[i].lastModified();
                                            FileOutputStream fos =
                                                    new FileOutputStream(fn);
                                            BufferedOutputStream bos = new BufferedOutputStream(
                                                    fos);
                                            try {
                                                encryptDataToStream(is, bos,
                                                        password,
                                                        encryptedHeader,
                                                        headerPassword);
                                            } catch (DataResourceException dre) {
                                                // A failed encryption marks the output for removal
                                                // only if it did not exist before.
                                                if (!existed) {
                                                    remove = true;
                                                }     // if

                                                throw dre;
                                            } finally {
                                                try {
                                                    bos.close();
                                                } catch (ThreadDeath tt) {
                                                    throw tt;
                                                } catch (Throwable t) {
                                                    // IGNORE
                                                }     // catch
                                                try {
                                                    fos.close();
                                                } catch (ThreadDeath tt) {
                                                    throw tt;
                                                } catch (Throwable t) {
                                                    // IGNORE
                                                }     // catch

                                                // Removal happens after both streams are closed, so
                                                // the file is not held open while being deleted.
                                                if (remove) {
                                                    com.brivolor.io.FileUtility.
                                                            delete(fn, false,
                                                                   false);
                                                }     // if

                                            }     // finally

                                            //
                                            // Do a check here to see if the flag is set to override
                                            // the file timestamp.
                                            //

                                            if (overrideEncryptedFileTimestamp) {
                                                // explicitModifiedDate above zero replaces the
                                                // source timestamp.
                                                if (explicitModifiedDate > 0L) {
                                                    fd = explicitModifiedDate;
                                                }     // if

                                                new File(fn).setLastModified(fd);
                                            }     // if

                                            //
                                            // Increase the count.
                                            //

                                            ++count;

                                            //
                                            // Check if the delete flag is set
                                            // and the addext flag is set.
                                            //

                                            if ((delete) && (addExt)) {

                                                //
                                                // Close the file input stream
                                                // so we can delete it.
                                                //

                                                is.close();
                                                is = null;

                                                //
                                                // Check if the user wants to
                                                // shred it.
                                                //

                                                if (shredPasses > 0) {
                                                    // Shreds the source with the requested number of
                                                    // passes.
                                                    com.brivolor.io.FileUtility.
                                                            shred(files[i],
                                                                  shredPasses,
                                                                  false);
                                                } else {
                                                    com.brivolor.io.FileUtility.
                                                            delete(files[i],
                                                                   false,
                                                                   false);
                                                }     // else

                                            }     // if

                                            //
                                            // Check if the user wants the
                                            // progress outputed.
                                            //

                                            if (outputProgress) {
                                                System.out.println(
                                                        "Encrypted '" +
                                                        files[i].
                                                        getCanonicalPath() +
                                                        "'.");
                                            }     // if
                                        }     // if
                                    } catch (IOException ioe) {
                                        throw new DataResourceException(ioe.
                                                getMessage(), ioe);
                                    }     // catch

                                } catch (FileNotFoundException fe) {
                                    throw new DataResourceException(fe.
                                            getMessage(), fe);
                                }     // catch
                                finally {
                                    try {
                                        if (is != null) {
                                            is.close();
                                        }     // if
                                    } catch (ThreadDeath tt) {
                                        throw tt;
                                    } catch (Throwable t) {
                                        // IGNORE
                                    }     // catch
                                }     // finally

                            }     // if

                        } else {

                            //
                            // Check if the recursive flag is set.
                            //

                            if (recursive) {
                                File[] subs = files[i].listFiles();
                                if (subs != null) {
                                    for (int j = 0; j < subs.length; j++) {

                                        //
                                        // Check if we need to abort.
                                        //

                                        if ((lis != null) && (lis.isStopped())) {
                                            throw new VetoException(
                                                    "Encryption aborted.");
                                        }     // if

                                        //
                                        // Check if we need to pause.
                                        //

                                        if ((lis != null) && (lis.isPaused())) {
                                            boolean bDone = false;
                                            while (!bDone) {
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException ie) {
                                                    throw new DataResourceException(
                                                            ie.getMessage(),
                                                            ie);
                                                }     // catch

                                                //
                                                // Check if its not paused anymore.
                                                //

                                                if (!lis.isPaused()) {
                                                    bDone = true;
                                                    break;
                                                }     // if

                                                //
                                                // Check if we need to abort.
                                                //

                                                if ((lis != null) &&
                                                        (lis.isStopped())) {
                                                    throw new VetoException(
                                                            "Encryption aborted.");
                                                }     // if
                                            }     // while

                                        }     // if
                                        // Recursion keeps multiThreaded, so large subdirectories
                                        // can use threads.
                                        count += encryptFile(subs[j].
                                                getCanonicalPath(), password,
                                                             onlyNonEncFiles,
                                                             addExt, delete,
                                                             outputProgress,
                                                             multiThreaded,
                                                             shredPasses,
                                                             overwrite,
                                                             recursive,
                                                             lis,
                                                             encryptedHeader,
                                                             headerPassword,
                                                             overrideEncryptedFileTimestamp,
                                                             explicitModifiedDate,
                                                             overrideOutputFilePath);
                                    }     // for

                                }     // if

                            }     // if

                        }     // else

                    } catch (ThreadDeath tt) {
                        throw tt;
                    } catch (Throwable t) {
                        try {
                            System.out.println("Error encrypting '" +
                                               files[i].getCanonicalPath() +
                                               "'");
                        } catch (IOException ioe) {
                        }     // catch

                        // Errors are printed per entry, and the count includes only files that
                        // completed.
                        t.printStackTrace();
                    }     // catch

                }     // for

                return (count);
            }     // else

        }     // if

        //
        // Create the streams.
        //

        int count = 0;
        // Single-file path, also reached when a directory was not handled above.
        FileInputStream is = null;
        // A single .esenc file is skipped when onlyNonEncFiles is set.
        if ((f.exists()) && ((!onlyNonEncFiles) || ((onlyNonEncFiles) &&
                                                    (!f.getName().toLowerCase().
                                                     endsWith(".esenc"))))) {
            try {
                is = new FileInputStream(f);
                try {

                    boolean skip = false;

                    //
                    // Build the file name.
                    //

                    String fn = f.getCanonicalPath();
                    // Same output naming as the directory paths.
                    if ((overrideOutputFilePath != null) && (overrideOutputFilePath.length() > 0)) {
                        fn = overrideOutputFilePath + File.separator + f.getName();
                    }     // if

                    // addExt builds "folder/name.esenc".
                    if (addExt) {
                        File par = null;
                        if ((overrideOutputFilePath != null) && (overrideOutputFilePath.length() > 0)) {
                            par = new File(overrideOutputFilePath);
                        } else {
                            par = f.getParentFile();
                        }     // else
                        String parPath = null;
                        if (par == null) {
                            parPath = com.brivolor.io.FileUtility.getWorkingDirectory();
                        } else {
                            parPath = par.getCanonicalPath();
                        }     // else

                        fn = parPath + File.separator + f.getName() +
                                ".esenc";
                    }     // if

                    //
                    // Check if the overwrite flag is not set and the file
                    // exists.
                    //

                    if ((com.brivolor.io.FileUtility.exists(fn)) && (addExt) && (!overwrite)) {
                        skip = true;
                    }     // if

                    //
                    // Check if we are skipping saving the file.
                    //

                    if (!skip) {
                        // fd takes the explicit date up front, but it is applied below only when
                        // the timestamp override is on.
                        long fd = f.lastModified();
                        if (explicitModifiedDate > 0L) {
                            fd = explicitModifiedDate;
                        }     // if

                        FileOutputStream fos = new FileOutputStream(fn);
                        BufferedOutputStream bos = new BufferedOutputStream(
                                fos);
                        // The streams are closed in the finally, so the output is complete before
                        // it is timestamped or the source is deleted.
                        try {
                            encryptDataToStream(is, bos, password,
                                                encryptedHeader,
                                                headerPassword);
                        } finally {
                            try {
                                bos.close();
                            } catch (ThreadDeath tt) {
                                throw tt;
                            } catch (Throwable t) {
                                // IGNORE
                            }     // catch
                            try {
                                fos.close();
                            } catch (ThreadDeath tt) {
                                throw tt;
                            } catch (Throwable t) {
                                // IGNORE
                            }     // catch

                        }     // finally

                        //
                        // Do a check here to see if the flag is set to override
                        // the file timestamp.
                        //

                        if (overrideEncryptedFileTimestamp) {
                            // Applies the source or explicit time to the encrypted file.
                            if (explicitModifiedDate > 0L) {
                                fd = explicitModifiedDate;
                            }     // if

                            new File(fn).setLastModified(fd);
                        }     // if

                        ++count;

                        //
                        // Check if the delete flag is set and the addext flag is set.
                        //

                        if ((delete) && (addExt)) {

                            //
                            // Close the file input stream so we can delete it.
                            //

                            is.close();
                            is = null;

                            //
                            // Check if the user wants to shred it.
                            //

                            if (shredPasses > 0) {
                                // The source is removed only with both delete and addExt set.
                                com.brivolor.io.FileUtility.shred(f,
                                        shredPasses, false);
                            } else {
                                com.brivolor.io.FileUtility.delete(f, false,
                                        false);
                            }     // else

                        }     // if

                        //
                        // Check if the user wants the progress outputed.
                        //

                        if (outputProgress) {
                            System.out.println("Encrypted '" +
                                               f.getCanonicalPath() + "'.");
                        }     // if

                    }     // if

                } catch (IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }     // catch

            } catch (FileNotFoundException fe) {
                throw new DataResourceException(fe.getMessage(), fe);
            }     // catch
            finally {
                try {
                    if (is != null) {
                        is.close();
                    }     // if
                } catch (ThreadDeath tt) {
                    throw tt;
                } catch (Throwable t) {
                    // IGNORE
                }     // catch
            }     // finally

        }     // if

        // Returns 0 or 1 for a single file.
        return (count);
    }     // encryptFile

    /**
     * Decrypts and creates a new file or multiple if a directory is given
     * that has the same name as the original file, but removes '.esenc'
     * from the end.  This would indicate that the original file was
     * encrypted and the pointed file should be a decrypted version of it.
     * This method also, if the removeExt flag is set to true, will remove
     * the extension of '.esenc' from the original file when decrypting it.
     *
     * This method also supports decrypting multiple files in the case of a
     * directory being passed to it.</br></br>
     *
     * @param file
     *   The file or directory to decrypt.
     *
     * @param password
     *   The password needed to decrypt the file.
     *
     * @param onlyEncFiles
     *   The flag to indicate that only encrypted files should be processed.
     *
     * @param removeExt
     *   The flag to indicate the original file has .esenc and the decrypted
     *   file should have it removed.
     *
     * @param outputProgress
     *   The flag to indicate that the progress should be outputed to the
     *   console.
     *
     * @return
     *   Returns the total number of files decrypted.</br></br>
     *
     * @throws DataResourceException
     *   If an IO exception occurs a DataResourceException is thrown with the
     *   original IO exception as the cause.</br></br>
     *
     * @throws VetoException
     *   If the process is stopped, then a VetoException is thrown with a
     *   message stating that the process was aborted.
     */
    public static final int decryptFile(String file, String password, boolean onlyEncFiles, boolean removeExt, boolean outputProgress) throws VetoException, DataResourceException {
        // Defaults: no threads, no opening afterwards, not recursive, no listener and no header
        // password.
        return (decryptFile(file, password, onlyEncFiles, removeExt,
                            outputProgress, false, false, false, null, null));
    }     // decryptFile

    /**
     * Decrypts and creates a new file or multiple if a directory is given
     * that has the same name as the original file, but removes '.esenc'
     * from the end.  This would indicate that the original file was
     * encrypted and the pointed file should be a decrypted version of it.
     * This method also, if the removeExt flag is set to true, will remove
     * the extension of '.esenc' from the original file when decrypting it.
     *
     * This method also supports decrypting multiple files in the case of a
     * directory being passed to it.</br></br>
     *
     * @param file
     *   The file or directory to decrypt.
     *
     * @param password
     *   The password needed to decrypt the file.
     *
     * @param onlyEncFiles
     *   The flag to indicate that only encrypted files should be processed.
     *
     * @param removeExt
     *   The flag to indicate the original file has .esenc and the decrypted
     *   file should have it removed.
     *
     * @param outputProgress
     *   The flag to indicate that the progress should be outputed to the
     *   console.
     *
     * @param multiThreaded
     *   The flag to indicate that if the file is a directory then it should
     *   use multiple threads to process the files.
     *
     * @param shouldOpen
     *   A flag to indicate that after the file(s) are decrypted they should be
     *   opened.
     *
     * @param recursive
     *   A flag specifying if directories should recursively be processed.
     *
     * @param lis
     *   An optional listener to get a progress of the files being processed
     *   and veto out of the loop.  If null its not used.
     *
     * @param headerPassword
     *   The password to use if the header is encrypted with a separate
     *   password.  If the header is not encrypted, or you expect it to not be
     *   encrypted then just leave this blank or null.
     *
     * @return
     *   Returns the total number of files decrypted.</br></br>
     *
     * @throws DataResourceException
     *   If an IO exception occurs a DataResourceException is thrown with the
     *   original IO exception as the cause.</br></br>
     *
     * @throws VetoException
     *   If the lis indicates to stop by the method isStopped() returning true,
     *   then a VetoException is thrown with a message stating that the
     *   process was aborted.
     */
    public static final int decryptFile(String file, String password, boolean onlyEncFiles, boolean removeExt, boolean outputProgress, final boolean multiThreaded, final boolean shouldOpen, final boolean recursive, final FileUtilityListenerInterface lis, final String headerPassword) throws VetoException, DataResourceException {
        // Adds no timestamp override, a fresh output-name list, and no output override.
        return (decryptFile(file, password, onlyEncFiles, removeExt,
                            outputProgress, multiThreaded, shouldOpen,
                            recursive, lis, headerPassword, false,
                            new ArrayList(), null));
    }     // decryptFile


  /**
   * Decrypts a file, or each entry of a directory, into a name without .esenc when removeExt is
   * set. Output is written first to a .part file, which is moved onto the target only after
   * decryption. Each output name is added to outputFileNames, and the method returns the number of
   * files decrypted.
   */
  public static final int decryptFile( String file , String password , boolean onlyEncFiles , boolean removeExt , 
		boolean outputProgress , boolean multipleThreads , boolean openAfter , boolean recursive , 
		FileUtilityListenerInterface lis , String headerPassword , boolean overrideEncryptedFileTimestamp , 
		final ArrayList outputFileNames , String overrideOutputPath ) 
		throws VetoException , DataResourceException
  {
	int count = 0; 
	// Matches the 16-thread layout used by encryptFile.
	final int threads = 16; 
  	File f = new File( file );
  	if( f.isDirectory() )
  	{
  	  File [] fs = f.listFiles();
	  // Threads are used only for more than 16 entries.
	  if( multipleThreads && fs.length > threads )
	  {
	  	final IntValue iv = new IntValue( 0 );
		Thread [] tds = new Thread[threads]; 
		HashMap hm = new HashMap();
		for( int z = 0 ; z < tds.length ; ++z )
		{
		  if( lis != null && lis.isStopped() )
		  {
		    throw new VetoException( "Decryption aborted." );
		  }
		  if( lis != null && lis.isPaused() )
		  {
			while( true )
			{
	  		  try
			  { 
			    Thread.sleep(1000); 
			  }
			  catch( InterruptedException ie )
			  {
		  	    throw new DataResourceException( ie.getMessage() , ie ); 
			  }
			  
			  if( !lis.isPaused() )
			  { break; }
			  
			  if( lis.isStopped() )
  		      { throw new VetoException( "Decryption aborted." ); }
			}
		  }
		  // Each thread gets its own slice of the listing; the last one also takes the remainder.
		  final int pos = z;
		  final ArrayList mine = new ArrayList();
		  // For example, 33 entries give recs 2, threads 0 to 14 take two each, and thread 15
		  // takes indices 30 to 32.
		  int recs = fs.length/tds.length;
		  int stop = (recs)*pos + recs;
		  if( z == tds.length - 1 && stop < fs.length )
		  { stop = fs.length; }
		  for( int x = ((recs)*pos) ; x < stop && x <= fs.length; ++x )
		  { if( !hm.containsKey( fs[x] )){ mine.add( fs[x] ); hm.put( fs[x] , fs ); } }
		  // Each worker handles its own slice and adds to iv under its lock.
		  tds[z] = new Thread()
		  {
			public void run()
			{
			  int count = 0; 
			  File [] myFiles = (File[])(mine.toArray( new File[0] ));
			  for( int i = 0 ; i < myFiles.length ; ++i )
			  {
			    if( lis != null && lis.isStopped() )
				{
			      return;
				}
			    if( lis != null && lis.isPaused() )
			    {
				  while( true )
				  {
		  			try
					{ 
			      	  Thread.sleep(1000); 
					}
					catch( InterruptedException ie )
					{
		  			  return; 
					}
			  
					if( !lis.isPaused() )
					{ break; }
					
					  if( lis.isStopped() )
  				      { return; }
				  }
			    }
			    try
			    {
				  FileInputStream is = null;
				  if( myFiles[i].isDirectory() && myFiles[i].exists() )
				  {
					if( recursive )
					{
					  File [] subs = myFiles[i].listFiles();
					  if( subs != null )
					  {
				        for( int subIndex = 0 ; subIndex < subs.length ; ++subIndex )
					    {
			              if( lis != null && lis.isStopped() )
						  {
			                return;
						  }
			              if( lis != null && lis.isPaused() )
			              {
						    while( true )
						    {
		  					  try
							  { 
			      				Thread.sleep(1000); 
							  }
							  catch( InterruptedException ie )
							  {
		  						return; 
							  }
			  
							  if( !lis.isPaused() )
							  { break; }
							
					  		  if( lis.isStopped() )
  				      		  { return; }
						    }
			              }
					      // Nested directories inside a worker run single-threaded and share the
					      // same output-name list.
					      int rcount = decryptFile( subs[subIndex].getCanonicalPath() , password , onlyEncFiles , 
						  	removeExt , outputProgress , false , openAfter , recursive , lis , 
							headerPassword , overrideEncryptedFileTimestamp , outputFileNames , 
							overrideOutputPath );
					      count += rcount;
					      // rcount is added to the shared counter under the iv lock.
					      synchronized( iv )
						  { 
					        int v = iv.getValue();
					        v += rcount;
					        iv.setValue( v ); 
						  }
					    }
					  }
					}
				  }
				  else if( myFiles[i].exists() && 
				  	( (!onlyEncFiles) || (onlyEncFiles && myFiles[i].getName().toLowerCase().endsWith( ".esenc")) ))
				  {
				  	try
					{
					  // The encrypted file's timestamp, applied to the output when timestamps are
					  // preserved.
					  long fd = myFiles[i].lastModified();
				  	  is = new FileInputStream( myFiles[i] );
				  	  BufferedInputStream bis = new BufferedInputStream( is );
					  try
					  {
					  	String fn = myFiles[i].getCanonicalPath();
						// Without removeExt, fn is the encrypted file's own path, so the decrypted
						// result replaces it when the .part file is moved.
						if( removeExt && myFiles[i].getName().toLowerCase().endsWith( ".esenc") )
						{
						  File par = myFiles[i].getParentFile(); 
						  String parPath = null; 
						  if( par == null )
						  {
						  	parPath = FileUtility.getWorkingDirectory();
						  }
						  else
						  {
						  	parPath = par.getCanonicalPath();
						  }
						  fn = parPath + File.separator + 
						    myFiles[i].getName().substring( 0 , myFiles[i].getName().length() - ( ".esenc").length() );
						}
						// An override folder keeps only the file name.
						if( overrideOutputPath != null && overrideOutputPath.length() > 0 )
						{
						  File nf = new File( fn );
						  String nn = nf.getName();
						  fn = overrideOutputPath + File.separator + nn;
						}
					  	// written beside the output first, so a wrong password leaves an existing file as it is
					  	FileOutputStream fos = new FileOutputStream( fn + ".part" );
					  	BufferedOutputStream bos = new BufferedOutputStream( fos );
					  	boolean done = false;
					  	try
						{
					  	  decryptDataToStream( bis , bos , password , 
							0 , headerPassword );
						  // outputFileNames is shared among workers, so it is updated under its
						  // own lock.
						  synchronized( outputFileNames )
						  { outputFileNames.add( fn ); }
						  done = true;
					  	}
					  	finally
					  	{
					  	  try
						  { bos.close(); }
						  catch( ThreadDeath tdd )
						  { throw tdd; }
						  catch( Throwable t )
						  {}
					  	  try
						  { fos.close(); }
						  catch( ThreadDeath tdd )
						  { throw tdd; }
						  catch( Throwable t )
						  {}
						  // On failure the .part file is deleted and the exception continues, so
						  // the move below never runs.
						  if( !done )
						  { new File( fn + ".part" ).delete(); }
					  	}
						// The move replaces any existing target only after a complete decryption.
						java.nio.file.Files.move( new File( fn + ".part" ).toPath(), new File( fn ).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING );
						// The output receives the encrypted file's modification time.
						if( overrideEncryptedFileTimestamp )
						{ new File( fn ).setLastModified( fd ); }
					  	if( outputProgress )
  					  	{
  						  System.out.println( "Decrypted '"+myFiles[i].getCanonicalPath()+"'." );
  					  	}
						// Opens the decrypted file with the desktop's default application.
						if( openAfter )
						{
						  Desktop.getDesktop().open( new File( fn ) );
						}
				      	// Counts a decrypted file under the iv lock.
				      	synchronized( iv )
					  	{ 
					      int v = iv.getValue();
					      ++v;
					      iv.setValue( v ); 
					  	}
					  }
	      	  		  catch( IOException ioe )
					  {
		    		    throw new DataResourceException( ioe.getMessage() , ioe ); 
     		  		  }
				  	}
    			  	catch( FileNotFoundException fe )
				  	{
        		  	  throw new DataResourceException( fe.getMessage() , fe ); 
				  	}
				  	finally
				  	{
		        	  try
					  { is.close(); }
					  catch( ThreadDeath tdd )
					  { throw tdd; }
					  catch( Throwable t )
					  {}
					}
				  }
			    }
			    catch( ThreadDeath tdd )
			    {
			      throw tdd;
			    }
			    catch( Throwable t )
			    {
				  // Errors are printed per file and the worker moves on.
				  try
				  {
			        System.out.println( "Error decrypting '"+myFiles[i].getCanonicalPath()+"'" );
				  }
				  catch( IOException ioe ){}
			      t.printStackTrace();
			    }
			  }
			}
		  };
		}
	    for( int z = 0 ; z < tds.length ; ++z )
		{
		  tds[z].start();
		}
		// Polls every 100 ms until all workers have ended.
		while( true )
		{
		  int tc = 0;
		  for( int z = 0 ; z < tds.length ; ++z )
	      { if( !tds[z].isAlive() ){ ++tc; } }
		  if( tc == tds.length )
		  { break; }
		  try
		  {
		    Thread.sleep( 100 );
		  }
		  catch( InterruptedException ie )
		  {
			throw new DataResourceException( ie.getMessage() , ie ); 
		  }
		}
		// Returns the combined count from all workers.
		return iv.getValue();
	  }
	  // Single-thread path.
	  for( int i = 0 ; i < fs.length ; ++i )
	  {
        if( lis != null && lis.isStopped() )
	    {
          throw new VetoException( "Decryption aborted." );
	    }
	    if( lis != null && lis.isPaused() )
	    {
		  while( true )
		  {
  	        try
	        { 
	          Thread.sleep(1000); 
	        }
		    catch( InterruptedException ie )
  	        {
     	      throw new DataResourceException( ie.getMessage() , ie ); 
		    }
  	  
		    if( !lis.isPaused() )
		    { break; }
			  
			if( lis.isStopped() )
  	        { throw new VetoException( "Decryption aborted." ); }
		  }
	    }
	  	// InterruptedException from the pause loop below is turned into a DataResourceException by
	  	// the catch at the end.
	  	try
		{
		  FileInputStream is = null;
		  if( fs[i].isDirectory() && fs[i].exists() )
		  {
		  	if( recursive )
		  	{
			  File [] subs = fs[i].listFiles();
			  if( subs != null )
			  {
		        for( int subIndex = 0 ; subIndex < subs.length ; ++subIndex )
		        {
                  if( lis != null && lis.isStopped() )
			      {
                    throw new VetoException( "Decryption aborted." );
			      }
                  if( lis != null && lis.isPaused() )
                  {
 	                while( true )
 	                {
						// This sleep is not guarded inside the loop; an interrupt goes to the
						// InterruptedException catch.
						Thread.sleep(1000); 
  		  	
						if( !lis.isPaused() )
						{ break; }
			  			
  	 	                if( lis.isStopped() )
 	                    { throw new IOException( "Decryption aborted." ); }
 		 			}
	              }
		          // Recursion keeps multipleThreads for subdirectories.
		          count += decryptFile( subs[subIndex].getCanonicalPath() , password , onlyEncFiles , 
				  	removeExt , outputProgress , multipleThreads , openAfter , recursive , lis , headerPassword , 
					overrideEncryptedFileTimestamp , outputFileNames , overrideOutputPath );
		        }
			  }
		  	}
		  }
		  else if( fs[i].exists() && 
		  	( (!onlyEncFiles) || (onlyEncFiles && fs[i].getName().toLowerCase().endsWith( ".esenc")) ))
		  {
		  	  try
			  {
				long fd = fs[i].lastModified();
			  	is = new FileInputStream( fs[i] );
			  	BufferedInputStream bis = new BufferedInputStream( is );
			  	try
			  	{
			  	  String fn = fs[i].getCanonicalPath();
				  // Output naming is the same as in the worker path.
				  if( removeExt && fs[i].getName().toLowerCase().endsWith( ".esenc") )
				  {
					File par = fs[i].getParentFile(); 
					String parPath = null; 
					if( par == null )
					{
					  parPath = FileUtility.getWorkingDirectory();
					}
					else
					{
					  parPath = par.getCanonicalPath();
					}
					fn = parPath + File.separator + 
					  fs[i].getName().substring( 0 , fs[i].getName().length() - ( ".esenc").length() );
				  }
				if( overrideOutputPath != null && overrideOutputPath.length() > 0 )
				{
				  File nf = new File( fn );
				  String nn = nf.getName();
				  fn = overrideOutputPath + File.separator + nn;
				}
			  	  // written beside the output first, so a wrong password leaves an existing file as it is
			  	  FileOutputStream fos = new FileOutputStream( fn + ".part" );
			  	  BufferedOutputStream bos = new BufferedOutputStream( fos );
			  	  boolean done = false;
			  	  try
			  	  {
			  	    decryptDataToStream( bis , bos , password , 
					  0 , headerPassword );
			  		  synchronized( outputFileNames )
			  		  { outputFileNames.add( fn ); }
			  		  done = true;
			  	  }
			  	  finally
			  	  {
			  	    try
					{ bos.close(); }
					catch( ThreadDeath tdd )
					{ throw tdd; }
					catch( Throwable t )
					{}
			  	    try
					{ fos.close(); }
					catch( ThreadDeath tdd )
					{ throw tdd; }
					catch( Throwable t )
					{}
					if( !done )
					{ new File( fn + ".part" ).delete(); }
			  	  }
				// Reached only after a successful decryption, because a failure propagates out of
				// the finally.
				java.nio.file.Files.move( new File( fn + ".part" ).toPath(), new File( fn ).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING );
				if( overrideEncryptedFileTimestamp )
				{ new File( fn ).setLastModified( fd ); }
			  	  if( outputProgress )
			  	  {
			  		System.out.println( "Decrypted '"+fs[i].getCanonicalPath()+"'." );
			  	  }
				if( openAfter )
				{
				  Desktop.getDesktop().open( new File( fn ) );
				}
			  	}
	      		catch( IOException ioe )
			  	{
		    	  throw new DataResourceException( ioe.getMessage() , ioe ); 
     		  	}
			  }
    		  catch( FileNotFoundException fe )
			  {
        		throw new DataResourceException( fe.getMessage() , fe ); 
			  }
			  finally
			  {
		          try
		 	      { is.close(); }
		          catch( ThreadDeath tdd )
		          { throw tdd; }
		          catch( Throwable t )
		          {}
		      }
		  	  // Reached only when no exception occurred, so failures are not counted.
		  	  ++count;
		  }
		}
		catch( ThreadDeath tdd )
		{
		  throw tdd;
		}
		catch( InterruptedException ie )
		{
	      throw new DataResourceException( "Decryption thread interruped: " + ie.getMessage() , ie ); 
		}
		catch( Throwable t )
		{
		  try
		  {
		    System.out.println( "Error decrypting '"+fs[i].getCanonicalPath()+"'" );
		  }
		  catch( IOException ioe ){}
		  t.printStackTrace();
		}
	  }
  	}
	else
	{
	  // Single-file path; the file must exist, and end in .esenc when onlyEncFiles is set.
	  FileInputStream is = null;
	  String n = f.getName();
	  boolean end = n.toLowerCase().endsWith( ".esenc");
	  // Other files return 0 without error.
	  if( f.exists() && 
	  	( (!onlyEncFiles) || (onlyEncFiles && end) ))
	  {
	  	  try
		  {
	  	    is = new FileInputStream( f );
			long fd = f.lastModified();
	  	    BufferedInputStream bis = new BufferedInputStream( is );
	  	    try
			{
		  	  String fn = f.getCanonicalPath();
			  // Strips .esenc only when removeExt is set.
			  if( removeExt && f.getName().toLowerCase().endsWith( ".esenc") )
			  {
				File par = f.getParentFile(); 
				String parPath = null; 
				if( par == null )
				{
				  parPath = FileUtility.getWorkingDirectory();
				}
				else
				{
				  parPath = par.getCanonicalPath();
				}
				fn = parPath + File.separator + 
				  f.getName().substring( 0 , f.getName().length() - ( ".esenc").length() );
			  }
				if( overrideOutputPath != null && overrideOutputPath.length() > 0 )
				{
				  File nf = new File( fn );
				  String nn = nf.getName();
				  fn = overrideOutputPath + File.separator + nn;
				}
		  	  // written beside the output first, so a wrong password leaves an existing file as it is
		  	  FileOutputStream fos = new FileOutputStream( fn + ".part" );
		  	  // bos stays null until created inside the try, so the catch can tell whether to
		  	  // close it.
		  	  BufferedOutputStream bos = null;
		  	  try
		  	  {
		  	    bos = new BufferedOutputStream( fos );
		  	    decryptDataToStream( bis , bos , password , 
				  0 , headerPassword );
					synchronized( outputFileNames )
					{ outputFileNames.add( fn ); }
		  	  }
			  catch( DataResourceException ex )
			  {
			    String m = ex.getMessage();
				// A padding message means a wrong password or damaged data. The .part file is
				// removed and a clearer message thrown.
				if( m != null && m.toLowerCase().indexOf( "not properly padded") >= 0 )
				{
		  		  if( bos != null )
				  {
		  			bos.close();
          			bos = null;
		  		  }
		  		  if( fos != null )
				  {
		  			fos.close();
          			fos = null;
		  		  }
		          try
				  {
            		FileUtility.delete( fn + ".part" , false , false );
		  		  }
		  		  catch( Exception e)
				  {}
				  throw new DataResourceException( 
				  	"The provided password is either incorrect, or the file is corrupted." , ex );
				}
			  }
		  	  finally
		  	  {
		  	    try
				{ if( bos != null ){ bos.close(); } }
				catch( ThreadDeath tdd )
				{ throw tdd; }
				catch( Throwable t )
				{}
		  	    try
				{ if( fos != null ){ fos.close(); } }
				catch( ThreadDeath tdd )
				{ throw tdd; }
				catch( Throwable t )
				{}
		  	  }
			// Replaces the target only after decryption has written the .part file.
			java.nio.file.Files.move( new File( fn + ".part" ).toPath(), new File( fn ).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING );
			if( overrideEncryptedFileTimestamp )
			{ new File( fn ).setLastModified( fd ); }
		  	  if( outputProgress )
		  	  {
		  		System.out.println( "Decrypted '"+f.getCanonicalPath()+"'." );
		  	  }
			if( openAfter )
			{
				Desktop.getDesktop().open( new File( fn ) );
			}
			}
      		catch( IOException ioe )
		  	{
	    	  throw new DataResourceException( ioe.getMessage() , ioe ); 
     	  	}
	  	  }
    	  catch( FileNotFoundException fe )
		  {
           	throw new DataResourceException( fe.getMessage() , fe ); 
		  }
		  finally
		  {
	        try
	 	    { is.close(); }
	        catch( ThreadDeath tdd )
	        { throw tdd; }
	        catch( Throwable t )
	        {}
	  	  }
	  	  // Counts the file once the move, timestamp and optional open have finished.
	  	  ++count;
	  }
  	}
	return count;
  }
  

  /**
   * Null input returns null instead of an object.
   */
  public static final SelfDecrypter encrypt( byte [] bytes ) throws DataResourceException
  {
  	if( bytes == null )
	{ return null; }
  	// Uses the weak XOR, so the contents are obscured rather than password-protected.
  	byte [] enc = encryptDataWeak( bytes );
  	return new SelfDecrypter( enc );
  }
  
  

  /**
   * Serializes with SerialUtility, then obscures the bytes with the weak XOR.
   */
  public static final SelfDecrypter encrypt( Serializable object ) throws DataResourceException
  {
  	try
	{ 
      byte [] so = SerialUtility.serialize( object );
	  return encrypt( so );
	}
	catch( DataResourceException des )
	{
	  // DataResourceException passes through unchanged, and other failures are wrapped.
	  throw des;
	}
	catch( ThreadDeath tdd )
	{
	  throw tdd;
	}
    catch( Throwable t )
    { 
      throw new DataResourceException( t.getMessage() , t ); 
    }
  }
  
  

  /**
   * XOR with the same key byte is its own inverse, so obscuring again restores the bytes.
   */
  public static final byte [] decryptWeak( byte [] bytes ) throws DataResourceException
  {
    return encryptDataWeak( bytes );
  }
  
  

  /**
   * A null argument throws NullPointerException, as the throws clause declares.
   */
  public static byte [] decrypt( SelfDecrypter encryptedObject )
  	throws IOException , NullPointerException , DataResourceException
  {
  	return encryptedObject.decryptSelf();
  }
  
  
  
  /**
   * Probes key sizes by encrypting a short test value, returning 256 if a 32-character key works,
   * 128 if a 16-character key works, and otherwise 0.
   */
  public static int getMaxEncryptionBits() throws DataResourceException
  {
  	byte [] res = null; 
	int bytes = 32; // 256 bit.
	try
	{
  	  // The test password is padded to exactly that many characters, so the AES key is exactly
  	  // that many bytes.
  	  res = encryptData( "test".getBytes() , "test" , bytes );
	  if( res != null && res.length > 0 )
	  { return bytes*8; }
	}
	catch( ThreadDeath tdd )
	{
	  throw tdd;
	}
	catch( Throwable t )
	{
	  // 256 bit not allowed.
	}
	// Reached when the 256-bit attempt threw or returned nothing.
	bytes = 16; // 128 bit.
	try
	{
  	  res = encryptData( "test".getBytes() , "test" , bytes );
	  if( res != null && res.length > 0 )
	  { return bytes*8; }
	}
	catch( ThreadDeath tdd )
	{
	  throw tdd;
	}
	catch( Throwable t )
	{
	  // 128 bit not allowed.
	}
	// Zero means neither key size could encrypt.
	return 0;
  }
  
  

  /**
   * The bytes are deserialized with SerialUtility; wrapped errors keep their cause.
   */
  public static Serializable decryptAsObject( SelfDecrypter encryptedObject )
  	throws DataResourceException
  {
  	try
	{
  	  byte [] ba = encryptedObject.decryptSelf();
	  // The decrypted bytes must form a serialized object, or deserialization fails.
	  return SerialUtility.deserialize( ba );
	}
	catch( DataResourceException des )
	{
	  throw des;
	}
	catch( ThreadDeath tdd )
	{
	  throw tdd;
	}
    catch( Throwable t )
    { 
      throw new DataResourceException( t.getMessage() , t ); 
    }
  }
  
  
  
  /**
   * A modal lock file newer than expireTime means another prompt is still open. An expired file is
   * deleted and reported as not running, and expireTime of zero or less disables the check.
   */
  private static boolean isOtherRunning( String mode , String sessionDirectory , long expireTime )
	throws DataResourceException
  {
  	if( expireTime <= 0 )
	{ return false; }
  	// For example, mode "encrypt" uses "encryptmodal.estmp" in the session directory.
  	String fp = sessionDirectory + File.separator + mode + "modal.estmp";
	File f = new File( fp );
	if( f.exists() )
	{
	  long fileMod = f.lastModified();
	  long now = System.currentTimeMillis();
	  // A file touched at time t with expireTime 900,000 counts as running until t + 900,000 ms.
	  if( now >= (fileMod+expireTime) )
	  {
		// Expired.
	    try
	    {
	      // Deletion errors are ignored; the lock is reported as free either way.
	      FileUtility.delete( f , false , false );
	    }
	    catch( ThreadDeath death )
	    {
		  // Do nothing.
	    }
		catch( Throwable t )
		{}
	    return false;
	  }
	  // Still running.
	  return true;
	}
	return false;
  }
  
  
  
  /**
   * Writes the lock file only when it is absent. Returns true when this call wrote it, and false
   * when it already existed or the write failed.
   */
  private static boolean writeModal( String mode , String sessionDirectory ) throws DataResourceException
  {
  	String fp = sessionDirectory + File.separator + mode + "modal.estmp";
	File f = new File( fp );
	byte [] bs = " ".getBytes();
	// The file holds a single space; only its presence and timestamp matter.
	if( !f.exists() )
	{
  	  try
	  {
    	FileUtility.write( f , bs );
	  }
      catch( IOException e )
      {
	    return false;
      }
	  return true;
	}
	return false;
  }
  
  
  
  /**
   * Returns true only when an existing lock file was deleted.
   */
  private static boolean removeModal( String mode , String sessionDirectory ) throws DataResourceException
  {
  	String fp = sessionDirectory + File.separator + mode + "modal.estmp";
	File f = new File( fp );
	if( f.exists() )
	{
  	  try
	  {
    	FileUtility.delete( f , false , false );
	  }
      catch( IOException e )
      {
	    return false;
      }
	  return true;
	}
	return false;
  }
  
  
  
  /**
   * Shreds the encrypt and decrypt session files when expireTime is zero or less, or when they are
   * older than expireTime. These are mode + ".estmp", not the modal lock files.
   */
  public static void removeExpiredSessions( String sessionDirectory , long expireTime )
	throws DataResourceException
  {
  	String mode = "encrypt";
  	// For example, "encrypt.estmp" in the session directory.
  	String fp = sessionDirectory + File.separator + mode + ".estmp";
	File f = new File( fp );
	if( f.exists() )
	{
	  long fileMod = f.lastModified();
	  long now = System.currentTimeMillis();
	  // Zero or negative expireTime removes the file whatever its age.
	  if( expireTime <= 0 || now >= (fileMod+expireTime) )
	  {
		// Expired.
	    try
	    {
	      FileUtility.shred( f );
	    }
	    catch( IOException e )
		{}
	  }
	}
  	// The same check runs for the decrypt session file.
  	mode = "decrypt";
  	fp = sessionDirectory + File.separator + mode + ".estmp";
	f = new File( fp );
	if( f.exists() )
	{
	  long fileMod = f.lastModified();
	  long now = System.currentTimeMillis();
	  if( expireTime <= 0 || now >= (fileMod+expireTime) )
	  {
		// Expired.
	    try
	    {
	      FileUtility.shred( f );
	    }
	    catch( IOException e )
		{}
	  }
	}
  }
  
  
  
  /**
   * Shreds a session file; returns true only if it existed and was shredded.
   */
  private static boolean removeSession( String mode , String sessionDirectory )
	throws DataResourceException
  {
  	String fp = sessionDirectory + File.separator + mode + ".estmp";
	File f = new File( fp );
	if( f.exists() )
	{
  	  try
	  {
	    FileUtility.shred( f );
	  }
      catch( IOException e )
      {
	    return false;
      }
	  return true;
	}
	return false;
  }


	/**
	 * Stores a prompted password encrypted in mode.estmp. The key is built from "es", the mode,
	 * the write time and an MD5 of the expanded host-address and user-name text; the header
	 * password is the write time, so getSession can rebuild both from the file's modification
	 * time.
	 */
	private static boolean writeSession( String mode , String sessionDirectory , String session , ArrayList monitorThread , long expireTime ) throws DataResourceException
	{
		String fp = sessionDirectory + File.separator + mode + ".estmp";
		
		File f = new File( fp );
		
		try
		{
			
			// A monitor starts only when the file did not exist before and expiry is positive, so
			// rewriting a session does not start a second one.
			boolean startMonitor = false;
			if ( f.exists() == false )
			{
				if ( expireTime > 0L )
				{
					startMonitor = true;
				}
			}
			
			final long now0 = System.currentTimeMillis();
			
			String sysVal = "";
			
			// StringValue expands the placeholders into machine-specific text that becomes part of
			// the key.
			sysVal = StringValue.expandString( "%host.address%" + "%user.name%" );
			try
			{
				// If the digest fails, the expanded text itself is used.
				sysVal = MD5SumUtility.getSum( sysVal.getBytes() );
			}
			catch ( Exception e )
			{
			
			}
			
			// "es" plus a four- or seven-letter mode plus a 13-digit millisecond time is 19 or 22
			// characters, so only the first 10 or 13 characters of the machine value fit before
			// the 32-character cut.
			String key = "es" + mode + String.valueOf( now0 ) + sysVal;
			
			if ( key.length() > 32 )
			{
				key = key.substring( 0 , 32 );
			}
			
			
			// The write time doubles as the header password, so the header is encrypted. When the
			// key already has 32 characters, adding it and cutting to 32 leaves the body key
			// unchanged.
			String hp = String.valueOf( now0 );
			
			InputStream is = new ByteArrayInputStream( session.getBytes() );
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			// Writes the ES format with an encrypted header into memory before saving.
			encryptDataToStream( is , os , key , true , hp );
			
			// Overwrites any earlier session file.
			FileUtility.write( f , os.toByteArray() );
			// The modification time is set to the time used in the key. getSession reads it back,
			// so changing the file's timestamp any other way makes the stored password unreadable.
			f.setLastModified( now0 );
			
			final long start = now0;
			
			if ( startMonitor )
			{
				// removes the session file once it has not been touched for expireTime
				Thread tdmon = new Thread()
				{
					// myStart tracks the last modification time seen, so a rewrite restarts the
					// expiry period.
					private long myStart = start;
					
					public void run()
					{
						while ( true )
						{
							try
							{
								// A deleted file ends the monitor.
								if ( f.exists() == false )
								{
									//f was deleted,  this session is done
									return;
								}
								else if ( f.lastModified() != myStart )
								{
									//f was touched!
									myStart = f.lastModified();
								}
							}
							catch ( Exception ex )
							{
								return;
							}
							
							final long now = System.currentTimeMillis();
							// For example, expireTime 900,000 and myStart t shreds the file once
							// the clock reaches t + 900,000.
							if ( now >= expireTime + myStart )
							{
								// timed out, shred the session file
								
								try
								{
									// If shredding fails, a plain delete is tried; either way the
									// monitor ends.
									FileUtility.shred( f );
								}
								catch ( Exception ex )
								{
									try
									{
										FileUtility.delete( f , false , true );
									}
									catch ( Exception e )
									{
									
									}
								}
								return;
							}
							
							try
							{
								// Checks every ten seconds, so removal can lag expiry by up to ten
								// seconds.
								Thread.sleep( 10000L ); // Ten seconds
							}
							catch ( InterruptedException ie )
							{
								return;
							}
							catch ( Exception ex )
							{
								ex.printStackTrace();
								return;
							}
						}
					}
					
				};
				
				// The thread is handed to the caller, which can wait for it with waitOnMonitor.
				monitorThread.add( tdmon );
				
				tdmon.start();
				
			}
			
			// True once the file is written; only an IOException gives false.
			return true;
			
		}
		catch ( IOException e )
		{
		
		}
		
		return false;
	}
	
	/**
	 * Returns the stored session password while the file is younger than expireTime. An expired
	 * file is deleted and gives null, and expireTime of zero or less also gives null.
	 */
	private static String getSession( String mode , String sessionDirectory , long expireTime ) throws DataResourceException
	{
		if ( expireTime <= 0L )
		{
			return null;
		}
		
		String fp = sessionDirectory + File.separator + mode + ".estmp";
		File f = new File( fp );
		if ( f.exists() )
		{
			long fileMod = f.lastModified();
			long now = System.currentTimeMillis();
			
			// For example, a file written at t with expireTime 900,000 is readable until t +
			// 900,000.
			if ( now >= fileMod + expireTime )
			{
				try
				{
					FileUtility.delete( f , false , false );
				}
				catch ( ThreadDeath td )
				{
				}
				catch ( Throwable e )
				{
				}
				
				return null; // expired
			}
			
			try
			{
				// The whole file is read; session files are small.
				byte[] bs = FileUtility.read( f );
				
				String sysVal = "";
				
				sysVal = StringValue.expandString( "%host.address%" + "%user.name%" );
				try
				{
					sysVal = MD5SumUtility.getSum( sysVal.getBytes() );
				}
				catch ( Exception e )
				{
				
				}
				
				// Rebuilds the key exactly as writeSession did, using the file's modification time
				// in place of the write time.
				String key = "es" + mode + String.valueOf( f.lastModified() ) + sysVal;
				
				if ( key.length() > 32 )
				{
					key = key.substring( 0 , 32 );
				}
				
				// The header password is the same modification-time string.
				String hp = String.valueOf( f.lastModified() );
				
				InputStream is = new ByteArrayInputStream( bs );
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// pbe 1 limits chunks, but a small session file is decrypted completely. A wrong
				// key throws DataResourceException, which is passed on to the caller.
				decryptDataToStream( is , os , key , 1 , hp );
				
				bs = os.toByteArray();
				
				// Decoded with the default charset, matching getBytes in writeSession.
				String s = new String( bs );
				
				return s;
			}
			catch ( IOException ioe )
			{
				try
				{
					FileUtility.delete( f , false , false );
				}
				catch ( ThreadDeath td )
				{
				}
				catch ( Throwable e )
				{
				}
				
				return null; // didn't decrypt, probably messed up file
			}
		}
		else
		{
			return null;
		}
	}
	
	
	/**
	 * Uses the default title.
	 */
	public static String promptForEncryptionPassword() throws VetoException , DataResourceException
	{
		return promptForEncryptionPassword( null , "ES Encryption" );
	}
	
	public static String promptForEncryptionPassword( final String fileName , String title ) throws VetoException , DataResourceException
	{
		// Defaults: verify on, scrambled on, sessions on with a 15-minute expiry (900,000 ms), and
		// fresh option and monitor lists.
		return promptForEncryptionPassword( fileName , title , true , new HashMap() , null , true , true , null , 15 * 60 * 1000L , new ArrayList() );
	}
	
	/**
	 * Shows a modal dialog for a password; with verify set it asks for confirmation and an
	 * optional extra header password, and enforces a 32-character limit. Chosen check-box options
	 * are copied into options, and with session on a recent password is pre-filled from the
	 * session file and a new one saved. Returns null on cancel.
	 */
	public static String promptForEncryptionPassword( final String fileName , String title , boolean verify , HashMap options , String type , boolean scrambled , boolean session , String sessionDirectory , long expireTime , ArrayList monitorThread ) throws VetoException , DataResourceException
	{
		// clears the clipboard every 10ms while it holds an image, until the prompt is done
		
		final BooleanValue stop = new BooleanValue( false );
		
		Thread clipboardClearing = new Thread()
		{
			public void run()
			{
				while ( stop.getValue() == false )
				{
					try
					{
						Thread.sleep( 10 );
					}
					catch ( ThreadDeath tdd )
					{
						throw tdd;
					}
					catch ( InterruptedException ie )
					{
						return;
					}
					catch ( Throwable t )
					{
					}
					
					try
					{
						if ( ClipboardUtility.containsImage() )
						{
							ClipboardUtility.clearClipboard();
						}
					}
					catch ( ThreadDeath tdd )
					{
						throw tdd;
					}
					catch ( Throwable t )
					{
					}
				}
			}
		};
		// stop is set in the outer finally, so the clearing thread ends whenever this method
		// returns or throws.
		clipboardClearing.start();
		
		try
		{
			String pwd = null;
			
			JCheckBox cbOpt1 = null;
			JCheckBox opt2 = null;
			JCheckBox opt3 = null;
			JTextField opt4 = null;
			JLabel opt4l = null;
			
			boolean waitForOther = false;
			boolean wroteModal = false;
			
			// The mode names both the session file and the modal lock file.
			String mode = "encrypt";
			
			if ( verify == false )
			{
				// prompt for decrypt
				mode = "decrypt";
			}
			
			// A non-positive expiry clears any stored session before prompting.
			if ( expireTime <= 0L && session )
			{
				removeSession( mode , sessionDirectory );
			}
			
			try
			{
				// With sessions on, the method waits for other prompts and reads any stored
				// password first.
				if ( session )
				{
					
					// Waits in 100 ms steps while another prompt's lock is fresh, then takes the
					// lock and reads the stored session.
					while ( true )
					{
						// An expiry of zero or less always reports no other prompt.
						waitForOther = isOtherRunning( mode , sessionDirectory , expireTime );
						
						if ( waitForOther == false )
						{
							boolean res = writeModal( mode , sessionDirectory );
							
							if ( res == false )
							{
								if ( waitForOther )
								{
									continue;
								}
							}
							else
							{
								// This is the first running
								
								wroteModal = true;
							}
						}
						else
						{
							// another prompt is already open, wait 1/10 second for change
							try
							{
								Thread.sleep( 100 ); // 1/10 second
								continue;
							}
							catch ( ThreadDeath tdd )
							{
								throw tdd;
							}
							catch ( Throwable t )
							{
							}
						}
						
						try
						{
							// A stored password only pre-fills the fields below; the dialog is
							// still shown.
							pwd = getSession( mode , sessionDirectory , expireTime );
							break;
						}
						catch ( DataResourceException dre )
						{
							String m = dre.getMessage();
							if ( m != null )
							{
								// the password from the previous session was invalid
								if ( m.toLowerCase().indexOf( "given final block not properly padded" ) >= 0 )
								{
									Engine.log( "Session password is invalid for '" + sessionDirectory + "'" );
									removeSession( mode , sessionDirectory );
									break;
								}
							}
							// Other session errors end the prompt with that exception.
							throw dre;
						}
					}
				}
				
				
				// The dialog is rebuilt on every pass, so a retry starts with empty fields.
				while ( true )
				{
					
					// The option values are the button labels, compared below to identify OK.
					JOptionPane c = new JOptionPane();
					String[] buttons = { "Ok" , "Cancel" };
					c.setOptions( buttons );
					
					JPanel topinst = new JPanel();
					topinst.setLayout( new BorderLayout() );
					
					JPanel top = new JPanel();
					top.setLayout( new BorderLayout() );
					
					String verb = "Please provide the password to encrypt ";
					
					if ( verify == false )
					{
						verb = "Please provide the password to decrypt ";
					}
					
					if ( fileName == null )
					{
						verb += "the file(s).";
					}
					else
					{
						verb += fileName;
					}
					
					JLabel topi = new JLabel( verb );
					JLabel boti = new JLabel( " " );
					
					top.add( "North" , topi );
					top.add( "South" , boti );
					
					JPanel outer = new JPanel();
					outer.setLayout( new BorderLayout() );
					outer.add( "North" , top );
					
					JLabel inst = null;
					if ( verify )
					{
						inst = new JLabel( "WARNING: The file will be permanently lost if you forget the password." );
					}
					else
					{
						inst = new JLabel( " " );
					}
					inst.setForeground( Color.RED );
					
					JPanel opt1 = new JPanel();
					opt1.setLayout( new BorderLayout() );
					
					if ( verify )
					{
						
						cbOpt1 = new JCheckBox( "Permanently Delete Original File After Encryption" );
						
						// Defaults come from option keys being present; their values are ignored.
						if ( options.containsKey( "deleteafterencryptiondefault" ) )
						{
							cbOpt1.setSelected( true );
						}
						else
						{
							cbOpt1.setSelected( false );
						}
					}
					else
					{
						cbOpt1 = new JCheckBox( "Open File After Decryption" );
						
						if ( options.containsKey( "openafterdefault" ) )
						{
							cbOpt1.setSelected( true );
						}
						else
						{
							cbOpt1.setSelected( false );
						}
					}
					
					opt1.add( "North" , cbOpt1 );
					
					if ( verify )
					{
						opt2 = new JCheckBox( "Overwrite Existing Encrypted File" );
						
						if ( options.containsKey( "overwriteencryptiondefault" ) )
						{
							opt2.setSelected( true );
						}
						else
						{
							opt2.setSelected( false );
						}
						
						
						JPanel op2 = new JPanel();
						op2.setLayout( new BorderLayout() );
						op2.add( "North" , opt2 );
						
						JPanel merge = new JPanel();
						merge.setLayout( new BorderLayout() );
						merge.add( "North" , opt1 );
						merge.add( "South" , op2 );
						
						opt1 = merge;
					}
					
					
					opt3 = new JCheckBox( "Process Subfolders" );
					
					if ( options.containsKey( "recursivedefault" ) )
					{
						opt3.setSelected( true );
					}
					else
					{
						opt3.setSelected( false );
					}
					
					// The subfolder box is shown for any type mentioning "folder", hidden for
					// other non-null types, and left visible when type is null.
					if ( type != null && ( type.toLowerCase().indexOf( "folder" ) >= 0 ) )
					{
						opt3.setVisible( true );
					}
					else
					{
						if ( type != null )
						{
							opt3.setVisible( false );
						}
					}
					
					if ( verify )
					{
						if ( opt4 != null )
						{
							opt4.setVisible( false );
						}
					}
					else
					{
						
						// The output-path field exists only when decrypting and is pre-filled from
						// overrideoutputpathdefault.
						opt4 = new JTextField();
						opt4.setColumns( 30 );
						if ( options.containsKey( "overrideoutputpathdefault" ) )
						{
							opt4.setText( (String) options.get( "overrideoutputpathdefault" ) );
						}
						
						JPanel op2 = new JPanel();
						op2.setLayout( new BorderLayout() );
						JPanel msg = new JPanel();
						msg.setLayout( new BorderLayout() );
						JLabel ip2 = new JLabel( "Override Output Path: " );
						msg.add( "West" , ip2 );
						msg.add( "East" , opt4 );
						op2.add( "North" , msg );
						
						JPanel merge = new JPanel();
						merge.setLayout( new BorderLayout() );
						merge.add( "North" , opt1 );
						merge.add( "South" , op2 );
						
						opt1 = merge;
					}
					
					JPanel op3 = new JPanel();
					op3.setLayout( new BorderLayout() );
					op3.add( "North" , opt3 );
					op3.add( "South" , new JLabel( " " ) );
					
					JPanel merge = new JPanel();
					merge.setLayout( new BorderLayout() );
					merge.add( "North" , opt1 );
					merge.add( "South" , op3 );
					
					opt1 = merge;
					
					JPanel spaced = new JPanel();
					spaced.setLayout( new BorderLayout() );
					spaced.add( "North" , new JLabel( " " ) );
					spaced.add( "South" , inst );
					
					JPanel nb = new JPanel();
					nb.setLayout( new BorderLayout() );
					nb.add( "North" , opt1 );
					nb.add( "South" , spaced );
					
					
					topinst.add( "South" , nb );
					
					JPanel msg = new JPanel();
					msg.setLayout( new BorderLayout() );
					JLabel ip2 = new JLabel( "Password:           " );
					msg.add( "West" , ip2 );
					JPasswordField jt = new JPasswordField();
					jt.setColumns( 30 );
					
					// A session password fills the main field and, when verifying, the
					// confirmation field.
					if ( pwd != null )
					{
						jt.setText( pwd );
					}
					
					msg.add( "East" , jt );
					
					JPanel msg3 = new JPanel();
					msg3.setLayout( new BorderLayout() );
					msg3.add( "North" , msg );
					
					// nf receives the Enter key: the confirmation field when verifying, otherwise
					// the password field.
					JPasswordField nf = jt; // default password jt
					JPasswordField jt3; // confirm password if needed
					
					if ( verify )
					{
						JPanel msg2 = new JPanel();
						msg2.setLayout( new BorderLayout() );
						JLabel ip3 = new JLabel( "Confirm Password:           " );
						msg2.add( "West" , ip3 );
						jt3 = new JPasswordField();
						
						if ( pwd != null )
						{
							jt3.setText( pwd );
						}
						
						nf = jt3;
						jt3.setColumns( 30 );
						msg2.add( "East" , jt3 );
						
						msg3.add( "South" , msg2 );
					}
					else
					{
						jt3 = null;
					}
					
					JPanel remPanel = new JPanel();
					remPanel.setLayout( new BorderLayout() );
					
					JPanel optPassPanel = new JPanel();
					optPassPanel.setLayout( new BorderLayout() );
					String sv = "Extra Scramble Password (Optional):           ";
					
					if ( verify == false )
					{
						sv = "Extra Unscramble Password (If Applicable):           ";
					}
					
					JLabel optPassLabel = new JLabel( sv );
					optPassPanel.add( "West" , optPassLabel );
					JPasswordField optPassPass = new JPasswordField();
					optPassPass.setColumns( 30 );
					optPassPanel.add( "East" , optPassPass );
					
					remPanel.add( "North" , msg3 );
					remPanel.add( "South" , optPassPanel );
					
					// When decrypting files not marked scrambled, the extra password field is
					// hidden.
					if ( scrambled == false && verify == false )
					{
						// don't really need the extra scramble password
						optPassPanel.setVisible( false );
					}
					
					// the confirmation of the extra scramble password goes on the bottom
					
					JPanel remPanelBottom = new JPanel();
					remPanelBottom.setLayout( new BorderLayout() );
					
					// The confirmation field is always created, so it can be read later even when
					// hidden; it stays empty when not verifying.
					JPasswordField optPassPass2 = new JPasswordField(); // only shown when verifying
					if ( verify )
					{
						JPanel optPassPanelBottom = new JPanel();
						optPassPanelBottom.setLayout( new BorderLayout() );
						JLabel optPassLabelBottom = new JLabel( "Confirm Extra Scramble Password:           " );
						optPassPanelBottom.add( "West" , optPassLabelBottom );
						optPassPass2.setColumns( 30 );
						optPassPanelBottom.add( "East" , optPassPass2 );
						
						remPanelBottom.add( "South" , optPassPanelBottom );
					}
					
					remPanelBottom.add( "North" , remPanel );
					
					topinst.add( "North" , remPanelBottom );
					
					outer.add( "South" , topinst );
					
					JPanel outerfull = new JPanel();
					outerfull.setLayout( new BorderLayout() );
					outerfull.add( "North" , outer );
					
					// The virtual keyboard's content pane is embedded in the dialog, hidden until
					// the check box is ticked.
					GUIKeyboard kb = new GUIKeyboard();
					kb.setTextComponent( jt );
					final DialogVirtualKeyboardReal dlg = kb.getKeyboard( null );
					
					outerfull.add( "Center" , new JLabel( " " ) );
					
					JPanel np1 = new JPanel();
					JCheckBox jcb = new JCheckBox( "Virtual Keyboard" );
					jcb.setSelected( false );
					
					final Container cp1 = dlg.getContentPane();
					cp1.setVisible( false );
					
					np1.setLayout( new BorderLayout() );
					np1.add( "North" , jcb );
					np1.add( "South" , cp1 );
					
					outerfull.add( "South" , np1 );
					
					// Focus changes point the virtual keyboard at whichever field was entered.
					jt.addFocusListener( new FocusListener()
					{
						public void focusGained( FocusEvent arg0 )
						{
							dlg.setTextComponent( jt );
						}
						
						public void focusLost( FocusEvent arg0 )
						{
						}
					} );
					
					if ( jt3 != null )
					{
						jt3.addFocusListener( new FocusListener()
						{
							public void focusGained( FocusEvent arg0 )
							{
								dlg.setTextComponent( jt3 );
							}
							
							public void focusLost( FocusEvent arg0 )
							{
							}
						} );
					}
					
					if ( optPassPass != null )
					{
						optPassPass.addFocusListener( new FocusListener()
						{
							public void focusGained( FocusEvent arg0 )
							{
								dlg.setTextComponent( optPassPass );
							}
							
							public void focusLost( FocusEvent arg0 )
							{
							}
						} );
					}
					
					if ( optPassPass2 != null )
					{
						optPassPass2.addFocusListener( new FocusListener()
						{
							public void focusGained( FocusEvent arg0 )
							{
								dlg.setTextComponent( optPassPass2 );
							}
							
							public void focusLost( FocusEvent arg0 )
							{
							}
						} );
					}
					
					
					c.setMessage( outerfull );
					
					GUIUtility.setFocus( jt );
					
					JDialog jd2 = c.createDialog( null , title );
					
					final JDialog jd = jd2;
					
					final BooleanValue result = new BooleanValue( false );
					
					// Enter runs the same checks as OK and closes the dialog by setting result.
					nf.addKeyListener( new KeyListener()
					{
						public void keyPressed( KeyEvent arg0 )
						{
							int kk = arg0.getKeyCode();
							if ( kk == KeyEvent.VK_ENTER )
							{
								// This local pwd shadows the outer one; only result and dispose
								// carry the outcome out.
								String pwd = jt.getText();
								
								if ( pwd == null || pwd.length() <= 0 )
								{
									pwd = null;
									GUIEngine.showMessageDialog( "Encryption requires a password." , "Please Try Again" , null , 300 , 100 , true );
								}
								
								if ( verify )
								{
									if ( pwd == null )
									{
										return;
									}
									
									String pwd2 = jt3.getText();
									
									if ( pwd2 == null || pwd2.length() <= 0 )
									{
										pwd = null;
										GUIEngine.showMessageDialog( "Please re-type the password.  The verify didn't match." , "Please Try Again" , null , 300 , 100 , true );
										return;
									}
									
									// The 32-character limit matches the ES format, which rejects
									// longer passwords.
									if ( pwd.length() > 32 )
									{
										pwd = null;
										
										GUIEngine.showMessageDialog( "The maximum length allowed is 32 characters." , "Please Try Again" , null , 300 , 100 , true );
										return;
									}
									
									if ( pwd.equals( pwd2 ) == false )
									{
										pwd = null;
										
										GUIEngine.showMessageDialog( "Please re-type the password.  The verify didn't match." , "Please Try Again" , null , 300 , 100 , true );
									}
									else
									{
										// A confirmed match sets result and closes the dialog.
										result.setValue( true );
										jd.dispose();
									}
								}
								else
								{
									result.setValue( true );
									jd.dispose();
								}
							}
						}
						
						public void keyReleased( KeyEvent arg0 )
						{
						}
						
						public void keyTyped( KeyEvent arg0 )
						{
						}
					} );
					
					jcb.addActionListener( new ActionListener()
					{
						public void actionPerformed( ActionEvent arg0 )
						{
							if ( jcb.isSelected() == true )
							{
								cp1.setVisible( true );
								jd.getContentPane().validate();
								jd.getContentPane().repaint();
								jd.pack();
							}
							else
							{
								cp1.setVisible( false );
								jd.getContentPane().validate();
								jd.getContentPane().repaint();
								jd.pack();
							}
						}
					} );
					
					GUIUtility.setAlwaysOnTop( jd , true );
					GUIUtility.center( jd );
					
					jd.setModal( true );
					
					jd.setVisible( true );     // shows dialog here
					
					// The button label, or null when the dialog was closed by Escape or the window
					// control.
					Object o = c.getValue(); // get here when its dismissed
					
					// Disposing twice is harmless; the Enter handler may already have done it.
					jd.dispose();
					
					// A closed dialog counts as cancel.
					if ( o == null ) // can be from escape
					{
						pwd = null;
					}
					else if ( o.equals( buttons[ 0 ] ) || result.getValue() ) // ok
					{
						pwd = jt.getText();
						if ( pwd == null || pwd.length() <= 0 )
						{
							pwd = null;
							GUIEngine.showMessageDialog( "Encryption requires a password." , "Please Try Again" , null , 300 , 100 , true );
							// Reopens the dialog after an empty password.
							continue;
						}
						
						if ( verify )
						{
							String pwd2 = jt3.getText();
							
							if ( pwd2 == null || pwd2.length() <= 0 )
							{
								pwd = null;
								GUIEngine.showMessageDialog( "Please re-type the password.  The verify didn't match." , "Please Try Again" , null , 300 , 100 , true );
								continue;
							}
							
							if ( pwd.length() > 32 )
							{
								pwd = null;
								GUIEngine.showMessageDialog( "The maximum length allowed is 32 characters." , "Please Try Again" , null , 300 , 100 , true );
								continue;
							}
							
							
							if ( pwd.equals( pwd2 ) == false )
							{
								pwd = null;
								GUIEngine.showMessageDialog( "Please re-type the password.  The verify didn't match." , "Please Try Again" , null , 300 , 100 , true );
								continue;
							}
						}
					}
					else
					{
						// cancel
						pwd = null;
					}
					
					// Extra password handling runs only for OK or Enter.
					if ( o != null && ( o.equals( buttons[ 0 ] ) || result.getValue() ) )
					{
						// the optional header password is kept apart from the password
						
						String optpwd = optPassPass.getText();
						String pwd2 = optPassPass2.getText();
						
						// With both extra fields empty, the prompt ends and no header password is
						// stored.
						if ( ( optpwd == null || optpwd.length() <= 0 ) && ( pwd2 == null || pwd2.length() <= 0 ) )
						{
							// no extra password given
							break;
						}
						
						// When decrypting, this is the first length check of the main password.
						if ( pwd.length() > 32 )
						{
							GUIEngine.showMessageDialog( "The maximum length allowed is 32 characters." , "Please Try Again" , null , 300 , 100 , true );
							continue;
						}
						
						
						// Confirmation of the extra password is required only when verifying.
						if ( optpwd.equals( pwd2 ) == false && verify == true )
						{
							GUIEngine.showMessageDialog( "Please re-type the extra scramble password.  The verify didn't match." , "Please Try Again" , null , 300 , 100 , true );
							continue;
						}
						
						// The extra password is returned through options rather than the return
						// value.
						options.put( "headerpassword" , optpwd );
					}
					
					// exit the loop always.
					break;
				}
				
				// Only a chosen password is saved to the session.
				if ( pwd != null )
				{
					if ( session )
					{
						writeSession( mode , sessionDirectory , pwd , monitorThread , expireTime );
					}
				}
				
				// The option keys differ by mode: deleteafter and overwrite for encryption,
				// openafter and overrideoutputpath for decryption.
				if ( verify == true )
				{
					
					// These check boxes exist in this mode, so they can be read here.
					if ( cbOpt1.isSelected() )
					{
						options.put( "deleteafter" , "true" );
					}
					
					if ( opt2.isSelected() )
					{
						options.put( "overwrite" , "true" );
					}
					
					if ( opt3.isSelected() )
					{
						options.put( "recursive" , "true" );
					}
					
				}
				else
				{
					
					if ( cbOpt1.isSelected() )
					{
						options.put( "openafter" , "true" );
					}
					
					if ( opt3.isSelected() )
					{
						options.put( "recursive" , "true" );
					}
					
					// A blank override path stores no key.
					String ot = opt4.getText();
					if ( ot != null && ot.length() > 0 )
					{
						options.put( "overrideoutputpath" , ot );
					}
				}
				
				return pwd;
			}
			finally
			{
				// The lock is removed only if this call wrote it, so another prompt's lock is left
				// in place.
				if ( wroteModal )
				{
					removeModal( mode , sessionDirectory );
				}
			}
			
		}
		finally
		{
			// Ends the clipboard thread on every exit path.
			stop.setValue( true );
		}
	}


  /**
   * Asks the server for the date of its newest sync file. If the local password file is missing or
   * older, it offers to sync and runs sync on Yes. Returns sync's message, or null.
   */
  public static String checkForSyncFile(HyperTextTransferProtocol hp, StringValue in, String tranId, String passwordFile) throws VetoException, DataResourceException {
    String verb = null;
    String name = null;
    String value = null;
    String[] names = { name };
    String[] values = { value };
    String enctranId = null;
    Date dt = null;
    JDialog jd2 = null;
    JPanel top = null;
    AccessibleLabel topi = null;
    JPanel topinst = null;
    JOptionPane c = null;
    Object o = null;
    String lastmod = null;
    String[] buttons = new String[] { "Yes", "No" };
    File file = null;
    byte[] res = null;
    // The transaction id is encrypted with a fixed password before it is sent.
    enctranId = encryptString(tranId, "estransactionidencrypt");
    names = new String[2];
    values = new String[2];
    name = "operation";
    value = "getMostRecentSyncFileDateTime";
    names[0] = "registration_id";
    values[0] = enctranId;
    names[1] = name;
    values[1] = value;
    // Posts the encrypted id with the operation name.
    res = hp.doPost(names, values);
    if (res != null && res.length > 0) {
      // Only a 19-byte reply is taken as a date; anything else, including an empty reply, returns
      // null.
      if (res.length == 19) {
        lastmod = new String(res);
      }
      else {
        return null;
      }
    }
    else {
      return null;
    }
    c = new JOptionPane();
    c.setOptions(buttons);
    topinst = new JPanel();
    topinst.setLayout(new BorderLayout());
    top = new JPanel();
    top.setLayout(new BorderLayout());
    file = new File(passwordFile);
    verb = null;
    // Both branches use the same wording; only the date check differs.
    if (file.exists() && file.isFile()) {
      verb = ("A password file dated '" + lastmod + "' exists on the server.  Do you want to synchronize passwords?");
      try {
        long lastmodlocal = file.lastModified();
        // If the date parses and the local file is at least as new, no prompt is shown. A parse
        // failure falls through to the prompt.
        dt = DateValue.parsedDate(lastmod);
        if (dt != null) {
          long lastmodremote = dt.getTime();
          if (lastmodlocal >= lastmodremote) {
            // local is newer or the same
            return null;
          }
        }
      }
      catch (Exception e) { }
    }
    else {
      verb = ("A password file dated '" + lastmod + "' exists on the server.  Do you want to synchronize passwords?");
    }
    topi = new AccessibleLabel(verb);
    top.add("North", topi);
    c.setMessage(top);
    jd2 = c.createDialog(null, "Sync");
    GUIUtility.setAlwaysOnTop(jd2, true);
    GUIUtility.center(jd2);
    jd2.setModal(true);
    jd2.setVisible(true);
    o = c.getValue();
    jd2.dispose();
    // Only an explicit Yes starts the sync.
    if (o != null && o.equals(buttons[0]))  {
      return sync(hp, in, tranId, passwordFile);
    }
    else {
      return null;
    }
  }  


  /**
   * Prompts for a sync password that must differ from the master password, obtains a token from
   * the server, and uploads or downloads the password file depending on the dates and the user's
   * answers. Returns a status message, or null when cancelled or declined.
   */
  public static String sync(HyperTextTransferProtocol hp, StringValue in, String tranId, String passwordFile) throws VetoException, DataResourceException {
    String pwd = null;
    // Repeats until a password is accepted or the dialog is cancelled.
    while (true) {
    JOptionPane c = new JOptionPane();
    String[] buttons = new String[] { "Ok", "Cancel" };
    c.setOptions(buttons);
    JPanel topinst = new JPanel();
    topinst.setLayout(new BorderLayout());
    JPanel top = new JPanel();
    top.setLayout(new BorderLayout());
    String verb = ("Transaction/registration id: " + tranId);
    JLabel topi = new JLabel(verb);
    JPanel msg = new JPanel();
    msg.setLayout(new BorderLayout());
    JLabel ip2 = new JLabel("Password:           ");
    msg.add("West", ip2);
    JPasswordField jt = new JPasswordField();
    jt.setColumns(30);
    msg.add("East", jt);
    top.add("North", topi);
    top.add("South", msg);
    JPanel outerfull = new JPanel();
    outerfull.setLayout(new BorderLayout());
    outerfull.add("North", top);
    GUIKeyboard k = new GUIKeyboard();
    k.setTextComponent(jt);
    final DialogVirtualKeyboardReal dlg = k.getKeyboard(null);
    outerfull.add("Center", new JLabel(" "));
    JPanel np1 = new JPanel();
    final JCheckBox jcb = new JCheckBox("Virtual Keyboard");
    jcb.setSelected(false);
    Container cp1 = dlg.getContentPane();
    cp1.setVisible(false);
    np1.setLayout(new BorderLayout());
    np1.add("North", jcb);
    np1.add("South", cp1);
    outerfull.add("South", np1);
    jt.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        dlg.setTextComponent(jt);
      }
      public void focusLost(FocusEvent e) { }
    });
    c.setMessage(outerfull);
    // focus on input textbox
    GUIUtility.setFocus(jt);
    JDialog jd2 = c.createDialog(null, "Sync");
    BooleanValue result = new BooleanValue(false);
    // The Enter handler makes the same checks as OK, but its local pwd is discarded; the code
    // after the dialog repeats them.
    jt.addKeyListener(new KeyListener() {
      public void keyPressed(KeyEvent e) {
        int kk = e.getKeyCode();
        
            // Key code 10 is the Enter key.
            if (kk == 10) {
              String pwd = jt.getText();
              if (pwd == null || pwd.length() <= 0) {
                GUIEngine.showMessageDialog("Please provide a password for synchronizing.", "Please Try Again", null, 300, 100, true);
                pwd = null;
              }
              else {
                boolean passFileExists = false;
                if (FileUtility.exists(passwordFile)) {
                  passFileExists = true;
                  try {
                    byte[] r = FileUtility.read(passwordFile);
                    String enc = new String(r);
                    String finalEnc = enc;
                    try {
                      // A password that decrypts the local password file is the master password
                      // and is refused.
                      EncryptionUtility.decryptString(finalEnc, pwd);
                      GUIEngine.showMessageDialog("For security purposes, the sync password must be different than what's used for the master password.", "Please Try Again", null, 300, 100, true);
                      pwd = null;
                    }
                    catch (Exception e1) {
                      // not the master password
                    }
                  }
                  catch (IOException ioe) {
                    pwd = null;
                  }
                }
              }
              // Closes the dialog even after a refusal, so the outer checks run again.
              result.setValue(true);
              jd2.dispose();
            }
      }
      public void keyReleased(KeyEvent e) {
      }
      public void keyTyped(KeyEvent e) {
        
      }
    });
    jcb.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        if (jcb.isSelected()) {
          cp1.setVisible(true);
          jd2.getContentPane().validate();
          jd2.getContentPane().repaint();
          jd2.pack();
        }
        else {
          cp1.setVisible(false);
          jd2.getContentPane().validate();
          jd2.getContentPane().repaint();
          jd2.pack();
        }
      }
    });
    GUIUtility.setAlwaysOnTop(jd2, true);
    GUIUtility.center(jd2);
    jd2.setModal(true);
    jd2.setVisible(true);
    Object o = c.getValue();
    jd2.dispose();
    // A null value means the dialog was closed; the loop then ends with no password.
    if (o != null) {
      if (!o.equals(buttons[0]) && !result.getValue()) {
        pwd = null;
      }
      else {
        pwd = jt.getText();
        if (pwd == null || pwd.length() <= 0) {
          GUIEngine.showMessageDialog("Please provide a password for synchronizing.", "Please Try Again", null, 300, 100, true);
          pwd = null;
          continue;
        }
        else {
          boolean passFileExists = false;
          if (FileUtility.exists(passwordFile)) {
          passFileExists = true;
          try {
            byte[] r = FileUtility.read(passwordFile);
            String enc = new String(r);
            String finalEnc = enc;
            try {
              // Successful decryption means the same password; the loop reopens the dialog.
              decryptString(finalEnc, pwd);
              GUIEngine.showMessageDialog("For security purposes, the sync password must be different than what's used for the master password.", "Please Try Again", null, 300, 100, true);
              pwd = null;
              continue;
            }
            catch (Exception e) {
              // not the master password
            }
          }
          catch (IOException ioe) {
            // An unreadable local file aborts the sync.
            throw new DataResourceException(ioe.getMessage(), ioe);
          }
            }
        }
      }
    }
    else {
      pwd = null;
    }
    // Cancel or close leaves the loop with pwd null.
    if (o == null || !(o.equals(buttons[0]) || result.getValue())) {
      // pressed cancel
      // or esc/closed window
      break;
    }
    else {
      // enter pressed
      String optpwd = jt.getText();
      // Text present means pwd was accepted above.
      if (optpwd != null && optpwd.length() > 0) {
        // pwd assigned
        break;
      }
      else {
        // "Ok" but no text? loop around again!
      }
    }
  }
    // Null means cancelled.
    if (pwd == null) {
      return null;
    }
    // query token
    String name = "operation";
    String value = "getTempSyncFileToken";
    String[] names = new String[] { name };
    String[] values = new String[] { value };
    // The token request carries only the operation name.
    byte[] res = hp.doPost(names, values);
    if (res != null && res.length > 0) {
      String token = new String(res);
      // This server reply is passed to the caller as an error.
      if (token.toLowerCase().indexOf("Maximum token count exceeded.".toLowerCase()) >= 0) {
        throw new DataResourceException(token);
      }
      // The token is decrypted with a fixed password and appended to the transaction id to form
      // the exchange key.
      String tokres = decryptString(token, "essynctokenencrypt");
      String key = tranId + tokres;
      // Cut to 32 characters, the key length used by decryptString.
      if (key.length() > 32) {
        key = key.substring(0, 32);
      }
      String syncPass = pwd;
      // The sync password is sent encrypted with the exchange key.
      String encsyncPass = encryptString(syncPass, key);
      // The id is encrypted with the same fixed password as in checkForSyncFile.
      String enctranId = encryptString(tranId, "estransactionidencrypt");
      names = new String[4];
      values = new String[4];
      name = "operation";
      value = "getTempSyncFileLastModified";
      names[0] = "registration_id";
      values[0] = enctranId;
      names[1] = "sync_password";
      values[1] = encsyncPass;
      names[2] = name;
      values[2] = value;
      names[3] = "fileName";
      values[3] = "passmgr.txt";
      // Asks for the date of the server file under this sync password.
      res = hp.doPost(names, values);
      if (res != null && res.length > 0) {
        String lastmod = new String(res);
        String encodedFileBytes = null;
        // A not-found reply offers to upload the local file.
        if (lastmod.toLowerCase().indexOf("Sync file not found.".toLowerCase()) >= 0) {
          File file = new File(passwordFile);
          if (file.exists() && file.isFile()) {
            // upload the file - keys already found before here
            JOptionPane c = new JOptionPane();
            String[] buttons = new String[] { "Yes", "No" };
            c.setOptions(buttons);
            JPanel topinst = new JPanel();
            topinst.setLayout(new BorderLayout());
            JPanel top = new JPanel();
            top.setLayout(new BorderLayout());
            String verb = ("There is no password file on the server with the provided sync password.  Do you want to upload the one from this device?");
            JLabel topi = new JLabel(verb);
            top.add("North", topi);
            c.setMessage(top);
            JDialog jd2 = c.createDialog(null, "Sync");
            GUIUtility.setAlwaysOnTop(jd2, true);
            GUIUtility.center(jd2);
            jd2.setModal(true);
            jd2.setVisible(true);
            Object o = c.getValue();
            jd2.dispose();
            boolean doIt = false;
            // Only Yes uploads.
            if (o != null && o.equals(buttons[0]))  {
              doIt = true;
            }
            if (doIt) {
              byte[] bs = null;
              try {
                bs = FileUtility.read(file);
              }
              catch (IOException ioe) {
                throw new DataResourceException(ioe.getMessage(), ioe);
              }
              if (bs != null && bs.length > 0) {
                // The file is sent Base64-encoded in a form field.
                encodedFileBytes = Base64Utility.encode(bs);
                names = new String[5];
                values = new String[5];
                name = "operation";
                value = "saveTempSyncFile";
                names[0] = "registration_id";
                values[0] = enctranId;
                names[1] = "sync_password";
                values[1] = encsyncPass;
                names[2] = name;
                values[2] = value;
                names[3] = "fileName";
                values[3] = "passmgr.txt";
                names[4] = "encodedFileBytes";
                values[4] = encodedFileBytes;
                res = hp.doPost(names, values);
                if (res != null && res.length > 0) {
                  String s = new String(res);
                  // Replies containing a period are treated as server error messages.
                  if (s.indexOf(".") >= 0) {
                    throw new DataResourceException(s);
                  }
                  return "Password file uploaded to the server.";
                }
                else {
                  throw new DataResourceException("Error uploading password file.");
                }
              }
              else {
                throw new DataResourceException("Neither the server, nor this device has a valid password file to sync.");
              }
            }
            else {
              return null;
            }
          }
          else {
            throw new DataResourceException("Neither the server, nor this device has a password file to sync.");
          }
        }
        else {
          // A period marks an error message, since the encrypted date is Base64.
          if (lastmod.indexOf(".") >= 0) {
            throw new DataResourceException(lastmod);
          }
          // The date comes back encrypted with the exchange key.
          lastmod = decryptString(lastmod, key);
          if (res.length == 19) {
          }
          JOptionPane c = new JOptionPane();
          String[] buttons = new String[] { "Yes", "No" };
          c.setOptions(buttons);
          JPanel topinst = new JPanel();
          topinst.setLayout(new BorderLayout());
          JPanel top = new JPanel();
          top.setLayout(new BorderLayout());
          File file = new File(passwordFile);
          String verb = null;
          boolean newerLocal = false;
          boolean downloadFromServer = false;
          // With a local file the default offer is a download; a newer local file switches it to
          // upload.
          if (file.exists() && file.isFile()) {
            verb = ("A password file dated '" + lastmod + "' already exists on the server.  Do you want to download it to this device? (old passwords will be replaced)");
            downloadFromServer = true;
            try {
              long lastmodlocal = file.lastModified();
              Date dt = DateValue.parsedDate(lastmod);
              if (dt != null) {
                long lastmodremote = dt.getTime();
                // Strictly newer local files change the offer to an upload.
                if (lastmodlocal > lastmodremote) {
                  // local is newer
                  newerLocal = true;
                  verb = ("This device has a newer password file than what's on the server.  The password file on the server is dated '" + lastmod + "'.  Do you want to replace the file on the server with the newer one from this device?");
                }
              }
            }
            catch (Exception e) { }
          }
          else {
            verb = ("A password file dated '" + lastmod + "' exists on the server.  Do you want to download it to this device?");
            downloadFromServer = true;
          }
          AccessibleLabel topi = new AccessibleLabel(verb);
          top.add("North", topi);
          c.setMessage(top);
          JDialog jd2 = c.createDialog(null, "Sync");
          GUIUtility.setAlwaysOnTop(jd2, true);
          GUIUtility.center(jd2);
          jd2.setModal(true);
          jd2.setVisible(true);
          Object o = c.getValue();
          jd2.dispose();
          // Yes acts on the offer shown.
          if (o != null && o.equals(buttons[0]))  {
            // downloadFromServer is always true here, so newerLocal alone chooses upload.
            if (downloadFromServer && newerLocal) {
              uploadFile(hp, file, enctranId, encsyncPass);
              return "Password file uploaded to the server.";
            }
            else {
              // download it!
              downloadFile(hp, file, enctranId, encsyncPass, key, passwordFile);
              return "Password file downloaded from the server.";
            }
          }
          else {
            // not confirmed - with a local file, offer the opposite direction
            file = new File(passwordFile);
            // Without a local file, declining ends the sync.
            if (file.exists() && file.isFile()) {
              c = new JOptionPane();
              c.setOptions(buttons);
              topinst = new JPanel();
              topinst.setLayout(new BorderLayout());
              top = new JPanel();
              top.setLayout(new BorderLayout());
              verb = null;
              // downloadFromServer is always true at this point, so the second prompt offers an
              // upload.
              if (downloadFromServer) {
                verb = ("The server has a newer password file than this device.  Are you sure you want to replace the server's copy with the version from this device?");
                downloadFromServer = false;
              }
              else {
                verb = ("Do you want to download the server's password file to this device? (current passwords will be replaced)");
                downloadFromServer = true;
              }
              topi = new AccessibleLabel(verb);
              top.add("North", topi);
              c.setMessage(top);
              jd2 = c.createDialog(null, "Sync");
              GUIUtility.setAlwaysOnTop(jd2, true);
              GUIUtility.center(jd2);
              jd2.setModal(true);
              jd2.setVisible(true);
              o = c.getValue();
              jd2.dispose();
              // Yes runs the opposite of the first offer.
              if (o != null && o.equals(buttons[0]))  {
                if (downloadFromServer) {
                  downloadFile(hp, file, enctranId, encsyncPass, key, passwordFile);
                  return "Password file downloaded from the server.";
                }
                else {
                  // upload it!
                  uploadFile(hp, file, enctranId, encsyncPass);
                  return "Password file uploaded to the server.";
                }
              }
            }
          }
        }
      }
      else {
        throw new DataResourceException("Error obtaining sync token.");
      }
    }
    else {
      throw new DataResourceException("Error obtaining sync token.");
    }
    // Reached when every offer was declined.
    return null;
  }

  /**
   * Uploads the file Base64-encoded, then sets its modification time to the date the server
   * returns, so later date comparisons treat both copies as equal.
   */
  private static void uploadFile(HyperTextTransferProtocol hp, File file, String enctranId, String encsyncPass) throws DataResourceException {
    byte[] bs = null;
    String name = null;
    String value = null;
    String encodedFileBytes = null;
    String[] names = { name };
    String[] values = { value };
    try {
      bs = FileUtility.read(file);
    }
    catch (IOException ioe) {
      throw new DataResourceException(ioe.getMessage(), ioe);
    }
    // The whole file is sent in one request.
    encodedFileBytes = Base64Utility.encode(bs);
    names = new String[5];
    values = new String[5];
    name = "operation";
    value = "saveTempSyncFile";
    names[0] = "registration_id";
    values[0] = enctranId;
    names[1] = "sync_password";
    values[1] = encsyncPass;
    names[2] = name;
    values[2] = value;
    names[3] = "fileName";
    values[3] = "passmgr.txt";
    names[4] = "encodedFileBytes";
    values[4] = encodedFileBytes;
    byte[] res = hp.doPost(names, values);
    if (res != null && res.length > 0) {
      String s = new String(res);
      // A reply containing a period is a server error message.
      if (s.indexOf(".") >= 0) {
        throw new DataResourceException(s);
      }
      try {
        // A reply that does not parse as a date leaves the local timestamp unchanged.
        Date dt = DateValue.parsedDate(s);
        if (dt != null) {
          file.setLastModified(dt.getTime());
        }
      }
      catch (Exception e) { }
    }
    else {
      throw new DataResourceException("Error uploading password file.");
    }
  }

  /**
   * Downloads the server copy, which arrives encrypted with the exchange key and Base64-encoded,
   * and overwrites the local password file with it.
   */
  private static void downloadFile(HyperTextTransferProtocol hp, File file, String enctranId, String encsyncPass, String key, String passwordFile) throws DataResourceException {
    byte[] bs = null;
    String name = null;
    String value = null;
    String[] names = { name };
    String[] values = { value };
    names = new String[3];
    values = new String[3];
    name = "operation";
    value = "getTempSyncFile";
    names[0] = "registration_id";
    values[0] = enctranId;
    names[1] = "sync_password";
    values[1] = encsyncPass;
    names[2] = name;
    values[2] = value;
    // The request names the id and sync password, but no file name.
    byte[] res = hp.doPost(names, values);
    if (res != null && res.length > 0) {
      String filebytes = new String(res);
      // Decrypting with the wrong key throws DataResourceException before anything is written.
      String basebytes = decryptString(filebytes, key);
      try {
        // The decoded bytes replace the local file whole.
        byte[] bs2 = Base64Utility.decode(basebytes);
        FileUtility.write(passwordFile, bs2);
      }
      catch (IOException ioe) {
        throw new DataResourceException(ioe.getMessage(), ioe);
      }
    }
    else {
      throw new DataResourceException("Error downloading password file.");
    }
  }

  /**
   * Prompts for a transaction id, stores it in in, and returns the server's reply to a validity
   * check on the encrypted id; returns null when cancelled.
   */
  public static String register(HyperTextTransferProtocol hp, StringValue in) throws VetoException, DataResourceException {
    String pwd = null;
    while (true) {
    JOptionPane c = new JOptionPane();
    String[] buttons = new String[] { "Ok", "Cancel" };
    c.setOptions(buttons);
    JPanel topinst = new JPanel();
    topinst.setLayout(new BorderLayout());
    JPanel top = new JPanel();
    top.setLayout(new BorderLayout());
    String verb = "Please provide the transaction/registration id.";
    JLabel topi = new JLabel(verb);
    JPanel msg = new JPanel();
    msg.setLayout(new BorderLayout());
    JLabel ip2 = new JLabel("Transaction/Registration Id:           ");
    msg.add("West", ip2);
    // A password field hides the id as it is typed.
    JPasswordField jt = new JPasswordField();
    jt.setColumns(30);
    msg.add("East", jt);
      top.add("North", topi);
      top.add("South", msg);
      c.setMessage(top);
    // focus on input textbox
    GUIUtility.setFocus(jt);
    JDialog jd2 = c.createDialog(null, "Product Registration");
    BooleanValue result = new BooleanValue(false);
    jt.addKeyListener(new KeyListener() {
      public void keyPressed(KeyEvent e) {
        int kk = e.getKeyCode();
        
            // Key code 10 is Enter; the handler closes the dialog and the outer code validates the
            // text.
            if (kk == 10) {
              String pwd = jt.getText();
              if (pwd == null || pwd.length() <= 0) {
                GUIEngine.showMessageDialog("Please provide the registration id.", "Please Try Again", null, 300, 100, true);
                pwd = null;
              }
              result.setValue(true);
              jd2.dispose();
            }
      }
      public void keyReleased(KeyEvent e) {
      }
      public void keyTyped(KeyEvent e) {
        
      }
    });
    GUIUtility.setAlwaysOnTop(jd2, true);
    GUIUtility.center(jd2);
    jd2.setModal(true);
    jd2.setVisible(true);
    Object o = c.getValue();
    jd2.dispose();
    if (o != null) {
      if (!o.equals(buttons[0]) && !result.getValue()) {
        pwd = null;
      }
      else {
        pwd = jt.getText();
        if (pwd == null || pwd.length() <= 0) {
          GUIEngine.showMessageDialog("Please provide a registration id.", "Please Try Again", null, 300, 100, true);
          pwd = null;
          continue;
        }
      }
    }
    else {
      pwd = null;
    }
    // Cancel or close ends the loop with no id.
    if (o == null || !(o.equals(buttons[0]) || result.getValue())) {
      // pressed cancel
      // or esc/closed window
      break;
    }
    else {
      String optpwd = jt.getText();
      if (optpwd != null && optpwd.length() > 0) {
        // pwd assigned
        break;
      }
      else {
        // "Ok" but no text? loop around again!
      }
    }
  }
    if (pwd == null) {
      return null;
    }
    // Reached only with a non-empty id.
    String tranId = pwd;
    // The caller receives the plain id before it is encrypted.
    in.setValue(tranId);
    // Uses the same fixed password as the sync methods.
    tranId = encryptString(tranId, "estransactionidencrypt");
    String name = "isValidTransactionId";
    String value = tranId;
    String[] names = new String[] { name };
    String[] values = new String[] { value };
    // The raw reply is returned as text; a null reply throws NullPointerException in the String
    // constructor.
    byte[] res = hp.doPost(names, values);
    return new String(res);
  }


	/**
	 * Prompts user for option
	 * @param isReg
	 * @return opt
	 */
	public static String promptForOption(boolean isReg) throws VetoException, DataResourceException {
		
		// Maps the button pressed to a command-line flag; cancel or close gives null.
		JOptionPane optionPane = new JOptionPane();
		String[] buttons = new String[9];
		buttons[0] = "Encrypt";
		buttons[1] = "Decrypt";
		buttons[2] = "Text";
		buttons[3] = "Shred";
		buttons[4] = "Copy";
		buttons[5] = "Sanitize Free Space";
		buttons[6] = "Password Manager";
		// Cancel takes the last slot, and slot 7 depends on isReg.
		buttons[8] = "Cancel";
		if (isReg) {
			buttons[7] = "Sync Passwords";
		}
		else {
			buttons[7] = "Register Product";
		}
		optionPane.setOptions(buttons);

		JPanel instructionPanel = new JPanel();
		instructionPanel.setLayout(new BorderLayout());

		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new BorderLayout());
		String verb = "What type of operation do you want to perform?";

		JLabel topLabel = new JLabel(verb);
		topLabel.setVerticalAlignment(SwingConstants.CENTER);
		topLabel.setHorizontalAlignment(SwingConstants.CENTER);
		JLabel bottomLabel = new JLabel(" ");
		messagePanel.add("North", topLabel);
		messagePanel.add("South", bottomLabel);
		optionPane.setMessage(messagePanel);
		JDialog dialog = optionPane.createDialog(null, "ES Encrypt Option");
		GUIUtility.setAlwaysOnTop(dialog, true);
		GUIUtility.center(dialog);
		dialog.setModal(true);
		dialog.setVisible(true);
		Object value = optionPane.getValue();
		dialog.dispose();
		// Cancel has no mapping and falls through to null.
		if (value != null) {
			if (value.equals(buttons[0])) {
				return "-e";
			}
			else if (value.equals(buttons[1])) {
				return "-d";
			}
			else if (value.equals(buttons[2])) {
				return "-text";
			}
			else if (value.equals(buttons[3])) {
				return "-shred";
			}
			else if (value.equals(buttons[4])) {
				return "-copy";
			}
			else if (value.equals(buttons[5])) {
				return "-clean";
			}
			else if (value.equals(buttons[6])) {
				return "-passwordmanager";
			}
			else if (value.equals(buttons[7])) {
				if (isReg) {
					return "-syncpasswords";
				}
				else {
					return "-register";
				}
			}
		}
		// Null means cancel or close.
		return null;
	}
	
	
	/**
	 * Promps user to choose file
	 * @return file
	 */
	public static File[] chooseFile() {
		// No parent component and no custom button title.
		return chooseFile(null, null);
	}
	
	
	/**
	 * Promps user to choose file
	 * @param c
	 * @param title
	 * @return file
	 */
	public static File[] chooseFile(Component c, String title) {
		
		JFileChooser fileChooser= null;
		
		try {
			// The chooser starts in the XML directory; a failure to create it is logged.
			fileChooser = new JFileChooser(new File(XMLEngine.getXMLDirectory()));
		}
		catch (Throwable t) {
			Engine.log(t);
		}
		
		// Files and folders, several at once.
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fileChooser.setMultiSelectionEnabled(true);
		// Any result other than approval returns null.
		if (fileChooser.showDialog(c, title) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File[] f = fileChooser.getSelectedFiles();
		return f;
	}
	
	
	/**
	 * Describes the kind of the files named in args (from the second entry on)
	 * @param args
	 * @return type
	 */
	private static String getFileType(String[] args) {
		// The first argument is the mode flag, so files start at index 1; for example, {"-e", "a",
		// "b"} describes two paths.
		File[] files = new File[Math.max(0, args.length - 1)];
		for (int x = 1; x < args.length; x++) {
			files[x - 1] = new File(args[x]);
		}
		return getFileType(files);
	}
	
	/**
	 * Describes the kind of the given files
	 * @param args
	 * @return type
	 */
	private static String getFileType(File[] args) {
		// Anything that is not a regular file counts as a folder, including missing paths.
		String type = null;
		int fileCount = 0;
		int folderCount = 0;
		for (int x = 0; x < args.length; x++) {
			if (args[x].isFile()) {
				fileCount++;
			}
			else {
				folderCount++;
			}
		}
		// For example, one file and two folders give "files and folders".
		if (fileCount == 1 && folderCount <= 0) {
			type = "file";
		}
		else if (fileCount == 1 && folderCount == 1) {
			type = "file and folder";
		}
		else if (fileCount <= 0 && folderCount == 1) {
			type = "folder";
		}
		else if (fileCount <= 0 && folderCount > 1) {
			type = "folders";
		}
		else if (fileCount > 1 && folderCount <= 0) {
			type = "files";
		}
		else {
			type = "files and folders";
		}
		return type;
	}
	
	/**
	 * Checks to see if all files in file array are scrambled or not
	 * If any are not then we should treat them all as non-scrambled
	 * 
	 * @param files
	 * @return boolean
	 */
	public static boolean isScrambled(File[] files) {
		// A non-file entry returns true at once. The first regular file with the ES marker returns
		// false, and files that cannot be read are skipped.
		for (int x = 0; x < files.length; x++) {
			if (!files[x].isFile()) {
				return true;
			}
			try {
				// Requests six bytes, enough for the marker test.
				byte[] header = FileUtility.read(files[x], 6L);
				if (!isESEncrypted(header)) {
					continue;
				}
				// An ES-marked file means the header is in clear, and the method reports false.
				return false;
			}
			catch (IOException e) {
				// ignore
			}
		}
		return true;
	}
	
	
	/**
	 * Waits for the first thread in the list to die before returning
	 * @param monitorThread
	 */
	public static void waitOnMonitor(ArrayList monitorThread) {
		// Waits only for the first thread in the list.
		if (monitorThread == null || monitorThread.size() <= 0) {
			return;
		}
		// A null entry means there is nothing to wait for.
		Thread t = (Thread)monitorThread.get(0);
		if (t == null) {
			return;
		}
		long start = System.currentTimeMillis();
		// Gives up after one hour even if the thread is still alive.
		final long MAX_TIME = 60 * 60 * 1000; // 1 Hour

		while(t.isAlive()) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException ie) {
				return;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
			long now = System.currentTimeMillis();
			if (now >= start + MAX_TIME) {
				break;
			}
		}
		return;
	}
	
	
	/**
	 * Main
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Strips the -shred and -headerpassword flags, fills in a missing password or file list
		// through dialogs, then dispatches on args[0]. Any error is printed, shown in a dialog,
		// and ends the process with status -1.
		try {
			
			boolean shred = false;
			boolean header = false;
			String headerPassword = null;
			boolean session = false;
			// Sessions stay off here, so prompts neither read nor write session files.
			long expireTime = 900000L;
			
			for (int x = 0; x < args.length; x++) {
				// Removing an element shifts the rest left, so x is decreased to look at the same
				// index again.
				if (args[x].equalsIgnoreCase("-shred")) {
					shred = true;
					args = (String[])ArrayUtility.removeFromArray(args, x);
					x--;
				}
				else if (args[x].equalsIgnoreCase("-headerpassword")) {
					header = true;
					// -headerpassword needs its value plus at least one argument after it.
					if (args.length <= (x + 2)) {
						System.out.println("Usage: EncryptionUtility -e -headerpassword %headerpassword% %password% %file1% %file2% ...");
						return;
					}
					headerPassword = args[x + 1];
					args = (String[])ArrayUtility.removeFromArray(args, x);
					args = (String[])ArrayUtility.removeFromArray(args, x);
					x--;
				}
			}
			HashMap options = new HashMap();
			String fileName = null;
			ArrayList monitorThreads = new ArrayList();
			// A mode flag alone: files are chosen in a dialog and a password is prompted, then
			// args becomes mode, password, paths.
			if (args.length == 1) {
				if (args[0].equalsIgnoreCase("-d") || args[0].equalsIgnoreCase("-dl")) {
					File[] file = chooseFile();
					if (file == null || file.length <= 0) {
						return;
					}
					String type = getFileType(file);
					// scrambled decides whether the extra password field is shown when decrypting.
					boolean scrambled = isScrambled(file);
					if (file.length == 1) {
						fileName = file[0].getName();
					}
					String pwd = promptForEncryptionPassword(fileName, "ES Decryption", false, options, type, scrambled, session, null, expireTime, monitorThreads);
					if (pwd == null) {
						return;
					}
					// For -dl or -el the chosen file becomes the list file read below.
					String[] newArgs = new String[2 + file.length];
					newArgs[0] = args[0];
					newArgs[1] = pwd;
					for (int x = 0; x < file.length; x++) {
						newArgs[2 + x] = file[x].getCanonicalPath();
					}
					args = newArgs;
				}
				else if (args[0].equalsIgnoreCase("-e") || args[0].equalsIgnoreCase("-el")) {
					File[] file = chooseFile();
					if (file == null || file.length <= 0) {
						return;
					}
					String type = getFileType(file);
					if (file.length == 1) {
						fileName = file[0].getName();
					}
					String pwd = promptForEncryptionPassword(fileName, "ES Encryption", true, options, type, false, session, null, expireTime, monitorThreads);
					if (pwd == null) {
						return;
					}
					String[] newArgs = new String[2 + file.length];
					newArgs[0] = args[0];
					newArgs[1] = pwd;
					for (int x = 0; x < file.length; x++) {
						newArgs[2 + x] = file[x].getCanonicalPath();
					}
					args = newArgs;
				}
				else {
					System.out.println("Usage: EncryptionUtility -e|-d password file");
					return;
				}
			}
			else if (args.length == 2) {
				// Two arguments: an existing path gets a password prompt; otherwise args[1] is
				// taken as the password and files are chosen in a dialog.
				if (args[0].equalsIgnoreCase("-d") || args[0].equalsIgnoreCase("-dl")) {
					String pwd = null;
					File[] file = new File[1];
					file[0] = new File(args[1]);
					if (file[0].exists()) {
						String type = getFileType(file);
						boolean scrambled = isScrambled(file);
						if (file.length == 1) {
							fileName = file[0].getName();
						}
						pwd = promptForEncryptionPassword(fileName, "ES Decryption", false, options, type, scrambled, session, null, expireTime, monitorThreads);
						if (pwd == null) {
							return;
						}
					}
					else {
						// A non-existent second argument is treated as the password.
						pwd = args[1];
						file = chooseFile();
						if (file == null || file.length <= 0) {
							return;
						}
					}
					String[] newArgs = new String[args.length + file.length];
					newArgs[0] = args[0];
					newArgs[1] = pwd;
					for (int x = 0; x < file.length; x++) {
						newArgs[2 + x] = file[x].getCanonicalPath();
					}
					args = newArgs;
				}
				else if (args[0].equalsIgnoreCase("-e") || args[0].equalsIgnoreCase("-el")) {
					String pwd = null;
					File[] file = new File[1];
					file[0] = new File(args[1]);
					if (file[0].exists()) {
						String type = getFileType(file);
						if (file.length == 1) {
							fileName = file[0].getName();
						}
						pwd = promptForEncryptionPassword(fileName, "ES Encryption", true, options, type, false, session, null, expireTime, monitorThreads);
						if (pwd == null) {
							return;
						}
					}
					else {
						pwd = args[1];
						file = chooseFile();
						if (file == null || file.length <= 0) {
							return;
						}
					}
					String[] newArgs = new String[args.length + file.length];
					newArgs[0] = args[0];
					newArgs[1] = pwd;
					for (int x = 0; x < file.length; x++) {
						newArgs[2 + x] = file[x].getCanonicalPath();
					}
					args = newArgs;
				}
				else if (args[0].equalsIgnoreCase("-shredl")) {
					String file = args[1];
					if (!FileUtility.exists(file)) {
						throw new DataResourceException("'" + file + "' does not exist.");
					}
					byte[] bytes = FileUtility.read(file);
					String text = null;
					// More than 8 bytes with zeros at offsets 2, 4, 6 or 3, 5, 7 is read as
					// UTF-16, because ASCII text in UTF-16 has a zero in every other byte;
					// otherwise the text is read as UTF-8.
					if ((bytes.length > 8) && ((bytes[2] == 0 && bytes[4] == 0 && bytes[6] == 0) || (bytes[3] == 0 && bytes[5] == 0 && bytes[7] == 0))) {
						// looks like unicode file so let's try to read it as such
						text = new String(bytes, "UTF-16");
					}
					else {
						text = new String(bytes, "UTF-8");
					}
					// Carriage returns are removed so CRLF lists split cleanly on newlines.
					text = StringValue.replaceAll(text, "\r", "");
					String[] tokens = StringValue.splitIntoSubstrings(text, "\n");
					int tokenCount = 0;
					final IntValue counter = new IntValue(0);
					Thread[] workers = new Thread[16];
					final HashMap seen = new HashMap();
					for (int w = 0; w < workers.length; w++) {
						final int pos = w;
						final ArrayList chunk = new ArrayList();
						// With fewer than 16 lines, perThread is 0, so threads 0 to 14 get nothing
						// and thread 15 takes every line.
						int perThread = tokens.length / workers.length;
						int end = (perThread * pos) + perThread;
						if (w == (workers.length - 1) && end < tokens.length) {
							end = tokens.length;
						}
						for (int x = perThread * pos; x < end && x <= tokens.length; x++) {
							// seen drops duplicate lines, so each path is shredded once.
							if (!seen.containsKey(tokens[x])) {
								chunk.add(tokens[x]);
								seen.put(tokens[x], tokens);
							}
						}
						// Each worker shreds its own paths and adds to the shared counter.
						workers[w] = new Thread() {
							public void run() {
								int tokenCount = 0;
								String[] items = (String[])chunk.toArray(new String[0]);
								for (int x = 0; x < items.length; x++) {
									String fileName = items[x];
									if (!FileUtility.exists(fileName)) {
										continue;
									}
									try {
										// One overwrite pass per file.
										FileUtility.shred(new File(fileName), 1, false);
										int count = 1;
										synchronized(counter) {
											int value = counter.getValue();
											value = value + count;
											counter.setValue(value);
										}
									}
									catch (ThreadDeath death) {
										break;
									}
									catch (Throwable t) {
										t.printStackTrace();
									}
								}
							}
						};
					}
					for (int w = 0; w < workers.length; w++) {
						workers[w].start();
					}
					int finished = 0;
					// Checks continuously without sleeping until all 16 workers have ended.
					do {
						finished = 0;
						for (int w = 0; w < workers.length; w++) {
							if (!workers[w].isAlive()) {
								finished++;
							}
						}
					}
					while (finished != workers.length);
					// Reports files shredded, skipping missing paths.
					System.out.println(String.valueOf(counter.getValue()) + " files shredded.");
					waitOnMonitor(monitorThreads);
					return;
				}
				else {
					System.out.println("Usage: EncryptionUtility -e|-d password file");
					return;
				}
			}
			else if (args.length <= 0) {
				System.out.println("Usage: EncryptionUtility -e|-d password file");
				return;
			}
			
			// -e encrypts each path after the password.
			if (args[0].equalsIgnoreCase("-e")) {
				String password = args[1];
				String file = args[2];
				boolean deleteafter = false;
				// -shred or the dialog's delete option removes the originals after encryption.
				if (options.containsKey("deleteafter") || shred) {
					deleteafter = true;
				}
				// The dialog's overwrite option decides whether an existing .esenc is replaced.
				boolean overwrite = true;
				if (options.containsKey("overwrite")) {
					overwrite = true;
				}
				else {
					overwrite = false;
				}
				boolean recursive = options.containsKey("recursive");
				if (options.containsKey("headerpassword")) {
					header = true;
					headerPassword = (String)options.get("headerpassword");
				}
				int count = 0;
				// Paths start at index 2, after mode and password.
				for (int x = 2; x < args.length; x++) {
					file = args[x];
					count += encryptFile(file, password, true, true, deleteafter, true, true, 1, overwrite, recursive, null, header, headerPassword);
				}
				System.out.println(String.valueOf(count) + " files encrypted.");
				waitOnMonitor(monitorThreads);
				return;
			}
			else if (args[0].equalsIgnoreCase("-d")) {
				// -d decrypts each path after the password.
				String password = args[1];
				String file = args[2];
				boolean openafter = false;
				boolean recursive = options.containsKey("recursive");
				if (options.containsKey("headerpassword")) {
					headerPassword = (String)options.get("headerpassword");
				}
				if (options.containsKey("openafter")) {
					openafter = true;
				}
				int count = 0;
				for (int x = 2; x < args.length; x++) {
					file = args[x];
					// Decrypts with .esenc removed, progress output, and threads for large
					// directories.
					count += decryptFile(file, password, true, true, true, true, openafter, recursive, null, headerPassword, false, new ArrayList(), (String)options.get("overrideoutputpath"));
				}
				System.out.println(String.valueOf(count) + " files decrypted.");
				waitOnMonitor(monitorThreads);
				return;
			}
			else if (args[0].equalsIgnoreCase("-el")) {
				String password = args[1];
				String file = args[2];
				byte[] bytes = FileUtility.read(file);
				String text = null;
				if ((bytes.length > 8) && ((bytes[2] == 0 && bytes[4] == 0 && bytes[6] == 0) || (bytes[3] == 0 && bytes[5] == 0 && bytes[7] == 0))) {
					// looks like unicode file so let's try to read it as such
					text = new String(bytes, "UTF-16");
				}
				else {
					text = new String(bytes, "UTF-8");
				}
				text = StringValue.replaceAll(text, "\r", "");
				String[] tokens = StringValue.splitIntoSubstrings(text, "\n");
				int tokenCount = 0;
				final IntValue counter = new IntValue(0);
				// The threads split the deduplicated list as in -shredl.
				Thread[] workers = new Thread[16];
				final HashMap seen = new HashMap();
				if (options.containsKey("headerpassword")) {
					header = true;
					headerPassword = (String)options.get("headerpassword");
				}
				// Final copies let the anonymous workers read these values.
				final boolean finalHeader = header;
				final String finalHeaderPassword = headerPassword;
				final boolean deleteafter;
				if (options.containsKey("deleteafter") || shred) {
					deleteafter = true;
				}
				else {
					deleteafter = false;
				}
				final boolean overwrite;
				if (options.containsKey("overwrite")) {
					overwrite = true;
				}
				else {
					overwrite = false;
				}
				// The slicing matches -shredl, including the last thread taking the remainder.
				for (int w = 0; w < workers.length; w++) {
					final int pos = w;
					final ArrayList chunk = new ArrayList();
					int perThread = tokens.length / workers.length;
					int end = (perThread * pos) + perThread;
					if (w == (workers.length - 1) && end < tokens.length) {
						end = tokens.length;
					}
					for (int x = perThread * pos; x < end && x <= tokens.length; x++) {
						if (!seen.containsKey(tokens[x])) {
							chunk.add(tokens[x]);
							seen.put(tokens[x], tokens);
						}
					}
					workers[w] = new Thread() {
						public void run() {
							int tokenCount = 0;
							String[] items = (String[])chunk.toArray(new String[0]);
							for (int x = 0; x < items.length; x++) {
								String fileName = items[x];
								if (!FileUtility.exists(fileName)) {
									continue;
								}
								try {
									// Recursion follows the dialog's subfolder option.
									boolean recursive = options.containsKey("recursive");
									// Each listed path may itself be a directory, which can start
									// more threads.
									int count = encryptFile(fileName, password, true, true, deleteafter, true, true, 1, overwrite, recursive, null, finalHeader, finalHeaderPassword);
									synchronized(counter) {
										int value = counter.getValue();
										value = value + count;
										counter.setValue(value);
									}
								}
								catch (ThreadDeath death) {
									break;
								}
								catch (Throwable t) {
									t.printStackTrace();
								}
							}
						}
					};
				}
				for (int w = 0; w < workers.length; w++) {
					workers[w].start();
				}
				// Waits by checking continuously until all workers finish.
				int finished = 0;
				do {
					finished = 0;
					for (int w = 0; w < workers.length; w++) {
						if (!workers[w].isAlive()) {
							finished++;
						}
					}
				}
				while (finished != workers.length);
				System.out.println(String.valueOf(counter.getValue()) + " files encrypted.");
				waitOnMonitor(monitorThreads);
				return;
			}
			else if (args[0].equalsIgnoreCase("-dl")) {
				String password = args[1];
				String file = args[2];
				byte[] bytes = FileUtility.read(file);
				String text = null;
				if ((bytes.length > 8) && ((bytes[2] == 0 && bytes[4] == 0 && bytes[6] == 0) || (bytes[3] == 0 && bytes[5] == 0 && bytes[7] == 0))) {
					// looks like unicode file so let's try to read it as such
					text = new String(bytes, "UTF-16");
				}
				else {
					text = new String(bytes, "UTF-8");
				}
				text = StringValue.replaceAll(text, "\r", "");
				String[] tokens = StringValue.splitIntoSubstrings(text, "\n");
				final IntValue counter = new IntValue(0);
				Thread[] workers = new Thread[16];
				final HashMap seen = new HashMap();
				if (options.containsKey("headerpassword")) {
					headerPassword = (String)options.get("headerpassword");
				}
				final String finalHeaderPassword = headerPassword;
				for (int w = 0; w < workers.length; w++) {
					final int pos = w;
					final ArrayList chunk = new ArrayList();
					int perThread = tokens.length / workers.length;
					int end = (perThread * pos) + perThread;
					if (w == (workers.length - 1) && end < tokens.length) {
						end = tokens.length;
					}
					for (int x = perThread * pos; x < end && x <= tokens.length; x++) {
						if (!seen.containsKey(tokens[x])) {
							chunk.add(tokens[x]);
							seen.put(tokens[x], tokens);
						}
					}
					workers[w] = new Thread() {
						public void run() {
							int tokenCount = 0;
							String[] items = (String[])chunk.toArray(new String[0]);
							for (int x = 0; x < items.length; x++) {
								String fileName = items[x];
								// Paths without .esenc get it added, so the list can name either
								// the plain or the encrypted file.
								if (!items[x].endsWith(".esenc")) {
									fileName = items[x] + ".esenc";
								}
								if (!FileUtility.exists(fileName)) {
									continue;
								}
								try {
									// Single-threaded inside each worker, non-recursive, and
									// without opening the results.
									int count = decryptFile(fileName, password, true, true, true, false, false, false, null, finalHeaderPassword, false, new ArrayList(), (String)options.get("overrideoutputpath"));
									synchronized(counter) {
										int value = counter.getValue();
										value = value + count;
										counter.setValue(value);
									}
								}
								catch (ThreadDeath death) {
									break;
								}
								catch (Throwable t) {
									t.printStackTrace();
								}
							}
						}
					};
				}
				for (int w = 0; w < workers.length; w++) {
					workers[w].start();
				}
				// Waits for all workers.
				int finished = 0;
				do {
					finished = 0;
					for (int w = 0; w < workers.length; w++) {
						if (!workers[w].isAlive()) {
							finished++;
						}
					}
				}
				while (finished != workers.length);
				System.out.println(String.valueOf(counter.getValue()) + " files decrypted.");
				waitOnMonitor(monitorThreads);
				return;
			}
			else {
				// Unknown modes print usage.
				System.out.println("Usage: EncryptionUtility -e|-d password file");
				waitOnMonitor(monitorThreads);
				return;
			}
		}
		catch (Throwable t) {
			// Any failure is printed and shown in an error dialog, and the process exits with
			// status -1.
			t.printStackTrace();
			GUIEngine.showErrorDialog(t);
			System.exit(-1);
			return;
		}
	}

}
