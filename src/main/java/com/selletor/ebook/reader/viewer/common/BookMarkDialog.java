/*
 * Shows one book's bookmark list in a full-screen activity. From it the user can jump to a
 * bookmark, edit or add a memo, or delete checked bookmarks. The caller must first hand over the
 * interface, book, content manager, DB manager and sync manager through
 * setBookMarkManageActivityParam; onCreate finishes at once if any of them is missing. Edits stay
 * in an in-memory list until onPause writes them to the book and the DB, or defers them to
 * requestRegistryBookmarkInfo while a content sync runs. A broadcast receiver follows the reader's
 * loading, error and close actions. After a configuration change under ReaderActivity, touches and
 * saves are held off for a short timeout.
 */
package com.selletor.ebook.reader.viewer.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources.NotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.BookInfo.FileMode;
import com.talbeza.android.util.WindowUtil;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.sync.SyncConfig.SyncType;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.sync.SyncNotifyData;
import com.selletor.ebook.reader.sync.SyncNotifyData.Result;
import com.selletor.ebook.reader.viewer.common.BookMarkListAdapter.OnOptionPanelListener;
import com.selletor.ebook.reader.viewer.ibunko.ReaderActivity;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The calling activity reads the jump target from the result Intent, under the RESULT_KEY_* extras
 * chosen in onItemClick.
 */
