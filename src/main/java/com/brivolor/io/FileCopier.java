package com.brivolor.io;

import com.brivolor.data.MD5SumUtility;
import com.brivolor.exception.DataResourceException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Static helpers for copying and moving files.
 */
public class FileCopier
{
   /**
    * When this is null or empty, the fallback after a locked copy does nothing and the copy
    * returns normally.
    */
   private static String openFileCopyAppPath = null;
   
   /**
    * Default constructor. 
    */
   protected FileCopier()
   {
   }

   /**
    * Set the path to the OpenFileCopy application used for copying 
    * open or exclusively locked files.  
    * 
    * @param value java.lang.String
    */
   public static void setOpenFileCopyAppPath(String value)
   {
      openFileCopyAppPath = value;
   }

   /**
    * Return the value previously set for setOpenFileCopyAppPath.
    * 
    * @return java.lang.String
    */
   public static String getOpenFileCopyAppPath()
   {
      return (openFileCopyAppPath);
   }
   
   /**
    * Switch for memory mapped copying; it is not read by the copy methods.  
    */ 
   private static boolean useMemoryMapped = false;
   
   /**
    * Copy the source file to the destination file.  
    */
   public static long copy(String sourceFileName, String destFileName) 
   throws NullPointerException, java.io.IOException
   {
      return(FileCopier.copy(
         FileUtility.getSafeFile(new File(sourceFileName)), 
         FileUtility.getSafeFile(new File(destFileName)) ));
   }

   /**
    * Copy the source file to the destination file.  
    */
   public static final long copy(String sourceFileName, File destFile) 
   throws NullPointerException, java.io.IOException
   {
      return(FileCopier.copy(
         FileUtility.getSafeFile(new File(sourceFileName)), 
         destFile));   
   }
   
   /**
    * Copy the source file to the destination file.  
    */
   public static final long copy(File sourceFile, String destFileName) 
   throws NullPointerException, java.io.IOException
   {
      return(FileCopier.copy(sourceFile, 
         FileUtility.getSafeFile(new File(destFileName))));   
   }
   
   /**
    * Copy the source file to the destination file.  If the source is locked or access is 
    * denied, the configured open file copy application is used instead.  
    */
   public static final long copy(File sourceFile, File destFile) 
   throws NullPointerException, java.io.IOException, java.io.FileNotFoundException
   {
      // Canonical paths are resolved before the existence check, so a bad path fails here with an
      // IOException.
      String inFileName = sourceFile.getCanonicalPath();
      String outFileName = destFile.getCanonicalPath();
    
      if (sourceFile.exists())
      {
         // At least create the directory structure to handle destination.
         FileUtility.createParentDirectories(outFileName);

         try
         {
            BufferedInputStream bis = null;
            java.io.FileInputStream fis = null;

            try
            {
               fis = new java.io.FileInputStream(inFileName);
               bis = new java.io.BufferedInputStream(fis);
               FileUtility.safeWrite(new File(outFileName), bis, true);
               // The return value is always 0, not the number of bytes copied.
               return ((long) 0);
            }
            finally
            {
               try  { if (bis != null) { bis.close(); }  } catch (ThreadDeath tdd) { throw tdd; } catch (Throwable t) {;}
               try  { if (fis != null) { fis.close(); }  } catch (ThreadDeath tdd) { throw tdd; } catch (Throwable t) {;}
            }
         }  
         catch (java.io.IOException ex)  
         {
            // The fallback is chosen by matching the text of the exception message, so it depends
            // on the wording the platform uses for locked files or denied access.
            String msg = ex.getMessage();
            String m1 = "access is denied";
            String m2 = "being used by another process";
            
            if ((msg != null) && ( (msg.toLowerCase().indexOf(m1) >= 0) || (msg.toLowerCase().indexOf(m2) >= 0) ))
            {
               String result = FileCopier.executeOpenFileCopy(sourceFile, destFile);  
               // With no application set, or another than hobocopy that gives a nonzero exit code,
               // the copy failed; hobocopy's own failures are thrown.
               if ((result == null) || ((FileCopier.getOpenFileCopyAppPath().toLowerCase().indexOf("hobocopy") < 0)
                  && !result.equals("0")))
               {
                  throw ex;
               }
               System.out.println(result);
            }
            else
            {
               throw ex;
            }
         }
      }
      else  
      {
         throw(new java.io.FileNotFoundException("Source file does not exist: " + inFileName));
      }

      return ((long) 0);
   }
   
