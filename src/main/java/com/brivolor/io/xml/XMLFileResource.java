package com.brivolor.io.xml;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/** Class that reads and writes XML encoded java bean files using
 *  the <code>java.nio.FileChannel</code> to lock the file
 *  preserving read and write order.
 * <p>
 *  Before the original XML file is overwritten, a temporary copy named
 *  after the file with an '.estmp' suffix is written, so a valid copy
 *  remains if a <code>java.lang.ThreadDeath</code> or a system failure
 *  interrupts the write.
 */
public final class XMLFileResource {
	/**
	 * The constructor only validates and stores the initializer; the file is not touched until a
	 * read or write.
	 */
	public XMLFileResource( XMLFileInitializer xmlFileInitializer )
		throws InitializeException {
		synchronized ( this ) {
			setXmlFileInitializer( xmlFileInitializer );
		}
	}

	private XMLFileInitializer getXmlFileInitializer() {
		synchronized ( this ) {
			return xmlFileInitializer;
		}
	}

	/**
	 * Returns 0 when no initializer, no name or no file exists, so callers cannot tell a missing
	 * file from epoch time.
	 */
	public long getLastModified() {
		XMLFileInitializer fx = getXmlFileInitializer();
		if ( fx != null ) {
			String fileName = fx.getFileName();
			if ( fileName != null ) {
				File f = new File( fileName );
				if ( f.exists() ) {
					return f.lastModified();
				}
			}
		}
		// Not synchronized on the file itself, so the value can change before the caller reads the
		// file.
		return 0;
	}

	public void setXmlFileInitializer( XMLFileInitializer _xmlFileInitializer )
		throws InitializeException {
		synchronized ( this ) {
			if ( _xmlFileInitializer == null ) {
				throw new InitializeException( "Object can not be set to null '", new NullPointerException() );
			}
			xmlFileInitializer = _xmlFileInitializer;
		}
	}

	/** Returns the object in the file.
	 * @return java bean object decoded from the specified file.
	 * @throws com.brivolor.exception.DataResourceException.
	 */
	public static Serializable readXMLFile( String fileName )
		throws DataResourceException {
		File file = new File( fileName );
		try {
			if ( !file.exists() ) {
				FileNotFoundException fnf = new FileNotFoundException();
				throw new DataResourceException( "The specified file '" + fileName + "' does not exist.", fnf );
			}


			// Opened "rw" because FileChannel.lock with shared false needs write access, even
			// though this path only reads.
			RandomAccessFile fos = new RandomAccessFile( file, "rw" );

			java.nio.channels.FileChannel fc = fos.getChannel();

			java.nio.channels.FileLock fl = null;

			byte[] bps = null;

			/*
			 * Keep trying to lock the file for reading, giving up on the lock after
			 * about 100 attempts.  We try, read, then finally unlock and close.
			 */
			try {
				// Retries up to 102 tries about 100 ms apart, roughly ten seconds, and then reads
				// without a lock.
				int fails = 0;
				while ( true ) {
					try {
						if ( fails > 100 ) {
							break;
						}

						// Locks the whole file so writers using the same range are excluded for
						// the read.
						fl = fc.lock( 0L, java.lang.Long.MAX_VALUE, false );
						if ( fl != null ) {
							break;
						}
					}
					catch ( java.lang.ThreadDeath tdd ) {
						// ThreadDeath is rethrown rather than retried so a stopping thread is not
						// held in the loop.
						throw tdd; // this should be rare but can occur with fc.lock during a shutdown.
					}
					catch ( java.lang.Throwable t ) {
						t.printStackTrace();
					}
					++fails;
					try {
						Thread.sleep( 100 );
					}
					catch ( java.lang.ThreadDeath tdd ) {
						throw tdd; // this should be rare but can occur with fc.lock during a shutdown.
					}
					catch ( java.lang.Throwable e ) {
					}
				}

				// The cast to int limits reads to files under 2 GB, and a single read may return
				// fewer bytes than requested.
				int len = (int) file.length();
				if ( len > 0 ) {
					bps = new byte[ len ];
					fos.read( bps );
				}
				else {
					// An empty file is passed to the decoder as zero bytes rather than skipped.
					bps = new byte[ 0 ];
				}

			}
			finally {
				// The lock is released before close; close runs even if release fails.
				if ( fl != null ) {
					try {
						fl.release();
					}
					catch ( java.lang.ThreadDeath tdd ) {
						throw tdd; // this should be rare but can occur with fc.lock during a shutdown.
					}
					catch ( Throwable t ) {
					}
				}
				fos.close();
			}


			// Decoding runs after the lock is released, so the lock is held only while the bytes
			// are read.
			Serializable object = XMLUtility.decode( bps );

			return object;
		}
		catch ( IOException ioe ) {
			throw new DataResourceException( "Error reading the specified file '" + fileName + "'.", ioe );
		}
	}

