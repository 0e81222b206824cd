package com.selletor.ebook.reader.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.talbeza.android.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Reads and writes the contents-list and DOWNLOAD_LIST tables. Each public entry point brackets
 * its work with pushReferenceCount and popReferenceCount, and the pop is in finally so the counts
 * stay paired on every exit path.
 */
public class MGDatabaseManager {
    /** 日付のフォーマット定義 */
    private static final SimpleDateFormat mDateFormatFull = DateUtils.getSimpleDataFormatFull();

    /** データベース操作クラスのインスタンス */
    private volatile MGDatabaseHelper dbHelper;

    /**
     * Day precision only (yyyyMMdd). It is used for the free-period columns, while purchase and
     * delivery dates use the full format.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * DBに書き込む
     *
     * @return 書き込みの成功可否
     * @throws SQLException
     */
    private boolean setContentsListItem(SQLiteDatabase db, String targetName,
                                        MGOnlineContentsListItemForDBStore item) throws SQLException {
        ContentValues vals = new ContentValues();
        vals.put("CID", item.mContentID);
        vals.put("NAME", item.mTitle);
        vals.put("NAME2", item.mTitle2);
        vals.put("COVER_URL", item.mCoverFileName);
        vals.put("COVER_TIMESTAMP", item.mCoverTimeStamp);
        vals.put("DESCRIPTION", item.mDescription);
        vals.put("DESCRIPTION2", item.mDescription2);
        vals.put("PRICE", item.mPrice);
        vals.put("CURRENCY", item.mCurrency);
        if (item.mPurchased) {
            vals.put("PURCHASED", Integer.valueOf(1));
        } else {
            vals.put("PURCHASED", Integer.valueOf(0));
        }
        vals.put("CVER", item.mContentVer);
        vals.put("TAGS", item.mTags);
        vals.put("SERIES", item.mSeries);
        vals.put("VOLUME", item.mVolume);
        vals.put("AUTHOR", item.mAuthor);
        vals.put("AUTHOR2", item.mAuthor2);
        vals.put("RATING", item.mRating);
        vals.put("GENRE", item.mGenre);
        vals.put("PREVIEW", item.mPreview);

        // A null date is stored as SQL NULL rather than a formatted string.
        String date = null;
        if (null != item.mPurchasedDate) {
            date = mDateFormatFull.format(item.mPurchasedDate);
        }
        vals.put("PURCHASED_DAY", date);

        date = null;
        if (item.mFreePeriodStart != null) {
            date = mDateFormat.format(item.mFreePeriodStart);
        }
        vals.put("FREEPERIOD_START", date);

        date = null;
        if (item.mFreePeriodEnd != null) {
            date = mDateFormat.format(item.mFreePeriodEnd);
        }
        vals.put("FREEPERIOD_END", date);

        if (item.mLookInside) {
            vals.put("LOOKINSIDE", Integer.valueOf(1));
        } else {
            vals.put("LOOKINSIDE", Integer.valueOf(0));
        }
        vals.put("SORTCODE", item.mSortCode);

        date = null;
        if (null != item.mDeliverStart) {
            date = mDateFormatFull.format(item.mDeliverStart);
        }
        vals.put("DELIVER_START", date);

        vals.put("PID", item.mProductId);
        vals.put("AVAILABLE", item.mAvailable ? 1 : 0);

        vals.put("CONTENT_FORMAT", item.mContentFormat);
        vals.put("V1PAGE", item.mV1Page);
        vals.put("PUBLISHER", item.mPublisher);
        vals.put("PUBLISHER2", item.mPublisher2);
        vals.put("MAGAZINE", item.mMagazine);
        vals.put("BOOKSIZE2", item.mBookSize2);

        if (item.mSupportReadingAloud) {
            vals.put("SUPPORTREADINGALOUD", Integer.valueOf(1));
        } else {
            vals.put("SUPPORTREADINGALOUD", Integer.valueOf(0));
        }

        vals.put("STOREURL", item.mStoreUrl);
        // サブコンテンツID
        if (TextUtils.isEmpty(item.mSubsequentId)) {
            item.mSubsequentId = getContentsListString(item.mContentID,
                    "SUBSEQUENTID");
        }
        vals.put("SUBSEQUENTID", item.mSubsequentId);
        // 商品区分
        vals.put("TRADEPAPER", item.mIsTradePaper ? 1 : 0);

        final String cid[] = {item.mContentID};
        boolean ret = false;

        // Update-then-insert acts as an upsert on CID. A zero update count leads to an insert, and
        // -1 from insert means the write failed.
        try {
            if (0 == db.update(targetName, vals, "CID= ?", cid)) {
                if (-1 != db.insert(targetName, "", vals)) {
                    ret = true;
                }
            } else {
                ret = true;
            }
        } catch (Exception e) {
            Log.d("PUBLIS", "SQLiteException catched!");
        }

        // Rows for this CID are removed from every existing tag-group table before the item's
        // groups are written. Groups the item no longer has therefore disappear. This runs outside
        // the try above, so a delete failure propagates as SQLException.
        for (SLIM_CONFIG.TagGroupType type : SLIM_CONFIG.mAvailableTagGroupList) {
            String groupTable = getTagGroupDbNameByTagGroupType(type);
            if (dbHelper.isTableExists(db, groupTable)) {
                db.delete(groupTable, "CID= ?", cid);
            }
        }

        if (null != item.mTagGroup) {
            for (MGOnlineContentsListItem.TagGroup group : item.mTagGroup) {
                setTagGroup(item.mContentID,
                        getTagGroupDbNameByTagGroupType(group.mTagGroupType),
                        group.mTagGroupType.toString().toUpperCase(), group.mTagGroupInfo);
            }
        }
        return ret;
    }


