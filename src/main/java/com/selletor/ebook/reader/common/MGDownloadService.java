/*
 * Runs content downloads in an Android service. Bound clients talk to it through the
 * IMGDownloadService binder, and results go back through an IMGDownloadManager callback. A request
 * goes either straight to a single low-priority JarDownloader thread, which works through its
 * queue head first, or into mJarRequestPool, a pending list that startRetryDownload moves into the
 * thread, for example when the network observer reports a connection. Queue, callback and
 * notification-mode state is shared by binder threads, the worker and the notification helpers
 * under mDownloadServiceLock. Each request gets its own progress notification until pending,
 * active and finished items reach five; after that a compressed layout with fixed waiting,
 * downloading and aggregated finished notifications is used. A repeating alarm, a wake lock and a
 * foreground start keep the service alive while work remains, and it stops itself once both queues
 * are empty and no callback is registered.
 */
package com.selletor.ebook.reader.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.util.MDUtils;
import com.selletor.ebook.reader.IMGDownloadManager;
import com.selletor.ebook.reader.IMGDownloadService;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.main.ToMainActivityAndOtherTranslatorActivity;
import com.selletor.ebook.reader.util.NotificationManagerWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MGDownloadService extends Service {
	
	/**
	 * The file and database managers come from the application object in onCreate. The worker uses
	 * them to copy jars and to check whether a content still has a download-list record.
	 */
	private MGFileManager fileManager = null;
	private MGDatabaseManager databaseManager = null;
    /**
     * Worker thread, created lazily by startDownloadMain or startRetryDownload. The thread sets
     * this back to null itself when its queue runs dry, so null means no worker is running.
     */
    private JarDownloader jar_loader = null;
    private NetworkConnection mNetworkConnection = null;
    /**
     * Single lock for both queues, the callback and the notification mode. Nested synchronized
     * blocks on it from the same thread are allowed because Java monitors are reentrant.
     */
    private final Object mDownloadServiceLock = new Object();
    /**
     * Latest client listener. startDownloadMain and the rebind calls replace it, and onUnbind
     * clears it while work remains, so later callbacks are skipped instead of reaching a departed
     * client.
     */
    private IMGDownloadManager callback = null;
    /**
     * Pending requests not yet handed to the worker, for example retry-enabled requests made while
     * offline. startRetryDownload drains it in order into the worker queue.
     */
    private final ArrayList<JarRequestParam> mJarRequestPool = new ArrayList<JarRequestParam>();
	/**
	 * Set only in createNotification, when one more notification would reach the limit. No code in
	 * this class clears it, so the compressed layout stays for the rest of this service instance.
	 */
	private boolean mIsNotifyCompressionMode = false;
	
    /**
     * Partial wake lock held while downloads are queued. It is acquired on a successful start and
     * released when the service stops itself or is destroyed.
     */
    private PowerManager.WakeLock mWakeLock = null;
    
	private static final String LOGTAG = "MGDownloadService:";
	/**
	 * Period of the repeating wake-up alarm in milliseconds: 3 * 60 * 1000 = 180000.
	 */
	private static final int ALARM_INTERVAL = 3 * 60 * 1000;	//3min
	private static final String ALARM_ACTION = "MGDownloadServiceALERM";
	private static final String REMOVE_UNNECESSARY_NOTIFICATION_ACTION = "MGDownloadServiceREMOVE_UNNECESSARY_NOTIFICATION";
    /**
     * Internal code used only for notifications, to tell a user cancel apart from a
     * transport-level cancel. The client callback still receives MGV_HTTP_RESPONSECODE_CANCELLED.
     */
    private static final int RESPONSE_CANCEL_MANUALLY = 100;
    /**
     * Result codes returned to binder clients from startJarDownload and startContentDownload. The
     * worker's own negative codes are mapped onto these in startDownloadMain.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL_PARAM_ERROR = 3;

	/**
	 * Config keys for two values. The first holds the notification ids that must be cancelled if
	 * the process dies while they are showing; the second holds the next notification id, kept
	 * across service restarts.
	 */
	private static final String DELETABLE_NOTIFICATIONS_KEY = "MGDownloadService.NOTIFICATIONS_KEY";
	private static final String LAST_NOTIFY_ID_KEY = "LAST_NOTIFY_ID";
	/**
	 * Notification ids are reduced modulo this value when they are reloaded in onCreate.
	 */
	private static final int NOTIFY_ID_MAX = 1024;
	/**
	 * TITLE_MAX caps the number of titles kept for an aggregated finished notification.
	 * NOTIFY_COUNT_MAX is the combined count of pending, active and finished items at which
	 * compressed mode starts.
	 */
	private static final int TITLE_MAX = 3;
	private static final int NOTIFY_COUNT_MAX = 5;
	private static final String NOTIFY_DELETE_NOTIFICATION_ACTION = "MGDownloadServiceNotifyDeleteNotification";
	private static final String NOTIFY_DELETE_NOTIFICATION_QUERY_PARAM = "MGDownloadServiceNotifyId";
	private static final String NOTIFY_DELETE_NOTIFICATION_SCHEME = "MGDownloadServiceNotifyDeleteNotification";
	/**
	 * Id 0 is used for the foreground start and id 1 is the shared slot for cancel notices.
	 * Per-request ids start at 2.
	 */
	private static final int NOTIFICATION_DUMMY_ID_FOR_FORGROUND = 0;
	private static final int NOTIFICATION_CANCEL_ID = 1;
	private static final int NOTIFICATION_START_ID = 2;
	/**
	 * Static, so finished-notification bookkeeping survives a new service instance in the same
	 * process. An entry is removed when the user dismisses its notification, through the delete
	 * intent.
	 */
	private static final ArrayList<FinishedNotificationInfo> sFinishedNotifyIdList = new ArrayList<MGDownloadService.FinishedNotificationInfo>();
	
	private NotificationManagerWrapper mNotificationManagerWrapper;

	/**
	 * Record of one posted finished notification: its id, its kind, how many downloads it
	 * summarises, and the most recent titles shown in it.
	 */
	private static class FinishedNotificationInfo {
		public final int mNotifyId;
		public final int mItemCount;
		public final List<String> mTitles;
		public final NotifyType mNotifyType;
		/**
		 * The plain kinds are per-request notifications; the LOW kinds are the aggregated ones
		 * used in compressed mode.
		 */
		public enum NotifyType {
			FINISH_CANCEL,
			FINISH_ERROR,
			FINISH_SUCCESS,
			FINISH_LOW_CANCEL,
			FINISH_LOW_ERROR,
			FINISH_LOW_SUCCESS
		}
		/**
		 * Single-title record used for per-request notifications; addFinishedNotification passes
		 * an item count of 1.
		 */
		public FinishedNotificationInfo(int notifyId, NotifyType notifyType, int itemCount, String title) {
			this.mNotifyId = notifyId;
			this.mNotifyType = notifyType;
			this.mItemCount = itemCount;
			this.mTitles = new ArrayList<String>();
			this.mTitles.add(title);
		}
		/**
		 * Copies the titles, so later edits to the caller's list do not change the stored record.
		 */
		public FinishedNotificationInfo(int notifyId, NotifyType notifyType, int itemCount, List<String> titles) {
			this.mNotifyId = notifyId;
			this.mNotifyType = notifyType;
			this.mItemCount = itemCount;
			this.mTitles = new ArrayList<String>(titles);
		}
		/**
		 * Two records match when both the id and the kind match; item count and titles are
		 * ignored.
		 */
		@Override
		public boolean equals(Object o) {
			final FinishedNotificationInfo target = (FinishedNotificationInfo)o;
			return target.mNotifyId == this.mNotifyId
					&& target.mNotifyType.equals(this.mNotifyType);
		}
	}

	public static final int RESULT_FAIL_ALREADY_LIST = 1; 
	public static final int RESULT_FAIL_ALREADY_PENDING_LIST = 5; 
	public static final int RESULT_SUCCESS_CHANGE_ORDER_ALREADY_LIST = 2; 
	public static final int RESULT_SUCCESS_CHANGE_ORDER_PENDING_LIST = 6; 
	/**
	 * RESULT_SUCCESS_PENDING_LIST means the request went into mJarRequestPool rather than to the
	 * worker. RESULT_FAIL_OFFLINE_NETWORK_AND_NO_USE_RETRY is returned when the request can
	 * neither go to the worker nor be pooled.
	 */
	public static final int RESULT_SUCCESS_REQUEST_ABORT_AT_PENDING_LIST = 7;
	public static final int RESULT_SUCCESS_PENDING_LIST = 8;
	public static final int RESULT_FAIL_OFFLINE_NETWORK_AND_NO_USE_RETRY = 9;
	/**
	 * Fixed notification ids allocated by initLowNotifyMode for the compressed layout: the waiting
	 * list, the current download and the three aggregated finished kinds.
	 */
	private int mNotifyIdWaiting;
	private int mNotifyIdDownloading;
	private int mNotifyIdFinished;
	private int mNotifyIdErrorFinished;
	private int mNotifyIdCancelFinished;


    /**
     * Worker thread that downloads the requests in its list one at a time, head first, and file by
     * file for multi-file contents. It reports through the callback and notifications, and it
     * clears jar_loader and returns once its list is empty.
     */
    private class JarDownloader extends Thread {
        /**
         * Worker-local result codes, negative so they cannot be confused with the service codes;
         * startDownloadMain translates them.
         */
        private static final int RESULT_SUCCESS = 0;
        private static final int RESULT_FAIL_ALREADY_LIST = -1;
        private static final int RESULT_SUCCESS_CHANGE_ORDER_ALREADY_LIST = -2;
        private static final int RESULT_FAIL_PARAM_ERROR = -3;
    
        /**
         * Active queue. Index 0 is the request being downloaded; entries leave when they finish,
         * are cancelled, or are moved to the pool for retry.
         */
        private final ArrayList<JarRequestParam> list = new ArrayList<JarRequestParam>();
        /**
         * Written from binder threads (add, cancelDownload) and read by the transfer's
         * cancellation check, hence volatile. Setting it makes the running transfer stop at its
         * next check.
         */
        private volatile boolean mIsInterrupt = false;
        /**
         * Snapshot of mIsInterrupt taken by the running transfer, so the loop can tell afterwards
         * whether the transfer stopped because of an interrupt.
         */
        private boolean mIsInterruptForRun = false;
    
        public int getCount() {
            synchronized (mDownloadServiceLock) {
                return list.size();
            }
        }
        
        public boolean isEmpty() {
            synchronized (mDownloadServiceLock) {
                return list.size() < 1 ? true : false;
            }
        }
        
        /**
         * Appends the content ids of the whole queue, head included. The returned size also counts
         * anything already in out_list.
         */
        public int getDownloadingList(ArrayList<String> out_list) {
            synchronized (mDownloadServiceLock) {
                for (JarRequestParam param: list) {
                    out_list.add(param.content_id);
                }
        	    return out_list.size();
            }
        }
        /**
         * ダウンロード中のコンテンツ情報を取得する
         * 
         * @param out_list {@link MGDownloadManager.DownloadingContentsList}のリスト
         * @return out_listのサイズを返す
         */
        public int getDownloadingContentsList(ArrayList<MGDownloadManager.DownloadingContentsList> out_list) {
            synchronized (mDownloadServiceLock) {
                for (JarRequestParam param: list) {
                	// Entries follow queue order; last_progress is whatever the worker last
                	// recorded for each request.
                	MGDownloadManager.DownloadingContentsList l = new MGDownloadManager.DownloadingContentsList(param.content_id, param.last_progress, param.title, param.type);
                	out_list.add(l);
                }
                Log.v("PUBLIS", String.format("getDownloadingContentsList return=%d", out_list.size()));
        	    return out_list.size();
            }
        }
        
        /**
         * ダウンロード中の通知番号を取得する
         * 
         * @param out_list 通知番号のリスト
         * @return out_listのサイズを返す
         */
        public int getNotifyIdList(ArrayList<Integer> out_list) {
            synchronized (mDownloadServiceLock) {
                for (JarRequestParam param: list) {
                	out_list.add(param.notify_id);
                }
        	    return out_list.size();
            }
        }
    
        /**
         * Duplicates are detected by content id before the parameter check. Returns
         * RESULT_SUCCESS, RESULT_FAIL_ALREADY_LIST, RESULT_SUCCESS_CHANGE_ORDER_ALREADY_LIST or
         * RESULT_FAIL_PARAM_ERROR.
         */
        public int add(JarRequestParam new_param, boolean isInterrupt) {
            synchronized (mDownloadServiceLock) {
            	for(JarRequestParam param: list) {
            		if(param.content_id.equals(new_param.content_id)) {
            			// An interrupting duplicate is moved to the front and raises an interrupt,
            			// so the transfer now running stops. If it is already the head nothing
            			// moves, but the change-order result is still returned.
            			if(isInterrupt) {
            				JarRequestParam head = list.get(0);
	                		if(!head.content_id.equals(new_param.content_id)) {
	                			// The removal inside the for-each is followed by an immediate
	                			// return, so the iterator is never advanced after the list
	                			// changes.
	                			list.remove(param);
	                			list.add(0, param);
	                			param.mInterrupt = true;
	                			mIsInterrupt = true;
	                		}
	                		return RESULT_SUCCESS_CHANGE_ORDER_ALREADY_LIST;
            			} else {
            				return RESULT_FAIL_ALREADY_LIST;
            			}
            		}
            	}
            	// A request needs either a file list or a single file name.
            	if (new_param.isFileListEmpty() && null == new_param.file_name) {
            		return RESULT_FAIL_PARAM_ERROR;
            	}
                // Interrupting an empty queue raises no flag, because there is no running transfer
                // to stop.
                if (!list.isEmpty() && isInterrupt) {
                    mIsInterrupt = true;
                }
                if (isInterrupt) {
                	// The insert position depends on the request type (see getInterruptPosition);
                	// non-interrupting requests go to the end.
                	final int po = getInterruptPosition(new_param.mReqType);
                    Log.d("PUBLIS", "MGDownloadService::getInterruptPosition result=" + po);
        	        list.add(po, new_param);
                } else {
        	        list.add(new_param);
                }
    	        return RESULT_SUCCESS;
            }
        }

        /**
         * Type 0 goes to the front. Any other type goes just before the first queued type-0
         * request, or to the end if there is none; for example, with queued types [1, 0, 1] a new
         * type-1 request lands at index 1.
         */
        private int getInterruptPosition(final int req_type) {
            synchronized (mDownloadServiceLock) {
                if (req_type == 0) {
                    // 種別0は先頭
                    return 0;
                }

                // 種別0の最初の要求の位置に挿入
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).mReqType == 0) {
                        return i;
                    }
                }
                // なければ最後
                return list.size();
            }
        }

        public int add(JarRequestParam new_param) {
	        return this.add(new_param, false);
        }
    
        /**
         * Head of the queue, or null when the queue is empty.
         */
        private JarRequestParam getRequestParam() {
            synchronized (mDownloadServiceLock) {
        	    return list.size() < 1 ? null : list.get(0);
            }
        }
        /**
         * Linear search by content id; returns null when the id is not queued.
         */
        private JarRequestParam getRequestParam(final String contentId) {
            synchronized (mDownloadServiceLock) {
                if (list.size() < 1) {
                    return null;
                }
                for (final JarRequestParam p: list) {
                    if (contentId.equals(p.content_id)) {
                        return p;
                    }
                }
            }
            return null;
        }

        /**
         * Returns right after the first removal, so the enumeration never continues over a changed
         * list.
         */
        private boolean removeRequestParam(final String contentId) {
            synchronized (mDownloadServiceLock) {
                for (final JarRequestParam p: list) {
                    if (contentId.equals(p.content_id)) {
                        removeRequestParam(p);
                        return true;
                    }
                }
            }
            return false;
        }
    
        /**
         * Removes this param object, not every entry sharing its content id.
         */
        private void removeRequestParam(JarRequestParam param) {
            synchronized (mDownloadServiceLock) {
            	if (list.size() < 1) {
            	    return;
            	}
        	    list.remove(param);
            }
        }
        
        /**
         * Whether MGConnectionManager treats the response code as retryable.
         */
        private boolean checkRetryResponse(final int response) {
        	return MGConnectionManager.checkEnableToRetry(response);
        }
        
        /**
         * A failure goes to retry handling only if its code is retryable, the request allows retry
         * while offline, and the request is not being cancelled.
         */
        private boolean checkRetryError(final int response, final JarRequestParam param) {
        	return (checkRetryResponse(response) && useRetry(param) && !param.isCanceling());
        }
        
        /**
         * The outer loop picks the head request and the inner loop downloads its files, one per
         * pass. After the inner loop the request is finished, the whole queue is handed to the
         * retry pool, or, after an interrupt, the loop restarts with the new head.
         */
        @Override
        public void run() {
            Log.v("PUBLIS", "MGDownloadManager::run start");
            
          requestLoop: while(true) {
            Log.v("PUBLIS", "MGDownloadManager::run request loop start");
            final JarRequestParam param;
            String last_mod = null;
            synchronized (mDownloadServiceLock) {
                // The head is read and marked as downloading under the lock, so binder calls see a
                // consistent current request.
                param = getRequestParam();
                if(param == null) {
                	if(checkLoopEnd()) {
                        Log.v("PUBLIS", "jar_loader::run end");
                        requestStopSelfMy();
                        jar_loader = null;
	           	        return;
                	}
                	continue requestLoop;
                }
                setDownloading(param);
                requestUpdateDownloadingNotification(param.content_id, param.title, param.last_progress);
                
                requestUpdateWaitNotification();
            }
            // An existing info_1_0_0.json means the info file was fetched earlier, so the request
            // is put into the same state it reaches after downloading that file.
            if(MGFileManager.existFile(param.content_id + File.separatorChar + "info_1_0_0.json")) {
            	param.requestSetReverceDownload();
            	param.mAlreadyInfoDownloaded = true;
            }
        	boolean isSuccess = false;
        	int response;
        	MGConnectionManager.MGResponse result;
            // i counts the files handled for this request, starting one past the count the param
            // reports as already downloaded. It drives both the progress base and the test for
            // continuing after each file.
            int i = param.getDowloadedCount() + 1;
            int notify_id;
            String content_id;
            String title;
          downloading: while(true) {
            Log.v("PUBLIS", "MGDownloadManager::run downloading loop start");
            final int last_progress = param.last_progress;
            // The defaults map a single-file transfer onto 0–60 percent, leaving 60–100 for the
            // jar copy that type 1 does after the loop.
            int base_progress = 0;
            int max_progress = 60;
            // For type 2, calcAndSetDownloadFile picks the next file and progress is split evenly
            // over all files. Example: i of 1, mDownloadedFileNum of 0 and 10 files give
            // base_progress ceil(100/10) = 10 and max_progress 10, so a file at 50 percent shows
            // 10 + 10*50/100 = 15.
            if(2 == param.type){
                param.calcAndSetDownloadFile();

                final int downloaded_cnt = i + param.mDownloadedFileNum;
                final int total_cnt = param.getFileListSize() + param.mDownloadedFileNum;
                
                base_progress = (int) Math.ceil((double)(downloaded_cnt * 100) / total_cnt);
                max_progress = (int) Math.ceil(100.0 / total_cnt);
                Log.v("PUBLIS", String.format("DownloadService::run downloaded_cnt=%d, total_cnt=%d, base_progress=%d", downloaded_cnt, total_cnt, base_progress));
            }
            isSuccess = false;

            // Tells the client which file is starting; a RemoteException from a dead client is
            // only logged.
            try {
            	synchronized(mDownloadServiceLock) {
            		if (null != callback) {
		  	    	callback.notifyDownloadStartFile(param.content_id, last_progress, param.file_name);
            		}
            	}
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        	    // Copied into locals because the anonymous listeners below can only capture final
        	    // values.
        	    notify_id = param.notify_id;
        	    content_id = param.content_id;
        	    title = param.title;
        	    final JarRequestParam reqPara = param;
        	    String lastMod = param.last_mod;
            	// The stored modification time is dropped when the database has no record for this
            	// content, so the request is made with null.
            	if (param.last_mod != null) {
            	    if(databaseManager.getDownloadListOne(param.content_id) == null) {
            	        lastMod = null;
            	    }
            	}
                StringBuilder checkTarget = new StringBuilder(param.content_id);
                checkTarget.append(File.separatorChar);
                checkTarget.append(param.file_name);
                // A file already on disk with the expected size is not fetched again. A synthetic
                // response is built so the same result handling below runs.
                if (MGFileManager.verifyFile(checkTarget.toString(), param.file_size)) {
                    result = new MGConnectionManager.MGResponse();
                    result.code = "000";
                    Log.i("PUBLIS", "MGDownloadService:run() skip download param.file_name=" + param.file_name);
                } else {
	            	final int captureBaseProgress = base_progress;
	            	final int captureMaxProgress = max_progress;
	            	final int captureNotifyId = notify_id;
	            	final String captureContentId = content_id;
	            	final String captureTitle = title;
                    // The progress callback and the cancellation check run during the transfer;
                    // the cancellation check is what lets an interrupt or a cancel stop the fetch.
                    result = MGConnectionManager.connectDownload(param.url_prefix, param.file_name, param.content_id, lastMod, true, new MGConnectionManager.DownloadProgressNotifycationListener() {
                        @Override
                        public void OnDownloadProgressNotifycation(int progress) {
                              // Notification updates are throttled: a new value is posted only
                              // when it exceeds the last one by more than 5. From a last value of
                              // 10, p = 15 is skipped and p = 16 is posted and stored.
                              int p = captureBaseProgress + captureMaxProgress * progress / 100;
                              int last  = param.last_progress;
                              if (last + 5 < p) {
                                   // A request that is being cancelled stops posting progress but
                                   // still records it.
                                   if (!reqPara.isCanceling()) {
						       setNotification(captureNotifyId, captureContentId, captureTitle, p);
                                   }
                                   param.last_progress = p;
                              }
                         }
                    }, new MGTaskManager.Cancellable() {
                        @Override
                        public boolean isTaskCancelled() {
                            // Latches the interrupt flag at the moment the transfer checks it.
                            mIsInterruptForRun = mIsInterrupt;
                            return mIsInterruptForRun;
                        }
                    }, fileManager);
                }

                if (null != result) {
                    response = MGConnectionManager.getResponseStateByCode(result.code);
                    
                    // Even after HTTP success, the file is verified against the expected size, and
                    // write failures are turned into storage response codes.
                    if (MGConnectionManager.MGV_HTTP_RESPONSECODE_OK == response) {
                        StringBuilder fname = new StringBuilder(param.content_id);
                        fname.append(File.separatorChar);
                        fname.append(param.file_name);
                        boolean copyRet = false;
                        try {
                            copyRet = MGFileManager.verifyFile(fname.toString(), param.file_size, true);
                        } catch (IOException e) {
                            // Running out of space maps to NOTEMPTY and any other IO failure to
                            // WRITEFAILED; copyRet stays false.
                            if (e instanceof MDUtils.NoSpaceLeftOnDeviceException) {
                                response = MGFileManager.MGV_STORAGE_RESPONSECODE_NOTEMPTY;
                            } else {
                                response = MGFileManager.MGV_STORAGE_RESPONSECODE_WRITEFAILED;
                            }
                        }
                        // Non-type-1 contents copy each downloaded .jar straight away, after a
                        // free-space check against file_size. Type 1 defers its copy until after
                        // the loop.
                        if (copyRet && 1 != param.type && param.file_name.endsWith(".jar")) {
                            // jarのコピー
                            StringBuilder path = new StringBuilder(param.content_id);
                            path.append(File.separatorChar);
                            copyRet = false;
                            if (MGFileManager.checkStorageFreeSizeToPath(param.content_id, param.file_size)) {
                                try {
                                    if (fileManager.copyJarToStorage(fname.toString(), path.toString(), true, false, true, null) == 0) {
                                        copyRet = true;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (!copyRet) {
                                    response = MGFileManager.MGV_STORAGE_RESPONSECODE_WRITEFAILED;
                                }
                            } else {
                                response = MGFileManager.MGV_STORAGE_RESPONSECODE_NOTEMPTY;
                            }
                            // A failed copy removes the partly written content directory path.
                            if (!copyRet) {
                                MGFileManager.removeFile(path.toString());
                            }
                        }
                        if (copyRet) {
                            isSuccess = true;
                            
                            // Records the file as done, so the download count and the next file
                            // move on.
                            param.doneDownload();
                            
                            if (param.file_name.equals("info_1_0_0.json")) {
                                // info.jsonの取得に成功したことをmarkする
                                param.requestSetReverceDownload();
                                param.mAlreadyInfoDownloaded = true;
                            }
                        } else {
                            // The bad file is deleted, and a response that still says OK becomes
                            // HTTPFAILED so it is not reported as success.
                            MGFileManager.removeFile(fname.toString());
                            if (MGConnectionManager.MGV_HTTP_RESPONSECODE_OK == response) {
                                response = MGConnectionManager.MGV_HTTP_RESPONSECODE_HTTPFAILED;
                            }
                        }
                    }
                    synchronized(mDownloadServiceLock) {
                        // A cancelled transfer caused by an interrupt ends the inner loop. If the
                        // request is being cancelled, the client is told here that the file
                        // finished with the cancel code. Otherwise another request pre-empted it,
                        // so it is marked not downloading and can resume later.
                        if (MGConnectionManager.MGV_HTTP_RESPONSECODE_CANCELLED == response && mIsInterruptForRun) {
                            if(param.isCanceling()) {
                                Log.d("PUBLIS", "MGDownloadService$JarLoader#run() response cancel and canceling");
                                try {
                                    if (null != callback) {
                                  	    callback.notifyDownloadFinishFile(content_id, response, last_progress, param.file_name);
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                mIsInterruptForRun = false;
                            } else {
                                Log.d("PUBLIS", "MGDownloadService$JarLoader#run() response cancel");
                            	param.setDownloading(false);
                            }
                            break downloading;
                        }
                        // A per-file finish is reported on success or on any failure that will not
                        // be retried; retryable failures are left to the retry path after the
                        // loop.
                        if ((MGConnectionManager.MGV_HTTP_RESPONSECODE_OK == response || !checkRetryError(response, param))
                                && null != callback) {
                            try {
                	            callback.notifyDownloadFinishFile(content_id, response, last_progress, param.file_name);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Getting no response object at all counts as an HTTP failure.
                    response = MGConnectionManager.MGV_HTTP_RESPONSECODE_HTTPFAILED;
                }
                synchronized (mDownloadServiceLock) {
            	    // The next file follows only if this one succeeded, the request has a file
            	    // list, i has not reached the list size, and no cancel is pending. If
            	    // getFileListSize() reports 3, the loop goes on after i becomes 2 and stops
            	    // when i becomes 3.
            	    i++;
            	    if (!(isSuccess && !param.isFileListEmpty() && param.getFileListSize() != i)
            	    		|| param.isCanceling()) {
            	        mIsInterruptForRun = false;
                        Log.d("PUBLIS", "MGDownloadService$JarLoader#run() downloading loop break");
           	            break downloading;
               	    }
                    // Between files, a pending interrupt stops this request so the new head can
                    // run; the request stays in the list.
                    mIsInterruptForRun = mIsInterrupt;
                    if (mIsInterruptForRun) {
                        param.setDownloading(false);
                        Log.d("PUBLIS", "MGDownloadService$JarLoader#run() downloading loop break interrupt");
                        break downloading;
                    }
                    Log.d("PUBLIS", "MGDownloadService$JarLoader#run() downloading loop go to start");
                }
          	}
          	Log.i("PUBLIS", "MGDownloadManager::run downloading loop end");
          	
          	// Skipped after an interrupt: the request is neither finished nor removed, and the
          	// outer loop restarts below.
          	if(!mIsInterruptForRun) {
	        	  // Type 1 copies its single downloaded jar after the loop and reports copy
	        	  // progress on 60–100 percent.
	        	  if(isSuccess && 1 == param.type){
	        	    StringBuilder fname = new StringBuilder(param.content_id);
	        	    fname.append(File.separatorChar);
                    fname.append(param.file_name);
	        	    StringBuilder path = new StringBuilder();
	        	    path.append(param.content_id);
	        		path.append(File.separatorChar);
                    isSuccess = false;
                    if (MGFileManager.checkStorageFreeSizeToPath(param.content_id, param.file_size)) {
                        final int captureNotifyId = param.notify_id;
                        final String captureContentId = param.content_id;
                        final String captureTitle = param.title;
                        try {
                            if (fileManager.copyJarToStorage(fname.toString(), path.toString(), true, false, true, new MGFileManager.FileCopyNotifycationListener() {
                            	@Override
                            	public void OnFileCopyNotifycation(int progress) {
                    	              // Maps copy progress onto 60–100: progress 50 gives 80 and
                    	              // progress 100 gives 100.
                    	              int p = (int)(progress * 0.4) + 60;
                    	              int last  = param.last_progress;
                    	              if (last + 5 < p) {
                    	            	setNotification(captureNotifyId, captureContentId, captureTitle, p);
                    	            	param.last_progress = p;
                    	              }
                            	}
                              }) == 0) {
                                isSuccess = true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (!isSuccess) {
                            response = MGFileManager.MGV_STORAGE_RESPONSECODE_WRITEFAILED;
                        }
                    } else {
                        response = MGFileManager.MGV_STORAGE_RESPONSECODE_NOTEMPTY;
                    }
                    
                    if (isSuccess) {
                        // This is the only place last_mod is set, from the server response, and
                        // only when the copy succeeded. In every other case the final callback
                        // gets null.
                        last_mod = result.last_modified;
                    } else {
                        MGFileManager.removeFile(path.toString());
                    }
                    // Posted at 100 whether or not the copy succeeded; the final result
                    // notification then replaces it.
                    setNotification(param.notify_id, param.content_id, param.title, 100);
	        	  }
            	
                synchronized (mDownloadServiceLock) {
            	  boolean retryStartFlag = false;
            	  // A retryable failure without a cancel empties the whole queue, not just this
            	  // request.
            	  if(checkRetryResponse(response) && !param.isCanceling()){
            		  retryStartFlag = true;
            	  }
                  
      		      if (retryStartFlag) {
						boolean useRetry = false;
						// Each drained request goes to the front of the pool with override, so a
						// list of A, B, C leaves the pool starting C, B, A. Retry-enabled requests
						// are told they are pending; the rest fail with HTTPFAILED and get their
						// finished notification.
						while(!this.list.isEmpty()) {
							final JarRequestParam p = this.getRequestParam();
	                        this.removeRequestParam(p);
	                        String mod = p.last_mod;
	                        if (p.last_mod != null) {
	                            if (databaseManager.getDownloadListOne(p.content_id) == null) {
	                            	mod = null;
	                            }
	                        }
							if(p.mUseRetry) {
								useRetry = true;
	                            addJarReqPool(p, true, true);
	                            sendDownload(p.content_id, MGConnectionManager.MGV_HTTP_RESPONSECODE_ORDERPENDING, mod);
	                            p.setDownloading(false);
							} else {
	                            sendDownload(p.content_id, MGConnectionManager.MGV_HTTP_RESPONSECODE_HTTPFAILED, mod);
	                            finishNotification(p.notify_id, p.title, false, MGConnectionManager.MGV_HTTP_RESPONSECODE_HTTPFAILED, p.content_id, p.mReqType, true);
							}
						}
						// Retry starts at once only if the connection manager does not report
						// offline; otherwise the network observer starts it on reconnect.
						if (useRetry && !MGConnectionManager.getOfflineStatus()) {
							startRetryDownload();
						}
              	  } else {
              		    // The callback receives HTTP-style codes, while the notification keeps the
              		    // storage codes, which finishNotification turns into specific messages.
              		    int notifyResponse = response;
              		    if (response == MGFileManager.MGV_STORAGE_RESPONSECODE_NOTEMPTY) {
	                        response = MGConnectionManager.MGV_HTTP_RESPONSECODE_NOLOCALSPACE;
              		    } else if (response == MGFileManager.MGV_STORAGE_RESPONSECODE_WRITEFAILED) {
	                        response = MGConnectionManager.MGV_HTTP_RESPONSECODE_SYSTEMERROR;
              		    }
                        Log.i("PUBLIS", "MGDownloadService$JarLoader#run() download cid=" + param.content_id + " response=" + response);
                        // A request cancelled mid-download is reported as cancelled, however the
                        // transfer ended.
                        if(param.isCanceling()) {
                        	notifyResponse = RESPONSE_CANCEL_MANUALLY;
                        	response = MGConnectionManager.MGV_HTTP_RESPONSECODE_CANCELLED;
                        }
						sendDownload(param.content_id, response, last_mod);
						finishNotification(param.notify_id, param.title, isSuccess, notifyResponse, param.content_id, param.mReqType, param.isNecessaryNotifyNotification());

					    // Cancelled requests were already removed from the list by cancelDownload.
					    if(!param.isCanceling()) {
                              this.removeRequestParam(param);
					    }
              	  }
              	  // With the list empty, the worker clears the compressed downloading
              	  // notification, refreshes the waiting one, asks the service to stop and clears
              	  // jar_loader. All of this happens under the lock, so startDownloadMain cannot
              	  // add to this worker between the empty check and the reference being cleared.
              	  if(checkLoopEnd()) {
                      requestCancelDownloadingNotification();
                      requestUpdateWaitNotification();
                      Log.v("PUBLIS", "jar_loader::run end");
                      requestStopSelfMy();
                      jar_loader = null;
                      return;
              	  }
                }
          	}
            // Reached only by breaking the inner loop after an interrupt. The flags are reset and
            // the outer loop picks the new head.
            Log.i("PUBLIS", "MGDownloadManager::run request loop end");
            requestCancelDownloadingNotification();
            requestUpdateWaitNotification();
            mIsInterrupt = false;
            mIsInterruptForRun = false;
            synchronized (mDownloadServiceLock) {
                if(checkLoopEnd()) {
                    Log.v("PUBLIS", "jar_loader::run end");
                    requestStopSelfMy();
                    jar_loader = null;
                    return;
                }
            }
          }
        }
        
        /**
         * Callers hold mDownloadServiceLock.
         */
        private boolean checkLoopEnd() {
        	return list.size() == 0;
        }
        /**
         * Only one request is flagged as downloading at a time; cancelDownload and
         * getWaitDownloadingList rely on that flag.
         */
        private void setDownloading(final JarRequestParam target_param) {
            synchronized (mDownloadServiceLock) {
                if (null == list || isEmpty()) {
                    return;
                }
                target_param.setDownloading(true);
                for (final JarRequestParam param: list) {
                    if (!param.content_id.equals(target_param.content_id)) {
                        param.setDownloading(false);
                    }
                }
            }
        }
    
    }

    /**
     * Loads the saved next notification id: 1030 becomes 6, while 1024 and 1025 wrap to the
     * reserved 0 and 1 and are moved to 2. Without a saved value the default of 1 also becomes 2.
     * It then cancels notifications left by an earlier run and starts the alarm.
     */
    @Override
    public void onCreate() {
        Log.v("PUBLIS","Service.onCreate");
        super.onCreate();

        fileManager = ((PBApplication) getApplication()).getFileManager();
        databaseManager = ((PBApplication) getApplication()).getDatabaseManager();
        mNetworkConnection = ((PBApplication) getApplication()).getNetworkConnection();
        mNotificationManagerWrapper = new NotificationManagerWrapper(this);
        addNetworkObserver();
        final Config config = Config.getInstance();
        Integer lastNotifyId  = config.GInt(LAST_NOTIFY_ID_KEY, new Integer(NOTIFICATION_CANCEL_ID));
        next_notify_id = lastNotifyId.intValue() % NOTIFY_ID_MAX;
        if(next_notify_id == NOTIFICATION_DUMMY_ID_FOR_FORGROUND || next_notify_id == NOTIFICATION_CANCEL_ID) {
        	next_notify_id = NOTIFICATION_START_ID;
        }
        clearUnnecessaryNotification();
        startAlarm();
    }
    
    /**
     * The default onStartCommand calls onStart, so delete intents from dismissed notifications
     * reach checkAndDoNotificationControl through the super call at the end of onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Log.v("PUBLIS","Service.onStart");
        super.onStart(intent, startId);
        checkAndDoNotificationControl(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("PUBLIS","Service.onStartCommand");
    	Log.d("PUBLIS",LOGTAG+"onStartCommand() intent="+intent +" intent.getData()="+ ((intent != null && intent.getData() != null) ? intent.getData().toString() : "null"));
        // Any intent with another action, including notification delete intents, brings the
        // service to the foreground. A null, alarm or initialise intent stops the service only if
        // nothing is downloading.
        synchronized (mDownloadServiceLock) {
            if(checkNeedWakeUp(intent)) {
        	    Log.d("PUBLIS",LOGTAG+"onStartCommand() wake up");
        	    startForeground();
            } else if(checkNeedStopSelfMy(intent)) {
                  requestStopSelfMy();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent st)  {
        Log.v("PUBLIS","Service.onBind");
        return binder;
    }

    @Override
    public void onRebind(Intent st)  {
        Log.v("PUBLIS","Service.onRebind");     
        super.onRebind(st);
    }

    /**
     * When idle, saves the next notification id and stops. Otherwise it keeps running without a
     * client so downloads continue; returning false means onRebind is not called for later binds.
     */
    @Override
    public boolean onUnbind(Intent st)  {
        Log.v("PUBLIS","Service.onUnbind");
        super.onUnbind(st);
        synchronized(mDownloadServiceLock) {
            if (isDownloaded()) {
                final Config config = Config.getInstance();
                config.PInt(LAST_NOTIFY_ID_KEY, new Integer(next_notify_id));
                try {
                    config.PWrite();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                stopSelfMy();
            } else {
                callback = null;
            }
        }
        return false;
    }

    /**
     * Releases what stopSelfMy releases and also removes the network observer.
     * stopForeground(false) leaves the last foreground notification in place.
     */
    @Override
    public void onDestroy() {
        Log.v("PUBLIS",LOGTAG+"onDestroy");
        stopAlarm();
        stopWakeLock();
        removeNetworkObserver();
        stopForeground();
        super.onDestroy();
    }
    /**
     * Stops only when no client callback is registered and both queues are empty; otherwise a
     * bound client keeps the service alive until onUnbind.
     */
    private void requestStopSelfMy() {
    	if(callback == null && isDownloaded()) {
    		stopSelfMy();
    	} else {
        	Log.d("PUBLIS", LOGTAG+"requestStopSelfMy() request abort");
    	}
    }
    
    private void stopSelfMy() {
		Log.i("PUBLIS",LOGTAG+"stopShelfMy()");
		stopSelf();
		stopAlarm();
		stopWakeLock();
    }
    
    /**
     * Both alarm PendingIntents use request code 0 and differ only in the action, which is enough
     * for AlarmManager to treat them as separate.
     */
    private PendingIntent generatePendingIntentForAlarm() {
        Intent intent = new Intent();
        intent.setClass(this, MGDownloadService.class);
        intent.setAction(ALARM_ACTION);
        PendingIntent pintent =
            PendingIntent.getService(this, // context
                                     0,    // requestCode
                                     intent, // onStartCommand()'s intent param.
                                     0);
        return pintent;
    }

    private PendingIntent generatePendingIntentForAlarmNoData() {
        Intent intent = new Intent();
        intent.setClass(this, MGDownloadService.class);
        PendingIntent pintent =
            PendingIntent.getService(this, // context
                                     0,    // requestCode
                                     intent, // onStartCommand()'s intent param.
                                     0);
        return pintent;
    }

    /**
     * Wakes the device every three minutes on elapsed realtime, so it ignores clock changes. The
     * resulting ALARM_ACTION start lets onStartCommand stop an idle service.
     */
    private synchronized void startAlarm(){
        Log.d("PUBLIS",LOGTAG+"startAlarm()");
        AlarmManager almgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        almgr.setRepeating(
          AlarmManager.ELAPSED_REALTIME_WAKEUP, //端末スリープを解除しServiceを起動するタイプのAlarm
          // 端末時間を変更してもAlarmに影響しないelapsedRealtime
          SystemClock.elapsedRealtime() + ALARM_INTERVAL,  // triggerAtMillis 
          ALARM_INTERVAL,  // intervalMillis
          generatePendingIntentForAlarm() );   // operation
    }
    private synchronized void stopAlarm() {
        Log.d("PUBLIS",LOGTAG+"stopAlarm()");
        AlarmManager almgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Cancels the alarm in both forms, with and without the action.
        almgr.cancel(generatePendingIntentForAlarm());
        // Data無しの指定のAlarmも解除
        almgr.cancel(generatePendingIntentForAlarmNoData());
    }
    
    private boolean checkAlarm(Intent intent) {
        return ((intent != null) && (intent.getAction() != null) && (intent.getAction().equals(ALARM_ACTION)));
    }
    
    private boolean checkRemoveUnnecessaryNotification(Intent intent) {
        return ((intent != null) && (intent.getAction() != null) && (intent.getAction().equals(REMOVE_UNNECESSARY_NOTIFICATION_ACTION)));
    }
    
    private boolean checkNeedWakeUp(Intent intent) {
        // AlarmやREMOVE_UNNECESSARY_NOTIFICATION_ACTION以外のActionが指定されたIntentの場合wakeup
        return ((intent != null) && !checkAlarm(intent) && !checkRemoveUnnecessaryNotification(intent));
    }
    
    /**
     * A null, initialise or alarm intent triggers a stop only when both queues are empty.
     */
    private boolean checkNeedStopSelfMy(final Intent intent) {
    	return (((intent == null) || checkRemoveUnnecessaryNotification(intent) || checkAlarm(intent))
    			&& (this.isDownloaded()));
    }	
    
    /**
     * Passes id 0 and a null notification as they stand.
     */
    private void startForeground() {
      startForeground(NOTIFICATION_DUMMY_ID_FOR_FORGROUND, null);
    }
    
    private void stopForeground() {
    	stopForeground(false);
    }
	
    /**
     * The null check keeps a single lock across repeated successful starts. The method
     * synchronizes on the service object, not on mDownloadServiceLock.
     */
    private synchronized void startWakeLock() {
        if(mWakeLock == null) {
      	  PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName());
            mWakeLock.acquire();
        }
    }
    
    private synchronized void stopWakeLock() {
        Log.d("PUBLIS",LOGTAG+"stopWakeLock()");
      	if(mWakeLock != null) {
      	    mWakeLock.release();
      	    mWakeLock = null;
      	}
    }

    /**
     * Reads MGDownloadServiceNotifyId from the data URI and drops the matching finished record, so
     * a dismissed notification stops counting toward NOTIFY_COUNT_MAX. A missing or non-numeric id
     * returns false and changes nothing.
     */
    private boolean checkAndDoNotificationControl(Intent intent) {
    	boolean ret = false;
        if(intent != null) {
              final Uri uri = intent.getData();
              if(uri != null) {
        	        String idStr = uri.getQueryParameter(NOTIFY_DELETE_NOTIFICATION_QUERY_PARAM);
        
        	        if(idStr != null) {
        	        	int id;
        	  	        try {
        	        	    id = Integer.parseInt(idStr);
        		        } catch (NumberFormatException e) {
        			        e.printStackTrace();
        			        return ret;
        		        }
        		        // 通知を削除されたidの削除
        		        removeFinishedNotification(id);
                        ret = true;
        	        }
              }
      	 }
        return ret;
    }

    /**
     * ダウンロードを行っていない時trueを返す
     */
    private boolean isDownloaded() {
        return (this.jar_loader == null || this.jar_loader.isEmpty())
                && this.isEmpty();
    }

    /**
     * The viewer URI carries the content id and request type, then the notify id as a second query
     * parameter, so for notifyId 7 the text &MGDownloadServiceNotifyId=7 follows the reqtype
     * value.
     */
    private Intent createViewerIntent(String contentId, int reqType, int notifyId) {
        String uri = "com-access-view:///"
            + contentId
            + "?reqtype="
            + reqType;
        uri = appendNotifyQuery(notifyId, uri, '&');

        final Intent intent = generateToMainActivityWithServiceIntent(uri, notifyId);
      return intent;
    }
    
    private Intent createDetailIntent(String contentId, int notifyId) {
        String uri = "com-access-store://?id=" + contentId;
        uri = appendNotifyQuery(notifyId, uri, '&');
        final Intent intent = generateToMainActivityWithServiceIntent(uri, notifyId);
      return intent;
    }

    /**
     * The store URI has no query yet, so the notify id is joined with '?' instead of '&'.
     */
    private Intent createStoreIntent(int notifyId) {
        final Intent intent;
        StringBuilder builder = new StringBuilder("com-access-store://");
        String uri = appendNotifyQuery(notifyId, builder.toString(), '?');
        intent = generateToMainActivityWithServiceIntent(uri, notifyId);
        return intent;
    }
    
    // notifyIdが-1の場合は通知IDを付けない
    private String appendNotifyQuery(int notifyId, String uri, char separete) {
        if(notifyId != -1) {
            StringBuilder builder = new StringBuilder(uri);
            builder.append(separete);
            builder.append(NOTIFY_DELETE_NOTIFICATION_QUERY_PARAM);
            builder.append("=");
            builder.append(notifyId);
        	    uri = builder.toString();
        }
        return uri;
    }
    
    /**
     * With a notify id, the translator activity intent also carries this service's class name;
     * with -1 a plain intent is built.
     */
    private Intent generateToMainActivityWithServiceIntent(String uri, final int notifyId) {
        final Intent intent;
        if(notifyId != -1) {
            intent = ToMainActivityAndOtherTranslatorActivity.createIntentWithService(this, uri, getClass().getName());
        } else {
            intent = ToMainActivityAndOtherTranslatorActivity.createIntent(this, uri);
        }
        return intent;
    }
    
    /**
     * Read-modify-write of the persisted list. Each change is written to Config at once, so the
     * ids survive a process kill.
     */
    private void addDeletableNotificationId(final int id) {
    	final ArrayList<Integer> list = getDeletableNotificationList();
    	list.add(Integer.valueOf(id));
    	setDeletableNotificationList(list);
    }
    
    private void removeDeletableNotificationId(final int id) {
    	final ArrayList<Integer> list = getDeletableNotificationList();
    	list.remove(Integer.valueOf(id));
    	setDeletableNotificationList(list);
    }
    
    @SuppressWarnings("unchecked")
	private void setDeletableNotificationList(final ArrayList<Integer> list) {
    	final Config config = Config.getInstance();
    	config.PArray(DELETABLE_NOTIFICATIONS_KEY, list);
    	try {
	        config.PWrite();
        } catch (FileNotFoundException e) {
	        e.printStackTrace();
        } catch (IOException e) {
	        e.printStackTrace();
        }
    }
	
	
	/**
	 * Stops at the first record with this id, so the removal inside the for-each never meets the
	 * iterator again.
	 */
	private void removeFinishedNotification(final int notifyId) {
		Log.d("PUBLIS", LOGTAG + "removeFininshedNotiifcations() notifyId=" + notifyId);
		synchronized (mDownloadServiceLock) {
		for(FinishedNotificationInfo info: sFinishedNotifyIdList) {
			if(info.mNotifyId == notifyId) {
				Log.d("PUBLIS", LOGTAG + "removeFininshedNotiifcations() remove info.mNotifyId=" + info.mNotifyId);
				sFinishedNotifyIdList.remove(info);
				break;
			}
		}
		}
		return;
	}
	/**
	 * Uses an explicit iterator because several records may be removed in one pass.
	 */
	private void clearFinishedNotificatins(FinishedNotificationInfo.NotifyType type) {
		Log.d("PUBLIS", LOGTAG + "clearFininshedNotiifcations() type=" + type);
		final Iterator<FinishedNotificationInfo> iterator = sFinishedNotifyIdList.iterator();
		while(iterator.hasNext()) {
			final FinishedNotificationInfo info = iterator.next();
			if(info.mNotifyType.equals(type)) {
				Log.d("PUBLIS", LOGTAG + "clearFininshedNotiifcations() remove info.mNotifyId=" + info.mNotifyId);
				iterator.remove();
			}
		}
	}
	private void addFinishedNotification(final int notifyId, FinishedNotificationInfo.NotifyType type, final String title) {
		Log.d("PUBLIS", LOGTAG + "addFinishedNotification() notifyId=" + notifyId + " type=" + type + " title=" + title);
		sFinishedNotifyIdList.add(new FinishedNotificationInfo(notifyId, type, 1, title));
		return;
	}
	private void addFinishedNotification(final int notifyId, FinishedNotificationInfo.NotifyType type, final int itemCount, final List<String> titles) {
		Log.d("PUBLIS", LOGTAG + "addFinishedNotification() multi title notifyId=" + notifyId + " type=" + type + " titles=" + titles);
		sFinishedNotifyIdList.add(new FinishedNotificationInfo(notifyId, type, itemCount, titles));
		return;
	}
	/**
	 * Sums item counts, so an aggregated record summarising 4 downloads counts as 4 toward
	 * NOTIFY_COUNT_MAX.
	 */
	private int getFinishedNotificationCount() {
		int count = 0;
		for(final FinishedNotificationInfo i: sFinishedNotifyIdList) {
			count += i.mItemCount;
		}
		Log.d("PUBLIS", LOGTAG + "getFinishedNotificationCount() count=" + sFinishedNotifyIdList.size());
		return count;
	}
	private FinishedNotificationInfo getFinishedNotificationInfo(int notifyId) {
		Log.d("PUBLIS", LOGTAG + "getFinishedNotificationInfo() notifyId=" + notifyId);
		final Iterator<FinishedNotificationInfo> iterator = sFinishedNotifyIdList.iterator();
		while(iterator.hasNext()) {
			final FinishedNotificationInfo info = iterator.next();
			if(notifyId == info.mNotifyId) {
				return info;
			}
		}
		return null;
	}
	private void getFinishedNotificationIds(final List<Integer> list, FinishedNotificationInfo.NotifyType type) {
		Log.d("PUBLIS", LOGTAG + "getFinishedNotificationIds() type=" + type);
		for(final FinishedNotificationInfo i: sFinishedNotifyIdList) {
			if(type.equals(i.mNotifyType)) {
				Log.d("PUBLIS", LOGTAG + "getFinishedNotificationIds() add i.mNotifyId=" + i.mNotifyId + " i.mNotifyType=" + i.mNotifyType);
				list.add(Integer.valueOf(i.mNotifyId));
			} else {
				Log.d("PUBLIS", LOGTAG + "getFinishedNotificationIds() not add i.mNotifyId=" + i.mNotifyId + " i.mNotifyType=" + i.mNotifyType);
			}
		}
		return;
	}
	private void getFinishedNotifications(final List<FinishedNotificationInfo> list, FinishedNotificationInfo.NotifyType type) {
		Log.d("PUBLIS", LOGTAG + "getFinishedNotifications() type=" + type);
		for(final FinishedNotificationInfo i: sFinishedNotifyIdList) {
			if(type.equals(i.mNotifyType)) {
				Log.d("PUBLIS", LOGTAG + "getFinishedNotifications() add i.mNotifyId=" + i.mNotifyId + " i.mNotifyType=" + i.mNotifyType);
				list.add(i);
			} else {
				Log.d("PUBLIS", LOGTAG + "getFinishedNotifications() not add i.mNotifyId=" + i.mNotifyId + " i.mNotifyType=" + i.mNotifyType);
			}
		}
	}
	
	
	@SuppressWarnings("unchecked")
	private ArrayList<Integer> getDeletableNotificationList() {
    	final Config config = Config.getInstance();
    	ArrayList<Integer> list = (ArrayList<Integer>)config.GArray(DELETABLE_NOTIFICATIONS_KEY);
    	if(list == null) {
    		list = new ArrayList<Integer>();
    	}
    	return list;
    }
    
	/**
	 * Called from onCreate: any id still listed was left showing by an earlier run, so it is
	 * cancelled and the list is reset.
	 */
	private void clearUnnecessaryNotification() {
    	final List<Integer> list = getDeletableNotificationList();
    	for(final int i: list) {
      	mNotificationManagerWrapper.cancel(i);
    	}
    	setDeletableNotificationList(new ArrayList<Integer>());
    }
    
    /**
     * Called right after a request is queued in the worker. If the count check fails, compressed
     * mode starts first and this request joins the waiting notification instead of getting its
     * own; for example, 3 queued plus finished records totalling 2 reaches 5.
     */
    private void createNotification(final int notify_id, final String content_id, final String title, final int reqType) {
		if(!checkNotifyCount() && !mIsNotifyCompressionMode) {
			mIsNotifyCompressionMode = true;
			initLowNotifyMode();
		}
		if(mIsNotifyCompressionMode) {
			updateWaitNotification();
        sendDownloadProgress(content_id, 0);
		} else {
			notifyNotificationWithProgress(notify_id, content_id, title, 0);
			addDeletableNotificationId(notify_id);
        sendDownloadProgress(content_id, 0);
		}
    }
    
    /**
     * Next id to hand out; onCreate replaces this initial value with the saved one.
     * startDownloadMain advances it once per request the worker accepts, and initLowNotifyMode
     * advances it by five.
     */
    private int next_notify_id = 1; // 0x0は予約済みのため1番目にアクセスさせるため初期値1
    
    /**
     * Called from the worker's progress listeners. In compressed mode all progress goes to the
     * single downloading notification.
     */
    private void setNotification(final int notify_id, final String content_id, final String title, final int progress) {
        synchronized (mDownloadServiceLock) {
            if(mIsNotifyCompressionMode) {
                updateDownloadingNotification(content_id, title, progress);
					sendDownloadProgress(content_id, progress);
                return;
            }
        }
		notifyNotificationWithProgress(notify_id, content_id, title, progress);
		sendDownloadProgress(content_id, progress);
    }

    
    private void sendDownloadProgress(String content_id, int progress) {
        synchronized (mDownloadServiceLock) {
            try {
                if (null != callback) {
                    callback.notifyDownloadProgress(content_id, progress);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * In compressed mode, updates the aggregated finished notification (unless suppressed) and
     * refreshes the waiting and downloading ones. Otherwise a suppressed notification is removed
     * and recorded as a cancel, and a shown one replaces the progress notification with a result
     * message.
     */
    private void finishNotification(int notify_id, final String title, final boolean isSuccess, final int response, final String contentId, int reqType, final boolean notifyNotification) {
		if(mIsNotifyCompressionMode) {
		  if(notifyNotification) {
	  		requestUpdateFinishedNotification(title, isSuccess, response);
		  }
	  		updateWaitNotification();
	  		cancelDownloadingNotification();
		} else {
			if(!notifyNotification) {
				mNotificationManagerWrapper.cancel(notify_id);
				removeDeletableNotificationId(notify_id);
				addFinishedNotification(notify_id, FinishedNotificationInfo.NotifyType.FINISH_CANCEL, title);
				return;
			}
    	String msg_pop;	// ステータスバーに表示するための短めのメッセージ
    	final String msg_s = title;
    	final String msg_l;
    	Intent intent;
        FinishedNotificationInfo.NotifyType type;
    	// Success opens the viewer; cancels and failures open the detail screen.
    	if(isSuccess) {
    	    if (RESPONSE_CANCEL_MANUALLY != response
    	            && MGConnectionManager.MGV_HTTP_RESPONSECODE_CANCELLED != response) {
                msg_pop = getString(R.string.MGV_DLSV_MSG_SUCCESSPOP);
	    		msg_l = getString(R.string.MGV_DLSV_MSG_SUCCESS);
                intent = createViewerIntent(contentId, reqType, notify_id);
                type = FinishedNotificationInfo.NotifyType.FINISH_SUCCESS;
    	    } else {
                msg_pop = getString(R.string.cancel_downloading_notify);
                msg_l = getString(R.string.cancel_downloading_notify);
                intent = createDetailIntent(contentId, notify_id);
                type = FinishedNotificationInfo.NotifyType.FINISH_CANCEL;
    	    }
    	} else {
    		msg_pop = getString(R.string.MGV_DLSV_MSG_FAILEDPOP);
       		// Each failure code picks its own text, and unknown codes fall back to the
       		// system-error text.
       		if (MGConnectionManager.MGV_HTTP_RESPONSECODE_HTTPFAILED == response) {
           		msg_l = getString(R.string.MGV_DLSV_MSG_HTTPFAILED);
       		} else if (MGFileManager.MGV_STORAGE_RESPONSECODE_NOTEMPTY == response || MGConnectionManager.MGV_HTTP_RESPONSECODE_NOLOCALSPACE == response) {
       			msg_l = getString(R.string.MGV_DLSV_MSG_NOTEMPTY);
       		} else if (MGFileManager.MGV_STORAGE_RESPONSECODE_WRITEFAILED == response) {
                msg_l = getString(R.string.MGV_DLSV_MSG_WRITEFAILED);
       		} else if (MGConnectionManager.MGV_HTTP_RESPONSECODE_CANCELLED == response || RESPONSE_CANCEL_MANUALLY == response) {
                msg_pop = getString(R.string.cancel_downloading_notify);
                msg_l = getString(R.string.cancel_downloading_notify);
        	} else {
        		msg_l = getString(R.string.MGV_DLSV_MSG_SYSTEMERROR);
        	}
            intent = createDetailIntent(contentId, notify_id);
            type = FinishedNotificationInfo.NotifyType.FINISH_ERROR;
    	}
    	// Cancels clear the progress notification and then post under the shared
    	// NOTIFICATION_CANCEL_ID, so repeated cancels reuse one slot.
    	if(RESPONSE_CANCEL_MANUALLY == response || MGConnectionManager.MGV_HTTP_RESPONSECODE_CANCELLED == response) {
    	    type = FinishedNotificationInfo.NotifyType.FINISH_CANCEL;
    		mNotificationManagerWrapper.cancel(notify_id);
    		notify_id = NOTIFICATION_CANCEL_ID;
    	}
    		notifyNotificationWithMessage(notify_id, msg_pop, msg_s, msg_l, intent, Notification.FLAG_AUTO_CANCEL);
        		removeDeletableNotificationId(notify_id);
    	addFinishedNotification(notify_id, type, title);
		}
    }
    
    /**
     * Sends the final per-request result to the client; skipped when no callback is registered.
     */
    private void sendDownload(String content_id, int response, String last_mod) {
        synchronized (mDownloadServiceLock) {
            if(callback != null) {
                try {
                    Log.d("PUBLIS", LOGTAG+"sendDownload() content_id="+content_id+" response="+response);
                    callback.notifyDownload(content_id, response, last_mod);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Binder implementation called by clients on binder threads; its public entry points take
     * mDownloadServiceLock.
     */
    private final IMGDownloadService.Stub binder = new IMGDownloadService.Stub() {
        // Acquires the wake lock only when the request was queued, either in the worker or in the
        // pool.
        private int startDownload(JarRequestParam param, String contentId, boolean isInterrupt, String title,
                IMGDownloadManager listener) {
            final int res = this.startDownloadMain(param, contentId, isInterrupt, title, listener);
            switch (res) {
            case RESULT_SUCCESS:
                case RESULT_SUCCESS_PENDING_LIST:
                MGDownloadService.this.startWakeLock();
                break;
            }
            return res;
        }

        private int startDownloadMain(JarRequestParam param, String contentId, boolean isInterrupt, String title,
                IMGDownloadManager listener) {
        	      Log.i("PUBLIS",LOGTAG+"binder#startDownload() contentId="+contentId+" isInterrupt="+isInterrupt+" listener="+listener);
                synchronized (mDownloadServiceLock) {
                    callback = listener;
                    // The request goes to the worker when it is not a retry request made while
                    // offline and nothing is pending, or when the worker is already busy.
                    // Otherwise a retry-enabled request is pooled, and any other request gets the
                    // offline result.
                    if ((!useRetry(param) && mJarRequestPool.isEmpty())
                            || (null != jar_loader && !jar_loader.isEmpty())) {
                            Log.v("PUBLIS", "startDownload");
                
                            boolean isNewLoader = false;
                            // A new loader is started only after its first add succeeds; on
                            // failure the unstarted thread is discarded.
                            if (jar_loader == null) {
                                jar_loader = new JarDownloader();
                                jar_loader.setPriority(Thread.MIN_PRIORITY);
                                isNewLoader = true;
                            }
              
                            int result = jar_loader.add(param, isInterrupt);
                            if (result != JarDownloader.RESULT_SUCCESS) {
                                if (isNewLoader) {
                                    jar_loader = null;
                                }
                                if (result == JarDownloader.RESULT_SUCCESS_CHANGE_ORDER_ALREADY_LIST) {
                                    Log.d("PUBLIS", "MGDownloadService startDownload() RESULT_SUCCESS_CHANGE_ORDER_ALREADY_LIST");
                                    return RESULT_SUCCESS_CHANGE_ORDER_ALREADY_LIST;
                                } else if (result == JarDownloader.RESULT_FAIL_ALREADY_LIST) {
                                    Log.d("PUBLIS", "MGDownloadService startDownload() RESULT_FAIL_ALREADY_LIST");
                                    return RESULT_FAIL_ALREADY_LIST;
                                } else {
                                    Log.d("PUBLIS", "MGDownloadService startDownload() RESULT_FAIL_PARAM_ERROR");
                                    return RESULT_FAIL_PARAM_ERROR;
                                }
                    
              	            }
                            if(isNewLoader) {
                                jar_loader.start();
                            }
                            Log.d("PUBLIS", "MGDownloadService startDownload() RESULT_SUCCESS");
                  	        // The param was built with the current next_notify_id, so this passes
                  	        // the same id and then advances the counter; for example, both use 7
                  	        // and the counter becomes 8.
                  	        createNotification(next_notify_id++, contentId, title, param.mReqType);
            	            return RESULT_SUCCESS;
                    } else if(param.mUseRetry) {
                        return addJarReqPool(param);
                    } else {
                        return RESULT_FAIL_OFFLINE_NETWORK_AND_NO_USE_RETRY;
                    }
                }
        }

        // Single-file request. The param captures next_notify_id inside the lock, so its id
        // matches the one createNotification uses.
        @Override
        public int startJarDownload(String urlPrefix, String fileName,
                long file_size, String contentId, String title, boolean isInterrupt,
                IMGDownloadManager listener, final boolean useRetry, final int requestType)
                throws RemoteException {
            synchronized (mDownloadServiceLock) {
            final JarRequestParam param = new JarRequestParam(urlPrefix, fileName, file_size,
                    contentId, null, title, next_notify_id, useRetry, isInterrupt, requestType);
            return this.startDownload(param, contentId, isInterrupt, title, listener);
            }
        }

        // Multi-file request described by a serialised file list; downloaded_num tells the param
        // how many files were already fetched.
        @Override
        public int startContentDownload(String urlPrefix, byte[] fileList,
                int fileListSize, String contentId, String title, boolean isInterrupt,
                IMGDownloadManager listener, final boolean useRetry, final int downloaded_num, final int requestType)
                throws RemoteException {
            synchronized (mDownloadServiceLock) {
            final JarRequestParam param = new JarRequestParam(urlPrefix,
                    fileList, fileListSize, contentId, null, title, next_notify_id,
                    useRetry, isInterrupt, downloaded_num, requestType, fileManager);
            return this.startDownload(param, contentId, isInterrupt, title, listener);
            }
        }

        // Removes later duplicates in place and keeps the first occurrence, stepping j back after
        // each removal, so [a, b, a, c, b] becomes [a, b, c].
        private void checkDownloadingList(final ArrayList<String> downloadingList) {
        	//再表示時に重複しないように制御
        	//基本的に重複しているのはpoolに格納されているものと、loaderにいれているもの
        	for(int i = 0; i < downloadingList.size() - 1; i++) {
        		String baseContentsId = downloadingList.get(i);
	        	for(int j = i + 1; j < downloadingList.size(); j++) {
	        		final String targetContentsId = downloadingList.get(j);
	        		if(baseContentsId.equals(targetContentsId)) {
	        			downloadingList.remove(j);
	        			j--;
	        		}
	        	}
            }
        	return;
        }

        private void checkDownloadingContentsList(final ArrayList<MGDownloadManager.DownloadingContentsList> downloadingList) {
        	//再表示時に重複しないように制御
        	//基本的に重複しているのはpoolに格納されているものと、loaderにいれているもの
        	for(int i = 0; i < downloadingList.size() - 1; i++) {
        		final MGDownloadManager.DownloadingContentsList baseInfo = downloadingList.get(i);
	        	for(int j = i + 1; j < downloadingList.size(); j++) {
	        		final MGDownloadManager.DownloadingContentsList targetInfo = downloadingList.get(j);
	        		if(baseInfo.mContentsId.equals(targetInfo.mContentsId)) {
	        			downloadingList.remove(j);
	        			j--;
	        		}
	        	}
            }
        	return;
        }

        // Returns 0 without touching the callback when idle. Otherwise it registers the listener
        // and fills the list with pool ids, then worker ids, without duplicates.
        @Override
        public int rebindNotify(IMGDownloadManager listener, List downloadingList) throws RemoteException {
            synchronized (mDownloadServiceLock) {
            	Log.v("PUBLIS", "rebindNotify");
            	if(isDownloaded()) {
            		return 0;
            	}
		      callback = listener;
              getDownloadingList((ArrayList<String>)downloadingList);
              if (jar_loader != null) {
                  jar_loader.getDownloadingList((ArrayList<String>)downloadingList);
              }
              checkDownloadingList((ArrayList<String>)downloadingList);
              return downloadingList.size();
            }
        }

        // Unlike rebindNotify, this answers only while the worker has a queue; with only pooled
        // requests it returns 0 and keeps the old callback.
        @Override
        public int rebindNotifyGetDownloadList(IMGDownloadManager listener, List downloadingList)
                throws RemoteException {
            int result = 0;
            
          synchronized (mDownloadServiceLock) {
            Log.v("PUBLIS", "rebindNotify");
            
            if (null != jar_loader && !jar_loader.isEmpty()) {
                callback = listener;
            
                getDownloadingContentsList((ArrayList<MGDownloadManager.DownloadingContentsList>)downloadingList);
                jar_loader.getDownloadingContentsList((ArrayList<MGDownloadManager.DownloadingContentsList>)downloadingList);
                checkDownloadingContentsList((ArrayList<MGDownloadManager.DownloadingContentsList>)downloadingList);
                result = downloadingList.size();
            }
          }
            
            return result;
        }

        // Returns 1 when this call completes the cancel itself: the request was in the pool, or
        // queued in the worker but not downloading. For the request being downloaded it returns 0,
        // and the worker reports the cancel when the transfer stops.
        @Override
        public int cancelDownload(String contentId, boolean notifyNotification) {
            Log.d("PUBLIS", "MGDownloadService::cancelDownload start cid = " + contentId + ", notifyNotification" + notifyNotification);
            synchronized (mDownloadServiceLock) {
                int ret = 0;
                JarRequestParam param = getJarReqPool(contentId);
                if (removeJarReqPool(contentId)) {
                    Log.d("PUBLIS", "MGDownloadService::cancelDownload cid=" + contentId
                        + ",removeJarReqPool result true");
          		      ++ret;
          	    }
          	    if(ret == 0 && jar_loader != null) {
			            param = jar_loader.getRequestParam(contentId);
                    if (param != null) {
                        // Canceling is set before the removal, because the worker checks
                        // isCanceling on the param it still holds.
                        param.setCanceling();
                        if (!notifyNotification) {
                            param.cancelNotifyNotification();
                        }
                        // Only the running request needs an interrupt; the HTTP abort below ends a
                        // fetch that is in progress.
                        if (param.mDownloading) {
                            jar_loader.mIsInterrupt = true;
                        } else {
                            ++ret;
                        }
                        if(MGConnectionManager.isHttpGetting(contentId)) {
                            Log.d("PUBLIS", "MGDownloadService::cancelDownload cid="+contentId+", send get abort");
                            MGConnectionManager.abortHttpGet(contentId);
                        }
                        jar_loader.removeRequestParam(contentId);
                    }
              	}
                // param is non-null here, since ret > 0 only after it was found in the pool or the
                // worker. The cancel is reported with isSuccess true and RESPONSE_CANCEL_MANUALLY,
                // which finishNotification treats as a cancel.
                if(ret > 0) {
          	      String mod = param.last_mod;
          	      if(param.last_mod != null) {
          	          if(databaseManager.getDownloadListOne(param.content_id) == null) {
          		            mod = null;
          	          }
          	      }
                  sendDownload(contentId, MGConnectionManager.MGV_HTTP_RESPONSECODE_CANCELLED, mod);
        		  finishNotification(param.notify_id, param.title, true, RESPONSE_CANCEL_MANUALLY, contentId, param.mReqType, notifyNotification);
                }
                Log.d("PUBLIS", "MGDownloadService::cancelDownload end cid = " + contentId + ",ret = " + ret);
                return ret;
            }
        }

        @Override
        public boolean isDownloadingQueuing(String contentsId) throws RemoteException {
            synchronized (mDownloadServiceLock) {
                if ((null != jar_loader && null != jar_loader.getRequestParam(contentsId))
                        || null != getJarReqPool(contentsId)) {
                    return true;
                }
                return false;
            }
        }

        // Only the head request can be redirected to another file, only once its info file is
        // present, and only if the new file differs from the one being fetched.
        @Override
      public boolean requestChangeDownloadFileOrder(String contentId, String fname)
          throws RemoteException {
       	synchronized (mDownloadServiceLock) {
       		if(null != jar_loader) {
       			final JarRequestParam param = jar_loader.getRequestParam();
					if(null != param && param.content_id.equals(contentId)
       					&& (param.file_name == null || !param.file_name.equals(fname))
       					&& param.mAlreadyInfoDownloaded) {
       				param.setRequestChangeFile(fname);
       				Log.d("PUBLIS", LOGTAG+"requestChangeDownloadFileOrder order complete. fname="+fname);
       				return true;
       			}
       		}
       		return false;
       	}
       }

        // Waiting means queued behind something, at index 1 or later. While the pool has entries
        // only the pool is checked; otherwise the worker queue is checked, where index 0 is the
        // running request.
        @Override
        public boolean isDownloadWaiting(String contentsId) throws RemoteException {
            synchronized (mDownloadServiceLock) {
                boolean ret = false;
                if(!isEmpty()) {
                    final JarRequestParam param = getJarReqPool(contentsId);
              		if(null != param && mJarRequestPool.indexOf(param) >= 1) {
              			ret = true;
              		}
              	} else {
                    final ArrayList<String> downloads = new ArrayList<String>();
              		if(jar_loader != null) {
                        jar_loader.getDownloadingList(downloads);
              		}
                    int po = downloads.indexOf(contentsId);
              		if(po >= 1) {
              			ret = true;
              	    }
        	    }
          		return ret;
          	}
       }
        
    };
    
    /**
     * On a reconnect, moves pooled requests into the worker.
     */
    private final Observer mNetworkObserver = new Observer () {
		@Override
        public void update(Observable observable, Object data) {
        	Log.d("PUBLIS", "MGDownloadService$Observer#update()");
        	final ObserverNotificationInfo info = (ObserverNotificationInfo)data;
            if(info.mObserverType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER
            		&& info.mNetworkConnectionInfo.mNotifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
            	MGDownloadService.this.startRetryDownload();
            }
	    }
    };
    
    /**
     * Cancels every per-request and finished notification, takes five fixed ids from the counter
     * and replays earlier finished records into the aggregated ones. It then shows the waiting
     * list and the current download. jar_loader is non-null here because createNotification is
     * only called after a successful add.
     */
    private void initLowNotifyMode() {
    	cancelAllCurrentNotify();
    	this.mNotifyIdWaiting = next_notify_id++;
    	this.mNotifyIdDownloading = next_notify_id++;
    	this.mNotifyIdFinished = next_notify_id++;
    	this.mNotifyIdErrorFinished = next_notify_id++;
    	this.mNotifyIdCancelFinished = next_notify_id++;
    	initFinishedNotifications();
    	updateWaitNotification();
    	
    	final JarRequestParam param = this.jar_loader.getRequestParam();
    	if(param != null) {
    		initDeletableNotificationIdListLowMode();
    		this.updateDownloadingNotification(param.content_id, param.title, param.last_progress);
    	}
    }
    /**
     * In compressed mode the downloading and waiting notifications are the only ongoing ones, so
     * they replace the persisted list.
     */
    private void initDeletableNotificationIdListLowMode() {
    	final ArrayList<Integer> list = new ArrayList<Integer>();
    	list.add(Integer.valueOf(mNotifyIdDownloading));
    	list.add(Integer.valueOf(mNotifyIdWaiting));
    	setDeletableNotificationList(list);
    }
    
    private void requestUpdateWaitNotification() {
         synchronized (mDownloadServiceLock) {
             if(this.mIsNotifyCompressionMode) {
        	    this.updateWaitNotification();
             }
         }
    }
    
    /**
     * The title text joins at most TITLE_MAX + 1 titles (indices 0 to 3) with " ,"; waiting items
     * a, b, c give "a ,b ,c" and a count of 3 in the messages. With no waiting items the
     * notification is cancelled instead.
     */
    private void updateWaitNotification() {
    	String msg_s;
    	String msg_pop;
    	String msg_l;
    	Intent intent;
		Log.d("PUBLIS", LOGTAG+"updateWaitNotification() call from="+Thread.currentThread().getStackTrace()[3]);
        ArrayList<MGDownloadManager.DownloadingContentsList> list = getWaitDownloadingList();
    	
    	if(list.size() <= 0) {
    		mNotificationManagerWrapper.cancel(mNotifyIdWaiting);
    	} else {
    		StringBuilder builder = new StringBuilder();
            for(int i = 0; i <= TITLE_MAX && i < list.size(); i++) {
            	builder.append(list.get(i).mTitle);
            	if(list.size() > i + 1) {
                    builder.append(" ,");
            	}
            }
    		msg_s = builder.toString();
    		int wait = list.size();
    		msg_pop = String.format(getString(R.string.MGV_DLSV_MSG_WAITPOP), wait);
    		msg_l = String.format(getString(R.string.MGV_DLSV_MSG_WAIT), wait);
    		intent = createStoreIntent(-1);
    		notifyNotificationWithMessage(this.mNotifyIdWaiting, msg_pop, msg_s, msg_l, intent, Notification.FLAG_ONGOING_EVENT);
    	}
    }

    /**
     * While the worker is idle, every pool entry counts as waiting. Otherwise the worker queue is
     * used and its head is skipped if it is downloading, so a worker holding [A downloading, B, C]
     * gives [B, C].
     */
    private ArrayList<MGDownloadManager.DownloadingContentsList> getWaitDownloadingList() {
        int startArrayPos = 1;
        synchronized (mDownloadServiceLock) {
        	final ArrayList<MGDownloadManager.DownloadingContentsList> list = new ArrayList<MGDownloadManager.DownloadingContentsList>();
            boolean isUsePool;
            if(jar_loader == null) {
                isUsePool = true;
            } else {
                isUsePool = jar_loader.isEmpty();
            }
          if(isUsePool) {
        	    getDownloadingContentsList(list);
        	    startArrayPos = 0;
          } else {
          		// ダウンロードを行っているなら先頭を飛ばす
    	        jar_loader.getDownloadingContentsList(list);
                if(!jar_loader.getRequestParam().mDownloading) {
                    startArrayPos = 0;
                }
          }
        	final ArrayList<MGDownloadManager.DownloadingContentsList> outList = new ArrayList<MGDownloadManager.DownloadingContentsList>();
            if (list.size() > startArrayPos) {
                outList.addAll(list.subList(startArrayPos, list.size()));
            }
            return outList;
        }
    }
	

    private void requestUpdateDownloadingNotification(String content_id, String title, int progress) {
        synchronized (mDownloadServiceLock) {
            if(this.mIsNotifyCompressionMode) {
        	    this.updateDownloadingNotification(content_id, title, progress);
            }
        }
    }
    
    private void updateDownloadingNotification(String content_id, String title, int progress) {
        Log.d("PUBLIS", LOGTAG+"updateDownloadingNotification() title="+title+" call from="+Thread.currentThread().getStackTrace()[3]);
        notifyNotificationWithProgress(this.mNotifyIdDownloading, content_id, title, progress);
    }
    
    /**
     * Each kind is replayed with the success flag and response that route it to the matching
     * aggregated kind, so the plain and LOW kinds of one outcome both end up in the LOW one.
     */
    private void initFinishedNotifications() {
    	initFinishedNotification(FinishedNotificationInfo.NotifyType.FINISH_LOW_SUCCESS, true, 0);
    	initFinishedNotification(FinishedNotificationInfo.NotifyType.FINISH_SUCCESS, true, 0);
    	initFinishedNotification(FinishedNotificationInfo.NotifyType.FINISH_LOW_ERROR, false, MGConnectionManager.MGV_HTTP_RESPONSECODE_HTTPFAILED);
    	initFinishedNotification(FinishedNotificationInfo.NotifyType.FINISH_ERROR, false, MGConnectionManager.MGV_HTTP_RESPONSECODE_HTTPFAILED);
    	initFinishedNotification(FinishedNotificationInfo.NotifyType.FINISH_LOW_CANCEL, false, MGConnectionManager.MGV_HTTP_RESPONSECODE_CANCELLED);
    	initFinishedNotification(FinishedNotificationInfo.NotifyType.FINISH_CANCEL, false, MGConnectionManager.MGV_HTTP_RESPONSECODE_CANCELLED);
    }
    
    /**
     * Records of the type are taken out first, then each summarised item is re-posted one at a
     * time. Titles line up from the end: itemCount 5 with titles [x, y, z] replays "", "", x, y,
     * z.
     */
    private void initFinishedNotification(FinishedNotificationInfo.NotifyType type, boolean isSuccess, int response) {
    	Log.d("PUBLIS", LOGTAG+"initFinishedNotification() type="+type);
    	final ArrayList<FinishedNotificationInfo> infoList = new ArrayList<FinishedNotificationInfo>();
    	getFinishedNotifications(infoList, type);
    	clearFinishedNotificatins(type);
    	for(final FinishedNotificationInfo i: infoList) {
			Log.d("PUBLIS", LOGTAG+"initFinishedNotification() mTitles="+i.mTitles);
    		for(int count = i.mItemCount; count > 0; count--) {
    			String title = "";
    			if(i.mTitles.size() >= count) {
    				title = i.mTitles.get(i.mTitles.size() - count);
    			}
    			Log.d("PUBLIS", LOGTAG+"initFinishedNotification() title="+title);
    			requestUpdateFinishedNotification(title, isSuccess, response);
    		}
    	}
    }
    
	private void requestCancelDownloadingNotification() {
		synchronized (mDownloadServiceLock) {
			if(mIsNotifyCompressionMode) {
				cancelDownloadingNotification();
			}
		}
	}
	private void cancelDownloadingNotification() {
		mNotificationManagerWrapper.cancel(mNotifyIdDownloading);
	}

    /**
     * Puts the newest title at the front of the caller's list and drops the oldest beyond
     * TITLE_MAX, so [b, c, d] plus a becomes [a, b, c]. The list is modified in place.
     */
    private String prepareFinishTitle(final String title, final List<String> inList) {
         inList.add(0, title);
         if(inList.size() > TITLE_MAX) {
             inList.remove(inList.size() - 1);
         }
         return unionTitleList(inList);
    }
    
	private String unionTitleList(final List<String> list) {
    	StringBuilder builder = new StringBuilder();
    	for(int i = 0; i <= TITLE_MAX && i < list.size(); i++) {
    		builder.append(list.get(i));
    		if(i + 1 < list.size()) {
                 builder.append(" ,");
    		}
    	}
         return builder.toString();
	}

    /**
     * Does nothing outside compressed mode. Cancel codes go to the cancel summary; other codes go
     * to the success or error summary.
     */
    private void requestUpdateFinishedNotification(String title, boolean isSuccess, int response) {
        synchronized (mDownloadServiceLock) {
            if (!this.mIsNotifyCompressionMode) {
                return;
            }

            if (RESPONSE_CANCEL_MANUALLY != response
                    && MGConnectionManager.MGV_HTTP_RESPONSECODE_CANCELLED != response) {
                if (isSuccess) {
                    this.updateFinishedNotification(title);
                } else {
                    this.updateErrorFinishedNotification(title);
                }
            } else {
                this.updateCancelFinishedNotification(title);
            }
        }
}
    
    private void updateFinishedNotification(final String title) {
    	doUpdateFinishedNotification(this.mNotifyIdFinished, title, R.string.MGV_DLSV_MSG_FINISH_SUCCESS, R.string.MGV_DLSV_MSG_FINISH_SUCCESSPOP, FinishedNotificationInfo.NotifyType.FINISH_LOW_SUCCESS);
    }
    
    private void updateErrorFinishedNotification(final String title) {
    	doUpdateFinishedNotification(this.mNotifyIdErrorFinished, title, R.string.MGV_DLSV_MSG_FINISH_ERROR, R.string.MGV_DLSV_MSG_FINISH_ERRORPOP, FinishedNotificationInfo.NotifyType.FINISH_LOW_ERROR);
    }
    
    private void updateCancelFinishedNotification(final String title) {
    	doUpdateFinishedNotification(this.mNotifyIdCancelFinished, title, R.string.MGV_DLSV_MSG_FINISH_CANCEL, R.string.MGV_DLSV_MSG_FINISH_CANCELPOP, FinishedNotificationInfo.NotifyType.FINISH_LOW_CANCEL);
    }
    /**
     * The count grows by one per call: a record with 2 items becomes 3, and the formatted messages
     * show 3. The record is replaced rather than edited because its fields are final.
     */
    private void doUpdateFinishedNotification(int notify_id, String title, int msg_l_resId, int msg_pop_resId, FinishedNotificationInfo.NotifyType type) {
        Log.d("PUBLIS", LOGTAG+"doUpdateFinishedNotification() type="+type+" notify_id="+notify_id+" title="+title);
		FinishedNotificationInfo info = getFinishedNotificationInfo(notify_id);
    	final List<String> titles;
    	if(info == null) {
    		titles = new ArrayList<String>();
    	} else {
    		titles = info.mTitles;
    	}
		final String msg_s = prepareFinishTitle(title, titles);
    	final int count;
    	if(info == null) {
    		count = 1;
    	} else {
    		count = info.mItemCount + 1;
    	}
		final String msg_l = String.format(getString(msg_l_resId), count);
		final String msg_pop = String.format(getString(msg_pop_resId), count);
		Intent intent = createStoreIntent(notify_id);
        notifyNotificationWithMessage(notify_id, msg_pop, msg_s, msg_l, intent, Notification.FLAG_AUTO_CANCEL);
        removeFinishedNotification(notify_id);
		addFinishedNotification(notify_id, type, count, titles);
    }


	/**
	 * Cancels the worker's notifications, the pooled ones and every finished kind.
	 */
	private void cancelAllCurrentNotify() {
		final ArrayList<Integer> notifys = new ArrayList<Integer>();
		this.jar_loader.getNotifyIdList(notifys);
		cancelNotifications(notifys);
		notifys.clear();
		this.getNotifyIdList(notifys);
		cancelNotifications(notifys);
		cancelFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_SUCCESS);
		cancelFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_ERROR);
		cancelFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_CANCEL);
		cancelFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_LOW_SUCCESS);
		cancelFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_LOW_ERROR);
		cancelFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_LOW_CANCEL);
	}
	private void cancelFinishedNotifications(FinishedNotificationInfo.NotifyType type) {
        final ArrayList<Integer> notifys = new ArrayList<Integer>();
        getFinishedNotificationIds(notifys, type);
        cancelNotifications(notifys);
	}
	private void cancelNotifications(final ArrayList<Integer> list) {
		for(final Integer i: list) {
            mNotificationManagerWrapper.cancel(i.intValue());
		}
	}
	private int getNotifyIdList(final ArrayList<Integer> out_list) {
        synchronized (mDownloadServiceLock) {
	        for (final JarRequestParam param : this.mJarRequestPool) {
	        	out_list.add(param.notify_id);
	        }
	        return out_list.size();
        }
    }
	/**
	 * False means one more notification would reach NOTIFY_COUNT_MAX; the count includes the
	 * request just added to the worker.
	 */
	private boolean checkNotifyCount() {
		synchronized (mDownloadServiceLock) {
			if(getPoolSize() + this.jar_loader.getCount() + getFinishedNotificationCount() >= NOTIFY_COUNT_MAX) {
				return false;
			}
			return true;
		}
	}
    /**
     * The data URI carries the notify id. Because the URI differs per id, each delete
     * PendingIntent stays separate even though all share request code 0.
     */
    private Intent generateDeleteIntent(final int notifyId) {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(this, this.getClass()));
        intent.setAction(NOTIFY_DELETE_NOTIFICATION_ACTION);
        intent.setData(Uri.parse(NOTIFY_DELETE_NOTIFICATION_SCHEME + "://" + "?" + NOTIFY_DELETE_NOTIFICATION_QUERY_PARAM + "=" + notifyId));
        return intent;
    }
    
    
    /**
     * Only auto-cancel notifications get a delete intent, so only finished notifications report
     * their dismissal back to the service.
     */
    private void notifyNotificationWithMessage(final int notifyId, final String msg_pop, final String msg_s, final String msg_l, final Intent intent, int flag) {
        final Notification.Builder builder = new Notification.Builder(getApplicationContext());
        final PendingIntent pending = PendingIntent.getActivity(this, 0, intent, 0);

        builder.setContentIntent(pending);
        builder.setTicker(msg_pop);
        builder.setContentText(msg_l);
        builder.setContentTitle(msg_s);
        builder.setSmallIcon(R.drawable.notify_icon);
        builder.setAutoCancel(flag == Notification.FLAG_AUTO_CANCEL);
        builder.setOngoing(flag == Notification.FLAG_ONGOING_EVENT);
        if(flag == Notification.FLAG_AUTO_CANCEL)
        {
            builder.setDeleteIntent(PendingIntent.getService(this, 0, generateDeleteIntent(notifyId), 0));
        }
        
        mNotificationManagerWrapper.notify(notifyId, builder.build());
    }
    
    //ステータスバー用の通知メソッド
    private void notifyNotificationWithProgress(final int notify_id, final String content_id, final String title, final int progress) {
    	final String msg_pop = getString(R.string.MGV_DLSV_MSG_DOWNLOADINGPOP);

		Notification notify = new Notification(R.drawable.notify_icon, msg_pop, System.currentTimeMillis());
        final Intent intent = createDetailIntent(content_id, -1);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notify.flags = Notification.FLAG_ONGOING_EVENT;
		
	    RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.dlnotification);
	    contentView.setTextViewText(R.id.notify_text, title + getString(R.string.MGV_DLSV_MSG_PROGRESS));
	    contentView.setProgressBar(R.id.notify_progress, 100, progress, false);
	    
	    notify.contentView = contentView;
        notify.contentIntent = contentIntent;
        
        mNotificationManagerWrapper.notify(notify_id, notify);
    }
	  

  	/**
  	 * Start intent that only brings the service up: onCreate clears leftover notifications, and
  	 * onStartCommand stops the service again if nothing is queued.
  	 */
  	public static Intent generateServiceInitializeIntent(final Context c) {
  		final Intent intent = new Intent(c, MGDownloadService.class);
  		intent.setAction(REMOVE_UNNECESSARY_NOTIFICATION_ACTION);
      return intent;
  	}  
	  

	private int addJarReqPool(final JarRequestParam param) {
		return addJarReqPool(param, false, false);
	}
    /**
     * For a duplicate content id, an interrupting request or override moves an entry to the front
     * or the end and returns RESULT_SUCCESS_CHANGE_ORDER_PENDING_LIST; the entry moved is the new
     * param with override, otherwise the existing one. Any other duplicate gets
     * RESULT_FAIL_ALREADY_LIST, and a new entry needs a file list or a file name.
     */
    private int addJarReqPool(final JarRequestParam param, final boolean addFirst, final boolean override) {
    	synchronized (mDownloadServiceLock) {
    		for(final JarRequestParam pool_para: mJarRequestPool) {
        	    if(pool_para.content_id.equals(param.content_id)) {
	        	    if(param.mInterrupt || override) {
	        		    mJarRequestPool.remove(pool_para);

	        		    final JarRequestParam target;
	        		    if (override) {
						    target = param;
	        		    } else {
	        			    target = pool_para;
	        		    }
	        		    if(param.mInterrupt) {
					    	target.mInterrupt = true;
	        		    }
	        		    mJarRequestPool.add(addFirst ? 0 : mJarRequestPool.size(), target);
	        		    return RESULT_SUCCESS_CHANGE_ORDER_PENDING_LIST;
            	    } else {
            	    	return RESULT_FAIL_ALREADY_LIST; 
            	    }
        	    }
            }
    		if(param.isFileListEmpty() && null == param.file_name) {
    			return RESULT_FAIL_PARAM_ERROR;
    		}
            mJarRequestPool.add(addFirst ? 0 : mJarRequestPool.size(), param);
            return RESULT_SUCCESS_PENDING_LIST;
        }
    }    

    private boolean removeJarReqPool(final String contentId) {
        synchronized (mDownloadServiceLock) {
            for(final JarRequestParam p: this.mJarRequestPool) {
                if(contentId.equals(p.content_id)) {
                    removeJarReqPool(p);
                    return true;
                }
            }
        }
        return false;
    }

    private void removeJarReqPool(final JarRequestParam param) {
        synchronized (mDownloadServiceLock) {
	        mJarRequestPool.remove(param);
        }
    }
    
    /**
     * Throws on an empty pool, so callers check isEmpty first.
     */
    private JarRequestParam getJarReqPool() {
        synchronized (mDownloadServiceLock) {
    	      return mJarRequestPool.get(0);
        }
    }
    
    /**
     * リクエストプールに登録されているダウンロード要求を取得する
     * 
     * @param contentsId コンテンツID
     * 
     * @return contentsIdで指定したコンテンツのダウンロード要求が登録されているなら
     * その要求を返す。登録されていない場合は<code>null</code>を返す
     */
    private JarRequestParam getJarReqPool(final String contentsId) {
        synchronized (mDownloadServiceLock) {
            for (final JarRequestParam param: this.mJarRequestPool) {
                if (contentsId.equals(param.content_id)) {
                    return param;
                }
            }
          return null;
        }
    }

    private int getPoolSize() {
        synchronized (mDownloadServiceLock) {
    	      return mJarRequestPool.size();
        }
    }

    /**
     * Checks the pool only; isDownloaded combines this with the worker's own isEmpty.
     */
    private boolean isEmpty() {
        synchronized (mDownloadServiceLock) {
    	      return mJarRequestPool.size() < 1 ? true : false;
        }
    }
    
    /**
     * Adds pool ids only; rebindNotify adds the worker's ids afterwards.
     */
    private int getDownloadingList(ArrayList<String> out_list) {
        synchronized (mDownloadServiceLock) {
            for (JarRequestParam param: mJarRequestPool) {
                out_list.add(param.content_id);
            }
    	    return out_list.size();
        }
    }
    
	/**
	 * ダウンロード中のコンテンツ情報を取得する
	 * 
	 * @param out_list
	 *            {@link MGDownloadManager.DownloadingContentsList}のリスト
	 * @return out_listのサイズを返す
	 */
	private int getDownloadingContentsList(final ArrayList<MGDownloadManager.DownloadingContentsList> out_list) {
		synchronized (mDownloadServiceLock) {
			for (final JarRequestParam param : mJarRequestPool) {
				final MGDownloadManager.DownloadingContentsList l = new MGDownloadManager.DownloadingContentsList(
						param.content_id, param.last_progress, param.title, param.type);
				out_list.add(l);
			}
			Log.v("PUBLIS", String.format("getDownloadingContentsList return=%d", out_list.size()));
			return out_list.size();
		}
	}

    /**
     * Moves every pooled request into the worker in pool order, each with its own interrupt flag,
     * and creates and starts a worker if none exists. Does nothing when the pool is empty.
     */
    private void startRetryDownload() {
        synchronized (mDownloadServiceLock) {
            Log.d("PUBLIS", LOGTAG+"startRetryDownload()");
            boolean isNewLoader = false;
            if (MGDownloadService.this.isEmpty()) {
                Log.d("PUBLIS", LOGTAG+"startRetryDownload() empty");
            } else {
                if(jar_loader == null) {
                    jar_loader = new JarDownloader();
                    jar_loader.setPriority(Thread.MIN_PRIORITY);
                    isNewLoader = true;
                }
                JarRequestParam param;
          	    while(!MGDownloadService.this.isEmpty()) {
                    param = getJarReqPool();
                    jar_loader.add(param, param.mInterrupt);
                    removeJarReqPool(param);
          	    }
                if(isNewLoader) {
        	        jar_loader.start();
                }
            }

        }
    }
    
    private void addNetworkObserver() {
    	mNetworkConnection.addObserver(mNetworkObserver);
    }
    
    private void removeNetworkObserver() {
    	mNetworkConnection.deleteObserver(mNetworkObserver);
    }
    
    /**
     * True only when the request allows retry and the connection manager reports offline;
     * startDownloadMain and the worker's retry check both depend on it.
     */
    private boolean useRetry(JarRequestParam param) {
    	return (param.mUseRetry && MGConnectionManager.getOfflineStatus());
    }

}
