/*
 * STAND-IN, NOT PART OF THE PRODUCT: Mac OS X Java's com.apple.eio.FileManager, which the
 * installers ask through reflection for the Applications folder (kind 'apps' = 1634758771).
 * findFolder gives the folder named by the system property "apple.folder.<kind>", so a try or test
 * can lay out the Applications folder under a temp dir. Compile it onto the classpath:
 *     javac -d <dir> stubs/macosx/FileManager.java
 */
package com.apple.eio;

public class FileManager
{
	public static String findFolder(int folderKind)
	{
		// Apple's FileManager asks the system. This one only reads a system property, and gives
		// null if it is unset.
		return System.getProperty("apple.folder." + folderKind);
	}
}
