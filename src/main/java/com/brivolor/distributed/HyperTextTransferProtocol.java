package com.brivolor.distributed;

import com.brivolor.data.StringValue;
import com.brivolor.email.Base64Utility;
import com.brivolor.exception.DataResourceException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.SerialUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public final class HyperTextTransferProtocol extends Protocol
{


  /*####################################*/
  /*## VARIABLES                      ##*/
  /*####################################*/
  public static final int DEFAULT_PORT = 80;
  private static final int MAX_BUFFER_SIZE = 98301;
  private String httpURL = null;

  /*####################################*/
  /*## CONSTRUCTORS                   ##*/
  /*####################################*/
	/**
	 * Creates a new protocol instance.
	*/
	protected HyperTextTransferProtocol(String name)
	{
		super(name);
	}


  /**
   * Main constructor.
   *
   * @param String name Unique identifier to help locate resource if needed.
   * @param String httpURL The complete URL to the resource, including: http:// server:(desired port, usually 80) / desired resource
  */
	public HyperTextTransferProtocol(String name, String httpURL)
	{
		super(name);
		this.httpURL = httpURL;
	}

  
  /*####################################*/
  /*## CODE                           ##*/
  /*####################################*/
	/**
	 * Attempts to receive a file.
	 *
   * @return byte[] The received bytes.
	 * @throws DataResourceException
	 */
	public byte[] receiveFile()
    throws DataResourceException
  {
  	return receiveFile(null, null);
  }

	/**
	 * Attempts to receive a file.
	 * This is meant for use when the security is HTTP user/password security
	 *
   * @return byte[] The received bytes.
	 * @throws DataResourceException
	 */
	public byte[] receiveFile(String loginId, String password)
    throws DataResourceException
  {
  	return receiveFile(httpURL, loginId, password);
  }

	/**
	 * Attempts to receive a file.
	 * This is meant for use when the security is HTTP user/password security
	 *
   * @return byte[] The received bytes.
	 * @throws DataResourceException
   * 
	 */
	public byte[] receiveFile(String httpURL, String loginId, String password)
    throws DataResourceException
  {
  	return receiveFile(httpURL, loginId, password, Integer.MAX_VALUE);
  }
	/**
	 * Attempts to receive a file.
	 * This is meant for use when the security is HTTP user/password security
	 *
   * @return byte[] The received bytes.
	 * @throws DataResourceException
   * 
	 */
	public byte[] receiveFile(String httpURL, String loginId, String password, int maxBytesToRead)
    throws DataResourceException
  {
  	return receiveFile(httpURL, loginId, password, maxBytesToRead, null);
  }
	/**
	 * Attempts to receive a file.
	 * This is meant for use when the security is HTTP user/password security
   * If an output stream is supplied, the output is written to the stream, and the stream is flushed but not closed.
   * You must handle closing any stream you supply.
	 *
   * @return byte[] The received bytes.
	 * @throws DataResourceException
   * 
	 */
	public byte[] receiveFile(String httpURL, String loginId, String password, int maxBytesToRead, OutputStream os)
    throws DataResourceException
  {
  	return receiveFile(httpURL, loginId, password, maxBytesToRead, 0, os);
  }
	/**
	 * Attempts to receive a file.
	 * This is meant for use when the security is HTTP user/password security
   * If an output stream is supplied, the output is written to the stream, and the stream is flushed but not closed.
   * You must handle closing any stream you supply.
	 *
   * @return byte[] The received bytes.
	 * @throws DataResourceException
   * 
	 */
	public byte[] receiveFile(String httpURL, String loginId, String password, int maxBytesToRead, int startingPoint, OutputStream os)
    throws DataResourceException
  {
    Serializable s = receiveObject(false, httpURL, loginId, password, maxBytesToRead, startingPoint, os);
    if( s instanceof byte[] )
      return (byte[])s;
    else
      throw new DataResourceException("The received data is not a byte array.");
  }

	/**
	 * Attempts to receive a Java serialized object.
	 *
   * @return Serializable The object
	 * @throws DataResourceException
	 */
	public Serializable receiveObject()
    throws DataResourceException
  {
  	return receiveObject( true );
  }

	/**
	 * Attempts to receive a Java serialized object.
	 *
   * @return Serializable The object
	 * @throws DataResourceException
	 */
	private Serializable receiveObject(boolean deserializeBytes)
    throws DataResourceException
  {
  	return receiveObject( deserializeBytes, null, null );
  }

	/**
	 * Attempts to receive a Java serialized object.
	 * If username is null or an empty string, no authorization is sent.  If username
   * is a valid string, the password is used, and it can be an empty string.
   *
   * @return Serializable The object
	 * @throws DataResourceException
	 */
	private Serializable receiveObject(boolean deserializeBytes, String loginId, String password)
    throws DataResourceException
  {
  	return receiveObject( deserializeBytes, httpURL, loginId, password );
  }

	/**
	 * Attempts to receive a Java serialized object.
	 * If username is null or an empty string, no authorization is sent.  If username
   * is a valid string, the password is used, and it can be an empty string.
   *
   * @return Serializable The object
	 * @throws DataResourceException
	 */
	private Serializable receiveObject(boolean deserializeBytes, String httpURL, String loginId, String password)
    throws DataResourceException
  {
  	return receiveObject(deserializeBytes, httpURL, loginId, password, Integer.MAX_VALUE, 0 );
  }

	/**
	 * Create a URL that doesn't have any problematic characters.  The query keeps its separators,
	 * and only its spaces, quotes and '#' are escaped; an existing escape is kept everywhere.
	 *
   * @return String The escaped URL
	 */
	private static String makeSafe( String httpURL )
  {
      httpURL = httpURL.replaceAll( "%(?![0-9A-Fa-f]{2})", "%25" );
      int q = httpURL.indexOf( '?' );
      String query = ( q < 0 ) ? "" : httpURL.substring( q ).replace( " ", "%20" ).replace( "\"", "%22" ).replace( "#", "%23" );
      httpURL = ( q < 0 ) ? httpURL : httpURL.substring( 0, q );
      httpURL = StringValue.replaceAll( httpURL, " ", "%20" ); //from spaces in path names
      httpURL = StringValue.replaceAll( httpURL, "!", "%21" );
      httpURL = StringValue.replaceAll( httpURL, "\"", "%22" );
      httpURL = StringValue.replaceAll( httpURL, "#", "%23" );
      httpURL = StringValue.replaceAll( httpURL, "$", "%24" );
      httpURL = StringValue.replaceAll( httpURL, "&", "%26" );
      httpURL = StringValue.replaceAll( httpURL, "'", "%27" );
      httpURL = StringValue.replaceAll( httpURL, "(", "%28" );
      httpURL = StringValue.replaceAll( httpURL, ")", "%29" );
      httpURL = StringValue.replaceAll( httpURL, "*", "%2A" );
      httpURL = StringValue.replaceAll( httpURL, "+", "%2B" );
      return httpURL + query;
  }

	/**
	 * Attempts to receive a Java serialized object.
	 * If username is null or an empty string, no authorization is sent.  If username
   * is a valid string, the password is used, and it can be an empty string.
	 *
   * @return Serializable The object
	 * @throws DataResourceException
	 */
	private Serializable receiveObject(boolean deserializeBytes, String httpURL, String loginId, String password, int maxBytesToRead, int startingFrom )
    throws DataResourceException
  {
  	return receiveObject(deserializeBytes, httpURL, loginId, password, maxBytesToRead, startingFrom, null);
  }
	/**
	 * Attempts to receive a Java serialized object.
	 * If username is null or an empty string, no authorization is sent.  If username
   * is a valid string, the password is used, and it can be an empty string.
	 *
   * @return Serializable The object
	 * @throws DataResourceException
	 */
	private Serializable receiveObject(boolean deserializeBytes, String httpURL, String loginId, String password, int maxBytesToRead, int startingFrom, OutputStream os )
    throws DataResourceException
  {
    try
    {
      int bufferSize = HyperTextTransferProtocol.MAX_BUFFER_SIZE;
      int bytesRead = 0;
      int bytesWritten = 0;
    	Serializable response = null;
    	byte[] bytes = null;
      DataInputStream dis = null;
      OutputStream ros = null;
      InputStream ris = null;
      byte[] fullArray = null;

      httpURL = makeSafe( httpURL );

      URL url = new URL(httpURL);
      URLConnection urlc = url.openConnection();
      urlc.setAllowUserInteraction(false);

      //String properties need to be set AFTER the connection object is retrieved
      if( loginId != null && loginId.length() > 0 )
			{
	      if (password == null)
					password = "";
	      String login = loginId + ":" + password;
	      String encodedLogin = Base64Utility.encode(login.getBytes());
	      urlc.setRequestProperty("Authorization", "Basic " + encodedLogin);
			}

      ris = urlc.getInputStream();

      if (startingFrom > 0)
        ris.skipNBytes(startingFrom);
      BufferedInputStream bis = new BufferedInputStream (ris);

      //double-check that we have a sensible read size
      if( maxBytesToRead > 0 && maxBytesToRead < bufferSize )
        bufferSize = maxBytesToRead;

			bytes = new byte[bufferSize];
  
      if( os != null )
      {
      	int retryCount = 0;
        long myBytesRead = 0;
        for(;;)
      	{
	      	try
	      	{
            for(;;)
            {
	            int bytesActuallyRead = bis.read(bytes, 0, bufferSize);
  	          if (bytesActuallyRead < 0)
    	          break;
		      	  if( bytesActuallyRead > 0 )
		          {
	              os.write(bytes, 0, bytesActuallyRead );
	              myBytesRead += bytesActuallyRead;
		          }
            }
	      	}
		      catch( SSLException se )
	        {
	          //on a dropped SSL connection, reconnect and skip past the bytes already written
	          String msg = se.getMessage();
	          if( msg.equalsIgnoreCase("SSL peer shut down incorrectly") )
	          {
	          	retryCount++;
	            if( retryCount > 4 )
              {
		          	throw new DataResourceException("Tried to download '" + httpURL + "' " + retryCount + " times but was never successful: " + se.getMessage(), se);
              }
              try
              {
							  bis.close();
			          	ris.close();
			        	}
			        	catch(ThreadDeath tdd)
                {
		            	throw tdd;
			        	}
			        	catch(Throwable t)
                {
              		//do nothing
                }

              url = new URL(httpURL);
              urlc = url.openConnection();
              urlc.setAllowUserInteraction(false);

              //String properties need to be set AFTER the connection object is retrieved
              if( loginId != null && loginId.length() > 0 )
							{
                if (password == null)
					password = "";
                String login = loginId + ":" + password;
                String encodedLogin = Base64Utility.encode(login.getBytes());
                urlc.setRequestProperty("Authorization", "Basic " + encodedLogin);
							}

              ris = urlc.getInputStream();
              bis = new BufferedInputStream (ris);

              long bytesToSkip = myBytesRead;
	            while( bytesToSkip > 0 )
              {
                int bytesToDownloadNow = bufferSize;
                if( bytesToSkip < bufferSize )
                  bytesToDownloadNow = (int)bytesToSkip;
                int bytesSkipped = bis.read(bytes, 0, bytesToDownloadNow);

                if( bytesSkipped <= 0 )
		          			break;
                
                bytesToSkip -= bytesSkipped;
	            }
              continue;
	          }
	          else
              throw se;
	      	}
  	      os.flush();
          bis.close();
          ris.close();
          if( myBytesRead < bytes.length )
            bytes = (byte [])ArrayUtility.changeArraySizeTo(bytes, (int)myBytesRead);
          if( os instanceof ByteArrayOutputStream )
            bytes = ((ByteArrayOutputStream)os).toByteArray();
          return bytes;
    		}
      }

      while (true)
	    {
        if (maxBytesToRead > 0)
        {
          if ((bytesRead + bufferSize) > maxBytesToRead)
          {
              bufferSize = maxBytesToRead - bytesRead;
              bytes = (byte [])ArrayUtility.changeArraySizeTo(bytes, bufferSize);
          }
        }

        int bytesActuallyRead = bis.read(bytes, 0, bufferSize);
        if (bytesActuallyRead < 0)
          break;

        if (bytesActuallyRead < bufferSize)
        {
          if (fullArray == null)
          {
              fullArray = (byte [])ArrayUtility.changeArraySizeTo(bytes, bytesActuallyRead);
          }
          else
          {
              bytes = (byte [])ArrayUtility.changeArraySizeTo(bytes, bytesActuallyRead);
              fullArray = (byte [])ArrayUtility.appendToArray(fullArray, bytes);
              bytes = new byte[bufferSize];
          }
        }
        else
        {
          if (fullArray == null)
          {
              fullArray = (byte [])ArrayUtility.copyArray(bytes);
          }
          else
              fullArray = (byte [])ArrayUtility.appendToArray(fullArray, bytes);
        }
          bytesRead+=bytesActuallyRead;

          if (maxBytesToRead > 0)
          {
            int maxBytesRemaining = maxBytesToRead - bytesRead;
            if (maxBytesRemaining <= 0)
                break;
          }
      }

      bis.close();
      ris.close();
      bytes = fullArray;

      Serializable obj = null;
      if(deserializeBytes)
      {
        try
        {
          obj = SerialUtility.deserialize(bytes);
        }
        catch(ThreadDeath tdd)
        {
          throw tdd;
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            throw new DataResourceException("The received data could not be deserialized.", t);
        }
      }
      else
        obj = bytes;
    	return obj;
    }
  	catch(ThreadDeath tdd)
		{
    	throw tdd;
		}
    catch(Throwable t)
    {
       String message = t.getMessage();
      throw new DataResourceException(message, t);
    }
  }

	/**
	 * @param  String httpURL
	 * @param  String loginId
	 * @param  String password
   * @return int The content length.
	 */
  public int getContentLength(String httpURL, String loginId, String password)
    throws DataResourceException
	{
		long length = 0;
    try
    {
      httpURL = makeSafe( httpURL );

      URL url = new URL(httpURL);
      URLConnection urlc = url.openConnection();
      urlc.setAllowUserInteraction(false);

      //String properties need to be set AFTER the connection object is retrieved
      if( loginId != null && loginId.length() > 0 )
      {
        if (password == null)
          password = "";
        String login = loginId + ":" + password;
        String encodedLogin = Base64Utility.encode(login.getBytes());
        urlc.setRequestProperty("Authorization", "Basic " + encodedLogin);
      }

      length = urlc.getContentLength();
      //check response status code
      HttpURLConnection httpConnection = (HttpURLConnection)urlc;
      int respCode = httpConnection.getResponseCode();
      if( respCode >= 300 )
      {
        throw new DataResourceException("An error occurred while trying to determine the size. HTTP response code: "+respCode+" - "+httpConnection.getResponseMessage());
      }
    }
  	catch(ThreadDeath tdd)
		{
    	throw tdd;
		}
    catch(Throwable t)
    {
      throw new DataResourceException(t.getMessage(), t);
    }

		return (int)length;
	}

	/**
	 * @param  String httpURL
	 * @param  String loginId
	 * @param  String password
   * @return long The value of the date.
	 */
  public long getContentDate(String httpURL, String loginId, String password)
    throws DataResourceException
	{
		long dateValue = 0;

    try
    {
      httpURL = makeSafe( httpURL );

      URL url = new URL(httpURL);
      URLConnection urlc = url.openConnection();
      urlc.setAllowUserInteraction(false);

      //String properties need to be set AFTER the connection object is retrieved
      if( loginId != null && loginId.length() > 0 )
      {
        if (password == null)
          password = "";
        String login = loginId + ":" + password;
        String encodedLogin = Base64Utility.encode(login.getBytes());
        urlc.setRequestProperty("Authorization", "Basic " + encodedLogin);
      }

      dateValue = urlc.getDate();
      //check response status code
      HttpURLConnection httpConnection = (HttpURLConnection)urlc;
      int respCode = httpConnection.getResponseCode();
      if( respCode >= 300 )
      {
        throw new DataResourceException("An error occurred while trying to determine the size. HTTP response code: "+respCode+" - "+httpConnection.getResponseMessage());
      }
    }
  	catch(ThreadDeath tdd)
		{
    	throw tdd;
		}
    catch(Throwable t)
    {
      throw new DataResourceException(t.getMessage(), t);
    }

		return dateValue;
	}

	/**
	 * Returns the string that should be placed into the body of the doPost, etc.
	 *
	 * @param  String[] names - names of variables to place into the body
	 * @param  String[] values - values of the variables, parallel with names
   * @return String The string to be put into the HTTP POST body
	 */
  public String getPostString(String[] names, String[] values)
	{
    StringBuffer sb = new StringBuffer();
    if( names != null && names.length > 0 )
    {
      for(int i=0; i < names.length; i++)
	  	{
        sb.append("&");
        sb.append(URLEncoder.encode(names[i]));
        sb.append("=");
        sb.append(URLEncoder.encode(values[i]));
	  	}
		  String str = sb.toString();
      return str;
    }
		else
			return null;
	}

	/**
	 * Attempts to send the information (bytes) to the HTTP server.
	 *
	 * @param  String[] names
	 * @param  String[] values
   * @return byte[] The bytes returned from the server
	 * @throws DataResourceException
	 */
	public byte[] doPost(String[] names, String[] values)
    	throws DataResourceException
 	{
 		return doPost(null, null, names, values);
 	}
	/**
	 * Attempts to send the information (bytes) to the HTTP server.
	 *
	 * @param    String[] names
	 * @param    String[] values
		 * @return        InputStream object
		 * @throws  DataResourceException
  */
 public InputStream doPostAsInputStream(String[] names, String[] values) throws DataResourceException
 {
   final int connectionTimeout = 10000;
   return doPostAsInputStream(null, null, names, values, connectionTimeout);
 }

	/**
	 * Attempts to send the information (bytes) to the HTTP server.
	 *
	 * @param  String valueAndNameString is in the form of "&a=b&c=d&e=f"
   * @return byte[] The response from the server
	 * @throws DataResourceException
	 */
	public byte[] doPost(String valueAndNameString)
  	throws DataResourceException
	{
		return doPost(null, null, valueAndNameString);
	}

	/**
	 * Attempts to send the information (bytes) to the HTTP server.
	 *
	 * @param  String[] names
	 * @param  String[] values
   * @return byte[] The response from the server
	 * @throws DataResourceException
	 */
	public byte[] doPost(String loginId, String password, String[] names, String[] values)
  	throws DataResourceException
	{
  	try
  	{
      final int connectionTimeout = 10000;  // 10 sec
      InputStream is = doPostAsInputStream(loginId, password, names, values, connectionTimeout);
      if(is == null)
        throw new DataResourceException("The input stream could not be obtained.");

      BufferedInputStream bis = new BufferedInputStream(is);
      byte[] bytes = ArrayUtility.inputStreamToByteArray(bis);
    	if(is != null)
			{
    		try
    		{
          is.close();
        }
    		catch(Exception e) {}
			}

      return bytes;
    }
  	catch(ThreadDeath tdd)
		{
    	throw tdd;
		}
    catch(Throwable t)
    {
      throw new DataResourceException(t.getMessage(), t);
    }
  }
  
	/**
	 * Attempts to send the information (bytes) to the HTTP server.
	 *
	 * @param    String loginId
	 * @param    String password
	 * @param    String[] names
	 * @param    String[] values
	 * @param    int connectionTimeout - in milliseconds; 0 or less keeps the default timeout
	 * @return        InputStream
	 * @throws  DataResourceException
	 */
public InputStream doPostAsInputStream(String loginId, String password, String[] names, String[] values, int connectionTimeout) throws DataResourceException
{
  try
  {
    URL u = new URL(httpURL);
    URLConnection uc = u.openConnection();
    uc.setDoOutput(true);
    uc.setAllowUserInteraction(false);
    if(connectionTimeout > 0)
    {
      uc.setConnectTimeout(connectionTimeout);
    }

    //String properties need to be set AFTER the connection object is retrieved
    if(loginId != null && loginId.length() > 0)
    {
      if(password == null)
        password = "";
      String login = loginId + ":" + password;
      String encodedLogin = Base64Utility.encode(login.getBytes());
      uc.setRequestProperty("Authorization", "Basic " + encodedLogin);
    }

    uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    OutputStream os = uc.getOutputStream();
    BufferedOutputStream bos = new BufferedOutputStream(os);
    PrintWriter pw = new PrintWriter(bos);

    //write params into the request body
    if(names != null && names.length > 0)
    {
      for(int i=0; i < names.length; i++)
      {
        pw.print("&");
        pw.print(URLEncoder.encode(names[i]));
        pw.print("=");
        ArrayUtility.urlEncode(values[i], pw);
      }
    }
    pw.flush();
    pw.close();
    bos.close();

    InputStream is = uc.getInputStream();
    return is;
  }
  catch(ThreadDeath tdd)
  {
    throw tdd;
  }
  catch(Throwable t)
  {
    throw new DataResourceException(t.getMessage(), t);
  }
}

	/**
	 * Attempts to send the information (bytes) to the HTTP server.
	 *
	 * @param  String loginId
	 * @param  String password
	 * @param  String valueAndNameString is in the form of "&a=b&c=d&e=f"
   * @return byte[] The response from the server
	 * @throws DataResourceException
	 */
	public byte[] doPost(String loginId, String password, String valueAndNameString)
  	throws DataResourceException
	{
  	try
  	{
     	URL u = new URL (httpURL);
    	URLConnection uc = u.openConnection();
    	uc.setDoOutput(true);
    	uc.setAllowUserInteraction(false);

      //String properties need to be set AFTER the connection object is retrieved
      if( loginId != null && loginId.length() > 0 )
      {
        if (password == null)
          password = "";
        String login = loginId + ":" + password;
	      String encodedLogin = Base64Utility.encode(login.getBytes());
	      uc.setRequestProperty("Authorization", "Basic " + encodedLogin);
      }

	    uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    OutputStream os = uc.getOutputStream();
    	BufferedOutputStream bos = new BufferedOutputStream(os);
    	PrintWriter pw = new PrintWriter(bos);

    	//write params into the request body
      pw.print(valueAndNameString);
    	pw.flush();
    	pw.close();
    	bos.close();

      InputStream is = uc.getInputStream();
      BufferedInputStream bis = new BufferedInputStream(is);
			byte[] bytes = ArrayUtility.inputStreamToByteArray(bis);
    	bis.close();
			return bytes;
    }
  	catch(ThreadDeath tdd)
		{
    	throw tdd;
		}
    catch(Throwable t)
    {
      throw new DataResourceException(t.getMessage(), t);
    }
  }



	/**
	 * Attempts to receive a file.
	 *
   * @return byte[] The received bytes.
	 * @throws DataResourceException
   * 
	 */
  public byte[] doGet()
  	throws DataResourceException
	{
		return doGet(null, null);
	}

	/**
	 * Attempts to receive a file.
	 *
   * @return byte[] The received bytes.
	 * @throws DataResourceException
   * 
	 */
  public byte[] doGet( String loginId, String password )
  	throws DataResourceException
	{
	  return doGet( loginId, password, 0l );
 }

	/**
	 * Attempts to receive a file.
	 *
   * @return byte[] The received bytes.
	 * @throws DataResourceException
   * 
	 */
  public byte[] doGet( String loginId, String password, long startPosition )
  	throws DataResourceException
	{
	  return doGet( loginId, password, startPosition, 0 );
	}

	/**
	 * Attempts to receive a file.
	 *
   * @return byte[] The received bytes.
	 * @throws DataResourceException
   * 
	 */
  public byte[] doGet( String loginId, String password, long startPosition, int numberOfBytesToRead )
  	throws DataResourceException
	{
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    this.doGetToStream( loginId, password, startPosition, numberOfBytesToRead, baos );
    byte[] bs = baos.toByteArray();
    return bs;
  }

	/**
	 * Attempts to receive a file and write it to the given file.
	 *
   * @return long This is the number of bytes read.
	 * @throws DataResourceException
   * 
	 */
  public long doGetToFile( String loginId, String password, String destinationFileName, boolean extendIfAppend )
  	throws DataResourceException
	{
	  return this.doGetToFile( loginId, password, destinationFileName, extendIfAppend, 0 );
	}

	/**
	 * Attempts to receive a file and write it to the given file.
	 *
   * @return long This is the number of bytes read.
	 * @throws DataResourceException
   * 
	 */
  public long doGetToFile( String loginId, String password, String destinationFileName, boolean extendIfAppend, int numberOfBytesToRead )
  	throws DataResourceException
	{
    java.io.File f = new File(destinationFileName);
    long startPosition = 0;
    if( extendIfAppend && f.exists() && f.isFile() )
      startPosition = f.length();
	  long read = this.doGetToFile( loginId, password, startPosition, numberOfBytesToRead, destinationFileName, extendIfAppend );
	  return read;
	}
	/**
	 * Attempts to receive a file and write it to the given file.
	 *
   * @return long This is the number of bytes read.
	 * @throws DataResourceException
   * 
	 */
  public long doGetToFile( String loginId, String password, long startPosition, int numberOfBytesToRead, String destinationFileName, boolean extendIfAppend )
  	throws DataResourceException
	{
    FileOutputStream fos = null;
    try
    {
      fos = new FileOutputStream(destinationFileName, extendIfAppend);
    }
    catch(IOException ioe)
    {
      throw new DataResourceException(ioe.getMessage(), ioe);
    }
    BufferedOutputStream bos = new BufferedOutputStream( fos );
    try
    {
      return this.doGetToStream( loginId, password, startPosition, numberOfBytesToRead, bos );
    }
    finally
    {
      try
      {
        //makesure buffers are flushed first
        bos.flush();
        bos.close();
        fos.close();
      }
      catch( Exception e )
      {
        //do nothing
      }
    }
	}    
  
  /**
	 * Attempts to receive a file and write it to the given stream.
	 *
   * @return long This is the number of bytes read.
	 * @throws DataResourceException
   * 
	 */
  public long doGetToStream( String loginId, String password, long startPosition, int numberOfBytesToRead, OutputStream os )
  	throws DataResourceException
	{
  	try
  	{
     	URL u = new URL (httpURL);
    	URLConnection uc = u.openConnection();
    	uc.setDoOutput(true);
    	uc.setAllowUserInteraction(false);

      //String properties need to be set AFTER the connection object is retrieved
      if( loginId != null && loginId.length() > 0 )
      {
        if (password == null)
          password = "";
        String login = loginId + ":" + password;
	      String encodedLogin = Base64Utility.encode(login.getBytes());
	      uc.setRequestProperty("Authorization", "Basic " + encodedLogin);
      }
      if( startPosition > 0 )
      { 
        uc.setRequestProperty("Range","bytes=" + startPosition + "-" );
      }
      InputStream is = uc.getInputStream();
      try
      {
        if( startPosition > 0 && uc instanceof HttpURLConnection
        &&  ((HttpURLConnection)uc).getResponseCode() != HttpURLConnection.HTTP_PARTIAL )
        {
          //the server sent the whole body, so skip past the part already held
          is.skipNBytes( startPosition );
        }
        BufferedInputStream bis = new BufferedInputStream(is);

        if( numberOfBytesToRead > 0 )
        {
          return ArrayUtility.copyInputStream( bis, os, null, numberOfBytesToRead );
        }
        else
        {
          return ArrayUtility.copyInputStream( bis, os );
        }
      }
      finally
      {
        if( is != null )
        {
          try
          {
            is.close();
          }
  	    	catch(ThreadDeath tdd)
  	  		{
  	      	throw tdd;
  	  		}
          catch(Throwable t) { }
        }
      }
    }
  	catch(ThreadDeath tdd)
		{
    	throw tdd;
		}
    catch(IOException ioe)
    {
      String m = ioe.getMessage();
      if( m != null
      &&  m.toLowerCase().indexOf( "416 for URL".toLowerCase() ) >= 0
      )
      {
        throw new DataResourceException("Attempted to read past the max length of the remote file: '" + ioe.getMessage() + "'", ioe);
      }
      else
      {
        throw new DataResourceException(ioe.getMessage(), ioe);
      }
    }
    catch(Throwable t)
    {
      throw new DataResourceException(t.getMessage(), t);
    }
  }
  
	/**
	 * Attempts to send the information (bytes) to the HTTP server and writes
   * the response to the given stream.
	 *
	 * @param  String names
	 * @param  String values
	 * @param  OutputStream os
	 * @throws DataResourceException
	 */
	public void doPostOutputStream(String[] names, String[] values, OutputStream os)
  	throws DataResourceException
	{

    String str = getPostString(names, values);

    doPostOutputStream(str, os);
  }


	/**
	 * Attempts to send the information (bytes) to the HTTP server and writes
   * the response to the given stream.
	 *
	 * @param  String valueAndNameString is in the form of "&a=b&c=d&e=f"
	 * @param  OutputStream os is where the response is written
	 * @throws DataResourceException
	 */
	public void doPostOutputStream(String valueAndNameString, OutputStream os)
  	throws DataResourceException
	{
		doPostOutputStream(null, null, valueAndNameString, os);
	}

	/**
	 * Attempts to send the information (bytes) to the HTTP server.
	 *
	 * @param loginId
	 * @param password
	 * @param valueAndNameString is in the form of "&a=b&c=d&e=f"
	 * @param oswrite is where the response is written
	 * @throws DataResourceException
	 */
	public void doPostOutputStream(String loginId, String password, String valueAndNameString, OutputStream oswrite)
  	throws DataResourceException
	{
  	try
  	{
     	URL u = new URL (httpURL);
    	URLConnection uc = u.openConnection();
    	uc.setDoOutput(true);
    	uc.setAllowUserInteraction(false);

      //String properties need to be set AFTER the connection object is retrieved
      if( loginId != null && loginId.length() > 0 )
      {
        if (password == null)
          password = "";
        String login = loginId + ":" + password;
	      String encodedLogin = Base64Utility.encode(login.getBytes());
	      uc.setRequestProperty("Authorization", "Basic " + encodedLogin);
      }

	    uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    OutputStream os = uc.getOutputStream();
    	BufferedOutputStream bos = new BufferedOutputStream(os);
    	PrintWriter pw = new PrintWriter(bos);

    	//write params into the request body
      pw.print(valueAndNameString);
    	pw.flush();
    	pw.close();
    	bos.close();

      InputStream is = uc.getInputStream();
      BufferedInputStream bis = new BufferedInputStream(is);
      String[] ex = { "An error occurred on the server:" };
      ArrayUtility.copyInputStream(bis, oswrite, ex, 0L);
    	bis.close();
    }
  	catch(ThreadDeath tdd)
		{
    	throw tdd;
		}
    catch(Throwable t)
    {
      throw new DataResourceException(t.getMessage(), t);
    }
  }

	/**
	 * Attempts to send a file to the server.
	 *
	 * @throws DataResourceException
	 */
	public void sendFile(String str)
    throws DataResourceException
  {
  	if (str == null)
  		return;
  	byte [] val = str.getBytes();
    sendFile(val);
  }

	/**
	 * Attempts to send a file to the server.
	 *
	 * @throws DataResourceException
	 */
	public void sendFile(byte[] bytes)
    throws DataResourceException
  {
  	sendObject(bytes, false);
  }

	/**
	 * Attempts to send an object to the server.
	 *
	 * @throws DataResourceException
	 */
	public void sendObject(Serializable object)
    throws DataResourceException
  {
  	sendObject(object, true);
  }

	/**
	 * Attempts to send an object to the server, serialized first if sendAsJavaObject is true.
	 *
	 * @throws DataResourceException
	 */
	private void sendObject(Serializable object, boolean sendAsJavaObject)
    throws DataResourceException
  {
  	try
  	{
      int bufferSize = HyperTextTransferProtocol.MAX_BUFFER_SIZE;
      int bytesRead = 0;
      int bytesWritten = 0;

      byte[] bytes = null;
      if(sendAsJavaObject)
      	bytes = SerialUtility.serialize(object);
      else
      	bytes = (byte[])object;
      OutputStream os = null;
      InputStream is = null;

      String safeURL = makeSafe( httpURL );

      URL url = new URL(safeURL);
      URLConnection urlc = url.openConnection();
      urlc.setDoOutput(true);
      os = urlc.getOutputStream();
      BufferedOutputStream bos = new BufferedOutputStream(os);

      os = bos;

      while(true)
      {
      	int bytesToWrite = bytes.length;
      	if( bytesToWrite > bufferSize )
        	bytesToWrite = bufferSize;

      	if( bytesWritten + bytesToWrite > bytes.length )
	      		bytesToWrite = bytes.length - bytesWritten;

        bos.write(bytes, bytesWritten, bytesToWrite);
        bytesWritten += bytesToWrite;

        if( bytesWritten >= bytes.length )
      	{
          bos.flush();
          bos.close();
          os.close();
          urlc.getInputStream().close();
        	break;
      	}
      	bos.flush();
      }
    }
  	catch(UnknownHostException t)
  	{
    	throw new DataResourceException("Unable to find host: " + t.getMessage(), t);
  	}
  	catch(ThreadDeath tdd)
  	{
    	throw tdd;
  	}
  	catch(Throwable t)
    {
      throw new DataResourceException(t.getMessage(), t);
    }
  }

  //***Protocol implementation methods***//
	public boolean isValid()
	{
		synchronized(this)
		{

		}
		return false;
	}
	/**
	 * Close the service resource to this object.
	 */
  public void close()
  {
  }


	/*##############################*/
  /*## Code debugger section    ##*/
  /*##############################*/
  public static void main(String[] args)
  {
  	try
    {
    	String url = args[0];
    	String loginId = args[1];
      String password = args[2];
      String outputFile = args[3];

    	//create path to datastore
    	HyperTextTransferProtocol http = new HyperTextTransferProtocol(url, url);

      //receive file
      long bytes = http.doGetToFile(loginId, password, outputFile, true);
      System.out.print("Download complete.  Number of bytes read: " + String.valueOf(bytes));
    }
    catch(Throwable dre)
    {
    	dre.printStackTrace();
    }
  }

}
