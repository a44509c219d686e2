package com.brivolor.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * This utility class can copy a file using the <code>java.nio memory-mapped file</code> methods.
 */
public final class MemoryMappedFileCopier extends FileCopier {
	protected MemoryMappedFileCopier() {
	}

	/**
	 * Copies a file.
	 * @param inFileName java.lang.String name of the file to be copied.
	 * @param outFileName java.lang.String name of the file to be copied to.
	 * @return long number of bytes copied.
	 * @exception NullPointerException
	 * @exception IOException
	 */
	public static final long copy(final String inFileName, final String outFileName) throws NullPointerException, IOException {
		final File file = new File(inFileName);
		// The size is read once before mapping; bytes appended to the file afterwards are not
		// copied.
		final long size = file.length();
		FileInputStream  in = null;
		FileChannel      fc = null;
		FileOutputStream out = null;
		FileChannel      fco = null;
		MappedByteBuffer mbb = null;
		try {
			in = new FileInputStream(inFileName);
			fc = in.getChannel();
			out = new FileOutputStream(outFileName);
			fco = out.getChannel();
			// The whole file is mapped in one region, so the mapping cannot exceed
			// Integer.MAX_VALUE bytes.
			mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0L, size);
			// A single write call with no loop; whatever it does not write in that call is not
			// retried.
			fco.write(mbb);
		} finally {
			// If either open fails, the channels are still null here and are not closed.
			if (fc != null) fc.close();    if (fco != null) fco.close();
			if (in != null) in.close();    if (out != null) out.close();
		}
		return size;
	}
}
