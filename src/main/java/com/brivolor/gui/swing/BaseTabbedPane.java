package com.brivolor.gui.swing;

import javax.swing.JTabbedPane;

/**
 * The tabbed pane the engine panels use.
 */
public class BaseTabbedPane
	extends JTabbedPane
{
	static final long serialVersionUID = 1L;

	public BaseTabbedPane()
	{
		// Tabs at the top in wrapping layout, the JTabbedPane defaults.
		super();
	}
}
