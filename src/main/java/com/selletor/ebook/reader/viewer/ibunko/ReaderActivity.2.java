package com.selletor.ebook.reader.viewer.ibunko;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.CancellableThread;
import com.talbeza.android.nfbookreader.OutOfMemoryErrorHandler;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.ProgressDialogManager;
import com.talbeza.android.util.TextToSpeechManager;
import com.talbeza.android.util.WindowUtil;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;
import com.selletor.ebook.reader.util.DownloadErrDialogUtils;
import com.selletor.ebook.reader.viewer.common.BookMarkDialog;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;
import com.selletor.ebook.reader.viewer.common.ContentBuyDlg;
import com.selletor.ebook.reader.viewer.common.ContentCheckUtil;
import com.selletor.ebook.reader.viewer.common.EndFunction;
import com.selletor.ebook.reader.viewer.ibunko.epub_fixedlayout.OCFPublisFileSystemContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;

public class ReaderActivity extends CustomActivity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnClickListener, OutOfMemoryErrorHandler {

    /**
     * Loading-dialog hooks handed to the page view. Only BOOK_CREATION reaches showLoadingDialog,
     * and it does so with no delay; the drawing situations set a delay but never set shouldReshow,
     * so they show nothing.
     */
    private final ProgressDialogManager mProgressDialogManager = new ProgressDialogManager() {
        @Override
        public void showProgressDialog(ProgressDialogManager.Situation situation) {
            long delayMillis = 0;
            boolean shouldReshow = false;
            // Once the activity is in the out-of-memory state, no progress dialog is shown in any
            // situation.
            if (mIsOutOfMemoryState) {
                return;
            }
            switch (situation) {
                case BOOK_CREATION:
                    delayMillis = 0;
                    shouldReshow = true;
                    break;
                case DRAWING_CURRENT:
                    delayMillis = 500;
                    break;
                case DRAWING_NEIGHBOR:
                    delayMillis = 1000;
                    break;
                default:
                    break;
            }
            if (shouldReshow) {
                showLoadingDialog(delayMillis);
            }
        }

        @Override
        public void dismissProgressDialog() {
            dismissLoadingDialog();
        }
    };

    private MGDownloadManager mDlmgr;
    private MGFileManager mFlmgr;
    private boolean mAutoTextToSpeechMode = false;
    private boolean mIsAutoMoveTextToSpeech = false;
    private TextToSpeechManager mTextToSpeechManager;

    /**
     * Callbacks from the EPUB container when it needs a file that is not yet on disk. Reads the
     * current book from Config on each call, so the result follows whichever book is stored there
     * at that moment.
     */
    private final OCFPublisFileSystemContainer.NotifyDownloadTargetInterface
            mNotifyDownloadListener = new OCFPublisFileSystemContainer.NotifyDownloadTargetInterface() {

        @Override
        public void requestSpecificDownloadTarget(String publisFileName){
            // With no download manager nothing happens, and the container gets no notification of
            // any kind.
            if(mDlmgr !=null) {
                BookInfo bookinfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
                if (bookinfo == null) {
                    Log.e("PUBLIS", "ReaderActivity:NotifyDownloadTargetInterface$requestSpecificDownloadTarget() bookInfo is null");
                } else {
                    OCFPublisFileSystemContainer container = (OCFPublisFileSystemContainer)bookinfo.getEPUBContainer();
                    // A book with no container is reported as missing content rather than
                    // downloaded.
                    if (container == null) {
                        showNoSuchContentDialog();
                    } else {
                        MGOnlineContentsListItem item
                                = MGPurchaseContentsManager.getContentsListItemByContentID(bookinfo.getID());
                        // Branches are tried in order: a look-inside book whose list item fails
                        // the status check is fetched by HTTP; otherwise, if online, the file is
                        // moved up in the download queue; otherwise the container is told it is
                        // disconnected.
                        if(mIsLookInside && item != null && !item.checkDownloadStatusMultipleOR(24)) {
                            requestHttpGetMessage(publisFileName);
                        } else if(mIsConnected) {
                            // If the queue cannot be reordered, the download manager is messaged
                            // and the container is told FAIL_CHANGE_REQUEST, so it does not wait
                            // for the file.
                            if(!mDlmgr.requestChangeDownloadFileOrderObtainDir(bookinfo.getID(), publisFileName)){
                                ObserverNotificationInfo.DownloadingInfo dinfo = new ObserverNotificationInfo.DownloadingInfo();
                                dinfo.mContentsId = bookinfo.getID();
                                requestDownloadMessage(14, dinfo);
                                container.notifyDownloadState(OCFPublisFileSystemContainer.DownloadNotifyType.FAIL_CHANGE_REQUEST, publisFileName);
                            }
                        } else {
                            container.notifyDownloadState(OCFPublisFileSystemContainer.DownloadNotifyType.DISCONNECT, publisFileName);
                        }
                    }
                }
            }
        }

        @Override
        public boolean checkIsTargetDownloaded(String publishFileName) {
            boolean ret = false;
            BookInfo bookinfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
            if (bookinfo == null) {
                Log.e("PUBLIS","ReaderActivity:requestSpecificDownloadTarget$checkIsTargetDownloaded() bookInfo is null");
            } else {
                StringBuilder targetFile = new StringBuilder(bookinfo.getID());
                targetFile.append(File.separatorChar);
                targetFile.append(publishFileName);
                ret = mFlmgr.checkDownloaded(targetFile.toString());
            }
            return ret;
        }
    };

