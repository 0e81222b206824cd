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
        final MGAccountManager accmgr = ((PBApplication) RuntimeEnvironment.getApplication()).getAccountManager();
        assertTrue(StoreBackend.signIn(accmgr));
        assertNotNull(accmgr.getAccount());
        StoreBackend.await(() -> accmgr.getStaticUrl() != null);
        assertTrue(accmgr.getStaticUrl().mTerm_of_service_url.startsWith("https://store.example/static/"));
    }
}
