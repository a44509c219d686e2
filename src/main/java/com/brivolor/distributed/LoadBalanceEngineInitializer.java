/*
 * Holds the settings a LoadBalanceEngine reads through its properties: the protocol engine name
 * that its hasObject passes to the network engine's callRemote, and replication, save and delete
 * flags that it exposes through getters.
 */
package com.brivolor.distributed;

/**
 * Properties of a LoadBalanceEngine: the protocol engine that reaches the
 * remote side (through the network engine of networkEngineName) and what the
 * remote side takes.
 */
public class LoadBalanceEngineInitializer extends DistributedEngineInitializer {
	static final long serialVersionUID = 8273311590237614438L;

	/**
	 * Null until set; LoadBalanceEngine.hasObject passes it unchanged to callRemote as the
	 * protocol engine that reaches the remote side.
	 */
	private String remoteProtocolEngineName = null;
	private boolean replicationEnabled = false;
	/**
	 * Saves and deletes start allowed, while replication and both failure flags start off; each
	 * flag has its own get/set pair.
	 */
	private boolean allowSaves = true;
	private boolean allowDeletes = true;
	private boolean allowSaveFailure = false;
	private boolean allowDeleteFailure = false;

	public LoadBalanceEngineInitializer(){
		super();
	}

	public LoadBalanceEngineInitializer(String engineName) {
		super(engineName);
	}

	public String getRemoteProtocolEngineName() {
		return remoteProtocolEngineName;
	}

	public void setRemoteProtocolEngineName(String value) {
		remoteProtocolEngineName = value;
	}

	public boolean getReplicationEnabled() {
		return replicationEnabled;
	}

	public void setReplicationEnabled(boolean value) {
		replicationEnabled = value;
	}

	public boolean getAllowSaves() {
		return allowSaves;
	}

	public void setAllowSaves(boolean value) {
		allowSaves = value;
	}

	public boolean getAllowDeletes() {
		return allowDeletes;
	}

	public void setAllowDeletes(boolean value) {
		allowDeletes = value;
	}

	public boolean getAllowSaveFailure() {
		return allowSaveFailure;
	}

	public void setAllowSaveFailure(boolean value) {
		allowSaveFailure = value;
	}

	public boolean getAllowDeleteFailure() {
		return allowDeleteFailure;
	}

	public void setAllowDeleteFailure(boolean value) {
		allowDeleteFailure = value;
	}
}
