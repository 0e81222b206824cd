/*
 * Supplies cover bitmaps for list items, preferring a cached image stored under tmp/<content ID>
 * and otherwise showing a loading image while MGTaskManager downloads the cover. getIcon returns
 * true only when a real bitmap ends up set, and false whenever the loading placeholder is shown.
 * Each item's cover-loading flag keeps a second download from being requested. The download
 * callback clears that flag and notifies observers with the content ID, and CoverRecoveryHandler
 * clears it after a delay if the renderer keeps seeing the item offline or still loading.
 */
package com.selletor.ebook.reader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem.BitmapInfo;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem.CoverBitmapRendere;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.MGTaskManager.GetCoverImageListener;

import java.io.File;
import java.io.IOException;

public class CoverRenderer extends CoverBitmapRendere  {
    /** 画像の最大サイズ */
    private static final int IMAGE_MAX_SIZE = 180;
    //-----------------------------------------------------------------------------------
    // Local Variables.
    //-----------------------------------------------------------------------------------
    /** ファイルマネージャ */
    private MGFileManager mFileManager = null;

    /** タスクマネージャ */
    private MGTaskManager mTskmgr = null;

    /** コンテンツマネージャ */
    private MGPurchaseContentsManager mCmgr = null;

    /** Context */
    private Context mContext = null;

    /**
     * Created with the no-argument Handler constructor, so its delayed messages run on the looper
     * of the thread that built the renderer.
     */
    private final CoverRecoveryHandler mHandler;

    public CoverRenderer(Context context, MGFileManager fmgr, MGTaskManager tskmgr, MGPurchaseContentsManager cmgr){
        super();
        mHandler = new CoverRecoveryHandler();
        mContext = context;
        mFileManager = fmgr;
        mTskmgr = tskmgr;
        mCmgr = cmgr;
    }
    @Override
    public boolean getIcon(BitmapInfo item,boolean is_fling_action) {

        // カバーイメージの取得

        //オンライン状態で、かつ、現在カバーをダウンロード中ではない場合
        MGOnlineContentsListItem ite = item.mItem;
        // Both online status and an idle loading flag are required; otherwise the else branch
        // shows the loading image and arms the reset timer.
        if(!MGConnectionManager.getOfflineStatus() &&
                (!ite.isCoverLoading() ) ){

            // A null cover name clears the bitmap, which the check further down replaces with the
            // loading image.
            if(ite.getCoverFileName() == null){
                item.mBitmap = null;
            }else if((-1 == ite.getCoverFileName().indexOf("http://")) &&
                    (-1 == ite.getCoverFileName().indexOf("https://")) ){
                //ローカル画像のパスとして有効な場合
                //fling中はデコードしない
                if (!is_fling_action) {
                    //キャッシュ画像が存在すれば、キャッシュから取得する
                    item.mBitmap = CoverUtils.loadTmpImage(ite.mContentID,mFileManager);

                    //ローカル上にキャッシュ画像が無い場合
                    if(item.mBitmap == null){
                        boolean success = false;
                        byte img_buf[] = null;

                        //画像を取得してみる
                        StringBuilder fname = new StringBuilder(ite.getCoverFileName());
                        fname.append(File.separatorChar).append(ite.getCoverFileName());
                        try {
                            mFileManager.loadStorage(fname.toString());
                            mCmgr.loadLicenseRawFile(ite.mContentID);
                        } catch (IOException e) {
                        }

                        if(success){
                            //キャッシュ画像として保存
                            //ファイル名は、tmp/書籍IDとする
                            StringBuilder tmp_fname = new StringBuilder("tmp");
                            tmp_fname.append(File.separatorChar).append(ite.mContentID);
                            try {
                                mFileManager.copyByteArrayToStorage(img_buf, tmp_fname.toString(),true);
                            } catch (IOException e) {}

                            //RGB_565でデコードする
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // inScaled false keeps the decoded size free of density scaling, and
                            // RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888.
                            options.inScaled = false;
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            item.mBitmap = BitmapFactory.decodeByteArray(img_buf,0,img_buf.length,options);
                        }
                    }
                }
            }else{
                //オンライン上から取得必要
                if (!is_fling_action) {
                    //キャッシュ画像が存在すれば、キャッシュから取得する
                    item.mBitmap = CoverUtils.loadTmpImage(ite.mContentID,mFileManager);
                }
                // During a fling the cache is not read, so a bitmap that is still null here starts
                // a download even while flinging.
                if (item.mBitmap == null) {
                    //ビジー状態に設定
                    item.mBitmap = CoverUtils.getLoadingCoverBitmap(mContext);
                    // Set before the request so later getIcon calls for this item fall into the
                    // offline/loading branch instead of requesting again.
                    ite.setCoverLoading(true);
                    //ダウンロード要求を実行
                    Log.v("PUBLIS", ">>getIcon::start cover loading cid="+ite.mContentID);
                    mTskmgr.requestGetCoverImage(ite.getCoverFileName(),ite.mContentID
                            , new GetCoverImageListener() {
                                @Override
                                public void OnGetCoverImage(String content_id,
                                                            String response) {
                                    //オンライン画像の取得に失敗した場合
                                    if(response == null || response != "000"){
                                        Log.v("PUBLIS", "#### CoverRenderer::result of requestGetCoverImage failed! cid="+content_id+", code="+response);

                                    }
                                    // Runs whether or not the download succeeded: clears the flag,
                                    // notifies observers for this content ID and cancels any
                                    // pending reset timer.
                                    ite.setCoverLoading(false);
                                    notifyCoverBitmapChanged(content_id);
                                    Log.v("PUBLIS", ">>getIcon::end cover loading cid="+ite.mContentID);
                                    //ダウンロード完了
                                    mHandler.kill(CoverRecoveryHandler.RESET_COVER_DOWNLOADING_STATE);
                                }

                            }
                    );
                    // The loading image was just assigned, so false reports that no real cover is
                    // available yet.
                    return false;
                }
            }

            //サムネイル画像が設定されなかった場合、読み込み中画像を表示
            if(item.mBitmap == null){
                item.mBitmap = CoverUtils.getLoadingCoverBitmap(mContext);
                return false;
            }
        }else {//オフライン状態、またはダウンロード中の場合
            //現在カバー画像のダウンロード中の場合、タイマーをセットする
            if (ite.isCoverLoading()) {
                // Arms a 60 000 ms (one minute) reset only if none is pending; the check uses the
                // message code alone, so while one item's timer waits, a second stuck item gets no
                // timer of its own.
                mHandler.requestResetDownloadingState(60000, ite);
            }
            Log.v("PUBLIS", ">>getIcon::skip cover loading cid=" + ite.mContentID);
            item.mBitmap = CoverUtils.getLoadingCoverBitmap(mContext);
            return false;
        }
        return true;
    }

