package com.brivolor.gui.swing;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JFrame;

/**
 * Small helpers for Swing windows and components.
 */
public final class GUIUtility
{
	private GUIUtility()
	{
	}

	/**
	 * @return true when the JVM has no display, keyboard or mouse
	 */
	public static boolean isHeadless()
	{
		return GraphicsEnvironment.isHeadless();
	}

	public static void maximizeFrame(JFrame frame)
	{
		// OR keeps the other state bits of the frame.
		frame.setExtendedState(frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
	}

	/**
	 * Gives the component the focus; a component not shown yet gets it when it is shown.
	 */
	public static void setFocus(final Component c)
	{
		if(c instanceof Window)
			((Window)c).toFront();
		// requestFocusInWindow fails on a component that is not showing, hence the listener below.
		if(c.isShowing())
		{
			c.requestFocusInWindow();
			return;
		}
		c.addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(HierarchyEvent e)
			{
				if((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && c.isShowing())
				{
					// Removes itself, so the focus is requested on the first showing only.
					c.removeHierarchyListener(this);
					c.requestFocusInWindow();
				}
			}
		});
	}

	/**
	 * Disposes every frame of the application, so the JVM can end once its other threads do.
	 */
	public static void disposeAllFrames()
	{
		// getFrames also returns frames not shown; each is disposed so none keeps the AWT thread
		// alive.
		Frame[] fs = Frame.getFrames();
		for(int i = 0; i < fs.length; i++)
			fs[i].dispose();
	}

	public static void setAlwaysOnTop(Window w, boolean value)
	{
		try
		{
			w.setAlwaysOnTop(value);
		}
		catch(SecurityException se)
		{
			// not allowed here: the window stays as it is
		}
	}

	/**
	 * Centers the window on the screen.
	 */
	public static void center(Window w)
	{
		w.setLocationRelativeTo(null);
	}
}
