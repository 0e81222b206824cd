package com.selletor.ebook.reader.store;

import android.content.Context;

import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.news.NewsPvListView;
import com.selletor.ebook.reader.sync.SyncManager;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * ストア画面View生成委譲クラス.
 */
public class StoreViewBuilder {

	/** シングルトン参照元. */
	static private StoreViewBuilder mStoreViewBuilder = new StoreViewBuilder();

	/** 画面view生成インターフェースリスト. */
	private static final ArrayList<ViewBuilder> mViewBuilderList = new ArrayList<ViewBuilder>();

	/**
	 * アプリのコンストラクタ(シングルトンパターンのため).
	 */
	private StoreViewBuilder() {
	}

	/**
	 * インスタンス取得.
	 * @return アプリインスタンス
	 */
	static public StoreViewBuilder getInstance() {
		// The builder list is copied from StoreConfig.mStoreViewBuilders only while it is empty,
		// so repeated calls do not add duplicate builders. If that source holds no builders, the
		// copy is tried again on every call.
		if(mViewBuilderList.isEmpty()) {
			for(ViewBuilder view_builder : StoreConfig.mStoreViewBuilders) {
				mViewBuilderList.add(view_builder);
			}
		}

		// The same single instance is returned every time, and the builder list is static, so all
		// callers share it.
		return mStoreViewBuilder;
	}

	/**
	 * 引数情報からViewを生成し、返す.
	 * @param screen_type 生成画面タイプ
	 * @param build_info Viewを生成する情報.
	 * @return 生成したViewクラス.
	 */
	static public StoreScreenBaseView buildStoreView(StoreConfig.StoreScreenType screen_type, BuildViewInfo build_info) {
		// Returns null when no builder matches screen_type, so callers must handle a null view.
		StoreScreenBaseView return_view = null;

		// getInstance fills the builder list on first use
		getInstance();
		// 生成画面タイプと一致するものから取得
		for(ViewBuilder view_builder : mViewBuilderList) {
			// The first builder in list order whose type matches wins, so a later builder
			// registered for the same screen type is never used.
			if(view_builder.getViewScreenType() == screen_type) {
				// build_info is passed through unchanged, and each builder decides which of its
				// optional fields it reads.
				return_view = view_builder.buildView(build_info);
				break;
			}
		}

		return return_view;
	}

	/**
	 * View生成情報保持クラス.
	 */
	public static class BuildViewInfo {

		/** コンテキスト. */
		private final Context mContext;

		/** ダウンロードマネージャ. */
		private final MGDownloadManager mDlmgr;

		/** ファイルマネージャ. */
		private final MGFileManager mFileManager ;

		/** データベースマネージャ. */
		private final MGDatabaseManager mDbmgr;

		/** コンテンツマネージャ. */
		private final MGPurchaseContentsManager mCmgr;

		/** ダウンロードサービスマネージャ. */
		private final MGDownloadServiceManager mDlsmgr;

		/** タスクマネージャ. */
		private final MGTaskManager mTskmgr;

		/** ネットワーク接続情報. */
		private final NetworkConnection mNetworkConnection;

		/** 同期マネージャ. */
		private final SyncManager mSmgr;

		/** デバイスID. */
		private String mDeviceId;

		/** コンテンツリストアイテム. */
		private MGOnlineContentsListItem mContentsItem;

		/** 検索リストタイプ. */
		private SeriesAuthorListView.ListType mListType;

		/** リスト切り替えタイプ. */
		private NewsPvListView.NewsPvListType mNewsPvListType;

		/** 検索対象文字列. */
		private String mTargetString;

		/** 検索対象文字列の検索方法. */
		private SeriesAuthorListView.SearchWay mSearchWay;

		/** リスト生成タイプ. */
		private StoreContentsArrayListCreater.ListCreateType mListCreateType;

		/** リスト生成時に渡す任意インスタンス. */
		private Object mListCreateTarget;

		/** リスト生成時に渡す任意インスタンス. */
		private Object mListCreateItem;

