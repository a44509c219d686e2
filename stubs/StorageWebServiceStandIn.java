/*
 * STAND-IN, NOT THE PRODUCT: a small loopback stand-in for the "Storage Web
 * Service" that RemoteStorageEngine calls over SOAP.  The real service is the
 * product's own server, which is not part of this tree.  This stand-in listens
 * on 127.0.0.1 only, keeps what it is sent in memory (so a download returns
 * what was uploaded) and answers only the methods the jobs use:
 *   ping, saveObjectAsDisplayXML (a File or a Folder), getAllFileIds,
 *   getFileBytes, getFileBytesByIndex, getFileSize.
 * Other methods get an error value.  A wrong login id or password gets the
 * error value "com.brivolor.exception.DataResourceException: ...", the form in
 * which the client expects server errors.  Replies are chunked HTTP/1.1 with
 * "Connection:" as the last header and the envelope on one line, the framing
 * soap/SOAPRequestBuilder reads.
 *
 * Run (single-file source, with the project's classes for the password check):
 *   java -cp "target/classes:target/lib/*" stubs/StorageWebServiceStandIn.java <port|0> <loginId> <password>
 * It prints "listening on 127.0.0.1:<port>" once it accepts connections.
 */

import com.brivolor.data.MD5SumUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.EncryptionUtility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageWebServiceStandIn
{
	private static final String ERROR = "com.brivolor.exception.DataResourceException: ";

	private final String loginId;
	private final String passwordSum;
	/** file id -> bytes, in upload order */
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	/** object id -> name, for files and folders */
	private final Map<String, String> names = new HashMap<String, String>();

	StorageWebServiceStandIn(String loginId, String password) throws Exception
	{
		this.loginId = loginId;
		this.passwordSum = MD5SumUtility.getSum(password.getBytes());
	}

	public static void main(String[] args) throws Exception
	{
		StorageWebServiceStandIn s = new StorageWebServiceStandIn(args[1], args[2]);
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on 127.0.0.1:" + ss.getLocalPort());
		System.out.flush();
		while (true)
		{
			Socket so = ss.accept();
			new Thread(() -> s.serve(so)).start();
		}
	}

	private void serve(Socket so)
	{
		try (so)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null && line.length() > 0)
			{
				// headers are not needed
			}
			String body = in.readLine();
			if (body == null)
			{
				return;
			}
			Matcher op = Pattern.compile("<axis2wrapped:(\\w+) ").matcher(body);
			String operation = op.find() ? op.group(1) : "callRemote";
			String value;
			try
			{
				value = call(body);
			}
			catch (Exception e)
			{
				value = ERROR + e;
			}
			reply(so.getOutputStream(), operation, value);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static String element(String xml, String name)
	{
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? XMLUtility.decodeString(m.group(1)) : null;
	}

	private String call(String body) throws Exception
	{
		String method = element(body, "method");
		List<String> items = new ArrayList<String>();
		Matcher m = Pattern.compile("<item[^>]*>(.*?)</item>", Pattern.DOTALL).matcher(body);
		while (m.find())
		{
			items.add(XMLUtility.decodeString(m.group(1)));
		}
		if ("ping".equalsIgnoreCase(method))
		{
			return "true";
		}
		String pass = element(body, "password");
		String sum = (pass == null) ? null : EncryptionUtility.decryptStringXORAsString(pass);
		if (!loginId.equals(element(body, "loginId")) || !passwordSum.equalsIgnoreCase(sum))
		{
			return ERROR + "The login id or password is not valid.";
		}
		synchronized (files)
		{
			if ("saveObjectAsDisplayXML".equals(method))
			{
				Map<String, String> vc = new HashMap<String, String>();
				Matcher c = Pattern.compile("<com.brivolor.data.ValueControl>(.*?)</com.brivolor.data.ValueControl>", Pattern.DOTALL).matcher(items.get(0));
				while (c.find())
				{
					String v = element(c.group(1), "value");
					vc.put(element(c.group(1), "name"), (v != null) ? v : element(c.group(1), "id"));
				}
				String id = UUID.randomUUID().toString();
				names.put(id, vc.get("Name"));
				if ("File".equals(vc.get("Object Type")))
				{
					files.put(id, Base64.getMimeDecoder().decode(vc.get("Bytes")));
				}
				return id;
			}
			if ("getAllFileIds".equals(method))
			{
				return String.join(",", files.keySet());
			}
			if ("getFileBytesByIndex".equals(method) && files.containsKey(items.get(0)))
			{
				// getFileBytesByIndex(fileId, bufferSize, index): the piece from index, empty past the end
				byte[] b = files.get(items.get(0));
				int from = (int) Math.min(b.length, Long.parseLong(items.get(2)));
				int to = (int) Math.min(b.length, from + Long.parseLong(items.get(1)));
				return Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(b, from, to));
			}
			if ("getFileBytes".equals(method) || "getFileSize".equals(method))
			{
				byte[] b = files.get(items.get(0));
				if (b == null)
				{
					return ERROR + "There is no file with id '" + items.get(0) + "'.";
				}
				return "getFileSize".equals(method) ? String.valueOf(b.length) : Base64.getEncoder().encodeToString(b);
			}
		}
		return ERROR + "The method '" + method + "' is not served by this stand-in.";
	}

	private static void reply(OutputStream os, String operation, String value) throws Exception
	{
		StringBuilder v = new StringBuilder();
		for (char ch : value.toCharArray())
		{
			if (ch == '&') v.append("&amp;");
			else if (ch == '<') v.append("&lt;");
			else if (ch == '>') v.append("&gt;");
			else if (ch > 126 || ch < 32) v.append("&#").append((int) ch).append(';');
			else v.append(ch);
		}
		String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soapenv:Body><ns1:" + operation + "Response xmlns:ns1=\"http://storage.webservice.brivolor.com\">"
			+ "<" + operation + "Return>" + v + "</" + operation + "Return></ns1:" + operation + "Response></soapenv:Body></soapenv:Envelope>";
		String http = "HTTP/1.1 200 OK\r\nContent-Type: text/xml;charset=utf-8\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
			+ Integer.toHexString(env.length()) + "\r\n" + env + "\r\n0\r\n\r\n";
		os.write(http.getBytes(StandardCharsets.US_ASCII));
		os.flush();
	}
}
