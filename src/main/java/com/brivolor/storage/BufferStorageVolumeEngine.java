package com.brivolor.storage;

import com.brivolor.data.GUIDId;
import com.brivolor.data.IntValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.WrapperByteArrayOutputStream;
import com.brivolor.io.xml.XMLUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This volume engine uses files to store the data in. The stored files
 * are tracked in a buffer map and kept within the buffer quota.
 * 
 */
public class BufferStorageVolumeEngine extends OperatingSystemVolumeEngine 
{
	
	public static final transient String DEFAULT_NAME = "Operating System Default Volume Engine";

	/**
	 * XMLEncoder constructor
	 */
	public BufferStorageVolumeEngine() 
	{
		super();
	}

	/**
	 * BufferStorageVolumeEngine constructor.
	 * @param name
	 * @exception InitializeException
	 */
	public BufferStorageVolumeEngine(java.lang.String name) throws InitializeException 
	{
		super(name);
	}

	/**
	 * BufferStorageVolumeEngine constructor.
	 * @param name
	 * @param xml
	 * @exception InitializeException
	 */
	public BufferStorageVolumeEngine(java.lang.String name, java.lang.String xml) throws InitializeException 
	{
		super(name, xml);
	}

	/**
	 * BufferStorageVolumeEngine constructor.
	 * @param name
	 * @param initializer
	 * @exception InitializeException
	 */
	public BufferStorageVolumeEngine(java.lang.String name, com.brivolor.distributed.NetworkEngineInitializer initializer) throws InitializeException 
	{
		super(name, initializer);
	}

	private HashMap bufferMap;
	
	
	/**
	 * This method allows initialization functionality to be added to subclasses.
	 */
	protected void initializeCallback() throws InitializeException
	{
		super.initializeCallback();
		
		//try to read in the existing buffer.map file
		File map = new File(getMountName() + File.separator + "buffer.map");
		
		if ( map.exists() == true && map.isFile() == true )
		{
			try
			{
				this.bufferMap = (HashMap) FileUtility.readObject(map);
				return;
			}
			catch (ClassNotFoundException cnfe)
			{
				throw new InitializeException(cnfe.getMessage(), cnfe);
			}
			catch (IOException ioe)
			{
				throw new InitializeException(ioe.getMessage(), ioe);
			}
		}
		
		//the buffer.map file wasn't found, look for the temporary buffer.map file.
		map = new File(getMountName() + File.separator + "buffer.map.tmp");
		
		if ( map.exists() == true && map.isFile() == true )
		{
			try
			{
				this.bufferMap = (HashMap) FileUtility.readObject(map);
				return;
			}
			catch (ClassNotFoundException cnfe)
			{
				throw new InitializeException(cnfe.getMessage(), cnfe);
			}
			catch (IOException ioe)
			{
				//fall back to a newly created buffer map
			}
			
		}
		
		//use default data
		this.bufferMap = new HashMap();
		this.createBufferMap(this.bufferMap);
	}
	
	/**
	 * If the buffer map file was deleted, this method will recreate the file
	 * using the directory structure in the volume engine.
	 * 
	 * @param bufferMap
	 * @throws InitializeException
	 */
	private void createBufferMap(HashMap bufferMap) throws InitializeException
	{
		synchronized(bufferMap)
		{
			// The size is reset and written first so a usable map file exists even if the
			// directory scan below fails.
			bufferMap.put("size", "0");
			
			try
			{
				this.writeBufferMap();
			}
			catch (ThreadDeath threadDeath)
			{
				throw threadDeath;
			}
			catch (Throwable t)
			{
				throw new InitializeException(t.getMessage(), t);
			}
		    
		}
		
		/**
		 * Now let's reconstruct the buffer map from the physical file structure.
		 */
		File[] fs = null;
		
		String md = this.getMountName();
		
		try
		{
			File mountDir = new File(md);
			fs = FileUtility.getFiles(mountDir, (byte) 0, true);
			
			if (fs != null && fs.length > 0)
			{
				long totalSize = 0;
				
				ArrayList files = new ArrayList();
				
				for ( int i = 0; i < fs.length; i++ )
				{
					bufferMap.put("files", files);
					
					String name = fs[i].getName();

					// Only names of 36 characters, the length of a UUID string, count as stored
					// files; lock, tmp and writing files are skipped.
					if (name != null && name.length() == 36) //its a GUID/UUID
					{
						String[] al = new String[3]; //path, id, size

						File par = fs[i].getParentFile();
						String path = "";
						
						// The path is rebuilt from the mount directory down; for example,
						// mount/a/b/<id> gives "a" + separator + "b".
						while ( par != null && par.equals(mountDir) == false )
						{
							String s = par.getName();
							
							if (path.length() > 0)
							{
								s += File.separator;
							}
							
							path = s + path;
							par = par.getParentFile();
						}
						
						al[0] = path;
						al[1] = name;
						
						long size = fs[i].length();
						
						totalSize += size;
						
						al[2] = String.valueOf(size);
						
						files.add(al);
					}
				}
				if (files.size() > 0)
				{
					try
					{
						bufferMap.put("size", String.valueOf(totalSize));
						
						this.writeBufferMap();
					}
					catch (ThreadDeath threadDeath)
					{
						throw threadDeath;
					}
					catch (Throwable t)
					{
						throw new InitializeException(t.getMessage(), t);
					}
				}
			}
		}
		catch (ThreadDeath threadDeath)
		{
			throw threadDeath;
		}
		catch (Throwable t)
		{
			this.log("Warning: Could not fill the newly created buffer.map file using mount directory '" + md + "': " + t.getMessage());
		}
	}
	
	/**
	 * Write the bufferMap object to disk.
	 * 
	 * @throws DataResourceException
	 */
	private void writeBufferMap() throws DataResourceException
	{
		if (this.bufferMap != null)
		{
			String path = this.getMountName() + File.separator + "buffer.map";
			
			synchronized(this.bufferMap)
			{
				// When a map file exists, it is replaced through ".tmp" so a crash leaves either
				// the old map or the temp copy for initializeCallback to load.
				if (new File(path).exists() == true)
				{
					try
					{
						FileUtility.write(path + ".tmp", bufferMap);
					}
					catch (IOException ioe)
					{
						throw new DataResourceException(ioe.getMessage(), ioe);
					}
					
					try
					{
						FileUtility.delete(path, false, false);
						
						FileUtility.move(path + ".tmp", path);
					}
					catch (ThreadDeath threadDeath)
					{
						throw threadDeath;
					}
					catch (Throwable t)
					{
						throw new DataResourceException("Couldn't update the buffer map file '" + path + "' for '" + this.getName(false) + "': " + t.getMessage(), t);
					}
				}
				else
				{
					try
					{
						FileUtility.write(path, bufferMap);
					}
					catch (IOException ioe)
					{
						throw new DataResourceException(ioe.getMessage(), ioe);
					}
				}
			}
		}
	}
	