		/** ソート用コンパレータ. */
		private Comparator<MGOnlineContentsListItem> mSortComparator;

		/** 読み込むurl. */
		private String mUrl;

		/** ローカルページを表示するurl.*/
		private String mLocalPageUrl;

		/** 遷移先コンテンツID. */
		private String mContentsId;

		/** ワーディング. */
		private String mWording;

		/** {@link SeriesAuthorListBaseView}用ストア画面プログレス認識インターフェース. */
		private StoreScreenBaseView.StoreScreenProgressWidgetInterface mStoreScreenProgressWidgetInterface;

		/** {@link StoreWebView}用WebView再読み込みボタン時のリスナ. */
		private StoreWebView.WebViewExtendReloadButtonListener mWebViewExtendReloadButtonListener;

		/** 自身の親としてコンストラクタに渡されたView. */
		private StoreScreenBaseView mExtParentView;

		/**
		 * コンストラクタ(プロパティ等引数設定).
		 * @param context コンテキスト.
		 * @param dlmgr ダウンロードマネージャ.
		 * @param flmgr ファイルマネージャ.
		 * @param dbmgr データベースマネージャ.
		 * @param cmgr コンテンツマネージャ.
		 * @param dlsmgr ダウンロードサービスマネージャ.
		 * @param tskmgr タスクマネージャ.
		 * @param network_connection ネットワーク接続情報.
		 * @param smgr　同期マネージャ.
		 */
		public BuildViewInfo(
				Context context,
				MGDownloadManager dlmgr,
				MGFileManager flmgr,
				MGDatabaseManager dbmgr,
				MGPurchaseContentsManager cmgr,
				MGDownloadServiceManager dlsmgr,
				MGTaskManager tskmgr,
				NetworkConnection network_connection,
				SyncManager smgr) {

			// プロパティ設定
			mContext = context;
			// The managers are final and fixed at construction. Every other field stays null until
			// its setter is called, so builders must allow for null wherever a setter may have
			// been skipped.
			mDlmgr = dlmgr;
			mFileManager = flmgr;
			mDbmgr = dbmgr;
			mCmgr = cmgr;
			mDlsmgr = dlsmgr;
			mTskmgr = tskmgr;
			mNetworkConnection = network_connection;
			mSmgr = smgr;
		}

		/**
		 * コンテキスト取得.
		 * @return コンテキスト.
		 */
		public Context getContext() {
			return mContext;
		}

		/**
		 * ダウンロードマネージャ取得.
		 * @return ダウンロードマネージャ.
		 */
		public MGDownloadManager getDownloadManager() {
			return mDlmgr;
		}

		/**
		 * ファイルマネージャ取得.
		 * @return ファイルマネージャ.
		 */
		public MGFileManager getFileManager() {
			return mFileManager;
		}

		/**
		 * データベースマネージャ取得.
		 * @return データベースマネージャ.
		 */
		public MGDatabaseManager getDatabaseManager() {
			return mDbmgr;
		}

		/**
		 * コンテンツマネージャ取得.
		 * @return コンテンツマネージャ.
		 */
		public MGPurchaseContentsManager getContentsManager() {
			return mCmgr;
		}

		/**
		 * ダウンロードサービスマネージャ取得.
		 * @return ダウンロードサービスマネージャ.
		 */
		public MGDownloadServiceManager getDownloadServiceManager() {
			return mDlsmgr;
		}

		/**
		 * タスクマネージャ取得.
		 * @return タスクマネージャ.
		 */
		public MGTaskManager getTaskManager() {
			return mTskmgr;
		}

		/**
		 * ネットワーク接続情報取得.
		 * @return ネットワーク接続情報.
		 */
		public NetworkConnection getNetworkConnection() {
			return mNetworkConnection;
		}

		/**
		 * 同期マネージャ取得.
		 * @return　同期マネージャ.
		 */
		public SyncManager getSyncManager() {
			return mSmgr;
		}

