/*
 * Manages downloads of book archives and content files through a bound Android download service,
 * and reports their progress to Observers. downloadJar and downloadContent raise request_count and
 * then either call the service binder at once or, while no binder is connected, queue a DlReqParam
 * on a worker thread. That thread polls the wait flag until onServiceConnected stores the binder.
 * The service reports back through the IMGDownloadManager stub `notify`, which updates list items,
 * the downloading list and the count. A single low-priority executor turns those events into
 * ObserverNotificationInfo objects for the Observers, in order. When the count falls to zero the
 * service is unbound or stopped; destroy stores whether requests were outstanding, and setManager
 * uses that flag to rebind on the next start.
 */
package com.selletor.ebook.reader.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.talbeza.android.util.CompressUtils;
import com.selletor.ebook.reader.IMGDownloadManager;
import com.selletor.ebook.reader.IMGDownloadService;
import com.selletor.ebook.reader.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Observers receive ObserverNotificationInfo objects, always of type DOWNLOADING_OBSERVER, and
 * always on the executor thread rather than on the caller's or the binder's thread.
 */
public class MGDownloadServiceManager extends Observable implements ServiceConnection {
    // request type
    public static final int MGDM_REQUESTTYPE_JAR = 1;
    public static final int MGDM_REQUESTTYPE_FILES = 2;
    public static final int MGDM_REQUESTTYPE_REBIND = 3;
    public static final int MGDM_REQUESTTYPE_REBIND_DOWNLOADING = 4;

    /**
     * Content type passed to the service. LOOKINSIDE is chosen when the item's
     * checkDownloadStatusMultipleOR(24) returns true, and then " + lookinside" text is appended to
     * the title.
     */
    public static final int MGDMS_REQUEST_CONTENT_TYPE_DEFAULT = 0;
    public static final int MGDMS_REQUEST_CONTENT_TYPE_LOOKINSIDE = 1;

    public static final int MGDM_REQUESTTYPES = 0;


    /**
     * One queued request: the license, which is null for REBIND; the request type; and the retry
     * and interrupt flags that are passed through to the service.
     */
    class DlReqParam {
        private final MGContentsManager.MGLicense mLicense;
        private final int mType;
        private final boolean mUseRetry;
        private final boolean mIsInterrupt;
        /**
         * コンストラクタ
         */
        DlReqParam(MGContentsManager.MGLicense license, int type, boolean useRetry, boolean isInterrupt) {
            mLicense = license;
            mType = type;
            mUseRetry = useRetry;
            mIsInterrupt = isInterrupt;
        }

    }

    /**
     * Worker thread that runs queued requests once the service is connected. It drains its list
     * and then ends; registRequest creates a new thread for the next batch.
     */
    private class DlServiceReqThread extends Thread {
        private final Object mReqListLock = new Object();
        private final ArrayList<DlReqParam> mReqList = new ArrayList<DlReqParam>();

        /**
         * Add a request to the list
         * 
         * @param param dl param
         */
        public void add(DlReqParam param) {
            // Requests are de-duplicated by content_id. A newer request for the same content
            // replaces the old one in place and keeps its position. For example, with queue [A,
            // B], adding a new A gives [A', B].
            synchronized (mReqListLock) {
                for (int i = 0; i < mReqList.size(); i++) {
                    DlReqParam para = mReqList.get(i);
                    if (para.mLicense.content_id.equals(param.mLicense.content_id)) {
                        mReqList.remove(i);
                        mReqList.add(i, param);
                        return;
                    }
                }
                mReqList.add(param);
            }
        }

        /**
         * parameter definition acquisition
         * 
         * @return The request parameters
         */
        private DlReqParam getReqParam() {
            // Looks at the head of the queue without removing it. While the head is being
            // processed, add() can still replace it. Because DlReqParam does not override equals,
            // removeReqParam then removes nothing, and the replacement runs on the next pass.
            synchronized (mReqListLock) {
                if (mReqList.size() < 1) {
                    return null;
                }
                DlReqParam param = mReqList.get(0);
                return param;
            }
        }

        /**
         * parameter definition to delete
         * 
         * @param param requested parameter
         */
        private void removeReqParam(DlReqParam param) {
            synchronized (mReqListLock) {
                mReqList.remove(param);
            }
        }

        /**
         * empty check
         * 
         * @retval true empty
         * @retval false no-empty.
         */
        private boolean isEmpty() {
            synchronized (mReqListLock) {
                if (mReqList.size() < 1) {
                    return true;
                }
                return false;
            }
        }

