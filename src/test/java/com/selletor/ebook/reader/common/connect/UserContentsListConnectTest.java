/*
 * Checks that UserContentsListConnect recovers from an expired session. After a real sign-in, the
 * session cookie is cleared so the server answers with the session-timeout code. The connect must
 * then sign in again and still deliver the owned contents list with state 0.
 */
package com.selletor.ebook.reader.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.StoreBackend;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserContentsListConnectTest {
    @Test
    public void expiredSessionSignsInAgainAndGetsTheOwnedList() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        assertTrue(StoreBackend.signIn(app.getAccountManager()));
        // Waiting for idle first keeps the app's own sign-in syncs from sharing the session this
        // test breaks.
        StoreBackend.awaitIdle(app); // the syncs the app starts on sign-in would run beside this and on
        MGConnectionManager.setCookie(null); // the session is gone: the server answers 110

        final AtomicReference<String> reply = new AtomicReference<>();
        new UserContentsListConnect(app.getAccountManager(), app.getDeviceId_2()).getContentsListUserDependedData(
                new MGTaskManager.GetContentsListConnectionListener() {
                    @Override
                    public void OnGetContentsListConnection(int ret, byte[] body, String code) {
                        // The state and the body are joined into one string, so a single await
                        // covers both and one assertion checks them together.
                        reply.set(ret + " " + (body == null ? null : new String(body)));
                    }
                });
        StoreBackend.await(() -> reply.get() != null);
        // State 0 with an empty JSON array: the retry succeeded, and this account owns no
        // contents.
        assertEquals("0 []", reply.get());
    }
}