public class BookMarkDialog extends CustomActivity implements
		OnItemClickListener {
	/**
	 * Window kinds passed to BookMarkListAdapter; this screen always passes WINDOW_BOOKMARK.
	 */
	static final int WINDOW_BOOKMARK = 1;
	static final int WINDOW_INDEX = 2;
	static final int WINDOW_SEARCH = 3;

	// コンテンツ読み込み待ちのタイムアウト時間(ms)
	private static final int WAIT_CONTENT_LOADING_TIMEOUT_TIME = 500;

	/**
	 * Static collaborators shared by every instance; they are filled only by
	 * setBookMarkManageActivityParam and must be non-null before onCreate.
	 */
	private static BookMarkDialogInterface mBookMarkDialogInterface;
	private static BookInfo mBookInfo;
	private static MGPurchaseContentsManager mContentManager; // 購入コンテント
																// 取締
	private static MGDatabaseManager mDBManager; // DB取締
	private static SyncManager mSyncManager; // 同期管理

	/**
	 * Which of these keys a result carries depends on the book's file mode, as chosen in
	 * onItemClick.
	 */
	public static final String // 自アクティビティ→親アクティビティ返却情報
	RESULT_KEY_PAGE_POS = "PagePos", // PagePos: 画面表示ページの本文位置
			RESULT_KEY_PAGE_NO = "PageNo", // PageNo:
											// 画面表示ページのページ番号(その他)
			RESULT_KEY_PAGE_REFERENCE = "PageReference", // PageReference:
															// 画面表示ページのreference(for
															// EPUB/XMDF)
			RESULT_KEY_START_LINE = "StartLine", // StartLine:
													// ブックマーク位置情報の1つ目のパラメータ(for
													// 汎用/青空)
			RESULT_KEY_START_WORD = "StartWord", // StartWord:
													// ブックマーク位置情報の2つ目のパラメータ(for
													// 汎用/青空)
			RESULT_KEY_NEXT_IMAGE_PAGE_COUNT = "NextImagePageCount"; // NextImagePageCount:
																		// 次の章までのイメージページ数(for
																		// 汎用/青空)
	public static ArrayList<BookMarkListItem> requestRegistryBookmarkInfo = null;
	private RelativeLayout.LayoutParams defLayoutParams = null;
	private RelativeLayout.LayoutParams modLayoutParams = null;

	/**
	 * Static memo counter, loaded from the DB in onCreate and kept in the range 0 to 999 by
	 * incrementBookmarkNum.
	 */
	private static int mBookmarkNum = 0;

	/**
	 * True when the activity left the screen without finishing, or when state was saved for a
	 * reason other than rotation; onResume then asks rendering to restart and clears it.
	 */
	private boolean mIsChangeOtherApp = false;

	private MGDialogManager mDialogManager = null;

	private BookMarkEditMemo mBookmarkEditMemoDlg = null;

	private BroadcastReceiver mReceiver = null;

	private String mParentActivity = null; // 親アクティビティクラス名

	/**
	 * Taken from mBookInfo in initBookmarkLists; it is the list the adapter shows and the one
	 * onPause writes back.
	 */
	private ArrayList<BookMarkListItem> mBookmarkItemList; // (編集中の)ブックマークリスト

	private ListView mBookMarkList; // ブックマークリスト背景
	private LinearLayout mAddBookMark, // 「ブックマークを追加」メニューバー
			mMenubarDelete; // 下部削除メニューバー

	/**
	 * Bundle key that keeps mIsChangeOtherApp across re-creation.
	 */
	final String SAVEINSTANCE_KEY_CAUSED_CHANGED_TO_OTHER_APP = "changed_to_other_app";

	/**
	 * Progress view that is visible while a content sync is in progress.
	 */
	private View mProgressDlg; // プログレス表示用

	// 追跡中のキーコード
	private int mTrackingKeyCode;
	// 編集前のブックマークリスト
	private ArrayList<BookMarkListItem> mBookmarkItemListPrev;
	/**
	 * Copies of bookmarks that existed before editing and were deleted; onPause passes them to
	 * unregisterBookmarkInfo.
	 */
	private ArrayList<BookMarkListItem> mDeleteBookmarkItemList; // 削除したブックマーク一時保持リスト
	private BookMarkListAdapter mBookMarkAdapter;

	/**
	 * Supplied by the reader. isReadyToDisplay gates the back key, and getBookMarkInfoCurrentPos
	 * gives the seed for a new bookmark.
	 */
	public interface BookMarkDialogInterface {
		public boolean isReadyToDisplay();

		/**
		 * ブックマーク作成するための情報を返す。 メモ用途
		 *
		 * @return ブックマーク情報。(なければnull)
		 */
		public BookMarkListItem getBookMarkInfoCurrentPos();
	}

	public BookMarkDialog() {
		super();
	}

	public static BookInfo getBookInfo() {
		return mBookInfo;
	}

	/**
	 * Must be called before the activity starts, because onCreate reads these statics and finishes
	 * when any is null.
	 */
	public static void setBookMarkManageActivityParam(
			BookMarkDialogInterface bookMarkDialog, BookInfo bookinfo,
			MGPurchaseContentsManager ContentManager,
			MGDatabaseManager DBManager, SyncManager SyncManager) {
		mBookMarkDialogInterface = bookMarkDialog;
		mBookInfo = bookinfo;
		mContentManager = ContentManager;
		mDBManager = DBManager;
		mSyncManager = SyncManager;
	}

	/**
	 * Activityのライフサイクル・イベントリスナー
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The statics may be unset, for example when the process was re-created, so the activity
		// closes instead of working without them.
		if ((mBookMarkDialogInterface == null) || (mBookInfo == null)
				|| (mContentManager == null) || (mDBManager == null)
				|| (mSyncManager == null)) {
			finish();
			return;
		}

		// Restores the flag so that onResume can restart rendering after re-creation.
		if (savedInstanceState != null) {
			mIsChangeOtherApp = savedInstanceState.getBoolean(
					SAVEINSTANCE_KEY_CAUSED_CHANGED_TO_OTHER_APP, false);
		}

		/**
		 * Viewファイル読込
		 */

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Title removal must come before setContentView, as Android requires.
		WindowUtil.setFullScreen(getWindow(), true);

		// 内容適用
		setContentView(R.layout.bookmark_dialog);

		mBookMarkList = (ListView) findViewById(R.id.bookmark_bookmark_list);

		// Must run before the adapter is built, because the adapter receives mBookmarkItemList.
		initBookmarkLists();

		// コンテンツ本体部分を作成
		mBookMarkAdapter = new BookMarkListAdapter(this, WINDOW_BOOKMARK, mBookInfo,
				R.layout.bookmark_listitem, mBookmarkItemList, mSyncManager);

		// リストにアダプタをセット
		mBookMarkList.setAdapter(mBookMarkAdapter);
		mBookMarkList.setOnItemClickListener(this);

		// modLayoutParams is the same object as defLayoutParams, so addRule changes the list's own
		// params and keeps the list above the delete bar.
		defLayoutParams = (RelativeLayout.LayoutParams) mBookMarkList
				.getLayoutParams();
		modLayoutParams = defLayoutParams;
		modLayoutParams.addRule(RelativeLayout.ABOVE,
				R.id.bookmark_menubar_delete); // リスト項目領域の設定

		// ローディング表示・エラー・終了要求の受信
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts that arrive while finishing are ignored.
				if (isFinishing()) {
					return;
				}
				if (intent.getAction().equals(
						ReaderActivity.ACTION_SHOW_LOADING_DIALOG)) {
					showProgressDialog();
				} else if (intent.getAction().equals(
						ReaderActivity.ACTION_DISMISS_LOADING_DIALOG)) {
					dismissProgressDialog();
				} else if (intent.getAction().equals(
						ReaderActivity.ACTION_CLOSE_ACTIVITY)
						|| ReaderActivity.isErrorContentLoading(intent)) {
					// On a close request or a content loading error, any progress is removed and
					// this screen closes as well.
					dismissProgressDialog();
					finish();
				}
			}
		};
		// Registered here and unregistered in onDestroy.
		registerReceiver(mReceiver,
				ReaderActivity.getErrorAndLoadingDialogFilter());

		// Needs mBookMarkAdapter to exist, and must run before the click listeners below are
		// attached, or they would be null.
		setEventListener();

		mAddBookMark = (LinearLayout) findViewById(R.id.bookmark_add_bookmark);
		mAddBookMark.setOnClickListener(mDefaultClickListener);

		mMenubarDelete = (LinearLayout) findViewById(R.id.bookmark_menubar_delete);
		// Hidden until the adapter's onShow callback reports checked items.
		mMenubarDelete.setVisibility(View.GONE);
		Button btnDelete = (Button) mMenubarDelete
				.findViewById(R.id.bookmark_deletemenu_button_delete);
		btnDelete.setOnClickListener(mDeleteMenuBarClickListener);
		Button btnCancel = (Button) mMenubarDelete
				.findViewById(R.id.bookmark_deletemenu_button_cancel);
		btnCancel.setOnClickListener(mDeleteMenuBarClickListener);

		mBookMarkAdapter.setEditMode(false);
		mBookMarkAdapter.notifyDataSetChanged();

		// Starts the memo counter from the count stored for this book.
		mBookmarkNum = mDBManager.getBookmarkNumber(mBookInfo.getID());

		mProgressDlg = findViewById(R.id.bookmark_add_progress);
		// 親アクティビティクラス名
		mParentActivity = getCallingActivity().getClassName().toString();
	}

	@Override
	public void onStart() {
		super.onStart();

		// チェック済みのブックマークを取得
		ArrayList<BookMarkListItem> mDeleteBookmarks = mBookMarkAdapter
				.getCheckedBookMarks();

		// リスタート時にメニュー領域を表示
		if (mDeleteBookmarks.size() > 0) {
			mMenubarDelete.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 他のアプリケーションを開いてから戻ってきた場合
		if (mIsChangeOtherApp) {
			// レンダリング再開
			ViewerUtil.sendRestartRendering(BookMarkDialog.this);
			mIsChangeOtherApp = false;
		}

		// 同期状態の監視を開始
		mSyncManager.addObserver(mSyncObserver, SyncType.CONTENT);
		// Matches the progress view to the current sync state, since updates were not observed
		// while paused.
		if (mSyncManager.isSync(SyncType.CONTENT)) {
			mProgressDlg.setVisibility(View.VISIBLE);
		} else {
			mProgressDlg.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Removes the loading dialog so it does not stay over a paused screen.
		dismissProgressDialog();

		// 同期状態の監視を停止
		mSyncManager.deleteObserver(mSyncObserver, SyncType.CONTENT);
		// While a sync is running the list is handed off through requestRegistryBookmarkInfo;
		// otherwise additions, deletions and the count are saved now.
		if (mSyncManager.isSync(SyncType.CONTENT)) {
			// 同期中の場合は、同期終了イベントでブックマークを登録する
			requestRegistryBookmarkInfo = mBookmarkItemList;
		} else {
			// ブックマークの変更を保存する
			mBookInfo.setBookMarkList(mBookmarkItemList);
			// DBに登録
			MGPurchaseContentsManager contentManager = mContentManager;
			// 追加処理
			contentManager
					.registryBookmarkInfo(mDBManager, mBookmarkItemList);
			// 削除処理
			contentManager.unregisterBookmarkInfo(mDBManager,
					mDeleteBookmarkItemList);
			// ブックマーク数を設定
			mDBManager.setBookMarkNumberSafe(mBookInfo.getID(),
					getBookmarkNum());
		}

		// 終了するのであれば
		if (isFinishing()) {
			// When finishing, checks are cleared and the adapter and click listener are released.
			mBookMarkAdapter.clearCheck();
			mBookMarkAdapter = null;
			mBookMarkList.setOnItemClickListener(null);
		}

		// Paused but not finishing: rendering is stopped and the flag makes onResume restart it.
		if (!isFinishing()) {
			// レンダリング停止
			ViewerUtil.sendChangeOtherApp(BookMarkDialog.this);
			mIsChangeOtherApp = true;
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Guards against onCreate having finished before the receiver was registered.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		// 未表示の場合もあるのでnullチェック
		closeBookmarkEditMemoDlg();

		if (mDialogManager != null) {
			mDialogManager.closeProgressDlg();
			mDialogManager = null;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving state for any reason other than rotation counts as leaving to another app.
		if (!isCausedRotation()) {
			mIsChangeOtherApp = true;
		}
		outState.putBoolean(SAVEINSTANCE_KEY_CAUSED_CHANGED_TO_OTHER_APP,
				mIsChangeOtherApp);
	}

	private boolean isCausedRotation() {
		// Non-zero only when the orientation bit is set in the changing configuration mask.
		return (getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) > 0;
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		// Only under ReaderActivity, which reloads content on a change, input is held for
		// WAIT_CONTENT_LOADING_TIMEOUT_TIME ms. removeCallbacks lets a repeated change restart the
		// timer instead of an older timer ending the wait early.
		if(checkParentActivity(ReaderActivity.class)) {
			// コンテンツ読み込みの待ち時間を設定
			mWaitContentLoading = true;
			mWaitContentLoadingHandler
					.removeCallbacks(mWaitContentLoadingTimeoutRunner);
			mWaitContentLoadingHandler.postDelayed(
					mWaitContentLoadingTimeoutRunner,
					WAIT_CONTENT_LOADING_TIMEOUT_TIME);
		}
		super.onConfigurationChanged(newConfig);
	};
	
	@Override
	public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
		// コンテンツローディング中はタッチを無視する
		if(shouldWaitContentLoading()) {
			// Returning true consumes the touch, so no view sees it while content loads.
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	// コンテキストメニュー呼び出しイベントをListViewから受け取る
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final MenuInflater inflater = getMenuInflater();

		// The menu is opened from the ListView, so menuInfo carries the long-pressed position.
		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		final ListView view = (ListView) v;

		final BookMarkListAdapter tblAdaptor = (BookMarkListAdapter) view
				.getAdapter();
		final BookMarkListItem createblTblItem = (BookMarkListItem) tblAdaptor
				.getItem(info.position);

		inflater.inflate(R.menu.bookmark_context_menu, menu);
		// The context menu title is the bookmark's description.
		menu.setHeaderTitle(createblTblItem.getDescription());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		// Resolved before the branch, because both the delete and the edit paths use it.
		final BookMarkListItem selectedItem = (BookMarkListItem) mBookMarkAdapter.getItem(info.position);
		if (item.getItemId() == R.id.bookmark_contextmenu_delete) { // 削除
			// 同期中はブックマークの削除を行わない
			if (mSyncManager.isSync(SyncType.CONTENT)) {
				// Deleting during a content sync is refused with a toast, and the event still
				// counts as handled.
				Toast.makeText(BookMarkDialog.this,
						R.string.reader_syncing_contents,
						Toast.LENGTH_SHORT).show();
				return true;
			}
			// A one-item list lets the adapter remove just this bookmark, unlike the null used by
			// the delete bar.
			ArrayList<BookMarkListItem> deleteItem = new ArrayList<BookMarkListItem>();
			deleteItem.add(selectedItem);
			mBookMarkAdapter.removeCheckedBookmarks(deleteItem);
			// 削除リストに追加
			addToDeleteList(deleteItem, mBookmarkItemListPrev);
			
			// Closes the screen if no bookmark is left.
			tryFinishIfItemisNothing(false);
		}
		else {
			// Any other context item opens the memo editor for the selected bookmark.
			editMemo(selectedItem, info.position, false);
		}

		return true;
	}

	private void setEventListener() {
		// Handles both the delete and the cancel button; either one ends by hiding the bar with
		// the exit animation.
		mDeleteMenuBarClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.bookmark_deletemenu_button_delete) {
					// 同期中はコンテンツの削除、ブックマークの削除を行わない
					if (mSyncManager.isSync(SyncType.CONTENT)) {
						Toast.makeText(BookMarkDialog.this,
								R.string.reader_syncing_contents,
								Toast.LENGTH_SHORT).show();
						return;
					}

					// チェックされたブックマークを取得
					ArrayList<BookMarkListItem> mChecked = mBookMarkAdapter
							.getCheckedBookMarks();

					// 削除指定してあるブックマークを全て削除
					addToDeleteList(mChecked, mBookmarkItemListPrev);
					// The checked items were already recorded in the delete list above, before the
					// adapter drops them.
					mBookMarkAdapter.removeCheckedBookmarks(null);

					tryFinishIfItemisNothing(false);

				} else {
					// キャンセル、チェック解除
					mBookMarkAdapter.clearCheck();
				}

				// 共通: 削除ボタン下のアニメーション及び表示変更
				mMenubarDelete.startAnimation(AnimationUtils.loadAnimation(
						BookMarkDialog.this, R.anim.option_panel_exit));
				mMenubarDelete.setVisibility(View.GONE);
			}
		};

		// Only the "add bookmark" bar is wired to this listener.
		mDefaultClickListener = new View.OnClickListener() {

			public void onClick(View view) {
				if (view == mAddBookMark) {
					addBookMarkMemo();
				}
			}
		};

		// The adapter calls onShow and onClose as items get checked and unchecked; each side
		// checks visibility first so the animation plays once.
		mBookMarkAdapter
				.setOnShowOptionPanelListener(new OnOptionPanelListener() {

					public void onShow() {
						if ((mMenubarDelete.getVisibility() != View.VISIBLE)) {
							mMenubarDelete.setVisibility(View.VISIBLE);
							mMenubarDelete.startAnimation(AnimationUtils
									.loadAnimation(BookMarkDialog.this,
											R.anim.option_panel_enter));
						}
					}

					public void onClose() {
						if (mMenubarDelete.getVisibility() == View.VISIBLE) {
							// No exit animation is started while the activity is finishing.
							if (!isFinishing()) {
								mMenubarDelete
										.startAnimation(AnimationUtils
												.loadAnimation(
														BookMarkDialog.this,
														R.anim.option_panel_exit));
								mMenubarDelete.setVisibility(View.GONE);
							}
						}
					}

				});
	}

	/**
	 * ブックマークリスト、編集前のリストを初期化
	 */
	private void initBookmarkLists() {
		mBookmarkItemList = mBookInfo.getBookMarkList(); // ブックマークリスト本体
		// Snapshot of the list before editing. addToDeleteList records only items found here, so a
		// bookmark added and then deleted in the same session is never sent for unregistering.
		mBookmarkItemListPrev = new ArrayList<BookMarkListItem>(
				mBookmarkItemList);
		mDeleteBookmarkItemList = new ArrayList<BookMarkListItem>(); // 削除したブックマークを保持
	}

	private OnClickListener mDeleteMenuBarClickListener, // 下部削除メニューバーリスナー
			mDefaultClickListener; // 上部メニュー操作系一括リスナー

	/**
	 * 同期状況
	 */
	private final Observer mSyncObserver = new Observer() {
		// Called by SyncManager for content sync events while registered between onResume and
		// onPause.
		public void update(Observable observable, Object data) {
			SyncNotifyData notify = (SyncNotifyData) data;

			switch (notify.mState) {
			case SYNC_START:
				doStartEvent(notify.mResult);
				break;
			case SYNC_END:
				doEndEvent(notify.mResult);
				break;
			default:
				break;
			}
		}

		// The progress view appears only when the sync started with RESULT_OK.
		private void doStartEvent(Result ret) {
			if (ret == Result.RESULT_OK) {
				mProgressDlg.setVisibility(View.VISIBLE);
			}
		}

		// After a successful sync the lists are reloaded from mBookInfo; the progress view is
		// hidden whatever the result.
		private void doEndEvent(Result ret) {

			switch (ret) {
			case RESULT_OK:
				initBookmarkLists();
				mBookMarkAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			mProgressDlg.setVisibility(View.GONE);
		}
	};
	/**
	 * Modulus for the memo counter: numbers run 0 to 999 and wrap.
	 */
	private final static int MAX_BOOKMARK_NUM = 1000;

	/**
	 * ローディング中のプログレス表示を行う
	 */
	private void showProgressDialog() {
		// The null check allows only one loading dialog at a time; any failure while showing it is
		// treated as low memory, which ends the app state.
		if (mDialogManager == null) {
			mDialogManager = new MGDialogManager(this);
			try {
				mDialogManager.showProgressDlg(null, getResources()
						.getString(R.string.MSG_LOADING), false);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				handleOutOfMemoryError();
			} catch (NullPointerException e) {
				e.printStackTrace();
				handleOutOfMemoryError();
			} catch (NotFoundException e) {
				e.printStackTrace();
				handleOutOfMemoryError();
			} catch (InflateException e) {
				e.printStackTrace();
				handleOutOfMemoryError();
			}
		}
	}

	/**
	 * ローディング中に表示していたプログレスを消す
	 */
	private void dismissProgressDialog() {
		// Setting the field to null lets showProgressDialog create a new one later.
		if (mDialogManager != null) {
			mDialogManager.closeProgressDlg();
			mDialogManager = null;
		}
	}


	/**
	 * 親アクティビティを確認する
	 *
	 * @param aClass
	 *            クラス
	 * @return trueの場合、親アクティビティはそのクラスである
	 */
	private boolean checkParentActivity(final Class<?> aClass) {
		// Compares the caller's class name, captured in onCreate, with the given class.
		return mParentActivity.equals(aClass.getName());
	}
	
	// コンテンツローディング中かどうか判断
	private static final Runnable mWaitContentLoadingTimeoutRunner = new Runnable() {

		@Override
		public void run() {
			// Ends the input hold that onConfigurationChanged began.
			mWaitContentLoading = false;
		}
	};
	/**
	 * Static, so the flag and its handler are shared with any other instance.
	 */
	private static boolean mWaitContentLoading = false;
	private static final Handler mWaitContentLoadingHandler = new Handler();

	private boolean shouldWaitContentLoading() {
		return mWaitContentLoading;
	}

	/**
	 * キーイベント開始を受信する
	 * 
	 * @param keyCode キーコード
	 * @param event キーイベント
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public void startTrackingKeyEvent(final int keyCode, final KeyEvent event) {
		// Only the first ACTION_DOWN, with repeat count 0, is recorded; auto-repeats do not reset
		// tracking.
		if ((null != event) && (0 == event.getRepeatCount()) && (KeyEvent.ACTION_DOWN == event.getAction()) ) {
			mTrackingKeyCode = keyCode;
		}
	}

	/**
	 * キーイベント終了を判断する
	 * 
	 * @param keyCode キーコード
	 * @param event キーイベント
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	public boolean isTrackingKeyEvent(final int keyCode, final KeyEvent event) {
		boolean isWaitEndEvent = false;
		// -1 means that nothing is tracked. Example: a down with keyCode 24 stores 24, the
		// matching up returns true and resets the field to -1, and a second up returns false.
		if (-1 != mTrackingKeyCode) {
			if ((keyCode == mTrackingKeyCode) && (KeyEvent.ACTION_UP == event.getAction()) ) {
				mTrackingKeyCode = -1;
				isWaitEndEvent = true;
			}
		}
		return isWaitEndEvent;
	}

	/**
	 * キーイベント開始を受信する
	 * 
	 * @param keyCode キーコード
	 * @param event キーイベント
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean isSuccess = true;
		// The back key goes to the default handling. Every other key is tracked and consumed,
		// except the volume keys, which keep their default result.
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			super.onKeyDown(keyCode, event);
		}
		else {
			startTrackingKeyEvent(keyCode, event);
			// 音量キーのみデフォルト処理を実行する
			if ( (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) || (KeyEvent.KEYCODE_VOLUME_UP == keyCode) ) {
				isSuccess = super.onKeyDown(keyCode, event);
			}
		}
		return isSuccess;
	}

	/**
	 * キーイベント終了を受信する
	 * 
	 * @param keyCode キーコード
	 * @param event キーイベント
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		boolean isSuccess = true;
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			// The back key acts only once the reader says it is ready to display.
			if(mBookMarkDialogInterface.isReadyToDisplay()) {
				super.onKeyUp(keyCode, event);
			}
		}
		else {
			// Clears tracking for a matching key up; all non-back key ups are consumed.
			if(isTrackingKeyEvent(keyCode, event)) {
			}
		}
		return isSuccess;
	}

	/**
	 * Listのアイテムが選択された時に呼ばれる
	 *
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 */
	public void onItemClick(AdapterView parent, View view, int position, long id) {

		// Taps are ignored while finishing, during the content-loading hold, or while the add bar
		// cannot be clicked.
		if (isFinishing()) {
			// ライフサイクルのコールバックで終了処理中の場合は処理を行わない
			return;
		}

		// コンテンツ読み込み待ちの場合は処理をしない
		if (shouldWaitContentLoading()) {
			return;
		}
		// 追加ボタンが押せない場合は処理しない
		if (!mAddBookMark.isClickable()) {
			return;
		}

		// Outside edit mode a tap jumps to the bookmark; in edit mode it opens the memo editor.
		if (!mBookMarkAdapter.isEditMode()) {
			// 選択リスト項目のページへ移動
			BookMarkListItem item = mBookmarkItemList.get(position);

			BookInfo.FileMode filemode = mBookInfo.getFileMode();
			// Text-based modes need the position plus the line, the word and the image-page count
			// stored in ex1 to ex3.
			if(filemode == BookInfo.FileMode.FILEMODE_MOJIMONO || filemode == BookInfo.FileMode.FILEMODE_AOZORA || filemode == BookInfo.FileMode.FILEMODE_TEXT){
				Intent data = new Intent();
				data.putExtra(RESULT_KEY_PAGE_POS, item.getPagePos());
				data.putExtra(RESULT_KEY_START_LINE, item.getEx1());
				data.putExtra(RESULT_KEY_START_WORD, item.getEx2());
				data.putExtra(RESULT_KEY_NEXT_IMAGE_PAGE_COUNT, item.getEx3());
				// Every jump branch sets RESULT_CANCELED, with the position carried in the extras.
				setResult(RESULT_CANCELED, data);
			}
			else {
				 // PDF needs only the body position.
				 if(ViewerUtil.isPDFContents()){
					 Intent data = new Intent();
					 data.putExtra(RESULT_KEY_PAGE_POS, item.getPagePos());
					 setResult(RESULT_CANCELED, data);
				 }
				 else if(mBookInfo.isEPUBContents() || mBookInfo.getFileMode()==BookInfo.FileMode.FILEMODE_XMDF){
					 Intent data = new Intent();
					 data.putExtra(RESULT_KEY_PAGE_POS, item.getPagePos());
					 data.putExtra(RESULT_KEY_PAGE_REFERENCE, item.getPageReference());
					 setResult(RESULT_CANCELED, data);
				 }
				 else {
					 Intent data = new Intent();
					 // Any other format is located by the page number stored in ex1.
					 data.putExtra(RESULT_KEY_PAGE_NO, item.getEx1());
					 setResult(RESULT_CANCELED, data);
				 }
			}

			// forceFinish is true, so the screen always closes after the result is set.
			tryFinishIfItemisNothing(true);
		} else {
			editMemo(mBookmarkItemList.get(position), position, false);
		}
	}

	/**
	 * 削除リストに項目を追加 { prevItems }に含まれる要素を
	 * prevItemsから除き、deleteItemListに追加する。
	 *
	 * @param newItems
	 *            削除するアイテムのリスト
	 */
	private void addToDeleteList(ArrayList<BookMarkListItem> newItems,
			ArrayList<BookMarkListItem> prevItems) {
		// Iterates over an array copy, so removing from prevItems cannot disturb the loop.
		BookMarkListItem[] items = newItems.toArray(new BookMarkListItem[0]);
		for (BookMarkListItem mBookmarkItem : items) {
			// Each item is removed from prevItems once it is recorded, so deleting it twice adds
			// only one copy.
			if (prevItems.contains(mBookmarkItem)) {
				// コピーを削除リストに追加する
				mDeleteBookmarkItemList.add(new BookMarkListItem(mBookmarkItem));
				// 削除対象のブックマークをリストから削除
				prevItems.remove(mBookmarkItem);
			}
		}
	}

	/**
	 * 選択アイテムのメモ編集
	 *
	 * @param bookmarkItem
	 *            ブックマークアイテム
	 * @param index
	 *            アイテムインデックス
	 */
	public void editMemo(BookMarkListItem bookmarkItem, int index,
			boolean isAdd) {

		// A counter that is a multiple of 1000 is moved off it. Example: 0 becomes 1 and the memo
		// gets 1; after 999 wraps to 0, the next edit again uses 1.
		if (getBookmarkNum() % MAX_BOOKMARK_NUM == 0) {
			mBookmarkNum++;
		}

		int mAddedMemoNum = getBookmarkNum();

		// The dialog gets the list index: for an edit it is the item's position, for an add it is
		// the counter value.
		mBookmarkEditMemoDlg = new BookMarkEditMemo(BookMarkDialog.this,
				bookmarkItem, index, mAddedMemoNum, isAdd);
		mBookmarkEditMemoDlg
				.setOnBookmarkSaveListener(new OnBookmarkSaveListener() {

					public boolean onBookmarkSetSaveEvent(
							BookMarkListItem bookmarked, int index) {
						// コンテンツ読み込み完了時まで、この処理をしない
						if (shouldWaitContentLoading()) {
							// Returning false while content loads leaves the list unchanged.
							return false;
						} else {
							// Replaces the edited bookmark in place and refreshes the list.
							mBookmarkItemList.set(index, bookmarked);
							mBookMarkAdapter.notifyDataSetChanged();
						}

						return true;
					}

					public boolean onBookmarkSetAddEvent(
							BookMarkListItem bookmarked) {
						// コンテンツ読み込み完了時まで、この処理をしない
						if (shouldWaitContentLoading()) {
							return false;
						} else {
							// A new bookmark is appended and the counter advances, with 999
							// wrapping to 0.
							mBookmarkItemList.add(bookmarked);
							mBookMarkAdapter.notifyDataSetChanged();

							incrementBookmarkNum();
						}
						return true;
					}

				});

		// フルスクリーンウィンドウにする
		WindowUtil.setFullScreen(mBookmarkEditMemoDlg.getWindow(), true);
		// Any failure while showing the dialog is handled as low memory, and the method returns
		// before the dismiss listener is attached.
		try {
			mBookmarkEditMemoDlg.show();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			handleOutOfMemoryError();
			return;
		} catch (NullPointerException e) {
			e.printStackTrace();
			handleOutOfMemoryError();
			return;
		} catch (NotFoundException e) {
			e.printStackTrace();
			handleOutOfMemoryError();
			return;
		} catch (InflateException e) {
			e.printStackTrace();
			handleOutOfMemoryError();
			return;
		}

		// ダイアログを終了
		mBookmarkEditMemoDlg
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					// Clearing the field keeps closeBookmarkEditMemoDlg from dismissing a dialog
					// that is already gone.
					public void onDismiss(DialogInterface dialog) {
						mBookmarkEditMemoDlg = null;
					}
				});

	}

	/**
	 * メモ編集画面を終了
	 */
	private void closeBookmarkEditMemoDlg() {
		// Safe to call when no editor was opened, as onDestroy does.
		if (mBookmarkEditMemoDlg != null) {
			mBookmarkEditMemoDlg.dismiss();
			mBookmarkEditMemoDlg = null;
		}
	}

	/**
	 * ブックマーク追加ボタン押下時の処理
	 */
	private void addBookMarkMemo() {
		BookMarkListItem info = mBookMarkDialogInterface
				.getBookMarkInfoCurrentPos();
		// With no current position available, nothing is added and only an error is logged.
		if (info == null) {
			Log.e("PUBLIS", "BookMarkDialog#addBookMarkMemo bookmark is null");
		} else {
			// For an add, the counter value is passed where editMemo expects an index.
			editMemo(info, getBookmarkNum(), true);
		}
	}


	/**
	 * リスト内のアイテム全数をチェック。<br>
	 * アイテム数に依って処理を決定。 0: このダイアログを終了する>0 or forceFinish is true:
	 * 元の画面に復帰（ビューアへ戻す）
	 *
	 * @param forceFinish
	 *            true:強制終了。
	 */
	private void tryFinishIfItemisNothing(boolean forceFinish) {
		// Closes when the adapter is empty, or always when forceFinish is set.
		if (mBookMarkAdapter.getCount() <= 0 || forceFinish) {
			finish();
		}
	}
	/**
	 * OutOfMemoryError発生時に呼び出される。メモリ不足状態としてアプリ終了する。
	 */
	private void handleOutOfMemoryError() {
		((PBApplication) getApplication()).setOutOfMemoryState();
		// Marks the application as out of memory and closes this screen.
		finish();
	}

	public static int getBookmarkNum() {
		return mBookmarkNum;
	}

	public static void incrementBookmarkNum() {
		// Wraps within the range 0 to 999; for example 999 becomes 0.
		mBookmarkNum = (mBookmarkNum+1)%MAX_BOOKMARK_NUM;
	}
}
