package com.brivolor.engine;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;

import com.brivolor.data.Id;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.Log;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;

/**
 * An <code>Engine</code> is a named service. Its settings are its EngineInitializer, kept as XML in
 * &lt;XML directory&gt;/&lt;name&gt;.xml (&lt;name&gt;.xml when the name holds a path). With no file, the
 * default settings of getDefaultEngineInitializer(name) are used and saved. The file is read again
 * every initializerReloadInterval milliseconds when it has changed, and reinitializePropertiesCallback
 * is then called with the settings it replaced.<br>
 * <br>
 * A named engine loads its settings, registers by name in the EngineRegistry, checks isLicensed()
 * and calls initializeCallback(). shutDown() calls shutDownCallback() and unregisters it.
 */
public class Engine
{
	/**
	 * Reads and writes the engine's XML file; null when the engine was given its settings and keeps
	 * no file.
	 */
	protected XMLEngine xmlEngine = null;

	private String name = null;
	/**
	 * Volatile because the reload thread swaps the settings while other threads read them without
	 * a lock.
	 */
	private volatile EngineInitializer properties = null;
	/**
	 * Volatile so the reload thread sees shutDown's false without a lock.
	 */
	private volatile boolean running = false;
	private Thread reloadThread = null;
	/**
	 * Stays false when the panel cannot be made or is cancelled, so it is tried again at the next
	 * piece of work.
	 */
	private boolean guiDisplayed = false;

	/**
	 * A bare engine: not registered, no settings. Used to get the default settings of an engine
	 * type, and by bean decoders.
	 */
	public Engine()
	{
	}

	/**
	 * Constructor for loading the initializer given its name.
	 * @param name the name of the engine
	 * @exception InitializeException when the engine cannot be initialized
	 */
	public Engine(String name) throws InitializeException
	{
		// The cast picks the (String, String) constructor; a bare null would match both
		// two-argument constructors.
		this(name, (String)null);
	}

	/**
	 * When the engine has no XML file, the xmlString is used as its settings.
	 * @param name the name of the engine
	 * @param xmlString the XML of an EngineInitializer, or null
	 * @exception InitializeException when the engine cannot be initialized
	 */
	public Engine(String name, String xmlString) throws InitializeException
	{
		if(name == null)
			throw new InitializeException("A valid engine name must be supplied.");
		this.name = name;
		// The XML engine must exist before loadProperties reads through it. start comes after,
		// because isLicensed reads the settings for the license engine name.
		this.xmlEngine = new XMLEngine(name);
		loadProperties(xmlString);
		start();
	}

	/**
	 * An engine with the settings given; it keeps no XML file.
	 * @param name the name of the engine
	 * @param ei the settings of the engine
	 * @exception InitializeException when the engine cannot be initialized
	 */
	public Engine(String name, EngineInitializer ei) throws InitializeException
	{
		if(name == null)
			throw new InitializeException("A valid engine name must be supplied.");
		if(ei == null)
			throw new InitializeException("A valid engine initializer must be supplied for '" + name + "'.");
		this.name = name;
		// Filled in before the settings are published, so getProperties never shows a null engine
		// name or class name. The caller's object is changed.
		fillIn(ei);
		this.properties = ei;
		start();
	}

	/**
	 * Registers the engine, checks its license and calls initializeCallback; on failure the engine
	 * is unregistered again, and a running engine whose name it took holds the name again.
	 */
	private void start() throws InitializeException
	{
		// The engine that held the name before, kept so it can be put back on failure.
		Engine previous = EngineRegistry.register(this);
		running = true;
		try
		{
			if(!isLicensed())
				throw new InitializeException("'" + name + "' is not licensed.");
			initializeCallback();
		}
		catch(InitializeException | RuntimeException e)
		{
			running = false;
			EngineRegistry.unregister(this);
			// On restart register returns this engine itself; after failing it must stay
			// unregistered, so only a different engine is put back.
			if(previous != null && previous != this)
				EngineRegistry.register(previous);
			throw e;
		}
		// Started only after success, so a failed engine leaves no reload thread.
		startReloadThread();
	}

