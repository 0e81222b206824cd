/*
 * Walks the settings tree by clicking list rows and checks what each row does. topList takes the
 * first child of the content frame and searches it for a ListView; click builds each row view to
 * find one by title, clicks it and runs the main looper. Tests cover which activity each row
 * starts, the nested about screen, resetting values to their initial ones, and an empty purchase
 * history.
 */
package com.selletor.ebook.reader.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selletor.ebook.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * The settings layout is the first child of the content frame; nested screens are looked for
     * inside it.
     */
    private static ListView topList(SettingActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return findList((ViewGroup) content.getChildAt(0));
    }

    private static ListView findList(ViewGroup group) {
        // Children are scanned from last to first, so a screen added on top is found before the
        // list under it, which is what makes the about screen's list differ from the top list.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View v = group.getChildAt(i);
            if (v instanceof ListView) return (ListView) v;
            // Depth first: a nested group is searched fully before its earlier siblings.
            if (v instanceof ViewGroup) {
                ListView found = findList((ViewGroup) v);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the row with the given title and returns its position. */
    private static int click(ListView list, String title) {
        // Rows are built fresh from the adapter, so rows scrolled out of view are searched too.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView t = row.findViewById(R.id.pref_title);
            // Rows without a pref_title view are skipped. The prefix match lets a title with more
            // text after it be found, such as the version row; a short title matches the first row
            // that begins with it.
            if (t != null && t.getText().toString().startsWith(title)) {
                // The position doubles as the row id.
                list.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return i;
            }
        }
        // Fails the test at once, naming the title that was not found.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void treeShowsEntriesAndEachEntryActs() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = topList(activity);

        // Signed out: the sign-out entry is disabled, sign-in opens the account screens.
        int signOut = click(list, activity.getString(R.string.setting_signout));
        // Clicking the sign-out row while signed out starts nothing; the adapter reports that row
        // as disabled.
        assertFalse(list.getAdapter().isEnabled(signOut));
        click(list, activity.getString(R.string.setting_signin));
        Intent account = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountAuthActivity.class.getName(), account.getComponent().getClassName());
        // The account screens are opened at the sign-in entry through the data extra.
        assertEquals("com-access-signin", account.getStringExtra("data"));

        click(list, activity.getString(R.string.setting_download_target));
        assertEquals(SettingDownloadTargetActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(list, activity.getString(R.string.setting_delete_all_contents));
        assertEquals(ContentsFileDeleteAllActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The nested screen: version and the web pages.
        click(list, activity.getString(R.string.setting_about_app));
        ListView about = topList(activity);
        assertTrue(about != list);
        // The version row's title is the label, a space and the version name.
        click(about, activity.getString(R.string.setting_version) + " 1.3.5");
        click(about, activity.getString(R.string.setting_privacy_policy));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingWebViewActivity.class.getName(), web.getComponent().getClassName());
        // The web page activity gets the row's title as its title extra.
        assertEquals(activity.getString(R.string.setting_privacy_policy), web.getStringExtra("title"));
    }

    @Test
    public void resetSettingsRestoresInitialValues() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PublisPreferenceManager prefs = PublisPreferenceManager.getInstance();
        // The line space is kept 10 above the shown value; it comes back the same.
        prefs.setPreferenceValue(R.string.setting_key_line_space, 2);
        // Reading back returns the value as set.
        assertEquals(2, prefs.getPreferenceValue(R.string.setting_key_line_space));
        prefs.setPreferenceValue(R.string.setting_key_tts_speech_rate, 150);

        click(topList(activity), activity.getString(R.string.setting_initsetting));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The positive button confirms the reset.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // After the reset the line space is back at 5 and the speech rate at 100, whatever was set
        // before.
        assertEquals(5, prefs.getPreferenceValue(R.string.setting_key_line_space));
        assertEquals(100, prefs.getPreferenceValue(R.string.setting_key_tts_speech_rate));
    }

    @Test
    public void purchaseHistoryListsNothingWhenNothingIsOwned() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(topList(activity), activity.getString(R.string.setting_purchase_history));
        ShadowLooper.idleMainLooper();
        ViewGroup base = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The purchase history screen is the last child added to the settings layout.
        PurchaseHistoryView history = (PurchaseHistoryView) base.getChildAt(base.getChildCount() - 1);
        ListView list = history.findViewById(R.id.purchase_history_list);
        assertEquals(0, list.getAdapter().getCount());
        // With no owned contents the list is empty and the error text is shown instead.
        assertTrue(history.findViewById(R.id.purchase_history_error_text).isShown());
    }
}
