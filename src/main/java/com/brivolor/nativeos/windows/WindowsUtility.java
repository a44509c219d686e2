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
 * A utility for looking for and manipulating windows processes.
 *
 * The library for this utility resides in the es_windows_utility DLL.
 */
public class WindowsUtility
{
	static
	{
		// Try to find the 32bit version first.
		try
		{
			// The 64-bit attempt uses a different file name, so both copies can sit side by side
			// in the same directory; if both fail the error is swallowed and the native methods
			// throw later when called.
			loadDllFromResource("/native/windows/32/", "es_windows_utility.dll");
		}
		catch (NativeException ne)
		{
			try
			{
				String os = System.getProperty("os.name");
				System.out.println(os);

				// Couldn't find it, see if this is actually a 64bit...
				loadDllFromResource("/native/windows/64/", "es_windows_utility_64.dll");
			}
			catch(NativeException ne2)
			{
				// Can't find it, no big deal.
			}
		}
	}

// Methods

	private native static String getSystemTempDirectory();


	/**
	 * launchDefaultViewer opens a file with whatever application is listed
	 * for that mime type.
	 *
	 * @param fileName Usually the file name as well as location of the file.
	 * @param mimeType The mime-type is required to tell windows what program should handle the file.
	 *        Example 'text/plain' which in windows might be wordpad.
	 * @param showCommand The command that tells how the file is shown.
	 */
	private native static int launchDefaultViewer(String fileName, String mimeType, int showCommand);


	public static final void loadDllFromResource(String dirName, String fileName) throws NativeException
	{
		WindowsUtility.loadDllFromResource(dirName, fileName, true);
	}


	public static final void loadDllFromResource(String dirName, String fileName, boolean writeDllOut) throws NativeException
	{
		String os = System.getProperty("os.name");

		// Prefix check on os.name; a null property would throw a NullPointerException.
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
			// Normalized to "/dir/" so the name can be appended directly.
			if (!dirName.endsWith("/")) dirName += "/";
			if (!dirName.startsWith("/")) dirName = "/" + dirName;

			ResourceReader rr = new ResourceReader(dirName + fileName);

			URL res = rr.getURL();

			if (res == null)
				throw(new NullPointerException(dirName + fileName + " could not be found as a resource."));

			URLConnection urlCon = res.openConnection();
			long resMod = urlCon.getLastModified();

			File curFile = new File(destFileName);
			long curMod = curFile.lastModified();

			if (writeDllOut)
			{
				// A missing file has lastModified zero, so it falls through to a forced write; an
				// existing copy as new or newer is still rewritten, and only that write's failure
				// is tolerated.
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
			// Runs even if the copy failed, so an older file already on disk may be loaded.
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
		// Writes under user.home, not the XML directory the load path reads from.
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
	 * openFile will open any file type that windows has a program tied to it.
	 * If applications for specific file types need to be changed for this
	 * then use the properties->file types window in windows explorer.
	 * <P>
	 * mimeType is required to be supplied if it is a downloaded file.
	 *
	 * @parm mimeType The standard file type to usually associate with the supplied document name.
	 * @parm fileName The name of the file to use as the origin for the file name.
	 */
	public static void openFile(String fileName, String mimeType)
	{
		// Nulls are reported on standard out and skipped, so the native call never receives null.
		if (mimeType == null)
		{
			System.out.println("The mime-type supplied to openFile was null.");
			return;
		}

		if (fileName == null)
		{
			System.out.println("The filename supplied to openFile was null.");
			return;
		}

		// Zero is passed as the show command; the value returned by the native call is ignored.
		launchDefaultViewer(fileName, mimeType, 0);
	}


	private static String systemTemp;

	public static final String getWindowsSystemTempDirectory()
	{
		// Cached after the first native call, and a null result is fetched again next time;
		// flushCache clears it. The field is unsynchronized, so threads may each fetch once.
		if (systemTemp == null)
		{
			systemTemp = getSystemTempDirectory();
		}

		return systemTemp;
	}


	public static final void killProcess(String process)
	{
		WindowsProcessUtility.killProcess(process);
	}


	public static final int findProcess(String process)
	{
		return WindowsProcessUtility.findProcess(process);
	}


	public static final boolean isProcessRunning(String process)
	{
		return WindowsProcessUtility.isProcessRunning(process);
	}


	public static final void flushCache()
	{
		systemTemp = null;
	}
	
	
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

			// This matches "windows" anywhere in os.name; a missing native library throws a link
			// error here, which switches to the portable temp directory.
			if (os.toLowerCase().indexOf("windows") >= 0)
			{
				tempDirectory = getWindowsSystemTempDirectory();
			}
		}
		catch (Throwable t)
		{
			tempDirectory = FileUtility.getTempDirectory();
		}
		
		return tempDirectory;
	}
}
