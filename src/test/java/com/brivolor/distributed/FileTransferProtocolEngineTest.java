/*
 * Runs FileTransferProtocolEngine against the FTP and SFTP servers that FileTransferServers starts
 * over the temporary ftp and sftp folders, so every remote file can be checked directly on disk.
 * Setup also points user.home at a temporary home folder and the engine XML directory at a
 * temporary xml folder, and teardown stops the servers and puts both settings back. Most tests
 * write an initializer XML with the server's port and login, add an auto licence, build the engine
 * by name and shut it down in finally. The send and receive tests instead launch a child JVM in a
 * folder holding its own copy of the XML.
 */
package com.brivolor.distributed;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.security.LicenseEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FileTransferProtocolEngine against Apache FtpServer and Apache MINA SSHD (SFTP) on 127.0.0.1.
 */
class FileTransferProtocolEngineTest
{
	/**
	 * A static TempDir is shared by every test in the class, so folders made through mk outlive a
	 * single test and each test uses its own names.
	 */
	@TempDir
	static Path dir;
	static FileTransferServers servers;
	static File ftpRoot, sftpRoot, home;
	static String userHome;

	@BeforeAll
	static void start() throws Exception
	{
		ftpRoot = mk("ftp");
		sftpRoot = mk("sftp");
		home = mk("home");
		servers = new FileTransferServers(ftpRoot, sftpRoot, home);
		userHome = System.getProperty("user.home");
		// The original value is kept in userHome so that stop can put it back after all tests.
		System.setProperty("user.home", home.getPath());
		XMLEngine.setXMLDirectory(mk("xml").getPath());
	}

	@AfterAll
	static void stop() throws Exception
	{
		servers.stop();
		XMLEngine.setXMLDirectory(null);
		System.setProperty("user.home", userHome);
	}

	static File mk(String name)
	{
		File f = dir.resolve(name).toFile();
		// mkdirs returns false when the folder is already there, which is ignored so mk can be
		// called again for the same name.
		f.mkdirs();
		return f;
	}

	/**
	 * Writes the engine's XML into outputDir, with the password in plain text as a user enters it.
	 */
	static void writeSettings(String name, boolean sftp, String outputDir) throws Exception
	{
		FileTransferProtocolEngineInitializer ei = new FileTransferProtocolEngineInitializer(name);
		ei.setClassName(FileTransferProtocolEngine.class.getName());
		ei.setRemoteHostName("127.0.0.1");
		// The initializer keeps the port as a short, so the int port is cast.
		ei.setRemotePort((short) (sftp ? servers.sftpPort : servers.ftpPort));
		ei.setLoginId(FileTransferServers.LOGIN);
		ei.setPassword(FileTransferServers.PASSWORD);
		ei.setUseSFTP(sftp);
		XMLEngine.writeEngineInitializer(name, ei, outputDir);
	}

	static FileTransferProtocolEngine engine(String name, boolean sftp) throws Exception
	{
		// The engine constructor below gets only the name, so its settings come from the XML file
		// written here into the shared XML directory.
		writeSettings(name, sftp, XMLEngine.getXMLDirectory());
		LicenseEngine.addAutoLicense(name);
		return new FileTransferProtocolEngine(name);
	}

