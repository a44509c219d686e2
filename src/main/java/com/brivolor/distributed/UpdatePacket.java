package com.brivolor.distributed;

import java.io.Serializable;

/**
 * A resource update returned by the version update server: the file name of
 * a jar and its new bytes.
 */
public class UpdatePacket implements Serializable
{
	/**
	 * Changing this breaks deserialization of update server replies.
	 */
	static final long serialVersionUID = 1L;

	private String name;
	private byte[] value;

	/**
	 * Creates the packet.
	 * @param name The file name of the resource.
	 * @param value The new contents.
	 */
	public UpdatePacket(String name, byte[] value)
	{
		this.name = name;
		// The array is kept, not copied, and getValue returns it as it is, so changes to it show
		// in the packet.
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public byte[] getValue()
	{
		return value;
	}
}
