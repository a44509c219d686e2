/*
 * Base for engines that send a DispatchPacket to a remote side and return the reply packet. Its
 * local network engine name is stored in its ProtocolEngineInitializer properties, not in a field.
 */
package com.brivolor.distributed;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

/**
 * Base engine for protocols that carry dispatch packets to a remote side.
 */
public abstract class ProtocolEngine extends DistributedEngine {
	/**
	 * Every protocol engine starts on the shared large buffer protocol constant.
	 */
	private Protocol protocol = Protocol.LBP;
	
	/**
	 * Empty Constructor
	 */
	public ProtocolEngine(){
		super();
	}

	public ProtocolEngine(String engineName) throws InitializeException{
		super(engineName);
	}

	/**
	 * A Custom Configuration Constructor
	 * @param inEngineName
	 * @param xmlString
	 */
	public ProtocolEngine(String inEngineName, String xmlString) throws InitializeException{
		super(inEngineName, xmlString);
	}
	
	public ProtocolEngine(String engineName, ProtocolEngineInitializer pei) throws InitializeException{
		super(engineName, pei);
	}
	
	protected void initializeCallback() throws InitializeException{
	}
	
	/**
	 * Subclasses perform the remote call and return the reply packet, or throw
	 * DataResourceException.
	 */
	public abstract DispatchPacket callRemote(DispatchPacket packet) throws DataResourceException;
	
	/**
	 * Requires the engine's properties to be a ProtocolEngineInitializer; any other type throws
	 * ClassCastException here and in the getter.
	 */
	public void setLocalNetworkEngineName(String value){
		((ProtocolEngineInitializer)getProperties()).setLocalNetworkEngineName(value);
	}
	
	public String getLocalNetworkEngineName(){
		return ((ProtocolEngineInitializer)getProperties()).getLocalNetworkEngineName();
	}

	protected void shutDownCallback() throws DataResourceException{
	}
}
