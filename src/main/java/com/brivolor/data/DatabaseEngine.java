package com.brivolor.data;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.hierarchy.HierarchyIcon;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.storage.AuditEngine;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The DatabaseEngine is used to interact with a database
 * in a platform independant manner. There are several methods
 * that retrieve data from a database and returns the results as
 * the objects that properly encapsulate the data.
 * 
 */
public class DatabaseEngine extends DistributedEngine {

  /**
   * Messages are lowercased before matching, so these constants must stay lowercase.
   */
  public static final transient String TABLE_EXISTS_MESSAGE = "table already exists";
  public static final transient String COLUMN_EXISTS_MESSAGE = "column already exists";
  public static final transient String INDEX_EXISTS_MESSAGE = "index already exists";
  public static final transient String TRIGGER_EXISTS_MESSAGE = "trigger already exists";
  public static final transient String TOO_MANY_OPEN_CURSORS_MESSAGE = "too many open cursors";
  
  public static final transient String EXISTS_MESSAGE = " already exists";


  /**
   * The ConnectionPool class is used to obtain and
   * close connections used for querying against the
   * database.
   */
  protected ConnectionPool connectionPool = null;

  /**
   * Contains the current thread to indicate that the batch
   * status is enabled for the given statements.
   */
  private HashMap batchEnabled = new HashMap();

  private String dateFormat = null;
  private String timestampFormat = null;

  /**
   * Empty constructor used to build the object dynamically.
   */
  public DatabaseEngine() {
    // leave blank
  }

  /**
   * Constructor with the name of the engine.
   * 
   * @param name
   *          instance name of the engine.
   * @exception InitializeException
   *              if there is an error initializing the object.
   */
  public DatabaseEngine(String name) throws InitializeException {
    // ThreadDeath is rethrown before the general catch, so stopping the thread is not turned into
    // an InitializeException. Every other failure in init, checked or not, becomes one.
    super(name);
    try {
      init();
      return;
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable t) {
      throw new InitializeException(t.getMessage(), t);
    }
  }

  /**
   * This constructor contains an XML string that indicates the
   * initialization parameters needed. Please note that if the engine
   * cannot locate its initializer it will attempt to use the xmlString
   * as the source of the initialization.
   * 
   * @param name
   *          instance name of the engine.
   * @param xmlString
   *          the XML String as a source of the initializer.
   * @exception InitializeException
   *              if there is an error initializing the object.
   */
  public DatabaseEngine(String name, String xmlString)
      throws InitializeException {
    super(name, xmlString);
    try {
      init();
      return;
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable t) {
      throw new InitializeException(t.getMessage(), t);
    }
  }

  /**
   * This method is used to set the database date
   * format that will be used for single values when reporting
   * back the column value. The default for this is null, which
   * means a string will attempt to be made from the date value.
   * 
   * @param value
   */
  public void setDateFormat(String value) {
    // Read when each result row is built, so a change applies only to later queries.
    dateFormat = value;
  }

  /**
   * This method is used to set the database timestamp
   * format that will be used for single values when reporting
   * back the column value. The default for this is null, which
   * means a string will attempt to be made from the timestamp value.
   * 
   * @param value
   */
  public void setTimestampFormat(String value) {
    timestampFormat = value;
  }

