/*
 * Exercises the licence proxy across two JVMs on the loopback address. start finds a free port,
 * has generateLicenseProxyXMLFiles write a client and a server XML set into the temporary folder,
 * starts the licence server script under stubs and points the two server register XML files at its
 * URL. It then launches ProxyServerLauncher in a child JVM inside the server folder and polls the
 * port until it accepts. The tests drive a client NetworkEngine and LargeBufferProtocolEngine
 * links in this JVM against that proxy, and stop shuts down the client engine and destroys both
 * processes.
 */
package com.brivolor.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.security.License;
import com.brivolor.security.LicenseEngine;
import com.brivolor.security.LicenseEngineInitializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence proxy on 127.0.0.1: the XML files generateLicenseProxyXMLFiles writes, NetworkProxyEngine's
 * main in a second JVM with the server files, and a client NetworkEngine in this JVM with the client
 * files.  The register URL of the server is pointed at the stand-in licence server, which refuses.
 */
class NetworkProxyEngineTest
{
	static final String REGISTER = "Brivolor Software Proxy Register Hyper Text Transfer Protocol Engine";

	@TempDir
	static File dir;
	static Process standIn, server;
	static BufferedReader standInOut;
	static String registerUrl;

	@BeforeAll
	static void start() throws Exception
	{
		int port;
		// Opening a socket on port 0 and closing it yields a port that was free, which the
		// generated XML names as the proxy port.
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
		{
			port = ss.getLocalPort();
		}
		NetworkProxyEngine.generateLicenseProxyXMLFiles(new LicenseEngineInitializer("License Engine"), "127.0.0.1", port, dir.getPath());

		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		standIn = new ProcessBuilder(java, "stubs/LicenseServerStandIn.java", "0").redirectErrorStream(true).start();
		standInOut = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
		String first = standInOut.readLine();
		registerUrl = first.substring(first.indexOf("http://"));
		File serverDir = new File(dir, "server");
		for (String n : new String[] { REGISTER, "Brivolor Software Register Hyper Text Transfer Protocol Engine" })
		{
			Path p = new File(serverDir, n + ".xml").toPath();
			// Both server register XML files get registerUrl in place of their default register
			// URL, so registration posts from the server JVM reach the local licence server.
			Files.writeString(p, Files.readString(p).replace("http://www.vendor.example/RegisterServlet", registerUrl));
		}

		// The child runs in serverDir so it loads the server XML set; headless mode keeps it off
		// any display, and its output goes to server.log, which the failure message below quotes.
		server = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
			ProxyServerLauncher.class.getName(), "Server Proxy Network Engine")
			.directory(serverDir).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
		// Polls the proxy port every 200 ms for up to 30 seconds, failing early if the child
		// process has already exited.
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			try (Socket s = new Socket("127.0.0.1", port))
			{
				break;
			}
			catch (java.io.IOException e)
			{
				assertTrue(System.currentTimeMillis() < end && server.isAlive(), "The proxy does not listen: " + Files.readString(new File(dir, "server.log").toPath()));
				Thread.sleep(200);
			}
		}

		// This JVM reads the client XML set from now on, and the auto licence lets the client's
		// link engine start.
		XMLEngine.setXMLDirectory(new File(dir, "client").getPath());
		LicenseEngine.addAutoLicense("Large Buffer Protocol Engine");
	}

	/** The client network engine, started from its XML when it is not running. */
	static NetworkEngine client() throws Exception
	{
		DistributedEngine.startNetworkEngine("Client Network Engine");
		return NetworkEngine.getNetworkEngine("Client Network Engine");
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Each lookup can be null, for instance after the licence test has shut the client network
		// engine down.
		if (EngineRegistry.getEngine("Client Network Engine") != null)
			EngineRegistry.getEngine("Client Network Engine").shutDown();
		if (server != null)
			server.destroy();
		if (standIn != null)
			standIn.destroy();
	}

	@Test
	void generatesClientAndServerFiles()
	{
		// The client set holds no register engines; the server set adds the two register HTTP
		// engines.
		assertEquals(new TreeSet<>(Arrays.asList("License Engine.xml", "Client Network Engine.xml", "Client Proxy Network Engine.xml",
			"Client Large Buffer Protocol Engine.xml", "Client Proxy Large Buffer Protocol Engine.xml")),
			new TreeSet<>(Arrays.asList(new File(dir, "client").list())));
		assertEquals(new TreeSet<>(Arrays.asList("License Engine.xml", "Server Network Engine.xml", "Server Proxy Network Engine.xml",
			"Server Large Buffer Protocol Engine.xml", REGISTER + ".xml", "Brivolor Software Register Hyper Text Transfer Protocol Engine.xml")),
			new TreeSet<>(Arrays.asList(new File(dir, "server").list())));
	}

	@Test
	void callReachesEngineBehindSecondNetworkEngine() throws Exception
	{
		// The register engine runs only in the server JVM; its URL comes back.
		NetworkEngine client = client();
		// The result equals registerUrl only because the call ran in the server JVM, whose
		// register XML was rewritten in start.
		assertEquals(registerUrl, client.callNetworkProxy(REGISTER, null, "getURL", null));
		// An engine that exists nowhere gives the error of the remote side.
		DataResourceException e = assertThrows(DataResourceException.class,
			() -> client.callNetworkProxy("No Such Engine", null, "noSuchMethod", new Serializable[0]));
		assertTrue(e.getMessage().contains("No Such Engine"), e.getMessage());
	}

	/** Starts a link named name that listens on a free loopback port, and returns the port. */
	static int listeningLink(String name) throws Exception
	{
		int port;
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
		{
			port = ss.getLocalPort();
		}
		LargeBufferProtocolEngineInitializer ei = new LargeBufferProtocolEngineInitializer(name);
		ei.setListenOnStartup(true);
		// The port is stored as a short; LargeBufferProtocolEngine reads it back unsigned, so
		// ports above 32767 still work.
		ei.setPort((short) port);
		// With listenOnStartup set, construction opens the server socket, so the port accepts as
		// soon as this returns; the engine is later reached by name through EngineRegistry.
		new LargeBufferProtocolEngine(name, ei);
		return port;
	}

	@Test
	void aListeningLinkStopsListeningOnShutDown() throws Exception
	{
		int port = listeningLink("Listening Test Link");
		// The connection succeeds while the link listens; after shutDown closes the server socket
		// the same port refuses.
		new Socket("127.0.0.1", port).close();
		EngineRegistry.getEngine("Listening Test Link").shutDown();
		assertThrows(java.net.ConnectException.class, () -> new Socket("127.0.0.1", port));
	}

	@Test
	void aListeningLinkReadsNoPacketWithAForeignClass() throws Exception
	{
		LargeBufferProtocolEngineInitializer ci = new LargeBufferProtocolEngineInitializer("Calling Test Link");
		ci.setRemoteHostName("127.0.0.1");
		ci.setRemotePort(listeningLink("Reading Test Link"));
		LargeBufferProtocolEngine caller = new LargeBufferProtocolEngine("Calling Test Link", ci);
		// A packet holding a class that is neither the project's nor the JDK's is not read.
		DispatchPacket foreign = new DispatchPacket();
		// javax.management.Attribute matches neither com.brivolor.** nor java.** in the listener's
		// class filter, so the listener cannot read the packet, logs the error and closes the
		// socket without a reply.
		foreign.setArguments(new Serializable[] { new javax.management.Attribute("a", 1) });
		// The caller's readObject then hits the end of the stream, and callRemote turns that
		// IOException into a DataResourceException.
		assertThrows(DataResourceException.class, () -> caller.callRemote(foreign));
		caller.shutDown();
		EngineRegistry.getEngine("Reading Test Link").shutDown();
	}

	@Test
	void clientLicenceEngineRegistersThroughItsNetworkEngineAndTheProxy() throws Exception
	{
		// The licence engine starts its network engine from the client XML itself.
		if (EngineRegistry.getEngine("Client Network Engine") != null)
			EngineRegistry.getEngine("Client Network Engine").shutDown();
		// The client's own register URL must be set, but nothing listens there: the post goes through the proxy.
		String name = "Brivolor Software Register Hyper Text Transfer Protocol Engine";
		LicenseEngine.addAutoLicense(name);
		HyperTextTransferProtocolEngine http = new HyperTextTransferProtocolEngine(name);
		((HyperTextTransferProtocolEngineInitializer) http.getProperties()).setURL("http://127.0.0.1:9/RegisterServlet");
		http.saveProperties();
		http.shutDown();
		LicenseEngine le = new LicenseEngine("License Engine");
		// Storing a licence and starting the licence engine again makes it register online, which
		// the licence server refuses, so the constructor throws.
		le.setLicenses(new License[] { new License("Acme SITE LICENSE") });
		le.shutDown();
		InitializeException e = assertThrows(InitializeException.class, () -> new LicenseEngine("License Engine"));
		assertTrue(e.getMessage().startsWith("Online registration failed: Refused:"), e.getMessage());
		// The licence server prints one line per request; this checks that it received a single
		// POST to /RegisterServlet carrying exactly these three fields.
		assertEquals("request POST /RegisterServlet fields=[licenses, env, version] -> refused", standInOut.readLine());
	}
}
