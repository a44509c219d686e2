package com.brivolor.nativeos.windows;

import java.io.File;
import java.util.Optional;

/**
 * Looks for and ends processes by the name of their executable, the way a process snapshot
 * names them (e.g. "notepad.exe"). Names are compared ignoring case. The process list is the
 * one the Java runtime reports, so only processes whose command it may read are seen.
 */
public final class WindowsProcessUtility
{
	private WindowsProcessUtility()
	{
	}


	/**
	 * Ends every process with the name.
	 */
	public static void killProcess(String name)
	{
		// The matches are collected first and then ended. destroyForcibly does not wait for a
		// process to exit.
		ProcessHandle[] processes = ProcessHandle.allProcesses().filter(p -> isNamed(p, name)).toArray(ProcessHandle[]::new);
		for (int i = 0; i < processes.length; i++)
			processes[i].destroyForcibly();
	}


	/**
	 * @return the id of the first process with the name, or 0 when none runs
	 */
	public static int findProcess(String name)
	{
		// "First" follows the order in which the runtime lists processes.
		Optional<ProcessHandle> process = ProcessHandle.allProcesses().filter(p -> isNamed(p, name)).findFirst();
		return process.isPresent() ? (int) process.get().pid() : 0;
	}


	public static boolean isProcessRunning(String name)
	{
		// Relies on findProcess returning 0 when no process matches.
		return findProcess(name) > 0;
	}


	private static boolean isNamed(ProcessHandle process, String name)
	{
		Optional<String> command = process.info().command();
		// Only the file name of the command path is compared, so "C:\Windows\notepad.exe" matches
		// "NOTEPAD.EXE". A null name matches nothing.
		return name != null && command.isPresent() && new File(command.get()).getName().equalsIgnoreCase(name);
	}
}
