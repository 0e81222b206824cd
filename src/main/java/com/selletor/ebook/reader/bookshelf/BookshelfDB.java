/*
 * Keeps the reader's bookshelf data: the list of shelves, the content IDs on each shelf, hidden
 * IDs and per-book display details. Everything is stored through a database manager and read or
 * written under one static read-write lock that every instance shares. The full constructor must
 * run first to fill the static managers and resources, then setDefaultShelves to load the preset
 * arrays, before getInstance or resetBookshelf can build the preset shelves. Shelf writes funnel
 * through storeBookshelfList, which orders shelves by type, drops the content lists of shelves
 * that vanished and then notifies observers. Static getters serve book details per content ID from
 * a lazily filled cache backed by the online contents list, while read-state queries use snapshots
 * taken by rebuildCache, with a database fallback.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.Log;

import com.talbeza.android.ibunko.BookInfo;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Only one object is kept as mInstance, yet the public constructors can create more; all of them
 * share the static state, but each has its own observer set.
 */
public class BookshelfDB{
    private static final String LOG_TAG = "BookshelfDB: ";
    private static BookshelfDB mInstance = null;
    /**
     * Per content ID cache of book details; entries start with null fields and -1 sort codes and
     * price, which the static getters treat as not yet fetched and fill on first use.
     */
    private static final Map<String, ShelfBookInfo> mContentsCache              = new ConcurrentHashMap<String, ShelfBookInfo>();
    private static Resources mResource                                          = null;
    private static volatile MGDatabaseManager mDatabaseManager                  = null;
    private static volatile MGPurchaseContentsManager mContentsManager          = null;
    /**
     * Snapshots filled by rebuildCache; while they are null, isFinishReading, hasBookmark and
     * getLastOpenDate query the database on each call instead.
     */
    private static volatile List<String> mIsFinishReadingList                   = null;
    private static volatile List<String> mHasBookmarkCidList                    = null;
    private static volatile Map<String,Date> mLastOpenDateMap                   = null;
    private static volatile NetworkConnection mNetworkConnection                = null;
    private static PresetShelfBuilder mBuilder                                  = null;

    /**
     * Parallel arrays loaded by setDefaultShelves; index i of each describes one preset shelf, and
     * generatePresetBookshelf reads all three at the same index.
     */
    private static String[] mPresetShelfName            = null;
    private static String[] mPresetShelfDescription     = null;
    private static int[] mPresetShelfType               = null;

    /**
     * Static, so readers and writers across every instance exclude each other; the lock is
     * reentrant, so a method already holding it may call others that lock again, and a write-lock
     * holder may also take the read lock.
     */
    private static final ReentrantReadWriteLock mReadWriteLock                  = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock.ReadLock mReadLock              = mReadWriteLock.readLock();
    private static final ReentrantReadWriteLock.WriteLock mWriteLock            = mReadWriteLock.writeLock();
    /**
     * Held per object: observers registered on one BookshelfDB hear only the changes made through
     * that same object.
     */
    private final DataSetObservable mDataSetObservable                          = new DataSetObservable();

    /**
     * Hook run after preset shelves are stored; it receives the newly built preset list.
     */
    public interface PresetShelfBuilder {
        void initializeBookshelfList(ArrayList<Bookshelf> bookshelfList);
    }

    private BookshelfDB() {
    }

    /**
     * Sets only the resources; the managers keep whatever an earlier constructor stored.
     */
    public BookshelfDB(Context ctx) {
        mResource   = ctx.getResources();
    }

    /**
     * Fills the shared static managers and builder; every later instance, including the one
     * getInstance creates with the private constructor, relies on these.
     */
    public BookshelfDB(Context ctx, MGDatabaseManager mgDBMgr, MGPurchaseContentsManager mgCmgr, NetworkConnection nc, PresetShelfBuilder builder) {
        mResource   = ctx.getResources();
        mDatabaseManager = mgDBMgr;
        mContentsManager = mgCmgr;
        mNetworkConnection = nc;
        mBuilder    = builder;
    }

    /**
     * Must run before preset shelves are generated, since generatePresetBookshelf walks these
     * arrays; getInstance nulls mResource after generating presets, so calling this again needs a
     * constructor to set resources first.
     */
    public void setDefaultShelves() {
        // preset shelf titles, descriptions and types
        mPresetShelfName          = mResource.getStringArray(R.array.preset_shelf_title);
        mPresetShelfDescription   = mResource.getStringArray(R.array.preset_shelf_desc);
        mPresetShelfType          = mResource.getIntArray(R.array.preset_shelf_type);
    }

    /**
     * Calls the builder only for a non-empty list and only when a builder was supplied.
     */
    private static void buildPresetShelf(ArrayList<Bookshelf> bookshelfList) {
        if(bookshelfList != null && !bookshelfList.isEmpty() && mBuilder!=null){
            mBuilder.initializeBookshelfList(bookshelfList);
        }
    }

