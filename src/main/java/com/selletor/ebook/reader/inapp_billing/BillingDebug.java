/*
 * Provides one shared debug switch that pauses billing for five seconds at a chosen step.
 * displayDebugMethodSelection lets the user pick the step through BillingDebugSelectionDialog, and
 * doDebug, called at each step with that step's index into mStrList, sleeps the calling thread
 * when it matches. setManager must run first, or a matching doDebug throws.
 */
package com.selletor.ebook.reader.inapp_billing;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

public class BillingDebug {
	
	static private BillingDebug mSingleton = null;
	
	/**
	 * -1 means no stop point is chosen, so doDebug never matches.
	 */
	private int mDebugNo = -1;
	private WifiManager mWifiMgr = null;
	private final String[] mStrList = {
			"GenerateNonceで停止",
			"GetPurchaseInformationで停止",
			"Verifyで停止",
			"ConfirmNotificationで停止",
			"RestoreTransactionで停止",
	};
	
	BillingDebug() {
		
	};
	
	public static BillingDebug getInstance() {
		if(mSingleton == null) {
			mSingleton = new BillingDebug();
		}
		return(mSingleton);
	}
	
	public void setManager(WifiManager wifiMgr) {
		// instanceof is false for null, so a null argument leaves the previous manager in place.
		if(wifiMgr instanceof WifiManager) {
			mWifiMgr = wifiMgr;
		}
		return;
	}
	
	/*
	 * 停止要求があったポイントの場合、5秒間待機する。
	 */
	public void doDebug(int dbgPoint) {
		if(mDebugNo == dbgPoint) {
			Log.i("PUBLIS", "(billing)" + mStrList[dbgPoint] + "しました。");
			if(mWifiMgr == null) throw new RuntimeException("(BillingDebug)mWifiMgr has not been set");
			try {
				Thread.currentThread().sleep(5 * 1000);
			} catch (InterruptedException e) {
				Log.i("PUBLIS", "(billing):InterruptedException");
				e.printStackTrace();
			}
		}
		return;
	}
	
	public void displayDebugMethodSelection(Context pContext) {
		
		BillingDebugSelectionDialog dlg = new BillingDebugSelectionDialog(pContext, mDebugNo,mStrList);
		dlg.setOnSelectionFinished(new BillingDebugSelectionDialog.OnSelectionFinished() {
			@Override
			public void onSelectionFinished(int position) {
				Log.i("PUBLIS", "BillingDebug.onSelectionFinished() :" + Integer.toString(position));
				// The dialog's cancel button reports -1, which turns stopping off again.
				mDebugNo = position;
			}
		});
		dlg.show();
		return;
	}
}
