package com.brivolor.exception;

/**
 * Thrown when an engine or resource cannot be initialized.
 */
public class InitializeException extends BaseException
{
	static final long serialVersionUID = 1L;

	public InitializeException(String message)
	{
		super(message);
	}

	/**
	 * startEngineFromXML rethrows an engine constructor's instance of this unwrapped.
	 */
	public InitializeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
