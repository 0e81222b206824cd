/*
 * Runs the bookshelf screen. It loads a shelf from BookshelfDB, builds its book list on a
 * background task and binds the result to the grid or the list adapter, whichever is visible. Edit
 * modes and menu views replace the content view; entering edit mode cancels shelf and content
 * syncs, and leaving it schedules a content sync. Observers registered in onResume and removed in
 * onPause report shelf changes, sync start and end, and contents-list pages, mostly through the
 * static mHandler. Tapping a book checks its delivery deadline before starting the download or the
 * viewer, and side tasks handle batch download, deletion, old covers and the next-content id.
 */
package com.selletor.ebook.reader.bookshelf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.util.DateUtils;
import com.talbeza.android.util.TextToSpeechManager;
import com.talbeza.android.util.TextToSpeechUtils;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.ContentsListStatus;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.main.MainActivity;
import com.selletor.ebook.reader.preference.AccountAuthActivity;
import com.selletor.ebook.reader.store.StoreConfig;
import com.selletor.ebook.reader.store.StoreUtils;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.sync.SyncNotifyData;
import com.selletor.ebook.reader.sync.contents.SyncTargetContents;
import com.selletor.ebook.reader.sync.contents.bookshelf.BookShelfSync;
import com.selletor.ebook.reader.sync.contents.contentsinfo.ContentsInfoSync;
import com.selletor.ebook.reader.util.CoverUtils;
import com.selletor.ebook.reader.util.RotationUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The activity itself is the listener for list rows, grid cells, the detail view, the slide layout
 * and both search boxes, so all of these events arrive as methods of this one object and share its
 * fields without any hand-off.
 */
