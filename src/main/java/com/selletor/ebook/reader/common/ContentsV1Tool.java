/*
 * Parses a V1 contents-list JSON payload and writes its entries into the database and the
 * in-memory online contents cache. addV1ContentsListAndDeleteDbIfNecessary decodes the bytes and
 * walks the contents array in batches of 20. Each batch is handed to
 * MGContentsManager.doAddContentsListOperate as a write runner. The runner may clear the stored
 * list, records the JSON version, on the first batch drops cached items of the page being loaded,
 * and calls parseAndAddContents. parseAndAddContents checks each entry field by field and builds
 * an MGOnlineContentsListItem and a DB-store record, then passes both to addContentToDbAndList.
 * The cache locks and the cover renderer are not used here; they are only forwarded into each new
 * list item.
 */
package com.selletor.ebook.reader.common;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talbeza.android.util.DateUtils;
import com.selletor.ebook.reader.common.MGContentsManager.UpdateDbResult;
import com.selletor.ebook.reader.common.MGDatabaseManager.WriteTransactinableRunner;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem.ContentsType;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem.CoverBitmapRendere;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem.TagGroup;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem.TagGroupInfo;
import com.selletor.ebook.reader.common.MGTaskManager.Cancellable;
import com.selletor.ebook.reader.common.SLIM_CONFIG.TagGroupType;
import com.selletor.ebook.reader.util.SearchUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.regex.Pattern;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

/**
 * Holds the collaborators that one parse run needs, plus mJsonVersion, which carries the decoded
 * version from the decode step into every batch runner of the same call.
 */
class ContentsV1Tool {
    /**
     * Page value meaning that no page was given: parseAndAddContents then leaves entries already
     * in the main cache untouched, and a dummy payload copies no page data.
     */
    final static int NONE_PAGE = 0;
    private static final String LOGTAG = "ContentsV1Tool : ";
    private final OnlineContentsItemCache mOnlineContentsItemCache;
    private final ReadLock mOnlineContentsItemCacheReadLock;
    private final WriteLock mOnlineContentsItemCacheWriteLock;
    private final CoverBitmapRendere mCoverRederer;
    private final MGContentsManager mContentsManager;
    private final MGDatabaseManager mDatabaseManager;
    /**
     * Set from json_version on each call and read by every batch runner, which stores it as
     * LIST_JSONVER.
     */
    private String mJsonVersion;

    /**
     * Only stores the references. The read and write locks are not taken here; they are handed
     * unchanged to every MGOnlineContentsListItem that parseAndAddContents builds.
     */
    ContentsV1Tool(MGContentsManager contentsManager, MGDatabaseManager dbManager,
                   OnlineContentsItemCache onlineContentsItemCache, ReadLock onlineContentsItemCacheReadLock,
                   WriteLock onlineContentsItemCacheWriteLock, CoverBitmapRendere coverRederer) {
        mContentsManager = contentsManager;
        mDatabaseManager = dbManager;
        mOnlineContentsItemCache = onlineContentsItemCache;
        mOnlineContentsItemCacheReadLock = onlineContentsItemCacheReadLock;
        mOnlineContentsItemCacheWriteLock = onlineContentsItemCacheWriteLock;
        mCoverRederer = coverRederer;
    }

