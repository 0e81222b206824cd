package com.selletor.ebook.reader.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.selletor.ebook.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The wallpaper list: a grid of thumbnails and a preview of one. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {
    @Test
    public void gridAndPreview() {
        WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.wallpaper_view_list);
        assertEquals(3, grid.getAdapter().getCount());

        shadowOf(grid).performItemClick(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wallpaper_view_wallpaper_view_layout).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.wallpaper_view_wallpaper_view_image)).getDrawable());

        // Setting it is left out: Robolectric 4.18.1's WallpaperManager shadow needs a class that
        // SDK 35 lacks (android.app.wallpaper.WallpaperDescription), so WallpaperManager cannot
        // load in this sandbox.
    }
}
