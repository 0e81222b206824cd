/*
 * Shows the list for switching bookshelves and routes taps on it. initView adds one header row for
 * each leading preset shelf, then an add-shelf header, and binds a BookshelfListAdapter over a
 * BookshelfArray loaded from BookshelfDB. setEditMode changes the headers, the title and the
 * dividers here, and the row accessories in the adapter, and it clears all checks. onItemClick
 * maps each tapped position to ShelfChangeListListener according to the mode, and the DDListView
 * drop callback reorders the shared array. initView must run before setEditMode, isEditMode,
 * getEditMode, updateShelfList, editArray or any tap, because those use fields that only initView
 * assigns.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.util.ImageViewUtil;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.widget.BackGroundDecoratedFrameLayout;

import java.util.ArrayList;

/**
 * 本棚の一覧を表示するリストビュー
 */
public class BookshelfListView extends LinearLayout implements AdapterView.OnItemClickListener {

    /**
     * この本棚リストを利用することで発生した各種操作に応答するリスナー
     */
    public interface ShelfChangeListListener {
        /**
         * 引数で指定位置の本棚がタップされたことを通知する
         *
         * @param position タップされた本棚が何番目の項目かを示す値
         */
        void onSelect(int position);

        /**
         * Receives null when the footer row or the add-shelf row is tapped in EDITMODE_MENU. A null
         * argument resolves to this overload because an int cannot be null.
         */
        void onSelect(Bookshelf bookshelf);

        /**
         * 引数で指定位置の本棚リストがタップされたことを通知する
         *
         * @param bookshelfs タップされた本棚のリスト
         */
        boolean onSelectList(ArrayList<Bookshelf> bookshelfs);

        /**
         * 引数で指定位置の本棚をドロップしたことを通知する
         *
         * @param source ソース本棚
         * @param target ドロップ本棚
         */
        void onDrop(int source, int target);
    }

    /**
     * The inner shelf views of the preset header rows, one per preset added in initView.
     * setEditMode shows them only in NORMAL mode.
     */
    private final ArrayList<View> mPresetShelfViewList = new ArrayList<View>();
    private BookshelfArray mBookshelfArray;
    private BookshelfListAdapter mAdapter;
    private View mAddShelf;
    private TextView mTitle;
    /**
     * The number of header rows, counting the presets and the add-shelf row. With two presets it
     * is 3. isHeader, isFooter and the drop offset all depend on it.
     */
    private int mHeaderViewsCount;
    private ShelfChangeListListener mListener;
    private BackGroundDecoratedFrameLayout mTitleBackground;
    /**
     * Kept so that showToast can cancel the previous toast before showing a new one.
     */
    private Toast mToast;
    private DDListView mShelfChangeList;

    public BookshelfListView(final Context context, final AttributeSet attrSet) {
        super(context, attrSet);

    }

