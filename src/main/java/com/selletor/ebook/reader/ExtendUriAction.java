/*
 * Turns in-app URI actions into screen launches: some go straight to the host's
 * ExtendActionInterface, some start an activity at once, and the rest are queued as delayed
 * messages on ExtHandler, which launches the screen when the message is handled. Viewer requests
 * run through OpenViewerTask. It fetches the content item in the background and sorts it into
 * downloaded, downloading, look-inside, magazine-without-membership or failure. It then starts a
 * download or the viewer, with observers on the download and purchase managers waiting to post the
 * viewer start. mDoTask acts as a busy flag, so openViewer does nothing while it is non-null, and
 * several completion and cancel paths reset it. setManager must run before openViewer or
 * openLastBook, which read the managers it stores.
 */
package com.selletor.ebook.reader;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.selletor.ebook.reader.bookshelf.Magazineshelf;
import com.selletor.ebook.reader.bookshelf.ShelfUtils;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.ContentsListStatus;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.game.GameStarter;
import com.selletor.ebook.reader.main.MainActivity;
import com.selletor.ebook.reader.preference.AccountAuthActivity;
import com.selletor.ebook.reader.store.StoreConfig;
import com.selletor.ebook.reader.store.StoreUtils;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.wallpaper.WallpaperActivity;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;

public class ExtendUriAction implements UriAction.UriActionExtendInterface {
    // mapKey for STARTVIEWER
    private static final int MAP_KEY_START_VIEWER_ITEM = 0;
    /**
     * Key 1 of the SparseArray handed through ExtHandler holds the Boolean look-inside flag; key 0
     * holds the content item, and both cases that start the viewer read them back by these keys.
     */
    private static final int MAP_KEY_START_VIEWER_ISLOOKINSIDE = 1;

    /**
     * Used for every activity start, toast, string lookup and dialog, so it must be able to start
     * activities and show dialogs.
     */
    private final Context mContext;
    private final ExtHandler mHandler;
    /**
     * Spinner shown by OpenViewerTask while the content item is fetched; created in onPreExecute
     * and dismissed in onPostExecute.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Non-null while an OpenViewerTask is in progress; openViewer checks it and skips starting a
     * second task, so prepareRequest, onCancelled and the download-start paths set it back to null
     * to allow the next request.
     */
    private AsyncTask<Void, Long, Long> mDoTask = null;
    /**
     * When null, the store, tag, search, news and bookshelf requests do nothing, and those that
     * return the listener's result report false.
     */
    private ExtendActionInterface mExtendActionInterface = null;

    /**
     * None of the manager fields is set by a constructor; they stay null until setManager is
     * called.
     */
    private MGPurchaseContentsManager mCmgr;

    private MGDatabaseManager mDbmgr;

    private MGDownloadManager mDlmgr;

    private MGDownloadServiceManager mDlsmgr;

    private MGFileManager mFlmgr;

    private SyncManager mSmgr;

    /**
     * Kept so a new toast can cancel the one still on screen instead of queuing behind it.
     */
    private Toast mToast;
    
    /**
     * Only the two-argument constructor sets this; when null, no close codes are reported. Codes
     * sent: -9 spinner cancelled, -1 and -3 task cancelled, -2 item could not be loaded, -4
     * download error or upgrade required, -5 download dialog cancelled.
     */
    private Callback mCallback = null;

    /**
     * Stores the six managers that OpenViewerTask and the handler cases use for lookups, downloads
     * and viewer starts; call before any viewer request.
     */
    public void setManager(MGPurchaseContentsManager cmgr, MGDatabaseManager dbmgr,
            MGDownloadManager dlmgr, MGDownloadServiceManager dlsmgr,
            MGFileManager flmgr, SyncManager smgr) {
        mCmgr = cmgr;
        mDbmgr = dbmgr;
        mDlmgr = dlmgr;
        mDlsmgr = dlsmgr;
        mFlmgr = flmgr;
        mSmgr = smgr;
    }

    /**
     * Navigation hooks supplied by the hosting screen; the methods that return boolean pass that
     * value back as the URI action's result.
     */
    public interface ExtendActionInterface {
        public void openDetailScreen(String contentId);

        public boolean openStoreTop();

        public void openTagScreen(String tagGroup, String tag, String wording);

        public void openSearchScreen(String searchKey, String wording);

        public boolean openNewsScreen();

        public boolean openBookShelf();
    }
    
    /**
     * Receives a negative code when a viewer request ends without the viewer being opened by the
     * normal path, or when the user cancels one of its dialogs.
     */
    public interface Callback {
        public void onClose(long result);
    }

    /**
     * Without a callback, close codes are dropped and only toasts report failures.
     */
    public ExtendUriAction(Context c) {
        Log.d("KINH", "ExtendUriAction(Context c)");
        mContext = c;
        // Handler's no-argument constructor binds to the constructing thread's Looper, so this
        // object must be created on a thread with a Looper, normally the main thread; every queued
        // launch then runs there.
        mHandler = new ExtHandler();
    }
    
    /**
     * Same as the one-argument form, but failures and cancellations of viewer requests are also
     * reported through the callback.
     */
    public ExtendUriAction(Context c, Callback callback) {
        Log.d("KINH", "ExtendUriAction(Context c, Callback callback)");
        mContext = c;
        mHandler = new ExtHandler();
        mCallback = callback;
    }

    public void setExtendActionInterface(ExtendActionInterface listener) {
        mExtendActionInterface = listener;
    }

    /**
     * Each request method clears all pending messages before queuing its own, and handleMessage
     * clears the queue again afterwards, so of several requests sent close together only the last
     * one reaches handleMessage.
     */
    class ExtHandler extends Handler {
        /**
         * The nine message codes below double as the what values that killAll removes; a new code
         * needs a kill call there too.
         */
        private final int REQUEST_SHOW_DETAIL_VIEW = 0;
        private final int REQUEST_START_VIEWER = 1;
        private final int REQUEST_SHOW_TOAST = 2;
        private final int REQUEST_SHOW_WALLPAPER = 3;
        private final int REQUEST_START_GAME = 4;
        private final int REQUEST_START_BROWSER = 5;
        private final int REQUEST_START_VIDEO = 6;
        private final int REQUEST_START_VIEWER_STREAMING = 7;
        private final int REQUEST_UPGRADE = 8;

