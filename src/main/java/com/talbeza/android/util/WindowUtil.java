/*
 * Shows or hides a window's status bar by adding one window flag and clearing its opposite.
 */
package com.talbeza.android.util;

import android.view.Window;
import android.view.WindowManager;

public class WindowUtil {

	/**
	 * Shows or hides the status bar of window.
	 */
	public static void setFullScreen(Window window, boolean fullScreen) {
		if (fullScreen) {
			// Each branch clears the flag that the other branch adds.
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
