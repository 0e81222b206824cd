/*
 * Keeps per-content reading state (shelf info, resume positions, bookmarks and bookmark counts) in
 * step between the local database and a server. A pull sends the stored last-sync date, parses the
 * JSON reply, writes each kind of record to the database and then stores the reply's timestamp as
 * the new last-sync date. A push builds JSON from the database, sends it, and on success runs that
 * same pull. Results reach the caller through a SyncListener, either on the calling thread or,
 * after a session timeout, on a new low-priority thread that re-authenticates and retries.
 * setManager must be called before any sync.
 */
package com.selletor.ebook.reader.sync.contents.contentsinfo;

import android.util.Log;
import android.util.Pair;

import com.talbeza.android.util.DateUtils;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.sync.contents.SyncTargetContents;
import com.selletor.ebook.reader.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.arnx.jsonic.JSONException;

/**
 * One child target of the contents sync, configured through setManager and setCancellable and then
 * driven by startSync or startPushSync.
 */
public class ContentsInfoSync implements SyncTargetContents.SyncTargetContentsChild
{
    /**
     * App-data key holding the formatted time of the last applied pull. Each pull sends it as the
     * lower bound, and clearData resets it to the epoch so the next pull asks for everything.
     */
    public static final String LAST_SYNC_DATE_DB_KEY  = "CONTENTS_INFO_LAST_SYNC_DATE";
    /**
     * A bookmark label equal to this constant maps to page position -1; any other label is parsed
     * as an integer.
     */
    private static final String UNINITIALIZED_LABEL = "";
    /**
     * Limit for consecutive session-timeout retries within one sync run, shared by the push and
     * pull paths.
     */
    private static final int AUTH_RETRY_COUNT_MAX = 3;

    /**
     * This field and the five below are written in setManager and read on the retry threads
     * started after re-authentication; volatile makes those writes visible there.
     */
    private volatile MGDatabaseManager mDbmgr;
    private volatile MGPurchaseContentsManager mCmgr;
    private volatile MGAccountManager mAccmgr;
    private volatile String mDeviceId;
    private volatile String mAppId;
    private volatile String mAppVer;
    /**
     * Counts re-authentications in the current run. It is reset only when the outer listener fires
     * or when retries give up, so a push and the pull that follows it add to the same count.
     */
    private volatile int mAuthRetryCount = 0;
    
    /**
     * Null means the task is never treated as cancelled.
     */
    private volatile MGTaskManager.Cancellable mCancellable;

    /**
     * Performs the blocking push and pull requests; its result may be null, which both connect
     * methods replace with a system-error response.
     */
    private final ContentsInfoSyncConnect mContentsInfoSyncConnect = new ContentsInfoSyncConnect();

    /**
     * pull
     * @param listener
     */
    public void startSync(final SyncTargetContents.SyncListener listener)
    {
        // The wrapper clears the retry count before forwarding, so the next run starts from zero.
        // The outer listener, not the wrapper, is passed on as the sender.
        doSync(new SyncTargetContents.SyncListener()
            {
                public void onSyncResult(SyncTargetContents.SyncListener sender, SyncTargetContents.SyncListener.Result result, MGConnectionManager.MGResponse response )
                {
                    mAuthRetryCount = 0;
                        
                    //throw a hot potato for the next;
                    listener.onSyncResult(listener,result,response);
                }
            } );
    }

    /**
     * push & pull
     * @param listener
     */
    public void startPushSync( final SyncTargetContents.SyncListener listener )
    {
        // Same wrapping as startSync. Here the push runs first and a successful push is followed
        // by a pull, both reporting to this wrapper.
        doPushSync(new SyncTargetContents.SyncListener()
            {
                @Override
                public void onSyncResult(SyncTargetContents.SyncListener sender, SyncTargetContents.SyncListener.Result result, MGConnectionManager.MGResponse response )
                {
                    mAuthRetryCount = 0;
                    
                     //throw a hot potato for the next;
                    listener.onSyncResult(listener,result,response);
                }
            } );
    }

    @Override
    public boolean isChanged()
    {
        // Reports the database's own change flag for shelf contents; this class does not set or
        // clear it.
        return mDbmgr.isShelfContentsChanged();
    }

