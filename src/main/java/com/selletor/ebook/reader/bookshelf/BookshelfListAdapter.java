/*
 * Binds the user's own bookshelves from a BookshelfArray to list rows, filling in name and
 * description and choosing each row's accessories from the current edit mode. A tap on the check
 * icon toggles that shelf's checked flag. A tap on the delete button removes the shelf from the
 * array and reports it through OnRemoveListener. Both taps end with notifyDataSetChanged, so
 * getView runs again and re-applies the mode to every row. The mode and the array are the only
 * state, and BookshelfListView sets the mode through setEditMode.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selletor.ebook.reader.R;

/**
 * ListViewに本棚情報を表示するためのAdapter
 */
class BookshelfListAdapter extends BaseAdapter {
    /**
     * Rows cover only user shelves; preset shelves are list headers. Row accessories are set for
     * modes NORMAL, ADD and MENU only. Any other value sets nothing, so a recycled row keeps the
     * accessories it had.
     */
    private final LayoutInflater mInflater;
    /**
     * Inflated for every new row. The layout must contain all six ids that getView looks up, or
     * findViewById returns null and the setVisibility calls throw.
     */
    private final int mLayoutResourceId;
    /**
     * The same instance that BookshelfListView holds, so check toggles and removals made here are
     * seen by that view and the reverse.
     */
    private final BookshelfArray mBookshelfArray;
    private OnRemoveListener mOnRemoveListener;
    /**
     * Rows start in NORMAL mode until setEditMode is called.
     */
    private int mEditMode = ShelfActivity.EDITMODE_NORMAL;

    public BookshelfListAdapter(final Context context, final int layout, final BookshelfArray bookshelfArray) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutResourceId = layout;
        mBookshelfArray = bookshelfArray;
    }

    @Override
    public int getCount() {
        // プリセット本棚を除いたカウント数を返す
        return mBookshelfArray.getMyBookshelvesCount();
    }

    @Override
    public Object getItem(final int position) {
        return mBookshelfArray.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id, so the id of a shelf changes when rows above it are
        // removed or dropped.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Reuses a recycled row when ListView offers one. Every view state below is set again, so
        // the row must not keep settings from its last position.
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutResourceId, null);
        }

        ImageView checkIcon = (ImageView) convertView.findViewById(R.id.shelf_check_icon);
        TextView name = (TextView) convertView.findViewById(R.id.shelf_name);
        TextView description = (TextView) convertView.findViewById(R.id.shelf_description);
        ImageView rightArrow = (ImageView) convertView.findViewById(R.id.shelf_right_arrow);
        final ImageView dragger = (ImageView) convertView.findViewById(R.id.shelf_move_image);
        final Button delete = (Button) convertView.findViewById(R.id.shelf_delete);

        // Listeners are attached again on every call and capture this call's position, so a
        // recycled row never acts on the shelf it showed before.
        checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bookshelf bs = mBookshelfArray.get(position);
                bs.setChecked(!bs.isChecked());
                // A redraw is needed because MENU mode picks the icon, delete button and drag handle
                // from the checked flag.
                notifyDataSetChanged();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The shelf is removed before the listener runs. The listener receives the id that
                // mBookshelfArray reports for this position after the removal.
                mBookshelfArray.remove(position, true);
                if (mOnRemoveListener != null) {
                    mOnRemoveListener.onRemove(mBookshelfArray.getItemId(position));
                }
                notifyDataSetChanged();
            }
        });

        final Bookshelf bs = mBookshelfArray.get(position);
        name.setText(bs.getName());
        description.setText(bs.getDescription());

        // The per-mode visibilities assume a recycled row; each handled case sets all four
        // accessories.
        switch (mEditMode) {
            case ShelfActivity.EDITMODE_NORMAL:
                checkIcon.setVisibility(View.GONE);
                rightArrow.setVisibility(View.VISIBLE);
                dragger.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                break;
            case ShelfActivity.EDITMODE_ADD:
                checkIcon.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
                dragger.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                break;
            case ShelfActivity.EDITMODE_MENU:
                checkIcon.setVisibility(View.VISIBLE);
                // A checked row shows the delete button and hides the drag handle, and an
                // unchecked row does the opposite. A row therefore offers either dragging or
                // deleting, never both at once.
                if (bs.isChecked()) {
                    checkIcon.setBackgroundResource(R.drawable.option_shelf_del_vert);
                    delete.setVisibility(View.VISIBLE);
                    dragger.setVisibility(View.GONE);
                } else {
                    checkIcon.setBackgroundResource(R.drawable.option_shelf_del_land);
                    delete.setVisibility(View.GONE);
                    dragger.setVisibility(View.VISIBLE);
                }
                rightArrow.setVisibility(View.GONE);
                break;
        }

        return convertView;
    }

    public void setOnRemovedShelfListener(final OnRemoveListener listener) {
        mOnRemoveListener = listener;
    }

    public interface OnRemoveListener {
        void onRemove(final int shelfId);
    }

    /**
     * 本棚の編集モードを設定する
     *
     * @param editMode 編集モード
     */
    public void setEditMode(int editMode) {
        mEditMode = editMode;
    }

    /**
     * 本棚の編集モードかどうかを取得する
     */
    public boolean isEditMode() {
        // Any mode but NORMAL counts as editing, including the plain selection mode ADD.
        return mEditMode != ShelfActivity.EDITMODE_NORMAL;
    }

    /**
     * 本棚の編集モードを取得する
     */
    public int getEditMode() {
        return mEditMode;
    }

    /**
     * @return チェックされた数
     */
    public int getCheckedItemCount() {
        // Delegates to the shared array. BookshelfListView uses this count to refuse adding a
        // shelf while any shelf is checked.
        return mBookshelfArray.getCheckedItemCount();
    }
}
