package com.brivolor.security;

import java.io.Serializable;

/**
 * A name and value pair that is serialized and encrypted: the ES Administrator
 * login id block and the server key.
 */
public class AdminBlock implements Serializable
{
	/**
	 * Changing this breaks decryption of previously written admin blocks and keys.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * These fields are the serialized form. Renaming one drops its value when blocks written
	 * earlier are read.
	 */
	private String name;
	private String value;

	public AdminBlock()
	{
	}

	public void setName(String value)
	{
		name = value;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
