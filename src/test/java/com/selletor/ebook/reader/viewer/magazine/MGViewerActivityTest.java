/*
 * Drives the magazine viewer under Robolectric on a content that each test registers in the
 * contents list and the database, with a four-byte licence file. Each test opens the viewer
 * through the viewer starter, so the intent is the one the shelves build. It then plays the GL
 * thread's part by calling the view's renderer through reflection, and reads page state back
 * through MGNativeManager's static methods. tearDown removes the content from the static contents
 * list after every test. The static helpers addContent and writeFile are also used by
 * MGViewerScreensTest.
 */
package com.selletor.ebook.reader.viewer.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.SeekBar;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGOnlineContentsListItemForDBStore;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGNativeManager;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;
import com.selletor.ebook.reader.viewer.ViewerStarter;
import com.selletor.ebook.reader.viewer.common.BookMarkDialog;
import com.selletor.ebook.reader.viewer.common.SettingViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

/**
 * The magazine viewer, started directly on a downloaded content of 10 pages. Its licence is not
 * for this device and cannot be read, so every page shows the generated placeholder.
 */
@RunWith(RobolectricTestRunner.class)
public class MGViewerActivityTest {
    /**
     * Content id used as the contents list key, the database info id and the storage folder that
     * holds the licence and page files; MGViewerScreensTest uses it too.
     */
    static final String CID = "SMPL_MAGA000000000001_01";

    @Before
    public void setUp() throws IOException {
        // Ten pages with the image prefix "page", which matches the page_003 files the checksum
        // test writes; the odd-count test registers the same id again with 11.
        addContent(CID, "page", 10);
    }

    /** The contents list is static: the next tests must not find this content in it. */
    @After
    public void tearDown() {
        MGContentsManager.removeContentID(CID);
    }

    /**
     * A content as the contents list knows it, then as downloaded: its info and its licence file,
     * which is not for this device.
     */
    public static void addContent(String cid, String imagePrefix, int pages) throws IOException {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        ArrayList<MGOnlineContentsListItemForDBStore> items = new ArrayList<MGOnlineContentsListItemForDBStore>();
        // One list entry whose first two fields are the id, with "magazine" as its kind; the
        // remaining positional values are zeros, empty strings, nulls, flags and dates.
        items.add(new MGOnlineContentsListItemForDBStore().set(cid, cid, "Sample " + cid, "", "cover_mag1.png",
                0L, "", "", "0", 0, true, "1.0.0", "", "", 1, "", "", "", 0, "magazine", "", new Date(), null, null,
                false, 0, new Date(), "", "", "", false, "", "", null, true, 1, 0, false));
        // The entry goes into the contents manager's list, where start finds it again through
        // getContentsListItemByContentID.
        app.getContentsManager().addMagazineToOnlineContentList(items);
        ArrayList<ContentsInfo> list = new ArrayList<ContentsInfo>();
        // The info carries the page count and the image prefix with ".enc" files; the seek bar is
        // sized from it, so 10 pages give a seek bar max of 9.
        list.add(new ContentsInfo("1.0.0", "201301010000", cid, "1.0.0", "Sample " + cid, "", 1,
                false, null, false, null, false, null, null, "cover", ".jpg", 0, pages, 1,
                imagePrefix, ".enc", "text", ".html", ".json", 0, 600, 800, 1200, 1600, "", "", "", new Date()));
        app.getDatabaseManager().addContentInfo(list);
        writeFile(cid + "/license");
    }

    /**
     * Resolves name against the content storage through MGFileManager, creates any missing folders
     * and writes four fixed bytes, replacing an earlier file of that name; the file is returned so
     * callers can delete it.
     */
    public static File writeFile(String name) throws IOException {
        File file = new File(MGFileManager.createFileToPath(name, true));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        return file;
    }