    /**
     * 作品一覧と削除フラグを設定し、必要ならDBのコンテンツを削除します.
     *
     * @param needDelete           true DBの削除も行う.
     * @return [作品登録結果]
     */
    UpdateDbResult addV1ContentsListAndDeleteDbIfNecessary(
            byte[] dataSrc, boolean saveToBothContentsTable, Cancellable cancellable, boolean needDelete, final int page) {
        // Batch size: each write transaction covers at most this many entries. For example, 45
        // entries become three transactions starting at indexes 0, 20 and 40, and the last one
        // handles only indexes 40 to 44.
        final int iNumOfZennerItemsUpdatedWhole = 20;
        // Null data fails at once with RESULT_NG, before any DB, cache or last-update change.
        if (dataSrc == null) {
            return UpdateDbResult.RESULT_NG;
        }
        Log.d("PUBLIS", LOGTAG + "addV1ContentsListAndDeleteDbIfNecessary() page=" + page);
        Map<String, Object> node;
        try {
            // A decoding error, an I/O error or a top level that is not a JSON object all end in
            // RESULT_NG, and nothing has been written at that point.
            node = (Map<String, Object>) JSON.decode(new ByteArrayInputStream(dataSrc));
        } catch (JSONException e1) {
            e1.printStackTrace();
            return UpdateDbResult.RESULT_NG;
        } catch (IOException e1) {
            e1.printStackTrace();
            return UpdateDbResult.RESULT_NG;
        } catch (ClassCastException e2) {
            e2.printStackTrace();
            return UpdateDbResult.RESULT_NG;
        }
        // The version is kept in a field so the anonymous runners below can write it into app
        // data.
        mJsonVersion = (String) node.get("json_version");
        ArrayList<Object> contents = (ArrayList<Object>) node.get("contents");
        boolean contentDummyMode = false;

        // The empty_v1_json key marks a dummy payload; only its presence is tested, not its value.
        final boolean isDummy = node.containsKey("empty_v1_json");
        final boolean isContentsEmpty = contents.isEmpty();
        final int size;

        System.gc();

        // An empty list still yields size 1, so the loop runs one transaction. That pass deletes
        // the stored list when asked, writes the version and, in dummy mode, copies page data;
        // with a non-dummy empty list, parseAndAddContents finds no entries to add.
        if (isContentsEmpty && isDummy) {
            size = 1;
            contentDummyMode = true;
        } else {
            contentDummyMode = false;
            if (isContentsEmpty) {
                size = 1;
            } else {
                size = contents.size();
            }
        }
        // DB更新時刻を更新.
        mContentsManager.setLastUpdate("1");

        UpdateDbResult retCode = UpdateDbResult.RESULT_OK;
        // The version pattern and both date formats are built once and shared by every batch and
        // entry instead of being created per entry.
        Pattern versionSeparateIntPattern = MGContentsManager.generateContentVersionSeparateIntPattern();
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        final SimpleDateFormat format_full = DateUtils.getSimpleDataFormatFull();
        // トランザクションはDB操作の大きさに応じて細かく分割します。
        // 具体的には20件単位で処理を分けて行います。
        for (int istart = 0; istart < size; istart += iNumOfZennerItemsUpdatedWhole) {
            // Cancellation is checked only between batches. Batches already committed stay in the
            // DB, and the call returns RESULT_CANCEL.
            if (cancellable != null && cancellable.isTaskCancelled()) {
                Log.w("PUBLIS", LOGTAG + "addContentsListNoDeleteDb cancelled return UpdateDbResult.RESULT_CANCEL");
                retCode = UpdateDbResult.RESULT_CANCEL;
                break;
            }
            // May exceed contents.size(); parseAndAddContents bounds its loop by both values.
            final int iend = istart + iNumOfZennerItemsUpdatedWhole;
            // Copied into final locals because the anonymous runner can only capture effectively
            // final values, while istart and needDelete change each iteration.
            final int istart_for_closure = istart;
            final boolean iNeedDelete = needDelete;
            // The delete flag is captured for this batch and then cleared, so the stored list is
            // deleted only inside the first transaction and later batches append to it.
            needDelete = false;
            final boolean dummyMode = contentDummyMode;
            WriteTransactinableRunner wt = new WriteTransactinableRunner() {
                @Override
                public int run(final SQLiteDatabase db) {
                    boolean success = false;
                    try {

                        int iend_closue = iend;

                        if (iNeedDelete) {
                            // DB内の作品一覧を削除
                            mDatabaseManager.deleteContentsList(db);
                        }
                        // バージョンをDBに投入.
                        mDatabaseManager.setAppData("LIST_JSONVER", mJsonVersion);

                        if (!dummyMode) {
                            // The start index is compared with NONE_PAGE (0), so cache pruning
                            // runs only in the first batch, before any of this call's entries are
                            // added.
                            if (istart_for_closure == NONE_PAGE) {
                                // Drops from the main cache every item whose mV1Page equals the
                                // page being loaded, so items no longer in this page's list do not
                                // linger; the backup map is left as it is.
                                mOnlineContentsItemCache.operate(new OnlineContentsItemCache.CacheOperator() {
                                    @Override
                                    public void operate(Map<String, MGOnlineContentsListItem> main,
                                                        Map<String, MGOnlineContentsListItem> backup) {
                                        // Removal goes through the iterator of the values view,
                                        // which removes the mapping from main itself; removing
                                        // through the map during the loop would throw
                                        // ConcurrentModificationException for standard maps.
                                        Collection<MGOnlineContentsListItem> col = main.values();
                                        Iterator<MGOnlineContentsListItem> it = col.iterator();
                                        while (it.hasNext()) {
                                            MGOnlineContentsListItem item = it.next();
                                            if (item.mV1Page == page) {
                                                it.remove();
                                            }
                                        }
                                    }
                                });
                            }

                            // Adds entries from istart up to iend - 1 using this transaction's db.
                            parseAndAddContents(contents, istart_for_closure, iend_closue, saveToBothContentsTable,
                                    page, db, format, format_full, versionSeparateIntPattern);
                        } else {
                            // A dummy payload adds no entries. With NONE_PAGE, the batch does
                            // nothing beyond the optional delete and the version write.
                            if (page != NONE_PAGE) {
                                // ダミーJSONの場合は、ページ情報をreadableからwritableへコピーする。
                                mDatabaseManager.copyContentItemToWritableFromReadable(db
                                        , page);
                            }

                        }

                        // トランザクションが正常終了したことを登録.
                        db.setTransactionSuccessful();
                        // success becomes true only after the transaction is marked successful.
                        // Any exception before that, SQL or otherwise, is logged and turns into
                        // RESULT_NG instead of propagating.
                        success = true;
                    } catch (final SQLException e) {
                        e.printStackTrace();
                        Log.e("PUBLIS", "addContentsListNoDeleteDb SQLexception received" + e);
                    } catch (final Exception ee) {
                        ee.printStackTrace();
                        Log.e("PUBLIS", "addContentsListNoDeleteDb exception received" + ee);
                    }
                    // The runner reports through the integer form of UpdateDbResult rather than
                    // the enum itself.
                    final int ret = success ? UpdateDbResult.toIntegerValue(UpdateDbResult.RESULT_OK)
                            : UpdateDbResult.toIntegerValue(UpdateDbResult.RESULT_NG);
                    return ret;
                }
            };
            retCode = mContentsManager.doAddContentsListOperate(saveToBothContentsTable,
                    iend % iNumOfZennerItemsUpdatedWhole * 2 == 0, wt);
            // Any result other than RESULT_OK stops the loop, leaving earlier batches in place.
            if (retCode != UpdateDbResult.RESULT_OK) {
                break;
            }
        }

        // Only a fully successful run is refined: an empty contents array, dummy or not, reports
        // RESULT_CONTENT_EMPTY so callers can tell it from a list that added entries. Cancel and
        // NG codes pass through unchanged.
        if (retCode == UpdateDbResult.RESULT_OK) {
            if (isContentsEmpty) {
                retCode = UpdateDbResult.RESULT_CONTENT_EMPTY;
            } else {
                retCode = UpdateDbResult.RESULT_OK;
            }
        }
        return retCode;
    }

