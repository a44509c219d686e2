package com.brivolor.nativeos.windows;

import com.brivolor.nativeos.NativeProcess;

/**
 * A bean to contain a windows process.
 */
public class WindowsProcess extends NativeProcess
{
//  Constructor

	public WindowsProcess()
	{
		// Adds the thread count and base priority to the process bean; both stay zero until set.
		super();
	}


//  Properties

	public int getThreadCount()
	{
		return threadCount;
	}


	public void setThreadCount(int value)
	{
		threadCount = value;
	}


	public int getPriorityBase()
	{
		return priorityBase;
	}


	public void setPriorityBase(int value)
	{
		priorityBase = value;
	}


// Member Variables

	private int threadCount = 0;
	private int priorityBase = 0;
}
