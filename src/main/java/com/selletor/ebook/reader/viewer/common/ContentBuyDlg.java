/*
 * Runs a pay-or-download step for one content item inside a viewer: either a confirmation dialog
 * that shows the item's price, or, in direct mode, a spinner that starts the download as soon as
 * it is shown. Once confirmed, and after waiting for any network authentication, the item goes to
 * StoreUtils.startContentsDownload, whose result listener, connection listeners and a download
 * Observer decide between loading, cancelling and failing. Every outcome is posted to one Handler,
 * which dismisses the spinner and calls RequestInterface to load the content or finish the viewer.
 * That handler then sets mContentId to null, so listeners that compare against it stop reacting.
 * onResume picks up a pending purchase order and checks it through the same listeners.
 */
package com.selletor.ebook.reader.viewer.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.store.StoreUtils;
import com.selletor.ebook.reader.sync.SyncManager;

import java.util.Observable;
import java.util.Observer;

public class ContentBuyDlg {

    /**
     * Callbacks into the hosting viewer: prepareOpenContent is called before a download starts,
     * loadContent receives the content id plus a Bundle holding "IsStreaming", and finishViewer is
     * called on every error and cancel path.
     */
    public interface RequestInterface {
        public void prepareOpenContent();

        public void cancelPrepareOpenContent();

        public void loadContent(String contentId, Bundle args);

        public void finishViewer();
    }

    /**
     * Chooses what the constructor builds (price confirmation versus spinner) and whether show()
     * queues REQUEST_START_DOWNLOAD.
     */
    private final boolean mDirectDownload;

    /**
     * Must be an Activity, because checkActivityEffectiveness casts it; any other Context throws
     * ClassCastException on the first show, dismiss or handler message.
     */
    private final Context mContext;
    private final MGPurchaseContentsManager mPurchaseContentsManager;
    private final boolean mIsStreaming;
    private final NetworkConnection mNetworkConnection;
    /**
     * The dialog that show() and dismiss() act on, either the price confirmation or the same
     * object as mProgressDialog; it stays null when the item is not found or direct mode starts
     * offline, and then show() does nothing.
     */
    private Dialog mDlg;

    private final MGDownloadManager mDownloadManager;
    private final MGFileManager mFileManager;
    private final MGDownloadServiceManager mDownloadServiceManager;
    private final MGDatabaseManager mDatabaseManager;
    private final SyncManager mSyncManager;

    private final RequestInterface mRequestInterface;

    /**
     * One spinner reused through authentication, loading and downloading; the confirmation path
     * creates it lazily when the constructor did not.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Compared with the ids carried by download and connection notifications; once the handler
     * nulls it, every comparison fails and late notifications are dropped.
     */
    private volatile String mContentId;

