package com.brivolor.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivolor.data.InternalDatabaseEngine;
import com.brivolor.data.InternalDatabaseEngineInitializer;
import com.brivolor.distributed.HyperTextTransferProtocolEngine;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;

/**
 * The engine core rules, shown through the first commit's InternalDatabaseEngine.
 */
class EngineCoreTest
{
	@AfterEach
	void resetXMLDirectory()
	{
		// The XML directory is static, so it is reset to keep this temp dir out of other tests.
		XMLEngine.setXMLDirectory(null);
	}

	/**
	 * First start saves the defaults as &lt;name&gt;.xml, registers the engine (and its audit engine, which
	 * it finds again by name); a later start reads the file, an edit is picked up after the reload
	 * interval, and shutDown unregisters.
	 */
	@Test
	void settingsFileRegistryAndReload(@TempDir Path dir) throws Exception
	{
		XMLEngine.setXMLDirectory(dir.toString());
		String name = "Core Test DB";
		LicenseEngine.addAutoLicense(name);
		InternalDatabaseEngine e = new InternalDatabaseEngine(name);
		Path xml = dir.resolve(name + ".xml");
		String s = Files.readString(xml);
		assertTrue(s.contains("<className>com.brivolor.data.InternalDatabaseEngine</className>"), s);
		// 30000 ms is the default reload interval written on first start.
		assertTrue(s.contains("<initializerReloadInterval>30000</initializerReloadInterval>"), s);
		assertSame(e, EngineRegistry.getEngine(name));
		// The audit engine is registered under the engine name plus " Audit Engine".
		assertSame(EngineRegistry.getEngine(name + " Audit Engine"), e.getAuditEngine());
		assertNotNull(e.getAuditEngine());
		e.shutDown();
		assertNull(EngineRegistry.getEngine(name));

		// A 200 ms interval lets the running engine pick up the next edit well within the 5 s
		// wait.
		Files.writeString(xml, s.replace("<initializerReloadInterval>30000<", "<initializerReloadInterval>200<"));
		e = (InternalDatabaseEngine)XMLEngine.startEngineFromXML(name);
		try
		{
			assertEquals(200L, e.getProperties().getInitializerReloadInterval());
			// Edited while the engine runs, so only a reload can bring the new value in.
			Files.writeString(xml, Files.readString(xml).replace("<databaseShutdownStatement>SHUTDOWN<", "<databaseShutdownStatement>SHUTDOWN COMPACT<"));
			long end = System.currentTimeMillis() + 5000;
			while (!"SHUTDOWN COMPACT".equals(e.getDatabaseShutdownStatement()) && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertEquals("SHUTDOWN COMPACT", e.getDatabaseShutdownStatement());
		}
		finally
		{
			e.shutDown();
		}
	}

	/**
	 * With no file, the (name, xmlString) constructor takes its settings from the string and saves
	 * them; a missing XML makes startEngineFromXML say the file does not exist.
	 */
	@Test
	void xmlStringFallbackAndMissingFile(@TempDir Path dir) throws Exception
	{
		XMLEngine.setXMLDirectory(dir.toString());
		String name = "Core Test String DB";
		LicenseEngine.addAutoLicense(name);
		InternalDatabaseEngineInitializer ei = new InternalDatabaseEngineInitializer(name);
		ei.setDatabaseName("fromString");
		ei.setAuditEngineName("");
		// The temp dir has no file of this name yet, so the settings come from the string and are
		// then saved.
		InternalDatabaseEngine e = new InternalDatabaseEngine(name, XMLUtility.encode(ei));
		try
		{
			assertEquals("fromString", e.getDatabaseName());
			assertTrue(Files.readString(dir.resolve(name + ".xml")).contains("<databaseName>fromString</databaseName>"));
		}
		finally
		{
			e.shutDown();
		}
		InitializeException ie = assertThrows(InitializeException.class, () -> XMLEngine.startEngineFromXML("No Such Engine"));
		// Greater than 0 means the message has text before "does not exist.".
		assertTrue(ie.getMessage().indexOf("does not exist.") > 0, ie.getMessage());
	}

	/**
	 * A start refused for want of a licence leaves a running engine of that name registered.
	 */
	@Test
	void refusedStartKeepsTheRunningEngineRegistered(@TempDir Path dir) throws Exception
	{
		XMLEngine.setXMLDirectory(dir.toString());
		String name = "Core Test Refused HTTP Engine";
		LicenseEngine.addAutoLicense(name);
		HyperTextTransferProtocolEngine e = new HyperTextTransferProtocolEngine(name);
		try
		{
			// Removed only after the first engine started, so only the second start is refused.
			LicenseEngine.removeAutoLicense(name);
			InitializeException ie = assertThrows(InitializeException.class, () -> new HyperTextTransferProtocolEngine(name));
			assertTrue(ie.getMessage().contains("is not licensed"), ie.getMessage());
			assertSame(e, EngineRegistry.getEngine(name));
		}
		finally
		{
			e.shutDown();
		}
	}
}
