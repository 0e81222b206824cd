/*
 * Holds a book's metadata and reading state, saves it through Java serialization, and turns it
 * into a readable Book. After setManager supplies the content and file managers, getFullPath or
 * onResume resolves the content path once by file mode, decrypting protected content into a
 * temporary file when a content manager is present. createBook then opens that path with the
 * reader that matches the file mode. onPause deletes the temporary copy and clears the path, so
 * the next access resolves it again. Serialization writes fields in a fixed order that readObject
 * must mirror, and also stores a gzip rendering cache file per book id.
 */
package com.talbeza.android.ibunko;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.StaticConfig;
import com.talbeza.android.nfbookreader.aozora.BookAozora;
import com.talbeza.util.epub.OCFContainer;
import com.talbeza.util.epub.OCFZipContainer;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGNativeManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;
import com.selletor.ebook.reader.viewer.common.ContentCheckUtil;
import com.selletor.ebook.reader.viewer.ibunko.epub_fixedlayout.OCFPublisFileSystemContainer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.openintents.filemanager.util.FileUtils;

/** 書籍に関する属性を保持するクラス */
public class BookInfo implements Serializable {
    // コンテンツ状態：読む(しおり記録・復帰可)
    public static final int CONTENT_CONDITION_OK = 0;

    // コンテンツ状態：読む（次回しおり復帰不可)
    public static final int CONTENT_CONDITION_OK_BEFORE_RESUME = -1;

    // コンテンツ状態：読めない(マネージャ未設定)
    public static final int CONTENT_CONDITION_NO_SETMANAGER = -2;

    // コンテンツ状態：読めない(コンテンツ破損)
    public static final int CONTENT_CONDITION_BAD = -3;

    // コンテンツ状態：読めない(XL空き容量)
    public static final int CONTENT_CONDITION_EMPTY_SPACE = -4;

    // コンテンツ状態：読めない(コンテンツ未存在)
    public static final int CONTENT_CONDITION_NO_SUCH_FILE = -5;

    /** アイコンイメージの生成処理を行うインターフェース */
    public static interface BookInfoIconRenderer {
        /**
         * Consulted by getIcon only when no bitmap has been set; the result is returned to the
         * caller but not stored in mIcon, so each getIcon call asks the renderer again.
         */
        public Bitmap getIcon(BookInfo bookInfo);
    }

    /** 関連サブクラス */
    public static enum FileMode {
        /**
         * determineFileMode produces only PDF, HTML, TEXT, EPUB, IMG and UNKNOWN; the other modes
         * must be set explicitly through the constructor or setFileMode.
         */
        FILEMODE_AOZORA, //青空文庫
        FILEMODE_TEXT,
        FILEMODE_IMG,
        FILEMODE_PDF,
        FILEMODE_EPUB, //EPUB(リフロー)
        FILEMODE_EPUB_FIXEDLAYOUT, //EPUB(FIXEDLAYOUT)
        FILEMODE_EPUB_EACH_ENC, // EPUB各ファイル暗号化
        FILEMODE_EPUB_OMF, //OMF(リフロー+FIXEDLAYOUT)
        FILEMODE_HTML,
        FILEMODE_MG,
        FILEMODE_MOJIMONO,
        FILEMODE_WALLPAPER,
        FILEMODE_MUSIC,
        FILEMODE_VIDEO,
        FILEMODE_XMDF,
        FILEMODE_UNKNOWN, //不明
    }

    /**
     * Held in mPageLayout and exposed through getLayoutRotate; this class stores it without
     * interpreting it.
     */
    public static enum PageLayout {
        AUTO,
        ODD,
        EVEN
    }

    /**
     * AUTO is accepted by the constructor but never kept there: it becomes TO_LEFT for PDF and
     * TO_RIGHT for every other mode; setPageDirection stores AUTO as given.
     */
    public static enum PageDirection {
        TO_RIGHT,
        TO_LEFT,
        AUTO
    }

    /**
     * Stored in mCategory and serialized by name like the other enums, so reordering constants
     * does not affect saved data but renaming one does.
     */
    public static enum Category {
        /** 漫画 */
        COMMIC,
        /** 小説 */
        NOVEL,
        /** 壁紙 */
        WALLPAPER,
        /** 動画 */
        VIDEO,
        /** 音楽 */
        MUSIC
    }

    /** 内部実装 */
    private static final long serialVersionUID = 6980451698391581624L;

    /**
     * Directory holding one gzip-compressed UTF-8 file per book, named by mId, used by
     * readRenderingCache and writeRenderingCache.
     */
    private static final String BASE_RENDERINFO_PATH = StaticConfig.DATA_DIR + "RenderInfoEPUB";

    private transient boolean        mRequestWrite = false;

    // シリアライズする情報
    private          String          mId;
    private          String          mTitle;
    private          String          mAuthor;
    private          String          mPublisher;
    private          String          mFileName;      // ブックデータファイルパス
    private          int             mTotalPages;    // >0:表示ページ数、0:不明
    private          int             mCurrentPageIndex;
    /**
     * Opaque position marker saved with the book; readObject tolerates it being absent or
     * unreadable and then leaves it null.
     */
    private          Serializable    mCurrentPageReference;
    private          int             mCurrentCoverIndex;
    private          FileMode        mFileMode;
    private          PageLayout      mPageLayout;
    private          PageDirection   mPageDirection;
    private          Boolean         mFirstPageSpread;
    /**
     * When true, mCusConfig is neither written nor read during serialization, and it comes back as
     * null after deserialization.
     */
    private          Boolean         mCustomSetting;
    private          boolean         mIconHasText;
    private          String          mTitleFurigana;
    private          int             mAuthorId;
    private          String          mAuthorFurigana;
    private          String          mDate;
    private          int             mBookSize;
    private          boolean         mBookMarkEnd;
    private          String          mZip2;
    /**
     * Transient, so bookmarks are never serialized; readObject replaces it with an empty list
     * rather than leaving it null.
     */
    private transient ArrayList<BookMarkListItem> mBookMarkList;
    /**
     * Created fresh by the full constructor; it is null after the no-argument constructor, or
     * after deserializing a book whose mCustomSetting was true.
     */
    private          CustomConfig    mCusConfig;
    private          String          mExplanation;
    private          Date            mPurchaseDate;
    private          Date            mLastOpenDate;
    private          int             mPrice;
    private          Category        mCategory;
    private          boolean         mReaded;
    private          String          mIconName;
    private          Date            mDownloadDate;
    private          String          mSeries;
    private          int             mVolume;
    private          int             mSortCode;
    private          int             mSeriesSortCode;
    private          String          mPublisher2;
    private          String          mMagazine;
    private          String          mBookSize2;
    private          boolean         mSupportReadingAloud;
    private          String          mStoreUrl;

