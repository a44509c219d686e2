package com.brivolor.io;

import com.brivolor.distributed.DistributedEngineInitializer;

/**
 * Used to store data for the <code>StartConsoleProcessDistributedEngine</code> distributed program.
 */
public class ConsoleProcessEngineInitializer extends DistributedEngineInitializer {
  /**
   * Keep this value fixed so that initializers serialized earlier can still be read back.
   */
  static final long serialVersionUID = -7341446787788173638L;

  /**
   * Every field below is package-visible and may stay null. Callers reading these values must
   * handle null themselves.
   */
  OutputInputArray[] values = null; // The input/outputs to execute the engine one.
  String programFileName = null; // The program the run.
  String programWorkingDirectory = null; // The working directory for programFileName.
  /**
   * The arrays are stored and returned by reference, so a caller that changes an array changes
   * this initializer too.
   */
  String[] parameters = null; // The parameters to use to run the programFileName.

  /**
   * Enabled by default, so the begin and end markers are written unless this is turned off.
   */
  boolean outputBeginAndEnd = true; // Whether or not to output <begin> and <end> for the program.
  /**
   * Enabled by default. The time is recorded in milliseconds.
   */
  boolean timeExecution = true; // Whether or not to output how long the program executed for (in milliseconds).

  String onCompletionProgramFileName = null; // Program to run on completion.
  /**
   * Used together with onCompletionProgramFileName.
   */
  String onCompletionProgramWorkingDirectory = null;
  String[] onCompletionParameters = null; // Parameters to use to run onCompletionProgramFileName.

  String onErrorProgramFileName = null; // Program to run on error.
  /**
   * Used together with onErrorProgramFileName.
   */
  String onErrorProgramWorkingDirectory = null;
  String[] onErrorParameters = null; // Parameters to use to run onErrorProgramFileName.

  /**
   * Enabled by default, together with useLogFile.
   */
  boolean displayOutputWindow = true; // Whether or not to output the current standard error/output to a separate window.
  boolean useLogFile = true; // Whether or not to log the standard error/output to a separate file.

  /**
   * In milliseconds. 0 means no limit is set, so the program is not terminated.
   */
  long forceTerminateTimeout = 0L; // How long to allow the executing program before it gets terminated (in milliseconds).
  /**
   * Disabled by default.
   */
  boolean captureSequences = false; // Whether or not to capture sequence levels (like '_1', '_1_2', '_1_2_3' or even deeper).
  /**
   * Disabled by default, so full output is collected unless this is turned on.
   */
  boolean capturePartial = false; // Should only collect partial standard output/error (more efficient, but not so robust). 

  /** Constructor to create a new, empty <code>ConsoleProcessEngineInitializer</code>. */
  public ConsoleProcessEngineInitializer() {
  }

  /**
   * Constructor to create a new <code>ConsoleProcessEngineInitializer</code> with the passed in engine name.
   * 
   * @param engineName Name of the engine this object represents.
   */
  public ConsoleProcessEngineInitializer(String engineName) {
    // The name is handed to the parent class, which owns it.
    super(engineName);
  }

  /**
   * Get the rows to process by the engine.  Typically these rows will include a single input row
   * specifying what should be passed to the programFileName by standard input.
   * 
   * @return The rows that the engine that this object represents that will get processed.  This
   *  will typically be just a single row.
   * @see <code>getProgramFileName()</code>
   * @see <code>getParameters()</code>
   */
  public OutputInputArray[] getValues() {
    return values;
  }

  /**
   * Set the rows to process by the engine.  Typically these rows will include a single input row
   * specifying what should be passed to the programFileName by standard input. 
   * 
   * @param values The rows to process by the engine this object represents.
   * @see <code>setProgramFileName(string)</code>
   * @see <code>setParameters(string[])</code>
   */
  public void setValues(OutputInputArray[] values) {
    // Stored by reference, without a copy.
    this.values = values;
  }

  /**
   * The full path to the program the engine should execute for each row that gets processed.
   * 
   * @return The full path to the program the engine this object represents should execute for each
   *  row processed.
   */
  public String getProgramFileName() {
    return programFileName;
  }

