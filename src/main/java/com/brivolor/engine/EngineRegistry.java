package com.brivolor.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Holds the running engines by name, and the ActiveThread of each thread running a call.
 */
public final class EngineRegistry
{
	/**
	 * Kept in insertion order, so getEngines lists engines in the order their names were first
	 * registered; a name taken over keeps its place.
	 */
	private static final LinkedHashMap engines = new LinkedHashMap();
	private static final HashMap activeThreads = new HashMap();

	private EngineRegistry()
	{
	}

	/**
	 * Registers an engine under its name. An engine made later under the same name takes the
	 * name over.
	 * @return the engine that held the name before, or null
	 */
	static Engine register(Engine engine)
	{
		synchronized(engines)
		{
			return (Engine)engines.put(engine.getName(), engine);
		}
	}

	/**
	 * Removes the engine from the registry if its name is still held by it.
	 */
	static void unregister(Engine engine)
	{
		synchronized(engines)
		{
			// Identity check: an engine whose name was taken over does not remove its successor
			// when it unregisters.
			if(engines.get(engine.getName()) == engine)
				engines.remove(engine.getName());
		}
	}

	/**
	 * @return the engine registered under the name, or null
	 */
	public static Engine getEngine(String name)
	{
		synchronized(engines)
		{
			return (Engine)engines.get(name);
		}
	}

	/**
	 * @return the registered engines, or null when there are none
	 */
	public static Engine[] getEngines()
	{
		synchronized(engines)
		{
			if(engines.isEmpty())
				return null;
			// The array is a snapshot taken under the lock, so it does not follow later
			// registrations.
			return (Engine[])new ArrayList(engines.values()).toArray(new Engine[0]);
		}
	}

	/**
	 * @return the ActiveThread of the current thread, or null
	 */
	public static ActiveThread getActiveThread()
	{
		synchronized(activeThreads)
		{
			return (ActiveThread)activeThreads.get(Thread.currentThread());
		}
	}

	/**
	 * Maps the thread of the ActiveThread (the current thread when it has none) to it.
	 * @param engineName the engine the call runs on
	 * @param at the context of the call
	 * @param replace whether it replaces an ActiveThread the thread already has
	 */
	public static void addActiveThread(String engineName, ActiveThread at, boolean replace)
	{
		// An ActiveThread with no thread is keyed by the calling thread, so removeActiveThread
		// must run on that same thread to find it.
		Thread td = (at.getThread() != null) ? at.getThread() : Thread.currentThread();
		synchronized(activeThreads)
		{
			// With replace false, the ActiveThread already mapped to the thread stays.
			if(replace || !activeThreads.containsKey(td))
				activeThreads.put(td, at);
		}
	}

	/**
	 * Removes the ActiveThread if its thread is still mapped to it.
	 */
	public static void removeActiveThread(String engineName, ActiveThread at)
	{
		Thread td = (at.getThread() != null) ? at.getThread() : Thread.currentThread();
		synchronized(activeThreads)
		{
			// Identity check, so removing an older ActiveThread does not drop one that replaced
			// it.
			if(activeThreads.get(td) == at)
				activeThreads.remove(td);
		}
	}
}
