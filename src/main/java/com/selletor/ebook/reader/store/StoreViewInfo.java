package com.selletor.ebook.reader.store;

import com.selletor.ebook.reader.common.MGOnlineContentsListItem;

import java.util.Comparator;

/**
 * ストア画面遷移Viewの持つ情報.
 */
public class StoreViewInfo {

	/** タイプ. */
	private final StoreConfig.StoreScreenType mStoreScreenType;

	/** チェックID. */
	private final int mCheckedId;

	/** リスト生成タイプ. */
	private final StoreContentsArrayListCreater.ListCreateType mListCreateType;

	/** 検索対象文字列. */
	private final Object mSearchTarget;

	/** リスト生成用アイテム. */
	private final Object mSearchItem;

	/** Viewインスタンス. */
	private StoreScreenBaseView mStoreScreenView;

	/** アクティブ画面判定. */
	private boolean mIsActiveScreen;

	/** ソート用コンパレータ. */
	private final Comparator<MGOnlineContentsListItem> mSortComparator;

	/** 読み込むurl. */
	private final String mUrl;

	/** ローカルページを表示するurl. */
	private final String mLocalPageUrl;

	/** 再読み込みボタン用リスナ. */
	private final StoreWebView.WebViewExtendReloadButtonListener mWebViewExtendReloadButtonListener;

	/**
	 * コンストラクタ.
	 * @param screen_type ストア画面タイプ.
	 * @param checked_id チェックID.
	 * @param created_type リスト生成タイプ.
	 * @param search_target 検索対象文字列またはオブジェクト.
	 * @param search_item リスト生成用アイテム.
	 * @param comparator ソート用コンパレータ.
	 * @param url 読み込むurl.
	 * @param local_page_url ローカルページを表示するurl.
	 * @param listener 再読み込みボタン用リスナ.
	 */
	StoreViewInfo(StoreConfig.StoreScreenType screen_type, int checked_id,
			StoreContentsArrayListCreater.ListCreateType created_type, Object search_target,
			Object search_item,
			Comparator<MGOnlineContentsListItem> comparator,
			String url,
			String local_page_url,
			StoreWebView.WebViewExtendReloadButtonListener listener) {

		// プロパティ設定
		mStoreScreenType = screen_type;
		// Everything except the screen view and the active flag is final. A different list type,
		// url, comparator or listener therefore needs a new StoreViewInfo.
		mCheckedId = checked_id;
		mListCreateType = created_type;
		// search_target may be a String or another object, so callers must check its type before
		// casting it.
		mSearchTarget = search_target;
		mSearchItem = search_item;
		mSortComparator = comparator;
		mUrl = url;
		mLocalPageUrl = local_page_url;
		mWebViewExtendReloadButtonListener = listener;
	}

	/**
	 * ストア画面タイプ取得.
	 * @return スクリーンタイプ.
	 */
	StoreConfig.StoreScreenType getStoreScreenType() {
		return mStoreScreenType;
	}

	/**
	 * チェックID取得.
	 * @return チェックID.
	 */
	int getCheckedId() {
		return mCheckedId;
	}

	/**
	 * リスト生成タイプ取得.
	 * @return リスト生成タイプ.
	 */
	StoreContentsArrayListCreater.ListCreateType getListCreateType() {
		return mListCreateType;
	}

	/**
	 * 検索対象文字列取得.
	 * @return 検索対象文字列またはオブジェクト.
	 */
	Object getSearchTarget() {
		return mSearchTarget;
	}

	/**
	 * リスト生成用アイテム取得.
	 * @return リスト生成用アイテム.
	 */
	Object getSearchItem() {
		return mSearchItem;
	}

	/**
	 * ストア画面View セット.
	 * @param screen_view ストア画面View.
	 */
	void setStoreScreenView(StoreScreenBaseView screen_view) {
		// The view is attached after construction and stays null until this is called.
		mStoreScreenView = screen_view;
	}

	/**
	 * ストア画面View 取得.
	 * @return ストア画面View.
	 */
	StoreScreenBaseView getStoreScreenView() {
		return mStoreScreenView;
	}

	/**
	 * アクティブ画面判定を設定.
	 * @param is_active 判定.
	 */
	void setActiveScreen(boolean is_active) {
		// The active flag starts as false and changes only here.
		mIsActiveScreen = is_active;
	}

	/**
	 * アクティブ画面判定を返す.
	 * @return 判定.
	 */
	boolean isActiveScreen() {
		return mIsActiveScreen;
	}

	/**
	 * ソート用コンパレータ 取得.
	 * @return ソート用コンパレータ.
	 */
	Comparator<MGOnlineContentsListItem> getSortComparator() {
		return mSortComparator;
	}

	/**
	 * 読み込むurl取得.
	 * @return 読み込むurl.
	 */
	String getUrl() {
		return mUrl;
	}

	/**
	 * ローカルページを表示するurl取得.
	 * @return ローカルページを表示するurl.
	 */
	String getLocalPageUrl() {
		return mLocalPageUrl;
	}

	/**
	 * 再読み込みボタン用リスナ取得.
	 * @return 再読み込みボタン用リスナ.
	 */
	StoreWebView.WebViewExtendReloadButtonListener getWebViewExtendReloadButtonListener() {
		return mWebViewExtendReloadButtonListener;
	}
}
