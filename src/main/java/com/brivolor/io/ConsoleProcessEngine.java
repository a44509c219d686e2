package com.brivolor.io;

import com.brivolor.data.StringValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.email.Base64Utility;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.performance.TimerUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.splash.Splash;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
* The ConsoleProcessEngine runs a console program. A program is specified with arguments, then
* the program runs automatically. The ConsoleProcessEngine is stored in an Engine XML file with the settings
* that define the program to be executed.
* 
* @see com.brivolor.distributed.DistributedEngine
* 
*/
public class ConsoleProcessEngine extends DistributedEngine implements ConsoleProcessListener {

//////////////////////////////////////Local Members//////////////////////////////////////

	//used to capture synchronous captured strings from the console, in this process engine
	ByteArrayOutputStream outStream = null;
	ByteArrayOutputStream inStream = null;
	OutputInputArray captured = null;
	OutputInputArray[] capturedValues = null;

//////////////////////////////////////Fixed Members//////////////////////////////////////

	//string buffers for each process which is executing
	//in this engine. each process is designated by its
	//filename. all these are stored in a hashmap
	HashMap stringBuffers = new HashMap();
	
	//output/input arrays for each process being
	//run in this engine. each process is designated
	//by its filename. all these are stored in a hashmap
	HashMap outputInputArrays = new HashMap();
	
	//all output values looked for in each
	//process which is executing in this engine. each
	//process is designated by its filename. all these
	//values are stored in hashmaps, which are stored in this map
	HashMap allValues = new HashMap();
	
	//lengths of the output values being looked for, per program
	HashMap allLens = new HashMap(); 

	HashMap currentString = new HashMap();
	
	HashMap timers = new HashMap();

	//placeholder value stored for each output value in the lookup maps
	static Object staticObj = new Object();

	//quick check to see if a processing execution has completed
	HashMap finishedProcesses = new HashMap();
	
	//stores all active frames for the program panels
	HashMap frames = new HashMap();
	
	HashMap panels = new HashMap();
	
	HashMap finishedProcessesFrame = new HashMap();
	
//////////////////////////////////////Constructors///////////////////////////////////////

	/**
	* Constructor for using all the default values
	*/
	public ConsoleProcessEngine() {
		super();
	}

	/**
	* Constructor for loading the initializer given its name
	* 
	* @param name The name of the engine configuration to load the engine from. 
	* @throws InitializeException if an initialization issue arises in the engine
	*/
	public ConsoleProcessEngine(String name) throws InitializeException {
		super(name);
	}

	/**
	* Constructor for using stored initializer values, from an xml string
	* 
	* @param name The name of the engine configuration. 
	* @param xmlString The xml string used to load the engine 
	* @throws InitializeException if an initialization issue arises in the engine
	*/
	public ConsoleProcessEngine(String name, String xmlString) throws InitializeException {
		super(name, xmlString);
	}

	/**
	* Constructor for specifying initializer
	* 
	* @param name The name of the engine configuration. 
	* @param dei The initializer to use
	* @throws InitializeException if an initialization issue arises in the engine
	*/
	public ConsoleProcessEngine(String name, DistributedEngineInitializer dei) throws InitializeException {
		super(name, dei);
	}

//////////////////////////////////////Overridable Methods////////////////////////////////

	/**
	* This method is called when initial inititialization returns, no return code checking is performed here
	*/
	protected void initializeCallback() throws InitializeException {
	}

	/**
	* Returns the default ConsoleProcessEngineInitializer for this engine
	* 
	* @param name The name of the engine configuration
	*/
	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {
		ConsoleProcessEngineInitializer nei = new ConsoleProcessEngineInitializer(name);
		//no GUI is supported for this engine
		nei.setGUIClassName(null);
		return nei;
	}
		
//////////////////////////////////////Non Overridable Methods////////////////////////////

	/**
	* Sets the output input values
	*/
	public void setValues(OutputInputArray[] values) {
		((ConsoleProcessEngineInitializer)getProperties()).setValues(values);
	}

