/*
 * Supplies text for a read-aloud service from a PublisPageView, keeping sentences whole across
 * page boundaries. getText joins the requested pages, prefixes the unfinished sentence from the
 * previous page on a fresh start, and completes a trailing unfinished sentence from the next page.
 * It also returns the next page's text up to its last punctuation as lookahead. mNextPageNo and
 * mNextReadPosition remember how much of the next page was already handed out, so a continuing
 * call skips that part. The punctuation helpers locate sentence ends, and the append helper joins
 * pieces with a space between adjacent Latin letters.
 */
package com.selletor.ebook.reader.viewer.ibunko;

import android.util.Log;

import com.talbeza.android.nfbookreader.publis.PublisPageView;

import java.util.Arrays;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 読み上げサービスの読み上げテキストを提供するクラス
 */

public class TextManagerForReadAloud{

    /**
     * This is the content of a regex character class, which is why ?, }, ) and ] are escaped;
     * full-width and Japanese brackets and marks also count as sentence ends.
     */
    private static final String PUNCTUATION_MARK = "。.．、,，」…！!？\\?｝\\}』】」｣）\\)］\\]≫》＞〉〕"; 
    private static final Pattern sFirstPunctuationPattern = Pattern.compile(
            "["+PUNCTUATION_MARK+"]"); 
    /**
     * Matches a mark only as the final character, so a non-negative position means the text ends
     * in punctuation.
     */
    private static final Pattern sLastPunctuationPattern = Pattern.compile(
            "["+PUNCTUATION_MARK+"]$"); 
    /**
     * Half-width and full-width Latin letters, used to detect two words that would otherwise run
     * together.
     */
    private static final Pattern sFirstNeedInsertBlankPattern = Pattern.compile(
            "^[a-zA-Zａ-ｚＡ-Ｚ]");
    private static final Pattern sLastNeedInsertBlankPattern = Pattern.compile(
            "[a-zA-Zａ-ｚＡ-Ｚ]$"); 
    private static final String BLANK_MARK  = " ";

    PublisPageView mPageView;
    /**
     * mNextPageNo is the page whose first mNextReadPosition characters were already returned by
     * the previous call; both are reset on a fresh start.
     */
    int mNextPageNo = 0;
    int mNextReadPosition = 0;

    public TextManagerForReadAloud(PublisPageView pageView) {
        mPageView = pageView;
    }

    /**
     * 読み上げテキストを取得する 
     * 
     * @param pageNos 対象となるページ番号のint配列
     * @param isContinue 前回読み上げた終端から読み上げ続けるかどうか
     * @return 読み上げテキストの入った配列 [1]は次ページの文章を先読みするための予備領域
     */
    public synchronized String[] getText(int[] pageNos, boolean isContinue) {
        if(!isContinue) {
            // 前回読み上げ位置をクリア
            mNextPageNo = 0;
            mNextReadPosition = 0;
        }

        // テキストの配列(サイズ2)
        String[] returnText = {"", ""};

        // 先頭のページ番号
        int startPageNo = pageNos[0];

        // 文章部分を返すバッファ
        StringBuilder pageTextBuffer = new StringBuilder();

        // 先頭の前ページテキストを追加
        int prevPage = startPageNo - 1;
        if(!isContinue && mPageView.isValidPageNo(prevPage)) {
            // If the shown pages change during the call, it returns two empty strings, because
            // returnText is only filled at the end.
            if(!Arrays.equals(pageNos, mPageView.getCurrentPageNos())) return returnText;
            String prevText = mPageView.getText(prevPage);
            if(prevText != null) {
                // The tail after the previous page's last punctuation is the sentence the first
                // page continues: "あいう。えお" gives end 4 and prefixes "えお".
                int position = getPunctuationMarkEndPosition(
                        sFirstPunctuationPattern, prevText);
                if(position != -1 && prevText.length() > position) {
                    appendTextBufferAndInsertBlankIfNecessary(pageTextBuffer,
                            prevText.substring(position));
                }
            }
        }

        for(int targetPage : pageNos) {
            if(!Arrays.equals(pageNos, mPageView.getCurrentPageNos())) return returnText;
            String currentText = mPageView.getText(targetPage);

            if(currentText != null) {
                // Skipping applies only to the page the last call read ahead into; any other page
                // is read from position 0.
                if(targetPage != mNextPageNo) {
                    mNextReadPosition = 0;
                }
                if(currentText.length() > mNextReadPosition) {
                    currentText = currentText.substring(mNextReadPosition);
                    appendTextBufferAndInsertBlankIfNecessary(pageTextBuffer, currentText);
                } else {
                    Log.e("PUBLIS", "TextManagerForReadAloud#getText length of the currentText is not enough");
                }
            }
            // Advanced even when a page has no text, so the lookahead always targets the page
            // after the last requested one.
            mNextPageNo = targetPage + 1;
            mNextReadPosition = 0;
        }

        if(!Arrays.equals(pageNos, mPageView.getCurrentPageNos())) return returnText;

        String nextText = mPageView.getText(mNextPageNo);
        String preloadText = pageTextBuffer.toString();
        StringBuilder nextBuffer = new StringBuilder();

        // 複数ページの連続した読み下しの場合に、ページ下部に句読点で閉じられていない文章をつなげる
        // ページ間の読み上げ途切れを防ぐ
        if(preloadText.length() != 0) {
            // preloadTextの末尾に句読点が存在するかチェック
            int endPos = getPunctuationMarkPosition(sLastPunctuationPattern,
                    preloadText);
            // preloadTextの末尾に句読点が存在せず、nextTextに句読点の存在する場合、
            // 最初の句読点までの文章を先読みして連結させる
            if(endPos < 0 && nextText != null) {
                int justPosition = getPunctuationMarkPosition(
                        sFirstPunctuationPattern, nextText);
                // For example, with the buffer ending in "して" and a next page of "いた。次。残", the
                // first mark is at 2, so "いた。" is appended and mNextReadPosition becomes 3.
                if(justPosition >= 0) {
                    appendTextBufferAndInsertBlankIfNecessary(pageTextBuffer,
                            nextText.substring(0, justPosition + 1));
                    mNextReadPosition = justPosition + 1;
                }
            }
        }

        if(nextText != null) {
            // nextTextの最後の句読点の終端位置を取得
            int position = getPunctuationMarkEndPosition(
                    sFirstPunctuationPattern, nextText);
            // Continuing the example, the last mark ends at 5, so the lookahead is "次。" and
            // mNextReadPosition becomes 5, leaving "残" for a continuing call that starts on that
            // page.
            if(position != -1 && nextText.length() >= position && mNextReadPosition < position) {
                appendTextBufferAndInsertBlankIfNecessary(nextBuffer,
                        nextText.substring(mNextReadPosition, position));
                mNextReadPosition = position;
            } else {
                Log.e("PUBLIS", "TextManagerForReadAloud#getText nextText is not create"
                        + " endPos:" + position
                        + " length:" + nextText.length()
                        + " position:" + mNextReadPosition);
            }
        }

        returnText[0] = pageTextBuffer.toString();
        returnText[1] = nextBuffer.toString();

        return returnText;
    }

