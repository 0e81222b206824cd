/*
 * Holds one shared sync-target object per sync kind, created once in the static initializer;
 * getSyncTarget scans them in insertion order and returns the first whose checkSyncType accepts
 * the given type.
 */
package com.selletor.ebook.reader.sync;

import com.selletor.ebook.reader.sync.batchdownload.SyncTargetDownloadContents;
import com.selletor.ebook.reader.sync.content_list.user_depend.SyncTargetContentsListUserDepended;
import com.selletor.ebook.reader.sync.contents.SyncTargetContents;
import com.selletor.ebook.reader.sync.magazine_set.SyncTargetMagazineSet;
import com.selletor.ebook.reader.sync.main_shelf.SyncTargetMainShelf;

import java.util.ArrayList;

/**
 * 同期処理機能設定クラス.
 */
public class SyncConfig {

	/**
	 * 同期対象タイプ.
	 */
	public static enum SyncType {
		DUMMY,						// ダミー.
		CONTENT,					// コンテンツ.
		CONTENTSLIST_USER_DEPEND,	// 所持コンテンツリスト.
		MAIN_SHELF,					// メインシェルフ.
		DOWNLOAD_CONTENT_ALL,		// ダウンロード済コンテンツ一括情報.
		MAGAZINE_SHELF,				// 雑誌シェルフ.
	}

	/** 同期対象リスト. */
	private static ArrayList<SyncTargetBase> mTargetList;

	static {
		mTargetList =  new ArrayList<SyncTargetBase>();

		// 	同期対象リスト作成
		mTargetList.add(new SyncTargetContents());
		// Insertion order matters: if two targets accepted the same type, the earlier one here
		// would always be returned.
		mTargetList.add(new SyncTargetContentsListUserDepended());
		mTargetList.add(new SyncTargetMainShelf());
		mTargetList.add(new SyncTargetDownloadContents());
		mTargetList.add(new SyncTargetMagazineSet());
	}

	/**
	 * 引数タイプから対応する処理クラスを返す.
	 * @param type 処理クラスのタイプ.
	 * @return 対応する同期処理クラス.
	 */
	public static SyncTargetBase getSyncTarget(SyncType type) {
		// Stays null when no target accepts the type, so callers must handle a null result.
		SyncTargetBase return_base = null;

		// 引数タイプとあうものを返す
		for(SyncTargetBase base : mTargetList) {
			if(base.checkSyncType(type)) {
				return_base = base;
				break;
			}
		}

		return return_base;
	}

	/**
	 * 同期対象クラス数を返す.
	 * @return 同期対象クラス数.
	 */
	public static int getSyncTargetCount() {
		// Counts the five targets added above, not the six SyncType values.
		return mTargetList.size();
	}
}
