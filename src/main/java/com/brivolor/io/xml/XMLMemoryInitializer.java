/*
 * Holds a string of XML text and a last-modified time for an Initializer, both readable and
 * replaceable through plain accessors.
 */
package com.brivolor.io.xml;

import com.brivolor.engine.Initializer;

/**
 * An Initializer for an XMLMemoryResource.
 */
public final class XMLMemoryInitializer extends Initializer
{
	static final long serialVersionUID = 4644819111650508517L;

//  Constructors

	public XMLMemoryInitializer(String memory)
	{
		super();
		setData(memory);
	}


// Properties

	public String getData()
	{
		return memory;
	}


	public void setData(String _memory)
	{
		memory = _memory;
	}


	public long getLastModified()
	{
		return lastModified;
	}


	public void setLastModified(long value)
	{
		lastModified = value;
	}


// Member Variables

	private String memory = null;
	/**
	 * Starts at zero, and setData leaves it unchanged, so only setLastModified moves it.
	 */
	private long lastModified = 0L;
}
