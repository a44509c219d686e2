package com.brivolor.distributed;

/**
 * Properties of a HyperTextTransferProtocolEngine: the URL it posts to.
 */
public class HyperTextTransferProtocolEngineInitializer extends ProtocolEngineInitializer {
	static final long serialVersionUID = 3360412245417702711L;

	/**
	 * The complete URL posted to; null means none is set.
	 */
	private String URL = null;

	public HyperTextTransferProtocolEngineInitializer(){
		super();
	}

	public HyperTextTransferProtocolEngineInitializer(String engineName) {
		super(engineName);
	}

	public String getURL() {
		return URL;
	}

	/**
	 * Null makes doPost throw.
	 */
	public void setURL(String value) {
		this.URL = value;
	}
}
