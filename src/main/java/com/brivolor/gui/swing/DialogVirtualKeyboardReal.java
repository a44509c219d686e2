/*
 * Builds a grid of key buttons, one row per ROWS string plus a bottom row of Shift, Space and
 * Backspace, that type into the component given to setTextComponent. A key types its SHIFTED_ROWS
 * character while Shift is selected, and typing deselects Shift, so it holds for one character.
 * Every button is unfocusable, so the caret stays in the text component.
 */
package com.brivolor.gui.swing;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

/**
 * A dialog of key buttons that type into a text component, so a password can be entered without
 * the physical keyboard. The buttons never take the focus, so it stays in the text component.
 */
public class DialogVirtualKeyboardReal
	extends JDialog
{
	static final long serialVersionUID = 1L;

	/**
	 * The strings at each index of ROWS and SHIFTED_ROWS must be of equal length, since key i of
	 * row r reads charAt(i) from both; a shorter shifted row throws at construction.
	 */
	private static final String[] ROWS = { "`1234567890-=", "qwertyuiop[]\\", "asdfghjkl;'", "zxcvbnm,./" };
	private static final String[] SHIFTED_ROWS = { "~!@#$%^&*()_+", "QWERTYUIOP{}|", "ASDFGHJKL:\"", "ZXCVBNM<>?" };

	private JTextComponent textComponent = null;
	private final JToggleButton shift = new JToggleButton("Shift");

	public DialogVirtualKeyboardReal(Frame parent)
	{
		super(parent, "Virtual Keyboard");
		// The extra grid row holds the bottom row of Shift, Space and Backspace.
		JPanel keys = new JPanel(new GridLayout(ROWS.length + 1, 1));
		for(int r = 0; r < ROWS.length; r++)
		{
			JPanel row = new JPanel(new GridLayout(1, ROWS[r].length()));
			for(int i = 0; i < ROWS[r].length(); i++)
			{
				final char plain = ROWS[r].charAt(i);
				final char shifted = SHIFTED_ROWS[r].charAt(i);
				row.add(key(String.valueOf(plain), new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						type(String.valueOf(shift.isSelected() ? shifted : plain));
					}
				}));
			}
			keys.add(row);
		}
		JPanel bottom = new JPanel(new GridLayout(1, 3));
		shift.setFocusable(false);
		bottom.add(shift);
		bottom.add(key("Space", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				type(" ");
			}
		}));
		bottom.add(key("Backspace", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				backspace();
			}
		}));
		keys.add(bottom);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(keys, BorderLayout.CENTER);
		pack();
	}

	private static JButton key(String label, ActionListener al)
	{
		JButton b = new JButton(label);
		b.setFocusable(false);
		b.addActionListener(al);
		return b;
	}

	/**
	 * Sets the component the keys type into.
	 */
	public void setTextComponent(JTextComponent value)
	{
		textComponent = value;
	}

	/**
	 * replaceSelection inserts at the caret or overwrites the selection; with no component nothing
	 * is typed, but Shift is still released.
	 */
	private void type(String s)
	{
		if(textComponent != null)
			textComponent.replaceSelection(s);
		if(shift.isSelected())
			shift.setSelected(false);
	}

	private void backspace()
	{
		if(textComponent == null)
			return;
		int start = textComponent.getSelectionStart();
		int end = textComponent.getSelectionEnd();
		// With no selection, the character before the caret is selected so the replaceSelection
		// below deletes it, e.g. caret 5 selects 4..5; at caret 0 nothing is removed.
		if(start == end && start > 0)
			textComponent.select(start - 1, start);
		textComponent.replaceSelection("");
	}
}
