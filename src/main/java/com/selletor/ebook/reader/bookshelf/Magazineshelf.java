package com.selletor.ebook.reader.bookshelf;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.UUID;

public class Magazineshelf {

	public enum ShelfType
	{
	    NONE,
	    ALL_SHELF,
	    MY_SHELF,
	    MAGAZINE_SHELF,
	    EACH_SERIES_SHELF;

	    public static ShelfType valueOf(int type) {
	        final ShelfType[] values = values();
	        // Values are looked up by declaration order, so reordering the constants changes which
	        // stored int maps to which type. Out-of-range input gives NONE instead of throwing;
	        // for example, -1 and 5 both give NONE.
	        return (type < 0 || values.length <= type) ? NONE : values[type];
	    }

	    public static int indexOf(ShelfType type) {
	        final ShelfType[] values = values();
	        for (int i = 0, len = values.length; i < len; i++) {
	            if (type.equals(values[i])) {
	                return i;
	            }
	        }
	        // Every non-null constant is found in the loop, so this line is not reached for them;
	        // a null argument throws NullPointerException at equals.
	        return 0;
	    }
	}

	public enum SortType
	{
	    NONE,
	    LAST_OPEN_DATE,
	    PURCHASED_DATE,
	    SERIES,
	    GENRE;

	    public static SortType valueOf(int type) {
	        final SortType[] values = values();
	        return (type < 0 || values.length <= type) ? NONE : values[type];
	    }

	    public static int indexOf(SortType type) {
	        final SortType[] values = values();
	        for (int i = 0, len = values.length; i < len; i++) {
	            if (type.equals(values[i])) {
	                return i;
	            }
	        }
	        // Every non-null constant is found in the loop, so this line is not reached for them;
	        // a null argument throws NullPointerException at equals.
	        return 0;
	    }
	}

	private final UUID mUUID;
	private String mName;
	private String mDescription;
	private SortType mSortType;
	private ShelfType mShelfType;

	private MagazineDB mMagazineDB = null;
	private ShelfBookInfoArray mBookInfoArray;
	private boolean mIsChecked = false;
	private boolean mPermission = false;

	/**
	 * Constructor of Magazine shelf
	 * @param uuid UUID of MagazineShelf
	 * @param name Name of MagazineShelf
	 * @param description Description of MagazineShelf
	 * @param sortType Sort type of MagazineShelf list
	 * @param type Category of MagazineShelf
	 * @param magazineDB DataBase object of MagazineShelf
	 * @param permission Has the permission of MagazineShelf
	 */
	public Magazineshelf(String uuid, String name, String description, SortType sortType, ShelfType type, MagazineDB magazineDB, boolean permission) {
		// A null uuid gives a new random UUID. A string that is not in UUID form makes
		// UUID.fromString throw IllegalArgumentException.
		if (uuid == null) {
			mUUID = UUID.randomUUID();
		} else {
			mUUID = UUID.fromString(uuid);
		}
		mName = name;
		mDescription = description;
		mSortType = sortType;
		mShelfType = type;
		mMagazineDB = magazineDB;
		// Every shelf starts with an empty book list; reload fills it from the database.
		mBookInfoArray = new ShelfBookInfoArray(new ArrayList<String>(), true);
		mPermission = permission;
	}

	/**
	 * Constructor of Magazine shelf(made as a new shelf)
	 * @param name Name of MagazineShelf
	 * @param description Description of MagazineShelf
	 * @param shelfType Category of MagazineShelf
	 * @param magazineDB DataBase object of MagazineShelf
	 */
	public Magazineshelf(String name, String description, ShelfType shelfType, MagazineDB magazineDB) {
		// A new shelf gets a random UUID, the default sort type and no permission.
		this(null, name, description, ShelfConfig.DEFAULT_MAGAZINE_SORT_TYPE, shelfType, magazineDB, false);
	}

	/**
	 * Constructor of Magazine shelf(made as a copy of the shelf)
	 * @param magazineshelf magazineShelf object that you copy
	 */
	public Magazineshelf(Magazineshelf magazineshelf) {
		// The copy keeps the source's UUID, so MagazineshelfArray.update matches it to the
		// original. Permission is not copied and is always false here.
		this(magazineshelf.mUUID.toString(), magazineshelf.mName, magazineshelf.mDescription, magazineshelf.mSortType, magazineshelf.mShelfType, magazineshelf.mMagazineDB, false);
		// This replaces the empty array built by this(...) with one made from the source's array.
		mBookInfoArray = new ShelfBookInfoArray(magazineshelf.mBookInfoArray, true);
		mIsChecked = magazineshelf.mIsChecked;
	}