    /**
     * 句読点の位置を返す.
     * 
     * 句読点が存在しない場合は-1を返す.
     * 
     * @param pattern 句読点の正規表現パターン
     * @param text 句読点を含む文字列
     * @return 句読点の開始位置
     */
    private int getPunctuationMarkPosition(Pattern pattern, String text) {
        final int NOT_FOUND_POSITION = -1;

        // パラメータチェック
        if(pattern == null || text == null) {
            return NOT_FOUND_POSITION;
        }

        // 句読点の検索.
        Matcher matcher = pattern.matcher(text);

        if(!matcher.find()) { // 句読点が存在しない場合
            return NOT_FOUND_POSITION;
        }

        // 最初に句読点が存在する文字列の位置を返す.
        java.util.regex.MatchResult matchResult = matcher.toMatchResult();
        // Start index of the first match, for example 2 for "いた。" with the first-mark pattern.
        return matchResult.start();
    }

    /**
     * 句読点終端位置を返す
     * @param pattern 句読点の正規表現パターン
     * @param text 句読点を含む文字列
     * @return 最後の句読点の終端位置（句読点が存在しない場合は-1）
     */
    private int getPunctuationMarkEndPosition(Pattern pattern, String text) {
        final int NOT_FOUND_POSITION = -1;

        // パラメータチェック
        if(pattern == null || text == null) {
            return NOT_FOUND_POSITION;
        }

        // 句読点の検索.
        Matcher matcher = pattern.matcher(text);
        java.util.regex.MatchResult matchResult = null;

        // Keeps only the last match, so the result is the index just past the last punctuation
        // mark.
        while(matcher.find()) {
            matchResult = matcher.toMatchResult();
        }

        if(matchResult != null) {
            return matchResult.end();
        }

        return NOT_FOUND_POSITION;
    }

    /**
     * テキストを追加し、必要に応じて半角スペースを挿入する
     * @param pageTextBuffer テキストを追加する StringBuilder
     * @param text 追加するテキスト
     */
    private void appendTextBufferAndInsertBlankIfNecessary(
            StringBuilder pageTextBuffer, String text) {
        // パラメータチェック
        if(pageTextBuffer == null || text == null) {
            return;
        }

        // 前後の文字列をチェックし、連続した英字がある場合は
        // 読み上げが途切れないように間に半角スペースを挿入する。
        if(isMatchPattern(sLastNeedInsertBlankPattern, pageTextBuffer.toString())
                && isMatchPattern(sFirstNeedInsertBlankPattern, text)) {
            pageTextBuffer.append(BLANK_MARK);
        }

        // バッファの文字列に対してテキストを連結
        pageTextBuffer.append(text);
    }

    /**
     * 正規表現パターンが文字列にマッチするかチェックする.
     *
     * @param pattern 正規表現パターン
     * @param text 対象文字列
     * @return マッチした場合true
     */
    private boolean isMatchPattern(Pattern pattern, String text) {
        if(pattern == null || text == null) {
            return false;
        }

        // Uses find, so the pattern's own anchors decide whether it must match at the start, at
        // the end or anywhere.
        Matcher matcher = pattern.matcher(text);

        return matcher.find();
    }
}
