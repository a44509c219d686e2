package com.brivolor.distributed;

import com.brivolor.engine.EngineInitializer;

/**
 * The settings every <code>DistributedEngine</code> shares: the network engine it calls through,
 * the license engine that licenses it and its GUID.
 */
public class DistributedEngineInitializer
	extends EngineInitializer
{
	static final long serialVersionUID = 1L;

	/**
	 * Null makes getNetworkEngine, and so every call, throw a DataResourceException.
	 */
	private String networkEngineName = null;

	/**
	 * The name of the license engine asked whether this engine is licensed.
	 */
	private String licenseEngineName = "License Engine";

	/**
	 * Identifies the engine in dispatch loop detection; a new one is made when it is null.
	 */
	private String GUID = null;

	public DistributedEngineInitializer()
	{
		super();
	}

	public DistributedEngineInitializer(String engineName)
	{
		super(engineName);
	}

	public String getNetworkEngineName()
	{
		return networkEngineName;
	}

	public void setNetworkEngineName(String value)
	{
		networkEngineName = value;
	}

	public String getLicenseEngineName()
	{
		return licenseEngineName;
	}

	public void setLicenseEngineName(String value)
	{
		licenseEngineName = value;
	}

	public String getGUID()
	{
		return GUID;
	}

	public void setGUID(String value)
	{
		// Setting null makes the next DistributedEngine.getGUID make and save a new GUID.
		GUID = value;
	}
}