        /**
         * Dispatches on msg.what and checks that msg.obj has the expected type, quietly returning
         * when it does not; the finally block runs even after such early returns.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                case REQUEST_SHOW_DETAIL_VIEW: {
                    if (!(msg.obj instanceof String)) {
                        return;
                    }

                    if (mExtendActionInterface != null) {
                        mExtendActionInterface.openDetailScreen((String) msg.obj);
                    }
                    return;
                }
                case REQUEST_START_VIEWER: {
                    // The SparseArray comes from requestViewer in OpenViewerTask, built with the
                    // MAP_KEY constants; its values are cast without checks, so other callers must
                    // follow the same layout.
                    if (!(msg.obj instanceof SparseArray<?>)) {
                        return;
                    }

                    @SuppressWarnings("unchecked")
                    SparseArray<Object> params = (SparseArray<Object>) msg.obj;
                    MGOnlineContentsListItem item = (MGOnlineContentsListItem) params
                            .get(MAP_KEY_START_VIEWER_ITEM);
                    Boolean isLookInside = (Boolean) params.get(MAP_KEY_START_VIEWER_ISLOOKINSIDE);
                    StoreUtils.startViewer(mContext, item, mDbmgr, mCmgr, mSmgr, isLookInside);
                    return;
                }
                case REQUEST_SHOW_TOAST: {
                    if (msg.obj == null || !(msg.obj instanceof String)) {
                        return;
                    }

                    // Cancelling first means a fast series of messages replaces the visible toast
                    // rather than stacking long toasts one after another.
                    if (mToast != null) {
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG);
                    mToast.show();
                    return;
                }
                case REQUEST_SHOW_WALLPAPER: {
                    Intent intent = new Intent();
                    intent.setClass(mContext, WallpaperActivity.class);
                    mContext.startActivity(intent);
                    return;
                }
                case REQUEST_START_GAME: {
                    // arg1 carries the game index that openGame clamped to zero or above.
                    GameStarter.startGame(mContext, msg.arg1);
                    return;
                }
                case REQUEST_START_BROWSER: {
                    if (msg.obj == null || !(msg.obj instanceof String)) {
                        return;
                    }

                    Bundle extra = new Bundle();
                    // The flag is passed in the extras bundle to BrowserStarter together with the
                    // URL.
                    extra.putBoolean("useExtInterface", true);
                    BrowserStarter.startDefaultBrowser(mContext, (String) msg.obj, extra);
                    return;
                }
                case REQUEST_START_VIDEO: {
                    if (msg.obj == null || !(msg.obj instanceof String)) {
                        return;
                    }

                    Uri uri = Uri.parse((String) msg.obj);
                    String vid = uri.getQueryParameter("v");
                    // A URL without a v parameter, or with an empty one, starts nothing.
                    if (vid == null || vid.length() == 0) {
                        return;
                    }

                    Intent intent = new Intent();
                    intent.setClass(mContext, IntroVideoActivity.class);
                    intent.setData(Uri.parse("ytv://" + vid));
                    mContext.startActivity(intent);
                    return;
                }
                case REQUEST_START_VIEWER_STREAMING: {
                    if (!(msg.obj instanceof SparseArray<?>)) {
                        return;
                    }

                    @SuppressWarnings("unchecked")
                    SparseArray<Object> params = (SparseArray<Object>) msg.obj;
                    MGOnlineContentsListItem item = (MGOnlineContentsListItem) params
                            .get(MAP_KEY_START_VIEWER_ITEM);
                    Boolean isLookInside = (Boolean) params.get(MAP_KEY_START_VIEWER_ISLOOKINSIDE);
                    StoreUtils.startViewerStreaming(mContext, item, mDbmgr, isLookInside, mFlmgr,
                            mCmgr, mSmgr);
                    return;
                }
                case REQUEST_UPGRADE:
                    // The version-up dialog is shown with a null listener, so nothing here reacts
                    // to the user's choice.
                    MGDialogManager.showApplicationVersionUpDlg(mContext, null);
                    return;
                default:
                    return;
                }
            } finally {
                // Clearing every code after handling means any message queued while this one was
                // pending is discarded, so a burst of requests leads to at most one action.
                killAll();
            }
        }

        /**
         * Covers all nine request codes; removing them one by one lets a single code be dropped
         * with kill.
         */
        void killAll() {
            kill(REQUEST_SHOW_DETAIL_VIEW);
            kill(REQUEST_START_VIEWER);
            kill(REQUEST_SHOW_TOAST);
            kill(REQUEST_SHOW_WALLPAPER);
            kill(REQUEST_START_GAME);
            kill(REQUEST_START_BROWSER);
            kill(REQUEST_START_VIDEO);
            kill(REQUEST_UPGRADE);
            kill(REQUEST_START_VIEWER_STREAMING);
        }

        /**
         * hasMessages and removeMessages match on what only, so every queued message with that
         * code is removed whatever its obj.
         */
        public void kill(int what) {
            if (hasMessages(what)) {
                removeMessages(what);
            }
        }

        /**
         * Like every request method below: it first drops all pending requests, then queues a
         * single message after delay milliseconds; callers in this class pass 0.
         */
        void requestStartViewer(SparseArray<Object> params, int delay) {
            killAll();

            Message msg = new Message();
            msg.what = REQUEST_START_VIEWER;
            msg.obj = params;
            sendMessageDelayed(msg, delay);
        }

