package com.selletor.ebook.reader.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * セキュリティ関連のユーティリティクラスです。
 * 
 */
public final class SecureUtils {
    
    /**
     * URLEncoderを使ってエンコードします。
     * 例外が発生した場合はnullを返します。
     * 
     * @param str エンコードする文字列
     * @return エンコード後の文字列
     */
    public static String encodeURLEncoder(String str) {
        String strResult = null;
        try {
            // Returns null only if UTF-8 is unsupported, after printing the stack trace. A null
            // str throws NullPointerException.
            strResult = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return strResult;
    }
    
    /**
     * URLDecoderを使ってデコードします。
     * 
     * @param str エンコードされた文字列
     * @return デコード後の文字列
     */
    public static String decodeURLDecoder(String str) {
        String strResult = null;
        
        try {
            // URLDecoder turns '+' into a space. A malformed %-sequence throws
            // IllegalArgumentException, which is not caught here.
            strResult = URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return strResult;
    }
    
    /**
     * BASE64を使ってエンコードします。
     * 
     * @param str エンコードする文字列
     * @return エンコード後の文字列
     */
    public static String encodeBase64(String str) {
        // Bytes use the platform default charset, matching decodeBase64. Base64.DEFAULT wraps
        // lines and appends a newline.
        return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
    }
    
    /**
     * BASE64を使ってデコードします。
     * 
     * @param str エンコードされた文字列
     * @return デコード後の文字列
     */
    public static String decodeBase64(String str) {
        byte[] b = Base64.decode(str, Base64.DEFAULT);
        return new String(b);
    }
    
    /**
     * 文字の埋め込み処理を行います。
     * 
     * @param str 元となる文字列
     * @param addstr 埋め込む文字列
     * @param index オフセット
     * @return 文字が挿入された文字列
     */
    public static String insertIntoString(String str, String addstr, int index) {
        StringBuffer sb = new StringBuffer(str);
        // index must be in 0..str.length(), or StringIndexOutOfBoundsException is thrown.
        return sb.insert(index, addstr).toString();
    }

    /**
     * 文字の削除処理を行います。
     * 
     * @param source 元となる文字列
     * @param start 開始インデックス
     * @param end 終了インデックス 
     * @return 文字列が削除された文字列
     */
    public static String removeFromString(String source, int start, int end) {
        StringBuffer sb = new StringBuffer(source);
        // start is inclusive and end exclusive. An end past the length is clipped, while start >
        // length or start > end throws.
        return sb.replace(start, end, "").toString();
    }
}
