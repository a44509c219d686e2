package com.brivolor.engine;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import com.brivolor.exception.VetoException;

/**
 * A panel that edits the settings (EngineInitializer) of an engine.
 */
public abstract class EnginePanel
	extends JPanel
{
	static final long serialVersionUID = 1L;

	public EnginePanel()
	{
		super();
	}

	/**
	 * @return the settings as edited in the panel
	 */
	public abstract EngineInitializer getInitializer();

	/**
	 * Shows the settings in the panel.
	 */
	public abstract void setInitializer(EngineInitializer value);

	/**
	 * Shows the panel in a dialog.
	 * @exception VetoException when the user cancels the dialog
	 */
	public abstract void showGUI(JFrame parent, boolean modal) throws VetoException;

	/**
	 * Shows the panel in a modal OK/CANCEL dialog until OK is pressed on input that getInputError
	 * accepts.
	 * @exception VetoException when the dialog is cancelled or closed
	 */
	protected void showOKCancelDialog(JFrame parent, String title) throws VetoException
	{
		Object[] options = { "OK", "CANCEL" };
		// The dialog is shown again after each rejected input, so the panel keeps what the user
		// typed; only OK on accepted input returns.
		while (true)
		{
			// Any answer but index 0 (OK) ends with a VetoException: CANCEL, or closing the
			// window, which returns -1.
			if (JOptionPane.showOptionDialog(parent, this, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]) != 0)
				throw new VetoException();
			String error = getInputError();
			if (error == null)
				return;
			JOptionPane.showMessageDialog(parent, error);
		}
	}

	/**
	 * @return what is wrong with the input in the panel, or null when it can be taken
	 */
	protected String getInputError()
	{
		// Accepts any input; a subclass overrides this to check its fields.
		return null;
	}
}