        /**
         * Same params layout as requestStartViewer, but handled by
         * StoreUtils.startViewerStreaming, which also gets the file manager.
         */
        void requestStartViewerStreaming(SparseArray<Object> params, int delay) {
            killAll();

            Message msg = new Message();
            msg.what = REQUEST_START_VIEWER_STREAMING;
            msg.obj = params;
            sendMessageDelayed(msg, delay);
        }

        /**
         * The content id is handed to the listener's openDetailScreen on the handler thread;
         * nothing is opened when no listener is set by then.
         */
        void requestShowDetailView(String contentId, int delay) {
            killAll();

            Message msg = new Message();
            msg.what = REQUEST_SHOW_DETAIL_VIEW;
            msg.obj = contentId;
            sendMessageDelayed(msg, delay);
        }

        /**
         * Used from background and observer threads to show failure and retry messages on the
         * handler's thread.
         */
        void requestShowToast(String message, int delay) {
            killAll();

            Message msg = new Message();
            msg.what = REQUEST_SHOW_TOAST;
            msg.obj = message;
            sendMessageDelayed(msg, delay);
        }

        /**
         * Carries no payload; the handler opens the application version-up dialog.
         */
        void requestUpGrade(int delay) {
            killAll();

            Message msg = new Message();
            msg.what = REQUEST_UPGRADE;
            sendMessageDelayed(msg, delay);
        }

        void requestShowWallpaper(int delay) {
            killAll();

            Message msg = new Message();
            msg.what = REQUEST_SHOW_WALLPAPER;
            sendMessageDelayed(msg, delay);
        }

        /**
         * The id goes in arg1 so no object is attached to the message.
         */
        void requestStartGame(int id, int delay) {
            killAll();

            Message msg = new Message();
            msg.what = REQUEST_START_GAME;
            msg.arg1 = id;
            sendMessageDelayed(msg, delay);
        }

        /**
         * Queues the URL for the default browser; openWebView returns true before the browser
         * actually starts.
         */
        void requestStartWebView(String url, int delay) {
            killAll();

            Message msg = new Message();
            msg.what = REQUEST_START_BROWSER;
            msg.obj = url;
            sendMessageDelayed(msg, delay);
        }

