/*
 * Magazine-shelf sync target that the SyncManager drives through the SyncTargetBase callbacks.
 * setManager and setSyncManagerRequestInterface must be called before any check runs, because
 * canSyncCondition and the need checks dereference the injected objects. requestSync gates on
 * canSyncCondition and then runs a SyncMagazine on the calling thread, handing it the stored
 * managers, the device ID and the listener. Scheduled sync is disabled, so only startup and resume
 * requests trigger this target.
 */
package com.selletor.ebook.reader.sync.magazine_set;

import android.util.Log;

import com.selletor.ebook.reader.bookshelf.ShelfState;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncMagazine;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.sync.SyncTargetBase;

/**
 * 未ログイン時の雑誌セット処理クラス<br />
 * 
 */
public class SyncTargetMagazineSet implements SyncTargetBase
{


    /**
     * The startup and resume delays are returned unchanged by the matching getters.
     */
    private static final int SYNC_DELAY_ONSTARTUP = 0;
    private static final int SYNC_DELAY_ONRESUME = 8;
    /**
     * 60 * 1000 = 60000, the minimum execute interval reported by getMinExecuteIntegval.
     */
    private static final int FORCE_EXECUTE_INTERVAL = 60 * 1000;

    /**
     * These fields are volatile because setManager writes them and the checks may read them from a
     * different thread.
     */
    private volatile MGPurchaseContentsManager mCtmgr;
    private volatile MGDatabaseManager mDbmgr;
    private volatile MGAccountManager mAccmgr;
    private volatile boolean mIsFirstSuccessed = false;
    private volatile String mDeviceId;
    private volatile NetworkConnection mNetwork;

    private volatile SyncManager.SyncManagerRequestInterface mRequestInterface;

    /**
     * Constructor.
     * 
     */
    public SyncTargetMagazineSet()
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
        // When the conditions fail, the listener receives RESULT_NG_BAD_CONDITION with a null
        // response and no sync object is created.
        if (!canSyncCondition())
        {
            Log.i("PUBLIS", "SyncTargetMagazineSet#checkAndRequestSync() bad condition");
            listener.onFinishResult(Result.RESULT_NG_BAD_CONDITION, null);
            return;
        }

        // A new SyncMagazine is created per request. run() is called directly rather than started,
        // so requestSync does not return until the sync body has finished on this thread.
        SyncMagazine mMagazineSync = new SyncMagazine();
        mMagazineSync.setManagers(mDbmgr, mCtmgr, mAccmgr, mDeviceId, listener);
        Log.d("SyncDebug","SyncTargetMagazineSet#requestSync start");
        mMagazineSync.run();
    }

    @Override
    public boolean canSyncCondition()
    {
        boolean ret = false;

        // The loop body runs only once, because every path ends in break; it serves as a block
        // that can be left early.
        while (true)
        {
            if (ShelfState.isEditMode())
            {
                Log.e("PUBLIS", "SyncTargetMagazineSet#checkConditionCanSync() editing book shelf");
                break;
            }
            
            // Sync is allowed only when an account exists, the contents list is not updating,
            // network authentication is not in progress, and the request interface is not paused.
            if (mAccmgr.getAccount() == null || mCtmgr.isContentsListUpdating() || mNetwork.isDoAuth() || mRequestInterface.isPause())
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
        return (type == SyncConfig.SyncType.MAGAZINE_SHELF ? true : false);
    }

    @Override
    public boolean checkNeedStartUpSync()
    {
        // This is true only while no account exists and mIsFirstSuccessed is false; clearData
        // resets that flag to false.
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
        // Scheduled sync is never requested, and the Integer.MAX_VALUE delay reinforces that.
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
        return FORCE_EXECUTE_INTERVAL;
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
        // Only five of the nine arguments are kept; the file manager, both download managers and
        // the sync manager are ignored.
        mCtmgr = cmgr;
        mDbmgr = dbmgr;
        mAccmgr = accmgr;
        mNetwork = network;
        mDeviceId = did;
    }

    @Override
    public void setSyncManagerRequestInterface(SyncManager.SyncManagerRequestInterface i)
    {
        mRequestInterface = i;
    }
    @Override
    public boolean clearData()
    {
        // Resetting the flag lets the startup and resume checks report a need again, as long as no
        // account exists.
        mIsFirstSuccessed = false;
        return true;
    }

}
