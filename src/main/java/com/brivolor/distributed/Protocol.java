package com.brivolor.distributed;

import java.io.Serializable;

/**
 * The Protocol class is right now just a wrapper
 * around the protocol name.
 */
public abstract class Protocol implements Serializable {
	/**
	 * The Class Constant LBP is the default protocol
	 * to be used to send data.
	 */
	public final static transient LargeBufferProtocol LBP = new LargeBufferProtocol("Large Buffer Protocol");
	/**
	 * Set once by the constructor; toString returns it.
	 */
	private String stringRep = null;
	protected Protocol(String value){
		stringRep = value;
	}
	
	public String toString(){
		return stringRep;
	}
}
