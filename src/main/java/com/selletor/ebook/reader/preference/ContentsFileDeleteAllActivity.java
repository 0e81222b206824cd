/*
 * Shows a progress dialog while ContentsFileDeleteAllIntentService runs. Once a FINISH_ACTION
 * broadcast arrives, it closes the dialog and finishes. The receiver is registered in onCreate
 * before the service starts and unregistered in onDestroy. Back presses are ignored, so the screen
 * stays until deletion ends.
 */
package com.selletor.ebook.reader.preference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.util.ContentsFileDeleteAllIntentService;

public class ContentsFileDeleteAllActivity extends CustomActivity {
    /**
     * Broadcast action the receiver waits for; the finishing broadcast must use this exact string.
     */
    public static final String FINISH_ACTION = "ContentsFileDeleteAllIntentServiceFinish";
    
    private MGDialogManager mDialogManager;
    private BroadcastReceiver mReceiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // progressdialogを表示して、ContentsFileDeleteAllIntentServiceを開始させる。
        // ContentsFileDeleteAllIntentServiceが終了したら、このActivityを終了させる。
        
        // 表示用ダイアログ生成
        mDialogManager = new MGDialogManager(this);
        // ダイアログ表示
        mDialogManager.showProgressDlg(null, this.getString(R.string.content_delete_all_progress), true);
        
        // BroadcastReceiverを登録して、IntentServiceが終了するのを待つ
        IntentFilter filter = new IntentFilter();
        filter.addAction(FINISH_ACTION);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handlerで少し遅らせてからダイアログを閉じて終了する。
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Runs 500 ms after the broadcast, on the thread that delivered it.
                        mDialogManager.closeProgressDlg();
                        finish();
                    }
                }, 500);
            }
        };
        // Registered before startService below, so a finish broadcast sent right away is not
        // missed.
        registerReceiver(mReceiver, filter);
        // ContentsFileDeleteAllIntentServiceの起動
        Intent i = new Intent(ContentsFileDeleteAllActivity.this, ContentsFileDeleteAllIntentService.class);
        startService(i);
    }

    @Override
    protected void onReset() {
    }
    
    @Override
    public void onBackPressed() {
        // 戻るキーでは何もさせない
    }
    
    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

}
