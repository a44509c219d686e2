package com.brivolor.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The <code>LogPrintStream</code> class is used to create a log for System.out and System.err
 * for a running Brivolor Engine.
 */
public class LogPrintStream extends PrintStream {
    /**
     * The BufferedOutputStream that will be called from the PrintStream class instance.
     */
    BufferedOutputStream bufferedOut            = null;
    /**
     * Write nesting depth per thread. It is used to detect output produced while Log.put is
     * already handling this thread's output.
     */
    ConcurrentHashMap    threadDepths           = new ConcurrentHashMap();
    String               streamType             = null;

    public static Object csLog = new Object();

    /**
     * Constructor to create the LogPrintStream instance.
     * @param type String
     */
    public LogPrintStream(final String type) {
        // The wrapped stream discards the bytes; the actual logging happens in write by
        // handing the text to Log.put.
        super(new BufferedOutputStream(OutputStream.nullOutputStream()));
        this.bufferedOut  = (BufferedOutputStream)this.out;
        this.streamType   = type;
    }

    /**
     * Flush the buffered stream.
     */
    public void flush() {
        try {
            this.bufferedOut.flush();
        } catch(final IOException ioe) { ioe.printStackTrace(); }
    }

    /**
     * The override for the write method from the PrintStream class.
     * @param b byte[]
     * @param off int
     * @param len int
     */
    public void write(final byte[] b, final int off, final int len) {
        if((this.streamType != null) && (this.streamType.equals("err"))) {
            final Thread td = Thread.currentThread();
            final StackTraceElement[] stackTrace = td.getStackTrace();
            if(stackTrace != null) {
                for(int i = 0; i < stackTrace.length; i ++ ) {
                    // Console error output from this tar generator is dropped entirely; the check
                    // runs on every write to the err stream.
                    if(stackTrace[i].getClassName().indexOf("org.hsqldb.lib.tar.TarGenerator") >= 0) {
                        return;
                    }
                }
            }
        }
        try {
            this.bufferedOut.write(b, off, len); this.bufferedOut.flush();
            final byte[] bytes = b;
            // Decoded with the platform default charset, which matches how print turns Strings
            // into bytes.
            final String value = new String(bytes, off, len);
            final Thread currentThread = Thread.currentThread();
            final Integer depth = (Integer)this.threadDepths.get(currentThread);
            // A nonzero depth means this write was triggered from inside Log.put on the same
            // thread. It goes straight to the real console, because calling Log.put again would
            // recurse.
            if(depth != null) {
                // Re-entrant write from the same thread: send straight to the real standard out.
                this.threadDepths.put(currentThread, new Integer(depth.intValue() + 1));
                synchronized(LogPrintStream.csLog) {
                    final PrintStream currentOut = System.out;
                    System.setOut(Log.realStandardOut);
                    try {
                        System.out.write(b, off, len);
                    } finally {
                        try {
                            System.setOut(currentOut);
                        } catch(final Throwable t) { }
                        final Integer d = (Integer)this.threadDepths.get(currentThread);
                        if(d.intValue() <= 1)
                            this.threadDepths.remove(currentThread);
                        else
                            this.threadDepths.put(currentThread, new Integer(d.intValue() - 1));
                    }
                }
            } else {
                // Marks the thread before calling Log.put; the finally block clears the mark even
                // if put throws.
                this.threadDepths.put(currentThread, new Integer(1));
                try {
                    synchronized(LogPrintStream.csLog) {
                        // The force flag makes Log.put swap in the real console streams, so any
                        // console fallback inside it does not re-enter this method. The text
                        // carries its own line ends, so none is added.
                        Log.put(value, false, true, null);
                    }
                } finally {
                    this.threadDepths.remove(currentThread);
                }
            }
        } catch(final IOException ioe) { ioe.printStackTrace(); }
    }

    /**
     * Overrides the println(String x) method of PrintSteam.
     * @param x String
     */
    public void println(String x) {
        // A newline of "\n" is appended regardless of the platform line separator.
        x = x + "\n";
        this.print(x);
    }

    /**
     * Overrides the print(String x) method of PrintSteam.
     * @param x String
     */
    public void print(String x) {
        if(x == null)
            x = "null";
        final byte b[] = x.getBytes();
        if(b != null)
            this.write(b, 0, b.length);
    }

    /**
     * Overrides the println(Object x) method from PrintStream.
     * @param x Object
     */
    public void println(final Object x) {
        if(x != null)
            this.println(x.toString());
        else
            this.println("null");
    }

    /**
     * Overrides the print(Object x) method from PrintStream.
     * @param x Object
     */
    public void print(final Object x) {
        if(x != null)
            this.print(x.toString());
        else
            this.print("null");
    }
}
