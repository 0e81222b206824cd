package com.talbeza.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The read-aloud engine app, package jp.co.selletor.toshibatts.
 */
public class ToshibaTtsUtils {
	public static final String TTS_PACKAGE_NAME = "jp.co.selletor.toshibatts";

	/** @return true when the engine app is installed */
	public static boolean isTtsInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(TTS_PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** @return the class of the engine app's settings screen */
	public static String getTtsSettingaClassName() {
		return TTS_PACKAGE_NAME + ".TtsSettingsActivity";
	}
}