	/** Gets the file name from the XMLFileInitializer used by this resource.
	 * @return name of the XML file.
	 */
	public String getFileName() {
		return getFileName( true );
	}

	/** Gets the file name from the XMLFileInitializer used by this resource.
	 *  @param synchronize flag to call the method synchronized.
	 * @return name of the XML file.
	 */
	public String getFileName( boolean synchronize ) {
		// The unsynchronized form lets a caller already holding another lock avoid taking this
		// one.
		if ( synchronize ) {
			synchronized ( this ) {
				XMLFileInitializer fileInit = getXmlFileInitializer();
				return fileInit.getFileName();
			}
		}

		XMLFileInitializer fileInit = getXmlFileInitializer();
		return fileInit.getFileName();
	}

	/** Reads the file into the Object.
	 * @throws com.brivolor.exception.DataResourceException.
	 */
	private void readFile()
		throws DataResourceException {
		synchronized ( this ) {
 			XMLFileInitializer fileInit = getXmlFileInitializer();
 			String fileName = fileInit.getFileName();
			File file = new File( fileName );
			try {
				if ( !file.exists() ) {
					FileNotFoundException fnf = new FileNotFoundException();
					throw new DataResourceException( "The specified file '" + fileName + "' does not exist.", fnf );
				}


		// Same lock, retry and read steps as readXMLFile, but lock failures are logged through
		// Engine instead of printed.
		RandomAccessFile fos = new RandomAccessFile( file, "rw" );
 			java.nio.channels.FileChannel fc = fos.getChannel();

			java.nio.channels.FileLock fl = null;

				byte[] bps = null;

				/*
				 * Keep trying to lock the file for reading, giving up on the lock after
				 * about 100 attempts.  We try, read, then finally unlock and close.
				 */
				try {
					int fails = 0;
					while ( true ) {
						try {
							if ( fails > 100 ) {
								break;
							}

							fl = fc.lock( 0L, java.lang.Long.MAX_VALUE, false );
							if ( fl != null ) {
								break;
							}
						}
						catch ( java.lang.ThreadDeath tdd ) {
							throw tdd; // this should be rare but can occur with fc.lock during a shutdown.
						}
						catch ( java.lang.Throwable t ) {
							// The error is logged and the loop keeps trying; it is not thrown to
							// the caller.
							DataResourceException des = new DataResourceException( "Error reading XML file for '" + fileName + "'.  Trying again...  Specific error message: " + t.getMessage(), t );
							com.brivolor.engine.Engine.log( des );
						}
						++fails;
						try {
							Thread.sleep( 100 );
						}
						catch ( java.lang.ThreadDeath tdd ) {
							throw tdd; // this should be rare but can occur with fc.lock during a shutdown.
						}
						catch ( java.lang.Throwable e ) {
						}
					}

				int len = (int) file.length();
 			    if ( len > 0 ) {
		     		bps = new byte[ len ];
	    			fos.read( bps );
				} else {
					bps = new byte[ 0 ];
				}

			}
			finally {
 			if ( fl != null )
  				try {
   				fl.release();
				}
				catch ( java.lang.ThreadDeath tdd ) {
					throw tdd; // this should be rare but can occur with fc.lock during a shutdown.
				}
				catch ( Throwable t ) {
				}
	 		fos.close();
				}

				// A decode failure that is not an IOException escapes unwrapped and leaves the
				// previous object in place.
				object = XMLUtility.decode( bps );
			}
			catch ( IOException ioe ) {
				throw new DataResourceException( "Error reading the specified file '" + fileName + "'.", ioe );
			}
		}
	}

