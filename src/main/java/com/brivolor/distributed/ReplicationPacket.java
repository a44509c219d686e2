/*
 * Empty serializable packet type with no fields.
 */
package com.brivolor.distributed;

import java.io.Serializable;

public final class ReplicationPacket implements Serializable {
	
}
