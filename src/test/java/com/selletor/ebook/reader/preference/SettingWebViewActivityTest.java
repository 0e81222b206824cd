package com.selletor.ebook.reader.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.StoreBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingWebViewActivityTest {
    @Test
    public void aboutPageLoadsItsUrlOnceTheStaticUrlsArrive() {
        // The static URLs are served for a signed-in store only.
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        assertTrue(StoreBackend.signIn(app.getAccountManager()));
        StoreBackend.awaitIdle(app); // the syncs the app starts on sign-in would run on into the next tests
        String title = RuntimeEnvironment.getApplication().getString(R.string.setting_copy_right);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingWebViewActivity.class)
                .putExtra("title", title);
        SettingWebViewActivity activity = Robolectric.buildActivity(SettingWebViewActivity.class, intent)
                .setup().get();
        final WebView web = activity.findViewById(R.id.webview_with_footer_webview);
        StoreBackend.await(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The stand-in server names each page after its key.
        assertEquals("https://store.example/static/info.html#copyright_url", shadowOf(web).getLastLoadedUrl());
    }
}