    class CoverRecoveryHandler extends Handler {
        private static final int RESET_COVER_DOWNLOADING_STATE = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESET_COVER_DOWNLOADING_STATE: {
                    // カバー画像ダウンロード中状態解除
                    MGOnlineContentsListItem item = (MGOnlineContentsListItem)msg.obj;
                    Log.e( "PUBLIS" ,
                            "CoverRecoveryHandler::cover downloading timer is expired!! cid=" + item.mContentID);
                    // Clears the flag only if it is still set; a download that finishes first
                    // removes this message through kill.
                    if (item != null && item.isCoverLoading()) {
                        item.setCoverLoading( false );
                    }
                    break;
                }
            }

        }

        /**
         * カバー画像ダウンロード状態解除をリクエストします。
         */
        private void requestResetDownloadingState( int delayed, MGOnlineContentsListItem item ) {
            // hasMessages stops repeated getIcon calls from stacking timers; the first item passed
            // wins.
            if (!hasMessages(RESET_COVER_DOWNLOADING_STATE)) {
                // 遅延メッセージでタイマーを設定
                Message msg = Message.obtain( this, RESET_COVER_DOWNLOADING_STATE, item );
                sendMessageDelayed(msg, delayed);
            }
        }

        /**
         * Removes every pending message with this code, whichever item it carries.
         */
        public void kill(int what) {
            if (hasMessages(what)) {
                removeMessages(what);
            }
        }
    }
    @Override
    public void notifyCoverBitmapChanged(String content_id) {
        //通知
        setChanged();
        notifyObservers(content_id);
    }
}