    @Override
    public void setManager(MGFileManager flmgr,MGPurchaseContentsManager cmgr,MGDatabaseManager dbmgr,MGAccountManager accmgr,NetworkConnection network,MGDownloadManager dlmgr, MGDownloadServiceManager dlsmgr, SyncManager syncmgr, String did, String appId, String appVer )
    {
        // setManager must run before any sync, since every path dereferences mDbmgr and mAccmgr
        // without a null check.
        mDbmgr = dbmgr;
        mCmgr = cmgr;
        mAccmgr = accmgr;
        mDeviceId = did;
        mAppId = appId;
        mAppVer = appVer;
    }

    @Override
    public void setCancellable(MGTaskManager.Cancellable task)
    {
        // Read by isTaskCancelled between the database steps of a pull.
        mCancellable = task;
    }
    
    @Override
    public boolean clearData()
    {
        // Writes the epoch in the same format as a real sync date, which is also the value used
        // when the key is missing, so the next pull is a full fetch. Returns true whatever
        // setAppDataSafe reports.
        mDbmgr.setAppDataSafe(LAST_SYNC_DATE_DB_KEY, DateUtils.getSimpleDataFormatFull().format(new Date(0)));

        return true;
    }

    /**
     * doNext false means a network, authentication or parse failure. jsondata is null when the
     * server reports no update.
     */
    private interface ConnectPullResultListener
    {
        public void onPullResult( boolean doNext, MGConnectionManager.MGResponse resp, ContentsInfoJsonData jsondata );
    }

    /**
     * doNext true means the push was accepted (OK or no update) and the pull may follow.
     */
    private interface ConnectPushResultListener
    {
        public void onPushResult( boolean doNext, MGConnectionManager.MGResponse resp );
    }

    /**
     * Maps the pull outcome to a Result: no response or failure gives RESULT_NG_WITH_NETWORK, no
     * update gives RESULT_OK_NOUPDATE, and otherwise the data is applied. After a session timeout
     * this method returns before the listener fires, and the result arrives on the retry thread.
     */
    private void doSync(final SyncTargetContents.SyncListener listener)
    {
        Log.d( "PUBLIS", "ContentsInfoSync#doSync() start()" );

        //実処理
        try
        {
            connectPullContentsInfoData(
                new ConnectPullResultListener(){
                    public void onPullResult( boolean doNext,MGConnectionManager.MGResponse resp, ContentsInfoJsonData jsondata )
                    {                                       
                        if( doNext == false ){
                            listener.onSyncResult(listener,SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK,resp);
                        }else{   
                            // resp is never null here, because connectPullContentsInfoData
                            // substitutes an error response for a null one.
                            if( MGConnectionManager.getResponseStateByCode( resp.code ) == MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE ){

                                listener.onSyncResult(listener,SyncTargetContents.SyncListener.Result.RESULT_OK_NOUPDATE,resp);

                            }else{

                                // False both when the task was cancelled and when no table
                                // reported a change; the checks below tell the two cases apart.
                                final boolean ret = updateContentsInfoJsonDataToDb( jsondata );
                                if( isTaskCancelled() ){
                                    listener.onSyncResult(listener,SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_APPLY_DATABASE,resp);
                                }else{
                                    if( ret ){
                                        // A successful apply passes a null response, unlike the
                                        // failure and no-update branches.
                                        listener.onSyncResult(listener,SyncTargetContents.SyncListener.Result.RESULT_OK,null);
                                    }else{
                                        SyncTargetContents.SyncListener.Result r = SyncTargetContents.SyncListener.Result.RESULT_OK_NOUPDATE;
                                        // Cancellation is checked again because it may arrive
                                        // after the check above, turning a plain no-change result
                                        // into a database failure.
                                        if( isTaskCancelled() ){ r=SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_APPLY_DATABASE; }
                                        listener.onSyncResult(listener,r,null);
                                     }
                                }
                                
                            }
                            
                        }
                    }
                });
        }catch( JSONException e ){
            // These catches cover only exceptions thrown on the calling thread, such as a parse
            // failure of an OK reply. The same failures on a retry thread arrive as doNext false
            // and map to RESULT_NG_WITH_NETWORK instead.
            e.printStackTrace();
            listener.onSyncResult(listener,SyncTargetContents.SyncListener.Result.RESULT_NG,null);
        }catch( IOException e ){
            e.printStackTrace();
            listener.onSyncResult(listener,SyncTargetContents.SyncListener.Result.RESULT_NG,null);
        }catch( ParseException e ){
            e.printStackTrace();
            listener.onSyncResult(listener,SyncTargetContents.SyncListener.Result.RESULT_NG,null);
        }
    }

