package com.brivolor.installer.printer;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Applies to each test. The installer runs are limited to 10 s each by runInstaller.
 */
@Timeout(120)
public class MacOSXPrinterDriverRegistrationTest
{
	@TempDir
	Path tmp;

	/**
	 * Runs an installer's main in its own headless JVM (dialogs become log lines), with the
	 * Applications folder at tmp/apps through stubs/macosx/FileManager.java and stubs/macosx first on
	 * PATH (sudo, launchctl recording into tmp/launchctl.log). Returns its output.
	 */
	public static String runInstaller(Class<?> installer, Path tmp) throws Exception
	{
		String standIn = tmp.resolve("stand-in").toString();
		// The compiler returns 0 on success. Its classes go first on the class path, ahead of the
		// test classes.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", standIn, "stubs/macosx/FileManager.java"));
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
			"-Dapple.folder.1634758771=" + tmp.resolve("apps"), "-cp", standIn + File.pathSeparator + System.getProperty("java.class.path"),
			installer.getName()).redirectErrorStream(true);
		// Puts the sudo and launchctl in stubs/macosx ahead of the system ones.
		pb.environment().put("PATH", new File("stubs/macosx").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("LAUNCHCTL_LOG", tmp.resolve("launchctl.log").toString());
		Process p = pb.start();
		try
		{
			// All output is read before waiting so the child cannot block on a full pipe. After
			// that it has 10 s to exit.
			String out = new String(p.getInputStream().readAllBytes());
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
			return out;
		}
		finally
		{
			// Also ends a child that did not exit in time.
			p.destroyForcibly();
		}
	}

	private Path driverLicenceFile(String folder) throws IOException
	{
		Path res = Files.createDirectories(tmp.resolve(folder + "/es_image_printer_driver/ES Image Printer Driver.app/Contents/Resources"));
		// "<old/>" makes it visible whether the installer replaced the file.
		return Files.writeString(res.resolve("License Engine.xml"), "<old/>");
	}

	@Test
	void copiesBundledLicenceFileIntoTheDriverBundle() throws Exception
	{
		// This test puts the bundle under apps/Utilities, the next one directly under apps.
		Path licence = driverLicenceFile("apps/Utilities");
		String out = runInstaller(MacOSXPrinterDriverRegistration.class, tmp);
		assertTrue(out.contains("ES Image Printer Driver Registration: Registration is complete!"), out);
		assertTrue(Files.readString(licence).startsWith("<com.brivolor.security.LicenseEngineInitializer>"));
	}

	@Test
	void unwritableLicenceFileGivesTheWarningFirst() throws Exception
	{
		File licence = driverLicenceFile("apps").toFile();
		licence.setWritable(false);
		// root ignores the file mode; the immutable flag stops it
		boolean immutable = licence.canWrite() && new ProcessBuilder("chattr", "+i", licence.getPath()).start().waitFor() == 0;
		try
		{
			// Skipped where even chattr could not make the file unwritable.
			assumeFalse(licence.canWrite());
			String out = runInstaller(MacOSXPrinterDriverRegistration.class, tmp);
			int warning = out.indexOf("Problem with Registration: WARNING: May not have write permission");
			// The warning must come before the error message.
			assertTrue(warning >= 0 && out.indexOf("An error occurred in the Mac OS X ES Image Printer Driver Registration") > warning, out);
			assertFalse(out.contains("Registration is complete!"));
		}
		finally
		{
			// An immutable file would stop the temp dir from being deleted.
			if (immutable)
				new ProcessBuilder("chattr", "-i", licence.getPath()).start().waitFor();
		}
	}
}
