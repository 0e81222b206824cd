/*
 * Wraps another SheetFactory and, before delegating to it, records on each EPUBPage whether
 * another page shares its sheet, which EPUBPage then uses to pick its drop shadow.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.rendering.Sheet;
import com.talbeza.android.nfbookreader.rendering.SheetFactory;

final class EPUBSheetFactory extends SheetFactory<EPUBPage> {
    
    private final SheetFactory<? super EPUBPage> mInnerFactory;
    
    public EPUBSheetFactory(SheetFactory<? super EPUBPage> innerFactory) {
        mInnerFactory = innerFactory;
    }
    
    @Override
    public Sheet createOnePageSheet(EPUBPage page) {
        // 単独表示のページは隣接するページを持たない
        page.setHasCounterpart(false);
        return mInnerFactory.createOnePageSheet(page);
    }
    
    @Override
    public Sheet createTwoPageSheet(EPUBPage verso, EPUBPage recto) {
        // Either side may be null. Each present page is marked by whether the other exists; for
        // example, a verso with no recto gets false.
        if (verso != null) {
            verso.setHasCounterpart(recto != null);
        }
        if (recto != null) {
            recto.setHasCounterpart(verso != null);
        }
        return mInnerFactory.createTwoPageSheet(verso, recto);
    }
    
}
