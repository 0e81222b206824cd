package com.selletor.ebook.reader.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.preference.AccountAuthActivity;

import java.util.Observable;

/**
 * Decides whether the EULA screen is due, opens the account sign-in activity to present it, and
 * broadcasts the user's answer to observers. One shared instance acts as the Observable, and
 * notifyAgreementResult sends each observer a Boolean. The decision reads a resource flag and an
 * app-data value stored under APP_DATA_KEY_AGREED_EULA.
 */
public class EulaTools extends Observable {
    //EULA用ライブラリ

    private static EulaTools mEulaTools = null;

    /**
     * EULA同意済みフラグのキー
     */
    public static final String APP_DATA_KEY_AGREED_EULA = "ALREADY_AGREED_EULA";

    private static final int EULA_BACKGROUND_TRANSPARENT_RATIO = 198;//透過ﾚｲﾔの透過率

    private EulaTools() {
    };

    /**
     * Created on first call and then reused, so observers added to it stay registered for later
     * notifications.
     */
    public static EulaTools getInstance() {
        if (mEulaTools == null) {
            mEulaTools = new EulaTools();
        }

        return mEulaTools;
    }

    /**
     * EULA同意画面の表示が必要かを返す
     */
    public static boolean checkNeedShowEulaScreen(Context context, MGDatabaseManager dbmgr) {
        boolean need_show;
        Log.d("PUBLIS", "EulaTools#checkShowEulaScreen start");

        // EULA同意画面の表示有無
        boolean show_eula = context.getResources().getBoolean(R.bool.show_eula_screen);
        // With the resource flag off, the stored agreement is never read.
        if (!show_eula) {
            Log.d("PUBLIS", "EulaTools#checkShowEulaScreen ret=false (setting)");
            need_show = false;

        } else {

            // EULAに同意済みかを確認
            String already_agreed = dbmgr.getAppData(APP_DATA_KEY_AGREED_EULA);

            // Only the exact, case-sensitive string "TRUE" counts as agreed; null or any other
            // value means the screen is shown.
            if (already_agreed != null && already_agreed.equals("TRUE")) {
                Log.d("PUBLIS", "EulaTools#checkShowEulaScreen ret=false (already_agreed)");
                need_show = false;

            } else {
                Log.d("PUBLIS", "EulaTools#checkShowEulaScreen ret=true");
                need_show = true;
            }
        }


        return need_show;
    }

    /**
     * EULA同意画面の表示
     */
    public void buildAndShowEulaScreen(Context context, MGDatabaseManager dbmgr, final DialogInterface.OnShowListener listener) {
        Log.d("PUBLIS", "EulaTools#buildAndShowEulaScreen start");

        Intent intent = new Intent(context, AccountAuthActivity.class);
        intent.putExtra("intentextra_start_scene", "com-access-signin");
        intent.putExtra("intentextra_from_oobe", true);
        context.startActivity(intent);
        if (listener != null) {
            // Called right after startActivity returns, before the activity appears, and with a
            // null dialog, so the listener must not use its argument.
            listener.onShow(null);
        }
        Log.d("PUBLIS", "EulaTools#buildAndShowEulaScreen end");
    }

    public void notifyAgreementResult(boolean agreement) {
        // Observable.notifyObservers does nothing unless setChanged has been called first.
        setChanged();
        notifyObservers(Boolean.valueOf(agreement));
    }

    private static class EulaDialog extends Dialog {

        protected EulaDialog(Context context) {
            super(context, R.style.Theme_TransparentBackgroundDialog);
            setContentView(R.layout.eula_dialog);
            // ダイアログマネージャーに登録
            MGDialogManager.registDialog(this, context);
        }
    }

}
