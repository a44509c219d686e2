package com.brivolor.io;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * ResourceReader's main prints the system properties, the host entries and the environment
 * values set on it, one name=value line each.
 */
public class ResourceReaderTest
{
	@Test
	void mainPrintsPropertiesHostEntriesAndEnvironmentLines() throws Exception
	{
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dlicence.try=yes",
			"-cp", System.getProperty("java.class.path"), ResourceReader.class.getName()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		for (String line : new String[] { "licence.try=yes", "java.version=", "host.name=", "host.address=", "canonicalhost.name=" })
			assertTrue(out.contains(line), line + " missing in:\n" + out);

		ResourceReader.setSystemProperty("licence.instance.value", "v1");
		try
		{
			assertTrue(Arrays.toString(ResourceReader.getSystemProperties()).contains("licence.instance.value=v1"));
		}
		finally
		{
			ResourceReader.setSystemProperty("licence.instance.value", null);
		}
	}
}
