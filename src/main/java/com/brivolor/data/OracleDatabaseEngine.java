package com.brivolor.data;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;

/**
 * <p>Title: OracleDatabase </p>
 * <p>Description: Provides Oracle Database functionality.</p>
 */
public class OracleDatabaseEngine extends DatabaseEngine {

    /**
     * Lowercase Oracle error codes, kept in lowercase so they can be matched against lowercased
     * error text.
     */
    public static final transient String TABLE_EXISTS_MESSAGE = "ora-00955";
    public static final transient String COLUMN_EXISTS_MESSAGE = "ora-01430";
    public static final transient String INDEX_EXISTS_MESSAGE = "ora-01408";
    public static final transient String DOCUMENT_INDEX_NOT_POSSIBLE_MESSAGE = "ora-00997";
    public static final transient String TOO_MANY_OPEN_CURSORS_MESSAGE = "ora-01000";

    /**
     * Creates an engine without initializing it.
     */
    public OracleDatabaseEngine() {
        super();
    }

    /**
     * Creates an engine using the engine initializer given from the database
     *
     * @param name The name of the engine.
     * @throws InitializeException
     */
    public OracleDatabaseEngine(String name)
            throws InitializeException {
        super(name);
        try {
            init();
        } catch (InitializeException ie) {
            throw ie;
        } catch (ThreadDeath tdd) {
            // ThreadDeath is rethrown so that stopping the thread is not swallowed by the catch
            // below.
            throw tdd;
        } catch (Throwable t) {
            Engine.log(t);
        }
    }

    /**
     * Creates an engine using the xml string.
     *
     * @param name   The name of the engine.
     * @param xmlString The xml representing the engine initializer.
     * @throws InitializeException
     */
    public OracleDatabaseEngine(String name, String xmlString)
            throws InitializeException {
        super(name, xmlString);
        try {
            init();
        } catch (InitializeException ie) {
            throw ie;
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            Engine.log(t);
        }
    }

    /**
     * Creates an engine using the distributed engine initializer given.
     *
     * @param name
     * @throws InitializeException
     */
    public OracleDatabaseEngine(String name, DistributedEngineInitializer dei)
            throws InitializeException {
        super(name, dei);
        try {
            init();
        } catch (InitializeException ie) {
            throw ie;
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            Engine.log(t);
        }
    }

    /**
     * Initializes the engine.
     *
     * @throws InitializeException
     */
    protected void init()
            throws InitializeException {
        try {

            // Each missing setting gets a default and is saved at once. The database name is
            // filled first because the default URL below is built from it.
            if (getDatabaseName() == null) {
                setDatabaseName(getName());
                saveProperties();
            }
            if (getDatabaseDriver() == null) {
                setDatabaseDriver("net.sourceforge.jtds.jdbc.Driver");
                saveProperties();
            }
            if (getDatabaseURL() == null) {
                // This reads the database name that was just set, so with no stored settings the
                // URL ends with the engine name.
                setDatabaseURL("jdbc:jtds:sqlserver://localhost:1433/" + getDatabaseName());
                saveProperties();
            }
            if (getDatabaseUser() == null) {
                setDatabaseUser("sa");
                saveProperties();
            }
            if (getDatabasePassword() == null) {
                setDatabasePassword("");
                saveProperties();
            }
            if (getDatabaseShutdownStatement() == null) {
                setDatabaseShutdownStatement("SHUTDOWN");
                saveProperties();
            }
            // The parent init runs only after every connection setting has a value.
            super.init();
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            // Any other failure, checked or not, is rethrown as an InitializeException with the
            // same message.
            throw new InitializeException(t.getMessage(), t);
        }
    }

    /**
     * Closes the database.
     *
     * @throws DataResourceException
     */
    protected void shutDownCallback()
            throws DataResourceException {
        super.shutDownCallback();
    }

    /**
     * This method returns a string depicting how to save binary text to the
     * datasource. Different datasources have different methods of saving text.
     * Current valid values are:
     * <pre>
     * "BinaryStream" - uses a stream to read the text.
     * "SetBytes" - uses a byte array to save the text.
     *</pre>
     *
     * @return String The text save type.
     */
    public String getBinaryTextSaveType() {
        return "SetBytes";
    }

