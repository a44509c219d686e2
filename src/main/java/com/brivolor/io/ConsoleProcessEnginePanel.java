/*
 * Builds a three-tab Swing form for a console process engine's settings and moves values between
 * it and a ConsoleProcessEngineInitializer. setInitializer fills the fields and rebuilds the
 * dialogue tree from copies of the initializer's entries. getInitializer writes every field back
 * into that same initializer object, turning empty text into null and multi-line text into arrays.
 * The root node and tree model are shared by the Add, Add Child, Edit and Remove buttons and by
 * the copy methods, and every node below the root holds an OutputInputArray. getInputError rejects
 * a timeout that is not a whole number.
 */
package com.brivolor.io;

import com.brivolor.email.Base64Utility;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.BaseTabbedPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The settings panel of a <code>ConsoleProcessEngine</code>: the program with its working directory
 * and parameters (one a line), the flags, the force terminate timeout, the dialogue (a tree of
 * expected outputs and the input answering each; the children of an entry are looked for once it
 * was answered) and the programs run on completion and on error.  The edits reach the initializer
 * only through getInitializer.
 *
 * @see ConsoleProcessEngineInitializer
 */
public class ConsoleProcessEnginePanel extends EnginePanel
{
	static final long serialVersionUID = 1L;

	/**
	 * Stays null until setInitializer; while null, getInitializer returns null and writes nothing.
	 */
	private ConsoleProcessEngineInitializer initializer = null;

	private JTextField programTextField = new JTextField(30);
	private JTextField workingDirectoryTextField = new JTextField(30);
	private JTextArea parametersTextArea = new JTextArea(3, 30);
	private JCheckBox outputBeginAndEndCheckBox = new JCheckBox("Output begin and end");
	private JCheckBox timeExecutionCheckBox = new JCheckBox("Time execution");
	private JCheckBox displayOutputWindowCheckBox = new JCheckBox("Display output window");
	private JCheckBox useLogFileCheckBox = new JCheckBox("Use log file");
	private JCheckBox captureSequencesCheckBox = new JCheckBox("Capture sequences");
	private JCheckBox capturePartialCheckBox = new JCheckBox("Capture partial");
	private JTextField timeoutTextField = new JTextField(10);

	/**
	 * The root holds a String, not an OutputInputArray; its children are the top-level entries,
	 * looked for first.
	 */
	private DefaultMutableTreeNode root = new DefaultMutableTreeNode("Dialogue");
	private DefaultTreeModel treeModel = new DefaultTreeModel(root);
	private JTree tree = new JTree(treeModel);

	private JTextField onCompletionProgramTextField = new JTextField(30);
	private JTextField onCompletionWorkingDirectoryTextField = new JTextField(30);
	private JTextArea onCompletionParametersTextArea = new JTextArea(3, 30);
	private JTextField onErrorProgramTextField = new JTextField(30);
	private JTextField onErrorWorkingDirectoryTextField = new JTextField(30);
	private JTextArea onErrorParametersTextArea = new JTextArea(3, 30);