        /**
         * The URL is parsed only when handled, so a URL without a v parameter is still accepted
         * here and reported as handled.
         */
        void requestStartVideo(String url, int delay) {
            killAll();

            Message msg = new Message();
            msg.what = REQUEST_START_VIDEO;
            msg.obj = url;
            sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Returns false without doing anything, as do the other handlers marked unsupported below.
     */
    @Override
    public boolean openYoutube(String uriStr) {
        // unsupported
        return false;
    }

    @Override
    public boolean openItunes(String uriStr) {
        // unsupported
        return false;
    }

    @Override
    public boolean openWebView(String uriStr) {
        mHandler.requestStartWebView(uriStr, 0);
        return true;
    }

    /**
     * A null search key opens the store top and returns the listener's answer, or false without a
     * listener; a non-null key returns true even when no listener is there to open the search
     * screen.
     */
    @Override
    public boolean openStoreSearch(String uriStr, String search, String wording) {
        boolean ret = false;

        if (search == null) {
            // top
            if (mExtendActionInterface != null) {
                ret = mExtendActionInterface.openStoreTop();
            }
        } else {
            if (mExtendActionInterface != null) {
                mExtendActionInterface.openSearchScreen(search, wording);
            }
            ret = true;
        }

        return ret;
    }

    /**
     * Returns true whether or not a listener exists to open the tag screen.
     */
    @Override
    public boolean openStoreTag(String uriStr, String taggroup, String tag, String wording) {
        if (mExtendActionInterface != null) {
            mExtendActionInterface.openTagScreen(taggroup, tag, wording);
        }
        return true;
    }

    /**
     * Goes through the handler, so it clears any other pending launch and only then shows the
     * detail screen.
     */
    @Override
    public boolean openStoreContent(String uriStr, String contentId) {
        mHandler.requestShowDetailView(contentId, 0);
        return true;
    }

    /**
     * Returns true even when it ignores the call because a task is already running.
     */
    @Override
    public boolean openViewer(String uriStr, String contentId, String page) {
        Log.d("KINH", "ExtendUriAction.openViewer() uriStr = " + uriStr + ".contentId=" + contentId
                + ".page=" + page);
        if (mDoTask == null) {
            int startPos = -1;// Webからのアクセスが無い場合は、設定をそのまま引き継ぐ
            String startIndex = null;
            // page fills both start values: page 12 gives startPos 12 and startIndex 12, while a
            // non-numeric page such as ch3 leaves startPos at -1 and sets startIndex to ch3.
            if (null != page) {
                try {
                    startPos = Integer.valueOf(page);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                startIndex = page;
            }

            // reqtype comes from the URI query and defaults to 0; a value of 1 makes the task skip
            // opening a purchased or free title that is still downloading and try look-inside
            // instead.
            Uri uri = Uri.parse(uriStr);
            String temp = uri.getQueryParameter("reqtype");
            int reqType = 0;
            if (temp == null) {
                reqType = 0;
            } else {
                reqType = Integer.valueOf(temp);
            }

            // The task is stored before execute so a second openViewer arriving during the
            // background fetch sees it and is ignored.
            mDoTask = new OpenViewerTask(mContext, contentId, startPos, startIndex, reqType);
            mDoTask.execute((Void) null);
        }
        return true;
    }

    /**
     * Needs setManager to have run; with no last-opened book recorded it reports false, otherwise
     * it reopens that book without a start page.
     */
    @Override
    public boolean openLastBook(String uriStr) {
        String contentId = mDbmgr.getLastOpenBookIdSafe();
        if (contentId == null) {
            return false;
        }
        return openViewer(uriStr, contentId, null);
    }

    @Override
    public boolean openNetAd(String uriStr, String spot) {
        // unsupported
        return false;
    }

    @Override
    public boolean openContentsList(String uriStr) {
        // unsupported
        return false;
    }

    @Override
    public boolean openGame(String uriStr, String id) {
        // the id (com-access-game://N) indexes R.array.game_list; a missing, negative or
        // non-numeric id starts game 0
        int nId = 0;
        try {
            nId = Math.max(0, Integer.parseInt(id));
        } catch (NumberFormatException e) {
        }
        // Routed through the handler like the other launches, so the game starts after this call
        // has returned true.
        mHandler.requestStartGame(nId, 0);
        return true;
    }

    @Override
    public boolean openWallpaper(String uriStr) {
        mHandler.requestShowWallpaper(0);
        return true;
    }

    @Override
    public boolean openPvList(String uriStr) {
        // unsupported
        return false;
    }

    @Override
    public boolean openNews(String uriStr) {

        boolean ret = false;

        if (mExtendActionInterface != null) {
            ret = mExtendActionInterface.openNewsScreen();
        }

        return ret;
    }

    @Override
    public boolean openVideo(String uriStr) {
        mHandler.requestStartVideo(uriStr, 0);
        return true;
    }

    @Override
    public boolean openBrowser(String uriStr) {
        // unsupported
        return false;
    }

    @Override
    public boolean openMailer(String uriStr) {
        // unsupported
        return false;
    }

    @Override
    public boolean openDial(String uriStr) {
        // unsupported
        return false;
    }

    /**
     * Starts the sign-in screen directly rather than through the handler, so pending handler
     * requests are left as they are.
     */
    @Override
    public boolean openAccountAuthScreen(String uriStr) {

        Intent intent = new Intent();
        intent.setClass(mContext, AccountAuthActivity.class);
        // This extra names the scene the account screen opens in.
        intent.putExtra("intentextra_start_scene", "com-access-signin");
        // SINGLE_TOP reuses the account screen if it is already on top of its task instead of
        // stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A missing activity is only logged; the method still reports true.
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean openBookShelf(String uriStr) {

        boolean ret = false;

        if (mExtendActionInterface != null) {
            ret = mExtendActionInterface.openBookShelf();
        }

        return ret;
    }

    /**
     * Runs one viewer request. doInBackground looks up and classifies the item on a worker thread,
     * onPostExecute calls startViewer, and the observers and listener below then wait for download
     * notifications and post the viewer start through ExtHandler.
     */
    private final class OpenViewerTask extends AsyncTask<Void, Long, Long> {
        /**
         * Result codes returned by doInBackground and compared in onPostExecute; RESULT_FAIL is
         * also the default when no branch sets a result.
         */
        private final long RESULT_FAIL = -1;
        private final long RESULT_DONE_DOWNLOADED = 0;
        private final long RESULT_DONE_DOWNLOADING = 1;
        private final long RESULT_DONE_LOOKINSIDE_DOWNLOADING = 2;
        private final long RESULT_DONE_LOOKINSIDE_DOWNLOADED = 3;
        private final long RESULT_MAGAZINE_NO_MEMBERSHIP = 4;
        
        private final Context mContext;
        private final String mContentId;
        private final int mStartPage;
        private final String mStartIndex;
        private final int mReqType;
        
        /**
         * Item chosen in doInBackground, read by onPostExecute when it calls startViewer.
         */
        private MGOnlineContentsListItem mResultItem = null;
        /**
         * Created with the task, so its Handler binds to the Looper of the thread that called
         * openViewer, and dialog work posted to it runs there.
         */
        private final DownloadProgressDialogHandler mDownloadProgressDialogHandler = new DownloadProgressDialogHandler();
        /**
         * The item being waited on; non-null only between an observer match and the next
         * prepareRequest, which clears it so later notifications for that id are ignored.
         */
        private MGOnlineContentsListItem mContentItem = null;
        private boolean mIsStreaming = false;
        /**
         * Set by startViewer and copied into the viewer params, so the viewer opens the
         * look-inside edition when true.
         */
        private boolean mIsLookInside = false;

        /**
         * Listens while the download progress dialog is open: it is added when the dialog is shown
         * and removed in the dialog's dismiss listener. It updates progress, opens the viewer on
         * success and reports pending, upgrade or failure.
         */
        private final Observer mDownloadDialogObserver = new Observer() {
            public void update(Observable o, Object arg) {
                ObserverNotificationInfo notifyInfo = (ObserverNotificationInfo) arg;

                // A null argument throws instead of being ignored, so every notifying manager must
                // pass an ObserverNotificationInfo.
                if (notifyInfo == null) {
                    throw new NullPointerException(
                            "OpenViewerTask#mDownloadDialogObserver#update : ObserverNotificationInfo is null");
                }

                // The item is looked up again on each notification, so progress and status come
                // from the current cached entry rather than the one fetched by doInBackground.
                MGOnlineContentsListItem item = MGPurchaseContentsManager
                        .getContentsListItemByContentID(mContentId);

                if (item == null) {
                    throw new NullPointerException(
                            "OpenViewerTask#mDownloadDialogObserver#update : MGOnlineContentsListItem is null");
                }

                switch (notifyInfo.mObserverType) {
                case DOWNLOADING_OBSERVER: {
                    // タイトルのダウンロード状態を判定
                    ObserverNotificationInfo.DownloadingInfo info = notifyInfo.mDownloadingInfo;
                    // Notifications for other titles return here, so one observer can sit on
                    // shared managers without reacting to unrelated downloads.
                    if (!info.mContentsId.equals(mContentId)) {
                        return;
                    }

                    switch (info.mNotifyType) {
                    case DOWNLOADINGINFO_DOWNLOADING: {
                        // ダウンロード中ステータス
                        // プログレスバーの更新
                        mDownloadProgressDialogHandler
                                .requestSetDownloadProgress(item.getDownloadingProgress());
                    }
                        break;
                    case DOWNLOADINGINFO_DOWNLOADED: {
                        // ダウンロードが完了したら呼ばれる
                        switch (info.mResponse) {
                        // A successful download records the item and posts the viewer start, which
                        // in turn dismisses the dialog through prepareRequest.
                        case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK: {
                            mContentItem = item;
                            requestViewer();
                        }
                            break;
                        // Pending only shows the retry toast; unlike the other outcomes it does
                        // not call prepareRequest.
                        case MGConnectionManager.MGV_HTTP_RESPONSECODE_ORDERPENDING: {
                            mHandler.requestShowToast(
                                    mContext.getString(R.string.suspend_download_will_retry_when_upconnoction), 0);
                        }
                            break;
                        case MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE: {
                            requestUpGrade();
                        }
                            break;
                        // Any other response code counts as failure and reports -4 through
                        // requestError.
                        default: {
                            requestError();
                            return;
                        }
                        }

                    }
                        break;
                    case DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE: {
                        // ファイル単位で、ダウンロード＆展開処理が完了した場合に、通知されるステータス
                        // 完了パーセンテージを表示する
                        mDownloadProgressDialogHandler
                                .requestSetDownloadProgress(item.getDownloadingProgress());
                    }
                        break;
                    }
                }
                    break;
                case CONTENTS_STATUS_CHANGED_OBSERVER: {
                    // タイトルのダウンロード状態を判定
                    ObserverNotificationInfo.ContentsStatusInfo info = notifyInfo.mContentsStatusInfo;
                    if (!info.mContentsId.equals(mContentId)) {
                        return;
                    }

                    // When the item's status matches mask 384, or it is a comic matching mask 64,
                    // the viewer is started in streaming mode without waiting for the download to
                    // finish.
                    if (item.checkDownloadStatusMultipleOR(384)
                            || item.isComic()
                            && item.checkDownloadStatusMultipleOR(64)) {
                        mContentItem = item;
                        requestViewerStreaming();
                        return;
                    }
                }
                }
            }
        };

        /**
         * Reacts only when mContentItem is set and the notification is for that item; it starts
         * the viewer, reports pending, or reports an error depending on the notify type and
         * response.
         */
        private final Observer mObserver = new Observer() {
            public void update(Observable o, Object arg) {
                // The argument is cast and dereferenced without a null check, so a null
                // notification throws here.
                ObserverNotificationInfo.DownloadingInfo info = ((ObserverNotificationInfo) arg).mDownloadingInfo;

                if (mContentItem != null) {
                    if (mContentItem.mContentID.equals(info.mContentsId)) {
                        // In streaming mode, each finished file triggers a check of the title's
                        // format to decide whether the viewer can open before the full download
                        // ends.
                        if (mIsStreaming
                                && info.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
                            ContentsInfo contentsinfo = mDbmgr.getDownloadListOne( mContentItem.mContentID );
                            
                            // When the database has no record, the contents info is loaded
                            // instead, and only if the download manager already has the item's
                            // info; otherwise the request fails.
                            if( contentsinfo == null ){
                                if (!mDlmgr.checkAlreadyInfoDownload(mContentItem)) {
                                    requestError();
                                    return;
                                }
                                Log.i("PUBLIS", "mIsStreaming == true ContentsInfo selectContent()");
                                ArrayList<ContentsInfo> streamingInfo = MGContentsManager
                                        .loadContentsInfo(mContentItem.mContentID);
                                if(streamingInfo == null || streamingInfo.get(0) == null) {
                                    requestError();
                                    return;
                                }
                                contentsinfo = streamingInfo.get(0);
                            }

                            // Format 0 turns off streaming so later file notifications fall
                            // through to the DOWNLOADED branches and wait for the full download;
                            // any other format opens the viewer now.
                            if (contentsinfo.mContentFormat == 0) {
                                // ストリーミングせずダウンロードを待つ
                                mIsStreaming = false;
                            } else {
                                requestViewer();
                            }
                        } else if (info.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                                && info.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK) { // 正常にダウンロードされたので開く
                            requestViewer();
                        } else if (info.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                                && info.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_ORDERPENDING) { // ネットワーク接続が断たれたので保留とする
                            requestPending();
                        } else if (info.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                                && info.mResponse != 0) { // それ以外のエラーなので失敗とする
                            requestError();
                        }
                    }
                }
            }
        };

        /**
         * startPos and startIndex are stored unchanged and written into the item's viewer
         * parameters later in startViewer.
         */
        OpenViewerTask(Context c, String contentId, int startPos, String startIndex, int reqType) {
            super();
            mContext = c;
            mContentId = contentId;
            mStartPage = startPos;
            mReqType = reqType;
            mStartIndex = startIndex;
            Log.d("KINH", "OpenViewerTask.openViewer() reqType = " + reqType + ".contentId="
                    + contentId + ".startPos=" + startPos + ".startIndex=" + mStartIndex);
        }

        /**
         * The spinner can be cancelled. Cancelling reports -9 at once; AsyncTask then calls
         * onCancelled(Long) instead of onPostExecute, which reports -1 and, through super,
         * onCancelled(), which clears mDoTask and reports -3.
         */
        @Override
        protected void onPreExecute() {
            mProgressDialog = MGDialogManager.createProgressDialog(mContext, mContext
                    .getString(R.string.contents_downloading_getting_content_list), true,
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // cancel(true) also interrupts the worker thread, which can cut short
                            // the latch wait below.
                            mDoTask.cancel(true);
                            
                            if (mCallback != null) {
                                mCallback.onClose(-9L);
                            }
                            
                        }
                    });
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        }
        
        /**
         * super.onCancelled(result) is what reaches onCancelled(), so removing that call would
         * leave mDoTask set and block later viewer requests.
         */
        @Override
        protected void onCancelled(Long result) {
            if (mCallback != null) {
                mCallback.onClose(-1L);
            }
            super.onCancelled(result);
        }

        /**
         * Uses the managers from setManager. Returns one of the RESULT codes, and for the success
         * codes also fills mResultItem; RESULT_MAGAZINE_NO_MEMBERSHIP leaves it null.
         */
        @Override
        protected Long doInBackground(Void... arg0) {

            // ProgressDialogを最低500ms表示するための待ち合わせ用
            final CountDownLatch progressDialogLatch = new CountDownLatch(1);
            // The countdown is posted to ExtHandler's thread, so it fires about 500 ms after the
            // task starts regardless of how fast the lookup is.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    progressDialogLatch.countDown();
                }
            }, 500);

