package com.selletor.ebook.reader.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.bookshelf.MagazineDB;
import com.selletor.ebook.reader.common.StoreBackend;
import com.selletor.ebook.reader.sync.SyncConfig.SyncType;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    private PBApplication app;

    @Before
    public void signIn() {
        app = (PBApplication) RuntimeEnvironment.getApplication();
        // the syncs that the app starts by itself would run beside the one of the test
        assertTrue(StoreBackend.signInAndSync(app));
    }

    @After
    public void awaitIdle() {
        // the shelf sync chains the magazine set, which would run on into the next tests
        StoreBackend.awaitIdle(app);
    }

    private SyncNotifyData sync(final SyncType type) {
        final AtomicReference<SyncNotifyData> end = new AtomicReference<>();
        app.getSyncManager().addObserver((o, data) -> {
            SyncNotifyData d = (SyncNotifyData) data;
            if (d.mState == SyncNotifyData.State.SYNC_END && d.mResult != SyncNotifyData.Result.RESULT_NG_ALREDY_STATED) {
                end.set(d);
            }
        }, type);
        app.getSyncManager().requestStartSync(type, true);
        StoreBackend.await(() -> end.get() != null);
        return end.get();
    }

    @Test
    public void shelfAndBookmarksArePushedAndPulled() {
        // no difference between the pushed and the pulled data is a success too
        assertTrue(EnumSet.of(SyncNotifyData.Result.RESULT_OK, SyncNotifyData.Result.RESULT_OK_NOUPDATE)
                .contains(sync(SyncType.CONTENT).mResult));
        // the timestamps come from the server's replies
        assertNotNull(app.getDatabaseManager().getAppData("BOOK_SHELF_LAST_SYNC_DATE"));
        assertNotNull(app.getDatabaseManager().getAppData("CONTENTS_INFO_LAST_SYNC_DATE"));
    }

    @Test
    public void magazineSetFillsTheMagazineShelf() {
        assertEquals(SyncNotifyData.Result.RESULT_OK, sync(SyncType.MAGAZINE_SHELF).mResult);
        assertEquals("Sample Magazine 1", MagazineDB.getTitle("SMPL_MAGA000000000001_01"));
    }

    @Test
    public void ownedContentsSyncFindsNothingOwned() {
        // the replacement answers unpaid: no purchase flag changes
        assertEquals(SyncNotifyData.Result.RESULT_OK_NOUPDATE, sync(SyncType.CONTENTSLIST_USER_DEPEND).mResult);
    }
}
