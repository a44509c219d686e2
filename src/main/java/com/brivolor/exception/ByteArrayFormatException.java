package com.brivolor.exception;

/**
 * Thrown when a byte array does not have the expected format.
 */
public class ByteArrayFormatException extends BaseException
{
	static final long serialVersionUID = 1L;

	/**
	 * Without a message, getMessage returns null.
	 */
	public ByteArrayFormatException()
	{
		super();
	}

	public ByteArrayFormatException(String message)
	{
		super(message);
	}
}
