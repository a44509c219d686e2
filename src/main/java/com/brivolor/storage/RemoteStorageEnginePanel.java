package com.brivolor.storage;

import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.exception.VetoException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The settings panel of a <code>RemoteStorageEngine</code>: the host, web
 * service path, login, password, capture queue and folder type.  Refresh
 * puts the initializer's values back into the fields.
 */
public class RemoteStorageEnginePanel extends EnginePanel
{
	static final long serialVersionUID = 1L;

	private RemoteStorageEngineInitializer initializer = null;

	private JTextField hostTextField = new JTextField(24);
	private JTextField webServicePathTextField = new JTextField(24);
	private JTextField loginIdTextField = new JTextField(24);
	private JPasswordField passwordField = new JPasswordField(24);
	public JLabel captureQueueLabel = new JLabel("Capture Queue Id:");
	public JTextField captureQueueTextField = new JTextField(24);
	public JLabel folderTypeLabel = new JLabel("Folder Type Id:");
	public JTextField folderTypeTextField = new JTextField(24);
	public JButton refreshButton = new JButton("Refresh");

	public RemoteStorageEnginePanel()
	{
		setLayout(new GridBagLayout());
		// The rows run from 0 to 5 and the Refresh button sits in row 6, so adding a row means
		// moving the button down.
		addRow(0, new JLabel("Host[:Port]:"), hostTextField);
		addRow(1, new JLabel("Web Service Path:"), webServicePathTextField);
		addRow(2, new JLabel("Login Id:"), loginIdTextField);
		addRow(3, new JLabel("Password:"), passwordField);
		addRow(4, captureQueueLabel, captureQueueTextField);
		addRow(5, folderTypeLabel, folderTypeTextField);
		GridBagConstraints c = new GridBagConstraints();
		// Column 1 puts the button under the fields, aligned to their right edge.
		c.gridx = 1;
		c.gridy = 6;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(4, 4, 4, 4);
		add(refreshButton, c);
		// Refresh throws away unsaved edits and reloads the fields from the initializer.
		refreshButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showValues();
			}
		});
	}

	private void addRow(int row, JLabel label, JTextField field)
	{
		// gridx is left at its default, so the label is the first cell of its row.
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(4, 4, 4, 4);
		add(label, c);
		// Reusing c is fine because GridBagLayout copies the constraints when a component is
		// added.
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(field, c);
	}

	/**
	 * Puts the initializer's values into the fields.
	 */
	private void showValues()
	{
		// Until setInitializer is called, Refresh leaves the fields as they are.
		if (initializer == null)
		{
			return;
		}
		hostTextField.setText(initializer.getHost());
		webServicePathTextField.setText(initializer.getWebServicePath());
		loginIdTextField.setText(initializer.getLoginId());
		// Shows the stored password, which may be the encrypted form, so saving it unchanged keeps
		// it as is.
		passwordField.setText(initializer.getPassword());
		captureQueueTextField.setText(initializer.getCaptureQueue());
		folderTypeTextField.setText(initializer.getFolderType());
	}

	/**
	 * @return the initializer with the values of the fields, or null if none was set.
	 */
	public EngineInitializer getInitializer()
	{
		if (initializer != null)
		{
			initializer.setHost(hostTextField.getText());
			initializer.setWebServicePath(webServicePathTextField.getText());
			initializer.setLoginId(loginIdTextField.getText());
			// A stored null counts as empty, so an empty field does not turn a null password into
			// "".
			String pass = new String(passwordField.getPassword());
			// An unchanged password stays as stored (encrypted); a new one is encrypted by the engine.
			if (!pass.equals(initializer.getPassword() == null ? "" : initializer.getPassword()))
			{
				initializer.setPassword(pass);
			}
			initializer.setCaptureQueue(captureQueueTextField.getText());
			initializer.setFolderType(folderTypeTextField.getText());
		}
		return initializer;
	}

	public void setInitializer(EngineInitializer value)
	{
		// Any other initializer type fails this cast; null is accepted and makes Refresh do
		// nothing.
		initializer = (RemoteStorageEngineInitializer) value;
		showValues();
	}

	/**
	 * Shows the panel in a dialog; OK takes the settings from the fields.
	 * @exception VetoException when the dialog is cancelled or closed.
	 */
	public void showGUI(JFrame parent, boolean modal) throws VetoException
	{
		// If this throws on cancel, the next line is skipped and the initializer keeps its old
		// values.
		showOKCancelDialog(parent, "Remote Storage Engine Settings");
		// Called only to copy the fields into the initializer; the return value is not needed.
		getInitializer();
	}
}