	/** Writes out the object in memory to the path specified in the intialization parameters.
	 * @throws com.brivolor.exception.DataResourceException.
	 */
	private void writeFile()
		throws DataResourceException {
		synchronized ( this ) {
			XMLFileInitializer fileInit = getXmlFileInitializer();
			String fileName = fileInit.getFileName();
			// Encoding happens before the lock is taken, so the lock is held only for the disk
			// writes.
			String value = XMLUtility.encode( object );
			byte[] bs = null;

			// Platform default charset, as on the read side, so readers and writers must share the
			// JVM default.
			bs = value.getBytes();

			try {
				RandomAccessFile fos = new RandomAccessFile( fileName, "rw" );

				java.nio.channels.FileLock fl = null;

				/*
				 * Keep trying to lock the file for writing, giving up on the lock after
				 * about 100 attempts.  We try, write, then finally unlock and close.
				 */
				try {
					java.nio.channels.FileChannel fc = fos.getChannel();

					// After about 102 failed tries the write proceeds without a lock.
					int fails = 0;
					while ( true ) {
						try {
							if ( fails > 100 ) {
							 break;
							}

							fl = fc.lock( 0L, java.lang.Long.MAX_VALUE, false );
							if ( fl != null ) {
								break;
							}
						}
						catch ( java.lang.ThreadDeath tdd ) {
							DataResourceException des = new DataResourceException( "Error writing out XML file for '" + fileName + "'.  Trying again...  Specific error message: " + tdd.getMessage(), tdd );
							com.brivolor.engine.Engine.log( des );
							throw tdd; // this should be rare but can occur with fc.lock during a shutdown.
						}
						catch ( java.lang.Throwable t ) {
							DataResourceException des = new DataResourceException( "Error writing out XML file for '" + fileName + "'.  Trying again...  Specific error message: " + t.getMessage(), t );
							com.brivolor.engine.Engine.log( des );
						}
						++fails;
						try {
							Thread.sleep( 100 );
						}
						catch ( java.lang.ThreadDeath tdd ) {
							DataResourceException des = new DataResourceException( "Error writing out XML file for '" + fileName + "'.  Specific error message: " + tdd.getMessage(), tdd );
							com.brivolor.engine.Engine.log( des );
							throw tdd; // this should be rare but can occur with fc.lock during a shutdown.
						}
						catch ( java.lang.Throwable e ) {
						}
					}

					// write to a tmp file first.  this way if there is a catastophic error during writing (i.e., ThreadDeath/hardware) the file will still be valid.
					String tmp = fileName + ".estmp";
					// The temporary copy is complete before the real file is truncated, so one
					// valid copy exists at every point.
					FileUtility.write( tmp, bs );

					// Truncating first removes old bytes that would otherwise survive past the end
					// of shorter new content.
					fos.setLength( 0 );
					fos.write( bs );

					// the real file is written, so the tmp file is no longer needed.
					FileUtility.delete( tmp, false, false );
				}
				finally {
					if ( fl != null ) {
						try {
							fl.release();
						}
						catch ( java.lang.ThreadDeath tdd ) {
							// On ThreadDeath the file is closed here, because throwing skips the
							// close below.
							try {
								fos.close();
							}
							catch ( java.lang.Throwable e ) {
							}
							throw tdd; // this should be rare but can occur with fc.lock during a shutdown.
						}
						catch ( Throwable t ) {
						}
					}
					fos.close();
				}
			}
			catch ( IOException ioe ) {
				throw new DataResourceException( "Error writing the specified file '" + fileName + "'.", ioe );
			}
		}
	}