    /**
     * Three states matter: null means not yet resolved, an empty string means resolution ran and
     * produced nothing (no retry happens), and any other value is the path handed to the reader.
     */
    private          String          mFullPath;
    private          String          mPreviewId;
    private          boolean         mIsLookInside;

    private transient OCFContainer   mContainer; // EPUBを読んでいる場合にセットされるコンテナ
    /**
     * Set to -1 by the full constructor; being transient, it is 0 after deserialization or after
     * the no-argument constructor.
     */
    private transient int            mIndex;     // インデックス
    /**
     * These three are transient and volatile, so setManager and setDeviceId must be called again
     * after deserialization; a null content manager marks a local file that is read in place
     * without decryption.
     */
    private transient volatile MGPurchaseContentsManager mContentManager;
    private transient volatile MGFileManager  mFileManager;
    private transient volatile String         mDeviceId;

    /**
     * Not serialized; after deserialization getIcon returns null, because the renderer is also
     * transient, until setIcon is called.
     */
    private transient Bitmap         mIcon;
    private transient BookInfoIconRenderer mBookInfoIconRenderer = null;
    /**
     * Loaded lazily from the per-id file by getRenderingCache and written back to that file
     * whenever the object is serialized.
     */
    private transient String         mRenderingCache;  // EPUB

    /**
     * Leaves most fields at their Java defaults: mCusConfig, mPageDirection and mFileMode are
     * null, and mIndex is 0 rather than the -1 that the full constructor sets.
     */
    public BookInfo() {
        mBookMarkList    = new ArrayList<BookMarkListItem>();
        mCustomSetting   = false;
    }

    /** コンストラクタ */
    public BookInfo( final String             id
                   , final String             title
                   , final String             author
                   , final String             publisher
                   , final String             fileName
                   , final int                totalPages
                   , final int                currentPageIndex
                   , final Bitmap             icon
                   , final Boolean            firstPageSpread
                   , final PageLayout         pageLayout
                   , final FileMode           fileMode
                   , final PageDirection      pageDirection
                   , final String             titleFurigana
                   , final Date               purchaseDate
                   , final Date               lastOpenDate
                   , final int                price
                   , final Category           category
                   , final String             explanation
                   , final boolean            readed
                   , final ArrayList<BookMarkListItem> bookMarkList
                   , final String             iconName
                   , final BookInfoIconRenderer render
                   , final Date               downloadDate
                   , final String             series
                   , final int                volume
                   , final int                sortCode
                   , final int                seriesSortCode
                   , final String             publisher2
                   , final String             magazine
                   , final String             booksize
                   , final boolean            supportReadingAloud
                   , final String             storeUrl
    ) {
        mId      = id;
        mTitle   = title;
        mAuthor  = author;
        mPublisher = publisher;
        mFileName = fileName;
        mTotalPages = totalPages;
        mCurrentPageIndex = currentPageIndex;
        mIcon     = icon;
        mFirstPageSpread = firstPageSpread;
        mPageLayout  = pageLayout;
        mFileMode = fileMode;
        // Resolves AUTO here so stored objects always carry a concrete direction; for example, a
        // PDF built with AUTO reads back TO_LEFT from getPageDirection.
        if (pageDirection == PageDirection.AUTO) {
            if (mFileMode == FileMode.FILEMODE_PDF){
                mPageDirection = PageDirection.TO_LEFT;
            }else{
                mPageDirection = PageDirection.TO_RIGHT;
            }
        } else {
            mPageDirection = pageDirection;
        }
        mIconHasText      = false;
        mCustomSetting    = false;
        mTitleFurigana    = titleFurigana;
        mBookMarkEnd      = false;
        mCurrentCoverIndex = 2;
        mFullPath         = null;
        mPrice            = price;
        mPurchaseDate     = purchaseDate;
        mLastOpenDate     = lastOpenDate;
        mCategory         = category;
        mExplanation      = explanation;
        mReaded           = readed;
        // A null bookmark list is replaced by an empty one; a non-null list is stored by
        // reference, not copied.
        mBookMarkList     = bookMarkList == null ? new ArrayList<BookMarkListItem>() : bookMarkList;
        mCusConfig        = new CustomConfig();
        mIconName         = iconName;
        mBookInfoIconRenderer = render;
        // -1 marks a book that has not yet been given a list position through setIndex.
        mIndex            = -1;
        mIsLookInside     = false;
        mPreviewId        = "";
        mDownloadDate     = downloadDate;
        mSeries           = series;
        mVolume           = volume;
        mSortCode         = sortCode;
        mSeriesSortCode   = seriesSortCode;
        mPublisher2       = publisher2;
        mMagazine         = magazine;
        mBookSize2        = booksize;
        mSupportReadingAloud = supportReadingAloud;
        mStoreUrl         = storeUrl;
        deleteZipFile();
    }

