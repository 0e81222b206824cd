/*
 * Builds filtered, sorted lists of store contents on one low-priority background worker thread.
 * createStoreArrayList wraps a search or tag-group request in a CreateContentsReqInfo and queues
 * it, creating and starting the worker on first use. The worker takes queued requests one at a
 * time and runs each inside the manager's doWriteItemOperationFromOnlineContentsList over the
 * online contents list. It filters by tag group through the StoreConfig creators or by search mask
 * through SearchUtils, sorts, and passes the result to the request's listener. setThreadEnd
 * detaches and stops the worker, so the next request starts a fresh thread.
 */
package com.selletor.ebook.reader.store;

import android.util.Log;
import android.util.Pair;

import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.util.SearchUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StoreContentsArrayListCreater {

    /**
     * Selects which payload Pair a request carries: SEARCH uses (Integer mask, String key) and
     * TAGGROUP uses (TagGroupType, String tag).
     */
    public enum ListCreateType {
        NONE,
        SEARCH, // 検索
        TAGGROUP // 出版社別 / シリーズ別 / 著者別
    }

    /**
     * Guards creating, feeding and detaching mCreateContentsArrayThread, so a request cannot be
     * queued on a thread that setThreadEnd is replacing.
     */
    private final Object mCreateContentsArrayThreadLock = new Object();
    private CreateContentsArrayThread mCreateContentsArrayThread;
    /**
     * Upper bound in milliseconds that setThreadEnd waits for the worker to finish.
     */
    private static final int CREATE_CONTENTS_ARRAY_THREAD_JOIN_MAX_TIME = 200;

    private final MGPurchaseContentsManager mCmgr;

    /**
     * One queued request. mReqInfo is both the key for duplicate detection and the object handed
     * back to the listener with the result.
     */
    private static class CreateContentsReqInfo {
        private final ListCreateType mListCreateWay;
        private final Object mReqInfo;
        private final Comparator<MGOnlineContentsListItem> mComparator;
        private final StoreActivity.ContentsListCreatedListener mContentsListCreatedListener;

        CreateContentsReqInfo(ListCreateType way, Object info, Comparator<MGOnlineContentsListItem> comparator, StoreActivity.ContentsListCreatedListener listener) {
            mListCreateWay = way;
            mReqInfo = info;
            mComparator = comparator;
            mContentsListCreatedListener = listener;
        }
    }

    StoreContentsArrayListCreater(MGPurchaseContentsManager cmgr) {
        mCmgr = cmgr;
    }

    /**
     * Same as the overload below, using CONTAINED_SEARCH as the search way.
     */
    private void createContentsArrayList(StoreConfig.ListCreateItem type,  String key, Collection<MGOnlineContentsListItem> baseList, ArrayList<MGOnlineContentsListItem> outList) {
        createContentsArrayList(type, key, baseList, outList, SeriesAuthorListView.SearchWay.CONTAINED_SEARCH);
    }

    /**
     * outList is cleared first, so a null key or empty base list yields an empty result. Every
     * registered creator whose item equals type appends to outList, so several matching creators
     * would add their results in list order.
     */
    private void createContentsArrayList(StoreConfig.ListCreateItem type,  String key, Collection<MGOnlineContentsListItem> baseList, ArrayList<MGOnlineContentsListItem> outList, SeriesAuthorListView.SearchWay sw){
        outList.clear();

        if(key == null || baseList.isEmpty()){
            return;
        }

        for(ContentsArrayListCreateInterface createList:StoreConfig.mContentsArrayListCreateInterfaceList){
            if(createList.getCreateItem() == type){
                createList.doCreateArrayList(key, baseList, outList, sw);
            }
        }
    }

    /**
     * Convenience overload that searches with every target bit set.
     */
    void createStoreArrayList(ListCreateType create_type, String search_str, SLIM_CONFIG.TagGroupType tag_grp, String tag, Comparator<MGOnlineContentsListItem> comparator, StoreActivity.ContentsListCreatedListener listener) {
        // both original-key bits (0x3) and yomigana bits (0xc)
        int searchTarget = 15;
        createStoreArrayList(create_type, searchTarget,  search_str, tag_grp, tag, comparator, listener);
    }

    /**
     * Runs under the lock: the thread is created if absent, the request is queued, and only then
     * is a new thread started, so its first getRequest already finds work.
     */
    void createStoreArrayList(ListCreateType create_type, int search_target, String search_str, SLIM_CONFIG.TagGroupType tag_grp, String tag, Comparator<MGOnlineContentsListItem> comparator, StoreActivity.ContentsListCreatedListener listener) {
        boolean needToStartThread = false;
        synchronized (mCreateContentsArrayThreadLock) {
            if (mCreateContentsArrayThread == null) {
                mCreateContentsArrayThread = new CreateContentsArrayThread();
                mCreateContentsArrayThread.setPriority(Thread.MIN_PRIORITY);
                needToStartThread = true;
            }

            CreateContentsReqInfo req_info = null;
            if (create_type == ListCreateType.SEARCH) {
                Pair<Integer, String> search_pair = Pair.create(search_target, search_str);
                req_info = new CreateContentsReqInfo(create_type, search_pair, comparator, listener);
            } else if (create_type == ListCreateType.TAGGROUP) {
                Pair<SLIM_CONFIG.TagGroupType, String> tag_grp_pair = Pair.create(tag_grp, tag);
                req_info = new CreateContentsReqInfo(create_type, tag_grp_pair, comparator, listener);
            }
            // A request equal to one still queued or still being processed is dropped here.
            mCreateContentsArrayThread.addRequest(req_info);

            if (needToStartThread) {
                mCreateContentsArrayThread.start();
            }
        }
    }

    /**
     * Clears the field before stopping, so later requests build a new thread. finishThread wakes a
     * worker blocked in getRequest. The join is skipped when called from the worker itself or when
     * the thread was never started or has ended. Because it waits at most 200 ms, a long-running
     * operation may still be executing after this returns.
     */
    void setThreadEnd() {
        synchronized (mCreateContentsArrayThreadLock) {
            if (mCreateContentsArrayThread != null) {
                CreateContentsArrayThread th = mCreateContentsArrayThread;
                mCreateContentsArrayThread = null;
                th.finishThread();
                if (th != Thread.currentThread() && th.getState() != Thread.State.NEW && th.getState() != Thread.State.TERMINATED) {
                    try {
                        th.join(CREATE_CONTENTS_ARRAY_THREAD_JOIN_MAX_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Single worker; its own monitor guards mCreateContentsReqList and the wait/notify handshake
     * with addRequest and finishThread.
     */
    private final class CreateContentsArrayThread extends Thread {
        /**
         * Volatile because run reads it outside the monitor after getRequest returns.
         */
        private volatile boolean mIsEnd;
        private final ArrayList<CreateContentsReqInfo> mCreateContentsReqList = new ArrayList<>();

        @Override
        public void start() {
            // Resets the end flag before the thread runs.
            mIsEnd = false;
            super.start();
        }

        synchronized private void finishThread() {
            mIsEnd = true;
            notifyAll();
        }

        synchronized private boolean isEmpty() {
            return mCreateContentsReqList.isEmpty();
        }

        /**
         * Ignored after finishThread. A duplicate is a request with the same create way and an
         * equal payload; Pair equality compares both elements. For example, a second search for
         * (15, "abc") with another comparator or listener is dropped, and that listener is never
         * called.
         */
        synchronized private void addRequest(CreateContentsReqInfo info) {
            if (!mIsEnd) {
                if (!mCreateContentsReqList.isEmpty()) {
                    for (CreateContentsReqInfo i:mCreateContentsReqList) {
                        if (i.mListCreateWay == info.mListCreateWay && i.mReqInfo.equals(info.mReqInfo)) {
                            Log.d("PUBLIS","@@@@ addRequest same request exist !! create way="+i.mListCreateWay);

                            return; // 同じリクエストがあるのでいらない(ソートだけ変えた場合は対応しようがない)
                        }
                    }
                }
                mCreateContentsReqList.add(info);
                notifyAll();
            }
        }

        /**
         * Returns the head of the queue without removing it, waiting until a request arrives or
         * finishThread is called. It returns null once the thread is ended. An interrupt is only
         * logged, and waiting continues.
         */
        synchronized private CreateContentsReqInfo getRequest() {
            CreateContentsReqInfo info = null;
            if (!mIsEnd) {
                do {
                    if (!mCreateContentsReqList.isEmpty()) {
                        info = mCreateContentsReqList.get(0);
                        break;
                    }
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (!mIsEnd);
            }
            return info;
        }

        synchronized private void deleteRequest(CreateContentsReqInfo info) {
            mCreateContentsReqList.remove(info);
        }

        synchronized private void clearRequest() {
            mCreateContentsReqList.clear();
        }

        /**
         * The end flag, not a null request, decides exit; pending requests are discarded on the
         * way out.
         */
        @Override
        public void run() {
            while (true) {
                Log.d("PUBLIS","@@@@ run start");
                final CreateContentsReqInfo info = getRequest();
                if (mIsEnd) {
                    clearRequest();
                    break;
                }

                // Runs inside the manager's operation with its contents list; the return value is
                // 0 on success and -1 for an unmapped tag group.
                MGContentsManager.ContentsListOperationRunner runner = new MGContentsManager.ContentsListOperationRunner() {
                    @Override
                    public int run(List<MGOnlineContentsListItem> list) {
                        Log.d("PUBLIS","@@@@ run create way="+info.mListCreateWay);

                        ArrayList<MGOnlineContentsListItem> ret_list = new ArrayList<>();
                        if (info.mListCreateWay == ListCreateType.TAGGROUP) {
                            Log.d("PUBLIS","@@@@ run search tag group");
                            @SuppressWarnings("unchecked")
                            Pair<SLIM_CONFIG.TagGroupType, String> tag_group_pair = (Pair<SLIM_CONFIG.TagGroupType, String>) info.mReqInfo;
                            SLIM_CONFIG.TagGroupType tag_group = tag_group_pair.first;
                            String tag_str = tag_group_pair.second;

                            // Maps the tag group to a ListCreateItem by the first matching pair in
                            // the StoreConfig mapping list.
                            StoreConfig.ListCreateItem createItem = StoreConfig.ListCreateItem.NONE;
                            for (Pair<SLIM_CONFIG.TagGroupType, StoreConfig.ListCreateItem> typeAndItem : StoreConfig.mTagGroupTypeAndListCreateItemMappingList) {
                                if (typeAndItem.first == tag_group) {
                                    createItem = typeAndItem.second;
                                    break;
                                }
                            }
                            // With no mapping the listener is not called, but the request is still
                            // deleted afterwards.
                            if (createItem == StoreConfig.ListCreateItem.NONE) {
                                Log.e("PUBLIS","StoreContentsArrayListCreater::CreateContentsArrayThread run() error end illegal param TagGroupType="+tag_group);

                                return -1;
                            }
                            createContentsArrayList(createItem, tag_str, list, ret_list);
                        } else if (info.mListCreateWay == ListCreateType.SEARCH) {
                            Log.d("PUBLIS","@@@@ run search str="+info.mReqInfo);
                            @SuppressWarnings("unchecked")
                            Pair<Integer, String> search_pair = (Pair<Integer, String>) info.mReqInfo;
                            createContentsArrayListBySearch(search_pair.first, search_pair.second, list, ret_list);
                        }

                        // A null comparator keeps the order in which items were appended.
                        if (info.mComparator != null) {
                            Collections.sort(ret_list, info.mComparator);
                        }

                        if (info.mContentsListCreatedListener != null) {
                            // Invoked on the worker thread, with the original payload Pair, so the
                            // receiver can tell which request the list belongs to.
                            info.mContentsListCreatedListener.onContentsListCreated(info.mReqInfo, ret_list);
                        }
                        return 0;
                    }
                };

                mCmgr.doWriteItemOperationFromOnlineContentsList(runner);

                // Removal happens only after processing, which is why duplicates of the running
                // request are rejected meanwhile.
                deleteRequest(info);
            }
        }

        /**
         * Splits target into two masks. For target 15, yomigana is 12 and original is 3. For
         * target 4, yomigana is 4 and original is 0, so only kana matching runs.
         */
        private void createContentsArrayListBySearch(int target, String key, Collection<MGOnlineContentsListItem> baseList, ArrayList<MGOnlineContentsListItem> outList){

            outList.clear();

            if(key == null){
                Log.d("PUBLIS","@@@@ createContentsArrayListBySearch end key == NULL");
                return;
            }

            // upper bits select yomigana search, lower bits original-key search
            int target_yomigana = target & 0xc;
            int target_original = target & 3;

            for(MGOnlineContentsListItem item:baseList){
                // Items that StoreUtils reports as unavailable are never returned.
                if (!StoreUtils.isStoreListContentAvailable(item)) {
                    continue;
                }
                // Each check that matches adds the item and continues, so an item appears at most
                // once even if several checks would match.
                if (target_yomigana != 0) {
                    if (SearchUtils.containsStringByHiraganaAndKatakana(target_yomigana, key, item)) {
                        outList.add(item);
                        continue;
                    }
                }
                if (target_original != 0) {
                    if (SearchUtils.containsStringByOriginalKey(target_original, key, item)) {
                        outList.add(item);
                        continue;
                    }
                    // The original bits are also tried through the kana matcher when the
                    // original-key match fails.
                    if (SearchUtils.containsStringByHiraganaAndKatakana(target_original, key, item)) {
                        outList.add(item);
                    }
                }
            }
            Log.d("PUBLIS", "@@@@ createContentsArrayListBySearch out num=" + outList.size());
        }
    }

    /**
     * Implemented by the entries in StoreConfig.mContentsArrayListCreateInterfaceList;
     * createContentsArrayList selects them by getCreateItem.
     */
    interface ContentsArrayListCreateInterface{
        StoreConfig.ListCreateItem getCreateItem();
        void doCreateArrayList(String key, Collection<MGOnlineContentsListItem> baseList, ArrayList<MGOnlineContentsListItem> outList, SeriesAuthorListView.SearchWay sw);
    }

}
