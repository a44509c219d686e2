package com.brivolor.distributed;

import com.brivolor.exception.DataResourceException;

/**
 * A protocol engine that a NetworkEngine can send dispatch packets through.
 */
public interface ClientProtocolEngineInterface {
	/**
	 * Sends the packet to the remote side and returns the reply packet.
	 */
	public DispatchPacket callRemote(DispatchPacket dp) throws DataResourceException;
}
