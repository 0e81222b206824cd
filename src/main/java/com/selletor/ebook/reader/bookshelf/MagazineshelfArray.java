/*
 * Holds the shelf list for the shelf screen and maps screen positions onto it. get, remove and
 * getItemId skip list entry 0, while getRaw reserves a null slot at ADD_MY_BOOKSHELF_INDEX. add,
 * remove and update also write through the MagazineDB singleton when their flag is set.
 */
package com.selletor.ebook.reader.bookshelf;

import java.util.ArrayList;

public class MagazineshelfArray {
	/**
	 * Offset used by get, remove and getItemId, so position 0 names list entry 1 and entry 0 is
	 * never reached through them.
	 */
	private static final int MAIN_BOOKSHELF_ADJUST_VALUE = 1;
	public static final int ADD_MY_BOOKSHELF_INDEX = 1;
	public static final int ADD_MY_BOOKSHELF_ADJUST_VALUE = 1;
	private ArrayList<Magazineshelf> mBookshelfList = null;

	public MagazineshelfArray(ArrayList<Magazineshelf> bookshelfList) {
		mBookshelfList = bookshelfList;
	}

	public void updateArray() {
		mBookshelfList = MagazineDB.getInstance().getMagazineshelfList();
	}

	public Magazineshelf get(int position) throws IndexOutOfBoundsException{
		try {
			return mBookshelfList.get(MAIN_BOOKSHELF_ADJUST_VALUE + position);
		} catch (IndexOutOfBoundsException e) {
			throw e;
		}
	}

	public int getMyBookshelvesCount() {
		// Counts MY_SHELF entries across the whole list, including entry 0, which get cannot
		// reach.
		int count = 0;
		for (Magazineshelf bookshelf : mBookshelfList) {
			if (bookshelf.getShelfType() == Magazineshelf.ShelfType.MY_SHELF) {
				count++;
			}
		}
		return count;
	}

	public void uncheckAll() {
		for(Magazineshelf bs: mBookshelfList) {
			bs.setChecked(false);
		}
	}

	public int getItemId(int position) {
		return MAIN_BOOKSHELF_ADJUST_VALUE + position;
	}

	public ArrayList<Magazineshelf> getCheckedBookshelfList() {
        ArrayList<Magazineshelf> list = new ArrayList<Magazineshelf>();
        for(Magazineshelf bs: mBookshelfList) {
            if(bs.isChecked()) {
            	list.add(bs);
            }
        }
        return list;
	}

	public Magazineshelf getRaw(int position) throws IndexOutOfBoundsException {
		// Position 1 is the 'Add...' row, so it yields null; later positions step back one, e.g.
		// getRaw(0) is entry 0, getRaw(2) entry 1, getRaw(3) entry 2.
		if (ADD_MY_BOOKSHELF_INDEX == position) {
			//Dummy of 'Add...' Magazineshelf
			return null;
		}

		try {
			int targetPos = position;
			if (ADD_MY_BOOKSHELF_INDEX < position) {
				targetPos -= ADD_MY_BOOKSHELF_ADJUST_VALUE;
			}
			return mBookshelfList.get(targetPos);
		} catch (IndexOutOfBoundsException e) {
			throw e;
		}
	}

	public boolean add(Magazineshelf item, boolean isAdd) {
		mBookshelfList.add(item);
		// The list is re-sorted after appending, so the new shelf's index follows ShelfUtils
		// ordering, not insertion order.
		mBookshelfList = ShelfUtils.sortMagazineshelfListForDisplay(mBookshelfList);
		// With isAdd false the shelf is only added in memory and true is returned; otherwise the
		// database store's result is returned.
		return isAdd ? MagazineDB.getInstance().storeBookshelf(item) : true;
	}

  	public Magazineshelf remove(int position , boolean isRemove) throws IndexOutOfBoundsException{
		try {
			Magazineshelf item = mBookshelfList.get(MAIN_BOOKSHELF_ADJUST_VALUE + position);
			// With isRemove set, removal is left to MagazineDB.removeBookshelf, which receives
			// this list; otherwise the item is only taken out of memory.
			if(isRemove) {
				MagazineDB.getInstance().removeBookshelf(mBookshelfList, item);
			} else {
				mBookshelfList.remove(item);
			}
			return item;
		} catch (IndexOutOfBoundsException e) {
			throw e;
		}
  	}

	public boolean update(Magazineshelf updateItem, boolean isUpdate) {
		String updateUUID = updateItem.getUUID();
		int size = mBookshelfList.size();
		// Matches by UUID, not identity, so an edited copy made with the copy constructor replaces
		// the original; only the first match is replaced, and false means no shelf had that UUID
		// and nothing was stored.
		for (int index = 0; index < size; index++) {
			Magazineshelf bookshelf = mBookshelfList.get(index);
			if (bookshelf.getUUID().equals(updateUUID)) {
				mBookshelfList.set(index, updateItem);
				if(isUpdate) {
					MagazineDB.getInstance().storeBookshelf(updateItem);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Positions here are raw list indexes, without the offset get() uses. For example, from 1 to 3
	 * turns [a,b,c,d] into [a,c,d,b]. An out-of-range index is printed and ignored. Only this
	 * list changes: MagazineDB keeps no magazine shelf order to store.
	 */
	public void drop(int from, int to) {
		if (from == to) {
			return;
		}
		try {
			if (from > to) {
				Magazineshelf item = mBookshelfList.get(from);
				for (int i = from; to < i; i--) {
					mBookshelfList.set(i, mBookshelfList.get(i - 1));
				}
				mBookshelfList.set(to, item);
			} else if (from < to) {
				Magazineshelf item = mBookshelfList.get(from);
				for (int i = from; i < to; i++) {
					mBookshelfList.set(i, mBookshelfList.get(i + 1));
				}
				mBookshelfList.set(to, item);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	public int getCheckedItemCount() {
		int count = 0;
		for (Magazineshelf bookshelf : mBookshelfList) {
			if (bookshelf.isChecked()) {
				count++;
			}
		}
		return count;
	}
}
