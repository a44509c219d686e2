package com.brivolor.io;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * This class provides a way to show a dialog as a slight variation of the Dialog class.
 */
public final class ModalDialog implements ActionListener {
	private JDialog d = null;

	public ModalDialog(final JDialog dialog) {
		this.d = dialog;
	}

	/**
	 * Display the Dialog window.
	 * @param frame Frame
	 * @param panel Component
	 * @param title String
	 */
	public static void display(final Frame frame, final Component panel, final String title) {
		final JDialog dialog = new JDialog(frame, title, true);
		final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new BorderLayout());
		panel1.add("North", panel);
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new BorderLayout());
		final JButton button = new JButton("Done");
		button.setActionCommand("complete");
		final ModalDialog md = new ModalDialog(dialog);
		button.addActionListener(md);
		panel2.add("South", button);
		panel1.add("South", panel2);
		// The panel has not been laid out yet, so this width and height are normally 0. The
		// dialog's final size comes from pack, and only this position stays centered.
		final int w = panel1.getWidth(), h = panel1.getHeight();
		dialog.getContentPane().add(panel1);
		dialog.setBounds((int)(dim.getWidth() / 2.0 - w / 2), (int)(dim.getHeight() / 2.0 - h / 2), w, h);
		dialog.pack();
		// The dialog is modal, so this call blocks until Done disposes it.
		dialog.setVisible(true);
	}

	/**
	 * Handle release of Dialog button.
	 * @param ae ActionEvent
	 */
	public void actionPerformed(final ActionEvent ae) {
		final String actionCommand = ae.getActionCommand();
		// Only the Done button registers this listener, and disposing the dialog unblocks display.
		if(actionCommand.equals("complete"))
			this.d.dispose();
	}
}
