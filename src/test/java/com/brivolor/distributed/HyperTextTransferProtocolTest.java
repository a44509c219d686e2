package com.brivolor.distributed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HyperTextTransferProtocol's main downloads with Basic authentication and resumes a partial file.
 */
class HyperTextTransferProtocolTest
{
	@Test
	void mainDownloadsResumesAndGetsRefused(@TempDir Path dir) throws Exception
	{
		byte[] content = new byte[150000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i * 31);
		String good = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes());
		List<String> ranges = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file.bin", ex -> {
			if (!good.equals(ex.getRequestHeaders().getFirst("Authorization")))
			{
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"t\"");
				ex.sendResponseHeaders(401, -1);
				ex.close();
				return;
			}
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(String.valueOf(range));
			int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
			ex.sendResponseHeaders(range == null ? 200 : 206, content.length - from);
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(content, from, content.length - from);
			}
		});
		server.start();
		PrintStream oldErr = System.err;
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";
			Path out = dir.resolve("out.bin");
			HyperTextTransferProtocol.main(new String[] { url, "ann", "secret", out.toString() });
			assertArrayEquals(content, Files.readAllBytes(out));

			// A partial file is resumed from its length.
			Files.write(out, Arrays.copyOf(content, 70000));
			HyperTextTransferProtocol.main(new String[] { url, "ann", "secret", out.toString() });
			assertArrayEquals(content, Files.readAllBytes(out));
			assertEquals(Arrays.asList("null", "bytes=70000-"), ranges);

			// A wrong password gives the server's refusal and leaves the file as it was.
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			System.setErr(new PrintStream(err, true));
			Files.write(out, Arrays.copyOf(content, 10));
			HyperTextTransferProtocol.main(new String[] { url, "ann", "wrong", out.toString() });
			assertTrue(err.toString(StandardCharsets.UTF_8).contains("401"), err.toString());
			assertEquals(10, Files.size(out));
		}
		finally
		{
			System.setErr(oldErr);
			server.stop(0);
		}
	}
}
