package com.brivolor.io;

import com.brivolor.exception.VetoException;

import java.util.EventListener;

/**
 * Listener of a process run by <code>ConsoleProcessExecutor</code>.  A listener that throws a
 * <code>VetoException</code> has the process destroyed.
 */
public interface ConsoleProcessListener
	extends EventListener
{
	/**
	 * The process has started; its streams are not yet read.
	 */
	public void consoleProcessStarted(String filename, Process proc, ConsoleProcessExecutor self)
		throws VetoException;

	/**
	 * One byte the process wrote to its standard output.
	 */
	public void consoleProcessOutput(String filename, Process proc, byte value)
		throws VetoException;

	/**
	 * One byte the process wrote to its standard error.
	 */
	public void consoleProcessError(String filename, Process proc, byte value)
		throws VetoException;

	/**
	 * One byte typed as input for the process.
	 */
	public void consoleProcessInput(String filename, Process proc, byte value)
		throws VetoException;

	/**
	 * The process has ended with its whole output and exit code.
	 */
	public void consoleProcessFinished(String filename, Process proc, byte[] output, int returnCode)
		throws VetoException;

	/**
	 * Running the process failed.
	 */
	public void consoleProcessExecutionError(String filename, Process proc, Throwable t)
		throws VetoException;
}
