package com.brivolor.data;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.security.LicenseEngine;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OracleDatabaseEngine against H2 in Oracle mode, the stand-in for an Oracle server.
 */
class OracleDatabaseEngineTest
{
	static OracleDatabaseEngine start(String name, Path dir) throws Exception
	{
		DatabaseEngineTest.writeSettings(name, new InternalDatabaseEngineInitializer(name), "org.h2.Driver",
			"jdbc:h2:" + dir.resolve("ora") + ";MODE=Oracle", dir);
		LicenseEngine.addAutoLicense(name);
		return new OracleDatabaseEngine(name);
	}

	static String[] audited(DatabaseEngine de, String like) throws Exception
	{
		return DatabaseEngineTest.column(de.execute("select sqlStatement from es_auditSQL where sqlStatement like '" + like + "' order by createTime"), "sqlStatement");
	}

	@Test
	void mainTranslatesTopAndBooleans(@TempDir Path dir) throws Exception
	{
		OracleDatabaseEngine ode = start("OraDB", dir);
		try
		{
			OracleDatabaseEngine.main(new String[] {"OraDB", "create cached table flag(id char(36),name varchar(100),active boolean,createTime timestamp,lastUpdateTime timestamp)"});
			OracleDatabaseEngine.main(new String[] {"OraDB", "insert into flag (id,name,active) values ('F1','one',true)"});
			OracleDatabaseEngine.main(new String[] {"OraDB", "insert into flag (id,name,active) values ('F2','two',false)"});
			OracleDatabaseEngine.main(new String[] {"OraDB", "select top 1 id from flag where active=true order by id desc"});

			assertArrayEquals(new String[] {"CREATE TABLE flag(id char(36),name varchar(100),active char,createTime timestamp,lastUpdateTime timestamp)"},
				audited(ode, "CREATE TABLE flag%"));
			String[] inserts = audited(ode, "insert into flag%");
			assertTrue(inserts[0].matches("insert into flag \\(id,name,active,createTime\\) values \\('F1','one',1,to_date\\('[-0-9 :]{19}','yyyy-mm-dd HH24:MI:SS'\\)\\)"), inserts[0]);
			assertTrue(inserts[1].contains("'two',0,"), inserts[1]);
			assertArrayEquals(new String[] {"SELECT * FROM (select id from flag where active=1 order by id desc) WHERE ROWNUM <= 1"},
				audited(ode, "%ROWNUM%"));
			assertArrayEquals(new String[] {"F2"}, DatabaseEngineTest.column(ode.execute("select top 1 id from flag order by id desc"), "id"));
		}
		finally
		{
			ode.shutDown();
		}
	}

	@Test
	void rewritesTypesTopWithoutWhereAndAddColumn(@TempDir Path dir) throws Exception
	{
		OracleDatabaseEngine ode = start("OraRules", dir);
		try
		{
			ode.execute("CREATE CACHED TABLE big(id char(36),n bigint,t tinyint,d datetime,createTime timestamp)", false);
			ode.execute("ALTER TABLE big ADD COLUMN note varchar(4096)", false);
			ode.execute("insert into big (id,n,t) values ('B1',12345678901,1)", false);
			assertArrayEquals(new String[] {"CREATE TABLE big(id char(36),n number(19),t smallint,d timestamp,createTime timestamp)",
				"ALTER TABLE big ADD note varchar(4000)"}, audited(ode, "%big(%' or sqlStatement like 'ALTER%"));
			// without WHERE or ORDER BY, TOP becomes a plain ROWNUM filter
			assertEquals(1, ode.execute("select top 1 id from big").length);
			assertArrayEquals(new String[] {"select id from big WHERE ROWNUM <= 1"}, audited(ode, "select id from big%"));
		}
		finally
		{
			ode.shutDown();
		}
	}
}
