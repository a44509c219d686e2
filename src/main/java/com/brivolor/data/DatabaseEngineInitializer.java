package com.brivolor.data;

import com.brivolor.distributed.DistributedEngineInitializer;

/**
 * The settings of a <code>DatabaseEngine</code>: the JDBC connection, the
 * connection pool sizes, the audit engine and the delete transaction logging.
 * The String settings default to null; the engines fill them in on init.
 *
 * @see com.brivolor.data.DatabaseEngine
 */
public class DatabaseEngineInitializer extends DistributedEngineInitializer
{
	/**
	 * A fixed serialVersionUID keeps settings saved by this class readable after compatible
	 * changes.
	 */
	private static final long serialVersionUID = 4180552071936624181L;

	String databaseName = null;
	/**
	 * Name of the audit engine; null until set or filled in on init.
	 */
	String auditEngineName = null;
	String databaseDriver = null;
	String databaseURL = null;
	String databaseUser = null;
	String databasePassword = null;
	String databaseShutdownStatement = null;

	/**
	 * The pool holds at most this many live connections.
	 */
	int maxConnectionPoolSize = 10;

	/**
	 * Connections opened when the pool is built.
	 */
	int initialConnectionPoolSize = 1;

	/**
	 * Milliseconds a connection may stay in use before the pool takes it back
	 * (0 or less is never).
	 */
	long maxWaitTimeForConnectionsInUse = 600000L;

	/**
	 * When true, the ids of deleted rows are kept in es_deleteTransaction.
	 */
	boolean deleteTransactionLoggingEnabled = true;

	/**
	 * Default constructor.
	 */
	public DatabaseEngineInitializer()
	{
		// Every setting keeps its default: at most 10 connections, 1 opened at start, an in-use
		// limit of 600000 ms, and delete logging on.
		super();
	}

	/**
	 * Constructor with the engine name.
	 *
	 * @param engineName the engine name.
	 */
	public DatabaseEngineInitializer(String engineName)
	{
		// engineName goes to DistributedEngineInitializer; all other settings keep their defaults.
		super(engineName);
	}

	public String getDatabaseName()
	{
		return databaseName;
	}

	public void setDatabaseName(String value)
	{
		databaseName = value;
	}

	public String getAuditEngineName()
	{
		return auditEngineName;
	}

	public void setAuditEngineName(String value)
	{
		auditEngineName = value;
	}

	public String getDatabaseDriver()
	{
		return databaseDriver;
	}

	public void setDatabaseDriver(String value)
	{
		databaseDriver = value;
	}

	public String getDatabaseURL()
	{
		return databaseURL;
	}

	public void setDatabaseURL(String value)
	{
		databaseURL = value;
	}

	public String getDatabaseUser()
	{
		return databaseUser;
	}

	public void setDatabaseUser(String value)
	{
		databaseUser = value;
	}

	public String getDatabasePassword()
	{
		return databasePassword;
	}

	public void setDatabasePassword(String value)
	{
		// ConnectionPool takes its password when built and changes it afterwards only through its
		// own setPassword.
		databasePassword = value;
	}

	public String getDatabaseShutdownStatement()
	{
		return databaseShutdownStatement;
	}

	public void setDatabaseShutdownStatement(String value)
	{
		databaseShutdownStatement = value;
	}

	public int getMaxConnectionPoolSize()
	{
		return maxConnectionPoolSize;
	}

	public void setMaxConnectionPoolSize(int value)
	{
		// No range check here; ConnectionPool caps the initial size at this maximum.
		maxConnectionPoolSize = value;
	}

	public int getInitialConnectionPoolSize()
	{
		return initialConnectionPoolSize;
	}

	public void setInitialConnectionPoolSize(int value)
	{
		// A value above the maximum is capped by ConnectionPool, and fewer may open if the
		// database refuses them.
		initialConnectionPoolSize = value;
	}

	public long getMaxWaitTimeForConnectionsInUse()
	{
		return maxWaitTimeForConnectionsInUse;
	}

	public void setMaxWaitTimeForConnectionsInUse(long value)
	{
		// In milliseconds; 600000 is ten minutes, and 0 or less turns the limit off.
		maxWaitTimeForConnectionsInUse = value;
	}

	public boolean isDeleteTransactionLoggingEnabled()
	{
		return deleteTransactionLoggingEnabled;
	}

	public void setDeleteTransactionLoggingEnabled(boolean value)
	{
		deleteTransactionLoggingEnabled = value;
	}
}
