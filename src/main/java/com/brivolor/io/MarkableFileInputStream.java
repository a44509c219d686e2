package com.brivolor.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * <code>MarkableFileInputStream</code> is a FileInputStream that is capable of rewinding to a marked file location.
 * This instance of FileInputStream will allow any files that have been opened or for FileInputStream's have already
 * been previously opened to be read and re-read multiple times with no issues.
 */
public class MarkableFileInputStream extends FilterInputStream {
	private FileInputStream    fileInputStream = null;
	private FileChannel        myFileChannel   = null;
	/**
	 * A value of -1 means no mark is set; reset then fails.
	 */
	private long               mark            = -1;
	
	/**
	 * Constructor for a FileInputStream object.
	 * @param fis FileInputStream.
	 */
	public MarkableFileInputStream(final FileInputStream fis) {
		super(fis);
		this.myFileChannel = fis.getChannel();
		this.fileInputStream = fis;
	}

	/**
	 * Constructor for a FileInputStream object.
	 * @param s Java string for the name of the file to be opened.
	 * @exception FileNotFoundException
	 */
	public MarkableFileInputStream(final String s) throws FileNotFoundException {
		super(new FileInputStream(s));
		this.fileInputStream = (FileInputStream)this.in;
		this.myFileChannel = this.fileInputStream.getChannel();
	}

	public MarkableFileInputStream(final File f) throws FileNotFoundException {
		super(new FileInputStream(f));
		this.fileInputStream = (FileInputStream)this.in;
		this.myFileChannel = this.fileInputStream.getChannel();
	}
	
	/**
	 * Returns true for MarkableFileInputStream instances; always.
	 * @return boolean
	 */
	public boolean markSupported() {
		return true;
	}

	/**
	 * Marks the current position at this point in the stream.
	 * The readlimit is ignored; the mark stays valid until the next call to mark.
	 * @param readlimit Not used.
	 */
	public synchronized void mark(final int readlimit) {
		try {
			// The mark is a byte position in the channel, so reads in any amount can be rewound;
			// readlimit is never enforced.
			this.mark = this.myFileChannel.position();
		} catch(final IOException ex) {
			this.mark = -1;
		}
	}

	/**
	 * Revert the file to the marked position.
	 * @exception IOException
	 */
	public synchronized void reset() throws IOException {
		if(this.mark == -1)
			throw new IOException("not marked");
		// Moving the channel position also moves where the underlying FileInputStream reads next,
		// because the channel came from that stream.
		this.myFileChannel.position(this.mark);
	}

	public void close() throws IOException {
		// The later closes repeat on streams that super.close may already have closed; their
		// exceptions are ignored.
		super.close();
		if(myFileChannel != null) {
			try { this.myFileChannel.close(); } catch(final Exception e) {
			} finally { this.myFileChannel = null; }
		}
		if(fileInputStream != null) {
			try { this.fileInputStream.close(); } catch(final Exception e) {
			} finally { this.fileInputStream = null; }
		}
	}
}
