/*
 * Base activity that ties each reader screen to application-wide state held by PBApplication.
 * onCreate subscribes to server-error notifications from the network connection and to sign-in/out
 * notifications from the account manager, and onDestroy removes both subscriptions and dismisses
 * leftover dialogs. onResume closes the screen if the application reports an out-of-memory state
 * or the storage check fails. Otherwise it registers a broadcast receiver that repeats the storage
 * check, schedules key input to be enabled after a short delay, and starts custom-event receiving.
 * onPause undoes each of these, and the null checks there cover the early-return paths of
 * onResume.
 */
package com.selletor.ebook.reader.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.talbeza.android.util.ScreenShotUtil;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.common.DebugUtils;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.content.CustomEventReceiver;
import com.selletor.ebook.reader.content.CustomEventReceiverService;
import com.selletor.ebook.reader.main.MainActivity;

import java.util.Observable;
import java.util.Observer;

/**
 * Base class for the reader's activities.
 * 
 */
public class CustomActivity extends Activity {
	/**
	 * Key events are ignored until this delay has passed after onResume, so
	 * that back-to-back 'back' or 'home' key input is not handled by mistake
	 * right after the activity comes to the front.
	 */
	private static final int ACTIVATE_DISPATCH_KEY_EVENT_DELAY = 300;

	private static final int SCREEN_SHOT_PROTECTER_STOP_DELAY = 3000;
	private BroadcastReceiver mReceiver;
	private ScreenShotUtil.ScreenShotProtectListener mScreenShotDetectedListener = null;
	/**
	 * Volatile flag, set only by disableOutOfMemoryErrorHandle, that lets a subclass stay open
	 * even while the application reports an out-of-memory state; it is read at the start of each
	 * onResume.
	 */
	private volatile boolean mEnableOutOfMemoryHandler = true;
	/**
	 * Fetched once in onCreate together with mNc, and only passed on to DebugUtils for key events
	 * that nothing else handled.
	 */
	private MGPurchaseContentsManager mCmgr = null;
	private NetworkConnection mNc = null;
	/**
	 * Created on every onResume and set back to null in onPause, so it is non-null only between
	 * the two.
	 */
	private CustomEventReceiver mCustomEventReceiver = null;

	/**
	 * False from construction until the runnable fires 300 ms after onResume, and set false again
	 * in onPause; while false, dispatchKeyEvent swallows every key.
	 */
	private boolean mIsActivatedDispatchKeyEvent = false;
	/**
	 * A Handler created without a Looper binds to the thread that constructs the activity, so the
	 * flag is written on that thread.
	 */
	private final Handler mHandler = new Handler();
	private final Runnable mActivateDispatchKeyEventRunnable =
			new Runnable() {
				@Override
				public void run() {
					mIsActivatedDispatchKeyEvent = true;
				}
			};