    /** Opens the content as the shelves and links do: the viewer starter picks the viewer. */
    static MGViewerActivity start(boolean lookInside) {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(CID);
        // The start parameters live on the shared list item's bundle, so each call sets both
        // look-inside and the start position rather than relying on earlier values.
        item.getViewerStartParam().putBoolean(ViewerStarter.INTENT_IS_LOOKINSIDE, lookInside);
        // Start position 3 counts from one while getCurrentPage counts from zero: the viewer opens
        // on current page 2, and the checksum test's start-page files are named page_003.
        item.getViewerStartParam().putInt(ViewerStarter.INTENT_START_POS, 3);
        // A bare activity plays the shelf; Robolectric only records the intent startViewer sends,
        // so it is read back and the viewer is built from it by hand.
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        ViewerStarter.startViewer(shelf, item, app.getDatabaseManager(), app.getContentsManager(), app.getSyncManager());
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        // Checks that the starter picked the magazine viewer for this content before building it.
        assertEquals(MGViewerActivity.class.getName(), intent.getComponent().getClassName());
        MGViewerActivity act = Robolectric.buildActivity(MGViewerActivity.class, intent).setup().get();
        // Posted start-up work runs first; a viewer that has already finished, as with look-inside
        // on the refused licence, gets no frames.
        idle();
        if (!act.isFinishing()) {
            frames(act);
        }
        return act;
    }

    /**
     * Moves the main looper's clock on by one second and runs every message due by then, which
     * most steps here need before they can check anything.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The host's part: the GL thread that a device runs gets a surface and draws a few frames. */
    static void frames(MGViewerActivity act) {
        try {
            // The renderer is a private field of MgvGLSurfaceView; if that field is renamed, every
            // test that starts the viewer fails with the AssertionError below.
            Field field = MgvGLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(act.mGLView);
            // Null GL arguments are passed because there is no GL context; the surface size is the
            // activity's display width and height.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, act.getDisplayWidth(), act.getDisplayHeight());
            // Four frames, each followed by a second of idling, so that the work a frame posts has
            // run before the next frame is drawn.
            for (int i = 0; i < 4; i++) {
                renderer.onDrawFrame(null);
                idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void opensOnPlaceholderPagesAtTheStartPosition() {
        MGViewerActivity act = start(false);
        assertFalse(act.isFinishing());
        // View mode 0 and current page 2 follow from start position 3; the seek bar max of 9 is
        // the page count of 10 minus one.
        assertEquals(0, MGNativeManager.nativeGetViewMode());
        assertEquals(2, MGNativeManager.getCurrentPage());
        assertEquals(9, ((SeekBar) act.findViewById(R.id.reader_seekbar)).getMax());
        // The generated placeholder is checked as a file named dummy_middle in the content's
        // folder.
        assertTrue(new File(act.ctmgr.getContentsFileFullPath("dummy_middle", false)).exists());
    }

    @Test
    public void lookInsideEndsAtTheRefusedLicence() {
        // With look-inside set, the refused licence finishes the viewer during start, so start
        // skips the frames.
        assertTrue(start(true).isFinishing());
    }

    @Test
    public void turnsPagesBySeekBarTouchAndKeys() {
        MGViewerActivity act = start(false);
        SeekBar seek = (SeekBar) act.findViewById(R.id.reader_seekbar);
        seek.setProgress(5);
        // The page turns through the listener's stop-tracking callback, as it would when a finger
        // lifts off the bar; progress 5 gives page 5.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle();
        assertEquals(5, MGNativeManager.getCurrentPage());

        long now = SystemClock.uptimeMillis();
        // A drag from x 20 to x 300 moves forward one page, from 5 to 6, and the seek bar follows
        // to 6.
        act.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 200, 0));
        act.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 300, 200, 0));
        idle();
        assertEquals(6, MGNativeManager.getCurrentPage());
        assertEquals(6, seek.getProgress());

