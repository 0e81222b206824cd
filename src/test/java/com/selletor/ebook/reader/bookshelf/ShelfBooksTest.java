/*
 * Drives the book shelf activity in list view with two books marked as owned before it starts, and
 * checks search, the detail pane, adding books to a shelf and removing them, deleting a downloaded
 * book, hiding, shelf sync and the batch download. Setup clears the static shelf databases and the
 * current-shelf setting, then runs the looper until the list shows both books. Tests reach shelf
 * operations through function, which picks a Function menu entry by its title text, and find books
 * through row, which maps a book index to a visible child. Background work is waited on by idle,
 * which alternates looper runs with short real sleeps. Teardown waits for store work, cancels all
 * downloads and clears the static edit-mode flag, so none of it runs on into the next test.
 */
package com.selletor.ebook.reader.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selletor.ebook.reader.R;
import com.talbeza.android.ibunko.Config;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.ContentsListStatus.ContentsStatus;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.OwnedContents;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncNotifyData;
import com.selletor.ebook.reader.common.StoreBackend;
import com.selletor.ebook.reader.viewer.magazine.MGViewerActivityTest;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The book shelf with books the store replacement lists and the test owns. */
@RunWith(RobolectricTestRunner.class)
public class ShelfBooksTest {
    /**
     * Content IDs of the two books owned in setup; BOOK1 is also the one given a download record
     * and the one checked after the batch download.
     */
    static final String BOOK1 = "SMPL_BOOK000000000001_01";
    static final String BOOK2 = "SMPL_BOOK000000000002_01";
    private ShelfActivity activity;
    /**
     * Reassigned after a shelf switch, so that row lookups use the list view the activity holds at
     * that point.
     */
    private BookListView list;

    @Before
    public void start() {
        // the shelf singletons and the settings outlive the Application of the previous test
        ReflectionHelpers.setStaticField(BookshelfDB.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MagazineDB.class, "mInstance", null);
        Config.getInstance().PInt("CurrentShelfId", 0);
        // The flag is static, so a batch download an earlier test left running would otherwise
        // still count as in progress here.
        ShelfActivity.mIsProgressingBatchDownload = false;
        // The books are owned before the activity is built, so its first listing can include them.
        OwnedContents.own(BOOK1, BOOK2);
        activity = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        // Switches to the list view, because books and row read the list view's adapter and
        // children.
        activity.findViewById(R.id.shelf_toolbar_btn_listview).performClick();
        list = (BookListView) activity.findViewById(R.id.shelf_list_view);
        // At most 50 idle calls, and it stops as soon as both books are listed; if they never
        // appear, setup still ends and the tests' own assertions fail.
        for (int i = 0; i < 50 && books() < 2; i++) {
            idle();
        }
    }

    @After
    public void finish() {
        // the sign-in's syncs would run on into the next tests; the batch download, stopped at the
        // licence, stays in progress until cancelled (a static flag); the functions leave edit mode on
        StoreBackend.awaitIdle((PBApplication) activity.getApplication());
        ((PBApplication) activity.getApplication()).getDownloadManager().cancelDownloadAll();
        ShelfState.setIsEditMode(false);
    }

    /**
     * Each call runs 20 rounds of advancing the main looper by 100 ms of scheduled time and then
     * sleeping 20 ms, so background threads get real time to post their results; one call covers 2
     * s of looper time and at least 400 ms of wall time.
     */
    private void idle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of letting it go on after a cut-short wait.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The adapter count includes the header rows, such as the one holding the search field; for
     * example, one header and two books give a count of 3 and a result of 2.
     */
    private int books() {
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    @Test
    public void searchWithinTheShelf() {
        assertEquals(2, books());
        // The search field is found inside the list, in one of its headers.
        EditText search = (EditText) list.findViewById(R.id.shelflist_btn_search);
        search.setText("Book 2");
        idle();
        // The text matches only one of the two owned titles.
        assertEquals(1, books());
        search.setText("nothing like this");
        idle();
        // With no match, the first row after the headers holds the no-result view, so its
        // visibility is checked rather than the count.
        assertEquals(View.VISIBLE, list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.shelf_search_result_none).getVisibility());
    }

