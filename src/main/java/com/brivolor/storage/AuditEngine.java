package com.brivolor.storage;

import com.brivolor.data.DatabaseEngine;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.data.Value;
import com.brivolor.data.ValueSet;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.xml.XMLUtility;

/**
 * The <code>AuditEngine</code> keeps the audit trail of a
 * <code>DatabaseEngine</code> in the es_audit tables of that same database:
 * the SQL statements run (es_auditSQL), and the method calls (es_auditMethod)
 * and transactions (es_auditTransaction) recorded there. Its own statements
 * are run with auditing turned off, so auditing does not audit itself.
 *
 * @see com.brivolor.data.DatabaseEngine#getAuditEngine()
 */
public class AuditEngine extends DistributedEngine
{
	/**
	 * Longest SQL text kept in an audit row (Oracle's varchar limit).
	 */
	private static final int MAX_SQL_LENGTH = 4000;

	/**
	 * Stays null until setDatabaseEngine is called, and every audit call fails until then.
	 */
	private DatabaseEngine databaseEngine = null;

	/**
	 * Empty constructor used to build the object dynamically.
	 */
	public AuditEngine()
	{
		super();
	}

	/**
	 * Constructor with the name of the engine.
	 *
	 * @param name instance name of the engine.
	 * @exception InitializeException if the engine cannot be initialized.
	 */
	public AuditEngine(String name) throws InitializeException
	{
		super(name);
	}

	/**
	 * Sets the database engine the audit trail is kept in.
	 *
	 * @param value the database engine.
	 */
	public void setDatabaseEngine(DatabaseEngine value)
	{
		databaseEngine = value;
	}

	private DatabaseEngine getDatabase() throws DataResourceException
	{
		// The message names this engine so a missing setup can be traced.
		if (databaseEngine == null)
		{
			throw new DataResourceException("There is no database engine set for '" + getName() + "'.");
		}
		return databaseEngine;
	}

	/**
	 * Creates the audit tables and their indexes unless they already exist.
	 *
	 * @exception DataResourceException
	 */
	public void createTables() throws DataResourceException
	{
		String[] tables = {
			"CREATE CACHED TABLE es_auditSQL(id char(36),engineName varchar(255),"
				+ "sqlStatement varchar(4096),userId varchar(255),ipAddress varchar(255),createTime timestamp)",
			"CREATE CACHED TABLE es_auditMethod(id char(36),engineName varchar(255),"
				+ "methodName varchar(255),objectId varchar(255),userId varchar(255),ipAddress varchar(255),createTime timestamp)",
			"CREATE CACHED TABLE es_auditTransaction(id char(36),engineName varchar(255),"
				+ "transactionType varchar(255),objectId varchar(255),userId varchar(255),ipAddress varchar(255),createTime timestamp)"};
		String[] names = {"es_auditSQL", "es_auditMethod", "es_auditTransaction"};
		// A table and its index share one try. When the table already exists, its index statement
		// is skipped, so an existing table without the index does not get it here.
		for (int i = 0; i < tables.length; i++)
		{
			try
			{
				getDatabase().execute(tables[i], false, false, false);
				getDatabase().execute("CREATE INDEX " + names[i] + "Index1 on " + names[i] + "(createTime)", false, false, false);
			}
			catch (DataResourceException dre)
			{
				// Any other failure stops the loop, and the later tables are not created.
				if (!DatabaseEngine.isTableExistsMessage(dre.getMessage()))
				{
					throw dre;
				}
			}
		}
	}

	/**
	 * Records an SQL statement run by a database engine.
	 *
	 * @param engineName the engine that ran the statement.
	 * @param sql the statement.
	 * @param userId the user of the active thread, or null.
	 * @param ipAddress the remote address of the active thread, or null.
	 * @exception DataResourceException
	 */
	public void auditSQL(String engineName, String sql, String userId, String ipAddress) throws DataResourceException
	{
		// A 5000-character statement is stored as its first 4000 characters. A null statement is
		// stored as null.
		if (sql != null && sql.length() > MAX_SQL_LENGTH)
		{
			sql = sql.substring(0, MAX_SQL_LENGTH);
		}
		Value[] values = {
			new StringValue(GUIDUtility.generateGUIDString()),
			new StringValue(engineName),
			new StringValue(sql),
			new StringValue(userId),
			new StringValue(ipAddress),
			new TimestampValue(DatabaseEngine.getCurrentTime())};
		// Bound parameters store quotes in the SQL text as they are.
		getDatabase().execute(
			"insert into es_auditSQL (id,engineName,sqlStatement,userId,ipAddress,createTime) values (?,?,?,?,?,?)",
			values, false, false);
	}

	/**
	 * Returns the method audit rows as XML.
	 *
	 * @param xmlParameters not used.
	 * @return the rows, as &lt;data&gt;&lt;row&gt;&lt;COLUMN&gt;value... .
	 * @exception DataResourceException
	 */
	public String getAuditMethodDataAsXML(String xmlParameters) throws DataResourceException
	{
		return getTableAsXML("es_auditMethod");
	}

	/**
	 * Returns the SQL audit rows as XML.
	 *
	 * @param xmlParameters not used.
	 * @return the rows, as &lt;data&gt;&lt;row&gt;&lt;COLUMN&gt;value... .
	 * @exception DataResourceException
	 */
	public String getAuditSQLDataAsXML(String xmlParameters) throws DataResourceException
	{
		return getTableAsXML("es_auditSQL");
	}

	/**
	 * Returns the transaction audit rows as XML.
	 *
	 * @param xmlParameters not used.
	 * @return the rows, as &lt;data&gt;&lt;row&gt;&lt;COLUMN&gt;value... .
	 * @exception DataResourceException
	 */
	public String getAuditTransactionDataAsXML(String xmlParameters) throws DataResourceException
	{
		return getTableAsXML("es_auditTransaction");
	}

	private String getTableAsXML(String table) throws DataResourceException
	{
		// The table name is concatenated into the statement and is only ever one of the three
		// fixed names. All rows are read at once, oldest first.
		ValueSet[] vs = getDatabase().execute("select * from " + table + " order by createTime", true, false);
		StringBuffer sb = new StringBuffer("<data>");
		// A null result gives "<data></data>".
		for (int i = 0; vs != null && i < vs.length; i++)
		{
			sb.append("<row>");
			Value[] va = vs[i].getValues();
			for (int j = 0; va != null && j < va.length; j++)
			{
				// The values are escaped, but the column names are used as element names
				// unescaped. A null value gives an empty element.
				String sv = va[j].toString();
				sb.append("<").append(va[j].getName()).append(">");
				sb.append(sv == null ? "" : XMLUtility.encodeString(sv));
				sb.append("</").append(va[j].getName()).append(">");
			}
			sb.append("</row>");
		}
		sb.append("</data>");
		return sb.toString();
	}

	/**
	 * Returns the default properties of the engine.
	 *
	 * @param name the engine name.
	 * @return the default engine initializer.
	 */
	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
	{
		// A plain DistributedEngineInitializer, with no settings specific to auditing.
		return new DistributedEngineInitializer(name);
	}

	public static String getVersion()
	{
		return "1.0.0";
	}
}
