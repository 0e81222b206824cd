/*
 * Checks the account manager against the test store backend: signing in stores an account and
 * fetches the static URLs, authenticating again with a different password reports an error code
 * and starts the account screen on a mismatch scene, and a task manager built on an Activity
 * fetches the static URLs as well. Each test polls for its asynchronous result with
 * StoreBackend.await, and after a sign-in it waits for the syncs the app starts to finish.
 */
package com.selletor.ebook.reader.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.preference.AccountAuthActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        // The static URLs arrive after the sign-in itself, so the test polls until they are set.
        StoreBackend.await(() -> accmgr.getStaticUrl() != null);
        assertTrue(accmgr.getStaticUrl().mTerm_of_service_url.startsWith("https://store.example/static/"));
    }

    /** A later sign-in to a known account with another password is refused, and the account screen opens on the mismatch. */
    @Test
    public void wrongPasswordOpensTheMismatchScreen() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        MGAccountManager accmgr = app.getAccountManager();
        assertTrue(StoreBackend.signIn(accmgr));
        StoreBackend.awaitIdle(app);
        // Set by the auth callback; while it is null, no answer has arrived yet.
        final AtomicReference<Integer> response = new AtomicReference<>();
        accmgr.auth("reader@store.example", "wrong", new MGAccountManager.AccountManagerAuthListener() {
            @Override
            public boolean showErrorDialog(int responseCode, String str) {
                return false;
            }

            @Override
            public void OnAuth(boolean result, int res, String str) {
                response.set(res);
            }
        }, "1", 1);
        StoreBackend.await(() -> response.get() != null);
        assertEquals(Integer.valueOf(-103), response.get());
        // The screen is started from the application, so it is read from the application's shadow,
        // not from an activity's.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountAuthActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("com-access-password_mismatch", screen.getStringExtra("intentextra_start_scene"));
    }

    /** A task manager built on an Activity, as its constructor allows, fetches the static URLs too. */
    @Test
    public void staticUrlsAreFetchedByATaskManagerOfAnActivity() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // The activity is only created, which is enough to build the task manager on it.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        final AtomicReference<String> code = new AtomicReference<>();
        new MGTaskManager(activity, app.getDeviceId_2(), app.getOldDeviceId()).doGetStaticUrlListener("1", "TSBA01A",
                new MGTaskManager.GetStaticUrlListener() {
            @Override
            public void OnStaticUrl(String c, String json) {
                code.set(c);
            }
        });
        StoreBackend.await(() -> code.get() != null);
        assertEquals("000", code.get());
        // The fetched URLs also end up in the app's account manager, where the assertion reads
        // them.
        assertTrue(app.getAccountManager().getStaticUrl().mTerm_of_service_url.startsWith("https://store.example/static/"));
    }
}
