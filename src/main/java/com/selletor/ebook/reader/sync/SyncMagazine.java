/*
 * Pulls the magazine shelf from the server and mirrors it locally. run() fetches the magazine set
 * list and applies the first set as one magazine shelf, fetching that set's contents by content
 * id. It then pushes and pulls the shelf's sort setting, and finally deletes local data for
 * content ids that dropped out since the previous run. A static flag, claimed by a synchronized
 * test-and-set, keeps runs from overlapping. setManagers must be called first, since every step
 * reads the managers, device id and listener it stores. Results go to the listener's
 * onFinishResult and, for an empty or unparsable set list, to a DONE_SYNC message on the shelf
 * screen's handler.
 */
package com.selletor.ebook.reader.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.talbeza.android.util.DateUtils;
import com.talbeza.android.util.ScreenUtils;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.bookshelf.Bookshelf;
import com.selletor.ebook.reader.bookshelf.CIDPreferenceManager;
import com.selletor.ebook.reader.bookshelf.MagazineDB;
import com.selletor.ebook.reader.bookshelf.MagazineShelfActivity;
import com.selletor.ebook.reader.bookshelf.Magazineshelf;
import com.selletor.ebook.reader.bookshelf.ShelfBookInfo;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGOnlineContentsListItemForDBStore;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.util.SearchUtils;
import com.selletor.ebook.reader.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * run() waits on each HTTP response in turn (set list, contents by id, shelf push, shelf pull), so
 * a single run can take several network round trips.
 */
public class SyncMagazine implements Runnable{

	/**
	 * App-data key for the server timestamp saved after a successful shelf-info pull;
	 * connectPushMagazineShelfInfo sends it back as the push timestamp.
	 */
	private final static String LAST_SYNC_DATE_DB_KEY = "MAGAZINE_SHELF_LAST_SYNC_DATE";
	private MGDatabaseManager mDbmgr = null;
	/**
	 * Static, like the listener and device id below, so a setManagers call on any instance
	 * replaces these values for every instance, while mDbmgr and mAccmgr stay per instance.
	 */
	private static MGPurchaseContentsManager mCtmgr = null;
	private static SyncTargetBase.SyncTargetListener mSyncTargetListener = null;
	private MGAccountManager mAccmgr = null;
	private static String mDeviceId = null;
	/**
	 * Endpoint URLs are built once, when the class is loaded, through SLIM.makeUrlString.
	 */
	private final static String PULL_MAGAZINE_SHELF_URL = SLIM.makeUrlString("v1/magazine_set/list");
	private final static String PUSH_MAGAZINE_SHELF_INFO = SLIM.makeUrlString("account_magazine_shelf_info/push");
	private final static String PULL_MAGAZINE_SHELF_INFO = SLIM.makeUrlString("account_magazine_shelf_info/pull");
	private final static String URL_LIST_BY_CID = SLIM.makeUrlString("contents/magazine_list_by_cid");
	/**
	 * Shared by all instances: set by checkForMagazineSyncRunning, cleared by run() after the pull
	 * and also inside applyMagazineContentsJsonDataToBookshelfDb.
	 */
	private static boolean isMagazineBeingSynced = false;

	/**
	 * Must be called before run(); the pull, contents, push and cleanup steps all dereference
	 * these managers, and the push and pull requests send the device id.
	 */
	public void setManagers(final MGDatabaseManager argMDbmgr,
			final MGPurchaseContentsManager argMCtmgr,
			final MGAccountManager argMAccmgr, String argMDeviceId,
			SyncTargetBase.SyncTargetListener argListener) {
		mDbmgr = argMDbmgr;
		mCtmgr = argMCtmgr;
		mAccmgr = argMAccmgr;
		mDeviceId = argMDeviceId;
		mSyncTargetListener = argListener;
	}

	/**
	 * A run that finds the flag already claimed returns at once without calling the listener.
	 */
	public void run() {
		// Skip if a magazine sync is already running
		boolean isAlreadyRunning = checkForMagazineSyncRunning();
		if (!isAlreadyRunning) {
			Log.d("TrongNK", "doMagazineShelfPullSync");
			doMagazineShelfPullSync();
			// Reached whenever doMagazineShelfPullSync returns normally, so a failed pull still
			// frees the flag for the next run.
			isMagazineBeingSynced = false;
		}
	}

	/**
	 * Test-and-set: if the flag is free it is claimed and false is returned, so the caller
	 * proceeds; if it is already claimed, true is returned and nothing changes.
	 */
	private synchronized boolean checkForMagazineSyncRunning() {
		boolean res = false;
		if (!isMagazineBeingSynced) {
			isMagazineBeingSynced = true;
		} else {
			res = true;
		}
		return res;
	}

	/**
	 * Lets other code see whether a run currently holds the sync flag.
	 */
	public static boolean isMagazineBeingSynced() {
		return isMagazineBeingSynced;
	}

	/**
	 * Posts a form body of the form "AID=…&AVER=…" to the set-list endpoint; the wrapper's result
	 * may be null, which the caller handles.
	 */
	private MGConnectionManager.MGResponse connectPullMagazineshelfData2() {
		StringBuilder in_url = new StringBuilder(PULL_MAGAZINE_SHELF_URL);
		StringBuilder param_buf = new StringBuilder();

		/* AID */
		param_buf.append("AID=");
		param_buf.append("TSBA01A");

		/* AVER */
		param_buf.append("&AVER=");
		param_buf.append("1.3.5");

		return MGConnectionManager.connectHttpPostWrapper(in_url.toString(), param_buf.toString(), true, false, -1, -1L);
	}

