package com.selletor.ebook.reader;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The host's part: Robolectric 4.18.1's own WallpaperManager shadow uses
 * android.app.wallpaper.WallpaperDescription, which SDK 35 lacks, so WallpaperManager cannot load
 * with it. This shadow (registered in robolectric.properties) takes its place, with only what the
 * app's set path calls, and keeps the set bitmap as a device keeps its wallpaper.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager {
    private static Bitmap wallpaper;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        // A copy: the caller may recycle its bitmap once it is set.
        wallpaper = bitmap.copy(bitmap.getConfig(), false);
    }

    /** The wallpaper the device now holds, or null. */
    public static Bitmap wallpaper() {
        return wallpaper;
    }

    @Resetter
    public static void reset() {
        wallpaper = null;
    }
}
