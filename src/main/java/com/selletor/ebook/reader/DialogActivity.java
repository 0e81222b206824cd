/*
 * Shows alert dialogs requested through intents and keeps the activity alive only while at least
 * one of them is on screen. onCreate and onNewIntent read the alert type, message resource id and
 * button labels from the extras and call showDialog. showDialog records each dialog in
 * mDisplayingDlgList. Every click or cancel callback calls removeFinishedDialog, which deletes
 * that dialog's entry and finishes the activity once the map is empty. onNewIntent drops an intent
 * whose special alert type or message id is already recorded.
 */
package com.selletor.ebook.reader;

import android.content.Intent;
import android.os.Bundle;

import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGDialogManager;

import java.util.HashMap;

public class DialogActivity extends CustomActivity
{

    /**
     * The alert type values are 0 for a generic message dialog, 1 for the version-up warning and 2
     * for the maintenance dialog.
     */
    public static final String ARG_FLAG_KEY_ALERTTYPE = "alert_type";
    public static final int ARG_FLAG_ALERTTYPE_DEFAULT = 0;
    public static final int ARG_FLAG_ALERTTYPE_VERSIONUP = 1;
    public static final int ARG_FLAG_ALERTTYPE_MAINTENANCE_MODE = 2;
    
    public static final String ARG_MESSAGEID = "messageid";
    public static final String ARG_BTN_POSITIVE = "btn_label_positive";
    public static final String ARG_BTN_NEGATIVE = "btn_label_negative";
    
    
    
