/*
 * Main-shelf sync target that runs only while no account is logged in, gated by the same kind of
 * condition checks as the other sync targets. doSync asks the SyncManager to start a
 * CONTENTSLIST_USER_DEPEND sync and observes it. On SYNC_END the observer unregisters itself and
 * starts a low-priority thread. That thread copies the contents list into the main bookshelf
 * through ShelfUtils and maps the outcome to a SyncTargetBase result for the listener. A
 * successful shelf update sets mIsFirstSuccessed, which stops the startup and resume checks from
 * requesting this sync again until clearData runs.
 */
package com.selletor.ebook.reader.sync.main_shelf;

import android.util.Log;

import com.selletor.ebook.reader.bookshelf.ShelfState;
import com.selletor.ebook.reader.bookshelf.ShelfUtils;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.sync.SyncNotifyData;
import com.selletor.ebook.reader.sync.SyncTargetBase;

import java.util.Observable;
import java.util.Observer;

/**
 * 未ログイン時のメインシェルフを取得クラス<br />
 * 
 */
public class SyncTargetMainShelf implements SyncTargetBase
{


    private static final int SYNC_DELAY_ONSTARTUP = 0;
    private static final int SYNC_DELAY_ONRESUME = 8;

    /**
     * These manager references are plain fields that setManager fills. They must be set before
     * requestSync or any check is called.
     */
    private MGPurchaseContentsManager mCtmgr;
    private MGDatabaseManager mDbmgr;
    private MGAccountManager mAccmgr;
    private SyncManager mSyncmgr;
    /**
     * The worker thread in doSync writes this flag while the need checks read it on other threads,
     * which is why it is volatile.
     */
    private volatile boolean mIsFirstSuccessed = false;
    private NetworkConnection mNetwork;

    private volatile SyncManager.SyncManagerRequestInterface mRequestInterface;

    /**
     * Constructor.
     * 
     */
    public SyncTargetMainShelf()
    {
        // no process
    }

    /*
     * (non-Javadoc)
     * @see com.selletor.ebook.reader.sync.SyncTargetBase#requestSync(com.selletor.
     * ebook.reader.sync.SyncConfig.SyncType,
     * com.selletor.ebook.reader.sync.SyncTargetBase.SyncTargetListener)
     */
    @Override
    public void requestSync(SyncConfig.SyncType type, final SyncTargetListener listener)
    {
        if (!canSyncCondition())
        {
            Log.i("PUBLIS", "SyncTargetMainShelf#checkAndRequestSync() bad condition");
            listener.onFinishResult(Result.RESULT_NG_BAD_CONDITION, null);
            return;
        }

        doSync(listener);
    }

    @Override
    public boolean canSyncCondition()
    {
        boolean ret = false;

        while (true)
        {
            if (ShelfState.isEditMode())
            {
                Log.e("PUBLIS", "SyncTargetMainShelf#checkConditionCanSync() editing book shelf");
                break;
            }

            // Sync is blocked while a CONTENT sync is running, an account is logged in, the
            // contents list is updating, network authentication is in progress, or requests are
            // paused.
            if (mSyncmgr.isSync(SyncConfig.SyncType.CONTENT) || mAccmgr.getAccount() != null || mCtmgr.isContentsListUpdating() || mNetwork.isDoAuth() || mRequestInterface.isPause())
            {
                break;
            }

            ret = true;
            break;
        }
        return ret;
    }

    @Override
    public boolean checkSyncType(SyncConfig.SyncType type)
    {
        return (type == SyncConfig.SyncType.MAIN_SHELF ? true : false);
    }

    @Override
    public boolean checkNeedStartUpSync()
    {
        return mAccmgr.getAccount() == null && !mIsFirstSuccessed;
    }

    @Override
    public boolean checkNeedResumeSync()
    {
        return mAccmgr.getAccount() == null && !mIsFirstSuccessed;
    }

    @Override
    public boolean checkNeedScheduledSync()
    {
        return false;
    }

