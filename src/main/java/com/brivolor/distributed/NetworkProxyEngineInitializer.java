/*
 * Initializer for the network proxy engine; it adds nothing to DistributedEngineInitializer.
 */
package com.brivolor.distributed;

public class NetworkProxyEngineInitializer extends DistributedEngineInitializer {
	static final long serialVersionUID = -6719979312786688085L;

	public NetworkProxyEngineInitializer(){
		super();
	}

	public NetworkProxyEngineInitializer(String engineName) {
		super(engineName);
	}

}
