/*
 * Turns a JSON catalogue of online contents, supplied as raw bytes, into database rows and list
 * items. It decodes the JSON with JSONIC and picks the widest listed resolution that is still
 * narrower than the portrait screen width. It then walks the "contents" array in batches of 20,
 * and each batch becomes a WriteTransactinableRunner handed to
 * MGContentsManager.doAddContentsListOperate. Inside each runner, parseAndAddContents checks and
 * converts every entry, builds an MGOnlineContentsListItem and a DB store object, and passes both
 * to addContentToDbAndList. The old list is deleted and the main item cache cleared only in the
 * first batch, and cancellation is checked before each batch. Entries that carry a delivery stop
 * date are gathered into a preference list, which is saved at the end of every batch.
 */
package com.selletor.ebook.reader.common;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talbeza.android.util.DateUtils;
import com.talbeza.android.util.ScreenUtils;
import com.selletor.ebook.reader.bookshelf.CIDPreferenceManager;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.regex.Pattern;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

class ContentsListTool {
    private final Context mContext;

    private final MGDatabaseManager mDatabaseManager;

    private final MGContentsManager mContentsManager;

    /**
     * Main item cache shared with MGContentsManager. It is cleared when the list is rebuilt, and
     * it is read to keep the purchase state of items that are already known.
     */
    private final OnlineContentsItemCache mOnlineContentsItemCache;

    /**
     * Both cache locks are never used here directly; they are passed on to every
     * MGOnlineContentsListItem that gets built.
     */
    private final ReadLock mOnlineContentsItemCacheReadLock;

    private final WriteLock mOnlineContentsItemCacheWriteLock;

    private final CoverBitmapRendere mCoverRederer;

    /**
     * Taken from the root "version" key on each call and read later inside every batch runner, so
     * it must be set before the first runner executes.
     */
    private String mJsonVersion;

    private static final String LOGTAG = "ContentListTool : ";

    ContentsListTool(Context context, MGContentsManager mgs,
            MGDatabaseManager mgdm,
            OnlineContentsItemCache onlineContentsItemCache,
            ReentrantReadWriteLock.ReadLock onlineContentsItemCacheReadLock,
            ReentrantReadWriteLock.WriteLock onlineContentsItemCacheWriteLock,
            CoverBitmapRendere cbr) {
        mContext = context;
        mContentsManager = mgs;
        mDatabaseManager = mgdm;
        mOnlineContentsItemCache = onlineContentsItemCache;
        mOnlineContentsItemCacheReadLock = onlineContentsItemCacheReadLock;
        mOnlineContentsItemCacheWriteLock = onlineContentsItemCacheWriteLock;
        mCoverRederer = cbr;
    }