	/**
	 * Set the bufferQuota. The bufferQuota denotes the amount of space
	 * that is allowed to be stored for this engine.
	 * @param value
	 */
	public void setBufferQuota(long value) 
	{
		((BufferStorageVolumeEngineInitializer) this.getProperties()).setBufferQuota(value);
	}
	/**
	 * Get the bufferQuota. The bufferQuota denotes the amount of space
	 * that is allowed to be stored for this engine.
	 * @return long
	 */
	public long getBufferQuota() 
	{
		return ((BufferStorageVolumeEngineInitializer) this.getProperties()).getBufferQuota();
	}
	
	/**
	 * Obtain bytes of a file.
	 * @param id
	 * @return byte[]
	 * @exception DataResourceException
	 */
	public final byte[] getBytes(String path, com.brivolor.data.Id id) throws DataResourceException 
	{
		return this.getBytes(path, id, 0);
	}
	
	/**
	 * Obtain bytes of a file.
	 * @param id
	 * @return byte[]
	 * @exception DataResourceException
	 */
	public final byte[] getBytes(String path, com.brivolor.data.Id id, long maxBytesToRead) throws DataResourceException 
	{
		return this.getBytes(path, id, maxBytesToRead, 0);
	}
	
	/**
	 * Obtain bytes of a file.
	 * @param id
	 * @return byte[]
	 * @exception DataResourceException
	 */
	public final byte[] getBytes(String path, com.brivolor.data.Id id, long maxBytesToRead, long startPosition) throws DataResourceException 
	{
		if (id == null)
		{
			throw new DataResourceException("A valid id must be supplied to obtain bytes.");
		}
		
		byte[] bytes = null;

		String mountName = this.getExpandedMountName();
		
		if (mountName == null)
		{
			throw new DataResourceException("A mount name must be set in the BufferStorageVolumeEngine.");
		}
		
		java.io.OutputStream os = null;
		
		WrapperByteArrayOutputStream wa = null;
		
		String newPath = path;
		
		if (newPath == null)
		{
			//replace null with an empty string
			newPath = "";
		}
		
		try
		{
			String filePath = this.getFullPath(newPath, id);

			if ( new File(filePath).exists() == true )
			{
				//this is the local file retrieval section
				try
				{
					//check to see if ActiveThread set
					ActiveThread at = EngineRegistry.getActiveThread();
					
					if (at != null)
					{
						os = at.getOutputStream();
						
						if (os != null)
						{
							wa = new WrapperByteArrayOutputStream(os);
						}
					}
					
					if (wa != null)
					{
						int buffer = 1024 * 1024;
						
						// Streamed reads use a chunk of at most 1 MiB (1048576 bytes); a smaller
						// positive limit becomes the chunk size, so 4096 reads one 4096-byte
						// chunk.
						if (maxBytesToRead > 0 && maxBytesToRead <= buffer)
						{
							bytes = FileUtility.read(new File(filePath), (int) maxBytesToRead, maxBytesToRead, startPosition, wa);
						}
						else
						{
							bytes = FileUtility.read(new File(filePath), buffer, maxBytesToRead, startPosition, wa);
						}
					}
					else
					{
						if (maxBytesToRead > 0)
						{
							bytes = FileUtility.read(filePath, maxBytesToRead, startPosition);
						}
						else
						{
							bytes = FileUtility.read(filePath, 0L, startPosition);
						}
					}
					
					return bytes;
				}
				catch (IOException ioe)
				{
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
			}
		}
		catch (DataResourceException dre)
		{
			if (os != null)
			{
				String msg = BaseException.getStringFromThrowable(dre);
				
				// If msg is null the second test throws a NullPointerException; otherwise a client
				// disconnect is rethrown without trying the replicas, because retrying can't reach
				// a closed stream.
				if ((msg != null && msg.indexOf("ClientAbortException") >= 0) || msg.indexOf("Connection reset by peer") >= 0) //don't failover if its simply a client abort exception.
				{
					throw dre; //connection was disconnected by the client, DO NOT failover to the replicated volume engines.
				}
			}
			
			//conditionally continue onto any replicated volume engines if this volume engine doesn't have the file
			if (super.getReplicatedVolumeEngineCount() > 0)
			{
				try
				{
					//check to see if ActiveThread set
					ActiveThread at = EngineRegistry.getActiveThread();
					
					if (at != null)
					{
						os = at.getOutputStream();
						
						if (os != null)
						{
							wa = new WrapperByteArrayOutputStream(os);
							
							//set the new OutputStream
							at.setOutputStream(wa);
						}
					}
					
					bytes = super.getReplicatedBytes(path, id, maxBytesToRead, startPosition);

					if (bytes != null && bytes.length > 0)
					{
						// Only full reads (maxBytesToRead of zero or less) are cached from
						// replicas, so a ranged read never leaves a partial file in the buffer.
						if (maxBytesToRead <= 0)
						{
							//don't add the file to the buffer if its only been partially read
							this.addToBuffer(newPath, id, bytes, false, false);
						}
							
						if (os != null)
						{
							//reset the original OutputStream
							at.setOutputStream(os);
						}
					}
					
					return bytes;
				}
				catch (ThreadDeath threadDeath)
				{
					throw threadDeath;
				}
				catch (Throwable replicaError)
				{
					//it seems that no volume engines have the file
					throw dre;
				}
			}
			else
			{
				//just throw the DataResourceException
				//this indicates that either this volume engine doesn't have the file
				//or there are no replicated volume engines.
				throw dre;
			}
		}
		
		//conditionally continue onto any replicated volume engines if this volume engine doesn't have the file
		if (super.getReplicatedVolumeEngineCount() > 0)
		{
			try
			{
				//check to see if ActiveThread set
				ActiveThread at = EngineRegistry.getActiveThread();
				
				if (at != null)
				{
					os = at.getOutputStream();
					
					if (os != null)
					{
						wa = new WrapperByteArrayOutputStream(os);
						
						//set the new OutputStream
						at.setOutputStream(wa);
					}
				}
				
				bytes = super.getReplicatedBytes(path, id, maxBytesToRead, startPosition);

				if (bytes != null && bytes.length > 0)
				{
					if (maxBytesToRead <= 0)
					{
						//don't add the file to the buffer if its only been partially read
						this.addToBuffer(newPath, id, bytes, false, false);
					}
					
					if (os != null)
					{
						//reset the original OutputStream
						at.setOutputStream(os);
					}
				}
				
				return bytes;
			}
			catch (ThreadDeath threadDeath)
			{
				throw threadDeath;
			}
			catch (Throwable replicaError)
			{
				//it seems that no volume engines have the file
				throw new DataResourceException("The file with id '" + id + "' and path '" + path + "' doesn't exist in the buffer and couldn't be retrieved from the replicated volume engines: " + replicaError.getMessage(), replicaError);
			}
		}
		
		throw new DataResourceException("The file with id '" + id + "' and path '" + path + "' doesn't exist in the buffer and there are no replicated volume engines set.");
	}
	
	private String getBufferMapSize()
	{
		String size = (String) this.bufferMap.get("size");
		
		return size;
	}
	
	private ArrayList getBufferMapFiles()
	{
		ArrayList files = (ArrayList) this.bufferMap.get("files");
		
		return files;
	}
	
	/**
	 * Remove files as long as the used buffer space exceeds the quota.
	 * Files whose replication isn't confirmed are kept and their replication
	 * is restarted.
	 *  
	 * @param savepath
	 * @param saveid
	 * @param quota
	 * @param addedSize
	 * @return long - usedSpace
	 * @throws DataResourceException
	 */
	private long removeToQuota(String savepath, String saveid, long quota, long addedSize) throws DataResourceException
	{
		long usedSpace = 0;
		ArrayList files = null;
		
		//check to see if the same file exists
		String fp = this.getMountName() + File.separator + savepath + File.separator + saveid;
		
		//first, remove and replace the old id file if it exists
		if (new File(fp).exists())
		{
			File comp = new File(this.getMountName() + File.separator + savepath);
			
			usedSpace = this.getUsedBufferSpace();
			
			files = this.getBufferMapFiles();
			
			if (files != null && files.size() > 0)
			{
				for ( int counter = 0; counter < files.size(); counter++ )
				{
					String[] old = (String[]) files.get(counter);
					
					String id = old[1];
					
					if (id.equals(saveid))
					{
						String path = old[0];
						
						String tmpfp = this.getMountName() + File.separator + path;
						
						File tmpf = new File(tmpfp);
						
						// Paths are compared as absolute paths, so "a/b" and "a/b/" count as the
						// same directory.
						if (tmpf.getAbsolutePath().equals(comp.getAbsolutePath()))
						{
							String size = old[2];
							
							long ss = Long.valueOf(size);
							
							usedSpace -= ss;
							
							bufferMap.put("size", String.valueOf(usedSpace) );
							
							files.remove(counter);
							
							// Only the first match is removed; the code assumes one entry per path
							// and id.
							break; //there can only be one
						}
					}
				}
			}
		}
		
		//continue only if addedSize is less than quota
		if (addedSize > 0 && addedSize < quota)
		{
			ArrayList paths = new ArrayList();
			ArrayList ids = new ArrayList();
			ArrayList fullPaths = new ArrayList();
			boolean checkReplicationRestart = false;
			
			if (files == null)
			{
				usedSpace = this.getUsedBufferSpace();
				
				files = this.getBufferMapFiles();
			}
			
			if (files != null && files.size() > 0)
			{
				int counter = 0;
				
				// Files are evicted in list order, which is insertion order, so the oldest entries
				// go first until the new size fits the quota.
				while ( counter < files.size() && addedSize + usedSpace > quota )
				{
					String[] old = (String[]) files.get(counter);
					String path = old[0];
					String id = old[1];
					
					String orgFullPath = fp;
					
					String fullPath = this.getMountName() + File.separator + path + File.separator + id;
					
					String size = old[2];
					
					long ss = Long.valueOf(size);

					boolean remove = false;
					
					// A ".lock" file next to a stored file means replication was never confirmed;
					// only files without one may be deleted without checking the replicas.
					if (new File(fullPath + ".lock").exists() == false)
					{
						remove = true; //no lock file, the file is replicated
					}
					else
					{
						//let's check to see if there is a good replicated byte size for this file (warning: could be heavy)
						try
						{
							long repBytes = this.getReplicatedByteSize(path, new GUIDId(id));
							
							// The lock is dropped only when the replica's size equals the recorded
							// size exactly; any other value, such as a partial copy, keeps the
							// file and queues it for a replication retry.
							if (repBytes == ss)
							{
								//the file is replicated
								remove = true;
								
								//delete the lock
								FileUtility.delete(fullPath + ".lock", false, false);
							}
							else
							{
								//replication has to be restarted for this file
								checkReplicationRestart = true;
								
								//grab this use later
								paths.add(path);
								ids.add(id);
								fullPaths.add(fullPath);
							}
						}
						catch (ThreadDeath threadDeath)
						{
							throw threadDeath;
						}
						catch (Throwable t)
						{
							//couldn't retrieve the replicated byte size, keep the file.
						}
					}
					
					if (remove == true)
					{
						if(new File(fullPath).exists() == true)
						{
							try
							{
								FileUtility.delete(fullPath, false, false);
							}
							catch (ThreadDeath threadDeath)
							{
								throw threadDeath;
							}
							catch (Throwable t)
							{
								this.log("Warning: Couldn't delete '" + orgFullPath + "' from buffer storage for '" + this.getName(false) + "': " + t.getMessage());
							}
						}
						
						//delete the entry and substract the size of the file from the total size
						usedSpace -= ss;
						
						// counter is not incremented after a removal, because the next entry has
						// moved into this index.
						files.remove(counter);
					}
					else
					{
						//go to the next one
						counter++;
					}
				}
			}
			
			//finally, just replace the bufferMap value.
			bufferMap.put("size", String.valueOf(usedSpace));
			
			if (checkReplicationRestart == true)
			{
				for (int i = 0; i < paths.size(); i++)
				{
					String path = (String) paths.get(i);
					String id = (String) ids.get(i);
					String fullPath = (String) fullPaths.get(i);
					String lockfullPath = fullPath + ".lock";
					
					//restart replication for the file
					try
					{
						String key = "saveReplicatedBytes" + path + id + this.getName(false);
						
						boolean replicating = true; //default to currently replicating
						
						byte[] bytes = null;
						
						synchronized (this.currentReplicationMethodCalls)
						{
							// The key includes the current thread id, so this check matches only
							// calls recorded for this same thread and key.
							if (this.isCurrentReplicationMethodCall(key + "thread" + Thread.currentThread().getId()) == false) //replication might currently be occurring asynchronously
							{
								replicating = false;
								
								if (new File(fullPath).exists()) //might have been removed by the standard replication task(s)
								{
									bytes = FileUtility.read(fullPath);
									
									//retry replication in this task
									VolumeEngine[] ves = this.saveReplicatedBytes(path, new GUIDId(id), bytes, true);
									
									if (ves != null && ves.length > 0)
									{
										//was able to replicate it. remove the lock file.
										File fe = new File(lockfullPath);
										
										if(fe.exists())
										{
											try
											{
												FileUtility.delete(fe, false, false);
											}
											catch (ThreadDeath threadDeath)
											{
												throw threadDeath;
											}
											catch (Throwable t)
											{	
											}
										}
									}
								}
								else if (new File(lockfullPath).exists()) //so the lock file should have been removed.
								{
									try
									{
										FileUtility.delete(lockfullPath, false, false);
									}
									catch (ThreadDeath threadDeath)
									{
										throw threadDeath;
									}
									catch (Throwable t)
									{
										
									}
									
									//scan for this entry in the bufferMap arraylist
									int counter = 0;
									
									// This scan removes matching entries only while space is still
									// short, but it doesn't lower usedSpace, so the loop condition
									// doesn't change as entries are removed.
									while ( counter < files.size() )
									{
										if ( addedSize + usedSpace > quota ) //need more space
										{
											String[] old = (String[]) files.get(counter);
											String path2 = old[0];
											String id2 = old[1];
											
											if(id2.equals(id) && path2.equals(path))
											{
												files.remove(counter);
											}
											else
											{
												//go to the next one
												counter++;
											}
										}
										else
										{
											break; //we have enough space
										}
									}
								}
							}
						}
					}
					catch (ThreadDeath threadDeath)
					{
						throw threadDeath;
					}
					catch (Throwable t)
					{
						DataResourceException dre = new DataResourceException("Error trying to restart replication for '" + path + "' and id '" + id + "': " + t.getMessage(), t);
						this.log(dre, "error");
					}
				}
			}
			
			return usedSpace;
		}
		else
		{
			return this.getUsedBufferSpace();
		}
	}
	
	/**
	 * Add the file bytes to the buffer storage volume engine.
	 * 
	 * @param path
	 * @param id
	 * @param bytes
	 * @param force
	 * @throws DataResourceException
	 */
	private boolean addToBuffer(String path, com.brivolor.data.Id id, byte[] bytes, boolean force, boolean alreadyExists) throws DataResourceException
	{
		if (bytes != null && bytes.length > 0)
		{
			boolean val = addToBuffer(path, id, bytes.length, force, alreadyExists);
			
			// The bytes are written only after the map entry is added; if the write fails, the
			// entry and its size stay in the map even though no file exists.
			if (val == true) //only write to buffer if save returned valid value
			{
				String fp = this.getMountName() + File.separator + path + File.separator + id;
				
				try
				{
					FileUtility.write(fp, bytes);
				}
				catch (ThreadDeath threadDeath)
				{
					throw threadDeath;
				}
				catch (Throwable t)
				{
					this.log("Warning: Couldn't add '" + fp + "' to buffer storage.");
					return false;
				}
			}
			
			return val;
		}
		
		return false;
	}
	
	/**
	 * Add the file size to the buffer map.
	 * 
	 * @param path
	 * @param id
	 * @param size
	 * 
	 * @return boolean - did add to map ok?
	 * @throws DataResourceException
	 */
	private boolean addToBuffer(String path, com.brivolor.data.Id id, long size, boolean force, boolean alreadyExists) throws DataResourceException
	{
		//update the buffer storage space
		long quota = this.getBufferQuota();
		long oldspace = -1;
		
		// A file bigger than the whole quota is not buffered unless force is set; saveBytes always
		// passes force, so local saves are always recorded.
		if (size > quota && force == false)
		{
			//this is ok, just return. the size is larger than the quota
			return false;
		}
		
		if (size > 0)
		{
			synchronized(this.bufferMap)
			{
				oldspace = this.getUsedBufferSpace();

				long usedSpace = this.removeToQuota(path, id.toString(), quota, size);
				
				boolean add = true;
				
				// With force set, the entry is added even if eviction couldn't bring usedSpace
				// under the quota, so the stored total can go past it.
				if (force == false && usedSpace > quota)
				{
					add = false;
				}
				
				if (add == true) //add the added file size to the buffer storage space
				{
					ArrayList files = this.getBufferMapFiles();

					if (files == null)
					{
						files = new ArrayList();
						bufferMap.put("files", files);
					}

					String[] al = new String[3]; //path, id, size

					al[0] = path;
					al[1] = id.toString();
					al[2] = String.valueOf(size);

					usedSpace += size; //add current file to total space

					files.add(al);
				}
				
				// oldspace is compared after eviction; for example, old 100, quota 150, size 60,
				// nothing evicted gives usedSpace 100 with add false, so nothing is written.
				if (usedSpace == oldspace && add == false)
				{
					//nothing was changed in the buffer map
					return false;
				}
				else //just write out, normal operation
				{
					bufferMap.put("size", String.valueOf(usedSpace));
					
					//writeout changes
					this.writeBufferMap();
				}
			}

			return true;
		}
		else
		{
			//size = 0 or less. can't really log it but its still ok.
			return false;
		}
		
	}
	
	/**
	 * This method obtains the used space in the buffer.
	 * 
	 * @return long
	 * @throws DataResourceException
	 */
	public long getUsedBufferSpace() throws DataResourceException
	{
		return getUsedBufferSpace(false, false);
	}
	
	/**
	 * This method obtains the used space in the buffer without waiting for synchronization.
	 * 
	 * @return long
	 * @throws DataResourceException
	 */
	public long getUsedBufferSpaceUnsynchronized() throws DataResourceException
	{
		try
		{
			String size = this.getBufferMapSize();
			
			if (size == null)
			{
				return 0;
			}

			return Long.valueOf(size);
		}
		catch (Throwable t)
		{
			throw new DataResourceException("Couldn't read buffer map size: " + t.getMessage(), t);
		}
	}
	
	/**
	 * This method obtains the used space in the buffer.
	 * 
	 * @param validateBuffer
	 * @param synchronizedValidation
	 * @return long
	 * @throws DataResourceException
	 */
	public long getUsedBufferSpace(boolean validateBuffer, boolean synchronizedValidation) throws DataResourceException
	{
		boolean createBuffer = false;
		
		try
		{
			// All reads and updates of the map lock on the map object itself, so
			// initializeCallback must have assigned bufferMap before this runs; a null map throws
			// here.
			synchronized(this.bufferMap)
			{
				if (validateBuffer == false)
				{
					String size = this.getBufferMapSize();
					
					if (size != null)
					{
						// The size is stored as a decimal String and parsed on every read, so a
						// corrupted value surfaces as a NumberFormatException rather than a
						// DataResourceException.
						return Long.valueOf(size);
					}
				}
				else
				{
					if (synchronizedValidation == true)
					{
						//create the new buffer map while the bufferMap object is synchronized for this thread. 
						this.createBufferMap(this.bufferMap);
						
						//get the correct newly updated value
						return this.getUsedBufferSpace();
					}
					else
					{
						createBuffer = true;
					}
				}
			}
			
			// createBufferMap runs outside the earlier lock here, so other threads can change the
			// map while it is being rebuilt.
			if (createBuffer == true)
			{
				//create the new buffer map outside of the bufferMap synchronization
				this.createBufferMap(this.bufferMap);
				
				//get the correct newly updated value
				return this.getUsedBufferSpace();
			}
			else
			{
				// This is reached only when the map has no "size" key and no validation was
				// requested, so a missing size counts as an empty buffer.
				return 0;
			}
		}
		catch (InitializeException ie)
		{
			throw new DataResourceException(ie.getMessage(), ie);
		}
	}
	
	private StringValue[] validateBuffer(HashMap buffer, boolean removeInvalid) throws DataResourceException
	{
		StringValue[] res = null;
		
		boolean changed = false;
		
		ArrayList resal = null;
		
		ArrayList files = (ArrayList) buffer.get("files");
		
		long size = 0;
		
		if (files != null)
		{
			for (int i = 0; i < files.size(); i++)
			{
				ArrayList a = (ArrayList) files.get(i);
				
				String path = (String) a.get(0);
				String id = (String) a.get(1);
				
				//obtain file size from path and id and volume engine
				String filePath = this.getFullPath(path, new GUIDId(id));
				
				File f = new File(filePath);
				
				if (f.exists() == false)
				{
					if (removeInvalid == true)
					{
						files.remove(i);
						i--;
						
						//make sure we log to write out the new buffer.map file changes
						changed = true;
					}
					else
					{
						if (resal == null)
						{
							resal = new ArrayList();
						}
						
						resal.add(new StringValue(path, id));
					}
				}
			}
		}
		
		if (resal != null)
		{
			res = (StringValue[]) resal.toArray(new StringValue[0]);
		}
		
		if (changed == true)
		{
			//update buffer.map file
			this.writeBufferMap();
		}
			
		return res;
	}
	
	private void removeInvalid(StringValue[] invalid)
	{
		if (invalid == null)
		{
			return;
		}
		
		ArrayList files = (ArrayList) this.bufferMap.get("files");
		
		if (files != null)
		{
			for (int i = 0; i < invalid.length; i++)
			{
				
			}
		}
	}
	

	/**
	 * @param path
	 * @param id
	 * @return TimestampValue
	 * @exception DataResourceException
	 */
	public TimestampValue getLastModifiedDate(String path, com.brivolor.data.Id id) throws DataResourceException 
	{
		return super.getLastModifiedDate(path, id);
	}

	/**
	 * @param path
	 * @param id
	 * @param checkReplicatedVolumes
	 * @return TimestampValue
	 * @exception DataResourceException
	 */
	public TimestampValue getLastModifiedDate(String path, com.brivolor.data.Id id, boolean checkReplicatedVolumes) throws DataResourceException 
	{
		return super.getLastModifiedDate(path, id, checkReplicatedVolumes);
	}

	/**
	 * Get the file byte size given a path and id.
	 * @param id
	 * @return long
	 * @exception DataResourceException
	 */
	public final long getByteSize(String path, com.brivolor.data.Id id) throws DataResourceException 
	{
		return super.getByteSize(path, id);
	}

	/**
	 * Get the file byte size given a path and id.
	 * @param id
	 * @return long
	 * @exception DataResourceException
	 */
	public final long getByteSize(String path, com.brivolor.data.Id id, boolean checkReplicatedVolumes) throws DataResourceException 
	{
		return super.getByteSize(path, id, checkReplicatedVolumes);
	}

	/**
	 * @param oldPath
	 * @param newPath
	 * @param id
	 * @exception DataResourceException
	 */
	public final void moveBytes(String oldPath, String newPath, com.brivolor.data.Id id) throws DataResourceException 
	{
		super.moveBytes(oldPath, newPath, id);
		
		try
		{
			ArrayList files = null;
			
			File comp = new File(this.getMountName() + File.separator + oldPath);
			
			synchronized(this.bufferMap)
			{
				files = this.getBufferMapFiles();
				
				if (files != null && files.size() > 0)
				{
					for ( int counter = 0; counter < files.size(); counter++ )
					{
						String[] old = (String[]) files.get(counter);
						
						String oldid = old[1];
						
						if (oldid.equals(String.valueOf(id)))
						{
							String oldpath = old[0];
							
							String tmpfp = this.getMountName() + File.separator + oldpath;
							
							File tmpf = new File(tmpfp);
							
							if (tmpf.getAbsolutePath().equals(comp.getAbsolutePath()))
							{
								old[0] = newPath;
								
								this.writeBufferMap();
								
								break; //there can only be one
							}
						}
					}
				}
			}
		}
		catch (ThreadDeath threadDeath)
		{
			throw threadDeath;
		}
		catch (Throwable t)
		{
			DataResourceException dre = new DataResourceException("The file '" + oldPath + "' and id '" + id + "' was moved to '" + newPath + "' but the buffer map wasn't updated correctly: " + t.getMessage(), t);
			this.log(dre, "warning");
		}
	}

	/**
	 * @return String[]
	 * @exception DataResourceException
	 */
	public String[] getPathNames() throws DataResourceException 
	{
		return super.getPathNames();
	}

	/**
	 * @param parentDirectory
	 * @return String[]
	 * @exception DataResourceException
	 */
	public String[] getDirectoryNames(String parentDirectory) throws DataResourceException 
	{
		return super.getDirectoryNames(parentDirectory);
	}

	/**
	 * Save a byte array associated with the unique id.
	 * @param id
	 * @param bytes
	 * @return long
	 * @exception DataResourceException
	 */
	public final long saveBytes(String path, com.brivolor.data.Id id, byte[] bytes) throws DataResourceException 
	{
		if (id == null)
		{
			throw new DataResourceException("A valid id must be supplied to obtain bytes.");
		}
		
		String mountName = this.getExpandedMountName();
		
		if (mountName == null)
		{
			throw new DataResourceException("A mount name must be set in the BufferStorageVolumeEngine.");
		}

		long totalSize = 0;

		FileInputStream fis = null;
		
		ActiveThread at = null;
		
		
		String replicatedPath = null;
		
		String newPath = path;
		
		if (newPath == null)
		{
			//replace null with an empty string
			newPath = "";
		}
		
		String filePath = this.getFullPath(newPath, id);
		
		boolean isCache = false;
		// Paths containing ".escache-" are cache entries: they get no lock file and are never sent
		// to replicas.
		if (newPath.indexOf(".escache-") >= 0)
		{
			isCache = true;
		}

		try
		{
			File f = new File(filePath);
			
			boolean exists = f.exists();
			
			// The lock file is written before the data and removed only after a replica confirms,
			// so a crash mid-save leaves the file marked as not yet replicated.
			if (isCache == false)
			{
				//create lock file
				replicatedPath = filePath + ".lock";
				
				try
				{
					FileUtility.write(replicatedPath, "lock".getBytes());
				}
				catch(IOException ioe)
				{
					throw new DataResourceException("Could not write out the replicate stub file '" + replicatedPath + "': " + ioe.getMessage(), ioe);
				}
			}
			
			try
			{
				//this is the local file save section
				
				java.io.InputStream is = null;
				
				if (exists == true) //it already exists
				{
					String tmpFile = filePath + ".tmp";
					
					if (bytes == null)
					{
						//check to see if ActiveThread set
						at = EngineRegistry.getActiveThread();
						
						if (at != null)
						{
							is = at.getInputStream();
						}
						
						BufferedInputStream bis = null;
						
						if (is instanceof BufferedInputStream == false)
						{
							bis = new BufferedInputStream(is);
						}
						else
						{
							bis = (BufferedInputStream) is;
						}
						
						com.brivolor.data.IntValue ts = new com.brivolor.data.IntValue(0);
						
						//write it out to a temporary file first. if successful, overwrite
						FileUtility.write(tmpFile, bis, ts);
	
						totalSize = ts.getValue();
						
						try
						{
							if (is != bis)
							{
								bis.close();
							}
						}
						catch (ThreadDeath threadDeath)
						{
							throw threadDeath;
						}
						catch (Throwable t)
						{
						}
						
						is.close();
					}
					else
					{
						totalSize = bytes.length;
						
						FileUtility.write(tmpFile, bytes);
					}
					
					try
					{
						FileUtility.delete(filePath, false, false); //delete older file
					}
					catch (ThreadDeath threadDeath)
					{
						throw threadDeath;
					}
					catch (Throwable t)
					{
						//we know the data is in tmp form in a valid state
					}
					
					try
					{
						FileUtility.move(tmpFile, filePath);
					}
					catch (ThreadDeath threadDeath)
					{
						throw threadDeath;
					}
					catch (Throwable moveError)
					{
						if (bytes == null)
						{
							// If the move fails, the temp data is read back into memory so it can
							// be written straight to the target before the temp file is deleted.
							bytes = FileUtility.read(tmpFile);
						}
						
						//ok at this point, we have a majorly screwed up system if at least this didn't work
						try
						{
							FileUtility.delete(tmpFile, false, false);
						}
						catch (ThreadDeath threadDeath)
						{
							throw threadDeath;
						}
						catch (Throwable t)
						{
						}
						
						//write directly out.
						//to limit the amount of time the file is partially written...
						String contents = new TimestampValue(new java.sql.Timestamp(System.currentTimeMillis())).toString();
						
						try
						{
							FileUtility.write(filePath + ".writing", contents.getBytes());
						}
						catch (ThreadDeath threadDeath)
						{
							throw threadDeath;
						}
						catch (Throwable writeError)
						{
							throw new DataResourceException("Error in '" + this.getName() + "' trying to write the temporary file '" + filePath + ".writing': " + writeError.getMessage(), writeError);
						}
						
						FileUtility.write(filePath, bytes);
						
						try
						{
							FileUtility.delete(filePath + ".writing", false, false);
						}
						catch (ThreadDeath threadDeath)
						{
							throw threadDeath;
						}
						catch (Throwable t)
						{
						}
					}
				}
				else
				{
					if (bytes == null)
					{
						//check to see if ActiveThread set
						at = EngineRegistry.getActiveThread();
						
						if (at != null)
						{
							is = at.getInputStream();
						}
						
						//try to make use of the InputStream as much as possible for writing
						java.io.BufferedInputStream bis = null;
						
						if (is instanceof java.io.BufferedInputStream == false)
						{
							bis = new java.io.BufferedInputStream(is);
						}
						else
						{
							bis = (java.io.BufferedInputStream) is;
						}
						
						IntValue ts = new IntValue(0);
						
						//write directly out.
						//to limit the amount of time the file is partially written...
						String contents = new TimestampValue(new java.sql.Timestamp(System.currentTimeMillis())).toString();
						
						try
						{
							FileUtility.write(filePath + ".writing", contents.getBytes());
						}
						catch (ThreadDeath threadDeath)
						{
							throw threadDeath;
						}
						catch (Throwable t)
						{
							throw new DataResourceException("Error in '" + this.getName() + "' trying to write the temporary file '" + filePath + ".writing': " + t.getMessage(), t);
						}
						
						FileUtility.write(filePath, bis, ts);
						
						try
						{
							FileUtility.delete(filePath + ".writing", false, false);
						}
						catch (ThreadDeath threadDeath)
						{
							throw threadDeath;
						}
						catch (Throwable t)
						{
						}
						
						totalSize = ts.getValue();
						
						try
						{
							if (is != bis)
							{
								bis.close();
							}
						}
						catch (ThreadDeath threadDeath)
						{
							throw threadDeath;
						}
						catch (Throwable t)
						{
						}

						is.close();
					}
					else
					{
						totalSize = bytes.length;
						
						String contents = new TimestampValue(new java.sql.Timestamp(System.currentTimeMillis())).toString();
						
						try
						{
							FileUtility.write(filePath + ".writing", contents.getBytes());
						}
						catch (ThreadDeath threadDeath)
						{
							throw threadDeath;
						}
						catch (Throwable t)
						{
							throw new DataResourceException("Error in '" + this.getName() + "' trying to write the temporary file '" + filePath + ".writing': " + t.getMessage(), t);
						}
						
						FileUtility.write(filePath, bytes);
						
						try
						{
							FileUtility.delete(filePath + ".writing", false, false);
						}
						catch (ThreadDeath threadDeath)
						{
							throw threadDeath;
						}
						catch (Throwable t)
						{
						}
					}
				}
			}
			catch (DataResourceException dre)
			{
				// Cleanup happens only for new files; for existing files the old data or the
				// ".tmp" copy is still valid, so neither is deleted.
				if (exists == false) //remove tmp files ONLY if this is a new file
				{
					try
					{
						FileUtility.delete(filePath, false, false);
					}
					catch (ThreadDeath threadDeath)
					{
						throw threadDeath;
					}
					catch (Throwable t)
					{
					}

					try
					{
						FileUtility.delete(filePath + ".writing", false, false);
					}
					catch (ThreadDeath threadDeath)
					{
						throw threadDeath;
					}
					catch (Throwable t)
					{
					}
				}
				
				throw dre;
			}
			catch (ThreadDeath threadDeath)
			{
				throw threadDeath;
			}
			catch (Throwable t)
			{
				if (exists == false) //remove tmp files ONLY if this is a new file
				{
					try
					{
						FileUtility.delete(filePath, false, false);
					}
					catch (ThreadDeath threadDeath)
					{
						throw threadDeath;
					}
					catch (Throwable t2)
					{
					}

					try
					{
						FileUtility.delete(filePath + ".writing", false, false);
					}
					catch (ThreadDeath threadDeath)
					{
						throw threadDeath;
					}
					catch (Throwable t2)
					{
					}
				}
				
				throw new DataResourceException(t.getMessage(), t);
			}

			try
			{
				//conditionally continue onto any replicated volume engines
				if (isCache == false && super.getReplicatedVolumeEngineCount() > 0)
				{
					if (bytes == null)
					{
						//get a new FileInputStream, since BOTH BufferedInputStream AND FileInputStream were closed 
						fis = new FileInputStream(filePath);
					}
					
					try
					{
						//remote file send section (via OperatingSystemVolumeEngine default implementation)
						
						if (bytes == null)
						{
							BufferedInputStream bis = new BufferedInputStream(fis);
							
							at.setInputStream(bis);
						}
						
						// The buffer map is updated before replication is attempted, so a replica
						// failure still leaves the file tracked.
						this.addToBuffer(newPath, id, totalSize, true, exists);
						
						VolumeEngine[] ves = super.saveReplicatedBytes(path, id, bytes);
						
						if (replicatedPath != null && ves != null && ves.length > 0)
						{
							//only delete the lock file if there is a replication partner.
							try
							{
								FileUtility.delete(replicatedPath, false, false);
							}
							catch (ThreadDeath threadDeath)
							{
								throw threadDeath;
							}
							catch (Throwable t2)
							{
							}
						}
					}
					finally
					{
						if (at != null)
						{
							at.setInputStream(null);
						}
						
						if (fis != null)
						{
							try
							{
								fis.close();
							}
							catch (ThreadDeath threadDeath)
							{
								throw threadDeath;
							}
							catch (Throwable t)
							{
							}
						}
					}
				}
				else
				{
					this.addToBuffer(newPath, id, totalSize, true, exists);
				}
			}
			catch (FriendlyException fe) 
			{
				return totalSize;
			}
			catch (ThreadDeath threadDeath)
			{
				throw threadDeath;
			}
			catch (Throwable replicaError)
			{
				if (this.getAbortReplicationOnSaveBytesFailure() == true)
				{
					DataResourceException drea = new DataResourceException("saveBytes succeeded for '" + path + "' and id '" + id + "' and volume engine '" + this.getName() + "' but failed for some or all of the replicated volume engines. Replicated volume engine error: " + replicaError.getMessage(), replicaError);
					throw drea;
				}
				
				//replicated volume engines failed in saving
				DataResourceException drea = new DataResourceException("saveBytes succeeded for '" + path + "' and id '" + id + "' and volume engine '" + this.getName() + "' but failed for some or all of the replicated volume engines. Continuing... Replicated volume engine error: " + replicaError.getMessage(), replicaError);
				this.log(drea);
			}
		}
		catch (DataResourceException dre)
		{
			//this section of code is called when the current volume engine fails to save the bytes.
			
			if (this.getAbortReplicationOnSaveBytesFailure() == true)
			{
				throw dre;
			}

			//conditionally continue onto any replicated volume engines
			if (isCache == false && super.getReplicatedVolumeEngineCount() > 0)
			{
				try
				{
					if (bytes == null)
					{
						//get a new FileInputStream, since BOTH BufferedInputStream AND FileInputStream were closed 
						fis = new FileInputStream(filePath);
					}
					
					try
					{
						//remote file send section (via OperatingSystemVolumeEngine default implementation)
						
						if (bytes == null)
						{
							BufferedInputStream bis = new BufferedInputStream(fis);
							
							at.setInputStream(bis);
						}
						
						VolumeEngine[] ves = super.saveReplicatedBytes(path, id, bytes);
						
						int len = 0;
						
						if (replicatedPath != null && ves != null && ves.length > 0) //process the lock removal no matter what
						{
							//only delete the lock file if there is a replication partner.
							len = ves.length;
							
							try
							{
								FileUtility.delete(replicatedPath, false, false);
							}
							catch (ThreadDeath threadDeath)
							{
								throw threadDeath;
							}
							catch (Throwable t2)
							{
							}
						}
						
						//throw the original exception
						if (this.getAsynchronousReplication() == false)
						{
							if (len > 0)
							{
								throw new DataResourceException("saveBytes failed for '" + path + "' and id '" + id + "' and volume engine '" + this.getName() + "' but succeeded for " + len + " replicated volume engine(s). Original error: " + dre.getMessage(), dre);
							}
							else
							{
								throw new DataResourceException("saveBytes failed for '" + path + "' and id '" + id + "' and volume engine '" + this.getName() + "' but may have succeeded for replicated volume engines. Please verify the replicated volumes. Original error: " + dre.getMessage(), dre);
							}
						}
						else
						{
							throw new DataResourceException("saveBytes failed for '" + path + "' and id '" + id + "' and volume engine '" + this.getName() + "' but may have succeeded for replicated volume engines. Please verify the replicated volumes. Original error: " + dre.getMessage(), dre);
						}
					}
					finally
					{
						if (at != null)
						{
							at.setInputStream(null);
						}
						
						if (fis != null)
						{
							try
							{
								fis.close();
							}
							catch (ThreadDeath threadDeath)
							{
								throw threadDeath;
							}
							catch (Throwable t)
							{
							}
						}
					}
				}
				catch (ThreadDeath threadDeath)
				{
					throw threadDeath;
				}
				catch (Throwable replicaError)
				{
					//replicated volume engines failed in saving
					DataResourceException drea = new DataResourceException("saveBytes failed for '" + path + "' and id '" + id + "' and volume engine '" + this.getName() + "' as well as some or all of the replicated volume engines. Original error: " + dre.getMessage(), dre);
					throw drea;
				}
			}
			else
			{
				throw dre;
			}
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (ThreadDeath threadDeath)
				{
					throw threadDeath;
				}
				catch (Throwable t)
				{
				}
			}
		}
		
		return totalSize;
	}

