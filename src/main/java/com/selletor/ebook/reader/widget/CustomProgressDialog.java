package com.selletor.ebook.reader.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog; DownloadFont shows the font download in it.
 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}
}
