package com.brivolor.data;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.storage.DatabaseVolumeEngine;
import com.brivolor.storage.VolumeEngine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The <code>InternalDatabaseEngine</code> runs an internal hsqldb database in the engine's
 * working directory and periodically checkpoints, backs up and optionally replicates it.
 * @see com.brivolor.data.InternalDatabaseEngineInitializer
 * @see com.brivolor.data.DatabaseEngine
 */
public class InternalDatabaseEngine extends DatabaseEngine
{
  // no initializer: the thread started by initializeCallback inside the super constructor must be kept
  private InternalDatabaseEngineCheckPointThread checkPointThread;
  
  /**
   * Constructs an <code>InternalDatabaseEngine</code> object.
   */
  public InternalDatabaseEngine()
  {
    super();
  }
  
  /**
   * Constructs an <code>InternalDatabaseEngine</code> object with the passed in name.
   * 
   * @param engineName the name of the <code>Engine</code>
   * @exception InitializeException
   */
  public InternalDatabaseEngine(String engineName) throws InitializeException
  {
    super(engineName);
    try
    {
      init();
    }
    catch(InitializeException ie)
    {
      throw ie;
    }
    catch(ThreadDeath tdd)
    {
      throw tdd;
    }
    catch(Throwable t)
    {
      log(t, "error");
    }
  }
  
  /**
   * Constructs and initializes an internal database engine from an XML String.
   * 
   * @param engineName the name of this engine in the engine registry (Engine.getName())
   * @param xmlString an XML string version of the internal database engine initializer
   * @exception InitializeException
   */
  public InternalDatabaseEngine(String engineName, String xmlString) throws InitializeException
  {
    super(engineName, xmlString);
    try
    {
      init();
    }
    catch(InitializeException ie)
    {
      throw ie;
    }
    catch(ThreadDeath tdd)
    {
      throw tdd;
    }
    catch(Throwable t)
    {
      log(t, "error");
    }
  }
  
  /**
    * Override default contructor with a distributed engine.
    *
    * @param engineName the name of the engine
    * @param dei a <code>DistributedEngineInitializer</code> already initialized
    * @exception InitializeException if the properties cannot be loaded and parsed
    * @see com.brivolor.distributed.DistributedEngineInitializer
    */
  public InternalDatabaseEngine(String engineName, DistributedEngineInitializer dei) throws InitializeException
  {
    super(engineName, dei);
    try
    {
      init();
    }
    catch(InitializeException ie)
    {
      throw ie;
    }
    catch(ThreadDeath tdd)
    {
      throw tdd;
    }
    catch(Throwable t)
    {
      log(t, "error");
    }
  }
  
  /**
   * Gets the user of the database if applicable.  A user of "sa" is returned in uppercase.
   *
   * @return the user of the database engine, generaly the db user (SA)
   * @see DatabaseEngine#getDatabaseUser
   */
  public String getDatabaseUser()
  {
    // Only the exact lowercase "sa" is changed to uppercase; "Sa" and any other value are returned
    // unchanged.
    String retValue = super.getDatabaseUser();
    if(retValue != null && retValue.equals("sa"))
    {
      retValue = "SA";
    }
    return retValue;
  }
  