	/**
	 * Runs the engine's main in its own JVM in folder cwd, behind the code's auto licence.
	 */
	static String runMain(File cwd, String... args) throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Five fixed entries (java binary, the user.home setting, -cp, this JVM's class path, the
		// main class) fill indexes 0 to 4, and the caller's arguments follow from index 5.
		String[] cmd = new String[5 + args.length];
		System.arraycopy(new String[] { java, "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
				FileTransferServers.class.getName() }, 0, cmd, 0, 5);
		System.arraycopy(args, 0, cmd, 5, args.length);
		File log = new File(cwd, "main.log");
		// The child runs with cwd as its working folder, so relative file names and the XML
		// written there resolve against it; its error output is merged into main.log, whose text
		// is returned.
		Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).redirectOutput(log).start();
		// waitFor returns false if the child is still running after 60 seconds, which fails the
		// test with this message.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "main did not end");
		return Files.readString(log.toPath());
	}

	void sendAndReceive(String name, boolean sftp, File root) throws Exception
	{
		// Separate out and in folders keep the uploaded originals apart from the downloaded
		// copies, so a download cannot pass by finding the source file.
		File out = mk(name + " out"), in = mk(name + " in");
		writeSettings(name, sftp, out.getPath());
		writeSettings(name, sftp, in.getPath());
		byte[] one = new byte[5000];
		// Seed 1 gives the same 5000 bytes on every run; that length is what the download log line
		// is checked for below.
		new Random(1).nextBytes(one);
		byte[] two = "second file\n".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(out, "one.bin").toPath(), one);
		Files.write(new File(out, "two.txt").toPath(), two);

		// The uploads must show up byte for byte in the server's root folder.
		runMain(out, name, "send", "one.bin", "two.txt");
		assertArrayEquals(one, Files.readAllBytes(new File(root, "one.bin").toPath()));
		assertArrayEquals(two, Files.readAllBytes(new File(root, "two.txt").toPath()));

		// missing.txt is not on the server: the two other files must still arrive, and the failure
		// text differs between FTP and SFTP.
		String log = runMain(in, name, "receive", "one.bin", "two.txt", "missing.txt");
		assertArrayEquals(one, Files.readAllBytes(new File(in, "one.bin").toPath()));
		assertArrayEquals(two, Files.readAllBytes(new File(in, "two.txt").toPath()));
		assertTrue(log.contains("Downloaded 5000 bytes."), log);
		assertTrue(log.contains(sftp ? "SFTP failed when trying to download 'missing.txt'"
				: "No such file called 'missing.txt' exists"), log);
		assertFalse(new File(in, "missing.txt").exists());
	}

	@Test
	void mainSendsAndReceivesOverFTP() throws Exception
	{
		sendAndReceive("FTP Engine", false, ftpRoot);
	}

	@Test
	void mainSendsAndReceivesOverSFTP() throws Exception
	{
		sendAndReceive("SFTP Engine", true, sftpRoot);
	}

	@Test
	void firstStartEncryptsThePasswordOnce() throws Exception
	{
		FileTransferProtocolEngine e = engine("Password Engine", false);
		Path xml = new File(XMLEngine.getXMLDirectory(), "Password Engine.xml").toPath();
		String first = Files.readString(xml);
		assertTrue(first.contains("<password>"), first);
		// After the first start the XML holds a password element but not the plain text written by
		// writeSettings, so the engine has rewritten it.
		assertFalse(first.contains(FileTransferServers.PASSWORD), first);
		// the stored password still logs in
		Files.write(new File(ftpRoot, "pw.txt").toPath(), new byte[7]);
		// The server answering a length of 7 shows that a login with the stored password still
		// works.
		assertEquals(7, e.getFileLength("pw.txt"));
		e.shutDown();
		LicenseEngine.addAutoLicense("Password Engine");
		// A second start from the already encrypted XML must leave the file exactly as it was, so
		// the password is not encrypted again.
		new FileTransferProtocolEngine("Password Engine").shutDown();
		assertEquals(first, Files.readString(xml));
	}

	@Test
	void operationsActOnTheServersFiles() throws Exception
	{
		File ops = new File(ftpRoot, "ops");
		new File(ops, "d").mkdirs();
		Files.write(new File(ops, "a.txt").toPath(), "abc".getBytes(StandardCharsets.UTF_8));
		FileTransferProtocolEngine e = engine("Ops Engine", false);
		try
		{
			assertEquals(3, e.getFileLength("ops/a.txt"));
			assertArrayEquals(new String[] { "d" }, e.getDirectoryNames("ops"));
			e.moveFile("ops/a.txt", "ops/d/b.txt");
			assertFalse(new File(ops, "a.txt").exists());
			assertEquals("abc", Files.readString(new File(ops, "d/b.txt").toPath()));
			e.deleteFile("ops/d/b.txt");
			assertFalse(new File(ops, "d/b.txt").exists());
			e.sendFile("ops/d/s.txt", new ByteArrayInputStream("sent".getBytes(StandardCharsets.UTF_8)));
			assertEquals("sent", Files.readString(new File(ops, "d/s.txt").toPath()));
			// every call has closed its connection
			int open = 0;
			// Polls up to 50 times, 100 ms apart, because the server's count of open connections
			// can drop a moment after the client closes.
			for (int i = 0; i < 50; i++)
			{
				open = ((DefaultFtpServer) servers.ftp).getServerContext().getFtpStatistics().getCurrentConnectionNumber();
				if (open == 0)
					break;
				Thread.sleep(100);
			}
			assertEquals(0, open);
		}
		finally
		{
			e.shutDown();
		}
	}

	@Test
	void sftpOperationsActOnTheServersFiles() throws Exception
	{
		new File(sftpRoot, "list/sub1/sub2").mkdirs();
		Files.write(new File(sftpRoot, "list/f.txt").toPath(), new byte[1]);
		FileTransferProtocolEngine e = engine("SFTP Ops Engine", true);
		try
		{
			e.sendFile("bare.txt", "b".getBytes(StandardCharsets.UTF_8));
			assertEquals("b", Files.readString(new File(sftpRoot, "bare.txt").toPath()));
			e.sendFile("bare2.txt", new ByteArrayInputStream("s".getBytes(StandardCharsets.UTF_8)));
			assertEquals("s", Files.readString(new File(sftpRoot, "bare2.txt").toPath()));
			// With the recursive flag both sub1 and the nested sub2 match sub*, and the names come
			// back as absolute paths.
			assertArrayEquals(new String[] { "/list/sub1", "/list/sub1/sub2" }, e.getDirectoryNames("list", "sub*", true));
			// Asking for the path names of a plain file rather than a folder fails on SFTP with
			// this message.
			String m = assertThrows(DataResourceException.class, () -> e.getPathNames("list/f.txt")).getMessage();
			assertTrue(m.startsWith("SFTP failed when trying to get a list of files"), m);
		}
		finally
		{
			e.shutDown();
		}
	}

	@Test
	void sendFilesNumbersRemoteNamesAndCallRemoteUploadsThePacket() throws Exception
	{
		File local = mk("numbered");
		Files.write(new File(local, "x.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
		FileTransferProtocolEngine e = engine("Numbering Engine", false);
		try
		{
			e.setRemoteDirectory("num");
			e.setRemoteFileName("out.txt");
			e.setUseRemoteFileName(true);
			e.setDetectExistingRemoteFileNames(true);
			new File(ftpRoot, "num").mkdirs();
			// 1_out.txt already exists, so with detection on the upload of out.txt must take the
			// next number and land as 2_out.txt.
			Files.write(new File(ftpRoot, "num/1_out.txt").toPath(), new byte[1]);
			e.sendFile(new File(local, "x.txt").getPath());
			assertEquals("x", Files.readString(new File(ftpRoot, "num/2_out.txt").toPath()));

			e.setRemoteFileName("packet.ser");
			DispatchPacket dp = new DispatchPacket();
			// For this engine callRemote uploads the serialized packet under the remote file name
			// and returns the same packet object, not a reply.
			assertSame(dp, e.callRemote(dp));
			Object o = com.brivolor.io.SerialUtility.deserialize(Files.readAllBytes(new File(ftpRoot, "num/packet.ser").toPath()));
			assertTrue(o instanceof DispatchPacket);
			// A download joins the remote directory and the name with a separator.
			assertArrayEquals(Files.readAllBytes(new File(ftpRoot, "num/packet.ser").toPath()), e.getFile("packet.ser"));
		}
		finally
		{
			e.shutDown();
		}
	}

	@Test
	void errorPaths() throws Exception
	{
		FileTransferProtocolEngine e = engine("Error Engine", false);
		try
		{
			String m = assertThrows(DataResourceException.class, () -> e.deleteFile("gone.txt")).getMessage();
			assertTrue(m.contains("No such file called 'gone.txt' exists."), m);
			m = assertThrows(DataResourceException.class, () -> e.sendFiles(new String[] { "no/such/local.txt" })).getMessage();
			assertEquals("The file named 'no/such/local.txt' could not be read.", m);
			assertThrows(DataResourceException.class, () -> e.moveFile("", "b.txt"));
			assertThrows(DataResourceException.class, () -> e.sendFile("b.txt", (byte[]) null));
			// No remote file name has been set on this engine, and callRemote fails with the file
			// name message.
			m = assertThrows(DataResourceException.class, () -> e.callRemote(new DispatchPacket())).getMessage();
			assertTrue(m.startsWith("A valid filename must be supplied"), m);
			assertThrows(DataResourceException.class, () -> e.getFileDate("gone.txt"));
			e.setRemotePort((short) 1);
			m = assertThrows(DataResourceException.class, () -> e.getFile("one.bin")).getMessage();
			assertTrue(m.startsWith("FTP failed when trying to download"), m);
		}
		finally
		{
			e.shutDown();
		}
	}
}
