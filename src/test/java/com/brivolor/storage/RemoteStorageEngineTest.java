package com.brivolor.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.exception.DataResourceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class RemoteStorageEngineTest
{
	/** Starts stubs/StorageWebServiceStandIn.java on 127.0.0.1 and returns its port. */
	static Process startStandIn(String login, String password) throws Exception
	{
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-cp", System.getProperty("java.class.path"), "stubs/StorageWebServiceStandIn.java", "0", login, password);
		pb.redirectErrorStream(true);
		return pb.start();
	}

	private static RemoteStorageEngine engine(int port, String password) throws Exception
	{
		RemoteStorageEngineInitializer ri = new RemoteStorageEngineInitializer();
		ri.setHost("127.0.0.1:" + port);
		ri.setLoginId("clerk");
		ri.setPassword(password);
		return new RemoteStorageEngine("Remote Storage Engine " + UUID.randomUUID(), ri);
	}

	@Test
	@Timeout(60)
	void uploadsListsAndDownloadsAFileAndRefusesAWrongPassword(@TempDir Path dir) throws Exception
	{
		Process p = startStandIn("clerk", "s3cret");
		RemoteStorageEngine good = null;
		RemoteStorageEngine bad = null;
		try
		{
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = out.readLine();
			while (line != null && !line.startsWith("listening on"))
			{
				line = out.readLine();
			}
			assertTrue(line != null && line.startsWith("listening on 127.0.0.1:"), line);
			int port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));

			byte[] content = new byte[5000];
			new java.util.Random(7).nextBytes(content);
			File f = dir.resolve("scan 1.bin").toFile();
			Files.write(f.toPath(), content);

			good = engine(port, "s3cret");
			assertArrayEquals(new String[] { "scan 1.bin" }, good.importFiles(new String[] { f.getPath() }));
			String[] ids = good.getRemoteFileIds();
			assertEquals(1, ids.length);
			assertEquals(36, ids[0].length());
			assertEquals(5000, good.getRemoteFileSize(ids[0]));
			assertArrayEquals(content, good.getRemoteFileBytes(ids[0]));

			bad = engine(port, "wrong");
			RemoteStorageEngine b = bad;
			DataResourceException refused = assertThrows(DataResourceException.class, () -> b.getRemoteFileIds());
			assertTrue(refused.getMessage().contains("not valid"), refused.getMessage());
			assertThrows(DataResourceException.class, () -> b.importFiles(new String[] { f.getPath() }));
			assertEquals(1, good.getRemoteFileIds().length, "nothing was stored for the refused login");
		}
		finally
		{
			if (good != null) good.shutDown();
			if (bad != null) bad.shutDown();
			p.destroy();
		}
	}
}