  /**
   * Initializes the properties for running the engine.
   * @exception InitializeException
   */
  protected void init() throws InitializeException
  {
    try
    {
      boolean setSAPassword = false;
      
      // Each default that gets filled in is saved straight away, so a failure later in init still
      // leaves the earlier defaults stored.
      if(getDatabaseName() == null)
      {
        setDatabaseName(getName());
        saveProperties();
      }
      
      if(getDatabaseDriver() == null)
      {
        setDatabaseDriver("org.hsqldb.jdbcDriver");
        saveProperties();
      }
      
      if(getDatabaseURL() == null)
      {
        // The URL depends on the database name, so the name default above has to be set first.
        setDatabaseURL("jdbc:hsqldb:" + getWorkingDirectory() + "/" + getDatabaseName());
        saveProperties();
      }
      
      // default user
      if(getDatabaseUser() == null)
      {
        setDatabaseUser("sa");
        saveProperties();
      }
      
      String dbpwd = getDatabasePassword();      
      // A null or empty password makes init generate a random GUID password below, set it on SA,
      // and save it.
      if(dbpwd == null || dbpwd.equals(""))
      {
        Engine.log("Database password is blank for " + getName() + ". Automatically setting a new password...");
        // Clears a null password to empty before the properties are saved.
        setDatabasePassword("");
        saveProperties();
        setSAPassword = true;
      }
      
      if(getDatabaseShutdownStatement() == null)
      {
        setDatabaseShutdownStatement("SHUTDOWN");
        saveProperties();
      }
      
      if(setSAPassword)
      {
        // never use blanks on deployment
        String pwd = GUIDUtility.generateGUIDString();
        setDatabasePassword(pwd);
        
        saveProperties();
        
        if(connectionPool == null)
        {
          connectionPool = new ConnectionPool(getDatabaseDriver(), getDatabaseURL(), getDatabaseUser(), pwd, getMaxConnectionPoolSize(), getInitialConnectionPoolSize(), getMaxWaitTimeForConnectionsInUse());
        }
        else
        {
          connectionPool.setPassword(pwd);
        }
        
        try
        {
          // This runs through the pool, which has just been given the new password. It fails if SA
          // still has its old, empty password; the catch then retries with the empty password.
          execute("ALTER USER SA SET PASSWORD '" + pwd + "'", false);
        }
        catch(ThreadDeath tdd)
        {
          throw tdd;
        }
        catch(Throwable t)
        {
          // try old password again
          connectionPool.setPassword("");
          // This call is not in a try, so a failure here goes to the outer catch and becomes an
          // InitializeException.
          execute("ALTER USER SA SET PASSWORD '" + pwd + "'", false);
          connectionPool.setPassword(pwd);
          try
          {
            execute("ALTER USER SA SET PASSWORD '" + pwd + "'", false);
          }
          catch(ThreadDeath tdd)
          {
            throw tdd;
          }
          catch(Throwable t2)
          {
            // try new password upper case
            String message = null;
            message = t2.getMessage();
            // If the server rejects the mixed-case password, the uppercase form is tried and then
            // saved as the stored password.
            if(message != null && message.toLowerCase().indexOf("invalid authorization specification") >= 0)
            {
              connectionPool.setPassword(pwd.toUpperCase());
              execute("ALTER USER SA SET PASSWORD '" + pwd + "'", false);
              setDatabasePassword(pwd.toUpperCase());
              saveProperties();
            }
          }
        }
      }
      else
      {
        // use existing password
        if(connectionPool == null)
        {
          // The pool first connects with an empty password. If that works, the stored password is
          // set on SA and then used for the pool.
          connectionPool = new ConnectionPool(getDatabaseDriver(), getDatabaseURL(), getDatabaseUser(), "", getMaxConnectionPoolSize(), getInitialConnectionPoolSize(), getMaxWaitTimeForConnectionsInUse());
        }
        else
        {
          connectionPool.setPassword("");
        }

        try
        {
          execute("ALTER USER SA SET PASSWORD '" + dbpwd + "'", false);
          connectionPool.setPassword(dbpwd);
        }
        catch(ThreadDeath tdd)
        {
          throw tdd;
        }
        catch(Throwable t)
        {
          String message = null;
          try
          {
            // retry with the stored password
            connectionPool.setPassword(dbpwd);
            execute("ALTER USER SA SET PASSWORD '" + dbpwd + "'", false);
          }
          catch(ThreadDeath tdd2)
          {
            throw tdd2;
          }
          catch(Throwable t3)
          {
            // try stored password upper case
            message = t3.getMessage();
            if(message != null && message.toLowerCase().indexOf("invalid authorization specification") >= 0)
            {
              connectionPool.setPassword(dbpwd.toUpperCase());
              execute("ALTER USER SA SET PASSWORD '" + dbpwd + "'", false);
              setDatabasePassword(dbpwd.toUpperCase());
              saveProperties();
            }
          }
        }
      }
      
      // The base class init runs only after the pool has a working password.
      super.init();
    }
    catch(ThreadDeath tdd)
    {
      throw tdd;
    }
    catch (Throwable t)
    {
      throw new InitializeException(t.getMessage(), t);
    }
  }
  
  /**
   * Shuts down the engine and stops the checkpoint thread.
   *
   * @exception DataResourceException
   */
  protected void shutDownCallback() throws DataResourceException
  {
    try
    {
      // Errors from the base shutdown are ignored so that the checkpoint thread is still
      // interrupted below.
      super.shutDownCallback();
    }
    catch(ThreadDeath tdd)
    {
      throw tdd;
    }
    catch (Throwable t)
    {
      // ignore
    }
    if(checkPointThread != null)
    {
      log("Attempting to stop checkpoint thread for '" + getName(false) + "'...", "info");
      try
      {
        checkPointThread.interrupt();
      }
      catch(ThreadDeath tdd)
      {
        throw tdd;
      }
      catch(Throwable t)
      {
        log(t, "warning");
      }
      // Clearing the field lets initializeCallback or reinitializePropertiesCallback start a new
      // thread later.
      checkPointThread = null;
    }
  }

