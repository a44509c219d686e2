package com.brivolor.distributed;

import com.brivolor.data.LongValue;
import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Daemon thread that, once a minute, drops verification entries that are 60 minutes old or more.
 * Being a daemon, it does not keep the JVM alive.
 */
public final class StorageServletImageVerificationThread extends ProtocolThread {
	
	private HashMap verifyLibrary 	= null;
	private ArrayList verifyImages 	= null;

	public StorageServletImageVerificationThread(HashMap inVerifyLibrary, ArrayList inVerifyImages){
		verifyImages 		= inVerifyImages;
		verifyLibrary 		= inVerifyLibrary;
		setName("Storage Servlet Image Verification Thread");
		setDaemon(true);
	}

	public void run(){
		while(true){
			try{
				java.lang.Thread.sleep( (1000*60*1));//Sleep for 1 minute.
				
				if(verifyLibrary != null && verifyImages != null){
					Set s = null;
					
					//Lock on the verification library while expired entries are removed.
					//verifyImages holds pairs of (time, ip).
					synchronized(verifyLibrary){
						long time = com.brivolor.performance.TimerUtility.getTime();

						//Drop every entry that is 60 minutes old or more.
						for(int i = 0; i < verifyImages.size(); i=i+2){
							LongValue lv = (LongValue)verifyImages.get(i);
							String ip = (String)verifyImages.get(i+1);
							long prev = lv.getValue();
							
							if( (time - prev) >= (1000*60*60*1) ){//60 minutes
								
								//If we have expired remove
								verifyLibrary.remove(ip);//remove the library entry for this ip
								verifyImages.remove(i);//remove the long value
								verifyImages.remove(i);//remove the ip value
								// Both removals shift the list left by two, so stepping back by 2
								// makes the next pass re-examine the same index.
								i = i - 2;
							}
						}
					}

				}
			}catch(ThreadDeath tdd){
				DataResourceException dre = new DataResourceException(
						"WARNING: Image Verification Thread received thread death: " + tdd.getMessage(),
						tdd
				);
				Engine.log(dre);
				throw tdd;
			}catch(java.lang.InterruptedException ie){
				DataResourceException dre = new DataResourceException(
						"WARNING: Image Verification Thread received interrupted exception: " + ie.getMessage(),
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
