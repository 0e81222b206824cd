/*
 * Answers whether a contents list item matches a search string in its author, title or their
 * furigana fields, chosen by a bit mask, and builds matched display strings for the title and for
 * each slash-separated author. Display title and author are lowercased before comparison, while
 * the furigana fields are compared as stored, so each search key is normalized to suit the field
 * it is tried against. The private contains helpers are shared by the boolean checks and by the
 * matched-string builders.
 */
package com.selletor.ebook.reader.util;

import com.selletor.ebook.reader.common.MGOnlineContentsListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 検索ユーティリティクラス
 * 
 */
public class SearchUtils {
    /** 作家名が検索対象である定数です。 */
    public static final int SEARCH_TARGET_AUTHOR = 0x0001;
    /** 書籍名が検索対象である定数です。 */
    public static final int SEARCH_TARGET_TITLE = 0x0002;
    /** 作家名（フリガナ）が検索対象である定数です。 */
    public static final int SEARCH_TARGET_AUTHOR2 = 0x0004;
    /** 書籍名（フリガナ）が検索対象である定数です。 */
    public static final int SEARCH_TARGET_TITLE2 = 0x0008;

    /**
     * Pairs a display string with the string the match was found in, as returned by
     * getMatchedTitleString and getMatchedSplitAuthorStrings; both public fields are set only by
     * the constructor here.
     */
    public static class MatchedString {
        /** 元の文字列 */
        public String mOriginal;
        /** 検索によってヒットする文字列 */
        public String mSearchTarget;

        /** Constructor */
        public MatchedString(String original, String searchTarget) {
            mOriginal = original;
            mSearchTarget = searchTarget;
        }
    };

    /**
     * 対象の文字列が検索対象のフィールドを持っているか判定します。<br>
     * 大文字／小文字、ひらがな／カタカナが等しい文字列として扱って判定します。
     * 
     * @param target 検索対象のフィールド(SEARCH_TARGET_*の論理和)
     * @param search_str 検索文字列
     * @param item 対象の文字列
     * @return 検索対象のフィールドを持っている場合はtrue 持っていない場合はfalse
     */
    public static boolean containsStringByHiraganaAndKatakana(int target,
            String search_str, MGOnlineContentsListItem item) {
        // Two keys are tried because title and author are only lowercased, not kana-converted: the
        // katakana-lowercased key can hit katakana text and the hiragana-lowercased key can hit
        // hiragana text. For a search of "ABC" both keys are "abc".
        final String[] searchKeyList = new String[] {
                normalizeHiraganaToKatakana(search_str), normalizeFurigana(search_str) };
        for (String searchKey : searchKeyList) {
            // Each bit of target enables one field, && skips the field lookup when its bit is
            // clear, and || stops at the first field that holds the key. A target of 0 never
            // matches, and item must be non-null because each enabled check calls its getters.
            if ((((target & SEARCH_TARGET_AUTHOR) != 0) && containsStringInAuthor(item, searchKey)) || // 作者
                    ((target & SEARCH_TARGET_TITLE) != 0 && containsStringInTitle(item, searchKey)) || // 書籍名
                    ((target & SEARCH_TARGET_AUTHOR2) != 0 && containsStringInAuthor2(item, searchKey)) || // 作者かな
                    ((target & SEARCH_TARGET_TITLE2) != 0 && containsStringInTitle2(item, searchKey))) { // 書籍名かな
                return true;
            }
        }
        return false;
    }

    /**
     * 対象の文字列が検索対象のフィールドを持っているか判定します。<br>
     * 検索文字列は変換せずにそのまま使用します。
     * 
     * @param target 検索対象のフィールド
     * @param original_key 元の文字列
     * @param item 対象の文字列
     * @return 検索対象のフィールドを持っている場合はtrue 持っていない場合はfalse
     */
    public static boolean containsStringByOriginalKey(int target, String original_key,
            MGOnlineContentsListItem item) {
        // The key is compared as given, so callers normalize it first; a key holding uppercase
        // letters cannot hit title or author, which are compared lowercased.
        return ((target & SEARCH_TARGET_AUTHOR) != 0 && containsStringInAuthor(item, original_key)) || // 作者
                ((target & SEARCH_TARGET_TITLE) != 0 && containsStringInTitle(item, original_key)) || // 書籍名
                ((target & SEARCH_TARGET_AUTHOR2) != 0 && containsStringInAuthor2(item,
                        original_key)) || // 作者かな
                ((target & SEARCH_TARGET_TITLE2) != 0 && containsStringInTitle2(item,
                        original_key)); // 書籍名かな
    }

