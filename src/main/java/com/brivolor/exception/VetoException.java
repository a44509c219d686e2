package com.brivolor.exception;

/**
 * Thrown when the user cancels an action.
 */
public class VetoException extends BaseException
{
	static final long serialVersionUID = 1L;

	/**
	 * EnginePanel throws this without a message; getMessage then returns null.
	 */
	public VetoException()
	{
		super();
	}

	public VetoException(String message)
	{
		super(message);
	}
}