    /**
     * This should return true of the data source requires the system to lowercase
     * boolean values.
     * @return boolean True if the values should be lowercase.
     */
    public boolean isLowerOnTextAllowed() {
        return false;
    }

    /**
     * Changes the create statement to a valid create statement for this engine.
     * Fixes the CREATE CACHED TABLE create statement.
     *
     * @param sql
     * @return
     */
    private String fixCreateStatement(String sql) {
        String st = sql.toLowerCase();
        String phrase = "create cached table ";
        // The phrase is matched on the lowercased copy, while the cut is made on the original
        // text, so the rest keeps its case.
        int idx = st.indexOf(phrase);
        if (idx == 0) {
            sql = "CREATE TABLE " + sql.substring(idx + phrase.length());
            // These checks use st as it was before the rewrite. The table names are only looked
            // for after position 0.
            if (st.indexOf("es_imagemarkup") > 0 ||
                    st.indexOf("es_auditimagemarkup") > 0) {
                // For the markup tables, the 65536 column becomes varchar(4000) here. That happens
                // before the general rule below would turn it into long raw.
                sql = StringValue.replaceAll(sql, "varchar(65536)", "varchar(4000)");
                st = sql.toLowerCase();
            } else if (st.indexOf(("es_auditdocumentIndexFolderTypeLink").toLowerCase()) > 0) {
                // The table name is replaced with its exact mixed case, so only that spelling in
                // the text is shortened.
                sql = StringValue.replaceAll(sql, "es_auditdocumentIndexFolderTypeLink", "es_audocIndexFolderTypeLink");
                st = sql.toLowerCase();
            }
        } else if (idx > 0) {
            sql = sql.substring(0, idx) + "CREATE TABLE " + sql.substring(idx + phrase.length());
        }

        st = sql.toLowerCase();
        // The order matters. varchar(65536) first becomes longvarbinary, then every longvarbinary
        // becomes long raw, so both end as long raw.
        sql = StringValue.replaceAll(sql, " boolean", " char");
        sql = StringValue.replaceAll(sql, " bigint", " number(19)");
        sql = StringValue.replaceAll(sql, " tinyint", " smallint");
        sql = StringValue.replaceAll(sql, " longvarbinary", " longvarbinary");
        sql = StringValue.replaceAll(sql, "varchar(65536)", "longvarbinary");
        // varchar(4096) is capped at varchar(4000).
        sql = StringValue.replaceAll(sql, "varchar(4096)", "varchar(4000)");
        sql = StringValue.replaceAll(sql, "longvarbinary", "long raw");
        sql = StringValue.replaceAll(sql, " datetime", " timestamp");
        return sql;
    }

    /**
     * Changes the alter statement to a valid alter statement for this engine.
     *
     * @param sql
     * @return
     */
    private String fixAlterStatement(String sql) {
        String st = sql.toLowerCase();
        String phrase = " add column ";
        int idx = st.indexOf(phrase);
        if (idx > 0) {
            // For example, "ALTER TABLE t ADD COLUMN c int" becomes "ALTER TABLE t ADD c int". A
            // match at position 0 is ignored.
            sql = sql.substring(0, idx) + " ADD " + sql.substring(idx + phrase.length());
        }
        // The check uses st from before the ADD rewrite. That is harmless because the table name
        // part is not changed by it.
        if (st.indexOf(("alter table es_auditdocumentindexfoldertypelink").toLowerCase()) >= 0) {

            // This table name is shortened on Oracle.
            sql = StringValue.replaceAll(sql, "es_auditdocumentIndexFolderTypeLink", "es_audocIndexFolderTypeLink");
            st = sql.toLowerCase();
        }
        return sql;
    }

