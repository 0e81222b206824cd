package com.selletor.ebook.reader.common;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.selletor.ebook.reader.common.ContentsListStatus.ActionEventType;
import com.selletor.ebook.reader.common.ContentsListStatus.ContentsStatus;
import com.selletor.ebook.reader.common.MGDatabaseManager.WriteTransactinableRunner;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem.ContentsStatusCheckable;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem.ContentsType;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem.TagGroupInfo;
import com.selletor.ebook.reader.common.ObserverNotificationInfo.ContentsListReceivedInfo;
import com.selletor.ebook.reader.common.ObserverNotificationInfo.ContentsStatusInfo;
import com.selletor.ebook.reader.common.ObserverNotificationInfo.ObserverType;
import com.selletor.ebook.reader.common.OnlineContentsItemCache.CacheOperator;
import com.selletor.ebook.reader.common.util.EpubFileListComparator;
import com.selletor.ebook.reader.util.ContentPermissionUtil;
import com.selletor.ebook.reader.util.CoverRenderer;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;
import com.selletor.ebook.reader.viewer.magazine.MGLinkHistory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.arnx.jsonic.JSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MGContentsManager extends Observable {
	/**
	 * Values passed as procflag to MGDatabaseManager.manageBookMarkInfo, selecting whether the
	 * given bookmarks are added or deleted.
	 */
	public final static int MANAGE_BMINFO_ADD = 1;
	public final static int MANAGE_BMINFO_DELETE = 2;

	// コンテンツバージョンを表す正規表現パターン用グループの開始位置(0はマッチャー全体を表す)
	private static final int CONTENT_VERSION_INT_MATCHER_GROUP_START = 1;
	// コンテンツバージョンを表す正規表現パターン用グループの終了+1位置(0はマッチャー全体を表す)
	private static final int CONTENT_VERSION_INT_MATCHER_GROUP_LENGHT = 4;

	// コンテンツリスト更新時にDBへいったん格納する件数の差分
	static final int CONTENTS_UPDATE_DB_STORE_DIFF = 20;

	/**
	 * Prefix put in front of most log messages from this class so they can be filtered.
	 */
	private static final String LOGTAG = "MGContentsManager:";

	/**
	 * Static, so every instance shares one lock for the one static item cache. The write lock is
	 * taken for whole-cache operations such as restore, save, clone and purchase updates, and for
	 * saving to both contents tables.
	 */
	private final static ReentrantReadWriteLock mOnlineContentsItemCacheReadWriteLock = new ReentrantReadWriteLock();
	public final static ReentrantReadWriteLock.ReadLock mOnlineContentsItemCacheReadLock = mOnlineContentsItemCacheReadWriteLock
			.readLock();
	public final static ReentrantReadWriteLock.WriteLock mOnlineContentsItemCacheWriteLock = mOnlineContentsItemCacheReadWriteLock
			.writeLock();

	/**
	 * Static online item cache shared by all instances. Items are keyed by content id, and the
	 * cache keeps a main map and a backup map that CacheOperator callbacks receive.
	 */
	final static OnlineContentsItemCache mOnlineContentsItemCache = new OnlineContentsItemCache();
	/**
	 * Lazily built, unmodifiable snapshot of the cache values. Within this class, only
	 * cloneCurrentContentsStatus sets it back to null. Items put into the cache after a snapshot
	 * is built are therefore missing from that snapshot until it is cleared. It is volatile so a
	 * reset made on one thread is seen by readers on others.
	 */
	static volatile List<MGOnlineContentsListItem> mOnlineContentsItemCacheValuesCache = null;
	/**
	 * Class-wide monitor for deleteContentsFile, so that deletions started from different manager
	 * instances do not interleave.
	 */
	private final static Object mDeleteContentsFileLock = new Object();

	/**
	 * Created in setManager and null before it. Every contents-list add delegates to this tool.
	 */
	private volatile ContentsListTool mContentsListTool;
	private volatile ContentsV1Tool mContentsV1Tool;

	/**
	 * Created in setManager together with the tools, which receive the same instance.
	 */
	private CoverRenderer mCoverRederer;

	/**
	 * 青空文庫・ibunko
	 */
	private static final int CONTENT_FORMAT_SANBUN = 0;
	/**
	 * JPG
	 */
	private static final int CONTENT_FORMAT_JPG = 1;
	/**
	 * 壁紙
	 */
	private static final int CONTENT_FORMAT_WALLPAPER = 2;
	/**
	 * 音声
	 */
	private static final int CONTENT_FORMAT_SOUND = 3;
	/**
	 * 動画
	 */
	private static final int CONTENT_FORMAT_VIDEO = 4;
	/**
	 * ePub
	 */
	private static final int CONTENT_FORMAT_EPUB = 5;
	/**
	 * ePub FIXED
	 */
	private static final int CONTENT_FORMAT_EPUB_FIXED = 6;

	/**
	 * XMDF
	 */
	private static final int CONTENT_FORMAT_XMDF = 7;

	/**
	 * ePub secured
	 */
	private static final int CONTENT_FORMAT_EPUB_PROTECTED = 8;

	/**
	 * ePub omf
	 */
	private static final int CONTENT_FORMAT_EPUB_OMF_PROTECTED = 9;

	/**
	 * PDF
	 */
	private static final int CONTENT_FORMAT_PDF = 10;

	static final int INVALID_V1_PAGE_NUMBER = -1;

	/**
	 * Returns the CoverRenderer as its CoverBitmapRendere view. The value is null until setManager
	 * has run.
	 */
	public MGOnlineContentsListItem.CoverBitmapRendere getCoverRederer() {
        return mCoverRederer;
	}

	/**
	 * The order matters: mDatabaseManager is stored first and the renderer is built second,
	 * because both tools receive these two objects. The cast of this to MGPurchaseContentsManager
	 * throws ClassCastException on a plain MGContentsManager.
	 */
	public void setManager(MGDatabaseManager databaseManager,
			MGFileManager fileManager, MGTaskManager taskManager) {
        mDatabaseManager = databaseManager;
        mCoverRederer = new CoverRenderer(mContext, fileManager, taskManager, (MGPurchaseContentsManager) this);
        this.mContentsV1Tool = new ContentsV1Tool(this, mDatabaseManager,
        mOnlineContentsItemCache, mOnlineContentsItemCacheReadLock,
				mOnlineContentsItemCacheWriteLock, mCoverRederer);
        this.mContentsListTool = new ContentsListTool(mContext, this,
        mDatabaseManager, mOnlineContentsItemCache,
        mOnlineContentsItemCacheReadLock, mOnlineContentsItemCacheWriteLock,
        mCoverRederer);
	}

	/**
	 * Stores only the context and the device id. The device id's bytes later serve as the key
	 * argument of nativeDecryptLicense, and everything else is wired by setManager.
	 */
	public MGContentsManager(Context c, String deviceId) {
		mContext = c;
		mDeviceId = deviceId;
	}

	/**
     * 初期書籍情報のセットアップ
     *
	 * @return 常にtrue
	 */
	public boolean initContents() {
        // Reloads mDownloadContentsList from the database, so setManager must have been called
        // first. The refresh count is discarded, which is why the result is fixed at true.
        refreshDownloadContentsList();
        return true;
	}

	/**
     * ストレージ上のinfo_1_0_0.jsonからダウンロード済みリストを初期化
     *
     * @return ストレージのルートディレクトリが取得できればtrue
     */
	public boolean initRawContents() {
		// Scans each direct subdirectory of the storage root for a file named exactly
		// info_1_0_0.json, parses it, and adds one MGDownloadedContentsListItem per issue, flagged
		// as not look-inside. The items go into mDownloadContentsList under the write lock, and
		// their ContentsInfo goes into a fresh rawContentsInfoList. The map is not cleared first,
		// so an existing entry with the same content id is replaced and other entries stay. The
		// method returns false when no storage path is available or the path is not a directory.
		mDownloadListWriteLock.lock();
		try {
			{
                rawContentsInfoList = new ArrayList<ContentsInfo>();
                rawContentsInfoList.clear();
			}
			String storagePath = MGFileManager.getEnableStoragePath();
			if (storagePath == null)
				return false;
			File root = new File(storagePath); // 指定したパスをFileオブジェクトに格納
			if (!root.isDirectory()) {
				// NG
				return false;
			}
			File[] dirs = root.listFiles(); // 指定したパスの直下のファイルおよびディレクトリをFileオブジェクトの配列に格納して返す
			String fname;
			for (File dir : dirs) { // 抽出したファイルおよびディレクトリを順に処理
				if (dir.isDirectory()) { // ディレクトリかファイルかの判断

					for (File file : dir.listFiles()) {
						if (!file.isDirectory()) {
							fname = file.getName();
							// Only this exact name is read here. The aozora_ and wallpaper_
							// variants that loadRawContentInfo falls back to are not scanned.
							if (fname.equals("info_1_0_0.json")) {
								try {
		                            byte[] data = MGFileManager.loadStorage(dir.getName() + File.separatorChar + file.getName());
		                            ArrayList<ContentsInfo> info_list = parseContentInfoJson(data);
                                    for (int k = 0; k < info_list.size(); k++) {
                                        ContentsInfo info = info_list.get(k);
                                        MGDownloadedContentsListItem item = new MGDownloadedContentsListItem(info.mContentID,
                                                false, info.mContentVer);
                                        mDownloadContentsList.put(item.mContentID,
                                                item);
                                        rawContentsInfoList.add(info);
                                    }
	                                // Leaves the loop over this directory once its info file has
	                                // been handled, whether it parsed or threw IOException, and
	                                // moves on to the next directory.
	                                break;
	                            } catch (IOException e) {
	                                break;
	                            }
							}
						}
					}
				}
	        }
        	return true;
        } finally {
        	mDownloadListWriteLock.unlock();
    	}
	}

	/**
	 * First tries "<id>/info_1_0_0.json". If that load gives null, it tries the type-specific name
	 * from getInfoJsonFileName, which needs the item to be in the online cache. An IOException
	 * from either load is logged and gives null.
	 */
	private static byte[] loadRawContentInfo(String content_id) {
        byte[] buf;
        StringBuilder fname = new StringBuilder(content_id);
		fname.append(File.separatorChar);
        fname.append("info_1_0_0.json");
		try {
			buf = MGFileManager.loadStorage(fname.toString());
			if (buf == null) {
                String info_file = getInfoJsonFileName(content_id);
                StringBuilder afname = new StringBuilder(content_id);
                afname.append(File.separatorChar);
                afname.append(info_file);
                buf = MGFileManager.loadStorage(afname.toString());
            }
		} catch (IOException e) {
			buf = null;
			Log.v("PUBLIS", "registryContentInfo::Exception received" + e);
	    }
        return buf;
	}

    /**
     * 方法名：loadContentsInfo()
     * 機能　：コンテンツインフォメーションのロード
     * 引数　：[contents_id]:コンテンツID
     * 戻値　：コンテンツ情報のリスト。読み込みか解析に失敗した場合はnull
     */
	public static ArrayList<ContentsInfo> loadContentsInfo(String content_id) {
	    // Returns null both when no info file could be loaded and when parseContentInfoJson
	    // rejects it.
	    byte[] buf = loadRawContentInfo(content_id);
        return buf == null ? null : parseContentInfoJson(buf);
	}

	/**
	 * Deletes all three info file variants whatever the content type, so no stale info JSON
	 * remains for this id.
	 */
	private static void removeInfoJson(String content_id) {
        final String fnameComic = content_id + File.separatorChar
				+ "info_1_0_0.json";
        MGFileManager.removeFile(fnameComic);

        final String fnameAozora = content_id + File.separatorChar
                + "aozora_info_1_0_0.json";
	    MGFileManager.removeFile(fnameAozora);
		final String fnameWallpaper = content_id + File.separatorChar
				+ "wallpaper_info_1_0_0.json";
		MGFileManager.removeFile(fnameWallpaper);
	}

	/**
	 * Loads the raw info JSON, stores its issues in the database with the license's content
	 * version, and deletes the info files only after the database add succeeds. Because of that
	 * order, a failed add leaves the JSON in place for a later retry. It returns false when no
	 * info was loaded, a license is missing, or the database add fails.
	 */
	static boolean registryContentInfo(String content_id,
			MGFileManager flmgr, MGDatabaseManager databaseManager, String deviceId) {
	    byte[] buf = loadRawContentInfo(content_id);
        if (buf != null) {
            if (addContentInfo(buf, databaseManager, flmgr, deviceId)) {
                removeInfoJson(content_id);
                return true;
            }
        }
        return false;
	}

	public static boolean registryBookmarkInfo(
			MGDatabaseManager databaseManager,
			ArrayList<BookMarkListItem> bookmark_list) {
		// All bookmarks are filed under the content id of the first entry, so the list must hold
		// bookmarks of one content. An empty list counts as success here and never reaches
		// manageBookMarkInfo, which returns false for an empty list.
		if (bookmark_list.size() > 0) {
			return addBookMarkInfo(databaseManager,
					bookmark_list.get(0).getContentId(), bookmark_list);
		}
		return true;
	}

	public static boolean unregisterBookmarkInfo(
			MGDatabaseManager databaseManager,
			ArrayList<BookMarkListItem> bookmark_list) {
		// Same rule as registration: the first entry's content id stands for the whole list, and
		// an empty list returns true without touching the database.
		if (bookmark_list.size() > 0) {
			return deleteBookMarkInfo(databaseManager,
					bookmark_list.get(0).getContentId(), bookmark_list);
		}
		return true;
	}

	/**
	 * Reads element 0 of a JSON array, which holds "version", "last_update" and an "issues" array.
	 * Each issue becomes one ContentsInfo that carries the shared version and last_update.
	 * content_id, content_version and content_name are required, and any missing required key or
	 * wrong type throws inside the try, so the whole call returns null, not a partial list.
	 * Optional keys fall back to the defaults set below.
	 */
	private static ArrayList<ContentsInfo> parseContentInfoJson(byte[] data) {
		if (data == null)
			return null;

		ArrayList<ContentsInfo> list = new ArrayList<ContentsInfo>();
		try {
			// The bytes are decoded with the platform default charset.
			JSONArray jsons = new JSONArray(new String(data));
			JSONObject jsonObj = null;
			if (jsons.length() > 0) {
				jsonObj = jsons.getJSONObject(0);
				// jsonオブジェクトを解析し、ContentsInfoを生成
				String json_ver = jsonObj.getString("version");
				String json_lastupdate = jsonObj.getString("last_update");
				JSONArray jissues = jsonObj.getJSONArray("issues");
				for (int i = 0; i < jissues.length(); i++) {
					jsonObj = jissues.getJSONObject(i);
					String contentId = jsonObj.getString("content_id");
					String contentVer = jsonObj.getString("content_version");
					String contentName = jsonObj.getString("content_name");
					String description = "";
					if (jsonObj.has("content_description"))
						description = jsonObj.getString("content_description");

					boolean useMultiLanguage = false;
					ArrayList<String> language = null;
					// language holds the "language" value of each multi_language object, in array
					// order. useMultiLanguage becomes true only when the array has at least one
					// entry, and selectLanguage later picks from this list by position.
					if (jsonObj.has("multi_language")) {
						JSONArray jLangArray = jsonObj.getJSONArray("multi_language");
						if (jLangArray.length() > 0) {
							useMultiLanguage = true;
							language = new ArrayList<String>();
							for (int j=0;j<jLangArray.length();j++) {
								JSONObject jLang = jLangArray.getJSONObject(j);
								language.add(jLang.getString("language"));
							}
						}
					}

					boolean useDailyContent = false;
					ArrayList<Integer> dailyPage = null;
					ArrayList<Integer> dailyIndex = null;
					// daily_page is a comma list of pages and ranges, and a string with any
					// character other than digits, commas and '-' is ignored entirely. Example:
					// "3,7-5" gives 3, then the reversed range is swapped to 5..7, so dailyPage is
					// [3,5,6,7]. A piece with two dashes such as "1-2-3" splits into three parts
					// and is skipped. Pages are kept as written and are not shifted to 0-based.
					if (jsonObj.has("daily_page")) {
						String json_dailypage = jsonObj.getString("daily_page");
						if (json_dailypage.matches("[0-9,-]+")) {
							dailyPage = new ArrayList<Integer>();
							String[] daily_pages = json_dailypage.split(",");
							for (int j=0;j<daily_pages.length;j++) {
								if (!daily_pages[j].contains("-")) {
									dailyPage.add(Integer.valueOf(daily_pages[j]));
								} else {
									String[] daily_page_fromto = daily_pages[j].split("-");
									if (2 == daily_page_fromto.length) {
										int page_from = Integer.valueOf(daily_page_fromto[0]);
										int page_to = Integer.valueOf(daily_page_fromto[1]);
										if (page_to < page_from) {
											int page_buf = page_to;
											page_to = page_from;
											page_from = page_buf;
										}
										// The range is inclusive at both ends, so "2-4" adds 2, 3
										// and 4.
										for (int k=page_from;k<=page_to;k++) {
											dailyPage.add(k);
										}
									}
								}
							}
							// A daily_page that yields no numbers, for example ",,", leaves daily
							// content off even though dailyPage is an empty list, not null.
							if (dailyPage.size() > 0)
								useDailyContent = true;
						}
					}

					boolean useIndexView = false;
					ArrayList<Integer> index = null;
					// link_page is 1-based in the JSON and is stored 0-based, so a link_page of 5
					// becomes index entry 4.
					if (jsonObj.has("index_view")) {
						JSONArray jIndexArray = jsonObj.getJSONArray("index_view");
						if (jIndexArray.length() > 0) {
							useIndexView = true;
							index = new ArrayList<Integer>();
							for (int j=0;j<jIndexArray.length();j++) {
								JSONObject jLink = jIndexArray.getJSONObject(j);
								index.add(jLink.getInt("link_page") - 1);

								// dailyIndex is filled only when daily_page produced pages. The
								// entry at position j adds the pair (j+1)*2-1 and (j+1)*2, so j=0
								// adds 1 and 2, and j=2 adds 5 and 6. These numbers are later
								// matched against the three digits after "<prefix>_index_" in
								// checkNoExitstContentFileCondition.
								if (useDailyContent && jLink.has("daily_index")) {
									boolean daily_index = jLink.getBoolean("daily_index");
									if (daily_index) {
										if (dailyIndex == null)
											dailyIndex = new ArrayList<Integer>();
										dailyIndex.add((j+1)*2 - 1);
										dailyIndex.add((j+1)*2);
									}
								}
							}
						}
					}

					// 0 means not given or unrecognised, 1 means landscape and 2 means portrait.
					int orientation = 0;
					if (jsonObj.has("screen_orientation")) {
						String orientationStr = jsonObj.getString("screen_orientation");
						if (orientationStr != null) {
							if (orientationStr.equals("landscape")) {
								orientation = 1;
							} else if (orientationStr.equals("portrait")) {
								orientation = 2;
							}
						}
					}

					// With no content_format key the content is treated as JPG. Unknown format
					// names also end up as JPG inside convertContentFormatStrToInt.
					int contentFormat = CONTENT_FORMAT_JPG;
					if(jsonObj.has("content_format")){
						contentFormat = convertContentFormatStrToInt(jsonObj.getString("content_format"));
					}

					// A missing cover, image prefix or text prefix becomes the four-letter text
					// "null", not a null reference, and the file-name builders then use that text
					// as the prefix.
					String coverFileName;
					if (jsonObj.has("content_cover")) {
						coverFileName = jsonObj.getString("content_cover");
					} else {
						coverFileName = "null";
					}
					if (jsonObj.has("content_cover_suffix")) {
					}
					int pageNum = 0;
					if (jsonObj.has("number_of_pages")) {
						pageNum = jsonObj.getInt("number_of_pages");
					}
					// Only the exact value BoundOnTheLeftHandSide gives 0, and any other
					// binding_type gives 1. A missing key also leaves 0.
					int scrollMode = 0;
					if (jsonObj.has("binding_type")) {
						String scm = jsonObj.getString("binding_type");
						if( scm.equals("BoundOnTheLeftHandSide"))
							scrollMode = 0;
						else
							scrollMode = 1;
					}
					String imageFileName;
					if (jsonObj.has("image_prefix")) {
						imageFileName = jsonObj.getString("image_prefix");
					} else {
						imageFileName = "null";
					}
					String imageSuffix;
					if (jsonObj.has("image_suffix")) {
						imageSuffix = jsonObj.getString("image_suffix");
					} else {
						imageSuffix = "";
					}
					String textFileName;
					if (jsonObj.has("text_prefix")) {
						textFileName = jsonObj.getString("text_prefix");
					} else {
						textFileName = "null";
					}
					String textSuffix;
					if (jsonObj.has("text_suffix")) {
						textSuffix = jsonObj.getString("text_suffix");
					} else {
						textSuffix = "";
					}
					// The default ".enc" suffix is what getContentFileNamefromPageNum appends to
					// layer file names.
					String jsonSuffix;
					if (jsonObj.has("json_suffix")) {
						jsonSuffix = jsonObj.getString("json_suffix");
					} else {
						jsonSuffix = ".enc";
					}
					// Only 1, 2 and 3 are kept. Any other cover_type number, such as 7, is stored
					// as 0, the same as an absent key.
					int coverType = 0;
					if (jsonObj.has("cover_type")) {
						int cvt = jsonObj.getInt("cover_type");
						if (1 == cvt)
							coverType = 1;
						else if (2 == cvt)
							coverType = 2;
						else if (3 == cvt)
							coverType = 3;
						else
							coverType = 0;
					}
					int midImageWidth = 0;
					if (jsonObj.has("medium_image_width")) {
						midImageWidth = jsonObj.getInt("medium_image_width");
					}
					int midImageHeight = 0;
					if (jsonObj.has("medium_image_height")) {
						midImageHeight = jsonObj.getInt("medium_image_height");
					}
					int largeImageWidth = 0;
					if (jsonObj.has("large_image_width")) {
						largeImageWidth = jsonObj.getInt("large_image_width");
					}
					int largeImageHeight = 0;
					if (jsonObj.has("large_image_height")) {
						largeImageHeight = jsonObj.getInt("large_image_height");
					}
					String copyright = null;
					if (jsonObj.has("copyright")) {
						copyright = jsonObj.getString("copyright");
					}
					String issuerName = null;
					String issuerURL = null;
					// When issuer is present, both "name" and "URL" must be in it. If either is
					// missing, getString throws and the whole parse returns null.
					if (jsonObj.has("issuer")) {
						JSONObject issuerObj = jsonObj.getJSONObject("issuer");
						if (issuerObj != null) {
							issuerName = issuerObj.getString("name");
							issuerURL = issuerObj.getString("URL");
						}
					}

					// ContentsInfo作成
					ContentsInfo info = new ContentsInfo(
									json_ver, json_lastupdate, contentId,
									contentVer, contentName, description,
									contentFormat, useMultiLanguage, language,
									useIndexView, index, useDailyContent,
									dailyPage, dailyIndex, coverFileName, jsonSuffix,
									orientation, pageNum, scrollMode,
									imageFileName, imageSuffix, textFileName, textSuffix,
									jsonSuffix, coverType,
									midImageWidth, midImageHeight, largeImageWidth, largeImageHeight,
									copyright, issuerName, issuerURL, new Date());
					list.add(info);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// An empty issues array also yields null, so callers cannot tell "no issues" from a parse
		// failure.
		if (list.size() < 1)
			list = null;
		return list;
	}

    static boolean addContentInfo(byte[] data,
                                  MGDatabaseManager databaseManager,
                                  MGFileManager fileManager, String deviceId) {
		// For each parsed issue, the content version is replaced by the version from the decrypted
		// license, and every other field is copied. The whole batch is written with one
		// databaseManager.addContentInfo call.
		ArrayList<ContentsInfo> list = parseContentInfoJson(data);
        if (list != null) {
            ArrayList<ContentsInfo> changedList = new ArrayList<ContentsInfo>();
            for (ContentsInfo i : list) {
                final String cid = i.mContentID;
                MGLicense license = loadLicense(cid, deviceId, LoadLicenseSortMode.NONE);
                if (license != null) {
                    changedList.add(
                            new ContentsInfo(
                                i.mVersion,
                                i.mLastUpdate,
                                i.mContentID,
                                license.getContentVersion(),
                                i.mContentName,
                                i.mDescription,
                                i.mContentFormat,
                                i.mUseMultiLanguage,
                                i.mLanguage,
                                i.mUseIndexView,
                                i.mIndex,
                                i.mUseDailyContent,
                                i.mDailyPage,
                                i.mDailyIndex,
                                i.mCoverFileName,
                                i.mCoverSuffix,
                                i.mOrientation,
                                i.mPageNum,
                                i.mScrollMode,
                                i.mImageFileName,
                                i.mImageSuffix,
                                i.mTextFileName,
                                i.mTextSuffix,
                                i.mJsonSuffix,
                                i.mCoverType,
                                i.mMidImageWidth,
                                i.mMidImageHeight,
                                i.mLargeImageWidth,
                                i.mLargeImageHeight,
                                i.mCopyright,
                                i.mIssuerName,
                                i.mIssuerURL,
                                i.mDownloadedDate
                            )
                    );
                } else {
                    // A single issue without a readable license makes the method return before
                    // anything is written, so the batch is stored completely or not at all.
                    Log.e("PUBLIS", "MGContentsManager:addContentInfo() license == null");
                    return false;
                }
            }
            return databaseManager.addContentInfo(changedList);
        }
		return false;
	}

    private static boolean addBookMarkInfo(MGDatabaseManager dbMgr,
                                           String contentId,
                                           ArrayList<BookMarkListItem> bookmark_list) {
        return manageBookMarkInfo(MANAGE_BMINFO_ADD, dbMgr, contentId, bookmark_list);
    }

	private static boolean deleteBookMarkInfo(MGDatabaseManager dbMgr,
			String contentId, ArrayList<BookMarkListItem> bookmark_list) {
		return manageBookMarkInfo(MANAGE_BMINFO_DELETE, dbMgr, contentId, bookmark_list);
	}

    /**
     * The shelf is marked as changed for contentId only when the database call reports success, so
     * a failed update does not trigger a shelf refresh.
     */
    private static boolean manageBookMarkInfo(int procflag,
                                              MGDatabaseManager databaseManager,
                                              String contentId,
                                              ArrayList<BookMarkListItem> bookmark_list) {
        boolean b_result = false;
		if (bookmark_list.isEmpty()) {
			return b_result;
		}
		b_result = databaseManager.manageBookMarkInfo(procflag, bookmark_list);
		if (b_result) {
			databaseManager.setShelfContentsChanged(contentId);
		}
        return b_result;
	}

	/**
	 * Tags seen so far. getTagFromCache hands out the first stored instance, so equal tag strings
	 * share one String object. Access is synchronized on the manager instance.
	 */
	private final ArrayList<String> mTagCache = new ArrayList<String>();

	/**
	 * Linear scan over every cached tag, so the cost grows with the number of distinct tags. An
	 * unseen tag is added and returned as is, and an equal tag is never stored twice.
	 */
	synchronized String getTagFromCache(String tag) {
		String ret_tag = null;
		for (String i : mTagCache) {
			if (i.equals(tag)) {
				ret_tag = i;
			}
		}
		if (ret_tag == null) {
			ret_tag = tag;
			mTagCache.add(tag);
		}
		return ret_tag;
	}

    /**
     * Appends one TagGroupInfo per map key and does not clear outList first. Each value is cast to
     * BigDecimal and truncated by intValue, so 2.7 becomes 2, and a value of another type throws
     * ClassCastException. The output order follows the map's key-set iteration order.
     */
    public void generateAndAddTagGroupInfo(Map<String, Object> tagObject, ArrayList<TagGroupInfo> outList) throws JSONException {
		Set<String> name_set = tagObject.keySet();
		//生成されたKEYの種類で繰り返す
		for (Iterator<String> json_name = name_set.iterator(); json_name.hasNext();) {
			String name = (String) json_name.next();
			int value = ((BigDecimal)tagObject.get(name)).intValue();
			TagGroupInfo info = new TagGroupInfo(name, value);
			outList.add(info);
		}
    }

	/**
	 * Delegates to ContentsListTool with saveToBothContentsTable false, so only one contents table
	 * is written.
	 */
	protected UpdateDbResult addContentsListAndDeleteDbIfNecessary(byte[] data,
			MGTaskManager.Cancellable cancellable,
			boolean needDelete,
			int page) {
        UpdateDbResult rel;
		rel = mContentsListTool.addContentsListAndDeleteDbIfNecessary(
				data, false, cancellable, needDelete);
		return rel;
	}

	/**
	 * Same delegation with saveToBothContentsTable true. doAddContentsListOperate then takes the
	 * cache write lock, not the read lock.
	 */
	UpdateDbResult addContentsListForBothContentsTableAndDeleteDbIfNecessary(
			byte[] data, MGTaskManager.Cancellable cancellable, boolean needDelete) {
        UpdateDbResult rel;
		rel = mContentsListTool.addContentsListAndDeleteDbIfNecessary(
				data, true, cancellable, needDelete);
		return rel;
	}

	/**
	 * Runs wt inside the database manager's write transaction while holding the cache lock. The
	 * write lock is used when both tables are saved, and the read lock otherwise. The int the
	 * transaction returns is mapped by position: 0 OK, 1 CONTENT_EMPTY, 2 NG, 3 CANCEL, and any
	 * other value becomes RESULT_NG.
	 */
	UpdateDbResult doAddContentsListOperate(boolean saveToBothContentsTable,
			boolean needGc, WriteTransactinableRunner wt) {
		if (saveToBothContentsTable) {
			mOnlineContentsItemCacheWriteLock.lock();
		} else {
			mOnlineContentsItemCacheReadLock.lock();
		}
		try {
			return UpdateDbResult.valueOf(mDatabaseManager
					.doWirteTransactionEvent(wt));
		} finally {
			if (saveToBothContentsTable) {
				mOnlineContentsItemCacheWriteLock.unlock();
			} else {
				mOnlineContentsItemCacheReadLock.unlock();
			}
			// The GC request runs after the lock is released, so other threads are not held up
			// waiting for the lock during the collection.
			if (needGc) {
				// 省メモリのためGCをすぐに発行
				System.gc();
			}
		}
	}

	public void addContentToDbAndList(SQLiteDatabase db,
			boolean saveToBothContentsTable, MGOnlineContentsListItem item,
			MGOnlineContentsListItemForDBStore dbItem) {
		// New ids enter the in-memory cache only while it holds fewer than 3000 items, but an id
		// already present is always updated. The database row is written either way. Example: with
		// 3000 cached items, a new id is stored only in the database, while an update to a cached
		// id also refreshes the cache.
		if (mOnlineContentsItemCache.size() < 3000
				|| mOnlineContentsItemCache.containsKey(item.mContentID)) {
			mOnlineContentsItemCache.put(item.mContentID, item,
					saveToBothContentsTable);
		}
		if (saveToBothContentsTable) {
			mDatabaseManager.setContentsListItemForBothContentsTable(db,
					dbItem);
		} else {
			mDatabaseManager.setContentsListItem(db, dbItem);
		}
	}

    public MGDownloadedContentsListItem getDownloadedContentItem(String cid) {
        mDownloadListReadLock.lock();
        try {
            return mDownloadContentsList.get(cid);
        } finally {
            mDownloadListReadLock.unlock();
        }
    }

    /**
     * The runner gets the unmodifiable snapshot, so it can change items but not the list.
     * getOnlineContentValueList takes the read lock again, which the reentrant lock allows.
     */
    public int doReadItemOperationFromOnlineContentsList(ContentsListOperationRunner runner) {
		mOnlineContentsItemCacheReadLock.lock();
		try {
			return runner.run(getOnlineContentValueList());
		} finally {
			mOnlineContentsItemCacheReadLock.unlock();
		}
	}

    /**
     * Same as the read variant but holding the write lock. A ReentrantReadWriteLock lets the
     * write-lock holder also take the read lock inside getOnlineContentValueList.
     */
    public int doWriteItemOperationFromOnlineContentsList(ContentsListOperationRunner runner) {
		mOnlineContentsItemCacheWriteLock.lock();
		try {
			return runner.run(getOnlineContentValueList());
		} finally {
			mOnlineContentsItemCacheWriteLock.unlock();
		}
	}

	/**
	 * Each call copies the current values into a new unmodifiable list, so the runner cannot alter
	 * the map itself.
	 */
	public int doReadItemOperationFromDownloadedContentsList(
			DownloadedListOperationRunner runner) {
		mDownloadListReadLock.lock();
		try {
			return runner.run(Collections
					.unmodifiableList(new ArrayList<MGDownloadedContentsListItem>(
							mDownloadContentsList.values())));
		} finally {
			mDownloadListReadLock.unlock();
		}
	}

	public boolean isOnlineContentsListEmpty() {
		mOnlineContentsItemCacheReadLock.lock();
		try {
			return mOnlineContentsItemCache.isEmpty();
		} finally {
			mOnlineContentsItemCacheReadLock.unlock();
		}
	}

	public int getOnlineContentsListSize() {
		mOnlineContentsItemCacheReadLock.lock();
		try {
			return mOnlineContentsItemCache.size();
		} finally {
			mOnlineContentsItemCacheReadLock.unlock();
		}
	}

	/**
	 * Builds the snapshot on first use and then returns the same list object until
	 * cloneCurrentContentsStatus clears the field.
	 */
	private List<MGOnlineContentsListItem> getOnlineContentValueList() {
		mOnlineContentsItemCacheReadLock.lock();
		try {
			if (mOnlineContentsItemCacheValuesCache != null)
				return mOnlineContentsItemCacheValuesCache;

			mOnlineContentsItemCacheValuesCache = Collections
					.unmodifiableList(new ArrayList<MGOnlineContentsListItem>(
							mOnlineContentsItemCache.values()));
			return mOnlineContentsItemCacheValuesCache;
		} finally {
			mOnlineContentsItemCacheReadLock.unlock();
		}
	}

	/**
	 * Clears the map and refills it from the database under the write lock, so readers never see a
	 * half-filled map. It returns the count that getContentsListFromDownloadList reports.
	 */
	private int refreshDownloadContentsList() {
		mDownloadListWriteLock.lock();
		try {
			mDownloadContentsList.clear();
			return mDatabaseManager
					.getContentsListFromDownloadList(mDownloadContentsList);
		} finally {
			mDownloadListWriteLock.unlock();
		}
	}

	/**
	 * Must run while the cache is in its recovering state, and it throws IllegalStateException
	 * otherwise. Inside the cache operation it can reload the main map from the database and
	 * attach the cover renderer. It then sets the downloaded status, initial status and listener
	 * of every main item with the no-lock setters, and it can delete downloaded entries that no
	 * longer exist in the main map. The result is the main cache size afterwards.
	 */
	int refreshOnlineContentsList(final boolean get_list_from_db,
			final boolean needContentDelete) {
		if (!mOnlineContentsItemCache.isRecoveryingContentsStatus()) {
			throw new IllegalStateException(
					"this method MUST be called while contents list is updating.");
		}
		mOnlineContentsItemCacheReadLock.lock();
		try {
			mOnlineContentsItemCache.operate(new CacheOperator() {
				@Override
				public void operate(Map<String, MGOnlineContentsListItem> main,
						Map<String, MGOnlineContentsListItem> backup) {
					{
						Collection<MGOnlineContentsListItem> items = null;
						if (get_list_from_db) {
							main.clear();
							mDatabaseManager
									.getContentsList(main,
											mOnlineContentsItemCacheReadLock,
											mOnlineContentsItemCacheWriteLock);
							items = main.values();
                            setCoverRenderer(items);
						}
						// Without a database reload, the items already in the main map are
						// refreshed instead.
						if (items == null) {
							items = main.values();
						}
						// setDownloadedStatus reads mDownloadContentsList without locking, so the
						// read lock is held around the whole loop.
						// checkAndDeleteUnnecessaryDownloadedContentsItem takes it again, which
						// the reentrant lock allows.
						mDownloadListReadLock.lock();
						try {

							for (MGOnlineContentsListItem item : items) {
								refreshOnlineContentsListItem(item,
										needContentDelete, false);
							}
							// もし、もうコンテンツストアに存在しないコンテンツがダウンロードリストにあるのなら、削除する
							if (needContentDelete) {
								checkAndDeleteUnnecessaryDownloadedContentsItem(
										main, false);
							}
						} finally {
							mDownloadListReadLock.unlock();
						}
					}
				}
			});
			return mOnlineContentsItemCache.getMainCacheSize();
		} finally {
			mOnlineContentsItemCacheReadLock.unlock();
		}
	}

	/**
	 * The order matters. setDownloadedStatus can move an item out of NOPURCHASED_NODOWNLOADED, and
	 * setInitialStatus then decides from the resulting state. This method does not lock
	 * mDownloadContentsList itself, and refreshOnlineContentsList holds the read lock around it.
	 */
	boolean refreshOnlineContentsListItem(MGOnlineContentsListItem item,
			boolean needDelete, boolean needLock) {
		if (item == null) {
			Log.w("PUBLIS", LOGTAG
					+ "refreshOnlineContentsList skip because item == null");
			return false;
		}

		setDownloadedStatus(item, needDelete, needLock);

		setInitialStatus(item, needLock);

		setOnContentsStatusChangedListener(item);
		return true;
	}

    /**
     * Same three steps as refreshOnlineContentsListItem, but it takes the download-list read lock
     * itself for callers that do not hold it.
     */
    public boolean refreshOnlineContentsListItemForMagazine(MGOnlineContentsListItem item,
             boolean needDelete, boolean needLock) {
        if (item == null) {
            Log.w("PUBLIS", LOGTAG + "refreshOnlineContentsListItemForMagazine skip because item == null");
            return false;
        }
        mDownloadListReadLock.lock();
        try {
            setDownloadedStatus(item, needDelete, needLock);

            setInitialStatus(item, needLock);

            setOnContentsStatusChangedListener(item);
        } finally {
            mDownloadListReadLock.unlock();
        }
        return true;
    }

	/**
	 * モデルの初期化時に書籍のステータスを設定する
	 *
	 * @param item
	 * @param needLock
	 */
	protected void setInitialStatus(MGOnlineContentsListItem item,
			boolean needLock) {
		// Items that have a look-inside part get that flag first. A downloaded item then becomes
		// PURCHASED_AND_DOWNLOADED. Otherwise the status is reset, unless the item is in one of
		// the queued, downloading, waiting or look-inside-downloaded states checked below, so a
		// refresh does not interrupt a running download. A purchased paid item becomes
		// PURCHASED_AND_NODOWNLOADED, and free or unpurchased items become
		// NOPURCHASED_NODOWNLOADED. needLock chooses between the locking setters and the NoLock
		// setters meant for callers that already hold the cache lock.
		if (item == null) {
			Log.w("PUBLIS", LOGTAG
					+ "setInitialStatus skip because item == null");
			return;
		}

		if (item.hasLookInside()) {
			if (needLock) {
				item.setLookInside(true);
			} else {
				item.setLookInsideNoLock(true);
			}
		}
		if (item.isContentsDownloaded()) {
			Log.d("PUBLIS",
					"setInitialStatus::status is changed to PURCHASED_AND_DOWNLOADED cid="
							+ item.mContentID);
			if (needLock) {
				item.setCurrentStatus(ContentsStatus.PURCHASED_AND_DOWNLOADED);
			} else {
				item.setCurrentStatusNoLock(ContentsStatus.PURCHASED_AND_DOWNLOADED);
			}
		} else if (item.checkContentStatus(new ContentsStatusCheckable() {
			@Override
			public boolean checkStatus(MGOnlineContentsListItem item) {
				ContentsStatus status = item.getCurrentStatus();
				return status != ContentsStatus.LOOKINSIDE_DOWNLOADED
						&& status != ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
						&& status != ContentsStatus.CONTENTS_DOWNLOADING
						&& status != ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING
						&& status != ContentsStatus.DOWNLOAD_NOTIFY_WAITING
						&& status != ContentsStatus.DOWNLOAD_WAITING
						&& status != ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING
						&& status != ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
						&& status != ContentsStatus.LOOKINSIDE_DOWNLOADING
						&& status != ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING;
			}
		})) {
			// A purchased free item falls to NOPURCHASED_NODOWNLOADED because isFree() excludes it
			// here.
			if (item.isPurchased() && !item.isFree()) {
				if (needLock) {
					item.setCurrentStatus(ContentsStatus.PURCHASED_AND_NODOWNLOADED);
				} else {
					item.setCurrentStatusNoLock(ContentsStatus.PURCHASED_AND_NODOWNLOADED);
				}
			} else {
				if (needLock) {
					item.setCurrentStatus(ContentsStatus.NOPURCHASED_NODOWNLOADED);
				} else {
					item.setCurrentStatusNoLock(ContentsStatus.NOPURCHASED_NODOWNLOADED);
				}
			}
		}
	}

	void setDownloadedStatus(MGOnlineContentsListItem item,
			boolean needDelete, boolean needLock) {
		// Only items whose id is in the downloaded map are touched, and their status changes only
		// while they are in NOPURCHASED_NODOWNLOADED. A look-inside download gives
		// LOOKINSIDE_DOWNLOADED. A purchased item, or one with a magazine, gives
		// PURCHASED_AND_DOWNLOADED. The branches after that cover the remaining cases.
		if (item == null || !mDownloadContentsList.containsKey(item.mContentID)) {
			Log.w("PUBLIS", LOGTAG
					+ "setDownloadedStatus skip because item == null"
					+ " or not saved mDownloadContentsList");
			return;
		}
		MGDownloadedContentsListItem downloaded_item = mDownloadContentsList
				.get(item.mContentID);
		if (item.isNoPurchasedNoDownloaded()) {
			ContentsStatus status;
			if (downloaded_item != null && downloaded_item.mLookInside) {
				status = ContentsStatus.LOOKINSIDE_DOWNLOADED;
			} else if (downloaded_item != null && (item.isPurchased() || item.getMagazine() != null)) {
				Log.d("PUBLIS", "MGContentsManager#setDownloadedStatus status is changed to PURCHASED_AND_DOWNLOADED cid=" + item.mContentID);
				status = ContentsStatus.PURCHASED_AND_DOWNLOADED;
            } else if (item.isPurchased()) {
				Log.d("PUBLIS", "MGContentsManager#setDownloadedStatus status is changed to PURCHASED_AND_NODOWNLOADED cid=" + item.mContentID);
				status = ContentsStatus.PURCHASED_AND_NODOWNLOADED;
			} else {
				status = ContentsStatus.NOPURCHASED_NODOWNLOADED;
			}
			if (needLock) {
				item.setCurrentStatus(status);
			} else {
				item.setCurrentStatusNoLock(status);
			}
		}
		// The check runs after the status update, so deletion hits only items that stayed
		// NOPURCHASED_NODOWNLOADED. Example: a downloaded, unpurchased item without magazine or
		// look-inside keeps that status, and with needDelete its files are removed on a background
		// thread.
		if (needDelete && downloaded_item != null
				&& item.isNoPurchasedNoDownloaded()) {
			deleteDownloadedContentAsync(item.mContentID, needLock);
		}
	}

	/**
	 * Starts a background deletion for every downloaded id that is missing from contents_list.
	 * Those threads need the download-list write lock to remove map entries, so they wait until
	 * this read lock, and any outer read lock, is released. The key set is therefore not changed
	 * during the loop.
	 */
	protected void checkAndDeleteUnnecessaryDownloadedContentsItem(
			Map<String, MGOnlineContentsListItem> contents_list, boolean needLock) {
		mDownloadListReadLock.lock();
		try {
			Set<String> downloaded_cid_list = mDownloadContentsList.keySet();
			for (String cid : downloaded_cid_list) {
				if (!contents_list.containsKey(cid)) {
					deleteDownloadedContentAsync(cid, needLock);
				}
			}
		} finally {
			mDownloadListReadLock.unlock();
		}
	}

	protected void deleteDownloadedContent(String contentsId) {
		// Returns without deleting anything when the id is not in the online cache.
		MGOnlineContentsListItem item = getContentsListItemByContentID(contentsId);
		if (item == null) {
			return;
		}
		item.setDeleting(true);
		mDownloadListWriteLock.lock();
		try {
            // Items that have a magazine and are magazines themselves are left untouched here.
            // Every other item loses its database row and map entry.
            if (item.getMagazine() == null || !item.isMagazine()) {
                mDatabaseManager.deleteDownloadListItemSafe(contentsId);
                mDownloadContentsList.remove(contentsId);
            }
		} finally {
			mDownloadListWriteLock.unlock();
		}
        // The file deletion runs after the write lock is released, so readers of the download list
        // are not blocked by storage I/O. includeLicense is true, so the license is removed along
        // with the content files.
        if (item.getMagazine() == null || !item.isMagazine()) {
            deleteContentsFile(contentsId, true);
        }
		item.setDeleting(false);
	}

    /**
     * Unlike deleteDownloadedContent, the database row and map entry are removed even when the id
     * is not in the online cache. Files are deleted and the deleting flag is set only for ids that
     * are cached.
     */
    protected void deleteDownloadedMagazineContent(String contentsId) {
        MGOnlineContentsListItem item = getContentsListItemByContentID(contentsId);
        if (item != null) {
            item.setDeleting(true);
        }
        mDownloadListWriteLock.lock();
        try {
            mDatabaseManager.deleteDownloadListItemSafe(contentsId);
            mDownloadContentsList.remove(contentsId);
        } finally {
            mDownloadListWriteLock.unlock();
        }
        if (item != null) {
            deleteContentsFile(contentsId, true);
        }
        if (item != null) {
            item.setDeleting(false);
        }
    }

	/**
	 * A null id is ignored. The deleting flag is set on the calling thread before the worker
	 * starts, so a status check made right after this call already sees it. needLock picks the
	 * NoLock setter for callers that hold the cache lock. The work itself runs on a
	 * minimum-priority thread that calls deleteDownloadedContent.
	 */
	protected void deleteDownloadedContentAsync(final String contentsId,
			final boolean needLock) {
		if (contentsId == null)
			return;
		final MGOnlineContentsListItem item = getContentsListItemByContentID(contentsId);
		if (item != null) {
			if (needLock) {
				item.setDeleting(true);
			} else {
				item.setDeletingNoLock(true);
			}
		}
		Thread th = new Thread() {
			public void run() {
				Log.d("PUBLIS", "deleteDownloadContent start cid="
						+ contentsId);
				deleteDownloadedContent(contentsId);
				if (item != null) {
					item.setDeleting(false);
				}
			}
		};
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}

	/**
	 * True once setContentsInfo has stored a non-null ContentsInfo.
	 */
	public boolean isSetContent() {
		if (currentContentInfo == null)
		  return false;

		return true;
	}

	public ContentsInfo getContentInfo() {
		if (currentContentInfo == null)
			return null;

		return currentContentInfo;
	}

	/**
	 * Null or empty ids return null without taking the lock.
	 */
	public static MGOnlineContentsListItem getContentsListItemByContentID(String content_id) {
		if (TextUtils.isEmpty(content_id))
			return null;
		mOnlineContentsItemCacheReadLock.lock();
		try {
			return mOnlineContentsItemCache.get(content_id);
		} finally {
			mOnlineContentsItemCacheReadLock.unlock();
		}
	}

    /**
     * Removes the entry from the shared cache and returns the removed item, while holding the
     * cache read lock, not the write lock.
     */
    public static MGOnlineContentsListItem removeContentID(String content_id) {
        mOnlineContentsItemCacheReadLock.lock();
        try {
            Log.d("ContentsTrace", "MGContentsManager#removeContentID => " + content_id);
            return mOnlineContentsItemCache.remove(content_id);
        } finally {
            mOnlineContentsItemCacheReadLock.unlock();
        }
    }

    // コンテンツファイル削除時に複数のContentマネージャが同時に別スレッドにより削除処理を行う可能性があるため、
	// 共通のオブジェクトでロックをかける
	static void deleteContentsFile(String content_id, boolean includeLicense) {
		// The path is "<id>" plus a trailing separator. With includeLicense, the whole path is
		// passed to removeFile. Otherwise only names matching the pattern below are passed to
		// removeMatcheFiles.
		synchronized (mDeleteContentsFileLock) {
            StringBuilder fname = new StringBuilder(content_id);
			fname.append(File.separatorChar);
			if (includeLicense) {
                MGFileManager.removeFile(fname.toString());
            } else {
                // The first alternative matches every name that does not start with "license", and
                // the other two match names with at least one more character before or after
                // "license". Together they match every file name except exactly "license".
                MGFileManager.removeMatcheFiles(fname.toString(), "^(?!license).*$|.+license.*|license.+");
            }
		}
	}

	/**
	 * Builds "<id>/<imagePrefix>_<NNN>" from the 0-based page, where NNN is the 1-based page
	 * padded to three digits, then appends the type tag and suffix. Example: id C1, prefix img,
	 * page 4, type 1, image suffix ".jpg" gives "C1/img_005_large.jpg". Type 4 uses the text
	 * suffix with no tag, type 5 uses "_layer" with the JSON suffix, and any type outside 1 to 5
	 * returns null. %03d pads only up to three digits, so page 999 gives "_1000".
	 */
	private static String getContentFileNamefromPageNum(ContentsInfo info, int page_num, int type,
	                                                    String langCode) {
		if (info == null)
			return null;
        StringBuilder buffer = new StringBuilder(info.mContentID);
		buffer.append(File.separatorChar);
        buffer.append(info.mImageFileName);
		page_num += 1;
		buffer.append( String.format("_%03d", page_num) );
		String fileName = null;
		switch (type) {
		case 1:		// LARGEファイル名取得
            buffer.append("_large");
			fileName = genMultiLangContentFileName(buffer.toString(),
			                                       info.mImageSuffix, langCode);
			break;
		case 2:		// ミドルファイル名取得
			buffer.append("_medium");
			fileName = genMultiLangContentFileName(buffer.toString(),
			                                       info.mImageSuffix, langCode);
			break;
		case 3:		// サムネイルファイル名取得
            buffer.append("_thumbnail");
			fileName = genMultiLangContentFileName(buffer.toString(),
			                                       info.mImageSuffix, langCode);
			break;
		case 4:		// テキストファイル名取得
            fileName = genMultiLangContentFileName(buffer.toString(),
                                                   info.mTextSuffix, langCode);
			break;
        case 5:     // レイヤーファイル名取得
            buffer.append("_layer");
            fileName = genMultiLangContentFileName(buffer.toString(),
                                                   info.mJsonSuffix, langCode);
            break;
		}
		return fileName;
	}

	/**
	 * Uses the current ContentsInfo and language code, and returns null while no content is set.
	 */
	public String getContentFileNamefromPageNum(int page_num, int type) {
		return getContentFileNamefromPageNum(getContentInfo(), page_num, type,
				mLangCode);
	}


	public static String getContentFileNameforSlide(ContentsInfo info,
			int page_num, int slideBasePage, int slideOrder, int slideNum, String slidePrefix, String langCode) {
		if (info == null)
			return null;

		// With slideOrder 1 the pages run in reverse. Example: slideNum 5, page_num 0 becomes 4,
		// and after the +1 the name ends in "_005".
		if( slideOrder == 1 )
			page_num = (slideNum - 1 - page_num);
		page_num += 1;
        // The result is "<id>/<imagePrefix>_<BBB>_<slidePrefix>_<NNN><imageSuffix>". The base page
        // is formatted as given, and setSlideShow has already stored it 1-based.
        StringBuilder buffer = new StringBuilder(info.mContentID);
        buffer.append(File.separatorChar);
        buffer.append(info.mImageFileName);
		buffer.append(String.format("_%03d_", slideBasePage));
		buffer.append(slidePrefix);
        buffer.append(String.format("_%03d", page_num));
        String fileName = genMultiLangContentFileName(buffer.toString(),
                                                      info.mImageSuffix, langCode);
		return fileName;
    }

    public String getContentFileNameforSlide(int page_num) {
		ContentsInfo info = getContentInfo(); 
		// Returns null until setSlideShow has stored a prefix, base page and slide count, and
		// again after clearSlideShow restores the -1 and null markers.
		if( info == null || slide_base_page == -1 ||
				mSlideNum == -1 || slide_prefix == null )
			return null;
		return getContentFileNameforSlide(info, page_num, slide_base_page,
				mSlideOrder, mSlideNum, slide_prefix, mLangCode);
	}

    private static String genMultiLangContentFileName(String fname, String suffix,
			String langCode) {
        // Joins the name and the suffix, for example "C1/img_005_large" and ".jpg".
        StringBuilder buffer = new StringBuilder(fname);
        buffer.append(suffix);
		return buffer.toString();
	}

    public static String getContentFileNameforIndex(ContentsInfo info, int page_num,
                                                    String langCode) {
		// Produces "<id>/<imagePrefix>_index_<NNN><imageSuffix>" with a 1-based page, so page_num
		// 0 gives "_index_001".
		if (info == null)
			return null;

        StringBuilder buffer = new StringBuilder(info.mContentID);
		buffer.append(File.separatorChar);
		buffer.append(info.mImageFileName);
		buffer.append("_index");
		buffer.append( String.format("_%03d", page_num + 1) );
		String fileName = genMultiLangContentFileName(buffer.toString(),
				info.mImageSuffix, langCode);
		return fileName;
	}

	public String getContentFileNameforIndex(int page_num) {
		return getContentFileNameforIndex(getContentInfo(), page_num, mLangCode);
	}

	public static String getContentFileNameforIndexTitle(ContentsInfo info,
			int type, String langCode) {
		// Type 0 gives "<id>/<prefix>_index_cover<suffix>", type 1 gives "_index_title", and any
		// other type returns null.
		if (info == null)
			return null;

        StringBuilder buffer = new StringBuilder(info.mContentID);
		buffer.append(File.separatorChar);
		buffer.append(info.mImageFileName);
		buffer.append("_index");
		String fileName = null;
		switch (type) {
		case 0:	// カバー画像ファイル名取得
			buffer.append("_cover");
			fileName = genMultiLangContentFileName(buffer.toString(),
					info.mImageSuffix, langCode);
			break;
		case 1:	// タイトル画像ファイル名取得
			buffer.append("_title");
			fileName = genMultiLangContentFileName(buffer.toString(),
					info.mImageSuffix, langCode);
			break;
		}
		return fileName;
	}

	public String getContentFileNameforIndexTitle(int type) {
		return getContentFileNameforIndexTitle(getContentInfo(), type, mLangCode);
	}

	public static String getContentFileNameforLargeDummy(ContentsInfo info) {
		// Produces "<id>/<imagePrefix>_common_dummy_large<imageSuffix>" with no page number, one
		// file per content.
		if (info == null)
			return null;

        StringBuilder buffer = new StringBuilder(info.mContentID);
		buffer.append(File.separatorChar);
		buffer.append(info.mImageFileName);
		buffer.append("_common_dummy_large");
		buffer.append(info.mImageSuffix);
        return buffer.toString();
	}

	public String getContentFileNameforLargeDummy() {
		return getContentFileNameforLargeDummy(getContentInfo());
	}

    /**
     * Type 0 gives the "_common_loading" image and type 1 the "_common_dummy_medium" image. Other
     * types, or no current content, return null.
     */
    public String getContentFileNameforCommon(int type) {
        String fileName = null;
        ContentsInfo info = getContentInfo();
        if (info != null) {
            StringBuilder buffer = new StringBuilder(info.mContentID);
            buffer.append(File.separatorChar);
            buffer.append(info.mImageFileName);
            switch (type) {
                case 0:
                    buffer.append("_common_loading");
                    break;
                case 1:
                    buffer.append("_common_dummy_medium");
                    break;
                default:
                    return fileName;
            }
            fileName = genMultiLangContentFileName(buffer.toString(),
                                                   info.mImageSuffix, mLangCode);
        }
        return fileName;
    }

	/**
	 * Uses the page count of the current content and throws IllegalStateException when none is
	 * set.
	 */
	public int convertNativePageToSuffixNum(int currentpage) {
		ContentsInfo info = getContentInfo();
		if (info == null)
		  throw new IllegalStateException(
				    LOGTAG + "convertNativePageToFileSuffixNum ContentsInfo is null");
		return convertNativePageToSuffixNum(currentpage, info.mPageNum);
	}

	// MagazineViewer用の動的なメソッド
	public static int convertNativePageToSuffixNum(int currentpage,
			int totalpage) {
		// Clamps a 0-based page into a 1-based file number between 1 and totalpage. Example with
		// totalpage 10: -3 gives 1, 4 gives 5, and 12 gives 10.
		int suffix_num = 1;
		if ( currentpage < 0 )
			suffix_num = 1;
		else if ( currentpage >= totalpage )
			suffix_num = totalpage;
		else
			suffix_num = currentpage + 1;
		Log.d("PUBLIS", LOGTAG
		      + "convertNativePageToSuffixNum() currentpage=" + currentpage
		      + " totalpage=" + totalpage + " suffix_num=" + suffix_num);
		return suffix_num;
	}
	// suffix_numを受け取り、native_pageに変換
	public int convertSuffixNumToNativePage(int suffix) {
		// Same conversion using the current content's page count, and it throws
		// IllegalStateException when none is set.
		ContentsInfo info = getContentInfo();
		if (info == null) throw new IllegalStateException(LOGTAG + "convertNativePageToFileSuffixNum ContentsInfo is null");
		return  convertSuffixNumToNativePage(suffix, info.mPageNum);
	}
	public static int convertSuffixNumToNativePage(int suffix, int totalpage) {
		// Out-of-range values are not mapped symmetrically. With totalpage 10: suffix 3 gives 2,
		// -1 gives 9 (the last page), 11 gives 1, and 0 passes both checks and gives -1.
		int nativepage = 0;
		if ( suffix < 0 )
			nativepage = totalpage - 1;
		else if ( suffix > totalpage )
			nativepage = 1;
		else
			nativepage =  suffix - 1;
		return nativepage;
	}

	/**
	 * Display pages run in the opposite direction to native pages: native = total - display - 1.
	 * For a look-inside content, the total comes from the permitted range and the display page is
	 * first reduced by 1. Example: a full content with 10 pages maps display 3 to native 6,
	 * display -1 to 0, and display 12 to 9.
	 */
	public int convertDisplayPageToNativePage(int displaypage) {
		int totalpage = 0;
		ContentsInfo info = getContentInfo();
		if (info == null)
			throw new IllegalStateException(
				    LOGTAG + "convertNativePageToFileSuffixNum ContentsInfo is null");

		if(info.mLookInside){
			totalpage = getLookInsideTotalPage();
			displaypage -= 1;
		} else {
			totalpage = info.mPageNum;
		}
		int nativepage = 0;
		if ( displaypage < 0 )
			nativepage = 0;
		else if ( displaypage > totalpage )
			nativepage = totalpage - 1;
		else
			nativepage = totalpage - displaypage - 1;
		Log.d("PUBLIS", LOGTAG
		      + "convertDisplayPageToNativePage() displaypage=" + displaypage
		      + " totalpage=" + totalpage + " nativepage=" + nativepage);
		return nativepage;
	}


	/**
	 * Decodes the decrypted license with JSONIC and reads element 0: "version", an "agreement"
	 * object and a "contents" array of file names and sizes. Numbers arrive as BigDecimal and are
	 * truncated by intValue. Any missing required key or wrong type throws inside the try and
	 * gives null. content_version is needed in practice, because the MGLicense constructor
	 * converts it back to an int and throws on null.
	 */
	private static MGLicense parseLicense(byte[] data) {
		if (data == null)
			return null;
		MGLicense license = null;
		boolean ok = false;
		try {
			ArrayList<Object> jsons =
					(ArrayList<Object>) JSON.decode(
							new ByteArrayInputStream(data));
			Map<String, Object> jsonObj = null;
			if (jsons.size() > 0) {
				jsonObj = (Map<String, Object>) jsons.get(0);
				// jsonオブジェクト(File情報)を解析し、FileItemを設定
				String version = (String) jsonObj.get("version");
				Map<String, Object> jagreement =
										(Map<String, Object>) jsonObj.get("agreement");
				String contentId = (String) jagreement.get("content_id");
				String key = (String) jagreement.get("key");
				String permission = null;
				// The permission value is kept as text. For a decoded map, the map's toString such
				// as {a=1} is turned into {a:1}.
				if (jagreement.containsKey("permission")) {
					// permissionの文字列表現の'='を':'に置き換える
					permission = jagreement.get("permission").toString().replace('=', ':');
				}
				String contentType = (String) jagreement.get("content_type");
				String url_prefix = (String) jagreement.get("url_prefix");
				if (jagreement.containsKey("datetime")) {
					String datetime = (String) jagreement.get("datetime");
				}
				String content_version = null;
				if (jagreement.containsKey("content_version")) {
					BigDecimal ver = (BigDecimal) jagreement.get("content_version");
					content_version = convertContentVerInt2Str(ver.intValue(), null);
				}
				int content_format = CONTENT_FORMAT_JPG;		// 省略されている場合はJPG
				if ( jagreement.containsKey("content_format") ) {
					String  scontent_format =
							(String)jagreement.get("content_format");
					content_format = convertContentFormatStrToInt(scontent_format);
				}
				String  jar_fname = (String)jagreement.get("jar_file_name");
				int jar_size = ((BigDecimal)jagreement.get("jar_file_size")).intValue();
				String  layer_jar_fname = null;
				long layer_jar_size = 0;
				if ( jagreement.containsKey("layer_jar_file_name") ) {
					layer_jar_fname = (String)jagreement.get("layer_jar_file_name");
					// The layer jar size is read only for a non-empty name. An empty name keeps
					// size 0, which verifyLayerJarFile treats as no layer jar.
					if ( layer_jar_fname.length() != 0) {
						layer_jar_size =
								((BigDecimal)jagreement.get("layer_jar_file_size")).intValue();
					}
				}
				ArrayList<MGDLFileItem> file_list = new ArrayList<MGDLFileItem>();
				ArrayList<Object> jcontents =
									(ArrayList<Object>)jsonObj.get("contents");
				Map<String, Object> contentObj = null;
				// Each contents entry becomes one MGDLFileItem, in the order the license lists
				// them. loadLicense may sort this list afterwards.
				for (int i = 0; i < jcontents.size(); i++) {
					contentObj = (Map<String, Object>)jcontents.get(i);
					MGDLFileItem item = new MGDLFileItem(
							(String)contentObj.get("content_file_name"),
							((BigDecimal)contentObj.get("content_file_size")).intValue()
					);
					file_list.add(item);
				}
				license = new MGLicense(
												contentId, permission,
												url_prefix,
												content_version,
												content_format,
												jar_fname, jar_size,
												layer_jar_fname, layer_jar_size,
												file_list);
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!ok) {
			if (license != null) {
				if (license.file_list != null) {
					license.file_list.clear();
				}
			}
			license = null;
		}
		return license;
	}

	/**
	 * Decrypts license bytes with the device key bytes. Every caller here passes
	 * mDeviceId.getBytes(), so the license can only be read with the device id it is bound to.
	 */
	private static native byte[] nativeDecryptLicense(byte[] encryptedLicense, byte[] deviceKey);


	/**
	 * Position 0 selects the default language code "". Any other position selects "_" plus that
	 * entry of the content's language list, so for the list [ja, en] position 1 gives "_en". The
	 * result is true only when the code actually changes. mLangCode starts as null, so the first
	 * call returns true even for "".
	 */
	public boolean selectLanguage(int pos) {
		if (currentContentInfo == null)
			return false;

		String newLang = null;
		if (currentContentInfo.mUseMultiLanguage){
			if (pos == 0)
				newLang = "";
			else
				newLang = "_" + (String)currentContentInfo.mLanguage.get(pos);
		} else {
			newLang = "";
		}
		if (newLang != null && !newLang.equals(mLangCode)) {
			mLangCode = newLang;
			return true;
		}
		return false;
	}

	public String getLanguageCode(){
		return mLangCode;
	}

	/**
	 * Resolves "<id>/<fname>" through MGFileManager.createFileToPath, passing the write flag
	 * through.
	 */
	private static String getContentsFileFullPath(ContentsInfo info, String fname,
	                                              boolean write) {
		if (info == null)
			return null;

        StringBuilder fname_buf = new StringBuilder(info.mContentID);
		fname_buf.append(File.separatorChar);
		fname_buf.append(fname);
		return MGFileManager.createFileToPath(fname_buf.toString(), write);
	}

	public String getContentsFileFullPath(String fname, boolean write) {
		return getContentsFileFullPath(getContentInfo(), fname, write);
	}


	/**
	 * Reads the encrypted license stored at "<id>/license". An IOException is swallowed, so
	 * callers see null.
	 */
	public static byte[] loadLicenseRawFile(String content_id) {
		byte[] enc_buf = null;
		StringBuilder fname = new StringBuilder(content_id);
		fname.append(File.separatorChar);
		fname.append("license");
		try {
			enc_buf = MGFileManager.loadStorage(fname.toString());
		} catch (IOException e) {
		}
		return enc_buf;
	}

	/**
	 * Returns -1 when there is no license file, decryption gives null, or the decoded array, first
	 * object or agreement is empty. If content_format is missing, or decoding throws IOException,
	 * the null format is converted to 1 (JPG). Otherwise the name is mapped by
	 * convertContentFormatStrToInt, so "epub" gives 5.
	 */
	public int getContentFormatFromLicense(String content_id) {
		int retValue = -1;
		String content_format = null;
		byte[] enc_buf = loadLicenseRawFile(content_id);
		if (enc_buf != null) {
			byte[] license_buf = nativeDecryptLicense(enc_buf,
					mDeviceId.getBytes());
			if (license_buf != null) {
				try {
					ArrayList<Object> jsons =
							(ArrayList<Object>)JSON.decode(
										new ByteArrayInputStream(license_buf));
					if (jsons.size() == 0) {
						return retValue;
					}

					Map<String, Object> jsonObj = (Map<String, Object>)jsons.get(0);
					if (jsonObj.size() == 0) {
						return retValue;
					}
					Map<String, Object> jagreement =
							(Map<String, Object>)jsonObj.get("agreement");
					if (jagreement.size() == 0) {
						return retValue;
					}
					content_format =
							(String)jagreement.get("content_format");
				} catch (IOException e) {
					e.printStackTrace();
				}
				retValue = convertContentFormatStrToInt(content_format);
			}
		}
		return retValue;
	}

	/**
	 * Values for content with no page permission, treated as the whole book: type 0 (count) and
	 * type 2 (tail) give the page count, type 1 (head) gives 1, and any other type gives -1.
	 */
	private static int getDummyLookInSidePage(ContentsInfo info, int requestType) {
		int mPageNum = -1;
		switch (requestType) {
		case 0:
		case 2:
			mPageNum = info.mPageNum;
			break;
		case 1:
			mPageNum = 1;
			break;
		}
		return mPageNum;
	}

	/**
	 * Loads and decrypts the license and returns -1 when it cannot be parsed. Permission types
	 * page and epub_last_page give a head and tail page from ContentPermissionUtil. Other types
	 * keep the default range of 1 to 1, and none stores -2 markers and uses whole-book values. The
	 * range is stored in info, so later getLookInsidePage calls skip the license. Example: head 3
	 * and tail 10 give 8 for type 0, 3 for type 1 and 10 for type 2.
	 */
	public static int getLookInSidePageFromLicense(ContentsInfo info, String deviceId, int requestType){
		byte[] enc_buf = loadLicenseRawFile(info.mContentID);
		byte[] did = deviceId.getBytes();
		MGLicense license = parseLicense(nativeDecryptLicense(enc_buf,did));
		if (license == null) {
			return -1;
		}
		int page = 0;
		int[] retPage = {1,1};
		MGLicensePermissionType permissionType = ContentPermissionUtil.decidePermissionType(license);
		switch (permissionType) {
		case page:
			retPage = ContentPermissionUtil.getPermissionPage(license);
			break;
		case epub_last_page:
			retPage = ContentPermissionUtil.getPermissionEPUBLastPage(license);
			break;
		case none:
			info.mPermissionHeadPage = -2;
			info.mPermissionTailPage = -2;
			page = getDummyLookInSidePage(info, requestType);
			return page;
		}
        int headPage = retPage[0];
        int tailPage = retPage[1];
        info.mPermissionHeadPage = headPage;
        info.mPermissionTailPage = tailPage;
		switch (requestType) {
		case 0:
            page = tailPage - headPage + 1;
			break;
		case 1:
			page = headPage;
			break;
		case 2:
			page = tailPage;
			break;
		}
		return page;
	}

	/**
	 * The markers in info choose the source: -2 means no page permission and uses whole-book
	 * values, -1 means not loaded yet and reads the license, and anything else is a cached range.
	 * Example: a cached range of 5 to 5 gives a count of 1.
	 */
	private int getLookInsidePage(ContentsInfo info, int requestType) {
		int page = 0;
		if (info.mPermissionHeadPage == -2 || info.mPermissionTailPage == -2) {
			page = getDummyLookInSidePage(info, requestType);
		} else if (info.mPermissionHeadPage == -1 || info.mPermissionTailPage == -1) {
			page = getLookInSidePageFromLicense(info, mDeviceId, requestType);
		} else {
			int headPage = info.mPermissionHeadPage;
			int tailPage = info.mPermissionTailPage;
			switch (requestType) {
			case 0:
				page = (tailPage - headPage) + 1;
				break;
			case 1:
				page = headPage;
				break;
			case 2:
				page = tailPage;
				break;
			}
		}
		return page;
	}

	/**
	 * Decrypts and parses the license stored for content_id. The file list is then sorted unless
	 * sortMode is NONE, and SORT_MINIMAL asks the comparator for the simpler ordering.
	 */
	public static MGLicense loadLicense(String content_id, String deviceId, LoadLicenseSortMode sortMode) {
		byte[] enc_buf = loadLicenseRawFile(content_id);
		byte[] did = deviceId.getBytes();
		MGLicense license = parseLicense(nativeDecryptLicense(enc_buf, did));
		// A null license is returned unsorted, so callers must check for null before using the
		// file list.
		if (license != null && sortMode != LoadLicenseSortMode.NONE) {
			sortLicenseFileList(license, sortMode == LoadLicenseSortMode.SORT_MINIMAL);
		}
		return license;
	}

	public MGLicense loadLicense(String content_id, LoadLicenseSortMode sortMode) {
		return loadLicense(content_id, mDeviceId, sortMode);
	}

	/**
	 * ファイルリストのソートを行う
	 * @param license
	 * @param minimalSorting
	 */
	private static void sortLicenseFileList(MGLicense license, boolean minimalSorting) {
		// Fixed-layout EPUB and OMF EPUB use EpubFileListComparator, and every other format only
		// gets certain files moved to the front.
		switch (license.content_format) {
		case CONTENT_FORMAT_EPUB_FIXED:
		case CONTENT_FORMAT_EPUB_OMF_PROTECTED:
			sortLicenseFileListEpubComic(license, minimalSorting);
			break;
		default:
			sortLicenseFileListNormal(license);
			break;
		}
	}

	/**
	 * ファイルリストのソートを行う（先にダウンロードされるべきファイル以外はソートを行わない)
	 * @param license
	 */
	private static void sortLicenseFileListNormal(MGLicense license) {
		// Four passes reorder the list in place, and each later pass puts its files ahead of the
		// earlier ones. Example: [info, a_large, x_dummy_medium, b_layer, c_loading] becomes
		// [b_layer, x_dummy_medium, info, a_large], and the loading file is dropped. When several
		// files match one pass, they end up in reverse order, because each is moved to index 0.
		List<MGDLFileItem> list = license.file_list;
		// ファイルリスト先頭にinfo_.jsonを移動
		for (MGDLFileItem i : list) {
			if (containsInfoJson(i.file_name)) {
				list.remove(i);
				list.add(0, i);
				// The loop must stop after the first move, because removing from the list while a
				// for-each iterator is active would throw ConcurrentModificationException on the
				// next step.
				break;
			}
		}
		MGDLFileItem item;
		// loadingファイルをリストから除外
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (containsLoading(item.file_name)) {
				list.remove(item);
				// Steps the index back because remove shifts the next element into the current
				// slot, and without this it would be skipped.
				i--;
			}
		}
		// ファイルリストの先頭にdummy_mediumを移動
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (containsDummyMedium(item.file_name)) {
				list.remove(item);
				list.add(0, item);
			}
		}

		// リスト先頭にlayerファイルを移動
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (containsLayer(item.file_name)) {
				list.remove(item);
				list.add(0, item);
			}
		}
	}

	/**
	 * ファイルリストのソートを行う（ePub、コミック用）
	 * @param license
	 * @param minimalSorting
	 */
	private static void sortLicenseFileListEpubComic(MGLicense license, boolean minimalSorting) {
		// Sorts in place, so the license's own file list changes for every holder of this license
		// object.
		Collections.sort(license.file_list, new EpubFileListComparator(minimalSorting));
	}


	public static boolean containsLoading(String str) {
		return str.contains("loading");
	}

	public static boolean containsDummyMedium(String str) {
		return str.contains("dummy_medium");
	}

	public static boolean containsLayer(String str) {
		return str.contains("layer");
	}

	/**
	 * A substring test, so it also matches aozora_info_1_0_0.json, unlike isInfoJson, which
	 * compares whole names.
	 */
	public static boolean containsInfoJson(String str) {
		return str.contains("info_1_0_0.json");
	}

	/**
	 * Returns -1 when no content is set. Otherwise it gives the permitted page count, as type 0 of
	 * getLookInsidePage.
	 */
	public int getLookInsideTotalPage() {
		ContentsInfo info = getContentInfo();
		if(info==null)
			return -1;
		return getLookInsidePage(info, 0);
	}

	public int getLookInsideHeadPage() {
		ContentsInfo info = getContentInfo();
		if(info==null)
			return -1;
		return getLookInsidePage(info, 1);
	}

	public int getLookInsideTailPage() {
		ContentsInfo info = getContentInfo();
		if(info==null)
			return -1;
		return getLookInsidePage(info, 2);
	}

	/**
	 * The getLookInsidePage call is made for its side effect of filling the head and tail markers
	 * in info from the license. Only the -2 markers give NO_PERMISSION_TYPE. If the license cannot
	 * be read, the markers stay -1 and PERMISSION_TYPE is returned.
	 */
	public LookInsideType getLookInsideType() {
		ContentsInfo info = getContentInfo();
		if(info==null)
			return LookInsideType.ERROR;
		getLookInsidePage(info, 0);
		if (info.mPermissionHeadPage == -2
				|| info.mPermissionTailPage == -2) {
			return LookInsideType.NO_PERMISSION_TYPE;
		}
		return LookInsideType.PERMISSION_TYPE;
	}

	private static boolean verifyLayerJarFile(MGLicense license, MGFileManager fileManager, boolean isAbort) {
		boolean ret = true;
		// Without a layer jar name, or with a size of 0, there is nothing to check and the result
		// stays true. Otherwise an abort request or a size mismatch fails at once. A jar of the
		// right size then needs every entry to appear in the license file list with the same size.
		// An entry missing from the list also fails, and any failure deletes the jar.
		if ( license.layer_jar_fname != null && license.layer_jar_size != 0 ) {
			StringBuilder fname = new StringBuilder(license.content_id);
			fname.append(File.separatorChar);
			fname.append(license.layer_jar_fname);
			if (isAbort || !MGFileManager.verifyFile(fname.toString(), license.layer_jar_size)) {
				ret = false;
			} else {
				try {    // layer jar内の各エントリをファイルリストのサイズと照合
					String path = MGFileManager.createFileToPath(fname.toString(), false);
					InputStream in = new FileInputStream(path);
					JarInputStream jin = new JarInputStream(in);
					for (;;) {
						JarEntry entry = jin.getNextJarEntry();
						if (entry == null) {
							break;
						}
						boolean valid = false;
						for (int i = 0; i < license.file_list.size(); i++) {
							MGDLFileItem file_item = license.file_list.get(i);
							if (entry.getName().equals(file_item.getFileName())) {
								if (entry.getSize() == file_item.size) {
									valid = true;
								}
								break;
							}
						}
						if (valid == false) {
							ret = false;
							break;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					ret = false;
				}
			}
			if (ret == false) {
				MGFileManager.removeFile(fname.toString());
			}
		}
		return ret;
	}
    /**
	 * layer用のファイルを検証する
	 * @param license
	 */
	private static void verifyLayerJar(MGLicense license, MGFileManager fileManager, boolean isAbort) {
		// On failure the layer jar is added at index 0 of brokenFileList, ahead of any other
		// broken file.
		boolean ret = verifyLayerJarFile(license, fileManager, isAbort);
		if (ret == false) {
			MGDLFileItem item = new MGDLFileItem(license.layer_jar_fname, license.layer_jar_size);
			license.brokenFileList.add(0, item);
		}
	}

	private static boolean checkNoExitstContentFileCondition(MGLicense license,
                                                             MGDLFileItem target,
	                                                         String filePath,
                                                             ContentsInfo info,
	                                                         boolean is_daily) {
		// Handles a listed file that is not on storage. For files other than info JSON, non-daily
		// content always marks them broken. For daily content, the three digits after the prefix
		// decide: index files are checked against dailyIndex, and page files against dailyPage.
		// The index prefix is tested first because index names also start with "<prefix>_".
		// Example: prefix img and dailyPage [3,4,5] mean a missing "img_004_large.jpg" is not
		// broken, because 4 is a daily page.
		if (!isInfoJson(target.file_name)) {
			if (!is_daily) {
				// デイリーでもないのでbrokenリストにファイルを追加して、次のファイルを処理する
				MGFileManager.removeFile(filePath + "_dat");
				license.brokenFileList.add(target);
				return false;
			}
			boolean isBroken = true;
			String file_prefix = info.mImageFileName + "_";
			String index_prefix = info.mImageFileName + "_index_";
			// If dailyIndex is null or empty, isBroken stays true, so every missing index file
			// counts as broken.
			if (target.file_name.startsWith(index_prefix)) {
				// インデックスファイルはデイリーインデックスに含まれるページなら破損扱いしない
				if (info.mDailyIndex != null
						&& info.mDailyIndex.size() > 0) {
					int prefix_length = index_prefix.length();
					try {
						int page = Integer.parseInt(target.file_name.substring(
								prefix_length, prefix_length + 3));
						isBroken = true;
						for (int tmp : info.mDailyIndex) {
							if (page == tmp) {
								isBroken = false;
								break;
							}
						}
					} catch (Exception e) {
						// 文字列の解析に失敗したら、破損扱い
					}
				}
			} else if (target.file_name.startsWith(file_prefix)) {
				// コンテンツファイルはデイリーページに含まれるページなら破損扱いしない
				int prefix_length = file_prefix.length();
				try {
					int page = Integer.parseInt(target.file_name.substring(
							prefix_length, prefix_length + 3));
					isBroken = true;
					for (int tmp : info.mDailyPage) {
						if (page == tmp) {
							isBroken = false;
							break;
						}
					}
				} catch (Exception e) {
					// 文字列の解析に失敗したら、破損扱い
				}
			}
			// A broken file also has its "<path>_dat" companion removed, and it is recorded in
			// brokenFileList.
			if (isBroken) {
				MGFileManager.removeFile(filePath + "_dat");
				license.brokenFileList.add(target);
				return false;
			}
		} else {
			// info.jsonはContentsInfoが無い場合のみ破損扱い
			if (info == null) {
				MGFileManager.removeFile(filePath + "_dat");
				license.brokenFileList.add(target);
				return false;
			}
		}
		return true;
	}

	private static boolean checkVerifyAndCheckContentStartCondition(MGLicense license) {
		if (license == null)
			return false;
		return true;
	}

	/**
	 * Clears the results of an earlier check and sets the downloaded count back to -1, meaning not
	 * calculated, so each check starts fresh.
	 */
	private static void initVerifyAndCheckContent(MGLicense license) {
		if (!license.brokenFileList.isEmpty()) {
			license.brokenFileList.clear();		// リストをクリア（チェック毎に初期化）
		}
		license.mAlreadyDownloadedTargetFileNum = -1;
	}

	/**
	 * ベリファイ時の条件チェック
	 * @param target
	 * @param license
	 * @param isAbort
	 * @param is_daily
	 * @param info
	 * @return true って事はファイルが正しい状況...
	 */
    private static boolean checkVerifyContentFileCondition(MGDLFileItem target,
                                                           MGLicense license,
	                                                       boolean isAbort,
                                                           boolean is_daily,
                                                           ContentsInfo info,
                                                           MGFileManager fileManager) {
		// A present info JSON is always deleted and listed as broken so that it is loaded again,
		// and this path returns false for it. Other present files pass only when there is no abort
		// and MGFileManager.verifyFile confirms the size. Otherwise they are deleted and listed.
		StringBuilder fname = new StringBuilder(license.content_id);
		fname.append(File.separatorChar);
		fname.append(target.file_name);
        final String filePath = fname.toString();
		boolean result = false;
		// ファイルが存在するかどうかのチェック
		if (MGFileManager.existFile(filePath)) {
        	// ファイルが存在すれば、info.jsonかどうかのチェック
        	if (isInfoJson(target.file_name)) {
        		// info.jsonの場合は無条件に再度ロードさせるため、ファイルを削除
        		MGFileManager.removeFile(filePath);
        		license.brokenFileList.add(target);
			} else if (!isAbort && MGFileManager.verifyFile(filePath, target.size)) {
				// verifyチェックで正常であると結果を得て、中断命令がないとき
                result = true;
			} else {
				MGFileManager.removeFile(filePath);
				license.brokenFileList.add(target);
			}
		} else {
			result = checkNoExitstContentFileCondition(license, target, filePath, info, is_daily);
		}
		return result;
	}

	/**
	 * Daily handling needs both the flag and at least one daily page.
	 */
	private static boolean isDailyContent(ContentsInfo info) {
        return info != null && info.mUseDailyContent && info.mDailyPage.size() > 0;
    }


	/**
	 * Checks every file in the license and ignores the individual results, collecting the failures
	 * in brokenFileList instead. It returns false only for a null license. verify selects the size
	 * verification, which also deletes a present info JSON, or the lighter existence-and-size
	 * check. Holding the license monitor keeps concurrent checks of the same license from mixing
	 * their brokenFileList changes, and callers already holding it re-enter, because Java monitors
	 * are reentrant.
	 */
	static boolean verifyOrCheckContentFull(MGLicense license,
                                     ContentsInfo info,
                                     MGFileManager fileManager,
                                     boolean isAbort,
                                     boolean verify) {
        if (!checkVerifyAndCheckContentStartCondition(license)) {
            return false;
        }
		synchronized (license) {
			initVerifyAndCheckContent(license);

			verifyLayerJar(license, fileManager, isAbort);

            boolean is_daily = isDailyContent(info);

            for (MGDLFileItem target : license.file_list) {
				if (verify) {
					checkVerifyContentFileCondition(target, license, isAbort, is_daily, info, fileManager);
				} else {
					checkCheckContentFileCondition(license, target, info, is_daily);
				}
            }
            return true;
		}
	}

    /**
    * 引数：license :コンテンツライセンス情報
    *      isAbort :中断監視フラグ
    * 戻値：false:中断された、or エラーが発生した
    */
	static boolean verifyOrCheckContentPre(MGLicense license,
                                      ContentsInfo info,
                                      MGFileManager fileManager,
                                      boolean isAbort,
                                      boolean isVerify) {
        // A quick check that walks the file list in order and returns false at the first bad file.
        // It stops with true when it reaches an info JSON entry, so files after it are not
        // checked. Example: after the normal sort [layer, dummy_medium, info, ...], only the layer
        // and dummy_medium files are checked. When info is null, it must be loaded from that info
        // file, and a missing or unparsable file gives false. Unlike the full variant, this method
        // does not lock the license itself.
        if (!checkVerifyAndCheckContentStartCondition(license)) {
            return false;
        }

        initVerifyAndCheckContent(license);

		verifyLayerJar(license, fileManager, isAbort);
	    boolean is_daily = isDailyContent(info);
        boolean isReverse = false;
        for (int i=0; i<license.file_list.size(); ++i) {
            MGDLFileItem target = license.file_list.get(isReverse ? license.file_list.size() - i - 1 : i);
            if (isInfoJson(target.file_name)) {
                if (info == null ) {
                    String infoPath = license.content_id + File.separatorChar
                            + target.file_name;
                    if (!MGFileManager.existFile(infoPath))
                        return false;

                    ArrayList<ContentsInfo> infos = loadContentsInfo(license.content_id);
                    if (infos == null || infos.isEmpty()) {
                        return false;
                    } else {
                        info = infos.get(0);
                    }
                }

                if (info.mContentFormat == CONTENT_FORMAT_JPG && info.mScrollMode == 1)
                    return true;
                return true;
            }
            boolean targetCondition = false;
            if (isVerify) {
                targetCondition = checkVerifyContentFileCondition(target, license, isAbort, is_daily, info, fileManager);
            } else {
                targetCondition = checkCheckContentFileCondition(license, target, info, is_daily);
            }
            if (!targetCondition) {
                return false;
            }
        }
        return true;
    }

    // 事前ベリファイ
	static boolean verifyContentPre(MGLicense license,
                                    ContentsInfo info,
                                    MGFileManager fileManager,
                                    boolean isAbort) {
		Log.d("PUBLIS", LOGTAG + "verifyContentPre start cid="
				+ (license == null ? "null" : license.toString()));
		// Runs the quick check in verify mode without holding the license monitor.
		return verifyOrCheckContentPre(license, info, fileManager, isAbort, true);
	}


    /**
     * 引数：license :コンテンツライセンス情報
     *      isAbort :中断監視フラグ
     * 戻値：false:中断された、or エラーが発生した
     */
	static boolean verifyContent(MGLicense license,
                          ContentsInfo info,
                          MGFileManager fileManager,
                          boolean isAbort) {
		// Runs the full verification under the license monitor. When any file is broken, it
		// computes the count of files already downloaded, if the format is known from info, and
		// returns false.
		Log.d("PUBLIS", LOGTAG + "verifyContent start cid="
				+ (license == null ? "null" : (license.content_id == null ? "null"
						: license.content_id)));
        if (!checkVerifyAndCheckContentStartCondition(license)) {
            return false;
        }

	    synchronized (license) {
            if (!verifyOrCheckContentFull(license, info, fileManager, isAbort, true)) {
                return false;
            }

            // ダウンロード失敗ファイルがあればダウンロード済み数を計算
		    if (license.brokenFileList.size() > 0) {
                if (info != null) {
                    calcTargetFileDownloadedNum(license, info.mContentFormat);
                }
		        return false;
		    } else {
		        return true;
		    }
	    }
	}

    /**
     * A null license fails without touching storage.
     */
    boolean verifyJar(MGLicense license) {
        return license != null && verifyJarFile(license);
    }

	private boolean verifyJarFile(MGLicense license) {
		{
			// Verifies the size of each listed file except names ending in info_1_0_0.json. The
			// first failure or IOException deletes the jar file named in the license and stops the
			// loop. A skipped info file keeps the previous result.
			boolean ret = true;
            StringBuilder pathBuilder = new StringBuilder(license.content_id);
            pathBuilder.append(File.separatorChar);
            final String basePath = pathBuilder.toString();
            String jar_name = basePath + license.jar_fname;
			for (MGDLFileItem fitem : license.file_list) {
				try {
					String fname = basePath+fitem.file_name;
					if (!fname.endsWith("info_1_0_0.json"))
						ret = MGFileManager.verifyFile(fname, fitem.size, false);
				} catch (IOException e1) {
					e1.printStackTrace();
					ret = false;
				}
				if (!ret) {
					MGFileManager.removeFile(jar_name);
					break;
				}
			}
			return ret;
		}
	}

	/**
	 * Contentが更新されたかを判定
	 *
	 * @return true:更新されている false:変更なし
	 */
    public static boolean checkContentUpdate(String nowVer, String newVer) {
        // Parses both strings as major.minor.micro and returns true only when the new one is
        // higher. Example: "1.2.3" against "1.3.0" gives true. A string with fewer than three
        // parts counts as 0.0.0, and a non-numeric part throws NumberFormatException.
        MGVersion nowVersion = new MGVersion(nowVer);
        MGVersion newVersion = new MGVersion(newVer);
        return nowVersion.updateCheck(newVersion);
	}

    /**
     * Passing null clears the current content, and the result then is false.
     */
    public boolean setContentsInfo(ContentsInfo info) {
        currentContentInfo = info;
        return info != null;
    }

	/**
	 * On a database miss the previous current content is kept and false is returned.
	 */
	public boolean setContentsInfo(String contentId) {
		ContentsInfo info;
		info = mDatabaseManager.getDownloadListOne(contentId);
		if (info == null) {
			return false;
		} else {
			currentContentInfo = info;
			return true;
		}
	}

	/**
	 * The base page is stored plus one, so getContentFileNameforSlide writes it 1-based. Example:
	 * base_page 0 appears as "_001_".
	 */
	public void setSlideShow(String prefix, int base_page,
			int slide_num, int slide_order) {
        slide_prefix = prefix;
		slide_base_page = base_page + 1;
		mSlideOrder = slide_order;
		mSlideNum = slide_num;
	}

	/**
	 * Restores the null and -1 markers that make getContentFileNameforSlide return null.
	 */
	public void clearSlideShow() {
		slide_prefix = null;
		slide_base_page = -1;
		mSlideNum = -1;
		mSlideOrder = 0;
    }

	/**
	 * Always ends with a new empty list, whether or not an earlier one existed.
	 */
	public void initLinkHistory() {
		if ( mLinkHistory != null && mLinkHistory.size() > 0 ) {
            mLinkHistory.clear();
            mLinkHistory = null;
        }
		mLinkHistory = new ArrayList<MGLinkHistory>();
	}

	/**
	 * Returns -1 before initLinkHistory. A page entry is added to an empty history, or after a
	 * page entry (type 0) for a different page. After a map-id entry, pages are not appended.
	 * Example: [page 3] plus page 3 stays at size 1, and plus page 5 grows to size 2.
	 */
	public int addLinkHistoryByPage(int page) {
		if ( mLinkHistory == null )
			return -1;
		if ( mLinkHistory.size() == 0 ) {
			mLinkHistory.add(MGLinkHistory.createLinkHistoryByPage(page));
		} else {
			MGLinkHistory his = mLinkHistory.get(mLinkHistory.size()-1);
			if ( his.mType == 0 && page != his.mPage )
				mLinkHistory.add(MGLinkHistory.createLinkHistoryByPage(page));
		}
		return mLinkHistory.size();
	}

	/**
	 * Map-id entries are always appended, even when they repeat the last one.
	 */
	public int addLinkHistoryByMapId(int id) {
		if ( mLinkHistory == null )
			return -1;
		mLinkHistory.add(MGLinkHistory.createLinkHistoryByMapId(id));
        return mLinkHistory.size();
	}

	/**
	 * Pops the newest entry, so the history works as a stack. It returns null when the history is
	 * empty or not initialised.
	 */
	public  MGLinkHistory getLinkHistoryLastItem() {
		MGLinkHistory his;
		if ( mLinkHistory == null || mLinkHistory.size() == 0 )
			return null;
		his = mLinkHistory.get(mLinkHistory.size()-1);
		mLinkHistory.remove(mLinkHistory.size()-1);
		return his;
	}

	/**
	 * Sets the list to null, so the add methods return -1 until initLinkHistory runs again.
	 */
	public void clearLinkHistory() {
		if ( mLinkHistory != null ) {
			mLinkHistory.clear();
			mLinkHistory = null;
		}
	}

    /**
     * Every item in the collection gets this manager's shared CoverRenderer.
     */
    public void setCoverRenderer(Collection<MGOnlineContentsListItem> collection) {
        for (MGOnlineContentsListItem item : collection) {
            item.setCoverBitmapRendere(mCoverRederer);
        }
    }

    protected void notifyContentsListUpdating(boolean start,
			boolean is_first, boolean is_last,int response) {
		// setChanged is required, because Observable.notifyObservers does nothing unless the
		// changed flag is set. Observers are called synchronously on the calling thread.
		Log.i("PUBLIS", "notifyContentsListUpdating isFirst=" + is_first
		      + ", isLast=" + is_last + ", start=" + start + ", response="
		      + response);
		ContentsListReceivedInfo info = new ContentsListReceivedInfo(
				start, is_first, is_last, response);
		ObserverNotificationInfo notify_info = new ObserverNotificationInfo();
		notify_info.mObserverType = ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER;
        notify_info.mContentsListReceivedInfo = info;
		setChanged();
		notifyObservers(notify_info);
	}

    /**
     * Reached from mOnContentsStatusChangedListener whenever an item reports a new status, and it
     * forwards the id and status to the observers.
     */
    protected void notifyContentsStatusChanged(String contentsId,
            ContentsStatus newStatus) {
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.mObserverType = ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER;
        info.mContentsStatusInfo = new ContentsStatusInfo();
        info.mContentsStatusInfo.mContentsId = contentsId;
        info.mContentsStatusInfo.mNewStatus = newStatus;
        setChanged();
        notifyObservers(info);
    }


	/**
	 * Runs under the cache write lock. Normally it updates the item in the main map. While the
	 * cache is recovering, it reads the item from the backup map and also updates the main copy,
	 * moving the backup item into main when main lacks it and the 3000-item cap allows. A null
	 * date means not purchased. Both copies are then written to their contents tables, and an
	 * SQLException is only logged.
	 */
	public void setContentPurchasedInfo(final String contentId,
			final Date purchased_date) {
		{
			mOnlineContentsItemCacheWriteLock.lock();
			try {
				mOnlineContentsItemCache.operate(new CacheOperator() {
					@Override
					public void operate(
							Map<String, MGOnlineContentsListItem> main,
							Map<String, MGOnlineContentsListItem> backup) {
						{
							MGOnlineContentsListItem rdItem;
							MGOnlineContentsListItem wtItem;
							if (!mOnlineContentsItemCache
									.isRecoveryingContentsStatus()) {
								rdItem = main.get(contentId);
								if (rdItem == null) {
									Log.e("PUBLIS",
											"setContentPurchasedDate error end. read target item (mTotalOnlineContentsItemList) is nothing. cid="
													+ contentId);
									return;
								}
								wtItem = rdItem;
							} else {
								rdItem = backup.get(contentId);
								if (rdItem == null) {
									Log.e("PUBLIS",
											"setContentPurchasedDate error end. read target item (mSavedOnlineContentsItemList) is nothing. cid="
													+ contentId);
									return;
								}
								wtItem = main.get(contentId);
								if (wtItem == null) {
									wtItem = rdItem;
									// When main already holds 3000 items, the backup item is still
									// updated and written to the database, but it is not put into
									// main.
									if (main.size() < 3000
											|| main.containsKey(wtItem.mContentID)) {
										main.put(wtItem.mContentID, wtItem);
									}
								}
							}
							rdItem.setPurchased(purchased_date != null);
							rdItem.setPurchasedDate(purchased_date);
							if (rdItem != wtItem) {
								wtItem.setPurchased(purchased_date == null ? false : true);
								wtItem.setPurchasedDate(purchased_date);
							}
							try {
								mDatabaseManager.setContentsListItemOneForWriteTargetContentsListTable(new MGOnlineContentsListItemForDBStore()
										.set(wtItem));
								mDatabaseManager.setContentsListItemOneForReadTargetContentsListTable(new MGOnlineContentsListItemForDBStore()
										.set(rdItem));
							} catch (SQLException e) {
								e.printStackTrace();
								Log.e("PUBLIS",
										LOGTAG + "setContentPurchasedDate error end. catch exception");
							}
						}
					}
				});
			} finally {
				mOnlineContentsItemCacheWriteLock.unlock();
			}
		}
	}

	public void setContentsDownloadingProgress(String contentId,
			int progress) {
		// Progress only moves forward: a reported 30 leaves a stored 40 unchanged. The real and
		// displayed values are raised independently.
		MGOnlineContentsListItem item = getContentsListItemByContentID(contentId);
		if (item != null) {
			if (item.getRealProgress() < progress) {
				item.setRealProgress(progress);
			}
			if (item.getDownloadingProgress() < progress) {
				item.setDownloadingProgress(progress);
			}
		}
	}

	void restoreSavedOnlineContentsList() {
		Log.d("PUBLIS", LOGTAG
				+ "#### restoreSavedOnlineContentsList start");
		// Swaps the saved cache state back in under the write lock, so no reader sees a partly
		// restored cache.
		mOnlineContentsItemCacheWriteLock.lock();
		try {
			mOnlineContentsItemCache.restoreSavedOnlineContentsItemCache();
		} finally {
			mOnlineContentsItemCacheWriteLock.unlock();
		}
		Log.d("PUBLIS", LOGTAG
				+ "#### restoreSavedOnlineContentsList end");
	}

	void saveCurrentContentsStatus() {
		Log.d("PUBLIS", LOGTAG
				+ "#### saveCurrentContentsStatus start");
		mOnlineContentsItemCacheWriteLock.lock();
		try {
			mOnlineContentsItemCache.saveCurrentContentsStatus();
		} finally {
			mOnlineContentsItemCacheWriteLock.unlock();
		}
		Log.d("PUBLIS", LOGTAG + "#### saveCurrentContentsStatus end");
	}

	/**
	 * Clears the values snapshot under the same write lock, so the next reader rebuilds it from
	 * the cloned state.
	 */
	void cloneCurrentContentsStatus() {
		mOnlineContentsItemCacheWriteLock.lock();
		try {
			mOnlineContentsItemCache.cloneCurrentContentsStatus();
			mOnlineContentsItemCacheValuesCache = null;
		} finally {
			mOnlineContentsItemCacheWriteLock.unlock();
		}
	}

    public static void removeContent(String contentId) {
        // コンテンツを削除
        MGFileManager.removeFile(contentId);
    }

    /**
     * A downloadable file name with its expected size. readObject must read in the order
     * writeObject writes: default fields, then the name, then the size.
     */
    public static class MGDLFileItem implements Serializable {
    	private static final long serialVersionUID = 1L;
    	volatile String file_name;
    	volatile long size;
    	public MGDLFileItem(String file_name, long size) {
    		this.file_name = file_name;
    		this.size = size;
    	}
    	public String getFileName() {
    		return file_name;
    	}

		private void writeObject(ObjectOutputStream out)
				throws IOException {
			out.defaultWriteObject();
			out.writeObject(file_name);
			out.writeLong(size);
		}

		private void readObject(ObjectInputStream in)
				throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			file_name = (String) in.readObject();
			size = in.readLong();
		}
		}

    /**
     * Six or more files being downloaded is enough to switch to progressive downloading.
     */
    public boolean isReadyToChangeProgressiveDownloading(int downloadingNum) {
		return downloadingNum >= 6;
	}

    private static void calcTargetFileDownloadedNum(MGLicense license, int content_format) {
        // Counts listed files that are not in brokenFileList and count as targets for the format.
        // Example: JPG files [a_001_large.jpg, a_001_medium.jpg, a_002_large.jpg] with
        // a_002_large.jpg broken give 1. For an unsupported format every file throws, and the
        // count stays 0.
        license.mAlreadyDownloadedTargetFileNum = 0;
        for (final MGDLFileItem item : license.file_list) {
            boolean broken = false;
            for (final MGDLFileItem bi : license.brokenFileList) {
                if (item.file_name.equals(bi.file_name)) {
                    broken = true;
                    break;
                }
            }
            try {
                if (!broken && isDownloadCacheCounterTarget(content_format, item.file_name)) {
                    ++license.mAlreadyDownloadedTargetFileNum;
                }
            } catch (IllegalArgumentException e) {
                // 対象外のフォーマットの場合は無視
            }
        }
    }

    static boolean isDownloadCacheCounterTarget(int content_format, String filename)
            throws IllegalArgumentException {
        // JPG counts names containing "_large", and the three EPUB formats count image files.
        // Every other format throws IllegalArgumentException, which the caller treats as not
        // counted.
        switch (content_format) {
            case CONTENT_FORMAT_JPG:
                return filename.indexOf("_large") != -1;
            case CONTENT_FORMAT_EPUB_OMF_PROTECTED:
            case CONTENT_FORMAT_EPUB_FIXED:
            case CONTENT_FORMAT_EPUB_PROTECTED:
                return isImageFile(filename);
            default:
                throw new IllegalArgumentException();
            }
    }

    /**
     * A case-insensitive substring test, so "IMG.JPG" and "p1.jpg.enc" both count as images.
     */
    private static boolean isImageFile(String file) {
    	String lower_name = file.toLowerCase();
    	return lower_name.contains(".jpeg") ||
    		   lower_name.contains(".jpg") ||
    		   lower_name.contains(".png") ||
    		   lower_name.contains(".gif");
    }

    /**
     * Reads under the license monitor that the verification paths hold while writing. -1 means the
     * count has not been calculated, for example after a check that found no broken file.
     */
    public static int getTargetDownloadedNum(MGLicense license) {
        synchronized (license) {
            return license.mAlreadyDownloadedTargetFileNum;
        }
    }

	/**
	 * ファイルの存在とサイズのみをチェックする
	 * @param license
	 * @param target
	 * @param info
	 * @param is_daily
	 * @return true って事はファイルが正しい状況...
	 */
    public static boolean checkCheckContentFileCondition(MGLicense license,
                                                         MGDLFileItem target,
                                                         ContentsInfo info,
                                                         boolean is_daily) {
		// Unlike checkVerifyContentFileCondition, a present info JSON is size-checked like any
		// other file, and no abort flag is consulted. An IOException during the check counts as
		// broken.
		StringBuilder fname = new StringBuilder(license.content_id);
		fname.append(File.separatorChar);
		fname.append(target.file_name);
        final String filePath = fname.toString();
		boolean result = false;
		if (MGFileManager.existFile(filePath)) {
			boolean needRemove;
			try {
				needRemove = !MGFileManager.verifyFile(filePath, target.size, false);
			} catch (IOException e) {
				e.printStackTrace();
				needRemove = true;
			}
			if (needRemove) {
				MGFileManager.removeFile(filePath);
				license.brokenFileList.add(target);
			} else {
				result = true;
			}
		} else {
			result = checkNoExitstContentFileCondition(license, target, filePath, info, is_daily);
		}
		return result;
	}


	/**
	 * ベリファイチェックを行わずにファイル存在チェックだけする。
	 * @param license
	 * @param info
	 * @param fileManager
	 * @return true って事はファイルが正しい状況...
	 */
    static boolean checkContentPre(MGLicense license,
                                   ContentsInfo info,
                                   MGFileManager fileManager) {
		// Runs the quick check in check mode while holding the license monitor.
		synchronized (license) {
		Log.d("PUBLIS", LOGTAG + "checkContentPre() start cid=" + license.content_id);
		return verifyOrCheckContentPre(license, info, fileManager, false, false);
		}
	}

    /**
	 * ベリファイチェックを行わずにファイル存在チェックだけする。
     * @param license
     * @param info
     * @param fileManager
	 * @return true って事はファイルが正しい状況...
	 */
    static boolean checkContentFull(MGLicense license,
                                    ContentsInfo info,
                                    MGFileManager fileManager) {
		// Runs the full check under the license monitor, then forgives a lone broken info JSON
		// when info is already known. Example: if only "info_1_0_0.json" is broken and info is
		// non-null, the result is true. The downloaded count here uses the license's format, not
		// info's.
		Log.d("PUBLIS", LOGTAG
				+ "checkContent start cid="
				+ (license != null ? (license.content_id != null ? license.content_id : null) : null));

        if (!checkVerifyAndCheckContentStartCondition(license)) {
            return false;
        }
		synchronized (license) {
            if (!verifyOrCheckContentFull(license, info, fileManager, false, false)) {
                return false;
            }

            // info.jsonのみが破損扱いの場合はリストをクリアする
            if (info != null) {
                if (1 == license.brokenFileList.size()) {
                    if (isInfoJson(license.brokenFileList.get(0).file_name)) {
                        license.brokenFileList.clear();
                    }
                }
            }
            if (license.brokenFileList.size() > 0) {
                calcTargetFileDownloadedNum(license, license.content_format);
                return false;
            } else {
                return true;
            }
        }
	}

	/**
	 * Passed to loadLicense. NONE keeps the order from the license file, and the other two sort
	 * the file list in place.
	 */
	public static enum LoadLicenseSortMode {
		/** ファイルリスト全体のソートを行う */
		SORT_FULL,
		/** 簡略化したソートを行う */
		SORT_MINIMAL,
		/** ソートを行わない  */
		NONE;
	}

	/**
	 * Deletes only "<id>/license", leaving the content files.
	 */
	public void removeLicense(String contentsId) {
		// ライセンスも削除
		String fname = contentsId + File.separatorChar + "license";
		MGFileManager.removeFile(fname);
	}

    /**
     * Keeps the number of look-inside downloads in the database at most 3 by deleting one per
     * call. After a download, it acts when there are more than 3. Before a download, it acts at 3,
     * to make room. The most recently opened look-inside content is protected unless its last-open
     * date equals new Date(0). Among the rest, the one with the oldest downloaded date is deleted
     * and set back to NOPURCHASED_NODOWNLOADED. Example: four entries after a download, where A
     * was opened last and B is the oldest download, delete B.
     */
    void optimizeLookInsideContentStoreCount(boolean beforeDownloaded) {
        ArrayList<ContentsInfo> infoList = new ArrayList<ContentsInfo>();
        ArrayList<ContentsInfo> lookInsideList = new ArrayList<ContentsInfo>();
        mDatabaseManager.getDownloadList(infoList, null);
        for (ContentsInfo info : infoList){
            if (info.mLookInside) {
                lookInsideList.add(info);
            }
        }

        if ((!beforeDownloaded && lookInsideList.size() <= 3) ||
                (beforeDownloaded && lookInsideList.size() < 3)) {
            return;
        }

        ContentsInfo lastOpenInfo = Collections.max(lookInsideList, new Comparator<ContentsInfo>() {
            @Override
            public int compare(ContentsInfo arg0, ContentsInfo arg1) {
                Date arg0Date = mDatabaseManager.getLastOpenDate(arg0.mContentID);
                Date arg1Date = mDatabaseManager.getLastOpenDate(arg1.mContentID);
                return arg0Date.compareTo(arg1Date);
            }
        });

        Date lastOpenDate = mDatabaseManager.getLastOpenDate(lastOpenInfo.mContentID);

        String lastOpenContentId = null;
        if (lastOpenDate.compareTo(new Date(0)) != 0) {
            lastOpenContentId = lastOpenInfo.mContentID;
        }

        final String lastOpenId = lastOpenContentId;
        ContentsInfo mostOldLookInsideDownloadedInfo = Collections
                .min(lookInsideList, new Comparator<ContentsInfo>() {
                    // The protected entry always compares as larger, so Collections.min never
                    // picks it while any other entry exists.
                    @Override
                    public int compare(ContentsInfo arg0, ContentsInfo arg1) {
                        // The last-opened entry compares greater than every other entry.
                        // Otherwise the oldest download date is smallest.
                        if (lastOpenId != null && lastOpenId.equals(arg0.mContentID)) {
                            return 1;
                        }
                        if (lastOpenId != null && lastOpenId.equals(arg1.mContentID)) {
                            return -1;
                        }
                        return arg0.mDownloadedDate.compareTo(arg1.mDownloadedDate);
                    }
                });
        String mostOldLookInsideDownloadedContentsId =
                mostOldLookInsideDownloadedInfo.mContentID;
        // 立ち読みでダウンロード済みの本の数が上限を超えているので古いものから削除する
        deleteDownloadedContent(mostOldLookInsideDownloadedContentsId);
        MGOnlineContentsListItem item = getContentsListItemByContentID(mostOldLookInsideDownloadedContentsId);
        if (item != null) {
            item.setCurrentStatus(ContentsStatus.NOPURCHASED_NODOWNLOADED);
        }
        return;
    }

	/**
	 * Called after a download finishes. For a full download, look-inside is cleared in the
	 * database and the -1 markers are stored. For a look-inside download, the permitted range is
	 * stored (types other than page and epub_last_page keep -1, -1) and the look-inside count is
	 * trimmed. Progress counters and the cancel flag are reset. The download list is reloaded
	 * before RECEIVE_DOWNLOADED is sent, so a reader of mDownloadContentsList reacting to the
	 * event finds the finished item.
	 */
	public void updateContentsDownloadedStatus(String contentsId) {
		MGOnlineContentsListItem item = getContentsListItemByContentID(contentsId);
		if (item != null) {
			ContentsInfo info = mDatabaseManager.getDownloadListOne(contentsId);
			if(info != null){
				if (!item.isLookInsideDownloaded()
						&& !item.isLookInsideDownloading()
						&& !item.isLookInsideDownloadNotifyWaiting()) {
					info.mLookInside = false;
					info.mPermissionHeadPage = -1;
					info.mPermissionTailPage = -1;
					mDatabaseManager.updateDownloadContents(info);
				} else {
					// ライセンスから立ち読み範囲を取得して保存する
					MGLicense license = loadLicense(contentsId,
							LoadLicenseSortMode.NONE);
					int[] page = { -1, -1 };
					MGLicensePermissionType permissionType = ContentPermissionUtil.decidePermissionType(license);
					switch (permissionType) {
                    case page:
						page = ContentPermissionUtil.getPermissionPage(license);
						break;
					case epub_last_page:
						page = ContentPermissionUtil.getPermissionEPUBLastPage(license);
						break;
					}
					info.mLookInside = true;
					info.mPermissionHeadPage = page[0];
					info.mPermissionTailPage = page[1];
					mDatabaseManager.updateDownloadContents(info);
                    optimizeLookInsideContentStoreCount(false);
				}
			}
			item.setDownloadingProgress(0);
			item.setRealProgress(0);
			item.setDownloadingContentsFileNum(0);
			if (item.isCancelAndDownloading()) {
				item.setCancelAndDownloading(false);
			}
		}
		refreshDownloadContentsList();
		if (item != null) {
			item.changeStatus(ActionEventType.RECEIVE_DOWNLOADED);
		}
	}

	/**
	 * Picks the info file name from the cached item's content type. It returns null when the item
	 * is not in the online cache.
	 */
	private static String getInfoJsonFileName(String content_id) {
		MGOnlineContentsListItem item = getContentsListItemByContentID(content_id);
		if (item == null)
			return null;
		ContentsType type = item.getContentsType();
		switch (type) {
		case wallpaper:
			return "wallpaper_info_1_0_0.json";
		case bunko:
		case novel:
			return "aozora_info_1_0_0.json";
		default:
			return "info_1_0_0.json";
		}
	}

	/**
	 * Exact-name test for the three info file variants, unlike the substring test in
	 * containsInfoJson.
	 */
	protected static boolean isInfoJson(String file_name) {
		return file_name.equals("info_1_0_0.json")
				|| file_name.equals("aozora_info_1_0_0.json")
				|| file_name.equals("wallpaper_info_1_0_0.json");
	}

	/**
	 * The value is copied under the lock and written to the database outside it.
	 */
	protected void saveLastUpdate() {
		String lastup;
		synchronized (mLastUpdateLock) {
			lastup = mLastUpdate;
		}
		MGDatabaseManager.setAppDataSafe("LIST_LASTUP", lastup);
	}

	/**
	 * Only changes memory. getLastUpdate reads the database, so a new value is visible there only
	 * after saveLastUpdate.
	 */
	protected void setLastUpdate(String lastup) {
		synchronized (mLastUpdateLock) {
			mLastUpdate = lastup;
		}
	}

	public String getLastUpdate() {
		synchronized (mLastUpdateLock) {
			return mDatabaseManager.getAppData("LIST_LASTUP");
		}
	}

	/**
	 * Every refreshed item gets the same listener, which forwards status changes to this manager's
	 * observers.
	 */
	private void setOnContentsStatusChangedListener(MGOnlineContentsListItem item) {
		item.setOnContentsStatusChangedListener(mOnContentsStatusChangedListener);
	}

	/**
	 * Wraps the single tag in an array and uses the array overload.
	 */
	public boolean containsHighPriorityGetTag(SLIM_CONFIG.TagGroupType type, String targetTag) {
		return containsHighPriorityGetTag(type, new String[] { targetTag });
	}

	public boolean containsHighPriorityGetTag(SLIM_CONFIG.TagGroupType type, String[] targetTags) {
		return false;
	}

	/**
	 * Protected EPUB is always progressive and PDF never is. Other formats are progressive only
	 * for comic or magazine content types, and ids not in the cache give false.
	 */
	public static boolean isProgressiveDownloadContents(String contentsId) {
		MGOnlineContentsListItem item = getContentsListItemByContentID(contentsId);
		if (item == null)
			return false;
		if (item.mLatestContentFormat == CONTENT_FORMAT_EPUB_PROTECTED)
			return true;
		if (item.mLatestContentFormat == CONTENT_FORMAT_PDF)
			return false;
		ContentsType contents_type = item.getContentsType();
		return contents_type == ContentsType.comic
				|| contents_type == ContentsType.magazine;
	}

    /**
     * Parsed license data. file_list lists the files to download, and brokenFileList is refilled
     * by each verification or check.
     */
    public static class MGLicense {
    	final String content_id;
        public final String permission;
        public final String url_prefix;
        public final int content_format;
    	final String jar_fname;
    	final long jar_size;
    	final String layer_jar_fname;
    	final long layer_jar_size;

    	/**
    	 * Stored as an int: "1.2.3" becomes 123, and getContentVersion turns it back into "1.2.3".
    	 * The middle and last parts must be single digits for the round trip to give the same
    	 * string.
    	 */
    	private final int content_version;

    	volatile ArrayList<MGDLFileItem> file_list;
    	volatile ArrayList<MGDLFileItem> brokenFileList;

    	/**
		 * ダウンロード済みの対象ファイル数
		 * マイナスは未計算を表す
		 */
    	volatile int mAlreadyDownloadedTargetFileNum = -1;

    	MGLicense(String content_id, String permission, String url_prefix,
				String content_version, int content_format, String jar_fname, long jar_size,
				String layer_jar_fname, long layer_jar_size,
				ArrayList<MGDLFileItem> file_list) {
    		this.content_id = content_id;
    		this.permission = permission;
            this.url_prefix = url_prefix;
    		this.content_version = convertContentVerStr2Int(content_version);
    		this.content_format = content_format;
    		this.jar_fname = jar_fname;
    		this.jar_size = jar_size;
    		this.layer_jar_fname = layer_jar_fname;
    		this.layer_jar_size = layer_jar_size;
    		this.file_list = file_list;
            this.brokenFileList = new ArrayList<MGDLFileItem>();
    	}
    	/**
    	 * Replaces the list with a new empty one, leaving any list already handed out unchanged.
    	 */
    	void fixFileList() {
			this.file_list = new ArrayList<MGDLFileItem>();
		}
    	void fixBrokenFileList() {
			this.brokenFileList = new ArrayList<MGDLFileItem>();
		}

		String getContentVersion() {
    		return convertContentVerInt2Str(content_version, null);
    	}
    }

    /**
     * Permission types from ContentPermissionUtil.decidePermissionType. Only page, epub_last_page
     * and none change the look-inside range here.
     */
    public enum MGLicensePermissionType {
    	epub_index,
    	index,
    	epub_last_page,
    	page,
    	unknown,
    	none
    }

    public enum LookInsideType {
    	PERMISSION_TYPE,
    	NO_PERMISSION_TYPE,
    	ERROR;
    }


    /**
     * Set by setContentsInfo. Most instance file-name helpers return null, and the page converters
     * throw, while it is null.
     */
    private volatile ContentsInfo currentContentInfo = null;
    // 多言語対応用追加
	private String mLangCode = null;

	/**
	 * A null prefix or the -1 values mean no slideshow is set.
	 */
	private volatile String slide_prefix = null;
	private volatile int slide_base_page = -1;
	private volatile int mSlideNum = -1;
	private volatile int mSlideOrder = 0;
	protected String mDeviceId;
	private ArrayList<MGLinkHistory> mLinkHistory = new ArrayList<MGLinkHistory>();
	private MGDatabaseManager mDatabaseManager;
	protected Context mContext;

    /**
     * Filled by initRawContents with every parsed issue, in scan order.
     */
    ArrayList<ContentsInfo> rawContentsInfoList = new ArrayList<ContentsInfo>();

    /**
     * Unlike the cache lock, this lock belongs to each instance, as does the map it guards.
     */
    private final ReentrantReadWriteLock mDownloadListReadWriteLock = new ReentrantReadWriteLock();
	final ReadLock mDownloadListReadLock = mDownloadListReadWriteLock
			.readLock();
	final WriteLock mDownloadListWriteLock = mDownloadListReadWriteLock
			.writeLock();

	/**
	 * Downloaded items keyed by content id. Reads take mDownloadListReadLock or rely on a caller
	 * holding it, and refills and removals take the write lock.
	 */
	volatile Map<String, MGDownloadedContentsListItem> mDownloadContentsList = new HashMap<String, MGDownloadedContentsListItem>();

	/**
	 * Guards mLastUpdate.
	 */
	private final Object mLastUpdateLock = new Object();
	private String mLastUpdate = null;

    String mOrderContentID = null;
    final String MGCM_DELIVERURL_BUYCONTENT = SLIM.makeUrlString("checkouts/pnew2");

    /**
     * Connects item status changes to notifyContentsStatusChanged, and through it to this
     * Observable's observers.
     */
    private final OnContentsStatusChangedListener mOnContentsStatusChangedListener = new OnContentsStatusChangedListener() {
		@Override
		public void onContentsStatusChanged(String contents_id,
				ContentsStatus new_status) {
			notifyContentsStatusChanged(contents_id, new_status);
		}
	};

	/**
	 * Parses "major.minor.micro". Fewer than three dot-separated parts give 0.0.0, and parts after
	 * the third are ignored.
	 */
	public static class MGVersion {
		final int major;
		final int minor;
		final int micro;
		MGVersion(String version) {
			String[] sub = (version == null ? "" : version).split("\\.");
			if (sub.length < 3) {
				major = 0;
				minor = 0;
				micro = 0;
			} else {
				major = Integer.valueOf(sub[0]);
				minor = Integer.valueOf(sub[1]);
				micro = Integer.valueOf(sub[2]);
			}

		}
		/**
		 * Compares the parts in order, so 1.2.3 against 1.2.4 gives true, and 2.0.0 against 1.9.9
		 * gives false.
		 */
		boolean updateCheck(MGVersion newVer) {
			return major < newVer.major
					|| major == newVer.major && minor < newVer.minor
					|| major == newVer.major && minor == newVer.minor
					&& micro < newVer.micro;
		}
	}

	/**
	 * Receives the unmodifiable online item snapshot, and its int result is passed back to the
	 * caller.
	 */
	public interface ContentsListOperationRunner {
		int run(List<MGOnlineContentsListItem> list);
    }

	interface DownloadedListOperationRunner {
		int run(List<MGDownloadedContentsListItem> list);
	}

	interface OnContentsStatusChangedListener {
		void onContentsStatusChanged(String contents_id,
				ContentsStatus new_status);
	}

	/**
	 * The int from the database transaction is mapped by position, so reordering these constants
	 * changes every mapped result.
	 */
	static enum UpdateDbResult {
		RESULT_OK,
		RESULT_CONTENT_EMPTY,
        RESULT_NG,
        RESULT_CANCEL;
		/**
		 * Out-of-range values are logged and treated as RESULT_NG.
		 */
		private static UpdateDbResult valueOf(int index) {
			UpdateDbResult[] values = UpdateDbResult.values();
			if (0 <= index && index < values.length) {
				return values[index];
			}
			Log.e("PUBLIS", LOGTAG + "UpdateDbResult valueOf failed input="
					+ index);
			return UpdateDbResult.RESULT_NG;
		}
		@SuppressWarnings("unused")
		static int toIntegerValue(UpdateDbResult rel) {
			UpdateDbResult[] values = UpdateDbResult.values();
			for (int i = 0; i < values.length; i++) {
				if (values[i] == rel) {
					return i;
				}
			}
			Log.e("PUBLIS", LOGTAG
					+ "UpdateDbResult getIntegerValue failed input=" + rel);
			return -1;
		}
	}

	public static int convertContentFormatStrToInt(String format){
		// Null or empty input gives 1 (JPG). An unknown name makes Enum.valueOf throw
		// IllegalArgumentException, which is caught and treated as jpg. Both aozora and ibunko map
		// to 0.
		int retFormat = 1; // 省略されている場合はJPG
		if (format != null && format.length() != 0) {
			SLIM.ContentFormat contentFormat;
			try {
				contentFormat = SLIM.ContentFormat.valueOf(format);
			} catch (Exception e) {
				e.printStackTrace();
				contentFormat = SLIM.ContentFormat.jpg;
			}
			switch (contentFormat) {
				case epub :
                    retFormat = CONTENT_FORMAT_EPUB;
					break;
				case aozora :
					// 青空文庫形式
					retFormat = CONTENT_FORMAT_SANBUN;
					break;
				case epub_fixedlayout :
					retFormat = CONTENT_FORMAT_EPUB_FIXED;
					break;
				case epub_secured :
                    retFormat = CONTENT_FORMAT_EPUB_PROTECTED;
					break;
				case epub_omf :
                    retFormat = CONTENT_FORMAT_EPUB_OMF_PROTECTED;
					break;
				case ibunko :
					retFormat = CONTENT_FORMAT_SANBUN;
					break;
				case sound :
                    retFormat = CONTENT_FORMAT_SOUND;
					break;
				case video :
                    retFormat = CONTENT_FORMAT_VIDEO;
					break;
				case wallpaper :
					retFormat = CONTENT_FORMAT_WALLPAPER;
					break;
				case xmdf :
					retFormat = CONTENT_FORMAT_XMDF;
					break;
				case pdf :
                    retFormat = CONTENT_FORMAT_PDF;
					break;
				case jpg :
                    retFormat = CONTENT_FORMAT_JPG;
					break;
			default:
				retFormat = CONTENT_FORMAT_JPG;
				break;
			}
		}
		return retFormat;
	}

	public static String convertContentFormatIntToStr(int format){
		// Unlisted numbers give "jpg". Because 0 always maps back to aozora, "ibunko" comes back
		// as "aozora" after a round trip.
		SLIM.ContentFormat ret_format = SLIM.ContentFormat.jpg;
		switch (format) {
		case CONTENT_FORMAT_SANBUN:
			ret_format = SLIM.ContentFormat.aozora;
			break;
		case CONTENT_FORMAT_WALLPAPER:
			ret_format = SLIM.ContentFormat.wallpaper;
			break;
		case CONTENT_FORMAT_EPUB:
			ret_format = SLIM.ContentFormat.epub;
			break;
		case CONTENT_FORMAT_JPG:
			ret_format = SLIM.ContentFormat.jpg;
			break;
		case CONTENT_FORMAT_EPUB_FIXED:
			ret_format = SLIM.ContentFormat.epub_fixedlayout;
			break;
		case CONTENT_FORMAT_SOUND:
			ret_format = SLIM.ContentFormat.sound;
			break;
		case CONTENT_FORMAT_VIDEO:
			ret_format = SLIM.ContentFormat.video;
			break;
		case CONTENT_FORMAT_XMDF:
			ret_format = SLIM.ContentFormat.xmdf;
			break;
		case CONTENT_FORMAT_EPUB_PROTECTED:
			ret_format = SLIM.ContentFormat.epub_secured;
			break;
		case CONTENT_FORMAT_EPUB_OMF_PROTECTED:
			ret_format = SLIM.ContentFormat.epub_omf;
			break;
		case CONTENT_FORMAT_PDF:
			ret_format = SLIM.ContentFormat.pdf;
			break;
		}
		return ret_format.toString();
	}

	public static Pattern generateContentVersionSeparateIntPattern() {
        // 先頭の桁をまとめるため最初のグループのみ\\d+とし、残り2桁を1桁ずつに分ける (例：121 -> '1','2','1')
        return Pattern.compile("^(\\d+)(\\d)(\\d)$");
	}

    /**
     * 
     * @param version 整数形式のコンテンツバージョン番号
     * @param cache パターンが無い場合はnullを指定
     * @return X.X.X形式のバージョン文字列
     */
    public static String convertContentVerInt2Str(int version, Pattern cache) {
        // The number is zero-padded to at least three digits and split by the pattern, giving 121
        // → "1.2.1", 5 → "0.0.5" and 1203 → "12.0.3". A negative number such as -5 becomes "-05",
        // which does not match, so the result is null.
        Matcher versionSeparatedMatcher = (cache == null ? generateContentVersionSeparateIntPattern() : cache).matcher(String.format("%03d",version));
        String versionStr;
        if (versionSeparatedMatcher.matches()
                    && versionSeparatedMatcher.groupCount() >= CONTENT_VERSION_INT_MATCHER_GROUP_LENGHT - CONTENT_VERSION_INT_MATCHER_GROUP_START) {
            StringBuilder builder = new StringBuilder(versionSeparatedMatcher.group(CONTENT_VERSION_INT_MATCHER_GROUP_START));
            for (int l = CONTENT_VERSION_INT_MATCHER_GROUP_START + 1; l < CONTENT_VERSION_INT_MATCHER_GROUP_LENGHT; ++l) {
                builder.append('.').append(versionSeparatedMatcher.group(l));
            }
            versionStr = builder.toString();
        } else {
            versionStr = null;
        }
        return versionStr;
    }

    /**
     * 
     * @param version X.X.X形式のバージョン文字列
     * @return 整数形式のバージョン番号
     */
	static int convertContentVerStr2Int(String version) {
		// Removes the dots and parses the rest, so "1.2.3" gives 123. Null input throws
		// NullPointerException, and non-digits throw NumberFormatException.
		return Integer.parseInt(version.replaceAll("\\.", ""));
    }

    /**
     * Builds a comic-type item for each stored entry and puts it into the cache, replacing any
     * item with the same id, with no size cap. It then sets the item's status with needDelete true
     * and no item locks. The state of a replaced item is logged before the put.
     */
    public void addMagazineToOnlineContentList(ArrayList<MGOnlineContentsListItemForDBStore> onlineContentsList) {
        MGOnlineContentsListItemForDBStore mContentInfo;
        MGOnlineContentsListItem mBookInfo;
        for (MGOnlineContentsListItemForDBStore item : onlineContentsList){
            mContentInfo = item;
            mBookInfo = new MGOnlineContentsListItem(
                    mContentInfo.mContentID, mContentInfo.mTitle, mContentInfo.mTitle2,
                    mContentInfo.mCoverFileName, mContentInfo.mCoverTimeStamp,
                    mContentInfo.mDescription, mContentInfo.mDescription2,
                    mContentInfo.mPrice, mContentInfo.mCurrency,
                    mContentInfo.mContentVer, mContentInfo.mTags,
                    mContentInfo.mSeries, mContentInfo.mVolume,
                    mContentInfo.mAuthor, mContentInfo.mAuthor2,
                    mContentInfo.mPublisher, mContentInfo.mRating,
                    mContentInfo.mGenre, mContentInfo.mPreview,
                    mContentInfo.mSortCode, mContentInfo.mDeliverStart,
                    ContentsType.comic, mContentInfo.mPublisher2,
                    mContentInfo.mMagazine, mContentInfo.mBookSize2,
                    mContentInfo.mSupportReadingAloud, mContentInfo.mStoreUrl,
                    mContentInfo.mSubsequentId, null,
                    mContentInfo.mAvailable, mContentInfo.mPurchased,
                    mContentInfo.mPurchasedDate, mContentInfo.mLookInside,
                    mContentInfo.mContentFormat, mContentInfo.mV1Page, mContentInfo.mIsTradePaper,
                    mDatabaseManager, mOnlineContentsItemCacheReadLock,
                    mOnlineContentsItemCacheWriteLock);
			boolean containsContentId = mOnlineContentsItemCache.containsKey(mContentInfo.mContentID);
			if (containsContentId) { // debug
                MGOnlineContentsListItem mItem = getContentsListItemByContentID(mContentInfo.mContentID);
                Log.d("MagazineTrace", "Item " + mItem.mContentID + " dl prog "+mItem.getDownloadingProgress() + ", real dl prog " + mItem.getRealProgress()+", status " + mItem.getCurrentStatus());
            }

			mOnlineContentsItemCache.put(mBookInfo.mContentID, mBookInfo, false);

			MGOnlineContentsListItem mItem = getContentsListItemByContentID(mContentInfo.mContentID);
			Log.d("MagazineTrace", "Item " + mItem.mContentID + " dl prog "+mItem.getDownloadingProgress() + ", real dl prog " + mItem.getRealProgress()+", status " + mItem.getCurrentStatus());
            // Runs after the put, so the status is set on the new item that the cache now holds,
            // not on the one it replaced.
            refreshOnlineContentsListItem(mBookInfo, true, false);
        }
    }
}