    /**
     * Children exist only for visible positions, so the book's adapter position is shifted by the
     * first visible one; for example, book 0 with one header gives child 1, or child 0 once the
     * list is scrolled by one row.
     */
    private View row(int book) {
        return list.getChildAt(list.getHeaderViewsCount() + book - list.getFirstVisiblePosition());
    }

    /**
     * Opens the Function menu, builds each entry's view from the adapter and compares its title
     * with the given string, clicks the first match and idles; it fails with the title in the
     * message when no entry matches.
     */
    private void function(int titleId) {
        shadowOf(activity).clickMenuItem(R.id.shelf_function);
        ListView menu = (ListView) activity.findViewById(R.id.shelf_menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter build a fresh view, so the match works whether
            // or not the entry is laid out on screen.
            View item = menu.getAdapter().getView(i, null, menu);
            if (activity.getString(titleId).equals(((TextView) item.findViewById(R.id.shelf_func_title)).getText().toString())) {
                shadowOf(menu).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no function " + activity.getString(titleId));
    }

    @Test
    public void bookDetailPane() {
        // The row's read button opens the detail pane, as the next assertion shows, not the
        // reader.
        row(0).findViewById(R.id.shelf_read_button).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detail_content).getVisibility());
        assertEquals("Sample Author", ((TextView) activity.findViewById(R.id.book_detail_author)).getText().toString());
    }

    /** Read in the detail pane checks the book's expiry against the code's own far-future date and goes on to the download. */
    @Test
    public void readFromTheDetailPane() {
        // signed in, the first download offers the batch download; the sign-in's sync finds nothing
        // owned, so the books are owned again and the shelf opened on them
        StoreBackend.signInAndSync((PBApplication) activity.getApplication());
        // Runs the whole setup again, so the books are owned again and the activity and list
        // fields point to a newly built shelf.
        start();
        row(0).findViewById(R.id.shelf_read_button).performClick();
        idle();
        activity.findViewById(R.id.book_detail_btnRead).performClick();
        idle();
        // Only the latest dialog is checked, so a dialog shown earlier by the sign-in does not
        // matter.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.shelf_msg_can_batch_download_alert), shadowOf(offer).getMessage().toString());
    }

    @Test
    public void addBooksToMyShelfThenRemoveThem() {
        // The add function puts the rows into selection mode; the check icon marks the first book
        // and the add button opens the shelf list.
        function(R.string.shelf_func_title_add_books);
        row(0).findViewById(R.id.shelf_check_icon).performClick();
        activity.findViewById(R.id.top_btn_shelf_add).performClick();
        idle();
        ListView shelves = (ListView) activity.findViewById(R.id.shelf_listview);
        // The first row after the headers is the user's first shelf; clicking it adds the checked
        // book to that shelf and switches to it.
        shelves.performItemClick(null, shelves.getHeaderViewsCount(), 0);
        idle();
        // The shelf just chosen is the entry after the first one in the stored list.
        Bookshelf myShelf = BookshelfDB.getInstance().getBookshelfList().get(1);
        // One checked book gives one content ID on that shelf.
        assertEquals(1, BookshelfDB.getInstance().getCIDListWithFilteringClosedContents(myShelf).size());
        assertEquals("My shelf", ((TextView) activity.findViewById(R.id.shelfname_text)).getText().toString());

        list = (BookListView) activity.findViewById(R.id.shelf_list_view);
        // On this shelf, delete removes the book from the shelf and no confirmation dialog is
        // answered, unlike the main-shelf delete below.
        function(R.string.shelf_func_title_delete_books);
        row(0).findViewById(R.id.shelf_check_icon).performClick();
        activity.findViewById(R.id.top_btn_shelf_delete).performClick();
        idle();
        assertEquals(0, BookshelfDB.getInstance().getCIDListWithFilteringClosedContents(myShelf).size());
    }

