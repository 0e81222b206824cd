package com.selletor.ebook.reader.bookshelf;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.selletor.ebook.reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShelfActivityTest {
    private ShelfActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void gridAndListViewSwitch() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shelf_grid_view).getVisibility());
        activity.findViewById(R.id.shelf_toolbar_btn_listview).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shelf_list_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.shelf_grid_view).getVisibility());
    }
}
