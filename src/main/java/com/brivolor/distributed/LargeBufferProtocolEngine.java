package com.brivolor.distributed;

import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.xml.XMLUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Protocol engine of the Large Buffer Protocol.  When listenOnStartup is set it
 * listens on its port and hands each incoming dispatch packet to the network
 * engine named by localNetworkEngineName, writing the reply packet back.
 * callRemote sends a packet to remoteHostName:remotePort and returns the reply.
 * Each packet is sent whole as a Java serialized object, one request and its
 * reply per connection.
 */
public class LargeBufferProtocolEngine extends ProtocolEngine implements ClientProtocolEngineInterface {

	/**
	 * Milliseconds allowed to connect to the remote side.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	/**
	 * The classes that an incoming packet may hold: the project's own and the JDK's.
	 */
	private static final String PACKET_CLASSES = "com.brivolor.**;java.**;!*";

	// No initializer: the super constructor opens the socket before field initializers run.
	private transient ServerSocket serverSocket;

	public LargeBufferProtocolEngine() {
		super();
	}

	public LargeBufferProtocolEngine(String name) throws InitializeException {
		super(name);
	}

	public LargeBufferProtocolEngine(String name, String xmlString) throws InitializeException {
		super(name, xmlString);
	}

	public LargeBufferProtocolEngine(String name, LargeBufferProtocolEngineInitializer ei) throws InitializeException {
		super(name, ei);
	}

	/**
	 * A name in the form LARGE_BUFFER_PROTOCOL_ENGINE=HOST=&lt;host&gt;:&lt;port&gt;
	 * gives the remote host and port.
	 */
	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {
		LargeBufferProtocolEngineInitializer ei = new LargeBufferProtocolEngineInitializer(name);
		int h = (name == null) ? -1 : name.indexOf("HOST=");
		if (h >= 0) {
			String hp = name.substring(h + "HOST=".length());
			int c = hp.lastIndexOf(':');
			if (c > 0) {
				ei.setRemoteHostName(hp.substring(0, c));
				ei.setRemotePort(Integer.parseInt(hp.substring(c + 1).trim()));
			}
		}
		return ei;
	}

	public static EngineInitializer getStaticInitializer() {
		try {
			return (new LargeBufferProtocolEngine()).getDefaultEngineInitializer();
		}
		catch (BaseException e) {
			return null;
		}
	}

	public static String getStaticInitializerString() {
		try {
			return XMLUtility.encode((new LargeBufferProtocolEngine()).getDefaultEngineInitializer());
		}
		catch (BaseException e) {
			return null;
		}
	}

	public String getLicenseName() {
		return "Large Buffer Protocol Engine";
	}

	public static String getVersion() {
		return "1.0.0";
	}

	public boolean getListenOnStartup() {
		return ((LargeBufferProtocolEngineInitializer) getProperties()).getListenOnStartup();
	}

	public short getPort() {
		return ((LargeBufferProtocolEngineInitializer) getProperties()).getPort();
	}

	public String getRemoteHostName() {
		return ((LargeBufferProtocolEngineInitializer) getProperties()).getRemoteHostName();
	}

	public int getRemotePort() {
		return ((LargeBufferProtocolEngineInitializer) getProperties()).getRemotePort();
	}

	protected void initializeCallback() throws InitializeException {
		if (getListenOnStartup() && serverSocket == null)
			startListening();
	}

	protected void shutDownCallback() throws DataResourceException {
		ServerSocket ss = serverSocket;
		serverSocket = null;
		if (ss != null) {
			try {
				ss.close();
			}
			catch (IOException e) {
				throw new DataResourceException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Opens the port and starts the thread that accepts the connections.
	 */
	private void startListening() throws InitializeException {
		// The port is kept in a short: read it as unsigned so ports above 32767 work.
		int port = getPort() & 0xFFFF;
		try {
			serverSocket = new ServerSocket(port);
		}
		catch (IOException e) {
			throw new InitializeException("The engine '" + getName() + "' cannot listen on port " + port + ": " + e.getMessage(), e);
		}
		log("Listening on port " + serverSocket.getLocalPort() + ".", "info");
		new ListenerThread(serverSocket).start();
	}

	/**
	 * Sends the packet to remoteHostName:remotePort and returns the reply packet.
	 */
	public DispatchPacket callRemote(DispatchPacket dp) throws DataResourceException {
		String host = getRemoteHostName();
		int port = getRemotePort();
		if (host == null || port <= 0)
			throw new DataResourceException("No remote host and port are set for the engine '" + getName() + "'.");
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			out.writeObject(dp);
			out.flush();
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
			return (DispatchPacket) in.readObject();
		}
		catch (IOException | ClassNotFoundException e) {
			throw new DataResourceException("Unable to send the packet to '" + host + ":" + port + "': " + e.getMessage(), e);
		}
		finally {
			try {
				s.close();
			}
			catch (IOException e) {
				//Nothing left to do.
			}
		}
	}

	/**
	 * Handles one incoming packet: the local network engine is called with this
	 * engine as the calling engine and the reply is written back.
	 */
	private void handle(Socket s) {
		try {
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(PACKET_CLASSES));
			DispatchPacket dp = (DispatchPacket) in.readObject();
			DispatchPacket res = dp;
			try {
				dp.setCallingEngine(this);
				res = NetworkEngine.getNetworkEngine(getLocalNetworkEngineName()).call(dp);
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (DataResourceException dre) {
				dp.appendCallException(dre);
			}
			catch (Throwable t) {
				dp.appendCallException(new DataResourceException(t.getMessage(), t));
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				ObjectOutputStream oos = new ObjectOutputStream(bytes);
				oos.writeObject(res);
				oos.close();
			}
			catch (IOException e) {
				//Send back only the error when the reply cannot be serialized.
				res = new DispatchPacket();
				res.appendCallException(new DataResourceException("The reply cannot be sent: " + e.getMessage()));
				bytes = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bytes);
				oos.writeObject(res);
				oos.close();
			}
			OutputStream os = s.getOutputStream();
			bytes.writeTo(os);
			os.flush();
		}
		catch (ThreadDeath td) {
			throw td;
		}
		catch (Throwable t) {
			log(t, "error");
		}
		finally {
			try {
				s.close();
			}
			catch (IOException e) {
				//Nothing left to do.
			}
		}
	}

	/**
	 * Accepts the connections until the server socket is closed.
	 */
	private final class ListenerThread extends ProtocolThread {
		private final ServerSocket ss;

		ListenerThread(ServerSocket ss) {
			this.ss = ss;
			setName(LargeBufferProtocolEngine.this.getName() + " Listener");
		}

		public void run() {
			while (!ss.isClosed()) {
				try {
					final Socket s = ss.accept();
					Thread t = new Thread(() -> handle(s), LargeBufferProtocolEngine.this.getName() + " Connection");
					t.setDaemon(true);
					t.start();
				}
				catch (IOException e) {
					if (!ss.isClosed())
						log(e, "error");
				}
			}
		}
	}
}
