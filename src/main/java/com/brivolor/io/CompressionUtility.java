package com.brivolor.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**Utility for compressing and uncompressing files and directories. */
public final class CompressionUtility {
  private CompressionUtility() {
    super();
  }

  /**
   * Shared mutable default for every overload that takes no level. A change here affects all later
   * calls in the process.
   */
  private static CompressionType defaultCompressionLevel = CompressionType.MINIMUM;

  /**
   * Uncompress all files into a standard unzipped outFile directory.
   * 
   * @param inFile File to uncompress.
   * @param outDir Directory to uncompress the inFile into.
   * @throws IOException
   */
  public static final void unzipFile(String inFile, String outDir) throws IOException {
    final int BUFFER = 2048;
    BufferedInputStream is = null;
    ZipFile zipfile = new ZipFile(inFile);
    try {
      // Entry paths are resolved against the canonical form of outDir, so a ".." or a link inside
      // the target cannot hide where an entry really lands.
      String rootDir = new File(outDir).getCanonicalPath();
      for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
        ZipEntry entry = (ZipEntry) e.nextElement();
        is = new BufferedInputStream(zipfile.getInputStream(entry));
        try {
          byte data[] = new byte[BUFFER];
          String fs = outDir + File.separator + entry.getName();
          // Refuse entries that would be written outside of outDir.
          String entryPath = new File(fs).getCanonicalPath();
          // An entry that resolves to outDir itself is allowed, since it can only be a directory.
          // Anything else must lie under outDir plus a separator, so a sibling such as "outDirX"
          // is rejected too. Files extracted before the rejection stay on disk.
          if (!entryPath.equals(rootDir) && !entryPath.startsWith(rootDir + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
          }
          // Parents are created first, because archives may list a file without listing its
          // directory entries.
          FileUtility.createParentDirectories(fs);
          if (entry.isDirectory()) {
            FileUtility.createDirectory(fs);
          }
          else {
            // An existing file at this path is overwritten.
            FileOutputStream fos = new FileOutputStream(fs);
            try {
              BufferedOutputStream dest = null;
              dest = new BufferedOutputStream(fos, BUFFER);
              try {
                int count;
                while ((count = is.read(data, 0, BUFFER)) != -1) {
                  dest.write(data, 0, count);
                }
              }
              finally {
                dest.flush();
                dest.close();
                dest = null;
              }
            }
            finally {
              fos.close();
              fos = null;
            }
          }
        }
        finally {
          // The entry stream is closed after each entry, even when a write fails, so only one
          // entry stream is open at a time.
          is.close();
        }
      } // for
    }
    finally {
      zipfile.close();
    }
  }

  /** Utility method for zipping a directory. */
  public static String[] zipDir(String dir2zip, String zipfile) throws FileNotFoundException, IOException {
    return zipDir(dir2zip, zipfile, false);
  }

  /**
   * Zip a directory. Writes to the file zipfile the contents of the folder.
   * 
   * @param dir2zip Name of the folder to zip.
   * @param zipfile Name of the file to write to.
   * @param writeToStdOut <code>boolean</code> representing whether or not the zipping progress should be output.
   * @return A list containing all the files zipped in String (directory) format.
   * @throws FileNotFoundException If specified zipfile location is invalid.
   * @throws IOException If unable to write to zipfile location.
   */
  public static String[] zipDir(String dir2zip, String zipfile, boolean writeToStdOut) throws FileNotFoundException, IOException {
    File of = new File(zipfile);
    // The zip file's directory must exist before the FileOutputStream can create the file.
    FileUtility.createParentDirectories(of);

    FileOutputStream fos = new FileOutputStream(zipfile);
    try {
      BufferedOutputStream bos = new BufferedOutputStream(fos);
      try {
        // create a new zip output stream
        JarOutputStream zos = null;
        /*
         * Try to get the manifest file if it exists.
         */
        try {
          // A manifest found in the source tree is given to the JarOutputStream, which writes it
          // as the first entry itself.
          String mf = File.separator + "META-INF" + File.separator + "MANIFEST.MF";
          File mff = new File(dir2zip + mf);
          if (mff.exists()) {
            Manifest m = new Manifest();
            FileInputStream fis = new FileInputStream(mff);
            try {
              m.read(fis);
            }
            finally {
              fis.close();
            }
            // The manifest file is deleted from the source directory before the walk, so it is not
            // zipped a second time as an ordinary entry. This changes dir2zip on disk.
            FileUtility.delete(mff);
            zos = new JarOutputStream(bos, m);
          }
        }
        catch (Throwable t) {
          // Any failure reading the manifest is only printed, and the archive is then written
          // without one.
          t.printStackTrace();
        }
        // Create JAR output stream as normal.
        if (zos == null) {
          zos = new JarOutputStream(bos);
        }
        try {
          zos.setMethod(ZipEntry.DEFLATED); // Use compression.
          // The walk starts with an empty list. Entry names are made relative to dir2zip.
          String[] vals = zipDir(new String[0], dir2zip, dir2zip, zos, writeToStdOut);
          zos.flush(); // Flush all output.
          // finish writes the zip central directory. Without it the archive cannot be read, even
          // if the streams are flushed.
          zos.finish();
          bos.flush();
          return vals;
        }
        finally {
          try {
            // close the stream
            zos.close();
          }
          catch (Throwable t) {
          }
        }
      }
      finally {
        // close the stream
        bos.close();
      }
    }
    finally {
      // close the stream
      try {
        fos.close();
      }
      catch (Throwable t) {
      }
    }
  }

