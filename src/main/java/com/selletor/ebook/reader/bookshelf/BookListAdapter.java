/*
 * Binds bookshelf entries to rows of a vertical list, using a standard row, a compact search row
 * or a single "no hits" placeholder. getView inflates or recycles a row, tags it with its position
 * and attaches one BookItemObserver per row view. It then hands the row to a builder that fills
 * text and icons from BookshelfDB and sets visibility from the edit mode and shelf type. Covers
 * come from a position-aware ListCoverCache; on a miss, a request from createCoverLoadThread reads
 * the image file or waits on the content item. A delayed update then draws the cover only if the
 * shelf, the row's tag and its visibility still match, and the attached BookListStatusListener
 * supplies the visible range used for cache sizing, visibility checks and eviction.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.ibunko.BookInfo;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.util.CoverUtils;
import com.selletor.ebook.reader.widget.TextViewMultilineEllipse;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * 縦一列のリストを表示する際のLinLayoutコントローラ
 * 
 */
class BookListAdapter extends BookBaseAdapter {
    /** ログ用TAG */
    private static final String LOGTAG = "BookListAdapter:";
    /** メッセージを特定する定数 */
    private static final int MSG_POST = 0;
    /**
     * カバー更新の遅延
     */
    private static final int COVER_UPDATE_DELAYED = 100;
    /** 編集モード */
    private int mEditMode = ShelfActivity.EDITMODE_NORMAL;
    /** コンテクスト */
    private final Context mContext;
    /** ステータスリスナ */
    private BookListStatusListener mStatusListener;
    /** レイアウトインフレータ */
    private final LayoutInflater mInflater;
    /** 本棚データ */
    private Bookshelf mBookshelf;
    /** リストビューボタンクリックリスナ */
    private OnButtonClickListener mOnButtonClickListener = null;
    /** 日付のフォーマット */
    private final SimpleDateFormat mDateFormat;
    /** ファイルマネージャー */
    private final MGFileManager mFmgr;
    /** 購入コンテンツマネージャ */
    private final MGPurchaseContentsManager mCmgr;
    /** ダウンロードサービスマネージャ */
    private final MGDownloadServiceManager mDlsmgr;
    /**
     * ハンドラ
     */
    private final Handler mHandler = new Handler();
    /** サムネイルキャッシュ */
    private final ListCoverCache mCoverCache;
    /** 親shelfActivityから送られてくる検索モードフラグ */
    private boolean mIsSearchMode = false;

    /**
     * リストビューボタンクリックリスナ<br>
     * BookListAdapterのgetViewでボタンをクリックしたときに、オーナーに通知する
     */
    public interface OnButtonClickListener {
        /**
         * リストビューボタンクリック時コールバック<br>
         * アダプタのgetViewでボタンをクリックしたときに、該当するBookInfoとサムネイルのBitmapが呼ばれる
         * 
         * @param bookInfo
         *            ブックインフォ
         * @param thumbnail
         *            サムネイル
         */
        public void onButtonClick(BookInfo bookInfo, Bitmap thumbnail);
    }

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     * @param bookshelf
     *            ブックシェルフ
     * @param fmgr
     *            ファイルマネージャ
     * @param cmgr
     *            コンテントマネージャ
     * @param dlsmgr
     *            ダウンロードマネージャ
     */
    public BookListAdapter(final Context context, final Bookshelf bookshelf,
            final MGFileManager fmgr, final MGPurchaseContentsManager cmgr,
            final MGDownloadServiceManager dlsmgr) {
        super();
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBookshelf = bookshelf;
        // The pattern comes from the date_format string resource, and this one formatter is shared
        // by every row this adapter binds.
        mDateFormat = new SimpleDateFormat(mContext
                .getString(R.string.date_format));
        mFmgr = fmgr;
        mCmgr = cmgr;
        mDlsmgr = dlsmgr;
        // The cover cache starts with whatever limit ShelfUtils.CoverCache sets; getView later
        // resizes it from the visible line count once rows are being recycled.
        mCoverCache = new ListCoverCache();
    }

    /**
     * 本棚をセットする
     * 
     * @param bookshelf
     *            本棚
     */
    public void setBookshelf(final Bookshelf bookshelf) {
        // Only the reference is swapped; a delayed cover update built against the previous shelf
        // sees a different UUID and is skipped.
        mBookshelf = bookshelf;
    }

