package com.brivolor.security;

import com.brivolor.data.IntValue;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;
import com.brivolor.io.FileUtilityListenerInterface;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A utility class with high-level methods to encrypt and decrypt files and
 * data streams.
 */
public final class EncryptionUtility {

    /**
     * Encrypts and creates a new file or multiple if a directory is given
     * that has the same name as the original file, but appends '.esenc'
     * to the end when the addExt flag is set.  If the delete flag and the
     * addExt flag are set to true, the original file will be deleted (or
     * shredded) once the encryption is complete.
     *
     * This method also supports encrypting multiple files in the case of a
     * directory being passed to it.</br></br>
     *
     * @param file
     *   The file or directory to encrypt.
     *
     * @param password
     *   The password needed to encrypt the file.
     *
     * @param delete
     *   The flag to indicate the original should also be deleted.
     *
     * @param multiThreaded
     *   The flag to indicate that if the file is a directory then it should
     *   use 16 different threads to process the files.
     *
     * @param overwrite
     *   A flag indicating if existing files with the same name of the output
     *   should be overwritten.  If false and the file exists its skipped.
     *
     * @param recursive
     *   A flag specifying if directories should recursively be processed.
     *
     * @param lis
     *   An optional listener to get a progress of the files being processed
     *   and veto out of the loop.  If null its not used.
     *
     * @param encryptedHeader
     *   If true the header is also encrypted, otherwise its not encrypted and
     *   the headerPassword is skipped.
     *
     * @param headerPassword
     *   The password used to encrypt the header if its specified to be
     *   encrypted.
     *
     * @param overrideEncryptedFileTimestamp
     *   A flag indicating if the timestamp of the encryped output file be
     *   overriden or not.  If false the timestamp will always be the time
     *   that the output file is created on disk, if true and the
     *   explicitModifiedDate is not greater than 0 then the timestamp will
     *   use the original files timestamp, otherwise its the given timestamp.
     *
     * @param overrideOutputFilePath
     *   An optional field to override where the output file is located.  If
     *   this is null or empty then its not used and the output file is
     *   expected to be in the same path as the source file.
     *
     * @return
     *   Returns the total number of files encrypted.
     *
     * @throws DataResourceException
     *   If an IO exception occurs a DataResourceException is thrown with the
     *   original IO exception as the cause.</br></br>
     *
     * @throws VetoException
     *   If the lis indicates to stop by the method isStopped() returning true,
     *   then a VetoException is thrown with a message stating that the
     *   process was aborted.
     */
    public static final int encryptFile(final String file, final String password, final boolean onlyNonEncFiles, boolean addExt, final boolean delete, final boolean outputProgress, final boolean multiThreaded, final int shredPasses, final boolean overwrite, final boolean recursive, final FileUtilityListenerInterface lis, final boolean encryptedHeader, final String headerPassword, final boolean overrideEncryptedFileTimestamp, final long explicitModifiedDate, final String overrideOutputFilePath) throws VetoException, DataResourceException {

        //
        // Check if the file is a directory.
        //

        int threadCount = 16;
        File f = new File(file);
        if (f.isDirectory()) {

            //
            // Check if we can do a multi-threading.  If there isn't more
            // then threadCount files to do then don't bother with the
            // multi-thread stuff.
            //

            final File[] files = f.listFiles();
            // Threads are used only when more than threadCount entries are listed; with 16 entries
            // or fewer the single thread loop below handles the directory.
            if ((multiThreaded) && (files.length > threadCount)) {

                //
                // Create a counter and then get a list of threadCount inputs.
                //

                final IntValue total = new IntValue(0);
                // Every slot gets a thread even if its list is empty, because the wait loop below
                // checks all threadCount threads.
                Thread[] threads = new Thread[threadCount];
                final HashMap assigned = new HashMap();
                for (int i = 0; i < threads.length; i++) {

                    //
                    // Check if we need to abort.
                    //

                    if ((lis != null) && (lis.isStopped())) {
                        throw new VetoException("Encryption aborted.");
                    }

                    //
                    // Check if we need to pause.
                    //

                    if ((lis != null) && (lis.isPaused())) {
                        boolean bDone = false;
                        while (!bDone) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                throw new DataResourceException(ie.getMessage(),
                                                                ie);
                            }     // catch

                            //
                            // Check if its not paused anymore.
                            //

                            if (!lis.isPaused()) {
                                bDone = true;
                                break;
                            }     // if

                            //
                            // Check if we need to abort.
                            //

                            if ((lis != null) && (lis.isStopped())) {
                                throw new VetoException(
                                        "Encryption aborted.");
                            }     // if
                        }     // while

                    }     // if
                    final int slot = i;

                    //
                    // Create a list for this slot.
                    //

                    final ArrayList<File> own = new ArrayList<File>();

                    //
                    // Add all of the files to the list.
                    //

                    int iEndIndex = files.length / threads.length;
                    // End index of this slot's slice: with 40 files and 16 slots the slice size is
                    // 40 / 16 = 2, so slot 3 ends at 2 * 3 + 2 = 8 and covers indexes 6 and 7.
                    iEndIndex = (iEndIndex * slot) + iEndIndex;
                    if ((i == threads.length - 1) &&
                            (iEndIndex < files.length)) {
                        // The last slot takes every file left over by the integer division; with
                        // 40 files slots 0 to 14 cover indexes 0 to 29 and slot 15 covers 30 to
                        // 39.
                        iEndIndex = files.length;
                    }     // if

                    // The slice starts at size * slot, so the slices follow each other without
                    // gaps; the last slot's range runs to files.length.
                    for (int j = ((files.length / threads.length) * slot);
                            (j < iEndIndex) && (j <= files.length); j++) {
                        // Each file is put in the map once it is assigned, so no file can land in
                        // two slots even if the slice bounds overlap.
                        if (!assigned.containsKey(files[j])) {
                            own.add(files[j]);
                            assigned.put(files[j], files);
                        }     // if
                    }     // for

                    // Each worker walks only its own list, so no two workers write the same
                    // output; the shared total is changed only inside a lock on it.
                    threads[i] = new Thread() {

                        public void run() {
                            int count = 0;
                            File[] items = (File[]) own.toArray(new File[0]);
                            for (int i2 = 0; i2 < items.length; i2++) {

                                //
                                // Check if we need to abort.
                                //

                                if ((lis != null) && (lis.isStopped())) {
                                    // A stop request inside a worker just ends that worker; the
                                    // others stop at their next check, and the count so far is
                                    // still returned instead of a VetoException.
                                    return;
                                }     // if

                                //
                                // Check if we need to pause.
                                //

                                if ((lis != null) && (lis.isPaused())) {
                                    boolean bDone = false;
                                    while (!bDone) {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException ie) {
                                            // An interrupt during a pause ends this worker
                                            // quietly; the files left in its list are not
                                            // processed.
                                            return;
                                        }     // catch

                                        //
                                        // Check if its not paused anymore.
                                        //

                                        if (!lis.isPaused()) {
                                            bDone = true;
                                            break;
                                        }     // if

                                        //
                                        // Check if we need to abort.
                                        //

                                        if ((lis != null) &&
                                                (lis.isStopped())) {
                                            return;
                                        }     // if
                                    }     // while

                                }     // if
                                try {
                                    FileInputStream is = null;
                                    // Entries that are not directories, or that vanished after
                                    // listing, go to the file branch; that branch then checks
                                    // again that the file exists.
                                    if (!items[i2].isDirectory() ||
                                            !items[i2].exists()) {

                                        //
                                        // Check if the file exists.
                                        //

                                        if ((items[i2].exists()) &&
                                                ((!onlyNonEncFiles) || ((onlyNonEncFiles) &&
                                                                        (!items[i2].
                                                                         getName().
                                                                         toLowerCase().
                                                                         endsWith(".esenc"))))) {

                                            //
                                            // Create the streams.
                                            //

                                            try {
                                                is = new FileInputStream(items[
                                                        i2]);

                                                //
                                                // Do the encryption.
                                                //

                                                boolean skip = false;
                                                try {

                                                    //
                                                    // Build the file name.
                                                    //

                                                    String fn =
                                                            items[i2].
                                                            getCanonicalPath();
                                                    if ((overrideOutputFilePath != null) && (overrideOutputFilePath.length() > 0)) {
                                                        // With an output path set, the output keeps the
                                                        // source name in that directory; without addExt it
                                                        // has no '.esenc' suffix.
                                                        fn = overrideOutputFilePath + File.separator + items[i2].getName();
                                                    }     // if


                                                    if (addExt) {
                                                        File par = null;
                                                        if ((overrideOutputFilePath != null) && (overrideOutputFilePath.length() > 0)) {
                                                            par = new File(overrideOutputFilePath);
                                                        } else {
                                                            par = items[i2].
                                                                    getParentFile();
                                                        }     // else
                                                        String parPath = null;
                                                        if (par == null) {
                                                            // A file with no parent directory is placed under
                                                            // the process working directory.
                                                            parPath = com.brivolor.io.FileUtility.getWorkingDirectory();
                                                        } else {
                                                            parPath = par.
                                                                    getCanonicalPath();
                                                        }     // else

                                                        // With addExt the output is always the parent (or
                                                        // override) path plus the name plus '.esenc', for
                                                        // example "/data/a.txt" becomes "/data/a.txt.esenc".
                                                        fn = parPath +
                                                                File.separator +
                                                                items[i2].
                                                                getName() +
                                                                ".esenc";
                                                    }     // if

                                                    //
                                                    // Check if the overwrite
                                                    // flag is not set and the
                                                    // file exists.
                                                    //

                                                    if ((com.brivolor.io.FileUtility.exists(fn)) &&
                                                            (addExt) &&
                                                            (!overwrite)) {
                                                        // An existing output is kept only when addExt is set
                                                        // and overwrite is off; without addExt the output is
                                                        // written even if it exists.
                                                        skip = true;
                                                    }     // if

                                                    //
                                                    // Check if we are skipping
                                                    // saving the file.
                                                    //

                                                    if (!skip) {
                                                        // The source time is read before any write, so it is
                                                        // still known when the source is deleted later.
                                                        long fd = items[i2].
                                                                lastModified();
                                                        FileOutputStream fos =
                                                                new FileOutputStream(
                                                                fn);
                                                        BufferedOutputStream bos = new BufferedOutputStream(
                                                                fos);
                                                        try {
                                                            // Both streams are closed in the finally block so
                                                            // the output is flushed and released even when
                                                            // encryption fails.
                                                            encryptDataToStream(is, bos, password, encryptedHeader, headerPassword);
                                                        } finally {
                                                            try {
                                                                bos.close();
                                                            } catch (ThreadDeath tt) {
                                                                throw tt;
                                                            } catch (Throwable t) {
                                                            }     // catch
                                                            try {
                                                                fos.close();
                                                            } catch (ThreadDeath tt) {
                                                                throw tt;
                                                            } catch (Throwable t) {
                                                            }     // catch

                                                        }     // finally

                                                        //
                                                        // Do a check here to see if the flag is set to override
                                                        // the file timestamp.
                                                        //

                                                        if (overrideEncryptedFileTimestamp) {
                                                            // The explicit date is used only when it is
                                                            // positive; zero or a negative value keeps the
                                                            // source file's own time.
                                                            if (explicitModifiedDate > 0L) {
                                                                fd = explicitModifiedDate;
                                                            }     // if

                                                            // The time is set after the streams are closed,
                                                            // because writing into the file afterwards would
                                                            // change it again.
                                                            new File(fn).
                                                                    setLastModified(
                                                                    fd);
                                                        }     // if

                                                        //
                                                        // Increase the count.
                                                        //

                                                        synchronized (total) {
                                                            // Workers update the shared total one at a time
                                                            // under the lock, so increments from different
                                                            // threads are not lost.
                                                            int v = total.
                                                                    getValue();
                                                            v++;
                                                            total.setValue(v);
                                                        }     // synchronized

                                                        //
                                                        // Check if the delete
                                                        // flag is set and the
                                                        // addext flag is set.
                                                        //

                                                        if ((delete) &&
                                                                (addExt)) {

                                                            //
                                                            // Close the file
                                                            // input stream
                                                            // so we can delete
                                                            // it.
                                                            //

                                                            is.close();
                                                            is = null;

                                                            //
                                                            // Check if the
                                                            // user wants to
                                                            // shred it.
                                                            //

                                                            if (shredPasses >
                                                                    0) {
                                                                // The source is removed only when delete and addExt
                                                                // are both set, so the source is never deleted when
                                                                // the output could be the same file.
                                                                com.brivolor.io.FileUtility.
                                                                        shred(
                                                                        items[
                                                                        i2],
                                                                        shredPasses,
                                                                        false);
                                                            } else {
                                                                com.brivolor.io.FileUtility.
                                                                        delete(
                                                                        items[
                                                                        i2],
                                                                        false,
                                                                        false);
                                                            }     // else

                                                        }     // if

                                                        //
                                                        // Check if the user
                                                        // wants the progress
                                                        // outputed.
                                                        //

                                                        if (outputProgress) {
                                                            System.out.
                                                                    println("Encrypted '" +
                                                                    items[i2].
                                                                    getCanonicalPath() +
                                                                    "'.");
                                                        }     // if
                                                    }     // if
                                                } catch (IOException ioe) {
                                                    throw new DataResourceException(
                                                            ioe.getMessage(),
                                                            ioe);
                                                }     // catch

                                            } catch (FileNotFoundException fe) {
                                                throw new DataResourceException(
                                                        fe.getMessage(), fe);
                                            }     // catch
                                            finally {
                                                try {
                                                    if (is != null) {
                                                        is.close();
                                                    }     // if
                                                } catch (ThreadDeath tt) {
                                                    throw tt;
                                                } catch (Throwable t) {
                                                }     // catch
                                            }     // finally

                                        }     // if

                                    } else {

                                        //
                                        // Check if the recursive flag is set.
                                        //

                                        if (recursive) {
                                            File[] subs = items[i2].listFiles();
                                            if (subs != null) {
                                                for (int j = 0;
                                                        j < subs.length; j++) {

                                                    //
                                                    // Check if we need to
                                                    // abort.
                                                    //

                                                    if ((lis != null) &&
                                                            (lis.isStopped())) {
                                                        return;
                                                    }     // if

                                                    //
                                                    // Check if we need to pause.
                                                    //

                                                    if ((lis != null) &&
                                                            (lis.isPaused())) {
                                                        boolean bDone = false;
                                                        while (!bDone) {
                                                            try {
                                                                Thread.sleep(1000);
                                                            } catch (InterruptedException ie) {
                                                                return;
                                                            }     // catch

                                                            //
                                                            // Check if its not paused anymore.
                                                            //

                                                            if (!lis.isPaused()) {
                                                                bDone = true;
                                                                break;
                                                            }     // if

                                                            //
                                                            // Check if we need to abort.
                                                            //

                                                            if ((lis != null) &&
                                                                    (lis.isStopped())) {
                                                                return;
                                                            }     // if
                                                        }     // while

                                                    }     // if
                                                    // A local zero hides the explicit date for
                                                    // subdirectory calls, so their files keep their own
                                                    // source time when the timestamp is overridden.
                                                    long explicitModifiedDate =
                                                            0L;
                                                    // Subdirectories are processed on this worker's
                                                    // thread with multi-threading off, so the thread
                                                    // count does not grow with depth.
                                                    int subCount = encryptFile(
                                                            subs[j].
                                                            getCanonicalPath(),
                                                            password,
                                                            onlyNonEncFiles,
                                                            addExt, delete,
                                                            outputProgress,
                                                            false,
                                                            shredPasses,
                                                            overwrite,
                                                            recursive, lis,
                                                            encryptedHeader,
                                                            headerPassword,
                                                            overrideEncryptedFileTimestamp,
                                                            explicitModifiedDate,
                                                            overrideOutputFilePath);
                                                    count += subCount;

                                                    //
                                                    // Increase the count.
                                                    //

                                                    synchronized (total) {
                                                        int v = total.
                                                                getValue();
                                                        // The subdirectory's count is added to the shared
                                                        // total; the local count feeds nothing returned.
                                                        v += subCount;
                                                        total.setValue(v);
                                                    }     // synchronized

                                                }     // for

                                            }     // if

                                        }     // if

                                    }     // else

                                } catch (ThreadDeath tt) {
                                    // ThreadDeath is passed on so a stopped thread really ends;
                                    // any other failure is printed and the worker moves to its
                                    // next file.
                                    throw tt;
                                } catch (Throwable t) {
                                    try {
                                        System.out.println(
                                                "Error encrypting '" +
                                                items[i2].getCanonicalPath() +
                                                "'");
                                    } catch (IOException ioe) {
                                    }     // catch

                                    t.printStackTrace();
                                }     // catch

                            }     // for

                        }     // run()

                    };
                }     // for

