package com.brivolor.distributed;

import com.brivolor.data.Id;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

import java.io.Serializable;

/**
 * Binds a local engine to a remote side: calls for it go through the network
 * engine of networkEngineName and the protocol engine of
 * remoteProtocolEngineName.  A NetworkEngine chooses among the load balance
 * engines bound to a local engine.
 */
public class LoadBalanceEngine extends DistributedEngine {

	public LoadBalanceEngine() {
		super();
	}

	public LoadBalanceEngine(String name) throws InitializeException {
		super(name);
	}

	public LoadBalanceEngine(String name, String xmlString) throws InitializeException {
		super(name, xmlString);
	}

	public LoadBalanceEngine(String name, LoadBalanceEngineInitializer ei) throws InitializeException {
		super(name, ei);
	}

	/**
	 * A fresh engine saves settings of this type, which lbProperties relies on.
	 */
	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {
		return new LoadBalanceEngineInitializer(name);
	}

	public static String getVersion() {
		return "1.0.0";
	}

	/**
	 * Settings of another type, for example from an XML file naming another class, make this cast
	 * throw ClassCastException.
	 */
	private LoadBalanceEngineInitializer lbProperties() {
		return (LoadBalanceEngineInitializer) getProperties();
	}

	public String getRemoteProtocolEngineName() {
		return lbProperties().getRemoteProtocolEngineName();
	}

	public boolean isReplicationEnabled() {
		return lbProperties().getReplicationEnabled();
	}

	public boolean getAllowSaves() {
		return lbProperties().getAllowSaves();
	}

	public boolean getAllowDeletes() {
		return lbProperties().getAllowDeletes();
	}

	public boolean getAllowSaveFailure() {
		return lbProperties().getAllowSaveFailure();
	}

	public boolean getAllowDeleteFailure() {
		return lbProperties().getAllowDeleteFailure();
	}

	/**
	 * Asks the remote side whether one of its local engines has the object.
	 */
	public boolean hasObject(Id id) throws DataResourceException {
		DispatchPacket dp = new DispatchPacket();
		// LOCAL_GET asks only the remote side's local engines, as the method comment says.
		dp.setDispatchType(DispatchType.LOCAL_GET);
		dp.setMethodName("hasObject");
		dp.setArguments(new Serializable[] { id });
		dp.setObjectId(id);
		dp.setCallingEngine(this);
		// Both names are read from the settings on each call, so a settings reload takes effect at
		// the next call.
		DispatchPacket res = NetworkEngine.getNetworkEngine(getNetworkEngineName()).callRemote(dp, getRemoteProtocolEngineName());
		// No reply, no results, an empty result array or a first result that is not Boolean.TRUE
		// all count as not having the object.
		Serializable[] r = (res == null) ? null : res.getResults();
		return r != null && r.length > 0 && Boolean.TRUE.equals(r[0]);
	}
}
