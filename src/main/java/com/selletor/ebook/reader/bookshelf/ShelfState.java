/*
 * Holds process-wide shelf state in static fields: whether edit mode is on and which book and
 * magazine shelf types are current. Only the edit-mode accessors are synchronized.
 */
package com.selletor.ebook.reader.bookshelf;

import android.util.Log;

/**
 * 棚の状態を保持するクラス
 * 
 */
public class ShelfState {
	
	// 本編集モード状態
	private static boolean mIsEditMode = false;
	// 棚種別
    private static Bookshelf.ShelfType sShelfType = Bookshelf.ShelfType.NONE;
	// 棚種別
	private static Magazineshelf.ShelfType mShelfType = Magazineshelf.ShelfType.NONE;

	// フィールドはstaticメンバのみ
	private ShelfState() {
	}

    // 本編集モード状態Get
    public static synchronized boolean isEditMode() {
        return mIsEditMode;
    }

    // 本編集モード状態Set
	public static synchronized void setIsEditMode(final boolean isEditMode) {
        // Logs the new state with the frame at index 3 of the current stack trace, to trace where
        // edit mode changes.
        Log.d("PUBLIS", "ShelfState#setIsEditMode() state=" + isEditMode + " from=" + Thread.currentThread().getStackTrace()[3]);
		mIsEditMode = isEditMode;
	}

    /**
     * 棚種類を取得します.
     * 
     * @return 棚種類
     */
    public static Bookshelf.ShelfType getShelfType() {
        return sShelfType;
    }

    /**
     * 棚種類を設定します.
     * 
     * @param shelfType
     *            棚種類
     */
    public static void setShelfType(final Bookshelf.ShelfType shelfType) {
        sShelfType = shelfType;
    }

	/**
	 * 雑誌棚種類を設定します.
	 * 
	 * @param shelfType
	 *            棚種類
	 */
	public static void setmShelfType(final Magazineshelf.ShelfType shelfType) {
		mShelfType = shelfType;
	}
}
