/*
 * Exercises MGConnectionManager calls against the store backend that StoreBackend starts. It
 * covers the next-volume lookup, cover and preview downloads into the tmp storage area, view-count
 * posts sent through MGTaskManager, and the mapping of reply codes to response states. The lookup
 * and download calls return their MGResponse directly, so those tests assert on it at once. The
 * view-count tests get their code through a listener and wait for it with StoreBackend.await,
 * which runs the main looper until the listener has fired. All tests share the Robolectric
 * Application through app().
 */
package com.selletor.ebook.reader.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.selletor.ebook.reader.PBApplication;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MGConnectionManagerTest {
    /**
     * Content ids of two volumes of one series: the lookup must return BOOK2 for BOOK1 and must
     * find nothing after BOOK2.
     */
    private static final String BOOK1 = "SMPL_BOOK000000000001_01";
    private static final String BOOK2 = "SMPL_BOOK000000000002_01";
    /**
     * The prefix each stored image must start with; only these four bytes are compared, so the
     * rest of each file may be of any length.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    /**
     * Robolectric's Application is the app's PBApplication here, so the cast gives access to its
     * managers and device ids.
     */
    private static PBApplication app() {
        return (PBApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void nextVolumeIsTheFollowingBookOfTheSeries() {
        // The lookup returns its reply directly; state 0 is the success the test expects, and the
        // body holds the next content id as bytes.
        MGConnectionManager.MGResponse res = MGConnectionManager.connectGetNextContentId(app(), BOOK1, app().getDeviceId_2());
        assertEquals(0, MGConnectionManager.getResponseStateByCode(res.code));
        assertEquals(BOOK2, new String(res.body));

        res = MGConnectionManager.connectGetNextContentId(app(), BOOK2, app().getDeviceId_2());
        // BOOK2 has no following volume, so any non-zero state passes; the test does not pin which
        // failure state it is.
        assertNotEquals(0, MGConnectionManager.getResponseStateByCode(res.code));
    }

    @Test
    public void coverAndPreviewAreStoredUnderTmp() throws Exception {
        // Registers the root path with 1,048,576 blocks, of which 524,288 are free and available,
        // so a free-space check on the download path sees room.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19); // the device has free storage
        MGFileManager fm = app().getFileManager();
        MGConnectionManager.MGResponse res = MGConnectionManager.connectLoadCoverImage(
                "https://store.example/files/cover_book1.png", BOOK1, true, fm);
        // "000" is the reply code that maps to the OK state (see replyCodesMapToStates).
        assertEquals("000", res.code);
        // The cover is stored under tmp with the content id as its file name; Arrays.copyOf pads a
        // shorter file with zeros, so a truncated file fails the comparison instead of throwing.
        assertArrayEquals(PNG, Arrays.copyOf(MGFileManager.loadStorage("tmp" + File.separator + BOOK1), 4));

        // The preview is stored under the name passed here, "preview_" plus the id, not under a
        // name taken from the URL.
        res = MGConnectionManager.connectDownloadPreview(
                "https://store.example/files/preview_book1.png", "preview_" + BOOK1, true, fm);
        assertEquals("000", res.code);
        assertArrayEquals(PNG, Arrays.copyOf(MGFileManager.loadStorage("tmp" + File.separator + "preview_" + BOOK1), 4));
    }

    @Test
    public void viewCountsAreAccepted() {
        // A final holder that the anonymous listener can set and the await condition can read.
        final AtomicReference<String> code = new AtomicReference<>();
        // The JSON maps one content id to a view count of 2.
        app().getTaskManager().doCountView("{\"SMPL_MAGA000000000001_01\":\"2\"}", new MGTaskManager.CountViewListener() {
            @Override
            public void OnCountView(String c, MGConnectionManager.MGResponse response) {
                code.set(c);
            }
        });
        // await gives up after about 30 seconds without failing, so a missing reply shows up as a
        // null code in the assertion below.
        StoreBackend.await(() -> code.get() != null);
        assertEquals("000", code.get());
    }

    /** A task manager built on an Activity, as its constructor allows, sends view counts too. */
    @Test
    public void viewCountsAreAcceptedByATaskManagerOfAnActivity() {
        // A created plain Activity serves as the task manager's context instead of the
        // Application.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        final AtomicReference<String> code = new AtomicReference<>();
        new MGTaskManager(activity, app().getDeviceId_2(), app().getOldDeviceId()).doCountView(
                "{\"SMPL_MAGA000000000001_01\":\"2\"}", new MGTaskManager.CountViewListener() {
            @Override
            public void OnCountView(String c, MGConnectionManager.MGResponse response) {
                code.set(c);
            }
        });
        StoreBackend.await(() -> code.get() != null);
        assertEquals("000", code.get());
    }

    @Test
    public void replyCodesMapToStates() {
        assertEquals(MGConnectionManager.MGV_HTTP_RESPONSECODE_OK, MGConnectionManager.getResponseStateByCode("000"));
        assertEquals(MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE, MGConnectionManager.getResponseStateByCode("200"));
        assertEquals(MGConnectionManager.MGV_HTTP_RESPONSECODE_HTTPFAILED, MGConnectionManager.getResponseStateByCode(null));
        assertEquals(MGConnectionManager.MGV_HTTP_RESPONSECODE_SYSTEMERROR, MGConnectionManager.getResponseStateByCode("999"));
        assertEquals(MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT, MGConnectionManager.getResponseStateByCode("110"));
    }
}
