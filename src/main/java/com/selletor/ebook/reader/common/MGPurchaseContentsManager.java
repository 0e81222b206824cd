/*
 * Tracks which store contents the user has bought and keeps their local state in step with the
 * server. It handles store billing results, the select, check and download flow for a content
 * item, a delayed two-stage content check, background cover and preview fetching, a paged
 * content-list refresh and lookups of single contents by id. setManager must run before anything
 * else, since every collaborator field is null until then and the billing observer is registered
 * there. start() creates the two background loopers that startUpdateDb and
 * requestContentsListByCid need, and stop() cancels pending work and quits them. Most paths share
 * the inherited online-contents cache and its read/write locks, mContentsUpdateLock, and the
 * pending-purchase map mBuyContentsInfoList.
 */
package com.selletor.ebook.reader.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.ContentsListStatus.ContentsStatus;
import com.selletor.ebook.reader.common.MGConnectionManager.MGResponse;
import com.selletor.ebook.reader.common.MGDatabaseManager.WriteTransactinableRunner;
import com.selletor.ebook.reader.common.MGDialogManager.SingleBtnAlertDlgListenerWithCancel;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem.ContentsStatusCheckable;
import com.selletor.ebook.reader.common.MGTaskManager.Cancellable;
import com.selletor.ebook.reader.common.MGTaskManager.ConnectionNotifyListener;
import com.selletor.ebook.reader.common.MGTaskManager.GetContentsListConnectionListener;
import com.selletor.ebook.reader.common.ObserverNotificationInfo.ObserverType;
import com.selletor.ebook.reader.common.OnlineContentsItemCache.CacheOperator;
import com.selletor.ebook.reader.common.connect.ContentsListByCid;
import com.selletor.ebook.reader.common.connect.UserContentsListConnect;
import com.selletor.ebook.reader.common.connect.listjson.ListJson;
import com.selletor.ebook.reader.common.connect.listjson.ListJsonConnect;
import com.selletor.ebook.reader.common.util.UserContentsJsonTools;
import com.selletor.ebook.reader.common.util.UserContentsJsonTools.UserContentsDependedListParser;
import com.selletor.ebook.reader.common.util.UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem;
import com.selletor.ebook.reader.inapp_billing.BillingConsts;
import com.selletor.ebook.reader.inapp_billing.BillingConsts.PurchaseState;
import com.selletor.ebook.reader.inapp_billing.BillingManager;
import com.selletor.ebook.reader.inapp_billing.BillingPurchaseResult;
import com.selletor.ebook.reader.inapp_billing.BillingPurchaseResult.PurchasedData;
import com.selletor.ebook.reader.store.PreviewRenderer;
import com.selletor.ebook.reader.store.PreviewRenderer.PreviewAllLoadedListener;
import com.selletor.ebook.reader.sync.SyncConfig.SyncType;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.sync.SyncNotifyData;
import com.selletor.ebook.reader.util.CoverUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.arnx.jsonic.JSONException;

public class MGPurchaseContentsManager extends MGContentsManager {

	private static final String LOGTAG = "MGPurchaseContentsManager:";

	/**
	 * Milliseconds the cover and preview loops sleep after each item, so one background fetch at a
	 * time is spaced out.
	 */
	private static final int IMAGE_RECEIVING_INTERVAL = 100;
	/**
	 * Sentinel for "no split update page": isContentsListUpdating treats any other counter value
	 * as an update in progress. It is -2 rather than 0 because requestNextPage legitimately sets
	 * the counter to 0 before starting a second pass.
	 */
	private static final int INITIAL_VALUE_OF_CONTENTS_LIST_PAGE_COUNTER = -2;
	/**
	 * Sentinel total page count, restored by clearSplitUpdating; onPostExecute overwrites it with
	 * the server's total before isLastSplitPage is evaluated.
	 */
	private static final int INITIAL_VALUE_OF_TOTAL_CONTENTS_LIST_PAGE = -1;
	/**
	 * Retry delays in fireNoneOkResponseEvent start at this value and grow by it until
	 * MAX_INTERVAL, then step down and back up. Traced from 1000: the delays run 1000, 2000, 3000,
	 * 2000, 3000 ms.
	 */
	private static final int INTERVAL_DELTA = 1000;
	private static final int MAX_INTERVAL = 3000;
	/**
	 * mRetryCnt starts at -1 and increments once per retry, so a page is retried six times (counts
	 * -1 through 4) and the seventh consecutive failure is final. A successful page resets the
	 * count.
	 */
	private static final int MAX_RETRY = 5;
	/**
	 * Page size for split content-list requests and batch size for cid lookups. For example, 250
	 * missing ids become three requests of 100, 100 and 50.
	 */
	private static final int REQUEST_PAGE_DELTA = 100;
	/**
	 * Message codes for UpdateDbSubHandler: a single-table database update versus an update of
	 * both content-list tables.
	 */
	private static final int START_UPDATE_DB = 1;
	private static final int START_UPDATE_DB_FOR_BOTH_TABLE = 2;

	/**
	 * Bound to the looper of the thread that constructs the manager; every mHandler.post from a
	 * background thread lands there, so that thread must not block on work posted here.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Set of content ids whose full delayed check is requested or running; both maps are guarded
	 * by synchronizing on this one. An entry blocks a duplicate request and makes a PRE-mode
	 * selectContent return false.
	 */
	private final Map<String, String> mContentCheckDelayEvaluationFullList = new HashMap<String, String>();
	/**
	 * Parameters the full check replays. cancelContentCheckDelayEvaluation clears only this map,
	 * so a full pass that starts later finds null data and marks the item with a download error
	 * instead of running.
	 */
	private final Map<String, ContentCheckDelayEvaluationPreData> mContentCheckDelayEvaluationFullDataSetList = new HashMap<String, ContentCheckDelayEvaluationPreData>();

	private MGDatabaseManager mDatabaseManager;
	private MGFileManager mFileManager;
	private MGDownloadManager mDownloadManager;
	private MGTaskManager mTaskManager;
	private MGAccountManager mAccountManager;
	private BillingManager mBillingManager;
	private SyncManager mSyncManager;
	private NetworkConnection mNetworkConnection;
	private UpdateContentsListExecutor mUpdateContentsListExecutor;
	private UpdateDbSubHandler mUpdateDbSubHandler;
	/**
	 * Guards mUpdateContentsListExecutor and mCanGetUserDependedListOnListUpdating, and is also
	 * handed to the executor as its own lock. Paths that also need the cache lock take the cache
	 * lock first and this monitor second.
	 */
	private final Object mContentsUpdateLock = new Object();
	/**
	 * Matches the marker key inside the executor's EMPTY_V1_JSON body, which is substituted when a
	 * page request returns response state 11.
	 */
	static final String EMPTY_V1_JSON_KEY = "empty_v1_json";
	
	/**
	 * Passed with TimeUnit.SECONDS, so one preview item may block the preview task for up to five
	 * minutes.
	 */
	private static final long PREVIEW_RENDER_REQUEST_TIMEOUT = 300L;
	/**
	 * Milliseconds the full delayed check sleeps before starting when its stored delayStart flag
	 * is set.
	 */
	private static final long DELAY_EVALUATION_FULL_START_DELAY = 5000L;
	
	/**
	 * Both tasks are nulled either in onPostExecute or by cancelBackgroundEvent. A non-null
	 * mGetCoverTask makes startGetImageFiles return early, so at most one cover run is started at
	 * a time.
	 */
	private AsyncTask<Void, Void, Void> mGetPreviewTask = null;
	/**
	 * Created lazily when the first item needs a cover and dropped in the cover task's
	 * onPostExecute; every access goes through mCoverRetreiveRegisterLock.
	 */
	private CoverRetreiveRegister mCoverRetreiveRegister = null;
	private volatile AsyncTask<Void, Void, Void> mGetCoverTask = null;
	private final Object mCoverRetreiveRegisterLock = new Object();
	
	/**
	 * Counter behind incrementAndCheckOomThreshold, guarded by the manager's own monitor through
	 * its synchronized methods.
	 */
	private int mOutOfMemoryHandleCount = 0;
	private static final int OUT_OF_MEMORY_FINISH_THRESHOLD = 3;

	/**
	 * Pending purchases keyed by content id, from startBuyAndDownloadContent until a billing or
	 * connection result removes them. When a billing result carries no content id, the observer
	 * can attribute it only if this map holds exactly one entry.
	 */
	private final Map<String, BuyContentsInfo> mBuyContentsInfoList = new ConcurrentHashMap<String, BuyContentsInfo>();


	private Handler mListByCidSubHandler;
	/**
	 * Executors waiting on or running on the list-by-cid looper. Each one removes itself after
	 * posting its response, and cancelExecutors cancels whatever is still listed.
	 */
	private final ArrayList<ListByCidExecutor> mListByCidExecutorList = new ArrayList<ListByCidExecutor>();
	private boolean mIsPause = false;

	/**
	 * Set true just before the last page of a split update starts the user-depended sync, so
	 * canUserDependedSync lets that sync run even though the list update has not finished; the
	 * sync observer sets it back to false.
	 */
	private volatile boolean mCanGetUserDependedListOnListUpdating = false;

