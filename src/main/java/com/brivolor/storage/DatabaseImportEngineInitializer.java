package com.brivolor.storage;

//=========================================================
//= The database import engine initializer class.
//=========================================================
/**
 *
 * The database import engine initializer class.<br>
 *
 * <p>
 *
 */

public class DatabaseImportEngineInitializer
extends ImportEngineInitializer
{
    /**
     * The engine name defaults to "Database Engine"; the table and column names default to empty
     * strings, which the import treats as unset.
     */
    String databaseEngineName = "Database Engine";
    /**
     * An empty table name or bytes column makes the import fail, while the prefix, extension and
     * timestamp columns are simply left out when empty.
     */
    String databaseTableName = "";
    String databaseFileNamePrefixColumn = "";
    String databaseFileNameExtensionColumn = "";
    String databaseFileBytesColumn = "";
    String databaseTimestampColumn = "";

    /**
     * Source files are kept by default; when this is true they are deleted after a successful
     * insert.
     */
    boolean moveFiles = false;
    /**
     * By default the first failing file stops the whole import.
     */
    boolean abortOnError = true;


    //=========================================================
    //= Database Import Engine Initializer default constructor.
    //=========================================================
    /**
     * Database Import Engine Initializer default constructor.
     */


    public DatabaseImportEngineInitializer()
    {
        super();
    }


    //=========================================================
    //= Database Import Engine Initializer constructor.
    //=========================================================
    /**
     * Database Import Engine Initializer constructor.
     *
     * @param engineName                The engine name.
     */


    public DatabaseImportEngineInitializer(String engineName)
    {
        super(engineName);
    }


    //=========================================================
    //= Set database engine Name.
    //=========================================================
    /**
     * Set database engine Name.
     *
     * @param value                     The database engine Name.
     */
    public void setDatabaseEngineName(String value)
    {
        // Null is stored as given; the import then refuses to run.
        databaseEngineName = value;
    }


    //=========================================================
    //= Get database engine Name.
    //=========================================================
    /**
     * Get database engine Name.
     *
     * @return                          The database engine Name.
     */
    public String getDatabaseEngineName()
    {
        return(databaseEngineName);
    }


    //=========================================================
    //= Set database table Name.
    //=========================================================
    /**
     * Set database table Name.
     *
     * @param value                     The database table Name.
     */
    public void setDatabaseTableName(String value)
    {
        // The value is used as given in the insert statement.
        databaseTableName = value;
    }


    //=========================================================
    //= Get database table Name.
    //=========================================================
    /**
     * Get database table Name.
     *
     * @return                          The database table Name.
     */
    public String getDatabaseTableName()
    {
        return(databaseTableName);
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
        // Empty or null leaves this column out of the insert.
        databaseFileNamePrefixColumn = value;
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
        return(databaseFileNamePrefixColumn);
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
        // Empty or null leaves this column out of the insert.
        databaseFileNameExtensionColumn = value;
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
        return(databaseFileNameExtensionColumn);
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
        // Required; empty or null makes each file's import fail.
        databaseFileBytesColumn = value;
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
        return(databaseFileBytesColumn);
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
        // Empty or null leaves this column out of the insert.
        databaseTimestampColumn = value;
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
        return(databaseTimestampColumn);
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
        // When true, each source file is deleted after its row is stored.
        moveFiles = value;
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
        return(moveFiles);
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
        // When false, failures are printed and the remaining files are still imported.
        abortOnError = value;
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
        return(abortOnError);
    }

}
