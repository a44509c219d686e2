package com.brivolor.engine;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.xml.XMLUtility;

/**
 * Keeps the settings of engines as XML files, one &lt;engine name&gt;.xml per engine in the XML
 * directory; a name that holds a path is the file &lt;name&gt;.xml itself. An instance reads and
 * writes the file of one engine and tells when it has changed.
 */
public class XMLEngine
{
	/**
	 * The XML directory; the working directory of the JVM when not set.
	 */
	private static String xmlDirectory = null;

	private final String engineName;
	/**
	 * -1 stands for never read or written here, so hasChanged reports any existing file as
	 * changed.
	 */
	private long lastModified = -1L;
	private long length = -1L;

	/**
	 * @param engineName the engine whose XML file this instance reads and writes
	 */
	public XMLEngine(String engineName)
	{
		this.engineName = engineName;
	}

	/**
	 * @return the engine's XML file
	 * @exception IOException when the XML directory cannot be resolved
	 */
	File getFile() throws IOException
	{
		return getEngineXMLFile(engineName);
	}

	/**
	 * @return the settings in the engine's XML file, or null when there is no file
	 * @exception DataResourceException when the file cannot be read or holds no EngineInitializer
	 */
	synchronized EngineInitializer read() throws DataResourceException
	{
		File f = null;
		try
		{
			f = getFile();
		}
		catch(IOException ioe)
		{
			throw new DataResourceException("The XML file of '" + engineName + "' could not be located: " + ioe.getMessage(), ioe);
		}
		if(!f.exists())
			return null;
		// Time and length are taken before parsing and stored only after a successful parse: a
		// failed read keeps the old stamp, and a write landing during the parse counts as a change
		// next time.
		long lm = f.lastModified();
		long len = f.length();
		EngineInitializer ei = readFile(f);
		lastModified = lm;
		length = len;
		return ei;
	}

	/**
	 * Writes the settings to the engine's XML file.
	 * @exception DataResourceException when the file cannot be written
	 */
	synchronized void write(EngineInitializer ei) throws DataResourceException
	{
		try
		{
			File f = getFile();
			writeFile(f, ei);
			// Stamped from the file just moved into place, so this instance's own write does not
			// count as a change.
			lastModified = f.lastModified();
			length = f.length();
		}
		catch(IOException ioe)
		{
			throw new DataResourceException("The XML file of '" + engineName + "' could not be written: " + ioe.getMessage(), ioe);
		}
	}

	/**
	 * @return whether the engine's XML file changed since it was last read or written here
	 */
	synchronized boolean hasChanged() throws IOException
	{
		File f = getFile();
		// A missing file counts as unchanged. Length is compared as well because a file's
		// modification time can be coarse, so two writes close together may share one time.
		return f.exists() && (f.lastModified() != lastModified || f.length() != length);
	}

	/**
	 * @return the XML directory, by default the working directory of the JVM
	 * @exception IOException when it cannot be resolved
	 */
	public static String getXMLDirectory() throws IOException
	{
		String dir = xmlDirectory;
		if(dir == null)
			dir = System.getProperty("user.dir");
		// Resolves a relative directory and links; this is where the IOException comes from.
		return new File(dir).getCanonicalPath();
	}

	/**
	 * Sets the XML directory.
	 */
	public static void setXMLDirectory(String value)
	{
		// null brings back the default, the working directory.
		xmlDirectory = value;
	}

	/**
	 * @return the XML file of the engine: &lt;name&gt;.xml when the name holds a path, else
	 * &lt;XML directory&gt;/&lt;name&gt;.xml
	 */
	static File getEngineXMLFile(String engineName) throws IOException
	{
		// Both '/' and the platform separator mark a path, so "conf/main" is a path on Windows
		// too; it is resolved against the working directory, not the XML directory: "conf/main"
		// gives <working dir>/conf/main.xml.
		if(engineName.indexOf('/') >= 0 || engineName.indexOf(File.separatorChar) >= 0)
			return new File(engineName + ".xml").getAbsoluteFile();
		return new File(getXMLDirectory(), engineName + ".xml");
	}

	/**
	 * @return the directory holding the XML file of the engine
	 * @exception IOException when it cannot be resolved
	 */
	public static String getEngineXMLFullPathName(String engineName) throws IOException
	{
		// Gives the parent directory, not the file: /x/y for /x/y/main.xml.
		return getEngineXMLFile(engineName).getParentFile().getCanonicalPath();
	}

	/**
	 * @return the settings in the XML file of the engine
	 * @exception DataResourceException when the file does not exist or cannot be read
	 */
	public static EngineInitializer getEngineInitializerFromXML(String engineName) throws DataResourceException
	{
		File f = null;
		try
		{
			f = getEngineXMLFile(engineName);
		}
		catch(IOException ioe)
		{
			throw new DataResourceException("The XML file of '" + engineName + "' could not be located: " + ioe.getMessage(), ioe);
		}
		// Unlike read, a missing file is an error here.
		if(!f.exists())
			throw new DataResourceException("The specified file '" + f.getPath() + "' does not exist.");
		return readFile(f);
	}

