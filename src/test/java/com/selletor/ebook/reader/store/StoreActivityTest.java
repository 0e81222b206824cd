/*
 * Drives the store activity under Robolectric through its top page, a tag list chosen on the
 * toolbar, a row's detail, an empty search and a web link. Each test builds a fresh StoreActivity
 * after StoreBackend.awaitIdle and calls it again in teardown, so background sign-in or sync work
 * does not reach into a test or the next one. The static find helper walks a view tree for the
 * first shown view of a type, and firstText uses it to read the first shown text. Background work
 * is awaited by polling a condition with StoreBackend.await, while main-thread posts are run with
 * ShadowLooper.idleMainLooper.
 */
package com.selletor.ebook.reader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.UriAction;
import com.selletor.ebook.reader.common.StoreBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The store screens: the top page, a list by tag from the toolbar, and the search screen. */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    /**
     * Rebuilt for each test in start; the teardown reads its application.
     */
    private StoreActivity activity;

    @Before
    public void start() {
        // the app's own sign-in and syncs would change the store's screens while the test checks them
        StoreBackend.awaitIdle((PBApplication) RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume so its views exist; idling
        // the main looper afterwards runs what was posted during that start-up.
        activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void awaitIdle() {
        // Uses the same application as start, so work begun during the test ends before the next
        // test builds its activity.
        StoreBackend.awaitIdle((PBApplication) activity.getApplication());
    }

    /**
     * Depth-first in pre-order: a shown view of the type wins over its children, and children are
     * tried in index order, so the first hit in layout order is returned, or null when nothing
     * shown matches. isShown also needs every ancestor visible, so views on hidden pages are
     * skipped.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        // The ViewGroup check comes before the cast, so a leaf view just ends the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A null view and a tree with no shown TextView both give null, which lets await poll before
     * the list exists.
     */
    private static String firstText(View view) {
        TextView text = view == null ? null : find(view, TextView.class);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void topPageThenListByTag() {
        // The top page starts with a PromotionView shown; choosing the STORE_TOOLBAR_NEW tab must
        // hide it and show a contents list in the frame.
        assertNotNull(find(activity.findViewById(R.id.store_activity_top_page_layout), PromotionView.class));
        ((RadioGroup) activity.findViewById(R.id.store_toolbar_radiogroup)).check(StoreConfig.STORE_TOOLBAR_NEW);
        ShadowLooper.idleMainLooper();
        // find returns only shown views, so null holds whether the top page was hidden or removed.
        assertNull(find(activity.findViewById(R.id.store_activity_top_page_layout), PromotionView.class));
        assertNotNull(find(activity.findViewById(R.id.store_activity_frame), StoreContentsListView.class));
    }

    /** After the list update, a touch on a row of the list by tag opens that content's detail. */
    @Test
    public void detailFromAListRow() {
        PBApplication app = (PBApplication) activity.getApplication();
        app.getContentsManager().start(); // as MainActivity does
        // The assertion stops the test at once if sign-in and sync do not succeed.
        assertTrue(StoreBackend.signInAndSync(app));
        ((RadioGroup) activity.findViewById(R.id.store_toolbar_radiogroup)).check(StoreConfig.STORE_TOOLBAR_NEW);
        StoreBackend.awaitIdle(app); // the tab asks for its own list update; its pages rebuild the rows
        final StoreListView list = find(activity.findViewById(R.id.store_activity_frame), StoreListView.class);
        // Rows are built after the update, so the test polls until the list has a child before
        // touching row 0.
        StoreBackend.await(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        // A down and then an up at the same point (1, 1) make one tap on the row.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The search for the detail starts at the window's root view, not at the store frame.
        final View root = activity.findViewById(R.id.store_activity_frame).getRootView();
        StoreBackend.await(() -> find(root, ContentsDetailView.class) != null);
        ContentsDetailView detail = find(root, ContentsDetailView.class);
        assertEquals("Sample Book 1", ((TextView) detail.findViewById(R.id.contents_detail_title)).getText().toString());
    }

    @Test
    public void searchThatFindsNothing() {
        // Opens the search screen; idling the looper lets its views attach before the edit text is
        // looked up.
        activity.findViewById(R.id.store_toolbar_serch).performClick();
        ShadowLooper.idleMainLooper();
        EditText search = (EditText) activity.findViewById(R.id.search_edit_text);
        // No key or button is pressed: the test expects the text change itself to lead to a
        // result.
        search.setText("zzzz");
        final View frame = activity.findViewById(R.id.search_category_frame);
        final String none = activity.getString(R.string.search_result_none);
        // the search runs on the view's own background thread
        StoreBackend.await(() -> none.equals(firstText(find(frame, ListView.class))));
        // Repeats the polled condition as an assertion, so a failure shows the first text actually
        // found.
        assertEquals(none, firstText(find(frame, ListView.class)));
    }

    /** A web-page link that the store top's views hand to UriAction opens the store's web page screen. */
    @Test
    public void webPageFromAStoreLink() {
        // The URI's url parameter holds the address that the page's WebView must end up loading.
        new UriAction(activity).doAction("com-access-webview://?url=https://store.example/native/help/android/index.html");
        ShadowLooper.idleMainLooper();
        // Searched from the root view, like the detail in detailFromAListRow.
        StoreWebView page = find(activity.findViewById(R.id.store_activity_frame).getRootView(), StoreWebView.class);
        WebView web = (WebView) page.findViewById(R.id.webview_with_footer_webview);
        // Robolectric's WebView shadow records the last URL passed to loadUrl, so this checks the
        // address reached the WebView unchanged.
        assertEquals("https://store.example/native/help/android/index.html", shadowOf(web).getLastLoadedUrl());
    }
}
