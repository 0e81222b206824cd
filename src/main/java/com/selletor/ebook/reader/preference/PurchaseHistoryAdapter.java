/*
 * Filters a collection of store content items down to those marked purchased that also have a
 * purchase date, sorts them by purchase date and title, and serves them as rows of a ListView.
 * getView fills each row's title, author, category icon, formatted purchase date and download
 * progress bar. It stores the date view, progress bar and download button on the row as tags, then
 * passes the row to an optional OnGetViewListener. Callers can look items up by object or content
 * ID and add or remove items later. The list accessors are synchronized on the adapter, and
 * addItem re-sorts so the construction order is kept.
 */
package com.selletor.ebook.reader.preference;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.ContentsListStatus;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.store.StoreUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * 購入履歴設定Activityが使う、ListView用CustomAdapterクラス実装
 *
 */
class PurchaseHistoryAdapter extends BaseAdapter {

    private static final String LOGTAG = "PurchaseHistoryAdapter";
    
    /**
     * ListViewの各Itemが描画される際に呼び出されるコールバックリスナ定義
     *
     */
    public static interface OnGetViewListener {
        /**
         *
         * @param index リスト上の位置
         * @param itemView インフレートされたView
         */
        public void onGetView(int index, View itemView);
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Holds only the purchased items in comparator order; after construction it is read and
     * changed only inside this adapter's synchronized methods.
     */
    private final ArrayList<MGOnlineContentsListItem> mContentsList;
    private OnGetViewListener mGetViewListener;
    private final SimpleDateFormat mDateFormat;
    /**
     * Always false, so isEnabled reports every row as not selectable by the ListView.
     */
    private final boolean mIsViewEnabled = false;

    /**
     *
     * @param context アプリケーションのContext
     * @param contentsList ListViewに表示する単位(リスト1行分)のコンテンツリスト
     */
    public PurchaseHistoryAdapter (Context context,  Collection<MGOnlineContentsListItem> contentsList) {
        super();
        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentsList = generateContentsList(contentsList);
        // The pattern comes from the date_format string resource and is reused for every row's
        // purchase date.
        mDateFormat = new SimpleDateFormat(mContext.getString(R.string.date_format));
    }

    /**
     * コンストラクタ内で一度だけ呼び出される
     * 与えられた全コンテンツから購入済のものだけを選択し、日付・タイトルでソートする
     * @param contentsList 全コンテンツリスト
     * @return 購入済コンテンツリスト
     */
    private ArrayList<MGOnlineContentsListItem> generateContentsList (Collection<MGOnlineContentsListItem> contentsList) {
        // Works on a copy, so the removals below never touch the caller's collection.
        final ArrayList<MGOnlineContentsListItem> newList = new ArrayList<MGOnlineContentsListItem>(contentsList);
        for (int i = 0; i < newList.size(); ++i) {
            MGOnlineContentsListItem item = newList.get(i);
            if (item.isPurchased() == false || item.getPurchasedDate() == null) {
                // Removing index i shifts the next element into slot i, so i is stepped back to
                // examine it. For example, with [A unpurchased, B], A is removed, i goes to -1,
                // the loop's ++i returns it to 0, and B is checked next.
                newList.remove(i);
                --i;
            }
        }
        Collections.sort(newList, MGOnlineContentsListItem.mSortPurchaseDateAndTitleComparator);
        return newList;
    }

    public synchronized int getCount() {
        return mContentsList.size();
    }

    public synchronized Object getItem(int position) {
        // An out-of-range position returns null instead of throwing; getView depends on this to
        // hide stale rows.
        if (position >= 0 && position < mContentsList.size()) {
            return mContentsList.get(position);
        } else {
            return null;
        }
    }

    public long getItemId(int position) {
        // IDs are plain positions, so an item's ID changes when an item above it is added or
        // removed.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return mIsViewEnabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.purchase_history_item, null);
        }

        MGOnlineContentsListItem item = (MGOnlineContentsListItem)getItem(position);