        // DPAD_RIGHT moves from 6 back to 5: in this viewer the right key goes to the previous
        // page.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        assertEquals(5, MGNativeManager.getCurrentPage());
    }

    @Test
    public void pageSwitcherJumpsToTheChosenPage() {
        MGViewerActivity act = start(false);
        // The pages menu item opens a dialog holding a gallery with one item per page, so position
        // 8 in single-page mode lands on page 8.
        act.onOptionsItemSelected(new RoboMenuItem(R.id.reader_pages));
        idle();
        Gallery gallery = (Gallery) ShadowDialog.getLatestDialog().findViewById(R.id.page_gallery);
        gallery.performItemClick(null, 8, 8);
        idle();
        assertEquals(8, MGNativeManager.getCurrentPage());
    }

    @Test
    public void pageSwitcherInSpreadModeReachesTheLastOfAnOddPageCount() throws IOException {
        // With 11 pages, spread on and landscape, each gallery item holds two pages: 11 pages make
        // 6 items, and the last item, index 5, holds page 10 alone.
        addContent(CID, "page", 11);
        PublisPreferenceManager settings = PublisPreferenceManager.getInstance();
        // The preference manager is a single shared instance, so the earlier value is saved here
        // and put back in finally, or later tests would run in spread mode.
        Object spread = settings.getPreferenceValue(R.string.setting_key_doublespread);
        try {
            // the two-page spread setting on, and the device turned: two pages an item
            settings.setPreferenceValue(R.string.setting_key_doublespread, 1);
            RuntimeEnvironment.setQualifiers("+land");
            MGViewerActivity act = start(false);
            act.onOptionsItemSelected(new RoboMenuItem(R.id.reader_pages));
            idle();
            Gallery gallery = (Gallery) ShadowDialog.getLatestDialog().findViewById(R.id.page_gallery);
            assertEquals(6, gallery.getCount());
            View item = gallery.getAdapter().getView(5, null, gallery); // page 10 alone
            // The last item's first image is hidden, leaving only the single page shown.
            assertEquals(View.GONE, item.findViewById(R.id.page_swicher_image1).getVisibility());
            gallery.performItemClick(null, 5, 5);
            idle();
            // Item 5 lands on current page 10, the zero-based index of the eleventh page.
            assertEquals(10, MGNativeManager.getCurrentPage());
        } finally {
            settings.setPreferenceValue(R.string.setting_key_doublespread, spread);
        }
    }

    @Test
    public void optionMenuOpensBookmarksSettingsAndLocksRotation() {
        MGViewerActivity act = start(false);
        act.onOptionsItemSelected(new RoboMenuItem(R.id.reader_bookmark));
        assertEquals(BookMarkDialog.class.getName(),
                shadowOf(act).getNextStartedActivityForResult().intent.getComponent().getClassName());
        act.onOptionsItemSelected(new RoboMenuItem(R.id.reader_setting));
        idle();
        Intent setting = shadowOf(act).getNextStartedActivity();
        assertEquals(SettingViewerActivity.class.getName(), setting.getComponent().getClassName());
        assertEquals(R.xml.setting_comic_top, setting.getIntExtra("data", 0));
        act.onOptionsItemSelected(new RoboMenuItem(R.id.reader_rot_ctrl));
        // Only checks that some orientation is now requested.
        assertTrue(act.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Test
    public void loadingViewShowsAndCloses() {
        MGViewerActivity act = start(false);
        // Requests go through the view manager and take effect only after idling; closing leaves
        // the view INVISIBLE rather than GONE.
        act.vwmgr.requestStandardRequest(MGViewManager.MGVIEWMANAGER_REQUEST_SHOW_LOADINGVIEW, 0);
        idle();
        assertEquals(View.VISIBLE, act.vwmgr.getLoadingView().getVisibility());
        act.vwmgr.requestStandardRequest(MGViewManager.MGVIEWMANAGER_REQUEST_CLOSE_LOADINGVIEW, 0);
        idle();
        assertEquals(View.INVISIBLE, act.vwmgr.getLoadingView().getVisibility());
    }

    /** Layer items as the decrypted layer file of the shown page would give them. */
    static void layerItems(MGViewerActivity act, String json) throws Exception {
        MGLayerView layer = act.vwmgr.getLayerView();
        // Parses the JSON as the layer items of the current page.
        ArrayList<MGLayerView.MGLayerItem> items =
                MGLayerView.parseLayerJson(json.getBytes("UTF-8"), MGNativeManager.getCurrentPage(), false);
        // Writes the parsed items and useLayer = true into private fields of the layer view, then
        // finishOnloadEvent lets the layer act on them.
        for (String name : new String[] {"layeritems", "useLayer"}) {
            Field field = MGLayerView.class.getDeclaredField(name);
            field.setAccessible(true);
            // The cast to Object gives both branches of the conditional one type: true is boxed
            // for useLayer and the list goes to layeritems.
            field.set(layer, name.equals("useLayer") ? (Object) true : items);
        }
        layer.finishOnloadEvent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the menu hides
    }

    /**
     * y 20 lies inside every item's 40-pixel-high area at area_y 0, so x alone picks the item;
     * down and up 50 ms apart make a tap, not a drag.
     */
    static void tap(MGViewerActivity act, int x) {
        long now = SystemClock.uptimeMillis();
        act.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 20, 0));
        act.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 20, 0));
        idle();
    }

    /**
     * One click item of 40 by 40 at x and y 0; params is inserted as is, so it must already be
     * JSON text.
     */
    static String item(int x, String action, String params) {
        return "{\"event_type\":\"click\",\"area_x\":" + x + ",\"area_y\":0,\"area_w\":40,\"area_h\":40,"
                + "\"action\":\"" + action + "\",\"action_params\":" + params + "}";
    }

    @Test
    public void layerItemsMoveThePageAndOpenWebAndVideo() throws Exception {
        MGViewerActivity act = start(false);
        layerItems(act, "[" + item(0, "move_page", "{\"page\":8}") + ","
                + item(50, "webto", "{\"url\":\"https://store.example/info.html\",\"type\":\"inline\"}") + ","
                + item(100, "video", "{\"url\":\"https://store.example/clip.mp4\"}") + "]");
        // x 60 hits the webto item at 50, which opens the mini browser with the url in its "url"
        // extra.
        tap(act, 60);
        Intent web = shadowOf(act).getNextStartedActivity();
        assertEquals(MGMiniBrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://store.example/info.html", web.getStringExtra("url"));
        // The video item starts the video screen for a result with request code 2 and the url in
        // the "fname" extra.
        tap(act, 110);
        ShadowActivity.IntentForResult video = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(2, video.requestCode);
        assertEquals("https://store.example/clip.mp4", video.intent.getStringExtra("fname"));
        // move_page 8 lands on current page 7, so the page value in layer items counts from one.
        tap(act, 10);
        assertEquals(7, MGNativeManager.getCurrentPage());
    }

    @Test
    public void inlineVideoWithoutItsPlaceOnThePageIsNotPlayed() throws Exception {
        MGViewerActivity act = start(false);
        // The inline_video item carries only a url, and tapping it starts no activity.
        layerItems(act, "[" + item(100, "inline_video", "{\"url\":\"https://store.example/clip.mp4\"}") + "]");
        tap(act, 110);
        assertEquals(null, shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void layerItemsAskBeforePhoneStoreAndContentLinks() throws Exception {
        MGViewerActivity act = start(false);
        layerItems(act, "[" + item(0, "telto", "{\"tel_url\":\"tel:0312345678\"}") + ","
                + item(50, "storeto", "{\"detail\":\"SMPL_BOOK000000000001_01\"}") + ","
                + item(100, "contentto", "{\"content_id\":\"SMPL_MAGA000000000002_01\",\"move_page\":3}") + "]");
        // The tel url passes through unchanged, storeto becomes a com-access-store id query, and
        // contentto becomes a com-access-view path whose page query is move_page as given.
        String[] expected = {"tel:0312345678", "com-access-store://?id=SMPL_BOOK000000000001_01",
                "com-access-view:///SMPL_MAGA000000000002_01?page=3"};
        // Each tap shows a confirmation dialog, and the intent is started only after its positive
        // button is clicked and the looper has idled.
        for (int i = 0; i < 3; i++) {
            tap(act, 10 + 50 * i);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(expected[i], shadowOf(act).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void aPageFileFailingItsChecksumIsReportedAsDishonest() throws Exception {
        // the start page's file, in either size the settings may ask for, without its checksum
        File medium = writeFile(CID + "/page_003_medium.enc");
        File large = writeFile(CID + "/page_003_large.enc");
        try {
            MGViewerActivity act = start(false);
            // The dialog arrives from other threads, so the test sleeps and idles up to 50 times:
            // about one second of real time and fifty seconds of looper time.
            for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
                Thread.sleep(20);
                idle();
            }
            assertEquals(act.getString(R.string.find_dishonest_content),
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        } finally {
            // the storage outlives the test: the next tests open the same content at page 3
            medium.delete();
            large.delete();
        }
    }
}
