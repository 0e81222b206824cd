/*
 * Shows a bottom-anchored dialog holding a Gallery of page thumbnails; tapping an item sends the
 * viewer to that page and dismisses the dialog. Each Gallery item shows one or two pages,
 * depending on the landscape-scroll preference and the native display mode. A thumbnail that is
 * not cached yet shows a scaled loading image and queues a request to a low-priority background
 * thread. That thread decrypts and downsamples the page into a bounded cache, then asks a Handler
 * to refresh the adapter once its queue is empty. In streaming mode an observer on the activity
 * triggers the same refresh, and onStop stops the thread, drops pending messages and clears the
 * cache.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.talbeza.android.util.BitmapUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.WindowUtil;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGNativeManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ページジャンプ用ダイアログ.
 */
public class PageSwitcherDialog extends Dialog implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {

    /**
     * Viewer activity that supplies the GL view (display mode, page jumps), content and page
     * managers, preferences and the streaming observable; mContext below is the same object typed
     * as Context.
     */
    private final MGViewerActivity mAct;
    private final Context mContext;
    // サムネイル画像の最大サイズ
    private final int IMAGE_MAX_SIZE;
    // スクロール動作判定の待ち時間(msec)
    private static final int MOTION_DETECT_TIME = 450;

    // Gallery本体
    private Gallery mGallery;
    // Galleryに表示する一つ一つの要素たち
    private GalleryBitmapAdapter mGbAdapter;

    // 画像取得指示用Handler
    private final int MSG_REQUEST_NOTIFY_DATA_CHANGE = 1;
    /**
     * A resize message forces an adapter refresh even while loads are pending, and it also
     * reselects the Gallery item and resizes the dialog.
     */
    private final int MSG_REQUEST_NOTIFY_RESIZE = 2;
    /**
     * Created while the dialog is constructed, so its messages and the motion-flag runnable run on
     * that thread's looper; the loader thread and observer only post to it.
     */
    private final PageSwicherHandler mHandlerLoadFile = new PageSwicherHandler();

    /**
     * Runs adapter refreshes on the Handler's thread, so the loader thread never touches the
     * Gallery's adapter callbacks directly.
     */
    private class PageSwicherHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                case MSG_REQUEST_NOTIFY_DATA_CHANGE:
                    // Unforced refresh: if the loader queue has refilled since the request was
                    // posted, it is skipped and a later request does the work.
                    mGbAdapter.notifyDataSetChanged(false);
                    break;
                case MSG_REQUEST_NOTIFY_RESIZE:
                    // The selection is captured before the forced refresh so it can be mapped into
                    // the new item layout afterwards.
                    mBeforeResizePos = mGallery.getSelectedItemPosition();
                    mGbAdapter.notifyDataSetChanged(true);
                    Log.d("PUBLIS", "PageSwicherDialog onChildViewRemoved : mBeforResizePos = " + Integer.toString(mBeforeResizePos));

                    // Position mapping traced: with a display mode other than 0, position 7
                    // becomes 3; with mode 0, position 3 becomes 6 and position 0 becomes 1. In
                    // landscape scroll the selection is left as the refresh left it.
                    if (!mIsLandscapeScroll) {
                        if (mAct.mGLView.nativeGetDisplayMode() != 0) {
                            mGallery.setSelection(mBeforeResizePos / 2, false);
                        } else {
                            int select = 0;

                            if (mBeforeResizePos == 0) {
                                select = 1;
                            } else {
                                select = mBeforeResizePos * 2;
                            }

                            mGallery.setSelection(select, false);
                        }
                    }

                    // The dialog width is re-derived from the current display width, which changes
                    // on rotation.
                    setDialogSize();
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Removes every queued message with this code; messages already being handled are
         * unaffected.
         */
        public void kill(int what) {
            if (hasMessages(what)) {
                removeMessages(what);
            }
        }

        public void killall() {
            kill(MSG_REQUEST_NOTIFY_DATA_CHANGE);
            kill(MSG_REQUEST_NOTIFY_RESIZE);
        }

