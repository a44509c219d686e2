package com.brivolor.nativeos;

import java.io.Serializable;

/**
 * Base bean for a native process; the ids stay zero until set, and equality depends on whether
 * they are set.
 */
public abstract class NativeProcess implements Serializable
{
//  Constructor

	public NativeProcess()
	{
		super();
	}


//  Properties

	public String getName()
	{
		return name;
	}


	public void setName(String value)
	{
		name = value;
	}


	public int getId()
	{
		return pid;
	}


	public void setId(int value)
	{
		pid = value;
	}


	public int getParentId()
	{
		return parentPid;
	}


	public void setParentId(int value)
	{
		parentPid = value;
	}


	public boolean equals(Object value)
	{
		// Same instance, or whatever a subclass's equals in the chain accepts.
		if (super.equals(value))
			return true;

		if (value instanceof NativeProcess)
		{
			NativeProcess np = (NativeProcess) value;
			int id = np.getId();
			int thisId = this.getId();

			// Ids are compared only when both are positive; otherwise the names decide, and two
			// null names are never equal.
			if (id > 0 && thisId > 0)
			{
				if (id == thisId)
					return true;

			}
			else
			{
				String name = np.getName();
				String thisName = this.getName();

				if (name != null && thisName != null)
					if (name.equals(thisName))
						return true;
			}
		}

		return false;
	}


	public int hashCode()
	{
		// Equality may rest on the id or on the name, so no single field hashes consistently with it.
		return 0;
	}


	public String toString()
	{
		String value = "";

		if (name != null)
			value = name;

		// Zero or negative ids are left out, so a process with neither name nor id prints as an
		// empty string.
		if (pid > 0)
			value += " (" + String.valueOf(pid) + ")";

		return value;
	}

// Member Variables

	private String name = null;
	private int pid = 0;// Native process id.
	private int parentPid = 0;// Native parent process id.
}
