/*
 * Writes a small Japanese plain-text book in MS932 with CRLF line ends, then loads and lays it out
 * through BookAozora. The checks cover the page count, the heading index, the text positions at
 * page starts, the display text with its markup removed, and the rendered pixels. A page reference
 * taken at one screen size must still find the same text after a relayout at another size. Before
 * each test, the shared Config loses the layout keys an earlier reader may have set.
 */
package com.talbeza.android.nfbookreader.aozora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.PageBitmap;
import com.talbeza.android.nfbookreader.Renderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookAozoraTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void defaultLayoutSettings() {
        // Config is one object for the whole run: a reader opened by another test leaves its font,
        // size, colours and writing direction there
        for (String key : new String[] {"fontsize", "directionindex", "fontname", "usedefaultcolor", "colorfore", "colorback"}) {
            Config.getInstance().remove(key);
        }
    }

    /** Title, author, the notation note, two chapters parted by a page break (lines 3 and 24). */
    private BookAozora openBook() throws Exception {
        File file = tmp.newFile("book.txt");
        Writer w = new OutputStreamWriter(new FileOutputStream(file), "MS932");
        // The file has a title line and an author line, then a note on notation between two dashed
        // lines, then a blank line and the first heading. The heading carries a bracketed note
        // that marks it as a heading.
        w.write("猫\r\n作者\r\n-------------------------------------------------------\r\n"
                + "【テキスト中に現れる記号について】\r\n《》：ルビ\r\n"
                + "-------------------------------------------------------\r\n\r\n"
                + "第一章［＃「第一章」は大見出し］\r\n");
        // Twenty identical body lines make chapter one longer than one 320 by 480 page. That is
        // why the page count is asserted to be above 2.
        for (int i = 0; i < 20; i++) {
            w.write("吾輩《わがはい》は｜猫《ねこ》である。名前はまだ無い。どこで生れたかとんと見当がつかぬ。\r\n");
        }
        // The first bracketed note is the page break. The heading note after it makes chapter two
        // the second index entry.
        w.write("［＃改ページ］\r\n第二章［＃「第二章」は中見出し］\r\nおわり\r\n");
        w.close();
        BookAozora book = new BookAozora(RuntimeEnvironment.getApplication(), file.getPath());
        assertTrue(book.load());
        return book;
    }

    @Test
    public void laysTextIntoPagesWithHeadingsAsIndex() throws Exception {
        BookAozora book = openBook();
        RendererAozora renderer = book.mRenderer;
        // Set the size before analyze, because the page layout is computed for the size that is
        // current when analyze runs.
        renderer.setSize(320, 480, true);
        assertTrue(book.analyze(null));

        assertTrue(renderer.getPageCount() > 2);
        Index[] indexes = book.getIndexes();
        assertEquals(2, indexes.length);
        assertEquals("第一章", indexes[0].mCaption);
        assertEquals("第二章", indexes[1].mCaption);
        assertTrue(indexes[0].mPageNo < indexes[1].mPageNo);
        // Chapter two is only a heading and one short line. Starting on its own page, it also ends
        // the book, so its page number equals the page count.
        assertEquals(renderer.getPageCount(), indexes[1].mPageNo);
        // The page break starts chapter two on a page of its own; the notation note is left out.
        assertArrayEquals(new int[]{24, 0, 0}, renderer.getStartingText(indexes[1].mPageNo));
        // A heading reference is the index prefix followed by the heading text. It resolves to the
        // same page as the index entry.
        assertEquals(indexes[1].mPageNo, book.getPageNoFromReference(BookAozora.AOZORA_INDEX_PREFIX + "第二章"));
        assertEquals("第一章", renderer.getDisplayText(3));
        assertEquals("吾輩は猫である。名前はまだ無い。どこで生れたかとんと見当がつかぬ。", renderer.getDisplayText(4));

        Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // Draws page 1 into a bitmap that is entirely white. isBlank then shows that some ink was
        // drawn.
        assertTrue(renderer.render(new PageBitmap(bitmap, 320, 480, 1f), 1, Renderer.PageSideType.LEFT,
                1f, null, null, Renderer.Align.CENTER));
        assertFalse(isBlank(bitmap));
    }

    @Test
    public void pageReferenceFindsTheSameTextAfterRelayout() throws Exception {
        BookAozora book = openBook();
        RendererAozora renderer = book.mRenderer;
        renderer.setSize(320, 480, true);
        assertTrue(book.analyze(null));
        // The first two elements of the reference are compared as a line and an offset within that
        // line. The comparisons at the end of the test depend on this.
        int[] ref = (int[]) book.getPageReferenceFromNo(2);

        renderer.setSize(480, 720, true);
        assertTrue(book.analyze(null));
        int page = book.getPageNoFromReference(ref);
        int[] start = renderer.getStartingText(page);
        int[] next = renderer.getStartingText(page + 1);
        // After the relayout, the page found must start at or before the referenced text, and the
        // following page must start after it. The text therefore lies on that page.
        assertTrue(start[0] < ref[0] || (start[0] == ref[0] && start[1] <= ref[1]));
        assertTrue(next[0] > ref[0] || (next[0] == ref[0] && next[1] > ref[1]));
    }

    /**
     * Checks every second pixel in each direction, which is a quarter of them. It reports the
     * bitmap blank only if every sampled pixel is pure white.
     */
    private static boolean isBlank(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (bitmap.getPixel(x, y) != Color.WHITE) {
                    return false;
                }
            }
        }
        return true;
    }
}
