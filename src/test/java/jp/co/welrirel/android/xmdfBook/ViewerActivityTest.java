/*
 * Drives the book viewer from start to end under Robolectric. Each test opens a book through the
 * launcher activity, then acts on it with taps, swipes, keys or menu items. Results are read from
 * the seek bar, dialogs, started intents and shadowed services. open creates the viewer first and
 * writes the book files only after onCreate has run. settle takes turns idling the decryption
 * threads and the main looper, so chains of asynchronous page work finish before any assert. The
 * shared Config entry and the book's files outlive the activity, so tearDown deletes them.
 */
package jp.co.welrirel.android.xmdfBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;
import com.selletor.ebook.reader.viewer.common.BookMarkDialog;
import com.selletor.ebook.reader.viewer.common.IndexDialog;
import com.selletor.ebook.reader.viewer.xmdf.XmdfViewerActivity;
import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.StaticConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.xmdf.app.VideoPlayerActivity;
import jp.co.welrirel.android.xmdf.app.view.MovieView;
import jp.co.welrirel.android.xmdf.app.view.PageImageView;
import jp.co.welrirel.android.xmdf.app.view.XmdfPager;
import jp.co.welrirel.android.xmdf.depend.XmdfFontInfo;

/**
 * The XMDF viewer's jobs, started as the bookshelf starts it (XmdfViewerActivity) and begun behind
 * the licence check: the book's download with its checksum, the plain book and the decrypted font
 * lie where download and decryption leave them. The book is text, as the native stand-in reads
 * it, and opens vertical and right-bound: the seek bar runs backwards (100 on the first page) and
 * the next page lies to the left. Each of its first lines is one column holding one event.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    /**
     * The first seven lines are, in order: phone, mail, web, movie, vibrate, blink and sound.
     * tapColumn uses column numbers 0 to 6 for them. Column 7 holds the first "# " heading and
     * column 8 starts the body. Chapter one has 300 × 5 = 1500 characters and chapter two has 60 ×
     * 5 = 300, so jumps to chapter two land below 50 on the backwards seek bar.
     */
    private static final String BOOK;
    static {
        StringBuilder text = new StringBuilder("tel:0123456\nmailto:a@b.jp\nhttps://a.jp/\n"
                + "movie:clip.mp4\nvibrate:300\nblink:99,99,1\nsound:se.mp3\n# Chapter one\n");
        for (int i = 0; i < 300; i++) {
            text.append("本文です。");
        }
        text.append("\n# Chapter two\n");
        for (int i = 0; i < 60; i++) {
            text.append("続きです。");
        }
        BOOK = text.toString();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** Its own id for each test: the app's data folder and database are shared. */
    private final String cid = "XMDF_TEST_" + System.nanoTime();
    private ActivityController<ViewerActivity> controller;
    private ViewerActivity activity;

    /**
     * Opens with both the plain book and the font in place, which is the normal case.
     */
    private ViewerActivity open(boolean lookInside) throws Exception {
        return open(lookInside, true);
    }

    private ViewerActivity open(boolean lookInside, boolean decrypted) throws Exception {
        return open(lookInside, decrypted, true);
    }

    /**
     * @param decrypted whether the plain book lies where the licensed decryption leaves it
     * @param font whether the font lies where its decryption leaves it
     */
    private ViewerActivity open(boolean lookInside, boolean decrypted, boolean font) throws Exception {
        return open(cid, lookInside, decrypted, font);
    }

    private ViewerActivity open(String cid, boolean lookInside, boolean decrypted, boolean font) throws Exception {
        // a device has free storage, which Robolectric's StatFs reports only when told
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        Intent start = new Intent(app, XmdfViewerActivity.class).putExtra("CONTENT_ID", cid)
                .putExtra("isLookInside", lookInside);
        // The launcher does not show the book. It starts ViewerActivity, and that started intent
        // is taken, checked and then used to build the viewer.
        Robolectric.buildActivity(XmdfViewerActivity.class, start).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), next.getComponent().getClassName());
        // Put into the shared Config under the key that tearDown removes, before the viewer
        // exists.
        Config.getInstance().iput("BookInfo", new BookInfo(cid, "XMDF", "", "", "", 0, 0, null, false, null,
                BookInfo.FileMode.FILEMODE_XMDF, BookInfo.PageDirection.TO_RIGHT, "", null, null, 0, null, "",
                false, null, "", null, null, "", 0, 0, 0, "", "", "", false, ""));
        // Only create runs here. The files are written after it, because onCreate deletes the
        // leftovers of an earlier session and would also delete files written before it.
        controller = Robolectric.buildActivity(ViewerActivity.class, next).create();
        idleDecryptThread(); // onCreate deletes what an earlier session left
        // The encrypted copy holds the same plain text. verifyFile records its check next to it,
        // and tearDown deletes that record as the "_dat" file.
        String enc = MGFileManager.createFileToPath(cid + File.separator + cid + ".zbf.enc", false);
        write(new File(enc), BOOK.getBytes("UTF-8"));
        MGFileManager.verifyFile(enc, true);
        // When this is false, the viewer finds no plain book and shows the reader error instead of
        // a page.
        if (decrypted) {
            write(plainBook(cid), BOOK.getBytes("UTF-8"));
        }
        if (font) {
            // A serif font from the test resources is written where the font decryption would
            // leave its output.
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/NotoSerif-Regular.ttf")) {
                write(new File(StaticConfig.DATA_DIR + "decOTFRyumin.otf"), in.readAllBytes());
            }
        }
        // The rest of the lifecycle runs only after the files are in place. settle then lets the
        // first page finish.
        controller.start().resume().visible().windowFocusChanged(true);
        settle();
        activity = controller.get();
        return activity;
    }

    @After
    public void tearDown() {
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        String enc = MGFileManager.createFileToPath(cid + File.separator + cid + ".zbf.enc", false);
        new File(enc).delete();
        new File(enc + "_dat").delete();
        new File(enc).getParentFile().delete();
        Config.getInstance().remove("BookInfo");
    }

    /** Where the licensed decryption leaves the plain book. */
    private static File plainBook(String cid) {
        return new File(MGFileManager.createFileToPathDataDir("tmp/" + cid + ".zbf"));
    }

    private static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * Waits up to 5 seconds for each live thread named ContentsDecryptThread to end. The close
     * tests call it after destroy, because the plain book's removal is checked only once that
     * thread is done.
     */
    private static void joinDecryptThread() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("ContentsDecryptThread".equals(t.getName())) {
                t.join(5000);
            }
        }
    }

    /**
     * Runs the queued messages of each ContentsDecryptThread handler thread on its own looper. It
     * waits with no time limit for any thread whose class is FontDecryptThread. An interrupt
     * during that wait fails the test.
     */
    private static void idleDecryptThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && "ContentsDecryptThread".equals(t.getName())) {
                shadowOf(((HandlerThread) t).getLooper()).idle();
            }
            if (t.getClass().getSimpleName().equals("FontDecryptThread")) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Three rounds let work that passes between a decrypt thread and the main thread go back and
     * forth a few times. Each round also moves the main clock 500 ms, 1.5 s in all, so delayed
     * posts run as well, such as the end of the blink.
     */
    private static void settle() {
        for (int i = 0; i < 3; i++) {
            idleDecryptThread();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Depth-first search in child order. It returns the first view of the type, the root included,
     * or null if there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private XmdfPager pager() {
        return find(activity.getWindow().getDecorView(), XmdfPager.class);
    }

    /** The page on screen: the pager's current item. */
    private PageImageView page() {
        XmdfPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (PageImageView) pager.getChildAt(i);
            }
        }
        return null;
    }

    /** The reading position shown by the viewer's seek bar: 100 on the first page, 0 on the last. */
    private int progress() {
        return ((SeekBar) activity.findViewById(R.id.reader_seekbar)).getProgress();
    }

    /**
     * Sends a down and an up at the same point, 50 ms apart, straight to the page on screen. It
     * does not settle afterwards.
     */
    private void touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        View view = page();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(x, y);
        settle();
    }

    /** The stand-in lays the book out in square cells of the font size, from half a cell's margin. */
    private static int cell() {
        return Math.max(10, Math.min(255, (int) Config.getInstance().GFloat("fontsize", 25f)));
    }

    /** Taps the middle of a cell of the first page (columns run from the right). */
    private void tapCell(int column, int row, boolean settle) {
        // With cell 25, the margin is 12.5. Column 0 spans from width−37.5 to width−12.5, so x =
        // width−25 is its middle. Row 0 spans 12.5 to 37.5, so y = 25 is its middle.
        touch(pager().getWidth() - (column + 1) * cell(), cell() * (row + 1));
        if (settle) {
            settle();
        }
    }

    private void tapColumn(int column) {
        tapCell(column, 0, true);
    }

    @Test
    public void opensTheBookAndShowsItsPage() throws Exception {
        open(false);
        assertNotNull(pager().getLatestBitmap());
        assertNotNull(page().getDrawable());
        assertEquals(100, progress());
        // Passes if no dialog was ever made, or if the latest one is hidden.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutALicenceTheBookStaysClosed() throws Exception {
        open(false, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.error_reader), shadowOf((AlertDialog) dialog).getMessage().toString());
        // No page bitmap was produced, so the book never opened.
        assertEquals(null, pager().getLatestBitmap());
    }

    /** The font is not decrypted yet, as in a new process, and the font it decrypts is missing. */
    @Test
    public void withoutALicenceOrAFontTheStartEndsInTheError() throws Exception {
        // The shipped serif font is renamed out of the way. The finally block renames it back, so
        // later tests find it again.
        File shipped = new File(StaticConfig.EPUB_SERIFFONT_PATH);
        File aside = new File(shipped.getPath() + ".aside");
        shipped.renameTo(aside);
        try {
            // Replaces the static XmdfFontInfo held in the field instace with a newly built one.
            // Font setup then starts over as it would in a new process.
            ReflectionHelpers.setStaticField(XmdfFontInfo.class, "instace", ReflectionHelpers.callConstructor(XmdfFontInfo.class));
            open(false, false, false);
        } finally {
            aside.renameTo(shipped);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.error_reader), shadowOf((AlertDialog) dialog).getMessage().toString());
    }

    @Test
    public void tapOnTheLeftTurnsToTheNextPage() throws Exception {
        open(false);
        // x = 5 is at the left edge. In this book the left side turns forward, so the progress
        // drops. A tap at the right edge turns back to 100.
        tap(5, pager().getHeight() / 2);
        assertTrue(progress() < 100);
        tap(pager().getWidth() - 5, pager().getHeight() / 2);
        assertEquals(100, progress());
    }

    @Test
    public void swipeTurnsThePage() throws Exception {
        open(false);
        XmdfPager pager = pager();
        long now = SystemClock.uptimeMillis();
        // A drag from x 50 to 250 over 120 ms, in 40-pixel steps, moves the pages rightward and
        // brings in the next page from the left.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 200, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, 50 + i * 40, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 250, 200, 0));
        settle();
        assertTrue(progress() < 100);
    }

    @Test
    public void seekBarJumpsByRate() throws Exception {
        open(false);
        SeekBar bar = activity.findViewById(R.id.reader_seekbar);
        // setProgress alone does not jump. Firing onStopTrackingTouch acts like letting go of the
        // thumb, and that causes the jump. A value strictly between 0 and 100 shows that the
        // viewer landed mid-book.
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        settle();
        assertTrue(progress() > 0 && progress() < 100);
    }

    @Test
    public void altKeysJumpToTheEndAndTheTop() throws Exception {
        open(false);
        // Alt with the down key jumps to the last page, which is 0 on the bar. Alt with the up key
        // jumps back to the first page, which is 100.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0, KeyEvent.META_ALT_ON));
        settle();
        assertEquals(0, progress());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, KeyEvent.META_ALT_ON));
        settle();
        assertEquals(100, progress());
    }

    @Test
    public void pagingPastTheEndOfASampleOffersToCloseIt() throws Exception {
        // A sample book, opened with lookInside true. After jumping to the end, a tap that turns
        // forward pages past it. The dialog's first item then closes the viewer.
        open(true);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0, KeyEvent.META_ALT_ON));
        settle();
        tap(5, pager().getHeight() / 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = find(dialog.getWindow().getDecorView(), ListView.class);
        assertEquals(app.getString(R.string.end_function_finish_read_sample), items.getAdapter().getItem(0));
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagingPastTheEndOfTheBookShowsTheEndFunction() throws Exception {
        open(false);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0, KeyEvent.META_ALT_ON));
        settle();
        tap(5, pager().getHeight() / 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.end_function_dialog_title),
                shadowOf((AlertDialog) dialog).getTitle().toString());
    }

    @Test
    public void bookmarkChosenInTheDialogIsJumpedTo() throws Exception {
        open(false);
        shadowOf(activity).clickMenuItem(R.id.reader_bookmark);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookMarkDialog.class.getName(), request.getComponent().getClassName());
        // The result goes straight to the viewer, as if the bookmark dialog had returned it. The
        // reference gives the second heading's character offset in BOOK, which lies past the 1500
        // characters of chapter one.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("PageReference", "xmdfbookmark://?charid=" + BOOK.indexOf("# Chapter two")));
        settle();
        assertTrue(progress() < 50);
    }

    /** Opens the bookmark list as the app does; a device pauses the viewer under it, and stops it unless the list floats. */
    private ActivityController<BookMarkDialog> openBookmarkList() {
        shadowOf(activity).clickMenuItem(R.id.reader_bookmark);
        ActivityController<BookMarkDialog> list = Robolectric.buildActivity(BookMarkDialog.class,
                shadowOf(activity).getNextStartedActivity());
        shadowOf(list.get()).setCallingActivity(activity.getComponentName());
        controller.pause();
        list.setup();
        if (!list.get().getWindow().isFloating()) {
            controller.stop();
        }
        return list;
    }

    /** Returns from the finished list to the viewer with its result, as a device does. */
    private void closeBookmarkList(ActivityController<BookMarkDialog> list) {
        // Keeps a device's order. The list is paused, the viewer is restarted if it had been
        // stopped, the result is delivered, and only then is the viewer resumed. After that the
        // list is stopped and destroyed.
        list.pause();
        if (!list.get().getWindow().isFloating()) {
            controller.restart();
        }
        shadowOf(activity).receiveResult(list.getIntent(), shadowOf(list.get()).getResultCode(),
                shadowOf(list.get()).getResultIntent());
        controller.resume();
        list.stop().destroy();
        settle();
    }

    @Test
    public void bookmarkChosenFromTheListIsJumpedTo() throws Exception {
        open(false);
        // Turns to page two and records that position. The bookmark added next marks it.
        tap(5, pager().getHeight() / 2);
        int position = progress();
        ActivityController<BookMarkDialog> list = openBookmarkList();
        list.get().findViewById(R.id.bookmark_add_bookmark).performClick();
        // The add button opens a memo dialog, and saving that dialog stores the bookmark.
        ShadowDialog.getLatestDialog().findViewById(R.id.bookmarkmemo_button_save).performClick();
        list.get().finish();
        closeBookmarkList(list);
        shadowOf(activity).clickMenuItem(R.id.reader_index);
        settle();
        ListView index = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Row 1 is the second chapter. Moving there takes the viewer away from the bookmarked
        // page.
        index.performItemClick(index.getChildAt(1), 1, 1);
        settle();
        assertTrue(progress() < 50);
        list = openBookmarkList();
        ListView rows = list.get().findViewById(R.id.bookmark_bookmark_list);
        // Row 0 is the only bookmark. The result delivered on return brings the viewer back to the
        // recorded position.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        closeBookmarkList(list);
        assertEquals(position, progress());
    }

    @Test
    public void tableOfContentsJumpsToTheChosenChapter() throws Exception {
        open(false);
        shadowOf(activity).clickMenuItem(R.id.reader_index);
        settle();
        IndexDialog dialog = (IndexDialog) ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // There are two rows, one for each "# " heading in BOOK.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(1), 1, 1);
        settle();
        assertTrue(progress() < 50);
    }

    @Test
    public void fontSizeSettingIsAppliedOnReturn() throws Exception {
        open(false);
        Bitmap before = Bitmap.createBitmap(pager().getLatestBitmap());
        // The preference manager is a single instance shared by all tests, so the earlier size is
        // put back in finally.
        PublisPreferenceManager settings = PublisPreferenceManager.getInstance();
        Object size = settings.getPreferenceValue(R.string.setting_key_fontsize);
        try {
            settings.setPreferenceValue(R.string.setting_key_fontsize, 5);
            settle();
            assertFalse(before.sameAs(pager().getLatestBitmap()));
        } finally {
            settings.setPreferenceValue(R.string.setting_key_fontsize, size);
        }
    }

    @Test
    public void closingTheViewerRemovesThePlainBook() throws Exception {
        open(false);
        // The plain book exists while the viewer is open. It must be gone once the viewer is
        // destroyed and the decrypt thread has ended.
        assertTrue(plainBook(cid).exists());
        activity.finish();
        controller.pause().stop().destroy();
        joinDecryptThread();
        assertFalse(plainBook(cid).exists());
    }

    @Test
    public void closingTheViewerRecyclesThePageBitmap() throws Exception {
        open(false);
        Bitmap shown = ((BitmapDrawable) page().getDrawable()).getBitmap();
        activity.finish();
        controller.pause().stop().destroy();
        assertTrue(shown.isRecycled());
    }

    /** The end function's next book: its viewer starts before the finished one stops, as on a device. */
    @Test
    public void theNextBookKeepsItsDecryptThreadWhenThePreviousViewerStops() throws Exception {
        open(false);
        // From here on, controller and activity refer to the next book's viewer. The first viewer
        // is kept as previous.
        ActivityController<ViewerActivity> previous = controller;
        activity.finish();
        previous.pause();
        String next = cid + "_NEXT";
        open(next, false, true, true);
        // The previous viewer stops only after the next one is open. Once the next viewer also
        // stops and the decrypt thread is idled, neither plain book may remain.
        previous.stop().destroy();
        controller.pause().stop();
        idleDecryptThread();
        assertFalse(plainBook(cid).exists());
        assertFalse(plainBook(next).exists());
    }

    @Test
    public void readingPositionIsResumed() throws Exception {
        open(false);
        tap(5, pager().getHeight() / 2);
        tap(5, pager().getHeight() / 2);
        int position = progress();
        // The viewer is destroyed without finish and then reopened on the same id. The position
        // must therefore be kept somewhere outside the activity.
        controller.pause().stop().destroy();
        open(false);
        assertEquals(position, progress());
    }

    @Test
    public void linksDialMailAndBrowse() throws Exception {
        open(false);
        tapColumn(0);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123456", dial.getDataString());
        controller.windowFocusChanged(true); // back from the dialer
        tapColumn(1);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.jp", mail.getDataString());
        controller.windowFocusChanged(true);
        tapColumn(2);
        Intent web = shadowOf(app).getNextStartedActivity();
        // For the web link, this only checks that the address appears in the intent's URI form.
        assertTrue(web.toUri(0).contains("https://a.jp/"));
    }

    @Test
    public void selectedTextIsCopied() throws Exception {
        open(false);
        // Column 8 holds the first body characters. Tapping rows 0 and 3 marks four cells, and the
        // clipboard text shows that both end cells are included.
        activity.startSelectMode(100, 0);
        tapCell(8, 0, true);
        tapCell(8, 3, true);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("本文です", clipboard.getText().toString());
    }

    @Test
    public void soundInTheBookPlays() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created. The media info registers the sound file's path with
        // a 60 000 ms duration, which the shadow player needs before it can prepare that path.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(app.getFilesDir(), "se.mp3").getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        open(false);
        // Column 6 holds the sound line. The newest player created must be the one that is
        // playing.
        tapColumn(6);
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void closingTheViewerReleasesItsSoundPlayer() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(app.getFilesDir(), "se.mp3").getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        open(false);
        tapColumn(6);
        MediaPlayer sound = players.get(players.size() - 1);
        activity.finish();
        controller.pause().stop().destroy();
        // END is the shadow player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    @Test
    public void movieInTheBookPlaysInTheVideoPlayer() throws Exception {
        open(false);
        tapColumn(3);
        Intent movie = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), movie.getComponent().getClassName());
        // The movie file is looked up under the app's files directory and passed to the player by
        // path.
        assertEquals(new File(app.getFilesDir(), "clip.mp4").getPath(), movie.getStringExtra("intentFilePathKey"));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, movie).setup().get();
        assertFalse(player.isFinishing());
    }

    /** The player's surface is made as a device makes it once the window is shown. */
    @Test
    public void stoppingAPlayingMovieReportsTheStop() throws Exception {
        open(false);
        tapColumn(3);
        Intent movie = shadowOf(app).getNextStartedActivity();
        // The path comes from the intent, so the media info matches exactly what the player will
        // open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getStringExtra("intentFilePathKey")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, movie).setup();
        MovieView view = find(player.get().getWindow().getDecorView(), MovieView.class);
        // Robolectric's fake holder does not create a surface by itself, so each registered
        // callback is told by hand that the surface now exists.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        player.windowFocusChanged(true);
        assertTrue(view.isPlaying());
        final List<String> calls = new ArrayList<>();
        // The proxy records the name of every listener method called. The check expects exactly
        // one call, onStop.
        view.setOnVideoStateChangeListener((MovieView.OnStateNotificationListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MovieView.OnStateNotificationListener.class},
                (proxy, method, args) -> calls.add(method.getName())));
        view.stopPlayer();
        assertEquals(List.of("onStop"), calls);
    }

    /** The video player is destroyed without finishing, as when it is recreated. */
    @Test
    public void destroyingTheVideoPlayerReleasesItsMediaPlayer() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        open(false);
        tapColumn(3);
        ActivityController<VideoPlayerActivity> video = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        MediaPlayer player = players.get(players.size() - 1);
        // Only the lifecycle runs here; finish is not called. The player created for the movie
        // must still be released.
        video.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void vibrationAndBackLightEffects() throws Exception {
        open(false);
        // Column 4 holds the vibrate line with 300 ms.
        tapColumn(4);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        // Column 5 holds the blink line. The tap does not settle, and idle runs only the tasks
        // already due without moving the clock. That catches full brightness while the blink is
        // still on.
        tapCell(5, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        settle(); // the blink ends and the brightness is restored
        float after = activity.getWindow().getAttributes().screenBrightness;
        // Afterwards the brightness must be neither full nor 0.1.
        assertTrue(after != 1.0f && Math.abs(after - 0.1f) > 0.001f);
    }
}