  /**
   * Set the full path to the program the engine should execute for each row that gets processed.
   * 
   * @param value Set the full path to the program the engine this object represents should execute
   *  for each row processed.
   * @see <code>setParameters</code>
   */
  public void setProgramFileName(String value) {
    programFileName = value;
  }

  /**
   * Get the full path to the working directory of the program the engine should execute for each
   * row that gets processed.
   * 
   * @return The full path to the working directory of the program that the engine this object
   *  represents will execute for each row processed.
   */
  public String getProgramWorkingDirectory() {
    return programWorkingDirectory;
  }

  /**
   * Set the full path to the working directory of the program the engine should execute for each
   * row that gets processed.
   * 
   * @param value Set the full path to the working directory of the program the engine this object
   *  represents should execute for each row that gets processed
   */
  public void setProgramWorkingDirectory(String value) {
    programWorkingDirectory = value;
  }

  /**
   * The parameters to give the programFileName for each row that gets processed.
   * 
   * @return The parameters to give the programFileName for each row that gets processed.
   * @see <code>getProgramFileName()</code>
   */
  public String[] getParameters() {
    return parameters;
  }

  /**
   * Set the parameters to give the programFileName for each row that gets processed.
   * 
   * @param value The parameters to give the programFileName for each row that gets processed.
   * @see <code>setProgramFileName(string)</code>
   */
  public void setParameters(String[] value) {
    // Stored by reference, without a copy.
    parameters = value;
  }

  /**
   * Get whether or not the executing program writes to the standard input and standard output lines
   * denoting the beginning and end of an execution.  This denotes the line '&lt;end&gt;' after each
   * processed row, and '&lt;end&gt;' at the end of all processed rows.
   * 
   * @return Whether or not the executing program writes to the standard input and standard output
   *  lines denoting the beginning and end of an execution.
   */
  public boolean getOutputBeginAndEnd() {
    return outputBeginAndEnd;
  }

  /**
   * Set whether or not the executing program writes to the standard input and standard output lines
   * denoting the beginning and end of an execution.  This denotes the line '&lt;end&gt;' after each
   * processed row, and '&lt;end&gt;' at the end of all processed rows.
   * 
   * @param value Whether or not the executing program writes to the standard input and standard
   *  output lines denoting the beginning and end of an execution.
   */
  public void setOutputBeginAndEnd(boolean value) {
    outputBeginAndEnd = value;
  }

  /**
   * Whether or not to output the length of time the programFileName executed in the output.  This
   * denotes the line '&lt;time&gt;' after each processed row, and '&lt;time&gt;' at the end of all
   * processed rows.
   * 
   * @return Whether or not to output the length of time the programFileName executed in the output.
   */
  public boolean getTimeExecution() {
    return timeExecution;
  }

  /**
   * Set whether or not to output the length of time the programFileName executed in the output.
   *  This denotes the line '&lt;time&gt;' after each processed row, and '&lt;time&gt;' at the end
   *  of all processed rows.
   * 
   * @param value Whether or not to output the length of time the programFileName executed in the
   *  output.
   */
  public void setTimeExecution(boolean value) {
    timeExecution = value;
  }

  /**
   * Get the full path to the program to run (with skyCore parameter passed in) when processing has
   * completed.
   * 
   * <p>Parameters supported for this program:
   * <ul>
   *   <li><code>%processUniqueKey%</code> - The owning process unique key.</li>
   *   <li><code>%engineName%</code> - The current engine that is calling this program.</li>
   *   <li><code>%message%</code> - The message in the engine #InProgress: file if it exists.</li>
   *   <li><code>%lastRowUpdateTime%</code> - The last update time on the #InProgress: file.</li>
   * </ul>
   * </p>
   * @return The full path to the program to run (with skyCore parameter passed in) when processing
   *  has completed.
   */
  public String getOnCompletionProgramFileName() {
    return onCompletionProgramFileName;
  }

