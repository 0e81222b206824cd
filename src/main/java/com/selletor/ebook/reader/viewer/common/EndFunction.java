/*
 * Runs the dialog shown when the reader reaches the end of a book: it can offer the next volume,
 * the Enquete menu built from the configured URLs, or closing the viewer, and then carries out the
 * chosen path. Choosing the next volume resolves the next content id on background tasks. It then
 * decides whether to open the item, download it, or send the user to the store page, and follows
 * download progress through observers and connection callbacks. Every outcome ends in one Handler,
 * whose messages close progress dialogs, open content through RequestInterface, or show an error
 * and return to the end dialog. The item being prepared is kept in mStreamInfo under the instance
 * lock, and clearing it makes later callbacks for that item be ignored.
 */
package com.selletor.ebook.reader.viewer.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.talbeza.android.util.WindowUtil;
import com.selletor.ebook.reader.BrowserStarter;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGConnectionManager.MGResponse;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGDialogManager.SingleBtnAlertDlgListener;
import com.selletor.ebook.reader.common.MGDialogManager.SingleBtnAlertDlgListenerWithCancel;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.common.ObserverNotificationInfo.DownloadingInfo;
import com.selletor.ebook.reader.common.ObserverNotificationInfo.ObserverType;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.store.StoreConfig;
import com.selletor.ebook.reader.store.StoreUtils;
import com.selletor.ebook.reader.store.StoreUtils.StartDownloadResultListener;
import com.selletor.ebook.reader.sync.SyncManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Must be built on a thread with a Looper, because mHandler is created during field
 * initialization. The context must be an Activity, because checkActivityEffectiveness casts it.
 */
public class EndFunction {
    
    /**
     * Read by isBP4T while the constructor decides whether the next-volume item may appear.
     */
    private MGAccountManager mAccountManager      = null;
    /**
     * The item currently being prepared for opening. EndFunctionPrepareTask.onPostExecute sets it,
     * and every EndFunctionHandler request clears it. Download and connection callbacks compare
     * their content id with it and drop anything that no longer matches. It is read and written
     * under synchronized(EndFunction.this).
     */
    private MGOnlineContentsListItem mStreamInfo  = null;
    /**
     * Shared progress dialog. createProgressDlg creates it lazily, and it is replaced by a new
     * instance when switching to the horizontal bar or to the canceling spinner. prepareDoMessage
     * nulls it.
     */
    private ProgressDialog mProgressDialog        = null;
    /**
     * True from the start of a next-volume lookup until prepareDoMessage, the purchase branch or
     * the offline toast branch clears it. While it is true, canDismiss returns false, so the end
     * dialog cannot be dismissed.
     */
    private volatile boolean mIsPrepareNextVolume = false;
    /**
     * Dismissed and nulled by prepareDoMessage, and counted by isShowing.
     */
    private Dialog mBuyDlg;
    /**
     * Error dialog from the handler; while it is showing, canDismiss returns false.
     */
    private Dialog mErrorDlg;
    
    private final Context mContext;
    private final ContentsInfo mContentsInfo;
    private final boolean mUseStreaming;
    private final MGDatabaseManager mDatabaseManager;
    private final MGPurchaseContentsManager mPurchaseContentsManager;
    private final MGDownloadManager mDownloadManager;
    private final MGDownloadServiceManager mDownloadServiceManager;
    private final MGFileManager mFileManager;
    private final SyncManager mSyncManager;
    private final NetworkConnection mNetworkConnection;
    
    
    private final EndFunctionDlgInfo mEndFunctionDlgInfo;
    private final EnqueteDlgInfo mEnqueteDlgInfo;
    /**
     * External listener, told when the end dialog is cancelled, or told at once with a null dialog
     * from show() when no end dialog exists.
     */
    private volatile OnCancelListener mOnCancelListener;
    
    /**
     * The Enquete menu opened from the finish item; it stays null until the user picks that item.
     */
    private Enquete mEnquete = null;
    /**
     * Set when cancelDownload could not stop the download at once. The next connection callback
     * sees it in checkAndDoCancel and finishes as a user cancel.
     */
    private volatile boolean mCanceling = false;
    
    private final RequestInterface mRequestInterface;
    private final String mDeviceId;
    
    /**
     * The end dialog, chosen once in the constructor with or without the next-volume item. showDlg
     * shows it again after errors and cancellations.
     */
    private final Dialog mDlg;
    
