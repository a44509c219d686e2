/*
 * Adds to the base initializer the name of the local network engine a protocol engine belongs to;
 * the name is null until set.
 */
package com.brivolor.distributed;

public class ProtocolEngineInitializer extends DistributedEngineInitializer {
private String localNetworkEngineName = null;

public ProtocolEngineInitializer(){
	super();
}

public ProtocolEngineInitializer(String engineName) {
	super(engineName);
}
	public String getLocalNetworkEngineName() {
		return localNetworkEngineName;
	}
	public void setLocalNetworkEngineName(String value) {
		this.localNetworkEngineName = value;
	}
}
