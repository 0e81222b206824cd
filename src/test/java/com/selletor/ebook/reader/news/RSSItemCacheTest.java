/*
 * Checks the news feed cache, which splits one received feed into article and video lists, and the
 * video list view built from it. receiveFeed registers an observer, starts the receive with the
 * device id and blocks in StoreBackend.await until the observer has fired, so each test starts
 * with the cache filled. The last test calls the parser on an inline feed, with no network
 * involved.
 */
package com.selletor.ebook.reader.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.selletor.ebook.reader.IntroVideoActivity;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.common.StoreBackend;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RSSItemCacheTest {
    /**
     * Returns the device id the feed was requested with, so a caller can hand the same id to the
     * list view.
     */
    private static String receiveFeed() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        final AtomicBoolean updated = new AtomicBoolean();
        // The observer may run on another thread, so the flag is atomic for the polling await.
        RSSItemCache.addRSSObserver((o, data) -> updated.set(true));
        RSSItemCache.startRSSReceive(app.getDeviceId_2());
        StoreBackend.await(updated::get);
        return app.getDeviceId_2();
    }

    @Test
    public void feedIsSplitIntoArticlesAndVideos() {
        receiveFeed();
        // The received feed splits into two articles and one video; the video keeps its category
        // and title as parsed.
        assertEquals(2, RSSItemCache.getNewsItems().size());
        assertEquals(1, RSSItemCache.getPvItems().size());
        RSSTextView.RssItem video = RSSItemCache.getPvItems().get(0);
        assertEquals("video", video.getCategory());
        assertEquals("Sample Book 1 trailer", video.getTitle());
    }

    @Test
    public void videoItemOfTheListOpensTheVideoPlayer() {
        String did = receiveFeed();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NewsPvListView view = new NewsPvListView(activity);
        // The list is built from the cached video items and the same device id the feed was
        // requested with.
        view.generateList(RSSItemCache.getPvItems(), did);
        ListView list = (ListView) view.findViewById(R.id.news_pv_list);
        // getView with a null convert view builds a fresh row for position 0, the only video item,
        // and the click goes through the list's item listener.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroVideoActivity.class.getName(), started.getComponent().getClassName());
        // The player gets the video item's address as the intent's data URI.
        assertEquals("ytv://sample01", started.getDataString());
    }

    @Test
    public void titleWithoutACategoryIsKeptWhole() throws Exception {
        // the task gives the parser the list it fills, as RSSItemCache starts it
        new RssParserTask(SLIM.NEWS_RSS_URL, "", new ArrayList<RSSTextView.RssItem>());
        // A minimal RSS 2.0 document with one item that has a title and link but no category
        // element.
        String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<item><title>News</title><link>https://store.example/</link></item></channel></rss>";
        // parseXml reads straight from the stream, so no request is made.
        List<RSSTextView.RssItem> items = RssParserTask.parseXml(new ByteArrayInputStream(feed.getBytes("UTF-8")));
        assertEquals(1, items.size());
        assertEquals("News", items.get(0).getTitle());
        // A missing category comes back as an empty string, not null, and the title is not cut.
        assertEquals("", items.get(0).getCategory());
    }
}
