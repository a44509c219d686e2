package com.brivolor.io;

/**
 * The FileUtilityListenerInterface.java is implemented by the custom listeners to identify a 
 * framework for processing events originating from the FileUtilityFrame.  Upon a pause or stop 
 * event, a FileUtilityFrame, JavaConsoleOutputFrames, and JavaOutputFrames may need to be aware
 * of these events for their processing.   
 */

public interface FileUtilityListenerInterface
{
	/**
	 * isPaused returns whether or not the process has been paused.  The using process should 
	 * hold lock on the current transaction for as long as this method returns true.  Once it 
	 * goes false it can continue processing.   
	 * @returns whether or not the use has paused the process.
	 */
	public boolean isPaused();

	/**
	 * setPaused changes whether or not we're in a paused state.  We pass a value that 
	 * indicates whether this state is on or off.  The pause state is communicated to 
	 * the using process in that it should activate a hold on the current process until 
	 * this flag returns false.  
	 * @param value whether or not we're in a paused state.
	 */
	public void setPaused(boolean value);

	/**
	 * Returns whether or not we're in a stopped state.  The processes should check this and 
	 * stop any action in this regard.  
	 * @returns whether or not we're in a stopped state.
	 */
	public boolean isStopped();

	/**
	 * Change whether or not we're in a stopped state.  We pass a value that indicates whether 
	 * this state is on or off.  
	 * @param value whether or not we're in a stopped state.
	 */
	public void setStopped(boolean value);

	/**
	 * getProgress returns the current level of progress reported through the engine.  This can 
	 * assist any participating objects in reporting fine grain progress reporting in a centralized 
	 * manner.  
	 * @returns long value of the current level of progress.
	 */
	public long getProgress();

	/**
	 * setProgress changes the current level of progress reported through the engine.  This can 
	 * assist any participating objects in reporting fine grain progress reporting in a centralized 
	 * manner.  
	 * @param value - The current state of progress to report.
	 */
	public void setProgress(long value);
}