public class ShelfActivity extends CustomActivity implements
		com.selletor.ebook.reader.main.MainActivity.MainActivityInterface,
		BookListAdapter.OnButtonClickListener, AdapterView.OnItemClickListener,
		View.OnClickListener, TextWatcher, BookGridAdapter.OnItemClickListener,
		PseudoSlideLayout.SlideAnimationListener, BookDetail.OnDetailButtonClickListener {
	/**
	 * Both adapters exist for the whole lifetime of the activity, and only the one whose view is
	 * visible is rebound. setEditMode writes the mode into both of them, while isEditMode reads
	 * only the list adapter's mode.
	 */
	private BookListAdapter mListAdapter = null;
	private BookGridAdapter mGridAdapter;
	private BookshelfEditView mShelfEditView = null;
	private MGFileManager mFileManager = null;
	private MGPurchaseContentsManager mContentsManager = null;
	private MGDatabaseManager mDatabaseManager = null;
	private MGDownloadServiceManager mDownloadServiceManager = null;
	private MGAccountManager mAccountManager = null;
	private SyncManager mSyncManager = null;
	private NetworkConnection mNetworkConnection = null;
	/**
	 * Holds the search text shared by both search boxes. An empty string means no search: adapter
	 * search mode then stays off, and the hidden-book filter is called with its adjust flag false.
	 */
	private String mSearchString = "";
	/**
	 * Set true in onResume and false in onPause. The shelf-change observer and
	 * requestShowSignDialog act only while it is true, so nothing is rebuilt or shown while the
	 * screen is in the background.
	 */
	private boolean mIsForeground = false;
	/**
	 * Shelf with an empty name and uuid that is shown at once while a real rebuild or a debounced
	 * search is still pending. generateShelf(Bookshelf) recognises it by equals and keeps search
	 * mode off for it.
	 */
	private final Bookshelf mDummyBookshelf = new Bookshelf("", "",Bookshelf.ShelfType.NONE, BookshelfDB.getInstance());
	private BookshelfDB mBookshelfDB;
	private Bookshelf mCurrentBookshelf;
	private PseudoSlideLayout mPseudoSlideLayout;

	private ToggleButton toggleHideShow;
	private LinearLayout hideShowContentToolbar;
	/**
	 * Becomes true when hiding mode first marks the already hidden CIDs as checked. Later rebuilds
	 * in that mode then keep the user's ticks instead of resetting them, and the back key clears
	 * it again.
	 */
	private boolean inHidingMode;
	private BookDetail mBookDetail;
	private RelativeLayout mShelfTopLayout;

	private Button mBtnShelfAdd;
	private Button mBtnShelfDelete;
	private EditText mGridSearchBox;
	private EditText mListSearchBox;
	private BookGridView mGridView;
	private BookListView mListView;
	private View mShelfActivityView;
	private BookshelfListView mShelfListView;
	private String strMes;

	/**
	 * Snapshot that saveBookShelf takes before each full rebuild.
	 * GenerateShelfWhenShelfChangedTask compares a fresh load against it, and doEndEvent sets it
	 * to null after a sync with no changes, which makes the next comparison count as changed.
	 */
	private Bookshelf mBackupBookshelf = null;
	/**
	 * At most one full-rebuild task, one search task and one change-check task are referenced at a
	 * time. Each field is cancelled and set to null before a replacement is started, and
	 * onPostExecute of the task clears its own field.
	 */
	private GenerateShelfTask mGenerateShelfTask = null;
	private GenerateShelfTask mSearchTask = null;
	private GenerateShelfWhenShelfChangedTask mGenerateShelfWhenShelfChangedTask = null;
	/**
	 * True while the book detail panel replaces the top bar and the slide layout. In that state
	 * dispatchTouchEvent stops forwarding swipes to the slide layout.
	 */
	private boolean mIsDisplayDetail = false;

	/**
	 * Delay passed to requestStartSyncDelayed for the content sync that onResume starts when no
	 * sync is running and the shelf is not in edit mode.
	 */
	public static final int CONTENT_SYNC_ONRESUME_DELAY = 8;
	/**
	 * Delay passed to requestStartSyncDelayed each time setShelfEditState(false) leaves edit mode.
	 */
	private static final int CONTENT_SYNC_AFTER_EDIT_DELAY = 30;

	public static final String HIDE_TOGGLE = "HIDE_TOGGLE_VALUE";

	private boolean mIsDebuggable = false; // デバッグ用のメニューを表示するためのフラグ
	/**
	 * The three progress flags feed one shared progress bar. showProgress sets a flag and shows
	 * the bar, and hideProgress hides the bar only after all three flags are false, so overlapping
	 * jobs do not hide each other's progress.
	 */
	private boolean mProgressCountContentUpdate = false; //コンテンツ情報の更新progressカウント
	private boolean mProgressCountSync = false; //同期処理progressカウント
	private boolean mProgressCountGenerateList = false; //GenerateShelfTask処理progressカウント
	private ProgressBar mProgressBar = null;

	View mCloudBtnViewLayoutWithList;
	View mCloudBtnViewLayoutWithGrid;
	private ImageView mCloudBtnViewWithList;
	private ImageView mCloudBtnViewWithGrid;
	private boolean mFirstShowCloudBtn = true;
	private boolean mSplashViewDispState = false;
	/**
	 * Set when a shelf change or a contents list arrives while a shelf sync is running. The
	 * refresh is then deferred, and doEndEvent does it once when the sync ends and clears both
	 * flags.
	 */
	private boolean mUpdateShelfDuringShelfSync = false;
	private boolean mUpdateContentsListDuringShelfSync = false;

	/**
	 * Handle of the running old-cover deletion. clearDeleteOldCoverTask cancels it, and the task's
	 * listener clears it when it finishes.
	 */
	private AsyncTask<Void, Void, Void> mDeleteOldCoverTask = null;
	/**
	 * Non-null only while waiting for the text-to-speech init broadcast. The receiver nulls it
	 * itself, and onPause unregisters it if it is still pending.
	 */
	private BroadcastReceiver mTtsInitReceiver = null;
	/**
	 * Last view passed to setContentView. onResume compares it with the function menu to avoid
	 * rebuilding the shelf behind that menu.
	 */
	private View mLastView = null;

	public static Handler mDialogHandler;

	/** 編集モード */
	/** 通常*/
	public static final int EDITMODE_NORMAL = 0;
	/** 本棚に追加 */
	public static final int EDITMODE_ADD = 1;
	/** 本棚から削除 */
	public static final int EDITMODE_DELETE = 2;
	/** 並び替え */
	public static final int EDITMODE_FREE = 3;
	/** メニュー */
	public static final int EDITMODE_MENU = 4;
	/** 隠す/表示 */
	public static final int EDITMODE_HIDING = 5;
	
	/**
	 * Static handler that is recreated in every onCreate on the main thread. It debounces
	 * shelf-change rebuilds and search input, receives retList through REQUEST_SHOW_DIALOG, and
	 * runs posted UI work for the observers.
	 */
	public static Handler mHandler;
	private static final int ADDED_TO_MAIN_BOOKSHELF = 1;
	private static final int SEARCH_TEXT_CHANGED = 2;
	/**
	 * The value is in seconds, because ContentsDeleteTask waits with TimeUnit.SECONDS; that is up
	 * to 150 seconds for each content that cannot be deleted at once.
	 */
	private static final int DELETE_CONTENT_CANCEL_DOWNLOAD_TIMEOUT = 150;	//タイムアウトは150秒
	/**
	 * Debounce interval in milliseconds for ADDED_TO_MAIN_BOOKSHELF messages sent by the
	 * shelf-change observer.
	 */
	private static final int CHANGE_BOOKSHELF_POST_DELAYED = 250;
	/**
	 * ダイアログを必要とする呼び出しに使用する
	 */
	public static final int REQUEST_SHOW_DIALOG = 10;
	/**
	 * Status bar height in pixels, taken from the top of the window's visible frame. Because it is
	 * static, it is measured only while it is still zero or less, in onResume or onPause.
	 */
	public static int Bar = 0;

	private TextView mShelfName;

	/**
	 * Reacts to BookshelfDB changes only while the activity is in the foreground. The work is
	 * posted to mHandler so that it runs on the main thread.
	 */
	private final DataSetObserver mBookshelfChangedObserver = new DataSetObserver() {
		public void onChanged() {
			if (mIsForeground) {
				mHandler.post(new Runnable() {
					public void run() {
						// While a shelf sync runs, only a flag is set, and doEndEvent performs one
						// refresh when the sync ends.
						if (isShelfSync()) {
							mUpdateShelfDuringShelfSync = true;
						} else {
							// Removing a pending message before sending a new one restarts the 250
							// ms window. For example, three changes 100 ms apart lead to one
							// rebuild, 250 ms after the last change.
							if (mHandler.hasMessages(ADDED_TO_MAIN_BOOKSHELF))
							{
						          mHandler.removeMessages(ADDED_TO_MAIN_BOOKSHELF);
							}
							 mHandler.sendMessageDelayed(mHandler.obtainMessage(ADDED_TO_MAIN_BOOKSHELF), CHANGE_BOOKSHELF_POST_DELAYED );
						}
					}
				});
			}
		}

		// An invalidation goes through the same debounced path as a change.
		public void onInvalidated() {
			onChanged();
		}
	};


	/**
	 * Handles the result of StoreUtils.startContentsDownload for taps on the shelf. It acts only
	 * when the download actually started.
	 */
	private final StoreUtils.StartDownloadResultListener mStartDownloadResultListener = new StoreUtils.StartDownloadResultListener() {

		@Override
		public void onStartDownlaodResult(int result, MGOnlineContentsListItem contentsItem) {
			if (result == StoreUtils.CONTENTS_DOWNLOAD_START) {

				// The first test already takes every START_VIEWER_STREAMING item and marks it to
				// open the viewer automatically. So the second branch runs only for items in
				// progressive download that show the look-inside or price button, and those open
				// the streaming viewer at once.
				if (contentsItem.getDoAction() == ContentsListStatus.DoActionType.START_VIEWER_STREAMING) {
					StoreUtils.setAutoStartViewer(contentsItem);
				} else if ((contentsItem.getDoAction() == ContentsListStatus.DoActionType.START_VIEWER_STREAMING || (contentsItem.getCurrentStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING))
						&& (contentsItem.isReadLookInsideButton() || contentsItem.isReadPriceButton())) {
					StoreUtils.startViewerStreaming(ShelfActivity.this, contentsItem,
													mDatabaseManager, false,
													mFileManager, mContentsManager,
													mSyncManager);
				}
			}
		}
	};

	/**
	 * Receives start and end events for the CONTENT, MAIN_SHELF and MAGAZINE_SHELF syncs. It shows
	 * the progress bar and toasts, refreshes the shelf, reconciles the returned CID list, sends
	 * view counts and can show the version-up dialog.
	 */
	private final Observer mSyncManagerObserver = new Observer() {
		public void update(Observable observable, Object data) {
			SyncNotifyData notify = (SyncNotifyData) data;
			Log.d("HoangTV", "ShelfActivity syncmanager Observer type= "
					+ notify.mType
					+ ", state = " + notify.mState
					+ ", result = " + notify.mResult);
			switch (notify.mState) {
			case SYNC_START:
				Log.d("PhongDL", "ShelfActivity# start sync type=" + notify.mType);
				// Magazine-shelf events never run the start or end logic here. They only drive the
				// progress bar, and only when the sync of both types was requested.
				if (notify.mType != SyncConfig.SyncType.MAGAZINE_SHELF) {
					// 雑誌棚同期のstart/endの処理制御は共通なので、雑誌棚同期と本棚同期が同時に動いていても、雑誌棚同期側のイベントでは何も処理しない
					doStartEvent(notify.mResult);
				} else {
					if (mSyncManager.isRequestSyncBothSyncTypes()) {
						//本棚タブがフォアグラウンドな時、同期処理のプログレスバーを表示
						mProgressBar.setVisibility(View.VISIBLE);
					}
				}
				break;
			case SYNC_END:
				Log.d("PhongDL", "ShelfActivity# end sync type=" + notify.mType);
				// When the magazine sync ends, the bar is hidden and the both-types request is
				// cleared, so later magazine-only syncs stop driving this bar.
				if (notify.mType == SyncConfig.SyncType.MAGAZINE_SHELF) {
					// 雑誌棚同期のstart/endの処理制御は共通なので、雑誌棚同期と本棚同期が同時に動いていても、雑誌棚同期側のイベントでは何も処理しないけど、
					// 同期処理のプログレスバーを非表示とする
					if (mSyncManager.isRequestSyncBothSyncTypes()) {
						//本棚タブがフォアグラウンドな時、同期処理のプログレスバーを非表示とする
						hideProgress(ProgressType.SYNC);
						mSyncManager.setRequestSyncBothSyncTypes(false);
					}
				} else {
					// If the magazine sync was also requested and this shelf sync did not fail for
					// a bad condition, the bar is shown again. It stays visible until the magazine
					// sync reports its end.
					doEndEvent(notify.mResult);
					//本棚同期、雑誌棚同期 両方の同期をリクエストされ、本棚同期の結果が処理が完了している場合、雑誌棚の同期処理が動いていれば、再度本棚のプログレスバーを表示する
					if (mSyncManager.isRequestSyncBothSyncTypes()
							&& notify.mResult != SyncNotifyData.Result.RESULT_NG_BADCONDITION){
						//本棚タブがフォアグラウンドな時、同期処理のプログレスバーを表示
						showProgress(ProgressType.SYNC);
					}
				}
				// View counts are uploaded only after a successful sync, whether or not that sync
				// changed anything.
				if (notify.mResult == SyncNotifyData.Result.RESULT_OK
						|| notify.mResult == SyncNotifyData.Result.RESULT_OK_NOUPDATE) {
					doCountTask();
				}
				Log.d("MAI", "ShelfActivity SYNC: mResult=" + notify.mResult);
				boolean isUpGrade = false;
				if ((notify.mResponse != null) &&
						(!TextUtils.isEmpty(notify.mResponse.code))) {
					Log.d("MAI", "ShelfActivity SYNC: notify.mResponse.httpResCode="
							+ notify.mResponse.httpResCode
							+".CODE="+ notify.mResponse.code);
					// A response code of "010" is treated as the version-up case, as the inline
					// comment marks.
					if ("010".compareTo(notify.mResponse.code) == 0) {
						// ver-up
						isUpGrade = true;
					}
				}
				// Without a version-up code, a bad-condition result still leads to the dialog when
				// the account manager's last result equals MGV_HTTP_RESPONSECODE_NEEDUPGRADE.
				if (!isUpGrade && (notify.mResult == SyncNotifyData.Result.RESULT_NG_BADCONDITION)) {
					// 上記条件にひっかからないが同期エラーの場合:アカウントエラーかもしれないのでチェック
					MGAccountManager accountManager = PBApplication.instance.getAccountManager();
					int resultResponse = accountManager.getResultResponse();
					// After a bad-condition sync result, an account result of NEEDUPGRADE also
					// leads to the version-up dialog.
					if (MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE == resultResponse) {
						Log.d("MAI", "ShelfActivity UPGRADE: acc=" + accountManager.getAccount()
						+ ".accNAME=" + accountManager.getAccountName() + ".accTYPE=" + accountManager.getAccountType());
						isUpGrade = true;
					}
				}
				if (isUpGrade) {
					MGDialogManager.showApplicationVersionUpDlg(ShelfActivity.this, null);
				}
				break;
			}
		}

		/*
		 * 閲覧カウントの集計タスクを行う
		 */
		public void doCountTask() {
			// Adds the online counts into the offline counts, CID by CID. For example, offline
			// {A:"3"} and online {A:"2", B:"4"} give {A:"5", B:"4"}. Empty keys are skipped, and
			// the values go through Integer.parseInt, so a non-numeric stored value throws
			// NumberFormatException.
			Log.d("HoangTV", "ShelfActivity#doCountTask() executed");
			CIDPreferenceManager countPrefManager = new CIDPreferenceManager(ShelfActivity.this);
			Hashtable<String, String> cidHashOfflineCount = countPrefManager.getOfflineCountCidHash();
			Hashtable<String, String> cidHashOnlineCount = countPrefManager.getOnlineCountCidHash();

			if (cidHashOfflineCount == null) {
				cidHashOfflineCount = new Hashtable<String, String>();
			}

			if (cidHashOnlineCount == null) {
				cidHashOnlineCount = new Hashtable<String, String>();
			}
			for (String key : cidHashOnlineCount.keySet()) {
				if (!TextUtils.isEmpty(key)) {
					if (cidHashOfflineCount.containsKey(key)) {
						int total = Integer.parseInt(cidHashOfflineCount.get(key)) + Integer.parseInt(cidHashOnlineCount.get(key));
						cidHashOfflineCount.put(key, "" + total);
					} else {
						cidHashOfflineCount.put(key, String.valueOf(cidHashOnlineCount.get(key)));
					}
				}
			}
			// The merged table is serialised by hash2Json2 and sent with doCountView. Both stores
			// are cleared only when the server answers "000", so after any other answer the counts
			// are kept and sent again after the next sync.
			String countJson = CIDPreferenceManager.hash2Json2(cidHashOfflineCount);
			Log.d("HoangTV", "ShelfActivity#doCountTask() Json => " + countJson);
			PBApplication pbApp = (PBApplication)getApplication();
			MGTaskManager taskMnr = pbApp.getTaskManager();
			taskMnr.doCountView(countJson, new MGTaskManager.CountViewListener(){
				@Override
				public void OnCountView(String httpResponse,
						MGConnectionManager.MGResponse respond) {
					Log.d("HoangTV", "ShelfActivity#OnCountView() httpResponse => " + httpResponse+", respond => "+ respond);
					if (null != httpResponse && httpResponse.equals("000")) {
						Log.d("MAI", "CountViewlTask()==>Call function");
						resetAllCountToPreferences();
					}
				}
			});
		}

		/**
		 * Preferenceをリセットする
		 */
		private void resetAllCountToPreferences() {
			// Writes the same empty table into both the offline and the online store and commits
			// each one. After this, the next doCountTask starts from zero.
			CIDPreferenceManager countPrefManager = new CIDPreferenceManager(ShelfActivity.this);
			Hashtable<String, String> cidHashCount = new Hashtable<String, String>();
			countPrefManager.setOfflineCountCidHashToPref(cidHashCount);
			countPrefManager.commitOfflineCount();

			countPrefManager.setOnlineCountCidHashToPref(cidHashCount);
			countPrefManager.commitOnlineCount();
		}

		// A start that was refused, for any result other than RESULT_OK, shows no toast and no
		// progress here; doEndEvent handles that result later.
		private void doStartEvent(SyncNotifyData.Result ret) {
			if (ret == SyncNotifyData.Result.RESULT_OK) {
				Toast.makeText(ShelfActivity.this, R.string.shelf_sync_msg_start, Toast.LENGTH_SHORT).show();
				showProgress(ProgressType.SYNC);
			}
		}

		private void doEndEvent(SyncNotifyData.Result ret) {
			// Progressive downloads saved in preferences are resumed once per process, because
			// mIsResumedDownloadAuto is static. The flag is set as soon as any listed CID has a
			// contents item, and only items that are neither downloading nor waiting are started.
			if (!mIsResumedDownloadAuto)
			{
				ArrayList<String> cidListProgressive = new CIDPreferenceManager(getApplicationContext()).getCidList();
				if (cidListProgressive != null && cidListProgressive.size() > 0) {
					for (String cid : cidListProgressive) {
						MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(cid);
						if (item != null) {
							mIsResumedDownloadAuto = true;
							if (!item.isContentsDownloading() && !item.isContentsWaitingDownload()) {
								StoreUtils.startContentsDownload(ShelfActivity.this, item, mContentsManager, mDatabaseManager, mSyncManager, null, MGPurchaseContentsManager.isProgressiveDownloadContents(cid), MGPurchaseContentsManager.isProgressiveDownloadContents(cid), false, false, mFileManager, null, true, false, true, false, null);
							}
						}
					}
				}
			}

			// A value of -1 means no toast. Results such as already started, bad condition and
			// network error toast only in debuggable builds, while any result not listed gives the
			// generic failure message.
			int strId = -1;
			switch (ret) {
			case RESULT_NG_ALREDY_STATED:
				if (mIsDebuggable) {
					strId = R.string.shelf_sync_msg_already_started;
				}
				break;
			case RESULT_NG_BADCONDITION:
				if (mIsDebuggable) {
					strId = R.string.shelf_sync_msg_cannot_start;
				}
				break;
			case RESULT_OK:
				strId = R.string.shelf_sync_msg_success;
				break;
			case RESULT_OK_NOUPDATE:
				// No update from the server is still reported as success when the shelf or the
				// contents list changed while the sync was running.
				if (!mUpdateShelfDuringShelfSync && !mUpdateContentsListDuringShelfSync) {
					strId = R.string.shelf_sync_msg_noupdate;
				} else {
					strId = R.string.shelf_sync_msg_success;
				}
				break;
			case RESULT_NG_WITH_NETWORK:
				if (mIsDebuggable) {
					strId = R.string.shelf_sync_msg_ng_network;
				}
				break;
			default:
				strId = R.string.shelf_sync_msg_ng;
				break;
			}

			ShelfActivity.this.hideProgress(ProgressType.SYNC);

			// The shelf is refreshed when the sync returned OK or changes arrived during it. The
			// visible adapter is notified between saving and restoring the scroll position, and
			// then the change check decides whether a full rebuild is needed.
			if (ret == SyncNotifyData.Result.RESULT_OK || mUpdateShelfDuringShelfSync || mUpdateContentsListDuringShelfSync) {
				saveScrollPosition();
				if (mUpdateContentsListDuringShelfSync) {
					if (mGridView.getVisibility() == View.VISIBLE) {
						mGridAdapter.notifyDataSetChanged();
					} else if (mListView.getVisibility() == View.VISIBLE) {
						mListAdapter.notifyDataSetChanged();
					}
				}
				restoreScrollPosition();
				generateShelfWhenShelfChanged();
				mUpdateShelfDuringShelfSync = false;
				mUpdateContentsListDuringShelfSync = false;
			} else {
				// After a failed or unchanged sync the snapshot is dropped, so the next
				// GenerateShelfWhenShelfChangedTask sees a null backup and reports a change.
				mBackupBookshelf = null;
			}

			// The returned CID list is reconciled only when a toast was shown, that is when strId
			// is not -1, and only if REQUEST_SHOW_DIALOG has delivered a list.
			if (strId != -1) {
				Toast.makeText(ShelfActivity.this, strId, Toast.LENGTH_SHORT).show();
				if (retList != null)
				{
					// Builds the CIDs that were stored before but are missing now. For example,
					// old [A,B,C] and new [A,C] give [B]; B's data is deleted because 2 < 3. If
					// the new list has the same size but other members, nothing is deleted, but
					// the new list is still saved.
					ArrayList<String> removeList = new ArrayList<String>();
					ArrayList<String> oldList = loadRetCidList();
					for (int i = 0; i < oldList.size(); i++){
						if (!retList.contains(oldList.get(i)))
						{
							removeList.add(oldList.get(i));
						}
					}
					if (retList.size() < oldList.size()){
						StringBuilder booknames = new StringBuilder();
						for (String contentID: removeList)
						{
							MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(contentID);
							if (item != null) {
								booknames.append(item.getTitle() + ",");
							}
							// Each removed CID is dropped from the in-memory contents lists, its
							// downloaded files and every database table keyed by that CID. The
							// delete listener is empty, so the file deletion is not awaited.
							MGContentsManager.removeContent(contentID);
							MGContentsManager.removeContentID(contentID);
							mContentsManager.deleteDownloadContents(contentID, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
								public void onDeleteReady() {
								}
							});
							mDatabaseManager.deleteContentsListByCid(contentID);
							mDatabaseManager.deleteDownloadListItemSafe(contentID);
							mDatabaseManager.deleteContentListSafeByContentID(contentID);
							mDatabaseManager.deleteBookMarkPageByCID(contentID);
							mDatabaseManager.deleteBookMarkNumberByCID(contentID);
							mDatabaseManager.deleteResumePageSafe(contentID);
						}
						// The trailing comma is removed, and a list of 48 characters or more is
						// cut to its first 48 characters plus "...". For example, a 60-character
						// list becomes 51 characters.
						if (booknames.length() > 0)
						{
							booknames = booknames.deleteCharAt(booknames.length()-1);
							if (booknames.length() >= 48)
							{
								booknames.replace(48, booknames.length(), "...");
							}
							Resources res = getResources();
							strMes = String.format(res.getString(R.string.synchronize_normal_bookshelf), booknames.toString());
							MGDialogManager.showSingleBtnAlertDlg(ShelfActivity.this, strMes, getString(R.string.dialog_ok), true, null);
						}
					}
					// The new list becomes the baseline for the next sync's comparison.
					saveRetCIDList(retList);
				}
				// The function menu's sync-dependent entries are updated here, since the menu may
				// be the current content view when the sync ends.
				if (mFunctionView != null) {
					mFunctionView.setIsSync(isShelfSync());
					mFunctionView.update();
				}
			}
		}

		// Returns the stored CID list, or an empty list if nothing is stored yet, so the caller
		// can iterate without a null check.
		private ArrayList<String> loadRetCidList()
		{
			CIDPreferenceManager retContentPrefManager = new CIDPreferenceManager(
					getApplicationContext());
			ArrayList<String> cidListRet = retContentPrefManager.getRetCid();
			if (cidListRet == null) {
				cidListRet = new ArrayList<String>();
			}
			return cidListRet;
		}

		// Replaces the stored list with the given CIDs and commits it. An empty argument stores an
		// empty list.
		private void saveRetCIDList(ArrayList<String> cid)
		{
			CIDPreferenceManager retContentIDPrefManager = new CIDPreferenceManager(
					getApplicationContext());
			ArrayList<String> cidListRet = retContentIDPrefManager.getRetCid();

			if (cidListRet == null) {
				cidListRet = new ArrayList<String>();
			}
			cidListRet.clear();
			cidListRet.addAll(cid);

			retContentIDPrefManager.setRetCidListToPref(cidListRet);
			retContentIDPrefManager.commitRet();
		}
	};

	/**
	 * A grid drag only reorders the current shelf and redraws; no rebuild task is started.
	 */
	private final BookGridView.DropListener mGridDropListener = new BookGridView.DropListener() {
		@Override
		public void drop(int from, int to) {
			mCurrentBookshelf.dropItem(from, to);
			mGridAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * A list drag reorders the current shelf and then runs a full load, sort and search through
	 * generateShelf(int).
	 */
	private final DDListView.DropListener mLVDropListener = new DDListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			mCurrentBookshelf.dropItem(from, to);
			int shelfId = getCurrentShelfId();
			generateShelf(shelfId);
		}
	};

	/**
	 * スクロール位置復帰
	 */
	private final Runnable mRestoreScrollPosition = new Runnable() {
		@Override
		public void run() {
			// Posted after GenerateShelfTask finishes. It restores the scroll position first and
			// then notifies the visible adapter on a later turn of the handler, so the redraw
			// happens after the scroll.
			restoreScrollPosition();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mGridView.getVisibility() == View.VISIBLE) {
						mGridAdapter.notifyDataSetChanged();
					} else {
						mListAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * Reacts to contents-list progress from the contents manager and to each download
	 * notification. All UI work is posted to mHandler.
	 */
	private final Observer mContentsListDownloadObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			final ObserverNotificationInfo info = (ObserverNotificationInfo) data;

			// Batch completion is checked on every notification. The flag is cleared before the
			// dialog check, so if another dialog is already showing, the completion dialog is not
			// shown at all.
			if (mIsProgressingBatchDownload && isDownloadBatchSunccesfull()) {
				mIsProgressingBatchDownload = false;
				if (!MGDialogManager.isShowingAnyDialog()) {
					mHandler.post(new Runnable() {
						public void run() {
							showBatchCompleteDownloadContentDlg();
						}
					});
				}
			}
			if (info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
				if (info.mContentsListReceivedInfo.mStartContentsListUpdate) { // コンテンツ更新リスト出力
					mHandler.post(new Runnable() {
						public void run() {
							showProgress(ProgressType.CONTENT_UPDATA);
						}
					});
				}
				// Reads as (first page and the shelf is empty) or last page. The progress bar can
				// therefore hide early when the shelf has nothing to show yet, and otherwise only
				// once the last page has arrived.
				if (info.mContentsListReceivedInfo.mIsFirstPageReceived
						&& mCurrentBookshelf.getItemsCount() == 0
						|| info.mContentsListReceivedInfo.mIsLastPageReceived) {
					if (!mContentsManager.isContentsListUpdating()) {
						mHandler.post(new Runnable() {
							public void run() {
								hideProgress(ProgressType.CONTENT_UPDATA);
							}
						});
					}
					// A list loaded from the DB rebuilds the shelf right away.
					if (info.mContentsListReceivedInfo.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_CONTENTSLISTLOADEDFROMDB) {
						mHandler.post(mUpdateShelfRunnable);
					}
				}
				// Each complete list restarts old-cover deletion, so covers of contents no longer
				// on the main shelf are cleaned up again.
				if (info.mContentsListReceivedInfo.mIsLastPageReceived) {
					clearDeleteOldCoverTask();
					startDeleteOldCoverTask();

					// A successful list either waits until the shelf sync ends or redraws the
					// visible view now and runs the change check.
					if (info.mContentsListReceivedInfo.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK) {
						if (isShelfSync()) {
							mUpdateContentsListDuringShelfSync = true;
						} else {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									saveScrollPosition();
									if (mGridView.getVisibility() == View.VISIBLE) {
										mGridAdapter.notifyDataSetChanged();
									} else if (mListView.getVisibility() == View.VISIBLE) {
										mListAdapter.notifyDataSetChanged();
									}
									restoreScrollPosition();
									generateShelfWhenShelfChanged();
								}
							});
						}
					}
				}
			}
		}

		/** コンテンツリスト受信時に本棚更新 ランナブル作成 */
		private final Runnable mUpdateShelfRunnable = new Runnable() {
			@Override
			public void run() {
				// Saves the scroll position before the rebuild so that mRestoreScrollPosition,
				// posted when GenerateShelfTask ends, can return to it.
				saveScrollPosition();
				generateShelf(true);
			}
		};
	};

	/**
	 * Opens AccountAuthActivity with the sign-in start scene extra. Both cloud buttons share this
	 * listener, but requestTrancformCloundShelfBtn keeps their layouts hidden.
	 */
	private final View.OnClickListener mCloudBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(ShelfActivity.this, AccountAuthActivity.class));
			intent.putExtra("intentextra_start_scene", "com-access-signin");
			startActivity(intent);
		}
	};
	
	/**
	 * Latest CID list received through REQUEST_SHOW_DIALOG. It stays null until such a message
	 * arrives, and doEndEvent skips reconciliation while it is null.
	 */
	ArrayList<String> retList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("MAI", "ShelfActivity>>onCreate()");
		disableOutOfMemoryErrorHandle();
		PBApplication pbApp = (PBApplication) getApplication();
		// マネージャーの取得
		mFileManager = pbApp.getFileManager();
		mContentsManager = pbApp.getContentsManager();
		mDownloadServiceManager = pbApp.getDownloadServiceManager();
		mDatabaseManager = pbApp.getDatabaseManager();
		mAccountManager = pbApp.getAccountManager();
		mSyncManager = pbApp.getSyncManager();
		mNetworkConnection = pbApp.getNetworkConnection();
		mAccountManager = pbApp.getAccountManager();
		mDlmgr = pbApp.getDownloadManager();

		// 本棚・雑誌棚の両方の同期をリクエストする
		mSyncManager.setRequestSyncBothSyncTypes(true);

		super.onCreate(savedInstanceState);

		// The root view is kept because setContentView later swaps in menu and edit views, and
		// many checks compare against this view or ask whether it is shown.
		View shelfActivityView = getLayoutInflater().inflate(R.layout.shelf_activity, null);
		setContentView(shelfActivityView);
		mShelfActivityView = shelfActivityView;
		mBookshelfDB = BookshelfDB.getInstance();

		mShelfTopLayout = (RelativeLayout) findViewById(R.id.shelfTopToolBar);
		mBookDetail = (BookDetail) findViewById(R.id.detail_content);
		mBookDetail.setOnDetailButtonClickListener(this);
		mBtnShelfAdd = (Button) findViewById(R.id.top_btn_shelf_add);
		mBtnShelfAdd.setOnClickListener(this);
		mBtnShelfDelete = (Button) findViewById(R.id.top_btn_shelf_delete);
		mBtnShelfDelete.setOnClickListener(this);

		// The toggle stores its state under HIDE_TOGGLE in the default shared preferences.
		// generateShelf(Bookshelf) reads it to decide whether hidden books are filtered out.
		toggleHideShow = (ToggleButton) findViewById(R.id.toggleHideShow);
		toggleHideShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ShelfActivity.this);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean(HIDE_TOGGLE, true);
					editor.commit();
				} else {
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ShelfActivity.this);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean(HIDE_TOGGLE, false);
					editor.commit();
				}
			}
		});
		hideShowContentToolbar = (LinearLayout) findViewById(R.id.hideShowContentToolbar);

		mShelfName = (TextView)findViewById(R.id.shelfname_text);

		mGridView = (BookGridView) findViewById(R.id.shelf_grid_view);
		mGridView.setDropListener(mGridDropListener);
		// Each view gets its own header with a search box and a cloud button. The header is not
		// selectable, and onItemClick subtracts getHeaderViewsCount to map a row position to a
		// shelf index.
		View bookshelfGridHeader = getLayoutInflater().inflate(R.layout.shelf_book_gridline_header, null);
		mGridView.addHeaderView(bookshelfGridHeader, null, false);
		// Both adapters start on the stored current shelf. Only the visible one is rebound later
		// by generateShelf(Bookshelf).
		mGridAdapter = new BookGridAdapter(this, mBookshelfDB.loadBookshelf(getCurrentShelfId()), mFileManager, mContentsManager, mDownloadServiceManager);
		mGridAdapter.setOnItemClickListener(this);
		mGridView.setAdapter(mGridAdapter);
		mGridSearchBox = (EditText) bookshelfGridHeader.findViewById(R.id.shelflist_btn_search);
		mGridSearchBox.addTextChangedListener(this);

		mCloudBtnViewLayoutWithGrid = bookshelfGridHeader.findViewById(R.id.shelflist_cloud_shelf_btn_layout);
		mCloudBtnViewWithGrid = (ImageView) mCloudBtnViewLayoutWithGrid
				.findViewById(R.id.shelflist_cloud_shelf_btn);
		mCloudBtnViewWithGrid.setOnClickListener(mCloudBtnOnClickListener);

		mListView = (BookListView) findViewById(R.id.shelf_list_view);
		mListView.setDropListener(mLVDropListener);
		View bookshelfListHeader = getLayoutInflater().inflate(R.layout.shelf_book_listitem_header, null);
		mListView.addHeaderView(bookshelfListHeader, null, false);
		mListAdapter = new BookListAdapter(this, mBookshelfDB.loadBookshelf(getCurrentShelfId()), mFileManager, mContentsManager, mDownloadServiceManager);
		mListAdapter.setOnButtonClickListener(this);
		mListView.setAdapter(mListAdapter);
		mListSearchBox = (EditText) bookshelfListHeader.findViewById(R.id.shelflist_btn_search);
		mListSearchBox.addTextChangedListener(this);

		mListView.setOnItemClickListener(this);

		mCloudBtnViewLayoutWithList = bookshelfListHeader.findViewById(R.id.shelflist_cloud_shelf_btn_layout);
		mCloudBtnViewWithList = (ImageView) mCloudBtnViewLayoutWithList
				.findViewById(R.id.shelflist_cloud_shelf_btn);
		mCloudBtnViewWithList.setOnClickListener(mCloudBtnOnClickListener);

		final View btnChangeBookListView = findViewById(R.id.shelf_toolbar_btn_listview);
		btnChangeBookListView.setOnClickListener(this);
		// The button that switches to the grid lives in the list header, while the button that
		// switches to the list is in the main layout; both are routed to onClick.
		final View btnChangeBookGridView = bookshelfListHeader.findViewById(R.id.shelf_toolbar_btn_gridview);
		btnChangeBookGridView.setOnClickListener(this);

		mPseudoSlideLayout = (PseudoSlideLayout) findViewById(R.id.bookshelf_holder);
		mPseudoSlideLayout.setSlideAnimationListener(this);


		// setEditMode(EDITMODE_NORMAL) also calls setShelfEditState(false), which schedules a
		// content sync after CONTENT_SYNC_AFTER_EDIT_DELAY, and it resets the search boxes and the
		// title.
		setEditMode(EDITMODE_NORMAL);
		setCurrentShelfId(getCurrentShelfId());

		// バージョンによって回転判定メソッドの変更
		Display display = getWindowManager().getDefaultDisplay();
		// getRotation is used from FROYO on, and older systems use getOrientation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			RotationUtils.setRotation(display.getRotation());
		} else {
			RotationUtils.setRotation(display.getOrientation());
		}
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch( msg.what ) {
				case ADDED_TO_MAIN_BOOKSHELF:
					// Rebuilds after a shelf change when the shelf screen is shown on the main
					// shelf, or when the stored current id now loads a different shelf or none at
					// all.
					if((mShelfActivityView.isShown() && isMainBookshelf())
					|| changedCurrentBookshelfCanstrection()) {
						generateShelfWhenShelfChanged();
					}
					break;
				case SEARCH_TEXT_CHANGED:
					doSearch();
					break;
				case REQUEST_SHOW_DIALOG:
					// The message object must be an ArrayList<String>; it is stored for doEndEvent
					// to compare after the next sync.
					retList = (ArrayList<String>)msg.obj;
					break;
				}
			}
		};

		mProgressBar = (ProgressBar) findViewById(R.id.shelf_progress_bar);
		// デバッグかリリースかを見分ける(デバッグ用のメニューを表示するかどうかに使う)
		try {
			// FLAG_DEBUGGABLE from the package's ApplicationInfo decides whether the debug sort
			// items, debug menu items and extra sync toasts appear.
			ApplicationInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).applicationInfo;
			mIsDebuggable = (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e1) {
			Log.e("PUBLIS", e1.toString());
			mIsDebuggable = false;
		}

		// Startup counterpart of the resume logic in doEndEvent. Whichever runs first with a
		// matching contents item sets the static flag, and the other then skips.
		if (!mIsResumedDownloadAuto)
		{
			ArrayList<String> cidListProgressive = new CIDPreferenceManager(
					getApplicationContext()).getCidList();
			if (cidListProgressive != null && cidListProgressive.size() > 0) {
				for (String cid : cidListProgressive) {
					MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(cid);

					if (item != null) {
						mIsResumedDownloadAuto = true;
						if (!item.isContentsDownloading() && !item.isContentsWaitingDownload()) {
							StoreUtils.startContentsDownload(ShelfActivity.this, item, mContentsManager, mDatabaseManager, mSyncManager, null, MGPurchaseContentsManager.isProgressiveDownloadContents(cid), MGPurchaseContentsManager.isProgressiveDownloadContents(cid), false, false, mFileManager, null, true, false, true, false, null);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy(){
		// Both adapters are released after super.onDestroy; their views are not used after this.
		super.onDestroy();
		Log.d("MAI", "ShelfActivity>>onDestroy()");
		mGridAdapter.destroy();
		mListAdapter.destroy();
	}

	/**
	 * リセット要求を受けた場合に呼ばれる
	 */
	@Override
	protected void onReset() {
		// Called when a reset is requested; it always ends on shelf 0.
		reset();
	}

	private void reset() {
		// When no back handling is needed, only the shelf id is reset. Otherwise the shelf list,
		// edit mode and content view are also returned to normal.
		if(!checkBackKeyNeed()) {
			// 通常モードには常にリセットする
			setCurrentShelfId(0);
		} else {
			if(mShelfListView != null) {
				mShelfListView.setEditMode(ShelfActivity.EDITMODE_NORMAL);
			}
			// 編集・選択モードなど、通常モードでない場合もリセットする
			setEditMode(EDITMODE_NORMAL);
			setCurrentShelfId(0);
			setContentView(mShelfActivityView);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Records this screen as the last active tab for MainActivity.
		MainActivity.mLastActivityID  = R.id.main_shelf;
		// Marks the function menu as syncing if a content or main-shelf sync is already running
		// when the screen returns.
		if ((mSyncManager.isSync(SyncConfig.SyncType.CONTENT) || mSyncManager
				.isSync(SyncConfig.SyncType.MAIN_SHELF)) && mFunctionView != null) {
			mFunctionView.setIsSync(true);
			mFunctionView.update();
		}
		Log.d("MAI", "ShelfActivity>>onResume()");
		mIsForeground = true;

		// The height is measured from the visible frame only while Bar is still zero or less,
		// because the frame may not be laid out yet on the first try; onPause makes the same
		// attempt.
		if(Bar <=0){
			Rect rect= new Rect();
			Window window=this.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect); //測定
			int statusBarHeight= rect.top;
			Log.d("MAI", "ReaderActivity>>onOptionsItemSelected");
			Bar = statusBarHeight;
		}
		// A signed-out account closes any open detail panel.
		if(TextUtils.isEmpty(mAccountManager.getAccount()) && isDisplayDetail())
			hideDetail();

		// These registrations match the deletions in onPause one for one, so events are handled
		// only while the screen is in the foreground.
		mBookshelfDB.addObserver(mBookshelfChangedObserver);
		mSyncManager.addObserver(mSyncManagerObserver, SyncConfig.SyncType.CONTENT);
		mSyncManager.addObserver(mSyncManagerObserver, SyncConfig.SyncType.MAIN_SHELF);
		mSyncManager.addObserver(mSyncManagerObserver, SyncConfig.SyncType.MAGAZINE_SHELF);
		mContentsManager.addObserver(mContentsListDownloadObserver);

		// 同期中なら同期処理プログレス表示
		if (isShelfSync()) {
			showProgress(ProgressType.SYNC);
		} else {
			// With no shelf sync running, a magazine sync still shows the bar if both sync types
			// were requested. Otherwise the bar is hidden and a content sync is scheduled unless
			// the shelf is in edit mode.
			if(mSyncManager.isSync(SyncConfig.SyncType.MAGAZINE_SHELF) && mSyncManager.isRequestSyncBothSyncTypes()) {
				// 雑誌棚の同期処理が動いていれば、同期処理プログレスバーを表示する
				showProgress(ProgressType.SYNC);
			} else {
				hideProgress(ProgressType.SYNC);
				if (!ShelfState.isEditMode()) {
					Log.d("PhongDL", "ShelfActivity#onResume#requestStartSyncDelayed");
					mSyncManager.requestStartSyncDelayed(SyncConfig.SyncType.CONTENT, CONTENT_SYNC_ONRESUME_DELAY);
				}
			}
		}

		if (mContentsManager.isContentsListUpdating()) {
			// コンテンツ情報を更新中ならプログレス表示
			showProgress(ProgressType.CONTENT_UPDATA);
		} else {
			hideProgress(ProgressType.CONTENT_UPDATA);
		}

		// The sign-in dialog is not shown while the splash view is up; onSplashViewStateChanged
		// shows it when the splash hides.
		if (!mSplashViewDispState) {
			requestShowSignDialog();
		}
		requestTrancformCloundShelfBtn();
		boolean isEditMode = isEditMode();
		// Returning to the function menu does not rebuild the shelf behind it, because the menu is
		// still the content view.
		if(mLastView != mFunctionView) {
			generateShelf(isEditMode);
		}
		if(!isEditMode) {
			// The fade-out animation runs only in normal mode.
			mPseudoSlideLayout.requestFadeOutAnimation();
		}

		// 古い表紙画像を非同期で削除する
		startDeleteOldCoverTask();
		// If text-to-speech is already initialised, availability is checked now; otherwise a
		// one-shot receiver waits for the init broadcast.
		if (TextToSpeechManager.getInstance().isInitialized()) {
			checkTextToSpeechAvailable();
		} else {
 			IntentFilter intentFilter = new IntentFilter();
 			intentFilter.addAction("com.selletor.ebook.readerTextToSpeechManager.ACTION_INIT_COMPLETED");
 			mTtsInitReceiver = new BroadcastReceiver() {
 				@Override
					public void onReceive(Context context, Intent intent) {
 						if (intent.getAction().equals("com.selletor.ebook.readerTextToSpeechManager.ACTION_INIT_COMPLETED")) {
 							// The receiver unregisters itself on the first matching broadcast, so
 							// onPause does not find it and unregister it a second time.
 							unregisterReceiver(mTtsInitReceiver);
 							mTtsInitReceiver = null;
 							// Availability is checked only when the init status is SUCCESS.
 							if (intent.getIntExtra("com.selletor.ebook.readerTextToSpeechManager.INIT_STATUS", -1) == TextToSpeech.SUCCESS)
 								checkTextToSpeechAvailable();
 						}
 					}
 				};
 			registerReceiver(mTtsInitReceiver, intentFilter);
 		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("MAI", "ShelfActivity>>onPause()");

		// Clears the foreground flag and removes every observer added in onResume, then saves the
		// scroll position and pauses both views.
		mIsForeground = false;
		mBookshelfDB.deleteObserver(mBookshelfChangedObserver);
		mSyncManager.deleteObserver(mSyncManagerObserver, SyncConfig.SyncType.CONTENT);
		mSyncManager.deleteObserver(mSyncManagerObserver, SyncConfig.SyncType.MAIN_SHELF);
		mSyncManager.deleteObserver(mSyncManagerObserver, SyncConfig.SyncType.MAGAZINE_SHELF);
		mContentsManager.deleteObserver(mContentsListDownloadObserver);
		saveScrollPosition();
		mListView.pause();
		mGridView.pause();
		hideSoftKeyboard(mGridSearchBox);
		hideSoftKeyboard(mListSearchBox);

		// Pending rebuild, change-check and cover tasks are cancelled, so none of them touches the
		// views while the screen is paused.
		clearGenerateShelfTask();
		clearGenerateShelfWhenShelfChangedTask();
		clearDeleteOldCoverTask();
		requestDismissSignDialog();

		// Drops the text-to-speech receiver if the init broadcast has not arrived yet.
		if (mTtsInitReceiver != null) {
			unregisterReceiver(mTtsInitReceiver);
			mTtsInitReceiver = null;
		}
		if(Bar <=0){
			Rect rect= new Rect();
			Window window=this.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect); //測定
			int statusBarHeight= rect.top;
			Log.d("MAI", "ReaderActivity>>onOptionsItemSelected");
			Bar = statusBarHeight;
		}
	}

	@Override
	public void setContentView(View view) {
		// Every content-view change goes through this method, so mLastView always names the view
		// now on screen.
		super.setContentView(view);

		mLastView = view;

		// Returning to the shelf view hides the cloud buttons again and, outside edit mode, runs
		// the fade-out animation.
		if(mShelfActivityView == view) {
			requestTrancformCloundShelfBtn();
		}
		if(mShelfActivityView != null && mShelfActivityView.equals(view)
				&& mPseudoSlideLayout != null
				&& !isEditMode()) {
			mPseudoSlideLayout.requestFadeOutAnimation();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.shelf_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = true;
		// Returning false shows no menu at all when the shelf view is not shown, when it is in
		// edit mode, or on a series-member shelf. The series shelf hides sort and function, and
		// every other shelf shows them.
		if (mShelfActivityView.isShown() && !isEditMode() && (ShelfState.getShelfType() != Bookshelf.ShelfType.EACH_SERIES_SHELF)) {
			if (ShelfState.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
				MenuItem menuItem = menu.findItem(R.id.shelf_sort);
				if( menuItem != null ) {
					menuItem.setVisible(false);
				}
				menuItem = menu.findItem(R.id.shelf_function);
				if( menuItem != null ) {
					menuItem.setVisible(false);
				}
			}
			else {
				MenuItem menuItem = menu.findItem(R.id.shelf_sort);
				if( menuItem != null ) {
					menuItem.setVisible(true);
				}
				menuItem = menu.findItem(R.id.shelf_function);
				if( menuItem != null ) {
					menuItem.setVisible(true);
				}
			}
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.shelf_change:
			showShelfChangeList();
			break;
		case R.id.shelf_edit:
			// Shelf editing is blocked with a toast while any shelf sync runs; otherwise the shelf
			// list opens in menu mode.
			if (!checkIsSyncAndDoBlockIfNecessary()) {
				setShelfEditState(true);
				showShelfChangeList();
				mShelfListView.setEditMode(EDITMODE_MENU);
			}
			break;
		case R.id.shelf_function:
			showShelfFunctionList();
			break;
		case R.id.shelf_sort:
			showShelfSortList();
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			if (mShelfActivityView.isShown()) {
				// On a series-member shelf, back returns to the parent series shelf, resets the
				// scroll position to the top and leaves edit state.
				if (ShelfState.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
					// 系列内容本棚を表示していてバックキーを押したら、その親となる系列本棚を表示する
					int currentX = 0;
					int currentY = 0;
					saveScrollPosition(currentX, currentY);
					int shelfId = mBookshelfDB.getSeriesShelfIndex();
					setCurrentShelfId(shelfId);
					generateShelf(shelfId);
					setShelfEditState(false);
					return true;
				}
				// The list adapter's mode stands for both adapters, since setEditMode always sets
				// them together.
				int editMode = mListAdapter.getEditMode();
				switch(editMode) {
				case EDITMODE_ADD:		//本棚に追加
				case EDITMODE_DELETE:	//本棚から削除
				case EDITMODE_HIDING:	//隠す/表示
					// 編集モードでバックキーを押したら、ファンクションメニューに戻る
					assert(mFunctionView != null);
					// Leaving hiding mode first stores the checked items as hidden. The mode is
					// then left by returning to the function menu, not by a reset.
					if (editMode == EDITMODE_HIDING) {
						mCurrentBookshelf.addHiddenCIDRemoveCheckedItems();
					}
					inHidingMode = false;

					setContentView(mFunctionView);
					return true;
				case EDITMODE_FREE:	//並び替え
					setEditMode(EDITMODE_NORMAL);
					generateShelf(getCurrentShelfId());
					return true;
				case EDITMODE_MENU:		//メニュー
					setEditMode(EDITMODE_NORMAL);
					generateShelf(getCurrentShelfId());
					return true;
				default:
					break;
				}
			} else if (mShelfListView == null || !mShelfListView.isShown()) {
				if (mShelfEditView != null && mShelfEditView.isShown()) {
					setContentView(mShelfListView);
				} else {
					// 想定外だけど通常ルートに戻す
					setEditMode(EDITMODE_NORMAL);
					generateShelf(getCurrentShelfId());
					setContentView(mShelfActivityView);
				}
				return true;
			} else {
				// In normal or menu mode of the shelf list, back shows the shelf view with the
				// current shelf's title. In add mode, the target choice is dropped and the shelf
				// is rebuilt keeping the checked items.
				int editMode = mShelfListView.getEditMode();
				switch(editMode) {
				case EDITMODE_NORMAL:
				case EDITMODE_MENU:
				{
					// 棚の名前をタイトルとして本棚に戻る
					int shelfId = getCurrentShelfId();
					Bookshelf bs = mBookshelfDB.loadBookshelf(shelfId);
					String shelfName = bs.getName();
					// Series-member shelves show a title derived from their tag name, and the
					// all-books shelf shows the home label, as updateShelfTopTitle also does.
					if(bs.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF){
						shelfName = ShelfUtils.getSeriesShelfTitleFromTagName(shelfName);
					}
					else if (bs.getShelfType() == Bookshelf.ShelfType.ALL_SHELF) {
						shelfName = getResources().getString(R.string.main_home);
					}
					mShelfName.setText(shelfName);
					generateShelf(shelfId);
					setContentView(mShelfActivityView);
					setShelfEditState(false);
					return true;
				}
				case EDITMODE_ADD:
					// 追加先選択中にバックキーを押したら、選択を破棄して本棚に戻る
					mShelfListView.setEditMode(EDITMODE_NORMAL);
					generateShelf(true);
					setContentView(mShelfActivityView);
					return true;
				default:
					break;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Tab switches need no work here.
	 */
	@Override
	public void onTabSwitched() {
	}

	/**
	 * スプラッシュ画面の表示状態を更新する
	 */
	@Override
	public void onSplashViewStateChanged(boolean disp) {
		// Only a real change of state is handled. Hiding the splash view shows the sign-in dialog
		// if one is needed.
		if ( mSplashViewDispState != disp) {
			mSplashViewDispState = disp;
			if (!disp){
				requestShowSignDialog();
			}
		}
	}

	/**
	 * TTSの対応否をチェックし、コンテンツリストの情報を更新する
	 */
	private void checkTextToSpeechAvailable() {
		// The visible adapter is redrawn after the text-to-speech check, between saving and
		// restoring the scroll position, so rows that depend on its result update without a jump.
		TextToSpeechUtils.checkTextToSpeechAvailable();
		saveScrollPosition();
		if (mGridView.getVisibility() == View.VISIBLE) {
			mGridAdapter.notifyDataSetChanged();
		} else if (mListView.getVisibility() == View.VISIBLE) {
			mListAdapter.notifyDataSetChanged();
		}
		restoreScrollPosition();
	}

	private void setEditMode(int editMode) {
		// Any mode other than EDITMODE_NORMAL counts as editing. That cancels shelf and content
		// syncs through setShelfEditState.
		boolean isEditMode = editMode != EDITMODE_NORMAL;

		setShelfEditState(isEditMode);
		mListAdapter.setEditMode(editMode);
		mGridAdapter.setEditMode(editMode);
		switch( editMode) {
		case EDITMODE_NORMAL:
			// Only NORMAL and FREE change the search boxes. NORMAL enables them, FREE disables
			// them, and ADD, DELETE, MENU and HIDING keep the state they already had.
			mGridSearchBox.setFocusable(!isEditMode);
			mGridSearchBox.setFocusableInTouchMode(!isEditMode);
			mGridSearchBox.setEnabled(!isEditMode);
			mListSearchBox.setFocusable(!isEditMode);
			mListSearchBox.setFocusableInTouchMode(!isEditMode);
			mListSearchBox.setEnabled(!isEditMode);
			mBtnShelfAdd.setVisibility(View.GONE);
			mBtnShelfDelete.setVisibility(View.GONE);
			hideShowContentToolbar.setVisibility(View.GONE);
			// Reloading the current id restores the shelf title that the selection modes replaced.
			setCurrentShelfId(getCurrentShelfId());
			break;
		case EDITMODE_ADD:
			mBtnShelfAdd.setVisibility(View.VISIBLE);
			mBtnShelfDelete.setVisibility(View.GONE);
			hideShowContentToolbar.setVisibility(View.GONE);
			mShelfName.setText(R.string.shelf_select_item);
			// Selection modes hide the scroll indicator and show a selection title instead of the
			// shelf name.
			mPseudoSlideLayout.setScrollIndicatorInvisible();
			break;
		case EDITMODE_DELETE:
			mBtnShelfAdd.setVisibility(View.GONE);
			hideShowContentToolbar.setVisibility(View.GONE);
			mBtnShelfDelete.setVisibility(View.VISIBLE);
			mShelfName.setText(R.string.shelf_select_item);
			mPseudoSlideLayout.setScrollIndicatorInvisible();
			break;
		case EDITMODE_FREE:
			mGridSearchBox.setFocusable(!isEditMode);
			mGridSearchBox.setFocusableInTouchMode(!isEditMode);
			mGridSearchBox.setEnabled(!isEditMode);
			mListSearchBox.setFocusable(!isEditMode);
			mListSearchBox.setFocusableInTouchMode(!isEditMode);
			mListSearchBox.setEnabled(!isEditMode);
			mBtnShelfAdd.setVisibility(View.GONE);
			mBtnShelfDelete.setVisibility(View.GONE);
			hideShowContentToolbar.setVisibility(View.GONE);
			mListAdapter.notifyDataSetChanged();
			mShelfName.setText(R.string.shelf_sort_title_free);
			mPseudoSlideLayout.setScrollIndicatorInvisible();
			break;
		case EDITMODE_MENU:
			mBtnShelfAdd.setVisibility(View.GONE);
			mBtnShelfDelete.setVisibility(View.GONE);
			hideShowContentToolbar.setVisibility(View.GONE);
			break;
		case EDITMODE_HIDING:
			mBtnShelfAdd.setVisibility(View.GONE);
			mBtnShelfDelete.setVisibility(View.GONE);
			hideShowContentToolbar.setVisibility(View.VISIBLE);
			mShelfName.setText(R.string.label_select_item);
			mPseudoSlideLayout.setScrollIndicatorInvisible();
			break;
		default:
			break;
		}
	}

	private void incCurrentShelfId() {
		moveCurrentShelfId(1);
	}

	private void decCurrentShelfId() {
		moveCurrentShelfId(-1);
	}

	private void moveCurrentShelfId(int diff) {
		int id = getShelfIdByDifference(diff);
		setCurrentShelfId(id);
	}

	/**
	 * Treats the shelves as a ring. Series-member shelves are counted after all other shelves, and
	 * offset moves the result into that part. Example with 5 shelves: current 0 and diff -1 give
	 * 4; current 4 and diff 1 give 0; current 3 and diff 1 give 4.
	 */
	private int getShelfIdByDifference(int diff) {
		int size = 0;
		int offset = 0;
		if(ShelfState.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
			//現在系列内容本棚が表示中の場合
			size = mBookshelfDB.getBookshelfListSizeEachSeriesShelfOnly();
			offset = mBookshelfDB.getBookshelfListSizeWithoutEachSeriesShelf();
		} else {
			size = mBookshelfDB.getBookshelfListSizeWithoutEachSeriesShelf();
		}

		// The remainder keeps diff smaller than the ring size, so a single wrap below zero or
		// above size - 1 is enough.
		diff = diff % size;
		int id = getCurrentShelfId() - offset;
		id += diff;
		if (id < 0) {
			id = size + diff;
		} else if (id >= size) {
			id -= size;
		}

		return id+offset;
	}

	/**
	 * Looks up the shelf type by list index. A null entry gives ShelfType.NONE.
	 */
	private Bookshelf.ShelfType getShelfTypeById(int id) {
		Bookshelf.ShelfType type = Bookshelf.ShelfType.NONE;
		ArrayList<Bookshelf> shelfList = mBookshelfDB.getBookshelfList();
		Bookshelf shelf = shelfList.get(id);
		if (shelf != null) {
			type = shelf.getShelfType();
		}
		return type;
	}

	/**
 	 * ディスパッチにより横スライドを行う
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Swipes move shelves only when the shelf view is shown, not editing, neither view is busy
		// and no detail is open. The event is always passed on as well.
		if (mShelfActivityView.isShown() && !isEditMode()
			&& !mGridView.isBusy() && !mListView.isBusy()
			&& !isDisplayDetail()) {
			mPseudoSlideLayout.slide(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * A positive dx moves to the previous shelf and any other value to the next. Only the id
	 * changes here, and the rebuild waits for onAnimationEnd.
	 */
	public void onAnimationStart(float dx) {
		if (dx > 0.0f) {
			decCurrentShelfId();
		} else {
			incCurrentShelfId();
		}
	}

	/**
	 * Rebuilds for whichever shelf onAnimationStart selected.
	 */
	public void onAnimationEnd(float dx) {
		int id = getCurrentShelfId();
		generateShelf(id);
	}

	/**
	 * 本棚生成
	 * @param bookshelf generate target bookshelf instance.
	 */
	private void generateShelf(Bookshelf bookshelf) {
		// Binds a shelf to the visible view. Outside hiding mode, hidden books are filtered when
		// the toggle is on. In hiding mode the hidden CIDs are instead shown as checked, once per
		// hiding session.
		if (bookshelf.getItemsCount() != 0) {
			if (mGridAdapter.getEditMode() != EDITMODE_HIDING
					&& mListAdapter.getEditMode() != EDITMODE_HIDING) {
				boolean checkBoxValue = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(HIDE_TOGGLE, false);
				// 本棚隠し機能が有効ならば書籍の非表示化を実行
				if (checkBoxValue) {
					// The adjust flag is true only for a real shelf with an active search; the
					// empty placeholder never needs it.
					boolean needsAdjust = !bookshelf.equals(mDummyBookshelf) && mSearchString.length() > 0;
					bookshelf.getShelfBookInfoArray().makeHidden(needsAdjust);
				}
			}
			else {
				// Hiding mode works on mCurrentBookshelf rather than on the argument, so the
				// checks land on the shelf that the back key later saves.
				ShelfBookInfoArray shelfInfoArray = mCurrentBookshelf.getShelfBookInfoArray();
				if (!inHidingMode && shelfInfoArray.getHiddenCIDList() != null) {
					inHidingMode = true;

					for (String contentsInfo : shelfInfoArray.getHiddenCIDList()) {
						shelfInfoArray.setChecked(contentsInfo);
					}
				}
				boolean checkBoxValue = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(HIDE_TOGGLE, false);
				toggleHideShow.setChecked(checkBoxValue);
			}
		}
		// Only the visible view is rebound. It is paused during the swap, and search mode is on
		// only for a real shelf with non-empty search text.
		if(mGridView.getVisibility() == View.VISIBLE) {
			mGridView.pause();
			mGridAdapter.setSearchMode(bookshelf.equals(mDummyBookshelf)
					|| mSearchString.length() <= 0 ? false : true);
			mGridAdapter.setBookshelf(bookshelf);
			mGridView.resume();
			mGridAdapter.notifyDataSetChanged();
		} else if(mListView.getVisibility() == View.VISIBLE) {
			mListView.pause();
			mListAdapter.setSearchMode(bookshelf.equals(mDummyBookshelf)
					|| mSearchString.length() <= 0 ? false : true);
			mListAdapter.setBookshelf(bookshelf);
			mListView.resume();
			mListAdapter.notifyDataSetChanged();
		}
		// The slide layout needs the types of both neighbours to draw their placeholders during a
		// swipe.
		updateNeighborShelfType();
	}

	private void generateShelf(boolean restoreCheckedState) {
		// All load, sort and search steps run; only the restoreCheckedState flag varies between
		// callers.
		generateShelf(true, restoreCheckedState, true, true);
	}

	/**
	 * ソートとsearchBoxのテキストによる本棚生成
	 * 読み込み・ソート・検索は常に行う
	 */
	private void generateShelf(boolean doLoad, boolean restoreCheckedState, boolean doSort, boolean doSerach) {
		// The placeholder takes the current shelf's type and is shown at once, so the view is not
		// left showing the previous shelf while the task runs.
		mDummyBookshelf.setShelfType(mCurrentBookshelf.getShelfType());
		generateShelf(mDummyBookshelf);
		restoreScrollPosition();

		// With an empty online contents list no task starts, and the screen keeps showing the
		// empty placeholder.
		if (!mContentsManager.isOnlineContentsListEmpty()) {
			// The snapshot is taken before the task starts, giving
			// GenerateShelfWhenShelfChangedTask a state to compare later.
			saveBookShelf(mCurrentBookshelf);
			clearGenerateShelfTask();
			clearGenerateShelfWhenShelfChangedTask();
			mGenerateShelfTask = new GenerateShelfTask() {
				@Override
				protected void onPostExecute(Void result){
					super.onPostExecute(result);
					mHandler.post(mRestoreScrollPosition);
					mGenerateShelfTask = null;
				}
			};
			// The task always loads, sorts and searches; the other three parameters of this method
			// are not passed on.
			mGenerateShelfTask.execute(true, restoreCheckedState, true, true);
		}
	}

	/**
	 * 指定IDの本棚を読み込んで本棚生成
	 * @param shelfId set shelf id
	 */
	private void generateShelf(int shelfId) {
		// Loads the shelf again by id, so edits stored in BookshelfDB show up, and then rebuilds
		// without keeping checked items.
		mCurrentBookshelf = mBookshelfDB.loadBookshelf(shelfId);
		generateShelf(false);
	}

	/** 検索のみ実行 */
	private void doSearch() {
		if (!mContentsManager.isOnlineContentsListEmpty()) {
			if (mGenerateShelfTask != null) {
				// A full rebuild that has not reached its search step, including one whose state
				// is still -1, is left to run; its own search step will read the new
				// mSearchString. Only a rebuild already searching is cancelled.
				if (mGenerateShelfTask.getState() != GenerateShelfTask.STATE_SEARCH) {
					return;
				}
				clearGenerateShelfTask();
			}
			if (mSearchTask != null) {
				mSearchTask.cancel(true);
				mSearchTask = null;
			}
			clearGenerateShelfWhenShelfChangedTask();
			mSearchTask = new GenerateShelfTask() {
				@Override
				protected void onPostExecute(Void result){
					super.onPostExecute(result);
					mSearchTask = null;
				}
			};
			// Searches a copy of the already loaded and sorted shelf, skipping the load and sort
			// steps.
			mSearchTask.execute(false, false, false, true);
		}
	}

	/**
	 * 現在の本棚のIDを取得します
	 * @return 本棚のID
	 */
	private int getCurrentShelfId() {
		// The current shelf id is kept by ShelfUtils; setCurrentShelfId writes it to Config under
		// "CurrentShelfId".
		return ShelfUtils.getCurrentShelfId();
	}

	/**
	 * Returns true when the stored current id no longer loads a shelf or loads one with a
	 * different uuid from mCurrentBookshelf.
	 */
	private boolean changedCurrentBookshelfCanstrection() {
		boolean result = true;
		Bookshelf bookshelf;
		try {
			bookshelf = mBookshelfDB.loadBookshelf(getCurrentShelfId());
		} catch(IndexOutOfBoundsException e){
			return result;
		}
		if(mCurrentBookshelf.getUUID().equals(bookshelf.getUUID())) {
			result =false;
		}
		return result;
	}

	/**
	 * 本棚IDを設定します。
	 * @param id 本棚ID
	 */
	private void setCurrentShelfId(int id) {
		// Focus is cleared and the scroll position is set to the slide layout's restore top before
		// the new shelf is loaded.
		mGridSearchBox.clearFocus();
		mListSearchBox.clearFocus();
		saveScrollPosition(0, mPseudoSlideLayout.getRestoreTop());
		// An id out of range falls back to shelf 0, and 0 is what gets stored.
		try {
			mCurrentBookshelf = mBookshelfDB.loadBookshelf(id);
		} catch(IndexOutOfBoundsException e){
			id = 0;
			mCurrentBookshelf = mBookshelfDB.loadBookshelf(id);
		}
		if(mCurrentBookshelf != null) {
			updateShelfTopTitle();
		}
		Config.getInstance().PInt("CurrentShelfId", id);
		updateNeighborShelfType();
	}

	private void updateShelfTopTitle() {
		// Also publishes the shelf type to ShelfState, which the menus, the back key and the click
		// handlers read.
		String topTitle = mCurrentBookshelf.getName();
		Bookshelf.ShelfType shelfType = mCurrentBookshelf.getShelfType();
		ShelfState.setShelfType(shelfType);
		if (shelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
			topTitle = ShelfUtils.getSeriesShelfTitleFromTagName(topTitle);
		} else if (shelfType == Bookshelf.ShelfType.ALL_SHELF) {
			topTitle = getResources().getString(R.string.main_home);
		}
		mShelfName.setText(topTitle);
	}

	/**
	 * 左右の本棚のタイプを更新
	 */
	private void updateNeighborShelfType() {

		// Both neighbours are found with the same ring arithmetic that swipes use.
		Bookshelf.ShelfType leftShelfType = getShelfTypeById(getShelfIdByDifference(-1));
		mPseudoSlideLayout.setLeftShelfType(leftShelfType);

		Bookshelf.ShelfType rightShelfType = getShelfTypeById(getShelfIdByDifference(1));
		mPseudoSlideLayout.setRightShelfType(rightShelfType);
	}

	/**
	 * Switch View Mode
	 * ex) Grid View -> List View
	 */
	private void switchView() {

		if(mGridView.getVisibility() == View.VISIBLE) {
			// gridView -> ListView
			mListSearchBox.setText(mGridSearchBox.getText());
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			mListView.resume();
			mGridView.pause();
			mPseudoSlideLayout.setViewMode(PseudoSlideLayout.ViewMode.LIST);
		} else {
			mGridSearchBox.setText(mListSearchBox.getText());
			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			mGridView.resume();
			mListView.pause();
			mPseudoSlideLayout.setViewMode(PseudoSlideLayout.ViewMode.GRID);
		}

		// 表示形式を切り替えた後にスクロール位置を復帰する
		restoreScrollPosition();

		if( !isEditMode()) {
			mPseudoSlideLayout.requestFadeOutAnimation();
		}
	}

	/**
	 * Hides the keyboard only when a view is given, using that view's window token.
	 */
	private void hideSoftKeyboard(View v) {
		if (v != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Returns the stored stop-day entries, or an empty list when nothing is stored.
	 */
	private ArrayList<String> getStopDay()
	{
		CIDPreferenceManager stopDayContentPrefManager = new CIDPreferenceManager(
				getApplicationContext());
		ArrayList<String> cidStopDay = stopDayContentPrefManager.getStopDayCidList();
		if (cidStopDay == null) {
			cidStopDay = new ArrayList<String>();
		}
		return cidStopDay;
	}
    
	/**
	 * A content counts as purchased, downloading or downloaded when the download list in the
	 * database has at least one row for its CID.
	 */
	public boolean isContentPurchasedDownloadingOrDownloaded(String cid)
	{
		ArrayList<ContentsInfo> list = new ArrayList<ContentsInfo>();
		mDatabaseManager.getDownloadList(list, cid);
		
		return list.size() > 0;
	}
    
	/**
	 * Returns true when the book may open right away. Every other case returns false and may show
	 * a dialog; a missing contents item also returns false. Without a stop-day entry the deadline
	 * is a far-future date, so none of the deadline branches apply.
	 */
	public boolean checkExpireBook(String cid)
	{
		SimpleDateFormat format_full = DateUtils.getSimpleDataFormatFull();
		boolean ret = true;
		Date current_date = new Date(System.currentTimeMillis());
		
		Calendar ca = Calendar.getInstance();
		Calendar ca1 = Calendar.getInstance();
		
		ca.setTime(current_date);

		Date deliver_stop = null;

		ArrayList<String> oldStopDay = getStopDay();
		for (String stopDay : oldStopDay) {
			
			// Entries are tab-separated. The second field is the deadline, and a third field of
			// "allow_expire" replaces it with the far-future date. Every entry whose text contains
			// the CID is read in turn, and the last one wins.
			if(stopDay.contains(cid)) {
				
				String[] temp = stopDay.split("\t");
				try {
					deliver_stop = format_full.parse(temp[1]);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				
				if ( temp.length == 3 && temp[2].equalsIgnoreCase( "allow_expire" ) ) { //有効期限切れでも閲覧可 の場合
					try {
						deliver_stop = format_full.parse( "2999-12-31T23:59:59+09:00" ); //期限を2999年末に
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (deliver_stop == null) 
		{
			try {
				deliver_stop = format_full.parse("2999-12-31T23:59:59+09:00");
			}
			catch (ParseException e) {
				e.printStackTrace();
			}
			
		}
		
		ca1.setTime(deliver_stop);
		
		// ca becomes now plus 365 days; it is the upper limit of the window in which a deadline is
		// reported.
		ca.add(Calendar.DAY_OF_YEAR, 365); // Add 1 year
		
		MGOnlineContentsListItem item = mContentsManager.getContentsListItemByContentIDFromServerIfNecessary(cid);
		
		if (item == null) {
			ret = false;
		}
		else if (mNetworkConnection.checkConnection(ShelfActivity.this) && !isContentPurchasedDownloadingOrDownloaded(cid) && current_date.compareTo(deliver_stop) <= 0 && deliver_stop.compareTo(ca.getTime()) <= 0) { 
	        //　ネットワークあり、DLもしていない、現在の時刻が有効期限以前、有効期限が今から1年以内
			
			strMes = String.format(getResources().getString(R.string.tapping_book_content_not_download_and_current_data_less_than_or_equal_end_data),
									item.getTitle(), ca1.get(Calendar.YEAR), ca1.get(Calendar.MONTH) + 1, ca1.get(Calendar.DAY_OF_MONTH));
			// Online, not downloaded, and the deadline between now and a year from now: the
			// deadline is shown, with one added to Calendar.MONTH because it counts from zero, and
			// the viewer opens whichever way the dialog closes.
			MGDialogManager.showSingleBtnAlertDlg(this, strMes, getString(R.string.dialog_ok), true, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
				@Override
				public void OnClick() {
					startViewer(cid);
				}				
				@Override
				public void onCancel() {
					startViewer(cid);
				}
			});
			
			ret = false;
		}	
		else if (mNetworkConnection.checkConnection(ShelfActivity.this) && !isContentPurchasedDownloadingOrDownloaded(cid) && current_date.compareTo(deliver_stop) > 0) {
			// ネットワークあり、DLもしていない、現在の時刻が有効期限切れ
			
			strMes = String.format(getResources().getString(R.string.msg_update_due_to_expire));
			// Online, not downloaded and past the deadline: a content sync starts whichever way
			// the dialog closes, and the book does not open.
			MGDialogManager.showSingleBtnAlertDlg(this, strMes, getString(R.string.dialog_ok), true, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
				@Override
				public void OnClick() {
					PBApplication pbApp = (PBApplication) getApplication();
					pbApp.getSyncManager().requestStartSync(SyncConfig.SyncType.CONTENT, true);
				}

				@Override
				public void onCancel() {
					PBApplication pbApp = (PBApplication) getApplication();
					pbApp.getSyncManager().requestStartSync(SyncConfig.SyncType.CONTENT, true);
				}
			});
			
			ret = false;
		}	
		else if (mNetworkConnection.checkConnection(ShelfActivity.this) && isContentPurchasedDownloadingOrDownloaded(cid) && deliver_stop.compareTo(current_date) < 0) {
			// ネットワークあり、DL済み、現在時刻が有効期限以後
			
			strMes = String.format(getResources().getString(R.string.tapping_book_content_downloaded_end_date_less_than_or_larger_or_equal_current_date));
			// Downloaded and past the deadline, both online and offline, only a message is shown,
			// and the book does not open.
			MGDialogManager.showSingleBtnAlertDlg(this, strMes, getString(R.string.dialog_ok), true, null);
			
			ret = false;
		}
		else if ( !mNetworkConnection.checkConnection(ShelfActivity.this) && isContentPurchasedDownloadingOrDownloaded(cid) && deliver_stop.compareTo(current_date) < 0) {
			// ネットワークなし、DL済み、現在時刻が有効期限以後
			
			strMes = String.format(getResources().getString(R.string.tapping_book_content_downloaded_end_date_less_than_or_larger_or_equal_current_date));
			MGDialogManager.showSingleBtnAlertDlg(this, strMes, getString(R.string.dialog_ok), true, null);
			
			ret = false;
		}
		
		return ret;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// On the series shelf a row opens its member shelf; the tag comes from BookshelfDB when
		// the row has none. The row index is the position minus the header count.
		if (ShelfState.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
			int adappos = position - mListView.getHeaderViewsCount();
			ShelfBookInfo book = mCurrentBookshelf.getBookInfo(adappos,mSearchString.length() > 0 ? true : false);
			String seriesTagName = book.getSeriesShelfTagName();
			if (seriesTagName == null) {
				seriesTagName = BookshelfDB.getSeriesShelfTagName(book.getID());
			}
			changeToSeriesMemberShelf(seriesTagName);
		} else {
			// In edit mode a row tap toggles that row's check box instead of opening the book.
			if (mListAdapter.isEditMode()) {
				View hideShowCheckBox = view.findViewById(R.id.shelf_check_icon);
				hideShowCheckBox.performClick();
			} else {
				int adappos = position - mListView.getHeaderViewsCount();
				ShelfBookInfo info = mCurrentBookshelf.getBookInfo(adappos, mSearchString.length() > 0 ? true : false);
				// The next-content lookup starts before the deadline check, so it runs even when
				// the book does not open.
				updateNextContentId(info.getID());
				
				boolean open = checkExpireBook(info.getID());
				if (open) {
					startViewer(info);
				}
			}
		}
	}

	@Override
	public void onItemClick(String contentID) {
		// The deadline check runs only outside the series shelf, so its dialogs never appear for
		// series cells.
		boolean open = ShelfState.getShelfType() != Bookshelf.ShelfType.SERIES_SHELF && checkExpireBook(contentID);
		if (ShelfState.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
			String seriesTagName = BookshelfDB.getSeriesShelfTagName(contentID);
			changeToSeriesMemberShelf(seriesTagName);
		}
		else if(open){
			startViewer(contentID);
		}
		
		updateNextContentId(contentID);
	}

	private void updateNextContentId(String contentId) {
		// Asks the server for the following content when online, or when the stored id is empty or
		// "-1". Offline with a known id, nothing is sent.
		String nextId = mDatabaseManager.getContentsListString(contentId, "SUBSEQUENTID");
		if (!MGConnectionManager.getOfflineStatus() || TextUtils.isEmpty(nextId) || nextId.equals("-1")) {
			NextContentTask task = new NextContentTask(this);
			task.execute(contentId);
		}
	}

	private void changeToSeriesMemberShelf(String seriesTitle) {
		// Opens the first series-member shelf whose name equals the tag, leaves edit state and
		// shows the shelf from the top. An unknown tag does nothing.
		ArrayList<Bookshelf> shelfList = mBookshelfDB.getBookshelfList();
		int shelf_count = shelfList.size();
		for (int i = 0; i < shelf_count; ++i) {
			Bookshelf tempShelf = shelfList.get(i);
			if (null != tempShelf) {
				if (tempShelf.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF &&
						tempShelf.getName().equals(seriesTitle)) {
					setCurrentShelfId(i);
					generateShelf(i);
					setShelfEditState(false);
					setContentView(mShelfActivityView);
					saveScrollPosition(0, 0);
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.shelf_toolbar_btn_gridview:
		case R.id.shelf_toolbar_btn_listview:
			// Switching between grid and list resets the scroll position of both views to the top
			// before the swap and the rebuild.
			saveScrollPosition(0, 0);
			switchView();
			generateShelf(isEditMode());
			break;
		case R.id.top_btn_shelf_add:
			onClickBtnShelfAdd();
			break;
		case R.id.top_btn_shelf_delete:
			onClickBtnShelfDelete();
			break;
		}
	}

	private MenuView mSortView;
	/**
	 * 表示方法ダイアログ表示
	 */
	@SuppressWarnings("deprecation")
	private void showShelfSortList() {
		// Sorting is blocked with a toast during any shelf sync. The sort view is built once and
		// reused; each item stores the sort type on the current shelf.
		if (!checkIsSyncAndDoBlockIfNecessary()) {
			setShelfEditState(true);
			if (mSortView == null) {
				mSortView = (MenuView) getLayoutInflater().inflate(R.layout.shelf_menu_view, null);
				((TextView) mSortView.findViewById(R.id.shelf_function_list_title)).setText(R.string.shelf_top_btn_sort);
				ArrayList<MenuData> dataList = new ArrayList<MenuData>();
				mSortView.initView(dataList, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// After an item's action the shelf is rebuilt without keeping checked
						// items, and edit state ends.
						mSortView.doAction(position);
						generateShelf(false);
						setContentView(mShelfActivityView);
						finishSortView();
					}
				});

				Resources res = getResources();
				MenuData data = new MenuData(
						res.getString(R.string.shelf_sort_title_read),
						res.getString(R.string.shelf_sort_desc_read),
						new MenuData.OnActionListener() {
							@Override
							public boolean onAction() {
								mCurrentBookshelf.setSortType(Bookshelf.SortType.LAST_OPEN_DATE);
								mBookshelfDB.storeBookshelf(mCurrentBookshelf);
								return true;
							}
						});
				mSortView.addItem(Bookshelf.SortType.LAST_OPEN_DATE, data);

				data = new MenuData(
						res.getString(R.string.shelf_sort_title_purchase),
						res.getString(R.string.shelf_sort_desc_purchase),
						new MenuData.OnActionListener() {
							@Override
							public boolean onAction() {
								mCurrentBookshelf.setSortType(Bookshelf.SortType.PURCHASED_DATE);
								mBookshelfDB.storeBookshelf(mCurrentBookshelf);
								return true;
							}
						});
				mSortView.addItem(Bookshelf.SortType.PURCHASED_DATE, data);

				data = new MenuData(
						res.getString(R.string.shelf_sort_title_series),
						res.getString(R.string.shelf_sort_desc_series),
						new MenuData.OnActionListener() {
							@Override
							public boolean onAction() {
								mCurrentBookshelf.setSortType(Bookshelf.SortType.SERIES);
								mBookshelfDB.storeBookshelf(mCurrentBookshelf);
								return true;
							}
						});
				mSortView.addItem(Bookshelf.SortType.SERIES, data);

				if (mIsDebuggable) {
					data = new MenuData(
							res.getString(R.string.shelf_sort_title_label_genre),
							res.getString(R.string.shelf_sort_desc_label_genre),
							new MenuData.OnActionListener() {
								@Override
								public boolean onAction() {
									mCurrentBookshelf.setSortType(Bookshelf.SortType.GENRE);
									mBookshelfDB.storeBookshelf(mCurrentBookshelf);
									return true;
								}
							});
					mSortView.addItem(Bookshelf.SortType.GENRE, data);

					data = new MenuData(
							res.getString(R.string.shelf_sort_title_free),
							res.getString(R.string.shelf_sort_desc_free),
							new MenuData.OnActionListener() {
								@Override
								public boolean onAction() {
									// Free sort keeps the current sorted order as the stored
									// order, sets the sort type to NONE, clears the search text
									// and enters EDITMODE_FREE for dragging.
									mCurrentBookshelf.sort();
									mCurrentBookshelf.storeCurrentBookInfoList();
									mCurrentBookshelf.setSortType(Bookshelf.SortType.NONE);
									mBookshelfDB.storeBookshelf(mCurrentBookshelf);
									if(mGridView.getVisibility() == View.VISIBLE) {
										mGridSearchBox.setText("");
									} else {
										mListSearchBox.setText("");
									}
									setEditMode(EDITMODE_FREE);
									return true;
								}
							});
					mSortView.addItem(Bookshelf.SortType.NONE, data);
				}
			}
			mSortView.getChildCount();
			// The sort view is shown first: while it is off the window, its list is not told of
			// the check and would show the previous row checked.
			setContentView(mSortView);
			// The check mark is placed on the item matching the current shelf's sort type.
			mSortView.check(mSortView.getItem(mCurrentBookshelf.getSortType()));
		}
	}

	private void finishSortView() {
		setShelfEditState(false);
	}

	/**
	 * @return true 同期中
	 */
	private boolean checkIsSyncAndNotShowToast() {
		// Returns true while a content or main-shelf sync runs; unlike
		// checkIsSyncAndDoBlockIfNecessary it shows no toast and ignores the magazine sync.
		boolean ret = false;
		if(isShelfSync()) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Deletes downloaded contents one by one behind a modal progress dialog. Items are marked as
	 * deleting until it ends, and afterwards the shelf returns to normal mode and is rebuilt.
	 */
	private class ContentsDeleteTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog mProgressDlg;
		private final List<String> mTargets;
		private int mCount = 0;

		public ContentsDeleteTask(List<String> cidList) {
			// The task works on its own copy of the list, so changes the caller makes later do not
			// affect it.
			mTargets = Collections.unmodifiableList(new ArrayList<String>(cidList));
		}

		@Override
		protected void onPreExecute() {
			mProgressDlg = MGDialogManager.createProgressDialog(ShelfActivity.this);
			mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDlg.setCancelable(false);
			mProgressDlg.setMessage(getString(R.string.shelf_msg_main_shelf_book_deleting));
			mProgressDlg.setMax(mTargets.size());
			mProgressDlg.setProgress(0);
			mProgressDlg.show();

			// Items are marked as deleting before the background work starts and unmarked in
			// onPostExecute.
			for (String cid : mTargets) {
				MGOnlineContentsListItem item = MGContentsManager
						.getContentsListItemByContentID(cid);
				if (item != null) {
					item.setDeleting(true);
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			for (int i = 0; i < mTargets.size(); i++) {
				final String cid = mTargets.get(i);
				// When deleteDownloadContents cannot delete at once, the task waits for the
				// listener up to the timeout and then tries the same CID again.
				final CountDownLatch waitLatch = new CountDownLatch(1);

				// すぐに削除できない場合は、リスナーが呼ばれるかタイムアウトするまで待ってリトライする
				if (!mContentsManager.deleteDownloadContents(cid, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
					@Override
					public void onDeleteReady() {
						Log.d("PUBLIS", "ShelfActivity$ContentsDeleteTask$DeleteDownloadContentsListener#onDeleteReady() cid="  + cid);
						waitLatch.countDown();
					}
				})) {
					// A timeout or an interrupt leaves ret false, and the task stops with false,
					// leaving the remaining CIDs in place.
					boolean ret = false;	//タイムアウトはfalseにする
					try {
						ret = waitLatch.await(DELETE_CONTENT_CANCEL_DOWNLOAD_TIMEOUT, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (!ret) {
						return false;
					} else {
						// The decrement cancels the loop's increment, so the same CID is tried
						// again; for example, a wait on index 2 goes back to index 2.
						i--; // リトライ
					}
				} else {
					// Progress advances only for a CID that was deleted at once; onProgressUpdate
					// counts these on the main thread.
					publishProgress((Void[])null); // updates mProgressDlg
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... params) {
			mCount++;
			mProgressDlg.setProgress(mCount);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			for (String cid : mTargets) {
				MGOnlineContentsListItem item = MGContentsManager
						.getContentsListItemByContentID(cid);
				if (item != null) {
					item.setDeleting(false);
				}
			}
			mProgressDlg.dismiss();
			// Whatever the result, the shelf returns to normal mode and is rebuilt, and a failure
			// adds an alert.
			setEditMode(ShelfActivity.EDITMODE_NORMAL);
			generateShelf(getCurrentShelfId());
			if (!result) {
				MGDialogManager.showSingleBtnAlertDlg(ShelfActivity.this, getString(R.string.shelf_msg_main_shelf_book_delete_fail), getString(R.string.reader_ok), true, null);
			}
		}
	}

	/**
	 * 本棚メニューのダイアログ表示
	 */
	private void showShelfChangeList() {
		// The list opens unless a shelf sync and a shelf rebuild are running at the same time;
		// only in that case does the wait toast appear.
		if (!checkIsSyncAndNotShowToast() || !mProgressCountGenerateList) {
			setShelfEditState(true);
			// The list view and its listeners are built once. Each later call resets it to normal
			// mode and refreshes its shelves.
			if(mShelfListView == null) {
				mShelfListView = (BookshelfListView) getLayoutInflater().inflate(R.layout.shelf_listview, null);
				mShelfListView.initView(mBookshelfDB.getBookshelfList());
				mShelfListView.setShelfChangeListListener(new BookshelfListView.ShelfChangeListListener() {
					@Override
					public void onSelect(int position) {
						// Choosing a shelf loads it, ends edit state and shows the shelf view.
						setCurrentShelfId(position);
						generateShelf(getCurrentShelfId());
						setShelfEditState(false);
						setContentView(mShelfActivityView);
					}

					@Override
					public void onSelect(Bookshelf bookshelf) {
						showShelfEditView(bookshelf);
					}

					@Override
					public boolean onSelectList(ArrayList<Bookshelf> selectedList) {
						// Copies the checked items into each chosen shelf and stops at the first
						// copy that fails. One target opens that shelf, found by uuid; several
						// targets open shelf 0.
						boolean result = true;
						for(Bookshelf bookshelf : selectedList ) {
							if( !mCurrentBookshelf.copyItemsTo(bookshelf, false) ) {
								result = false;
								break;
							}
						}
						if (result) {
							if (selectedList.size() == 1) {
								ArrayList<Bookshelf> bsList = mBookshelfDB.getBookshelfList();
								if (null != bsList) {
									String uuid = selectedList.get(0).getUUID();
									for(int i = 0; i < bsList.size(); i++) {
										Bookshelf bs = bsList.get(i);
										if(bs.getUUID().equals(uuid)) {
											setCurrentShelfId(i);
											break;
										}
									}
								}
								else {
									return false;
								}
							} else {
								setCurrentShelfId(0);
							}
							setEditMode(EDITMODE_NORMAL);
							generateShelf(getCurrentShelfId());
							setContentView(mShelfActivityView);
						}
						return result;
					}

					@Override
					public void onDrop(int from, int to) {
						// Keeps the current shelf selected after a reorder. For example, current 2
						// with a move from 4 to 1 gives 3, and a move from 1 to 3 gives 1.
						int current = getCurrentShelfId();
						if(current == from) {
							setCurrentShelfId(to);
						} else if(from > current && current >= to) {
							setCurrentShelfId(current+1);
						} else if(from < current  && current <= to) {
							setCurrentShelfId(current-1);
						}
					}
				});
				mShelfListView.setOnRemovedShelfListener(new BookshelfListAdapter.OnRemoveListener() {
					@Override
					public void onRemove(int shelfIndex) {
						// Removing the current shelf moves to shelf 0, and removing an earlier
						// shelf shifts the current index down by one; later shelves need no
						// change.
						int currentId = getCurrentShelfId();
						if (shelfIndex == currentId) {
							setCurrentShelfId(0);
							generateShelf(0);
						} else if (shelfIndex < currentId) {
							setCurrentShelfId(currentId - 1);
							generateShelf(currentId - 1);
						}
					}
				});
			}
			mShelfListView.setEditMode(EDITMODE_NORMAL);
			mShelfListView.updateShelfList();
			setContentView(mShelfListView);
		} else {
			Toast.makeText(this, R.string.shelf_sync_msg_wait, Toast.LENGTH_LONG).show();
		}
	}

	private void showShelfEditView(Bookshelf bs) {
		// The edit view is built once. After an edit is applied, it returns to the shelf list in
		// menu mode.
		if(mShelfEditView == null) {
			mShelfEditView = new BookshelfEditView(this);
			mShelfEditView.setOnEditListener(new BookshelfEditView.OnEditListener() {
				@Override
				public boolean onEdit(Bookshelf bookshelf, boolean create) {
					setShelfEditState(true);
					mShelfListView.editArray(bookshelf, create);
					hideSoftKeyboard(mShelfEditView);
					showShelfChangeList();
					mShelfListView.setEditMode(EDITMODE_MENU);
					return true;
				}
			});
		}
		mShelfEditView.update(bs);
		setContentView(mShelfEditView);
	}

	private MenuView mFunctionView;
	/**
	 * ファンクションメニューのダイアログ表示
	 */
	@SuppressWarnings("deprecation")
	private void showShelfFunctionList() {
			// Builds the function menu once. An item's action returning true rebuilds the shelf
			// and shows it; false leaves the screen to the action itself.
			setShelfEditState(true);
			if (mFunctionView == null) {
				mFunctionView = (MenuView) getLayoutInflater().inflate(R.layout.shelf_menu_view, null);
				ArrayList<MenuData> dataList = new ArrayList<MenuData>();
				mFunctionView.initView(dataList, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if(mFunctionView.doAction(position)) {
							generateShelf(getCurrentShelfId());
							setContentView(mShelfActivityView);
						}
					}
				});

				Resources res = getResources();
				MenuData data = new MenuData(
						res.getString(R.string.shelf_func_title_sync_shelf),
						res.getString(R.string.shelf_func_desc_sync_shelf),
						new MenuData.OnActionListener() {
							@Override
							public boolean onAction() {
								// The sync starts 2000 ms later and requests both sync types, so
								// the magazine sync also drives this screen's progress bar.
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										PBApplication pbApp = (PBApplication) getApplication();
										pbApp.getSyncManager().setRequestSyncBothSyncTypes(true);
										pbApp.getSyncManager().requestStartSync(SyncConfig.SyncType.CONTENT, true);
									}
								}, 2000);
								setEditMode(EDITMODE_NORMAL);
								return true;
							}
					});
				mFunctionView.addItem(data);

				data = new MenuData(
						res.getString(R.string.shelf_func_title_add_books),
						res.getString(R.string.shelf_func_desc_add_books),
						new MenuData.OnActionListener() {
							@Override
							public boolean onAction() {
								// Adding books needs a shelf beyond ADD_MY_BOOKSHELF_INDEX and at
								// least one open content on the main shelf. Otherwise a toast
								// explains why.
								int size = mBookshelfDB.getBookshelfListSizeWithoutEachSeriesShelf();
								if (size <= BookshelfArray.ADD_MY_BOOKSHELF_INDEX) {
									mFunctionView.showToast(R.string.shelf_msg_no_my_bookshelf);
								} else {
									Bookshelf mainBookshelf = BookshelfDB.getInstance().getMainShelf();
									if (BookshelfDB.getInstance().getCIDListWithFilteringClosedContents(mainBookshelf).size() == 0) {
										mFunctionView.showToast(R.string.shelf_msg_no_item_in_main_bookshelf);
									} else {
										setEditMode(EDITMODE_ADD);
										int index = mBookshelfDB.getMainShelfIndex();
										generateShelf(index);
										setContentView(mShelfActivityView);
									}
								}

								// Always false: this action has already shown the main shelf in
								// add mode, or has only shown a toast.
								return false;
							}
					});
				mFunctionView.addItem(data);

				data = new MenuData(
						res.getString(R.string.shelf_func_title_delete_books),
						res.getString(R.string.shelf_func_desc_delete_books),
						new MenuData.OnActionListener() {
							@Override
							public boolean onAction() {
								setEditMode(EDITMODE_DELETE);
								return true;
							}
					});
				mFunctionView.addItem(data);

				// 本棚から隠す
				data = new MenuData(
						res.getString(R.string.label_display_hide_from_shelf),
						res.getString(R.string.msg_hide_thumbnail_caption),
						new MenuData.OnActionListener() {
							@Override
							public boolean onAction() {
								setEditMode(EDITMODE_HIDING);
								return true;
							}
					});
				mFunctionView.addItem(data);

				data = new MenuData(
						res.getString(R.string.shelf_func_batch_download),
						res.getString(R.string.shelf_func_desc_batch_download),
						new MenuData.OnActionListener() {
							@Override
							public boolean onAction() {
								requestBatchDownload();
								setEditMode(EDITMODE_NORMAL);
								return true;
							}
					});
				mFunctionView.addItem(data);

				data = new MenuData(res.getString(R.string.shelf_func_cancel_batch_download),
									"",
									new MenuData.OnActionListener() {
										@Override
										public boolean onAction() {
											boolean result = false;
											// Cancelling is offered only while the download
											// manager is downloading; otherwise the item does
											// nothing.
											if( mDlmgr.isDownloading() ) {
												Log.d("MAI", "Shelf>>>>LOALING");
												requestCancelBatchDownload();
												setEditMode(EDITMODE_NORMAL);
												result = true;
											}
											return result;
										}
									});
				mFunctionView.addItem(data);

				// 以下 テスト用機能
				if (mIsDebuggable)
				{
					// The items below appear only in debuggable builds.
					data = new MenuData(res.getString(R.string.shelf_func_title_debug_set_store_list),res.getString(R.string.shelf_func_desc_debug_set_store_list),
							new MenuData.OnActionListener() {

								@Override
								public boolean onAction() {
									ShelfUtils.debugSetStoreListContents(ShelfActivity.this, mCurrentBookshelf.getUUID());
									setEditMode(EDITMODE_NORMAL);
									return true;
								}
							});
					mFunctionView.addItem(data);

					data = new MenuData("【テスト】Syncファンクションテスト",
							"Syncのメソッド周りのテストを実行します",
							new MenuData.OnActionListener() {
								@Override
								public boolean onAction() {
									Toast.makeText(ShelfActivity.this, "ファンクションテストを開始します", Toast.LENGTH_LONG).show();
									PBApplication pbApp = (PBApplication) getApplication();
									MGAccountManager accmgr = pbApp.getAccountManager();
									final BookShelfSync bookShelfSync = new BookShelfSync();
									bookShelfSync.setManager(mFileManager, mContentsManager, mDatabaseManager, accmgr, mNetworkConnection, pbApp.getDownloadManager(), pbApp.getDownloadServiceManager(), mSyncManager, pbApp.getDeviceId_2(), "TSBA01A", "1.3.5");
									bookShelfSync.syncFunctionTest(new BookShelfSync.SyncFunctionTestListener(){
										@Override
										public void onFinishTest(boolean ret) {
											ShelfActivity.this.runOnUiThread(new Runnable(){
												@Override
												public void run() {
													generateShelf(false);
													if (!isFinishing()) {
														Toast.makeText(ShelfActivity.this, "ファンクションテストが完了しました。\n総合テストを開始します。pushおよびpullを実行します。", Toast.LENGTH_LONG).show();
														bookShelfSync.startPushSync(new SyncTargetContents.SyncListener() {
															@Override
															public void onSyncResult(SyncTargetContents.SyncListener listener, final SyncTargetContents.SyncListener.Result result, final MGConnectionManager.MGResponse errorResponse) {
																ShelfActivity.this.runOnUiThread(new Runnable(){
																	@Override
																	public void run() {
																		if(!isFinishing()) {
																			StringBuilder builder = new StringBuilder("総合テストが完了しました");
																			builder.append(" ret=");
																			builder.append(result);
																			if (result == SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK) {
																				builder.append(" code=");
																				builder.append(errorResponse.code);
																				builder.append(" httpResCode=");
																				builder.append(errorResponse.httpResCode);
																			}
																			Toast.makeText(ShelfActivity.this, builder.toString(), Toast.LENGTH_LONG).show();
																		}
																	}
																});
															}
														});
													}
												}
											});
										}
									});

									setEditMode(EDITMODE_NORMAL);
									return true;
								}
							});
					mFunctionView.addItem(data);

					data = new MenuData("【テスト】コンテンツ情報同期ファンクションテスト",
							"コンテンツ情報のファンクションテストを実行します。Logcatwおご覧ください",
							new MenuData.OnActionListener() {
								@Override
								public boolean onAction() {
									PBApplication pbApp = (PBApplication) getApplication();
									ContentsInfoSync contentsSync = new ContentsInfoSync();
									contentsSync.setManager(mFileManager, mContentsManager, mDatabaseManager, pbApp.getAccountManager(), pbApp.getNetworkConnection(), pbApp.getDownloadManager(), pbApp.getDownloadServiceManager(), mSyncManager, pbApp.getDeviceId_2(), "TSBA01A", "1.3.5");
									contentsSync.syncFunctionTest();
									Toast.makeText(ShelfActivity.this, "完了しました", Toast.LENGTH_SHORT).show();

									setEditMode(EDITMODE_NORMAL);
									return true;
								}
							});
					mFunctionView.addItem(data);

					data = new MenuData("【テスト】本棚を同期する",
							"テスト向け機能です。2秒後に実行します。ログインしていない場合はエラーになります",
							new MenuData.OnActionListener() {
								@Override
								public boolean onAction() {
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {

											PBApplication pbApp = (PBApplication) getApplication();
											pbApp.getSyncManager().requestStartSync(SyncConfig.SyncType.CONTENT);
										}
									}, 2000);
									setEditMode(EDITMODE_NORMAL);
									return true;
								}
							});
					mFunctionView.addItem(data);

					data = new MenuData("【テスト】すべての本棚を同期する",
							"テスト向け機能です。2秒後に実行します。ログインしている場合はエラーになります",
							new MenuData.OnActionListener() {
								@Override
								public boolean onAction() {
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											PBApplication pbApp = (PBApplication) getApplication();
											pbApp.getSyncManager().requestStartSync(SyncConfig.SyncType.MAIN_SHELF);
										}
									}, 2000);
									setEditMode(EDITMODE_NORMAL);
									return true;
								}
							});
					mFunctionView.addItem(data);


					data = new MenuData("【テスト】本棚同期間隔を変更する",
							"実行ごとに10秒と5分を交互に切り替えます",
							new MenuData.OnActionListener() {
								@Override
								public boolean onAction() {
									// Switches between 10 and 300 on each use; a missing value
									// counts as 300, so the first use gives 10.
									String str = mDatabaseManager.getAppData("BOOK_SHELF_SYNC_INTERVAL");
									int ret;
									if (str == null || str.equals("300")) {
										ret = 10;
									} else {
										ret = 300;
									}
									MGDatabaseManager.setAppDataSafe("BOOK_SHELF_SYNC_INTERVAL", Integer.toString(ret));
									Toast.makeText(ShelfActivity.this, ret + "秒に切り替えました", Toast.LENGTH_SHORT).show();
									mSyncManager.requestStartSyncDelayed(SyncConfig.SyncType.CONTENT, ret);
									ShelfState.setIsEditMode(false);
									// Returns false and clears edit state directly, so the menu
									// stays on screen.
									return false;
								}
							});
					mFunctionView.addItem(data);
				}
			}

			// The sync state and layout are refreshed each time the menu is shown, not only when
			// it is built.
			if(mFunctionView != null) {
				mFunctionView.setIsSync(isShelfSync());
				mFunctionView.update();
				mFunctionView.requestLayout();
			}
			setContentView(mFunctionView);
	}

	private void onClickBtnShelfAdd() {
		assert(mShelfListView != null);
		// With nothing checked an error dialog appears; otherwise the shelf list opens in add mode
		// to choose target shelves.
		if (mCurrentBookshelf.getCheckedItemsCount() == 0) {
			errorDialog(R.string.shelf_msg_no_selected);
		} else {
			setShelfEditState(true);
			showShelfChangeList();
			mShelfListView.setEditMode(EDITMODE_ADD);
		}
	}

	/**
	 * 本棚からの削除ボタン押下処理
	 */
	private void onClickBtnShelfDelete() {
		if (mCurrentBookshelf.getCheckedItemsCount() == 0) {
			errorDialog(R.string.shelf_msg_no_selected);
		} else if (isMainBookshelf()) {
			// On the main shelf, removal deletes the downloaded contents after a confirmation. On
			// other shelves the checked items are only removed from the shelf.
			MGDialogManager.showTwinBtnAlertDlg(this,
					getString(R.string.shelf_msg_main_shelf_book_delete_alert),
					getString(R.string.reader_ok), getString(R.string.reader_cancel),
					true,
					new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
						@Override
						public void onCancel() {
						}
						@Override
						public void OnClick(boolean result) {
							if (result) {
								ArrayList<String> items = mCurrentBookshelf.getCheckedCIDList();
								ContentsDeleteTask task = new ContentsDeleteTask(items);
								task.execute((Void[])null);
							}
						}
					});
		} else {
			if (mCurrentBookshelf.removeCheckedItems()) {
				setEditMode(ShelfActivity.EDITMODE_NORMAL);
				generateShelf(getCurrentShelfId());
			}
		}
	}

	private boolean isEditMode() {
		// The list adapter is the single source of the edit mode.
		return mListAdapter.isEditMode();
	}

	private boolean isMainBookshelf() {
		// Compares indexes, so it depends on the stored current id being up to date.
		return getCurrentShelfId() == mBookshelfDB.getMainShelfIndex();
	}

	private void errorDialog(int stringResID) {
		String message;
		// A missing string resource falls back to the text "Error"; the dialog is registered with
		// MGDialogManager.
		try {
			message = getResources().getString(stringResID);
		} catch (Resources.NotFoundException e) {
			assert false;
			message = "Error";
		}
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(R.string.shelf_dialog_close, null).show();
		MGDialogManager.registDialog(dialog, this);
	}

	private void saveScrollPosition() {
		// Saves the position of the visible view only.
		if(mGridView.getVisibility() == View.VISIBLE) {
			mGridView.saveScrollPosition();
		} else {
			mListView.saveScrollPosition();
		}
	}

	private void saveScrollPosition(int position, int y) {
		// Writes the same position into both views, so whichever view is shown next starts there.
		mGridView.saveScrollPosition(position, y);
		mListView.saveScrollPosition(position, y);
	}

	private void restoreScrollPosition() {
		// Restores only the visible view, the pair of saveScrollPosition().
		if(mGridView.getVisibility() == View.VISIBLE) {
			mGridView.restoreScrollPosition();
		} else {
			mListView.restoreScrollPosition();
		}
	}

	/**
	 * 編集状態を設定し、本棚同期の開始予約またはキャンセルを行う
	 * @param state 編集中ならtrue
	 */
	private void setShelfEditState(boolean state) {
		// Entering edit state cancels the main-shelf and content syncs, and leaving it schedules a
		// content sync after CONTENT_SYNC_AFTER_EDIT_DELAY.
		ShelfState.setIsEditMode(state);

		if (!state) {
			mSyncManager.requestStartSyncDelayed(SyncConfig.SyncType.CONTENT, CONTENT_SYNC_AFTER_EDIT_DELAY);
		} else {
			mSyncManager.cancel(SyncConfig.SyncType.MAIN_SHELF);
			mSyncManager.cancel(SyncConfig.SyncType.CONTENT);
		}
	}

	private void startViewer(String cid) {
		// Without a contents item for the CID, nothing happens.
		MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(cid);
		if (item != null) {
			startContetnsDownload(item);
		}
	}

	private void startViewer(BookInfo info) {
		MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(info.getID());
		if (item != null) {
			startContetnsDownload(item);
		}
	}

	private void startContetnsDownload(MGOnlineContentsListItem item) {
		// The first-download dialog may take over; its single-download button calls this method
		// again, and the dialog is not shown a second time.
		if (!requestShowFirstDownloadDialog(item)) {
			if (!item.isContentsDownloading() && !item.isContentsDownloadNotifyWaiting()
					&& !item.isContentsDownloadWaiting()) {
				// The two calls differ only in one flag argument, chosen by whether the item is
				// already downloading or waiting.
				StoreUtils.startContentsDownload(this, item, mContentsManager, mDatabaseManager, mSyncManager, null,
						MGPurchaseContentsManager.isProgressiveDownloadContents(item.mContentID),
						MGPurchaseContentsManager.isProgressiveDownloadContents(item.mContentID), false, true,
						mFileManager, mStartDownloadResultListener, false, false, true, false, null);
			} else {
				StoreUtils.startContentsDownload(this, item, mContentsManager, mDatabaseManager, mSyncManager, null,
						MGPurchaseContentsManager.isProgressiveDownloadContents(item.mContentID),
						MGPurchaseContentsManager.isProgressiveDownloadContents(item.mContentID), false, true,
						mFileManager, mStartDownloadResultListener, true, false, true, false, null);
			}
		}
	}

	/**
	 * バックキーによる処理が必要な状態かどうか
	 */
	@Override
	public boolean checkBackKeyNeed() {
		// Back needs handling in edit mode, when another view replaces the shelf, or on a
		// series-member shelf.
		return isEditMode() || !mShelfActivityView.isShown() || (ShelfState.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF);
	}

	@Override
	public boolean onStayStartUp( MainActivity.OnStartUpNotifyInterface i ) {
			// Never asks MainActivity to wait at startup.
			return false;
	}

// 検索関連
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only a real change of text counts. The search runs 100 ms after the last keystroke, and
		// meanwhile the empty placeholder is shown.
		final String searchString = s.toString();
		if(!mSearchString.equals(searchString)) {
			mSearchString = searchString;
			mPseudoSlideLayout.setSearchString(searchString);
			mHandler.removeMessages(SEARCH_TEXT_CHANGED);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(SEARCH_TEXT_CHANGED), 100);
			generateShelf(mDummyBookshelf);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

// プログレス表示
	private enum ProgressType{
		/** コンテンツ情報更新*/
		CONTENT_UPDATA,
		/** 本棚同期*/
		SYNC,
		/** 本棚生成*/
		GENERATE_LIST,
	}
	/**
	 * プログレス表示を行う
	 * 複数の処理がプログレス表示の設定と解除を行うので処理の種類別に設定と解除を行う
	 * @param type ProgressTypeの種類
	 */
	private void showProgress(ProgressType type) {
		// Records which job wants the bar and makes it visible if it is not already.
		switch(type) {
		case CONTENT_UPDATA:
			mProgressCountContentUpdate = true;
			break;
		case GENERATE_LIST:
			mProgressCountGenerateList = true;
			break;
		case SYNC:
			mProgressCountSync = true;
			break;
		}
		if (mProgressBar.getVisibility() != View.VISIBLE) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * プログレス表示を止める
	 * 複数の処理がプログレス表示の設定と解除を行うので処理の種類別に設定と解除を行う
	 * @param type ProgressTypeの種類
	 */
	private void hideProgress(ProgressType type) {
		switch(type) {
		case CONTENT_UPDATA:
			mProgressCountContentUpdate = false;
			break;
		case GENERATE_LIST:
			mProgressCountGenerateList = false;
			break;
		case SYNC:
			mProgressCountSync = false;
			break;
		}
		// The bar hides only when none of the three jobs still wants it.
		if (!mProgressCountContentUpdate && !mProgressCountGenerateList && !mProgressCountSync) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

// ************************************ ストア風味 ここから **************************************************
	private static final String FIRST_CONTACT_DATABASE_KEY = "ShelfActivity#FIRST_CONTACT_DATABASE_KEY";
	/**
	 * Database key that marks the first-download dialog as already shown.
	 */
	private static final String FIRST_BOOK_DOWNLOAD_ALERTDIALOG_KEY = "ShelfActivity#FIRST_BOOK_DOWNLOAD_ALERTDIALOG_KEY";

	/**
	 * 初回のダウンロード時に一括ダウンロードを案内するダイアログを表示する
	 * @return ダイアログを表示した場合true
	 */
	private boolean requestShowFirstDownloadDialog(final MGOnlineContentsListItem item) {
		// Shown once for a signed-in account and a book not downloaded, downloading or waiting.
		// The key is stored before the dialog appears, so cancelling it does not bring it back.
		boolean shown = true;
		if (mAccountManager.getAccount() != null
				&& mDatabaseManager.getAppData(FIRST_BOOK_DOWNLOAD_ALERTDIALOG_KEY) == null
				&& !item.isContentsDownloaded() && !item.isContentsDownloading() && !item.isContentsWaitingDownload()) {
			MGDatabaseManager.setAppDataSafe(FIRST_BOOK_DOWNLOAD_ALERTDIALOG_KEY, "1");
			MGDialogManager.showTwinBtnAlertDlg(this,
					getString(R.string.shelf_msg_can_batch_download_alert),
					getString(R.string.shelf_single_download), getString(R.string.shelf_to_batch_download),
					true,
					new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
						@Override
						public void OnClick(boolean result) {
							if (result) {
								startContetnsDownload(item);
							} else {
								requestBatchDownload();
							}
						}

						@Override
						public void onCancel() {
						}
					});
		} else {
			shown = false;
		}
		return shown;
	}

	/**
	 * 必要な場合にサインインを促すDialogを表示する
	 */
	private void requestShowSignDialog() {
		// Shown only in the foreground and not in sample-book mode without sign-in.
		if (mIsForeground && !MainActivity.isSampleBookWithoutSignInMode(mAccountManager)) {
			ShelfConfig.requestShowSignDialogIfNecessary(this, mDatabaseManager, mAccountManager, FIRST_CONTACT_DATABASE_KEY);
		}
	}

	/**
	 * サインインを促すDialogを消す
	 */
	private void requestDismissSignDialog() {
		ShelfConfig.requestDismissSignDialogIfNecessary();
	}
// ************************************ ストア風味 ここまで **************************************************

// ************************************ 本棚同期 ここから **************************************************
	private boolean isShelfSync() {
		// Only the content and main-shelf syncs count as a shelf sync here; the magazine sync does
		// not.
		return mSyncManager.isSync(SyncConfig.SyncType.CONTENT) || mSyncManager.isSync(SyncConfig.SyncType.MAIN_SHELF);
	}

	/**
	 * 本棚同期を行っている場合、同期を行っている旨のトーストを出してtrueを返す。
	 * @return true、false
	 */
	private boolean checkIsSyncAndDoBlockIfNecessary() {
		boolean ret = false;
		// Also blocks while a magazine sync runs, if both sync types were requested.
		if(isShelfSync() || (mSyncManager.isSync(SyncConfig.SyncType.MAGAZINE_SHELF) && mSyncManager.isRequestSyncBothSyncTypes())) {
			ret = true;
			Toast.makeText(this, R.string.shelf_sync_msg_wait, Toast.LENGTH_LONG).show();
		}
		return ret;
	}

	private static final int CLOUD_SHELF_BTN_ANIMATION_DURATION = 600;


	/*
	 * クラウド本棚ボタンを非表示にする
	 */
	private void requestTrancformCloundShelfBtn() {
		// The cloud buttons are always hidden, both in the slide layout and in both headers.
		mPseudoSlideLayout.setCloudBtnVisibility(View.GONE);
		mCloudBtnViewLayoutWithGrid.setVisibility(View.GONE);
		mCloudBtnViewLayoutWithList.setVisibility(View.GONE);
	}

//************************************本棚DL関連*************************************************
	private BookshelfBatchDownload mBookshelfBatchDownload;
	/**
	 * Both flags are static, so they outlive this activity instance within the process.
	 */
	static public boolean mIsProgressingBatchDownload = false;
	private static boolean mIsResumedDownloadAuto = false;
	private MGDownloadManager mDlmgr;

	/**
	 * The observer removes itself when the sync ends, or at start when a sync of this type is
	 * already running, in which case a cancel toast appears.
	 */
	private void requestStartSyncAndAddObserver() {
		mSyncManager.requestStartSyncAndAddObserver (
				SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL,
				new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						SyncNotifyData ndata = (SyncNotifyData)data;

						if( ndata.mState == SyncNotifyData.State.SYNC_START ) {
							if (ndata.mResult == SyncNotifyData.Result.RESULT_NG_ALREDY_STATED) {
								Toast.makeText(ShelfActivity.this, R.string.shelf_msg_batch_download_cancel, Toast.LENGTH_SHORT).show();
								// observerの削除
								mSyncManager.deleteObserver(this, SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL);
							}
						} else {
							// observerの削除
							mSyncManager.deleteObserver(this, SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL);
						}
					}
				} );

		// The start toast appears as soon as the request is made, before any sync event arrives.
		Toast.makeText(this, R.string.shelf_msg_batch_download_start, Toast.LENGTH_SHORT).show();
	}

	private void showNoBatchDownloadContentDlg() {
		MGDialogManager.showSingleBtnAlertDlg(this,
				getString(R.string.shelf_msg_batch_download_no_contents),
				getString(R.string.reader_close), true,
				null);
	}

	private void showBatchProgressingDownloadContentDlg() {
		MGDialogManager.showSingleBtnAlertDlg(this,
				getString(R.string.shelf_msg_batch_download_progressing),
				getString(R.string.reader_close), true, null);
	}

	private void showBatchCompleteDownloadContentDlg() {
		MGDialogManager.showSingleBtnAlertDlg(this,
				getString(R.string.MGV_DLSV_MSG_SUCCESS),
				getString(R.string.reader_close), true, null);
	}

	/**
	 * Builds the confirmation text: the download count, a connection warning, and a free-space
	 * warning when primary storage lacks needSize. It also records that the download alert has
	 * been shown.
	 */
	private String generateBatchDownloadAlertMessage(List<String> cidList, long needSize) {
		StringBuilder builder = new StringBuilder();

		builder.append(String.format(getString(R.string.shelf_msg_batch_download_dl_count), mBookshelfBatchDownload.calculateDownloadContentCount(cidList)));
		builder.append('\n');
		builder.append(getString(R.string.shelf_msg_batch_download_dl_connection_alert));
		if (!MGFileManager.checkPrimaryStorageFreeSize(needSize)) {
			builder.append('\n');
			builder.append(getString(R.string.shelf_msg_batch_download_dl_space_alart));
		}

		StoreUtils.setDownloadAlertDialogShownAll(mDatabaseManager);
		return builder.toString();
	}

	/**
	 * Divides by 1024 while the value exceeds 1024, up to GB. For example, 5,000,000 gives 4882 kB
	 * and then 4 MB; exactly 1024 stays "1024 B".
	 */
	private Pair<Integer, String> calculateDispSizeAndUnit(long size) {
		final String[] units = {"B", "kB", "MB", "GB",};

		String unitRet = units[0];

		long sizeRet = size;
		for (int i = 1; i < units.length; i++) {
			if (sizeRet > 1024) {
				sizeRet = sizeRet / 1024;
				unitRet = units[i];
			} else {
				break;
			}
		}

		return new Pair<Integer, String>((int)sizeRet, unitRet);
	}

	private void requestBatchDownload() {
		// The batch helper is created on first use and reused.
		if (mBookshelfBatchDownload == null) {
			mBookshelfBatchDownload = new BookshelfBatchDownload(mContentsManager, mDatabaseManager, mFileManager, mSyncManager, this);
		}
		// A batch already running shows a notice instead of a new confirmation.
		if (mIsProgressingBatchDownload) {
			showBatchProgressingDownloadContentDlg();
		} else {
			if ( MGConnectionManager.getOfflineStatus() ) {
				MGDialogManager.showSingleBtnAlertDlg(this, getString(R.string.shelf_msg_batch_download_network_not_work),
						getString(R.string.reader_close), true, null);
			} else {
				// Only open contents of the main shelf are offered; an empty list or a needed size
				// of zero means there is nothing to download.
				final List<String> cidList = mBookshelfDB.getMainShelf().getCIDListWithRemovingClosedContents();
				if (cidList.size() == 0) {
					showNoBatchDownloadContentDlg();
				} else {
					long needSize = mBookshelfBatchDownload.calculateNeedDiskSpace(cidList);
					if ( needSize == 0 ) {
						showNoBatchDownloadContentDlg();
					} else {
						MGDialogManager.showTwinBtnAlertDlg(this,
								generateBatchDownloadAlertMessage(cidList, needSize),
								getString(R.string.reader_ok), getString(R.string.reader_cancel),
								true,
								new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
									@Override
									public void onCancel() {
										mIsProgressingBatchDownload = false;
									}

									@Override
									public void OnClick(boolean result) {
										if (result) {
											// The flag is set before the condition check and
											// cleared again when no batch starts, as the inline
											// comment notes.
											mIsProgressingBatchDownload = true;
											// The batch starts for the OK and both disk-space
											// conditions. Any other condition clears
											// mIsProgressingBatchDownload without starting.
											switch (mBookshelfBatchDownload.checkCondition(cidList)) {
												case CONDITION_OK:
												case CONDITION_NG_DISK_SPACE_SHORTAGE:
												case CONDITION_FATAL_NG_DISK_SPACE_TOO_SHORTAGE:
													requestStartSyncAndAddObserver();
														break;
												default:
													mIsProgressingBatchDownload = false;
													break;
											}
										}
									}
								});

					}
				}
			}
		}
	}

	private void requestCancelBatchDownload() {
		// A confirmation with yes and no; yes cancels all downloads through the download manager.
		MGDialogManager.showTwinBtnAlertDlg(this,
				getString(R.string.shelf_dialog_confirm_cancel_batch_download),
				getString(R.string.setting_initsetting_yes), getString(R.string.setting_initsetting_no),
				true,
					new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
				@Override
				public void onCancel() {}

				@Override
				public void OnClick(boolean result) {
					// キャンセルの場合
					if (result) {
						PBApplication pbApp = (PBApplication) getApplication();
						MGDownloadManager downloadManager = pbApp.getDownloadManager();
						downloadManager.requestCancelDownloadAll(); //一括ダウンロードキャンセル
					}
				};
		});
	}


	boolean checkContentsDownloaded(MGOnlineContentsListItem item) {
		return item.checkDownloadStatusMultipleOR(128);
	}

	private boolean isDownloadBatchSunccesfull() {
		// Returns true only when every open CID on the main shelf is downloaded; an empty list
		// returns false.
		final List<String> cidList = mBookshelfDB.getMainShelf().getCIDListWithRemovingClosedContents();
		int countContentDownloaded = 0;

		// 本棚の内コンテンツが全部ダウンロード済みになったらtrue。それ以外（ダウンロード中含む）だったらfalse
		for (int i = 0; i < cidList.size(); i++) {
			MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(cidList.get(i));
			if (checkContentsDownloaded(item) == true) {
				countContentDownloaded++;
				if (countContentDownloaded == cidList.size()) {
					return true;
				}
			}
		}
		return false;
	}

//************************************本棚DL関連*************************************************
	private class GenerateShelfTask extends AsyncTask<Boolean, Void, Void> {
		/**
		 * State of the running step, -1 before the first. It is volatile because doSearch reads it
		 * on the main thread while the worker writes it.
		 */
		private volatile int mState = -1;
		private volatile Bookshelf mCacheCurrentBookshelf;

		public final static int STATE_LOAD = 0;
		public final static int STATE_SORT = 1;
		public final static int STATE_SEARCH = 2;

		@Override
		protected void onPreExecute() {
			showProgress(ProgressType.GENERATE_LIST);
			// The copy is made on the main thread, and the background steps change only that copy.
			mCacheCurrentBookshelf = new Bookshelf(mCurrentBookshelf); // onPreExecuteはUIスレッドで実行される
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			// Runs at minimum priority so that scrolling stays smooth. Fewer than four parameters
			// do nothing.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			if (params.length >= 4) {
				boolean doLoad = params[0];
				boolean restoreCheckedState = params[1];
				boolean doSort = params[2];
				boolean doSerach = params[3];
				if (isCancelled()) {
					return null;
				}
				// The class lock serialises the steps of every instance, so a new task waits for
				// an older one that is still inside its steps.
				synchronized(GenerateShelfTask.class) {
					if( doLoad) {
						mState = STATE_LOAD;
						mCacheCurrentBookshelf.reload(restoreCheckedState);
						mBookshelfDB.rebuildCache();
					}
					if (isCancelled()) {
						return null;
					}
					if (doSort) {
						mState = STATE_SORT;
						mCacheCurrentBookshelf.sort();
					}
					if (isCancelled()) {
						return null;
					}
					if(doSerach) {
						mState = STATE_SEARCH;
						// Passes the task to the search, and cancellation is checked between
						// steps.
						mCacheCurrentBookshelf.search(mSearchString, this);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result){
			hideProgress(ProgressType.GENERATE_LIST);
			// The result is copied into mCurrentBookshelf on the main thread and bound to the
			// visible view. A cancelled task reaches onCancelled instead and changes nothing.
			mCurrentBookshelf.setBookInfoArray(mCacheCurrentBookshelf); // onPostExecuteはUIスレッドで実行される
			generateShelf(mCurrentBookshelf);
		}

		@Override
		protected void onCancelled() {
			Log.d("PUBLIS", "GenerateShelfTask is cancelled.");
		}

		/**
		 * doSearch uses this to decide whether a running rebuild may be replaced.
		 */
		public int getState() {
			return mState;
		}
	};

		/**
		 * 本棚の変更有無を確認し、変更されていれば本棚を再生成するタスク
		 */
		private class GenerateShelfWhenShelfChangedTask extends AsyncTask<Void, Void, Boolean> {

			private volatile Bookshelf mCacheCurrentBookshelf;
			private volatile Bookshelf mCacheBackupBookshelf;

			private final int shelfId;

			/**
			 * The shelf id is fixed when the task is created; onPostExecute loads that id if a
			 * change is found.
			 */
			GenerateShelfWhenShelfChangedTask(int shelfId) {
				this.shelfId = shelfId;
			}

			@Override
			protected void onPreExecute() {
				showProgress(ProgressType.GENERATE_LIST);
				// The backup is copied on the main thread; a null backup makes the task report a
				// change.
				if (mBackupBookshelf != null) {
					mCacheBackupBookshelf = new Bookshelf(mBackupBookshelf);
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				Boolean changed = null;
				try {
					// An id that no longer exists counts as changed.
					mCacheCurrentBookshelf = mBookshelfDB.loadBookshelf(shelfId);
				} catch(IndexOutOfBoundsException e){
					mCacheCurrentBookshelf = null;
				}
				// Only the same shelf, with the same type and sort type, is compared in detail;
				// any other difference counts as changed.
				if (mCacheCurrentBookshelf != null && mCacheBackupBookshelf != null
					&& mCacheCurrentBookshelf.getUUID().equals(mCacheBackupBookshelf.getUUID())
					&& mCacheCurrentBookshelf.getShelfType() == mCacheBackupBookshelf.getShelfType()
					&& mCacheCurrentBookshelf.getSortType() == mCacheBackupBookshelf.getSortType()) {
					// Both copies are sorted before comparison, so equal content compares equal in
					// order.
					mCacheBackupBookshelf.sort();
					ArrayList<String> backupCidList = mCacheBackupBookshelf.getInternalCIDListClone();
					ArrayList<Integer> backupCoverFlagList = ShelfUtils.getCoverFlagList(backupCidList, mCacheBackupBookshelf);
					if ( isCancelled()) {
						return null;
					}
					mCacheCurrentBookshelf.reload(true);
					mBookshelfDB.rebuildCache();
					mCacheCurrentBookshelf.sort();
					ArrayList<String> newCidList = mCacheCurrentBookshelf.getInternalCIDListClone();
					// Cover flags for both shelves are taken over the backup's CID list, so the
					// two lists line up index by index.
					ArrayList<Integer> newCoverFlagList = ShelfUtils.getCoverFlagList(backupCidList, mCacheCurrentBookshelf);
					if (isCancelled()) {
						return null;
					}
					// Two null lists mean no change, and one null list means a change. Lists of
					// equal length differ when any index holds another CID or cover flag.
					if(backupCidList == null && newCidList == null) {
						changed = false;
					} else if (backupCidList == null || newCidList == null) {
						changed = true;
					} else if(backupCidList.size() == newCidList.size()){
						for(int i = 0; i < newCidList.size(); i++){
							if (!backupCidList.get(i).equals(newCidList.get(i))) {
								return true;
							}
							if (backupCoverFlagList.get(i) != newCoverFlagList.get(i)) {
								return true;
							}
						}
						return false; //changed=false
					} else {
						changed = true;
					}
				} else {
					changed = true;
				}
				return changed;
			}

			@Override
			protected void onPostExecute(Boolean result){
				hideProgress(ProgressType.GENERATE_LIST);
				// With no change, only the name and description are copied, and the title changes
				// only if the name did; false arises only when both caches were loaded.
				if(result){
					setCurrentShelfId(shelfId);
					generateShelf(true);
				}else{
					if(!mCacheCurrentBookshelf.getName().equals(mCacheBackupBookshelf.getName())){
						mCurrentBookshelf.setName(mCacheCurrentBookshelf.getName());
						updateShelfTopTitle();
					}
					mCurrentBookshelf.setDescription(mCacheCurrentBookshelf.getDescription());
				}
			}

			@Override
			protected void onCancelled() {
				Log.d("PUBLIS", "GenerateShelfWhenShelfChangedTask is cancelled.");
			}

		}

		/** GenerateShelfWhenShelfChangedTask で比較するために本棚を保存する */
		private void saveBookShelf(Bookshelf bookshelf) {
			// The copy is reloaded keeping the checked state, so it matches what the rebuild
			// starts from.
			mBackupBookshelf = new Bookshelf(bookshelf);
			mBackupBookshelf.reload(true);
		}

		private void clearDeleteOldCoverTask() {
			// Cancels any running task and clears the field so that a new one can start.
			if (mDeleteOldCoverTask != null) {
				mDeleteOldCoverTask.cancel(true);
				mDeleteOldCoverTask = null;
			}
		}

		private void clearGenerateShelfTask() {
			if (mGenerateShelfTask != null){
				mGenerateShelfTask.cancel(true);
				mGenerateShelfTask = null;
			}
		}

		private void generateShelfWhenShelfChanged(){
			// Any previous check is cancelled first, so only the latest one can rebuild the shelf.
			clearGenerateShelfWhenShelfChangedTask();
			mGenerateShelfWhenShelfChangedTask = new GenerateShelfWhenShelfChangedTask(getCurrentShelfId());
			mGenerateShelfWhenShelfChangedTask.execute((Void)null);
		}

		private void clearGenerateShelfWhenShelfChangedTask() {
			if (mGenerateShelfWhenShelfChangedTask != null){
				mGenerateShelfWhenShelfChangedTask.cancel(true);
				mGenerateShelfWhenShelfChangedTask = null;
			}
		}

	private void startDeleteOldCoverTask() {
		// Passes the open CIDs of the main shelf to the cover cleanup. The listener drops cached
		// covers for every deleted CID in both adapters.
		MagazineShelfActivity.clearAdapterIfNeed();

		ArrayList<String> cidList = mBookshelfDB.getMainShelf().getCIDListWithRemovingClosedContents();
		mDeleteOldCoverTask = CoverUtils.deleteOldCoverAsync(cidList, mDatabaseManager, new CoverUtils.DeleteCoverListener() {
			@Override
			public void onDeletedCover(ArrayList<String> deletedCoverCidList) {
				// The visible view is redrawn only when a deleted cover belongs to a CID on the
				// current shelf.
				boolean needNotifyDataSetChanged = false;
				ArrayList<String> currentShelfCidList = mCurrentBookshelf.getCIDListWithFilteringClosedContents();
				for (String cid : deletedCoverCidList) {
					mGridAdapter.removeCoverCache(cid);
					mListAdapter.removeCoverCache(cid);
					if (currentShelfCidList.contains(cid)) {
						needNotifyDataSetChanged = true;
					}
				}
				if (needNotifyDataSetChanged) {
					if (mGridView.getVisibility() == View.VISIBLE) {
						mGridAdapter.notifyDataSetChanged();
					} else if (mListView.getVisibility() == View.VISIBLE) {
						mListAdapter.notifyDataSetChanged();
					}
				}
				mDeleteOldCoverTask = null;
			}
		});
	}

	@Override
	public void onButtonClick(BookInfo info, Bitmap cover) {
		// Opening the detail hides the top bar and the slide layout; hideDetail restores them.
		mIsDisplayDetail = true;
		mShelfTopLayout.setVisibility(View.GONE);
		mPseudoSlideLayout.setVisibility(View.GONE);
		mBookDetail.setManager(mContentsManager);
		mBookDetail.generateDetailView(info, cover);
		mBookDetail.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDetailButtonClick(BookInfo info, View v){
		// Read opens the book after the deadline check. Store opens the store page in a browser,
		// with a fallback address built from the content id.
		switch (v.getId()) {
		case R.id.book_detail_btnRead:
		{
			boolean open = checkExpireBook(info.getID());
			if (open) {
				hideDetail();
				startViewer(info);
			}
		}
		break;
		case R.id.book_detail_btnStore:
		{
			// Without an active connection only a toast is shown, and the detail stays open.
			if (isNetworkAvailable()) {
				hideDetail();
				String Url = info.getStoreUrl();
				if (Url == null){
					MGOnlineContentsListItem item = MGPurchaseContentsManager.getContentsListItemByContentID(info.getID());
					Url = item != null ? item.getStoreUrl() : null;
				}

				try {
					// The URL comes from the book, then from the contents item, then from the
					// store detail address plus the content id.
					if (Url == null || Url.trim().length() == 0) {
						Url = SLIM_CONFIG.STORE_DETAIL_PAGE_URL + info.getID();
					}

					// For store "17" the address takes the text after the first space of the
					// account name. For example, "x 123" gives "123"; with no space the whole name
					// is used.
					if (mAccountManager.getStore().equals(String.valueOf(17))) {
						String accName = mAccountManager.getAccountName();
						String accID = accName.substring(accName.indexOf(" ") + 1);
						Url = SLIM_CONFIG.STORE_UNEXT_DETAIL_PAGE_URL + info.getID() + "/" + accID;
						Log.d("TienNQ5", "Detail page: " + Url);
					}

					// Any failure while building or starting the browser intent is caught and only
					// printed.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url));
					startActivity(browserIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(this, getString(R.string.detail_smg_network_not_available), Toast.LENGTH_LONG).show();
			}
		}
		break;
		}
}

	public void hideDetail(){
		// Does nothing if the detail is not shown.
		if (mIsDisplayDetail == true){
			mIsDisplayDetail = false;
			mShelfTopLayout.setVisibility(View.VISIBLE);
			mPseudoSlideLayout.setVisibility(View.VISIBLE);
			mBookDetail.setVisibility(View.GONE);
		}
	}

	public boolean isDisplayDetail() {
		return mIsDisplayDetail;
	}

	private boolean isNetworkAvailable() {
		// True only when an active network exists and is connected.
		boolean ret = false;

		ConnectivityManager conn = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwinfo  = conn.getActiveNetworkInfo();

		if(nwinfo != null) {
			if (nwinfo.isConnected()) {
				ret = true;
			}
		}

		return ret;
	}

	/** 次のコンテンツID更新. Async Task */
	private class NextContentTask extends AsyncTask<String, Void, Long> {
		public static final long RESULT_FAIL = -1;
		public static final long RESULT_SUCCESS_TOBECONTINUED = 1;  // 次がないとき
		public static final long RESULT_SUCCESS = 0; //  次がある

		protected final Context mContext;
		protected String mNextId = null;
		private final String mDevideId;
		private String mContentId = null;

		public NextContentTask(Context c){
			mContext = c;
			// The device id is read once when the task is created.
			mDevideId = ((PBApplication)getApplication()).getDeviceId_2();
		}

		@Override
		protected Long doInBackground(String... params) {
			// With no CID argument the task fails without sending a request.
			if (params.length == 0) {
				return RESULT_FAIL;
			}

			// param[0] is mainContentId
			mContentId = params[0];
			MGConnectionManager.MGResponse ret = MGConnectionManager.connectGetNextContentId(mContext, mContentId, mDevideId);

			if (ret == null) {
				return RESULT_FAIL;
			}

			// A success answer carries the next CID in its body. A -1 response code means there is
			// no next content, and that is stored as "-1".
			int retcode = MGConnectionManager.getResponseStateByCode(ret.code);
			if (retcode == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK) {
				String nextId = new String(ret.body);
				MGOnlineContentsListItem item = mContentsManager.getContentsListItemByContentIDFromServerIfNecessary(nextId);
				// A next CID without a contents item, not available in the store list, or locked
				// counts as a failure, and nothing is stored.
				if(item == null || !StoreUtils.isStoreListContentAvailable(item) || StoreConfig.isLockedContents(item)){
					return RESULT_FAIL;
				}
				Log.i("PUBLIS", "Next = " + nextId);
				mNextId = nextId;
				return RESULT_SUCCESS;
			} else if (retcode == -1) {
				mNextId = "-1";
				return RESULT_SUCCESS_TOBECONTINUED;
			} else {
				return RESULT_FAIL;
			}
		}

		@Override
		protected void onPostExecute(Long ret) {
			// Both success results write the id to both contents tables; a failure writes nothing,
			// so the next tap sends the request again.
			if(ret == RESULT_SUCCESS || ret == RESULT_SUCCESS_TOBECONTINUED){
				mDatabaseManager.setSubsequentIdForBothContentsTable(mContentId, mNextId);
			}
		}
	}
// ************************************   本棚同期 ここまで **************************************************
}
