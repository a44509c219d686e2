package com.brivolor.storage;

import com.brivolor.data.Id;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.NetworkEngineInitializer;
import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This volume engine keeps each file as &lt;mount&gt;/&lt;path&gt;/&lt;id&gt; under
 * the engine's mount folder, and copies every save to the replicated volume
 * engines its settings name; a file missing here is read from them.
 */
public class OperatingSystemVolumeEngine extends VolumeEngine
{
	/**
	 * Also the folder name under the working directory when the default initializer has no engine
	 * name.
	 */
	public static final transient String DEFAULT_NAME = "Operating System Default Volume Engine";

	/**
	 * The keys of the replications running now, as
	 * "saveReplicatedBytes" + path + id + engine name + "thread" + thread id.
	 */
	protected final ArrayList currentReplicationMethodCalls = new ArrayList();

	/**
	 * XMLEncoder constructor
	 */
	public OperatingSystemVolumeEngine()
	{
		super();
	}

	public OperatingSystemVolumeEngine(String name) throws InitializeException
	{
		super(name);
	}

	public OperatingSystemVolumeEngine(String name, String xml) throws InitializeException
	{
		super(name, xml);
	}

	public OperatingSystemVolumeEngine(String name, NetworkEngineInitializer initializer) throws InitializeException
	{
		super(name, initializer);
	}

	/**
	 * Makes the mount folder if it is missing.
	 */
	protected void initializeCallback() throws InitializeException
	{
		super.initializeCallback();
		String mount = getExpandedMountName();
		if (mount == null)
		{
			// Without a mount no full path can be built, so start-up stops here.
			throw new InitializeException("A mount name must be set for '" + getName() + "'.", new NullPointerException());
		}
		new File(mount).mkdirs();
	}

	private OperatingSystemVolumeEngineInitializer getVolumeProperties()
	{
		return (OperatingSystemVolumeEngineInitializer) getProperties();
	}

	public String getMountName()
	{
		return getVolumeProperties().getMountName();
	}

	/**
	 * @return the mount name with its variables expanded.
	 */
	public String getExpandedMountName()
	{
		String m = getMountName();
		// Null passes through so each caller can report a missing mount itself.
		return (m == null) ? null : StringValue.expandString(m);
	}

	public boolean getAbortReplicationOnSaveBytesFailure()
	{
		return getVolumeProperties().getAbortReplicationOnSaveBytesFailure();
	}

	public boolean getAsynchronousReplication()
	{
		return getVolumeProperties().getAsynchronousReplication();
	}

	public boolean getIgnoreDeletes()
	{
		return getVolumeProperties().getIgnoreDeletes();
	}

	/**
	 * Get the absolute path of the file for a path and id; the folder of
	 * the path is made if it is missing.
	 * @param path the path, null or empty for the mount folder itself.
	 * @param id the id.
	 * @return String
	 * @exception DataResourceException
	 */
	public String getFullPath(String path, Id id) throws DataResourceException
	{
		// A null id would give a path ending in "null", so it is refused.
		if (id == null)
		{
			throw new DataResourceException("A valid id must be supplied to get a full path.");
		}
		String mount = getExpandedMountName();
		if (mount == null)
		{
			throw new DataResourceException("A mount name must be set for '" + getName() + "'.");
		}
		// A null or empty path puts the file directly in the mount folder.
		File dir = (path == null || path.length() == 0) ? new File(mount) : new File(mount, path);
		// Made on reads too, so looking up a new path leaves its folder behind.
		dir.mkdirs();
		// For mount /data, path a/b and id 42 this gives /data/a/b/42 where the separator is /.
		return dir.getPath() + File.separator + id;
	}

