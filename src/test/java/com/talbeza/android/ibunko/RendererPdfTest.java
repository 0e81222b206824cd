/*
 * Writes a small PDF with PDFBox into a temporary folder, loads it through BookPdf, and checks the
 * renderer in three ways: page count and thumbnail pixels, outline entries, and link hit-testing.
 * openBook gives each test its own freshly loaded and sized book, so no renderer state passes from
 * one test to the next. Page numbers given to the renderer start at 1.
 */
package com.talbeza.android.ibunko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.talbeza.android.nfbookreader.Renderer;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RendererPdfTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Three 200 pt pages; page 1 has a black square in its middle and a link to page 3 at its top left. */
    private BookPdf openBook() throws Exception {
        File file = tmp.newFile("book.pdf");
        PDDocument doc = new PDDocument();
        PDPage[] pages = new PDPage[3];
        for (int i = 0; i < 3; i++) {
            pages[i] = new PDPage(new PDRectangle(200, 200));
            doc.addPage(pages[i]);
        }
        PDPageContentStream content = new PDPageContentStream(doc, pages[0]);
        // PDF coordinates start at the bottom-left corner. The square covers 50 to 150 on both
        // axes, so it is centred on the 200 pt page. In a 100-pixel thumbnail it covers about 25
        // to 75, which puts pixel (50,50) inside it and pixel (10,10) outside.
        content.addRect(50, 50, 100, 100);
        content.fill();
        content.close();
        PDAnnotationLink link = new PDAnnotationLink();
        // The rectangle is x 0 to 50 and y 150 to 200, measured from the bottom, which is the
        // top-left 50 pt corner. Seen from the top, the point (25,25) falls inside it. The point
        // (100,100) hits the square but no link, so that lookup returns null.
        link.setRectangle(new PDRectangle(0, 150, 50, 50));
        PDActionGoTo goTo = new PDActionGoTo();
        PDPageFitDestination dest = new PDPageFitDestination();
        dest.setPage(pages[2]);
        goTo.setDestination(dest);
        link.setAction(goTo);
        pages[0].getAnnotations().add(link);
        PDDocumentOutline outline = new PDDocumentOutline();
        // Only the first and third pages get outline entries. Index 1 is therefore "Page 3", and
        // its one-based page number is 3.
        for (int i : new int[]{0, 2}) {
            PDOutlineItem item = new PDOutlineItem();
            item.setTitle("Page " + (i + 1));
            item.setDestination(pages[i]);
            outline.addLast(item);
        }
        doc.getDocumentCatalog().setDocumentOutline(outline);
        doc.save(file);
        doc.close();

        BookPdf book = new BookPdf(RuntimeEnvironment.getApplication(), file.getPath());
        assertTrue(book.load());
        book.mRenderer.setSize(200, 200, true);
        return book;
    }

    @Test
    public void countsAndRendersPages() throws Exception {
        BookPdf book = openBook();
        assertEquals(3, book.mRenderer.getPageCount());

        // Page 1 carries the square. Page 2 has no content, so even its centre pixel stays white.
        Bitmap thumbnail = book.renderThumbnailPage(1, 100, 100);
        assertEquals(Color.BLACK, thumbnail.getPixel(50, 50));
        assertEquals(Color.WHITE, thumbnail.getPixel(10, 10));
        assertEquals(Color.WHITE, book.renderThumbnailPage(2, 100, 100).getPixel(50, 50));
    }

    @Test
    public void outlineAndLinksPointAtPages() throws Exception {
        BookPdf book = openBook();
        assertEquals(2, book.mRenderer.getIndexesCount());
        assertEquals("Page 3", book.mRenderer.getIndex(1).mCaption);
        assertEquals(3, book.mRenderer.getIndex(1).mPageNo);

        assertEquals(3, book.mRenderer.getLinkTarget(1, 25, 25,
                Renderer.PageSideType.LEFT, Renderer.Align.CENTER).pageNo);
        assertNull(book.mRenderer.getLinkTarget(1, 100, 100,
                Renderer.PageSideType.LEFT, Renderer.Align.CENTER));
    }
}
