/*
 * Screen that lists the storage locations content can be saved to, marks the one held in the
 * download-target preference, and saves the user's choice. On creation, if a download is running,
 * it cancels all downloads, shows a wait dialog and registers an Observer with the download
 * service manager. That observer re-checks after a delay on each notification; once nothing is
 * downloading it removes itself, closes the dialog and checks the saved target. While the screen
 * is in the foreground, the file manager is in storage-selecting mode, a broadcast receiver
 * refreshes the list, and an alert appears if the saved target is not currently writable. The Back
 * key is held back with a toast while the storage path update reports STORAGE_SELECTING.
 */
package com.selletor.ebook.reader.preference;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.common.StorageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * 保存先選択Activity
 *
 */
public class SettingDownloadTargetActivity extends CustomActivity {


    /**
     * Delay between cancelling downloads and re-checking. Because check() removes any pending
     * check first, several notifications within this window collapse into one check.
     */
    private static final int CHECK_DELAY = 500; //[ms]

    private PublisPreferenceManager mPreferenceManager = null;
    private DownloadTargetItemListAdapter mAdapter;
    private ListView mListView = null;
    private BroadcastReceiver mReceiver = null;
    private MGDownloadManager mDlmgr;
    private MGDownloadServiceManager mDlsmgr;
    private MGDialogManager mDlgmgr;
    /**
     * Runs the wait steps one after another on the thread that created the activity; onDestroy
     * clears anything still pending.
     */
    private final Handler mHandler = new Handler();
    /**
     * Alert shown when the saved target is not writable; null whenever no alert is showing.
     */
    private AlertDialog mTargetDialog = null;
    /**
     * True only between onResume and onPause. showTargetDialog does nothing while it is false, so
     * a wait that ends while paused shows its alert at the next onResume.
     */
    private boolean mIsForeground = false;
    /**
     * Kept so onDestroy can unregister the observer if the wait has not finished.
     */
    private Observer mWaitObserver = null;

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferenceManager = PublisPreferenceManager.getInstance();
        PBApplication pbApp = (PBApplication) getApplication();
        mDlmgr = pbApp.getDownloadManager();
        mDlsmgr = pbApp.getDownloadServiceManager();
        mDlgmgr = new MGDialogManager(this);


        setContentView(R.layout.setting_download_target);

        //タイトル表示
        final TextView titleView = (TextView) findViewById(android.R.id.title);
        titleView.setText(getString(R.string.setting_download_target));

        //adapter作成
        final StorageType[] storageList = MGFileManager.getAllDestinationStorageTypeToSave();
        mAdapter = new DownloadTargetItemListAdapter();
        // One row per storage type; the converters throw IllegalStateException for any type other
        // than DEFAULT.
        for (final StorageType storageType: storageList) {
            final String title = convertStorageTypeToMenuItemWording(storageType);
            final int target = convertStorageTypeToDownloadTarget(storageType);
            final DownloadTargetItem item = new DownloadTargetItem(getApplicationContext(), title, target);
            mAdapter.add(item);
        }