    /** Deleting a downloaded book from the main shelf removes its download record and its files. */
    @Test
    public void deleteADownloadedBookFromTheShelf() throws Exception {
        // the book as its download leaves it: the download list's row and the files in its folder
        PBApplication app = (PBApplication) activity.getApplication();
        ArrayList<ContentsInfo> info = new ArrayList<ContentsInfo>();
        // A download-list record for BOOK1, so that deleting the book has a record to remove.
        info.add(new ContentsInfo("1.0.0", "201301010000", BOOK1, "1.0.0", "Sample Book 1", "", 1,
                false, null, false, null, false, null, null, "cover", ".jpg", 0, 1, 1,
                "page", ".enc", "text", ".html", ".json", 0, 600, 800, 1200, 1600, "", "", "", new Date()));
        app.getDatabaseManager().addContentInfo(info);
        // A file in the book's folder, kept to check afterwards that the delete removed it.
        File book = MGViewerActivityTest.writeFile(BOOK1 + "/book.epub");
        // The book is marked downloaded in both the contents manager and its list item, so the
        // shelf deletes it as a downloaded book.
        app.getContentsManager().updateContentsDownloadedStatus(BOOK1);
        MGContentsManager.getContentsListItemByContentID(BOOK1).setCurrentStatus(ContentsStatus.PURCHASED_AND_DOWNLOADED);

        function(R.string.shelf_func_title_delete_books);
        row(0).findViewById(R.id.shelf_check_icon).performClick();
        activity.findViewById(R.id.top_btn_shelf_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(app.getDatabaseManager().getDownloadListOne(BOOK1));
        assertFalse(book.exists());
    }

    @Test
    public void hideABookFromTheShelf() {
        function(R.string.label_display_hide_from_shelf);
        row(0).findViewById(R.id.shelf_check_icon).performClick();
        // No button ends the hide selection here; the back key does, and the assertion shows that
        // it records the checked book as hidden.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(1, BookshelfDB.getInstance().getHiddenCID().size());
    }

    @Test
    public void shelfSync() {
        final PBApplication app = (PBApplication) activity.getApplication();
        // the syncs that the sign-in starts would run beside the one of the test
        StoreBackend.signInAndSync(app);
        // Holds the SYNC_END notification delivered to the observer; the wait loop reads it.
        final AtomicReference<SyncNotifyData> end = new AtomicReference<>();
        // Registered before the sync is started, and only for content syncs, so the end of the
        // shelf sync cannot be missed.
        app.getSyncManager().addObserver((o, data) -> {
            if (((SyncNotifyData) data).mState == SyncNotifyData.State.SYNC_END) {
                end.set((SyncNotifyData) data);
            }
        }, SyncConfig.SyncType.CONTENT);
        function(R.string.shelf_func_title_sync_shelf);
        // Up to 30 idle calls until the end arrives; if it never does, end.get() is null and the
        // test fails below with a NullPointerException.
        for (int i = 0; i < 30 && end.get() == null; i++) {
            idle();
        }
        // One more idle lets the toast that follows the end of the sync be shown.
        idle();
        // the shelves are pushed and pulled; the app tells whether anything changed
        int message = end.get().mResult == SyncNotifyData.Result.RESULT_OK
                ? R.string.shelf_sync_msg_success : R.string.shelf_sync_msg_noupdate;
        // The expected message depends on the sync's result: RESULT_OK expects the success text,
        // any other result the no-update text.
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batchDownloadStopsAtTheLicenceCheck() {
        final PBApplication app = (PBApplication) activity.getApplication();
        StoreBackend.signInAndSync(app);
        // the sign-in's owned-contents sync finds nothing owned; the test owns them again
        OwnedContents.own(BOOK1, BOOK2);
        function(R.string.shelf_func_batch_download);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message goes on after the count, so only its start is compared; the count 2 is the
        // two owned books.
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith(
                String.format(activity.getString(R.string.shelf_msg_batch_download_dl_count), 2)));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // There is no end event to wait for, so a fixed 30 idle calls are run.
        for (int i = 0; i < 30; i++) {
            idle();
        }
        assertEquals(activity.getString(R.string.shelf_msg_batch_download_start), ShadowToast.getTextOfLatestToast());
        // the licence stand-in refuses every licence, so nothing is downloaded
        assertFalse(MGContentsManager.getContentsListItemByContentID(BOOK1).isContentsDownloaded());
    }
}
