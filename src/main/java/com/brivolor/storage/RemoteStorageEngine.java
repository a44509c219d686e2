package com.brivolor.storage;

import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.data.ValueSet;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.email.Base64Utility;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyFolderType;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.CompressionType;
import com.brivolor.io.CompressionUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.soap.SOAPRequestBuilder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Engine that queries and stores data on a remote storage server through
 * its SOAP web service.
 */

public class RemoteStorageEngine extends ImportEngine
{
	/**
	 * The encryption key - see EncryptionUtility.encryptString(...)
	 */
	public static final String encryptionPassword = "CHANGE_ME_ENCRYPTION_KEY";

	/**
	 * The classes that the service's serialized replies may hold: hierarchy objects, their ids and strings.
	 */
	private static final String REPLY_CLASSES = "com.brivolor.hierarchy.*;com.brivolor.data.*;java.lang.String;!*";

	private boolean firstCall = true;
	HashMap requestMap;
	
	///////////////////
    //CONSTRUCTORS  //
    ///////////////////

    /**
     * Creates a Remote Storage Engine without a name.
     */
    public RemoteStorageEngine()
    {
    }
    
    /**
     * Creates a Remote Storage Engine.
     * @param name The name for this Storage Engine.
     */
    public RemoteStorageEngine(String name) throws InitializeException
    {
    	super(name);
    }

	/**
	 * Creates a Remote Storage Engine and initializes it with the XML data
	 * passed in.
	 * @param name The name for this Storage Engine.
	 * @param xmlString The XML used to initialize the initializer.
	 */
	public RemoteStorageEngine(String name, String xmlString)
		throws InitializeException
	{
		super(name, xmlString);
	}

	/**
	 * Creates a Remote Storage Engine and initializes it with the passed-in
	 * distributed initializer.
	 * @param name The name for this Storage Engine.
	 * @param dei The initializer.
	 */
	public RemoteStorageEngine(String name, DistributedEngineInitializer dei)
		throws InitializeException
	{
		super(name, dei);
	}
	
	/**
	 * Gets the default EngineInitializer for this engine.  This method should be
	 * overridden by the Engine subclass and return the appropriate EngineInitializer
	 * for this subclass of Engine.  The EngineInitializer can be tied to a GUI or
	 * not from this point.
	 * @param name The name of the Engine in the new initializer.
	 * @return The default initializer.
	 */
	protected EngineInitializer getDefaultEngineInitializer(String name)
		throws InitializeException
	{
		RemoteStorageEngineInitializer nei = 
			new RemoteStorageEngineInitializer(name);
		nei.setGUIClassName("com.brivolor.storage.RemoteStorageEnginePanel");
		return nei;
	}
	
