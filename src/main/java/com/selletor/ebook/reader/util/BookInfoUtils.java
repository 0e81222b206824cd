/*
 * Builds a reader BookInfo from a catalogue entry found by content ID, mixing fields copied from
 * the entry with per-user state from the database manager: the download record, last-open date,
 * finished flag and resume page. generateBookInfo and convertContentsInfoToBookInfo both look the
 * entry up through MGContentsManager and then hand it to the shared conversion method, which fills
 * the BookInfo in place. The file mode comes from a numeric content format, taken from the
 * download record or, failing that, the license, and setBookInfoFileMode maps that number to a
 * FileMode. Category and page direction are derived afterwards from content type, genre and the
 * mode already chosen.
 */
package com.selletor.ebook.reader.util;

import android.util.Log;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.BookInfo.Category;
import com.talbeza.android.ibunko.BookInfo.FileMode;
import com.talbeza.android.ibunko.BookInfo.PageDirection;
import com.talbeza.android.ibunko.BookInfo.PageLayout;
import com.talbeza.android.util.DateUtils;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem.ContentsType;
import com.selletor.ebook.reader.common.SLIM;

import java.text.SimpleDateFormat;

public class BookInfoUtils {
    /** ログカテゴリ */
    private static final String LOGTAG = "BookInfoUtils : ";
    /**  日付フォーマット「年/月/日時:分:秒」 */
    private static final SimpleDateFormat mDateFormatFull = DateUtils.getSimpleDataFormatFull();

    /**
     * MGOnlineContentsListItemをMGContentsListItemからBookInfoに変換して取得する
     * @param content_id 設定するコンテンツID
     * @param dbmgr データベースマネージャー
     * @param ctmgr コンテンツマネージャー
     * @return 設定可能な場合BookInfo、コンテンツが存在しない場合null
     */
    public static BookInfo generateBookInfo(String content_id, MGDatabaseManager dbmgr, MGContentsManager ctmgr) {
        MGOnlineContentsListItem base = MGContentsManager.getContentsListItemByContentID(content_id);
        // A missing catalogue entry returns null before any database lookup or BookInfo allocation
        // happens.
        if (base == null) {
            return null;
        }
        BookInfo book = new BookInfo();
        // Fills the fresh BookInfo in place; a false result discards it and the caller gets null.
        if (!convertBookInfoToMGOnlineContentsListItem(book, base, dbmgr, ctmgr)) {
            return null;
        }
        return book;
    }


    /**
     * ContentsInfoから変換する
     * @param book 変換後のBookInfo
     * @param base 変換元のContentsInfo
     * @param dbmgr データベースマネージャー
     * @param ctmgr コンテンツマネージャー
     * @return 変換に成功した場合true、失敗した場合falseを返す
     */
    public static boolean convertContentsInfoToBookInfo(BookInfo book, ContentsInfo base, MGDatabaseManager dbmgr, MGContentsManager ctmgr) {
        boolean result = false;
        // A null base or an unknown content ID leaves book untouched and returns false.
        if (base != null) {
            MGOnlineContentsListItem ocbase = MGContentsManager.getContentsListItemByContentID(base.mContentID);
            if (ocbase != null) {
                convertBookInfoToMGOnlineContentsListItem(book, ocbase, dbmgr, ctmgr);
                // Runs after the conversion, so the ContentsInfo's own format overrides the mode
                // picked there, including the content-type fallback and the AOZORA mode set from
                // the genre.
                setBookInfoFileMode(book, base.mContentFormat);
                result = true;
            }
        }
        return result;
    }

