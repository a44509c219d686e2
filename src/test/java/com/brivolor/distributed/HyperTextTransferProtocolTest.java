/*
 * Runs HyperTextTransferProtocol against JDK HttpServer instances bound to a free port on
 * 127.0.0.1. The first server checks the Basic credentials and honours a Range header, recording
 * each one, so a fresh download, a resumed download and a 401 refusal can be told apart. The
 * second ignores Range and always sends the whole file, to check that a resume still ends with the
 * exact content. The third records request bodies and echoes paths, to check raw and serialized
 * sends, URL escaping and an authenticated post.
 */
package com.brivolor.distributed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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

import com.brivolor.io.SerialUtility;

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
		// The header value the client must send for ann and secret: "Basic " followed by the
		// Base64 of user:password.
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
			// String.valueOf records a request without Range as the text "null", which the check
			// after the resume compares against.
			ranges.add(String.valueOf(range));
			// For bytes=70000- the six characters of "bytes=" and the trailing dash are cut off,
			// giving offset 70000; the reply is then 206 with the remaining 150000 - 70000 = 80000
			// bytes.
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
			// The first download sent no Range; the second asked from the length of the partial
			// file.
			assertEquals(Arrays.asList("null", "bytes=70000-"), ranges);

			// A wrong password gives the server's refusal and leaves the file as it was.
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			System.setErr(new PrintStream(err, true));
			// A 10-byte partial file, which must still be 10 bytes after the refused request.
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

	@Test
	void resumeOnAServerThatSendsTheWholeFile(@TempDir Path dir) throws Exception
	{
		byte[] content = new byte[5000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i * 7);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file.bin", ex -> {
			// This server ignores Range and answers 200 with the whole file.
			ex.sendResponseHeaders(200, content.length);
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(content);
			}
		});
		server.start();
		try
		{
			Path out = dir.resolve("out.bin");
			// 2000 bytes are already on disk; since the reply is a 200 with all 5000 bytes, the
			// file must end up as exactly the content, not the 2000 bytes plus all 5000.
			Files.write(out, Arrays.copyOf(content, 2000));
			HyperTextTransferProtocol.main(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin", "ann", "secret", out.toString() });
			assertArrayEquals(content, Files.readAllBytes(out));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	void sendsBytesAndObjectsAndPostsWithBasicAuthentication() throws Exception
	{
		String good = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes());
		List<byte[]> bodies = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/in", ex -> {
			try (InputStream in = ex.getRequestBody())
			{
				bodies.add(in.readAllBytes());
			}
			// Only requests with a query, such as the ?login URL, must carry the right Basic
			// header; requests without a query are accepted without one.
			boolean ok = ex.getRequestURI().getQuery() == null || good.equals(ex.getRequestHeaders().getFirst("Authorization"));
			byte[] reply = "done".getBytes();
			ex.sendResponseHeaders(ok ? 200 : 401, ok ? reply.length : -1);
			if (ok)
				ex.getResponseBody().write(reply);
			ex.close();
		});
		server.createContext("/echo", ex -> {
			// Echoes the raw path and query so the test sees exactly how the client escaped the
			// URL it was given.
			byte[] reply = (ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery()).getBytes();
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		try
		{
			HyperTextTransferProtocol http = new HyperTextTransferProtocol("t", "http://127.0.0.1:" + server.getAddress().getPort() + "/in");
			// A download keeps the query's separators and the escapes that the URL holds already.
			String echo = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo/my%20files/a b.txt?x=1&y=a+b%2Fc";
			// The space in "a b.txt" becomes %20, while the %20, +, & and %2F already in the URL
			// pass through unchanged.
			assertEquals("/echo/my%20files/a%20b.txt?x=1&y=a+b%2Fc", new String(http.receiveFile(echo, null, null)));
			byte[] raw = { 1, 2, 3 };
			http.sendFile(raw);
			http.sendObject("hello");
			// The echo download went to /echo, so only the two sends reached /in; neither had a
			// query, so neither needed credentials.
			assertEquals(2, bodies.size());
			assertArrayEquals(raw, bodies.get(0));
			// sendObject posts the Java-serialized form of the string, which SerialUtility turns
			// back into "hello".
			assertEquals("hello", SerialUtility.deserialize(bodies.get(1)));

			// A login goes to the server as Basic authentication.
			http = new HyperTextTransferProtocol("t", "http://127.0.0.1:" + server.getAddress().getPort() + "/in?login");
			assertArrayEquals("done".getBytes(), http.doPost("ann", "secret", new String[] { "a" }, new String[] { "b" }));
		}
		finally
		{
			server.stop(0);
		}
	}
}