        /**
         * Drops any still-pending message of the same code before sending, so repeated requests do
         * not each queue a separate refresh.
         */
        public void request(int what) {
            kill(what);
            Message msg = new Message();
            msg.what = what;
            sendMessage(msg);
        }
    }
    /**
     * Only non-null while a streaming observer is registered; onPause clears it, and onStop leaves
     * it set but unregisters it.
     */
    private DataSetObserver mObserver = null;

    // 回転・解像度変更の前にGalleryで選択していた時のpos
    private int mBeforeResizePos = -1;

    /**
     * コンストラクタ
     * @param context このダイアログを使用するActivity
     */
    public PageSwitcherDialog(final MGViewerActivity context, int theme) {
        super(context, theme);
        mAct = context;
        mContext = context;
        // Target thumbnail edge in pixels; the loader and the placeholder both pick a power-of-two
        // downsample that brings the longer edge near this value.
        IMAGE_MAX_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.page_switcher_image_height);

        // ダイアログをActivityに登録する
        MGDialogManager.registDialog(this, context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全画面表示
        WindowUtil.setFullScreen(getWindow(), true);

        // デフォルト描画をなし、に変更（描画実行者側ですべて変更する）
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Width 0 with weights is only a starting layout; show() calls setDialogSize, which sets
        // the real width from the display.
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layout.width = 0;
        layout.horizontalWeight = 1.0f;
        layout.verticalWeight = 1.0f;
        getWindow().setAttributes(layout);
        // ダイアログを画面下部の中央に寄せる

        // 外側クリックで閉じるかどうかをsetする.
        this.setCanceledOnTouchOutside(true); // trueにする

        // The content view must be set before findViewById can return the Gallery.
        setContentView(R.layout.page_switcher);

        mGallery = (Gallery) findViewById(R.id.page_gallery);
        // Read before the adapter is attached, because setAdapter makes the Gallery call getCount,
        // which reads this flag.
        mIsLandscapeScroll = mAct.getPreference().mUseLandscapeScroll;
        final int displayMode = mAct.mGLView.nativeGetDisplayMode();
        // Constructing the adapter starts its loader thread, which runs until onStop calls
        // setThreadEnd.
        mGbAdapter = new GalleryBitmapAdapter(mContext);
        mGallery.setAdapter(mGbAdapter);
        // In two-page mode the current page is halved, so page 9 selects position 4; in single
        // mode page and position are equal.
        mGallery.setSelection(mGbAdapter.convertPageNumToPos(MGNativeManager.getCurrentPage(), displayMode));
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps are ignored until the selection has been stable for MOTION_DETECT_TIME, so
                // a fling ending on an item does not count as a tap.
                if (!mNowMotion) {
                    final int displayMode = mAct.mGLView.nativeGetDisplayMode();
                    // The position is converted back to the item's first page: position 4 in
                    // two-page mode is page 8.
                    int page_no = mGbAdapter.convertPosToPageNum(position, displayMode);
                    // Dismissing after requesting the jump leads to onStop, which shuts down the
                    // loader thread.
                    mAct.mGLView.mHandler.requestGotoSpecificPage(page_no, true);
                    dismiss();
                }
            }
        });

        // Registered after the adapter exists, since the observer's callback calls mGbAdapter.
        setObserver();

        // Each selection change restarts the motion timer in onItemSelected.
        mGallery.setOnItemSelectedListener(this);
    }

    @Override
    public View makeView() {
        // Supplies a fit-center ImageView to any ViewSwitcher that uses this dialog as its
        // ViewFactory.
        ImageView iv = new ImageView(mContext);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return iv;
    }

    // Dialog.dismiss()が呼ばれた時に呼ばれるっぽい
    @Override
    protected void onStop() {
        // The loader thread is stopped and joined first, so it cannot add thumbnails afterwards.
        // killall then removes any refresh it posted before exiting, and the cache is cleared only
        // after that.
        super.onStop();
        mGbAdapter.setThreadEnd();
        mHandlerLoadFile.killall();

        Log.i("PUBLIS", "PageView OnStop");
        // Guards against unregistering when no observer was set, either because the content is not
        // streamed or because onPause already removed it.
        if (mObserver != null) {
            mAct.mStreamingObserver.unregisterObserver(mObserver);
        }
        mGbAdapter.clear();
    }

    @Override
    public void onWindowAttributesChanged(final WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
    }

    @Override
    public void show() {
        // Sizing after super.show() applies the display width to the window that is now showing.
        super.show();
        setDialogSize();
    }

    @Override
    public void onDetachedFromWindow() {
        ImageViewUtil.removeAllImageViewImage(mGallery);
        super.onDetachedFromWindow();
    }

    private void setDialogSize() {
        // ダイアログの画面中央寄せ&サイズ調整
        final WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Width is the full default-display width; the height argument passed on is -1.
        final Display display = wm.getDefaultDisplay();
        MGDialogManager.setDialogSize(mContext, getWindow(), display.getWidth(), -1);
    }

    /**
     * 解像度変更時に呼ばれる。
     */
    public void onResize() {
        // メッセージを送って処理を実行させる
        mHandlerLoadFile.request(MSG_REQUEST_NOTIFY_RESIZE);
    }

    /**
     * 復帰時にはObserverを設定する
     */
    public void onResume() {
        // Builds and registers a new observer on each call, and only for streaming content.
        setObserver();
    }

    /**
     * Pause時にはObserverを破棄する
     */
    public void onPause() {
        // Nulling the field lets onStop and a second onPause skip the unregister call.
        if (mObserver != null) {
            mAct.mStreamingObserver.unregisterObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Observerを設定する
     */
    private void setObserver() {
        // Non-streaming content never registers an observer, so mObserver stays null.
        if (mAct.mIsStreaming) {
            mObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Each change in the streamed data asks for a refresh; it is posted only when
                    // the loader queue is empty.
                    mGbAdapter.notifyFileUpdate();
                }
            };
            mAct.mStreamingObserver.registerObserver(mObserver);
        }
    }

    /**
     * Galleryに表示するサムネイルを管理するアダプタ.
     */
    public class GalleryBitmapAdapter extends BaseAdapter {

        // サムネイルを保持するキャッシュの上限数
        private int IMAGE_CACHE_MAX = 20;
        /**
         * Decoded thumbnails keyed by page number, guarded by the adapter's monitor because the
         * loader thread adds entries while the UI thread reads them. The size is capped by
         * IMAGE_CACHE_MAX, which starts at 20 and can only grow in getView.
         */
        private final List<ThumbnailItem> mImageContentsList;
        private final Context mContext;
        /**
         * Single worker thread, started in the adapter's constructor and stopped only through
         * setThreadEnd.
         */
        private final ThumbnailLoaderThread mThumbnailLoaderThread;
        private final LayoutInflater mInflater;
        /**
         * Starting value for both the largest visible page count and the loader queue limit.
         */
        private final int FIRST_CHILD_COUNT = 5;
        /**
         * Largest number of visible pages getView has seen; it only increases and drives the queue
         * and cache limits.
         */
        private int mMaxChildCount = FIRST_CHILD_COUNT;

        /**
         * Lazily built placeholder, scaled to the content's mid image size, that is shown until a
         * page's thumbnail is decoded.
         */
        private Bitmap mLoadingBitmapCache = null;
        /**
         * Frames for single pages and for two-page spreads, both built lazily and one pixel larger
         * than a thumbnail in each dimension.
         */
        private Bitmap mFrameCache = null;
        private Bitmap mFrameLandCache = null;

        // ThumbnailLoaderThreadに読み込み依頼をするためのclass
        private class ThumbnailLoaderItem {
            final int mPageNum;

            public ThumbnailLoaderItem(final int pageNum) {
                mPageNum = pageNum;
            }
        }

        // Threadに読み込んで加えてもらうものたち
        private class ThumbnailItem {
            /**
             * Cache entry pairing a page number with its decoded bitmap; getItem looks entries up
             * by mPageNum.
             */
            final int mPageNum;
            final Bitmap mBitmap;

            public ThumbnailItem(final int pageNum, final Bitmap bmp) {
                mPageNum = pageNum;
                mBitmap = bmp;
            }
        }

        // サムネイルの読み込み要求を受け、読み込んだものをAdapterに加えるスレッド
        private final class ThumbnailLoaderThread extends Thread {

            // 読み込み要求を管理するオブジェクト
            private final ArrayList<ThumbnailLoaderItem> mTaskList = new ArrayList<ThumbnailLoaderItem>();
            // スレッドの終了フラグ(volatile)
            private volatile boolean mIsEnd = false;
            /**
             * Queue cap read by putTask. Eviction starts only once the size exceeds it, so with 5
             * the queue holds at most 6 tasks.
             */
            private volatile int mMaxPendingThread = FIRST_CHILD_COUNT;

            /**
             * Called from getView on the UI thread. A page already queued is ignored. New tasks go
             * to the front, so the most recently requested page loads first.
             */
            public synchronized void putTask(final ThumbnailLoaderItem item, int displayMode) {
                // mTaskList内重複チェック
                boolean b = false;
                for (final ThumbnailLoaderItem i : mTaskList) {
                    if (i.mPageNum == item.mPageNum) {
                        b = true;
                        break;
                    }
                }

                if (b) {
                    return;
                }

                // When full, the queued page farthest from the selected item is dropped. With
                // current page 10 and queued pages 2, 9 and 15, the distances are 8, 1 and 5, so
                // page 2 goes; on ties the earliest such entry is dropped.
                if (mMaxPendingThread < mTaskList.size()) {
                    int currentPageNum = convertPosToPageNum(mGallery.getSelectedItemPosition(), displayMode);
                    ThumbnailLoaderItem lasterItem = mTaskList.get(0);
                    int mostDistancePageNum = Math.abs(lasterItem.mPageNum - currentPageNum);
                    for (final ThumbnailLoaderItem i : mTaskList) {
                        if (Math.abs(i.mPageNum - currentPageNum) > mostDistancePageNum) {
                            lasterItem = i;
                            mostDistancePageNum = Math.abs(lasterItem.mPageNum - currentPageNum);
                        }
                    }
                    mTaskList.remove(lasterItem);
                }
                mTaskList.add(0, item);
                // Wakes getTask if the loader thread is waiting on an empty queue.
                notifyAll();
            }

            @Override
            public void start() {
                // Clears the end flag before the thread runs, so run does not exit at once.
                mIsEnd = false;
                super.start();
            }

            // スレッドを終了するメソッド
            public synchronized void finishThread() {
                // Synchronized with notifyAll so a thread blocked in getTask wakes and sees the
                // flag.
                mIsEnd = true;
                notifyAll();
            }

            public void setPendingThreadMax(int max) {
                mMaxPendingThread = max;
            }

            /**
             * Blocks while the queue is empty. The end flag is checked only after a wait, so a
             * queued task can still be returned after finishing was requested; run checks mIsEnd
             * right after. An interrupt is swallowed and the loop waits again.
             */
            private synchronized ThumbnailLoaderItem getTask() {
                while (mTaskList.isEmpty()) {
                    try {
                        wait();
                    } catch (final InterruptedException e) {
                    }
                    if (mIsEnd) {
                        return null;
                    }
                }
                // Takes the front entry, which is the newest request.
                final ThumbnailLoaderItem item = mTaskList.get(0);
                mTaskList.remove(item);
                return item;
            }

            public synchronized boolean isTaskEmpty() {
                return mTaskList.isEmpty();
            }

            @Override
            public void run() {
                while (true) {
                    // The display mode is sampled before waiting and is used later only to measure
                    // eviction distance in addThumbnail.
                    final int displayMode = mAct.mGLView.nativeGetDisplayMode();
                    // 処理を待つ
                    ThumbnailLoaderItem item = getTask();
                    // 終了処理
                    if (mIsEnd) {
                        return;
                    }
                    // 単体の読み込み
                    byte[] array = null;
                    try {
                        // A page that is not downloaded or fails its checksum yields null and is
                        // skipped. It is requested again only when getView next finds it missing.
                        array = decodeThumbnail(item.mPageNum);
                    } catch (final IOException e1) {
                        e1.printStackTrace();
                    }
                    if (array == null) {
                        continue;
                    }

                    // デコード
                    Bitmap bmp = null;
                    try {
                        // An IOException drops the page the same way, without a retry.
                        bmp = loadPageBitmap(array);
                    } catch (final IOException e) {
                        e.printStackTrace();
                        continue;
                    }

                    // 追加
                    final ThumbnailItem thumbItem = new ThumbnailItem(item.mPageNum, bmp);
                    // Adds to the shared cache under the adapter's lock. The later refresh request
                    // is posted only when no tasks remain, so a burst of loads leads to one
                    // refresh.
                    addThumbnail(thumbItem, displayMode);

                    // 終了処理
                    if (mIsEnd) {
                        // Finishing requested during decoding ends the loop here, so no refresh is
                        // asked for after the add.
                        return;
                    }

                    // 表示更新
                    notifyFileUpdate();
                }
            }

            /**
             * Decodes twice: first bounds only, then a sampled decode. The sample size is 2 to the
             * rounded log2 of (longer edge / IMAGE_MAX_SIZE). With a 200 px target, a 1600 px page
             * gives 8 (200 px) and a 1000 px page gives 4 (250 px). Pages smaller than the target
             * give values under 1, which BitmapFactory treats as 1.
             */
            private Bitmap loadPageBitmap(byte[] array) throws IOException {

                final BitmapFactory.Options o = new BitmapFactory.Options();
                o.inScaled = false;
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(new ByteArrayInputStream(array), null, o);
                int scale = (int) Math.pow(2.0, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));

                // 読込実行
                final InputStream is = new ByteArrayInputStream(array);
                final BitmapFactory.Options option = new BitmapFactory.Options();
                option.inSampleSize = scale;
                option.inScaled = false;
                // RGB_565 stores two bytes per pixel instead of four and drops alpha, which
                // roughly halves each cached thumbnail.
                option.inPreferredConfig = Bitmap.Config.RGB_565;
                return BitmapFactory.decodeStream(new BitmapUtils.PatchInputStream(is), null, option);
            }
        }

        /**
         * サムネイルPageの画像受取グループ
         */
        public GalleryBitmapAdapter(final Context context) {
            // Creates the cache and starts the loader thread at once, so every adapter must later
            // be stopped with setThreadEnd.
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mImageContentsList = new ArrayList<ThumbnailItem>();
            mThumbnailLoaderThread = new ThumbnailLoaderThread();
            // Galleryの動きのカクカクを減らすためにスレッドの優先順位を下げる
            mThumbnailLoaderThread.setPriority(java.lang.Thread.MIN_PRIORITY);
            mThumbnailLoaderThread.start();
        }

        /**
         * Called from the loader thread and the streaming observer; it only posts a message, and
         * the refresh runs later on the Handler's thread.
         */
        public void notifyFileUpdate() {
            if (mThumbnailLoaderThread.isTaskEmpty()) {
                mHandlerLoadFile.request(MSG_REQUEST_NOTIFY_DATA_CHANGE);
            }
        }

        /**
         * With isForce false the queue is checked again at handling time; true, used by the resize
         * path, always refreshes.
         */
        public void notifyDataSetChanged(boolean isForce) {
            if (isForce || mThumbnailLoaderThread.isTaskEmpty()) {
                super.notifyDataSetChanged();
            }
        }

        /**
         * Blocks the caller until run returns, which can take as long as one page's decryption and
         * decode in progress.
         */
        public void setThreadEnd() {
            mThumbnailLoaderThread.finishThread();

            try {
                mThumbnailLoaderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same eviction rule as putTask: at the cap, the cached page farthest from the selected
         * item's page is removed before the new one is appended.
         */
        public synchronized void addThumbnail(final ThumbnailItem item, int displayMode) {
            if (mImageContentsList.size() >= IMAGE_CACHE_MAX) {
                // 削除する対象のアイテムを選択
                int currentPageNum = convertPosToPageNum(mGallery.getSelectedItemPosition(), displayMode);
                ThumbnailItem lasterItem = mImageContentsList.get(0);
                int mostDistancePageNum = Math.abs(lasterItem.mPageNum - currentPageNum);
                for (final ThumbnailItem i : mImageContentsList) {
                    if (Math.abs(i.mPageNum - currentPageNum) > mostDistancePageNum) {
                        lasterItem = i;
                        mostDistancePageNum = Math.abs(lasterItem.mPageNum - currentPageNum);
                    }
                }
                mImageContentsList.remove(lasterItem);
            }
            mImageContentsList.add(item);
        }

        public synchronized void clear() {
            mImageContentsList.clear();
        }

        /**
         * Without content info there are no items. In spread mode two pages share an item, so 11
         * pages give 6 items, or 5 when mCoverType is not 0. In single-page mode, one page is left
         * out when mCoverType is not 0.
         */
        @Override
        public synchronized int getCount() {
            // コンテンツ情報が取得できない場合は0
            ContentsInfo info = mAct.ctmgr.getContentInfo();
            if (info == null)
                return 0;

            // Two pages per item apply only when the landscape-scroll preference is off and the
            // native display mode is not 0. In landscape scroll the count stays one per page, even
            // in display mode 1, where getView hides the second slot.
            if (!mIsLandscapeScroll && mAct.mGLView.nativeGetDisplayMode() != 0) {
                if (info.mCoverType == 0)
                    return (info.mPageNum + 1) / 2;
                else
                    return info.mPageNum / 2;
            }
            if (info.mCoverType == 0)
                return info.mPageNum;
            else
                return info.mPageNum - 1;
        }

        // ページ番号をGalleryのポジションに変換する
        private int convertPageNumToPos(final int pageNum, int displayMode) {
            // Integer division maps both pages of a spread to one item: pages 8 and 9 both give
            // position 4.
            if (!mIsLandscapeScroll && displayMode != 0)
                return pageNum / 2;
            return pageNum;
        }

        // Galleryのポジションからページ番号に変換する
        private int convertPosToPageNum(final int pos, int displayMode) {
            // Gives the item's first, even page: position 4 becomes page 8 in two-page mode and
            // stays 4 otherwise.
            if (!mIsLandscapeScroll && displayMode != 0)
                return pos * 2;
            return pos;
        }

        /**
         * Computes the page number printed under an item, taking scroll direction and cover type
         * into account; without content info it returns 0.
         */
        private int convertPosToRealPageNum(int position, int displayMode) {
            int res = position;
            // コンテンツ情報が取得できない場合は0
            ContentsInfo info = mAct.ctmgr.getContentInfo();

            if (info == null)
                res = 0;
            else if (!mIsLandscapeScroll && displayMode != 0) {
                // Scroll mode 0, two-page items: position 3 shows 7 when mCoverType is 0 and 6
                // otherwise.
                if (info.mScrollMode == 0) {
                    if (info.mCoverType == 0)
                        res = (position * 2) + 1;
                    else
                        res = (position * 2);
                } else {
                    // Other scroll modes count down from the end: with 20 pages, position 3 shows
                    // 14 when mCoverType is 0 and 13 otherwise.
                    if (info.mCoverType == 0)
                        res = info.mPageNum - (position * 2);
                    else
                        res = info.mPageNum - 1 - (position * 2);
                }
            } else {
                // Single-page items in scroll mode 0: position 0 shows 1 when mCoverType is 0,
                // otherwise the position itself is shown.
                if (info.mScrollMode == 0) {
                    if (info.mCoverType == 0)
                        res = position + 1;
                } else {
                    // Single-page items in other scroll modes: with 20 pages, position 0 shows 20
                    // when mCoverType is 0 and 19 otherwise.
                    if (info.mCoverType == 0)
                        res = info.mPageNum - (position);
                    else
                        res = info.mPageNum - 1 - (position);
                }
            }
            return res;
        }

        @Override
        public synchronized Object getItem(final int pageNum) {
            for (final ThumbnailItem item : mImageContentsList) {
                if (item.mPageNum == pageNum) {
                    return item.mBitmap;
                }
            }
            return null;
        }

        @Override
        public long getItemId(final int position) {
            // Item ids are the positions themselves.
            return position;
        }

        @Override
        public View getView(final int position, View v, final ViewGroup parent) {

            final ContentsInfo cinfo = mAct.ctmgr.getContentInfo();
            // A recycled item view is reused; otherwise the item layout is inflated without a
            // parent.
            final View iv = (v == null) ? mInflater.inflate(R.layout.page_swicher_item, null) : v;
            // While the activity is finishing or content info is missing, the view is returned
            // without being filled.
            if (mAct.isFinishing() || cinfo == null) {
                return iv;
            }

            final ImageView imageView0 = (ImageView) iv.findViewById(R.id.page_swicher_image0);
            ImageView imageView1 = (ImageView) iv.findViewById(R.id.page_swicher_image1);
            final ImageView imageFrame = (ImageView) iv.findViewById(R.id.page_swicher_image_frame);
            TextView textView0 = (TextView) iv.findViewById(R.id.page_swicher_pagenum0);
            TextView textView1 = (TextView) iv.findViewById(R.id.page_swicher_pagenum1);
            final int displayMode = mAct.mGLView.nativeGetDisplayMode();
            boolean disablePage = false;

            // 横スクロールかつ表示モード1の場合は1枚のみ表示する
            if (mIsLandscapeScroll && displayMode == 1
                    && imageView1 != null && null != textView1) {
                // In landscape scroll with display mode 1 the second slot is hidden. Nulling the
                // locals makes the rest of getView treat the item as a single page.
                imageView1.setVisibility(View.GONE);
                textView1.setVisibility(View.GONE);
                imageView1 = null;
                textView1 = null;
            }

            Bitmap bitmap0 = (Bitmap) getItem(convertPosToPageNum(position, displayMode));
            if (bitmap0 == null) {
                // The placeholder uses the same power-of-two rule as loadPageBitmap, applied to
                // the mid image size. A 1200x1600 mid image with a 200 px target gives scale 8 and
                // a 150x200 placeholder.
                if (mLoadingBitmapCache == null) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inScaled = false;
                    o.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap baseBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.self_loadingcover, o);
                    int scale = (int) Math.pow(2.0, (int) Math.round(Math.log(IMAGE_MAX_SIZE
                            / (double) Math.max(cinfo.mMidImageHeight, cinfo.mMidImageWidth))
                            / Math.log(0.5)));
                    mLoadingBitmapCache = Bitmap.createScaledBitmap(baseBmp, cinfo.mMidImageWidth / scale, cinfo.mMidImageHeight / scale, true);
                }
                bitmap0 = mLoadingBitmapCache;
                // 画像を読み込むように要求する
                final ThumbnailLoaderItem loaderItem = new ThumbnailLoaderItem(convertPosToPageNum(position, displayMode));
                mThumbnailLoaderThread.putTask(loaderItem, displayMode);
            }
            imageView0.setAdjustViewBounds(true);
            imageView0.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // 読み込み中画像とDensityを揃える
            bitmap0.setDensity(mLoadingBitmapCache.getDensity());
            imageView0.setImageBitmap(bitmap0);
            // For cover types 2 and 3, the first single-page item hides its image, leaving only
            // its label and frame.
            if ((cinfo.mCoverType == 3
                    || cinfo.mCoverType == 2) && imageView1 == null && position == 0) {
                imageView0.setVisibility(View.GONE);
            }
            if (imageView1 != null) {
                // Second half of a spread: the item's even first page plus one, e.g. page 9 for
                // position 4.
                final int position2 = convertPosToPageNum(position, displayMode) + 1;
                Bitmap bitmap1 = (Bitmap) getItem(position2);

                if (bitmap1 == null) {
                    if (mLoadingBitmapCache == null) {
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inScaled = false;
                        o.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap baseBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.self_loadingcover, o);
                        int scale = (int) Math.pow(2.0, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(cinfo.mMidImageHeight, cinfo.mMidImageWidth)) / Math.log(0.5)));
                        mLoadingBitmapCache = Bitmap.createScaledBitmap(baseBmp, cinfo.mMidImageWidth / scale, cinfo.mMidImageHeight / scale, true);
                    }
                    bitmap1 = mLoadingBitmapCache;
                    // 画像を読み込むように要求する
                    final ThumbnailLoaderItem loaderItem = new ThumbnailLoaderItem(position2);
                    mThumbnailLoaderThread.putTask(loaderItem, displayMode);
                }
                imageView1.setAdjustViewBounds(true);
                imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // 読み込み中画像とDensityを揃える
                bitmap1.setDensity(mLoadingBitmapCache.getDensity());
                imageView1.setImageBitmap(bitmap1);
                // When either half of a spread is hidden, disablePage makes the frame use the
                // single-page size. The last page of an odd count stands alone. isDisablePage marks
                // the first page as 0 and the last as mPageNum, so the second half is checked at
                // position2 + 1 and the first at position2 - 1.
                if (position2 >= cinfo.mPageNum || mAct.pagemgr.isDisablePage(position2 + 1)) {
                    // 非公開も考慮
                    imageView1.setVisibility(View.GONE);
                    textView1.setVisibility(View.GONE);
                    disablePage = true;
                } else if (mAct.pagemgr.isDisablePage(position2 - 1)) {
                    // 非公開も考慮
                    imageView0.setVisibility(View.GONE);
                    textView0.setVisibility(View.GONE);
                    disablePage = true;
                }
            }

            // Frames are sized from the mid image size. With 150x200 thumbnails the single frame
            // is 151x201 and the spread frame 302x201; ALPHA_8 keeps only an alpha channel.
            if (imageView1 == null) {
                if (mFrameCache == null) {
                    int scale = (int) Math.pow(2.0, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(cinfo.mMidImageHeight, cinfo.mMidImageWidth)) / Math.log(0.5)));
                    mFrameCache = Bitmap.createBitmap(cinfo.mMidImageWidth / scale + 1,
                            cinfo.mMidImageHeight / scale + 1, Bitmap.Config.ALPHA_8);
                    mFrameCache.setDensity(mLoadingBitmapCache.getDensity());
                }
            } else {
                if (mFrameLandCache == null) {
                    int scale = (int) Math.pow(2.0, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(cinfo.mMidImageHeight, cinfo.mMidImageWidth)) / Math.log(0.5)));
                    mFrameLandCache = Bitmap.createBitmap((cinfo.mMidImageWidth / scale + 1) * 2,
                            cinfo.mMidImageHeight / scale + 1, Bitmap.Config.ALPHA_8);
                    mFrameLandCache.setDensity(mLoadingBitmapCache.getDensity());
                }
            }
            imageFrame.setAdjustViewBounds(true);
            imageFrame.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Single-page items and spreads with one half hidden use the single frame; full
            // spreads use the wide one.
            if (imageView1 == null) {
                imageFrame.setImageBitmap(mFrameCache);
            } else if (disablePage) {
                // Created here too, because up to this point a spread item only builds the wide
                // frame.
                if (mFrameCache == null) {
                    int scale = (int) Math.pow(2.0, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(cinfo.mMidImageHeight, cinfo.mMidImageWidth)) / Math.log(0.5)));
                    mFrameCache = Bitmap.createBitmap(cinfo.mMidImageWidth / scale + 1,
                            cinfo.mMidImageHeight / scale + 1, Bitmap.Config.ALPHA_8);
                    mFrameCache.setDensity(mLoadingBitmapCache.getDensity());
                }
                imageFrame.setImageBitmap(mFrameCache);
            } else {
                imageFrame.setImageBitmap(mFrameLandCache);
            }
            // The frame is shown only on the item whose first page equals the viewer's current
            // page.
            if (convertPosToPageNum(position, displayMode) == MGNativeManager.getCurrentPage()) {
                imageFrame.setVisibility(View.VISIBLE);
            } else {
                imageFrame.setVisibility(View.GONE);
            }
            // Single-page items get left padding on even pages only, so page 4 is padded and page
            // 5 sits flush. Two-page items always get it.
            if (imageView1 == null) {
                if (convertPosToPageNum(position, displayMode) % 2 == 0) {
                    iv.setPadding((int) mContext.getResources().getDimension(R.dimen.page_swicher_left_padding), 0, 0, 0);
                } else {
                    iv.setPadding(0, 0, 0, 0);
                }
            } else {
                iv.setPadding((int) mContext.getResources().getDimension(R.dimen.page_swicher_left_padding), 0, 0, 0);
            }
            // Labels come from convertPosToRealPageNum rather than the internal page number used
            // for loading.
            textView0.setText(Integer.toString(convertPosToRealPageNum(position, displayMode)));
            if (imageView1 != null && textView1 != null) {
                // スクロール方向に応じて2枚目のページ番号を決める
                if (cinfo.mScrollMode == 0) {
                    // The second label follows scroll direction: with 20 pages, position 3, a
                    // non-zero scroll mode and mCoverType 0, the labels read 14 and 13.
                    textView1.setText(Integer.toString(convertPosToRealPageNum(position, displayMode) + 1));
                } else {
                    textView1.setText(Integer.toString(convertPosToRealPageNum(position, displayMode) - 1));
                }
            }

            /*
             * 表示ページの前後ページをサムネイル保持のため取得する計算
             */
            final int count = mGallery.getChildCount();
            // 2枚表示時は表示枚数を倍にする
            int pageNum = (imageView1 != null) ? count * 2 : count;
            // The limits grow with the visible page count and never shrink. Four visible two-page
            // items give 8 pages, so the queue cap becomes 8 and the cache cap 8*2*2 = 32. Seven
            // single items give 7, leaving the cache cap at 20 because 14 is smaller.
            if (mMaxChildCount < pageNum) {
                mMaxChildCount = pageNum;
                mThumbnailLoaderThread.setPendingThreadMax(mMaxChildCount);
                // キャッシュ上限を表示枚数に合わせて拡張する
                int preferSize = pageNum * 2;
                if (imageView1 != null)
                    preferSize *= 2;
                if (IMAGE_CACHE_MAX < preferSize)
                    IMAGE_CACHE_MAX = preferSize;
            }
            return iv;
        }

        // ページ指定の表示テクスチャデータデコード
        private byte[] decodeThumbnail(final int pageNum) throws IOException {
            // Returns the decrypted page bytes, or null when the page file is not downloaded or
            // fails its checksum. Throws when no file name exists for the page or its stored data
            // cannot be loaded.
            final ContentsInfo cinfo = mAct.ctmgr.getContentInfo();
            final byte[] device = mAct.getDeviceId_2().getBytes();
            final byte[] license = MGContentsManager.loadLicenseRawFile(cinfo.mContentID);
            final String target = mAct.ctmgr.getContentFileNamefromPageNum(pageNum, 2);
            if (target == null) {
                throw new IOException("cannot read encfile");
            }

            byte[] enc_page = null;
            // The && short-circuits, so the checksum is run only on files already downloaded.
            if (mAct.checkDownloaded(target) && mAct.checkSumWithError(target)) {
                enc_page = MGFileManager.loadStorage(target);
                if (enc_page == null) {
                    throw new IOException(String.format("cannot load encfile", enc_page));
                }
                // Decryption uses the content's license and the device id bytes read at the top of
                // the method.
                enc_page = MGNativeManager.DecryptContentData(enc_page, license, device);
            }
            return enc_page;
        }
    }

    @Override
    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        // Every selection change, including each step of a fling, restarts the motion timer, so
        // taps stay blocked until the selection has been still for MOTION_DETECT_TIME.
        Log.d("PUBLIS", "PageSwitcherDialog#onItemSelected RemoveCallback");
        mHandlerLoadFile.removeCallbacks(mMotionFlagDown);
        Log.d("PUBLIS", "PageSwitcherDialog@onItemSelected mNowMotion == true");
        mNowMotion = true;
        // If the Handler refuses the post, the flag is cleared at once so taps are not blocked
        // indefinitely.
        if (!mHandlerLoadFile.postDelayed(mMotionFlagDown, MOTION_DETECT_TIME)) {
            Log.d("PUBLIS", "PageSwitcherDialog@onItemSelected post error");
            mNowMotion = false;
        }
    }

    /**
     * Runs on the Handler's thread after the delay and re-enables taps in the item click listener.
     */
    private final Runnable mMotionFlagDown = new Runnable() {
        @Override
        public void run() {
            Log.d("PUBLIS", "PageSwicherDialog mNowMotion == false");
            mNowMotion = false;
        }
    };

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    // Galleryの選択移動中はタップを無視するためのフラグ
    private boolean mNowMotion = false;
    /**
     * Copied from the preference in onCreate; the Handler, getCount, the position conversions and
     * getView all read it.
     */
    private boolean mIsLandscapeScroll = false;
}
