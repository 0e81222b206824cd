/*
 * Listens for broadcasts whose action is in CUSTOM_EVENT_LIST while registered on the given
 * activity, and asks that activity, if it implements CustomEventInterface, whether each event may
 * run. Call startReceiver before stopReceiver; both do nothing while the list is empty, as it is
 * here.
 */
package com.selletor.ebook.reader.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class CustomEventReceiver extends BroadcastReceiver {

	public interface CustomEventInterface {
		// イベント通知
		public InquiryResult onCustomEventNotify(String event);
	}

	public enum InquiryResult {
		RESULT_OK, RESULT_NG,
		;
		
		/**
		 * Only RESULT_OK gives true; a null result throws NullPointerException at the switch.
		 */
		static boolean checkInqueryResultCanExecCustomEvent(InquiryResult result) {
			boolean ret = false;
			switch(result) {
			case RESULT_OK:
				ret = true;
				break;
			default:
				ret = false;
			}
			return ret;
		}
	}
	
	public CustomEventReceiver(Activity activity) {
		mActivity = activity;
	}

	public void startReceiver() {
		if(CUSTOM_EVENT_LIST.length > 0) {
			IntentFilter filter = new IntentFilter();
			for (String customEvent : CUSTOM_EVENT_LIST) {
				filter.addAction(customEvent);
			}
			mActivity.registerReceiver(this, filter);
		}
	}

	public void stopReceiver() {
		// Same guard as startReceiver, so unregistering happens only when registering could have
		// happened.
		if(CUSTOM_EVENT_LIST.length > 0) {
			mActivity.unregisterReceiver(this);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(checkCustomEvent(action) == true) {
			if(isCustomEventExecute(action) == true) {
				// 実行可能なカスタムイベントに対する処理はなし
			}
		}
	}

	private boolean checkCustomEvent(String action) {
		boolean ret = false;
		for (String customEvent : CUSTOM_EVENT_LIST) {
			// Called as customEvent.equals(action), so a null action simply never matches.
			if (customEvent.equals(action)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	private boolean isCustomEventExecute(String action) {
		// Starts as true, so an activity that does not implement CustomEventInterface lets every
		// listed event run.
		boolean ret = true;
		if (mActivity instanceof CustomEventInterface) {
			// カスタムイベント実行するか確認
			InquiryResult result = ((CustomEventInterface) mActivity)
					.onCustomEventNotify(action);
			ret = InquiryResult.checkInqueryResultCanExecCustomEvent(result);
		}
		return ret;
	}

	private final Activity mActivity;
	public static final String[] CUSTOM_EVENT_LIST = {
	};

}