		/**
		 * 自身の親としてコンストラクタに渡されたView取得.
		 * @return 自身の親としてコンストラクタに渡されたView.
		 */
		public StoreScreenBaseView getExtParentView() {
			// Returns null until setExtParentView has been called.
			return mExtParentView;
		}

		/**
		 * 自身の親としてコンストラクタに渡されたView セット.
		 * @param exp_parent 自身の親としてコンストラクタに渡されたView.
		 */
		void setExtParentView(StoreScreenBaseView exp_parent) {
			// Package-private, so only classes in this package can attach a parent view.
			mExtParentView = exp_parent;
		}

		/**
		 * デバイスID取得.
		 * @return デバイスID.
		 */
		public String getDeviceId() {
			return mDeviceId;
		}

		/**
		 * デバイスIDセット.
		 * @param device_id デバイスID.
		 */
		public void setDeviceId(String device_id) {
			mDeviceId = device_id;
		}

		/**
		 * コンテンツリストアイテム取得.
		 * @return コンテンツリストアイテム.
		 */
		MGOnlineContentsListItem getContentsItem() {
			// Reading is package-private while the setter is public, so code outside this package
			// can supply the item but cannot read it back.
			return mContentsItem;
		}

		/**
		 * コンテンツリストアイテムセット.
		 * @param item 対応するコンテンツリストアイテム.
		 */
		public void setContentsItem(MGOnlineContentsListItem item) {
			mContentsItem = item;
		}

		/**
		 * リストタイプセット.
		 * @param type リストタイプ.
		 */
		void setListType(SeriesAuthorListView.ListType type) {
			mListType = type;
		}

		/**
		 * リストタイプ取得.
		 * @return リストタイプ.
		 */
		SeriesAuthorListView.ListType getListType() {
			return mListType;
		}

		/**
		 * 検索対象文字列セット.
		 * @param target_str 対応する検索文字列.
		 */
		void setTargetString(String target_str) {
			mTargetString = target_str;
		}

		/**
		 * 検索対象文字列取得.
		 * @return 検索対象文字列.
		 */
		String getTargetString() {
			return mTargetString;
		}

		/**
		 * 検索タイプセット.
		 * @param search_way 検索タイプ.
		 */
		void setSearchWay(SeriesAuthorListView.SearchWay search_way) {
			mSearchWay = search_way;
		}

		/**
		 * 検索タイプ取得.
		 * @return 検索タイプ.
		 */
		SeriesAuthorListView.SearchWay getSearchWay() {
			return mSearchWay;
		}

		/**
		 * リスト切り替えタイプセット.
		 * @param type リスト切り替えタイプ.
		 */
		public void setNewsPvListType(NewsPvListView.NewsPvListType type) {
			mNewsPvListType = type;
		}

		/**
		 * リスト切り替えタイプ取得.
		 * @return リスト切り替えタイプ.
		 */
		public NewsPvListView.NewsPvListType getNewsPvListType() {
			return mNewsPvListType;
		}

		/**
		 * リスト生成対象セット.
		 * @param type リスト生成対象.
		 */
		public void setListCreateType(StoreContentsArrayListCreater.ListCreateType type) {
			mListCreateType = type;
		}

		/**
		 * リスト生成対象取得.
		 * @return リスト生成対象.
		 */
		StoreContentsArrayListCreater.ListCreateType getListCreateType() {
			return mListCreateType;
		}

		/**
		 * リスト生成オプション用インスタンスセット.
		 * @param target リスト生成オプション用インスタンス.
		 */
		public void setListCreateTarget(Object target) {
			// Stored as Object with no type check, so the view that reads it must cast it to the
			// type it expects.
			mListCreateTarget = target;
		}

		/**
		 * リスト生成オプション用インスタンス取得.
		 * @return リスト生成オプション用インスタンス.
		 */
		Object getListCreateTarget() {
			return mListCreateTarget;
		}

		/**
		 * リスト生成アイテム用インスタンスセット.
		 * @param item リスト生成アイテム用インスタンス.
		 */
		public void setListCreateItem(Object item) {
			// Any object is accepted here too, and the reader must cast it to the type it expects.
			mListCreateItem = item;
		}

