/*
 * Opens a book file by handing its path to RendererAozora, then answers page and index queries by
 * delegating to that renderer. load() must succeed before analyze(), which runs the layout work
 * and reports progress through the given TaskBroker. Page references travel as Serializable.
 * getPageReferenceFromNo returns the renderer's starting text for a page, while
 * getPageNoFromReference accepts either a String anchor or an int array giving a line position. A
 * String that begins with AOZORA_INDEX_PREFIX names an index caption instead of an anchor.
 * Integer.MIN_VALUE means no page was found.
 */
package com.talbeza.android.nfbookreader.aozora;

import android.content.Context;
import android.graphics.Bitmap;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.ibunko.IBunkoBook;

import java.io.IOException;
import java.io.Serializable;

/**
 * 青空文庫ファイルの本クラス
 *
 *
 */
public final class BookAozora extends IBunkoBook<RendererAozora> {

    /**
     * For example, "aozora-index:" followed by a caption is resolved through getPageNoOfIndex with
     * that caption.
     */
    public final static String AOZORA_INDEX_PREFIX = "aozora-index:";

    /**
     * bookファイルの読み込み処理を行う。
     * 必ずanalyze()の前に実行した後、analyze処理をUI スレッドと切り離して実行する。
     */
    @Override
    public boolean load() {
        try {
            // A false return and an IOException both end up as a logged false, so callers cannot
            // tell the two apart.
            if(!mRenderer.loadAozoraFile(mFilePath)) {
                Log.e("aozora book load failed");
                return false;
            }
        }
        catch(IOException e) {
            Log.e("aozora book load failed", e);
            return false;
        }

        return true;
    }

    /**
     * プレビューIDをレンダラに設定する
     */
    @Override
    public void setContentsPreviewID(String id){
        mRenderer.setPreviewId(id);
    }

    /**
     * コンストラクタ。
     * 実際のファイル読み込みは行わないため、例外がスローされる想定はない。
     */
    public BookAozora(Context context, String filePath) {
        super(filePath);
        mTitle  = null;
        mAuthor = null;
        // The renderer gets this book and the context; no file is read until load().
        mRenderer = new RendererAozora(this, context);
    }

    @Override
    public boolean analyze(TaskBroker<Serializable, ?> taskBroker) {
        // The renderer's failure is logged and passed on as false.
        if (!mRenderer.analyze(taskBroker)){
            Log.e("aozora book analyze failed");
            return false;
        }
        return true;
    }

    /**
     * 本を閉じる処理
     */
    @Override
    public void close() {
    }

    /**
     * 指定ページにある画像リソースを取得します。
     * @return このクラスでは常にnull
     */
    @Override
    public Bitmap getIcon(int pageNo){
        return null;
    }

    /**
     * 本のアウトラインを取得します。
     * @return  本のアウトライン配列
     */
    @Override
    public Index[] getIndexes() {
        // Copies the renderer's current index list into an array of exactly its size.
        Index[] result = new Index[mRenderer.mIndexes.size()];
        mRenderer.mIndexes.toArray(result);
        return result;
    }

    @Override
    public Serializable getPageReferenceFromNo(int pageNo) {
        return mRenderer.getStartingText(pageNo);
    }

    @Override
    public int getPageNoFromReference(Serializable pageRef) {

        // Stays Integer.MIN_VALUE when the reference is neither a String nor an int array, or when
        // the array has fewer than 2 elements.
        int pageNo = Integer.MIN_VALUE;
        if (pageRef instanceof String) {
            String anchor = (String)pageRef;
            if (anchor.startsWith(AOZORA_INDEX_PREFIX)) {
                String indexCaption = anchor.substring(AOZORA_INDEX_PREFIX.length());
                pageNo = getPageNoOfIndex(indexCaption);
            }
            else {
                pageNo = mRenderer.getAnchorPage(anchor);
            }
        }
        else if (pageRef instanceof int[]) {
            int[] location = (int[])pageRef;
            // The layout is {lineNo, totalStrlen[, gaijiLen]}; for example, {12, 340} calls
            // getPageForLine(12, 340, 0) because the third element is missing.
            if (location.length >= 2) {
                int lineNo = location[0];
                int totalStrlen = location[1];
                int gaijiLen = 0;
                if (location.length > 2) {
                    gaijiLen = location[2];
                }
                pageNo = mRenderer.getPageForLine(lineNo, totalStrlen, gaijiLen);
            }
        }

        return pageNo;
    }

    private int getPageNoOfIndex(String indexCaption) {
        int pageNo = Integer.MIN_VALUE;
        int nIndex = mRenderer.getIndexesCount();
        // Linear scan in which the first entry whose caption matches and whose mVolid is true
        // wins; matching entries with mVolid false are skipped.
        for(int i = 0; i < nIndex; i++) {
            // The cast assumes that each index the renderer returns is an AozoraIndex.
            RendererAozora.AozoraIndex suffIndex = (RendererAozora.AozoraIndex)mRenderer.getIndex(i);
            if (suffIndex.mCaption.equals(indexCaption)) {
                if (suffIndex.mVolid) {
                    pageNo = suffIndex.mPageNo;
                    break;
                }
            }
        }
        return pageNo;
    }

}