    /**
     * Copies only what the full constructor accepts; mCusConfig is replaced by a new CustomConfig,
     * mFullPath and mCurrentPageReference start null, and fields such as mZip2, mAuthorId and
     * mAuthorFurigana are not carried over. The bookmark list object is shared with the source,
     * and the icon passed is whatever b.getIcon() returns, which may come from its renderer.
     */
    public BookInfo( final BookInfo b ) {
        this( b.mId, b.getTitle(), b.getAuthor(), b.getPublisher(), b.getFileName(), b.getTotalPages(),
                b.getCurrentPageIndex(), b.getIcon(), b.getFirstPageSpread(),
                b.getLayoutRotate(), b.getFileMode(), b.getPageDirection(), b.getTitleFurigana(),
                b.getPurchaseDate(), b.getLastOpenDate(), b.getPrice(), b.getCategory(),
                b.getExplanation(), b.getReaded(), b.getBookMarkList(), b.getIconName(),
                b.getBookInfoIconRenderer(), b.getDownloadDate(), b.getSeries(), b.getVolume(),
                b.getSortCode(), b.getSeriesSortCode(), b.getPublisher2(), b.getMagazine(),
                b.getBooksize2(), b.isSupportReadingAloud(), b.getStoreUrl() );
    }

    /**
     * After the default field data, each field is written again as a separate object in a fixed
     * order; primitives are boxed, so readObject must read them back in exactly this order with
     * matching casts, and any new field must be appended at the end on both sides.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(mTitle);
        out.writeObject(mAuthor);
        out.writeObject(mFileName);
        out.writeObject(mFullPath);
        out.writeObject(mTotalPages);
        out.writeObject(mCurrentPageIndex);
        out.writeObject(mCurrentCoverIndex);
        out.writeObject(mIconHasText);
        out.writeObject(mFirstPageSpread);
        out.writeObject(mPageLayout);
        out.writeObject(mFileMode);
        out.writeObject(mPageDirection);
        out.writeObject(mCustomSetting);
        out.writeObject(mId);
        out.writeObject(mAuthorId);
        out.writeObject(mTitleFurigana);
        out.writeObject(mAuthorFurigana);
        out.writeObject(mDate);
        out.writeObject(mBookSize);
        out.writeObject(mBookMarkEnd);
        out.writeObject(mZip2);
        // The same condition guards the read in readObject; writing mCusConfig unconditionally
        // here would shift every following field by one object on read.
        if (!mCustomSetting){
            out.writeObject(mCusConfig);
        }
        // Written between mCusConfig and mExplanation; readObject reads this slot inside its own
        // try block so a missing or unreadable reference does not abort the rest.
        out.writeObject(mCurrentPageReference);
        out.writeObject(mExplanation);
        out.writeObject(mPurchaseDate);
        out.writeObject(mLastOpenDate);
        out.writeObject(mCategory);
        out.writeObject(mIconName);
        out.writeObject(mPreviewId);
        out.writeObject(mDownloadDate);
        out.writeObject(mSeries);
        out.writeObject(mVolume);
        out.writeObject(mSortCode);
        out.writeObject(mSeriesSortCode);
        out.writeObject(mPublisher);
        out.writeObject(mPublisher2);
        out.writeObject(mMagazine);
        out.writeObject(mBookSize2);
        out.writeObject(mSupportReadingAloud);
        out.writeObject(mStoreUrl);

        // Serializing a book also writes its rendering cache to disk as a side effect; when the
        // cache was never loaded or set, nothing is written.
        writeRenderingCache();
    }

    /**
     * Mirrors writeObject field for field; the casts to Integer and Boolean unbox, so each such
     * slot must hold a non-null value of that type.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mTitle = (String)in.readObject();
        mAuthor = (String)in.readObject();
        mFileName = (String)in.readObject();
        mFullPath = (String)in.readObject();
        mTotalPages = (Integer)in.readObject();
        mCurrentPageIndex = (Integer)in.readObject();
        mCurrentCoverIndex = (Integer)in.readObject();
        mIconHasText = (Boolean)in.readObject();
        mFirstPageSpread = (Boolean)in.readObject();
        mPageLayout = (PageLayout)in.readObject();
        mFileMode = (FileMode)in.readObject();
        mPageDirection = (PageDirection)in.readObject();
        mCustomSetting = (Boolean)in.readObject();
        mId      = (String)in.readObject();
        mAuthorId        = (Integer)in.readObject();
        mTitleFurigana   = (String)in.readObject();
        mAuthorFurigana  = (String)in.readObject();
        mDate            = (String)in.readObject();
        mBookSize        = (Integer)in.readObject();
        mBookMarkEnd     = (Boolean)in.readObject();
        // The transient list is recreated here because defaultReadObject leaves transient fields
        // null.
        mBookMarkList    = new ArrayList<BookMarkListItem>();
        mZip2            = (String)in.readObject();
        // Depends on mCustomSetting having just been read; when it is true, no config object was
        // written, so none is consumed and the field is set to null.
        if (!mCustomSetting) {
            mCusConfig       = (CustomConfig)in.readObject();
        } else {
            mCusConfig = null;
        }
        // Any exception while reading this slot is swallowed and a non-Serializable result
        // (including null) leaves the reference null, so this one slot may fail without stopping
        // the rest of the read.
        Object referenceCandidate = null;
        try {
            referenceCandidate = in.readObject();
        } catch (Exception streamEndExceptionMayBeThrown) {}
        if (referenceCandidate instanceof Serializable) {
            mCurrentPageReference = (Serializable)referenceCandidate;
        }
        mExplanation     = (String)in.readObject();
        mPurchaseDate    = (Date)in.readObject();
        mLastOpenDate    = (Date)in.readObject();
        mCategory        = (Category)in.readObject();
        mIconName        = (String)in.readObject();
        mPreviewId       = (String)in.readObject();
        mDownloadDate    = (Date)in.readObject();
        mSeries          = (String)in.readObject();
        mVolume          = (Integer)in.readObject();
        mSortCode        = (Integer)in.readObject();
        mSeriesSortCode  = (Integer)in.readObject();
        // These six trailing fields are optional: when the stream ends before them,
        // OptionalDataException is logged and the fields not yet read keep whatever
        // defaultReadObject gave them.
        try {
            mPublisher   = (String)in.readObject();
            mPublisher2  = (String)in.readObject();
            mMagazine    = (String)in.readObject();
            mBookSize2   = (String)in.readObject();
            mSupportReadingAloud = (Boolean)in.readObject();
            mStoreUrl    = (String)in.readObject();
        } catch (OptionalDataException e) {
            // 以下の項目を持たない既存データに対応する為
            Log.w("PUBLIS", e.toString());
        }
    }

    /** 一時ファイルを削除し、フルパスをnullにする処理 */
    public synchronized void onPause() {
        // The temporary file path is derived from mId and mFileMode, so it is removed before
        // mFullPath is cleared; the next getFullPath or onResume resolves the path again,
        // decrypting once more where needed.
        deleteZipFile();
        mFullPath = null;
    }

