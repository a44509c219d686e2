package com.brivolor.engine;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * The context of a call running on a thread: who made it, from where, on which engine and method,
 * and the streams that hand file contents to and from the call.
 */
public class ActiveThread
{
	/**
	 * Only the two streams can change after construction; every other field is fixed by the
	 * constructor.
	 */
	private String loginId = null;
	private String password = null;
	private String remoteIPAddress = null;
	private Thread thread = null;
	private String engineName = null;
	private Serializable objectId = null;
	private String callerName = null;
	private String methodName = null;
	private Serializable[] arguments = null;
	/**
	 * Both streams are null until set; the constructor does not set them.
	 */
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	/**
	 * @param loginId the login of the caller
	 * @param password the password of the caller
	 * @param remoteIPAddress the address the call came from
	 * @param thread the thread running the call
	 * @param engineName the engine called
	 * @param objectId the id of the object the call is about, or null
	 * @param callerName the name of the caller or its thread
	 * @param methodName the method called
	 * @param arguments the arguments of the call, or null
	 */
	public ActiveThread(String loginId, String password, String remoteIPAddress, Thread thread, String engineName,
		Serializable objectId, String callerName, String methodName, Serializable[] arguments)
	{
		this.loginId = loginId;
		this.password = password;
		this.remoteIPAddress = remoteIPAddress;
		this.thread = thread;
		this.engineName = engineName;
		this.objectId = objectId;
		this.callerName = callerName;
		this.methodName = methodName;
		// The arguments array is kept, not copied.
		this.arguments = arguments;
	}

	public String getLoginId()
	{
		return loginId;
	}

	public String getRemoteIPAddress()
	{
		return remoteIPAddress;
	}

	/**
	 * The thread running the call; the registry maps it to this context.
	 */
	Thread getThread()
	{
		return thread;
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	public void setInputStream(InputStream value)
	{
		inputStream = value;
	}

	public OutputStream getOutputStream()
	{
		return outputStream;
	}

	public void setOutputStream(OutputStream value)
	{
		outputStream = value;
	}
}
