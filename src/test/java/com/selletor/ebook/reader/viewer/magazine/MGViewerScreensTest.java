/*
 * Opens each screen the magazine viewer launches, built directly with the extras and data that
 * screen reads, and checks what it loads, places or shows. start points the intent at the screen
 * class, runs it to resumed and drains the main looper. The two video tests first register the
 * shared content and make it current in the contents manager; tearDown removes it again from the
 * static list.
 */
package com.selletor.ebook.reader.viewer.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import com.google.android.gms.maps.MapFragment;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGContentsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.FutureTask;

/** The screens the magazine viewer opens: browsers, videos and the map. */
@RunWith(RobolectricTestRunner.class)
public class MGViewerScreensTest {
    /**
     * One page url for the browser tests; the WebView shadows only record it and load nothing.
     */
    private static final String URL = "https://store.example/static/info.html";

    /**
     * The callers' intents carry only extras or data, and setClass adds the target; idling after
     * setup runs the work the screen posts while it is created.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        T act = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    private static void openContent() throws Exception {
        // Registers the content and makes it current in the contents manager before a video screen
        // opens.
        MGViewerActivityTest.addContent(MGViewerActivityTest.CID, "page", 10);
        ((PBApplication) RuntimeEnvironment.getApplication()).getContentsManager()
                .setContentsInfo(MGViewerActivityTest.CID);
    }

    @After
    public void tearDown() {
        MGContentsManager.removeContentID(MGViewerActivityTest.CID);
    }

    @Test
    public void browserLoadsTheUrlAndItsPageClosesIt() throws Exception {
        MGBrowserActivity act = start(MGBrowserActivity.class, new Intent().putExtra("url", URL));
        WebView web = (WebView) act.findViewById(R.id.browser);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        ((MGBrowserJSHandler) shadowOf(web).getJavascriptInterface("AndroidMagazineViewer")).closeBrowser();
        assertTrue(act.isFinishing());
    }

    @Test
    public void miniBrowserLoadsTheUrlAndCloses() {
        MGMiniBrowserActivity act = start(MGMiniBrowserActivity.class, new Intent().putExtra("url", URL));
        assertEquals(URL, shadowOf((WebView) act.findViewById(R.id.mini_browser)).getLastLoadedUrl());
        act.findViewById(R.id.minibrowser_closebtn).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void miniBrowserPageClosesItFromTheBridgeThread() throws Exception {
        MGMiniBrowserActivity act = start(MGMiniBrowserActivity.class, new Intent().putExtra("url", URL));
        MGBrowserJSHandler bridge = (MGBrowserJSHandler) shadowOf((WebView) act.findViewById(R.id.mini_browser))
                .getJavascriptInterface("AndroidMagazineViewer");
        // A FutureTask with a null result wraps the void closeBrowser, so get() waits for the
        // other thread and rethrows any failure it hit.
        FutureTask<Void> script = new FutureTask<Void>(bridge::closeBrowser, null);
        new Thread(script).start(); // page script runs on the bridge's own thread
        script.get();
        // Idling runs any work the bridge posted to the main thread before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
    }

    @Test
    public void viewerWebPageLoadsTheUrlWithTheBridge() {
        Bundle extra = new Bundle();
        extra.putBoolean("fullscreen", true);
        MGDefaultWebActivityForMGViewer act = start(MGDefaultWebActivityForMGViewer.class,
                new Intent().setData(Uri.parse(URL)).putExtra("extra", extra));
        // The WebView sits inside a footer layout within the screen's webview view.
        WebView web = (WebView) act.findViewById(R.id.default_webview_webview)
                .findViewById(R.id.webview_with_footer_webview);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidMagazineViewer") instanceof MGBrowserJSHandler);
    }

    @Test
    public void videoPlaysTheUrl() throws Exception {
        openContent();
        MGVideoActivity act = start(MGVideoActivity.class,
                new Intent().putExtra("fname", "https://store.example/clip.mp4").putExtra("playmode", 1));
        VideoView video = (VideoView) act.findViewById(R.id.VideoView01);
        assertEquals("https://store.example/clip.mp4", shadowOf(video).getVideoURIString());
    }

    @Test
    public void inlineVideoPlaysTheUrlWhereThePageShowsIt() throws Exception {
        openContent();
        MGInlineVideoActivity act = start(MGInlineVideoActivity.class, new Intent()
                .putExtra("fname", "https://store.example/clip.mp4").putExtra("x_pos", 40).putExtra("y_pos", 60)
                .putExtra("width", 120).putExtra("height", 90));
        // x_pos and y_pos place the video base through AbsoluteLayout params, so x 40 and y 60
        // come back unchanged.
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams)
                act.findViewById(R.id.inline_video_video_base).getLayoutParams();
        assertEquals(40, at.x);
        assertEquals(60, at.y);
        VideoView video = (VideoView) act.findViewById(R.id.VideoView01);
        assertEquals("https://store.example/clip.mp4", shadowOf(video).getVideoURIString());
    }

    @Test
    public void mapOpensWithItsListThatTheMenuCloses() {
        // id 1 picks the map entry to show; the list is visible on open, and the menu_itemlist
        // item hides it as GONE.
        MGMapViewActivity act = start(MGMapViewActivity.class, new Intent().putExtra("id", 1));
        assertTrue(act.getFragmentManager().findFragmentById(R.id.map_view) instanceof MapFragment);
        View list = act.findViewById(R.id.map_listlayout);
        assertEquals(View.VISIBLE, list.getVisibility());
        act.onOptionsItemSelected(new RoboMenuItem(R.id.menu_itemlist));
        assertEquals(View.GONE, list.getVisibility());
    }
}
