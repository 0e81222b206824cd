/*
 * Drives the account screens through their scenes against the test backend. Each test starts at
 * the sign-in entry with no store chosen, then waits until a scene's view is in the content frame.
 * dialogAfter clicks a button, skips the progress dialog shown while the request runs, and returns
 * the answer dialog's message after dismissing it and clearing the record. After each test the
 * backend is awaited idle, since a sign-in starts background work.
 */
package com.selletor.ebook.reader.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.StoreBackend;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthActivityTest {
    /**
     * Built anew before each test; the teardown uses it only to reach the application.
     */
    private AccountAuthActivity activity;

    @Before
    public void start() throws InterruptedException {
        // The chosen store is static and outlives one activity.
        AccountAuthActivity.storeID = AccountAuthActivity.NON_STORE;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountAuthActivity.class)
                .putExtra("data", AccountAuthDefine.SCHEME_PARAM_SCENE_SIGNIN);
        activity = Robolectric.buildActivity(AccountAuthActivity.class, intent).setup().get();
        // While the start's list update or a sync runs, the screens are built only after it is
        // cancelled and a delayed check finds everything idle, so the clock has to move.
        ViewGroup content = activity.findViewById(android.R.id.content);
        // At most 300 rounds of 200 ms looper time, or 60 s on the paused clock. The 10 ms real
        // sleeps give background threads time to finish. If the content stays empty, the loop just
        // ends and the test's first lookup fails.
        for (int i = 0; i < 300 && content.getChildCount() == 0; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    @After
    public void awaitIdle() {
        // a sign-in starts the list update and the syncs, which would otherwise run on into the next test
        StoreBackend.awaitIdle((PBApplication) activity.getApplication());
    }

    private String title() {
        // getTopView is the current scene's view, so the title is read from whichever scene is
        // shown now.
        return ((TextView) activity.getTopView().findViewById(android.R.id.title)).getText().toString();
    }

    private String dialogAfter(View clicked) {
        // performClick runs the handler on the test thread; the request it starts answers later.
        clicked.performClick();
        // A progress dialog shows while the request runs; the answer comes as the next dialog.
        StoreBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        String msg = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        // Dismissing and resetting drops the latest dialog, so the next call waits for a new
        // answer instead of returning this message again.
        ShadowAlertDialog.reset();
        return msg;
    }

    /**
     * Sets the field's text directly, with no key events.
     */
    private void type(int id, String text) {
        ((EditText) activity.getTopView().findViewById(id)).setText(text);
    }

    @Test
    public void signInChecksTheAddressThenSignsInThroughTheServer() {
        // No store chosen and no account: the account type comes first.
        assertTrue(activity.getCurrentScene() instanceof AccountAuthStdScene.ChooseTypeAccount);
        // Choosing the account type moves to the sign-in scene once the main looper has run.
        activity.getTopView().findViewById(R.id.choose_btn_toshiba_img).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentScene() instanceof AccountAuthToshibaAndroidCustomizeScene.SignIn);

        View signIn = activity.getTopView().findViewById(R.id.signin_btn_signin);
        // With both fields empty, the missing address is reported first.
        assertEquals(activity.getString(R.string.accountauth_error_no_mailaddress), dialogAfter(signIn));
        type(R.id.signin_mail_address, "reader.store.example");
        type(R.id.signin_password, "secret");
        // An address without an at sign is rejected as invalid before any sign-in request.
        assertEquals(activity.getString(R.string.signin_text_invalid_mail_address), dialogAfter(signIn));

        type(R.id.signin_mail_address, "reader@store.example");
        // A well-formed address signs in through the server and leaves an account in the account
        // manager.
        assertEquals(activity.getString(R.string.signin_msg_signin_succeeded), dialogAfter(signIn));
        assertNotNull(((PBApplication) activity.getApplication()).getAccountManager().getAccount());
    }

    @Test
    public void eachSceneOpensAndShowsTheServersAnswer() {
        // Switching scenes directly with null parameters; each scene is checked by its title and
        // then by the answer to its send button.
        activity.setNextScene(AccountAuthStdScene.AccountRegistration.class, null);
        assertEquals(activity.getString(R.string.signin_text_registration), title());
        type(R.id.signin_edittext_mail_address, "new@store.example");
        assertEquals(activity.getString(R.string.accountauth_done_sending_email),
                dialogAfter(activity.getTopView().findViewById(R.id.signin_btn_send_mail)));

        activity.setNextScene(AccountAuthStdScene.ConfirmPassword.class, null);
        assertEquals(activity.getString(R.string.signin_title_confirm_password), title());
        View send = activity.getTopView().findViewById(R.id.signin_btn_send_mail);
        // An empty address is caught before sending, as on the sign-in scene.
        assertEquals(activity.getString(R.string.accountauth_error_no_mailaddress), dialogAfter(send));
        type(R.id.signin_edittext_mail_address, "reader@store.example");
        assertEquals(activity.getString(R.string.accountauth_done_sending_email), dialogAfter(send));

        activity.setNextScene(AccountAuthStdScene.ChangeAccountEmailAddress.class, null);
        assertEquals(activity.getString(R.string.accountauth_title_change_account_email_address), title());
        type(R.id.signin_edittext_mail_address, "other@store.example");
        assertEquals(activity.getString(R.string.accountauth_done_sending_email_of_change_account),
                dialogAfter(activity.getTopView().findViewById(R.id.accountauth_btn_send_mail)));

        // The device list that a full device registration leads to, filled from the server.
        HashMap<Integer, Object> param = new HashMap<Integer, Object>();
        // The device list task is started before the scene is shown. Keys 2 to 5 repeat the
        // arguments given to that task, which is kept under key 1.
        param.put(1, activity.startDeviceListAsyncTaskExecutor("reader@store.example", "secret", 1, "1"));
        param.put(2, "reader@store.example");
        param.put(3, "secret");
        param.put(4, Integer.valueOf(1));
        param.put(5, "1");
        activity.setNextScene(AccountAuthStdScene.RegisteredDeviceList.class, param);
        assertEquals(activity.getString(R.string.signin_title_unregist_device), title());
        final ListView devices = activity.getTopView().findViewById(R.id.unregist_device_list);
        // The adapter is set only once the task's answer arrives, so its presence is polled; the
        // server lists one device.
        StoreBackend.await(() -> devices.getAdapter() != null);
        assertEquals(1, devices.getAdapter().getCount());

        activity.setNextScene(AccountAuthStdScene.AccountUnregistration.class, null);
        // The unregistration scene is only checked to open.
        assertEquals(activity.getString(R.string.signout_text_unregister), title());
    }
}
