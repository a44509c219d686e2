package com.brivolor.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Root of the framework's checked exceptions.
 */
public class BaseException extends Exception
{
	static final long serialVersionUID = 1L;

	public BaseException()
	{
		super();
	}

	public BaseException(String message)
	{
		super(message);
	}

	public BaseException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Returns the throwable's text with its stack trace, for the log.
	 */
	public static String getStringFromThrowable(Throwable t)
	{
		// Gives the text "null" instead of failing, so it can go into a log line unchecked.
		if (t == null)
			return "null";
		StringWriter sw = new StringWriter();
		// printStackTrace also prints each cause, so the text holds the whole chain.
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
