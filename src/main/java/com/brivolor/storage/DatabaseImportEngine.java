package com.brivolor.storage;

import com.brivolor.data.ByteArrayValue;
import com.brivolor.data.DatabaseEngine;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.data.Value;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;

import java.sql.Timestamp;

//=========================================================
//= The database import engine class.
//=========================================================
/**
 *
 * The database import engine class.
 * <p>
 *
 */

public class DatabaseImportEngine
extends ImportEngine
{


    //=========================================================
    //= Database Import Engine default constructor.
    //=========================================================
    /**
     * Database Import Engine default constructor.
     */


    public DatabaseImportEngine()
    {
        super();
    }


    //=========================================================
    //= Database Import Engine constructor.
    //=========================================================
    /**
     * Database Import Engine constructor.
     * @param name                       The engine name.
     * @exception InitializeException   If the engine could not
     *                                  be created.
     */


    public DatabaseImportEngine(String name)
    throws InitializeException
    {
        super(name);
    }


    //=========================================================
    //= Database Import Engine constructor.
    //=========================================================
    /**
     * Database Import Engine constructor.
     * @param name                       The engine name.
     * @param xmlString                 The engine initialization.
     * @exception InitializeException   If the engine could not
     *                                  be created.
     */


    public DatabaseImportEngine(String name, String xmlString)
    throws InitializeException
    {
        super(name, xmlString);
    }


    //=========================================================
    //= Database Import Engine constructor.
    //=========================================================
    /**
     * Database Import Engine constructor.
     * @param name                       The engine name.
     * @param dei                       The engine initializer.
     * @exception InitializeException   If the engine could not
     *                                  be created.
     */


    public DatabaseImportEngine(String name, DistributedEngineInitializer dei)
    throws InitializeException
    {
        super(name, dei);
    }


    //=========================================================
    //= Get a default engine initializer to pass in.
    //=========================================================
    /**
     * Get a default engine initializer to pass in.
     * @param name                       The engine name.
     * @return                          The default engine
     *                                  initializer.
     * @exception InitializeException   When not properly initialized.
     */


    protected EngineInitializer getDefaultEngineInitializer(String name)
    throws InitializeException
    {
        // Create the initializer.
        DatabaseImportEngineInitializer nei =
            new DatabaseImportEngineInitializer(name);

        // The initializer starts with the defaults declared in DatabaseImportEngineInitializer.
        return(nei);

    }


    //=========================================================
    //= Callback for child classes after initialization.
    //=========================================================
    /**
     * Callback for child classes after initialization.
     * A child class can extend this if it has requirements after the engine
     * has been initialized to start it.  The parent class initialize()
     * method will be presumed done for this callback method.
     *
     * @exception InitializeException   When not properly initialized.
     * @see #initialize
     */

    protected void initializeCallback()
    throws InitializeException
    {
    }


    //=========================================================
    //= Set move files.
    //=========================================================
    /**
     * Set move files.
     *
     * @param value                     The move file boolean.
     */

    public void setMoveFiles(boolean value)
    {
        ((DatabaseImportEngineInitializer) getProperties()).setMoveFiles(value);
    }


    //=========================================================
    //= Get move files.
    //=========================================================
    /**
     * Get move files.
     *
     * @return                          The move files boolean.
     */

    public boolean getMoveFiles()
    {
        // Each accessor casts the properties, so they must be a DatabaseImportEngineInitializer or
        // a ClassCastException is thrown.
        return(((DatabaseImportEngineInitializer) getProperties()).getMoveFiles());
    }


    //=========================================================
    //= Set abort on error.
    //=========================================================
    /**
     * Set abort on error.
     *
     * @param value                     The abort on error boolean.
     */

    public void setAbortOnError(boolean value)
    {
        ((DatabaseImportEngineInitializer) getProperties()).setAbortOnError(value);
    }


    //=========================================================
    //= Get abort on error.
    //=========================================================
    /**
     * Get abort on error.
     *
     * @return                          The abort on error boolean.
     */

    public boolean getAbortOnError()
    {
        return(((DatabaseImportEngineInitializer) getProperties()).getAbortOnError());
    }


    //=========================================================
    //= Set the database engine name.
    //=========================================================
    /**
     * Set the database engine name.
     *
     * @param value                     The database engine name.
     */


    public void setDatabaseEngineName(String value)
    {
        ((DatabaseImportEngineInitializer) getProperties()).setDatabaseEngineName(value);
    }


    //=========================================================
    //= Get the database engine name.
    //=========================================================
    /**
     * Get the database engine name.
     *
     * @return                          The database engine name.
     */


    public String getDatabaseEngineName()
    {
        return(((DatabaseImportEngineInitializer) getProperties()).getDatabaseEngineName());
    }


    //=========================================================
    //= Set the database file name prefix column.
    //=========================================================
    /**
     * Set the database file name prefix column.
     *
     * @param value                     The database file name
     *                                  prefix column.
     */


    public void setDatabaseFileNamePrefixColumn(String value)
    {
        ((DatabaseImportEngineInitializer) getProperties()).setDatabaseFileNamePrefixColumn(value);
    }


    //=========================================================
    //= Get the database file name prefix column.
    //=========================================================
    /**
     * Get the database file name prefix column.
     *
     * @return                          The database file name
     *                                  prefix column.
     */


    public String getDatabaseFileNamePrefixColumn()
    {
        return(((DatabaseImportEngineInitializer) getProperties()).getDatabaseFileNamePrefixColumn());
    }


    //=========================================================
    //= Set the database file name extension column.
    //=========================================================
    /**
     * Set the database file name extension column.
     *
     * @param value                     The database file name
     *                                  extension column.
     */


    public void setDatabaseFileNameExtensionColumn(String value)
    {
        ((DatabaseImportEngineInitializer) getProperties()).setDatabaseFileNameExtensionColumn(value);
    }


    //=========================================================
    //= Get the database file name extension column.
    //=========================================================
    /**
     * Get the database file name extension column.
     *
     * @return                          The database file name
     *                                  extension column.
     */


    public String getDatabaseFileNameExtensionColumn()
    {
        return(((DatabaseImportEngineInitializer) getProperties()).getDatabaseFileNameExtensionColumn());
    }


    //=========================================================
    //= Set the database file bytes column.
    //=========================================================
    /**
     * Set the database file bytes column.
     *
     * @param value                     The database file bytes
     *                                  column.
     */


    public void setDatabaseFileBytesColumn(String value)
    {
        ((DatabaseImportEngineInitializer) getProperties()).setDatabaseFileBytesColumn(value);
    }


    //=========================================================
    //= Get the database file bytes column.
    //=========================================================
    /**
     * Get the database file bytes column.
     *
     * @return                          The database file bytes
     *                                  column.
     */


    public String getDatabaseFileBytesColumn()
    {
        return(((DatabaseImportEngineInitializer) getProperties()).getDatabaseFileBytesColumn());
    }


    //=========================================================
    //= Set the database file name timestamp column.
    //=========================================================
    /**
     * Set the database file name timestamp column.
     *
     * @param value                     The database file name
     *                                  timestamp column.
     */


    public void setDatabaseTimestampColumn(String value)
    {
        ((DatabaseImportEngineInitializer) getProperties()).setDatabaseTimestampColumn(value);
    }


    //=========================================================
    //= Get the database file name timestamp column.
    //=========================================================
    /**
     * Get the database file name timestamp column.
     *
     * @return                          The database file name
     *                                  timestamp column.
     */


    public String getDatabaseTimestampColumn()
    {
        return(((DatabaseImportEngineInitializer) getProperties()).getDatabaseTimestampColumn());
    }


    //=========================================================
    //= Set the database table name.
    //=========================================================
    /**
     * Set the database table name.
     *
     * @param value                     The database table name.
     */


    public void setDatabaseTableName(String value)
    {
        ((DatabaseImportEngineInitializer) getProperties()).setDatabaseTableName(value);
    }


    //=========================================================
    //= Get the database table name.
    //=========================================================
    /**
     * Get the database table name.
     *
     * @return                          The database table name.
     */


    public String getDatabaseTableName()
    {
        return(((DatabaseImportEngineInitializer) getProperties()).getDatabaseTableName());
    }


    //=========================================================
    //= Get the initialization information.
    //=========================================================
    /**
     * Get the initialization information.
     *
     * @return                          The initialization information.
     */


    public static String getStaticInitializerString()
    {
        // Returns null if the initializer cannot be created or encoded.
        try
        {
            EngineInitializer ei = null;

            // Create the engine.
            ei = (new DatabaseImportEngine()).getDefaultEngineInitializer();

            // Enable the GUI display in the exported initializer.
            ei.setShowGUI(true);

            // Export the initializer.
            return(XMLUtility.encode(ei));

        }
        catch(BaseException ie)
        {
        }
        // Reached only when a BaseException was caught above.
        return(null);
    }


    //=========================================================
    //= Get the static initializer object.
    //=========================================================
    /**
     * Get the static initializer engine.
     *
     * @return                          The engine initializer.
     */


    public static EngineInitializer getStaticInitializer()
    {
        try
        {
            EngineInitializer ei = null;

            // Create the engine.
            ei = (new DatabaseImportEngine()).getDefaultEngineInitializer();

            // Return it.
            return(ei);


        }
        catch(BaseException ie)
        {
        }
        // Reached only when a BaseException was caught above.
        return(null);
    }


    //=========================================================
    //= Import the supplied file names.
    //=========================================================
    /**
     * Import  the supplied file names.
     *
     * @param fileNames                 The array of file names
     *                                  to import.
     * @return                          The array of file names,
     *                                  possibly changed.
     * @exception DataResourceException If the files could not
     *                                  be imported.
     */


    public String[] importFiles(String[] fileNames)
    throws DataResourceException
    {
        // Locks on the engine, so two imports on the same instance run one after the other.
        synchronized(this)
        {

            // A null or empty list is rejected before anything else happens.
            if(fileNames == null || fileNames.length <= 0)
            {
                throw(new DataResourceException("At least one filename must be supplied to import."));
            }

            // Get the name of the database engine.
            String en = getDatabaseEngineName();
            // Only null is rejected here; an empty name goes on to the registry lookup.
            if(en == null)
            {
                throw(new DataResourceException("A valid database engine name must be set to import the supplied files."));
            }
            try
            {
                checkForGUIDisplay();
            }
            catch(VetoException ve)
            {
                // A veto from the display check ends the import quietly and returns null, with no
                // files read.
                return(null);
            }

            boolean moveFiles = getMoveFiles();
            boolean abortOnError = getAbortOnError();
            String outputFile = null;
            // The output names are filled even for files that later fail, so a failed entry still
            // holds its expanded name.
            String[] outputFiles = new String[fileNames.length];
            for(int i=0; i<fileNames.length; i++)
            {
                // Only the file name part is kept, and variables in it are then expanded.
                outputFile = FileUtility.getFileName(fileNames[i]);
                outputFile = StringValue.expandString(outputFile);
                outputFiles[i] = outputFile;
                try
                {
                    // A null entry is skipped and leaves no database row.
                    if(fileNames[i] != null)
                    {
                        // Get the database engine.
                        Engine de = EngineRegistry.getEngine(en);

                        // Was there an engine.
                        if(de == null)
                        {
                            // Create it on the fly.
                            de = new DatabaseEngine(en);
                        }
                        // It already exists, but is it a database engine.
                        else if(de instanceof DatabaseEngine)
                        {
                            // Restart it.
                            de.restart();
                        }
                        // This check runs after the lookup and covers a registered engine of
                        // another type.
                        if(!(de instanceof DatabaseEngine))
                        {
                            throw(new DataResourceException("'" + en + "' is not a valid DatabaseEngine."));
                        }
                        DatabaseEngine ded = (DatabaseEngine) de;

                        // Get the table name.
                        String tn = getDatabaseTableName();
                        // The table and column settings are checked per file, so with abortOnError
                        // off each file fails and is logged in turn.
                        if(tn == null || tn.length() <= 0)
                        {
                            throw(new DataResourceException("The database table name must be supplied to import the supplied files."));
                        }

                        // Get the file bytes column.
                        String fbc = getDatabaseFileBytesColumn();
                        if(fbc == null || fbc.length() <= 0)
                        {
                            throw(new DataResourceException("The column name must be supplied for the database file bytes column."));
                        }

                        // Get the file name prefix column.
                        String fpc = getDatabaseFileNamePrefixColumn();

                        // Get the file name extension column.
                        String fec = getDatabaseFileNameExtensionColumn();

                        // Get the timestamp column.
                        String tec = getDatabaseTimestampColumn();

                        byte[] bytes = null;

                        // Read the file.
                        bytes = FileUtility.read(fileNames[i]);

                        // Create the value.
                        ByteArrayValue val = new ByteArrayValue(outputFile, bytes);
                        // The bytes value always comes first, to match the column order built
                        // below.
                        Value[] vc = { val };

                        // Build the query.
                        StringBuffer sql = new StringBuffer("insert into " + tn + " (");
                        sql.append(fbc);

                        if(fpc != null && fpc.length() > 0)
                        {
                            sql.append(",");
                            sql.append(fpc);
                        }

                        if(fec != null && fec.length() > 0)
                        {
                            sql.append(",");
                            sql.append(fec);
                        }

                        if(tec != null && tec.length() > 0)
                        {
                            sql.append(",");
                            sql.append(tec);
                        }

                        // Create the values.
                        sql.append(") values (?");

                        // Each optional column adds one placeholder and one value in the same
                        // order as the column list. For example, with the prefix and timestamp
                        // columns set the statement reads "(bytes,prefix,ts) values (?,?,?)" and
                        // holds three values.
                        if(fpc != null && fpc.length() > 0)
                        {
                            sql.append(",?");
                            vc = (Value[]) ArrayUtility.incrementArraySize(vc);
                            String pre = FileUtility.getPrefix(outputFile);
                            vc[vc.length-1] = new StringValue(pre);
                        }

                        if(fec != null && fec.length() > 0)
                        {
                            sql.append(",?");
                            vc = (Value[]) ArrayUtility.incrementArraySize(vc);
                            String suf = FileUtility.getSuffix(outputFile);
                            vc[vc.length-1] = new StringValue(suf);
                        }

                        if(tec != null && tec.length() > 0)
                        {
                            sql.append(",?");
                            vc = (Value[]) ArrayUtility.incrementArraySize(vc);
                            // The timestamp is taken when the row is built, once for each file.
                            vc[vc.length-1] = new TimestampValue(tec, new Timestamp(System.currentTimeMillis()));
                        }
                        sql.append(")");

                        // Store it in the database.
                        try
                        {
                            ded.execute(sql.toString(), vc, false);
                        }
                        catch(Throwable t)
                        {
                            // Rethrow the throwable as an acceptable exception.
                            throw(new FriendlyException("Error executing statement '" + sql.toString() + "': " + t.getMessage(),  t));
                        }

                        // The source file is deleted only after the insert has succeeded.
                        if(moveFiles)
                        {
                            FileUtility.delete(fileNames[i]);
                        }
                    }
                }
                catch(Throwable t)
                {
                    if(abortOnError)
                    {
                        throw(new DataResourceException(t.getMessage(), t));
                    }
                    else
                    {
                        // With abortOnError off, rows already inserted for earlier files are kept.
                        t.printStackTrace();
                    }
                }
            }
            // Returns the expanded names in input order, one for each input entry.
            return(outputFiles);
        }
    }


    //=========================================================
    //= Get the license engine name.
    //=========================================================
    /**
     * This method gets the name of this engine as referenced
     * within the license.xml file.
     *
     * @return                          Return the license engine name
     *                                  for this engine product.
     */

    public String getLicenseName()
    {
        return("Database Import Engine");
    }


    //=========================================================
    //= Main method to run the database import engine.
    //=========================================================
    /**
     * This method handles any command line invocation of the database
     * import engine.
     *
     * @param args                      The engine name followed by
     *                                  the file names to be
     *                                  imported.
     */

    public static void main(String[] args)
    {
        DatabaseImportEngine ie = null;
        int status = 1;
        try
        {
            // At least an engine name and one file are needed; with fewer the method returns
            // without calling System.exit.
            if(args == null || args.length <= 1)
            {
                return;
            }

            // Set the licensed product.
            LicenseEngine.mp = "die";

            // The first argument is the engine name.
            ie = new DatabaseImportEngine(args[0]);

            String[] files = new String[args.length-1];
            for(int i=0; i<files.length; i++)
            {
                files[i] = args[i+1];
            }
            ie.importFiles(files);
            status = 0;
        }
        catch(Throwable t)
        {
            Engine.log(t);
        }
        finally
        {
            if(ie != null)
            {
                try
                {
                    // Shutdown runs even after a failed import; its own failures are only logged.
                    ie.shutDown();
                }
                catch(Throwable t)
                {
                    Engine.log(t);
                }
            }
        }

        // The exit status is 0 when the import succeeds and 1 otherwise.
        System.exit(status);
    }

}
