package com.brivolor.exception;

/**
 * Thrown when a data resource cannot be read, written or used. Its type is 0 for a critical error
 * (the default) and 1 for a non-critical one.
 */
public class DataResourceException extends BaseException
{
	static final long serialVersionUID = 1L;

	/**
	 * Starts critical (0); setType(1) marks the error non-critical.
	 */
	private byte type = 0;

	public DataResourceException(String message)
	{
		super(message);
	}

	public DataResourceException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public byte getType()
	{
		return type;
	}

	/**
	 * No range check: values other than 0 and 1 are stored as given.
	 */
	public void setType(byte value)
	{
		type = value;
	}
}
