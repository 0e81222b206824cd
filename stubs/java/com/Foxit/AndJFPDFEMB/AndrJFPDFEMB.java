package com.Foxit.AndJFPDFEMB;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Stand-in for the embedded PDF engine (a commercial native SDK): the static calls RendererPdf
 * makes, handed on to Apache PDFBox. It keeps the engine's state model: one open document, one
 * loaded page, one render area (where the whole page lies in device pixels, relative to the DIB)
 * and one DIB (the pixel buffer being rendered). Search finds nothing.
 * Result codes: 0 = success, 1 = out of memory, 2 = error, 3 = password required, 9 = not found.
 */
public final class AndrJFPDFEMB {

    /** One outline entry: the 1-based page number it points to and its title. */
    public static final class Bookmark {
        public int mPageNo;
        public String mTitle;

        public Bookmark(int pageNo, String title) {
            mPageNo = pageNo;
            mTitle = title;
        }
    }

    private static PDDocument sDocument;
    private static PDFRenderer sRenderer;
    private static PDPage sPage;
    private static int sPageIndex = -1;
    private static RectF sRenderArea = new RectF();
    private static BufferedImage sDib;
    private static List<PDAnnotationLink> sLinks = new ArrayList<PDAnnotationLink>();
    private static PDAction sAction;
    private static ArrayList<Bookmark> sBookmarks;

    private AndrJFPDFEMB() {
    }

    public static synchronized void InitJFPDFEMBLib(String dataDir, int memSize) {
        // PDFBox needs no memory pool or data folder.
    }

    public static synchronized void DestoryJFPDFEMBLib() {
        CloseDocument();
    }

    public static synchronized int StartLoadDocument(String fileName, String password) {
        CloseDocument();
        try {
            sDocument = (password == null) ? Loader.loadPDF(new File(fileName))
                    : Loader.loadPDF(new File(fileName), password);
        } catch (InvalidPasswordException e) {
            return 3;
        } catch (IOException e) {
            return 2;
        } catch (OutOfMemoryError e) {
            return 1;
        }
        sRenderer = new PDFRenderer(sDocument);
        return 0;
    }

    public static synchronized int GetPageCount() {
        return (sDocument == null) ? 0 : sDocument.getNumberOfPages();
    }

