package com.brivolor.exception;

/**
 * A DataResourceException whose message can be shown to the user as it is.
 */
public class FriendlyException extends DataResourceException
{
	static final long serialVersionUID = 1L;

	/**
	 * The type stays 0 (critical) unless set; friendliness concerns the message only.
	 */
	public FriendlyException(String message)
	{
		super(message);
	}

	public FriendlyException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
