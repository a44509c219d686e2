/*
 * Tests DatabaseEngine against HSQLDB file databases in a temporary directory: writeSettings
 * stores each engine's initializer there as XML, then each test starts the engine by name, either
 * through main with one SQL statement or through the constructor and execute. The tests check that
 * inserts and updates are stamped, that a semicolon outside quotes is refused, that deletes are
 * logged and statements audited, and that deleting a keyword value repoints its aliases. Each
 * engine is shut down in a finally block so the file database is released.
 */
package com.brivolor.data;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DatabaseEngine against an HSQLDB file database named in its XML settings.
 */
class DatabaseEngineTest
{
	/**
	 * The same directory is made the XML directory and receives the initializer, so engines later
	 * started by name find these settings; the audit engine name is built from the engine name,
	 * e.g. "RulesDB Audit Engine".
	 */
	static void writeSettings(String name, DatabaseEngineInitializer ei, String driver, String url, Path dir) throws Exception
	{
		ei.setDatabaseDriver(driver);
		ei.setDatabaseURL(url);
		ei.setDatabaseUser("SA");
		ei.setDatabasePassword("");
		ei.setDatabaseShutdownStatement("SHUTDOWN");
		ei.setAuditEngineName(name + " Audit Engine");
		XMLEngine.setXMLDirectory(dir.toString());
		XMLEngine.writeEngineInitializer(name, ei, dir.toString());
	}

	/**
	 * Values are trimmed because char(36) columns come back space-padded, e.g. 'Cd2' followed by
	 * 33 spaces; a null value becomes the text "null".
	 */
	static String[] column(ValueSet[] rows, String col)
	{
		String[] s = new String[rows.length];
		for (int i = 0; i < rows.length; i++)
		{
			s[i] = String.valueOf(rows[i].getValue(col)).trim();
		}
		return s;
	}

	@Test
	void mainCreatesInsertsAndSelectsStampedRows(@TempDir Path dir) throws Exception
	{
		String name = "PersonDB";
		writeSettings(name, new DatabaseEngineInitializer(name), "org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:file:" + dir.resolve("db/person"), dir);
		// Each main call takes the engine name and one statement; the table carries createTime and
		// lastUpdateTime columns for the engine to fill.
		DatabaseEngine.main(new String[] {name, "create cached table person(id char(36),name varchar(100),createTime timestamp,lastUpdateTime timestamp)"});
		DatabaseEngine.main(new String[] {name, "insert into person (id,name) values ('A1','Alice')"});
		// The semicolon here sits inside quotes, so this statement is accepted.
		DatabaseEngine.main(new String[] {name, "insert into person (id,name) values ('B2','Bob; the builder')"});

		DatabaseEngine de = new DatabaseEngine(name);
		try
		{
			ValueSet[] rows = de.execute("select id,name,createTime,lastUpdateTime from person order by id");
			assertArrayEquals(new String[] {"Alice", "Bob; the builder"}, column(rows, "name"));
			// Rows are ordered by id, so row 0 is Alice: inserts set createTime, while Bob, never
			// updated, keeps a null lastUpdateTime.
			assertNotNull(((TimestampValue)rows[0].getValue("createTime")).getValue());
			assertNull(((TimestampValue)rows[1].getValue("lastUpdateTime")).getValue());
		}
		finally
		{
			de.shutDown();
		}
	}

	@Test
	void stampsRefusesSemicolonsLogsDeletesAndAuditsWithoutAuditingItself(@TempDir Path dir) throws Exception
	{
		String name = "RulesDB";
		writeSettings(name, new DatabaseEngineInitializer(name), "org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:file:" + dir.resolve("db/rules"), dir);
		DatabaseEngine de = new DatabaseEngine(name);
		try
		{
			de.execute("create cached table item(id char(36),name varchar(100),createTime timestamp,lastUpdateTime timestamp)", false);
			de.execute("insert into item (id,name) values ('Ab1','x')", false);
			de.execute("insert into item (id,name) values ('Cd2','y')", false);

			// an update is stamped with lastUpdateTime
			de.execute("update item set name='z' where id='Ab1'", false);
			ValueSet[] rows = de.execute("select lastUpdateTime from item where id='Ab1'");
			assertNotNull(((TimestampValue)rows[0].getValue("lastUpdateTime")).getValue());

			// a ';' outside quotes is refused before anything runs
			DataResourceException e = assertThrows(DataResourceException.class,
				() -> de.execute("delete from item where id='Cd2'; drop table item", false));
			assertTrue(e.getMessage().contains("semi-colon"));
			// Both rows remain, showing that neither half of the refused statement ran.
			assertEquals(2, de.execute("select id from item").length);

			// a delete records the ids it removes (mixed case kept) with the table
			de.execute("delete from item where id='Cd2'", false);
			// es_deleteTransaction must hold exactly one row, for 'Cd2' with table name 'item',
			// its case kept.
			rows = de.execute("select objectId,tableName,createTime from es_deleteTransaction");
			assertArrayEquals(new String[] {"Cd2"}, column(rows, "objectId"));
			assertArrayEquals(new String[] {"item"}, column(rows, "tableName"));

			// statements are audited; the audit inserts themselves are not
			rows = de.execute("select sqlStatement from es_auditSQL where sqlStatement like 'delete%'");
			assertArrayEquals(new String[] {"delete from item where id='Cd2'"}, column(rows, "sqlStatement"));
			// lower() matches the audit table name in any case; no audited statement may be an
			// insert into es_auditSQL itself.
			assertEquals(0, de.execute("select id from es_auditSQL where lower(sqlStatement) like '%into es_auditsql%'").length);
		}
		finally
		{
			de.shutDown();
		}
	}

	@Test
	void deletingAKeywordValueRepointsItsAliasesToOneThatStays(@TempDir Path dir) throws Exception
	{
		String name = "KeywordDB";
		writeSettings(name, new DatabaseEngineInitializer(name), "org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:file:" + dir.resolve("db/keyword"), dir);
		DatabaseEngine de = new DatabaseEngine(name);
		try
		{
			// K1 is the value, with a null referenceId; A1, A2 and A3 are aliases pointing to it.
			de.execute("create cached table es_keywordValue(id char(36),referenceId char(36),name varchar(100),createTime timestamp,lastUpdateTime timestamp)", false);
			de.execute("insert into es_keywordValue (id,referenceId,name) values ('K1',null,'red')", false);
			de.execute("insert into es_keywordValue (id,referenceId,name) values ('A1','K1','red')", false);
			de.execute("insert into es_keywordValue (id,referenceId,name) values ('A2','K1','rot')", false);
			de.execute("insert into es_keywordValue (id,referenceId,name) values ('A3','K1','rouge')", false);

			// the value and one alias go; of the aliases left, one takes over and the other points to it
			de.execute("delete from es_keywordValue where name='red'", false);
			assertArrayEquals(new String[] {"A2", "A3"}, column(de.execute("select id from es_keywordValue order by id"), "id"));
			// Deleting name 'red' removes K1 and A1; A2 becomes the value with a null referenceId
			// and A3 is repointed to it.
			assertArrayEquals(new String[] {"A2"}, column(de.execute("select id from es_keywordValue where referenceId is null"), "id"));
			assertArrayEquals(new String[] {"A2"}, column(de.execute("select referenceId from es_keywordValue where id='A3'"), "referenceId"));
		}
		finally
		{
			de.shutDown();
		}
	}
}
