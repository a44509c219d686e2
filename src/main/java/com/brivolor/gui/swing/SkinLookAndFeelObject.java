package com.brivolor.gui.swing;

import javax.swing.UIManager;

/**
 * Sets the look and feel of the program's windows.
 */
public final class SkinLookAndFeelObject
{
	private SkinLookAndFeelObject()
	{
	}

	/**
	 * Uses the look and feel of the system; nothing changes under a headless JVM or on failure.
	 */
	public static void init()
	{
		if(GUIUtility.isHeadless())
			return;
		try
		{
			// Components made before this keep their old look until their UI is updated.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e)
		{
			// keep the default look and feel
		}
	}
}
