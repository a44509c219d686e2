package com.brivolor.security;

import java.io.Serializable;

/**
 * A license installed in the License Engine.  The name carries the meaning:
 * "DEMO", "OEM" or "OEM ...", "&lt;product&gt; SITE LICENSE", or the name of a licensed engine.
 * Licenses are stored serialized and encrypted in the license block of the
 * LicenseEngineInitializer.
 */
public class License implements Serializable
{
	/**
	 * Changing this breaks deserialization of previously written license blocks.
	 */
	static final long serialVersionUID = 1L;

	private String name;
	/**
	 * This class never compares the use counts with the maximums.
	 */
	private int numberOfUses;
	private int maxNumberOfUses;
	private int maxNumberOfConcurrentUses;
	/**
	 * True only for new License() objects. A license block written without this field deserializes
	 * it as false, because no constructor runs.
	 */
	private boolean register = true;

	/** Creates a license with no name. */
	public License()
	{
	}

	/**
	 * Creates a license with the specified name.
	 * @param name The license name.
	 */
	public License(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		name = value;
	}

	/** Gets the number of times this license has been used. */
	public int getNumberOfUses()
	{
		return numberOfUses;
	}

	public void setNumberOfUses(int value)
	{
		numberOfUses = value;
	}

	/** Gets the number of times this license may be used. */
	public int getMaxNumberOfUses()
	{
		return maxNumberOfUses;
	}

	public void setMaxNumberOfUses(int value)
	{
		maxNumberOfUses = value;
	}

	/** Gets the number of concurrent uses this license allows. */
	public int getMaxNumberOfConcurrentUses()
	{
		return maxNumberOfConcurrentUses;
	}

	public void setMaxNumberOfConcurrentUses(int value)
	{
		maxNumberOfConcurrentUses = value;
	}

	/**
	 * Gets whether the software is registered with the registration server
	 * under this license.
	 */
	public boolean getRegister()
	{
		return register;
	}

	public String toString()
	{
		// The register flag is not shown.
		return name + " (uses: " + numberOfUses + ", max uses: " + maxNumberOfUses +
			", max concurrent uses: " + maxNumberOfConcurrentUses + ")";
	}
}