    /**
     * Changes the insert statement to a valid insert statement for this engine.
     *
     * @param sql
     * @return
     */
    private String fixInsertStatement(String sql) {
        String st = sql.toLowerCase();
        String phrase = "insert into ";
        int idx = st.indexOf(phrase);
        // Literals are changed only when the statement starts with "insert into". Only true or
        // false written straight after a comma or an opening parenthesis is changed, so ", true"
        // is kept.
        if (idx == 0) {
            sql = StringValue.replaceAll(sql, ",true", ",1");
            sql = StringValue.replaceAll(sql, "(true", "(1");
            sql = StringValue.replaceAll(sql, ",false", ",0");
            sql = StringValue.replaceAll(sql, "(false", "(0");
        }
        return sql;
    }

    /**
     * Changes the update statement to a valid update statement for this engine.
     *
     * @param sql
     * @return
     */
    private String fixUpdateStatement(String sql) {
        String st = sql.toLowerCase();
        String phrase = "update ";
        int idx = st.indexOf(phrase);
        // This uses the same literal rules as inserts and applies only when the statement starts
        // with "update ".
        if (idx == 0) {
            sql = StringValue.replaceAll(sql, ",true", ",1");
            sql = StringValue.replaceAll(sql, "(true", "(1");
            sql = StringValue.replaceAll(sql, ",false", ",0");
            sql = StringValue.replaceAll(sql, "(false", "(0");
        }
        return sql;
    }

    /**
     * Changes the select statement to a valid select statement for this engine.
     *
     * @param sql
     * @return
     */
    private String fixSelectStatement(String sql) {
        // Booleans are changed first, then left( becomes substr(, and then TOP is rewritten into
        // ROWNUM.
        sql = fixBoolean(sql);
        sql = fixLeft(sql);
        sql = fixTop(sql);
        // " distinct " is 10 characters. Cutting idx..idx+9 removes " distinct" and keeps the
        // trailing space. For example, "SELECT DISTINCT a" becomes "SELECT a".
        int idx = sql.toLowerCase().indexOf(" distinct ");
        if (idx > 0) {
            sql = sql.substring(0, idx) + sql.substring(idx + 9);
        }
        return sql;
    }

    private String fixBoolean(String sql) {
        // "= true" becomes "=1", but "<> true" keeps its space and becomes "<> 1". Both forms are
        // valid SQL.
        sql = StringValue.replaceAll(sql, "=true", "=1");
        sql = StringValue.replaceAll(sql, "= true", "=1");
        sql = StringValue.replaceAll(sql, "<>true", "<>1");
        sql = StringValue.replaceAll(sql, "<> true", "<> 1");
        sql = StringValue.replaceAll(sql, "=false", "=0");
        sql = StringValue.replaceAll(sql, "= false", "=0");
        sql = StringValue.replaceAll(sql, "<>false", "<>0");
        sql = StringValue.replaceAll(sql, "<> false", "<> 0");
        return sql;
    }

    private String fixLeft(String sql) {
        // Only the lowercase "left(" is matched, so "LEFT(" is left as written.
        sql = StringValue.replaceAll(sql, "left(", "substr(");
        return sql;
    }

    private String fixTop(String sql) {
        // Find and parse the TOP n phrase. Also remove from sql.
        String sl = sql.toLowerCase();
        int idx = sl.indexOf(" top ");
        if (idx < 0) {
            return sql;
        }
        // " top " is 5 characters, so the count starts at idx+5. For example, "SELECT TOP 5 a FROM
        // t" gives idx 6, the count "5", and endIdx at the space before "a".
        int endIdx = sl.indexOf(" ", idx + 6);
        // The count is taken from the lowercased copy. It is meant to be digits, where case does
        // not matter.
        String count = sl.substring(idx + 5, endIdx);

        int whereIdx = sl.indexOf(" where ");
        int orderByIdx = sl.indexOf(" order by ");
        // With no WHERE and no ORDER BY, a plain ROWNUM filter is appended: "SELECT a FROM t WHERE
        // ROWNUM <= 5".
        if (whereIdx <= 0 && orderByIdx <= 0) {
            sql = sql + " WHERE ROWNUM <= " + count;
            // idx and endIdx still point into the text that was just extended, because only text
            // after them was added.
            String sub = sql.substring(0, idx) + sql.substring(endIdx);
            return sub;
        }

        // With a WHERE or ORDER BY, the query is wrapped, so ROWNUM limits the rows after
        // filtering and sorting rather than before.
        String sub = "SELECT * FROM (" + sql.substring(0, idx) + sql.substring(endIdx) + ") WHERE ROWNUM <= " + count;

        return sub;
    }