    /**
     * bookShelfList is used only to build the preset headers. The adapter's rows come from
     * BookshelfDB, not from this argument.
     */
    public void initView(final ArrayList<Bookshelf> bookShelfList) {
        mShelfChangeList = (DDListView) findViewById(R.id.shelf_listview);

        View presetShelfView = null;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loop stops at the first shelf that is neither ALL_SHELF nor SERIES_SHELF. Presets
        // that come after a user shelf in the list get no header.
        for (Bookshelf bookshelf : bookShelfList) {
            // プリセット本棚が続く間だけヘッダーに追加する
            if (bookshelf.getShelfType() != Bookshelf.ShelfType.ALL_SHELF
                    && bookshelf.getShelfType() != Bookshelf.ShelfType.SERIES_SHELF) {
                break;
            }

            presetShelfView = inflater.inflate(R.layout.shelf_listitem_header, null);

            TextView shelfName = (TextView) presetShelfView.findViewById(R.id.shelf_name);
            shelfName.setText(bookshelf.getName());

            TextView shelfDescription = (TextView) presetShelfView.findViewById(R.id.shelf_description);

            // For ALL_SHELF, the name set just above is replaced by a string resource, and the
            // description is also taken from resources.
            if (bookshelf.getShelfType() == Bookshelf.ShelfType.ALL_SHELF) {
                // 「すべて」の本棚ヘッダーの本棚名を変更
                shelfName.setText(getResources().getString(R.string.main_home));
                shelfDescription.setText(getResources().getString(R.string.preset_shelf_desc_all));
            } else {
                shelfName.setText(bookshelf.getName());
                shelfDescription.setText(bookshelf.getDescription());
            }

            mPresetShelfViewList.add(presetShelfView.findViewById(R.id.shelf_bookshelf)); // 表示切替用に登録
            mShelfChangeList.addHeaderView(presetShelfView);
        }

        // プリセット本棚の最後の領域に区切りを表示
        if (presetShelfView != null) {
            // After the loop, presetShelfView holds the last preset header, so the separator
            // appears only below the final preset. With no presets, presetShelfView stays null and
            // no separator is shown.
            LinearLayout category = (LinearLayout) presetShelfView.findViewById(R.id.category);
            category.setVisibility(View.VISIBLE);
            category.setOnClickListener(null);
        }

        // The add-shelf row is added after all presets, so its list position equals the number of
        // preset headers. onItemClick recognises it by comparing with
        // BookshelfArray.ADD_MY_BOOKSHELF_INDEX.
        View addMenu = inflater.inflate(R.layout.shelf_listitem_add_menu, null);
        mAddShelf = addMenu.findViewById(R.id.shelf_add_shelf);
        mShelfChangeList.addHeaderView(addMenu);

        mBookshelfArray = new BookshelfArray(BookshelfDB.getInstance().getBookshelfList());
        mAdapter = new BookshelfListAdapter(getContext(), R.layout.shelf_listitem, mBookshelfArray);
        mShelfChangeList.setAdapter(mAdapter);
        mShelfChangeList.setDropListener(new DDListView.DropListener() {
            public void drop(int from, int to) {
                // Drop positions are shifted by one less than the header count before use. With 3
                // header rows, a move from 2 to 5 becomes drop(4, 7), and the listener receives
                // those same shifted numbers.
                int fromPosition = from + (mHeaderViewsCount - 1);
                int toPosition = to + (mHeaderViewsCount - 1);

                mBookshelfArray.drop(fromPosition, toPosition);
                if (mListener != null) {
                    mListener.onDrop(fromPosition, toPosition);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        // Assigned after setDropListener, but it is read only when a drop fires, so it is already
        // set by then. It must be read after both kinds of header are added for the count to
        // include them all.
        mHeaderViewsCount = mShelfChangeList.getHeaderViewsCount();
        mShelfChangeList.setOnItemClickListener(this);

        mTitle = (TextView) findViewById(R.id.shelf_list_title);
        mTitleBackground = (BackGroundDecoratedFrameLayout) findViewById(R.id.shelf_list_title_background);
    }

    public boolean isEditMode() {
        return mAdapter.isEditMode();
    }

    /**
     * 編集モードを設定する
     *
     * @param editMode 編集モード
     */
    public void setEditMode(int editMode) {
        mAdapter.setEditMode(editMode);

        // Preset headers are visible only in NORMAL mode, and the add row only in MENU mode. Each
        // handled mode clears every check, so selections never carry over a mode switch. Any other
        // value changes only the adapter's mode.
        switch (editMode) {
            case ShelfActivity.EDITMODE_NORMAL:
                for (View presetShelfView : mPresetShelfViewList) {
                    presetShelfView.setVisibility(View.VISIBLE);
                }
                mAddShelf.setVisibility(View.GONE);
                mBookshelfArray.uncheckAll();
                mShelfChangeList.setHeaderDividersEnabled(false);
                mShelfChangeList.setFooterDividersEnabled(false);
                mTitle.setText(R.string.shelf_menu_change);
                break;
            case ShelfActivity.EDITMODE_ADD:
                for (View presetShelfView : mPresetShelfViewList) {
                    presetShelfView.setVisibility(View.GONE);
                }
                mAddShelf.setVisibility(View.GONE);
                mBookshelfArray.uncheckAll();
                mShelfChangeList.setHeaderDividersEnabled(false);
                mShelfChangeList.setFooterDividersEnabled(false);
                mTitle.setText(R.string.shelf_select_shelf);
                break;
            case ShelfActivity.EDITMODE_MENU:
                for (View presetShelfView : mPresetShelfViewList) {
                    presetShelfView.setVisibility(View.GONE);
                }
                mAddShelf.setVisibility(View.VISIBLE);
                mBookshelfArray.uncheckAll();
                mShelfChangeList.setHeaderDividersEnabled(true);
                mShelfChangeList.setFooterDividersEnabled(true);
                mTitle.setText(R.string.shelf_menu_edit);
                break;
        }

        // Needed because the adapter chooses each row's accessories inside getView from the new
        // mode.
        mAdapter.notifyDataSetChanged();
    }

    public int getEditMode() {
        return mAdapter.getEditMode();
    }

    public void updateShelfList() {
        mBookshelfArray.updateArray();
    }

    /**
     * 本棚が削除されたことを通知するリスナをセットする
     *
     * @param listener 本棚が削除されたことを通知するリスナ
     */
    public void setOnRemovedShelfListener(final BookshelfListAdapter.OnRemoveListener listener) {
        // Before initView, mAdapter is null and the listener is dropped without notice, so call
        // this after initView.
        if (mAdapter != null) {
            mAdapter.setOnRemovedShelfListener(listener);
        }
    }

    /**
     * 本棚リストの操作を通知するリスナをセットする
     *
     * @param listener 本棚リストの操作を通知するリスナ
     */
    public void setShelfChangeListListener(ShelfChangeListListener listener) {
        mListener = listener;
    }

    /**
     * 本棚リストを変更する
     *
     * @param bookshelf 変更に使用する本棚
     * @param isAdd     追加か更新かを設定する　trueなら追加
     * @return 常にtrue
     */
    public boolean editArray(Bookshelf bookshelf, boolean isAdd) {
        if (isAdd) {
            mBookshelfArray.add(bookshelf, true);
        } else {
            mBookshelfArray.update(bookshelf, true);
        }
        return true;
    }

    /*
     * (非 Javadoc)
     * タップされた本棚を選択する
     *
     * 注記：mListenerがnullの場合は選択を通知しない。
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
        // Positions here count header rows too. NORMAL reports an index, ADD reports a one-shelf
        // list, and MENU reports a shelf, or null for the footer row or the add row.
        switch (mAdapter.getEditMode()) {
            case ShelfActivity.EDITMODE_NORMAL:
                // 本棚追加メニューより後ろの位置は1つ前にずらして通知する
                if (BookshelfArray.ADD_MY_BOOKSHELF_INDEX < position) {
                    // In EDITMODE_NORMAL the add row is hidden but still takes a position, so later
                    // positions are reported one lower. If the index is 2, position 5 is reported
                    // as 4.
                    position--;
                }
                if (mListener != null) {
                    mListener.onSelect(position);
                }
                break;
            case ShelfActivity.EDITMODE_ADD:
                // Only user-shelf rows produce a selection. Taps on a preset header, the add row
                // or the footer are ignored in ADD mode.
                if (!isHeader(position) && !isFooter(position)) {
                    ArrayList<Bookshelf> list = new ArrayList<Bookshelf>();
                    // getRaw receives the list position, header rows included.
                    Bookshelf bs = mBookshelfArray.getRaw(position);
                    list.add(bs);
                    if (mListener != null) {
                        mListener.onSelectList(list);
                    }
                }
                break;
            case ShelfActivity.EDITMODE_MENU:
                // Header taps are handled below; only the add row reacts to them, and preset
                // headers do nothing.
                if (!isHeader(position)) {
                    Bookshelf bookshelf = null;
                    if (!isFooter(position)) {
                        bookshelf = mBookshelfArray.getRaw(position);
                    }
                    if (mListener != null) {
                        mListener.onSelect(bookshelf);
                    }
                } else if (isAddMyBookshelfMenu(position)) {
                    // Adding a shelf is refused while any shelf is checked. A toast is shown
                    // instead of calling the listener.
                    if (mAdapter.getCheckedItemCount() > 0) {
                        showToast(R.string.shelf_msg_cannot_add_myshelf);
                    } else {
                        if (mListener != null) {
                            mListener.onSelect(null);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Clears the images of all ImageViews under this view before detaching.
        ImageViewUtil.removeAllImageViewImage(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // mTitleBackground is null until initView runs, so attaching before that skips the
        // refresh.
        if (mTitleBackground != null) {
            mTitleBackground.updateChildImage();
        }
    }

    private boolean isHeader(int position) {
        // With 3 header rows, positions 0 to 2 are headers.
        return position < mHeaderViewsCount;
    }

    private boolean isAddMyBookshelfMenu(int position) {
        return position == BookshelfArray.ADD_MY_BOOKSHELF_INDEX;
    }

    private boolean isFooter(int position) {
        int myBookshelfListSize = mBookshelfArray.getMyBookshelvesCount();
        // Any position past the last user shelf counts as the footer. With 3 headers and 5 user
        // shelves, position 8 gives 8 - 3 = 5 >= 5, so it is the footer.
        return position - mHeaderViewsCount >= myBookshelfListSize;
    }

    private void showToast(int resId) {
        // Cancelling first stops repeated taps from queuing toasts one after another.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT);
        mToast.show();
    }
}