            // Every break taken before a result is assigned leaves RESULT_FAIL, which
            // onPostExecute turns into the failure toast and code -2.
            long result = RESULT_FAIL;
            try {
                MGOnlineContentsListItem item;
                Log.d("KINH", "OpenViewerTask =>GET MGOnlineContentsListItem >>> 1");
                MGContentsManager.removeContentID( mContentId );
                item = mCmgr
                        .getContentsListItemByContentIDFromServerIfNecessary(mContentId);
                Log.d("KINH", "OpenViewerTask =>GET MGOnlineContentsListItem >>> 2");

                // The do-while(false) lets each check leave with break, keeping whatever result
                // was set at that point.
                do { // 共通エラー処理
                    // アイテムがない
                    if (item == null) {
                        Log.d("KINH", "OpenViewerTask =>item == null");
                        break;
                    }

                    boolean bANS = StoreConfig.isLockedContents(item);
                    Log.d("KINH", "OpenViewerTask => StoreConfig.isLockedContents(item)=" + bANS);
                    // ANSによる読書制限
                    if (bANS) {
                        break;
                    }

                    // キャンセルされた
                    if (item == null)
                        break;
                    // The task is checked through the outer mDoTask field, so a cancel from the
                    // spinner stops classification here and leaves RESULT_FAIL.
                    if (mDoTask.isCancelled())
                        break;

                    // サンプル本はオフライン状態を解除して開く
                    if (MGConnectionManager.getOfflineStatus()
                            && MainActivity.isSampleBook(item.mContentID)) {
                        // Only sample books lift the global offline flag; for other titles the
                        // flag stays as it is.
                        MGConnectionManager.setOfflineStatus(false);
                    }

                    // Membership is read from the magazine shelf whose id ShelfUtils reports as
                    // current; its permission decides the magazine branch.
                    Magazineshelf currentMagazineshelf = mDbmgr
                            .getMagazineshelfList().get(ShelfUtils.getCurrentMagazineShelfId());
                    // For a magazine on a shelf without permission: look-inside already downloaded
                    // gives 3, look-inside present but not downloaded gives 2, no look-inside
                    // gives 4 and the membership dialog.
                    if (item.isMagazine() && (currentMagazineshelf.getPermission() == false)) {
                        // 雑誌で会員以外の場合は、立ち読みのみ可能
                        if (item.hasLookInside()
                                && item.getCurrentStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED) {
                            mResultItem = item;
                            result = RESULT_DONE_LOOKINSIDE_DOWNLOADED;
                            break;
                        } else if (item.hasLookInside()
                                && item.getCurrentStatus() != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED) {
                            mResultItem = item;
                            result = RESULT_DONE_LOOKINSIDE_DOWNLOADING;
                            break;
                        } else {
                            // 読書不可
                            result = RESULT_MAGAZINE_NO_MEMBERSHIP;
                            break;
                        }
                    } else {
                        // Other titles, and magazines on a permitted shelf: a fully downloaded
                        // title gives 0; a purchased, free or magazine title gives 1 unless
                        // reqType is 1.
                        if (item.isContentsDownloaded()) {
                            // 開ける
                            mResultItem = item;
                            result = RESULT_DONE_DOWNLOADED;
                            break;
                        } else if (item.isPurchased() || item.isFree() || item.isMagazine()) {
                            // With reqType 1, a purchased title that is not yet downloaded falls
                            // through to look-inside, for example 3 when its look-inside is
                            // already downloaded, or RESULT_FAIL when it has none.
                            if (mReqType != 1) {
                                // 開けるようにダウンロード中であり，ダウンロード中も開く場合
                                mResultItem = item;
                                result = RESULT_DONE_DOWNLOADING;
                                break;
                            }
                        }

                        // 読めなければ立読み
                        if (item.hasLookInside()
                                && item.getCurrentStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED) {
                            mResultItem = item;
                            result = RESULT_DONE_LOOKINSIDE_DOWNLOADED;
                            break;
                        } else if (item.hasLookInside()
                                && item.getCurrentStatus() != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED) {
                            mResultItem = item;
                            result = RESULT_DONE_LOOKINSIDE_DOWNLOADING;
                            break;
                        }
                    }

                } while (false);

            } finally {
                try {
                    // Waiting in finally holds even a failed or exceptional lookup until the latch
                    // opens, so the spinner stays up at least that long.
                    progressDialogLatch.await();
                } catch (InterruptedException e) {
                    Log.d("KINH","OpenViewerTask =>InterruptedException="+ e.getMessage());
                    e.printStackTrace();
                }
            }