  /**
   * This method performs a checkpoint on the database file, followed by a local hot
   * backup of the database and, if enabled, a replication of the database files.
   *
   * @exception DataResourceException
   */
  public void checkPoint() throws DataResourceException
  {
    log(getName() + " performing a checkpoint.", "info");
    
    long startTime = System.currentTimeMillis();
    // Checkpoints and defragments the database before the backup is taken.
    execute("CHECKPOINT DEFRAG", false, false, false, false, false, true);
    long endTime = System.currentTimeMillis() - startTime;
    log(getName() + " finished checkpoint in " + endTime + " milliseconds.", "info");
    
    log(getName() + " performing a local hot backup.", "info");
    startTime = System.currentTimeMillis();
    String wd = getWorkingDirectory();
    // Throws StringIndexOutOfBoundsException if the working directory is empty.
    if(wd.charAt(wd.length()-1) != '/' && wd.charAt(wd.length()-1) != '\\')
    {
      wd = wd + File.separator;
    }
    // Example: working directory "/db/" and name "Main" give "/db/Main.tar.gz". The line after
    // that collapses a doubled backslash.
    String safeWd = wd + getName() + ".tar.gz";
    safeWd = StringValue.replaceAll(safeWd, "\\\\", "\\");
    String tmpName = safeWd;
    // This path adds a second separator after the one already added. It is used only when there is
    // no earlier backup.
    wd += File.separator + getName() + ".tar.gz";
    wd = StringValue.replaceAll(wd, "\\\\", "\\");
    // back up to a temporary file when a previous backup exists
    if(FileUtility.exists(safeWd))
    {
      String twd = getWorkingDirectory();
      if(twd.charAt(twd.length()-1) != '/' && twd.charAt(twd.length()-1) != '\\')
      {
        twd = twd + File.separator;
      }
      tmpName = twd + getName() + ".tmp.tar.gz";
      tmpName = StringValue.replaceAll(tmpName, "\\\\", "\\");
    }
    if(!safeWd.equals(tmpName))
    {
      boolean backedUp = false;
      try
      {
        execute("BACKUP DATABASE TO '" + tmpName + "'", false);
        backedUp = true;
      }
      catch(ThreadDeath tdd)
      {
        throw tdd;
      }
      catch(Throwable t)
      {
        String message = t.getMessage();
        // A leftover work file from an aborted backup blocks the backup. The temp file and its
        // "-partial" file are deleted, then the backup is tried once more, and any error from that
        // retry is ignored.
        if(message != null && message.toLowerCase().indexOf("Is somebody else writing to the same file?  If not, remove aborted work file".toLowerCase()) >= 0)
        {
          // try deleting it and retrying
          try
          {
            FileUtility.delete(tmpName, false, false);
          }
          catch(ThreadDeath tdd)
          {
            throw tdd;
          }
          catch(Throwable t2) { }
          try
          {
            FileUtility.delete(tmpName + "-partial", false, false);
          }
          catch(ThreadDeath tdd)
          {
            throw tdd;
          }
          catch(Throwable t2) { }
          try
          {
            execute("BACKUP DATABASE TO '" + tmpName + "'", false);
            backedUp = true;
          }
          catch(ThreadDeath tdd)
          {
            throw tdd;
          }
          catch(Throwable t2) { }
        }
        else
        {
          log(t, "error");
        }
      }
      try
      {
        // The old backup is deleted and the temp file moved into its place only if the backup
        // above succeeded; errors are only logged.
        if(backedUp)
        {
          FileUtility.delete(safeWd, false, false);
          FileUtility.move(tmpName, safeWd);
        }
      }
      catch(ThreadDeath tdd)
      {
        throw tdd;
      }
      catch(Throwable ft)
      {
        log(ft, true);
      }
    }
    else
    {
      try
      {
        execute("BACKUP DATABASE TO '" + wd + "'", false);
      }
      catch(ThreadDeath tdd)
      {
        throw tdd;
      }
      catch(Throwable t)
      {
        String message = t.getMessage();
        if(message != null && message.toLowerCase().indexOf("Is somebody else writing to the same file?  If not, remove aborted work file".toLowerCase()) >= 0)
        {
          // try deleting it and retrying
          try
          {
            FileUtility.delete(wd, false, false);
          }
          catch(ThreadDeath tdd)
          {
            throw tdd;
          }
          catch(Throwable t2) { }
          try
          {
            FileUtility.delete(wd + "-partial", false, false);
          }
          catch(ThreadDeath tdd)
          {
            throw tdd;
          }
          catch(Throwable t2) { }
          try
          {
            execute("BACKUP DATABASE TO '" + wd + "'", false);
          }
          catch(ThreadDeath tdd)
          {
            throw tdd;
          }
          catch(Throwable t2)
          {
            DataResourceException dr = new DataResourceException("An error occurred while trying to backup the database for '" + getName() + "'.  The existing file could not be removed: " + t.getMessage(), t);
            log(dr, "error");
          }
        }
        else
        {
          DataResourceException dr = new DataResourceException("An error occurred while trying to backup the database for '" + getName() + "': " + t.getMessage(), t);
          log(dr, "error");
        }
      }
    }
    
    endTime = System.currentTimeMillis() - startTime;
    log(getName() + " finished local hot backup in " + endTime + " milliseconds.", "info");
    
    // Replication errors are passed on to the caller of checkPoint. The checkpoint and backup
    // errors above are only logged.
    if(getReplicateOnCheckPoint())
    {
      log(getName() + " replicating database files.", "info");
      startTime = System.currentTimeMillis();
      
      replicate();
      
      endTime = System.currentTimeMillis() - startTime;
      log(getName() + " finished the replication successfully in " + endTime + " milliseconds.", "info");
    }
  }