    /**
     * Changes the sql statement to a valid sql statement for this engine.
     *
     * @param sql
     * @return
     */
    private String fixStatement(String sql, boolean returnsResultSet) {
        // Result-set statements get only the select rewrites. All other statements go through the
        // create, alter, update and insert rewrites in that order, and each rewrite ignores
        // statements it does not match.
        if (returnsResultSet) {
            sql = fixSelectStatement(sql);
        } else {
            sql = fixCreateStatement(sql);
            sql = fixAlterStatement(sql);
            sql = fixUpdateStatement(sql);
            sql = fixInsertStatement(sql);
        }
        return sql;
    }

    /**
     * This allows the database to make changes to an sql statement prior to
     * executing it. This is used to allow for differences in the way different
     * data sources can do things, such as changing "TOP 5" (sql server call)
     * to "ROWNUM <= 5" (Oracle) at this level.
     *
     * @param sql
     * @param returnsResultSet
     * @param audit
     * @param deleteTransaction
     * @return
     */
    public ValueSet[] execute(String sql, boolean returnsResultSet, boolean audit, boolean deleteTransaction) throws DataResourceException {
        // The statement is rewritten before the parent runs it, so the parent only ever sees
        // Oracle-ready SQL.
        sql = fixStatement(sql, returnsResultSet);
        return super.execute(sql, returnsResultSet, audit, deleteTransaction);
    }

    /**
     * This method fixes dates to be correct data source dates based on the
     * contents given, using to_date with the 'yyyy-mm-dd HH24:MI:SS' format
     * and dropping any fractional seconds.
     *
     * @param value
     * @return
     */
    protected String fixDate(String value) {
        // Everything from the first '.' is dropped, which removes fractional seconds. A '.' at
        // position 0 is not treated this way.
        int idx = value.indexOf(".");
        if (idx > 0) {
            value = value.substring(0, idx);
        }
        value = "to_date('" + value + "','yyyy-mm-dd HH24:MI:SS')";
        return value;
    }

    protected void initializeCallback()
            throws InitializeException {
        super.initializeCallback();
    }

    /**
     * This is the main method unit test.
     *
     * @param args
     */
    public static void main(String args[]) {
        try {
            // args[0] is required. It is used both as the license name and as the engine name.
            LicenseEngine.addAutoLicense(args[0]);
            OracleDatabaseEngine ie = new OracleDatabaseEngine(args[0]);
            if (args != null && args.length > 1) {
                // only a select is run as a query, so other statements get their Oracle rewrites
                ie.execute(args[1], args[1].trim().toLowerCase().startsWith("select"));
            }


        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            Engine.log(t);
        }
    }

    /**
     * This method returns the default engine initializer for this engine.
     * Each engine subclass implements its own EngineInitializer reference
     * even if it really only uses its own default implementation.
     *
     * @return EngineInitializer
     */
    protected EngineInitializer getDefaultEngineInitializer(String name)
            throws InitializeException {
        InternalDatabaseEngineInitializer nei = new InternalDatabaseEngineInitializer(name);
        // Every default initializer from this engine names "Network Engine" as its network engine.
        nei.setNetworkEngineName("Network Engine");
        return nei;
    }

    /**
     * This is the static default value used to return the default engine
     * initialization string.
     *
     * @return String
     */
    public static String getStaticInitializerString() {
        try {
            EngineInitializer ei = null;
            ei = new OracleDatabaseEngine().getDefaultEngineInitializer();
            return XMLUtility.encode(ei);
        } catch (BaseException ie) {
            // If building the default initializer fails, null is returned instead of an exception.
            return null;
        }
    }

    /**
     * Returns the version of this class.
     *
     * @return
     */
    public static String getVersion() {
        return ("1.0.0");
    }
}
