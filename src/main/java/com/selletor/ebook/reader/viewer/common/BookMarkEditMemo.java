/*
 * Shows a full-screen dialog for adding a new bookmark or editing the memo of an existing one. The
 * constructors copy the bookmark and, when adding, derive a default number from the page. onCreate
 * fills the text field with a default title or the saved description. Tapping save writes the text
 * into the copy and hands it to the registered OnBookmarkSaveListener, whose return value decides
 * whether the dialog closes.
 */
package com.selletor.ebook.reader.viewer.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGDialogManager;

/**
 * BOOK/MAGAZINE/MANGA - ADD/SAVE BOOKMARK
 */
public class BookMarkEditMemo extends Dialog implements View.OnClickListener {
	
	/**
	 * Default bookmark numbers wrap at this value, so only the last three digits of the page
	 * number appear in a new memo.
	 */
	public static final int MAX_MEMO_INDEX_NUM = 1000;

	private Button mButtonBack;
	private Button mButtonClear;
	private EditText mEditText;
	private Button mButtonSave;
	private BookMarkListItem mBookmark;
	private int mIndex = -1;
	private boolean mIsAdd = false;
	private OnBookmarkSaveListener mEventListener = null;
	private int mBookMarkNumIndex = -1;

	public void setOnBookmarkSaveListener(final OnBookmarkSaveListener listener) {
		mEventListener = listener;
	}

	public BookMarkEditMemo(final Context context, final BookMarkListItem mark, final int pageNo, final boolean add_flg) {
		super(context, android.R.style.Theme_Light_NoTitleBar);
		mIsAdd = add_flg;
		if (mIsAdd) {
			// For example, page 1234 gives 234; this number is used only in the default memo text.
			mBookMarkNumIndex = pageNo % MAX_MEMO_INDEX_NUM;
		}
		// Edits are made on a copy, and the listener receives this copy, not the caller's item.
		mBookmark = new BookMarkListItem(mark);
		MGDialogManager.registDialog(this, context);
	}

	public BookMarkEditMemo(final Context context, final BookMarkListItem mark, final int index, final int pageNo, final boolean add_flg) {
		this(context, mark, pageNo, add_flg);
		mIndex = index;
		MGDialogManager.registDialog(this, context);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_memo_edit);
		mButtonSave = (Button) findViewById(R.id.bookmarkmemo_button_save);
		mButtonSave.setOnClickListener(this);
		mEditText = (EditText) findViewById(R.id.bookmarkmemo_edittext_memo);

		final TextView title = (TextView) findViewById(android.R.id.title);

		// A new bookmark gets the bookmark label followed by the page-derived number in full-width
		// digits; an existing one shows its saved description.
		if (mIsAdd) {
			final StringBuilder memo = new StringBuilder(getContext().getString(R.string.reader_bookmark));
			memo.append(toFullStr(Integer.toString(mBookMarkNumIndex)));
			mEditText.setText(memo.toString());
			mButtonSave.setText(getContext().getResources().getString(R.string.bookmark_save));
			title.setText(getContext().getResources().getString(R.string.bookmark_add_bookmark));
		} else {
			mEditText.setText(mBookmark.getDescription());
			mButtonSave.setText(getContext().getResources().getString(R.string.bookmark_done));
			title.setText(getContext().getResources().getString(R.string.bookmark_edit_bookmark));
		}
		// Opens the soft keyboard together with the dialog and resizes the window around it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onClick(final View v) {
		boolean result = false;
		if (v == mButtonBack) {
			dismiss();
		} else if (v == mButtonSave) {
			mBookmark.setDescription(mEditText.getText().toString());
			// A listener must be set before save is tapped. Add and edit use different callbacks,
			// and edit also passes the index from the five-argument constructor, or -1 otherwise.
			if (mIsAdd) {
				result = mEventListener.onBookmarkSetAddEvent(mBookmark);
			} else {
				result = mEventListener.onBookmarkSetSaveEvent(mBookmark, mIndex);
			}
			// The dialog stays open when the listener returns false, keeping the typed text.
			if (result) {
				dismiss();
			}
		} else if (v == mButtonClear) {
			mEditText.setText(null);
		}
	}
	
	/**
	 * Convert single byte string to double byte string
	 * Title bookmark convert function to display at full-size number
	 * @param str  single byte string
	 * @return  double byte string
	 */
	private String toFullStr(final String str) {
		final StringBuilder result = new StringBuilder(str);
		
		for(int i = 0; i < str.length(); i++) {
			final char c = str.charAt(i);
			if(c >= '0' && c <= '9') {
				// Shifts ASCII digits into the full-width digit block that starts at U+FF10, so
				// '7' maps to U+FF17; other characters are kept.
				result.setCharAt(i, (char)(c - '0' + '\uff10'));
			}
		}
		return result.toString();
	}
}