  /**
   * Used to get all of the table names for a given connection.
   * 
   * @return
   *      array of table names.
   * @throws DataResourceException
   */
  public String[] getTableNames() throws DataResourceException {
    // Returns null, not an empty array, when the metadata query fails; a failure to get a
    // connection is still thrown. Column 3 of getTables is TABLE_NAME.
    try {
      Connection conn = getConnection();
      try {
        DatabaseMetaData dbmd = conn.getMetaData();
        String[] types = {"TABLE"};
        ResultSet rs = dbmd.getTables(null, null, "%", types);
        ArrayList names = new ArrayList();
        try {
          String name = null;
          while (rs.next()) {
            name = rs.getString(3);
            names.add(name);
          }
        } finally {
          rs.close();
        }
        return (String[])names.toArray(new String[]{});
      } finally {
        closeConnection(conn);
      }
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (SQLException sqe) {
      return null;
    }
  }

  /**
   * Used to retrieve the type needed to save
   * binary data depending on the database.
   * If there is a need to put into a database using a
   * string instead of blob objects, it should return SetString.
   * 
   * @return
   *    the type needed to save the data. NOTE: it defaults
   *    to SetString.
   */
  public String getBinaryTextSaveType() {
    return "SetString";
  }

  /**
   * This is set to true for all databases except for Microsoft SQL,
   * which must return false on this because it does not use the "lower"
   * method to make a search case insensitive.
   * 
   * @return
   *    true as a default or for machines that do not support
   *    the SQL "lower" method in a where clause.
   */
  public boolean isLowerOnTextAllowed() {
    return true;
  }

  /**
   * Returns true if the underlying object may be initialized.
   * 
   * @return true if the underlying object may be initialized.
   */
  public boolean isLicensed() throws InitializeException {
    return true;
  }

  /**
   * Constructor with the name of the engine.
   * 
   * @param name
   *          instance name of the engine.
   * @exception InitializeException
   *              if there is an error initializing the object.
   */
  public DatabaseEngine(
      String name,
      DistributedEngineInitializer dei)
      throws InitializeException {
    super(name, dei);
    try {
      init();
      return;
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable t) {
      throw new InitializeException(t.getMessage(), t);
    }
  }

  /**
   * Used to initialize the object.
   * 
   * @exception InitializeException
   */
  protected void init() throws InitializeException {
    try {
      // initialize the connection pool
      if (getDatabaseName() == null) {
        // The database name defaults to the engine name and is written back through
        // saveProperties.
        setDatabaseName(getName());
        // resave properties in case they are needed for a
        // later reference
        saveProperties();
      }
      // The pool is built only once, so a later init keeps the existing pool.
      if (connectionPool == null) {
        connectionPool = new ConnectionPool(
            getDatabaseDriver(),
            getDatabaseURL(),
            getDatabaseUser(),
            getDatabasePassword(),
            getMaxConnectionPoolSize(),
            getInitialConnectionPoolSize(),
            getMaxWaitTimeForConnectionsInUse());
      }

      // check if the AuditEngine needs to be created
      String eme = getAuditEngineName();
      if (eme != null && eme.length() > 0) {
        AuditEngine em = (AuditEngine)EngineRegistry.getEngine(eme);
        // An audit engine missing from the registry is licensed, then constructed. createTables
        // runs for a found engine as well as a new one.
        if (em == null) {
          // add the audit engine to the license
          LicenseEngine.addAutoLicense(eme);
          em = new AuditEngine(eme);
          em.setDatabaseEngine(this);
        }
        try {
          em.createTables();
        } catch (ThreadDeath tdd) {
          throw tdd;
        } catch (DataResourceException dre) {
          throw new InitializeException(dre.getMessage(), dre);
        }
      }
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable t) {
      throw new InitializeException(t.getMessage(), t);
    }

    // creating a deletetransaction table to hold
    // deleted ids for a reported amount of time
    String sql = null;
    String sql2 = null;
    try {
      // A connection is fetched and returned at once, so a database that cannot be reached fails
      // here, before any DDL is sent.
      Connection conn = getConnection();
      closeConnection(conn);

      sql =
      "CREATE CACHED TABLE es_deleteTransaction("+
      "objectId char(36),"+
      "tableName varchar(255),"+
      "createTime timestamp)";
      sql2 = null;
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable e) {
      throw new InitializeException(e.getMessage(), e);
    }
    // These statements run with audit on. The first failure ends the sequence, so when the table
    // already exists the index statements are not sent. The generic " already exists" match also
    // accepts an index that already exists.
    try {
      execute(sql, false);
      sql2 =
          "CREATE INDEX deleteTransactionIndex1 on es_deleteTransaction(objectId)";
      execute(sql2, false);
      sql2 =
          "CREATE INDEX deleteTransactionIndex2 on es_deleteTransaction(tableName)";
      execute(sql2, false);
      sql2 =
          "CREATE INDEX deleteTransactionIndex3 on es_deleteTransaction(createTime)";
      execute(sql2, false);
    } catch(ThreadDeath tdd) {
      throw tdd;
    } catch(DataResourceException t) {
      // checking for duplicate table error message

      String msg = t.getMessage();
      if (!isTableExistsMessage(msg)) {
        throw new InitializeException(t.getMessage(), t);
      }      
    }
  }

  /**
   * This method is called when an engine needs to be shut down.
   * It destroys the audit engine and runs the database shutdown statement.
   */
  protected void shutDownCallback() throws DataResourceException {
    // shutting down audit engine
    try {
      // The audit engine is destroyed before the shutdown statement runs. Failures in either step
      // are ignored.
      AuditEngine ae = getAuditEngine();
      if (ae != null) {
        ae.destroy();
      }
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable e) {
      // disregard
    }

    try {
      // shutting down database (if possible)
      log("Executing shutdown statement for '" + getName(false) +"'...", "info");
      String ss = getDatabaseShutdownStatement();
      if (ss != null && ss.length() > 0) {
        execute(ss, false);
      }
      // The pool is cleared only when the shutdown statement ran without error. After that,
      // getConnection throws "There is no connection pool instance."
      connectionPool = null;
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable e) {
      // disregard
    }
  }

  /**
   * Obtains a connection from the connection pool.
   * 
   * @return the connection that is a member of the connection pool.
   * @exception DataResourceException
   */
  public Connection getConnection() throws DataResourceException {
    if (connectionPool != null) {
      try {
        return connectionPool.getConnection();
      } catch (ThreadDeath tdd) {
        throw tdd;
      } catch (Throwable t) {
        String id = null;
        try {
          id = getInitializationDirectory() + File.separator;
        } catch (InitializeException ie) {
          // leave blank
        }
        throw new DataResourceException(
            "Error trying to get connection from '" + 
            id + getName(false) + "' for database URL '" + 
            getDatabaseURL() + "': " +
            t.getMessage(), t);
      }
    }
    throw new DataResourceException("There is no connection pool instance.");
  }

  /**
   * This method is used to retrieve the currently active transaction.
   *
   * @return
   *         the current local transaction for this thread.
   * @throws DataResourceException
   */
  public LocalTransaction getLocalTransaction() throws DataResourceException {
    // Returns the thread's current transaction, or adds a new one holding a pooled connection for
    // the current thread.
    try {
      LocalTransaction lt = DispatchTransaction.getLocalTransaction();
      if (lt == null) {
        Connection conn = getConnection();
        lt = DispatchTransaction.addLocalTransaction(
          connectionPool,
          conn,
          Thread.currentThread(),
          null);
      }
      return lt;
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable t) {
      throw new DataResourceException(t.getMessage(), t);
    }
  }

  /**
   * This method should be over written when inheriting objects
   * for initialization purposes.
   * 
   * @exception InitializeException
   *              if there is an exception with the initializing an object.
   */
  protected void initializeCallback() throws InitializeException {
  // do nothing
  }

  /**
   * This method should be called to close the connection and release it
   * back to the connection pool.
   * 
   * @param conn
   *          the connection to the close.
   */
  public void closeConnection(Connection conn) {
    connectionPool.close(conn);
  }

  /**
   * This value sets the name of the database.
   * 
   * @param value
   *          name of the database.
   */
  public void setDatabaseName(String value) {
    ((DatabaseEngineInitializer)getProperties()).setDatabaseName(value);
  }

  /**
   * This value returns the name of the database.
   * 
   * @return name of the database.
   */
  public String getDatabaseName() {
    return ((DatabaseEngineInitializer)getProperties()).getDatabaseName();
  }

  /**
   * This value sets the name of the AuditEngine.
   * 
   * @param value
   *          name of the AuditEngine.
   */
  public void setAuditEngineName(String value) {
    ((DatabaseEngineInitializer)getProperties()).setAuditEngineName(value);
  }

  /**
   * This returns the name of the associated AuditEngine.
   * 
   * @return value
   *         name of the AuditEngine.
   */
  public String getAuditEngineName() {
    return ((DatabaseEngineInitializer)getProperties()).getAuditEngineName();
  }

  /**
   * This value sets the database driver.
   * 
   * @param value
   *          the database driver.
   */
  public void setDatabaseDriver(String value) {
    ((DatabaseEngineInitializer)getProperties()).setDatabaseDriver(value);
  }

  /**
   * This value returns the database driver.
   * 
   * @return the database driver in use.
   */
  public String getDatabaseDriver() {
    return ((DatabaseEngineInitializer)getProperties()).getDatabaseDriver();
  }

  /**
   * This value sets the database url.
   * 
   * @param value
   *          the database url necessary to connect to the database.
   */
  public void setDatabaseURL(String value) {
    ((DatabaseEngineInitializer)getProperties()).setDatabaseURL(value);
  }

  /**
   * This value returns the database url necessary to connect to the
   * database.
   * 
   * @return the database url.
   */
  public String getDatabaseURL() {
    return ((DatabaseEngineInitializer)getProperties()).getDatabaseURL();
  }

  /**
   * This value sets the database user used to connect to the database.
   * 
   * @param value
   *          user on the database.
   */
  public void setDatabaseUser(String value) {
    ((DatabaseEngineInitializer)getProperties()).setDatabaseUser(value);
  }

  /**
   * This value returns the database user used to connect to the database.
   * 
   * @return the database user used to connect to the database.
   */
  public String getDatabaseUser() {
    return ((DatabaseEngineInitializer)getProperties()).getDatabaseUser();
  }

  /**
   * This value sets the database password used to connect to the database.
   * 
   * @param value
   *          password on the database.
   */
  public void setDatabasePassword(String value) {
    ((DatabaseEngineInitializer)getProperties()).setDatabasePassword(value);
  }

  /**
   * This value returns the database password used to connect to the database.
   * 
   * @return user password.
   */
  public String getDatabasePassword() {
    String dbp = ((DatabaseEngineInitializer)getProperties()).getDatabasePassword();
    return dbp;
  }

  /**
   * This value contains the statement needed to properly shutdown a
   * database.
   * 
   * @param value
   */
  public void setDatabaseShutdownStatement(String value) {
    ((DatabaseEngineInitializer)getProperties()).setDatabaseShutdownStatement(value);
  }

  /**
   * This value contains the statement needed to properly shutdown a
   * database.
   * 
   * @return
   *         database shutdown statement.
   */
  public String getDatabaseShutdownStatement() {
    return ((DatabaseEngineInitializer)getProperties()).getDatabaseShutdownStatement();
  }

  /**
   * Indicates the maximum size of the connection pool that maintains live
   * connections to a database.
   * 
   * @param value
   */
  public void setMaxConnectionPoolSize(int value) {
    ((DatabaseEngineInitializer)getProperties()).setMaxConnectionPoolSize(value);
  }

  /**
   * Indicates the maximum size of the connection pool that maintains live
   * connections to a database.
   * 
   * @return
   *         number of live connections maintained.
   */
  public int getMaxConnectionPoolSize() {
    return ((DatabaseEngineInitializer)getProperties()).getMaxConnectionPoolSize();
  }

  /**
   * Indicates the initial size of the connection pool that maintains live
   * connections to a database.
   * 
   * @param value
   */
  public void setInitialConnectionPoolSize(int value) {
    ((DatabaseEngineInitializer)getProperties()).setInitialConnectionPoolSize(value);
  }

  /**
   * Indicates the initial size of the connection pool that maintains live
   * connections to a database.
   * 
   * @return
   *         number of live connections maintained.
   */
  public int getInitialConnectionPoolSize() {
    return ((DatabaseEngineInitializer)getProperties()).getInitialConnectionPoolSize();
  }

  /**
   * This value sets the length of time a connection can be in use before it is
   * automatically returned to the pool.
   * 
   * @param value
   *          maximum wait time for connections in use.
   */
  public void setMaxWaitTimeForConnectionsInUse(long value) {
    ((DatabaseEngineInitializer)getProperties()).setMaxWaitTimeForConnectionsInUse(value);
  }

  /**
   * This value returns the value that indicates the length of time a
   * connection can be in use before it is automatically returned to
   * the pool.
   * 
   * @return length of time a connection can be in use before it is
   *         automatically returned to the pool.
   */
  public long getMaxWaitTimeForConnectionsInUse() {
    return ((DatabaseEngineInitializer)getProperties()).getMaxWaitTimeForConnectionsInUse();
  }

  /**
   * Used to determine
   * whether this type of engine has delete transaction logging
   * enabled.
   * 
   * @return true if delete transaciton logging is enabled.
   */
  public boolean isDeleteTransactionLoggingEnabled() {
    return ((DatabaseEngineInitializer)getProperties()).isDeleteTransactionLoggingEnabled();
  }

  /**
   * This main method is used to run the engine from the command line.
   * 
   * @param args
   */
  public static void main(String[] args) {
    // args[0] is the engine name and args[1] an optional statement. shutDown runs even when the
    // statement fails.
    DatabaseEngine ie = null;
    try {
      LicenseEngine.addAutoLicense(args[0]);
      ie = new DatabaseEngine(args[0]);
      if (args != null && args.length > 1) {
        // only a select is run as a query; other statements take the update path (stamping, delete log)
        ValueSet[] vs = ie.execute(args[1], args[1].trim().toLowerCase().startsWith("select"));
        if (vs != null) {
          for (int i = 0; i < vs.length; i++) {
            Engine.log(vs[i]);
          }
        }
      }
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable t) {
      Engine.log(t);
    } finally {
      try {
        if (ie != null) {
          ie.shutDown();
          ie = null;
        }
      } catch (ThreadDeath tdd) {
        throw tdd;
      } catch (Throwable t) {
        Engine.log(t);
      }
    }

  }

  /**
   * This is a basic method that executes a sql statement. This must always
   * be used when inserting and updating blobs. The audit trail will be
   * created.
   * 
   * @param sql
   *          what will be executed against the database.
   * @param values
   *          the array of values needed for the statements.
   * @param returnsResultSet
   *          whether or not the statement will return a ResultSet.
   * @exception DataResourceException
   */
  public ValueSet[] execute(String sql, Value[] values, boolean returnsResultSet)
        throws DataResourceException {
    // audit defaults to true on this overload.
    return execute(sql, values, returnsResultSet, true);
  }

  /**
   * This is a basic method that executes a sql statement. This must always
   * be used when inserting and updating blobs.
   * 
   * @param sql
   *          what will be executed against the database.
   * @param values
   *          the array of values needed for the statements.
   * @param returnsResultSet
   *          whether or not the statement will return a ResultSet.
   * @param audit
   *          set to true if the engine is to include audit information with
   *          the operation.
   * @exception DataResourceException
   */
  public ValueSet[] execute(String sql, Value[] values, boolean returnsResultSet, boolean audit)
        throws DataResourceException {
    // This path binds values in array order, starting at parameter one. It does no semicolon
    // check, no timestamp stamping, no delete logging, no keyword expansion and no retry. A value
    // of a type not listed below is left unbound.
    ResultSet rs = null;
    Connection conn = null;
    PreparedStatement stat = null;
    boolean closeConnection = true;
    AuditEngine ae = null;
    if (audit) {
      ae = getAuditEngine();
    }
    try {
      conn = getConnection();

      stat = conn.prepareStatement(sql);
      if (values != null && values.length > 0) {
        for (int i = 0; i < values.length; i++) {
          if (values[i] instanceof StringValue) {
            StringValue sv = (StringValue)values[i];
            stat.setString(i + 1, sv.getValue());
          } else if (values[i] instanceof IntValue) {
            IntValue sv = (IntValue)values[i];
            stat.setInt(i + 1, sv.getValue());
          } else if (values[i] instanceof ByteArrayValue) {
            ByteArrayValue sv = (ByteArrayValue)values[i];
            stat.setBytes(i + 1, sv.getValue());
          } else if (values[i] instanceof TimestampValue) {
            TimestampValue sv = (TimestampValue)values[i];
            stat.setTimestamp(i + 1, sv.getValue());
          }
        }
      }

      ActiveThread td = EngineRegistry.getActiveThread();
      String userId = null;
      String ipAddress = null;
      if (td != null) {
        userId = td.getLoginId();
        ipAddress = td.getRemoteIPAddress();
      }

      if (!returnsResultSet) {
        stat.execute();
        if (audit && ae != null) {
          ae.auditSQL(getName(), sql, userId, ipAddress);
        }
        return new ValueSet[] {};
      } else {
        rs = stat.executeQuery();

        if (audit && ae != null) {
          ae.auditSQL(getName(), sql, userId, ipAddress);
        }

        /*
         * If the result set cannot produce new rows, it is auto closed.
         * If this happens, we can safely say that the connection does not
         * have to be closed or returned to the pool.
         */
        try {
          ResultSetMetaData md = getMetaData(rs);
          Value[] vals = null;
          ValueSet[] vs = new ValueSet[1];
          int vsCount = 0;

          int i = 0;
          int count = 0;
          int ct = 0;
          String cn = null;

          try {
            int cc = md.getColumnCount();
            while(rs.next()) {
              if (vsCount >= vs.length) {
                vs =
                    (ValueSet[])ArrayUtility.increaseArraySize(
                        vs,
                        2);
              }
              vals = new Value[cc];
              vs[vsCount] = new ValueSet();
              for (i = 1; i <= cc; i++) {
                ct = md.getColumnType(i);
                cn = md.getColumnLabel(i);
                if (ct == Types.CHAR || ct == Types.VARCHAR ||
                    ct == Types.LONGVARCHAR)
                {
                  vals[count] = new StringValue(rs.getString(i));
                  vals[count].setName(cn);
                } else if (ct == Types.INTEGER) {
                  vals[count] = new IntValue(rs.getInt(i));
                  vals[count].setName(cn);

                } else if (ct == Types.TIMESTAMP) {
                  vals[count] = new TimestampValue(rs.getTimestamp(i), timestampFormat);
                  vals[count].setName(cn);
                } else if (ct == Types.DATE) {
                  Date dt = rs.getDate(i);
                  if (dt != null) {
                    vals[count] = new DateValue(new Timestamp(dt.getTime()), dateFormat);
                  } else {
                    vals[count] = new DateValue(null, dateFormat);
                  }
                  vals[count].setName(cn);
                } else if (ct == Types.VARBINARY
                    || ct == Types.ARRAY
                    || ct == Types.BINARY
                    || ct == Types.BLOB
                    || ct == Types.CLOB
                    || ct == Types.LONGVARBINARY)
                {
                  vals[count] = new ByteArrayValue(rs.getBytes(i));
                  vals[count].setName(cn);

                }
                // Columns of types not listed leave a null at their position. count still
                // advances, so positions keep matching the columns.
                count++;
              }
              vs[vsCount].setValues(vals);
              vsCount++;
              count = 0;
            }
            if (vsCount < vs.length) {
              vs =
                  (ValueSet[])ArrayUtility
                      .changeArraySizeTo(vs, vsCount);
            }
            return vs;
          } catch (ThreadDeath tdd) {
            throw tdd;
          } catch (Throwable t) {
            throw new DataResourceException(t.getMessage(), t);
          }
        } catch (ThreadDeath tdd) {
          throw tdd;
        } catch (DataResourceException se) {
          String msg = se.getMessage();
          // Same rule as the string path: the driver's message is compared in full. A connection
          // taken by DispatchTransaction is not returned to the pool below.
          if (msg != null && msg.equalsIgnoreCase("General errorresult set is closed")) {
            DispatchTransaction dp = DispatchTransaction.registerTransaction(connectionPool, conn);
            if(dp != null) {
              closeConnection = false;
            }
            return new ValueSet[] {};
          }
          throw se;
        }
      }
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable t) {
      throw new DataResourceException(t.getMessage(), t);
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (ThreadDeath tdd) {
        throw tdd;
      } catch (Throwable t) {
        log(t, "warning");
      }

      try {
        if (stat != null) {
          stat.close();
        }
      } catch (ThreadDeath tdd) {
        throw tdd;
      } catch (Throwable t) {
        log(t, "warning");
      }

      try {
        if (conn != null && closeConnection) {
          closeConnection(conn);
        }
      } catch (ThreadDeath tdd) {
        throw tdd;
      } catch (Throwable t) {
        log(t, "warning");
      }
    }
  }

  /**
   * Returns true if the message indicates that a document index is
   * not possible.
   * 
   * @param msg
   *          message used to detect error message.
   * @return true if the index is not possible.
   */
  public static boolean isDocumentIndexNotPossibleExistsMessage(String msg) {
    // msg must be non-null, or this throws NullPointerException.
    msg = msg.toLowerCase();
    if ((msg.indexOf("is of a type that is invalid for use as a key column in an index") >= 0)
        || (msg.indexOf("ora-00997") >= 0))
    {
      return true;
    }
    return false;
  }

  /**
   * Returns true if a table already exists
   * message is indicated in the message.
   * 
   * @param msg
   *          message used to detect error message.
   * @return true if table already exists message is indicated in the message.
   */
  public static boolean isTableExistsMessage(String msg) {
    // EXISTS_MESSAGE is contained in TABLE_EXISTS_MESSAGE, so any "already exists" message counts
    // here, including index, column or trigger messages.
    if (msg == null) {
      return false;
    }
    msg = msg.toLowerCase();
    if ((msg.indexOf(EXISTS_MESSAGE) >= 0)
        || (msg.indexOf(TABLE_EXISTS_MESSAGE) >= 0)
        || (msg.indexOf("there is already an object named") >= 0)
        || (msg.indexOf("ora-00955") >= 0))
    {
      return true;
    }
    return false;
  }

  /**
   * Returns true if this is a message indicating that too many
   * cursors are open.
   * 
   * @param msg
   *          message to be detected.
   * @return true if this is a message indicating that too many
   *         cursors are open.
   */
  public static boolean isTooManyOpenCursorsMessage(String msg) {
    if (msg == null) {
      return false;
    }
    msg = msg.toLowerCase();
    // Matched as text anywhere in the lowercased message.
    if ((msg.indexOf("ora-01000") >= 0))
    {
      return true;
    }
    return false;
  }

  /**
   * Returns true if an index already exists
   * message is indicated in the message.
   * 
   * @param msg
   *          message used to detect error message.
   * @return true if index already exists message is indicated in the message.
   */
  public static boolean isIndexExistsMessage(String msg) {
    if (msg == null) {
      return false;
    }
    msg = msg.toLowerCase();
    if ((msg.indexOf(EXISTS_MESSAGE) >= 0) || (msg.indexOf("ora-01408") >= 0)) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if a trigger already exists
   * message is indicated in the message.
   * 
   * @param msg
   *          message used to detect error message.
   * @return true if trigger already exists message is indicated in the message.
   */
  public static boolean isTriggerExistsMessage(String msg) {
    if (msg == null) {
      return false;
    }
    msg = msg.toLowerCase();
    if ((msg.indexOf(TRIGGER_EXISTS_MESSAGE) >= 0)) {
      return true;
    }
    return false;
  }
  

  /**
   * Returns true if a message string indicates that a column already
   * exists. It should be noted that the result of this is database
   * dependent.
   * 
   * @param msg
   *          message used to detect the column definition.
   * @return true if the message indicates that a column already exists.
   */
  public static boolean isColumnExistsMessage(String msg) {
    // msg must be non-null, or this throws NullPointerException. The generic " already exists"
    // match also accepts table and index messages.
    msg = msg.toLowerCase();
    if ((msg.indexOf(EXISTS_MESSAGE) >= 0)
        || (msg.indexOf(COLUMN_EXISTS_MESSAGE) >= 0)
        || (msg.indexOf("column names in each table must be unique.") >= 0)
        || (msg.indexOf("ora-01430") >= 0)) {
      return true;
    }
    return false;
  }

  /**
   * This method is used to return audit method report in XML
   * format.
   *
   * @param xmlParameters
   *    the XML parameters necessary to break down the report data
   *    to return.
   *
   * @return the audit method report data in XML format.
   */
  public String getAuditMethodDataAsXML(String xmlParameters) throws DataResourceException {
    AuditEngine ae = getAuditEngine();
    if (ae != null) {
      return ae.getAuditMethodDataAsXML(xmlParameters);
    }
    return null;
  }

  /**
   * This method is used to return audit sql report in XML
   * format.
   *
   * @param xmlParameters
   *    the XML parameters necessary to break down the report data
   *    to return.
   *
   * @return copy of the data in XML format.
   */
  public String getAuditSQLDataAsXML(String xmlParameters) throws DataResourceException {
    AuditEngine ae = getAuditEngine();
    if (ae != null) {
      return ae.getAuditSQLDataAsXML(xmlParameters);
    }
    return null;
  }

  /**
   * This method is used to return audit transaction report in XML
   * format.
   *
   * @param xmlParameters
   *    the XML parameters necessary to break down the report data
   *    to return.
   *
   * @return copy of the data in XML format.
   */
  public String getAuditTransactionDataAsXML(String xmlParameters) throws DataResourceException {
    AuditEngine ae = getAuditEngine();
    if (ae != null) {
      return ae.getAuditTransactionDataAsXML(xmlParameters);
    }
    return null;
  }

  /**
   * This method allows for an engine (generally a DatabaseEngine)
   * to have specific reports that can be run to return data.
   * The method, getReportDataAsXML(...) is used to get the
   * data from an implemented report.
   * the name will be the id of the report.
   *
   * @return List of the names of the reports available.
   */
  public HierarchyObject[] getReports() {
    ArrayList perms = new ArrayList();
    GUIDId id = null;

    id = GUIDId.ID_REPORT_AUDIT_METHOD;
    perms.add(new HierarchyObject(id, id.getTypeString()));

    id = GUIDId.ID_REPORT_AUDIT_TRANSACTION;
    perms.add(new HierarchyObject(id, id.getTypeString()));

    id = GUIDId.ID_REPORT_AUDIT_SQL;
    perms.add(new HierarchyObject(id, id.getTypeString()));

    id = GUIDId.ID_REPORT_FOLDER;
    perms.add(new HierarchyObject(id, id.getTypeString()));

    id = GUIDId.ID_REPORT_FOLDER_TYPE;
    perms.add(new HierarchyObject(id, id.getTypeString()));

    id = GUIDId.ID_REPORT_FILE;
    perms.add(new HierarchyObject(id, id.getTypeString()));

    HierarchyObject[] hos =
        (HierarchyObject[])perms.toArray(new HierarchyObject[] {});

    for (int i = 0; i < hos.length; i++) {
      hos[i].setIconId(HierarchyIcon.ID_ADMIN_ICON_REPORT);
    }
    return hos;
  }

  /**
   * This method converts the string name of a report and returns
   * the valid GUIDId for the name.
   *
   * @param reportName
   *    the name of the document to get the id for.
   *
   * @return the GUIDId for the class name.
   */
  public GUIDId getReportId(String reportName) throws DataResourceException {
    // Names match GUIDId type strings ignoring case. An unknown name returns null here, while
    // getReportDataAsXML throws for it.
    if (reportName == null) {
      throw new DataResourceException("A valid report name must be provided.");
    }

    // auditing reports
    if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_AUDIT_METHOD.getTypeString())) {
      return GUIDId.ID_REPORT_AUDIT_METHOD;
    } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_AUDIT_TRANSACTION.getTypeString())) {
      return GUIDId.ID_REPORT_AUDIT_TRANSACTION;
    } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_AUDIT_SQL.getTypeString())) {
      return GUIDId.ID_REPORT_AUDIT_SQL;
    } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_FOLDER.getTypeString())) {
      return GUIDId.ID_REPORT_FOLDER;
    } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_FILE.getTypeString())) {
      return GUIDId.ID_REPORT_FILE;
    } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_FOLDER_TYPE.getTypeString())) {
      return GUIDId.ID_REPORT_FOLDER_TYPE;
    }
     
    return null;
  }

  /**
   * This method allows for an engine (generally a DatabaseEngine)
   * to have specific reports that can be run to return data.
   *
   * @param reportName
   *    the name of the report to run.
   * @param xmlParameters
   *    the XML parameters necessary to break down the report data
   *    to return.
   *
   * @return String containing the report in XML format.
   */
  public String getReportDataAsXML(String reportName, String xmlParameters) throws DataResourceException {
    String result = null;

    if (reportName == null) {
      throw new DataResourceException("A valid report name must be provided.");
    }

    String sql = null;

    // auditing reports
    if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_AUDIT_METHOD.getTypeString())) {
      // Audit reports return null when no audit engine is named or registered.
      return getAuditMethodDataAsXML(xmlParameters);
    } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_AUDIT_SQL.getTypeString())) {
      return getAuditSQLDataAsXML(xmlParameters);
    } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_AUDIT_TRANSACTION.getTypeString())) {
      return getAuditTransactionDataAsXML(xmlParameters);
    } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_FOLDER.getTypeString())) {
      sql = "select * from es_folder order by name";
    } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_FOLDER_TYPE.getTypeString())) {
      sql = "select * from es_folderType order by name";
    } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_FILE.getTypeString())) {
      sql = "select * from es_file order by name";
    } else {
      throw new DataResourceException("There is no report for '"+reportName+"'.");
    }

    // Rows are written as "<data><row><name>x</name></row></data>". Each column label becomes the
    // element name as is, while values are XML-encoded.
    ValueSet[] vs = execute(sql);

    StringBuffer sb = new StringBuffer();
    sb.append("<data>");

    String sv = null;
    Value[] va = null;
    if (vs != null) {
      for (int i = 0; i < vs.length; i++) {
        sb.append("<row>");
        va = vs[i].getValues();
        if (va != null) {
          for (int j = 0; j < va.length; j++) {
            sb.append("<");
            sb.append(va[j].getName());
            sb.append(">");
            sv = va[j].toString();
            if (sv != null) {
              sv = XMLUtility.encodeString(sv);
            }
            sb.append(sv);
            sb.append("</");
            sb.append(va[j].getName());
            sb.append(">");
          }
        }
        sb.append("</row>");
      }
    }

    sb.append("</data>");

    result = sb.toString();

    return result;
  }

  /**
   * Returns the os operation audit engine associated with this
   * database engine.
   *
   * @return
   *    the audit engine associated with this database engine.
   */
  public AuditEngine getAuditEngine() {
    // A null or empty name means no audit engine, and a name not in the registry also yields null.
    String n = getAuditEngineName();
    if (n != null && n.length() > 0) {
      AuditEngine auditEngine =
          (AuditEngine)EngineRegistry.getEngine(getAuditEngineName());
      return auditEngine;
    } else {
      return null;
    }
  }

  /**
   * This is a basic method that executes a sql statement.
   * 
   * @param sql
   *          what will be executed against the database.
   * 
   * @return an array list containing the results of query.
   * @exception DataResourceException
   */
  public ValueSet[] execute(String sql) throws DataResourceException {
    return execute(sql, true);
  }

  /**
   * This is a basic method that executes a sql statement.
   * 
   * @param sql
   *          what will be executed against the database.
   * @param returnsResultSet
   *          indictes whether or not the statement will return a query.
   * 
   * @return ArrayList containing the results of query. If the update is for
   *         a delete or update, then the arraylist is empty.
   * @exception DataResourceException
   */
  public ValueSet[] execute(String sql, boolean returnsResultSet)
      throws DataResourceException {
    return execute(sql, returnsResultSet, true);
  }

  /**
   * This method detects to see whether or not a semi-colon will be used in
   * the sql statement outside of a single quote. If such a semi-colon will
   * appear, the system will throw an exception indicating that it will not
   * execute this. This is done for security purposes since a semi-colon may
   * cause a hacker to execute more SQL code into the system then is
   * intended by the developer.
   *
   * @param sql
   *      the sql statement that can be run against a database.
   */
  private void sqlInjectionDetection(String sql) throws DataResourceException {
    // Each quote flips the state, so a doubled quote inside a literal flips twice and leaves the
    // state unchanged. For example, "select 'a;b' from t" passes and "delete from t; select 1"
    // throws. A statement with no semicolon at all is not scanned.
    if (sql != null && sql.contains(";")) {
      char c;
      boolean insideQuote = false;
      for (int i = 0; i < sql.length(); i++) {
        c = sql.charAt(i);
        if (c == '\'') {
          if (insideQuote) {
            insideQuote = false;
          } else {
            insideQuote = true;
          }
        } else if (c == ';' && !insideQuote) {
          String pre = "A semi-colon (;) cannot be used because of potential SQL security issues.";
          log(pre, "warning");
          throw new DataResourceException(pre);
        }
      }
    }
  }

  /**
   * This method is used to grab the currently active connection
   * and obtain a statement from it.
   *
   * @param conn
   *     the connection to obtain the statement from.
   *
   * @return
   *     the newly created statement.
   *
   * @throws SQLException
   */
  private Statement getStatement(Connection conn) throws SQLException {
    Statement stat = conn.createStatement();
    return stat;
  }

  /**
   * This is a basic method that returns the current time.
   *
   * @return the current time.
   */
  public static Timestamp getCurrentTime() {
    long value = System.currentTimeMillis();
    Timestamp ts = new Timestamp(value);
    return ts;
  }

  /**
   * This method is used to commit the batch statement started when an update
   * is performed using batch=true in the execute method.
   *
   * @return
   *     an array containing the number of records updated per statement in the batch.
   * @throws DataResourceException
   */
  public int[] commitBatchStatement() throws DataResourceException {
    // A LocalTransaction is created if the thread has none; the missing statement then throws. The
    // finally block still removes the transaction and closes its connection, so every call leaves
    // the thread with no transaction. Removal comes before the connection is closed.
    try {
      LocalTransaction lt = getLocalTransaction();
      Connection conn = lt.getConnection();

      try {
        Statement stat = lt.getStatement();
        if (stat == null) {
          throw new DataResourceException("There are no batch statements for the current thread.");
        }

        try {
          // The statement is closed whether or not executeBatch succeeds.
          int[] res = stat.executeBatch();
          return res;
        } finally {
          stat.close();
          stat = null;
        }
      } finally {
        DispatchTransaction.removeLocalTransaction(lt.getThreadUsed());
        connectionPool.close(conn);
      }
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (SQLException sql) {
      throw new DataResourceException(sql.getMessage(), sql);
    }
  }

  /**
   * This method is used to rollback the batch statement started when an update
   * or an insert is performed using batch=true in the execute method.
   *
   * @throws DataResourceException
   */
  public void rollbackBatchStatement() throws DataResourceException {
    // Closing the statement drops the queued statements unsent. Delete-log rows written at queue
    // time are not undone here.
    try {
      LocalTransaction lt = getLocalTransaction();
      Connection conn = lt.getConnection();

      try {
        Statement stat = lt.getStatement();
        if (stat == null) {
          throw new DataResourceException("There are no batch statements for the current thread.");
        }

        stat.close();
      } finally {
        DispatchTransaction.removeLocalTransaction(lt.getThreadUsed());
        connectionPool.close(conn);
      }
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (SQLException sql) {
      throw new DataResourceException(sql.getMessage(), sql);
    }
  }

  /**
   * Some databases have specific needs for date formats. The
   * execute and update methods will call this to determine
   * whether it needs to do an adjustment.
   * 
   * @param value
   *          the date string to be converted.
   * 
   * @return the converted date string.
   */
  protected String fixDate(String value) {
    // Returning a string of a different length than the input makes the insert and update stamping
    // insert the value without surrounding quotes.
    return value;
  }

  /**
   * This method is used to tell whether or not
   * a statement is used in batch mode or now
   * when a statement is run from multiple threads.
   *
   * @param value
   *
   * The default for this is false. Mark this as true
   * if the update, insert or delete will be run in batch
   * from multiple threads.
   */
  public void setBatchEnabled(boolean value) {
    // Keys are threads, and the value is the map itself, used only as a marker; presence is all
    // that counts. An entry stays until the same thread passes false, so each true must be paired
    // with a false on that thread.
    synchronized(batchEnabled)
    {
      Thread td = Thread.currentThread();
      if(value) {
        batchEnabled.put(td, batchEnabled);
      } else {
        batchEnabled.remove(td);
      }
    }
  }

  /**
   * This method is used to tell whether or not
   * a statement is used in batch mode or now
   * when a statement is run from multiple threads.
   *
   * The default for this is false. Mark this as true
   * if the update, insert or delete will be run in batch
   * from multiple threads.
   *
   * @return
   *     true if the batch statement is enabled for
   *     the given thread.
   */
  public boolean isBatchEnabled() {
    Thread td = Thread.currentThread();
    synchronized(batchEnabled) {
      if(batchEnabled.containsKey(td)) {
        return true;
      }
      return false;
    }
  }
  
  /**
   * This is a basic method that executes a sql statement.
   * 
   * @param sql
   *          what will be executed against the database.
   * @param returnsResultSet
   *          indictes whether or not the statement will return a query.
   * @param audit
   *          set to true if the engine is to include audit information with
   *          the operation.
   * 
   * @return ArrayList containing the results of query. If the update is for
   *         a delete or update, then the arraylist is empty.
   * @exception DataResourceException
   */
  public ValueSet[] execute(String sql, boolean returnsResultSet, boolean audit)
      throws DataResourceException {
    return execute(sql, returnsResultSet, audit, true);
  }

  /**
   * This is a basic method that executes a sql statement.
   * 
   * @param sql
   *          what will be executed against the database.
   * @param returnsResultSet
   *          indictes whether or not the statement will return a query.
   * @param audit
   *          set to true if the engine is to include audit information with
   *          the operation.
   * @param deleteTransaction
   *          if this is set to true, a full history of the delete is going
   *          to be maintained. Passing false, indicates that this is not
   *          needed.
   * 
   * @return ArrayList containing the results of query. If the update is for
   *         a delete or update, then the arraylist is empty.
   * @exception DataResourceException
   */
  public ValueSet[] execute(
      String sql,
      boolean returnsResultSet,
      boolean audit,
      boolean deleteTransaction)
      throws DataResourceException {
    boolean batch = false;
    if (!returnsResultSet) {
      // Only updates, inserts and deletes consult the thread's batch flag; queries always run at
      // once.
      batch = isBatchEnabled();
    }
    return execute(sql, returnsResultSet, audit, deleteTransaction, batch);
  }

  /**
   * This is a basic method that executes a sql statement.
   *
   * @param sql
   *          what will be executed against the database.
   * @param returnsResultSet
   *          indictes whether or not the statement will return a query.
   * @param audit
   *          set to true if the engine is to include audit information with
   *          the operation.
   * @param deleteTransaction
   *          if this is set to true, a full history of the delete is going
   *          to be maintained. Passing false, indicates that this is not
   *          needed.
   * @param batch
   *          if this is true, this indicates that the statement will be running
   *          in batch mode.
   *
   * @return ArrayList containing the results of query. If the update is for
   *         a delete or update, then the arraylist is empty.
   * @exception DataResourceException
   */
  public ValueSet[] execute(
      String sql,
      boolean returnsResultSet,
      boolean audit,
      boolean deleteTransaction,
      boolean batch)
      throws DataResourceException {
    return execute(sql, returnsResultSet, audit, deleteTransaction, batch, false);
  }

  /**
   * This is a basic method that executes a sql statement.
   *
   * @param sql
   *          what will be executed against the database.
   * @param returnsResultSet
   *          indictes whether or not the statement will return a query.
   * @param audit
   *          set to true if the engine is to include audit information with
   *          the operation.
   * @param deleteTransaction
   *          if this is set to true, a full history of the delete is going
   *          to be maintained. Passing false, indicates that this is not
   *          needed.
   * @param batch
   *          if this is true, this indicates that the statement will be running
   *          in batch mode.
   * @param skipKeywordCheck
   *          if this is true, this indicates that no keyword check will be done.
   *
   * @return ArrayList containing the results of query. If the update is for
   *         a delete or update, then the arraylist is empty.
   * @exception DataResourceException
   */
  public ValueSet[] execute(
      String sql,
      boolean returnsResultSet,
      boolean audit,
      boolean deleteTransaction,
      boolean batch,
      boolean skipKeywordCheck)
      throws DataResourceException {
    return
      execute(sql, returnsResultSet, audit,
        deleteTransaction, batch, skipKeywordCheck, false);
  }

  /**
   * This is a basic method that executes a sql statement.
   *
   * @param sql
   *          what will be executed against the database.
   * @param returnsResultSet
   *          indictes whether or not the statement will return a query.
   * @param audit
   *          set to true if the engine is to include audit information with
   *          the operation.
   * @param deleteTransaction
   *          if this is set to true, a full history of the delete is going
   *          to be maintained. Passing false, indicates that this is not
   *          needed.
   * @param batch
   *          if this is true, this indicates that the statement will be running
   *          in batch mode.
   * @param skipKeywordCheck
   *          if this is true, this indicates that no keyword check will be done.
   * @param skipCheckpointCall
   *          if this is true, this indicates that no checkpoint can be called
   *          to release locks.
   *
   * @return ArrayList containing the results of query. If the update is for
   *         a delete or update, then the arraylist is empty.
   * @exception DataResourceException
   */
  public ValueSet[] execute(
      String sql,
      boolean returnsResultSet,
      boolean audit,
      boolean deleteTransaction,
      boolean batch,
      boolean skipKeywordCheck,
      boolean skipCheckpointCall)
      throws DataResourceException {
    return execute(
        sql,
        returnsResultSet,
        audit,
        deleteTransaction,
        batch,
        skipKeywordCheck,
        skipCheckpointCall,
        32);
  }

  /**
   * This is a basic method that executes a sql statement.
   *
   * @param sql
   *          what will be executed against the database.
   * @param returnsResultSet
   *          indictes whether or not the statement will return a query.
   * @param audit
   *          set to true if the engine is to include audit information with
   *          the operation.
   * @param deleteTransaction
   *          if this is set to true, a full history of the delete is going
   *          to be maintained. Passing false, indicates that this is not
   *          needed.
   * @param batch
   *          if this is true, this indicates that the statement will be running
   *          in batch mode.
   * @param skipKeywordCheck
   *          if this is true, this indicates that no keyword check will be done.
   * @param skipCheckpointCall
   *          if this is true, this indicates that no checkpoint can be called
   *          to release locks.
   * @param initialResultSetSize
   *          the initial array size for the result set returned.
   *
   * @return ArrayList containing the results of query. If the update is for
   *         a delete or update, then the arraylist is empty.
   * @exception DataResourceException
   */
  public ValueSet[] execute(
      String sql,
      boolean returnsResultSet,
      boolean audit,
      boolean deleteTransaction,
      boolean batch,
      boolean skipKeywordCheck,
      boolean skipCheckpointCall,
      int initialResultSetSize)
      throws DataResourceException {
    if (sql == null) {
      throw new NullPointerException("A valid sql statement must be provided.");
    }

    // Statements starting with "checkpoint" get special handling only on an
    // InternalDatabaseEngine. On any other engine they fall through and run as ordinary SQL. The
    // test is on the lowercased text at position zero, so leading whitespace defeats it.
    if (sql.toLowerCase().indexOf("checkpoint") == 0 && !skipCheckpointCall) {
      if (this instanceof InternalDatabaseEngine) {
        // A plain checkpoint is first sent as SQL and then checkPoint() is called. A "checkpoint
        // defrag" statement is never sent as SQL and relies on checkPoint() alone.
        if (sql.toLowerCase().indexOf("checkpoint defrag") != 0) {
          // The nested call passes skipCheckpointCall as true, which keeps it out of this branch.
          // Without that the call would recurse without end.
          execute(
            sql, returnsResultSet, audit, deleteTransaction,
            batch, skipKeywordCheck, true);
        }
        InternalDatabaseEngine id = (InternalDatabaseEngine)this;
        id.checkPoint();
        // Callers get null here rather than an empty array, so code that runs checkpoint
        // statements must allow for a null result.
        return null;
      }
    }

    ResultSet rs = null;
    Connection conn = null;
    Statement stat = null;
    boolean closeConnection = true;

    String recordDeleteSql = null;
    String updateAfter = null;

    // checks for any character sequence that might lead to this problem
    sqlInjectionDetection(sql);

    try {
      if (!returnsResultSet) {
        String sl = sql.toLowerCase();
        // Only a statement whose first characters are "insert into" is stamped. The
        // twelve-character prefix holds "insert into" plus one more character. Inserts that name
        // es_audit outside quotes are left as written.
        if (sql.length() >= 12 &&
          sl.substring(0, 12).indexOf("insert into") == 0)
        {
          if (getSafeSQLParsedString(sl, "es_audit", 0) < 0) {
            String ct = getCurrentTime().toString();
            String currentTime = fixDate(ct);
            // Stamping needs the exact text ") values (" outside quotes. An insert written with
            // "values(" or as insert ... select keeps its form and gets no createTime.
            int valuesIndex = getSafeSQLParsedString(sl, ") values (", 0);
            if (valuesIndex > 0) {
                StringBuffer sb = new StringBuffer();
                // For example, "insert into t (a) values ('x')" becomes "insert into t
                // (a,createTime) values ('x','<current time>')". The last character of sql is
                // dropped as the closing parenthesis, so the statement must end with ")" and
                // nothing after it.
                sb.append(sql.substring(0, valuesIndex));
                sb.append(",createTime");
                sb.append(sql.substring(valuesIndex, sql.length() - 1));
                sb.append(",");
                // Quotes are added only when fixDate left the length unchanged. An override that
                // returns an expression of another length is inserted bare and must carry its own
                // quoting.
                if (ct.length() == currentTime.length()) {
                  sb.append("'");
                }
                sb.append(currentTime);
                if (ct.length() == currentTime.length()) {
                  sb.append("'");
                }
                sb.append(")");
                sql = sb.toString();

            }
          }
        } else if (sql.length() >= 8 &&
          sl.substring(0, 8).indexOf("update ") == 0)
        {
          if (getSafeSQLParsedString(sl, "es_audit", 0) < 0) {
            String ct = getCurrentTime().toString();
            String currentTime = fixDate(ct);
            // " set " is five characters, so valuesIndex + 5 is the start of the first assignment.
            // For example, "update t set a=1 where id='x'" becomes "update t set
            // lastUpdateTime='<current time>',a=1 where id='x'".
            int valuesIndex = getSafeSQLParsedString(sl, " set ", 0);
            // Only a set list that already begins with lastUpdateTime is left unstamped. This test
            // uses plain indexOf, not the quote-aware search. The keyword expansion below runs
            // only inside this branch.
            if (sl.indexOf(" set lastupdatetime") < 0) {
              if (valuesIndex > 0) {
                StringBuffer sb = new StringBuffer();
                sb.append(sql.substring(0, valuesIndex + 5));
                sb.append("lastUpdateTime=");
                if (ct.length() == currentTime.length()) {
                  sb.append("'");
                }
                sb.append(currentTime);
                if (ct.length() == currentTime.length()) {
                  sb.append("'");
                }
                sb.append(",");
                sb.append(sql.substring(valuesIndex +  5));
                sql = sb.toString();
              }

              /**
               * This detects if this is a keyword values being updated.
               * If that is the case, the update is extended to the keyword
               * values that reference the matched rows and to the values
               * the matched rows reference.
               */
              sl = sql.toLowerCase();
              // sl was recomputed after stamping, so positions match the stamped statement.
              // "update es_keywordvalue " is 23 characters, so the search for " where " starts
              // right after the table name, and end + 7 skips past " where ". An update with no
              // where clause is not expanded.
              if (!skipKeywordCheck &&
                sql.length() >= 23 && sl.indexOf("update es_keywordvalue ") == 0)
              {
                int end = getSafeSQLParsedString(sl, " where ", 23);
                if (end > 0) {

                  // obtaining the where and beginning clauses
                  String where = sql.substring(end + 7);
                  String beg = sql.substring(0, end);

                  // getting the id
                  String sel = "select id,referenceId from es_keywordvalue where " + where;
                  // Lookups run with audit, delete logging and batch turned off, through their own
                  // call to execute. They never join the caller's batch transaction and are not
                  // written to the audit trail.
                  ValueSet[] vs = execute(sel, true, false, false, false);
                  if (vs != null && vs.length > 0) {
                    StringBuilder matchedIds = new StringBuilder();
                    StringBuilder referencedIds = new StringBuilder();
                    HashMap refIds = new HashMap();
                    for (int z = 0; z < vs.length; z++) {
                      if (z > 0) {
                        matchedIds.append(",");
                      }
                      matchedIds.append("'");
                      matchedIds.append(vs[z].getValue("id").toString());
                      matchedIds.append("'");

                      // adding referenceId
                      StringValue sv = (StringValue)vs[z].getValue("referenceId");
                      if (sv != null) {
                        String s = sv.getValue();
                        // Reference values of four characters or fewer are skipped; this includes
                        // the text 'null', which other queries here treat as no reference. Each
                        // reference is listed once.
                        if (s != null && s.length() > 4 && !refIds.containsKey(s)) {
                          if (refIds.size() > 0) {
                            referencedIds.append(",");
                          }
                          referencedIds.append("'");
                          referencedIds.append(s);
                          referencedIds.append("'");
                          refIds.put(s, s);
                        }
                      }
                    }

                    // checking if this will be an update or an insert
                    String matchedIdList = matchedIds.toString();
                    String referencedIdList = referencedIds.toString();
                    StringBuilder sb = new StringBuilder();
                    boolean skip = false;
                    // For example, with matched ids 'a','b' and referenced id 'r', an update that
                    // assigns referenceId gives "<set list> where id in ('a','b');" followed by
                    // the same set list with referenceid=referenceid "where referenceId in
                    // ('a','b') or id in ('r') or referenceId in ('r')".
                    if (getSafeSQLParsedString(beg, " set ", 0) >= 0) {
                      sb.append(beg);
                      sb.append(" where id in (");
                      sb.append(matchedIdList);
                      sb.append(");");

                      /**
                       * The referencing rows keep their own referenceid and
                       * objectid values.
                       */
                      String updatedbeg = beg;
                      int start, endbeg;
                      char c;
                      // The assigned value is taken to end at the first comma or space after
                      // "referenceid=". It is replaced with a self-assignment, so the second
                      // statement leaves that column as it is. The start > 0 test holds for any
                      // real match, since beg always begins with "update".
                      start = getSafeSQLParsedString(beg, "referenceid=", 0);
                      endbeg = -1;
                      for (int y = start + 12; y < updatedbeg.length(); y++) {
                        c = updatedbeg.charAt(y);
                        if (c == ',' || c == ' ') {
                          endbeg = y;
                          break;
                        }
                      }
                      if (start > 0) {
                        skip = true;
                        if (endbeg > start) {
                          updatedbeg = updatedbeg.substring(0, start) +
                            "referenceid=referenceid" +
                            updatedbeg.substring(endbeg);
                        } else {
                          updatedbeg = updatedbeg.substring(0, start) +
                            "referenceid=referenceid";
                        }
                      }
                      start = getSafeSQLParsedString(updatedbeg, "objectid=", 0);
                      endbeg = -1;
                      for (int y = start + 12; y < updatedbeg.length(); y++) {
                        c = updatedbeg.charAt(y);
                        if (c == ',' || c == ' ') {
                          endbeg = y;
                          break;
                        }
                      }
                      if (start > 0) {
                        skip = true;
                        if (endbeg > start) {
                          updatedbeg = updatedbeg.substring(0, start) +
                            "objectid=objectid" +
                            updatedbeg.substring(endbeg);
                        } else {
                          updatedbeg = updatedbeg.substring(0, start) +
                            "objectid=objectid";
                        }
                      }

                      // The second statement is added only when the set list named referenceid or
                      // objectid. Both statements are then sent in one executeUpdate call,
                      // separated by a semicolon.
                      if (updatedbeg != null && skip) {
                        sb.append(updatedbeg);
                        sb.append(" where referenceId in (");
                        sb.append(matchedIdList);
                        sb.append(")");
                        if (referencedIdList != null && referencedIdList.length() > 0) {
                          sb.append(" or id in (");
                          sb.append(referencedIdList);
                          sb.append(")");
                          sb.append(" or referenceId in (");
                          sb.append(referencedIdList);
                          sb.append(")");
                        }
                      }
                    }

                    // When neither column is assigned, the caller's set list covers the matched
                    // rows and the rows referencing them. When references exist, it also covers
                    // the referenced values and the rows referencing those.
                    if (!skip) {
                      sb.append(beg);
                      sb.append(" where id in (");
                      sb.append(matchedIdList);
                      sb.append(") or referenceId in (");
                      sb.append(matchedIdList);
                      sb.append(")");
                      /**
                       * Also include the values referenced by the matched rows
                       * and the rows that reference those values.
                       */
                      if (referencedIdList != null && referencedIdList.length() > 0) {
                        sb.append(" or id in (");
                        sb.append(referencedIdList);
                        sb.append(")");
                        sb.append(" or referenceId in (");
                        sb.append(referencedIdList);
                        sb.append(")");
                      }
                    }

                    String transformedSql = sb.toString();
                    // If the lookup matched nothing, the statement stays as the caller wrote it
                    // apart from the timestamp.
                    sql = transformedSql;
                  }
                }
              }
            }
          }
        } else if (sql.length() >= 13 &&
          sl.substring(0, 13).indexOf("delete from ") == 0)
        {
          // check to see if deleteTransaction logging is enabled
          if (
            isDeleteTransactionLoggingEnabled() &&
            getSafeSQLParsedString(sl, "es_audit", 0) < 0 &&
            getSafeSQLParsedString(sl, "es_deletetransaction", 0) < 0 &&
            deleteTransaction)
          {
            // getting the tablename
            int end = getSafeSQLParsedString(sl, " ", 13);
            // Deletes naming es_audit or es_deleteTransaction outside quotes are never logged, so
            // clearing the log table does not write into it.
            String tableName = null;

            // "delete from " is 12 characters, and the table name runs from there to the next
            // space. With no space after the name, as in "delete from t", the rest of the
            // statement is taken as the name. The name is stored lowercased.
            if (end < 0) {
              tableName = sl.substring(12);
            } else {
              tableName = sl.substring(12, end);
            }

            // For example, "delete from es_file where id='x'" gives "INSERT INTO
            // es_deleteTransaction SELECT id,'es_file',? FROM es_file where id='x'". The table
            // being deleted from must have an id column.
            String transformedSql = "SELECT id,'" +
              tableName + "'," + "?" +
              " FROM " +
              sql.substring(12);
            // The ? is bound to the current time when the statement runs. This insert runs before
            // the delete, because afterwards the rows it selects are gone.
            recordDeleteSql = "INSERT INTO es_deleteTransaction " + transformedSql;
          }

          /**
           * This detects if this is a keyword values being deleted.
           * If that is the case, the keyword values that reference the
           * deleted rows are re-pointed so that one of them takes over.
           */
          if (!skipKeywordCheck &&
            sql.length() >= 27 && sl.indexOf("delete from es_keywordvalue ") == 0)
          {
            // "delete from es_keywordvalue" is 27 characters, so the search starts at the space
            // that must open " where ". A delete without a where clause is not handled.
            int end = getSafeSQLParsedString(sl, " where ", 27);
            if (end > 0) {

              // obtaining the where and beginning clauses
              String where = sql.substring(end + 7);
              String beg = sql.substring(0, end);

              // getting the id
              String sel = "select id from es_keywordvalue where referenceId is null and " + where;
              // Only root values among the deleted rows, those with a null referenceId, matter
              // here. Deleting only referencing rows produces no follow-up statement.
              ValueSet[] vs = execute(sel, true, false, false, false);
              if (vs != null && vs.length > 0) {
                StringBuilder deletedIds = new StringBuilder();
                HashMap refIds = new HashMap();
                for (int z = 0; z < vs.length; z++) {
                  if (z > 0) {
                    deletedIds.append(",");
                  }
                  deletedIds.append("'");
                  deletedIds.append(vs[z].getValue("id").toString());
                  deletedIds.append("'");
                }
                String deletedIdList = deletedIds.toString();

                /**
                 * It is now necessary to counter the amount of records deleted/updated with
                 * the determination of the replacement final value to replace those
                 * records.
                 * IE)
                 *   If two records point to a object one record, then one of the
                 *   two records must remain and the other be deleted.
                 * These needs to translate to:
                 *  delete from es_keywordvalue where id in (id_one, id_two);
                 *  update es_keywordvalue set referenceId='id_one';
                 *
                 * Get all of the references to the deleted records.. if there
                 * are and they point to one or more, must be able to get
                 * one of the values ..
                 */
                // searching for ids that reference the deleted records
                StringBuilder sb = new StringBuilder();
                sb.append("select id from es_keywordValue ");
                sb.append("where referenceId is not null and referenceId != 'null' ");
                sb.append("and referenceId in (");
                sb.append(deletedIdList);
                sb.append(")");
                sel = sb.toString();
                // This lookup only decides whether any row points at a deleted root. With none,
                // nothing needs re-pointing.
                ValueSet[] vs2 = execute(sel, true, false, false, false);
                if (vs2 != null && vs2.length > 0) {
                  StringBuilder referencingIds = new StringBuilder();
                  for (int z = 0; z < vs2.length; z++) {
                    if (z > 0) {
                      referencingIds.append(",");
                    }
                    referencingIds.append("'");
                    referencingIds.append(vs2[z].getValue("id").toString());
                    referencingIds.append("'");
                  }

                  // searching for matched ids that have a reference
                  sel = "select id from es_keywordvalue where referenceId is not null and referenceId != 'null' and " + where;
                  // Rows that match the delete and themselves hold a reference are deleted too, so
                  // they are kept out of the survivors below.
                  ValueSet[] vsb = execute(sel, true, false, false, false);
                  String matchedReferencingIdList = null;
                  if (vsb != null && vsb.length > 0) {
                    StringBuilder matchedReferencingIds = new StringBuilder();
                    for (int z = 0; z < vsb.length; z++) {
                      if (z > 0) {
                        matchedReferencingIds.append(",");
                      }
                      matchedReferencingIds.append("'");
                      matchedReferencingIds.append(vsb[z].getValue("id").toString());
                      matchedReferencingIds.append("'");
                    }
                    matchedReferencingIdList = matchedReferencingIds.toString();
                  }

                  // finding which value should be kept and which values
                  // need to be replaced with that one
                  sb = new StringBuilder();
                  sb.append("select id from es_keywordValue ");
                  sb.append("where id not in (");
                  sb.append(deletedIdList);
                  if (matchedReferencingIdList != null) {
                    sb.append(") and id not in (");
                    sb.append(matchedReferencingIdList);
                  }
                  sb.append(") and referenceId in (");
                  sb.append(deletedIdList);
                  sb.append(")");
                  sel = sb.toString();
                  // Survivors are rows outside the delete that reference a deleted root. For
                  // example, deleting root R referenced by A, B and C gives "update
                  // es_keywordvalue set referenceId=null where id='A';update es_keywordvalue set
                  // referenceId='A' where id in ('B','C')". The first row returned becomes the new
                  // root; the query has no order, so which row that is depends on the database.
                  // With several deleted roots, all survivors are joined under that one row.
                  ValueSet[] vs3 = execute(sel, true, false, false, false);
                  if (vs3 != null && vs3.length > 0) {
                    sb = new StringBuilder();
                    String newId = vs3[0].getValue("id").toString();
                    if (vs3.length > 1) {
                      sb.append("update es_keywordvalue set referenceId=null where id='" + newId + "';");
                      sb.append("update es_keywordvalue set referenceId='");
                      sb.append(newId);
                      sb.append("' where id in (");
                      String repId;
                      for (int x = 1; x < vs3.length; x++) {
                        repId = vs3[x].getValue("id").toString();
                        if (x > 1) {
                          sb.append(",");
                        }
                        sb.append("'");
                        sb.append(repId);
                        sb.append("'");
                      }
                      sb.append(")");
                    } else {
                      sb.append("update es_keywordvalue set referenceId=null where id='" + newId + "'");
                    }
                    // updateAfter runs after the delete on the same connection, or is queued right
                    // after it in batch mode.
                    updateAfter = sb.toString();
                  }
                }
              }
            }
          }
        }
      }

      // getting the audit engine under certain circumstances.
      AuditEngine ae = null;
      ActiveThread td = null;
      String userId = null;
      String ipAddress = null;
      // The audit engine, login id and remote address are read once, before the tries, and only
      // when audit is requested.
      if (audit) {
        ae = getAuditEngine();
        td = EngineRegistry.getActiveThread();
        if (td != null) {
          userId = td.getLoginId();
          ipAddress = td.getRemoteIPAddress();
        }
      }

      // running the statements in a loop
      int maxTries = 10;
      // Outside batch mode, only an ORA-01000 failure loops, up to ten tries. Every other failure
      // is thrown at once.
      for (int i = 0; i < maxTries; i++) {
        if (batch) {
          // In batch mode the connection and a single statement belong to the thread's
          // LocalTransaction. The statement is created once and stored, so later calls add to the
          // same batch.
          LocalTransaction lt = getLocalTransaction();
          conn = lt.getConnection();
          stat = lt.getStatement();
          if (stat == null) {
            stat = getStatement(conn);
            lt.setStatement(stat);
          }
        } else {
          conn = getConnection();
          stat = getStatement(conn);
        }
        try {
          if (!returnsResultSet) {
            // The delete-log insert runs at once even in batch mode, before the queued delete it
            // records is sent.
            if (recordDeleteSql != null) {
                PreparedStatement stat2 = conn.prepareStatement(recordDeleteSql);
                stat2.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis()));
                stat2.executeUpdate();
                stat2.close();
                stat2 = null;
            }

            if (!batch) {
              stat.executeUpdate(sql);

              if (updateAfter != null && updateAfter.length() > 0) {
                Statement stat2 = null;
                stat2 = getStatement(conn);
                try {
                  stat2.executeUpdate(updateAfter);
                } catch(ThreadDeath tdd) {
                  throw tdd;
                } finally {
                  stat2.close();
                  stat2 = null;
                }
              }
            } else {
              // Queued statements are sent only by commitBatchStatement. The audit entries below
              // are written now, at queue time.
              stat.addBatch(sql);
              if (updateAfter != null && updateAfter.length() > 0) {
                stat.addBatch(updateAfter);
              }
            }

            if (audit && ae != null) {
              ae.auditSQL(getName(), sql, userId, ipAddress);
              if (updateAfter != null && updateAfter.length() > 0) {
                ae.auditSQL(getName(), updateAfter, userId, ipAddress);
              }
            }
            // Updates return an empty array here, so only queries reach the break and the
            // conversion below.
            return new ValueSet[] {};
          } else {
            if (batch) {
              // The four-argument overload never sets batch for queries, so only callers passing
              // batch explicitly reach this.
              throw new DataResourceException(
                  "The batch parameter can only be set to true when performing an update, delete, or insert.");
            }

            rs = stat.executeQuery(sql);

            if (audit && ae != null) {
              ae.auditSQL(getName(), sql, userId, ipAddress);
            }
          }
          break;
        } catch (ThreadDeath tdd) {
          throw tdd;
        } catch (SQLException sqe) {
          String msg = sqe.getMessage();
          if (!batch) {

            /**
             * ORA-01000 (too many open cursors) may clear itself, so the
             * statement and connection are closed and the operation is
             * retried.
             */
            if (msg != null && msg.toLowerCase().indexOf("ora-01000") >= 0) {
              if (i >= maxTries) {
                throw sqe;
              } else {
                try {
                  stat.close();
                  stat = null;
                } catch (ThreadDeath tdd) {
                  throw tdd;
                } catch (Throwable t) {
                  log(t, "error");
                }
                try {
                  // The connection is closed directly instead of being handed back through
                  // closeConnection. The next try asks the pool for another one.
                  conn.close();
                  conn = null;
                } catch (ThreadDeath tdd) {
                  throw tdd;
                } catch (Throwable t) {
                  log(t, "error");
                }
              }
            } else {
              throw sqe;
            }
          } else {
            throw sqe;
          }
        }
      }

      try {
        ResultSetMetaData md = getMetaData(rs);
        Value[] vals = null;
        // initialResultSetSize is only the starting capacity. The array grows when full and is
        // trimmed to the row count at the end, so no rows gives an empty array.
        ValueSet[] vs = new ValueSet[initialResultSetSize];
        int vsCount = 0;

        int i = 0;
        int count = 0;
        int ct = 0;
        String cn = null;

        try {
          int cc = md.getColumnCount();
          while(rs.next()) {

            if (vsCount >= vs.length) {
              vs =
                  (ValueSet[])ArrayUtility.increaseArraySize(
                      vs,
                      2);
            }
            vals = new Value[cc];
            vs[vsCount] = new ValueSet();
            // i walks columns from one while count fills vals from zero. count is reset for each
            // row.
            for (i = 1; i <= cc; i++) {
              ct = md.getColumnType(i);
              cn = md.getColumnLabel(i);
              if (ct == Types.CHAR || ct == Types.VARCHAR ||
                  ct == Types.LONGVARCHAR)
              {
                vals[count] = new StringValue(cn, rs.getString(i));
              } else if (ct == Types.INTEGER) {
                vals[count] = new IntValue(cn, rs.getInt(i));
              } else if (ct == Types.NUMERIC) {
                // NUMERIC columns are read with getInt and returned as IntValue.
                vals[count] = new IntValue(cn, rs.getInt(i));
              } else if (ct == Types.BIGINT) {
                vals[count] = new LongValue(cn, rs.getLong(i));
              } else if (ct == Types.SMALLINT) {
                vals[count] = new ShortValue(cn, rs.getShort(i));
              } else if (ct == Types.FLOAT) {
                vals[count] = new FloatValue(cn, rs.getFloat(i));
              } else if (ct == Types.DECIMAL) {
                vals[count] = new DoubleValue(cn, rs.getDouble(i));
              } else if (ct == Types.DOUBLE) {
                vals[count] = new DoubleValue(cn, rs.getDouble(i));
              } else if (ct == Types.TINYINT) {
                vals[count] = new ByteValue(cn, rs.getByte(i));
              } else if (ct == Types.BIT) {
                vals[count] = new BooleanValue(cn, rs.getBoolean(i));
              } else if (ct == Types.BOOLEAN) {
                vals[count] = new BooleanValue(cn, rs.getBoolean(i));
              } else if (ct == Types.TIMESTAMP) {
                vals[count] = new TimestampValue(cn, rs.getTimestamp(i), timestampFormat);
              } else if (ct == Types.DATE) {
                // DATE values are widened to Timestamp, so DateValue always holds a Timestamp; a
                // SQL null stays null.
                Date dt = rs.getDate(i);
                if (dt != null) {
                  vals[count] = new DateValue(cn, new Timestamp(dt.getTime()), dateFormat);
                } else {
                  vals[count] = new DateValue(cn, null, dateFormat);
                }
              } else if (ct == Types.VARBINARY
                  || ct == Types.ARRAY
                  || ct == Types.BINARY
                  || ct == Types.BLOB
                  || ct == Types.CLOB
                  || ct == Types.LONGVARBINARY) {
                vals[count] = new ByteArrayValue(cn, rs.getBytes(i));
              } else {
                // Column types not listed fall back to their string form, so every slot of vals is
                // filled.
                vals[count] = new StringValue(cn, rs.getString(i));
              }
              count++;
            }
            vs[vsCount].setValues(vals);
            vsCount++;
            count = 0;
          }

          if (vsCount < vs.length) {
            vs =
                (ValueSet[])ArrayUtility
                    .changeArraySizeTo(vs, vsCount);
          }
          return vs;
        } catch (ThreadDeath tdd) {
          throw tdd;
        } catch (Throwable t) {
          throw new DataResourceException(t.getMessage(), t);
        }
      } catch (ThreadDeath tdd) {
        throw tdd;
      } catch (DataResourceException se) {
        String m = se.getMessage();
        // The wrapped exception carries the driver's message, compared in full ignoring case. When
        // DispatchTransaction takes the connection, it is kept out of the pool return below, and
        // the caller gets an empty array.
        if (m != null && m.equalsIgnoreCase("General errorresult set is closed")) {
          DispatchTransaction dp = DispatchTransaction.registerTransaction(connectionPool, conn);
          if(dp != null) {
            closeConnection = false;
          }
          return new ValueSet[] {};
        }
        throw se;
      }
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable t) {
      if (t != null) {
        // sql here is the statement after rewriting, with timestamps and keyword expansions, which
        // may differ from the caller's text.
        throw new DataResourceException("Error in '" + getName() +  "'. Message: " + t.getMessage() + ". SQL statement: " + sql, t);
      }
      throw new DataResourceException("An unknown null error occurred! ", t);
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (ThreadDeath tdd) {
        throw tdd;
      } catch (Throwable t) {
        log(t, "warning");
      }
      try {
        // In batch mode the statement and connection stay open for the LocalTransaction, and
        // commitBatchStatement or rollbackBatchStatement releases them.
        if (!batch) {
          if (stat != null) {
            stat.close();
          }
        }
      } catch (ThreadDeath tdd) {
        throw tdd;
      } catch (Throwable t) {
        log(t, "warning");
      }
      try {
        if (conn != null && !batch && closeConnection) {
          closeConnection(conn);
        }
      } catch (ThreadDeath tdd) {
        throw tdd;
      } catch (Throwable t) {
        log(t, "warning");
      }
    }
  }

  /**
   * This does the parsing to detect and phrase but to ignore the ones
   * that are in the user text.
   * @param sql
   *      statement for detecting a phrase.
   * @param phrase
   *      the string of text to detect there the first index is at.
   * @param startingPos
   *      the position to start searching within the string for the phrase.
   * @return
   *      the index where the phrase was first found.
   */
  private int getSafeSQLParsedString(String sql, String phrase, int startingPos) {
    // Quoted text is replaced with spaces, one character for one, so an index found in the blanked
    // copy plus startingPos is the index in sql itself. The match ignores case. Quote counting
    // begins at startingPos, so startingPos must lie outside any literal or quoting is read
    // inverted. For example, in "update t set a=' set ' where x" the phrase " set " is found only
    // at 8.
    if (sql != null) {
      // A startingPos past the end returns -1. When it equals the length, the loop adds nothing
      // and the search also yields -1 for any non-empty phrase.
      if (sql.length() <= startingPos - 1) {
        return -1;
      }

      /**
       * Search across the string ensuring that
       * text inside single quotes does not yield an invalid
       * search result.
       */
      StringBuffer pastPhrase = new StringBuffer("");
      char c;
      int count = 0;

      // replacing anything between quotes with spaces
      for (int i = startingPos; i < sql.length(); i++) {
        c = sql.charAt(i);
        // The opening quote is counted before it is appended, so it becomes a space. The closing
        // quote brings the count back to even and is kept.
        if (c == '\'') {
          count++;
        }

        if (count % 2 == 0) {
          pastPhrase.append(c);
        } else {
          pastPhrase.append(" ");
        }
      }

      // detecting the index of the phrase from the region found
      int indx = pastPhrase.toString().toLowerCase().indexOf(phrase.toLowerCase());
      if (indx >= 0) {
        return indx + startingPos;
      }
    } else {
      return -1;
    }
    return -1;
  }

  /**
   * This method is used to grab the default engine initializer for the
   * given engine.
   *
   * @param name
   *  the name of the engine to retrieve a default initializer for.
   *
   * @return
   *  the default engine initializer for the given engine.
   */
  protected EngineInitializer getDefaultEngineInitializer(
      String name) throws InitializeException {
    DatabaseEngineInitializer nei = new DatabaseEngineInitializer(name);
    // The audit engine name defaults to the engine name followed by " Audit Engine".
    nei.setAuditEngineName(name + " " + "Audit Engine");
    nei.setNetworkEngineName("Network Engine");
    nei.setInitializerReloadInterval(30000l);
    return nei;
  }

  /**
   * This method is used to ensures that the static initializer
   * does not throw an exception.
   * If the initializer string is null, it is because the exception occurred.
   *
   * @return
   *     the default initializer for the object if it can be obtained.
   *
   */
  public static String getStaticInitializerString() {
    try {
      EngineInitializer ei = null;
      // The empty constructor does not call init, so no connection pool is built and no database
      // is contacted.
      ei = new DatabaseEngine().getDefaultEngineInitializer();
      return XMLUtility.encode(ei);
    } catch (BaseException ie) {
      return null;
    }
  }

  /**
   * This method is used to ensures that the static initializer
   * does not throw an exception.
   * If the initializer is null, it is because the exception occurred.
   *
   * @return
   *     the default initializer for the object if it can be obtained.
   *
   */
  public static EngineInitializer getStaticInitializer() {
    try {
      EngineInitializer ei = null;
      ei = new DatabaseEngine().getDefaultEngineInitializer();
      return ei;
    } catch (BaseException ie) {
      return null;
    }
  }

  /**
   * Used to obtain the meta data of a result set, wrapping any
   * error in a DataResourceException.
   * 
   * @param rs
   *          the result set to read the meta data from.
   * @return meta data from the result set
   * @exception DataResourceException
   */
  public static final ResultSetMetaData getMetaData(ResultSet rs)
      throws DataResourceException {
    try {
      return rs.getMetaData();
    } catch (ThreadDeath t) {
      throw t;
    } catch (Throwable t) {
      throw new DataResourceException(t.getMessage(), t);
    }
  }

  /**
   * Used to return the current version of this class.
   * For version numbers, order is always MAJOR.MINOR.BUILD.
   *
   * @return
   *   the current version of this class.
   */
  public static String getVersion() {
    return "1.1.5";
  }

}
