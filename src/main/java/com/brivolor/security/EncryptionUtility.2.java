package com.brivolor.security;

import com.brivolor.data.IntValue;
import com.brivolor.data.SHA256Utility;
import com.brivolor.exception.DataResourceException;
import com.brivolor.io.ArrayUtility;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionUtility {

	public final static long decryptDataToStreamRaw(InputStream is_, OutputStream os_, String password_, int iterations_, int strengthBytes_, IntValue method_, boolean useMethod_) throws DataResourceException {
		if(password_ == null || password_.length() <= 0)
			throw new DataResourceException("A valid password must be supplied.");
		
		if(is_ == null)
			return 0;
		
		try {
			BufferedInputStream bis = null;
			int resMark = 2;
			if(iterations_ > 2)
				resMark = iterations_;
			
			is_.mark(Integer.MAX_VALUE);
			if(is_ instanceof BufferedInputStream)
				bis = (BufferedInputStream)is_;
			else {
				bis = new BufferedInputStream(is_);
				bis.mark(Integer.MAX_VALUE);
			}
			
			// The key must always be the full number of characters, so fill it up.
			if(password_.length() < strengthBytes_) {
				final int init = password_.length();
				for(int i=init;i<strengthBytes_;i++)
					password_ += 'X';
			}
			
			SecretKeySpec keySpec = new SecretKeySpec(password_.getBytes("UTF8"), "AES");
			Cipher cipher = null;
			
			// Try the padded CBC form first and plain AES second, unless a method is forced.
			int z = 0;
			while(z < 2) {
				int mt = z;
				if(useMethod_)
					mt = method_.getValue();
				
				if(mt == 1) {
					is_.reset();
					bis.reset();
					cipher = Cipher.getInstance("AES");
					cipher.init(Cipher.DECRYPT_MODE, keySpec);
					method_.setValue(1);
				} else {
					cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					final String iv = password_.substring(0,16);
					cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("UTF-8")));
					method_.setValue(0);
				}
				
				try {
					byte[] buffer = new byte[1024 * 1024];
					int numToRead = buffer.length;
					
					int count = 0;
					long size = 0;
					boolean skipWrite = false;
					
					while(true) {
						byte[] read = fillBuffer(bis,buffer,0,numToRead);
						if(read.length >= buffer.length) {
							if(read != null && read.length > 0)
								size += read.length;
							
							try {
								final byte[] decrypted = cipher.update(read);
								
								if(decrypted == null)
									break;
								
								if(!skipWrite)
									os_.write(decrypted);
							} catch(ThreadDeath tdd) {
								throw tdd;
							} catch(OutOfMemoryError oem) {
								throw oem;
							} catch(Throwable t) {
								throw new DataResourceException(t.getMessage(),t);
							}
							
							count++;
							// Past the requested number of chunks the data is only run through the cipher, not written.
							if(iterations_ > 0 && count >= iterations_)
								skipWrite = true;
						} else {
							// Last push since the last buffer is smaller than the full size.
							size += read.length;
							try {
								final byte[] decrypted = cipher.update(read);
								if(decrypted != null) {
									if(!skipWrite)
										os_.write(decrypted);
								} else
									os_.flush();
							} catch(ThreadDeath tdd) {
								throw tdd;
							} catch(OutOfMemoryError oem) {
								throw oem;
							} catch(Throwable t) {
								throw new DataResourceException(t.getMessage(),t);
							}
							
							break;
						}
					}
					
					if(skipWrite) {
						is_.reset();
						bis.reset();
					}
					
					final byte[] decrypted = cipher.doFinal();
					if(decrypted != null) {
						if(!skipWrite)
							os_.write(decrypted);
						
						os_.flush();
					}
					
					return size;
				} catch(ThreadDeath tdd) {
					throw tdd;
				} catch(Throwable t) {
					if(useMethod_)
						throw t;
					if(z == 1)
						throw t;
					z++;
				}
			}
			
			throw new DataResourceException("Given final block not properly padded");
		} catch(ThreadDeath tdd) {
			throw tdd;
		} catch(Throwable t) {
			final String msgMatch = "Input length must be multiple of 16 when decrypting with padded cipher";
			final String msg = t.getMessage();
			if(msg != null && msg.equalsIgnoreCase(msgMatch))
				throw new DataResourceException("Given final block not properly padded",t);
			
			try {
				is_.reset();
			} catch(IOException ioe) {}
			
			throw new DataResourceException(t.getMessage(),t);
		}
	}

	public final static long decryptDataToStreamFromESFormat(	final InputStream is_, final OutputStream bos_final, String password_, final int readIterations_, final int strengthBytes_, String headerPassword_, final long writeBytes_,  final long startReadBytes_) throws DataResourceException {
		if(password_ == null || password_.length() <= 0)
			throw new DataResourceException("A valid password must be supplied.");
		
		if(is_ == null)
			return 0;
		
		// The input stream is returned to this position if the encryption is not valid.
		try {
			int resMark = 0;
			
			// The mark limit covers the chunks to be read plus 1 KB.
			if(readIterations_ > 0)
				resMark = (1024 * 1024) * readIterations_ + 1024;
			else
				resMark = (1024 * 1024) + 1024;
			
			if(password_.length() > strengthBytes_)
				throw new DataResourceException("The password is longer than the acceptable length of " + strengthBytes_ + " characters.");
			
			// If the header password is given, add it to the password, cut to the key length.
			if(headerPassword_ != null && headerPassword_.length() > 0) {
				password_ = password_ + headerPassword_;
				if(password_.length() > strengthBytes_)
					password_ = password_.substring(0,strengthBytes_);
			}
			
			// The length of the password must always be a certain # of characters, otherwise fill it(in case we changed it above when adding the header password in.
			if(password_.length() < strengthBytes_) {
				final int init = password_.length();
				for(int i=init;i<strengthBytes_;i++)
					password_ += 'X';
			}
			
			// Here we read the header and make sure the password is good with the local file.
			boolean good = false;
			boolean oldMethod = false;
			String heading = "esenc";
			
			final int hsize = heading.length();
			byte[] header = new byte[hsize];
			// We make sure the stream can be reset to this point.
			is_.mark(resMark);
			
			final int headSize = 108;
			byte[] headBytes = null;
			int numRead = 0;
			// If the header password was supplied, we read the fixed size header from this position.
			if(headerPassword_ != null && headerPassword_.length() > 0) {
				header = new byte[headSize];
				int encHeadSize = 128 + 16;
				headBytes = new byte[encHeadSize];
				// The header is encrypted with the combined password and then with the header password.
				numRead = is_.read(headBytes,0,encHeadSize);
				headBytes = decryptDataRaw(headBytes,password_,false);
				encHeadSize = 128;
				headBytes = decryptDataRaw(headBytes,headerPassword_,false);

				numRead = headSize;
				header = (byte[])ArrayUtility.copyArray(headBytes, hsize, headSize);
			} else {
				numRead = is_.read(header,0,hsize);
				if(numRead == hsize) {
					final String rh = new String(header);
					if(rh.equalsIgnoreCase(heading))
						good = true;
				}
					
				if(!good) {
					is_.reset();
					throw new DataResourceException("Given final block not properly padded");
				}
				
				header = new byte[headSize];
				numRead = is_.read(header,0,headSize);
			}
			
			good = false;
			
			if(numRead == headSize) {
				heading = SHA256Utility.getSum(password_.getBytes());
				heading = SHA256Utility.getSum(heading.getBytes());
				final StringBuffer sb = new StringBuffer();
				sb.append('e');
				sb.append('s');
				sb.append('c');
				sb.append('r');
				sb.append('y');
				sb.append('p');
				sb.append('t');
				
				final String orgHeading = heading;
				heading = encryptString(orgHeading,sb.toString());
				final String rh = new String(header);
				if(rh.equalsIgnoreCase(heading))
					good = true;
				else {
					heading = encryptStringOld(orgHeading,sb.toString());
					final String rho = new String(header);
					if(rho.equalsIgnoreCase(heading)) {
						good = true;
						oldMethod = true;
					}
				}
			}
			
			if(!good) {
				is_.reset();
				throw new DataResourceException("Invalid password.");
			}

			// Start reading at the position past the header if one existed.
			BufferedInputStream bis = null;
			if(is_ instanceof BufferedInputStream)
				bis = (BufferedInputStream)is_;
			else
				bis = new BufferedInputStream(is_);

			SecretKeySpec keySpec = new SecretKeySpec(password_.getBytes("UTF8"), "AES");
			Cipher cipher = null;
			
			for(int z=0;z<2;z++) {
				try {
					if(z == 1 || oldMethod) {
						
						if(z > 0)
							is_.reset();
						
						cipher = Cipher.getInstance("AES");
						cipher.init(Cipher.DECRYPT_MODE, keySpec);
						
						
					} else {
						cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
						final String iv = password_.substring(0,16);
						cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("UTF-8")));
					}

					byte[] buffer = null;
					buffer = new byte[1024 * 1024];
					final int defRead = buffer.length;
					int numToRead = defRead;

					int count = 0;
					long size = 0;
					long outwrite = 0;
					
					// If skipping a certain # of bytes at the start of the stream, we do that here.
					int skipLeft = 0;
					if(startReadBytes_ > 0)
						skipLeft = (int)startReadBytes_;

					boolean skipWrite = false;
					
					while(true) {
						byte[] read = fillBuffer(bis,buffer,0,numToRead);
						if(read.length >= buffer.length) {
							if(read != null && read.length > 0)
								size += read.length;

							try {
								final byte[] encrypted = cipher.update(read);
								
								if(encrypted == null)
									break;
								
								if(writeBytes_ > 0 && size >= writeBytes_) {
									boolean writeFinal = false;
									
									if(outwrite > 0)
										writeFinal = true;
									
									if(writeFinal) {
										final int off = (int)(size - writeBytes_);
										// The write bytes may happen to be larger than the read bytes.
										if(off < encrypted.length) {
											if(skipLeft <= 0) {
												bos_final.write(encrypted,0,off);
												outwrite += off;
											} else if(skipLeft < off) {
												final int diff = off - skipLeft;
												bos_final.write(encrypted,skipLeft,diff);
												outwrite += diff;
											}
										}
										else {
											if(skipLeft <= 0) {
												bos_final.write(encrypted);
												outwrite += encrypted.length;
											} else if(skipLeft < encrypted.length) {
												final int diff = encrypted.length - skipLeft;
												bos_final.write(encrypted,skipLeft,diff);
												outwrite += diff;
											}
										}
									} else {
										
										int w = (int)writeBytes_;
										if(skipLeft <= 0) {
											bos_final.write(encrypted,0,w);
											outwrite += w;
										} else if(skipLeft < writeBytes_) {
											final int diff = w - skipLeft;
											bos_final.write(encrypted,skipLeft,diff);
											outwrite += diff;
										}
									}
									
									bos_final.flush();
									
									return outwrite;
								}
								else {
									// Don't write out once the size limit has been hit if skipWrite flag is set to true.
									if(!skipWrite)
									{
										if(skipLeft <= 0) {
											bos_final.write(encrypted);
											outwrite += encrypted.length;
										} else if(skipLeft < encrypted.length) {
											final int diff = encrypted.length - skipLeft;
											bos_final.write(encrypted,skipLeft,diff);
											outwrite += diff;
										}
									}
								}
							} catch(ThreadDeath tdd) {
								throw tdd;
							} catch(OutOfMemoryError oem) {
								throw oem;
							} catch(Throwable t) {
								throw new DataResourceException(t.getMessage(),t);
							}
							
							count++;
							if(readIterations_ > 0 && count >= readIterations_) {
								is_.reset();
								return size;
							}
						} else {
							// Last push since the last buffer is smaller than the full size.
							if(read != null && read.length > 0)
								size += read.length;
							try {
								final byte[] encrypted = cipher.update(read);
								if(encrypted != null) {
									if(writeBytes_ > 0 && size >= writeBytes_) {
										boolean writeFinal = false;
										
										if(outwrite > 0)
											writeFinal = true;
										
										if(writeFinal) {
											final int off = (int)(size - writeBytes_);
											// The write bytes may happen to be larger than the read bytes.
											if(off < encrypted.length) {
												if(skipLeft <= 0) {
													bos_final.write(encrypted,0,off);
													outwrite += off;
												} else if(skipLeft < off) {
													final int diff = off - skipLeft;
													bos_final.write(encrypted,skipLeft,diff);
													outwrite += diff;
												}
											}
											else {
												if(skipLeft <= 0) {
													bos_final.write(encrypted);
													outwrite += encrypted.length;
												} else if(skipLeft < encrypted.length) {
													final int diff = encrypted.length - skipLeft;
													bos_final.write(encrypted,skipLeft,diff);
													outwrite += diff;
												}
											}
										} else {
											
											int w = (int)writeBytes_;
											if(skipLeft <= 0) {
												bos_final.write(encrypted,0,w);
												outwrite += w;
											} else if(skipLeft < writeBytes_) {
												final int diff = w - skipLeft;
												bos_final.write(encrypted,skipLeft,diff);
												outwrite += diff;
											}
										}

										bos_final.flush();

										return outwrite;
									}
									else {
										// Always write out the last blocks if not stopped at the block size.
										if(!skipWrite)
										{
											if(skipLeft <= 0) {
												bos_final.write(encrypted);
												outwrite += encrypted.length;
											} else if(skipLeft < encrypted.length) {
												final int diff = encrypted.length - skipLeft;
												bos_final.write(encrypted,skipLeft,diff);
												outwrite += diff;
											}
										}
									}
								} else
									bos_final.flush();
							} catch(ThreadDeath tdd) {
								throw tdd;
							} catch(OutOfMemoryError oem) {
								throw oem;
							} catch(Throwable t) {
								throw new DataResourceException(t.getMessage(),t);
							}

							break;
						}
					}
				
					// Write out the final block.
					byte[] encrypted = cipher.doFinal();
					
					// Write out the final block, minus any bytes still to be skipped.
					if(encrypted != null) {
						if(!skipWrite)
						{
							if(skipLeft <= 0) {
								bos_final.write(encrypted);
								outwrite += encrypted.length;
							} else if(skipLeft < encrypted.length) {
								final int diff = encrypted.length - skipLeft;
								bos_final.write(encrypted,skipLeft,diff);
								outwrite += diff;
							}
						}
						
						bos_final.flush();
					}
					
					return outwrite;
				} catch(ThreadDeath tdd) {
					throw tdd;
				} catch(Throwable t) {
					if(z == 1)
						throw t;
				}
			}

			throw new DataResourceException("Given final block not properly padded");
		} catch(ThreadDeath tdd) {
			throw tdd;
		} catch(Throwable t) {
			try {
				is_.reset();
			} catch(IOException ioe) {}

			throw new DataResourceException(t.getMessage(),t);
		}
	}
	
	/**
	 * Encrypts all data from the input stream into the output stream with the given password.
	 * 
	 * @param is_  The input stream.
	 * @param os_  The output stream.
	 * @param password_ The password to use during the encryption.
	 * @return The number of bytes encrypted and written to the output stream.
	 * @throws DataResourceException
	 */
	public final static long encryptDataToStream(InputStream is_, OutputStream os_, String password_)throws DataResourceException {
		return encryptDataToStream(is_,os_,password_,false,null);
	}
	
	public final static long encryptDataToStream(InputStream is_, OutputStream os_, String password_, final boolean addHeader_, final String headerPassword_)throws DataResourceException {
		return encryptDataToStreamWithESFormat(is_,os_,password_, addHeader_, headerPassword_);
	}

	/**
	 * Encrypts the input stream in 1 MB chunks, writing each encrypted chunk as a separate object followed by an "end" marker.
	 * @param is_  The input stream.
	 * @param os_  The output stream.
	 * @param password_ The password to use during the encryption.
	 * @return The number of bytes encrypted and written to the output stream.
	 * @throws DataResourceException
	 */
	public final static long encryptDataToStreamAsObject(InputStream is_, OutputStream os_, String password_)throws DataResourceException {

		if(password_ == null || password_.length() <= 0)
			throw new DataResourceException("A valid password must be supplied.");

		if(is_ == null)
			return 0;

		try {

			BufferedInputStream bis = null;
			if(is_ instanceof BufferedInputStream)
				bis = (BufferedInputStream)is_;
			else
				bis = new BufferedInputStream(is_);

			byte[] buffer = null;
			buffer = new byte[1024 * 1024];
			final int defRead = buffer.length;
			int numToRead = defRead;

			long size = 0;
			long cursize = 0;

			ObjectOutputStream oos = new ObjectOutputStream(os_);

			try {
				while(true) {
					byte[] read = fillBuffer(bis,buffer,0,numToRead);

					if(read.length < buffer.length) {
						// Last push since the last buffer is smaller than the full size.
						size += read.length;

						if(read.length > 0) {
							byte[] enc = encryptData(read,password_);
							oos.writeObject(enc);
						}

						oos.writeObject("end");
						oos.flush();
						try { oos.close(); oos = null; } catch(ThreadDeath tdd) { throw tdd; } catch(Throwable t) {}
						return size;
					}

					if(read != null && read.length > 0) {
						size += read.length;
						cursize += read.length;
					}

					byte[] enc = encryptData(read,password_);
					oos.writeObject(enc);

					if(cursize >= (100 * 1000000)) {
						cursize = 0;
						System.gc();
					}
				}
			} finally {
				if(oos != null)
					try { oos.close(); } catch(ThreadDeath tdd) { throw tdd; } catch(Throwable t) {}

			}
		} catch(ThreadDeath tdd) {
			throw tdd;
		} catch(Throwable t) {
			throw new DataResourceException(t.getMessage(),t);
		}
	}

	/**
	 * Reads from the stream until the buffer is full or the stream ends, returning a copy of the bytes read.
	 * @throws DataResourceException
	 */
	private static final byte[] fillBuffer(BufferedInputStream bis, byte[] buffer, int off, int max) throws DataResourceException {
		int numToRead = max;
		int count = 0;
		
		try {
			while(true) {
				if(count > 0) {
					numToRead = max-count;
					if(numToRead == 0)
						return (byte[])ArrayUtility.copyArray(buffer);
				}
				
				final int read = bis.read(buffer,count,numToRead);
				
				if(read <= 0)
					return (byte[])ArrayUtility.changeArraySizeTo(buffer,count);
				
				if(read >= max)
					return (byte[])ArrayUtility.copyArray(buffer);
				
				if(read > 0) {
					count += read;
				} else {
					try { Thread.sleep(10); } catch(ThreadDeath tdd) { throw tdd; } catch(InterruptedException ie) { throw new DataResourceException("fillBuffer thread interruped: " + ie.getMessage(),ie); } catch(Throwable t) {}
				}
			}
		} catch(IOException ioe) {
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
	}
	
	/**
	 * Decrypts the data that was encrypted originally using encryptData.
	 */
	public final static byte[] decryptDataRaw(byte[] bytes_, String password_) throws DataResourceException {
		return decryptDataRaw(bytes_,password_,true);
	}
	
	/**
	 * Tries a 32 byte key first and falls back to a 16 byte key.
	 */
	public final static byte[] decryptDataRaw(byte[] bytes_, String password_, boolean canDetectObjects_) throws DataResourceException {
		// Use the larger key size first.
		byte[] res = null;
		
		try {
			res = decryptDataRaw(bytes_,password_,canDetectObjects_,32);
		} catch(ThreadDeath tdd) {
			throw tdd;
		} catch(Throwable t) {}
		
		if(res == null || res.length <= 0)
			res = decryptDataRaw(bytes_,password_,canDetectObjects_,16);
		
		return res;
	}
	
	/**
	 * Decrypts the data that was encrypted originally using encryptData.
	 */
	public final static byte[] decryptDataRaw(byte[] bytes_, String password_, boolean canDetectObjects_, int strengthBytes_) throws DataResourceException {
		
		if(password_ == null || password_.length() <= 0)
			throw new DataResourceException("A valid password must be supplied.");
		
		if(bytes_ == null)
			return null;
		
		try {
			
			if(canDetectObjects_)
			{
				try {
					final ByteArrayInputStream bais = new ByteArrayInputStream(bytes_);
					final ObjectInputStream ois = new ObjectInputStream(bais) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc_) throws IOException, ClassNotFoundException {
							final String name = desc_.getName();
							if(!"[B".equals(name) && !String.class.getName().equals(name))
								throw new InvalidClassException(name, "Unexpected class in encrypted object stream.");
							return super.resolveClass(desc_);
						}

						@Override
						protected Class<?> resolveProxyClass(String[] interfaces_) throws IOException, ClassNotFoundException {
							throw new InvalidClassException("Unexpected proxy class in encrypted object stream.");
						}
					};

					byte[] fec = new byte[0];

					while(true) {
						final Object o = ois.readObject();
						if(o instanceof String)
							return fec;
						if(o instanceof byte[]) {
							byte[] bs = (byte[])o;
							bs = decryptDataRaw(bs,password_,false,strengthBytes_);
							fec = (byte[])ArrayUtility.appendToArray(fec,bs);
						}
					}
				} catch(ThreadDeath tdd) {
					throw tdd;
				} catch(Throwable t) {
					return decryptDataRaw(bytes_,password_,false,strengthBytes_);
				}
			}
		
			if(password_.length() < strengthBytes_) {
				final int init = password_.length();
				for(int i=init;i<strengthBytes_;i++)
					password_ += 'X';
			}

			SecretKeySpec keySpec = new SecretKeySpec(password_.getBytes("UTF8"), "AES");
			Cipher cipher = null;

			// Try two methods of encryption.
			for(int z=0;z<2;z++) {
				try {
					if(z == 1) {
						cipher = Cipher.getInstance("AES");
						cipher.init(Cipher.DECRYPT_MODE, keySpec);
					} else {
						cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
						final String iv = password_.substring(0,16);
						cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("UTF-8")));
					}

					byte[] decrypted = cipher.doFinal(bytes_);
					return decrypted;
				} catch(ThreadDeath tdd) {
					throw tdd;
				} catch(Throwable t) {
					if(z == 1)
						throw t;
				}
			}

			throw new DataResourceException("Given final block not properly padded");
		} catch(ThreadDeath tdd) {
			throw tdd;
		} catch(Throwable t) {
			throw new DataResourceException(t.getMessage(),t);
		}
	}
	
	/**
	 * Decrypts the data that was encrypted originally using encryptData.
	 */
	public final static byte[] decryptDataRaw(InputStream bis_, String password_, boolean canDetectObjects_) throws DataResourceException {
		return decryptDataRaw(bis_, password_, canDetectObjects_, 0, new IntValue());
	}

}
