/*
 * Builds the out-of-memory alert dialog ahead of time in the constructor and shows it at most once
 * per holder. show hands the dialog off by clearing the field, so every later call does nothing.
 * The OK button finishes the activity only if the last show call asked for that.
 */
package com.talbeza.android.ibunko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.selletor.ebook.reader.R;

/**
 * OutOfMemoryErrorDlgを生成・表示するutility class.
 * ダイアログは1つのインスタンスにつき一度だけ表示されるため、
 * 何度もエラーが起きた場合でも多数のエラーダイアログが重なって表示されることはない。
 * 
 */
public final class OutOfMemoryErrorDlgHolder {
	
	private final Activity mActivity;
	private Dialog mDialog;
	/**
	 * Read by the button listener at click time, so the value passed to show decides what happens.
	 */
	private boolean mFinishCurrentActivity;
	
	/**
	 * コンストラクタ。
	 * @param activity OutOfMemoryErrorDlgを表示する予定のActivity。
	 */
	public OutOfMemoryErrorDlgHolder(Activity activity) {
		mActivity = activity;
		
		String title = activity.getString(R.string.error);
		String msg = activity.getString(R.string.error_oom);
		String ok = activity.getString(R.string.reader_ok);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs only on the OK button. Cancelling with back (the dialog is cancelable)
				// skips this listener, so the activity stays open even when the flag is true.
				if(mFinishCurrentActivity){
					mActivity.finish();
				}
			}
			
		});
		alertDialogBuilder.setCancelable(true);
		mDialog = alertDialogBuilder.create();
		
	}
	
	/**
	 * OutOfMemoryErrorDlgを表示します。
	 * @param finishCurrentActivity ダイアログを閉じた時点でActivityを終了する場合にはtrue, しない場合にはfalseを渡しておく。
	 */
	public void show(boolean finishCurrentActivity) {
		if(mDialog != null) {
			// 二度目以降は表示しないよう、ここでnullにしておく。
			Dialog dlg = mDialog;
			mDialog = null;
			// Set before the dialog is shown, so it is in place by the time the button can be
			// pressed.
			mFinishCurrentActivity = finishCurrentActivity;
			dlg.show();
		}
	}

}
