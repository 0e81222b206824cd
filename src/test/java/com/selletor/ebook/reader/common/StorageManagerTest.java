/*
 * Sends an unmount broadcast for external storage and checks that StorageManager answers with two
 * broadcasts: the download-target list changed, and the storage update succeeded.
 */
package com.selletor.ebook.reader.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {
    @Test
    public void unmountUpdatesTheStorageAndBroadcastsTheResult() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        // Runs the main looper so the receiver handles the unmount and sends its own broadcasts.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> actions = new ArrayList<String>();
        // getBroadcastIntents records every intent sent, the test's own unmount included, so the
        // checks only ask whether the two actions appear among them.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        assertTrue(actions.contains(StorageManager.ACTION_DOWNLOAD_TARGET_ITEM_LIST_CHANGED));
        assertTrue(actions.contains(StorageManager.ACTION_STORAGE_UPDATE_RESULT_OK));
    }
}