	/**
	 * @param path
	 * @param id
	 * @return String
	 * @exception DataResourceException
	 */
	public final String deleteBytes(String path, com.brivolor.data.Id id) throws DataResourceException 
	{
		return this.deleteBytes(path, id, false);
	}

	/**
	 * This method can be used with care to delete the file specified by
	 * the path and id.
	 * 
	 * @param delpath
	 * @param delid
	 * @param removeEmptyParent
	 * @return String - return the actual path where the file id was
	 * deleted from.
	 * @throws DataResourceException
	 */
	public final String deleteBytes(String delpath, com.brivolor.data.Id delid, boolean removeEmptyParent) throws DataResourceException 
	{		
		String val = super.deleteBytes(delpath, delid, removeEmptyParent);
		
		// With deletes ignored, the map is left unchanged and its entry stays counted against the
		// quota.
		if (this.getIgnoreDeletes() == true)
		{
			return val;
		}
		
		//remove the old one from the bufferMap
		try
		{
			
			String fp = this.getMountName() + File.separator + delpath + File.separator + delid;
			
			long usedSpace = 0;

			ArrayList files = null;
			
			File comp = new File(this.getMountName() + File.separator + delpath);
			
			synchronized(this.bufferMap)
			{
				usedSpace = this.getUsedBufferSpace();
				
				files = this.getBufferMapFiles();
				
				if (files != null && files.size() > 0)
				{
					for ( int counter = 0; counter < files.size(); counter++ )
					{
						String[] old = (String[]) files.get(counter);
						
						String id = old[1];
						
						if (id.equals(String.valueOf(delid)))
						{
							String path = old[0];
							
							String tmpfp = this.getMountName() + File.separator + path;
							
							File tmpf = new File(tmpfp);
							
							if (tmpf.getAbsolutePath().equals(comp.getAbsolutePath()))
							{
								String size = old[2];
								
								long ss = Long.valueOf(size);
								
								usedSpace -= ss;
								
								bufferMap.put("size", String.valueOf(usedSpace) );
								
								files.remove(counter);
								
								this.writeBufferMap();
								
								break; //there can only be one
							}
						}
					}
				}
			}
		}
		catch (ThreadDeath threadDeath)
		{
			throw threadDeath;
		}
		catch (Throwable t)
		{
			DataResourceException dre = new DataResourceException("The file '" + delpath + "' was deleted but the buffer map wasn't updated correctly: " + t.getMessage(), t);
			this.log(dre, "warning");
		}
		
		return val;
	}
	
