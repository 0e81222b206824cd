package com.selletor.ebook.reader.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selletor.ebook.reader.R;

/**
 * ProgressToastDialog
 *
 * 静的プログレスダイアログ
 */
public class ProgressToastDialog {
	private final WindowManager mWindowManager;
	private final View mProgressView;
	private final WindowManager.LayoutParams mLayoutParams;
	/**
	 * Mirrors whether mProgressView is currently added to mWindowManager.
	 */
	private boolean mAttached = false;
	private Dialog mDummyDialog = null;

	public ProgressToastDialog(final Context context, final String viewString) {
		// WindowManager.LayoutParams のデフォルトコンストラクタは大丈夫？
		final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// These flags let input go to the windows below the progress view.
		layoutParams.flags |= (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
		|        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		layoutParams.format = PixelFormat.TRANSPARENT;


		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mProgressView = inflater.inflate(R.layout.progress_toast_dialog, null);
	    TextView progressTextView = (TextView)this.mProgressView.findViewById(R.id.message);
	    // A null or empty message hides the text view, leaving only the progress indicator.
	    if( viewString == null || viewString.equals("")) {
	        progressTextView.setVisibility(View.GONE);
	    } else {
	    	progressTextView.setText(viewString);
	    }
		// The view is attached here, detached in hide() and attached again in show().
		this.mLayoutParams = layoutParams;
		// Uses the application context's window manager, and the same one is used for every later
		// add and remove.
		this.mWindowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		this.mWindowManager.addView(this.mProgressView, layoutParams);
		this.mAttached = true;
	}

	public void show() {
		// Adding a view that is already attached makes WindowManager throw IllegalStateException,
		// so this guard is needed.
		if (!mAttached) {
			mWindowManager.addView(mProgressView, mLayoutParams);
			mAttached = true;
		}
		mProgressView.setVisibility(View.VISIBLE);
		// A new instance is made on each show; it reports itself as showing although it is never
		// shown itself.
		mDummyDialog = new Dialog(mProgressView.getContext()){
			@Override
			public boolean isShowing(){
				return true;
			}
		};
		MGDialogManager.registDialog(mDummyDialog, mProgressView.getContext());
	}
	public void hide() {
		mProgressView.setVisibility(View.GONE);
		if (mAttached) {
			mWindowManager.removeView(mProgressView);
			mAttached = false;
		}
		mDummyDialog = null;
	}
	@Override
	public void finalize() {
		this.mProgressView.setVisibility(View.GONE);
		if (this.mAttached) {
			this.mWindowManager.removeView(this.mProgressView);
			this.mAttached = false;
		}
		mDummyDialog = null;
	}
}