   /**
    * Copy a file with the configured open file copy application.  This is used when the 
    * regular copy fails because the file is locked or access is denied.
    * 
    * @param sourceFile java.io.File
    * @param destFile java.io.File
    * @throws java.io.IOException
    * @return the output of the application, or null when no application is configured
    */
   public static String executeOpenFileCopy(File sourceFile, File destFile) throws java.io.IOException   
   {
      return (FileCopier.executeOpenFileCopy(sourceFile, destFile, false)); 
   }
   
   /**
    * Copy a file with the configured open file copy application.  This is used when the 
    * regular copy fails because the file is locked or access is denied.
    * 
    * @param sourceFile java.io.File
    * @param destFile java.io.File
    * @param elevate whether to run the application through cmd.exe
    * @throws java.io.IOException
    * @return the output of the application, or null when no application is configured
    */
   public static String executeOpenFileCopy(File sourceFile, File destFile, boolean elevate) throws java.io.IOException   
   {
      String result;
      String sc = FileCopier.getOpenFileCopyAppPath();
      String[] progs;
      
      if ((sc != null) && (sc.length() > 0))
      {
         progs = new String[] {sc};
         
         // Only an application whose path contains "hobocopy" gets the directory style arguments
         // and the elevation retry; any other application is run with no arguments and only its
         // exit code is returned.
         if ((sc != null) && (sc.toLowerCase().indexOf("hobocopy") >= 0))
         {
            String[] parms = null;
            File newSource = null;
            File newDest = null;
            File[] oldfs = null;
            
            // When an application requires elevation in order to run, 
            // the copy is retried with elevate=true through cmd.exe.  
            if (elevate)
            {
               // In elevated mode the whole command line goes through "cmd.exe /C" as one string,
               // and parms stays null. The outer pair of quotes lets cmd keep the quoted paths
               // inside it intact.
               String oldsc = sc;
               sc = "cmd.exe";
               
               if (sourceFile.isFile())
               {
                  parms = null;
                  sc = sc + " /C " + "\"" + "\"" + oldsc + "\" /full /y " + "\"" + 
                     sourceFile.getParentFile().getCanonicalPath() + File.separator + "\\\" " + "\"" +
                     destFile.getParentFile().getCanonicalPath() + File.separator + "\\\" " +
                     "\"" + sourceFile.getName() + "\"" + "\"";
               }
               else if (sourceFile.isDirectory())
               {
                  // For a directory, the parent directories are passed as the source and
                  // destination, so the whole parent directory is copied.
                  sc = sc + " /C " + "\"" + "\"" + oldsc + "\" /full /skipdenied /y " + "\"" + 
                     sourceFile.getParentFile().getCanonicalPath() + File.separator + "\\\" " + "\"" +
                     destFile.getParentFile().getCanonicalPath() + File.separator + "\\\"" + "\"";
               }
            }
            else
            {
               if (sourceFile.isFile())
               {
                  // A single file is copied by source directory, destination directory and file name.  
                  parms = new String[3];
                  // The trailing separator keeps the same form that the elevated command uses.
                  parms[0] = sourceFile.getParentFile().getCanonicalPath() + File.separator;
                  parms[1] = destFile.getParentFile().getCanonicalPath() + File.separator;
                  parms[2] = sourceFile.getName();
               }
               else if (sourceFile.isDirectory())
               {
                  parms = new String[6];
                  // Unlike the file case, here the program path is repeated as the first argument.
                  parms[0] = sc;
                  parms[1] = "/full";
                  parms[2] = "/skipdenied";  // skips files that cannot be copied
                  parms[3] = "/y";  // skip any confirmations 
                  parms[4] = sourceFile.getCanonicalPath() + File.separator;
                  parms[5] = destFile.getCanonicalPath() + File.separator;
               
                  // Make sure the target directory exists before copying.  
                  if (!destFile.exists())
                  {
                     FileUtility.createDirectory(destFile);
                  }
               }
            }
            
            try 
            {
               // The last call can take up to 86400000 ms, which is 24 hours.
               byte[] b = ConsoleProcessExecutor.executeProgram(sc, parms, false, false, 
                  null, (long) 86400000, true);
               
               String stringRes = new String(b);
               return (stringRes);
            }
            catch (DataResourceException dre)
            {
               String m = dre.getMessage();
               
               // If the application requires elevation, try again with elevate=true.  
               if ((!elevate) && (m != null) && (m.toLowerCase().indexOf(
                  "the requested operation requires elevation") >= 0))
               {
                  // There is only one retry, because the elevated call runs with elevate set to
                  // true and so cannot recurse again.
                  return (FileCopier.executeOpenFileCopy(sourceFile, destFile, true)); 
               }
               
               throw new java.io.IOException(dre.getMessage(), dre); 
            }
            finally
            {
               // Remove files left in the destination directory other than the copied file 
               // and the files that were there before.  
               if ((newDest != null) && (newDest.exists())) 
               {
                  File[] fs = FileUtility.getFiles(newDest);
                  
                  if (fs != null)
                  {
                     for (int x = 0; x < fs.length; x++)
                     {
                        String n = fs[x].getName();
                        
                        // If this is our file then leave it.  
                        if (!n.equals(sourceFile.getName()))
                        {
                           // Keep files that existed before the copy.  
                           boolean skip = false;
                           
                           if (oldfs != null)
                           {
                              for (int j = 0; j < oldfs.length; j++)
                              {
                                 if (oldfs[j].getName().equals(n))
                                 {
                                    skip = true;
                                    break;  
                                 }
                              }
                           }
                           
                           if (!skip)
                           {
                              fs[x].delete();
                           }
                        }
                     }
                  }
               }  
            }
         }
         else
         {
            // This waits for the process to exit, and the result is its exit code as a string,
            // such as "0".
            Process proc = new ProcessBuilder(progs).redirectErrorStream(true).start();
         
            try 
            {
               proc.getOutputStream().close();
               java.io.InputStream pis = proc.getInputStream();
               byte[] buf = new byte[4096];
               while (pis.read(buf) >= 0)
               {
               }
               int value = proc.waitFor();
               result = String.valueOf(value);
            }
            catch (java.lang.InterruptedException ie)
            {
               throw new java.io.IOException(ie.getMessage(), ie); 
            }
            finally
            {
               try  { proc.getInputStream().close(); }  catch (ThreadDeath tdd) { throw tdd; } catch (Throwable t) {;}
               try  { proc.getErrorStream().close(); }  catch (ThreadDeath tdd) { throw tdd; } catch (Throwable t) {;}
            }
         }                  
      }
      else
      {
         result = null;
      }
      
      return (result);
   }