  /** Sub method used by zipDir() */
  private static String[] zipDir(String[] vals, String originalDir, String dir2zip, JarOutputStream zos, boolean writeToStdOut) throws IOException {
    // get a listing of the directory content
    File zipDir = new File(dir2zip);
    // Directories are only descended into and get no entries of their own, so an empty directory
    // does not appear in the archive.
    String[] dirList = zipDir.list();
    byte[] readBuffer = new byte[8192];
    int bytesIn = 0;
    // loop through dirList, and zip the files
    for (int i = 0; i < dirList.length; i++) {
      File f = new File(zipDir, dirList[i]);
      if (f.isDirectory()) {
        String filePath = f.getPath();
        vals = zipDir(vals, originalDir, filePath, zos, writeToStdOut);
        continue;
      }
      FileInputStream fis = new FileInputStream(f);
      BufferedInputStream bis = new BufferedInputStream(fis);
      String fp = f.getPath();
      // Strips the root prefix and any leading separator, then forces '/', which zip entry names
      // require. Example: root "C:\a" and file "C:\a\b\c.txt" give "b/c.txt".
      fp = fp.substring(originalDir.length());
      if (fp.charAt(0) == '\\' || fp.charAt(0) == '/') {
        fp = fp.substring(1);
      }
      fp = fp.replace('\\', '/');
      // The list grows by one copy per file, so the cost is quadratic in the number of files.
      String[] newvals = new String[vals.length + 1];
      // Copy over previous entries (could use system.arrayCopy here).
      for (int z = 0; z < vals.length; z++) {
        newvals[z] = vals[z];
      } // Add on iner file.
      newvals[newvals.length - 1] = fp;
      vals = newvals;
      if (writeToStdOut) {
        System.out.println(fp);
      }
      /*
       * Get the byte array of the file to zip, so we can find the crc32 value.
       */
      byte[] bytesFromJarEntry = ArrayUtility.inputStreamToByteArray(bis);
      // The whole file is read into memory so that its size and CRC can be set on the entry before
      // putNextEntry. Large files need heap to match.
      CRC32 crc = new CRC32();
      crc.update(bytesFromJarEntry);
      JarEntry entry = new JarEntry(fp); // Create the zip entry. 
      entry.setMethod(ZipEntry.DEFLATED);
      entry.setSize(bytesFromJarEntry.length);
      entry.setTime(System.currentTimeMillis());
      entry.setCrc(crc.getValue());
      // Entries always use the best compression level here. The default compression level setting
      // does not apply.
      zos.setLevel(Deflater.BEST_COMPRESSION); // Max out compression.
      // place the zip entry in the ZipOutputStream object
      zos.putNextEntry(entry);
      zos.write(bytesFromJarEntry); // Actually write file data.
      zos.flush();
      zos.closeEntry();
      // close the InputStream
      fis.close();
    }
    return vals;
  }

  /**
   * Adds fileName to the zipFile zip file.
   * 
   * @param fileName Name of the file to add.
   * @param zipFile Name of the zip file to add the file to.
   * @throws IOException If there is a problem adding fileName to zipFile.
   */
  public static void addToZipFile(String fileName, String zipFile) throws IOException {
    String[] files = {fileName};
    addToZipFile(files, zipFile);
  }