    /**
     * MGOnlineContentsListItemから変換する
     * @param book 変換後のBookInfo
     * @param base 変換元のMGOnlineContentsListItem
     * @param dbmgr データベースマネージャー
     * @param ctmgr コンテンツマネージャー
     * @return 変換に成功した場合true、失敗した場合falseを返す
     */
    public static boolean convertBookInfoToMGOnlineContentsListItem(BookInfo book ,MGOnlineContentsListItem base, MGDatabaseManager dbmgr, MGContentsManager ctmgr) {
        book.setTitle(base.getTitle());
        book.setAuthor(base.getAuthor());

        // A non-null record means the content is downloaded; the same record later decides the
        // date string and the page direction.
        ContentsInfo df = dbmgr.getDownloadListOne(base.mContentID);
        int contentFormat;
        if(df != null) {
            contentFormat = df.mContentFormat;
        }else{
            //未ダウンロードの場合、ライセンス内から取得試みる
            contentFormat = ctmgr.getContentFormatFromLicense(base.mContentID);
        }

        // -1 means neither source gave a format, so the mode is guessed from the entry: novel
        // first, then wallpaper, sound and video, and MG for anything else.
        if(contentFormat != -1) {
            setBookInfoFileMode(book, contentFormat);
        }else{
            Log.w( "PUBLIS" , LOGTAG+"convertBookInfoToMGOnlineContentsListItem()"+" cannot load content format");
            if (base.isNovel()) {// 小説
                book.setFileMode(FileMode.FILEMODE_MOJIMONO);
            } else if (base.getContentsType() == ContentsType.wallpaper) {
                book.setFileMode(FileMode.FILEMODE_WALLPAPER);
            } else if(base.getContentsType() == ContentsType.sound){
                book.setFileMode(FileMode.FILEMODE_MUSIC);
            } else if(base.getContentsType() == ContentsType.video){
                book.setFileMode(FileMode.FILEMODE_VIDEO);
            } else {
                book.setFileMode(FileMode.FILEMODE_MG);
            }
        }

        // Category follows content type; only types outside none, comic, magazine, novel and bunko
        // reach the genre checks below.
        ContentsType contents_type =  base.getContentsType();
        if(contents_type  == ContentsType.none) {// 漫画
            book.setCategory(Category.COMMIC);
        }
        else if(contents_type == ContentsType.comic || contents_type == ContentsType.magazine) {
            book.setCategory(Category.COMMIC);
        }
        else if(contents_type == ContentsType.novel || contents_type == ContentsType.bunko) {// 文庫・小説
            book.setCategory(Category.NOVEL);
        }else {
                // The AOZORA and MAGAZINE genre tests ignore case, while the two light-novel
                // spellings must match exactly; an AOZORA genre also replaces the file mode chosen
                // above.
                if(base.getGenre() != null && base.getGenre().toUpperCase().equals("AOZORA")){// ジャンル = 青空文庫
                    book.setCategory(Category.NOVEL);
                    book.setFileMode(FileMode.FILEMODE_AOZORA);
                }else if(base.getGenre() != null && base.getGenre().toUpperCase().equals("MAGAZINE")){// ジャンル = 雑誌
                    book.setCategory(Category.COMMIC);
                }else if(base.getGenre() != null && (base.getGenre().equals("らのべ") || base.getGenre().equals("ラノベ"))){// ジャンル = ら の べ
                    book.setCategory(Category.NOVEL);
                }else if(contents_type == ContentsType.wallpaper){// 壁紙
                    book.setCategory(Category.WALLPAPER);
                }else{
                    // An unmatched type only logs, leaving the category at whatever BookInfo holds
                    // by default.
                    Log.e( "PUBLIS" , "ContentsType not found =>"+contents_type);
                }
        }


        book.setID(base.mContentID);

        // Splits on runs of '$' and parses the first piece: "500$" gives 500; "$500" gives an
        // empty first piece, so the NumberFormatException path sets 0; "$" splits to an empty
        // array and takes the else branch.
        String tmp_price[] = base.getPrice().split("[$]+");
        if(tmp_price.length != 0) {
            try {
                book.setPrice(Integer.valueOf( tmp_price[0]));
            } catch (NumberFormatException e) {
                book.setPrice(0);
            }
        } else {
            book.setPrice(0);
        }

        book.setPurchaseDate(base.getPurchasedDate());
        book.setLastOpenDate(dbmgr.getLastOpenDate(base.mContentID));

        // Without a download record the date string stays null.
        book.setDate((df != null) ? mDateFormatFull.format(df.mDownloadedDate) : null);
        book.setSize(0);
        book.setAuthorFurigana(base.getAuthor2());
        book.setAuthorID(-1);
        book.setBookMarkEnd(dbmgr.isFinishReading(base.mContentID));

        book.setCurrentCoverIndex(0);

        // The stored resume page becomes the current page index.
        int resume_page = dbmgr.getResumePage(base.mContentID);
        book.setCurrentPageIndex(resume_page);
        book.setCustomSetting(false);
        book.setExplanation(base.getDescription());
        book.setIcon(null);
        // カバーファイル名
        book.setIconName(base.getCoverFileName());
        // ファイル名
        book.setFileName(base.mContentID);
        // アイコンテキスト有無
        book.setIconHasText(false);

        // ページ方向
        if (df != null) {
            // Depends on the file mode set above, so the mode must be decided first; text modes
            // AOZORA and MOJIMONO page to the right, other downloaded content uses the record's
            // scroll mode (0 gives TO_LEFT, any other value TO_RIGHT), and undownloaded content
            // gets AUTO.
            if ((book.getFileMode() != FileMode.FILEMODE_AOZORA)
                    && (book.getFileMode() != FileMode.FILEMODE_MOJIMONO)) {
                if (df.mScrollMode == 0) {
                    book.setPageDirection(PageDirection.TO_LEFT);
                } else {
                    book.setPageDirection(PageDirection.TO_RIGHT);
                }
            } else {
                book.setPageDirection(PageDirection.TO_RIGHT);
            }
        } else { // 存在しなければAUTO
            book.setPageDirection(PageDirection.AUTO);
        }

        // 既定のページ表示方式
        book.setPageLayout(PageLayout.AUTO);

        // 章管理情報
        book.setZip2(null);

        book.setFirstPageSpread(false);


        /*******************************************************
         *  BaseInfoから取得した情報をそのままコピー
         *******************************************************/
        book.setSeries(base.getSeries());
        book.setVolume(base.mVolume);
        book.setTitleFurigana(base.getTitle2());
        book.setSortCode(base.mSortCode);
        book.setPublisher2(base.getPublisher2());
        book.setMagazine(base.getMagazine());
        book.setBookSize2(base.getBookSize2());
        book.setSupportReadingAloud(base.isSupportReadingAloud());
        book.setStoreUrl(base.getStoreUrl());

        return true;
    }

