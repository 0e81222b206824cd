package com.selletor.ebook.reader.news;

import static org.junit.Assert.assertEquals;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.common.StoreBackend;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RSSItemCacheTest {
    @Test
    public void feedIsSplitIntoArticlesAndVideos() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        final AtomicBoolean updated = new AtomicBoolean();
        RSSItemCache.addRSSObserver((o, data) -> updated.set(true));
        RSSItemCache.startRSSReceive(app.getDeviceId_2());
        StoreBackend.await(updated::get);

        assertEquals(2, RSSItemCache.getNewsItems().size());
        assertEquals(1, RSSItemCache.getPvItems().size());
        RSSTextView.RssItem video = RSSItemCache.getPvItems().get(0);
        assertEquals("video", video.getCategory());
        assertEquals("Sample Book 1 trailer", video.getTitle());
        assertEquals("https://store.example/watch?v=sample01", video.getUrl());
    }
}
