/*
 * Shows the wallpapers bundled in the app's assets in a WallpaperView. Two string-array resources
 * list asset paths, one for full images and one for thumbnails. The interface opens the entry at
 * the position the view requests. Key events reach the view before the default handling.
 */
package com.selletor.ebook.reader.wallpaper;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;

import java.io.IOException;
import java.io.InputStream;

public class WallpaperActivity extends CustomActivity {
    
    private WallpaperView mWallpaperView;
    private String[] mWallpaperFileList;
    private String[] mThumbnailList;
    
    private final WallpaperView.WallpaperViewInterface mWallpaperViewInterface = new WallpaperView.WallpaperViewInterface() {
        @Override
        public InputStream getWallpaperInputStreamAt(int pos) {
            InputStream wallpaperIS = null;
            AssetManager assets = getAssets();
            try {
                // A new asset stream is opened on each call and handed to the caller. On an
                // IOException the trace is printed and null is returned.
                wallpaperIS = assets.open(mWallpaperFileList[pos]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return wallpaperIS;
        }
        
        @Override
        public InputStream getThumbnailInputStreamAt(int pos) {
            InputStream wallpaperIS = null;
            AssetManager assets = getAssets();
            try {
                // The same position that indexes the full-image list indexes the thumbnail list
                // here.
                wallpaperIS = assets.open(mThumbnailList[pos]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return wallpaperIS;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_activity);
        
        mWallpaperView = (WallpaperView)findViewById(R.id.wallpaper_activity_view);
        mWallpaperFileList = getResources().getStringArray(R.array.wallpapers);
        mThumbnailList = getResources().getStringArray(R.array.wallpapers_thumb);
        
        mWallpaperView.setWallpaperViewInterface(mWallpaperViewInterface);
        // The count is the length of the full-image list. Positions below it also index
        // mThumbnailList, so both arrays need the same length and order.
        mWallpaperView.setWallpaperCount(mWallpaperFileList.length);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the view does not consume go to the default activity handling.
        if(mWallpaperView.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
}
