/*
 * Checks that the download target list marks the current target and that choosing a row stores it
 * and closes the screen.
 */
package com.selletor.ebook.reader.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selletor.ebook.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingDownloadTargetActivityTest {
    @Test
    public void currentTargetIsCheckedAndChoosingItCloses() {
        SettingDownloadTargetActivity activity =
                Robolectric.buildActivity(SettingDownloadTargetActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.setting_download_target_item);
        // Row 0 is the SD card entry; its checkmark is visible because it is the current target on
        // a fresh install.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(activity.getString(R.string.setting_download_target_sdcard),
                ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.setting_checkmark_img).getVisibility());

        // Choosing the already current target still closes the screen.
        list.performItemClick(row, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // The stored target stays at the initial storage value from the resources.
        assertEquals(activity.getResources().getInteger(R.integer.contents_storage_initial),
                PublisPreferenceManager.getInstance().getPreferenceValue(R.string.setting_key_download_target));
    }
}
