package com.brivolor.io.xml;

import com.brivolor.exception.DataResourceException;

import java.io.Serializable;

/**
 * XMLMemoryResource keeps an object encoded as XML in the string data
 * of an XMLMemoryInitializer, so no file handle has to be kept open.
 */
public final class XMLMemoryResource
{
//  Constructors

	/**
	 * XMLMemoryResource allows XML data to be read/written without actually needing to keep a file handle open.
	 *
	 * @param xmlMemoryInitializer An Initializer created with a string of XML data.
	 * @throws DataResourceException when the initializer is null.
	 */
	public XMLMemoryResource(XMLMemoryInitializer xmlMemoryInitializer) throws DataResourceException
	{
		super();
		synchronized(this)
		{
			setXmlMemoryInitializer(xmlMemoryInitializer);
		}
	}


//	Properties

	public XMLMemoryInitializer getXmlMemoryInitializer()
	{
		synchronized(this)
		{
			return xmlMemoryInitializer;
		}
	}


	public void setXmlMemoryInitializer(XMLMemoryInitializer _xmlMemoryInitializer) throws DataResourceException
	{
		synchronized(this)
		{
			// A null initializer is rejected so the read and write paths can call it without a
			// null check.
			if (_xmlMemoryInitializer == null)
				throw new DataResourceException("Object can not be set to null '", new NullPointerException());

			xmlMemoryInitializer = _xmlMemoryInitializer;
		}
	}


// Implementation

	private void readMemory() throws DataResourceException
	{
		synchronized(this)
		{
			XMLMemoryInitializer memInit = getXmlMemoryInitializer();

			String memory = memInit.getData();

			// Every read replaces the cached object with a fresh decode, so any change made to the
			// returned object since the last write is discarded.
			object = XMLUtility.decode(memory);
		}
	}


	private void writeMemory() throws DataResourceException
	{
		synchronized(this)
		{
			XMLMemoryInitializer memInit = getXmlMemoryInitializer();

			String memory = XMLUtility.encode(object);

			memInit.setData(memory);
		}
	}


//	Functionality

	/**
	 * This forces the resource to decode the object again from the initializer's XML data.
	 *
	 * @throws DataResourceException when there is trouble decoding the object.
	 */
	public void refresh() throws DataResourceException
	{
		synchronized(this)
		{
			readMemory();
		}
	}


	/**
	 * Gets the object stored in the XML data.
	 *
	 * @return Object the object stored in the XML data.
	 * @throws DataResourceException when there is trouble decoding/encoding the object.
	 */
	public Serializable getObject() throws DataResourceException
	{
		synchronized(this)
		{
			// Decoding and then encoding again rewrites the initializer's data in encoded form, so
			// a read also changes the stored string.
			readMemory();
			writeMemory();

			return object;
		}
	}


	/**
	 * Sets the object stored in the XML data.
	 *
	 * @param _object the object to be encoded as the content of the XML data.
	 * @throws DataResourceException when the object is null, not a bean or can not be encoded.
	 */
	public void setObject(Serializable _object) throws DataResourceException
	{
		synchronized(this)
		{
			if (_object == null)
				throw new DataResourceException("Object can not be set to null.", new NullPointerException());

			// The field is assigned before the bean check, so when the check fails the new object
			// stays cached but is not written to the data.
			object = _object;

			try
			{
				Class c = object.getClass();
				// The instance is thrown away; this only checks that the class has an accessible
				// no-argument constructor, and any failure, including one inside that constructor,
				// is reported as a bad bean format.
				c.newInstance();
			}
			catch (Throwable e)
			{
				throw new DataResourceException("Can not write object to memory.  Object is not in correct bean format.", e);
			}

			writeMemory();
		}
	}


//  Member Variables

	private XMLMemoryInitializer xmlMemoryInitializer = null;
	private Serializable object = null;
}
