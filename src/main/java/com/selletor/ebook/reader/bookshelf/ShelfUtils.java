/*
 * Collects static helpers for the bookshelf screens together with a small cover-loading framework.
 * CoverCache keeps a bounded map from content ID to cover bitmap and leaves eviction to a
 * subclass. CoverLoadManager queues CoverLoadRequest objects, hands the visible head of the queue
 * to one background HandlerThread, and after each run removes it on the main looper and schedules
 * the next. The other helpers compute shelf sizes and background resources, build per-cover flag
 * values, add purchased or downloaded content to the main shelf in the database and in memory,
 * split series-shelf tag names, and order shelf lists for display. CoverLoadManager.resume must be
 * called before queued requests can reach the worker thread.
 */
package com.selletor.ebook.reader.bookshelf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.Toast;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.SLIM_CONFIG;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ShelfUtils {
	
	/**
	 * Cover bitmap store keyed by content ID with synchronized access; when the map is full, a
	 * subclass's reduceCache decides what to drop before a new key is added.
	 */
	public static abstract class CoverCache {
		
		private final HashMap<String, Bitmap> mCache;
		private int mCacheSizeLimit;
		
		public CoverCache() {
			mCache = new HashMap<String, Bitmap>();
			// Default limit of 10 entries; setCacheSizeLimit can change it.
			mCacheSizeLimit = 10;
		}
		
		/**
		 * Returns null when no cover is stored for the ID.
		 */
		public synchronized Bitmap getCover(String cid) {
			final Bitmap ref = mCache.get(cid);
			return (ref == null) ? null : ref;
		}
		
		public synchronized void setCover(String cid, Bitmap cover) {
			// Eviction only runs for a new key, because replacing an existing ID's bitmap never
			// grows the map. With limit 10 and 10 entries, adding an 11th ID first calls
			// reduceCache; the map still grows past the limit if reduceCache removes nothing.
			if (mCache.size() >= mCacheSizeLimit && !mCache.containsKey(cid)) {
				reduceCache();
			}
			mCache.put(cid, cover);
		}
		
		public synchronized void removeCover(String cid) {
			mCache.remove(cid);
		}
		
		/**
		 * The new limit is only checked on the next setCover; entries already above it stay until
		 * then.
		 */
		public void setCacheSizeLimit(int limit) {
			mCacheSizeLimit = limit;
		}
		
		public synchronized void clear() {
			mCache.clear();
		}
		
		protected abstract void reduceCache();
		
	}
	
	/**
	 * Cover-load queue: start and the completion callback change mRequestist on the main looper,
	 * while each request's run executes on a background HandlerThread created by resume. The
	 * subclass's isVisible lets requests for positions no longer on screen be dropped before they
	 * run.
	 */
	public static abstract class CoverLoadManager {
		
		/**
		 * Both message codes are 1, but they go to different handlers, so they do not clash.
		 */
		private final static int MSG_RUN_REQUEST_SUBTHREAD_HANDLER = 1;
		private final static int MSG_NEXT_REQUEST_MAIN_HANDLER = 1;
		/**
		 * A zero delay still queues the next start behind whatever is already pending on the main
		 * looper instead of running it inline.
		 */
		private final static int DELAY_MILLI_SECOND = 0;
		
		/**
		 * Read on the worker thread as well as the main looper; once set, pending requests skip
		 * their run and completions stop scheduling new ones.
		 */
		private boolean mIsPause = false;
		
		private Handler mSubThreadHandler = null;
		
		private final Handler mMainHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_NEXT_REQUEST_MAIN_HANDLER:
					start();
					break;
				default:
					Log.w("PUBLIS", "ShelfUtils$CoverLoadManager mmainHandler catch unknown message.");
					break;
				}
			}
		};
		
		private final ArrayList<CoverLoadRequest> mRequestist = new ArrayList<CoverLoadRequest>();
		/**
		 * Queue capacity; with the default of 1, each new request replaces the previous one unless
		 * that one is still visible and equal to it.
		 */
		private int mRequestSizeLimit = 1;
		
		/**
		 * Same as pause; the worker looper is quit, so resume must be called to create a new
		 * thread before loading again.
		 */
		public void shutdown() {
			pause();
		}
		
		/**
		 * The flag is set first so that a request the worker has not started yet skips its run;
		 * then the looper is quit and the queue emptied so nothing restarts.
		 */
		public void pause() {
			mIsPause = true;
			stopHandler();
			mRequestist.clear();
		}
		
		public void resume() {
			mIsPause = false;
			// createHandler does nothing while a worker handler exists, so repeated resume calls
			// start only one thread.
			createHandler();
		}
		
		public void setThreadSizeLimit(int limit) {
			mRequestSizeLimit = limit;
		}
		
		/**
		 * Ignored while paused. When the queue is full, off-screen requests are pruned first, and
		 * a visible request equal to the new one cancels the add. If the queue is still full, its
		 * oldest entry is dropped. Example: limit 2, queue [A visible, B hidden], put C: B is
		 * removed, one entry remains, so C is appended and A is kept.
		 */
		public void put(CoverLoadRequest request) {
			Log.d("PUBLIS", "CoverLoadThreadManager::put Thread.currentThread()=" + Thread.currentThread().getName() + " request pos=" + request.getPosition());
			
			boolean alreadyRequest = false;
			
			if (!mIsPause) {
				
				// 一定量以上溜まったら表示されていないリクエストを削除する
				if (mRequestist.size() == mRequestSizeLimit) {
					final Iterator<CoverLoadRequest> itr = mRequestist.iterator();
					while (itr.hasNext()) {
						final CoverLoadRequest loadRequest = itr.next();
						if (!isVisible(loadRequest.getPosition())){
							Log.d("PUBLIS", "CoverLoadThreadManager::put: remove thread pos=" + loadRequest.getPosition());
							itr.remove();
						}
						else {
							// equals compares position, column and content ID, not the runnable.
							if (loadRequest.equals(request)) {
								alreadyRequest = true;
							}
						}
					}
				}
				

				if (alreadyRequest) {
					Log.d("PUBLIS", "CoverLoadThreadManager::put: already requested pos=" + request.getPosition());
				}
				else {
					// 一定量以上溜まってるなら先頭から削除(一番最初に登録した非表示でないものを削除)
					if (mRequestist.size() == mRequestSizeLimit) {
						// Drops the oldest queued request, even if it is visible.
						mRequestist.remove(0);
					}


					// リクエスト追加
					mRequestist.add(request);

					// 未送信ならメッセージ送信
					requestNextThread();
				}
			}
		}

		/**
		 * Runs on the main looper through mMainHandler and only looks at the head. A hidden head
		 * is discarded and another start is scheduled, so hidden entries are skipped one per
		 * main-loop turn. A visible head is sent to the worker but stays queued until its
		 * completion callback removes it.
		 */
		private void start() {
			if (!mIsPause && !mRequestist.isEmpty()) {
				
				CoverLoadRequest loadRequest = mRequestist.get(0);
				
				// 表示されていないものはリクエストを消す
				if (!isVisible(loadRequest.getPosition())) {
					Log.d("PUBLIS", "CoverLoadThreadManager::start: is not visible loadRequest.mPosition=" + loadRequest.mPosition );
					
					mRequestist.remove(0);
					requestNextThread();
				}
				else if (mSubThreadHandler != null) {
					Message msg = mSubThreadHandler.obtainMessage(MSG_RUN_REQUEST_SUBTHREAD_HANDLER);
					msg.obj = loadRequest;
					mSubThreadHandler.sendMessage(msg);
				}
			}
		}
		
		/**
		 * Subclass decides whether a list position is on screen; called from put and start.
		 */
		protected abstract boolean isVisible(int positon);
		
		private void requestNextThread() {
			// hasMessages stops several start calls from piling up when put is called repeatedly
			// before the main looper runs.
			if (!mIsPause && !mMainHandler.hasMessages(MSG_NEXT_REQUEST_MAIN_HANDLER)) {

				mMainHandler.sendMessageDelayed(mMainHandler.obtainMessage(MSG_NEXT_REQUEST_MAIN_HANDLER),
						DELAY_MILLI_SECOND);
			}
		}
		
		private void createHandler() {
			// Background-priority HandlerThread; the worker handler uses its looper, so requests
			// run one after another in the order sent.
			if (mSubThreadHandler == null) {
				final HandlerThread thread = new HandlerThread(
						"CoverLoadThreadManager",
						Process.THREAD_PRIORITY_BACKGROUND);
				thread.start();
				mSubThreadHandler = new Handler(thread.getLooper()) {

					@Override
					public void handleMessage(Message msg) {

						switch (msg.what) {
						case MSG_RUN_REQUEST_SUBTHREAD_HANDLER:
							final CoverLoadRequest loadRequest = (CoverLoadRequest) msg.obj;
							// Checked again here because pause may have happened after start sent
							// the message.
							if (!mIsPause) {
								// Runs the load on the worker thread, followed by the request's
								// end listener if one is set.
								loadRequest.run();
								// The removal is posted back to the main looper, the same thread
								// that runs start, rather than done on the worker.
								mMainHandler.post(new Runnable() {
									@Override
									public void run() {
										// remove(Object) uses CoverLoadRequest.equals, so it drops
										// the first queued entry with the same position, column
										// and content ID.
										mRequestist.remove(loadRequest);
							
										if (!mIsPause) {
											requestNextThread();
										}
									}
								});
							}
							break;
						default:
							Log.w("PUBLIS", "ShelfUtils$CoverLoadManager mSubThreadHandler catch unknown message.");
							break;
						}
					}

				};
			}

		}
		
		private void stopHandler() {
			if (mSubThreadHandler != null) {
				// Quitting the looper ends the worker thread; the handler reference is then
				// cleared so the next resume builds a fresh thread.
				mSubThreadHandler.getLooper().quit();
				mSubThreadHandler.removeMessages(MSG_RUN_REQUEST_SUBTHREAD_HANDLER);
				mSubThreadHandler.removeMessages(DELAY_MILLI_SECOND);
				mSubThreadHandler = null;
				
				// Also cancels a scheduled start so it cannot run after pause.
				mMainHandler.removeMessages(MSG_NEXT_REQUEST_MAIN_HANDLER);
				mMainHandler.removeMessages(DELAY_MILLI_SECOND);
			}
		}
		
	}
	
	/**
	 * One cover load for a grid cell, identified by content ID, position and column. The caller's
	 * runnable is wrapped so that the end listener fires right after it, on the same thread.
	 */
	public static class CoverLoadRequest {
		
		private final Runnable mRunnable;
		private final String mContentID;
		private final int mPosition;
		private final int mColumn;
		private RunnableEndListener mListener = null;
		
		public CoverLoadRequest(final String contentID, int position, int column, final Runnable runnable) {
			// The listener only runs if runnable.run returns normally; an exception skips it.
			mRunnable = new Runnable() {
				@Override
				public void run() {
					runnable.run();
					doRunnableEndLintener();
				}
			};
			mContentID = contentID;
			mPosition  = position;
			mColumn    = column;
		}
		
		public void run() {
			mRunnable.run();
		}
		
		public int getPosition() {
			return mPosition;
		}
		
		/**
		 * Shares the object lock with setOnRunnableEnd, so the worker sees a listener set from
		 * another thread; with no listener nothing happens.
		 */
		private synchronized void doRunnableEndLintener() {
			if (mListener != null) {
				mListener.onRunnableEnd();
			}
		}

		public synchronized void setOnRunnableEnd(RunnableEndListener l) {
			mListener = l;
		}
		
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			
			if (o instanceof CoverLoadRequest) {
				final CoverLoadRequest other = (CoverLoadRequest)o;
				result = (mPosition == other.getPosition() && mColumn == other.mColumn && mContentID.equals(other.mContentID));
			}
			
			return result;
		}
		
		interface RunnableEndListener {
			public void onRunnableEnd();
		}
	}
	
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 10dp at density 1.5 gives 15.5,
	 * so 15; 3dp at 1.5 gives 5.0, so 5.
	 */
	public static int convertDpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		final int pixels = (int) (dp * scale + 0.5f);
		return pixels;
	}
	
	/**
	 * ウッドの高さを計算
	 * @param context コンテキスト
	 * @param baseBookHeight 基準となる本の画像の高さ
	 * @param heightDiff 高さの調整値
	 * @return 棚の高さ
	 */
	public static int getWoodHeight(Context context, float baseBookHeight, int heightDiff) {
		// Adds the book height truncated to int, the cover shadow size, the grid top margin and
		// the caller's adjustment. For example, height 200.7, shadow 4, margin 10 and diff -2 give
		// 200+4+10-2=212.
		final Resources res = context.getResources();
		return (int)baseBookHeight +
				res.getDimensionPixelSize(R.dimen.cover_shadow_size) +
				res.getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_top) +
				heightDiff;
	}

	//for DEBUG　START
	public static boolean debugSetStoreListContents(Activity activity, final String uuid) {
		boolean result = false;
		
		final PBApplication pbApp = (PBApplication) activity.getApplication();
		final MGPurchaseContentsManager pcMgr = pbApp.getContentsManager();
		
		if (pcMgr.isContentsListUpdating()) {
			Toast.makeText(activity, "process cancelled: store is not prepared yet.", Toast.LENGTH_SHORT).show();
		}
		else {
			final ProgressDialog dialog = new ProgressDialog(activity);
			MGDialogManager.registDialog(dialog, activity);
			final AsyncTask<Void, Integer, Integer> async = new AsyncTask<Void, Integer, Integer>() {
				
				@Override
				protected void onPreExecute() {
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dialog.setCancelable(false);
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return MGDialogManager.filterDialogAvailableKeyCode(keyCode);
						}
					});
					dialog.setMax(1);
					dialog.setMessage("loading…");
					dialog.show();
				}

				@Override
				protected Integer doInBackground(Void... arg0) {
					final MGContentsManager.ContentsListOperationRunner runner = new MGContentsManager.ContentsListOperationRunner() {
						@Override
						public int run(final List<MGOnlineContentsListItem> list) {
							int count = 0;
							// The first update, with max -1, is published before the list size is
							// known; onProgressUpdate applies it as the dialog's max.
							int max = -1;
							publishProgress(count, max);
							max = list.size();
							publishProgress(count, max);
							final MGDatabaseManager dbMgr = pbApp.getDatabaseManager();
							final ArrayList<String> cidList = dbMgr.getContentIDList(uuid);
							for (final MGOnlineContentsListItem item:list) {
								final String cid = item.getContentsId();
								if (!cidList.contains(cid)) {
									cidList.add(item.getContentsId());
								}
								// Progress is reported every 10 items and once more after the
								// loop, so a list of 25 reports 10, 20 and then 25.
								if (++count%10 == 0) {
									publishProgress(count, max);
								}
							}
							publishProgress(count, max);
							// The merged list is written once, after the loop, rather than once
							// per item.
							dbMgr.setContentIDListSafe(uuid, cidList);
							return 0;
						}
					};
					pcMgr.doReadItemOperationFromOnlineContentsList(runner);
					addToSeriesBookshelf(pbApp.getDatabaseManager());
					return null;
				}
				
				@Override
				protected void onProgressUpdate(Integer... progress) {
					dialog.setProgress(progress[0]);
					dialog.setMax(progress[1]);
					// Equal count and max means the loop has finished, so the message switches to
					// the saving stage. With an empty list, the second update (0, 0) already
					// triggers this.
					if (progress[0].equals(progress[1])) {
						dialog.setMessage("save to database…");
					}
				}
				
				@Override
				protected void onPostExecute(Integer importResult) {
					dialog.dismiss();
				}
			};
			async.execute();
			result = true;
		}
		return result;
	}

	//for DEBUG　END
	
	public static int getReadButtonResourceId(String cid) {
		// Content with a null category, or any category other than WALLPAPER, keeps the detail
		// label.
		int resId = R.string.shelf_btn_detail;

		final BookInfo.Category biCategory = BookshelfDB.getCategory(cid);
		if(biCategory!= null)
		{	switch(biCategory)
			{	case WALLPAPER:
					//壁紙の場合はボタン表示を変更
					resId = R.string.shelf_btn_open;
					break;
				default:
					break;
			}
		}
		return (resId);
	}
	
	/**
	 * Cycles through the shelf type's background list by row number: with three images, rows 0, 1,
	 * 2, 3 use indexes 0, 1, 2, 0. A type not listed in the switch yields 0.
	 */
	public static int getCurrentShelfBgImageResourceId(int lineNum, Bookshelf.ShelfType shelfType) {
		int bgImgFileIndex;
		int resourceId;

		switch (shelfType) {
		case ALL_SHELF:
			bgImgFileIndex = lineNum % ShelfConfig.sShelfBgImageListAllShelf.length;
			resourceId = ShelfConfig.sShelfBgImageListAllShelf[bgImgFileIndex];
			break;
		case MY_SHELF:
			bgImgFileIndex = lineNum % ShelfConfig.sShelfBgImageListMyShelf.length;
			resourceId = ShelfConfig.sShelfBgImageListMyShelf[bgImgFileIndex];
			break;
		case SERIES_SHELF:
			bgImgFileIndex = lineNum % ShelfConfig.sShelfBgImageListSeriesShelf.length;
			resourceId = ShelfConfig.sShelfBgImageListSeriesShelf[bgImgFileIndex];
			break;
		case EACH_SERIES_SHELF:
			bgImgFileIndex = lineNum % ShelfConfig.sShelfBgImageListEachSeriesShelf.length;
			resourceId = ShelfConfig.sShelfBgImageListEachSeriesShelf[bgImgFileIndex];
			break;
		default:
			resourceId = 0;
			break;
		}

		return (resourceId);
	}

	/**
	 * Same cycling as the Bookshelf overload; MAGAZINE_SHELF reuses the series-shelf image list.
	 */
	public static int getCurrentShelfBgImageResourceId(int lineNum, Magazineshelf.ShelfType shelfType) {
		int bgImgFileIndex;
		int resourceId;

		switch (shelfType) {
		case ALL_SHELF:
			bgImgFileIndex = lineNum % ShelfConfig.sShelfBgImageListAllShelf.length;
			resourceId = ShelfConfig.sShelfBgImageListAllShelf[bgImgFileIndex];
			break;
		case MY_SHELF:
			bgImgFileIndex = lineNum % ShelfConfig.sShelfBgImageListMyShelf.length;
			resourceId = ShelfConfig.sShelfBgImageListMyShelf[bgImgFileIndex];
			break;
		case MAGAZINE_SHELF:
			bgImgFileIndex = lineNum % ShelfConfig.sShelfBgImageListSeriesShelf.length;
			resourceId = ShelfConfig.sShelfBgImageListSeriesShelf[bgImgFileIndex];
			break;
		case EACH_SERIES_SHELF:
			bgImgFileIndex = lineNum % ShelfConfig.sShelfBgImageListEachSeriesShelf.length;
			resourceId = ShelfConfig.sShelfBgImageListEachSeriesShelf[bgImgFileIndex];
			break;
		default:
			resourceId = 0;
			break;
		}

		return (resourceId);
	}

	/**
	 * Returns true unless the mode is EDITMODE_DELETE, the current shelf ID is 0 and the content's
	 * list item fails checkDownloadStatusMultipleOR(135). Content missing from the contents list
	 * stays checkable.
	 */
	public static boolean checkBookCheckable(String contentsId, int mode) {
		boolean isCheckable = true;

		// 編集モード(2)かつメイン本棚(0)の場合のみダウンロード状態で判定する
		if (mode == ShelfActivity.EDITMODE_DELETE
				&& getCurrentShelfId() == 0) {

			MGOnlineContentsListItem item = MGContentsManager
					.getContentsListItemByContentID(contentsId);

			if (item != null) {
				isCheckable = item
						.checkDownloadStatusMultipleOR(135);
			}
		}
		return isCheckable;
	}
	
	// フラグ: チェック済み 4, 読了 2, しおりあり 1
	static int getCoverFlag(String contentsId, Bookshelf shelf) {
		// The bits are added independently, so a checked, finished book without a bookmark gives
		// 4+2=6.
		int coverFlag = 0;

		coverFlag += shelf.isChecked(contentsId) ? 4 : 0;
		coverFlag += BookshelfDB.isFinishReading(contentsId) ? 2 : 0;
		coverFlag += BookshelfDB.hasBookmark(contentsId) ? 1 : 0;
		return coverFlag;
	}

	/**
	 * Same bits as the Bookshelf overload, with read and bookmark state taken from MagazineDB.
	 */
	static int getCoverFlag(String contentsId, Magazineshelf shelf) {
		int coverFlag = 0;

		coverFlag += shelf.isChecked(contentsId) ? 4 : 0;
		coverFlag += MagazineDB.isFinishReading(contentsId) ? 2 : 0;
		coverFlag += MagazineDB.hasBookmark(contentsId) ? 1 : 0;
		return coverFlag;
	}
	
	/**
	 * The result list is parallel to the input: index i holds the flag for the i-th content ID.
	 */
	static ArrayList<Integer> getCoverFlagList(ArrayList<String> contentsIdList,
			Bookshelf shelf) {
		ArrayList<Integer> CoverFlagList = new ArrayList<Integer>();

		for (String contentsId : contentsIdList) {
			CoverFlagList.add(getCoverFlag(contentsId, shelf));
		}

		return CoverFlagList;
	}

	static ArrayList<Integer> getCoverFlagList(ArrayList<String> contentsIdList,
			Magazineshelf shelf) {
		ArrayList<Integer> CoverFlagList = new ArrayList<Integer>();

		for (String contentsId : contentsIdList) {
			CoverFlagList.add(getCoverFlag(contentsId, shelf));
		}

		return CoverFlagList;
	}
	/**
	 * RESULT_OK_NOUPDATE means no ID qualified, so neither the database nor the shelf was changed.
	 */
	public enum Result {
		RESULT_NG,
		RESULT_OK,
		RESULT_OK_NOUPDATE,
	}
	
	/**
	 * Collects the IDs of online list items that are purchased or pass
	 * checkDownloadStatusMultipleOR(129), then passes them to addToMainBookshelf, which checks
	 * each item again and skips IDs already on the shelf.
	 */
	public static Result addToMainBookshelfFromContentsList(MGPurchaseContentsManager contentsManager, MGDatabaseManager databaseManager) {
		final List<String> purchasedList = new ArrayList<String>();

		contentsManager.doReadItemOperationFromOnlineContentsList(new MGContentsManager.ContentsListOperationRunner() {

			@Override
			public int run(List<MGOnlineContentsListItem> list) {

				for (MGOnlineContentsListItem item: list) {
					if (item.checkContentStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {

						@Override
						public boolean checkStatus(MGOnlineContentsListItem item) {
							// 購入済み、またはダウンロード状態(129)のいずれか
							return item.isPurchased() || item.checkDownloadStatusMultipleOR(129);
						}
						
					})) {
						purchasedList.add(item.mContentID);
					}
				}
				
				return 0;
			}
		});

		return addToMainBookshelf(purchasedList, databaseManager);
	}
	
	public static Result addToMainBookshelf(List<String> contentsIdList, MGDatabaseManager databaseManager) {

		Bookshelf shelf = BookshelfDB.getInstance().getMainShelf();
		// Compares against the main shelf's current IDs after
		// getCIDListWithRemovingClosedContents, so IDs already on the shelf are not added again.
		final ArrayList<String> cidList = shelf.getCIDListWithRemovingClosedContents();
		return addToMainBookshelf(contentsIdList, databaseManager, cidList);
	}
	
	/**
	 * Returns RESULT_NG only when the ID is not in the contents list; otherwise the result comes
	 * from the shared private overload.
	 */
	public static Result addToMainBookshelf(String contentsId, MGDatabaseManager databaseMgr) {
		final MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(contentsId);
		
		if (item == null) {
			return Result.RESULT_NG;
		}
		else {
			final Bookshelf shelf = BookshelfDB.getInstance().getMainShelf();
			final ArrayList<String> cidList = shelf.getCIDListWithRemovingClosedContents();

			final List<String> contentsIdList = new ArrayList<String>();
			contentsIdList.add(contentsId);
			
			return addToMainBookshelf(contentsIdList, databaseMgr, cidList);
		}
	}
	
	/**
	 * Keeps IDs whose item exists, is purchased or passes the 129 download check, and is not
	 * already in cidList. Items without a purchase date all share one Date, created at the first
	 * such item, so a batch gets a single add time. The database is written before the in-memory
	 * shelf, and RESULT_OK is returned when at least one ID qualified.
	 */
	private static Result addToMainBookshelf(List<String> contentsIdList, MGDatabaseManager databaseMgr, List<String> cidList) {
		final List<Pair<String, Date>> addList = new ArrayList<Pair<String,Date>>();
		Date downloadDateCache = null;
		for (String cid : contentsIdList) {
			final MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(cid);
			if (item != null
					&& (item.isPurchased() || item.checkDownloadStatusMultipleOR(129))
					&& !cidList.contains(cid)) {
				
				Date downloadDate = item.getPurchasedDate();
				if (downloadDate == null) {
					if (downloadDateCache == null) {
						downloadDateCache = new Date();
					}
					
					downloadDate = downloadDateCache;
				}
				
				addList.add(new Pair<String, Date>(cid, downloadDate));
			}
		}
		
		if (addList.size() == 0) {
			return Result.RESULT_OK_NOUPDATE;
		}
		else {
			databaseMgr.setMainShelfAddDateSafe(addList);
			
			final Bookshelf shelf = BookshelfDB.getInstance().getMainShelf();
			final List<String> addCids = new ArrayList<String>();
			for (Pair<String, Date> pair: addList) {
				addCids.add(pair.first);
			}
			shelf.addCID(addCids);
			
			addToSeriesBookshelf(databaseMgr);
			return Result.RESULT_OK;
		}
	}
	
	private static void addToSeriesBookshelf(MGDatabaseManager databaseMgr) {
	}
	
	/**
	 * Returns the first tag group of type SERIES_SHELF, or null when the item, its tag groups or
	 * such a group is missing.
	 */
	static MGOnlineContentsListItem.TagGroup getSeriesShelfTagGroup(String contentsID) {
		final MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(contentsID);
		if (item == null || item.mTagGroup == null) {
			return null;
		}
		else {
			for (MGOnlineContentsListItem.TagGroup group: item.mTagGroup) {
				if (group.mTagGroupType == SLIM_CONFIG.TagGroupType.SERIES_SHELF) {
					return group;
				}
			}
			
			return null;
		}
	}
	
	static String getSeriesShelfTitleShort(String contentsID) {
		final MGOnlineContentsListItem.TagGroup tag = getSeriesShelfTagGroup(contentsID);
		// Uses the first entry of the group's mTagGroupInfo as the tag name.
		return tag == null ? null : getSeriesShelfTitleShortFromTagName(tag.mTagGroupInfo[0].mTagItem);
	}
	
	static String getSeriesShelfTitleShortFromTagName(String tagName) {
		// Tag names are split on the character 亠, and the three FromTagName methods return fields
		// 0, 1 and 2. Fewer than three parts gives null; for "A亠B亠C" this method returns A, and
		// any parts after the third are ignored.
		final String[] infos = tagName.split("亠");
		return infos.length < 3 ? null : infos[0];
	}
	
	static String getSeriesShelfTitle(String contentsID) {
		final MGOnlineContentsListItem.TagGroup tag = getSeriesShelfTagGroup(contentsID);
		return tag == null ? null : getSeriesShelfTitleFromTagName(tag.mTagGroupInfo[0].mTagItem);
	}
	
	static String getSeriesShelfTitleFromTagName(String tagName) {
		final String[] infos = tagName.split("亠");
		return infos.length < 3 ? null : infos[1];
	}
	
	static String getSeriesShelfTitleHurigana(String contentsID) {
		final MGOnlineContentsListItem.TagGroup tag = getSeriesShelfTagGroup(contentsID);
		return tag == null ? null : getSeriesShelfTitleHuriganaFromTagName(tag.mTagGroupInfo[0].mTagItem);
	}
	
	static String getSeriesShelfTitleHuriganaFromTagName(String tagName) {
		final String[] infos = tagName.split("亠");
		return infos.length < 3 ? null : infos[2];
	}
	
	static int getSeriesShelfSortCode(String contntsID) {
		final MGOnlineContentsListItem.TagGroup tag = getSeriesShelfTagGroup(contntsID);
		// -1 means the content has no series group.
		return tag == null ? -1 : tag.mTagGroupInfo[0].mSortCode;
	}
	
	static int getCurrentShelfId() {
		// Read from Config with 0 as the default, the value checkBookCheckable treats as the main
		// shelf.
		return Config.getInstance().GInt("CurrentShelfId", 0);
	}

	public static int getCurrentMagazineShelfId() {
		return Config.getInstance().GInt("CurrentMagazineShelfId", 0);
	}

	/**
	 * Preset shelves come first, in PRESET_BOOKSHELF_DISPLAY_ORDER, followed by user shelves and
	 * then each-series shelves in their input order. Because the map is keyed by type, only the
	 * last preset of each type is kept, and shelves of other types are dropped.
	 */
	public static ArrayList<Bookshelf> sortBookshelfListForDisplay(ArrayList<Bookshelf> shelfList) {
		final HashMap<Bookshelf.ShelfType, Bookshelf> presetShelfMap = new HashMap<Bookshelf.ShelfType, Bookshelf>();
		final ArrayList<Bookshelf> myShelfList = new ArrayList<Bookshelf>();
		final ArrayList<Bookshelf> eachSeriesShelfList = new ArrayList<Bookshelf>();

		for (Bookshelf s: shelfList) {
			switch (s.getShelfType()) {
			case ALL_SHELF:
				presetShelfMap.put(Bookshelf.ShelfType.ALL_SHELF, s);
				break;
			case MY_SHELF:
				myShelfList.add(s);
				break;
			case SERIES_SHELF:
				presetShelfMap.put(Bookshelf.ShelfType.SERIES_SHELF, s);
				break;
			case EACH_SERIES_SHELF:
				eachSeriesShelfList.add(s);
				break;
			default:
				break;
			}
		}

		final ArrayList<Bookshelf> sortShelfList = new ArrayList<Bookshelf>();

		for (Bookshelf.ShelfType sh: ShelfConfig.PRESET_BOOKSHELF_DISPLAY_ORDER) {
			final Bookshelf presetShelf = presetShelfMap.get(sh);
			if (presetShelf != null) {
				sortShelfList.add(presetShelf);
			}
		}
		sortShelfList.addAll(myShelfList);
		sortShelfList.addAll(eachSeriesShelfList);
		return sortShelfList;
	}

	/**
	 * Same ordering as sortBookshelfListForDisplay, with MAGAZINE_SHELF as the second preset type
	 * and PRESET_MAGAZINESHELF_DISPLAY_ORDER setting the preset order.
	 */
	public static ArrayList<Magazineshelf> sortMagazineshelfListForDisplay(ArrayList<Magazineshelf> shelfList) {
		final HashMap<Magazineshelf.ShelfType, Magazineshelf> presetShelfMap = new HashMap<Magazineshelf.ShelfType, Magazineshelf>();
		final ArrayList<Magazineshelf> myShelfList = new ArrayList<Magazineshelf>();
		final ArrayList<Magazineshelf> eachSeriesShelfList = new ArrayList<Magazineshelf>();

		for (Magazineshelf s: shelfList) {
			switch (s.getShelfType()) {
			case ALL_SHELF:
				presetShelfMap.put(Magazineshelf.ShelfType.ALL_SHELF, s);
				break;
			case MY_SHELF:
				myShelfList.add(s);
				break;
			case MAGAZINE_SHELF:
				presetShelfMap.put(Magazineshelf.ShelfType.MAGAZINE_SHELF, s);
				break;
			case EACH_SERIES_SHELF:
				eachSeriesShelfList.add(s);
				break;
			default:
				break;
			}
		}

		final ArrayList<Magazineshelf> sortShelfList = new ArrayList<Magazineshelf>();

		for (Magazineshelf.ShelfType sh: ShelfConfig.PRESET_MAGAZINESHELF_DISPLAY_ORDER) {
			final Magazineshelf presetShelf = presetShelfMap.get(sh);
			if (presetShelf != null) {
				sortShelfList.add(presetShelf);
			}
		}
		sortShelfList.addAll(myShelfList);
		sortShelfList.addAll(eachSeriesShelfList);
		return sortShelfList;
	}
}