	/**
	* Gets the output input values
	*/
	public OutputInputArray[] getValues() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getValues();
	}

	/**
	* Sets all the parameters
	*/
	public void setParameters(String[] values) {
		((ConsoleProcessEngineInitializer)getProperties()).setParameters(values);
	}

	/**
	* Allows access to optional parameters used during the execution of this program
	* 
	* @return String value
	*/
	public String[] getParameters() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getParameters();
	}

	/**
	* Used to set the program file name
	* 
	* @param value String value
	*/
	public void setProgramFileName(String value) {
		((ConsoleProcessEngineInitializer)getProperties()).setProgramFileName(value);
	}

	/**
	* Allows access to the filename of the program stored in this engine
	* 
	* @return String value
	*/
	public String getProgramFileName() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getProgramFileName();
	}

	/**
	* Allows access to the working directory to start execution of the program in
	* 
	* @param value String value
	*/
	public void setProgramWorkingDirectory(String value) {
		((ConsoleProcessEngineInitializer)getProperties()).setProgramWorkingDirectory(value);
	}

	/**
	* Allows access to the working directory to start execution of the program in
	* 
	* @return String value of the working directory
	*/
	public String getProgramWorkingDirectory() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getProgramWorkingDirectory();
	}

	/**
	* Allows access to a flag which indicates if the engine will output a statement when the program execution
	* finishes
	* 
	* @return True if the engine will output informative messages indicating the engine's actions
	*/
	public boolean getOutputBeginAndEnd() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getOutputBeginAndEnd();
	}

	/**
	* Allows access to a flag which indicates if the engine will outpout the execution time of the process
	* upon completion
	* 
	* @return True if the engine will output the total execution time for this process
	*/
	public boolean getTimeExecution() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getTimeExecution();
	}

	/**
	* Allows access to display output window flag for the process initiated
	* 
	* @return True if this engine will display a graphical user interface for the program initiated
	*/
	public boolean getDisplayOutputWindow() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getDisplayOutputWindow();
	}

	/**
	* Allows access to amount to wait before forcing termination of this process
	* 
	* @return The amount of milliseconds to wait, 0 or less to never force termination
	*/
	public long getForceTerminateTimeout() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getForceTerminateTimeout();
	}

	/**
	* Allows access to flag that tells if this engine will log all output to the log file
	* 
	* @return True if output is logged
	*/
	public boolean getUseLogFile() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getUseLogFile();
	}

	/**
	* Allows access to the flag which indicates whether this engine will capture sequences from the console
	* 
	* @return True if the engine will capture
	*/
	public boolean getCaptureSequences() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getCaptureSequences();
	}

	/**
	* Allows access to the flag which indicates wether partial captures will be saved during capturing of sequences
	* 
	* @return True if this engine will save captured values to the xml as they occur during capturing
	*/
	public boolean getCapturePartial() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getCapturePartial();
	}

	/**
	* Allows access to the program file name of the program that will run when execution completes of
	* the current program
	* 
	* @return Filename for the program to run when this program has completed execution
	*/
	public String getOnCompletionProgramFileName() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getOnCompletionProgramFileName();
	}

	/**
	* Allows access to the working directory to use when running the completion program
	* 
	* @return Working directory for the OnCompletion program execution
	*/
	public String getOnCompletionProgramWorkingDirectory() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getOnCompletionProgramWorkingDirectory();
	}

	/**
	* Allows access to the parameters that will be passed when executing the completion program
	* 
	* @return Parameter values that will be sent to the completed program
	*/
	public String[] getOnCompletionParameters() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getOnCompletionParameters();
	}

	/**
	* Allows access to the program file name of the program that will run if there is an error in the
	* execution of this program
	* 
	* @return Filename for the program to run if an error occurs
	*/
	public String getOnErrorProgramFileName() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getOnErrorProgramFileName();
	}

	/**
	* Allows access to the working directory to use when running the error program
	* 
	* @return Working directory for the OnError program execution
	*/
	public String getOnErrorProgramWorkingDirectory() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getOnErrorProgramWorkingDirectory();
	}

	/**
	* Allows access to the parameters that will be passed when executing the error program
	* 
	* @return Parameter values that will be sent to the error program
	*/
	public String[] getOnErrorParameters() {
		return ((ConsoleProcessEngineInitializer)getProperties()).getOnErrorParameters();
	}

	/**
	 * Useful if using a large number of the ConsoleProcessEngine as scripts and
	 * you need to know when the process is finished. Returns the frame of a
	 * finished process.
	 * 
	 * @return The JFrame if it is present
	 */
	public JFrame getFinishedProcessFrame() {
		// The first frame in map order is returned. With several finished programs, which one is
		// returned is not defined.
		Object[] obs = finishedProcessesFrame.values().toArray();
		if(obs != null && obs.length > 0) {
			JFrame jf = (JFrame)obs[0];
			return jf;
		}
		return null;
	}

    /**
    * Allows one to know if a program in this ConsoleProcessEngine has completed
    * 
    * @return True if any process in this engine has completed execution
    */
	public boolean isProcessFinished() {
		// This is true once any program in this engine has finished, not necessarily the one last
		// started.
		Object[] obs = finishedProcesses.values().toArray();
		if(obs != null && obs.length > 0) {
			return true;
		}
		
		return false;
	}

    /**
    * Allows one to know if the given program in this ConsoleProcessEngine has completed
    * 
    * @return True if the given program has completed execution
    */
	public boolean isProcessFinished(String filename) {
		Boolean fn = (Boolean)finishedProcesses.get(filename);

		if(fn != null) {
			return fn.booleanValue();
		}
		
		return false;
	}

	/**
	* Runs the process specified by this engine 
	* 
	* @return The result of starting the program 
	* @throws DataResourceException if the console process engine is already running the given program, or the program can't be started
	* @throws VetoException if the user has vetoed the operation or a security exception has been thrown
	*/
	public byte[] execute() throws DataResourceException, VetoException {
		byte[] result = null;
		String fileName = null;
		String workDir = null;
		String[] parameters = null;
		
		try {
			checkForGUIDisplay();
		} catch (VetoException ve) {
			throw ve;
		}

		//set the context specific values here
		fileName = getProgramFileName();
		fileName = StringValue.expandString(fileName);
		workDir = getProgramWorkingDirectory();
		workDir = StringValue.expandString(workDir);
		parameters = getParameters();
		if(parameters != null) {
			for(int i=0; i < parameters.length; i++) {
				if(parameters[i] != null) {
					parameters[i] = StringValue.expandString(parameters[i]);
				}
			}
		}

		//If this output/input array is here for this program then it is already running, so throw an exception
		OutputInputArray[] oia = (OutputInputArray[])outputInputArrays.get(fileName);
		if(oia != null) {
			throw new DataResourceException("'" + fileName + "' is already running in this ConsoleProcessEngine.");
		}

		//add/update any output/input structures when OutputInputArray set
		OutputInputArray[] values = getValues();
		

		if(values != null) {

			// Strings are expanded before they are stored, so the matching below works on the
			// expanded text.
			values = OutputInputArray.expandStrings(values);	

			outputInputArrays.put(fileName, values);
			
			StringBuffer sb = new StringBuffer();
			stringBuffers.put(fileName, sb);
			currentString.put(fileName, "");
			HashMap vals = new HashMap();
			HashMap lens = new HashMap();
			for(int i=0; i < values.length;i++) {
				if(values[i] != null) {
					String out = values[i].getOutput();
					if(out != null) {
						boolean enc = values[i].isBase64Encoded();
						if(enc) {
							try {
								byte[] b = Base64Utility.decode(out);
								out = new String(b);
								// For encoded outputs the window length is the decoded byte count.
								// For plain outputs it is the character count.
								Integer in = new Integer(b.length);
								lens.put(in, in);
							} catch (IOException ioe) {
								out = null;
								// A top-level output that cannot be decoded aborts execute before
								// the process starts.
								throw new DataResourceException(ioe.getMessage(), ioe);
							}
						} else {
							Integer in = new Integer(out.length());
							lens.put(in, in);
						}
					}
					vals.put(out, staticObj);
				} 
			}
			allValues.put(fileName, vals);
			allLens.put(fileName, lens);
		}

		//create an instance of the program executor for this program engine
		 final ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(fileName, parameters);
		
		//set the working directory
		cpe.setWorkingDirectory(workDir);

		//add this engine as a listener
		cpe.addConsoleProcessListener(this);

		useDemoLicense();

		//capture sequences uses this to hold the sequence, this only applies
		//to synchronous input/output from console programs
		if(getCaptureSequences()) {
			// A fresh buffer is made per execute, so the output captured before the first input
			// begins empty.
			outStream = new ByteArrayOutputStream();
		}
		
		//get result of execution
		result = cpe.start();

		//initiate killer thread
		final long timeout = getForceTerminateTimeout();
		final long time = TimerUtility.getTime();
		
		// With a timeout of 0 or less, no terminator thread is started and the process is never
		// forced to end.
		if(timeout > 0) {
			Thread td = new Thread() {
				public void run() {
					try {
						long curTime = 0;
						while(true) {
							Process running = cpe.getProcess();
							if(running != null) {
								try {
									running.exitValue();
									//process already ended, nothing left to terminate
									return;
								} catch (IllegalThreadStateException itse) {
									//still running, keep waiting
								}
							}
							curTime = TimerUtility.getTime();
							// Time is measured from just after start. For example, time 1000 and
							// timeout 5000 give a kill once the clock reaches 6000.
							if(curTime - time >= timeout) {
								//kill it
								Engine.log("Attempting to terminate process.");
								Process proc = cpe.getProcess();
								proc.destroy();
								Engine.log("Process force terminated.");
								return;
							}
							try {
								// The thread polls every 10 ms. An interrupt ends it without
								// killing the process.
								Thread.sleep(10L);
							} catch (InterruptedException ie) {
								//do nothing, just terminate thread
								return;
							} catch (Throwable th) {
								//ignore other errors and keep waiting
							}	
						}
					} catch (Throwable throwable) {
						Engine.log(throwable);
					}
				}
			};
			td.setName("Console Process Engine Process Terminator");
			td.start();
		}

		return result;
	}

	/**
	 * This is called when there is input being feed to the process
	 */
	public void consoleProcessInput(String filename, Process proc, byte value) throws VetoException {
		if(getCaptureSequences()) {
			// A null inStream marks the first input byte after some output. This is the only point
			// where a new captured node is created.
			if(inStream == null) {
				inStream = new ByteArrayOutputStream();
				// Later runs are chained as the single child of the previous node, so the capture
				// forms a linear output/input dialogue.
				if(captured != null) {
					OutputInputArray newcaptured = new OutputInputArray();
					OutputInputArray[] newc = new OutputInputArray[1];
					newc[0] = newcaptured;
					captured.setChildren(newc);
					captured = newcaptured;
					captured.setBase64Encoded(true);
					byte[] o = outStream.toByteArray();
					if(o == null) o = new byte[0];
					String out = Base64Utility.encode(o);
					captured.setOutput(out);
				} else {
					OutputInputArray newcaptured = new OutputInputArray();
					captured = newcaptured;
					captured.setBase64Encoded(true);
					byte[] o = outStream.toByteArray();
					if(o == null) o = new byte[0];
					String out = Base64Utility.encode(o);
					captured.setOutput(out);
					// This is the first run. It becomes the root of the capture that is saved with
					// setValues.
					capturedValues = new OutputInputArray[1];
					capturedValues[capturedValues.length - 1] = captured;
				}
			}
			// The input run accumulates byte by byte, and the node's input is re-encoded in full
			// every time.
			inStream.write(value);
			byte[] i = inStream.toByteArray();
			if(i == null) i = new byte[0];
			String in = Base64Utility.encode(i);
			captured.setInput(in);
			//save capture values each partial if desired
			if(getCapturePartial()) {
				// With partial capture on, the whole captured tree is written to the engine
				// settings after every input byte.
				setValues(capturedValues);
				try {
					saveProperties();
				} catch (Throwable t) {
					Engine.log(t);
				}
			}
		}
	}

	/**
	 * This notification is sent when text is read from the standard out stream of the underlying
	 * process for this execution of a program
	 * @param value A byte read from the console of the program executable being run by the engine
	 * @throws VetoException if the user has vetoed the operation or a security exception has been thrown
	 */
	public void consoleProcessOutput(String filename, Process proc, byte value) throws VetoException {
		if(getCaptureSequences()) {
			// Any output byte ends the current input run. The next input byte then starts a new
			// captured node holding the output seen up to that point.
			inStream = null;
			if(outStream != null) {
				outStream.write(value);
			}
		}
		
		Object op = panels.get(filename);
		if(op != null) {
			ConsoleProcessPanel cpp = (ConsoleProcessPanel)op;
			cpp.consoleProcessOutput(filename, proc, value); 
		}
		
		OutputStream outs = proc.getOutputStream();
		byte[] r = new byte[1];
		r[0] = value;
		Engine.log(new String(r), false);
		//put in back in it's own space, for synconous input/output
		String s = (String)currentString.get(filename);
		HashMap hm = (HashMap)allValues.get(filename);
		// If no values were configured for this program, an empty map is used. Output is still
		// logged and shown, but nothing can match.
		if(hm == null) {
			hm = new HashMap();
		}
		if(s != null) {
			String newString = s + new String(r);
			// allLens holds each distinct expected output length once. This means each byte costs
			// one map lookup per length, not one comparison per expected value.
			HashMap as = (HashMap)allLens.get(filename);//just a grab bag for optimization
			if(as != null) {
				Object[] obs = as.values().toArray();
				if(obs != null) {
					for(int j=0; j < obs.length;j++) {
						Integer integ = (Integer)obs[j];
						int ins = integ.intValue();
						String ts = newString;
						// Only the last ins characters of everything printed so far are compared.
						// For example, with lengths {3, 5} and output "abcdef", ts is "def" for 3
						// and "bcdef" for 5. When the output is still shorter than a length, the
						// whole output is compared.
						if(ins < ts.length()) {
							//get only what we're looking for now
							ts = ts.substring(ts.length() - ins);
						}
						
						//see if a new string has appeared
						Object o = hm.get(ts);
						// A hit means the program printed one of the expected outputs. The lookup
						// maps are then rebuilt from the children of the matched entry, so only
						// the next level of the dialogue is looked for.
						if(o != null) {
							//may be mathcing a different thing now, rebuild op map
							hm = new HashMap();
							allValues.put(filename, hm);

							//Also need to re-sync output input arrays
							OutputInputArray[] values = (OutputInputArray[])outputInputArrays.get(filename);
							OutputInputArray matched = null;
							if(values != null) {
								OutputInputArray[] newValues = null;
								for(int i=0; i < values.length; i++) {
									if(values[i] != null) {
										// The first entry whose output equals ts wins. Entries
										// later in the array with the same output are never
										// reached.
										if(values[i].containsOutputValue(ts)) {
											matched = values[i];
											newValues = values[i].getChildren();
											//expand strings now
											newValues = OutputInputArray.expandStrings(newValues);
											break;
										}
									}
								}
								//build the output values too
								HashMap lens = new HashMap();
								if(newValues != null) {
									for(int i=0; i < newValues.length;i++) {
										if(newValues[i] != null) {
											String out = newValues[i].getOutput();
											if(out != null) {
												boolean enc = newValues[i].isBase64Encoded();
												if(enc) {
													try {
														byte[] b = Base64Utility.decode(out);
														out = new String(b);
														Integer in = new Integer(b.length);
														lens.put(in, in);
													} catch (IOException ioe) {
														// An undecodable child output is dropped at this
														// level. Unlike the top level in execute, no
														// exception is thrown here.
														out = null;
													}
												} else {
													Integer in = new Integer(out.length());
													lens.put(in, in);
												}
												hm.put(out, staticObj);
											}
										} 
									}
								} 
								// The new length and output maps replace the old ones together, so
								// the next byte is checked against the new level only.
								allLens.put(filename, lens);
								//still matching something
								outputInputArrays.put(filename, newValues);
							}
							
							//need to check here since this can be updated
							if(matched == null) {
								//no match found, so do nothing
								Engine.log("No match was found for the output supplied.");
								break;
							} 
							String input = matched.getInput();
							boolean encoded = matched.isBase64Encoded();
							if(input != null && input.length() > 0) {
								//check base64 encoding of input
								byte[] inbs = null;
								if(encoded) {
									try {
										inbs = Base64Utility.decode(input);
									} catch (IOException ioe) {
										Engine.log(ioe);
										inbs = new byte[0];
									}
								} else {
									inbs = input.getBytes();
								}
								for(int z=0; z < inbs.length; z++) {
									// Each byte of the reply is passed through
									// consoleProcessInput, so that sequence capture records the
									// automatic reply as input.
									consoleProcessInput(filename, proc, inbs[z]);
								}
								Engine.log(inbs, false);
								try {
									// The reply goes straight to the process stdin, and it is
									// flushed so that a program waiting for input sees it at once.
									outs.write(inbs);
									outs.flush();
								} catch (IOException ioe) {
									Engine.log(ioe);
								}
							}	
							// Only one match is acted on per output byte. The other lengths are
							// not checked after a reply.
							break;
						}
					} 
				} 
			} 
			// The accumulated output is kept even after a match, so later windows still slide over
			// earlier text.
			currentString.put(filename, newString);
		}
	}
	
	/**
	 * This is called when there is error text from the process
	 */
	public void consoleProcessError(String filename, Process proc, byte value) throws VetoException {
		// Error text goes through the same matching as stdout, so prompts printed on stderr can
		// also trigger replies.
		consoleProcessOutput(filename, proc, value);
	}

	/**
	 * This notification is sent when this thread encounters an error when exeuting any type of
	 * command for this engine
	 * @param t A Throwable represents the error that occurred
	 * @throws VetoException if the user has vetoed the operation or a security exception has been thrown
	 */
	public void consoleProcessExecutionError(String filename, Process proc, Throwable t) throws VetoException {
		
		//println on the gui panel
		Object op = panels.get(filename);
		if(op != null) {
			ConsoleProcessPanel cpp = (ConsoleProcessPanel)op;
			cpp.consoleProcessExecutionError(filename, proc, t);
		}
		
		//log out the error
		Engine.log(t);

		//launch the OnErrorProgram if it exists
		String cfn = getOnErrorProgramFileName();
		cfn = StringValue.expandString(cfn);
		if(cfn != null && cfn.length() > 0) {
			//get the parameters
			String[] parameters = getOnErrorParameters();
			if(parameters != null) {
				for(int i=0; i < parameters.length; i++) {
					if(parameters[i] != null) {
						parameters[i] = StringValue.expandString(parameters[i]);
					}
				}
			}
	
			//create an instance of the program executor for this program engine
			ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(cfn, parameters);

			//set the working directory
			String wd = StringValue.expandString(getOnErrorProgramWorkingDirectory());
			cpe.setWorkingDirectory(wd);

			//add this engine as a listener
			cpe.addConsoleProcessListener(this);
	
			//get result of execution
			try {
				cpe.start();
			} catch (DataResourceException dre) {
				Engine.log(dre);
			}
		}
	}

	/**
	 * This notification is sent when this thread finishes executing any type of command for this engine
	 * @param output The output of the program
	 * @param returnCode The return code from the program, typically 0 means success but this is not always the case
	 * @throws VetoException if the user has vetoed the operation or a security exception has been thrown
	 */
	public void consoleProcessFinished(String filename, Process proc, byte[] output, int returnCode) throws VetoException {
		//println on the gui panel
		Object op = panels.get(filename);
		
		Object o = timers.get(filename);
		long tt = -1;
		// A start time exists only when time execution was enabled at start. Otherwise tt stays at
		// -1.
		if(o instanceof Long) {
			long lv = ((Long)o).longValue();
			long ct = TimerUtility.getTime();
			tt = ct - lv;
			// A clock that went backwards gives -1, so no time is reported.
			if(tt < 0) {
				//error in time
				tt = -1;
			}
		}

		if(op != null) {
			//mark the gui panel finished
			ConsoleProcessPanel cpp = (ConsoleProcessPanel)op;
			cpp.setFinished(true);
		}

		if(getOutputBeginAndEnd()) {
			String ls = ResourceReader.getLineSeparator();
			String s = ls + ls + "Program '" + filename + "' finished execution.";
			Engine.log(s);
			if(op != null) {
				//println on the gui panel
				ConsoleProcessPanel cpp = (ConsoleProcessPanel)op;
				cpp.appendText(s);
			}

			// Only a positive duration is printed, so 0 or -1 are left out.
			if(tt > 0) {
				String u = TimerUtility.getTimeAsUnit(tt);
				s = "Execution time: " + u + ".";
				Engine.log(s);
				if(op != null) {
					//println on the gui panel
					ConsoleProcessPanel cpp = (ConsoleProcessPanel)op;
					cpp.appendText(ls + s);
				}
			}
			
			s = "Exit Code: " + String.valueOf(returnCode);
			Engine.log(s);
			if(op != null) {
				//println on the gui panel
				ConsoleProcessPanel cpp = (ConsoleProcessPanel)op;
				cpp.appendText(ls + s);
			}
		} 
		else {
			if(tt > 0) {
				String ls = ResourceReader.getLineSeparator();
				String u = TimerUtility.getTimeAsUnit(tt);
				String s = "Execution time: " + u + ".";
				Engine.log(ls + s);
				if(op != null) {
					//println on the gui panel
					ConsoleProcessPanel cpp = (ConsoleProcessPanel)op;
					cpp.appendText(s);
				}
			}
		}

		//capture sequences uses this to hold the sequence, this only applies
		//to synchronous input/output from console programs
		if(getCaptureSequences()) {
			// The final capture is saved once more at the end, whether or not partial saving was
			// on.
			setValues(capturedValues);
			try {
				saveProperties();
			} catch (Throwable t) {
				Engine.log(t);
			}
		}

		//let go of references
		finishedProcessesFrame.put(filename, frames.get(filename));
		frames.remove(filename);
		panels.remove(filename);
		stringBuffers.remove(filename);
		// Removing this entry is what allows the same program to be executed again in this engine.
		outputInputArrays.remove(filename);
		allValues.remove(filename);
		allLens.remove(filename);
		timers.remove(filename);
		
		//launch the OnCompletionProgram if it exists
		String cfn = getOnCompletionProgramFileName();
		cfn = StringValue.expandString(cfn);
		if(cfn != null && cfn.length() > 0) {
			//get the parameters
			String[] parameters = getOnCompletionParameters();
			if(parameters != null) {
				for(int i=0; i < parameters.length; i++) {
					if(parameters[i] != null) {
						parameters[i] = StringValue.expandString(parameters[i]);
					}
				}
			}
	
			//create an instance of the program executor for this program engine
			ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(cfn, parameters);

			//set the working directory
			String wd = StringValue.expandString(getOnCompletionProgramWorkingDirectory());
			cpe.setWorkingDirectory(wd);

			//add this engine as a listener
			cpe.addConsoleProcessListener(this);
	
			//get result of execution
			try {
				cpe.start();
			} catch (DataResourceException dre) {
				Engine.log(dre);
			}
		}

		// The finished flag is set last, after cleanup and after launching the completion program.
		// main exits only once it sees this flag.
		finishedProcesses.put(filename, new Boolean(true));
	}

	/**
	 * This notification is sent when the program starts execution
	 * @param self The executor running the program
	 * @throws VetoException if the user has vetoed the operation or a security exception has been thrown
	 */
	public void consoleProcessStarted(String filename, Process proc, ConsoleProcessExecutor self) throws VetoException {
		// In a headless environment no window is created, and output only goes to the log.
		if(getDisplayOutputWindow() && !GUIUtility.isHeadless()) {
			try {
				final JFrame jf = new JFrame();
				jf.setTitle(filename + " (Console Process Engine)");

				// The frame and panel are registered before the window is shown, so output
				// arriving right away reaches the panel.
				frames.put(filename, jf);

				//add a panel of the type ConsoleProcessPanel to the frame
				final ConsoleProcessPanel cpp = new ConsoleProcessPanel(self);
				jf.getContentPane().add(cpp);

				panels.put(filename, cpp);
				
				//notify the panel that the program started, be sure to pass in self
				cpp.consoleProcessStarted(filename, proc, self);

				//show frame
				jf.pack();
				jf.setVisible(true);

				//add window listener here to destroy frame
				jf.addWindowListener(new WindowListener() {
					public void windowClosed(WindowEvent e) {
					}

					public void windowOpened(WindowEvent e) {

					}

					// Closing disposes the frame. isShowing then turns false, and main's wait loop
					// can end.
					public void windowClosing(WindowEvent e) {
						jf.setVisible(false);
						jf.dispose();
					}

					public void windowIconified(WindowEvent e) {
					}

					public void windowDeiconified(WindowEvent e) {
					}

					public void windowActivated(WindowEvent e) {
					}

					public void windowDeactivated(WindowEvent e) {
					}
				});
			} catch (Throwable t) {
				Engine.log(t);
			}
		}
		if(getTimeExecution()) {
			// The start time is keyed by file name and read back in consoleProcessFinished.
			timers.put(filename, new Long(TimerUtility.getTime()));
		}
		String ls = ResourceReader.getLineSeparator();
		Engine.log("Program '" + filename + "' started execution." + ls);
	}
	
	/**
	 * Return the static initializer in String format (xml String)
	 * @return The XMLUtility encoded String value of the initializer 
	 */
	public static String getStaticInitializerString() {
		try {
			EngineInitializer ei = getStaticInitializer();
			return XMLUtility.encode(ei);
		} catch (BaseException ie) {
			return null;
		}
	}

	/**
	 * Returns the initializer as the default initializer in Java object format
	 * @return The default initializer of this engine
	 */
	public static EngineInitializer getStaticInitializer() {
		try {
			EngineInitializer ei = null;
			// A throwaway engine is built only to obtain its default initializer.
			ei = new ConsoleProcessEngine().getDefaultEngineInitializer();
			
			return ei;
		} catch (BaseException ie) {
			return null;
		}
	}
	
	/**
	* Allows access to the version of this class
	* 
	* @return The version of this class
	*/
	public static String getVersion() {
		return "1.2.5";
	}

	//////////////////////////////////////Utility Methods///////////////////////////////////////

	/**
	* Launches the properties dialog for this engine
	* 
	* @throws DataResourceException if there are configuration file errors or incompatible configuration for the use of the GUI
	*/
	public void showPropertiesDialog() throws  DataResourceException {
		ConsoleProcessEnginePanel ip = new ConsoleProcessEnginePanel();
		ip.setInitializer(getProperties());
		try {
			ip.showGUI(null, true);
		} catch (VetoException ve) {
			//user has cancelled
			return;
		} catch (Throwable e) {
			// Errors other than a cancel propagate to the caller, and the settings are left
			// unchanged.
			throw e;
		}
		EngineInitializer ie = ip.getInitializer();
		if(ie != null) {
			setProperties(ie);
			// Settings are applied and saved only when the dialog returned an initializer.
			saveProperties();
		}
	}
	
	////////////////////Static Utility Methods

	private static String[] getLocalConsoleProcessEngineNames() throws  DataResourceException, IOException {
		String xmlDir = XMLEngine.getXMLDirectory();
		String[] names = null;

		//only list files holding console process engine initializers
		File[] fs = FileUtility.getFiles(xmlDir);
		if(fs != null) {
			for(int i=0;i < fs.length;i++) {
				try {
					if(fs[i] != null && fs[i].isFile() && fs[i].canRead()) {
						//try to load the xml
						EngineInitializer ei = XMLEngine.getEngineInitializerFromXMLFile(fs[i].getCanonicalPath());
						if(ei instanceof ConsoleProcessEngineInitializer) {
							if(names == null) {
								names = new String[0];
							}
							// The array grows by one per matching file. It stays null when no file
							// holds a console process engine initializer.
							names = (String[])ArrayUtility.incrementArraySize(names);
							String fileName = FileUtility.getFilePath(fs[i].getCanonicalPath());
							// The name is the directory plus the file name without its extension,
							// which is the form main accepts as an engine name.
							fileName = fileName + File.separator + FileUtility.getFileName(fs[i].getCanonicalPath(), false);
							names[names.length - 1] = fileName;
						}
					}
				} catch (Throwable t) {
					//skip files that can't be loaded
				}
			}
		}
		return names;
	}

	/**
	 * Useful for users that have many engine versions (different settings) with
	 * the same action. Allows the user to select the specific configuration to run
	 */
	public static void selectEngine() throws  DataResourceException, VetoException {
		if(!GUIUtility.isHeadless()) {
			JFrame jf = new JFrame();
			try {

				jf.setName("Brivolor Software");
				jf.setTitle(jf.getName());
				jf.pack();
				GUIUtility.maximizeFrame(jf);
				GUIUtility.setFocus(jf);

				JPanel jp = new JPanel();
				jp.setLayout(new BorderLayout());
				JLabel ip = new JLabel("Choose an engine configuration:           ");
				jp.add("West", ip);
				JComboBox jcb = new JComboBox();
				String newItem = "<NEW>";
				jcb.addItem(newItem);
				try {
					String[] names = getLocalConsoleProcessEngineNames();
					if(names != null) {
						for(int i=0;i < names.length;i++) {
							if(names[i] != null) {
								jcb.addItem(names[i]);
							}
						}
					}
				} catch (Throwable dre) {
					throw new DataResourceException(dre.getMessage(), dre);
				}
				jp.add("East", jcb);

				JScrollPane jsp = new JScrollPane(jp);
				//show panel and wait for user interaction
				JOptionPane c = new JOptionPane();
				String[] buttons = {"Execute", "Settings", "Cancel"};
				c.setOptions(buttons);    
				if(buttons.length > 0 && buttons[0] != null) {
					c.setInitialValue(buttons[0]); 
				}
				c.setMessage(jsp);
				JDialog jd = c.createDialog(jf, "Console Process Engine");
				jd.setModal(true);
				jf.setVisible(true);
				jd.setVisible(true);
				// The value is null when the dialog was closed without pressing a button.
				Object o = c.getValue();
				jd.dispose();
				jf.dispose();
				jf = null;
				if(o == null) {
					//cancelled at some point
				} else if(o.equals(buttons[0])) {//"Execute"
					Object ob = jcb.getSelectedItem();
					if(ob.equals(newItem)) {
						JOptionPane c2 = new JOptionPane();
						String[] buttons2 = {"Ok", "Cancel"};
						c2.setOptions(buttons2);    
						if(buttons2.length > 0 && buttons2[0] != null) {
							c2.setInitialValue(buttons2[0]); 
						}
						JPanel msg = new JPanel();
						msg.setLayout(new BorderLayout());
						JLabel ip2 = new JLabel("New engine name:           ");
						msg.add("West", ip2);
						JTextField jt = new JTextField();
						jt.setColumns(30);
						msg.add("East", jt);
						c2.setMessage(msg);
						JDialog jd2 = c2.createDialog(jd, "New Name");
						jd2.setModal(true);
						jd2.setVisible(true);
						Object o2 = c2.getValue();
						jd2.dispose();
						if(o2 != null && o2.equals(buttons2[0])) {
							String newName = jt.getText();
							//Execute the configuration as well
							String[] args = {newName, "-settings"};
							// A new engine is first opened in settings mode so it can be
							// configured, and then run under the same name.
							main(args);
							args = new String[1];
							args[0] = newName;
							main(args);
						}
					} else {
						String name = ob.toString();
						String[] args = new String[1];
						args[0] = name;
						main(args);
					}
				} else if(o.equals(buttons[1])) {//"Settings"
					Object ob = jcb.getSelectedItem();
					if(ob.equals(newItem)) {
						JOptionPane c2 = new JOptionPane();
						String[] buttons2 = {"Ok", "Cancel"};
						c2.setOptions(buttons2);    
						if(buttons2.length > 0 && buttons2[0] != null) {
							c2.setInitialValue(buttons2[0]); 
						}
						JPanel msg = new JPanel();
						msg.setLayout(new BorderLayout());
						JLabel ip2 = new JLabel("New engine name:           ");
						msg.add("West", ip2);
						JTextField jt = new JTextField();
						jt.setColumns(30);
						msg.add("East", jt);
						c2.setMessage(msg);
						JDialog jd2 = c2.createDialog(jd, "New Name");
						jd2.setModal(true);
						jd2.setVisible(true);
						Object o2 = c2.getValue();
						jd2.dispose();
						if(o2 != null && o2.equals(buttons2[0])) {
							String newName = jt.getText();
							String[] args = {newName, "-settings"};
							main(args);
						}
					} else {
						String name = ob.toString();
						String[] args = {name, "-settings"};
						main(args);
					}
				}
			} finally {
				if(jf != null) {
					jf.dispose();
					jf = null;
				}
			}
		} else {
			throw new VetoException("This environment doesn't have a graphical user interface enabled to select the console process engine to use.");
		}
	}
	
	// Accepts the name of the DistributedEngine's xml file and executes the engine if the file exists
	public static void main(String[] args) {
		try {
			// The directory is first set to the working directory so that args[0] can be resolved,
			// and then reset to the engine file's own directory.
			XMLEngine.setXMLDirectory(FileUtility.getWorkingDirectory());
			//Support skins
			SkinLookAndFeelObject.init();
			if(args != null && args.length >= 1) {
				LicenseEngine.mp = "cpe";
				LicenseEngine.productVersion = ConsoleProcessEngine.getVersion();

				String np = XMLEngine.getEngineXMLFullPathName(args[0]);
				XMLEngine.setXMLDirectory(np);

				String lf = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + "main" + ".log";
				try {
					Splash.hide();
				} catch (Throwable t) {
					//do nothing
				}

				ConsoleProcessEngine ie = new ConsoleProcessEngine(args[0]);
				boolean useLogFile = ie.getUseLogFile();
				// The log file name is taken from the engine's name once it is loaded. It lies in
				// a logs folder beside the engine file.
				lf = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + ie.getName(false) + ".log";
				
				if(useLogFile) {
					Log.initialize(lf);
				}
				
				// A second argument of "-settings", in any case, opens the settings dialog instead
				// of running the program.
				if(args.length > 1 && args[1] != null && args[1].equalsIgnoreCase("-settings")) {
					ie.showPropertiesDialog();
					return;
				}

				if(useLogFile) {
					Log.setLogAll(true);
				}
				try {
					ie.execute();
				} catch (VetoException ve) {
					//user cancelled, do nothing
					return;
				}
				// main blocks until a program has finished and its output window, if any, is
				// closed, checking every 10 ms.
				while(true) {
					boolean finished = ie.isProcessFinished();
					if(finished) {
						//check for frames
						JFrame jf = ie.getFinishedProcessFrame();
						if(jf != null && jf.isShowing()) {
							Thread.sleep(10L);
						} else {
							break;
						}
					} else {
						Thread.sleep(10L);
					}
				}
			} else {
				try {
					//"Usage: ConsoleProcessEngine xml/file/name.xml"
					selectEngine();
					return;
				} catch (VetoException ve) {
					GUIEngine.showMessageDialog(ve.getMessage());
					return;
				}
			}
		} catch (Throwable t) {
			Engine.log(t);
			GUIEngine.showFriendlyErrorDialog(t, "the ES Console Process Engine");
		} finally {
			// All frames are disposed on every exit path, including errors and a settings-only
			// run.
			GUIUtility.disposeAllFrames();
		}
	}
}
