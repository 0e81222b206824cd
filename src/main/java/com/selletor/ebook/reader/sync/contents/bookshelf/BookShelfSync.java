/*
 * Keeps the local bookshelf database in step with a server, and pulls magazine sets into the
 * magazine database. A push reads the local ALL_SHELF and MY_SHELF shelves and the stored
 * last-sync stamp, turns them into JSON, uploads it, and on success runs the pull path. A pull
 * downloads shelf JSON newer than the stored stamp, starts a user-dependent content-list sync
 * through SyncManager and waits for it, then applies the parsed shelves on a background thread and
 * maps the ApplyResult onto the caller's Result. A session timeout triggers re-authentication and
 * a retry, bounded by mAuthRetryCount, which is shared by all paths and reset by the public entry
 * wrappers. setManager must run before any sync, because every manager used here comes from it.
 */
package com.selletor.ebook.reader.sync.contents.bookshelf;

import android.util.Log;

import com.talbeza.android.util.DateUtils;
import com.selletor.ebook.reader.bookshelf.Bookshelf;
import com.selletor.ebook.reader.bookshelf.Bookshelf.ShelfType;
import com.selletor.ebook.reader.bookshelf.BookshelfDB;
import com.selletor.ebook.reader.bookshelf.MagazineDB;
import com.selletor.ebook.reader.bookshelf.Magazineshelf;
import com.selletor.ebook.reader.bookshelf.ShelfBookInfo;
import com.selletor.ebook.reader.bookshelf.ShelfUtils;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGAccountManager.AccountManagerAuthListener;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGConnectionManager.MGResponse;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItemForDBStore;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.sync.SyncNotifyData;
import com.selletor.ebook.reader.sync.contents.SyncTargetContents;
import com.selletor.ebook.reader.sync.contents.SyncTargetContents.SyncListener;
import com.selletor.ebook.reader.sync.contents.SyncTargetContents.SyncListener.Result;
import com.selletor.ebook.reader.sync.contents.bookshelf.BookShelfJsonTools.BookShelfJsonData;
import com.selletor.ebook.reader.sync.contents.bookshelf.BookShelfJsonTools.BookShelfJsonData.BookshelfInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.arnx.jsonic.JSONException;

import org.json.JSONArray;
import org.json.JSONObject;

// クラス名      BookShelfSync
// 概要          本棚同期
public class BookShelfSync implements SyncTargetContents.SyncTargetContentsChild {
	/**
	 * Used only as a prefix for the IllegalArgumentException message in
	 * convertShelfTypeBookshelfToBookshelfInfo.
	 */
	private static final String LOG_TAG = "BookShelfSync: ";
	
    /**
     * App-data key under which the server-supplied interval is stored as a decimal string;
     * getSyncInterval reads it back.
     */
    private static final String SYNC_INTERVAL = "BOOK_SHELF_SYNC_INTERVAL";
    /**
     * 10 * 60 = 600. getSyncInterval returns this when nothing is stored, and clearData writes it
     * back.
     */
    public static final int SYNC_INTERVAL_DEFAULT = 10 * 60;
    /**
     * App-data key for the last server timestamp, stored as a string in DateUtils' full format. A
     * null value means no sync has finished yet: isChanged then reports true and
     * generateShelfJsonData marks every shelf as changed.
     */
    private static final String LAST_SYNC_DATE_DB_KEY = "BOOK_SHELF_LAST_SYNC_DATE";
    
    // クラス内定義 ApplyResult
    // 概要:        アプリ内データベースへの反映結果
    private enum ApplyResult {
        /**
         * Mapped by doSync to Result.RESULT_OK_NOUPDATE.
         */
        RESULT_NOUPDATE,
        /**
         * Mapped by doSync to Result.RESULT_OK.
         */
        RESULT_OK,
        /**
         * Mapped by doSync to Result.RESULT_NG_WITH_APPLY_DATABASE. It is also the starting value
         * there, so a parse exception ends up here.
         */
        RESULT_NG,
    };

    
    // クラス変数定義        
    private volatile String mDeviceId;  
    /**
     * The manager fields are volatile because setManager writes them on one thread, while the
     * re-auth and apply code reads them on threads it starts itself.
     */
    private volatile MGAccountManager mAccmgr;
    private volatile String mAppId;
    private volatile String mAppVer;
    private volatile MGDatabaseManager mDbmgr;
    private volatile SyncManager mSyncmgr;
    private volatile MGPurchaseContentsManager mCmgr;

    /**
     * One connector per instance. Every push and pull request goes through it.
     */
    private final BookShelfSyncConnect mBookShelfSyncConnect;
    /**
     * Counts re-auth rounds after session timeouts. Retries continue while the count is below 3.
     * Trace: the first timeout makes it 1 and retries, the second makes it 2 and retries, the
     * third makes it 3 and gives up, so there are at most two re-attempts. It goes back to 0 when
     * a path gives up and whenever a public wrapper forwards a result.
     */
    private volatile int mAuthRetryCount = 0;
    /**
     * Upper bound compared against mAuthRetryCount after it is incremented, so it allows
     * AUTH_RETRY_COUNT_MAX - 1 retries.
     */
    private static final int AUTH_RETRY_COUNT_MAX = 3;
    
    
    /**
     * Only the connector is created here. All manager fields stay null until setManager is called.
     */
    public BookShelfSync() {
        mBookShelfSyncConnect = new BookShelfSyncConnect();
    }
    
    

    
    /**
     * Keeps only the account, database, purchase-contents and sync managers, plus the ids and
     * version strings. The file, network and download managers passed in are not stored.
     */
    @Override
    public void setManager(MGFileManager flmgr, MGPurchaseContentsManager cmgr,
            MGDatabaseManager dbmgr, MGAccountManager accmgr, NetworkConnection network,
            MGDownloadManager dlmgr, MGDownloadServiceManager dlsmgr, SyncManager syncmgr, 
            String did, String appId, String appVer) {
        mAccmgr = accmgr; 
        mAppId = appId;
        mAppVer = appVer;
        mDbmgr = dbmgr;
        mSyncmgr = syncmgr;
        mCmgr = cmgr;
        mDeviceId = did;
    }
    
    /**
     * Full sync entry point. It wraps the caller's listener so that the retry counter is reset
     * before the result is forwarded, and it passes l itself as the first argument.
     */
    @Override
    public void startSync(final SyncTargetContents.SyncListener l) {
        doSync(new SyncListener() {
            @Override
            public void onSyncResult(SyncTargetContents.SyncListener videater, Result result,
                    MGResponse errorResponse) {
                mAuthRetryCount = 0;
                l.onSyncResult(l, result, errorResponse);
            }});
    }
    
    
    
    /**
     * Entry point for the magazine pull. It uses the same wrapping as startSync, so
     * mAuthRetryCount is cleared whenever a result arrives.
     */
    public void startMagazinePullSync(final SyncTargetContents.SyncListener l) {
    	Log.d("MagazineDbg", "startMagazinePullSync called!");
        doMagazineShelfPullSync(new SyncListener() {
            @Override
            public void onSyncResult(SyncTargetContents.SyncListener videater, Result result,
                    MGResponse errorResponse) {
                mAuthRetryCount = 0;
                l.onSyncResult(l, result, errorResponse);
            }});
    }
    
