/*
 * File manager screen from the OpenIntents library, extended with the reader's custom-event
 * handling. A fresh CustomEventReceiver is started on each resume, then stopped and dropped on
 * pause. Any remaining dialogs are dismissed before the parent's onDestroy runs.
 */
package com.selletor.ebook.reader.app;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.content.CustomEventReceiver;

import org.openintents.filemanager.FileManagerActivity;

public class CustomFileManagerActivity extends FileManagerActivity {

	private CustomEventReceiver mCustomEventReceiver = null;

	@Override
	protected void onResume() {
		super.onResume();

		PBApplication pbApp = (PBApplication) getApplication();

		mCustomEventReceiver = new CustomEventReceiver(this);
		mCustomEventReceiver.startReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		/*
		 * stop receiving custom events
		 */
		if (null != mCustomEventReceiver) {
			// The field is cleared so the next onResume always builds a new receiver instead of
			// restarting this one.
			mCustomEventReceiver.stopReceiver();
			mCustomEventReceiver = null;
		}
	}

	@Override
	public void onDestroy() {

		/*
		 * close dialog boxes if there are any remaining.
		 */
		MGDialogManager.requestDismissAllDialogs(this);

		super.onDestroy();
	}

}
