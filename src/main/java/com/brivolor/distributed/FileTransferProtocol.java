package com.brivolor.distributed;

import com.brivolor.exception.DataResourceException;
import com.brivolor.io.SerialUtility;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * The File Transfer Protocol, used through an ftp:// URL
 * (ftp://[loginId[:password]@]host:port/directory/name): uploads bytes or
 * objects to the file the URL names and tells the size of a remote file.
 */
public final class FileTransferProtocol extends Protocol
{
	private String ftpURL = null;

	/**
	 * Main constructor.
	 *
	 * @param name Unique identifier to help locate resource if needed.
	 * @param ftpURL The complete URL to the remote file, including: ftp://[loginId[:password]@]server:port/directory/name
	 */
	public FileTransferProtocol(String name, String ftpURL)
	{
		super(name);
		this.ftpURL = ftpURL;
	}

	/**
	 * Uploads an object to the URL's file: a byte[] is written as the file's bytes,
	 * any other object is written Java serialized.
	 *
	 * @throws DataResourceException
	 */
	public void sendObject(Serializable object)
			throws DataResourceException
	{
		try
		{
			byte[] bytes = null;
			// A byte[] is sent raw, not serialized, so a byte[] cannot be sent as a serialized
			// object.
			if (object instanceof byte[])
				bytes = (byte[]) object;
			else
				bytes = SerialUtility.serialize(object);

			URLConnection urlc = new URL(ftpURL).openConnection();
			// Must be set before getOutputStream; a URLConnection does no output by default.
			urlc.setDoOutput(true);
			OutputStream os = new BufferedOutputStream(urlc.getOutputStream());
			try
			{
				os.write(bytes);
				os.flush();
			}
			finally
			{
				os.close();
			}
		}
		catch (UnknownHostException t)
		{
			throw new DataResourceException("Unable to find host: " + t.getMessage(), t);
		}
		catch (ThreadDeath tdd)
		{
			// Rethrown so stopping the thread is not wrapped as a DataResourceException.
			throw tdd;
		}
		catch (Throwable t)
		{
			throw new DataResourceException(t.getMessage(), t);
		}
	}

	/**
	 * Size of the file the URL names.
	 *
	 * @param ftpURL ftp://[loginId[:password]@]server:port/directory/name
	 * @return int the number of bytes in the remote file, or -1 when there is no such file
	 * @throws DataResourceException when the server cannot be asked
	 */
	public static int getAvailableSize(String ftpURL)
			throws DataResourceException
	{
		try
		{
			URLConnection urlc = new URL(ftpURL).openConnection();
			InputStream is = null;
			try
			{
				is = urlc.getInputStream();
			}
			catch (FileNotFoundException fnfe)
			{
				// A missing file is answered with -1, not an exception.
				return -1;
			}
			try
			{
				long length = urlc.getContentLengthLong();
				// getContentLengthLong gives -1 when the server sends no length.
				if (length < 0)
				{
					// The server did not tell the size: count the bytes.
					length = 0;
					byte[] buffer = new byte[8192];
					// Counting reads the whole file, which costs a full download.
					for (int n = is.read(buffer); n >= 0; n = is.read(buffer))
						length += n;
				}
				// Sizes over Integer.MAX_VALUE are reported as 2147483647.
				return (int) Math.min(length, Integer.MAX_VALUE);
			}
			finally
			{
				is.close();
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
}
