/*
 * Keeps the magazine bookshelf: shelf records, each shelf's ordered content IDs, hidden IDs, and
 * per-book details, all stored through MGDatabaseManager and MGPurchaseContentsManager. Instance
 * methods change shelves under one static read-write lock and then tell registered
 * DataSetObservers. Static getters answer per-book questions from a ConcurrentHashMap of
 * ShelfBookInfo, filled lazily from the online contents list or the database. Read state, bookmark
 * and last-open data come from static snapshots that rebuildCache refreshes, with a database
 * fallback while a snapshot is null. The public constructor must run before any other call, since
 * it alone sets the static managers the rest of the code uses.
 */
package com.selletor.ebook.reader.bookshelf;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbeza.android.ibunko.BookInfo;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGOnlineContentsListItemForDBStore;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 本棚DB(雑誌対応)
 */
public class MagazineDB {

    /** ログ用タグ */
    private static final String LOG_TAG = "MagazineDB: ";

    /**
     * インスタンス
     */
    private static MagazineDB mInstance = null;

    /**
     * Set only by the public constructor and shared by every instance and static getter; volatile
     * so threads that never lock still see the assigned manager.
     */
    private static volatile MGDatabaseManager         mDatabaseManager   = null;
    private static volatile MGPurchaseContentsManager mContentsManager   = null;
    /**
     * The three snapshots stay null until rebuildCache runs; each getter that reads them falls
     * back to a direct database query while its snapshot is null.
     */
    private static volatile List<String>              mIsFinishReadingList;
    private static volatile List<String>              mHasBookmarkCidList;
    /**
     * Maps a content ID to the date the book was last opened, as loaded by rebuildCache.
     */
    private static volatile Map<String, Date>         mLastOpenDateMap;

    /**
     * 本の情報のキャッシュ
     */
    private static final Map<String, ShelfBookInfo> mContentsCache
                                        = new ConcurrentHashMap<String, ShelfBookInfo>();

    /**
     * 本棚Dbの読み書きをブロックするオブジェクト
     */
    private final static ReentrantReadWriteLock mReadWriteLock
                                        = new ReentrantReadWriteLock();

    /**
     * 本棚Dbの書き込みをブロックするためのロック
     */
    private final static ReentrantReadWriteLock.ReadLock mReadLock = mReadWriteLock.readLock();

    /**
     * 本棚Dbの読み込みをブロックするためのロック
     */
    private final static ReentrantReadWriteLock.WriteLock mWriteLock = mReadWriteLock.writeLock();

    /**
     * 本棚Dbの変化を通知するオブジェクト
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    /**
     * コンストラクタ<br>
     * アプリクラスからインスタンス作成のために呼び出す
     * @param mgDBMgr MGDatabaseManagerインスタンス
     * @param mgCmgr MGPurchaseContentsManagerインスタンス
     */
    public MagazineDB(MGDatabaseManager mgDBMgr, MGPurchaseContentsManager mgCmgr) {
        // The managers are assigned before the instance is published and before the preset shelf
        // is generated, because generatePresetMagazineshelf reads the static field.
        mDatabaseManager = mgDBMgr;
        mContentsManager = mgCmgr;
        synchronized (MagazineDB.class) {
            // Synchronizes on the class object, the same monitor the static synchronized
            // getInstance uses, so getInstance sees either no instance or this one.
            mInstance = this;
        }

        // 通常棚情報生成．アプリ起動直後に一度のみ
        generatePresetMagazineshelf(mDatabaseManager);
    }

    /**
     * コンストラクタ<br>
     * MagazineDBクラスはシングルトンです<br>
     * privateコンストラクタ
     */
    private MagazineDB() {
    }

    /** 単一インスタンスの入手 */
    public synchronized static MagazineDB getInstance() {
        // Once any instance exists, whether made by the public or the private constructor, every
        // later caller gets that same object.
        if (mInstance != null) {
            return mInstance;
        }
        // The private constructor sets no fields, so the static managers must already be set.
        // An instance made with the public constructor is returned above, so its observers are
        // shared with every caller of getInstance.
        mInstance = new MagazineDB();

        // データが初期化されていなければ、初期化する
        ArrayList<Magazineshelf> bookShelfList = mInstance.loadMagazineshelfList();
        // A null or empty shelf list triggers the preset insert. This runs outside the write lock,
        // unlike the same step in resetBookshelf.
        if (bookShelfList == null || bookShelfList.isEmpty()) {
            generatePresetMagazineshelf(mDatabaseManager);
        }

        return mInstance;
    }

