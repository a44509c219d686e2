package com.brivolor.storage;

import com.brivolor.data.ByteArrayValue;
import com.brivolor.data.DatabaseEngine;
import com.brivolor.data.Id;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.data.Value;
import com.brivolor.data.ValueSet;
import com.brivolor.distributed.NetworkEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

import java.util.Objects;

/**
 * A <code>DatabaseVolumeEngine</code> keeps its bytes in the es_volumeBytes
 * table of a <code>DatabaseEngine</code> (by default "Database Engine"); the
 * table must be made with createTables before first use.
 *
 * @see com.brivolor.storage.DatabaseVolumeEngineInitializer
 */
public class DatabaseVolumeEngine extends VolumeEngine
{
	/**
	 * XMLEncoder constructor
	 */
	public DatabaseVolumeEngine()
	{
		super();
	}

	/**
	 * @param name the engine name.
	 * @exception InitializeException
	 */
	public DatabaseVolumeEngine(String name) throws InitializeException
	{
		super(name);
	}

	/**
	 * @param name the engine name.
	 * @param xml the initializer as XML.
	 * @exception InitializeException
	 */
	public DatabaseVolumeEngine(String name, String xml) throws InitializeException
	{
		super(name, xml);
	}

	/**
	 * @param name the engine name.
	 * @param initializer the engine initializer.
	 * @exception InitializeException
	 */
	public DatabaseVolumeEngine(String name, NetworkEngineInitializer initializer) throws InitializeException
	{
		super(name, initializer);
	}

	/**
	 * @return the name of the database engine holding the bytes.
	 */
	public String getDatabaseEngineName()
	{
		return ((DatabaseVolumeEngineInitializer)getProperties()).getDatabaseEngineName();
	}

	/**
	 * Returns the database engine holding the bytes, starting it from its XML
	 * when it is not running.
	 *
	 * @return the database engine.
	 * @exception DataResourceException
	 */
	public DatabaseEngine getDatabaseEngine() throws DataResourceException
	{
		String name = getDatabaseEngineName();
		// The registry is asked first so a running engine is shared; only a missing one is started
		// from its XML.
		Engine e = EngineRegistry.getEngine(name);
		try
		{
			if (e == null)
			{
				e = XMLEngine.startEngineFromXML(name);
			}
		}
		catch (InitializeException ie)
		{
			// A start failure is passed on as a DataResourceException, the one checked exception
			// callers of this getter handle.
			throw new DataResourceException(ie.getMessage(), ie);
		}
		// Also throws when the name starts some other kind of engine, or when no engine comes
		// back, as instanceof is false on null.
		if (!(e instanceof DatabaseEngine))
		{
			throw new DataResourceException("The engine '" + name + "' is not a database engine.");
		}
		return (DatabaseEngine)e;
	}

	/**
	 * Creates the es_volumeBytes table unless it exists.
	 *
	 * @exception DataResourceException
	 */
	public void createTables() throws DataResourceException
	{
		DatabaseEngine de = getDatabaseEngine();
		try
		{
			de.execute("CREATE CACHED TABLE es_volumeBytes(id varchar(255),path varchar(1024),"
				+ "bytes longvarbinary,createTime timestamp)", false);
			de.execute("CREATE INDEX volumeBytesIndex1 on es_volumeBytes(id)", false);
		}
		catch (DataResourceException dre)
		{
			// Only a table-exists failure is ignored, so this can run on every start; the index
			// statement is then never reached, and an index missing from an existing table is not
			// made.
			if (!DatabaseEngine.isTableExistsMessage(dre.getMessage()))
			{
				throw dre;
			}
		}
	}

	/**
	 * Saves bytes under a path and id, replacing the ones there.
	 *
	 * @param path the path (may be empty).
	 * @param id the id.
	 * @param bytes the content, or null to read it from the active thread's input stream.
	 * @return the number of bytes saved.
	 * @exception DataResourceException
	 */
	public long saveBytes(String path, Id id, byte[] bytes) throws DataResourceException
	{
		// Resolved first: a null array is replaced by the stream content, and the returned length
		// is of that content.
		bytes = getBytesToSave(bytes);
		DatabaseEngine de = getDatabaseEngine();
		// String.valueOf turns a null id into the text "null" rather than failing.
		Value[] key = {new StringValue(String.valueOf(id)), new StringValue(path)};
		// Delete then insert keeps at most one row per id and path, which is what lets getBytes
		// read only the first row.
		de.execute("delete from es_volumeBytes where id=? and path=?", key, false);
		Value[] values = {key[0], key[1], new ByteArrayValue(bytes), new TimestampValue(DatabaseEngine.getCurrentTime())};
		de.execute("insert into es_volumeBytes (id,path,bytes,createTime) values (?,?,?,?)", values, false);
		return bytes.length;
	}

	/**
	 * Gets the bytes saved under a path and id.
	 *
	 * @param path the path (may be empty).
	 * @param id the id.
	 * @return the content.
	 * @exception DataResourceException if nothing is saved there.
	 */
	public byte[] getBytes(String path, Id id) throws DataResourceException
	{
		Value[] key = {new StringValue(String.valueOf(id)), new StringValue(path)};
		ValueSet[] vs = getDatabaseEngine().execute("select bytes from es_volumeBytes where id=? and path=?", key, true);
		if (vs == null || vs.length == 0)
		{
			throw new DataResourceException("There are no bytes for '" + id + "' in '" + path + "' on '" + getName() + "'.");
		}
		// Only the first row's single column is read.
		return ((ByteArrayValue)vs[0].getValues()[0]).getValue();
	}

	/**
	 * Deletes the bytes saved under a path and id.
	 *
	 * @param path the path (may be empty).
	 * @param id the id.
	 * @param removeEmptyParent not used: a path holds nothing of its own here.
	 * @return the path.
	 * @exception DataResourceException if nothing is saved there.
	 */
	public String deleteBytes(String path, Id id, boolean removeEmptyParent) throws DataResourceException
	{
		// Read first only to throw when nothing is saved there; the delete alone would remove no
		// rows and succeed.
		getBytes(path, id);
		Value[] key = {new StringValue(String.valueOf(id)), new StringValue(path)};
		getDatabaseEngine().execute("delete from es_volumeBytes where id=? and path=?", key, false);
		return path;
	}

	/**
	 * Moves the bytes saved under an id from one path to another.
	 *
	 * @param oldPath the path they are under.
	 * @param newPath the path they go to.
	 * @param id the id.
	 * @exception DataResourceException if nothing is saved under the old path.
	 */
	public void moveBytes(String oldPath, String newPath, Id id) throws DataResourceException
	{
		// Saved at the new path before the old is deleted, so a failure in between leaves two
		// copies rather than none.
		saveBytes(newPath, id, getBytes(oldPath, id));
		// With equal paths the save has already replaced the row; deleting it would remove the
		// only copy.
		if (!Objects.equals(oldPath, newPath))
		{
			deleteBytes(oldPath, id, false);
		}
	}

	/**
	 * Returns the default properties of the engine.
	 *
	 * @param name the engine name.
	 * @return the default engine initializer.
	 */
	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
	{
		return new DatabaseVolumeEngineInitializer(name);
	}

	public static String getVersion()
	{
		return "1.0.0";
	}
}