    private WindowManager mWm = null;
    private WindowManager.LayoutParams mWmp = new WindowManager.LayoutParams();
    private Context mContext;
    private final Handler mAutoSeekBarHidingHandler = new Handler();
    private boolean isDisplayReadingControl = false;
    /**
     * 5000 ms, that is 5 seconds.
     */
    private final int SEEKBAR_HIDE_INTERVAL = 5000; //ms
    private View mThumbViewCache = null;
    /**
     * Starts true, so page changes before the first resume still save the resume page.
     */
    private volatile boolean mIsPaused = true;
    private volatile boolean mEnableBadContentListener = false;
    private boolean mNeedForcePause = false;
    private boolean mNeedForceResume = true;

    private boolean mIsFirstBootViewer = false;
    private boolean mIsNeedSetContent = true;
    private boolean mIsHandleLoadingFlg = false;
    private volatile boolean mIsStreaming = false;

    private volatile boolean mIsLookInside = false;
    private String mStartIndex = null;
    private volatile boolean mIsConnected = true;

    private MGAccountManager mAccountManager = null;
    private BroadcastReceiver mTtsInitReceiver = null;
    private PublisPreferenceManager mPrefManager = null;

    private volatile EndFunction mEndFunctionDlg = null;
    private volatile EndFunction.Enquete mEnqueteDlg = null;
    private volatile int mLastPage;
    private boolean mIsRequeshShowEndFunctionDlg = false;

    private boolean mIsLastPage = false;

    private volatile boolean mIsOutOfMemoryState = false;
    private CancellableThread mLinkCheckThread = null;

    private ReaderMenuGenerator mMenuController = null;

    private MGContentsManager.MGLicensePermissionType mPermissionType
            = MGContentsManager.MGLicensePermissionType.none;
    private int mComicLookInsideHeadPage = 1;
    private int mComicLookInsideTailPage = 1;