	/**
	 * A null response is replaced with a synthetic one carrying the system-error code and HTTP
	 * code -1, so this method returns a non-null response whenever it returns at all.
	 */
	private MGConnectionManager.MGResponse connectPullMagazineshelfData() throws JSONException, IOException, ParseException {
		MGConnectionManager.MGResponse response = connectPullMagazineshelfData2();
		if (response == null) {
			// 通信に失敗
			response = new MGConnectionManager.MGResponse();
			response.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR;
			response.httpResCode = -1;
		}
		// The switch only logs for OK and NOUPDATE; every state, errors included, returns the
		// response unchanged, and the caller judges the result from the body.
		int responseState = MGConnectionManager.getResponseStateByCode(response.code);
		switch (responseState) {
		case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK:
		case MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE:
			Log.d("QuangNV5", "MagazineShelfSync#connectPullMagazineshelfData() done");
			break;
		default:
			break;
		}
		return response;
	}

	/**
	 * Because connectPullMagazineshelfData replaces null responses, the null branch below is
	 * reached only when one of the caught exceptions was thrown.
	 */
	private void doMagazineShelfPullSync() {
		MGConnectionManager.MGResponse response = null;
		try {
			response = connectPullMagazineshelfData();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (response == null) {
			Log.e("QuangNV5", "doMagazineShelfPullSync->connectPullMagazineshelfData failed. Null returned.");
			if (mSyncTargetListener != null) {
				Log.e("TrongNK", "SyncMagazine#onFinishResult result=" + SyncTargetBase.Result.RESULT_NG_WITH_NETWORK);
				mSyncTargetListener.onFinishResult(SyncTargetBase.Result.RESULT_NG_WITH_NETWORK, null);
			}
		} else {
			String magazineSetJson = null;
			try {
				// For the synthetic error response, body is expected to be null, so this
				// constructor throws and the generic catch below reports RESULT_NG_WITH_NETWORK.
				magazineSetJson = new String(response.body,"UTF-8");
			} catch (UnsupportedEncodingException e2) {
				Log.e("QuangNV5", "doMagazineShelfPullSync->connectPullMagazineshelfData UnsupportedEncodingException is catched.");
				e2.printStackTrace();
				if (mSyncTargetListener != null) {
					Log.e("TrongNK", "SyncMagazine#onFinishResult result=" + SyncTargetBase.Result.RESULT_NG_WITH_NETWORK);
					mSyncTargetListener.onFinishResult(SyncTargetBase.Result.RESULT_NG_WITH_NETWORK, null);
				}
				return;
			} catch (Exception e1){
				e1.printStackTrace();
				if (mSyncTargetListener != null) {
					Log.e("TrongNK", "SyncMagazine#onFinishResult result=" + SyncTargetBase.Result.RESULT_NG_WITH_NETWORK);
					mSyncTargetListener.onFinishResult(SyncTargetBase.Result.RESULT_NG_WITH_NETWORK, null);
				}
				Log.e("QuangNV5", "doMagazineShelfPullSync->connectPullMagazineshelfData response.body is null.");
				return;
			}
			// Order matters: the shelf and its contents are stored first, then cleanup parses the
			// same JSON again to find content ids that are no longer listed.
			this.applyMagazineShelfJsonDataToBookshelfDb(magazineSetJson);
			cleanup(magazineSetJson);
		}
	}

	/**
	 * Diffs the content ids of sets with permission 1 against the list saved by the previous run.
	 * For example, old [A, B, C] and new [B, C, D] give removeList [A]. The saved list then
	 * becomes [B, C, D].
	 */
	private void cleanup(String magazineSetJson) {
		ArrayList<String> new_cid_list = new ArrayList<String>();
		ArrayList<String> removeList = new ArrayList<String>();
		ArrayList<String> oldList = this.loadOldSyncCidList();

		// A parse error stops collection partway; ids gathered so far still count, so every old id
		// not yet seen is treated as removed, and the partial list is saved.
		try {
			JSONArray jsonResponse = new JSONArray(magazineSetJson);
			for (int i = 0; i < jsonResponse.length(); i++) {
				JSONObject jsonObj = jsonResponse.getJSONObject(i);

				// Sets whose permission is not 1 contribute no ids, so ids they held in the
				// previous run end up in removeList.
				if (jsonObj.getInt("permission") == 1) {
					JSONArray contents = jsonObj.getJSONArray("contents");
					for (int j = 0; j < contents.length(); j++)
						new_cid_list.add(contents.getJSONObject(j)
								.getString("content_id"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Linear contains on each old id, so the cost grows with old size times new size.
		for (int i = 0; i < oldList.size(); i++) {
			if (new_cid_list.contains(oldList.get(i)) == false)
				removeList.add(oldList.get(i));
		}

		// After this loop the new list is saved unconditionally, replacing the previous run's list
		// even when no id was removed.
		for (String e : removeList) {
			Log.d("LuongPV", "SyncMagazine, Deleted cid => " + e);
			// 1- Xoa khoi database
			// 2- Xoa khoi thu vien
			ArrayList<Bookshelf> bookshelfList = mDbmgr.getBookshelfList();
			for (Bookshelf bs : bookshelfList) {
				// Only shelves whose type sits at index 1 of Bookshelf.ShelfType are examined; any
				// other shelf is skipped.
				if (Bookshelf.ShelfType.indexOf(bs.getShelfType()) != 1) {
					Log.d("LuongPV", "Bookshelf with name: " + bs.getName() + " is not a home bookshelf");
					continue;
				}
				// The deletion steps run once for each examined shelf that does not list the id,
				// so with two such shelves they repeat for the same id.
				if (!mDbmgr.getContentIDList(bs.getUUID()).contains(e)) {
					Log.d("LuongPV", "Don't contains");
					// Removes the id from the contents manager, the contents-list table and the
					// download list, then deletes its downloaded files.
					MGContentsManager.removeContentID(e);
					mDbmgr.deleteContentsListByCid(e);
					// Delete Downloadlistitem safe
					mDbmgr.deleteDownloadListItemSafe(e);
					// Delete content out of Local Storage
					boolean isDeleted = PBApplication.instance.getContentsManager().deleteDownloadContents(
							e, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
						@Override
						public void onDeleteReady() {

						}
					});
					if (isDeleted) {
						Log.d("LuongPV","SyncMagazine#delete item "	+ e + " successfully");
					} else {
						Log.d("LuongPV","SyncMagazine#delete item " + e	+ " failed");
					}

					// Delete bookmark and resume information
					mDbmgr.deleteBookMarkPageByCID(e);
					mDbmgr.deleteBookMarkNumberByCID(e);
					mDbmgr.deleteResumePageSafe(e);
				}
			}
		}

		// Store new cid list to sharedpref
		saveOldSyncCIDList(new_cid_list);
	}

    /**
     * Returns the id list saved by the previous run, or an empty list when none is stored, so the
     * first run removes nothing.
     */
    private ArrayList<String> loadOldSyncCidList() {
		ArrayList<String> cidListMg;
		CIDPreferenceManager ContentPrefManager = new CIDPreferenceManager(
				PBApplication.instance.getApplicationContext().getApplicationContext());
        cidListMg = ContentPrefManager.getMGCidList();

		if (cidListMg == null)
			cidListMg = new ArrayList<String>();
        return cidListMg;
    }

	/**
	 * Clears the stored list and refills it with cidList before committing, so afterwards the
	 * preference holds exactly cidList.
	 */
	private void saveOldSyncCIDList(ArrayList<String> cidList) {
		ArrayList<String> cidListMg;
		CIDPreferenceManager ContentPrefManager = new CIDPreferenceManager(
				PBApplication.instance.getApplicationContext().getApplicationContext());
        cidListMg = ContentPrefManager.getMGCidList();

		if (cidListMg == null)
			cidListMg = new ArrayList<String>();

		cidListMg.clear();
		cidListMg.addAll(cidList);

		ContentPrefManager.setMGListToPref(cidListMg);
		ContentPrefManager.commitMG();
    }

    /**
     * Parses the set list, builds one Magazineshelf from its first set and hands it to
     * applyMagazineContentsJsonDataToBookshelfDb. It reports RESULT_OK at the end whatever
     * happened in between.
     */
    private void applyMagazineShelfJsonDataToBookshelfDb(String magazineSetJson) {
		final MagazineDB db = MagazineDB.getInstance();
		String mMagShelfUUID = "";
		JSONArray arrObj = null;

		ArrayList<Magazineshelf> setList = new ArrayList<Magazineshelf>();

		try {
			arrObj = new JSONArray(magazineSetJson);
			// An empty array marks isValueMagazineSync true and posts DONE_SYNC; no shelf or
			// contents are stored in that case.
			if (arrObj == null || arrObj.length() == 0) {
				saveIsValueMagazineSync(true);
				if (MagazineShelfActivity.mHandler != null) {
					Message message = MagazineShelfActivity.mHandler
							.obtainMessage();
					message.what = MagazineShelfActivity.DONE_SYNC;
					MagazineShelfActivity.mHandler
							.sendMessage(message);
				}
			}
		} catch (org.json.JSONException e) {
			// Text that is not a JSON array is handled like an empty array: the sync-state flag is
			// saved and DONE_SYNC is posted if the handler exists.
			Log.e("QuangNV5", "magazineSetJson is not a JSONArray");
			saveIsValueMagazineSync(true);
			if (MagazineShelfActivity.mHandler != null) {
				Message message = MagazineShelfActivity.mHandler
						.obtainMessage();
				message.what = MagazineShelfActivity.DONE_SYNC;
				MagazineShelfActivity.mHandler
						.sendMessage(message);
			}
		}
		// Reached only with at least one set; the block below reads only index 0.
		if (arrObj != null && arrObj.length() > 0) {
			// Only the first magazine set is applied
			int i = 0;
			if (i < arrObj.length()) {
				// A fixed shelf UUID, so each run writes the shelf under the same id.
				mMagShelfUUID = "00000000-0000-0000-0000-000000000001";
				List<String> contentsIds = new ArrayList<String>();
				try {
					JSONObject mNode = arrObj.getJSONObject(i);
					String title;
					try {
						// A missing or empty title falls back to a fixed default title, used as
						// both name and description.
						title = mNode.getString("title");
						if (title.length() < 1)
							title = "読み放題";
					}
					catch (org.json.JSONException e) {
						title = "読み放題";
					}
					// The shelf's permission flag is true when the set's "permission" value equals
					// "1" as a string, case ignored.
					Magazineshelf mMagShelf = new Magazineshelf(mMagShelfUUID, title, title,
							Magazineshelf.SortType.LAST_OPEN_DATE, Magazineshelf.ShelfType.MAGAZINE_SHELF, db,
							(mNode.getString("permission").equalsIgnoreCase("1")) ? true : false);
					if (i == 0)
						setList.add(mMagShelf);

					// Content ids are collected in server order; they become the CID query
					// parameter below.
					JSONArray mContentList = mNode.getJSONArray("contents");
					for (int j = 0; j < mContentList.length(); j++) {
						JSONObject mContentNode = mContentList.getJSONObject(j);
						ShelfBookInfo currentInfo = new ShelfBookInfo();
						currentInfo.setID(mContentNode.getString("content_id"));
						contentsIds.add(mContentNode.getString("content_id"));
					}
				} catch (org.json.JSONException e) {
					Log.e("QuangNV5", "applyMagazineShelfJsonDataToBookshelfDb->JSONException catched.");
					e.printStackTrace();
				}
				// The contents request is a GET whose CID value joins the ids with an encoded
				// space. For example, ids [X, Y, Z] give "&CID=X+Y+Z". The ids themselves are
				// appended without encoding.
				StringBuilder reqUrl = new StringBuilder(URL_LIST_BY_CID);

				/* AID */
				reqUrl.append("?AID=");
				reqUrl.append("TSBA01A");

				/* AVER */
				reqUrl.append("&AVER=");
				reqUrl.append("1.3.5");
				// CID
				reqUrl.append("&CID=");
				boolean needSepalator = false;
				for (String cid : contentsIds) {
					if (needSepalator == true) {
						try {
							reqUrl.append(URLEncoder.encode(" ", "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						needSepalator = true;
					}
					reqUrl.append(cid);
				}

				// A null response makes mRes.body throw NullPointerException, which is caught and
				// logged. The same catch also swallows any NullPointerException thrown inside the
				// contents step.
				MGConnectionManager.MGResponse mRes = MGConnectionManager.connectHttpGetWrapper(reqUrl.toString(), null, true, true, -1, -1);
				try {
					applyMagazineContentsJsonDataToBookshelfDb(mRes.body, setList);
				} catch (NullPointerException e) {
					Log.e("QuangNV5", "applyMagazineShelfJsonDataToBookshelfDb->NullPointerException catched.");
					e.printStackTrace();
				}
			}
			// Marked true whenever the set list was non-empty, even if the contents step failed.
			saveIsGotMagazine(true);
		}

		// Reported on every path through this method, including an empty or unparsable set list.
		if (mSyncTargetListener != null) {
			Log.d("TrongNK", "SyncMagazine#onFinishResult result=" + SyncTargetBase.Result.RESULT_OK);
			mSyncTargetListener.onFinishResult(SyncTargetBase.Result.RESULT_OK, null);
		}
	}

	/**
	 * save that magazines were received
	 * @param isGotMagazine
	 */
	private void saveIsGotMagazine(boolean isGotMagazine){
		// commit() writes the flag synchronously to the preference file shared with
		// MagazineShelfActivity, and saveIsValueMagazineSync uses the same file.
		SharedPreferences pref = PBApplication.instance.getApplicationContext()
				.getSharedPreferences(MagazineShelfActivity.SHARED_PREFERECNE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();		
		editor.putBoolean("isGotMagazine", isGotMagazine);
		editor.commit();
	}

	/**
	 * save the magazine sync state
	 * @param state
	 */
	private void saveIsValueMagazineSync(boolean state){
		SharedPreferences pref = PBApplication.instance.getApplicationContext()
				.getSharedPreferences(MagazineShelfActivity.SHARED_PREFERECNE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();		
		editor.putBoolean("isValueMagazineSync", state);
		editor.commit();
	}

	/**
	 * Decodes the contents response with JSONIC, which yields Map, ArrayList and BigDecimal
	 * values, hence the casts. It stores each valid item, binds the stored ids to the shelf, then
	 * pushes and pulls shelf settings. Every return path yields false.
	 */
	private boolean applyMagazineContentsJsonDataToBookshelfDb(byte[] magazineSetJson, ArrayList<Magazineshelf> setList) {
		final MagazineDB db = MagazineDB.getInstance();
		ArrayList<Object> arrObj2 = null;
		ArrayList<Object> node = null;
		String resolution = null;
		try {
			arrObj2 = (ArrayList<Object>)JSON.decode(new ByteArrayInputStream(magazineSetJson));
			// Only the first element of the response is read, taking its "contents" list and its
			// "resolutions" map of key to width.
			Map<String, Object> firstNode = (Map<String, Object>)arrObj2.get(0);
			Map<String, Object> resolutions = null;
			node = (ArrayList<Object>)firstNode.get("contents");
			if (firstNode != null) {
				resolutions = (Map<String, Object>)firstNode.get("resolutions");
			}else {
				Log.w("QuangNV5", "applyMagazineContentsJsonDataToBookshelfDb() resolutions not found.");
				return false;
			}

			String bestResolution = null;
			int current_resolution_width = 0;
			// Picks the widest resolution that is still strictly narrower than the portrait screen
			// width. For example, with a screen width of 1080 and widths {s:720, m:1080, l:1536},
			// 1080 fails the strict test and s wins. If none fits, the method returns before
			// storing anything.
			for (String key : resolutions.keySet()) {
				int resolution_width = ((BigDecimal)resolutions.get(key)).intValue();
				if(ScreenUtils.getScreenWidthPortrait(PBApplication.instance) > resolution_width && resolution_width > current_resolution_width) {
					current_resolution_width = resolution_width;
					bestResolution = key;
				}
			}
			if (bestResolution == null) {
				Log.w("QuangNV5", "applyMagazineContentsJsonDataToBookshelfDb() resolution not found.");
				return false;
			}
			resolution = bestResolution;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The pattern is handed to convertContentVerInt2Str to turn each numeric version into its
		// string form.
		Pattern versionSeparateIntPattern = MGContentsManager.generateContentVersionSeparateIntPattern();
		// Used only for the two halves of content_free_period; deliver and purchase dates use the
		// full format from DateUtils.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat format_full = DateUtils.getSimpleDataFormatFull();

		// One store item is reused for all contents; set() overwrites every field before each
		// addContentToDbAndList call.
		MGOnlineContentsListItemForDBStore dbItem = new MGOnlineContentsListItemForDBStore();
		ArrayList<String> CIDList = new ArrayList<String>();

		CIDPreferenceManager ContentPrefManager = new CIDPreferenceManager(PBApplication.instance.getApplicationContext());

		ArrayList<String> cidListStopDay = null;
		cidListStopDay = ContentPrefManager.getStopDayCidList();
		// Each failed check on an item ends in continue, so only items that pass every check reach
		// storage and CIDList.
		for(int i = 0; i < node.size(); i++) {
			Map<String, Object> itemNode = (Map<String, Object>)node.get(i);
			String content_id;
			String title = null;

			String title2 = null;
			String content_version = null;
			String content_cover_url = null;
			String price = null;
			int content_currency;
			int content_purchased = 0;
			long cover_timestamp = 0;
			String description = null;
			String tags = null;
			String series = null;
			int volume = -1;
			String description2 = null;
			String author = null;
			String author2 = null;
			String publisher = null;
			int rating = 0;
			String genre = null;
			String preview = null;
			Date free_period_start = null;
			Date free_period_end = null;
			int sort_code = 0;
			Date deliver_start = null;
			String product_id = null;
			Date purchasedDate = null;
			boolean isLookInside = false;
			int v1page = 0;
			String publisher2 = null;
			String magazine;
			String bookSize2 = null;
			boolean supportReadingAloud = false;
			String storeUrl = null;
			String subsequentId = null;
			ArrayList<MGOnlineContentsListItem.TagGroup> tagGroups = new ArrayList<MGOnlineContentsListItem.TagGroup>();
			boolean available = true;
			if (itemNode.containsKey("content_id")) {
				content_id = (String)itemNode.get("content_id");
				if (content_id.length() == 0) {
					Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() contents id lenght is 0");
					continue;
				}
				if (itemNode.containsKey("latest_versions")) {
					Map<String, Object> versions = (Map<String, Object>)itemNode.get("latest_versions");

					String selectedFormat = null;
					// The format is the first entry of the configured format list that the item's
					// latest_versions contains, so that list's order sets format priority.
					for (String availableFormat : SLIM_CONFIG.CONFIG_USE_CONTENT_FORMAT_LIST) {
						if (versions.containsKey(availableFormat)) {
							selectedFormat = availableFormat;
							break;
						}
					}
					if (selectedFormat == null) {
						Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() format not found resolution=" + resolution);
						continue;
					}
					Map<String, Object>format_versions = (Map<String, Object>)versions.get(selectedFormat);
					// The item needs a version for the resolution chosen above; a missing or null
					// version, or an empty converted string, skips it.
					if (format_versions != null && format_versions.containsKey(resolution)) {
						BigDecimal version = (BigDecimal)format_versions.get(resolution);
						if (version == null) {
							Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() version == null");
							continue;
						}
						content_version = MGContentsManager.convertContentVerInt2Str(version.intValue(), versionSeparateIntPattern);
						if (content_version == null || content_version.length() == 0) {
							Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() content_vertion == null or lenght is 0");
							continue;
						}

						int content_format = MGContentsManager.convertContentFormatStrToInt(selectedFormat);
						if (itemNode.containsKey("content_name")) {
							title = (String)itemNode.get("content_name");
							if (title.length() == 0) {
								Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() title lenght is 0");
								continue;
							}
							if (itemNode.containsKey("content_description")) {
								description = (String)itemNode.get("content_description");
							}
							// The cover comes from content_cover_url, else content_thumbnail; an
							// empty value under the key that is present skips the item rather than
							// trying the other key.
							if (itemNode.containsKey("content_cover_url")) {
								content_cover_url = (String)itemNode.get("content_cover_url");
								if (content_cover_url.length() == 0) {
									Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() content_cover_url's lenght is 0");
									continue;
								}
							} else if (itemNode.containsKey("content_thumbnail")) {
								content_cover_url = (String)itemNode.get("content_thumbnail");
								if (content_cover_url.length() == 0) {
									Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() content_thumbnail's lenght is 0");
									continue;
								}
							} else {
								Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() thumbnail not found");
								continue;
							}

							if (itemNode.containsKey("content_cover_timestamp")) {
								cover_timestamp = DateUtils.convertDateStrToMSec((String)itemNode.get("content_cover_timestamp"));
							}
							if (itemNode.containsKey("content_price")) {
								price = (String) itemNode.get("content_price");
								if (price.length() == 0) {
									Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() price's length is 0");
									continue;
								}
							} else {
								Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() content_price not found");
								continue;
							}
							// Price and currency are required; currency "JPY" maps to 0 and any
							// other non-empty code to 1.
							if (itemNode.containsKey("content_currency")) {
								String currency = (String) itemNode.get("content_currency");
								if (currency.length() == 0) {
									Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() currrency's lenght is 0");
									continue;
								}
								content_currency = (currency.equals("JPY") ? 0 : 1);
							} else {
								Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() currrency not found");
								continue;
							}
							// Purchase state comes from content_purchased, else content_state,
							// parsed as an integer; if neither is present it stays 0 and the item
							// is kept.
							if (itemNode.containsKey("content_purchased")) {
								if (((String)itemNode.get("content_purchased")).length() == 0){
									Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() content_purchased's lenght is 0");
									continue;
								} else {
									content_purchased = Integer.valueOf((String)itemNode.get("content_purchased"));
								}
							} else if (itemNode.containsKey("content_state")) {
								if (((String)itemNode.get("content_state")).length() == 0) {
									Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() content_state's lenght is 0");
									continue;
								} else {
									content_purchased = Integer.valueOf((String)itemNode.get("content_state"));
								}
							} else{
								Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() purchased not found");
							}
							// For each tag node, the configured tag group types are tried in
							// order; the first key present yields one TagGroup and the break stops
							// the search, so each node adds at most one group.
							if (itemNode.containsKey("content_tags")) {
								ArrayList<Object> tagsNode = (ArrayList<Object>)itemNode.get("content_tags");
								for (int j=0; j<tagsNode.size(); j++) {
									Map<String, Object> tagGroupNode = (Map<String, Object>)tagsNode.get(j);
									for (SLIM_CONFIG.TagGroupType tagGroupType : SLIM_CONFIG.mAvailableTagGroupList) {
										String tagGroupKey = tagGroupType.toString().toLowerCase();
										// Group keys are the lowercased type names, except PDF
										// settings, whose key is matched with mixed case.
										if (tagGroupKey.equalsIgnoreCase(SLIM_CONFIG.TagGroupType.PDF_SETTINGS.toString())) {
											tagGroupKey = "PDF_settings";
										}
										if(tagGroupNode.containsKey(tagGroupKey)) {
											ArrayList<MGOnlineContentsListItem.TagGroupInfo> tagGroupInfo = new ArrayList<MGOnlineContentsListItem.TagGroupInfo>();
											Map<String, Object> json_info = (Map<String, Object>)tagGroupNode.get(tagGroupKey);
											try {
												mCtmgr.generateAndAddTagGroupInfo(json_info, tagGroupInfo);
											} catch (org.json.JSONException e) {
												e.printStackTrace();
											}
											MGOnlineContentsListItem.TagGroup tagGroup = new MGOnlineContentsListItem.TagGroup(tagGroupType, tagGroupInfo);
											tagGroups.add(tagGroup);
											break;
										}
									}
								}
							}
							if (itemNode.containsKey("content_series")) {							
								series = (String)itemNode.get("content_series");
							}
							// An empty author is stored as null, the same as a missing one.
							if (itemNode.containsKey("content_author")) {
								author = (String)itemNode.get("content_author");
								if (author.length() == 0) {
									author = null;
								}
							} else {
								author = null;
							}
							if (itemNode.containsKey("content_author2")) {
								// Reading fields for author and title are normalized by
								// SearchUtils.normalizeFurigana before storage.
								author2 = SearchUtils.normalizeFurigana((String)itemNode.get("content_author2"));
							}
							if (itemNode.containsKey("content_publisher")) {
								publisher = (String)itemNode.get("content_publisher");
							}
							if (itemNode.containsKey("content_rating")) {
								rating = Integer.valueOf((String)itemNode.get("content_rating"));
							}
							if (itemNode.containsKey("content_name2")) {
								title2 = SearchUtils.normalizeFurigana((String)itemNode.get("content_name2"));
							}
							if (itemNode.containsKey("content_genre")) {
								genre = (String)itemNode.get("content_genre");
							}
							if (itemNode.containsKey("content_preview")) {
								preview = (String)itemNode.get("content_preview");
							}
							if (itemNode.containsKey("content_description2")) {
								description2 = (String)itemNode.get("content_description2");
							}
							// The period is split on runs of hyphens; only exactly two tokens are
							// parsed, each as yyyyMMdd, and any other count leaves both dates
							// null.
							if (itemNode.containsKey("content_free_period")) {
								String free_period = (String)itemNode.get("content_free_period");
								String delims = "[-]+";
								String[] tokens = free_period.split(delims);
								if (tokens.length == 2) {
									try {
										free_period_start = format.parse(tokens[0]);
										free_period_end = format.parse(tokens[1]);
									} catch (java.text.ParseException e) {
										e.printStackTrace();
									}
								}
							} else {
								free_period_start = null;
								free_period_end = null;
							}
							// Volume arrives as a string and defaults to -1 when absent; sort code
							// below arrives as a JSON number.
							if (itemNode.containsKey("content_volume")) {
								volume = Integer.valueOf((String)itemNode.get("content_volume"));
							} else {
								volume = -1;
							}

							if (itemNode.containsKey("content_sort_code")) {
								sort_code = ((BigDecimal)itemNode.get("content_sort_code")).intValue();
							}
							if (itemNode.containsKey("content_deliver_start_date")) {
								try {
									deliver_start = format_full.parse((String)itemNode.get("content_deliver_start_date"));
								} catch (java.text.ParseException e) {
									e.printStackTrace();
								}
							}

							if(itemNode.containsKey("content_deliver_stop_date")) {
								// store "cid<TAB>stop date"
								if (cidListStopDay == null)
									cidListStopDay = new ArrayList<String>();

								if (!cidListStopDay.contains(content_id))
									cidListStopDay.add(content_id + "\t"
											+ itemNode.get("content_deliver_stop_date"));
							}

							// The content type is taken from the first tag item of the first
							// CONTENT_TYPE group; otherwise it stays none.
							MGOnlineContentsListItem.ContentsType contents_type = MGOnlineContentsListItem.ContentsType.none;
							if (tagGroups != null && !tagGroups.isEmpty()) {
								for (MGOnlineContentsListItem.TagGroup group : tagGroups) {
									if (group.mTagGroupType == SLIM_CONFIG.TagGroupType.CONTENT_TYPE &&
											group.mTagGroupInfo != null && group.mTagGroupInfo.length != 0) {
										String contents_type_str = group.mTagGroupInfo[0].mTagItem;
										contents_type = MGOnlineContentsListItem.convertContentsType(contents_type_str);
										break;
									}
								}
							}
							if (itemNode.containsKey("available")) {
								available = (Boolean)itemNode.get("available");
							}
							// For an item already known to the contents manager, the local
							// purchase state and date are kept and the server's values are
							// ignored.
							final MGOnlineContentsListItem currentItem = MGContentsManager.getContentsListItemByContentID(content_id);
							boolean isPurchased;
							if (currentItem == null) {
								// A new item counts as purchased only when its purchase state is
								// non-zero and its price is not "0"; for example, state 1 with
								// price "0" is not purchased.
								isPurchased = (content_purchased == 0 || price.equals("0")) ? false : true;
								if (itemNode.containsKey("content_purchased_date")) {
									// Both android.net.ParseException, which is unchecked, and
									// java.text.ParseException are caught, leaving the date null.
									try {
										purchasedDate = format_full.parse((String)itemNode.get("content_purchased_date"));
									} catch (ParseException e) {
										e.printStackTrace();
										purchasedDate = null;
									} catch (java.text.ParseException e) {
										e.printStackTrace();
										purchasedDate = null;
									}
								}
							} else {
								isPurchased = currentItem.isPurchased();
								purchasedDate = currentItem.getPurchasedDate();
							}
							if (itemNode.containsKey("content_look_inside")) {
								int lookinside = Integer.valueOf((String)itemNode.get("content_look_inside"));
								if (lookinside == 1) {
									isLookInside = true;
								}
							}
							if (itemNode.containsKey("content_publisher")) {
								publisher2 = (String)itemNode.get("content_publisher");
							}
							// Each item stored here is tagged with the fixed kind "magazine".
							magazine = "magazine";
							if (itemNode.containsKey("ebook_size")) {
								bookSize2 = (String)itemNode.get("ebook_size");
							}
							if (itemNode.containsKey("isReadingAloud")) {
								supportReadingAloud = (Boolean)itemNode.get("isReadingAloud");
							}
							if (itemNode.containsKey("content_store_url")) {
								storeUrl = (String)itemNode.get("content_store_url");
							} 

							// Several fields keep their initial values here: tags, product id and
							// subsequent id stay null, and v1page stays 0.
							MGOnlineContentsListItem item = new MGOnlineContentsListItem(
									content_id,
									title, title2, content_cover_url, cover_timestamp,
									description, description2,
									price,
									content_currency,
									content_version, tags, series, volume,
									author, author2, publisher,
									rating, genre, preview, sort_code, deliver_start, contents_type,
									publisher2, magazine, bookSize2, supportReadingAloud, storeUrl, subsequentId,
									tagGroups, available, isPurchased, purchasedDate, isLookInside,
									content_format, v1page, false,
									mCtmgr.getCoverRederer(),
									mDbmgr, MGContentsManager.mOnlineContentsItemCacheReadLock, 
									MGContentsManager.mOnlineContentsItemCacheWriteLock);
							// Purchase state and date are read back from the built item, so a
							// locally known item keeps its own values in the database row too.
							dbItem.set(content_id, product_id, title, title2, content_cover_url, cover_timestamp, description, description2, price, content_currency, item.isPurchased(),
									content_version, tags, series, volume, author, author2, publisher, rating, genre, preview, item.getPurchasedDate(), free_period_start, free_period_end,
									item.hasLookInside(), sort_code, deliver_start, publisher2, magazine, bookSize2, supportReadingAloud, storeUrl, subsequentId,
									tagGroups, available, content_format, v1page, false);
							// The item is written through the writable database and added to the
							// list, then refreshed as a magazine item; only then is its id added
							// to CIDList.
							mCtmgr.addContentToDbAndList(mDbmgr.publicGetWritableDatabase(),
									false, item, dbItem);
							mCtmgr.refreshOnlineContentsListItemForMagazine(item, false, false);
							CIDList.add(content_id);
						} else {
							Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() title not found");
							continue;
						}

					} else {
						Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() format not found or taget resolution not found. resolution=" + resolution);
						continue;
					}
				} else {
					Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() not found latest_version");
					continue;
				}
			} else {
				Log.w("QuangNV5", "addContentsListAndDeleteDbIfNecessary() contents id not found");
				continue;
			}
		}

		// If storing the shelf fails, the sync flag is cleared and the id binding, push and pull
		// are all skipped.
		boolean result = db.storeBookshelfList(setList, true);
		if (!result) {
			isMagazineBeingSynced = false;
		}
		else {
			// Binds the stored ids to the shelf, then pushes local sort changes before pulling the
			// server's; a null push result, as when nothing changed, is only logged.
			db.storeBookCIDList(setList.get(0), CIDList);
			MGConnectionManager.MGResponse res = connectPushMagazineShelfInfo();
			if (res == null) {
				Log.e("QuangNV5", "connectPushMagazineShelf() response is null!");
			}
			res = connectPullMagazineShelfInfo(db);
			if (res == null) {
				Log.e("QuangNV5", "connectPullMagazineShelf() response is null!");
			} else {
				String connectPullRes = null;

				try {
					connectPullRes = new String(res.body,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.e("QuangNV5","connectPullMagazineShelf() UnsupportedEncodingException catched!");
				}
				try {
					// Reads the first entry of "shelves" for its sort mode, applies it to the
					// stored shelf and saves the server timestamp for the next push.
					JSONObject objMagazineShelf = new JSONObject(connectPullRes);	
					JSONObject objShelf = objMagazineShelf.getJSONArray("shelves").getJSONObject(0);
					String mSortMode = objShelf.getString("sort_mode");
					Magazineshelf mUpdatedSort = setList.get(0);
					mUpdatedSort.setSortType(convertSortType(mSortMode));
					setList.add(0,mUpdatedSort);
					db.storeBookshelfList(setList, false);						
					String mSortTimestamp = objMagazineShelf.getString("timestamp");
					MGDatabaseManager.setAppDataSafe(LAST_SYNC_DATE_DB_KEY, mSortTimestamp);
				} catch (org.json.JSONException e) {
					e.printStackTrace();						
				}
				// Cleared only when the pull returned a response; otherwise run() clears the flag
				// once the whole pull finishes.
				isMagazineBeingSynced = false;
			}
		}
		return false;
	}

	/**
	 * Builds {"timestamp": …, "shelves": [...]} from the stored magazine shelves. The timestamp is
	 * the last synced one, or the current time when none is saved.
	 */
	private MGConnectionManager.MGResponse connectPushMagazineShelfInfo() {
		final MGDatabaseManager dbmgr = mDbmgr;
		Map<String, Object> root = new HashMap<String, Object>();
		String json = null;
		StringBuilder param_buf = null;

		String lastSyncDate = dbmgr.getAppData(LAST_SYNC_DATE_DB_KEY);
		SimpleDateFormat full = DateUtils.getSimpleDataFormatFull();
		String timestamp = (lastSyncDate != null) ? lastSyncDate : full.format(new Date());

		root.put("timestamp", timestamp);

		ArrayList<Object> shelves = new ArrayList<Object>();
		root.put("shelves", shelves);

		ArrayList<Magazineshelf>orgList = MagazineDB.getInstance().getMagazineshelfList();
		for (int i=0; i<orgList.size(); i++) {
			Map<String, Object> node = new HashMap<String, Object>();
			Magazineshelf shelf = orgList.get(i);
			String id = shelf.getUUID();

			// Returns null, sending nothing, as soon as any shelf is unchanged; with a single
			// shelf the push happens only when that shelf changed.
			if (!dbmgr.isBookshelfChanged(id)) {
				Log.d("QuangNV5", "mDbmgr.isBookshelfChanged() returned false. No need to push. connectPushMagazineShelfInfo() will returns null");
				return null;
			}
			// The changed mark is cleared here, before the request is made.
			dbmgr.resetBookshelfChanged(id);
			// Each shelf node sends its id upper-cased, an empty name, type main_shelf, an empty
			// contents list and its sort mode as a server string.
			node.put("id", id.toUpperCase());
			node.put("name","");
			node.put("changed", 1);
			node.put("description", shelf.getDescription());
			node.put("type", "main_shelf");
			ArrayList<Object> contents = new ArrayList<Object> ();
			node.put("contents", contents);
			node.put("sort_mode", convertSortType(shelf.getSortType()));
			shelves.add(node);			
		}

		json = JSON.encode(root);

		try {		
			/* DID */
			param_buf =  new StringBuilder("DID=");
			param_buf.append(mDeviceId);

			/* EMAIL/USERID/ACCOUNTID */
			if(TextUtils.isEmpty(mAccmgr.getAccountType())){
				param_buf.append("&EMAIL=");
				param_buf.append(StringUtils.getURLEncodedString(mAccmgr.getAccount()));
			}else{
				int type = Integer.valueOf(mAccmgr.getAccountType());
				if(type == 1){
					param_buf.append("&EMAIL=");
					param_buf.append(StringUtils.getURLEncodedString(mAccmgr.getAccount()));	
				}else if(type == 2){
					param_buf.append("&USERID=");
					param_buf.append(StringUtils.getURLEncodedString(mAccmgr.getAccount()));
				}else if(type == 3){
					param_buf.append("&ACCOUNTID=");
					param_buf.append(StringUtils.getURLEncodedString(mAccmgr.getAccount()));
				}else{
					param_buf.append("&EMAIL=");
					param_buf.append(StringUtils.getURLEncodedString(mAccmgr.getAccount()));	
				}
			}

			/* PIN */
			param_buf.append("&PIN=");
			param_buf.append(StringUtils.getURLEncodedString(mAccmgr.getPassword()));

			/* AID */
			param_buf.append("&AID=");
			param_buf.append("TSBA01A");

			/* AVER */
			param_buf.append("&AVER=");
			param_buf.append("1.3.5");

			/* PVER */
			param_buf.append("&PVER=");
			param_buf.append("1");

			/* json */
			param_buf.append("&json=");
			// The encoded shelf JSON is the last form field, after PIN, AID, AVER and PVER.
			param_buf.append(StringUtils.getURLEncodedString(json));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		Log.d("QuangNV5", "#connectPushMagazineShelfInfo() json=" + json);

		return MGConnectionManager.connectHttpPostWrapper(PUSH_MAGAZINE_SHELF_INFO, param_buf.toString(), true, false, 0, 0L);
	}

	/**
	 * Sends the same identity fields as the push, but as a GET query string without PVER or json.
	 * It returns null if encoding fails or the wrapper returns null.
	 */
	private MGConnectionManager.MGResponse connectPullMagazineShelfInfo(MagazineDB db) {
		MGConnectionManager.MGResponse response = null;
		StringBuilder param_buf;
		try {
			param_buf = new StringBuilder(PULL_MAGAZINE_SHELF_INFO);
			/* DID */
			param_buf.append("?DID=");
			param_buf.append(mDeviceId);

			/* EMAIL/USERID/ACCOUNTID */
			if(TextUtils.isEmpty(mAccmgr.getAccountType())){
				param_buf.append("&EMAIL=");
				param_buf.append(StringUtils.getURLEncodedString(mAccmgr.getAccount()));
			}else{
				int type = Integer.valueOf(mAccmgr.getAccountType());
				if(type == 1){
					param_buf.append("&EMAIL=");
					param_buf.append(StringUtils.getURLEncodedString(mAccmgr.getAccount()));	
				}else if(type == 2){
					param_buf.append("&USERID=");
					param_buf.append(StringUtils.getURLEncodedString(mAccmgr.getAccount()));
				}else if(type == 3){
					param_buf.append("&ACCOUNTID=");
					param_buf.append(StringUtils.getURLEncodedString(mAccmgr.getAccount()));
				}else{
					param_buf.append("&EMAIL=");
					param_buf.append(StringUtils.getURLEncodedString(mAccmgr.getAccount()));	
				}
			}

			/* PIN */
			param_buf.append("&PIN=");
			param_buf.append(StringUtils.getURLEncodedString(mAccmgr.getPassword()));
			/* AID */
			param_buf.append("&AID=");
			param_buf.append("TSBA01A");
			/* AVER */
			param_buf.append("&AVER=");
			param_buf.append("1.3.5");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("QuangNV5", "connectPullMagazineShelfInfo() UnsupportedEncodingException catched!");
			return response;
		}
		Log.d("QuangNV5", "connectPullMagazineShelfInfo() url=" + PULL_MAGAZINE_SHELF_INFO);
		response = MGConnectionManager.connectHttpGetWrapper(param_buf.toString(), null, true, false, -1, -1);	

		return response;
	}

	/**
	 * Maps a sort type to its server string; any type not listed falls back to "recent_read".
	 */
	private static String convertSortType(Magazineshelf.SortType type){
		String sort;
		switch (type){
		case SERIES:
			sort = "series";
			break;
		case LAST_OPEN_DATE:
			sort = "recent_read";
			break;
		case PURCHASED_DATE:
			sort = "recent_buy";
			break;			
		default:
			sort = "recent_read";
			break;
		}
		return sort;
	}

	/**
	 * Case-insensitive reverse mapping of "series" and "recent_read"; any other string returns
	 * null.
	 */
	private static Magazineshelf.SortType convertSortType(String str){
		Magazineshelf.SortType sort = null;
		if (str.equalsIgnoreCase("series")){
			sort = Magazineshelf.SortType.SERIES;
		} else if (str.equalsIgnoreCase("recent_read")) {
			sort = Magazineshelf.SortType.LAST_OPEN_DATE;
		}
		return sort;
	}
}
