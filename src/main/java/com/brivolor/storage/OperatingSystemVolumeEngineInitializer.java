package com.brivolor.storage;

import com.brivolor.distributed.NetworkEngineInitializer;

/**
 * The settings of an <code>OperatingSystemVolumeEngine</code>: the folder
 * its files are kept in and the volume engines its saves are copied to.
 */
public class OperatingSystemVolumeEngineInitializer extends NetworkEngineInitializer
{
	/**
	 * Java serialization checks this value, so saved initializers still load only while it stays
	 * 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The folder the files are kept in; variables in it are expanded.
	 */
	private String mountName = null;
	/**
	 * The names of the volume engines each save is copied to.
	 */
	private String[] replicatedVolumeEngineNames = null;
	/**
	 * Whether a failed copy to a replicated volume fails the save.
	 */
	private boolean abortReplicationOnSaveBytesFailure = false;
	/**
	 * Whether saves are copied to the replicated volumes on another thread.
	 */
	private boolean asynchronousReplication = false;
	/**
	 * Whether deletes are ignored, leaving the files in place.
	 */
	private boolean ignoreDeletes = false;

	public OperatingSystemVolumeEngineInitializer()
	{
		super();
	}

	public OperatingSystemVolumeEngineInitializer(String engineName)
	{
		super(engineName);
	}

	public String getMountName()
	{
		return mountName;
	}

	public void setMountName(String value)
	{
		mountName = value;
	}

	/**
	 * Returns the array itself, not a copy, and null until a list is set.
	 */
	public String[] getReplicatedVolumeEngineNames()
	{
		return replicatedVolumeEngineNames;
	}

	/**
	 * Keeps the caller's array, so later changes to that array show up here too.
	 */
	public void setReplicatedVolumeEngineNames(String[] values)
	{
		replicatedVolumeEngineNames = values;
	}

	public boolean getAbortReplicationOnSaveBytesFailure()
	{
		return abortReplicationOnSaveBytesFailure;
	}

	public void setAbortReplicationOnSaveBytesFailure(boolean value)
	{
		abortReplicationOnSaveBytesFailure = value;
	}

	public boolean getAsynchronousReplication()
	{
		return asynchronousReplication;
	}

	public void setAsynchronousReplication(boolean value)
	{
		asynchronousReplication = value;
	}

	public boolean getIgnoreDeletes()
	{
		return ignoreDeletes;
	}

	/**
	 * When true, the files stay on disk after a delete.
	 */
	public void setIgnoreDeletes(boolean value)
	{
		ignoreDeletes = value;
	}
}
