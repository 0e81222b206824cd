/*
 * Checks the application's start-up as Robolectric creates it. Every manager getter must return an
 * object, MGDownloadService must have been started with the expected action, and the bookshelf
 * list must not be empty once BookshelfDB has been reached.
 */
package com.selletor.ebook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selletor.ebook.reader.bookshelf.BookshelfDB;
import com.selletor.ebook.reader.common.MGDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PBApplicationTest {
    @Test
    public void bootstrapBuildsManagersStartsDownloadServiceAndSetsUpShelves() {
        // The application is already past its start-up here, so the getters below read its
        // finished state.
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getDatabaseManager());
        assertNotNull(app.getFileManager());
        assertNotNull(app.getDownloadServiceManager());
        assertNotNull(app.getContentsManager());
        assertNotNull(app.getNetworkConnection());
        assertNotNull(app.getDownloadManager());
        assertNotNull(app.getAccountManager());
        assertNotNull(app.getTaskManager());
        assertNotNull(app.getBillingManager());
        assertNotNull(app.getSyncManager());

        Intent service;
        // Started services are taken off the shadow's list in order, and other services may come
        // first, so this loop skips intents that have no component or name another class. If no
        // match is found, getNextStartedService returns null and the test fails on a
        // NullPointerException.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service.getComponent() == null
                || !MGDownloadService.class.getName().equals(service.getComponent().getClassName()));
        assertEquals("MGDownloadServiceREMOVE_UNNECESSARY_NOTIFICATION", service.getAction());

        // Called only for its effect: the assertion below expects shelves to exist after this
        // call.
        BookshelfDB.getInstance();
        assertFalse(app.getDatabaseManager().getBookshelfList().isEmpty());
    }
}