	/**
	 * Reads the settings from the XML file; with no file, from the xmlString or the defaults, which
	 * are saved.
	 */
	private void loadProperties(String xmlString) throws InitializeException
	{
		EngineInitializer ei = null;
		try
		{
			// Null means there is no file; then the xmlString or the defaults are used.
			ei = xmlEngine.read();
		}
		catch(DataResourceException dre)
		{
			throw new InitializeException("The settings of '" + name + "' could not be read: " + dre.getMessage(), dre);
		}
		// An existing file wins over the xmlString, and its settings are not written back.
		if(ei != null)
		{
			fillIn(ei);
			properties = ei;
			return;
		}
		if(xmlString != null)
		{
			try
			{
				ei = (EngineInitializer)XMLUtility.decode(xmlString);
			}
			catch(Exception e)
			{
				throw new InitializeException("The XML settings supplied for '" + name + "' could not be read: " + e.getMessage(), e);
			}
		}
		else
			ei = getDefaultEngineInitializer(name);
		if(ei == null)
			throw new InitializeException("'" + name + "' has no XML settings and no default settings.", new NullPointerException());
		fillIn(ei);
		properties = ei;
		try
		{
			// Saved so that the next start reads the file and no longer uses the xmlString or
			// defaults.
			saveProperties();
		}
		catch(DataResourceException dre)
		{
			throw new InitializeException("The settings of '" + name + "' could not be saved: " + dre.getMessage(), dre);
		}
	}

	/**
	 * Sets the engine name and class name when the settings lack them.
	 */
	private void fillIn(EngineInitializer ei)
	{
		// Only missing values are filled in; a file that names another engine or class keeps them.
		if(ei.getEngineName() == null)
			ei.setEngineName(name);
		if(ei.getClassName() == null)
			ei.setClassName(getClass().getName());
	}

	/**
	 * @return the name of the engine, as it was given
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param withPath false to leave out the directory of a name that holds a path
	 * @return the name of the engine
	 */
	public String getName(boolean withPath)
	{
		if(withPath || name == null)
			return name;
		// Only the last path part is kept, for example "data/orders" gives "orders".
		return new File(name).getName();
	}

	/**
	 * @return the settings of the engine
	 */
	public EngineInitializer getProperties()
	{
		return properties;
	}

	/**
	 * Replaces the settings of the engine; saveProperties writes them to the XML file.
	 */
	public void setProperties(EngineInitializer value)
	{
		// The caller's object is changed by fillIn. A new positive interval starts a reload thread
		// when none is alive.
		fillIn(value);
		properties = value;
		startReloadThread();
	}

	/**
	 * Writes the settings to the engine's XML file; an engine without one keeps them in memory only.
	 * @exception DataResourceException when the file cannot be written
	 */
	public void saveProperties() throws DataResourceException
	{
		if(xmlEngine != null && properties != null)
			xmlEngine.write(properties);
	}

	/**
	 * @return the default settings of this engine type, for an engine with no name
	 * @exception InitializeException when there are none
	 */
	public EngineInitializer getDefaultEngineInitializer() throws InitializeException
	{
		// For a bare engine the name is null, so the defaults have no engine name.
		EngineInitializer ei = getDefaultEngineInitializer(getName());
		if(ei != null && ei.getClassName() == null)
			ei.setClassName(getClass().getName());
		return ei;
	}

	/**
	 * The settings used when the engine has no XML file. If null is returned, then no default
	 * settings are allowed and the engine cannot be made.
	 * @param name the name of the engine
	 * @exception InitializeException when the defaults cannot be made
	 */
	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
	{
		return new EngineInitializer(name);
	}