    /**
     * Returns RESULT_NG for null input, a decode error, an empty root array or no usable
     * resolution. It returns RESULT_CANCEL when cancelled before a batch, and it returns the first
     * non-OK result of a batch. Otherwise it returns RESULT_OK. Batches finished before a failure
     * or a cancel are not undone here. With an empty "contents" array no runner is created, so no
     * deletion happens even when needDelete is true.
     */
    UpdateDbResult addContentsListAndDeleteDbIfNecessary(byte[] json,
            final boolean saveToBothContentsTable,
            Cancellable cancellable, boolean needDelete) {
        UpdateDbResult ret = UpdateDbResult.RESULT_NG;
        if (json == null)
            return ret;

        // The portrait width is the upper bound for choosing a resolution, whatever the current
        // orientation.
        int width = ScreenUtils.getScreenWidthPortrait(mContext);

        final ArrayList<Object> node;
        try {
            node = JSON.decode(new ByteArrayInputStream(json));
        } catch (JSONException e1) {
            e1.printStackTrace();
            return UpdateDbResult.RESULT_NG;
        } catch (IOException e1) {
            e1.printStackTrace();
            return UpdateDbResult.RESULT_NG;
        }

        // The root must be a JSON array; only its first element is read.
        final int rootSize = node.size();
        if (rootSize <= 0) {
            return UpdateDbResult.RESULT_NG;
        }

        @SuppressWarnings("unchecked")
        final Map<String, Object> inode = (Map<String, Object>) node.get(0);
        System.gc();

        String resolution = null;

        // Picks the widest resolution strictly narrower than the screen. Example: width 720 with
        // entries 480, 640 and 800 gives 480 first, then 640 replaces it, and 800 is rejected
        // because it is not below 720. A resolution equal to the screen width is never chosen.
        if (inode.containsKey("resolutions")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> resolutions = (Map<String, Object>) inode
                    .get("resolutions");
            int current_resolution_width = 0;
            for (String ikey : resolutions.keySet()) {
                // JSONIC decodes JSON numbers as BigDecimal, so each resolution value has to be a
                // JSON number for this cast to succeed.
                java.math.BigDecimal d = (java.math.BigDecimal) resolutions
                        .get(ikey);
                int resolution_width = d.intValue();

                // 現在選択中の解像度と比較して、画面サイズより小さくなる一番大きい解像度を選択
                if ((width > resolution_width)
                        && (resolution_width > current_resolution_width)) {
                    resolution = ikey;
                    current_resolution_width = resolution_width;
                }
            }
            // When every listed resolution is at least as wide as the screen, nothing is written
            // at all.
            if (resolution == null) {
                Log.w("PUBLIS", LOGTAG
                        + "addContentsListAndDeleteDbIfNecessary() resolution not found.");
                return UpdateDbResult.RESULT_NG;
            }
        } else {
            Log.w("PUBLIS", LOGTAG
                    + "addContentsListAndDeleteDbIfNecessary() resolutions not found.");
            return UpdateDbResult.RESULT_NG;
        }

        // Built once here and reused for every entry's version conversion in every batch.
        final Pattern versionSeparateIntPattern = MGContentsManager
                .generateContentVersionSeparateIntPattern();

        // JSONからプロパティを取得
        mJsonVersion = (String) inode.get("version");
        mContentsManager
                .setLastUpdate((String) inode.get("last_update"));

        @SuppressWarnings("unchecked")
        final ArrayList<Object> node2 = (ArrayList<Object>) inode
                .get("contents");
        // An empty list is only logged. Processing goes on and the call ends with RESULT_OK.
        if (node2.isEmpty()) {
            Log.w("PUBLIS",
                    "ContentListTool : addContentsListAndDeleteDbIfNecessary() contents is empty. Currentry it doesn't v1 mode. Are you sure?");
        }

        // データ一時格納
        final String resolution2 = resolution;

        // Both formatters are created once and shared by all batches. format reads the free period
        // in yyyyMMdd form; format_full reads the delivery start date and the purchase date.
        System.gc();
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        final SimpleDateFormat format_full = DateUtils
                .getSimpleDataFormatFull();
        // Example: 45 entries give the windows [0,20), [20,40) and [40,60). parseAndAddContents
        // stops at the list size, so the last window covers only entries 40 to 44.
        for (int start = 0; start < node2.size(); start += 20) {
            // Cancellation is checked only between batches, never in the middle of one.
            if (cancellable != null && cancellable.isTaskCancelled()) {
                Log.w("PUBLIS",
                        "ContentListTool : addContentsListNoDeleteDb cancelled return UpdateDbResult.RESULT_CANCEL");
                return UpdateDbResult.RESULT_CANCEL;
            }
            // These final copies let the anonymous runner capture values that are fixed for this
            // batch.
            final int istart = start;
            final int iend = start + 20;
            // The flag is captured before it is reset, so only the first runner deletes and later
            // runners append to what it wrote.
            final boolean iNeedDelete = needDelete;
            // 削除は最初のまとまりでのみ行う
            needDelete = false;
            // DBに情報を追加するタスクを生成
            final WriteTransactinableRunner wt = new MGDatabaseManager.WriteTransactinableRunner() {
                @Override
                public int run(SQLiteDatabase sqliteDatabase) {
                    boolean retval = false;

                    try {
                        // The main cache is cleared in the same step as the table delete. Entries
                        // of this batch are then looked up in an emptied cache, so their purchase
                        // state comes from the JSON.
                        if (iNeedDelete == true) {
                            mDatabaseManager
                                    .deleteContentsList(sqliteDatabase);
                            mOnlineContentsItemCache.clearMainCache();
                        }

                        // Written again in every batch, so the stored list version is present as
                        // soon as any batch succeeds.
                        mDatabaseManager.setAppData("LIST_JSONVER", mJsonVersion);
                        parseAndAddContents(node2, istart, iend,
                                saveToBothContentsTable, sqliteDatabase, format,
                                format_full, resolution2,
                                versionSeparateIntPattern);

                        // Reached only when every step above completed without throwing. Any
                        // exception, including a parse or cast failure inside parseAndAddContents,
                        // skips this call and the runner reports RESULT_NG.
                        sqliteDatabase.setTransactionSuccessful();
                        retval = true;
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Log.e("PUBLIS",
                                "addContentsListNoDeleteDb SQLexception received"
                                        + e);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("PUBLIS",
                                "addContentsListNoDeleteDb exception received"
                                        + e);
                    }
                    // The runner has to return an int, so the enum result is converted with
                    // toIntegerValue.
                    return retval ? UpdateDbResult.toIntegerValue(
                            UpdateDbResult.RESULT_OK)
                            : UpdateDbResult.toIntegerValue(
                                    UpdateDbResult.RESULT_NG);
                }
            };

            // The second flag is true on every second batch, when iend is 40, 80 and so on.
            ret = mContentsManager.doAddContentsListOperate(
                    saveToBothContentsTable, iend % 40 == 0, wt);
            // The first batch that does not return RESULT_OK ends the whole operation with that
            // result.
            if (ret != UpdateDbResult.RESULT_OK)
                return ret;
        }

        return UpdateDbResult.RESULT_OK;
    }

