package com.brivolor.security;

import java.io.Serializable;

/**
 * A name and value of the environment (a system property, a host entry or an
 * instance environment variable), as recorded in the License Engine's env block.
 */
public class Env implements Serializable
{
	/**
	 * Changing this breaks deserialization of previously written env blocks.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Java deserialization needs no no-argument constructor here, because the superclass is
	 * Object.
	 */
	private String name;
	private String value;

	/**
	 * Creates an environment entry.
	 * @param name The name.
	 * @param value The value.
	 */
	public Env(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		// A null value prints as "name=null".
		return name + "=" + value;
	}
}
