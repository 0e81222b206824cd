/*
 * Activity that runs one purchase or one restore through the application's shared BillingManager
 * and shows a one-button dialog when it fails. onCreate reads the restart flag and request id from
 * the intent extras, registers an Observer on the manager, then either prompts for a restore or
 * asks the manager to request the purchase. Results come back through the Observer into
 * handleBillingResult. While the activity is between onPause and onResume, an error result is held
 * in mPendingResultRequest and replayed by onResume. onActivityResult passes the purchase screen's
 * result code on to the manager.
 */
package com.selletor.ebook.reader.inapp_billing;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGDialogManager;

import java.util.Observable;
import java.util.Observer;

public class BillingPurchaseActivity extends CustomActivity {

	/** ダイアログ */
	private AlertDialog mAlertDlg = null;
	/** 課金：管理・監視クラス */
	private BillingManager mBilMgr = null;
	/** 課金URL送信時の結果コール */
	private Observer mObserver = null;
	/** リクエストId */
	private BillingRequestId mRequestId;
	/** true=課金復旧起動 */
	private boolean mIsRestart = false;
	
	/** true: onPause()~onResume() */
	private boolean mIsPaused = false;
	/** onPause()中に通知を受け取ったがまだ応答していないもの、なければnull */
	private BillingPurchaseResult mPendingResultRequest = null;

	/** 課金購入機能のIntentのResult値 */
	public enum ActivityResult {
		/**
		 * The stored 0 is only what getValue returns; valueOf maps every code except -1 to ERROR.
		 */
		ERROR(0), // Intentのresult値が不正
		/**
		 * -1 is the value of Android's Activity.RESULT_OK.
		 */
		OK(-1); // Intentのresult値が正常値
		
		private ActivityResult(int value){
			this.value = value;
		}
		
		private final int value;
		
		/**
		 * パラメータの値からEnumを生成する
		 * @param value result値
		 * @return 課金購入機能のIntentのResult値
		 */
		public static ActivityResult valueOf(int value){
	        ActivityResult status;
	        // Only -1 becomes OK, so a cancel (0) and any unknown code both give ERROR. For
	        // example, valueOf(0) logs a warning and returns ERROR.
	        switch(value){
	            case -1: status = OK; break;
	            default:
	            	Log.w("PUBLIS", "(billing)");
	                status = ERROR; break;
	        }
	        return status;
	    }
		
		public int getValue(){
			return value;
		}
	}
    
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		Log.i("PUBLIS", "(billing)IN BillingPurchaseActivity.onCreate()");
		super.onCreate( savedInstanceState );
		// The flag defaults to false when the extra is absent, which selects the normal purchase
		// path below.
		mIsRestart = this.getIntent().getBooleanExtra(
				"extra_is_restart_billing", false);
		// This is null if the extra is missing, and it is passed to requestPurchase unchecked.
		mRequestId = 
			(BillingRequestId) this.getIntent().getSerializableExtra(
					"extra_product_id");
			
