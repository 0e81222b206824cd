/*
 * Converts contents-sync data between JSON text and the ContentsInfoJsonData model with JSONIC.
 * Parsing decodes a root object holding a timestamp string and a contents object keyed by content
 * id, turning each entry and its bookmarks into ContentsInfo and BookmarkInfo, and dropping
 * entries whose type is not recognised. Generation goes the other way, writing a full record for
 * changed entries and only a changed flag for unchanged ones. Dates in both directions use
 * DateUtils.getSimpleDataFormatFull, and both directions log the whole JSON at debug level.
 */
package com.selletor.ebook.reader.sync.contents.contentsinfo;

import android.util.Log;

import com.talbeza.android.util.DateUtils;
import com.selletor.ebook.reader.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo;
import com.selletor.ebook.reader.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo;
import com.selletor.ebook.reader.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

/**
 * jsonの処理をまとめたクラスです。
 *
 */
public class ContentsInfoJsonTools {
    /**
     * ContentsInfoを取り出します。
     *
     * @throws IOException
     * @throws JSONException
     * @throws ParseException
     */
    public static ContentsInfoJsonData parseContentsInfo(final byte[] data) throws JSONException, IOException,
            ParseException {
        // Wraps the bytes in a stream and parses them exactly like the stream overload.
        return parseContentsInfo(new ByteArrayInputStream(data));
    }

    /**
     * ContentsInfoを取り出します。
     *
     * @param is
     *            ContentsInfoのjson文字列
     * @return コンテンツ情報の構造体
     * @throws JSONException
     * @throws IOException
     * @throws ParseException
     */
    @SuppressWarnings("unchecked")
    public static ContentsInfoJsonData parseContentsInfo(final InputStream is) throws JSONException, IOException,
            ParseException {
        final SimpleDateFormat format_full = DateUtils.getSimpleDataFormatFull();
        // The cast requires the JSON root to be an object; any other root fails with
        // ClassCastException.
        final Map<String, Object> root = (Map<String, Object>) JSON.decode(is);
        Log.d("PUBLIS", "ContentsInfoJsonTools#parseConetntsInfo() root=" + root.toString());
        // The timestamp must be a string in the full date format; otherwise ParseException reaches
        // the caller, since nothing here catches it.
        final Date timeStamp = format_full.parse((String) root.get("timestamp"));
        final Map<String, Object> contents = (Map<String, Object>) root.get("contents");
        final List<ContentsInfo> contentsInfoList = new ArrayList<ContentsInfo>();
        convertMapToContentsInfoList(contentsInfoList, contents);

        return new ContentsInfoJsonData(timeStamp, contentsInfoList);
    }

    /**
     * MapからContentsInfoのListに展開します。
     *
     * @param outList
     *            展開先
     * @param contents
     *            元データ
     * @throws ParseException
     */
    @SuppressWarnings("unchecked")
    private static void convertMapToContentsInfoList(final List<ContentsInfo> outList,
            final Map<String, Object> contents) throws ParseException {
        final SimpleDateFormat format_full = DateUtils.getSimpleDataFormatFull();
        // The output list follows the key order of the decoded map.
        final Set<String> contentIds = contents.keySet();
        for (final String id : contentIds) {
            final Map<String, Object> contentInfo = (Map<String, Object>) contents.get(id);
            final Date lastOpen = format_full.parse((String) contentInfo.get("date"));
            final String position = (String) contentInfo.get("position");
            final Object infoObject = contentInfo.get("finished");
            boolean finished = false;
            // JSONIC yields numbers as BigDecimal, so "finished" may be numeric (any non-zero int
            // value, such as 2, means true) or boolean. Any other value, or none, leaves it false.
            if (infoObject instanceof BigDecimal) {
                if (((BigDecimal) infoObject).intValue() != 0) {
                    finished = true;
                } else {
                    finished = false;
                }
            } else if (infoObject instanceof Boolean) {
                finished = ((Boolean) infoObject).booleanValue();
            }
            final String typeStr = (String) contentInfo.get("type");
            // Matches ignoring case, so "Epub" gives EPUB, while an unknown name such as "comic"
            // gives UNKOWN and the entry is skipped. The type must be present, since
            // valueOfIgnoreCase calls equalsIgnoreCase on it.
            final FormatType type = FormatType.valueOfIgnoreCase(typeStr);
            if (type == FormatType.UNKOWN) {
                continue;
            }
            // Bookmarks are converted before the suffix is read, so a failing bookmark date aborts
            // the whole parse.
            final List<Map<String, Object>> bookmarks = (List<Map<String, Object>>) contentInfo.get("bookmarks");
            final List<BookmarkInfo> bookmarkList = new ArrayList<BookmarkInfo>();
            convertToListToBookmarkInfoList(bookmarkList, bookmarks);
            // "bookmark_suffix_max" must be a JSON number; intValue drops any fraction.
            final int bookmarkSuffix = ((BigDecimal) contentInfo.get("bookmark_suffix_max")).intValue();
            // Parsed entries are always marked unchanged, whatever the server sent.
            outList.add(new ContentsInfo(id, false, position, lastOpen, type, finished, bookmarkSuffix, bookmarkList));
        }
    }