    /**
     * Creates the singleton with the private constructor, so the static managers must already be
     * set. When the database holds no shelves yet, the presets are generated and stored before the
     * instance is returned.
     */
    public synchronized static BookshelfDB getInstance(){
        if(mInstance != null){
            return mInstance;
        }
        mInstance = new BookshelfDB();
        ArrayList<Bookshelf> bookShelfList  = mInstance.loadBookshelfList();
        if(bookShelfList ==null || bookShelfList.isEmpty()){
            generatePresetBookshelf();
            mResource = null;
        }
        return mInstance;
    }
    /**
     * Wipes bookmarks, resume pages and shelf contents, then rebuilds the preset shelf list, all
     * under the write lock so no reader sees the half-cleared state.
     */
    public void resetBookshelf(){
        mWriteLock.lock();
        try{
            mDatabaseManager.deleteAllBookmarkInfo();
            mDatabaseManager.deleteAllResumePage();
            mDatabaseManager.deleteAllShelfContentsInfo();
            generatePresetBookshelf();
        }finally{
            mWriteLock.unlock();
        }
    }
    /**
     * Builds one shelf per preset entry except series-shelf entries. It then stores the list,
     * which also deletes the content lists of shelves that are no longer present, marks each new
     * shelf changed, and finally hands the list to the builder hook.
     */
    private static void generatePresetBookshelf(){
        ArrayList<Bookshelf> bookShelfList = new ArrayList<Bookshelf>();
        for(int i = 0; i < mPresetShelfName.length; i++){
            if(Bookshelf.ShelfType.valueOf(mPresetShelfType[i]) != Bookshelf.ShelfType.SERIES_SHELF ){
                Bookshelf.SortType sortType = ShelfConfig.DEFAULT_SORT_TYPE;
                if(Bookshelf.ShelfType.valueOf(mPresetShelfType[i])==Bookshelf.ShelfType.SERIES_SHELF){
                    sortType = Bookshelf.SortType.NONE;
                }
                Bookshelf bookshelf = new Bookshelf(null, mPresetShelfName[i], mPresetShelfDescription[i], sortType, Bookshelf.ShelfType.valueOf(mPresetShelfType[i]), mInstance);
                bookShelfList.add(bookshelf);
            }
        }

        mInstance.storeBookshelfList(bookShelfList);
        mInstance.setBookshelfChanged(bookShelfList);
        buildPresetShelf(bookShelfList);
    }

    /**
     * Reads the shelf's content IDs inside a runner given to the contents manager, so the read
     * happens within that manager's list operation. IDs of closed books may then be pruned from
     * both the result and the database by removeClosedContents.
     */
    public ArrayList<String> getCIDListWithRemovingClosedContents(final Bookshelf bookshelf){
        final ArrayList<String> cidList = new ArrayList<String>();

        MGContentsManager.ContentsListOperationRunner runner = new MGContentsManager.ContentsListOperationRunner() {

            @Override
            public int run(List<MGOnlineContentsListItem> list) {
                // Takes the write lock rather than the read lock because removeClosedContents may
                // store the pruned list.
                mWriteLock.lock();
                try{
                    cidList.addAll(mDatabaseManager.getContentIDList(bookshelf.getUUID()));
                    removeClosedContents(bookshelf, cidList);
                }finally{
                    mWriteLock.unlock();
                }
                return 0;
            }
        };

        mContentsManager.doReadItemOperationFromOnlineContentsList(runner);

        return cidList;
    }

    /**
     * Rebuilds one shelf per series. The visible IDs of the main shelf are grouped by series tag
     * name, and each group becomes an each-series shelf whose IDs are stored in series sort order,
     * with its top ID added to the series list. For example, IDs A and B tagged X and an untagged
     * C give one shelf X holding A and B, and C is left out.
     */
    public void generateEachSeriesShelfAndSaveContentIDOnSeriesShelf() {
        final ArrayList<Bookshelf> bookshelfList = getBookshelfList();
        final Bookshelf mainShelf = getMainShelf();

        final ArrayList<String> cidList = getCIDListWithFilteringClosedContents(mainShelf);

        // Existing each-series shelves are keyed by name, so a rebuilt group keeps the shelf
        // object, and with it the UUID, that it had before.
        final HashMap<String, Bookshelf> orgEachSeriesShelfMap = new HashMap<String, Bookshelf>();
        for (Bookshelf bookshelf : bookshelfList) {
            if (bookshelf.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                orgEachSeriesShelfMap.put(bookshelf.getName(), bookshelf);
            }
        }

        final ArrayList<String> seriesTagNameList = new ArrayList<String>();
        final HashMap<String, EachSeriesShelfInfo> eachSeriesShelfInfoMap = new HashMap<String, BookshelfDB.EachSeriesShelfInfo>();

        // IDs whose tag name is null are skipped; the first ID seen for a tag creates its group,
        // so every group holds at least one ID.
        for (String cid : cidList) {
            final String seriesTagName = getSeriesShelfTagName(cid);
            if (seriesTagName != null) {
                EachSeriesShelfInfo shelfInfo = eachSeriesShelfInfoMap.get(seriesTagName);
                if (shelfInfo == null) {
                    seriesTagNameList.add(seriesTagName);
                    Bookshelf orgEachSeriesShelf = orgEachSeriesShelfMap.get(seriesTagName);
                    shelfInfo = new EachSeriesShelfInfo(seriesTagName, orgEachSeriesShelf);
                    eachSeriesShelfInfoMap.put(seriesTagName, shelfInfo);
                }
                shelfInfo.addCid(cid);
            }
        }

        // Orders groups by the furigana of their series title; a missing furigana counts as the
        // empty string, so such groups sort first.
        Collections.sort(seriesTagNameList, new Comparator<String>() {
            @Override
            public int compare(String tagName1, String tagName2) {
                String hurigana1 = ShelfUtils.getSeriesShelfTitleHuriganaFromTagName(tagName1);
                if (hurigana1 == null) {
                    hurigana1 = "";
                }
                String hurigana2 = ShelfUtils.getSeriesShelfTitleHuriganaFromTagName(tagName2);
                if (hurigana2 == null) {
                    hurigana2 = "";
                }
                return hurigana1.compareTo(hurigana2);
            }
        });

        final ArrayList<String> seriesCidList = new ArrayList<String>();
        final ArrayList<Bookshelf> newEachSeriesShelfList = new ArrayList<Bookshelf>();

        for (String seriesTagName : seriesTagNameList) {
            EachSeriesShelfInfo shelfInfo = eachSeriesShelfInfoMap.get(seriesTagName);
            Bookshelf bookshelf = shelfInfo.getBookshelf();
            ArrayList<String> eachSeriesShelfCidList = shelfInfo.getCidList();
            // Sorts descending by series shelf sort code: codes 3 and 7 put the ID with 7 first,
            // and that ID becomes the group's top ID below.
            Collections.sort(eachSeriesShelfCidList, new Comparator<String>() {
                @Override
                public int compare(String cid1, String cid2) {
                    return getSeriesShelfSortCode(cid2) - getSeriesShelfSortCode(cid1);
                }
            });
            storeCIDList(bookshelf, eachSeriesShelfCidList);
            // Index 0 always exists, because every group was created by adding an ID.
            String topCid = eachSeriesShelfCidList.get(0);
            seriesCidList.add(topCid);

            newEachSeriesShelfList.add(bookshelf);
        }

        // When the shelf list cannot be stored, the series list is emptied so it lists no top IDs
        // of shelves that were not saved.
        if (!storeEachSeriesShelfList(newEachSeriesShelfList)) {
            seriesCidList.clear();
        }

        Bookshelf seriesShelf = getSeriesShelf();
        storeCIDList(seriesShelf, seriesCidList);
    }

