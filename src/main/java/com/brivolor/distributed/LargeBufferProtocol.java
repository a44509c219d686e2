package com.brivolor.distributed;

/**
 * The Large Buffer Protocol: dispatch packets sent whole as Java serialized
 * objects over a TCP connection, one request and its reply per connection.
 */
public final class LargeBufferProtocol extends Protocol {
	/**
	 * Package-private: only classes in this package can make one.
	 */
	LargeBufferProtocol(String name) {
		super(name);
	}
}
