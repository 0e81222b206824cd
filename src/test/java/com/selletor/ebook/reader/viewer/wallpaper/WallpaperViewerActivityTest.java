/*
 * Checks that the wallpaper viewer, opened on one content id, stays open and puts one cell in its
 * grid for each encrypted large page file under that id's folder. The content record and the two
 * files are made with the magazine viewer test's static helpers, and tearDown removes the record.
 */
package com.selletor.ebook.reader.viewer.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.viewer.ViewerStarter;
import com.selletor.ebook.reader.viewer.magazine.MGViewerActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperViewerActivityTest {
    private static final String CID = "SMPL_WALL000000000001_01";

    @After
    public void tearDown() {
        // The id is fixed, so a record left here would carry over into any later test that
        // registers the same id.
        MGContentsManager.removeContentID(CID);
    }

    /** The wallpapers are counted from the content's encrypted page files. */
    @Test
    public void countsTheWallpapersOfTheContent() throws Exception {
        MGViewerActivityTest.addContent(CID, CID, 2);
        // Two files numbered 001 and 002 give the count of 2 asserted below. Both sit in a folder
        // named after the id.
        MGViewerActivityTest.writeFile(CID + "/" + CID + "_001_large.enc");
        MGViewerActivityTest.writeFile(CID + "/" + CID + "_002_large.enc");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperViewerActivity.class)
                .putExtra(ViewerStarter.INTENT_CONTENT_ID, CID);
        WallpaperViewerActivity act = Robolectric.buildActivity(WallpaperViewerActivity.class, intent).setup().get();
        // Runs the work still queued on the main looper, so anything the activity posts after
        // setup has run before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(act.isFinishing());
        assertEquals(2, ((GridView) act.findViewById(R.id.wallpaper_view_list)).getAdapter().getCount());
    }
}
