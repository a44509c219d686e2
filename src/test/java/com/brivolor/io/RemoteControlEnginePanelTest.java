package com.brivolor.io;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.VetoException;
import com.brivolor.storage.RemoteStorageEngineInitializer;

import java.awt.GraphicsEnvironment;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class RemoteControlEnginePanelTest
{
	@Test
	void okReturnsTheEditedSettingsAndCancelVetoes() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		new Thread(() -> ConsoleProcessEngineTest.answer("ES Remote Control Settings",
			w -> ConsoleProcessEngineTest.find(w, JTextField.class).get(0).setText("127.0.0.1:8080"), "OK")).start();
		EngineInitializer[] r = RemoteControlEnginePanel.showDialog(null, null);
		assertEquals("127.0.0.1:8080", ((RemoteStorageEngineInitializer) r[r.length - 1]).getHost());

		new Thread(() -> ConsoleProcessEngineTest.answer("ES Remote Control Settings", w -> { }, "CANCEL")).start();
		assertThrows(VetoException.class, () -> RemoteControlEnginePanel.showDialog(null, r));
	}

	@Test
	void theOtherEnginesSettingsAreKept()
	{
		EngineInitializer other = new EngineInitializer("other");
		RemoteControlEnginePanel p = new RemoteControlEnginePanel();
		p.setInitializers(new EngineInitializer[] { other, new RemoteStorageEngineInitializer() });
		EngineInitializer[] r = p.getInitializers();
		assertEquals(2, r.length);
		assertSame(other, r[0]);
		assertInstanceOf(RemoteStorageEngineInitializer.class, r[1]);
	}
}