    private void doPushSync( final SyncTargetContents.SyncListener listener )
    {
        Log.d( "PUBLIS", "ContentsInfoSync#doPushSync() start()" );
        // Null is taken as a failure to read the database, and nothing is sent.
        final ContentsInfoJsonData data = generateContentsInfoJsonData();
        if( data == null ){
            Log.e( "PUBLIS", "ContentsInfoSync#doPushSync error data==null" );
            listener.onSyncResult(listener,SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_READ_DATABASE,null);
        }else{
            String json = ContentsInfoJsonTools.generateContensInfoJsonData(data);
            // The server is told this is a first push when the generated data carries no
            // timestamp.
            final boolean isFirst = (data.mTimeStamp==ContentsInfoJsonData.UNSET_TIME_STAMP);

            // Only a hint to the VM; the push does not depend on it.
            System.gc();
            connectPushContentsInfoData(
                json,
                isFirst,
                new ConnectPushResultListener(){
                    @Override
                    public void onPushResult( boolean doNext,MGConnectionManager.MGResponse resp )
                    {
                        // A failed push ends the run without pulling.
                        if( doNext == false ){
                            listener.onSyncResult(listener,SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK,resp);
                        }else{   
                            //成功;
                            doSync(listener);
                        }
                    }
                });
        }
    }

    private boolean isTaskCancelled()
    {
        // Without a cancellable the task is never considered cancelled.
        return (mCancellable == null ? false : mCancellable.isTaskCancelled() );
    }

    /**
     * Applies pulled data in a fixed order: shelf info, then resume pages, bookmarks and bookmark
     * counts, then the last-sync date. It returns true when any of the four updates reported a
     * change, and false when cancelled before the second check.
     */
    private boolean updateContentsInfoJsonDataToDb( final ContentsInfoJsonData data )
    {
        boolean applied = false;
        boolean ret = false;
        final List<ContentsInfoJsonData.ContentsInfo> infoList = data.mInfoList;
        // Cancelled before starting: nothing is written and the stored sync date stays, so the
        // next pull asks for the same range.
        if( isTaskCancelled() == false ){
            if( mDbmgr.updateShelfContentsInfoForJsonDataToDb( convertShelfContentsInfoList( infoList ) ) ){ ret = true; }

            // Cancelled after the shelf update: the sync date is not advanced, so the next pull
            // fetches the same records again and rewrites them.
            if( isTaskCancelled() == false ){
                
                if( mDbmgr.updateResumePages( convertResumePageDataList( infoList ) ) ){ ret = true; }
                if( mDbmgr.updateBookMarkInfos( convertBookMarkListItem( infoList ) ) ){ ret = true; }
                if( mDbmgr.updateBookMarkNumbers( convertBookMarkNumList( infoList ) ) ){ ret = true; }

                // Stored even when no update reported a change, as long as the run was not
                // cancelled above, so the next pull starts from the server's timestamp.
                mDbmgr.setAppDataSafe(LAST_SYNC_DATE_DB_KEY, DateUtils.getSimpleDataFormatFull().format(data.mTimeStamp));
                applied = ret;
            }
        }
        return applied;
    }