    /**
     * V1 Json文字列をパースしてDB/リストに追加します.
     */
    private void parseAndAddContents(final ArrayList<Object> contents, int istart, int iend,
                                     boolean saveToBothContentsTable, int v1page,
                                     SQLiteDatabase db, SimpleDateFormat format, final SimpleDateFormat format_full,
                                     Pattern versionSeparateIntPattern) {
        // One record object serves every entry in the batch, and set overwrites its fields before
        // each addContentToDbAndList call.
        MGOnlineContentsListItemForDBStore dbItem = new MGOnlineContentsListItemForDBStore();
        // Bounded by both the list size and the batch end, so the last batch can be shorter than
        // 20.
        for (int i = istart; i < contents.size() && i < iend; i++) {
            String content_id;
            String product_id = null;
            String content_version;
            String content_title;
            int content_currency = 0;
            String content_cover_url;
            String content_price;
            String tags = null;
            int volume;
            String title2 = null;
            String description = null;
            String description2 = null;
            String author = null;
            long cover_timestamp = 0;
            Date free_period_start = null;
            Date free_period_end = null;
            String series = null;
            String author2 = null;
            Date deliver_start = null;
            int rating = 0;
            String genre = null;

            ArrayList<TagGroup> tagGroups;

            String preview = null;
            boolean isPurchased = false;
            Date purchasedDate = null;
            String publisher2 = null;
            String magazine = null;
            String bookSize2 = null;
            String storeUrl = null;
            boolean supportReadingAloud = false;
            Map<String, Object> inode;
            String publisher = null;

            // V3json未定義の変数

            int sort_code = 0;
            // sort_code, available, isLookInside and isTradePaper are reset for each entry.
            // subsequentId and product_id are never filled from the JSON, so they stay null.
            boolean available = false;
            String subsequentId = null;
            boolean isLookInside = false;
            boolean isTradePaper = false;

            // Each entry must be a JSON object. Any other element type throws ClassCastException,
            // which the batch runner catches and turns into a failed transaction.
            inode = (Map<String, Object>) contents.get(i);

            // A missing or empty content_id skips only this entry without failing the batch, as do
            // the later required-field checks.
            if (inode.containsKey("content_id")) {
                content_id = (String) inode.get("content_id");
                if (content_id.length() == 0) {
                    Log.w("PUBLIS", LOGTAG + "addContentsListAndDeleteDbIfNecessary() contents id lenght is 0");
                    continue;
                }
            } else {
                // content_id is NG
                Log.w("PUBLIS", LOGTAG + "addContentsListAndDeleteDbIfNecessary() contents id not found");
                continue;
            }

            {
                // In a load with no page, entries already in the main cache are kept and not
                // re-added; with a page number they are always rebuilt.
                MGOnlineContentsListItem currentItem = mOnlineContentsItemCache.getMainCacheItem(content_id);
                // 既存リストにアイテムがあり、ページ指定がない場合は更新しない。
                if ((currentItem != null) && (v1page == NONE_PAGE)) {
                    continue;
                }
            }

            // Entries without latest_versions fall to the final else branch and are only logged.
            if (inode.containsKey("latest_versions")) {
                String vformat = null;
                Map<String, Object> versions = (Map<String, Object>) inode.get("latest_versions");
                // The first format in CONFIG_USE_CONTENT_FORMAT_LIST that the entry offers wins,
                // so the list order sets the preference when several formats are present.
                for (String iformat : SLIM_CONFIG.CONFIG_USE_CONTENT_FORMAT_LIST) {
                    if (versions.containsKey(iformat)) {
                        vformat = iformat;
                        break;
                    }
                }
                if (vformat == null) {
                    Log.w("PUBLIS", LOGTAG + "addContentsListAndDeleteDbIfNecessary() vformat == null");
                    continue;
                }

                // The version must be a JSON number. It is converted to text with the shared
                // pattern, and a null or empty result skips the entry.
                BigDecimal version = (BigDecimal) versions.get(vformat);
                if (version == null) {
                    Log.w("PUBLIS", LOGTAG + "addContentsListAndDeleteDbIfNecessary() version == null");
                    continue;
                }
                content_version = MGContentsManager.convertContentVerInt2Str(version.intValue(), versionSeparateIntPattern);

                if (content_version == null || content_version.length() == 0) {
                    Log.w("PUBLIS", LOGTAG + "addContentsListAndDeleteDbIfNecessary() content_vertion == null or lenght is 0");
                    continue;
                }
                // The chosen format key is kept in integer form for both the list item and the DB
                // record.
                final int content_format = MGContentsManager.convertContentFormatStrToInt(vformat);

                if (inode.containsKey("name")) {
                    content_title = (String) inode.get("name");
                    if (content_title.length() == 0) {
                        Log.w("PUBLIS", LOGTAG + "addContentsListAndDeleteDbIfNecessary() title lenght is 0");
                        continue;
                    }
                } else {
                    // content_name is NG
                    Log.w("PUBLIS", LOGTAG + "addContentsListAndDeleteDbIfNecessary() title not found");
                    continue;
                }

                if (inode.containsKey("description")) {
                    description = (String) inode.get("description");
                }
                // cover_url takes precedence over thumbnail. Whichever is used must be non-empty,
                // and an entry with neither is skipped.
                if (inode.containsKey("cover_url")) {
                    content_cover_url = (String) inode.get("cover_url");
                    if (content_cover_url.length() == 0) {
                        Log.w("PUBLIS", LOGTAG + "addContentsListAndDeleteDbIfNecessary() content_cover_url's lenght is 0");
                        continue;
                    }
                } else if (inode.containsKey("thumbnail")) {
                    content_cover_url = (String) inode.get("thumbnail");
                    if (content_cover_url.length() == 0) {
                        Log.w("PUBLIS", LOGTAG + "addContentsListAndDeleteDbIfNecessary() content_thumbnail's lenght is 0");
                        continue;
                    }
                } else {
                    // マンガ表紙のURLなし
                    Log.w("PUBLIS", LOGTAG + "addContentsListAndDeleteDbIfNecessary() thumbnail not found");
                    continue;
                }

                // cover_timestamp arrives as a date string and is converted to milliseconds; when
                // absent it stays 0.
                if (inode.containsKey("cover_timestamp")) {
                    String coverTimeStampString = (String) inode.get("cover_timestamp");
                    cover_timestamp = DateUtils.convertDateStrToMSec(coverTimeStampString);
                }

                // price must be a JSON number and is stored as its decimal text; for example, 540
                // becomes "540".
                if (inode.containsKey("price")) {
                    BigDecimal value = (BigDecimal) inode.get("price");
                    content_price = value.toString();
                    if (content_price.length() == 0) {
                        Log.w("PUBLIS", LOGTAG + "addContentsListAndDeleteDbIfNecessary() price's length is 0");
                        continue;
                    }
                } else {
                    // content_price is NG
                    Log.w("PUBLIS", LOGTAG + "addContentsListAndDeleteDbIfNecessary() content_price not found");
                    continue;
                }
                if (inode.containsKey("currency")) {
                    String currency = (String) inode.get("currency");
                    if (currency.length() == 0) {
                        Log.w("PUBLIS", LOGTAG + "addContentsListAndDeleteDbIfNecessary() currrency's lenght is 0");
                        continue;
                    }
                    // The currency code maps to 0 for JPY and to 1 for any other non-empty value.
                    if (currency.equals("JPY")) {
                        content_currency = 0;
                    } else {
                        content_currency = 1;
                    }
                } else {
                    // currency is NG
                    Log.w("PUBLIS", LOGTAG + "addContentsListAndDeleteDbIfNecessary() currrency not found");
                    continue;
                }

                tagGroups = new ArrayList<TagGroup>();
                // tags must be a JSON object. Its keys are matched against the enabled tag group
                // types, and keys that match no type are ignored.
                if (inode.containsKey("tags")) {
                    LinkedHashMap<String, Object> tagsNode = (LinkedHashMap<String, Object>) inode.get("tags");
                    // tag settings
                    List<String> keyList = new ArrayList<String>(tagsNode.keySet());

                    for (TagGroupType tagGroupType : SLIM_CONFIG.mAvailableTagGroupList) {
                        String tagGroupKey;
                        // Keys are the lowercase enum names, except PDF_SETTINGS, whose key is
                        // PDF_settings. Groups are added in mAvailableTagGroupList order, not in
                        // JSON order.
                        String tagGroupName = tagGroupType.toString().toLowerCase();
                        if (tagGroupName.equalsIgnoreCase(TagGroupType.PDF_SETTINGS.toString())) {
                            tagGroupKey = "PDF_settings";
                        } else {
                            tagGroupKey = tagGroupName;
                        }

                        if (keyList.contains(tagGroupKey)) {
                            ArrayList<TagGroupInfo> tagGroupInfo = new ArrayList<TagGroupInfo>();
                            Map<String, Object> json_info = (Map<String, Object>) tagsNode.get(tagGroupKey);
                            // A JSONException here is only logged, and the group is still added
                            // with the tagGroupInfo list as it stands.
                            try {
                                mContentsManager.generateAndAddTagGroupInfo(json_info, tagGroupInfo);
                            } catch (org.json.JSONException e) {
                                e.printStackTrace();
                            }
                            TagGroup tagGroup = new TagGroup(tagGroupType, tagGroupInfo);
                            tagGroups.add(tagGroup);
                        }
                    }
                }

                if (inode.containsKey("serial")) {
                    series = (String) inode.get("serial");
                    // series == "" OK
                }
                // volume and rating arrive as strings and are parsed with Integer.valueOf. A
                // non-numeric value throws NumberFormatException, which fails the whole batch; a
                // missing volume becomes -1 and a missing rating stays 0.
                if (inode.containsKey("volume")) {
                    volume = Integer.valueOf((String) inode.get("volume"));
                } else {
                    volume = -1;
                }
                // An empty author is stored as null, while an empty serial, publisher, name2 or
                // description2 is kept as an empty string.
                if (inode.containsKey("author")) {
                    author = (String) inode.get("author");
                    if (author.length() == 0) {
                        author = null;
                    }
                }
                if (inode.containsKey("author2")) {
                    author2 = (String) inode.get("author2");
                    author2 = SearchUtils.normalizeFurigana(author2);
                }
                if (inode.containsKey("publisher")) {
                    publisher = (String) inode.get("publisher");
                    // publisher == "" OK
                }
                if (inode.containsKey("rating")) {
                    rating = Integer.valueOf((String) inode.get("rating"));
                }
                if (inode.containsKey("name2")) {
                    title2 = (String) inode.get("name2");
                    title2 = SearchUtils.normalizeFurigana(title2);
                    // title2 == "" OK
                }
                if (inode.containsKey("content_genre")) {
                    genre = (String) inode.get("content_genre");
                }
                if (inode.containsKey("preview_url")) {
                    preview = (String) inode.get("preview_url");
                }
                if (inode.containsKey("description2")) {
                    description2 = (String) inode.get("description2");
                    // description2 == "" OK
                }
                // The free period is two yyyyMMdd dates joined by one or more hyphens. Any other
                // token count leaves both dates null, and a parse failure on either one clears
                // both, so they are only ever set as a pair.
                if (inode.containsKey("content_free_period")) {
                    String free_period;
                    free_period = (String) inode.get("content_free_period");
                    String[] tokens;
                    String delims = "[-]+";
                    tokens = free_period.split(delims);
                    if (tokens.length == 2) {
                        try {
                            free_period_start = format.parse(tokens[0]);
                            free_period_end = format.parse(tokens[1]);
                        } catch (ParseException e) {
                            // 正しくない日付はnullにするだけ
                            e.printStackTrace();

                            free_period_start = null;
                            free_period_end = null;
                        }
                    }
                }
                if (inode.containsKey("sort_code")) {
                    // sort_code must be a JSON number; intValue drops any fractional part.
                    sort_code = ((BigDecimal) inode.get("sort_code")).intValue();
                }
                // A malformed deliver_start_date is logged and left null rather than skipping the
                // entry.
                if (inode.containsKey("deliver_start_date")) {
                    try {
                        deliver_start = format_full.parse((String) inode.get("deliver_start_date"));
                    } catch (ParseException e) {
                        // 正しくない日付はnullにするだけ
                        e.printStackTrace();

                        deliver_start = null;
                    }
                }

                // The contents type comes from the first CONTENT_TYPE group that has at least one
                // info entry, using that entry's tag item; without such a group it stays
                // ContentsType.none.
                ContentsType contents_type = ContentsType.none;
                {
                    if (tagGroups != null && !tagGroups.isEmpty()) {
                        SEARCH:
                        for (TagGroup tagGroup : tagGroups) {
                            // 情報を持つCONTENT_TYPEのタググループが見つかったら、処理を抜ける
                            if (tagGroup.mTagGroupType == TagGroupType.CONTENT_TYPE) {
                                if (tagGroup.mTagGroupInfo != null && tagGroup.mTagGroupInfo.length != 0) {
                                    contents_type = MGOnlineContentsListItem
                                            .convertContentsType(tagGroup.mTagGroupInfo[0].mTagItem);
                                    break SEARCH;
                                }
                            }
                        }
                    }
                }
                // available defaults to true when the key is missing; when present, it must be a
                // JSON boolean.
                available = true;
                if (inode.containsKey("available")) {
                    available = (Boolean) inode.get("available");
                }

                // 早読対応
                if (inode.containsKey("look_inside")) {
                    // Only the value 1 turns look-inside on; any other number leaves it false.
                    int look_inside = ((BigDecimal) inode.get("look_inside")).intValue();
                    if (look_inside == 1) {
                        isLookInside = true;
                    }
                }
                if (inode.containsKey("content_publisher")) {
                    publisher2 = (String) inode.get("content_publisher");
                }
                if (inode.containsKey("magazine_url")) {
                    magazine = (String) inode.get("magazine_url");
                }
                if (inode.containsKey("ebook_size")) {
                    bookSize2 = (String) inode.get("ebook_size");
                }
                if (inode.containsKey("isReadingAloud")) {
                    supportReadingAloud = (Boolean) inode.get("isReadingAloud");
                }
                if (inode.containsKey("content_store_url")) {
                    storeUrl = (String) inode.get("content_store_url");
                }

                {
                    // Trade paper follows the first TRADE_PAPER group that has info: a first tag
                    // item equal to ON in any letter case gives true, anything else gives false.
                    if (tagGroups != null && !tagGroups.isEmpty()) {
                        SEARCH:
                        for (TagGroup tagGroup : tagGroups) {
                            // 情報を持つTRADE_PAPERのタググループが見つかったら、処理を抜ける
                            if (tagGroup.mTagGroupType == TagGroupType.TRADE_PAPER) {
                                if (tagGroup.mTagGroupInfo != null && tagGroup.mTagGroupInfo.length != 0) {
                                    String trade_paper_str = tagGroup.mTagGroupInfo[0].mTagItem;
                                    if (trade_paper_str.equalsIgnoreCase("ON")) {
                                        isTradePaper = true;
                                    } else {
                                        isTradePaper = false;
                                    }
                                    break SEARCH;
                                }
                            }
                        }
                    }
                }

                // The item is built with isPurchased false and a null purchase date. The record
                // below reads purchase state and look-inside back through item's accessors rather
                // than from these locals.
                MGOnlineContentsListItem item = new MGOnlineContentsListItem(content_id,
                        content_title,
                        title2,
                        content_cover_url,
                        cover_timestamp,
                        description,
                        description2,
                        content_price,
                        content_currency,
                        content_version,
                        tags,
                        series,
                        volume,
                        author,
                        author2,
                        publisher,
                        rating,
                        genre,
                        preview,
                        sort_code,
                        deliver_start,
                        contents_type,
                        publisher2,
                        magazine,
                        bookSize2,
                        supportReadingAloud,
                        storeUrl,
                        subsequentId,
                        tagGroups,
                        available,
                        isPurchased,
                        purchasedDate,
                        isLookInside,
                        content_format,
                        v1page,
                        isTradePaper,
                        mCoverRederer,
                        mDatabaseManager,
                        mOnlineContentsItemCacheReadLock,
                        mOnlineContentsItemCacheWriteLock);
                // Unlike the list item, the record also carries the free period dates; tags is
                // null for both.
                dbItem.set(content_id, product_id, content_title, title2, content_cover_url,
                        cover_timestamp,
                        description, description2, content_price, content_currency, item.isPurchased(), content_version,
                        tags, series, volume, author, author2, publisher, rating, genre, preview, item.getPurchasedDate(),
                        free_period_start, free_period_end, item.hasLookInside(), sort_code, deliver_start,
                        publisher2, magazine, bookSize2, supportReadingAloud, storeUrl, subsequentId, tagGroups,
                        available, content_format, v1page, isTradePaper);
                // The list item and the record go out together with the batch's db, so adding this
                // entry happens on the connection of the current transaction.
                mContentsManager.addContentToDbAndList(db, saveToBothContentsTable, item, dbItem);
            } else {
                Log.w("PUBLIS", LOGTAG + "addContentsListAndDeleteDbIfNecessary() not found latest_version");
            }
        }
    }

}
