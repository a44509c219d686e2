package com.brivolor.gui.swing;

import java.awt.Frame;

import javax.swing.text.JTextComponent;

/**
 * Makes an on-screen keyboard that types into a text component.
 */
public class GUIKeyboard
{
	private JTextComponent textComponent = null;

	public GUIKeyboard()
	{
	}

	/**
	 * Sets the component the keyboard types into.
	 */
	public void setTextComponent(JTextComponent value)
	{
		textComponent = value;
	}

	/**
	 * @param parent the owner of the keyboard dialog, or null
	 * @return the keyboard dialog, typing into the text component set
	 */
	public DialogVirtualKeyboardReal getKeyboard(Frame parent)
	{
		// A new dialog on each call; it types into the component set at this moment, not one set
		// later.
		DialogVirtualKeyboardReal dlg = new DialogVirtualKeyboardReal(parent);
		dlg.setTextComponent(textComponent);
		return dlg;
	}
}
