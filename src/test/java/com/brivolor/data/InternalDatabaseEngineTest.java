package com.brivolor.data;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.engine.XMLEngine;
import com.brivolor.security.LicenseEngine;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * InternalDatabaseEngine: the embedded HSQLDB database "Database Engine" in its working directory.
 */
class InternalDatabaseEngineTest
{
	@Test
	void mainRunsStatementsCheckpointsToABackupAndAudits(@TempDir Path dir) throws Exception
	{
		XMLEngine.setXMLDirectory(dir.toString());
		InternalDatabaseEngine.main(new String[] {"create cached table note(id char(36),name varchar(100),createTime timestamp,lastUpdateTime timestamp)"});
		InternalDatabaseEngine.main(new String[] {"insert into note (id,name) values ('N1','first')"});
		InternalDatabaseEngine.main(new String[] {"checkpoint"});
		File backup = dir.resolve("Database Engine/Database Engine.tar.gz").toFile();
		assertTrue(backup.length() > 0);
		// a second checkpoint replaces the backup through the temporary archive
		InternalDatabaseEngine.main(new String[] {"checkpoint"});
		assertTrue(backup.length() > 0);
		assertFalse(dir.resolve("Database Engine/Database Engine.tmp.tar.gz").toFile().exists());

		LicenseEngine.addAutoLicense("Database Engine");
		InternalDatabaseEngine ide = new InternalDatabaseEngine("Database Engine");
		try
		{
			// the generated SA password was saved and opens the database again
			assertEquals(36, ide.getDatabasePassword().length());
			assertEquals(1, ide.execute("select id from note where createTime is not null").length);
			ValueSet[] rows = ide.execute("select sqlStatement from es_auditSQL where sqlStatement like 'insert into note%' or sqlStatement = 'checkpoint'");
			assertEquals(3, rows.length);
		}
		finally
		{
			ide.shutDown();
		}
		// shutting down stops the engine's checkpoint thread
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t.getName().equals("InternalDatabaseEngineCheckPointThread Database Engine"))
			{
				t.join(2000);
				assertFalse(t.isAlive());
			}
		}
	}
}
