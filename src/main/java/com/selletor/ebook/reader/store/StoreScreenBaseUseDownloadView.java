/*
 * Adds observer handling to the base store screen. A single Observer passes notifications from the
 * download service manager, the network connection and the purchase contents manager to a
 * StoreCommon that setManager creates, and it drops them while the view is detached. Network
 * observation starts in setManager and then follows attach and detach. Download observation
 * follows visibility and whether the subclass reports a download in progress, with flags under
 * separate locks so each add is matched by one delete. Subclasses also supply a download-waiting
 * state, which the back key clears when the base has no child screen to pop.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.sync.SyncManager;

import java.util.Observable;
import java.util.Observer;

public abstract class StoreScreenBaseUseDownloadView extends StoreScreenBaseView {
	protected StoreCommon mStoreCommon;

	private boolean mHasDownloadObserver;
	private boolean mHasNetworkObserver;
	private final Object mDownloadObserverLock = new Object();
	private final Object mNetworkObserverLock = new Object();

    /**
     * The same instance is registered with every observable, so each deleteObserver call matches
     * its addObserver by identity. Notification data is cast directly, so anything other than
     * ObserverNotificationInfo throws ClassCastException.
     */
    protected final Observer mObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            Log.d("PUBLIS", "### StoreScreenBaseView::mObserver#update received");
            if (!mIsDetached && mStoreCommon != null) {
                ObserverNotificationInfo info = (ObserverNotificationInfo)data;
                mStoreCommon.receiveUpdateNotify(info);
            }
        }
    };

	public StoreScreenBaseUseDownloadView(Context context) {
		super(context);
	}

	public StoreScreenBaseUseDownloadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setManager(MGDownloadManager dlmgr,
			MGFileManager flmgr, MGDatabaseManager dbmgr,
			MGPurchaseContentsManager cmgr,
			MGDownloadServiceManager dlsmgr,
			MGTaskManager tskmgr,
			NetworkConnection nw,
			SyncManager smgr) {
		super.setManager(dlmgr, flmgr, dbmgr, cmgr, dlsmgr, tskmgr, nw, smgr);
		// StoreCommon is rebuilt on every call and reads the fields just set by super.setManager,
		// so super must run first.
		mStoreCommon = new StoreCommon(mContext);
		mStoreCommon.setManager(mDlmgr, mFileManager, mDbmgr, mCmgr, mSmgr);
		// onAttachedToWindow calls this again, and mHasNetworkObserver turns that second call into
		// a no-op.
		addNetworkObserver();
	}

	/**
	 * The instance of DownloadServiceManager might be added multiple times. We must prevent this situation.
	 *
	 * コンテンツダウンロード中の場合のみオブザーバを追加する。
	 */
	protected void addDownloadObserver() {
		synchronized(mDownloadObserverLock) {
			// Registration happens only while a download is in progress, so a screen that becomes
			// visible with nothing downloading gets no download notifications until a later call
			// finds one running. The null check covers attach or visibility changes that happen
			// before setManager.
			if (!mHasDownloadObserver && isContentsDownloading() && mDlsmgr != null) {
				mHasDownloadObserver = true;
				mDlsmgr.addObserver(mObserver);
			}
		}
	}

	/**
	 * We must prevent Service Manager from calling deleteObserver(mObserver)
	 * multiple times without being offset by a call to addObserver(mObserver).
	 *
	 * コンテンツダウンロード中にはオブザーバ削除しない。
	 */
	protected void deleteDownloadObserver() {
		synchronized(mDownloadObserverLock) {
			// A hidden screen keeps its observer while a download is still running, and it is
			// removed on a later call once the download has finished.
			if (mHasDownloadObserver && !isContentsDownloading() && mDlsmgr != null) {
				mHasDownloadObserver = false;
				mDlsmgr.deleteObserver(mObserver);
			}
		}
	}

	/**
	 * オブザーバを強制削除する。
	 */
	protected void deleteDownloadObserverForce() {
		synchronized(mDownloadObserverLock) {
			// Unlike deleteDownloadObserver, this ignores download state and is used on detach, so
			// the service manager stops referencing a view that has left the window.
			if (mHasDownloadObserver && mDlsmgr != null) {
				mHasDownloadObserver = false;
				mDlsmgr.deleteObserver(mObserver);
			}
		}
	}

	protected void addNetworkObserver() {
		synchronized(mNetworkObserverLock) {
			if (!mHasNetworkObserver && mNetworkConnection != null) {
				mHasNetworkObserver = true;
				mNetworkConnection.addObserver(mObserver);
			}
		}
	}

	protected void deleteNetworkObserver() {
		synchronized(mNetworkObserverLock) {
			if (mHasNetworkObserver && mNetworkConnection != null) {
				mHasNetworkObserver = false;
				mNetworkConnection.deleteObserver(mObserver);
			}
		}
	}

	private void addContentsListItemObserver() {
		// There is no flag or null check here, so mCmgr must be set through setManager before the
		// view is attached.
		mCmgr.addObserver(mObserver);
	}

	private void deleteContentsListItemObserver() {
		mCmgr.deleteObserver(mObserver);
	}

	@Override
	public void onAttachedToWindow() {
		// これは、onDetachedFromWindow()で解放されたものを再度獲得しないとダメ
		addNetworkObserver();
		addDownloadObserver();
		addContentsListItemObserver();
		// Observers are added before super clears mIsDetached, so update ignores notifications
		// that arrive until super returns.
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		deleteNetworkObserver();
		deleteDownloadObserverForce();
		deleteContentsListItemObserver();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// 可視状態の時のみオブザーバ登録
		if (visibility == View.VISIBLE) {
			addDownloadObserver();
		} else {
			deleteDownloadObserver();
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			addDownloadObserver();
		} else {
			deleteDownloadObserver();
		}
	}

	@Override
	public boolean checkBackKeyNeeded() {
		// The back key is claimed when the base has a child screen to pop or a download is
		// waiting.
		return super.checkBackKeyNeeded() ? true : isContentsDownloadWaiting();
	}

	@Override
	public boolean onBackKey() {
		boolean rtn = false;
		// This uses the base check rather than this override, so a child screen to pop takes
		// precedence and the waiting state is cleared only when there is none.
		if (!super.checkBackKeyNeeded() && isContentsDownloadWaiting()) {
			clearContentsDownloadWaiting();
			rtn = true;
		} else {
			rtn = super.onBackKey();
		}
		return rtn;
	}

	protected abstract boolean isContentsDownloading();
	protected abstract boolean isContentsDownloadWaiting();
	protected abstract void clearContentsDownloadWaiting();
}
