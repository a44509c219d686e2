package com.brivolor.exception;

/**
 * Thrown when an image cannot be read or converted.
 */
public class ImageException extends BaseException
{
	static final long serialVersionUID = 1L;

	public ImageException(String message)
	{
		super(message);
	}

	/**
	 * convertImageFormat passes the underlying IOException here as the cause.
	 */
	public ImageException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
