package com.brivolor.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.data.InternalDatabaseEngine;
import com.brivolor.data.InternalDatabaseEngineInitializer;
import com.brivolor.engine.XMLEngine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperatingSystemVolumeEngineTest
{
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
}
