package com.brivolor.storage;

import com.brivolor.data.Id;
import com.brivolor.data.StringId;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.hierarchy.HierarchyFile;

//=========================================================
//= The storage engine class.
//=========================================================
/**
 *
 * The storage engine class.  Files are kept on the volume engine
 * its settings name: the file record under the path "records"
 * and the file bytes under the empty path, both by file id.
 * <p>
 *
 */

public class StorageEngine
extends DistributedEngine
{

    /**
     * The volume path of the file records.
     */
    private static final String RECORD_PATH = "records";

    public StorageEngine()
    {
        super();
    }

    public StorageEngine(String name)
    throws InitializeException
    {
        super(name);
    }

    public StorageEngine(String name, String xmlString)
    throws InitializeException
    {
        super(name, xmlString);
    }

    public StorageEngine(String name, DistributedEngineInitializer dei)
    throws InitializeException
    {
        super(name, dei);
    }

    protected EngineInitializer getDefaultEngineInitializer(String name)
    throws InitializeException
    {
        return(new StorageEngineInitializer(name));
    }


    //=========================================================
    //= Get the volume engine.
    //=========================================================
    /**
     * Get the volume engine holding the files, started from its
     * XML if it is not running.
     *
     * @return                          The volume engine.
     * @exception DataResourceException If there is no such volume
     *                                  engine.
     */

    private VolumeEngine getVolumeEngine()
    throws DataResourceException
    {
        // Assumes the properties are a StorageEngineInitializer, as getDefaultEngineInitializer
        // gives.
        String vn = ((StorageEngineInitializer) getProperties()).getVolumeEngineName();
        // Looked up by name on every call with no caching, so a change to the name takes effect on
        // the next file access.
        Engine e = EngineRegistry.getEngine(vn);
        try
        {
            if(e == null)
            {
                // Starts the engine from the XML settings saved under the same name.
                e = XMLEngine.startEngineFromXML(vn);
            }
        }
        catch(InitializeException ie)
        {
            throw(new DataResourceException(ie.getMessage(), ie));
        }
        // A null fails instanceof too, so an engine that was neither registered nor started ends
        // up here.
        if(!(e instanceof VolumeEngine))
        {
            throw(new DataResourceException("'" + vn + "' is not a valid VolumeEngine."));
        }
        return((VolumeEngine) e);
    }


    //=========================================================
    //= Get a file.
    //=========================================================
    /**
     * Get a file record, without its bytes.
     *
     * @param id                        The file id.
     * @return                          The file.
     * @exception DataResourceException If there is no such file.
     */

    public HierarchyFile getFile(Id id)
    throws DataResourceException
    {
        if(id == null)
        {
            throw(new DataResourceException("A valid id must be supplied to get a file."));
        }
        // Reads the record under the "records" path; the bytes live apart, so the record comes
        // back without them.
        return((HierarchyFile) Event.getObjectFromSettings(getVolumeEngine().getBytes(RECORD_PATH, id)));
    }


    //=========================================================
    //= Get a file with fields.
    //=========================================================
    /**
     * Get a file record; the field "bytes" also fills in its bytes.
     *
     * @param id                        The file id.
     * @param fields                    The fields wanted.
     * @return                          The file.
     * @exception DataResourceException If there is no such file.
     */

    public HierarchyFile getFile(Id id, String[] fields)
    throws DataResourceException
    {
        // With null fields, or none equal to "bytes", only the record is returned; each "bytes"
        // entry reads the bytes again.
        HierarchyFile hf = getFile(id);
        for(int i=0; fields != null && i<fields.length; i++)
        {
            if("bytes".equalsIgnoreCase(fields[i]))
            {
                // Reads through the id's string form, which getFileBytes wraps in a StringId.
                hf.setBytes(getFileBytes(id.toString()));
            }
        }
        return(hf);
    }


    //=========================================================
    //= Get the file bytes.
    //=========================================================
    /**
     * Get the bytes of a file.
     *
     * @param id                        The file id.
     * @return                          The bytes.
     * @exception DataResourceException If there is no such file.
     */

    public byte[] getFileBytes(String id)
    throws DataResourceException
    {
        // The empty path holds the file bytes; the records are under "records".
        return(getVolumeEngine().getBytes("", new StringId(id)));
    }


    //=========================================================
    //= Save a file.
    //=========================================================
    /**
     * Save a file: its record, and its bytes when it has them.
     *
     * @param hf                        The file, with its id set.
     * @param fireEvents                Whether events should run; this
     *                                  engine keeps no events.
     * @exception DataResourceException If the file could not be saved.
     */

    public void saveFile(HierarchyFile hf, boolean fireEvents)
    throws DataResourceException
    {
        if(hf == null || hf.getId() == null)
        {
            throw(new DataResourceException("A file with a valid id must be supplied to save it."));
        }
        // Looked up before the bytes are touched, so a missing volume engine leaves hf unchanged.
        VolumeEngine ve = getVolumeEngine();
        byte[] bytes = hf.getBytes();
        // The record is kept without the bytes, which are saved on their own.
        hf.setBytes(null);
        try
        {
            ve.saveBytes(RECORD_PATH, hf.getId(), Event.getSettingsFromObject(hf));
        }
        finally
        {
            // Puts the bytes back even when the record save throws, so the caller's object is left
            // as it was given.
            hf.setBytes(bytes);
        }
        // Null bytes skip this save and leave any stored bytes in place; passing null to saveBytes
        // would read the active thread's input stream instead.
        if(bytes != null)
        {
            // The record is saved first, so if this save fails the new record is already stored.
            ve.saveBytes("", hf.getId(), bytes);
        }
    }

}