    /** デバッグ用 全書籍、本棚、ブックマーク削除。カテゴリを初期化する（通常、プリセット本棚１つ生成） */
    public void resetBookshelf() {
        // The whole reset runs under one write lock, so readers never see bookmarks gone but
        // shelves not yet rebuilt. The preset shelf is generated after the contents list is
        // cleared, and the caches are then rebuilt.
        mWriteLock.lock();
        try {
            mDatabaseManager.deleteAllBookmarkInfo();
            mDatabaseManager.deleteAllResumePage();
            mContentsManager.resetContentsList(true);
            generatePresetMagazineshelf(mDatabaseManager);
            // Clearing the ShelfBookInfo cache drops titles, dates and other details loaded before
            // the reset. rebuildCache can lock the write lock again here because a thread that
            // already holds it may reenter.
            mContentsCache.clear();
            rebuildCache();
        } finally {
            mWriteLock.unlock();
        }
        // Observers are called after the lock is released, so callbacks that read shelves on other
        // threads are not blocked behind this reset.
        notifyChanged();
    }

    /**
     * Takes no lock of its own. Only resetBookshelf calls it while holding the write lock.
     */
    private static void generatePresetMagazineshelf(MGDatabaseManager mgDBMgr) {
        mgDBMgr.insertMagazineShelf();
    }

    /**
     * cidList is final so the anonymous runner can append to it. The runner ignores the list it
     * receives and copies the shelf's content IDs from the database while holding the write lock.
     */
    ArrayList<String> getCIDListWithRemovingClosedContents(
                    final Magazineshelf bookshelf) {

        final ArrayList<String> cidList = new ArrayList<String>();
        MGContentsManager.ContentsListOperationRunner runner =
                new MGContentsManager.ContentsListOperationRunner() {
            public int run(List<MGOnlineContentsListItem> list) {
                mWriteLock.lock();
                try {
                    // Database order is kept as it is; no content is filtered out at this step.
                    cidList.addAll(mDatabaseManager.getContentIDListForMagazine(bookshelf.getUUID()));
                } finally {
                    mWriteLock.unlock();
                }
                return 0;
            }
        };
        // The content IDs reach cidList only through the runner, inside the contents manager's
        // read operation.
        mContentsManager.doReadItemOperationFromOnlineContentsList(runner);

        return cidList;
    }

    /**
     * DBにマガジンライブラリのデータを書き込む
     * @param mContentList
     */
    public void storeMagazineContentList(ArrayList<MGOnlineContentsListItemForDBStore> mContentList) {
        
        // Writes straight through the database manager with no lock held and no observer
        // notification.
        mDatabaseManager.setMagazineContentsListItemToContentsListTable(mContentList);
    }

    /**
     * 本棚の表示順とは別の、雑誌本のCID表示順を取得する
     * @param bookshelf
     * @return
     */
    ArrayList<String> getCIDListForMagazine(
                    final Magazineshelf bookshelf) {
    	
        // Same steps as getCIDListWithRemovingClosedContents, but under the read lock, so several
        // readers can run at once.
        final ArrayList<String> cidList = new ArrayList<String>();
        MGContentsManager.ContentsListOperationRunner runner =
                new MGContentsManager.ContentsListOperationRunner() {
            public int run(List<MGOnlineContentsListItem> list) {
            	mReadLock.lock();
                try {
                    cidList.addAll(mDatabaseManager.getContentIDListForMagazine(bookshelf.getUUID()));
                } finally {
                	mReadLock.unlock();
                }
                return 0;
            }
        };
        mContentsManager.doReadItemOperationFromOnlineContentsList(runner);
        
        return cidList;
    }

    /**
     * Both the changed mark and the new ID list are written under one write lock, so no reader
     * sees one without the other.
     */
    void storeCIDList(Magazineshelf bookshelf, ArrayList<String> cidList) {
        mWriteLock.lock();
        try {
            mDatabaseManager.setBookshelfChanged(bookshelf.getUUID());
            mDatabaseManager.setContentIDListSafe(bookshelf.getUUID(), cidList);

        } finally {
            mWriteLock.unlock();
        }
        // Observers are notified only after the write lock is released.
        notifyChanged();
    }

