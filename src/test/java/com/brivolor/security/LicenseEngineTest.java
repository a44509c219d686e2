package com.brivolor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivolor.distributed.HyperTextTransferProtocolEngine;
import com.brivolor.distributed.HyperTextTransferProtocolEngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LicenseEngine's main commands, each in its own JVM on licence engine XML files the program wrote at
 * its first start in a temp dir; then the licence rules through LicenseEngine itself, on scratch
 * licence engines in a temp dir.  Posts go to the refusing stand-in licence server on 127.0.0.1.
 */
public class LicenseEngineTest
{
	@TempDir
	File dir;

	String oldHome;
	int exit;

	@BeforeEach
	void setUp()
	{
		oldHome = System.getProperty("user.home");
		System.setProperty("user.home", dir.getPath()); // the hidden demo file goes here
		XMLEngine.setXMLDirectory(dir.getPath());
	}

	@AfterEach
	void tearDown()
	{
		System.setProperty("user.home", oldHome);
		XMLEngine.setXMLDirectory(null);
	}

	/** Runs LicenseEngine's main in its own JVM with the temp dir as XML directory and home. */
	String run(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-Djava.awt.headless=true", "-Duser.home=" + dir.getPath(), "-cp", System.getProperty("java.class.path"),
			LicenseEngine.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		exit = p.exitValue();
		return out;
	}

	@Test
	void firstStartWritesTheXmlAndRefusesAnUnlicensedName() throws Exception
	{
		assertTrue(run("License Engine", "Console Process Engine").contains("licensed = false"));
		String xml = Files.readString(new File(dir, "License Engine.xml").toPath());
		assertTrue(xml.contains("LicenseEngineInitializer"), xml);
		assertTrue(run("-validlicense", "License Engine").contains("true"));
		assertEquals(1, exit); // as the code has it: 1 for a valid licence
	}

	@Test
	void optionsWithoutTheirArgumentsPrintTheUsage() throws Exception
	{
		for (String o : new String[] { "-showlicenses", "-mergelicenses", "-getserverkey", "-importpublickey",
			"-importauthenticationkey", "-submitlogs", "-validlicense", "-generatesitelicense" })
			assertTrue(run(o).startsWith("Usage: LicenseEngine"), o);
	}

	@Test
	void siteLicenseOnAScratchFileIsShownAndMerged() throws Exception
	{
		new File(dir, "scratch").mkdir();
		run("scratch/Site", "x");
		run("scratch/Merge", "x");
		run("-generatesitelicense", "scratch/Site", "Acme", "10", "2");
		String shown = run("-showlicenses", "scratch/Site.xml");
		assertTrue(shown.startsWith("Acme Storage Engine Site License (uses: 0, max uses: 10, max concurrent uses: 2)"), shown);
		assertTrue(run("-mergelicenses", "scratch/Site.xml", "scratch/Merge.xml").contains("Merged 1 licenses into 2 license engines."));
		assertEquals(shown, run("-showlicenses", "scratch/Merge.xml"));
	}

	@Test
	void serverKeyIsImportedAndAnUnauthenticatedKeyRefused() throws Exception
	{
		String[] keys = run("-getserverkey", "License Engine", "passcode").split("\\R");
		assertTrue(keys[0].startsWith("Server public key: "), keys[0]);
		assertTrue(keys[1].startsWith("Server private key requiring authentication: "), keys[1]);
		String pub = keys[0].substring(keys[0].indexOf(": ") + 2);
		assertTrue(run("-importpublickey", "License Engine", pub).contains("Imported public key."));
		assertTrue(Files.readString(new File(dir, "License Engine.xml").toPath()).contains(pub));
		String priv = keys[1].substring(keys[1].indexOf(": ") + 2);
		assertTrue(run("-importauthenticationkey", "License Engine", priv).contains("doesn't match"));
	}

	/** Starts the stand-in and points the register HTTP engine's setting at it. */
	Process standIn(BufferedReader[] out) throws Exception
	{
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LicenseServerStandIn.java", "0")
			.redirectErrorStream(true).start();
		out[0] = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		String first = out[0].readLine();
		String name = "Brivolor Software Register Hyper Text Transfer Protocol Engine";
		LicenseEngine.addAutoLicense(name);
		HyperTextTransferProtocolEngine http = new HyperTextTransferProtocolEngine(name);
		((HyperTextTransferProtocolEngineInitializer) http.getProperties()).setURL(first.substring(first.indexOf("http://")));
		http.saveProperties();
		http.shutDown();
		return p;
	}

