/*
 * Exercises FileCopier's plain copy, move and external open-file copy against files in a JUnit
 * temporary directory. The last test sets a shell script as the copy app through a static setter
 * and clears it in a finally block, so later tests run with no copy app configured.
 */
package com.brivolor.io;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCopierTest
{
	@TempDir
	Path dir;

	@Test
	void copiesIntoNewDirectoriesAndMoves() throws Exception
	{
		byte[] data = "some file contents".getBytes();
		Path src = Files.write(dir.resolve("src.bin"), data);
		// Neither a nor b exists yet, so the copy has to create the parent folders.
		Path copy = dir.resolve("a/b/copy.bin");
		FileCopier.copy(src.toString(), copy.toString());
		assertArrayEquals(data, Files.readAllBytes(copy));

		Path moved = dir.resolve("c/moved.bin");
		// move returns the byte count moved, here 18 for "some file contents".
		assertEquals(data.length, FileCopier.move(copy.toString(), moved.toString()));
		assertFalse(Files.exists(copy));
		assertArrayEquals(data, Files.readAllBytes(moved));
	}

	@Test
	void aCopyThatFailsAsLockedWithNoCopyAppIsThrown() throws Exception
	{
		// Reading a folder fails with a message that holds its name, here the words of a locked file.
		Path locked = Files.createDirectory(dir.resolve("being used by another process"));
		// With no copy app configured, this failure must reach the caller as IOException.
		assertThrows(java.io.IOException.class, () -> FileCopier.copy(locked.toFile(), dir.resolve("copy").toFile()));
	}

	@Test
	void openFileCopyAppThatPrintsMuchGivesItsExitCode() throws Exception
	{
		// The script writes 200000 bytes each to stdout and stderr and then exits with 7. A child
		// process can stall once an undrained pipe fills, so the call only ends if both streams
		// are read.
		Path app = Files.writeString(dir.resolve("copyapp.sh"), "#!/bin/sh\nhead -c 200000 /dev/zero\nhead -c 200000 /dev/zero >&2\nexit 7\n");
		app.toFile().setExecutable(true);
		Path src = Files.writeString(dir.resolve("src.txt"), "x");
		FileCopier.setOpenFileCopyAppPath(app.toString());
		try
		{
			// The exit code comes back as a string, and the preemptive timeout turns a hang into a
			// failure.
			assertEquals("7", assertTimeoutPreemptively(java.time.Duration.ofSeconds(20),
				() -> FileCopier.executeOpenFileCopy(src.toFile(), dir.resolve("dest.txt").toFile())));
		}
		finally
		{
			// The app path is static, so it is cleared even when the assertion fails.
			FileCopier.setOpenFileCopyAppPath(null);
		}
	}
}
