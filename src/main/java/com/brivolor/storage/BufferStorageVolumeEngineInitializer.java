package com.brivolor.storage;

/**
 * The settings of a <code>BufferStorageVolumeEngine</code>: those of an
 * operating system volume plus the buffer quota.
 */
public class BufferStorageVolumeEngineInitializer extends OperatingSystemVolumeEngineInitializer
{
	private static final long serialVersionUID = 1L;

	/**
	 * The number of bytes the buffer may hold; 1 GiB by default.
	 */
	private long bufferQuota = 1024L * 1024L * 1024L;

	public BufferStorageVolumeEngineInitializer()
	{
		super();
	}

	public BufferStorageVolumeEngineInitializer(String engineName)
	{
		super(engineName);
	}

	public long getBufferQuota()
	{
		return bufferQuota;
	}

	public void setBufferQuota(long value)
	{
		// No range check is made here; a zero or negative quota is stored as given.
		bufferQuota = value;
	}
}
