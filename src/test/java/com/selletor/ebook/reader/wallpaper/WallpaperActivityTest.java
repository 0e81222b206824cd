/*
 * Opens the wallpaper list activity under Robolectric and checks three things: its grid, the
 * preview shown for a tapped cell, and the toast from the set-wallpaper button. The test feeds in
 * no content, so the three cells come from what the activity lists on its own.
 */
package com.selletor.ebook.reader.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.selletor.ebook.reader.HostWallpaperManager;
import com.selletor.ebook.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The wallpaper list: a grid of thumbnails and a preview of one. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {
    @Test
    public void gridAndPreview() {
        WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.wallpaper_view_list);
        assertEquals(3, grid.getAdapter().getCount());

        // Clicks the second cell, at position 1. The preview layout must then be visible and its
        // image must hold a drawable.
        shadowOf(grid).performItemClick(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wallpaper_view_wallpaper_view_layout).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.wallpaper_view_wallpaper_view_image)).getDrawable());
    }

    @Test
    public void setsTheWallpaper() {
        // Background tasks then run at once on the thread that starts them, so the work started by
        // the button finishes inside performClick.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        shadowOf((GridView) activity.findViewById(R.id.wallpaper_view_list)).performItemClick(1);
        activity.findViewById(R.id.wallpaper_view_wallpaper_view_button).performClick();
        // Delivers whatever the task posted back to the main thread, such as the toast, before the
        // asserts read it.
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.wallpaper_setting_done_success), ShadowToast.getTextOfLatestToast());
        // Only checks that the host wallpaper manager now reports a wallpaper. The test does not
        // compare images.
        assertNotNull(HostWallpaperManager.wallpaper());
    }
}
