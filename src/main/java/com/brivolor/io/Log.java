package com.brivolor.io;

import com.brivolor.engine.Engine;
import com.brivolor.exception.BaseException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * <code>Log</code> is a utility for handling the writing of data to the log file.<br>
 * <br>
 * The <code>LOG_DIR</code> <code>System</code> property is set when the <code>initialize</code> method is called.
 * The value is equal to the parent directory of the specified log file.
 */
public final class Log {
	protected Log() {
	}

	/**
	 * Every put call routes through these two streams once the class is loaded, because the static
	 * block below installs them as System.out and System.err.
	 */
	private static LogPrintStream  outStream       = new LogPrintStream("out");
	private static LogPrintStream  errStream       = new LogPrintStream("err");

	/**
	 * Size in bytes at which the current log file is closed; the next logged item then opens a
	 * fresh file with a new timestamp.
	 */
	private static long   MAX_LOG_SIZE   = 32767L;
	private static String logFilePath    = null;
	/**
	 * The name passed to initialize, kept unchanged because logFilePath is overwritten with a
	 * timestamped variant every time a new file is opened.
	 */
	private static String originalLogFilePath = null;
	private static PrintWriter logWriter       = null;
	private static boolean     logAll          = false;

	/**
	 * Captured before the static block swaps the system streams, so these keep the console streams
	 * the JVM started with; force writes and re-entrant writes fall back to them.
	 */
	public static final PrintStream realStandardError = System.err;
	public static final PrintStream realStandardOut   = System.out;

	public static final transient String LOG_DIR = "log.dir";

	static {
		// Redirecting here means any class that merely touches Log captures console output from
		// then on, so it runs before any put call.
		System.setErr(Log.errStream);
		System.setOut(Log.outStream);
	}
	
	/**
	 * Destroys log resources.
	 */
	public static final void destroy() {
		try {
			if(Log.outStream != null)
				Log.outStream.close();
		} catch(final ThreadDeath tdd) {
			throw tdd;
		} catch(final Throwable t) {
		}
		try {
			if(Log.errStream != null)
				Log.errStream.close();
		} catch(final ThreadDeath tdd) {
			throw tdd;
		} catch(final Throwable t) {
		}
		try {
			if(Log.logWriter != null)
				Log.logWriter.close();
		} catch(final ThreadDeath tdd) {
			throw tdd;
		} catch(final Throwable t) {
		}
		// The real console streams are closed as well, so after destroy nothing printed reaches
		// the console, even through the fallback paths.
		try {
			if(Log.realStandardError != null)
				Log.realStandardError.close();
		} catch(final ThreadDeath tdd) {
			throw tdd;
		} catch(final Throwable t) {
		}
		try {
			if(Log.realStandardOut != null)
				Log.realStandardOut.close();
		} catch(final ThreadDeath tdd) {
			throw tdd;
		} catch(final Throwable t) {
		}
	}

	/**
	 * This method will return the actual log directory of the log file.
	 * @return String - The directory of the log file.
	 */
	public static final String getLogDirectory() {
		String directory = null;
		if(Log.logFilePath != null) {
			final File file  = new File(Log.logFilePath);
			try {
				// A relative name with no parent directory makes getParentFile return null; the
				// resulting exception is caught and null is returned.
				directory = file.getParentFile().getCanonicalPath();
			} catch(final Exception e) { return null; }
		}
		return directory;
	}

	/**
	 * This method will return the actual log file pathname.
	 * @return String - The actual path of the log file.
	 */
	public static final String getLogFilePath() {
		return Log.logFilePath;
	}

	/**
	 * This method is used for initializing the Log to be written to.
	 * @param logFilename java.lang.String
	 * @throws IOException 
	 */
	public static final void initialize(final String logFilename) throws IOException {
		// Takes the same lock as put and LogPrintStream.write, so no write can land on a writer
		// that is being closed here.
		synchronized(LogPrintStream.csLog) {
			if(Log.logWriter != null) {
				Log.logWriter.close();
				Log.logWriter = null;
			}
			// No file is opened here; the first put that needs one creates
			// "<prefix>_<millis>.<suffix>" from this name.
			Log.logFilePath = logFilename;
			Log.originalLogFilePath = Log.logFilePath;
			final File file            = new File(logFilename);
			final File parentDirectory = file.getParentFile();
			if(parentDirectory != null && !parentDirectory.exists()) parentDirectory.mkdirs();

			// LOG_DIR is left unchanged when the name has no parent directory.
			if(parentDirectory != null)
				System.setProperty(Log.LOG_DIR, parentDirectory.getCanonicalPath());
		}
	}

