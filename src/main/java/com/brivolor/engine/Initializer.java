package com.brivolor.engine;

import java.io.Serializable;

/**
 * Base class of the serializable initialization parameter beans (engine and resource initializers).
 */
public class Initializer
	implements Serializable
{
	/**
	 * Changing this makes earlier serialized initializers unreadable.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * No-argument constructor for subclasses and the XML decoder.
	 */
	public Initializer()
	{
	}
}