  /**
   * Adds all fileNames to the zipFile zip file.
   * 
   * @param fileNames Array of file names to add.
   * @param zipFile Name of the zip file to add the files to.
   * @throws IOException If there is a problem adding the files to zipFile.
   */
  public static void addToZipFile(String[] fileNames, String zipFile) throws IOException {
    // Null or empty input returns without opening or changing zipFile.
    if (fileNames == null) {
      return; // Nothing to add.
    }
    if (fileNames.length <= 0) {
      return; // Nothing to add.
    }
    // Two separate GUID-named temp directories keep the extracted contents and the rebuilt archive
    // apart, so the rebuilt zip is never inside the tree being zipped.
    String tmpDir = FileUtility.getTempDirectory() + File.separator + GUIDUtility.generateGUIDString();
    String outputTmpDir = FileUtility.getTempDirectory() + File.separator + GUIDUtility.generateGUIDString();
    try {
      // zipFile must already exist. Its current contents are the base that new files are merged
      // into, and a file with the same name is overwritten.
      unzipFile(zipFile, tmpDir); // Get current contents into tmp directory.
      // Now add current set of files into tmp directory as well.
      for (int i = 0; i < fileNames.length; i++) {
        // Null names and paths that do not exist are skipped silently, with no error.
        if (fileNames[i] == null) {
          continue; // Null value, skip.
        }
        File fn = new File(fileNames[i]);
        if (fn.exists() && fn.isDirectory()) {
          FileUtility.copyDirectory(fn, tmpDir);
        }
        else if (fn.exists()) {
          FileUtility.copy(fileNames[i], tmpDir + File.separator + new File(fileNames[i]).getName());
        }
      } // for
      // Now zip up tmp directory and write out result.
      String outputZip = outputTmpDir + File.separator + new File(zipFile).getName(); // Write to tmp directory.
      // zipFile is only overwritten after the full archive has been built elsewhere. A failure
      // before the copy leaves the original untouched.
      zipDir(tmpDir, outputZip); // Write out new zipFile (in tmp directory).
      // Now copy outputZip file back to zipFile location.
      FileUtility.copy(outputZip, zipFile);
    }
    finally {
      // Cleanup errors are swallowed so that they cannot hide an exception from the try block.
      if (tmpDir != null) { // Cleanup tmp directories.
        try {
          FileUtility.delete(tmpDir, true);
        }
        catch (Throwable t) {
        }
      }
      if (outputTmpDir != null) {
        try {
          FileUtility.delete(outputTmpDir, true);
        }
        catch (Throwable t) {
        }
      }
    }
  }

  /**
   * Zips up all the fileNames into the zipFile zip file.
   * 
   * @param fileNames Array of file names to zip.
   * @param zipFile Name of the zip file to write.
   * @throws IOException If there is a problem zipping all the fileNames into zipFile.
   */
  public static void zipFiles(String[] fileNames, String zipFile) throws IOException {
    // Null or empty input returns without creating zipFile.
    if (fileNames == null) {
      return; // Nothing to add.
    }
    if (fileNames.length <= 0) {
      return; // Nothing to add.
    }
    // Unlike addToZipFile, nothing is extracted first, so an existing zipFile is replaced rather
    // than extended.
    String tmpDir = FileUtility.getTempDirectory() + File.separator + GUIDUtility.generateGUIDString();
    String outputTmpDir = FileUtility.getTempDirectory() + File.separator + GUIDUtility.generateGUIDString();
    try {
      // Now add current set of files into tmp directory as well.
      for (int i = 0; i < fileNames.length; i++) {
        if (fileNames[i] == null) {
          continue; // Null value, skip.
        }
        File fn = new File(fileNames[i]);
        if (fn.exists() && fn.isDirectory()) {
          FileUtility.copyDirectory(fn, tmpDir);
        }
        else if (fn.exists()) {
          FileUtility.copy(fileNames[i], tmpDir + File.separator + new File(fileNames[i]).getName());
        }
      } // for
      // Now zip up tmp directory and write out result.
      String outputZip = outputTmpDir + File.separator + new File(zipFile).getName(); // Write to tmp directory.
      // The temp directory is zipped to a second temp location first, then copied over zipFile.
      zipDir(tmpDir, outputZip); // Write out new zipFile (in tmp directory).
      // Now copy outputZip file back to zipFile location.
      FileUtility.copy(outputZip, zipFile);
    }
    finally {
      if (tmpDir != null) { // Cleanup tmp directories.
        try {
          FileUtility.delete(tmpDir, true);
        }
        catch (Throwable t) {
        }
      }
      if (outputTmpDir != null) {
        try {
          FileUtility.delete(outputTmpDir, true);
        }
        catch (Throwable t) {
        }
      }
    }
  }