    /**
     * Handles the entries from istart up to, but not including, the smaller of iend and the list
     * size. An entry that lacks a required field is logged and skipped. A wrong value type, a
     * non-numeric string given to Integer.valueOf, or a bad delivery start date throws, and the
     * runner catches it and fails the whole batch. The stop-day list is loaded from preferences at
     * the start and written back at the end, so each batch extends what the previous batch saved.
     */
    private void parseAndAddContents(final ArrayList<Object> node,
            final int istart, final int iend,
            final boolean saveToBothContentsTable, SQLiteDatabase db,
            final SimpleDateFormat format, final SimpleDateFormat format_full,
            final String resolution, final Pattern versionSeparateIntPattern)
            throws org.json.JSONException, ParseException {
        CIDPreferenceManager stopDayContentIDPrefManager = new CIDPreferenceManager(
                mContext.getApplicationContext());

        ArrayList<String> cidListStopDay = stopDayContentIDPrefManager
                .getStopDayCidList();

        // One store object is reused for every entry, and each set call overwrites the values from
        // the previous entry.
        MGOnlineContentsListItemForDBStore dbItem = new MGOnlineContentsListItemForDBStore();

        // The iend check stops the loop at the batch end, and the size check covers the last,
        // shorter batch.
        for (int i = istart; i < node.size(); i++) {
            if(i >= iend) {
                break;
            }

            // Values not read from the JSON below stay at these initial values when they reach the
            // item and the store object.
            String content_id;
            String title;
            String title2 = null; // これはnull許容なのでnull初期化
            String author;
            String author2 = null; // これはnull許容なのでnull初期化
            String publisher = null; // これはnull許容なのでnull初期化
            int rating = 0;
            String genre = null; // これはnull許容なのでnull初期化
            String preview = null; // これはnull許容なのでnull初期化
            String cover_file_name;
            long cover_timestamp = 0;
            String desc;
            String tags = null;
            String product_id = null;
            String price;
            int currency = 0;
            String content_version;
            String desc2 = null; // これはnull許容なのでnull初期化
            Date free_period_start = null; // これはnull許容なのでnull初期化
            Date free_period_end = null; // これはnull許容なのでnull初期化
            String series = null; // これはnull許容なのでnull初期化
            int volume;
            int sort_code = 0;
            Date deliver_start = null;
            Date purchasedDate = null;
            boolean isLookInside = false;
            int v1page = 0;
            String publisher2 = null;
            String magazine = null;
            String bookSize2 = null;
            boolean supportReadingAloud = false;
            String storeUrl = null;
            String subsequentId = null;

            boolean isTradePaper = false;
            boolean allowExpire = false;
            boolean allowExpireSpotted = false;

            @SuppressWarnings("unchecked")
            final Map<String, Object> inode = (Map<String, Object>) node.get(i);

            // Required keys are content_id, latest_versions with a usable format and resolution,
            // content_name, a cover url or thumbnail, content_price and content_currency. When any
            // of them is missing or empty, the entry is skipped.
            if (!inode.containsKey("content_id")) {
                Log.w("PUBLIS",
                        "ContentListTool : addContentsListAndDeleteDbIfNecessary() contents id not found");
                continue;
            }

            content_id = (String) inode.get("content_id");
            if (content_id.length() == 0) {
                Log.w("PUBLIS",
                        "ContentListTool : addContentsListAndDeleteDbIfNecessary() contents id lenght is 0");
                continue;
            }

            if (!inode.containsKey("latest_versions")) {
                Log.w("PUBLIS",
                        "ContentListTool : addContentsListAndDeleteDbIfNecessary() not found latest_version");
                continue;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> versions = (Map<String, Object>) inode
                    .get("latest_versions");

            String cformat = null;
            // Format priority follows the order of CONFIG_USE_CONTENT_FORMAT_LIST: the first
            // format present in latest_versions wins.
            for (String iformat : SLIM_CONFIG.CONFIG_USE_CONTENT_FORMAT_LIST) {
                if (versions.containsKey(iformat)) {
                    cformat = iformat;
                    break;
                }
            }
            if (cformat == null) {
                Log.w("PUBLIS",
                        "ContentListTool : addContentsListAndDeleteDbIfNecessary() format not found resolution="
                                + resolution);
                continue;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> format_versions = (Map<String, Object>) versions
                    .get(cformat);
            // There is no fallback to a lower-priority format. If the chosen format lacks the
            // selected resolution, the entry is skipped even when another format would have it.
            if ((format_versions == null)
                    || (!format_versions.containsKey(resolution))) {
                Log.w("PUBLIS",
                        "ContentListTool : addContentsListAndDeleteDbIfNecessary() format not found or taget resolution not found. resolution="
                                + resolution);
                continue;
            }

            java.math.BigDecimal version = (java.math.BigDecimal) format_versions
                    .get(resolution);
            if (version == null) {
                Log.w("PUBLIS",
                        "ContentListTool : addContentsListAndDeleteDbIfNecessary() version == null");
                continue;
            }
            // The numeric version is turned into its string form with the pattern built by the
            // caller; a null or empty result skips the entry.
            content_version = MGContentsManager.convertContentVerInt2Str(
                    version.intValue(), versionSeparateIntPattern);
            if ((content_version == null) || (content_version.length() == 0)) {
                Log.w("PUBLIS",
                        "ContentListTool : addContentsListAndDeleteDbIfNecessary() content_vertion == null or lenght is 0");
                continue;
            }

            int content_format = MGContentsManager
                    .convertContentFormatStrToInt(cformat);

            if (!inode.containsKey("content_name")) {
                Log.w("PUBLIS",
                        "ContentListTool : addContentsListAndDeleteDbIfNecessary() title not found");
                continue;
            }

            title = (String) inode.get("content_name");
            if (title.length() == 0) {
                Log.w("PUBLIS",
                        "ContentListTool : addContentsListAndDeleteDbIfNecessary() title lenght is 0");
                continue;
            }

            if (inode.containsKey("content_description")) {
                desc = (String) inode.get("content_description");
            } else {
                desc = null;
            }

            // content_cover_url takes precedence. If it is present but empty, the entry is skipped
            // even when content_thumbnail exists.
            if (inode.containsKey("content_cover_url")) {
                cover_file_name = (String) inode
                        .get("content_cover_url");
                if ((cover_file_name.length() == 0)) {
                    Log.w("PUBLIS",
                            "ContentListTool : addContentsListAndDeleteDbIfNecessary() content_cover_url's lenght is 0");
                    continue;
                }
            } else if (inode.containsKey("content_thumbnail")) {
                cover_file_name = (String) inode
                        .get("content_thumbnail");
                if ((cover_file_name.length() == 0)) {
                    Log.w("PUBLIS",
                            "ContentListTool : addContentsListAndDeleteDbIfNecessary() content_thumbnail's lenght is 0");
                    continue;
                }
            } else {
                Log.w("PUBLIS",
                        "ContentListTool : addContentsListAndDeleteDbIfNecessary() thumbnail not found");
                continue;
            }

            // Stays 0 when no cover timestamp is given.
            if (inode.containsKey("content_cover_timestamp")) {
                cover_timestamp = DateUtils
                        .convertDateStrToMSec((String) inode
                                .get("content_cover_timestamp"));
            }

            if (!inode.containsKey("content_price")) {
                Log.w("PUBLIS",
                        "ContentListTool : addContentsListAndDeleteDbIfNecessary() content_price not found");
                continue;
            }

            // The price is kept as a string, and the purchase rule further down compares it with
            // "0".
            price = (String) inode.get("content_price");
            if (price.length() == 0) {
                Log.w("PUBLIS",
                        "ContentListTool : addContentsListAndDeleteDbIfNecessary() price's length is 0");
                continue;
            }

            if (inode.containsKey("content_currency")) {
                String currency_str = (String) inode
                        .get("content_currency");
                if (currency_str.length() == 0) {
                    Log.w("PUBLIS",
                            "ContentListTool : addContentsListAndDeleteDbIfNecessary() currrency's lenght is 0");
                    continue;
                }
                // "JPY" maps to 0, and any other non-empty code maps to 1.
                currency = currency_str.equals("JPY") ? 0 : 1;
            } else {
                Log.w("PUBLIS",
                        "ContentListTool : addContentsListAndDeleteDbIfNecessary() currrency not found");
                continue;
            }

            // content_purchased takes precedence over content_state. If both are missing, the
            // entry is still kept with purchased_num 0; only an empty value skips it.
            int purchased_num = 0;
            if (inode.containsKey("content_purchased")) {
                if (((String) inode.get("content_purchased"))
                        .length() == 0) {
                    Log.w("PUBLIS",
                            "ContentListTool : addContentsListAndDeleteDbIfNecessary() content_purchased's lenght is 0");
                    continue;
                }
                purchased_num = Integer
                        .valueOf((String) inode
                                .get("content_purchased"));
            } else if (inode.containsKey("content_state")) {
                if (((String) inode.get("content_state")).length() == 0) {
                    Log.w("PUBLIS",
                            "ContentListTool : addContentsListAndDeleteDbIfNecessary() content_state's lenght is 0");
                    continue;
                }
                purchased_num = Integer.valueOf((String) inode
                        .get("content_state"));
            } else {
                Log.w("PUBLIS",
                        "ContentListTool : addContentsListAndDeleteDbIfNecessary() purchased not found");
            }

            // Each element of content_tags yields at most one TagGroup: the first type in
            // mAvailableTagGroupList whose key is present, because of the break.
            ArrayList<TagGroup> tagGroups = new ArrayList<TagGroup>();
            if (inode.containsKey("content_tags")) {
                ArrayList<Object> node4 = (ArrayList<Object>) inode
                        .get("content_tags");

                for (int j = 0; j < node4.size(); j++) {
                    Map<String, Object> anode = (Map<String, Object>) node4
                            .get(j);
                    for (TagGroupType tagGroupType : SLIM_CONFIG.mAvailableTagGroupList) {
                        String tagGroupKey = tagGroupType.toString()
                                .toLowerCase();
                        // JSONオブジェクトのキーは「PDF_settings」なので、小文字化したキーでは一致しないため置き換える
                        if (tagGroupKey
                                .equalsIgnoreCase(TagGroupType.PDF_SETTINGS
                                        .toString())) {
                            tagGroupKey = "PDF_settings";
                        }
                        if (anode.containsKey(tagGroupKey)) {
                            ArrayList<TagGroupInfo> tagGroupInfo = new ArrayList<TagGroupInfo>();
                            Map<String, Object> json_info = (Map<String, Object>) anode
                                    .get(tagGroupKey);
                            mContentsManager.generateAndAddTagGroupInfo(json_info,
                                    tagGroupInfo);
                            TagGroup tagGroup = new TagGroup(tagGroupType,
                                    tagGroupInfo);
                            tagGroups.add(tagGroup);
                            break;
                        }
                    }

                    // Example: tags [{AllowExpire:{ON:..}}, {genre:..}] set spotted at the first
                    // element, and the second element then makes allowExpire true. With the order
                    // reversed, allowExpire stays false. Once allowExpire is true, nothing sets it
                    // back to false.
                    if (anode.containsKey("AllowExpire")) {
                        Map<String, Object> expireNode = (Map<String, Object>) anode
                                .get("AllowExpire");
                        if (!expireNode.containsKey("ON")) {
                            allowExpire = true;
                        }
                        allowExpireSpotted = true;
                    } else {
                        // 「AllowExpire」要素を検出済みのとき、記載のないタグは期限切れ可として扱う
                        if (allowExpireSpotted) {
                            allowExpire = true;
                        }
                    }
                }
            }
            // 「AllowExpire」要素がない
            if (allowExpire == false
                    && allowExpireSpotted == false) {
                allowExpire = true;
            }
            if (inode.containsKey("content_series")) {
                series = (String) inode.get("content_series");
            }

            // An empty author is stored as null, while the other optional strings keep empty
            // values unchanged.
            if (inode.containsKey("content_author")) {
                author = (String) inode.get("content_author");
                if (author.length() == 0) {
                    author = null;
                }
            } else {
                author = null;
            }

            if (inode.containsKey("content_author2")) {
                // The reading fields for author and title are normalized with SearchUtils so they
                // match the form used in search.
                author2 = SearchUtils.normalizeFurigana((String) inode
                        .get("content_author2"));
            }

            if (inode.containsKey("content_publisher")) {
                publisher = (String) inode.get("content_publisher");
            }

            if (inode.containsKey("content_rating")) {
                rating = Integer.valueOf((String) inode
                        .get("content_rating"));
            }

            if (inode.containsKey("content_name2")) {
                title2 = SearchUtils.normalizeFurigana((String) inode
                        .get("content_name2"));
            }

            if (inode.containsKey("content_genre")) {
                genre = (String) inode.get("content_genre");
            }
            if (inode.containsKey("content_preview")) {
                preview = (String) inode.get("content_preview");
            }
            if (inode.containsKey("content_description2")) {
                desc2 = (String) inode.get("content_description2");
            }
            // Expects two yyyyMMdd parts joined by hyphens. Any split that does not give exactly
            // two tokens, or a parse failure, leaves both free period dates null.
            if (inode.containsKey("content_free_period")) {
                String free_period = (String) inode
                        .get("content_free_period");
                String delims = "[-]+";
                String[] tokens = free_period.split(delims);
                if (tokens.length == 2) {
                    try {
                        free_period_start = format.parse(tokens[0]);
                        free_period_end = format.parse(tokens[1]);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        free_period_start = null;
                        free_period_end = null;
                    }
                }
            }

            // -1 marks a missing volume.
            if (inode.containsKey("content_volume")) {
                volume = Integer.valueOf((String) inode
                        .get("content_volume"));
            } else {
                volume = -1;
            }
            if (inode.containsKey("content_sort_code")) {
                java.math.BigDecimal sort_code2 = (java.math.BigDecimal) inode
                        .get("content_sort_code");
                sort_code = sort_code2.intValue();
            }
            // Unlike the free period and the purchase date, a parse failure here is not caught, so
            // it fails the whole batch.
            if (inode.containsKey("content_deliver_start_date")) {
                deliver_start = format_full.parse((String) inode
                        .get("content_deliver_start_date"));
            }
            // Each stop-day entry is the content id, a tab and the raw stop date, with
            // "\tallow_expire" appended when expiry is allowed. For that reason allowExpire must
            // already be worked out from the tags above before this point. A null list from
            // preferences is replaced with a new, empty list.
            if (inode.containsKey("content_deliver_stop_date")) {
                if (cidListStopDay == null)
                    cidListStopDay = new ArrayList<String>();
                if (!cidListStopDay.contains(content_id)) {
                    cidListStopDay.add(content_id + "\t"
                            + inode.get("content_deliver_stop_date")
                            + (allowExpire ? "\tallow_expire" : ""));
                }
            }
            // Taken from the first item of the first CONTENT_TYPE tag group that has items; it
            // stays none otherwise.
            ContentsType contents_type = ContentsType.none;

            if ((tagGroups != null) && !tagGroups.isEmpty()) {
                for (TagGroup tagGroup : tagGroups) {
                    if (tagGroup.mTagGroupType == TagGroupType.CONTENT_TYPE) {
                        if ((tagGroup.mTagGroupInfo != null)
                                && (tagGroup.mTagGroupInfo.length != 0)) {
                            String contents_type_str = tagGroup.mTagGroupInfo[0].mTagItem;
                            contents_type = MGOnlineContentsListItem
                                    .convertContentsType(contents_type_str);
                            break;
                        }
                    }
                }
            }
            boolean available = true;

            // Items count as available unless the JSON explicitly says false.
            if (inode.containsKey("available")) {
                available = (Boolean) inode
                        .get("available");
            }

            // For an item already in the main cache, its purchase flag and date are kept, and the
            // JSON purchase fields are ignored.
            final MGOnlineContentsListItem currentItem = mOnlineContentsItemCache
                    .getMainCacheItem(content_id);

            boolean isPurchased;
            if (currentItem == null) {
                // 価格が0のコンテンツは購入済みとして扱わない
                if ((purchased_num != 0) && !price.equals("0")) {
                    isPurchased = true;
                } else {
                    isPurchased = false;
                }
                if (inode.containsKey("content_purchased_date")) {
                    try {
                        purchasedDate = format_full.parse((String) inode
                                .get("content_purchased_date"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        purchasedDate = null;
                    }
                }

            } else {
                isPurchased = currentItem.isPurchased();
                purchasedDate = currentItem.getPurchasedDate();
            }

            // Only the value 1 enables look-inside; any other number leaves it false.
            if (inode.containsKey("content_look_inside")) {
                int lookinside = Integer.valueOf((String) inode
                        .get("content_look_inside"));
                if (lookinside == 1) {
                    isLookInside = true;
                }
            }
            // Filled from the same content_publisher key as publisher.
            if (inode.containsKey("content_publisher")) {
                publisher2 = (String) inode
                        .get("content_publisher");
            }
            if (inode.containsKey("magazine_url")) {
                magazine = (String) inode
                        .get("magazine_url");
            }
            if (inode.containsKey("ebook_size")) {
                bookSize2 = (String) inode
                        .get("ebook_size");
            }
            if (inode.containsKey("isReadingAloud")) {
                supportReadingAloud = (Boolean) inode
                        .get("isReadingAloud");
            }
            if (inode.containsKey("content_store_url")) {
                storeUrl = (String) inode
                        .get("content_store_url");
            }
            // 「TradePaper」タグがONなら紙書籍として扱う
            if ((tagGroups != null) && !tagGroups.isEmpty()) {
                for (TagGroup tagGroup : tagGroups) {
                    if (tagGroup.mTagGroupType == TagGroupType.TRADE_PAPER) {
                        if ((tagGroup.mTagGroupInfo != null)
                                && (tagGroup.mTagGroupInfo.length != 0)) {
                            String trade_paper_str = tagGroup.mTagGroupInfo[0].mTagItem;
                            if (trade_paper_str
                                    .equalsIgnoreCase("ON")) {
                                isTradePaper = true;
                            } else {
                                isTradePaper = false;
                            }
                            break;
                        }
                    }
                }
            }

            // The item receives the shared cover renderer, database manager and cache locks
            // together with the parsed fields.
            final MGOnlineContentsListItem item = new MGOnlineContentsListItem(
                    content_id, title, title2, cover_file_name,
                    cover_timestamp, desc, desc2, price, currency,
                    content_version, tags, series, volume, author, author2,
                    publisher, rating, genre, preview, sort_code,
                    deliver_start, contents_type, publisher2, magazine,
                    bookSize2, supportReadingAloud, storeUrl, subsequentId,
                    tagGroups, available, isPurchased, purchasedDate,
                    isLookInside, content_format, v1page, isTradePaper,
                    mCoverRederer, mDatabaseManager,
                    mOnlineContentsItemCacheReadLock,
                    mOnlineContentsItemCacheWriteLock);

            // Purchase state, purchase date and look-inside are read back from the item, so the
            // stored row matches it. The free period dates go only into the store object.
            dbItem.set(content_id, product_id, title, title2,
                    cover_file_name, cover_timestamp, desc, desc2, price,
                    currency, item.isPurchased(), content_version, tags, series,
                    volume, author, author2, publisher, rating, genre, preview,
                    item.getPurchasedDate(), free_period_start,
                    free_period_end, item.hasLookInside(), sort_code,
                    deliver_start, publisher2, magazine, bookSize2,
                    supportReadingAloud, storeUrl, subsequentId, tagGroups,
                    available, content_format, v1page, isTradePaper);

            // Both objects are added through the batch's database handle, so they are written
            // inside the same transaction as the rest of the batch.
            mContentsManager.addContentToDbAndList(db, saveToBothContentsTable,
                    item, dbItem);
        }

        // Saved only when the loop finishes. When an exception stops a batch, the stop-day entries
        // it collected are not persisted.
        stopDayContentIDPrefManager.setStopDayCidListToPref(cidListStopDay);
        stopDayContentIDPrefManager.commitStopDay();
    }

}