  protected void initializeCallback() throws InitializeException
  {
    super.initializeCallback();
    // The null check keeps repeated initialization from starting a second checkpoint thread.
    if(checkPointThread == null)
    {
      checkPointThread = new InternalDatabaseEngineCheckPointThread(this);
      checkPointThread.start();
    }
  }

  /**
   * Called after the properties were reloaded; starts the checkpoint thread if it
   * is not running.
   *
   * @param oldInitializer a copy of the previous engine initializer
   * @exception DataResourceException
   */
  protected void reinitializePropertiesCallback(EngineInitializer oldInitializer) throws DataResourceException
  {
    if(checkPointThread == null)
    {
      checkPointThread = new InternalDatabaseEngineCheckPointThread(this);
      checkPointThread.start();
    }
  }
  
  /**
   * Sets the event log level of the database.  Values outside 0 to 3 are ignored.
   *
   * @param level 0 is no events, 3 is maximum number of events
   */
  public void setEventLogLevel(int level)
  {
    if(level < 0 || level > 3)
    {
      return;
    }
    try
    {
      execute("SET DATABASE EVENT LOG LEVEL " + level, false);
    }
    catch(ThreadDeath tdd)
    {
      throw tdd;
    }
    catch(Throwable t)
    {
      // The message text about an existing file does not apply to setting the log level.
      DataResourceException dr = new DataResourceException("An error occurred while trying to set the event log level for '" + getName() + "'.  The existing file could not be removed: " + t.getMessage(), t);
      log(dr, "error");
    }
  }
  
