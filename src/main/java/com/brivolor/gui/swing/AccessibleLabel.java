package com.brivolor.gui.swing;

import javax.swing.JLabel;

/**
 * A label whose text is also its accessible name, so screen readers read it.
 */
public class AccessibleLabel
	extends JLabel
{
	static final long serialVersionUID = 1L;

	public AccessibleLabel(String text)
	{
		super(text);
		// Set explicitly, so a later setText no longer changes the accessible name.
		getAccessibleContext().setAccessibleName(text);
	}
}