    /*
     * タイトルに検索文字列が含まれる場合にtrue、含まれない場合falseを返します。
     * 
     * @param item コンテンツリストアイテム
     * 
     * @param searchKey 検索文字列
     * 
     * @return 含まれる場合true 含まれない場合false
     */
    private static boolean containsStringInTitle(MGOnlineContentsListItem item,
            String searchKey) {
        // A null title means no match rather than an exception.
        final String title = getSearchTargetContentsTitle(item);
        return title == null ? false : title.contains(searchKey);
    }

    /*
     * 作家名に検索文字列が含まれる場合にtrue、含まれない場合falseを返します。
     * 
     * @param item コンテンツリストアイテム
     * 
     * @param searchKey 検索文字列
     * 
     * @return 含まれる場合true 含まれない場合false
     */
    private static boolean containsStringInAuthor(MGOnlineContentsListItem item,
            String searchKey) {
        final String author = getSearchTargetContentsAuthor(item);
        return author == null ? false : author.contains(searchKey);
    }

    /*
     * 書籍名（フリガナ）に検索文字列が含まれる場合にtrue、含まれない場合falseを返します。
     * 
     * @param item コンテンツリストアイテム
     * 
     * @param searchKey 検索文字列
     * 
     * @return 含まれる場合true 含まれない場合false
     */
    private static boolean containsStringInTitle2(MGOnlineContentsListItem item,
            String searchKey) {
        // Title furigana is compared without lowercasing or kana conversion, so the key must
        // already be in the form the stored furigana uses.
        final String title2 = item.getTitle2();
        return title2 == null ? false : title2.contains(searchKey);
    }

    /*
     * 作家名（フリガナ）に検索文字列が含まれる場合にtrue、含まれない場合falseを返します。
     * 
     * @param item コンテンツリストアイテム
     * 
     * @param searchKey 検索文字列
     * 
     * @return 含まれる場合true 含まれない場合false
     */
    private static boolean containsStringInAuthor2(MGOnlineContentsListItem item,
            String searchKey) {
        final String author2 = item.getAuthor2();
        return author2 == null ? false : author2.contains(searchKey);
    }

    /*
     * フリガナを大文字＼小文字、ひらがな＼カタカナが区別されない形に正規化します。
     * 
     * @param text 文字列
     * 
     * @return フリガナを大文字＼小文字、ひらがな＼カタカナが区別されない形に正規化された文字列
     */
    public static String normalizeFurigana(String text) {
        // Katakana become hiragana, then everything is lowercased; this form is the key tried
        // against the furigana fields here and in getMatchedSplitAuthorStrings.
        return com.talbeza.android.util.StringUtils.katakanaTohiragana(text).toLowerCase();
    }

    /*
     * ひらがな、カタカナを大文字＼小文字、ひらがな＼カタカナが区別されない形に正規化します。
     * 
     * @param text 文字列
     * 
     * @return ひらがな、カタカナを大文字＼小文字、ひらがな＼カタカナが区別されない形に正規化された文字列
     */
    private static String normalizeHiraganaToKatakana(String text) {
        // The reverse conversion of normalizeFurigana, used as the first key in
        // containsStringByHiraganaAndKatakana.
        return com.talbeza.android.util.StringUtils.hiraganaTokatakana(text).toLowerCase();
    }

    /**
     * コンテンツの書籍名について、大文字＼小文字を区別せず検索可能な形式に変換して返します。<br>
     * 返す名称は表示用に格納された名称です。
     * 
     * @param item コンテンツの登録情報
     * @return 検索対象となる書籍名を返します。書籍名がない場合はnullを返します。
     */
    public static String getSearchTargetContentsTitle(MGOnlineContentsListItem item) {
        // A null title passes through as null so containsStringInTitle can treat it as no match.
        return item.getTitle() == null ? null : item.getTitle().toLowerCase();
    }

    /**
     * コンテンツの作家名(表示用)について、大文字＼小文字を区別せず検索可能な形式に変換して返します。<br>
     * 返す名称は表示用に格納された名称です。
     * 
     * @param item コンテンツの登録情報
     * @return 検索対象となる作家名を返します。
     */
    public static String getSearchTargetContentsAuthor(MGOnlineContentsListItem item) {
        return item.getAuthor() == null ? null : item.getAuthor().toLowerCase();
    }

