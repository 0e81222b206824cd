/*
 * Renders one chapter in a WebView through WebViewController and checks the result. The chapter is
 * served by a container registered with OCFContentProvider, the same way the reader loads it. The
 * checks cover the title, the pagination type, the page bounds computed by ChapterLayout, where an
 * anchor lands and what link lies under a point. Answers come back asynchronously, so each request
 * gets a message from reply() and the main looper is idled before mReply is read.
 */
package com.talbeza.android.nfbookreader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbeza.android.nflifebrowser.webkit.WebView;

import com.talbeza.util.epub.AbstractOCFContainer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewControllerTest {
    /**
     * Set on the main thread when a reply message is handled. It is read only after the looper has
     * been idled.
     */
    private Object mReply;

    /**
     * Each call makes a new handler on the main looper and returns a message aimed at it. When
     * that message is handled, its obj is stored in mReply, so the latest answer replaces the one
     * before it.
     */
    private Message reply() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mReply = msg.obj;
            }
        }.obtainMessage();
    }

    @Test
    public void rendersChapterIntoPagesWithAnchorsAndLinks() throws Exception {
        StringBuilder html = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<html><head><title>One</title><style>p{}</style></head><body>"
                + "<p><a href=\"ch2.xhtml#top\">Next chapter</a></p>");
        // Forty paragraphs make the chapter run past two pages at 300 by 400, which the check on
        // page count relies on.
        for (int i = 0; i < 40; i++) {
            html.append("<p>The quick brown fox jumps over the lazy dog &amp; runs on.</p>");
        }
        html.append("<h2 id=\"end\">End</h2></body></html>");
        final byte[] doc = html.toString().getBytes("UTF-8");
        // The chapter comes through the book's content provider, as in the reader.
        OCFContentProvider.URIConverter book = OCFContentProvider.registerOCFContainer(new AbstractOCFContainer() {
            @Override
            public InputStream openContent(String path) {
                return new ByteArrayInputStream(doc);
            }

            @Override
            public long getContentSize(String path) {
                return doc.length;
            }

            @Override
            public void close() {
            }
        });
        // The address is made absolute by the same converter that later resolves the link target.
        // That lets the two URLs be compared as strings.
        String url = book.absolutize(URI.create("OEBPS/ch1.xhtml")).toString();
        RenderingParameter param = new RenderingParameter(url, 300, 400, true, 100, BookEPUB.FontFace.AUTHOR);

        // Asked for vertical pagination, the controller renders again with the document's own
        // horizontal writing.
        WebViewController controller = new WebViewController(
                new WebView(RuntimeEnvironment.getApplication()), param, PaginationType.RIGHT_TO_LEFT, 0);
        // Lets the WebView load the chapter and finish every rendering pass, including the second
        // pass with horizontal writing, before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.hasFinishedRendering());
        assertTrue(controller.getFailedUrls().isEmpty());
        assertEquals("One", controller.getTitle());
        WebViewController.RenderingSummary summary = controller.getRenderingSummary();
        assertEquals(PaginationType.TOP_TO_BOTTOM, summary.paginationType);
        // Splits the rendered area into one rectangle per page, using the rendering parameter and
        // the summary.
        Rect[] pages = ChapterLayout.computePageSourceBounds(param, summary);
        assertTrue(pages.length > 2);

        controller.requestAnchorPosition(url + "#end", reply());
        shadowOf(Looper.getMainLooper()).idle();
        // The heading with id "end" closes the document, so its rectangle must fall inside the
        // last page.
        assertTrue(pages[pages.length - 1].contains((Rect) mReply));

        // The point (20, 15) lies near the top-left, on the first paragraph's link. The reply is
        // that link's address, made absolute.
        controller.requestLinkTarget(new PointF(20, 15), reply());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(book.absolutize(URI.create("OEBPS/ch2.xhtml#top")).toString(), mReply);
    }
}
