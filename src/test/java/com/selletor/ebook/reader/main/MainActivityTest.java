/*
 * Starts MainActivity from the package's launcher intent and checks its tab area. The splash must
 * give way to the shelf tab after three seconds of looper time. The bottom radio group must switch
 * which tab Activity is shown. A first back press must show a guard toast, and a second must
 * finish the activity. shownTab finds the visible tab by matching each tab Activity's decor view
 * against the children of the tab area. The @After hook waits for the app's own sign-in, list
 * update and syncs to end.
 */
package com.selletor.ebook.reader.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.selletor.ebook.reader.HelpActivity;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.bookshelf.ShelfActivity;
import com.selletor.ebook.reader.browsefile.FolderActivity;
import com.selletor.ebook.reader.common.StoreBackend;
import com.selletor.ebook.reader.preference.SettingActivity;
import com.selletor.ebook.reader.productlist.ProductListActivity;
import com.selletor.ebook.reader.store.StoreActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Starting from the launcher intent gives the activity the same intent it gets when opened
        // from the home screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
        return controller.setup().get();
    }

    /** With an account stored by an earlier test, the start runs the list update; it must not run on into the next tests. */
    @After
    public void awaitIdle() {
        StoreBackend.awaitIdle((PBApplication) RuntimeEnvironment.getApplication());
    }

    /** The tab Activity whose window is shown in the tab area. */
    private static Activity shownTab(MainActivity main) {
        // Tab Activities are kept in the LocalActivityManager under the string form of their tab's
        // view id; a tab counts as shown only if its decor view is a child of the area and is
        // visible.
        FrameLayout area = main.findViewById(R.id.main_tabarea);
        for (int i = 0; i < area.getChildCount(); i++) {
            View child = area.getChildAt(i);
            for (int id : new int[] {R.id.main_shelf, R.id.main_magazine, R.id.main_store, R.id.main_setting, R.id.main_help,
                    R.id.main_store_top, R.id.main_product_list, R.id.main_folder}) {
                Activity tab = main.getLocalActivityManager().getActivity(String.valueOf(id));
                if (tab != null && tab.getWindow().getDecorView() == child && child.getVisibility() == View.VISIBLE) {
                    return tab;
                }
            }
        }
        // Null when no tab window is visible, so the instanceof checks in the tests fail.
        return null;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startShowsSplashThenShelfTab() {
        MainActivity activity = start();
        View splash = activity.findViewById(R.id.top_splash_view);
        assertEquals(View.VISIBLE, splash.getVisibility());

        // Three seconds of looper time are enough here for the splash to hide and the shelf tab to
        // show.
        idle(3000);

        assertTrue(splash.getVisibility() != View.VISIBLE);
        assertTrue(shownTab(activity) instanceof ShelfActivity);
    }

    @Test
    public void tabsSwitchAndBackTwiceExits() {
        MainActivity activity = start();
        idle(3000);
        RadioGroup tabs = activity.findViewById(R.id.main_bottom_radiogroup);

        tabs.check(R.id.main_help);
        // Each tab switch gets 500 ms of looper time to be carried out.
        idle(500);
        assertTrue(shownTab(activity) instanceof HelpActivity);
        tabs.check(R.id.main_setting);
        idle(500);
        assertTrue(shownTab(activity) instanceof SettingActivity);
        tabs.check(R.id.main_shelf);
        idle(500);
        assertTrue(shownTab(activity) instanceof ShelfActivity);

        // No looper time passes between the two presses, so the second press comes while the guard
        // from the first is still active.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.backkey_guard_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeTopProductListAndFileBrowserAreTabs() {
        MainActivity activity = start();
        idle(3000);
        RadioGroup tabs = activity.findViewById(R.id.main_bottom_radiogroup);

        // The store top, product list and folder tabs are checked in turn, each by the Activity
        // class shown.
        tabs.check(R.id.main_store_top);
        idle(500);
        assertTrue(shownTab(activity) instanceof StoreActivity);
        tabs.check(R.id.main_product_list);
        idle(500);
        assertTrue(shownTab(activity) instanceof ProductListActivity);
        tabs.check(R.id.main_folder);
        idle(500);
        assertTrue(shownTab(activity) instanceof FolderActivity);
    }
}
