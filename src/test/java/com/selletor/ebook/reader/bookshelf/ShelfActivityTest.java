package com.selletor.ebook.reader.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selletor.ebook.reader.R;
import com.talbeza.android.ibunko.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShelfActivityTest {
    private ShelfActivity activity;

    @Before
    public void start() {
        // the shelf singletons and the settings outlive the Application of the previous test
        ReflectionHelpers.setStaticField(BookshelfDB.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MagazineDB.class, "mInstance", null);
        Config.getInstance().PInt("CurrentShelfId", 0);
        activity = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void leaveEditMode() {
        // the shelf list counts as editing; edit mode is static and would refuse later shelf syncs
        ShelfState.setIsEditMode(false);
    }

    @Test
    public void gridAndListViewSwitch() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shelf_grid_view).getVisibility());
        activity.findViewById(R.id.shelf_toolbar_btn_listview).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shelf_list_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.shelf_grid_view).getVisibility());
    }

    @Test
    public void switchShelfFromTheShelfList() {
        shadowOf(activity).clickMenuItem(R.id.shelf_change);
        ListView list = (ListView) activity.findViewById(R.id.shelf_listview);
        // the rows after the headers are the user's shelves; the preset "My shelf" is the first
        int row = list.getHeaderViewsCount();
        list.performItemClick(null, row, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("My shelf", ((TextView) activity.findViewById(R.id.shelfname_text)).getText().toString());
        assertEquals(1, ShelfUtils.getCurrentShelfId());
    }

    /** The sort order chosen from the Sort menu is the one checked when the menu is opened again. */
    @Test
    public void chosenSortOrderStaysChecked() {
        // rows: last opened, purchase date, series
        chooseSortRowAndCheckItStaysChecked(activity, 2);
    }

    /** Chooses row n of a shelf's Sort menu, opens the menu again and checks that row n, not the first, is checked. */
    static void chooseSortRowAndCheckItStaysChecked(Activity shelf, int n) {
        shadowOf(shelf).clickMenuItem(R.id.shelf_sort);
        ShadowLooper.idleMainLooper();
        ListView menu = (ListView) shelf.findViewById(R.id.shelf_menu_list);
        shadowOf(menu).performItemClick(n);
        ShadowLooper.idleMainLooper();
        shadowOf(shelf).clickMenuItem(R.id.shelf_sort);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, menu.getChildAt(0).findViewById(R.id.shelf_func_check).getVisibility());
        assertEquals(View.VISIBLE, menu.getChildAt(n).findViewById(R.id.shelf_func_check).getVisibility());
    }
}
