package com.brivolor.installer.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.installer.printer.MacOSXPrinterDriverRegistrationTest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class MacOSXFileSyncUpgradeTest
{
	@Test
	@Timeout(120)
	void upgradeReplacesTheJarWritesPlistAndIdsAndReloadsTheAgent(@TempDir Path tmp) throws Exception
	{
		// getParent gives Resources, where the plist and File System Storage Sync Engine folder
		// are expected.
		Path res = Files.createDirectories(tmp.resolve("apps/ES File Sync/ES File Sync.app/Contents/Resources/Java")).getParent();
		// "old" makes the replacement visible against the bundled jar.
		Files.writeString(res.resolve("Java/es_file_sync.jar"), "old");
		String out = MacOSXPrinterDriverRegistrationTest.runInstaller(MacOSXFileSyncUpgrade.class, tmp);

		assertTrue(out.contains("ES File Sync Upgrade: Upgrade is complete!"), out);
		assertArrayEquals(getClass().getResourceAsStream("/es_file_sync.jar").readAllBytes(), Files.readAllBytes(res.resolve("Java/es_file_sync.jar")));
		String plist = "com.brivolor.storage.FileSystemStorageSyncEngine.plist";
		assertArrayEquals(getClass().getResourceAsStream("/" + plist).readAllBytes(), Files.readAllBytes(res.resolve(plist)));
		assertEquals("<com.brivolor.storage.SyncItem-array></com.brivolor.storage.SyncItem-array>",
			Files.readString(res.resolve("File System Storage Sync Engine/ids.essync")));
		String agent = "/Library/LaunchAgents/" + plist;
		// Lines written by the launchctl in stubs/macosx: unload must come before load.
		assertEquals(List.of("unload " + agent, "load " + agent), Files.readAllLines(tmp.resolve("launchctl.log")));
	}
}