  /**
   * Compress an array of <code>byte</code>s into an object.
   * 
   * @param bytes The <code>byte</code>s to compress.
   * @return An object representation of the compressed <code>byte</code> array.
   * @throws IOException If there is a problem compressing the bytes.
   */
  public static final SelfExtractingCompressor compressAsObject(byte[] bytes) throws IOException {
    return compressAsObject(bytes, defaultCompressionLevel);
  }

  /**
   * Compress an object into an object stored as a byte array which self extracts into the original
   * byte array.
   * 
   * @param object The object to compress.
   * @return The compressed object.
   * @throws IOException If there is a problem compressing the bytes.
   */
  public static final SelfExtractingCompressor compressAsObject(Serializable object) throws IOException {
    return compressAsObject(object, defaultCompressionLevel);
  }

  /**
   * Compress an array of <code>byte</code>s into an object.
   * 
   * @param bytes The <code>byte</code>s to compress.
   * @param compressionLevel A <code>CompressionType</code> representing how to compress the
   *        <code>byte</code>s.  Because smaller compression means less compressed, more
   *        compression means more CPU usage, it is up to you to weigh the degree of compression to
   *        speed and CPU usage.  The more compression means the smaller the size of the
   *        compressed object.
   * @return An object representation of the compressed <code>byte</code> array.
   * @throws IOException If there is a problem compressing the bytes.
   */
  public static final SelfExtractingCompressor compressAsObject(byte[] bytes, CompressionType compressionLevel) throws IOException {
    byte[] compressedData = compress(bytes, compressionLevel);
    // The original length is stored next to the compressed bytes.
    return new SelfExtractingCompressor(bytes.length, compressedData, compressionLevel);
  }

  /**
   * Compress an object into an object stored as a byte array which self extracts into the original
   * byte array.
   * 
   * @param object The object to compress.
   * @param compressionLevel A <code>CompressionType</code> representing how to compress the object.
   *        Because smaller compression means less compressed, more compression means more CPU
   *        usage, it is up to you to weigh the degree of compression to speed and CPU usage.  The
   *        more compression means the smaller the size of the compressed object.
   * @return The compressed object.
   * @throws IOException If there is a problem compressing the bytes.
   */
  public static final SelfExtractingCompressor compressAsObject(Serializable object, CompressionType compressionLevel) throws IOException {
    return compressAsObject(SerialUtility.serialize(object), compressionLevel);
  }

  /**
   * The default compression level to use for operations that do not specify the compression level.
   * 
   * @return The current default level of compression.
   */
  public static final CompressionType getDefaultCompressionLevel() {
    return defaultCompressionLevel;
  }

  /**
   * Set the default compression level which will be the setting used when the variable compression
   * level is not supplied to methods.
   * 
   * @param _defaultCompressionLevel The default compression level to use.
   */
  public static final void setDefaultCompressionLevel(CompressionType _defaultCompressionLevel) {
    defaultCompressionLevel = _defaultCompressionLevel;
  }

  /**
   * Uncompress a compressed byte array into an object.
   * 
   * @param bytes A previously compressed object stored in a byte array.
   * @return An object that was previously compressed and then stored in a byte array.
   * @throws ClassNotFoundException If the object in bytes cannot be unserialized.
   * @throws IOException If there is a problem decompressing the object in bytes.
   */
  public static final Serializable decompressAsObject(byte[] bytes) throws ClassNotFoundException, IOException {
    // bytes must be the zlib output of compress over a serialized object, or deserialization
    // fails.
    return SerialUtility.deserialize(decompress(bytes));
  }

  /**
   * Uncompress compressedObject into an object returned as a byte array.
   * 
   * @param compressedObject A previously compressed object to uncompress.
   * @return A byte array that was previously compressed and then stored in a compressed object.
   * @throws IOException If there is a problem decompressing the object in compressedObject.
   */
  public static final byte[] decompress(SelfExtractingCompressor compressedObject) throws IOException {
    return decompress(compressedObject.getCompressedData());
  }

