package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.exception.InitializeException;

//=========================================================
//= The import engine class.
//=========================================================
/**
 *
 * The import engine class.  An import engine takes files from
 * the local file system and stores them somewhere else.
 * <p>
 *
 */

public abstract class ImportEngine
extends DistributedEngine
{


    //=========================================================
    //= Import Engine default constructor.
    //=========================================================
    /**
     * Import Engine default constructor.
     */


    public ImportEngine()
    {
        // Each constructor only passes its arguments on; all set-up, and every
        // InitializeException, comes from DistributedEngine.
        super();
    }


    //=========================================================
    //= Import Engine constructor.
    //=========================================================
    /**
     * Import Engine constructor.
     * @param name                       The engine name.
     * @exception InitializeException   If the engine could not
     *                                  be created.
     */


    public ImportEngine(String name)
    throws InitializeException
    {
        super(name);
    }


    //=========================================================
    //= Import Engine constructor.
    //=========================================================
    /**
     * Import Engine constructor.
     * @param name                       The engine name.
     * @param xmlString                 The engine initialization.
     * @exception InitializeException   If the engine could not
     *                                  be created.
     */


    public ImportEngine(String name, String xmlString)
    throws InitializeException
    {
        // The XML string holds the initializer; reading it and its failures belong to
        // DistributedEngine.
        super(name, xmlString);
    }


    //=========================================================
    //= Import Engine constructor.
    //=========================================================
    /**
     * Import Engine constructor.
     * @param name                       The engine name.
     * @param dei                       The engine initializer.
     * @exception InitializeException   If the engine could not
     *                                  be created.
     */


    public ImportEngine(String name, DistributedEngineInitializer dei)
    throws InitializeException
    {
        // The initializer goes to DistributedEngine as given.
        super(name, dei);
    }

}