    /**
     * Replaces all each-series shelves with the given ones and keeps every other shelf; old
     * each-series shelves missing from the new set lose their content lists through
     * storeBookshelfList.
     */
    private boolean storeEachSeriesShelfList(ArrayList<Bookshelf> eachSeriesShelfList) {
        boolean ret = false;
        mWriteLock.lock();
        try {
            ArrayList<Bookshelf> bookshelfList = getBookshelfList();
            ArrayList<Bookshelf> newBookshelfList = new ArrayList<Bookshelf>();
            for (Bookshelf bookshelf : bookshelfList) {
                if (bookshelf.getShelfType() != Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                    newBookshelfList.add(bookshelf);
                }
            }
            for (Bookshelf eachSeriesShelf : eachSeriesShelfList) {
                newBookshelfList.add(eachSeriesShelf);
            }
            ret = storeBookshelfList(newBookshelfList);
        } finally {
            mWriteLock.unlock();
        }
        return ret;
    }

    /**
     * An ID with no online item counts as closed, as does any item that is not purchased.
     */
    private boolean isClosedContent(MGOnlineContentsListItem item) {
        return (item == null || ! item.isPurchased());
    }

    /**
     * Prunes closed books from cidList in place and stores the result only if something was
     * removed. It does nothing while the contents list is updating, while authentication is in
     * progress, or before any contents update has succeeded, so IDs are judged only against a
     * completed update.
     */
    private void removeClosedContents(final Bookshelf bookshelf, final ArrayList<String> cidList) {
        if (mContentsManager.isContentsListUpdating()) {
            return;
        }

        if (mNetworkConnection.isDoAuth()) {
            return;
        }

        if (! mContentsManager.isContentsUpdateSuccessfulOnce()) {
            return;
        }

        MGContentsManager.ContentsListOperationRunner runner = new MGContentsManager.ContentsListOperationRunner() {

            @Override
            public int run(List<MGOnlineContentsListItem> list) {
                int ret = 0;
                Iterator<String> i = cidList.iterator();
                while (i.hasNext()) {
                    final String cid = i.next();
                    final MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(cid);
                    // Defaults to treating the item as a book; if isMagazine throws, for instance
                    // on a null item, the default stands, so missing items are still removed while
                    // magazines are always kept.
                    boolean iseBook = true;
                    try {
                         iseBook = item.isMagazine() == true ? false : true;
                    } catch (Exception e) {
                        Log.d("DebugUser", "exception while executing item.getMagazine().equalsIgnoreCase();");
                    }
                    if (isClosedContent(item) && iseBook) {
                        i.remove();
                        ret = 1;
                    }
                }
                return ret;
            }
        };

        // The runner returns 1 when at least one ID was removed, and the list is stored only when
        // the manager's return value is non-zero.
        int ret = mContentsManager.doReadItemOperationFromOnlineContentsList(runner);
        if (ret != 0) {
            storeCIDList(bookshelf, cidList);
        }
    }

    /**
     * Works like getCIDListWithRemovingClosedContents but takes only the read lock and never
     * writes: closed IDs, magazines included, are dropped from the returned copy while the
     * database keeps them.
     */
    public ArrayList<String> getCIDListWithFilteringClosedContents(final Bookshelf bookshelf){
        final ArrayList<String> cidList = new ArrayList<String>();

        MGContentsManager.ContentsListOperationRunner runner = new MGContentsManager.ContentsListOperationRunner() {

            @Override
            public int run(List<MGOnlineContentsListItem> list) {
                mReadLock.lock();
                try{
                    cidList.addAll(mDatabaseManager.getContentIDList(bookshelf.getUUID()));
                    Iterator<String> i = cidList.iterator();
                    while (i.hasNext()) {
                        String cid = i.next();
                        final MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(cid);
                        if (isClosedContent(item)) {
                            i.remove();
                        }
                    }
                }finally{
                    mReadLock.unlock();
                }

                return 0;
            }
        };

        mContentsManager.doReadItemOperationFromOnlineContentsList(runner);

        return cidList;
    }


