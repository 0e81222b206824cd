/*
 * A page number range that may still be growing, with a flag for each end saying whether it is
 * final and a page count derived from the two ends. MirroringPageNoManager holds a snapshot:
 * mirror copies another manager's flags and bounds into volatile fields for other threads to read.
 * reset returns it to an empty, unfixed state.
 */
package com.talbeza.android.nfbookreader;

/**
 * ページ番号の範囲とその確定状態を提供するインタフェース。
 */
public interface PageNoManager {
    /**
     * Marks the absence of a page number; LinkTarget uses the same Integer.MIN_VALUE for targets
     * without a page number.
     */
    public static final int NULL_PAGE_NO = Integer.MIN_VALUE;

    /**
     * ページ枚数が確定しているかどうかを返す。
     * 
     * @return ページ枚数が確定していたらtrue、そうでなければfalse。
     */
    boolean pageCountIsFixed();
    /**
     * 最小ページ番号が確定しているかどうかを返す。
     * 
     * @return 最小ページ番号が確定していたらtrue、そうでなければfalse。
     */
    boolean minPageNoIsFixed();
    /**
     * 最大ページ番号が確定しているかどうかを返す。
     * 
     * @return 最大ページ番号が確定していたらtrue、そうでなければfalse。
     */
    boolean maxPageNoIsFixed();
    /**
     * ページ枚数を返す。ページ枚数が確定していなければ、その時点でのページ枚数を返す。
     * 
     * @return ページ枚数。
     * @see #pageCountIsFixed()
     */
    int getPageCount();
    /**
     * 最小ページ番号を返す。
     * 最小ページ番号が確定していなければ、その時点での最小ページ番号を返す。
     *
     * @return 最小ページ番号。
     * @see #minPageNoIsFixed()
     */
    int getMinPageNo();
    /**
     * 最大ページ番号を返す。
     * 最大ページ番号が確定していなければ、その時点での最大ページ番号を返す。
     * 
     * @return 最大ページ番号。
     * @see #maxPageNoIsFixed()
     */
    int getMaxPageNo();

    /**
     * 他のPageNoManagerの状態を写し取って保持する実装。
     */
    final class MirroringPageNoManager implements PageNoManager {
        /** 最小ページ番号 */
        private volatile int         mMinPageNo;
        /** 最大ページ番号 */
	    private volatile int         mMaxPageNo;
        /** 最小ページ番号が確定していればtrue、そうでなければfalse */
	    private volatile boolean     mMinPageNoIsFixed;
        /** 最大ページ番号が確定していればtrue、そうでなければfalse */
	    private volatile boolean     mMaxPageNoIsFixed;

        /**
         * コンストラクタ。
         */
	    public MirroringPageNoManager(){
	        // Starts at range 0..0 with both ends unfixed, so getPageCount reports 1 before the
	        // first mirror.
	        mMinPageNo = 0;
	        mMaxPageNo = 0;
	        mMinPageNoIsFixed = false;
	        mMaxPageNoIsFixed = false;
	    }
	    /**
         * 最小・最大ページ番号がともに確定していればtrue、そうでなければfalseを返す。
	     */
	    @Override
        synchronized
	    public boolean pageCountIsFixed() {
	        // The count is final only when both ends are final.
	        return mMinPageNoIsFixed && mMaxPageNoIsFixed;
	    }
        /**
         * 最小ページ番号が確定していればtrue、そうでなければfalseを返す。
         */
	    @Override
        public boolean minPageNoIsFixed() {
	        return mMinPageNoIsFixed;
	    }
        /**
         * 最大ページ番号が確定していればtrue、そうでなければfalseを返す。
         */
	    @Override
        public boolean maxPageNoIsFixed() {
	        return mMaxPageNoIsFixed;
	    }
        /**
         * 現時点でのページ枚数を算出して返す。
         * 最大ページ番号から最小ページ番号を減算した値に1加算して返す。
         *
         * @return 現時点でのページ枚数
         */
	    @Override
        synchronized
	    public int getPageCount() {
	        // For example, min 3 and max 10 give 8 pages. Holding the lock means both bounds come
	        // from the same mirror or reset.
	        return mMaxPageNo - mMinPageNo + 1;
	    }
        /**
         * 最小ページ番号を返す。
         *
         * @return 最小ページ番号
         */
	    @Override
        public int getMinPageNo() {
	        return mMinPageNo;
	    }
        /**
         * 最大ページ番号を返す。
         *
         * @return 最大ページ番号
         */
	    @Override
        public int getMaxPageNo() {
	        return mMaxPageNo;
	    }

        /**
         * 引数で指定されたPageNoManagerの情報をこのオブジェクトに写し取る。
         *
         * @param pageNoManager 写し取る元のPageNoManager
         */
	    synchronized
	    public void mirror(PageNoManager pageNoManager) {
	        // The single-field getters read without the lock, so callers that need bounds and
	        // flags to agree should use the synchronized methods.
	        mMinPageNoIsFixed = pageNoManager.minPageNoIsFixed();
	        mMaxPageNoIsFixed = pageNoManager.maxPageNoIsFixed();
	        mMinPageNo        = pageNoManager.getMinPageNo();
	        mMaxPageNo        = pageNoManager.getMaxPageNo();
	    }
	    /**
         * 保持している情報を初期状態に戻す。
	     */
	    synchronized
	    public void reset(){
	        // Restores exactly the constructor's state: range 0..0, both ends unfixed.
	        mMaxPageNoIsFixed = false;
	        mMinPageNoIsFixed = false;
	        mMaxPageNo        = 0;
	        mMinPageNo        = 0;
	    }
	}
}
