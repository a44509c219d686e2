package com.brivolor.security;

import com.brivolor.data.IntValue;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.FileUtilityListenerInterface;
import com.brivolor.io.SerialUtility;
import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public final class EncryptionUtility
{

  public static final int decryptFile( String file , String password , boolean onlyEncFiles , boolean removeExt , 
		boolean outputProgress , boolean multipleThreads , boolean openAfter , boolean recursive , 
		FileUtilityListenerInterface lis , String headerPassword , boolean overrideEncryptedFileTimestamp , 
		final ArrayList outputFileNames , String overrideOutputPath ) 
		throws VetoException , DataResourceException
  {
	int count = 0; 
	final int threads = 16; 
  	File f = new File( file );
  	if( f.isDirectory() )
  	{
  	  File [] fs = f.listFiles();
	  if( multipleThreads && fs.length > threads )
	  {
	  	final IntValue iv = new IntValue( 0 );
		Thread [] tds = new Thread[threads]; 
		HashMap hm = new HashMap();
		for( int z = 0 ; z < tds.length ; ++z )
		{
		  if( lis != null && lis.isStopped() )
		  {
		    throw new VetoException( "Decryption aborted." );
		  }
		  if( lis != null && lis.isPaused() )
		  {
			while( true )
			{
	  		  try
			  { 
			    Thread.sleep(1000); 
			  }
			  catch( InterruptedException ie )
			  {
		  	    throw new DataResourceException( ie.getMessage() , ie ); 
			  }
			  
			  if( !lis.isPaused() )
			  { break; }
			  
			  if( lis.isStopped() )
  		      { throw new VetoException( "Decryption aborted." ); }
			}
		  }
		  // Each thread gets its own slice of the listing; the last one also takes the remainder.
		  final int pos = z;
		  final ArrayList mine = new ArrayList();
		  int recs = fs.length/tds.length;
		  int stop = (recs)*pos + recs;
		  if( z == tds.length - 1 && stop < fs.length )
		  { stop = fs.length; }
		  for( int x = ((recs)*pos) ; x < stop && x <= fs.length; ++x )
		  { if( !hm.containsKey( fs[x] )){ mine.add( fs[x] ); hm.put( fs[x] , fs ); } }
		  tds[z] = new Thread()
		  {
			public void run()
			{
			  int count = 0; 
			  File [] mz = (File[])(mine.toArray( new File[0] ));
			  for( int i = 0 ; i < mz.length ; ++i )
			  {
			    if( lis != null && lis.isStopped() )
				{
			      return;
				}
			    if( lis != null && lis.isPaused() )
			    {
				  while( true )
				  {
		  			try
					{ 
			      	  Thread.sleep(1000); 
					}
					catch( InterruptedException ie )
					{
		  			  return; 
					}
			  
					if( !lis.isPaused() )
					{ break; }
					
					  if( lis.isStopped() )
  				      { return; }
				  }
			    }
			    try
			    {
				  FileInputStream is = null;
				  if( mz[i].isDirectory() && mz[i].exists() )
				  {
					if( recursive )
					{
					  File [] subs = mz[i].listFiles();
					  if( subs != null )
					  {
				        for( int subIndex = 0 ; subIndex < subs.length ; ++subIndex )
					    {
			              if( lis != null && lis.isStopped() )
						  {
			                return;
						  }
			              if( lis != null && lis.isPaused() )
			              {
						    while( true )
						    {
		  					  try
							  { 
			      				Thread.sleep(1000); 
							  }
							  catch( InterruptedException ie )
							  {
		  						return; 
							  }
			  
							  if( !lis.isPaused() )
							  { break; }
							
					  		  if( lis.isStopped() )
  				      		  { return; }
						    }
			              }
					      int rcount = decryptFile( subs[subIndex].getCanonicalPath() , password , onlyEncFiles , 
						  	removeExt , outputProgress , false , openAfter , recursive , lis , 
							headerPassword , overrideEncryptedFileTimestamp , outputFileNames , 
							overrideOutputPath );
					      count += rcount;
					      synchronized( iv )
						  { 
					        int v = iv.getValue();
					        v += rcount;
					        iv.setValue( v ); 
						  }
					    }
					  }
					}
				  }
				  else if( mz[i].exists() && 
				  	( (!onlyEncFiles) || (onlyEncFiles && mz[i].getName().toLowerCase().endsWith( ".esenc")) ))
				  {
				  	try
					{
					  long fd = mz[i].lastModified();
				  	  is = new FileInputStream( mz[i] );
				  	  BufferedInputStream bis = new BufferedInputStream( is );
					  try
					  {
					  	String fn = mz[i].getCanonicalPath();
						if( removeExt && mz[i].getName().toLowerCase().endsWith( ".esenc") )
						{
						  File par = mz[i].getParentFile(); 
						  String parPath = null; 
						  if( par == null )
						  {
						  	parPath = FileUtility.getWorkingDirectory();
						  }
						  else
						  {
						  	parPath = par.getCanonicalPath();
						  }
						  fn = parPath + File.separator + 
						    mz[i].getName().substring( 0 , mz[i].getName().length() - ( ".esenc").length() );
						}
						if( overrideOutputPath != null && overrideOutputPath.length() > 0 )
						{
						  File nf = new File( fn );
						  String nn = nf.getName();
						  fn = overrideOutputPath + File.separator + nn;
						}
					  	FileOutputStream fos = new FileOutputStream( fn );
					  	BufferedOutputStream bos = new BufferedOutputStream( fos );
					  	try
						{
					  	  decryptDataToStream( bis , bos , password , 
							0 , headerPassword );
						  synchronized( outputFileNames )
						  { outputFileNames.add( fn ); }
					  	}
					  	finally
					  	{
					  	  try
						  { bos.close(); }
						  catch( ThreadDeath tdd )
						  { throw tdd; }
						  catch( Throwable t )
						  {}
					  	  try
						  { fos.close(); }
						  catch( ThreadDeath tdd )
						  { throw tdd; }
						  catch( Throwable t )
						  {}
					  	}
						if( overrideEncryptedFileTimestamp )
						{ new File( fn ).setLastModified( fd ); }
					  	if( outputProgress )
  					  	{
  						  System.out.println( "Decrypted '"+mz[i].getCanonicalPath()+"'." );
  					  	}
						if( openAfter )
						{
						  Desktop.getDesktop().open( new File( fn ) );
						}
				      	synchronized( iv )
					  	{ 
					      int v = iv.getValue();
					      ++v;
					      iv.setValue( v ); 
					  	}
					  }
	      	  		  catch( IOException ioe )
					  {
		    		    throw new DataResourceException( ioe.getMessage() , ioe ); 
     		  		  }
				  	}
    			  	catch( FileNotFoundException fe )
				  	{
        		  	  throw new DataResourceException( fe.getMessage() , fe ); 
				  	}
				  	finally
				  	{
		        	  try
					  { is.close(); }
					  catch( ThreadDeath tdd )
					  { throw tdd; }
					  catch( Throwable t )
					  {}
					}
				  }
			    }
			    catch( ThreadDeath tdd )
			    {
			      throw tdd;
			    }
			    catch( Throwable t )
			    {
				  try
				  {
			        System.out.println( "Error decrypting '"+mz[i].getCanonicalPath()+"'" );
				  }
				  catch( IOException ioe ){}
			      t.printStackTrace();
			    }
			  }
			}
		  };
		}
	    for( int z = 0 ; z < tds.length ; ++z )
		{
		  tds[z].start();
		}
		while( true )
		{
		  int tc = 0;
		  for( int z = 0 ; z < tds.length ; ++z )
	      { if( !tds[z].isAlive() ){ ++tc; } }
		  if( tc == tds.length )
		  { break; }
		  try
		  {
		    Thread.sleep( 100 );
		  }
		  catch( InterruptedException ie )
		  {
			throw new DataResourceException( ie.getMessage() , ie ); 
		  }
		}
		return iv.getValue();
	  }
	  for( int i = 0 ; i < fs.length ; ++i )
	  {
        if( lis != null && lis.isStopped() )
	    {
          throw new VetoException( "Decryption aborted." );
	    }
	    if( lis != null && lis.isPaused() )
	    {
		  while( true )
		  {
  	        try
	        { 
	          Thread.sleep(1000); 
	        }
		    catch( InterruptedException ie )
  	        {
     	      throw new DataResourceException( ie.getMessage() , ie ); 
		    }
  	  
		    if( !lis.isPaused() )
		    { break; }
			  
			if( lis.isStopped() )
  	        { throw new VetoException( "Decryption aborted." ); }
		  }
	    }
	  	try
		{
		  FileInputStream is = null;
		  if( fs[i].isDirectory() && fs[i].exists() )
		  {
		  	if( recursive )
		  	{
			  File [] subs = fs[i].listFiles();
			  if( subs != null )
			  {
		        for( int subIndex = 0 ; subIndex < subs.length ; ++subIndex )
		        {
                  if( lis != null && lis.isStopped() )
			      {
                    throw new VetoException( "Decryption aborted." );
			      }
                  if( lis != null && lis.isPaused() )
                  {
 	                while( true )
 	                {
						Thread.sleep(1000); 
  		  	
						if( !lis.isPaused() )
						{ break; }
			  			
  	 	                if( lis.isStopped() )
 	                    { throw new IOException( "Decryption aborted." ); }
 		 			}
	              }
		          count += decryptFile( subs[subIndex].getCanonicalPath() , password , onlyEncFiles , 
				  	removeExt , outputProgress , multipleThreads , openAfter , recursive , lis , headerPassword , 
					overrideEncryptedFileTimestamp , outputFileNames , overrideOutputPath );
		        }
			  }
		  	}
		  }
		  else if( fs[i].exists() && 
		  	( (!onlyEncFiles) || (onlyEncFiles && fs[i].getName().toLowerCase().endsWith( ".esenc")) ))
		  {
		  	  try
			  {
				long fd = fs[i].lastModified();
			  	is = new FileInputStream( fs[i] );
			  	BufferedInputStream bis = new BufferedInputStream( is );
			  	try
			  	{
			  	  String fn = fs[i].getCanonicalPath();
				  if( removeExt && fs[i].getName().toLowerCase().endsWith( ".esenc") )
				  {
					File par = fs[i].getParentFile(); 
					String parPath = null; 
					if( par == null )
					{
					  parPath = FileUtility.getWorkingDirectory();
					}
					else
					{
					  parPath = par.getCanonicalPath();
					}
					fn = parPath + File.separator + 
					  fs[i].getName().substring( 0 , fs[i].getName().length() - ( ".esenc").length() );
				  }
				if( overrideOutputPath != null && overrideOutputPath.length() > 0 )
				{
				  File nf = new File( fn );
				  String nn = nf.getName();
				  fn = overrideOutputPath + File.separator + nn;
				}
			  	  FileOutputStream fos = new FileOutputStream( fn );
			  	  BufferedOutputStream bos = new BufferedOutputStream( fos );
			  	  try
			  	  {
			  	    decryptDataToStream( bis , bos , password , 
					  0 , headerPassword );
			  		  synchronized( outputFileNames )
			  		  { outputFileNames.add( fn ); }
			  	  }
			  	  finally
			  	  {
			  	    try
					{ bos.close(); }
					catch( ThreadDeath tdd )
					{ throw tdd; }
					catch( Throwable t )
					{}
			  	    try
					{ fos.close(); }
					catch( ThreadDeath tdd )
					{ throw tdd; }
					catch( Throwable t )
					{}
			  	  }
				if( overrideEncryptedFileTimestamp )
				{ new File( fn ).setLastModified( fd ); }
			  	  if( outputProgress )
			  	  {
			  		System.out.println( "Decrypted '"+fs[i].getCanonicalPath()+"'." );
			  	  }
				if( openAfter )
				{
				  Desktop.getDesktop().open( new File( fn ) );
				}
			  	}
	      		catch( IOException ioe )
			  	{
		    	  throw new DataResourceException( ioe.getMessage() , ioe ); 
     		  	}
			  }
    		  catch( FileNotFoundException fe )
			  {
        		throw new DataResourceException( fe.getMessage() , fe ); 
			  }
			  finally
			  {
		          try
		 	      { is.close(); }
		          catch( ThreadDeath tdd )
		          { throw tdd; }
		          catch( Throwable t )
		          {}
		      }
		  	  ++count;
		  }
		}
		catch( ThreadDeath tdd )
		{
		  throw tdd;
		}
		catch( InterruptedException ie )
		{
	      throw new DataResourceException( "Decryption thread interruped: " + ie.getMessage() , ie ); 
		}
		catch( Throwable t )
		{
		  try
		  {
		    System.out.println( "Error decrypting '"+fs[i].getCanonicalPath()+"'" );
		  }
		  catch( IOException ioe ){}
		  t.printStackTrace();
		}
	  }
  	}
	else
	{
	  FileInputStream is = null;
	  String n = f.getName();
	  boolean end = n.toLowerCase().endsWith( ".esenc");
	  if( f.exists() && 
	  	( (!onlyEncFiles) || (onlyEncFiles && end) ))
	  {
	  	  try
		  {
	  	    is = new FileInputStream( f );
			long fd = f.lastModified();
	  	    BufferedInputStream bis = new BufferedInputStream( is );
	  	    try
			{
		  	  String fn = f.getCanonicalPath();
			  if( removeExt && f.getName().toLowerCase().endsWith( ".esenc") )
			  {
				File par = f.getParentFile(); 
				String parPath = null; 
				if( par == null )
				{
				  parPath = FileUtility.getWorkingDirectory();
				}
				else
				{
				  parPath = par.getCanonicalPath();
				}
				fn = parPath + File.separator + 
				  f.getName().substring( 0 , f.getName().length() - ( ".esenc").length() );
			  }
				if( overrideOutputPath != null && overrideOutputPath.length() > 0 )
				{
				  File nf = new File( fn );
				  String nn = nf.getName();
				  fn = overrideOutputPath + File.separator + nn;
				}
		  	  FileOutputStream fos = new FileOutputStream( fn );
		  	  BufferedOutputStream bos = null;
		  	  try
		  	  {
		  	    bos = new BufferedOutputStream( fos );
		  	    decryptDataToStream( bis , bos , password , 
				  0 , headerPassword );
					synchronized( outputFileNames )
					{ outputFileNames.add( fn ); }
		  	  }
			  catch( DataResourceException ex )
			  {
			    String m = ex.getMessage();
				if( m != null && m.toLowerCase().indexOf( "not properly padded") >= 0 )
				{
		  		  if( bos != null )
				  {
		  			bos.close();
          			bos = null;
		  		  }
		  		  if( fos != null )
				  {
		  			fos.close();
          			fos = null;
		  		  }
		          try
				  {
            		FileUtility.delete( fn , false , false );
		  		  }
		  		  catch( Exception e)
				  {}
				  throw new DataResourceException( 
				  	"The provided password is either incorrect, or the file is corrupted." , ex );
				}
			  }
		  	  finally
		  	  {
		  	    try
				{ if( bos != null ){ bos.close(); } }
				catch( ThreadDeath tdd )
				{ throw tdd; }
				catch( Throwable t )
				{}
		  	    try
				{ if( fos != null ){ fos.close(); } }
				catch( ThreadDeath tdd )
				{ throw tdd; }
				catch( Throwable t )
				{}
		  	  }
			if( overrideEncryptedFileTimestamp )
			{ new File( fn ).setLastModified( fd ); }
		  	  if( outputProgress )
		  	  {
		  		System.out.println( "Decrypted '"+f.getCanonicalPath()+"'." );
		  	  }
			if( openAfter )
			{
				Desktop.getDesktop().open( new File( fn ) );
			}
			}
      		catch( IOException ioe )
		  	{
	    	  throw new DataResourceException( ioe.getMessage() , ioe ); 
     	  	}
	  	  }
    	  catch( FileNotFoundException fe )
		  {
           	throw new DataResourceException( fe.getMessage() , fe ); 
		  }
		  finally
		  {
	        try
	 	    { is.close(); }
	        catch( ThreadDeath tdd )
	        { throw tdd; }
	        catch( Throwable t )
	        {}
	  	  }
	  	  ++count;
	  }
  	}
	return count;
  }
  

  public static final SelfDecrypter encrypt( byte [] bytes ) throws DataResourceException
  {
  	if( bytes == null )
	{ return null; }
  	byte [] enc = encryptDataWeak( bytes );
  	return new SelfDecrypter( enc );
  }
  
  

  public static final SelfDecrypter encrypt( Serializable object ) throws DataResourceException
  {
  	try
	{ 
      byte [] so = SerialUtility.serialize( object );
	  return encrypt( so );
	}
	catch( DataResourceException des )
	{
	  throw des;
	}
	catch( ThreadDeath tdd )
	{
	  throw tdd;
	}
    catch( Throwable t )
    { 
      throw new DataResourceException( t.getMessage() , t ); 
    }
  }
  
  

  public static final byte [] decryptWeak( byte [] bytes ) throws DataResourceException
  {
    return encryptDataWeak( bytes );
  }
  
  

  public static byte [] decrypt( SelfDecrypter encryptedObject )
  	throws IOException , NullPointerException , DataResourceException
  {
  	return encryptedObject.decryptSelf();
  }
  
  
  
  public static int getMaxEncryptionBits() throws DataResourceException
  {
  	byte [] res = null; 
	int bytes = 32; // 256 bit.
	try
	{
  	  res = encryptData( "test".getBytes() , "test" , bytes );
	  if( res != null && res.length > 0 )
	  { return bytes*8; }
	}
	catch( ThreadDeath tdd )
	{
	  throw tdd;
	}
	catch( Throwable t )
	{
	  // 256 bit not allowed.
	}
	bytes = 16; // 128 bit.
	try
	{
  	  res = encryptData( "test".getBytes() , "test" , bytes );
	  if( res != null && res.length > 0 )
	  { return bytes*8; }
	}
	catch( ThreadDeath tdd )
	{
	  throw tdd;
	}
	catch( Throwable t )
	{
	  // 128 bit not allowed.
	}
	return 0;
  }
  
  

  public static Serializable decryptAsObject( SelfDecrypter encryptedObject )
  	throws DataResourceException
  {
  	try
	{
  	  byte [] ba = encryptedObject.decryptSelf();
	  return SerialUtility.deserialize( ba );
	}
	catch( DataResourceException des )
	{
	  throw des;
	}
	catch( ThreadDeath tdd )
	{
	  throw tdd;
	}
    catch( Throwable t )
    { 
      throw new DataResourceException( t.getMessage() , t ); 
    }
  }
  
  
  
  private static boolean isOtherRunning( String mode , String sessionDirectory , long expireTime )
	throws DataResourceException
  {
  	if( expireTime <= 0 )
	{ return false; }
  	String fp = sessionDirectory + File.separator + mode + "modal.estmp";
	File f = new File( fp );
	if( f.exists() )
	{
	  long fileMod = f.lastModified();
	  long now = System.currentTimeMillis();
	  if( now >= (fileMod+expireTime) )
	  {
		// Expired.
	    try
	    {
	      FileUtility.delete( f , false , false );
	    }
	    catch( ThreadDeath death )
	    {
		  // Do nothing.
	    }
		catch( Throwable t )
		{}
	    return false;
	  }
	  // Still running.
	  return true;
	}
	return false;
  }
  
  
  
  private static boolean writeModal( String mode , String sessionDirectory ) throws DataResourceException
  {
  	String fp = sessionDirectory + File.separator + mode + "modal.estmp";
	File f = new File( fp );
	byte [] bs = " ".getBytes();
	if( !f.exists() )
	{
  	  try
	  {
    	FileUtility.write( f , bs );
	  }
      catch( IOException e )
      {
	    return false;
      }
	  return true;
	}
	return false;
  }
  
  
  
  private static boolean removeModal( String mode , String sessionDirectory ) throws DataResourceException
  {
  	String fp = sessionDirectory + File.separator + mode + "modal.estmp";
	File f = new File( fp );
	if( f.exists() )
	{
  	  try
	  {
    	FileUtility.delete( f , false , false );
	  }
      catch( IOException e )
      {
	    return false;
      }
	  return true;
	}
	return false;
  }
  
  
  
  public static void removeExpiredSessions( String sessionDirectory , long expireTime )
	throws DataResourceException
  {
  	String mode = "encrypt";
  	String fp = sessionDirectory + File.separator + mode + ".estmp";
	File f = new File( fp );
	if( f.exists() )
	{
	  long fileMod = f.lastModified();
	  long now = System.currentTimeMillis();
	  if( expireTime <= 0 || now >= (fileMod+expireTime) )
	  {
		// Expired.
	    try
	    {
	      FileUtility.shred( f );
	    }
	    catch( IOException e )
		{}
	  }
	}
  	mode = "decrypt";
  	fp = sessionDirectory + File.separator + mode + ".estmp";
	f = new File( fp );
	if( f.exists() )
	{
	  long fileMod = f.lastModified();
	  long now = System.currentTimeMillis();
	  if( expireTime <= 0 || now >= (fileMod+expireTime) )
	  {
		// Expired.
	    try
	    {
	      FileUtility.shred( f );
	    }
	    catch( IOException e )
		{}
	  }
	}
  }
  
  
  
  private static boolean removeSession( String mode , String sessionDirectory )
	throws DataResourceException
  {
  	String fp = sessionDirectory + File.separator + mode + ".estmp";
	File f = new File( fp );
	if( f.exists() )
	{
  	  try
	  {
	    FileUtility.shred( f );
	  }
      catch( IOException e )
      {
	    return false;
      }
	  return true;
	}
	return false;
  }

}
