package com.brivolor.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Static file helpers: reading, writing, deleting, shredding, listing and naming files.
 * Copying and moving are done by <code>FileCopier</code>.
 */
public final class FileUtility
{
	private FileUtility() {}

	/**
	 * One generator is shared by all shredding.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Deletes a file or directory; a path that does not exist is left alone.
	 * @param path The path.
	 * @param recursive Whether a directory's contents are deleted with it.
	 * @param deleteOnExit Whether a file that cannot be deleted now is deleted when the JVM exits
	 * instead of failing.
	 * @throws IOException If the file cannot be deleted.
	 */
	public static final void delete(String path, boolean recursive, boolean deleteOnExit)
		throws IOException
	{
		delete(new File(path), recursive, deleteOnExit);
	}

	/**
	 * Deletes a file or directory; a path that does not exist is left alone.
	 * @param f The file.
	 * @param recursive Whether a directory's contents are deleted with it.
	 * @param deleteOnExit Whether a file that cannot be deleted now is deleted when the JVM exits
	 * instead of failing.
	 * @throws IOException If the file cannot be deleted.
	 */
	public static final void delete(File f, boolean recursive, boolean deleteOnExit)
		throws IOException
	{
		if (!f.exists())
			return;
		// A symbolic link to a directory is deleted as a link; the directory it points to and its
		// contents are kept.
		if (recursive && f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath()))
		{
			File[] fs = f.listFiles();
			for (int i = 0; fs != null && i < fs.length; i++)
				delete(fs[i], true, deleteOnExit);
		}
		// A delete that fails because the file has already gone counts as success. Without
		// recursive, a non-empty directory cannot be deleted and ends up here.
		if (!f.delete() && f.exists())
		{
			if (deleteOnExit)
				f.deleteOnExit();
			else
				throw new IOException("The file '" + f.getPath() + "' could not be deleted.");
		}
	}

	/**
	 * Deletes a file or empty directory.
	 * @param path The path.
	 * @throws IOException If it exists and cannot be deleted.
	 */
	public static final void delete(String path)
		throws IOException
	{
		delete(new File(path), false, false);
	}

	/**
	 * Deletes a file or empty directory.
	 * @param f The file.
	 * @throws IOException If it exists and cannot be deleted.
	 */
	public static final void delete(File f)
		throws IOException
	{
		delete(f, false, false);
	}

	/**
	 * Deletes a file or directory.
	 * @param path The path.
	 * @param recursive Whether a directory's contents are deleted with it.
	 * @throws IOException If it exists and cannot be deleted.
	 */
	public static final void delete(String path, boolean recursive)
		throws IOException
	{
		delete(new File(path), recursive, false);
	}

	/**
	 * Overwrites a file with random bytes several times and then deletes it.
	 * @param f The file or directory.
	 * @param passes The number of overwrites.
	 * @param recursive Whether a directory's files are shredded too.
	 * @throws IOException If the file cannot be overwritten or deleted.
	 */
	public static final void shred(File f, int passes, boolean recursive)
		throws IOException
	{
		// Directories are not overwritten. Without recursive, a directory is only deleted, which
		// fails if it is not empty.
		if (f.isDirectory())
		{
			if (recursive && !java.nio.file.Files.isSymbolicLink(f.toPath()))
			{
				File[] fs = f.listFiles();
				for (int i = 0; fs != null && i < fs.length; i++)
					shred(fs[i], passes, true);
			}
		}
		else if (f.exists())
		{
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			try
			{
				long len = raf.length();
				byte[] buf = new byte[65536];
				for (int p = 0; p < passes; p++)
				{
					raf.seek(0);
					// Each pass overwrites exactly len bytes from the start. For example, a 150000
					// byte file is written in chunks of 65536, 65536 and 18928.
					for (long done = 0; done < len; done += buf.length)
					{
						random.nextBytes(buf);
						raf.write(buf, 0, (int)Math.min(buf.length, len - done));
					}
					// Forces each pass to the device before the next one starts.
					raf.getFD().sync();
				}
			}
			finally
			{
				raf.close();
			}
		}
		// A path that does not exist ends here without an error.
		delete(f, false, false);
	}

	/**
	 * Shreds a file with three overwrites.
	 * @param f The file.
	 * @throws IOException If the file cannot be overwritten or deleted.
	 */
	public static final void shred(File f)
		throws IOException
	{
		shred(f, 3, false);
	}

	/**
	 * Creates or overwrites a file with the bytes.
	 * @param file The path.
	 * @param bytes The contents.
	 * @throws IOException If the file cannot be written.
	 */
	public static final void write(String file, byte[] bytes)
		throws IOException
	{
		write(new File(file), bytes);
	}

	/**
	 * Creates or overwrites a file with the bytes.
	 * @param f The file.
	 * @param bytes The contents.
	 * @throws IOException If the file cannot be written.
	 */
	public static final void write(File f, byte[] bytes)
		throws IOException
	{
		FileOutputStream fos = new FileOutputStream(f);
		try
		{
			fos.write(bytes);
		}
		finally
		{
			fos.close();
		}
	}

	/**
	 * Creates or overwrites a file with the rest of the stream (the stream is not closed).
	 * @param f The file.
	 * @param is The stream.
	 * @throws IOException If the stream cannot be read or the file written.
	 */
	public static final void write(File f, InputStream is)
		throws IOException
	{
		OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
		try
		{
			// Reads until the end of the stream, which stays open for the caller.
			is.transferTo(os);
		}
		finally
		{
			os.close();
		}
	}

	/**
	 * Creates or overwrites a file with the rest of the stream (the stream is not closed).
	 * @param file The path.
	 * @param is The stream.
	 * @param size Set to the number of bytes written.
	 * @throws IOException If the stream cannot be read or the file written.
	 */
	public static final void write(String file, InputStream is, com.brivolor.data.IntValue size)
		throws IOException
	{
		OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
		try
		{
			// The number of bytes copied, narrowed to int.
			size.setValue((int)is.transferTo(os));
		}
		finally
		{
			os.close();
		}
	}

	/**
	 * Writes the object to the file with Java serialization (read back with readObject).
	 * @param file The path.
	 * @param object The object.
	 * @throws IOException If the object cannot be serialized or the file written.
	 */
	public static final void write(String file, Serializable object)
		throws IOException
	{
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try
		{
			oos.writeObject(object);
		}
		finally
		{
			oos.close();
		}
	}

	/**
	 * Writes the rest of the stream to a temporary file beside the target, then moves it into place.
	 * @param f The file.
	 * @param is The stream (not closed).
	 * @param overwrite Whether an existing file is replaced; if not, an existing file is an error.
	 * @throws IOException If the file exists and overwrite is false, or it cannot be written.
	 */
	public static final void safeWrite(File f, InputStream is, boolean overwrite)
		throws IOException
	{
		if (!overwrite && f.exists())
			throw new IOException("The file '" + f.getPath() + "' already exists.");
		// The temporary file sits beside the target, in the same directory, under a generated
		// name.
		File tmp = new File(f.getPath() + "." + GUIDUtility.generateGUIDString() + ".tmp");
		try
		{
			write(tmp, is);
			// The target is replaced only by a completely written temporary file. If writing
			// fails, the target is left as it was.
			java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			// After a successful move the temporary file no longer exists and this does nothing.
			// After a failure it removes the partial file.
			tmp.delete();
		}
	}

	/**
	 * @param file The path.
	 * @return The whole file.
	 * @throws IOException If the file cannot be read.
	 */
	public static final byte[] read(String file)
		throws IOException
	{
		return read(new File(file));
	}

	/**
	 * @param f The file.
	 * @return The whole file.
	 * @throws IOException If the file cannot be read.
	 */
	public static final byte[] read(File f)
		throws IOException
	{
		return java.nio.file.Files.readAllBytes(f.toPath());
	}

	/**
	 * @param f The file.
	 * @param maxBytes The number of bytes to read at most.
	 * @return The first bytes of the file (fewer if it is shorter).
	 * @throws IOException If the file cannot be read.
	 */
	public static final byte[] read(File f, long maxBytes)
		throws IOException
	{
		// A maxBytes of 0 or less reads the whole file.
		return read(f, 65536, maxBytes, 0L, null);
	}

	/**
	 * @param file The path.
	 * @param maxBytes The number of bytes to read at most; 0 or less reads to the end.
	 * @param startPosition The position of the first byte read.
	 * @return The bytes read.
	 * @throws IOException If the file cannot be read.
	 */
	public static final byte[] read(String file, long maxBytes, long startPosition)
		throws IOException
	{
		return read(new File(file), 65536, maxBytes, startPosition, null);
	}

	/**
	 * Reads a range of a file in chunks, writing each chunk to the stream as it is read.
	 * @param f The file.
	 * @param chunkSize The chunk size.
	 * @param maxBytes The number of bytes to read at most; 0 or less reads to the end.
	 * @param startPosition The position of the first byte read.
	 * @param os The stream each chunk is written to, or null.
	 * @return The bytes read.
	 * @throws IOException If the file cannot be read or the stream written.
	 */
	public static final byte[] read(File f, int chunkSize, long maxBytes, long startPosition, OutputStream os)
		throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try
		{
			// A negative start reads from 0. A start past the end returns an empty array.
			raf.seek(Math.max(0L, startPosition));
			// A chunk size below 1 reads one byte at a time.
			byte[] buf = new byte[Math.max(1, chunkSize)];
			long left = maxBytes > 0 ? maxBytes : Long.MAX_VALUE;
			while (left > 0)
			{
				// The cast cannot overflow because the length is at most buf.length.
				int n = raf.read(buf, 0, (int)Math.min(buf.length, left));
				if (n < 0)
					break;
				bos.write(buf, 0, n);
				if (os != null)
					os.write(buf, 0, n);
				left -= n;
			}
			if (os != null)
				os.flush();
		}
		finally
		{
			raf.close();
		}
		return bos.toByteArray();
	}

	/**
	 * Reads an object written by write(String, Serializable).
	 * @param f The file.
	 * @return The object.
	 * @throws IOException If the file cannot be read.
	 * @throws ClassNotFoundException If the object's class is not found.
	 */
	public static final Object readObject(File f)
		throws IOException, ClassNotFoundException
	{
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)));
		try
		{
			return ois.readObject();
		}
		finally
		{
			ois.close();
		}
	}

	/**
	 * @return The temporary directory (java.io.tmpdir, without a trailing separator).
	 */
	public static final String getTempDirectory()
	{
		String dir = System.getProperty("java.io.tmpdir");
		// The length check keeps a root such as "/" whole; "/tmp/" becomes "/tmp".
		if (dir.length() > 1 && dir.endsWith(File.separator))
			dir = dir.substring(0, dir.length() - 1);
		return dir;
	}

	/**
	 * @return A new, unique file path in the temporary directory.
	 */
	public static final String getTempFileName()
	{
		return getTempDirectory() + File.separator + GUIDUtility.generateGUIDString() + ".tmp";
	}

	/**
	 * @return The process's working directory, as a canonical path.
	 * @throws IOException If the path cannot be resolved.
	 */
	public static final String getWorkingDirectory()
		throws IOException
	{
		// Unlike getSafeFile, the canonical path resolves symbolic links.
		return new File(System.getProperty("user.dir")).getCanonicalPath();
	}

	/**
	 * @return The user's home directory, or null if unknown.
	 */
	public static final String getUserDirectory()
	{
		return System.getProperty("user.home");
	}

	/**
	 * @param path The path.
	 * @return Whether the file or directory exists.
	 */
	public static final boolean exists(String path)
	{
		return path != null && new File(path).exists();
	}

	/**
	 * Normalises a path: absolute, with "." and ".." elements resolved.
	 * @param f The file.
	 * @return The normalised file.
	 * @throws IOException If the path is not valid.
	 */
	public static final File getSafeFile(File f)
		throws IOException
	{
		try
		{
			// Normalising works only on the path text: ".." is removed lexically, links are not
			// resolved, and the file need not exist.
			return f.toPath().toAbsolutePath().normalize().toFile();
		}
		catch (java.nio.file.InvalidPathException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * @param dir The directory.
	 * @return The files and directories in it.
	 * @throws IOException If the directory does not exist (FileNotFoundException) or cannot be read.
	 */
	public static final File[] getFiles(String dir)
		throws IOException
	{
		return getFiles(new File(dir));
	}

	/**
	 * @param dir The directory.
	 * @return The files and directories in it.
	 * @throws FileNotFoundException If the directory does not exist.
	 * @throws IOException If the directory cannot be read.
	 */
	public static final File[] getFiles(File dir)
		throws IOException
	{
		if (!dir.isDirectory())
			throw new FileNotFoundException("The directory '" + dir.getPath() + "' does not exist.");
		File[] fs = dir.listFiles();
		if (fs == null)
			throw new IOException("The directory '" + dir.getPath() + "' cannot be read.");
		return fs;
	}

	/**
	 * @param dir The directory.
	 * @param kind 0 for files only, 1 for directories only, anything else for both.
	 * @param recursive Whether the subdirectories are searched too.
	 * @return The entries found.
	 * @throws IOException If the directory does not exist or cannot be read.
	 */
	public static final File[] getFiles(File dir, byte kind, boolean recursive)
		throws IOException
	{
		ArrayList<File> list = new ArrayList<File>();
		addFiles(dir, kind, recursive, list);
		return list.toArray(new File[0]);
	}

	private static void addFiles(File dir, byte kind, boolean recursive, ArrayList<File> list)
		throws IOException
	{
		// Throws if any subdirectory cannot be listed, and what was found so far is discarded.
		File[] fs = getFiles(dir);
		for (int i = 0; i < fs.length; i++)
		{
			boolean d = fs[i].isDirectory();
			// Any kind other than 0 or 1 takes both files and directories. Subdirectories are
			// searched whatever the kind.
			if ((kind == 0 && !d) || (kind == 1 && d) || (kind != 0 && kind != 1))
				list.add(fs[i]);
			if (d && recursive)
				addFiles(fs[i], kind, true, list);
		}
	}

	/**
	 * @param dir The directory.
	 * @return The jar files in the directory, or null if there are none.
	 * @throws IOException If the directory cannot be read.
	 */
	public static final File[] getESJarFiles(String dir)
		throws IOException
	{
		// A missing or unreadable directory makes listFiles return null, so this returns null
		// rather than throwing. Names match ".jar" in any letter case.
		File[] fs = new File(dir).listFiles();
		ArrayList<File> list = new ArrayList<File>();
		for (int i = 0; fs != null && i < fs.length; i++)
		{
			if (fs[i].isFile() && fs[i].getName().toLowerCase().endsWith(".jar"))
				list.add(fs[i]);
		}
		return list.isEmpty() ? null : list.toArray(new File[0]);
	}

	/**
	 * Creates the directory with any missing parents.
	 * @param dir The path.
	 * @throws IOException If it cannot be created.
	 */
	public static final void createDirectory(String dir)
		throws IOException
	{
		createDirectory(new File(dir));
	}

	/**
	 * Creates the directory with any missing parents.
	 * @param dir The directory.
	 * @throws FileNotFoundException If it cannot be created.
	 */
	public static final void createDirectory(File dir)
		throws FileNotFoundException
	{
		// The second check covers another thread or process creating the directory between the
		// first check and mkdirs.
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
			throw new FileNotFoundException("The directory '" + dir.getPath() + "' could not be created.");
	}

	/**
	 * Creates the directories above a file.
	 * @param file The file's path.
	 * @throws IOException If they cannot be created.
	 */
	public static final void createParentDirectories(String file)
		throws IOException
	{
		createParentDirectories(new File(file));
	}

	/**
	 * Creates the directories above a file.
	 * @param f The file.
	 * @throws IOException If they cannot be created.
	 */
	public static final void createParentDirectories(File f)
		throws IOException
	{
		// The absolute form gives a bare name such as "a.txt" the working directory as parent,
		// instead of null.
		File par = f.getAbsoluteFile().getParentFile();
		if (par != null)
			createDirectory(par);
	}

	/**
	 * @param path The path.
	 * @return The last element of the path.
	 */
	public static final String getFileName(String path)
	{
		return new File(path).getName();
	}

	/**
	 * @param path The path.
	 * @param withExtension Whether the extension is kept.
	 * @return The last element of the path.
	 */
	public static final String getFileName(String path, boolean withExtension)
	{
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name whose only dot is its first character, such as ".profile", whole.
		if (!withExtension && dot > 0)
			name = name.substring(0, dot);
		return name;
	}

	/**
	 * @param path The path.
	 * @return The directory the path is in ("" if none).
	 */
	public static final String getFilePath(String path)
	{
		String par = new File(path).getParent();
		return par == null ? "" : par;
	}

	/**
	 * @param path The path.
	 * @return The path without its extension, e.g. "logs/app" for "logs/app.log".
	 */
	public static final String getPrefix(String path)
	{
		int dot = path.lastIndexOf('.');
		// The dot must come after the first character of the last path element, so "dir.d/file"
		// and "logs/.profile" have no extension.
		if (dot <= path.lastIndexOf(File.separatorChar) + 1)
			return path;
		return path.substring(0, dot);
	}

	/**
	 * @param path The path.
	 * @return The extension without its dot, e.g. "log" for "logs/app.log" ("" if none).
	 */
	public static final String getSuffix(String path)
	{
		int dot = path.lastIndexOf('.');
		if (dot <= path.lastIndexOf(File.separatorChar) + 1)
			return "";
		return path.substring(dot + 1);
	}

	/**
	 * Copies a file (see FileCopier).
	 * @param source The source path.
	 * @param dest The destination path.
	 * @throws IOException If the copy fails.
	 */
	public static final void copy(String source, String dest)
		throws IOException
	{
		FileCopier.copy(source, dest);
	}

	/**
	 * Copies a file (see FileCopier).
	 * @param source The source file.
	 * @param dest The destination file.
	 * @throws IOException If the copy fails.
	 */
	public static final void copy(File source, File dest)
		throws IOException
	{
		FileCopier.copy(source, dest);
	}

	/**
	 * Moves a file (see FileCopier).
	 * @param source The source path.
	 * @param dest The destination path.
	 * @throws IOException If the move fails.
	 */
	public static final void move(String source, String dest)
		throws IOException
	{
		FileCopier.move(source, dest);
	}

	/**
	 * Copies a directory and everything in it into another directory, as dest/&lt;dir name&gt;.
	 * @param dir The directory.
	 * @param destDir The directory it is copied into.
	 * @throws IOException If the copy fails.
	 */
	public static final void copyDirectory(File dir, String destDir)
		throws IOException
	{
		// The directory is recreated by its name inside destDir, so copying "a/b" into "c"
		// produces "c/b".
		File to = new File(destDir, dir.getName());
		createDirectory(to);
		File[] fs = getFiles(dir);
		for (int i = 0; i < fs.length; i++)
		{
			if (fs[i].isDirectory())
				copyDirectory(fs[i], to.getPath());
			else
				copy(fs[i], new File(to, fs[i].getName()));
		}
	}
}