    /**
     * 編集モードを設定する
     * 
     * @param editMode
     *            編集モード
     */
    public void setEditMode(final int editMode) {
        mEditMode = editMode;
        // Returning to EDITMODE_NORMAL clears every check mark so the next edit session starts
        // empty, while switching into or between edit modes keeps existing checks.
        if (!isEditMode()) {
            mBookshelf.uncheckAllItems();
        }
    }

    /**
     * 編集モードか通常モードかを調べる<br>
     * 
     * @return フラグ 編集モードの場合 true
     */
    public boolean isEditMode() {
        // Any value other than EDITMODE_NORMAL counts as edit mode, including values the row
        // builders' switch statements do not list.
        return (mEditMode != ShelfActivity.EDITMODE_NORMAL);
    }

    /**
     * 編集モードを返す<br>
     * 
     * @return 編集モード
     */
    public int getEditMode() {
        return mEditMode;
    }

    /**
     * サーチモードを変更する <br>
     * 
     * @param searchMode
     *            サーチモード
     */
    public void setSearchMode(final boolean searchMode) {
        // The flag is read at bind time by getCount, isEnabled, getItem and the row builders, so
        // rows reflect a change only when they are bound again.
        mIsSearchMode = searchMode;
    }

    /**
     * データを更新する
     */
    @Override
    public void notifyDataSetChanged() {
        // Drops messages with code MSG_POST still queued on mHandler before the list rebinds its
        // rows.
        mHandler.removeMessages(MSG_POST);
        super.notifyDataSetChanged();
    }

    /**
     * 停止 ハンドラを削除する
     */
    @Override
    public void pause() {
        // Drops queued MSG_POST messages on mHandler before the base adapter pauses.
        mHandler.removeMessages(MSG_POST);
        super.pause();
    }

    /**
     * 指定位置のListItemが有効かどうかを判定する<br>
     * サーチモードのとき、情報ヒットなし項目はdisableにする。
     * 
     * @param position
     *            リスト位置
     * @return 有効の場合 true
     */
    @Override
    public boolean isEnabled(final int position) {
        // Only the placeholder row is disabled: in search mode with no matches getCount reports 1
        // and position 0 is the "no hits" row, so it cannot be selected.
        return !(mIsSearchMode && position == 0 && mBookshelf
                .getMatchedItemsCount() <= 0);
    }

    @Override
    public int getCount() {
        // A search with zero matches still yields one row so the "no hits" message can be shown;
        // e.g. 0 matches gives 1 and 5 matches gives 5.
        if (mIsSearchMode && mBookshelf.getMatchedItemsCount() == 0) {
            return 1;
        }
        return mBookshelf.getMatchedItemsCount();
    }

    @Override
    public Object getItem(final int position) {
        // The search flag makes the position index the filtered list while searching.
        return mBookshelf.getBookInfo(position, mIsSearchMode);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are plain positions, so a row's id changes whenever the list is reordered or
        // filtered.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        View view;
        if (convertView == null) {
            // New views are registered with the base adapter's weak line-view cache; a recycled
            // view is the same object, so this happens once per view.
            view = mInflater.inflate(R.layout.shelf_book_listitem, parent,
                    false);
            addLineViewWeakCache(view);
            // A focusable button inside a list row keeps the ListView from receiving clicks on the
            // row, so focus is turned off on every bind.
            final Button readButton = (Button) view
                    .findViewById(R.id.shelf_read_button);
            readButton.setFocusable(false);
            readButton.setFocusableInTouchMode(false);
        } else {
            view = convertView;
            final Button readButton = (Button) view
                    .findViewById(R.id.shelf_read_button);
            readButton.setFocusable(false);
            readButton.setFocusableInTouchMode(false);
            // Limits are resized on recycle, when the list has laid-out rows: with 4 visible lines
            // both the cover cache and the pending-load limit become 12. A count of 0 leaves the
            // previous limits.
            if (mStatusListener != null
                    && mStatusListener.getVisibleLineCount() != 0) {
                mCoverCache.setCacheSizeLimit(mStatusListener
                        .getVisibleLineCount() * 3);
                setCoverLoadRequestLimit(mStatusListener.getVisibleLineCount()
                        * 3);
            }
        }

        /* Viewのタイプごとにデフォルトの書籍カバーObserver生成 */
        /* 既にリストビューに登録されている場合破棄しない */
        if (getCoverObserver(getCoverObserverKey(view)) == null) {
            // The observer is keyed by the row view itself, so each physical row gets one observer
            // for its cover and read button, created on first bind and reused after recycling.
            final Button readButton = (Button) view
                    .findViewById(R.id.shelf_read_button);
            putCoverObserver(getCoverObserverKey(view),
                    new BookItemObserver(view.findViewById(R.id.shelf_cover),
                            readButton, mCmgr, mDlsmgr, true));
        }

        // The position tag lets a delayed cover update check that this view still shows the same
        // row before drawing into it.
        view.setTag(Integer.valueOf(position));

        // This branch runs after the observer setup, so the "no hits" row also has an observer
        // attached.
        if (mIsSearchMode && mBookshelf.getMatchedItemsCount() == 0) {
            return getSearchResultNoHitView(position, view, parent);
        }

        return getDefaultView(position, view, parent);
    }

