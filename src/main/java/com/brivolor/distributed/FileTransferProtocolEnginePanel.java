/*
 * Edits the settings of a file transfer protocol engine in a Swing form. setInitializer copies an
 * initializer's values into nine fields laid out one per grid row, and getInitializer writes the
 * fields back into that same object, so setInitializer must run first or getInitializer returns
 * null. getInputError checks the port text and returns null when it is valid, else a message.
 */
package com.brivolor.distributed;

import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.exception.VetoException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The settings panel of a <code>FileTransferProtocolEngine</code>: the server, its port, the
 * login, the remote directory, the name given to sent files and whether SFTP is used. The edits
 * reach the initializer only through getInitializer.
 *
 * @see FileTransferProtocolEngineInitializer
 */
public class FileTransferProtocolEnginePanel extends EnginePanel
{
	static final long serialVersionUID = 1L;

	/**
	 * The one object both read and written; while it is null, getInitializer returns null without
	 * reading any field.
	 */
	private FileTransferProtocolEngineInitializer initializer = null;

	private JTextField remoteHostNameTextField = new JTextField(30);
	private JTextField remotePortTextField = new JTextField(6);
	private JTextField loginIdTextField = new JTextField(20);
	private JPasswordField passwordField = new JPasswordField(20);
	private JTextField remoteDirectoryTextField = new JTextField(30);
	private JTextField remoteFileNameTextField = new JTextField(30);
	private JCheckBox useRemoteFileNameCheckBox = new JCheckBox("Use remote file name");
	private JCheckBox detectExistingRemoteFileNamesCheckBox = new JCheckBox("Detect existing remote file names");
	private JCheckBox useSFTPCheckBox = new JCheckBox("Use SFTP");

	public FileTransferProtocolEnginePanel()
	{
		setLayout(new GridBagLayout());
		addRow(0, "Remote Host:", remoteHostNameTextField);
		addRow(1, "Remote Port:", remotePortTextField);
		addRow(2, "Login Id:", loginIdTextField);
		addRow(3, "Password:", passwordField);
		addRow(4, "Remote Directory:", remoteDirectoryTextField);
		addRow(5, "Remote File Name:", remoteFileNameTextField);
		addRow(6, "", useRemoteFileNameCheckBox);
		addRow(7, "", detectExistingRemoteFileNamesCheckBox);
		addRow(8, "", useSFTPCheckBox);
	}

	/**
	 * The label lands in the first free column of the empty row and the field in column 1; only
	 * the field gets weightx 1 and horizontal fill, so widening the panel stretches the fields and
	 * not the labels.
	 */
	private void addRow(int row, String label, JComponent field)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(4, 4, 4, 4);
		add(new JLabel(label), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(field, c);
	}

	/**
	 * A cleared field is stored as null rather than "", so a getter yields null for an empty
	 * entry.
	 */
	private static String nullIfEmpty(String s)
	{
		return (s == null || s.length() == 0) ? null : s;
	}

	/**
	 * @return the initializer with the edits of the panel; a password that was not changed stays
	 * as it was stored (encrypted)
	 */
	public EngineInitializer getInitializer()
	{
		if (initializer != null)
		{
			initializer.setRemoteHostName(nullIfEmpty(remoteHostNameTextField.getText().trim()));
			// parseInt throws NumberFormatException on text that is not a number; the short cast
			// keeps the low 16 bits, so 8080 stays 8080 while 65535 is stored as -1, which
			// setInitializer reads back as 65535.
			initializer.setRemotePort((short) Integer.parseInt(remotePortTextField.getText().trim()));
			initializer.setLoginId(nullIfEmpty(loginIdTextField.getText()));
			initializer.setPassword(nullIfEmpty(new String(passwordField.getPassword())));
			// Left out of nullIfEmpty: an empty entry stays "", which the initializer treats as
			// the login directory.
			initializer.setRemoteDirectory(remoteDirectoryTextField.getText());
			initializer.setRemoteFileName(nullIfEmpty(remoteFileNameTextField.getText()));
			initializer.setUseRemoteFileName(useRemoteFileNameCheckBox.isSelected());
			initializer.setDetectExistingRemoteFileNames(detectExistingRemoteFileNamesCheckBox.isSelected());
			initializer.setUseSFTP(useSFTPCheckBox.isSelected());
		}
		return initializer;
	}

	public void setInitializer(EngineInitializer value)
	{
		initializer = (FileTransferProtocolEngineInitializer) value;
		// With no initializer the fields keep whatever they showed before.
		if (initializer == null)
		{
			return;
		}
		remoteHostNameTextField.setText(initializer.getRemoteHostName());
		// Masking reads the signed short as unsigned, so a stored -1 is shown as 65535.
		remotePortTextField.setText(String.valueOf(initializer.getRemotePort() & 0xFFFF));
		loginIdTextField.setText(initializer.getLoginId());
		passwordField.setText(initializer.getPassword());
		remoteDirectoryTextField.setText(initializer.getRemoteDirectory());
		remoteFileNameTextField.setText(initializer.getRemoteFileName());
		useRemoteFileNameCheckBox.setSelected(initializer.getUseRemoteFileName());
		detectExistingRemoteFileNamesCheckBox.setSelected(initializer.getDetectExistingRemoteFileNames());
		useSFTPCheckBox.setSelected(initializer.getUseSFTP());
	}

	/**
	 * Shows the panel in a dialog until OK is pressed with a valid port.
	 * @exception VetoException when the dialog is cancelled or closed.
	 */
	public void showGUI(JFrame parent, boolean modal) throws VetoException
	{
		String title = "File Transfer Protocol Engine Settings";
		// With an engine name the title reads, for example, "Uploads - File Transfer Protocol
		// Engine Settings".
		if (initializer != null && initializer.getEngineName() != null)
		{
			title = initializer.getEngineName() + " - " + title;
		}
		showOKCancelDialog(parent, title);
	}

	protected String getInputError()
	{
		try
		{
			// Only 1 to 65535 after trimming passes; "0", "70000" or "abc" all fall through to the
			// message below.
			int port = Integer.parseInt(remotePortTextField.getText().trim());
			if (port > 0 && port <= 65535)
			{
				return null;
			}
		}
		catch (NumberFormatException nfe)
		{
		}
		return "The remote port must be a number from 1 to 65535.";
	}
}
