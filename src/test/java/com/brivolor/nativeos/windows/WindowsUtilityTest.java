package com.brivolor.nativeos.windows;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.brivolor.exception.NativeException;
import com.brivolor.io.FileUtility;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class WindowsUtilityTest
{
	@Test
	void nativeLoadersFailWithTheirOwnNativeException()
	{
		String os = System.getProperty("os.name");
		assumeFalse(os.toLowerCase().startsWith("windows"));
		NativeException e = assertThrows(NativeException.class, () -> WindowsUtility.loadDllFromResource("/native/windows/32/", "es_windows_utility.dll"));
		assertEquals("The native library is not compatible with this os.", e.getMessage());
		e = assertThrows(NativeException.class, () -> WIA.loadDllFromResource("/native/windows/32/", "es_wia.dll"));
		assertEquals("The native library is not compatible with this os.", e.getMessage());
		assertNull(WindowsUtility.getTempDirectory());

		// As on a Windows without the libraries: the load reports the missing file, the temp
		// directory falls back to the portable one
		System.setProperty("os.name", "Windows 10");
		try
		{
			e = assertThrows(NativeException.class, () -> WIA.loadDllFromResource("native/windows/64", "es_wia.dll"));
			assertTrue(e.getMessage().startsWith("Could not find the native library "), e.getMessage());
			assertEquals(FileUtility.getTempDirectory(), WIA.getTempDirectory());
		}
		finally
		{
			System.setProperty("os.name", os);
		}
	}

	@Test
	@Timeout(30)
	void findsAndKillsAProcessByName(@TempDir Path tmp) throws Exception
	{
		Path sleep = Files.copy(Path.of("/bin/sleep"), tmp.resolve("mac-sleep-" + System.nanoTime()));
		String name = sleep.getFileName().toString();
		Process p = new ProcessBuilder(sleep.toString(), "30").start();
		try
		{
			assertEquals(p.pid(), WindowsUtility.findProcess(name.toUpperCase()));
			WindowsUtility.killProcess(name);
			p.waitFor();
			assertFalse(WindowsUtility.isProcessRunning(name));
		}
		finally
		{
			p.destroyForcibly();
		}
	}
}
