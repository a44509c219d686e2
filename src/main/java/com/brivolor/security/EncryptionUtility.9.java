package com.brivolor.security;

import com.brivolor.data.IntValue;
import com.brivolor.data.StringValue;
import com.brivolor.engine.Engine;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class EncryptionUtility {
	
	
	/**
	 * Prompts user for option
	 * @param isReg
	 * @return opt
	 */
	public static String promptForOption(boolean isReg) throws VetoException, DataResourceException {
		
		JOptionPane optionPane = new JOptionPane();
		// Slot 7 changes with registration state and Cancel sits at slot 8. Cancel, or closing the
		// dialog, matches no returned option, so the method returns null.
		String[] buttons = new String[9];
		buttons[0] = "Encrypt";
		buttons[1] = "Decrypt";
		buttons[2] = "Text";
		buttons[3] = "Shred";
		buttons[4] = "Copy";
		buttons[5] = "Sanitize Free Space";
		buttons[6] = "Password Manager";
		buttons[8] = "Cancel";
		if (isReg) {
			buttons[7] = "Sync Passwords";
		}
		else {
			buttons[7] = "Register Product";
		}
		optionPane.setOptions(buttons);

		JPanel instructionPanel = new JPanel();
		instructionPanel.setLayout(new BorderLayout());

		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new BorderLayout());
		String verb = "What type of operation do you want to perform?";

		JLabel topLabel = new JLabel(verb);
		topLabel.setVerticalAlignment(SwingConstants.CENTER);
		topLabel.setHorizontalAlignment(SwingConstants.CENTER);
		JLabel bottomLabel = new JLabel(" ");
		messagePanel.add("North", topLabel);
		messagePanel.add("South", bottomLabel);
		optionPane.setMessage(messagePanel);
		JDialog dialog = optionPane.createDialog(null, "ES Encrypt Option");
		GUIUtility.setAlwaysOnTop(dialog, true);
		GUIUtility.center(dialog);
		dialog.setModal(true);
		dialog.setVisible(true);
		// getValue returns the chosen button's string, or null if the dialog was closed. The
		// result is compared against the buttons array to pick a command-line style flag.
		Object value = optionPane.getValue();
		dialog.dispose();
		if (value != null) {
			if (value.equals(buttons[0])) {
				return "-e";
			}
			else if (value.equals(buttons[1])) {
				return "-d";
			}
			else if (value.equals(buttons[2])) {
				return "-text";
			}
			else if (value.equals(buttons[3])) {
				return "-shred";
			}
			else if (value.equals(buttons[4])) {
				return "-copy";
			}
			else if (value.equals(buttons[5])) {
				return "-clean";
			}
			else if (value.equals(buttons[6])) {
				return "-passwordmanager";
			}
			else if (value.equals(buttons[7])) {
				if (isReg) {
					return "-syncpasswords";
				}
				else {
					return "-register";
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Promps user to choose file
	 * @return file
	 */
	public static File[] chooseFile() {
		return chooseFile(null, null);
	}
	
	
	/**
	 * Promps user to choose file
	 * @param c
	 * @param title
	 * @return file
	 */
	public static File[] chooseFile(Component c, String title) {
		
		JFileChooser fileChooser= null;
		
		try {
			// The chooser opens in the XML directory, and failures while building it are only
			// logged.
			fileChooser = new JFileChooser(new File(XMLEngine.getXMLDirectory()));
		}
		catch (Throwable t) {
			Engine.log(t);
		}
		
		// Files and directories can both be picked, and several at once.
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.showDialog(c, title);
		File[] f = fileChooser.getSelectedFiles();
		return f;
	}
	
	
	/**
	 * Describes the kind of the files named in args (from the second entry on)
	 * @param args
	 * @return type
	 */
	private static String getFileType(String[] args) {
		// Entry 0 is the operation, so only entries from index 1 on are treated as paths. An empty
		// args array gives an empty file array.
		File[] files = new File[Math.max(0, args.length - 1)];
		for (int x = 1; x < args.length; x++) {
			files[x - 1] = new File(args[x]);
		}
		return getFileType(files);
	}
	
	/**
	 * Describes the kind of the given files
	 * @param args
	 * @return type
	 */
	private static String getFileType(File[] args) {
		String type = null;
		int fileCount = 0;
		int folderCount = 0;
		for (int x = 0; x < args.length; x++) {
			// Anything that is not a regular file, including a path that does not exist, is
			// counted as a folder.
			if (args[x].isFile()) {
				fileCount++;
			}
			else {
				folderCount++;
			}
		}
		// Exactly one file or one folder gives a singular word. One of each gives "file and
		// folder". Every other mix falls through to "files and folders".
		if (fileCount == 1 && folderCount <= 0) {
			type = "file";
		}
		else if (fileCount == 1 && folderCount == 1) {
			type = "file and folder";
		}
		else if (fileCount <= 0 && folderCount == 1) {
			type = "folder";
		}
		else if (fileCount <= 0 && folderCount > 1) {
			type = "folders";
		}
		else if (fileCount > 1 && folderCount <= 0) {
			type = "files";
		}
		else {
			type = "files and folders";
		}
		return type;
	}
	
	/**
	 * Checks to see if all files in file array are scrambled or not
	 * If any are not then we should treat them all as non-scrambled
	 * 
	 * @param files
	 * @return boolean
	 */
	public static boolean isScrambled(File[] files) {
		// Returns true as soon as an entry is not a regular file, and false as soon as a regular
		// file's first 6 bytes pass isESEncrypted. Files that fail to read, or whose header does
		// not match, are skipped. An empty array gives true.
		for (int x = 0; x < files.length; x++) {
			if (!files[x].isFile()) {
				return true;
			}
			try {
				byte[] header = FileUtility.read(files[x], 6L);
				if (!isESEncrypted(header)) {
					continue;
				}
				return false;
			}
			catch (IOException e) {
				// ignore
			}
		}
		return true;
	}
	
	
	/**
	 * Waits for the first thread in the list to die before returning
	 * @param monitorThread
	 */
	public static void waitOnMonitor(ArrayList monitorThread) {
		// Only the first thread in the list is watched. An empty or null list, or a null first
		// entry, returns at once.
		if (monitorThread == null || monitorThread.size() <= 0) {
			return;
		}
		Thread t = (Thread)monitorThread.get(0);
		if (t == null) {
			return;
		}
		long start = System.currentTimeMillis();
		// The wait gives up after one hour even if the thread is still alive. An interrupt ends it
		// early.
		final long MAX_TIME = 60 * 60 * 1000; // 1 Hour

		while(t.isAlive()) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException ie) {
				return;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
			long now = System.currentTimeMillis();
			if (now >= start + MAX_TIME) {
				break;
			}
		}
		return;
	}
	
	
	/**
	 * Main
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			
			boolean shred = false;
			boolean header = false;
			String headerPassword = null;
			boolean session = false;
			long expireTime = 900000L;
			
			// Flags may appear anywhere and are removed from args, so the later positional checks
			// see only the operation, password and paths. x is stepped back so the entry shifted
			// into the removed slot is still examined.
			for (int x = 0; x < args.length; x++) {
				if (args[x].equalsIgnoreCase("-shred")) {
					shred = true;
					args = (String[])ArrayUtility.removeFromArray(args, x);
					x--;
				}
				else if (args[x].equalsIgnoreCase("-headerpassword")) {
					header = true;
					// -headerpassword needs its value and at least one more entry after it. Both
					// the flag and its value are removed.
					if (args.length <= (x + 2)) {
						System.out.println("Usage: EncryptionUtility -e -headerpassword %headerpassword% %password% %file1% %file2% ...");
						return;
					}
					headerPassword = args[x + 1];
					args = (String[])ArrayUtility.removeFromArray(args, x);
					args = (String[])ArrayUtility.removeFromArray(args, x);
					x--;
				}
			}
			HashMap options = new HashMap();
			String fileName = null;
			ArrayList monitorThreads = new ArrayList();
			// One argument means the operation only, so files are chosen in a dialog and the
			// password is prompted for. The args are then rebuilt as operation, password and paths
			// for the common handling below.
			if (args.length == 1) {
				if (args[0].equalsIgnoreCase("-d") || args[0].equalsIgnoreCase("-dl")) {
					File[] file = chooseFile();
					if (file == null || file.length <= 0) {
						return;
					}
					String type = getFileType(file);
					boolean scrambled = isScrambled(file);
					// fileName is set only for a single selection. With several files it stays
					// null.
					if (file.length == 1) {
						fileName = file[0].getName();
					}
					String pwd = promptForEncryptionPassword(fileName, "ES Decryption", false, options, type, scrambled, session, null, expireTime, monitorThreads);
					// A null password means the prompt was cancelled and nothing is done.
					if (pwd == null) {
						return;
					}
					String[] newArgs = new String[2 + file.length];
					newArgs[0] = args[0];
					newArgs[1] = pwd;
					for (int x = 0; x < file.length; x++) {
						newArgs[2 + x] = file[x].getCanonicalPath();
					}
					args = newArgs;
				}
				else if (args[0].equalsIgnoreCase("-e") || args[0].equalsIgnoreCase("-el")) {
					File[] file = chooseFile();
					if (file == null || file.length <= 0) {
						return;
					}
					String type = getFileType(file);
					if (file.length == 1) {
						fileName = file[0].getName();
					}
					String pwd = promptForEncryptionPassword(fileName, "ES Encryption", true, options, type, false, session, null, expireTime, monitorThreads);
					if (pwd == null) {
						return;
					}
					String[] newArgs = new String[2 + file.length];
					newArgs[0] = args[0];
					newArgs[1] = pwd;
					for (int x = 0; x < file.length; x++) {
						newArgs[2 + x] = file[x].getCanonicalPath();
					}
					args = newArgs;
				}
				else {
					System.out.println("Usage: EncryptionUtility -e|-d password file");
					return;
				}
			}
			else if (args.length == 2) {
				// With two arguments, an existing path is taken as the file and the password is
				// prompted for. Otherwise the second argument is taken as the password and files
				// are chosen in a dialog.
				if (args[0].equalsIgnoreCase("-d") || args[0].equalsIgnoreCase("-dl")) {
					String pwd = null;
					File[] file = new File[1];
					file[0] = new File(args[1]);
					if (file[0].exists()) {
						String type = getFileType(file);
						boolean scrambled = isScrambled(file);
						if (file.length == 1) {
							fileName = file[0].getName();
						}
						pwd = promptForEncryptionPassword(fileName, "ES Decryption", false, options, type, scrambled, session, null, expireTime, monitorThreads);
						if (pwd == null) {
							return;
						}
					}
					else {
						pwd = args[1];
						file = chooseFile();
						if (file == null || file.length <= 0) {
							return;
						}
					}
					// The array is sized as args.length plus the file count, which is 2 plus the
					// file count, so it fits the operation, the password and every path.
					String[] newArgs = new String[args.length + file.length];
					newArgs[0] = args[0];
					newArgs[1] = pwd;
					for (int x = 0; x < file.length; x++) {
						newArgs[2 + x] = file[x].getCanonicalPath();
					}
					args = newArgs;
				}
				else if (args[0].equalsIgnoreCase("-e") || args[0].equalsIgnoreCase("-el")) {
					String pwd = null;
					File[] file = new File[1];
					file[0] = new File(args[1]);
					if (file[0].exists()) {
						String type = getFileType(file);
						if (file.length == 1) {
							fileName = file[0].getName();
						}
						pwd = promptForEncryptionPassword(fileName, "ES Encryption", true, options, type, false, session, null, expireTime, monitorThreads);
						if (pwd == null) {
							return;
						}
					}
					else {
						pwd = args[1];
						file = chooseFile();
						if (file == null || file.length <= 0) {
							return;
						}
					}
					String[] newArgs = new String[args.length + file.length];
					newArgs[0] = args[0];
					newArgs[1] = pwd;
					for (int x = 0; x < file.length; x++) {
						newArgs[2 + x] = file[x].getCanonicalPath();
					}
					args = newArgs;
				}
				else if (args[0].equalsIgnoreCase("-shredl")) {
					String file = args[1];
					if (!FileUtility.exists(file)) {
						throw new DataResourceException("'" + file + "' does not exist.");
					}
					byte[] bytes = FileUtility.read(file);
					String text = null;
					// A file is read as UTF-16 when bytes 2, 4 and 6 or bytes 3, 5 and 7 are all
					// zero, which is what ASCII-range text looks like in a two-byte encoding;
					// files of 8 bytes or fewer are always read as UTF-8.
					if ((bytes.length > 8) && ((bytes[2] == 0 && bytes[4] == 0 && bytes[6] == 0) || (bytes[3] == 0 && bytes[5] == 0 && bytes[7] == 0))) {
						// looks like unicode file so let's try to read it as such
						text = new String(bytes, "UTF-16");
					}
					else {
						text = new String(bytes, "UTF-8");
					}
					text = StringValue.replaceAll(text, "\r", "");
					String[] tokens = StringValue.splitIntoSubstrings(text, "\n");
					int tokenCount = 0;
					final IntValue counter = new IntValue(0);
					Thread[] workers = new Thread[16];
					final HashMap seen = new HashMap();
					for (int w = 0; w < workers.length; w++) {
						final int pos = w;
						final ArrayList chunk = new ArrayList();
						// Lines are split evenly and the last worker takes the remainder. For
						// example, 35 lines give 2 per thread: workers 0 to 14 get indices 0 to 29
						// and worker 15 gets 30 to 34. With fewer than 16 lines every worker but
						// the last gets none.
						int perThread = tokens.length / workers.length;
						int end = (perThread * pos) + perThread;
						if (w == (workers.length - 1) && end < tokens.length) {
							end = tokens.length;
						}
						for (int x = perThread * pos; x < end && x <= tokens.length; x++) {
							// The seen map is filled on this thread before any worker starts, so a
							// path repeated anywhere in the list goes only to the first chunk that
							// meets it, and no two workers act on the same path.
							if (!seen.containsKey(tokens[x])) {
								chunk.add(tokens[x]);
								seen.put(tokens[x], tokens);
							}
						}
						workers[w] = new Thread() {
							public void run() {
								int tokenCount = 0;
								String[] items = (String[])chunk.toArray(new String[0]);
								for (int x = 0; x < items.length; x++) {
									String fileName = items[x];
									if (!FileUtility.exists(fileName)) {
										continue;
									}
									try {
										FileUtility.shred(new File(fileName), 1, false);
										int count = 1;
										// Workers share one counter, so the read, add and write
										// must happen under its lock or concurrent increments
										// would be lost.
										synchronized(counter) {
											int value = counter.getValue();
											value = value + count;
											counter.setValue(value);
										}
									}
									catch (ThreadDeath death) {
										break;
									}
									catch (Throwable t) {
										t.printStackTrace();
									}
								}
							}
						};
					}
					for (int w = 0; w < workers.length; w++) {
						workers[w].start();
					}
					int finished = 0;
					// This polls without sleeping until all 16 workers have ended, so the printed
					// count includes every worker.
					do {
						finished = 0;
						for (int w = 0; w < workers.length; w++) {
							if (!workers[w].isAlive()) {
								finished++;
							}
						}
					}
					while (finished != workers.length);
					System.out.println(String.valueOf(counter.getValue()) + " files shredded.");
					waitOnMonitor(monitorThreads);
					return;
				}
				else {
					System.out.println("Usage: EncryptionUtility -e|-d password file");
					return;
				}
			}
			else if (args.length <= 0) {
				System.out.println("Usage: EncryptionUtility -e|-d password file");
				return;
			}
			
			if (args[0].equalsIgnoreCase("-e")) {
				String password = args[1];
				String file = args[2];
				boolean deleteafter = false;
				// The -shred flag forces deleting each source after encryption, as does a
				// deleteafter entry in the prompt's options.
				if (options.containsKey("deleteafter") || shred) {
					deleteafter = true;
				}
				boolean overwrite = true;
				if (options.containsKey("overwrite")) {
					overwrite = true;
				}
				else {
					overwrite = false;
				}
				boolean recursive = false;
				int count = 0;
				// Entries from index 2 on are all paths, and the per-file counts are summed into
				// the total.
				for (int x = 2; x < args.length; x++) {
					file = args[x];
					count += encryptFile(file, password, true, true, deleteafter, true, true, 1, overwrite, recursive, null, header, headerPassword);
				}
				System.out.println(String.valueOf(count) + " files encrypted.");
				waitOnMonitor(monitorThreads);
				return;
			}
			else if (args[0].equalsIgnoreCase("-d")) {
				String password = args[1];
				String file = args[2];
				boolean openafter = false;
				boolean recursive = false;
				if (options.containsKey("openafter")) {
					openafter = true;
				}
				int count = 0;
				for (int x = 2; x < args.length; x++) {
					file = args[x];
					count += decryptFile(file, password, true, true, true, true, openafter, recursive, null, headerPassword);
				}
				System.out.println(String.valueOf(count) + " files decrypted.");
				waitOnMonitor(monitorThreads);
				return;
			}
			else if (args[0].equalsIgnoreCase("-el")) {
				String password = args[1];
				String file = args[2];
				byte[] bytes = FileUtility.read(file);
				String text = null;
				if ((bytes.length > 8) && ((bytes[2] == 0 && bytes[4] == 0 && bytes[6] == 0) || (bytes[3] == 0 && bytes[5] == 0 && bytes[7] == 0))) {
					// looks like unicode file so let's try to read it as such
					text = new String(bytes, "UTF-16");
				}
				else {
					text = new String(bytes, "UTF-8");
				}
				text = StringValue.replaceAll(text, "\r", "");
				String[] tokens = StringValue.splitIntoSubstrings(text, "\n");
				int tokenCount = 0;
				final IntValue counter = new IntValue(0);
				Thread[] workers = new Thread[16];
				final HashMap seen = new HashMap();
				final boolean finalHeader = header;
				final String finalHeaderPassword = headerPassword;
				final boolean deleteafter;
				if (options.containsKey("deleteafter") || shred) {
					deleteafter = true;
				}
				else {
					deleteafter = false;
				}
				final boolean overwrite;
				if (options.containsKey("overwrite")) {
					overwrite = true;
				}
				else {
					overwrite = false;
				}
				for (int w = 0; w < workers.length; w++) {
					final int pos = w;
					final ArrayList chunk = new ArrayList();
					int perThread = tokens.length / workers.length;
					int end = (perThread * pos) + perThread;
					if (w == (workers.length - 1) && end < tokens.length) {
						end = tokens.length;
					}
					// Same partitioning and de-duplication as the shred list: each distinct line
					// goes to exactly one worker.
					for (int x = perThread * pos; x < end && x <= tokens.length; x++) {
						if (!seen.containsKey(tokens[x])) {
							chunk.add(tokens[x]);
							seen.put(tokens[x], tokens);
						}
					}
					workers[w] = new Thread() {
						public void run() {
							int tokenCount = 0;
							String[] items = (String[])chunk.toArray(new String[0]);
							for (int x = 0; x < items.length; x++) {
								String fileName = items[x];
								if (!FileUtility.exists(fileName)) {
									continue;
								}
								try {
									boolean recursive = false;
									int count = encryptFile(fileName, password, true, true, deleteafter, true, true, 1, overwrite, recursive, null, finalHeader, finalHeaderPassword);
									synchronized(counter) {
										int value = counter.getValue();
										value = value + count;
										counter.setValue(value);
									}
								}
								catch (ThreadDeath death) {
									break;
								}
								catch (Throwable t) {
									t.printStackTrace();
								}
							}
						}
					};
				}
				for (int w = 0; w < workers.length; w++) {
					workers[w].start();
				}
				int finished = 0;
				do {
					finished = 0;
					for (int w = 0; w < workers.length; w++) {
						if (!workers[w].isAlive()) {
							finished++;
						}
					}
				}
				while (finished != workers.length);
				System.out.println(String.valueOf(counter.getValue()) + " files encrypted.");
				waitOnMonitor(monitorThreads);
				return;
			}
			else if (args[0].equalsIgnoreCase("-dl")) {
				String password = args[1];
				String file = args[2];
				byte[] bytes = FileUtility.read(file);
				String text = null;
				if ((bytes.length > 8) && ((bytes[2] == 0 && bytes[4] == 0 && bytes[6] == 0) || (bytes[3] == 0 && bytes[5] == 0 && bytes[7] == 0))) {
					// looks like unicode file so let's try to read it as such
					text = new String(bytes, "UTF-16");
				}
				else {
					text = new String(bytes, "UTF-8");
				}
				text = StringValue.replaceAll(text, "\r", "");
				String[] tokens = StringValue.splitIntoSubstrings(text, "\n");
				final IntValue counter = new IntValue(0);
				Thread[] workers = new Thread[16];
				final HashMap seen = new HashMap();
				for (int w = 0; w < workers.length; w++) {
					final int pos = w;
					final ArrayList chunk = new ArrayList();
					int perThread = tokens.length / workers.length;
					int end = (perThread * pos) + perThread;
					if (w == (workers.length - 1) && end < tokens.length) {
						end = tokens.length;
					}
					for (int x = perThread * pos; x < end && x <= tokens.length; x++) {
						if (!seen.containsKey(tokens[x])) {
							chunk.add(tokens[x]);
							seen.put(tokens[x], tokens);
						}
					}
					workers[w] = new Thread() {
						public void run() {
							int tokenCount = 0;
							String[] items = (String[])chunk.toArray(new String[0]);
							for (int x = 0; x < items.length; x++) {
								String fileName = items[x];
								// Paths without the .esenc suffix get it added, so the list may
								// name either the plain or the encrypted file.
								if (!items[x].endsWith(".esenc")) {
									fileName = items[x] + ".esenc";
								}
								if (!FileUtility.exists(fileName)) {
									continue;
								}
								try {
									int count = decryptFile(fileName, password, true, true, true);
									synchronized(counter) {
										int value = counter.getValue();
										value = value + count;
										counter.setValue(value);
									}
								}
								catch (ThreadDeath death) {
									break;
								}
								catch (Throwable t) {
									t.printStackTrace();
								}
							}
						}
					};
				}
				for (int w = 0; w < workers.length; w++) {
					workers[w].start();
				}
				int finished = 0;
				do {
					finished = 0;
					for (int w = 0; w < workers.length; w++) {
						if (!workers[w].isAlive()) {
							finished++;
						}
					}
				}
				while (finished != workers.length);
				System.out.println(String.valueOf(counter.getValue()) + " files decrypted.");
				waitOnMonitor(monitorThreads);
				return;
			}
			else {
				System.out.println("Usage: EncryptionUtility -e|-d password file");
				waitOnMonitor(monitorThreads);
				return;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
			GUIEngine.showErrorDialog(t);
			System.exit(-1);
			return;
		}
	}
	
}