        //listview作成
        mListView = (ListView) findViewById(R.id.setting_download_target_item);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;
                DownloadTargetItem item = (DownloadTargetItem) listView.getItemAtPosition(position);
                // The preference must hold an Integer; it is unboxed here.
                int currentTarget = (Integer) mPreferenceManager.getPreferenceValue(R.string.setting_key_download_target);
                // The preference is written and the toast shown only when the target actually
                // changes; the screen closes either way. Rows for unwritable storage never reach
                // this listener because the adapter reports them as disabled.
                if (currentTarget != item.getTarget()) {
                    mPreferenceManager.setPreferenceValue(R.string.setting_key_download_target, item.getTarget());
                    mPreferenceManager.commit();
                    Toast.makeText(getApplicationContext(), R.string.setting_download_target_target_changed, Toast.LENGTH_SHORT).show();
                }
                finish();
            }

        });

        //ダウンロード中であれば中断して終了を待つ
        if(!checkConditionAndShowMsg()){
        }
    }

	@Override
	protected void onResume() {
		// Set before the rest of onResume, so the showTargetDialog call at the end sees the screen
		// as foreground.
		mIsForeground  = true;
		final PBApplication pbApp = (PBApplication) getApplication();
		final MGFileManager fileManager = pbApp.getFileManager();
		// Storage-selecting mode stays on only while the screen is visible; onPause turns it off.
		fileManager.setStorageSelectingMode(true);

		super.onResume();

		//adapter更新
		mAdapter.notifyDataSetChanged();

		//receiver作成
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				//adapter更新
				mAdapter.notifyDataSetChanged();
			}

		};
		//receiver登録
		registerReceiver(mReceiver, MGFileManager.getSettingDownloadTargetActivityFilter());

		//ダウンロード中でなければ保存先をチェック
		if (checkWaitCondition()) {
			showTargetDialog();
		}
	}

	@Override
	protected void onPause() {
		mIsForeground  = false;
		// The alert is closed before pausing, and the field is cleared so the next resume can show
		// it again.
		dismissTargetDialog();
		super.onPause();

		//receiver登録解除
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		final PBApplication pbApp = (PBApplication) getApplication();
		final MGFileManager fileManager = pbApp.getFileManager();
		fileManager.setStorageSelectingMode(false);
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Stops the download wait in case it has not finished, and closes its wait dialog.
		if (mWaitObserver != null) {
			deleteObserverWait(mWaitObserver);
			mWaitObserver = null;
		}
		// Drops pending check and dismiss runnables so they cannot run after the activity is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);
		mDlgmgr.closeProgressDlg();
    }

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = false;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				final PBApplication pbApp = (PBApplication) getApplication();
				final MGFileManager Flmgr = pbApp.getFileManager();
				// The storage path setting is updated on every Back press.
				final MGFileManager.StorageUpdateResult storageUpd = Flmgr.updateStoragePathSetting();

				// On STORAGE_SELECTING, the break skips super.onKeyDown, so the default Back
				// handling does not start. Any other result has no break and falls through into
				// default, so Back proceeds normally.
				if (storageUpd == MGFileManager.StorageUpdateResult.STORAGE_SELECTING) {
					Toast.makeText(getApplicationContext(), R.string.setting_download_target_invalid_storage, Toast.LENGTH_SHORT).show();
					break;
				}
			}
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}

		return ret;
	}

	/**
	 * 保存先選択ダイアログ表示
	 */
	private void showTargetDialog() {
		// Skips showing the alert while backgrounded or while one is already showing.
		if (!mIsForeground) {
			return;
		}
		if (mTargetDialog != null && mTargetDialog.isShowing()) {
			return;
		}
		//保存先選択ダイアログ表示
		final Integer currentTargetInt = (Integer) mPreferenceManager.getPreferenceValue(R.string.setting_key_download_target);
		final int currentTarget = currentTargetInt;
		final StorageType storageType = convertDownloadTargetToStorageType(currentTarget);
		final StorageType[] writableStorageList = MGFileManager.getCurrentWritableStorageTypeList();
		boolean contain = Arrays.asList(writableStorageList).contains(storageType);
		// The alert appears only when the saved target is missing from the currently writable
		// list; otherwise nothing is shown.
		if (!contain) {
			mTargetDialog = MGDialogManager.showSingleBtnAlertDlg(
					this,
					getString(R.string.setting_download_target_invalid_storage),
					getString(R.string.dialog_ok),
					false, null);
			mTargetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Clears the reference when the alert closes, so a later showTargetDialog can
					// show it again.
					mTargetDialog = null;
				}

			});
		}
	}

	/**
	 * 保存先選択ダイアログ削除
	 */
	private void dismissTargetDialog() {
		if (mTargetDialog != null && mTargetDialog.isShowing()) {
			mTargetDialog.dismiss();
		}
		// Cleared even when the alert was not showing.
		mTargetDialog = null;
	}

	// ここからダウンロード検知部分
	/**
	 * 待つ条件をチェック
	 * コンテンツダウンロードはユーザーの操作で中断し得る（バックグランドイベント）
	 *
	 * @return 待つ必要がない場合はtrue
	 */
	private boolean checkWaitCondition() {
		return !mDlmgr.isDownloading();
	}
	/**
	 * 監視の開始
	 * @param observer
	 */
	private void addObserverWait(Observer observer) {
		mDlsmgr.addObserver(observer);
	}
	/**
	 * 監視の停止
	 * @param observer
	 */
	private void deleteObserverWait(Observer observer) {
		mDlsmgr.deleteObserver(observer);
	}
	/**
	 * バックグランドのキャンセル/中断
	 */
	private void cancelBackgroundEvent() {
		mDlmgr.cancelDownloadAll();
	}
	// ここまでダウンロード検知部分

	/**
	 * ダウンロード中であれば中断して終了を待ち、
	 * その後保存先のチェックを行う
	 * @return 待つ必要がない場合はtrue
	 */
	private boolean checkConditionAndShowMsg() {
		// Returns true right away when nothing is downloading. Otherwise it starts the
		// asynchronous wait and returns false, and the wait ends in a showTargetDialog call.
		boolean result = false;
		if (checkWaitCondition()) {
			result = true;
		} else {
			final Observer observer = new Observer() {

				/*
				 * ダウンロード完了通知またはその他の通知を受けたら、条件チェックを予約する
				 */
				/* (非 Javadoc)
				 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
				 */
				@Override
				public void update(Observable o, Object arg) {
					// Download notifications trigger a check only when their type is DOWNLOADED;
					// any other argument, including null, always triggers a check.
					if (arg instanceof ObserverNotificationInfo
							&& ((ObserverNotificationInfo)arg).mObserverType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
						onDownloadNotify(((ObserverNotificationInfo)arg).mDownloadingInfo);
					} else {
						check();
					}
				}

				private void onDownloadNotify(ObserverNotificationInfo.DownloadingInfo arg) {
					final ObserverNotificationInfo.DownloadingInfo downInfo = arg;
					if (downInfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
						check();
					}
				}

				/**
				 * 保存先チェックダイアログを表示する
				 */
				private void init() {
					showTargetDialog();
				}

				/** コンテンツ保存終了を待つ→wait終了
				 */
				private void done() {
					// The observer unregisters itself first so later notifications cannot schedule
					// further checks.
					deleteObserverWait(this);
					mHandler.removeCallbacks(mWaitDialogDismiss);
					mHandler.post(mWaitDialogDismiss);
				}
				/**
				 * 待つ条件を満たしたかチェック、その後ディレイ必要
				 */
				private void check() {
					// Restarts the delay on each call, so a burst of notifications results in a
					// single check.
					mHandler.removeCallbacks(mCheckConditionEvent);
					mHandler.postDelayed(mCheckConditionEvent, CHECK_DELAY);
				}
				/**
				 * 待ち終了。ウエイトダイアログを消し、保存先チェックを行う。
				 */
				private final Runnable mWaitDialogDismiss = new Runnable() {
					public void run() {
						mDlgmgr.closeProgressDlg();
						// The target check is skipped if the activity is already finishing.
						if (!isFinishing() ) {
							init();
						}
					}
				};
				/**
				 * ダウンロードを中断し、待つ必要がなくなれば終了処理へ
				 */
				private final Runnable mCheckConditionEvent = new Runnable() {
					public void run() {
						// Every check cancels downloads again, since one may still be stopping.
						// The wait ends only once none is running; otherwise the next notification
						// schedules another check.
						cancelBackgroundEvent();
						if (checkWaitCondition()) {
							done();
						}
					}
				};
			};

			//observerの登録
			addObserverWait(observer);
			// The observer is registered before the first cancel, so no notification caused by the
			// cancel is missed.
			mWaitObserver = observer;
			//ウエイトダイアログ表示
			mDlgmgr.showProgressDlg(null, getString(R.string.accountauth_msg_stay_aminuts),false);
			//ダウンロードを中断後、条件チェックを行う
			mHandler.post(new Runnable() {

				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					// After cancelling, a second post calls update(null, null). A null argument
					// takes the check() path, so the delayed check loop starts even if no
					// notification ever arrives.
					cancelBackgroundEvent();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							observer.update(null, null);
						}
					});
				}

			});
		}
		return result;
	}

	/**
	 *
	 * @param storageType 変換前
	 * @return 変換後
	 */
	private String convertStorageTypeToMenuItemWording(final StorageType storageType) {
		String ret;

		// Only DEFAULT is supported; the storage list must contain nothing else or onCreate
		// throws.
		switch (storageType) {
		case DEFAULT:
			ret = getString(R.string.setting_download_target_sdcard);
			break;
		default:
			throw new IllegalStateException("convertStorageTypeToMenuItemWording() storageType is invalid");
		}

		return ret;
	}

	/**
	 *
	 * @param storageType 変換前
	 * @return 変換後
	 */
	private int convertStorageTypeToDownloadTarget(final StorageType storageType) {
		int ret;

		switch (storageType) {
		case DEFAULT:
			ret = getResources().getInteger(R.integer.contents_storage_from_environment_getexternalstoragedirectory);
			break;
		default:
			throw new IllegalStateException("convertStorageTypeToDownloadTarget() storageType is invalid");
		}

		return ret;
	}

	/**
	 * 保存先種別 → StorageType 変換
	 * @param target 保存先種別
	 * @return StorageType種別
	 */
	private StorageType convertDownloadTargetToStorageType(final int target) {
		// The only target value recognized is the external-storage integer resource; any other
		// stored preference makes this throw, including from showTargetDialog and from each row's
		// isEnabled.
		if (target == getResources().getInteger(R.integer.contents_storage_from_environment_getexternalstoragedirectory)) {
			return StorageType.DEFAULT;
		}
		throw new IllegalStateException("convertDownloadTargetToStorageType() target is invalid");
	}

	private class DownloadTargetItem {

		/**
		 * Receives the application context from onCreate and uses it to inflate the row.
		 */
		private final Context mContext;
		/**
		 * タイトル（必須、非表示不可）
		 */
		private final String mTitle;
		/**
		 * 保存先種別
		 */
		private final int mTarget;
		/**
		 * Viewにアイテムタイプを区別するための値
		 */
		private final int mViewType = 0;

		/**
		 * コンストラクタ
		 * @param context コンテキスト
		 * @param title タイトル（必須、非表示不可）
		 * @param target 保存先種別
		 */
		public DownloadTargetItem(final Context context, final String title, final int target) {
			mContext = context;
			mTitle = title;
			mTarget = target;
		}

		/**
		 * タイトルを取得
		 * @return タイトル
		 */
		public String getTitle() {
			return mTitle;
		}

		/**
		 * 保存先種別を取得
		 * @return 保存先種別
		 */
		public int getTarget() {
			return mTarget;
		}

		/**
		 * Viewにアイテムタイプを区別するための値
		 * @return アイテムタイプ区別値
		 */
		public int getViewType() {
			return mViewType;
		}

		/**
		 * アイテムのViewを生成
		 * @return View
		 */
		public View getView() {

			// A fresh view is inflated on every call; the adapter ignores convertView.
			final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.setting_checkmark_page_item, null);

			//タイトル
			final String title = getTitle();
			final TextView tv = (TextView) view.findViewById(android.R.id.title);
			if (tv != null) {
				if(title != null) {
					tv.setText(title);
				}
				//選択不可項目
				if(!isEnabled()) {
					tv.setTextColor(getResources().getColor(R.color.setting_disable));
				}

			}

			//選択済みのものにチェックマークを付ける
			final Integer currentTargetInt = (Integer) mPreferenceManager.getPreferenceValue(R.string.setting_key_download_target);
			final int currentTarget = currentTargetInt;
			if (getTarget() == currentTarget) {
				final ImageView chkmarktImg = (ImageView) view.findViewById(R.id.setting_checkmark_img);
				chkmarktImg.setVisibility(View.VISIBLE);
			}

			return view;
		}

		/**
		 * 利用可能かチェック
		 * @return 利用可能な場合はtrue,不可な場合はfalse
		 */
		public boolean isEnabled() {
			// Writability is queried live on each call, which is why the broadcast receiver
			// triggers a refresh.
			StorageType storageType = convertDownloadTargetToStorageType(getTarget());
			StorageType[] writableStorageList = MGFileManager.getCurrentWritableStorageTypeList();
			return Arrays.asList(writableStorageList).contains(storageType);
		}

	}

	/**
	 * 保存先Listのアダプタ
	 */
	private class DownloadTargetItemListAdapter extends BaseAdapter {


		private final ArrayList<DownloadTargetItem> mItemArray = new ArrayList<DownloadTargetItem>();

		/**
		 * 要素の追加
		 * @param item 追加アイテム
		 */
		public void add(final DownloadTargetItem item) {
			mItemArray.add(item);
		}

		/**
		 * (非 Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return mItemArray.size();
		}

		/**
		 * (非 Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public DownloadTargetItem getItem(int position) {
			return mItemArray.get(position);
		}

		/**
		 * (非 Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * (非 Javadoc)
		 * @see android.widget.BaseAdapter#getItemViewType(int)
		 */
		@Override
		public int getItemViewType(int position) {
			// Always 0 through DownloadTargetItem, which is consistent with getViewTypeCount
			// returning 1.
			return mItemArray.get(position).getViewType();
		}

		/**
		 * (非 Javadoc)
		 * @see android.widget.BaseAdapter#getViewTypeCount()
		 */
		@Override
		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * (非 Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DownloadTargetItem item = mItemArray.get(position);
			return item.getView();
		}

		/**
		 * (非 Javadoc)
		 * @see android.widget.BaseAdapter#isEnabled(int)
		 */
		@Override
		public boolean isEnabled(int position) {
			// A row reported as disabled cannot be clicked in the ListView, so the click listener
			// never saves an unwritable target.
			DownloadTargetItem item = mItemArray.get(position);
			return item.isEnabled();
		}

	}

}
