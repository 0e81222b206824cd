/*
 * Checks that DefaultWebActivity loads the URL it receives as its intent's data into the WebView
 * of its footered layout, by reading what that WebView's shadow last loaded.
 */
package com.selletor.ebook.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultWebActivityTest {
    @Test
    public void showsTheUrlOfItsIntentInTheFooteredWebView() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefaultWebActivity.class);
        intent.setData(Uri.parse("https://store.example/native/help/android/index.html"));
        // setup() runs create, start and resume before get(), so any load made in those steps is
        // recorded before the WebView is read.
        DefaultWebActivity activity = Robolectric.buildActivity(DefaultWebActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.webview_with_footer_webview);
        assertEquals("https://store.example/native/help/android/index.html", shadowOf(webView).getLastLoadedUrl());
    }
}
