package com.brivolor.distributed;

import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.xml.XMLUtility;

/**
 * Protocol engine that posts forms to the URL of its properties through the
 * Hyper Text Transfer Protocol and hands back the reply of the server.
 */
public class HyperTextTransferProtocolEngine extends ProtocolEngine {

	public HyperTextTransferProtocolEngine() {
		super();
	}

	public HyperTextTransferProtocolEngine(String name) throws InitializeException {
		super(name);
	}

	public HyperTextTransferProtocolEngine(String name, String xmlString) throws InitializeException {
		super(name, xmlString);
	}

	public HyperTextTransferProtocolEngine(String name, HyperTextTransferProtocolEngineInitializer ei) throws InitializeException {
		super(name, ei);
	}

	/**
	 * Starts the network engine of this side (localNetworkEngineName), when the
	 * settings name one that is not running, so that calls from other sides can
	 * reach this engine.
	 */
	protected void initializeCallback() throws InitializeException {
		String nn = getLocalNetworkEngineName();
		// Nothing is started when the settings name no local network engine.
		if (nn != null)
			startNetworkEngine(nn);
	}

	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {
		return new HyperTextTransferProtocolEngineInitializer(name);
	}

	/**
	 * @return the default initializer of this engine or null if it cannot be built.
	 */
	public static EngineInitializer getStaticInitializer() {
		try {
			// A throwaway engine made with the no-argument constructor, used only to get its
			// default settings.
			return (new HyperTextTransferProtocolEngine()).getDefaultEngineInitializer();
		}
		catch (BaseException e) {
			// Any BaseException gives null, so callers must check for null.
			return null;
		}
	}

	/**
	 * @return the default initializer of this engine as XML or null if it cannot be built.
	 */
	public static String getStaticInitializerString() {
		try {
			return XMLUtility.encode((new HyperTextTransferProtocolEngine()).getDefaultEngineInitializer());
		}
		catch (BaseException e) {
			return null;
		}
	}

	/**
	 * SUPPORTS BEAN PROPERTY
	 * @return the URL this engine posts to.
	 */
	public String getURL() {
		// Throws ClassCastException if the properties are of another type.
		return ((HyperTextTransferProtocolEngineInitializer) getProperties()).getURL();
	}

	/**
	 * Posts the names and values as a form to the URL of this engine.
	 * @return the bytes of the reply of the server.
	 * @exception DataResourceException is thrown when no URL is set or the post fails.
	 */
	public byte[] doPost(String[] names, String[] values) throws DataResourceException {
		String url = getURL();
		if (url == null)
			throw new DataResourceException("No URL is set for the engine '" + getName() + "'.");
		// A new protocol object per post; nothing is kept between posts.
		HyperTextTransferProtocol http = new HyperTextTransferProtocol(getName(), url);
		return http.doPost(names, values);
	}

	/**
	 * Dispatch packets are not carried over this engine: it only posts forms to its URL.
	 */
	public DispatchPacket callRemote(DispatchPacket packet) throws DataResourceException {
		// Always throws, so a network engine that routes a dispatch packet here gets an exception
		// back.
		throw new DataResourceException("The engine '" + getName() + "' only posts forms to its URL; it does not carry dispatch packets.");
	}

	public static String getVersion() {
		return "1.0.0";
	}
}