    /**
     * Builds one resume entry per content whose position parses for its type; contents that fail
     * are skipped, not reported.
     */
    private List<Pair<String,MGDatabaseManager.ResumePageData>> convertResumePageDataList(List<ContentsInfoJsonData.ContentsInfo> list)
    {
        List<Pair<String,MGDatabaseManager.ResumePageData>> outList = new ArrayList<Pair<String,MGDatabaseManager.ResumePageData>>();

        for( ContentsInfoJsonData.ContentsInfo i : list ){
            int ex1 = -1;
            int ex2 = -1;
            int ex3 = -1;
            String page_ref = null;

            // Contents with no position keep their stored resume page untouched, since they
            // produce no entry.
            if( i.mPosition==null ){continue;}

            // Example: MAGAZINE or PDF "37" gives ex1=37; NOVEL "12,3,450" gives ex1=12, ex2=3,
            // ex3=450; EPUB keeps the string as page_ref with all three ints at -1. Any other type
            // is skipped.
            switch( i.mType ){
            case MAGAZINE:
            case PDF:
                try{
                    ex1 = Integer.valueOf( i.mPosition );
                }catch( NumberFormatException e ){
                    e.printStackTrace();
                    continue;
                }
                break;
            case NOVEL:
                // String.split drops trailing empty fields, so "12,3," yields two parts and the
                // entry is skipped, as is "12,3".
                final String[] posarray = i.mPosition.split(",");
                if( posarray.length != 3 ){continue;}
                // Integer.valueOf rejects surrounding spaces, so "12, 3,450" throws and the entry
                // is skipped.
                try{
                    ex1 = Integer.valueOf( posarray[0] );
                    ex2 = Integer.valueOf( posarray[1] );
                    ex3 = Integer.valueOf( posarray[2] );
                }catch( NumberFormatException e ){
                    e.printStackTrace();
                    continue;
                }
                break;
            case XMDF:
            case EPUB:
                page_ref = i.mPosition;
                break;
            default:
                continue;
            };

            // page_ref stays null for numeric types here, while the bookmark conversion uses a
            // non-null default.
            MGDatabaseManager.ResumePageData rdata = new MGDatabaseManager.ResumePageData( -1, ex1, ex2, ex3, page_ref );
            outList.add( new Pair<String,MGDatabaseManager.ResumePageData>( i.mContentId, rdata ) );
        }
        return outList;
    }

    /**
     * One pair per content in input order, with no skipping, unlike the resume and bookmark lists.
     */
    private List<Pair<String,Integer>> convertBookMarkNumList( List<ContentsInfoJsonData.ContentsInfo> list )
    {
        List<Pair<String,Integer>> outList = new ArrayList<Pair<String,Integer>>( list.size() );
        for( ContentsInfoJsonData.ContentsInfo i : list ){
            outList.add( new Pair<String,Integer>( i.mContentId, Integer.valueOf( i.mBookmarkSuffix ) ) );
        }
        return outList;
    }

    /**
     * One entry per content; each is stamped with the time it is converted, not with the server
     * timestamp.
     */
    private List<MGDatabaseManager.ShelfContentsInfo> convertShelfContentsInfoList(List<ContentsInfoJsonData.ContentsInfo> list)
    {
        List<MGDatabaseManager.ShelfContentsInfo> outList = new ArrayList<MGDatabaseManager.ShelfContentsInfo>(list.size());
        for( ContentsInfoJsonData.ContentsInfo i : list ){
            outList.add( new MGDatabaseManager.ShelfContentsInfo(i.mContentId, i.mLastOpen, i.mFinished, i.mIsChanged, new Date() ) );
        }
        return outList;
    }