    /** フルパスをセットする処理 */
    public synchronized void onResume() {
        // The path is resolved only when a file manager is set and a file exists for mId (for a
        // local file, opened without a content manager, the file itself); otherwise mFullPath
        // stays null.
        if (mFullPath == null) {
            // Existence is checked on mFileName for a local file and on mId for managed content;
            // if the check fails, mFullPath stays null and a later call tries again.
            if (mFileManager!= null && mFileManager.existFile((mContentManager == null) ? mFileName : mId)) {
                setFullPath();
            }
        }
    }

    public String      getTitle()               { return mTitle; }
    public String      getAuthor()              { return mAuthor; }
    public String      getPublisher()           { return mPublisher; }
    public String      getID()                  { return mId; }
    public String      getFileName()            { return mFileName; }
    public int         getTotalPages()          { return mTotalPages; }
    public int         getCurrentPageIndex()    { return mCurrentPageIndex; }
    public Serializable getCurrentPageReference() { return mCurrentPageReference; }
    /**
     * A bitmap set through setIcon or the constructor takes priority; otherwise the renderer is
     * asked each time, and with neither present the result is null.
     */
    public Bitmap      getIcon() {
        Bitmap result = null;
        if (mIcon != null) {
            result = mIcon;
        } else {
            if (mBookInfoIconRenderer != null) {
                result = mBookInfoIconRenderer.getIcon(this);
            }
        }
        return result;
    }
    public Boolean     getFirstPageSpread()     { return mFirstPageSpread; }
    public PageLayout  getLayoutRotate()        { return mPageLayout; }
    public FileMode    getFileMode()            { return mFileMode; }
    /**
     * Derived from the current mode on every call, so changing the file mode changes the unit
     * returned.
     */
    public FontUnit    getFontUnitType()        { return getFontUnitType(mFileMode); }
    public PageDirection getPageDirection()     { return mPageDirection; }
    public Boolean     getCustomSetting()       { return mCustomSetting; }
    public String      getTitleFurigana()       { return mTitleFurigana; }
    public String      getDate()                { return mDate; }
    public int         getSize()                { return mBookSize; }
    /**
     * Returns the live list, so callers that modify it change this book's bookmarks directly.
     */
    public ArrayList<BookMarkListItem> getBookMarkList() { return mBookMarkList; }
    public Date        getPurchaseDate()        { return mPurchaseDate; }
    public Date        getLastOpenDate()        { return mLastOpenDate; }
    public int         getPrice()               { return mPrice; }
    public Category    getCategory()            { return mCategory; }
    public String      getExplanation()         { return mExplanation; }
    public boolean     getReaded()              { return mReaded; }
    public synchronized String getFullPath()    {
        // Resolved lazily. It stays null until setManager has supplied a file manager and
        // the book's file exists (as in onResume). Once set, even to "", it is returned as is.
        if (mFullPath == null) {
            // Resolution runs under this object's lock, so two threads cannot decrypt the same
            // book at once through this path or onResume.
            if (mFileManager != null && mFileManager.existFile((mContentManager == null) ? mFileName : mId)) {
                setFullPath();
            }
        }
        return mFullPath;
    }
    public CustomConfig getCusConfig()          { return mCusConfig; }
    public String      getIconName()            { return mIconName; }
    public BookInfoIconRenderer getBookInfoIconRenderer() { return mBookInfoIconRenderer; }
    public int         getIndex()               { return mIndex; }
    public Date        getDownloadDate()        { return mDownloadDate; }
    public String      getSeries()              { return mSeries; }
    public int         getVolume()              { return mVolume; }
    public int         getSortCode()            { return mSortCode; }
    public int         getSeriesSortCode()      { return mSeriesSortCode; }
    /**
     * The first call loads the gzip file for mId; if the file is missing, the cache stays null and
     * later calls try again.
     */
    public synchronized String getRenderingCache() {
        readRenderingCache();
        return mRenderingCache;
    }
    public String      getPublisher2()          { return mPublisher2; }
    public String      getMagazine()            { return mMagazine; }
    public String      getBooksize2()           { return mBookSize2; }
    public boolean     isSupportReadingAloud()  { return mSupportReadingAloud; }
    public String      getStoreUrl()            { return mStoreUrl; }

