/*
 * Wraps the list of bookshelves shown to the user and translates view positions into list indexes.
 * get, remove and getItemId skip list entry 0 by adding 1. getRaw instead reserves view slot 1 for
 * an add-shelf entry and returns null for it. Changes to order, membership or contents are
 * mirrored into the BookshelfDB singleton when requested. updateArray replaces the whole list from
 * that singleton.
 */
package com.selletor.ebook.reader.bookshelf;

import java.util.ArrayList;

public class BookshelfArray {

	/**
	 * This is the view slot with no shelf behind it. getRaw subtracts the adjust value for any
	 * later slot.
	 */
	public static final int ADD_MY_BOOKSHELF_INDEX = 1;
	public static final int ADD_MY_BOOKSHELF_ADJUST_VALUE = ADD_MY_BOOKSHELF_INDEX;
	private static final int MAIN_BOOKSHELF_ADJUST_VALUE = 1;
	private ArrayList<Bookshelf> mBookshelfList = null;
	
	public BookshelfArray(ArrayList<Bookshelf> list) {
		mBookshelfList = list;
	}

	
	public void updateArray() {
		mBookshelfList = BookshelfDB.getInstance().getBookshelfList();
	}
	
	public int getMyBookshelvesCount() {
		int ret = 0;
		
		for (Bookshelf shelf : mBookshelfList) {
			if (shelf.getShelfType() == Bookshelf.ShelfType.MY_SHELF) {
				ret++;
			}
		}
		
		return ret;
	}
	
	public void uncheckAll() {
		for (Bookshelf shelf : mBookshelfList) {
			shelf.setChecked(false);
		}
	}
	
	/**
	 * Position 0 gives id 1, which matches the list index that get(0) reads.
	 */
	public int getItemId(int position) {
		return position + MAIN_BOOKSHELF_ADJUST_VALUE;
	}
	
	public Bookshelf get(int index) throws IndexOutOfBoundsException {
		Bookshelf ret = null;
		
		try {
			ret = mBookshelfList.get(index + MAIN_BOOKSHELF_ADJUST_VALUE);
		} catch (IndexOutOfBoundsException e) {
			throw e;
		}
		
		return ret;
	}

	/**
	 * Example: index 0 reads list entry 0, index 1 returns null, and index 3 reads list entry 2.
	 * Negative or too-large values throw IndexOutOfBoundsException.
	 */
	public Bookshelf getRaw(int index) throws IndexOutOfBoundsException {
		Bookshelf ret = null;
		
		try {
			if (ADD_MY_BOOKSHELF_INDEX == index) {
				ret = null;
			} else {
				if (ADD_MY_BOOKSHELF_INDEX < index) {
					index -= ADD_MY_BOOKSHELF_ADJUST_VALUE;
				}
				ret = mBookshelfList.get(index);
			}
		} catch (IndexOutOfBoundsException e) {
			throw e;
		}
		
		return ret;
	}
	
	/**
	 * The field is replaced by whatever ShelfUtils.sortBookshelfListForDisplay returns, so
	 * positions may shift. Returns true unless the database store reports false.
	 */
	public boolean add(Bookshelf bookshelf, boolean updateDB) {
		boolean ret = true;
		
		mBookshelfList.add(bookshelf);
		mBookshelfList = ShelfUtils.sortBookshelfListForDisplay(mBookshelfList);
		if (updateDB) {
			ret = BookshelfDB.getInstance().storeBookshelf(bookshelf);
		}
		
		return ret;
	}
	
	/**
	 * Uses the same +1 offset as get. With updateDB, the list and the shelf are handed to the
	 * database removal; otherwise the shelf is removed from the list here.
	 */
	public Bookshelf remove(int index, boolean updateDB) throws IndexOutOfBoundsException {
		Bookshelf ret = null;
		
		try {
			ret = mBookshelfList.get(index + MAIN_BOOKSHELF_ADJUST_VALUE);
			if (updateDB) {
				BookshelfDB.getInstance().removeBookshelf(mBookshelfList, ret);
			} else {
				mBookshelfList.remove(ret);
			}
		} catch (IndexOutOfBoundsException e) {
			throw e;
		}
		
		return ret;
	}
	
	/**
	 * Matches by UUID string and replaces the first match. Returns false when no shelf has that
	 * UUID, and nothing is written in that case.
	 */
	public boolean update(Bookshelf shelf, boolean updateDB) {
		boolean ret = false;
		String uuid = shelf.getUUID();
		for (int i = 0, size = mBookshelfList.size(); i < size; i++) {
			Bookshelf mBookshelf = mBookshelfList.get(i);
			if (mBookshelf.getUUID().equals(uuid)) {
				mBookshelfList.set(i, shelf);
				if (updateDB) {
					BookshelfDB.getInstance().storeBookshelf(shelf);
				}
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Shifts the entries between the two raw list indexes (no offset) by one and puts the moved
	 * shelf at endPos. For example, dropping 1 onto 3 turns [A,B,C,D] into [A,C,D,B]. The same
	 * positions then go to BookshelfDB. An IndexOutOfBoundsException is printed, and the database
	 * call is skipped.
	 */
	public void drop(int startPos, int endPos) {
		if (startPos == endPos) {
			return;
		}
		
		try {
			int start, end, i, e;
			Bookshelf shelf;
			
			if (startPos > endPos) {
				start = startPos;
				end = endPos;
				e = 1;
				shelf = mBookshelfList.get(startPos);
				for (i = start; end < i; i -= e) {
					mBookshelfList.set(i, mBookshelfList.get(i-e));
				}
				mBookshelfList.set(end, shelf);
			} else if (startPos < endPos) {
				start = startPos;
				end = endPos;
				e = 1;
				shelf = mBookshelfList.get(startPos);
				for (i = start; i < end; i += e) {
					mBookshelfList.set(i, mBookshelfList.get(i+e));
				}
				mBookshelfList.set(end, shelf);
			}
			
			BookshelfDB.getInstance().dropBookshelf(startPos, endPos);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
	
	public int getCheckedItemCount() {
		int ret = 0;
		
		for (Bookshelf shelf : mBookshelfList) {
			if (shelf.isChecked()) {
				ret++;
			}
		}
		
		return ret;
	}
}
