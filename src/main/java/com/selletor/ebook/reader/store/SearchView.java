/*
 * Implements the store search screen: a category menu, title, author and tag-based result lists,
 * and an incremental search run as the user types. UI events post a DoSearchRequestInfo to
 * SearchSubHandler on a background HandlerThread, which reads the online contents list through
 * mCmgr and builds sorted IndexContentsItem rows with optional header rows. DoSearchListener hands
 * results to SearchMainHandler on the view's thread, which binds them through
 * SearchCategoryListAdapter and slides the list in. mCurrentView, mOriginalView, mOriginalFrame
 * and mHasChild track the single open result screen that onBackKey removes. setManager must run
 * before searching, and detaching quits the background looper.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.util.ImageViewUtil;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.util.SearchUtils;
import com.selletor.ebook.reader.util.StringUtils;
import com.selletor.ebook.reader.widget.TextViewMultilineEllipse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

/**
 * A class handles searching of contents for each attributes such as title and author.
 */
@SuppressWarnings("unused")
public class SearchView extends StoreScreenBaseView {

    /**
     * Factory handed to StoreViewBuilder: it creates a SearchView for CONTENTS_SEARCH_VIEW and
     * passes it every manager carried by the BuildViewInfo, so the contents-list observer is
     * registered before the view is returned.
     */
    static final StoreViewBuilder.ViewBuilder mSearchViewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo view_info) {
            SearchView search_view = new SearchView(view_info.getContext());
            // setManager must follow construction: the constructor only builds layouts and
            // handlers, while searching and the contents-list observer need the managers.
            search_view.setManager(view_info.getDownloadManager(),
                                view_info.getFileManager(),
                                view_info.getDatabaseManager(),
                                view_info.getContentsManager(),
                                view_info.getDownloadServiceManager(),
                                view_info.getTaskManager(),
                                view_info.getNetworkConnection(),
                                view_info.getSyncManager());
            return search_view;
        }

        @Override
        public StoreConfig.StoreScreenType getViewScreenType() {
            return StoreConfig.StoreScreenType.CONTENTS_SEARCH_VIEW;
        }
    };

    /** Layout of default search page */
    private LinearLayout mDefaultSearchLayout;
    /** Layout of search list including list view and scroll bar */
    private LinearLayout mCategoryLinearLayout;
    /** Layout of incremental search page */
    private LinearLayout mIncrementalSearchLayout;
    /** Layout of title searched page */
    private LinearLayout mSearchedTitleLayout;
    /** Layout of author searched page */
    private LinearLayout mSearchedAuthorLayout;
    /** List of category in Search main menu */
    private ListView mCategoryList;
    /** List of showing title searched result */
    private ListView mTitleSearchedListView;
    /** List of showing author searched result */
    private ListView mAuthorSearchedListView;
    /** List of showing the items searched result by selected item in default search category list */
    private ListView mContentSearchedListView;
    /**  List of showing incremental searched result */
    private ListView mIncrementalSearchedListView;
    /** Current ListView */
	private ListView mCurrentListView;
    /** Category item adapter */
    private SearchCategoryListAdapter mSearchCategoryListAdapter;
    /** EditText field on search page */
    private EditText mEditText;
    /** Clear text button on search page */
    private Button mEditCancelButton;
    /** Listener of MainUiHandler thread */
    private SearchMainHandler mSearchMainHandler;
    /** Listener of SubHandler thread */
    private SearchSubHandler mSearchSubHandler;
    /** Flag of incremental searching text is now clearing */
    private volatile boolean mClearText = false;
    /** Flag to represent or not of child layout exists */
    private boolean mHasChild = false;
    /**
     * Last text passed to showIncrementalSearchScreen; updateSearchedList replays it when the
     * contents list is refreshed while incremental results are on screen.
     */
    private String mPreviousIncrementalSearchString = null;
    /**  Current layout */
    private View mCurrentView;
    /** Base layout */
    private LinearLayout mBaseLayout;
    /** Indexed character TextView on search list */
    private TextView mListSearchedIndex;
    /** Indexed character TextView on incremental search list */
    private TextView mIncrementalSearchedIndex;
    /** Layout inflater */
    private LayoutInflater mInflater;
    /** Progress view */
    private ProgressBar mProgress;
    /**
     * Frame inside the default layout that holds the category menu; incremental results are added
     * here on top of mCategoryLinearLayout, unlike list results, which go into mSearchFrame.
     */
    private FrameLayout mCategoryFrame;
    /** The detail screen view */
    private ContentsDetailView mContentsDetailView;
    /**
     * Author list child screen built by showAuthorListScreen and made visible only if
     * addChildViewInfo accepts it.
     */
    private SeriesAuthorListView mSeriesAuthorListView;

    // Selected default search category
    private TagSearchItem mSelectedSearchItem = null;

    /** Views set for animation */
    private View mOriginalView;
    /**
     * Container that slid in most recently; the animation listener hides mOriginalView only while
     * this container is still attached.
     */
    private View mSlideInAnimationView;
    /**
     * Frame the open result container was added to, and from which onBackKey removes mCurrentView:
     * mSearchFrame for list results, mCategoryFrame for incremental results.
     */
    private FrameLayout mOriginalFrame;
    /**
     * Top-level frame of the base layout; it holds the default search layout and every title,
     * author or tag result container added later.
     */
    private FrameLayout mSearchFrame;
    /** The original title of action bar */
    private TextView mTitleText;

    /** Animation listener of searched list for slide in animation */
    private final Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs when the slide finishes. If the back key already removed the slid-in container,
            // getParent returns null and the original view is left visible instead of being hidden
            // behind nothing.
            if ((mSlideInAnimationView != null) && (mSlideInAnimationView.getParent() != null)) {
                // Hide the original view once the slide-in view is shown
                mOriginalView.setVisibility(View.GONE);
            }
        }
    };

    /** Touch listener of EditText field */
    private final OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the field shows the clear button and binds its listener again;
                // returning false lets the EditText still handle the touch for focus and the
                // cursor.
                mEditCancelButton.setVisibility(View.VISIBLE);
                mEditCancelButton.setOnClickListener(mCancelButtonOnClickListener);
                return false;
        }
    };

    /** Click listener of clear text button on search page */
    private final OnClickListener mCancelButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // clearEditText runs first so mClearText suppresses the incremental search the empty
            // text would otherwise start; then the incremental list is removed and the category
            // menu is shown again.
            clearEditText();
            clearIncrementalSearchScreen();
            mCategoryLinearLayout.setVisibility(View.VISIBLE);
            mIncrementalSearchedIndex.setVisibility(View.GONE);
            mEditText.clearFocus(); // To manage soft keyboard opening and closing
            // No result screen is open any more, so checkBackKeyNeeded and the scroll index label
            // stop treating one as shown.
            mHasChild = false;
        }
    };

    /** Focus listener of EditText field */
    private final OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                // Close software keyboard when EditText is out of focus
                InputMethodManager inputMethodManager = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    };

    /** Text watcher for EditText field */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            // Each edit starts an incremental search on the whole current text, unless
            // clearEditText is emptying the field; a burst of requests replaces one another in
            // SearchSubHandler.
            if (!mClearText) {
                showIncrementalSearchScreen(s.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reset after every change so only the single change made by clearEditText is skipped;
            // the next typed character searches again.
            mClearText = false;
        }
    };

    /** Click Listener of search by list view */
    private final AdapterView.OnItemClickListener mSearchDefaultListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            // The spinner is shown before the request is queued; generateAndAddSearchedScreen
            // hides it once the result list is bound.
            mProgress.setVisibility(View.VISIBLE);
            String selectedItemText = (String)mSearchDefaultListAdapter.getItem(position);
            // Rows are told apart by their text: the two static rows match the title and author
            // string resources, and any other row is a tag category added through
            // addNewItemFromContent.
            if (selectedItemText.equals(mContext.getText(R.string.search_category_title))) {
                // Title was selected in menu
                showTitleSearchedScreen();
            } else if (selectedItemText.equals(mContext.getText(R.string.search_category_author))) {
                // Author was selected in menu
                showAuthorSearchedScreen();
            } else {
                // One of contents was selected in menu
                Integer selectedItemDigit = mSearchDefaultListAdapter.getItemInfoDigit(position);
                if (!selectedItemDigit.equals(SEARCH_MAP_UNKNOWN_VALUE)) {
                    // The chosen row's settings are copied into mSelectedSearchItem, which
                    // createIndexList, the result heading and updateSearchedList read later, so it
                    // is filled before the search request is posted.
                    mSelectedSearchItem = new TagSearchItem();
                    mSelectedSearchItem.setDigit(selectedItemDigit);
                    mSelectedSearchItem.setTitle(selectedItemText);
                    mSelectedSearchItem.setSortType(mSearchDefaultListAdapter.getItemInfoSortType(position));
                    mSelectedSearchItem.setNeedSection(mSearchDefaultListAdapter.getItemInfoSection(position));
                    mSelectedSearchItem.setOrg(mSearchDefaultListAdapter.getItemInfoOrg(position));
                    showContentsItemSearchedScreen(mSelectedSearchItem.getSortType(), mSelectedSearchItem.getNeedSection());
                }
            }
        }
    };
    /**
     * Adapter of the category menu; created in createSearchView with the two static rows first.
     */
    private SearchByListAdapter mSearchDefaultListAdapter;

	/** Click Listener by individual item of Category List */
	private final AdapterView.OnItemClickListener mSearchCategoryListClickListener
			= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// Header rows (mIsIndex) are drawn disabled and ignore clicks. Title and tag rows open
			// the detail screen of their content; author rows open a list of contents for the
			// author name shown in that row, which for a multi-author item is one split part.
			IndexContentsItem ci = (IndexContentsItem)mSearchCategoryListAdapter.getItem(position);
			if (!ci.mIsIndex) {
				if (ci.mSearchType == SearchType.TITLE) {
					showDetailScreen(ci.mItem);
				} else if (ci.mSearchType == SearchType.SEARCH_LIST_ITEMS_BY_TITLE
						|| ci.mSearchType == SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE) {
					showDetailScreen(ci.mItem);
				} else {
					showAuthorListScreen(ci.mShowedString);
				}
			}
		}

		// Builds a detail screen for the row's content id; it becomes visible only when the base
		// class accepts it as a child view.
		private void showDetailScreen(MGOnlineContentsListItem item) {
			mContentsDetailView = (ContentsDetailView) generateChildScreenView(
					StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, item);
			if (addChildViewInfo(mContentsDetailView)) {
				mContentsDetailView.setVisibility(View.VISIBLE);
			}
		}

		private void showAuthorListScreen(String target_str) {
			mSeriesAuthorListView = (SeriesAuthorListView) generateChildScreenView(
					StoreConfig.StoreScreenType.SERIES_AUTHOR_CONTENTS_LIST_VIEW, target_str);
			if (addChildViewInfo(mSeriesAuthorListView)) {
				mSeriesAuthorListView.setVisibility(View.VISIBLE);
			}
		}

		// Collects the managers into a BuildViewInfo and lets StoreViewBuilder build the child.
		// param is an MGOnlineContentsListItem for CONTENTS_DETAIL_VIEW and a String for any other
		// type; passing the other kind fails the cast.
		private StoreScreenBaseView generateChildScreenView(StoreConfig.StoreScreenType type, Object param) {
			StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(mContext, mDlmgr, mFileManager,
					mDbmgr, mCmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSmgr);
			if (type == StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW) {
				MGOnlineContentsListItem item = (MGOnlineContentsListItem)param;
				info.setContentsId(item.mContentID);
			} else {
				// Any type other than the detail view is set up as an author list that matches the
				// string as contained text.
				info.setTargetString((String)param);
				info.setListType(SeriesAuthorListView.ListType.AUTHOR_LIST);
				info.setSearchWay(SeriesAuthorListView.SearchWay.CONTAINED_SEARCH);
			}
			StoreViewBuilder builder = StoreViewBuilder.getInstance();
			StoreScreenBaseView view = builder.buildStoreView(type, info);
			return view;
		}
	};

    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView v, int scroll_state) {
        }

        @Override
        public void onScroll(AbsListView v, int firstVisible_item, int visibleItem_count,
                int totalItem_count) {
            // Drives the floating index label. It acts only for the list bound to the current
            // adapter and only while a result screen is open; the row at the first visible
            // position supplies its mIndexString, so scrolling into the rows under B shows B.
            if (v.getAdapter() == mSearchCategoryListAdapter) {
                if (mHasChild) {
                    IndexContentsItem index_item = (IndexContentsItem)mSearchCategoryListAdapter
                            .getItem(firstVisible_item);
                    // Title and author lists use the label in the base layout and incremental
                    // results use the one in the default layout; tag content lists get no label.
                    if (v.equals(mTitleSearchedListView) || v.equals(mAuthorSearchedListView)) {
                        setVisibleIndexText(mListSearchedIndex, index_item.mIndexString);
                    } else if (v.equals(mIncrementalSearchedListView)) {
                        setVisibleIndexText(mIncrementalSearchedIndex, index_item.mIndexString);
                    }
                }
            }
        }

        private void setVisibleIndexText(TextView v, String str) {
            v.setVisibility(View.VISIBLE);
            v.bringToFront();
            v.setText(str);
            // ALPHA_VALUE is 150 of 255, leaving the label background partly transparent over the
            // list.
            v.getBackground().setAlpha(SearchView.ALPHA_VALUE);
        }
    };

    private final DoSearchListener mDoSearchListener = new DoSearchListener() {
        @Override
        public void onIncrementalSearchResult(ArrayList<IndexContentsItem> out_list) {
            // Any result still queued but not yet handled is dropped before the new one is posted,
            // so SearchMainHandler renders only the latest result of each kind.
            mSearchMainHandler.kill(SearchView.MSG_DONE_INCREMENTAL_SEARCH_LIST);
            // Incremental results are tagged TITLE even though they can hold title and author
            // sections; the main handler ignores the type for this message.
            SearchResultInfo info = new SearchResultInfo(SearchView.SearchType.TITLE, out_list);
            mSearchMainHandler.send(SearchView.MSG_DONE_INCREMENTAL_SEARCH_LIST, info, 0);
        }

        @Override
        public void onListSearchResult(SearchType type, ArrayList<IndexContentsItem> out_list) {
            mSearchMainHandler.kill(SearchView.MSG_DONE_LIST_SEARCH_LIST);
            SearchResultInfo info = new SearchResultInfo(type, out_list);
            mSearchMainHandler.send(SearchView.MSG_DONE_LIST_SEARCH_LIST, info, 0);
        }
    };


    private final java.util.Observer mContentsListUpdatedObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // data is cast without a type check, so every notification from mCmgr must carry an
            // ObserverNotificationInfo.
            ObserverNotificationInfo obj = (ObserverNotificationInfo)data;
            if (obj.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                // Searched lists are refreshed only after the last page has arrived with an OK
                // response; partial or failed updates are ignored.
                if (obj.mContentsListReceivedInfo.mIsLastPageReceived &&
                    obj.mContentsListReceivedInfo.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK) {
                    // refresh screen after contentslist is updated
                    updateSearchedList();
                    checkNewSearhItemsOnDB();
                }
            }
        }
    };

    /**
     * Both constructors build the whole layout and start the background search thread at once;
     * managers arrive later through setManager.
     */
    public SearchView(Context context) {
        super(context);
        initLayout();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    @Override
    public void setManager(MGDownloadManager mgdownloadmanager, MGFileManager mgfilemanager,
             MGDatabaseManager mgdbmanager, MGPurchaseContentsManager mgcontentsmanager,
             MGDownloadServiceManager mgdlsmanager, MGTaskManager mgtaskmanager,
             NetworkConnection networkconnection, SyncManager syncmgr) {
        // The base class receives the managers first; the observer registration that follows reads
        // mCmgr.
        super.setManager(mgdownloadmanager, mgfilemanager, mgdbmanager, mgcontentsmanager, mgdlsmanager,
                        mgtaskmanager, networkconnection, syncmgr);
        // Paired with deleteContentsListUpdatedObserver in onDetachedFromWindow.
        addContentsListUpdatedObserver();
        checkNewSearhItemsOnDB();
    }

    private void checkNewSearhItemsOnDB() {
        // No new search items are read from the database.
    }

	private void initLayout() {
        // Handler() binds to the looper of the constructing thread, so results are applied on that
        // thread, which for a view is normally the UI thread.
        mSearchMainHandler = new SearchMainHandler();
        // A dedicated thread runs every search request at background priority. start must come
        // before getLooper, which waits for the started thread to prepare its looper; the looper
        // is quit in onDetachedFromWindow.
        HandlerThread handler_thread = new HandlerThread("SearchSubThread",
                                                        Process.THREAD_PRIORITY_BACKGROUND);
        handler_thread.setPriority(Thread.MIN_PRIORITY);
        handler_thread.start();
        mSearchSubHandler = new SearchSubHandler(handler_thread.getLooper());

        this.setLayoutParams(new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.FILL_PARENT,
                                        FrameLayout.LayoutParams.FILL_PARENT));
        this.setBackgroundColor(mContext.getResources()
                                        .getColor(R.color.screenbackground));

        // The base layout inflated next holds the toolbar title, progress bar, list index label
        // and search frame that the later lookups use.
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //base
        mBaseLayout = (LinearLayout)mInflater.inflate(R.layout.search_view_layout, null);
        addView(mBaseLayout);
        //default layout
        mDefaultSearchLayout = (LinearLayout)mInflater.inflate(R.layout.search_default_layout, null);
        // The default layout counts as the current view until a result screen replaces it.
        mCurrentView = mDefaultSearchLayout;
        mEditText = (EditText)mDefaultSearchLayout.findViewById(R.id.search_edit_text);
        mEditCancelButton = (Button)mDefaultSearchLayout.findViewById(R.id.search_cancel_button);
        //category list layout
        mCategoryFrame = (FrameLayout)mDefaultSearchLayout.findViewById(R.id.search_category_frame);
        mCategoryLinearLayout = (LinearLayout)mDefaultSearchLayout
                                                        .findViewById(R.id.search_list_search_linear);
        //list
        mCategoryList = (ListView)mInflater.inflate(R.layout.search_list, null);
        mTitleText = (TextView)mBaseLayout.findViewById(R.id.search_list_title);
        mSearchFrame = (FrameLayout)mBaseLayout.findViewById(R.id.search_frame);

        // Result containers are built in code; each result list is placed into one of these before
        // the container is added to a frame.
        mSearchedTitleLayout = new LinearLayout(mContext);
        setLinearLayoutParams(mSearchedTitleLayout);
        mSearchedAuthorLayout = new LinearLayout(mContext);
        setLinearLayoutParams(mSearchedAuthorLayout);
        mIncrementalSearchLayout = new LinearLayout(mContext);
        setLinearLayoutParams(mIncrementalSearchLayout);

        // Each result kind keeps its own ListView so updateSearchedList and useAnimation can tell
        // which kind is shown by comparing mCurrentListView with these references.
        mTitleSearchedListView = (ListView)mInflater.inflate(R.layout.search_list, null);
        mAuthorSearchedListView = (ListView)mInflater.inflate(R.layout.search_list, null);
        mContentSearchedListView = (ListView)mInflater.inflate(R.layout.search_list, null);
        mIncrementalSearchedListView = (ListView)mInflater.inflate(R.layout.search_list, null);
        // The list index label lives in the base layout and the incremental one in the default
        // layout, matching where each kind of result is shown.
        mListSearchedIndex = (TextView)mBaseLayout.findViewById(R.id.search_default_list_index);
        mIncrementalSearchedIndex = (TextView)mDefaultSearchLayout
                                                            .findViewById(R.id.search_category_index_text);
        mProgress = (ProgressBar)mBaseLayout.findViewById(R.id.search_progress_bar);

        createSearchView();
    }

    /**
     * Fills the parent vertically and paints the screen background so a sliding list covers what
     * lies beneath it.
     */
    private void setLinearLayoutParams(LinearLayout linear) {
        linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                LinearLayout.LayoutParams.MATCH_PARENT));
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setBackgroundColor(mContext.getResources()
                                        .getColor(R.color.screenbackground));
    }

    /**
     *  Create Search Default View
     */
    private void createSearchView() {
        // The menu starts with the two static rows from default_search_category_list, title first
        // and author second.
        mSearchDefaultListAdapter = new SearchByListAdapter(default_search_category_list);
        mCategoryList.setAdapter(mSearchDefaultListAdapter);
        mCategoryList.setOnItemClickListener(mSearchDefaultListClickListener);
        mCategoryLinearLayout.addView(mCategoryList);
        // The default layout becomes the first child of mSearchFrame; result containers are added
        // after it and brought to front.
        mSearchFrame.addView(mDefaultSearchLayout);
        // Listeners are attached after the layout is built, so the watcher sees only user edits
        // and clearEditText.
        mEditText.addTextChangedListener(mTextWatcher);
        mEditText.setOnTouchListener(mOnTouchListener);
        mEditText.setOnFocusChangeListener(mOnFocusChangeListener);
        mEditText.clearFocus(); // To manage soft keyboard opening and closing
    }

    /**
     *  Clear the incremental search text screen
     */
    private void clearIncrementalSearchScreen() {
        // Removing the layout from its frame and emptying it detaches
        // mIncrementalSearchedListView, so generateIncrementalSearchedList can add it again
        // without an already-has-a-parent error.
        mCategoryFrame.removeView(mIncrementalSearchLayout);
        mIncrementalSearchLayout.removeAllViews();
        mIncrementalSearchedIndex.setVisibility(View.GONE);
    }

    private void clearEditText() {
        // Set before setText so the watcher's onTextChanged skips the search for the empty string;
        // afterTextChanged clears it again.
        mClearText = true;
        mEditText.setText("");
        mEditCancelButton.setVisibility(View.GONE); // hide cancel button
    }

    /**
     *  Create Title Searched View
     */
    private void showTitleSearchedScreen() {
        // A list search carries no search string; the type selects which fields createIndexList
        // reads and the comparator orders the rows.
        DoSearchRequestInfo info = new DoSearchRequestInfo(null, SearchType.TITLE,
                StoreUtils.getSortComparatorOfIndexContentsItem(SearchType.TITLE),
                mDoSearchListener);

        // All list searches share MSG_CREATE_LIST_SEARCH_LIST, so a still-pending title, author or
        // tag request is replaced by this one; the zero delay queues it at once.
        mSearchSubHandler.requestDoSearch(SearchView.MSG_CREATE_LIST_SEARCH_LIST, info, 0);
    }

    /**
     *  Create Author Searched View
     */
    private void showAuthorSearchedScreen() {
        // Differs from the title search only in type, which makes createIndexList split author
        // names and merge duplicate names.
        DoSearchRequestInfo info = new DoSearchRequestInfo(null, SearchType.AUTHOR,
                StoreUtils.getSortComparatorOfIndexContentsItem(SearchType.AUTHOR),
                mDoSearchListener);

        mSearchSubHandler.requestDoSearch(SearchView.MSG_CREATE_LIST_SEARCH_LIST, info, 0);
    }

    /**
     * Create Searched by list item
     */
    private void showContentsItemSearchedScreen(String sortMethod, String showSection) {
        DoSearchRequestInfo info;
        // Only SORT_TYPE_CODE "01" orders rows by tag sort code; any other value, including "02"
        // or the unknown "-1", orders them with the title comparator.
        if (sortMethod.equals(SORT_TYPE_CODE)) {
            info = new DoSearchRequestInfo(null,
                SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE,
                IndexContentsItem.mSortSearchedStringBySortCodeComparator,
                mDoSearchListener);
        } else {
            info = new DoSearchRequestInfo(null,
                SearchType.SEARCH_LIST_ITEMS_BY_TITLE,
                StoreUtils.getSortComparatorOfIndexContentsItem(SearchType.SEARCH_LIST_ITEMS_BY_TITLE),
                mDoSearchListener);
        }

        mSearchSubHandler.requestDoSearch(SearchView.MSG_CREATE_LIST_SEARCH_LIST, info, 0);
    }

    private void generateAndAddSearchedScreen(SearchType type, final String title,
            ArrayList<IndexContentsItem> item_list, ListView list_view, LinearLayout linear,
            boolean useAnimation) {
        // A null or empty result still opens a screen, showing the no-results text instead of
        // rows.
        if ((item_list != null) && !item_list.isEmpty()) {
            generateList(item_list, list_view);
        } else {
            StoreUtils.generateEmptyListView(mContext, list_view,
                                             mContext.getString(R.string.search_result_none));
        }
        // The same ListView and container objects are reused by every search of a kind, so both
        // are detached from any previous parent before being added again; addView would throw
        // otherwise.
        ViewParent p = list_view.getParent();
        if (p != null) {
            ((ViewGroup)p).removeView(list_view);
        }
        p = linear.getParent(); // Prevent 'already has a parent' exception
        if (p != null) {
            ((ViewGroup)p).removeView(linear);
        }

        // If a result or child screen is already open it is closed through onBackKey first, so at
        // most one result container sits over the default layout. If incremental results are what
        // is open, this also clears the search text.
        removeTopChildView();
        // The view width is read now so the new list can start just off the right edge.
        int x_pos = this.getWidth();
        LinearLayout.LayoutParams layout_param = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        layout_param.weight = 1; // Occupy the whole space
        linear.addView(list_view, layout_param);
        // These fields record how to undo this screen: onBackKey removes linear from mSearchFrame
        // and shows the default layout again.
        mSlideInAnimationView = linear;
        mOriginalFrame = mSearchFrame;
        mOriginalFrame.addView(linear);
        mOriginalView = mDefaultSearchLayout;

        if (useAnimation) {
            // The new list moves from x = width to 0 while the default layout moves from 0 to
            // -width; for a 720 px wide view both travel 720 px in SLIDE_IN_OUT_ANIMATION_TIME,
            // and the listener then hides the default layout.
            setSlideInOutAnimation(linear, x_pos, 0, 0, 0, null);
            setSlideInOutAnimation(mOriginalView, 0, x_pos * -1, 0, 0, mAnimationListener);
        }

        mCurrentListView = list_view;
        mCurrentView = linear;
        list_view.bringToFront();
        // Marks a result screen as open for checkBackKeyNeeded, onBackKey and the scroll index
        // label.
        mHasChild = true;
        mTitleText.setText(title);
        // Hides the spinner shown when the menu row was tapped.
        mProgress.setVisibility(View.GONE);
    }

    /**
     * Reuses the back-key path to close whatever result or child screen is open.
     */
    private void removeTopChildView() {
        if (checkBackKeyNeeded()) {
           onBackKey();
        }
    }

    /**
     *  Add category list to Screen View
     *  @param item_list Category List
     *  @param list_view ListView to add category list
     */
    private void generateList(ArrayList<IndexContentsItem> item_list, ListView list_view) {
        // Only one result adapter exists at a time; the scroll listener compares against this
        // field, so only the newest list updates an index label while scrolling.
        if (mSearchCategoryListAdapter != null) {
            mSearchCategoryListAdapter.clear();
            mSearchCategoryListAdapter = null;
        }
        mSearchCategoryListAdapter = new SearchCategoryListAdapter(item_list);
        list_view.setAdapter(mSearchCategoryListAdapter);
        list_view.setOnItemClickListener(mSearchCategoryListClickListener);
        list_view.setDividerHeight(1);
        list_view.setEnabled(true);
        // Every result list shares one scroll listener, which picks the index label by list
        // identity.
        list_view.setOnScrollListener(mOnScrollListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkBackKeyNeeded() {
        // True when the base class has child screens or a result screen of this view is open, so
        // callers know onBackKey has something to close.
        return super.checkBackKeyNeeded() || mHasChild;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onBackKey() {
        // Check if the key event was handled by parent class.
        if (super.onBackKey()) {
            return true;
        }
        // Nothing can be undone when detached or when no result screen has been recorded, so the
        // key is reported as not handled.
        if (mIsDetached || (mOriginalFrame == null) || (mCurrentView == null)) {
            Log.d("PUBLIS", "@@@ onBackKey return due to View is null!!");
            return false;
        }

        // The container is removed and emptied so its ListView has no parent and can be reattached
        // by the next search.
        mOriginalFrame.removeView(mCurrentView);
        ((ViewGroup)mCurrentView).removeAllViews();
        if ((mCurrentListView != null) &&
                (mCurrentListView.getAdapter() instanceof SearchCategoryListAdapter)) {
            ((SearchCategoryListAdapter)mCurrentListView.getAdapter()).clear();
        }

        // The covered view becomes current again; mCurrentListView is cleared so useAnimation
        // slides in the next list.
        mCurrentView = mOriginalView;
        mCurrentListView = null;

        // Returning to the default layout restores the toolbar title set by
        // generateAndAddSearchedScreen; returning to the category list means incremental results
        // are being closed, so the text and the incremental layout are cleared too.
        if (mOriginalView.equals(mDefaultSearchLayout)) {
            mTitleText.setText(mContext.getText(R.string.store_toolbar_search));
        } else if (mOriginalView.equals(mCategoryLinearLayout)) {
            clearEditText();
            clearIncrementalSearchScreen();
        }

        // Undoes the GONE set by the slide-in listener or by generateIncrementalSearchedList.
        mOriginalView.setVisibility(View.VISIBLE);
        if (mListSearchedIndex != null) {
            mListSearchedIndex.setVisibility(View.GONE);
        }
        if (mIncrementalSearchedIndex != null) {
            // A running incremental search is told to stop; its loop checks the flag after every
            // 50 available items and then returns without calling the listener, so closed results
            // do not reappear.
            if (mSearchSubHandler.isIncrementalSearching()) {
                mSearchSubHandler.setCancelIncrementalSearch(true);
            }
            mIncrementalSearchedIndex.setVisibility(View.GONE);
        }
        mHasChild = false;
        mProgress.setVisibility(View.GONE);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // Forwarded to any child screens managed by the base class.
        onResumeChildView();
    }

    /**
     * Clear messages in handler thread.
     */
    private void clearMsg() {
        // Drops queued search requests and undelivered results so nothing new reaches the views
        // after detach; a search already running is not interrupted here.
        mSearchMainHandler.killAllMsg();
        mSearchSubHandler.killAllMsg();
        if (mSearchCategoryListAdapter != null) {
            mSearchCategoryListAdapter.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetachedFromWindow() {
        clearMsg();
        // Quitting ends the background thread once its current message finishes; messages still
        // queued are discarded.
        mSearchSubHandler.getLooper().quit();
        // Stops mCmgr from calling update on this detached view.
        deleteContentsListUpdatedObserver();
        ImageViewUtil.removeAllImageViewImage(this);
        super.onDetachedFromWindow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReStart() {
        onReStartChildView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        onStopChildView();
    }

    /**
     * One row of a result list: either a header row (mIsIndex true, no content item) or a content
     * row. mIndexString groups rows under a header, mShowedString is the displayed text,
     * mSearchedString is the sort and de-duplication key, and mTagSearchItem is the category in
     * force when the row was built.
     */
    static class IndexContentsItem {
        private final boolean mIsIndex; // Flag of Index character
        private final String mIndexString; // Index character string to emphasize
        private final MGOnlineContentsListItem mItem; // Searched item
        private final SearchType mSearchType;
        private final String mShowedString;
        private final String mSearchedString;
        private final SearchView.TagSearchItem mTagSearchItem;

        IndexContentsItem(boolean is_index, String index, MGOnlineContentsListItem item,
                SearchType type, String showed, String searched, SearchView.TagSearchItem tagSearchItem) {
            mIsIndex = is_index;
            mIndexString = index;
            mItem = item;
            mSearchType = type;
            mShowedString = showed;
            mSearchedString = searched;
            mTagSearchItem = tagSearchItem;
        }

        MGOnlineContentsListItem getItem() {
            return mItem;
        }

        /**
         * A comparator to compare IndexContentsItem by mSearchedString.
         */
        static final Comparator<IndexContentsItem> mSortSearchedStringComparator =
                new Comparator<IndexContentsItem>() {
            @Override
            public int compare(IndexContentsItem src, IndexContentsItem dst) {
                String srcStr = src.mSearchedString;
                String dstStr = dst.mSearchedString;
                // Rows without a search key sort last: two nulls compare equal, a null against "a"
                // returns 1 so the null goes after it, otherwise plain String order applies.
                return ((srcStr == null) && (dstStr == null)) ? 0
                        : (srcStr == null) ? 1 : (dstStr == null) ? -1 : srcStr.compareTo(dstStr);
            }
        };

        /**
         * A comparator to compare IndexContentsItem by sort_code.
         */
        static final Comparator<IndexContentsItem> mSortSearchedStringBySortCodeComparator =
                new Comparator<IndexContentsItem>() {
            @Override
            public int compare(IndexContentsItem src, IndexContentsItem dst) {
                // Sort codes are read from the items' SEARCH_LIST_ITEMS tag group.
                int srcSortCode = src.getItem().getTagGroupInfoSortCode(
                        SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, src.mTagSearchItem.getOrg());
                int dstSortCode = dst.getItem().getTagGroupInfoSortCode(
                        SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, src.mTagSearchItem.getOrg());

                // Subtracting src from dst puts higher codes first: with src 3 and dst 7 the
                // result is 4, so src sorts after dst.
                return dstSortCode - srcSortCode;
            }
        };
    }

    /**
     * Selects which item fields a search reads and how rows are sorted; INCREMENTAL only picks the
     * comparator for incremental sections, whose rows are typed TITLE or AUTHOR.
     */
    public enum SearchType {
        TITLE,
        AUTHOR,
        INCREMENTAL,
        SEARCH_LIST_ITEMS_BY_SORTCODE,
        SEARCH_LIST_ITEMS_BY_TITLE
    };

    /**
     * The four-float TranslateAnimation takes pixel offsets relative to the view. Without
     * fillAfter the view returns to its laid-out place when the animation ends, which is why the
     * outgoing view is hidden by the listener rather than left off screen.
     */
    private void setSlideInOutAnimation(View view, float fromXValue, float toXValue,
                                        float fromYValue, float toYValue,
                                        Animation.AnimationListener animation_listener) {
        Animation slide_anim = new TranslateAnimation(fromXValue, toXValue, fromYValue, toYValue);
        slide_anim.setAnimationListener(animation_listener);
        slide_anim.setDuration(SLIDE_IN_OUT_ANIMATION_TIME);
        view.startAnimation(slide_anim);
    }

    private void addContentsListUpdatedObserver() {
        mCmgr.addObserver(mContentsListUpdatedObserver);
    }

    private void deleteContentsListUpdatedObserver() {
        mCmgr.deleteObserver(mContentsListUpdatedObserver);
    }

    /**
     * Update search result list.
     */
    private void updateSearchedList() {
        // Reruns the search for whichever result list is shown, recognised by ListView identity,
        // so it reflects a newly received contents list; nothing happens when no result screen is
        // open.
        if (mCurrentListView != null) {
            if (mCurrentListView.equals(mTitleSearchedListView)) {
                showTitleSearchedScreen();
            } else if (mCurrentListView.equals(mContentSearchedListView)) {
                // mSelectedSearchItem is set whenever the tag content list is showing, since only
                // a category row click leads to that list.
                showContentsItemSearchedScreen(
                    mSelectedSearchItem.getSortType(),
                    mSelectedSearchItem.getNeedSection());
            } else if (mCurrentListView.equals(mAuthorSearchedListView)) {
                showAuthorSearchedScreen();
            } else if (mCurrentListView.equals(mIncrementalSearchedListView)) {
                showIncrementalSearchScreen(mPreviousIncrementalSearchString);
            }
        }
    }

    /**
     * Search content in instant.
     * @param str A string to be searched
     */
    private void showIncrementalSearchScreen(String str) {
        // The spinner stays up until a result is bound and no newer request has cancelled this
        // one.
        mProgress.setVisibility(View.VISIBLE);
        mPreviousIncrementalSearchString = str;
        // Only the text and listener matter for an incremental request; type and comparator stay
        // null.
        DoSearchRequestInfo info = new DoSearchRequestInfo(str , null, null, mDoSearchListener);

        mSearchSubHandler.requestDoSearch(SearchView.MSG_CREATE_INCREMENTAL_SEARCH_LIST, info, 0);
    }

    /**
     * Returns the secondary field that drives sorting and index labels: getTitle2 for title-like
     * types, getAuthor2 for AUTHOR, and null for INCREMENTAL, which makes createIndexList skip the
     * item.
     */
    private static String getHuriganaString(SearchType type, MGOnlineContentsListItem item) {
        String hurigana = null;
        switch (type) {
        case TITLE:
        case SEARCH_LIST_ITEMS_BY_TITLE:
        case SEARCH_LIST_ITEMS_BY_SORTCODE:
            hurigana = item.getTitle2();
            break;
        case AUTHOR:
            hurigana = item.getAuthor2();
            break;
        default:
            break;
        }
        return hurigana;
    }

    /**
     * Same type mapping as getHuriganaString but for the displayed text; for authors the two
     * results are split and paired by position.
     */
    private static String getShowedString(SearchType type, MGOnlineContentsListItem item) {
        String show_str = null;
        switch (type) {
        case TITLE:
        case SEARCH_LIST_ITEMS_BY_TITLE:
        case SEARCH_LIST_ITEMS_BY_SORTCODE:
            show_str = item.getTitle();
            break;
        case AUTHOR:
            show_str = item.getAuthor();
            break;
        default:
            break;
        }
        return show_str;
    }

    /**
     * Called from the runners built by SearchSubHandler rather than by the view; mDoSearchListener
     * posts each result to SearchMainHandler so the views are changed on its thread.
     */
    private interface DoSearchListener {
        void onIncrementalSearchResult(ArrayList<IndexContentsItem> out_list);
        void onListSearchResult(SearchType type, ArrayList<IndexContentsItem> out_list);
    }

    /**
     * Immutable request passed as Message.obj. Incremental requests use only the string and
     * listener; list requests use type, comparator and listener.
     */
    private static class DoSearchRequestInfo {
        private final String mIncrementalSearchStr;
        private final SearchType mSearchType;
        private final Comparator<IndexContentsItem> mComparator;
        private final DoSearchListener mListener;

        DoSearchRequestInfo(String str, SearchType type,
                Comparator<IndexContentsItem> comparator, DoSearchListener listener) {
            mIncrementalSearchStr = str;
            mSearchType = type;
            mComparator = comparator;
            mListener = listener;
        }
    }

    /**
     * Runs requests on the background HandlerThread. The two flags are volatile because they are
     * written from the UI thread through requestDoSearch and onBackKey and read while a search
     * runs.
     */
    private class SearchSubHandler extends Handler {
        private volatile boolean mCanceled = false; // Flag of incremental search is canceled
        private volatile boolean mDoIncrementalSearching = false; // Flag of now doing incremental search

        public SearchSubHandler(Looper looper) {
            super(looper);
        }

        private void setCancelIncrementalSearch(boolean canceled) {
            mCanceled = canceled;
        }

        private boolean isIncrementalSearchCanceled() {
            return mCanceled;
        }

        private void setIncrementalSearching(boolean val) {
            mDoIncrementalSearching = val;
        }

        private boolean isIncrementalSearching() {
            return mDoIncrementalSearching;
        }

        @Override
        public void handleMessage(Message msg) {
            // After detach, queued requests are ignored so no search reads the list or posts
            // results for a detached view.
            if (mIsDetached) {
                return;
            }
            DoSearchRequestInfo info;
            switch (msg.what) {
            case MSG_CREATE_INCREMENTAL_SEARCH_LIST:
                info = (DoSearchRequestInfo)msg.obj;
                doCreateIncremantalSearchedList(info.mIncrementalSearchStr, info.mListener);
                break;
            case MSG_CREATE_LIST_SEARCH_LIST:
                info = (DoSearchRequestInfo)msg.obj;
                doCreateListSearchedList(info.mSearchType, info.mComparator, info.mListener);
                break;
            default:
                break;
            }
        }

        /**
         * Request a search, replacing any pending request of the same type.
         * @param type Message type
         * @param info Search request
         * @param duration Delay before the search starts
         */
        private void requestDoSearch(int type, DoSearchRequestInfo info, int duration) {
            // A running incremental search is flagged to stop so the newest text wins; if none is
            // running the flag is cleared so a stale true cannot cancel the new one. For example,
            // typing "b" while "a" is being searched marks "a" cancelled and queues "b".
            if (type == SearchView.MSG_CREATE_INCREMENTAL_SEARCH_LIST) {
                if (isIncrementalSearching()) {
                    setCancelIncrementalSearch(true);
                } else {
                    setCancelIncrementalSearch(false);
                }
            }
            // Removing the pending message of the same code first means a burst of keystrokes
            // leaves only the latest request queued.
            kill(type);
            send(type, info, duration);
        }

        private void doCreateIncremantalSearchedList(final String str, final DoSearchListener listener) {
            Log.d("PUBLIS", "@@ DoCreateIncremantalSearchedList start str=" + str);
            // Title and author matching both use this normalized string, which is also stored as
            // the header rows' key.
            final String searchStr = SearchUtils.normalizeSearchString(str); // Normalize the search string
            // Marked before scanning so requestDoSearch can tell a search is running and cancel
            // it.
            setIncrementalSearching(true);
            try {
                final ArrayList<IndexContentsItem> out_list = new ArrayList<IndexContentsItem>();
                final ArrayList<IndexContentsItem> out_title_list = new ArrayList<IndexContentsItem>();
                final ArrayList<IndexContentsItem> out_author_list = new ArrayList<IndexContentsItem>();
                MGContentsManager.ContentsListOperationRunner runner = new MGContentsManager.ContentsListOperationRunner() {
                    @Override
                    public int run(final List<MGOnlineContentsListItem> items) {
                        int count = 0;
                        List<SearchUtils.MatchedString> matchedTitleStringList = new ArrayList<SearchUtils.MatchedString>();
                        for (MGOnlineContentsListItem item : items) {
                            // Only items passing isStoreListContentAvailable are counted and
                            // matched.
                            if (StoreUtils.isStoreListContentAvailable(item)) {
                                count++;
                                // periodical judgement to cancel when a new incremental search is requested
                                if ((count % 50 == 0) && (isIncrementalSearchCanceled())) {
                                    Log.d("PUBLIS", "@@@ Incremental search is canceld");
                                    // Returns without calling the listener, so a cancelled search
                                    // posts nothing; the check runs after every 50th available
                                    // item, for example the 50th and the 100th.
                                    return 0;
                                }

                                // An item yields at most one title match. It is wrapped in a
                                // one-element list to reuse generateIndexContentsItemList, and the
                                // list is cleared afterwards for the next item.
                                SearchUtils.MatchedString matchedTitleString = SearchUtils.getMatchedTitleString(searchStr, item);
                                if (matchedTitleString != null) {
                                    matchedTitleStringList.add(matchedTitleString);
                                    List<IndexContentsItem> contentsItemList = generateIndexContentsItemList(
                                            SearchType.TITLE, matchedTitleStringList, item);
                                    if (contentsItemList != null && !contentsItemList.isEmpty()) {
                                        out_title_list.addAll(contentsItemList);
                                    }
                                    matchedTitleStringList.clear();
                                }

                                // Author matching can return several names from one item, giving
                                // one row per matched name.
                                List<SearchUtils.MatchedString> matchedStringList =
                                        SearchUtils.getMatchedSplitAuthorStrings(searchStr, item);
                                // Check all authors
                                if (matchedStringList != null && !matchedStringList.isEmpty()) {
                                    // Skip items whose authors are already in out_author_list
                                    boolean isAlreadySaved = false;
                                    // Linear scan of the rows kept so far, comparing authors with
                                    // mAuthorComparator; an item whose authors equal those of an
                                    // already saved item adds no author rows, so a name shared by
                                    // several books appears once.
                                    for(IndexContentsItem savedItem : out_author_list) {
                                        if(MGOnlineContentsListItem.mAuthorComparator.compare(item, savedItem.mItem) == 0) {
                                            isAlreadySaved = true;
                                            break;
                                        }
                                    }
                                    if(!isAlreadySaved) {
                                        List<IndexContentsItem> contentsItemList = generateIndexContentsItemList(
                                                SearchType.AUTHOR, matchedStringList, item);
                                        if (contentsItemList != null && !contentsItemList.isEmpty()) {
                                            out_author_list.addAll(contentsItemList);
                                        }
                                    }
                                }
                            }
                        }
                        // Each non-empty section gets a header row whose index string is the
                        // section label; titles are appended first, so out_list reads title
                        // header, titles, author header, authors. An empty section adds nothing,
                        // and if both are empty the listener gets an empty list.
                        if (!out_title_list.isEmpty()) { // Not empty
                            String index_str = mContext.getString(R.string.search_category_title);
                            IndexContentsItem index_item = new IndexContentsItem(true, index_str, null, SearchType.TITLE,
                                                                                 index_str, searchStr, mSelectedSearchItem);
                            generetaIndexContentsList(SearchType.TITLE, StoreUtils.getSortComparatorOfIndexContentsItem(SearchType.INCREMENTAL),
                                                      index_item, out_title_list, out_list);
                        }
                        if (!out_author_list.isEmpty()) {
                            String index_str = mContext.getString(R.string.search_category_author);
                            IndexContentsItem index_item = new IndexContentsItem(true, index_str, null,
                                                                    SearchType.AUTHOR, index_str, searchStr, mSelectedSearchItem);
                            generetaIndexContentsList(SearchType.AUTHOR,
                                                      StoreUtils.getSortComparatorOfIndexContentsItem(SearchType.INCREMENTAL),
                                                      index_item, out_author_list, out_list);
                        }
                        listener.onIncrementalSearchResult(out_list);
                        return 0;
                    }

                    // Every row from one call shares the section label as mIndexString, which the
                    // scroll listener shows; the displayed text is the matched original and the
                    // key is the matched search target.
                    private List<IndexContentsItem> generateIndexContentsItemList(
                            SearchType type,
                            List<SearchUtils.MatchedString> matchedStringList,
                            MGOnlineContentsListItem item) {
                        String indexString;
                        if (type == SearchType.TITLE) {
                            indexString = mContext.getString(R.string.search_category_title);
                        } else {
                            indexString = mContext.getString(R.string.search_category_author);
                        }
                        List<IndexContentsItem> contentsItemList = new ArrayList<IndexContentsItem>();
                        if (matchedStringList != null) {
                            for (SearchUtils.MatchedString matchedString : matchedStringList) {
                                contentsItemList.add(new IndexContentsItem(false, indexString, item,
                                        type, matchedString.mOriginal, matchedString.mSearchTarget, mSelectedSearchItem));
                            }
                        }
                         return contentsItemList;
                    }
                };

                // mCmgr hands the online contents list to the runner; the runner's return value is
                // not read here.
                mCmgr.doReadItemOperationFromOnlineContentsList(runner);

            } finally {
                 // In finally so an exception still clears both flags; otherwise the next request
                 // could find itself cancelled at once.
                 setCancelIncrementalSearch(false);
                 setIncrementalSearching(false);
                 Log.d("PUBLIS", "@@ DoCreateIncremantalSearchedList end str=" + str);
            }
        }

        /**
         * Compile IndexContentsItem list.
         * @param in_list Contents list
         * @param out_list A list of which IndexContensItem merged index
         * @param comparator Comparator of index item
         */
        private void generetaIndexContentsList(SearchType type, Comparator<IndexContentsItem> comparator,
                                               IndexContentsItem index_item,
                                               ArrayList<IndexContentsItem> in_list,
                                               ArrayList<IndexContentsItem> out_list) {
            // Sorting happens before the header is inserted at position 0, so the header heads its
            // own section.
            Collections.sort(in_list, comparator); // Sort items
            in_list.add(0, index_item); // Add index item

            // Only author sections are merged, collapsing adjacent rows with the same key into
            // one.
            if(type == SearchType.AUTHOR) {
                // Attention: index_item must have been already added to in_list
                mergeIndexList(in_list);
            }

            // Add a merged IndexContensItem list
            out_list.addAll(in_list);
        }

        /**
         * Removes rows whose mSearchedString equals that of the previous kept content row; after
         * sorting, equal keys are adjacent. Header rows are skipped and do not reset the key. For
         * keys [x, x, y] the result is [x, y]; i is decremented after a removal so the row that
         * shifted into place is still examined.
         */
        private void mergeIndexList(ArrayList<IndexContentsItem> list) {
            String searched_str = null;
            for (int i = 0; i < list.size(); i++) {
                IndexContentsItem item = list.get(i);
                // searched_str stores the searched string of the last IndexContentsItem which is not index and itself has not been deleted
                if (!item.mIsIndex) {
                    if (searched_str == null) {
                        searched_str = item.mSearchedString;
                    } else {
                        // If searched_str has not changed, the IndexContentsItem has sharing author to the last untiruncated IndexContentsItem
                        // -> remove it
                        if (item.mSearchedString.equals(searched_str)) {
                            list.remove(i);
                            i--;
                        } else {
                            searched_str = item.mSearchedString;
                        }
                    }
                }
            }
        }

        /**
         * Reads the contents list through mCmgr and passes the rows built by createIndexList to
         * the listener.
         */
        private void doCreateListSearchedList(final SearchType type, final Comparator<IndexContentsItem> comparator,
                final DoSearchListener listener) {
            MGContentsManager.ContentsListOperationRunner runner = new MGContentsManager.ContentsListOperationRunner() {
                @Override
                public int run(final List<MGOnlineContentsListItem> items) {
                    // A null list from mCmgr is reported as a null result, which
                    // generateAndAddSearchedScreen shows as the no-results screen.
                    if (items == null) {
                        listener.onListSearchResult(type, null);
                    } else {
                        ArrayList<IndexContentsItem> out_list = createIndexList(type, items, comparator);
                        listener.onListSearchResult(type, out_list);
                    }
                    return 0;
                }
            };
            mCmgr.doReadItemOperationFromOnlineContentsList(runner);
        }

        /**
         * Compile IndexContentsItem list.
         * @param type Search type
         * @param item_list Contents list
         * @param comparator Comparator of index item
         */
        private ArrayList<IndexContentsItem> createIndexList(SearchType type,
                Collection<MGOnlineContentsListItem> item_list, Comparator<IndexContentsItem> comparator) {
            ArrayList<IndexContentsItem> out_list = new ArrayList<IndexContentsItem>();
            // Author fields separate several names with "/".
            String author_separator = "/";
            for (MGOnlineContentsListItem item : item_list) {
                if (!StoreUtils.isStoreListContentAvailable(item)) {
                    continue;
                }
                // Items lacking either the displayed or the secondary field for this type produce
                // no rows.
                String hurigana = getHuriganaString(type, item);
                String showed_str = getShowedString(type, item);
                if ((showed_str == null) || (hurigana == null)) {
                    continue;
                }
                String[] show_str_list;
                String[] hurigana_list;
                if (type == SearchType.TITLE) {
                    show_str_list = new String[1];
                    hurigana_list = new String[1];
                    show_str_list[0] = showed_str;
                    hurigana_list[0] = hurigana;
                } else if (type == SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE
                     || type == SearchType.SEARCH_LIST_ITEMS_BY_TITLE) {
                    // Tag content lists keep only items that carry a SEARCH_LIST_ITEMS tag under
                    // the selected category's org; mSelectedSearchItem is set by the click that
                    // starts this search.
                    if (!hasDisplayNameTag(item, mSelectedSearchItem)) {
                        // This item is not list item
                        continue;
                    }

                    show_str_list = new String[1];
                    hurigana_list = new String[1];
                    show_str_list[0] = showed_str;
                    hurigana_list[0] = hurigana;
                } else {
                    // Split author name
                    show_str_list = showed_str.split(author_separator);
                    // Names and their secondary strings are paired by position: "A/B" with "a/b"
                    // makes two rows, A keyed a and B keyed b, while "A/B" with "a" makes only the
                    // row for A because the loop stops at the shorter array.
                    hurigana_list = hurigana.split(author_separator);
                }

                for (int i = 0; (i < hurigana_list.length) && (i < show_str_list.length); i++) {
                    // An empty secondary part, as in "a//b", yields no row.
                    if (hurigana_list[i].length() == 0) {
                        continue;
                    }
                    // The header label comes from StoreConfig.getIndexTargetString when it returns
                    // a value, otherwise from the first character of the secondary string, and
                    // StringUtils normalizes it into the index label.
                    String hurigana_first_str = "" + hurigana_list[i].charAt(0);
                    String index_target_str = StoreConfig.getIndexTargetString(type, item);
                    if(index_target_str == null) {
                        index_target_str = hurigana_first_str;
                    }
                    String index_string = StringUtils.normalizeTargetStringAndConvertToIndex(
                            index_target_str);

                    IndexContentsItem index_item = new IndexContentsItem(false, index_string,
                                    item, type, show_str_list[i], hurigana_list[i], mSelectedSearchItem);
                    out_list.add(index_item);
                }
            }

            // Rows are sorted before merging and adding headers so equal keys and equal index
            // labels sit next to each other.
            Collections.sort(out_list, comparator); // Sort items
            if (type == SearchType.AUTHOR) {
                // Merging keeps one row per author name across all books.
                mergeIndexList(out_list);
            }

            // check if the searchview is calling from sort-by-code select
            if (mSelectedSearchItem == null ||
                (!mSelectedSearchItem.getSortType().equals(SORT_TYPE_CODE) &&
                    mSelectedSearchItem.getNeedSection().equals(SECTION_ENABLE))) {
                addIndex(out_list);
            }

            return out_list;
        }

        /**
         * Check if DisplayName (searching key) exists in tag group
         */
        private boolean hasDisplayNameTag(MGOnlineContentsListItem item, TagSearchItem searchItem) {
            // True when the item has a SEARCH_LIST_ITEMS tag named by the category's org string.
            return item.hasTagGroupInfoTagName(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, searchItem.mOrg);
        }

        /**
         * Add index to IndexContentsItem list.
         * @param list Searched list
         */
        private void addIndex(ArrayList<IndexContentsItem> list) {
            // Inserts a header before each run of rows sharing mIndexString, copying that row's
            // texts. The extra i++ steps over the inserted header so the loop's own increment
            // moves past the row just checked. For labels [A, A, B] the list becomes [A header, A,
            // A, B header, B].
            String index_str = null;
            for (int i = 0; i < list.size(); i++) {
                IndexContentsItem item = list.get(i);
                if ((index_str == null) || !item.mIndexString.equals(index_str)) {
                    IndexContentsItem index_item = new IndexContentsItem(true, item.mIndexString, null,
                                                                 item.mSearchType, item.mShowedString,
                                                                 item.mSearchedString,
                                                                 mSelectedSearchItem);
                    list.add(i, index_item);
                    index_str = item.mIndexString;
                    i++;
                }
            }
        }

        /**
         * Removes queued but unhandled messages of one code; a message already being handled is
         * not affected.
         */
        public void kill(int type) {
            if (hasMessages(type)) {
                removeMessages(type);
            }
        }

        private void killAllMsg() {
            kill(SearchView.MSG_CREATE_INCREMENTAL_SEARCH_LIST);
            kill(SearchView.MSG_CREATE_LIST_SEARCH_LIST);
        }

        /**
         * Message.obtain reuses pooled messages; with delay 0 the message is queued behind those
         * already waiting.
         */
        public void send(int what, Object obj, long delay) {
            Message msg = Message.obtain(this, what, obj);
            sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Carries a result to SearchMainHandler as Message.obj; mList is null for a list search that
     * received no contents list.
     */
    private static class SearchResultInfo {
        private final SearchType mSearchType;
        private final ArrayList<IndexContentsItem> mList;

        SearchResultInfo(SearchType type, ArrayList<IndexContentsItem> out_list) {
            mSearchType = type;
            mList = out_list;
        }
    }

    /**
     * Runs on the looper of the thread that built the view and applies search results to the
     * views.
     */
    private class SearchMainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (mIsDetached) {
                return;
            }
            SearchResultInfo info;
            switch (msg.what) {
            case MSG_DONE_INCREMENTAL_SEARCH_LIST:
                info = (SearchResultInfo)msg.obj;
                generateIncrementalSearchedList(info.mList);
                break;
            case MSG_DONE_LIST_SEARCH_LIST:
                info = (SearchResultInfo)msg.obj;
                generateListSearchedList(info.mSearchType, info.mList);
                break;
            default:
                break;
            }
        }

        private void generateIncrementalSearchedList(ArrayList<IndexContentsItem> list) {
            Log.d("PUBLIS", "@@ generateIncrementalSearchedList start ");
            // Clearing first detaches the incremental ListView from its old container so it can be
            // added again.
            clearIncrementalSearchScreen(); // Clear incremental search screen
            // The incremental search passes a non-null list; an empty one shows the no-results
            // text.
            if (list.isEmpty()) {
                StoreUtils.generateEmptyListView(mContext, mIncrementalSearchedListView,
                                                mContext.getString(R.string.search_result_none));
            } else {
                generateList(list, mIncrementalSearchedListView);
            }
            mIncrementalSearchLayout.addView(mIncrementalSearchedListView); // Add ListView to LinearLayout
            mCurrentListView = mIncrementalSearchedListView;
            // Incremental results replace the category list inside mCategoryFrame, so onBackKey
            // restores the category list rather than the default layout.
            mOriginalView = mCategoryLinearLayout;
            mOriginalView.setVisibility(View.GONE);
            mOriginalFrame = mCategoryFrame;
            mOriginalFrame.addView(mIncrementalSearchLayout);
            mIncrementalSearchLayout.setVisibility(View.VISIBLE);
            mCurrentView = mIncrementalSearchLayout;
            mCurrentView.bringToFront();
            mHasChild = true;
            // If a newer request has already flagged this search as cancelled, the spinner is kept
            // for the result still to come.
            if (!mSearchSubHandler.isIncrementalSearchCanceled()) {
                mProgress.setVisibility(View.GONE);
            }
            Log.d("PUBLIS", "@@ generateIncrementalSearchedList end");
        }

        /**
         * Slides only when no list was open or the open one was the incremental list; switching
         * between title, author and tag lists, as updateSearchedList does on refresh, redraws
         * without sliding.
         */
        private boolean useAnimation() {
            boolean useAnimation = true;
            if (mCurrentListView != null) {
                useAnimation = !mCurrentListView.equals(mAuthorSearchedListView)
                                && !mCurrentListView.equals(mTitleSearchedListView)
                                && !mCurrentListView.equals(mContentSearchedListView);
            }
            return useAnimation;
        }

        private void generateListSearchedList(SearchType type, ArrayList<IndexContentsItem> list) {
            boolean useAnimation = useAnimation();
            if (type == SearchType.TITLE) {
                generateAndAddSearchedScreen(type, mContext.getString(R.string.search_category_title), list,
                        mTitleSearchedListView, mSearchedTitleLayout, useAnimation);
            } else if (type == SearchType.SEARCH_LIST_ITEMS_BY_TITLE
                       || type == SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE) {
                // Tag content lists reuse the title container and take their heading from the
                // selected category's title.
                generateAndAddSearchedScreen(type, mSelectedSearchItem.getTitle(), list,
                        mContentSearchedListView, mSearchedTitleLayout, useAnimation);
            } else {
                generateAndAddSearchedScreen(type, mContext.getString(R.string.search_category_author), list, mAuthorSearchedListView,
                        mSearchedAuthorLayout, useAnimation);
            }
        }

        public void kill(int type) {
            if (hasMessages(type)) {
                removeMessages(type);
            }
        }

        private void killAllMsg() {
            kill(SearchView.MSG_DONE_INCREMENTAL_SEARCH_LIST);
            kill(SearchView.MSG_DONE_LIST_SEARCH_LIST);
        }

        public void send(int what, Object obj, long delay) {
            Message msg = Message.obtain(this, what, obj);
            sendMessageDelayed(msg, delay);
        }

    }

    /**
     * Category List Item Adapter
     */
    private class SearchCategoryListAdapter extends BaseAdapter {

        /**
         * Starting value of mCacheSize, the eviction threshold used by addCoverCache.
         */
        private final int DEFAULT_COVER_CACHE_SIZE = 30;

        /**
         * Bound to the looper of the thread creating the adapter, the main handler's thread, so
         * the delayed notifyDataSetChanged calls run there.
         */
        private final Handler mHandler = new Handler();
        /**
         * Delay in milliseconds used to merge bursts of cover updates into one list refresh.
         */
        private final static int MSG_DELAY = 400;

        private int mCacheSize = DEFAULT_COVER_CACHE_SIZE;

        private class CoverCacheItem {
            private final String mId; // search name string
            private final Bitmap mCover;

            public CoverCacheItem(String id, Bitmap cover) {
                mId = id;
                mCover = cover;
            }
        }

        public class CoverDecodeRequest {
            final String mId; // search name string
            final MGOnlineContentsListItem mItem;

            public CoverDecodeRequest(String id, MGOnlineContentsListItem item) {
                mId = id;
                mItem = item;
            }
        }

        /**
         * Worker that produces covers by calling getIcon and stores them in the cover cache, one
         * request at a time.
         */
        public class CoverDecoder extends Thread {
            private final int DEFAULT_REQUEST_MAX = 5;

            private volatile boolean mEnd = false;
            public volatile int mReqMax = DEFAULT_REQUEST_MAX;

            private final ArrayList<CoverDecodeRequest> mRequestList
                    = new ArrayList<CoverDecodeRequest>();

            /**
             * Ignores a request whose id is already queued. When the queue holds mReqMax requests,
             * 5 by default, the one at the end, the oldest, is dropped and the new request goes to
             * the front, so the most recently requested rows are handled first. notifyAll wakes a
             * waiting getRequest.
             */
            public synchronized void addRequest(CoverDecodeRequest req) {
                // same request check
                for (CoverDecodeRequest i : mRequestList) {
                    if (i.mId.equals(req.mId))
                        return;
                }

                if (mRequestList.size() >= mReqMax) {
                    mRequestList.remove(mRequestList.size() - 1);
                }

                mRequestList.add(0, req);

                notifyAll();
            }

            /**
             * Blocks on the monitor while the queue is empty and returns null once setEnd has been
             * called, which ends run.
             */
            private synchronized CoverDecodeRequest getRequest() {
                if (mEnd) {
                    return null;
                }

                if (mRequestList.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    if (mEnd) {
                        return null;
                    }
                }

                CoverDecodeRequest req = mRequestList.get(0);
                mRequestList.remove(0);
                return req;
            }

            /**
             * Clears pending requests and wakes a waiting getRequest so the thread can finish.
             */
            public synchronized void setEnd() {
                mEnd = true;
                mRequestList.clear();
                notifyAll();
            }

            @Override
            public void run() {
                while (true) {
                    CoverDecodeRequest req = getRequest();
                    if (req == null) {
                        break;
                    }

                    // Checked again because setEnd may have run while the request was being taken.
                    if (mEnd) {
                        break;
                    }

                    // getIcon runs on this worker thread, keeping cover loading off the list's
                    // thread.
                    Bitmap bmp = req.mItem.getIcon();
                    addCoverCache(new CoverCacheItem(req.mId, bmp));
                }
            }
        }

        private final CoverDecoder mCoverDecoder = null;
        private final ArrayList<IndexContentsItem> mItemList;
        private final ArrayList<CoverCacheItem> mCoverCacheItems = null;
        private Bitmap mLoadingCache;

        /**
         * The adapter keeps the given list itself, so its rows are exactly the rows built by the
         * search.
         */
        public SearchCategoryListAdapter(ArrayList<IndexContentsItem> item_list) {
            mItemList = item_list;
        }

        public void clear() {
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int pos) {
            // Header and content rows use different layouts; reporting two view types keeps the
            // list from offering a header view for a content row.
            return mItemList.get(pos).mIsIndex ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View conv_view, ViewGroup parent) {
            View view = conv_view;
            IndexContentsItem ci = mItemList.get(position);
            if (ci.mIsIndex) {
                // A recycled view is reused only when its id shows it was inflated from the same
                // layout.
                if ((view != null) && (view.getId() == R.id.search_index_text)) {
                } else {
                    view = mInflater.inflate(R.layout.search_index_text, null); // Can be reused
                }
                TextView index = (TextView)view.findViewById(R.id.search_index_text);
                index.setText(ci.mIndexString);
                view.setEnabled(false); // Show it as separator
                view.setBackgroundColor(mContext.getResources().getColor(R.color.search_category_area_background));
            } else {
                if ((view != null) && (view.getId() == R.id.search_category_list_item)) {
                } else {
                    view = mInflater.inflate(R.layout.search_category_list_item, null); // Can be reused
                }
                ((TextViewMultilineEllipse)view.findViewById(R.id.category_list_title_two_lines))
                                .setVisibility(View.GONE);
                TextView text = (TextView)view.findViewById(R.id.category_list_title_autor);
                ImageView icon = (ImageView)view.findViewById(R.id.category_list_icon);
                // Recycled rows may still carry an earlier cover, so the icon is cleared and
                // hidden on every bind.
                icon.setImageBitmap(null);
                icon.setVisibility(View.GONE);
                ImageView type_icon = (ImageView)view.findViewById(R.id.category_list_type_icon);
                MGOnlineContentsListItem item = ci.mItem;
                text.setText(ci.mShowedString);

                // Only title and tag content rows show the content type icon; author rows hide it.
                if (isNeedTypeIconSearchItem(ci)) {
                    StoreUtils.setCategoryIcon(type_icon, item.getContentsType());
                    type_icon.setVisibility(View.VISIBLE);
                } else {
                    type_icon.setVisibility(View.GONE);
                }
                view.setEnabled(true);
                view.setBackgroundDrawable(mContext.getResources().getDrawable(
                                                    R.drawable.default_list_selector));
            }
            // Rows are not focusable so the ListView keeps receiving item clicks.
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            return view;
        }

        private boolean isNeedTypeIconSearchItem(IndexContentsItem ci) {
            return (ci.mSearchType == SearchType.TITLE)
                            || (ci.mSearchType == SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE)
                            || (ci.mSearchType == SearchType.SEARCH_LIST_ITEMS_BY_TITLE);
        }

        /**
         * On a hit the entry moves to the front, so the least recently used cover drifts to the
         * end, where addCoverCache evicts.
         */
        private synchronized boolean setImageFromCache(String id, ImageView view) {
            for (CoverCacheItem i : mCoverCacheItems) {
                if (i.mId.equals(id)) {
                    view.setImageBitmap(i.mCover);
                    // Move the used cache to top of cache array
                    mCoverCacheItems.remove(i);
                    mCoverCacheItems.add(0, i);
                    return true;
                }
            }
            return false;
        }

        private synchronized void addCoverCache(CoverCacheItem item) {
            // Evicts the last entry only when the size already exceeds mCacheSize, so the cache
            // holds up to mCacheSize + 1 covers: at 30 nothing is removed and the size becomes 31,
            // at 31 one is removed and it stays 31.
            if (mCoverCacheItems.size() > mCacheSize) {
                mCoverCacheItems.remove(mCoverCacheItems.size() - 1);
            }
            mCoverCacheItems.add(0, item);

            // Posted runnables carry message code 0, so removing code 0 cancels the pending
            // refresh; covers arriving every 100 ms lead to a single notifyDataSetChanged 400 ms
            // after the last one.
            mHandler.removeMessages(0);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            }, MSG_DELAY);
        }

        /**
         * Unregisters itself after the first notification and schedules the same delayed, merged
         * refresh.
         */
        private final Observer mObserer = new Observer() {
            @Override
            public void update(Observable observable, Object arg1) {
                observable.deleteObserver(this);
                mHandler.removeMessages(0);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        notifyDataSetChanged();
                    }
                }, MSG_DELAY);
            }
        };

    }

    /**
     * Default Search Category List Adapter
     */
    private class SearchByListAdapter extends BaseAdapter {
        /**
         * One map per menu row with title, digit, sort type, section flag and org; static rows get
         * the unknown value for everything but the title.
         */
        List<HashMap<String, Object>> mCategoryMapList = new LinkedList<HashMap<String, Object>>();

        private int mNumberOfStaticMenu = 0;
        private int mNumberOfDynamicMenu = 0;

        SearchByListAdapter(int[] category_list) {
            // Generate default search category list
            for (int i = 0; i < category_list.length; i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(SEARCH_MAP_KEY_TITLE, mContext.getText(category_list[i]));
                map.put(SEARCH_MAP_KEY_DIGIT, SEARCH_MAP_UNKNOWN_VALUE_DIGIT);
                map.put(SEARCH_MAP_KEY_SORT_TYPE, SEARCH_MAP_UNKNOWN_VALUE);
                map.put(SEARCH_MAP_KEY_NEED_SECTION, SEARCH_MAP_UNKNOWN_VALUE);
                map.put(SEARCH_MAP_KEY_ORG, SEARCH_MAP_UNKNOWN_VALUE);

                mNumberOfStaticMenu++;
                mCategoryMapList.add(map);
            }
        }

        @Override
        public int getCount() {
            return mCategoryMapList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the row's title, which mSearchDefaultListClickListener compares with the
            // title and author strings.
            return mCategoryMapList.get(position).get(SEARCH_MAP_KEY_TITLE);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view = v;
            // All rows share one layout, so any recycled view can be reused.
            if (view == null) {
                view = mInflater.inflate(R.layout.search_list_item, null);
            }

            TextView categoty_text = (TextView)view.findViewById(R.id.search_category);
            categoty_text.setText((String)mCategoryMapList.get(position)
                                                            .get(SEARCH_MAP_KEY_TITLE));
            return view;
        }

        /**
         * Inserts a category keeping rows ordered by digit and returns whether the list grew. A
         * row with equal title, digit and section flag rejects it. Scanning from the end, rows
         * whose digit is greater than or equal to the new one are passed and the new row goes
         * right after the first smaller digit: with digits [-1, -1, 3, 8] and new 5 it lands
         * between 3 and 8. If no smaller digit exists the loop ends without inserting and false is
         * returned.
         */
        public boolean addNewItemFromContent(TagSearchItem newItem) {
            boolean hasAdded = true;
            HashMap<String, Object> tempMap;
            int len = mCategoryMapList.size();

            // Add the item keeping sorted order by digit
            int i = len - 1;
            while( i >= 0) {
                tempMap = mCategoryMapList.get(i);
                if (tempMap.get(SEARCH_MAP_KEY_TITLE).equals(newItem.mTitle)
                        && tempMap.get(SEARCH_MAP_KEY_DIGIT).equals(newItem.mDigit)
                        && tempMap.get(SEARCH_MAP_KEY_NEED_SECTION).equals(newItem.mNeedSection)) {
                    return false;
                }

                Integer tempDigit = (Integer)tempMap.get(SEARCH_MAP_KEY_DIGIT);
                Integer newItemDigit = newItem.getDigit();
                int digitCompare = tempDigit.compareTo(newItemDigit);
                if (digitCompare >= 0) {
                    i--;
                    continue;
                }

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(SEARCH_MAP_KEY_TITLE, newItem.getTitle());
                map.put(SEARCH_MAP_KEY_DIGIT, newItem.getDigit());
                map.put(SEARCH_MAP_KEY_SORT_TYPE, newItem.getSortType());
                map.put(SEARCH_MAP_KEY_NEED_SECTION, newItem.getNeedSection());
                map.put(SEARCH_MAP_KEY_ORG, newItem.getOrg());
                mCategoryMapList.add(i + 1, map);

                mNumberOfDynamicMenu++;
                break;
            }
            hasAdded = (mCategoryMapList.size() != len);
            return hasAdded;
        }

        public Integer getItemInfoDigit(int position) {
            return (Integer)mCategoryMapList.get(position).get(SEARCH_MAP_KEY_DIGIT);
        }

        public String getItemInfoSortType(int position) {
            return (String)mCategoryMapList.get(position).get(SEARCH_MAP_KEY_SORT_TYPE);
        }

        public String getItemInfoSection(int position) {
            return (String)mCategoryMapList.get(position).get(SEARCH_MAP_KEY_NEED_SECTION);
        }

        public String getItemInfoOrg(int position) {
            return (String)mCategoryMapList.get(position).get(SEARCH_MAP_KEY_ORG);
        }

    }

    /**
     * Selected search item class
     */
    private static class TagSearchItem {
        /**
         * Settings of one tag search category: display title, ordering digit, sort type ("01"
         * orders by code), section flag ("1" adds headers) and the raw org string used as the tag
         * key.
         */
        private String mTitle;
        private Integer mDigit;
        private String mSortType;
        private String mNeedSection;
        private String mOrg;

        /**
         * Defaults every setting to the unknown value and the org to an empty string; the click
         * listener then fills the fields from the menu row.
         */
        TagSearchItem() {
            mTitle = SEARCH_MAP_UNKNOWN_VALUE;
            mDigit = SEARCH_MAP_UNKNOWN_VALUE_DIGIT;
            mSortType = SEARCH_MAP_UNKNOWN_VALUE;
            mNeedSection = SEARCH_MAP_UNKNOWN_VALUE;
            mOrg = "";
        }

        /**
         * Parses org into up to three parts split on the tokenizer's delimiter: title, digit, and
         * an option part split on "_" into sort type and section flag. For parts "Comics", "5" and
         * "01_1" the item gets digit 5, sort type "01" and section "1". Missing parts keep the
         * unknown value, a digit that is not a number becomes -1, and StringTokenizer skips empty
         * parts, shifting later values forward.
         */
        TagSearchItem(String org) {
            mTitle = SEARCH_MAP_UNKNOWN_VALUE;
            mDigit = SEARCH_MAP_UNKNOWN_VALUE_DIGIT;
            mSortType = SEARCH_MAP_UNKNOWN_VALUE;
            mNeedSection = SEARCH_MAP_UNKNOWN_VALUE;
            mOrg = org;

            // format is like "title 亠digit 亠sortOrder_flagSection
            StringTokenizer mainTokens = new StringTokenizer(org, "\u4ea0");

            // set title
            if (mainTokens.hasMoreTokens()) {
                mTitle = mainTokens.nextToken();
            }
            // set digit
            if (mainTokens.hasMoreTokens()) {
                String digitStr = mainTokens.nextToken();
                try {
                    mDigit = Integer.valueOf(digitStr);
                } catch (NumberFormatException e) {
                    // Exception by cannot be digit to string is passed through
                    mDigit = SEARCH_MAP_UNKNOWN_VALUE_DIGIT;
                }
            }
            //  set sort type and need section
            if (mainTokens.hasMoreTokens()) {
                String option = mainTokens.nextToken();
                StringTokenizer subTokens = new StringTokenizer(option, "_");

                if (subTokens.hasMoreTokens()) {
                    //  set sort type
                    mSortType = subTokens.nextToken();
                }
                if (subTokens.hasMoreTokens()) {
                    //  set need section
                    mNeedSection = subTokens.nextToken();
                }
            }
        }

        public String getTitle() {
            return mTitle;
        }

        public Integer getDigit() {
            return mDigit;
        }

        public String getSortType() {
            return mSortType;
        }

        public String getNeedSection() {
            return mNeedSection;
        }

        public String getOrg() {
            return mOrg;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public void setDigit(Integer digit) {
            mDigit = digit;
        }

        public void setSortType(String sort) {
            mSortType = sort;
        }

        public void setNeedSection(String section) {
            mNeedSection = section;
        }

        public void setOrg(String org) {
            mOrg = org;
        }

    }

    /**
     * Duration in milliseconds of each slide animation.
     */
    private static final long SLIDE_IN_OUT_ANIMATION_TIME = 300;

    /**
     * Keys of the per-row maps in SearchByListAdapter.
     */
    private static final String SEARCH_MAP_KEY_TITLE = "TITLE";
    private static final String SEARCH_MAP_KEY_DIGIT = "DIGIT";
    private static final String SEARCH_MAP_KEY_SORT_TYPE = "SORT_TYPE";
    private static final String SEARCH_MAP_KEY_NEED_SECTION = "SECTION";
    private static final String SEARCH_MAP_KEY_ORG = "ORG";
    /**
     * Sort type that selects ordering by tag sort code; other values order by title.
     */
    private static final String SORT_TYPE_CODE = "01";
    private static final String SORT_TYPE_TITLE = "02";
    /**
     * Section flag value that lets createIndexList add header rows.
     */
    private static final String SECTION_ENABLE = "1";
    private static final String SECTION_DISABLE = "0";
    /**
     * Placeholder for unknown settings, used by static menu rows and default TagSearchItems; the
     * digit form is -1.
     */
    private static final String SEARCH_MAP_UNKNOWN_VALUE = "-1";
    private static final int SEARCH_MAP_UNKNOWN_VALUE_DIGIT = -1;
    /**
     * Alpha out of 255 applied to the index label background.
     */
    private static final int ALPHA_VALUE = 150;
    /**
     * String resources of the static menu rows, in display order.
     */
    private static final int[] default_search_category_list = {
        R.string.search_category_title,
        R.string.search_category_author
    };


    // Handler messages
    private static final int MSG_CREATE_INCREMENTAL_SEARCH_LIST = 1;
    /**
     * Codes 1 and 2 are requests handled by SearchSubHandler, while codes 3 and 4 are results
     * handled by SearchMainHandler; each handler's kill methods only touch its own codes.
     */
    private static final int MSG_CREATE_LIST_SEARCH_LIST = 2;
    private static final int MSG_DONE_INCREMENTAL_SEARCH_LIST = 3;
    private static final int MSG_DONE_LIST_SEARCH_LIST = 4;
}
