package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

//=========================================================
//= The import engine initializer class.
//=========================================================
/**
 *
 * The import engine initializer class.  The settings shared by
 * the import engines; each import engine adds its own.
 * <p>
 *
 */

public class ImportEngineInitializer
extends DistributedEngineInitializer
{


    //=========================================================
    //= Import Engine Initializer default constructor.
    //=========================================================
    /**
     * Import Engine Initializer default constructor.
     */


    public ImportEngineInitializer()
    {
        // Adds no settings of its own; import engines extend it so their settings share the
        // distributed ones.
        super();
    }


    //=========================================================
    //= Import Engine Initializer constructor.
    //=========================================================
    /**
     * Import Engine Initializer constructor.
     *
     * @param engineName                The engine name.
     */


    public ImportEngineInitializer(String engineName)
    {
        // The engine name is kept by DistributedEngineInitializer.
        super(engineName);
    }

}
