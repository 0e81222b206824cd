/*
 * Passes cancel and notify calls to NotificationManager only when checkEnableNotification allows
 * it, returning true when a call was passed on. Because checkEnableNotification always returns
 * false, the constructor leaves mNmgr null and every method returns false without touching the
 * system service.
 */
package com.selletor.ebook.reader.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerWrapper {
	private final NotificationManager mNmgr;

	public NotificationManagerWrapper(Context context) {
		if(checkEnableNotification()){
			mNmgr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}else{
			mNmgr = null;
		}
	}

	/**
	 * Single switch read by the constructor and by every method. mNmgr is non-null only if this
	 * returned true at construction.
	 */
	private boolean checkEnableNotification() {
		return false;
	}

	public boolean cancel(int id) {
		if (!checkEnableNotification()) {
			return false;
		}
		mNmgr.cancel(id);
		return true;
	}

	public boolean cancel(String tag, int id) {
		if (!checkEnableNotification()) {
			return false;
		}
		mNmgr.cancel(tag, id);
		return true;
	}

	public boolean cancelAll() {
		if (!checkEnableNotification()) {
			return false;
		}
		mNmgr.cancelAll();
		return true;
	}

	public boolean notify(int id, Notification notification) {
		if (!checkEnableNotification()) {
			return false;
		}
		mNmgr.notify(id, notification);
		return true;
	}

	public boolean notify(String tag, int id, Notification notification) {
		if (!checkEnableNotification()) {
			return false;
		}
		mNmgr.notify(tag, id, notification);
		return true;
	}
}