	/**
	 * Save a byte array under the path and id, then copy it to the
	 * replicated volume engines.
	 * @return long the number of bytes saved.
	 * @exception DataResourceException
	 */
	public long saveBytes(String path, Id id, byte[] bytes) throws DataResourceException
	{
		// Resolved once, so the local file and every replica get the same bytes even when they
		// come from the stream.
		bytes = getBytesToSave(bytes);
		String fp = getFullPath(path, id);
		try
		{
			FileUtility.write(fp, bytes);
		}
		catch (IOException ioe)
		{
			throw new DataResourceException("Could not write '" + fp + "': " + ioe.getMessage(), ioe);
		}
		// The local write is done first and stays even if replication then fails.
		if (getReplicatedVolumeEngineCount() > 0)
		{
			try
			{
				saveReplicatedBytes(path, id, bytes);
			}
			catch (DataResourceException dre)
			{
				if (getAbortReplicationOnSaveBytesFailure())
				{
					throw dre;
				}
				log(dre, "warning");
			}
		}
		return bytes.length;
	}

	/**
	 * Obtain the bytes of a file, from the replicated volume engines when
	 * it is not here.
	 * @return byte[]
	 * @exception DataResourceException
	 */
	public byte[] getBytes(String path, Id id) throws DataResourceException
	{
		String fp = getFullPath(path, id);
		// isFile, not exists: a folder named like the id is not taken as the file.
		if (new File(fp).isFile())
		{
			try
			{
				return FileUtility.read(fp);
			}
			catch (IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		if (getReplicatedVolumeEngineCount() > 0)
		{
			// The whole file from offset 0; it is not written back here.
			return getReplicatedBytes(path, id, 0, 0);
		}
		throw new DataResourceException("The file with id '" + id + "' and path '" + path + "' doesn't exist in '" + getName() + "'.");
	}

	/**
	 * Delete the file here and on the replicated volume engines; a file
	 * that is only on them (evicted from here) is deleted there.
	 * @param path
	 * @param id
	 * @param removeEmptyParent whether the path's folder is removed when it is left empty.
	 * @return String - the actual path where the file id was deleted from.
	 * @exception DataResourceException
	 */
	public String deleteBytes(String path, Id id, boolean removeEmptyParent) throws DataResourceException
	{
		String fp = getFullPath(path, id);
		// Nothing is removed, here or on the replicas, yet the path is returned as for a delete.
		if (getIgnoreDeletes())
		{
			return fp;
		}
		File f = new File(fp);
		boolean here = f.isFile();
		// With replicas the file may be on them only, so its absence here is no error.
		if (!here && getReplicatedVolumeEngineCount() == 0)
		{
			throw new DataResourceException("The file with id '" + id + "' and path '" + path + "' doesn't exist in '" + getName() + "'.");
		}
		if (here && !f.delete())
		{
			throw new DataResourceException("Could not delete '" + fp + "'.");
		}
		File par = f.getParentFile();
		String[] left = par.list();
		// The mount folder itself is never removed, even when empty.
		if (removeEmptyParent && left != null && left.length == 0 && !par.equals(new File(getExpandedMountName())))
		{
			par.delete();
		}
		VolumeEngine[] ves = getReplicatedVolumeEngines();
		for (int i = 0; i < ves.length; i++)
		{
			try
			{
				ves[i].deleteBytes(path, id, removeEmptyParent);
			}
			catch (DataResourceException dre)
			{
				// here decides whether the failure is fatal; see replicationFailed.
				replicationFailed(dre, here);
			}
		}
		return fp;
	}

	/**
	 * Move the file here and on the replicated volume engines; a file that
	 * is only on them (evicted from here) is moved there.
	 * @param oldPath
	 * @param newPath
	 * @param id
	 * @exception DataResourceException
	 */
	public void moveBytes(String oldPath, String newPath, Id id) throws DataResourceException
	{
		// Checked before the move, as replica failures are judged by it.
		boolean here = new File(getFullPath(oldPath, id)).isFile();
		try
		{
			// Without replicas a missing file is still moved so that FileUtility reports the
			// error.
			if (here || getReplicatedVolumeEngineCount() == 0)
			{
				FileUtility.move(getFullPath(oldPath, id), getFullPath(newPath, id));
			}
		}
		catch (IOException ioe)
		{
			throw new DataResourceException("Could not move '" + id + "' from '" + oldPath + "' to '" + newPath + "': " + ioe.getMessage(), ioe);
		}
		VolumeEngine[] ves = getReplicatedVolumeEngines();
		for (int i = 0; i < ves.length; i++)
		{
			try
			{
				ves[i].moveBytes(oldPath, newPath, id);
			}
			catch (DataResourceException dre)
			{
				replicationFailed(dre, here);
			}
		}
	}

	/**
	 * A replicated delete or move that failed is only a warning when the
	 * file was done here, as a failed replicated save is.
	 */
	private void replicationFailed(DataResourceException dre, boolean doneHere) throws DataResourceException
	{
		// Fatal when nothing was done here, as the replicas then held the only copy; otherwise the
		// save flag decides.
		if (!doneHere || getAbortReplicationOnSaveBytesFailure())
		{
			throw dre;
		}
		log(dre, "warning");
	}

	public TimestampValue getLastModifiedDate(String path, Id id) throws DataResourceException
	{
		return getLastModifiedDate(path, id, false);
	}

	/**
	 * @param checkReplicatedVolumes whether the replicated operating system volumes are asked when the file is not here.
	 * @return TimestampValue
	 * @exception DataResourceException
	 */
	public TimestampValue getLastModifiedDate(String path, Id id, boolean checkReplicatedVolumes) throws DataResourceException
	{
		File f = new File(getFullPath(path, id));
		if (f.isFile())
		{
			return new TimestampValue(new Timestamp(f.lastModified()));
		}
		if (checkReplicatedVolumes)
		{
			VolumeEngine[] ves = getReplicatedVolumeEngines();
			for (int i = 0; i < ves.length; i++)
			{
				// Only operating system volumes are asked, and with false, so the search goes one
				// level deep and cannot loop between volumes replicating each other.
				if (ves[i] instanceof OperatingSystemVolumeEngine)
				{
					try
					{
						return ((OperatingSystemVolumeEngine) ves[i]).getLastModifiedDate(path, id, false);
					}
					catch (DataResourceException dre)
					{
						// try the next one
					}
				}
			}
		}
		throw new DataResourceException("The file with id '" + id + "' and path '" + path + "' doesn't exist in '" + getName() + "'.");
	}

	public long getByteSize(String path, Id id) throws DataResourceException
	{
		return getByteSize(path, id, false);
	}

	/**
	 * Get the file byte size given a path and id.
	 * @param checkReplicatedVolumes whether the replicated volumes are asked when the file is not here.
	 * @return long
	 * @exception DataResourceException
	 */
	public long getByteSize(String path, Id id, boolean checkReplicatedVolumes) throws DataResourceException
	{
		File f = new File(getFullPath(path, id));
		if (f.isFile())
		{
			return f.length();
		}
		if (checkReplicatedVolumes)
		{
			// The size is found by reading the whole file from a replica.
			return getReplicatedByteSize(path, id);
		}
		throw new DataResourceException("The file with id '" + id + "' and path '" + path + "' doesn't exist in '" + getName() + "'.");
	}

	/**
	 * @return String[] the paths of all folders under the mount, relative to it.
	 * @exception DataResourceException
	 */
	public String[] getPathNames() throws DataResourceException
	{
		String mount = getExpandedMountName();
		try
		{
			File[] fs = FileUtility.getFiles(new File(mount), (byte) 1, true);
			String[] names = new String[fs.length];
			for (int i = 0; i < fs.length; i++)
			{
				// Strips the mount and one separator: mount /data and /data/a/b give a/b.
				names[i] = fs[i].getPath().substring(new File(mount).getPath().length() + 1);
			}
			// Sorted so callers get a stable order whatever the file system lists.
			Arrays.sort(names);
			return names;
		}
		catch (IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
	}

	/**
	 * @param parentDirectory a path, relative to the mount.
	 * @return String[] the names of the folders directly in it.
	 * @exception DataResourceException
	 */
	public String[] getDirectoryNames(String parentDirectory) throws DataResourceException
	{
		File dir = (parentDirectory == null || parentDirectory.length() == 0) ? new File(getExpandedMountName()) : new File(getExpandedMountName(), parentDirectory);
		try
		{
			File[] fs = FileUtility.getFiles(dir, (byte) 1, false);
			String[] names = new String[fs.length];
			for (int i = 0; i < fs.length; i++)
			{
				names[i] = fs[i].getName();
			}
			Arrays.sort(names);
			return names;
		}
		catch (IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
	}

	/**
	 * @return the number of replicated volume engines set.
	 */
	public int getReplicatedVolumeEngineCount()
	{
		String[] names = getVolumeProperties().getReplicatedVolumeEngineNames();
		// A null name list means no replication.
		return (names == null) ? 0 : names.length;
	}

	/**
	 * @return the replicated volume engines, each started from its XML if it is not running.
	 * @exception DataResourceException
	 */
	protected VolumeEngine[] getReplicatedVolumeEngines() throws DataResourceException
	{
		String[] names = getVolumeProperties().getReplicatedVolumeEngineNames();
		if (names == null)
		{
			return new VolumeEngine[0];
		}
		VolumeEngine[] ves = new VolumeEngine[names.length];
		for (int i = 0; i < names.length; i++)
		{
			Engine e = EngineRegistry.getEngine(names[i]);
			try
			{
				if (e == null)
				{
					e = XMLEngine.startEngineFromXML(names[i]);
				}
			}
			catch (InitializeException ie)
			{
				throw new DataResourceException(ie.getMessage(), ie);
			}
			if (!(e instanceof VolumeEngine))
			{
				// One wrong name fails the whole list, so no replica is used.
				throw new DataResourceException("'" + names[i] + "' is not a valid VolumeEngine.");
			}
			ves[i] = (VolumeEngine) e;
		}
		return ves;
	}

	/**
	 * Read a file from the first replicated volume engine that has it; the
	 * bytes are also written to the active thread's output stream when it has one.
	 * @param maxBytesToRead the most bytes to return, 0 or less for all.
	 * @param startPosition the offset of the first byte.
	 * @return byte[]
	 * @exception DataResourceException when no replicated volume engine has it.
	 */
	protected byte[] getReplicatedBytes(String path, Id id, long maxBytesToRead, long startPosition) throws DataResourceException
	{
		VolumeEngine[] ves = getReplicatedVolumeEngines();
		ActiveThread at = EngineRegistry.getActiveThread();
		OutputStream os = (at == null) ? null : at.getOutputStream();
		DataResourceException last = null;
		for (int i = 0; i < ves.length; i++)
		{
			byte[] b = null;
			try
			{
				// The stream is written once here, not by the replica as well.
				if (at != null)
				{
					at.setOutputStream(null);
				}
				b = ves[i].getBytes(path, id);
			}
			catch (DataResourceException dre)
			{
				last = dre;
				// A failing replica is skipped; its error is kept for the final message.
				continue;
			}
			finally
			{
				if (at != null)
				{
					// Restored even when the replica fails, so the next try and the caller see the
					// stream again.
					at.setOutputStream(os);
				}
			}
			// Clamped to the file: for 10 bytes, start 4 and max 3 give bytes 4 to 6; start 20
			// gives an empty array.
			int start = (int) Math.min(Math.max(startPosition, 0), b.length);
			int end = (maxBytesToRead > 0) ? (int) Math.min(b.length, start + maxBytesToRead) : b.length;
			b = Arrays.copyOfRange(b, start, end);
			if (os != null)
			{
				try
				{
					os.write(b);
				}
				catch (IOException ioe)
				{
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
			}
			return b;
		}
		throw new DataResourceException("No replicated volume engine of '" + getName() + "' has the file with id '" + id + "' and path '" + path + "'" + ((last == null) ? "." : ": " + last.getMessage()), last);
	}

	/**
	 * @return the byte size of the file on the first replicated volume engine that has it.
	 * @exception DataResourceException when no replicated volume engine has it.
	 */
	protected long getReplicatedByteSize(String path, Id id) throws DataResourceException
	{
		ActiveThread at = EngineRegistry.getActiveThread();
		OutputStream os = (at == null) ? null : at.getOutputStream();
		if (at != null)
		{
			// Cleared for the whole read so a size query writes no content to the stream.
			at.setOutputStream(null);
		}
		try
		{
			return getReplicatedBytes(path, id, 0, 0).length;
		}
		finally
		{
			if (at != null)
			{
				at.setOutputStream(os);
			}
		}
	}

	/**
	 * Copy a save to the replicated volume engines.
	 * @param bytes the bytes, or null to read them from the active thread's input stream.
	 * @return the volume engines that took it.
	 * @exception DataResourceException if a replicated volume engine failed.
	 */
	protected VolumeEngine[] saveReplicatedBytes(String path, Id id, byte[] bytes) throws DataResourceException
	{
		return saveReplicatedBytes(path, id, bytes, false);
	}

	/**
	 * Copy a save to the replicated volume engines.  With asynchronous
	 * replication set, and synchronous false, the copy runs on another
	 * thread and no volume engine is returned.
	 * @param bytes the bytes, or null to read them from the active thread's input stream.
	 * @param synchronous whether to copy on this thread whatever the settings say.
	 * @return the volume engines that took it.
	 * @exception DataResourceException if a replicated volume engine failed.
	 */
	protected VolumeEngine[] saveReplicatedBytes(final String path, final Id id, byte[] bytes, boolean synchronous) throws DataResourceException
	{
		final VolumeEngine[] ves = getReplicatedVolumeEngines();
		if (ves.length == 0)
		{
			return ves;
		}
		// Read before any thread starts, as the input stream belongs to the calling thread.
		final byte[] data = getBytesToSave(bytes);
		if (!synchronous && getAsynchronousReplication())
		{
			Thread t = new Thread("Replication of " + id + " for " + getName())
			{
				public void run()
				{
					try
					{
						replicate(ves, path, id, data);
					}
					catch (DataResourceException dre)
					{
						// No caller waits for this thread, so a failure can only be logged.
						log(dre, "error");
					}
				}
			};
			// A daemon thread does not keep the JVM running, so a copy still under way at exit is
			// lost.
			t.setDaemon(true);
			t.start();
			// An empty array here means the copy is under way, not that it succeeded.
			return new VolumeEngine[0];
		}
		return replicate(ves, path, id, data);
	}

	private VolumeEngine[] replicate(VolumeEngine[] ves, String path, Id id, byte[] data) throws DataResourceException
	{
		// The thread id lets the same path and id replicate on two threads without one removing
		// the other's entry.
		String key = "saveReplicatedBytes" + path + id + getName(false) + "thread" + Thread.currentThread().getId();
		// The list is shared between caller and replication threads, so every access locks it.
		synchronized (currentReplicationMethodCalls)
		{
			currentReplicationMethodCalls.add(key);
		}
		try
		{
			ArrayList done = new ArrayList();
			for (int i = 0; i < ves.length; i++)
			{
				try
				{
					ves[i].saveBytes(path, id, data);
					done.add(ves[i]);
				}
				catch (DataResourceException dre)
				{
					// Replicas are saved in order and the first failure stops the rest; those
					// already done keep their copy.
					throw new DataResourceException("Replicated volume engine '" + ves[i].getName() + "' failed to save '" + id + "' after " + done.size() + " succeeded: " + dre.getMessage(), dre);
				}
			}
			return (VolumeEngine[]) done.toArray(new VolumeEngine[0]);
		}
		finally
		{
			synchronized (currentReplicationMethodCalls)
			{
				// Removed in finally, so a failed copy is not left listed as running.
				currentReplicationMethodCalls.remove(key);
			}
		}
	}

	/**
	 * @param key the replication key.
	 * @return whether a replication with that key is running now.
	 */
	protected boolean isCurrentReplicationMethodCall(String key)
	{
		synchronized (currentReplicationMethodCalls)
		{
			return currentReplicationMethodCalls.contains(key);
		}
	}

	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
	{
		OperatingSystemVolumeEngineInitializer nei = new OperatingSystemVolumeEngineInitializer(name);
		try
		{
			// With a name the mount is <XML directory>/<last part of the name>/files; without one
			// it is <working directory>/Operating System Default Volume Engine/files.
			nei.setMountName(((name == null) ? FileUtility.getWorkingDirectory() + File.separator + DEFAULT_NAME : XMLEngine.getXMLDirectory() + File.separator + new File(name).getName()) + File.separator + "files");
		}
		catch (IOException ioe)
		{
			throw new InitializeException(ioe.getMessage(), ioe);
		}
		return nei;
	}
}