  /**
   * Inflater(false) expects the zlib header and checksum that compress writes with Deflater(level,
   * false). Both flags must stay the same.
   */
  public static final byte[] decompress(byte[] bytes) throws IOException {
    ByteArrayInputStream bais = null;
    InflaterInputStream compressIn = null;
    BufferedInputStream bis = null;
    try {
      bais = new ByteArrayInputStream(bytes);
      compressIn = new InflaterInputStream(bais, new Inflater(false));
      bis = new BufferedInputStream(compressIn);
      // The whole decompressed result is held in memory.
      return ArrayUtility.inputStreamToByteArray(bis);
    }
    finally {
      // Errors while closing are swallowed, so they do not replace the result or the original
      // exception.
      try {
        if (bis != null) {
          bis.close();
        }
        if (compressIn != null) {
          compressIn.close();
        }
        if (bais != null) {
          bais.close();
        }
      }
      catch (Throwable t) {
      }
    }
  }

  /**
   * Uncompress compressedObject into an object.
   * 
   * @param compressedObject A previously compressed object to uncompress.
   * @return An object that was previously compressed and then stored in a compressed object.
   * @throws ClassNotFoundException If object in compressedObject cannot be unserialized.
   * @throws IOException If there is a problem decompressing the object in compressedObject.
   */
  public static final Serializable decompressAsObject(SelfExtractingCompressor compressedObject) throws ClassNotFoundException, IOException {
    return SerialUtility.deserialize(compressedObject.decompressSelf());
  }

  /**
   * Compress an array of <code>byte</code>s.
   * 
   * @param bytes The <code>byte</code>s to compress.
   * @return An array of <code>byte</code>s compressed.
   * @throws IOException If there is a problem compressing the data.
   */
  public static final byte[] compress(byte[] bytes) throws IOException {
    return compress(bytes, defaultCompressionLevel);
  }

  /**
   * Compress an object.
   * 
   * @param object The object to compress.
   * @return An array of <code>byte</code>s compressed.
   * @throws IOException If there is a problem compressing the data.
   */
  public static final byte[] compress(Serializable object) throws IOException {
    return compress(object, defaultCompressionLevel);

  }

  /**
   * Compress an object.
   * 
   * @param object The object to compress.
   * @param compressionLevel A <code>CompressionType</code> representing how to compress the data.
   *        Because smaller compression means less compressed, more compression means more CPU
   *        usage, it is up to you to weigh the degree of compression to speed and CPU usage.  The
   *        more compression means the smaller the size of the compressed object.
   * @return An array of <code>byte</code>s compressed.
   * @throws IOException If there is a problem compressing the data.
   */
  public static final byte[] compress(Serializable object, CompressionType compressionLevel) throws IOException {
    return compress(SerialUtility.serialize(object), compressionLevel);
  }

  public static final byte[] compress(byte[] bytes, CompressionType compressionLevel) throws IOException {
    // Null or empty input is rejected, so compress never returns an empty stream for nothing.
    if (bytes == null || bytes.length <= 0) {
      throw new IOException("There must be bytes supplied to compress.");
    }
    // A null compressionLevel throws NullPointerException here.
    int realLevel = compressionLevel.getLevel();
    ByteArrayOutputStream baos = null;
    DeflaterOutputStream compressOut = null;
    BufferedOutputStream bufOut = null;
    try {
      baos = new ByteArrayOutputStream();
      compressOut = new DeflaterOutputStream(baos, new Deflater(realLevel, false));
      bufOut = new BufferedOutputStream(compressOut);
      bufOut.write(bytes, 0, bytes.length);
      // The buffer is flushed into the deflater before finish. Otherwise buffered bytes would be
      // left out of the stream.
      bufOut.flush();
      // finish writes the final deflate block and the zlib trailer. Without it, decompress would
      // see a truncated stream.
      compressOut.finish();
    }
    finally {
      try {
        if (bufOut != null) {
          bufOut.close();
        }
        if (compressOut != null) {
          compressOut.close();
        }
        if (baos != null) {
          baos.close();
        }
      }
      catch (Throwable t) {
      }
    }
    // Reading the array after close is allowed, because closing a ByteArrayOutputStream has no
    // effect on its contents.
    return baos.toByteArray();
  }
}
