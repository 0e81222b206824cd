/*
 * Binds MGOnlineContentsListItem entries to inflated store rows, showing the title, author,
 * description, category icon, download progress, price and look-inside buttons, and cover. Covers
 * come from a LocalCoverBitmapLoader, which calls back through mLocalCoverBitmapLoaderInterface
 * for the centre position, highest bound position and cache size, and reports load results. Each
 * result triggers a refresh. notifyDataSetChanged is coalesced into a single call delayed by 400
 * ms, and that call is dropped while the list is scrolling. Touches on a row, the price button and
 * the look-inside button reach their listeners only when ACTION_DOWN and ACTION_UP land on the
 * same view. The adapter instance lock guards the item list and the status listener.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.ContentsListStatus;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.util.CoverRenderer;
import com.selletor.ebook.reader.util.CoverUtils;
import com.selletor.ebook.reader.util.LocalCoverBitmapLoader;
import com.selletor.ebook.reader.util.WeakSaveImageView;
import com.selletor.ebook.reader.widget.TextViewMultilineEllipse;

import java.util.ArrayList;

public class StoreListViewAdapter extends StoreListView.StoreListViewBaseAdapter {
    /**
     * Holds the position, item and view from ACTION_DOWN so that ACTION_UP fires a listener only
     * when it lands on the same view.
     */
    private static class SavedTouchDownEvent {
        private int mPosition;
        private MGOnlineContentsListItem mItem;
        private View mView;
    }

    public StoreListViewAdapter(Context context, int return_view_resource_id,
            ArrayList<MGOnlineContentsListItem> contentsListItems,
            MGFileManager fmgr) {
        // The caller's list is kept by reference, so updateContentsListItems later clears and
        // refills that same list.
        mItems = contentsListItems;
        mContext = context;
        mLayoutResourceId = return_view_resource_id;
        mInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFileManager = fmgr;
        // Field initializers run before this body, so mLocalCoverBitmapLoaderInterface and
        // mHandler are already set even though they are declared further down.
        mLocalCoverBitmapLoader = new LocalCoverBitmapLoader(fmgr, mLocalCoverBitmapLoaderInterface);
        mLocalCoverBitmapLoader.startLocalCoverBitmapLoader();
        mCoverImageViewKeeper = new WeakSaveImageView();
    }

    private StoreCommon.OnPriceButtonClickedListener mOnPriceButtonClickedListener = null;
    private OnListSelectedListener mOnListSelectedListener = null;
    private StoreCommon.OnLookInsideButtonClickedListener mOnLookInsideButtonClickedListener = null;
    private SavedTouchDownEvent mButtonSavedEvent = new SavedTouchDownEvent();
    private SavedTouchDownEvent mLookInsideSavedEvent = new SavedTouchDownEvent();
    private SavedTouchDownEvent mListSavedEvent = new SavedTouchDownEvent();

    private StoreListView.ListViewStatusListener mListViewStatusListener = null;
    /**
     * Stays 10 until a recycled row is bound, then becomes three times the visible count, for
     * example 6 visible rows give 18. A value of 0 would make getMaxCacheCount return the whole
     * item count.
     */
    private volatile int mImageCacheMax = 10;
    /**
     * Highest position bound by getView since the last onStop, reported to the loader as its
     * maximum position.
     */
    private volatile int mMaxPos = 0;
    private static final int NOTIFY_DATA_SET_CHANGE_DELAYED = 400; //ms
    /**
     * new Handler() binds to the looper of the constructing thread, so the delayed refresh runs on
     * that thread.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mNotifyDataSetChanged = new Runnable() {
        @Override
        public void run() {
            // Skipped while scrolling or when no list view is attached. StoreListView calls
            // notifyDataSetChanged again when scrolling reaches idle, so the refresh happens then.
            synchronized (StoreListViewAdapter.this) {
                if (mListViewStatusListener == null ||
                        mListViewStatusListener.isScrolling()) {
                    return;
                }
            }
            // Calls the BaseAdapter method directly, because the override here would only
            // reschedule this runnable.
            StoreListViewAdapter.super.notifyDataSetChanged();
        }
    };

    private final WeakSaveImageView mCoverImageViewKeeper;
    private final LocalCoverBitmapLoader mLocalCoverBitmapLoader;
    private final LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface mLocalCoverBitmapLoaderInterface =
        new LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface() {
            @Override
            public int getCurrentPosition() {
                // The loader uses this centre row as its current position.
                return getCenterPosotion();
            }

            @Override
            public MGOnlineContentsListItem getContentsItemByPos(int pos) {
                return (MGOnlineContentsListItem) getItem(pos);
            }

            @Override
            public int getMaxPosotion() {
                return mMaxPos;
            }

            @Override
            public int getMaxCacheCount() {
                if (mImageCacheMax == 0) {
                    return getCount();
                }

                return mImageCacheMax;
            }

            @Override
            public void onNotifyLoadResult(int pos, LocalCoverBitmapLoader.CoverLoadResult ret) {
                // Every result except END_TASK schedules a refresh, so getView rebinds the row and
                // picks up the newly loaded bitmap.
                if (ret != LocalCoverBitmapLoader.CoverLoadResult.END_TASK) {
                    notifyDataSetChanged();
                }
            }
        };

    private int getCenterPosotion() {
        synchronized (this) {
            if (mListViewStatusListener == null) {
                return 0;
            }
            int pos = mListViewStatusListener.getFirstPosotion();
            int cnt = mListViewStatusListener.getVieweCnt();
            // Half the visible count past the first row, for example first 10 with 7 visible gives
            // 13. Returns 0 when no list view is attached.
            return (cnt / 2) + pos;
        }
    }

    @Override
    public void onReStart() {
        mLocalCoverBitmapLoader.startLocalCoverBitmapLoader();
        // Refreshes at once, bypassing the delay and the scrolling check in the override.
        super.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        // Drops the registered cover views and stops the loader. mMaxPos is reset so that the
        // maximum position restarts from rows bound afterwards.
        mCoverImageViewKeeper.clearAllImageView();
        mLocalCoverBitmapLoader.finishLocalCoverBitmapLoader();
        mMaxPos = 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            // Inflates with no parent. Only recycled rows update the cache limit, from the list's
            // current visible count.
            view = mInflater.inflate(mLayoutResourceId, null);
        } else {

            int viewcount = 0;
            synchronized (this) {
                if (mListViewStatusListener != null) {
                    viewcount = mListViewStatusListener.getVieweCnt() * 3;
                }
            }
            if (viewcount != 0) {
                mImageCacheMax = viewcount;
                mLocalCoverBitmapLoader.setPendingThreadMax(viewcount);
            }
        }

        final MGOnlineContentsListItem info = (MGOnlineContentsListItem) getItem(position);
        if (info != null) {

            boolean enableListener = true;
            View alphaView = view.findViewById(R.id.store_listitem_alpha_view);
            if (alphaView != null) {
                // A locked item shows the overlay on top, and the row and both buttons lose their
                // touch listeners, with the buttons also disabled.
                if (StoreConfig.isLockedContents(info)) {
                    alphaView.setVisibility(View.VISIBLE);
                    alphaView.bringToFront();
                    enableListener = false;
                } else {
                    alphaView.setVisibility(View.GONE);
                }
            }

            if (enableListener) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Returns true on every event, so the row keeps receiving the rest of the
                        // gesture after ACTION_DOWN.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (mListSavedEvent == null) {
                                mListSavedEvent = new SavedTouchDownEvent();
                            }

                            mListSavedEvent.mPosition = position;
                            mListSavedEvent.mItem = info;
                            mListSavedEvent.mView = view;
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if (mListSavedEvent != null && mListSavedEvent.mView == view) {
                                mListSavedEvent = null;
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // The listener fires only when DOWN and UP land on the same view, and
                            // the saved event is cleared after any UP.
                            if (mListSavedEvent != null && mListSavedEvent.mView == view) {
                                mOnListSelectedListener.OnListSelected(mListSavedEvent.mItem);
                            }
                            mListSavedEvent = null;
                        }

                        return true;
                    }
                });
            } else {
                view.setOnTouchListener(null);
            }

            TextViewMultilineEllipse titleView = (TextViewMultilineEllipse) view
            .findViewById(R.id.store_top_title);
            TextView author = (TextView) view
            .findViewById(R.id.store_contents_author);
            TextViewMultilineEllipse description = (TextViewMultilineEllipse) view
            .findViewById(R.id.store_contents_description);
            ImageView cover = (ImageView) view.findViewById(R.id.BookCover);
            // Registers this cover view under its position so that onStop can clear every
            // registered view.
            mCoverImageViewKeeper.putImageView(position, cover);
            ImageView category_icon = (ImageView) view
            .findViewById(R.id.store_top_category_icon);
            ProgressBar prog_bar = (ProgressBar) view
            .findViewById(R.id.store_progree_bar);
            Button price_btn = (Button) view
            .findViewById(R.id.store_price_button);
            Button lookinside_btn = (Button) view
            .findViewById(R.id.store_lookinside_button);

            if (price_btn != null) {
                StoreUtils.setPriceButton(mContext, price_btn, info,
                        StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                if (enableListener) {
                    price_btn.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                if (mButtonSavedEvent == null) {
                                    mButtonSavedEvent = new SavedTouchDownEvent();
                                }

                                mButtonSavedEvent.mPosition = position;
                                mButtonSavedEvent.mItem = info;
                                mButtonSavedEvent.mView = view;
                            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                if (mButtonSavedEvent != null && mButtonSavedEvent.mView == view) {
                                    mButtonSavedEvent = null;
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (mButtonSavedEvent != null && mButtonSavedEvent.mView == view) {
                                    mOnPriceButtonClickedListener.onPriceButtonClicked(mButtonSavedEvent.mItem);

                                }
                                mButtonSavedEvent = null;
                            }

                            // Returns false so that the button's own touch handling still runs
                            // after this listener.
                            return false;
                        }

                    });

                } else {
                    price_btn.setOnTouchListener(null);
                    price_btn.setEnabled(false);
                }
            }
            if (lookinside_btn != null) {
                StoreUtils.setPreviewButton(mContext, lookinside_btn, info,
                        StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                if (enableListener) {
                    lookinside_btn.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                if (mLookInsideSavedEvent == null) {
                                    mLookInsideSavedEvent = new SavedTouchDownEvent();
                                }

                                mLookInsideSavedEvent.mPosition = position;
                                mLookInsideSavedEvent.mItem = info;
                                mLookInsideSavedEvent.mView = view;
                            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                if (mLookInsideSavedEvent != null && mLookInsideSavedEvent.mView == view) {
                                    mLookInsideSavedEvent = null;
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (mLookInsideSavedEvent != null && mLookInsideSavedEvent.mView == view) {
                                    // Unlike the price and row handlers, the saved event here is
                                    // cleared on UP only when it matches this view.
                                    mOnLookInsideButtonClickedListener.onLookInsideButtonClicked(mLookInsideSavedEvent.mItem);
                                    mLookInsideSavedEvent = null;
                                }
                            }

                            return false;
                        }
                    });
                } else {
                    lookinside_btn.setOnTouchListener(null);
                    lookinside_btn.setEnabled(false);
                }
            }

            if (titleView != null) {
                titleView.setText(info.getTitle());
            }
            if (author != null) {
                author.setText(info.getAuthor());
            }
            if (description != null) {
                description.setText(info.getDescription());
            }
            if (prog_bar != null) {
                // The bar is shown for any downloading, queuing or notify-waiting status of either
                // the content or its preview.
                if (info.checkContentStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                    @Override
                    public boolean checkStatus(MGOnlineContentsListItem contentsListItem) {
                        ContentsListStatus.ContentsStatus cur_status = info.getCurrentStatus();
                        return ((cur_status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING) ||
                            (cur_status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING) ||
                            (cur_status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING) ||
                            (cur_status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING) ||
                            (cur_status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING) ||
                            (cur_status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING));
                    }

                })) {
                    prog_bar.setProgress(info.getDownloadingProgress());
                    prog_bar.setVisibility(View.VISIBLE);
                } else {
                    prog_bar.setVisibility(View.GONE);
                }
            }
            if (category_icon != null) {
                StoreUtils.setCategoryIcon(category_icon,
                        info.getContentsType(),
                        StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
            }

            CoverRenderer coverRenderer = (CoverRenderer) info
            .getCoverBitmapRendere();
            if ((cover != null) && (coverRenderer != null)) {
                // When no bitmap is cached for this position, the position is queued with the
                // loader and a placeholder is shown. The later load result triggers a refresh that
                // binds the real bitmap.
                Bitmap bmp = mLocalCoverBitmapLoader.getCoverBitmap(position);
                if (bmp == null) {
                    mLocalCoverBitmapLoader.setCoverLoadPosition(position);
                    cover.setImageBitmap(CoverUtils
                            .getLoadingCoverBitmap(mContext));
                } else {
                    cover.setImageBitmap(bmp);
                }
            }
        }

        if (mMaxPos < position) {
            mMaxPos = position;
        }

        return view;
    }

    @Override
    public int getCount() {
        synchronized (this) {
            return mItems.size();
        }
    }

    @Override
    public Object getItem(int position) {
        synchronized (this) {
            return mItems.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across updateContentsListItems.
        return position;
    }

    void setOnPriceButtonClickedListener(
            StoreCommon.OnPriceButtonClickedListener listener) {
        mOnPriceButtonClickedListener = listener;
    }

    void setOnListSelectedListener(
            OnListSelectedListener listener) {
        mOnListSelectedListener = listener;
    }

    void setOnLookInsideButtonClickedListener(
            StoreCommon.OnLookInsideButtonClickedListener listener) {
        mOnLookInsideButtonClickedListener = listener;
    }

    void updateContentsListItems(ArrayList<MGOnlineContentsListItem> itemList) {
        synchronized (this) {
            // Replaces the items in place, then stops and restarts the loader so that covers
            // cached under old positions are dropped and reloaded.
            mItems.clear();
            mItems.addAll(itemList);
            refreshAdapter();
        }
    }

    private void refreshAdapter() {
        // Stop must come first: it clears views and the loader before the restart starts loading
        // again and refreshes immediately.
        onStop();
        onReStart();
    }

    public interface OnListSelectedListener {
        void OnListSelected(MGOnlineContentsListItem item);
    }

    private final ArrayList<MGOnlineContentsListItem> mItems;
    private final Context mContext;
    private final int mLayoutResourceId;
    private final LayoutInflater mInflater;
    private final MGFileManager mFileManager;

    @Override
    public void setListViewStatusListener(StoreListView.ListViewStatusListener callback) {
        synchronized (this) {
            mListViewStatusListener = callback;
        }
    }

    @Override
    public synchronized void notifyDataSetChanged() {
        // Each call cancels the pending refresh and reschedules it, so calls at 0, 100 and 200 ms
        // produce one refresh at 600 ms.
        mHandler.removeCallbacks(mNotifyDataSetChanged);
        mHandler.postDelayed(mNotifyDataSetChanged, NOTIFY_DATA_SET_CHANGE_DELAYED);
    }
}
