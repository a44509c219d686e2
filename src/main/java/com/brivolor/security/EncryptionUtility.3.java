package com.brivolor.security;

import com.brivolor.data.IntValue;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtilityListenerInterface;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionUtility
{
    public static final byte [] decryptDataRaw(InputStream is, String password, boolean checkForSerializedObject, int detectObjectStringsToRead, IntValue numberOfStringsScanned) throws DataResourceException
    {
        if (password!=null && password.length() > 0)
        {
            if (is == null)
            {
                return null;
            }
            try
            {
                if (checkForSerializedObject)
                {
                    int maxMark = 1024 * 1024 * 2;
                    if (detectObjectStringsToRead > 0)
                    {
                        maxMark = 1024 * 1024 * detectObjectStringsToRead;
                    }
                    if (maxMark < (1024 * 1024 * 2))
                    {
                        maxMark = (1024 * 1024 * 2);
                    }
                    is.mark(maxMark);
                    try
                    {
                        ObjectInputStream ois = newBlockInputStream(is);
                        byte [] data = new byte[0];
                        int objStringsRead = 0;
                        for(;;)
                        {
                            Object o = ois.readObject();
                            if (o instanceof String)
                            {
                                return data;
                            }
                            else if (o instanceof byte [])
                            {
                                byte [] bs = (byte []) o;
                                bs = decryptDataRaw(bs, password, false, 16);
                                data = (byte []) ArrayUtility.appendToArray(data, bs);
                            }
                            else
                            {
                                throw new DataResourceException(
                                                                "The supplied stream doesn't have a string or byte[].  It is either corrupt or invalid data.");
                            }
                            if (detectObjectStringsToRead > 0)
                            {
                                if (++objStringsRead >= detectObjectStringsToRead)
                                {
                                    break;
                                }
                            }
                        }
                        numberOfStringsScanned.setValue(objStringsRead);
                        is.reset();
                        return data;
                    }
                    catch (ThreadDeath tdd)
                    {
                        throw tdd;
                    }
                    catch (Throwable t)
                    {
                        // Not a stream of serialized blocks: decrypt the whole stream as one block
                        is.reset();
                        return decryptDataRaw(ArrayUtility.inputStreamToByteArray(is), password, false, 16);
                    }
                }
                if (password.length()<16)
                {
                    int init = password.length();
                    for (int i = init; i < 16; i++)
                    {
                        password=password+"X";
                    }
                }
                SecretKeySpec skeySpec2 = new SecretKeySpec(password.getBytes("UTF8"), "AES");
                // First try CBC with the password prefix as IV, then plain AES
                for (int attempts=0; attempts < 2; attempts++)
                {
                    Cipher cipher = null;
                    try
                    {
                        if (attempts==1)
                        {
                            is.reset();
                            cipher = Cipher.getInstance("AES");
                            cipher.init(Cipher.DECRYPT_MODE, skeySpec2);
                        }
                        else
                        {
                            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                            String iv = password.substring(0,16); //16 byte
                            cipher.init(Cipher.DECRYPT_MODE, skeySpec2, new IvParameterSpec(iv.getBytes("UTF-8")));
                        }
                        byte [] data = cipher.doFinal(ArrayUtility.inputStreamToByteArray(is));
                        return data;
                    }
                    catch (ThreadDeath tdd)
                    {
                        throw tdd;
                    }
                    catch (Throwable t)
                    {
                        if (attempts==1)
                        {
                            throw t;
                        }
                    }
                }
                throw new DataResourceException("Given final block not properly padded");
            }
            catch (ThreadDeath tdd)
            {
                throw tdd;
            }
            catch (Throwable t)
            {
                throw new DataResourceException(t.getMessage(), t);
            }
        }
        throw new DataResourceException("A valid password must be supplied.");
    }

    public static final long decryptDataToStreamFromESFormat(InputStream fis, OutputStream os, String password, int pbe, String headerPassword) throws DataResourceException
    {
        return decryptDataToStreamFromESFormat(fis, os, password, pbe, headerPassword, 0L, 0L);
    }

    public static final long decryptDataToStreamFromESFormat(InputStream fis, OutputStream os, String password, int pbe, String headerPassword, long limitOutputDataSkipLength, long limitOutputDataLengthAfterSkip) throws DataResourceException
    {
        long bytesRead = -1;
        // Try the 32 byte key strength first, then fall back to 16
        try
        {
            bytesRead = decryptDataToStreamFromESFormat(fis, os, password, pbe, 32, headerPassword, limitOutputDataSkipLength, limitOutputDataLengthAfterSkip);
        }
        catch (ThreadDeath tdd)
        {
            throw tdd;
        }
        catch (OutOfMemoryError oem)
        {
            throw oem;
        }
        catch (Throwable t)
        {
//            ignore
        }
        if (bytesRead > 0)
        {
            return bytesRead;
        }
        bytesRead = decryptDataToStreamFromESFormat(fis, os, password, pbe, 16, headerPassword, limitOutputDataSkipLength, limitOutputDataLengthAfterSkip);
        if (bytesRead <= 0)
        {
            throw new DataResourceException("Given final block not properly padded");
        }
        return bytesRead;
    }

    public static final long decryptDataToStream(InputStream fis, OutputStream os, String password, int pbe) throws DataResourceException
    {
        return decryptDataToStream( fis, os, password, pbe, 0L);
    }

    public static final long decryptDataToStream(InputStream fis, OutputStream os, String password, int pbe, long index) throws DataResourceException
    {
        return decryptDataToStream( fis, os, password, pbe, index, (String) null);
    }

    public static final long decryptDataToStream(InputStream fis, OutputStream os, String password, int pbe, long index, String headerPassword) throws DataResourceException
    {
        return decryptDataToStream( fis, os, password, pbe, index, headerPassword, 0L, true);
    }

    public static final long decryptDataToStream(InputStream fis, OutputStream os, String password, int pbe, String headerPassword) throws DataResourceException
    {
        return decryptDataToStream( fis, os, password, pbe, 0L, headerPassword);
    }

    public static final long decryptDataToStream(InputStream fis, OutputStream os, String password, int pbe, String headerPassword, long maxBytesToRead) throws DataResourceException
    {
        return decryptDataToStream( fis, os, password, pbe, 0L, headerPassword, maxBytesToRead, true);
    }

    public static final long decryptDataToStream(InputStream fis, OutputStream os, String password, int pbe, long index, String headerPassword, long maxBytesToRead, boolean allowRaw) throws DataResourceException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean decryptedES = false;
        long bytesRead = -1;
        // Probe the ES format into a scratch buffer before writing to the real output
        try
        {
            bytesRead = decryptDataToStreamFromESFormat(fis, baos, password, 1, headerPassword);
            if (bytesRead > 0)
            {
                decryptedES = true;
                fis.reset();
            }
        }
        catch (ThreadDeath tdd)
        {
            throw tdd;
        }
        catch (OutOfMemoryError oem)
        {
            throw oem;
        }
        catch (DataResourceException dre)
        {
            String msg = dre.getMessage();
            if (msg != null && msg.toLowerCase().indexOf("invalid password") >= 0)
            {
                throw new DataResourceException("Given final block not properly padded");
            }
        }
        catch (Throwable t)
        {
//            ignore
        }
        if (decryptedES)
        {
            try
            {
                bytesRead = decryptDataToStreamFromESFormat(fis, os, password, pbe, headerPassword, maxBytesToRead, index);
                if (bytesRead > 0)
                {
                    return bytesRead;
                }
            }
            catch (ThreadDeath tdd)
            {
                throw tdd;
            }
            catch (OutOfMemoryError oem)
            {
                throw oem;
            }
            catch (DataResourceException dre)
            {
                String msg = dre.getMessage();
                if (msg != null && msg.toLowerCase().indexOf("invalid password") >= 0)
                {
                    throw new DataResourceException("Given final block not properly padded");
                }
            }
            catch (Throwable t)
            {
//                ignore
            }
        }
        else if (headerPassword != null && headerPassword.length() > 0)
        {
            throw new DataResourceException("Given final block not properly padded");
        }
        try
        {
            bytesRead = decryptDataToStreamAsObject(fis, os, password, true, pbe, allowRaw);
            return bytesRead;
        }
        catch (ThreadDeath tdd)
        {
            throw tdd;
        }
        catch (OutOfMemoryError oem)
        {
            throw oem;
        }
        catch (Throwable t)
        {
            throw new DataResourceException("Given final block not properly padded");
        }
    }

    public static final long decryptDataToStreamAsObject(InputStream is, OutputStream os, String password, boolean checkForSerializedObject, int pbe, boolean allowRaw) throws DataResourceException
    {
        if (password!=null && password.length() > 0)
        {
            if (is == null)
            {
                return 0L;
            }
            try
            {
                if (is.available() < 0)
                {
                    return 0L;
                }
            }
            catch (IOException ioe)
            {
                throw new DataResourceException("The InputStream has a problem: '" + ioe.getMessage() + "'.", ioe);
            }
            if (os == null)
            {
                throw new DataResourceException("A valid OutputStream must be provided to decrypt and send results to.");
            }
            try
            {
                if (checkForSerializedObject)
                {
                    is.mark(1024 * 1024 * 2);
                    try
                    {
                        ObjectInputStream ois = newBlockInputStream(is);
                        long size = 0L;
                        int objStringsRead = 0;
                        for(;;)
                        {
                            Object o = ois.readObject();
                            if (o instanceof String)
                            {
                                break;
                            }
                            else if (!(o instanceof byte []))
                            {
                                throw new DataResourceException(
                                                                "The supplied stream doesn't have a string or byte[].  It is either corrupt or invalid data.");
                            }
                            byte [] bs = decryptDataRaw((byte []) o, password, false);
                            os.write(bs, 0, bs.length);
                            size += (long) bs.length;
                            if (pbe <= 0)
                            {
                                continue;
                            }
                            if (objStringsRead >= pbe)
                            {
                                break;
                            }
                            objStringsRead++;
                        }
                        os.flush();
                        return size;
                    }
                    catch (ThreadDeath tdd)
                    {
                        throw tdd;
                    }
                    catch (Throwable t)
                    {
                        is.reset();
                    }
                }
                if (allowRaw)
                {
                    return decryptDataToStreamRaw(is, os, password, pbe);
                }
                throw new DataResourceException("Given final block not properly padded");
            }
            catch (ThreadDeath tdd)
            {
                throw tdd;
            }
            catch (Throwable t)
            {
                throw new DataResourceException(t.getMessage(), t);
            }
        }
        throw new DataResourceException("A valid password must be supplied.");
    }

    public static final int encryptFile(String file, String password, boolean onlyNonEncFiles, boolean addExt, boolean deleteOriginalAfterEncrypt, boolean outputProgress) throws VetoException, DataResourceException
    {
        return encryptFile(file, password, onlyNonEncFiles, addExt, deleteOriginalAfterEncrypt, outputProgress, false, 1, false, false, null);
    }

    public static final int encryptFile(String file, String password, boolean onlyNonEncFiles, boolean addExt, boolean deleteOriginalAfterEncrypt, boolean outputProgress, boolean multipleThreads, int shredPasses, boolean overwrite, boolean recursive, FileUtilityListenerInterface lis) throws VetoException, DataResourceException
    {
        return encryptFile(file, password, onlyNonEncFiles, addExt, deleteOriginalAfterEncrypt, outputProgress, multipleThreads, shredPasses, overwrite, recursive, lis, false, null);
    }

    // Serialized block streams only ever contain byte[] blocks and a String terminator
    private static ObjectInputStream newBlockInputStream(InputStream is) throws IOException
    {
        return new ObjectInputStream(is)
        {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                String name = desc.getName();
                if (!"[B".equals(name) && !"java.lang.String".equals(name))
                {
                    throw new InvalidClassException(name, "Unexpected class in encrypted data stream");
                }
                return super.resolveClass(desc);
            }

            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
            {
                throw new InvalidClassException("Unexpected proxy class in encrypted data stream");
            }
        };
    }
}