	public final String getFullPath(String path) throws DataResourceException
	{
		return new File(this.getExpandedMountName(), path).getPath();
	}

	/**
	 * Get the absolute path of the file represented by the specified id parameter.
	 * @param id
	 * @return String
	 * @exception DataResourceException
	 */
	public final String getFullPath(String path, com.brivolor.data.Id id) throws DataResourceException 
	{
		return super.getFullPath(path, id);
	}
	
	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException 
	{
		BufferStorageVolumeEngineInitializer nei = new BufferStorageVolumeEngineInitializer(name);
		
		// Initializer settings are reloaded every 30 seconds (30000 ms) by default.
		nei.setInitializerReloadInterval(1000 * 30); //default to 30 seconds

		if (this.xmlEngine != null)
		{
			try 
			{
				nei.setMountName(XMLEngine.getXMLDirectory() + File.separator + new File(name).getName() + File.separator + "files");
			}
			catch (IOException ioe)
			{
				throw new InitializeException(ioe.getMessage(), ioe);
			}
		}
		else
		{
			try 
			{
				nei.setMountName(com.brivolor.io.FileUtility.getWorkingDirectory() + File.separator + BufferStorageVolumeEngine.DEFAULT_NAME + File.separator + "files");
			}
			catch (IOException ioe)
			{
				throw new InitializeException(ioe.getMessage(), ioe);
			}
		}
		
		return nei;
	}
	
