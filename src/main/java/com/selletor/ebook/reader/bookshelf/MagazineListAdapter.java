/*
 * Adapts a Magazineshelf into list rows: getCount and getView ask the shelf for its matched items,
 * and getView binds each recycled row either to a full book row or, when a search matched nothing,
 * to a single placeholder row. Covers are not loaded while binding: a missing or recycled bitmap
 * in the ListCoverCache queues a CoverLoadRequest, whose runnable either decodes the cover file
 * and posts a delayed update to the row's BookItemObserver, or registers an Observer that queues
 * the request again once the item reports its cover. Each row keeps its bound position in its view
 * tag, and the delayed update checks that tag so a recycled row never gets another item's cover.
 * The edit mode, search mode and shelf fields are read by every bind and click handler, so changes
 * to them show on the next bind.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.ibunko.BookInfo;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.util.CoverUtils;
import com.selletor.ebook.reader.widget.TextViewMultilineEllipse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

class MagazineListAdapter extends BookBaseAdapter {

    /**
     * Prefix put before messages logged under the "PUBLIS" tag.
     */
    private static final String LOGTAG = "MagazineListAdapter:";

    /**
     * Holds one of MagazineShelfActivity's EDITMODE_ constants; any value other than
     * EDITMODE_NORMAL counts as edit mode in isEditMode.
     */
    private int mEditMode = MagazineShelfActivity.EDITMODE_NORMAL;
    /**
     * Source of items, check state, permission and UUID; while null, getCount returns 0 and
     * isPermission returns true.
     */
    private Magazineshelf mBookshelf;

    /**
     * Built once from the R.string.date_format pattern and used only for the purchase or download
     * date text.
     */
    private final SimpleDateFormat mDateFormat;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final MGFileManager mFmgr;
    private final MGPurchaseContentsManager mCmgr;
    private final MGDownloadServiceManager mDlsmgr;

    /**
     * Message code removed from mHandler whenever the list is refreshed or paused.
     */
    private static final int MSG_POST = 0;

    // Cache
    private final ListCoverCache mCoverCache;
    /**
     * Delay in milliseconds between caching a decoded cover and applying it to its row.
     */
    private static final int COVER_UPDATE_DELAYED = 100;

    // リスナ
    private MagazineListStatusListener mStatusListener;
    /**
     * Receives read-button taps; while null, taps are ignored.
     */
    private OnButtonClickListener mOnButtonClickListener = null;
    /**
     * Handler() binds to the Looper of the thread that builds the adapter, so cover loaders post
     * their row updates back to that thread through it.
     */
    private final Handler mHandler = new Handler();

    /**
     * When true, items come from the shelf's search matches and an empty match list becomes one
     * placeholder row.
     */
    private boolean mIsSearchMode = false;

    /**
     * Called on a read-button tap with the row's book info and its cover as found in the cache at
     * that moment, which can be null.
     */
    public interface OnButtonClickListener {
        public void onButtonClick(final BookInfo bi, final Bitmap cover);
    }

    /**
     * Stores the shelf and managers used for cover files and download state, and starts with an
     * empty cover cache.
     */
    public MagazineListAdapter(final Context context, final Magazineshelf bookshelf, final MGFileManager fmgr,
            final MGPurchaseContentsManager cmgr, final MGDownloadServiceManager dlsmgr) {
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBookshelf = bookshelf;
        mDateFormat = new SimpleDateFormat(
                context.getString(R.string.date_format));
        mFmgr = fmgr;
        mCmgr = cmgr;
        mDlsmgr = dlsmgr;
        mCoverCache = new ListCoverCache();
    }

    /**
     * Supplies the permission flag handed to every BookItemObserver; without a shelf it falls back
     * to true.
     */
    private boolean isPermission() {
        boolean isret;
        if (mBookshelf != null) {
            isret = mBookshelf.getPermission();
            Log.d("SHELFDBG","Magazineshelf >> isPermission() = "+isret);
        }
        else{
            isret = true;
            Log.d("SHELFDBG","Magazineshelf >> isPermission() = TRUE");
        }
        return isret;
    }

    /**
     * 本棚を設定する
     * 
     * @param bookshelf
     */
    public void setBookshelf(final Magazineshelf bookshelf) {
        mBookshelf = bookshelf;
    }

    /**
     * 編集モードを設定する <br>
     * 
     * @param editMode
     */
    public void setEditMode(final int editMode) {
        // Leaving edit mode unchecks every item, so old selections do not show up again the next
        // time an edit mode is entered.
        mEditMode = editMode;
        if (!isEditMode()) {
            if (mBookshelf != null) {
                mBookshelf.uncheckAllItems();
            }
        }
    }

    public boolean isEditMode() {
        // True for EDITMODE_ADD, EDITMODE_DELETE, EDITMODE_HIDING, EDITMODE_FREE and any other
        // value not equal to EDITMODE_NORMAL.
        return (mEditMode != MagazineShelfActivity.EDITMODE_NORMAL) ? true : false;
    }

    public int getEditMode() {
        return mEditMode;
    }

    public void setSearchMode(final boolean searchMode) {
        mIsSearchMode = searchMode;
    }

    @Override
    public void notifyDataSetChanged() {
        // Drops queued MSG_POST messages before the rows are rebound.
        mHandler.removeMessages(MSG_POST);
        super.notifyDataSetChanged();
    }

    @Override
    public void pause() {
        // Drops queued MSG_POST messages before the base class pauses.
        mHandler.removeMessages(MSG_POST);
        super.pause();
    }

    @Override
    public boolean isEnabled(final int position) {
        // Only the placeholder row is disabled: position 0 in search mode with no matches. With 0
        // matches the count is 1 and row 0 is disabled; with 3 matches all three rows are enabled.
        return ((!mIsSearchMode) || (position != 0) || (mBookshelf
                .getMatchedItemsCount() > 0));
    }

    @Override
    public int getCount() {
        // Returns 0 when there is no shelf or the account string is empty; in search mode with 0
        // matches it returns 1 for the placeholder row; otherwise it returns the shelf's matched
        // count.
        int count = 0;

        final MGAccountManager mng = PBApplication.instance
                .getAccountManager();
        if ((mBookshelf != null)
                && (!TextUtils.isEmpty(mng.getAccount()))) {
            count = (mIsSearchMode && mBookshelf.getMatchedItemsCount() == 0) ? 1
                    : mBookshelf.getMatchedItemsCount();
        }
        return count;
    }

    @Override
    public Object getItem(final int position) {
        // The search flag is passed so the shelf resolves the position against the list that
        // matches the current mode.
        return mBookshelf.getBookInfo(position, mIsSearchMode);
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id, so ids are not stable when the data changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
            final ViewGroup parent) {

        // A freshly inflated row is registered in the base class's line-view cache and its read
        // button is made non-focusable.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.shelf_book_listitem,
                    parent, false);
            addLineViewWeakCache(convertView);

            // なぞり操作で「読む」ボタン等が選択されないようにフォーカス不可で生成
            Button readButton = (Button) convertView
                    .findViewById(R.id.shelf_read_button);
            readButton.setFocusable(false);
            readButton.setFocusableInTouchMode(false);
        }
        else {
            // なぞり操作で「読む」ボタン等が選択されないように毎回フォーカス不可設定
            Button readButton = (Button) convertView
                    .findViewById(R.id.shelf_read_button);
            readButton.setFocusable(false);
            readButton.setFocusableInTouchMode(false);
            // On a recycled row, the cover cache and the load-request limit are both set to three
            // times the visible line count, e.g. 8 visible lines allow 24 cached covers and 24
            // requests; this is skipped while the listener reports 0 lines, which would set both
            // limits to 0.
            if ((mStatusListener != null)
                    && (mStatusListener.getVisibleLineCount() != 0)) {
                mCoverCache
                        .setCacheSizeLimit(mStatusListener.getVisibleLineCount() * 3);
                setCoverLoadRequestLimit(mStatusListener.getVisibleLineCount() * 3);
            }
        }
        // coverObserverが設定されていない場合は表紙にObserverを設定する
        if (getCoverObserver(getCoverObserverKey(convertView)) == null) {
            Button readbuttonView = (Button) convertView
                    .findViewById(R.id.shelf_read_button);

            putCoverObserver(getCoverObserverKey(convertView),
                    new BookItemObserver(convertView.findViewById(R.id.shelf_cover),readbuttonView, mCmgr, mDlsmgr,isPermission()));
        }
        // positionをViewのTagに保持させておく
        convertView.setTag(position);

        // The placeholder view is used only in search mode with no matches; every other bind uses
        // the full book row.
        return (mIsSearchMode && mBookshelf.getMatchedItemsCount() == 0) ? getSearchResultNoHitView(
                position, convertView, parent) : getDefaultView(position,
                convertView, parent);
    }

    /**
     * Casts the base-class observer to BookItemObserver; the result is null if getView has not
     * registered one for this row.
     */
    private BookItemObserver getCoverObserver(final View lineview) {
        return (BookItemObserver) super
                .getCoverObserver(getCoverObserverKey(lineview));
    }

    /**
     * Pushes the content id, the cover (null while none is loaded), the list view type, the cover
     * flag and the current permission into the row's observer; getView must already have
     * registered the observer or this call fails.
     */
    private void updateCoverObserver(final String cid, final View lineView,
            final Bitmap coverBmp, final int coverFlag) {

        final BookItemObserver observer = getCoverObserver(lineView);
        observer.setItemInfo(cid, coverBmp, BookshelfCoverViewRenderer.ViewType.LIST, coverFlag, isPermission());
    }

    /**
     * Rows are recycled between the placeholder and full layouts, so every sub-view's visibility,
     * the row height and the background are reset here before binding.
     */
    private View getDefaultView(final int position, final View view,
            final ViewGroup parent) {

        final FrameLayout areaTap = (FrameLayout) view
                .findViewById(R.id.shelf_area_tap);
        // Setting a listener makes the tap area clickable; its onClick does nothing.
        areaTap.setOnClickListener(new View.OnClickListener() {
            @Override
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

        // Shows again the title and cover that the placeholder and search layouts hide.
        title.setVisibility(View.VISIBLE);
        view.findViewById(R.id.shelf_cover).setVisibility(View.VISIBLE);

        view.findViewById(R.id.shelf_info_search_mode).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_info_category_author).setVisibility(
                View.VISIBLE);
        view.findViewById(R.id.shelf_info_middle).setVisibility(View.VISIBLE);
        view.findViewById(R.id.shelf_info_bottom).setVisibility(View.VISIBLE);
        view.findViewById(R.id.shelf_search_result_none).setVisibility(
                View.GONE);
        // Puts back the fixed list-item height and the transparent background, undoing the
        // wrap-content height and listitem_bg set by the search layout.
        final View root = view.findViewById(R.id.shelf_list_item);
        root.setVisibility(View.VISIBLE);
        final ViewGroup.LayoutParams params = root.getLayoutParams();
        params.height = mContext.getResources().getDimensionPixelSize(
                R.dimen.shelf_list_item_height);
        root.setLayoutParams(params);
        root.setBackgroundResource(R.drawable.transparent_background);
        // The title always takes exactly two lines and the description at most three.
        title.setMinLines(2);
        title.setMaxLines(2);
        description.setMaxLines(3);

        final ShelfBookInfo info = mBookshelf.getBookInfo(position,
                mIsSearchMode);
        // When the shelf has no info at this position, the observer is cleared with a null id and
        // cover and the row is hidden with GONE while still being counted.
        if (info == null) {
            Log.w("PUBLIS",LOGTAG + "getDefaultView() info == null");
            updateCoverObserver(null, view, null, 0);
            root.setVisibility(View.GONE);
        } else {
            final String cid = info.getID();
            // NORMAL shows neither control; ADD, DELETE and HIDING show check boxes; FREE shows the
            // drag handle.
            // Any other value keeps whatever visibility the recycled row already had.
            switch (mEditMode) {
            case MagazineShelfActivity.EDITMODE_NORMAL:
                dragBtn.setVisibility(View.GONE);
                checkIcon.setVisibility(View.GONE);
                break;
            case MagazineShelfActivity.EDITMODE_ADD:
            case MagazineShelfActivity.EDITMODE_DELETE:
            case MagazineShelfActivity.EDITMODE_HIDING:
                dragBtn.setVisibility(View.GONE);
                checkIcon.setVisibility(View.VISIBLE);
                // The check icon shows filled or blank according to the shelf's check state for
                // this content id.
                if (mBookshelf.isChecked(cid)) {
                    checkIcon.setImageResource(R.drawable.option_shelf_chk_filled);
                } else {
                    checkIcon.setImageResource(R.drawable.option_shelf_chk_blank);
                }
                break;
            case MagazineShelfActivity.EDITMODE_FREE:
                dragBtn.setVisibility(View.VISIBLE);
                checkIcon.setVisibility(View.GONE);
                break;
            default:
                break;
            }

            // Looks up the online listing by content id; a null result makes the row show dashes
            // and no buttons.
            final MGOnlineContentsListItem item = MGContentsManager
                    .getContentsListItemByContentID(cid);
            // The cover flag is taken from the shelf and handed both to the observer and to any
            // cover load request.
            final int coverFlag = ShelfUtils.getCoverFlag(cid,
                    mBookshelf);

            // リスナーを設定(OnClickListener)
            checkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Toggles only in edit mode and only when ShelfUtils allows this book in the
                    // current mode; notifyDataSetChanged then rebinds the rows so the icon
                    // changes.
                    if (isEditMode()
                            && ShelfUtils.checkBookCheckable(cid,getEditMode())) {
                        mBookshelf.toggleCheckedStatus(cid);
                        notifyDataSetChanged();
                    }
                }
            });

            // Fields are filled with dashes, and the observer gets the id and flag with no cover.
            if (item == null) {
                // 内容が無い状態ではボタンは非表示
                updateCoverObserver(cid, view, null, coverFlag);
                tag.setVisibility(View.INVISIBLE);
                category.setVisibility(View.INVISIBLE);
                readBtn.setVisibility(View.INVISIBLE);
                title.setText("---");
                author.setText("---");
                description.setText("");
                pricePurchaseDate.setText(mContext.getResources().getString(
                        R.string.shelf_purchased_date)
                        + ": ---");
            } else {
                // キャッシュから表紙画像を取得する
                Bitmap coverCache = mCoverCache.getCover(cid);
                // A recycled bitmap counts as missing: a load request is queued and the row shows
                // no cover until the loader posts its update.
                if ((coverCache == null) || (coverCache.isRecycled())) {
                    coverCache = null;
                    putCoverLoadRequest(createCoverLoadThread(view, getCoverObserver(view),
                            position, item, coverFlag));
                }
                // The observer is updated right away with either the cached cover or null.
                updateCoverObserver(cid, view, coverCache, coverFlag);

                // A null or unhandled category falls back to the novel icon; COMMIC, spelled as
                // the enum spells it, selects the comic icon.
                final BookInfo.Category biCategory = MagazineDB.getCategory(cid);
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
                // The text fields are read from MagazineDB by content id on every bind.
                title.setText(MagazineDB.getTitle(cid));
                series.setText(MagazineDB.getSeriesShelfTitle(cid));
                author.setText(MagazineDB.getAuthor(cid));
                description.setText(MagazineDB.getDescription(cid));

                readBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Taps are ignored in edit mode or without a listener; the cover is read
                        // from the cache at tap time and can be null if it was evicted.
                        if ((!isEditMode())
                                && (mOnButtonClickListener != null)) {
                            final Bitmap icon = mCoverCache
                                    .getCover(cid);
                            mOnButtonClickListener.onButtonClick(info, icon);
                        }
                    }
                });

                // The series shelf shows only the series title and hides the title, category,
                // description, date and read button; other shelves show the read button only
                // outside edit mode.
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
                // The epoch Date(0) stands for "no date": the purchase date is used first and then
                // the download date, and when neither exists the text shows "---".
                Date purchaseDate = new Date(0L);
                if (MagazineDB.getPurchaseDate(cid) != null) {
                    purchaseDate = MagazineDB.getPurchaseDate(cid);
                } else if (MagazineDB.getDownloadDate(cid) != null) {
                    purchaseDate = MagazineDB.getDownloadDate(cid);
                }
                if (0 == purchaseDate.compareTo(new Date(0L))) {
                    pricePurchaseDate.setText(mContext.getResources().getString(R.string.shelf_purchased_date)+ ": ---");
                } else {
                    // An empty formatted string also shows "---" after the label.
                    String purchaseDateStr = mDateFormat.format(purchaseDate);
                    pricePurchaseDate.setText(mContext.getResources().getString(R.string.shelf_purchased_date)+ ": "
							+ ((purchaseDateStr.length() == 0) ? "---": purchaseDateStr));
                }
            }
        }
        return view;
    }

    /**
     * Builds a compact search-result row: cover, drag handle and main title are hidden, the height
     * wraps its content, and the background is listitem_bg.
     */
    private View getSearchModeView(final int position, final View view,
            final ViewGroup parent) {

        final ImageView checkIcon = (ImageView) view
                .findViewById(R.id.shelf_check_icon);
        final TextView title = (TextView) view
                .findViewById(R.id.shelf_title_search_mode);
        final ImageView category = (ImageView) view
                .findViewById(R.id.shelf_category_search_mode);
        final Button readBtn = (Button) view.findViewById(R.id.shelf_read_button);

        view.findViewById(R.id.shelf_move_image).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_cover).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_title).setVisibility(View.GONE);

        view.findViewById(R.id.shelf_info_search_mode).setVisibility(
                View.VISIBLE);
        view.findViewById(R.id.shelf_info_category_author)
                .setVisibility(View.GONE);
        view.findViewById(R.id.shelf_info_middle).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_info_bottom).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_search_result_none).setVisibility(
                View.GONE);
        final View root = view.findViewById(R.id.shelf_list_item);
        root.setVisibility(View.VISIBLE);
        final ViewGroup.LayoutParams params = root.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        root.setLayoutParams(params);
        root.setBackgroundResource(R.drawable.listitem_bg);

        readBtn.setVisibility(View.GONE);
        category.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);

        final ShelfBookInfo info = mBookshelf.getBookInfo(position,
                mIsSearchMode);

        // Missing info is handled as in the full row: the observer is cleared and the row is
        // hidden.
        if (info == null) {
            updateCoverObserver(null, view, null, 0);
            root.setVisibility(View.GONE);
        } else {
            final String cid = info.getID();
            // This layout never shows a cover, so the observer always gets a null bitmap and flag
            // 0.
            updateCoverObserver(cid, view, null, 0);

            // Same check-icon rules as the full row, except that EDITMODE_FREE also hides the
            // check icon because this layout has no drag handle.
            switch (mEditMode) {
            case MagazineShelfActivity.EDITMODE_NORMAL:
                checkIcon.setVisibility(View.GONE);
                break;
            case MagazineShelfActivity.EDITMODE_ADD:
            case MagazineShelfActivity.EDITMODE_DELETE:
            case MagazineShelfActivity.EDITMODE_HIDING:
                checkIcon.setVisibility(View.VISIBLE);
                if (mBookshelf.isChecked(cid)) {
                    checkIcon
                            .setImageResource(R.drawable.option_shelf_chk_filled);
                } else {
                    checkIcon
                            .setImageResource(R.drawable.option_shelf_chk_blank);
                }
                break;
            case MagazineShelfActivity.EDITMODE_FREE:
                checkIcon.setVisibility(View.GONE);
                break;
            default:
                break;
            }

            title.setText(MagazineDB.getTitle(cid));

            final BookInfo.Category biCategory = MagazineDB.getCategory(cid);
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

            // リスナーを設定(OnClickListener)
            checkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (isEditMode()
                            && ShelfUtils.checkBookCheckable(cid,
                                    getEditMode())) {
                        mBookshelf.toggleCheckedStatus(cid);
                        notifyDataSetChanged();
                    }
                }
            });

            readBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if ((!isEditMode()) && (mOnButtonClickListener != null)) {
                        final Bitmap icon = mCoverCache.getCover(cid);
                        mOnButtonClickListener.onButtonClick(info, icon);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Shows only the "no result" element at the fixed list-item height and hides every book
     * control, including those of the search layout.
     */
    private View getSearchResultNoHitView(final int position, final View view,
            final ViewGroup parent) {
        view.findViewById(R.id.shelf_check_icon).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_title_search_mode).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_category_search_mode).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_read_button).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_move_image).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_cover).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_title).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_info_search_mode).setVisibility(View.VISIBLE);
        view.findViewById(R.id.shelf_info_category_author).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_info_middle).setVisibility(View.GONE);
        view.findViewById(R.id.shelf_info_bottom).setVisibility(View.GONE);

        final View root = view.findViewById(R.id.shelf_list_item);
        final ViewGroup.LayoutParams params = root.getLayoutParams();
        root.setVisibility(View.VISIBLE);
        params.height = mContext.getResources().getDimensionPixelSize(
                R.dimen.shelf_list_item_height);
        root.setLayoutParams(params);
        root.setBackgroundResource(R.drawable.transparent_background);

        view.findViewById(R.id.shelf_search_result_none).setVisibility(View.VISIBLE);

        return view;
    }

    // 行のViewをそのままcoverObserverのキーとして使う
    private View getCoverObserverKey(final View lineview) {
        return lineview;
    }

    /**
     * リスナをセットする
     * 
     * @param listener
     */
    public void setOnButtonClickListener(final OnButtonClickListener listener) {
        mOnButtonClickListener = listener;
    }

    /**
     * setStatusListener
     * 
     * @param listener
     */
    public void setStatusListener(
            final MagazineListStatusListener listener) {
        mStatusListener = listener;
    }

    @Override
    boolean isVisible(final int position) {
        // Without a status listener every position counts as not visible, so delayed cover updates
        // are dropped.
        return (mStatusListener == null) ? false : mStatusListener
                .isVisible(position);
    }

    /**
     * Wraps the cover work in a runnable and returns it as a CoverLoadRequest keyed by content id
     * and position; callers queue it with putCoverLoadRequest.
     */
    private ShelfUtils.CoverLoadRequest createCoverLoadThread(final View lineView,
                                                   final BookItemObserver bookItemObserver, final int position,
                                                   final MGOnlineContentsListItem item, final int coverFlag) {
        final Runnable runnable = new Runnable() {

            // Captures the shelf active when the request was built, so a delayed update can tell
            // whether the shelf was switched in the meantime.
            private final Magazineshelf requestedBookshelf = mBookshelf;
            @Override
            public void run() {
                // Keeps one loading observer per content id: the previous one is detached from the
                // item and forgotten before a new one is made, so repeated requests for the same
                // content do not pile up observers.
                final Observer oldObserver = getCoverLoadingObserver(item.mContentID);
                if (oldObserver != null) {
                    item.deleteCoverLoadingObserver(oldObserver);
                }
                removeCoverLoadingObserver(item.mContentID);

                // When the item notifies with its own content id, the observer detaches itself and
                // posts a new load request through mHandler; on that run the file is checked
                // again.
                final Observer observer = new Observer() {
                    @Override
                    public void update(final Observable observable,
                            final Object data) {
                        final String contentID = (String) data;
                        if (contentID.equals(item.getContentsId())) {
                            item.deleteCoverLoadingObserver(this);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    putCoverLoadRequest(createCoverLoadThread(
                                            lineView, bookItemObserver,
                                            position, item, coverFlag));
                                }
                            });
                        }
                    }
                };

                // The observer is added before the file check; if the file exists and no load is
                // reported, it is removed again and the file is decoded directly.
                final boolean isCoverLoading = item
                        .isCoverLoadingAndAddObserver(observer);
                final boolean exist = CoverUtils.isExistFile(item.mContentID, mFmgr);
                if (exist && !isCoverLoading) {
                    item.deleteCoverLoadingObserver(observer);
                    final Bitmap bitmap = CoverUtils.loadTmpImage(
                            item.getContentsId(), mFmgr);
                    // A decoded cover is cached together with its position, which eviction uses,
                    // and is applied to the row COVER_UPDATE_DELAYED ms later on the handler
                    // thread.
                    if (bitmap != null) {
                        mCoverCache.setCover(item.getContentsId(), bitmap,
                                position);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("PUBLIS",LOGTAG + "createCoverLoadThread: " + position);
                                // Three checks guard the update: the shelf UUID still matches, the
                                // row's tag still equals the requested position, and the position
                                // is still visible. For example, a request for position 5 whose
                                // row was rebound to 12 sees tag 12 and skips.
                                if(!requestedBookshelf.getUUID().equals(mBookshelf.getUUID())){
                                    Log.d("PUBLIS",LOGTAG +  "createCoverLoadThread: not much book shelf");
                                } else {
                                    final int currentPos = Integer.valueOf(lineView.getTag().toString());
                                    if (currentPos == position) {
                                        if (isVisible(position)) {
                                            bookItemObserver.setItemInfo(
                                                    item.mContentID,
                                                    bitmap,
                                                    BookshelfCoverViewRenderer.ViewType.LIST,
                                                    coverFlag,isPermission());
                                        } else {
                                            Log.d("PUBLIS",LOGTAG +"createCoverLoadThread: can not update cover");
                                        }
                                    }
                                }
                            }
                        }, COVER_UPDATE_DELAYED);
                    }
                } else {
                    // Otherwise the observer is remembered under the content id, and getIcon(true)
                    // is called on the item only when the file is missing; the observer queues the
                    // request again when the item notifies.
                    putCoverLoadingObserver(item.mContentID, observer);
                    if (!exist) {
                        item.getIcon(true);
                    }
                    Log.d("PUBLIS", LOGTAG + "createCoverLoadThread()"
                            + " pos=" + position + " exist=" + exist
                            + " isCoverLoading=" + isCoverLoading);
                }
            }
        };

        // The third constructor argument is always 0 for this adapter's requests.
        final ShelfUtils.CoverLoadRequest request = new ShelfUtils.CoverLoadRequest(
                item.mContentID, position, 0, runnable);
        return request;
    }

    /**
     * Returns the middle of the visible rows: first visible position plus half the visible count,
     * e.g. first 20 with 8 lines gives 24; 0 without a listener.
     */
    private int getCenterPosotion() {
        return (mStatusListener == null) ? 0 : mStatusListener
                .getFirstVisiblePosition()
                + (mStatusListener.getVisibleLineCount() / 2);
    }

    @Override
    void clearCoverCache() {
        // Locks the cache object itself; setCover is a synchronized method of the same object, so
        // clearing and adding share one monitor.
        synchronized (mCoverCache) {
            mCoverCache.clear();
            mCoverCache.mPosition.clear();
        }
    }

    /**
     * Removes the bitmap and its recorded position together under the same lock, so eviction never
     * sees a position without its cover.
     */
    void removeCoverCache(final String cid) {
        synchronized (mCoverCache) {
            mCoverCache.removeCover(cid);
            mCoverCache.mPosition.remove(cid);
        }
    }

    /**
     * Adds a content-id-to-position map to the base cover cache, so eviction can drop the cover
     * farthest from the middle of the visible rows.
     */
    private class ListCoverCache extends ShelfUtils.CoverCache {

        private final HashMap<String, Integer> mPosition;

        public ListCoverCache() {
            super();
            mPosition = new HashMap<String, Integer>();
        }

        /**
         * Evicts the single entry farthest from the center; ties keep the first one found, and
         * because the scan starts at distance 0 with a strict comparison, nothing is removed when
         * every entry sits at the center. Example: center 24 and positions 10, 25, 40 give
         * distances 14, 1, 16, so 40 is evicted.
         */
        @Override
        protected void reduceCache() {
            int count = 0;
            String key = null;
            final int centerPos = getCenterPosotion();

            final Set<String> keySet = mPosition.keySet();
            final Iterator<String> i = keySet.iterator();
            while (i.hasNext()) {
                final String cid = i.next();
                final int position = mPosition.get(cid);
                final int distance = Math.abs(position - centerPos);
                if (distance > count) {
                    key = cid;
                    count = distance;
                }
            }
            if (key != null) {
                removeCover(key);
                mPosition.remove(key);
            }
        }

        /**
         * Stores the bitmap through the base cache and then records its position; a later call for
         * the same id overwrites both.
         */
        public synchronized void setCover(final String cid,
                final Bitmap bitmap, final int position) {
            super.setCover(cid, bitmap);
            mPosition.put(cid, position);
        }
    }
}
