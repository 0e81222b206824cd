/*
 * Publis page view that keeps the IBunkoPageView surface behaviour, adds a debug log after surface
 * creation, and adds a jump to a page given an aozora index string.
 */
package com.talbeza.android.nfbookreader.publis;

import android.content.Context;
import android.view.SurfaceHolder;

import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.ibunko.IBunkoPageView;

/**
 * Publis用のブックリーダーの画面描画部品
 */
public class PublisPageView extends IBunkoPageView {
    
    public PublisPageView(Context context) {
        super(context);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        super.surfaceCreated(holder);
        Log.d("surfaceCreated()");
    }

    public boolean goSpecificAozoraPageByIndex(String index) {
        // The index is sent as an "aozora-index:" reference string to openPageReference, and true
        // is returned whatever that call does.
        openPageReference("aozora-index:" + index);
        return true;
    }

}
