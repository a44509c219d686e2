package com.brivolor.storage;

import com.brivolor.data.Id;
import com.brivolor.distributed.NetworkEngine;
import com.brivolor.distributed.NetworkEngineInitializer;
import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A <code>VolumeEngine</code> stores byte blobs, each kept under a path and an
 * id, on some medium. Saving with null bytes takes the content from the input
 * stream of the current <code>ActiveThread</code>.
 */
public abstract class VolumeEngine extends NetworkEngine
{
	/**
	 * XMLEncoder constructor
	 */
	public VolumeEngine()
	{
		super();
	}

	/**
	 * @param name the engine name.
	 * @exception InitializeException
	 */
	public VolumeEngine(String name) throws InitializeException
	{
		super(name);
	}

	/**
	 * @param name the engine name.
	 * @param xml the initializer as XML.
	 * @exception InitializeException
	 */
	public VolumeEngine(String name, String xml) throws InitializeException
	{
		super(name, xml);
	}

	/**
	 * @param name the engine name.
	 * @param initializer the engine initializer.
	 * @exception InitializeException
	 */
	public VolumeEngine(String name, NetworkEngineInitializer initializer) throws InitializeException
	{
		super(name, initializer);
	}

	/**
	 * Saves bytes under a path and id, replacing what was there.
	 *
	 * @param path the path (may be empty).
	 * @param id the id.
	 * @param bytes the content, or null to read it from the active thread's input stream.
	 * @return the number of bytes saved.
	 * @exception DataResourceException
	 */
	public abstract long saveBytes(String path, Id id, byte[] bytes) throws DataResourceException;

	/**
	 * Gets the bytes saved under a path and id.
	 *
	 * @param path the path (may be empty).
	 * @param id the id.
	 * @return the content.
	 * @exception DataResourceException
	 */
	public abstract byte[] getBytes(String path, Id id) throws DataResourceException;

	/**
	 * Deletes the bytes saved under a path and id.
	 *
	 * @param path the path (may be empty).
	 * @param id the id.
	 * @param removeEmptyParent whether the path is removed when it is left empty.
	 * @return where the bytes were deleted from.
	 * @exception DataResourceException
	 */
	public abstract String deleteBytes(String path, Id id, boolean removeEmptyParent) throws DataResourceException;

	/**
	 * Moves the bytes saved under an id from one path to another.
	 *
	 * @param oldPath the path they are under.
	 * @param newPath the path they go to.
	 * @param id the id.
	 * @exception DataResourceException
	 */
	public abstract void moveBytes(String oldPath, String newPath, Id id) throws DataResourceException;

	/**
	 * Returns the bytes given, or, when they are null, all of the current
	 * active thread's input stream.
	 *
	 * @param bytes the bytes given to saveBytes.
	 * @return the bytes to save.
	 * @exception DataResourceException if there are neither bytes nor a stream.
	 */
	protected static byte[] getBytesToSave(byte[] bytes) throws DataResourceException
	{
		// Non-null bytes are returned as they are; an empty array saves nothing and does not fall
		// back to the stream.
		if (bytes != null)
		{
			return bytes;
		}
		// There may be no active thread, for example outside a request.
		ActiveThread at = EngineRegistry.getActiveThread();
		InputStream is = (at == null) ? null : at.getInputStream();
		// Having no active thread and having no stream give the same error.
		if (is == null)
		{
			throw new DataResourceException("There are no bytes and no input stream to save.");
		}
		try
		{
			// Reads the stream to its end and holds it all in memory; the stream is not closed,
			// and a second call finds it used up.
			return is.readAllBytes();
		}
		catch (IOException ioe)
		{
			// Keeps the IOException as the cause and reuses its message.
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
	}
}
