/*
 * Builds one-character index labels for grouping list entries, checks content-ID strings and
 * URL-encodes text. Text is uppercased and converted from katakana to hiragana, then mapped
 * through fixed inclusive character ranges to that range's label, kept if it is an uppercase
 * letter, or replaced by the fallback label.
 */
package com.selletor.ebook.reader.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 文字列系操作クラスです。
 */
public class StringUtils {
    
    /**
     * どのindexにも該当しない文字列に使うindexです。
     */
    private static final String OTHERS = "#";
    
    /**
     * ひらがなを50音の各行の先頭文字(小文字の場合は対応する大文字)に変換します。<br>
     * 英大文字の場合はそのまま返し、それ以外は｢#｣にします。
     * 
     * @param indexStr 表示index
     * @return 変換した文字列
     */
    private static String convertIndexString(final String indexStr) {
        // Each pair is an inclusive range compared with String.compareTo; the first range
        // containing the input decides the result.
        final String[][] convert = {{"\u3041", "\u304a"}, {"\u304b", "\u3054"}, {"\u3055", "\u305e"}, 
                                    {"\u305f", "\u3069"}, {"\u306a", "\u306e"}, {"\u306f", "\u307d"},
                                    {"\u307e", "\u3082"}, {"\u3083", "\u3088"}, {"\u3089", "\u308d"},
                                    {"\u308e", "\u3093"}};
        // A range whose start appears in the first column of this table returns the second column
        // instead of its own start.
        final String[][] changeLowerIndex = {{"\u3041", "\u3042"}, {"\u3083", "\u3084"}, {"\u308e", "\u308f"}};
        for (String[] convertStr : convert) {
            if (indexStr.compareTo(convertStr[0]) >= 0 &&
                indexStr.compareTo(convertStr[1]) <= 0) {
                for (String[] changeLowerStr : changeLowerIndex) {
                    if (convertStr[0].equals(changeLowerStr[0])) {
                        return changeLowerStr[1];
                    }
                }
                return convertStr[0];
            }
        }
        
        // 大文字英字か判断
        if (indexStr.compareTo("A") >= 0 &&
            indexStr.compareTo("Z") <= 0) {
            // Lowercase letters do not arrive here from the public caller, because it uppercases
            // first.
            return indexStr;
        }
        return OTHERS;
    }
    
    /**
     * ひらがな、カタカナ、大小アルファベットと区別を行わない文字列を正規化します。
     * 
     * @param target_str 対象文字列
     * @return 正規化された文字列
     */
    public static String normalizeTargetStringAndConvertToIndex(String target_str) {
        // Uppercasing first lets Latin letters land in the A to Z check, and the kana conversion
        // lets katakana fall into the hiragana ranges.
        final String strTemp = com.talbeza.android.util.StringUtils.katakanaTohiragana(target_str.toUpperCase());
        return convertIndexString(strTemp);
    }
    
    /**
     * 文字列がcontentsIDの文字列パターンに当てはまるかチェックします。
     * 
     * @param text 対象文字列
     * @return 当てはまる場合true 当てはまらない場合false
     */
    public static boolean isContentsId(String text) {
        // matches needs the whole string to fit: 4 ASCII letters or digits, underscore, 16 more,
        // underscore, 2 digits, e.g. "ab12_0123456789abcdef_07".
        return text.matches("\\p{Alnum}{4}_\\p{Alnum}{16}_\\p{Digit}{2}");
    }
    
    /**
     * UTF-8でエンコードされたURLを返します。
     * 
     * @param url エンコード対象の文字列
     * @return エンコードされた文字列 ただし、エンコード対象の文字列がnullである場合はnullを返す。
     * @throws UnsupportedEncodingException UTF-8がサポートされていない場合の例外
     */
    public static String getURLEncodedString(String url) throws UnsupportedEncodingException {
        // Null returns null instead of reaching URLEncoder.
        if (url == null) return null;

        return URLEncoder.encode(url, "UTF-8");
    }
}
