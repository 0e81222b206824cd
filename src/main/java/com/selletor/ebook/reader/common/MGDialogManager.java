/*
 * Builds, shows and tracks the reader's Android dialogs: a progress spinner held by each instance,
 * one- and two-button alerts, a radio list, connection-error alerts chosen by response code, and
 * version-up and maintenance dialogs. Shown dialogs are recorded in a static weak map keyed to the
 * hash of the context that asked for them, and cancelable alerts also go into a weak set, so
 * callers can dismiss or cancel them later by screen or all at once. The version-up and
 * maintenance dialogs each keep a weak reference to the dialog on screen plus a queue of
 * listeners, so a repeat request joins the existing dialog instead of stacking a new one. When
 * either dialog is closed, every queued listener runs. Most show methods catch
 * WindowManager.BadTokenException and return null, so callers must handle a null dialog.
 */
package com.selletor.ebook.reader.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.selletor.ebook.reader.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class MGDialogManager {
    
    /**
     * Context used to build the progress dialog and to register it; an instance serves one screen.
     */
    private final Context act;
    public MGDialogManager(Context c){
        act = c;
    }
    
    public static final int PROGRESS_DIALOG_DISPLAYING_MIN_TIME = 500;

	/**
	 * The single progress dialog owned by this instance; it is null while none is showing, and a
	 * non-null value means later show calls reuse it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Creates and shows the spinner only when none is open. A second call leaves the open dialog
	 * alone unless force is true, and then it only replaces the title and message. The dialog
	 * cannot be cancelled by the user, so closeProgressDlg must be called to remove it.
	 */
	public void showProgressDlg(String title, String msg, boolean force)
	{
		if(progressDialog != null)
		{
			// Without force, a second caller's text is ignored, e.g. "Loading" stays on screen
			// even if "Saving" is requested.
			if(force)
			{
				progressDialog.setTitle(title);
				progressDialog.setMessage(msg);
			}
		}
		else
		{
			progressDialog = new ProgressDialog(act);
			progressDialog.setTitle(title);
			progressDialog.setMessage(msg);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMax(100);
			progressDialog.incrementProgressBy(30);
			progressDialog.incrementSecondaryProgressBy(70);
			progressDialog.setIndeterminate(false);
			// Not cancelable, and the key filter below still lets Back through, so Back reaches
			// the dialog but does not close it.
			progressDialog.setCancelable(false);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return filterDialogAvailableKeyCode(keyCode);
				}
			});
			// Registered before show so requestDismissAllDialogs for this context can close it as
			// well.
			registDialog(progressDialog,act);
			progressDialog.show();
		}
	}

	public void closeProgressDlg()
	{
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			// Clearing the field lets the next showProgressDlg build a fresh dialog instead of
			// updating the dismissed one.
			progressDialog = null;
		}
	}

    /**
     * プログレスダイアログを生成する
     */
	@Deprecated
	public static ProgressDialog createProgressDialog(Context context) {
        // Only applies the key filter and registers the dialog; the caller must still show it.
        ProgressDialog dlg = new ProgressDialog(context);
        setDialogDefaultSetting(dlg);
        registDialog(dlg,context);
        return dlg;
    }

    /**
     * メッセージとキャンセル設定付きのプログレスダイアログを生成する
     */
	   public static ProgressDialog createProgressDialog(Context context,String message,boolean cancelable,
	            DialogInterface.OnCancelListener listener) {
        ProgressDialog dialog = new ProgressDialog(context);
        setDialogDefaultSetting(dialog);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(listener);
        // Only a cancelable dialog gets a Cancel button. Its click calls cancel(), which then
        // fires the OnCancelListener set above, so the button and the Back key end in the same
        // callback.
        if(cancelable)
        {
            dialog.setButton2(context.getString(R.string.MGV_DLG_LABEL_CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        // Registered but not shown; showing is left to the caller.
        registDialog(dialog,context);
        return dialog;
    }

    /**
     * ラジオボタンと閉じるボタンのダイアログを生成する
     */
    public static AlertDialog createRadioAndCloseButtonDialog(Context act,
                                                              String title,
                                                              CharSequence[] items,
                                                              int checkedItem,
                                                              String closeButtonLabel,
                                                              DialogInterface.OnClickListener radioListener,
                                                              DialogInterface.OnClickListener closeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(title);
        builder.setPositiveButton(closeButtonLabel, closeListener);
        // checkedItem selects the initially marked row; radioListener receives the index of each
        // row tapped.
        builder.setSingleChoiceItems(items, checkedItem, radioListener);
        return builder.create();
    }
    /**
     * ラジオボタンと閉じるボタンのダイアログを表示する
     */
    public static AlertDialog showRadioAndSingleCloseButtonDialog(Context act,
                                                                  String title,
                                                                  CharSequence[] items,
                                                                  int checkedItem,
                                                                  String closeButtonLabel,
                                                                  DialogInterface.OnClickListener radioListener,
                                                                  DialogInterface.OnClickListener closeListener) {
        // Builds, shows, then registers. If show throws, the dialog is not registered and null is
        // returned.
        AlertDialog dialog = null;
        try {
            dialog = createRadioAndCloseButtonDialog(act,title, items, checkedItem, closeButtonLabel, radioListener,closeListener);
            dialog.show();
            registDialog(dialog,act);
        }
        catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
            dialog = null;
        }
        return dialog;
    }



    /**
     * Callback for the one button of a single-button alert.
     */
    public static interface SingleBtnAlertDlgListener {
        public void OnClick();
    }
    /**
     * Adds a separate cancel callback for dialogs closed by Back or by
     * requestCancelAutoCancelableAlertDialogs.
     */
    public static interface SingleBtnAlertDlgListenerWithCancel extends SingleBtnAlertDlgListener{
        /**
         * ダイアログキャンセルイベントに割り当てる処理を記述する。
         * 通常は{@link #OnClick()}の実行になる
         */
        public void onCancel();
    }
    /**
     * Cancelable form that maps a cancel to the same OnClick, so the caller gets one callback
     * whichever way the dialog closes; a null listener yields a dialog with no callback.
     */
    public static AlertDialog showSingleBtnAlertDlg(
            Context act,
            final String msg,
            final String btnLabel,
            final SingleBtnAlertDlgListener listener){
        return showSingleBtnAlertDlg(act,msg,btnLabel,true,new SingleBtnAlertDlgListenerWithCancel(){
            @Override
            public void OnClick() {
                if(listener!=null)listener.OnClick();
            }

            @Override
            public void onCancel() {
                OnClick();
            }
        });
    }
    /**
     * シングルボタンのアラートウィンドウを表示する
     */
    public static AlertDialog showSingleBtnAlertDlg(
    		Context act,
    		final String msg,
    		final String btnLabel,
            final boolean cancelable,
    		final SingleBtnAlertDlgListenerWithCancel listener){
      AlertDialog dialog = null;
        
      // The listener may be null; each callback below checks it before calling.
      AlertDialog.Builder dlg = new AlertDialog.Builder(act);
            dlg.setMessage(msg);
            dlg.setPositiveButton(btnLabel, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		if(listener != null)listener.OnClick();
            	}
            });
            dlg.setCancelable(cancelable);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){

                @Override
                public void onCancel(DialogInterface dialog) {
                    if(listener != null)listener.onCancel();
                }
            
            });
            // The key filter lets the D-pad, Enter and Back keys through to the dialog and
            // consumes every other key.
            dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            	@Override
            	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                     return filterDialogAvailableKeyCode(keyCode);
            	}
            });
            try {
                // Builder.show creates and displays the dialog in one step; it throws
                // BadTokenException when the context's window can no longer host a dialog.
                dialog = dlg.show();
                // Only cancelable alerts join the auto-cancel set. A later
                // requestCancelAutoCancelableAlertDialogs then cancels them, which reaches
                // listener.onCancel.
                if(cancelable)mCancelableAlertDialogs.put(dialog, null);
                registDialog(dialog,act);
            }
            catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
                dialog = null;
            }
            return dialog;
    }
    /**
     * Callback for a two-button alert; the flag is true for the positive button and false for the
     * negative one.
     */
    public static interface TwinBtnAlertDlgListener {
    	public void OnClick(boolean pushedPositiveBtn);
    }
    /**
     * Two-button callback with a separate cancel path.
     */
    public static interface TwinBtnAlertDlgListenerWithCancel{
        public void OnClick(boolean pushedPositiveBtn);
        public void onCancel();
    }
    
    /**
     * ２ボタンのアラートウィンドウを表示する
     */
    public static AlertDialog showTwinBtnAlertDlg(Context act, final String msg, final String positiveBtnLabel, final String negativeBtnLabel, final TwinBtnAlertDlgListener listener){
    	// Cancelable form that reports a cancel as OnClick(false), so to the caller a cancel looks
    	// the same as the negative button.
    	return showTwinBtnAlertDlg(act, msg, positiveBtnLabel, negativeBtnLabel,true,new TwinBtnAlertDlgListenerWithCancel(){
            @Override
            public void OnClick(boolean pushedPositiveBtn) {
                if(listener != null)listener.OnClick(pushedPositiveBtn);
                
            }
            @Override
            public void onCancel() {
                OnClick(false);
            }});
    }
    public static AlertDialog showTwinBtnAlertDlg(Context act, final String msg, final String positiveBtnLabel, final String negativeBtnLabel,final boolean Cancelable, final TwinBtnAlertDlgListenerWithCancel listener){
        // Uses the same flag for both user cancelling and joining the auto-cancel set.
        return showTwinBtnAlertDlg(act, msg, positiveBtnLabel, negativeBtnLabel,Cancelable,Cancelable,listener);
    }
    /**
     * Cancelable controls whether Back closes the dialog, while autoCancelable controls whether
     * requestCancelAutoCancelableAlertDialogs may close it; the two can differ.
     */
    public static AlertDialog showTwinBtnAlertDlg(Context act, final String msg, final String positiveBtnLabel, final String negativeBtnLabel,final boolean Cancelable, final boolean autoCancelable, final TwinBtnAlertDlgListenerWithCancel listener){
      AlertDialog dialog= null;
        
      AlertDialog.Builder dlg = new AlertDialog.Builder(act);
            dlg.setMessage(msg);
            dlg.setPositiveButton(positiveBtnLabel, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		if(listener != null)listener.OnClick(true);
            	}
            });
            // A null or blank negative label drops the second button, e.g. "  " trims to empty,
            // leaving only the positive button.
            if (negativeBtnLabel != null && negativeBtnLabel.trim().length() > 0)
            {
            	dlg.setNegativeButton(negativeBtnLabel, new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			if(listener != null)listener.OnClick(false);
            		}
            	});
            }
            dlg.setCancelable(Cancelable);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(listener!=null)listener.onCancel();
                }
            });
            dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            	@Override
            	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return filterDialogAvailableKeyCode(keyCode);
                }
            });
            try {
                dialog = dlg.show();
                // Registration in the auto-cancel set follows autoCancelable, not Cancelable.
                if(autoCancelable)mCancelableAlertDialogs.put(dialog, null);
                registDialog(dialog,act);
            }
            catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
                dialog = null;
            }
            return dialog;
    }

    private static final long SERVER_ERROR_DIALOG_INTERVAL = 600000L;
    private static long sAllowToDisplayServerErrorDialogTime = 0L;

    /**
     * Maps a notification's response code to a dialog. Only the case handled below produces one,
     * with no listener; every other code returns null.
     */
    public static AlertDialog showServerErrorDialog(Context context, ObserverNotificationInfo.NetworkConnectionInfo info) {
        switch(info.mResponse) {
            case -24:   // メンテナンス中
                return showMaintenanceModeDialog(context, null);
        }
        return null;
    }

    /**
     * Return value for an OnKeyListener: false passes the key on to the dialog's normal handling,
     * and true consumes it. For example, KEYCODE_BACK gives false, so Back can still cancel a
     * cancelable dialog, while KEYCODE_MENU gives true and is swallowed.
     */
    public static boolean filterDialogAvailableKeyCode(int keyCode) {
        boolean ret = true;
        switch(keyCode) {
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_BACK:
             ret = false;
            break;
        }        
        return ret;
    }
    
    /**
     * 通信エラー等によるエラー表示
     * レスポンスが0の場合はエラー表示しない
     */
    public static AlertDialog showConnectionErrorDlg(
    		Context act,
                int response,
                final SingleBtnAlertDlgListener listener) {

        // Logs one frame of the current stack trace to show where the call came from.
        Log.d("PUBLIS", "MGDialogManager#showConnectionErrorDlg() call from=" + Thread.currentThread().getStackTrace()[3]);
        
        AlertDialog dialog = null;
        
        // An OK code shows nothing and returns null, the same value a failed show returns.
        if(response == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK) {
            Log.d("PUBLIS", "MGDialogManager#showConnectionErrorDlg() do not show");
            return dialog;
        }
        
        // The upgrade and unavailable codes use the shared version-up and maintenance dialogs, so
        // repeat errors join an already open one.
        if(response == MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE)
        {
            dialog = showApplicationVersionUpDlg(act,listener);
        }
        else if (response == MGConnectionManager.MGV_HTTP_RESPONSECODE_SERVICEUNAVAILABLE) {
            dialog = showMaintenanceModeDialog(act, listener);
        }
        else {
            String msg;
        	// The message is chosen by code. Lack of local space and the storage "not empty" code
        	// share one message, and unlisted codes fall back to the generic download error.
        	if (response == MGConnectionManager.MGV_HTTP_RESPONSECODE_CANCELLED)	//キャンセル
        	{
                msg = act.getString(R.string.contents_downloading_cancel);
        	}
            else if(response == MGConnectionManager.MGV_HTTP_RESPONSECODE_NOLOCALSPACE || response == MGFileManager.MGV_STORAGE_RESPONSECODE_NOTEMPTY)
            {
                msg = act.getString(R.string.contents_downloading_error_when_diskfull);
            }
            else if (response == MGConnectionManager.MGV_HTTP_RESPONSECODE_ILLEGALCONTENTSID)
            {
                msg = act.getString(R.string.contents_downloading_error_when_contentsId_unmatch);
            }
            else if (response == MGConnectionManager.MGV_HTTP_RESPONSECODE_SERVERERROR)
            {
                msg = act.getString(R.string.MGV_DLG_MSG_SERVERERROR);                
            }
            else if(response == MGConnectionManager.MGV_HTTP_RESPONSECODE_OFFLINEMODE_NOT_SIGNIN)
            {
                msg = act.getString(R.string.contents_downloading_error_not_signin);
            }
            else	//それ以外の場合
            {
                msg = act.getString(R.string.contents_downloading_error);
            }
            // The response code string is passed along, but the call below shows only msg,
            // cancelable.
            dialog = showSingleBtnAlertDlgWithResponseCodeIfNecessary(
        			act,
        			msg,
                    Integer.toString(response),
                    act.getString(R.string.reader_ok),
                    true,
                    new SingleBtnAlertDlgListenerWithCancel(){

                        // Cancel and OK both call listener.OnClick, so the caller sees one
                        // outcome.
                        @Override
                        public void onCancel() {
                            if (listener!=null)listener.OnClick();
                            
                        }

                        @Override
                        public void OnClick() {
                            if (listener!=null)listener.OnClick();
                        }
            });
        }
        return dialog;
    }

    // ダウンロード時の接続エラー表示要否
    static boolean checkShowDLConnectionErrorDlg(Context act,int response)
    {
    	// Only the no-order and cancelled codes suppress the download error dialog; every other
    	// code, including OK, returns true here.
    	if ((MGConnectionManager.MGV_HTTP_RESPONSECODE_NOORDER != response) && (MGConnectionManager.MGV_HTTP_RESPONSECODE_CANCELLED != response))
    		return true;	// エラーダイアログ表示あり
    	else
    		return false;	// エラーダイアログ表示なし
    }
    
    /**
     * Adds onError, called when the download error alert could not be shown.
     */
    static interface SingleBtnAlertDlgListenerForDLConnectionErrorDlg extends SingleBtnAlertDlgListener {
        public void onError();
    }


    // ダウンロード時の接続エラー表示
    static boolean showDLConnectionErrorDlg(Context act,int response,
                    final SingleBtnAlertDlgListenerForDLConnectionErrorDlg listener) {

        // Returns true when a dialog was shown or joined. It returns false for OK, for the
        // no-order and cancelled codes, and when the version-up or maintenance dialog could not be
        // shown.
        Log.d("PUBLIS", "MGDialogManager#showDLConnectionErrorDlg() call from=" + Thread.currentThread().getStackTrace()[3]);
        if(response == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK) {
            return false;
        }
        if(response == MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE)
        {
            // The listener is queued on the shared version-up dialog and runs when that dialog
            // closes.
            if(showApplicationVersionUpDlg(act,listener) == null) {
                return false;
            }
        }
        else if (response == MGConnectionManager.MGV_HTTP_RESPONSECODE_SERVICEUNAVAILABLE) {
            if( showMaintenanceModeDialog(act, listener) == null) {
                return false;
            }
        }
        else if(!checkShowDLConnectionErrorDlg(act, response)) {
            Log.d("PUBLIS", "MGDialogManager#showDLConnectionErrorDlg() do not show");
        	return false;
        }
        else {
            // Starts with the generic download error text and replaces it only for the
            // server-error and not-signed-in codes.
            String msg = act.getString(R.string.contents_downloading_error);
            if (response == MGConnectionManager.MGV_HTTP_RESPONSECODE_SERVERERROR){
                msg = act.getString(R.string.MGV_DLG_MSG_SERVERERROR);                
            }
            else if(response == MGConnectionManager.MGV_HTTP_RESPONSECODE_OFFLINEMODE_NOT_SIGNIN)
            {
                msg = act.getString(R.string.contents_downloading_error_not_signin);
            }

            AlertDialog dlg = showSingleBtnAlertDlg(act, msg,
                    act.getString(R.string.MGV_DLG_LABEL_OK),
                    true,
                    new SingleBtnAlertDlgListenerWithCancel()
                    {
                        @Override
                        public void onCancel()
                        {
                            if (listener != null)
                                listener.OnClick();
                        }

                        @Override
                        public void OnClick()
                        {
                            if (listener != null)
                                listener.OnClick();
                        }
                    });

            // A failed show is reported through onError, and the method still returns true below.
            if (dlg == null) {
                if(listener != null) listener.onError();
            }
        }
        return true;
    }

    /**
     * Changes only the sides given: -1 for width or height keeps the window's current value.
     */
    public static void setDialogSize(Context context,Window window, int width, int height)
    {

        WindowManager.LayoutParams layout = window.getAttributes();
        if (height  != -1) layout.height = height;
        if (width  != -1) layout.width = width;
        
        //ダイアログボックスのレイアウトを変更
        window.setAttributes(layout);
    }

    /**
     * Fraction of the shorter display side used as the default dialog width.
     */
    private static final float DIALOG_DEFAULT_WIDTH_PER_DISP = 0.9f;
    
    /**
     * Sets the width to 90% of the shorter display side and leaves the height as it is. For
     * example, 1080x1920 and 1920x1080 both give (int)(1080 * 0.9) = 972.
     */
    public static void setDialogDefaultSize(Context context,Window window){
        
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        // The metrics filled above are not read; the side lengths come from the Display directly.
        int dispWidth = display.getWidth();
        int dispHeight = display.getHeight();
        if(dispWidth > dispHeight)
        {
            setDialogSize(context, window, (int)(dispHeight * DIALOG_DEFAULT_WIDTH_PER_DISP), -1);
        }
        else
        {
            setDialogSize(context, window, (int)(dispWidth * DIALOG_DEFAULT_WIDTH_PER_DISP), -1);
        }
    }
    
    /**
     * Installs only the shared key filter and returns the same dialog so calls can be chained.
     */
    public static Dialog setDialogDefaultSetting(Dialog dlg){
    	
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
        	@Override
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return filterDialogAvailableKeyCode(keyCode);
            }
        });
        return dlg;
    }
    
    /*アップデート通知を一度しか送らないようにする。
    */
    private static final ArrayList<SingleBtnAlertDlgListener> mVerUpDlgListenerList = new ArrayList<MGDialogManager.SingleBtnAlertDlgListener>();
    /**
     * Weak reference to the version-up dialog on screen; it is cleared by finalizeDialog when the
     * dialog closes.
     */
    private static WeakReference<AlertDialog> mVerUpDlgWeakReference = new WeakReference<AlertDialog>(null);
    /**
     * A new version-up dialog is needed when none is remembered, the reference has been enqueued,
     * or the remembered dialog is no longer showing.
     */
    private static boolean checkNeedShowVerUpDlg() {
        boolean ret = false;
        if (mVerUpDlgWeakReference.get() == null
                || mVerUpDlgWeakReference.isEnqueued()
                || !mVerUpDlgWeakReference.get().isShowing()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Shows at most one version-up dialog at a time. While one is showing, the listener is queued
     * and that same dialog is returned. Otherwise a new one is shown, and OK or cancel runs all
     * queued listeners and then opens the store page for this package.
     */
    public static AlertDialog showApplicationVersionUpDlg(Context c, final SingleBtnAlertDlgListener listener)
    {
        Log.d("PUBLIS", "MGDialogManager#showApplicationVersionUpDlg() call from=" + Thread.currentThread().getStackTrace()[3]);
    	AlertDialog dlg = null;
        // Joining path: the listener waits in the queue and no new dialog is created.
        if (!checkNeedShowVerUpDlg()) {
            if (listener != null) {
                mVerUpDlgListenerList.add(listener);
            }
            dlg = mVerUpDlgWeakReference.get();
        }
        else {

            SingleBtnAlertDlgListenerWithCancel dlgListener = new SingleBtnAlertDlgListenerWithCancel() {
                @Override
                public void OnClick() {
                    // Queued listeners run before the store activity starts, and the reference is
                    // cleared so a later upgrade code shows a new dialog.
                    finalizeDialog(mVerUpDlgWeakReference, mVerUpDlgListenerList);
                    final String pname = c.getPackageName();
                    // The package name is appended to the details URI, so the store opens this
                    // app's page.
                    final Uri uri = Uri.parse(MARKET_DETAIL_URI + pname);
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK is needed because c may be a non-Activity context.
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    c.startActivity(marketIntent);
                }

                @Override
                public void onCancel() {
                    // Cancelling counts as OK, so even a dismissed upgrade prompt opens the store.
                    // Because the dialog is cancelable it also joins the auto-cancel set, and
                    // being cancelled there has the same result.
                    OnClick();
                }

            };
            // Listeners left from an earlier dialog are dropped before the new one is shown.
            mVerUpDlgListenerList.clear();
            dlg = MGDialogManager.showSingleBtnAlertDlg(c,
                        c.getString(R.string.MGV_DLG_MSG_NEEDUPGRADE),
                        c.getString(R.string.MGV_DLG_LABEL_OK), true,
                        dlgListener);
            // On a failed show, null is returned and the caller's listener is not queued.
            if (dlg == null) {
                return dlg;
            }
            registDialog(dlg,c);
            // Remembered only after a successful show, so checkNeedShowVerUpDlg sees it on the
            // next call.
            mVerUpDlgWeakReference = new WeakReference<AlertDialog>(dlg);
            if (listener != null) {
                mVerUpDlgListenerList.add(listener);
            }

        }
    	return dlg;
    }

    /**
     * Connect and socket timeouts, in milliseconds by their names, for fetching the maintenance
     * message.
     */
    private static final int MAINTENANCE_MESSAGE_CONNECTION_TIMEOUT = 3000;
    private static final int MAINTENANCE_MESSAGE_SO_TIMEOUT = 5000;
    /**
     * Listeners waiting for the maintenance dialog to close; they run once and are cleared in
     * finalizeDialog.
     */
    private static final ArrayList<SingleBtnAlertDlgListener> mMaintenanceModeDlgListenerList = new ArrayList<MGDialogManager.SingleBtnAlertDlgListener>();
    private static WeakReference<AlertDialog> mMaintenanceModeDlgWeakReference = new WeakReference<AlertDialog>(null);
    /**
     * Unlike the version-up check, this one does not test isShowing. A remembered dialog blocks
     * new ones until finalizeDialog clears the reference, and that includes the period while its
     * message is still being fetched.
     */
    private static boolean checkNeedShowMaintenenceModeDlg() {
        boolean ret = false;
        if (mMaintenanceModeDlgWeakReference.get() == null
                || mMaintenanceModeDlgWeakReference.isEnqueued()) {
            ret = true;
        }
        return ret;
    }
    /**
     * Shows at most one maintenance dialog. Its text is the stored maintenance reply body when
     * that contains an iframe URL and the fetch succeeds; otherwise a fixed message is used. Every
     * close path runs finalizeDialog so queued listeners fire and a later request can show a new
     * one.
     */
    public static AlertDialog showMaintenanceModeDialog(Context context, final SingleBtnAlertDlgListener listener)
    {
        AlertDialog alertDlg = null;

        // Joining path: the listener is queued and the existing dialog, which may not be on screen
        // yet, is returned.
        if (!checkNeedShowMaintenenceModeDlg()) {
            Log.e("PUBLIS", ">>>> MGDialogManager#showMaintenanceModeDialog::skip showing because dialog has already been displayed.");
            if (listener != null) {
                mMaintenanceModeDlgListenerList.add(listener);
            }
            alertDlg = mMaintenanceModeDlgWeakReference.get();
        }
        else {
            // Clear first, then queue this caller, so only listeners for the new dialog run when
            // it closes.
            mMaintenanceModeDlgListenerList.clear();
            if (listener != null) {
                mMaintenanceModeDlgListenerList.add(listener);
            }
            final String btnLabel = context.getString(R.string.MGV_DLG_LABEL_OK);

            // Both OK and cancel finalize, so each queued listener's OnClick runs in either case.
            final SingleBtnAlertDlgListenerWithCancel listenerWithCancel
                = new SingleBtnAlertDlgListenerWithCancel() {

                @Override
                public void onCancel() {
                    OnClick();
                }
                @Override
                public void OnClick() {
                    finalizeDialog(mMaintenanceModeDlgWeakReference, mMaintenanceModeDlgListenerList);
                }
            };
            // レスポンスボディ内のメッセージを表示する。
            final String buf = MGConnectionManager.getMaintenanceReplyBody();
            // No stored reply body: the fixed maintenance message is shown at once.
            if (buf == null) {
                Log.e("PUBLIS", ">>>> MGDialogManager#showMaintenanceModeDialog::show static message because reply body is null.");
                alertDlg
                    = MGDialogManager.showSingleBtnAlertDlgWithResponseCodeIfNecessary(
                                                                context,
                                                                context.getString(R.string.MGV_DLG_MSG_UNDERMAINTENANCE),
                                                                "H503",
                                                                btnLabel,
                                                                true,
                                                                listenerWithCancel);
            }
            else {
                // The stored body is cleared once read, so a later maintenance error shows the
                // fixed message unless a new body is stored.
                MGConnectionManager.clearMaintenanceReplyBody();
                // メッセージ内のiframeよりサブメッセージ取得のURLを取得する。
                final String url = getUrlFromIframe(buf);
                // A body with no usable iframe URL also falls back to the fixed message.
                if (url == null) {
                    Log.e("PUBLIS", ">>>> MGDialogManager#showMaintenanceModeDialog::show static message because url is null.");
                    alertDlg
                        = MGDialogManager.showSingleBtnAlertDlgWithResponseCodeIfNecessary(
                                                                    context,
                                                                    context.getString(R.string.MGV_DLG_MSG_UNDERMAINTENANCE),
                                                                    "H503",
                                                                    btnLabel,
                                                                    true,
                                                                    listenerWithCancel);
                }
                else {
                    // This dialog gets no message yet; the text is set only after the fetch
                    // completes.
                    AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                    dlg.setPositiveButton(btnLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finalizeDialog(mMaintenanceModeDlgWeakReference, mMaintenanceModeDlgListenerList);

                        }
                    });
                    dlg.setCancelable(true);
                    dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finalizeDialog(mMaintenanceModeDlgWeakReference, mMaintenanceModeDlgListenerList);
                        }});

                    dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return filterDialogAvailableKeyCode(keyCode);
                        }
                    });

                    // Created but not shown here; receiveMessageAndShowDialog shows it on the main
                    // thread after the download.
                    alertDlg = dlg.create();
                    registDialog(alertDlg, context);

                    // Runs asynchronously and returns at once, so alertDlg goes back to the caller
                    // before it is visible.
                    receiveMessageAndShowDialog(context, alertDlg, url);
                    mMaintenanceModeDlgWeakReference = new WeakReference<AlertDialog>(alertDlg);
                }
            }
            mMaintenanceModeDlgWeakReference = new WeakReference<AlertDialog>(alertDlg);
        }
        return alertDlg;
    }

    /**
     * Cancelableなダイアログをキャンセル要求する
     */
    public static void requestCancelAutoCancelableAlertDialogs() {
        // Posts to the main looper so any thread can call this; the dialogs are read and cancelled
        // on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The keys are copied before the set is cleared, because cancelling runs listeners
                // that may add new dialogs to the same map.
                final Set<AlertDialog> dlgs = Collections.unmodifiableSet(new HashSet<AlertDialog>(mCancelableAlertDialogs.keySet()));
                mCancelableAlertDialogs.clear();
                for(AlertDialog dlg: dlgs) {
                    // Only dialogs still showing are cancelled, and cancel() fires each dialog's
                    // OnCancelListener. Hidden ones are simply dropped from the set.
                    if(dlg.isShowing()) {
                        dlg.cancel();
                    }
                }
            }
        });
    }
    /**
     * Cancelableなアラートダイアログのマップ。
     */
    private static final Map<AlertDialog,Void> mCancelableAlertDialogs = new WeakHashMap<AlertDialog, Void>();
    /**
     * 監視しているダイアログを登録する。
     */
    public static void registDialog(Dialog dialog,Context context){
        // Only the context's hash code is stored, so the context itself is not kept alive by this
        // map.
        Integer hashcode = new Integer(context.hashCode());
        // A WeakHashMap key lets a dialog that is no longer referenced elsewhere drop out;
        // registering the same dialog again just replaces its value.
        mAllDialogsMap.put(dialog, hashcode);
    }
    /**
     * 指定画面に登録された表示中の監視対象ダイアログを閉じる
     */
    public static void requestDismissAllDialogs(Context context) {
        // Dialogs are matched by the hash of the context they were registered with, so calls must
        // pass that same context object.
        int hashcode = context.hashCode();
        // Iterates over a copy of the keys so dismissals that change the weak map do not disturb
        // the loop.
        final Set<Dialog> dlgs = Collections.unmodifiableSet(new HashSet<Dialog>(mAllDialogsMap.keySet()));
        for(Dialog dlg: dlgs) {
            if(dlg.isShowing() && hashcode == mAllDialogsMap.get(dlg)) {
                dlg.dismiss();
            }
        }
    }
    /**
     * 何れかのダイアログを表示中かのフラグ
     */
    public static boolean isShowingAnyDialog() {
        // True as soon as any registered dialog, from any context, is showing.
        boolean ret = false;
        final Set<Dialog> dlgs = Collections.unmodifiableSet(new HashSet<Dialog>(mAllDialogsMap.keySet()));
        for(Dialog dlg: dlgs) {
            if(dlg.isShowing()) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    /**
     * 監視対象ダイアログマップ
     */
    private static final Map<Dialog,Integer> mAllDialogsMap = new WeakHashMap<Dialog, Integer>();
    private static final String MARKET_URI = "market://search?q=pname:";
    /**
     * Base of the store URI; the package name is appended in the version-up OK handler.
     */
    private static final String MARKET_DETAIL_URI = "market://details?id=";

    /**
     * textに埋め込まれたiframeタグ内のURLを探し出す。
     * 見つからない場合はnullを返す。
     */
    private static String getUrlFromIframe(String html) {
        // Returns the text between the first pair of double quotes after the first "<iframe src=".
        // For example, <p><iframe src="m.html"></iframe> gives m.html.
        StringBuilder strBuf = new StringBuilder();

        // Only this exact lowercase spelling, with no space before '=', is recognised; anything
        // else returns null.
        int index = html.indexOf("<iframe src=");
        if (index < 0) {
            return null;
        }
        // The scan starts at the match and stops on the first double quote.
        while (index < html.length() && html.charAt(index) != '"') {
            index++;
        }
        // Skips the opening quote so it is not copied.
        index++;
        while (index < html.length() && html.charAt(index) != '"') {
            strBuf.append(html.charAt(index));
            index++;
        }
        // Reaching the end without a closing quote returns null, e.g. <iframe src="m.html with no
        // second quote. The same happens when there is no quote at all, because index is then past
        // the end.
        if (index >= html.length()) {
            return null;
        }

        return strBuf.toString();
    }

    /**
     * urlからiframe内コンテンツを取得してダイアログへ表示する。
     * @param context 
     * @param dlg ダイアログ
     * @param url iframeタグのURL
     */
    private static void receiveMessageAndShowDialog(final Context context, final AlertDialog dlg, final String url) {
        // Fetches the message off the main thread, then sets it and shows the dialog in
        // onPostExecute on the UI thread.
        final AsyncTask<Void, Void, String> httpGetTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String body = null;
                // Plain GET with the two maintenance timeouts; its result may be null.
                final MGConnectionManager.MGResponse response = MGConnectionManager.connectHttpGetWrapper(url, null, false, false, MAINTENANCE_MESSAGE_CONNECTION_TIMEOUT, MAINTENANCE_MESSAGE_SO_TIMEOUT);
                if (response != null && response.body != null) {
                    // Only a 200 reply with a non-empty body is used; any other result falls back
                    // to the fixed message.
                    if (response.httpResCode == 200 && response.body.length != 0) {
                        // Bytes are decoded with the platform default charset.
                        body = new String(response.body);
                    }
                }
                return body;
            }

            @Override
            protected void onPostExecute(String body) {
                if (body == null) {
                    Log.e("PUBLIS", ">>>>> getMessageBodyAndShowDialog::result body == null!!");
                    body = context.getString(R.string.MGV_DLG_MSG_UNDERMAINTENANCE);
                }
                // Turns HTML line breaks into newlines: <br>, <BR/>, <br /> and mixed-case forms
                // all match, so "A<br/>B" becomes "A" and "B" on separate lines.
                dlg.setMessage(body.replaceAll("<[Bb][Rr]\\s*/?>", "\n"));
                try {
                    dlg.show();
                } catch (android.view.WindowManager.BadTokenException e) {
                    e.printStackTrace();
                    // If the window is gone, the dialog is treated as closed: the queued listeners
                    // run and the reference is cleared so a later request can try again.
                    finalizeDialog(mMaintenanceModeDlgWeakReference, mMaintenanceModeDlgListenerList);
                }
            };
        };
        httpGetTask.execute();
    }

    /**
     * Shows a single-button alert whose text is the message with the code appended in parentheses.
     */
    private static AlertDialog showSingleBtnAlertDlgWithResponseCode(
            Context context,
            final String msg,
            final String resCode,
            final String btnLabel,
            final boolean cancelable,
            final SingleBtnAlertDlgListenerWithCancel listener) {

        return showSingleBtnAlertDlg(context, combineMessageAndResponseCode(msg, resCode), btnLabel, cancelable, listener);
    }

    /**
     * Shows msg with btnLabel and listener through showSingleBtnAlertDlg, with cancelable fixed to
     * true, so the dialog also joins the auto-cancel set.
     */
    public static AlertDialog showSingleBtnAlertDlgWithResponseCodeIfNecessary(
            Context context,
            final String msg,
            final String resCode,
            final String btnLabel,
            final boolean cancelable,
            final SingleBtnAlertDlgListenerWithCancel listener) {

        return showSingleBtnAlertDlg(context, msg, btnLabel,true, listener);
    }

    /**
     * Appends the code in parentheses with no space, e.g. "Failed" and "500" give "Failed(500)".
     */
    private static String combineMessageAndResponseCode(final String msg, final String resCode) {
        final StringBuilder msgBuff = new StringBuilder(msg);
        msgBuff.append("(");
        msgBuff.append(resCode);
        msgBuff.append(")");

        return msgBuff.toString();
    }

    /**
     * Shared close handling for the version-up and maintenance dialogs.
     */
    private static void finalizeDialog(
            final WeakReference<AlertDialog> dlgWeakReference,
            final ArrayList<SingleBtnAlertDlgListener> listeners) {
        // Clearing the reference first makes the check methods report that a new dialog is needed,
        // even while listeners are still running.
        dlgWeakReference.clear();
        onClickAndClearAllListener(listeners);
    }

    /**
     * Calls each listener's OnClick in the order queued, then empties the queue so none runs
     * twice.
     */
    private static void onClickAndClearAllListener(final ArrayList<SingleBtnAlertDlgListener> listenerList) {
        for (SingleBtnAlertDlgListener listener : listenerList) {
            listener.OnClick();
        }
        listenerList.clear();
    }
}