    /**
     * On reconnect, every file queued for HTTP fetch while offline is requested again.
     */
    private final Observer mNetworkStatusChangeObserver
            = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo observerNotificationInfo = (ObserverNotificationInfo) data;
            if(observerNotificationInfo.mObserverType
                    == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                ObserverNotificationInfo.NetworkConnectionInfo ninfo
                        = observerNotificationInfo.mNetworkConnectionInfo;
                if(ninfo.mNotifyType
                        == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                    // Replay and clear run under the same lock, so a target added from another
                    // thread cannot slip in between the loop and clear() and be lost.
                    synchronized (mWaitHttpGetFileList) {
                        for (String target : mWaitHttpGetFileList) {
                            requestHttpGetMessage(target);
                        }
                        mWaitHttpGetFileList.clear();
                    }
                }
            }
        }
    };

    private volatile String mUrlPrefix = null;

    private final ArrayList<String> mWaitHttpGetFileList = new ArrayList<String>();

    private final DownloadErrDialogUtils mDownloadErrDialogUtils
            = new DownloadErrDialogUtils();

    private ExecutorService mExecutorService = null;

    private ContentCheckUtil.ContentCheckUtilForViewer mContentCheckUtilViewer;

    /**
     * Preference change notifications carry the preference key, a string resource ID, as their
     * data.
     */
    private final Observer mObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (observable instanceof PublisPreferenceManager) {
                int key = Integer.parseInt(data.toString());
                // A speech-rate change is applied to the speech manager at once, before the redraw
                // decision below.
                if (key == R.string.setting_key_tts_speech_rate) {
                    Object value = mPrefManager.getPreferenceValue(key);
                    mTextToSpeechManager.setSpeechRate(Integer.parseInt(value.toString()));
                }
                // Settings that need no new renderer only invalidate the view; the rest go through
                // message 10 on the handler.
                if (!needReloadRenderer(key)) {
                    invalidate(2, false);
                } else {
                    mHandler.sendEmptyMessage(10);
                }
            }
        }
    };

    private final ContentBuyDlg.RequestInterface mContentBuyDlgRequestInterface = new ContentBuyDlg.RequestInterface() {

        @Override
        public void prepareOpenContent() {
        }

        @Override
        public void cancelPrepareOpenContent() {
        }

        @Override
        public void loadContent(String contentId, Bundle viewerArgs) {
            ReaderActivity.this.loadContent(contentId, viewerArgs);
        }

        @Override
        public void finishViewer() {
            ReaderActivity.this.finish();
        }
    };

    private final EndFunction.RequestInterface mEndFunctionDlgRequestInterface = new EndFunction.RequestInterface() {
        @Override
        public void prepareOpenContent() {

        }

        @Override
        public void cancelPrepareOpenContent() {

        }

        // The dialog is dismissed and the field cleared before loading, so page-change checks on
        // mEndFunctionDlg no longer see it.
        @Override
        public void loadContent(String contentId, Bundle viewerArgs) {
            mEndFunctionDlg.dismiss();
            mEndFunctionDlg = null;
            updateNextContentId(contentId);
            ReaderActivity.this.loadContent(contentId, viewerArgs);

        }

        @Override
        public void finishViewer() {
            mEndFunctionDlg.dismiss();
            mEndFunctionDlg = null;
            ReaderActivity.this.finish();
        }

        @Override
        public boolean startBrowser(String url) {
            return false;
        }
    };

    private final PageView.OnPageChangedListener mOnPageChangedListener = new PageView.OnPageChangedListener() {
        @Override
        public void onPageChanged(int newPage, boolean isLastPage, boolean isFirstPage) {
            if (mAutoTextToSpeechMode) {
                speakCurrentPage(mIsAutoMoveTextToSpeech);
            }
            // Page changes count only once the page count is fixed. mLastPage skips repeated
            // notifications for the same page.
            if (checkPageCountIsFixed()) {
                if (mLastPage != newPage) {
                    mLastPage = newPage;
                    mHandler.sendEmptyMessage(4);
                    mIsLastPage = isLastPage;

                    requestHideMenu();
                    if(!mIsLookInside) {
                        if (!isLastPage && mEndFunctionDlg != null && mEndFunctionDlg.canDismiss() && mEndFunctionDlg.isShowing()) {
                            mHandler.sendEmptyMessage(8);
                        }

                        if (isFirstPage) {
                            mHandler.sendEmptyMessage(6);
                        } else if (mEnqueteDlg != null && mEnqueteDlg.canDismiss() && mEnqueteDlg.isShowing()) {
                            mHandler.sendEmptyMessage(9);
                        }
                    }
                    // The resume page is saved here only while paused. Without a stored book the
                    // activity finishes instead.
                    if (mIsPaused) {
                        BookInfo bookInfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
                        if (bookInfo == null) {
                            Log.e("PUBLIS","ReaderActivity:onPageChanged bookInfo is null");
                            finish();
                        } else {
                            saveResumePage(bookInfo);
                        }
                    }
                }
            }
        }
    };

    private final PageView.OnMoveToNextPageFromLastPageListener mOnMoveToNextPageFromLastPageListener = new PageView.OnMoveToNextPageFromLastPageListener() {
        @Override
        public void OnMoveToNextPageFromLastPage(int page) {
            // In look-inside mode, moving past the last page also cancels the book's download if
            // its list item passes the status check.
            if(!mIsLookInside) {
                mHandler.sendEmptyMessage(5);
            } else {
                mHandler.sendEmptyMessage(19);
                BookInfo bookinfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
                if (bookinfo == null) {
                    Log.e("PUBLIS", "ReaderActivity:onPageChanged bookInfo is null");
                } else {
                    MGOnlineContentsListItem item
                            = MGPurchaseContentsManager.getContentsListItemByContentID(bookinfo.getID());
                    if(item != null && item.checkDownloadStatusMultipleOR(24)) {
                        mDlmgr.cancelDownload(bookinfo.getID(), false);
                    }
                }
            }
        }
    };

    private final PageView.BadContentListener mBadContentListener = new PageView.BadContentListener() {

        @Override
        public void badContent() {
            // The listener may be called off the UI thread, so dialog work is posted with
            // runOnUiThread. Nothing happens until mEnableBadContentListener is set.
            if (mEnableBadContentListener) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BookInfo bookInfo = (BookInfo)Config.getInstance().iget("BookInfo", null);

                        int condition = bookInfo.checkContentCondition();
                        // Conditions 0 and -1 return without any dialog or broadcast.
                        if (condition == 0 || condition == -1) {
                            return;
                        }

                        dismissLoadingDialog();

                        // Each error branch sends a broadcast limited to this package before
                        // showing its dialog.
                        if (bookInfo != null && condition == -4) {
                            Intent intent = new Intent("com.selletor.ebook.readerReaderActivity.ACTION_DETECT_EMPTY_SPACE");
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);

                            int msg = R.string.reader_no_internal_disk_space;

                            MGDialogManager.SingleBtnAlertDlgListener singleBtnAlertDlgListener
                                    = new MGDialogManager.SingleBtnAlertDlgListener() {
                                @Override
                                public void OnClick() {
                                    finish();
                                }
                            };
                            AlertDialog dialog = MGDialogManager.showSingleBtnAlertDlg(mContext,
                                    mContext.getString(msg),
                                    mContext.getString(R.string.reader_ok),
                                    singleBtnAlertDlgListener);

                            // If no dialog could be shown, the OK handler is run directly, so the
                            // activity still finishes.
                            if (dialog == null) {
                                singleBtnAlertDlgListener.OnClick();
                            }
                        } else if (bookInfo != null
                                && condition == -3) {
                            Intent intent = new Intent("com.selletor.ebook.readerReaderActivity.ACTION_DETECT_BAD_CONTENT");
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);

                            mContentCheckUtilViewer
                                    .showErrorDlg(R.string.find_dishonest_content);

                        } else if (bookInfo != null
                                && condition == -5) {
                            showNoSuchContentDialog();
                        } else {
                            Intent intent = new Intent("com.selletor.ebook.readerReaderActivity.ACTION_DETECT_UNCERTAIN_ERROR");
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);

                            MGDialogManager.SingleBtnAlertDlgListener singleBtnAlertDlgListener
                                    = new MGDialogManager.SingleBtnAlertDlgListener() {
                                @Override
                                public void OnClick() {
                                    finish();
                                }
                            };
                            AlertDialog dialog = MGDialogManager.showSingleBtnAlertDlg(mContext,
                                    mContext.getString(R.string.reader_uncertain_error),
                                    mContext.getString(R.string.reader_ok),
                                    singleBtnAlertDlgListener);
                            // As above, the activity finishes even when the dialog could not be
                            // shown.
                            if (dialog == null) {
                                singleBtnAlertDlgListener.OnClick();
                            }
                        }
                    }
                });
            }
        }
    };

    private final BookMarkDialog.BookMarkDialogInterface mBookMarkDialogInterface
            = new BookMarkDialog.BookMarkDialogInterface() {

        public boolean isReadyToDisplay() {
            return ReaderActivity.this.isReadyToDisplay();
        }

        public BookMarkListItem getBookMarkInfoCurrentPos() {
            return getBookmarkInfo();
        }
    };

    /**
     * Exit menu for look-inside reading. It has a single item, and choosing it finishes the
     * activity.
     */
    private Dialog generateExitDialogLookInside() {
        String[] dialogItem = new String[1];
        dialogItem[0] = mContext.getString(R.string.end_function_finish_read_sample);
        Dialog dialog = new AlertDialog.Builder(ReaderActivity.this)
                .setItems(dialogItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        // The dialog is registered with the dialog manager and set to full screen to match the
        // reader window.
        MGDialogManager.setDialogDefaultSetting(dialog);
        MGDialogManager.registDialog(dialog, mContext);
        WindowUtil.setFullScreen(dialog.getWindow(), true);

        return dialog;
    }

    /**
     * Created as the activity is built, so it handles messages on that thread's looper. Any
     * message, whatever its code, registers a bookmark at the current position.
     */
    Handler mRequestRegistryBookMark=  new Handler() {
        @Override
        public void handleMessage(Message msg) {
            registryBookmarkInfo();
            super.handleMessage(msg);
        }
    };
}
