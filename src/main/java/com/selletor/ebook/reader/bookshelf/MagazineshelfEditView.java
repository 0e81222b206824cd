/*
 * Form for creating a new MY_SHELF shelf or renaming an existing one. update fills the fields and
 * shows Create or Done depending on whether a shelf is passed; it must run before any click,
 * because onClick writes into the shelf it set. onClick trims and checks the input, copies it into
 * that shelf and hands it to the OnEditListener.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selletor.ebook.reader.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MagazineshelfEditView extends LinearLayout implements View.OnClickListener {
    /**
     * Limits are counted in bytes of the platform default charset, not characters, so multibyte
     * text reaches them sooner.
     */
    private static final int MAX_NAME_COUNT = 64;
    private static final int MAX_DESC_COUNT = 128;
    private final TextView mTitle;
    private final EditText mName;
    private final EditText mDescription;
    private final Button mBtnCreate;
    private final Button mBtnDone;
    private Toast mToast;
    private OnEditListener mEditListener;
    private Magazineshelf mMagazineshelf;

    public interface OnEditListener {
        /**
         * add is true when the shelf was built by update(null) and has not been stored; this view
         * ignores the return value.
         */
        boolean onEdit(Magazineshelf magazineshelf, boolean add);
    }

    public MagazineshelfEditView(Context context) {
        super(context);
        ((LayoutInflater)getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.shelf_edit_view,
                        this);
        mTitle = (TextView)findViewById(R.id.shelf_edit_view_title);
        mName = (EditText)findViewById(R.id.shelf_edit_name);
        mDescription = (EditText)findViewById(R.id.shelf_edit_description);
        mBtnCreate = (Button)findViewById(R.id.shelf_edit_create);
        mBtnCreate.setOnClickListener(this);
        mBtnDone = (Button)findViewById(R.id.shelf_edit_done);
        mBtnDone.setOnClickListener(this);
    }

    public void update(Magazineshelf bookshelf) {
        if (bookshelf == null) {
            mTitle.setText(R.string.shelf_add_shelf);
            mBtnCreate.setVisibility(View.VISIBLE);
            mBtnDone.setVisibility(View.GONE);
            String name = getContext().getString(R.string.shelf_add_default_name);
            String description = getContext().getString(R.string.shelf_add_default_description);
            // The new shelf gets a fresh random UUID and the default sort type; nothing here
            // stores it.
            mMagazineshelf = new Magazineshelf(name, description, Magazineshelf.ShelfType.MY_SHELF, MagazineDB.getInstance());
        } else {
            mTitle.setText(R.string.shelf_rename_shelf);
            mBtnCreate.setVisibility(View.GONE);
            mBtnDone.setVisibility(View.VISIBLE);
            // The passed shelf is edited in place, so the caller's object already holds the new
            // name and description when onEdit runs.
            mMagazineshelf = bookshelf;
        }
        mName.setText(mMagazineshelf.getName());
        mDescription.setText(mMagazineshelf.getDescription());

        /*
         * Drop focus from the edit boxes and buttons.
         */
        mName.clearFocus();
        mDescription.clearFocus();
        mBtnCreate.clearFocus();
        mBtnDone.clearFocus();
    }

    public void setOnEditListener(OnEditListener editListener) {
        mEditListener = editListener;
    }

    @Override
    public void onClick(View view) {
        String name = mName.getText().toString();
        /* Trim trailing spaces, tabs and newlines */
        Pattern pat = Pattern.compile("^(.*?)[ \t\n]*$");
        Matcher mat = pat.matcher (name);
        if (mat.find()) {
            name = mat.group(1);
        }
        if (name.length() == 0) {
            showToast(R.string.shelf_msg_no_name);
            mName.requestFocus();
        } else if(name.getBytes().length > MAX_NAME_COUNT) {
            showToast(R.string.shelf_msg_name_too_long);
            mName.requestFocus();
        } else {
            // Only the name is trimmed; the description is checked and saved as typed.
            String description = mDescription.getText().toString();
            if(description.getBytes().length > MAX_DESC_COUNT) {
                showToast(R.string.shelf_msg_desc_too_long);
                mDescription.requestFocus();
            } else {
                // Both buttons save the same way; the button id only decides the add flag, and
                // with no listener the edits stay on the shelf object alone.
                switch (view.getId()) {
                    case R.id.shelf_edit_create:
                        mMagazineshelf.setName(name);
                        mMagazineshelf.setDescription(description);
                        if (null != mEditListener) {
                            mEditListener.onEdit(mMagazineshelf, true);
                        }
                        break;
                    case R.id.shelf_edit_done:
                        mMagazineshelf.setName(name);
                        mMagazineshelf.setDescription(description);
                        if (null != mEditListener) {
                            mEditListener.onEdit(mMagazineshelf, false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showToast(int resId) {
        // Cancelling the previous toast keeps repeated failed clicks from queueing messages.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT);
        mToast.show();
    }

}
