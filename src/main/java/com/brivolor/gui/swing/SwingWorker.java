package com.brivolor.gui.swing;

/**
 * Runs construct() on a thread of its own, off the caller's thread.
 */
public abstract class SwingWorker
{
	/**
	 * The work to do; its result is not used by start.
	 */
	public abstract Object construct();

	/**
	 * Starts construct() on a new daemon thread.
	 */
	public void start()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				construct();
			}
		};
		// A daemon thread, so an unfinished construct() does not keep the JVM running.
		t.setDaemon(true);
		t.start();
	}
}