	/**
	 * Put information in BookInfoList
	 * @param bookList List of saving information
	 */
	public boolean storeBookInfoList(ArrayList<ShelfBookInfo> bookList) {
		mMagazineDB.storeBookInfoList(this, bookList);
		// This always returns true, whatever the database call did.
		return true;
	}

	/**
	 * Remove CIDList of closed magazine, and return CIDList
	 * @return CID List of this magazine's content
	 */
	public ArrayList<String> getCIDListWithRemovingClosedContents() {
		return mMagazineDB.getCIDListWithRemovingClosedContents(this);
	}
	public ArrayList<String> getInternalCIDListClone() {
		// The caller gets its own ArrayList, so adding or removing entries does not change the
		// shelf's list.
		return new ArrayList<String>(mBookInfoArray.getCIDList());
	}

	public ArrayList<String> getCIDListWithFilteringClosedContents() {
		return mMagazineDB.getCIDListForMagazine(this);
	}

	/**
	 * Record to database about list of contents'CID
	 * @param cidList List of contents'CID
	 */
	public boolean storeCIDList(ArrayList<String> cidList) {
		mMagazineDB.storeCIDList(this, cidList);
		return true;
	}

	/**
	 * Get UUID
	 * @return UUID
	 */
	@NonNull
	public String getUUID() {
		return mUUID.toString();
	}

	/**
	 * Get name of Magazine shelf
	 * @return Name of Magazine shelf
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Set name of Magazine shelf
	 * @param name Name of Magazine shelf you want to change
	 */
	public void setName(String name) {
		mName = name;
	}

	/**
	 * Get description of Magazine shelf
	 * @return Description of Magazine shelf
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Set description of Magazine shelf
	 * @param description Description of Magazine shelf you want to change
	 */
	public void setDescription(String description) {
		mDescription = description;
	}

	/**
	 * Get sort type of Magazine shelf list
	 * @return Sort type of Magazine shelf list
	 */
	public SortType getSortType() {
		return mSortType;
	}

	/**
	 * Set sort type of Magazine shelf list
	 * @param sortType Sort type of Magazine shelf list you want to change
	 */
	public void setSortType(SortType sortType) {
		mSortType = sortType;
	}

	/**
	 * Set category of Magazine shelf
	 * @param shelfType Category of Magazine shelf you want to change
	 */
	public void setShelfType(ShelfType shelfType) {
		mShelfType = shelfType;
	}

	/**
	 * Get category of Magazine shelf
	 * @return Category of Magazine shelf
	 */
	public ShelfType getShelfType() {
		return mShelfType;
	}

	/**
	 * Judging whether Magazine shelf was selected
	 * @return If Magazine shelf was selected, return true.If was not , return false.
	 */
	public boolean isChecked() {
		return mIsChecked;
	}

	/**
	 * Set SelectedStatus of Magazine Shelf
	 * @param isChecked you want to setChecked
	 */
	public void setChecked(boolean isChecked) {
		mIsChecked = isChecked;
	}

	/**
	 * Toggle flag when Magazine shelf is selected
	 */
	public void toggleCheckedStatus() {
		mIsChecked = !mIsChecked;
	}

	/**
	 * Get the permission of Magazine shelf
	 * @return Permission of Magazine shelf
	 */
	public boolean getPermission() {
		return mPermission;
	}

	/**
	 * Set the permission of Magazine shelf
	 * @param permission Permission of Magazine shelf you want to change
	 */
	public void setPermission(boolean permission) {
		mPermission = permission;
	}

	public void setBookInfoArray(Magazineshelf magazineshelf) {
		// The same array object is shared, not copied, so later changes through either shelf show
		// in both.
		mBookInfoArray = magazineshelf.mBookInfoArray;
	}

	public void reload(boolean isFilter) {
		// The in-memory list is replaced by the database's CID list for this shelf, passing the
		// hidden CIDs and the filter flag along.
		mBookInfoArray.update(mMagazineDB.getCIDListForMagazine(this),
				isFilter, mMagazineDB.getHiddenCID());
	}

	public void sort() {
		mBookInfoArray.sortMagazine(mSortType);
	}

	public void search(String key, Object extracond) {
		mBookInfoArray.search(key,  extracond);
	}

	public void toggleCheckedStatus(String cid) {
		mBookInfoArray.toggleCheckedStatus(cid);
	}

	public boolean isChecked(String cid) {
		return mBookInfoArray.isChecked(cid);
	}

