/*
 * Shows the list of magazine shelves, with preset shelves and an "add my bookshelf" row as list
 * headers above the adapter rows. initView must run once, after this layout's children exist and
 * before the other methods, because most of them use the adapter, array and views it sets.
 * initView loads the shelves from MagazineDB into a MagazineshelfArray, which both the adapter and
 * the drop and click handlers read. setEditMode switches the headers, dividers and title for the
 * current mode. onItemClick then reads that mode from the adapter to decide which
 * ShelfChangeListListener callback gets the tapped shelf.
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

public class MagazineshelfListView extends LinearLayout implements
                AdapterView.OnItemClickListener
{

    // ---------------------------------------------------------------------
    // definition
    // ---------------------------------------------------------------------
    public interface ShelfChangeListListener
    {
        /**
         * @param source
         *            position the item was dragged from
         * @param target
         *            position the item was dropped at
         */
        void onDrop(int source, int target);


        /**
         * @param bookshelf
         *            an element for selected bookshelf
         */
        void onSelect(Magazineshelf bookshelf);


        /**
         * @param position
         *            selected position in list
         */
        void onSelect(int position);


        /**
         * load books which selected magagineshelf contains
         * 
         * @param array
         *            array of magagineshelf to contain one bookshelf which
         *            user selected
         */
        boolean onSelectList(ArrayList<Magazineshelf> array);
    }

    // ---------------------------------------------------------------------
    // fields
    // ---------------------------------------------------------------------
    private ShelfChangeListListener          mListener;

    /**
     * Created in initView; until then the methods that use it without a null check throw.
     */
    private MagazineshelfListAdapter                 mAdapter;

    private DDListView                       mShelfChangeList;
    private View                             mAddShelf;

    /**
     * Shared by the adapter, the drop handler and the click handler, so a reorder or check made
     * here shows in the next redraw.
     */
    private MagazineshelfArray                     mMagazineshelfArray;

    private Toast                            mToast;
    private TextView                         mTitle;

    private BackGroundDecoratedFrameLayout   mTitleBackground;

    /**
     * Holds only the inner shelf_bookshelf part of each preset header, so setEditMode can hide
     * that part while the header row stays in the list.
     */
    private final ArrayList<View>            mPresetShelfViewList     = new ArrayList<View>();

    /**
     * Counts the preset headers plus the add row; it is used to turn list positions into shelf
     * positions.
     */
    private int                              mHeaderViewsCount;

    // ---------------------------------------------------------------------
    // constructor
    // ---------------------------------------------------------------------
    public MagazineshelfListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    // ---------------------------------------------------------------------
    // functions
    // ---------------------------------------------------------------------
    public void initView(ArrayList<Magazineshelf> bookShelfList)
    {
        // Resolved here, not in the constructor, because the child views exist only after
        // inflation has finished.
        mShelfChangeList = (DDListView) findViewById(R.id.shelf_listview);

        // add preset shelf list item
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View presetShelfView = null;
        // Presets must come first in bookShelfList: the loop stops at the first shelf that is
        // neither ALL_SHELF nor MAGAZINE_SHELF, so a preset placed after it gets no header.
        for (Magazineshelf bookshelf : bookShelfList)
        {
            if (bookshelf.getShelfType() != Magazineshelf.ShelfType.ALL_SHELF
                    && bookshelf.getShelfType() != Magazineshelf.ShelfType.MAGAZINE_SHELF)
                break;
            
            // プリセット本棚を追加
            // テキスト部分が別々の背景画像を持つため、自力でレイアウトしている
            // Add the preset bookshelves
            // These have lumps of text that reside on separate background pictures resources
            presetShelfView = inflater.inflate(R.layout.shelf_listitem_header, null);
            TextView shelfName = (TextView) presetShelfView.findViewById(R.id.shelf_name);
            // Both branches below set the name again, so this value is always replaced.
            shelfName.setText(bookshelf.getName());
            TextView shelfDescription = (TextView) presetShelfView.findViewById(R.id.shelf_description);
            if (bookshelf.getShelfType() == Magazineshelf.ShelfType.ALL_SHELF)
            {
                shelfName.setText(getResources().getString(R.string.main_home));
                shelfDescription.setText(getResources().getString(R.string.preset_shelf_desc_all));
            }
            else
            {
                shelfName.setText(bookshelf.getName());
                shelfDescription.setText(bookshelf.getDescription());
            }

            // Each preset header is added before the add row, so presets take list positions 0 to
            // n-1.
            mPresetShelfViewList.add(presetShelfView.findViewById(R.id.shelf_bookshelf));
            mShelfChangeList.addHeaderView(presetShelfView);
        }
        // Only the last preset header gets its category area shown; with no presets this step is
        // skipped.
        if(presetShelfView != null) {
            LinearLayout category = (LinearLayout) presetShelfView.findViewById(R.id.category);
            category.setVisibility(View.VISIBLE);
            category.setOnClickListener(null);
        }

        // add "add my bookshelf" menu
        View addMenu = inflater.inflate(R.layout.shelf_listitem_add_menu, null);
        // Kept so setEditMode can show or hide it; the row itself stays a header in every mode.
        mAddShelf = addMenu.findViewById(R.id.shelf_add_shelf);
        mShelfChangeList.addHeaderView(addMenu);
        
        // setup ChangeListAdapter
        mMagazineshelfArray = new MagazineshelfArray(MagazineDB.getInstance().getMagazineshelfList());
        
        mAdapter = new MagazineshelfListAdapter(getContext(),
                        R.layout.shelf_listitem,
                        mMagazineshelfArray);

        mShelfChangeList.setAdapter(mAdapter);
        mShelfChangeList.setDropListener(new DDListView.DropListener()
        {
            @Override
            public void drop(int from, int to)
            {
                // Both positions are shifted by the header count minus one before the array and
                // the listener see them; with 3 headers, from 1 becomes 3. The count is read when
                // the drop happens, so the value set later in initView is in place by then.
                from += (mHeaderViewsCount - 1);
                to += (mHeaderViewsCount - 1);
                
                mMagazineshelfArray.drop(from, to);
                if (mListener != null)
                {
                    mListener.onDrop(from, to);
                }

                // The array was reordered in place, so the rows are redrawn to match it.
                mAdapter.notifyDataSetChanged();
            }
        });
        
        // Read only after the presets and the add row are added, so it counts all of them.
        mHeaderViewsCount = mShelfChangeList.getHeaderViewsCount();

        mShelfChangeList.setOnItemClickListener(this);

        mTitle = (TextView) findViewById(R.id.shelf_list_title);
        // Stays null until initView runs, which is why onAttachedToWindow checks it.
        mTitleBackground = (BackGroundDecoratedFrameLayout) findViewById(R.id.shelf_list_title_background);
    }


    public boolean isEditMode()
    {
        // Edit mode lives in the adapter; this view keeps no copy of its own.
        return mAdapter.isEditMode();
    }


    /**
     * Changes edit mode of shelf change view
     * 
     * @param mode
     *            value of the mode
     */
    public void setEditMode(int mode)
    {
        // The adapter gets any mode. Only NORMAL, ADD and MENU also update the headers, dividers and
        // title; other values leave them as they were.
        mAdapter.setEditMode(mode);

        switch (mode)
        {
        case MagazineShelfActivity.EDITMODE_NORMAL:
            for (View presetShelfView : mPresetShelfViewList)
            {
                // Preset shelves are visible only in NORMAL mode. Every handled mode clears the checks.
                presetShelfView.setVisibility(View.VISIBLE);
            }

            mAddShelf.setVisibility(View.GONE);
            mMagazineshelfArray.uncheckAll();
            mShelfChangeList.setHeaderDividersEnabled(false);
            mShelfChangeList.setFooterDividersEnabled(false);
            
            mTitle.setText(R.string.shelf_menu_change);
            
            break;

        case MagazineShelfActivity.EDITMODE_ADD:
            for (View presetShelfView : mPresetShelfViewList)
            {
                presetShelfView.setVisibility(View.GONE);
            }

            mAddShelf.setVisibility(View.GONE);
            mMagazineshelfArray.uncheckAll();
            mShelfChangeList.setHeaderDividersEnabled(false);
            mShelfChangeList.setFooterDividersEnabled(false);
            
            mTitle.setText(R.string.shelf_select_shelf);
            break;

        case MagazineShelfActivity.EDITMODE_MENU:
            for (View presetShelfView : mPresetShelfViewList)
            {
                presetShelfView.setVisibility(View.GONE);
            }

            // The add row is shown only in MENU mode, the only mode that enables header and footer
            // dividers.
            mAddShelf.setVisibility(View.VISIBLE);
            mMagazineshelfArray.uncheckAll();
            mShelfChangeList.setHeaderDividersEnabled(true);
            mShelfChangeList.setFooterDividersEnabled(true);
            
            mTitle.setText(R.string.shelf_menu_edit);
            break;

        default:
                break;
                
        }


        // Runs for every mode, including ones the switch ignores, so the rows always redraw with
        // the adapter's new mode.
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Return the mode of this list.
     * @return the mode of this list.
     */
    public int getEditMode()
    {
        return mAdapter.getEditMode();
    }


    /**
     * Updates shelf list
     */
    public void updateShelfList()
    {
        // Only the array is refreshed; the rows change on screen when the adapter is next
        // notified, for example by setEditMode or a drop.
        mMagazineshelfArray.updateArray();
    }


    public void setOnRemovedShelfListener(MagazineshelfListAdapter.OnRemoveListener listener)
    {
        // Called before initView, the listener is dropped without notice.
        if (mAdapter != null)
        {
            mAdapter.setOnRemovedShelfListener(listener);
        }
    }


    
    /**
     * set listener object
     * 
     * @param listener
     *            object to notify event
     */
    public void setShelfChangeListListener(ShelfChangeListListener listener)
    {
        // May be null; every callback below checks for that first.
        mListener = listener;
    }


    /**
     * add bookshelf data to array, or update it
     * 
     * @param bookshelf
     *            data to be added or updated
     * @param isAdd
     *            true to add the data, false to update it
     * 
     * @return true: success, false: failed
     */
    public boolean editArray(Magazineshelf bookshelf, boolean isAdd)
    {
        // The result of add or update is not looked at; the method returns true in both cases.
        if (isAdd == true) {
            mMagazineshelfArray.add(bookshelf, true);
        }
        else
        {
            mMagazineshelfArray.update(bookshelf, true);
        }
        return true;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The mode comes from the adapter, so it matches what setEditMode last passed in.
        switch (mAdapter.getEditMode())
        {
        case MagazineShelfActivity.EDITMODE_NORMAL:
            // In NORMAL mode, positions after the add row move down by one, as if that row were absent.
            // ADD_MY_BOOKSHELF_INDEX + 2 becomes ADD_MY_BOOKSHELF_INDEX + 1.
            if (BookshelfArray.ADD_MY_BOOKSHELF_INDEX < position)
            {
                position--;
            }

            if (mListener != null)
            {
                mListener.onSelect(position);
            }

            break;

        case MagazineShelfActivity.EDITMODE_ADD:
            // do nothing if user selected non bookshelf element
            if (isHeader(position) || isFooter(position))
                break;

            ArrayList<Magazineshelf> list = new ArrayList<Magazineshelf>();
            // The list position is passed as it is, headers included, unlike the drop handler,
            // which shifts its positions first.
            Magazineshelf bs = mMagazineshelfArray.getRaw(position);
            list.add(bs);

            if (mListener != null)
            {
                // The boolean result of onSelectList is ignored.
                mListener.onSelectList(list);
            }

            break;

        case MagazineShelfActivity.EDITMODE_MENU:
            if (isHeader(position))
            {
                if (isAddMyBookshelfMenu(position))
                {
                    // Adding a shelf is refused while any row is checked; the toast explains this
                    // and the listener is not called.
                    if (mAdapter.getCheckedItemCount() > 0)
                    {
                        showToast(R.string.shelf_msg_cannot_add_myshelf);
                        break;
                    }

                    if (mListener != null)
                    {
                        // The listener gets null for the add row, and also gets null below for a
                        // tap past the last shelf, so the argument alone does not tell these two
                        // apart.
                        mListener.onSelect((Magazineshelf) null);
                    }
                }

                // do nothing if user selected other headers
                break;
            }
            else
            {
                Magazineshelf bookshelf = null;
                if (!isFooter(position))
                {
                    // Left null when the tap falls past the last shelf.
                    bookshelf = mMagazineshelfArray.getRaw(position);
                }

                if (mListener != null)
                {
                    mListener.onSelect(bookshelf);
                }
            }
            break;

        default:
                break;
                
        }
    }


    @Override
    public void onDetachedFromWindow()
    {
        ImageViewUtil.removeAllImageViewImage(this);
        super.onDetachedFromWindow();
    }


    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Null when the view is attached before initView has run, so the update is skipped then.
        if (mTitleBackground != null)
        {
            mTitleBackground.updateChildImage();
        }
    }


    /**
     * With 3 headers, positions 0 to 2 are headers and position 3 is the first shelf.
     */
    private boolean isHeader(int position)
    {
        if (position < mHeaderViewsCount)
            return true;

        return false;
    }


    private boolean isAddMyBookshelfMenu(int position)
    {
        if (position == BookshelfArray.ADD_MY_BOOKSHELF_INDEX)
            return true;

        return false;
    }


    /**
     * With 3 headers and 5 of my shelves, position 8 gives 8 - 3 = 5, which is not less than 5, so
     * it counts as past the end. Header positions give a negative offset and return false.
     */
    private boolean isFooter(int position)
    {
        int myBookshelfListSize = mMagazineshelfArray.getMyBookshelvesCount();
        if ((position - mHeaderViewsCount) >= myBookshelfListSize)
        {
            return true;
        }

        return false;
    }


    /**
     * Cancels the previous toast first so repeated taps replace the message instead of queueing
     * several.
     */
    private void showToast(int resId)
    {
        if (mToast != null)
        {
            mToast.cancel();
        }

        mToast = Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT);
        mToast.show();
    }

}
