package com.selletor.ebook.reader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.webkit.WebView;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.common.StoreBackend;
import com.selletor.ebook.reader.promotion.PBAdView;
import com.selletor.ebook.reader.promotion.PublisEnhancedCreateJsonAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's promotion header spots, as PromotionHeaderView asks for them, fill PBAdViews. */
@RunWith(RobolectricTestRunner.class)
public class PromotionAdTest {
    /**
     * Builds an ad view for one promotion spot and returns once the answer has added a child view.
     */
    private static PBAdView receive(String spotUrl) {
        final PBAdView view = new PBAdView(RuntimeEnvironment.getApplication());
        // The JSON type is left to AUTO, so one call serves both spots, whose views differ as the
        // two tests show.
        view.setUrl(SLIM.makeNetADUrlString(spotUrl), PublisEnhancedCreateJsonAd.JsonType.AUTO);
        view.startReceive();
        StoreBackend.await(() -> view.getChildCount() > 0);
        return view;
    }

    @Test
    public void bannerSpotShowsTheAdImage() {
        // The first spot answers with an image banner.
        PBAdView view = receive(StoreConfig.mPromotionHeaderViewUrlList[0]);
        assertNotNull(view.findViewById(R.id.pbad_banner_button_image));
    }

    @Test
    public void htmlSpotShowsTheAdPage() {
        // The second spot answers with an HTML ad, shown in a web view that loads the ad page.
        PBAdView view = receive(StoreConfig.mPromotionHeaderViewUrlList[1]);
        WebView web = (WebView) view.findViewById(R.id.pbad_webview_button_webview);
        assertEquals("https://ad-rating-staging.example/ad/page.html", org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