    public static synchronized void CloseDocument() {
        ClosePage();
        if (sDocument != null) {
            try {
                sDocument.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
        sDocument = null;
        sRenderer = null;
        sBookmarks = null;
        sDib = null;
    }

    /** @param pageIndex 0-based */
    public static synchronized int LoadPage(int pageIndex) {
        if (sDocument == null || pageIndex < 0 || pageIndex >= sDocument.getNumberOfPages()) {
            return 2;
        }
        sPage = sDocument.getPage(pageIndex);
        sPageIndex = pageIndex;
        sLinks = new ArrayList<PDAnnotationLink>();
        return 0;
    }

    /** Collects the page's link annotations. */
    public static synchronized int StartParsePage() {
        if (sPage == null) {
            return 2;
        }
        sLinks = new ArrayList<PDAnnotationLink>();
        try {
            for (PDAnnotation a : sPage.getAnnotations()) {
                if (a instanceof PDAnnotationLink) {
                    sLinks.add((PDAnnotationLink) a);
                }
            }
        } catch (IOException e) {
            return 2;
        }
        return 0;
    }

    public static synchronized void ClosePage() {
        sPage = null;
        sPageIndex = -1;
        sLinks = new ArrayList<PDAnnotationLink>();
        sAction = null;
    }

    /** @param which 1 = width, 0 = height, in points, as the page is shown (rotation applied) */
    public static synchronized double GetDocumentSize(int which) {
        if (sPage == null) {
            return 0;
        }
        PDRectangle box = sPage.getCropBox();
        boolean turned = (sPage.getRotation() % 180) != 0;
        boolean width = (which == 1) != turned;
        return width ? box.getWidth() : box.getHeight();
    }

    public static synchronized void SetRenderArea(RectF area) {
        sRenderArea = new RectF(area);
    }

    public static synchronized void SetRenderArea(int left, int top, int right, int bottom) {
        sRenderArea = new RectF(left, top, right, bottom);
    }

    /** Creates the DIB that the page is rendered into. */
    public static synchronized int CreatDIB(int width, int height) {
        if (width <= 0 || height <= 0) {
            return 2;
        }
        try {
            sDib = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        } catch (OutOfMemoryError e) {
            sDib = null;
            return 1;
        }
        return 0;
    }

    public static synchronized void SetHalftoneLimit(int limit) {
        // PDFBox renders at one quality.
    }

    /** Renders the loaded page, scaled into the render area, into the DIB. */
    public static synchronized int StartRenderPage() {
        if (sDib == null || sPage == null || sRenderer == null) {
            return 2;
        }
        Graphics2D g = sDib.createGraphics();
        try {
            // PDFBox clears the page with the background colour, black unless set.
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, sDib.getWidth(), sDib.getHeight());
            g.translate(sRenderArea.left, sRenderArea.top);
            float sx = sRenderArea.width() / (float) GetDocumentSize(1);
            float sy = sRenderArea.height() / (float) GetDocumentSize(0);
            sRenderer.renderPageToGraphics(sPageIndex, g, sx, sy);
        } catch (IOException e) {
            return 2;
        } catch (OutOfMemoryError e) {
            return 1;
        } finally {
            g.dispose();
        }
        return 0;
    }

    /**
     * Copies the DIB into {@code bitmap} at {@code dst}, {@code lines} rows at a time through
     * {@code rgb}. Rows and columns outside the bitmap are left out.
     */
    public static synchronized void RenderPdfPageToBitmap(Bitmap bitmap, int[] rgb, int lines, Rect dst) {
        if (sDib == null) {
            return;
        }
        int left = Math.max(dst.left, 0);
        int right = Math.min(Math.min(dst.left + sDib.getWidth(), dst.right), bitmap.getWidth());
        int bottom = Math.min(Math.min(dst.top + sDib.getHeight(), dst.bottom), bitmap.getHeight());
        int w = right - left;
        if (w <= 0 || lines <= 0) {
            return;
        }
        int step = Math.max(1, Math.min(lines, rgb.length / w));
        for (int y = Math.max(dst.top, 0); y < bottom; y += step) {
            int n = Math.min(step, bottom - y);
            sDib.getRGB(left - dst.left, y - dst.top, w, n, rgb, 0, w);
            bitmap.setPixels(rgb, 0, w, left, y, w, n);
        }
    }

    public static synchronized int GetLinkCount() {
        return sLinks.size();
    }

    public static synchronized int GetLinkAreaCount(int link) {
        return (link >= 0 && link < sLinks.size()) ? 1 : 0;
    }

    /**
     * A corner of a link's rectangle in device pixels of the render area.
     * @param point 0..3: top-left, top-right, bottom-right, bottom-left
     * @param xy 0 = x, 1 = y
     */
    public static synchronized double GetLinkArea(int link, int area, int point, int xy) {
        PDRectangle r = sLinks.get(link).getRectangle();
        PDRectangle box = sPage.getCropBox();
        double x = (point == 0 || point == 3) ? r.getLowerLeftX() : r.getUpperRightX();
        double y = (point == 0 || point == 1) ? r.getUpperRightY() : r.getLowerLeftY();
        if (xy == 0) {
            return sRenderArea.left + (x - box.getLowerLeftX()) * sRenderArea.width() / box.getWidth();
        }
        return sRenderArea.top + (box.getUpperRightY() - y) * sRenderArea.height() / box.getHeight();
    }

    /** @return 1 = go to a page of this document, 3 = URI, 0 = anything else */
    public static synchronized int GetLinkAction(int link) {
        PDAnnotationLink l = sLinks.get(link);
        try {
            sAction = l.getAction();
            if (sAction == null && l.getDestination() != null) {
                PDActionGoTo goTo = new PDActionGoTo();
                goTo.setDestination(l.getDestination());
                sAction = goTo;
            }
        } catch (IOException e) {
            sAction = null;
        }
        if (sAction instanceof PDActionGoTo) {
            return 1;
        }
        if (sAction instanceof PDActionURI) {
            return 3;
        }
        return 0;
    }

    /** @return the 0-based page of the last GOTO action asked for, or -1 */
    public static synchronized int GetActionDestPage() {
        if (sAction instanceof PDActionGoTo) {
            try {
                return pageIndexOf(((PDActionGoTo) sAction).getDestination());
            } catch (IOException e) {
                return -1;
            }
        }
        return -1;
    }

    public static synchronized String GetActionDestURL() {
        return (sAction instanceof PDActionURI) ? ((PDActionURI) sAction).getURI() : null;
    }

    public static synchronized int FindFrom(String keyword) {
        return 9;
    }

    public static synchronized int CountFoundRects() {
        return 0;
    }

    public static synchronized int GetFoundRect(int index) {
        return 2;
    }

    public static synchronized int FindNext() {
        return 9;
    }

    /** Reads the document outline, depth first. */
    public static synchronized void LoadBookmarks() {
        sBookmarks = null;
        if (sDocument == null || sDocument.getDocumentCatalog().getDocumentOutline() == null) {
            return;
        }
        sBookmarks = new ArrayList<Bookmark>();
        addBookmarks(sDocument.getDocumentCatalog().getDocumentOutline());
    }

    private static void addBookmarks(PDOutlineNode node) {
        for (PDOutlineItem item : node.children()) {
            int page = -1;
            try {
                PDDestination dest = item.getDestination();
                if (dest == null && item.getAction() instanceof PDActionGoTo) {
                    dest = ((PDActionGoTo) item.getAction()).getDestination();
                }
                page = pageIndexOf(dest);
            } catch (IOException e) {
                // an entry without a usable destination points nowhere
            }
            if (page >= 0) {
                sBookmarks.add(new Bookmark(page + 1, item.getTitle()));
            }
            addBookmarks(item);
        }
    }

    /** @return the outline read by LoadBookmarks, or null when the document has none */
    public static synchronized ArrayList<Bookmark> getBookmarks() {
        return sBookmarks;
    }

    private static int pageIndexOf(PDDestination dest) throws IOException {
        if (dest == null) {
            return -1;
        }
        if (dest instanceof PDNamedDestination) {
            dest = sDocument.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
        }
        if (!(dest instanceof PDPageDestination)) {
            return -1;
        }
        PDPageDestination pd = (PDPageDestination) dest;
        int n = pd.retrievePageNumber();
        return (n >= 0) ? n : pd.getPageNumber();
    }
}
