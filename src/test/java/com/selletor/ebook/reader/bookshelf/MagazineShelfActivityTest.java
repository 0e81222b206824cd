package com.selletor.ebook.reader.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.StoreBackend;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The magazine shelf asks for a membership before a magazine opens, and keeps its sort order. */
@RunWith(RobolectricTestRunner.class)
public class MagazineShelfActivityTest {
    @After
    public void awaitIdle() {
        StoreBackend.awaitIdle((PBApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void noMembershipLeadsToTheMagazineStore() {
        // the shelf singletons outlive the Application of the previous test in this sandbox
        ReflectionHelpers.setStaticField(BookshelfDB.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MagazineDB.class, "mInstance", null);
        // the app's own sign-in and magazine sync would store the shelves over the ones set here
        StoreBackend.awaitIdle((PBApplication) RuntimeEnvironment.getApplication());
        // no membership, whatever an earlier test's magazine sync stored
        ArrayList<Magazineshelf> shelves = MagazineDB.getInstance().getMagazineshelfList();
        for (Magazineshelf shelf : shelves) {
            shelf.setPermission(false);
        }
        MagazineDB.getInstance().storeBookshelfList(shelves, false);
        MagazineShelfActivity activity = Robolectric.buildActivity(MagazineShelfActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.magazine_grid_view).getVisibility());

        assertFalse(activity.checkPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_notify_no_menbership),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://store.example/magazine/", browser.getDataString());
    }

    /** The sort order chosen from the Sort menu is the one checked when the menu is opened again. */
    @Test
    public void chosenSortOrderStaysChecked() {
        MagazineShelfActivity activity = Robolectric.buildActivity(MagazineShelfActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // rows: last opened, series
        ShelfActivityTest.chooseSortRowAndCheckItStaysChecked(activity, 1);
    }
}