   /**
    * Move the source file to the destination file.  
    */
   public static long move(String sourceFileName, String destFileName) 
   throws NullPointerException, java.io.IOException
   {
      return (FileCopier.move(
         FileUtility.getSafeFile(new File(sourceFileName)),
         FileUtility.getSafeFile(new File(destFileName)) ));
   }

   /**
    * Move the source file to the destination file.  
    */
   public static long move(String sourceFileName, String destFileName, int deleteTries) 
   throws NullPointerException, java.io.IOException
   {
      return (FileCopier.move(
         FileUtility.getSafeFile(new File(sourceFileName)),
         FileUtility.getSafeFile(new File(destFileName)), deleteTries ));
   }

   /**
    * Move the source file to the destination file.  
    */
   public static final long move(String sourceFileName, File destFile) 
   throws NullPointerException, java.io.IOException
   {
      return (FileCopier.move(
         FileUtility.getSafeFile(new File(sourceFileName)), destFile));   
   }
   
   /**
    * Move the source file to the destination file.  
    */
   public static final long move(File sourceFile, String destFileName) 
   throws NullPointerException, java.io.IOException
   {
      return (FileCopier.move(sourceFile,
         FileUtility.getSafeFile(new File(destFileName))));   
   }
   
   /**
    * Move the source file to the destination file.  
    */
   public static final long move(File sourceFile, File destFile) 
   throws NullPointerException, java.io.IOException, java.io.FileNotFoundException
   {
      return (FileCopier.move(sourceFile, destFile, false) );
   }
   /**
    * Move the source file to the destination file, optionally replacing an existing destination.
    */
   public static final long move(File sourceFile, File destFile, boolean overwriteDestination) 
   throws NullPointerException, java.io.IOException, java.io.FileNotFoundException
   {
      return (FileCopier.move(sourceFile, destFile, overwriteDestination, 1) );
   }