    /**
     * Marks the shelf changed before adding, and notifies observers only after the lock is
     * released, so their callbacks do not run while it is held.
     */
    public void addCid(Bookshelf bookshelf, String cid) {
        mWriteLock.lock();
        try{
            mDatabaseManager.setBookshelfChanged(bookshelf.getUUID());
            mDatabaseManager.addContentIdSafe(bookshelf.getUUID(), cid);
        }finally{
            mWriteLock.unlock();
        }
        notifyChanged();
    }

    /**
     * Same as the single-ID form, for a list of IDs.
     */
    public void addCid(Bookshelf bookshelf, List<String> cids) {
        mWriteLock.lock();
        try{
            mDatabaseManager.setBookshelfChanged(bookshelf.getUUID());
            mDatabaseManager.addContentIdSafe(bookshelf.getUUID(), cids);
        }finally{
            mWriteLock.unlock();
        }
        notifyChanged();
    }

    /**
     * Replaces the shelf's whole content list with cidList.
     */
    public void storeCIDList(Bookshelf bookshelf, ArrayList<String> cidList) {
        mWriteLock.lock();
        try{
            mDatabaseManager.setBookshelfChanged(bookshelf.getUUID());
            mDatabaseManager.setContentIDListSafe(bookshelf.getUUID(), cidList);
        }finally{
            mWriteLock.unlock();
        }
        notifyChanged();
    }
    /**
     * Stores the IDs of the given infos in list order, replacing the shelf's content list; unlike
     * storeCIDList, it sets the changed flag after the write.
     */
    public void storeBookInfoList(Bookshelf bookshelf, ArrayList<ShelfBookInfo> bookInfoList) {
        mWriteLock.lock();
        try{
            ArrayList<String> cidList = new ArrayList<String>();
            for(ShelfBookInfo info:bookInfoList){
                cidList.add(info.getID());
            }
            mDatabaseManager.setContentIDListSafe(bookshelf.getUUID(), cidList);
            mDatabaseManager.setBookshelfChanged(bookshelf.getUUID());
        }finally{
            mWriteLock.unlock();
        }
        notifyChanged();
    }

    /**
     * Never returns null: a missing list from the database becomes an empty one before it is put
     * in display order.
     */
    public ArrayList<Bookshelf> getBookshelfList() {
        ArrayList<Bookshelf> bookShelfList = loadBookshelfList();
        if(bookShelfList == null) {
            bookShelfList = new ArrayList<Bookshelf>();
        }
        return ShelfUtils.sortBookshelfListForDisplay(bookShelfList);
    }

    /**
     * Searches the raw database order and throws when no all-shelf shelf exists, so callers need
     * the presets generated first.
     */
    public Bookshelf getMainShelf() {
        ArrayList<Bookshelf> bookshelfList = loadBookshelfList();
        for (Bookshelf bookshelf : bookshelfList) {
            if (bookshelf.getShelfType() == Bookshelf.ShelfType.ALL_SHELF) {
                return bookshelf;
            }
        }
        throw new IllegalStateException(LOG_TAG + "Main shelf dose not exist!!");
    }

    /**
     * The index is in display order, matching the indices used by loadBookshelf and dropBookshelf.
     */
    public int getMainShelfIndex() {
        ArrayList<Bookshelf> bookshelfList = getBookshelfList();
        for (int index = 0; index < bookshelfList.size(); index++) {
            if (bookshelfList.get(index).getShelfType() == Bookshelf.ShelfType.ALL_SHELF) {
                return index;
            }
        }
        throw new IllegalStateException(LOG_TAG + "Main shelf dose not exist!!");
    }

    public Bookshelf getSeriesShelf() {
        return null;
    }

    public int getSeriesShelfIndex() {
        return -1;
    }

    /**
     * Returns the raw list as the database gives it, possibly null; getBookshelfList adds the null
     * guard and display order.
     */
    private ArrayList<Bookshelf> loadBookshelfList() {
        mReadLock.lock();
        try{
            return mDatabaseManager.getBookshelfList();
        }finally{
            mReadLock.unlock();
        }
    }

    /**
     * Counts shelves until the first each-series shelf in display order, so it equals the number
     * of other shelves only when each-series shelves come last.
     */
    public int getBookshelfListSizeWithoutEachSeriesShelf() {
        ArrayList<Bookshelf> bookshelfList = getBookshelfList();
        int size = 0;
        for (Bookshelf bookshelf : bookshelfList) {
            if (bookshelf.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                break;
            }
            size++;
        }
        return size;
    }

    /**
     * Counts every each-series shelf, wherever it sits in the list.
     */
    public int getBookshelfListSizeEachSeriesShelfOnly() {
        ArrayList<Bookshelf> bookshelfList = getBookshelfList();
        int size = 0;
        for (Bookshelf bookshelf : bookshelfList) {
            if (bookshelf.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                size++;
            }
        }
        return size;
    }

    /**
     * The single path for writing the shelf list. It puts the list in database order, deletes the
     * content lists of shelves whose UUID is absent from the new list, then writes the list and
     * notifies observers after unlocking. For example, storing [main, my1] over [main, my1, my2]
     * deletes my2's content IDs.
     */
    public boolean storeBookshelfList(ArrayList<Bookshelf> bookshelfList) {
        boolean ret = false;
        mWriteLock.lock();
        try{
            ArrayList<Bookshelf> list = sortBookshelfListForDB(bookshelfList);

            // Read while still holding the write lock; the reentrant lock lets a write-lock holder
            // take the read lock inside getBookshelfList.
            ArrayList<Bookshelf> oldlist = getBookshelfList();
            for(Bookshelf oldShelf:oldlist){
                boolean found = false;
                for(Bookshelf sh:list){
                    if(sh.getUUID().equals(oldShelf.getUUID())){
                        found = true;
                        break;
                    }
                }
                if(!found){
                    mDatabaseManager.deleteContentIDListSafeBy(oldShelf.getUUID());
                }
            }
            ret = mDatabaseManager.setBookshelfListSafe(list);
        }finally{
            mWriteLock.unlock();
        }
        notifyChanged();
        return ret;
    }

