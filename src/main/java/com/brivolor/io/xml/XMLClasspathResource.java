package com.brivolor.io.xml;

import com.brivolor.exception.DataResourceException;
import com.brivolor.io.ResourceReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/** Class that reads and writes XML encoded java bean resources
 *  found through the classpath.
 */
public final class XMLClasspathResource {
	/**
	 * Construction only stores the initializer; nothing is read until refresh or getObject.
	 */
	public XMLClasspathResource( XMLClasspathInitializer xmlClasspathInitializer )
		throws DataResourceException {
		synchronized ( this ) {
			setXmlClasspathInitializer( xmlClasspathInitializer );
		}
	}

	public XMLClasspathInitializer getXmlClasspathInitializer() {
		synchronized ( this ) {
			return xmlClasspathInitializer;
		}
	}

	public void setXmlClasspathInitializer( XMLClasspathInitializer _xmlClasspathInitializer )
		throws DataResourceException {
		synchronized ( this ) {
			if ( _xmlClasspathInitializer == null ) {
				// The null check keeps later readResource and writeResource calls from failing on
				// the initializer itself.
				throw new DataResourceException( "Object can not be set to null '", new NullPointerException() );
			}
			xmlClasspathInitializer = _xmlClasspathInitializer;
		}
	}

	/** Reads the resource and decodes it into the object in memory.
	* @throws com.brivolor.exception.DataResourceException.
	*/
	private void readResource()
		throws DataResourceException {
		synchronized ( this ) {
 			XMLClasspathInitializer fileInit = getXmlClasspathInitializer();
 			String fileName = fileInit.getResourceName();
			byte[] bytes = null;
			try {
				// A null result is turned into FileNotFoundException so it is wrapped like every
				// other read failure.
				bytes = (new ResourceReader( fileName)).getBytes();
				if ( bytes == null ) {
					throw new FileNotFoundException();
				}
				object = XMLUtility.decode( bytes );
			}
			catch ( java.lang.Throwable ioe ) {
				throw new DataResourceException( "Error reading the specified resource '" + fileName + "'.", ioe );
			}
		}
	}

	/** Writes out the object in memory to the resource specified in the intialization parameters.
	 * @throws com.brivolor.exception.DataResourceException.
	 */
	private void writeResource()
		throws DataResourceException {
		synchronized ( this ) {
			XMLClasspathInitializer fileInit = getXmlClasspathInitializer();
			String fileName = fileInit.getResourceName();
			// Encoding happens outside the try, so an encode failure propagates unwrapped.
			String value = XMLUtility.encode( object );

			try {
				java.io.OutputStream os = (new ResourceReader( fileName)).getOutputStream();
				// When no output stream is available for the resource, the write is silently
				// skipped.
				if ( os != null ) {
					// getBytes uses the platform default charset, so the encoding on disk follows
					// the running JVM.
					os.write( value.getBytes() );
					os.flush();
					os.close();
				}
			}
			catch ( java.io.IOException ioe ) {
				throw new DataResourceException( "Error writing the specified resource '" + fileName + "'.", ioe );
			}
		}
	}

	/** Re-reads in the object from the resource.  This method should be called if the data
	 *  was changed outside of this virtual machine while this virtual machine is running.
	 * @throws DataResourceException.
	 */
	public void refresh()
		throws DataResourceException {
		synchronized ( this ) {
			readResource();
		}
	}

	/** Reads the java bean object from the resource, writes it back and returns it.
	 * @return java bean specified object previously set in the object setting parameter.
	 * @throws com.brivolor.exception.DataResourceException if the resource doesn't exist or can not be read or written.
	 */
	public Serializable getObject()
		throws DataResourceException {
		// Read then write back: a decode failure leaves object unchanged and throws before any
		// write.
		synchronized ( this ) {
			readResource();
			writeResource();
			return object;
		}
	}

	/** Sets the object that will be stored in the specified resource.  The object must be in a bean format.
	 * @throws com.brivolor.exception.DataResourceException if not in Serializable bean format.
	 */
	public void setObject( Serializable _object )
		throws DataResourceException {
		synchronized ( this ) {
			if ( _object == null ) {
				throw new DataResourceException( "Object can not be set to null.", new NullPointerException() );
			}

			// object is assigned before the bean check, so a failed check still leaves the
			// rejected object in memory.
			object = _object;

			try {
				Class c = object.getClass();
				// Requires a public no-argument constructor, which the XML bean decoder needs to
				// rebuild the object.
				c.newInstance();
			}
			catch ( Throwable e ) {
				throw new DataResourceException( "Can not write object to resource.  Object is not in correct bean format.", e );
			}

			writeResource();
		}
	}
	private XMLClasspathInitializer xmlClasspathInitializer = null;

	private java.io.Serializable object = null;

}
