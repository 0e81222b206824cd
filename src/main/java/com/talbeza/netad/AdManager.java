/*
 * Process-wide static holder for the app's package name, looked up once from the Context's
 * ApplicationInfo and then cached, and for a server URL that callers set and read. A null context
 * returns null without touching the cache.
 */
package com.talbeza.netad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class AdManager {

	private static String mApplicationPackageName = null;
	private static String mServerURL = null;

	public static String getApplicationPackageName(Context context) {
		if (context == null) {
			return null;
		}
		if (mApplicationPackageName != null) {
			return mApplicationPackageName;
		}
		ApplicationInfo appInfo = context.getApplicationInfo();
		if (appInfo != null) {
			mApplicationPackageName = appInfo.packageName;
			if (NetAd.isDebuggable()) {
				Log.d("PUBLIS", "ApplicationPackageName = " + mApplicationPackageName);
			}
			return mApplicationPackageName;
		} else {
			return null;
		}
	}

	public static String getServerURL() {
		return mServerURL;
	}

	public static void setServerURL(String url) {
		mServerURL = url;
	}
}