    /**
     * Orders shelves as main, series, then my shelves and each-series shelves, keeping each group
     * in input order. If several shelves share the main or series type, only the last one is kept,
     * and shelves of any other type are dropped.
     */
    private static ArrayList<Bookshelf> sortBookshelfListForDB(ArrayList<Bookshelf> bookshelfList) {
        Bookshelf mainShelf = null;
        Bookshelf seriesShelf = null;
        ArrayList<Bookshelf> myShelfList = new ArrayList<Bookshelf>();
        ArrayList<Bookshelf> eachSeriesShelfList = new ArrayList<Bookshelf>();
        for (Bookshelf bookshelf : bookshelfList) {
            switch (bookshelf.getShelfType()) {
                case ALL_SHELF:
                    mainShelf = bookshelf;
                    break;
                case SERIES_SHELF:
                    seriesShelf = bookshelf;
                    break;
                case MY_SHELF:
                    myShelfList.add(bookshelf);
                    break;
                case EACH_SERIES_SHELF:
                    eachSeriesShelfList.add(bookshelf);
                    break;
                default:
                    //no process here.
            }
        }

        ArrayList<Bookshelf> sortShelfList = new ArrayList<Bookshelf>();
        if (mainShelf != null) {
            sortShelfList.add(mainShelf);
        }
        if (seriesShelf != null) {
            sortShelfList.add(seriesShelf);
        }

        sortShelfList.addAll(myShelfList);
        sortShelfList.addAll(eachSeriesShelfList);

        return sortShelfList;
    }

    /**
     * Sets only the changed flags; observers are not notified.
     */
    public void setBookshelfChanged(ArrayList<Bookshelf> bookshelfs) {
        mWriteLock.lock();
        try{
            for(Bookshelf shelf:bookshelfs){
                mDatabaseManager.setBookshelfChanged(shelf.getUUID());
            }
        }finally{
            mWriteLock.unlock();
        }
    }

    /**
     * The index is in display order; an out-of-range index throws IndexOutOfBoundsException.
     */
    public Bookshelf loadBookshelf(int index) {
        mReadLock.lock();
        try{
            ArrayList<Bookshelf> bookshelfList = getBookshelfList();
            return bookshelfList.get(index);
        }finally{
            mReadLock.unlock();
        }
    }

    /**
     * Writes one shelf and then, only on success, rewrites the whole list so the database order
     * stays grouped by type; observers are notified by the inner store and again here.
     */
    public boolean storeBookshelf(Bookshelf bookshelf) {
        boolean ret = false;
        mWriteLock.lock();
        try{
            mDatabaseManager.setBookshelfChanged(bookshelf.getUUID());
            ret = mDatabaseManager.setBookshelfSafe(bookshelf);
            if(ret){
                ArrayList<Bookshelf> bookshelfList = getBookshelfList();
                bookshelfList = sortBookshelfListForDB(bookshelfList);
                storeBookshelfList(bookshelfList);
            }

        }finally{
            mWriteLock.unlock();
        }
        notifyChanged();
        return ret;
    }

    /**
     * Appends the shelf, but storeBookshelfList reorders by type, so its final place depends on
     * its type; a my shelf, for example, lands after the existing my shelves and before any
     * each-series shelves.
     */
    public boolean addBookshelf(Bookshelf bookShelf) {
        boolean ret = false;
        mWriteLock.lock();
        try{
            ArrayList<Bookshelf> bookShelfList = getBookshelfList();
            bookShelfList.add(bookShelf);
            mDatabaseManager.setBookshelfChanged(bookShelf.getUUID());
            ret = storeBookshelfList(bookShelfList);
        }finally{
            mWriteLock.unlock();
        }
        notifyChanged();
        return ret;
    }

    /**
     * Removes the shelf from the caller's own list, so that list changes too; storing the
     * shortened list deletes the shelf's content IDs.
     */
    public boolean removeBookshelf(ArrayList<Bookshelf> bookShelfList, Bookshelf bookShelf) {
        boolean ret = false;
        mWriteLock.lock();
        try{
            bookShelfList.remove(bookShelf);
            mDatabaseManager.setBookshelfChanged(bookShelf.getUUID());
            ret = storeBookshelfList(bookShelfList);
        }finally{
            mWriteLock.unlock();
        }
        notifyChanged();
        return ret;
    }