    /**
     * ブックマークのListをContentsInfo内の構造に変更します。
     *
     * @throws ParseException
     */
    private static void convertToListToBookmarkInfoList(final List<BookmarkInfo> outList,
            final List<Map<String, Object>> bookmarks) throws ParseException {
        // Every bookmark needs a parseable date string; position, label and name are taken as
        // strings and may be null.
        final SimpleDateFormat format_full = DateUtils.getSimpleDataFormatFull();
        for (final Map<String, Object> i : bookmarks) {
            final String label = (String) i.get("label");
            final String position = (String) i.get("position");
            final Date date = format_full.parse((String) i.get("date"));
            final String name = (String) i.get("name");
            outList.add(new BookmarkInfo(position, label, date, name));
        }

    }

    public static String generateContensInfoJsonData(final ContentsInfoJsonData data) {
        final SimpleDateFormat format_full = DateUtils.getSimpleDataFormatFull();
        final Map<String, Object> root = new HashMap<String, Object>();
        String timestamp = "";
        // The comparison is by reference, so only the shared UNSET_TIME_STAMP object produces an
        // empty timestamp string; any other Date is formatted.
        if (data.mTimeStamp != ContentsInfoJsonData.UNSET_TIME_STAMP) {
            timestamp = format_full.format(data.mTimeStamp);
        }
        root.put("timestamp", timestamp);

        final Map<String, Object> contentsInfos = new HashMap<String, Object>();
        applyContentsInfoToJson(contentsInfos, data.mInfoList);
        root.put("contents", contentsInfos);
        final String ret = JSON.encode(root);
        Log.d("PUBLIS", "ContentsInfoJsonTools#generateContentsINfoJsonData() ret=" + ret);
        return ret;
    }

    /**
     * Each entry is stored under its content id, so a repeated id keeps only the last entry. The
     * changed flag is written as 1 or 0, and for unchanged entries it is the only key.
     */
    private static void applyContentsInfoToJson(final Map<String, Object> infos, final List<ContentsInfo> data) {
        final SimpleDateFormat format_full = DateUtils.getSimpleDataFormatFull();
        for (final ContentsInfo i : data) {
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("changed", i.mIsChanged ? 1 : 0);
            if (i.mIsChanged == false) {
                infos.put(i.mContentId, map);
                continue;
            }
            map.put("date", format_full.format(i.mLastOpen));
            map.put("position", i.mPosition);
            // FormatType.toString lowercases the name, so NOVEL is written as "novel", which
            // valueOfIgnoreCase reads back.
            final String type = i.mType.toString();
            map.put("type", type);
            // Written as 1 or 0, which the parser accepts as a BigDecimal.
            map.put("finished", i.mFinished ? 1 : 0);
            map.put("bookmark_suffix_max", i.mBookmarkSuffix);
            final ArrayList<Object> bookmarks = new ArrayList<Object>();
            applyBookmarkInfotoJson(bookmarks, i.mBookmarkList);
            map.put("bookmarks", bookmarks);
            infos.put(i.mContentId, map);
        }
    }