	/**
	 * Handed to sync code through getContentsMangerToolsForSync; it decides whether a
	 * user-depended purchase sync may run now and performs it.
	 */
	private final ContentsManagerToolsForSync mContentsManagerToolsForSync = new ContentsManagerToolsForSync() {

		@Override
		public boolean canUserDependedSync() {
			// No user-depended sync is allowed while authentication is in progress.
			if (mNetworkConnection.isDoAuth()) {
				return false;
			}
			
			// Takes the cache read lock before the monitor, the same order every other path uses,
			// so the update state cannot change halfway through the check.
			mOnlineContentsItemCacheReadLock.lock();
			try {
				synchronized(mContentsUpdateLock) {
					boolean ret = !isContentsListUpdating() || mCanGetUserDependedListOnListUpdating;
					return ret;
				}
			} finally {
				mOnlineContentsItemCacheReadLock.unlock();
			}
		}

		// Fetches the server's list of owned contents and brings the cache and database in line
		// with it, then reports one Result to the listener. It returns false only when the sync is
		// refused up front; otherwise it returns true after starting the request, and the real
		// outcome arrives through the listener.
		@Override
		public boolean requestUserDependedSync(final ContentsManagerUserDependedSyncResultListener listener) {
			Log.i("PUBLIS", LOGTAG + "requestUserDependedSync() start");
			
			boolean saveContentMySelf;
			mOnlineContentsItemCacheWriteLock.lock();
			try {
				synchronized (mContentsUpdateLock) {
					// The check is repeated under the write lock so nothing can start a list
					// update between the check and the snapshot taken below.
					if (!canUserDependedSync()) {
						listener.onResult(ContentsManagerUserDependedSyncResultListener.Result.RESULT_NG, null);
						return false;
					}
					
					// When no list update is running, this method owns the status snapshot: it
					// clones the current statuses, announces the update to the UI, and must later
					// recover or restore them. Otherwise the running split update owns them and
					// this method only edits items.
					saveContentMySelf = !isContentsListUpdating();
					if (saveContentMySelf) {
						cloneCurrentContentsStatus();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								notifyContentsListUpdating(true, true, false, 0);
							}
						});
					}
				}
			} finally {
				mOnlineContentsItemCacheWriteLock.unlock();
			}

			UserContentsListConnect connect = new UserContentsListConnect(mAccountManager, mDeviceId);
			connect.getContentsListUserDependedData(new GetContentsListConnectionListener() {
				@Override
				public void OnGetContentsListConnection(int responseState, byte[] body,
						String httpResponse) {

					boolean ret = false;
					boolean needStartGetImageFiles = false;
					ContentsManagerUserDependedSyncResultListener.Result result;
					int retrieveContentsNum = 0;
					boolean isTtsTagUpdated = false;
					// Response state 0 is parsed and applied; 3 is reported as RESULT_OK_NOUPDATE
					// without touching the cache; any other state is a network failure.
					switch (responseState) {
					case 0:{
						// Keeps only items associated with the app that own at least one content.
						// Keyed by cid, so a cid repeated in the response keeps its last entry.
						final Map<String, UserContentsDependedItem> userContentsDependedList = new HashMap<String, UserContentsDependedItem>();
						try {
							final UserContentsDependedListParser parser = UserContentsJsonTools.parseUserContentsListJson(body);
							while (parser.hasNext()) {
								UserContentsDependedItem item = parser.getNext();
								if (item != null && item.associatedWithApp) {
									if (!item.ownedContents.isEmpty()) {
										userContentsDependedList.put(item.cid, item);
									}
								}
							}
							parser.setFirst();
						} catch (JSONException e) {
							e.printStackTrace();
							result = ContentsManagerUserDependedSyncResultListener.Result.RESULT_NG_WITH_NETWORK;
							break;
						} catch (IOException e) {
							e.printStackTrace();
							result = ContentsManagerUserDependedSyncResultListener.Result.RESULT_NG_WITH_NETWORK;
							break;
						}
						
						// Missing contents are fetched first so that the purchase-marking pass
						// below can find their cache entries. On failure (-1) the TTS comparison
						// is skipped.
						retrieveContentsNum = retrieveUnfoundOrUpdatedContents(userContentsDependedList, saveContentMySelf);
						if (retrieveContentsNum > 0) {
							isTtsTagUpdated = isTtsTagUpdated();
						}

						// Marks every owned item as purchased with the server's currency, price
						// and purchase date. Items absent from the cache and items already
						// purchased with an equal date are skipped. All rows are written in one
						// transaction, committed only when at least one row changed. A null map
						// entry ends the pass with -1 and no commit.
						ContentsListOperationRunner operationRunner = new ContentsListOperationRunner() {
							@Override
							public int run(List<MGOnlineContentsListItem> unmodifiableList) {
								final Map<String, MGOnlineContentsListItem> list = new HashMap<String, MGOnlineContentsListItem>();
								int retCount = mDatabaseManager.doWirteTransactionEvent(new WriteTransactinableRunner() {
									@Override
									public int run(SQLiteDatabase db) {
										int retCount = 0;
										for (String contentId : userContentsDependedList.keySet()) {
											UserContentsDependedItem uitem = userContentsDependedList.get(contentId);
											if (uitem == null) {
												retCount = -1;
												return retCount;
											}
											MGOnlineContentsListItem item = mOnlineContentsItemCache.getMainCacheItem(uitem.cid);
											if (item == null) {
												continue;
											}
											if (item.isPurchased() && item.getPurchasedDate() != null && item.getPurchasedDate().equals(uitem.purchasedData)) {
												continue;
											}
											
											item.setPurchasedNoLock(true);
											item.setCurrencyNoLock(uitem.currency);
											item.setPriceNoLock(uitem.price);
											item.setPurchasedDateNoLock(uitem.purchasedData);
											mDatabaseManager.updateContentsListItemPurchsedStatus(
													db, 
													item.mContentID, true, uitem.purchasedData, uitem.currency, uitem.price);
											retCount++;
											if (saveContentMySelf) {
												list.put(item.mContentID, item);
											}
										}
										if (retCount > 0) {
											db.setTransactionSuccessful();
										}
										return retCount;
									}
								});
								if (saveContentMySelf) {
									refreshOnlineContentsList(false, true);
								}
								return retCount;
							}
						};
						int operateRet;
						// The read variant is used when this method owns the snapshot and the
						// write variant when the split update owns it; either way the runner's
						// count becomes operateRet.
						if (saveContentMySelf) {
							operateRet = doReadItemOperationFromOnlineContentsList(operationRunner);
						} else {
							operateRet = doWriteItemOperationFromOnlineContentsList(operationRunner);
						}
						
						// Clears the purchase of every cached item the server no longer lists as
						// owned.
						int resetRet = resetUnfoundContentsPurchasedState(userContentsDependedList, saveContentMySelf);

						// Worked cases: operateRet 2 and resetRet 0 gives RESULT_OK. Both 0 with
						// no TTS change gives RESULT_OK_NOUPDATE with the reported code forced to
						// "200". operateRet -1 with resetRet 0 gives RESULT_NG_WITH_DATABASE.
						if (operateRet > 0 || resetRet > 0 || isTtsTagUpdated) {
							ret = true;
							result = ContentsManagerUserDependedSyncResultListener.Result.RESULT_OK;
						} else if (operateRet == 0 && resetRet == 0){
							ret = true;
							result = ContentsManagerUserDependedSyncResultListener.Result.RESULT_OK_NOUPDATE;
							httpResponse = "200";
						} else {
							result = ContentsManagerUserDependedSyncResultListener.Result.RESULT_NG_WITH_DATABASE;
						}
						break;
					}
					case 3:{
						ret = true;
						result = ContentsManagerUserDependedSyncResultListener.Result.RESULT_OK_NOUPDATE;
						break;
					}
					default:{
						result = ContentsManagerUserDependedSyncResultListener.Result.RESULT_NG_WITH_NETWORK;
						break;
					}
					}
					final ContentsManagerUserDependedSyncResultListener.Result iresult = result;
					// Only the owner of the snapshot finishes it. On success, newly retrieved
					// contents switch the read table (unless both sync types are requested) and
					// queue cover fetching, then statuses are recovered. On failure the saved list
					// is restored.
					if (saveContentMySelf) {
						if (ret) {
							if (retrieveContentsNum > 0) {
								if (!mSyncManager.isRequestSyncBothSyncTypes()) {
									mDatabaseManager.switchReadTargetContentsListTable();
								}
								needStartGetImageFiles = true;
							}
							recoveryContentsStatus();
						} else {
							restoreSavedOnlineContentsList();
						}
						final int response = responseState;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// The end-of-update notice reports state 3 for every no-update
								// result, even when the HTTP request itself returned state 0.
								if (iresult == ContentsManagerUserDependedSyncResultListener.Result.RESULT_OK_NOUPDATE) {
									notifyContentsListUpdating(false, false, true, 3);
								} else {
									notifyContentsListUpdating(false, false, true, response);
								}
							}
						});
					}
					MGResponse mgResponse = new MGResponse();
					mgResponse.code = httpResponse;
					Log.i("PUBLIS", "MGPurchaseContentsManager$requestUserDependedSync() end result=" + result);
					// The listener hears the result before cover fetching starts, so an image
					// download never delays it.
					listener.onResult(result, mgResponse);
					if (needStartGetImageFiles) {
						startGetImageFiles(false);
					}
				}

				/**
				 * @return 取得を要求したコンテンツ数。失敗時は -1
				 */
				private int retrieveUnfoundOrUpdatedContents(final Map<String, UserContentsDependedItem> userContentsDependedList, final boolean saveContentMySelf) {
					// Asks for a single list entry newer than the saved last-update stamp. A
					// non-null answer makes every owned cid be re-fetched; a null answer
					// re-fetches only cids missing from the cache. A count of 0 returns before any
					// request.
					final ListJson listJson = new ListJsonConnect(getDeviceId(), "TSBA01A", "1.3.5", getLastUpdate())
							.setPage(1).setPerPage(1).connect();
					final boolean needGetAllContents = listJson != null;

					final List<String> contentIdList = new ArrayList<String>();
					final int contentIdNum = doReadItemOperationFromOnlineContentsList(new ContentsListOperationRunner() {
						@Override
						public int run(List<MGOnlineContentsListItem> unmodifiableList) {
							for (String contentId : userContentsDependedList.keySet()) {
								if (needGetAllContents || mOnlineContentsItemCache.getMainCacheItem(contentId) == null) {
									contentIdList.add(contentId);
								}
							}
							return contentIdList.size();
						}
					});
					if (contentIdNum <= 0) {
						return contentIdNum;
					}

					final int loopNum;
					// Ceiling division into request batches: 250 ids give 2 + 1 = 3 loops, 200 ids
					// give exactly 2.
					if (contentIdNum % REQUEST_PAGE_DELTA == 0) {
						loopNum = contentIdNum / REQUEST_PAGE_DELTA;
					} else {
						loopNum = contentIdNum / REQUEST_PAGE_DELTA + 1;
					}
					// One count per batch. A failed batch interrupts the waiting thread instead of
					// counting down, which makes await throw and the method return -1. This method
					// blocks until every batch answers, so it must not be called on mHandler's
					// thread, where the batch requests are posted.
					final CountDownLatch latch = new CountDownLatch(loopNum);
					final Thread currentThread = Thread.currentThread(); 
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < loopNum; i++) {
								List<String> contentIdSubList = contentIdList.subList(
										i * REQUEST_PAGE_DELTA,
										Math.min((i+1) * REQUEST_PAGE_DELTA, contentIdNum));

								// needGetAllContents becomes retrieveExistContents, so cached
								// items are fetched again when the server reported changes. The
								// online list is not refreshed per batch; the caller refreshes it
								// once.
								requestContentsListByCidWithoutRefreshOnlineContentsList(contentIdSubList,
										new GetContentsListConnectionListener() {
											@Override
											public void OnGetContentsListConnection(
													int response, byte[] body,
													String httpResponse) {
												if (response != 0) {
													currentThread.interrupt();
												} else {
													latch.countDown();
												}
											}
										}, needGetAllContents, false);
							}
						}
					});
					try {
						latch.await();
						// The last-update stamp is advanced and saved only after every batch has
						// succeeded.
						if (listJson != null) {
							setLastUpdate(listJson.getLastUpdate());
							saveLastUpdate();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						return -1;
					}
					return contentIdNum;
				}
				
				/**
				 * @return リセットしたコンテンツ数
				 */
				private int resetUnfoundContentsPurchasedState(final Map<String, UserContentsDependedItem> userContentsDependedList, final boolean saveContentMySelf) {
					// Walks the cached list and, for each item the server no longer reports as
					// owned but that is still marked purchased or has a purchase date, clears the
					// purchase, sets NOPURCHASED_NODOWNLOADED and writes the row. The transaction
					// is committed only when at least one item was reset.
					final int resetRet = doWriteItemOperationFromOnlineContentsList(new ContentsListOperationRunner() {
						@Override
						public int run(final List<MGOnlineContentsListItem> unmodifiableList) {
							final Map<String, MGOnlineContentsListItem> list = new HashMap<String, MGOnlineContentsListItem>();
							int resetRet = mDatabaseManager.doWirteTransactionEvent(new WriteTransactinableRunner() {
								@Override
								public int run(SQLiteDatabase db) {
									int result = 0;
									for (MGOnlineContentsListItem savedItem : unmodifiableList) {
										MGOnlineContentsListItem item = mOnlineContentsItemCache.getMainCacheItem(savedItem.mContentID);
										if (item == null) {
											continue;
										}
										if (!userContentsDependedList.containsKey(item.mContentID)) {
											if (item.isPurchased() || item.getPurchasedDate() != null) {
												item.setPurchased(false);
												item.setPurchasedDate(null);
												item.setCurrentStatus(ContentsStatus.NOPURCHASED_NODOWNLOADED);
												mDatabaseManager.updateContentsListItemPurchsedStatus(
														db,
														item.mContentID, item.isPurchased(), item.getPurchasedDate(), item.getCurrency(), item.getPrice());
												result++;
												if (saveContentMySelf) {
													list.put(item.mContentID, item);
												}
											}
										}
									}
									if (result > 0) {
										db.setTransactionSuccessful();
									}
									return result;
								}
							});
							// When this method owns the snapshot, each reset item also gets its
							// download and initial status recomputed under the download-list read
							// lock, because no later recovery step will do it.
							if (resetRet > 0 && saveContentMySelf) {
								mDownloadListReadLock.lock();
								try {
									Collection<MGOnlineContentsListItem> item_list = list.values();
									for (MGOnlineContentsListItem item : item_list) {
										setDownloadedStatus(item, true, true);
										setInitialStatus(item, true);
									}
								} finally {
									mDownloadListReadLock.unlock();
								}
							}
							return resetRet;
						}
					});
					return resetRet;
				}

				// Returns true as soon as any item present in both the main and backup caches
				// differs in its text-to-speech tag groups: one side missing, a different count,
				// or a main tag name the backup lacks. Items missing from the backup are ignored.
				// The one-element list carries the answer out of the callback, and an empty cache
				// yields false.
				private boolean isTtsTagUpdated() {
					final ArrayList<Boolean> retList = new ArrayList<Boolean>();
					mOnlineContentsItemCacheReadLock.lock();
					try {
						mOnlineContentsItemCache.operate(new CacheOperator() {
							@Override
							public void operate(Map<String, MGOnlineContentsListItem> main, Map<String, MGOnlineContentsListItem> backup) {
								Collection<MGOnlineContentsListItem> mainValues = main.values();
								for (MGOnlineContentsListItem mainItem : mainValues) {
									MGOnlineContentsListItem backupItem = backup.get(mainItem.getContentsId());
									if (backupItem == null) {
										continue;
									}
									MGOnlineContentsListItem.TagGroupInfo[] mainTagGroupInfo = mainItem.getTagGroupInfos(SLIM_CONFIG.TagGroupType.TEXTTOSPEECH);
									MGOnlineContentsListItem.TagGroupInfo[] backupTagGroupInfo = backupItem.getTagGroupInfos(SLIM_CONFIG.TagGroupType.TEXTTOSPEECH);
									if (mainTagGroupInfo == null && backupTagGroupInfo == null) {
										continue;
									}
									if (mainTagGroupInfo == null || backupTagGroupInfo == null) {
										retList.add(true);
										return;
									}
									if (mainTagGroupInfo.length != backupTagGroupInfo.length) {
										retList.add(true);
										return;
									}
									for (MGOnlineContentsListItem.TagGroupInfo tagGroupInfo : mainTagGroupInfo) {
										if (!backupItem.hasTagGroupInfoTagName(SLIM_CONFIG.TagGroupType.TEXTTOSPEECH, tagGroupInfo.mTagItem)) {
											retList.add(true);
											return;
										}
									}
								}
								retList.add(false);
							}
						});
					} finally {
						mOnlineContentsItemCacheReadLock.unlock();
					}
					return (retList.size() > 0 && retList.get(0));
				}
			});
			return true;
		}
	};

	/**
	 * Receives billing results from the billing manager after setManager registers it. A result
	 * with purchase entries is handled once per entry. A result without entries is attributed to
	 * the single pending purchase when possible, or ends a restore transaction for reasons 6 and
	 * 107.
	 */
	private final Observer mObserver = new Observer() {
		@Override
		public void update(Observable observable, final Object data) {

			BillingPurchaseResult result = (BillingPurchaseResult) data;
			Log.i("PUBLIS", "## MGPurchaseContentsManager mObserver");
			if (result.mPurchasedData == null || result.mPurchasedData.size() == 0) {
				// Reasons other than 6 and 107 without entries are handled only when exactly one
				// purchase is pending, since that is the only cid the result can belong to.
				if (result.mReason != 6 && result.mReason != 107) {
					Log.i("PUBLIS", "## MGPurchaseContentsManager mObserver :: result.mPurchasedData == null or empty size=" + mBuyContentsInfoList.size());
					if (isLastResponse()) {
						Log.i("PUBLIS", "## MGPurchaseContentsManager mObserver :: size == 1");
						BILLING_RESULT checkedResult = checkBillingResult(result, null);
						checkBillingResultAndDoCheckOrder(checkedResult, result, mBuyContentsInfoList.keySet().iterator().next());
					}
					return;
				}
				finishRestoreTransaction(result.mReason);
				if (result.mReason == 107) {
					String message = getBillingErrorMsg(result);
					requestShowBillingMessage(message, MGPurchaseContentsManager.IN_APP_BILLING_RESPONSE_ERROR, null, null);
				}
				return;
			}
			Log.i("PUBLIS", "## MGPurchaseContentsManager mObserver result.mPurchasedData.size=" + result.mPurchasedData.size());

			// Null entries are logged and skipped; each other entry is mapped with its purchase
			// state and applied to its own content id.
			for (int i = 0; i < result.mPurchasedData.size(); i++) {
				PurchasedData purchased_data = result.mPurchasedData.get(i);
				if (purchased_data == null) {
					Log.e("PUBLIS", "## MGPurchaseContentsManager mObserver received purchased_data == null cnt=" + i);
					continue;
				}
				BILLING_RESULT checkedResult = checkBillingResult(result, PurchaseState.valueOf(purchased_data.mState));
				checkBillingResultAndDoCheckOrder(checkedResult, result, purchased_data.mContentId);
			}
			// Reasons 6 and 107 also close every open restore transaction after the entries are
			// applied.
			if (result.mReason == 6 || result.mReason == 107) {
				finishRestoreTransaction(result.mReason);
			}
		}

		private boolean isLastResponse() {
			return mBuyContentsInfoList.size() == 1;
		}

		// Ends each open restore transaction: every flagged item gets its flag cleared and its
		// status reverted, its pending listener hears IN_APP_BILLING_RESPONSE_CANCEL (or
		// IN_APP_BILLING_RESPONSE_ERROR for reason 107), and its pending purchase is dropped.
		// Items with no pending purchase are only reverted.
		private void finishRestoreTransaction(final int reason) {
			Log.i("PUBLIS", "### finishRestoreTransaction reason=" + reason);
			ContentsListOperationRunner runner = new ContentsListOperationRunner() {
				@Override
				public int run(List<MGOnlineContentsListItem> list) {
					for (MGOnlineContentsListItem item : list) {
						if (!item.isBillingDoingRestoreTransaction()) {
							continue;
						}
						item.setBillingDoingRestoreTransaction(false);
						item.changeContentsStatusToOriginalStatus();
						
						BuyContentsInfo info = getBuyContentsInfo(item.mContentID);
						if (info == null) {
							continue;
						}
						if (info.mListener != null) {
							int response = IN_APP_BILLING_RESPONSE_CANCEL;
							if (reason == 107) {
								response = IN_APP_BILLING_RESPONSE_ERROR;
							}
							Log.i("PUBLIS", "### finishRestoreTransaction call listener cid=" + item.mContentID + ", listener=" + info.mListener);
							info.mListener.OnConnectionNotify(0, response, item.mContentID);
						}
						deleteBuyContentsInfo(item.mContentID);
					}
					
					return 0;
				}
			};
			doWriteItemOperationFromOnlineContentsList(runner);
		}

		// Applies one mapped billing result to one content item: it updates the purchase state and
		// status, starts the order check or a new billing attempt, handles a refund, or reports
		// failure to the caller's listener. Items already answered are skipped unless the result
		// is a refund.
		private void checkBillingResultAndDoCheckOrder(BILLING_RESULT checkedResult,
				final BillingPurchaseResult result,
				String contentsId) {
			Log.i("PUBLIS", "## MGPurchaseContentsManager checkBillingResultAndDoCheckOrder");
			// A missing cid is filled from the single pending purchase; restore results are left
			// unfilled, and with two or more pending purchases the result is dropped.
			if (contentsId == null) {
				if (checkedResult == BILLING_RESULT.RESULT_OK_RESTORE_TRANSACTION
						|| checkedResult == BILLING_RESULT.RESULT_NG_RESTORE_TRANSACTION) {
					// リストア系の結果では contentsId を補完しない
				} else {
					Log.i("PUBLIS", "## MGPurchaseContentsManager checkBillingResultAndDoCheckOrder contentsId == null");
					if (!isLastResponse()) {
						Log.e("PUBLIS", "## checkBillingResultAndDoCheckOrder size != 1 size=" + mBuyContentsInfoList.size());
						return;
					}
					contentsId = mBuyContentsInfoList.keySet().iterator().next();
				}
			}

			Log.i("PUBLIS", "## MGPurchaseContentsManager checkBillingResultAndDoCheckOrder cid=" + contentsId);
			MGOnlineContentsListItem item = getContentsListItemByContentID(contentsId);
			if (item == null || (item.isBillingAlreadyReplyed() && checkedResult != BILLING_RESULT.RESULT_REFUNDED)) {
				Log.e("PUBLIS", "## MGPurchaseContentsManager checkBillingResultAndDoCheckOrder item == null or isBillingAlreadyReplyed == true"
						+ ", cid=" + (item != null ? item.mContentID : null));
				return;
			}
			// The listener is read before the pending entry may be deleted below, so every branch
			// can still notify the caller.
			BuyContentsInfo info = getBuyContentsInfo(item.mContentID);
			ConnectionNotifyListener listener = null;
			if (info != null) {
				listener = info.mListener;
			}
			// 再課金中・返金・無視の場合は購入情報を残す
			if (checkedResult != BILLING_RESULT.RESULT_DO_RESTORE_TRANSACTION
					&& checkedResult != BILLING_RESULT.RESULT_REFUNDED
					&& checkedResult != BILLING_RESULT.RESULT_IGONORE) {
				deleteBuyContentsInfo(item.mContentID);
			}

			switch (checkedResult) {
			case RESULT_OK_RESTORE_TRANSACTION:
				Log.i("PUBLIS", "## MGPurchaseContentsManager checkBillingResultAndDoCheckOrder RESULT_OK_RESTORE_TRANSACTION cid=" + contentsId);
				if (!item.isPurchased()) {
					// A restore confirms a purchase the cache did not know about: it is recorded
					// with the item's existing purchase date, and the caller hears the cancel
					// code, not a success code.
					setContentPurchasedInfo(item.mContentID, item.getPurchasedDate());
					item.setCurrentStatus(ContentsStatus.PURCHASED_AND_NODOWNLOADED);
				}
				postProcessCheckResult(IN_APP_BILLING_RESPONSE_CANCEL, item, listener);
				break;
			case RESULT_DO_RESTORE_TRANSACTION:
				Log.i("PUBLIS", "## MGPurchaseContentsManager checkBillingResultAndDoCheckOrder RESULT_DO_RESTORE_TRANSACTION cid=" + contentsId);
				// The flag stays set until finishRestoreTransaction or postProcessCheckResult
				// clears it; the pending entry was kept above so the retried billing can find its
				// listener.
				item.setBillingDoingRestoreTransaction(true);
				requestRestartBilling(item);
				break;
			case RESULT_OK:
				Log.i("PUBLIS", "## MGPurchaseContentsManager checkBillingResultAndDoCheckOrder RESULT_OK cid=" + contentsId);
				// With a pending purchase, the item is marked as answered and the order check
				// starts using the caller's progressive and retry settings. Without one, the
				// purchase is only recorded with the current time.
				if (info != null) {
					item.setBillingAlreadyReplyed(true);
					Log.i("PUBLIS", "## MGPurchaseContentsManager checkBillingResultAndDoCheckOrder requestCheckOrder cid=" + contentsId);
					mDownloadManager.requestCheckOrder(item.mContentID, false, listener, info.mIsProgressive,
							info.mUseRetry, true, false, null);
				} else {
					if (!item.isPurchased()) {
						Date date = new Date();
						setContentPurchasedInfo(item.mContentID, date);
						item.setCurrentStatus(ContentsStatus.PURCHASED_AND_NODOWNLOADED);
					}
				}
				break;
			case RESULT_REFUNDED:
				Log.i("PUBLIS", "## MGPurchaseContentsManager checkBillingResultAndDoCheckOrder RESULT_REFUNDED cid=" + contentsId);
				if (item.isPurchased()) {
					Log.i("PUBLIS", "## MGPurchaseContentsManager checkBillingResultAndDoCheckOrder do refund action cid=" + contentsId);
					// When the item's download status matches the set given by 67, the download is
					// cancelled first and the refund runs after the cancel completes; otherwise
					// the refund runs at once.
					if (item.checkDownloadStatusMultipleOR(67)) {
						cancelDownloadingAndRefundContents(item, listener);
					} else {
						doRefundContents(item, listener);
					}
				} else {
					Log.i("PUBLIS", "## MGPurchaseContentsManager checkBillingResultAndDoCheckOrder not do refund action cid=" + contentsId);
					item.changeContentsStatusToOriginalStatus();
				}
				break;
			case RESULT_NG_WITH_MESSAGE:
				// Only reason 107 with a non-1000 result yields a message. Without one, control
				// falls through to the generic error handling below.
				String message = getBillingErrorMsg(result);
				if (message != null) {
					item.changeContentsStatusToOriginalStatus();
					requestShowBillingMessage(message, IN_APP_BILLING_RESPONSE_ERROR, item, listener);
					break;
				}
				// メッセージが無い場合はエラーとして扱う
			case RESULT_CANCEL:
			case RESULT_NG:
				int response = IN_APP_BILLING_RESPONSE_ERROR;
				if (checkedResult == BILLING_RESULT.RESULT_CANCEL) {
					response = IN_APP_BILLING_RESPONSE_CANCEL;
				}
				item.changeContentsStatusToOriginalStatus();
				postProcessCheckResult(response, item, listener);
				break;
			// RESULT_IGONORE lands here and only logs; its pending entry was kept above.
			default:
				Log.e("PUBLIS", "## MGPurchaseContentsManager checkBillingResultAndDoCheckOrder default checkedResult=" + checkedResult);
				break;
			}
		}

		// Yields a message only when the result code is not 1000 and the reason is 107; every
		// other combination returns null.
		private String getBillingErrorMsg(BillingPurchaseResult result) {
			String message = null;
			if (result.mResult != 1000) {
				switch (result.mReason) {
				case 107:
					message = mContext.getString(R.string.billing_failed_restore_transaction);
					break;
				default:
					break;
				}
			}
			return message;
		}
	};

	/**
	 * Intercepts the order-check replies for purchases started by startBuyAndDownloadContent.
	 * Response 5 opens the purchase page and is not forwarded. Response -11 keeps the pending
	 * entry when the caller asked for retries. Every other type-0 response drops it. Everything
	 * except response 5 is then forwarded to the caller's listener.
	 */
	private final ConnectionNotifyListener mConnectionNotifyListener = new ConnectionNotifyListener() {
		@Override
		public boolean OnConnectionNotify(int com_type, int response, String contentsId) {
			Log.d("PUBLIS", "#### MGPurchaseContentsManager#OnConnectionNotify com_type=" + com_type
					+ ", response=" + response + ", CID=" + contentsId);
			BuyContentsInfo info = getBuyContentsInfo(contentsId);
			if (com_type == 0) {
				switch (response) {
				case 5:
					startBuyContent(contentsId);
					return true;
				case -11:
					if (info != null && info.mUseRetry) {
						break;
					}
					// リトライしない場合は購入情報を削除する
				default:
					deleteBuyContentsInfo(contentsId);
					break;
				}
			}
			if (info != null && info.mListener != null) {
				return info.mListener.OnConnectionNotify(com_type, response, contentsId);
			}
			return false;
		}

		// Records the item as the current order, which makes isOrderProcess true and blocks list
		// updates until clearOrderContentID. It then opens the purchase URL, built from the device
		// id, content id and the fixed AID and AVER values, through an ACTION_VIEW intent. The
		// pending entry is removed first because this reply ends the check-order stage.
		private void startBuyContent(String contentsId) {
			Log.d("PUBLIS", "#### MGPurchaseContentsManager#startBuyContent cid=" + contentsId);
			MGOnlineContentsListItem item = getContentsListItemByContentID(contentsId);
			if (item == null) {
				return;
			}
			deleteBuyContentsInfo(contentsId);
			mOrderContentID = item.mContentID;
			StringBuilder url_buf = new StringBuilder(MGCM_DELIVERURL_BUYCONTENT);
			url_buf.append("?DID=");
			url_buf.append(mDeviceId);
			url_buf.append("&CID=");
			url_buf.append(item.mContentID);
			url_buf.append("&AID=");
			url_buf.append("TSBA01A");
			url_buf.append("&AVER=");
			url_buf.append("1.3.5");
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url_buf.toString()));
			mContext.startActivity(intent);
		}
	};

	/**
	 * Action that cancelDownloadingAndDoAction runs once the current download has stopped.
	 */
	private static enum ACTION_TYPE {
		SWITCH_ACTION_FROM_LOOKINSIDE_DOWNLOADING, DELETE_CONTENTS, REFUND
	}

	/**
	 * NONE is the normal path; PRE is the quick check done while an item waits; FULL is the
	 * deferred complete check run by doContentCheckDelayEvaluationFull.
	 */
	private static enum DelayEvaluationMode {
		NONE, DELAY_EVALUATION_PRE, DELAY_EVALUATION_FULL
	}

	public MGPurchaseContentsManager(Context c, String DeviceId) {
		super(c, DeviceId);
	}

	/**
	 * Stores the collaborators, passes the shared ones to the base class and subscribes mObserver
	 * to billing results; every other method relies on these fields being set.
	 */
	public void setManager(MGDatabaseManager databaseManager, MGFileManager fileManager,
			MGDownloadManager downloadManager, MGTaskManager taskManager,
			MGAccountManager accountManager, BillingManager billingManager,
			SyncManager syncManager, final NetworkConnection networkConnection) {
		super.setManager(databaseManager, fileManager, taskManager);
		mDatabaseManager = databaseManager;
		mFileManager = fileManager;
		mDownloadManager = downloadManager;
		mTaskManager = taskManager;
		mAccountManager = accountManager;
		mBillingManager = billingManager;
		mBillingManager.addObserver(mObserver);
		mSyncManager = syncManager;
		mNetworkConnection = networkConnection;
	}

	/**
	 * True only for a progressive request whose look-inside portion is not downloaded, whose
	 * download-list row exists and is flagged look-inside, and which is not already queued.
	 */
	public boolean checkNeedCheckContentsWithLookInside(MGOnlineContentsListItem item,
			boolean isProgressive) {
		if (item.isLookInsideDownloaded() ||
				mDatabaseManager.getDownloadListOne(item.mContentID) == null ||
				!mDatabaseManager.getDownloadListOne(item.mContentID).mLookInside ||
				!isProgressive ||
				mDownloadManager.isDownloadQueuing(item.mContentID)) {
			return false;
		}
		return true;
	}

	/**
	 * A content check is needed only when the item has no downloaded content, no download-list row
	 * and no queued download, the request is progressive, and the item is in delayed-evaluation
	 * mode.
	 */
	public boolean checkNeedCheckContent(MGOnlineContentsListItem item, boolean isProgressive) {
		return checkNeedCheckContentForContentCheckDelayEvaluationMode(item, isProgressive) &&
				isContentCheckDelayEvaluationMode(item);
	}

	private boolean checkNeedCheckContentForContentCheckDelayEvaluationMode(MGOnlineContentsListItem item, boolean isProgressive) {
		if (item.isContentsDownloaded() ||
				mDatabaseManager.getDownloadListOne(item.mContentID) != null ||
				!isProgressive ||
				mDownloadManager.isDownloadQueuing(item.mContentID)) {
			return false;
		}
		return true;
	}

	/**
	 * Unknown licenses and items fail. Items in delayed-evaluation mode get the quick pre check;
	 * all others get the full check.
	 */
	public boolean checkContent(MGLicense license, ContentsInfo info, MGFileManager fileManager) {
		if (license == null) {
			return false;
		}
		MGOnlineContentsListItem item = getContentsListItemByContentID(license.content_id);
		if (item == null) {
			return false;
		}
		if (isContentCheckDelayEvaluationMode(item)) {
			return checkContentPre(license, info, fileManager);
		} else {
			return checkContentFull(license, info, fileManager);
		}
	}
	
	/**
	 * For progressive, non-look-inside requests, moves an item to DOWNLOAD_NOTIFY_WAITING (the
	 * state isContentCheckDelayEvaluationMode requires) when it is purchased-not-downloaded, not
	 * purchased, waiting, or downloaded. Downloaded magazines are excluded by the outer test.
	 */
	public boolean checkAndSetupStartContentCheckDelayEvaluationMode(MGOnlineContentsListItem item, boolean isProgressive, 
			boolean isLookInside) {		
		if (isProgressive && !isLookInside && item.checkContentStatus(new ContentsStatusCheckable() {
			@Override
			public boolean checkStatus(MGOnlineContentsListItem item) {
				boolean bRet = false;
				if (!item.isContentsDownloaded() || item.getMagazine() == null || !item.isMagazine()) {
					if (item.isPurchasedNoDownloaded()) {
						bRet = true;
					} else if (item.isNoPurchasedNoDownloaded()) {
						bRet = true;
					} else if (item.isContentsDownloadWaiting()) {
						bRet = true;
					} else if (item.isContentsDownloaded()){
						bRet = true;
					}
				}
				return bRet;
			}		
		})) {
			item.setCurrentStatus(ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
			return true;
		}
		return false;
	}

	/**
	 * Queues the full check once per content id: a second request while one is pending returns
	 * false. The parameters are stored for the later pass, and the cid goes to the
	 * delayed-evaluation intent service.
	 */
	public boolean finishContentCheckDelayEvaluationPre(Context c, MGOnlineContentsListItem item,
			boolean showDlg, ConnectionNotifyListener listener,
			boolean isProgressive, boolean useRetry, boolean needToCancel, boolean isInterrupt, boolean needUpdate, boolean selectContentsResult) {
		if (!isContentCheckDelayEvaluationMode(item)) {
			Log.d("PUBLIS", LOGTAG + "finishContentCheckDelayEvaluationPre() dose not delay mode cid=" + item.mContentID);
			return false;
		}
		synchronized(mContentCheckDelayEvaluationFullList) {
			if (mContentCheckDelayEvaluationFullList.containsKey(item.mContentID)) {
				Log.d("PUBLIS", LOGTAG + "finishContentCheckDelayEvaluationPre() already request full cid=" + item.mContentID);
				return false;
			}
			mContentCheckDelayEvaluationFullList.put(item.mContentID, item.mContentID);
			// selectContentsResult is stored as delayStart, so a true value makes the full pass
			// sleep DELAY_EVALUATION_FULL_START_DELAY first.
			mContentCheckDelayEvaluationFullDataSetList.put(
					item.mContentID, 
					new ContentCheckDelayEvaluationPreData(showDlg, listener, isProgressive, useRetry, needToCancel, isInterrupt, needUpdate, selectContentsResult));
		}
		final Intent intent = new Intent();
		intent.setClass(c, MGContentsManagerDoCheckContentDelayEvaluationFullIntentService.class);
		intent.putExtra("CID", item.mContentID);
		c.startService(intent);
		Log.d("PUBLIS", LOGTAG + "finishContentCheckDelayEvaluationPre() request full cid=" + item.mContentID);
		return true;
	}

	/**
	 * Runs the deferred full check on the calling thread, which may sleep for five seconds, so it
	 * must not be the UI thread. The finally block removes the cid from both maps whatever
	 * happens, so the item can be queued again.
	 */
	void doContentCheckDelayEvaluationFull(String cid) {
		Log.d("PUBLIS", LOGTAG + "doContentCheckDelayEvaluationFull() start selectContents() cid=" + cid);
		ContentCheckDelayEvaluationPreData data = null;

		synchronized(mContentCheckDelayEvaluationFullList) {
			data = mContentCheckDelayEvaluationFullDataSetList.get(cid);
		}

		try {
			MGOnlineContentsListItem item = getContentsListItemByContentID(cid);
			if(item ==  null){
				Log.e("PUBLIS", LOGTAG + "doContentCheckDelayEvaluationFull() item==null cid=" + cid);
				return;
			}
			// Null data means cancelContentCheckDelayEvaluation ran after the request was queued;
			// the item is moved to a download-error state.
			if (data == null) {
				item.changeStatus(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_ERROR);
				Log.d("PUBLIS", LOGTAG + "doContentCheckDelayEvaluationFull() canceled data==null cid=" + cid);
				return;
			}

			if (data.delayStart) {
				try {
					Log.d("PUBLIS", LOGTAG + "doContentCheckDelayEvaluationFull() delay cid=" + cid);
					Thread.sleep(MGPurchaseContentsManager.DELAY_EVALUATION_FULL_START_DELAY);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			MGLicense license = null;
			// When the item still needs checking, any existing license is removed and the full
			// check runs with a null license. selectContent then loads a fresh license itself
			// because the value passed stays null.
			if (checkNeedCheckContentForContentCheckDelayEvaluationMode(item, data.isProgressive)) {
				license = loadLicense(item.mContentID, LoadLicenseSortMode.SORT_FULL);

				if (license != null) {
					removeLicense(item.mContentID);
					license = null;
				}
				ContentsInfo info = mDatabaseManager.getDownloadListOne(cid);
				if (info == null) {
					ArrayList<ContentsInfo> infos = loadContentsInfo(item.mContentID);
					if (infos == null || infos.isEmpty()) {
					} else {
						info = infos.get(0);
					}
				}
				checkContentFull(license, info, mFileManager);
			}
			boolean ret = selectContent(item, false, data.showDlg, data.listener, data.isProgressive,
					data.useRetry, data.needToCancel,
					license, data.isInterrupt, DelayEvaluationMode.DELAY_EVALUATION_FULL, data.needUpdate, null);

			if (ret) {
				item.changeStatus(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOADED);
			}
		} finally {
			synchronized(mContentCheckDelayEvaluationFullList) {
			mContentCheckDelayEvaluationFullDataSetList.remove(cid);
			mContentCheckDelayEvaluationFullList.remove(cid);
			}
			Log.d("PUBLIS", LOGTAG + "doContentCheckDelayEvaluationFull() end selectContents()");
		}
	}

	/**
	 * Clears only the stored parameters; the cid set empties as each running or queued full pass
	 * reaches its finally block.
	 */
	protected void cancelContentCheckDelayEvaluation() {
		synchronized(mContentCheckDelayEvaluationFullList) {
			mContentCheckDelayEvaluationFullDataSetList.clear();
		}
	}
	
	/**
	 * Resets state before a new order check or download. With a license, the info JSON files are
	 * put at the front of the broken list so they are fetched again. Without one, a stale
	 * download-list row is deleted. When the item's status matches the set given by 24, the
	 * look-inside store count is optimized. The log shows the caller from the stack.
	 */
	private void prepareCheckOrderAndDownloadContent(MGOnlineContentsListItem item, MGLicense license) {
		Log.d("PUBLIS", LOGTAG + "prepareCheckOrderAndDownloadContent() "
				+ "license=" + license + "call from=" + Thread.currentThread().getStackTrace()[3]);
		if (license != null) {
			addInfoJsonToBrokenList(license);
		}
		if (mDatabaseManager.getDownloadListOne(item.mContentID) != null && license == null) {
			mDatabaseManager.deleteDownloadListItemSafe(item.mContentID);
		}
		if (item.checkDownloadStatusMultipleOR(24)) {
			optimizeLookInsideContentStoreCount(true);
		}
	}
	
	/**
	 * Public entry point: the evaluation mode is PRE when the item is in delayed-evaluation mode
	 * and NONE otherwise.
	 */
	public boolean selectContent(MGOnlineContentsListItem item,
			boolean isBookShelf, boolean showDlg, ConnectionNotifyListener listener,
			boolean isProgressive, boolean useRetry, boolean needToCancel,
			MGLicense in_license, boolean isInterrupt, boolean needUpdate, String isMagazine) {
		return selectContent(item, isBookShelf, showDlg, listener, isProgressive, useRetry,
				needToCancel, in_license, isInterrupt, isContentCheckDelayEvaluationMode(item) ? DelayEvaluationMode.DELAY_EVALUATION_PRE : DelayEvaluationMode.NONE,
						needUpdate, isMagazine);
	}
	
	/**
	 * Decides what opening an item needs. With no license or an unusable one it starts an order
	 * check or a download and returns false. It returns true only when the content is verified and
	 * ready, for a daily content whose refresh is started in the background, or, without a
	 * license, for a magazine already in PURCHASED_AND_DOWNLOADED.
	 */
	private boolean selectContent(final MGOnlineContentsListItem item,
			boolean isBookShelf, boolean showDlg, ConnectionNotifyListener listener,
			boolean isProgressive, boolean useRetry, boolean needToCancel,
			MGLicense in_license, boolean isInterrupt, DelayEvaluationMode evaluationMode, boolean needUpdate, String isMagazine) {
		// Once the full check is requested, a PRE pass does nothing so the two do not both start
		// downloads.
		synchronized(mContentCheckDelayEvaluationFullList) {
			if (DelayEvaluationMode.DELAY_EVALUATION_PRE == evaluationMode && mContentCheckDelayEvaluationFullList.containsKey(item.mContentID)) {
				// Full の評価が要求済みの場合は Pre では何もしない
				return false;
			}
		}
		
		if (needToCancel) {
			if (item.isLookInsideDownloading()) {
				cancelLookinsideDownloadingAndSwitchAction(item, showDlg, listener, isProgressive, useRetry, false);
				return false;
			}
		}
		boolean ret;
		ContentsInfo info = mDatabaseManager.getDownloadListOne(item.mContentID);
		MGLicense license;
		if (in_license != null) {
			license = in_license;
		} else {
			// Minimal file sorting is used unless the item's status matches the set given by 280.
			boolean minimalFileSorting = !item.checkDownloadStatusMultipleOR(280);
			license = loadLicense(item.mContentID, minimalFileSorting ? LoadLicenseSortMode.SORT_MINIMAL : LoadLicenseSortMode.SORT_FULL);
		}
		// No license: unless this comes from the bookshelf or a request is already queued, an
		// order check starts. keepContent is true when the existing row is not look-inside or has
		// the same content version; then the downloaded files are kept and that version is passed
		// on.
		if (license == null) {
			if (!isBookShelf && !mDownloadManager.containDlReqInfoList(item.mContentID)) {
				if (item.isProgressiveDownloading()) {
					item.setCurrentStatus(ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
				}
				prepareCheckOrderAndDownloadContent(item, null);
				boolean keepContent = info != null && (!info.mLookInside || info.mContentVer
						.equals(item.getContentVer()));
				mDownloadManager.requestCheckOrder(item.mContentID, showDlg, listener,
						isProgressive, useRetry, false, isInterrupt, keepContent, keepContent ? info.mContentVer : null, isMagazine);
			}
 			ret = ((item.getMagazine() != null && item.isMagazine())&&(item.getCurrentStatus() == ContentsStatus.PURCHASED_AND_DOWNLOADED) ? true : false);
		} else {
			// A queued download whose status matches the set given by 27 is re-submitted with a
			// cleared broken list so its place in the queue changes; nothing else happens on this
			// call.
			if (mDownloadManager.isDownloadQueuing(item.mContentID)
					&& item.checkDownloadStatusMultipleOR(27)) {
				license.brokenFileList.clear();
				mDownloadManager.requestDownloadContent(
						license, 2, false,
						listener, isProgressive, useRetry, true);
				Log.i("PUBLIS", "MGPurchaseContentManager#selectContent() order change" + " cid=" + item.mContentID);
				return false;
			} else if (mDownloadManager.containDlReqInfoList(item.mContentID)) {
				Log.i("PUBLIS", LOGTAG + "selectContent() already contain DlReqInfoList"
						+ " cid=" + item.mContentID);
				return false;				
			}
			// In either delayed mode a missing download-list row is recovered from the first
			// stored contents info, if any.
			if (info == null && (DelayEvaluationMode.DELAY_EVALUATION_PRE == evaluationMode
					|| DelayEvaluationMode.DELAY_EVALUATION_FULL == evaluationMode)) {
				ArrayList<ContentsInfo> infos = loadContentsInfo(item.mContentID);
				if (infos == null || infos.isEmpty()) {
				} else {
					info = infos.get(0);
				}
			}
			if (info == null) {
				prepareCheckOrderAndDownloadContent(item, null);
				mDownloadManager.requestCheckOrder(item.mContentID, showDlg, listener,
						isProgressive, useRetry, false, isInterrupt, isMagazine);
				ret = false;

			} else if(info.mLookInside && item.checkContentStatus(
					new ContentsStatusCheckable(){
						@Override
						public boolean checkStatus(MGOnlineContentsListItem item) {
							if(item.getCurrentStatus() == ContentsStatus.LOOKINSIDE_DOWNLOADING ||
									item.getCurrentStatus() == ContentsStatus.LOOKINSIDE_DOWNLOADED ||
									item.getCurrentStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING ){	
								return false;
							} else {
								return true;
							}							
						} 
					})
				) {
				prepareCheckOrderAndDownloadContent(item, null);
				mDownloadManager.requestCheckOrder(item.mContentID, showDlg, listener, isProgressive, useRetry, false, isInterrupt, isMagazine);
				ret = false;

			} else if (!isBookShelf && needUpdate && checkContentUpdate(license.getContentVersion(), item.getContentVer())) {
				prepareCheckOrderAndDownloadContent(item, null);
				mDownloadManager.requestCheckOrder(item.mContentID, showDlg, listener, isProgressive, useRetry, false, isInterrupt, isMagazine);
				ret = false;

			} else {
				// A caller-supplied license is trusted by its broken-file list; otherwise the
				// progressive PRE pass uses the quick check, other progressive requests the full
				// check, and non-progressive content the archive check.
				boolean verify;
				if (in_license != null) {
					// 渡されたライセンスは破損ファイル一覧で判定する
					verify = license.brokenFileList.size() == 0;
				} else if (isProgressive && DelayEvaluationMode.DELAY_EVALUATION_PRE == evaluationMode) {
					verify = verifyContentPre(license, info, mFileManager, false);
				} else if (isProgressive) {
					verify = verifyContent(license, info, mFileManager, false); 
				} else {
					verify = verifyJar(license);
				}
				
				// A failed quick check in PRE mode only returns false; repair is left to the full
				// pass.
				if (!verify && DelayEvaluationMode.DELAY_EVALUATION_PRE == evaluationMode) {
					ret = false;
				} else if (!verify) {
					if (!isBookShelf) {
						// A count of -1 is treated as zero downloaded files. When enough files
						// exist to switch to progressive reading, the item shows a
						// progressive-downloading status; otherwise it waits for a download
						// notice.
						int target_downloded_num = getTargetDownloadedNum(license);
						if (target_downloded_num == -1) {
							target_downloded_num = 0;
						}
						if (isReadyToChangeProgressiveDownloading(target_downloded_num)) {
							if (item.isLookInsideDownloaded()) {
								item.setCurrentStatus(ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING);
							} else {
								if (!item.isProgressiveDownloading()) {
									item.setCurrentStatus(ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING);
								}
							}
						} else {
							if (item.isLookInsideDownloaded()) {
								item.setCurrentStatus(ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING);
							} else if (item.isProgressiveDownloading()) {
								item.setCurrentStatus(ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
							}
						}
						prepareCheckOrderAndDownloadContent(item, license);
						mDownloadManager.requestDownloadContent(
								license, 2, false,
								listener, isProgressive, useRetry, isInterrupt);
					}
					ret = false;
				} else {
					// Verified daily content is opened at once while a background refresh runs.
					// The refresh listener shows a failure dialog for any response other than 0, 3
					// and -7.
					if (info != null && info.mUseDailyContent) {
						prepareCheckOrderAndDownloadContent(item, license);
						mDownloadManager.requestDownloadContent(
								license, 4, true,
								new ConnectionNotifyListener() {
									@Override
									public boolean OnConnectionNotify(int com_type, int response,
											String contentsID) {
										if (response != 0 &&
												3 != response &&
												-7 != response) {
											MGDialogManager.showSingleBtnAlertDlg(
													mContext,
													mContext.getString(
															R.string.MGV_DLG_MSG_DOWNLOADFAILED_DAILYCONTENT),
													mContext.getString(
															R.string.MGV_DLG_LABEL_OK), null);
										}
										return true;
									}},
								isProgressive, useRetry, isInterrupt
								);
						ret = true;
					} else {						
						// Opening the full content clears the row's look-inside flag and page
						// permission range (both -1); look-inside states keep them.
						switch (item.getCurrentStatus()){
							case LOOKINSIDE_DOWNLOAD_QUEUING:
							case LOOKINSIDE_DOWNLOADED:
							case LOOKINSIDE_DOWNLOADING:
							case LOOKINSIDE_PROGRESSIVE_DOWNLOADING:
								break;
							default:
								// 試し読み以外ではダウンロード情報の試し読み設定を解除する
								info = mDatabaseManager.getDownloadListOne(item.mContentID);
								if (info != null) {
									info.mLookInside = false;
									info.mPermissionHeadPage = -1;
									info.mPermissionTailPage = -1;
									mDatabaseManager.updateDownloadContents(info);
								}	
								break;
						}
						
						ret = true;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Puts each info JSON file of the license at the head of the broken list, in reverse file
	 * order. For files [a, info1, info2] and an empty broken list the result is [info2, info1].
	 * Scanning stops at the first info file already listed.
	 */
	private void addInfoJsonToBrokenList(MGLicense license) {
		Log.d("PUBLIS", "addInfoJsonToBrokenList start"
				+ " cid=" + license.content_id);
		for (int i = 0; i < license.file_list.size(); i++) {
			MGDLFileItem target = license.file_list.get(i);
			StringBuilder fname = new StringBuilder(license.content_id);
			fname.append(File.separatorChar);
			fname.append(target.file_name);
			if (isInfoJson(target.file_name)) {
				boolean found = false;
				for (MGDLFileItem bi : license.brokenFileList) {
					if (bi.file_name.equals(target.file_name)) {
						found = true;
						break;
					}
				}
				if (!found) {
					// info は先頭に追加する
					license.brokenFileList.add(0, target);
				} else {
					break;
				}
			}
		}
	}


	/**
	 * True from startBuyContent until clearOrderContentID; while true, split list updates and
	 * checkConditionCanExecuteUpdateContentsList are refused.
	 */
	public boolean isOrderProcess() {
		return mOrderContentID != null;
	}

	public String getOrderContentID() {
		return mOrderContentID == null ? null : mOrderContentID;
	}

	public void clearOrderContentID() {
		mOrderContentID = null;
	}

	/**
	 * LOOKINSIDE_DOWNLOADED first moves to waiting and falls through to the normal purchase start.
	 * A running look-inside download is cancelled first and the purchase starts once the cancel
	 * completes.
	 */
	public void buyAndDownloadContent(Context c, MGOnlineContentsListItem item,
			ConnectionNotifyListener listener, boolean isProgressive, boolean useRetry, String isMagazine) {
		ContentsStatus status = item.getCurrentStatus();
		switch (status) {
		case LOOKINSIDE_DOWNLOADED:
			item.setCurrentStatus(ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
		default:
			startBuyAndDownloadContent(c, item, listener, isProgressive, useRetry, isMagazine);
			break;
		case LOOKINSIDE_DOWNLOADING:
		case LOOKINSIDE_PROGRESSIVE_DOWNLOADING:
			cancelDownloadingAndDoAction(ACTION_TYPE.SWITCH_ACTION_FROM_LOOKINSIDE_DOWNLOADING,
					c, item, false, listener, isProgressive, useRetry, true);
			break;
		}
	}


	private void startBuyAndDownloadContent(Context c, final MGOnlineContentsListItem item,
			ConnectionNotifyListener listener, boolean isProgressive, boolean useRetry, String isMagazine) {
		// The first registration for a cid wins. The order check reports to
		// mConnectionNotifyListener, which opens the purchase page on response 5 and forwards
		// other replies to the stored listener.
		addBuyContentsInfo(item.mContentID, listener, isProgressive, useRetry);
		mDownloadManager.requestCheckOrder(item.mContentID, false, mConnectionNotifyListener, isProgressive, useRetry, true, false, isMagazine);
	}

	void longSelectContent(Context c, MGOnlineContentsListItem item, boolean isBookShelf) {
		return;
	}

	/**
	 * True while an executor exists and is mid-split or has a page counter other than the
	 * sentinel, or while the cache is recovering statuses.
	 */
	public boolean isContentsListUpdating() {
		mOnlineContentsItemCacheReadLock.lock();
		try {
			synchronized (mContentsUpdateLock) {
				if ((mUpdateContentsListExecutor != null &&
						(mUpdateContentsListExecutor.isSplitUpdating() || mUpdateContentsListExecutor.getContentsSplitUpdatingCnt() != INITIAL_VALUE_OF_CONTENTS_LIST_PAGE_COUNTER))
						|| mOnlineContentsItemCache.isRecoveryingContentsStatus()) {
					return true;
				}
			}
		} finally {
			mOnlineContentsItemCacheReadLock.unlock();
		}
		return false;
	}

	/**
	 * Split updates are refused while offline, authenticating, updating, ordering, downloading or
	 * running a user-depended sync, and while an executor still exists, so only one runs at a
	 * time.
	 */
	private boolean enableUpdateContentsListBySplitOrder() {
		boolean ret = true;
		if (MGConnectionManager.getOfflineStatus() ||
				mNetworkConnection.isDoAuth() ||
				isContentsListUpdating() || isOrderProcess() || mDownloadManager.isDownloading() ||
				mSyncManager.isSync(SyncType.CONTENTSLIST_USER_DEPEND) ||
				mUpdateContentsListExecutor != null) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Under the write lock it checks the preconditions, snapshots the statuses and closes the
	 * user-depended window. It then creates the executor and starts page 1; the fetch itself is
	 * asynchronous, so true only means the update started.
	 */
	boolean startUpdateContentsListBySplitOrder(GetConnectionReply reply) {
		mOnlineContentsItemCacheWriteLock.lock();
		try {
			synchronized(mContentsUpdateLock) {
				if (!enableUpdateContentsListBySplitOrder()) {
					Log.e("PUBLIS", LOGTAG + "startUpdateContentsListBySplitOrder() fail condition");
					return false;
				}
				saveCurrentContentsStatus();
				setCanGetUserDependedListOnListUpdating(false);
			}
		} finally {
			mOnlineContentsItemCacheWriteLock.unlock();
		}

		synchronized(mContentsUpdateLock) {
			mUpdateContentsListExecutor = new UpdateContentsListExecutor(null, reply, mContentsUpdateLock);
			mUpdateContentsListExecutor.setManager(this, mSyncManager, mDatabaseManager, mNetworkConnection);
			mUpdateContentsListExecutor.run();
		}
		return true;
	}

	/**
	 * Drops queued database requests and quits both loopers; the null fields make startUpdateDb
	 * return false and requestContentsListByCid answer -7 until start() runs again.
	 */
	private void finishHandler() {
		if (mUpdateDbSubHandler != null) {
			Log.d("PUBLIS", LOGTAG + "finishHandler finish mUpdateDbSubHandler");
			mUpdateDbSubHandler.killAll();
			mUpdateDbSubHandler.getLooper().quit();
			mUpdateDbSubHandler = null;
		}
		if (mListByCidSubHandler != null) {
			mListByCidSubHandler.getLooper().quit();
			mListByCidSubHandler = null;
		}
	}

	/**
	 * Queues every item whose cached cover file is missing or stale under the downloaded
	 * timestamps, then starts one background cover task. When needPreviewFiles is true, preview
	 * fetching starts after the covers finish. Nothing starts if a cover task already exists or if
	 * no item needs a cover.
	 */
	void startGetImageFiles(final boolean needPreviewFiles) {
		if (mGetCoverTask != null) {
			return;
		}
		ContentsListOperationRunner runner = new ContentsListOperationRunner() {
			@Override
			public int run(List<MGOnlineContentsListItem> list) {
				synchronized (mCoverRetreiveRegisterLock) {
					boolean registered = false;
					HashMap<String, Long> coverTimeStampList = CoverUtils.getDownloadedCoverTimeStampList(mDatabaseManager);
					for (MGOnlineContentsListItem item : list) {
						if (existFile(item.mContentID) && !CoverUtils.isNecessaryToUpdateCover(item.mContentID, coverTimeStampList)) {
							continue;
						}
						
						if (mCoverRetreiveRegister == null) {
							// Sized to the whole list as capacity.
							mCoverRetreiveRegister = new CoverRetreiveRegister(list.size());
						}
						addCoverRetriveItem(item);
						registered = true;
					}
					if (registered) {
						if (needPreviewFiles) {
							mCoverRetreiveRegister.setCoverLoadedListener(new coverLoadedListener() {

								@Override
								public void onCoverLoaded() {
									Log.d("PUBLIS", ">>Finish cover loading. start preview loading.");
									startGetPreviewFiles();
								}
							});
						}

						// Checked again under the register lock, because another caller may have
						// started the task since the entry check.
						if (mGetCoverTask == null) {
							startCoverBackgroundReceive();							
						}
					}
				}
				return 0;
			}
		};
		doReadItemOperationFromOnlineContentsList(runner);
	}

	/**
	 * Processes the queue head first at lowest priority until it is empty or cancelled. Items that
	 * are fresh, already loading or without a cover name are skipped. A download writes its
	 * timestamp only on response state 0, and the bitmap-changed notice fires either way.
	 * onPostExecute runs only if the task was not cancelled; it fires the preview chain and
	 * releases the register and the task field.
	 */
	private void startCoverBackgroundReceive() {
		Log.d("PUBLIS", ">> startCoverBackgroundReceive::start");
		mGetCoverTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
	            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	            final HashMap<String, Long> coverTimeStampList = CoverUtils.getDownloadedCoverTimeStampList(mDatabaseManager);
				while (!isCancelled() && !isEmptyCoverRetriveItem()) {
					MGOnlineContentsListItem param = getCoverRetriveItem();
					if ((existFile(param.mContentID) && !CoverUtils.isNecessaryToUpdateCover(param.mContentID, coverTimeStampList))
							|| param.isCoverLoading() || param.getCoverFileName() == null) {
						Log.d("PUBLIS", ">>Cover loader::skip connectLoadCoverImage cid=" + param.mContentID);
					} else {
						Log.d("PUBLIS", ">>Cover loader::start connectLoadCoverImage cid=" + param.mContentID);
						param.setCoverLoading(true);
						MGResponse response = MGConnectionManager.connectLoadCoverImage(param.getCoverFileName(), 
								param.mContentID, true, mFileManager);
						if (response != null && MGConnectionManager.getResponseStateByCode(response.code) == 0) {
							CoverUtils.writeCoverTimeStamp(param.mContentID, mDatabaseManager);
						}
						param.setCoverLoading(false);
						param.notifyCoverBitmapChanged();
						Log.d("PUBLIS", ">>Cover loader::end connectLoadCoverImage cid=" + param.mContentID);
					}
					removeCoverRetriveItem(param);
					try {
						Thread.sleep(IMAGE_RECEIVING_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				Log.d("PUBLIS", ">> startCoverBackgroundReceive::doInBackground end");
				clearCoverRetriveItem();						
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				synchronized (mCoverRetreiveRegisterLock) {
					if (mCoverRetreiveRegister.getCoverLoadedListener() != null) {
						mCoverRetreiveRegister.getCoverLoadedListener().onCoverLoaded();
					}
					mCoverRetreiveRegister = null;
					mGetCoverTask = null;
				}
			}
		};
		mGetCoverTask.execute();
	}

	interface coverLoadedListener{
		void onCoverLoaded();
	}
	
	/**
	 * Thread-safe queue of items awaiting a cover, plus the optional listener run when the cover
	 * task finishes.
	 */
	private static class CoverRetreiveRegister {
		private coverLoadedListener mCoverLoadedListener = null;
		private final ArrayList<MGOnlineContentsListItem> mCoverList; 

		public CoverRetreiveRegister(int item_num) {
			mCoverList = new ArrayList<MGOnlineContentsListItem>(item_num);
		}
		
		public synchronized void setCoverLoadedListener(coverLoadedListener listener) {
			mCoverLoadedListener = listener;
		}
		public synchronized void add(MGOnlineContentsListItem param) {
			mCoverList.add(param);
		}
		
		/**
		 * Returns the head item, or null when the queue is empty.
		 */
		public synchronized MGOnlineContentsListItem getParams() {
			return mCoverList.isEmpty() ? null : mCoverList.get(0);
		}

		public synchronized void remove(MGOnlineContentsListItem param) {
			mCoverList.remove(param);
		}
		
		public synchronized void allRemove() {
			mCoverList.clear();
		}
		
		public synchronized boolean isEmpty() {
			return mCoverList.isEmpty();
		}
		
		public synchronized coverLoadedListener getCoverLoadedListener() {
			return mCoverLoadedListener;
		}
	}

	private void addCoverRetriveItem(MGOnlineContentsListItem item) {
		synchronized (mCoverRetreiveRegisterLock) {
			mCoverRetreiveRegister.add(item);
		}
	}
	
	private boolean isEmptyCoverRetriveItem() {
		synchronized (mCoverRetreiveRegisterLock) {
			return mCoverRetreiveRegister.isEmpty();
		}
	}
	
	private MGOnlineContentsListItem getCoverRetriveItem() {
		synchronized (mCoverRetreiveRegisterLock) {
			return mCoverRetreiveRegister.getParams();
		}
	}
	
	private void removeCoverRetriveItem(MGOnlineContentsListItem item) {
		synchronized (mCoverRetreiveRegisterLock) {
			mCoverRetreiveRegister.remove(item);
		}
	}
	
	private void clearCoverRetriveItem() {
		synchronized (mCoverRetreiveRegisterLock) {
			mCoverRetreiveRegister.allRemove();
		}
	}
	
	/**
	 * A cover counts as present when a file named after the content id exists under the "tmp"
	 * directory.
	 */
	private boolean existFile(String fname) {
		char separatorChar = File.separatorChar;
		return MGFileManager.existFile("tmp" + separatorChar + fname);
	}

	/**
	 * Copies the list once under the read operation so that no cache lock is held during network
	 * work, then fetches previews one item at a time, checking for cancellation before each item.
	 */
	private void startGetPreviewFiles() {
		Log.d("PUBLIS", "MGPurchaseContentsManager::startGetPreviewFiles start");
		mGetPreviewTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
	            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	            final ArrayList<MGOnlineContentsListItem> ListItems = new ArrayList<MGOnlineContentsListItem>();
	            ContentsListOperationRunner runner = new ContentsListOperationRunner() {
					@Override
					public int run(List<MGOnlineContentsListItem> list) {
						ListItems.addAll(list);
						return 0;
					}
				};
				doReadItemOperationFromOnlineContentsList(runner);
				
				for (MGOnlineContentsListItem item : ListItems) {
					if (isCancelled()) {
						break;
					}
					receivePreviewImages(item);
					try {
						Thread.sleep(IMAGE_RECEIVING_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mGetPreviewTask = null;
			}		
		};
		mGetPreviewTask.execute();
	}

	/**
	 * Blocks until the renderer reports that all previews are loaded or the timeout passes; a
	 * timeout or interrupt simply moves on to the next item.
	 */
	private void receivePreviewImages(MGOnlineContentsListItem item){
		final CountDownLatch waitLatch = new CountDownLatch(1);
		
		Log.d("PUBLIS", LOGTAG + "receivePreviewImage() start item.mContentID=" + item.mContentID);
		PreviewRenderer renderer  = new PreviewRenderer(mContext, mFileManager, mTaskManager, this);
		renderer.setPreviewAllLoadedListener(new PreviewAllLoadedListener(){
			@Override
			public void onPreviewAllLoaded(int result, MGOnlineContentsListItem item) {
				Log.d("PUBLIS", "MGPurchaseContentsManager PreviewAllLoadedListener#onPreviewAllLoaded() receive");
				waitLatch.countDown();
			}
		});
		renderer.requestGetPreviewFromServer(item);
		try {
			waitLatch.await(PREVIEW_RENDER_REQUEST_TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d("PUBLIS", LOGTAG + "receivePreviewImage() end");
	}

	/**
	 * Moves every other downloading item to its notify-waiting counterpart, for both content and
	 * look-inside downloads. The named content is left alone; with a null id every item is
	 * considered.
	 */
	public void setStateDownloadWaiting(String contentId) {
		final String ContentId = contentId;
		ContentsListOperationRunner runner = new ContentsListOperationRunner() {
			@Override
			public int run(List<MGOnlineContentsListItem> list) {
				for (MGOnlineContentsListItem item : list) {
					if (item.mContentID != null && item.mContentID.equals(ContentId)) {
						continue;
					} else if (item.getCurrentStatus() == ContentsStatus.CONTENTS_DOWNLOADING) {
						item.setCurrentStatus(ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
						continue;
					} else if (item.getCurrentStatus() == ContentsStatus.LOOKINSIDE_DOWNLOADING) {
						item.setCurrentStatus(ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING);
						continue;
					}
				}
				return 0;
			}
		};
		doWriteItemOperationFromOnlineContentsList(runner);
	}

	/**
	 * The cancel flag is set before the request. Progress counters and status are reset only when
	 * the download manager reports the cancel took effect, and that result is returned.
	 */
	private boolean cancelDownloading(MGOnlineContentsListItem item) {
		Log.i("PUBLIS", "MGPurchaseContentsManager::cancelDownloading start"
				+ " cid=" + item.mContentID);
		item.setCancelAndDownloading(true);
		boolean ret = mDownloadManager.cancelDownload(item.mContentID);
		if (ret) {
			item.setDownloadingProgress(0);
			item.setRealProgress(0);
			item.setDownloadingContentsFileNum(0);
			item.changeContentsStatusToOriginalStatus();
		}
		Log.i("PUBLIS", "MGPurchaseContentsManager::cancelDownloading end"
				+ " cid=" + item.mContentID);
		return ret;
	}

	/**
	 * cancel(false) does not interrupt; the loops stop at their next isCancelled check. Fields are
	 * nulled here because onPostExecute does not run for a cancelled task.
	 */
	public void cancelBackgroundEvent() {
		cancelContentCheckDelayEvaluation();
		
		if (mGetPreviewTask != null) {
			Log.d("PUBLIS", "MGPurchaseContentsManager::onStop mGetPreviewTask is cancelled");
			mGetPreviewTask.cancel(false);
			mGetPreviewTask = null;
		}
		if (mGetCoverTask != null) {
			Log.d("PUBLIS", "MGPurchaseContentsManager::onStop mGetCoverTask is cancelled");
			mGetCoverTask.cancel(false);
			mGetCoverTask = null;
		}
		cancelExecutors();
	}

	/**
	 * Cancels work before quitting the loopers so cancelled executors do not post to dead
	 * handlers.
	 */
	public void stop() {
		cancelBackgroundEvent();
		finishHandler();
	}

	public void destroy() {}

	/**
	 * Creates each background looper only if it is missing, so repeated calls are harmless; both
	 * run at minimum Java thread priority.
	 */
	public void start() {
		if (mUpdateDbSubHandler == null) {
			HandlerThread handlerThread = new HandlerThread("UpdateDbSubHandlerThread", 10);
			handlerThread.setPriority(Thread.MIN_PRIORITY);
			handlerThread.start();
			mUpdateDbSubHandler = new UpdateDbSubHandler(handlerThread.getLooper());			
		}
		if (mListByCidSubHandler == null) {
			HandlerThread listByCidHandlerThread = new HandlerThread("ListByCidSybHandlerThread", 10);
			listByCidHandlerThread.setPriority(Thread.MIN_PRIORITY);
			listByCidHandlerThread.start();
			mListByCidSubHandler = new Handler(listByCidHandlerThread.getLooper());
		}
	}

	public void resume() {
		mIsPause = false;
	}

	public void pause() {
		mIsPause = true;
	}

	/**
	 * Resets progress and deletes the look-inside license file so the full license is fetched
	 * again. Without a purchase, the item moves to downloading and an interrupting order check
	 * starts; with one, the purchase flow starts.
	 */
	private void switchActionFromLookInsideDownloading(Context c, MGOnlineContentsListItem item,
			boolean showDlg, ConnectionNotifyListener listener, boolean isProgressive,
			boolean useRetry, boolean buyContents) {
		item.setDownloadingProgress(0);
		item.setRealProgress(0);
		item.setDownloadingContentsFileNum(0);

		StringBuilder fname = new StringBuilder(item.mContentID);
		fname.append(File.separatorChar);
		fname.append("license");
		MGFileManager.removeFile(fname.toString());

		if (!buyContents) {
			item.setCurrentStatus(ContentsStatus.CONTENTS_DOWNLOADING);
			mDownloadManager.requestCheckOrder(item.mContentID, showDlg,
					listener, isProgressive, useRetry, false, true, null);
		} else {
			item.setCurrentStatus(ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
			startBuyAndDownloadContent(c, item, listener, isProgressive, useRetry, null);
		}
	}

	public boolean changeDownloadingOrderForce(String contentsId) {
		return mDownloadManager.changeDownloadingOrderForce(contentsId);
	}

	/**
	 * Reapplies the saved statuses from the backup cache to matching main items. Unpurchased
	 * non-magazine items caught downloading or waiting, with no purchase pending, are cancelled
	 * and deleted instead. The recovery flag is always cleared, and the values cache is dropped so
	 * the next read rebuilds it.
	 */
	public void recoveryContentsStatus() {
		Log.d("PUBLIS", "recoveryContentsStatus start");
		mOnlineContentsItemCacheWriteLock.lock();
		try {
			mOnlineContentsItemCache.operate(new CacheOperator() {
				@Override
				public void operate(Map<String, MGOnlineContentsListItem> main,
						Map<String, MGOnlineContentsListItem> backup) {
					if (backup == null) {
						MGContentsManager.mOnlineContentsItemCache.
						clearRecoveryingContentsStatue();
					} else {
						try {
							Log.d("PUBLIS", "recoveryContentsStatus start");
							Collection<MGOnlineContentsListItem> savedItems = backup.values();
							for (final MGOnlineContentsListItem savedItem : savedItems) {
								MGOnlineContentsListItem item = main.get(savedItem.mContentID);
								if (item == null) {
									continue;
								}
								
								// Both status checks are nested, so the predicate, which reads
								// only savedItem, is evaluated inside both items'
								// checkContentStatus calls.
								if (item.checkContentStatus(new ContentsStatusCheckable() {
									@Override
									public boolean checkStatus(MGOnlineContentsListItem notUse) {
										return savedItem.checkContentStatus(new ContentsStatusCheckable() {
											@Override
											public boolean checkStatus(MGOnlineContentsListItem notUse) {
												return !savedItem.isPurchased()
														&& !savedItem.isMagazine()
														&& (savedItem.isContentsDownloading() || savedItem.isContentsDownloadNotifyWaiting())
														&& !isWaitingStartBuyContents(savedItem.mContentID);
											}
										});
									}
								})) {
									// 未購入でダウンロード途中のコンテンツは削除する
									cancelDownloadingAndDeleteContents(savedItem);
									continue;
								}
								
								item.applySavedOnlineContentsListItemInfo(savedItem);
							}
						} finally {
							MGContentsManager.mOnlineContentsItemCache.
							clearRecoveryingContentsStatue();
						}
					}
				}
			});
		} finally {
			mOnlineContentsItemCacheValuesCache = null;
			mOnlineContentsItemCacheWriteLock.unlock();
		}
	}

	/**
	 * Reloads the list from the database on a background task only when memory is empty; either
	 * way postOfLoadingDb then runs on the main thread.
	 */
	void loadContentsListInfoFromDb(final int response) {
		if(!isOnlineContentsListEmpty()){
			Log.d("PUBLIS", "loadContentsListInfoFromDb no need to load data");
			postOfLoadingDb(response);
		} else {
			final AsyncTask<Void, Void, Void> atask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... arg0) {
					refreshOnlineContentsList(true, false);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					postOfLoadingDb(response);
				}
			};
			atask.execute();
		}
	}

	/**
	 * Recovers statuses, consumes the executor's first-page flag and clears its split counters,
	 * then notifies the UI and sends the executor's reply as the last one, with a code derived
	 * from the response state.
	 */
	private void postOfLoadingDb(int response){
		recoveryContentsStatus();
		boolean isFirst = false;
		synchronized (mContentsUpdateLock){
			if (mUpdateContentsListExecutor != null) {
				if (mUpdateContentsListExecutor.isFirstPageOfContentsList()) {
					isFirst = true;
					mUpdateContentsListExecutor.setFirstPageOfContentsList(false);
				}
				mUpdateContentsListExecutor.clearSplitUpdating();
			}
		}
		notifyContentsListUpdating(false, isFirst, true, response);
		synchronized (mContentsUpdateLock){
			if (mUpdateContentsListExecutor != null) {
				GetConnectionReply reply = mUpdateContentsListExecutor.getGetConnectionReply();
				if (reply != null) {
					MGResponse mgResponse = new MGResponse();
					mgResponse.code = MGConnectionManager.getResponseCodeByResponseState(response);
					reply.OnGetConnectionReply(mgResponse, true);
				}
			}
		}
	}

	/**
	 * Existing entries are kept, so a repeated purchase request does not replace the first
	 * listener.
	 */
	private void addBuyContentsInfo(String contentsId, ConnectionNotifyListener listener, boolean isProgressive, boolean useRetry) {
		if (!mBuyContentsInfoList.containsKey(contentsId)) {
			mBuyContentsInfoList.put(contentsId, new BuyContentsInfo(listener, isProgressive, useRetry));
		}
	}

	private BuyContentsInfo getBuyContentsInfo(String contentsId) {
		return mBuyContentsInfoList.get(contentsId);
	}

	void deleteBuyContentsInfo(String contentsId) {
		Log.i("PUBLIS", "## deleteContentsNotifyListener cid=" + contentsId);
		mBuyContentsInfoList.remove(contentsId);
	}

	/**
	 * recoveryContentsStatus uses this to spare items whose purchase is still pending.
	 */
	boolean isWaitingStartBuyContents(String contentsId) {
		return getBuyContentsInfo(contentsId) != null;
	}

	/**
	 * Traced mapping. With result 1000: reason 0 ignores; reason 4 is RESULT_OK for a null or
	 * PURCHASED state and RESULT_REFUNDED for CANCELED or REFUNDED, while other states and reason
	 * 6 end in RESULT_OK_RESTORE_TRANSACTION; other reasons ignore. Otherwise: 5 cancels; 101, 106
	 * and 110 fail; 105 fails when offline, else retries billing; 107 fails with a message; 108
	 * retries billing; every other reason ignores.
	 */
	private BILLING_RESULT checkBillingResult(BillingPurchaseResult result, PurchaseState state) {
		Log.i("PUBLIS", "## checkBillingResult result=" + result.mResult + ", reason=" + result.mReason + ", state=" + state);
		if (result.mResult == 1000) {
			switch (result.mReason) {
			case 0:
				return BILLING_RESULT.RESULT_IGONORE;
			case 4:
				if (state == null) {
					return BILLING_RESULT.RESULT_OK;
				}
				switch (state) {
				case PURCHASED:
					return BILLING_RESULT.RESULT_OK;
				case CANCELED:
				case REFUNDED:
					return BILLING_RESULT.RESULT_REFUNDED;
				default:
					break;
				}
				break;
			case 6:
				break;
			default:
				return BILLING_RESULT.RESULT_IGONORE;
			}
			return BILLING_RESULT.RESULT_OK_RESTORE_TRANSACTION;
		} else {
			switch (result.mReason) {
			case 5:
				return BILLING_RESULT.RESULT_CANCEL;
			case 101:
			case 106:
			case 110:
				return BILLING_RESULT.RESULT_NG;
			case 105:
				if(MGConnectionManager.getOfflineStatus()) {
					return BILLING_RESULT.RESULT_NG;
				}
				break;
			case 107:
				return BILLING_RESULT.RESULT_NG_WITH_MESSAGE;
			case 102:
			case 103:
			case 104:
			case 109:
				return BILLING_RESULT.RESULT_IGONORE;
			case 108:
				break;
			default:
				return BILLING_RESULT.RESULT_IGONORE;
			}
			return BILLING_RESULT.RESULT_DO_RESTORE_TRANSACTION;
		}
	}

	//課金を開始する
	public void  requestRestartBilling(MGOnlineContentsListItem item)
	{
		if( item != null )
		{
			Log.i("PUBLIS", "### restartBilling cid=" + item.mContentID);
			mBillingManager.restartBilling(mContext, item);
		}
	}

	private static enum BILLING_RESULT {
		RESULT_OK,
		RESULT_OK_RESTORE_TRANSACTION,
		RESULT_NG, 
		RESULT_NG_WITH_MESSAGE,
		RESULT_NG_RESTORE_TRANSACTION,
		RESULT_CANCEL, 
		RESULT_IGONORE,
		RESULT_DO_RESTORE_TRANSACTION,
		RESULT_REFUNDED
	}

	/**
	 * Billing dialogs appear only while the context set here is an Activity.
	 */
	public void setActivity(Context c) {
		mContext = c;
	}

	/**
	 * Shows the message on mHandler's thread; OK and cancel both run postProcessCheckResult. When
	 * no dialog could be created, the same step runs at once. With a non-Activity context nothing
	 * is shown and the listener is not called.
	 */
	private void requestShowBillingMessage(final String msg, final int response, final MGOnlineContentsListItem item, final ConnectionNotifyListener listener) {
		if (!(mContext instanceof Activity)) {
			return;
		}
        mHandler.post(new Runnable() {
			@Override
			public void run() {
				final SingleBtnAlertDlgListenerWithCancel dlgListener = new SingleBtnAlertDlgListenerWithCancel() {
					@Override
					public void onCancel() {
						OnClick();
					}

					@Override
					public void OnClick() {
						postProcessCheckResult(response, item, listener);
					}
				};
				AlertDialog dlg = MGDialogManager.showSingleBtnAlertDlg(
						mContext, msg, mContext.getString(R.string.dialog_ok), true, dlgListener);
				if (dlg == null) {
					dlgListener.onCancel();
				}
			}
		});
	}

	/**
	 * Clears the restore flag and notifies the listener with operation type 0 and the given
	 * response.
	 */
	private void postProcessCheckResult(int response, MGOnlineContentsListItem item, ConnectionNotifyListener listener) {
		Log.i("PUBLIS", "## MGPurchaseContentsManager postProcessCheckResult cid=" + (item != null ? item.mContentID : null)
				+ ", response=" + response + ", listener=" + listener);
		if (item != null) {
			item.setBillingDoingRestoreTransaction(false);
		}
		if (listener != null) {
			Log.i("PUBLIS", "## MGPurchaseContentsManager postProcessCheckResult call listener");
			listener.OnConnectionNotify(0, response, item.mContentID);
		}
	}

    /**
     * With threshold 3, the first two calls after a reset return false and the third returns true.
     */
    public synchronized boolean incrementAndCheckOomThreshold() {
    	mOutOfMemoryHandleCount++;
    	return mOutOfMemoryHandleCount >= OUT_OF_MEMORY_FINISH_THRESHOLD;
    }

    public synchronized void resetOomCount() {
    	mOutOfMemoryHandleCount = 0;
    }

	private void cancelDownloadingAndDeleteContents(MGOnlineContentsListItem item) {
		cancelDownloadingAndDoAction(ACTION_TYPE.DELETE_CONTENTS,
				null, item, false, null, false, false, false);
	}
	
	private void cancelDownloadingAndRefundContents(MGOnlineContentsListItem item, ConnectionNotifyListener listener) {
		cancelDownloadingAndDoAction(ACTION_TYPE.REFUND, null, item, false, listener, false, false, false);
	}
	
	private void cancelLookinsideDownloadingAndSwitchAction(MGOnlineContentsListItem item,
			boolean showDlg, ConnectionNotifyListener listener,
			boolean isProgressive, boolean useRetry, boolean buyContents) {
		cancelDownloadingAndDoAction(ACTION_TYPE.SWITCH_ACTION_FROM_LOOKINSIDE_DOWNLOADING,
				null, item, showDlg, listener, isProgressive, useRetry, buyContents);
	}

	/**
	 * Called when a content that was still downloading has left its in-progress status, so
	 * deletion can proceed.
	 */
	public static interface DeleteDownloadContentsListener {
		void onDeleteReady();
	}
	
	/**
	 * An unknown cid counts as deleted. When the item's status matches the set given by 31, the
	 * download is cancelled and a one-shot observer posts onDeleteReady once the status leaves
	 * that set; false tells the caller nothing was deleted yet. Otherwise files are deleted now
	 * and the item returns to PURCHASED_AND_NODOWNLOADED if bought and not free, else
	 * NOPURCHASED_NODOWNLOADED.
	 */
	public boolean deleteDownloadContents(final String cid, final DeleteDownloadContentsListener l) {
		Log.d("PUBLIS", LOGTAG + "deleteDownloadContents() cid=" + cid);
		final MGOnlineContentsListItem citem = MGContentsManager.getContentsListItemByContentID(cid);
		if(citem == null) return true;

		boolean ret = true;
		if (citem.checkDownloadStatusMultipleOR(31)) {
			addObserver(new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					ObserverNotificationInfo info = ((ObserverNotificationInfo) data);
					if (info.mObserverType.equals(ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER)) {
						ObserverNotificationInfo.ContentsStatusInfo cinfo = info.mContentsStatusInfo;
						Log.d("PUBLIS", LOGTAG + "deleteDownloadContents()$Observer cinfo.mContentsId=" + cinfo.mContentsId
								 + " cinfo.mNewStatus=" + cinfo.mNewStatus);
						if (cinfo.mContentsId.equals(cid) && !citem.checkDownloadStatusMultipleOR(31)) {
							deleteObserver(this);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									l.onDeleteReady();
								}
							});
						}
					}
				}
			});
			Log.d("PUBLIS", LOGTAG + "deleteDownloadContents() call cancelDownload cid=" + cid);
			mDownloadManager.cancelDownload(cid);
			ret = false;
		} else {
			citem.setDeleting(true);
			mOnlineContentsItemCacheWriteLock.lock();
			try {
				if (citem.isPurchased() && !citem.isFree()) {
					citem.setCurrentStatus(ContentsStatus.PURCHASED_AND_NODOWNLOADED);
				} else {
					citem.setCurrentStatus(ContentsStatus.NOPURCHASED_NODOWNLOADED);
				}
			} finally {
				mOnlineContentsItemCacheWriteLock.unlock();
			}
			deleteDownloadedContent(cid);
			if (citem.getMagazine() != null && citem.isMagazine()) {
				deleteDownloadedMagazineContent(cid);
				Log.d("QuagnNV5", "deleteDownloadContents->deleteDownloadedMagazineContent called");
			}
			citem.setDeleting(false);
			Log.d("PUBLIS", LOGTAG + "deleteDownloadContents() done cid=" + cid);
		}

		return ret;
	}

	/**
	 * Refused while an update runs. Under the write lock it snapshots the statuses, optionally
	 * empties the download list, wipes the content list and recovers statuses, then announces the
	 * end and re-allows list updates.
	 */
	public boolean resetContentsList(boolean deleteDownloadedList) {
		mOnlineContentsItemCacheWriteLock.lock();
		try {
			if (isContentsListUpdating()) {
				return false;
			}

			saveCurrentContentsStatus();

			if (deleteDownloadedList) {
				clearDownloadList();
			}

			clearContentsList();
			recoveryContentsStatus();
		} finally {
			mOnlineContentsItemCacheWriteLock.unlock();
		}
		notifyContentsListUpdating(false, false, true, 0);
		mNetworkConnection.setProhibitUpdateList(false);

		return true;
	}

	/**
	 * Besides the table and cache, all ETags are removed and LIST_LASTUP is reset to the
	 * fourteen-zero value that isContentsUpdateSuccessfulOnce treats as never updated, so the next
	 * fetch is a full one.
	 */
	private boolean clearContentsList() {
		mDatabaseManager.deleteContentsListAll();
		MGConnectionManager.removeEtagAll();
		MGDatabaseManager.setAppDataSafe("LIST_LASTUP", "00000000000000");
		mOnlineContentsItemCache.clearMainCache();
		return true;
	}

	private boolean clearDownloadList() {
		mDownloadListWriteLock.lock();
		try {
			mDatabaseManager.deleteDownloadList();
			mDownloadContentsList.clear();			
		} finally {
			mDownloadListWriteLock.unlock();			
		}
		return true;
	}

	/**
	 * The observer is registered before the cancel, so a status change fired during the cancel is
	 * not missed. If the cancel takes effect at once, or the status matches the set given by 800,
	 * the action runs immediately and the observer is removed and marked cancelled. Otherwise the
	 * observer runs the action when the item reaches one of the three idle statuses. Both paths
	 * run under the manager's monitor.
	 */
	private void cancelDownloadingAndDoAction(final ACTION_TYPE type,
			final Context c, final MGOnlineContentsListItem item,
			final boolean showDlg,  final ConnectionNotifyListener listener,
			final boolean isProgressive, final boolean useRetry, final boolean buyContents) {
		Log.i("PUBLIS", "###### MGPurchaseContentsManager::cancelDownloadingAndDoAction start"
				+ " cid=" + item.mContentID);

		synchronized(this) {
			class InnerCancelDownloading {
				private volatile boolean mCanceled = false;
				private final Observer mCancelDownloadingObserver;

				InnerCancelDownloading() {
					setCanceled(false);
					mCancelDownloadingObserver = new Observer() {
						@Override
						public void update(Observable observable, Object data) {
							synchronized (MGPurchaseContentsManager.this) {
								if (isCacneled()) {
									return;
								}
								ObserverNotificationInfo info = ((ObserverNotificationInfo) data);
								if (info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
									Log.d("PUBLIS", LOGTAG + "update info.mContentsStatusInfo.mNewStatus=" + info.mContentsStatusInfo.mNewStatus);
	
									if (info.mContentsStatusInfo.mContentsId.equals(item.mContentID) &&
											(info.mContentsStatusInfo.mNewStatus == ContentsStatus.NOPURCHASED_NODOWNLOADED ||
													info.mContentsStatusInfo.mNewStatus == ContentsStatus.PURCHASED_AND_NODOWNLOADED ||
													info.mContentsStatusInfo.mNewStatus == ContentsStatus.PURCHASED_AND_DOWNLOADED)) {
										// キャンセルでダウンロードが終了したらアクションを実行する
										Log.d("PUBLIS", "downloading is finished by canceling. Do action");
										deleteObserver();
										doActionAfterCancel(type, c, item, showDlg, listener, isProgressive, useRetry, buyContents);
									}
								}
							}
						}
					};
				}

				private void setCanceled(boolean canceled) {
					mCanceled = canceled;
				}

				private boolean isCacneled() {
					return mCanceled;
				}

				private void addObserver() {
					MGPurchaseContentsManager.this.addObserver(mCancelDownloadingObserver);
				}

				private void deleteObserver() {
					MGPurchaseContentsManager.this.deleteObserver(mCancelDownloadingObserver);
				}

			}
			InnerCancelDownloading cancelDownloading = new InnerCancelDownloading();
			cancelDownloading.addObserver();
			if (cancelDownloading(item) || item.checkDownloadStatusMultipleOR(800)) {
				cancelDownloading.setCanceled(true);
				cancelDownloading.deleteObserver();				
				doActionAfterCancel(type, c, item, showDlg, listener, isProgressive, useRetry, buyContents);
			}
		}
	}

	private void doActionAfterCancel(ACTION_TYPE type,
			Context c, MGOnlineContentsListItem item,
			boolean showDlg, ConnectionNotifyListener listener,
			boolean isProgressive, boolean useRetry, boolean buyContents) {
		switch (type) {
		case SWITCH_ACTION_FROM_LOOKINSIDE_DOWNLOADING:
			switchActionFromLookInsideDownloading(
					c, item, showDlg, listener, isProgressive, useRetry, buyContents);
			break;
		case DELETE_CONTENTS:
			deleteDownloadedContentAsync(item.mContentID, true);
			break;
		case REFUND:
			doRefundContents(item, listener);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Deletes the files, clears the purchase and shows the refund message with the title; the
	 * listener hears the cancel code after the dialog closes.
	 */
	private void doRefundContents(MGOnlineContentsListItem item, ConnectionNotifyListener listener) {
		Log.i("PUBLIS", "###### MGPurchaseContentsManager::doRefundContents start"
				+ " cid=" + item.mContentID);
		deleteDownloadedContentAsync(item.mContentID, true);
		setContentPurchasedInfo(item.mContentID, null);
		item.setCurrentStatus(ContentsStatus.NOPURCHASED_NODOWNLOADED);
	    String msg = String.format(mContext.getString(R.string.billing_message_refunded),
	    		item.getTitle());
		requestShowBillingMessage(msg, IN_APP_BILLING_RESPONSE_CANCEL, item, listener);
	}

	/**
	 * A null id is answered at once with -2 and "400". A single id updates both content-list
	 * tables.
	 */
	public void requestContentsListByCid(final String contentsId, GetContentsListConnectionListener listener, boolean retrieveExistContents) {
		if (contentsId == null) {
			Log.e("PUBLIS", "MGPurchaseContentsManager::requestContentsListByCid error end. contentsId is null!!");
			if (listener != null) {
				listener.OnGetContentsListConnection(-2, null, "400");
			}
			return;
		}
		List<String> contentsIdList = new ArrayList<String>();
		contentsIdList.add(contentsId);
		requestContentsListByCid(contentsIdList, listener, retrieveExistContents, true);
	}

	public void requestContentsListByCid(List<String> contentsIdList, GetContentsListConnectionListener listener, boolean retrieveExistContents,
			boolean updateDbForBothContentsTable) {
		requestContentsListByCid(contentsIdList, listener, retrieveExistContents, updateDbForBothContentsTable, true);
	}

	private void requestContentsListByCidWithoutRefreshOnlineContentsList(List<String> contentsIdList,
			GetContentsListConnectionListener listener, boolean retrieveExistContents, boolean updateDbForBothContentsTable) {
		requestContentsListByCid(contentsIdList, listener, retrieveExistContents, updateDbForBothContentsTable, false);
	}

	/**
	 * A null list answers -2. A stopped manager answers -7 with "L04". Otherwise an executor is
	 * queued on the list-by-cid looper; each executor blocks that looper until it has responded,
	 * so lookups run one after another.
	 */
	private void requestContentsListByCid(List<String> contentsIdList,
			GetContentsListConnectionListener listener, boolean retrieveExistContents,
			boolean updateDbForBothContentsTable, boolean needRefreshOnlineContentsList) {
		if (contentsIdList == null) {
			Log.e("PUBLIS", "MGPurchaseContentsManager::requestContentsListByCid error end. contentsIdList is null!!");
			if (listener != null) {
				listener.OnGetContentsListConnection(-2, null, "400");
			}
			return;
		}
		if (mListByCidSubHandler == null) {
			Log.w("PUBLIS", "MGPurchaseContentsManager::requestContentsListByCid cancelled. application may be finished");
			if (listener != null) {
				listener.OnGetContentsListConnection(-7, null, "L04");
			}
			return;
		}
		ListByCidExecutor executor = new ListByCidExecutor(
				null, contentsIdList, listener, retrieveExistContents, updateDbForBothContentsTable,
				needRefreshOnlineContentsList);
		executor.setManager(this, mAccountManager);
		mListByCidExecutorList.add(executor);
		mListByCidSubHandler.post(executor);
	}

	/**
	 * True only for an item waiting for a download notice whose content is progressive, with no
	 * queued download request and no pending purchase.
	 */
	public boolean isContentCheckDelayEvaluationMode(MGOnlineContentsListItem item) {
		if (item.isContentsDownloadNotifyWaiting() && isProgressiveDownloadContents(item.mContentID)
				&& !mDownloadManager.containDlReqInfoList(item.mContentID)
				&& !mBuyContentsInfoList.containsKey(item.mContentID)) {
			Log.d("PUBLIS", LOGTAG + "isDelayEvaluationMode() return true cid=" + item.mContentID);
			return true;
		}
		Log.d("PUBLIS", LOGTAG + "isDelayEvaluationMode() return false cid=" + item.mContentID);
		return false;
	}

	/**
	 * A FutureTask whose wrapped body does nothing; it is used for its cancel flag while run() is
	 * replaced. mHandler is bound to the thread that builds the executor, and every callback and
	 * response is delivered there.
	 */
	private static class ListByCidExecutor extends FutureTask<Void> {
		private final CountDownLatch mLatch = new CountDownLatch(1);
		private final List<String> mContentsIdList;
		private MGPurchaseContentsManager mCmgr;
		private MGAccountManager mAccountManager;
		private final GetContentsListConnectionListener mGetContentsListConnectionListener;
		private final Handler mHandler = new Handler();

		private final boolean mRetrieveExistContents;
		private final boolean mUpdateDbForBothContentsTable;
		private final boolean mNeedRefreshOnlineContentsList;

		public ListByCidExecutor(Void result, List<String> contentsIdList, GetContentsListConnectionListener listener, boolean retrieveExistContents,
				boolean updateDbForBothContentsTable, boolean needRefreshOnlineContentsList) {
			super(new Runnable() {
				@Override
				public void run() {}
			}, result);
			mContentsIdList = contentsIdList;
			mGetContentsListConnectionListener = listener;
			mRetrieveExistContents = retrieveExistContents;
			mUpdateDbForBothContentsTable = updateDbForBothContentsTable;
			mNeedRefreshOnlineContentsList = needRefreshOnlineContentsList;
		}

		private void setManager(MGPurchaseContentsManager cmgr, MGAccountManager amgr) {
			mCmgr = cmgr;
			mAccountManager = amgr;
		}

		@Override
		public void run() {
			if (mCmgr == null || mContentsIdList == null) {
				Log.e("PUBLIS", "MGPurchaseContentsManager ListByCidExecutor#run() end. can not run without necessary data");
				sendResponseFromHandlerAndClearExecutorInstance(mGetContentsListConnectionListener, -7, null, "L04");
				return;
			}

			if (isCancelled()) {
				sendResponseFromHandlerAndClearExecutorInstance(mGetContentsListConnectionListener, -7,
						null, "L04");
				return;
			}
			// Blocks the list-by-cid looper until sendResponseFromHandlerAndClearExecutorInstance
			// releases the latch, so the next queued executor waits its turn.
			requestContentsListByCid(mContentsIdList, mGetContentsListConnectionListener);
			try {
				mLatch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Only ids still needing data are requested. The reply is handled on mHandler, where the
		 * missing set is recomputed because another lookup may have filled it meanwhile. An error
		 * reply passes through unchanged. Otherwise the body is written through the database
		 * looper and the listener hears 0 on success, -7 "L04" on cancel, or -1 "L08" on failure.
		 */
		private void requestContentsListByCid(final List<String> contentsIds, final GetContentsListConnectionListener listener) {
			final GetContentsListConnectionListener listByCidListener;
			List<String> unReceivedContentsList;

			Log.d("PUBLIS", "MGPurchaseContentsManager::requestContentsListByCid start request cid num=" + contentsIds.size());
			listByCidListener = new GetContentsListConnectionListener() {
				@Override
				public void OnGetContentsListConnection(final int response, final byte[] body, final String httpResponse) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isCancelled()) {
								sendResponseFromHandlerAndClearExecutorInstance(listener, -7, body, "L04");
								return;
							}
							Log.d("PUBLIS", "MGPurchaseContentsManager::requestContentsListByCid#OnGetContentsListConnection response=" + response);
							List<String> unReceivedContentsList = getUnReceivedContentsListItems(contentsIds);
							if (unReceivedContentsList.isEmpty()) {
								Log.i("PUBLIS", "MGPurchaseContentsManager::requestContentsListByCid#OnGetContentsListConnection" 
										+ " no need to add contents info to database because it has already been exist on Memory");
								sendResponseFromHandlerAndClearExecutorInstance(listener, 0, body, "000");
								return;
							}

							if (response != 0) {
								Log.e("PUBLIS", "MGPurchaseContentsManager::requestContentsListByCid#OnGetContentsListConnection receive error response : " + response);
								sendResponseFromHandlerAndClearExecutorInstance(listener, response, body, httpResponse);
								return;
							}
							
							DbUpdatedListener updatedListener = new DbUpdatedListener() {
								@Override
								public void onUpdatedDb(MGContentsManager.UpdateDbResult result) {
									Log.d("PUBLIS", "MGPurchaseContentsManager::requestContentsListByCid#onUpdatedDb start result=" + result);
									switch (result) {
									case RESULT_OK:
										// After a successful write, each requested item is
										// refreshed from the database unless the caller asked to
										// skip it, as the batched purchase sync does.
										if (mNeedRefreshOnlineContentsList) {
											mCmgr.doReadItemOperationFromDownloadedContentsList(new DownloadedListOperationRunner() {
												@Override
												public int run(List<MGDownloadedContentsListItem> unmodifiableList) {
													for (String cid : contentsIds) {
														MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(cid);
														if (item != null) {
															mCmgr.refreshOnlineContentsListItem(item, false, true);															
														}
													}
													return 0;
												}
											});
										}
										
										sendResponseFromHandlerAndClearExecutorInstance(listener, response, body, httpResponse);										
										break;
									case RESULT_CANCEL:
										sendResponseFromHandlerAndClearExecutorInstance(listener, -7, body, "L04");										
										break;
									default:
										sendResponseFromHandlerAndClearExecutorInstance(listener, -1, body, "L08");										
										break;
									}
								}
							};
							
							boolean result;
							if (mUpdateDbForBothContentsTable) {
								result = mCmgr.startUpdateDbForBothContentsTable(body, updatedListener, false, ListByCidExecutor.this);									
							} else {
								result = mCmgr.startUpdateDb(body, updatedListener, false, ListByCidExecutor.this, -1);
							}
							if (!result) {
								sendResponseFromHandlerAndClearExecutorInstance(listener, -7, body, "L04");										
							}
						}
					});
				}
			};
			
			unReceivedContentsList = getUnReceivedContentsListItems(contentsIds);

			// Everything requested is already cached, so no network call is made and success is
			// reported with a null body.
			if (unReceivedContentsList.isEmpty()) {
				Log.i("PUBLIS", "MGPurchaseContentsManager::requestContentsListByCid#run() "
						+ "no need to retreive contents info because it has already been exist on Memory");
				sendResponseFromHandlerAndClearExecutorInstance(listener, 0, null, "000");
				return;
			}
			
			ContentsListByCid contentsListByCid = new ContentsListByCid(mAccountManager, mCmgr.getDeviceId());
			contentsListByCid.getContentsListByCid(unReceivedContentsList, listByCidListener);
		}

		/**
		 * Lists ids that are not cached, or every id when mRetrieveExistContents is true; returns
		 * null if the read operation reports a nonzero result.
		 */
		private List<String> getUnReceivedContentsListItems(final List<String> contentsIds) {
			final List<String> unReceivedContentsList = new ArrayList<String>();
			if (mCmgr.doReadItemOperationFromOnlineContentsList(new ContentsListOperationRunner() {
				@Override
				public int run(List<MGOnlineContentsListItem> unmodifiableList) {
					for (String cid : contentsIds) {
						if (mRetrieveExistContents || MGContentsManager.getContentsListItemByContentID(cid) == null) {
							unReceivedContentsList.add(cid);
						}
					}
					return 0;
				}
			}) != 0) {
				return null;
			}
			return unReceivedContentsList;
		}

		/**
		 * Posted so that the listener call, the removal from the manager's list and the latch
		 * release happen in that order on mHandler's thread.
		 */
		private void sendResponseFromHandlerAndClearExecutorInstance(final GetContentsListConnectionListener listener, final int response,
				final byte[] body, final String httpResponse) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.OnGetContentsListConnection(response, body, httpResponse);
					}
					mCmgr.finishListByCidExecutor(ListByCidExecutor.this);
					mLatch.countDown();
				}
			});
		}
	}

	private void finishListByCidExecutor(ListByCidExecutor executor) {
		mListByCidExecutorList.remove(executor);
	}

	/**
	 * Cancelling only sets the tasks' flags; each executor notices at its next isCancelled check
	 * and answers -7.
	 */
	private void cancelExecutors() {
		synchronized (mContentsUpdateLock) {
			if (mUpdateContentsListExecutor != null) {
				mUpdateContentsListExecutor.cancel();
			}
		}
		for (ListByCidExecutor executor : mListByCidExecutorList) {
			executor.cancel(true);
		}
	}

	private Context getContext() {
		return mContext;
	}

	private String getDeviceId() {
		return mDeviceId;
	}

	private interface DbUpdatedListener {
		void onUpdatedDb(final MGContentsManager.UpdateDbResult result);
	}
	
	/**
	 * Returns false once stop() has removed the database looper; otherwise the write is queued and
	 * its result arrives through the listener.
	 */
	private boolean startUpdateDb(byte[] data, final DbUpdatedListener listener, boolean needDelete, FutureTask<Void> task, int page) {
		if (mUpdateDbSubHandler == null) {
			return false;
		}
		mUpdateDbSubHandler.requestStartUpdateDb(data, listener, needDelete, task, page);
		return true;
	}

	private boolean startUpdateDbForBothContentsTable(byte[] data, final DbUpdatedListener listener, boolean needDelete, FutureTask<Void> task) {
		if (mUpdateDbSubHandler == null) {
			return false;
		}
		mUpdateDbSubHandler.requestStartUpdateDbForBothContentsTable(data, listener, needDelete, task);
		return true;
	}


	/**
	 * Runs content-list database writes one at a time on its background looper. A request whose
	 * task is already cancelled reports RESULT_CANCEL without writing. The both-table path holds
	 * the cache write lock through the write and its listener call.
	 */
	private class UpdateDbSubHandler extends Handler {
		public UpdateDbSubHandler(Looper looper) {
			super(looper);
		}

		private void requestStartUpdateDb(byte[] data, final DbUpdatedListener listener, boolean needDelete, FutureTask<Void> task, int page) {
			RequestUpdateDbInfo updateInfo = new RequestUpdateDbInfo(data, listener, needDelete, task, page);
			sendMessage(Message.obtain(this, START_UPDATE_DB, updateInfo));
		}

		private void requestStartUpdateDbForBothContentsTable(byte[] data, final DbUpdatedListener listener, boolean needDelete, FutureTask<Void> task) {
			RequestUpdateDbInfo updateInfo = new RequestUpdateDbInfo(data, listener, needDelete, task, 0);
			sendMessage(Message.obtain(this, START_UPDATE_DB_FOR_BOTH_TABLE, updateInfo));
		}

		@Override
		public void handleMessage(Message msg) {
			RequestUpdateDbInfo updateInfo = (RequestUpdateDbInfo) msg.obj;
			if (updateInfo.mTask.isCancelled()) {
	    		Log.i("PUBLIS", "UpdateDbSubHandler#handleMessage end by canceled");
				if (updateInfo.mDbUpdatedListener != null) {
					updateInfo.mDbUpdatedListener.onUpdatedDb(MGContentsManager.UpdateDbResult.RESULT_CANCEL);
				}
				return;				
			}

			MGContentsManager.UpdateDbResult result = MGContentsManager.UpdateDbResult.RESULT_NG;
			switch (msg.what) {
			case START_UPDATE_DB:
				result = addContentsListAndDeleteDbIfNecessary(updateInfo.mData, generateCancellable(updateInfo.mTask), updateInfo.mNeedDelete, updateInfo.mPage);
				if (updateInfo.mDbUpdatedListener != null) {
					updateInfo.mDbUpdatedListener.onUpdatedDb(result);
				}
				break;
			case START_UPDATE_DB_FOR_BOTH_TABLE:
				mOnlineContentsItemCacheWriteLock.lock();
				try {
					result = addContentsListForBothContentsTableAndDeleteDbIfNecessary(updateInfo.mData, generateCancellable(updateInfo.mTask), updateInfo.mNeedDelete);
					if (updateInfo.mDbUpdatedListener != null) {
						updateInfo.mDbUpdatedListener.onUpdatedDb(result);					
					}
				} finally {
					mOnlineContentsItemCacheWriteLock.unlock();
				}
				break;
			default:
				break;
			}
		}

		private class RequestUpdateDbInfo {
			private final byte[] mData;
			private final DbUpdatedListener mDbUpdatedListener;
			private final boolean mNeedDelete;
			private final FutureTask<Void> mTask;
			private final int mPage;

			RequestUpdateDbInfo(byte[] data, final DbUpdatedListener listener, boolean needDelete, FutureTask<Void> task, int page) {
				mData = data;
				mDbUpdatedListener = listener;
				mNeedDelete = needDelete;
				mTask = task;
				mPage = page;
			}
		}

		/**
		 * Pending requests removed here are never handled, so their listeners are not called.
		 */
		private void killAll() {
			killMessages(START_UPDATE_DB);
			killMessages(START_UPDATE_DB_FOR_BOTH_TABLE);
		}

		private void killMessages(int what) {
			removeMessages(what);
		}

		// タスクのキャンセル状態を DB 更新側へ渡す
		private Cancellable generateCancellable(final FutureTask<Void> task) {
			Cancellable cancellable = new Cancellable() {
				@Override
				public boolean isTaskCancelled() {
					return task.isCancelled();
				}
				
			};
			return cancellable;
		}
	}

	/**
	 * isLast is true on the final reply of a run; earlier replies report individual pages or
	 * retries.
	 */
	static interface GetConnectionReply {
		public void OnGetConnectionReply(MGResponse res, boolean isLast);
	}

	/**
	 * Drives one paged content-list refresh. The main-looper handler requests page n; its
	 * AsyncTask reply immediately queues page n+1 and sends page n to the database looper, so
	 * fetching and writing overlap. mUpdateDbCount counts outstanding writes so a failing finish
	 * can wait for them. The write of the last page starts the user-depended purchase sync, whose
	 * result ends the run.
	 */
	private static class UpdateContentsListExecutor extends FutureTask<Void> {
		private MGPurchaseContentsManager mCmgr;
		private SyncManager mSyncManager;
		private MGDatabaseManager mDatabaseManager;
		private NetworkConnection mNetworkConnection;
		private final GetConnectionReply mGetConnectionReply;
		private int mContentsSplitUpdatingCnt = INITIAL_VALUE_OF_CONTENTS_LIST_PAGE_COUNTER;
		/**
		 * Sent as the last-update parameter with every page request.
		 */
		private volatile String mSplitRequestLastUpdate = INITIAL_STRING_OF_LAST_UPDATE;
		private AsyncTask<Void, Void, MGResponse> mUpdateContentListTask = null;
		private boolean mFirstPageOfContentsList = false;
		private final Object mUpdateContentsListLock;
		private int mContentsSplitUpdatingTotalPage = INITIAL_VALUE_OF_TOTAL_CONTENTS_LIST_PAGE;
		private boolean mSplitUpdating = false;
		private volatile int mInterval = INTERVAL_DELTA;
		private volatile int mRetryCnt = INITIAL_VALUE_OF_RETRY_COUNT;
		/**
		 * Set when any page writes rows; at the end it decides between refreshing the list and
		 * finishing as no update.
		 */
		private volatile boolean mIsUpdate = false;
		private final  UpdateContentsListExecutorHandler mHandler = new UpdateContentsListExecutorHandler(Looper.getMainLooper());
		/**
		 * Page URL to ETag, in arrival order; applied to the connection manager only in the
		 * success branch of the final sync callback.
		 */
		private final Map<String, String> mEtags = new LinkedHashMap<String, String>();
		private volatile boolean mIsGettingV1HighPrioritiyTags = false;
		/**
		 * Set by the finishing path; late page replies and database callbacks check it and stop.
		 */
		private volatile boolean mAlreadyFinished = false;
		/**
		 * Outstanding database writes, guarded by mUpdateContentsListLock. Incremented before a
		 * write is queued, decremented when its notification is posted or the write fails; going
		 * below zero throws.
		 */
		private int mUpdateDbCount = 0;

		private static final String INITIAL_STRING_OF_LAST_UPDATE = "00000000000000";
		private static final int INITIAL_VALUE_OF_RETRY_COUNT = -1;
		/**
		 * Body substituted when a page request returns response state 11, so the database step
		 * sees an empty list.
		 */
		private static final byte[] EMPTY_V1_JSON = "{\"json_version\":\"1.0\", \"contents\":[], \"empty_v1_json\":true}".getBytes();
		private static final int HIGH_PRIORITY_TAG_OFFSET = -100;

		public UpdateContentsListExecutor(Void result, GetConnectionReply reply, Object lockObject) {
			super(new Runnable() {
				@Override
				public void run() {}
			}, result);
			mGetConnectionReply = reply;
			mUpdateContentsListLock = lockObject;
		}

		private void setManager(MGPurchaseContentsManager cmgr, SyncManager syncManager, MGDatabaseManager dbmgr, NetworkConnection networkConnection) {
			mCmgr = cmgr;
			mSyncManager = syncManager;
			mDatabaseManager = dbmgr;
			mNetworkConnection = networkConnection;
		}

		/**
		 * Starts the split update at page 1; each page's reply requests the next one until
		 * x-mgv-TotalPages is reached.
		 */
		@Override
		public void run() {
			if (mCmgr == null) {
				Log.e("PUBLIS", LOGTAG + "UpdateContentsListExecutor run() end. parameter error");
				restoreSavedContentsAndClearExecutorInstance();
				return;
			}

			if (isCancelled()) {
				Log.i("PUBLIS", LOGTAG + "UpdateContentsListExecutor run() end. cancelled");
				restoreSavedContentsAndClearExecutorInstance();
				return;
			}

			updateContentsListBySplitOrder();
		}

		/**
		 * Cancels the running page fetch with interrupt and marks this task cancelled without
		 * interrupt; the public override also forces false, so no caller can interrupt the
		 * executor itself.
		 */
		private boolean cancel() {
			if (mUpdateContentListTask != null) {
				mUpdateContentListTask.cancel(true);
			}
			return super.cancel(false);
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return super.cancel(false);
		}

		/**
		 * Restores the three sentinels, which makes isContentsListUpdating false unless the cache
		 * is recovering.
		 */
		private void clearSplitUpdating() {
			setSplitUpdating(false);
			setContentsSplitUpdatingCnt(INITIAL_VALUE_OF_CONTENTS_LIST_PAGE_COUNTER);
			setContentsSplitUpdatingTotalPage(INITIAL_VALUE_OF_TOTAL_CONTENTS_LIST_PAGE);
		}

		void setSplitUpdating(boolean updating) {
			synchronized (mUpdateContentsListLock) {
				mSplitUpdating = updating;
			}
		}

		boolean isSplitUpdating() {
			synchronized (mUpdateContentsListLock) {
				return mSplitUpdating;
			}
		}

		private int getContentsSplitUpdatingCnt() {
			synchronized (mUpdateContentsListLock) {
				return mContentsSplitUpdatingCnt;
			}
		}

		private void setContentsSplitUpdatingCnt(int cnt) {
			synchronized (mUpdateContentsListLock) {
				mContentsSplitUpdatingCnt = cnt;
			}
		}

		private void setSplitRequestLastUpdate(String lastUpdate) {
			mSplitRequestLastUpdate = lastUpdate;
		}

		private void setContentsSplitUpdatingTotalPage(int page_num) {
			synchronized (mUpdateContentsListLock) {
				mContentsSplitUpdatingTotalPage = page_num;
			}
		}

		/**
		 * For example, counter 3 with total 3 is last. The total is always set from the reply
		 * before this is evaluated.
		 */
		private boolean isLastSplitPage() {
			return getContentsSplitUpdatingCnt() >= getContentsSplitUpdatingTotalPage();
		}

		/**
		 * Starts at page 1 with the base retry delay, announces the start on the main looper and
		 * marks the first page. Only this first request asks for a delete; later pages append.
		 */
		private void updateContentsListBySplitOrder() {
			setContentsSplitUpdatingCnt(1);
			mInterval = INTERVAL_DELTA;
			setSplitUpdating(true);
			notifyUpdateInfoByHandler(true, false, false, 0);
			setFirstPageOfContentsList(true);
			mHandler.requestUpdateContentsList(true);
		}

		/**
		 * Fills the page number and REQUEST_PAGE_DELTA into the URL format.
		 */
		private String generateRequestUrl(int curennt_page) {
			String ret_url = new String(String.format(
					MGConnectionManager.SPLIT_CONTENTS_REQUEST_URL_PER_PAGE,
					curennt_page, REQUEST_PAGE_DELTA));
			return ret_url;
		}

		private int getContentsSplitUpdatingTotalPage() {
			synchronized (mUpdateContentsListLock) {
				return mContentsSplitUpdatingTotalPage;
			}
		}

		private void startUpdateContentsList(boolean needDelete) {
			Log.d("PUBLIS", "MGPurchaseContentsManager UpdateContentsListExecutor#startUpdateContentsList start");
			String url = generateRequestUrl(getContentsSplitUpdatingCnt());
			updateSplitContentsList(url, mIsGettingV1HighPrioritiyTags, needDelete);
		}

		/**
		 * A cancelled executor, or a fetch still running, ends the whole run with -7 instead of
		 * starting a second concurrent request.
		 */
		private void updateSplitContentsList(final String url, boolean isHighPriorityTag, final boolean needDelete) {
			if (isCancelled()) {
				Log.i("PUBLIS", LOGTAG + "updateSplitContentsList end. FutureTask is cancelled");
				finalizeUpdateContentsListAndNotifyResultIfNecessary(-7, mGetConnectionReply, null);
				return;
			}

			if (mUpdateContentListTask != null &&
					mUpdateContentListTask.getStatus() != AsyncTask.Status.FINISHED) {
				Log.e("PUBLIS", LOGTAG + "updateSplitContentsList end because AsyncTask is running");
				finalizeUpdateContentsListAndNotifyResultIfNecessary(-7, mGetConnectionReply, null);
				return;
			}

			mUpdateContentListTask = new AsyncTask<Void, Void, MGResponse>() {
				@Override
				protected MGResponse doInBackground(Void... arg0) {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					return MGConnectionManager.connectGetContentsList(mCmgr.getContext(),
							mSplitRequestLastUpdate,
							"TSBA01A", "1.3.5",
							url, mCmgr.getDeviceId(),
							SLIM_CONFIG.CONFIG_USE_CONTENT_FORMAT_LIST);
				}

				@Override
				protected void onPostExecute(MGResponse splitRequestResponse) {
					mUpdateContentListTask = null;
					if (mAlreadyFinished) {
						Log.d("PUBLIS", LOGTAG + "UpdateContentsListExecutor.mUpdateContentListTask#onPostExecute()" +
								" handle already finished");
						return;
					}

					if (isCancelled()) {
						Log.d("PUBLIS", "MGPurchaseContentsManager UpdateContentsListExecutor#updateSplitContentsList onPostExecute skip because isCancel or task is already cleared. "
								+ "isCancel=" + isCancelled() + ", mUpdateContentListTask is null ? " + (mUpdateContentListTask == null));
						finalizeUpdateContentsListAndNotifyResultIfNecessary(-7, mGetConnectionReply, null);
						return;
					}

					int response;
					if (splitRequestResponse == null) {
						splitRequestResponse = new MGResponse();
						splitRequestResponse.code = null;
						response = -4;
					} else {
						response = MGConnectionManager.getResponseStateByCode(splitRequestResponse.code);
					}

					if (response != 0 &&
							11 != response) {
						fireNoneOkResponseEvent(response, splitRequestResponse, needDelete);
						return;
					}

					byte[] body = splitRequestResponse.body;
					int total = splitRequestResponse.totalPage;
					if (response == 11) {
						// 空の一覧として扱い、次のページで終了させる
						body = EMPTY_V1_JSON;
						total = getContentsSplitUpdatingCnt() + 1;
					}

					setContentsSplitUpdatingTotalPage(total);

					int page = getContentsSplitUpdatingCnt();
					int totalPage = getContentsSplitUpdatingTotalPage();
					finalizeReceivingContentsList();
					boolean isLast = isLastSplitPage();
					requestNextPage(isLast, splitRequestResponse, totalPage);
					updateContentsListDB(body, splitRequestResponse, needDelete, isLast, page, totalPage);
				}

				@Override
				public void onCancelled() {
					mUpdateContentListTask = null;
					finalizeUpdateContentsListAndNotifyResultIfNecessary(-7, mGetConnectionReply, null);
				}
			};
			mUpdateContentListTask.execute();
		}

		/**
		 * On the last page of a tag-group pass the counter is reset to 0 and then incremented to
		 * 1, starting a fresh pass from page 1 marked as first. On any other last page nothing
		 * more is requested.
		 */
		private void requestNextPage(boolean isLast, MGResponse splitRequestResponse, int totalPage) {
			if (isLast && isV1HighPriorityTagRequestUrl(splitRequestResponse.url)) {
				synchronized (mUpdateContentsListLock) {
					setContentsSplitUpdatingCnt(0);
					setContentsSplitUpdatingTotalPage(-1);
					setFirstPageOfContentsList(true);
				}
				mIsGettingV1HighPrioritiyTags = false;
			} else if (isLast) {
				return;
			}
			int cnt = getContentsSplitUpdatingCnt();
			setContentsSplitUpdatingCnt(cnt + 1);
			Log.d("PUBLIS", "MGPurchasedContentsManager#requestNextPage() totalPage=" + totalPage + ", next req cnt=" + (cnt + 1));
			mHandler.requestUpdateContentsList(false);
		}

		/**
		 * Reports the error to the UI and consumes the first-page flag. State 3 finishes
		 * successfully, -17 and -24 finish as failures, and other states retry with the growing
		 * delay until MAX_RETRY, offline or cancel. Each retry sends the reply code "L01" with
		 * isLast false.
		 */
		private void fireNoneOkResponseEvent(int response, MGResponse splitRequestResponse, boolean needDelete) {
			boolean isFirst = false;
			synchronized (mUpdateContentsListLock) {
				if (mFirstPageOfContentsList) {
					isFirst = true;
					setFirstPageOfContentsList(false);
				}
			}

			mCmgr.notifyContentsListUpdating(false, isFirst, false, response);
			if (response == 3) {
				finalizeUpdateContentsListAndNotifyResultIfNecessary(response, mGetConnectionReply, splitRequestResponse);
			} else if (response == -17 || response == -24) {
				finalizeUpdateContentsListAndNotifyResultIfNecessary(response, mGetConnectionReply, splitRequestResponse);
			} else {
				Log.d("PUBLIS", LOGTAG + "mUpdateContentListTask onPostExecute error response receive retry cnt=" + mRetryCnt);
				if (mRetryCnt >= MAX_RETRY
						|| MGConnectionManager.getOfflineStatus()
						|| isCancelled()) {
					finalizeUpdateContentsListAndNotifyResultIfNecessary(response, mGetConnectionReply, splitRequestResponse);
				} else {
					mRetryCnt++;
					int delay = mInterval;
					if (mInterval == 0 || mInterval < MAX_INTERVAL) {
						mInterval += INTERVAL_DELTA;
					} else {
						mInterval -= INTERVAL_DELTA;
					}
					Message retryMsg = mHandler.obtainMessage(UpdateContentsListExecutorHandler.MSG_UPDATE_CONTENTS_LIST);
					// The retry keeps the original delete flag, so a failed first page still
					// clears old data when it finally succeeds.
					retryMsg.arg1 = !needDelete ? 0 : UpdateContentsListExecutorHandler.NEED_DELETE;
					mHandler.sendMessageDelayed(retryMsg, delay);
					splitRequestResponse.code = "L01";
					if (mGetConnectionReply != null) {
						mGetConnectionReply.OnGetConnectionReply(splitRequestResponse, false);
					}
				}
			}
		}

		/**
		 * Queues the write for one page. RESULT_OK records the page ETag and continues as an empty
		 * result. On the last page of the normal pass it starts the user-depended sync and
		 * returns, leaving the end of the run to the sync observer. RESULT_CANCEL and RESULT_NG
		 * finish the run.
		 */
		private void updateContentsListDB(byte[] body, final MGResponse splitRequestResponse, boolean needDelete, final boolean isLast, final int page, final int totalPage) {
			final byte[] parameterContents = body;
			final MGResponse parameterSplitRequestResponse = splitRequestResponse;
			final DbUpdatedListener listener = new DbUpdatedListener() {
				@Override
				public void onUpdatedDb(MGContentsManager.UpdateDbResult result) {
					if (mAlreadyFinished) {
						decrementUpdateDbCount();
						Log.d("PUBLIS", LOGTAG + "UpdateContentsListExecutor#updateContentsListDB()" +
								" handle already finished");
						return;
					}
					switch (result) {
					case RESULT_OK:
						mIsUpdate = true;
						mEtags.put(splitRequestResponse.url, splitRequestResponse.etag);
					case RESULT_CONTENT_EMPTY:
						if (isLast && !isV1HighPriorityTagRequestUrl(splitRequestResponse.url)) {
							Log.d("PUBLIS", LOGTAG + "updateContentsListDB() totalPage=" + totalPage
									+ ", current cnt=" + getContentsSplitUpdatingCnt());
							Log.i("PUBLIS", LOGTAG + "updateContentsListDB() start user depended sync");
							mCmgr.setCanGetUserDependedListOnListUpdating(true);
							// The observer ignores the start notice. On the end notice it closes
							// the user-depended window, unsubscribes, and does the remaining work
							// on a low-priority thread so the observer callback stays short.
							boolean ret = mSyncManager.requestStartSyncAndAddObserver(SyncType.CONTENTSLIST_USER_DEPEND, new Observer() {
								@Override
								public void update(Observable observable, Object data) {
									final SyncNotifyData notify = (SyncNotifyData) data;
									if (notify.mState == SyncNotifyData.State.SYNC_START) {
										return;
									}

									mCmgr.setCanGetUserDependedListOnListUpdating(false);
									mSyncManager.deleteObserver(this, SyncType.CONTENTSLIST_USER_DEPEND);

									// 同期結果の反映は別スレッドで行う
									Thread th = new Thread(new Runnable() {
										@Override
										public void run() {
											boolean update = false;
											boolean needStartGetImageFiles = false;
											switch (notify.mResult) {
											// RESULT_OK falls into the no-update case with update
											// set. When neither the pages nor the sync changed
											// anything, the run ends through state 3 with code
											// "200". Otherwise the list is refreshed, the read
											// table switched unless both sync types are requested,
											// ETags committed, statuses recovered and the
											// last-update stamp saved.
											case RESULT_OK:
												update = true;
											case RESULT_OK_NOUPDATE:
												if (!mIsUpdate && !update) {
													mHandler.post(new Runnable() {
														@Override
														public void run() {
															parameterSplitRequestResponse.code = "200";
															fireNoneOkResponseEvent(3,
																	parameterSplitRequestResponse, false);
														}
													});
												} else {
													needStartGetImageFiles = mCmgr.refreshOnlineContentsList(false, true) != 0;
													if (!mSyncManager.isRequestSyncBothSyncTypes()) {
														mDatabaseManager.switchReadTargetContentsListTable();
													}
													Set<String> etagUrls = mEtags.keySet();
													for (String url : etagUrls) {
														MGConnectionManager.setEtag(url, mEtags.get(url));
													}
													mCmgr.recoveryContentsStatus();
													mCmgr.saveLastUpdate();
												}
												break;
											default:
												break;
											}

											// Sync success maps to 0; failures use the state
											// derived from the sync's response code, or -1 when
											// there is none.
											int response;
											switch (notify.mResult) {
											case RESULT_OK:
											case RESULT_OK_NOUPDATE:
												response = 0;
												break;
											default:
												response = -1;
												if (notify.mResponse != null) {
													response = MGConnectionManager.getResponseStateByCode(notify.mResponse.code);
												}
												break;
											}
											finalizeUpdateContentsList((
													notify.mResult == SyncNotifyData.Result.RESULT_OK ||
													notify.mResult == SyncNotifyData.Result.RESULT_OK_NOUPDATE) ? true : false);
											sendNotify(true, response, parameterSplitRequestResponse, page, totalPage);

											if (needStartGetImageFiles) {
												mCmgr.startGetImageFiles(true);
											}
										}
									});
									th.setPriority(Thread.MIN_PRIORITY);
									th.start();
								}
							});
							// A sync that cannot start throws on the database looper thread.
							if (!ret) {
								throw new IllegalStateException(
										LOGTAG + "updateContentsListDB() SyncManager#requestStartSyncAndAddObserver() returned false");
							}
							return;
						}
						if (isLast && isV1HighPriorityTagRequestUrl(splitRequestResponse.url)) {
							setFirstPageOfContentsList(true);
						}

						// Until a first update has ever succeeded, the first written page
						// refreshes the in-memory list from the database right away, recovers
						// statuses and takes a new snapshot.
						mCmgr.doWriteItemOperationFromOnlineContentsList(new ContentsListOperationRunner() {
							@Override
							public int run(List<MGOnlineContentsListItem> unmodifiableList) {
								synchronized (mUpdateContentsListLock) {
								if (isFirstPageOfContentsList() && !mCmgr.isContentsUpdateSuccessfulOnce()) {
								mCmgr.refreshOnlineContentsList(false, false);
								mCmgr.recoveryContentsStatus();
								mCmgr.saveCurrentContentsStatus();
								}
								return 0;
								}
							}
						});
						break;
					case RESULT_CANCEL:
						decrementUpdateDbCount();
						finalizeUpdateContentsListAndNotifyResultIfNecessary(-7, mGetConnectionReply, null);
						return;
					case RESULT_NG:
						decrementUpdateDbCount();
						finalizeUpdateContentsListAndNotifyResultIfNecessary(-1, mGetConnectionReply, null);
						return;
					default:
						break;
					}

					sendNotify(false, 0, splitRequestResponse, page, totalPage);
				}

				// Consumes the first-page flag here and posts the UI notice and reply to the main
				// looper. A cancellation seen there before the last page ends the run with -7
				// instead.
				private void sendNotify(final boolean isLast, final int response, final MGResponse splitRequestResponse, final int page, final int totalPage) {
					boolean isFirst = false;
					synchronized (mUpdateContentsListLock) {
						if (isFirstPageOfContentsList()) {
							isFirst = true;
							setFirstPageOfContentsList(false);
						}
					}
					final boolean first = isFirst;
					final boolean last = isLast;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isCancelled() && !isLast) {
								decrementUpdateDbCount();
								finalizeUpdateContentsListAndNotifyResultIfNecessary(-7, mGetConnectionReply, null);
							} else {
								mCmgr.notifyContentsListUpdating(false, first, last, response);
								Log.d("PUBLIS", "MGPurchasedContentsManager#sendNotify() totalPage=" + totalPage + ", current cnt=" + page);
								if (mGetConnectionReply != null) {
									mGetConnectionReply.OnGetConnectionReply(splitRequestResponse, last);
								}
								decrementUpdateDbCount();
							}
						}
					});
				}
			};
			// Counted before queuing so a failing finish waits for this write; tag-group URLs are
			// written as page 0, other URLs with their page number.
			incrementUpdateDbCount();
			if (!mCmgr.startUpdateDb(parameterContents, listener, needDelete, this,
					isV1HighPriorityTagRequestUrl(splitRequestResponse.url) ? 0 : page)) {
				decrementUpdateDbCount();
				finalizeUpdateContentsListAndNotifyResultIfNecessary(-7, mGetConnectionReply, null);
			}
		}

		private void restoreSavedContentsAndClearExecutorInstance() {
			mCmgr.restoreSavedOnlineContentsList();
			mCmgr.finishUpdateContentsListExecutor();
		}

		private void setFirstPageOfContentsList(boolean isFirst) {
			synchronized (mUpdateContentsListLock) {
				mFirstPageOfContentsList = isFirst;
			}
		}

		private boolean isFirstPageOfContentsList() {
			synchronized (mUpdateContentsListLock) {
				return mFirstPageOfContentsList;
			}
		}

		private GetConnectionReply getGetConnectionReply() {
			return mGetConnectionReply;
		}

		private void finalizeReceivingContentsList() {
			mRetryCnt = INITIAL_VALUE_OF_RETRY_COUNT;
		}

		/**
		 * Removes queued page requests, clears the split state, restores the saved statuses and
		 * detaches the executor from the manager, which permits the next split update.
		 */
		private void finalizeUpdateContentsList(boolean result) {
			mHandler.removeMessages(UpdateContentsListExecutorHandler.MSG_UPDATE_CONTENTS_LIST);
			setFirstPageOfContentsList(false);
			clearSplitUpdating();
			mCmgr.restoreSavedOnlineContentsList();
			mCmgr.finishUpdateContentsListExecutor();

		}

		private void notifyUpdateInfoByHandler(final boolean start, final boolean is_first, final boolean is_last, final int response) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCmgr.notifyContentsListUpdating(start, is_first, is_last, response);
				}
			});
		}

		private void incrementUpdateDbCount() {
			synchronized (mUpdateContentsListLock) {
				mUpdateDbCount++;
			}
		}

		private void decrementUpdateDbCount() {
			synchronized (mUpdateContentsListLock) {
				mUpdateDbCount--;
				if (mUpdateDbCount < 0) {
					throw new IllegalStateException(LOGTAG + "decrementUpdateDbCount is under 0!!!");
				}
			}
		}

		private boolean isUpdateDbRunning() {
			synchronized (mUpdateContentsListLock) {
				return mUpdateDbCount != 0;
			}
		}

		/**
		 * States 0 and 3 count as success. A failure with writes still pending re-posts itself
		 * every 100 ms until they drain, so the snapshot is not restored under a running write.
		 * The reply defaults to code "L04", and a failure re-allows list updates.
		 */
		private void finalizeUpdateContentsListAndNotifyResultIfNecessary(final int response, final GetConnectionReply listener,
				final MGResponse mgResponse) {
			final boolean result = response == 0 || response == 3;
			mAlreadyFinished = true;
			if (!result && isUpdateDbRunning()) {
				// DB 更新が終わるまで待ってから終了処理を行う
				Log.d("PUBLIS", LOGTAG + "UpdateContentsListExecutor#finalzeUpdateContentsList() has MSG_UPDATE_CONTENTSLIST");
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finalizeUpdateContentsListAndNotifyResultIfNecessary(response, listener, mgResponse);
					}
				}, 100L);
				return;
			}
			finalizeReceivingContentsList();
			finalizeUpdateContentsList(result);
			notifyUpdateInfoByHandler(false, false, true, response);
			if (listener != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						MGResponse resp;
						if (mgResponse == null) {
							resp = new MGResponse();
							resp.code = "L04";
						} else {
							resp = mgResponse;
						}
						mGetConnectionReply.OnGetConnectionReply(resp, true);
						if (!result) {
							mNetworkConnection.setProhibitUpdateList(false);
						}
					}
				});
			}
		}

		/**
		 * Tag-group requests are recognised only by the "tag_group=" query text in their URL.
		 */
		private boolean isV1HighPriorityTagRequestUrl(String url) {
			return url.contains("tag_group=");
		}

		/**
		 * Runs on the main looper; arg1 carries the delete flag as NEED_DELETE or 0.
		 */
		private class UpdateContentsListExecutorHandler extends Handler {
			public static final int MSG_UPDATE_CONTENTS_LIST = 1;
			public static final int NEED_DELETE = 1;

			public UpdateContentsListExecutorHandler(Looper looper) {
				super(looper);
			}

			public void requestUpdateContentsList(boolean needDelete) {
				Message msg = obtainMessage(MSG_UPDATE_CONTENTS_LIST);
				msg.arg1 = !needDelete ? 0 : UpdateContentsListExecutorHandler.NEED_DELETE;
				sendMessage(msg);
			}

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_UPDATE_CONTENTS_LIST:
					startUpdateContentsList(msg.arg1 != UpdateContentsListExecutorHandler.NEED_DELETE ? false : true);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Once this is null, enableUpdateContentsListBySplitOrder can allow another split update.
	 */
	private void finishUpdateContentsListExecutor() {
		synchronized (mContentsUpdateLock) {
			mUpdateContentsListExecutor = null;
		}
	}

	/**
	 * Stored arguments from the PRE pass, replayed by doContentCheckDelayEvaluationFull;
	 * delayStart holds the caller's selectContentsResult.
	 */
	private static class ContentCheckDelayEvaluationPreData {
		final boolean showDlg;
		final ConnectionNotifyListener listener;
		final boolean isProgressive;
		final boolean useRetry;
		final boolean needToCancel;
		final boolean isInterrupt;
		final boolean needUpdate;
		final boolean delayStart;

		public ContentCheckDelayEvaluationPreData(boolean showDlg, ConnectionNotifyListener listener,
				boolean isProgressive, boolean useRetry, boolean needToCancel, boolean isInterrupt,
				boolean needUpdate, boolean delayStart) {
			this.showDlg = showDlg;
			this.listener = listener;
			this.isProgressive = isProgressive;
			this.useRetry = useRetry;
			this.needToCancel = needToCancel;
			this.isInterrupt = isInterrupt;
			this.needUpdate = needUpdate;
			this.delayStart = delayStart;
		}
	}

	/**
	 * Caller listener and download settings kept while a purchase waits for its check-order and
	 * billing results.
	 */
	private static class BuyContentsInfo {
		final ConnectionNotifyListener mListener;
		final boolean mIsProgressive;
		final boolean mUseRetry;

		BuyContentsInfo(ConnectionNotifyListener listener, boolean isProgressive, boolean useRetry) {
			mListener = listener;
			mIsProgressive = isProgressive;
			mUseRetry = useRetry;
		}
	}

	public static interface ContentsManagerToolsForSync {
		boolean canUserDependedSync();
		boolean requestUserDependedSync(ContentsManagerUserDependedSyncResultListener listener);
	}

	/**
	 * Result reported once for every requestUserDependedSync call that starts a sync, or that is
	 * refused up front.
	 */
	public static interface ContentsManagerUserDependedSyncResultListener {
		public static enum Result {
			RESULT_OK,
			RESULT_OK_NOUPDATE,
			RESULT_NG_WITH_NETWORK,
			RESULT_NG_WITH_DATABASE,
			RESULT_NG
		}
		void onResult(Result result, MGResponse response);
	}

	private void setCanGetUserDependedListOnListUpdating(boolean canGet) {
		synchronized (mContentsUpdateLock) {
			mCanGetUserDependedListOnListUpdating = canGet;
		}
	}

	/**
	 * Responses passed to purchase listeners for billing failure and for cancel or refund
	 * outcomes.
	 */
	public static final int IN_APP_BILLING_RESPONSE_ERROR = -100;
	public static final int IN_APP_BILLING_RESPONSE_CANCEL = -101;

	/**
	 * Counts list updates, lookups by cid and pending full checks; cover and preview tasks are not
	 * included.
	 */
	public boolean isRunningBackgroundEvent() {
		return isContentsListUpdating() || !mListByCidExecutorList.isEmpty() || isRunningContentCheckDelayEvaluation();
	}

	protected boolean isRunningContentCheckDelayEvaluation() {
		synchronized (mContentCheckDelayEvaluationFullList) {
			return !mContentCheckDelayEvaluationFullList.isEmpty();
		}
	}

	/**
	 * For an uncached id it posts a lookup to mHandler and blocks until it answers, so it must not
	 * run on mHandler's thread. The result is read from the cache again and may still be null; an
	 * interrupt returns null.
	 */
	public MGOnlineContentsListItem getContentsListItemByContentIDFromServerIfNecessary(final String contentId) {
		final MGOnlineContentsListItem item = getContentsListItemByContentID(contentId);
		if (item == null) {
			final CountDownLatch latch = new CountDownLatch(1);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					requestContentsListByCid(contentId, new GetContentsListConnectionListener() {
						@Override
						public void OnGetContentsListConnection(int responseState, byte[] body,
								String httpResponse) {
							latch.countDown();
						}
					}, false);
				}
			});
			try {
				latch.await();
				return getContentsListItemByContentID(contentId); 
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return item;
	}

	/**
	 * False for a null, empty or fourteen-zero stamp, the value clearContentsList writes.
	 */
	public boolean isContentsUpdateSuccessfulOnce() {
		final String lastUpdate = getLastUpdate();
		return lastUpdate != null && !lastUpdate.equals("") &&
				!lastUpdate.equals("00000000000000");
	}

	/**
	 * True while the list is still empty and an authentication or list update is under way.
	 */
	public boolean isStartupOnlineContentsList() {
		return isOnlineContentsListEmpty() && (mNetworkConnection.isDoAuth() || isContentsListUpdating());
	}
	
	public ContentsManagerToolsForSync getContentsMangerToolsForSync() {
		return mContentsManagerToolsForSync;
	}

	/**
	 * List updates may run only when they are not prohibited, the app is online, and no order or
	 * download is in progress.
	 */
	public boolean checkConditionCanExecuteUpdateContentsList() {
		return !mNetworkConnection.isProhibitUpdateList() && !MGConnectionManager.getOfflineStatus()
				&& !isOrderProcess() && !mDownloadManager.isDownloading();

	}

}
