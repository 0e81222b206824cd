package com.selletor.ebook.reader.content;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps a receiver of the custom events (CustomEventReceiver.CUSTOM_EVENT_LIST) registered while
 * the app runs, also when none of its activities is in front. With an empty event list the
 * service is never started.
 */
public class CustomEventReceiverService extends Service {

	public static void startCustomEventReceiverService(Context context) {
		if(CustomEventReceiver.CUSTOM_EVENT_LIST.length > 0) {
			context.startService(new Intent(context, CustomEventReceiverService.class));
		}
	}

	private BroadcastReceiver mReceiver = null;

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		for (String customEvent : CustomEventReceiver.CUSTOM_EVENT_LIST) {
			filter.addAction(customEvent);
		}
		// No activity is asked here, and no custom event has any processing (as in
		// CustomEventReceiver).
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		};
		registerReceiver(mReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if(mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
