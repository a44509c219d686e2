package com.brivolor.exception;

/**
 * Thrown when a string does not have the expected format.
 */
public class StringFormatException extends BaseException
{
	static final long serialVersionUID = 1L;

	/**
	 * Without a message, getMessage returns null.
	 */
	public StringFormatException()
	{
		super();
	}

	public StringFormatException(String message)
	{
		super(message);
	}
}
