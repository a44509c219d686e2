package com.brivolor.data;

import java.io.Serializable;

/**
 * One row of named values, such as a row of a database result.
 */
public class ValueSet implements Serializable
{
	static final long serialVersionUID = -8305567003452386921L;

	/**
	 * May be null and may hold null entries; getValue and toString allow for both.
	 */
	private Value[] values = null;

	public Value[] getValues()
	{
		return values;
	}

	public void setValues(Value[] values)
	{
		this.values = values;
	}

	/**
	 * Returns the first value whose name matches name ignoring case (databases report unquoted
	 * column labels in upper case), or null when there is none.
	 */
	public Value getValue(String name)
	{
		if (values == null || name == null)
			return null;
		for (int i = 0; i < values.length; i++)
		{
			// A value with a null name never matches, since equalsIgnoreCase returns false for
			// null.
			if (values[i] != null && name.equalsIgnoreCase(values[i].getName()))
				return values[i];
		}
		return null;
	}

	/**
	 * The row as name=value pairs, for example "ID=7, NAME=Smith".
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// A null array gives an empty string.
		if (values != null)
		{
			for (int i = 0; i < values.length; i++)
			{
				// The separator goes before every entry but the first, null entries included, so
				// positions stay visible.
				if (i > 0)
					sb.append(", ");
				if (values[i] != null)
				{
					sb.append(values[i].getName());
					sb.append('=');
					sb.append(values[i].toString());
				}
				else
				{
					sb.append("null");
				}
			}
		}
		return sb.toString();
	}
}
