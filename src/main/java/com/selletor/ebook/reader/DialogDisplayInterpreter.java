/*
 * Observes account notifications and turns them into screens. update ignores everything except
 * MGAccountManager.ResultNotify. interpretAccountNotification stores the response on the
 * application's account manager and maps the response code to an intent. That intent is either an
 * AccountAuthActivity intent with a start-scene extra or a DialogActivity intent. It is then
 * started from the held context with NEW_TASK and SINGLE_TOP flags, so repeated dialog requests
 * can reach a running DialogActivity, which filters duplicates.
 */
package com.selletor.ebook.reader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.preference.AccountAuthActivity;
import com.selletor.ebook.reader.preference.AccountAuthConnection;

import java.util.Observable;
import java.util.Observer;

public class DialogDisplayInterpreter implements Observer
{
    /**
     * This context is used for starting activities and for reading string resources. The NEW_TASK
     * flag set in createIntent lets startActivity work even when it is not an Activity.
     */
    final Context mContext;
    private final String LOGTAG = "Account :";
    
    
    public DialogDisplayInterpreter(Context context)
    {
        mContext = context;
    }

    /**
     * 通知アクション
     *
     * @param observable 通知元オブジェクト
     * @param data 通知オブジェクト(MGAccountManager.ResultNotifyのインスタンス)
     */
    @Override
    public void update(Observable observable, Object data)
    {
        Log.d("PUBLIS", LOGTAG + "IN update()");
        // Data of any other type is logged and otherwise ignored.
        if (data instanceof MGAccountManager.ResultNotify)
        {
            interpretAccountNotification((MGAccountManager.ResultNotify)data);
        }
        Log.d("PUBLIS", LOGTAG + "OUT update()");
    }

    
    
    private void interpretAccountNotification(MGAccountManager.ResultNotify resultNotify)
    {
        Log.d("PUBLIS", LOGTAG + "IN interpretAccountNotification():" + resultNotify.mResultResponseCode);
        Intent intent = null;
        
        MGAccountManager accountManager = PBApplication.instance.getAccountManager();
        // The response is stored before the switch, so it is recorded for every code, including
        // the codes that are ignored.
        accountManager.setResultResponse(resultNotify.mResultResponse);

        // The switch uses mResultResponse. mResultResponseCode is only logged and passed on to the
        // listener.
        switch(resultNotify.mResultResponse)
        {
        case AccountAuthConnection.HTTP_RESPONSECODE_ACCOUNT_LOCK:
            Log.d("PUBLIS", LOGTAG + "--> ACCOUNT_LOCK");
            //アカウントロックのエラーを表示
            if(resultNotify.mListener != null && resultNotify.mListener.showErrorDialog(resultNotify.mResultResponse, resultNotify.mResultResponseCode) == true)
            {
                intent = createDialogActivityIntent(DialogActivity.ARG_FLAG_ALERTTYPE_DEFAULT,R.string.network_error_account_lock);
            }
            
            break;
        case AccountAuthConnection.HTTP_RESPONSECODE_PASSWORD_MISMATCH:
            Log.d("PUBLIS", LOGTAG + "--> PASSWORD_MISMATCH");
            // 認証画面を表示
            intent = createIntent(AccountAuthActivity.class);
            intent.putExtra("intentextra_start_scene", "com-access-password_mismatch");
            break;
        case AccountAuthConnection.HTTP_RESPONSECODE_RESPONSE_105:
            Log.d("PUBLIS", LOGTAG + "--> RESPONSE_105");
            // 認証画面を表示
            intent = createIntent(AccountAuthActivity.class);
            intent.putExtra("intentextra_start_scene", "com-access-force_signin");
            break;
        case AccountAuthConnection.HTTP_RESPONSECODE_RESPONSE_107:
            // 認証画面を表示
            intent = createIntent(AccountAuthActivity.class);
            intent.putExtra("intentextra_start_scene",
                    "com-access-force_signout");
            break;
        case AccountAuthConnection.HTTP_RESPONSECODE_ACCOUNT_NOT_ACTIVATED:
            Log.d("PUBLIS", LOGTAG + "--> ACCOUNT_NOT_ACTIVATED");
            //会員登録未完了のエラーを表示
            if(resultNotify.mListener != null && resultNotify.mListener.showErrorDialog(resultNotify.mResultResponse, resultNotify.mResultResponseCode) == true)
            {
                intent = createDialogActivityIntent(DialogActivity.ARG_FLAG_ALERTTYPE_DEFAULT,R.string.accountauth_error_not_complete_registration);
            }
            
            break;
        case MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE:
            //アプリバージョンアップ警告表示
            if(resultNotify.mListener != null && resultNotify.mListener.showErrorDialog(resultNotify.mResultResponse, resultNotify.mResultResponseCode) == true)
            {
                // The message id is -1 because DialogActivity's version-up and maintenance
                // branches never read a message id.
                intent = createDialogActivityIntent(DialogActivity.ARG_FLAG_ALERTTYPE_VERSIONUP,-1);
            }
            break;
        case MGConnectionManager.MGV_HTTP_RESPONSECODE_SERVICEUNAVAILABLE:
            // メンテナンス画面表示
            if(resultNotify.mListener != null && resultNotify.mListener.showErrorDialog(resultNotify.mResultResponse, resultNotify.mResultResponseCode) == true)
            {
                intent = createDialogActivityIntent(DialogActivity.ARG_FLAG_ALERTTYPE_MAINTENANCE_MODE,-1);
            }
            break;
        default:
            Log.d("PUBLIS", LOGTAG + "--> IGNORE");
            break;
        }
        

        // The intent stays null for ignored codes and when the listener declined a dialog, so
        // nothing is started.
        if(intent != null)
        {
            mContext.startActivity(intent);
        }
        
        Log.d("PUBLIS", LOGTAG + "OUT interpretAccountNotification()");
    }


    
    private Intent createDialogActivityIntent(int alerttype,int messageid)
    {
        Intent intent = createIntent(DialogActivity.class);
        intent.putExtra(DialogActivity.ARG_FLAG_KEY_ALERTTYPE,alerttype);
        
        // Only the generic type carries a message id and an OK label. Because no negative label is
        // set, DialogActivity shows its single-button form.
        if(alerttype == DialogActivity.ARG_FLAG_ALERTTYPE_DEFAULT)
        {
            intent.putExtra(DialogActivity.ARG_MESSAGEID,messageid);
            intent.putExtra(DialogActivity.ARG_BTN_POSITIVE,mContext.getResources().getString(R.string.MGV_DLG_LABEL_OK));
        }
        
        return intent;
    }

    
    
    //Activity起動用のIntentを作成
    private Intent createIntent(Class<?> cls)
    {
        Intent intent = new Intent();
        intent.setClass(mContext, cls);
        // setFlags replaces any existing flags. NEW_TASK allows starting from a non-Activity
        // context, and SINGLE_TOP routes a repeat launch to onNewIntent when the activity is
        // already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

}
