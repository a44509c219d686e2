package com.brivolor.io;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.security.LicenseEngine;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleProcessEngineTest
{
	/**
	 * The try: ConsoleProcessEngine's command line, begun behind its licence check for the engines
	 * named in -Dauto (comma separated). With -Dpick the engine selection dialog is answered: the
	 * engines it lists are printed, then Execute is pressed on the one named.
	 */
	public static void main(String[] args) throws Exception
	{
		// The licences must exist before ConsoleProcessEngine.main checks them.
		for (String n : System.getProperty("auto", "").split(","))
			LicenseEngine.addAutoLicense(n);
		final String pick = System.getProperty("pick");
		if (pick != null)
			new Thread(() -> answer("Console Process Engine", w -> {
				JComboBox<?> c = find(w, JComboBox.class).get(0);
				for (int i = 0; i < c.getItemCount(); i++)
					System.out.println("listed: " + c.getItemAt(i));
				// Must equal a listed item, which is the engine name with its path.
				c.setSelectedItem(pick);
			}, "Execute")).start();
		ConsoleProcessEngine.main(args);
	}

	interface Edit { void on(Window w); }

	/** Waits for the dialog with the title, edits it and presses the button, on the event thread. */
	static void answer(String title, Edit edit, String button)
	{
		try
		{
			// 400 tries × 50 ms gives the dialog 20 s to show. After that it gives up without
			// pressing anything.
			for (int i = 0; i < 400; i++, Thread.sleep(50))
				for (Window w : Window.getWindows())
					if (w instanceof Dialog && w.isShowing() && String.valueOf(((Dialog) w).getTitle()).contains(title))
					{
						// JOptionPane clears its value when the shown event arrives: press after it.
						Thread.sleep(500);
						// Swing components are edited and clicked on the event thread.
						// invokeAndWait returns after the click.
						SwingUtilities.invokeAndWait(() -> {
							edit.on(w);
							for (AbstractButton b : find(w, AbstractButton.class))
								if (button.equals(b.getText()))
									b.doClick();
						});
						return;
					}
		}
		catch (Exception e)
		{
			// Only printed. A test then fails through the result that is missing.
			e.printStackTrace();
		}
	}

	/**
	 * Depth first, in component order, so get(0) is the first match in that order.
	 */
	static <T> List<T> find(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component x : c.getComponents())
		{
			if (type.isInstance(x))
				found.add(type.cast(x));
			if (x instanceof Container)
				found.addAll(find((Container) x, type));
		}
		return found;
	}

	/** Writes the engine XML dir/name.xml; returns the engine name with its path. */
	static String engine(Path dir, String name, String program, boolean useLogFile, OutputInputArray... values) throws Exception
	{
		ConsoleProcessEngineInitializer i = new ConsoleProcessEngineInitializer(name);
		i.setClassName(ConsoleProcessEngine.class.getName());
		i.setProgramFileName(program);
		i.setProgramWorkingDirectory(dir.toString());
		i.setDisplayOutputWindow(false);
		i.setUseLogFile(useLogFile);
		// An empty values array is saved as null.
		i.setValues(values.length == 0 ? null : values);
		XMLEngine.writeEngineInitializer(name, i, dir.toString());
		// The real path of dir plus the name is the form in which these tests start engines.
		return dir.toRealPath().resolve(name).toString();
	}

	static Path script(Path dir, String text) throws Exception
	{
		Path p = dir.resolve("ask.sh");
		Files.writeString(p, "#!/bin/sh\n" + text);
		p.toFile().setExecutable(true);
		return p;
	}

	/**
	 * Two questions, then exit code 3, which the log must show as "Exit Code: 3".
	 */
	static final String ASK = "printf 'Name? '\nread a\nprintf 'Colour? '\nread b\necho \"Hello $a, you like $b.\"\nexit 3\n";

	static OutputInputArray[] dialogue()
	{
		// Colour is a child of Name, so it is looked for only after Name was answered.
		return new OutputInputArray[] { new OutputInputArray("Name? ", "Ann\n", new OutputInputArray[] { new OutputInputArray("Colour? ", "red\n", null) }) };
	}

	static String run(Path dir, boolean headless, String auto, String pick, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=" + headless, "-Dauto=" + auto));
		if (pick != null)
			cmd.add("-Dpick=" + pick);
		cmd.add(ConsoleProcessEngineTest.class.getName());
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// Output is read before waiting so the child cannot fill its pipe. It then has 60 s to
		// exit.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
		return out;
	}

	/** The text of the engine's log files, logs/&lt;engine&gt;_&lt;millis&gt;.log. */
	static String log(Path dir, String name) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		try (Stream<Path> s = Files.list(dir.resolve("logs")))
		{
			// Sorted so that several log files of one engine join in name order.
			for (Path p : (Iterable<Path>) s.sorted()::iterator)
				if (p.getFileName().toString().startsWith(name + "_"))
					sb.append(Files.readString(p));
		}
		return sb.toString();
	}

	@Test
	void runsTheProgramAnsweringBothQuestionsIntoItsLogAndReportsAMissingProgram(@TempDir Path dir) throws Exception
	{
		engine(dir, "ask", script(dir, ASK).toString(), true, dialogue());
		// Headless, so no dialog is shown and the program runs straight away.
		run(dir, true, "ask", null, "ask");
		String log = log(dir, "ask");
		for (String s : new String[] { "Name? Ann", "Colour? red", "Hello Ann, you like red.", "Exit Code: 3" })
			assertTrue(log.contains(s), log);

		engine(dir, "missing", dir.resolve("nope").toString(), true);
		run(dir, true, "missing", null, "missing");
		// The text of the exception Java gives for a program it cannot start.
		assertTrue(log(dir, "missing").contains("Cannot run program \"" + dir.resolve("nope")), log(dir, "missing"));
	}

	@Test
	void settingsDialogSavesWhatIsChanged(@TempDir Path dir) throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		String name = engine(dir, "ask", "/bin/true", false);
		LicenseEngine.addAutoLicense(name);
		Thread t = new Thread(() -> ConsoleProcessEngine.main(new String[] { name, "-settings" }));
		// main ends disposing all frames, which can wait on an event thread the JVM already shut
		// down; the test waits for the saved settings, not for main.
		t.setDaemon(true);
		t.start();
		ConsoleProcessEngineInitializer i = null;
		try
		{
			answer("Console Process Engine Settings", w -> {
				find(w, JTextField.class).get(0).setText("/bin/echo");
				for (AbstractButton b : find(w, AbstractButton.class))
					if (b.getText().equals("Capture sequences"))
						b.setSelected(true);
			}, "OK");
			// Polls up to 20 s until the saved file shows the ticked box.
			for (int n = 0; n < 400; n++, Thread.sleep(50))
			{
				i = (ConsoleProcessEngineInitializer) XMLEngine.getEngineInitializerFromXMLFile(name + ".xml");
				if (i.getCaptureSequences())
					break;
			}
		}
		finally
		{
			XMLEngine.setXMLDirectory(null);
		}
		assertEquals("/bin/echo", i.getProgramFileName());
		assertTrue(i.getCaptureSequences());
		// The dialog leaves the working directory as it was.
		assertEquals(dir.toString(), i.getProgramWorkingDirectory());
	}

	@Test
	void noArgumentsListsTheConsoleEnginesHereAndStartsTheOneChosen(@TempDir Path dir) throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		String ask = engine(dir, "ask", script(dir, ASK).toString(), true, dialogue());
		String other = engine(dir, "other", "/bin/true", true);
		// A plain EngineInitializer is not a console engine and must not be listed.
		XMLEngine.writeEngineInitializer("plain", new com.brivolor.engine.EngineInitializer("plain"), dir.toString());
		String out = run(dir, false, ask, ask);
		assertTrue(out.contains("listed: <NEW>") && out.contains("listed: " + ask) && out.contains("listed: " + other), out);
		assertFalse(out.contains("plain"), out);
		assertTrue(log(dir, "ask").contains("Hello Ann, you like red."), log(dir, "ask"));
	}

	@Test
	void dialogueRules(@TempDir Path dir) throws Exception
	{
		// A child's output is not looked for before its parent was answered; prompts on standard
		// error are answered too; an encoded entry is matched decoded; the first entry that
		// matches wins.
		script(dir, "printf 'Colour? '\nsleep 0.3\nprintf 'Name? ' >&2\nread a\necho \"$a\" >> got\nprintf 'Colour? '\nread b\necho \"$b\" >> got\n");
		OutputInputArray name = new OutputInputArray(java.util.Base64.getEncoder().encodeToString("Name? ".getBytes()), java.util.Base64.getEncoder().encodeToString("Ann\n".getBytes()),
			new OutputInputArray[] { new OutputInputArray("Colour? ", "red\n", null) });
		// Output and input are Base64 and are decoded before matching and sending. This entry
		// matches first, so Bob is never sent.
		name.setBase64Encoded(true);
		String n = engine(dir, "rules", dir.resolve("ask.sh").toString(), false, name, new OutputInputArray("Name? ", "Bob\n", null));
		LicenseEngine.addAutoLicense(n);
		ConsoleProcessEngine e = new ConsoleProcessEngine(n);
		e.execute();
		// Waits up to 10 s for the program to end.
		for (int i = 0; i < 200 && !e.isProcessFinished(); i++)
			Thread.sleep(50);
		assertEquals("Ann\nred\n", Files.readString(dir.resolve("got")));
	}

	@Test
	void anEntryWithoutOutputDoesNotStopTheDialogue(@TempDir Path dir) throws Exception
	{
		script(dir, "printf 'Name? '\nread a\necho \"$a\" > got\n");
		OutputInputArray blank = new OutputInputArray(null, "x\n", null);
		blank.setBase64Encoded(true);
		// Neither the plain nor the encoded entry without output stops the entry after them.
		String n = engine(dir, "blank", dir.resolve("ask.sh").toString(), false, new OutputInputArray(null, "x\n", null), blank, new OutputInputArray("Name? ", "Ann\n", null));
		LicenseEngine.addAutoLicense(n);
		ConsoleProcessEngine e = new ConsoleProcessEngine(n);
		e.execute();
		for (int i = 0; i < 100 && !e.isProcessFinished(); i++)
			Thread.sleep(50);
		assertEquals("Ann\n", Files.readString(dir.resolve("got")));
	}

	@Test
	void executeProgramReturnsTheOutputAndTheExitValue() throws Exception
	{
		String[] p = { "-c", "echo out; echo err >&2; exit 4" };
		// Only standard output is returned. The text on standard error is left out.
		assertEquals("out\n", new String(ConsoleProcessExecutor.executeProgram("/bin/sh", p)));
		ConsoleProcessExecutor c = new ConsoleProcessExecutor("/bin/sh", p);
		assertEquals("out\n", new String(c.start(true)));
		c.getProcess().waitFor();
		// Read after waitFor, once the process has ended.
		assertEquals(4, c.getExitValue());
		assertThrows(DataResourceException.class, () -> ConsoleProcessExecutor.executeProgram("/nonexistent/program", null));
	}

	@Test
	void aFullErrorPipeDoesNotBlockAndATimeoutEndsTheProgram(@TempDir Path dir) throws Exception
	{
		// 200000 bytes on standard error is more than a usual pipe buffer holds. Unless that
		// stream is drained, the child never reaches "echo out".
		ConsoleProcessExecutor c = new ConsoleProcessExecutor("/bin/sh", new String[] { "-c", "head -c 200000 /dev/zero >&2; echo out" });
		assertEquals("out\n", new String(assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> c.start(true))));

		// $$ is the shell's process id, and exec keeps that id for sleep. So the file names the
		// process the 500 ms timeout must end.
		String[] p = { "-c", "echo $$ > pid; exec sleep 30" };
		assertThrows(DataResourceException.class, () -> ConsoleProcessExecutor.executeProgram("/bin/sh", p, false, false, dir.toString(), 500));
		ProcessHandle h = ProcessHandle.of(Long.parseLong(Files.readString(dir.resolve("pid")).trim())).orElse(null);
		for (int i = 0; i < 100 && h != null && h.isAlive(); i++)
			Thread.sleep(50);
		// The process has up to 5 s to die after the timeout.
		assertFalse(h != null && h.isAlive());
	}

	@Test
	void theTerminatorEndsWithTheProgram(@TempDir Path dir) throws Exception
	{
		ConsoleProcessEngineInitializer i = new ConsoleProcessEngineInitializer("quick");
		i.setClassName(ConsoleProcessEngine.class.getName());
		i.setProgramFileName("/bin/true");
		i.setDisplayOutputWindow(false);
		// 60 s far outlasts /bin/true, so the terminator thread must end with the program, not at
		// its timeout.
		i.setForceTerminateTimeout(60000);
		XMLEngine.writeEngineInitializer("quick", i, dir.toString());
		String n = dir.toRealPath().resolve("quick").toString();
		LicenseEngine.addAutoLicense(n);
		ConsoleProcessEngine e = new ConsoleProcessEngine(n);
		e.execute();
		for (int k = 0; k < 200 && !e.isProcessFinished(); k++)
			Thread.sleep(50);
		// Gives the terminator thread time to end after the program finished.
		Thread.sleep(500);
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertNotEquals("Console Process Engine Process Terminator", t.getName());
	}

	@Test
	void keysWithoutACharacterAreNotSentToTheProgram(@TempDir Path dir) throws Exception
	{
		ConsoleProcessExecutor c = new ConsoleProcessExecutor("/bin/sh", new String[] { "-c", "head -c 2 > got" });
		c.setWorkingDirectory(dir.toString());
		ConsoleProcessPanel cp = new ConsoleProcessPanel(c);
		// The panel listens so that isFinished becomes true when the program ends.
		c.addConsoleProcessListener(cp);
		c.start();
		// Shift has no character. head -c 2 keeps exactly the two bytes that should arrive, "A"
		// and the newline.
		int[][] keys = { { java.awt.event.KeyEvent.VK_SHIFT, java.awt.event.KeyEvent.CHAR_UNDEFINED }, { java.awt.event.KeyEvent.VK_A, 'A' }, { java.awt.event.KeyEvent.VK_ENTER, '\n' } };
		for (int[] k : keys)
			cp.keyPressed(new java.awt.event.KeyEvent(cp, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, k[0], (char) k[1]));
		for (int i = 0; i < 200 && !cp.isFinished(); i++)
			Thread.sleep(50);
		assertArrayEquals("A\n".getBytes(), Files.readAllBytes(dir.resolve("got")));
	}
}
