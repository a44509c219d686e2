/*
 * Carries a compressed byte array with its original size and compression type, and hands itself to
 * CompressionUtility to get back the raw bytes or a deserialized object. The constructor demands
 * non-null data, while the setters store whatever they are given.
 */
package com.brivolor.io;

import java.io.IOException;
import java.io.Serializable;

/**
 *
 *  Holds compressed data together with its original size and compression level,
 *  and can decompress itself.  Usefull for network transmission.
 */
public final class SelfExtractingCompressor
	implements Serializable
{
	private long originalSize = 0;
	private byte[] compressedData = null;
	private CompressionType level = ( CompressionType ) null;

	private static final long serialVersionUID = 7804916298840168691L;

	public final long getOriginalSize()
	{
		return originalSize;
	}

	public final void setOriginalSize( long _originalSize )
	{
		originalSize = _originalSize;
	}

	public final byte[] getCompressedData()
	{
		return compressedData;
	}

	public final void setCompressedData( byte[] _compressedData )
	{
		compressedData = _compressedData;
	}

	public final byte[] decompressSelf()
		throws IOException
	{
		// Returns null without calling the utility when the data was set to null after
		// construction.
		if ( compressedData != null )
		{
			return CompressionUtility.decompress( this );
		}
		return null;
	}


	public final long getCompressedSize()
	{
		// Throws NullPointerException if the data was later set to null through setCompressedData.
		return compressedData.length;
	}

	public final Serializable decompressSelfAsObject()
		throws ClassNotFoundException, java.io.IOException
	{
		if ( compressedData != null )
		{
			return CompressionUtility.decompressAsObject( this );
		}
		return null;
	}

	public final void setCompressionLevel( CompressionType _level )
	{
		level = _level;
	}

	public final CompressionType getCompressionLevel()
	{
		return level;
	}

	public SelfExtractingCompressor( int originalSize,
	                                 byte[] compressedData,
	                                 CompressionType level )
	{
		// Rejects null data before any field is set; the int size is widened to long when stored.
		if ( compressedData == null )
		{
			throw new NullPointerException();
		}

		setOriginalSize( originalSize );
		setCompressedData( compressedData );
		setCompressionLevel( level );
	}
}
