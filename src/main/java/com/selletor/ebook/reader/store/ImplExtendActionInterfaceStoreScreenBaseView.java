/*
 * Turns URI-driven store actions into new store screens. For search, tag and news requests it
 * builds a fresh BuildViewInfo from the managers captured at construction. It adds the action's
 * list settings and passes the result, with a screen type, to a listener that creates and adds the
 * screen. The listener must be set through setExtendActionStoreScreenBaseViewListener first; until
 * then search and tag do nothing and news returns false. Detail, store-top and bookshelf requests
 * are not acted on here.
 */
package com.selletor.ebook.reader.store;

import com.selletor.ebook.reader.ExtendUriAction;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.news.NewsPvListView;
import com.selletor.ebook.reader.sync.SyncManager;

public class ImplExtendActionInterfaceStoreScreenBaseView implements ExtendUriAction.ExtendActionInterface {
    /**
     * These references are fixed at construction and copied into every BuildViewInfo this class
     * builds.
     */
    private final StoreScreenBaseView mStoreScreenBaseView;
    private final MGFileManager mFileManager;
    private final MGPurchaseContentsManager mCmgr;
    private final MGDatabaseManager mDbmgr;
    private final MGDownloadManager mDlmgr;
    private final MGDownloadServiceManager mDlsmgr;
    private final MGTaskManager mTskmgr;
    private final NetworkConnection mNetworkConnection;
    private final SyncManager mSmgr;

    /**
     * Stays null until the setter is called, which is why every action checks it before use.
     */
    private ExtendActionStoreScreenBaseViewListener mExtendActionStoreScreenBaseViewListener = null;

    public ImplExtendActionInterfaceStoreScreenBaseView(StoreScreenBaseView screen,
                                                        MGFileManager fmgr,
                                                        MGPurchaseContentsManager cmgr,
                                                        MGDatabaseManager dbmgr,
                                                        MGDownloadManager dlmgr,
                                                        MGDownloadServiceManager dlsmgr,
                                                        MGTaskManager tskmgr,
                                                        NetworkConnection connection,
                                                        SyncManager smgr) {
        mStoreScreenBaseView = screen;
        mFileManager = fmgr;
        mCmgr = cmgr;
        mDbmgr = dbmgr;
        mDlmgr = dlmgr;
        mDlsmgr = dlsmgr;
        mTskmgr = tskmgr;
        mNetworkConnection = connection;
        mSmgr = smgr;
    }

    /**
     * Called once per action, so settings made for one screen never carry over into another. The
     * context is taken from the screen view at call time.
     */
    private StoreViewBuilder.BuildViewInfo gerenateBuildViewInfo() {
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(mStoreScreenBaseView.getContext(), mDlmgr, mFileManager, mDbmgr, mCmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSmgr);
        return info;
    }

    @Override
    public void openDetailScreen(String titleId) {
        // do nothing
    }

    @Override
    public void openSearchScreen(String searchTarget, String wording) {
        StoreViewBuilder.BuildViewInfo info = gerenateBuildViewInfo();
        info.setListCreateType(StoreContentsArrayListCreater.ListCreateType.SEARCH);
        info.setListCreateTarget(searchTarget);
        info.setWording(wording);
        // The comparator always uses the TITLE search type, whatever searchTarget is.
        info.setSortComparator(StoreUtils.getSortComparatorForSearchTarget(SearchView.SearchType.TITLE));
        if (mExtendActionStoreScreenBaseViewListener != null) {
            mExtendActionStoreScreenBaseViewListener.generateAndAddScreen(StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE, info);
        }
    }

    @Override
    public void openTagScreen(String tagGroup, String tagItem, String wording) {
        StoreViewBuilder.BuildViewInfo info = gerenateBuildViewInfo();
        info.setListCreateType(StoreContentsArrayListCreater.ListCreateType.TAGGROUP);
        SLIM_CONFIG.TagGroupType tagGroupType;
        // The raw tag-group string is turned into the enum here. If the conversion throws, the
        // stack trace is printed and the method returns without opening a screen.
        try {
            tagGroupType = SLIM_CONFIG.TagGroupType.normalyzeValueOf(tagGroup);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Unlike search, which passes its target as a string, the tag screen gets the converted
        // enum as its target.
        info.setListCreateTarget(tagGroupType);
        info.setListCreateItem(tagItem);
        info.setWording(wording);
        // Sorting depends on both the group and the specific tag item.
        info.setSortComparator(StoreUtils.getSortComparatorForTagGroup(tagGroupType, tagItem));
        if (mExtendActionStoreScreenBaseViewListener != null) {
            mExtendActionStoreScreenBaseViewListener.generateAndAddScreen(StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE, info);
        }
    }

    /**
     * Returns false without using the listener; openBookShelf below behaves the same way.
     */
    @Override
    public boolean openStoreTop() {
        return false;
    }

    @Override
    public boolean openBookShelf() {
        return false;
    }

    @Override
    public boolean openNewsScreen() {
        StoreViewBuilder.BuildViewInfo info = gerenateBuildViewInfo();
        info.setNewsPvListType(NewsPvListView.NewsPvListType.NEWS_LIST);
        // Passes on the listener's result, or false when no listener is set.
        return (mExtendActionStoreScreenBaseViewListener != null) ? mExtendActionStoreScreenBaseViewListener.generateAndAddScreen(StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW, info) : false;
    }

    /**
     * The implementer creates and adds a screen of the given type from the info. Only
     * openNewsScreen passes the returned boolean on; search and tag ignore it.
     */
    public interface ExtendActionStoreScreenBaseViewListener {
        public boolean generateAndAddScreen(StoreConfig.StoreScreenType screenType, StoreViewBuilder.BuildViewInfo buildViewInfo);
    }

    /**
     * Replaces any earlier listener; setting null makes later actions no-ops.
     */
    public void setExtendActionStoreScreenBaseViewListener(ExtendActionStoreScreenBaseViewListener listener) {
        mExtendActionStoreScreenBaseViewListener = listener;
    }
}