	/**
	 * @return the settings in the XML file
	 * @exception DataResourceException when the file cannot be read or holds no EngineInitializer
	 */
	public static EngineInitializer getEngineInitializerFromXMLFile(String path) throws DataResourceException
	{
		return readFile(new File(path));
	}

	/**
	 * @return the settings in every XML file of the XML directory that holds an EngineInitializer
	 * @exception DataResourceException when the directory cannot be listed
	 */
	public static EngineInitializer[] getEngineInitializersFromXMLDirectory() throws DataResourceException
	{
		File[] fs = null;
		try
		{
			// listFiles returns null when the path is not a directory or cannot be read; the
			// result is then empty.
			fs = new File(getXMLDirectory()).listFiles();
		}
		catch(IOException ioe)
		{
			throw new DataResourceException("The XML directory could not be listed: " + ioe.getMessage(), ioe);
		}
		ArrayList list = new ArrayList();
		if(fs != null)
			for(int i = 0; i < fs.length; i++)
				if(fs[i].isFile() && fs[i].getName().toLowerCase().endsWith(".xml"))
					try
					{
						list.add(readFile(fs[i]));
					}
					catch(DataResourceException dre)
					{
						// not the XML of an engine
					}
		return (EngineInitializer[])list.toArray(new EngineInitializer[0]);
	}

	/**
	 * Starts the engine whose XML file names its class, through the class's (String name)
	 * constructor.
	 * @return the engine started
	 * @exception InitializeException when the XML file does not exist, or the engine cannot start
	 */
	public static Engine startEngineFromXML(String engineName) throws InitializeException
	{
		EngineInitializer ei = null;
		try
		{
			ei = getEngineInitializerFromXML(engineName);
		}
		catch(DataResourceException dre)
		{
			throw new InitializeException("'" + engineName + "' could not be started: " + dre.getMessage(), dre);
		}
		// Checked before reflection, so the message tells that the class name is missing.
		if(ei.getClassName() == null)
			throw new InitializeException("The XML of '" + engineName + "' names no engine class.", new NullPointerException());
		try
		{
			// The engine class needs a public constructor taking the name alone.
			return (Engine)Class.forName(ei.getClassName()).getConstructor(new Class[] { String.class }).newInstance(new Object[] { engineName });
		}
		catch(InvocationTargetException ite)
		{
			// The constructor's own InitializeException reaches the caller unchanged; any other
			// cause is wrapped.
			Throwable t = ite.getCause();
			if(t instanceof InitializeException)
				throw (InitializeException)t;
			throw new InitializeException("'" + engineName + "' could not be started: " + t, t);
		}
		catch(Exception e)
		{
			throw new InitializeException("'" + engineName + "' could not be started as a '" + ei.getClassName() + "': " + e, e);
		}
	}

	/**
	 * Writes the settings to &lt;outputDir&gt;/&lt;engineName&gt;.xml, making the directory when missing.
	 * @exception DataResourceException when the file cannot be written
	 */
	public static void writeEngineInitializer(String engineName, EngineInitializer ei, String outputDir) throws DataResourceException
	{
		try
		{
			// Unlike getEngineXMLFile, the name is always placed under outputDir.
			writeFile(new File(outputDir, engineName + ".xml"), ei);
		}
		catch(IOException ioe)
		{
			throw new DataResourceException("The XML of '" + engineName + "' could not be written to '" + outputDir + "': " + ioe.getMessage(), ioe);
		}
	}

	private static EngineInitializer readFile(File f) throws DataResourceException
	{
		Object o = null;
		try
		{
			// Read as UTF-8, the encoding writeFile uses.
			o = XMLUtility.decode(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		}
		catch(Exception e)
		{
			throw new DataResourceException("The XML file '" + f.getPath() + "' could not be read: " + e.getMessage(), e);
		}
		// null and any other type give the same error, so a non-engine XML always ends as one
		// DataResourceException.
		if(!(o instanceof EngineInitializer))
			throw new DataResourceException("The XML file '" + f.getPath() + "' holds no engine initializer.");
		return (EngineInitializer)o;
	}

	/**
	 * Writes the XML to a temporary file beside the target first, then moves it into place, so a
	 * reader never sees a file half written.
	 */
	private static void writeFile(File f, EngineInitializer ei) throws IOException, DataResourceException
	{
		String xml = null;
		try
		{
			// Encoded before the file is touched, so a failure here leaves the existing file as it
			// was.
			xml = XMLUtility.encode(ei);
		}
		catch(Exception e)
		{
			throw new DataResourceException("The settings of '" + ei.getEngineName() + "' could not be turned into XML: " + e.getMessage(), e);
		}
		// The parent of a bare relative name such as "main.xml" is null; the absolute form always
		// has one.
		File dir = f.getAbsoluteFile().getParentFile();
		if(!dir.exists())
			dir.mkdirs();
		// The temporary file sits in the target's directory, so the move stays on one file system,
		// which an atomic move needs.
		File tmp = new File(dir, f.getName() + ".estmp");
		Files.write(tmp.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// If the move fails the old file stays whole and the .estmp file is left behind.
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
