/*
 * Runs the reader's overlay menu: a title, a page seek bar with a thumbnail preview, a download
 * progress bar for streaming content, a spinner while the online contents list loads, and a price
 * button. The top and bottom bars live in two ViewAnimators that are shown or hidden together with
 * showNext, and a five second timer hides them again. The constructor finds the views, then
 * buildViewMenu reads the page count and creates the streaming observers, and only then can
 * createSeekBar size the bar from that count. Download progress arrives through a
 * java.util.Observer and a DataSetObserver whose callbacks pass updates as MSG_UPDATE_PROGRESS
 * messages to mHandler, which runs them on the thread that built this object. onResume registers
 * those observers and onPause removes them, under synchronized(this); each observer also removes
 * itself once the download is finished.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.talbeza.android.ibunko.BookInfo;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.viewer.common.ViewMenuUtils;

import java.util.Observable;
import java.util.Observer;

public class ViewMenu {
    /**
     * Values of msg.what that the handleMessage switch in mHandler dispatches on.
     */
    private final int MSG_AUTO_HIDE_BARS = 0;
    private final int MSG_LOADING_TIMEOUT = 1;
    private final int MSG_UPDATE_PROGRESS = 2;

    private final Context mContext;

    private final View mBase;

    private final ViewAnimator mTopAnimator;
    private final ViewAnimator mBottomAnimator;

    private final ProgressBar mDlProgressBar;

    /**
     * Set in buildViewMenu from the look-inside or logical page count; it gives the seek bar
     * maximum and is passed to every thumbnail update.
     */
    private int mTotalPageNum;

    /**
     * Thumbnail view returned by ViewMenuUtils.updateSeekBarThumb, handed back on the next call so
     * it can be reused.
     */
    private View mThumbCache = null;

    private final Button mBtnPrice;

    private ProgressDialog mLoadingDlg = null;

    /**
     * Non-null only while a page switcher dialog is open; its dismiss listener clears it, and
     * onResize, onResume and onPause forward to it only while it is set.
     */
    private PageSwitcherDialog mPageSwitcherDialog = null;

    private final ProgressBar mPrepareProgress;

    private final SeekBar mSeekBar;

    /**
     * Created in buildViewMenu for streaming content, added to act.dlsmgr in onResume and removed
     * in onPause; it sets itself back to null once the download completes.
     */
    private Observer mDownloadObserver = null;

    private DataSetObserver mContentsStatusObserver = null;
    /**
     * Tracks whether mContentsStatusObserver is currently registered with act.mStreamingObserver,
     * so onResume does not register it twice and onPause and the observer itself do not unregister
     * it when it is not registered.
     */
    private boolean mRegisteredContentsStatusObserver = false;

    // シークバーの自動非表示
    private final Handler mAutoSeekBarHidingHandler = new Handler();
    /**
     * Delay in milliseconds before the bars hide themselves after being shown or after a seek drag
     * ends.
     */
    private final int SEEKBAR_HIDE_INTERVAL = 5000;

    private final Runnable mRunnableSeekBarHide = new Runnable() {
        @Override
        public void run() {
            // setInvisible does nothing when the bars are already hidden, so a late run of this
            // task is harmless.
            setInvisible();
        }
    };

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            switch (msg.what) {
            case MSG_AUTO_HIDE_BARS:
                onHandleAutoHideBars();
                break;
            case MSG_LOADING_TIMEOUT:
                onHandleLoadingTimeout();
                break;
            case MSG_UPDATE_PROGRESS:
                // For a finished download the bar is forced to 100 whatever mProgress holds, which
                // makes updateProgress hide it.
                ObserverNotificationInfo.DownloadingInfo di = (ObserverNotificationInfo.DownloadingInfo)msg.obj;
                if (di.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                    updateProgress(100);
                } else {
                    updateProgress(di.mProgress);
                }
                break;
            }
        }
    };

    /** 参照用. */
    final MGViewerActivity act;

    /**
     * Order matters: the views must be found before buildViewMenu uses them, and buildViewMenu
     * must set mTotalPageNum before createSeekBar reads it.
     */
    public ViewMenu(MGViewerActivity activity, View base) {
        mContext = activity;
        act = activity;
        mBase = base;
        mTopAnimator = (ViewAnimator) mBase.findViewById(R.id.reader_top_animator);
        mBottomAnimator = (ViewAnimator) mBase.findViewById(R.id.reader_bottom_animator);
        
        mDlProgressBar = (ProgressBar)mBase.findViewById(R.id.reader_progress_bar);
        mBtnPrice = (Button)mBase.findViewById(R.id.reader_price);
        
        mPrepareProgress = (ProgressBar)mBase.findViewById(R.id.reader_prepare_progress);

        mSeekBar = (SeekBar)mBase.findViewById(R.id.reader_seekbar);

        buildViewMenu();
        createSeekBar();
    }
    
    /**
     * When the main menu is the current child, both animators step with showNext, the same step
     * setInvisible uses to hide the bars.
     */
    private void onHandleAutoHideBars() {
        View v = mTopAnimator.getCurrentView();
        if (v != null && v.getId() == R.id.reader_mainmenu) {
            mTopAnimator.showNext();
            mBottomAnimator.showNext();
        }
    }

    /**
     * Shows an indeterminate, non-cancelable loading dialog, but only if no loading dialog is
     * already showing, so repeated timeouts do not stack dialogs.
     */
    private void onHandleLoadingTimeout() {
        if (mContext != null) {
            if (mLoadingDlg == null || !mLoadingDlg.isShowing()) {
                String message = mContext.getString(R.string.MSG_LOADING);
                mLoadingDlg = ProgressDialog.show(mContext, null, message, true, false);
            }
        }
    }

    private void createSeekBar() {
        // Progress runs from 0 to total minus one, one step per page; for 20 pages the maximum is
        // 19.
        mSeekBar.setMax(mTotalPageNum - 1);
        Log.d("PUBLIS", "setMax?" + String.valueOf(mTotalPageNum));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!act.isFinishing()) {
                    // Releasing the thumb restarts the auto-hide timer that onStartTrackingTouch
                    // cancelled.
                    mAutoSeekBarHidingHandler.postDelayed(mRunnableSeekBarHide, SEEKBAR_HIDE_INTERVAL);

                    ContentsInfo cinfo = act.ctmgr.getContentInfo();
                    int request_num = seekBar.getProgress();
                    // When the cover type is 3 (front and back cover) the bar starts one page
                    // later, so the position is shifted up by one: progress 4 asks for page 5.
                    // Look-inside permission mode takes the cover type from the page manager,
                    // other modes from the content info.
                    if (act.mIsLookInside && act.ctmgr.getLookInsideType() == MGContentsManager.LookInsideType.PERMISSION_TYPE) {
                        if (act.pagemgr.getLookInsideDummyCoverType() == 3) {
                            request_num = request_num + 1;
                        }
                    } else {
                        if (cinfo.mCoverType == 3) {
                            request_num = request_num + 1;
                        }
                    }
                    // The target page is sent to the GL view's handler; the bar itself already
                    // shows the position the user chose.
                    act.mGLView.mHandler.requestGotoSpecificPage(request_num, false);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                if (!act.isFinishing()) {
                    // While the user drags, the pending hide is cancelled so the bars stay
                    // visible.
                    mAutoSeekBarHidingHandler.removeCallbacks(mRunnableSeekBarHide);
                }
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (act.isFinishing()) {
                    return;
                }
                // Changes made by setProgress in updateSeekBar are ignored here, so only user
                // drags move the thumbnail preview.
                if (!fromUser) {
                    return;
                }
                ContentsInfo cinfo = act.ctmgr.getContentInfo();
                int updateTumbNail = progress;
                // Converts the position to a 1-based page for the thumbnail; with scroll mode 1 it
                // is mirrored first. With a maximum of 19, progress 4 gives page 16 in scroll mode
                // 1 and page 5 in other modes.
                if (cinfo.mScrollMode == 1) {
                    // スクロール方向が逆の場合は、プログレスを反転してページ番号に変換する
                    updateTumbNail = seekBar.getMax() - progress;
                    updateTumbNail = updateTumbNail + 1;
                } else {
                    updateTumbNail = updateTumbNail + 1;
                }
                updateSeekBarThumb(updateTumbNail);
            }
        });
    }

    public void onResize() {
        if (null != mPageSwitcherDialog) {
            mPageSwitcherDialog.onResize();
        }
    }

    public void onResume() {
        if (null != mPageSwitcherDialog) {
            mPageSwitcherDialog.onResume();
        }
        // Content that is not streaming never shows the download bar.
        if ( act.mIsStreaming == false )      { // ストリーミングでなければ
            mDlProgressBar.setVisibility(View.GONE);
        }
        if ( act.mIsStreaming ) {
            synchronized(this) {
                // The observers are only created in buildViewMenu, which the constructor calls,
                // and only registered here, so updates arrive only after onResume has run.
                if ( mContentsStatusObserver != null && mRegisteredContentsStatusObserver == false ) { 
                    act.mStreamingObserver.registerObserver(mContentsStatusObserver);
                    mRegisteredContentsStatusObserver = true;
                }
                if ( mDownloadObserver != null ) {
                    act.dlsmgr.addObserver(mDownloadObserver);
                }
            }
        }
    }

    public void onPause() {
        if (null != mPageSwitcherDialog) {
            mPageSwitcherDialog.onPause();
        }
        
        // Removes both observers while paused; clearing the flag lets the next onResume register
        // the status observer again.
        synchronized(this) {
            if ( mContentsStatusObserver != null && mRegisteredContentsStatusObserver ) {
                act.mStreamingObserver.unregisterObserver(mContentsStatusObserver);
                mRegisteredContentsStatusObserver = false;
            }
            if ( mDownloadObserver != null ) {
                act.dlsmgr.deleteObserver(mDownloadObserver);
            }            
        }
    }

    public void showPageSwitcherDialog() {
        // Each call creates a new dialog and replaces the field; the listener set after show
        // clears the field when that dialog closes.
        mPageSwitcherDialog = new PageSwitcherDialog(act, R.style.dialog_back_transparent);
        mPageSwitcherDialog.show();
        mPageSwitcherDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mPageSwitcherDialog = null;
            }
        });
    }

    public void buildViewMenu() {
        ContentsInfo cinfo = act.ctmgr.getContentInfo();
        TextView text = (TextView)mBase.findViewById(R.id.reader_title);
        // The title is the NAME value stored for the current content ID.
        String title = act.dbmgr.getContentsListString(cinfo.mContentID, "NAME");

        text.setText(title);

        // Look-inside content with the permission type uses its own page count; all other content
        // uses the logical page count.
        if (act.mIsLookInside && act.ctmgr.getLookInsideType() == MGContentsManager.LookInsideType.PERMISSION_TYPE) {
            mTotalPageNum = act.pagemgr.getLookInsideTotalPageNum();
        } else {
            mTotalPageNum = act.pagemgr.getLogicalTotalPageNum();
        }

        if (act.mIsStreaming) {
            MGOnlineContentsListItem item = MGPurchaseContentsManager.getContentsListItemByContentID(cinfo.mContentID);
            // The download bar is shown only when the item is known and the device is online or
            // the content is queued for download; when these fail, the bar keeps whatever
            // visibility it already had.
            if ( item != null 
                      && ( MGConnectionManager.getOfflineStatus() == false
                                || act.dlmgr.isDownloadQueuing(cinfo.mContentID) == true ) ) {    // オンラインであるか、オフラインであってもダウンロードキューィングされていれば
                Log.d("PUBLIS", "ViewMenu#buildViewMenu() item.getRealProgress()=="+item.getRealProgress());
                mDlProgressBar.setProgress(item.getRealProgress());
                mDlProgressBar.setVisibility(View.VISIBLE);
                synchronized(this) {
                    // Each observer is created only when its field is null, so calling
                    // buildViewMenu again does not replace an observer that onResume has already
                    // registered.
                    if ( mDownloadObserver == null ) {
                        mDownloadObserver = new Observer() {
                            public void update(Observable observable, Object data) {
                                
                                // Only downloading notifications for this activity's content ID
                                // are handled; all others are ignored.
                                ObserverNotificationInfo info = (ObserverNotificationInfo)data;
                                if ( info.mObserverType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER &&
                                         act.mContentID.equals(info.mDownloadingInfo.mContentsId) ) {
                                    if ( info.mDownloadingInfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADING ) {
                                        // Only increases are forwarded, so the bar never moves
                                        // backward when notifications arrive late or repeat.
                                        if (mDlProgressBar.getProgress() < info.mDownloadingInfo.mProgress) {
                                            Log.d("PUBLIS", "ViewMenu$?update() info.mDownloadingInfo.mProgress=="+info.mDownloadingInfo.mProgress+" mDlProgressBar.getProgress()="+mDlProgressBar.getProgress());
                                            Message msg = Message.obtain(mHandler, MSG_UPDATE_PROGRESS, info.mDownloadingInfo);
                                            mHandler.sendMessage(msg);
                                        }
                                    } else if ( info.mDownloadingInfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED &&
                                            info.mDownloadingInfo.mResponse != -11 ) {   // レスポンス -11 の場合は除く
                                        // On completion, except for a response of -11, a final
                                        // update is sent and the observer removes itself and
                                        // clears the field so onResume will not add it again.
                                        Message msg = Message.obtain(mHandler, MSG_UPDATE_PROGRESS, info.mDownloadingInfo);
                                        mHandler.sendMessage(msg);
                                        synchronized (ViewMenu.this) {
                                            act.dlsmgr.deleteObserver(this);
                                            mDownloadObserver = null;
                                        }                                            
                                    }
                                }
                            }
                        };
                    }
                    
                    if ( mContentsStatusObserver == null ) {
                        mContentsStatusObserver = new DataSetObserver() {
                            public void onChanged() {
                                // When the activity has stopped streaming, a finished notification
                                // at 100 percent is built so the handler hides the bar, and the
                                // observer then unregisters itself and clears its field.
                                if ( act.mIsStreaming == false ) {
                                    ObserverNotificationInfo.DownloadingInfo dinfo = new ObserverNotificationInfo.DownloadingInfo();
                                    dinfo.mProgress = 100;
                                    dinfo.mNotifyType = ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED;
                                    Message msg = Message.obtain(mHandler, MSG_UPDATE_PROGRESS, dinfo);
                                    mHandler.sendMessage(msg);
                                    synchronized (ViewMenu.this) {
                                        if ( mRegisteredContentsStatusObserver ) {
                                            act.mStreamingObserver.unregisterObserver(this);
                                            mRegisteredContentsStatusObserver = false;
                                        }
                                        mContentsStatusObserver = null;
                                    }
                                }
                            }
                        };
                    }
                }
            }
        } else {
            mDlProgressBar.setVisibility(View.GONE);
        }
        if ( act.ctmgr.isStartupOnlineContentsList() ) {        // リスト取得中の場合はプログレスバー表示
            // While the online contents list is still loading, a spinner is shown and a one-time
            // observer waits for the last page, removes itself, and hides the spinner through
            // mHandler.
            mPrepareProgress.setVisibility(View.VISIBLE);
            act.ctmgr.addObserver(new Observer() {
                public void update(Observable observable, Object data) {
                    ObserverNotificationInfo info = (ObserverNotificationInfo)data;
                    if ( info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER && 
                             info.mContentsListReceivedInfo.mIsLastPageReceived ) {
                        act.ctmgr.deleteObserver(this);
                        mHandler.post(new Runnable() {
                            public void run() {
                                mPrepareProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });
        }
        // The price button appears only for look-inside content. While the list is loading it is
        // hidden and initPriceBtn runs once the last page has arrived; otherwise it runs at once,
        // but only when the content item can be found.
        if (act.mIsLookInside) {
            if ( act.ctmgr.isStartupOnlineContentsList() ) {        // リスト取得中の場合は非表示
                mBtnPrice.setVisibility(View.GONE);
                act.ctmgr.addObserver(new Observer() {
                    public void update(Observable observable, Object data) {
                        ObserverNotificationInfo info = (ObserverNotificationInfo)data;
                        if ( info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER && 
                                 info.mContentsListReceivedInfo.mIsLastPageReceived ) {
                            act.ctmgr.deleteObserver(this);
                            mHandler.post(new Runnable() {
                                public void run() {
                                    initPriceBtn();
                                }
                            });                                
                        }
                    }
                });
            } else {
                MGOnlineContentsListItem item = MGPurchaseContentsManager.getContentsListItemByContentID(cinfo.mContentID);
                if ( item != null ) {
                    initPriceBtn();
                }
            }
        } else {
            mBtnPrice.setVisibility(View.GONE);
        }

        // SeekBar.ProgressDrawableのViewDirectionをセット
        ContentsInfo loadcinfo = act.ctmgr.getContentInfo();
        BookInfo.PageDirection dir;
        // Scroll mode 0 draws the seek bar progress toward the left and any other mode toward the
        // right.
        if (loadcinfo.mScrollMode == 0) {
            dir = BookInfo.PageDirection.TO_LEFT;
        } else {
            dir = BookInfo.PageDirection.TO_RIGHT;
        }
        ViewMenuUtils.updateSeekBarProgressDrawableByPageDirection(mContext, mSeekBar, dir);
    }

    private void initPriceBtn() {
    }
    
    public View getView() {
        return mBase;
    }

    public void setVisible() {
        // When the bars are hidden they are shown; when they are already shown, the pending hide
        // is cancelled. In both cases a new hide is scheduled, so every call restarts the five
        // second timer.
        if (!isShown()) {
            mTopAnimator.showNext();
            mBottomAnimator.showNext();
        } else {
            mAutoSeekBarHidingHandler.removeCallbacks(mRunnableSeekBarHide);
        }
        mAutoSeekBarHidingHandler.postDelayed(mRunnableSeekBarHide, SEEKBAR_HIDE_INTERVAL);
    }

    public void setInvisible() {
        if (isShown()) {
            mTopAnimator.showNext();
            mBottomAnimator.showNext();
            // The hide task is cancelled only when the bars are actually hidden here.
            mAutoSeekBarHidingHandler.removeCallbacks(mRunnableSeekBarHide);
        }
    }

    public boolean isShown() {
        View v = mTopAnimator.getCurrentView();
        // Shown means the top animator's current child is the main menu; the bottom animator is
        // assumed to switch in step with it.
        return v != null && v.getId() == R.id.reader_mainmenu;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        
        // Only D-pad keys reach the base view; any other key is reported as not handled.
        if ( throughKeyEvent(keyCode) ) {
            handled = mBase.onKeyDown(keyCode, event);
        }
        
        return handled;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        
        // Back always hides the bars and consumes the event, even when they are already hidden.
        if ( KeyEvent.KEYCODE_BACK == keyCode ) {
            setInvisible();
            handled = true;
        } else {
            if ( throughKeyEvent(keyCode) ) {
                handled = mBase.onKeyUp(keyCode, event);
            }
        }
        
        return handled;
    }
    
    private boolean throughKeyEvent(int keyCode) {
        
        boolean ret = false;
        switch ( keyCode ) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:        
        case KeyEvent.KEYCODE_DPAD_RIGHT:        
        case KeyEvent.KEYCODE_DPAD_CENTER:        
            ret = true;
            break;
        default:
            break;
        }
        
        return ret;
    }

    private void setSeekBarProgress(int newcurrent) {
        int progress = newcurrent;
        ContentsInfo cinfo = act.ctmgr.getContentInfo();
        // This reverses the shift made in onStopTrackingTouch: with cover type 3, page 5 sits at
        // progress 4. Other cover types use the page number as the position.
        if (cinfo.mCoverType == 3) {
            progress =newcurrent - 1;
        }
        if (cinfo.mCoverType == 0) {
            progress =newcurrent;
        }
        // setProgress is called only when the value changes, which avoids redundant redraws.
        if (mSeekBar.getProgress() != progress) {
            mSeekBar.setProgress(progress);
        }
    }

    private void setLookinsideSeekBarProgress(int newcurrent) {
        int progress = 0;
        ContentsInfo cinfo = act.ctmgr.getContentInfo();
        int dummycoverType = act.pagemgr.getLookInsideDummyCoverType();
        int displaymode = act.mGLView.nativeGetDisplayMode();
        // When landscape scroll is enabled, display mode is treated as 0, the same as in the page
        // conversion methods.
        if ( act.checkEnableLandscapeScroll() ) {
            displaymode = 0;
        }

        // With a front cover in scroll mode 0, or a back cover in scroll mode 1, the position is
        // one less than the page unless display mode is 1. For example, cover type 1, scroll mode
        // 0, display mode 0 and page 6 give progress 5. An unknown cover type leaves progress at
        // 0.
        switch (dummycoverType) {
        case 0:   //  カバーなし
            progress =newcurrent;
            break;
        case 1:   //  表紙あり
            progress =newcurrent;
            if ((cinfo.mScrollMode == 0) && (displaymode != 1)) {
                progress =newcurrent - 1;
            }
            break;
        case 2:   //  裏表紙あり
            progress =newcurrent;
            if ((cinfo.mScrollMode == 1) && (displaymode != 1)) {
                progress =newcurrent - 1;
            }
            break;
        case 3:   //  表紙・裏表紙あり
            progress =newcurrent - 1;
            break;
        default:
            break;
        }
        if (mSeekBar.getProgress() != progress) {
            mSeekBar.setProgress(progress);
        }
    }

    private int convertDisplayPage(int newCurrent) {
        // The page manager maps the page to the number shown for the current display mode.
        int displaymode = act.mGLView.nativeGetDisplayMode();
        
        if ( act.checkEnableLandscapeScroll() ) {
            // ランドスケープスクロールが有効な場合は displaymode を 0 とする
            displaymode = 0;
        }
        return act.pagemgr.getConvertDisplayPage(newCurrent,displaymode);
    }

    private int convertLookInsideDisplayPage(int newCurrent) {
        int displaymode = act.mGLView.nativeGetDisplayMode();
        
        if ( act.checkEnableLandscapeScroll() ) {
            // ランドスケープスクロールが有効な場合は displaymode を 0 とする
            displaymode = 0;
        }
        return act.pagemgr.getLookInsideConvertDisplayPage(newCurrent,displaymode);
    }

    public void updateSeekBar(int newCurrent) {
        int displaypage = 0;
        // The bar position is set from the raw page, but the thumbnail uses the converted display
        // page; look-inside permission mode uses its own conversion and offset rules.
        if (act.mIsLookInside && act.ctmgr.getLookInsideType() == MGContentsManager.LookInsideType.PERMISSION_TYPE) {
            displaypage = convertLookInsideDisplayPage(newCurrent);
            setLookinsideSeekBarProgress(newCurrent);
        } else {
            displaypage = convertDisplayPage(newCurrent);
            setSeekBarProgress(newCurrent);
        }
        // For example, with 20 pages a display page of 0 or 21 still moves the bar but leaves the
        // thumbnail unchanged.
        if (displaypage < 1 || displaypage > act.ctmgr.getContentInfo().mPageNum) {
            // 範囲外の場合はサムネイルを更新しない
            return;
        }
        updateSeekBarThumb(displaypage);
    }

    private void updateSeekBarThumb(int newCurrent) {
            // The previous cached view is passed in and the returned one is kept for the next
            // call.
            mThumbCache = ViewMenuUtils.updateSeekBarThumb(mContext, newCurrent, mTotalPageNum, mSeekBar, mThumbCache);
    }

    private void updateProgress(int progress) {
        // ここでのprogressは、0-100
        if ( progress > 100 ) {
            progress = 100;     // 100を超えた場合は100に丸める
        }

        mDlProgressBar.setProgress(progress);
        // The bar is hidden when the download reaches 100 or when the content is not streaming.
        if ( progress == 100 ||             // ダウンロード完了
            act.mIsStreaming == false ){    // ストリーミングでない
                mDlProgressBar.setVisibility(View.GONE);
        }
    }

}