    /**
     * Flattens every content's bookmarks into one list. Each bookmark position is parsed by the
     * content's type, using the same rules as the resume position. A bookmark that fails to parse
     * is skipped on its own. A bookmark whose position is null is skipped on its own as well.
     */
    private List<BookMarkListItem> convertBookMarkListItem(List<ContentsInfoJsonData.ContentsInfo> list)
    {
        List<BookMarkListItem> outList = new ArrayList<BookMarkListItem>();
                
        for( ContentsInfoJsonData.ContentsInfo i : list ){
            for( ContentsInfoJsonData.ContentsInfo.BookmarkInfo b : i.mBookmarkList ){
                int ex1 = -1;
                int ex2 = -1;
                int ex3 = -1;
                // Unlike the resume conversion, numeric types get this default page_ref rather
                // than null.
                String page_ref = "";

                if( b.mPosition==null ){continue;}

                // The parse follows the owning content's type, so a NOVEL bookmark needs three
                // comma-separated integers such as "12,3,450".
                switch( i.mType ){
                case MAGAZINE:
                case PDF:
                    try{
                        ex1 = Integer.valueOf( b.mPosition );
                    }catch( NumberFormatException e ){
                        e.printStackTrace();
                        continue;
                    }
                    break;
                case NOVEL:
                    final String[] posarray = b.mPosition.split(",");
                    if( posarray.length != 3 ){continue;}
                    try{
                        ex1 = Integer.valueOf( posarray[0] );
                        ex2 = Integer.valueOf( posarray[1] );
                        ex3 = Integer.valueOf( posarray[2] );
                    }catch( NumberFormatException e ){
                        e.printStackTrace();
                        continue;
                    }
                    break;
                case XMDF:
                case EPUB:
                    page_ref = b.mPosition;
                    break;
                default:
                    continue;
                };

                int pagepos = -1;
                // A label other than UNINITIALIZED_LABEL must be an integer string, such as "85"
                // giving page position 85; unlike the position parse above, no
                // NumberFormatException is caught here.
                if( b.mLabel.equals(UNINITIALIZED_LABEL) ){
                    pagepos = -1;
                }else{
                    pagepos = Integer.valueOf( b.mLabel );
                }
                // The bookmark date is stored as epoch milliseconds.
                BookMarkListItem item = new BookMarkListItem(i.mContentId, pagepos, ex1, ex2, ex3, b.mName, Long.valueOf(b.mDate.getTime()),page_ref);
                outList.add( item );
            }
        }
        return outList;
    }

    private ContentsInfoJsonData generateContentsInfoJsonData()
    {
        // Reads the local database through both managers; doPushSync treats a null result as a
        // read failure.
        ContentsInfoJsonDataGererator generator = new ContentsInfoJsonDataGererator( mDbmgr, mCmgr );
        return generator.generateContentsInfoJsonData();
    }

    /**
     * Sends the JSON synchronously and reports through the listener. On a session timeout it
     * re-authenticates and calls itself again on a new thread, so the listener may fire later on
     * that thread rather than before this method returns.
     */
    private void connectPushContentsInfoData( final String json, final boolean isFirst, final ConnectPushResultListener listener )
    {
        MGConnectionManager.MGResponse res = mContentsInfoSyncConnect.connectPushContentsInfo(mDeviceId,mAccmgr.getAccount(),mAppId,mAppVer,mAccmgr.getPassword(),json,isFirst,mAccmgr.getAccountType());
        if(res==null){
            // A missing response is turned into a system-error response so the switch below sends
            // it to the error branch; httpResCode is -15 here and -1 on the pull side.
            res = new MGConnectionManager.MGResponse();
            res.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR;
            res.httpResCode = -15;
        }
                        
        final int code = MGConnectionManager.getResponseStateByCode(res.code);
        switch( code ){
        // OK and NOUPDATE both let the pull proceed; the server answer is not checked further.
        case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK:
            // OK
            Log.d( "PUBLIS", "ContentsInfoSync#connectPushContentsInfoData() done" );
            listener.onPushResult(true,res);
            break;
        case MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE:
            // NOUPDATE
            Log.d( "PUBLIS", "ContentsInfoSync#connectPushContentsInfoData() no update" );
            listener.onPushResult(true,res);
            break;
        case MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT:
            // The listener is not called on this path; the retry thread is responsible for the
            // eventual result.
            mAccmgr.auth(
                new MGAccountManager.AccountManagerAuthListener()
                {
                    @Override
                    public boolean showErrorDialog(int responseCode, String response)
                    {
                        // Returns false for every code.
                        return false;
                    }

                    @Override
                    public void OnAuth(final boolean result, final int autherrcode, final String httpcode)
                    {
                        // The retry runs on its own low-priority thread, and every later step of
                        // the run, including the pull after a successful push, stays on it.
                        final Thread th = new Thread(
                            new Runnable(){
                                @Override
                                public void run()
                                {
                                    mAuthRetryCount++;

                                    // Either auth result retries while the count is below 3.
                                    // Since the count goes up before the check, the third
                                    // timeout in a row gives up (count 1 and 2 retry, 3 stops).
                                    if( mAuthRetryCount<AUTH_RETRY_COUNT_MAX ){
                                        //OK
                                    }else{
                                        //NG
                                        Log.e( "PUBLIS", "ContentsInfoSync#connectPushContentsInfoData() auth error" );
                                        // The reported code is NEEDUPGRADE only when the auth
                                        // status string matches the upgrade string; every other
                                        // failure is reported as a session timeout, and the state
                                        // constant is stored in httpResCode.
                                        int rescode = MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT;
                                        if( httpcode.equals(MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_NEEDUPGRADE) ){ rescode = MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE; }
                                        MGConnectionManager.MGResponse errres = new MGConnectionManager.MGResponse();
                                        errres.code = httpcode;
                                        errres.httpResCode = rescode;
                                        
                                        // Reset before reporting so that a later run can retry
                                        // again.
                                        mAuthRetryCount = 0;
                                        
                                        listener.onPushResult(false,errres);
                                        return;
                                    }
                                                    
                                    // The retry resends the same JSON and first-push flag captured
                                    // when the push began.
                                    connectPushContentsInfoData(json,isFirst,listener);
                                }
                            }
                        );
                        th.setPriority(Thread.MIN_PRIORITY);
                        th.start();
                    }
                }
            );
        
            // Logged right after auth is requested, so the retry may or may not have started yet.
            Log.e( "PUBLIS", "ContentsInfoSync#connectPushContentsInfoData() session timeout" );
            break;
        default:
            // ERROR
            Log.e( "PUBLIS", "ContentsInfoSync#connectPushContentsInfoData() error code="+code+" res="+res.code );
            listener.onPushResult(false,res);
            break;
        }
    }