    // 表示中のダイアログリスト
    private final HashMap<Integer, Integer> mDisplayingDlgList = new HashMap<Integer, Integer>();

    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The intent must have extras. A missing alert type defaults to 0, the generic dialog, and
        // a missing message id defaults to 0 through getInt.
        showDialog(getIntent().getExtras().getInt(DialogActivity.ARG_FLAG_KEY_ALERTTYPE, 0),getIntent().getExtras().getInt(DialogActivity.ARG_MESSAGEID),
                getIntent().getExtras().getString(DialogActivity.ARG_BTN_POSITIVE),getIntent().getExtras().getString(DialogActivity.ARG_BTN_NEGATIVE));
    }

    
    @Override
    public void onNewIntent(Intent intent)
    {
        // Intents delivered to the running instance are checked for duplicates, and onCreate's
        // first intent is not. DialogDisplayInterpreter starts this activity with SINGLE_TOP,
        // which lets repeated requests arrive here.
        if(isAlreadyDisplayed(intent) == false)
        {
            showDialog(intent.getExtras().getInt(DialogActivity.ARG_FLAG_KEY_ALERTTYPE, 0),intent.getExtras().getInt(DialogActivity.ARG_MESSAGEID),
                    intent.getExtras().getString(DialogActivity.ARG_BTN_POSITIVE),intent.getExtras().getString(DialogActivity.ARG_BTN_NEGATIVE));
        }
    }
    
    
    
    private boolean isAlreadyDisplayed(Intent intent)
    {
        int alerttype = intent.getExtras().getInt(DialogActivity.ARG_FLAG_KEY_ALERTTYPE, 0);
        int msgid = intent.getExtras().getInt(DialogActivity.ARG_MESSAGEID);

        //すでに同じAlertTypeを持つダイアログが表示されていないかを確認
        if((alerttype != ARG_FLAG_ALERTTYPE_DEFAULT) && mDisplayingDlgList.containsKey(Integer.valueOf(alerttype)))
        {
            return true;
        }
        //すでに同じメッセージを持つダイアログが表示されていないかを確認
        else if(mDisplayingDlgList.containsValue(Integer.valueOf(msgid)))
        {
            return true;
        }
        
        return false;
    }

    
    
    private void finishActivityIfLastDialog()
    {
        // Finishing happens only when no recorded dialog remains. Example: with two generic
        // dialogs open, closing one leaves a size of 1 and the activity stays.
        if(mDisplayingDlgList.size() <= 0)
        {
            finish();
        }
    }

    
    
    private void showDialog(int alerttype,int msgid,String btn_positive,String btn_negative)
    {
        switch(alerttype)
        {
        //APPバージョンアップ警告表示
        case ARG_FLAG_ALERTTYPE_VERSIONUP:
            // The value -1 is a placeholder, because special types are found by their key alone.
            mDisplayingDlgList.put(Integer.valueOf(ARG_FLAG_ALERTTYPE_VERSIONUP),-1);//仮の値をセット
            MGDialogManager.showApplicationVersionUpDlg(this, new MGDialogManager.SingleBtnAlertDlgListener(){
                @Override
                public void OnClick()
                {
                    // Inside the listener, "this" is the listener itself. For special types,
                    // removeFinishedDialog ignores it and removes the entry by type.
                    removeFinishedDialog(ARG_FLAG_ALERTTYPE_VERSIONUP,this);
                }
            });
            break;
        //メンテナンス画面表示
        case ARG_FLAG_ALERTTYPE_MAINTENANCE_MODE:
            mDisplayingDlgList.put(Integer.valueOf(ARG_FLAG_ALERTTYPE_MAINTENANCE_MODE),-1);//仮の値をセット
            MGDialogManager.showMaintenanceModeDialog(this, new MGDialogManager.SingleBtnAlertDlgListener(){
                @Override
                public void OnClick()
                {
                    removeFinishedDialog(ARG_FLAG_ALERTTYPE_MAINTENANCE_MODE,this);
                }
            });
            break;
        //汎用表示
        default:
            // The message id must be a valid string resource, since getString is called on it.
            String message = getResources().getString(msgid);
            //２ボタンのダイアログ
            if(btn_negative != null)
            {
                MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel(){
                    @Override
                    public void OnClick(boolean isRightSideButton)
                    {
                        // The click and the cancel callbacks both remove the entry, so dismissing
                        // the dialog either way counts as finished.
                        removeFinishedDialog(ARG_FLAG_ALERTTYPE_DEFAULT,this);
                    }
                    @Override
                    public void onCancel()
                    {
                        removeFinishedDialog(ARG_FLAG_ALERTTYPE_DEFAULT,this);
                    }
                };
                // The key is this listener's hash code, so removeFinishedDialog can find the entry
                // from the same listener object. The entry is stored before the dialog is shown.
                mDisplayingDlgList.put(Integer.valueOf(listener.hashCode()),msgid);
                MGDialogManager.showTwinBtnAlertDlg(this, message, btn_positive, btn_negative, true, listener);
            }
            //１ボタンのダイアログ
            else
            {
                MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener = new MGDialogManager.SingleBtnAlertDlgListenerWithCancel(){
                    @Override
                    public void OnClick()
                    {
                        removeFinishedDialog(ARG_FLAG_ALERTTYPE_DEFAULT,this);
                    }
                    @Override
                    public void onCancel()
                    {
                        removeFinishedDialog(ARG_FLAG_ALERTTYPE_DEFAULT,this);
                    } 
                };
                
                mDisplayingDlgList.put(Integer.valueOf(listener.hashCode()),msgid);
                MGDialogManager.showSingleBtnAlertDlg(this, message, btn_positive, true, listener);
            }
            break;
        }
        
    }


    
    private void removeFinishedDialog(int alerttype,Object listener)
    {
        // The generic type is removed by the listener's hash code, and special types are removed
        // by their type key, matching how showDialog stored them.
        if(alerttype == ARG_FLAG_ALERTTYPE_DEFAULT)
        {
            //リストから破棄
            mDisplayingDlgList.remove(Integer.valueOf(listener.hashCode()));
        }
        else
        {
            //リストから破棄
            mDisplayingDlgList.remove(Integer.valueOf(alerttype));
        }
        
        //Activity終了
        finishActivityIfLastDialog();
    }
    
 
    
    
    
}