	/** Writes the given object as XML to the specified file.
	*  @param fileName Name of file to be written to.
	*  @param object Java bean object to write as an XML file.
	 * @throws com.brivolor.exception.DataResourceException.
	 */
	public static void writeXMLFile( String fileName, Serializable object )
		throws DataResourceException {
		String value = XMLUtility.encode( object );
		byte[] bs = null;

		// Same charset rule as writeFile.
		bs = value.getBytes();

		try {
			RandomAccessFile fos = new RandomAccessFile( fileName, "rw" );

			java.nio.channels.FileLock fl = null;
			/*
			 * Keep trying to lock the file for writing, giving up on the lock after
			 * about 100 attempts.  We try, write, then finally unlock and close.
			 */
			try {
				java.nio.channels.FileChannel fc = fos.getChannel();

				int fails = 0;
				while ( true ) {
					try {
						if ( fails > 100 ) {
							break;
						}

						fl = fc.lock( 0L, java.lang.Long.MAX_VALUE, false );
						if ( fl != null ) {
							break; // lock was successful
						}
					}
					catch ( java.lang.ThreadDeath tdd ) {
						DataResourceException des = new DataResourceException( "Error writing out XML file for '" + fileName + "'.  Trying again...  Specific error message: " + tdd.getMessage(), tdd );
						com.brivolor.engine.Engine.log( des );
						throw tdd; // this should be rare but can occur with fc.lock during a shutdown.
					}
					catch ( java.lang.Throwable t ) {
						DataResourceException des = new DataResourceException( "Error writing out XML file for '" + fileName + "'.  Trying again...  Specific error message: " + t.getMessage(), t );
						com.brivolor.engine.Engine.log( des );
					}
					++fails;
					try {
						Thread.sleep( 100 );
					}
					catch ( java.lang.ThreadDeath tdd ) {
						DataResourceException des = new DataResourceException( "Error writing out XML file for '" + fileName + "'.  Specific error message: " + tdd.getMessage(), tdd );
						com.brivolor.engine.Engine.log( des );
						throw tdd; // this should be rare but can occur with fc.lock during a shutdown.
					}
					catch ( java.lang.Throwable e ) {
					}
				}

				// write to a tmp file first.  this way if there is a catastophic error during writing (i.e., ThreadDeath/hardware) the file will still be valid.
				String tmp = fileName + ".estmp";
				// Same temp-first order as writeFile; reversing it opens a window where no valid
				// copy exists.
				FileUtility.write( tmp, bs );

				fos.setLength( 0 );
				fos.write( bs );

				// the real file is written, so the tmp file is no longer needed.
				FileUtility.delete( tmp, false, false );
			}
			finally {
				if ( fl != null ) {
					try {
						fl.release();
					}
					catch ( java.lang.ThreadDeath tdd ) {
						try {
							fos.close();
						}
						catch ( java.lang.Throwable e ) {
						}
						throw tdd; // this should be rare but can occur with fc.lock during a shutdown.
					}
					catch ( Throwable t ) {
					}
				}
				fos.close();
			}
		}
		catch ( IOException ioe ) {
			throw new DataResourceException( "Error writing the specified file '" + fileName + "'.", ioe );
		}
	}

	/** Re-reads in the object from the file.  This method should be called if the data file
	 *  was changed outside of this virtual machine while this virtual machine is running.
	 * @throws DataResourceException.
	 */
	public void refresh()
		throws DataResourceException {
		synchronized ( this ) {
			readFile();
		}
	}

	/** Reads the java bean object from disk, writes it back and returns it.
	 * @return java bean specified object previously set in the object setting parameter.
	 * @throws com.brivolor.exception.DataResourceException if file doesn't exist, can not be read, or file has been compromised.
	 */
	public Serializable getObject()
		throws DataResourceException {
		synchronized ( this ) {
			// Read then write back: a successful read rewrites the file in normalized form and
			// leaves no temporary copy.
			readFile();
			writeFile();
			return object;
		}
	}

	/** Sets the object that will be stored in the specified file.
	 * @throws com.brivolor.exception.DataResourceException if the object is null or can not be written.
	 */
	public void setObject( Serializable _object )
		throws DataResourceException {
		synchronized ( this ) {
			if ( _object == null ) {
				throw new DataResourceException( "Object can not be set to null.", new NullPointerException() );
			}

			// Set before writing, so if the write fails memory holds the new object while the file
			// keeps the old one.
			object = _object;

			writeFile();
		}
	}
	private XMLFileInitializer xmlFileInitializer = null;

	private java.io.Serializable object = null;
}
