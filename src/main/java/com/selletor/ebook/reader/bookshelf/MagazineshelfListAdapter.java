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

class MagazineshelfListAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final int mLayoutResourceId;
    private final MagazineshelfArray mMagazineshelfArray;
    private int mEditMode = MagazineShelfActivity.EDITMODE_NORMAL;
    private OnRemoveListener mOnRemoveListener;

  public interface OnRemoveListener {
        void onRemove(int id);
    }

    /** 
    * constructor
    *@param context Context
    *@param layoutResourceId id of layout resource file
    *@param magazineshelfArray array of shelves
    */
    public MagazineshelfListAdapter(final Context context, final int layoutResourceId, final MagazineshelfArray magazineshelfArray) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutResourceId = layoutResourceId;
        mMagazineshelfArray = magazineshelfArray;
    }

    @Override
    public int getCount() {
        // Rows go through MagazineshelfArray.get, which skips list entry 0, so the rows show list
        // entries 1 through the MY_SHELF count.
        return mMagazineshelfArray.getMyBookshelvesCount();
    }

    @Override
    public Object getItem(int position) {
        return mMagazineshelfArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the adapter position, not the shelf's list index.
        return position;
    }

    /** 
    * get view
    *@param position position
    *@param convertView convertView
    *@param parent ViewGroup
    *@return View
    */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            // Recycled views keep the old visibility and listeners, so everything below is set
            // again on every bind.
            convertView = mInflater.inflate(mLayoutResourceId, null);
        }

        final ImageView checkIcon = (ImageView)convertView.findViewById(R.id.shelf_check_icon);
        final TextView name = (TextView)convertView.findViewById(R.id.shelf_name);
        final TextView description = (TextView)convertView.findViewById(R.id.shelf_description);
        final ImageView rightArrow = (ImageView)convertView.findViewById(R.id.shelf_right_arrow);
        final ImageView dragger = (ImageView)convertView.findViewById(R.id.shelf_move_image);
        final Button delete = (Button)convertView.findViewById(R.id.shelf_delete);

        // The listeners capture the position from bind time, and notifyDataSetChanged rebinds rows
        // so that the positions stay current.
        checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Magazineshelf bookshelf = mMagazineshelfArray.get(position);
                bookshelf.setChecked(!bookshelf.isChecked());
                notifyDataSetChanged();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shelf is removed first. getItemId is only position + 1, so the listener gets
                // the list index the removed shelf used to have.
                mMagazineshelfArray.remove(position , true);
                if (null != mOnRemoveListener) {
                    mOnRemoveListener.onRemove(mMagazineshelfArray.getItemId(position));
                }
                notifyDataSetChanged();
            }
        });

        final Magazineshelf bookshelf = mMagazineshelfArray.get(position);
        name.setText(bookshelf.getName());
        description.setText(bookshelf.getDescription());

        // NORMAL shows only the arrow, and ADD hides every control. In MENU, a checked shelf
        // shows its delete button and an unchecked one shows the drag handle. Any other value
        // leaves visibility as the recycled view had it.
        switch (mEditMode) {
            case MagazineShelfActivity.EDITMODE_NORMAL:
                checkIcon.setVisibility(View.GONE);
                rightArrow.setVisibility(View.VISIBLE);
                dragger.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                break;
            case MagazineShelfActivity.EDITMODE_ADD:
                checkIcon.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
                dragger.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                break;
            case MagazineShelfActivity.EDITMODE_MENU:
                checkIcon.setVisibility(View.VISIBLE);
                if (bookshelf.isChecked()) {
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
            default:
                break;
        }

        return convertView;
    }

    /** 
    * set RemoveShelf listener 
    *@param listener RemoveShelf listener
    */
  public void setOnRemovedShelfListener(final OnRemoveListener listener) {
    mOnRemoveListener = listener;
  }

    /** 
   *  set edit Mode
   *@param editMode edit Mode
   */
  public void setEditMode(final int editMode) {
    mEditMode = editMode;
  }

    /** 
   *  edit Mode
   *@return edit Mode
   */
  public boolean isEditMode() {
    // Any mode but NORMAL counts as editing, including values that have no layout case in getView.
    return mEditMode != MagazineShelfActivity.EDITMODE_NORMAL;
  }

    /** 
   *  getEditMode
   *@return getEditMode
   */
  public int getEditMode() {
    return mEditMode;
  }
  public int getCheckedItemCount() {
    // This counts checked shelves across the whole list, including entry 0 and shelves that are
    // not MY_SHELF.
    return mMagazineshelfArray.getCheckedItemCount();
  }
}