    /**
     * 対応するViewにバインドしている書籍カバーオブザーバーを取得する
     * 
     * @param view
     *            対応するView
     * @return 対応するViewにバインドしている書籍カバーオブザーバ
     */
    private BookItemObserver getCoverObserver(final View view) {
        return super.getCoverObserver(getCoverObserverKey(view));
    }

    /**
     * セルの状態を更新する
     * 
     * @param cid
     *            コンテントID
     * @param lineView
     *            セルビュー
     * @param coverBmp
     *            サムネイル画像
     * @param coverFlag
     *            カバーフラグ
     */
    private void updateCoverObserver(final String cid, final View lineView,
            final Bitmap coverBmp, final int coverFlag) {
        // Rebinds the row's observer to a content id, bitmap and cover flag in LIST style; a null
        // id and bitmap with flag 0 resets it for hidden rows. getView creates the observer before
        // any builder calls this.
        final BookItemObserver observer = getCoverObserver(lineView);
        observer.setItemInfo(cid, coverBmp, BookshelfCoverViewRenderer.ViewType.LIST, coverFlag, true);
    }

    /**
     * カテゴリと本棚種別によって異なる標準の1行表示を描画する
     * 
     * @param position
     *            データインデックス
     * @param view
     *            1行表示領域
     * @param parent
     *            親ビュー
     * @return 一行ビュー
     */
    private View getDefaultView(final int position, final View view,
            final ViewGroup parent) {
        // Setting a listener also marks the area clickable, so taps on it are taken by this empty
        // handler.
        final FrameLayout areaTap = (FrameLayout) view
                .findViewById(R.id.shelf_area_tap);
        areaTap.setOnClickListener(new FrameLayout.OnClickListener() {
            public void onClick(final View v) {
            }
        });

        final ImageView dragBtn = (ImageView) view
                .findViewById(R.id.shelf_move_image);
        final ImageView checkIcon = (ImageView) view
                .findViewById(R.id.shelf_check_icon);
        final ImageView category = (ImageView) view
                .findViewById(R.id.shelf_category);
        final TextViewMultilineEllipse title = (TextViewMultilineEllipse) view
                .findViewById(R.id.shelf_title);
        final TextView series = (TextView) view
                .findViewById(R.id.shelf_series);
        final TextView author = (TextView) view
                .findViewById(R.id.shelf_author);
        final TextViewMultilineEllipse description = (TextViewMultilineEllipse) view
                .findViewById(R.id.shelf_description);
        final TextView pricePurchaseDate = (TextView) view
                .findViewById(R.id.shelf_price_purchasedate);
        final Button readBtn = (Button) view
                .findViewById(R.id.shelf_read_button);
        final ImageView tag = (ImageView) view.findViewById(R.id.tag_icon);

        // Every visibility and the height are reset because a recycled view may last have been
        // laid out as a search or "no hits" row.
        title.setVisibility(View.VISIBLE);
        view.findViewById(R.id.shelf_cover).setVisibility(View.VISIBLE);
        view.findViewById(R.id.shelf_info_search_mode)
                .setVisibility(View.GONE);
        view.findViewById(R.id.shelf_info_category_author).setVisibility(
                View.VISIBLE);
        view.findViewById(R.id.shelf_info_middle).setVisibility(View.VISIBLE);
        view.findViewById(R.id.shelf_info_bottom).setVisibility(View.VISIBLE);
        view.findViewById(R.id.shelf_search_result_none).setVisibility(
                View.GONE);
        final View root = view.findViewById(R.id.shelf_list_item);
        root.setVisibility(View.VISIBLE);
        final ViewGroup.LayoutParams params = root.getLayoutParams();
        params.height = mContext.getResources().getDimensionPixelSize(
                R.dimen.shelf_list_item_height);
        root.setLayoutParams(params);
        root.setBackgroundResource(R.drawable.transparent_background);
        // The title always takes exactly two lines, while the description may use up to three.
        title.setMinLines(2);
        title.setMaxLines(2);
        description.setMaxLines(3);

        final ShelfBookInfo info = mBookshelf.getBookInfo(position,
                mIsSearchMode);
        // A missing entry hides the whole row and clears its observer, so a recycled view does not
        // keep the previous book's cover.
        if (info == null) {
            Log.w("PUBLIS", LOGTAG + "getDefaultView() info == null");
            updateCoverObserver(null, view, null, 0);
            root.setVisibility(View.GONE);
        } else {
            final String cid = info.getID();

            // NORMAL hides both icons, ADD, DELETE and HIDING show the check box, and FREE shows
            // the drag handle. Any other value leaves both icons as the recycled view had them.
            switch (mEditMode) {
            // NORMAL hides both icons, ADD, DELETE and HIDING show the check box, and FREE shows
            // the drag handle.
            case ShelfActivity.EDITMODE_NORMAL:
                dragBtn.setVisibility(View.GONE);
                checkIcon.setVisibility(View.GONE);
                break;

            case ShelfActivity.EDITMODE_ADD:
            case ShelfActivity.EDITMODE_DELETE:
            case ShelfActivity.EDITMODE_HIDING:
                dragBtn.setVisibility(View.GONE);
                checkIcon.setVisibility(View.VISIBLE);
                if (mBookshelf.isChecked(cid)) {
                    checkIcon
                            .setImageResource(R.drawable.option_shelf_chk_filled);
                } else {
                    checkIcon.setImageResource(R.drawable.option_shelf_chk_blank);
                }
                break;

            case ShelfActivity.EDITMODE_FREE:
                dragBtn.setVisibility(View.VISIBLE);
                checkIcon.setVisibility(View.GONE);
                break;

            default:
                break;
            }

            // The online contents item drives cover loading; without it the row shows "---"
            // placeholders and no cover is requested.
            final MGOnlineContentsListItem item = MGContentsManager
                    .getContentsListItemByContentID(cid);

            final int coverFlag = ShelfUtils.getCoverFlag(cid, mBookshelf);

            // Edit mode is re-read when the icon is tapped, so a row bound in edit mode ignores
            // taps after the mode returns to normal. A toggle redraws every row through
            // notifyDataSetChanged.
            checkIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    if (isEditMode()
                            && ShelfUtils.checkBookCheckable(cid,
                                    getEditMode())) {
                        mBookshelf.toggleCheckedStatus(cid);
                        notifyDataSetChanged();
                    }
                }
            });

            if (item == null) {
                updateCoverObserver(cid, view, null, coverFlag);
                tag.setVisibility(View.INVISIBLE);
                category.setVisibility(View.INVISIBLE);
                readBtn.setVisibility(View.INVISIBLE);
                // Placeholder text; the date line reads the purchased-date label followed by ":
                // ---".
                title.setText("---");
                author.setText("---");
                description.setText("");

                final String purchaseDate = mContext.getResources().getString(
                        R.string.shelf_purchased_date)
                        + ": ---";
                pricePurchaseDate.setText(purchaseDate);
            } else {

                // A cached bitmap is used only while it is not recycled. On a miss the row is
                // bound with no cover now and a load request is queued, which later fills the
                // cover through the same observer.
                Bitmap coverCache = mCoverCache.getCover(cid);
                if (coverCache == null || coverCache.isRecycled()) {
                    coverCache = null;
                    putCoverLoadRequest(createCoverLoadThread(view,
                            getCoverObserver(view), position, item, coverFlag));
                }

                updateCoverObserver(cid, view, coverCache, coverFlag);

                // A missing category gets the novel icon, the same as any category other than
                // COMMIC or WALLPAPER.
                BookInfo.Category biCategory = BookshelfDB.getCategory(cid);
                if (biCategory == null) {
                    category.setBackgroundResource(R.drawable.opt_productslist_novel_icon);
                } else {
                    switch (biCategory) {
                    case COMMIC:
                        category.setBackgroundResource(R.drawable.opt_productslist_comic_icon);
                        break;

                    case WALLPAPER:
                        category.setBackgroundResource(R.drawable.opt_productslist_wall_icon);
                        break;

                    default:
                        category.setBackgroundResource(R.drawable.opt_productslist_novel_icon);
                        break;
                    }
                }
                title.setText(BookshelfDB.getTitle(cid));
                series.setText(BookshelfDB.getSeriesShelfTitle(cid));
                author.setText(BookshelfDB.getAuthor(cid));
                description.setText(BookshelfDB.getDescription(cid));

                // The purchase date is preferred over the download date; with neither, the line
                // shows the label followed by ": ---".
                String PurchaseDateStr = "";
                if (BookshelfDB.getPurchaseDate(cid) != null) {
                    PurchaseDateStr = mDateFormat.format(BookshelfDB
                            .getPurchaseDate(cid));
                } else if (BookshelfDB.getDownloadDate(cid) != null) {
                    PurchaseDateStr = mDateFormat.format(BookshelfDB
                            .getDownloadDate(cid));
                }
                pricePurchaseDate.setText(mContext.getResources().getString(
                        R.string.shelf_purchased_date)
                        + ": "
                        + ((PurchaseDateStr.length() == 0) ? "---"
                                : PurchaseDateStr));

                // The cover is looked up when the button is pressed, not at bind time, so it is
                // null if the cache has dropped it since. Taps do nothing in edit mode or with no
                // listener set.
                readBtn.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(final View v) {
                        if (!isEditMode() && mOnButtonClickListener != null) {
                            Bitmap cover = mCoverCache.getCover(cid);
                            mOnButtonClickListener.onButtonClick(info, cover);
                        }
                    }
                });

                // Series shelves show only the series title besides the cover. Every other shelf
                // type shows title, category, description and date, plus the read button outside
                // edit mode.
                if (ShelfState.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
                    title.setVisibility(View.GONE);
                    series.setVisibility(View.VISIBLE);
                    category.setVisibility(View.GONE);
                    description.setVisibility(View.GONE);
                    pricePurchaseDate.setVisibility(View.GONE);
                    readBtn.setVisibility(View.GONE);
                } else {
                    title.setVisibility(View.VISIBLE);
                    series.setVisibility(View.GONE);
                    category.setVisibility(View.VISIBLE);
                    description.setVisibility(View.VISIBLE);
                    pricePurchaseDate.setVisibility(View.VISIBLE);

                    if (!isEditMode()) {
                        readBtn.setVisibility(View.VISIBLE);
                    } else {
                        readBtn.setVisibility(View.GONE);
                    }
                }
            }
        }
        return view;
    }

    /**
     * サーチモード時の1行表示を描画する
     * 
     * @param position
     *            リスト位置
     * @param view
     *            1行表示領域
     * @param parent
     *            親ビュー
     * @return 一行ビュー
     */
    private View getSearchModeView(final int position, final View view,
            final ViewGroup parent) {
        // Compact row: cover, drag handle and detail blocks are hidden, and only a check box,
        // category icon and title remain visible.
        final ImageView checkIcon = (ImageView) view
                .findViewById(R.id.shelf_check_icon);
        final TextView title = (TextView) view
                .findViewById(R.id.shelf_title_search_mode);
        final ImageView category = (ImageView) view
                .findViewById(R.id.shelf_category_search_mode);
        final Button readBtn = (Button) view
                .findViewById(R.id.shelf_read_button);

        view.findViewById(R.id.shelf_move_image).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_cover).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_title).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_info_search_mode)
                .setVisibility(View.VISIBLE);
        view.findViewById(R.id.shelf_info_category_author).setVisibility(
                View.GONE);
        view.findViewById(R.id.shelf_info_middle).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_info_bottom).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_search_result_none)
                .setVisibility(View.GONE);
        final View root = view.findViewById(R.id.shelf_list_item);
        root.setVisibility(View.VISIBLE);
        final ViewGroup.LayoutParams params = root.getLayoutParams();
        // Unlike the standard row, this one wraps its content instead of using the fixed list item
        // height.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        root.setLayoutParams(params);
        root.setBackgroundResource(R.drawable.listitem_bg);

        readBtn.setVisibility(View.GONE);
        category.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);

        final ShelfBookInfo info = mBookshelf.getBookInfo(position,
                mIsSearchMode);
        if (info == null) {
            updateCoverObserver(null, view, null, 0);
            root.setVisibility(View.GONE);
        } else {
            final String cid = info.getID();
            // No cover is shown in this layout, so the observer gets the id with no bitmap and
            // flag 0.
            updateCoverObserver(cid, view, null, 0);

            // Unlike the standard row, FREE mode only hides the check box, and no drag handle is
            // shown in any mode.
            switch (mEditMode) {
            case ShelfActivity.EDITMODE_NORMAL:
                checkIcon.setVisibility(View.GONE);
                break;

            case ShelfActivity.EDITMODE_ADD:
            case ShelfActivity.EDITMODE_DELETE:
            case ShelfActivity.EDITMODE_HIDING:
                checkIcon.setVisibility(View.VISIBLE);
                if (mBookshelf.isChecked(cid)) {
                    checkIcon
                            .setImageResource(R.drawable.option_shelf_chk_filled);

                } else {
                    checkIcon.setImageResource(R.drawable.option_shelf_chk_blank);
                }
                break;

            case ShelfActivity.EDITMODE_FREE:
                checkIcon.setVisibility(View.GONE);
                break;

            default:
                break;
            }
            title.setText(BookshelfDB.getTitle(cid));
            BookInfo.Category biCategory = BookshelfDB.getCategory(cid);
            if (biCategory == null) {
                category.setBackgroundResource(R.drawable.opt_productslist_novel_icon);
            } else {
                switch (biCategory) {
                case COMMIC:
                    category.setBackgroundResource(R.drawable.opt_productslist_comic_icon);
                    break;

                case WALLPAPER:
                    category.setBackgroundResource(R.drawable.opt_productslist_wall_icon);
                    break;

                default:
                    category.setBackgroundResource(R.drawable.opt_productslist_novel_icon);
                    break;
                }
            }

            checkIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    if (isEditMode()
                            && ShelfUtils.checkBookCheckable(cid, getEditMode())) {
                        mBookshelf.toggleCheckedStatus(cid);
                        notifyDataSetChanged();
                    }
                }
            });
            readBtn.setOnClickListener(new Button.OnClickListener() {
                public void onClick(final View v) {
                    if (!isEditMode() && mOnButtonClickListener != null) {
                        Bitmap cover = mCoverCache.getCover(cid);
                        mOnButtonClickListener.onButtonClick(info, cover);
                    }
                }
            });
        }
        return view;
    }

    /**
     * 情報ヒットなし
     * 
     * @param position
     *            リスト位置
     * @param view
     *            1行表示領域
     * @param parent
     *            親ビュー
     * @return 一行ビュー
     */
    private View getSearchResultNoHitView(final int position, final View view,
            final ViewGroup parent) {
        // Hides every content part and shows only the no-result message at the standard row height
        // on a transparent background; position and parent are not used.
        view.findViewById(R.id.shelf_check_icon).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_title_search_mode).setVisibility(
                View.GONE);
        view.findViewById(R.id.shelf_category_search_mode).setVisibility(
                View.GONE);
        view.findViewById(R.id.shelf_read_button).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_move_image).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_cover).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_title).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_info_search_mode)
                .setVisibility(View.VISIBLE);
        view.findViewById(R.id.shelf_info_category_author).setVisibility(
                View.GONE);
        view.findViewById(R.id.shelf_info_middle).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_info_bottom).setVisibility(View.GONE);

        final View root = view.findViewById(R.id.shelf_list_item);
        final ViewGroup.LayoutParams params = root.getLayoutParams();
        root.setVisibility(View.VISIBLE);
        params.height = mContext.getResources().getDimensionPixelSize(
                R.dimen.shelf_list_item_height);
        root.setLayoutParams(params);
        root.setBackgroundResource(R.drawable.transparent_background);

        view.findViewById(R.id.shelf_search_result_none).setVisibility(
                View.VISIBLE);

        return view;
    }

    /**
     * CoverViewに対応するObserverを取得するキーを指定<br>
     * 
     * @param lineView
     *            行ビュー
     * @return CoverKey
     */
    private View getCoverObserverKey(final View lineView) {
        // The row view itself is the key, so observers follow physical views rather than list
        // positions.
        return lineView;
    }

    /**
     * リストビューボタンクリックリスナをセット<br>
     * getViewに渡されたButtonがクリックされた時に呼ばれるリスナーを設定する
     * 
     * @param onButtonClickListener
     *            リスナ
     */
    public void setOnButtonClickListener(
            final OnButtonClickListener onButtonClickListener) {
        mOnButtonClickListener = onButtonClickListener;
    }

    /**
     * ステータスリスナーを登録する
     * 
     * @param listener
     *            ステータスリスナー
     */
    public void setStatusListener(final BookListStatusListener listener) {
        mStatusListener = listener;
    }

    /**
     * リスト位置のデータが画面に表示されるか調べる
     * 
     * @param position
     *            リスト位置
     * @return 表示される場合 true
     */
    @Override
    boolean isVisible(final int position) {
        // With no status listener every position counts as not visible, so delayed cover updates
        // are never drawn.
        return mStatusListener == null ? false : mStatusListener
                .isVisible(position);
    }

    /**
     * Wraps one content item's cover load in a request that carries its content id and position;
     * the runnable runs whenever the base adapter processes that request.
     */
    private ShelfUtils.CoverLoadRequest createCoverLoadThread(final View lineView,
            final BookItemObserver bookItemObserver, final int position,
            final MGOnlineContentsListItem item, final int coverFlag) {
        final Runnable runnable = new Runnable() {
            // Captured when the request is built, so the delayed update can tell whether
            // setBookshelf replaced the shelf in the meantime.
            private final Bookshelf requestedBookshelf = mBookshelf;

            public void run() {
                // At most one loading observer per content id is kept in the adapter: any earlier
                // one is detached from the item and forgotten before a new one is added.
                final Observer oldObserver = getCoverLoadingObserver(item.mContentID);
                if (oldObserver != null) {
                    item.deleteCoverLoadingObserver(oldObserver);
                }
                removeCoverLoadingObserver(item.mContentID);

                // When the item notifies with this same content id, the observer detaches itself
                // and posts a fresh request on mHandler for the same row, position and flag.
                final Observer observer = new Observer() {
                    public void update(final Observable observable,
                            final Object data) {
                        String contentID = (String) data;
                        if (contentID.equals(item.getContentsId())) {
                            item
                                    .deleteCoverLoadingObserver(this);
                            mHandler.post(new Runnable() {
                                public void run() {
                                    putCoverLoadRequest(createCoverLoadThread(
                                            lineView, bookItemObserver,
                                            position, item, coverFlag));
                                }
                            });
                        }
                    }
                };

                // Registers the observer and reports whether a load is already in progress, in one
                // call.
                final boolean isCoverLoading = item
                        .isCoverLoadingAndAddObserver(observer);

                final boolean exist = CoverUtils.isExistFile(item.mContentID,
                        mFmgr);

                // The file is read right away only if it exists and no load is in progress; the
                // observer is not needed then and is removed.
                if (exist && !isCoverLoading) {
                    item.deleteCoverLoadingObserver(observer);
                    final Bitmap bitmap = CoverUtils.loadTmpImage(item
                            .getContentsId(), mFmgr);
                    if (bitmap != null) {
                        // The cover is cached with its list position, which ListCoverCache uses to
                        // choose what to evict.
                        mCoverCache.setCover(item.getContentsId(), bitmap, position);
                        // After COVER_UPDATE_DELAYED (100 ms) the row is drawn only if the shelf
                        // UUID is unchanged, the view's tag still equals this position (not
                        // recycled to another row) and the position is visible; otherwise the
                        // bitmap just stays cached for the next bind.
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                Log.d("PUBLIS", LOGTAG + "createCoverLoadThread: "
                                        + position);
                                if (!requestedBookshelf.getUUID().equals(
                                        mBookshelf.getUUID())) {
                                    Log.d("PUBLIS", LOGTAG
                                            + "createCoverLoadThread: not much book shelf");
                                } else {
                                    final int currentPos = ((Integer) lineView
                                            .getTag()).intValue();
                                    if (currentPos == position) {
                                        if (isVisible(position)) {
                                            bookItemObserver.setItemInfo(
                                                    item.mContentID, bitmap,
                                                    BookshelfCoverViewRenderer.ViewType.LIST,
                                                    coverFlag, true);
                                        } else {
                                            Log.d("PUBLIS", LOGTAG
                                                    + "createCoverLoadThread: can not update cover");
                                        }
                                    }
                                }
                            }
                        }, COVER_UPDATE_DELAYED);
                    }
                } else {
                    // The observer is kept so a later request can detach it; a missing file also
                    // asks the item for its icon, and the observer retries when notified.
                    putCoverLoadingObserver(item.mContentID, observer);
                    if (!exist) {
                        item.getIcon(true);
                    }
                    Log.d("PUBLIS", LOGTAG + "createCoverLoadThread() pos="
                            + position + " exist=" + exist + " isCoverLoading="
                            + isCoverLoading);
                }
            }
        };

        final ShelfUtils.CoverLoadRequest request = new ShelfUtils.CoverLoadRequest(item.mContentID,
                position, 0, runnable);
        return request;
    }

    /**
     * 表示領域の中心の位置
     * 
     * @return the center
     */
    private int getCenterPosotion() {
        // The center is the first visible position plus half the visible line count, e.g. 10 + 4/2
        // = 12. With no listener it is 0, so eviction then picks the highest cached position.
        int center = 0;

        if (mStatusListener != null) {
            center = mStatusListener.getFirstVisiblePosition()
                    + mStatusListener.getVisibleLineCount()
                    / 2;
        }
        return center;
    }

    /**
     * キャッシュをクリア
     */
    @Override
    void clearCoverCache() {
        // Locks the cache object, which is the same lock the synchronized setCover takes, so
        // bitmaps and their positions are cleared together.
        synchronized (mCoverCache) {
            mCoverCache.clear();
            mCoverCache.mPosition.clear();
        }
    }

    /**
     * 指定したキャッシュ項目を削除する
     * 
     * @param cid
     *            コンテントID
     */
    void removeCoverCache(final String cid) {
        // Removes both the bitmap and its position under that lock so the two maps stay in step.
        synchronized (mCoverCache) {
            mCoverCache.removeCover(cid);
            mCoverCache.mPosition.remove(cid);
        }
    }

    /**
     * 表示領域の中心からもっとも離れた項目を削除する 表示領域の長さを超えたときにリストビューの中心からもっとも離れた項目を削除する
     * 
     */
    private class ListCoverCache extends ShelfUtils.CoverCache {
        /**
         * Maps content id to list position for each cover stored through setCover; reduceCache
         * reads it to pick the farthest entry.
         */
        private final HashMap<String, Integer> mPosition = new HashMap<String, Integer>();

        public ListCoverCache() {
            super();
        }

        @Override
        protected void reduceCache() {
            // Evicts the one entry farthest from the visible center: with center 12 and cached
            // positions 3, 15 and 20 the distances are 9, 3 and 8, so position 3 goes. Ties keep
            // the first found, and if every entry is at distance 0 nothing is removed.
            final int centerPos = getCenterPosotion();

            int maxDistance = 0;
            String candidate = null;

            final Set<String> keySet = mPosition.keySet();
            final Iterator<String> i = keySet.iterator();
            while (i.hasNext()) {
                final String key = i.next();
                final int position = mPosition.get(key).intValue();

                if (Math.abs(position - centerPos) > maxDistance) {
                    candidate = key;
                    maxDistance = Math.abs(position - centerPos);
                }
            }

            if (candidate != null) {
                removeCover(candidate);
                mPosition.remove(candidate);
            }
        }

        /**
         * キャッシュするカバー画像とリスト位置をセットする
         * 
         * @param cid
         *            コンテンツID key
         * @param cover
         *            画像 value
         * @param position
         *            リスト位置
         */
        public synchronized void setCover(final String cid,
                final Bitmap cover, final int position) {
            // Stores the bitmap through the base cache first, then records its position, both
            // under this object's lock.
            super.setCover(cid, cover);
            mPosition.put(cid, Integer.valueOf(position));
        }
    }
}
