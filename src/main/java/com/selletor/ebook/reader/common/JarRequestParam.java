/*
 * Holds one download request in one of two forms: a single file (type 1), whose name and size are
 * given up front, or a batch (type 2), whose file list arrives as a compressed, serialized
 * ArrayList of MGDLFileItem. For a batch, the caller runs calcAndSetDownloadFile to pick the next
 * position not yet downloaded and load its name and size into file_name and file_size, then runs
 * doneDownload when that file completes, which records the position the next pick continues from.
 * requestSetReverceDownload makes the walk run from the last position toward the first, and
 * setRequestChangeFile makes the next pick jump to a named file. While setDownloading(true) is in
 * effect the decompressed list is cached, and setting it to false drops the cache.
 */
package com.selletor.ebook.reader.common;

import android.util.Log;

import com.talbeza.android.util.CompressUtils;
import com.selletor.ebook.reader.common.MGContentsManager.MGDLFileItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;

class JarRequestParam {
    private boolean mIsReverse = false;
    /**
     * Index of the file now being fetched: -1 for a batch until the first pick, 0 for a single
     * file.
     */
    private int mCurrentDownloadPos = -1;
    /**
     * Starts at -1 and each batch doneDownload adds one, so after three completions it reads 2.
     */
    private int mDownloadedCount = -1;
    /**
     * The next pick starts one step past this value: -1 makes a forward walk begin at 0, and
     * mFileListSize makes a reverse walk begin at the last index.
     */
    private int mLastDownloadPos = -1;
    private String mRequestChangeFile = null;
    /**
     * Holds the deserialized list only while mDownloading is true; null otherwise.
     */
    private ArrayList<MGDLFileItem> mFileListCache;
    int last_progress = 0;
    /**
     * volatile so that a write from one thread is visible to reads from another without locking.
     */
    private volatile boolean mCanceling = false;
    private volatile boolean mIsNecessaryNotifyNotification = true;
    volatile boolean mAlreadyInfoDownloaded = false;
    volatile boolean mDownloading = false;
    final String url_prefix;
    volatile String file_name;
    volatile long file_size;
    final String content_id;
    final String title;
    final int notify_id;// イベント通知に利用する任意のID
    final int type; // JarRequestParamで使用するフィールドが種別ごとに異なるため、どのフィールドを参照するのか見極めるために用いる (1:個別, 2:一括)
    final String last_mod;
    final boolean mUseRetry;
    volatile boolean mInterrupt;
    final int mReqType;
    final int mDownloadedFileNum;//追加分ダウンロード済みの本数

    private final byte[] file_list; // MGDLFileItemのリストをシリアライズして圧縮したデータ
    /**
     * Taken from the caller rather than measured from file_list; the position search uses it as
     * the upper bound.
     */
    private final int mFileListSize;
    /**
     * Searched linearly by checkDownloaded, so each lookup grows with the number of completed
     * files.
     */
    private final ArrayList<Integer> mDownloadedPosList; // ダウンロード済みの位置のリスト
    private final MGFileManager mFlmgr;

    /**
     * 個別処理
     */
    JarRequestParam(
            String in_url_prefix,
            String in_fname,
            long in_size,
            String in_content_id,
            String in_last_mod,
            String in_title,
            int in_notify_id,
            boolean useRetry,
            boolean interruput,
            int requestType) {
        url_prefix = in_url_prefix;
        file_name = in_fname;
        file_size = in_size;
        content_id = in_content_id;
        title = in_title;
        notify_id = in_notify_id;
        type = 1;
        last_mod = in_last_mod;
        mUseRetry = useRetry;
        mInterrupt = interruput;
        mReqType = requestType;
        mDownloadedFileNum = 0;
        // 未使用
        mCurrentDownloadPos = 0;
        // Batch-only fields stay null or zero; calcAndSetDownloadFile and doneDownload check type
        // first, and getFileList returns null when file_list is null.
        file_list = null;
        mFileListSize = 0;
        mDownloadedPosList = null;
        mFlmgr = null;
    }

