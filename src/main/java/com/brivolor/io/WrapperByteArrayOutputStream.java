package com.brivolor.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * <p>Class that wraps around another <code>OutputStream</code> and
 * writes to the target output stream and a <code>ByteArrayOutputStream</code>.
 * (see <code>java.io.ByteArrayOutputStream</code>).</p>
 */
public class WrapperByteArrayOutputStream
	extends ByteArrayOutputStream

{
	private OutputStream realStream = null;

	/**
	 * Constructs a writer that will write to the real <code>OutputStream</code>
 	 * target, and also to the internal byte array output stream for <code>toByteArray</code>
	 * access.
	 * @param _realStream real output stream to write data to.
	 */
	public WrapperByteArrayOutputStream( OutputStream _realStream )
	{
		realStream = _realStream;
	}

	/** {@inheritDoc} */
	public synchronized void write( byte b[], int off, int len )
	{
		// The copy is buffered before the real write, so on failure the buffer already holds bytes
		// the target may not.
		super.write( b, off, len );
		try
	 	{
			realStream.write( b, off, len );
		}
		catch ( IOException ex )
		{
			// Rethrown unchecked because ByteArrayOutputStream's write declares no IOException;
			// callers see NullPointerException carrying the original message.
			throw new NullPointerException( ex.getMessage() );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void write( int b )
	{
		super.write( b );
		try
		{
			realStream.write( b );
		}
		catch ( IOException ex )
		{
			throw new NullPointerException( ex.getMessage() );
		}
	}

	/** {@inheritDoc} */
	public void flush()
		throws IOException
	{
		super.flush();
		realStream.flush();
	}

	/** {@inheritDoc} */
	public void write( byte b[] )
		throws IOException
	{
		// Goes through the superclass three-argument write for the buffer only, and realStream may
		// route it back into this object's write as well if it calls into this object.
		super.write( b, 0, b.length );
		realStream.write( b );
	}
}
