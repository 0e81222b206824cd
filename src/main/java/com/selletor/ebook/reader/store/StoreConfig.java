/*
 * Static configuration for the store screens and the routines that filter the full contents list
 * by tag. The configuration is made of parallel arrays for the four toolbar tabs, sort comparator
 * tables and the promotion banner data. loadStoreInitialConfig reads the tab arrays index by index
 * and turns each index into one StoreViewInfo. The list creators map a ListCreateItem to a tag
 * group type and scan each available item's tags for one that matches an upper-cased key. They
 * append each hit to the caller's list and set the item's active sort code from the matching tag.
 * Series and genre keys may hold several parts joined by "/", and the results for the parts are
 * merged by content ID.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.ContentsListStatus;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.news.NewsPvListView;
import com.selletor.ebook.reader.news.RSSTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class StoreConfig {
	/**
	 * The screen type this build uses; per the enum's own comment, it is the store activity view
	 * combined with the news list.
	 */
	public final static StoreScreenType BUILD_STORE_SCREEN_TYPE = StoreScreenType.STORE_ACTIVITY_VIEW_WITH_NEWS;
// config begin
	// store screen type
	static final int PROMOTION_HEADER_VIEW_LAYOUT_ID = R.layout.store_top_firstline;
	public static enum StoreScreenType {
		NONE,						// 未設定
		PROMOTION_VIEW,	 			// PromotionView
		CONTENTS_LIST_VIEW,			// StoreContentsListView
		CONTENTS_LIST_VIEW_WITH_TITLE,// StoreContentsListView
		CONTENTS_DETAIL_VIEW,		// ContentsDetailView
		NEWS_PV_LIST_VIEW,			// NewsPvListView
		CONTENTS_SEARCH_VIEW,		// SearchView
		SERIES_AUTHOR_CONTENTS_LIST_VIEW,// SeriesAuthorListView
		STORE_ACTIVITY_VIEW,		// StoreActivityView
		STORE_ACTIVITY_VIEW_WITH_NEWS,// StoreActivityView with NewsPvListView
		STORE_WEBVIEW,		// StoreWebView
		STORE_WEBVIEW_WITH_TITLE,// StoreWebView with title
		STORE_TOP_WEBVIEW,	// StoreTopWebView
		STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS,		// StoreWebView
		STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS,// StoreWebView with title
		STORE_TOP_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS,	// StoreTopWebView
	};
	
	// list item layout
	static final int mProductListAlphaViewResourceId = R.id.store_listitem_alpha_view;

	// store toolbar item ids
	public static final int STORE_TOOLBAR_TOP = 1000;
	/**
	 * Toolbar ids are consecutive from 1000, so tab i has id 1000 + i in mStoreConfigCheckedIds.
	 */
	public static final int STORE_TOOLBAR_NEW = 1001;
	public static final int STORE_TOOLBAR_RECOMMEND = 1002;
	public static final int STORE_TOOLBAR_FREE = 1003;

	// store configration List
	private static final int INITIAL_START_SCREEN_CHECKED_ID = STORE_TOOLBAR_TOP;
	/**
	 * Index i of this array and of the two arrays after it describes the same toolbar button: its
	 * id, its label string and its radio-button layout. The layouts run left, center, center,
	 * right, so the first and last tabs get the end-cap shapes.
	 */
	static final int[] mStoreConfigCheckedIds = new int[] {
		STORE_TOOLBAR_TOP, STORE_TOOLBAR_NEW,
		STORE_TOOLBAR_RECOMMEND, STORE_TOOLBAR_FREE
	};
	static final int[] mStoreConfigCheckedStringId = new int[] {
		R.string.store_toolbar_top, R.string.store_toolbar_new,
		R.string.store_toolbar_recommend, R.string.store_toolbar_free
	};
	static final int[] mStoreConfigCheckedLayoutId = new int[] {
		R.layout.radiobutton_left, R.layout.radiobutton_center,
		R.layout.radiobutton_center, R.layout.radiobutton_right
	};
	/**
	 * The tab's screen type. Tab 0 is the promotion view; tabs 1 to 3 are contents lists.
	 */
	private static final StoreScreenType[] mStoreScreenTypeList = new StoreScreenType[] {
		StoreScreenType.PROMOTION_VIEW, StoreScreenType.CONTENTS_LIST_VIEW,
		StoreScreenType.CONTENTS_LIST_VIEW, StoreScreenType.CONTENTS_LIST_VIEW,
	};
	/**
	 * The tab's list build type. Tab 0 builds no list (NONE); tabs 1 to 3 filter by tag group.
	 */
	private static final StoreContentsArrayListCreater.ListCreateType[] mContentsListCreatedType = new StoreContentsArrayListCreater.ListCreateType[] {
		StoreContentsArrayListCreater.ListCreateType.NONE, StoreContentsArrayListCreater.ListCreateType.TAGGROUP,
		StoreContentsArrayListCreater.ListCreateType.TAGGROUP, StoreContentsArrayListCreater.ListCreateType.TAGGROUP
	};
	/**
	 * The tag group that tabs 1 to 3 filter on: the store-front group.
	 */
	private static final SLIM_CONFIG.TagGroupType[] mTagGroupTypeList = new SLIM_CONFIG.TagGroupType[] {
		SLIM_CONFIG.TagGroupType.NONE, SLIM_CONFIG.TagGroupType.STORE_FRONT,
		SLIM_CONFIG.TagGroupType.STORE_FRONT, SLIM_CONFIG.TagGroupType.STORE_FRONT
	};
	/**
	 * The store-front tag each tab selects: tab 1 picks "NEW", tab 2 "FEATURED" and tab 3 "FREE".
	 * Tab 0 carries "NONE" to keep the arrays aligned.
	 */
	private static final String[] mStoreFrontItemList = new String[] {
		"NONE", "NEW", "FEATURED", "FREE"
	};
	private static final String[] mWebViewUrlList = new String[] {
		null,			// PV Only
		null, null, "www.store.example"
	};
	/**
	 * Only tab 0 has a local asset page; the other three entries are null.
	 */
	private static final String[] mWebViewLocalPageUrlList = new String[] {
		"file:///android_asset/store_app_top_android.htm", null, null, null
	};
	private static final ArrayList<StoreWebView.WebViewExtendReloadButtonListener> mWebViewExtendReloadButtonList;
	static {
		// The list is filled with four nulls so that get(i) in loadStoreInitialConfig finds an
		// entry for every tab index 0 to 3; a shorter list would throw IndexOutOfBoundsException.
		mWebViewExtendReloadButtonList = new ArrayList<StoreWebView.WebViewExtendReloadButtonListener>();
		mWebViewExtendReloadButtonList.add(null);
		mWebViewExtendReloadButtonList.add(null);
		mWebViewExtendReloadButtonList.add(null);
		mWebViewExtendReloadButtonList.add(null);
	}
	/**
	 * Collects the static builder object of each store view class in one array.
	 */
	static final StoreViewBuilder.ViewBuilder[] mStoreViewBuilders = new StoreViewBuilder.ViewBuilder[] {
		PromotionView.mPromotionListViewBuilder, StoreContentsListView.mStoreListViewBuilder,
		StoreContentsListView.mStoreListViewWithTitleBuilder, ContentsDetailView.mContentsDetailViewBuilder,
		SearchView.mSearchViewBuilder, SeriesAuthorListView.mSiriesAuthorListViewBuilder,
		StoreActivityView.mStoreActivityViewBuilder, StoreActivityView.mStoreActivityViewWithNewsBuilder,
		NewsPvListView.mNewsPvListViewBuilder,
		StoreWebView.mStoreWebViewBuilder, StoreWebView.mStoreWebViewWithTitleBuilder, StoreWebView.mStoreTopWebViewBuilder,
		StoreWebView.mStoreWebViewOperateRemoteZippedContentsBuilder, StoreWebView.mStoreWebViewWithTitleOperateRemoteZippedContentsBuilder, StoreWebView.mStoreTopWebViewOperateRemoteZippedContentsBuilder
	};

	/**
	 * Builds one StoreViewInfo per entry of mStoreScreenTypeList, four in all, taking index i from
	 * every parallel tab array. Each of those arrays and the reload-button list must be at least
	 * that long. For example, i = 1 gives CONTENTS_LIST_VIEW, id 1001, TAGGROUP, STORE_FRONT,
	 * "NEW", the comparator for "NEW", and null for both URLs and the reload listener.
	 */
	static ArrayList<StoreViewInfo> loadStoreInitialConfig(final Context context) {
		ArrayList<StoreViewInfo> view_info_list = new ArrayList<StoreViewInfo>();
		for (int i = 0; i < mStoreScreenTypeList.length; ++ i) {
			// The comparator is looked up under the STORE_FRONT group for every tab, including tab
			// 0, whose item name is "NONE".
			Comparator<MGOnlineContentsListItem> comparator = StoreUtils.getSortComparatorForTagGroup(SLIM_CONFIG.TagGroupType.STORE_FRONT, mStoreFrontItemList[i]);
			StoreViewInfo view_info = new StoreViewInfo(
				mStoreScreenTypeList[i], mStoreConfigCheckedIds[i],
				mContentsListCreatedType[i], mTagGroupTypeList[i], mStoreFrontItemList[i], comparator,
				mWebViewUrlList[i], mWebViewLocalPageUrlList[i], mWebViewExtendReloadButtonList.get(i));
			view_info_list.add(view_info);
		}
		return view_info_list;
	}
	/**
	 * Returns 1000, the id at index 0 of mStoreConfigCheckedIds, so the store opens on the tab
	 * that loadStoreInitialConfig builds as the promotion view.
	 */
	static int getInitialScreenID() {
		return INITIAL_START_SCREEN_CHECKED_ID;
	}

	// 検索
	static final ArrayList<Pair<SearchView.SearchType, Comparator<MGOnlineContentsListItem>>> mSearchSortTypeList;	// ソート有り
	static {
		// Each search type is paired with the comparator that orders its results: title search by
		// title, author search by author.
		mSearchSortTypeList = new ArrayList<Pair<SearchView.SearchType, Comparator<MGOnlineContentsListItem>>>();
		mSearchSortTypeList.add(new Pair<SearchView.SearchType, Comparator<MGOnlineContentsListItem>>(SearchView.SearchType.TITLE, MGOnlineContentsListItem.mTitleComparator));
		mSearchSortTypeList.add(new Pair<SearchView.SearchType, Comparator<MGOnlineContentsListItem>>(SearchView.SearchType.AUTHOR, MGOnlineContentsListItem.mAuthorComparator));
	}

	// sort order
	static final ArrayList<Pair<String, Comparator<MGOnlineContentsListItem>>> mConvertSortComparatorFromStoreFront;
	static {
		// A lookup table from store-front tag name to comparator. "POPULAR" has an entry here even
		// though no tab in mStoreFrontItemList uses it.
		mConvertSortComparatorFromStoreFront = new ArrayList<Pair<String , Comparator<MGOnlineContentsListItem>>>();
		mConvertSortComparatorFromStoreFront.add(new Pair<String, Comparator<MGOnlineContentsListItem>>("NEW", MGOnlineContentsListItem.mSortCodeAndDateAndTitleComparator));
		mConvertSortComparatorFromStoreFront.add(new Pair<String, Comparator<MGOnlineContentsListItem>>("FEATURED", MGOnlineContentsListItem.mSortCodeAndTitleComparator));
		mConvertSortComparatorFromStoreFront.add(new Pair<String, Comparator<MGOnlineContentsListItem>>("FREE", MGOnlineContentsListItem.mSortCodeAndTitleComparator));
		mConvertSortComparatorFromStoreFront.add(new Pair<String, Comparator<MGOnlineContentsListItem>>("POPULAR", MGOnlineContentsListItem.mSortCodeAndTitleComparator));
	}	
	static final ArrayList<Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>> mConvertSortComparatorFromTagGroup;
	static {
		// A lookup table from tag group type to comparator. Every group listed here uses the same
		// sort-code-then-title comparator.
		mConvertSortComparatorFromTagGroup = new ArrayList<Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>>();
		mConvertSortComparatorFromTagGroup.add(new Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>(SLIM_CONFIG.TagGroupType.CONTENT_TYPE, MGOnlineContentsListItem.mSortCodeAndTitleComparator));
		mConvertSortComparatorFromTagGroup.add(new Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>(SLIM_CONFIG.TagGroupType.SERIAL, MGOnlineContentsListItem.mSortCodeAndTitleComparator));
		mConvertSortComparatorFromTagGroup.add(new Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>(SLIM_CONFIG.TagGroupType.GENRE, MGOnlineContentsListItem.mSortCodeAndTitleComparator));
		mConvertSortComparatorFromTagGroup.add(new Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>(SLIM_CONFIG.TagGroupType.SORT50ON, MGOnlineContentsListItem.mSortCodeAndTitleComparator));
	}

	// for author
	static final Comparator<MGOnlineContentsListItem> mAuthorListSortComparator= MGOnlineContentsListItem.mSortDateAndTitleComparator;

	// インクリメンタル表示
	static final ArrayList<Pair<SearchView.SearchType, Comparator<SearchView.IndexContentsItem>>> mSearchSortTypeIndexContentsItemList;
	static {
		// Each search type, including incremental search, sorts its index entries with the same
		// searched-string comparator.
		mSearchSortTypeIndexContentsItemList = new ArrayList<Pair<SearchView.SearchType, Comparator<SearchView.IndexContentsItem>>>();
		mSearchSortTypeIndexContentsItemList.add(new Pair<SearchView.SearchType, Comparator<SearchView.IndexContentsItem>>(SearchView.SearchType.TITLE, SearchView.IndexContentsItem.mSortSearchedStringComparator));
		mSearchSortTypeIndexContentsItemList.add(new Pair<SearchView.SearchType, Comparator<SearchView.IndexContentsItem>>(SearchView.SearchType.AUTHOR, SearchView.IndexContentsItem.mSortSearchedStringComparator));
		mSearchSortTypeIndexContentsItemList.add(new Pair<SearchView.SearchType, Comparator<SearchView.IndexContentsItem>>(SearchView.SearchType.INCREMENTAL, SearchView.IndexContentsItem.mSortSearchedStringComparator));
	}
	static final boolean CONFIG_DISPLAY_INDEX_TEXT_SERIES_LIST = true;

	/**
	 * Describes one cover gallery: the view id it fills, and the list build type, tag group and
	 * tag used to pick its items.
	 */
	static class CoverGalleryConfig {
		final int mResourceId;
		final StoreContentsArrayListCreater.ListCreateType mListCreateType;
		final SLIM_CONFIG.TagGroupType mTagGroupType;
		final String mTagString;
		CoverGalleryConfig(final int res_id, final StoreContentsArrayListCreater.ListCreateType list_type, final SLIM_CONFIG.TagGroupType tag_group, final String tag_str) {
			mResourceId = res_id;
			mListCreateType = list_type;
			mTagGroupType = tag_group;
			mTagString = tag_str;
		}
	};
	/**
	 * There is one gallery, filled from items whose store-front tag matches "FEATURED".
	 */
	static final CoverGalleryConfig[] mCoverGalleryConfigList = new CoverGalleryConfig[] {
		new CoverGalleryConfig(R.id.store_cover_gallery, StoreContentsArrayListCreater.ListCreateType.TAGGROUP, SLIM_CONFIG.TagGroupType.STORE_FRONT, "FEATURED")
	};

	static final String SEARCHVIEW_OPTION_TOKEN = "_";
	static final String SEARCHVIEW_CONTENT_TOKEN = "亠";

	static final String[] mPromotionViewImageNameList = new String[] {
		"promotion/promotion_list_iphone_01.png",
		"promotion/promotion_list_iphone_01.png",
		"promotion/promotion_list_iphone_01.png",
		"promotion/promotion_list_iphone_01.png",
	};
	static final String[] mPromotionViewUrlList = new String[] {
		"ads?f=json&v=1.0&a=YOUR_AD_APP_ID&s=storeapp_spot5_iphone",
		"ads?f=json&v=1.0&a=YOUR_AD_APP_ID&s=storeapp_spot5_iphone",
		"ads?f=json&v=1.0&a=YOUR_AD_APP_ID&s=storeapp_spot5_iphone",
		"ads?f=json&v=1.0&a=YOUR_AD_APP_ID&s=storeapp_spot5_iphone",
	};
	
	/**
	 * This array and the next three are parallel, one entry per header banner slot: the slot view
	 * id, its image asset, its banner type and its request path. All four hold three entries.
	 */
	static final int[] mPromotionHeaderViewLayoutList = new int[] {
		R.id.store_banner0, R.id.store_banner1, R.id.store_banner2
	};
	static final String[] mPromotionHeaderViewImageNameList = new String[] {
		"promotion/promotion_iphone_01.png",
		"promotion/promotion_iphone_02.png",
		"promotion/promotion_iphone_02.png",
	};
	static final PromotionHeaderView.PromotionBannerType[] mPromotionHeaderBannerTypeList = new PromotionHeaderView.PromotionBannerType[] {
		PromotionHeaderView.PromotionBannerType.BANNER_SWITCH,
		PromotionHeaderView.PromotionBannerType.BANNER_SWITCH,
		PromotionHeaderView.PromotionBannerType.BANNER_SWITCH,
	};
	static final String[] mPromotionHeaderViewUrlList = new String[] {
		"ads?f=json&v=1.0&a=YOUR_AD_APP_ID&s=storeapp_spot1_ipad",
		"ads?f=json&v=1.0&a=YOUR_AD_APP_ID&s=storeapp_spot2_iphone",
		"ads?f=json&v=1.0&a=YOUR_AD_APP_ID&s=storeapp_spot3_iphone",
	};
	
	static final boolean CONFIG_UNIFIED_DOWNLOAD_ALERT_MESSAGE = false;
