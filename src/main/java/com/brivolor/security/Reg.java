package com.brivolor.security;

import java.io.Serializable;

/**
 * The registration state of the software on a host, stored in the
 * License Engine's reg block.
 */
public class Reg implements Serializable
{
	/**
	 * Changing this breaks deserialization of previously written reg blocks.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * There is no no-argument constructor, and Java deserialization needs none because the
	 * superclass is Object.
	 */
	private boolean registered;
	/**
	 * Null when built with the one-argument constructor.
	 */
	private String hostName;

	/**
	 * Creates the registration state.
	 * @param registered True if registered.
	 */
	public Reg(boolean registered)
	{
		this.registered = registered;
	}

	/**
	 * Creates the registration state for a host.
	 * @param registered True if registered.
	 * @param hostName The host the software was registered on.
	 */
	public Reg(boolean registered, String hostName)
	{
		this.registered = registered;
		this.hostName = hostName;
	}

	public boolean isRegistered()
	{
		return registered;
	}

	/**
	 * Leaves hostName as it was.
	 */
	public void setRegistered(boolean value)
	{
		registered = value;
	}
}