    /**
     * 文字列を検索可能な形式に変換して返します。<br>
     * 現在は、大文字＼小文字を区別しないように変換します。<br>
     * 
     * @param text 変換する文字列
     * @return 変換後の文字列
     */
    public static String normalizeSearchString(String text) {
        // Unlike the two kana normalizers this only lowercases, which is the form compared against
        // display title and author; text must be non-null.
        return text.toLowerCase();
    }

    /**
     * searchKeyで指定された文字列でマッチしたContentsListItemの書籍名を返します。
     * マッチしなかった場合、nullを返します。
     * 
     * @param searchKey 検索文字列
     * @param item 検索対象
     * @return マッチした文字列(含むメンバ)
     */
    public static MatchedString getMatchedTitleString(String searchKey,
            MGOnlineContentsListItem item) {
        // The title is tried with the lowercased key, and the title furigana with the
        // furigana-normalized key. Either hit returns the display title with its lowercased form.
        if (containsStringInTitle(item, normalizeSearchString(searchKey))
                || containsStringInTitle2(item, SearchUtils.normalizeFurigana(searchKey))) {
            return new MatchedString(item.getTitle(), getSearchTargetContentsTitle(item));
        } else {
            // タイトルにはマッチしていないので、何もしない
            return null;
        }
    }

    /**
     * searchKeyで指定された文字列でマッチしたContentsListItemの、作者名１つ1つを含むリストを返します。
     * どの作者名もマッチしなかった場合、空のリストを返します。</br>
     * authorsがnullの場合、空のリストを返します。<br>
     * マッチした作者名の{@link MatchedString}が含むmOriginalは作者名（authors）の該当箇所、
     * mSearchTargetは、authors2がある場合はauthors2の該当箇所、ない場合は小文字化したauthorsの該当箇所です。
     * 
     * @param searchKey 検索文字列
     * @param item 検索対象
     * @return 作者名１つ1つを含むリスト
     */
    public static List<MatchedString> getMatchedSplitAuthorStrings(String searchKey,
            MGOnlineContentsListItem item) {
        // Both keys are prepared once: the lowercased one for the lowercased author parts, the
        // furigana one for the author2 parts.
        final String searchNormalizedKey = normalizeSearchString(searchKey);
        final String searchFuriganaKey = normalizeFurigana(searchKey);
        final String authorStringSeparator = "/";
        List<MatchedString> matchedStringList = new ArrayList<MatchedString>();

        String[] splitOriginalStrings = null;
        final String[] splitSearchTargetStrings;
        String[] splitFuriganaStrings = null;
        final String targetAuthor = getSearchTargetContentsAuthor(item);
        final String orgAuthor = item.getAuthor();
        // Both values come from getAuthor, so a missing author yields the empty list without
        // splitting anything.
        if ((orgAuthor == null) || (targetAuthor == null)) {
            return matchedStringList;
        }

        // split takes a regex, in which "/" has no special meaning, and it drops trailing empty
        // parts, so "A/B/" gives two parts.
        splitOriginalStrings = orgAuthor.split(authorStringSeparator);
        splitSearchTargetStrings = targetAuthor.split(authorStringSeparator);
        if (item.getAuthor2() != null) {
            splitFuriganaStrings = item.getAuthor2().split(authorStringSeparator);
        }

        // Parts are paired by index, so only as many as the shortest array holds are examined.
        // Example: author "A/B" with author2 "x" gives splitCount 1, and "B" is never checked.
        int splitCount = Math.min(splitOriginalStrings.length, splitSearchTargetStrings.length);
        if (splitFuriganaStrings != null) {
            splitCount = Math.min(splitCount, splitFuriganaStrings.length);
        }

        // A part matches when its lowercased text holds the lowercased key or, if furigana parts
        // exist, the same-index furigana part holds the furigana key. Example: author "Foo/Bar",
        // author2 "ふ/ば", key "bar" adds ("Bar", "ば").
        for (int i = 0; i < splitCount; i++) {
            if (splitSearchTargetStrings[i].contains(searchNormalizedKey)
                    || ((splitFuriganaStrings != null) && splitFuriganaStrings[i]
                            .contains(searchFuriganaKey))) {
                // mSearchTarget is the furigana part whenever furigana exist, even when the hit
                // came from the lowercased author part.
                if (splitFuriganaStrings == null) {
                    matchedStringList.add(new MatchedString(splitOriginalStrings[i],
                            splitSearchTargetStrings[i]));
                } else {
                    matchedStringList.add(new MatchedString(splitOriginalStrings[i],
                            splitFuriganaStrings[i]));
                }
            }
        }
        // Matches keep their order in the author string; no match gives an empty, modifiable list.
        return matchedStringList;
    }
}
