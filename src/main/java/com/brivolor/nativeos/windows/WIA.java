package com.brivolor.nativeos.windows;

import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.NativeException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A native interface to the Windows Image Acquisition scanning service.
 *
 * The library for this interface resides in the es_wia DLL.
 */
public class WIA
{
	static
	{
		try
		{
			// Loading the 32-bit build is tried first; the 64-bit folder is tried only when that
			// load throws, and if both fail the traces are printed and the class still loads, so
			// the native methods fail later when called.
			loadDllFromResource("/native/windows/32/", "es_wia.dll");
		}
		catch (NativeException ne)
		{
			try
			{
				String os = System.getProperty("os.name");
				System.out.println(os);

				loadDllFromResource("/native/windows/64/", "es_wia.dll");
			}
			catch (NativeException ne2)
			{
				ne.printStackTrace();
				ne2.printStackTrace();
			}
		}
	}

// Methods

	private native static int configureDevice();


	private native static int selectDevice();


	private native static int capture(String fileName);


	public static final void loadDllFromResource(String dirName, String fileName) throws NativeException
	{
		WIA.loadDllFromResource(dirName, fileName, true);
	}


	public static final void loadDllFromResource(String dirName, String fileName, boolean writeDllOut) throws NativeException
	{
		String os = System.getProperty("os.name");

		// Only an os.name starting with "windows" is allowed; a null property would throw a
		// NullPointerException here.
		if (!os.toLowerCase().startsWith("windows"))
			throw (new NativeException("The native library is not compatible with this os."));

		String destFileName = null;
		try {
			final String SEP = File.separator;
			String sysDir = XMLEngine.getXMLDirectory();
			destFileName = sysDir + SEP + fileName;
		} catch (IOException ioe) {
			throw(new NativeException(ioe.getMessage(), ioe));
		}

		try {
			// The resource path is normalized to a leading and trailing slash, so
			// "native/windows/32" becomes "/native/windows/32/".
			if (!dirName.endsWith("/")) dirName += "/";
			if (!dirName.startsWith("/")) dirName = "/" + dirName;

			ResourceReader rr = new ResourceReader(dirName + fileName);

			URL res = rr.getURL();

			if (res == null)
				throw(new NullPointerException(dirName + fileName + " could not be found as a resource."));

			URLConnection urlCon = res.openConnection();
			// A last-modified time of zero means unknown, and File.lastModified is zero for a
			// missing file, so a missing file always takes the else branch and is written.
			long resMod = urlCon.getLastModified();

			File curFile = new File(destFileName);
			long curMod = curFile.lastModified();

			if (writeDllOut)
			{
				// The copy is rewritten even when the file on disk is as new as the resource or
				// newer; here a failed write is only printed, and the existing file is loaded
				// anyway.
				if (curMod >= resMod && curFile.exists())
				{
					// If the current DLL is younger than the resource DLL,
					// first try to write out any updates but we still want to
					// load the younger dll.
					try
					{
						FileUtility.write(curFile, rr.getInputStream());
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
				}
				else
				{
					FileUtility.write(curFile, rr.getInputStream());
				}
			}
		}
		catch (Exception e)
		{
			//We don't care about this either.
		}

		try
		{
			// The file is loaded from the XML directory, not straight from the jar, because
			// System.load needs an absolute file path.
			System.load(destFileName);
		}
		catch (UnsatisfiedLinkError ie)
		{
			throw(new NativeException("Could not find the native library " + destFileName + ".: " + ie.getMessage(), ie));
		}
		catch (SecurityException se)
		{
			throw(new NativeException("Security does not allow the execution of the native library " + destFileName + ".", se));
		}
		catch (Exception e)
		{
			throw(new NativeException("Could not load the native library " + destFileName + ".", e));
		}
	}


	public static final void writeDllFromResource(String dirName, String fileName)
	{
		String os = System.getProperty("os.name");

		if (!os.toLowerCase().startsWith("windows"))
			return;

		final String SEP = File.separator;
		// Unlike the load path, this writes to the user home directory, so the copy it makes is
		// not the one the load methods use.
		String sysDir = System.getProperty("user.home");
		String destFileName = sysDir + SEP + fileName;

		try {
			if (!dirName.endsWith("/")) dirName += "/";
			if (!dirName.startsWith("/")) dirName = "/" + dirName;

			ResourceReader rr = new ResourceReader(dirName + fileName);

			URL res = rr.getURL();

			if (res == null)
				throw(new NullPointerException());

			URLConnection urlCon = res.openConnection();
			long resMod = urlCon.getLastModified();

			File curFile = new File(destFileName);
			long curMod = curFile.lastModified();

			if (curMod >= resMod && curFile.exists())
			{
				// If the current DLL is younger than the resource DLL,
				// first try to write out any updates but we still want to
				// load the younger dll.
				try
				{
					FileUtility.write(curFile, rr.getInputStream());
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
			else
			{
				FileUtility.write(curFile, rr.getInputStream());
			}
		}
		catch (Throwable e) {
			//We don't care about this either.
		}
	}


	/**
	 * Checks the arguments for a scan; no capture is performed and
	 * null is always returned.
	 *
	 * @parm mimeType The file type to usually expect from this scan.
	 * @parm fileName The name of the file to use as the origin for the file name.
	 */
	public static String[] captureFiles(String fileName, String mimeType)
	{
		// The null checks only print a message; the method returns null for any input.
		if (mimeType == null)
		{
			System.out.println("The mime-type supplied to openFile was null.");
			return null;
		}

		if (fileName == null)
		{
			System.out.println("The filename supplied to openFile was null.");
			return null;
		}

		return null;
	}


	private static String systemTemp;


	/**
	 * Retrieves the system's temp directory for the current user.
	 *
	 * @return The temp directory, or null when not running on Windows.
	 */
	public static String getTempDirectory()
	{
		String tempDirectory = null;
		
		try
		{
			String os = System.getProperty("os.name");

			// This matches "windows" anywhere in the name, which is looser than the prefix check
			// used for loading. On other systems null is returned; the fallback runs only when
			// something throws.
			if (os.toLowerCase().indexOf("windows") >= 0)
			{
				tempDirectory = WindowsUtility.getWindowsSystemTempDirectory();
			}
		}
		catch (Throwable t)
		{
			// A missing native library shows up here as an UnsatisfiedLinkError, so the portable
			// temp directory is used instead.
			tempDirectory = FileUtility.getTempDirectory();
		}
		
		return tempDirectory;
	}
}