		/**
		 * リスト生成アイテム用インスタンス取得.
		 * @return リスト生成アイテム用インスタンス.
		 */
		Object getListCreateItem() {
			return mListCreateItem;
		}

		/**
		 * コンテンツリストソート用コンパレータセット.
		 * @param comparator ソート用コンパレータ.
		 */
		public void setSortComparator(Comparator<MGOnlineContentsListItem> comparator) {
			// Stays null unless set, and readers then get null as the comparator.
			mSortComparator = comparator;
		}

		/**
		 * コンテンツリストソート用コンパレータ取得.
		 * @return ソート用コンパレータ.
		 */
		Comparator<MGOnlineContentsListItem> getSortComparator() {
			return mSortComparator;
		}

		/**
		 * 読み込むurlセット.
		 * @param url 読み込むurl.
		 */
		public void setUrl(String url) {
			mUrl = url;
		}

		/**
		 * 読み込むurl取得.
		 * @return 読み込むurl.
		 */
		String getUrl() {
			return mUrl;
		}

		/**
		 * ダウンロードボタンのコンテンツID情報.
		 * @param contentsId コンテンツID.
		 */
		public void setContentsId(String contentsId) {
			mContentsId = contentsId;
		}

		/**
		 * ダウンロードボタンのコンテンツID情報.
		 * @return コンテンツID情報.
		 */
		String getContentsId() {
			return mContentsId;
		}

		/**
		 * ローカルページを表示するurlセット.
		 * @param localPageUrl ローカルページを表示するurl.
		 */
		void setLocalPageUrl(String localPageUrl) {
			mLocalPageUrl = localPageUrl;
		}

		/**
		 * ダウンロードボタンのローカルページを表示するurl.
		 * @return ローカルページを表示するurl.
		 */
		String getLocalPageUrl() {
			return mLocalPageUrl;
		}

		/**
		 * ダウンロードボタンに使用するワーディング.
		 * @param wording 使用するワーディング.
		 */
		public void setWording(String wording) {
			mWording = wording;
		}

		/**
		 * ダウンロードボタンに使用するワーディング.
		 * @return 使用するワーディング.
		 */
		String getWording() {
			return mWording;
		}

		/**
		 * セット.
		 * タイトルバーなどのプログレス反応を画面単位で制御するInterface.
		 */
		void setStoreScreenProgressWidgetInterface(StoreScreenBaseView.StoreScreenProgressWidgetInterface in_interface) {
			mStoreScreenProgressWidgetInterface = in_interface;
		}

		/**
		 * タイトルバーなどのプログレス反応を画面単位で制御するInterface.
		 * @return タイトルバーなどのプログレス反応を制御するInterface.
		 */
		StoreScreenBaseView.StoreScreenProgressWidgetInterface getStoreScreenProgressWidgetInterface() {
			return mStoreScreenProgressWidgetInterface;
		}

		/**
		 * 再読み込みボタンのリスナセット.
		 */
		void setWebViewExtendReloadButtonListener(StoreWebView.WebViewExtendReloadButtonListener listener) {
			mWebViewExtendReloadButtonListener = listener;
		}

		/**
		 * 再読み込みボタンのリスナ取得.
		 * @return 再読み込みボタンのリスナ.
		 */
		StoreWebView.WebViewExtendReloadButtonListener getWebViewExtendReloadButtonListener() {
			return mWebViewExtendReloadButtonListener;
		}
	}

	/**
	 * Viewビルドクラスインターフェース.
	 */
	public interface ViewBuilder {

		/**
		 * 引数物件からViewを生成する.
		 * 実態はViewBuilderごと.
		 * @param build_info ビルド物件.
		 * @return 生成されたView.
		 */
		public StoreScreenBaseView buildView(BuildViewInfo build_info);

		/**
		 * 生成される画面タイプを返す.
		 * @return 生成される画面タイプ.
		 */
		StoreConfig.StoreScreenType getViewScreenType();
	};
}
