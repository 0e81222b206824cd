/*
 * A dialog that takes a web address and downloads it into a local folder. On click it starts a
 * UrlDownloader thread with this dialog's handler and shows a progress spinner. Messages on the
 * handler close the spinner and the dialog. They report success or failure, with a string, to the
 * listener set through onSetDownloaderDlgFinishedListener, and a failure also shows an error
 * alert.
 */
package com.selletor.ebook.reader.browsefile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGDialogManager;

public class UrlDownloaderDlg extends Dialog implements View.OnClickListener {
	private Context mContext;
	private Resources mResource;
	/**
	 * Only a starting value; the constructor always overwrites it with the path it is given.
	 */
	private String mLocalPath = "/sdcard"; // Default of internal storage
	private UrlDownloader mThread;
	private EditText mAddress;
	private Button mBtnDl;
	private ProgressDialog mProgress;

	// Setup listener
	public DownloaderDlgListener mEventListener;

	/**
	 * Built on the thread that creates the dialog, so handleMessage runs there and may touch
	 * views; codes 1 and 3 carry a String in msg.obj.
	 */
	private final Handler mUrlDlHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
			// Succeeded
			case 1:
				mProgress.dismiss();
				Log.i("iBunko", "MSG_DL_FINISHED: " + msg);
				mEventListener.onDownloaderDlgFinished(true, (String) msg.obj);
				dismiss();
				break;

			// Progress
			case 2:
				Log.i("iBunko", "MSG_DL_PROGRESS: " + msg);
				break;

			// Failed: publish error message.
			case 3:
				Log.i("iBunko", "MSG_DL_FAILED: " + msg);
				// The alert is built on mContext, not on this dialog, so it stays up after
				// dismiss() below closes the downloader dialog.
				errorDialog((String)msg.obj);
				mEventListener.onDownloaderDlgFinished(false, (String) msg.obj);
				mProgress.dismiss();
				dismiss();
				break;
			default:
			}
		}
	};

	public void onSetDownloaderDlgFinishedListener(DownloaderDlgListener listener) {
		mEventListener = listener;
	}

	public UrlDownloaderDlg(Context context, String strLocalPath) {
		super(context);
		mLocalPath = strLocalPath;
		mContext = context;

		mContext = context;
		mResource = mContext.getResources();

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Setting backgroundDrawable to transparent
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.url_downloader_dialog);

		mAddress = (EditText) findViewById(R.id.url_dl_address);
		mBtnDl = (Button) findViewById(R.id.url_dl_btn);
		mBtnDl.setOnClickListener(this);

		setCanceledOnTouchOutside(true);

		MGDialogManager.registDialog(this, context);
	}

	/**
	 * Dismiss the progress dialog when the dialog stops
	 */
	@Override
	protected void onStop() {
			// mProgress is only assigned in onClick, so if the dialog stops before any download
			// began it is null and the exception lands here.
			try {
				mProgress.dismiss();
			}
			catch (NullPointerException e) {
				// no progress dialog was shown
				Log.w("iBunko", "it's already dismissed !");
			}

	}

	/**
	 * Start downloading the entered address into the local folder.
	 */
	@Override
	public void onClick(View v) {
		if (v == mBtnDl) {
			String strUrl = mAddress.getText().toString();
			Log.i("iBunko", "URL address: " + strUrl);
			// An empty field starts nothing and leaves the dialog open.
			if (strUrl.length() == 0)
				return;

			if (strUrl.indexOf("http://") != 0 && strUrl.indexOf("https://") != 0) {
				strUrl = "http://" + strUrl;
			}
			
			// Both result branches of the handler dismiss mProgress, so it must be set before the
			// thread starts.
			mProgress = ProgressDialog.show(mContext, "", mResource.getString(R.string.folder_addr_downloading));
			mThread = new UrlDownloader(strUrl, mLocalPath, mUrlDlHandler);
			mThread.start();
		}
	}
	
	/**
	 * Error Dialog
	 * @param strErr
	 */
	private void errorDialog(String strErr) {
		AlertDialog dialog = new AlertDialog.Builder(mContext)
		.setTitle(mResource.getString(R.string.error))
		.setMessage(strErr)
		.setPositiveButton(mResource.getString(R.string.browse_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
		MGDialogManager.registDialog(dialog, mContext);
	}
}