    /**
     * Push entry point. doPushSync goes on into doSync after a successful upload, so this one
     * listener receives the final result of push plus pull.
     */
    @Override
    public void startPushSync(final SyncTargetContents.SyncListener l) {
        doPushSync(new SyncListener() {
            @Override
            public void onSyncResult(SyncTargetContents.SyncListener videater, Result result,
                    MGResponse errorResponse) {
                mAuthRetryCount = 0;
                l.onSyncResult(l, result, errorResponse);
            }});
    }

    /**
     * Pull path. It fetches shelf JSON first. Only on success does it start the
     * CONTENTSLIST_USER_DEPEND sync, and it applies the shelf data after that sync reports
     * SYNC_END.
     */
    private void doSync(final SyncListener listener) {
        try {
            connectPullBookshelfData(new ConnectPullResultListener() {
                @Override
                public void onPullResult(boolean success, final MGResponse response) {
                    // Covers network errors, non-OK codes and exhausted re-auth. The listener gets
                    // the response that the connect step produced.
                    if(!success) {
                        listener.onSyncResult(listener, Result.RESULT_NG_WITH_NETWORK
                                , response);
                    } else {
                        // The observer may be called for several notifications. Only the SYNC_END
                        // state is acted on, and the others are ignored.
                        boolean ret = mSyncmgr.requestStartSyncAndAddObserver(
	                            SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND,
	                            new Observer(){
			                        @Override
			                        public void update(Observable observable, Object data) {
			                            final SyncNotifyData notify = (SyncNotifyData)data;
			                                if (notify.mState == SyncNotifyData.State.SYNC_END) { // 同期結果が通知された
			                                    // The observer is removed before the apply work
			                                    // starts, so a later SYNC_END for this sync type
			                                    // cannot run the apply step a second time.
			                                    mSyncmgr.deleteObserver(this, SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND);
			                                    // 同期失敗（同期不能）の場合,リスナーにエラー通知
			                                    Thread th = new Thread(new Runnable() {
			                                        @Override
			                                        public void run() {
			                                            // If the content-list sync fails, the shelf JSON is
			                                            // not applied and the stored last-sync stamp is left
			                                            // as it was, so the next pull asks for the same
			                                            // range again.
			                                            if(notify.mResult != SyncNotifyData.Result.RESULT_OK && 
			                                               	   notify.mResult != SyncNotifyData.Result.RESULT_OK_NOUPDATE) {
			                                                listener.onSyncResult(listener, Result.RESULT_NG_WITH_NETWORK
			                                                        , notify.mResponse); 
			                                            }else{
						                                    // Starts as RESULT_NG so that a JSON, I/O or parse
						                                    // exception falls through to
						                                    // RESULT_NG_WITH_APPLY_DATABASE in the switch below.
						                                    ApplyResult ret = ApplyResult.RESULT_NG;                                     
						                                    try {
						                                        long start = System.currentTimeMillis();
						                                        // response is the earlier pull response captured
						                                        // from the enclosing callback, not the notification.
						                                        // A null body is reported as a network failure,
						                                        // together with the notification's response.
						                                        if(response.body == null) {
						                                            listener.onSyncResult(listener, Result.RESULT_NG_WITH_NETWORK
						                                                    , notify.mResponse);
						                                            return;
						                                        }
						                                        // parseShelfJson is called with null as its second
						                                        // argument here, while the test parse passes the
						                                        // main shelf's CID list.
						                                        ret = applyShelfJsonDataToBookshelfDb(BookShelfJsonTools.parseShelfJson(response.body, null, BookshelfDB.getInstance()));
						                                        Log.d("PUBLIS", "BookshelfSync#doSync() applyShelfJsonDataToBookshelfDb() time=" 
						                                                + (System.currentTimeMillis() - start));
						                                    } catch (JSONException e) {
						                                        e.printStackTrace();
						                                    } catch (IOException e) {
						                                        e.printStackTrace();
						                                    } catch (ParseException e) {
						                                        e.printStackTrace();
						                                    }
						                                    // Maps the internal ApplyResult onto the listener's
						                                    // Result. Anything other than OK or NOUPDATE becomes
						                                    // an apply-database error with no response attached.
						                                    switch(ret) {
						                                        case RESULT_OK :
						                                            listener.onSyncResult(listener, Result.RESULT_OK, null);
						                                            break;
						                                        case RESULT_NOUPDATE :
						                                            listener.onSyncResult(listener, Result.RESULT_OK_NOUPDATE, null);
						                                            break;
						                                        default :
						                                            listener.onSyncResult(listener, Result.RESULT_NG_WITH_APPLY_DATABASE, null);
						                                            break;
						                                    }
			                                            }
			                                        }
			                                    });
			                                    th.setPriority(Thread.MIN_PRIORITY);
			                                    th.start();
			                                }
						                    }}
						            );
                        // A false return is reported to the listener as a failure.
                        if(!ret) {
                            listener.onSyncResult(listener, Result.RESULT_NG, null);
                        }
                    }    
                }
            });
        } catch (JSONException e) {
            // These catches cover only exceptions thrown synchronously by
            // connectPullBookshelfData. Failures inside its retry threads reach the listener
            // through sendErrorResponseOnPull.
            e.printStackTrace();
            listener.onSyncResult(listener, Result.RESULT_NG, null);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onSyncResult(listener, Result.RESULT_NG, null);
        } catch (ParseException e) {
            e.printStackTrace();
            listener.onSyncResult(listener, Result.RESULT_NG, null);
        }
    }
    
    
    /**
     * Magazine pull path: fetch the magazine set JSON, tell the listener, then store the sets and
     * their contents in MagazineDB.
     */
    private void doMagazineShelfPullSync(final SyncListener listener) {
        try {
            connectPullMagazineshelfData(new ConnectPullResultListener() {
                @Override
                public void onPullResult(boolean success, final MGResponse response) {
                    if(!success) {
                        listener.onSyncResult(listener, Result.RESULT_NG_WITH_NETWORK
                                , response); 
    	            } else {
    	            	// The listener hears RESULT_OK before the body is read, and the
    	            	// ApplyResult returned later is not passed on to it.
    	            	listener.onSyncResult(listener, Result.RESULT_OK
                            , response);
    	            	// Process result from server
    	            	String jsonStr = null;
    	            	// With no body nothing is applied, but the listener has already been told
    	            	// the pull succeeded.
    	            	if(response.body == null) {
    	            		return;
    	            	}
    	            	// Extract String from response
						try {
							// The body is decoded as UTF-8 before it is handed to the JSON parser.
							jsonStr = new String(response.body, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
    	            	Log.d("MagazineDbg", "respond.body: " + jsonStr);
    	            	// Extract magazine set information and apply it to the database
    		            String magazineSetJson = jsonStr;
    	            	// Network requests for contents by CID are made inside this call, so it
    	            	// runs on whatever thread delivered the pull result.
    	            	applyMagazineShelfJsonDataToBookshelfDb(magazineSetJson);

    	            }    
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onSyncResult(listener, Result.RESULT_NG, null);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onSyncResult(listener, Result.RESULT_NG, null);
        } catch (ParseException e) {
            e.printStackTrace();
            listener.onSyncResult(listener, Result.RESULT_NG, null);
        }
    }
    

	/**
	 * Push path: snapshot the local shelves, serialize them, upload, then pull again through
	 * doSync so that the server's merged view is written back locally.
	 */
	private void doPushSync(final SyncListener listener) {
        final BookShelfJsonTools.BookShelfJsonData data = generateShelfJsonData();
        // generateShelfJsonData returns null only when the stored stamp fails to parse, which is
        // reported as a read-database error.
        if(data == null) {
            listener.onSyncResult(listener, Result.RESULT_NG_WITH_READ_DATABASE, null);
        }
        else {
            String json = null;
            try {
                json = BookShelfJsonTools.generateShelfJson(data, BookshelfDB.getInstance()); 
            } catch (IOException e) {
                e.printStackTrace();
                listener.onSyncResult(listener, Result.RESULT_NG_WITH_READ_DATABASE, null);
                return;
            }

            // Identity comparison. It holds only when generateShelfJsonData assigned the
            // UNSET_TIME_STAMP constant itself, because no stamp was stored.
            final boolean isFirst = (data.mTimeStamp == BookShelfJsonTools.BookShelfJsonData.UNSET_TIME_STAMP); 
            System.gc();
            connectPushBookshelfData(json, isFirst, new ConnectPushResultListener() {
                @Override
                public void onPushResult(boolean success, final MGResponse response) {
                    if(!success) {
                        listener.onSyncResult(listener, Result.RESULT_NG_WITH_NETWORK
                                , response); 
                    }
                    else {
                        // Both OK and NOUPDATE push results arrive here as success. The same
                        // listener then receives the pull outcome.
                        doSync(listener);
                    }
                }
            });
        }
    }
    
    
    /**
     * Builds the outgoing shelf snapshot from the stored stamp, the stored interval and the
     * ALL_SHELF and MY_SHELF shelves, in the order BookshelfDB lists them. Returns null only if
     * the stored stamp cannot be parsed.
     */
    private BookShelfJsonData generateShelfJsonData() {
        final SimpleDateFormat full = DateUtils.getSimpleDataFormatFull();
        Date date;
        BookShelfJsonData data = null;
        try {
            // When nothing is stored, the UNSET_TIME_STAMP object is used as-is, so that the
            // identity checks below and in doPushSync can detect a first sync.
            String lastSyncDate = mDbmgr.getAppData(LAST_SYNC_DATE_DB_KEY);
            if (lastSyncDate == null) {
                date = BookShelfJsonData.UNSET_TIME_STAMP;
            } else {
                date = full.parse(lastSyncDate);
            }
            // Reads the stored interval, or the default if none is stored. A non-numeric stored
            // value would throw from getSyncInterval.
            int interval = getSyncInterval();
            ArrayList<BookShelfJsonData.BookshelfInfo> infoList = new ArrayList<BookShelfJsonData.BookshelfInfo>();
            ArrayList<Bookshelf> orgList = BookshelfDB.getInstance().getBookshelfList();
            // First sync when no stamp was stored. Example: on a fresh install every shelf below
            // is sent with changed=true.
            boolean isFirstSync = (date == BookShelfJsonData.UNSET_TIME_STAMP);
            for (Bookshelf i : orgList) {
                 // Skipping every other shelf type also keeps
                 // convertShelfTypeBookshelfToBookshelfInfo from reaching its throwing default.
                 if(i.getShelfType() != ShelfType.ALL_SHELF && i.getShelfType() != ShelfType.MY_SHELF) {
                     continue;
                 }
                 String id = i.getUUID();
                 // A shelf counts as changed if BookshelfDB flags it or if this is the first sync.
                 boolean changed = BookshelfDB.getInstance().isBookshelfChanged(i.getUUID()) || isFirstSync;
                 String name = i.getName();
                 String description = i.getDescription();
                 BookshelfInfo.ShelfType type = convertShelfTypeBookshelfToBookshelfInfo(i.getShelfType());
                 // Takes the CID list from getCIDListWithRemovingClosedContents rather than the
                 // raw list.
                 ArrayList<String> cidList = i.getCIDListWithRemovingClosedContents();
                 infoList.add(new BookShelfJsonData.BookshelfInfo(changed, id, name, description, type, i.getSortType(), cidList));
             }
            // The list order follows getBookshelfList. applyShelfJsonDataToBookshelfDb compares
            // snapshots index by index, so it depends on this order.
            data = new BookShelfJsonData(date, interval, infoList);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return data;
    }
    
    
    
    /**
     * Performs the upload synchronously, then hands the outcome to the listener. On a session
     * timeout it returns right away, and the listener is called later from a re-auth thread.
     */
    private void connectPushBookshelfData(final String json, final boolean isFirst, final ConnectPushResultListener listener) {
    	
    	Log.d("AccountDbg", "connectPushBookshelfData>>>ACCOUNT="+mAccmgr.getAccount()+".TYPE="+mAccmgr.getAccountType());
    	
        MGResponse response = mBookShelfSyncConnect.connectPushBookshelfData(mDeviceId, mAccmgr.getAccount(), 
                mAppId, mAppVer, mAccmgr.getPassword(), json, isFirst,mAccmgr.getAccountType());
        // A null response becomes a system-error response with httpResCode -1, so the switch below
        // can still classify it.
        if(response == null) {
            response = new MGResponse();
            response.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR;
            response.httpResCode = -1;
        }
        int code = MGConnectionManager.getResponseStateByCode(response.code);
        switch(code) {
            // Normal completion: the push is reported as successful with the server's response.
            case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK :
                // 正常終了
                Log.d("PUBLIS", "BookShelfSync#connectPushBookshelfData() done");
                listener.onPushResult(true, response);
                break;
            // The session timed out, so the account manager re-authenticates. The upload is then
            // retried with the same json, isFirst flag and listener.
            case MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT :
                // セッションタイムアウト
                mAccmgr.auth(new AccountManagerAuthListener() {
                    @Override
                    public void OnAuth(final boolean result, final int code, final String httpResponse) {
                        // The retry runs on its own minimum-priority thread, not on the thread
                        // that delivered the auth callback.
                        Thread th = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ++mAuthRetryCount;
                                // Retries only if authentication succeeded and fewer than
                                // AUTH_RETRY_COUNT_MAX rounds have run. Otherwise it gives up and
                                // reports a failure.
                                if(result && mAuthRetryCount < AUTH_RETRY_COUNT_MAX) {
                                    connectPushBookshelfData(json, isFirst, listener);
                                }
                                else {
                                    Log.e("PUBLIS", "BookShelfSync#connectPushBookshelfData() auth error");
                                    // This local int hides the outer response. It becomes
                                    // NEEDUPGRADE only when the auth response string equals
                                    // MGV_HTTP_RESPONSECODE_STRING_NEEDUPGRADE, and stays
                                    // SESSIONTIMEOUT otherwise.
                                    int response = MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT;
                                    if((httpResponse != null) && httpResponse.equals(MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_NEEDUPGRADE)) {
                                        response = MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE;
                                    }
                                    MGResponse res = new MGResponse();
                                    // In the synthesized failure, code carries the auth response
                                    // string and httpResCode carries the mapped state.
                                    res.code = httpResponse;
                                    res.httpResCode = response;
                                    // Reset before notifying, so the next sync starts with a full
                                    // retry budget.
                                    mAuthRetryCount = 0;
                                    listener.onPushResult(false, res);
                                }                        
                            }});
                            th.setPriority(Thread.MIN_PRIORITY);
                            th.start();
                        }
                    @Override
                    public boolean showErrorDialog(int code, String httpResponse) {
                        return false;
                    }});
                Log.e("PUBLIS", "BookShelfSync#connectPushBookshelfData() session timeout");
                break;
            // Treated as success, so doPushSync still goes on to the pull.
            case MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE :
                // 更新無し
                Log.d("PUBLIS", "BookShelfSync#connectPushBookshelfData() no update");
                listener.onPushResult(true, response);
                break;
            // Any other state fails the push with the server's response. doPushSync turns that
            // into a network error.
            default :
                // その他異常系
                Log.e("PUBLIS", "BookShelfSync#connectPushBookshelfData() error code=" + code + " res=" + response.code);
                listener.onPushResult(false, response);
                break;
        }
    }


    /**
     * Asks the server for shelf data newer than the stored stamp. With no stamp stored it sends
     * Date(0), the epoch, formatted the same way, which requests everything. Dispatch by code is
     * the same as on the push side.
     */
    private void connectPullBookshelfData(final ConnectPullResultListener listener) throws JSONException, IOException, ParseException {
        String lastSyncDate = mDbmgr.getAppData(LAST_SYNC_DATE_DB_KEY);
        if (lastSyncDate == null) {
            lastSyncDate = DateUtils.getSimpleDataFormatFull().format(new Date(0));
        }
        MGResponse response = mBookShelfSyncConnect
                .connectPullBookshelfData(mDeviceId,
                        mAccmgr.getAccount(), mAppId, mAppVer,
                        mAccmgr.getPassword(), lastSyncDate, null, mAccmgr.getAccountType());
        // A null response is turned into the same system-error response as sendErrorResponseOnPull
        // produces.
        if (response == null) {
            response = new MGResponse();
            response.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR;
            response.httpResCode = -1;
        }
        int code = MGConnectionManager.getResponseStateByCode(response.code);
        switch(code) {
            // Both OK and NOUPDATE are passed on as success. doSync then tells them apart by
            // whether the body is null and by the stamp comparison during apply.
            case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK :
            case MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE :
                // 正常終了あるいは更新無し
                Log.d("PUBLIS", "BookShelfSync#connectPullBookshelfData() done");
                listener.onPullResult(true, response);
                break;
            // Session timeout: re-authenticate, then call this method again from a new thread,
            // bounded by mAuthRetryCount.
            case MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT :
                // セッションタイムアウト
                mAccmgr.auth(new AccountManagerAuthListener() {
                    @Override
                    public void OnAuth(final boolean result, final int code, final String httpResponse) {
                        Thread th = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ++mAuthRetryCount;
                                // The inverse of the push-side condition: give up if
                                // authentication failed or the retry budget is used up.
                                if(!result || mAuthRetryCount >= AUTH_RETRY_COUNT_MAX) {
                                    int response = MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT;
                                    if((httpResponse != null) && httpResponse.equals(MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_NEEDUPGRADE)) {
                                        response = MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE;
                                    }
                                    MGResponse res = new MGResponse();
                                    res.code = httpResponse;
                                    res.httpResCode = response;
                                    mAuthRetryCount = 0;
                                    Log.e("PUBLIS", "BookShelfSync#connectPullBookshelfData() auth error");
                                    listener.onPullResult(false, res);
                                }
                                else {
                                    try {
                                        // The retry runs on a worker thread, so its checked
                                        // exceptions cannot reach doSync's catches. Each one is
                                        // turned into a failure callback instead.
                                        connectPullBookshelfData(listener);
                                    } catch (JSONException e) {
                                        sendErrorResponseOnPull(listener);
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        sendErrorResponseOnPull(listener);
                                        e.printStackTrace();
                                    } catch (ParseException e) {
                                        sendErrorResponseOnPull(listener);
                                        e.printStackTrace();
                                    }
                                }
                            }});
                        th.setPriority(Thread.MIN_PRIORITY);
                        th.start();
                    }

                    @Override
                    public boolean showErrorDialog(final int code, final String httpResponse) {
                        return false;
                    }});
                Log.e("PUBLIS", "BookShelfSync#connectPullBookshelfData() session timeout");
                break;
            default :
                // その他異常系
                Log.e("PUBLIS", "BookShelfSync#connectPullBookshelfData code=" + code + " res=" + response.code);
                // Any other state fails the pull. doSync reports it as RESULT_NG_WITH_NETWORK.
                listener.onPullResult(false, response);
                break;
        }
    }
    
    
    /**
     * Magazine sets are requested with the app id and version only. No account or password is
     * passed to the connector. Response handling and the re-auth retry are the same as for the
     * bookshelf pull.
     */
    private void connectPullMagazineshelfData(final ConnectPullResultListener listener) throws JSONException, IOException, ParseException {
    	String lastSyncDate = null;
        if (lastSyncDate == null) {
            lastSyncDate = DateUtils.getSimpleDataFormatFull().format(new Date(0));
        }
        // A null response is converted just below, like on the other paths.
        MGResponse response = mBookShelfSyncConnect.connectPullMagazineshelfData(mAppId, mAppVer);
        if (response == null) {
            response = new MGResponse();
            response.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR;
            response.httpResCode = -1;
        }
        int code = MGConnectionManager.getResponseStateByCode(response.code);
        switch(code) {
            case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK :
            case MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE :
                // 正常終了あるいは更新無し
                Log.d("MagazineDbg", "MagazineShelfSync#connectPullMagazineshelfData() done");
                listener.onPullResult(true, response);
                break;
            // A timeout still re-authenticates through mAccmgr and shares mAuthRetryCount with the
            // bookshelf paths.
            case MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT :
                // セッションタイムアウト
                mAccmgr.auth(new AccountManagerAuthListener() {
                    @Override
                    public void OnAuth(final boolean result, final int code, final String httpResponse) {
                        Thread th = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ++mAuthRetryCount;
                                if(!result || mAuthRetryCount >= AUTH_RETRY_COUNT_MAX) {
                                    int response = MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT;
                                    if((httpResponse != null) && httpResponse.equals(MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_NEEDUPGRADE)) {
                                        response = MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE;
                                    }
                                    MGResponse res = new MGResponse();
                                    res.code = httpResponse;
                                    res.httpResCode = response;
                                    mAuthRetryCount = 0;
                                    Log.e("MagazineDbg", "MagazineShelfSync#connectPullMagazineshelfData() auth error");
                                    listener.onPullResult(false, res);
                                }
                                else {
                                    try {
                                        // A recursive retry on the worker thread. Its checked
                                        // exceptions become failure callbacks, as in
                                        // connectPullBookshelfData.
                                        connectPullMagazineshelfData(listener);
                                    } catch (JSONException e) {
                                        sendErrorResponseOnPull(listener);
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        sendErrorResponseOnPull(listener);
                                        e.printStackTrace();
                                    } catch (ParseException e) {
                                        sendErrorResponseOnPull(listener);
                                        e.printStackTrace();
                                    }
                                }
                            }});
                        th.setPriority(Thread.MIN_PRIORITY);
                        th.start();
                    }

                    @Override
                    public boolean showErrorDialog(final int code, final String httpResponse) {
                        return false;
                    }});
                Log.d("MagazineDbg", "MagazineShelfSync#connectPullMagazineshelfData() session timeout");
                break;
            default :
                // その他異常系
                Log.d("MagazineDbg", "MagazineShelfSync#connectPullMagazineshelfData() code=" + code + " res=" + response.code);
                // Any other state is passed on as a failed pull with the server's response.
                listener.onPullResult(false, response);
                break;
        }
    }
    
    
    
    
    /**
     * Builds the same system-error response (httpResCode -1) used for a null connector result, so
     * the pull listener sees one uniform failure shape.
     */
    private void sendErrorResponseOnPull(final ConnectPullResultListener listener) {
        MGResponse response;
        response = new MGResponse();
        response.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR;
        response.httpResCode = -1;
        listener.onPullResult(false, response);
    }

    
   

    /**
     * Overwrites the server entry's name, description and UUID with those of the local main shelf,
     * so the home shelf keeps its local identity after a server update.
     */
    private void prepareMainShelfResource(final Bookshelf shelf) {
        final BookshelfDB db = BookshelfDB.getInstance();
        Bookshelf main = db.getMainShelf();
        shelf.setName(main.getName());
        shelf.setDescription(main.getDescription());
        shelf.setUUID(main.getUUID());
    }
    
    
    /**
     * Writes parsed server data into BookshelfDB. There are three cases: the same stamp as stored
     * (nothing new), new data with shelves, and an empty server list. The stored stamp and
     * interval are updated only when nothing fails.
     */
    private ApplyResult applyShelfJsonDataToBookshelfDb(final BookShelfJsonTools.BookShelfJsonData data) {
        final SimpleDateFormat format = DateUtils.getSimpleDataFormatFull();
        final BookshelfDB db = BookshelfDB.getInstance();
        // The incoming stamp is formatted the same way as the stored one, so the two are compared
        // as strings.
        final String newLastSync = format.format(data.mTimeStamp);
        final String lastSync = mDbmgr.getAppData(LAST_SYNC_DATE_DB_KEY);
        ApplyResult result;
        // A matching stamp with a non-empty list means the server has nothing newer. Only the main
        // shelf is topped up from the contents list, and OK means that step changed something.
        if(!data.mBookshelfArray.isEmpty() && lastSync != null && lastSync.equals(newLastSync)) {
            // 更新無し
            ShelfUtils.Result result1 = ShelfUtils.addToMainBookshelfFromContentsList(mCmgr, mDbmgr);
            if(result1 == ShelfUtils.Result.RESULT_OK) {
                result = ApplyResult.RESULT_OK;
            }
            else {
                result = ApplyResult.RESULT_NOUPDATE;
            }
            return result;
        }
        else if(!data.mBookshelfArray.isEmpty()) {        
            // 更新あり
            boolean findDiff = false;
            // Compares with a fresh local snapshot. Position i in each list is compared through
            // BookshelfInfo.equals. A null or empty local snapshot, or a different shelf count,
            // counts as a difference. Example: 3 local shelves against 4 from the server gives
            // findDiff=true without any element comparison.
            BookShelfJsonTools.BookShelfJsonData orgData = generateShelfJsonData();
            if((orgData != null) && !orgData.mBookshelfArray.isEmpty() && (orgData.mBookshelfArray.size() == data.mBookshelfArray.size())) {
                List<BookShelfJsonData.BookshelfInfo> orgShelfInfo = orgData.mBookshelfArray;
                List<BookShelfJsonData.BookshelfInfo> newShelfInfo = data.mBookshelfArray; 
                for(int i = 0; i < newShelfInfo.size(); i++) {
                    BookShelfJsonData.BookshelfInfo orgShelf = orgShelfInfo.get(i);
                    BookShelfJsonData.BookshelfInfo newShelf = newShelfInfo.get(i);
                    if(!orgShelf.equals(newShelf)) {
                        findDiff = true;
                        break;
                    }
                }
            } else{
                findDiff = true;
            }
           // Here the content matches even though the stamp is new, so the stored shelves are
           // kept. Only the change flags, stamp and interval are refreshed, and the main shelf is
           // topped up.
           if(!findDiff){
                //１カ所も更新されていなければ、そのままのオーダーで表示する。
                mDbmgr.resetBookshelfChanged();
                mDbmgr.setAppDataSafe(LAST_SYNC_DATE_DB_KEY, format.format(data.mTimeStamp));
                mDbmgr.setAppDataSafe(SYNC_INTERVAL, Integer.toString(data.mSyncInterval));
                
                ShelfUtils.Result result1 = ShelfUtils.addToMainBookshelfFromContentsList(mCmgr, mDbmgr);
                if(result1 == ShelfUtils.Result.RESULT_OK) {
                    result = ApplyResult.RESULT_OK;
                }
                else {
                    result = ApplyResult.RESULT_NOUPDATE;
                }
                return result;
           }
            // The first server entry becomes the main shelf, taking its name, description and UUID
            // from the local main shelf. The others are built straight from the server data.
            ArrayList<Bookshelf> shelfList = convBookshelfInfoListToBookshelfList(data.mBookshelfArray, db);
            // If the store fails, it returns before the stamp is written, so the next pull asks
            // for the same range again.
            boolean ret = db.storeBookshelfList(shelfList);
            if(!ret) {
                return ApplyResult.RESULT_NG;
            }
            // 前回同期からの変更あり。全ての本棚の内容を付け替え
            ShelfUtils.addToMainBookshelf(data.mBookshelfArray.get(0).mContentsList, mDbmgr);
            // 変更フラグリセット
            mDbmgr.resetBookshelfChanged();
            
            // The result of this top-up is ignored. This branch always ends in RESULT_OK once the
            // store succeeds.
            ShelfUtils.addToMainBookshelfFromContentsList(mCmgr, mDbmgr);
            
        }
        else {
            // サーバーに既に本棚が存在しないパターン（全ての本棚を削除した直後の状態）
            // ホーム本棚が存在しないので保存する
            ArrayList<Bookshelf> autoMadeShelfList = new ArrayList<Bookshelf>();
            // Only the local main shelf is stored, so the server list, now empty, is replaced by a
            // single home shelf.
            Bookshelf mainShelf = db.getMainShelf();
            autoMadeShelfList.add(mainShelf);
            // 変更フラグをリセットしてから本棚リストをDBに保存し、保存した本棚に変更フラグを立てる
            mDbmgr.resetBookshelfChanged();
            if(!db.storeBookshelfList(autoMadeShelfList)) {
                return ApplyResult.RESULT_NG;
            }
            db.setBookshelfChanged(autoMadeShelfList);
            
              ShelfUtils.addToMainBookshelfFromContentsList(mCmgr, mDbmgr);
        }
        // Reached by the new-data and empty-list branches. It records the server stamp and
        // interval only after the store succeeded.
        mDbmgr.setAppDataSafe(LAST_SYNC_DATE_DB_KEY, format.format(data.mTimeStamp));
        mDbmgr.setAppDataSafe(SYNC_INTERVAL, Integer.toString(data.mSyncInterval));
        result = ApplyResult.RESULT_OK;
        return result;
    }
    
    
    /**
     * Stores each magazine set from the JSON as a Magazineshelf with its book-info list, then
     * fetches and stores the details of the listed contents. An input that is a JSONObject rather
     * than an array stores nothing and still returns RESULT_OK. Input that is neither returns
     * RESULT_NG.
     */
    private ApplyResult applyMagazineShelfJsonDataToBookshelfDb(final String magazineSetJson) {
    	
        final MagazineDB db = MagazineDB.getInstance();
        JSONArray arrObj = null;
		// Check if magazineSetJson is JSONArray
		try {
			arrObj = new JSONArray(magazineSetJson);
		} catch (org.json.JSONException e) {
			Log.d("MagazineDbg", "magazineSetJson is not a JSONArray");
			try{
				new JSONObject(magazineSetJson);
			}catch (org.json.JSONException errorJson) {
				Log.d("MagazineDbg", "magazineSetJson is not a JSONArray nor JSONObject");
				e.printStackTrace();
				return ApplyResult.RESULT_NG;
			}
		}

		// Generate Magazine set list.
		ArrayList<Magazineshelf> setList = new ArrayList<Magazineshelf>();
		String mMagShelfUUID = null;
		List<String> contentsIds = null;
		// arrObj stays null when the input parsed only as a JSONObject, so the whole loop is
		// skipped.
		if(arrObj != null){
			for (int i = 0; i < arrObj.length(); i++) {
				// Initialize default value
				mMagShelfUUID = "00000000-0000-0000-0000-000000000001";
				// A new list for each set, so the CID request below contains only this set's
				// contents.
				contentsIds = new ArrayList<String>();
				try {
					JSONObject mNode = arrObj.getJSONObject(i);
					Magazineshelf mMagShelf = new Magazineshelf(mMagShelfUUID, 
							"Magazine set " + i, 
							"Description: magazine set "+ i, 
							Magazineshelf.SortType.NONE, 
							Magazineshelf.ShelfType.MAGAZINE_SHELF, 
							db,
							mNode.getString("permission").equalsIgnoreCase("1"));
					if(mMagShelf != null)
						setList.add(mMagShelf);
	            	// Process contents list, insert to shelf_db.
	            	
					// Retrieve information of ebooks from service
					JSONArray mContentList = mNode.getJSONArray("contents");
					ArrayList<ShelfBookInfo> mShelfBookInfo = new ArrayList<ShelfBookInfo>();

					// Each content_id is both wrapped in a ShelfBookInfo for the shelf database
					// and collected for the contents-by-CID request.
					for (int j = 0; j < mContentList.length(); j++) {
						JSONObject mContentNode = mContentList.getJSONObject(j);
						ShelfBookInfo currentInfo = new ShelfBookInfo();
						currentInfo.setID(mContentNode.getString("content_id"));
						contentsIds.add(mContentNode.getString("content_id"));
						mShelfBookInfo.add(currentInfo);
					}
					// Book info is stored per set, keyed by the shelf object built above.
					db.storeBookInfoList(mMagShelf, mShelfBookInfo);
				} catch (org.json.JSONException e) {
					e.printStackTrace();
				}
            // Receives setList as accumulated so far. A false return ends the whole method with
            // RESULT_NG, and any remaining sets are not processed.
            boolean ret = db.storeBookshelfList(setList, true);
            if(!ret) {
                return ApplyResult.RESULT_NG;
            }
            
            // Pull content by contentsIds
            StringBuilder reqUrl = new StringBuilder(SLIM.makeUrlString("contents/list_by_cid"));
            reqUrl.append("?AID=");
            reqUrl.append(mAppId);
            reqUrl.append("&AVER=");
            reqUrl.append(mAppVer);
            reqUrl.append("&CID=");
            // The separator goes only between ids, never before the first. Example: ids A, B, C
            // produce A, sep, B, sep, C, so two separators.
            boolean needSepalator = false;
            for(String cid: contentsIds) {
                if(needSepalator) {
                    try {
                        reqUrl.append(URLEncoder.encode(" ", "UTF-8"));// " "→%20にエンコード
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    needSepalator = true;
                }
                reqUrl.append(cid);
            }
            // Blocking HTTP GET on the calling thread. The flag and numeric arguments are passed
            // through to connectHttpGetWrapper unchanged.
            MGResponse mRes = MGConnectionManager.connectHttpGetWrapper(reqUrl.toString(),
                    null, true,
                    true, -1, -1);
            // No response or no body skips only this set's contents. The loop moves on to the next
            // set.
            if(mRes == null || mRes.body == null) {
                continue;
            }
            String jsonStr;
            try {
				jsonStr = new String(mRes.body, "UTF-8");
				Log.d("MagazineDbg", "list_by_cid:"+jsonStr);
				// The contents reply is decoded as UTF-8 and written to the online contents list
				// and MagazineDB.
				applyMagazineContentsJsonDataToBookshelfDb(jsonStr);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            }
		}


        return ApplyResult.RESULT_OK;
    }
    
    /**
     * Reads only the "contents" array of the first element of the reply and turns each entry into
     * an online contents item. Like the set parser, it returns RESULT_OK without storing anything
     * when the input is a JSONObject, and RESULT_NG when it is not JSON.
     */
    private ApplyResult applyMagazineContentsJsonDataToBookshelfDb(final String magazineSetJson) {
    	
        final MagazineDB db = MagazineDB.getInstance();
        JSONArray arrObj = null;
        JSONArray mContentArr = null;
		// Check if magazineContentsList is JSONArray, if so, get the contents
		try {
			arrObj = new JSONArray(magazineSetJson);
			// Only index 0 is read. An empty array or a missing key throws and is handled as
			// not-an-array.
			mContentArr = arrObj.getJSONObject(0).getJSONArray("contents");
		} catch (org.json.JSONException e) {
			Log.d("MagazineDbg", "magazineContentsJson is not a JSONArray");
			try{
				new JSONObject(magazineSetJson);
			}catch (org.json.JSONException errorJson) {
				Log.d("MagazineDbg", "magazineContentsJson is not a JSONArray nor JSONObject");
				e.printStackTrace();
				return ApplyResult.RESULT_NG;
			}
		}

		ArrayList<MGOnlineContentsListItemForDBStore> mShelfBookInfoList = new ArrayList<MGOnlineContentsListItemForDBStore>();
		// Null when the reply was only a JSONObject, or an array whose first element had no
		// "contents", so nothing is stored.
		if(mContentArr != null){
			for (int i = 0; i < mContentArr.length(); i++) {
				// Retrieve information of ebooks from service
				MGOnlineContentsListItemForDBStore mContentInfo = new MGOnlineContentsListItemForDBStore();
				// Any missing required key throws here, and only that item is dropped. The other
				// items continue.
				try {
					JSONObject mNode = mContentArr.getJSONObject(i);
					mContentInfo.mContentID = mNode.getString("content_id");
	                mContentInfo.mTitle = mNode.getString("content_name");
	                mContentInfo.mTitle2 = mContentInfo.mTitle;
	                mContentInfo.mCoverFileName = mNode.getString("content_cover_url");
	                mContentInfo.mDescription = mNode.getString("content_description");
	                mContentInfo.mDescription2 = mNode.getString("content_description2");
	                mContentInfo.mPrice = mNode.getString("content_price");
	                // Currency is 0 for "JPY" and 1 for any other value.
	                mContentInfo.mCurrency = "JPY".equals(mNode.getString("content_currency"))? 0:1;
	                // Boolean.valueOf is true only for the string "true", ignoring case. Anything
	                // else, including "1", gives false.
	                mContentInfo.mPurchased = Boolean.valueOf(mNode.getString("content_purchased"));
	                mContentInfo.mContentVer = mNode.getString("content_version");
	                mContentInfo.mTags = "";
	                mContentInfo.mSeries = "";
	                mContentInfo.mVolume = -1;
	                mContentInfo.mAuthor = "";
	                mContentInfo.mAuthor2 = "";
	                if((mContentInfo.mAuthor2 == null) || (mContentInfo.mAuthor2.length() < 1)) {
	                    mContentInfo.mAuthor2 = "";
	                }
	                mContentInfo.mRating = 0;
	                mContentInfo.mGenre = "";
	                mContentInfo.mPreview = mNode.getString("content_preview");
	                mContentInfo.mPurchasedDate = null;
	                mContentInfo.mFreePeriodStart = null;
	                mContentInfo.mFreePeriodEnd = null;
	                mContentInfo.mLookInside = false;
	                // getInt throws if the sort code is missing or not numeric, which drops the
	                // item.
	                mContentInfo.mSortCode = mNode.getInt("content_sort_code");
	                // The pattern has no time zone, so the date is read in the device's default
	                // zone. If parsing fails, mDeliverStart is left as it was, but the item is
	                // still added.
	                SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	                try {
						mContentInfo.mDeliverStart = mFormat.parse(mNode.getString("content_deliver_start_date"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
	                mContentInfo.mProductId = mNode.getString("android_product_id");
	                // getBoolean accepts a JSON boolean or the strings "true"/"false", and throws
	                // otherwise.
	                mContentInfo.mAvailable = mNode.getBoolean("available");
	                mContentInfo.mContentFormat = 5;
	                mContentInfo.mV1Page = 0;
	                mContentInfo.mCoverTimeStamp = 0;
	                mContentInfo.mPublisher = mNode.getString("content_publisher");
	                mContentInfo.mPublisher2 = mNode.getString("content_publisher");
	                mContentInfo.mMagazine = "magazine";
	                mContentInfo.mBookSize2 = null;
	                mContentInfo.mSupportReadingAloud = mNode.getBoolean("isReadingAloud");
	                mContentInfo.mStoreUrl = mNode.getString("content_store_url");
	                mContentInfo.mSubsequentId = null;
					mShelfBookInfoList.add(mContentInfo);
				} catch (org.json.JSONException e) {
					Log.d("MagazineDbg", "json Exception catched. Reason: "+e.getMessage());
					e.printStackTrace();
				}
            }
            // Insert contents info to magazine database
            MGContentsManager mCMgr = new MGContentsManager(null,null);
            // Items are stored only when at least one parsed, and they go both to the online
            // contents list and to MagazineDB.
            if(mShelfBookInfoList.size()>0){
            	mCMgr.addMagazineToOnlineContentList(mShelfBookInfoList);
            	db.storeMagazineContentList(mShelfBookInfoList);
            }
		}
        return ApplyResult.RESULT_OK;
    }
    
    
    /**
     * Converts server shelf infos into Bookshelf objects in the same order. The element found at
     * index 0 by reference comparison is treated as the home shelf.
     */
    private ArrayList<Bookshelf> convBookshelfInfoListToBookshelfList(final List<BookShelfJsonData.BookshelfInfo> infoList, final BookshelfDB db){
        ArrayList<Bookshelf> shelfList = new ArrayList<Bookshelf>();
        for(BookshelfInfo i : infoList) {
            if(infoList.get(0) == i) {
                // infoListの先頭（ホーム本棚）だけ定義上の本棚が保持しないリソース（名前等）をローカルのホーム本棚から持ってくる
                shelfList.add(convertBookshelfInfoToBookshelfForMain(i, db));
            }
            else {
                shelfList.add(convertBookshelfInfoToBookshelf(i, db));
            }
        }
        return shelfList;
    }

    
    /**
     * Builds a regular shelf from the server fields and stores a copy of its CID list.
     */
    private Bookshelf convertBookshelfInfoToBookshelf(final BookshelfInfo info, final BookshelfDB db) {
        ShelfType shelfType = convertShelfTypeBookshelfInfoToBookshelf(info.mType);
        Bookshelf shelf = new Bookshelf(info.mId, info.mName, info.mDescription, info.mSortType, shelfType, db);
        shelf.storeCIDList(new ArrayList<String>(info.mContentsList));
        return shelf;
    }
    
    
    /**
     * Builds the home shelf. No CID list is stored here, because applyShelfJsonDataToBookshelfDb
     * fills the main shelf separately.
     */
    private Bookshelf convertBookshelfInfoToBookshelfForMain(final BookshelfInfo info, final BookshelfDB db) {
        ShelfType shelfType = convertShelfTypeBookshelfInfoToBookshelf(info.mType);
        Bookshelf shelf = new Bookshelf(info.mId, info.mName, info.mDescription, info.mSortType, shelfType, db);
        prepareMainShelfResource(shelf);
        return shelf;
    }


    /**
     * Server to local mapping: MAIN becomes ALL_SHELF, MY becomes MY_SHELF, and any other value
     * becomes NONE instead of failing.
     */
    private ShelfType convertShelfTypeBookshelfInfoToBookshelf(final BookShelfJsonData.BookshelfInfo.ShelfType type) {
        ShelfType shelfType;
        switch(type) {
            case MAIN :
                shelfType = ShelfType.ALL_SHELF;
                break;
            case MY :
                shelfType = ShelfType.MY_SHELF;
                break;
            default:
                shelfType = ShelfType.NONE;
                break;
        }
        return shelfType;
    }


    /**
     * Local to server mapping, stricter than the reverse: only ALL_SHELF and MY_SHELF are
     * accepted, and any other type throws IllegalArgumentException.
     */
    private BookShelfJsonData.BookshelfInfo.ShelfType convertShelfTypeBookshelfToBookshelfInfo(final ShelfType shelfType) {
        BookShelfJsonData.BookshelfInfo.ShelfType type;
        switch(shelfType) {
            case ALL_SHELF :
                type = BookShelfJsonData.BookshelfInfo.ShelfType.MAIN;
                break;
            case MY_SHELF :
                type = BookShelfJsonData.BookshelfInfo.ShelfType.MY;
                break;
            default :
                throw new IllegalArgumentException(LOG_TAG + "convertShelfTypeBookshelfToBookshelfInfo shelfType is invalid");
        }
        return type;
    }


    /**
     * Returns the stored interval parsed as an int, or 600 when none is stored. A stored
     * non-numeric string throws NumberFormatException.
     */
    public int getSyncInterval() {
        String interval = mDbmgr.getAppData(SYNC_INTERVAL);
        if(interval != null) {
            return Integer.valueOf(interval).intValue();
        }
        return SYNC_INTERVAL_DEFAULT;
    }


    /**
     * A push is needed when any shelf has a change flag, or when no sync stamp has ever been
     * stored.
     */
    @Override
    public boolean isChanged() {
        final BookshelfDB db = BookshelfDB.getInstance();
        final ArrayList<String> changedList = db.getChangedBookshelfList();
        return changedList.size() > 0 || mDbmgr.getAppData(LAST_SYNC_DATE_DB_KEY) == null;
    }


    /**
     * Stores the epoch stamp rather than removing the key. The next pull then requests everything,
     * but isChanged no longer sees null, and generateShelfJsonData parses a real date, so the next
     * push is not treated as a first sync. Always returns true.
     */
    @Override
    public boolean clearData() {
        final SimpleDateFormat format = DateUtils.getSimpleDataFormatFull();
        mDbmgr.setAppDataSafe(LAST_SYNC_DATE_DB_KEY, format.format(new Date(0)));
        mDbmgr.setAppDataSafe(SYNC_INTERVAL, Integer.toString(SYNC_INTERVAL_DEFAULT));
        return true;
    }
    
    
    /**
     * Callback for the push step. success is true for OK and NOUPDATE.
     */
    private interface ConnectPushResultListener {
        void onPushResult(final boolean success, final MGConnectionManager.MGResponse response);
    };
    /**
     * Callback for the pull step, with the same meaning of success as the push callback.
     */
    private interface ConnectPullResultListener {
        void onPullResult(final boolean success, final MGConnectionManager.MGResponse response);
    };

    /**
     * Empty, so cancellation requests have no effect on these syncs.
     */
    @Override
    public void setCancellable(MGTaskManager.Cancellable cancellable) {
    }



    // 以下テストファンクション


    public void syncFunctionTest(final SyncFunctionTestListener listener) {
        Log.d("PUBLIS", "BookShelfSync#syncFunctionTest() start");
        final String json = doTestJsonGenerator();
        if(json == null) {
            Log.d("PUBLIS", "BookShelfSync#syncFunctionTest() error end");
            listener.onFinishTest(false);
        }
        else {
            // Push and pull each run on a new thread, so this method returns before the test ends.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doTestConnectPushBookShelfData(json, new ConnectPushResultListener() {
                        @Override
                        public void onPushResult(final boolean success,
                                final MGConnectionManager.MGResponse response) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    doTestConnectPullBookShelfData(new ConnectPullResultListener() {
                                        @Override
                                        public void onPullResult(final boolean success, final MGConnectionManager.MGResponse response) {
                                            // Parses the locally generated json, not the pulled
                                            // response.
                                            boolean ret =  doTestJsonPerse(json);
                                            if(!ret) {
                                                Log.d("PUBLIS", "BookShelfSync#syncFunctionTest() error end");
                                            }
                                            // Runs even when the parse failed. Both results are
                                            // combined in the final report.
                                            boolean applied = doTestApplyBookshelfDB();
                                            Log.d("PUBLIS", "BookShelfSync#syncFunctionTest() end");
                                            listener.onFinishTest(ret && applied);
                                            
                                        }
                                        
                                    });
                                }
                            }).start();
                        }
                    });
                }
            }).start();
        }
    }
    
    
    /**
     * Serializes the current local snapshot the same way doPushSync does. Returns null on
     * IOException.
     */
    private String doTestJsonGenerator() {
        String json;
        try {
            json = BookShelfJsonTools.generateShelfJson(generateShelfJsonData(), BookshelfDB.getInstance()); 
        } catch (IOException e) {
            Log.d("PUBLIS", "BookShelfSync#doTestJsonGenerator() error");
            e.printStackTrace();
            return null;
        }
        Log.d("PUBLIS", "BookShelfSync#doTestJsonGenerator() json= " + json);
        return json;       
    }
    
    /**
     * Parses the JSON with the main shelf's CID list as the second argument and discards the
     * result. Returns true only if no exception was thrown.
     */
    private boolean doTestJsonPerse(final String json) {
        boolean ret = false;
        try {
            BookShelfJsonTools.parseShelfJson(json.getBytes(), BookshelfDB.getInstance().getMainShelf().getCIDListWithRemovingClosedContents(), BookshelfDB.getInstance());
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Pushes with isFirst=false. Any state other than OK, including NOUPDATE, is logged before the
     * result is forwarded.
     */
    private void doTestConnectPushBookShelfData(final String json, final ConnectPushResultListener listener) {
        connectPushBookshelfData(json, false, new ConnectPushResultListener() {
            @Override
            public void onPushResult(final boolean success, final MGConnectionManager.MGResponse response) {
                int code = MGConnectionManager.getResponseStateByCode(response.code);
                if(code != MGConnectionManager.MGV_HTTP_RESPONSECODE_OK) {
                    Log.d("PUBLIS", "BookShelfSync#doTestConnectPushBookShelfData() error code = " + response.code + " res=" + response.httpResCode);
                }
                listener.onPushResult(success, response);
            }
        });
    }
    
    /**
     * Pulls through the normal connect path and logs failures before forwarding. Exceptions thrown
     * synchronously are only printed.
     */
    private void doTestConnectPullBookShelfData(final ConnectPullResultListener listener) {
        try {
            connectPullBookshelfData(new ConnectPullResultListener() {
                @Override
                public void onPullResult(final boolean success, 
                        final MGConnectionManager.MGResponse response) {
                    if(!success) {
                        Log.d("PUBLIS", "BookShelfSync#doTestConnectPullBookShelfData() error code = " + response.code + " res=" + response.httpResCode);
                    }
                    listener.onPullResult(success, response);
                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
    }
    
    /**
     * Applies the local snapshot to the database. Both RESULT_OK and RESULT_NOUPDATE count as
     * success, and only RESULT_NG fails.
     */
    private boolean doTestApplyBookshelfDB() {
        Log.d("PUBLIS", "BookShelfSync#doTestApplyBookshelfDB()"); 
        BookShelfJsonTools.BookShelfJsonData data = generateShelfJsonData();
        ApplyResult result = applyShelfJsonDataToBookshelfDb(data);
        if(result == ApplyResult.RESULT_NG) {
            return false;
        }
        return true;
    }

    
    /**
     * Receives the combined parse-and-apply outcome of syncFunctionTest, on one of its worker
     * threads.
     */
    public interface SyncFunctionTestListener {
        public void onFinishTest(final boolean result);
    }

}