  /**
   * Set the full path to the program to run (with skyCore parameter passed in) when processing has
   * completed.
   * 
   * <p>Parameters supported for this program:
   * <ul>
   *   <li><code>%processUniqueKey%</code> - The owning process unique key.</li>
   *   <li><code>%engineName%</code> - The current engine that is calling this program.</li>
   *   <li><code>%message%</code> - The message in the engine #InProgress: file if it exists.</li>
   *   <li><code>%lastRowUpdateTime%</code> - The last update time on the #InProgress: file.</li>
   * </ul>
   * </p>
   * @param value The full path to the program to run (with skyCore parameter passed in) when
   *  processing has completed.
   * @see <code>setOnCompletionParameters(string[])</code>
   */
  public void setOnCompletionProgramFileName(String value) {
    onCompletionProgramFileName = value;
  }

  /**
   * Get the full path to the working directory of the program to run (with skyCore parameter
   * passed in) when processing has completed.
   * 
   * @return The full path to the working directory of the program to run (with skyCore parameter
   *  passed in) when processing has completed.
   */
  public String getOnCompletionProgramWorkingDirectory() {
    return onCompletionProgramWorkingDirectory;
  }

  /**
   * Set the full path to the working directory of the program to run (with skyCore parameter
   * passed in) when processing has completed.
   * 
   * @param value The full path to the working directory of the program to run (with skyCore
   *  parameter passed in) when processing has completed.
   */
  public void setOnCompletionProgramWorkingDirectory(String value) {
    onCompletionProgramWorkingDirectory = value;
  }

  /**
   * Get the parameters to use when running onCompletionProgramFileName.
   * 
   * @return The parameters to use when running onCompletionProgramFileName.
   * @see <code>getOnCompletionProgramFileName()</code>
   */
  public String[] getOnCompletionParameters() {
    return onCompletionParameters;
  }

  /**
   * Set the parameters to use when running onCompletionProgramFileName.
   * 
   * @param value The parameters to use when running onCompletionProgramFileName.
   * @see <code>setOnCompletionProgramFileName(string)</code>
   */
  public void setOnCompletionParameters(String[] value) {
    // Stored by reference, without a copy.
    onCompletionParameters = value;
  }

  /**
   * Get the full path to the program to run when the programFileName has exited with an error exit
   * code and there are remaining rows to process.
   * 
   * <p>Parameters supported for this program:
   * <ul>
   *   <li><code>%processUniqueKey%</code> - The owning process unique key.</li>
   *   <li><code>%engineName%</code> - The current engine that is calling this program.</li>
   *   <li><code>%message%</code> - The message in the engine #InProgress: file if it exists.</li>
   *   <li><code>%lastRowUpdateTime%</code> - The last update time on the #InProgress: file.</li>
   * </ul>
   * </p>
   * @return The full path to the program to run when the programFileName has exited with an error
   *  exit code and there are remaining rows to process.
   */
  public String getOnErrorProgramFileName() {
    return onErrorProgramFileName;
  }

  /**
   * Set the full path to the program to run when the programFileName has exited with an error exit
   * code and there are remaining rows to process.
   * 
   * <p>Parameters supported for this program:
   * <ul>
   *   <li><code>%processUniqueKey%</code> - The owning process unique key.</li>
   *   <li><code>%engineName%</code> - The current engine that is calling this program.</li>
   *   <li><code>%message%</code> - The message in the engine #InProgress: file if it exists.</li>
   *   <li><code>%lastRowUpdateTime%</code> - The last update time on the #InProgress: file.</li>
   * </ul>
   * </p>
   * @param value The full path to the program to run when the programFileName has exited with an
   *  error exit code and there are remaining rows to process.
   */
  public void setOnErrorProgramFileName(String value) {
    onErrorProgramFileName = value;
  }

  /**
   * Get the full path to the working directory of the program to run when the programFileName has
   * exited with an error exit code and there are remaining rows to process.
   * 
   * @return The full path to the working directory of the program to run when the
   *  programFileName has exited with an error exit code and there are remaining rows to process.
   */
  public String getOnErrorProgramWorkingDirectory() {
    return onErrorProgramWorkingDirectory;
  }

