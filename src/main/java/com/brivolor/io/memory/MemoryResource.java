package com.brivolor.io.memory;

import java.util.HashMap;

/**
 * Objects kept in memory by key.
 */
public class MemoryResource {
	/**
	 * Guarded by this instance's lock. A stored null cannot be told apart from a missing key.
	 */
	private final HashMap objects = new HashMap();

	public MemoryResource() {
	}

	public synchronized void addObject(String key, Object value) {
		// A second add with the same key replaces the earlier object.
		objects.put(key, value);
	}

	/**
	 * @return the object of the key or null if there is none.
	 */
	public synchronized Object getObject(String key) {
		return objects.get(key);
	}
}
