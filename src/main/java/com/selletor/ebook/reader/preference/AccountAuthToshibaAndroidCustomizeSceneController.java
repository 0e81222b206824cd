/*
 * Maps scene requests onto the customized scene classes and starts them. analyzeIntentData picks
 * the starting scene from the intent's extras and calls setNextScene. setNextScene swaps a
 * standard scene class for its customized subclass, ignores a request for the scene already shown,
 * builds the matching handler, registers it with setScene and calls show. A class with no matching
 * branch is only logged. When no store is chosen and no account is stored, sign-in requests pass
 * through ChooseTypeAccount first, and the real target is kept in AccountAuthActivity.nextScreen.
 */
package com.selletor.ebook.reader.preference;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.selletor.ebook.reader.common.MGAccountManager;

public class AccountAuthToshibaAndroidCustomizeSceneController extends AccountAuthSceneController {

    /**
     * Prefix for log lines, built from the runtime class name.
     */
    private final String LOGTAG = getClass().getName() + " :";

    public AccountAuthToshibaAndroidCustomizeSceneController () {
    }

    public AccountAuthToshibaAndroidCustomizeSceneController (
            AccountAuthActivity activity) {
        super(activity);
    }

    @Override
    public void setNextScene (Class<?> cls, Object arg) {
        // シーンクラスの新しいインスタンスを生成し、そのシーンクラスで必要となるView群の組み立てを行なう。
        AccountAuthSceneHandler next_scene = null;
        // Conversion runs before the duplicate check, so a request for AccountAuthStdScene.SignIn
        // while the customized SignIn is shown counts as the same scene and does nothing.
        cls = convertStdSceneToToshibaAndroid(cls);
        // 既に表示中の場合は何もしない
        if (getCurrentScene() != null && getCurrentScene().getClass() == cls) {
            return;
        }
        // ChooseTypeAccount is built from the activity alone; arg is not passed to it.
        if (cls.equals(AccountAuthStdScene.ChooseTypeAccount.class)) {
            Log.d("DEVTAG", "AccountAuthToshibaAndroidCustomizeSceneController>>setNextScene>>>>ChooseTypeAccount");
            next_scene = new AccountAuthStdScene.ChooseTypeAccount(getActivity());
        }
        else if (cls.equals(AccountAuthToshibaAndroidCustomizeScene.ForceSignIn.class) ) {
            next_scene = (new AccountAuthToshibaAndroidCustomizeScene.ForceSignIn(getActivity(), arg));
        }
        else if (cls.equals(AccountAuthToshibaAndroidCustomizeScene.AccountRegistration.class) ) {
            next_scene = (new AccountAuthToshibaAndroidCustomizeScene.AccountRegistration(getActivity(), arg));
        }
        else if (cls.equals(AccountAuthToshibaAndroidCustomizeScene.ConfirmPassword.class) ) {
            next_scene = (new AccountAuthToshibaAndroidCustomizeScene.ConfirmPassword(getActivity(), arg));
        }
        else if (cls.equals(AccountAuthStdScene.ChangeAccountEmailAddress.class) ) {
            next_scene = (new AccountAuthStdScene.ChangeAccountEmailAddress(getActivity(), arg));
        }
        else if (cls.equals(AccountAuthStdScene.RegisteredDeviceList.class) ) {
            next_scene = (new AccountAuthStdScene.RegisteredDeviceList(getActivity(), arg));
        }
        else if (cls.equals(AccountAuthStdScene.SignOut.class) ) {
            next_scene = (new AccountAuthStdScene.SignOut(getActivity(), arg));
        }
        else if (cls.equals(AccountAuthToshibaAndroidCustomizeScene.AccountUnregistration.class) ) {
            next_scene = (new AccountAuthToshibaAndroidCustomizeScene.AccountUnregistration(getActivity(), arg));
        }
        else if (cls.equals(AccountAuthStdScene.ForceSignOut.class) ) {
            next_scene = (new AccountAuthStdScene.ForceSignOut(getActivity(), arg));
        }        
        else if (cls.equals(AccountAuthToshibaAndroidCustomizeScene.SignIn.class) ) {
            next_scene = (new AccountAuthToshibaAndroidCustomizeScene.SignIn(getActivity(), arg));
        }
        // Reached for a class with no branch here, such as one the conversion leaves unchanged;
        // the current scene stays as it is.
        if (next_scene == null){
            Log.w("PUBLIS", LOGTAG + "cls was specified unexcepted paramater.");
        }else {
            // The scene is registered as current before show builds its views.
            setScene(next_scene);
            // 各Sceneに対応するレイアウトを組み立てて表示する。
            next_scene.show();
        }
    }

