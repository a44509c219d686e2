package com.brivolor.data;

/**
 * The settings of an <code>InternalDatabaseEngine</code>: those of a
 * <code>DatabaseEngine</code> plus the checkpoint interval and the replication
 * of the database files on a checkpoint.
 *
 * @see com.brivolor.data.InternalDatabaseEngine
 */
public class InternalDatabaseEngineInitializer extends DatabaseEngineInitializer
{
	private static final long serialVersionUID = -2750617790185538710L;

	/**
	 * Milliseconds between automatic checkpoints (0 or less is never).
	 */
	long checkPointInterval = 0L;

	/**
	 * When true, a checkpoint also replicates the database files to replicateVolumeEngine.
	 */
	boolean replicateOnCheckPoint = false;

	/**
	 * Name of the <code>VolumeEngine</code> the database files are replicated to.
	 */
	String replicateVolumeEngine = null;

	/**
	 * Default constructor.
	 */
	public InternalDatabaseEngineInitializer()
	{
		// Defaults: no automatic checkpoints and no replication.
		super();
	}

	/**
	 * Constructor with the engine name.
	 *
	 * @param engineName the engine name.
	 */
	public InternalDatabaseEngineInitializer(String engineName)
	{
		super(engineName);
	}

	public long getCheckPointInterval()
	{
		return checkPointInterval;
	}

	/**
	 * In milliseconds; 0 or less turns automatic checkpoints off.
	 */
	public void setCheckPointInterval(long value)
	{
		checkPointInterval = value;
	}

	public boolean getReplicateOnCheckPoint()
	{
		return replicateOnCheckPoint;
	}

	public void setReplicateOnCheckPoint(boolean value)
	{
		replicateOnCheckPoint = value;
	}

	public String getReplicateVolumeEngine()
	{
		return replicateVolumeEngine;
	}

	/**
	 * Only used when replicateOnCheckPoint is true.
	 */
	public void setReplicateVolumeEngine(String value)
	{
		replicateVolumeEngine = value;
	}
}
