/*
 * Loads cached cover images from the tmp directory at reduced size, decides from stored timestamps
 * which downloaded covers are stale, and hands out placeholder bitmaps to show while a cover
 * loads. Cover files live at "tmp/<name>", and deleteOldCoverAsync uses the content ID as that
 * name. Staleness compares each item's current cover timestamp, from MGContentsManager, with the
 * map read from the database. deleteOldCoverAsync removes stale files on a background thread but
 * records nothing, so writeCoverTimeStamp must be called afterwards or the same cover is judged
 * stale again on the next check.
 */
package com.selletor.ebook.reader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/*****************************************************
【新着/ランキング/DL済みコンテンツ一覧】
・カバー画像の読み込み（読み込み中はローカルに持つ代替コンテンツカバーを使用）
・カバー画像の取得と更新機能
 ******************************************************/
public class CoverUtils {
  /**
   * Longest side, in pixels, above which loadTmpImage subsamples the decoded image.
   */
  private static final int IMAGE_MAX_SIZE = 180;

  //カバー画像の読み込み

  //tmpディレクトリにファイルが存在するかのフラグを返す
  public static boolean isExistFile(String file_name, MGFileManager fmgr){
    // Paths are relative to tmp; createCoverFileName builds the same form, so both refer to one
    // file for a given name.
    String img_fname = "tmp" + File.separatorChar + file_name;
    return MGFileManager.existFile(img_fname);
  }

