package com.brivolor.exception;

/**
 * Thrown when a native library call fails or the library is missing.
 */
public class NativeException extends BaseException
{
	static final long serialVersionUID = 1L;

	/**
	 * Checked, like every BaseException, so callers must handle native failures.
	 */
	public NativeException(String message)
	{
		super(message);
	}

	public NativeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