	/**
	 * Sets whether all data, and not only exceptions, is written to the log file when one is specified.
	 * @param bool boolean
	 */
	public static void setLogAll(final boolean bool) {
		Log.logAll = bool;
	}

	public static void put(final byte[] b) {
		Log.put(b, false);
	}

	/**
	 * Used to place certain information into the log.
	 * With no log specified to write to, the data is sent to System.out
	 * @param x int The data that will be placed into the log or sent to System.out.
	 */
	public static void put(final int x) {
		Log.put(String.valueOf(x));
	}

	/**
	 * Used to place certain information into the log.
	 * With no log specified to write to, the data is sent to System.out
	 * @param x float The data that will be placed into the log or sent to System.out.
	 */
	public static void put(final float x) {
		Log.put(String.valueOf(x));
	}

	/**
	 * Used to place certain information into the log.
	 * With no log specified to write to, the data is sent to System.out
	 * @param x double The data that will be placed into the log or sent to System.out.
	 */
	public static void put(final double x) {
		Log.put(String.valueOf(x));
	}

	/**
	 * Used to place certain information into the log.
	 * With no log specified to write to, the data is sent to System.out
	 * @param x boolean The data that will be placed into the log or sent to System.out.
	 */
	public static void put(final boolean x) {
		Log.put(String.valueOf(x));
	}

	/**
	 * Used to place certain information into the log.
	 * With no log specified to write to, the data is sent to System.out
	 * @param x byte The data that will be placed into the log or sent to System.out.
	 */
	public static void put(final byte x) {
		Log.put(String.valueOf(x));
	}

	/**
	 * Used to place certain information into the log.
	 * With no log specified to write to, the data is sent to System.out
	 * @param x char The data that will be placed into the log or sent to System.out.
	 */
	public static void put(final char x) {
		Log.put(String.valueOf(x));
	}

	/**
	 * Used to place certain information into the log.
	 * With no log specified to write to, the data is sent to System.out
	 * @param x long The data that will be placed into the log or sent to System.out.
	 */
	public static void put(final long x) {
		Log.put(String.valueOf(x));
	}

	/**
	 * Used to place certain information into the log.
	 * With no log specified to write to, the data is sent to System.out
	 * @param x short The data that will be placed into the log or sent to System.out.
	 */
	public static void put(final short x) {
		Log.put(String.valueOf(x));
	}

	/**
	 * Used to place certain information into the log.
	 * With no log specified to write to, the data is sent to System.out
	 * @param o The object whose String representation will be placed into the log or sent to System.out.
	 */
	public static void put(final Object o) {
		Log.put(o, null);
	}

	/**
	 * Used to place certain information into the log.
	 * With no log specified to write to, the data is sent to System.out
	 * @param o The object whose String representation will be placed into the log or sent to System.out.
	 */
	public static void put(final Object o, String versionString) {
		Log.put(o, true, versionString);
	}

	/**
	 * Used to place certain information into the log.
	 * With no log specified to write to, the data is sent to System.out
	 * @param o The object whose String representation will be placed into the log or sent to System.out.
	 */
	public static void put(final Object o, final boolean newline, final String versionString) {
		Log.put(o, newline, false, versionString);
	}

