package com.talbeza.android.nfbookreader;

import java.io.Serializable;

/**
 * Bookにおけるリンク先を表すクラス。
 * URI、ページ番号、ページリファレンスのいずれかを保持する。
 */
public final class LinkTarget {
	
	/** リンク先URI */
	public final String uri;
	/** リンク先ページ番号 */
	public final int pageNo;
	/** リンク先ページリファレンス */
	public final Serializable pageReference;

    /**
     * コンストラクタ。
     *
     * @param uri リンク先URI
     */
	public LinkTarget(String uri) {
		this.uri = uri;
		// Integer.MIN_VALUE marks "no page number", the same value as PageNoManager.NULL_PAGE_NO.
		// Each constructor fills exactly one of the three targets.
		this.pageNo = Integer.MIN_VALUE;
		this.pageReference = null;
	}

    /**
     * コンストラクタ。
     *
     * @param pageNo リンク先ページ番号
     */
	public LinkTarget(int pageNo) {
		this.uri = null;
		this.pageNo = pageNo;
		this.pageReference = null;
	}

    /**
     * コンストラクタ。
     *
     * @param pageReference リンク先ページリファレンス
     */
	public LinkTarget(Serializable pageReference) {
		this.uri = null;
		this.pageNo = Integer.MIN_VALUE;
		this.pageReference = pageReference;
	}

}