        /**
         * Gets the head request first and then busy-waits in 100 ms steps while `wait` is true.
         * registRequest sets that flag, and onServiceConnected clears it. After that the binder
         * can be used by the start methods.
         */
        @Override
        public void run() {

            do {
                DlReqParam param = getReqParam();
                while (wait == true) {
                    Log.v("PUBLIS", "DlServiceReqThread::run waiting..");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                switch (param.mType) {
                    case MGDM_REQUESTTYPE_JAR: {
                        // download process
                        MGContentsManager cm = mContentsManager;
                        MGOnlineContentsListItem item = cm.getContentsListItemByContentID(param.mLicense.content_id);
                        if (item != null) {
                            item.changeStatus(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
                        }
                        Pair<String, Integer> titleAndReqType = getDownloadTitleAndReqType(item);
                        startDownloadJar(param.mLicense, param.mIsInterrupt, param.mUseRetry, titleAndReqType.first, titleAndReqType.second);
                    }
                        break;
                    case MGDM_REQUESTTYPE_FILES:
                        startDownloadContent(param.mLicense, param.mIsInterrupt, param.mUseRetry);
                        break;
                    case MGDM_REQUESTTYPE_REBIND:
                        startRebindNotify();
                        break;
                }
                // The request is removed only after it has been handled. The loop then repeats
                // until the list is empty, which also picks up any requests added while this one
                // ran.
                removeReqParam(param);
            } while (!isEmpty());
            // Clears mDlServiceReqThread so that the next registRequest starts a fresh thread; a
            // Thread object cannot be started twice.
            endThread();
        }
    }

    /**
     * Explicit intent for MGDownloadService, used for startService, bindService and stopService
     * alike.
     */
    private Intent mIntent = null;	
    private DlServiceReqThread mDlServiceReqThread = null;

    private final Object mServiceConnectionLock = new Object();

    /**
     * Shared by registRequest (sets it), onServiceConnected (clears it) and the worker thread
     * (polls it). It is volatile so the polling thread sees the change.
     */
    private volatile boolean wait = false;
    /**
     * Its mDownloadingList holds keys made of contentId + fileName for files now being downloaded.
     * Access to it is guarded by mDlListLock.
     */
    private final ObserverNotificationInfo.DownloadServiceInfo mServiceInfo;
    private final Object mDlListLock = new Object();
    /**
     * Set in onServiceConnected and set back to null in unbindService, in both cases while holding
     * mServiceConnectionLock. Null means requests must be queued rather than sent.
     */
    private IMGDownloadService binder; // Stub

    /**
     * File name last sent in a change-order request, so that the same file is not requested again
     * in a row. It is reset to "" when a request fails.
     */
    private volatile String mLastChangeOrderTargetFile = "";
    /**
     * Number of outstanding download requests. Each downloadJar or downloadContent call adds one.
     * Start failures, some start response codes and notifyDownload subtract one. A rebind replaces
     * it with the service's own count. Whenever it is checked and found to be 0, the service is
     * unbound or stopped.
     */
    private int request_count = 0;

    private final Context mContext;
    private MGContentsManager mContentsManager = null;
    private MGDatabaseManager mDatabaseManager = null;
    private MGFileManager mFileManager = null;
    private final String mDeviceId;

    /**
     * A single thread runs the queued tasks one at a time in submission order. This order is what
     * makes mFinalDownload in each notification match the count changes queued before it.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });

    /**
     * Content id that was last switched to the download-waiting state. setStateDownloadWaiting
     * therefore runs once per content, not once per progress tick; notifyDownload resets it.
     */
    private volatile String mLastNotifyDownloadProgressContentsId = "";


    /**
     * Does not bind to the service. setManager must be called before any download or rebind,
     * because the contents and database managers are used without null checks.
     */
    public MGDownloadServiceManager(Context context, String deviceId) {
        mContext = context;
        mDeviceId = deviceId;
        
        mIntent = new Intent(mContext, MGDownloadService.class);
        
        mServiceInfo = new ObserverNotificationInfo.DownloadServiceInfo();
    }

    // ---[ Setter ]---

    /**
     * 各種マネージャのセット
     * @param contentsmanager
     * @param databasemanager
     * @param filemanager
     */
    public void setManager(MGContentsManager contentsmanager,
            MGDatabaseManager databasemanager, MGFileManager filemanager) {
        mContentsManager = contentsmanager;
        mDatabaseManager = databasemanager;
        mFileManager = filemanager;

        // ダウンロード実行中サービスが残っているかのチェック
        String isDownloading = mDatabaseManager.getAppData("IS_DOWNLOADING");
        // "T" is written by destroy when requests were outstanding. Setting the count to 1 lets
        // resume pass its check. The real count is then taken from the service by
        // startRebindNotify.
        if (isDownloading != null && isDownloading.equals("T")) {
            synchronized (mServiceConnectionLock) {
                setRequestCount(1);
            }
            // BindServiceすること
            resume();
        }
    }

    /**
     * サービスへの接続が成功した。
     * （再接続で成功した場合、ダウンロード実行スレッドより先に呼ばれることがある）
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is only accepted while a queued request is waiting for it. Clearing `wait`
        // afterwards releases the worker thread, which then calls the binder.
        if (wait == true) {
            Log.v("PUBLIS", "onServiceConnected");

            synchronized (mServiceConnectionLock) {
                binder = IMGDownloadService.Stub.asInterface(service);
            }

            wait = false;
        }
    }

    /**
     * サービスが切断された。
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * サービスの切り離し
     */
    public void pause() {
        // Unbinds but leaves request_count alone, so a later resume sees the outstanding requests
        // and rebinds.
        synchronized (mServiceConnectionLock) {
            if (binder != null) {
                unbindService();
            }
        }
    }

    /**
     * 終了処理
     */
    public void destroy() {
        // Stores the outstanding-request state so that setManager can restore it after a restart.
        // For example, a count of 2 stores "T", and a count of 0 stores "F".
        synchronized (mServiceConnectionLock) {
            if (getRequestCount() > 0) {
                mDatabaseManager.setAppDataSafe("IS_DOWNLOADING", "T");
            }
            else {
                mDatabaseManager.setAppDataSafe("IS_DOWNLOADING", "F");
            }
        }
    }

    /**
     * サービスへの復帰処理
     */
    public void resume() {
        synchronized (mServiceConnectionLock) {
            if (getRequestCount() > 0) {
                // Rebinds only when requests are outstanding. With a count of 0, the service is
                // left unbound.
                rebindNotify();
            }
        }
    }

    /**
     * サービスに再接続して、ContentsListItem経由でダウンロードの進捗を取得する
     */
    void rebindNotify () {
        synchronized (mServiceConnectionLock) {
            // A bind is issued on every call. If the binder is not set yet, a REBIND request is
            // queued, and the worker runs startRebindNotify once the connection arrives.
            initDownloadService();
            if (binder == null) {
                registRequest(MGDM_REQUESTTYPE_REBIND, null, false);
            }
            else {
                startRebindNotify();
            }
        }
    }

    /**
     * ダウンロードサービス初期化
     */
    private void initDownloadService () {
        Log.v("PUBLIS", "dlmgr.initDownloadService::startService");
        Log.v("PUBLIS", "dlmgr.initDownloadService::bindService");
        // startService comes before bindService so that the service keeps running after unbind. It
        // then runs until stopService in unbindStopService, which happens only when the count
        // reaches 0.
        mContext.startService(mIntent);
        mContext.bindService(mIntent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * jarエントリのダウンロード(一時停止に指定無し)
     * 
     * @param license ライセンスエントリ
     * @param useRetry ダウンロード失敗時のリトライ使用のON/OFF(true=使用する、false=使用しない)
     */
    void downloadJar(MGContentsManager.MGLicense license, boolean useRetry) {
        downloadJar(license, useRetry, false);
    }
    /**
     * jarエントリのダウンロード
     * 
     * @param license ライセンスエントリ
     * @param useRetry ダウンロード失敗時のリトライ使用のON/OFF(true=使用する、false=使用しない)
     * @param isInterrupt 一時停止の指定
     */
    void downloadJar(MGContentsManager.MGLicense license, boolean useRetry, boolean isInterrupt) {
        // 0% 開始通知
        notifyDownloadingProgress(license.content_id, 0);

        MGContentsManager cm = mContentsManager;
        MGOnlineContentsListItem item = cm.getContentsListItemByContentID(license.content_id);
        if (item != null) {
            item.changeStatus(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
        }
        // If the item is null, the title falls back to the generic contents label and the default
        // request type.
        Pair<String, Integer> titleAndReqType = getDownloadTitleAndReqType(item);
        synchronized (mServiceConnectionLock) {
            initDownloadService();
            // The count is raised before either branch, so a queued request also counts as
            // outstanding. Any failure path that follows subtracts it again.
            incRequestCount();
            if (binder == null) {
                registRequest(MGDM_REQUESTTYPE_JAR, license, useRetry, isInterrupt);
            } else {
                startDownloadJar(license, isInterrupt, useRetry, titleAndReqType.first, titleAndReqType.second);
            }
        }
    }

    /**
     * コンテンツファイルのダウンロード(一時停止に指定無し)
     * 
     * @param license ライセンスエントリ
     * @param useRetry ダウンロード失敗時のリトライ使用のON/OFF(true=使用する、false=使用しない)
     */
    void downloadContent(MGContentsManager.MGLicense license, boolean useRetry) {
        downloadContent(license, useRetry, false);
    }
    /**
     * コンテンツファイルのダウンロード
     * 
     * @param license ライセンスエントリ
     * @param useRetry ダウンロード失敗時のリトライ使用のON/OFF(true=使用する、false=使用しない)
     * @param isInterrupt 一時停止の指定(true=使用する、false=使用しない)
     */
    void downloadContent(MGContentsManager.MGLicense license, boolean useRetry, boolean isInterrupt) {
        // notify progress
        int progress = 0;
        // Progress is the share of files that are not broken. For example, 10 files with 4 broken
        // give 100 * (1 - 4/10) = 60. If every file is broken, including the case of two empty
        // lists, the division is skipped and progress stays 0.
        if (license.file_list.size() != license.brokenFileList.size()) {
            progress = (int)(100 * (1.0f - ((float)license.brokenFileList.size() / (float)license.file_list.size())));
        }
        Log.d("PUBLIS", "MGDownloadServiceManager#downloadContent() progress=" + progress);
        notifyDownloadingProgress(license.content_id, progress);

        MGContentsManager cm = mContentsManager;
        MGOnlineContentsListItem item = cm.getContentsListItemByContentID(license.content_id);
        if (item != null) {
            item.changeStatus(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
        }
        synchronized (mServiceConnectionLock) {
            initDownloadService();
            incRequestCount();
            // If the binder is null, the request is queued under type FILES with the same flags,
            // and the worker calls startDownloadContent after the connection.
            if (binder == null) {
                registRequest(MGDM_REQUESTTYPE_FILES, license, useRetry, isInterrupt);
            } else {
                startDownloadContent(license, isInterrupt, useRetry);
            }
        }
    }

    /**
     * ダウンロードキャンセル処理
     * 
     * @param contentId コンテンツID
     * @param notifyNotification 通知を行うかどうか(true=通知する、false=通知しない)
     * @return サービスからの戻り値(binderがnull、または例外発生時は-1)
     */
    int cancelDownload(String contentId, boolean notifyNotification) {
        Log.d("PUBLIS", "MGDownloadServiceManager::cancelDownload start cid=" + contentId + ", notifyNotification" + notifyNotification);
        // Returns -1 when not connected or when the remote call fails; otherwise it returns the
        // service's value. The count is not changed here. The service is stopped only if the count
        // is already 0.
        synchronized (mServiceConnectionLock) {
            int ret;
            if (binder == null) {
                ret = -1;
                Log.e("PUBLIS", "MGDownloadServiceManager::cancelDownload end binder=null cid=" + contentId + ", ret=" + ret);
            } else {
                try {
                    ret = binder.cancelDownload(contentId, notifyNotification);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "MGDownloadServiceManager::cancelDownload receive exception error cid=" + contentId);
                    return -1;
                }
                // リクエストが残っていなければサービスを停止する
                if (getRequestCount() == 0) {
                    unbindStopService();
                }
                Log.i("PUBLIS", "MGDownloadServiceManager::cancelDownload ret = " + ret);
            }
            return ret;
        }
    }

    /**
     * ダウンロードファイルの順序変更要求
     * 
     * @param contentId コンテンツID
     * @param targetFile 変更するファイル
     * @param obtainDir ディレクトリがついたパスが引数に渡ってきたか(true=渡す、false=渡さない)
     * @retval false リクエスト失敗
     * @retval true 指定ファイルがダウンロード中、またはリクエストを受け付けた
     */
    boolean requestChangeDownloadFileOrder(String contentId, String targetFile, boolean obtainDir) {
        boolean ret = false;
        if (targetFile != null) {
            synchronized (mServiceConnectionLock) {
                // Only sent while connected and while requests are outstanding. Otherwise the
                // method returns false without contacting the service.
                if (binder != null && getRequestCount() != 0) {
                    final String fname;
                    int pos = targetFile.lastIndexOf('/');
                    // Unless obtainDir is set, the directory part is stripped. For example,
                    // "img/p01.jpg" becomes "p01.jpg".
                    if (pos != -1 && !obtainDir) {
                        fname = targetFile.substring(pos + 1);
                    } else {
                        fname = targetFile;
                    }
                    // 同じファイルへの要求は繰り返さない
                    if (!mLastChangeOrderTargetFile.equals(fname)) {
                        boolean isDownloadingListSize;
                        // The name is recorded before the remote call. A repeated call for the
                        // same file therefore returns false at once, unless the request failed and
                        // the name was cleared.
                        mLastChangeOrderTargetFile = fname;
                        synchronized (mDlListLock) {
                            isDownloadingListSize = false;
                            for (String i : mServiceInfo.mDownloadingList) {
                                // Keys are contentId + fileName, so content "C1" with file
                                // "p01.jpg" matches "C1p01.jpg". A file that is already
                                // downloading counts as success without asking the service.
                                if (i.contains(contentId + fname)) {
                                    isDownloadingListSize = true;
                                    break;
                                }
                            }
                        }
                        if (isDownloadingListSize) {
                            // 既にダウンロード中
                            ret = true;
                        } else {
                            try {
                                ret = binder.requestChangeDownloadFileOrder(contentId, fname);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            } finally {
                                // On a false reply or a RemoteException, the name is cleared so
                                // the same file can be requested again.
                                if (!ret) {
                                    clearLastChangeOrderTargetFile();
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 最後に順序変更を要求したファイル名をクリアする。
     */
    public void clearLastChangeOrderTargetFile() {
        mLastChangeOrderTargetFile = "";
    }

    // ---[ Private Method ]---
    // ---[ Notify ]---
    // IMGDownloadManagerのStub
    private final IMGDownloadManager.Stub notify = new IMGDownloadManager.Stub() {

        // Called by the service when a content download ends. On response 0, the content is
        // registered and its last-modified value stored on the executor, and then 100% progress is
        // sent. On -11, only the downloaded notification is sent, leaving the list and the count
        // unchanged.
        @Override
        public void notifyDownload(final String contentId, final int response, final String last_mod) throws RemoteException {
            Log.d("PUBLIS", "MGDownloadServiceManager$IMGDownloadManager#notifyDownload contentId=" + contentId + " response=" + response);
            if (response == 0) {
                // ダウンロード使用権ファイルを登録処理
                mExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        mContentsManager.registryContentInfo(contentId, mFileManager, mDatabaseManager, mDeviceId);
                        if (last_mod != null) {
                            mDatabaseManager.setJarLastModifiedSafe(contentId, last_mod);
                        }
                        mContentsManager.updateContentsDownloadedStatus(contentId);
                    }
                });
                // 100％の進捗通知を送信
                notifyDownloadingProgress(contentId, 100);
            } else if (-11 == response) {
                notifyDownloadedProgress(contentId, response);
                return;
            }

            // Removes every list key for this content. --i makes up for the index shift after each
            // removal. For example, [C1a, C1b, C2a] with C1 ends as [C2a].
            synchronized (mDlListLock) {
                for (int i = 0; i < mServiceInfo.mDownloadingList.size(); ++i) {
                    String content = mServiceInfo.mDownloadingList.get(i);
                    if (content.startsWith(contentId)) {
                        mServiceInfo.mDownloadingList.remove(i);
                        --i;
                    }
                }
            }
            // リクエスト数を減らし、残っていなければサービスを停止する
            mExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    synchronized(mServiceConnectionLock) {
                        decRequestCount();
                        if (getRequestCount() == 0) {
                            unbindStopService();
                        }
                    }
                }
            });

            notifyDownloadedProgress(contentId, response);
            // Resets the tracker so that a later download of the same content sets the waiting
            // state again.
            if (mLastNotifyDownloadProgressContentsId.equals(contentId)) {
                mLastNotifyDownloadProgressContentsId = "";
            }
            Log.v("PUBLIS", "dlmgr.onDownloadJar");
        }

        /**
         * ダウンロードの進捗状況
         * 
         * @param contentId コンテンツID
         * @param progress ダウンロードパーセント
         */
        @Override
        public void notifyDownloadProgress(final String contentId, final int progress) throws RemoteException {
            // The item update is queued before the observer notification on the same executor, so
            // Observers see the stored progress. The cast requires mContentsManager to be an
            // MGPurchaseContentsManager; otherwise it throws ClassCastException on the executor
            // thread.
            mExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    MGContentsManager cm = mContentsManager;
                    MGOnlineContentsListItem item = cm.getContentsListItemByContentID(contentId);
                    if (item != null) {
                        Log.v("PUBLIS", String.format("DL prog:%d", progress));
                        item.changeStatus(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
                        mContentsManager.setContentsDownloadingProgress(contentId, progress);

                        if (!mLastNotifyDownloadProgressContentsId.equals(contentId)) {
                            MGPurchaseContentsManager purchase_cm = ((MGPurchaseContentsManager)mContentsManager);
                            purchase_cm.setStateDownloadWaiting(contentId);
                            mLastNotifyDownloadProgressContentsId = contentId;
                        }
                    }
                }
            });

            notifyDownloadingProgress(contentId, progress);
        }

        /**
         * ダウンロード終了通知
         * 
         * @param contentId コンテンツID
         * @param response 終了ステータス(0=正常終了、正常終了以外=依頼失敗)
         * @param progress ダウンロードパーセント
         * @param fileName ダウンロード終了ファイル名
         */
        @Override
        public void notifyDownloadFinishFile(String contentId, int response,
                int progress, String fileName) throws RemoteException {
            Log.i("PUBLIS", "Download Finish FileContents ID:" + contentId + " FileName:" + fileName);

            //ダウンロードリストからダウンロード終了したファイルを削除
            synchronized (mDlListLock) {
                // The exact key contentId + fileName is removed whatever the response. Observers
                // are told only about files that finished with response 0.
                mServiceInfo.mDownloadingList.remove(contentId + fileName);

                //ダウンロード状況を通知する
                if (response == 0) {
                    notifyDownloadFinishFileProgress(contentId, progress, fileName, response);
                }
            }
        }

        @Override
        public void notifyDownloadStartFile(final String content_id, int progress, String fname)
        throws RemoteException {
            Log.i("PUBLIS", "Download Start FileContents ID:" + content_id + " FileName:" + fname);
            // Moves the item forward only if it is still in DOWNLOAD_NOTIFY_WAITING; items in any
            // other state are left as they are.
            mExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    MGContentsManager cm = mContentsManager;
                    MGOnlineContentsListItem item = cm.getContentsListItemByContentID(content_id);
                    if (item != null) {
                        if (item.getCurrentStatus() == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING) {
                            item.changeStatus(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
                        }
                    }
                }
            });

            // The key is added only if it is missing, so the list has no duplicates. Observers are
            // notified of the start even when the key was already there.
            synchronized (mDlListLock) {
                boolean isAddList = true;
                for (String contains : mServiceInfo.mDownloadingList) {
                    if (contains.equals(content_id + fname)) {
                        isAddList = false;
                        break;
                    }
                }

                if (isAddList) {
                    mServiceInfo.mDownloadingList.add(content_id + fname);
                }
                // ダウンロードを開始するファイルをセット
                notifyDownloadStartFileProgress(content_id, progress, fname);
            }
        }
    };

    /**
     * サービスの接続解除
     */
    private void unbindService() {
        synchronized (mServiceConnectionLock) {
            // Logs one stack frame of the current thread to show where the unbind came from.
            Log.d("PUBLIS", "MGDownloadServiceManager#unbindService() call from=" + Thread.currentThread().getStackTrace()[3]);
            // The binder is only non-null after a connection was accepted, so this guard prevents
            // unbinding a connection that is not bound.
            if (binder != null) {
                mContext.unbindService(this);
                binder = null;
            }
        }
    }

    private void unbindStopService() {
        synchronized (mServiceConnectionLock) {
            Log.d("PUBLIS", "MGDownloadServiceManager#unbindService() call from=" + Thread.currentThread().getStackTrace()[3]);
            unbindService();
            // stopService is needed as well, because initDownloadService also started the service;
            // unbinding alone would leave it running.
            mContext.stopService(mIntent);
        }
    }

    /**
     * 再バインド処理
     */
    private void startRebindNotify () {
        // Runs as a write operation on the online contents list. The binder is used without a null
        // check, so callers must run this only when connected: either from the worker after `wait`
        // was cleared, or from rebindNotify when the binder is set.
        mContentsManager.doWriteItemOperationFromOnlineContentsList(new MGContentsManager.ContentsListOperationRunner () {
            @Override
            public int run(List<MGOnlineContentsListItem> ecList) {
                synchronized (mServiceConnectionLock) {
                    ArrayList<String> downloading_list = new ArrayList<String>();
                    try {
                        // The service returns its outstanding request count, which replaces the
                        // local one, and fills downloading_list with content ids.
                        setRequestCount(binder.rebindNotify(notify, downloading_list));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // A failed remote call is treated as "nothing outstanding", so the next
                        // step unbinds.
                        setRequestCount(0);
                    }
                    int count;
                    count = getRequestCount();
                    if (count == 0) {
                        unbindService();
                    }
                    else {
                        // 残っているので、ステータスもDownloadingに変更しておく
                        for (int i = 0; i < downloading_list.size(); i++) {
                            final String content_id = downloading_list.get(i);

                            MGContentsManager cm = mContentsManager;
                            MGOnlineContentsListItem item = cm.getContentsListItemByContentID(content_id);
                            if (item != null) {
                                item.changeStatus(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
                            }
                        }
                    }
                }
                return 0;
            }
        });
    }

    /**
     * The stop check runs on the executor before the -2 downloaded notification is queued. That
     * notification's mFinalDownload therefore reflects the count at that time.
     */
    private void notifyStartDownloadError(String contentId) {
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                synchronized(mServiceConnectionLock) {
                    if (getRequestCount() == 0) {
                        unbindStopService();
                    }
                }
            }
        });
        notifyDownloadedProgress(contentId, -2);
    }

