package com.brivolor.security;
import com.brivolor.data.IntValue;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.FileUtilityListenerInterface;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static helpers for password-based file encryption. Re-encryption decrypts each ".esenc" file and
 * then encrypts it again under a new password.
 */
public final class EncryptionUtility {

	/**
	 * Re-encrypts a ".esenc" file, or the ".esenc" files in a directory, from oldPassword to
	 * password, and returns how many files were re-encrypted. Subdirectories are only processed
	 * when recursive is set, and each one goes through this same method. A stopped listener ends
	 * the work with VetoException; a paused listener is polled once per second until it resumes or
	 * stops. Entries that fail are printed and skipped, so one bad file does not stop the rest of
	 * a directory.
	 */
	public static final int reencryptFile(String file, String oldPassword, String password, boolean addExt,
			boolean deleteOriginalAfterEncrypt, boolean outputProgress, boolean multipleThreads, int shredPasses,
			boolean overwrite, boolean recursive, FileUtilityListenerInterface lis, boolean encryptedHeader,
			String headerPassword, boolean overrideEncryptedFileTimestamp, String overrideOutputPath)
			throws VetoException, DataResourceException {
		boolean removeExt = true;
		boolean onlyEncFiles = true;
		boolean openAfter = false;
		ArrayList outputFileNames = new ArrayList();
		boolean newDeleteOriginalAfterEncrypt = true;
		int count = 0;
		int threads = 16;
		File f = new File(file);
		if (f.isDirectory()) {
			File[] fs = f.listFiles();
			if (multipleThreads) {
				final IntValue iv = new IntValue(0);
				Thread[] tds = new Thread[16];
				HashMap hm = new HashMap();
				for (int z = 0; z < tds.length; z++) {
					if (lis != null && lis.isStopped()) {
						throw new VetoException("Re-enryption aborted.");
					}
					// wait while paused, abort if stopped meanwhile
					pauseWait: {
						if (lis != null && lis.isPaused()) {
							do {
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException ie) {
									throw new DataResourceException(ie.getMessage(), ie);
								}
								if (!lis.isPaused()) {
									break pauseWait;
								}
							} while (!lis.isStopped());
							throw new VetoException("Re-encryption aborted.");
						}
					}
					int pos = z;
					// each thread gets its own slice of the directory entries, the last one takes the remainder
					final ArrayList mine = new ArrayList();
					// Each of the 16 threads gets fs.length / 16 entries, and the last thread is
					// stretched to the end. For example, with 40 entries recs is 2, thread 3 takes
					// 6..7 and thread 15 takes 30..39 instead of 30..31.
					int recs = fs.length / tds.length;
					int stop = recs * pos + recs;
					if (z == tds.length - 1 && stop < fs.length) {
						stop = fs.length;
					}
					// With 16 or fewer entries recs is 0, so thread z takes only entry z. Threads
					// numbered at or beyond fs.length get an empty list and finish at once.
					if (fs.length > 16) {
						for (int x = recs * pos; x < stop && x <= fs.length; x++) {
							// The map records entries already handed out, so no file is given to
							// two threads.
							if (!hm.containsKey(fs[x])) {
								mine.add(fs[x]);
								hm.put(fs[x], fs);
							}
						}
					} else if (z < fs.length && !hm.containsKey(fs[z])) {
						mine.add(fs[z]);
						hm.put(fs[z], fs);
					}
					// All threads are created before any is started, so the slicing above finishes
					// before any worker runs.
					tds[z] = new Thread() {
						@Override
						public void run() {
							// Files handled by this worker are counted in the shared iv, which is
							// what the method returns on this path.
							int count = 0;
							File[] mz = (File[]) mine.toArray(new File[0]);
							for (int i = 0; i < mz.length; i++) {
								if (lis != null && lis.isStopped()) {
									return;
								}
								pauseWait: {
									if (lis != null && lis.isPaused()) {
										do {
											try {
												Thread.sleep(1000L);
											} catch (InterruptedException ie) {
												return;
											}
											if (!lis.isPaused()) {
												break pauseWait;
											}
										} while (!lis.isStopped());
										return;
									}
								}
								try {
									FileInputStream is = null;
									if (mz[i].isDirectory() && mz[i].exists()) {
										if (recursive) {
											File[] subs = mz[i].listFiles();
											if (subs != null) {
												int a = 0;
												while (a < subs.length) {
													if (lis != null && lis.isStopped()) {
														return;
													}
													pauseWait: {
														if (lis != null && lis.isPaused()) {
															do {
																try {
																	Thread.sleep(1000L);
																} catch (InterruptedException ie) {
																	return;
																}
																if (!lis.isPaused()) {
																	break pauseWait;
																}
															} while (!lis.isStopped());
															return;
														}
													}
													// A subdirectory is re-encrypted by a nested call,
													// which may start its own 16 threads when
													// multipleThreads is set. Its count is added to the
													// shared total.
													int rcount = EncryptionUtility.reencryptFile(subs[a]
															.getCanonicalPath(), oldPassword, password, addExt,
															deleteOriginalAfterEncrypt, outputProgress, multipleThreads,
															shredPasses, overwrite, recursive, lis, encryptedHeader,
															headerPassword, overrideEncryptedFileTimestamp,
															overrideOutputPath);
													count += rcount;
													// iv is shared by all workers, so each
													// read-modify-write of it has to hold its lock.
													synchronized (iv) {
														int v = iv.getValue();
														v += rcount;
														iv.setValue(v);
														a++;
													}
												}
											}
										}
										// A directory entry needs no decryption of its own, so the
										// worker moves on to the next entry.
										continue;
									}
									if (mz[i].exists() && mz[i].getName().toLowerCase().endsWith(".esenc")) {
										try {
											long fd = mz[i].lastModified();
											is = new FileInputStream(mz[i]);
											BufferedInputStream bis = new BufferedInputStream(is);
											try {
												String fn = mz[i].getCanonicalPath();
												String orgparent = mz[i].getParent();
												if (mz[i].getName().toLowerCase().endsWith(".esenc")) {
													File par = mz[i].getParentFile();
													String parPath = null;
													if (par == null) {
														parPath = FileUtility.getWorkingDirectory();
													} else {
														parPath = par.getCanonicalPath();
													}
													// The output name is the input name with ".esenc"
													// removed, in the input's canonical parent or the
													// working directory. For example, "docs/a.txt.esenc"
													// becomes "<canonical docs>/a.txt".
													fn = parPath + File.separator + mz[i].getName()
															.substring(0, mz[i].getName().length() - ".esenc".length());
												}
												// An output override keeps the file name but
												// replaces its directory.
												if (overrideOutputPath != null && overrideOutputPath.length() > 0) {
													File nf = new File(fn);
													String nn = nf.getName();
													fn = overrideOutputPath + File.separator + nn;
												}
												// This is checked before FileOutputStream creates or
												// truncates the file, so cleanup after a failure
												// removes only output this call created. Output that
												// was already there is left in place.
												boolean exists = new File(fn).exists();
												FileOutputStream fos = new FileOutputStream(fn);
												BufferedOutputStream bos = new BufferedOutputStream(fos);
												try {
													EncryptionUtility.decryptDataToStream(bis, bos, oldPassword, 0,
															headerPassword);
													outputFileNames.add(fn);
												} catch (ThreadDeath tdd2) {
													throw tdd2;
												} catch (DataResourceException ex) {
													if (!exists) {
														String m = ex.getMessage();
														// A padding failure during decryption is reported as
														// a wrong password or a corrupt file. The partial
														// output is shredded, or deleted when shredPasses is
														// 0.
														if (m != null
																&& m.toLowerCase().indexOf("not properly padded") >= 0) {
															bos.close();
															bos = null;
															fos.close();
															fos = null;
															try {
																if (shredPasses > 0) {
																	FileUtility.shred(new File(fn), shredPasses, false);
																} else {
																	FileUtility.delete(fn, false, false);
																}
															} catch (Exception e1) {}
															throw new DataResourceException("The provided password is either incorrect, or the file is corrupted.",
																	ex);
														}
													}
													throw ex;
												} catch (Throwable t2a) {
													// remove the partly written output unless it existed before
													if (!exists) {
														try {
															bos.close();
															bos = null;
														} catch (ThreadDeath tdd) {
															throw tdd;
														} catch (Throwable e1) {}
														try {
															fos.close();
															fos = null;
														} catch (ThreadDeath tdd) {
															throw tdd;
														} catch (Throwable e1) {}
														try {
															if (shredPasses > 0) {
																FileUtility.shred(new File(fn), shredPasses, false);
															} else {
																FileUtility.delete(fn, false, false);
															}
														} catch (Exception e1) {}
													}
													throw t2a;
												} finally {
													if (bos != null) {
														try {
															bos.close();
														} catch (ThreadDeath tdd) {
															throw tdd;
														} catch (Throwable e1) {}
													}
													if (fos != null) {
														try {
															fos.close();
														} catch (ThreadDeath tdd) {
															throw tdd;
														} catch (Throwable e1) {}
													}
												}
												// The encrypted file's timestamp is copied onto the
												// decrypted file and passed on as an explicit date,
												// so the re-encrypted file keeps it.
												long explicitModifiedDate = 0L;
												if (overrideEncryptedFileTimestamp) {
													new File(fn).setLastModified(fd);
													explicitModifiedDate = fd;
												}
												// The plaintext is encrypted again under the new
												// password. The original parent directory is passed
												// along with shredPasses, which is used again here.
												EncryptionUtility.encryptFile(fn, password, true, true, true, true,
														true, shredPasses, true, false, lis, encryptedHeader,
														headerPassword, overrideEncryptedFileTimestamp,
														explicitModifiedDate, orgparent);
												synchronized (iv) {
													int v = iv.getValue();
													v++;
													iv.setValue(v);
												}
											} catch (IOException ioe) {
												throw new DataResourceException(ioe.getMessage(), ioe);
											}
										} catch (FileNotFoundException fe) {
											throw new DataResourceException(fe.getMessage(), fe);
										} finally {
											try {
												is.close();
											} catch (ThreadDeath tdd) {
												throw tdd;
											} catch (Throwable e1) {}
										}
									}
								} catch (ThreadDeath tdd) {
									throw tdd;
								} catch (Throwable t3) {
									try {
										System.out.println("Error decrypting '" + mz[i].getCanonicalPath() + "'");
									} catch (IOException e1) {}
									t3.printStackTrace();
								}
							}
						}
					};
				}
				for (int z = 0; z < tds.length; z++) {
					tds[z].start();
				}
				// poll until every worker thread has finished
				while (true) {
					int tc = 0;
					for (int z = 0; z < tds.length; z++) {
						if (!tds[z].isAlive()) {
							tc++;
						}
					}
					if (tc == tds.length) {
						return iv.getValue();
					}
					try {
						Thread.sleep(100L);
					} catch (InterruptedException ie) {
						throw new DataResourceException(ie.getMessage(), ie);
					}
				}
			}
			// Sequential path, used when multipleThreads is false. The count is kept in the local
			// count.
			for (int i = 0; i < fs.length; i++) {
				if (lis != null && lis.isStopped()) {
					throw new VetoException("Decryption aborted.");
				}
				pauseWait: {
					if (lis != null && lis.isPaused()) {
						do {
							try {
								Thread.sleep(1000L);
							} catch (InterruptedException ie) {
								throw new DataResourceException(ie.getMessage(), ie);
							}
							if (!lis.isPaused()) {
								break pauseWait;
							}
						} while (!lis.isStopped());
						throw new VetoException("Decryption aborted.");
					}
				}
				try {
					FileInputStream is = null;
					if (fs[i].isDirectory() && fs[i].exists()) {
						if (recursive) {
							File[] subs = fs[i].listFiles();
							if (subs != null) {
								for (int a = 0; a < subs.length; a++) {
									if (lis != null && lis.isStopped()) {
										throw new VetoException("Re-encryption aborted.");
									}
									pauseWait: {
										if (lis != null && lis.isPaused()) {
											do {
												Thread.sleep(1000L);
												if (!lis.isPaused()) {
													break pauseWait;
												}
											} while (!lis.isStopped());
											// A stop during this pause surfaces as an IOException,
											// which the handler below prints; it does not abort
											// the whole call.
											throw new IOException("Re-encryption aborted.");
										}
									}
									// Each subdirectory entry goes through this same method, so
									// nested files are counted in the result.
									count += reencryptFile(subs[a].getCanonicalPath(), oldPassword, password, addExt,
											deleteOriginalAfterEncrypt, outputProgress, multipleThreads, shredPasses,
											overwrite, recursive, lis, encryptedHeader, headerPassword,
											overrideEncryptedFileTimestamp, overrideOutputPath);
								}
							}
						}
					} else if (fs[i].exists() && fs[i].getName().toLowerCase().endsWith(".esenc")) {
						try {
							long fd = fs[i].lastModified();
							is = new FileInputStream(fs[i]);
							BufferedInputStream bis = new BufferedInputStream(is);
							try {
								String fn = fs[i].getCanonicalPath();
								String orgparent = fs[i].getParent();
								if (fs[i].getName().toLowerCase().endsWith(".esenc")) {
									File par = fs[i].getParentFile();
									String parPath = null;
									if (par == null) {
										parPath = FileUtility.getWorkingDirectory();
									} else {
										parPath = par.getCanonicalPath();
									}
									fn = parPath + File.separator
											+ fs[i].getName().substring(0, fs[i].getName().length() - ".esenc".length());
								}
								if (overrideOutputPath != null && overrideOutputPath.length() > 0) {
									File nf = new File(fn);
									String nn = nf.getName();
									fn = overrideOutputPath + File.separator + nn;
								}
								boolean exists = new File(fn).exists();
								FileOutputStream fos = new FileOutputStream(fn);
								BufferedOutputStream bos = new BufferedOutputStream(fos);
								try {
									decryptDataToStream(bis, bos, oldPassword, 0, headerPassword);
									outputFileNames.add(fn);
								} catch (ThreadDeath tdd2) {
									throw tdd2;
								} catch (DataResourceException ex) {
									if (!exists) {
										String m = ex.getMessage();
										if (m != null && m.toLowerCase().indexOf("not properly padded") >= 0) {
											bos.close();
											bos = null;
											fos.close();
											fos = null;
											try {
												if (shredPasses > 0) {
													FileUtility.shred(new File(fn), shredPasses, false);
												} else {
													FileUtility.delete(fn, false, false);
												}
											} catch (Exception e) {}
											throw new DataResourceException("The provided password is either incorrect, or the file is corrupted.",
													ex);
										}
									}
									throw ex;
								} catch (Throwable t2a) {
									// remove the partly written output unless it existed before
									if (!exists) {
										try {
											bos.close();
											bos = null;
										} catch (ThreadDeath tdd) {
											throw tdd;
										} catch (Throwable e) {}
										try {
											fos.close();
											fos = null;
										} catch (ThreadDeath tdd) {
											throw tdd;
										} catch (Throwable e) {}
										try {
											if (shredPasses > 0) {
												FileUtility.shred(new File(fn), shredPasses, false);
											} else {
												FileUtility.delete(fn, false, false);
											}
										} catch (Exception e) {}
									}
									throw t2a;
								} finally {
									if (bos != null) {
										try {
											bos.close();
										} catch (ThreadDeath tdd) {
											throw tdd;
										} catch (Throwable e) {}
									}
									if (fos != null) {
										try {
											fos.close();
										} catch (ThreadDeath tdd) {
											throw tdd;
										} catch (Throwable e) {}
									}
								}
								long explicitModifiedDate = 0L;
								if (overrideEncryptedFileTimestamp) {
									new File(fn).setLastModified(fd);
									explicitModifiedDate = fd;
								}
								encryptFile(fn, password, true, true, true, true, true, shredPasses, true, false, lis,
										encryptedHeader, headerPassword, overrideEncryptedFileTimestamp,
										explicitModifiedDate, orgparent);
								count++;
							} catch (IOException ioe) {
								throw new DataResourceException(ioe.getMessage(), ioe);
							}
						} catch (FileNotFoundException fe) {
							throw new DataResourceException(fe.getMessage(), fe);
						} finally {
							try {
								is.close();
							} catch (ThreadDeath tdd) {
								throw tdd;
							} catch (Throwable e) {}
						}
					}
				} catch (InterruptedException ie) {
					throw new DataResourceException("Decryption thread interruped: " + ie.getMessage(), ie);
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t3) {
					try {
						System.out.println("Error decrypting '" + fs[i].getCanonicalPath() + "'");
					} catch (IOException e) {}
					t3.printStackTrace();
				}
			}
		} else {
			// Single-file path. A file that is missing or does not end in ".esenc" is ignored, and
			// the method returns 0.
			FileInputStream is = null;
			String n = f.getName();
			boolean end = n.toLowerCase().endsWith(".esenc");
			BufferedInputStream bis = null;
			if (f.exists() && end) {
				try {
					is = new FileInputStream(f);
					long fd = f.lastModified();
					bis = new BufferedInputStream(is);
					try {
						String fn = f.getCanonicalPath();
						String orgparent = f.getParent();
						if (f.getName().toLowerCase().endsWith(".esenc")) {
							File par = f.getParentFile();
							String parPath = null;
							if (par == null) {
								parPath = FileUtility.getWorkingDirectory();
							} else {
								parPath = par.getCanonicalPath();
							}
							fn = parPath + File.separator
									+ f.getName().substring(0, f.getName().length() - ".esenc".length());
						}
						if (overrideOutputPath != null && overrideOutputPath.length() > 0) {
							File nf = new File(fn);
							String nn = nf.getName();
							fn = overrideOutputPath + File.separator + nn;
						}
						boolean exists = new File(fn).exists();
						FileOutputStream fos = new FileOutputStream(fn);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						try {
							decryptDataToStream(bis, bos, oldPassword, 0, headerPassword);
							outputFileNames.add(fn);
						} catch (DataResourceException ex) {
							if (!exists) {
								String m = ex.getMessage();
								if (m != null && m.toLowerCase().indexOf("not properly padded") >= 0) {
									bos.close();
									bos = null;
									fos.close();
									fos = null;
									try {
										if (shredPasses > 0) {
											FileUtility.shred(new File(fn), shredPasses, false);
										} else {
											FileUtility.delete(fn, false, false);
										}
									} catch (Exception e) {}
									throw new DataResourceException("The provided password is either incorrect, or the file is corrupted.",
											ex);
								}
							}
							throw ex;
						} finally {
							if (bis != null) {
								try {
									bis.close();
									bis = null;
								} catch (ThreadDeath tdd) {
									throw tdd;
								} catch (Throwable e) {}
							}
							if (is != null) {
								try {
									is.close();
									is = null;
								} catch (ThreadDeath tdd) {
									throw tdd;
								} catch (Throwable e) {}
							}
							try {
								if (bos != null) {
									bos.close();
								}
							} catch (ThreadDeath tdd) {
								throw tdd;
							} catch (Throwable e) {}
							try {
								if (fos != null) {
									fos.close();
								}
							} catch (ThreadDeath tdd) {
								throw tdd;
							} catch (Throwable e) {}
						}
						long explicitModifiedDate = 0L;
						if (overrideEncryptedFileTimestamp) {
							new File(fn).setLastModified(fd);
							explicitModifiedDate = fd;
						}
						encryptFile(fn, password, true, true, true, true, true, shredPasses, true, false, lis,
								encryptedHeader, headerPassword, overrideEncryptedFileTimestamp, explicitModifiedDate,
								orgparent);
						count++;
					} catch (IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					}
				} catch (FileNotFoundException fe) {
					throw new DataResourceException(fe.getMessage(), fe);
				} finally {
					if (bis != null) {
						try {
							bis.close();
						} catch (ThreadDeath tdd) {
							throw tdd;
						} catch (Throwable e) {}
					}
					if (is != null) {
						try {
							is.close();
						} catch (ThreadDeath tdd) {
							throw tdd;
						} catch (Throwable e) {}
					}
				}
			}
		}
		return count;
	}

	/**
	 * Convenience overload. It does not override the timestamp, uses an explicit date of 0, and
	 * passes a null original parent.
	 */
	public static final int encryptFile(String file, String password, boolean onlyNonEncFiles, boolean addExt, boolean deleteOriginalAfterEncrypt, boolean outputProgress,
		boolean multipleThreads, int shredPasses, boolean overwrite, boolean recursive, FileUtilityListenerInterface lis,
		boolean encryptedHeader, String headerPassword) throws VetoException, DataResourceException {
			return encryptFile(file,password,onlyNonEncFiles,addExt,deleteOriginalAfterEncrypt,outputProgress,multipleThreads,shredPasses,overwrite,recursive,lis,encryptedHeader, headerPassword, false, 0L, null);
		}

}