    /**
     * 一括処理
     */
    JarRequestParam(
            String in_url_prefix,
            byte[] in_list,
            int in_list_size,
            String in_content_id,
            String in_last_mod,
            String in_title,
            int in_notify_id,
            boolean useRetry,
            boolean interruput,
            int in_downloaded_num,
            int requestType,
            MGFileManager flmgr) {
        url_prefix = in_url_prefix;
        file_list = in_list;
        mFileListSize = in_list_size;
        content_id = in_content_id;
        title = in_title;
        notify_id = in_notify_id;
        type = 2;
        last_mod = in_last_mod;
        mUseRetry = useRetry;
        mInterrupt = interruput;
        mDownloadedFileNum = in_downloaded_num;
        mReqType = requestType;
        // file_name and file_size stay null and 0 until calcAndSetDownloadFile picks the first
        // position.
        mCurrentDownloadPos = -1;
        mDownloadedPosList = new ArrayList<Integer>();
        mFlmgr = flmgr;
    }

    boolean isFileListEmpty() {
        // Uses the caller-supplied size, so no decompression is needed.
        return mFileListSize == 0;
    }

    int getFileListSize() {
        return mFileListSize;
    }

    /**
     * 圧縮されたファイルリストを展開して返す。
     * ダウンロード中は展開結果をキャッシュする。
     */
    synchronized ArrayList<MGDLFileItem> getFileList() {
        // lazy load
        if (mFileListCache != null) {
            return mFileListCache;
        } else if (file_list == null) {
            return null;
        }
        // Without the cache every call decompresses and deserializes the whole list again; the
        // requested-file scan in calcAndSetDownloadFile calls this once per entry, which is why
        // the cache matters while downloading.
        byte[] decomped = CompressUtils.decompress(file_list);
        ByteArrayInputStream bis = new ByteArrayInputStream(decomped);
        ObjectInputStream ois = null;

        try {
            ois = new ObjectInputStream(bis);
            @SuppressWarnings("unchecked")
            ArrayList<MGDLFileItem> readList = (ArrayList<MGDLFileItem>) ois.readObject();

            // mDownloadingがtrueの間はキャッシュする
            if (mDownloading) {
                mFileListCache = readList;
            }

            return readList;
        } catch (OptionalDataException e) {
            e.printStackTrace();
            return new ArrayList<MGDLFileItem>();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return new ArrayList<MGDLFileItem>();
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<MGDLFileItem>();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    synchronized void setDownloading(boolean downloading) {
        Log.d("PUBLIS", "MGDownloadService$JarRequestParam#setDownloading() downloading=" + downloading + " call from=" + Thread.currentThread().getStackTrace()[3]);
        mDownloading = downloading;
        // キャッシュクリア
        if (!mDownloading) {
            mFileListCache = null;
        }
    }

    void setCanceling() {
        mCanceling = true;
    }

    boolean isCanceling() {
        return mCanceling;
    }

    void cancelNotifyNotification() {
        mIsNecessaryNotifyNotification = false;
    }

    boolean isNecessaryNotifyNotification() {
        return mIsNecessaryNotifyNotification;
    }

    /**
     * パラメータ
     * @param file
     *      変更対象のファイル名
     */
    synchronized void setRequestChangeFile(String file) {
        // Read and cleared by the next calcAndSetDownloadFile.
        mRequestChangeFile = file;
    }

    private boolean checkDownloaded(int pos) {
        return mDownloadedPosList.contains(pos);
    }

    /**
     * 次にダウンロードすべきファイルを決定し、file_*情報をセットします。
     * 右開き作品では後の位置から前の位置を指すように変更しています。
     */
    synchronized void calcAndSetDownloadFile() {
        // A single-file request already has file_name and file_size, so nothing is picked.
        if (1 != type) {
            // 再開時の優先区画変更チェック
            String fname = mRequestChangeFile;
            if (fname != null) {
                // 変更対象のポジションを取得
                int requestPos = -1;
                // The loop does not stop at a match, so if names repeat the last matching index
                // wins.
                for (int i = 0; i < mFileListSize; i++) {
                    MGDLFileItem item = getFileList().get(i);
                    if (item.file_name.equals(fname)) {
                        requestPos = i;
                    }
                }
                if (requestPos != -1) {
                    // Puts the last position one step before the requested index in the walk
                    // direction, so the step below lands on it: index 4 forward gives 3, reverse
                    // gives 5, and both then give pos 4.
                    mLastDownloadPos = mIsReverse ? requestPos + 1 : requestPos - 1;
                }
                // 参照したものはnullクリアする
                mRequestChangeFile = null;
            }

            // 直前にダウンロードした位置を元に次の位置を計算しています。
            int pos = mLastDownloadPos + (mIsReverse ? -1 : 1);
            // Example: going forward after finishing index 2 gives pos 3; going in reverse from
            // mFileListSize 10 gives pos 9.
            int newPos;
            if (!mIsReverse) {
                // ダウンロード状況を見ながら位置を決定します。
                newPos = calcPosToInc(pos);
            } else {
                // ダウンロード状況を見ながら位置を決定します。
                newPos = calcPosToDec(pos);
            }

            // When nothing is left in the walk direction, search the other way from one step
            // before the start: forward pos 7 with 7 onward all done scans 6, 5 and so on down to
            // 0.
            if (newPos == -1) {
                if (!mIsReverse) {
                    // 前の位置からリバースで計算
                    newPos = calcPosToDec(pos - 1);
                } else {
                    // 前の位置から通常の計算
                    newPos = calcPosToInc(pos + 1);
                }
            }

            // 通常はいずれかの計算で決定するはずだが、決定できなければ異常と判断
            if (newPos == -1) {
                // Happens only when every index is already downloaded or the list is empty: size 0
                // gives -1 in both directions.
                throw new IllegalStateException("MGDownloadService$JarRequestParam$calcAndSetDownloadFile() error");
            }

            mCurrentDownloadPos = newPos;
            Log.d("PUBLIS", "calcDownloadFile() fix pos="+newPos);
            //Download info setting
            MGDLFileItem item = getFileList().get(newPos);
            file_name = item.file_name;
            file_size = item.size;
        }
    }

    /**
     * Returns the first index at or after pos that is not downloaded, or -1 if the scan reaches
     * mFileListSize.
     */
    private int calcPosToInc(int pos) {
        // posから前方向にダウンロード済みでない位置を検索します。
        int newPos = pos;
        while(newPos < mFileListSize) {
            if (!checkDownloaded(newPos)) {
                // 未ダウンロードの位置を見つけた
                break;
            }
            newPos++;
        }
        if (newPos >= mFileListSize) {
            // 位置が見つからなければ-1
            newPos = -1;
        }
        return newPos;
    }

    /**
     * Returns the last index at or before pos that is not downloaded, or -1 if the scan goes below
     * 0.
     */
    private int calcPosToDec(int pos) {
        // posから後ろ方向にダウンロード済みでない位置を検索します。
        int newPos = pos;
        while(newPos >= 0) {
            if (!checkDownloaded(newPos)) {
                // 未ダウンロードの位置を見つけた
                break;
            }
            newPos--;
        }
        if (newPos < 0) {
            // 位置が見つからなければ-1
            newPos = -1;
        }
        return newPos;
    }

    synchronized int getDowloadedCount() {
        return mDownloadedCount;
    }

    /**
     * ダウンロード完了時に、現在のポジションおよびダウンロード済み位置情報を更新する
     */
    synchronized void doneDownload() {
        // Single-file requests leave the count at -1 and the positions unchanged.
        if (type != 1) {
            // ダウンロード位置を記録
            mDownloadedPosList.add(mCurrentDownloadPos);
            mLastDownloadPos = mCurrentDownloadPos;
            mDownloadedCount++;
        }
    }

    /**
     * 右開きダウンロード要求
     * 右開き作品の場合、後ろの位置から順にダウンロードするように設定します。
     */
    synchronized void requestSetReverceDownload() {
        // Only the first ContentsInfo for content_id is checked, and the walk is reversed only
        // when its mContentFormat and mScrollMode are both 1; once reversed, it is not switched
        // back.
        if (!mIsReverse) {
            ArrayList<ContentsInfo> infoList = MGContentsManager.loadContentsInfo(content_id);
            if (!infoList.isEmpty()) {
                ContentsInfo info = infoList.get(0);
                if (info.mContentFormat == 1 && info.mScrollMode == 1) {
                    mIsReverse = true;
                    // Resets the start point to the end whatever progress came before; indices
                    // already downloaded are still skipped by checkDownloaded.
                    mLastDownloadPos = mFileListSize;
                }
            }
        }
    }
}
