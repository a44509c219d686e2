/*
 * STAND-IN, NOT PART OF THE PRODUCT: a local licence server for tries and tests.
 *
 * The LicenseEngine posts registration, version update and log submission forms to the URL in the
 * settings (XML) of its HTTP engines; the real server cannot be had.  For tries and tests that URL
 * is pointed here, on 127.0.0.1.  This stand-in ALWAYS REFUSES: every request gets a non-empty text
 * reply that does not contain "was successful", so no registration succeeds, no update packet is
 * sent and nothing it replies passes a licence check.  It prints one line per request (method,
 * path and the names of the form fields) so a try can see what was posted.
 *
 * Start (the port may be 0 to pick a free one; the first line printed gives the URL):
 *     java stubs/LicenseServerStandIn.java [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LicenseServerStandIn
{
	static final String REFUSAL = "Refused: this is a stand-in licence server on 127.0.0.1; " +
		"it registers nothing, sends no updates and accepts no logs.";

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", LicenseServerStandIn::refuse);
		server.start();
		System.out.println("LicenseServerStandIn listening on http://127.0.0.1:" +
			server.getAddress().getPort() + "/RegisterServlet");
		System.out.flush();
	}

	static void refuse(HttpExchange ex) throws java.io.IOException
	{
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		List<String> fields = new ArrayList<>();
		for (String pair : body.toString(StandardCharsets.ISO_8859_1).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.add(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8));
		}
		System.out.println("request " + ex.getRequestMethod() + " " + ex.getRequestURI() +
			" fields=" + fields + " -> refused");
		System.out.flush();
		byte[] reply = REFUSAL.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, reply.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(reply);
		}
	}
}