	/**
	 * Change item's order
	 * @param from Point you want to move
	 * @param to Point you want to put
	 */
	public void dropItem(int from, int to) {
		// Equal positions do nothing, which also skips the database write.
		if (from != to) {
			mBookInfoArray.dropItem(from, to);
			//connect database
			storeCIDList(mBookInfoArray.getCIDList());
		}

	}

	/**
	 * Copy the selected items to another Magazine shelf
	 * @param toBookshelf Another Magazine shelf you want to copy to
	 * @param isCopy If true, items already in the other shelf are added again
	 * @return If the other Magazine shelf is null, return false.
	 */
	public boolean copyItemsTo(Magazineshelf toBookshelf, boolean isCopy) {
		if (toBookshelf == null) {
			return false;
		}
		// The destination list comes from the database, not from the destination's in-memory
		// array.
		ArrayList<String> cidToList = toBookshelf.getCIDListWithRemovingClosedContents();
		ArrayList<String> cidFromList = mBookInfoArray.getCheckedCIDList();
		for (String cidFrom : cidFromList) {
			//if content exists in another Magazine shelf and duplication is not allowed,
			//cidList doesn't include such a content
			if (isCopy || !cidToList.contains(cidFrom)) {
				cidToList.add(cidFrom);
			}
		}
		// The whole list is written even when nothing was added. The result is true whenever the
		// destination is non-null.
		toBookshelf.storeCIDList(cidToList);
		return true;
	}

	/**
	 * Get a number of items in the shelf
	 * @return number of items
	 */
	public int getItemsCount() {
		return mBookInfoArray.getItemsCount();
	}

	/**
	 * Get CID list of checked items
	 * @return Checked CID list
	 */
	public ArrayList<String> getCheckedCIDList() {
		return mBookInfoArray.getCheckedCIDList();
	}

	/**
	 * Get a number of checked items
	 * @return Number of checked BookInfo
	 */
	public int getCheckedItemsCount() {
		return mBookInfoArray.getCheckedItemsCount();
	}

	/**
	 * Get the count of matched
	 * @return Number of matched items
	 */
	public int getMatchedItemsCount() {
		return mBookInfoArray.getMatchedItemsCount();
	}

	/**
	 * Remove checked items from BookShelf
	 * @return if remove checked items, return true. if no success, return false.
	 */
	public boolean removeCheckedItems() {
		// The database is written only when something was actually removed.
		if (mBookInfoArray.removeChekcedItems()) {
			return storeCIDList(mBookInfoArray.getCIDList());
		}
		return false;
	}
	/**
	 * unCheck All Items
	 */
	public void uncheckAllItems() {
		mBookInfoArray.uncheckAll();
	}

	/**
	 * Get BookInfo by index
	 * @param index BookInfo's index
	 * @param isSearchMode If true, retrieves BookInfo from matched BookInfo. If false, retrieves BookInfo from all
	 * @return if it exists, return BookInfo.if it doesn't exist, return null
	 */
	@Nullable
	public ShelfBookInfo getBookInfo(int index, boolean isSearchMode) {
		// In search mode the index counts only the matched items, so the same index can give a
		// different book in each mode.
		return isSearchMode ? mBookInfoArray.getMatchedBookInfo(index) : mBookInfoArray.getBookInfo(index);

	}

	/**
	 * store current information of Book into CID list
	 */
	public void storeCurrentBookInfoList() {
		storeCIDList(mBookInfoArray.getCIDList());
	}

	/**
	 * Put information in information list of hidden contents
	 * @param hiddenCIDList List of saving hidden contents
	 */
	public boolean storeHiddenCIDList(ArrayList<String> hiddenCIDList) {
		mMagazineDB.storeHiddenCIDList(this, hiddenCIDList);
		return true;
	}
	public boolean clearHiddenCIDList() {
		mMagazineDB.clearHiddenCIDList();
		return true;
	}

	public ShelfBookInfoArray getShelfBookInfoArray() {
		return mBookInfoArray;
	}

	public void setHiddenCIDList(ArrayList<String> hiddenList) {
		mBookInfoArray.setHiddenCIDList(hiddenList);
	}
	public boolean addHiddenCIDRemoveCheckedItems() {
		// The hidden list is stored only when checked items were actually moved into it.
		if (mBookInfoArray.addHiddenRemoveChekcedItems() ) {
			return storeHiddenCIDList(mBookInfoArray.getHiddenCIDList());
		}
		return false;
	}
	public boolean clearHiddenCIDs() {
		return clearHiddenCIDList();
	}

	@Override
	public String toString() {
		// This throws NullPointerException if the sort type or shelf type is null.
		return "Set name:" + mName + ", description:" + mDescription
		+ ", sort type:" + mSortType.toString() + ", shelf type:" + mShelfType.toString();
	}


}