// config end	


// common begin
	private static final String SEPARATER_STRING = "/";
	
	/**
	 * Filters items by the store-front tag group; the search_way argument is ignored.
	 */
	private static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface mContentsArrayListCreateByStoreFront = new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
		@Override
		public ListCreateItem getCreateItem() {
			return ListCreateItem.TAGS_STORE_FRONT;
		}
		public void doCreateArrayList(final String key, final Collection<MGOnlineContentsListItem> original_full_list, ArrayList<MGOnlineContentsListItem> save_list, SeriesAuthorListView.SearchWay search_way) {
			createContentsArrayList(ListCreateItem.TAGS_STORE_FRONT, key, original_full_list, save_list);
		}
	};
	/**
	 * Filters by the 50-on tag group using a single key.
	 */
	private static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface mContentsArrayListCreateBySort50on = new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
		@Override
		public ListCreateItem getCreateItem() {
			return ListCreateItem.TAGS_SORT50ON;
		}
		public void doCreateArrayList(final String key, final Collection<MGOnlineContentsListItem> original_full_list, ArrayList<MGOnlineContentsListItem> save_list, SeriesAuthorListView.SearchWay search_way) {
			createContentsArrayList(ListCreateItem.TAGS_SORT50ON, key, original_full_list, save_list);
		}
	};
	/**
	 * Filters by the contents-type group. Its matching goes through convertContentsType instead of
	 * plain string equality.
	 */
	private static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface mContentsArrayListCreateByContentsType = new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
		@Override
		public ListCreateItem getCreateItem() {
			return ListCreateItem.TAGS_CONTENTS_TYPE;
		}
		public void doCreateArrayList(final String key, final Collection<MGOnlineContentsListItem> original_full_list, ArrayList<MGOnlineContentsListItem> save_list, SeriesAuthorListView.SearchWay search_way) {
			createContentsArrayList(ListCreateItem.TAGS_CONTENTS_TYPE, key, original_full_list, save_list);
		}
	};
	/**
	 * Series keys may list several series joined by "/"; the matches for each part are merged
	 * without duplicates.
	 */
	private static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface mContentsArrayListCreateBySeries = new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
		@Override
		public ListCreateItem getCreateItem() {
			return ListCreateItem.SERIES;
		}
		public void doCreateArrayList(final String key, final Collection<MGOnlineContentsListItem> original_full_list, ArrayList<MGOnlineContentsListItem> save_list, SeriesAuthorListView.SearchWay search_way) {
			createContentsArrayListWithSeparatorString(ListCreateItem.SERIES, key, original_full_list, save_list);
		}
	};
	/**
	 * Genre keys are split on "/" and merged the same way as series keys.
	 */
	private static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface mContentsArrayListCreateByGenre = new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
		@Override
		public ListCreateItem getCreateItem() {
			return ListCreateItem.GENRE;
		}
		public void doCreateArrayList(final String key, final Collection<MGOnlineContentsListItem> original_full_list, ArrayList<MGOnlineContentsListItem> save_list, SeriesAuthorListView.SearchWay search_way) {
			createContentsArrayListWithSeparatorString(ListCreateItem.GENRE, key, original_full_list, save_list);
		}
	};
	private static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface mContentsArrayListCreateByRequiredContents = new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
		@Override
		public ListCreateItem getCreateItem() {
			return ListCreateItem.TAGS_REQUIRED_CONTENTS;
		}
		public void doCreateArrayList(final String key, final Collection<MGOnlineContentsListItem> original_full_list, ArrayList<MGOnlineContentsListItem> save_list, SeriesAuthorListView.SearchWay search_way) {
			// not implemented
		}
	};
	/**
	 * Holds the six creators, each of which reports its ListCreateItem through getCreateItem.
	 */
	static final ArrayList<StoreContentsArrayListCreater.ContentsArrayListCreateInterface> mContentsArrayListCreateInterfaceList = new ArrayList<StoreContentsArrayListCreater.ContentsArrayListCreateInterface>();
	static {
		mContentsArrayListCreateInterfaceList.add(mContentsArrayListCreateByStoreFront);
		mContentsArrayListCreateInterfaceList.add(mContentsArrayListCreateBySort50on);
		mContentsArrayListCreateInterfaceList.add(mContentsArrayListCreateByContentsType);
		mContentsArrayListCreateInterfaceList.add(mContentsArrayListCreateBySeries);
		mContentsArrayListCreateInterfaceList.add(mContentsArrayListCreateByGenre);
		mContentsArrayListCreateInterfaceList.add(mContentsArrayListCreateByRequiredContents);
	}
	static final ArrayList<Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>> mTagGroupTypeAndListCreateItemMappingList;
	static {
		// Maps each tag group type to the ListCreateItem that filters on it.
		// createContentsArrayList walks this list backwards, from item to group, and takes the
		// first pair that matches. NONE and AUTHOR have no pair here.
		mTagGroupTypeAndListCreateItemMappingList = new ArrayList<Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>>();
		mTagGroupTypeAndListCreateItemMappingList.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.STORE_FRONT, ListCreateItem.TAGS_STORE_FRONT));
		mTagGroupTypeAndListCreateItemMappingList.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.CONTENT_TYPE, ListCreateItem.TAGS_CONTENTS_TYPE));
		mTagGroupTypeAndListCreateItemMappingList.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.SERIAL, ListCreateItem.SERIES));
		mTagGroupTypeAndListCreateItemMappingList.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.GENRE, ListCreateItem.GENRE));
		mTagGroupTypeAndListCreateItemMappingList.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.SORT50ON, ListCreateItem.TAGS_SORT50ON));
		mTagGroupTypeAndListCreateItemMappingList.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS, ListCreateItem.TAGS_REQUIRED_CONTENTS));
	}
	/**
	 * Expects key to be upper-cased already. If the tag contains "/", the key only needs to occur
	 * inside the upper-cased tag: tag "Comic/Drama" matches key "DRAMA". Otherwise contents-type
	 * tags are compared after convertContentsType, and any other tag must equal the key exactly
	 * once upper-cased.
	 */
	private static boolean equalsKeyAndTagItem(final ListCreateItem list_item, final String key, final String tag_item) {
		boolean result;
		if (tag_item.contains(SEPARATER_STRING)) {
			final String tag_item_upper = tag_item.toUpperCase();
			result = tag_item_upper.contains(key);
		} else if(list_item == ListCreateItem.TAGS_CONTENTS_TYPE) {
			result = MGOnlineContentsListItem.convertContentsType(key) == MGOnlineContentsListItem.convertContentsType(tag_item);
		} else {
			final String tag_item_upper = tag_item.toUpperCase();
			result = tag_item_upper.equals(key);
		}
		return result;
	}

	/**
	 * Matches the key against each available item's whole tag string, not against tag groups.
	 * Items with null tags are skipped, and hits are appended to save_list without clearing it.
	 */
	private static void createContentsArrayListWithoutTagGroup(
		final ListCreateItem list_item,
		final String key, final Collection<MGOnlineContentsListItem> original_full_list, ArrayList<MGOnlineContentsListItem> save_list) {
		final String key_upper = key.toUpperCase();

		for (MGOnlineContentsListItem info : original_full_list) {
			if (StoreUtils.isStoreListContentAvailable(info) == false) {
				continue;
			}
			
			if (info.getTags() != null) {
				if (equalsKeyAndTagItem(list_item, key_upper, info.getTags())) {
					save_list.add(info);
				}
			}
		}
	}
	/**
	 * Appends every available item that has a tag matching key in the group tied to list_item, and
	 * sets that item's active sort code from the matching tag. save_list is not cleared first, so
	 * results add to what the caller already holds.
	 */
	private static void createContentsArrayList(
		final ListCreateItem list_item,
		final String key, final Collection<MGOnlineContentsListItem> original_full_list, ArrayList<MGOnlineContentsListItem> save_list) {
		final String key_upper = key.toUpperCase();
		SLIM_CONFIG.TagGroupType tag_type = SLIM_CONFIG.TagGroupType.NONE;
		for (Pair<SLIM_CONFIG.TagGroupType, ListCreateItem> type_and_item : mTagGroupTypeAndListCreateItemMappingList) {
			if (type_and_item.second == list_item) {
				tag_type = type_and_item.first;
				break;
			}
		}
		// NONE here means list_item has no entry in the mapping list, for example AUTHOR. The
		// error is logged and nothing is added.
		if (tag_type == SLIM_CONFIG.TagGroupType.NONE) {
			Log.e("PUBLIS", "StoreConfig::createContentsArrayList request parameter error ListCreateItem=" + list_item);
		} else {
			for (MGOnlineContentsListItem info : original_full_list) {
				if (StoreUtils.isStoreListContentAvailable(info) == false) {
					continue;
				}
				if (info.mTagGroup == null) {
					continue;
				}
				// Items carrying required-content tags are left out of every list.
				// hasRequiredContentsTags returns false, so no item is dropped on this check.
				if (hasRequiredContentsTags(info)) {
					continue;
				}
				for (MGOnlineContentsListItem.TagGroup tag_group : info.mTagGroup) {
					if (tag_group.mTagGroupType != tag_type) {
						continue;
					}

					// An empty group does not end the search, so a later group of the same type
					// can still be tried.
					if (tag_group.mTagGroupInfo == null || tag_group.mTagGroupInfo.length == 0) {
						// タグの要素なし
					} else {
						for (MGOnlineContentsListItem.TagGroupInfo tag_item : tag_group.mTagGroupInfo) {
							if (equalsKeyAndTagItem(list_item, key_upper, tag_item.mTagItem)) {
								save_list.add(info);
								// This writes to the shared item object. Another call that matches
								// the same item under a different tag overwrites the sort code.
								info.setActiveSortCode(tag_item.mSortCode);
								break;
							}
						}
						// 該当するグループはここで終わり
						break;
					}
				}
			}
		}
	}
	/**
	 * Runs createContentsArrayList once per "/"-separated part of key and unions the results by
	 * content ID. With key "A/B", items matching A are added first, then items matching B whose
	 * content ID is not yet in save_list. An item that matches both parts keeps B's sort code,
	 * because the second pass sets it again on the same object.
	 */
	private static void createContentsArrayListWithSeparatorString(
		final ListCreateItem list_item,
		final String key, final Collection<MGOnlineContentsListItem> original_full_list, ArrayList<MGOnlineContentsListItem> save_list) {
		String[] keys = key.split(SEPARATER_STRING);
		ArrayList<MGOnlineContentsListItem> temp_list = new ArrayList<MGOnlineContentsListItem>();
		for (String single_key : keys) {
			temp_list.clear();
			createContentsArrayList(list_item, single_key, original_full_list, temp_list);

			// Matches for the first part are copied without checking for duplicates. If the caller
			// passes a non-empty save_list, the duplicate check starts with the first part.
			if (save_list.isEmpty()) {
				save_list.addAll(temp_list);
			} else {
				for (MGOnlineContentsListItem temp_info : temp_list) {
					boolean saved = false;
					for (MGOnlineContentsListItem saved_info : save_list) {
						if (saved_info.mContentID.equals(temp_info.mContentID)) {
							saved = true;
							break;
						}
					}
					if (saved == false) {
						save_list.add(temp_info);
					}
				}
			}
		}
	}
	
	/**
	 * Returns false for every item, so the required-content checks below never find a required
	 * tag.
	 */
	static boolean hasRequiredContentsTags(MGOnlineContentsListItem item) {
		return false;
	}
	/**
	 * Returns true when the item has a REQUIRED_CONTENTS tag that reads "ALWAYS_UNLOCKED", or that
	 * names a content ID which the purchase manager resolves to a purchased item. Groups with no
	 * tags are skipped. The loop runs only if hasRequiredContentsTags is true; otherwise the
	 * result is false.
	 */
	private static boolean isAlreadyPurchasedRequiredContents(MGOnlineContentsListItem item) {
		if (hasRequiredContentsTags(item)) {
			for (MGOnlineContentsListItem.TagGroup tag_group : item.mTagGroup) {
				if (tag_group.mTagGroupType == SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS) {
					if (tag_group.mTagGroupInfo == null || tag_group.mTagGroupInfo.length == 0) {
						continue;
					}
					for (MGOnlineContentsListItem.TagGroupInfo tag_item : tag_group.mTagGroupInfo) {
						
						if (tag_item.mTagItem.equals("ALWAYS_UNLOCKED")) {
							return true;
						}
						
						MGOnlineContentsListItem required_item = MGPurchaseContentsManager.getContentsListItemByContentID(tag_item.mTagItem);
						if (required_item != null && required_item.isPurchased()) {
							return true;
						}
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * An item is locked only when it has required-content tags and none of them unlock it. Since
	 * hasRequiredContentsTags returns false, every item is reported unlocked.
	 */
	public static boolean isLockedContents(final MGOnlineContentsListItem item) {
		return hasRequiredContentsTags(item) && !isAlreadyPurchasedRequiredContents(item);
	}

	/**
	 * Returns null for every item and button status.
	 */
	static String getCustomizedButtonString(final Context context, final MGOnlineContentsListItem item, final ContentsListStatus.ButtonStatus button_status) {
		return null;
	}
	/**
	 * Returns null for every search type and item.
	 */
	static String getIndexTargetString(final SearchView.SearchType search_type, final MGOnlineContentsListItem target) {
		return null;
	}
	
	/**
	 * Names the kinds of filtered list. Only the values that appear in the mapping list can be
	 * resolved to a tag group by createContentsArrayList.
	 */
	enum ListCreateItem {
		NONE,
		TAGS_STORE_FRONT,
		TAGS_CONTENTS_TYPE,
		SERIES,
		AUTHOR,
		GENRE,
		TAGS_SORT50ON,
		TAGS_REQUIRED_CONTENTS
	}
	
	static final boolean CONFIG_ALWAYS_ENABLE_SEARCHE_BUTTON_ONE_OR_MORE_CONTENT_LIST_ITEM_AT_LEAST = true;

	// widget list
	static final ArrayList<Pair<Class<?>,Integer>> mStoreTopWidgetResourceIdList = new ArrayList<Pair<Class<?>,Integer>>();
	static {
		mStoreTopWidgetResourceIdList.add(new Pair<Class<?>, Integer>(RSSTextView.class, R.id.store_news));
		mStoreTopWidgetResourceIdList.add(new Pair<Class<?>, Integer>(CoverGalleryView.class, R.id.store_cover_gallery));
	}

	static final boolean CONFIG_TITLE_SEARCH_RESULT_TWO_LINES = false;
}