  /**
   * Replicates the files in the working directory whose names start with the database
   * name to the configured replicate <code>VolumeEngine</code>, replacing existing files.
   */
  public void replicate() throws DataResourceException
  {
    try
    {
      InternalDatabaseEngine ide = this;
      String volumeEngineName = ide.getReplicateVolumeEngine();
      // A null or empty volume engine name turns replicate into a no-op.
      if(volumeEngineName != null && volumeEngineName.length() > 0)
      {
        Engine volumeEngine = EngineRegistry.getEngine(volumeEngineName);
        if(volumeEngine == null)
        {
          try
          {
            // If the volume engine is not registered, it is started from XML; a
            // DatabaseVolumeEngine also has its tables created.
            volumeEngine = XMLEngine.startEngineFromXML(volumeEngineName);
          }
          catch(InitializeException ie)
          {
            throw ie;
          }
          if(volumeEngine instanceof DatabaseVolumeEngine)
          {
            // make sure tables exist
            DatabaseVolumeEngine dv = (DatabaseVolumeEngine) volumeEngine;
            try
            {
              dv.createTables();
            }
            catch(DataResourceException dre)
            {
              throw new InitializeException(dre.getMessage(), dre);
            }
          }
        }

        // replicate this engine's files
        VolumeEngine ve = (VolumeEngine) volumeEngine;
        String wdir = ide.getWorkingDirectory();
        File[] files = FileUtility.getFiles(wdir);
        if(files != null)
        {
          String dbename = ide.getDatabaseName();
          if(dbename != null)
          {
            // last replication error
            Throwable last = null;
            
            // do a file replication for every file matching this database name
            dbename = dbename.toLowerCase();
            int x;
            for(int i = 0; i < files.length; i++)
            {
              byte[] bytes = null;
              if(files[i].getName().toLowerCase().indexOf(dbename) == 0)
              {
                try
                {
                  // check to be sure we can read the file
                  if(files[i].isFile() && files[i].canRead())
                  {
                    // up to 10 attempts
                    for(x = 0; x < 10; x++)
                    {
                      InputStream is = null;
                      ActiveThread at = null;
                      FileInputStream fis = null;
                      BufferedInputStream nis = null;
                      try
                      {
                        // pass the file as the active thread's input stream, or read its bytes
                        if(bytes == null)
                        {
                          at = EngineRegistry.getActiveThread();
                          if(at != null)
                          {
                            is = at.getInputStream();
                            fis = new FileInputStream(files[i]);
                            nis = new BufferedInputStream(fis);
                            at.setInputStream(nis);
                          }
                          else
                          {
                            bytes = FileUtility.read(files[i]);
                          }
                        }
                        
                        // save file to file volume
                        ve.saveBytes("", new StringId(files[i].getName()), bytes);
                        log(getName(false) + " successfully replicated '" + files[i].getCanonicalPath() + "'", "info");
                      }
                      catch(ThreadDeath tdd)
                      {
                        throw tdd;
                      }
                      catch(Throwable t)
                      {
                        // Lock and timeout errors are retried after 500 ms, up to 10 attempts in
                        // all; other errors and the tenth failure are thrown.
                        if(x < 9)
                        {
                          String m = t.getMessage();
                          // if this error then retry
                          if(m != null && m.toLowerCase().indexOf("another process has locked") >= 0)
                          {
                            // sleep and retry
                          }
                          else
                          {
                            String msg = t.getMessage();
                            if(msg != null && msg.toLowerCase().indexOf("connection timed out") >= 0)
                            {
                              // sleep and retry
                            }
                            else
                            {
                              throw t;
                            }
                          }

                          Thread.sleep(500);
                          continue;
                        }
                        else
                        {
                          throw t;
                        }
                      }
                      finally
                      {
                        // The thread's previous input stream is put back, and the file streams are
                        // closed, on every attempt.
                        if(at != null)
                        {
                          at.setInputStream(is);
                        }
                        if(nis != null)
                        {
                          try
                          {
                            nis.close();
                          }
                          catch(ThreadDeath tdd)
                          {
                            throw tdd;
                          }
                          catch(Throwable t2) { }
                        }
                        if(fis != null)
                        {
                          try
                          {
                            fis.close();
                          }
                          catch(ThreadDeath tdd)
                          {
                            throw tdd;
                          }
                          catch(Throwable t2) { }
                        }
                      }
                      // Reached only after an attempt succeeds; failed attempts either continue or
                      // throw before this.
                      break;
                    }
                  }
                }
                catch(ThreadDeath tdd)
                {
                  throw tdd;
                }
                catch (InterruptedException ie)
                {
                  throw ie;
                }
                catch(Throwable t)
                {
                  String m = t.getMessage();
                  // if this error then keep going
                  if(m != null && m.toLowerCase().indexOf("another process has locked") >= 0)
                  {
                  
                  }
                  else
                  {
                    String msg = t.getMessage();
                    if(msg != null && msg.toLowerCase().indexOf("connection timed out") >= 0)
                    {
                      DataResourceException newer = new DataResourceException("Connection timed out while trying to replicate '" + files[i].getCanonicalPath() + "' with '" + ve.getName(false) + "'", t);
                      log(newer.getMessage(), "error");
                      last = newer;
                    }
                    else
                    {
                      DataResourceException newer = new DataResourceException("An error occurred while trying to replicate '" + files[i].getCanonicalPath() + "' with '" + ve.getName(false) + "': " + t.getMessage(), t);
                      log(newer, "error");
                      last = newer;
                    }
                  }
                }
              }
            }
            
            if(last != null)
            {
              throw last;
            }
          }
        }
      }
    }
    catch(ThreadDeath tdd)
    {
      throw tdd;
    }
    catch (InterruptedException ie)
    {
      // An interrupt during a retry sleep is turned into ThreadDeath, which ends the checkpoint
      // thread's loop.
      throw new ThreadDeath();
    }
    catch (Throwable t)
    {
      String m = t.getMessage();
      // ignore lock and timeout errors
      if(m != null && m.toLowerCase().indexOf("another process has locked") >= 0)
      {
        // do nothing
      }
      else
      {
        String msg = t.getMessage();
        if(msg != null && msg.toLowerCase().indexOf("connection timed out") >= 0)
        {
          // do nothing
        }
        else
        {
          throw new DataResourceException(t.getMessage(), t);
        }
      }
    }
    
  }
  