            return Long.valueOf(result);
        }

        /**
         * The spinner is dismissed for every result. Failure and no-membership clear mDoTask here;
         * the download and look-inside results leave it to startViewer and its download-start
         * listener.
         */
        @Override
        protected void onPostExecute(Long result) {
            mProgressDialog.dismiss();
            // A result that matches no branch dismisses the spinner and does nothing else, leaving
            // mDoTask set.
            if (result == RESULT_FAIL) {
                Log.d("KINH", "OpenViewerTask => onPostExecute=RESULT_FAIL");
                mHandler.requestShowToast(
                        mContext.getString(R.string.end_function_error_fail_content_load), 0);
                mDoTask = null;
                if (mCallback != null) {
                    Log.d("KINH", "OpenViewerTask => onPostExecute=RESULT_FAIL >>> CALLBACK");
                    mCallback.onClose(-2L);
                } else {
                    Log.d("KINH", "OpenViewerTask => onPostExecute=RESULT_FAIL >>> NOT CALLBACK");
                }

            } else if (result == RESULT_MAGAZINE_NO_MEMBERSHIP) {
                // The left button opens the magazine store page with ACTION_VIEW; cancel and the
                // right button do nothing further.
                MGDialogManager.showTwinBtnAlertDlg(
                        mContext, 
                        mContext.getString(R.string.msg_notify_no_menbership), 
                        mContext.getString(R.string.label_application), 
                        mContext.getString(R.string.MGV_DLG_LABEL_CANCEL), 
                        true, 
                        new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                            @Override
                            public void OnClick(boolean leftButtonSelected) {
                                if(leftButtonSelected){
                                    Intent intent=new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("http://store.example/magazine/"));
                                    mContext.startActivity(intent);
                                }
                            }
    
                            @Override
                            public void onCancel() {
                                // none
                            }
                });
              mDoTask = null;
            } else if (result == RESULT_DONE_DOWNLOADED) {
                Log.d("KINH", "OpenViewerTask => onPostExecute)=RESULT_DONE_DOWNLOADED");
                // Both full-title results go to startViewer with look-inside off and streaming on,
                // so an item still downloading is handled by the download-start path.
                startViewer(mResultItem, false, true, mStartPage, mStartIndex);
            } else if (result == RESULT_DONE_DOWNLOADING) {
                Log.d("KINH", "OpenViewerTask => onPostExecute)=RESULT_DONE_DOWNLOADING");
                startViewer(mResultItem, false, true, mStartPage, mStartIndex);
            } else if (result == RESULT_DONE_LOOKINSIDE_DOWNLOADING) {
                Log.d("KINH", "OpenViewerTask => onPostExecute)=RESULT_DONE_LOOKINSIDE_DOWNLOADING");
                // Both look-inside results open the look-inside edition; the download helper
                // decides whether a download is still needed.
                startViewer(mResultItem, true, true, mStartPage, mStartIndex);
            } else if (result == RESULT_DONE_LOOKINSIDE_DOWNLOADED) {
                Log.d("KINH", "OpenViewerTask => onPostExecute)=RESULT_DONE_LOOKINSIDE_DOWNLOADED");
                startViewer(mResultItem, true, true, mStartPage, mStartIndex);
            }
        }

        /**
         * Reached through super.onCancelled(result) above; it frees the task slot and reports -3
         * after the -1 from onCancelled(Long).
         */
        @Override
        protected void onCancelled() {
            mDoTask = null;
            if (mCallback != null) {
                mCallback.onClose(-3L);
            }
        }

        /**
         * Writes the start position, index, look-inside and streaming flags into the item's viewer
         * parameters before any download starts, so the viewer reads them when it eventually
         * opens.
         */
        private void startViewer(final MGOnlineContentsListItem item, final boolean lookInside, boolean isStreaming, int startPos, String startIndex) {
            mIsLookInside = lookInside;
            item.getViewerStartParam().putInt("START_POS", startPos);
            item.getViewerStartParam().putString("START_INDEX", startIndex);
            item.getViewerStartParam().putBoolean("isLookInside",
                    lookInside);
            item.getViewerStartParam().putBoolean("IsStreaming",
                    isStreaming);

            // Parsed as (lookInside and look-inside download) or (not lookInside and contents
            // download), so only the helper matching the edition runs; a true result frees the
            // task slot at once.
            if (lookInside
                    && StoreUtils.startLookinsideDownload(mContext, item, mCmgr, mDbmgr,
                            mSmgr, mConnectionNotifyListener, isStreaming, item.isComic(), true,
                            mFlmgr, false)
                    || !lookInside
                    && StoreUtils.startContentsDownload(mContext, item, mCmgr, mDbmgr, mSmgr,
                            mConnectionNotifyListener, isStreaming, item.isComic(), true, true,
                            mFlmgr, new StoreUtils.StartDownloadResultListener() {

                                @Override
                                public void onStartDownlaodResult(int result,
                                        MGOnlineContentsListItem item) {
                                    // Result 1 or 2 from the contents download start only frees
                                    // the slot; otherwise mask 22 decides between showing the
                                    // progress dialog and streaming the viewer at once.
                                    if (result == 1 || result == 2) {
                                        mDoTask = null;
                                        return;
                                    } else if (item.checkDownloadStatusMultipleOR(22)) {
                                        // ダウンロード実行の必要があった
                                        showDetailViewOrDownloadProgressDlg(item, lookInside);
                                    } else {
                                        StoreUtils.startViewerStreaming(mContext, item, mDbmgr,
                                                lookInside, mFlmgr, mCmgr, mSmgr);
                                    }
                                    mDoTask = null;
                                }
                            })) {
                mDoTask = null;
            } else if (lookInside) {
                // A look-inside download that returned false is handled here instead of in a
                // listener: mask 22 shows the progress dialog, otherwise the viewer is streamed
                // right away.
                if (item.checkDownloadStatusMultipleOR(22)) {
                    // ダウンロード実行の必要があった
                    showDetailViewOrDownloadProgressDlg(item, lookInside);
                } else {
                    StoreUtils.startViewerStreaming(mContext, item, mDbmgr, lookInside, mFlmgr,
                            mCmgr, mSmgr);
                }
                mDoTask = null;
            }
            
        }

        /**
         * Shows only the download progress dialog, whose observer then opens the viewer when the
         * download notifications arrive.
         */
        private void showDetailViewOrDownloadProgressDlg(MGOnlineContentsListItem item, boolean lookInside) {
            mDownloadProgressDialogHandler.requestShowDownloadProgressDialog();
        }
        
        /**
         * Owns one progress dialog at a time and reuses it while it exists; it does all dialog
         * work on this handler's thread, so observer callbacks on other threads only post to it.
         */
        private class DownloadProgressDialogHandler extends Handler {
            private ProgressDialog mDownloadProgressDialog = null;

            private void requestShowDownloadProgressDialog() {
                // Posting at the front of the queue lets the dialog appear before any progress
                // updates already queued behind it.
                postAtFrontOfQueue(new Runnable() {

                    @Override
                    public void run() {
                        // Cancelling the dialog cancels this title's download and reports -5.
                        if (mDownloadProgressDialog == null) {
                            mDownloadProgressDialog = MGDialogManager.createProgressDialog(mContext,
                                    mContext.getString(R.string.end_function_prepare_downloading), true,
                                    new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // キャンセル処理
                                            mDlmgr.cancelDownload(mContentId);
                                            
                                            if (mCallback != null) {
                                                mCallback.onClose(-5L);
                                            }
                                            
                                        }
                                    });
                            // Dismissing removes the dialog observer from both managers and clears
                            // the field, so the next request builds a new dialog and registers
                            // again.
                            mDownloadProgressDialog
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // dismiss時にobserverを削除する
                                            mDlsmgr.deleteObserver(mDownloadDialogObserver);
                                            mCmgr.deleteObserver(mDownloadDialogObserver);
                                            mDownloadProgressDialog = null;
                                        }
                                    });
                            mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            // Progress is shown on a 0 to 100 scale; the dialog restarts from 0
                            // each time it is shown.
                            mDownloadProgressDialog.setMax(100);
                        }
                        mDownloadProgressDialog.setProgress(0);
                        mDownloadProgressDialog.show();
                        // Observers are added only once the dialog is showing, so progress updates
                        // always have a dialog to update.
                        mDlsmgr.addObserver(mDownloadDialogObserver);
                        mCmgr.addObserver(mDownloadDialogObserver);
                    }
                });

            }

            /**
             * Posted rather than run directly because it is called from observer threads; the
             * dismiss listener then removes the observers.
             */
            protected void requestDismissDownloadProgressDialog() {
                post(new Runnable() {

                    @Override
                    public void run() {
                        if (mDownloadProgressDialog != null) {
                            mDownloadProgressDialog.dismiss();
                        }
                    }
                });
            }

            /**
             * Applies progress only while the dialog is showing and only upward: at 40, an update
             * of 35 is ignored and 60 is applied.
             */
            protected void requestSetDownloadProgress(final int progress) {
                post(new Runnable() {

                    @Override
                    public void run() {
                        if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing()
                                && mDownloadProgressDialog.getProgress() < progress) {
                            mDownloadProgressDialog.setProgress(progress);
                        }
                    }
                });

            }

        }
        
        /**
         * The params capture mContentItem before prepareRequest clears it; swapping the two steps
         * would send a null item to the viewer.
         */
        private void requestViewer() {
            SparseArray<Object> params = new SparseArray<Object>();
            params.put(MAP_KEY_START_VIEWER_ITEM, mContentItem);
            params.put(MAP_KEY_START_VIEWER_ISLOOKINSIDE, mIsLookInside);
            prepareRequest();
            mHandler.requestStartViewer(params, 0);
        }

        /**
         * Same as requestViewer but handled by ExtHandler's streaming case.
         */
        private void requestViewerStreaming() {
            SparseArray<Object> params = new SparseArray<Object>();
            params.put(MAP_KEY_START_VIEWER_ITEM, mContentItem);
            params.put(MAP_KEY_START_VIEWER_ISLOOKINSIDE, mIsLookInside);
            prepareRequest();
            mHandler.requestStartViewerStreaming(params, 0);
        }

        /**
         * Ends the wait: clearing mContentItem makes the observers and listener ignore later
         * notifications, the dialog is dismissed, and freeing mDoTask lets openViewer start a new
         * task.
         */
        private void prepareRequest() {
            mContentItem = null;
            mDlsmgr.deleteObserver(mObserver);
            mDownloadProgressDialogHandler.requestDismissDownloadProgressDialog();
            mDoTask = null;
        }

        /**
         * Ends the request and shows the retry toast; unlike requestError it does not notify the
         * callback.
         */
        private void requestPending() {
            prepareRequest();
            mHandler.requestShowToast(
                    mContext.getString(R.string.suspend_download_will_retry_when_upconnoction), 0);
        }

        /**
         * Shows the load-failure toast and reports -4.
         */
        private void requestError() {
            prepareRequest();
            mHandler.requestShowToast(
                    mContext.getString(R.string.end_function_error_fail_content_load), 0);
            // ダウンロードが失敗した時にもここに来る
            if (mCallback != null) {
                mCallback.onClose(-4L);
            }
        }

        /**
         * Reports the same -4 as requestError, so the callback cannot tell an upgrade requirement
         * from a failed download by code alone.
         */
        private void requestUpGrade() {
            Log.d("KINH", "OpenViewerTask => requestUpGrade()");
            prepareRequest();
            mHandler.requestUpGrade(0);
            if (mCallback != null) {
                mCallback.onClose(-4L);
            }
        }

        /**
         * Passed to the download helpers; it returns true only when it handled a notification for
         * the awaited item, and returns false for other ids, for response 0, or when no item is
         * awaited.
         */
        private final MGTaskManager.ConnectionNotifyListener mConnectionNotifyListener = new MGTaskManager.ConnectionNotifyListener() {
            @Override
            public boolean OnConnectionNotify(int com_type, int response, String ContentsID) {
                // mContentItem is set only by the dialog observer, so before that observer
                // matches, every notification returns false here.
                if (mContentItem != null) {
                    if (ContentsID.equals(mContentItem.mContentID)) {
                        if (response == MGConnectionManager.MGV_HTTP_RESPONSECODE_ORDERPENDING) {
                            requestPending();
                            return true;
                        } else if (response != 0) {
                            Log.d("KINH", "OpenViewerTask => requestError(55)");
                            requestError();
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }
}