    /**
     * Same as notifyStartDownloadError, but it reports -11, the same code notifyDownload forwards
     * without touching the count.
     */
    private void notifyStartDownloadPending(String contentId) {
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                synchronized(mServiceConnectionLock) {
                    if (getRequestCount() == 0) {
                        unbindStopService();
                    }
                }
            }
        });
        notifyDownloadedProgress(contentId, -11);
    }

    /**
     * コンテンツダウンロード開始要求
     * 
     * @param license ライセンスエントリ
     * @param isInterrupt 一時停止の指定(true=一時停止を有効にする、false=一時停止しない)
     * @param useRetry ダウンロード失敗時のリトライON/OFF(true=リトライを有効にする、false=リトライしない)
     */
    private void startDownloadContent(MGContentsManager.MGLicense license, boolean isInterrupt, boolean useRetry) {
        MGOnlineContentsListItem item = mContentsManager.getContentsListItemByContentID(
                license.content_id);
        // A license without a list item cannot be started. The count raised by downloadContent is
        // undone and a -2 notification is sent.
        if (item == null) {
            decRequestCount();
            notifyStartDownloadError(license.content_id);
            return;
        }
        int contents_type = MGDMS_REQUEST_CONTENT_TYPE_DEFAULT;
        String title = item.getTitle();
        if (item.checkDownloadStatusMultipleOR(24)) {
            // 部分ダウンロード
            contents_type = MGDMS_REQUEST_CONTENT_TYPE_LOOKINSIDE;
            title = title + mContext.getString(R.string.title_additional_string_lookinside);
        }

        // Computed before fixFileList recomputes brokenFileList. For example, 10 files with 4
        // broken gives totalCount 6.
        int totalCount = license.file_list.size() - license.brokenFileList.size();
        //ファイルリストからbrokenFileListを算出する
        license.fixFileList();

        // The broken-list size and its compressed copy are both taken after fixFileList and before
        // fixBrokenFileList. The service therefore gets the list as fixFileList left it.
        int brokenFileListSize = license.brokenFileList.size();
        // May be null if serialization fails; in that case null is passed to the service.
        byte[] compressedBrokenList = compresssMGDLFileList(license.brokenFileList);
        license.fixBrokenFileList();
        synchronized (mServiceConnectionLock) {
            try {
                // The binder must be set here. downloadContent calls this only when it is
                // non-null, and the worker calls it only after onServiceConnected.
                int ret = binder.startContentDownload(
                        license.url_prefix, compressedBrokenList, brokenFileListSize,
                        license.content_id, title, isInterrupt, notify, useRetry, totalCount, contents_type);
                catchStartDownloadResponse(ret, license);
            } catch (RemoteException e) {
                e.printStackTrace();
                decRequestCount();
                notifyStartDownloadError(license.content_id);
            }
        }
    }

    /**
     * ダウンロードコンテンツ情報要求
     * 
     * @param license ライセンスエントリ
     * @param isInterrupt 一時停止の指定(true=一時停止を有効にする、false=一時停止しない)
     * @param useRetry ダウンロード失敗時のリトライON/OFF(true=リトライを有効にする、false=リトライしない)
     */
    private void startDownloadJar(MGContentsManager.MGLicense license, boolean isInterrupt, boolean useRetry, String title, int requestType) {
        //ファイルリストからbrokenFileListを算出する
        license.fixFileList();
        license.fixBrokenFileList();

        synchronized (mServiceConnectionLock) {
            try {
                int ret = binder.startJarDownload(
                        license.url_prefix, license.jar_fname, license.jar_size,
                        license.content_id, title, isInterrupt, notify, useRetry, requestType);
                catchStartDownloadResponse(ret, license);
            } catch (RemoteException e) {
                e.printStackTrace();
                decRequestCount();
                notifyStartDownloadError(license.content_id);
            }
        }
    }

    /**
     * ダウンロード開始要求のリターンコードの判断
     * 
     * @param ret リターンコード
     * @param license ライセンスエントリ
     */
    private void catchStartDownloadResponse(int ret, MGContentsManager.MGLicense license) {
        // Codes 1, 2 and 5 only lower the count. Codes 3 and 9 also report -2, and code 6 also
        // reports -11. Code 8 reports -11 but keeps the request counted. Any other code leaves the
        // count unchanged until notifyDownload lowers it.
        switch (ret) {
        case 1:
        case 2:
        case 5:
            decRequestCount();
            break;
        case 3:
        case 9:
            decRequestCount();
            notifyStartDownloadError(license.content_id);
            break;
        case 6:
            decRequestCount();
            notifyStartDownloadPending(license.content_id);
            break;
        case 8:
            notifyStartDownloadPending(license.content_id);
            break;
        }
    }

    /**
     * ダウンロード中通知
     * 
     * @param contentId コンテンツID
     * @param progress 進捗率
     */
    private void notifyDownloadingProgress(String contentId, int progress) {
        // The notification is whole-content progress, so no file name is set. Callers pass 0 to
        // 100.
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.mObserverType = ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER;
        info.mDownloadingInfo = new ObserverNotificationInfo.DownloadingInfo();
        info.mDownloadingInfo.mNotifyType =
                ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADING;
        info.mDownloadingInfo.mContentsId = contentId;
        info.mDownloadingInfo.mProgress = progress;
        info.mDownloadingInfo.mDownloadFile = null;
        asyncNotifyObserver(info);
    }

    /**
     * ダウンロードファイル終了通知
     * 
     * @param contentId コンテンツID
     * @param progress 進捗率
     * @param downloadedfile ダウンロード終了ファイル名
     * @param response
     */
    private void notifyDownloadFinishFileProgress(String contentId, int progress, String downloadedfile, int response) {
        //情報の作成
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        // Sends the file name that finished, together with its response code. Only response 0 is
        // passed by notifyDownloadFinishFile.
        info.mObserverType = ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER;

        info.mDownloadingInfo = new ObserverNotificationInfo.DownloadingInfo();
        info.mDownloadingInfo.mNotifyType =
                ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE;
        info.mDownloadingInfo.mContentsId = contentId;
        info.mDownloadingInfo.mProgress = progress;
        info.mDownloadingInfo.mDownloadFile = downloadedfile;    //ダウンロードが終了したファイル名をセット
        info.mDownloadingInfo.mResponse = response;
        //ダウンロード終了通知
        asyncNotifyObserver(info);
    }

    /**
     * ダウンロード終了通知
     * 
     * @param contentId コンテンツID
     * @param response
     */
    void notifyDownloadedProgress(String contentId, int response) {
        // Package-visible. Response is 0 on success, -2 on a start error, -11 on pending, or a
        // code passed on from the service. The progress field is left at its default.
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.mObserverType = ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER;
        info.mDownloadingInfo = new ObserverNotificationInfo.DownloadingInfo();
        info.mDownloadingInfo.mNotifyType =
                ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED;
        info.mDownloadingInfo.mContentsId = contentId;
        info.mDownloadingInfo.mResponse = response;
        asyncNotifyObserver(info);
    }

    /**
     * ダウンロードファイル開始通知
     * 
     * @param contentId コンテンツID
     * @param progress 進捗率
     * @param downloadfile ダウンロード開始ファイル名
     */
    private void notifyDownloadStartFileProgress(String contentId, int progress, String downloadfile) {
        //情報の作成
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        // Per-file start notice. It is called while holding mDlListLock, but it only queues a
        // task, so Observers do not run under that lock.
        info.mObserverType = ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER;

        info.mDownloadingInfo = new ObserverNotificationInfo.DownloadingInfo();
        info.mDownloadingInfo.mNotifyType =
                ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_START_FILE;
        info.mDownloadingInfo.mProgress = progress;
        info.mDownloadingInfo.mDownloadFile = downloadfile;
        info.mDownloadingInfo.mContentsId = contentId;
        //ダウンロード開始通知
        asyncNotifyObserver(info);
    }

    /**
     * 通知を非同期で行う
     * 
     * @param info 通知情報
     */
    private void asyncNotifyObserver(final ObserverNotificationInfo info) {
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                MGContentsManager cm = mContentsManager;
                cm.getContentsListItemByContentID(info.mDownloadingInfo.mContentsId);

                // 通知情報のダウンロードフラグの判断
                synchronized (mServiceConnectionLock) {
                    info.mDownloadingInfo.mFinalDownload = (getRequestCount() == 0);
                }
                // setChanged is required, because Observable.notifyObservers does nothing unless
                // the changed flag is set.
                MGDownloadServiceManager.this.setChanged();
                MGDownloadServiceManager.this.notifyObservers(info);
            }
        });
    }

    /**
     * 再バインド処理(ダウンロード中のリスト取得も行う)
     * 
     * @param downloading_list ダウンロードリスト
     * @return リクエスト数
     */
    private int startRebindDownloadingCnt(ArrayList<MGDownloadManager.DownloadingContentsList> downloading_list) {
        // Works like startRebindNotify, but the service fills a list of DownloadingContentsList
        // entries. It returns the resulting count, which is 0 after a remote failure, and in that
        // case it unbinds.
        synchronized (mServiceConnectionLock) {
            try {
                setRequestCount(binder.rebindNotifyGetDownloadList(notify, downloading_list));
            } catch (RemoteException e) {
                e.printStackTrace();
                setRequestCount(0);
            }
            if (getRequestCount() == 0) {
                unbindService();
            } else {
                // 残っているので、ステータスもDownloadingに変更しておく
                for (int i = 0; i < downloading_list.size(); i++) {
                    String content_id = downloading_list.get(i).mContentsId;
                    MGContentsManager cm = mContentsManager;
                    MGOnlineContentsListItem item = cm.getContentsListItemByContentID(content_id);
                    if (item != null) {
                        item.changeStatus(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
                    }
                }
            }
            return getRequestCount();
        }
    }

    //----------------------SevicesApplicationLifeCycle-----------------------//

    /**
     * ダウンロードリクエストの登録
     * 
     * @param type リクエストタイプ
     * @param license ライセンスエントリ
     * @param useRetry ダウンロード失敗時のリトライ使用のON/OFF(true=使用する、false=使用しない)
     */
    private void registRequest(int type, MGContentsManager.MGLicense license, boolean useRetry) {
        this.registRequest(type, license, useRetry, false);
    }
    /**
     * Synchronized on this, which is a separate lock from mServiceConnectionLock. `wait` is set
     * first, so a new worker blocks until a connection is made. The thread is started only after
     * add(); run reads the head request at once and uses it.
     */
    private synchronized void registRequest(int type, MGContentsManager.MGLicense license,
            boolean useRetry, boolean isInterrupt) {
        wait = true;
        boolean isCreate = false;
        if (mDlServiceReqThread == null) {
            mDlServiceReqThread = new DlServiceReqThread();
            isCreate = true;
        }
        DlReqParam param = new DlReqParam(license, type, useRetry, isInterrupt);
        mDlServiceReqThread.add(param);
        if (isCreate) {
            mDlServiceReqThread.start();
        }
    }

    /**
     * リクエストスレッド終端
     */
    private synchronized void endThread() {
        // Shares the monitor with registRequest, so a request is either added to the thread that
        // is ending or creates a new one.
        mDlServiceReqThread = null;
    }

    /**
     * 現在リクエスト後に他のダウンロードが実行中か確認する。
     * @param contentId コンテンツID
     */
    public boolean isDownloadingWaiting (String contentId) {
        // Returns false both when not connected and on a remote error, so false does not prove
        // that nothing is waiting.
        synchronized (mServiceConnectionLock) {
            IMGDownloadService c = binder;
            if (c == null) {
                return false;
            }
            try {
                return c.isDownloadWaiting(contentId);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * ダウンロードリクエスト前に他のダウンロードが実行中か確認する。
     * @param contentId コンテンツID
     */
    public boolean isDownloadingQueuing(String contentId) {
        // As with isDownloadingWaiting, false is also returned when not connected or when the
        // remote call fails.
        synchronized (mServiceConnectionLock) {
            IMGDownloadService c = binder;
            if (c == null) {
                return false;
            }
            try {
                return c.isDownloadingQueuing(contentId);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * ArrayListのオブジェクトを圧縮しbyte []に変更する
     * @param listBroken
     * @return byte[]brokenList
     */
    public byte[] compresssMGDLFileList(ArrayList<MGContentsManager.MGDLFileItem> listBroken) {
        // byte[]に変換
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        byte[] brokenList = null;
        try {
            // Uses Java serialization, so every item must be Serializable. Otherwise writeObject
            // throws an IOException, and the method returns null.
            oos = new ObjectOutputStream(bos);
            oos.writeObject(listBroken);
            oos.flush();
            // The serialized bytes are compressed with CompressUtils. The stream is flushed first,
            // so bos holds all the serialized bytes.
            brokenList = CompressUtils.compress(bos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return brokenList;
    }

    /**
     * サービス接続状況の設定
     * 
     * @param count サービス接続数(1以上=接続数あり、0=接続なし)
     */
    private void setRequestCount(int count) {
        // Logs one stack frame of the current thread to trace who replaced the count.
        Log.d("PUBLIS", "MGDownloadServiceManager#setRequestCount() count=" + count + " call from=" + Thread.currentThread().getStackTrace()[3]);

        request_count = count;
    }

    /**
     * サービス接続状況の取得
     * 
     * @return サービス接続数(1以上=接続数あり、0=接続なし)
     */
    private int getRequestCount() {
        Log.d("PUBLIS", "MGDownloadServiceManager#getRequestCount() request_count=" + request_count + " call from=" + Thread.currentThread().getStackTrace()[3]);

        return request_count;
    }

    /**
     * サービス接続数のデクリメント
     */
    private void decRequestCount() {
        // Not synchronized by itself. The value is read by the zero checks that decide whether the
        // service is stopped.
        request_count--;

        Log.d("PUBLIS", "MGDownloadServiceManager#decRequestCount() request_count=" + request_count + " call from=" + Thread.currentThread().getStackTrace()[3]);
    }

    /**
     * サービス接続数のインクリメント
     */
    private void incRequestCount() {
        request_count++;

        Log.d("PUBLIS", "MGDownloadServiceManager#incRequestCount() request_count=" + request_count + " call from=" + Thread.currentThread().getStackTrace()[3]);
    }

    /**
     * Builds the title and request type for an archive download. For example, a null item gives
     * the generic label with DEFAULT, and an item titled "X" that passes the check gives "X" plus
     * the lookinside suffix with LOOKINSIDE.
     */
    private Pair<String, Integer> getDownloadTitleAndReqType (MGOnlineContentsListItem oclItem) {
        int requestType = MGDMS_REQUEST_CONTENT_TYPE_DEFAULT;
        String title = mContext.getString(R.string.MGV_DLSV_LABEL_CONTENTS);
        if (oclItem != null) {
            if (oclItem.checkDownloadStatusMultipleOR(24)) {
                title = oclItem.getTitle() + mContext.getString(R.string.title_additional_string_lookinside);
                requestType = MGDMS_REQUEST_CONTENT_TYPE_LOOKINSIDE;
            } else {
                title = oclItem.getTitle();
            }
        }
        return new Pair<String, Integer>(title, requestType);
    }
}