	protected void initializeCallback()
		throws InitializeException
	{
		try
		{
			requestMap = new HashMap();
			checkForPasswordUpdate();
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{		
			throw new InitializeException(t.getMessage(), t);
		}
	}

	/**
	 * Method called after the principal object's properties are read back.
	 * @param oldInitializer A copy of the old EngineInitializer, if
	 * reinitialize is being called.  When reintilize is called, the 
	 * EngineInitializer of the Engine is read back from some external 
	 * data source and the Engine's properties are validated.  This method
	 * allows certain changes to occur when the new properties are set.
	 */
	protected void reinitializePropertiesCallback(EngineInitializer oldInitializer)
		throws DataResourceException
	{
		checkForPasswordUpdate();
	}

	private String getDecryptedPassword()
		throws DataResourceException
	{
		String pass = getPassword();
		return getDecryptedPassword(pass);
	}
	
	/**
	 * Decrypts the password stored in the Engine properties.  If it cannot be
	 * decrypted, it is returned as is.
	 * @throws DataResourceException
	 */
	private static String getDecryptedPassword(String pass)
		throws DataResourceException
	{
		if (pass != null)
		{
	        try
	        {
	        	pass = EncryptionUtility.decryptString(pass, encryptionPassword);
	        }
			catch (ThreadDeath tdd)
			{
				throw tdd;
			}
			catch (Throwable e)
	        {			
	            //not encrypted - use it as is
	        }
		}
		return pass;
	}
	
	/**
	 * Checks whether the stored password is encrypted.  If it is not, it is
	 * hashed (unless it already has the length of an md5 sum), encrypted and
	 * saved back into the Engine properties.
	 * @throws DataResourceException
	 */
	private void checkForPasswordUpdate()
		throws DataResourceException
	{
		synchronized(this)
		{
			String pass = getPassword();
			if (pass != null)
			{
				String decryptedSystemAdministratorPassword = null;
				
		        try
		        {
		        	decryptedSystemAdministratorPassword = EncryptionUtility.decryptString(pass, encryptionPassword);
		        }
				catch (ThreadDeath tdd)
				{
					throw tdd;
				}
				catch (Throwable t)
		        {
		            //if it can't be decrypted it is not encrypted, or else it has been
		            // encrypted with a different key.
					decryptedSystemAdministratorPassword = pass;
					
					log("Encrypting password for '" + getName(false) + "' in Engine XML.");
					
					try
					{
						//Since this is being saved into the engine's XML,
						// make sure to md5 it (if only the clear text is given) to ensure
						// it is not stored as clear text.
						if (decryptedSystemAdministratorPassword.length() != 32)
						{
							decryptedSystemAdministratorPassword = 
								MD5SumUtility.getSum(decryptedSystemAdministratorPassword.getBytes());
						}
						
						String enc = EncryptionUtility.encryptString(decryptedSystemAdministratorPassword, encryptionPassword);
						setPassword(enc);		
						saveProperties();
					}
					catch (ThreadDeath tdd)
					{
						log(tdd, "Error");
						throw tdd;
					}
					catch (Throwable ex2)
					{
						//have not been able to decrypt it nor encrypt it - this is ok - leave it as is
						log(ex2, "Error");
					}
		        }				
			}
		}
	}
	
	/**
	 * Method for setting the host for this Remote Storage Engine.  This value would
	 * contain a domain or an ip address, optionally followed by ':' and a port.
	 * @param value The new host.
	 */
	public void setHost(String value)
	{
		((RemoteStorageEngineInitializer)getProperties()).
			setHost(value);
	}
	
	/**
	 * Method to get the domain / ip address of the remote server.
	 * @return The host.
	 */
	public String getHost()
	{
		return ((RemoteStorageEngineInitializer)getProperties()).
			getHost();
	}
	
	/**
	 * Method for setting the web service path (example /storage/webservice/Gateway?wsdl )
	 * for this Remote Storage Engine.  This value would
	 * contain path to the web service
	 * @param value The new web service path.
	 */
	public void setWebServicePath(String value)
	{
		((RemoteStorageEngineInitializer)getProperties()).
			setWebServicePath(value);
	}
	
	/**
	 * Method to get the web service path (example /storage/webservice/Gateway?wsdl ) 
	 * @return The web service path.
	 */
	public String getWebServicePath()
	{
		return ((RemoteStorageEngineInitializer)getProperties()).
			getWebServicePath();
	}
	
	/**
	 * Method to get the id of the capture queue folder used for the
	 * import method.
	 * @return The id of the capture queue folder.
	 */
	public String getCaptureQueue()
    {
        return ((RemoteStorageEngineInitializer)getProperties()).
        	getCaptureQueue();
    }
	
	/**
	 * Method to set the id of the capture queue folder used for the
	 * import method.
	 * @param value The id of the capture queue.
	 */
	public void setCaptureQueue(String value)
    {
         ((RemoteStorageEngineInitializer)getProperties()).
         	setCaptureQueue(value);
    }
	
	/**
	 * Method to set the folder type used for new import folders.
	 * @param value The folder type.
	 */
	public void setFolderTypeName(String value)
	{
		((RemoteStorageEngineInitializer)getProperties()).
			setFolderType(value);
	}
	
	/**
	 * Method to get the folder type used for new import folders.
	 * @return The folder type.
	 */
	public String getFolderType()
	{
		return ((RemoteStorageEngineInitializer)getProperties()).
			getFolderType();
	}	
	
	/**
	 * Method to set the user login with the remote engine.
	 * @param value The login.
	 */
	public void setLoginId(String value)
	{
		((RemoteStorageEngineInitializer)getProperties()).
			setLoginId(value);
	}
	
	/**
	 * Method to get the user login with the remote engine.
	 * @return The login.
	 */
	public String getLoginId()
	{
		return ((RemoteStorageEngineInitializer)getProperties()).
			getLoginId();
	}
	
	/**
	 * Method to set the password associated with the login with the remote engine.
	 * @param value The password.
	 */
	public void setPassword(String value)
	{
		((RemoteStorageEngineInitializer)getProperties()).
			setPassword(value);
	}
	
	/**
	 * Method to get the password associated with the login with the remote engine.
	 * @return The password.
	 */
	public String getPassword()
	{
		return ((RemoteStorageEngineInitializer)getProperties()).
			getPassword();
	}
		
	
	///////////////////
    //STATIC METHODS //
    ///////////////////   
    
	/**
	 * Gets an initializer string for this engine.
	 * @return The initializer string that can be used to initialize 
	 * this engine.
	 */
	public static String getStaticInitializerString()
	{
		try
		{
			EngineInitializer ei = null;
			ei = new RemoteStorageEngine().getDefaultEngineInitializer();
			ei.setShowGUI(true);
			return XMLUtility.encode(ei);
		}
		catch (BaseException ie)
		{
		}
		return null;
	}

	/**
	 * Gets an initializer object for this engine.
	 * @return The initializer object that can be used to initialize 
	 * this engine.
	 */
	public static EngineInitializer getStaticInitializer()
	{
		try
		{
			EngineInitializer ei = null;
			ei = new RemoteStorageEngine().getDefaultEngineInitializer();
			return ei;
		}
		catch (BaseException ie)
		{
		}
		return null;
	}
	
	/////////////
    //OVERRIDES//
    /////////////
    
    
    /////////////////////
    //OTHER METHODS    //
    /////////////////////	
    
	/**
	 * Writes out the string to the console if the logLevel is at the 
	 * correct level.
	 * @param value - The object to write out to the console.
	 */
	public void log(Object value, String logLevel)
	{
		super.log(value, logLevel, "in version " + RemoteStorageEngine.getVersion() + " of " + getClass().getName());
	}   

	/**
	 * Gets the version of this engine.
	 * @return The version as a String.
	 */
	public static String getVersion()
	{
		return "1.1.3";
	}
	
	public String[] getUpdatedSynchronizeIncrementalTables(String lastTime)
		throws DataResourceException
	{
		String[] parms = new String[] { lastTime };
		String res = callMethod("getUpdatedSynchronizeIncrementalTables", parms, "byte[]");
		if(res!=null && res.length()>0)
		{
			byte[] bytes = null;
			try
			{
				bytes = Base64Utility.decode(res);
				Object result = SerialUtility.deserialize(bytes, REPLY_CLASSES);
				if(!(result instanceof String[]))
					return null;
				else
					return (String[])result;
			}
			catch (ThreadDeath tdd)
			{
				throw tdd;
			}
			catch (Throwable t)
			{
				if(bytes!=null)
					throw new DataResourceException(t.getMessage() + ": " + new String(bytes), t);
				else
					throw new DataResourceException(t.getMessage() + ": " + res, t);	
			}
		}
		return null;			
	}
	
	/**
	 * Uses the Remote Storage Engine to lookup the file byte using the fileId
	 * on the remote server.
	 * @param fileId The id of the HierarchyFile on the remote server.
	 * @return The bytes if the FileData stored on the remote database.
	 * @throws DataResourceException
	 */
	public byte[] getRemoteFileBytes(String fileId)
		throws DataResourceException
	{		
		return getRemoteFileBytes(fileId, true);
	}
	
	/**
	 * Uses the Remote Storage Engine to lookup the file byte using the fileId
	 * on the remote server.
	 * @param fileId The id of the HierarchyFile on the remote server.
	 * @param allowPieces If true, the bytes are requested in pieces when the
	 * single request runs out of memory or times out.
	 * @return The bytes if the FileData stored on the remote database.
	 * @throws DataResourceException
	 */
	public byte[] getRemoteFileBytes(String fileId, boolean allowPieces)
		throws DataResourceException
	{
		String[] parms = new String[] { fileId };
		try
		{
			String res = callMethod("getFileBytes", parms, "byte[]");
			if(res!=null && res.length()>0)
			{
				String ev = res;
				if(ev!=null)
				{
					if(ev.indexOf("com.brivolor.exception")>=0)
					{
						throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
					}
				}
				byte[] bytes = null; 
				try
				{
					bytes = Base64Utility.decode(res);
					if (bytes!=null && bytes.length>0)
					{
						ev = new String(bytes);
						if (ev!=null)
						{
							if (ev.indexOf("com.brivolor.exception")>=0)
							{
								throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
							}
						}
					}
					return bytes;
				}
				catch (ThreadDeath tdd)
				{
					throw tdd;
				}
				catch (Throwable t)
				{
					if(bytes!=null)
						throw new DataResourceException(t.getMessage() + ": " + new String(bytes), t);
					else
						throw new DataResourceException(t.getMessage() + ": " + res, t);
				}
			}
			else
			{
				return null;
			}
		}
		catch(ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String m = t.getMessage();
			
			if ((m != null) && ((m.indexOf("Java heap space")>=0) || (m.indexOf("Connection timed out: connect")>=0)))
			{
				if (allowPieces)
				{
					return getRemoteFileBytesInPieces(fileId);
				}
			}
			
			if (t instanceof DataResourceException)
			{
				throw (DataResourceException)t;
			}
			else
			{
				throw new DataResourceException(t.getMessage(), t);
			}
		}
	}
	
	public byte[] getRemoteFileBytesInPieces(String fileId)
		throws DataResourceException
	{
		int bufferSize = 5 * 1024 * 1024;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
		long size = getRemoteFileSize(fileId);
		long total = 0;
		for (int i = 0; i < Integer.MAX_VALUE; i++)
		{
			//Remote signature: getFileBytesByIndex(String fileId, int bufferSize, long index)
			String[] parms = new String[] { fileId, String.valueOf(bufferSize), String.valueOf(i * bufferSize) };
			
			String res = callMethod("getFileBytesByIndex", parms, "byte[]", true, true, true, 1800);
			if(res!=null && res.length()>0)
			{
				byte[] bytes = null; 
				try
				{
					bytes = Base64Utility.decode(res);
					if (bytes!=null && bytes.length>0)
					{
						String ev = new String(bytes);
						if (ev!=null)
						{
							if (ev.indexOf("com.brivolor.exception")>=0)
							{
								throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
							}
						}
						baos.write(bytes);
						total += bytes.length;
					}
				}
				catch (ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t)
				{
					if (bytes != null)
					{
						throw new DataResourceException(t.getMessage() + ": " + new String(bytes), t);
					}
					else
					{
						throw new DataResourceException(t.getMessage() + ": " + res, t);
					}
				}
				if (total >= size || bytes == null || bytes.length < bufferSize)
				{
					break;
				}
			}
			else
			{
				break;
			}
		}	
		return baos.toByteArray();
	}
	
	/**
	 * Gets the file bytes of the file identifed in chunks and writes them to the
	 * passed-in file.
	 * @param tmpFile The file to which to write the bytes.
	 * @param fileId  The id of the file on the remote server.
	 * @throws DataResourceException
	 */
	public void getRemoteFileBytesInPieces(File tmpFile, String fileId)
		throws DataResourceException
	{
		try
		{
			FileUtility.createDirectory(tmpFile);
			getRemoteFileBytesInPieces(fileId, tmpFile.getCanonicalPath());
		}
		catch(IOException fnf)
		{
			throw new DataResourceException(fnf.getMessage(), fnf);
		}
	}
	
	/**
	 * Gets the file bytes of the file identifed in chunks and writes them to the
	 * passed-in file.
	 * @param fileId  The id of the file on the remote server.
	 * @param infile The file to which to write the bytes.
	 * @throws DataResourceException
	 */
	public void getRemoteFileBytesInPieces(String fileId, String infile)
		throws DataResourceException
	{
		int bufferSize = 10 * 1024 * 1024;
		
		long size = getRemoteFileSize(fileId);
		long total = 0;
			
		if (size > bufferSize)
		{
			getRemoteFileBytesInPiecesInternal(fileId, infile);
		}
		else
		{
			byte[] bs = getRemoteFileBytes(fileId, false);
			if (bs != null && bs.length > 0)
			{
				try
				{
					FileUtility.write(infile, bs);
				}
				catch(IOException ioe)
				{
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
			}
			else
			{
				throw new DataResourceException("There were no bytes for file with id '" + fileId + "'.");
			}
		}
	}
	
	/**
	 * Reads the file through a remote read token in chunks and writes them to
	 * the passed-in file until the last chunk is read.
	 * @param fileId
	 * @param infile
	 * @throws DataResourceException
	 */
	public void getRemoteFileBytesInPiecesInternal(String fileId, String infile)
		throws DataResourceException
	{
		int bufferSize = 5 * 1024 * 1024;
		
		String[] parmsr = new String[] { fileId };
		String readToken = callMethod("getTokenReadReference", parmsr);
		
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(infile);
		}
		catch(IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		
		String res = null;
		try
		{
			for (int i = 0; i < Integer.MAX_VALUE; i++)
			{
				String[] parms = new String[] { readToken, fileId, String.valueOf(bufferSize), String.valueOf(i * bufferSize) };
				String result = callMethod("getTokenFileBytesByIndex", parms, "byte[]", true, true, true, 5000, null);
				
				res = result;
				if (result.length() > 0)
				{
					try
					{
						byte[] bs = Base64Utility.decode(result);
						if (bs != null && bs.length > 0)
						{
							bos.write(bs);
							
							if (bs.length < bufferSize)
							{
								break;
							}
						}
						else
						{
							break;
						}
					}
					catch(IOException ioe)
					{
						throw new DataResourceException(ioe.getMessage(), ioe);
					}
				}
				else
				{
					break;
				}
			}
		}
		catch (Throwable t2)
		{

			String[] parmsii = new String[] { readToken };
			callMethod("abortStreamedFileRead", parmsii);
			
			String ev = res;
			if (ev != null && ev.indexOf("com.brivolor.exception") >= 0)
			{
				throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
			}
			else
			{
				throw new DataResourceException(t2.getMessage() + ": " + res, t2);
			}
		}
		finally
		{
			try
			{
				bos.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				fos.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				String[] parmsii = new String[] { readToken };
				callMethod("abortStreamedFileRead", parmsii);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Executes SQL against the remote repository and returns the results
	 * as a compressed ValueSet array.
	 * @param sql The SQL that will be executed.
	 * @return The ValueSet containing the SQL results.
	 * @throws DataResourceException
	 */
	public ValueSet[] executeSQL(String sql)
		throws DataResourceException
	{		
		String[] parms = new String[] { sql };
		String res = callMethod("executeSqlAsCompressedValueSetByteArray", parms, "byte[]");
		byte[] bytes = null; 
		try
		{
			bytes = Base64Utility.decode(res);
			if(bytes!=null && bytes.length>0)
			{
				try
				{
					ValueSet[] vs = (ValueSet[])CompressionUtility.decompressAsObject(bytes);
					return vs;				
				}
				catch (OutOfMemoryError oe)
				{
					throw oe;
				}
				catch (ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t2)
				{
					String ev = new String(bytes);
					if(ev.indexOf("java.lang.OutOfMemoryError")>=0)
						throw new OutOfMemoryError(t2.getMessage());
					if(ev.indexOf("com.brivolor.exception")>=0)
					{
						throw new DataResourceException(ev);
					}
					else
						return null;
				}
			}		
		}
		catch (OutOfMemoryError oe)
		{
			throw oe;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			throw new DataResourceException("Error executing SQL '" + sql + "'. Error message: " + t.getMessage(), t);
		}
		return null;
	}
	
	/**
	 * Calls the executeSqlAsXML method on the remote system, passing the 
	 * SQL passed in.  This method will return a ValueSet[]. 
	 * @param sql The SQL that will be executed.
	 * @return The ValueSet[] containing the SQL results.
	 * @throws DataResourceException
	 */
	public ValueSet[] executeSQLAsXMLValueSet(String sql)
		throws DataResourceException
	{
		String[] parms = new String[] { sql };
		String res = callMethod("executeSqlAsXML", parms);
		try
		{
			byte[] bytes = Base64Utility.decode(res);
			Serializable s = 
				XMLUtility.decode(bytes);
			return (ValueSet[])s;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}

	/**
	 * Uses the Remote Storage Engine to lookup a folder on the server.
	 * @param idOrUniqueName Either a unique folder name or an id
	 * @return The folder.
	 * @throws DataResourceException
	 */
	public HierarchyFolder getRemoteFolder(String idOrUniqueName)
		throws DataResourceException
	{
		String[] parms = new String[] { idOrUniqueName, "false", "true" };
		String res = callMethod("getUniqueFolderAsXML", parms);
		String str = null;
		try
		{
			str = XMLUtility.decodeString(res);
			Serializable s = 
				XMLUtility.decode(str);
			return (HierarchyFolder)s;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Asks for the string expansion of the value passed to the remote site.
	 * @param value The value to request expansion for.
	 * @param multiValueDelimiter The delimiter the remote site will separated
	 * evaluated values by.
	 * @return The multiValueDelimiter-delimited value.
	 * @throws DataResourceException
	 */
	public String getRemoteExpandedString(String value, String multiValueDelimiter)
		throws DataResourceException
	{
		String[] parms = new String[] { value, multiValueDelimiter };
		String res = callMethod("expandString", parms, null, false, true);
		try
		{
			String ev = res;
			if (ev != null)
			{
				if (ev.indexOf("com.brivolor.exception") >= 0)
				{
					throw new DataResourceException(res);
				}
			}
			return res;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			String ev = res;
			if (ev != null)
			{
				if (ev.indexOf("com.brivolor.exception") >= 0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Gets a shared variable from a shared session on the remote engine.
	 * @param token
	 * @param variable
	 * @return
	 * @throws DataResourceException
	 */
	public String getRemoteSharedVariable(String token, String variable)
		throws DataResourceException
	{
		String[] parms = new String[] { token, variable };
		String res = callMethod("getSharedVariable", parms, null, false, false);
		try
		{
			String ev = res;
			if (ev != null)
			{
				if (ev.indexOf("com.brivolor.exception") >= 0)
				{
					throw new DataResourceException(res);
				}
			}
			return res;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			String ev = res;
			if (ev != null)
			{
				if (ev.indexOf("com.brivolor.exception") >= 0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Sets a shared variable on a remote engine and gets the requested shared
	 * variables in the same round-trip.
	 * @param token
	 * @param variable
	 * @param value
	 * @param variablesToGet
	 * @return
	 * @throws DataResourceException
	 */
	public String setAndGetRemoteSharedVariable(String token, String variable, String value, String variablesToGet)
		throws DataResourceException
	{
		String[] parms = new String[] { token, variable, value, variablesToGet };
		String res = callMethod("setAndGetSharedVariable", parms, null, false, false);
		try
		{
			String ev = res;
			if (ev != null)
			{
				if (ev.indexOf("com.brivolor.exception") >= 0)
				{
					throw new DataResourceException(res);
				}
			}
			return res;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			String ev = res;
			if (ev != null)
			{
				if (ev.indexOf("com.brivolor.exception") >= 0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Asks for a remote engines shared tokens as String.
	 * @return The shared tokens.
	 * @throws DataResourceException
	 */
	public String[] getRemoteSharedTokens()
		throws DataResourceException
	{
		String[] parms = null;
		String res = callMethod("getSharedTokens", parms);
		if (res != null && res.length() > 0)
		{
			try
			{
				String ev = res;
				if(ev!=null)
				{
					if(ev.indexOf("com.brivolor.exception")>=0)
					{
						throw new DataResourceException(res);
					}
				}
				
				String[] vals = res.split(",");
				return vals;
			}
			catch (ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t)
			{
				String ev = res;
				if (ev != null)
				{
					if (ev.indexOf("com.brivolor.exception") >= 0)
					{
						throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
					}
				}
				
				throw new DataResourceException(t.getMessage() + ": " + res, t);
			}
		}
		return new String[] {};
	}
	
	/**
	 * Asks for a remote engines shared token's data
	 * @param token
	 * @return The shared token's data
	 * @throws DataResourceException
	 */
	public String getRemoteSharedTokenData(String token)
		throws DataResourceException
	{
		String[] parms = new String[] { token };
		String res = callMethod("getSharedTokenData", parms);
		try
		{
			String ev = res;
			if (ev != null)
			{
				if (ev.indexOf("com.brivolor.exception") >= 0)
				{
					throw new DataResourceException(res);
				}
			}
			return res;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			String ev = res;
			if (ev != null)
			{
				if (ev.indexOf("com.brivolor.exception") >= 0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Asks that a new shared variable session be started on the remote engine.
	 * @return
	 * @throws DataResourceException
	 */
	public String startRemoteSharedVariableSession()
		throws DataResourceException
	{
		String[] parms = null;
		String res = callMethod("startSharedVariableSession", parms);
		try
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException(res);
				}
			}
			return res;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Asks that a shared variable session be stopped on the remote engine.
	 * @return
	 * @throws DataResourceException
	 */
	public String stopRemoteSharedVariableSession(String token)
		throws DataResourceException
	{
		String[] parms = new String[] { token };
		String res = callMethod("stopSharedVariableSession", parms);
		try
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException(res);
				}
			}
			return res;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Sets a shared variable on the remote site.
	 * @param token
	 * @param variable
	 * @param value
	 * @return
	 * @throws DataResourceException
	 */
	public String setRemoteSharedVariable(String token, String variable, String value)
		throws DataResourceException
	{
		String[] parms = new String[] { token, variable, value };
		String res = callMethod("setSharedVariable", parms, null, false, false,
			false, 30000);
		try
		{
			String ev = res;
			if (ev != null)
			{
				if (ev.indexOf("com.brivolor.exception") >= 0)
				{
					throw new DataResourceException(res);
				}
			}
			return res;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			String ev = res;
			if (ev != null)
			{
				if (ev.indexOf("com.brivolor.exception") >= 0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Asks that an existing shared variable session be reconnected on the remote engine.
	 * @return
	 * @throws DataResourceException
	 */
	public String reconnectRemoteSharedVariableSession(String token)
		throws DataResourceException
	{
		String[] parms = new String[] { token };
		String res = callMethod("reconnectSharedVariableSession", parms);
		try
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException(res);
				}
			}
			return res;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Asks the remote engine whether the shared session is still active.
	 * @return
	 * @throws DataResourceException
	 */
	public boolean isRemoteSharedSessionActive(String token)
		throws DataResourceException
	{
		String[] parms = new String[] { token };
		String res = callMethod("isSharedSessionActive", parms);
		try
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException(res);
				}
			}
			boolean b = Boolean.parseBoolean(res);
			return b;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Gets the most recently updated folder that matches the name.
	 * @param id The id of the parent folder to search.
	 * @param childName The name to use to select matching folders.
	 * @return The most recently updated folder that matches the name -
	 * null if none found.
	 * @throws DataResourceException
	 */
	public HierarchyObject getRemoteMostRecentFolderChildByName(String id, String childName)
		throws DataResourceException
	{
		String[] parms = new String[] { id, childName };
		String res = callMethod("getMostRecentFolderChildByNameAsXML", parms);
		String str = null;
		try
		{
			str = XMLUtility.decodeString(res);
			Serializable s = 
				XMLUtility.decode(str);
			return (HierarchyObject)s;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Gets the most recently updated file that matches the name.
	 * @param id The id of the parent folder to search.
	 * @param childName The name to use to select matching files.
	 * @return The most recently updated file that matches the name -
	 * null if none found.
	 * @throws DataResourceException
	 */
	public HierarchyObject getRemoteMostRecentFileChildByName(String id, String childName)
		throws DataResourceException
	{
		String[] parms = new String[] { id, childName };
		String res = callMethod("getMostRecentFileChildByNameAsXML", parms);
		String str = null;
		try
		{
			str = XMLUtility.decodeString(res);
			Serializable s = 
				XMLUtility.decode(str);
			return (HierarchyObject)s;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Gets the root folders of the entire repository.
	 * @return The root folders.
	 * @throws DataResourceException
	 */
	public HierarchyFolder[] getRemoteRootFolders()
		throws DataResourceException
	{
		String[] parms = new String[] {  };
		String res = callMethod("getRootFoldersAsXML", parms);
		try
		{
			String str = XMLUtility.decodeString(res);
			Serializable s = 
				XMLUtility.decode(str);
			return (HierarchyFolder[])s;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Gets a given remote folder type based on the passed-in folderType.
	 * @param folderType The folder type to get.
	 * @return The HierarchyFolderType from the remote repository that matches the
	 * folderType id passed in.
	 * @throws DataResourceException
	 */
	public HierarchyFolderType getRemoteFolderType(String folderType)
		throws DataResourceException
	{
		String[] parms = new String[] { folderType };
		String res = callMethod("getFolderTypeAsXML", parms);
		try
		{
			String str = XMLUtility.decodeString(res);
			Serializable s = 
				XMLUtility.decode(str);
			return (HierarchyFolderType)s;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Uses the remote engine to lookup a file size on the remote server.
	 * @param fileId The id of the HierarchyFile on the remote server.
	 * @return The size.
	 * @throws DataResourceException
	 */
	public long getRemoteFileSize(String fileId)
		throws DataResourceException
	{
		String[] parms = new String[] { fileId };
		String res = callMethod("getFileSize", parms);
		try
		{
			long l = Long.parseLong(res);
			return l;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}	
	
	/**
	 * Asks the remote Storage engine if the object identified by the objectId
	 * has recently been deleted.
	 * @param table The table in which to search for the object data.
	 * @param objectId The id of the object to search for.
	 * @param maxDateTimeAllowed The date after which the object should have been 
	 * deleted.
	 * @return True if the remote server reports the object as deleted - 
	 * false otherwise.
	 * @throws DataResourceException
	 */
	public boolean wasRecentlyDeleted(String table, String objectId, 
		TimestampValue maxDateTimeAllowed)
		throws DataResourceException
	{
		String[] parms = new String[] { table, objectId, String.valueOf(maxDateTimeAllowed.getValue().getTime()) };
		String res = callMethod("wasRecentlyDeleted", parms);
		try
		{
			boolean b = Boolean.parseBoolean(res);
			return b;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Uses the remote engine to lookup a file's last modification date on the remote server.
	 * If no file is found, null is returned.
	 * @param fileId The id of the HierarchyFile on the remote server.
	 * @return The date.
	 * @throws DataResourceException
	 */
	public TimestampValue getRemoteFileLastModifiedDate(String fileId)
		throws DataResourceException
	{
		String[] parms = new String[] { fileId };
		String res = callMethod("getFileLastModifiedDate", parms);
		try
		{
			if((res!=null) && (res.toLowerCase().indexOf("no file")>=0))
			{
				return null;
			}
			else
			{
				if((res!=null) && (res.length()>0))
				{
					try
					{
						long ln = Long.parseLong(res);
						Timestamp ts = new Timestamp(ln);
						return new TimestampValue(ts);
					}
					catch(NumberFormatException bf)
					{
						throw new DataResourceException(res);
					}
				}
				else
				{
					return null;
				}
			}
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Uses the remote engine to lookup a file's last modification date on the remote file
	 *  system for the server.  If no 
	 * file is found, null is returned.
	 * @param fileId The id of the HierarchyFile on the remote server.
	 * @return The date.
	 * @throws DataResourceException
	 */
	public TimestampValue getRemoteFileSystemLastModifiedDate(String fileId)
		throws DataResourceException
	{
		String[] parms = new String[] { fileId };
		String res = callMethod("getFileSystemLastModifiedDate", parms);
		try
		{
			if((res!=null) && (res.toLowerCase().indexOf("no file")>=0))
			{
				return null;
			}
			else
			{
				if((res!=null) && (res.length()>0))
				{
					try
					{
						long ln = Long.parseLong(res);
						Timestamp ts = new Timestamp(ln);
						return new TimestampValue(ts);
					}
					catch(NumberFormatException bf)
					{
						throw new DataResourceException(res);
					}
				}
				else
				{
					return null;
				}
			}
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Uses the remote engine to update a file's last modification date on the remote server.
	 * @param fileId The id of the HierarchyFile on the remote server.
	 * @param lastUpdateTimeTicks The new update time.
	 * @return The date.
	 * @throws DataResourceException
	 */
	public TimestampValue updateRemoteFileLastModifiedDate(String fileId, String lastUpdateTimeTicks)
		throws DataResourceException
	{
		String[] parms = new String[] { fileId, lastUpdateTimeTicks };
		String res = callMethod("updateFileLastModifiedDate", parms);
		try
		{
			if((res!=null) && (res.toLowerCase().indexOf("no file")>=0))
			{
				return null;
			}
			else
			{
				if((res!=null) && (res.length()>0))
				{
					try
					{
						long ln = Long.parseLong(res);
						Timestamp ts = new Timestamp(ln);
						return new TimestampValue(ts);
					}
					catch(NumberFormatException bf)
					{
						throw new DataResourceException(res);
					}
				}
				else
				{
					return null;
				}
			}
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Change the parent of the object.
	 * @param parentId The id of the new parent on the remote server.
	 * @param objectId The id of the object on the remote server.
	 * @return The server's response - null if it is empty or reports no file.
	 * @throws DataResourceException
	 */
	public String updateParent(String parentId, String objectId)
		throws DataResourceException
	{
		String[] parms = new String[] { parentId, objectId };
		String res = callMethod("updateParent", parms);
		try
		{
			if((res!=null) && (res.toLowerCase().indexOf("no file")>=0))
			{
				return null;
			}
			else
			{
				if((res!=null) && (res.length()>0))
				{
					return res;
				}
				else
				{
					return null;
				}
			}
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Uses the Remote Storage Engine to get the ids of the files modified after
	 * the given time on the remote server.
	 * @param parentId The id of the parent object to examine on the remote machine.
	 * @param last The last time synchronization was performed. 
	 * @param recursive If true, recursive into all children of the specified object, 
	 * if it is a HierarchyFolder.  If false, only this specified object.
	 * @return The comma-separated entries returned by the server.
	 * @throws DataResourceException
	 */
	public String[] getRemoteFileIdsModifiedAfter(String parentId, 
		Timestamp last, boolean recursive)
		throws DataResourceException
	{
		String[] parms = new String[] { parentId, String.valueOf(last.getTime()), 
			String.valueOf(recursive) };
		String res = callMethod("getFileIdsModifiedAfter", parms);
		if(res!=null && res.length()>0)
		{
			try
			{
				String ev = res;
				if(ev!=null)
				{
					if(ev.indexOf("com.brivolor.exception")>=0)
					{
						throw new DataResourceException(res);
					}
				}
				
				String[] vals = res.split(",");
				return vals;
			}
			catch (ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t)
			{
				String ev = res;
				if (ev != null)
				{
					if (ev.indexOf("com.brivolor.exception") >= 0)
					{
						throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
					}
				}
				
				throw new DataResourceException(t.getMessage() + ": " + res, t);
			}
		}
		else
		{
			return new String[] {};
		}
	}
	
	/**
	 * Uses the Remote Storage Engine to get the ids and last modification dates
	 * of the files modified after the given time on the remote server.
	 * @param parentId The id of the parent object to examine on the remote machine.
	 * @param last The last time synchronization was performed. 
	 * @param recursive If true, recursive into all children of the specified object, 
	 * if it is a HierarchyFolder.  If false, only this specified object.
	 * @return The comma-separated entries returned by the server.
	 * @throws DataResourceException
	 */
	public String[] getRemoteFileIdsAndDatesModifiedAfter(String parentId, 
		Timestamp last, boolean recursive)
			throws DataResourceException
	{
		String[] parms = new String[] { parentId, String.valueOf(last.getTime()),
			String.valueOf(recursive) };
		String res = callMethod("getFileIdsAndDatesModifiedAfter", parms);
		if(res!=null && res.length()>0)
		{
			try
			{
				String ev = res;
				if(ev!=null)
				{
					if(ev.indexOf("com.brivolor.exception")>=0)
					{
						throw new DataResourceException(res);
					}
				}
				
				String[] vals = res.split(",");
				return vals;
			}
			catch (ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t)
			{
				String ev = res;
				if (ev != null)
				{
					if (ev.indexOf("com.brivolor.exception") >= 0)
					{
						throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
					}
				}
				
				throw new DataResourceException(t.getMessage() + ": " + res, t);
			}
		}
		else
		{
			return new String[] {};
		}
	}
	
	/**
	 * Calls getFileIdsAndDatesModifiedAfter on the remote server.
	 * @param parentId The id of the parent object to examine on the remote machine.
	 * @param last The last time synchronization was performed. 
	 * @param recursive If true, recursive into all children of the specified object, 
	 * if it is a HierarchyFolder.  If false, only this specified object.
	 * @return The comma-separated entries returned by the server.
	 * @throws DataResourceException
	 */
	public String[] getRemoteFileByteHashes(String parentId, 
		Timestamp last, boolean recursive)
			throws DataResourceException
	{
		String[] parms = new String[] { parentId, String.valueOf(last.getTime()),
			String.valueOf(recursive) };
		String res = callMethod("getFileIdsAndDatesModifiedAfter", parms);
		if(res!=null && res.length()>0)
		{
			try
			{
				String ev = res;
				if(ev!=null)
				{
					if(ev.indexOf("com.brivolor.exception")>=0)
					{
						throw new DataResourceException(res);
					}
				}
				
				String[] vals = res.split(",");
				return vals;
			}
			catch (ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t)
			{
				String ev = res;
				if (ev != null)
				{
					if (ev.indexOf("com.brivolor.exception") >= 0)
					{
						throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
					}
				}
				
				throw new DataResourceException(t.getMessage() + ": " + res, t);
			}
		}
		else
		{
			return new String[] {};
		}
	}
	
	/**
	 * Asks the remote engine for a file id that has the same hash.
	 * @param hash
	 * @return
	 * @throws DataResourceException
	 */
	public String getRemoteFileIdByByteHash(String hash)
		throws DataResourceException
	{
		String[] parms = new String[] { hash };
		String res = callMethod("getFileIdByByteHash", parms);
		if(res!=null && res.length()>0)
		{
			try
			{
				String ev = res;
				if(ev!=null)
				{
					if(ev.indexOf("com.brivolor.exception")>=0)
					{
						throw new DataResourceException(res);
					}
				}
				
				return res;
			}
			catch (ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t)
			{
				String ev = res;
				if (ev != null)
				{
					if (ev.indexOf("com.brivolor.exception") >= 0)
					{
						throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
					}
				}
				
				throw new DataResourceException(t.getMessage() + ": " + res, t);
			}
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Uses the Remote Storage Engine to determine which of the passed-in file ids
	 * the remote server is missing.
	 * @param parentId The id of the parent object to examine on the remote machine.
	 * @param ids The file ids to check.
	 * @param last The last time synchronization was performed. 
	 * @param recursive If true, recursive into all children of the specified object, 
	 * if it is a HierarchyFolder.  If false, only this specified object.
	 * @return The comma-separated entries returned by the server.
	 * @throws DataResourceException
	 */
	public String[] getRemoteMissingFileIdsModifiedAfter(String parentId, 
		String ids, Timestamp last, boolean recursive)
		throws DataResourceException
	{
		String lt = "";
		if(last!=null)
			lt = String.valueOf(last.getTime());
		String[] parms = new String[] { parentId, ids, 
			lt, String.valueOf(recursive) };
		String res = callMethod("getMissingFileIdsModifiedAfter", parms);
		if(res!=null && res.length()>0)
		{
			try
			{
				String ev = res;
				if(ev!=null)
				{
					if(ev.indexOf("com.brivolor.exception")>=0)
					{
						throw new DataResourceException(res);
					}
				}
				
				String[] vals = res.split(",");
				return vals;
			}
			catch (ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t)
			{
				String ev = res;
				if (ev != null)
				{
					if (ev.indexOf("com.brivolor.exception") >= 0)
					{
						throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
					}
				}
				
				throw new DataResourceException(t.getMessage() + ": " + res, t);
			}
		}		
		else
		{
			return new String[] {};
		}
	}
	
	/**
	 * Uses the remote server to return all file ids on the server.
	 * @return
	 * @throws DataResourceException
	 */
	public String[] getRemoteFileIds()
			throws DataResourceException
	{
		String[] parms = new String[] { };
		String res = callMethod("getAllFileIds", parms);
		if(res!=null && res.length()>0)
		{
			try
			{
				String ev = res;
				if(ev!=null)
				{
					if(ev.indexOf("com.brivolor.exception")>=0)
					{
						throw new DataResourceException(res);
					}
				}
				
				String[] vals = res.split(",");
				return vals;
			}
			catch (ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t)
			{
				String ev = res;
				if (ev != null)
				{
					if (ev.indexOf("com.brivolor.exception") >= 0)
					{
						throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
					}
				}
				
				throw new DataResourceException(t.getMessage() + ": " + res, t);
			}
		}		
		else
		{
			return new String[] {};
		}
	}
	
	public String getRemoteFilePath(String parentId)
		throws DataResourceException
	{
		String[] parms = new String[] { parentId };
		String res = callMethod("getFilePath", parms);
		if(res!=null && res.length()>0)
		{
			try
			{
				String ev = res;
				if(ev!=null)
				{
					if(ev.indexOf("com.brivolor.exception")>=0)
					{
						throw new DataResourceException(res);
					}
				}
				
				return res;
			}
			catch (ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t)
			{
				String ev = res;
				if (ev != null)
				{
					if (ev.indexOf("com.brivolor.exception") >= 0)
					{
						throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
					}
				}
				
				throw new DataResourceException(t.getMessage() + ": " + res, t);
			}
		}
		else
		{
			return null;
		}			
	}
	
	/**
	 * Gets the children of the remote folder identified by the id.
	 * @param id The id of the object for which to find children.
	 * @return The object's children.
	 * @throws DataResourceException
	 */
	public HierarchyObject[] getRemoteFolderChildren(String id)
		throws DataResourceException
	{
		String[] parms = new String[] { id };
		String res = callMethod("getFolderChildrenAsBase64ByteArray", parms);
		try
		{
			byte[] val = Base64Utility.decode(res);
			Serializable s = 
				SerialUtility.deserialize(val, REPLY_CLASSES);
			return (HierarchyObject[])s;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Uses the Remote Storage Engine to delete an object.
	 * @param id The id of the object to remove.
	 * @throws DataResourceException
	 */
	public String deleteRemoteObject(String id)
		throws DataResourceException
	{
		String[] parms = new String[] { id };
		String res = callMethod("deleteObject", parms);
		return res;
	}
	
	/**
	 * Uses the Remote Storage Engine to lookup a file on the server.
	 * @param id The id of the HierarchyFile on the remote server.
	 * @return The file.
	 * @throws DataResourceException
	 */
	public HierarchyFile getRemoteFile(String id)
		throws DataResourceException
	{
		String[] parms = new String[] { id };
		String res = callMethod("getFileAsXML", parms);
		String str = null;
		try
		{
			str = XMLUtility.decodeString(res);
			Serializable s = 
				XMLUtility.decode(str);
			return (HierarchyFile)s;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Uses the Remote Storage Engine to lookup a file on the server.
	 * @param id The id of the HierarchyFile on the remote server.
	 * @param fields The fields (names or ids) of the fields to return.
	 * @return The file.
	 * @throws DataResourceException
	 */
	public HierarchyFile getRemoteFileUsingFields(String id, String[] fields)
		throws DataResourceException
	{
		String fieldsString = "";
		if (fields != null && fields.length > 0)
		{
			for (int i = 0; i < fields.length; i++)
			{
				if (fields[i] != null && fields[i].length() > 0)
				{
					if (fieldsString.length() > 0)
					{
						fieldsString += ",";
					}
					fieldsString += fields[i];
				}
			}
		}
		
		String[] parms = new String[] { id, fieldsString };
		String res = callMethod("getFileAsXMLUsingFields", parms);
		String str = null;
		try
		{
			str = XMLUtility.decodeString(res);
			Serializable s = 
				XMLUtility.decode(str);
			return (HierarchyFile)s;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	/**
	 * Asks the remote server whether the identified file is encrypted.
	 * @return True if the file is encrypted, false otherwise.
	 * @throws DataResourceException
	 */
	public boolean isEncrypted(String id)
		throws DataResourceException
	{
		String[] parms = new String[] { id };
		String res = callMethod("isEncrypted", parms);
		try
		{
			boolean b = Boolean.parseBoolean(res);
			return b;
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			String ev = res;
			if(ev!=null)
			{
				if(ev.indexOf("com.brivolor.exception")>=0)
				{
					throw new DataResourceException("Error occurred in '" + getName(false) + "': " + ev);
				}
			}
			
			throw new DataResourceException(t.getMessage() + ": " + res, t);
		}
	}
	
	public String callMethod(String method, String[] additionalParms)
		throws DataResourceException
	{
		return callMethod(method, additionalParms, null);		
	}
	
	public String callMethod(String method, String[] additionalParms, String returnFormat)
		throws DataResourceException
	{
		return callMethod(method, additionalParms, returnFormat, true, true);
	}
	
	public String callMethod(String method, String[] additionalParms, String returnFormat, boolean checkForPassUpdate,
		boolean closeSocketAfter)
		throws DataResourceException
	{
		return callMethod(method, additionalParms, returnFormat, checkForPassUpdate, closeSocketAfter, true, 30000);
	}
	
	public String callMethod(String method, String[] additionalParms, String returnFormat, boolean checkForPassUpdate,
		boolean closeSocketAfter, boolean encodeXMLStrings, int readTimeoutInSeconds)
		throws DataResourceException
	{
		return callMethod(method, additionalParms, returnFormat, checkForPassUpdate,
			closeSocketAfter, encodeXMLStrings, readTimeoutInSeconds, null);
	}
	
	public String callMethod(String method, String[] additionalParms, String returnFormat, boolean checkForPassUpdate,
		boolean closeSocketAfter, boolean encodeXMLStrings, int readTimeoutInSeconds, OutputStream realOutputStream)
		throws DataResourceException
	{
		if (checkForPassUpdate)
		{
			checkForPasswordUpdate();
		}
			
		String en = null;
		
		synchronized(this)
		{
			en = getHost();
			
			if(en==null || en.length()<=0)
				throw new DataResourceException("A valid host must be set for '" + getName(false) + "'.");
			
			try
			{
				checkForGUIDisplay();
			}
			catch(VetoException ve)
			{
				//Not an exceptional condition - just let whomever is asking for the data know
				// that the data is not available because of the user veto.
				return null;
			}
		}
		
		if(firstCall)
		{
			firstCall = false;
			//ping the server once before the first real call
			callMethod("ping", new String[] {}, null, true, true, true, 30);
		}
		
		try
		{
			//ping is sent without login credentials
			StringValue[] parms = null;
			int ind = 0;
			if(method.equalsIgnoreCase("ping"))
			{
				parms = new StringValue[2];
			}
			else
			{
				parms = new StringValue[4];
				parms[0] = new StringValue("loginId", getLoginId());
				String pwd = getDecryptedPassword();
				pwd = EncryptionUtility.encryptStringXORAsString(pwd);
				parms[1] = new StringValue("password", pwd);
				ind = 2;
			}
			
			String xml = null;
			parms[ind] = new StringValue("method", method);
		
			String literal = "<parameters " +
				"SOAP-ENC:arrayType=\":string[]\" " +
				"xsi:type=\"SOAP-ENC:Array\" " +
				"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">";
			
			StringBuilder sb = new StringBuilder();
			sb.append(literal);
			
			if(additionalParms!=null)
			{
				for(int i=0;i<additionalParms.length;i++)
				{
					if (encodeXMLStrings)
					{
						xml = XMLUtility.encodeStringDuplicate(additionalParms[i]);
					}
					else
					{
						xml = additionalParms[i];
					}
					sb.append("<item xsi:type=\"xsd:string\">");
					sb.append(xml);
					sb.append("</item>");
				}
			}
			
			sb.append("</parameters>");
			literal = sb.toString();
			
			parms[ind + 1] = new StringValue((String)null, literal);
	
			String result = null;
			
			if (returnFormat != null && returnFormat.equalsIgnoreCase("byte[]"))
			{
				result = callWebService("callRemoteByteArray", parms, closeSocketAfter, readTimeoutInSeconds, realOutputStream);
			}
			else
			{
				result = callWebService("callRemote", parms, closeSocketAfter, readTimeoutInSeconds, realOutputStream);
			}
			
			return result;
		}
		catch(ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t2)
		{
			throw new DataResourceException(t2.getMessage(), t2);
		}
	}

	/**
	 * Saves a new file in the given folder on the remote server by calling
	 * saveObjectAsDisplayXML with the whole file data Base64-encoded in one
	 * request.  A DataResourceException is thrown if no valid file id is returned.
	 * @param folderId The folder in which to save the file.
	 * @param mimeTypeId The mime type id of the new file if known.
	 * @param fileName The name of the new file.
	 * @param fullPath The full path of the file to save.
	 * @param preEncrypt If true, the file data is encrypted with the
	 * encryptionPassword before it is sent.
	 * @param encryptionPassword The password to use if preEncrypt is true.
	 * @return The id of the new file. 
	 * @throws DataResourceException
	 */
	public String saveNewFile(String folderId, String mimeTypeId, 
	    String fileName, String fullPath, boolean preEncrypt, String encryptionPassword)
    	throws DataResourceException
	{
		StringValue[] parms = new StringValue[4];
		parms[0] = new StringValue("loginId", getLoginId());
		String pwd = getDecryptedPassword();
		pwd = EncryptionUtility.encryptStringXORAsString(pwd);
		parms[1] = new StringValue("password", pwd);
		
		FileInputStream is = null;
		ByteArrayOutputStream os = null;
		byte[] bytes = null;
		String fileXml = null;
		String encoded = null;
		
		if (preEncrypt)
		{
			try
			{
				is = new FileInputStream(fullPath);
			}
			catch(FileNotFoundException fn)
			{
				throw new DataResourceException(fn.getMessage(), fn);
			}
			
			try
			{
				os = new ByteArrayOutputStream();
				EncryptionUtility.encryptDataToStreamWithESFormat(is, os, encryptionPassword, false, null);
				bytes = os.toByteArray();
			}
			finally
			{
				try
				{
					is.close();
				}
				catch(IOException ioe)
				{
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
			}
		}
		else
		{
			try
			{
				bytes = FileUtility.read(fullPath);
			}
			catch(IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		
		encoded = Base64Utility.encode(bytes);
        
        StringBuilder sb1 = new StringBuilder();
        
		StringBuilder sb2 = new StringBuilder();

		sb1.append("<java.io.Serializable-array><com.brivolor.data.ValueControl>");
		sb1.append("<name>Object Type</name><control>hidden</control><value>File</value>");
		sb1.append("</com.brivolor.data.ValueControl>");
		sb1.append("<com.brivolor.data.ValueControl><name>Parent</name><id>");
		
		sb1.append(folderId);
		
		sb1.append("</id></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl>");
		sb1.append("<name>Id</name><control>hidden</control></com.brivolor.data.ValueControl>");
		sb1.append("<com.brivolor.data.ValueControl><name>Name</name><control>hidden</control><value>");
		
		String encfile = XMLUtility.encodeStringDuplicate(fileName);
		sb1.append(encfile);
		
		sb1.append("</value></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl>");
		sb1.append("<name>Mime Type</name><id>");
		
		sb1.append(mimeTypeId);
		
		if (preEncrypt)
		{
			sb1.append("</id></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl>");
			sb1.append("<name>Preencrypted</name><control>hidden</control><value>true</value>");
		}
		else
		{
			sb1.append("</id>");
		}
		sb1.append("</com.brivolor.data.ValueControl><com.brivolor.data.ValueControl>");
		sb1.append("<name>Bytes</name><control>hidden</control><value>");

		sb2.append("</value></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl>");
		sb2.append("<name>Original Filename</name><control>hidden</control><value>");
		
		sb2.append(encfile);
		
		sb2.append("</value></com.brivolor.data.ValueControl></java.io.Serializable-array>");
		
		parms[2] = new StringValue("method", "saveObjectAsDisplayXML");

		//The Base64 file data goes between the two encoded XML parts.
		StringBuilder lit = new StringBuilder();
        lit.append("<parameters SOAP-ENC:arrayType=\":string[]\" xsi:type=\"SOAP-ENC:Array\" ");
        lit.append("xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">");
        lit.append("<item xsi:type=\"xsd:string\">");
        lit.append(XMLUtility.encodeStringDuplicate(sb1.toString()));
		lit.append(encoded);
		lit.append(XMLUtility.encodeStringDuplicate(sb2.toString()));
		lit.append("</item>");
		lit.append("</parameters>");
        
        String literal = lit.toString();
		
		parms[3] = new StringValue((String)null, literal);
			
		String fileId = callWebService("callRemote", parms);
		if(fileId!=null && fileId.length()>0)
		{
			if(fileId.length()!=36)
        	{
				throw new DataResourceException(fileId);
        	}
            return fileId;
		}
		else
		{
			throw new DataResourceException("The file id was not returned from the Storage Web Service.");
		}
	}
	
	/**
	 * Streams the file to the remote server.  This method is better than the saveNewFile
	 * since it will not try to get the whole file into memory at once.
	 * @param folderId
	 * @param mimeTypeId
	 * @param fileName
	 * @param fullPath
	 * @param preEncrypt
	 * @param encryptionPassword
	 * @param compression If true, each chunk is sent compressed when that makes it smaller.
	 * @return The id of the new file.
	 */
	public String streamSaveNewFile(String folderId, String mimeTypeId, 
		String fileName, String fullPath, boolean preEncrypt, String encryptionPassword, boolean compression)
    	throws DataResourceException
	{
		StringValue[] parms = new StringValue[4];
		parms[0] = new StringValue("loginId", getLoginId());
		String pwd = getDecryptedPassword();
		pwd = EncryptionUtility.encryptStringXORAsString(pwd);
		parms[1] = new StringValue("password", pwd);
		
		InputStream is = null;
		FileOutputStream os = null;
		String temp = null;
		String fileXml = null;
		

		try
		{		
			if (preEncrypt)
			{
				try
				{
					is = new FileInputStream(fullPath);
				}
				catch(FileNotFoundException fn)
				{
					String msg = fn.getMessage();
					if(msg!=null && msg.toLowerCase().indexOf("being used by another process")>=0)
					{
						try
						{
							byte[] bs = FileUtility.read(fullPath);
							is = new ByteArrayInputStream(bs);
						}
						catch(Exception ex)
						{
							throw new DataResourceException(fn.getMessage(), fn);
						}
					}
					else
					{
						throw new DataResourceException(fn.getMessage(), fn);
					}
				}
				
				try
				{
					temp = FileUtility.getTempFileName();
					os = new FileOutputStream(temp);
					EncryptionUtility.encryptDataToStreamWithESFormat(is, os, encryptionPassword, false, null);
					os.close();
					os = null;
				}
				finally
				{
					try
					{
						is.close();
						is = null;
					}
					catch(IOException ioe)
					{
						throw new DataResourceException(ioe.getMessage(), ioe);
					}
				}
				
				//Read the encrypted data back from the temp file.
				try
				{
					is = new FileInputStream(temp);
				}
				catch(FileNotFoundException fn)
				{
					throw new DataResourceException(fn.getMessage(), fn);
				}
			}
			else
			{
				try
				{
					is = new FileInputStream(fullPath);
				}
				catch(FileNotFoundException fn)
				{
					String msg = fn.getMessage();
					if(msg!=null && msg.toLowerCase().indexOf("being used by another process")>=0)
					{
						try
						{
							byte[] bs = FileUtility.read(fullPath);
							is = new ByteArrayInputStream(bs);
						}
						catch(Exception ex)
						{
							throw new DataResourceException(fn.getMessage(), fn);
						}
					}
					else
					{
						throw new DataResourceException(fn.getMessage(), fn);
					}
				}
			}
	        
	        StringBuilder sb1 = new StringBuilder();
			StringBuilder sb2 = new StringBuilder();
	
			sb1.append("<java.io.Serializable-array><com.brivolor.data.ValueControl>");
			sb1.append("<name>Object Type</name><control>hidden</control><value>File</value>");
			sb1.append("</com.brivolor.data.ValueControl>");
			sb1.append("<com.brivolor.data.ValueControl><name>Parent</name><id>");		
			sb1.append(folderId);		
			sb1.append("</id></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl>");
			sb1.append("<name>Id</name><control>hidden</control></com.brivolor.data.ValueControl>");
			sb1.append("<com.brivolor.data.ValueControl><name>Name</name><control>hidden</control><value>");
			
			String esfile = XMLUtility.encodeStringDuplicate(fileName);
			sb1.append(esfile);
			
			sb1.append("</value></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl>");
			sb1.append("<name>Mime Type</name><id>");
			sb1.append(mimeTypeId);
			
			if (preEncrypt)
			{
				sb1.append("</id></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl>");
				sb1.append("<name>Preencrypted</name><control>hidden</control><value>true</value>");
			}
			else
			{
				sb1.append("</id>");
			}
			
			sb1.append("</com.brivolor.data.ValueControl><com.brivolor.data.ValueControl>");
			sb1.append("<name>Bytes</name><control>hidden</control>");
	
			sb2.append("</com.brivolor.data.ValueControl><com.brivolor.data.ValueControl>");
			sb2.append("<name>Original Filename</name><control>hidden</control><value>");
			sb2.append(esfile);
			sb2.append("</value></com.brivolor.data.ValueControl></java.io.Serializable-array>");
			
			parms[2] = new StringValue("method", "saveStreamedFileAsDisplayXML");
	
			StringBuilder lit = new StringBuilder();
	        lit.append("<parameters SOAP-ENC:arrayType=\":string[]\" xsi:type=\"SOAP-ENC:Array\" ");
	        lit.append("xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">");
	        lit.append("<item xsi:type=\"xsd:string\">");
	        lit.append(XMLUtility.encodeStringDuplicate(sb1.toString()));
			lit.append(XMLUtility.encodeStringDuplicate(sb2.toString()));
			lit.append("</item>");
			lit.append("</parameters>");
	        
	        String literal = lit.toString();
			
			parms[3] = new StringValue((String)null, literal);
				
			String token = callWebService("callRemote", parms);
	
			if(token!=null && token.length()>0)
			{
				if(token.length()!=36)
	        	{
					throw new DataResourceException("An error occured on the server during the save: " + token);
	        	}
			}
			else
			{
				throw new DataResourceException("The token was not returned from the Storage Web Service.");
			}		
			
			String fileId = null;
			
			try
			{
				int bufferSize = 10 * 1024 * 1024;
				byte[] buffer = new byte[bufferSize];
				int bytesRead = 0;
				
				while ((bytesRead = is.read(buffer, 0, bufferSize)) > 0)
				{			
					byte[] nb = buffer;
					if (bytesRead < bufferSize)
					{
						nb = (byte[])ArrayUtility.copyArray(buffer, 0, bytesRead);
					}
					
					boolean compressed = false;
					if (compression)
					{
						byte[] nb2 = CompressionUtility.compress(nb, CompressionType.MAXIMUM);
						if (nb2.length < nb.length)
						{
							nb = nb2;
							compressed = true;
						}
					}
					
					String encoded = Base64Utility.encode(nb);
					
					String[] parmsi = new String[] { token, encoded };
					
					String res = null;
					
					if (compressed)
					{
						res = callMethod("saveStreamedCompressedFileBytesBase64Encoded", parmsi);
					}
					else
					{
						res = callMethod("saveStreamedFileBytesBase64Encoded", parmsi);
					}
					
					if(res!=null && res.length()>0)
					{
						if(res.length()!=36)
			        	{
							throw new DataResourceException("An error occured on the server during the save: " + res);
			        	}
					}
					else
					{
						throw new DataResourceException("The token was not returned from the Storage Web Service.");
					}
				}
			}
			catch(Throwable t2)
			{
				String[] parmsii = new String[] { token };
				callMethod("abortStreamedFileSave", parmsii);
				
				if (t2 instanceof ThreadDeath)
				{
					throw (ThreadDeath)t2;
				}
				else if (t2 instanceof DataResourceException)
				{
					throw (DataResourceException)t2;
				}
				else
				{
					throw new DataResourceException(t2.getMessage(), t2);
				}
			}
			
			String[] parmsii = new String[] { token };
			fileId = callMethod("commitStreamedFileSave", parmsii);
			
			if(fileId!=null && fileId.length()>0)
			{
				if(fileId.length()!=36)
	        	{
					throw new DataResourceException("An error occured on the server during the save: " + fileId);
	        	}
			}
			else
			{
				throw new DataResourceException("The token was not returned from the Storage Web Service.");
			}		
			
			return fileId;
		}
		catch(FileNotFoundException fnf)
		{
			throw new DataResourceException(fnf.getMessage(), fnf);
		}
		catch(IOException fnf)
		{
			throw new DataResourceException(fnf.getMessage(), fnf);
		}
		finally
		{					
			if(is!=null)
			{
				try
				{
					is.close();
				}
				catch(Exception ioe)
				{
				}
				is = null;
			}
			if(os!=null)
			{
				try
				{
					os.close();
				}
				catch(Exception ioe)
				{
				}
				os = null;
			}
			if(temp!=null)
			{
				try
				{
					FileUtility.delete(temp);
				}
				catch(Exception ioe)
				{
				}
				temp = null;				
			}	
		}
	}

	/**
	 * Saves a new file in the given folder on the remote server without
	 * pre-encryption.
	 * @param folderId The folder in which to save the file.
	 * @param mimeTypeId The mime type id of the new file if known.
	 * @param fileName The name of the new file.
	 * @param fullPath The full path of the file to save.
	 * @return The id of the new file. 
	 * @throws DataResourceException
	 */
	public String saveNewFile(String folderId, String mimeTypeId, 
	    String fileName, String fullPath)
    	throws DataResourceException
	{
		return saveNewFile(folderId, mimeTypeId, fileName, fullPath, false, null);
	}
	
	/**
	 * Calls saveFileBytesBase64Encoded on the remote server.  The file 
	 * data will be passed in as a Base64-encoded string.
	 * @param fileId The id of the file to save.
	 * @param fileName The name of the file.
	 * @param fullPath The full path of the file to save.
	 * @return The response of the server. 
	 * @throws DataResourceException
	 */
	public String saveFile(String fileId, String fileName, String fullPath)
    	throws DataResourceException
	{
		byte[] bytes = null;
		try
		{
			bytes = FileUtility.read(fullPath);
		}
		catch(IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
		
		String encoded = null;
		
		encoded = Base64Utility.encode(bytes);
		
		String[] parms = new String[] { fileId, encoded };
		String res = callMethod("saveFileBytesBase64Encoded", parms);
		
		return res;
	}
	
	/**
	 * Asks the remote server to change the name of the existing file.
	 * @param fileId The id of the file who's name will be changed.
	 * @param name The new name of the file.
	 * @return The response of the server - null if it is empty.
	 * @throws DataResourceException
	 */
	public String renameFile(String fileId, String name)
    	throws DataResourceException
	{
		String[] parms = new String[] { fileId, name };
		String res = callMethod("renameFile", parms);
		if(res!=null && res.length()>0)
		{
			return res;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Streams the file data of an existing file to the remote server.  This method
	 * will not try to get the whole file into memory at once.
	 * @param fileId The id of the file to save.
	 * @param fileName The name of the file.
	 * @param fullPath The full path of the file to save.
	 * @param compression If true, each chunk is sent compressed when that makes it smaller.
	 * @return The file id returned by the server.
	 */
	public String streamSaveFile(String fileId, 
	    String fileName, String fullPath, boolean compression)
    	throws DataResourceException
	{
		StringValue[] parms = new StringValue[4];
		parms[0] = new StringValue("loginId", getLoginId());
		String pwd = getDecryptedPassword();
		pwd = EncryptionUtility.encryptStringXORAsString(pwd);
		parms[1] = new StringValue("password", pwd);
		
		FileInputStream is = null;
		FileOutputStream os = null;
		String temp = null;
		
		try
		{
			try
			{
				is = new FileInputStream(fullPath);			
			}
			catch(FileNotFoundException fn)
			{
				throw new DataResourceException(fn.getMessage(), fn);
			}
	        
	        StringBuilder sb1 = new StringBuilder();
			StringBuilder sb2 = new StringBuilder();
	
			sb1.append("<java.io.Serializable-array><com.brivolor.data.ValueControl>");
			sb1.append("<name>Object Type</name><control>hidden</control><value>File</value>");
			sb1.append("</com.brivolor.data.ValueControl>");
			sb1.append("<com.brivolor.data.ValueControl><name>Id</name><value>");
			sb1.append(fileId);
			sb1.append("</value><control>hidden</control></com.brivolor.data.ValueControl>");
			sb1.append("<com.brivolor.data.ValueControl><name>Name</name><control>hidden</control><value>");
			
			String esfile = XMLUtility.encodeStringDuplicate(fileName);
			sb1.append(esfile);
			
			sb1.append("</value></com.brivolor.data.ValueControl>");
			
			sb1.append("<com.brivolor.data.ValueControl>");
			sb1.append("<name>Bytes</name><control>hidden</control>");
	
			sb2.append("</com.brivolor.data.ValueControl><com.brivolor.data.ValueControl>");
			sb2.append("<name>Original Filename</name><control>hidden</control><value>");
			sb2.append(esfile);
			sb2.append("</value></com.brivolor.data.ValueControl></java.io.Serializable-array>");
			
			parms[2] = new StringValue("method", "saveStreamedFileAsDisplayXML");
	
			StringBuilder lit = new StringBuilder();
	        lit.append("<parameters SOAP-ENC:arrayType=\":string[]\" xsi:type=\"SOAP-ENC:Array\" ");
	        lit.append("xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">");
	        lit.append("<item xsi:type=\"xsd:string\">");
	        lit.append(XMLUtility.encodeStringDuplicate(sb1.toString()));
			lit.append(XMLUtility.encodeStringDuplicate(sb2.toString()));
			lit.append("</item>");
			lit.append("</parameters>");
	        
	        String literal = lit.toString();
			
			parms[3] = new StringValue((String)null, literal);
				
			String token = callWebService("callRemote", parms);
	
			if(token!=null && token.length()>0)
			{
				if(token.length()!=36)
	        	{
					throw new DataResourceException("An error occured on the server during the save: " + token);
	        	}
			}
			else
			{
				throw new DataResourceException("The token was not returned from the Storage Web Service.");
			}		
			
			String tfileId = null;
			
			try
			{
				int bufferSize = 10 * 1024 * 1024;
				byte[] buffer = new byte[bufferSize];
				int bytesRead = 0;
				
				while ((bytesRead = is.read(buffer, 0, bufferSize)) > 0)
				{		
					byte[] nb = buffer;
					if (bytesRead < bufferSize)
					{
						nb = (byte[])ArrayUtility.copyArray(buffer, 0, bytesRead);
					}
					
					boolean compressed = false;
					if (compression)
					{
						byte[] nb2 = CompressionUtility.compress(nb, CompressionType.MAXIMUM);
						if (nb2.length < nb.length)
						{
							nb = nb2;
							compressed = true;
						}
					}
					
					String encoded = Base64Utility.encode(nb);
					
					String[] parmsi = new String[] { token, encoded };
					
					//The Base64-encoded chunk is sent without XML-encoding it again.
					String res = null;
					
					if (compressed)
					{
						res = callMethod("saveStreamedCompressedFileBytesBase64Encoded", parmsi, null, 
							true, true, false, 30000);
					}
					else
					{
						res = callMethod("saveStreamedFileBytesBase64Encoded", parmsi, null, 
							true, true, false, 30000);
					}
					
					if(res!=null && res.length()>0)
					{
						if(res.length()!=36)
			        	{
							throw new DataResourceException("An error occured on the server during the save: " + res);
			        	}
					}
					else
					{
						throw new DataResourceException("The token was not returned from the Storage Web Service.");
					}
				}
			}
			catch(Throwable t2)
			{
				String[] parmsii = new String[] { token };
				callMethod("abortStreamedFileSave", parmsii);
				
				if (t2 instanceof ThreadDeath)
				{
					throw (ThreadDeath)t2;
				}
				else if (t2 instanceof DataResourceException)
				{
					throw (DataResourceException)t2;
				}
				else
				{
					throw new DataResourceException(t2.getMessage(), t2);
				}
			}
			
			String[] parmsii = new String[] { token };
			tfileId = callMethod("commitStreamedFileSave", parmsii);
			
			if(tfileId!=null && tfileId.length()>0)
			{
				if(tfileId.length()!=36)
	        	{
					throw new DataResourceException("An error occured on the server during the save: " + tfileId);
	        	}
			}
			else
			{
				throw new DataResourceException("The token was not returned from the Storage Web Service.");
			}		
			
			return tfileId;
		}		
		finally
		{					
			if(is!=null)
			{
				try
				{
					is.close();
				}
				catch(Exception ioe)
				{
				}
				is = null;
			}
			if(os!=null)
			{
				try
				{
					os.close();
				}
				catch(Exception ioe)
				{
				}
				os = null;
			}
			if(temp!=null)
			{
				try
				{
					FileUtility.delete(temp);
				}
				catch(Exception ioe)
				{
				}
				temp = null;				
			}	
		}
	}
	
	/**
	 * Saves a new folder on the remote server by calling saveObjectAsDisplayXML.
	 * A DataResourceException is thrown if no valid folder id is returned.
	 * @param folderName The name of the new folder to save.
	 * @param parentId The id of the parent in which to save the new folder.
	 * @param folderTypeId The id of the folder type to assign to the new folder.
	 * @return The id of the new folder. 
	 * @throws DataResourceException
	 */
	public String saveNewFolder(String folderName, String parentId, 
	    String folderTypeId)
    	throws DataResourceException
	{
		StringValue[] parms = new StringValue[4];
		parms[0] = new StringValue("loginId", getLoginId());
		String pwd = getDecryptedPassword();
		pwd = EncryptionUtility.encryptStringXORAsString(pwd);
		parms[1] = new StringValue("password", pwd);
		
		String xml = null;
		folderName = XMLUtility.encodeStringDuplicate(folderName);
		parentId = XMLUtility.encodeStringDuplicate(parentId);
		folderTypeId = XMLUtility.encodeStringDuplicate(folderTypeId);
		xml="<java.io.Serializable-array>"
				+ "<com.brivolor.data.ValueControl><name>Object Type</name><control>hidden</control><value>Folder</value><required>false</required></com.brivolor.data.ValueControl>"
				+ "<com.brivolor.data.ValueControl><name>Name</name><control>hidden</control><value>" + folderName + "</value><required>false</required></com.brivolor.data.ValueControl>"
				+ "<com.brivolor.data.ValueControl><name>Parent</name><id>" + parentId + "</id><required>false</required></com.brivolor.data.ValueControl>"
				+ "<com.brivolor.data.ValueControl><name>Id</name><control>hidden</control><required>false</required></com.brivolor.data.ValueControl>"
				+ "<com.brivolor.data.ValueControl><name>Folder Type</name><id>" + folderTypeId + "</id><required>false</required></com.brivolor.data.ValueControl>"
				+ "</java.io.Serializable-array>";
		xml = XMLUtility.encodeStringDuplicate(xml);
		parms[2] = new StringValue("method", "saveObjectAsDisplayXML");
		
		String literal = "<parameters " +
			"SOAP-ENC:arrayType=\":string[]\" " +
			"xsi:type=\"SOAP-ENC:Array\" " +
			"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">" + 
			"<item xsi:type=\"xsd:string\">" + xml + "</item>" + 
			"</parameters>";
		
		parms[3] = new StringValue((String)null, literal);
			
		String folderId = callWebService("callRemote", parms);
		if(folderId==null)
			throw new DataResourceException("The folder id was not returned from the Storage Web Service.");
		if(folderId.length()!=36)
    	{
			throw new DataResourceException(folderId);
    	}
        return folderId;
	}
	
	public String sendSystemMessage(String subject, String message)
	throws DataResourceException
	{
		String[] parms = new String[] { subject, message };
		String returnValue = callMethod("sendSystemMessage", parms);
		return returnValue;
	}
	
	/**
	 * Imports the files into a new folder in the capture queue on the remote
	 * server.
	 * @param fileNames The names of the files to import.
	 * @return The expanded names of the imported files.
	 * @throws DataResourceException
	 */
	public String[] importFiles(String[] fileNames)
		throws DataResourceException
	{
		return importFiles(fileNames, false, null);
	}
	
	/**
	 * Imports the files into a new folder in the capture queue on the remote
	 * server.  The folder is created on the first file and named after the
	 * current date and time.
	 * @param fileNames The names of the files to import.
	 * @param preEncrypt Determines if the file data should be encrypted using
	 * the encryptionPassword before it is sent.
	 * @param encryptionPassword The password to use if preEncrypt is true.
	 * @return The expanded names of the imported files.
	 * @throws DataResourceException
	 */
	public String[] importFiles(String[] fileNames, boolean preEncrypt, String encryptionPassword)
		throws DataResourceException
	{
		checkForPasswordUpdate();
		
		synchronized(this)
		{
		String en = null;
		if(fileNames==null || fileNames.length<=0)
			throw new DataResourceException("At least one filename must be supplied to import.");
		en = getHost();
		if(en==null || en.length()<=0)
			throw new DataResourceException("A valid host must be set to import the supplied files.");
		try
		{
			checkForGUIDisplay();
		}
		catch(VetoException ve)
		{
			//Not an exceptional condition - just let whomever is asking for the data know
			// that the data is not available because of the user veto.
			return null;
		}
		String outputFile = null;
		String[] outputFiles = new String[fileNames.length];
		
		String folderId = null;
		for(int i=0;i<fileNames.length;i++)
		{
			outputFile = FileUtility.getFileName(fileNames[i]);
			outputFile = StringValue.expandString(outputFile);
			outputFiles[i] = outputFile;
			
			try
			{
				if(fileNames[i]!=null)
				{
					//Create the folder for all new imported files.
					if(folderId==null)
					{
						StringValue[] parms = new StringValue[4];
						parms[0] = new StringValue("loginId", getLoginId());
						String pwd = getDecryptedPassword();
						pwd = EncryptionUtility.encryptStringXORAsString(pwd);
						parms[1] = new StringValue("password", pwd);
						
						String xml = null;
						
						Date dt = new Date(System.currentTimeMillis());
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String folderName = df.format(dt);
						String captureQueueId = getCaptureQueue();
						String folderTypeId = getFolderType();
						
						folderName = XMLUtility.encodeStringDuplicate(folderName);
						captureQueueId = XMLUtility.encodeStringDuplicate(captureQueueId);
						folderTypeId = XMLUtility.encodeStringDuplicate(folderTypeId);
						
						xml="<java.io.Serializable-array>"
								+ "<com.brivolor.data.ValueControl><name>Object Type</name><control>hidden</control><value>Folder</value><required>false</required></com.brivolor.data.ValueControl>"
								+ "<com.brivolor.data.ValueControl><name>Name</name><control>hidden</control><value>" + folderName + "</value><required>false</required></com.brivolor.data.ValueControl>"
								+ "<com.brivolor.data.ValueControl><name>Parent</name><id>" + captureQueueId + "</id><required>false</required></com.brivolor.data.ValueControl>"
								+ "<com.brivolor.data.ValueControl><name>Id</name><control>hidden</control><required>false</required></com.brivolor.data.ValueControl>"
								+ "<com.brivolor.data.ValueControl><name>Folder Type</name><id>" + folderTypeId + "</id><required>false</required></com.brivolor.data.ValueControl>"
								+ "</java.io.Serializable-array>";
						
						xml = XMLUtility.encodeStringDuplicate(xml);
						parms[2] = new StringValue("method", "saveObjectAsDisplayXML");
						
						String literal = "<parameters " +
							"SOAP-ENC:arrayType=\":string[]\" " +
							"xsi:type=\"SOAP-ENC:Array\" " +
							"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">" + 
							"<item xsi:type=\"xsd:string\">" + xml + "</item>" + 
							"</parameters>";
						
						parms[3] = new StringValue((String)null, literal);
							
						folderId = callWebService("callRemote", parms);
						if(folderId==null)
							throw new DataResourceException("The folder id was not returned from the Storage Web Service.");
						if(folderId.length()!=36)
		            	{
							throw new DataResourceException(folderId);
		            	}
					}					
					File f = new File(fileNames[i]);
					String mimeTypeId = null;
					saveNewFile(folderId, mimeTypeId, f.getName(), fileNames[i], preEncrypt, encryptionPassword);
				}
			}
			catch(ThreadDeath tdd)
			{
				throw tdd;
			}
			catch (Throwable t2)
			{
				throw new DataResourceException(t2.getMessage(), t2);
			}
		}
		
		return outputFiles;
		}
	}

	/*
	 * Added for Reuse of connection:
	 * This is done with a Map which holds a reference to the SOAPRequestBuilder object for a specific
	 * thread. This way we can reuse the socket and thus maintain a connection without killing it.
	 */
	private SOAPRequestBuilder getLastSOAPRequestBuilder() throws DataResourceException
	{
		Thread td = Thread.currentThread();
		SOAPRequestBuilder lastSOAPRequestBuilder;
		synchronized(requestMap)
		{
			lastSOAPRequestBuilder = (SOAPRequestBuilder) requestMap.get(td);
		}
		
		return lastSOAPRequestBuilder;
	}
	
	/*
	 * Added for Reuse of connection:
	 * This is done with a Map which holds a reference to the SOAPRequestBuilder object for a specific
	 * thread. This way we can reuse the socket and thus maintain a connection without killing it.
	 */
	private void setLastSOAPRequestBuilder(SOAPRequestBuilder s) throws DataResourceException
	{
		Thread td = Thread.currentThread();
		synchronized(requestMap)
		{
			requestMap.put(td, s);
		}	
	}
		
	/**
	 * Calls the Storage Implementation User Methods web service.
	 * @param methodName The method to call.
	 * @param parameters The parameters to pass.
	 * @return The XML response from the server.
	 * @throws DataResourceException
	 */
	public String callWebService(String methodName, StringValue[] parameters)
		throws DataResourceException
	{
		return callWebService(methodName, parameters, true, 30000, null);
	}
	
	/**
	 * Calls the Storage Implementation User Methods web service.
	 * @param methodName The method to call.
	 * @param parameters The parameters to pass.
	 * @return The XML response from the server.
	 * @throws DataResourceException
	 */
	public String callWebService(String methodName, StringValue[] parameters,
		boolean closeSocketAfter, int readTimeoutInSeconds, OutputStream realOutputStream)
		throws DataResourceException
	{
		try
		{
			for(int x=0;x<2;x++)
			{
				SOAPRequestBuilder s = null;
				if (!closeSocketAfter)
				{
					s = getLastSOAPRequestBuilder();
				}
				
				if(s==null)
				{
					s = new SOAPRequestBuilder();
					if (!closeSocketAfter)
					{
						setLastSOAPRequestBuilder(s);
					}
				}
				else
				{
					s.ClearParameters();
				}
				
				String host = getHost();
				int port = 80;
				if (host != null)
				{
					int idx = host.indexOf(":");
					if (idx > 0)
					{
						String portString = host.substring(idx + 1);
						try
						{
							portString = portString.replaceAll("/", "");
							port = Integer.valueOf(portString);
						}
						catch(ThreadDeath tdd)
						{
							throw tdd;
						}
						catch(Throwable t)
						{
							throw new DataResourceException("Error trying to convert the port '" + portString + "' to an integer.");
						}
						host = host.substring(0, idx);
					}
				}
				
				s.Port = port;
				s.Server = host;
				s.MethodName = methodName;
				
				s.XmlNamespace = "http://storage.webservice.brivolor.com";
				s.WebServicePath = getWebServicePath();
				
				s.SoapAction = "es_soap";
				
				if (parameters != null)
				{
					for (int i = 0; i < parameters.length; i++)
					{
						if (parameters[i] != null)
						{
							s.AddParameter(parameters[i].getName(), parameters[i].getValue());
						}
					}
				}
				
				try
				{
					String response = s.sendRequest(closeSocketAfter, readTimeoutInSeconds, realOutputStream);
					
					return response;
				}
				catch(DataResourceException dre)
				{			
					if((dre!=null) && (dre.getMessage()!=null) && (dre.getMessage().toLowerCase().indexOf(
						"No bytes available from connection".toLowerCase())==0) || 
						(dre.getMessage().toLowerCase().indexOf("socket is closed".toLowerCase())==0) || 
						(dre.getMessage().toLowerCase().indexOf("connection has been shutdown")>=0))
					{
						//Try it one more time.  (Two chances for transients)
						//Clear out the Map so to clean up old SOAPRequest
						setLastSOAPRequestBuilder(null);
					}
					else
					{
						throw dre;
					}
				}
			}
			return null;
		}
		catch (ThreadDeath tdd)
		 {
			 throw tdd;
		 }
		 catch (Throwable e)
		 {
			 throw new DataResourceException(e.getMessage(), e);
		 }
	}
	
	/////////////////////
    //IMPLEMENT RULE   //
    /////////////////////
	
	public boolean isLicensed()
		throws InitializeException
	{	
		return true;
	}
}