    /**
     * Maps the numeric format constants from SLIM to a FileMode, with any unlisted value,
     * including -1, falling to FILEMODE_MG; the AOZORA format maps to MOJIMONO, so FILEMODE_AOZORA
     * is only ever set by the genre check above.
     */
    private static void setBookInfoFileMode(BookInfo bookinfo, int contentFormat) {
        switch (contentFormat) {
        case SLIM.MGV_CONTENTS_FORMAT_AOZORA:
            bookinfo.setFileMode(FileMode.FILEMODE_MOJIMONO);
            break;
        case SLIM.MGV_CONTENTS_FORMAT_WALLPAPER:
            bookinfo.setFileMode(FileMode.FILEMODE_WALLPAPER);
            break;
        case SLIM.MGV_CONTENTS_FORMAT_MUSIC:
            bookinfo.setFileMode(FileMode.FILEMODE_MUSIC);
            break;
        case SLIM.MGV_CONTENTS_FORMAT_VIDEO:
            bookinfo.setFileMode(FileMode.FILEMODE_VIDEO);
            break;
        case SLIM.MGV_CONTENTS_FORMAT_EPUB_NOVEL:
            bookinfo.setFileMode(FileMode.FILEMODE_EPUB);
            break;
        case SLIM.MGV_CONTENTS_FORMAT_EPUB_COMIC:
            bookinfo.setFileMode(FileMode.FILEMODE_EPUB_FIXEDLAYOUT);
            break;
        case SLIM.MGV_CONTENTS_FORMAT_XMDF:
            bookinfo.setFileMode(FileMode.FILEMODE_XMDF);
            break;
        case SLIM.MGV_CONTENTS_FORMAT_EPUB_EACH_ENC:
            bookinfo.setFileMode(FileMode.FILEMODE_EPUB_EACH_ENC);
            break;
        case SLIM.MGV_CONTENTS_FORMAT_EPUB_OMF:
            bookinfo.setFileMode(FileMode.FILEMODE_EPUB_OMF);
            break;
        case SLIM.MGV_CONTENTS_FORMAT_PDF:
            bookinfo.setFileMode(FileMode.FILEMODE_PDF);
            break;
        default:
            bookinfo.setFileMode(FileMode.FILEMODE_MG);
            break;
        }
    }
}