	@Test
	void logsArePostedToTheStandIn() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the email dialog needs a display");
		BufferedReader[] out = new BufferedReader[1];
		Process p = standIn(out);
		try
		{
			new File(dir, "logs").mkdir();
			Files.writeString(new File(dir, "logs/a.log").toPath(), "an error");
			LicenseEngine le = new LicenseEngine(new File(dir, "Logs License Engine").getPath());
			int[] sent = { -1 };
			Thread t = new Thread(() -> { try { sent[0] = le.submitLogFile(); } catch (Exception e) { e.printStackTrace(); } });
			t.start();
			JDialog d = dialog("Submit Error Logs");
			((JTextField)find(d, JTextField.class, null)).setText("tester@127.0.0.1");
			((JButton)find(d, JButton.class, "Notify")).doClick();
			t.join(70000);
			assertTrue(sent[0] >= 1);
			assertEquals("request POST /RegisterServlet fields=[logFile1, emailaddress, licenses, env] -> refused", out[0].readLine());
		}
		finally
		{
			p.destroy();
		}
	}

	/** Waits up to 10 s for a showing dialog with that title. */
	public static JDialog dialog(String title) throws InterruptedException
	{
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle()))
					return (JDialog)w;
		return null;
	}

	public static Component find(Container c, Class<?> type, String text)
	{
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k) && (text == null || text.equals(((JButton)k).getText())))
				return k;
			if (k instanceof Container && find((Container)k, type, text) != null)
				return find((Container)k, type, text);
		}
		return null;
	}

	@Test
	void registrationRefusedByTheServerStopsTheEngine() throws Exception
	{
		BufferedReader[] out = new BufferedReader[1];
		Process p = standIn(out);
		try
		{
			String name = new File(dir, "Site License Engine").getPath();
			LicenseEngine le = new LicenseEngine(name);
			le.setLicenses(new License[] { new License("Acme SITE LICENSE") });
			le.shutDown();
			InitializeException e = assertThrows(InitializeException.class, () -> new LicenseEngine(name));
			assertTrue(e.getMessage().startsWith("Online registration failed: Refused"), e.getMessage());
			assertTrue(out[0].readLine().contains("fields=[licenses, env, version] -> refused"));
		}
		finally
		{
			p.destroy();
		}
	}

	@Test
	void autoLicenseLetsAnUnlicensedEngineStart() throws Exception
	{
		String name = "Auto Licence Test HTTP Engine";
		if (EngineRegistry.getEngine(LicenseEngine.DEFAULT_NAME) != null) // one left by another test
			EngineRegistry.getEngine(LicenseEngine.DEFAULT_NAME).shutDown();
		InitializeException e = assertThrows(InitializeException.class, () -> new HyperTextTransferProtocolEngine(name));
		assertTrue(e.getMessage().contains("is not licensed"), e.getMessage());
		LicenseEngine.addAutoLicense(name);
		try
		{
			new HyperTextTransferProtocolEngine(name).shutDown();
		}
		finally
		{
			LicenseEngine.removeAutoLicense(name);
		}
	}

	@Test
	void siteAndOemLicensesMatchByName() throws Exception
	{
		LicenseEngine le = new LicenseEngine(new File(dir, "Rules License Engine").getPath());
		le.setLicenses(new License[] { new License("Acme SITE LICENSE"), new License("The Beta site license") });
		assertTrue(le.isLicensed("Acme"));
		assertTrue(le.isLicensed("Beta"));
		assertFalse(le.isLicensed("Gamma"));
		assertTrue(le.isSiteLicensed());
		assertFalse(le.isOEMLicensed());
		le.setLicenses(new License[] { new License("OEM Partner") });
		assertTrue(le.isLicensed("Gamma"));
		assertTrue(le.isOEMLicensed());
		le.shutDown();
	}

	@Test
	void expiredDemoIsRefusedEvenWhenItsCountIsReset() throws Exception
	{
		LicenseEngine le = new LicenseEngine(new File(dir, "Demo License Engine").getPath());
		License demo = new License("DEMO");
		demo.setMaxNumberOfUses(2);
		le.setLicenses(new License[] { demo });
		assertTrue(le.isDemoLicensed());
		assertTrue(le.isLicensed("Anything"));
		le.useDemoLicense();
		le.useDemoLicense();
		assertThrows(FriendlyException.class, () -> le.useDemoLicense());
		le.setLicenses(new License[] { demo }); // stored count back to 0; the hidden count stays
		FriendlyException e = assertThrows(FriendlyException.class, () -> le.isLicensed("Anything"));
		assertTrue(e.getMessage().startsWith("The demo has expired."), e.getMessage());
		le.shutDown();
	}
}
