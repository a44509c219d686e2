package com.brivolor.io;

/**
 * InputOutputInterface.java serves as an interface for communicating 
 * with wrappers and applictions providing any type of input, processing, and return.     
 * 
 * @see InputType
 * @see OutputType
 */

public interface InputOutputInterface
{
	/**
	 * These are just sample input supported elements.  
	 */ 
	public static final InputType TEXT = null;  
	public static final InputType IMAGE = null; 
	
	public boolean supportsInputType(InputType inputType) 
		throws com.brivolor.exception.DataResourceException;
		
	public boolean supportsOutputType(OutputType outputType) 
		throws com.brivolor.exception.DataResourceException;

	public InputType[] getInputTypes()
		throws com.brivolor.exception.DataResourceException;

	public OutputType[] getOutputTypes()
		throws com.brivolor.exception.DataResourceException;
	
	public boolean requiresFilter(InputType inputType) 
		throws com.brivolor.exception.DataResourceException;

	public boolean requiresFilter(OutputType outputType) 
		throws com.brivolor.exception.DataResourceException;
	
	public String getFilterClassName(InputType inputType) 
		throws com.brivolor.exception.DataResourceException;

	public String getFilterClassName(OutputType outputType) 
		throws com.brivolor.exception.DataResourceException;
	
	/**
	 * Input and Output are marker types; each implementation decides what it accepts, based on the
	 * types it reports above.
	 */
	public Output process(Input in) 
		throws com.brivolor.exception.DataResourceException;
}
