/*
 * Declares one event-listener callback that receives a key, its action and extended information as
 * integers.
 */
package com.brivolor.nativeos;

import java.util.EventListener;

public interface SystemKeyboardListener extends EventListener
{
	public abstract void keyboardHookCallback(int key, int keyAction, int extendedInfo);
}
