package com.brivolor.engine;

/**
 * The settings of an <code>Engine</code>. Engines keep them as a bean saved with XMLUtility in
 * &lt;XML directory&gt;/&lt;engine name&gt;.xml, so every setting is a get/set pair.
 */
public class EngineInitializer
	extends Initializer
{
	/**
	 * Changing this makes instances serialized with the old value unreadable.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * The name of the engine these settings belong to.
	 */
	private String engineName = null;

	/**
	 * The class name of the engine, used to start the engine from its XML.
	 */
	private String className = null;

	/**
	 * The class name of the EnginePanel that edits these settings; null when there is none.
	 */
	private String GUIClassName = null;

	/**
	 * Whether the engine shows its settings panel before its first piece of work.
	 */
	private boolean showGUI = false;

	/**
	 * Milliseconds between reads of the engine's XML file; 0 or less never reads it again.
	 */
	private long initializerReloadInterval = 0L;

	/**
	 * The lowest level of the messages the engine logs: "info", "warning" or "error".
	 */
	private String logLevel = "info";

	/**
	 * Bean decoding needs this public constructor with no arguments.
	 */
	public EngineInitializer()
	{
		super();
	}

	/**
	 * Every other setting keeps its default.
	 */
	public EngineInitializer(String engineName)
	{
		super();
		this.engineName = engineName;
	}

	public String getEngineName()
	{
		return engineName;
	}

	public void setEngineName(String value)
	{
		engineName = value;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String value)
	{
		className = value;
	}

	public String getGUIClassName()
	{
		return GUIClassName;
	}

	/**
	 * Because the first two letters are capitals, the bean property name stays GUIClassName;
	 * renaming the pair renames the setting in saved XML.
	 */
	public void setGUIClassName(String value)
	{
		GUIClassName = value;
	}

	public boolean getShowGUI()
	{
		return showGUI;
	}

	public void setShowGUI(boolean value)
	{
		showGUI = value;
	}

	public long getInitializerReloadInterval()
	{
		return initializerReloadInterval;
	}

	/**
	 * A change takes effect at the reload thread's next loop, after its current sleep.
	 */
	public void setInitializerReloadInterval(long value)
	{
		initializerReloadInterval = value;
	}

	public String getLogLevel()
	{
		return logLevel;
	}

	/**
	 * Anything other than "warning" or "error", in any case, ranks as info, so the engine logs
	 * everything.
	 */
	public void setLogLevel(String value)
	{
		logLevel = value;
	}
}