    /**
     * Writes each bookmark as a map with position, label, date and name, the same keys
     * convertToListToBookmarkInfoList reads.
     */
    public static void applyBookmarkInfotoJson(final ArrayList<Object> outBookmarks, final List<BookmarkInfo> bookmarks) {
        final SimpleDateFormat format_full = DateUtils.getSimpleDataFormatFull();
        for (final BookmarkInfo i : bookmarks) {
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("position", i.mPosition);
            map.put("label", i.mLabel);
            map.put("date", format_full.format(i.mDate));
            map.put("name", i.mName);
            outBookmarks.add(map);
        }
    }

    /**
     * ContentsInfoJsonの結果を格納する構造体
     *
     */
    public static class ContentsInfoJsonData {
        /**
         * Shared epoch marker for "no timestamp"; generateContensInfoJsonData recognises it by
         * identity.
         */
        public static final Date UNSET_TIME_STAMP = new Date(0);
        public final Date mTimeStamp;
        public final List<ContentsInfo> mInfoList;

        public ContentsInfoJsonData(final Date timeTamp, final List<ContentsInfo> infoList) {
            mTimeStamp = timeTamp;
            // Collections.unmodifiableList gives a read-only view, so changes made later through
            // the caller's list still show through.
            mInfoList = Collections.unmodifiableList(infoList);
        }

        /**
         * マンガ/小説毎の情報をまとめてあります。
         *
         */
        public static class ContentsInfo {
            /**
             * Formatのタイプです。
             *
             */
            public enum FormatType {
                /**
                 * UNKOWN is only the no-match result of valueOfIgnoreCase and is never sent.
                 */
                NOVEL, MAGAZINE, EPUB, XMDF, PDF, UNKOWN;

                @Override
                public String toString() {
                    return super.toString().toLowerCase();
                }

                /**
                 * Tries each known name in turn, ignoring case, and falls back to UNKOWN; a null
                 * argument throws NullPointerException.
                 */
                public static FormatType valueOfIgnoreCase(final String str) {
                    return str.equalsIgnoreCase(NOVEL.toString()) ? NOVEL
                            : str.equalsIgnoreCase(MAGAZINE.toString()) ? MAGAZINE
                                    : str.equalsIgnoreCase(EPUB.toString()) ? EPUB
                                            : str.equalsIgnoreCase(XMDF.toString()) ? XMDF
                                                    : str.equalsIgnoreCase(PDF.toString()) ? PDF : UNKOWN;
                }
            }

            public final String mContentId;
            /**
             * When false, serialisation writes only this flag for the entry.
             */
            public final boolean mIsChanged;
            public final String mPosition;
            public final Date mLastOpen;
            public final FormatType mType;
            public final boolean mFinished;
            /**
             * Sent and read as "bookmark_suffix_max".
             */
            public final int mBookmarkSuffix;
            public final List<BookmarkInfo> mBookmarkList;

            public ContentsInfo(final String contentsId, final boolean changed, final String position,
                    final Date lastOpen, final FormatType type, final boolean finished, final int bookmarkSuffix,
                    final List<BookmarkInfo> bookmarkList) {
                mContentId = contentsId;
                mIsChanged = changed;
                mPosition = position;
                mLastOpen = lastOpen;
                mType = type;
                mFinished = finished;
                mBookmarkSuffix = bookmarkSuffix;
                mBookmarkList = Collections.unmodifiableList(bookmarkList);
            }

            /**
             * マンガ/小説のブックマーク情報です。
             *
             * ブックマークがついたページの情報です。
             *
             */
            public static class BookmarkInfo {
                public final String mPosition;
                /**
                 * Filled by ContentsInfoJsonDataGererator with the bookmark's page position as a
                 * decimal string.
                 */
                public final String mLabel;
                public final Date mDate;
                public final String mName;

                public BookmarkInfo(final String position, final String label, final Date date, final String name) {
                    mPosition = position;
                    mLabel = label;
                    mDate = date;
                    mName = name;
                }
            }
        }
    }
}