		// BillingManager
		mObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// The notification data must be a BillingPurchaseResult or null; any other type
				// throws ClassCastException here.
				handleBillingResult((BillingPurchaseResult) data);
			}
		};
		PBApplication pbApp = (PBApplication) getApplication();
		
		mBilMgr = pbApp.getBillingManager();
		// Without a manager the activity stays open with no observer registered and no request
		// made.
		if(mBilMgr == null){
			return;
		}
		
		mBilMgr.setActivity(this);
		// The observer is registered before either branch starts, so results from the restore or
		// the purchase reach handleBillingResult.
		mBilMgr.addObserver(mObserver);
		
		if( mIsRestart ) {
			final String msg = getResources().getString( R.string.in_app_billing_restart_billing );
			final String btnOK = getResources().getString( R.string.in_app_billing_dlg_ok );
			
			MGDialogManager.SingleBtnAlertDlgListener listener = new MGDialogManager.SingleBtnAlertDlgListener() {
				@Override
				public void OnClick() {
					// Order on confirm: start the restore, detach this activity from the manager,
					// let new billing requests through, then close.
					mBilMgr.restoreTransactions();
					mBilMgr.setActivity(null);
					mBilMgr.setAvailableRequestBilling(true);
					finish();
				}
			};
			mAlertDlg = MGDialogManager.showSingleBtnAlertDlg(this, msg, btnOK, listener);
			// If the dialog could not be shown, the listener runs at once, so the restore still
			// happens without a prompt.
			if ( mAlertDlg==null ) listener.OnClick();
			
		} else {
			mBilMgr.requestPurchase(mRequestId, null);
		}
		
		Log.i("PUBLIS", "(billing)OUT BillingPurchaseActivity.onCreate()");
	}
	
	@Override
	public void onPause(){
		super.onPause();
		mIsPaused = true;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		mIsPaused = false;
		// handleBillingResult clears the pending field before it switches, and the activity is no
		// longer paused, so the held result now shows its dialog instead of being stored again.
		if(mPendingResultRequest != null){
			//保留されていたら、アラートを出す
			handleBillingResult(mPendingResultRequest);
		}
	}


	@Override
	public void onDestroy() {
		Log.i("PUBLIS", "(billing)IN BillingPurchaseActivity.onDestroy()");
		super.onDestroy();
		// Dismissing here stops a dialog from outliving its activity window.
		if( mAlertDlg != null ) mAlertDlg.dismiss();
		mAlertDlg = null;
		if(mObserver != null){
			// mObserver may already be null, because handleBillingResult removes and clears it
			// after the first result.
			mBilMgr.deleteObserver(mObserver);
		}
		mObserver = null;
		mBilMgr.setActivity(null);
		
		mPendingResultRequest = null;
		mIsPaused = false;
		Log.i("PUBLIS", "(billing)OUT BillingPurchaseActivity.onDestroy()");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("PUBLIS", "(billing)IN BillingPurchaseActitivity.OnActivityResult");
		Log.i("PUBLIS", "(billing) reqCode-" + Integer.toString(requestCode) +
				" resultCode-" + Integer.toString(resultCode) );
		// The request code is only logged; only the result code, reduced to OK or ERROR, reaches
		// the manager.
		mBilMgr.setPurchaseActivityResult(ActivityResult.valueOf(resultCode));
		Log.i("PUBLIS", "(billing)(billing)OUT BillingPurchaseActitivity.OnActivityResult");
	}
	
	
	/**
	 * ボタン1つのエラーダイアログを表示する
	 * ボタン押下時はActivityを終了し、課金リクエストを再び受け付け可能にする
	 */
	private AlertDialog showSingleButtonErrorDialog(int msgId, int btnStrId) {
		final String msg = getResources().getString(msgId);
		final String btnOK = getResources().getString(btnStrId);
		MGDialogManager.SingleBtnAlertDlgListener listener = new MGDialogManager.SingleBtnAlertDlgListener() {
			@Override
			public void OnClick() {
				// This guard avoids calling finish twice when the listener runs after the activity
				// is already closing.
				if (!isFinishing()) {
					BillingPurchaseActivity.this.finish();
				}
				if (BillingPurchaseActivity.this.mAlertDlg != null) {
					BillingPurchaseActivity.this.mAlertDlg.dismiss();
				}
				BillingPurchaseActivity.this.mAlertDlg = null;
				mBilMgr.setActivity(null);
				mBilMgr.setAvailableRequestBilling(true);
			}
		};
		
		AlertDialog dlg = 
			MGDialogManager.showSingleBtnAlertDlg(this, msg, btnOK, listener);
		// With no dialog, the OK action runs immediately and null is returned, so the caller's
		// mAlertDlg ends up null.
		if ( dlg==null ) listener.OnClick();
		return dlg;
	}
	/**
	 * REQUEST_PURCHASEコールバック処理
	 * エラーの場合はエラーダイアログを表示
	 * @param result
	 */
	private void handleBillingResult(BillingPurchaseResult result) {
		// A null notification is ignored, and the observer stays registered for the next one.
		if(result == null){
			return;
		}
		final int reason = result.mReason;
		// The pending field is cleared first, so the only result kept is one that arrives while
		// paused.
		mPendingResultRequest = null;
		
		Log.i("PUBLIS", "(billing)IN ResponseListener.onBillingResponse()");
		// Reasons 7, 101, 106 and 110 each choose their own message. If paused, the result is
		// saved for onResume instead; for example, reason 101 while paused is stored, and on
		// resume it shows the bind error dialog.
		switch (reason) {
			case 7:
				if(mIsPaused){
					mPendingResultRequest = result;
				}else{
					mAlertDlg = showSingleButtonErrorDialog(
							R.string.in_app_billing_try_connecting_to_market, 
							R.string.in_app_billing_dlg_ok);
				}
				break;
			case 101:
				if(mIsPaused){
					mPendingResultRequest = result;
				}else{
					mAlertDlg = showSingleButtonErrorDialog(
							R.string.in_app_billing_error_bind_to_market, 
							R.string.in_app_billing_dlg_ok);
				}
				break;
			case 106:
				if(mIsPaused){
					mPendingResultRequest = result;
				}else{
					mAlertDlg = showSingleButtonErrorDialog(
							R.string.in_app_billing_ask_inquiry, 
							R.string.in_app_billing_dlg_ok);
				}
				break;	
			case 110:
				if(mIsPaused){
					mPendingResultRequest = result;
				}else{
					mAlertDlg = showSingleButtonErrorDialog(
							R.string.in_app_billing_not_supported, 
							R.string.in_app_billing_dlg_ok);
				}
			break;		
			// Any other reason closes the activity without a dialog and lets new billing requests
			// through.
			default:
				Log.i("PUBLIS", "(billing)BillingPurchaseActivity: msg=" + Integer.toString(reason));
				finish();
				mBilMgr.setAvailableRequestBilling(true);
				break;
		}
		// 監視の削除
		mBilMgr.deleteObserver(mObserver);
		// The observer is removed after the first non-null result in every branch, including the
		// paused one, which is why a held result must be replayed rather than re-received.
		mObserver = null;
	
		Log.i("PUBLIS", "(billing)OUT ResponseListener.onBillingResponse()");
	}
	
}