	public ConsoleProcessEnginePanel()
	{
		setLayout(new BorderLayout());
		BaseTabbedPane tabbedPane = new BaseTabbedPane();

		JPanel program = new JPanel(new GridBagLayout());
		addRow(program, 0, "Program:", programTextField);
		addRow(program, 1, "Working Directory:", workingDirectoryTextField);
		addRow(program, 2, "Parameters (one a line):", new JScrollPane(parametersTextArea));
		addRow(program, 3, "Force Terminate Timeout (ms):", timeoutTextField);
		JPanel flags = new JPanel(new GridLayout(3, 2));
		flags.add(outputBeginAndEndCheckBox);
		flags.add(timeExecutionCheckBox);
		flags.add(displayOutputWindowCheckBox);
		flags.add(useLogFileCheckBox);
		flags.add(captureSequencesCheckBox);
		flags.add(capturePartialCheckBox);
		addRow(program, 4, "", flags);
		tabbedPane.add("Program", north(program));

		JPanel dialogue = new JPanel(new BorderLayout());
		// The root is hidden but its handles are shown, so top-level entries can still be expanded
		// and collapsed.
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		JScrollPane treeScrollPane = new JScrollPane(tree);
		treeScrollPane.setPreferredSize(new Dimension(500, 250));
		dialogue.add(treeScrollPane, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(button("Add", false));
		buttons.add(button("Add Child", true));
		JButton edit = new JButton("Edit");
		edit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Without a selection, Edit does nothing.
				DefaultMutableTreeNode n = selected();
				if (n != null)
				{
					edit(n);
				}
			}
		});
		buttons.add(edit);
		JButton remove = new JButton("Remove");
		remove.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				DefaultMutableTreeNode n = selected();
				if (n != null)
				{
					// Removing an entry also removes every follow-up entry below it.
					treeModel.removeNodeFromParent(n);
				}
			}
		});
		buttons.add(remove);
		dialogue.add(buttons, BorderLayout.SOUTH);
		tabbedPane.add("Dialogue", dialogue);

		JPanel other = new JPanel(new GridBagLayout());
		addRow(other, 0, "On Completion Program:", onCompletionProgramTextField);
		addRow(other, 1, "Working Directory:", onCompletionWorkingDirectoryTextField);
		addRow(other, 2, "Parameters (one a line):", new JScrollPane(onCompletionParametersTextArea));
		addRow(other, 3, "On Error Program:", onErrorProgramTextField);
		addRow(other, 4, "Working Directory:", onErrorWorkingDirectoryTextField);
		addRow(other, 5, "Parameters (one a line):", new JScrollPane(onErrorParametersTextArea));
		tabbedPane.add("On Completion / Error", north(other));

		add(tabbedPane, BorderLayout.CENTER);
	}

	private static JPanel north(JComponent c)
	{
		JPanel p = new JPanel(new BorderLayout());
		p.add(c, BorderLayout.NORTH);
		return p;
	}

	private static void addRow(JPanel p, int row, String label, JComponent field)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(4, 4, 4, 4);
		p.add(new JLabel(label), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		p.add(field, c);
	}

	/**
	 * A button that adds a new entry beside the selected one, or below it when child is true.
	 */
	private JButton button(String text, final boolean child)
	{
		JButton b = new JButton(text);
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				DefaultMutableTreeNode s = selected();
				// With no selection, Add appends a top-level entry and Add Child returns without
				// adding anything.
				DefaultMutableTreeNode parent = root;
				if (s != null)
				{
					// Add puts the new entry at the end of the selected entry's siblings, not
					// directly after it: with the second of three top-level entries selected, it
					// lands at index 3.
					parent = child ? s : (DefaultMutableTreeNode) s.getParent();
				}
				else if (child)
				{
					return;
				}
				// The editor opens at once; if it is cancelled, the new entry stays in the tree
				// with empty output and input.
				DefaultMutableTreeNode n = new DefaultMutableTreeNode(new OutputInputArray("", "", null));
				// Inserting through the model notifies the tree, unlike parent.add in addNodes,
				// which relies on reload.
				treeModel.insertNodeInto(n, parent, parent.getChildCount());
				tree.scrollPathToVisible(new TreePath(n.getPath()));
				tree.setSelectionPath(new TreePath(n.getPath()));
				edit(n);
			}
		});
		return b;
	}

	private DefaultMutableTreeNode selected()
	{
		TreePath tp = tree.getSelectionPath();
		return (tp == null) ? null : (DefaultMutableTreeNode) tp.getLastPathComponent();
	}

	/**
	 * Edits the output and the input of an entry; entries kept base64 encoded are shown decoded
	 * and encoded again.
	 */
	private void edit(DefaultMutableTreeNode n)
	{
		// Assumes a node below the root, since only those hold an OutputInputArray.
		OutputInputArray oia = (OutputInputArray) n.getUserObject();
		// For a null output or input, decode returns null and the text area starts empty.
		JTextArea out = new JTextArea(decode(oia, oia.getOutput()), 4, 30);
		JTextArea in = new JTextArea(decode(oia, oia.getInput()), 4, 30);
		JPanel p = new JPanel(new GridBagLayout());
		addRow(p, 0, "Output:", new JScrollPane(out));
		addRow(p, 1, "Input:", new JScrollPane(in));
		int r = JOptionPane.showConfirmDialog(this, p, "Output and Input", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (r == JOptionPane.OK_OPTION)
		{
			// Both values are stored again on OK, so a null output or input comes back as an empty
			// string; Cancel leaves the entry unchanged.
			oia.setOutput(encode(oia, out.getText()));
			oia.setInput(encode(oia, in.getText()));
			// Tells the model the node's user object changed, so the tree redraws it.
			treeModel.nodeChanged(n);
		}
	}

	private static String decode(OutputInputArray oia, String s)
	{
		if (s != null && oia.isBase64Encoded())
		{
			try
			{
				// Bytes are turned into text with the platform's default charset, the same one
				// getBytes uses in encode, so the round trip matches on one machine.
				return new String(Base64Utility.decode(s));
			}
			catch (IOException ioe)
			{
				// shown as it is stored
			}
		}
		return s;
	}

	private static String encode(OutputInputArray oia, String s)
	{
		// s comes from getText, so it is not null here.
		return oia.isBase64Encoded() ? Base64Utility.encode(s.getBytes()) : s;
	}

	/**
	 * Copies the entries into tree nodes, so the initializer's own entries are not changed.
	 */
	private void addNodes(DefaultMutableTreeNode parent, OutputInputArray[] values)
	{
		if (values == null)
		{
			return;
		}
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] != null)
			{
				// Output, input and the base64 flag are copied; children are rebuilt by the
				// recursive call, and null entries are dropped.
				OutputInputArray copy = new OutputInputArray(values[i].getOutput(), values[i].getInput(), null);
				copy.setBase64Encoded(values[i].isBase64Encoded());
				DefaultMutableTreeNode n = new DefaultMutableTreeNode(copy);
				parent.add(n);
				addNodes(n, values[i].getChildren());
			}
		}
	}

	/**
	 * @return the entries below the node, null when there are none
	 */
	private static OutputInputArray[] getValues(DefaultMutableTreeNode parent)
	{
		// Null rather than an empty array, so an entry with no follow-ups carries null children,
		// as addNodes expects.
		if (parent.getChildCount() == 0)
		{
			return null;
		}
		OutputInputArray[] values = new OutputInputArray[parent.getChildCount()];
		for (int i = 0; i < values.length; i++)
		{
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) parent.getChildAt(i);
			// The node's own user objects go to the initializer, so after getInitializer it and
			// the panel share these entries until the next setInitializer copies them again.
			values[i] = (OutputInputArray) n.getUserObject();
			values[i].setChildren(getValues(n));
		}
		return values;
	}

	private static String toLines(String[] values)
	{
		// A null array is shown as an empty text area.
		if (values == null)
		{
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
			{
				sb.append('\n');
			}
			// Null elements become empty lines, for example {"-v", null, "x"} gives "-v", an empty
			// line, then "x".
			sb.append(values[i] == null ? "" : values[i]);
		}
		return sb.toString();
	}

	/**
	 * @return the lines of the text, null when it is empty
	 */
	private static String[] fromLines(String text)
	{
		// Text that is only whitespace counts as empty, but lines are not trimmed otherwise.
		if (text.trim().length() == 0)
		{
			return null;
		}
		// The -1 limit keeps empty lines, including a trailing one, and \r?\n accepts CRLF:
		// "a\r\n\nb\n" gives ["a", "", "b", ""].
		return text.split("\r?\n", -1);
	}

	private static String nullIfEmpty(String text)
	{
		// Not trimmed, so a field holding only spaces is kept as it is.
		return (text.length() == 0) ? null : text;
	}

	/**
	 * @return the initializer with the values of the panel, or null if none was set.
	 * @exception NumberFormatException when the timeout is not a number
	 */
	public EngineInitializer getInitializer()
	{
		if (initializer != null)
		{
			initializer.setProgramFileName(nullIfEmpty(programTextField.getText()));
			initializer.setProgramWorkingDirectory(nullIfEmpty(workingDirectoryTextField.getText()));
			initializer.setParameters(fromLines(parametersTextArea.getText()));
			String timeout = timeoutTextField.getText().trim();
			// A blank timeout means 0; getInputError checks the same trimmed text, so after a
			// validated OK the parse does not throw.
			initializer.setForceTerminateTimeout(timeout.length() == 0 ? 0L : Long.parseLong(timeout));
			initializer.setOutputBeginAndEnd(outputBeginAndEndCheckBox.isSelected());
			initializer.setTimeExecution(timeExecutionCheckBox.isSelected());
			initializer.setDisplayOutputWindow(displayOutputWindowCheckBox.isSelected());
			initializer.setUseLogFile(useLogFileCheckBox.isSelected());
			initializer.setCaptureSequences(captureSequencesCheckBox.isSelected());
			initializer.setCapturePartial(capturePartialCheckBox.isSelected());
			initializer.setValues(getValues(root));
			initializer.setOnCompletionProgramFileName(nullIfEmpty(onCompletionProgramTextField.getText()));
			initializer.setOnCompletionProgramWorkingDirectory(nullIfEmpty(onCompletionWorkingDirectoryTextField.getText()));
			initializer.setOnCompletionParameters(fromLines(onCompletionParametersTextArea.getText()));
			initializer.setOnErrorProgramFileName(nullIfEmpty(onErrorProgramTextField.getText()));
			initializer.setOnErrorProgramWorkingDirectory(nullIfEmpty(onErrorWorkingDirectoryTextField.getText()));
			initializer.setOnErrorParameters(fromLines(onErrorParametersTextArea.getText()));
		}
		return initializer;
	}

	/**
	 * Puts the initializer's values into the panel.
	 */
	public void setInitializer(EngineInitializer value)
	{
		// A value of another initializer type causes a ClassCastException here.
		initializer = (ConsoleProcessEngineInitializer) value;
		if (initializer == null)
		{
			return;
		}
		programTextField.setText(initializer.getProgramFileName());
		workingDirectoryTextField.setText(initializer.getProgramWorkingDirectory());
		parametersTextArea.setText(toLines(initializer.getParameters()));
		// The timeout is always written as a number, so 0 shows as "0" rather than a blank field.
		timeoutTextField.setText(String.valueOf(initializer.getForceTerminateTimeout()));
		outputBeginAndEndCheckBox.setSelected(initializer.getOutputBeginAndEnd());
		timeExecutionCheckBox.setSelected(initializer.getTimeExecution());
		displayOutputWindowCheckBox.setSelected(initializer.getDisplayOutputWindow());
		useLogFileCheckBox.setSelected(initializer.getUseLogFile());
		captureSequencesCheckBox.setSelected(initializer.getCaptureSequences());
		capturePartialCheckBox.setSelected(initializer.getCapturePartial());
		// Children are changed directly on the root, without model events, so reload is needed for
		// the tree to show them.
		root.removeAllChildren();
		addNodes(root, initializer.getValues());
		treeModel.reload();
		// getRowCount grows as rows expand, so the loop also reaches and expands nested entries,
		// leaving the whole dialogue open.
		for (int i = 0; i < tree.getRowCount(); i++)
		{
			tree.expandRow(i);
		}
		onCompletionProgramTextField.setText(initializer.getOnCompletionProgramFileName());
		onCompletionWorkingDirectoryTextField.setText(initializer.getOnCompletionProgramWorkingDirectory());
		onCompletionParametersTextArea.setText(toLines(initializer.getOnCompletionParameters()));
		onErrorProgramTextField.setText(initializer.getOnErrorProgramFileName());
		onErrorWorkingDirectoryTextField.setText(initializer.getOnErrorProgramWorkingDirectory());
		onErrorParametersTextArea.setText(toLines(initializer.getOnErrorParameters()));
	}

	/**
	 * Shows the panel in a dialog until OK is pressed with a valid timeout.
	 * @exception VetoException when the dialog is cancelled or closed.
	 */
	public void showGUI(JFrame parent, boolean modal) throws VetoException
	{
		String title = "Console Process Engine Settings";
		if (initializer != null && initializer.getEngineName() != null)
		{
			// An engine named "Backup" gives "Backup - Console Process Engine Settings".
			title = initializer.getEngineName() + " - " + title;
		}
		showOKCancelDialog(parent, title);
	}

	protected String getInputError()
	{
		try
		{
			// A blank timeout is valid and stands for 0; negative numbers parse and are accepted.
			String timeout = timeoutTextField.getText().trim();
			if (timeout.length() > 0)
			{
				Long.parseLong(timeout);
			}
			// Null means the input is valid; otherwise the message text is returned.
			return null;
		}
		catch (NumberFormatException nfe)
		{
			return "The force terminate timeout must be a number of milliseconds.";
		}
	}
}