    @Override
    public void analyzeIntentData (Intent intent) {
        // The scene key is read from "intentextra_start_scene", then from "data", and defaults to
        // "com-access-signin" when both are absent. The intent must carry extras.
        String data = intent.getExtras().getString("intentextra_start_scene");
        if (data == null) {
            data = intent.getExtras().getString("data");
        }
        if (data == null) {
            data = "com-access-signin";
        }
        Log.d("PUBLIS", LOGTAG + "action -" + data);
        // Target for unrecognised keys: "com-access-unknown", for example, ends on the customized
        // SignIn with a null arg.
        Class<?> next_cls = AccountAuthToshibaAndroidCustomizeScene.SignIn.class;
        AccountAuthStdScene.ForceSignIn.BegginingMsgType arg = null;

        MGAccountManager accountManager = getActivity().getAccountManager();
        
        // A storeID of -1 together with a null or empty account means nothing is set up yet.
        // ChooseTypeAccount then runs first, and nextScreen records SignIn as the scene to follow.
        if (data.equals("com-access-signin")) {
            // ストア未選択かつアカウント未設定の場合は、SignInの前にアカウント種別を選択する画面をはさむ。
            if ( AccountAuthActivity.storeID == -1 && TextUtils.isEmpty(accountManager.getAccount())) {
                Log.d("DEVTAG", "analyzeIntentData>>>>1");
                AccountAuthActivity.nextScreen = AccountAuthToshibaAndroidCustomizeScene.SignIn.class;
                next_cls = AccountAuthStdScene.ChooseTypeAccount.class;
            } else {
                Log.d("DEVTAG", "analyzeIntentData>>>>2");
                next_cls = AccountAuthToshibaAndroidCustomizeScene.SignIn.class;
            }
        } else if (data.equals("com-access-force_signin")) {
            // Same rule as sign-in, but ForceSignIn is recorded as the scene after
            // ChooseTypeAccount.
            if(AccountAuthActivity.storeID == -1 && TextUtils.isEmpty(accountManager.getAccount())) {
                Log.d("DEVTAG", "analyzeIntentData>>>>1");
                AccountAuthActivity.nextScreen = AccountAuthToshibaAndroidCustomizeScene.ForceSignIn.class;
                next_cls = AccountAuthStdScene.ChooseTypeAccount.class;
            } else {
                Log.d("DEVTAG", "analyzeIntentData>>>>2");
                next_cls = AccountAuthToshibaAndroidCustomizeScene.ForceSignIn.class;
            }
        } else if (data.equals("com-access-signout")) {
            next_cls = AccountAuthStdScene.SignOut.class;
        } else if (data.equals("com-access-force_signout")) {
            next_cls = AccountAuthStdScene.ForceSignOut.class;
        } else if ( data.equals("com-access-password_mismatch") ){
            // The standard ForceSignIn class is given here and setNextScene converts it to the
            // customized one; arg asks it to open with the PASSWORD_MISMATCH message type.
            next_cls = AccountAuthStdScene.ForceSignIn.class;
            arg = AccountAuthStdScene.ForceSignIn.BegginingMsgType.PASSWORD_MISMATCH;
        }
        setNextScene(next_cls, arg);
    }
    
    /**
     * Returns the customized subclass for each standard scene that has one. ChooseTypeAccount,
     * ChangeAccountEmailAddress and any unlisted class come back unchanged; for example,
     * AccountAuthStdScene.SignOut is returned as is.
     */
    private Class<?> convertStdSceneToToshibaAndroid(Class<?> cls) {
        if(cls.equals(AccountAuthStdScene.ChooseTypeAccount.class)) {
            cls = AccountAuthStdScene.ChooseTypeAccount.class;
        }else if (cls.equals(AccountAuthStdScene.SignIn.class)) {
            cls = AccountAuthToshibaAndroidCustomizeScene.SignIn.class;
        }
        else if (cls.equals(AccountAuthStdScene.ForceSignIn.class)) {
            cls = AccountAuthToshibaAndroidCustomizeScene.ForceSignIn.class;
        }
        else if (cls.equals(AccountAuthStdScene.AccountRegistration.class)) {
            cls = AccountAuthToshibaAndroidCustomizeScene.AccountRegistration.class;
        }
        else if (cls.equals(AccountAuthStdScene.ConfirmPassword.class)) {
            cls = AccountAuthToshibaAndroidCustomizeScene.ConfirmPassword.class;
        }
        else if (cls.equals(AccountAuthStdScene.ChangeAccountEmailAddress.class)) {
            cls = AccountAuthStdScene.ChangeAccountEmailAddress.class;
        }
        else if (cls.equals(AccountAuthStdScene.AccountUnregistration.class)) {
            cls = AccountAuthToshibaAndroidCustomizeScene.AccountUnregistration.class;
        }
        return cls;
    }
}
