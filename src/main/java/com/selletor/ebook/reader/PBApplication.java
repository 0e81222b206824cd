/*
 * Builds the reader's shared managers once per main process, wires them together and hands them
 * out through the PBContext getters and the static instance field. onCreate returns early for
 * non-owner users and for any process other than the main one. Otherwise initApp creates and
 * cross-links the managers, starts the download service and sets up the shelves. It then starts
 * authentication right away, or waits until the EULA is accepted. Because the early returns skip
 * initManager, the manager getters return null in those processes.
 */
package com.selletor.ebook.reader;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.talbeza.android.util.MultipleUsersUtils;
import com.talbeza.android.util.TextToSpeechManager;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.selletor.ebook.reader.bookshelf.Bookshelf;
import com.selletor.ebook.reader.bookshelf.BookshelfDB;
import com.selletor.ebook.reader.bookshelf.MagazineDB;
import com.selletor.ebook.reader.bookshelf.ShelfUtils;
import com.selletor.ebook.reader.common.ContentsListStatus;
import com.selletor.ebook.reader.common.DebugUtils;
import com.selletor.ebook.reader.common.DebugWindow;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadService;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.inapp_billing.BillingManager;
import com.selletor.ebook.reader.news.RSSItemCache;
import com.selletor.ebook.reader.preference.AccountAuthEventObserver;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.util.DidUtils;
import com.selletor.ebook.reader.util.EulaTools;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PBApplication extends Application implements PBContext {
	/**
	 * Set in onCreate before the user and process checks, so it is non-null even in processes
	 * whose managers were never built; cleared again in onTerminate.
	 */
	public static PBApplication instance = null;

	// Manager classes
	private MGAccountManager mAccountManager;
	private MGDatabaseManager mDatabaseManager;
	private MGDownloadServiceManager mDownloadServiceManager;
	private MGFileManager mFileManager;
	private MGTaskManager mTaskManager;
	private MGPurchaseContentsManager mContentsManager;
	private NetworkConnection mNetworkConnection;
	private MGDownloadManager mDownloadManager;
	private BillingManager mBillingManager;
	private SyncManager mSyncManager;
	
	/**
	 * Pending request URI, handed out once by getRequestUriToMainAndClear; every access goes
	 * through methods synchronized on this object.
	 */
	private String mRequestUriToMain = null;
	private boolean mIsOutOfMemoryState = false;
	/**
	 * Kept so onTerminate can unregister it; stays null until initManager registers it.
	 */
	private BroadcastReceiver mTtsDataInstalledReceiver = null;
	/**
	 * Device IDs filled lazily by getDeviceId_2 and getOldDeviceId; volatile so a value stored on
	 * one thread is seen by the others.
	 */
	private volatile String mDid = null;
	private volatile String mOldDid = null;

	static {
		// Runs when the class is first loaded, so the native library is present before onCreate or
		// any manager code runs.
		System.loadLibrary("mgv");
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	@Override
	public void onCreate() {
		Log.i("PUBLIS", "PBApplication.onCreate()");
		super.onCreate();
		
		// Crash reporting is set up before the owner and process checks, so it is active in every
		// process of the app.
		Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());

		instance = this;

		// This function gives early return for non-owner users
		if (!MultipleUsersUtils.isOwnerUser(this)) {
			return;
		}
		
		// Secondary processes of the app also create this Application object; only the main
		// process goes on to build the managers.
		if (!this.checkNeedInitApp()) {
			return;
		}
		
		this.initApp();
	}
	
	/**
	 * Check if this instance of process need initialize
	 * @return result boolean
	 */
	private boolean checkNeedInitApp() {
    	// The process counts as main only if its own PID entry has exactly the package name as
    	// process name; a name such as "com.selletor.ebook.reader:service" fails the equals check,
    	// and no match returns false.
    	final int pid = android.os.Process.myPid();
        final String checkName = "com.selletor.ebook.reader";
        final ActivityManager actMgr = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> listProcess = actMgr.getRunningAppProcesses();
        
        boolean found = false;
        
        for(final ActivityManager.RunningAppProcessInfo processInfo : listProcess) {
        	if (processInfo.pid == pid && processInfo.processName.equals(checkName)) {
        		found = true;
        		break;
        	}
        }
        
        return found;
	}
	
	private void initApp() {
		Log.i("PUBLIS", "PBApplication.initApp()");
		// Must come first, because every later step in initApp reads the manager fields set here.
		this.initManager();

		// Set manager instance to RSSItemCache
		RSSItemCache.setManager(this.mNetworkConnection, this.mDatabaseManager);

		// Start the download service
		startService(MGDownloadService.generateServiceInitializeIntent(this));

		// Registers an observer on mContentsManager, so it depends on initManager having created
		// that manager.
		this.initShelfDb();

		new AccountAuthEventObserver(this, this.getNetworkConnection(), this.mSyncManager, this.mContentsManager).restartIfNecessary();
		
		// Get whether the app is debuggable or not.
		boolean isDebuging = false;
		try {
			// Masks ApplicationInfo.flags with 2, the debuggable flag; if the package lookup
			// fails, the app is treated as not debuggable.
			isDebuging = 2 == (getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).applicationInfo.flags & 2);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("PUBLIS", e.toString());
		}
		
		if (isDebuging) {
			DebugUtils.init(true);
			DebugWindow.init(this, this.mContentsManager, this.mNetworkConnection, this.mSyncManager, this.mAccountManager);
		}
		
	    // Runs before either authentication path, so the connection is prepared even when
	    // authentication waits for the EULA.
	    mNetworkConnection.initDoAuth();

		if (!EulaTools.checkNeedShowEulaScreen(this, this.mDatabaseManager)) {
			// Start authentication process
			startAuth();
		} else {
			final EulaTools eulaTools = EulaTools.getInstance();
			// The observer removes itself only when the user agrees, so a refusal leaves it
			// registered and a later agreement still starts authentication.
			eulaTools.addObserver(new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					// The EULA notification data must be a non-null Boolean for this unboxing cast
					// to succeed.
					boolean isAgree = (Boolean)data;
					if (isAgree) {
						eulaTools.deleteObserver(this);
						// Start authentication process
						startAuth();
					}
				}
			});
		}
	}

	/**
	 * Creates every manager first and connects them afterwards through setManager calls. The
	 * managers refer to each other in cycles, for example the contents and database managers each
	 * hold the other, and constructors alone cannot set that up.
	 */
	private void initManager() {
		PublisPreferenceManager.init(this);

		// new managers
		this.mDatabaseManager = new MGDatabaseManager(this);
		// The first getDeviceId_2 and getOldDeviceId calls happen here, so both IDs are cached
		// from this point on.
		this.mFileManager = new MGFileManager(this, this.getDeviceId_2(), this.getOldDeviceId());
		this.mDownloadServiceManager = new MGDownloadServiceManager(this, this.getDeviceId_2());
		this.mContentsManager = new MGPurchaseContentsManager(this, this.getDeviceId_2());
		this.mNetworkConnection = new NetworkConnection(this, this.getDeviceId_2());
		this.mDownloadManager = new MGDownloadManager(this, this.getDeviceId_2());
		this.mAccountManager = new MGAccountManager(this, this.getDeviceId_2());
		this.mTaskManager = new MGTaskManager(this, this.getDeviceId_2(), this.getOldDeviceId());
		this.mBillingManager = new BillingManager(this);
		this.mSyncManager = new SyncManager(this);
		MGConnectionManager.init(this.mDatabaseManager);

		// assign managers
		this.mFileManager.setManager(this.mDatabaseManager);
		// Runs only after the database manager has been attached to the file manager on the line
		// above.
		this.mFileManager.initStorage(true);
		this.mTaskManager.setManager(this.mFileManager, this.mDownloadManager, this.mDatabaseManager);
		this.mDownloadManager.setManager(this.mFileManager, this.mDatabaseManager, this.mContentsManager, this.mTaskManager, this.mAccountManager, this.mDownloadServiceManager, this.mNetworkConnection);
		this.mContentsManager.setManager(this.mDatabaseManager, this.mFileManager, this.mDownloadManager, this.mTaskManager, this.mAccountManager, this.mBillingManager, this.mSyncManager, this.mNetworkConnection);
		this.mDatabaseManager.setManager(this.mContentsManager);
		this.mAccountManager.setManager(this.mDatabaseManager, this.mTaskManager);
		this.mAccountManager.addObserver(new DialogDisplayInterpreter(this));
		this.mAccountManager.addObserver(new AccountAuthEventObserver(this, this.mNetworkConnection, this.mSyncManager, this.mContentsManager));
		// The shared connection manager starts with no cookie.
		MGConnectionManager.setCookie(null);
		this.mDownloadServiceManager.setManager(this.mContentsManager, this.mDatabaseManager, this.mFileManager);
		this.mNetworkConnection.setManager(this.mAccountManager, this.mContentsManager);
		// Contents are initialized only after the contents manager and every manager passed to it
		// have been wired.
		this.mContentsManager.initContents();
		this.mBillingManager.setManager(this.mTaskManager, this.mAccountManager);
		this.mSyncManager.setManager(this.mFileManager, this.mContentsManager, this.mDatabaseManager, this.mAccountManager, this.mNetworkConnection, this.mDownloadManager, this.mDownloadServiceManager, this.getDeviceId_2());
		// Started last among the managers, once all its dependencies have been supplied.
		this.mSyncManager.start();
		
		final TextToSpeechManager ttsMgr = TextToSpeechManager.getInstance();
		ttsMgr.init(getApplicationContext());

		// Reinitialize the TTS manager when new TTS data is installed
		IntentFilter filter = new IntentFilter();
		filter.addAction(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED);
		// When TTS data is installed, the shared TTS manager is shut down and initialized again so
		// it picks up the new data.
		mTtsDataInstalledReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if(action.equals(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED)){
					final TextToSpeechManager ttsMgr = TextToSpeechManager.getInstance();
					ttsMgr.shutdown();
					ttsMgr.init(getApplicationContext());
				}
			}
		};
		registerReceiver(mTtsDataInstalledReceiver, filter);
	}

	private void initShelfDb() {
		// The preset shelf builder leaves the list it receives unchanged.
		final BookshelfDB shelfDb = new BookshelfDB(getApplicationContext(), this.mDatabaseManager, this.mContentsManager, this.mNetworkConnection, new BookshelfDB.PresetShelfBuilder() {
			@Override
			public void initializeBookshelfList(ArrayList<Bookshelf> bookshelfList) {
			}
		});
		shelfDb.setDefaultShelves();
		new MagazineDB(this.mDatabaseManager, this.mContentsManager);
		// Adds a title to the main bookshelf when its download finishes with response 0, or when
		// its status becomes progressive downloading or purchased-and-downloaded.
		Observer observer = new Observer() {
			private void updateDownloading(ObserverNotificationInfo.DownloadingInfo _downloadingInfo) {
				if (_downloadingInfo == null) {
					return;
				}
				final String contentsId = _downloadingInfo.mContentsId;
				switch (_downloadingInfo.mNotifyType) {
				case DOWNLOADINGINFO_DOWNLOADED:
					// Only a response of 0 adds the title; other responses and other notify types
					// change nothing.
					if (_downloadingInfo.mResponse == 0) {
						ShelfUtils.addToMainBookshelf(contentsId, PBApplication.this.mDatabaseManager);
					}
					break;
				default:
					break;
				}
			}
			
			@Override
			public void update(Observable 			obs,
					Object 				obj) {
				// Assumes every notification from the contents manager is an
				// ObserverNotificationInfo; observer types other than the two checked are ignored.
				ObserverNotificationInfo notification = (ObserverNotificationInfo)obj;
				if (notification.mObserverType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
					this.updateDownloading(notification.mDownloadingInfo);
				} else if (notification.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
					if (notification.mContentsStatusInfo.mNewStatus == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
						ShelfUtils.addToMainBookshelf(notification.mContentsStatusInfo.mContentsId, PBApplication.this.mDatabaseManager);
					} else if (notification.mContentsStatusInfo.mNewStatus == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED) {
						ShelfUtils.addToMainBookshelf(notification.mContentsStatusInfo.mContentsId, PBApplication.this.mDatabaseManager);
					}
				}
			}
		};
		this.mContentsManager.addObserver(observer);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		this.mContentsManager.destroy();
		this.mTaskManager.destroy();
		this.mNetworkConnection.destroy();
		MGConnectionManager.destroy();

		TextToSpeechManager ttsMgr = TextToSpeechManager.getInstance();
		ttsMgr.shutdown();
		
		// The field is nulled after unregistering, so the receiver is unregistered at most once.
		if(mTtsDataInstalledReceiver != null){
			unregisterReceiver(mTtsDataInstalledReceiver);
			mTtsDataInstalledReceiver = null;
		}
		instance = null;
	}

	
	@Override
	public MGDatabaseManager getDatabaseManager() {
		return this.mDatabaseManager;
	}

	@Override
	public MGFileManager getFileManager() {
		return this.mFileManager;
	}

	@Override
	public String getDeviceId_2() {
		// The first call asks DidUtils and caches the answer; a null answer is not cached, so the
		// next call asks again.
		if (this.mDid != null) {
			return this.mDid;
		}
		this.mDid = DidUtils.getDeviceId(this);
		return this.mDid;
	}
	
	public String getOldDeviceId() {
		// Works like getDeviceId_2, caching DidUtils.getOldDeviceId instead.
		if (this.mOldDid != null) {
			return this.mOldDid;
		}
		this.mOldDid = DidUtils.getOldDeviceId(this);
		return this.mOldDid;
	}

	@Override
	public MGDownloadServiceManager getDownloadServiceManager() {
		return this.mDownloadServiceManager;
	}

	@Override
	public NetworkConnection getNetworkConnection() {
		return this.mNetworkConnection;
	}

	@Override
	public MGDownloadManager getDownloadManager() {
		return this.mDownloadManager;
	}
	
	@Override
	public MGAccountManager getAccountManager() {
		return this.mAccountManager;
	}

	@Override
	public MGTaskManager getTaskManager() {
		return this.mTaskManager;
	}

	@Override
	public MGPurchaseContentsManager getContentsManager() {
		return this.mContentsManager;
	}

	@Override
	public BillingManager getBillingManager() {
		return this.mBillingManager;
	}

	/**
	 * Called directly from initApp or from the EULA observer; without a stored account it does
	 * nothing, so the network connection is initialized only for an existing account.
	 */
	void startAuth() {
		Log.v("PUBLIS", "## PBApplication::startAuth");

		if (mAccountManager.getAccount() != null) {
	        this.mNetworkConnection.init();
		}
	}

	/**
	 * Reads and clears under one lock, so two callers can never both receive the same URI.
	 */
	public synchronized String getRequestUriToMainAndClear() {
		final String ret = this.mRequestUriToMain;
		
		this.mRequestUriToMain = null;
		
		return ret;
	}
	
	public synchronized void setRequestUriToMain(String _requestUri) {
		this.mRequestUriToMain = _requestUri;
	}
	
	/**
	 * Flag set and cleared by callers and read through isOutOfMemoryState; all three methods lock
	 * this object.
	 */
	public synchronized void setOutOfMemoryState() {
		this.mIsOutOfMemoryState = true;
	}
	
	public synchronized void resetOutOfMemoryState() {
		this.mIsOutOfMemoryState = false;
	}
	
	public synchronized boolean isOutOfMemoryState() {
		return this.mIsOutOfMemoryState;
	}

	@Override
	public SyncManager getSyncManager() {
		return this.mSyncManager;
	}
}