  //tmpディレクトリに保存されたカバー画像を縮小して読み込む
  public static Bitmap loadTmpImage(String fname, MGFileManager fmgr){
    Bitmap bmp = null;
    String img_fname = "tmp" + File.separatorChar + fname;

    if(isExistFile(fname, fmgr)){

      String path = MGFileManager.createFileToPath(img_fname, false);

      //BMP画像が大きすぎる可能性があるので、サイズを取得する
      FileInputStream fis1 = null;
      BitmapFactory.Options opts_info = new BitmapFactory.Options();
      // The first pass only fills outWidth and outHeight, so the real size is known before any
      // pixel memory is allocated.
      opts_info.inJustDecodeBounds = true;

      //BitmapFactory によるスケーリングを無効にする
      opts_info.inScaled = false;

      //サイズ情報の取得
      try {
        fis1 = new FileInputStream(path);
        BitmapFactory.decodeStream(fis1, null, opts_info);
      } catch (FileNotFoundException e){
        e.printStackTrace();
        // A missing file here gives null without attempting the second decode.
        return null;
      } finally {
        try {
          if (fis1 != null) {
            fis1.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      //画像の大きいほうのサイズが  IMAGE_MAX_SIZE  を超えて大きい場合は、縮小する
      int scale = 1;
      if (opts_info.outHeight > IMAGE_MAX_SIZE 
      || opts_info.outWidth > IMAGE_MAX_SIZE ){
        // Picks the power of two nearest to the ratio between the longest side and IMAGE_MAX_SIZE,
        // rounding the exponent to nearest rather than up. For 1000x600, 180/1000 = 0.18,
        // log(0.18)/log(0.5) is about 2.47, which rounds to 2, so the scale is 4 and the decode is
        // 250x150. For 200x100 the exponent is about 0.15 and rounds to 0, so the scale stays 1
        // even though 200 exceeds the limit.
        scale = (int) Math.pow(2, (int)Math.round((Math.log(IMAGE_MAX_SIZE / (double)Math.max(opts_info.outHeight, opts_info.outWidth))
          / Math.log(0.5))));
      }
      //画像のロード(縮小版)
      FileInputStream fis2 = null;

      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inSampleSize = scale;

      //BitmapFactory によるスケーリングを無効にする
      opts.inScaled = false;

      //inPreferredConfig をRGB_565にして，メモリ使用量を削減する
      opts.inPreferredConfig = Bitmap.Config.RGB_565;
      try {
        fis2 = new FileInputStream(path);
        bmp = BitmapFactory.decodeStream(fis2, null, opts);

        // A file that exists but cannot be decoded is deleted, so later calls see it as absent
        // instead of failing again.
        if(bmp == null) {
          MGFileManager.removeFile(img_fname);
          return null;
        }
      } catch (FileNotFoundException e){
        // If the file vanishes between the two passes, bmp stays null and null is returned.
        e.printStackTrace();
      } finally {
        try {
          if (fis2 != null) {
            fis2.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return bmp;
  }

  //ダウンロード済みコンテンツのカバー画像更新チェック用のタイムスタンプのリストを取得する
  public static HashMap<String, Long> getDownloadedCoverTimeStampList(MGDatabaseManager dbmgr){
    // The database manager fills this map in place; keys are content IDs and values are the cover
    // timestamps recorded at download.
    HashMap<String, Long> timeStampList = new HashMap<String, Long>();
    dbmgr.getDownloadedCoverTimeStampList(timeStampList);
    return timeStampList;
  }

  //カバー画像の更新が必要かどうかを返します。
  //ダウンロード済みのタイムスタンプと、現時点のタイムスタンプが異る場合は更新が必要だと判断します。
  public static boolean isNecessaryToUpdateCover(String contentId, HashMap<String, Long> timeStampList){
    boolean needCoverUpdate = false;
    // An ID not found in the contents list never needs an update.
    MGOnlineContentsListItem listItem = MGContentsManager.getContentsListItemByContentID(contentId);

    if(listItem != null) {
      long coverTimeStamp = listItem.getCoverTimeStamp();
      // A timestamp of 0 is treated as unknown, so the cover is left alone.
      if (coverTimeStamp != 0) {
        //ダウンロード済みのカバー画像のタイムスタンプを取得
        Long lastCoverTimeStamp = timeStampList.get(contentId);
        if (lastCoverTimeStamp == null) {
          //ダウンロード済みのタイムスタンプが無ければ、ダウンロード済みのカバー画像がない事を意味しているので更新可能とする
          needCoverUpdate = true;
        } else {
          //現在のタイムスタンプとダウンロード済みのタイムスタンプが異なれば、更新が必要とする
          if (coverTimeStamp != lastCoverTimeStamp.longValue()) {
            needCoverUpdate = true;
          }
        }
      }
    }

    return needCoverUpdate;
  }

  //ダウンロード済みのカバー画像のタイムスタンプを設定
  public static void writeCoverTimeStamp(String contentId, MGDatabaseManager dbmgr){
    MGOnlineContentsListItem listItem = MGContentsManager.getContentsListItemByContentID(contentId);
    if(listItem != null) {
      long coverTimeStamp = listItem.getCoverTimeStamp();
      // Zero is not stored, matching isNecessaryToUpdateCover, which ignores items whose timestamp
      // is 0.
      if (coverTimeStamp != 0) {
        dbmgr.setDownloadedCoverTimeStamp(contentId, coverTimeStamp);
      }
    }
  }


  //カバー画像が更新されていた場合に、ダウンロード済みの1つ前のカバー画像を削除する
  public static AsyncTask<Void, Void, Void> deleteOldCoverAsync(final ArrayList<String> cidList, final MGDatabaseManager dbmgr, final DeleteCoverListener listener){
    // Filled on the background thread and read in onPostExecute on the UI thread; AsyncTask orders
    // the two, so no locking is needed.
    final ArrayList<String> deletedCoverCidList = new ArrayList<String>();

    AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>(){

      @Override
      protected Void doInBackground(Void... arg0) {
        //スレッドの優先順位を下げる
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        //ダウンロード済みコンテンツのカバー画像更新チェック用のタイムスタンプのリストを取得
        HashMap<String, Long> timeStampList = getDownloadedCoverTimeStampList(dbmgr);

        //コンテンツをループして、ダウンロードしたカバー画像の更新チェック(更新されていれば、ダウンロード済みの1つ前のカバー画像を削除)
        for (String cid : cidList) {
          // Checked before each item, so cancel() stops the loop between deletions; a cancelled
          // task runs onCancelled instead of onPostExecute, so the listener is not called.
          if (isCancelled()) {
            break;
          }

          //更新可能性があれば、削除
          if(isNecessaryToUpdateCover(cid, timeStampList)) {
            // The ID is listed on the timestamp check alone; the outcome of removeFile is not
            // examined.
            deletedCoverCidList.add(cid);
            MGFileManager.removeFile(createCoverFileName(cid));
          }
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        //削除した書籍一覧を返す。
        if(listener != null) {
          listener.onDeletedCover(deletedCoverCidList);
        }
      }
    };

    asyncTask.execute();

    return asyncTask;
  }

  //ダウンロード済みのカバー画像のタイムスタンプのリストを全て削除
  public static void clearDownloadedCoverTimeStamp(MGDatabaseManager dmgr){
    // Afterwards every listed cover with a non-zero timestamp reads as needing an update, because
    // no stored timestamp remains.
    dmgr.clearDownloadedCoverTimeStamp();
  }


  //古いカバー画像の削除後に呼び出されるコールバック
  public interface DeleteCoverListener {
    /**
     * Called on the UI thread with the removed IDs in cidList order; the list is empty if none
     * were stale.
     */
    public void onDeletedCover(ArrayList<String> cidList);
  }


  //紐づくcontentIdからカバーファイル名を生成
  private static String createCoverFileName(final String contentId){
    return "tmp" + File.separatorChar + contentId;
  }


  //以下は、読み込み中に表示する代替カバー画像用のコード
  private static WeakReference<Bitmap> mLoadingBitmap;
  private static WeakReference<Bitmap> mRecommendLoadingBitmap;

  private static Bitmap createBitmap(final Context context, final int resource_id) {
    //inPreferredConfig をRGB_565にして，メモリ使用量を削減する
    BitmapFactory.Options imageOpts = new BitmapFactory.Options();
    imageOpts.inScaled = false;
    imageOpts.inPreferredConfig = Bitmap.Config.RGB_565;
    return BitmapFactory.decodeResource(context.getResources(),
      resource_id, imageOpts);
  }

  /**
   * 本読み込み中カバー画像のBitmapを返す。
   */
  public static Bitmap getLoadingCoverBitmap(Context context) {
    Bitmap ret = null;
    // Rebuilt when never created, cleared by the collector, or recycled by a caller; the returned
    // strong reference keeps it alive while in use.
    if(mLoadingBitmap == null
    || mLoadingBitmap.get() == null
    || mLoadingBitmap.get().isRecycled()) {
      mLoadingBitmap = new WeakReference<Bitmap>(
        createBitmap(context, R.drawable.self_loadingcover));
    }
    // Null if decodeResource could not decode the resource.
    ret = mLoadingBitmap.get();
    return ret;
  }

  /**
   * おすすめ作品一覧(recommend_browse)の読み込み中カバー画像 (Bitmap)
   */
  public static Bitmap getRecommendLoadingCoverBitmap(Context context) {
    Bitmap ret = null;
    if(mRecommendLoadingBitmap == null
    || mRecommendLoadingBitmap.get() == null
    || mRecommendLoadingBitmap.get().isRecycled()) {
      mRecommendLoadingBitmap = new WeakReference<Bitmap>(
        createBitmap(context, R.drawable.recommend_loading_cover));
    }
    ret = mRecommendLoadingBitmap.get();
    return ret;
  }
}
