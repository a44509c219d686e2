package com.brivolor.io;

import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.BaseTabbedPane;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.storage.RemoteStorageEngine;
import com.brivolor.storage.RemoteStorageEngineInitializer;
import com.brivolor.storage.RemoteStorageEnginePanel;

import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class RemoteControlEnginePanel extends EnginePanel {

	static final long serialVersionUID = 9_037_349_068_822_630_290L;

	private EngineInitializer [] initializers = null;

	private RemoteStorageEnginePanel rsep = null;

	private RemoteControlEngineInitializer remoteControlEngineInitializer = null;

	/** Creates new form RemoteControlEnginePanel */
	public RemoteControlEnginePanel() {
		initComponents();
	}

	/**
	 * Main method for testing the engine panel.
	 * 
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		try {
			showDialog(null, null);
		} catch (VetoException t) {
		}
	}

	/**
	 * With no initializers given, one default RemoteStorageEngine initializer is used. Returns the
	 * edited initializers on OK and throws VetoException on Cancel or when the dialog is closed.
	 */
	public final static EngineInitializer[] showDialog(JFrame parent, EngineInitializer[] initializers) throws VetoException {

		if (initializers==null) {
			initializers = new EngineInitializer[1];
			initializers[0] = RemoteStorageEngine.getStaticInitializer();
		}

		final RemoteControlEnginePanel ip = new RemoteControlEnginePanel();

		// Passing null takes the non-remote-control branch, which adds the Connection tab; without
		// it the panel would show no tabs.
		ip.setInitializer(null);

		ip.setInitializers(initializers);

		Object[] options = { "OK", "CANCEL" };

		JOptionPane optionPane = new JOptionPane(ip);

		optionPane.setMessageType(JOptionPane.PLAIN_MESSAGE);
		optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		optionPane.setOptions(options);
		optionPane.setInitialValue(options[0]);

		JDialog jd = optionPane.createDialog(null, "ES Remote Control Settings");

		GUIUtility.setAlwaysOnTop(jd,true);

		jd.setVisible(true);

		Object value = optionPane.getValue();

		int result = 1;
		// Closing the dialog leaves the value null, which is treated like Cancel.
		if (value != null && value.equals(options[0])) {
			result = 0;
		}

		if (result != 0) {
			throw new VetoException();
		}

		return ip.getInitializers();
	}


	/**
	 * Returns the current EngineInitializer.
	 * Performs no GUI calls.
	 *
	 * @return the current EngineInitializer
	 */
	@Override
	public EngineInitializer getInitializer() {

		// Created lazily and reused, so every call refreshes and returns the same instance.
		if (remoteControlEngineInitializer==null) remoteControlEngineInitializer = new RemoteControlEngineInitializer();

		remoteControlEngineInitializer.setProtectedEngineInitializers(getInitializers());

		return remoteControlEngineInitializer;
	}

	/**
	 * Return the current EngineInitializer types.
	 *
	 * @return the current EngineInitializer types
	 */
	public EngineInitializer[] getInitializers() {

		// Stored non-storage entries are kept in order; the storage initializer from the panel,
		// when present, replaces any stored one and is appended at the end.
		if (initializers == null||initializers.length < 1) {
			initializers = new EngineInitializer[0];
		} else {
			EngineInitializer[] kept = new EngineInitializer[0];
			for (EngineInitializer e : initializers) {
				if (!(e instanceof RemoteStorageEngineInitializer)) {
					kept = Arrays.copyOf(kept, kept.length + 1);
					kept[kept.length - 1] = e;
				}
			}
			initializers = kept;
		}

		EngineInitializer ie = null;

		ie = rsep.getInitializer();
		if (ie != null) {
			RemoteStorageEngineInitializer fe = (RemoteStorageEngineInitializer) ie;
			initializers = (EngineInitializer[]) ArrayUtility.incrementArraySize(initializers);
			initializers[initializers.length - 1] = ie;
		}

		return initializers;
	}

	/**
	 * Sets the current EngineInitializer on the panel.
	 *
	 * @param value the EngineInitializer to use for the panel
	 */
	@Override
	public void setInitializer(EngineInitializer value) {

		if (value instanceof RemoteControlEngineInitializer) {

			this.remoteControlEngineInitializer = (RemoteControlEngineInitializer) value;

			EngineInitializer[] egs = remoteControlEngineInitializer.getEngineInitializers();

			setInitializers(egs);

			// Each call adds the Connection tab again, so calling this more than once on a panel
			// adds the tab more than once.
			tabbedPane.add("Connection", rsep);

		} else {
			tabbedPane.add("Connection", rsep);
			this.setInitializers(null);
		}

	}

	/**
	 * Sets the current EngineInitializer types on the panel.
	 *
	 * @param values the EngineInitializer types to use for the panel
	 */
	public void setInitializers(EngineInitializer[] values) {

		EngineInitializer ie = null;

		if (values != null) {
			for (int i=0;i<values.length;i++) {

				// Only RemoteStorageEngineInitializer entries reach the panel; others are kept in
				// the array but not shown.
				if (values[i] instanceof RemoteStorageEngineInitializer) {
					rsep.setInitializer(values[i]);
				}
			}
		}

		this.initializers = values;
	}

	/**
	 * Shows the settings dialog and applies the chosen initializers,
	 * throwing a VetoException if the dialog is cancelled.
	 *
	 * @param parent The JFrame to display on top of.
	 * @param modal unused
	 * @see JDialog
	 * @see JFrame
	 */
	@Override
	public void showGUI(JFrame parent, boolean modal) throws VetoException {

		if (initializers==null) {
			EngineInitializer eil = getInitializer();
			if (eil instanceof RemoteControlEngineInitializer) {
				initializers = ((RemoteControlEngineInitializer)eil).getEngineInitializers();
			} else {
				initializers = new EngineInitializer[1];
				initializers[0] = RemoteStorageEngine.getStaticInitializer();
			}
		}

		// A fresh panel is edited in the dialog, so this panel's state only changes when OK is
		// pressed.
		final RemoteControlEnginePanel ip = new RemoteControlEnginePanel();

		EngineInitializer eil = getInitializer();

		((RemoteControlEngineInitializer)eil).setProtectedEngineInitializers(initializers);

		ip.setInitializer(eil);

		Object[] options = { "OK", "CANCEL" };

		JOptionPane optionPane = new JOptionPane(ip);

		optionPane.setMessageType(JOptionPane.PLAIN_MESSAGE);
		optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		optionPane.setOptions(options);
		optionPane.setInitialValue(options[0]);

		JDialog jd = optionPane.createDialog(null, "ES Remote Control Settings");

		GUIUtility.setAlwaysOnTop(jd,true);

		jd.setVisible(true);

		Object value = optionPane.getValue();

		int result = 1;
		if (value != null && value.equals(options[0])) {
			result = 0;
		}

		if (result != 0) {
			throw new VetoException();
		}

		setInitializers(ip.getInitializers());
	}

	private BaseTabbedPane tabbedPane;

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		tabbedPane = new BaseTabbedPane();

		rsep = new RemoteStorageEnginePanel();

		// Hides the storage panel's fields this settings dialog does not use.
		rsep.refreshButton.setVisible(false);
		rsep.captureQueueLabel.setVisible(false);
		rsep.captureQueueTextField.setVisible(false);
		rsep.folderTypeLabel.setVisible(false);
		rsep.folderTypeTextField.setVisible(false);

		setPreferredSize(new Dimension(520, 443));

		add(tabbedPane);
	}


}
