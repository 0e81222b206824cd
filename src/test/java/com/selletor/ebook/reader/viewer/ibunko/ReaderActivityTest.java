/*
 * Opens local books of each kind (text, image zip, PDF, EPUB) in ReaderActivity through the
 * ReaderBooks helpers and checks paging, navigation, bookmarks, settings, the end-of-book dialog
 * and read-aloud. ReaderBooks.open gives the activity controller and pageView its PageView; taps,
 * swipes, the control seek bar and menu clicks drive the reader, and ReaderBooks.await polls until
 * a page number or dialog settles. Config is shared by the whole run, so the @Before resets the
 * page animation and writing direction before each test. Screens started for a result, such as the
 * bookmark list, are built by hand from the reader's intent, and their results go back through
 * receiveResult.
 */
package com.selletor.ebook.reader.viewer.ibunko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.StoreBackend;
import com.selletor.ebook.reader.viewer.common.BookMarkDialog;
import com.selletor.ebook.reader.viewer.common.BookMarkEditMemo;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;
import com.selletor.ebook.reader.viewer.common.IndexDialog;
import com.selletor.ebook.reader.viewer.common.SettingViewerActivity;
import com.selletor.ebook.reader.viewer.ibunko.pdf.PageSwitcherDialog;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.util.ToshibaTtsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The book reader's jobs on local books, started as the file browser starts the reader. The
 * licence check stays in force: local files need none.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    /**
     * Runs before every test, so each test opens with SLIDE unless it sets an animation of its
     * own.
     */
    @Before
    public void defaultPageAnimation() {
        // Config is one object for the whole run: a test that changed the animation leaves it set
        Config.getInstance().PInt("pageanim", PageView.AnimationType.SLIDE.ordinal());
        // an EPUB leaves its writing direction there too; a text book keeps the one it finds
        Config.getInstance().remove("directionindex");
    }

    @Test
    public void localTextOpensAtItsFirstPage() throws Exception {
        // The activity must not finish itself while opening, and the first page shown is numbered
        // 1.
        ReaderActivity a = ReaderBooks.open(ReaderBooks.text("aozora")).get();
        PageView pv = ReaderBooks.pageView(a);
        assertFalse(a.isFinishing());
        assertEquals(1, pv.getCurrentPageNo());
    }

    @Test
    public void localTextWhereTheUserKeepsItOpensWithTheFileBrowsersExtras() throws Exception {
        // the file browser hands over a file of the SD card, which the content storage does not hold
        File mine = new File(Environment.getExternalStorageDirectory(), "novels/novel.txt");
        // mkdirs returns false when the folder already exists, so its result is not asserted.
        mine.getParentFile().mkdirs();
        // renameTo reports failure only through its return value, so that value is asserted before
        // the moved file is opened.
        assertTrue(ReaderBooks.text("kept").renameTo(mine));
        ReaderActivity a = ReaderBooks.open(mine).get();
        assertFalse(a.isFinishing());
        assertEquals(1, ReaderBooks.pageView(a).getCurrentPageNo());
    }

    @Test
    public void localImageZipOpensAtItsFirstPage() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.images()).get();
        PageView pv = ReaderBooks.pageView(a);
        assertFalse(a.isFinishing());
        assertEquals(1, pv.getCurrentPageNo());
    }

    @Test
    public void localPdfOpensAtItsFirstPage() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.pdf()).get();
        PageView pv = ReaderBooks.pageView(a);
        assertFalse(a.isFinishing());
        assertEquals(1, pv.getCurrentPageNo());
    }

    @Test
    public void localEpubOpensAtItsFirstPage() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.epub("story")).get();
        PageView pv = ReaderBooks.pageView(a);
        assertFalse(a.isFinishing());
        // the engine numbers pages from the chapter it laid out first: the book's first is the least
        assertEquals(pv.getPageNoManager().getMinPageNo(), pv.getCurrentPageNo());
        // More than two pages rules out a book laid out as only one or two screens.
        assertTrue(pv.getPageNoManager().getPageCount() > 2);
    }

    @Test
    public void localEpubPageHoldsAReadableAmountOfText() throws Exception {
        // two chapters of 200 paragraphs at the reader's default size: some twenty lines a page
        PageView pv = ReaderBooks.pageView(ReaderBooks.open(ReaderBooks.epub("size")).get());
        int pages = pv.getPageNoManager().getPageCount();
        // Four hundred paragraphs at no more than 25 a page give the floor: 400 / 25 = 16 pages;
        // the message shows the count actually laid out.
        assertTrue(pages + " pages", pages >= 400 / 25);
    }

    @Test
    public void epubPagesTurnByTap() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.epub("turns")).get();
        PageView pv = ReaderBooks.pageView(a);
        // Later page numbers are taken relative to first, since an EPUB need not start at 1.
        int first = pv.getCurrentPageNo();
        // horizontal text from left to right: the right side turns forward
        ReaderBooks.tap(pv, pv.getWidth() * 0.95f);
        // A turn can animate, so the test polls before asserting.
        ReaderBooks.await(() -> pv.getCurrentPageNo() == first + 1);
        assertEquals(first + 1, pv.getCurrentPageNo());
        // Five percent from the left edge turns back for left-to-right text, returning to first.
        ReaderBooks.tap(pv, pv.getWidth() * 0.05f);
        ReaderBooks.await(() -> pv.getCurrentPageNo() == first);
        assertEquals(first, pv.getCurrentPageNo());
    }

    @Test
    public void epubContentsListChaptersAndJump() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.epub("chapters")).get();
        PageView pv = ReaderBooks.pageView(a);
        // contents waits for two entries; index 1 is the second chapter.
        ListView list = contents(a, 2);
        assertEquals("Chapter 2", ((BookMarkListItem) list.getItemAtPosition(1)).getDescription());
        int first = pv.getCurrentPageNo();
        shadowOf(list).performItemClick(1);
        // The wait also needs loading to end; being more than one page past first shows a jump
        // rather than a single turn.
        ReaderBooks.await(() -> pv.getCurrentPageNo() > first + 1 && !pv.isLoading());
        assertTrue(pv.getCurrentPageNo() + " from " + first, pv.getCurrentPageNo() > first + 1);
        // String.valueOf keeps a null reference from throwing, so a missing reference fails the
        // assertion instead.
        assertTrue(String.valueOf(pv.getPageReference()).endsWith("c2.xhtml"));
    }

    @Test
    public void epubBookmarkAddAndJump() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.epub("pins")).get();
        PageView pv = ReaderBooks.pageView(a);
        // The bookmark goes one page after the opening page, so it differs from where the book
        // opens.
        int marked = pv.getCurrentPageNo() + 1;
        ReaderBooks.tap(pv, pv.getWidth() * 0.95f);
        ReaderBooks.await(() -> pv.getCurrentPageNo() == marked);

        BookMarkDialog d = bookmarkDialog(a);
        d.findViewById(R.id.bookmark_add_bookmark).performClick();
        saveMemo("");
        ListView list = (ListView) d.findViewById(R.id.bookmark_bookmark_list);
        assertEquals(1, list.getCount());

        // One more page on makes the jump back to marked observable.
        ReaderBooks.tap(pv, pv.getWidth() * 0.95f);
        ReaderBooks.await(() -> pv.getCurrentPageNo() == marked + 1);
        shadowOf(list).performItemClick(0);
        // The item click finishes the bookmark screen with a result; receiveResult pairs it with
        // the intent the reader started for a result and hands over its code and intent.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        ReaderBooks.await(() -> pv.getCurrentPageNo() == marked);
        assertEquals(marked, pv.getCurrentPageNo());
    }

    @Test
    public void pagesTurnByTapFlingAndSeekBarWithEachAnimation() throws Exception {
        for (PageView.AnimationType type : new PageView.AnimationType[] {
                PageView.AnimationType.NONE, PageView.AnimationType.SLIDE, PageView.AnimationType.CURL}) {
            // Config carries the type into the reader opened next, which the getAnimationType
            // check confirms.
            Config.getInstance().PInt("pageanim", type.ordinal());
            // a book of its own each time, as the reader reopens a book where it was left
            ActivityController<ReaderActivity> c = ReaderBooks.open(ReaderBooks.text(type.name()));
            PageView pv = ReaderBooks.pageView(c.get());
            assertEquals(type, pv.getAnimationType());
            // Taps at 5% and 95% of this width hit the two edge zones.
            int w = pv.getWidth();
            // vertical Japanese text: pages go right to left, so the left side turns forward
            ReaderBooks.tap(pv, w * 0.05f);
            ReaderBooks.await(() -> pv.getCurrentPageNo() == 2);
            assertEquals(type + " tap", 2, pv.getCurrentPageNo());
            // A swipe from 95% to 20% of the width moves leftward, which turns this right-to-left
            // book back to page 1.
            ReaderBooks.swipe(pv, w * 0.95f, w * 0.2f);
            ReaderBooks.await(() -> pv.getCurrentPageNo() == 1);
            assertEquals(type + " fling", 1, pv.getCurrentPageNo());
            SeekBar seek = ReaderBooks.controlSeekBar();
            // the book binds on the right, so the bar runs from the right: its left end is the last page
            seek.setProgress(0);
            // The test calls onStopTrackingTouch itself, as the end of a drag would, so the reader
            // acts on the new position.
            shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
            ReaderBooks.await(pv::isLastPage);
            assertTrue(type + " seek bar", pv.isLastPage());
            // Each book is closed before the next type, so one reader is live at a time.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void contentsListHeadingsAndJumps() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.text("toc")).get();
        PageView pv = ReaderBooks.pageView(a);
        shadowOf(a).clickMenuItem(R.id.reader_index);
        // The wait covers both the dialog appearing and its two headings being filled in.
        ReaderBooks.await(() -> ShadowDialog.getLatestDialog() instanceof IndexDialog
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.index_list)).getCount() == 2);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.index_list);
        assertEquals(2, list.getCount());
        // The second heading's page must be past 1 for the jump to be visible.
        int second = ((BookMarkListItem) list.getItemAtPosition(1)).getPagePos();
        assertTrue(second > 1);
        shadowOf(list).performItemClick(1);
        ReaderBooks.await(() -> pv.getCurrentPageNo() == second);
        assertEquals(second, pv.getCurrentPageNo());
        // Choosing an entry must close the index dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pdfContentsJumpToTheOutlinePage() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.pdf()).get();
        PageView pv = ReaderBooks.pageView(a);
        ListView list = contents(a, 2);
        shadowOf(list).performItemClick(1);
        // The second outline entry of the test PDF leads to page 3.
        ReaderBooks.await(() -> pv.getCurrentPageNo() == 3);
        assertEquals(3, pv.getCurrentPageNo());
    }

    @Test
    public void rotationLockMenuLocksAndUnlocks() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.text("rotation")).get();
        // The same menu item toggles: the first press locks to portrait, the second returns to
        // unspecified.
        shadowOf(a).clickMenuItem(R.id.reader_rot_ctrl);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        shadowOf(a).clickMenuItem(R.id.reader_rot_ctrl);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    }

    @Test
    public void bookmarksAddEditMemoJumpAndDelete() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.text("marks")).get();
        PageView pv = ReaderBooks.pageView(a);
        // A tap near the left edge turns forward in this vertical text, reaching page 2.
        ReaderBooks.tap(pv, pv.getWidth() * 0.05f);
        ReaderBooks.await(() -> pv.getCurrentPageNo() == 2);

        BookMarkDialog d = bookmarkDialog(a);
        d.findViewById(R.id.bookmark_add_bookmark).performClick();
        saveMemo("");
        ListView list = (ListView) d.findViewById(R.id.bookmark_bookmark_list);
        assertEquals(1, list.getCount());
        // A memo saved empty gives an empty description.
        assertEquals("", ((BookMarkListItem) list.getItemAtPosition(0)).getDescription());

        // getView builds a fresh row for position 0, not the one on screen; its edit button opens
        // the memo dialog that saveMemo fills.
        list.getAdapter().getView(0, null, list).findViewById(R.id.bookmark_item_edit).performClick();
        saveMemo("Cat");
        assertEquals("Cat", ((BookMarkListItem) list.getItemAtPosition(0)).getDescription());

        // the reader moves on; choosing the bookmark brings it back to page 2
        ReaderBooks.tap(pv, pv.getWidth() * 0.05f);
        ReaderBooks.await(() -> pv.getCurrentPageNo() == 3);
        shadowOf(list).performItemClick(0);
        // Choosing a bookmark finishes the bookmark screen at once; the reader learns of it only
        // through receiveResult.
        assertTrue(d.isFinishing());
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        // The jump runs on the reader's own thread; this waits until that thread's seek bar
        // request is queued before the page is polled.
        awaitSeekFromResult(a);
        ReaderBooks.await(() -> pv.getCurrentPageNo() == 2);
        assertEquals(2, pv.getCurrentPageNo());

        // A new bookmark screen loads the bookmarks again, so the edited memo must still be there.
        d = bookmarkDialog(a);
        list = (ListView) d.findViewById(R.id.bookmark_bookmark_list);
        assertEquals("Cat", ((BookMarkListItem) list.getItemAtPosition(0)).getDescription());
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.bookmark_listitem_checkbox)).setChecked(true);
        d.findViewById(R.id.bookmark_deletemenu_button_delete).performClick();
        assertEquals(0, list.getCount());
    }

    @Test
    public void settingsScreenOfTheBookKindAppliesOnReturn() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.text("settings")).get();
        shadowOf(a).clickMenuItem(R.id.reader_setting);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The reader passes the settings layout resource as the int extra "data"; 0 is the default
        // when it is absent.
        assertEquals(R.xml.setting_viewer_top, intent.getIntExtra("data", 0));
        ActivityController<SettingViewerActivity> settings = Robolectric.buildActivity(SettingViewerActivity.class, intent).setup();

        // The preference list is the first child of the contents frame.
        ListView list = (ListView) ((ViewGroup) settings.get().findViewById(R.id.setting_preference_contents)).getChildAt(0);
        ViewGroup toggles = null;
        // Rows are matched by title text to find the page animation setting; the loop stops once
        // its toggle frame is found.
        for (int i = 0; i < list.getCount() && toggles == null; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(android.R.id.title);
            if (title != null && a.getString(R.string.setting_title_page_animation).equals(title.getText().toString())) {
                toggles = (ViewGroup) row.findViewById(R.id.setting_toggles_toggleframe);
            }
        }
        assertEquals(3, toggles.getChildCount());
        // Clicking the toggle at index 2 is expected to choose CURL.
        toggles.getChildAt(2).performClick();
        // Closing the settings activity returns to the reader, which must then apply the new
        // animation.
        settings.pause().stop().destroy();
        ReaderBooks.await(() -> ReaderBooks.pageView(a).getAnimationType() == PageView.AnimationType.CURL);
        assertEquals(PageView.AnimationType.CURL, ReaderBooks.pageView(a).getAnimationType());
    }

    @Test
    public void settingsSlidersShowTheirValueWithItsUnit() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.text("units")).get();
        shadowOf(a).clickMenuItem(R.id.reader_setting);
        ActivityController<SettingViewerActivity> settings =
                Robolectric.buildActivity(SettingViewerActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        ListView list = (ListView) ((ViewGroup) settings.get().findViewById(R.id.setting_preference_contents)).getChildAt(0);
        StringBuilder sliders = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only rows with a seek bar are written, each as title=summary; in list order.
            if (row.findViewById(R.id.setting_seekbar) != null) {
                sliders.append(((TextView) row.findViewById(android.R.id.title)).getText()).append('=')
                        .append(((TextView) row.findViewById(android.R.id.summary)).getText()).append(';');
            }
        }
        // The pattern fixes order, titles and units: points for line spacing, percent for ruby
        // size and brightness, and an empty summary for the tap area.
        assertTrue(sliders.toString(), sliders.toString().matches("Line spacing=\\d+pt;Ruby size=\\d+%;Brightness=\\d+%;Tap area for page turning=;"));
        settings.pause().stop().destroy();
    }

    @Test
    public void pdfPageSwitcherShowsPagesAndJumps() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.pdf()).get();
        PageView pv = ReaderBooks.pageView(a);
        shadowOf(a).clickMenuItem(R.id.reader_pages);
        PageSwitcherDialog dialog = (PageSwitcherDialog) ShadowDialog.getLatestDialog();
        Gallery gallery = (Gallery) dialog.findViewById(R.id.page_gallery);
        assertEquals(3, gallery.getCount());
        // ReaderBooks.idle(1000) gives the gallery time to settle before the click.
        ReaderBooks.idle(1000);
        // bound on the right: the gallery runs from the right, its first item is the last page
        shadowOf(gallery).performItemClick(0);
        ReaderBooks.await(() -> pv.getCurrentPageNo() == 3);
        assertEquals(3, pv.getCurrentPageNo());
        // Choosing a page must also close the switcher.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void linkInBookJumpsToItsPage() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.pdf()).get();
        PageView pv = ReaderBooks.pageView(a);
        // page 1 is one link to page 3; the middle of the page is outside the page-turn zones
        ReaderBooks.tap(pv, pv.getWidth() / 2f);
        ReaderBooks.await(() -> pv.getCurrentPageNo() == 3);
        assertEquals(3, pv.getCurrentPageNo());
    }

    @Test
    public void endOfBookDialogWithoutLicenceOffersNoNextVolume() throws Exception {
        // the next volume comes from the book's encrypted end layer, which a local book lacks
        ReaderActivity a = ReaderBooks.open(ReaderBooks.text("SMPL_BOOK000000000001_01")).get();
        PageView pv = ReaderBooks.pageView(a);
        // Setting the bar to 0 and ending the drag moves to the last page, as in the animation
        // test.
        SeekBar seek = ReaderBooks.controlSeekBar();
        seek.setProgress(0);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        ReaderBooks.await(pv::isLastPage);
        // A forward tap on the last page brings up the end-of-book dialog.
        ReaderBooks.tap(pv, pv.getWidth() * 0.05f);
        ReaderBooks.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(end.isShowing());
        ListView items = end.getListView();
        // A single item, the close entry, shows that no next-volume choice was added.
        assertEquals(1, items.getCount());
        assertEquals(a.getString(R.string.enquete_close_finish), items.getItemAtPosition(0));
        shadowOf(items).performItemClick(0);
        assertFalse(end.isShowing());
    }

    @Test
    public void endOfBookDialogAfterTheLastPageWithCurl() throws Exception {
        // Set after the @Before reset, so this book opens with CURL.
        Config.getInstance().PInt("pageanim", PageView.AnimationType.CURL.ordinal());
        ReaderActivity a = ReaderBooks.open(ReaderBooks.text("curlend")).get();
        PageView pv = ReaderBooks.pageView(a);
        SeekBar seek = ReaderBooks.controlSeekBar();
        seek.setProgress(0);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        ReaderBooks.await(pv::isLastPage);
        ReaderBooks.tap(pv, pv.getWidth() * 0.05f);
        // The wait also requires the dialog's list view to exist before its first item is read.
        ReaderBooks.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(end.isShowing());
        assertEquals(a.getString(R.string.enquete_close_finish), end.getListView().getItemAtPosition(0));
    }

    @Test
    public void readAloudSpeaksThePageWhereTheTtsAppIsInstalled() throws Exception {
        // the device gets the engine app and a Japanese voice: the app restarts its speech
        // engine on the voice-data notice, and the engine reports itself ready as a device's does
        PackageInfo tts = new PackageInfo();
        // Only the package name is set; installing it makes the engine app present to the package
        // manager.
        tts.packageName = ToshibaTtsUtils.TTS_PACKAGE_NAME;
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(tts);
        // Japanese is registered as available so the shadow engine can take ja_JP.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ja", "JP"));
        app.sendBroadcast(new Intent(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED));
        ShadowLooper.idleMainLooper();
        // Taken after the broadcast has been handled, so the latest instance is the engine created
        // in response.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // the catalogue marks the book as one to read aloud in Japanese
        String cid = "SMPL_BOOK000000000001_01";
        AtomicReference<Integer> listed = new AtomicReference<>();
        app.getContentsManager().start();
        app.getContentsManager().requestContentsListByCid(Arrays.asList(cid),
                (ret, body, code) -> listed.set(ret), false, true);
        StoreBackend.await(() -> listed.get() != null);

        // the engine gives text for read-aloud from EPUB pages, the form the store delivers
        ReaderActivity a = ReaderBooks.open(ReaderBooks.epub(cid)).get();
        // The read-aloud menu item starts speaking; the wait ends once any text reaches the
        // engine.
        shadowOf(a).clickMenuItem(R.id.reader_texttospeech);
        ReaderBooks.await(() -> shadowOf(engine).getLastSpokenText() != null);
        String spoken = shadowOf(engine).getLastSpokenText();
        assertTrue(spoken, spoken.contains("The cat sat on the mat."));
        // The engine's language must come out Japanese, set from the catalogue entry.
        assertEquals(new Locale("ja", "JP"), shadowOf(engine).getCurrentLanguage());
    }

    /**
     * The reader seeks to a chosen text position from a thread of its own and ends by asking its
     * handler to update the seek bar. The main looper stays still until that request is in, so the
     * seeks the thread posted run in their order, as they do when the thread is quicker than the
     * main thread's next turn.
     */
    private static void awaitSeekFromResult(ReaderActivity a) throws Exception {
        // mHandler is private, so it is read by reflection.
        Field field = ReaderActivity.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(a);
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, without idling the main
        // looper, so the queued messages wait there until the test idles it.
        for (int i = 0; i < 1000 && !handler.hasMessages(4); i++) {
            Thread.sleep(10);
        }
        assertTrue(handler.hasMessages(4));
    }

    /** Opens the table of contents from the reader's menu and waits for its entries. */
    private static ListView contents(ReaderActivity a, int entries) {
        shadowOf(a).clickMenuItem(R.id.reader_index);
        // an EPUB shows a progress dialog over it while it gathers the entries
        IndexDialog dialog = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // The last IndexDialog among the shown dialogs is kept, passing over a progress dialog
            // shown on top.
            dialog = (d instanceof IndexDialog) ? (IndexDialog) d : dialog;
        }
        ListView list = (ListView) dialog.findViewById(R.id.index_list);
        // Entries can arrive after the dialog opens, so the count is polled first.
        ReaderBooks.await(() -> list.getCount() == entries);
        assertEquals(entries, list.getCount());
        return list;
    }

    /** Opens the bookmark list from the reader's menu, as the reader starts it for a result. */
    private static BookMarkDialog bookmarkDialog(ReaderActivity a) {
        shadowOf(a).clickMenuItem(R.id.reader_bookmark);
        ActivityController<BookMarkDialog> c = Robolectric.buildActivity(BookMarkDialog.class,
                shadowOf(a).peekNextStartedActivityForResult().intent);
        // The calling activity is set before setup, so the bookmark screen sees the reader as its
        // caller.
        shadowOf(c.get()).setCallingActivity(a.getComponentName());
        return c.setup().get();
    }

    private static void saveMemo(String memo) {
        // The memo dialog is the latest dialog, opened by the add or edit click just before this
        // call.
        BookMarkEditMemo dialog = (BookMarkEditMemo) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bookmarkmemo_edittext_memo)).setText(memo);
        dialog.findViewById(R.id.bookmarkmemo_button_save).performClick();
        // Saving must close the memo dialog.
        assertFalse(dialog.isShowing());
    }
}
