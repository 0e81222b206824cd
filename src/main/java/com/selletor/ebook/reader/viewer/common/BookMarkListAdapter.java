/*
 * Supplies list rows either for bookmarks or for table-of-contents entries, chosen by the window
 * id given at construction. Bookmark rows carry an edit button and a checkbox. The checkbox stores
 * its state in each item's waiting-delete flag, and the adapter later reads that flag to find and
 * remove the checked items. An optional OnOptionPanelListener is opened when a box is checked and
 * closed whenever no checked item remains. While content sync is running, editing and checking are
 * refused with a toast.
 */
package com.selletor.ebook.reader.viewer.common;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.ibunko.BookInfo;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.viewer.ibunko.ReaderActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * ADAPTER
 */
public class BookMarkListAdapter extends BaseAdapter {
	
	/**
	 * The edit button casts this context to BookMarkDialog, so bookmark rows need that dialog as
	 * their context.
	 */
	private final WeakReference<Context> mContext;
	private LayoutInflater mInflater;
	private ArrayList<BookMarkListItem> mItems;
	private int mLayoutID;
	private int mCurrentWindow; //Contains the id of the current shown window
	private boolean mEditMode = false;
	private OnOptionPanelListener mOptionPanelListener = null;
	private BookInfo mBookInfo;
	private final SyncManager mSyncManager;
	private final Handler mHandler = new Handler(); //Adding a handler in order to be able to uncheck a checkbox


	/**
	 * Calling super constructor.
	 * 
	 * @param context
	 *            Application context.
	 */
	public BookMarkListAdapter(final Context context, final SyncManager syncManager) {
		// Leaves the item list, the inflater and the layout unset, and getView and the list
		// operations depend on them.
		super();
		this.mContext = new WeakReference<Context>(context);
		mSyncManager = syncManager;
	}
	
	/**
	 * Calling super constructor.
	 * 
	 * @param context
	 *            Application context.
	 */
	public BookMarkListAdapter(final ReaderActivity context, final SyncManager syncManager) {
		super();
		this.mContext = new WeakReference<Context>(context);
		mSyncManager = syncManager;
	}

	public BookMarkListAdapter(final Context context, final int currentWindow, 
			final int layoutID, final ArrayList<BookMarkListItem> items, final SyncManager syncManager) {
		// The list is stored by reference, so adding, removing and reordering here act on the
		// caller's list.
		mContext = new WeakReference<Context>(context);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = items;
		mLayoutID = layoutID;
		mCurrentWindow = currentWindow;
		mSyncManager = syncManager;
	}
	
	public BookMarkListAdapter(final Context context, final int currentWindow, final BookInfo bookinfo,
							   final int layoutID, final ArrayList<BookMarkListItem> items, final SyncManager syncManager) {
		this(context, currentWindow, layoutID, items, syncManager);
		mBookInfo = bookinfo;
	}
	
	/** エディットモードのSetterです。 */
	public void setEditMode(final boolean mode) {
		mEditMode = mode;
	}
	public boolean isEditMode() {
		return mEditMode;
	}
	
	/** エディットモード時に選択されたメニューを表示するためのリスナー */
	public interface OnOptionPanelListener {
		public void onShow();
		public void onClose();
	}
	
	public void setOnShowOptionPanelListener(final OnOptionPanelListener listener) {
		mOptionPanelListener = listener;
	}
	
	public void addItem(final BookMarkListItem it) { mItems.add(it); }
	public void deleteAllItem() { mItems.clear(); }
	public void deleteItem(final int position) { mItems.remove(position); }
	
	public int getCount() { return mItems.size(); }
	public Object getItem(final int position) { return mItems.get(position); }
	public long getItemId(final int position) { return position; }
	public boolean areAllItemsEnabled(){ return true; }
	
	public void setItems(final ArrayList<BookMarkListItem> items)
	{
		mItems = items;
	}
	