    @Override
    public int getScheduleDelay()
    {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getMinExecuteIntegval()
    {
        // A minimum interval of 0 places no spacing limit on repeated main-shelf syncs.
        return 0;
    }

    @Override
    public int getStartUpSyncDelay()
    {
        return SYNC_DELAY_ONSTARTUP;
    }

    @Override
    public int getResumeSyncDelay()
    {
        return SYNC_DELAY_ONRESUME;
    }

    @Override
    public void setManager(MGFileManager flmgr, MGPurchaseContentsManager cmgr, MGDatabaseManager dbmgr, MGAccountManager accmgr,
            NetworkConnection network, MGDownloadManager dlmgr, MGDownloadServiceManager dlsmgr, SyncManager syncmgr, String did)
    {
        mAccmgr = accmgr;
        mCtmgr = cmgr;
        mNetwork = network;
        mSyncmgr = syncmgr;
        mDbmgr = dbmgr;
    }

    @Override
    public void setSyncManagerRequestInterface(SyncManager.SyncManagerRequestInterface i)
    {
        mRequestInterface = i;
    }

    @Override
    public boolean clearData()
    {
        mIsFirstSuccessed = false;
        return true;
    }

    private void doSync(final SyncTargetListener listener)
    {

        // The observer is registered together with the sync start request. It stays attached
        // through intermediate notifications and removes itself only at SYNC_END.
        boolean ret = mSyncmgr.requestStartSyncAndAddObserver(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND, new Observer()
        {
            @Override
            public void update(Observable ob, Object o)
            {
                final SyncNotifyData data = (SyncNotifyData)o;
                // States other than SYNC_END are ignored, and the observer stays registered.
                if (data.mState == SyncNotifyData.State.SYNC_END)
                {
                    // Here "this" is the anonymous Observer, so only this request's observer is
                    // removed.
                    mSyncmgr.deleteObserver(this);
                    // we need to execute another thread due to we have not finish #update() yet
                    Thread th = new Thread(new Runnable()
                    {
                        @Override
                        public void run() 
                        {
                            // Both successful list results go on to the shelf update, and the
                            // shelf result decides what the listener receives. For example, a list
                            // result of RESULT_OK_NOUPDATE followed by a shelf result of RESULT_OK
                            // reports RESULT_OK.
                            switch(data.mResult)
                            {
                            case RESULT_OK:
                            case RESULT_OK_NOUPDATE:
                                ShelfUtils.Result result = ShelfUtils.addToMainBookshelfFromContentsList(mCtmgr, mDbmgr);
                                if( result == ShelfUtils.Result.RESULT_OK )
                                {
                                    // The listener is notified before the flag is set. A listener
                                    // that checks the need methods from inside this callback
                                    // therefore still sees the old value.
                                    listener.onFinishResult(SyncTargetBase.Result.RESULT_OK, null);
                                    mIsFirstSuccessed = true;
                                }
                                else if( result == ShelfUtils.Result.RESULT_OK_NOUPDATE)
                                {
                                    listener.onFinishResult(SyncTargetBase.Result.RESULT_OK_NOUPDATE, null);
                                    mIsFirstSuccessed = true;
                                }
                                else
                                {
                                    // A shelf update failure leaves mIsFirstSuccessed unchanged,
                                    // so a later startup or resume check requests the sync again.
                                    listener.onFinishResult(SyncTargetBase.Result.RESULT_NG_WITH_DATABASE, null);
                                }
                        
                                break;
                        
                            // Failure results pass the server response through to the listener;
                            // the success paths pass null.
                            case RESULT_NG_BADCONDITION:
                                listener.onFinishResult(SyncTargetBase.Result.RESULT_NG_BAD_CONDITION, data.mResponse);
                                break;
                        
                            case RESULT_NG_WITH_NETWORK:
                                listener.onFinishResult(SyncTargetBase.Result.RESULT_NG_WITH_NETWORK, data.mResponse);
                                break;
                        
                            default:
                                listener.onFinishResult(SyncTargetBase.Result.RESULT_NG, data.mResponse);
                                break;
                            }
                        }
                    });
                    // Minimum priority keeps the shelf copy from competing with foreground work.
                    th.setPriority(Thread.MIN_PRIORITY);
                    th.start();
                }
            }
        });

        // A false return raises the exception on requestSync's caller thread, and the listener is
        // never notified.
        if (!ret)
        {
            throw new IllegalStateException(
                    "SyncTargetMainShelf#doSync() SyncManager#requestStartSyncAndAddObserver() returned false");
        }
    }
}
