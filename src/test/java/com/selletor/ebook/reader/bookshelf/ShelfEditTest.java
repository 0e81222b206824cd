/*
 * Drives the shelf edit list of the shelf activity: a shelf is created, renamed, dragged above
 * another by its move handle, checked and deleted, and a blank name is checked to be refused.
 * Setup clears the static shelf databases and the current shelf, then opens the edit list from the
 * menu. editShelf clicks a row, types a name into the edit field and presses a button, names reads
 * the shelf names back from the database, and touch sends a touch event at a view's centre in list
 * coordinates. Dragging needs real geometry, so idle lays out the window after every looper run.
 */
package com.selletor.ebook.reader.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.selletor.ebook.reader.R;
import com.talbeza.android.ibunko.Config;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

/** Shelf editing from the shelf menu: create, rename, reorder by the move handle, delete. */
@RunWith(RobolectricTestRunner.class)
public class ShelfEditTest {
    private ShelfActivity activity;
    /**
     * Reassigned after every edit, so that later row lookups use the list view the activity holds
     * at that point.
     */
    private DDListView list;

    @Before
    public void openShelfEditList() {
        // the shelf singletons and the settings outlive the Application of the previous test
        ReflectionHelpers.setStaticField(BookshelfDB.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MagazineDB.class, "mInstance", null);
        Config.getInstance().PInt("CurrentShelfId", 0);
        activity = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.shelf_edit);
        list = (DDListView) activity.findViewById(R.id.shelf_listview);
        idle();
    }

    @After
    public void leaveEditMode() {
        // edit mode is static: left on, it refuses the shelf syncs of the next tests
        ShelfState.setIsEditMode(false);
    }

    /**
     * Measures and lays out the whole window at a fixed 480 by 800 pixels, so that the rows have
     * sizes and positions for touch coordinates and child lookups.
     */
    private void idle() {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private void editShelf(int position, String name, int button) {
        // The child index is the list position minus the first visible position, since only
        // visible rows have children.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        ((EditText) activity.findViewById(R.id.shelf_edit_name)).setText(name);
        activity.findViewById(button).performClick();
        list = (DDListView) activity.findViewById(R.id.shelf_listview);
        idle();
    }

    private ArrayList<String> names() {
        ArrayList<String> names = new ArrayList<String>();
        for (Bookshelf shelf : BookshelfDB.getInstance().getBookshelfList()) {
            names.add(shelf.getName());
        }
        return names;
    }

    /**
     * The list receives coordinates relative to itself, so the target's position in the window is
     * taken minus the list's, plus half the target's size to hit its centre; for example, a list
     * at y 100 and a 60-pixel-high target at y 300 give y 230.
     */
    private void touch(int action, View at) {
        int[] listPos = new int[2];
        int[] atPos = new int[2];
        list.getLocationInWindow(listPos);
        at.getLocationInWindow(atPos);
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, atPos[0] - listPos[0] + at.getWidth() / 2f,
                atPos[1] - listPos[1] + at.getHeight() / 2f, 0);
        list.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void createRenameReorderAndDeleteShelves() {
        // The add row creates a shelf after the two existing ones, so the new name is at index 2.
        editShelf(BookshelfArray.ADD_MY_BOOKSHELF_INDEX, "Travel", R.id.shelf_edit_create);
        assertEquals("Travel", names().get(2));

        // the new shelf is the last row: rename it
        int travelRow = list.getHeaderViewsCount() + 1;
        editShelf(travelRow, "Trips", R.id.shelf_edit_done);
        assertEquals("Trips", names().get(2));

        // drag it by its handle above "My shelf"
        View row = list.getChildAt(travelRow - list.getFirstVisiblePosition());
        View target = list.getChildAt(travelRow - 1 - list.getFirstVisiblePosition());
        // Pressing on the move handle starts the drag; moving onto the row above and releasing
        // there drops the shelf at that row, so it moves to index 1.
        touch(MotionEvent.ACTION_DOWN, row.findViewById(R.id.shelf_move_image));
        touch(MotionEvent.ACTION_MOVE, target);
        touch(MotionEvent.ACTION_UP, target);
        idle();
        assertEquals("Trips", names().get(1));

        // check it, then delete it
        row = list.getChildAt(travelRow - 1 - list.getFirstVisiblePosition());
        row.findViewById(R.id.shelf_check_icon).performClick();
        idle();
        row = list.getChildAt(travelRow - 1 - list.getFirstVisiblePosition());
        row.findViewById(R.id.shelf_delete).performClick();
        idle();
        // Deleting the shelf leaves the two shelves there were before the test.
        assertEquals(2, names().size());
    }

    @Test
    public void blankShelfNameIsRefused() {
        // A name of spaces only is refused, so the shelf count stays at two.
        editShelf(BookshelfArray.ADD_MY_BOOKSHELF_INDEX, "   ", R.id.shelf_edit_create);
        assertEquals(2, names().size());
    }
}
