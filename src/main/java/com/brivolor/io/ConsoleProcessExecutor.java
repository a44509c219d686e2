/*
 * Runs an external console program through Runtime.exec and collects its standard output as bytes.
 * When listeners are registered, start announces the process to each one and then calls
 * processStreams. processStreams starts two StreamGobbler threads that read standard output and
 * standard error byte by byte into the listeners, plus a wait thread. After the process exits, the
 * wait thread stores the output in the instance, in a static last result and in a per-thread map,
 * then calls consoleProcessFinished. Without listeners, start(true) reads standard output on the
 * caller's thread and returns it. The static executeProgram overloads wrap all of this with a
 * ConsoleProcessPanel listener and an optional polling wait with a timeout.
 */
package com.brivolor.io;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

//******************************************************************************* 
public class ConsoleProcessExecutor 
{
	/**
	 * Grown by one slot per add; the gobblers and the wait thread get this array as it is when
	 * processStreams runs.
	 */
	protected ConsoleProcessListener[] listeners;
	protected String fileName, workingDirectory, parameters[];
	protected byte[] result;
	/**
	 * Maps a wait thread to the standard output bytes it collected; guarded by criticalSection and
	 * emptied entry by entry through getAsynchronousResult.
	 */
	private static HashMap threadResults;
	/**
	 * Shared by every instance: holds the output of whichever wait thread stored its result last.
	 */
	private static byte[] lastResult;
	private static Object criticalSection;

	private boolean writeToStandardStream;
	private OutputStream standardStream;

	/**
	 * Set by start and used by getProcess, getExitValue and destroy; stays null until start has
	 * run.
	 */
	private Process proc;
	private StreamGobbler outputGobbler, errorGobbler;
	static
	{
	    threadResults = new HashMap();
	    lastResult = null;
	    criticalSection = new Object();
    }
	//---------------------------------------------------------------------------
	public ConsoleProcessExecutor(String fileName)
	{
	    // With null parameters, start passes fileName to Runtime.exec as one command string, which
	    // the runtime splits on whitespace into program and arguments.
	    this(fileName, (String[])null);
    }
	//---------------------------------------------------------------------------
	public ConsoleProcessExecutor(String fileName, String parameters[])
	{
	    super();
	    
	    this.listeners = new ConsoleProcessListener[0];
	    this.fileName = null;
	    this.parameters = null;
	    this.workingDirectory = null;
		this.result = null;
		this.writeToStandardStream = false;
		this.standardStream = null;
		this.proc = null;
		this.outputGobbler = null;
		this.errorGobbler = null;
	    
	    this.fileName = fileName;
	    this.parameters = parameters;
    }	
	//---------------------------------------------------------------------------
	public String getFileName()
	{
	    return(this.fileName);    
    }
	//---------------------------------------------------------------------------
	public final static byte[] getLastResult()
	{
	    return(lastResult);
    }
	//---------------------------------------------------------------------------
	public void setWriteToStandardStream(boolean value)
	{
	    this.writeToStandardStream = value;
    }
	//---------------------------------------------------------------------------
	public boolean getWriteToStandardStream()
	{
	    return(this.writeToStandardStream);
    }
	//---------------------------------------------------------------------------
	public final static byte[] getAsynchronousResult(Thread td)
	{
	    synchronized(criticalSection)
	    {
	        // The entry is removed as it is read, so each thread's result can be fetched once; a
	        // second call, or a thread with no entry, yields null.
	        Object obj = threadResults.get(td);
		    threadResults.remove(td);
	        if(obj instanceof byte[])
	        {
	            return((byte[])obj);
            }
            else 
            {
                return(null);
            } 
	    }   
    }
	//---------------------------------------------------------------------------
	public void setWorkingDirectory(String value)
	{
	    this.workingDirectory = value;
    }
	//---------------------------------------------------------------------------
	public String getWorkingDirectory()
	{
	    return(this.workingDirectory);
	}
	//---------------------------------------------------------------------------
	public final void addConsoleProcessListener(ConsoleProcessListener l)
	{
	    synchronized(this)
	    {
            // Holding the instance lock keeps two concurrent adds from both growing the same old
            // array and losing one listener.
            this.listeners = (ConsoleProcessListener[])ArrayUtility.incrementArraySize(this.listeners);    
            this.listeners[this.listeners.length - 1] = l;
        }
    }
	//---------------------------------------------------------------------------
	static final class StreamGobbler extends Thread 
	{
		final InputStream is;
		final BufferedInputStream bis;
		final String type;
		final ConsoleProcessListener[] pel;
		/**
		 * Set by the wait thread through finish() after the process has exited; it is read only in
		 * the branch taken after a zero-byte read.
		 */
		boolean finished;
	    final ByteArrayOutputStream baos;
		final String file;
		final Process proc;
		final boolean stdout, writeToStandardStream;
	    final OutputStream standardStream;

