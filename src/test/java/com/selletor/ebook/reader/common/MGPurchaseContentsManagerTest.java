package com.selletor.ebook.reader.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.common.ContentsListStatus.ContentsStatus;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MGPurchaseContentsManagerTest {
    /** With CONFIG_SKIP_RETRIEVING_ALL_ONLINE_CONTENTS the store list is filled by content id. */
    @Test
    public void contentsListByIdFillsDatabaseAndCache() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        final AtomicReference<Integer> state = new AtomicReference<>();
        app.getContentsManager().start(); // as MainActivity does
        app.getContentsManager().requestContentsListByCid(
                Arrays.asList("SMPL_BOOK000000000002_01", "SMPL_MAGA000000000001_01"),
                new MGTaskManager.GetContentsListConnectionListener() {
                    @Override
                    public void OnGetContentsListConnection(int ret, byte[] body, String code) {
                        state.set(ret);
                    }
                }, false, true);
        StoreBackend.await(() -> state.get() != null);

        assertEquals(Integer.valueOf(0), state.get());
        MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID("SMPL_BOOK000000000002_01");
        assertEquals("Sample Book 2", item.getTitle());
        assertFalse(item.isPurchased());
        assertEquals("Sample Magazine 1", MGContentsManager.getContentsListItemByContentID("SMPL_MAGA000000000001_01").getTitle());
        assertEquals("1", app.getDatabaseManager().getAppData("LIST_JSONVER"));
    }

    /** After sign-in the start's list update pages through contents/list.json into the database and the item cache. */
    @Test
    public void listUpdateFillsDatabaseAndCache() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        MGContentsManager.mOnlineContentsItemCache.clear(); // static: an earlier test's items would hide the update's
        app.getContentsManager().start(); // as MainActivity does
        assertTrue(StoreBackend.signInAndSync(app));
        assertEquals("Sample Magazine 2", MGContentsManager.getContentsListItemByContentID("SMPL_MAGA000000000002_01").getTitle());
        assertEquals("Sample Book 1", app.getDatabaseManager().getContentsListString("SMPL_BOOK000000000001_01", "NAME"));
    }

    /**
     * A downloaded magazine of the magazine set, which a list update does not replace, does not stop
     * the next update (ten minutes on, when the app allows one again) from filling the list.
     */
    @Test
    public void listUpdateWithADownloadedMagazineFillsTheList() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        MGContentsManager.mOnlineContentsItemCache.clear(); // static: an earlier test's items would hide the update's
        app.getContentsManager().start(); // as MainActivity does
        try {
            assertTrue(StoreBackend.signInAndSync(app)); // the magazine set puts the magazine in the list
            MGOnlineContentsListItem magazine = MGContentsManager.getContentsListItemByContentID("SMPL_MAGA000000000001_01");
            assertTrue(magazine.isMagazine());
            magazine.setCurrentStatus(ContentsStatus.PURCHASED_AND_DOWNLOADED); // as its download leaves it
            MGContentsManager.removeContentID("SMPL_BOOK000000000001_01"); // the update must bring it back

            ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES); // the app allows the next update again
            app.getNetworkConnection().requestStartUpdateContentsListBySplitOrder(); // as MainActivity's resume does
            StoreBackend.awaitIdle(app);

            assertEquals("Sample Book 1", MGContentsManager.getContentsListItemByContentID("SMPL_BOOK000000000001_01").getTitle());
        } finally {
            MGContentsManager.mOnlineContentsItemCache.clear(); // the downloaded magazine must not reach later tests
        }
    }

    @Test
    public void listWithoutAResolutionNarrowerThanTheScreenIsRejected() {
        MGPurchaseContentsManager cmgr = ((PBApplication) RuntimeEnvironment.getApplication()).getContentsManager();
        String cid = "SMPL_TEST000000000001_01";
        String list = "[{\"version\":\"1\",\"last_update\":\"1\",\"resolutions\":{\"R\":%d},\"contents\":[{"
                + "\"content_id\":\"" + cid + "\",\"latest_versions\":{\"epub\":{\"R\":100}},\"content_name\":\"T\","
                + "\"content_cover_url\":\"https://store.example/files/cover_book1.png\",\"content_price\":\"0\","
                + "\"content_currency\":\"JPY\"}]}]";
        // the screen is 320 pixels wide in portrait
        assertEquals(MGContentsManager.UpdateDbResult.RESULT_NG,
                cmgr.addContentsListAndDeleteDbIfNecessary(String.format(list, 320).getBytes(), null, false, 1));
        assertNull(MGContentsManager.getContentsListItemByContentID(cid));
        assertEquals(MGContentsManager.UpdateDbResult.RESULT_OK,
                cmgr.addContentsListAndDeleteDbIfNecessary(String.format(list, 240).getBytes(), null, false, 1));
        assertEquals("T", MGContentsManager.getContentsListItemByContentID(cid).getTitle());
    }
}
