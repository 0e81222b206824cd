/*
 * A form for creating or renaming a shelf. update(null) shows the create button and prepares a new
 * MY_SHELF with default text. update(shelf) shows the done button and edits that shelf in place.
 * update must run before any click, because onClick writes into mBookshelf. onClick validates name
 * and description, copies them into the shelf, and calls the listener with isCreate set by the
 * button pressed; saving is left to the listener.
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

public class BookshelfEditView extends LinearLayout implements View.OnClickListener {
	private final TextView mTitle;
	private final EditText mName;
	private final EditText mDescription;
	private final Button mBtnCreate;
	private final Button mBtnDone;
	
	/**
	 * Limits are in bytes of the platform default encoding, not in characters, so multibyte text
	 * reaches them sooner.
	 */
	private static final int MAX_NAME_COUNT = 64;
	private static final int MAX_DESC_COUNT = 128;
	
	private OnEditListener mEditListener;
	private Bookshelf mBookshelf;
	
	public interface OnEditListener {
		public boolean onEdit(Bookshelf bookshelf, boolean isCreate);
	}
	
	public BookshelfEditView(Context context) {
		super(context);
		
	    LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    layoutInflater.inflate(R.layout.shelf_edit_view, this);
	    
		mTitle = (TextView) findViewById(R.id.shelf_edit_view_title);
		mName = (EditText) findViewById(R.id.shelf_edit_name);
		mDescription = (EditText) findViewById(R.id.shelf_edit_description);
		mBtnCreate = (Button) findViewById(R.id.shelf_edit_create);
		mBtnCreate.setOnClickListener(this);
		mBtnDone = (Button) findViewById(R.id.shelf_edit_done);
		mBtnDone.setOnClickListener(this);
	}
	
	public void update(Bookshelf bookshelf) {
		if (bookshelf == null) {
			mTitle.setText(R.string.shelf_add_shelf);
			mBtnCreate.setVisibility(View.VISIBLE);
			mBtnDone.setVisibility(View.GONE);
			
			mBookshelf = new Bookshelf(
					getContext().getString(R.string.shelf_add_default_name), 
					getContext().getString(R.string.shelf_add_default_description),
					Bookshelf.ShelfType.MY_SHELF, BookshelfDB.getInstance());
		} else {
			mTitle.setText(R.string.shelf_rename_shelf);
			mBtnCreate.setVisibility(View.GONE);
			mBtnDone.setVisibility(View.VISIBLE);
			
			mBookshelf = bookshelf;
		}
		
		mName.setText(mBookshelf.getName());
		mDescription.setText(mBookshelf.getDescription());

		// 各ビューのフォーカスを解除する
		mName.clearFocus();
		mDescription.clearFocus();
		mBtnCreate.clearFocus();
		mBtnDone.clearFocus();
	}
	
	public void setOnEditListener(OnEditListener listener) {
		this.mEditListener = listener;
	}
	
	private Toast mToast;
	public void onClick(View view) {
		String name = mName.getText().toString();
		// Strips trailing spaces, tabs and newlines but keeps leading whitespace, so "  ab \n"
		// becomes "  ab". If a newline is followed by more text, the pattern does not match and
		// the name is kept as typed.
		Pattern pat = Pattern.compile("^(.*?)[ \t\n]*$");
		Matcher m = pat.matcher(name);
		if (m.find()) {
			name = m.group(1);
		}
		// A name made only of trailing whitespace trims to empty and is rejected here.
		if (name.length() == 0) {
			showToast(R.string.shelf_msg_no_name);
			mName.requestFocus();
			return;
		}

		if (name.getBytes().length > MAX_NAME_COUNT) {
			showToast(R.string.shelf_msg_name_too_long);
			mName.requestFocus();
			return;
		}

		String description = mDescription.getText().toString();
		if (description.getBytes().length > MAX_DESC_COUNT) {
			showToast(R.string.shelf_msg_desc_too_long);
			mDescription.requestFocus();
			return;
		}
		
		// Both buttons write the same validated values; only the isCreate flag differs.
		switch (view.getId()) {
		case R.id.shelf_edit_create:
			mBookshelf.setName(name);
			mBookshelf.setDescription(description);
			if (mEditListener != null) {
				mEditListener.onEdit(mBookshelf, true);
			}
			break;
		case R.id.shelf_edit_done:
			mBookshelf.setName(name);
			mBookshelf.setDescription(description);
			if (mEditListener != null) {
				mEditListener.onEdit(mBookshelf, false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Cancels the previous toast so repeated invalid clicks do not queue up messages.
	 */
	private void showToast(int id) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(getContext(), id, Toast.LENGTH_SHORT);
		mToast.show();
	}
}
