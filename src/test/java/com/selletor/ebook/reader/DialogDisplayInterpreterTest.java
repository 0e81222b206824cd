/*
 * Checks that DialogDisplayInterpreter, given an account-manager result with code -104 and a
 * listener that asks for error dialogs, starts DialogActivity, and that the activity then shows
 * the account-lock message. Robolectric only records started activities and does not launch them,
 * so the test takes the intent from the application's shadow and builds the activity from it.
 */
package com.selletor.ebook.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.selletor.ebook.reader.common.MGAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogDisplayInterpreterTest {
    @Test
    public void accountLockShowsItsErrorDialogWhenTheListenerAsks() {
        PBApplication app = PBApplication.instance;
        MGAccountManager accountManager = app.getAccountManager();
        MGAccountManager.AccountManagerAuthListener listener = new MGAccountManager.AccountManagerAuthListener() {
            @Override
            public boolean showErrorDialog(int responseCode, String response) {
                // Returning true is the listener asking for the error dialog, which is the case
                // this test covers.
                return true;
            }

            @Override
            public void OnAuth(boolean isOK, int code, String str) {
            }
        };
        // ResultNotify is an inner class, so it is created on the account manager instance.
        new DialogDisplayInterpreter(app).update(accountManager, accountManager.new ResultNotify(-104, "104", listener));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(DialogActivity.class, intent).setup();
        // getLatestDialog gives the last dialog shown in this run, here the one DialogActivity's
        // setup has just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.network_error_account_lock),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