    /**
     * Returns true only when the account's store string equals "1". It is the last condition for
     * offering the next-volume item, so any other store value gives the NO_NEXT dialog.
     */
    private boolean isBP4T() {
    	if (mAccountManager.getStore().equals(String.valueOf(1))) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Stores the collaborators and builds the end dialog at once, so the list of items is fixed
     * here. mNextOnClickListener still reads mEndFunctionDlgInfo.mNextContentId at click time.
     */
    public EndFunction(Context context,
            ContentsInfo info,
            boolean useStreaming,
            RequestInterface requestInterface, 
            MGDatabaseManager databaseManager,
            MGPurchaseContentsManager purchaseContentsManager,
            MGDownloadServiceManager downloadServiceManager,
            MGFileManager fileManager,
            MGDownloadManager downloadManager,
            SyncManager syncManager,
            MGAccountManager accountManager,
            NetworkConnection networkConnection,
            EndFunctionDlgInfo endInfo,
            EnqueteDlgInfo enqInfo,
            String deviceId) {
        
        mContext = context;
        mContentsInfo = info;
        mUseStreaming = useStreaming;
        mDatabaseManager = databaseManager;
        mPurchaseContentsManager = purchaseContentsManager;
        mDownloadManager = downloadManager;
        mDownloadServiceManager = downloadServiceManager;
        mFileManager = fileManager;
        mSyncManager = syncManager;
        mAccountManager = accountManager;
        mNetworkConnection = networkConnection;
        mEndFunctionDlgInfo = endInfo;
        mEnqueteDlgInfo = enqInfo;
        mRequestInterface = requestInterface;
        mDeviceId = deviceId;
        
        // The SUBSEQUENTID stored for the current content. A missing manager or info, or a null
        // result, becomes "", so the equals checks below cannot throw.
        String subsequentId = "";
        
        if ((mDatabaseManager != null)&& (mContentsInfo != null)) {
            subsequentId = mDatabaseManager.getContentsListString(mContentsInfo.mContentID, "SUBSEQUENTID");
        }
        if (subsequentId == null) {
            subsequentId = "";
        }
        
        // The next item is offered only when all of these hold: mNextContentId is non-null and not
        // empty, SUBSEQUENTID is not "-1", isBP4T is true, and either the id is not the "next"
        // placeholder or a SUBSEQUENTID is stored. Examples: id "next" with SUBSEQUENTID "" gives
        // NO_NEXT; id "next" with "X2" gives WITH_NEXT; id "A1" with "-1" gives NO_NEXT.
        if (mEndFunctionDlgInfo.mNextContentId != null && ((!mEndFunctionDlgInfo.mNextContentId.equalsIgnoreCase("next")) || !subsequentId.equals("")) // next端末検索は無い場合だけダイアログ閉じるにする
                && (!subsequentId.equals("-1")) && !mEndFunctionDlgInfo.mNextContentId.equals("") && isBP4T()) {
            mDlg = generateDialog(DialogType.WITH_NEXT);
        } else {
            mDlg = generateDialog(DialogType.NO_NEXT);
        }
    }
    
    /**
     * Any type other than NO_NEXT produces the dialog with the next-volume item.
     */
    private Dialog generateDialog(DialogType type) {
        Dialog ret;
        switch (type) {
        case NO_NEXT:
            ret = generateDialogNoNext();
            break;
        default:
          	ret = generateDialogWithNext();
            break;
        }
        return ret;
    }
    
    /**
     * The list holds two items (finish, close) when either the Enquete URL or the mail URL is set,
     * and otherwise only the close item. The click handler maps indexes onto whichever list was
     * built.
     */
    private Dialog generateDialogNoNext() {
        ArrayList<String> dialogItems = new ArrayList<String>();
        
        if ((mEnqueteDlgInfo.mEnqueteUrl != null) || (mEnqueteDlgInfo.mMailUrl != null)) {
            dialogItems.add(mContext.getString(R.string.end_function_finish_read));
        }
        dialogItems.add(mContext.getString(R.string.enquete_close_finish));
        
        Dialog dialog =
            new AlertDialog.Builder(mContext)
           .setTitle(R.string.end_function_dialog_title)
           .setItems(dialogItems.toArray(new String[0]),
           new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   switch (which) {
                   // Index 0 is the finish item when a URL exists, but the close item when the
                   // list has only one entry, so the URL test is repeated here.
                   case 0:
                       if ((mEnqueteDlgInfo.mEnqueteUrl == null) && (mEnqueteDlgInfo.mMailUrl == null)) {
                           onCloseButton();
                       } else {
                           onFinishButton();
                       }
                       break;
                   case 1:
                       onCloseButton();
                       break;
                   default:
                       break;
                   }
               }
           
           })
           .setOnCancelListener(mCancelListener)
           .setOnKeyListener(new DialogInterface.OnKeyListener(){

               // MGDialogManager decides which keys are consumed; returning true keeps a key from
               // reaching the dialog.
               public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                   return MGDialogManager.filterDialogAvailableKeyCode(keyCode);
               }
           })
           .create();
        
        // Same setup order as the next-volume variant and the handler's message dialog: default
        // settings, registration with the context, then a full-screen window.
        MGDialogManager.setDialogDefaultSetting(dialog);
        MGDialogManager.registDialog(dialog,mContext);
        
        WindowUtil.setFullScreen(dialog.getWindow(), true);
        
        return dialog;
    }
    
    /**
     * The layout is [next, finish, close] when a URL is set, or [next, close] without one, so
     * index 0 is always the next-volume item.
     */
    private Dialog generateDialogWithNext() {
       ArrayList<String> dialogItems = new ArrayList<String>();
        
        dialogItems.add(mContext.getString(R.string.end_function_read_next_volume));
        if ((mEnqueteDlgInfo.mEnqueteUrl != null) || (mEnqueteDlgInfo.mMailUrl != null)) {
            dialogItems.add(mContext.getString(R.string.end_function_finish_read));
        }
        dialogItems.add(mContext.getString(R.string.enquete_close_finish));
        
        Dialog dialog =
            new AlertDialog.Builder(mContext)
           .setTitle(R.string.end_function_dialog_title)
           .setItems(dialogItems.toArray(new String[0]),
           new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   switch (which) {
                   case 0:
                       // The listener ignores its View argument, so null is passed. mAuthObserver
                       // runs the same listener again after authentication.
                       mNextOnClickListener.onClick(null);
                       break;
                   case 1:
                       // Without any URL the list has only two items, so index 1 is the close item
                       // rather than finish.
                       if ((mEnqueteDlgInfo.mEnqueteUrl == null) && (mEnqueteDlgInfo.mMailUrl == null)) {
                           onCloseButton();
                       } else {
                           onFinishButton();
                       }
                       break;
                   case 2:
                       onCloseButton();
                       break;
                   default:
                       break;
                   }
               }
           
           })
           .setOnCancelListener(mCancelListener)
           .setOnKeyListener(new DialogInterface.OnKeyListener(){

                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return MGDialogManager.filterDialogAvailableKeyCode(keyCode);
                }
            })
           .create();
        
        MGDialogManager.setDialogDefaultSetting(dialog);
        MGDialogManager.registDialog(dialog,mContext);
        
        WindowUtil.setFullScreen(dialog.getWindow(), true);
        
        return dialog;
    }
    
    /**
     * The size is applied only after the dialog is shown. If the activity is finishing, nothing is
     * shown.
     */
    public void show() {
      if (mDlg == null) {
        mOnCancelListener.onCancel(null);
      } else {
        if(checkActivityEffectiveness() == true){
              mDlg.show();
              MGDialogManager.setDialogDefaultSize(mContext, mDlg.getWindow());
        }
      }
    }
    
    /**
     * Does nothing while canDismiss is false, for example while an error dialog is up or a next
     * volume is being prepared. Each individual dismissal is also skipped if the activity is
     * finishing.
     */
    public void dismiss() {
        if (canDismiss() == true) {
          if ((mEnquete != null) && mEnquete.isShowing()){
              if(checkActivityEffectiveness() == true){
                  mEnquete.dismiss();
              }
          }
          if ((mDlg != null) && mDlg.isShowing()) {
              if(checkActivityEffectiveness() == true){
                  mDlg.dismiss();
              }
          }

        }
    }
    
    /**
     * True only when the Enquete menu (if any) allows dismissal, no error dialog is showing, and
     * no next-volume preparation is running.
     */
    public boolean canDismiss() {
        return (mEnquete == null || mEnquete.canDismiss() ) && (mErrorDlg == null || !mErrorDlg.isShowing()) && (!mIsPrepareNextVolume);
    }
    
    /**
     * Checks the end, Enquete, buy, progress and error dialogs in that order and stops at the
     * first one showing. With no end dialog it returns false without checking the others.
     */
    public boolean isShowing() {
        boolean ret;
        if (mDlg == null) {
            ret = false;
        } else {
            ret = mDlg.isShowing();
            if(!ret && mEnquete != null){
                ret = mEnquete.isShowing();
            }
            if((!ret) && (mBuyDlg != null)){
                ret = mBuyDlg.isShowing();
            }
            if((!ret) && (mProgressDialog != null)){
              ret = mProgressDialog.isShowing();
            }
            //error dialog
            if((!ret) && (mErrorDlg != null)){
                ret = mErrorDlg.isShowing();
            }
        }
        return ret;
    }
    
    
    
    /**
     * On returning to the activity: if a purchase order is in progress, asks the download manager
     * to check it, with mCheckoutOnConnectionNotify receiving the result. Otherwise it shows the
     * end dialog again when nothing from this flow is visible.
     */
    public void onResume() {
      Log.i("PUBLIS","EndFunctionDlg:onResume()");
        if(mPurchaseContentsManager.isOrderProcess()){
            Log.i("PUBLIS","EndFunctionDlg:onResume():Purchase");
            mDownloadManager.requestCheckOrder(
                    mPurchaseContentsManager.getOrderContentID(),
                    false, 
                    mCheckoutOnConnectionNotify,
                    true,
                    false,
                    true,
                    true,
                    null
                    );
        // The id was already read and passed to requestCheckOrder above. Clearing it keeps a
        // second resume from checking the same order again.
        mPurchaseContentsManager.clearOrderContentID();
        } else {
            if(!isShowing() && checkActivityEffectiveness() == true){
              mDlg.show();
            }
        }
      
    }
    
    /**
     * Guards every show and dismiss here. The cast throws ClassCastException unless the context is
     * an Activity.
     */
    private boolean checkActivityEffectiveness(){
      return !((Activity)mContext).isFinishing();
    }
    
    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * generateDialog attaches it. Cancelling the end dialog dismisses it and informs the external
     * listener.
     */
    private final DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            onCancelButton();
        }
    };
    
    public void setOnCancelListener(OnCancelListener l) {
        mOnCancelListener = l;
    }
    
    /**
     * Returns true and queues a user-cancel stop when the response is -7 or cancelOnProg deferred
     * a cancel. The flag is reset, so a deferred cancel is consumed by one callback only. Both
     * connection listeners check this before looking at other codes.
     */
    private boolean checkAndDoCancel(int response){
        
      if(response == -7 || mCanceling == true){
        mHandler.requestCancelStopAfterPrepare();
        mCanceling = false;
        return true;
      }else{
        return false;
      }
    }
    
    /**
     * Runs from the progress dialog's cancel button or its cancel event, and does nothing when no
     * item is being prepared. It stops observing the download, then asks the download manager to
     * cancel it. On success the cancel stop is queued at once. Otherwise mCanceling is set so that
     * the next connection callback completes the cancel, and a "canceling" spinner replaces the
     * progress bar.
     */
    private void cancelOnProg(){
        
        synchronized(EndFunction.this){
            if(mStreamInfo != null){
                String contentId = mStreamInfo.mContentID;
                mDownloadServiceManager.deleteObserver(mObserver);
                boolean ret = mDownloadManager.cancelDownload(contentId);
                if(ret){
                  mHandler.requestCancelStopAfterPrepare();
                }else{
                  mCanceling = true;
                  if(checkActivityEffectiveness() == true){
                      // A new instance is built rather than restyling the current one, which may
                      // be the horizontal dialog carrying the cancel button. The new spinner is
                      // not cancelable, so the user cannot cancel twice.
                      mProgressDialog.dismiss();
                      mProgressDialog = MGDialogManager.createProgressDialog(mContext);
                      mProgressDialog.setMessage(mContext.getString(R.string.end_function_canceling));
                      mProgressDialog.setCancelable(false);
                      mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                      // Showing is posted through the handler, and the activity state is checked
                      // again when the runnable executes.
                      mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                          if(checkActivityEffectiveness() == true){
                                mProgressDialog.show();
                            }
                        }
                      });
                  }
                }
            }
        }
    }
    
    ////////////////////////////////////////////////////
    // user interface
    /**
     * 終了機能ボタンの定義
     */
    private static enum DialogType{
        NO_NEXT,
        WITH_NEXT,
    }
    
    /**
     * 認証結果を受けて次の巻の処理を再開する
     */
    private final Observer mAuthObserver = new Observer(){
        // Acts only on the network connection's AUTH_RESULT notification. It removes itself first
        // so it fires once, then repeats the next-volume click when online, or reports a download
        // error when offline.
        @Override
        public void update(Observable arg0, Object arg1) {
            ObserverNotificationInfo info = (ObserverNotificationInfo)arg1;
            if(info.mObserverType == ObserverType.NETWORK_CONNECTION_OBSERVER &&
                info.mNetworkConnectionInfo.mNotifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT){
                mNetworkConnection.deleteObserver(this);
                if(!MGConnectionManager.getOfflineStatus()){
                    mNextOnClickListener.onClick(null);
                }else{
                    mHandler.requestErrorStopWithMessage(mContext.getString(R.string.contents_downloading_error));
                }
            }
        }
    };
    
    /**
     * ダウンロード状況を監視する
     */
    private final Observer mObserver = new Observer(){

        // Receives download-service notifications for the item under preparation. It opens the
        // content when the download is ready, reports failures, and moves the progress bar.
        @Override
        public void update(Observable observable, Object data) {

            ObserverNotificationInfo info = (ObserverNotificationInfo)data;
            DownloadingInfo infoDown = info.mDownloadingInfo;
            synchronized(EndFunction.this){
                // Once a handler request has cleared mStreamInfo, late notifications for the old
                // item fail this test and are ignored.
                if( mStreamInfo != null && mStreamInfo.mContentID.equals(infoDown.mContentsId) ) {

                  String contentId = mStreamInfo.mContentID;
                  
                  // In streaming mode the content opens on DOWNLOAD_FINISH_FILE with response 0.
                  // In download mode it waits for DOWNLOADED with response 0 below.
                  if(mUseStreaming&& 
                      (infoDown.mNotifyType == DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) && 
                      (infoDown.mResponse == 0)) {
                      // If checkAlreadyInfoDownload returns false, the observer stays registered
                      // and waits for a later notification.
                      if (mDownloadManager.checkAlreadyInfoDownload(mStreamInfo)){
                          mDownloadServiceManager.deleteObserver(this);
                          mHandler.requestLoadContent(mStreamInfo.mContentID);
                      }
                  }else if(!mUseStreaming &&
                      (infoDown.mNotifyType == DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) && 
                      (infoDown.mResponse == 0)) {
                      mDownloadServiceManager.deleteObserver(this);
                      mHandler.requestLoadContent(mStreamInfo.mContentID);
                  } else if((infoDown.mNotifyType == DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) && 
                      (infoDown.mResponse == -11)) {
                    // 「強制的にダウンロードを中断しました。通信復帰の際に再開します。」
                    mDownloadServiceManager.deleteObserver(this);
                    // Response -11 is matched before the general non-zero branch below, so it gets
                    // this specific message instead of the response-code dialog.
                    mHandler.requestErrorStopAfterPrepareWithMessage(mContext.getString(R.string.suspend_download_will_retry_when_upconnoction));
                  } else if((infoDown.mNotifyType == DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) && (infoDown.mResponse != 0)) {
                      // Every failure branch removes the observer before reporting, so one failure
                      // produces one error.
                      mDownloadServiceManager.deleteObserver(this);
                      mHandler.requestErrorStopAfterPrepareWithResponse(infoDown.mResponse);
                  } else if(
                      (infoDown.mNotifyType == DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADING) && 
                      !mUseStreaming &&  mProgressDialog.isShowing() && infoDown.mProgress != 0) {                      
                      // The bar moves only in download mode and while it is visible. A reported
                      // progress of 0 is skipped, so the previous value stays.
                      mProgressDialog.setProgress(infoDown.mProgress);
                  }
                }     
            }
            

        }
        
    };
    
    /**
     * Creates the spinner-style, non-cancelable dialog only when none exists; an existing dialog
     * is reused whatever its style.
     */
    private void createProgressDlg(){
        
        if(mProgressDialog == null){
            mProgressDialog = MGDialogManager.createProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
        }
    
    }
    
    private final View.OnClickListener mNextOnClickListener =new View.OnClickListener() {
        public void onClick(View view) {
            
            // The loading spinner is shown only when online. Offline, the lookup still runs and
            // ends in a toast or an error message.
            if (!MGConnectionManager.getOfflineStatus()) {
                createProgressDlg();
                mProgressDialog.setMessage(mContext.getString(R.string.now_loading));
                if (!mProgressDialog.isShowing() && checkActivityEffectiveness() == true) {
                    mProgressDialog.show();
                    MGDialogManager.setDialogDefaultSize(mContext, mProgressDialog.getWindow());
                }
            }
            
            // While authentication is running, the lookup is put off; mAuthObserver calls this
            // listener again once AUTH_RESULT arrives.
            if(mNetworkConnection.isDoAuth()){
                mNetworkConnection.addObserver(mAuthObserver);
            }else{
                // The placeholder "next" (any letter case) means the id must first be fetched by
                // NextContentTask, which then starts EndFunctionPrepareTask. Any other id is
                // prepared directly.
                if(mEndFunctionDlgInfo.mNextContentId.equalsIgnoreCase("next") ){
                    NextContentTask task = new NextContentTask(
                            mContext, mPurchaseContentsManager, mDatabaseManager, mDeviceId);
                    task.execute(new String[]{mContentsInfo.mContentID});
                    
                    // From here canDismiss returns false until the handler's prepareDoMessage or
                    // one of the task branches clears the flag.
                    mIsPrepareNextVolume = true;
                } else {
                    EndFunctionPrepareTask task = new EndFunctionPrepareTask();
                    task.execute(new String[]{mEndFunctionDlgInfo.mNextContentId});
                    mIsPrepareNextVolume = true;
                }
            }
        }
    };
    
    /**
     * A new Enquete menu is built each time with isFirst false, so its close item ends the viewer.
     * Cancelling it brings back the end dialog.
     */
    private final void onFinishButton() {
        mEnquete = new Enquete(mContext, mRequestInterface, mEnqueteDlgInfo, false);
        mEnquete.setOnCancelListener(mOnCancelShowEndFuncDlg);
        mEnquete.show();
    }
    
    /**
     * Runs when the end dialog is cancelled. The external listener is called even if dismiss() did
     * nothing because canDismiss was false.
     */
    private final void onCancelButton() {
        dismiss();
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(mDlg);
        }
    }
    
    /**
     * The host is asked to finish the viewer even if dismiss() did nothing.
     */
    private final void onCloseButton() {
        dismiss();
        if (mRequestInterface != null) {
            mRequestInterface.finishViewer();
        }
    }
    
    /**
     * 指定したメッセージをキューから削除する
     */
    private synchronized void killMessage(int what) {
        if (mHandler.hasMessages(what)) {
            mHandler.removeMessages(what);
        }
    }
    
    /**
     * Returns to the end dialog after an error dialog, an Enquete cancel or a user cancel.
     */
    private void showDlg(){
        if(mDlg != null){
            if(checkActivityEffectiveness() == true){
                mDlg.show();
            }
        }
    }
    
    /**
     * Attached to the Enquete menu and to the handler's message dialog, so cancelling either one
     * shows the end dialog again.
     */
    private final OnCancelListener mOnCancelShowEndFuncDlg =new OnCancelListener(){
        @Override
        public void onCancel(DialogInterface dialog) {
            showDlg();
        }
    };
    
    /**
     * The OK button of the handler's message dialog; the connection-error listener also calls it
     * to get back to the end dialog.
     */
    private final OnClickListener mOnClickShowEndFuncDlg =new OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showDlg();
        }
    };
    /**
     * Single-button variant that also just shows the end dialog again.
     */
    private final SingleBtnAlertDlgListener mOnSingleClickShowEndFuncDlg = new SingleBtnAlertDlgListener(){

        @Override
        public void OnClick() {
          showDlg();
        }};
    
    /**
     * Created with Handler's no-argument constructor during field initialization, so it is bound
     * to the Looper of the thread that constructs EndFunction, and every case runs on that thread.
     */
    private final EndFunctionHandler mHandler = new EndFunctionHandler();
    /**
     * Tells the host that opening is starting. A progressively downloading item is loaded at once;
     * otherwise StoreUtils is asked to start the download, with mSelectOnConnectionNotify and
     * mStartDownloadResultListener passed in for its callbacks. A true return loads the content
     * right away.
     */
    private void startViewer(MGOnlineContentsListItem item, boolean isStreaming){
        mRequestInterface.prepareOpenContent();
        MGTaskManager.ConnectionNotifyListener listener = mSelectOnConnectionNotify;
        boolean isProgress = item.isProgressiveDownloading();
        if(isProgress){
            mHandler.requestLoadContent(item.mContentID);
        }else{
            boolean isProgressiveType = MGPurchaseContentsManager.isProgressiveDownloadContents(item.mContentID);
            // Only one of the two calls runs, chosen by isStreaming. Both pass the same argument
            // list, including isStreaming itself.
            if (   (!isStreaming && StoreUtils.startContentsDownload(
                            mContext,
                            item,
                            mPurchaseContentsManager,
                            mDatabaseManager,
                            mSyncManager,
                            listener,
                            isStreaming,
                            isProgressiveType,
                            false,
                            false,
                            mFileManager,
                            mStartDownloadResultListener,
                            true,
                            true,
                            true,
                            false,
                            null ))
                || (isStreaming &&
                        StoreUtils.startContentsDownload(
                                mContext,
                                item,
                                mPurchaseContentsManager,
                                mDatabaseManager,
                                mSyncManager,
                                listener,
                                isStreaming,
                                isProgressiveType,
                                false,
                                false,
                                mFileManager,
                                mStartDownloadResultListener,
                                true,
                                true,
                                true,
                                false,
                                null ) ) ) {
    
                mHandler.requestLoadContent(item.mContentID);
            }
        }
    }
    
    
    /**
     * スタートリスナー
     */
    private final StartDownloadResultListener mStartDownloadResultListener = new StartDownloadResultListener(){

      @Override
      public void onStartDownlaodResult(
          int result,
          MGOnlineContentsListItem item) {
        
        if(2 == result) {
            mHandler.requestCancelStopAfterPrepare();
        }else if(1 == result) {
            mHandler.requestLoadContent(item.mContentID);
        }else if (result == 0){

          // The progress dialog is not touched if the activity is finishing.
          if(!checkActivityEffectiveness()){
            return;
          }
          
          createProgressDlg();
          // Streaming keeps the spinner and shows a preparing message. Downloading replaces it
          // with a new horizontal 0-100 bar that mObserver fills, whose button cancels through
          // cancelOnProg.
          if(mUseStreaming){
              mProgressDialog.setMessage(mContext.getString(R.string.end_function_prepare_streaming));
          }else{
              mProgressDialog.dismiss();
              mProgressDialog = MGDialogManager.createProgressDialog(mContext);
              
              mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
              mProgressDialog.setMax(100);
              mProgressDialog.setProgress(0);
              mProgressDialog.setMessage(mContext.getString(R.string.end_function_prepare_downloading));
              mProgressDialog.setButton(
                      mContext.getString(R.string.end_function_cancel), 
                      mProgOnCancelClickLineter
                      );
          }
          
            if (!mProgressDialog.isShowing()) {
              mProgressDialog.show();
              MGDialogManager.setDialogDefaultSize(mContext, mProgressDialog.getWindow());
            }
         
          // Only now is it made cancelable, so pressing back during preparation also runs
          // cancelOnProg.
          mProgressDialog.setCancelable(true);
          mProgressDialog.setOnCancelListener(mProgOnCancelListener);
          // Registered last; from here mObserver drives the bar and finishes or fails the load.
          mDownloadServiceManager.addObserver(mObserver);
        }
      } // onStartDownlaodResult()
    };
        
    /**
     * ダウンロード中のキャンセルリスナー
     */
    DialogInterface.OnCancelListener mProgOnCancelListener = new DialogInterface.OnCancelListener() {
     
      @Override
      public void onCancel(DialogInterface dialog) {
        cancelOnProg();
      }
    };
    
    /**
     * The progress dialog's cancel button; it leads to cancelOnProg like the cancel event.
     */
    DialogInterface.OnClickListener mProgOnCancelClickLineter = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        cancelOnProg();
      }
    };
    
    /**
     * Receives the result of the order check started in onResume.
     */
    private final MGTaskManager.ConnectionNotifyListener mCheckoutOnConnectionNotify = 
        new MGTaskManager.ConnectionNotifyListener() {
        
        @Override
        public boolean OnConnectionNotify(
                int com_type, 
                int response, 
                String contentsId) {
            
            Log.i("PUBLIS","EndFunctionDlg.OnConnectionNotify()");
            synchronized (EndFunction.this) {
                // A -7 response or a deferred cancel takes precedence over all other handling.
                if(checkAndDoCancel(response) == true){
                  Log.e("PUBLIS","EndFunctionDlg mCheckoutOnConnectionNotify.OnConnectionNotify() Cancel");
                }else if(com_type == 0 &&
                      contentsId != null &&
                      mStreamInfo != null &&
                      mStreamInfo.mContentID.equals(contentsId)) {
                    // Responses -6 and 5 both show the purchase-failed message; any other non-zero
                    // code shows the response-code dialog.
                    if (response == -6 ||
                        response == 5){
                        mHandler.requestErrorStopAfterPrepareWithMessage(mContext.getString(R.string.end_function_purchase_fail));
                        Log.e("PUBLIS","EndFunctionDlg.OnConnectionNotify() Fail");
                  }else if (response != 0){
                      mHandler.requestErrorStopAfterPrepareWithResponse(response);
                  } else{
                        // Success carries on as if a download had started with result 0: the
                        // progress dialog is shown and mObserver is registered.
                        mStartDownloadResultListener.onStartDownlaodResult(
                            0,
                            mStreamInfo);
                        Log.i("PUBLIS","EndFunctionDlg.OnConnectionNotify() done");
                    }
                }
            }
            // Returns false however the notification was handled.
            return false;
        }
    };
    
    /**
     * 開くアイテム選択時の処理
     */
    private final MGTaskManager.ConnectionNotifyListener mSelectOnConnectionNotify = 
        new MGTaskManager.ConnectionNotifyListener() {
        
        // Acts only on responses for the item under preparation. It returns true when it handled a
        // cancel or an error, and false for success or for another item. On error it stops
        // observing before reporting.
        @Override
        public boolean OnConnectionNotify(int com_type, int response, String contetsID) {
            
            boolean ret = false;
            synchronized(EndFunction.this){
                if( mStreamInfo != null && mStreamInfo.mContentID.equals(contetsID)) {
                    if(checkAndDoCancel(response) == true){
                      ret = true;
                      Log.e("PUBLIS","EndFunctionDlg mSelectOnConnectionNotify.OnConnectionNotify() Cancel");
                    }else if(response != 0) {
                      mDownloadServiceManager.deleteObserver(mObserver);
                      mHandler.requestErrorStopAfterPrepareWithResponse(response);
                      ret = true;
                    }
                }
            }
            
            return ret;  
        }
    };

    /**
     * エラーメッセージをトーストで表示する
     */
    private void showErrorToastMessage(String message) {
        // Shown as a long toast, with no dialog and no handler message.
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * 読み込み・エラー処理のメッセージハンドラ
     */
    private final class EndFunctionHandler extends Handler {
        
        /**
         * Message codes. generateMessage removes pending messages with the same code before
         * sending, so a newer request of one type replaces an older one still queued.
         */
        private final int LOAD_CONTENT = 1;
        private final int LOAD_ERROR_FORCE_STOP = 2;
        private final int LOAD_ERROR_STOP = 3;
        private final int LOAD_ERROR_NOTIFY_FORCE_STOP = 4;
        private final int LOAD_ERROR_STOP_AFTER_PREPARE = 5;
        private final int LOAD_ERROR_STOP_AFTER_PREPARE_WITH_MESSAGE = 6;
        private final int LOAD_ERROR_STOP_WITH_MESSAGE = 7;
        private final int LOAD_CANCEL_STOP_AFTER_PREPARE = 8;
        private final int LOAD_ERROR_STOP_AFTER_PREPARE_WITH_RESPONSE = 9;
        private Toast mToast = null;
        
        @Override
        public void handleMessage(Message msg) {
            
            if (msg == null) {
                return;
            }
            
            // The finally block also drops any copies of this code queued while the message was
            // being handled.
            try {
                switch (msg.what) {
                case LOAD_CONTENT:
                {
                    // prepareDoMessage must run before dismiss, because it clears
                    // mIsPrepareNextVolume, which would otherwise keep canDismiss false and leave
                    // the end dialog open.
                    prepareDoMessage();
                    dismiss();
                    if(msg.obj != null && msg.obj instanceof String){
                        String item = (String)msg.obj;
                        // 開く処理
                        Bundle viewerArg = new Bundle();
                        viewerArg.putBoolean("IsStreaming", mUseStreaming);
                        // START_POS carries mStartPos, which stays -1 unless the caller set it.
                        viewerArg.putInt("START_POS", mEndFunctionDlgInfo.mStartPos);
                        viewerArg.putString("START_INDEX", mEndFunctionDlgInfo.mStartIndex);

                        mRequestInterface.loadContent(item, viewerArg);
                    }
                    break;
                }
                // Closes the flow's dialogs, then asks the host to finish the viewer.
                case LOAD_ERROR_FORCE_STOP:
                {
                    prepareDoMessage();
                    dismiss();
                    mRequestInterface.finishViewer();
                    break;
                }
                // Only closes the progress and buy dialogs and clears the flag; the end dialog is
                // left as it is.
                case LOAD_ERROR_STOP:
                {
                    prepareDoMessage();
                    break;
                }
                case LOAD_ERROR_NOTIFY_FORCE_STOP:
                {
                    prepareDoMessage();
                  
                  // The button and the cancel action both force-stop. They call handleMessage
                  // directly, so the stop runs at once instead of being queued.
                  SingleBtnAlertDlgListenerWithCancel listener = 
                      new SingleBtnAlertDlgListenerWithCancel(){
                    @Override
                    public void OnClick() {
                        Message msg = new Message();
                        msg.what = LOAD_ERROR_FORCE_STOP;
                        mHandler.handleMessage(msg);
                    }

                    @Override
                    public void onCancel() {
                        OnClick();
                    }
                  };
                  
                  mErrorDlg = null;
                  if(checkActivityEffectiveness() == true){
                      mErrorDlg = MGDialogManager.showSingleBtnAlertDlg(
                        mContext, 
                        mContext.getString(R.string.end_function_error_fail_content_load_confirm),
                        mContext.getString(R.string.reader_ok),
                        true,
                        listener);
                  }
                      
                    // When the activity is finishing, no dialog is shown and the force stop runs
                    // immediately.
                    if(mErrorDlg == null){          
                        listener.onCancel();
                    }
                    if(mErrorDlg != null){
                        WindowUtil.setFullScreen(mErrorDlg.getWindow(), true);
                    }
                    break;
                }
                case LOAD_ERROR_STOP_AFTER_PREPARE:
                {
                    // Undoes the prepareOpenContent call made in startViewer before closing the
                    // progress dialogs.
                    mRequestInterface.cancelPrepareOpenContent();
                    prepareDoMessage();
                    break;
                }
                case LOAD_ERROR_STOP_AFTER_PREPARE_WITH_MESSAGE:
                {
                  // If obj is not a String, nothing happens at all, not even the stop.
                  if(msg.obj instanceof String) {
                    String message = (String) msg.obj;
                    showDialog(message);
                    requestErrorStopAfterPrepare();
                    }
                    break;
                }
                case LOAD_ERROR_STOP_AFTER_PREPARE_WITH_RESPONSE:
                {
                  // The code is read into a final local so the connection-error dialog can be
                  // built with it.
                  final int responseCode = msg.arg1;
                  SingleBtnAlertDlgListener listener = new SingleBtnAlertDlgListener(){
                      @Override
                      public void OnClick() {
                          mOnClickShowEndFuncDlg.onClick(null, 0);
                      }
                  
                  };
                  mErrorDlg = null;
                  if(checkActivityEffectiveness() == true){
                      mErrorDlg = MGDialogManager.showConnectionErrorDlg(
                              mContext, 
                              responseCode,
                              listener);
                  }
                  // Without an error dialog, the listener is called directly, so the user still
                  // returns to the end dialog.
                  if(mErrorDlg == null){          
                      listener.OnClick();
                  }
                  if(mErrorDlg != null){
                      WindowUtil.setFullScreen(mErrorDlg.getWindow(), true);
                  }
                  // Queued rather than run inline, so the host's prepare is cancelled on a later
                  // pass of the message loop.
                  requestErrorStopAfterPrepare();
                  break;
                }
                // Shows the message dialog, then handles LOAD_ERROR_STOP synchronously. Unlike the
                // AFTER_PREPARE cases, cancelPrepareOpenContent is not called.
                case LOAD_ERROR_STOP_WITH_MESSAGE:
                {
                  if(msg.obj instanceof String) {
                      String message = (String) msg.obj;
                      showDialog(message);
                  }
                      
                  Message ms = new Message();
                  ms.what = LOAD_ERROR_STOP;
                  handleMessage(ms);
                  break;
                }
                // Cancelling the previous toast keeps repeated cancels from stacking toasts.
                case LOAD_CANCEL_STOP_AFTER_PREPARE:
                {
                    if(mToast != null){
                        mToast.cancel();
                    }
                      mToast =
                          Toast.makeText(mContext, R.string.user_canceled, Toast.LENGTH_SHORT);
                      if(checkActivityEffectiveness() == true){
                          showDlg();
                          mToast.show();
                      }
                      requestErrorStopAfterPrepare();
                    break;
                }
                }
            } finally {
                killMessage(msg.what);
            }
        }
        
        /**
         * Each dialog is dismissed and nulled only when the activity is alive; otherwise its
         * reference is kept. The preparation flag is cleared in every case.
         */
        private void prepareDoMessage() {
            
            if (mProgressDialog != null) {
                if(checkActivityEffectiveness() == true){
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
            if (mBuyDlg != null) {
                if(checkActivityEffectiveness() == true){
                  mBuyDlg.dismiss();
                    mBuyDlg = null;
                }
            }
            
            mIsPrepareNextVolume = false;
        }

        /**
         * Kept in mErrorDlg so canDismiss stays false while it shows. OK and cancel both lead back
         * to the end dialog.
         */
        private void showDialog(String msg) {

          if(checkActivityEffectiveness() == true){
              mErrorDlg =
                    new AlertDialog.Builder(mContext)
                    .setMessage(msg)
                    .setPositiveButton(R.string.reader_ok, mOnClickShowEndFuncDlg)
                    .setOnCancelListener(mOnCancelShowEndFuncDlg)
                    .setOnKeyListener(new DialogInterface.OnKeyListener(){

                          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                              return MGDialogManager.filterDialogAvailableKeyCode(keyCode);
                          }
                    })
                    .create();
                    MGDialogManager.setDialogDefaultSetting(mErrorDlg);
                    MGDialogManager.registDialog(mErrorDlg,mContext);
                    WindowUtil.setFullScreen(mErrorDlg.getWindow(), true);
                    mErrorDlg.show();
          }
        }
        
        
        /**
         * Clearing mStreamInfo first makes later observer and connection callbacks for the old
         * item fail their id check.
         */
        private void prepareRequest(){
            synchronized(EndFunction.this){
                mStreamInfo = null;
            }
        }
        
        /**
         * Example: two calls made before the loop dispatches deliver only the second content id,
         * because generateMessage removes the first message.
         */
        public void requestLoadContent(String contentId) {
            
        	prepareRequest();
            
            Message msg = new Message();
            msg.what = LOAD_CONTENT;
            msg.obj = contentId;
            generateMessage(msg);
        }
        
        public void requestErrorStopAfterPrepare() {
            
            prepareRequest();
            
            Message msg = new Message();
            msg.what = LOAD_ERROR_STOP_AFTER_PREPARE;
            generateMessage(msg);
        }
        
        public void requestErrorStopAfterPrepareWithMessage(String message) {
            
            prepareRequest();
            
            Message msg = new Message();
            msg.what = LOAD_ERROR_STOP_AFTER_PREPARE_WITH_MESSAGE;
            msg.obj = message;
            generateMessage(msg);
        }
        
        public void requestErrorStopWithMessage(String message) {
          
          prepareRequest();
          
          Message msg = new Message();
          msg.what = LOAD_ERROR_STOP_WITH_MESSAGE;
          msg.obj = message;
          generateMessage(msg);
        }
        
        public void requestCancelStopAfterPrepare() {
          
          prepareRequest();
          Message msg = new Message();
          msg.what = LOAD_CANCEL_STOP_AFTER_PREPARE;
          generateMessage(msg);
        }
        
      public void requestErrorStopAfterPrepareWithResponse(int response) {

        prepareRequest();

        Message msg = new Message();
        msg.what = LOAD_ERROR_STOP_AFTER_PREPARE_WITH_RESPONSE;
        msg.arg1 = response;
        generateMessage(msg);
      }
        
        /**
         * Removes any pending message with the same code, then sends the new one.
         */
        private void generateMessage(Message msg) {
            
            killMessage(msg.what);
            sendMessage(msg);
        }
    }
    
    /**
     * 次の巻を探すメインスレッド
     */
    private class EndFunctionPrepareTask extends AsyncTask<String, Long, Long> {

        /**
         * Outcome codes that doInBackground returns to onPostExecute.
         */
        private final long RESULT_FAIL = -1;
        private final long RESULT_DONE_DOWNLOADED = 0;
        private final long RESULT_DONE_DOWNLOADING = 1;
        private final long RESULT_DONE_PURCHASE = 2;

        private MGOnlineContentsListItem mResultItem = null;
        
        @Override
        protected Long doInBackground(String... params) {
            
            if (params.length == 0) {
                return RESULT_FAIL;
            }
            
            String contentId = params[0];
            // Runs off the main thread. The item is rejected when it is null, not available
            // according to StoreUtils, or locked according to StoreConfig.
            MGOnlineContentsListItem item = mPurchaseContentsManager.getContentsListItemByContentIDFromServerIfNecessary(contentId);
            if( item == null || !StoreUtils.isStoreListContentAvailable(item) || StoreConfig.isLockedContents(item)){
                return RESULT_FAIL;
            }
            
            if(item != null && item.mContentID != null &&
              contentId.equals(item.mContentID)){
                // The checks run in order: downloaded, then purchased, then not purchased.
                // Example: an item both purchased and downloaded returns DONE_DOWNLOADED.
                if(item.isContentsDownloaded()) {
                    mResultItem = item;
                    return RESULT_DONE_DOWNLOADED;
                }
                if(item.isPurchased()){
                    mResultItem = item;
                    return RESULT_DONE_DOWNLOADING;
                }
                if(!item.isPurchased()) {
                    mResultItem = item;
                    return RESULT_DONE_PURCHASE;
                }
            }
            // Reached only when the returned item's id is null or differs from the requested id.
            return RESULT_FAIL;
        }
        
        @Override
        protected void onPostExecute(Long result) {
            
            synchronized(EndFunction.this){
                // Published as the item under preparation before startViewer, so the callbacks it
                // triggers match its id. On failure it becomes null.
                mStreamInfo = mResultItem;
                // Downloaded and purchased items take the same startViewer call in both modes;
                // only the streaming case logs.
                if (result == RESULT_DONE_DOWNLOADED) {
                    startViewer(mResultItem, mUseStreaming);
                } else if (result == RESULT_DONE_DOWNLOADING && mUseStreaming) {
                    Log.i("PUBLIS","EndFunctionDlg.onPostExecute() Streaming");
                    startViewer(mResultItem, mUseStreaming);
                } else if (result == RESULT_DONE_DOWNLOADING && !mUseStreaming) {
                    startViewer(mResultItem, mUseStreaming);
                } else if (result == RESULT_DONE_PURCHASE) {
                    // This branch sends no handler message, so it clears the flag itself.
                    mIsPrepareNextVolume = false;
                    if (MGConnectionManager.getOfflineStatus()) {
                        showErrorToastMessage(mContext.getString(R.string.network_connection_error_when_buy_and_download_contents));
                    } else {
                        if(mProgressDialog != null){
                          mProgressDialog.dismiss();
                        }
                        ////////////////////////////////////////////////////
                        // ブラウザ起動
                        Intent browserIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(SLIM_CONFIG.STORE_DETAIL_PAGE_URL + mResultItem.mContentID));
                        mContext.startActivity(browserIntent);
                    }
                }else{
                    // Covers RESULT_FAIL; the message dialog appears and the progress dialogs
                    // close.
                    mHandler.requestErrorStopWithMessage(mContext.getString(R.string.end_function_error_fail_content_load));
                }
            }
        }
    }
    
    /**
     * Public and static so it can be used elsewhere. It finds the id following a content id and
     * leaves it in mNextId; subclasses act on the result in onPostExecute.
     */
    public static class NextContentTaskBase extends AsyncTask<String, Void, Long>{
        
        public static final long RESULT_FAIL = -1;
        public static final long RESULT_SUCCESS = 0;
        public static final long RESULT_SUCCESS_TOBECONTINUED = 1;
        public static final long RESULT_OFFLINE_PURCHASED_NO_DOWNLOADED = 2;
        public static final long RESULT_OFFLINE_NO_PURCHASED_NO_DOWNLOADED = 3;
        public static final long RESULT_DONE_DOWNLOADED = 4;
        public static final long RESULT_PROGRESSIVE_DOWNLOADING = 5;
        
        protected String mNextId = null;
        protected final Context mContext;
        protected final MGPurchaseContentsManager mPurchaseContentsManager;
        
        private final String mDevideId;
        private MGDatabaseManager mDatabaseManager;
        
        public NextContentTaskBase(
                Context c,
                MGPurchaseContentsManager purchaseContentsManager,
                MGDatabaseManager databaseManager,
                String deviceId) {
            
            mContext = c;
            mPurchaseContentsManager = purchaseContentsManager;
            mDatabaseManager = databaseManager;
            mDevideId = deviceId;
        }
        
        @Override
        protected Long doInBackground(String... params) {
         
            if (params.length == 0) {
                return RESULT_FAIL;
            }

            Long result = RESULT_FAIL;
            String contentId = params[0];

            // Online, the server is asked. Offline, the stored SUBSEQUENTID and the local purchase
            // and download state are used.
            if (!MGConnectionManager.getOfflineStatus()) {
                // サーバにcontentidで問い合わせて、次のcontentidを取得する
                MGResponse ret = MGConnectionManager.connectGetNextContentId(mContext, contentId, mDevideId);
                if (ret != null) {
                    
                    // Code 0 means the body holds the next id, and -1 gives
                    // RESULT_SUCCESS_TOBECONTINUED. Any other code, or a null response, leaves
                    // RESULT_FAIL.
                    int retcode = MGConnectionManager.getResponseStateByCode(ret.code);

                    if (retcode == 0) {
                        // The body bytes are decoded with the platform default charset.
                        String nextId = new String(ret.body);
                        MGOnlineContentsListItem item =
                                mPurchaseContentsManager.getContentsListItemByContentIDFromServerIfNecessary(nextId);
                        // Success only when the item exists, is available and is not locked;
                        // otherwise the result stays RESULT_FAIL and mNextId stays null.
                        if(item != null &&
                            StoreUtils.isStoreListContentAvailable(item) && 
                            (!StoreConfig.isLockedContents(item))){
                             
                            Log.i("PUBLIS", "Next = " + nextId);
                            mNextId = nextId;
                          result = RESULT_SUCCESS;
                        }
                    } else if (retcode == -1) {
                      result = RESULT_SUCCESS_TOBECONTINUED;
                    }
                }
            } else {
                // May be null when nothing is stored, in which case the lookup below yields no
                // purchased item.
                mNextId = mDatabaseManager.getContentsListString(contentId,
                        "SUBSEQUENTID");
                MGOnlineContentsListItem item =
                          mPurchaseContentsManager.getContentsListItemByContentIDFromServerIfNecessary(mNextId);
                // Examples: purchased and progressive gives 5; purchased, not progressive but
                // downloaded gives 4; purchased with neither gives 2; not purchased or missing
                // gives 3.
                if( item != null && item.isPurchased() ) {
                    result = item.isProgressiveDownloading() ? 
                    		RESULT_PROGRESSIVE_DOWNLOADING : 
                    	(item.isContentsDownloaded() ?
                            RESULT_DONE_DOWNLOADED :
                            RESULT_OFFLINE_PURCHASED_NO_DOWNLOADED);
                } else {
                    result = RESULT_OFFLINE_NO_PURCHASED_NO_DOWNLOADED;
                }
            }
            return result;
        }
    }
    
    /**
     * 次の巻を探すメインスレッド
     */
    private class NextContentTask extends NextContentTaskBase {
        
        public NextContentTask(
                Context c,
                MGPurchaseContentsManager purchaseContentsManager,
                MGDatabaseManager databaseManager,
                String deviceId) {
            
            super(c, purchaseContentsManager, databaseManager, deviceId);
        }
        
        @Override
        protected void onPostExecute(Long ret) {
            
            // These three results go through EndFunctionPrepareTask, which checks the item again,
            // and the preparation flag stays set.
            if (ret == RESULT_SUCCESS || ret == RESULT_DONE_DOWNLOADED ||
          	      ret == RESULT_PROGRESSIVE_DOWNLOADING) {
                EndFunctionPrepareTask task = new EndFunctionPrepareTask();
                task.execute(new String[] { mNextId });
            } else if (ret == RESULT_OFFLINE_PURCHASED_NO_DOWNLOADED || ret == RESULT_OFFLINE_NO_PURCHASED_NO_DOWNLOADED) {
              
                // No handler message follows this toast, so the flag is cleared here.
                showErrorToastMessage(mContext.getString(R.string.network_connection_error_when_buy_and_download_contents));
                mIsPrepareNextVolume = false;
            } else if (ret == RESULT_SUCCESS_TOBECONTINUED){
              // Shows the to-be-continued message instead of the generic load-failure text.
              mHandler.requestErrorStopWithMessage(mContext.getString(R.string.end_function_tobecontinued));
            } else {
              mHandler.requestErrorStopWithMessage(mContext.getString(R.string.end_function_error_fail_content_load));
            }
        }
    }
    
    /**
     * 必要なデータを設定する<br>
     * Enquete.<b><font color="#FF0000">initDialog()</font></b>に依存
     */
    public static class EnqueteDlgInfo {
        
        /**
         * When either URL is non-null, the end dialog gets its finish item and the Enquete menu
         * gets its own item for that URL.
         */
        public String mEnqueteUrl = null;
        public String mMailUrl = null;
        public String mTwitterMessage = null;
    }
    
    /**
     * 必要なデータを設定する
     */
    public static class EndFunctionDlgInfo {

        /**
         * A concrete id, the placeholder "next", or null or empty for no next volume.
         */
        public String mNextContentId = null; // subsequent_id

        /**
         * Passed as START_POS and START_INDEX in the bundle when the next content is opened.
         */
        public int mStartPos = -1;
        public String mStartIndex = null;
    }
    
    /**
     * アンケートダイアログ
     */
    public static final class Enquete{
        
        private final Dialog mDlg;
        private final Context mContext;
        private final EnqueteDlgInfo mEnqDlgInfo; 
        /**
         * Chooses the close item's label, and whether closing also finishes the viewer.
         */
        private final boolean mIsFirst;
        
        private final RequestInterface mRequestInterface;
        
        public Enquete(
                Context context,
                RequestInterface requestInterface,
                EnqueteDlgInfo enqInfo, boolean isFirst) {
            
            mContext = context;
            mEnqDlgInfo = enqInfo;
            mIsFirst = isFirst;
            mRequestInterface = requestInterface;
            
            // Built in the constructor, so mDlg is never null afterwards.
            mDlg = initDialog();

            MGDialogManager.setDialogDefaultSetting(mDlg);
            WindowUtil.setFullScreen(mDlg.getWindow(), true);

        }
        
        /**
         * Ids are given in the same order as the labels are added, so the clicked index equals an
         * item's id. Example: with only a mail URL, mail gets 0 and close gets 1.
         */
        private Dialog initDialog() {
            
            String strClose;
            if (mIsFirst) {
                strClose = mContext.getString(R.string.enquete_close_start);
            } else {
                strClose = mContext.getString(R.string.enquete_close_finish);
            }
            
            final ArrayList<EnquateDlgItem> itemList = new ArrayList<EnquateDlgItem>();
            
            // 表示するダイアログ文字列と選択肢作成
            ArrayList<String> dialogStr = new ArrayList<String>();
            int id = 0;
            
            // アンケートに答える
            if (mEnqDlgInfo.mEnqueteUrl != null) {
                dialogStr.add(mContext.getString(R.string.enquete_answer_enquete));
                EnquateDlgItem item =
                        new EnquateDlgItem(id++,
                                EnquateDlgItem.ItemType.ENQUETE,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        onEnqueteButton();
                                    }
                                });
                itemList.add(item);
            }
            
            // ファンメール
            if (mEnqDlgInfo.mMailUrl != null) {
                dialogStr.add(mContext.getString(R.string.enquete_send_fan_mail));
                EnquateDlgItem item =
                        new EnquateDlgItem(id++,
                                EnquateDlgItem.ItemType.MAIL,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        onMailButton();
                                    }
                                });
                itemList.add(item);
            }
            
            dialogStr.add(strClose);
            EnquateDlgItem item = new EnquateDlgItem(id++,
                                                     EnquateDlgItem.ItemType.CLOSE,
                                                     new DialogInterface.OnClickListener() {
                                                         public void onClick(DialogInterface dialog, int which) {
                                                             onCloseButton();
                                                         }
                                                     });
            itemList.add(item);
            
            Dialog dlg =
                    new AlertDialog.Builder(mContext)
                    .setTitle(R.string.end_function_dialog_title)
                    .setItems(dialogStr.toArray(new String[0]),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Runs the first item whose id equals which and stops there.
                                    for (EnquateDlgItem item : itemList) {
                                        if (item.checkAndOnClickItem(which)) {
                                            break;
                                        }
                                    }
                                }
                            })
                    .setOnKeyListener(new DialogInterface.OnKeyListener(){

                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return MGDialogManager.filterDialogAvailableKeyCode(keyCode);
                        }
                            
                    })
                    .create();
            // Registered with the context here; no cancel listener is set until
            // setOnCancelListener is called.
            MGDialogManager.registDialog(dlg,mContext);
            
            return dlg;
        }
        
        public void setOnCancelListener(OnCancelListener listener) {
            mDlg.setOnCancelListener(listener);
        }
        
        public void show() {
          if (mDlg != null) {
            if (checkActivityEffectiveness() == true) {
              mDlg.show();
              MGDialogManager.setDialogDefaultSize(mContext, mDlg.getWindow());
            }
          }
        }
        
        public void dismiss() {
          if (mDlg != null) {
            if (checkActivityEffectiveness() == true) {
              mDlg.dismiss();
            }
          }
        }
        
        /**
         * Always true, so the menu never holds the end dialog open.
         */
        public boolean canDismiss() {
            return true;
        }
        
        public boolean isShowing() {
            return (mDlg == null) ? false : mDlg.isShowing();
        }
        
        /**
         * Shows the menu again after a resume if it is hidden.
         */
        public void onResume() {
            if(!isShowing()){
                this.show();
            }
        }
        
        /**
         * アンケートに答える
         */
        private void onEnqueteButton() {
            
            // The host's browser is tried first; when there is no host, or startBrowser returns
            // false, BrowserStarter opens the URL full screen without header and footer.
            if (mRequestInterface == null || !mRequestInterface.startBrowser(mEnqDlgInfo.mEnqueteUrl)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("fullscreen", true);
                BrowserStarter.startBrowser(
                        mContext,
                        mEnqDlgInfo.mEnqueteUrl,
                        BrowserStarter.BrowserType.WITHOUT_HEADER_FOOTER,
                        bundle);
            }
        }
        
        /**
         * ファンメール
         */
        private void onMailButton() {
            
            // Same host-first, BrowserStarter-fallback order as the Enquete item.
            if (mRequestInterface == null || !mRequestInterface.startBrowser(mEnqDlgInfo.mMailUrl)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("fullscreen", true);
                BrowserStarter.startBrowser(
                        mContext,
                        mEnqDlgInfo.mMailUrl,
                        BrowserStarter.BrowserType.WITHOUT_HEADER_FOOTER,
                        bundle);
            }
        }
        
        /**
         * With isFirst true it only closes the menu; otherwise it also asks the host to finish the
         * viewer.
         */
        private void onCloseButton() {
            dismiss();
            if (!mIsFirst) {
                if (mRequestInterface != null) {
                    mRequestInterface.finishViewer();
                }
            }
        }
        
        private static class EnquateDlgItem {
            
            private final int mId;
            private final DialogInterface.OnClickListener mListener;
            
            public EnquateDlgItem(int id,
                    ItemType type,
                    DialogInterface.OnClickListener listener) {
                mId = id;
                mListener = listener;
            }
            
            /**
             * Runs the listener with a null dialog and returns true only when id equals this
             * item's id.
             */
            public boolean checkAndOnClickItem(int id) {
                if (id != mId) {
                    return false;
                }
                mListener.onClick(null, id);
                return true;
            }
            
            /*package*/ enum ItemType {
                ENQUETE, MAIL, TWITTER, CLOSE
            }
        }
        
        /**
         * Same Activity cast as the outer class's check, so the Enquete context must also be an
         * Activity.
         */
        private boolean checkActivityEffectiveness(){
          return !((Activity)mContext).isFinishing();
        }
    }
    
    
    /**
     * Requestを実現するインターフェイス
     */
    public static interface RequestInterface{
        /**
         * The bundle carries IsStreaming, START_POS and START_INDEX.
         */
        public void loadContent(String contentId, Bundle bundle);
        /**
         * Called by LOAD_ERROR_STOP_AFTER_PREPARE to undo prepareOpenContent.
         */
        public void cancelPrepareOpenContent();
        public void finishViewer();
        /**
         * Returning false makes the Enquete menu fall back to BrowserStarter.
         */
        public boolean startBrowser(String url);
        /**
         * Called by startViewer before a download is started or content is loaded.
         */
        public void prepareOpenContent();
    }
    
}