    /**
     * Moves the shelf at display index from to index to, shifting the shelves between them by one.
     * For example, from 3 to 1 on [a,b,c,d] copies c to 3 and b to 2, then puts d at 1, giving
     * [a,d,b,c]. Every shifted shelf is marked changed, and equal indices store the list
     * unchanged.
     */
    public boolean dropBookshelf(int from, int to) {
        mWriteLock.lock();
        try{
            ArrayList<Bookshelf> bookshelfList = mInstance.getBookshelfList();

            if (from > to) {
                try {
                    Bookshelf fromItem = bookshelfList.get(from);
                    for (int i = from; to < i; i--) {
                        Bookshelf shelf = bookshelfList.get(i - 1);
                        bookshelfList.set(i, shelf);
                        mDatabaseManager.setBookshelfChanged(shelf.getUUID());
                    }
                    bookshelfList.set(to, fromItem);
                    mDatabaseManager.setBookshelfChanged(fromItem.getUUID());
                } catch (IndexOutOfBoundsException e) {
                    return false;
                }
            } else if (from < to) {
                try {
                    Bookshelf fromItem = bookshelfList.get(from);
                    for (int i = from; i < to; i++) {
                        Bookshelf shelf = bookshelfList.get(i + 1);
                        bookshelfList.set(i, shelf);
                        mDatabaseManager.setBookshelfChanged(shelf.getUUID());
                    }
                    bookshelfList.set(to, fromItem);
                    mDatabaseManager.setBookshelfChanged(fromItem.getUUID());
                } catch (IndexOutOfBoundsException e) {
                    return false;
                }
            }

            // The stored list is reordered by type, so a move keeps its effect only inside a type
            // group, such as among my shelves.
            return storeBookshelfList(bookshelfList);
        }finally{
            mWriteLock.unlock();
        }
    }


    /**
     * Replaces the three snapshots together under the write lock, so a reader sees either all old
     * or all new values; later database changes are not reflected until this runs again.
     */
    public void rebuildCache() {
        mWriteLock.lock();
        try{
            mIsFinishReadingList = mDatabaseManager.getFinishedReadingCidList();
            mHasBookmarkCidList  = mDatabaseManager.getBookMarkPageCidListSafe();
            mLastOpenDateMap    = mDatabaseManager.getLastOpenDateMap();
        }finally{
            mWriteLock.unlock();
        }
    }

    public boolean isBookshelfChanged(String uuid) {
        boolean ret = false;
        mReadLock.lock();
        try{
            ret = mDatabaseManager.isBookshelfChanged(uuid);
        }finally{
            mReadLock.unlock();
        }
        return ret;
    }

    /**
     * Removes series and each-series shelf UUIDs from the list the database manager returns,
     * editing that list in place before returning it.
     */
    public ArrayList<String> getChangedBookshelfList(){
        ArrayList<String> changedUUIDList = null;
        mReadLock.lock();
        try{
            ArrayList<Bookshelf> bookshelfList = getBookshelfList();

            ArrayList<String> seriesShelfUUIDList = new ArrayList<String>();
            for (Bookshelf bookshelf : bookshelfList) {
                if (bookshelf.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF ||
                        bookshelf.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                    seriesShelfUUIDList.add(bookshelf.getUUID());
                }
            }

            changedUUIDList = mDatabaseManager.getBookshelfChangeds();
            Iterator<String> iter = changedUUIDList.iterator();
            while (iter.hasNext()) {
                String uuid = iter.next();
                if (seriesShelfUUIDList.contains(uuid)) {
                    iter.remove();
                }
            }
        }finally{
            mReadLock.unlock();
        }
        return changedUUIDList;
    }

    public static MGOnlineContentsListItem getOnlineContentsListItem(String cid) {
        return MGContentsManager.getContentsListItemByContentID(cid);
    }

    /**
     * Returns the cached entry, or creates and caches a placeholder whose fields mean not yet
     * fetched: null for objects, and -1 for the sort codes and price.
     */
    public static ShelfBookInfo getBookInfoCache(String cid) {
        ShelfBookInfo info = null ;
        if (mContentsCache.containsKey(cid)) {
            info = mContentsCache.get(cid);
        } else {
            info = new ShelfBookInfo();
            info.setID(cid);
            info.setTitle(null);
            info.setTitleFurigana(null);
            info.setCategory(null);
            info.setLastOpenDate(null);
            info.setPurchaseDate(null);
            info.setDownloadDate(null);
            info.setSeries(null);
            info.setSortCode(-1);
            info.setSeriesSortCode(-1);
            info.setExplanation(null);
            info.setPrice(-1);
            info.setSeriesShelfTitle(null);
            info.setSeriesShelfTitleShort(null);
            info.setSeriesShelfTagName(null);
            info.setSeriesShelfSortCode(-1);
            mContentsCache.put(cid, info);
        }

        return info;
    }

    /**
     * Fills the cached title from the online item on first use; when no item exists, the title
     * stays null and is looked up again on the next call.
     */
    public static String getTitle(String cid) {
        String title = null;

        ShelfBookInfo info = getBookInfoCache(cid);
        title = info.getTitle();
        if (title == null) {
            MGOnlineContentsListItem item = getOnlineContentsListItem(cid);
            if (item != null) {
                title = item.getTitle();
                info.setTitle(title);
            }
        }

        return title;
    }

    /**
     * The furigana comes from the item's second title.
     */
    public static String getTitleFurigana(String cid) {
        String titleFurigana = null;

        ShelfBookInfo info = getBookInfoCache(cid);
        titleFurigana = info.getTitleFurigana();
        if (titleFurigana == null) {
            MGOnlineContentsListItem item = getOnlineContentsListItem(cid);
            if (item != null) {
                titleFurigana = item.getTitle2();
                info.setTitleFurigana(titleFurigana);
            }
        }

        return titleFurigana;
    }

    /**
     * Maps the item's contents type to a category: comic, magazine and none become COMMIC, novel
     * and bunko become NOVEL, wallpaper becomes WALLPAPER, and any other type becomes NOVEL.
     */
    public static BookInfo.Category getCategory(String cid) {
        BookInfo.Category category = null;

        ShelfBookInfo info = getBookInfoCache(cid);
        category = info.getCategory();
        if (category == null) {
            MGOnlineContentsListItem item = getOnlineContentsListItem(cid);
            if (item != null) {
                switch (item.getContentsType()) {
                    case comic:
                    case magazine:
                    case none:
                        category = BookInfo.Category.COMMIC;
                        break;
                    case novel:
                    case bunko:
                        category = BookInfo.Category.NOVEL;
                        break;
                    case wallpaper:
                        category = BookInfo.Category.WALLPAPER;
                        break;
                    default:
                        category = BookInfo.Category.NOVEL;
                }
                info.setCategory(category);
            }
        }
        return category;
    }

