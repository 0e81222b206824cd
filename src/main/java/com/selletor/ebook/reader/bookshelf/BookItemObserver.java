package com.selletor.ebook.reader.bookshelf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;

import java.util.Observable;
import java.util.Observer;

/**
 * Ties one cover view, and an optional read button, to one content id, and listens to the purchase
 * and download managers from construction until destroy(). A notification counts only if it is a
 * status change for that id or a finished download for that id. It is checked on the notifying
 * thread and again inside a runnable posted to the handler's thread. That runnable redraws the
 * cover through ShelfConfig's listener and relabels the read button. setItemInfo() rebinds the
 * observer to another item and redraws at once, and pause() and resume() control whether
 * notifications are acted on.
 */
class BookItemObserver implements Observer {

    private static final String LOGTAG = "BookItemObserver:";

    /**
     * Created with the no-argument constructor, so posted work runs on the looper of the thread
     * that built this observer.
     */
    private final Handler mHandler = new Handler();

    /**
     * Volatile because setItemInfo() writes these fields while manager notifications read them,
     * possibly from other threads.
     */
    private volatile Bitmap mCoverBitmap;

    private volatile BookshelfCoverViewRenderer.ViewType mViewType;

    private volatile int mViewFlag;

    private volatile boolean mIsPause = false;

    private volatile String mContentId;

    private final Button mReadButton;

    private final View mCoverView;

    private final MGPurchaseContentsManager mCmgr;

    private final MGDownloadServiceManager mDlsmgr;

    private boolean mPermission = true;

    /**
     * Registration happens here, so destroy() must be called to stop notifications reaching this
     * observer.
     */
    BookItemObserver(View view, Button readButton, MGPurchaseContentsManager cmgr,
            MGDownloadServiceManager dlsmgr, boolean permitReading) {

        mReadButton = readButton;
        mCoverView = view;
        mCmgr = cmgr;
        mDlsmgr = dlsmgr;
        mPermission = permitReading;
        cmgr.addObserver(this);
        dlsmgr.addObserver(this);
    }

    public void pause() {
        mIsPause = true;
    }

    public void resume() {
        mIsPause = false;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications that arrive while paused are dropped, not queued.
        if (mIsPause) {
            return;
        }

        if (mContentId == null) {
            return;
        }

        // The data is cast to ObserverNotificationInfo.
        final ObserverNotificationInfo info =
                (ObserverNotificationInfo) data;
        if (!checkUpdateCondition(info)) {
            return;
        }

        // The redraw is posted to the handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsPause) {
                    return;
                }

                Log.d("PUBLIS", LOGTAG + "CoverObserver#update mContentId=" + mContentId);

                // Checked again because setItemInfo() may have rebound this observer to another
                // content id between posting and running.
                if (!checkUpdateCondition(info)) {
                    Log.d("PUBLIS", LOGTAG + "CoverObserver#update no update");
                    return;
                }

                ShelfConfig.sBookCoverViewStateListener.updateView(mCoverView, mCoverBitmap,
                        mContentId, mViewType, mViewFlag, mCmgr, mPermission);

                MGOnlineContentsListItem item =
                        MGPurchaseContentsManager
                                .getContentsListItemByContentID(mContentId);

                updateReadButton(item);

            }
        });
    }

    /**
     * Status changes pass when their contents id equals mContentId. Downloading notices pass only
     * when the id matches and the notice type is a file-download finish. Every other observer type
     * is rejected. For example, a download-progress notice for this same id returns false.
     */
    private boolean checkUpdateCondition(ObserverNotificationInfo info) {

        if (info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER
                || info.mObserverType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {

            switch (info.mObserverType) {
                case CONTENTS_STATUS_CHANGED_OBSERVER:
                    ObserverNotificationInfo.ContentsStatusInfo csi =
                            info.mContentsStatusInfo;

                    if (!csi.mContentsId.equals(mContentId)) {
                        return false;
                    }

                    break;
                case DOWNLOADING_OBSERVER:
                    ObserverNotificationInfo.DownloadingInfo di =
                            info.mDownloadingInfo;
                    if ((!di.mContentsId.equals(mContentId))
                            || (di.mNotifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE)) {
                        return false;
                    }

                    break;
                default:
                    break;
            }
            return true;
        }

        return false;
    }

    private boolean checkContentsDownloaded(MGOnlineContentsListItem item) {
        return item.checkDownloadStatusMultipleOR(192);
    }

    /**
     * Redraws immediately, even while paused, and then refreshes the read button from the content
     * list entry.
     */
    public void setItemInfo(String cid, Bitmap coverBmp, BookshelfCoverViewRenderer.ViewType viewType, int viewFlag,
            boolean permitReading) {
        mContentId = cid;
        mViewType = viewType;
        mViewFlag = viewFlag;
        mCoverBitmap = coverBmp;
        mPermission = permitReading;

        Log.d("PUBLIS", LOGTAG + "CoverObserver#setContentId() mContentId=" + mContentId);

        // A null id is stored as an empty string, so update() no longer stops at its null check;
        // matching then compares against the empty string.
        if (mContentId == null) {
            mContentId = "";
        }

        ShelfConfig.sBookCoverViewStateListener.updateView(mCoverView, mCoverBitmap, cid,
                mViewType, mViewFlag, mCmgr, mPermission);

        MGOnlineContentsListItem item =
                MGPurchaseContentsManager
                        .getContentsListItemByContentID(mContentId);
        updateReadButton(item);
    }

    /**
     * The read label from ShelfUtils appears only when the item counts as downloaded and reading
     * is permitted; otherwise the button shows the detail label. Nothing changes when the item is
     * not found or there is no button.
     */
    private void updateReadButton(MGOnlineContentsListItem item) {

        if (item == null) {
            Log.e("PUBLIS", LOGTAG + "updateReadButton() item == null");
            return;
        }

        if (mReadButton != null) {
            if (checkContentsDownloaded(item) && mPermission) {

                mReadButton.setTextSize(14.0f);
                mReadButton.setText(ShelfUtils.getReadButtonResourceId(mContentId));

            } else {

                mReadButton.setTextSize(14.0f);
                mReadButton.setText(R.string.shelf_btn_detail);

            }
        }

    }

    /**
     * Setting the pause flag makes any already-posted runnable return early; unregistering from
     * both managers stops new notifications.
     */
    public void destroy() {

        mIsPause = true;
        mCoverBitmap = null;
        mCmgr.deleteObserver(this);
        mDlsmgr.deleteObserver(this);
    }
}
