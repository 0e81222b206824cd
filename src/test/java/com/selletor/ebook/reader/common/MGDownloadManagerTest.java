/*
 * Drives MGDownloadManager against the store backend in three tests. An order check for an
 * unpurchased book must stop with the no-order state and write no licence. A magazine order check
 * cancelled before it runs must report only the cancellation. A daily jar for a content without a
 * download record must be extracted into the content's directory, and its temporary file must be
 * removed. Progress arrives through ConnectionNotifyListener, whose progress argument carries the
 * response state, and each test waits for it with StoreBackend.await.
 */
package com.selletor.ebook.reader.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selletor.ebook.reader.PBApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MGDownloadManagerTest {
    @Test
    public void downloadRequestStopsAtTheRefusedLicence() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        final String cid = "SMPL_BOOK000000000002_01";
        // a list refresh of the app's own sync after sign-in would cancel the unpurchased download
        assertTrue(StoreBackend.signInAndSync(app));
        final List<Integer> listed = new ArrayList<Integer>();
        // The contents manager is started before the list is requested by id, as in the other list
        // tests.
        app.getContentsManager().start();
        app.getContentsManager().requestContentsListByCid(Arrays.asList(cid),
                new MGTaskManager.GetContentsListConnectionListener() {
                    @Override
                    public void OnGetContentsListConnection(int ret, byte[] body, String code) {
                        listed.add(ret);
                    }
                }, false, true);
        StoreBackend.await(() -> !listed.isEmpty());
        // The book must be in the cached list before its order is checked.
        assertNotNull(MGContentsManager.getContentsListItemByContentID(cid));

        final List<Integer> notified = new ArrayList<Integer>();
        app.getDownloadManager().requestCheckOrder(cid, false, new MGTaskManager.ConnectionNotifyListener() {
            @Override
            public boolean OnConnectionNotify(int connectionType, int progress, String contentId) {
                notified.add(progress);
                return true;
            }
        }, false, false, false, false, null);
        // Returns once the first notification arrives; only that first one is checked.
        StoreBackend.await(() -> !notified.isEmpty());

        // The account has not bought the book, so the check ends with the no-order state.
        assertEquals(MGConnectionManager.MGV_HTTP_RESPONSECODE_NOORDER, (int) notified.get(0));
        // No licence file exists under the content's directory on the first writable storage path.
        assertFalse(new File(MGFileManager.getCurrentWritableStoragePathList()[0], cid + "/license").exists());
    }

    @Test
    public void magazineCheckOrderCancelledBeforeItsTurnIsReportedAndLeavesTheList() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        final String cid = "SMPL_MAGA000000000001_01";
        final List<Integer> notified = new ArrayList<Integer>();
        app.getDownloadManager().requestCheckOrder(cid, false, new MGTaskManager.ConnectionNotifyListener() {
            @Override
            public boolean OnConnectionNotify(int connectionType, int progress, String contentId) {
                notified.add(progress);
                return true;
            }
        }, false, false, false, false, "isMagazine");
        // Cancelled right after being queued, so the request is dropped before its turn instead of
        // being stopped mid-transfer.
        app.getDownloadManager().cancelDownload(cid);
        StoreBackend.await(() -> !notified.isEmpty());

        // At the moment the wait ends, the cancellation is the only state that has been reported.
        assertEquals(Arrays.asList(MGConnectionManager.MGV_HTTP_RESPONSECODE_CANCELLED), notified);
        // The cancelled request no longer counts as a running download.
        assertFalse(app.getDownloadManager().isDownloading());
    }

    @Test
    public void dailyJarOfContentWithoutDownloadRecordIsExtracted() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        final String cid = "SMPL_BOOK000000000009_01";
        // There is no download record for this content, which is the case under test.
        assertNull(app.getDatabaseManager().getDownloadListOne(cid));
        // the store replacement's sample EPUB is a zip archive, as a daily jar is
        app.getDownloadManager().downloadDailyJar(new MGContentsManager.MGLicense(cid, null,
                "https://store.example/files/", "1", 0, "sample_book.epub", 0, null, 0, null));
        // The archive's mimetype entry, moved into the content's directory, shows that the
        // extraction ran.
        final File moved = new File(MGFileManager.createFileToPath(cid + "/mimetype", false));
        final File temp = new File(MGFileManager.createFileToPath("tmp/daily", false));
        // Waits until both hold, because the extracted file can appear before the temporary
        // download is deleted.
        StoreBackend.await(() -> moved.exists() && !temp.exists());

        assertTrue(moved.exists());
        assertFalse(temp.exists());
    }
}
