/*
 * Checks that the delete-all screen starts the delete-all intent service, and that running that
 * service removes a book's folder from the writable storage and closes the screen. The test makes
 * a book folder holding a license file, opens ContentsFileDeleteAllActivity, takes the
 * started-service intent naming the service class, and runs the service with it directly. It then
 * advances the main looper before checking both effects.
 */
package com.selletor.ebook.reader.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.preference.ContentsFileDeleteAllActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ContentsFileDeleteAllIntentServiceTest {
    @Test
    public void deleteAllRemovesContentFoldersAndClosesTheProgressScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File storage = new File(MGFileManager.getCurrentWritableStoragePathList()[0]);
        File content = new File(storage, "SMPL_BOOK000000000001_01");
        File license = new File(content, "license");
        // the storage folder is fixed for the sandbox: an earlier test may have left this book in it
        assertTrue((content.isDirectory() || content.mkdirs()) && (license.exists() || license.createNewFile()));

        ContentsFileDeleteAllActivity activity = Robolectric.buildActivity(ContentsFileDeleteAllActivity.class).setup().get();
        Intent service;
        // Started-service intents are drained until one names the delete service; intents without
        // a component are skipped.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service.getComponent() == null
                || !ContentsFileDeleteAllIntentService.class.getName().equals(service.getComponent().getClassName()));
        // create then handleIntent runs the service on the test thread with the very intent the
        // activity sent.
        Robolectric.buildIntentService(ContentsFileDeleteAllIntentService.class, service).create().handleIntent();
        // One second on the main looper lets delayed main-thread posts run before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(content.exists());
        assertTrue(activity.isFinishing());
    }
}