   /**
    * Move the source file to the destination file, retrying the deletion of the source 
    * the given number of times.
    */
   public static final long move(File sourceFile, File destFile, int deleteTries) 
   throws NullPointerException, java.io.IOException, java.io.FileNotFoundException
   {
      return (FileCopier.move(sourceFile, destFile, false, deleteTries) );
   }
   
   /**
    * Return a hex summary string for the file specified.
    * 
    * @param f java.io.File
    * @throws java.io.IOException
    * @return java.lang.String
    */
   private static String getMD5Sum(File f) throws java.io.IOException
   {
      String md5 = null;

      try
      {
         FileInputStream fis = new FileInputStream(f);
         BufferedInputStream bs = new BufferedInputStream(fis);
         
         try
         {
            md5 = MD5SumUtility.getSum(bs);
         }
         finally
         {
            try {bs.close();} catch (ThreadDeath tdd) {throw tdd;} catch (Throwable t) {}
            try {fis.close();} catch (ThreadDeath tdd) {throw tdd;} catch (Throwable t) {}
         }
      }
      catch (Exception ex)
      {
         throw new java.io.IOException(ex.getMessage(), ex);
      }
      
      return (md5);
   }
   
   /**
    * Move the source file to the destination file.  If renaming fails, the file is copied 
    * and the source is deleted afterwards, retrying the deletion up to deleteTries times 
    * in the background when deleteTries is greater than one.
    */
   public static final long move(File sourceFile, final File destFile, 
   boolean overwriteDestination, final int deleteTries) 
   throws NullPointerException, java.io.IOException, java.io.FileNotFoundException
   {
      String inFileName = sourceFile.getCanonicalPath();
      String outFileName = destFile.getCanonicalPath();
      final File fs;

      if (sourceFile.exists())
      {
         fs = sourceFile;
      }
      else
      {
         // Check again through the canonical path before reporting the file as missing.  
         sourceFile = new File(inFileName);
         fs = sourceFile;
         
         if (!sourceFile.exists())
         {
            throw(new java.io.FileNotFoundException("Source file does not exist: " + inFileName));
         }
      }

      // At least create the directory structure to handle destination.
      FileUtility.createParentDirectories(outFileName);
      
      // Since renameTo fails when the file needs to be overwritten, we must delete the old file first.  
      if (overwriteDestination && (destFile.exists()))
      {
         try  
         {
            // File.delete signals failure by returning false, not by throwing; so a failed delete
            // only shows up later, when renameTo fails.
            destFile.delete(); 
         } 
         catch (Exception ex)
         {
            throw new java.io.IOException("Destination file '" + destFile.getCanonicalPath() + 
               "' could not be deleted in order for the move to be completed.");  
         }
      }
      
      // renameTo can fail across file systems or when the destination exists; each branch below
      // handles one of these cases.
      boolean value = sourceFile.renameTo(destFile);
      
      if (!value)
      {
         String msg = 
            "Source file '" + inFileName + "' could not be moved to '" + destFile.getCanonicalPath() + "'";
         
         if ((!sourceFile.exists()) && (destFile.exists()))
         {
            msg = msg + ".  The source file doesn't exist, but the destination does.  " + 
               "The file may have already been moved.";
         }
         else if ((sourceFile.exists()) && (destFile.exists()))
         {
            // If there's a MD5Sum match, then both files have the same content.  The source 
            // is deleted and the destination file size is returned.  
            if ((sourceFile.isFile()) && (destFile.isFile()) && 
               (sourceFile.length() == destFile.length()))
            {
               // When the sizes match and the MD5 sums are equal, the destination is treated as an
               // earlier successful move, and the source is just deleted.
               String md51 = FileCopier.getMD5Sum(sourceFile);
               String md52 = FileCopier.getMD5Sum(destFile);
               
               if ((md51 != null) && (md52 != null) && (md51.equals(md52)))
               {
                  sourceFile.delete();
                  return (destFile.length());  
               }
            }
            
            msg = msg + ".  The destination file already exists.";
         }
         else
         {
            try
            {
               // Rename failed, so copy the file instead and delete the source afterwards.  
               FileUtility.copy(sourceFile, destFile);
               msg = null;
            }
            catch (ThreadDeath tdd) { throw tdd; } catch (Throwable t3)
            {
               try 
               {  
                  // A partial destination is removed after a failed copy so that a later move does
                  // not find it in the way.
                  FileUtility.delete(destFile, false, false); 
               } catch (ThreadDeath tdd) {throw tdd;} catch (Throwable tx) {;}
                                                    
               msg = msg + "  An attempt was made to do a copy/delete instead, but the copy failed: " + 
                  t3.getMessage();
            }
            
            if (msg == null)
            {
               // Retry the deletion of the source in the background, once a second.  
               if (deleteTries > 1)
               {
                  // The daemon thread tries once a second; for example, with deleteTries equal to
                  // 5 it gives up after about 4 seconds. The caller returns at once, so the source
                  // may still exist afterwards, and a failure is never reported.
                  Thread td = new Thread()
                  {
                     public void run()
                     {
                        int count = 0;
                        
                        while (true)
                        {
                           boolean res = exec();
                           count++;
                           
                           if (res || (count >= deleteTries))
                           {
                              return;
                           }
                           
                           try
                           {
                              Thread.sleep(1000);
                           }
                           catch (InterruptedException ie)
                           {
                              return;
                           }
                        }
                     }
                     
                     public boolean exec()
                     {
                        try
                        {
                           // A source that is already gone counts as success, so the thread stops.
                           if (!fs.exists())
                           {
                              return (true);
                           }
                           
                           FileUtility.delete(fs);
                           return (true);
                        } 
                        catch (ThreadDeath tdd) {throw tdd;} catch (Throwable tx) {}
                        
                        return (false);
                     }
                  };
                  
                  td.setDaemon(true);
                  td.start();
               }
               else
               {
                  try 
                  {
                     if (sourceFile.exists())
                     {
                        FileUtility.delete(sourceFile, false, false);
                     }
                  } 
                  catch (ThreadDeath tdd) { throw tdd; } catch (Throwable t3)
                  {
                     msg = "Source file '" + inFileName + "' could not be moved to '" + 
                        destFile.getCanonicalPath() + "'" + "  An attempt was made to do a copy/delete instead.  " + 
                        "The destination file was created, but the deletion of the original file failed: " + 
                        t3.getMessage();
                  }
               }
            }
         }
         
         if (msg != null)
         {
            throw(new java.io.IOException(msg));
         }
         
         return (destFile.length());
      }

      return (destFile.length());
   }
}
