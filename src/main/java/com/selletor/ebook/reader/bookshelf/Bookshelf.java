/*
 * Represents one shelf: its identity (UUID, name, description), its sort and shelf kind, a
 * selection flag, and an in-memory ShelfBookInfoArray of content IDs. Persistent changes go
 * through the BookshelfDB passed in. Display state (checks, sort order, search matches) lives in
 * the info array. reload() pulls the filtered CID list and the hidden CIDs from the database into
 * that array. Edits such as dropItem or removeCheckedItems change the array first and then write
 * its CID list back through storeCIDList. Copies made with the copy constructor hold the same
 * database reference.
 */
package com.selletor.ebook.reader.bookshelf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Bookshelf {
	private UUID mUUID;
	private String mName;
	private String mDescription;
	private SortType mSortType;
	private ShelfType mShelfType;
	private boolean mIsChecked;
	private BookshelfDB mBookshelfDB = null;
	private ShelfBookInfoArray mBookInfoArray;

	
	/**
	 * SortType maps to and from the declaration position of each constant, so reordering or
	 * inserting constants changes the int each one maps to.
	 */
	public static enum SortType {
		NONE,
		LAST_OPEN_DATE,
		PURCHASED_DATE,
		SERIES,
		GENRE;
		
		/**
		 * Out-of-range indexes such as -1 or 5 fall back to NONE instead of throwing.
		 */
		public static SortType valueOf(int index) {
			SortType ret = SortType.NONE;
			
			SortType[] enumArray = values();
			if ((0 <= index) && (enumArray.length > index)) {
				ret = enumArray[index];
			}
			
			return ret;
		}
		
		/**
		 * Returns the declaration position, so SERIES gives 3. A null argument throws
		 * NullPointerException at the equals call.
		 */
		public static int indexOf(SortType sortType) {
			int ret = 0;
			
			SortType[] enumArray = values();
			int count = enumArray.length;
			 for (int i = 0; i < count; i++) {
				if (sortType.equals(enumArray[i])) {
					ret = i;
					break;
				}
			}
			
			return ret;
		}
	};
	
	/**
	 * ShelfType uses the same position mapping as SortType, with NONE at 0 as the fallback.
	 */
	public static enum ShelfType {
		NONE,
		ALL_SHELF,
		MY_SHELF,
		SERIES_SHELF,
		EACH_SERIES_SHELF;
		
		/**
		 * Uses the same fallback rule as SortType.valueOf: any index outside 0..4 gives NONE.
		 */
		public static ShelfType valueOf(int index) {
			ShelfType ret = ShelfType.NONE;
			
			ShelfType[] enumArray = values();
			if ((0 <= index) && (enumArray.length > index)) {
				ret = enumArray[index];
			}
			
			return ret;
		}

		public static int indexOf(ShelfType shelfType) {
			int ret = 0;
			
			ShelfType[] enumArray = values();
			int count = enumArray.length;
			 for (int i = 0; i < count; i++) {
				if (shelfType.equals(enumArray[i])) {
					ret = i;
					break;
				}
			}
			
			return ret;
		}
	};
	
	/**
	 * A null uuid generates a fresh random UUID, which is how a new shelf gets its identity. A
	 * non-null string must be in UUID form, or UUID.fromString throws IllegalArgumentException.
	 * The book list always starts empty and the checked flag starts false.
	 */
	public Bookshelf(String uuid, String name, String description, SortType sortType, ShelfType shelfType, BookshelfDB bookshelfDB) {
		if (uuid == null) {
			mUUID = UUID.randomUUID();
		} else {
			mUUID = UUID.fromString(uuid);
		}
		
		mName = name;
		mDescription = description;
		mSortType = sortType;
		mShelfType = shelfType;
		mIsChecked = false;
		mBookshelfDB = bookshelfDB;
		mBookInfoArray = new ShelfBookInfoArray(new ArrayList<String>());
	}
	
	/**
	 * Creates a new shelf with a random UUID and the default sort type from ShelfConfig.
	 */
	public Bookshelf(String name, String description, ShelfType shelfType, BookshelfDB bookShelfDB) {
		this(null, name, description, ShelfConfig.DEFAULT_SORT_TYPE, shelfType, bookShelfDB);
	}
	
	/**
	 * The copy keeps the same UUID, so BookshelfArray.update treats copy and owner as the same
	 * shelf. The info array is rebuilt from the owner's array, and the checked flag is restored
	 * after the delegated constructor reset it.
	 */
	public Bookshelf(Bookshelf owner) {
		this(owner.mUUID.toString(), owner.mName, owner.mDescription, owner.mSortType, owner.mShelfType, owner.mBookshelfDB);
		mBookInfoArray = new ShelfBookInfoArray(owner.mBookInfoArray);
		mIsChecked = owner.mIsChecked;
	}

	/**
	 * Delegates to the database and always returns true. The in-memory array is left as it is.
	 */
	public boolean storeBookInfoList(ArrayList<ShelfBookInfo> bookInfoList) {
		mBookshelfDB.storeBookInfoList(this, bookInfoList);
		
		return true;
	}
	
	public ArrayList<String> getCIDListWithRemovingClosedContents() {
		return mBookshelfDB.getCIDListWithRemovingClosedContents(this);
	}
	
	/**
	 * Returns a new ArrayList, so callers can add or remove entries without changing the shelf's
	 * own list.
	 */
	public ArrayList<String> getInternalCIDListClone() {
		return new ArrayList<String>(mBookInfoArray.getCIDList());
	}
	
	public ArrayList<String> getCIDListWithFilteringClosedContents() {
		return mBookshelfDB.getCIDListWithFilteringClosedContents(this);
	}
	
	public boolean addCID(String cid) {
		mBookshelfDB.addCid(this, cid);
		
		return true;
	}
	
	public boolean addCID(List<String> cidList) {
		mBookshelfDB.addCid(this, cidList);
		
		return true;
	}
	
	public boolean storeCIDList(ArrayList<String> cidList) {
		mBookshelfDB.storeCIDList(this, cidList);
		
		return true;
	}
	
	public String getUUID() {
		return mUUID.toString();
	}
	
	public void setUUID(String uuid) {
		mUUID = UUID.fromString(uuid);
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}
	
	public SortType getSortType() {
		return mSortType;
	}
	
	public void setSortType(SortType sortType) {
		mSortType = sortType;
	}
	
	public void setShelfType(ShelfType shelfType) {
		mShelfType = shelfType;
	}
	
	public ShelfType getShelfType() {
		return mShelfType;
	}
	
	public boolean isChecked() {
		return mIsChecked;
	}
	
	public void setChecked(boolean isChecked) {
		mIsChecked = isChecked;
	}
	
	public void toggleCheckedStatus() {
		mIsChecked = !mIsChecked;
	}
	
	/**
	 * Shares the owner's array object rather than copying it, so later changes through either
	 * shelf are seen by both.
	 */
	public void setBookInfoArray(Bookshelf owner) {
		mBookInfoArray = owner.mBookInfoArray;
	}
	
	/**
	 * Replaces the in-memory list with the database's filtered CIDs and hidden CIDs.
	 * restoreCheckedState is passed on to the array.
	 */
	public void reload(boolean restoreCheckedState) {
		mBookInfoArray.update(mBookshelfDB.getCIDListWithFilteringClosedContents(this), restoreCheckedState, 
				mBookshelfDB.getHiddenCID());
	}
	
	public void sort() {
		mBookInfoArray.sort(mSortType);
	}

	public void search(String searchString, Object task) {
		mBookInfoArray.search(searchString, task);
	}
	
	public void toggleCheckedStatus(String cid) {
		mBookInfoArray.toggleCheckedStatus(cid);
	}
	
	public boolean isChecked(String cid) {
		return mBookInfoArray.isChecked(cid);
	}
	
	/**
	 * Moves an item inside the array and then persists the new order. Equal positions return
	 * early, so nothing is written.
	 */
	public void dropItem(int from, int to) {
		if (from == to) {
			return;
		}
		mBookInfoArray.dropItem(from, to);
		storeCIDList(mBookInfoArray.getCIDList());
	}
	
	/**
	 * Appends this shelf's checked CIDs to toShelf's stored list and writes the result back. With
	 * allowDuplication false, a CID is skipped when it is already present, including one added
	 * earlier in this loop. For example, checked [a, b] onto stored [b] gives [b, a]. Returns
	 * false only for a null target.
	 */
	public boolean copyItemsTo(Bookshelf toShelf, boolean allowDuplication) {
		boolean ret = true;
		
		if (null == toShelf) {
			ret = false;
		} else {
			ArrayList<String> copiedCIDList = toShelf.getCIDListWithRemovingClosedContents();
			ArrayList<String> copyCIDList = mBookInfoArray.getCheckedCIDList();
			for (String cid: copyCIDList) {
				if (!allowDuplication && copiedCIDList.contains(cid)) {
					continue;
				}
				copiedCIDList.add(cid);
			}
			toShelf.storeCIDList(copiedCIDList);
		}
		
		return ret;
	}
	
	public int getItemsCount() {
		return mBookInfoArray.getItemsCount();
	}
	
	public ArrayList<String> getCheckedCIDList() {
		return mBookInfoArray.getCheckedCIDList();
	}
	
	public int getCheckedItemsCount() {
		return mBookInfoArray.getCheckedItemsCount();
	}
	
	public int getMatchedItemsCount() {
		return mBookInfoArray.getMatchedItemsCount();
	}
	
	/**
	 * Persists only when the array reports that something was removed. Otherwise it returns false
	 * with no database write.
	 */
	public boolean removeCheckedItems() {
		boolean ret;
		
		if (mBookInfoArray.removeChekcedItems()) {
			ret = storeCIDList(mBookInfoArray.getCIDList());
		} else {
			ret = false;
		}
		return ret;
	}
	
	public void uncheckAllItems() {
		mBookInfoArray.uncheckAll();
	}
	
	/**
	 * In search mode the index counts only matched items; otherwise it counts all items.
	 */
	public ShelfBookInfo getBookInfo(int index, boolean isSearchMode) {
		return isSearchMode ? mBookInfoArray.getMatchedBookInfo(index): mBookInfoArray.getBookInfo(index);
	}
	
	public void storeCurrentBookInfoList() {
		storeCIDList(mBookInfoArray.getCIDList());
	}
	
	public boolean storeHiddenCIDList(ArrayList<String> cidList) {
		mBookshelfDB.storeHiddenCIDList(this, cidList);
		
		return true;
	}
	
	public boolean clearHiddenCIDList() {
		mBookshelfDB.clearHiddenCIDList(this);
		
		return true;
	}
	
	public ShelfBookInfoArray getShelfBookInfoArray(){
		return mBookInfoArray;
	}
	
	public void setHiddenCIDList(ArrayList<String> cidList) {
		mBookInfoArray.setHiddenCIDList(cidList);
	}
	
	/**
	 * Moves checked items into the hidden list and saves that list. Returns false without writing
	 * when the array reports no change.
	 */
	public boolean addHiddenCIDRemoveCheckedItems() {
		boolean ret;
		
		if (mBookInfoArray.addHiddenRemoveChekcedItems()) {
			ret = storeHiddenCIDList(mBookInfoArray.getHiddenCIDList());
		} else {
			ret = false;
		}
		
		return ret;
	}
	
	public boolean clearHiddenCIDs() {
		return clearHiddenCIDList();
	}
}