    public ContentBuyDlg(Context context, String contentId, boolean isStreaming,
            MGPurchaseContentsManager purchaseContentsManager,
            MGDownloadManager downloadManager,
            MGDownloadServiceManager downloadServiceManager,
            MGFileManager fileManager, MGDatabaseManager databaseManager,
            SyncManager syncManager, NetworkConnection networkConnection,
            RequestInterface requestInterface, boolean directDownload) {

        this.mContext = context;
        this.mPurchaseContentsManager = purchaseContentsManager;
        this.mDownloadManager = downloadManager;
        this.mDownloadServiceManager = downloadServiceManager;
        this.mDatabaseManager = databaseManager;
        this.mFileManager = fileManager;
        this.mSyncManager = syncManager;
        this.mContentId = contentId;
        this.mNetworkConnection = networkConnection;
        this.mIsStreaming = isStreaming;
        this.mRequestInterface = requestInterface;
        this.mDirectDownload = directDownload;

        // Confirmation mode builds the price text from the item's currency code before creating
        // the dialog.
        if (!this.mDirectDownload) {
            MGOnlineContentsListItem item = MGPurchaseContentsManager
                    .getContentsListItemByContentID(contentId);

            if (item != null) {
                String price = "";
                if (0 == item.getCurrency()) {
                    // Integer.valueOf throws NumberFormatException if the stored price is not a
                    // plain integer string.
                    int priceInt = Integer.valueOf(item.getPrice());
                    price = String.format(mContext.getString(R.string.price_format_JPY),
                            priceInt);
                } else if (1 == item.getCurrency()) {
                    Integer price_integer = Integer.valueOf(item.getPrice());
                    // The stored value is in hundredths, so for example a price of "1299" becomes
                    // 12.99 before USD formatting.
                    Float price_float = price_integer / 100.0F;
                    price = String.format(
                            mContext
                                    .getString(R.string.MGV_BOOKLIST_LABEL_FORMAT_PRICE_USD),
                            price_float);
                } else {
                    // Any other currency code shows a masked price instead of failing.
                    price = "***";
                }
                // Only OK starts the purchase flow; the negative button and back-cancel listeners
                // are empty, so those paths just close the dialog.
                mDlg = new AlertDialog.Builder(mContext)
                        .setMessage(
                                String.format(
                                        mContext.getString(R.string.content_buy_dlg_quetion_read_next),
                                        price))
                        .setPositiveButton(
                                mContext.getString(R.string.reader_ok),
                                mBuyConfirmResultOK)
                        .setNegativeButton(
                                mContext.getString(R.string.reader_cancel),
                                mBuyConfirmResultNO)
                        .setOnCancelListener(mBuyConfirmResultCancel).create();
                MGDialogManager.setDialogDefaultSetting(mDlg);
                MGDialogManager.registDialog(mDlg, mContext);
            }
        } else {
            // Direct mode while offline posts an error at once and leaves mDlg null, so show()
            // never queues the download start; the handler shows the error and then finishes the
            // viewer.
            if (MGConnectionManager.getOfflineStatus()) {
                // The string resource id travels as arg1 and is passed on to
                // showConnectionErrorDlg as its code.
                requestError(R.string.contents_downloading_error);
            } else {
                mProgressDialog = MGDialogManager.createProgressDialog(mContext);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mContext.getString(R.string.now_loading));
                // Aliasing the spinner as mDlg lets show() display it before the download is
                // started.
                mDlg = mProgressDialog;
            }
        }
    }

    public void show() {
        if (mDlg != null && checkActivityEffectiveness()) {
            mDlg.show();

            // The hasMessages check stops a repeated show() from queuing a second start while one
            // is still pending.
            if (mDirectDownload && (!mHandler.hasMessages(REQUEST_START_DOWNLOAD))) {
                mHandler.sendEmptyMessage(REQUEST_START_DOWNLOAD);
            }
        }
    }

    public void dismiss() {
        if (mDlg != null && checkActivityEffectiveness()) {
            mDlg.dismiss();
        }
    }

    public boolean isShowing() {
        // Both dialogs are checked because the spinner can be up while mDlg is still the
        // confirmation dialog.
        return (mDlg != null && mDlg.isShowing())
                || (mProgressDialog != null && mProgressDialog.isShowing());
    }

    public void onResume() {
        // Runs when the host resumes, for example after an external purchase screen; the pending
        // order is checked through mCheckoutOnConnectionNotify, which only acts when the order id
        // equals mContentId.
        if (mPurchaseContentsManager.isOrderProcess()) {
            Log.i("PUBLIS", "EndFunctionDlg:onResume():Purchase");
            String contents_id = mPurchaseContentsManager.getOrderContentID();

            mDownloadManager.requestCheckOrder(
                    mPurchaseContentsManager.getOrderContentID(),
                    false, mCheckoutOnConnectionNotify,
                    MGPurchaseContentsManager.isProgressiveDownloadContents(contents_id),
                    false, true, true, null);

            // Clearing the order id after the request means a later resume does not check the same
            // order again.
            mPurchaseContentsManager.clearOrderContentID();
        }
    }

    public boolean isBuying() {
        // Becomes true once a purchase is confirmed or a direct download begins; nothing in this
        // class resets it.
        return mBuying;
    }

    private boolean checkActivityEffectiveness() {
        return !((Activity) mContext).isFinishing();
    }

    /**
     * Notifies the host first, then looks the item up again by mContentId; an unknown item goes
     * straight to the terminal error path.
     */
    private void startContentDownload() {
        mRequestInterface.prepareOpenContent();

        MGOnlineContentsListItem item = MGPurchaseContentsManager
                .getContentsListItemByContentID(mContentId);

        if (item != null) {
            mBuying = true;

            // Download results come back through mStartDownloadResultListener and connection
            // failures through mSelectOnConnectionNotify.
            boolean resumed = StoreUtils.startContentsDownload(mContext, item,
                    mPurchaseContentsManager, mDatabaseManager, mSyncManager,
                    mSelectOnConnectionNotify, mIsStreaming, false, false, false, mFileManager,
                    mStartDownloadResultListener, true, true, true,
                    false, null);

            // A true return means the content can be opened now, so it is loaded without waiting
            // for a download result.
            if (resumed) {
                requestLoadContent();
            }
        } else {
            requestError();
        }
    }

    /**
     * In direct mode mProgressDialog is always set when this runs, because the start message is
     * only queued when the constructor built the spinner.
     */
    private void startDownload() {
        if (checkActivityEffectiveness()) {
            // While authentication is in progress, the spinner is shown and
            // mAuthObserverForDirectDownload re-enters this method once the auth result arrives.
            if (mNetworkConnection.isDoAuth()) {
                mProgressDialog.setMessage(mContext.getString(R.string.now_loading));
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }

                mNetworkConnection.addObserver(mAuthObserverForDirectDownload);
            } else {
                startContentDownload();
            }
        }
    }

    /**
     * The request helpers never act directly: each posts a message so every outcome is handled by
     * mHandler in one place and in posting order.
     */
    private void requestLoadContent() {
        Message msg = new Message();
        msg.what = REQUEST_LOAD_CONTENT;
        mHandler.sendMessage(msg);
    }

    private void requestCancel() {
        Message msg = new Message();
        msg.what = REQUEST_CANCEL;
        mHandler.sendMessage(msg);
    }

    private void requestError(int response) {
        Message msg = new Message();
        msg.what = REQUEST_ERROR_WITH_RESPONSE;
        msg.arg1 = response;
        mHandler.sendMessage(msg);
    }

    private void requestError(String message) {
        Message msg = new Message();
        msg.what = REQUEST_ERROR_WITH_MESSAGE;
        msg.obj = message;
        mHandler.sendMessage(msg);
    }

    private void requestError() {
        Message msg = new Message();
        msg.what = REQUEST_ERROR;
        mHandler.sendMessage(msg);
    }

    /**
     * Set only when the user cancels the download spinner; the connection listeners honour a -7
     * response only after that.
     */
    private volatile boolean mCanceling = false;
    private volatile boolean mBuying = false;

    /**
     * Message codes understood by mHandler; the error variants differ only in what they show
     * before the shared REQUEST_ERROR finish.
     */
    private final int REQUEST_LOAD_CONTENT = 0;
    private final int REQUEST_ERROR = 1;
    private final int REQUEST_ERROR_WITH_MESSAGE = 2;
    private final int REQUEST_CANCEL = 3;
    private final int REQUEST_ERROR_WITH_RESPONSE = 4;
    private final int REQUEST_START_DOWNLOAD = 5;

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that built
     * this object; every message is dropped once the activity is finishing.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            if (checkActivityEffectiveness()) {
                switch (msg.what) {
                    case REQUEST_LOAD_CONTENT:
                        // The spinner is dismissed before handing off, so the viewer is not
                        // covered while it opens the content.
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }

                        if (mRequestInterface != null) {
                            Bundle viewerArg = new Bundle();
                            viewerArg.putBoolean("IsStreaming", mIsStreaming);

                            mRequestInterface
                                    .loadContent(mContentId, viewerArg);
                        }

                        // Nulling the id after loading makes late download or connection
                        // notifications for this item fall through.
                        mContentId = null;
                        break;
                    case REQUEST_ERROR:
                        // The terminal path: the message and response variants, cancel and the
                        // spinner's cancel all end here, and finishViewer closes the viewer.
                        mContentId = null;

                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }

                        if (mRequestInterface != null) {
                            mRequestInterface.finishViewer();
                        }
                        break;
                    case REQUEST_START_DOWNLOAD:
                        startDownload();
                        break;
                    case REQUEST_ERROR_WITH_MESSAGE:
                        // A non-String payload is ignored, which means no error dialog and no
                        // finish.
                        if (msg.obj instanceof String) {
                            String message = (String) msg.obj;

                            MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener = new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                                @Override
                                public void OnClick() {
                                    requestError();
                                }

                                @Override
                                public void onCancel() {
                                    // Dismissing the alert by back or outside touch finishes the
                                    // viewer the same way as pressing OK.
                                    OnClick();
                                }
                            };

                            AlertDialog dlg = MGDialogManager.showSingleBtnAlertDlg(
                                    mContext, message, mContext
                                            .getString(R.string.reader_ok), true, listener);

                            // If the alert could not be shown, the listener runs directly so the
                            // viewer still finishes.
                            if (dlg == null) {
                                listener.onCancel();
                            }
                        }
                        break;
                    case REQUEST_CANCEL:
                        // A short toast is the only notice of a cancel before the shared finish
                        // path.
                        Toast.makeText(mContext, R.string.user_canceled, Toast.LENGTH_SHORT)
                                .show();
                        requestError();
                        break;
                    case REQUEST_ERROR_WITH_RESPONSE:
                        MGDialogManager.SingleBtnAlertDlgListener listener = new MGDialogManager.SingleBtnAlertDlgListener() {
                            @Override
                            public void OnClick() {
                                requestError();
                            }
                        };

                        // The response code in arg1 selects the message of the connection error
                        // dialog; a null dialog again falls back to finishing at once.
                        AlertDialog dlg = MGDialogManager.showConnectionErrorDlg(mContext,
                                msg.arg1, listener);

                        if (dlg == null) {
                            listener.OnClick();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Receives the outcome of StoreUtils.startContentsDownload: status 2 takes the cancel path, 1
     * loads at once, and 0 switches the spinner to the downloading message and waits on mObserver;
     * other values do nothing.
     */
    private final StoreUtils.StartDownloadResultListener mStartDownloadResultListener = new StoreUtils.StartDownloadResultListener() {
        @Override
        public void onStartDownlaodResult(int status, MGOnlineContentsListItem item) {
            if (checkActivityEffectiveness()) {
                if (status == 2) {
                    requestCancel();
                } else if (status == 0) {
                    mProgressDialog.setMessage(mContext
                            .getString(R.string.content_buy_dlg_start_downleading));

                    if (!mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }

                    mDownloadServiceManager.addObserver(mObserver);
                    // The spinner becomes cancelable only after mObserver is registered, so
                    // mDownloadCancel always has an observer to remove.
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.setOnCancelListener(mDownloadCancel);
                } else if (status == 1) {
                    requestLoadContent();
                }
            }
        }
    };

    /**
     * Reports network results for the download started in startContentDownload; only notifications
     * whose obj equals mContentId are considered, and the return value tells the caller whether
     * they were consumed here.
     */
    private final MGTaskManager.ConnectionNotifyListener mSelectOnConnectionNotify = new MGTaskManager.ConnectionNotifyListener() {
        @Override
        public boolean OnConnectionNotify(int com_type, int response,
                String obj) {
            boolean isHandled = false;

            if (mContentId != null && mContentId.equals(obj)) {
                // A -7 response is consumed only after a user cancel; otherwise it is left to the
                // caller and returns false.
                if (response == -7) {
                    if (mCanceling) {
                        requestCancel();
                        isHandled = true;
                    }
                } else {
                    if (response != 0) {
                        // The download observer is removed first so a later download notification
                        // cannot post a second outcome after this error.
                        mDownloadServiceManager.deleteObserver(mObserver);
                        requestError(response);
                        isHandled = true;
                    } else {
                        // A zero response returns false, leaving progress to mObserver.
                        isHandled = false;
                    }
                }
            }

            return isHandled;
        }
    };

    /**
     * Reports the order check started in onResume, for com_type 0 and a matching content id only;
     * it never sets isHandled, so it returns false in every case.
     */
    private final MGTaskManager.ConnectionNotifyListener mCheckoutOnConnectionNotify = new MGTaskManager.ConnectionNotifyListener() {
        @Override
        public boolean OnConnectionNotify(int com_type, int response, String obj) {
            Log.i("PUBLIS", "ContentsBuyDlg.OnConnectionNotify()");
            boolean isHandled = false;

            if (com_type == 0) {
                if (obj != null && mContentId != null && mContentId.equals(obj)) {
                     if (checkActivityEffectiveness()) {
                        if (response == -7) {
                            if (mCanceling) {
                                requestCancel();
                            }
                        } else if (response == -6
                                || response == 5) {
                            requestError(mContext
                                    .getString(R.string.end_function_purchase_fail));
                            Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail");
                        } else if (response != 0) {
                            requestError(response);
                            Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail2");
                        } else {
                            // Confirmation mode may reach here before any spinner exists, so one
                            // is created on demand.
                            if (mProgressDialog == null) {
                                mProgressDialog = MGDialogManager.createProgressDialog(mContext);
                                mProgressDialog.setCancelable(false);
                                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            }
                            mProgressDialog
                                    .setMessage(mContext
                                            .getString(R.string.content_buy_dlg_start_downleading));

                            if (!mProgressDialog.isShowing()) {
                                mProgressDialog.show();
                            }

                            // As with a status 0 start, download completion is then awaited
                            // through mObserver, and the spinner becomes cancelable.
                            mDownloadServiceManager.addObserver(mObserver);
                            mProgressDialog.setCancelable(true);
                            mProgressDialog.setOnCancelListener(mDownloadCancel);
                        }
                    }
                }
            }

            return isHandled;
        }
    };

    private final DialogInterface.OnCancelListener mDownloadCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // The observer is removed before finishing so no load can follow a user cancel.
            mDownloadServiceManager.deleteObserver(mObserver);

            // Marks the cancel so that a -7 response reaching the connection listeners shows the
            // cancel toast instead of being ignored.
            mCanceling = true;

            requestError();
        }
    };

    private final DialogInterface.OnClickListener mBuyConfirmResultNO = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    private final DialogInterface.OnCancelListener mBuyConfirmResultCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
        }
    };

    private final DialogInterface.OnClickListener mBuyConfirmResultOK = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Being offline when OK is pressed goes to the connection error dialog and then the
            // viewer finishes.
            if (MGConnectionManager.getOfflineStatus()) {
                requestError(R.string.contents_downloading_error);
            } else {
                if (checkActivityEffectiveness()) {
                    // Set before authentication or download starts, so isBuying() is true for the
                    // whole wait.
                    mBuying = true;

                    if (mProgressDialog == null) {
                        mProgressDialog = MGDialogManager.createProgressDialog(mContext);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    }
                    mProgressDialog.setMessage(mContext.getString(R.string.now_loading));
                    // The spinner is shown even while authentication is still pending.
                    mProgressDialog.show();

                    if (mNetworkConnection.isDoAuth()) {
                        // mAuthObserverForBuyContent replays this click once the auth result
                        // arrives, so the checks above run again.
                        mNetworkConnection.addObserver(mAuthObserverForBuyContent);
                    } else {
                        startContentDownload();
                    }
                }
            }
        }
    };

    /**
     * Waits for an AUTH_RESULT notification from the network connection during direct download;
     * any other notification leaves it registered.
     */
    private final Observer mAuthObserverForDirectDownload = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;
            if (notificationInfo.mObserverType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                ObserverNotificationInfo.NetworkConnectionInfo connectionInfo = notificationInfo.mNetworkConnectionInfo;
                if (connectionInfo.mNotifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT) {
                    // Removing itself first makes it run once; startDownload then re-registers it
                    // if authentication is still in progress.
                    mNetworkConnection.deleteObserver(this);
                    if (!MGConnectionManager.getOfflineStatus()) {
                        startDownload();
                    } else {
                        // The message variant shows a single-button alert and finishes the viewer
                        // after it is acknowledged.
                        requestError(mContext.getString(R.string.contents_downloading_error));
                    }
                }
            }
        }
    };

    /**
     * Same wait as the direct-download observer, but it replays the OK click; the null dialog
     * argument is never read by that listener.
     */
    private final Observer mAuthObserverForBuyContent = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;
            if (notificationInfo.mObserverType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                ObserverNotificationInfo.NetworkConnectionInfo connectionInfo = notificationInfo.mNetworkConnectionInfo;
                if (connectionInfo.mNotifyType== ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT) {
                    mNetworkConnection.deleteObserver(this);
                    if (!MGConnectionManager.getOfflineStatus()) {
                        mBuyConfirmResultOK.onClick(null, 0);
                    } else {
                        requestError(mContext.getString(R.string.contents_downloading_error));
                    }
                }
            }
        }
    };

    /**
     * Follows download service notifications for mContentId, removes itself and posts the outcome
     * on success or on listed failures, and stays registered otherwise.
     */
    private final Observer mObserver = new Observer() {
        private final static int RETRY_MAX = 10;
        private int mRetry = 0;

        @Override
        public void update(Observable observable, Object data) {
            // data is cast without a type check, so the service must always pass
            // ObserverNotificationInfo with mDownloadingInfo set.
            ObserverNotificationInfo.DownloadingInfo downloadInfo = ((ObserverNotificationInfo) data).mDownloadingInfo;

            if (mContentId != null && mContentId.equals(downloadInfo.mContentsId)) {
                MGOnlineContentsListItem item = MGPurchaseContentsManager
                        .getContentsListItemByContentID(mContentId);

                if (item != null) {
                    // Notifications are skipped while the item reports cancel-and-downloading or
                    // matches download status 24.
                    if (item.isCancelAndDownloading()
                            || item.checkDownloadStatusMultipleOR(24)) {
                        // Do nothing!!
                    } else {
                        // In streaming mode the first finished file is enough, but only after
                        // checkAlreadyInfoDownload confirms the item's info for mContentId is
                        // present; until then the observer stays registered.
                        if (mIsStreaming
                                && (downloadInfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE)
                                && downloadInfo.mResponse == 0) {
                            if (mDownloadManager.checkAlreadyInfoDownload(mContentId)) {
                                mDownloadServiceManager.deleteObserver(this);
                                requestLoadContent();
                            }
                        } else if (!mIsStreaming
                                && downloadInfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                                && downloadInfo.mResponse == 0) {
                            // Without streaming, the item is opened only after the whole download
                            // finishes with response 0.
                            mDownloadServiceManager.deleteObserver(this);
                            requestLoadContent();
                        } else if (downloadInfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                                && downloadInfo.mResponse == -11) {
                            // A -11 download response shows a message saying the download will
                            // resume when the connection returns, then the viewer finishes.
                            mDownloadServiceManager.deleteObserver(this);
                            requestError(mContext
                                    .getString(R.string.suspend_download_will_retry_when_upconnoction));
                        } else if (downloadInfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                                && downloadInfo.mResponse == -7) {
                            // Ignored here; the observer stays registered.
                        } else if (downloadInfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                                && downloadInfo.mResponse != 0) {
                            // Any other non-zero completion code goes to the connection error
                            // dialog for that code.
                            mDownloadServiceManager.deleteObserver(this);
                            requestError(downloadInfo.mResponse);
                        }
                    }
                }
            }
        }

        private boolean checkRetry() {
            if (mRetry <= RETRY_MAX) {
                mRetry++;
                return true;
            } else {
                mRetry = 0;
                return false;
            }
        }

        private void resetRetry() {
            mRetry = 0;
        }
    };
}
