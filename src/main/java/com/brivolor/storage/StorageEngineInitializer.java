package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

//=========================================================
//= The storage engine initializer class.
//=========================================================
/**
 *
 * The storage engine initializer class.<br>
 *
 * <p>
 *
 */

public class StorageEngineInitializer
extends DistributedEngineInitializer
{
    private static final long serialVersionUID = 1L;

    /**
     * The name of the volume engine that holds the files.
     */
    private String volumeEngineName = "Operating System Default Volume Engine";

    public StorageEngineInitializer()
    {
        super();
    }

    public StorageEngineInitializer(String engineName)
    {
        super(engineName);
    }

    /**
     * Until set, this returns the default volume name; StorageEngine looks the name up in the
     * registry or starts that engine from XML.
     */
    public String getVolumeEngineName()
    {
        return(volumeEngineName);
    }

    public void setVolumeEngineName(String value)
    {
        volumeEngineName = value;
    }

}
