/*
 * Converts between BookMark objects and xmdfbookmark URI strings whose query parameters carry the
 * bookmark fields. convertBookMarkToString writes only flowid, charid, offset, secclippingoffset
 * and secdirstartpos. convertStringToBookMark reads those and further keys such as blockno,
 * contentname, contentpassword and wordid. A string built here therefore round-trips only those
 * five fields. Both methods are static, and the private constructor prevents instances.
 */
package jp.co.welrirel.android.xmdfBook;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import jp.co.welrirel.android.xmdf.BookMark;

/**
 * Uri文字列（String）とBookMarkを変更するクラス<br>
 * <br>
 */
class BookMarkConverter {

    private static final String TAG = "BookMarkConverter:";
    private static final String BOOK_MARK_SCHEME = "xmdfbookmark";

    //インスタンス化禁止
    private BookMarkConverter(){}

    /**
     * BookMarkからUri文字列を生成する<br>
     * <br>
     *
     * @param bookMark BookMarkクラスのインスタンス
     * @return uri ブックマークのUri文字列
     */
    @NonNull
    static String convertBookMarkToString(BookMark bookMark) {
        StringBuilder uri = new StringBuilder();
        uri.append(BOOK_MARK_SCHEME);
        uri.append("://");
        uri.append("?flowid=");
        uri.append(bookMark.getFlowID());
        uri.append("&charid=");
        uri.append(bookMark.getCharID());	
        uri.append("&offset=");
        uri.append(bookMark.getOffset());
        uri.append("&secclippingoffset=");
        uri.append(bookMark.getSecClippingOffset());
        uri.append("&secdirstartpos=");
        uri.append(bookMark.getSecDirStartPos());
        Log.d("PUBLIS", TAG + "convertBookMarkToString() uri=" +uri.toString());
        return uri.toString();
    }

    /**
     * Uriの文字列からBookMarkクラスを生成する<br>
     * <br>
     *
     * @param bookMarkStr ブックマークのUri文字列
     * @return bookMark BookMarkクラスのインスタンス
     */
    @NonNull
    static BookMark convertStringToBookMark(String bookMarkStr) {
        // Uriにはコンテンツのパスワードが含まれ得るためログには出力しない
        Log.d("PUBLIS", TAG + "convertStringToBookMark()");
        // Parsing starts from a default BookMark. Each field is set only when its key is present,
        // so absent keys keep the defaults.
        BookMark bookMark = new BookMark();
        // getQueryParameter returns the decoded value of a key, or null when the key is missing,
        // which is what each check below tests.
        Uri bookMarkUri = Uri.parse(bookMarkStr);
        if (bookMarkUri.getQueryParameter("blockno") != null) {
            // Numeric keys go through parseInt, parseLong or parseShort. These throw
            // NumberFormatException for text or out-of-range values, and the exception propagates
            // to the caller.
            bookMark.setBlockNo(Integer.parseInt(bookMarkUri.getQueryParameter("blockno")));
        }
        if (bookMarkUri.getQueryParameter("charid") != null) {
            bookMark.setCharID(Long.parseLong(bookMarkUri.getQueryParameter("charid")));				            
        }
        if (bookMarkUri.getQueryParameter("contentname") != null) {
            bookMark.setContentsName(bookMarkUri.getQueryParameter("contentname"));
        }
        if (bookMarkUri.getQueryParameter("contentpassword") != null) {
            bookMark.setContentsPassword(bookMarkUri.getQueryParameter("contentpassword"));
        }
        if (bookMarkUri.getQueryParameter("flowid") != null) {
            bookMark.setFlowID(Long.parseLong(bookMarkUri.getQueryParameter("flowid")));				            
        }
        if (bookMarkUri.getQueryParameter("flowindex") != null) {
            bookMark.setFlowIndex(Long.parseLong(bookMarkUri.getQueryParameter("flowindex")));				            
        }
        if (bookMarkUri.getQueryParameter("offset") != null) {
            bookMark.setOffset(Long.parseLong(bookMarkUri.getQueryParameter("offset")));				            
        }
        if (bookMarkUri.getQueryParameter("paramstring") != null) {
            bookMark.setParamString(bookMarkUri.getQueryParameter("paramstring"));
        }
        if (bookMarkUri.getQueryParameter("secclippingoffset") != null) {
            // The short fields accept only -32768 to 32767, so a value such as
            // secclippingoffset=40000 throws instead of wrapping.
            bookMark.setSecClippingOffset(Short.parseShort(bookMarkUri.getQueryParameter("secclippingoffset")));				            
        }
        if (bookMarkUri.getQueryParameter("secdirstartpos") != null) {
            bookMark.setSecDirStartPos(Short.parseShort(bookMarkUri.getQueryParameter("secdirstartpos")));				            
        }
        if (bookMarkUri.getQueryParameter("sioristring") != null) {
            bookMark.setSioriString(bookMarkUri.getQueryParameter("sioristring"));
        }
        if (bookMarkUri.getQueryParameter("topstring") != null) {
            bookMark.setTopString(bookMarkUri.getQueryParameter("topstring"));
        }
        if (bookMarkUri.getQueryParameter("wordid") != null) {
            bookMark.setWordID(Integer.parseInt(bookMarkUri.getQueryParameter("wordid")));				            
        }
        if (bookMarkUri.getQueryParameter("wordstring") != null) {
            bookMark.setWordString(bookMarkUri.getQueryParameter("wordstring"));
        }
        return bookMark;
    }

}
