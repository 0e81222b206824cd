package com.selletor.ebook.reader.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selletor.ebook.reader.PBApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MGAccountManagerTest {
    @Test
    public void signInStoresTheAccountAndFetchesStaticUrls() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        final MGAccountManager accmgr = app.getAccountManager();
        assertTrue(StoreBackend.signIn(accmgr));
        StoreBackend.awaitIdle(app); // the syncs the app starts on sign-in would run on into the next tests
        assertNotNull(accmgr.getAccount());
        StoreBackend.await(() -> accmgr.getStaticUrl() != null);
        assertTrue(accmgr.getStaticUrl().mTerm_of_service_url.startsWith("https://store.example/static/"));
    }
}