  /**
   * Set the full path to the working directory of the program to run when the programFileName has
   * exited with an error exit code and there are remaining rows to process.
   * 
   * @param value The full path to the working directory of the program to run when the
   *  programFileName has exited with an error exit code and there are remaining rows to process.
   */
  public void setOnErrorProgramWorkingDirectory(String value) {
    onErrorProgramWorkingDirectory = value;
  }

  /** 
   * Get the parameters to use when running onErrorProgramFileName.
   * 
   * @return The parameters to use when running onErrorProgramFileName.
   * @see <code>getOnErrorProgramFileName()</code>
   */
  public String[] getOnErrorParameters() {
    return onErrorParameters;
  }

  /** 
   * Set the parameters to use when running onErrorProgramFileName.
   * 
   * @param value The parameters to use when running onErrorProgramFileName.
   * @see <code>setOnErrorProgramFileName(string)</code>
   */
  public void setOnErrorParameters(String[] value) {
    // Stored by reference, without a copy.
    onErrorParameters = value;
  }

  /**
   * Get whether or not to display the current program's standard output/error to an output window
   * (JFrame) as it executes.
   * 
   * @return Whether or not the current program's standard output/error displays in to an output
   *  window (JFrame) as it executes.
   */
  public boolean getDisplayOutputWindow() {
    return displayOutputWindow;
  }

  /**
   * Set whether or not to display the current program's standard output/error to an output window
   * (JFrame) as it executes.
   * 
   * @param value Whether or not the current program's standard output/error displays in to an
   *  output window (JFrame) as it executes.
   */
  public void setDisplayOutputWindow(boolean value) {
    displayOutputWindow = value;
  }

  /**
   * Get whether or not to use a log file for redirection and backup of the worker's standard
   * output/error and console output window.
   * 
   * @return Whether or not to use a log file for redirection and backup of the worker's standard
   *  output/error and console output window.
   */
  public boolean getUseLogFile() {
    return useLogFile;
  }

  /**
   * Set whether or not to use a log file for redirection and backup of the worker's standard
   * output/error and console output window.
   * 
   * @param value Whether or not to use a log file for redirection and backup of the worker's
   *  standard output/error and console output window.
   */
  public void setUseLogFile(boolean value) {
    useLogFile = value;
  }

  /**
   * Get the maximum allowable time that the programFileName can run for one row.  If 0 is returned
   * then the worker will just wait on the programFileName forever (worker died if took no action).
   * 
   * @return The maximum allowable time that the programFileName can run for one row.
   */
  public long getForceTerminateTimeout() {
    return forceTerminateTimeout;
  }

  /**
   * Set the maximum allowable time that the programFileName can run for one row.
   * 
   * @param value The maximum allowable time that the programFileName can run for one row.
   */
  public void setForceTerminateTimeout(long value) {
    // No check is made here: negative values are stored as given.
    forceTerminateTimeout = value;
  }

  /**
   * Get whether or not to capture sequence levels (like '_1', '_1_2', '_1_2_3' or even deeper).
   * 
   * @return Whether or not to capture sequence levels (like '_1', '_1_2', '_1_2_3' or even deeper).
   */
  public boolean getCaptureSequences() {
    return captureSequences;
  }

  /**
   * Set whether or not to capture sequence levels (like '_1', '_1_2', '_1_2_3' or even deeper).
   * 
   * @param value Whether or not to capture sequence levels.
   */
  public void setCaptureSequences(boolean value) {
    captureSequences = value;
  }

  /**
   * Get whether or not to only collect partial standard output/error.  This option can be more
   * efficient, but not so robust when trying to recover from failures.
   * 
   * @return Whether or not to only collect partial standard output/error
   */
  public boolean getCapturePartial() {
    return capturePartial;
  }

  /**
   * Set whether or not to only collect partial standard output/error.  This option can be more
   * efficient, but not so robust when trying to recover from failures.
   * 
   * @param value Whether or not to only collect partial standard output/error
   */
  public void setCapturePartial(boolean value) {
    capturePartial = value;
  }

}