                //
                // Start all the threads.
                //

                for (int i = 0; i < threads.length; i++) {
                    // Threads start only after every slot is built, so an abort while building
                    // leaves no worker running.
                    threads[i].start();
                }     // for

                //
                // Wait for the threads to complete.
                //

                while (true) {

                    //
                    // Check if all the threads are finished.
                    //

                    int totalCompl = 0;
                    for (int i = 0; i < threads.length; i++) {
                        // Polling isAlive every 100 ms waits for all workers; the total is read
                        // only after the last one has ended.
                        if (!threads[i].isAlive()) {
                            ++totalCompl;
                        }     // if
                    }     // for

                    //
                    // Check if they are all done.
                    //

                    if (totalCompl == threads.length) {
                        break;
                    }     // if

                    //
                    // Wait 1/10th of a second.
                    //

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        // An interrupt while waiting throws, but workers that are already running
                        // keep going.
                        throw new DataResourceException(ie.getMessage(), ie);
                    }     // catch
                }     // while
                // The total counts files written by every worker, including files from
                // subdirectories.
                return (total.getValue());
            } else {
                int count = 0;
                for (int i = 0; i < files.length; i++) {

                    //
                    // Check if we need to abort.
                    //

                    if ((lis != null) && (lis.isStopped())) {
                        // In the single thread path a stop request throws a VetoException, and the
                        // count so far is not returned.
                        throw new VetoException("Encryption aborted.");
                    }     // if

                    //
                    // Check if we need to pause.
                    //

                    if ((lis != null) && (lis.isPaused())) {
                        boolean bDone = false;
                        while (!bDone) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                throw new DataResourceException(ie.getMessage(),
                                                                ie);
                            }     // catch

                            //
                            // Check if its not paused anymore.
                            //

                            if (!lis.isPaused()) {
                                bDone = true;
                                break;
                            }     // if

                            //
                            // Check if we need to abort.
                            //

                            if ((lis != null) && (lis.isStopped())) {
                                throw new VetoException(
                                        "Encryption aborted.");
                            }     // if
                        }     // while

                    }     // if
                    try {
                        FileInputStream is = null;
                        // Same rule as the worker: non-directories or vanished entries go to the
                        // file branch.
                        if (!files[i].isDirectory() || !files[i].exists()) {

                            //
                            // Check if the file exists.
                            //

                            if ((files[i].exists()) &&
                                    ((!onlyNonEncFiles) || ((onlyNonEncFiles) &&
                                                            (!files[i].getName().
                                                             toLowerCase().
                                                             endsWith(".esenc"))))) {

                                //
                                // Create the streams.
                                //

                                try {
                                    is = new FileInputStream(files[i]);

                                    //
                                    // Do the encryption.
                                    //

                                    boolean skip = false;
                                    try {

                                        //
                                        // Build the file name.
                                        //

                                        String fn = files[i].getCanonicalPath();
                                        if ((overrideOutputFilePath != null) &&
                                                (overrideOutputFilePath.
                                                 length() > 0)) {
                                            fn = overrideOutputFilePath +
                                                    File.separator +
                                                    files[i].getName();
                                        }     // if

                                        if (addExt) {
                                            File par = null;
                                            if ((overrideOutputFilePath != null) &&
                                                    (overrideOutputFilePath.
                                                     length() > 0)) {
                                                par = new File(
                                                        overrideOutputFilePath);
                                            } else {
                                                par =
                                                        files[i].getParentFile();
                                            }     // else
                                            String parPath = null;
                                            if (par == null) {
                                                parPath = com.brivolor.io.FileUtility.getWorkingDirectory();
                                            } else {
                                                parPath = par.
                                                        getCanonicalPath();
                                            }     // else

                                            fn = parPath + File.separator +
                                                    files[i].getName() +
                                                    ".esenc";
                                        }     // if

                                        //
                                        // Check if the overwrite flag is not
                                        // set and the file exists.
                                        //

                                        boolean existed = com.brivolor.io.FileUtility.
                                                exists(fn);
                                        // The existence check runs before writing, so `existed`
                                        // tells whether a failed write created a new file.
                                        if ((com.brivolor.io.FileUtility.exists(fn)) &&
                                                (addExt) && (!overwrite)) {
                                            skip = true;
                                        }     // if

                                        //
                                        // Check if we are skipping saving the
                                        // file.
                                        //

                                        boolean remove = false;
                                        if (!skip) {
                                            long fd = files[i].lastModified();
                                            FileOutputStream fos =
                                                    new FileOutputStream(fn);
                                            BufferedOutputStream bos = new BufferedOutputStream(
                                                    fos);
                                            try {
                                                encryptDataToStream(is, bos,
                                                        password,
                                                        encryptedHeader,
                                                        headerPassword);
                                            } catch (DataResourceException dre) {
                                                // A failed encryption removes only an output this
                                                // call created; a file that was there before is
                                                // left, though it may already be partly overwritten.
                                                if (!existed) {
                                                    remove = true;
                                                }     // if

                                                throw dre;
                                            } finally {
                                                try {
                                                    bos.close();
                                                } catch (ThreadDeath tt) {
                                                    throw tt;
                                                } catch (Throwable t) {
                                                    // IGNORE
                                                }     // catch
                                                try {
                                                    fos.close();
                                                } catch (ThreadDeath tt) {
                                                    throw tt;
                                                } catch (Throwable t) {
                                                    // IGNORE
                                                }     // catch

                                                // The partial output is deleted after both streams
                                                // are closed, so it is no longer held open.
                                                if (remove) {
                                                    com.brivolor.io.FileUtility.
                                                            delete(fn, false,
                                                                   false);
                                                }     // if

                                            }     // finally

                                            //
                                            // Do a check here to see if the flag is set to override
                                            // the file timestamp.
                                            //

                                            if (overrideEncryptedFileTimestamp) {
                                                if (explicitModifiedDate > 0L) {
                                                    fd = explicitModifiedDate;
                                                }     // if

                                                new File(fn).setLastModified(fd);
                                            }     // if

                                            //
                                            // Increase the count.
                                            //

                                            ++count;

                                            //
                                            // Check if the delete flag is set
                                            // and the addext flag is set.
                                            //

                                            if ((delete) && (addExt)) {

                                                //
                                                // Close the file input stream
                                                // so we can delete it.
                                                //

                                                is.close();
                                                is = null;

                                                //
                                                // Check if the user wants to
                                                // shred it.
                                                //

                                                if (shredPasses > 0) {
                                                    com.brivolor.io.FileUtility.
                                                            shred(files[i],
                                                                  shredPasses,
                                                                  false);
                                                } else {
                                                    com.brivolor.io.FileUtility.
                                                            delete(files[i],
                                                                   false,
                                                                   false);
                                                }     // else

                                            }     // if

                                            //
                                            // Check if the user wants the
                                            // progress outputed.
                                            //

                                            if (outputProgress) {
                                                System.out.println(
                                                        "Encrypted '" +
                                                        files[i].
                                                        getCanonicalPath() +
                                                        "'.");
                                            }     // if
                                        }     // if
                                    } catch (IOException ioe) {
                                        throw new DataResourceException(ioe.
                                                getMessage(), ioe);
                                    }     // catch

                                } catch (FileNotFoundException fe) {
                                    throw new DataResourceException(fe.
                                            getMessage(), fe);
                                }     // catch
                                finally {
                                    try {
                                        if (is != null) {
                                            is.close();
                                        }     // if
                                    } catch (ThreadDeath tt) {
                                        throw tt;
                                    } catch (Throwable t) {
                                        // IGNORE
                                    }     // catch
                                }     // finally

                            }     // if

                        } else {

                            //
                            // Check if the recursive flag is set.
                            //

                            if (recursive) {
                                File[] subs = files[i].listFiles();
                                if (subs != null) {
                                    for (int j = 0; j < subs.length; j++) {

                                        //
                                        // Check if we need to abort.
                                        //

                                        if ((lis != null) && (lis.isStopped())) {
                                            throw new VetoException(
                                                    "Encryption aborted.");
                                        }     // if

                                        //
                                        // Check if we need to pause.
                                        //

                                        if ((lis != null) && (lis.isPaused())) {
                                            boolean bDone = false;
                                            while (!bDone) {
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException ie) {
                                                    throw new DataResourceException(
                                                            ie.getMessage(),
                                                            ie);
                                                }     // catch

                                                //
                                                // Check if its not paused anymore.
                                                //

                                                if (!lis.isPaused()) {
                                                    bDone = true;
                                                    break;
                                                }     // if

                                                //
                                                // Check if we need to abort.
                                                //

                                                if ((lis != null) &&
                                                        (lis.isStopped())) {
                                                    throw new VetoException(
                                                            "Encryption aborted.");
                                                }     // if
                                            }     // while

                                        }     // if
                                        // Subdirectories in this path pass the caller's
                                        // multi-threading flag and explicit date, unlike the
                                        // worker path.
                                        count += encryptFile(subs[j].
                                                getCanonicalPath(), password,
                                                             onlyNonEncFiles,
                                                             addExt, delete,
                                                             outputProgress,
                                                             multiThreaded,
                                                             shredPasses,
                                                             overwrite,
                                                             recursive,
                                                             lis,
                                                             encryptedHeader,
                                                             headerPassword,
                                                             overrideEncryptedFileTimestamp,
                                                             explicitModifiedDate,
                                                             overrideOutputFilePath);
                                    }     // for

                                }     // if

                            }     // if

                        }     // else

                    } catch (ThreadDeath tt) {
                        throw tt;
                    } catch (Throwable t) {
                        try {
                            System.out.println("Error encrypting '" +
                                               files[i].getCanonicalPath() +
                                               "'");
                        } catch (IOException ioe) {
                        }     // catch

                        // Errors on one entry are printed and the loop goes on, so one bad file
                        // does not stop the directory; a VetoException thrown inside the try is
                        // caught here too.
                        t.printStackTrace();
                    }     // catch

                }     // for

                // Only files written in this call and its subdirectories are counted; skipped
                // files are not.
                return (count);
            }     // else

        }     // if

        //
        // Create the streams.
        //

        int count = 0;
        FileInputStream is = null;
        // A single file is processed only if it exists and, when onlyNonEncFiles is set, its name
        // does not end with '.esenc' in any case.
        if ((f.exists()) && ((!onlyNonEncFiles) || ((onlyNonEncFiles) &&
                                                    (!f.getName().toLowerCase().
                                                     endsWith(".esenc"))))) {
            try {
                is = new FileInputStream(f);
                try {

                    boolean skip = false;

                    //
                    // Build the file name.
                    //

                    String fn = f.getCanonicalPath();
                    if ((overrideOutputFilePath != null) && (overrideOutputFilePath.length() > 0)) {
                        fn = overrideOutputFilePath + File.separator + f.getName();
                    }     // if

                    if (addExt) {
                        File par = null;
                        if ((overrideOutputFilePath != null) && (overrideOutputFilePath.length() > 0)) {
                            par = new File(overrideOutputFilePath);
                        } else {
                            par = f.getParentFile();
                        }     // else
                        String parPath = null;
                        if (par == null) {
                            parPath = com.brivolor.io.FileUtility.getWorkingDirectory();
                        } else {
                            parPath = par.getCanonicalPath();
                        }     // else

                        fn = parPath + File.separator + f.getName() +
                                ".esenc";
                    }     // if

                    //
                    // Check if the overwrite flag is not set and the file
                    // exists.
                    //

                    if ((com.brivolor.io.FileUtility.exists(fn)) && (addExt) && (!overwrite)) {
                        skip = true;
                    }     // if

                    //
                    // Check if we are skipping saving the file.
                    //

                    if (!skip) {
                        long fd = f.lastModified();
                        // The explicit date is applied here even without the override flag, but it
                        // is written to the file only when the override flag is set.
                        if (explicitModifiedDate > 0L) {
                            fd = explicitModifiedDate;
                        }     // if

                        FileOutputStream fos = new FileOutputStream(fn);
                        BufferedOutputStream bos = new BufferedOutputStream(
                                fos);
                        try {
                            encryptDataToStream(is, bos, password,
                                                encryptedHeader,
                                                headerPassword);
                        } finally {
                            try {
                                bos.close();
                            } catch (ThreadDeath tt) {
                                throw tt;
                            } catch (Throwable t) {
                                // IGNORE
                            }     // catch
                            try {
                                fos.close();
                            } catch (ThreadDeath tt) {
                                throw tt;
                            } catch (Throwable t) {
                                // IGNORE
                            }     // catch

                        }     // finally

                        //
                        // Do a check here to see if the flag is set to override
                        // the file timestamp.
                        //

                        if (overrideEncryptedFileTimestamp) {
                            if (explicitModifiedDate > 0L) {
                                fd = explicitModifiedDate;
                            }     // if

                            new File(fn).setLastModified(fd);
                        }     // if

                        ++count;

                        //
                        // Check if the delete flag is set and the addext flag is set.
                        //

                        if ((delete) && (addExt)) {

                            //
                            // Close the file input stream so we can delete it.
                            //

                            is.close();
                            is = null;

                            //
                            // Check if the user wants to shred it.
                            //

                            if (shredPasses > 0) {
                                com.brivolor.io.FileUtility.shred(f,
                                        shredPasses, false);
                            } else {
                                com.brivolor.io.FileUtility.delete(f, false,
                                        false);
                            }     // else

                        }     // if

                        //
                        // Check if the user wants the progress outputed.
                        //

                        if (outputProgress) {
                            System.out.println("Encrypted '" +
                                               f.getCanonicalPath() + "'.");
                        }     // if

                    }     // if

                } catch (IOException ioe) {
                    // Input and output failures are wrapped in a DataResourceException with the
                    // original as its cause.
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }     // catch

            } catch (FileNotFoundException fe) {
                throw new DataResourceException(fe.getMessage(), fe);
            }     // catch
            finally {
                try {
                    if (is != null) {
                        is.close();
                    }     // if
                } catch (ThreadDeath tt) {
                    throw tt;
                } catch (Throwable t) {
                    // IGNORE
                }     // catch
            }     // finally

        }     // if

        return (count);
    }     // encryptFile

    /**
     * Decrypts and creates a new file or multiple if a directory is given
     * that has the same name as the original file, but removes '.esenc'
     * from the end.  This would indicate that the original file was
     * encrypted and the pointed file should be a decrypted version of it.
     * This method also, if the removeExt flag is set to true, will remove
     * the extension of '.esenc' from the original file when decrypting it.
     *
     * This method also supports decrypting multiple files in the case of a
     * directory being passed to it.</br></br>
     *
     * @param file
     *   The file or directory to decrypt.
     *
     * @param password
     *   The password needed to decrypt the file.
     *
     * @param onlyEncFiles
     *   The flag to indicate that only encrypted files should be processed.
     *
     * @param removeExt
     *   The flag to indicate the original file has .esenc and the decrypted
     *   file should have it removed.
     *
     * @param outputProgress
     *   The flag to indicate that the progress should be outputed to the
     *   console.
     *
     * @return
     *   Returns the total number of files decrypted.</br></br>
     *
     * @throws DataResourceException
     *   If an IO exception occurs a DataResourceException is thrown with the
     *   original IO exception as the cause.</br></br>
     *
     * @throws VetoException
     *   If the process is stopped, then a VetoException is thrown with a
     *   message stating that the process was aborted.
     */
    public static final int decryptFile(String file, String password, boolean onlyEncFiles, boolean removeExt, boolean outputProgress) throws VetoException, DataResourceException {
        // Short form: single thread, no opening, no recursion, no listener and no header password.
        return (decryptFile(file, password, onlyEncFiles, removeExt,
                            outputProgress, false, false, false, null, null));
    }     // decryptFile

    /**
     * Decrypts and creates a new file or multiple if a directory is given
     * that has the same name as the original file, but removes '.esenc'
     * from the end.  This would indicate that the original file was
     * encrypted and the pointed file should be a decrypted version of it.
     * This method also, if the removeExt flag is set to true, will remove
     * the extension of '.esenc' from the original file when decrypting it.
     *
     * This method also supports decrypting multiple files in the case of a
     * directory being passed to it.</br></br>
     *
     * @param file
     *   The file or directory to decrypt.
     *
     * @param password
     *   The password needed to decrypt the file.
     *
     * @param onlyEncFiles
     *   The flag to indicate that only encrypted files should be processed.
     *
     * @param removeExt
     *   The flag to indicate the original file has .esenc and the decrypted
     *   file should have it removed.
     *
     * @param outputProgress
     *   The flag to indicate that the progress should be outputed to the
     *   console.
     *
     * @param multiThreaded
     *   The flag to indicate that if the file is a directory then it should
     *   use multiple threads to process the files.
     *
     * @param shouldOpen
     *   A flag to indicate that after the file(s) are decrypted they should be
     *   opened.
     *
     * @param recursive
     *   A flag specifying if directories should recursively be processed.
     *
     * @param lis
     *   An optional listener to get a progress of the files being processed
     *   and veto out of the loop.  If null its not used.
     *
     * @param headerPassword
     *   The password to use if the header is encrypted with a separate
     *   password.  If the header is not encrypted, or you expect it to not be
     *   encrypted then just leave this blank or null.
     *
     * @return
     *   Returns the total number of files decrypted.</br></br>
     *
     * @throws DataResourceException
     *   If an IO exception occurs a DataResourceException is thrown with the
     *   original IO exception as the cause.</br></br>
     *
     * @throws VetoException
     *   If the lis indicates to stop by the method isStopped() returning true,
     *   then a VetoException is thrown with a message stating that the
     *   process was aborted.
     */
    public static final int decryptFile(String file, String password, boolean onlyEncFiles, boolean removeExt, boolean outputProgress, final boolean multiThreaded, final boolean shouldOpen, final boolean recursive, final FileUtilityListenerInterface lis, final String headerPassword) throws VetoException, DataResourceException {
        // Passes false, a new empty list and null to the fuller overload for its last three
        // arguments.
        return (decryptFile(file, password, onlyEncFiles, removeExt,
                            outputProgress, multiThreaded, shouldOpen,
                            recursive, lis, headerPassword, false,
                            new ArrayList(), null));
    }     // decryptFile

}     // EncryptionUtility
