/*
 * Builds the contents detail screen through StoreViewBuilder for a given content id, with a set of
 * owned contents, and checks what it shows. detail waits for the backend to go idle, clears the
 * static builder list, sets the owned ids and builds the view with an activity that is created but
 * has no lifecycle run. Then it runs the main looper once so the view can fill itself. Tests check
 * the title and author, and that the author button opens a list of that author's books.
 */
package com.selletor.ebook.reader.store;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.OwnedContents;
import com.selletor.ebook.reader.common.StoreBackend;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The contents detail screen, built the way MainActivity builds it (without getInstance first). */
@RunWith(RobolectricTestRunner.class)
public class ContentsDetailViewTest {
    /**
     * cid is the content shown; owned lists the content ids the account owns.
     */
    private static StoreScreenBaseView detail(String cid, String... owned) {
        // the app's own sign-in and owned-contents sync would reset what the test owns
        StoreBackend.awaitIdle((PBApplication) RuntimeEnvironment.getApplication());
        // The static builder list is emptied before each build, so views built by an earlier test
        // do not stay in it.
        ReflectionHelpers.<ArrayList<?>>getStaticField(StoreViewBuilder.class, "mViewBuilderList").clear();
        PBApplication app = OwnedContents.own(owned);
        // Created without setup, so none of the activity's lifecycle runs.
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).get();
        // The builder gets every app manager it uses from the application returned after the owned
        // contents were set.
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(activity,
                app.getDownloadManager(), app.getFileManager(), app.getDatabaseManager(),
                app.getContentsManager(), app.getDownloadServiceManager(), app.getTaskManager(),
                app.getNetworkConnection(), app.getSyncManager());
        info.setContentsId(cid);
        StoreScreenBaseView view = StoreViewBuilder.buildStoreView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, info);
        // Runs work the build posted to the main looper before the view is read.
        ShadowLooper.idleMainLooper();
        return view;
    }

    @After
    public void awaitIdle() {
        StoreBackend.awaitIdle((PBApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void detailOfAListedBook() {
        StoreScreenBaseView view = detail("SMPL_BOOK000000000002_01", "SMPL_BOOK000000000002_01");
        assertEquals("Sample Book 2", ((TextView) view.findViewById(R.id.contents_detail_title)).getText().toString());
        assertEquals("Sample Author", ((TextView) view.findViewById(R.id.detail_author)).getText().toString());
    }

    /** The detail's "all of the author" button opens the author list with the author's books. */
    @Test
    public void authorListFromTheDetail() {
        // Both books are owned, so the author list should hold two entries.
        StoreScreenBaseView view = detail("SMPL_BOOK000000000002_01", "SMPL_BOOK000000000001_01", "SMPL_BOOK000000000002_01");
        view.findViewById(R.id.detail_all_author_btn).performClick();
        final ListView list = (ListView) view.findViewById(R.id.series_author_list_view);
        // The list's adapter is set asynchronously, so the wait covers both its presence and its
        // count of two.
        StoreBackend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The list's container must be visible, not only the list filled.
        assertEquals(View.VISIBLE, ((View) list.getParent()).getVisibility());
        assertEquals("Sample Author", ((TextView) view.findViewById(R.id.list_index_text)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
    }
}
