/*
 * Holds NetworkEngine settings as a bean of get/set pairs: a proxy network engine name, the
 * load-balanced engine pairs, the protocol engine names and the name of the balancing algorithm.
 */
package com.brivolor.distributed;

import com.brivolor.data.StringPair;

/**
 * Properties of a NetworkEngine.
 */
public class NetworkEngineInitializer extends DistributedEngineInitializer {
	static final long serialVersionUID = 1953208447185620293L;

	private String proxyNetworkEngineName = null;
	/**
	 * The array setters keep the caller's array itself, so later changes to it show through the
	 * getters; both arrays are null until set.
	 */
	private StringPair[] loadBalancedEngines = null;
	private String[] protocolEngineNames = null;
	/**
	 * Starts as "RANDOM"; the setter takes any string without checking it.
	 */
	private String loadBalanceAlgorithm = "RANDOM";

	public NetworkEngineInitializer(){
		super();
	}

	public NetworkEngineInitializer(String engineName) {
		super(engineName);
	}

	public String getProxyNetworkEngineName() {
		return proxyNetworkEngineName;
	}

	public void setProxyNetworkEngineName(String value) {
		proxyNetworkEngineName = value;
	}

	public StringPair[] getLoadBalancedEngines() {
		return loadBalancedEngines;
	}

	public void setLoadBalancedEngines(StringPair[] values) {
		loadBalancedEngines = values;
	}

	public String[] getProtocolEngineNames() {
		return protocolEngineNames;
	}

	public void setProtocolEngineNames(String[] values) {
		protocolEngineNames = values;
	}

	public String getLoadBalanceAlgorithm() {
		return loadBalanceAlgorithm;
	}

	public void setLoadBalanceAlgorithm(String value) {
		loadBalanceAlgorithm = value;
	}
}
