package com.brivolor.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompressionUtilityTest
{
	@TempDir
	Path dir;

	@Test
	void zipRoundTripAndAddToZip() throws Exception
	{
		Path src = Files.createDirectories(dir.resolve("src/sub"));
		Files.writeString(src.resolve("b.txt"), "inner");
		Files.writeString(dir.resolve("src/a.txt"), "outer");
		Path extra = Files.writeString(dir.resolve("extra.txt"), "added");
		// The z directory does not exist yet, so zipDir must create it.
		String zip = dir.resolve("z/t.zip").toString();

		String[] names = CompressionUtility.zipDir(dir.resolve("src").toString(), zip);
		Arrays.sort(names);
		// Entry names are relative to src and use "/". They are sorted because the order is not
		// fixed.
		assertArrayEquals(new String[] { "a.txt", "sub/b.txt" }, names);
		CompressionUtility.addToZipFile(extra.toString(), zip);
		CompressionUtility.unzipFile(zip, dir.resolve("out").toString());

		assertEquals("outer", Files.readString(dir.resolve("out/a.txt")));
		assertEquals("inner", Files.readString(dir.resolve("out/sub/b.txt")));
		assertEquals("added", Files.readString(dir.resolve("out/extra.txt")));
	}

	@Test
	void compressesAndRestoresBytesAndObjects() throws Exception
	{
		byte[] data = new byte[50000];
		new Random(1).nextBytes(data);
		// The first 30000 bytes are all the same, so the data shrinks. The random rest alone might
		// not.
		Arrays.fill(data, 0, 30000, (byte)7);
		byte[] c = CompressionUtility.compress(data);
		assertTrue(c.length < data.length);
		assertArrayEquals(data, CompressionUtility.decompress(c));

		ArrayList<String> list = new ArrayList<String>(Arrays.asList("x", "y"));
		// The list goes through serialisation, and equals compares the contents.
		assertEquals(list, CompressionUtility.decompressAsObject(CompressionUtility.compressAsObject(list)));
	}
}
