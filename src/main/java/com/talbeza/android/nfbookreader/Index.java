package com.talbeza.android.nfbookreader;

import java.io.Serializable;

/**
 * 目次の1項目を表すクラス。
 */
public class Index {
    /** ページ番号 */
    public int mPageNo;
	/** ページをその書籍内で特定する情報 */
    public Serializable mPageReference;
    /** 目次に表示される文字列 */
    public String mCaption;
    /** 
     * 目次一覧内におけるネストの階層。
     * 0以上の整数でなければならない。
     */
    public final int mNestLevel;

    /**
     * コンストラクタ。
     * Indexオブジェクトを生成する。
     * 
     * @param pageNo 目次項目に関連付けされたページ番号
     * @param pageReference 目次項目に関連付けされたページの参照情報
     * @param caption 目次に表示される文字列
     * @param nestLevel ネストの階層
     * @throws IllegalArgumentException 引数nestLevelが負値の場合
     */
    public Index(int pageNo, Serializable pageReference, String caption, int nestLevel) {
		// Nest level 0 is the top level. Negative levels are rejected; the other fields are not
		// checked and stay publicly writable.
		if (nestLevel < 0) {
			throw new IllegalArgumentException();
		}
		mPageNo = pageNo;
		mPageReference = pageReference;
		mCaption = caption;
		mNestLevel = nestLevel;
    }
    
    /**
     * コンストラクタ。
     * ネストの階層0のIndexオブジェクトを生成する。
     * 
     * @param pageNo 目次項目に関連付けされたページ番号
     * @param pageReference 目次項目に関連付けされたページの参照情報
     * @param caption 目次に表示される文字列
     */
    public Index(int pageNo, Serializable pageReference, String caption) {
        // Creates a top-level entry.
        this(pageNo, pageReference, caption, 0);
    }

}