	/**
	 * @return the directory of the engine's XML file
	 * @exception InitializeException when it cannot be determined
	 */
	protected String getInitializationDirectory() throws InitializeException
	{
		try
		{
			if(xmlEngine != null)
				return xmlEngine.getFile().getParentFile().getCanonicalPath();
			return XMLEngine.getXMLDirectory();
		}
		catch(Exception e)
		{
			throw new InitializeException("The initialization directory of '" + name + "' could not be determined: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the directory where the engine keeps its data, &lt;initialization directory&gt;/&lt;name
	 * without path&gt;; it is made when missing
	 */
	public String getWorkingDirectory()
	{
		String dir = null;
		try
		{
			dir = getInitializationDirectory();
		}
		catch(InitializeException ie)
		{
			// The fallback is the JVM's current directory.
			dir = new File("").getAbsolutePath();
		}
		File wd = new File(dir, getName(false));
		if(!wd.exists())
			wd.mkdirs();
		return wd.getAbsolutePath();
	}

	/**
	 * Called after the settings are set and the engine is registered and licensed.
	 * @exception InitializeException when the engine cannot be initialized
	 */
	protected void initializeCallback() throws InitializeException
	{
	}

	/**
	 * Called by shutDown before the engine is unregistered.
	 * @exception DataResourceException when the engine cannot shut down cleanly
	 */
	protected void shutDownCallback() throws DataResourceException
	{
	}

	/**
	 * Called after the settings were read again from the XML file.
	 * @param oldInitializer the settings replaced
	 * @exception DataResourceException when the new settings cannot be used
	 */
	protected void reinitializePropertiesCallback(EngineInitializer oldInitializer) throws DataResourceException
	{
	}

	/**
	 * Stops reading the settings, calls shutDownCallback and unregisters the engine.
	 * @exception DataResourceException from shutDownCallback
	 */
	public void shutDown() throws DataResourceException
	{
		// Set before the interrupt, so the reload loop stops at its next check even if the
		// interrupt lands outside its sleep.
		running = false;
		// Locks with startReloadThread and the thread's own exit, so no reload thread is started
		// or cleared halfway.
		synchronized(this)
		{
			if(reloadThread != null)
				reloadThread.interrupt();
			reloadThread = null;
		}
		try
		{
			shutDownCallback();
		}
		finally
		{
			// In finally, so the engine leaves the registry even when shutDownCallback throws.
			EngineRegistry.unregister(this);
		}
	}

	/**
	 * Shuts the engine down; the same as shutDown.
	 */
	public void destroy() throws DataResourceException
	{
		shutDown();
	}

	/**
	 * Starts the engine again on its settings read again from its XML file: it is registered,
	 * licensed and initialized (initializeCallback) as at construction. A running engine keeps its
	 * resources; initializeCallback must allow being called again.
	 * @exception InitializeException when it cannot start again
	 */
	public void restart() throws InitializeException
	{
		// With no file this uses the defaults, not the xmlString given at construction. An engine
		// without an XML engine keeps its settings in memory.
		if(xmlEngine != null)
			loadProperties(null);
		start();
	}

	/**
	 * Starts the thread that reads the settings again, when they have a reload interval and the
	 * engine has an XML file.
	 */
	private synchronized void startReloadThread()
	{
		if(xmlEngine == null || !running || properties == null || properties.getInitializerReloadInterval() <= 0)
			return;
		// At most one reload thread at a time; a live one takes a new interval at its next loop.
		if(reloadThread != null && reloadThread.isAlive())
			return;
		reloadThread = new Thread("Settings reload of " + name)
		{
			public void run()
			{
				while(running)
				{
					// Read once per loop, because a reload or setProperties can replace the
					// settings during the sleep.
					EngineInitializer ei = properties;
					long interval = (ei == null) ? 0 : ei.getInitializerReloadInterval();
					// An interval of 0 or less after a reload ends the thread; setProperties can
					// start another one.
					if(interval <= 0)
						break;
					try
					{
						Thread.sleep(interval);
					}
					catch(InterruptedException ie)
					{
						// The interrupt from shutDown ends the loop.
						break;
					}
					// Checked again after the sleep so an engine shut down meanwhile does not
					// reload.
					if(running)
						reloadProperties();
				}
				synchronized(Engine.this)
				{
					// After shutDown and a restart, a newer thread may own the field; only this
					// thread's own entry is cleared.
					if(reloadThread == Thread.currentThread())
						reloadThread = null;
				}
			}
		};
		// A daemon thread, so it does not keep the JVM running.
		reloadThread.setDaemon(true);
		reloadThread.start();
	}

	/**
	 * Reads the settings again when the XML file has changed, then calls
	 * reinitializePropertiesCallback with the settings replaced.
	 */
	private void reloadProperties()
	{
		try
		{
			if(!xmlEngine.hasChanged())
				return;
			EngineInitializer ei = xmlEngine.read();
			// A file that is gone or empty keeps the current settings.
			if(ei == null)
				return;
			fillIn(ei);
			EngineInitializer old = properties;
			// Replaced before the callback, so the callback gets the new settings from
			// getProperties and the old ones as its argument. If it throws, the new settings stay
			// and the error is logged.
			properties = ei;
			reinitializePropertiesCallback(old);
		}
		catch(ThreadDeath td)
		{
			throw td;
		}
		catch(Throwable t)
		{
			log(new DataResourceException("The settings of '" + name + "' could not be read again: " + t.getMessage(), t), "error");
		}
	}

	/**
	 * The engine is licensed when its name or license name was added with LicenseEngine.addAutoLicense, or when
	 * the license engine (DistributedEngineInitializer.licenseEngineName, "License Engine" by
	 * default) holds a license for getLicenseName().
	 * @exception InitializeException when the license cannot be determined, or the demo has expired
	 */
	public boolean isLicensed() throws InitializeException
	{
		// Auto licensing needs no license engine, so none is looked up or made.
		if(LicenseEngine.isAutoLicensed(getName()) || LicenseEngine.isAutoLicensed(getLicenseName()))
			return true;
		try
		{
			return getLicenseEngineInstance().isLicensed(getLicenseName());
		}
		catch(DataResourceException dre)
		{
			// a FriendlyException (the demo has expired) keeps its words as the message
			throw new InitializeException(dre.getMessage(), dre);
		}
	}

	/**
	 * @return the license engine named by the settings (DistributedEngineInitializer
	 * licenseEngineName, LicenseEngine.DEFAULT_NAME when none), started when not registered
	 */
	private LicenseEngine getLicenseEngineInstance() throws InitializeException
	{
		EngineInitializer ei = getProperties();
		String ln = (ei instanceof DistributedEngineInitializer) ? ((DistributedEngineInitializer)ei).getLicenseEngineName() : null;
		if(ln == null)
			ln = LicenseEngine.DEFAULT_NAME;
		// Two engines starting at once cannot both make a license engine of the same name, as long
		// as every such path locks this class.
		synchronized(LicenseEngine.class)
		{
			Engine e = EngineRegistry.getEngine(ln);
			if(e == null)
				return new LicenseEngine(ln);
			// The name is held by an engine of another type.
			if(!(e instanceof LicenseEngine))
				throw new InitializeException("The engine '" + ln + "' is not a license engine.", new ClassCastException());
			return (LicenseEngine)e;
		}
	}

	/**
	 * @return the name of this engine as referenced within the license; the engine name by default
	 */
	public String getLicenseName()
	{
		return getName();
	}

	/**
	 * Counts one use of the demo license on the license engine, when it holds one; an engine whose
	 * name or license name was added with LicenseEngine.addAutoLicense uses no demo.
	 * @exception DataResourceException (a FriendlyException) when the demo has expired
	 */
	public void useDemoLicense() throws DataResourceException
	{
		if(LicenseEngine.isAutoLicensed(getName()) || LicenseEngine.isAutoLicensed(getLicenseName()))
			return;
		// A license engine counts uses on itself instead of looking up the one named in its
		// settings.
		LicenseEngine le = (this instanceof LicenseEngine) ? (LicenseEngine)this : null;
		try
		{
			if(le == null)
				le = getLicenseEngineInstance();
		}
		catch(InitializeException ie)
		{
			throw new DataResourceException(ie.getMessage(), ie);
		}
		if(le.isDemoLicensed())
		{
			// Checked before counting, so the use that finds the demo expired is not counted.
			if(le.hasDemoLicenseExpired())
				throw new FriendlyException("The demo has expired.  Please visit 'www.contoso.example' to purchase a license.");
			le.incrementDemoLicenseUses();
		}
	}

	/**
	 * When the settings ask for it (showGUI), shows the settings panel of the engine
	 * (EngineInitializer.GUIClassName) once, before the engine's first piece of work, if there is a
	 * display. The settings are saved when the user accepts them.
	 * @exception VetoException when the user cancels the panel
	 * @exception DataResourceException when the panel cannot be made or the settings saved
	 */
	protected void checkForGUIDisplay() throws VetoException, DataResourceException
	{
		EngineInitializer ei = getProperties();
		// Every check is cheap and returns without marking the panel shown, so a later call can
		// still show it once the settings ask for it.
		if(guiDisplayed || ei == null || !ei.getShowGUI() || ei.getGUIClassName() == null || GUIUtility.isHeadless())
			return;
		EnginePanel panel = null;
		try
		{
			// The class needs a public constructor with no arguments. A class that is not an
			// EnginePanel fails the cast inside the try, so it too becomes a
			// DataResourceException.
			panel = (EnginePanel)Class.forName(ei.getGUIClassName()).getConstructor().newInstance();
		}
		catch(Exception e)
		{
			throw new DataResourceException("The settings panel '" + ei.getGUIClassName() + "' of '" + name + "' could not be made: " + e.getMessage(), e);
		}
		panel.setInitializer(ei);
		panel.showGUI((JFrame)null, true);
		EngineInitializer nei = panel.getInitializer();
		// A null initializer saves nothing, but the panel still counts as shown.
		if(nei != null)
		{
			// accepted settings replace the old ones as settings read again from the XML do
			setProperties(nei);
			reinitializePropertiesCallback(ei);
			// Saved after the callback; if the callback throws, the new settings stay in memory
			// unsaved and the panel will show again.
			saveProperties();
		}
		guiDisplayed = true;
	}

	/**
	 * @return whether the engine holds the object; false by default
	 * @exception DataResourceException when it cannot be determined
	 */
	public boolean hasObject(Id id) throws DataResourceException
	{
		return false;
	}

	/**
	 * @return whether the engine can save the object; false by default
	 * @exception DataResourceException when it cannot be determined
	 */
	public boolean canSaveObject(HierarchyObject ho) throws DataResourceException
	{
		return false;
	}

	/**
	 * Writes the value to the log, ending the line.
	 */
	public static void log(Object value)
	{
		Log.put(value);
	}

	/**
	 * Writes the value to the log.
	 * @param newline whether the line is ended
	 */
	public static void log(Object value, boolean newline)
	{
		Log.put(value, newline, null);
	}

	/**
	 * Writes the bytes to the log.
	 * @param newline whether the line is ended
	 */
	public static void log(byte[] value, boolean newline)
	{
		Log.put(value, newline);
	}

	/**
	 * Writes the value to the log if the logLevel ("info", "warning" or "error", in any case) is at
	 * or above the engine's log level.
	 */
	public void log(Object value, String logLevel)
	{
		log(value, logLevel, null);
	}

	/**
	 * Writes the value to the log if the logLevel is at or above the engine's log level; a
	 * Throwable is followed by the versionString.
	 */
	public void log(Object value, String logLevel, String versionString)
	{
		EngineInitializer ei = getProperties();
		String engineLevel = (ei == null) ? null : ei.getLogLevel();
		// Unknown or null levels rank as info. For example, an engine at "warning" (1) drops an
		// "info" message (0) and logs an "error" one (2).
		if(levelOf(logLevel) < levelOf(engineLevel))
			return;
		Log.put(value, versionString);
	}

	/**
	 * @return 0 for info, 1 for warning, 2 for error; 0 for anything else
	 */
	private static int levelOf(String level)
	{
		if("error".equalsIgnoreCase(level))
			return 2;
		if("warning".equalsIgnoreCase(level))
			return 1;
		return 0;
	}

	/**
	 * @return the current time, as the log writes it
	 */
	public static String getTimeString()
	{
		// A new format for each call, because SimpleDateFormat is not thread safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z").format(new Date());
	}
}