    // TODO 仕様にない場合は消す
    /**
     * storeBookInfoList:本棚表示順ソートコードを持つShelfBookInfoのList
     * @param bookshelf
     * @param bookInfoList
     */
    public void storeBookInfoList(Magazineshelf bookshelf, ArrayList<ShelfBookInfo> bookInfoList){
    	
        // The order of bookInfoList becomes the stored order, one ID per entry. For example,
        // entries with IDs b, a, c are stored as [b, a, c], and an empty list stores an empty
        // order.
        mWriteLock.lock();
        try {
        	ArrayList<String> cidList = new ArrayList<String>();
        	for (ShelfBookInfo info : bookInfoList) {
        		cidList.add(info.getID());
        	}
            mDatabaseManager.setContentIDListSafe(bookshelf.getUUID(), cidList);
         	
            // Here the changed mark is written after the ID list, the reverse of storeCIDList;
            // both happen inside the same write lock.
            mDatabaseManager.setBookshelfChanged(bookshelf.getUUID());
        } finally {
            mWriteLock.unlock();
        }
        notifyChanged();
    }

    // TODO 独自定義が必要ならば実装する
    /**
     * storeBookCIDList:本棚表示順ソートコードを持つCIDのList
     * @param bookshelf
     * @param cidList
     */
    public void storeBookCIDList(Magazineshelf bookshelf, ArrayList<String> cidList){
    	
        mWriteLock.lock();
        try {
            // Unlike storeCIDList, this does not mark the shelf as changed.
            mDatabaseManager.setContentIDListSafe(bookshelf.getUUID(), cidList);
	
        } finally {
            mWriteLock.unlock();
        }
        notifyChanged();
    }

    /**
     * A null from the database becomes an empty list, so the display sort never gets null.
     */
    public ArrayList<Magazineshelf> getMagazineshelfList() {
        ArrayList<Magazineshelf> bookShelfList = loadMagazineshelfList();
        if (bookShelfList == null) {
            bookShelfList = new ArrayList<Magazineshelf>();
        }

        return ShelfUtils.sortMagazineshelfListForDisplay(bookShelfList);
    }

    /**
     * Scans the raw database order, not display order, and returns the first MAGAZINE_SHELF it
     * finds, or null if there is none.
     */
    @Nullable Magazineshelf getMainShelf(){
        ArrayList<Magazineshelf> bookshelfList = loadMagazineshelfList();
        for (Magazineshelf magazineshelf : bookshelfList) {
            if(magazineshelf.getShelfType() == Magazineshelf.ShelfType.MAGAZINE_SHELF) {
                return magazineshelf;
            }
        }
        return null;
    }

    /**
     * Return the index of the MainShelf
     * @return Index of the MainShelf, 0 if MainShelf is absent. 
     */
    int getMainShelfIndex(){
        // The index is taken in display order from getMagazineshelfList, so it can differ from the
        // shelf's position in the database list. A result of 0 looks the same whether the main
        // shelf is first or missing.
        ArrayList<Magazineshelf> bookshelfList = getMagazineshelfList();
        for (int i = 0; i < bookshelfList.size(); ++i) {
            if(bookshelfList.get(i).getShelfType() == Magazineshelf.ShelfType.MAGAZINE_SHELF) {
                return i;
            }
        }
        return 0;
    }

    /** 雑誌本棚にシリーズ本棚はないため常に-1を返す */
    int getSeriesShelfIndex(){
    	return -1;
    }


