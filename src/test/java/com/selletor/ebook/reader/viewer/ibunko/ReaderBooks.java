package com.selletor.ebook.reader.viewer.ibunko;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGFileManager;
import com.talbeza.android.nfbookreader.PageView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test-side helper: small books made for the tests, put where the file browser finds local books
 * (a folder of the content storage named as the content), and the reader started on them as the
 * file browser starts it. Plays the device's part for the page view's surface.
 */
final class ReaderBooks {
    /** The reader last started here. */
    private static ReaderActivity sShown;

    private ReaderBooks() {
    }

    /** An Aozora text with two headings and enough lines for several pages. */
    static File text(String contentId) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int h = 1; h <= 2; h++) {
            s.append("［＃大見出し］第").append(h).append("章［＃大見出し終わり］\n");
            for (int i = 0; i < 40; i++) {
                s.append("吾輩は猫である。名前はまだ無い。どこで生れたかとんと見当がつかぬ。\n");
            }
        }
        File f = file(contentId, "novel.txt");
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(s.toString().getBytes("UTF-8"));
        }
        return f;
    }

    /** An image zip of three pages in three colours. */
    static File images() throws IOException {
        File f = file("comic", "comic.zip");
        int[] colors = {0xFFCC3333, 0xFF33AA33, 0xFF3366CC};
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < colors.length; i++) {
                Bitmap b = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
                b.eraseColor(colors[i]);
                z.putNextEntry(new ZipEntry("page" + (i + 1) + ".png"));
                b.compress(Bitmap.CompressFormat.PNG, 100, z);
                z.closeEntry();
            }
        }
        return f;
    }

    /** A PDF of three pages with an outline of two entries and a link on page 1 to page 3. */
    static File pdf() throws IOException {
        File f = file("manual", "manual.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
            for (int i = 1; i <= 3; i++) {
                PDPage page = new PDPage(PDRectangle.A6);
                doc.addPage(page);
                try (PDPageContentStream c = new PDPageContentStream(doc, page)) {
                    c.beginText();
                    c.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    c.newLineAtOffset(40, 300);
                    c.showText("Page " + i);
                    c.endText();
                }
            }
            for (int i : new int[] {0, 2}) {
                PDPageFitDestination dest = new PDPageFitDestination();
                dest.setPage(doc.getPage(i));
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle("Part " + (i + 1));
                item.setDestination(dest);
                outline.addLast(item);
            }
            PDPageFitDestination dest = new PDPageFitDestination();
            dest.setPage(doc.getPage(2));
            PDActionGoTo go = new PDActionGoTo();
            go.setDestination(dest);
            PDAnnotationLink link = new PDAnnotationLink();
            link.setRectangle(new PDRectangle(0, 0, PDRectangle.A6.getWidth(), PDRectangle.A6.getHeight()));
            link.setAction(go);
            doc.getPage(0).getAnnotations().add(link);
            doc.save(f);
        }
        return f;
    }

    /**
     * An EPUB of two chapters, each long enough for several pages, with a table of contents. The
     * file browser takes an EPUB's name as its content id.
     */
    static File epub(String contentId) throws IOException {
        File f = file(contentId, contentId + ".epub");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            text.append("<p>The cat sat on the mat.</p>");
        }
        StringBuilder opf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Story</dc:title>"
                + "<dc:language>en</dc:language><dc:identifier id=\"id\">" + contentId + "</dc:identifier></metadata><manifest>"
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>");
        StringBuilder spine = new StringBuilder("<spine toc=\"ncx\">");
        StringBuilder ncx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            entry(z, "mimetype", "application/epub+zip");
            entry(z, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
                    + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile"
                    + " full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            for (int c = 1; c <= 2; c++) {
                opf.append("<item id=\"c" + c + "\" href=\"c" + c + ".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"c" + c + "\"/>");
                ncx.append("<navPoint id=\"n" + c + "\" playOrder=\"" + c + "\"><navLabel><text>Chapter " + c
                        + "</text></navLabel><content src=\"c" + c + ".xhtml\"/></navPoint>");
                entry(z, "OEBPS/c" + c + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Chapter " + c + "</title></head>"
                        + "<body><h1>Chapter " + c + "</h1>" + text + "</body></html>");
            }
            entry(z, "OEBPS/content.opf", opf + "</manifest>" + spine + "</spine></package>");
            entry(z, "OEBPS/toc.ncx", ncx + "</navMap></ncx>");
        }
        return f;
    }

    private static void entry(ZipOutputStream z, String name, String content) throws IOException {
        z.putNextEntry(new ZipEntry(name));
        z.write(content.getBytes("UTF-8"));
        z.closeEntry();
    }

    private static File file(String contentId, String name) {
        File dir = new File(MGFileManager.createFileToPath(contentId, true));
        dir.mkdirs();
        return new File(dir, name);
    }

    /** Starts the reader on a local file as the file browser does and waits for its first page. */
    static ActivityController<ReaderActivity> open(File book) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class);
        intent.putExtra("CONTENT_ID", book.getParentFile().getName());
        intent.putExtra("RAW_FILE_FULLPATH", book.getAbsolutePath());
        intent.putExtra("IsStreaming", false);
        intent.putExtra("RAW_FOLDER_PATH", book.getParent());
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        sShown = controller.get();
        PageView pv = pageView(controller.get());
        // Robolectric creates no surface: the host reports the page view's one as a device does.
        SurfaceHolder holder = pv.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(pv).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, pv.getWidth(), pv.getHeight());
        }
        await(() -> pv.getCurrentPageNo() > 0 && !pv.isAnalyzing() && !pv.isLoading());
        // the menu shown after loading sizes the reading control from a thread within a second
        idle(1200);
        return controller;
    }

    /** A finger put down at x, moved to toX in steps and lifted, as the device reports it to the page view. */
    static void swipe(PageView pv, float x, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = pv.getHeight() / 2f;
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 4, y, 0));
        }
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** A tap at x, confirmed once the double-tap time has passed. */
    static void tap(PageView pv, float x) {
        swipe(pv, x, x);
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 50, TimeUnit.MILLISECONDS);
    }

    /** The reading control's seek bar: it lies in a window of its own over the activity. */
    static SeekBar controlSeekBar() {
        WindowManagerGlobal wmg = WindowManagerGlobal.getInstance();
        for (String name : wmg.getViewRootNames()) {
            View v = wmg.getRootView(name);
            if (v instanceof RelativeLayout && v.findViewById(R.id.reader_seekbar) != null) {
                return (SeekBar) v.findViewById(R.id.reader_seekbar);
            }
        }
        return null;
    }

    static void idle(long ms) {
        for (long i = 0; i < ms; i += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    static PageView pageView(ReaderActivity activity) {
        return (PageView) ((ViewGroup) activity.findViewById(R.id.reader_glarea)).getChildAt(0);
    }

    /**
     * Runs the main looper and its clock until the condition holds; the page work arrives on it
     * from its threads. Each step draws the shown reader's window as a display frame would, which
     * moves running scrolls on.
     */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            if (sShown != null && !sShown.isDestroyed()) {
                View decor = sShown.getWindow().getDecorView();
                decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