  /**
    * Command line parameters for running the engine.
    */
  public static void main(String args[])
  {
    try
    {
      LicenseEngine.addAutoLicense("Database Engine");
      InternalDatabaseEngine ie = new InternalDatabaseEngine("Database Engine");
      // The first argument, if any, is run as a statement on the engine.
      if(args != null && args.length > 0)
      {
        // only a select is run as a query; other statements take the update path
        ie.execute(args[0], args[0].trim().toLowerCase().startsWith("select"));
      }
      // the database is shut down so that the statement's changes are written before the JVM ends
      ie.shutDown();
    }
    catch(ThreadDeath tdd)
    {
      throw tdd;
    }
    catch(Throwable t)
    {
      Engine.log(t);
    }
  }
  
  /**
   * Returns the default properties for the engine in case none are found.
   */
  protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
  {
    InternalDatabaseEngineInitializer nei = new InternalDatabaseEngineInitializer(name);
    nei.setAuditEngineName(name + " Audit Engine");
    nei.setNetworkEngineName("Network Engine");
    // reload properties every 30 seconds
    nei.setInitializerReloadInterval(30000L);
    // thread checkpoint loop interval, every 10 minutes (600000)
    nei.setCheckPointInterval(600000L);
    return nei;
  }
  
  /**
    * Loop interval for doing automatic checkpoint on this database engine
    *
    * @param value a time in milliseconds for doing a checkpoint (0 is never)
    */
  public void setCheckPointInterval(long value)
  {
    ((InternalDatabaseEngineInitializer)getProperties()).setCheckPointInterval(value);
  }
  
  /**
    * Loop interval for doing automatic checkpoint on this database engine
    *
    * @return a time in milliseconds for doing a checkpoint (0 is never)
    */
  public long getCheckPointInterval()
  {
    return ((InternalDatabaseEngineInitializer)getProperties()).getCheckPointInterval();
  }
  
  /**
    * When the internal engine does a checkpoint this flag determines if it should also replicate.
    *
    * @param value true = do the replication, false = skip it
    */
  public void setReplicateOnCheckPoint(boolean value)
  {
    ((InternalDatabaseEngineInitializer)getProperties()).setReplicateOnCheckPoint(value);
  }
  
  /**
    * When the internal engine does a checkpoint this flag determines if it should also replicate.
    *
    * @return true = do the replication, false = skip it
    */
  public boolean getReplicateOnCheckPoint()
  {
    return ((InternalDatabaseEngineInitializer)getProperties()).getReplicateOnCheckPoint();
  }
  
  /**
    * The name of a <code>VolumeEngine</code> to do the replication with.
    *
    * @param value the name of a <code>VolumeEngine</code>
    */
  public void setReplicateVolumeEngine(String value)
  {
    ((InternalDatabaseEngineInitializer)getProperties()).setReplicateVolumeEngine(value);
  }
  
  /**
    * The name of a <code>VolumeEngine</code> to do the replication with.
    *
    * @return name the name of a <code>VolumeEngine</code>
    */
  public String getReplicateVolumeEngine()
  {
    return ((InternalDatabaseEngineInitializer)getProperties()).getReplicateVolumeEngine();
  }
  
  /**
   * Gets the static/default initializer string for this class when an object does not
   * exist.
   * @return the string used for initialization
   */
  public static String getStaticInitializerString()
  {
    try
    {
      EngineInitializer ei = null;
      // Builds a throwaway engine only to read its default initializer; on a BaseException the
      // result is null.
      ei = (new InternalDatabaseEngine()).getDefaultEngineInitializer();
      return XMLUtility.encode(ei);
    }
    catch(BaseException ie)
    {
      // error during initialization
    }
    return null;
  }
  
  public static String getVersion()
  {
    return "1.1.2";
  }
}