	/*
	 * getStaticInitializerString()
	 * this method obtains a default register initializer and
	 * converts its to an xml string.
	 */ 
	public static String getStaticInitializerString()
	{
		try 
		{
			EngineInitializer ei = null;
			
			ei = new BufferStorageVolumeEngine().getDefaultEngineInitializer();
			return XMLUtility.encode(ei);
		} 
		catch (BaseException ie) 
		{
			//error cannot be thrown here explicitly
			return null;
		}
	}
	
	/*
	 * isLicensed()
	 * this engine is always licensed.
	 */
	public boolean isLicensed() throws InitializeException
	{
		return true;
	}

	public long getFreeSpace() 
	{
		String mount = this.getExpandedMountName();
		
		File f = new File(mount);
		
		long fs = f.getFreeSpace();
		
		long bq = this.getBufferQuota();
		
		// Both free and total space are capped at the buffer quota, so callers never see more room
		// than the quota allows.
		if (bq < fs)
		{
			return bq;
		}
		
		return fs;
	}

	public long getTotalSpace() 
	{
		String mount = this.getExpandedMountName();
		
		File f = new File(mount);
		
		long fs = f.getTotalSpace();
		
		long bq = this.getBufferQuota();
		
		if (bq < fs)
		{
			return bq;
		}
		
		return fs;
	}
}
