package com.brivolor.splash;

import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;

/**
 * The splash screen shown while the program starts.
 */
public final class Splash
{
	private Splash()
	{
	}

	/**
	 * Closes the splash screen, if the JVM shows one.
	 */
	public static void hide()
	{
		// Checked first because SplashScreen.getSplashScreen throws HeadlessException in headless
		// mode.
		if(GraphicsEnvironment.isHeadless())
			return;
		SplashScreen s = SplashScreen.getSplashScreen();
		// Null when the JVM shows no splash screen or it was already closed, so repeated calls do
		// nothing.
		if(s != null)
			s.close();
	}
}
