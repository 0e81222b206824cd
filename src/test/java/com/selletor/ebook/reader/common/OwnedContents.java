package com.selletor.ebook.reader.common;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.bookshelf.ShelfUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

/**
 * Test-side only: fetches the given contents from the store replacement's list, marks them as
 * owned (the billing stand-in answers unpaid; only tests set paid) and puts them on the main shelf
 * as a purchase would.
 */
public final class OwnedContents {
    private OwnedContents() {
    }

    public static PBApplication own(String... cids) {
        final PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        final AtomicReference<Integer> state = new AtomicReference<>();
        // the item cache is static: an earlier test's items would keep this app's list empty
        MGContentsManager.mOnlineContentsItemCache.clear();
        app.getContentsManager().start();
        app.getContentsManager().requestContentsListByCid(Arrays.asList(cids),
                new MGTaskManager.GetContentsListConnectionListener() {
                    @Override
                    public void OnGetContentsListConnection(int ret, byte[] body, String code) {
                        state.set(ret);
                    }
                }, false, true);
        StoreBackend.await(() -> state.get() != null);
        // the list's memoised values, taken before these items came, are refreshed as an update's end does
        MGContentsManager.mOnlineContentsItemCacheValuesCache = null;
        for (String cid : cids) {
            MGContentsManager.getContentsListItemByContentID(cid).setPurchased(true);
        }
        ShelfUtils.addToMainBookshelf(Arrays.asList(cids), app.getDatabaseManager());
        return app;
    }
}
