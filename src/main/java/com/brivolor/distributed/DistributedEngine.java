package com.brivolor.distributed;

import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

/**
 * An engine that can be called through a network engine. Its settings
 * (DistributedEngineInitializer) name the network engine and the license engine, and hold its GUID.
 */
public class DistributedEngine
	extends Engine
{
	public DistributedEngine()
	{
		super();
	}

	public DistributedEngine(String name) throws InitializeException
	{
		super(name);
	}

	public DistributedEngine(String name, String xmlString) throws InitializeException
	{
		super(name, xmlString);
	}

	public DistributedEngine(String name, DistributedEngineInitializer dei) throws InitializeException
	{
		super(name, (EngineInitializer)dei);
	}

	/**
	 * @return the name of the network engine this engine calls through, or null
	 */
	public String getNetworkEngineName()
	{
		EngineInitializer ei = getProperties();
		// Null also when the settings are not a DistributedEngineInitializer.
		return (ei instanceof DistributedEngineInitializer) ? ((DistributedEngineInitializer)ei).getNetworkEngineName() : null;
	}

	/**
	 * @return the GUID that identifies this engine; one is made and saved when the settings have
	 * none
	 */
	public String getGUID()
	{
		EngineInitializer ei = getProperties();
		if(!(ei instanceof DistributedEngineInitializer))
			return null;
		DistributedEngineInitializer dei = (DistributedEngineInitializer)ei;
		// Locks the settings so two threads asking at once cannot each make and keep a different
		// GUID.
		synchronized(dei)
		{
			if(dei.getGUID() == null)
			{
				dei.setGUID(java.util.UUID.randomUUID().toString());
				try
				{
					// A failed save is only logged: the GUID lives in memory, and settings loaded
					// later without it get a new one.
					saveProperties();
				}
				catch(Exception e)
				{
					log(e, "warning");
				}
			}
			return dei.getGUID();
		}
	}

	/**
	 * @return the network engine named by the settings; when it is not registered it is started,
	 * from its XML file when it has one, else with its default settings
	 * @exception DataResourceException when there is no such network engine and none can be started
	 */
	public NetworkEngine getNetworkEngine() throws DataResourceException
	{
		String nn = getNetworkEngineName();
		if(nn == null)
			throw new DataResourceException("'" + getName() + "' names no network engine.");
		try
		{
			startNetworkEngine(nn);
		}
		catch(InitializeException ie)
		{
			throw new DataResourceException("The network engine '" + nn + "' of '" + getName() + "' could not be started: " + ie.getMessage(), ie);
		}
		return NetworkEngine.getNetworkEngine(nn);
	}

	/**
	 * Starts the network engine of that name when it is not registered: from its XML file when it
	 * has one, else with its default settings.
	 */
	static void startNetworkEngine(String nn) throws InitializeException
	{
		// Class-wide lock so concurrent callers start a given network engine only once.
		synchronized(DistributedEngine.class)
		{
			if(EngineRegistry.getEngine(nn) != null)
				return;
			try
			{
				XMLEngine.startEngineFromXML(nn);
			}
			catch(InitializeException ie)
			{
				// Only a message containing "does not exist." falls back to default settings; any
				// other XML start failure is rethrown.
				if(ie.getMessage() == null || ie.getMessage().indexOf("does not exist.") < 0)
					throw ie;
				new NetworkEngine(nn);
			}
		}
	}

	/**
	 * Dispatches the packet through the network engine of this engine.
	 * @return the packet with the results and/or exceptions of the call
	 * @exception DataResourceException when the packet cannot be dispatched
	 */
	public DispatchPacket call(DispatchPacket dp) throws DataResourceException
	{
		return getNetworkEngine().call(dp);
	}
}