    public void        setTitle(final String v)         { mTitle  = v; }
    public void        setAuthor(final String v)        { mAuthor = v; }
    public void        setPublisher(final String v)     { mPublisher = v; }
    /**
     * The old temporary file is deleted before mId changes, because its path is built from mId;
     * the path is then cleared so it is resolved again under the new id.
     */
    public void        setID(final String v)            { deleteZipFile(); mId = v; mFullPath = null; }
    public void        setAuthorID(final int v)         { mAuthorId = v; }
    public void        setFileName(final String v)      { mFileName = v; }
    public void        setTotalPages(final int v)       { mTotalPages = v; }
    public void        setCurrentPageIndex(final int v) { mCurrentPageIndex = v; }
    public void        setCurrentPageReference(final Serializable pageReference) { mCurrentPageReference = pageReference; }
    public void        setCurrentCoverIndex(final int v) { mCurrentCoverIndex = v; }
    public void        setIcon(final Bitmap v)          { mIcon = v; }
    public void        setIconHasText(final boolean v)  { mIconHasText = v; }
    /**
     * The boolean is boxed into the Boolean field, so after this call getFirstPageSpread never
     * returns null.
     */
    public void        setFirstPageSpread(final boolean v) { mFirstPageSpread = v; }
    public void        setPageLayout(final PageLayout v)   { mPageLayout = v; }
    public void        setFileMode(final FileMode v)    { mFileMode = v; }
    public void        setPageDirection(final PageDirection v) { mPageDirection = v; }
    /**
     * Besides the flag itself, this decides whether mCusConfig is included the next time the
     * object is serialized.
     */
    public void        setCustomSetting(final boolean v){ mCustomSetting = v; }
    public void        setTitleFurigana(final String v) { mTitleFurigana = v; }
    public void        setAuthorFurigana(final String v){ mAuthorFurigana = v; }
    public void        setDate(String v)                { mDate = v; }
    public void        setSize(int v)                   { mBookSize = v; }
    public void        setZip2(String v )               { mZip2 = v; }
    public void        setBookMarkEnd(boolean v)        { mBookMarkEnd = v; }
    public void        setPurchaseDate(Date v)          { mPurchaseDate  = v; }
    public void        setLastOpenDate(Date v)          { mLastOpenDate  = v; }
    public void        setPrice(int v)                  { mPrice = v; }
    public void        setCategory(Category v)          { mCategory = v; }
    public void        setExplanation(String v)         { mExplanation = v; }
    public void        setReaded(boolean v)             { mReaded = v; }
    public void        setBookMarkList(final ArrayList<BookMarkListItem> v) { mBookMarkList = v; }
    public void        setIconName(final String v)      { mIconName = v; }
    public void        setIndex(int v)                  { mIndex = v; }
    /**
     * Stores the path as given without any resolution; setting "" stops getFullPath and onResume
     * from resolving the path again.
     */
    public synchronized void setFullPath(final String path) { mFullPath = path; }
    /**
     * Replaces the in-memory cache only; the file under BASE_RENDERINFO_PATH is rewritten the next
     * time this object is serialized.
     */
    public synchronized void setRenderingCache(String data) { mRenderingCache = data; }
    public void        setDownloadDate(Date v)          { mDownloadDate = v; }
    public void        setSeries(String v)              { mSeries = v; }
    public void        setVolume(int v)                 { mVolume = v; }
    public void        setSortCode(int v)               { mSortCode = v; }
    public void        setSeriesSortCode(int v)         { mSeriesSortCode = v; }
    /**
     * Must be called before getFullPath, onResume, checkContentCondition or createBook can find or
     * decrypt content; passing a null content manager makes the book be read as a local file.
     */
    public void        setManager(MGPurchaseContentsManager c, MGFileManager f) {
                                                           mContentManager = c; mFileManager=f; }
    public void        setDeviceId(String data)         { mDeviceId = data; }
    public void        setPublisher2(String v)          { mPublisher2 = v; }
    public void        setMagazine(String v)            { mMagazine = v; }
    public void        setBookSize2(String v)           { mBookSize2 = v; }
    public void        setSupportReadingAloud(boolean v){ mSupportReadingAloud = v; }
    public void        setStoreUrl(String v)            { mStoreUrl = v; }

     // zipファイル削除
    private void deleteZipFile(){
        // Runs only when a non-empty path has been resolved; it removes the temporary file named
        // from mId and mFileMode, not mFullPath itself, and dereferences mFileManager.
        if (mFullPath != null && mFullPath.length() != 0 ){
            mFileManager.removeFile(createFullUnEncFilePath());
        }
    }

    /**
     * True for the four EPUB variants: reflowable, fixed layout, per-file encrypted and OMF.
     */
    public boolean isEPUBContents(){
        final FileMode filemode = getFileMode();

        if (filemode == FileMode.FILEMODE_EPUB ||
            filemode == FileMode.FILEMODE_EPUB_FIXEDLAYOUT ||
            filemode == FileMode.FILEMODE_EPUB_EACH_ENC ||
            filemode == FileMode.FILEMODE_EPUB_OMF){

            return true;
        }
        return false;
    }