	@Override
	protected void onResume() {
		super.onResume();

		PBApplication pbApp = (PBApplication) getApplication();
		// Returning before anything is registered leaves mReceiver and mCustomEventReceiver null,
		// which the null checks in onPause rely on.
		if (mEnableOutOfMemoryHandler && pbApp.isOutOfMemoryState()) {
			finish();
			return;
		}

		/*
		 * the storage may have changed while the activity was in the
		 * background, so an activity that uses it needs to be closed
		 */
		MGFileManager mgFileManager = pbApp.getFileManager();
		// An ERROR result closes any activity. A SETTING_REQUEST result closes every activity
		// except one implementing MainActivityInterface, which stays open.
		MGFileManager.StorageUpdateResult ret = mgFileManager.initStorage(false);
		if (ret == MGFileManager.StorageUpdateResult.ERROR) {
			finish();
			return;
		} else if ((ret == MGFileManager.StorageUpdateResult.SETTING_REQUEST)
				&& !(this instanceof MainActivity.MainActivityInterface)) {
			finish();
			return;
		}

		// Applies the same two storage rules to broadcasts that arrive while the activity is
		// resumed.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent
						.getAction()
						.equals("com.selletor.ebook.readerStorageManager.ACTION_STORAGE_UPDATE_RESULT_ERROR")) {
					finish();
				} else if (intent
						.getAction()
						.equals("com.selletor.ebook.readerStorageManager.ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST")
						&& !(context instanceof MainActivity.MainActivityInterface)) {
					finish();
				}
			}
		};
		// Registered on every resume and unregistered on every pause, so each registration has
		// exactly one matching unregister.
		registerReceiver(mReceiver, MGFileManager.getActivityFilter());

		// onPause removes this runnable, so a pause within the 300 ms keeps the flag from turning
		// true while the activity is in the background.
		mHandler.postDelayed(mActivateDispatchKeyEventRunnable,
				ACTIVATE_DISPATCH_KEY_EVENT_DELAY);

		mCustomEventReceiver = new CustomEventReceiver(this);
		mCustomEventReceiver.startReceiver();
		// The service start is repeated on each resume, alongside the per-activity receiver.
		CustomEventReceiverService.startCustomEventReceiverService(this);
	}

	@Override
	protected void onPause() {
		/*
		 * ignore key events until the activity is resumed again.
		 */
		mHandler.removeCallbacks(mActivateDispatchKeyEventRunnable);
		mIsActivatedDispatchKeyEvent = false;

		super.onPause();

		// Null after an early return from onResume, and also after the previous pause cleared it.
		if (null != mReceiver) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		/*
		 * stop receiving custom events
		 */
		if (null != mCustomEventReceiver) {
			mCustomEventReceiver.stopReceiver();
			mCustomEventReceiver = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PBApplication pbApp = (PBApplication) getApplication();
		// serverErrorObserver and mSignInOutObserver are field initializers, so they already exist
		// here even though they are declared further down. Each addObserver pairs with a
		// deleteObserver in onDestroy.
		pbApp.getNetworkConnection().addObserver(serverErrorObserver);
		mCmgr = pbApp.getContentsManager();
		mNc = pbApp.getNetworkConnection();
		pbApp.getAccountManager().addObserver(mSignInOutObserver);
	}

	@Override
	protected void onDestroy() {
		PBApplication pbApp = (PBApplication) getApplication();
		pbApp.getNetworkConnection().deleteObserver(serverErrorObserver);
		pbApp.getAccountManager().deleteObserver(mSignInOutObserver);

		/*
		 * close dialog boxes if there are any remaining.
		 */
		MGDialogManager.requestDismissAllDialogs(this);

		// Dialogs are dismissed while the activity is not yet fully torn down.
		super.onDestroy();
	}

	private final Observer serverErrorObserver = new Observer() {
		public void update(Observable observable, Object data) {
			// Requires each notification from the network connection to carry an
			// ObserverNotificationInfo; its mNetworkConnectionInfo is passed to the error dialog.
			MGDialogManager.showServerErrorDialog(
					CustomActivity.this,
					((ObserverNotificationInfo) data).mNetworkConnectionInfo);
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true marks the event as consumed, so keys pressed in the first 300 ms after
		// resume are dropped rather than reaching views or the system.
		if (!mIsActivatedDispatchKeyEvent) {
			return true;
		}

		if (super.dispatchKeyEvent(event)) {
			return true;
		}

		// DebugUtils sees only events that views and the activity left unhandled; returning false
		// then lets default handling proceed.
		if (DebugUtils.dispatchKeyEvent(this, mCmgr, mNc, event)) {
			return true;
		}

		return false;
	}

	/**
	 * backs the main activity out to its top level, or finishes any other
	 * activity
	 */
	protected void onReset() {
		// Replays back-key down/up pairs until checkBackKeyNeed reports false. The pairs go
		// straight to onKeyDown/onKeyUp, bypassing dispatchKeyEvent, so the activation flag does
		// not block them. The loop ends only once the back presses make checkBackKeyNeed false.
		if (this instanceof MainActivity.MainActivityInterface) {
			MainActivity.MainActivityInterface inf = (MainActivity.MainActivityInterface) this;
			while (true) {
				if (!inf.checkBackKeyNeed()) {
					break;
				}
				KeyEvent dEvent = new KeyEvent(
						KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, dEvent);
				KeyEvent uEvent = new KeyEvent(
						KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
				onKeyUp(KeyEvent.KEYCODE_BACK, uEvent);
			}
		} else {
			finish();
		}
	}

	protected void disableOutOfMemoryErrorHandle() {
		mEnableOutOfMemoryHandler = false;
	}

	private final Observer mSignInOutObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {

			// Only Integer payloads reset the screen; any other notification from the account
			// manager is ignored.
			if (data instanceof Integer) {
				onReset();
			}
		}
	};
}
