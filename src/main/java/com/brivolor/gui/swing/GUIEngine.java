package com.brivolor.gui.swing;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.brivolor.engine.Engine;
import com.brivolor.exception.FriendlyException;

/**
 * Message, error and friendly-error dialogs. Under a headless JVM a dialog call writes its message
 * to the log instead.
 */
public final class GUIEngine
{
	private GUIEngine()
	{
	}

	public static void showMessageDialog(String message)
	{
		showMessageDialog(message, "Message", null, 400, 150, true);
	}

	public static void showMessageDialog(String message, String title, int width, int height)
	{
		showMessageDialog(message, title, null, width, height, true);
	}

	/**
	 * Shows the message in a dialog of about width x height pixels.
	 * @param parent the component the dialog is placed over, or null
	 * @param modal whether the call waits until the dialog is closed
	 */
	public static void showMessageDialog(String message, String title, Component parent, int width, int height, boolean modal)
	{
		show(message, title, parent, width, height, modal, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showMessage(String message, String title)
	{
		show(message, title, null, 400, 150, true, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showErrorDialog(String message)
	{
		show(message, "Error", null, 400, 150, true, JOptionPane.ERROR_MESSAGE);
	}

	public static void showErrorDialog(Throwable t)
	{
		// Falls back to the throwable's toString, class name included, when it has no message.
		show(String.valueOf(t.getMessage() != null ? t.getMessage() : t), "Error", null, 400, 150, true, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows an error in words a user can follow: the message of a FriendlyException among the
	 * causes as it is, any other error with the product it occurred in.
	 * @param productDescription the product, e.g. "the ES Console Process Engine"
	 */
	public static void showFriendlyErrorDialog(Throwable t, String productDescription)
	{
		String message = null;
		// Walks the cause chain from the outside in; the first FriendlyException found wins.
		for(Throwable c = t; c != null && message == null; c = c.getCause())
			if(c instanceof FriendlyException)
				message = c.getMessage();
		if(message == null)
			message = "An error occurred in " + productDescription + ": " + (t == null ? null : t.getMessage());
		show(message, "Error", null, 400, 150, true, JOptionPane.ERROR_MESSAGE);
	}

	private static void show(String message, String title, Component parent, int width, int height, boolean modal, int type)
	{
		// Checked first, since building a dialog under a headless JVM throws HeadlessException.
		if(GUIUtility.isHeadless())
		{
			Engine.log(title + ": " + message);
			return;
		}
		JTextArea text = new JTextArea(message);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		// Not opaque, so the text takes the dialog's background.
		text.setOpaque(false);
		JScrollPane sp = new JScrollPane(text);
		sp.setBorder(null);
		// The size is fixed on the scroll pane, so a long message scrolls instead of growing the
		// dialog.
		sp.setPreferredSize(new Dimension(width, height));
		JDialog dialog = new JOptionPane(sp, type).createDialog(parent, title);
		dialog.setModal(modal);
		GUIUtility.setAlwaysOnTop(dialog, true);
		dialog.setVisible(true);
		// A modal setVisible returns only once the dialog is closed, so it can be disposed here; a
		// non-modal dialog returns at once and stays open.
		if(modal)
			dialog.dispose();
	}
}
