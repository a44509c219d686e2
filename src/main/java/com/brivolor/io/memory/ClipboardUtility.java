package com.brivolor.io.memory;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

/**
 * Static helpers for the system clipboard.
 */
public final class ClipboardUtility
{
	/**
	 * Constructor is private, there is no need to instantiate this class.
	 */
	private ClipboardUtility()
	{
	}

	/**
	 * Determine if the system clipboard currently holds an image.
	 *
	 * @return true if the clipboard contents can be read as an image
	 */
	public static boolean containsImage()
	{
		// In a headless environment getSystemClipboard throws HeadlessException.
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		return cb.isDataFlavorAvailable( DataFlavor.imageFlavor );
	}

	/**
	 * Clears the system clipboard by replacing its contents with an empty string.
	 */
	public static void clearClipboard()
	{
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Clipboard has no clear operation, so an empty text takes the place of the contents. A
		// null owner means no one is told when the contents are replaced later.
		cb.setContents( new StringSelection( "" ), null );
	}
}