    /**
     * Requests changes since the stored sync date and reports through the listener. A parse
     * failure of an OK reply throws on the calling thread; on a session timeout it
     * re-authenticates and repeats itself on a new thread, where the same exceptions become an
     * error result.
     */
    private void connectPullContentsInfoData( final ConnectPullResultListener listener ) throws JSONException, IOException, ParseException
    {
        //do sync
        String lastSyncDate = mDbmgr.getAppData( LAST_SYNC_DATE_DB_KEY );
        // With no stored date, the epoch is sent, so the server returns every record.
        if( lastSyncDate == null ){
            // 最終同期日時がnullなら全取得
            lastSyncDate = DateUtils.getSimpleDataFormatFull().format(new Date(0) );
        }

        //実処理
        MGConnectionManager.MGResponse resp = mContentsInfoSyncConnect.connectPullContentsInfo( mDeviceId, mAccmgr.getAccount(), mAppId, mAppVer, mAccmgr.getPassword(), lastSyncDate,null,mAccmgr.getAccountType() );

        if( resp == null ){
            //error occured.
            resp = new MGConnectionManager.MGResponse();
            resp.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR;
            // Same shape as sendErrorResponseOnPull, so both reach the listener as a network
            // failure.
            resp.httpResCode = -1;
        }

        final int code = MGConnectionManager.getResponseStateByCode(resp.code);
        switch( code ){
        case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK:
            // OK
            Log.d( "PUBLIS", "ContentsInfoSync#connectPullContentsInfoData() done" );
            // The body is parsed before the listener runs, so a malformed body throws out of this
            // method and the listener is not called for it.
            listener.onPullResult(true,resp,ContentsInfoJsonTools.parseContentsInfo(resp.body));
            break;
        case MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE:
            // NOUPDATE
            Log.d( "PUBLIS", "ContentsInfoSync#connectPullContentsInfoData() done no update" );
            // No data is passed, and doSync reports no update without touching the database.
            listener.onPullResult(true,resp,null);
            break;
        case MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT:
            mAccmgr.auth(
                new MGAccountManager.AccountManagerAuthListener()
                {
                    @Override
                    public boolean showErrorDialog(int responseCode, String response) { return false; }

                    @Override
                    public void OnAuth(final boolean result, final int autherrcode, final String httpcode)
                    {
                        final Thread th = new Thread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Same counting as the push path: two retries in a row, and
                                    // the third timeout gives up.
                                    mAuthRetryCount++;
                    
                                    if( mAuthRetryCount < AUTH_RETRY_COUNT_MAX ){
                                        //OK
                                    }else{
                                        //NG
                                        int rescode = MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT;
                                        // As on the push path, only a matching upgrade string
                                        // changes the reported code to NEEDUPGRADE.
                                        if( httpcode.equals(MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_NEEDUPGRADE) ){ rescode = MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE; }
                        
                                        final MGConnectionManager.MGResponse errres = new MGConnectionManager.MGResponse();
                                        errres.code = httpcode;
                                        errres.httpResCode = rescode;
                        
                                        // Cleared before reporting so that the next run starts
                                        // again at zero.
                                        mAuthRetryCount = 0;

                                        Log.e( "PUBLIS", "ContentsInfoSync#connectPullContentsInfoData() auth error" );
                                        listener.onPullResult(false,errres,null);
                                        return;
                                    }
                                    // No caller above can catch these on this thread, so each
                                    // failure is sent to the listener as a system error instead.
                                    try
                                    {
                                        connectPullContentsInfoData(listener);
                                    }
                                    catch (JSONException e)
                                    {
                                        sendErrorResponseOnPull(listener);
                                        e.printStackTrace();
                                    }
                                    catch (IOException e)
                                    {
                                        sendErrorResponseOnPull(listener);
                                        e.printStackTrace();
                                    }
                                    catch (ParseException e)
                                    {
                                        sendErrorResponseOnPull(listener);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        );
                        th.setPriority(Thread.MIN_PRIORITY);
                        th.start();
                    }
                }
            );
        
            Log.e( "PUBLIS", "ContentsInfoSync#connectPullContentsInfoData() session timeout" );
            // Returns without calling the listener; the retry thread delivers the result.
            return;
        default:
            // ERROR
            Log.e( "PUBLIS", "ContentsInfoSync#connectPullContentsInfoData code="+code+" res="+resp.code );
            listener.onPullResult(false,resp,null);
            break;
        }

        return;
    }

