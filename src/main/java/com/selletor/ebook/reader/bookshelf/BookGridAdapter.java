/*
 * Lays shelf items out as horizontal rows of covers ("wood" lines) for a list view, where each
 * list position is one BookGridLineView holding up to mMaxBookNumInWood covers. calculateLayout
 * derives cover size, covers per row, row count and cache limits from the display and shelf
 * config, so setBookshelf or setMagazineshelf must run before the list asks for views. getView
 * fills each slot from GridCoverCache or shows a loading bitmap and queues a CoverLoadRequest.
 * That request either waits on a CoverLoadingObserver until the item reports its cover, or loads,
 * scales and caches the file and posts a staggered update to the slot's BookItemObserver.
 * mLastShelfUpdateRequestTime, guarded by the adapter's lock, spaces those posts; pause and
 * notifyDataSetChanged reset it and drop the pending posts.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;

import com.talbeza.android.util.BitmapUtils;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.util.CoverUtils;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

class BookGridAdapter extends BookBaseAdapter {

    private static final String LOGTAG = "BookGridAdapter:";
    /**
     * Gap in uptime milliseconds between consecutive posted cover updates, so covers appear one
     * after another rather than all at once.
     */
    private static final int    NOTIFY_CHANGE_DELAY = 200;

    private final Context mContext;
    private Bookshelf mBookshelf;
    private Magazineshelf mMagazineshelf;
    private boolean mIsSearchMode = false;
    private OnItemClickListener mItemClickListener;
    private final LayoutInflater mInflater;

    /**
     * Any value other than EDITMODE_NORMAL counts as edit mode, in which clicks toggle check marks
     * instead of opening a book.
     */
    private int mEditMode = ShelfActivity.EDITMODE_NORMAL;

    private int mBookHeightBase;
    private int mBookWidthBase;
    private float mBookMarginBottom;
    private float mBookHeight;
    private float mBookWidth;
    private float mWoodHeight;
    /**
     * Number of rows; getCount returns this, so list positions are row indices, not book indices.
     */
    private int mWoodNum;
    /**
     * Set by calculateLayout and then overwritten in getView by the value the row view reports, so
     * it follows the currently shown row layout.
     */
    private int mMaxBookNumInWood;
    private BookGridStatusListener mStatusListener;

    private final MGPurchaseContentsManager mCmgr;
    private final MGDownloadServiceManager mDlsmgr;

    private final GridCoverCache mCoverCache;
    private final Handler mHandler = new Handler();
    /**
     * Uptime at which the most recently scheduled cover update will run; 0 means nothing is
     * scheduled.
     */
    private long mLastShelfUpdateRequestTime = 0;

    /**
     * Placeholder shown in any slot whose cover is not cached or has been recycled.
     */
    private Bitmap mLoadingImageCache = null;

    private final MGFileManager mFmgr;
    /**
     * What-code passed to removeMessages when pending work on mHandler is dropped.
     */
    private  static final int MSG_POST = 0;

    public interface OnItemClickListener {
        public void onItemClick(String id);
    }

    public BookGridAdapter(Context context, Bookshelf bookshelf,
            MGFileManager fmgr, MGPurchaseContentsManager cmgr,
            MGDownloadServiceManager dlsmgr) {
        super();
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBookshelf = bookshelf;
        mFmgr = fmgr;
        mCmgr = cmgr;
        mDlsmgr = dlsmgr;

        mCoverCache = new GridCoverCache();
    }

    /**
     * Leaving edit mode clears every check mark so no selection survives into normal mode.
     */
    public void setEditMode(int mode) {
        mEditMode = mode;
        if (!isEditMode()) {
            mBookshelf.uncheckAllItems();
        }
    }

    public boolean isEditMode() {
        return mEditMode != ShelfActivity.EDITMODE_NORMAL;
    }

    public int getEditMode() {
        return mEditMode;
    }

    public void setSearchMode(boolean mode) {
        mIsSearchMode = mode;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setStatusListener(BookGridStatusListener listener) {
        mStatusListener = listener;
    }

    /**
     * Worked example: dispW 1080, marginLeft 20 and mBookWidth 200 give (1080-20)/200 = 5 covers
     * per row; mBookHeight and mBookWidth include the shadow and margins, while the base sizes are
     * the cover bitmap itself.
     */
    private void calculateLayout() {
        int dispW = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().getWidth();
        int dispH = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().getHeight();
        Resources reso = mContext.getResources();
        ShelfConfig.CoverParams coverParams = ShelfConfig.getCoverParams(mContext);

        final int shadowSize = reso.getDimensionPixelSize(R.dimen.cover_shadow_size);
        final int bookMarginLeft = reso.getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_left);

        mBookHeightBase = coverParams.mBaseHeight;
        mBookWidthBase = coverParams.mBaseWidth;
        mBookMarginBottom = coverParams.mMarginBottom;

        mBookHeight = mBookHeightBase + shadowSize
                + reso.getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_top);
        mBookWidth = mBookWidthBase + shadowSize * 2 + bookMarginLeft;

        mWoodHeight = ShelfUtils.getWoodHeight(mContext, mBookHeightBase,
                coverParams.mWoodHeightDiff);
        mMaxBookNumInWood = (int) ((dispW - bookMarginLeft) / mBookWidth);

        int bookNum = mBookshelf.getMatchedItemsCount();
        // Row count is the larger of the full rows needed for the books and the rows that fill the
        // screen, plus one for a partial row. Example: 12 books, 5 per row, dispH 1920, wood
        // height 400 gives max(2, 5) = 5, then 12 % 5 = 2 adds one, for 6.
        mWoodNum = Math.max(bookNum / mMaxBookNumInWood, (int) Math.ceil(dispH / mWoodHeight));
        mWoodNum += (bookNum % mMaxBookNumInWood == 0) ? 0 : 1;

        // メモリ内に残すキャッシュカウント設定
        // 画面に表示可能な本数*3 を採用
        int maxBookNumInScreen = (int) ((dispH / mWoodHeight) * mMaxBookNumInWood);
        // With 4.8 rows on screen and 5 per row, maxBookNumInScreen is 24, so up to 48 load
        // requests and 72 cached covers are kept.
        setCoverLoadRequestLimit(maxBookNumInScreen * 2);
        mCoverCache.setCacheSizeLimit(maxBookNumInScreen * 3);

        // The placeholder is decoded at twice the longer base side, then scaled to exactly the
        // base cover size.
        int loadSize = (mBookHeightBase > mBookWidthBase) ? (mBookHeightBase * 2)
                : (mBookWidthBase * 2);
        Bitmap loading = BitmapUtils.loadBitmap(mContext, R.drawable.loading, loadSize);
        mLoadingImageCache = BitmapUtils.scaleBitmap(BitmapUtils.ScaleType.SCALE_MATCH, loading, mBookWidthBase,
                mBookHeightBase, true);
    }

    /**
     * Switching shelves recomputes the layout, because the row count depends on the new shelf's
     * matched item count.
     */
    public void setBookshelf(Bookshelf bookshelf) {
        mBookshelf = bookshelf;
        calculateLayout();
    }

    /**
     * The layout is recomputed here too, but calculateLayout counts items from mBookshelf.
     */
    public void setMagazineshelf(Magazineshelf bookshelf) {
        mMagazineshelf = bookshelf;
        calculateLayout();
    }

    public int getMaxBookNumInWood() {
        return mMaxBookNumInWood;
    }

    /**
     * Drops every scheduled cover update and resets the stagger clock before the base class
     * pauses, so nothing posted earlier runs while paused.
     */
    @Override
    public void pause() {
        mHandler.removeMessages(MSG_POST);
        synchronized (this) {
            mLastShelfUpdateRequestTime = 0;
        }
        super.pause();
    }

    /**
     * The cover loader is paused while pending updates are dropped and the clock is reset, then
     * resumed, so fresh getView calls reschedule from the current time.
     */
    @Override
    public void notifyDataSetChanged() {
        pauseCoverLoadManager();
        mHandler.removeMessages(MSG_POST);
        synchronized (this) {
            mLastShelfUpdateRequestTime = 0;
        }
        resumeCoverLoadManager();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mWoodNum;
    }

    @Override
    public Object getItem(int position) {
        // The position is passed to getBookInfo as a book index, together with the current search
        // mode.
        return mBookshelf.getBookInfo(position, mIsSearchMode);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * line is the row index; a slot's book index is mMaxBookNumInWood * line + column.
     */
    @Override
    public View getView(int line, View convertView, ViewGroup parent) {
        BookGridLineView v = null;
        if (convertView == null) {
            v = generateGridLineView();
            // Only newly inflated rows are registered in the weak line-view cache; recycled rows
            // are already in it.
            addLineViewWeakCache(v);
        } else {
            v = (BookGridLineView) convertView;
        }

        v.setBackgroundResource(
                ShelfUtils.getCurrentShelfBgImageResourceId(line, mBookshelf.getShelfType()));
        v.setLine(line);

        // 子ビューの削除を監視するリスナ
        v.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                BookItemObserver observer = getCoverObserver(child);
                if (observer != null) {
                    observer.destroy();
                    removeCoverObserver(child);
                }
            }
        });

        // 現在表示している本棚の設定を反映
        mMaxBookNumInWood = v.updateMaxBookNumInWood();

        // リスナを削除
        v.setOnHierarchyChangeListener(null);

        // 棚の更新に本が表示された際に、オブザーバを更新
        applyCoverObserver(v);

        // 本棚マッチング数を取得
        int matchedItemsCount = mBookshelf.getMatchedItemsCount();
        // The "no results" state is shown only on the first row, and only when a search matched
        // nothing.
        v.setSearchResultNone(mIsSearchMode && line == 0 && matchedItemsCount == 0);

        for (int i = 0; i < mMaxBookNumInWood; i++) {
            int index = (mMaxBookNumInWood * line) + i;
            if (index < matchedItemsCount) {
                ShelfBookInfo book = mBookshelf.getBookInfo(index, mIsSearchMode);
                // A missing book leaves the slot hidden but keeps filling the rest of the row.
                if (book == null) {
                    // 本棚情報が取得できない場合は非表示にする
                    v.setImageBitmap(i, null);
                    v.setVisible(i, false);
                    continue;
                }
                String cid = book.getID();

                // 棚書籍のタイトル、カバー画像の読み込み、および読み込みエントリーの登録
                String tmpTitle = BookshelfDB.getSeriesShelfTitleShort(cid);
                // A single space stands in for a missing series title.
                String title = (tmpTitle == null)? " ": tmpTitle;

                final int coverFlag = ShelfUtils.getCoverFlag(cid, mBookshelf);
                Bitmap cover = mCoverCache.getCover(cid);
                BookItemObserver observer = getCoverObserver(v.getItemHolder(i));

                // A recycled bitmap is treated like a cache miss, since it can no longer be drawn.
                if ((cover == null) || (cover.isRecycled() == true)) {
                    cover = mLoadingImageCache;
                    // キャッシュが存在しない場合のみ取得予定のカバーキャッシュを作成
                    MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(cid);
                    // Without a contents list item no load is queued, and the slot keeps the
                    // placeholder.
                    if (item != null) {
                        final MGOnlineContentsListItem finalItem = item;
                        final BookGridLineView view = v;
                        final int line_final = line;
                        final int i_final = i;
                        // 書籍情報が取得できた場合のみ画像取得処理を登録
                        putCoverLoadRequest(
                                createUpdateCoverRequest(
                                        view, observer, line_final, i_final, finalItem, coverFlag));
                    }
                }

                v.setVisible(i, true);

                v.updateLineViewLayout(i);
                observer.setItemInfo(cid, cover, BookshelfCoverViewRenderer.ViewType.GRID, coverFlag, true);

                v.setContentsId(i, cid);
                v.setSeriesTitle(i, title);
                // Outside edit mode with a listener set, the click opens the book; otherwise a
                // checkable book toggles its check mark and the grid is refreshed.
                v.setOnItemClickListener(i, new BookGridLineView.OnItemClickListener() {
                    @Override
                    public void onItemClick(String cid, View view) {
                        if (!isEditMode() && (mItemClickListener != null)) {
                            mItemClickListener.onItemClick(cid);
                        } else {
                            if (ShelfUtils.checkBookCheckable(cid, getEditMode())){
                                mBookshelf.toggleCheckedStatus(cid);
                                notifyDataSetChanged();
                            }
                        }
                    }
                });
            } else {
                v.setImageBitmap(i, null);
                v.setVisible(i, false);
            }
        }
        return v;
    }

    /**
     * Observers are keyed by the slot's holder view and registered with the download service
     * manager, so download progress reaches the item view.
     */
    private void applyCoverObserver(BookGridLineView v) {
        for (int i = 0; i < mMaxBookNumInWood; i++) {
            View key = v.getItemHolder(i);
            BookItemObserver observer = getCoverObserver(key);
            if (observer == null) {
                View itemView = v.getItemView(i);
                observer = new BookItemObserver(itemView, null, mCmgr, mDlsmgr, true);
                mDlsmgr.addObserver(observer);
                putCoverObserver(key, observer);
            }
        }
    }

    /**
     * The row height is the computed wood height, and init passes cover size and bottom margin to
     * the row.
     */
    private BookGridLineView generateGridLineView() {
        Log.d("PUBLIS", LOGTAG + "generateGritLineView()");
        BookGridLineView v = (BookGridLineView)mInflater.
                inflate(R.layout.shelf_book_gridline, null);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) mWoodHeight);
        v.setLayoutParams(params);
        v.init(mBookWidth, mBookHeight, mBookMarginBottom);
        return v;
    }

    /**
     * A finished cover is applied only if the shelf is still the one that requested it, the row
     * view still shows the same line, and that line is visible.
     */
    private boolean checkNeedLoadingCover(int line, BookGridLineView lineView, Bookshelf reqBookshelf) {
        boolean needLoading = false;
        if (reqBookshelf.getUUID().equals(mBookshelf.getUUID()) == false) {
            // 本棚UUIDが異なる場合はカバーの読み込みを行わない
            Log.v("PUBLIS", LOGTAG + "checkNeedLoadingCover() other bookshelf line=" + line);
        } else if (lineView.getLine() != line) {
            // 行ビューが別の行に再利用されている場合はカバーの読み込みを行わない
            Log.v("PUBLIS", LOGTAG + "checkNeedLoadingCover() other line line=" + line);
        } else if (!mStatusListener.isVisible(line)) {
            // 読み込み後に表示されない対象なので処理を実施しない
            Log.v("PUBLIS", LOGTAG + "checkNeedLoadingCover() not visible line=" + line);
        } else {
            needLoading = true;
        }
        return needLoading;
    }

    /**
     * Builds the queued request; its runnable does the loading work and is keyed by content ID,
     * line and column.
     */
    private ShelfUtils.CoverLoadRequest createUpdateCoverRequest(final BookGridLineView view,
            final BookItemObserver bookItemObserver, final int line, final int column,
            final MGOnlineContentsListItem item, final int coverFlag) {

        Log.d("PUBLIS", LOGTAG + ":createUpdateCoverRequest: call " + line + ", " + column);
        Runnable coverLoaderRunnable = new Runnable() {
            // Captures the shelf current at request time, so a shelf switch makes
            // checkNeedLoadingCover reject the result.
            private final Bookshelf requestedBookshelf = mBookshelf;
            @Override
            public void run() {
                final BookGridLineView lineView = view;
                // Requests that run while paused are discarded; getView queues them again later.
                if (isPause()) {
                    return;
                } else {
                    // 前回登録したオブザーバを解除
                    CoverLoadingObserver prevObserver = (CoverLoadingObserver) getCoverLoadingObserver(item.mContentID);
                    if (prevObserver != null) {
                        prevObserver.mItem.deleteCoverLoadingObserver(prevObserver);
                    }
                    CoverLoadingObserver observer = new CoverLoadingObserver(
                            item, lineView, line, bookItemObserver, column, coverFlag);
                    observer.mRequestedBookshelf = requestedBookshelf;
                    // When the item is already loading its cover, the observer stays registered
                    // and its update re-queues this request once the cover is ready.
                    boolean isLoading = item.isCoverLoadingAndAddObserver(observer);
                    putCoverLoadingObserver(item.mContentID, observer);
                    if (isLoading) {
                        // 既に読み込み中の場合は読み込み完了の通知を待つ
                        Log.v("PUBLIS", LOGTAG + "createUpdateCoverRequest() is cover loading cid="
                                + item.mContentID);
                        return;
                    }

                    // When no cover file exists, getIcon(true) starts fetching it; the observer
                    // stays registered so the finished fetch triggers another pass that finds the
                    // file.
                    if (!CoverUtils.isExistFile(item.mContentID, mFmgr)){
                        // カバーデータがない場合は取得
                        Log.v("PUBLIS", LOGTAG + "getView() not exist cover cid=" + item.mContentID);
                        item.getIcon(true);
                        return;
                    } else {
                        // カバーデータが存在する場合は即座に読み込み処理を実施
                        item.deleteCoverLoadingObserver(observer);
                        removeCoverLoadingObserver(item.mContentID);
                        Bitmap temp = CoverUtils.loadTmpImage(item.getContentsId(), mFmgr);
                        if (temp != null) {
                            final Bitmap ret = BitmapUtils.scaleBitmap(
                                BitmapUtils.ScaleType.SCALE_MATCH, temp, mBookWidthBase, mBookHeightBase, true);
                            mCoverCache.setCover(item.getContentsId(), ret, line, column);
                            Log.d("PUBLIS", LOGTAG + ":createUpdateCoverRequest: " + line + ", " + column);
                            synchronized (BookGridAdapter.this) {
                                // Each update is scheduled NOTIFY_CHANGE_DELAY after the previous
                                // one, or after now if the schedule has fallen behind. Example:
                                // clock 0 at uptime 10000 gives 10200; a second request at 10050
                                // gets 10400.
                                mLastShelfUpdateRequestTime += NOTIFY_CHANGE_DELAY;
                                if (mLastShelfUpdateRequestTime < SystemClock.uptimeMillis()) {
                                    mLastShelfUpdateRequestTime
                                            = SystemClock.uptimeMillis() + NOTIFY_CHANGE_DELAY;
                                }
                                mHandler.postAtTime(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isPause()) {
                                            // A cover for a row that was recycled, scrolled away
                                            // or moved to another shelf is not shown; its slot is
                                            // given back to the schedule.
                                            if (checkNeedLoadingCover(line, view, requestedBookshelf)) {
                                                bookItemObserver.setItemInfo(item.mContentID, ret, BookshelfCoverViewRenderer.ViewType.GRID, coverFlag, true);
                                            } else {
                                                synchronized (BookGridAdapter.this) {
                                                    // Pulling the clock back by one delay lets the next
                                                    // scheduled update run sooner.
                                                    mLastShelfUpdateRequestTime -= NOTIFY_CHANGE_DELAY;
                                                    Log.d("PUBLIS", LOGTAG + ":createUpdateCoverRequest$Runnable#run(): delete request" + line + ", " + column);
                                                }
                                            }
                                        }
                                    }
                                }, mLastShelfUpdateRequestTime);
                            }
                        }
                  }
                }
            }
        };
        ShelfUtils.CoverLoadRequest request = new ShelfUtils.CoverLoadRequest(item.mContentID, line, column, coverLoaderRunnable);
        return request;
    }

    /**
     * The request runnable sets mRequestedBookshelf to the shelf current when the load was
     * requested.
     */
    private class CoverLoadingObserver implements Observer {
        /**
         * Defaults to the shelf at construction; the request runnable replaces it with the shelf
         * captured when the request was created.
         */
        private Bookshelf mRequestedBookshelf = mBookshelf;
        private final BookGridLineView mLineView;
        private final int mLine;
        private final MGOnlineContentsListItem mItem;
        private final BookItemObserver mBookItemObserver;
        private final int mColumn;
        private final int mCoverFlag;

        public CoverLoadingObserver(
                MGOnlineContentsListItem item, BookGridLineView lineView, int line,
                BookItemObserver bookItemObserver, int column, int flag) {
            mItem = item;
            mLineView = lineView;
            mLine = line;
            mBookItemObserver = bookItemObserver;
            mColumn = column;
            mCoverFlag = flag;
        }

        /**
         * Observableのnotify処理で呼び出される関数
         *
         * @param observable オブザーバブルのオブジェクト
         * @param data 通知されるデータ(contentID)
         */
        @Override
        public void update(Observable observable, Object data) {
            // The notification data is cast to String and compared with this item's content ID;
            // notifications for other content are ignored.
            String contentID = (String)data;
            if (contentID.equals(mItem.getContentsId())) {
                mItem.deleteCoverLoadingObserver(this);
                removeCoverLoadingObserver(mItem.mContentID);

                // The re-check and re-queue run on mHandler, and the new request now finds the
                // cover file and loads it directly.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 読み込みが必要であればカバー読み込み要求を再登録する
                        Log.v("PUBLIS", LOGTAG + "createUpdateCoverRequest() cover update cid=" + mItem.mContentID);
                        if (checkNeedLoadingCover(mLine, mLineView, mRequestedBookshelf)) {
                            putCoverLoadRequest(
                                    createUpdateCoverRequest(mLineView, mBookItemObserver, mLine,
                                            mColumn, mItem, mCoverFlag));
                        }
                    }
                });
            }
        }
    };

    /**
     * Alongside each cover, the cache records its slot as a Point with x = column and y = line,
     * which reduceCache uses to choose what to evict.
     */
    private class GridCoverCache extends ShelfUtils.CoverCache {
        private final HashMap<String, Point> mPosition;

        public GridCoverCache() {
            super();
            mPosition = new HashMap<String, Point>();
        }

        /**
         * Evicts the entry whose row is farthest from the middle of the visible rows. Example:
         * first 10 and 5 visible gives center 12; rows 3 and 20 are 9 and 8 away, so row 3 goes.
         * Ties keep the first one found, and when every row is at distance 0 nothing is removed.
         */
        @Override
        protected void reduceCache() {
            int first = mStatusListener.getFirstVisiblePosition();
            int cnt = mStatusListener.getVisibleLineCount();
            int centerPos = first + cnt / 2;
            String minCid = null;
            int minDistance = 0;
            Set<String> keySet = mPosition.keySet();
            for (String key : keySet) {
                Point pos = mPosition.get(key);
                if (Math.abs(pos.y - centerPos) > minDistance) {
                    minCid = key;
                    minDistance = Math.abs(pos.y - centerPos);
                }
            }
            Log.v("PUBLIS", "BookGridAdapter$GridCoverCache#reduceCache cid=" + minCid);
            if (minCid != null) {
                removeCover(minCid);
                mPosition.remove(minCid);
            }
        }

        /**
         * Synchronized so the cover and its position are recorded together.
         */
        public synchronized void setCover(String cid, Bitmap cover, int line, int column) {
            super.setCover(cid, cover);
            mPosition.put(cid, new Point(column, line));
        }
    }

    @Override
    boolean isVisible(int line) {
        return mStatusListener.isVisible(line);
    }

    @Override
    void clearCoverCache() {
        // The covers and their positions are cleared under the cache's lock so the two maps stay
        // in step.
        synchronized (mCoverCache) {
            mCoverCache.clear();
            mCoverCache.mPosition.clear();
        }
    }

    void removeCoverCache(String cid) {
        // One content ID is dropped from both the covers and the position map under the same lock.
        synchronized (mCoverCache) {
            mCoverCache.removeCover(cid);
            mCoverCache.mPosition.remove(cid);
        }
    }
}
