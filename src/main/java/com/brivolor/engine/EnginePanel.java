package com.brivolor.engine;

import javax.swing.JFrame;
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
}