    /**
     * Uses the snapshot from rebuildCache when present, where an ID not in the map gives null;
     * otherwise it asks the database.
     */
    public static Date getLastOpenDate(String cid) {
        mReadLock.lock();
        try{
            Date date = null;
            if(mLastOpenDateMap != null){
                date = mLastOpenDateMap.get(cid);
            }else{
                Log.w("PUBLIS", "BookshelfDB#getLastOpenDate: last open date cache is null.");
                date = BookshelfDB.mDatabaseManager.getLastOpenDate(cid);
            }
            return date;
        }finally{
            mReadLock.unlock();
        }
    }

    /**
     * Cached from the item's purchased date; a null date is fetched again on the next call.
     */
    public static Date getPurchaseDate(String cid) {
        Date date = null;

        ShelfBookInfo info = getBookInfoCache(cid);
        date = info.getPurchaseDate();
        if (date == null) {
            MGOnlineContentsListItem item = getOnlineContentsListItem(cid);
            if (item != null) {
                date = item.getPurchasedDate();
                info.setPurchaseDate(date);
            }
        }
        return date;
    }

    /**
     * The download date is the date the ID was added to the main shelf; unlike the item-based
     * getters, it caches whatever the database returns, and a null result is asked for again next
     * time.
     */
    public static Date getDownloadDate(String cid) {
        Date date = null;
        ShelfBookInfo info = getBookInfoCache(cid);
        date = info.getDownloadDate();
        if (date == null) {
            mReadLock.lock();
            try{
                date = BookshelfDB.mDatabaseManager.getMainShelfAddDate(cid);
            }finally{
                mReadLock.unlock();
            }
            info.setDownloadDate(date);
        }
        return date;
    }

    public static String getSeries(String cid) {
        String series = null;

        ShelfBookInfo info = getBookInfoCache(cid);
        series = info.getSeries();
        if (series == null) {
            MGOnlineContentsListItem item = getOnlineContentsListItem(cid);
            if (item != null) {
                series = item.getSeries();
                info.setSeries(series);
            }
        }

        return series;
    }

    /**
     * Takes the first tag item of the ID's series tag group; a missing group or an empty info
     * array gives null, which is not cached.
     */
    public static String getSeriesShelfTagName(String cid) {
        String tagName = null;

        ShelfBookInfo info = getBookInfoCache(cid);
        tagName = info.getSeriesShelfTagName();
        if (tagName == null) {
            MGOnlineContentsListItem.TagGroup tag = ShelfUtils.getSeriesShelfTagGroup(cid);
            if(tag == null || tag.mTagGroupInfo == null || tag.mTagGroupInfo.length == 0) {
                tagName = null;
            } else {
                tagName = tag.mTagGroupInfo[0].mTagItem;
                info.setSeriesShelfTagName(tagName);
            }
        }
        return tagName;
    }

    /**
     * Computed by ShelfUtils and cached as returned; a null result is computed again on the next
     * call.
     */
    public static String getSeriesShelfTitleShort(String cid) {
        String title = null;

        ShelfBookInfo info = getBookInfoCache(cid);
        title = info.getSeriesShelfTitleShort();
        if (title == null) {
            title = ShelfUtils.getSeriesShelfTitleShort(cid);
            info.setSeriesShelfTitleShort(title);
        }

        return title;
    }

    public static String getSeriesShelfTitle(String cid) {
        String title = null;

        ShelfBookInfo info = getBookInfoCache(cid);
        title = info.getSeriesShelfTitle();
        if (title == null) {
            title = ShelfUtils.getSeriesShelfTitle(cid);
            info.setSeriesShelfTitle(title);
        }

        return title;
    }

    /**
     * -1 marks the value as not fetched, so an ID whose real code is -1 is recomputed on every
     * call.
     */
    public static int getSeriesShelfSortCode(String cid) {
        int sortCode = -1;

        ShelfBookInfo info = getBookInfoCache(cid);
        sortCode = info.getSeriesShelfSortCode();
        if (sortCode == -1) {
            sortCode = ShelfUtils.getSeriesShelfSortCode(cid);
            info.setSeriesShelfSortCode(sortCode);
        }

        return sortCode;
    }

    /**
     * Reads the item's sort code field directly; without an item, -1 is returned and nothing is
     * cached.
     */
    public static int getSortCode(String cid) {
        int sortCode = -1;

        ShelfBookInfo info = getBookInfoCache(cid);
        sortCode = info.getSortCode();
        if (sortCode == -1) {
            MGOnlineContentsListItem item = getOnlineContentsListItem(cid);
            if (item != null) {
                sortCode = item.mSortCode;
                info.setSortCode(sortCode);
            }
        }

        return sortCode;
    }

    /**
     * Uses the sort code of the first info in the first SERIAL tag group; when none exists, -1 is
     * cached, which means the search runs again on the next call.
     */
    public static int getSeriesSortCode(String cid) {
        int sortCode = -1;

        ShelfBookInfo info = getBookInfoCache(cid);
        sortCode = info.getSeriesSortCode();
        if (sortCode == -1) {
            MGOnlineContentsListItem item = getOnlineContentsListItem(cid);
            if (item != null && item.mTagGroup != null && item.mTagGroup.length != 0) {
                for (MGOnlineContentsListItem.TagGroup tagGroup : item.mTagGroup) {
                    if (tagGroup.mTagGroupType == SLIM_CONFIG.TagGroupType.SERIAL
                            && tagGroup.mTagGroupInfo != null && tagGroup.mTagGroupInfo.length != 0) {
                        sortCode = tagGroup.mTagGroupInfo[0].mSortCode;
                        break;
                    }
                }
            }
            info.setSeriesSortCode(sortCode);
        }

        return sortCode;
    }

