package com.brivolor.distributed;

import com.brivolor.data.DispatchTransaction;
import com.brivolor.data.Id;
import com.brivolor.exception.DataResourceException;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A method call sent through NetworkEngines: the method, its arguments and the
 * object it concerns, with the results, exceptions and transactions gathered on
 * the way.  The calling engine stays on the side that made the call.
 */
public class DispatchPacket implements Serializable {
	static final long serialVersionUID = 4419587323617069121L;

	private DispatchType dispatchType = null;
	private String methodName = null;
	private Serializable[] arguments = null;
	private Id objectId = null;
	/**
	 * Transient, so a packet read from a stream arrives with no calling engine until the receiving
	 * side sets one.
	 */
	private transient DistributedEngine callingEngine = null;
	/**
	 * Pairs of (engine name, engine GUID) of the engines to call.
	 */
	private ArrayList callEngines = new ArrayList();
	/**
	 * GUIDs of the network engines the packet passed.
	 */
	private ArrayList networkEngineGuids = new ArrayList();
	private ArrayList results = new ArrayList();
	private ArrayList callExceptions = new ArrayList();
	private ArrayList transactions = new ArrayList();

	public DispatchPacket() {
	}

	public DispatchType getDispatchType() {
		return dispatchType;
	}

	public void setDispatchType(DispatchType value) {
		dispatchType = value;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String value) {
		methodName = value;
	}

	public Serializable[] getArguments() {
		return arguments;
	}

	public void setArguments(Serializable[] value) {
		arguments = value;
	}

	public Id getObjectId() {
		return objectId;
	}

	public void setObjectId(Id value) {
		objectId = value;
	}

	public DistributedEngine getCallingEngine() {
		return callingEngine;
	}

	public void setCallingEngine(DistributedEngine value) {
		callingEngine = value;
	}

	/**
	 * Adds an engine to call by name, such as a network proxy sets.
	 */
	public void appendCallEngine(String engineName, String engineGUID) {
		// Each entry is a two-element array {name, GUID}; getCallEngine reads element 0 of the
		// first entry.
		callEngines.add(new String[] { engineName, engineGUID });
	}

	/**
	 * @return the name of the first engine to call or null if none is set.
	 */
	public String getCallEngine() {
		if (callEngines.isEmpty())
			return null;
		return ((String[]) callEngines.get(0))[0];
	}

	public void removeCallEngine(String engineName) {
		for (int i = 0; i < callEngines.size(); i++) {
			String n = ((String[]) callEngines.get(i))[0];
			// Compares names null-safely and removes only the first match, so a name appended
			// twice must be removed twice.
			if (n == null ? engineName == null : n.equals(engineName)) {
				callEngines.remove(i);
				return;
			}
		}
	}

	/**
	 * @return true if the network engine with the GUID already handled this packet.
	 */
	public boolean doesNetworkEngineGuidExist(String guid) {
		// A null GUID never matches, even if a null GUID was appended.
		return guid != null && networkEngineGuids.contains(guid);
	}

	public void appendCallNetworkEngine(NetworkEngine ne) {
		// ne must not be null; its GUID is what later doesNetworkEngineGuidExist checks find.
		networkEngineGuids.add(ne.getGUID());
	}

	public void appendResults(Serializable value) {
		results.add(value);
	}

	/**
	 * @return the results or null if there are none.
	 */
	public Serializable[] getResults() {
		// Callers get null, not an empty array, when nothing was appended.
		if (results.isEmpty())
			return null;
		// Returns a new array on each call; changing it does not change the packet.
		return (Serializable[]) results.toArray(new Serializable[results.size()]);
	}

	public void appendCallException(DataResourceException value) {
		callExceptions.add(value);
	}

	/**
	 * @return the exceptions of the call or null if there are none.
	 */
	public DataResourceException[] getCallExceptions() {
		if (callExceptions.isEmpty())
			return null;
		return (DataResourceException[]) callExceptions.toArray(new DataResourceException[callExceptions.size()]);
	}

	public void appendTransaction(DispatchTransaction value) {
		transactions.add(value);
	}

	/**
	 * @return the transactions to commit or roll back or null if there are none.
	 */
	public DispatchTransaction[] getTransactions() {
		if (transactions.isEmpty())
			return null;
		return (DispatchTransaction[]) transactions.toArray(new DispatchTransaction[transactions.size()]);
	}
}
