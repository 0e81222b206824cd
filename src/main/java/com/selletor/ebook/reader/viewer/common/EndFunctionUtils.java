/*
 * Reads a content's encrypted top or end layer file, verifies and decrypts it, and parses it into
 * start-page or end-page dialog info. The end-page info is also used to find the next content to
 * read. getJsonArray builds the file path, runs the checksum through ContentCheckUtilForViewer and
 * decrypts with the stored license and device id. getJsonItemEnd and getJsonItemTop parse that
 * result through MGLayerView. prepareNextContent runs one background task at a time, which either
 * takes the next id from the end-page info or falls back to the superclass lookup. The result is
 * stored in mIsPrepareFinished and mNextContentId and reported to the caller's listener.
 */
package com.selletor.ebook.reader.viewer.common;

import android.app.Activity;
import android.content.Context;

import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGNativeManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.viewer.common.ContentCheckUtil.ContentCheckUtilForViewer;
import com.selletor.ebook.reader.viewer.common.EndFunction.EndFunctionDlgInfo;
import com.selletor.ebook.reader.viewer.common.EndFunction.EnqueteDlgInfo;
import com.selletor.ebook.reader.viewer.magazine.MGLayerView;
import com.selletor.ebook.reader.viewer.magazine.MGLayerView.MGLayerItem;
import com.selletor.ebook.reader.viewer.magazine.MGLayerView.PrepareNextContentTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class EndFunctionUtils {

    private static final String LOGTAG = "EndFunctionUtils:";

    /**
     * Page-kind values passed to MGLayerView.parseLayerJson: FIRST_PAGE for the top layer file and
     * END_PAGE for the end layer file.
     */
    private static final int FIRST_PAGE = 0;
    private static final int END_PAGE = 1;

    private final String mContentId;
    private final MGPurchaseContentsManager mCmgr;
    private final MGDatabaseManager dbmgr;
    private final MGFileManager mFlmgr;
    private final ContentCheckUtilForViewer mContentCheckUtilForViewer;
    private final String mDeviceId;
    private final Activity mActivity;

    /**
     * Non-null while a preparation task is pending. prepareNextContent refuses to start another
     * one until the result callback clears it.
     */
    private PrepareNextContentTask mPrepareNextContentTask = null;

    /**
     * Set once a preparation result is handled, and never set back to false afterwards.
     */
    private boolean mIsPrepareFinished = false;
    private String mNextContentId = null;

    public EndFunctionUtils(Activity activity, String contentId, MGPurchaseContentsManager contentsManager,
            MGDatabaseManager databaseManager, MGFileManager fileManager,
            String deviceId, ContentCheckUtilForViewer contentCheckUtilForViewer) {
        this.mActivity = activity;
        this.mContentId = contentId;
        this.mCmgr = contentsManager;
        this.dbmgr = databaseManager;
        this.mFlmgr = fileManager;
        this.mDeviceId = deviceId;
        this.mContentCheckUtilForViewer = contentCheckUtilForViewer;
    }

/**
 * json暗号化ファイルをデコードしてjsonArrayを取得する.
 *
 * @param isTop 先頭ページ用なら true、最終ページ用なら false.
 * @return 取得したjsonArray.
 */
    private byte[] getJsonArray(boolean isTop){
        String contentpath;
        byte[] jsonBuf = null;
        // String.getBytes() without a charset uses the platform default encoding, so the key bytes
        // depend on that encoding for non-ASCII ids.
        byte[] deviceId = mDeviceId.getBytes();

        byte[] license = mCmgr.loadLicenseRawFile(mContentId);

        String posStr;
        // The flag picks the file name: false gives <id>/<id>_end_layer.enc and true gives
        // <id>/<id>_top_layer.enc.
        if( isTop == false){
            posStr = new String("end");
        } else {
            posStr = new String("top");
        }

        contentpath = mFlmgr.createFileToPath(mContentId + File.separatorChar + mContentId + "_" + posStr + "_layer" + ".enc", false);
        if (!mFlmgr.existFile(contentpath)){
            // Fallback name with .json before .enc, for example <id>/<id>_top_layer.json.enc. If
            // neither file exists, null is returned and no dialog is shown.
            contentpath = mFlmgr.createFileToPath(mContentId + File.separatorChar + mContentId + "_" + posStr + "_layer" + ".json" + ".enc", false);
            if (!mFlmgr.existFile(contentpath)){
                return jsonBuf;
            }
        }

        boolean checkSumRet = false;
        try {
            // A failed checksum also queues the dishonest-content error dialog. An IOException is
            // logged and treated as a failed check, which leaves jsonBuf null.
            checkSumRet = mContentCheckUtilForViewer.checkSumWithError(contentpath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if( checkSumRet ){
            try {
                jsonBuf = mFlmgr.loadStorage(contentpath);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            // Decryption uses the raw license file and the device id bytes. It is reached only
            // when the checksum passed and the file was read.
            jsonBuf = MGNativeManager.DecryptContentData(jsonBuf, license, deviceId);
        }

        return jsonBuf;
    }

    public boolean getJsonItemEnd(EndFunctionDlgInfo nextDlgInfo, EnqueteDlgInfo enqueteDlgInfo){
        // A null result here covers a missing file, a failed checksum and a read failure alike.
        byte[] json = getJsonArray(false);
        if( json == null ){
            return false;
        }

        ArrayList<MGLayerItem> plist = null;
        try {
            plist = MGLayerView.parseLayerJson(json, END_PAGE ,true);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // Fills nextDlgInfo and enqueteDlgInfo in place and returns MGLayerView's boolean
        // unchanged.
        return MGLayerView.generateEndPageInfo(plist, nextDlgInfo, enqueteDlgInfo);
    }

    public boolean getJsonItemTop(EnqueteDlgInfo enqInfo){
        byte[] json = getJsonArray(true);
        if( json == null ){
            return false;
        }

        ArrayList<MGLayerItem> plist = null;
        try {
            plist = MGLayerView.parseLayerJson(json, FIRST_PAGE ,true);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return MGLayerView.generateStartPageInfo(plist, enqInfo);
    }

    public boolean prepareNextContent(final OnPrepareFinishedListener listener) {
        // Returns false without queuing anything while an earlier task is still pending.
        if (null != mPrepareNextContentTask) {
            return false;
        }

        final String deviceID = mDeviceId;
        final String contentID = mContentId;

        mPrepareNextContentTask = new CheckAndPrepareNextContentTask(mActivity,
                mCmgr, dbmgr, deviceID,
                new PrepareNextContentTask.OnResultListener() {
                    @Override
                    public void onResult(int result, final String nextContentID) {
                        boolean isSuccess = true;
                        // While the activity is finishing, the result is dropped: no field changes
                        // and the listener is not called.
                        if (!mActivity.isFinishing()) {
                            // A result of 0 means success. The id is stored only if the purchase
                            // contents list knows it; otherwise mNextContentId keeps its earlier
                            // value.
                            if (result == 0) { // SUCCESS
                                MGOnlineContentsListItem item = mCmgr
                                        .getContentsListItemByContentID(nextContentID);
                                if (item != null) {
                                    mNextContentId = nextContentID;
                                }
                            } else {
                                // Any non-zero result stores an empty string and reports failure.
                                mNextContentId = "";
                                isSuccess = false;
                            }
                            // Clearing the task reference here lets a later prepareNextContent
                            // call start a new task.
                            mIsPrepareFinished = true;
                            mPrepareNextContentTask = null;
                            listener.onPrepareFinished(EndFunctionUtils.this, isSuccess, mNextContentId);
                        }
                    }
                });
        // The current content id is the only parameter given to doInBackground, and it is also
        // passed on to the superclass lookup.
        mPrepareNextContentTask.execute(contentID);

        return true;
    }

    public boolean isPrepareFinished(){
        return mIsPrepareFinished;
    }

    public String getNextContentId(){
        return mNextContentId;
    }

    /**
     * Runs getJsonItemEnd, including its checksum, on the AsyncTask worker thread. A failed check
     * still reaches the screen through the checker's handler.
     */
    private class CheckAndPrepareNextContentTask extends PrepareNextContentTask {

        public CheckAndPrepareNextContentTask(Context context,
                MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager,
                String deviceId, OnResultListener listener) {
                super(context, purchaseContentsManager, databaseManager, deviceId, listener);
        }

        @Override
        protected Long doInBackground(String... params) {
            // 次巻IDの取得
            EndFunctionDlgInfo nextDlgInfo = new EndFunctionDlgInfo();
            EnqueteDlgInfo enqueteDlgInfo = new EnqueteDlgInfo();

            // Returns -1 when the end layer file is missing, fails verification or cannot be
            // parsed.
            if( false == getJsonItemEnd(nextDlgInfo, enqueteDlgInfo) ){
                mNextContentId = null;
                return (long) -1;
            }

            // The end-page next id leads to three cases. Any value other than "next" in any letter
            // case, such as "ABC01", is used directly with result 0. Null gives -1. "next", "Next"
            // or "NEXT" hands over to the superclass lookup.
            String nextID = nextDlgInfo.mNextContentId;
            if (nextID == null || !nextID.toLowerCase().equals("next")) {
                if( nextID != null && !nextID.toLowerCase().equals("next") ){
                    //present
                    mNextContentId = nextDlgInfo.mNextContentId;
                    return (long) 0;
                }else{
                    //empty
                    mNextContentId = null;
                    return (long) -1;
                }
            } else {
                //original
                return super.doInBackground(params);
            }
        }
    };

    /**
     * Called from the result callback with this instance, the success flag and the stored next id,
     * which may be null or empty.
     */
    public interface OnPrepareFinishedListener {
        void onPrepareFinished(EndFunctionUtils self, boolean isSuccess, String nextContentId);
    }
}
