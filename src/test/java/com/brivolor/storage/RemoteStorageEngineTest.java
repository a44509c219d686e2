/*
 * Runs RemoteStorageEngine against two local servers: a separate Java process started from a
 * source file with a fixed login, and an in-process socket that replays canned SOAP replies. Each
 * test starts a server and builds an engine pointed at its port. In finally blocks it shuts the
 * engine down and destroys the process, so no server outlives its test. Engine names carry a
 * random UUID so engines from different tests never share a name.
 */
package com.brivolor.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.data.StringId;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.SerialUtility;
import com.brivolor.security.LicenseEngineTest;

import java.awt.GraphicsEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class RemoteStorageEngineTest
{
	/** Starts stubs/StorageWebServiceStandIn.java on 127.0.0.1 and returns its port. */
	static Process startStandIn(String login, String password) throws Exception
	{
		// Uses the running JDK's java launcher with the test classpath in source-file mode; the
		// port argument is 0 and the real port is read back from the output by port().
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-cp", System.getProperty("java.class.path"), "stubs/StorageWebServiceStandIn.java", "0", login, password);
		// With stderr merged into stdout, one stream carries all output and port() skips any error
		// lines before the marker.
		pb.redirectErrorStream(true);
		return pb.start();
	}

	/** Reads the stand-in's output up to its "listening on" line and returns the port. */
	static int port(Process p) throws Exception
	{
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = out.readLine();
		// If the process exits before printing the marker, readLine returns null and the assertion
		// below fails.
		while (line != null && !line.startsWith("listening on"))
		{
			line = out.readLine();
		}
		assertTrue(line != null && line.startsWith("listening on 127.0.0.1:"), line);
		// A line ending in ":51234" yields 51234.
		return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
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
			int port = port(p);

			// The fixed seed gives the same 5000 bytes on every run.
			byte[] content = new byte[5000];
			new java.util.Random(7).nextBytes(content);
			File f = dir.resolve("scan 1.bin").toFile();
			Files.write(f.toPath(), content);

			good = engine(port, "s3cret");
			assertArrayEquals(new String[] { "scan 1.bin" }, good.importFiles(new String[] { f.getPath() }));
			String[] ids = good.getRemoteFileIds();
			assertEquals(1, ids.length);
			// 36 is the length of a hyphenated UUID string.
			assertEquals(36, ids[0].length());
			assertEquals(5000, good.getRemoteFileSize(ids[0]));
			assertArrayEquals(content, good.getRemoteFileBytes(ids[0]));

			bad = engine(port, "wrong");
			// Lambdas need an effectively final variable, which bad is not.
			RemoteStorageEngine b = bad;
			DataResourceException refused = assertThrows(DataResourceException.class, () -> b.getRemoteFileIds());
			assertTrue(refused.getMessage().contains("not valid"), refused.getMessage());
			assertThrows(DataResourceException.class, () -> b.importFiles(new String[] { f.getPath() }));
			// The good login still sees exactly one file, so the refused import stored nothing.
			assertEquals(1, good.getRemoteFileIds().length, "nothing was stored for the refused login");
		}
		finally
		{
			if (good != null) good.shutDown();
			if (bad != null) bad.shutDown();
			p.destroy();
		}
	}

	/** Answers one SOAP call a value, in turn, with the Connection header before the others. */
	private static ServerSocket service(String... values) throws Exception
	{
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			for (String v : values)
			{
				try (Socket so = ss.accept())
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream(), StandardCharsets.UTF_8));
					// Skips the request headers up to the blank line; the SOAP body is then read
					// as the next single line.
					while (in.readLine().length() > 0) { }
					// Takes the operation name from the wrapper element, so "<axis2wrapped:foo
					// ..." becomes "foo" and the reply is shaped as fooResponse/fooReturn.
					String op = in.readLine().replaceAll(".*<axis2wrapped:(\\w+) .*", "$1");
					String env = "<Envelope><Body><" + op + "Response><" + op + "Return>" + v + "</" + op + "Return></" + op + "Response></Body></Envelope>";
					// The chunk size is the hex length of env, which matches its byte count
					// because the envelope is ASCII.
					so.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nTransfer-Encoding: chunked\r\nContent-Type: text/xml\r\n\r\n"
						+ Integer.toHexString(env.length()) + "\r\n" + env + "\r\n0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				}
				catch (Exception e)
				{
					// Any failure, including the socket closing when the test ends, stops the
					// thread.
					return;
				}
			}
		}).start();
		return ss;
	}

	@Test
	@Timeout(60)
	void readsFolderChildrenWhateverTheHeaderOrderAndNoOtherClasses() throws Exception
	{
		HierarchyObject[] children = { new HierarchyObject(new StringId("f1"), "Scans") };
		String good = Base64.getEncoder().encodeToString(SerialUtility.serialize(children));
		// A serialized ArrayList is the kind of payload the engine should refuse to read as folder
		// children.
		String other = Base64.getEncoder().encodeToString(SerialUtility.serialize(new java.util.ArrayList<String>()));
		// Replies are served in order: "true" to the first call, then the children, then the
		// ArrayList.
		try (ServerSocket ss = service("true", good, other))
		{
			RemoteStorageEngine rse = engine(ss.getLocalPort(), "pw");
			try
			{
				assertEquals("Scans", rse.getRemoteFolderChildren("root")[0].getName());
				DataResourceException e = assertThrows(DataResourceException.class, () -> rse.getRemoteFolderChildren("root"));
				// The refused class must surface as InvalidClassException wrapped in
				// DataResourceException.
				assertTrue(e.getCause() instanceof java.io.InvalidClassException, String.valueOf(e.getCause()));
			}
			finally
			{
				rse.shutDown();
			}
		}
	}

	@Test
	@Timeout(60)
	void downloadsFilesInPiecesAndStopsAtTheEnd(@TempDir Path dir) throws Exception
	{
		Process p = startStandIn("clerk", "s3cret");
		RemoteStorageEngine rse = null;
		try
		{
			rse = engine(port(p), "s3cret");
			File empty = dir.resolve("empty.bin").toFile();
			empty.createNewFile();
			File f = dir.resolve("scan.bin").toFile();
			Files.write(f.toPath(), new byte[] { 1, 2, 3 });
			// The empty file is imported first, and the checks below expect the ids to come back
			// in that order.
			rse.importFiles(new String[] { empty.getPath(), f.getPath() });
			String[] ids = rse.getRemoteFileIds();
			// A zero-length file must give an empty array.
			assertEquals(0, rse.getRemoteFileBytesInPieces(ids[0]).length);
			assertArrayEquals(new byte[] { 1, 2, 3 }, rse.getRemoteFileBytesInPieces(ids[1]));
		}
		finally
		{
			if (rse != null) rse.shutDown();
			p.destroy();
		}
	}

	@Test
	@Timeout(60)
	void aPasswordTypedInTheSettingsDialogIsEncryptedBeforeTheFirstImport(@TempDir Path dir) throws Exception
	{
		// The dialog cannot open without a display, so the test is skipped there.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the settings dialog needs a display");
		Process p = startStandIn("clerk", "typed pw");
		RemoteStorageEngine rse = null;
		try
		{
			RemoteStorageEngineInitializer ri = new RemoteStorageEngineInitializer();
			ri.setHost("127.0.0.1:" + port(p));
			ri.setLoginId("clerk");
			ri.setShowGUI(true);
			ri.setGUIClassName(RemoteStorageEnginePanel.class.getName());
			// The settings are saved as XML in dir, and the engine is then built from that path.
			// The saved file is read back below.
			XMLEngine.writeEngineInitializer("Dialog Storage", ri, dir.toString());
			RemoteStorageEngine e = rse = new RemoteStorageEngine(dir.resolve("Dialog Storage").toString());
			File f = dir.resolve("scan.bin").toFile();
			Files.write(f.toPath(), new byte[] { 1, 2, 3 });
			Object[] result = new Object[1];
			// The import runs on its own thread because it waits until the settings dialog is
			// answered. result holds either the return value or the exception, so the assertion
			// message shows which one came back.
			Thread t = new Thread(() -> { try { result[0] = e.importFiles(new String[] { f.getPath() }); } catch (Exception x) { result[0] = x; } });
			t.start();
			JDialog d = LicenseEngineTest.dialog("Remote Storage Engine Settings");
			((JPasswordField) LicenseEngineTest.find(d, JPasswordField.class, null)).setText("typed pw");
			((JButton) LicenseEngineTest.find(d, JButton.class, "OK")).doClick();
			// The bounded join keeps a stuck dialog from hanging the test.
			t.join(30000);
			assertArrayEquals(new String[] { "scan.bin" }, (Object[]) result[0], String.valueOf(result[0]));
			String xml = Files.readString(dir.resolve("Dialog Storage.xml"));
			// The saved XML must have a password element that does not contain the typed text, so
			// the password was stored encrypted.
			assertTrue(xml.contains("<password>") && !xml.contains("typed pw"), xml);
		}
		finally
		{
			if (rse != null) rse.shutDown();
			p.destroy();
		}
	}
}
