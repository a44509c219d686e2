package com.brivolor.distributed;

/**
 * Properties of a LargeBufferProtocolEngine: the port it listens on when
 * listenOnStartup is set, and the remote host and port it sends packets to.
 */
public class LargeBufferProtocolEngineInitializer extends ProtocolEngineInitializer {
	/**
	 * Changing this makes instances serialized with the old value unreadable.
	 */
	static final long serialVersionUID = -2407301874432650154L;

	private boolean listenOnStartup = false;
	/**
	 * A Java short, so only -32768 to 32767 fit here; remotePort is an int.
	 */
	private short port = 0;
	/**
	 * Null until set; nothing here checks that a host is given.
	 */
	private String remoteHostName = null;
	private int remotePort = 0;

	public LargeBufferProtocolEngineInitializer(){
		super();
	}

	public LargeBufferProtocolEngineInitializer(String engineName) {
		super(engineName);
	}

	public boolean getListenOnStartup() {
		return listenOnStartup;
	}

	public void setListenOnStartup(boolean value) {
		this.listenOnStartup = value;
	}

	public short getPort() {
		return port;
	}

	public void setPort(short value) {
		this.port = value;
	}

	public String getRemoteHostName() {
		return remoteHostName;
	}

	public void setRemoteHostName(String value) {
		this.remoteHostName = value;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int value) {
		this.remotePort = value;
	}
}