	/**
	 * Used to place certain information into the log.
	 * With no log specified to write to, the data is sent to System.out
	 * @param obj The object whose String representation will be placed into the log or sent to System.out.
	 */
	public static void put(final Object obj, final boolean newline, final boolean force, final String versionString) {
		// A null object is dropped silently; nothing is written anywhere.
		if(obj == null) return;
		try {
			synchronized(LogPrintStream.csLog) {
				// In force mode the real console streams are reinstalled for the duration of the
				// call, so a console print inside it cannot loop back into LogPrintStream; the
				// finally block always reinstalls the redirect.
				if(force) {
					System.setOut(Log.realStandardOut);
					System.setErr(Log.realStandardError);
				}
				if(Log.logFilePath != null) {
					if(Log.logWriter != null) 
						try {
							// If the log file was deleted from outside, the writer is dropped so a
							// new file is created below instead of writing to a vanished file.
							if(new File(Log.logFilePath).exists() == false) {
								Log.logWriter.close();
								Log.logWriter = null;
							}
						} catch(final Throwable t) {
					        final StringBuffer ex = new StringBuffer();
					        ex.append(BaseException.getStringFromThrowable(t));
					        ex.append(". Occurred at "); ex.append(Engine.getTimeString());
					        if((versionString != null) && (versionString.length() > 0)) { ex.append(" "); ex.append(versionString); ex.append(" "); }
					        ex.append(".");
						    if(newline)
							        System.out.println(ex.toString());
							else
							        System.out.print(ex.toString());
						}
					// A non-forced call always opens a writer; a forced call opens one only when
					// the item will actually be logged, that is, a Throwable or logAll.
					boolean create = false;
					if(Log.logWriter == null) {
						if(!force) {
							create = true;
						} else if((Log.logFilePath != null) && ((obj instanceof Throwable) || Log.logAll)) {
							create = true;
						}
					}
					if(create)
						try {
							final String pre = FileUtility.getPrefix(Log.originalLogFilePath);
							final String post = FileUtility.getSuffix(Log.originalLogFilePath);
							// The timestamp in milliseconds makes each rotated file unique; for
							// example, "app.log" becomes "app_1700000000000.log". Two files opened
							// within the same millisecond would share one name, and because the
							// stream appends, the second continues the first.
							Log.logFilePath = pre + "_" + String.valueOf(System.currentTimeMillis()) + "." + post;
							final FileOutputStream    fos  = new FileOutputStream(Log.logFilePath, true);
							final BufferedOutputStream bos = new BufferedOutputStream(fos);
							Log.logWriter = new PrintWriter(bos);
						} catch(final FileNotFoundException fe) {
							fe.printStackTrace();
						}
				}
				// Only Throwables are written to the file unless logAll is set; other objects go
				// to the console.
				if((Log.logFilePath != null) && ((obj instanceof Throwable) || Log.logAll)) {
					if(Log.logWriter != null) {
						if(obj instanceof Throwable) {
                            final StringBuffer ex = new StringBuffer();
					        ex.append(BaseException.getStringFromThrowable((Throwable)obj));
					        ex.append(". Occurred at "); ex.append(Engine.getTimeString());
					        if((versionString != null) && (versionString.length() > 0)) { ex.append(" "); ex.append(versionString); ex.append(" "); }
					        ex.append(".");
					        Log.logWriter.println(ex.toString());
						} else if(newline)
							Log.logWriter.println(obj.toString());
						else
							Log.logWriter.print(obj.toString());
						// The flush must come before the length check, because buffered bytes are
						// not yet counted in the file size.
						Log.logWriter.flush();
						final File f = new File(Log.logFilePath);
						final long len = f.length();
						// Rotation happens after the write, so a file can grow past MAX_LOG_SIZE
						// by up to one entry.
						if(len >= Log.MAX_LOG_SIZE) {
							Log.logWriter.close();
							Log.logWriter = null;
						}
					} else if(obj instanceof Throwable) {
						((Throwable)obj).printStackTrace();
					} else
						if((Log.logWriter != null) && (!force)) {
							if(newline)
								Log.logWriter.println(obj.toString());
							else
								Log.logWriter.print(obj.toString());
							Log.logWriter.flush();
							final File f = new File(Log.logFilePath);
							final long len = f.length();
							if(len >= Log.MAX_LOG_SIZE) {
								Log.logWriter.close();
								Log.logWriter = null;
							}
						} else
							if(newline)
								System.out.println(obj);
							else
								System.out.print(obj);
				} else if(obj instanceof Throwable) {
                    final StringBuffer ex = new StringBuffer();
					        ex.append(BaseException.getStringFromThrowable((Throwable)obj));
					        ex.append(". Occurred at "); ex.append(Engine.getTimeString());
					        if((versionString != null) && (versionString.length() > 0)) { ex.append(" "); ex.append(versionString); ex.append(" "); }
					        ex.append(".");
					        if(newline)
						        System.out.println(ex.toString());
							else
						        System.out.print(ex.toString());
				} else {
					// A writer can still be open here after initialize has been reset, so plain
					// objects go to it, but only on non-forced calls.
					if((Log.logWriter != null) && (!force)) {
						if(newline)
							Log.logWriter.println(obj.toString());
						else
							Log.logWriter.print(obj.toString());
						Log.logWriter.flush();
						final File f = new File(Log.logFilePath);
						final long len = f.length();
						if(len >= Log.MAX_LOG_SIZE) {
							Log.logWriter.close();
            	            Log.logWriter = null;
						}
                    } else
						if(newline)
                            System.out.println(obj);
                        else
							System.out.print(obj);
				}
			}
		} finally {
			if(force) {
				System.setErr(Log.errStream);
				System.setOut(Log.outStream);
			}
		}
	}