	@Override
	public View getView(final int position, final View view, final ViewGroup parent) {
		final BookMarkListItem item;
		item = mItems.get(position);
		View bmView = view;

		if (null == bmView) {
			bmView = mInflater.inflate(mLayoutID, parent, false);
		}
		
		// WINDOW_BOOKMARK renders bookmark rows and WINDOW_INDEX renders table-of-contents rows.
		// Any other value returns the inflated or recycled view unchanged.
		switch(mCurrentWindow)
		{
		
			case BookMarkDialog.WINDOW_BOOKMARK: // bookmark list
				/* put the file data into the view */
			    TextView text01 = (TextView) bmView.findViewById(R.id.dataItem01);
			    TextView text02 = (TextView) bmView.findViewById(R.id.dataItem02);
			    final View editButton = bmView.findViewById(R.id.bookmark_item_edit);
			    final CheckBox checkBox = (CheckBox) bmView.findViewById(R.id.bookmark_listitem_checkbox);
			    
			    // Tagging the button with the item lets the click handler find the row's current
			    // bookmark after the view is recycled.
			    editButton.setTag(item);
			    editButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						// Editing is blocked while content sync runs, and the user only sees a
						// toast.
						if (mSyncManager.isSync(SyncConfig.SyncType.CONTENT)) {
							showBlockOperationToast();
						} else {
						final BookMarkListItem item = (BookMarkListItem) v.getTag();
						((BookMarkDialog) mContext.get()).editMemo(item, mItems.indexOf(item), false);
						}
					}
				});
			    checkBox.setTag(item);
			    // The old listener is removed first, so restoring the saved check state on a
			    // recycled row does not trigger it.
			    checkBox.setOnCheckedChangeListener(null);
			    checkBox.setChecked(item.getWaitingDelete());
			    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
							final boolean isChecked) {
						if (mSyncManager.isSync(SyncConfig.SyncType.CONTENT)) {
							// Restores the item's saved state after this callback returns, so no
							// item's delete flag changes during sync.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									checkBox.setChecked(((BookMarkListItem) checkBox.getTag()).getWaitingDelete());
								}
							});
							showBlockOperationToast();
						} else {
							final BookMarkListItem item = (BookMarkListItem) buttonView.getTag();
							item.setWaitingDelete(isChecked);
							if (mOptionPanelListener != null) {
								// Checking any box opens the option panel. Unchecking closes it
								// only when no checked bookmark remains in the list.
								if (isChecked) {
									mOptionPanelListener.onShow();
								} else if (!isChecked) {
									final ArrayList<BookMarkListItem> items = getCheckedBookMarks();
									if (items.isEmpty()) {
										mOptionPanelListener.onClose(); 
									}
								}
							}
						}
					}
				});
			    final ViewGroup.LayoutParams params = bmView.getLayoutParams();
			    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			    bmView.setLayoutParams(params);
			    text01.setText(item.getDescription());
			    final Context ctx = mContext.get();
				final String date_and_page;
				// Non-PDF novels show the position as a percentage after the page label, for
				// example "<label> 42% <date>". Other content shows the number first, as in "12
				// <label> <date>".
				if(!mBookInfo.isPDFContents() && (mBookInfo.getCategory() == BookInfo.Category.NOVEL)) {
					date_and_page = String.format("%s %d%% %s", ctx.getString(R.string.reader_page), item.getPagePos(), item.getDateString());
				}
				else {
					date_and_page = String.format("%d %s %s", item.getPagePos(), ctx.getString(R.string.reader_page), item.getDateString());
				}
			    
			    text02.setText(date_and_page);
			    break;
			// Table-of-contents rows show only the description, on one line. The null check leaves
			// layouts without dataItem01 unchanged.
			case BookMarkDialog.WINDOW_INDEX: // table of contents
				final TextView listText01 = (TextView) bmView.findViewById(R.id.dataItem01);
				if (listText01 != null) {
					listText01.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
					listText01.setText(mItems.get(position).getDescription());
					listText01.setSingleLine(true);
				}
				break;

			default:
				break;
		}
		return bmView;
	}
	
	private void showBlockOperationToast() {
		Toast.makeText(mContext.get(), R.string.shelf_sync_msg_wait, Toast.LENGTH_SHORT).show();
	}
	
	public void clearCheck() {
		final int num = mItems.size();
		for(int i = 0; i < num; i += 1) {
			// Clears the flag on every item. The refresh that follows redraws the boxes and closes
			// the option panel.
			mItems.get(i).setWaitingDelete(false);
		}
		notifyDataSetChanged();
	}
	
	/** 指定されているブックマークを取得します。 */
	public ArrayList<BookMarkListItem> getCheckedBookMarks() {
		// Collects the items whose waiting-delete flag is set, in list order, and returns an empty
		// list when none are checked.
		final ArrayList<BookMarkListItem> result = new ArrayList<BookMarkListItem>();
		final int num = mItems.size();
		final BookMarkListItem[] items = mItems.toArray(new BookMarkListItem[0]); 
		for (final BookMarkListItem item : items) {
			if (item.getWaitingDelete()) {
				result.add(item);
			}
		}
		return result;
	}
	
	public void removeCheckedBookmarks(ArrayList<BookMarkListItem> removeItems) {
		// A null argument means that every currently checked bookmark is removed.
		if(removeItems == null) {
			removeItems = getCheckedBookMarks();
		}
		
		final int num = removeItems.size();
		for (int i = 0; i < num; i++) {
			// Each item is found with indexOf, which matches by equals. That compares content id,
			// page, date, page reference and the three extras, and ignores the description.
			removeBookmark(mItems.indexOf(removeItems.get(i)));
		}
		notifyDataSetChanged();
	}
	
	public void removeBookmark(final int position) {
		mItems.remove(position);
	}

	public void dropItem(final int src, final int dst) {
		BookMarkListItem temp;
		try {
			// Moves one item and shifts the items between. For example, with A B C D E, src 4 and
			// dst 1 gives A E B C D. Equal indices change nothing. This method does not call
			// notifyDataSetChanged itself.
			if (src > dst) {
				temp = mItems.get(src);
				for (int i = src; i > dst; i -= 1) {
					mItems.set(i, mItems.get(i - 1));
				}
				mItems.set(dst, temp);
			} else if (src < dst) {
				temp = mItems.get(src);
				for (int i = src; i < dst; i += 1) {
					mItems.set(i, mItems.get(i + 1));
				}
				mItems.set(dst, temp);
			}
		} catch (final IndexOutOfBoundsException e) {
			Log.e("PUBLIS", e.getMessage());
		}
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Each refresh closes the panel when nothing is checked, so clearCheck and
		// removeCheckedBookmarks also close it.
		super.notifyDataSetChanged();
		final ArrayList<BookMarkListItem> items = getCheckedBookMarks();
		if (mOptionPanelListener != null && items.isEmpty()) {
			mOptionPanelListener.onClose(); 
		}
	}
}
