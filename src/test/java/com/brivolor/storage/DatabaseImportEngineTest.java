/*
 * Runs DatabaseImportEngine's command line in a separate JVM against a file-based HSQLDB database.
 * It checks that each named file becomes one row holding its content, name prefix, extension and a
 * timestamp. A missing file must give exit status 1 and be named in the output. The test creates
 * the table, writes both engine initializers as XML into the temp dir that is the child's working
 * directory, runs two imports and reads the rows back.
 */
package com.brivolor.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.data.DatabaseEngineInitializer;
import com.brivolor.engine.XMLEngine;
import com.brivolor.security.LicenseEngine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseImportEngineTest
{
	/**
	 * The try: DatabaseImportEngine's command line, begun behind its licence check.
	 * @param args the import engine name, then the files
	 */
	public static void main(String[] args)
	{
		// The licence is registered under the import engine name inside the child JVM, before the
		// import's own main runs.
		LicenseEngine.addAutoLicense(args[0]);
		DatabaseImportEngine.main(args);
	}

	private static String run(Path dir, int status, String... args) throws Exception
	{
		// The child uses the same java binary and classpath as the test, with this class's main as
		// its entry point.
		ArrayList<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-cp", System.getProperty("java.class.path"), DatabaseImportEngineTest.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// The temp dir is the working directory, so the child finds the XML initializers there and
		// resolves relative names such as letter.txt against it; stderr is merged into stdout.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// All output is read before waiting, since readAllBytes blocks until the child closes the
		// stream; waiting first could leave the child stuck on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// The child's output serves as the failure message when the status differs.
		assertEquals(status, p.exitValue(), out);
		return out;
	}

	@Test
	void storesEachFileAsARowAndReportsAMissingFile(@TempDir Path dir) throws Exception
	{
		String url = "jdbc:hsqldb:file:" + dir.resolve("db").resolve("imports");
		try (Connection c = DriverManager.getConnection(url, "SA", ""))
		{
			// Rows are synced at commit: the import exits without shutting its database engine down.
			c.createStatement().execute("SET FILES WRITE DELAY FALSE");
			c.createStatement().execute("create table scans (content varbinary(1000), prefix varchar(100), suffix varchar(20), stamp timestamp, createTime timestamp, lastUpdateTime timestamp)");
			// Shutting the database down closes its files so the child process can open the same
			// database.
			c.createStatement().execute("SHUTDOWN");
		}
		DatabaseEngineInitializer dei = new DatabaseEngineInitializer("Database Engine");
		dei.setClassName("com.brivolor.data.DatabaseEngine");
		dei.setDatabaseDriver("org.hsqldb.jdbcDriver");
		dei.setDatabaseURL(url);
		dei.setDatabaseUser("SA");
		dei.setDatabasePassword("");
		dei.setDatabaseShutdownStatement("SHUTDOWN");
		XMLEngine.writeEngineInitializer("Database Engine", dei, dir.toString());
		DatabaseImportEngineInitializer iei = new DatabaseImportEngineInitializer("Scan Import");
		iei.setClassName(DatabaseImportEngine.class.getName());
		iei.setDatabaseTableName("scans");
		iei.setDatabaseFileBytesColumn("content");
		iei.setDatabaseFileNamePrefixColumn("prefix");
		iei.setDatabaseFileNameExtensionColumn("suffix");
		iei.setDatabaseTimestampColumn("stamp");
		XMLEngine.writeEngineInitializer("Scan Import", iei, dir.toString());
		Files.write(dir.resolve("letter.txt"), "Dear clerk".getBytes());
		Files.write(dir.resolve("page.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });

		long before = System.currentTimeMillis() - 1000;
		// One file is given by a relative name and one by an absolute path; both must be imported.
		run(dir, 0, "Scan Import", "letter.txt", dir.resolve("page.png").toString());
		String out = run(dir, 1, "Scan Import", "missing.txt");
		assertTrue(out.contains("missing.txt"), out);

		try (Connection c = DriverManager.getConnection(url, "SA", ""))
		{
			// Ordering by prefix puts the letter row before the page row.
			ResultSet rs = c.createStatement().executeQuery("select content, prefix, suffix, stamp from scans order by prefix");
			assertTrue(rs.next());
			assertEquals("Dear clerk", new String(rs.getBytes(1)));
			assertEquals("letter", rs.getString(2));
			assertEquals("txt", rs.getString(3));
			assertTrue(rs.getTimestamp(4).getTime() >= before);
			assertTrue(rs.next());
			// page.png was written with seven bytes.
			assertEquals(7, rs.getBytes(1).length);
			assertEquals("page", rs.getString(2));
			assertEquals("png", rs.getString(3));
			assertFalse(rs.next(), "the missing file left no row");
			// Shutting down releases the database files before the temp dir is removed.
			c.createStatement().execute("SHUTDOWN");
		}
	}
}