        ImageView icon = (ImageView)v.findViewById(R.id.purchase_historyt_item_icon);
        TextView author = (TextView)v.findViewById(R.id.purchase_historyt_item_author);
        TextView content = (TextView)v.findViewById(R.id.purchase_historyt_item_title);
        TextView price_date = (TextView)v.findViewById(R.id.purchase_historyt_item_price_and_date);

        // A null item, such as a position past the end after deleteItem shrank the list, hides the
        // row with GONE and logs a warning instead of filling it.
        if (item == null) {
            v.setVisibility(View.GONE);
            String message = "(MGOnlineContentsListItem) getItem(" + String.valueOf(position) + ") is null";
            Log.w(LOGTAG, message);
        } else {
            if (content != null) {
                content.setText(item.getTitle());
            }
            if (author != null) {
                author.setText(item.getAuthor());
            }
            if (icon != null) {
                StoreUtils.setCategoryIcon(icon, item.getContentsType());
            }
            if (price_date != null) {
                String strDate = "";
                if (item.getPurchasedDate() != null) {
                    strDate = mDateFormat.format(item.getPurchasedDate());
                }
                price_date.setText(strDate);
            }
            // Stores these views as tags, so code holding only the row, such as the
            // OnGetViewListener, can reach them without another findViewById.
            v.setTag(R.id.purchase_history_tag_contents_textview_price_date, price_date);
            final ProgressBar progbar = (ProgressBar)v.findViewById(R.id.purchase_history_item_progress);
            // The bar is shown only in the DOWNLAODING state; INVISIBLE rather than GONE keeps its
            // space in the layout.
            if (item.getPriceButtonStatus() == ContentsListStatus.ButtonStatus.DOWNLAODING) {
                progbar.setVisibility(View.VISIBLE);
            } else {
                progbar.setVisibility(View.INVISIBLE);
            }
            // The progress is set even while the bar is hidden, so it is current when the bar next
            // appears.
            progbar.setProgress(item.getDownloadingProgress());
            v.setTag(R.id.purchase_history_tag_contents_progressbar, progbar);
            final Button btn = (Button)v.findViewById(R.id.purchase_history_item_btn_download);
            v.setTag(R.id.purchase_history_tag_contents_button, btn);
            // The listener runs last, after every tag is set, and only for non-null items.
            if (mGetViewListener != null) {
                mGetViewListener.onGetView(position, v);
            }

        }

        return v;
    }

    /**
     *
     * @param item
     * @return (存在する場合は)itemのリスト上の位置
     */
    public synchronized int getItemIndex(MGOnlineContentsListItem item) {
        // Matches by equals and returns -1 when the item is absent.
        return mContentsList.indexOf(item);
    }

    /**
     *
     * @param contentID
     * @return (存在する場合は) ユニークなcontentIDを持つitem
     */
    public synchronized MGOnlineContentsListItem getItem(String contentID) {
        MGOnlineContentsListItem result = null;
        // Linear scan that returns the first item whose mContentID equals the argument, or null if
        // none matches.
        for (int i = 0, num = getCount(); i < num; i++) {
            MGOnlineContentsListItem item = mContentsList.get(i);
            if (item.mContentID.equals(contentID)) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     *
     * @param item 追加対象
     * @return 成否
     * List内に同一item存在時はfalse
     */
    public synchronized boolean addItem (MGOnlineContentsListItem item) {
        boolean result = false;
        // Duplicates are detected with equals; after an insert the whole list is re-sorted to keep
        // date-and-title order.
        if (mContentsList.contains(item) == false) {
            mContentsList.add(item);
            result = true;
            Collections.sort(mContentsList, MGOnlineContentsListItem.mSortPurchaseDateAndTitleComparator);
        }
        return result;
    }

    /**
     *
     * @param item 削除対象
     * @return 成否
     * 存在しない項目に対してはfalse
     */
    public synchronized boolean deleteItem(MGOnlineContentsListItem item) {
        // No re-sort is needed because removal keeps the remaining order; returns false when the
        // item is absent.
        return mContentsList.remove(item);
    }

    /**
     * View取得時、コールバックが通知される
     * @param listener
     */
    public void setOnGetViewListener(OnGetViewListener listener) {
        mGetViewListener = listener;
    }
}
