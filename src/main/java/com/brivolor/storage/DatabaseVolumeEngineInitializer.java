/*
 * Holds the name of the database engine whose es_volumeBytes table a DatabaseVolumeEngine reads
 * and writes; that engine casts its properties to this type to get the name.
 */
package com.brivolor.storage;

import com.brivolor.distributed.NetworkEngineInitializer;

/**
 * The settings of a <code>DatabaseVolumeEngine</code>: the database engine
 * that holds the bytes.
 */
public class DatabaseVolumeEngineInitializer extends NetworkEngineInitializer
{
	private static final long serialVersionUID = 3311986602531770047L;

	/**
	 * Used as given by getDatabaseEngine; if no engine of this name is running, it is started from
	 * its XML.
	 */
	String databaseEngineName = "Database Engine";

	public DatabaseVolumeEngineInitializer()
	{
		super();
	}

	public DatabaseVolumeEngineInitializer(String engineName)
	{
		super(engineName);
	}

	public String getDatabaseEngineName()
	{
		return databaseEngineName;
	}

	public void setDatabaseEngineName(String value)
	{
		databaseEngineName = value;
	}
}
