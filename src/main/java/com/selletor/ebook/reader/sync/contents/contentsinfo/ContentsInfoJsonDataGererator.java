/*
 * Builds the outgoing contents-sync snapshot from the local database. Each shelf row that has a
 * catalogue list item and has been opened becomes a ContentsInfo, and the whole set is stamped
 * with the stored last-sync date. The reading format is inferred from the resume record's three
 * integers and page reference. That format then decides how both the resume point and every
 * bookmark become a position string. Unchanged rows carry only id, date and type, while changed
 * rows also carry position, finished flag, bookmark suffix and bookmarks, in the shape
 * ContentsInfoJsonTools.generateContensInfoJsonData serialises.
 */
package com.selletor.ebook.reader.sync.contents.contentsinfo;

import com.talbeza.android.util.DateUtils;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDatabaseManager.ResumePageData;
import com.selletor.ebook.reader.common.MGDatabaseManager.ShelfContentsInfo;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData;
import com.selletor.ebook.reader.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo;
import com.selletor.ebook.reader.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo;
import com.selletor.ebook.reader.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ContentsInfoJsonDataGererator {
    /**
     * Joins the three integers of a NOVEL position, so ex1=3, ex2=12, ex3=40 gives "3,12,40".
     */
    private static final char POSITION_SEPARATE = ',';
    /**
     * Source of shelf rows, resume pages, bookmarks, bookmark numbers and the stored sync date.
     */
    private final MGDatabaseManager mDbmgr;
    private final MGPurchaseContentsManager mCmgr;

    public ContentsInfoJsonDataGererator(final MGDatabaseManager dbmgr, final MGPurchaseContentsManager cmgr) {
        mDbmgr = dbmgr;
        mCmgr = cmgr;
    }

    public ContentsInfoJsonData generateContentsInfoJsonData() {
        final List<ContentsInfo> infoList = new ArrayList<ContentsInfo>();
        final List<ShelfContentsInfo> shelfInfoList = mDbmgr.getShelfContentsInfoAll();
        // The epoch marks a never-opened row; the test uses equals, so any Date holding 0 ms
        // matches.
        final Date notOpen = new Date(0);
        for (final ShelfContentsInfo i : shelfInfoList) {
            final String cid = i.mContentId;
            final boolean isChanged = i.mIsChanged;
            // Rows with no catalogue item are skipped, because the item's latest content format is
            // needed to pick the format type.
            final MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(i.mContentId);
            if (item == null) {
                continue;
            }
            final Date lastOpen = i.mLastOpenDate;
            if (lastOpen.equals(notOpen)) {
                continue;
            }
            final boolean isFinished = i.mIsFinished;

            final ResumePageData resume = mDbmgr.getResumePageWithEx(cid);
            final FormatType type = getFormatType(resume.getEx1(), resume.getEx2(), resume.getEx3(),
                    resume.getPageRef(), item.mLatestContentFormat);
            // Unchanged rows get an empty position, a false finished flag, suffix 0 and no
            // bookmarks; applyContentsInfoToJson writes only their changed flag anyway.
            if (isChanged == false) {
                infoList.add(new ContentsInfo(cid, isChanged, "", lastOpen, type, false, 0, new ArrayList<BookmarkInfo>()));
            } else {
                // For EPUB and XMDF the position is the raw page reference, which may be null,
                // hence the replacement by an empty string below.
                String position = convertResumePageDataToPosition(type, resume);
                if (position == null) {
                    position = "";
                }
                // The database's bookmark number for this content is sent as the bookmark suffix.
                final int bookmarkSuffix = mDbmgr.getBookmarkNumber(cid);
                final List<ContentsInfo.BookmarkInfo> bookmarkList = generateBookmarkInfo(cid, type);
                infoList.add(new ContentsInfo(cid, isChanged, position, lastOpen, type, isFinished, bookmarkSuffix, bookmarkList));
            }
        }

        // Absent when no sync date has been stored, in which case the shared UNSET_TIME_STAMP
        // object is used.
        final String timestampStr = mDbmgr.getAppData("CONTENTS_INFO_LAST_SYNC_DATE");

        final Date timestamp;
        if (timestampStr == null) {
            timestamp = ContentsInfoJsonData.UNSET_TIME_STAMP;
        } else {
            try {
                timestamp = DateUtils.getSimpleDataFormatFull().parse(timestampStr);
            } catch (final ParseException e) {
                e.printStackTrace();
                // An unparsable stored date falls back to an epoch timestamp, and the entries
                // already collected are still returned.
                return new ContentsInfoJsonData(new Date(0), infoList);
            }
        }
        return new ContentsInfoJsonData(timestamp, infoList);
    }

    private ContentsInfoJsonData generateContentsInfoJsonDataHighPerformance() {
        return null;
    }

    /**
     * Loads this content's bookmarks through getBookMarkPageSafe into a local list and converts
     * each with the same format rules as the resume point. Bookmarks whose position comes out null
     * or empty are dropped. The label is the page position as a decimal string, and the date is
     * built from the stored millisecond value.
     */
    private List<ContentsInfo.BookmarkInfo> generateBookmarkInfo(final String cid, final ContentsInfo.FormatType type) {
        final List<ContentsInfo.BookmarkInfo> infoList = new ArrayList<ContentsInfo.BookmarkInfo>();
        final List<BookMarkListItem> bookmarkListItemList = new ArrayList<BookMarkListItem>();
        mDbmgr.getBookMarkPageSafe(bookmarkListItemList, cid);
        for (final BookMarkListItem i : bookmarkListItemList) {
            final String position = convertBookMarkListItemToPosition(type, i);
            if (position == null || position.length() == 0) {
                continue;
            }
            infoList.add(new ContentsInfo.BookmarkInfo(position, Integer.toString(i.getPagePos()), new Date(
                    i.getDate().longValue()), i.getDescription()));
        }
        return infoList;
    }

    private List<ContentsInfo.BookmarkInfo> generateBookmarkInfo(final String cid,
            final Map<String, List<BookMarkListItem>> base) {
        return null;
    }

    /**
     * Without a page reference, ex2 or ex3 other than -1 selects NOVEL, otherwise the content
     * format picks PDF or MAGAZINE. With a reference, the "xmdfbookmark" prefix selects XMDF and
     * anything else EPUB. For example, an empty ref with ex2=-1, ex3=-1 and format 10 gives PDF,
     * while the same with ex2=5 gives NOVEL.
     */
    private ContentsInfo.FormatType getFormatType(final int ex1, final int ex2, final int ex3, final String ref,
            final int contentFormat) {
        if (ref == null || ref.length() == 0) {
            if (ex2 != -1 || ex3 != -1) {
                return ContentsInfo.FormatType.NOVEL;
            }
            // content format 10 is PDF
            return contentFormat == 10 ? ContentsInfo.FormatType.PDF
                    : ContentsInfo.FormatType.MAGAZINE;
        } else {
            if (ref.startsWith("xmdfbookmark")) {
                return ContentsInfo.FormatType.XMDF;
            } else {
                return ContentsInfo.FormatType.EPUB;
            }
        }
    }

    /**
     * Resume points and bookmarks share one conversion so both are encoded alike for a given
     * format.
     */
    private String convertResumePageDataToPosition(final ContentsInfo.FormatType type, final ResumePageData data) {
        return convertPosToPositionStr(type, data.getEx1(), data.getEx2(), data.getEx3(), data.getPageRef());
    }

    private String convertBookMarkListItemToPosition(final ContentsInfo.FormatType type, final BookMarkListItem data) {
        return convertPosToPositionStr(type, data.getEx1(), data.getEx2(), data.getEx3(), data.getPageReference());
    }

    /**
     * NOVEL joins ex1, ex2 and ex3 with commas, MAGAZINE and PDF use ex1 alone (7 gives "7"), and
     * EPUB and XMDF return the reference unchanged.
     */
    private String convertPosToPositionStr(final ContentsInfo.FormatType type, final int ex1, final int ex2,
            final int ex3, final String ref) {
        switch (type) {
        case NOVEL: {
            try {
                final StringBuilder builder = new StringBuilder(Integer.toString(ex1));
                builder.append(POSITION_SEPARATE);
                builder.append(ex2);
                builder.append(POSITION_SEPARATE);
                builder.append(ex3);
                return builder.toString();
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }
            return "";
        }

        case MAGAZINE:
        case PDF: {
            try {
                return Integer.toString(ex1);
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }
            return "";
        }

        case EPUB:
        case XMDF: {
            return ref;
        }
        }
        // Reached only for UNKOWN, which getFormatType never returns.
        return "";
    }
}