    /**
     * The read lock is held only for the database call. The returned list is used after the lock
     * is released.
     */
    private ArrayList<Magazineshelf> loadMagazineshelfList() {
        mReadLock.lock();
        try {
            return mDatabaseManager.getMagazineshelfList();
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * Reorders the new list, removes the content-ID lists of shelves dropped from it, then stores
     * the shelves. For example, old [A, B, C] and new [A, C] delete B's ID list.
     * getMagazineshelfList takes the read lock while this thread holds the write lock, which
     * ReentrantReadWriteLock allows.
     */
    public boolean storeBookshelfList(ArrayList<Magazineshelf> bookshelfList, boolean removeSort) {
        mWriteLock.lock();
        boolean ret;
        try {
            ArrayList<Magazineshelf> list = sortMagazineshelfListForDB(bookshelfList);
            ArrayList<Magazineshelf> oldlist =  getMagazineshelfList();
            for (Magazineshelf oldShelf:oldlist){
                boolean found = false;
                for (Magazineshelf shelf:list){
                    if (shelf.getUUID().equals(oldShelf.getUUID())){
                        found = true;
                        break;
                    }
                }
                // Shelves are matched by UUID, not by object identity, so a changed copy of a kept
                // shelf keeps its content IDs.
                if (!found)
                    mDatabaseManager.deleteContentIDListSafeBy(oldShelf.getUUID());
            }
            ret = mDatabaseManager.setMagazineshelfListSafe(list, removeSort);
            
        } finally {
            mWriteLock.unlock();
        }
        notifyChanged();
        return ret;
    }

    /**
     * Builds the order ALL_SHELF, MAGAZINE_SHELF, then MY_SHELF and EACH_SERIES_SHELF entries in
     * input order. For example, [MY1, ALL, EACH1, MAG, MY2] becomes [ALL, MAG, MY1, MY2, EACH1].
     * If a type repeats, only the last ALL_SHELF or MAGAZINE_SHELF is kept, and types not in the
     * switch are left out.
     */
    private static ArrayList<Magazineshelf> sortMagazineshelfListForDB(ArrayList<Magazineshelf> bookshelfList) {
        /* 雑誌ライブラリshelfとシリーズshelf 各々がnullかもしれないことを考慮すること */
        Magazineshelf mainShelf = null;
        Magazineshelf seriesShelf = null;
        ArrayList<Magazineshelf> myShelfList = new ArrayList<Magazineshelf>();
        ArrayList<Magazineshelf> eachSeriesShelfList = new ArrayList<Magazineshelf>();
        for (Magazineshelf bookshelf:bookshelfList){
            switch (bookshelf.getShelfType()) {
                case ALL_SHELF:
                    mainShelf = bookshelf;
                    break;
                case MY_SHELF:
                    myShelfList.add(bookshelf);
                    break;
                case MAGAZINE_SHELF:
                	seriesShelf = bookshelf;
                    break;
                case EACH_SERIES_SHELF:
                	eachSeriesShelfList.add(bookshelf);
                    break;
            }
        }

        ArrayList<Magazineshelf> sortShelfList = new ArrayList<Magazineshelf>();
        if(mainShelf != null){
            sortShelfList.add(mainShelf);
        }
        if(seriesShelf != null){
            sortShelfList.add(seriesShelf);
        }
        sortShelfList.addAll(myShelfList);
        sortShelfList.addAll(eachSeriesShelfList);
        return sortShelfList;
    }

    /**
     * The index counts shelves in display order. An empty list gives null, and an index past the
     * end throws IndexOutOfBoundsException.
     */
    Magazineshelf loadBookshelf(int index){

        mReadLock.lock();
        try {
            ArrayList<Magazineshelf> bookshelfList = getMagazineshelfList();

            if(bookshelfList.isEmpty())
                return null;

            return bookshelfList.get(index);

        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * After one shelf is saved, the whole list is read again, reordered and stored through
     * storeBookshelfList, reentering the write lock. Observers are therefore notified twice: once
     * inside that call and once here.
     */
    boolean storeBookshelf(Magazineshelf bookshelf) {
        mWriteLock.lock();
        boolean ret;
        try {
        	mDatabaseManager.setBookshelfChanged(bookshelf.getUUID());
        	ret = mDatabaseManager.setMagazineshelfSafe(bookshelf);
            if (ret) {
                ArrayList<Magazineshelf> bookshelfList = getMagazineshelfList();
                bookshelfList = sortMagazineshelfListForDB(bookshelfList);
                storeBookshelfList(bookshelfList, false);
            }
        } finally {
            mWriteLock.unlock();
        }
        notifyChanged();
        return ret;
    }

    /**
     * The shelf is removed from the caller's own list, matched by equals. storeBookshelfList then
     * deletes the removed shelf's content IDs because its UUID is no longer in the list.
     */
    boolean removeBookshelf(ArrayList<Magazineshelf> bookShelfList,
                            Magazineshelf bookShelf) {
        mWriteLock.lock();
        boolean ret;
        try {
            bookShelfList.remove(bookShelf);
            mDatabaseManager.setBookshelfChanged(bookShelf.getUUID());
            ret = storeBookshelfList(bookShelfList, false);
        } finally {
            mWriteLock.unlock();
        }
        // This is the second notification; storeBookshelfList already notified once.
        notifyChanged();
        return ret;
    }

    /**
     * All three snapshots are replaced under one write lock, so a getter holding the read lock
     * never mixes old and new data.
     */
    void rebuildCache(){
        mWriteLock.lock();
        try {
            mIsFinishReadingList = mDatabaseManager.getFinishedReadingCidList();
            mHasBookmarkCidList  = mDatabaseManager.getBookMarkPageCidListSafe();
            mLastOpenDateMap     = mDatabaseManager.getLastOpenDateMap();
        } finally {
            mWriteLock.unlock();
        }
    }


    //--------------------------- 以下の書籍情報を取得で使用されているlockを
    // Bookshelf　rebildCacheメソッドでロック使用している。
    // キャッシュ再作成中はロックでまい、ブロックしている

    /**
     * MGContentsManagerから書籍情報を取得する
     * @param cid 書籍ID
     * @return MGOnlineContentsListItem 書籍情報
     */
    static MGOnlineContentsListItem getOnlineContentsListItem(String cid){
        // A pure pass-through to the static lookup, so every lazy getter below reads the same
        // online contents list.
        return MGContentsManager.getContentsListItemByContentID(cid);
    }

    /**
     * 書籍情報を書き込んだShelfBookInfoを返す<br>
     * このメソッド内でのみこのインスタンスの使用を許す
     * @param cid Contents ID
     * @return 返されるShelfBookInfoはcidに対してキャッシュされたShelfBookInfo
     * (存在しない場合は作成する)
     */
    static ShelfBookInfo getBookInfoCache(@NonNull String cid) {

        // New entries use null for objects and -1 for numbers to mean "not loaded yet". Each
        // getter checks for that marker and fills the field on first use. The entry is put into
        // the shared map at once, so later calls for the same ID reuse it.
        ShelfBookInfo info = null;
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
            // TODO インフォの情報を残していくこと(repairMainShelfContents()にしたがって)
            // その際、このメソッド内だけでインスタンスの使用を許すよ
            mContentsCache.put(cid, info);
        }
        return info;
    }

    /**
     * このメソッドはメインスレッド以外で呼ぶこと
     * @param cid Contents ID
     * @return 書籍の名前
     */
    public static String getTitle(@NonNull String cid) {

        // When the contents list has no item for cid, nothing is cached and null is returned, so
        // the next call looks it up again.
        ShelfBookInfo info = getBookInfoCache(cid);
        String title = info.getTitle();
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
     * 書籍のカテゴリを取得
     * @param cid Contents ID
     * @return 書籍のカテゴリ
     * <dl>
     * <dt>縦書き小説 NOVEL
     * <dt>マンガ COMMIC
     * <dt>壁紙 WALLPAPER
     * </dl>
     */
    public static BookInfo.Category getCategory(@NonNull String cid) {

        ShelfBookInfo info = getBookInfoCache(cid);
        BookInfo.Category category = info.getCategory();
        if (category == null) {
            MGOnlineContentsListItem item = getOnlineContentsListItem(cid);
            if (item != null) {
                // bunko and novel map to NOVEL; comic, magazine and none map to COMMIC; wallpaper
                // maps to WALLPAPER; any other type falls back to NOVEL.
                switch (item.getContentsType()) {
                    case bunko:
                    case novel: category = BookInfo.Category.NOVEL; break;
                    case comic:
                    case magazine:
                    case none: category = BookInfo.Category.COMMIC; break;
                    case wallpaper: category = BookInfo.Category.WALLPAPER; break;
                    default:
                        // TODO 雑誌対応の実装では何とかしてください
                        category = BookInfo.Category.NOVEL; break;
                }
                info.setCategory(category);
            }
        }
        return category;
    }

    /**
     * ユーザが最後に書籍を開いた日付を取得する。
     * @param cid Contents ID
     * @return ユーザが最後に書籍を開いた日付がある場合はその日付, ない場合は null
     * @post このインスタンスを破壊的に書き換えないこと。
     */
    static Date getLastOpenDate(String cid) {

        mReadLock.lock();
        try {
            // Once the snapshot exists, a cid missing from it returns null without asking the
            // database. The database is queried only while the whole map is null.
            if (mLastOpenDateMap != null)
                return mLastOpenDateMap.get(cid);
 
            Log.w("PUBLIS", "BookshelfDB#getLastOpenDate: last open date cache is null.");
            return mDatabaseManager.getLastOpenDate(cid);
        } finally {
            mReadLock.unlock();
        }
    }

    @NonNull
    List<String> getSortedCidList(){
        // 雑誌dbが本表示順を記憶しているわけではないので、メインの本棚を渡すことで代用
        Magazineshelf magazineshelf = getMainShelf();
        // With no main shelf, the empty UUID is passed on as it is.
        String uuid = "";
        if (magazineshelf != null) {
            uuid = magazineshelf.getUUID();
        }

        return mDatabaseManager.getSortedCidList(uuid);
    }

    /**
     * 書籍に該当するアカウントの購入日付を取得する
     * @param cid Contents ID
     * @return 購入日付
     */
    static Date getPurchaseDate(String cid) {

        ShelfBookInfo info = getBookInfoCache(cid);
        Date date = info.getPurchaseDate();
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
     * 書籍に該当するアカウントのダウンロード日付を取得する
     * @param cid Contents ID
     * @return ダウンロード日付
     */
    static Date getDownloadDate(@NonNull String cid) {
        ShelfBookInfo info = getBookInfoCache(cid);
        Date date = info.getDownloadDate();

        // A null date or the epoch, new Date(0), counts as missing and is read again from the main
        // shelf's add date. A null from the database is stored too, so the next call queries
        // again.
        if (date == null || date.compareTo(new Date(0)) == 0) {
            mReadLock.lock();
            try {
                // The read lock guards only the database read. The cache entry is updated after
                // the lock is released.
                date = mDatabaseManager.getMainShelfAddDate(cid);
            } finally {
                mReadLock.unlock();
            }
            info.setDownloadDate(date);
        }
        return date;
    }

    /**
     * シリーズ情報を取得する
     * @param cid Contents ID
     * @return シリーズ情報(string)
     */
    static String getSeries(@NonNull String cid) {

        ShelfBookInfo info = getBookInfoCache(cid);
        String series = info.getSeries();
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
     * シリーズ本棚名の略名を取得する
     * @param cid Contents ID
     * @return シリーズ本棚の略名
     */
    static String getSeriesShelfTitleShort(@NonNull String cid) {

        ShelfBookInfo info = getBookInfoCache(cid);
        String title = info.getSeriesShelfTitleShort();
        if (title == null) {
            // If the helper returns null, the field stays null and the title is computed again on
            // the next call.
            title = ShelfUtils.getSeriesShelfTitleShort(cid);
            info.setSeriesShelfTitleShort(title);
        }
        return title;
    }

    /**
     * シリーズ本棚名を取得する
     * @param cid Contents ID
     * @return シリーズ本棚の名前
     */
    static String getSeriesShelfTitle(@NonNull String cid) {
        ShelfBookInfo info = getBookInfoCache(cid);
        String title = info.getSeriesShelfTitle();
        if (title == null) {
            title = ShelfUtils.getSeriesShelfTitle(cid);
            info.setSeriesShelfTitle(title);
        }
        return title;
    }

    /**
     * シリーズ巻順を取得する
     * @param cid Contents ID
     * @return シリーズ巻順
     */
    static int getSeriesSortCode(@NonNull String cid) {
        ShelfBookInfo info = getBookInfoCache(cid);
        int sortCode = info.getSeriesSortCode();
        // -1 means not loaded. The first SERIAL tag group with at least one info entry supplies
        // the sort code from that first entry. If none qualifies, -1 is stored, so the search
        // repeats on every call.
        if (sortCode == -1) {
            MGOnlineContentsListItem item = getOnlineContentsListItem(cid);
            if (item != null && item.mTagGroup != null && item.mTagGroup.length != 0) {
                for(MGOnlineContentsListItem.TagGroup tagGroup : item.mTagGroup){
                    if (tagGroup.mTagGroupType == SLIM_CONFIG.TagGroupType.SERIAL && tagGroup.mTagGroupInfo != null
                            && tagGroup.mTagGroupInfo.length != 0){
                        sortCode = tagGroup.mTagGroupInfo[0].mSortCode; // TODO 配列の数は一個のみのはず
                        break;
                    }
                }
            }
            info.setSeriesSortCode(sortCode);
        }
        return sortCode;
    }

    /**
     * ユーザが既読済みの書籍か否かを返す
     * @param cid Contents ID
     * @return ユーザが既読済みの場合は true, 未読の場合は false
     * @post このインスタンスを破壊的に書き換えないこと。
     */
    public static boolean isFinishReading(@NonNull String cid) {
        mReadLock.lock();
        try {
            // When the snapshot exists, membership in it decides the answer; otherwise the
            // database answers for this one ID.
            if (mIsFinishReadingList != null)
                return mIsFinishReadingList.contains(cid);

            Log.w("PUBLIS", "BookshelfDB#isFinishReading: mIsFinishReadingList is null.");
            return mDatabaseManager.isFinishReading(cid);
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * ブックマークの有無を返す
     * @param cid Contents ID
     * @return ブックマークがある場合は true, ない場合は false
     */
    static boolean hasBookmark(@NonNull String cid) {

        mReadLock.lock();
        try {
            if (mHasBookmarkCidList != null)
                return mHasBookmarkCidList.contains(cid);

            Log.w("PUBLIS", "BookshelfDB#hasBookmark: mHasBookmarkCidList is null.");
            // The fallback loads the bookmark pages for cid into a fresh list; the book counts as
            // bookmarked if that list has any entry.
            ArrayList<BookMarkListItem> bookmarkList = new ArrayList<BookMarkListItem>();
            mDatabaseManager.getBookMarkPageSafe(bookmarkList, cid);
            return !bookmarkList.isEmpty();
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * 書籍の著者情報を取得する
     * @param cid Contents ID
     * @return 著者の情報(string)
     */
    public static String getAuthor(@NonNull String cid) {
        ShelfBookInfo info = getBookInfoCache(cid);
        String author = info.getAuthor();
        if (author == null) {
            MGOnlineContentsListItem item = getOnlineContentsListItem(cid);
            if (item != null) {
                author = item.getAuthor();
                info.setAuthor(author);
            }
        }
        return author;
    }

    /**
     * 書籍の説明文を取得する
     * @param cid Contents ID
     * @return 書籍の説明情報(String)
     */
    public static String getDescription(@NonNull String cid) {
        ShelfBookInfo info = getBookInfoCache(cid);
        String description = info.getExplanation();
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
     * 書籍の価格を取得する
     * @param cid Contents ID
     * @return 書籍の価格
     */
    public static int getPrice(@NonNull String cid) {
        ShelfBookInfo info = getBookInfoCache(cid);
        int price = info.getPrice();
        if (price == -1) {
            MGOnlineContentsListItem item = getOnlineContentsListItem(cid);
            if (item != null) {
                // The price string is split on runs of '$' and the first piece is parsed. For
                // example, "500$" gives ["500"], so 500. A string made only of '$', such as "$$",
                // splits to an empty array, so the price becomes 0.
                String[] tmp_price = item.getPrice().split("[$]+");
                if (tmp_price.length != 0) {
                    price = Integer.valueOf(tmp_price[0]);
                } else {
                    price = 0;
                }
                // The parsed value, including 0, is cached, so the string is parsed only once per
                // cid unless the result was -1.
                info.setPrice(price);
            }
        }
        return price;
    }

    // -----　DataSetObservable -----

    private void notifyChanged() {
        // Calls onChanged on every registered observer, on the thread that made the change.
        mDataSetObservable.notifyChanged();
    }

    /**
     * Android's Observable throws if the observer is null or already registered.
     */
    public void addObserver(DataSetObserver ob) {
        mDataSetObservable.registerObserver(ob);
    }

    /**
     * Android's Observable throws if the observer is null or was never registered.
     */
    public void deleteObserver(DataSetObserver ob) {
        mDataSetObservable.unregisterObserver(ob);
    }

    /**
     * Writes under the write lock but notifies no observer, unlike the shelf-order writes.
     */
    void storeHiddenCIDList(Magazineshelf bookshelf, ArrayList<String> cidList) {
        mWriteLock.lock();
        try {
        	mDatabaseManager.setHiddenContentIDListSafe(bookshelf.getUUID(), cidList);
        } finally {
            mWriteLock.unlock();
        }
    }

    void clearHiddenCIDList() {
        mWriteLock.lock();
        try {
            // Clears hidden IDs for all shelves through the database manager, again with no
            // observer notification.
            mDatabaseManager.clearHiddenContentIDListSafe();
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Reads through the database manager without taking the read lock.
     */
    ArrayList<String> getHiddenCID() {
        return mDatabaseManager.getHiddenCID();
    }
}
