package com.brivolor.data;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.engine.XMLEngine;
import com.brivolor.security.LicenseEngine;
import com.brivolor.storage.OperatingSystemVolumeEngine;
import com.brivolor.storage.OperatingSystemVolumeEngineInitializer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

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

	@Test
	void internalDatabaseReplicateCopiesItsDatabaseFilesToTheVolume(@TempDir Path dir) throws Exception
	{
		String vn = "Replica Volume " + UUID.randomUUID();
		OperatingSystemVolumeEngineInitializer vi = new OperatingSystemVolumeEngineInitializer();
		vi.setMountName(dir.resolve("volume").toString());
		OperatingSystemVolumeEngine ve = new OperatingSystemVolumeEngine(vn, vi);
		InternalDatabaseEngineInitializer ii = new InternalDatabaseEngineInitializer("Files DB");
		ii.setClassName(InternalDatabaseEngine.class.getName());
		ii.setDatabaseName("filesdb");
		ii.setReplicateVolumeEngine(vn);
		XMLEngine.writeEngineInitializer("Files DB", ii, dir.toString());
		InternalDatabaseEngine ide = new InternalDatabaseEngine(dir.resolve("Files DB").toString());
		try
		{
			ide.execute("create table notes (txt varchar(20), createTime timestamp, lastUpdateTime timestamp)", false);
			ide.execute("insert into notes (txt) values ('kept')", false);
			ide.replicate();
			File[] dbFiles = new File(ide.getWorkingDirectory()).listFiles((d, n) -> n.startsWith("filesdb") && new File(d, n).isFile());
			assertTrue(dbFiles.length >= 2, "the database has its files");
			for (File f : dbFiles)
			{
				Path copy = dir.resolve("volume").resolve(f.getName());
				assertTrue(Files.isRegularFile(copy), f.getName());
				if (f.getName().endsWith(".script"))
				{
					assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(copy));
				}
			}
		}
		finally
		{
			ide.shutDown();
			ve.shutDown();
		}
	}

	@Test
	void aFailedBackupKeepsThePreviousBackup(@TempDir Path dir) throws Exception
	{
		XMLEngine.setXMLDirectory(dir.toString());
		InternalDatabaseEngineInitializer ii = new InternalDatabaseEngineInitializer("Memory DB");
		ii.setClassName(InternalDatabaseEngine.class.getName());
		ii.setDatabaseURL("jdbc:hsqldb:mem:" + UUID.randomUUID());
		ii.setAuditEngineName("");
		XMLEngine.writeEngineInitializer("Memory DB", ii, dir.toString());
		InternalDatabaseEngine ide = new InternalDatabaseEngine("Memory DB");
		try
		{
			// a database held in memory cannot be backed up, so the earlier backup must stay
			Path backup = Path.of(ide.getWorkingDirectory(), "Memory DB.tar.gz");
			Files.write(backup, new byte[] {1, 2, 3});
			ide.checkPoint();
			assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(backup));
		}
		finally
		{
			ide.shutDown();
		}
	}
}