    /**
     * Reports a system error as doNext false, which doSync reports as a network failure.
     */
    private void sendErrorResponseOnPull(ConnectPullResultListener listener)
    {
        //error occured.
        final MGConnectionManager.MGResponse errres = new MGConnectionManager.MGResponse();
        errres.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR;
        errres.httpResCode = -1;

        listener.onPullResult(false, errres, null);
    }

    /**
     * Round trip with no network: builds JSON from the database, parses it back and applies it,
     * which writes the real tables and the stored sync date.
     */
    public void syncFunctionTest()
    {
        final String json = doTestJsonGenerator();
        // String.getBytes with no argument uses the platform's default charset.
        final ByteArrayInputStream is = new ByteArrayInputStream(json.getBytes());
        final ContentsInfoJsonData data = doTestJsonParser( is );
        doTestApplyDatabase( data );
    }

    /**
     * Logs the whole generated JSON at debug level.
     */
    private String doTestJsonGenerator()
    {
        final ContentsInfoJsonData data = generateContentsInfoJsonData();
        final String json = ContentsInfoJsonTools.generateContensInfoJsonData(data);
        Log.d( "PUBLIS", "ContentnsInfoSync#doTestJsonGenerator() json= "+ json);
        return json;
    }

    /**
     * Any of the three parse failures is printed and turned into a null result.
     */
    private ContentsInfoJsonData doTestJsonParser( InputStream is )
    {
        try
        {
            Log.d( "PUBLIS", "ContentnsInfoSync#doTestJsonparser() do");
            return ContentsInfoJsonTools.parseContentsInfo(is);
            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same apply path as a real pull, including the cancellation checks and the write of
     * the last-sync date.
     */
    private boolean doTestApplyDatabase( ContentsInfoJsonData data )
    {
        return updateContentsInfoJsonDataToDb( data );
    }
}
