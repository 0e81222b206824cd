/*
 * Checks the product list against a signed-in, synced store. The contents manager is started and
 * the account signed in and synced before the activity is built, then the test waits until the
 * list has rows. A tap on the header row opens nothing, a tap on a product row opens its detail,
 * and back closes the detail and shows the list again. After each test the backend is awaited idle
 * so its work does not run into the next one.
 */
package com.selletor.ebook.reader.productlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.StoreBackend;
import com.selletor.ebook.reader.store.ContentsDetailView;
import com.selletor.ebook.reader.store.StoreListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The product list: a tapped product row opens that item's detail over the list. */
@RunWith(RobolectricTestRunner.class)
public class ProductListActivityTest {

    @After
    public void awaitIdle() {
        StoreBackend.awaitIdle((PBApplication) RuntimeEnvironment.getApplication());
    }

    /** A tap on row n of the list, as the list reports a touch. */
    private static void tapRow(StoreListView list, int n) {
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible position; with the list at the top, row 2 is child 2.
        list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
        ShadowLooper.idleMainLooper();
    }

    private static ContentsDetailView detail(View view) {
        // Only a shown detail counts, so a detail hidden by back is not returned.
        if (view instanceof ContentsDetailView && view.isShown()) {
            return (ContentsDetailView) view;
        }
        // Depth first; the loop stops at once for a view that is not a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ContentsDetailView found = detail(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Rows: the index header "S", then Sample Book 1, Sample Book 2, ... A header opens nothing; back closes the detail. */
    @Test
    public void productRowOpensItsDetailAndBackReturnsToTheList() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // The contents manager is started before sign-in and sync.
        app.getContentsManager().start(); // as MainActivity does
        assertTrue(StoreBackend.signInAndSync(app));
        ActivityController<ProductListActivity> controller = Robolectric.buildActivity(ProductListActivity.class).setup();
        final ProductListActivity activity = controller.get();
        final View root = activity.getWindow().getDecorView();
        final StoreListView list = (StoreListView) activity.findViewById(R.id.product_list_list_view);
        // More than two children means rows 0 to 2 exist before any tap.
        StoreBackend.await(() -> list.getChildCount() > 2);

        tapRow(list, 0);
        assertNull(detail(root));

        tapRow(list, 2);
        // The detail is added after the tap, so its appearance is polled.
        StoreBackend.await(() -> detail(root) != null);
        ContentsDetailView detail = detail(root);
        assertNotNull(detail);
        assertEquals("Sample Book 2", ((TextView) detail.findViewById(R.id.contents_detail_title)).getText().toString());

        // Back goes to the activity as a key-down event; the main looper then applies it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertNull(detail(root));
        assertTrue(list.isShown());
        // The activity is taken through its whole lifecycle so that nothing it started keeps
        // running after the test.
        controller.pause().stop().destroy(); // its cover loader thread ends with it
    }
}