	/**
	 * Used to place certain information into the log.
	 * With no log specified to write to, the data is sent to System.out
	 * @param obj The byte array whose String representation will be placed into the log or sent to System.out.
	 * @param newline boolean
	 */
	public static void put(final byte[] obj, final boolean newline) {
		Log.put(obj, newline, false);
	}

	/**
	 * Used to place certain information into the log.
	 * With no log specified to write to, the data is sent to System.out
	 * @param obj The byte array whose String representation will be placed into the log or sent to System.out.
	 * @param newline boolean
	 * @param force boolean
	 */
	public static void put(final byte[] obj, final boolean newline, final boolean force) {
		try {
			synchronized(LogPrintStream.csLog) {
				if(force) {
					System.setOut(Log.realStandardOut);
					System.setErr(Log.realStandardError);
				}
				// Byte arrays reach the file only when logAll is on; without it they always go to
				// System.out.
				if((Log.logFilePath != null) && Log.logAll) {
					if(Log.logWriter == null) 
						try {
							final String pre = FileUtility.getPrefix(Log.originalLogFilePath);
							final String post = FileUtility.getSuffix(Log.originalLogFilePath);
							Log.logFilePath = pre + "_" + String.valueOf(System.currentTimeMillis()) + "." + post;
							final FileOutputStream    fos  = new FileOutputStream(Log.logFilePath, true);
							final BufferedOutputStream bos = new BufferedOutputStream(fos);
							Log.logWriter = new PrintWriter(bos);
						} catch(final FileNotFoundException fe) {
							fe.printStackTrace();
						}
					if(Log.logWriter != null) {
						if(newline) {
							// Each byte is widened to a char one at a time with no charset
							// decoding, so only single-byte text comes out intact. A negative byte
							// widens to a char in the range 0xFF80 to 0xFFFF.
							final char vs[] = new char[obj.length];
							for(int i = 0; i < obj.length; i ++)
								vs[i] = (char)obj[i];
							Log.logWriter.write(vs); Log.logWriter.println("");
						} else {
							final char vs[] = new char[obj.length];
							for(int i = 0; i < obj.length; i ++)
								vs[i] = (char)obj[i];
							Log.logWriter.write(vs);
						}
						Log.logWriter.flush();
						final File f = new File(Log.logFilePath);
						final long len = f.length();
						if(len >= Log.MAX_LOG_SIZE) {
							Log.logWriter.close();
							Log.logWriter = null;
						}
					} else
						try {
							System.out.write(obj);
						} catch(final IOException ioe) {
							// Concatenation prints the array identity, not its contents.
							System.out.println("Failed to write: " + obj);
						}
				} else
					try {
						System.out.write(obj);
					} catch(final IOException ioe) {
						System.out.println("Failed to write: " + obj);
					}
			}
		} finally {
			if(force) {
				System.setErr(Log.errStream);
				System.setOut(Log.outStream);
			}
		}
	}
}
