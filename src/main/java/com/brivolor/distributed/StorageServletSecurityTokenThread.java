package com.brivolor.distributed;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;

import java.util.HashMap;
import java.util.Set;

/**
 * Daemon thread that expires token groups. For each key named prefix+"datetime" older than 60
 * minutes, it closes prefix+"stream", deletes the file at prefix+"streamlink", then removes every
 * key that starts with that prefix.
 */
public final class StorageServletSecurityTokenThread extends ProtocolThread {
	
	private HashMap tokens = null;
	private Object criticalSection = null;

	public StorageServletSecurityTokenThread(HashMap inTokens, Object critSection){
		tokens = inTokens;
		setName("Storage Servlet Security Token Thread");
		setDaemon(true);
		criticalSection = critSection;
	}

	public void run(){
		while(true){
			try{
				java.lang.Thread.sleep( (1000*60*1));//Sleep for 1 minute.
				
				//Get the stringlist of keys...
				if(tokens != null){
					Set s = null;
					
					//Lock on the tokens map to read its key set.
					synchronized(criticalSection){
						// keySet is a live view; it is copied to an array below, and that copy
						// happens outside the lock.
						s = tokens.keySet();
					}

					long time = com.brivolor.performance.TimerUtility.getTime();
					
					if(s != null){

						//Get the list of keys in the tokens library and then check for discardable tokens.
						
						String[] keys = (String[])s.toArray(new String[0]);
						if(keys != null){
							for(int i = 0; i < keys.length; i++){
								
								String k = keys[i];
								if(k != null && k.endsWith("datetime")){
									String sub = k.substring(0,k.length()-"datetime".length());
									
									// The datetime value must be a Long in milliseconds; a missing
									// value throws here, and the outer catch logs it and waits for
									// the next cycle.
									Long oldTime = (Long)tokens.get(k);
									
									//If the datetime token is more than 60 minutes old, release its resources.
									if(time - oldTime > (1000*60*60*1) ){//60 minutes
										
										synchronized(criticalSection){
											//Check to see if this is a stream to close
											Object o = tokens.get(sub+"stream");
											if(o != null && o instanceof java.io.OutputStream){
												java.io.OutputStream os = (java.io.OutputStream)o;
												try{
													os.close();
												}catch(ThreadDeath tdd){
													throw tdd;
												}catch(Throwable t){
													//Ignore, at least we tried.
												}
											}else if(o != null && o instanceof java.io.InputStream){
												java.io.InputStream os = (java.io.InputStream)o;
												try{
													os.close();
												}catch(ThreadDeath tdd){
													throw tdd;
												}catch(Throwable t){
													//Ignore, at least we tried.
												}
											}
											
											//Check to see if this is a file to delete
											o = tokens.get(sub+"streamlink");
											if(o != null && o instanceof String){
												String link = (String)o;
												if(link != null && link.length()>0){
													try{
														com.brivolor.io.FileUtility.delete(link);
													}catch(ThreadDeath tdd){
														// If delete is interrupted by ThreadDeath, the
														// thread retries once after 100 ms and then
														// rethrows, so the thread still dies.
														try{
															java.lang.Thread.sleep(100);
															com.brivolor.io.FileUtility.delete(link);
														}catch(ThreadDeath tdd2){
															throw tdd2;
														}catch(java.lang.InterruptedException ie){
															return;
														}catch(Throwable t){
															//Ignore, at least we tried.
														}
														throw tdd;
													}catch(Throwable t){}
												}
											}
											
											//Clear out the tokens
											for(int x = 0; x < keys.length; x++){
												String k2 = keys[x];
												
												//If they were part of this then just delete them
												if(k2.indexOf(sub) == 0){
													tokens.remove(k2);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}catch(ThreadDeath tdd){
				DataResourceException dre = new DataResourceException(
						"WARNING: Security Token Thread received thread death: " + tdd.getMessage(),
						tdd
				);
				Engine.log(dre);
				throw tdd;
			}catch(java.lang.InterruptedException ie){
				DataResourceException dre = new DataResourceException(
						"WARNING: Security Token Thread received interrupted exception: " + ie.getMessage(),
						ie
				);
				Engine.log(dre);
				return;
			}catch(Throwable t2){
				Engine.log(t2);
			}
		}
	}
}
