package com.brivolor.io.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLFileResourceTest
{
	@TempDir
	Path dir;

	@Test
	void writesAnObjectAndReadsItBack() throws Exception
	{
		String file = dir.resolve("init.xml").toString();
		XMLFileResource.writeXMLFile(file, new XMLFileInitializer("a <b> & c"));
		assertTrue(Files.readString(Path.of(file)).contains("<com.brivolor.io.xml.XMLFileInitializer>"));
		assertEquals("a <b> & c", ((XMLFileInitializer)XMLFileResource.readXMLFile(file)).getFileName());

		String res = dir.resolve("res.xml").toString();
		new XMLFileResource(new XMLFileInitializer(res)).setObject(new ArrayList<String>(Arrays.asList("one", "two")));
		assertEquals(Arrays.asList("one", "two"), new XMLFileResource(new XMLFileInitializer(res)).getObject());
	}

	@Test
	void decodesOnlyTheFrameworksOwnAndBasicTypes()
	{
		assertThrows(com.brivolor.exception.DataResourceException.class, () -> XMLUtility.decode(
			"<java.lang.ProcessBuilder><command><string>id</string></command></java.lang.ProcessBuilder>"));
	}
}