    public boolean isPDFContents(){
        final FileMode filemode = getFileMode();
        if (filemode == FileMode.FILEMODE_PDF){
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------
    /**
     * HTMLコンテンツを復号する処理<br>
     *
     * @return 復号したファイルの参照パス(失敗した場合は""を返す)
     * @throws IOException
     */
    private final String decHTMLFile() throws IOException {
        // An empty string is the failure value throughout; setFullPath stores it, after which the
        // path is not resolved again until onPause or setID clears it.
        String tmpFullPath = "";
        if (mContentManager != null && mDeviceId != null){
            tmpFullPath = createFullUnEncFilePath();
            // A decrypted copy left from an earlier call is reused as is; decryption happens only
            // when the temporary file is absent.
            if (!mFileManager.existFile(tmpFullPath)) {
                byte[] license = mContentManager.loadLicenseRawFile(mId);
                // コンテンツは何も記録されていない
                if (license == null){
                    com.talbeza.android.nfbookreader.Log.e("BookInfo#decHTMLFile license is null");
                    return "";
                }
                // When called from setFullPath, mFullPath is still null, so a passing checksum
                // yields CONTENT_CONDITION_OK_BEFORE_RESUME, which this test accepts.
                int condXL = checkContentCondition();
                // コンテンツ状態：読む(しおり記録・復帰可) or コンテンツ状態（読む・しおり復帰不可) で
                // 復号処理を実施する
                if ( !(condXL == CONTENT_CONDITION_OK || condXL == CONTENT_CONDITION_OK_BEFORE_RESUME) ){
                    // コンテンツ不良、読めない
                    com.talbeza.android.nfbookreader.Log.e("BookInfo#decHTMLFile condision is bud");
                    return "";
                }
                String encName = createFullEncFilePathForRead();
                // Decrypts the file "<id>/<id>.enc" into the temporary path using the license
                // bytes and the device id bytes; a false return leaves the caller with "".
                if (!MGNativeManager.DecryptContentData(license, mDeviceId.getBytes(), encName, tmpFullPath)) {
                    com.talbeza.android.nfbookreader.Log.e("BookInfo#decHTMLFile decode is failed");
                    return "";
                }
            }
        } else {
            return "";
        }
        return tmpFullPath;
    }

    /** 暗号化されたzipファイルを復号し、main.txtのパスを返します.既に復号されている場合は, 復号しません. */
    private String createZipFile() throws IOException {
        // Returns "" when there is no content manager, the condition check fails, decryption
        // fails, or the archive holds no root-level main.txt.
        String ret = "";
        if (mContentManager != null){
            String tmpfnameFull = createFullUnEncFilePath();
            if (!mFileManager.existFile(tmpfnameFull)) {
                // Called before decryption because the temporary file is placed under "tmp", as
                // built by createFullUnEncFilePath.
                mFileManager.existsDir("tmp", true);
                // The license is loaded through a static MGContentsManager call here, whereas
                // decHTMLFile asks the mContentManager instance.
                byte[] license = MGContentsManager.loadLicenseRawFile(mId);
                int condXL = checkContentCondition();
                if ( !(condXL == CONTENT_CONDITION_OK || condXL == CONTENT_CONDITION_OK_BEFORE_RESUME) ){
                    // コンテンツ不良、読めない
                    return "";
                }
                String encName = createFullEncFilePathForRead();
                // 復号処理
                if (!MGNativeManager.DecryptContentData(license, mDeviceId.getBytes(), encName, tmpfnameFull)) {
                    return "";
                }
            }

            // zipファイルを読み込んで
            ZipFile zipfile = null;
            zipfile = new ZipFile(tmpfnameFull);
            if (zipfile == null) {
                // ここにはこない
            } else {
                // The decrypted file is opened as a zip archive and its entries are scanned in
                // archive order, skipping directories.
                try {
                    Enumeration<ZipEntry> entry = zipfile.getEntries();
                    while (entry.hasMoreElements()) {
                        ZipEntry item = entry.nextElement();
                        String filename = item.getName();
                        if (item.isDirectory()) {
                            continue;
                        }
                        // The match is exact and case-sensitive on the full entry name, so
                        // "dir/main.txt" or "MAIN.TXT" do not count; for the temporary file
                        // "tmp/123_" the result is that file's resolved path followed by the
                        // separator and "main.txt", a path inside the archive rather than a
                        // separate file on disk.
                        if (filename.equals("main.txt")) {
                            ret = tmpfnameFull + File.separatorChar + filename;
                            break;
                        }
                    }
                } finally {
                    // Closing in finally releases the archive whether or not a match was found or
                    // an entry read threw.
                    if (zipfile != null) {
                        zipfile.close();
                    }
                }
            }
        }

        return ret;
    }

    private void setFullPath(){
        // Modes not listed (for example UNKNOWN, MG or XMDF) fall through with "", which
        // getFullPath keeps and createBook treats as unreadable; mFileMode must be non-null, since
        // a switch on a null enum throws.
        String result = "";
        switch (mFileMode) {
            case FILEMODE_AOZORA:
            case FILEMODE_MOJIMONO:
                // An IOException while decrypting or opening the archive is logged and leaves
                // result as "".
                try{
                    // 青空文庫、もじもの
                    result = createZipFile();
                } catch (IOException se) {
                    com.talbeza.android.nfbookreader.Log.e(se.getMessage());
                }
                break;
            case FILEMODE_HTML:
                // HTML
                try{
                    String src = decHTMLFile();
                    result = src;
                } catch (IOException se) {
                    com.talbeza.android.nfbookreader.Log.e(se.getMessage());
                }
                break;
            case FILEMODE_EPUB:
                // 復号化した場合のファイルパスのベースとなるもの (a local file, opened without a
                // content manager, is read where it is)
                result = (mContentManager == null) ? mFileName : createFullUnEncFilePath();
                break;
            case FILEMODE_EPUB_FIXEDLAYOUT:
            case FILEMODE_EPUB_EACH_ENC:
            case FILEMODE_EPUB_OMF:
                final String id = this.getID();
                // A null id leaves mFullPath unchanged, that is still null, so a later getFullPath
                // tries again.
                if (id == null){
                    return;
                }
                // Fixed-layout, per-file encrypted and OMF books are referred to by their id path;
                // createBookEPUBPublisContainer opens them by id rather than through this path.
                result = mFileManager.createFileToPath(id, false);
                break;
            case FILEMODE_TEXT:
            case FILEMODE_PDF:
            case FILEMODE_IMG:
                // Plain text, PDF and image archives are read directly from mFileName, even when a
                // content manager is set.
                result = mFileName;
                break;
        }
        mFullPath = result;
    }

    private synchronized void readRenderingCache() {
        // Loads once; a non-null cache, including an empty string, is never reloaded from disk.
        if (mRenderingCache == null) {
            final StringBuilder data = new StringBuilder(1024);
            final String fname = BASE_RENDERINFO_PATH + "/" + mId;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(fname);
                BufferedInputStream bis = new BufferedInputStream(fis, 8192);
                GZIPInputStream gis = new GZIPInputStream(bis);
                // Stream order matters: the file is buffered, then gunzipped, then decoded as
                // UTF-8, which matches the writer in writeRenderingCache.
                InputStreamReader isr = new InputStreamReader(gis, "UTF-8");
                readToEnd(isr, data);
                isr.close();
            } catch (FileNotFoundException e) {
                // A missing file returns before the assignment below, so mRenderingCache stays
                // null and later calls try again.
                return;
            } catch (IOException e) {
                // On any other IOException the text read so far, possibly empty, is still stored
                // below, which stops further retries.
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        // Closing the underlying file stream in finally covers the case where
                        // building the gzip reader failed before isr existed.
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            mRenderingCache = data.toString();
        }
    }

    private void readToEnd(final Reader reader, final StringBuilder data) throws IOException {
        final char[] buff = new char[1024];
        int len = 0;
        // Reads until the reader reports end of stream with -1; a read of zero characters appends
        // nothing and the loop continues.
        while ((len = reader.read(buff)) >= 0) {
            data.append(buff, 0, len);
        }
    }

    private synchronized void writeRenderingCache() {
        final String data = mRenderingCache;
        if (data != null) {
            // mkdir creates only the last directory level, so the parent of BASE_RENDERINFO_PATH
            // must already exist for the file below to be created.
            File path = new File(BASE_RENDERINFO_PATH);
            if (!path.exists()) {
                path.mkdir();
            }
            final String fname = BASE_RENDERINFO_PATH + "/" + mId;
            FileOutputStream fos = null;
            try {
                // Overwrites any earlier cache file for this id; a failure is only printed, so
                // serialization of the object itself continues.
                fos = new FileOutputStream(fname);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                GZIPOutputStream gos = new GZIPOutputStream(bos);
                OutputStreamWriter osw = new OutputStreamWriter(gos, "UTF-8");
                osw.write(data);
                // Closing the writer finishes the gzip stream, which writes its trailer; without
                // it the file could not be read back by readRenderingCache.
                osw.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /** Bookインスタンスを作成する処理 */
    public Book createBook( final Context context ) {

        // Resolving the path may decrypt content into the temporary file, so this call can be slow
        // and can leave a file that onPause later deletes.
        String fullPath = this.getFullPath();
        com.talbeza.android.nfbookreader.Log.v("full path = " + fullPath);
        // 実装カテゴリ毎に異なる本クラスを返す
        if (fullPath == null || fullPath.length() == 0) {
            return null;
        }
        switch( this.getFileMode() ) {
        case FILEMODE_AOZORA:
        case FILEMODE_MOJIMONO:
        // Plain text shares the Aozora reader; for Aozora and Mojimono books fullPath points at
        // main.txt inside the decrypted archive.
        case FILEMODE_TEXT:
            return new BookAozora( context, fullPath );
        // The per-file encrypted, fixed-layout and OMF modes all end in
        // createBookEPUBPublisContainer, which also records the container for getEPUBContainer.
        case FILEMODE_EPUB_EACH_ENC:
            return createBookEPUBEachEnc(context);
        case FILEMODE_EPUB:
            return createBookEPUB(context);
        case FILEMODE_EPUB_FIXEDLAYOUT:
        case FILEMODE_EPUB_OMF:
            return createBookEPUBFixedLayout(context);
        case FILEMODE_PDF:
            return new BookPdf( context, fullPath );
        case FILEMODE_HTML:
            return new BookWebView( context, fullPath);
        case FILEMODE_IMG:
            return new BookImage( fullPath );
        default:
            com.talbeza.android.nfbookreader.Log.e("Unsupported file type.");
            return null;
        }
    }

    /** EPUBを読んでいる場合のコンテナを設定する */
    public void setEPUBContainer( final OCFContainer container ) {
        // Replaces any container from a previously opened book; nothing here closes the old one.
        mContainer = container;
    }

    public OCFContainer getEPUBContainer() {
        return mContainer;
    }

    private Book createBookEPUBPublisContainer( final Context context ) {
        OCFContainer container;
        try {
            // The container is opened by id using the managers and device id, so setManager and
            // setDeviceId must have been called; an IOException is printed and yields no book.
            container = new OCFPublisFileSystemContainer(mContentManager, mFileManager, mDeviceId, mId);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Recorded before the book is built, so getEPUBContainer returns this container for the
        // book created below.
        setEPUBContainer( container );

        return new BookEPUBIBunko( context, this, container );
    }

    private Book createBookEPUBFixedLayout( final Context context ) {
        return createBookEPUBPublisContainer(context);
    }

    private Book createBookEPUBEachEnc( final Context context ) {
        return createBookEPUBPublisContainer(context);
    }

    // BookInfoをもとにコンテナへのリソースへのアクセスを得る（OCF対応）
    private Book createBookEPUB( final Context context ) {
        OCFContainer container;
        try {
            // Opens the path resolved by setFullPath: mFileName for a local file, or the temporary
            // path for managed content; unlike the fixed-layout path, the container is not
            // recorded through setEPUBContainer.
            container = new OCFZipContainer(new File(this.getFullPath()), mContentManager, mFileManager, mDeviceId, mId);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return new BookEPUBIBunko( context, this, container );
    }

    /**
     * 拡張子からファイルモードを取得
     *
     * @param fileName ファイル名
     *
     * @return ファイルモード
     */
    public static FileMode determineFileMode(final String fileName) {
        final FileMode fm;
        // Only the extension decides the mode; a ".zip" file is treated as an image archive, and
        // anything unrecognised becomes FILEMODE_UNKNOWN, which setFullPath and createBook do not
        // open.
        switch (FileUtils.getSupportedExtension(fileName)) {
        case FileUtils.EXT_PDF:
            fm = FileMode.FILEMODE_PDF;
            break;
        case FileUtils.EXT_HTML:
            fm = FileMode.FILEMODE_HTML;
            break;
        case FileUtils.EXT_TEXT:
            fm = FileMode.FILEMODE_TEXT;
            break;
        case FileUtils.EXT_EPUB:
            fm = FileMode.FILEMODE_EPUB;
            break;
        case FileUtils.EXT_ZIP:
            fm = FileMode.FILEMODE_IMG;
            break;
        default:
            fm = FileMode.FILEMODE_UNKNOWN;
            break;
        }
        return fm;
    }

    /** フォントをするにあたって単位をFileModeから取得する */
    public static FontUnit getFontUnitType( final FileMode fileMode ) {
        final FontUnit unit;
        // Reflowable EPUB, per-file encrypted EPUB and HTML use percentages; every other mode,
        // including fixed-layout and OMF, uses points. A null mode throws, as any switch on a null
        // enum does.
        switch (fileMode) {
        case FILEMODE_EPUB:
        case FILEMODE_EPUB_EACH_ENC:
        case FILEMODE_HTML:
            unit = FontUnit.PERCENT;
            break;
        default:
            unit = FontUnit.POINT;
            break;
        }
        return unit;
    }

    private String createFullEncFilePathForRead() {
        // Builds "<id>/<id>" plus ".epub" or ".pdf" for those two modes, then ".enc"; for id "123"
        // that is "123/123.epub.enc" for EPUB and "123/123.enc" for Aozora, then resolved with the
        // false flag.
        StringBuilder encpath = new StringBuilder(mId);
        encpath.append(File.separatorChar);
        encpath.append(mId);
        if (mFileMode == FileMode.FILEMODE_EPUB) {
            encpath.append(".epub");
        } else if (mFileMode == FileMode.FILEMODE_PDF) {
            encpath.append(".pdf");
        }
        encpath.append(".enc");
        return mFileManager.createFileToPath(encpath.toString(), false);
    }

    private String createFullEncFilePathForWrite() {
        // Builds the same relative name as createFullEncFilePathForRead and differs only in
        // passing true to createFileToPath; checkStorageSize uses it to size the encrypted file.
        StringBuilder encpath = new StringBuilder(mId);
        encpath.append(File.separatorChar);
        encpath.append(mId);
        if (mFileMode == FileMode.FILEMODE_EPUB) {
            encpath.append(".epub");
        } else if (mFileMode == FileMode.FILEMODE_PDF) {
            encpath.append(".pdf");
        }
        encpath.append(".enc");
        return mFileManager.createFileToPath(encpath.toString(), true);
    }

    private String createFullUnEncFilePath() {
        // Builds "tmp/<id>_" plus ".epub" or ".pdf"; for id "123" in EPUB mode that is
        // "tmp/123_.epub", and "tmp/123_" for Aozora, resolved under the data directory.
        StringBuilder tmpfname = new StringBuilder("tmp");
        tmpfname.append(File.separatorChar);
        tmpfname.append(mId + "_");
        if (mFileMode == FileMode.FILEMODE_EPUB) {
            tmpfname.append(".epub");
        } else if (mFileMode == FileMode.FILEMODE_PDF) {
            tmpfname.append(".pdf");
        }
        return mFileManager.createFileToPathDataDir(tmpfname.toString());
    }

    /**
     * 空き容量のチェック
     * <br>暗号化されたコンテンツサイズの3倍の空き容量があれば、<br>
     * true、なければfalseを戻す
     * @return boolean 空き容量判定
     */
    private boolean checkStorageSize(){
        boolean result = true;;
        String path = createFullEncFilePathForWrite();
        // The encrypted file's size must fit three times into free space; for example, a 40 MB
        // file needs more than 120 MB free minus nothing, since exactly 120 MB passes and 121 MB
        // of demand fails.
        long l = mFileManager.getFileSize(path);
        // 3:解凍後の容量が大きく膨らむ場合を想定
        // 3倍の空き容量がないとコンテンツを読むことができない
        if( l * 3 > getFreeStorageSize() ){
            result = false;
        }
        return result;
    }

    /**
     * SDメモリの空き容量を返すメソッド
     * @return long SDメモリの空き容量
     */
    private long getFreeStorageSize() {
        // Free space is measured for SLIM.APPLICATION_DATA_DIR, not for the directory that holds
        // the encrypted file.
        final String path = SLIM.APPLICATION_DATA_DIR;
        return mFileManager.getStorageFreeSizeToPath(path);
    }

    /**
     * 暗号ファイルのチェックサムを検証します.<br>
     * ファイルマネージャ未設定の場合はfalseを返す
     *
     * @return チェックサムの検証結果
     */
    private boolean checkSum() throws IOException{
        boolean ret;
        if (mFileManager == null){
            ret = false;
        } else {
            final String encName = this.createFullEncFilePathForRead();
            // The check runs on the encrypted "<id>/<id>[ext].enc" file; an IOException from it
            // propagates to checkContentCondition, which treats it as bad content.
            final ContentCheckUtil util = new ContentCheckUtil(mFileManager);
            ret = util.checkSum(encName);
        }
        return ret;
    }

    // ------------------------------------------------------------
    /**
     * 暗号ファイルとライセンスファイルの存在チェックです
     *
     * @return 暗号ファイルとライセンスファイルが両方存在すればtrue
     * @see BookInfo#checkContentCondition
     */
    private boolean checkFilesExist() {
        boolean ret = false;
        if(mFileManager != null) {
            String encName = createFullEncFilePathForRead();
            // The license is expected beside the encrypted file, as "<id>/license"; both must
            // exist for a true result, and a missing file manager gives false.
            String licenseName = mFileManager.createFileToPath(mId + File.separatorChar + "license", false);
            if (mFileManager.existFile(encName) &&
                mFileManager.existFile(licenseName)){
                ret = true;
            }
        }
        return ret;
    }

    /**
     * コンテンツの状態を確認する
     * @return int 負の値:表示できない(-1は表示可能だがしおり復帰不可)、 0:表示可能
     */
    public synchronized int checkContentCondition() {
        // Starts as BAD so that any path below that sets nothing else, such as a failed checksum
        // or an empty resolved path, reports unreadable content.
        int result = CONTENT_CONDITION_BAD;
        if (mFileManager == null){
            result = CONTENT_CONDITION_NO_SETMANAGER;
        } else {
            switch (mFileMode){
            case FILEMODE_AOZORA:
            case FILEMODE_EPUB:
            case FILEMODE_HTML:
            case FILEMODE_MOJIMONO:
                // A local file, opened without a content manager, has no encrypted copy to check.
                if (mContentManager == null) {
                    result = CONTENT_CONDITION_OK;
                    break;
                }
                // 空き容量を確認し、インストールの出来ないケースの場合:処理を抜ける
                if(!checkStorageSize()) {
                    result = CONTENT_CONDITION_EMPTY_SPACE;
                    break;
                }
                // STEP1.暗号ファイル存在チェック
                if(!checkFilesExist()) {
                    result = CONTENT_CONDITION_NO_SUCH_FILE;
                    break;
                }
                // STEP2.暗号ファイルのチェックサム検証
                try{
                    if (checkSum()){
                        // A valid checksum with no resolved path yet gives -1: the content can be
                        // decrypted and read, and decHTMLFile and createZipFile accept this while
                        // resolving mFullPath.
                        if (mFullPath == null) {
                            result = CONTENT_CONDITION_OK_BEFORE_RESUME;
                            break;
                        }
                        // After resolution, a non-empty path gives OK; an empty path, left by
                        // failed decryption, keeps the initial BAD.
                        if (mFullPath.length() != 0){
                            result = CONTENT_CONDITION_OK; // OK
                        }
                    }
                } catch (IOException ioError) {
                    // 以下、読めない
                }
                break;
            default:
                result = CONTENT_CONDITION_OK;
            }
        }
        return result;
    }
}