    /**
     * Looks the ID up in the snapshot list with a linear search, or asks the database when no
     * snapshot exists.
     */
    public static boolean isFinishReading(String cid) {
        mReadLock.lock();
        try{
            boolean isFinishReading = false;

            if(mIsFinishReadingList != null){
                isFinishReading = mIsFinishReadingList.contains(cid);
            }else{
                Log.w("PUBLIS", "BookshelfDB#isFinishReading: mIsFinishReadingList is null.");
                isFinishReading = BookshelfDB.mDatabaseManager.isFinishReading(cid);
            }
            return isFinishReading;
        }finally{
            mReadLock.unlock();
        }
    }

    /**
     * Without a snapshot, loads the ID's bookmark pages and reports whether there are any.
     */
    public static boolean hasBookmark(String cid){
        mReadLock.lock();
        try{
            boolean hasBookmark = false;

            if(mHasBookmarkCidList != null){
                hasBookmark = mHasBookmarkCidList.contains(cid);
            }else{
                Log.w("PUBLIS", "BookshelfDB#hasBookmark: mHasBookmarkCidList is null.");
                ArrayList<BookMarkListItem> bookmarkList = new ArrayList<BookMarkListItem>();
                BookshelfDB.mDatabaseManager.getBookMarkPageSafe(bookmarkList, cid);
                hasBookmark = (! bookmarkList.isEmpty());
            }

            return hasBookmark;
        }finally{
            mReadLock.unlock();
        }
    }

    public static String getAuthor(String cid) {
        String author = null;

        ShelfBookInfo info = getBookInfoCache(cid);
        author = info.getAuthor();
        if (author == null) {
            MGOnlineContentsListItem item = getOnlineContentsListItem(cid);
            if (item != null) {
                author = item.getAuthor();
                info.setAuthor(author);
            }
        }
        return author;

    }

    public static String getDescription(String cid) {
        String description = null;

        ShelfBookInfo info = getBookInfoCache(cid);
        description = info.getExplanation();
        if (description == null) {
            MGOnlineContentsListItem item = getOnlineContentsListItem(cid);
            if (item != null) {
                description = item.getDescription();
                info.setExplanation(description);
            }
        }
        return description;

    }

    /**
     * Takes the text before the first run of dollar signs as the number: "500$" splits to ["500"]
     * and gives 500, while "$" splits to an empty array and gives 0.
     */
    public static int getPrice(String cid) {
        int     price = -1;

        ShelfBookInfo info = getBookInfoCache(cid);
        price = info.getPrice();
        if (price == -1) {
            MGOnlineContentsListItem item = getOnlineContentsListItem(cid);
            if (item != null) {
                String[] tmp_price = item.getPrice().split("[$]+");
                if ( tmp_price.length != 0) {
                    price =  Integer.valueOf(tmp_price[0]);//convert string to int
                } else {
                    price = 0;
                }
                info.setPrice(price);
            }
        }

        return price;

    }

    /**
     * DataSetObservable calls each observer's onChanged on the calling thread.
     */
    private void notifyChanged() {
        mDataSetObservable.notifyChanged();
    }

    public void addObserver(DataSetObserver ob){
        mDataSetObservable.registerObserver(ob);
    }

    public void deleteObserver(DataSetObserver ob){
        mDataSetObservable.unregisterObserver(ob);
    }

    /**
     * Collects one series group: the shelf to store it on and its IDs in the order they were
     * added.
     */
    private static class EachSeriesShelfInfo {
        private Bookshelf mBookshelf = null;
        private ArrayList<String> mCidList = new ArrayList<String>();

        public EachSeriesShelfInfo(String seriesTagName, Bookshelf orgEachSeriesShelf) {
            mBookshelf = orgEachSeriesShelf;
            if (mBookshelf == null) {
                // A new each-series shelf is named after the tag name, which is how the next
                // rebuild finds and reuses it; it is tied to the singleton through getInstance.
                mBookshelf = new Bookshelf(null, seriesTagName, "Series", Bookshelf.SortType.NONE, Bookshelf.ShelfType.EACH_SERIES_SHELF, BookshelfDB.getInstance());
            }
        }

        public void addCid(String cid) {
            mCidList.add(cid);
        }

        public ArrayList<String> getCidList() {
            return mCidList;
        }

        public Bookshelf getBookshelf() {
            return mBookshelf;
        }
    }

    /**
     * Writes the hidden IDs under the write lock; the changed flag is not set and observers are
     * not notified.
     */
    public void storeHiddenCIDList(Bookshelf bookshelf, ArrayList<String> cidList) {
        mWriteLock.lock();
        try{
            mDatabaseManager.setHiddenContentIDListSafe(bookshelf.getUUID(), cidList);
        }finally{
            mWriteLock.unlock();
        }
    }

    public void clearHiddenCIDList(Bookshelf bookshelf) {
        mWriteLock.lock();
        try{
            mDatabaseManager.clearHiddenContentIDListSafe();
        }finally{
            mWriteLock.unlock();
        }
    }

    public ArrayList<String> getHiddenCID() {
        return mDatabaseManager.getHiddenCID();
    }
}