	    StreamGobbler(String file, Process proc, ConsoleProcessListener[] pel, InputStream is, String type, boolean stdout, boolean writeToStandardStream, OutputStream standardStream) 
	    {
	        this.finished = false;
	        this.baos = new ByteArrayOutputStream();
	        this.file = file;
	        this.proc = proc;
	        this.pel = pel;
	        this.is = is;
	        this.type = type;
	        this.stdout = stdout;
	        this.writeToStandardStream = writeToStandardStream;
	        this.standardStream = standardStream;
	        
	        // A stream that is already buffered is used as is rather than wrapped a second time.
	        if(!(is instanceof BufferedInputStream))
	        this.bis = new BufferedInputStream(is);
	        else
	        this.bis = (BufferedInputStream)is;
	    }    
	    public void finish()
	    {
	       this.finished = true;  
        }
	    public byte[] getOutput()
	    {
	        // run holds this same lock for its whole read loop, so getOutput blocks until the
	        // gobbler has finished reading. That makes the wait thread's call act like a join on
	        // the output reader.
	        synchronized(this)
	        {
	            return(this.baos.toByteArray());    
            }
        }
		/**
		 * Forwards one input byte to the listeners in order; a veto only stops the loop and,
		 * unlike a veto during reading, does not destroy the process.
		 */
		public void fireInputEvent(String filename, Process proc, byte data)
		{
			if(this.pel != null)
			{
				int x;
				for(x=0;x<this.pel.length;x++)
				{
					try
					{
						this.pel[x].consoleProcessInput(filename, proc, data);
					}
					catch(VetoException ve)
					{
						break;
					}	
				}	
			}
		}	
	    public void run() 
	    {
	        try 
	        {
	        	synchronized(this)
	        	{
		    		int ch = 0, avail = 0, bufsize = 1024;
		    		byte[] bytes = new byte[bufsize];
		    		
		           while(true)
		            {
		    		   // A negative count means the stream has reached its end and ends the loop;
		    		   // a zero count leads to the short sleep branch below.
		    		   avail = this.bis.read(bytes, 0, bufsize);
		    		   if(avail < 0)
		    		   break;
		    		   else if(avail > 0)
		    		   {
		    			   this.baos.write(bytes, 0, avail);
			    		   int x, t;
			    		   // Each listener receives the whole chunk before the next listener gets
			    		   // it. With a 3-byte chunk and 2 listeners, listener 0 sees bytes 0 to
			    		   // 2, then listener 1 sees bytes 0 to 2. A veto from any of them
			    		   // destroys the process and ends this thread, and the chunk stays in
			    		   // baos.
			    		   for(x=0;x<this.pel.length;x++)
			   				{
			    				try
			    				{
					    		   for(t=0;t<avail;t++)
					    		   {
					    			   if(this.stdout)
						    		   this.pel[x].consoleProcessOutput(this.file, this.proc, bytes[t]);
					    			   else
					    			   this.pel[x].consoleProcessError(this.file, this.proc, bytes[t]);
					    		   }
			    				}
			    				catch(VetoException ve)
			    				{
			    					// A vetoing listener kills the process and stops the reading.
			    					this.proc.destroy();
			    					return;
			    				}
			   				}
			    		   
			    		   // Echoing happens after the listeners, so a chunk that is vetoed is
			    		   // never echoed. When standardStream is null the bytes go to System.out
			    		   // for standard output or to System.err for standard error.
			    		   if(this.writeToStandardStream)
			    		   {
			    			   if(this.standardStream == null)
			    			   {
			    				   if(this.stdout)
			    				   System.out.write(bytes, 0, avail);
			    				   else
			    				   System.err.write(bytes, 0, avail);
			    			   }
			    			   else
			    			   this.standardStream.write(bytes, 0, avail);
			    		   }
		    		   }
		    		   else
		    		   {
		    			   // Waits 10 ms before trying again; an interrupt ends the read loop.
		    			   try
		    			   {
		    				   Thread.sleep(10);
		    			   }
		    			   catch(InterruptedException ie)
		    			   {
		    				   break;
		    			   }
		    			   catch(Exception e)
		    			   {
		    			   }
		    			   // Once the process has finished, pick up what is still buffered.
		    			   if(this.finished)
		    			   {
		    				   // Once finished is set, one more read collects any bytes still
		    				   // buffered. A veto here returns without destroying the process,
		    				   // which has already exited by then.
		    				   avail = this.bis.read(bytes, 0, bufsize);
		        			   if(avail > 0)
		        			   {
				    			   this.baos.write(bytes, 0, avail);
		        				   for(int x=0;x<this.pel.length;x++)
		         				{
			     				try
			     				{
					 		   for(int t=0;t<avail;t++)
					 		   {
					    			   if(this.stdout)
						    		   this.pel[x].consoleProcessOutput(this.file, this.proc, bytes[t]);
					    			   else
					    			   this.pel[x].consoleProcessError(this.file, this.proc, bytes[t]);
					    		   }
			     				}
			     				catch(VetoException ve)
			     				{
			     					return;
			     				}
			    				}
		        			   }
		    			   }
		    		   }
		            }
	        	}
	        }
	        catch(Throwable t)
	        {
	            // A read failure goes to every listener as an execution error, and a veto destroys
	            // the process. With no listeners, the stack trace is printed instead.
	            if(this.pel.length > 0)
	            {
		            for(int x=0;x<this.pel.length;x++)
		            {
			            try
			            {
		                    this.pel[x].consoleProcessExecutionError(this.file, this.proc, t);
			            }
			            catch(VetoException ve)
			            {
				                this.proc.destroy();
				                break;
			            }
		            }	
	            }
	            else
	            t.printStackTrace();
	        }
    	    finally
    	    {
    	        // Closing the buffered stream also closes the process stream it wraps.
    	        if(bis != null)
    	        {
        	    	try{ bis.close(); } catch(Throwable e){ }
        	    }
    	        else if(is != null)
	    	    {
        	    	try{ is.close(); } catch(Throwable e){ }
        	    }
    	    }    
	    }
	}
	//---------------------------------------------------------------------------
	protected void processStreams(Process proc)
	{
	    // Both gobblers get null for standardStream, so any echo goes to System.out or System.err.
	    this.outputGobbler = new StreamGobbler(this.fileName, proc, this.listeners, proc.getInputStream(), "OUTPUT", true, this.writeToStandardStream, null);
	    this.errorGobbler = new StreamGobbler(this.fileName, proc, this.listeners, proc.getErrorStream(), "ERROR", false, this.writeToStandardStream, null);
	    
	    try
	    {    
	        this.outputGobbler.setName(this.fileName + " - Standard Output Processor");
		    this.outputGobbler.start();
	        this.errorGobbler.setName(this.fileName + " - Standard Error Processor");
	        this.errorGobbler.start();
	    }
	    catch(Throwable t)
	    {
	        t.printStackTrace();
	        // A failure to start a reader thread is printed and then rethrown unchecked to the
	        // caller of start.
	        throw(new RuntimeException(t));
        }
	    
		final Process procFinal = proc;
		// Waits for the process to exit, then hands the output to the listeners.
		Thread td = new Thread()
	    {
			// Sleeps 10 ms and then blocks in waitFor until the process exits. After that it
			// always leaves the loop after one pass.
			public void run()
			{
        	    try
        	    {
        		    int ch = 0, exitValue = -1;
        		    byte[] data = null;
        		    
        		    while(true)
        		    {
        		        try
        		        {
        		            Thread.sleep(10);
        		        }
        		        catch(InterruptedException ie)
        		        {
        		            break;
        		        }
        		        catch(Throwable t)
        		        {    
            		    }
        		        
            		    try
            		    {
	                		exitValue = procFinal.waitFor();
	                	}
            		    catch(IllegalThreadStateException itse)
        		        {
        		            continue;
	                    }    
        		        
        		        // Marking both gobblers finished lets a reader sitting in the zero-read
        		        // branch make its final read.
        		        errorGobbler.finish();
        		        outputGobbler.finish();
    					// Only standard output becomes the result; the bytes the error gobbler
    					// collected are not stored anywhere.
    					data = outputGobbler.getOutput();
    					result = data;
    					lastResult = data;

    	        	    if(listeners != null && listeners.length > 0)
    	        	    {
        		    		synchronized(criticalSection)
        		    		{
            		        	// The key is this wait thread, and the listeners below run on it,
            		        	// so a listener can call
            		        	// getAsynchronousResult(Thread.currentThread()) inside
            		        	// consoleProcessFinished to fetch the data.
            		        	Thread td = Thread.currentThread();
        		                threadResults.put(td, result);
        		    		}
    					    for(int x=0;x<listeners.length;x++)
    					    {
        						try
        						{
        							// The exit value comes from waitFor; a veto destroys the
        							// process and skips the remaining listeners.
        							listeners[x].consoleProcessFinished(fileName, procFinal, data, exitValue);
        						}
        						catch(VetoException ve)
        						{
        							procFinal.destroy();
        							break;
        						}
    					    }
    	        	    }
    					
    					break;
        		    }
        	    }
        	    catch(Throwable t)
        		{
        	        // A failure such as an interrupted waitFor still records whatever output was
        	        // gathered; getOutput may block here until the output gobbler has finished
        	        // reading.
        	        try
        	        {
                        byte[] data = outputGobbler.getOutput();
                        result = data;
        					lastResult = data;
        	        }
        	        catch(Throwable t2)
        	        {
        	        }

    	        	if(listeners != null && listeners.length > 0)
    	        	{
        		    	synchronized(criticalSection)
        		    	{
                            Thread td = Thread.currentThread();
                    		threadResults.put(td, result);
        		    	}
                   		for(int x=0;x<listeners.length;x++)
                		{
                			try
                			{
                				listeners[x].consoleProcessExecutionError(fileName, procFinal, t);
                			}
                			catch(VetoException ve)
                			{
                				procFinal.destroy();
                				break;
                			}
                		}
    	        	}
        		}
        	    finally
                {
                    // The three process pipes are closed whether the wait ended normally or with
                    // an error.
                    try{ procFinal.getInputStream().close(); }catch(Throwable t){ }
                    try{ procFinal.getOutputStream().close(); }catch(Throwable t){ }
                    try{ procFinal.getErrorStream().close(); }catch(Throwable t){ }
                }
			}
	    };
	    
	    td.setName(this.fileName + " - Console Process Executor Wait Thread");
	    td.start();
    }
	//---------------------------------------------------------------------------
	public void fireInputEvent(String filename, Process proc, byte data)
	{
		if(this.outputGobbler != null)
		this.outputGobbler.fireInputEvent(filename, proc, data);
	}
	//---------------------------------------------------------------------------
	public byte[] getResult() 
	{
	   return(this.result); 
    }
	//---------------------------------------------------------------------------
	public Process getProcess()
	{
	    return(proc);    
    }
	//---------------------------------------------------------------------------
	public int getExitValue()
				throws DataResourceException
	{
	    // exitValue throws while the process is still running, and that exception is wrapped in a
	    // DataResourceException.
	    if(proc != null)
	    {
	        try
	        {
	            return(this.proc.exitValue());
	        }
	        catch(Throwable t)
	        {
	            throw(new DataResourceException(t.getMessage(), t));
	        }
	    }
	    else
		{
		    throw(new NullPointerException("No process is currently running."));
		}
    }
	//---------------------------------------------------------------------------
	public void destroy()
	{
	    if(this.proc != null)
		{
		    this.proc.destroy();
    	}
    }
	//---------------------------------------------------------------------------
	public byte[] start()
				throws DataResourceException 
	{
	    return(start(true));
	}		
	//---------------------------------------------------------------------------
	public byte[] start(boolean waitFor)
				throws DataResourceException 
	{
		try
		{
			if (this.parameters == null)
			{
			    if (this.workingDirectory == null)
			    {
			       proc = Runtime.getRuntime().exec(this.fileName);
				}
            	else
				{
				   proc = Runtime.getRuntime().exec(this.fileName, null, new File(this.workingDirectory));
				}
			}
			else
			{
				// The program name goes first, then the parameters: fileName "ls" with parameters
				// {"-l", "/tmp"} gives {"ls", "-l", "/tmp"}.
				String fs[] = new String[this.parameters.length + 1];
				fs[0] = this.fileName;
				for(int i=0;i<this.parameters.length;i++)
				fs[i + 1] = this.parameters[i];
			    if (this.workingDirectory == null)
			    {
					proc = Runtime.getRuntime().exec(fs);
                }
				else
				{
					// A null environment lets the child inherit this process's environment;
					// without a working directory it also inherits the current directory.
					proc = Runtime.getRuntime().exec(fs, null, new File(this.workingDirectory));
				}
			}
 
			if(proc == null)
			throw(new UnknownError("An unknown error occurred while trying to create the process."));

			final Process procFinal = proc;
			
		    if(this.listeners != null && this.listeners.length > 0)
		    {
				for(int x=0;x<this.listeners.length;x++)
				{
					try
					{
						// Each listener is told about the start before any stream is read. A veto
						// destroys the process and returns null, so processStreams never runs.
						this.listeners[x].consoleProcessStarted(this.fileName, proc, this);
					}
					catch(VetoException ve)
					{
						procFinal.destroy();
						return(null);
					}
				}
				
				processStreams(procFinal);
				// Output arrives later through the listeners, getResult, getLastResult or
				// getAsynchronousResult, after the wait thread has finished.
				return(null);
			}
			else
			{
				if(!waitFor)
				{
			    	// Returns null right after launching, without reading any output.
			    	return(null);
			    }
			    // Without listeners the caller reads standard output to end on its own thread, and
			    // standard error is drained on a separate thread so a full error pipe cannot block.
			    StreamGobbler errorDrain = new StreamGobbler(this.fileName, proc, this.listeners, proc.getErrorStream(), "ERROR", false, false, null);
			    errorDrain.start();
			    // Reads standard output to its end on the calling thread, then join waits for the
			    // error reader to reach its own end.
			    byte[] bytes = ArrayUtility.inputStreamToByteArray(proc.getInputStream());
			    errorDrain.join();
			 	
			    return(bytes);
			}
		}
	        catch(ThreadDeath tdd)
	        {
	            // ThreadDeath is passed on unwrapped; every other failure becomes a
	            // DataResourceException.
	            throw(tdd);
	        }
		    catch(Throwable t)
		    {
		    	throw(new DataResourceException(t.getMessage(), t));
	    	}
	    	finally
	    	{
	    		if(this.proc != null)
	    		{
		    	    if(waitFor)
		    	    {
		              // The pipes are closed here only on the blocking path without listeners; on
		              // the listener path the wait thread closes them.
		              if(!(listeners != null && listeners.length > 0))
		        	  {
		        	     try{ proc.getInputStream().close(); }catch(Throwable t){ }
			             try{ proc.getOutputStream().close(); }catch(Throwable t){ }
			             try{ proc.getErrorStream().close(); }catch(Throwable t){ }
		        	  }
		    	    }
	    		}
	    	}
	}
    //---------------------------------------------------------------------------
	public static byte[] executeProgram(String program, String[] parameters)
							throws DataResourceException
	{
	    // The overloads fill in defaults one step at a time: synchronous, no echo, no working
	    // directory, no timeout, and no printing of panel text.
	    return(executeProgram(program, parameters, false));
    }
	//---------------------------------------------------------------------------
	public static byte[] executeProgram(String program, String[] parameters, boolean asynchronous)
							throws DataResourceException
	{
	    return(executeProgram(program, parameters, asynchronous, false));
    }
    //---------------------------------------------------------------------------
	public static byte[] executeProgram(String program, String[] parameters, boolean asynchronous, boolean writeToStandardStream)
							throws DataResourceException
	{
	    return(executeProgram(program, parameters, asynchronous, writeToStandardStream, null));
	}
    //---------------------------------------------------------------------------
	public static byte[] executeProgram(String program, String[] parameters, boolean asynchronous, boolean writeToStandardStream, String workingDirectory)
							throws DataResourceException
	{
		return(executeProgram(program, parameters, asynchronous, writeToStandardStream, workingDirectory, 0));
	}		
	//---------------------------------------------------------------------------
	public static byte[] executeProgram(String program, String[] parameters, boolean asynchronous, boolean writeToStandardStream, String workingDirectory, long timeout) 
							throws DataResourceException
	{
		return(executeProgram(program, parameters, asynchronous, writeToStandardStream, workingDirectory, timeout, false));
	}
	//---------------------------------------------------------------------------
	public static byte[] executeProgram(String program, String[] parameters, boolean asynchronous, boolean writeToStandardStream, String workingDirectory, long timeout, boolean writeAlsoToStandardOutput) 
							throws DataResourceException
	{
		try
		{
			// The DataResourceException thrown here is rethrown unchanged by the first catch
			// below.
			if(program == null)
			throw(new DataResourceException("Please supply a valid console program to execute."));
			
    	    ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(program, parameters);
    	    
			if(workingDirectory != null)
		    cpe.setWorkingDirectory(workingDirectory);
    	    	
		    	cpe.setWriteToStandardStream(writeToStandardStream);

    	    // The panel listens to the process and collects its output.
    	    ConsoleProcessPanel cp = new ConsoleProcessPanel(cpe);
        	// Because a listener is now registered, start takes the listener path and returns
        	// null, so an asynchronous call returns null.
        	cpe.addConsoleProcessListener(cp);
        	
			byte res[] =  cpe.start();
			
	    	if(!asynchronous)
	    	{
			    String val, lastOut = null;
			    long start = System.currentTimeMillis();
			    
				    while(true)
				    {
				    	// The panel text is printed only when it differs from the text printed
				    	// before. Texts "a", "a", "ab" print "a" once and then "ab".
				    	val = cp.getText();
				    	
					    if(writeAlsoToStandardOutput)
					    {
					    	// If there was actually some output processed...
					    	if(val != null && lastOut == null)
					    	{
								System.out.println(val);
								lastOut = val;
					    	}
					    	if(val != null && !val.equals(lastOut))
					    	{
								System.out.println(val);
								lastOut = val;
					    	}
					    }
					    	
					    	if(cp.isFinished())
					    	{
						    	// After the panel reports that it is finished, the result is read
						    	// from the executor's result field.
						    	res = cpe.getResult();
						    	break;
					    	}
						
						// With a timeout, polling slows to every 100 ms; e.g. timeout 5000 gives
						// up after about 50 checks. The timeout destroys the process and then
						// throws.
						if(timeout > 0)
						{
						    try
						    {
							    Thread.sleep(100);
						    }
						    catch(InterruptedException ie)
						    {
								throw(new DataResourceException("The Console Process Executor thread was interrupted: " + ie.getMessage()));
						    }
						    catch(Throwable t)
						    {
						    }
						    
						    long now = System.currentTimeMillis();
						    // The deadline is measured from the start of polling. For example, a
						    // start of 1000 and a timeout of 5000 give up at 6000 or later, after
						    // the process is destroyed.
						    if(now >= (start + timeout))
						    {
					    		cpe.destroy();
					    		throw(new DataResourceException("Timeout expired."));
						    }
				    	}
					    else
					    {
						    try
						    {
						        Thread.sleep(10);
						    }
						    catch(InterruptedException ie)
						    {
						    	throw(new DataResourceException("The Console Process Executor thread was interrupted: " + ie.getMessage()));
						    }
						    catch(Throwable t)
						    {
						    }
					    }
				    }
				}
				
				return(res);
			}
			catch(DataResourceException dre)
			{
				throw(dre);
			}
			catch(Throwable t)
			{
				// Any other failure is wrapped so that every overload throws only
				// DataResourceException.
				throw(new DataResourceException(t.getMessage(), t));
			}
	}
	//---------------------------------------------------------------------------
}