    /**
     * DBに含まれる両方のコンテンツリストのサブコンテンツIDを書き込む
     * @param contentId
     * @param subsequentId
     * @return
     */
    public boolean setSubsequentIdForBothContentsTable(String contentId, String subsequentId) {
        boolean isSuccess = false;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // The write-target table is updated first. The read-target table is updated only
                // if that succeeded.
                isSuccess = setSubsequentId(db,
                        getWriteTargetContentsListTable(), contentId, subsequentId);

                if (isSuccess) {
                    isSuccess = setSubsequentId(db,
                            getReadTargetContentsListTable(), contentId, subsequentId);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d("PUBLIS", "SQLiteException catched!");
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
        } finally {
            popReferenceCount();
        }
        return isSuccess;
    }

    public boolean setSubsequentId(SQLiteDatabase db, String targetName,
                                   String contentId, String subsequentId) {
        ContentValues values = new ContentValues();
        values.put("SUBSEQUENTID", subsequentId);

        final String cid[] = { contentId };
        boolean is_exist = false;
        try {
            if (0 == db.update(targetName, values, "CID= ?", cid)) {
                if (-1 != db.insert(targetName, "", values)) {
                    is_exist = true;
                }
            } else {
                is_exist = true;
            }
        } catch (SQLiteException e) {
            Log.d("PUBLIS", "SQLiteException catched!");
        }

        return is_exist;
    }
    /**
     * DOWNLOADリストに登録されているコンテンツリストを取得
     *
     * @return 登録されていたコンテンツリスト数
     */
    public int getContentsListFromDownloadList(
            Map<String, MGDownloadedContentsListItem> list) {
        // Returns the number of rows read, or -1 when the database cannot be opened.
        int retNum = 0;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            db.beginTransaction();
            Cursor c = null;
            try {
                String sql = "SELECT CID,LOOKINSIDE,CVER FROM DOWNLOAD_LIST;";
                c = db.rawQuery(sql, null);

                if (c.moveToFirst()) {
                    do {
                        String contentId = null;
                        boolean isLookInside = false;
                        // Used as the version when CVER is NULL.
                        String contentVer = "1.0.0";
                        MGDownloadedContentsListItem pItem;

                        if (!c.isNull(0)) {
                            contentId = c.getString(0);
                        }
                        if (!c.isNull(1)) {
                            if (0 != c.getInt(1)) {
                                isLookInside = true;
                            }
                        }
                        if (!c.isNull(2)) {
                            contentVer = c.getString(2);
                        }

                        pItem = new MGDownloadedContentsListItem(contentId, isLookInside, contentVer);

                        // The map is keyed by CID, so a repeated CID replaces the earlier entry
                        // while retNum still counts both rows.
                        list.put(pItem.mContentID, pItem);

                        retNum++;
                    } while (c.moveToNext());
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
            retNum = -1;
        } finally {
            popReferenceCount();
        }
        return retNum;
    }

    /**
     * コンテンツ情報取得（インタフェース）
     * @param content_id    コンテンツID
     * @return
     */
    public ContentsInfo getDownloadListOne(String content_id) {
        ContentsInfo pItem = null;
        pushReferenceCount();
        try {
            ArrayList<ContentsInfo> list = new ArrayList<>();
            // Nested reference counting is fine here because getDownloadList pushes and pops its
            // own pair.
            int length = getDownloadList(list, content_id);
            if (0 < length) {
                pItem = list.get(0);
            }
        } finally {
            popReferenceCount();
        }
        return pItem;
    }

    /**
     * コンテンツ情報取得（SQL実行）
     * @param content_id    コンテンツID
     * @return
     */
    private static final ContentsInfo getDownloadListOne(SQLiteDatabase db, String content_id) {
        ContentsInfo pBookInfo;
        // A null or empty ID returns null here. Passing null on to getDownloadList would select
        // every row instead.
        if (content_id == null || content_id.length() == 0) {
            pBookInfo = null;
        } else {
            ArrayList<ContentsInfo> outlist = new ArrayList<>();
            int retNum = getDownloadList(db, outlist, content_id);
            if (0 < retNum) {
                pBookInfo = outlist.get(0);
            } else {
                pBookInfo = null;
            }
        }

        return pBookInfo;
    }

    /**
     * コンテンツ情報取得（カーソル処理）
     * @param c
     * @param outList
     * @return
     */
    private static int convertContentsInfoFromCursor(Cursor c, ArrayList<ContentsInfo> outList) {

        // Depends on the column order of "SELECT * FROM DOWNLOAD_LIST" matching indices 0 to 31
        // below. Reordering or inserting a table column shifts every later field.
        c.moveToFirst();
        int items = c.getCount();

        for (int index = 0; index < items; index++) {
            String contentID = null;
            String contentName = null;
            String description = null;
            int contentFormat = 0;
            String coverfname = null;
            String coversuffix = null;
            int pageNum = 0;
            int scrollMode = 0;
            String imgFName = null;
            String imgSuffix = null;
            String textFName = null;
            String textSuffix = null;
            String jsonSuffix = null;
            int coverType = 0;
            int mImgW = 0;
            int mImgH = 0;
            int lImgW = 0;
            int lImgH = 0;
            String copyright = null;
            String issuerName = null;
            String issuerURL = null;
            String lastUpdate = null;
            String contentVer = null;
            boolean mutil = false;
            ArrayList<String> mLang = null;
            boolean indexView = false;
            ArrayList<Integer> mIndex = null;
            boolean dailyContent = false;
            ArrayList<Integer> dailyIndex = null;
            ArrayList<Integer> dailyPage = null;

            int orientation = 0;
            boolean mLookInsideAvailable = false;

            Date mDate = new Date(0);
            if (!c.isNull(0)) {
                contentID = c.getString(0);
            }
            if (!c.isNull(1)) {
                contentName = c.getString(1);
            }
            if (!c.isNull(2)) {
                description = c.getString(2);
            }
            if (!c.isNull(3)) {
                contentFormat = c.getInt(3);
            }
            if (!c.isNull(4)) {
                coverfname = c.getString(4);
            }
            if (!c.isNull(5)) {
                coversuffix = c.getString(5);
            }
            if (!c.isNull(6)) {
                pageNum = c.getInt(6);
            }

            if (!c.isNull(7)) {
                scrollMode = c.getInt(7);
            }
            if (!c.isNull(8)) {
                imgFName = c.getString(8);
            }
            if (!c.isNull(9)) {
                imgSuffix = c.getString(9);
            }
            if (!c.isNull(10)) {
                textFName = c.getString(10);
            }
            if (!c.isNull(11)) {
                textSuffix = c.getString(11);
            }
            if (!c.isNull(12)) {
                coverType = c.getInt(12);
            }
            if (!c.isNull(13)) {
                mImgW = c.getInt(13);
            }
            if (!c.isNull(14)) {
                mImgH = c.getInt(14);
            }
            if (!c.isNull(15)) {
                lImgW = c.getInt(15);
            }
            if (!c.isNull(16)) {
                lImgH = c.getInt(16);
            }
            if (!c.isNull(17)) {
                copyright = c.getString(17);
            }
            if (!c.isNull(18)) {
                issuerName = c.getString(18);
            }
            if (!c.isNull(19)) {
                issuerURL = c.getString(19);
            }
            if (!c.isNull(20)) {
                lastUpdate = c.getString(20);
            }

            if (!c.isNull(21)) {
                contentVer = c.getString(21);
            }
            // 先頭要素は種別のため読み飛ばす
            if (!c.isNull(22)) {
                String[] str = c.getString(22).split(",");
                if (str != null && 1 < str.length) {
                    mLang = new ArrayList<>();
                    mutil = true;
                    for (int i = 1; i < str.length; i++) {
                        mLang.add(str[i]);
                    }
                }
            }

            // "ENABLE,3,7" gives mIndex [3, 7]. "DISABLE" leaves indexView false. A non-numeric
            // element makes Integer.valueOf throw NumberFormatException out of this method.
            if (!c.isNull(23)) {
                String[] str = c.getString(23).split(",");
                if (str != null && 1 < str.length) {
                    mIndex = new ArrayList<>();
                    indexView = true;
                    for (int i = 1; i < str.length; i++) {
                        mIndex.add(Integer.valueOf(str[i]));
                    }
                }
            }
            if (!c.isNull(24)) {
                jsonSuffix = c.getString(24);
            }

            if (!c.isNull(25)) {
                String[] str = c.getString(25).split(",");
                if (str != null && 1 < str.length) {
                    dailyContent = true;
                    dailyPage = new ArrayList<>();
                    for (int i = 1; i < str.length; i++) {
                        dailyPage.add(Integer.valueOf(str[i]));
                    }
                } else {
                    dailyContent = false;
                }
            }

            // DAILYINDEX is read only when DAILYPAGE held at least one page, so an index stored
            // without pages is ignored.
            if (dailyContent) {
                if (!c.isNull(26)) {
                    String[] str = c.getString(26).split(",");
                    if (str != null && 1 < str.length) {
                        dailyIndex = new ArrayList<>();
                        for (int i = 1; i < str.length; i++) {
                            dailyIndex.add(Integer.valueOf(str[i]));
                        }
                    }
                }
            }

            if (!c.isNull(27)) {
                orientation = c.getInt(27);
            }

            if (!c.isNull(28)) {
                int intValue;
                intValue = c.getInt(28);
                if (intValue == 0) {
                    mLookInsideAvailable = false;
                } else {
                    mLookInsideAvailable = true;
                }
            }

            // -1 is the value used when the permission columns are NULL.
            int permissionHeadPage = -1;
            int permissionTailPage = -1;
            if (!c.isNull(29)) {
                permissionHeadPage = c.getInt(29);
            }
            if (!c.isNull(30)) {
                permissionTailPage = c.getInt(30);
            }
            // If the date is NULL or does not parse, mDate keeps its initial epoch value of 0.
            if (!c.isNull(31)) {
                try {
                    mDate = mDateFormatFull.parse(c.getString(31));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            ContentsInfo pitem = new ContentsInfo(null, lastUpdate, contentID, contentVer,
                    contentName, description, contentFormat, mutil, mLang, indexView, mIndex,
                    dailyContent, dailyPage, dailyIndex, coverfname, coversuffix, orientation,
                    pageNum, scrollMode, imgFName, imgSuffix, textFName, textSuffix, jsonSuffix,
                    coverType, mImgW, mImgH, lImgW, lImgH, copyright, issuerName, issuerURL, mDate);

            pitem.mLookInside = mLookInsideAvailable;
            pitem.mPermissionHeadPage = permissionHeadPage;
            pitem.mPermissionTailPage = permissionTailPage;

            outList.add(pitem);
            c.moveToNext();
        }

        // Returns the size of outList, not the number of rows read. A caller passing a non-empty
        // list gets a count that includes the entries already in it.
        return outList.size();

    }

    /**
     * コンテンツ情報取得（取得処理）
     * @param list  登録リスト
     * @param content_id    コンテンツID
     * @return
     */
    public int getDownloadList(ArrayList<ContentsInfo> list, String content_id) {
        int retNum = 0;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            retNum = getDownloadList(db, list, content_id);

        } catch (SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
            // -1 signals that the database could not be opened, as opposed to 0 matching rows.
            retNum = -1;
        } finally {
            popReferenceCount();
        }

        return retNum;
    }

    /**
     * コンテンツ情報取得（取得SQL実行）
     * @param list  登録リスト
     * @param content_id    コンテンツID
     * @return
     */
    private static int getDownloadList(SQLiteDatabase db, ArrayList<ContentsInfo> list,
                                       String content_id) {
        Cursor c;
        // A null content_id returns the whole table. Otherwise only rows with that CID are
        // returned.
        if (content_id != null) {
            c = db.rawQuery("SELECT * FROM DOWNLOAD_LIST WHERE CID=?;", new String[] { content_id });
        } else {
            c = db.rawQuery("SELECT * FROM DOWNLOAD_LIST;", null);
        }

        int retNum = convertContentsInfoFromCursor(c, list);
        c.close();

        return retNum;
    }
    public boolean addContentInfo(ArrayList<ContentsInfo> list) {
        boolean bRet = false;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {
                for (int i = 0; i < list.size(); i++) {
                    ContentsInfo contentInfo = getDownloadListOne(db,
                            list.get(i).mContentID);
                    // A content that was already stored in look-inside state is written back as
                    // fully available. The flag is cleared on the caller's own list item.
                    if ((contentInfo != null) && (contentInfo.mLookInside)) {
                        //一度展開していて掴み読み状態の場合掴み読み状態を解除
                        list.get(i).mLookInside = false;
                    }
                    setDownloadListItem(db, list.get(i));
                }
                // All items go in one transaction. Any exception that escapes the loop rolls every
                // item back and returns false.
                db.setTransactionSuccessful();
                bRet = true;
            } catch (SQLException e) {
                Log.v("PUBLIS", "addContentInfo::SQLException received" + e);
                bRet = false;
            } catch (Exception e) {
                Log.v("PUBLIS", "addContentInfo::Exception received" + e);
                bRet = false;
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
            bRet = false;
        } finally {
            popReferenceCount();
        }
        return bRet;
    }

    /**
     * Writes one ContentsInfo into DOWNLOAD_LIST, keyed by CID. The list columns are stored as a
     * marker word followed by comma-separated values, and convertContentsInfoFromCursor skips that
     * first word when reading them back.
     */
    private boolean setDownloadListItem(SQLiteDatabase db, ContentsInfo item) throws SQLException {

        ContentValues vals = new ContentValues();
        vals.put("CID", item.mContentID);
        vals.put("NAME", item.mContentName);
        vals.put("DESCRIPTION", item.mDescription);
        vals.put("FORMAT", item.mContentFormat);
        vals.put("COVER_FNAME", item.mCoverFileName);
        vals.put("COVER_SUFFIX", item.mCoverSuffix);
        vals.put("PAGE_NUM", item.mPageNum);
        vals.put("SCROLL_MODE", item.mScrollMode);
        vals.put("IMG_FNAME", item.mImageFileName);
        vals.put("IMG_SUFFIX", item.mImageSuffix);
        vals.put("TEXT_FNAME", item.mTextFileName);
        vals.put("TEXT_SUFFIX", item.mTextSuffix);
        vals.put("COVER_TYPE", item.mCoverType);
        vals.put("M_IMG_W", item.mMidImageWidth);
        vals.put("M_IMG_H", item.mMidImageHeight);
        vals.put("L_IMG_W", item.mLargeImageWidth);
        vals.put("L_IMG_H", item.mLargeImageHeight);
        vals.put("COPYRIGHT", item.mCopyright);
        vals.put("ISSUER_NAME", item.mIssuerName);
        vals.put("ISSUER_URL", item.mIssuerURL);
        vals.put("LAST_UPDATE", item.mLastUpdate);
        vals.put("CVER", item.mContentVer);
        String lang;
        // mLanguage must be non-null whenever mUseMultiLanguage is set. An empty list is written
        // as "MULTI" alone, which reads back as not multi-language.
        if (item.mUseMultiLanguage) {
            StringBuilder lang_buf = new StringBuilder("MULTI");
            for (int i = 0; i < item.mLanguage.size(); i++) {
                lang_buf.append(",");
                lang_buf.append(item.mLanguage.get(i));
            }
            lang = lang_buf.toString();
        } else {
            lang = "DEFAULT";
        }
        vals.put("LANGUAGE", lang);

        String index;
        if (item.mUseIndexView) {
            StringBuilder lang_buf = new StringBuilder("ENABLE");
            for (int i = 0; i < item.mIndex.size(); i++) {
                lang_buf.append(",");
                lang_buf.append(item.mIndex.get(i));
            }
            index = lang_buf.toString();
        } else {
            index = "DISABLE";
        }
        vals.put("INDEXVIEW", index);

        vals.put("JSON_SUFFIX", item.mJsonSuffix);

        // An empty mDailyPage is written as "DAILY" alone, which reads back with dailyContent
        // false.
        String daily_page;
        if (item.mUseDailyContent) {
            StringBuilder daily_buf = new StringBuilder("DAILY");
            for (int i = 0; i < item.mDailyPage.size(); i++) {
                daily_buf.append(",");
                daily_buf.append(item.mDailyPage.get(i));
            }
            daily_page = daily_buf.toString();
        } else {
            daily_page = "NONE";
        }
        vals.put("DAILYPAGE", daily_page);

        String daily_index;
        // DAILYINDEX gets values only when daily content is on and the index list is non-empty.
        // Otherwise it is "NONE", which the reader ignores.
        if (item.mUseDailyContent && (item.mDailyIndex != null && item.mDailyIndex.size() > 0)) {
            StringBuilder daily_buf = new StringBuilder("DAILY");
            for (int i = 0; i < item.mDailyIndex.size(); i++) {
                daily_buf.append(",");
                daily_buf.append(item.mDailyIndex.get(i));
            }
            daily_index = daily_buf.toString();
        } else {
            daily_index = "NONE";
        }
        vals.put("DAILYINDEX", daily_index);

        vals.put("ORIENTATION", item.mOrientation);

        int lookinside = 0;
        if (item.mLookInside) {
            lookinside = 1;
        }
        vals.put("LOOKINSIDE", lookinside);

        vals.put("PERMISSION_HEAD", Integer.valueOf(item.mPermissionHeadPage));

        vals.put("PERMISSION_TAIL", Integer.valueOf(item.mPermissionTailPage));

        // mDownloadedDate must not be null, because formatting null throws. Inside addContentInfo
        // that exception rolls back the whole batch.
        vals.put("DOWNLOADED_DATE", mDateFormatFull.format(item.mDownloadedDate));

        final String cid[] = { item.mContentID };

        boolean is_exist = false;

        // Update-then-insert acts as an upsert on CID. Zero updated rows means no row exists yet,
        // and insert returns -1 on failure.
        try {
            if (0 == db.update("DOWNLOAD_LIST", vals, "CID= ?", cid)) {
                if (-1 != db.insert("DOWNLOAD_LIST", "", vals)) {
                    is_exist = true;
                }
            } else {
                is_exist = true;
            }
        } catch (Exception e) {
            Log.d("PUBLIS", "SQLiteException catched!");
        }

        return is_exist;

    }
}
