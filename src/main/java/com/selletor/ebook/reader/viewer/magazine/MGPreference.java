/*
 * MGPreference writes the magazine viewer's default display settings into the app's default
 * SharedPreferences. It writes them only once, guarded by an init flag key, and it can also wipe
 * every stored setting. All keys are read from string resources.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selletor.ebook.reader.R;

/**
 * 
 * PreferenceManagerに保存される雑誌ビューアの設定値を扱います。<br>
 * 設定値のクリアと初期値の書き込みを行います。
 * 
 *
 */
class MGPreference {
	
	/**
	 * アミアミ設定
	 */
	public static final boolean PREFERENCE_USE_SHOW_AMIAMI = true;
	
	/**
	 * 指アイコン表示設定
	 */
	public static final boolean PREFERENCE_USE_SHOW_YUBI_ICON = true;
	
	/**
	 * 画面回転ロック設定
	 */
	public static final boolean PREFERENCE_USE_SCREEN_ROTATE_LOCK = false;
	
	/**
	 * ページ番号表示設定
	 */
	public static final boolean PREFERENCE_USE_SHOW_PAGE_NUMBER = true;

	/** アミアミ表示フラグ */
	boolean mShowAmiAmi;
	/** 指アイコン表示フラグ */
	boolean mShowYubiIcon;
	/** 画面回転ロックフラグ */
	boolean mScreenRotateLock;
	/** ページ番号表示フラグ */
	boolean mShowPageNum;
	/** 横スクロール設定フラグ */
	boolean mUseLandscapeScroll;
	
	/**
	 * 設定値をクリアします。
	 * @param c コンテキスト
	 */
	public static void clearPreference(Context c) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		// Removes every entry in the default preferences, including the init flag, so the next
		// initPreference writes the defaults again. commit writes synchronously.
		sp.edit().clear().commit();
	}
	
	/**
	 * 設定値を初期化します。<br>
	 * 未初期化の場合のみ、各設定に初期値を書き込みます。
	 * 
	 * @param c コンテキスト
	 */
	public static void initPreference(Context c) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		// A missing init flag reads as false, so defaults are written only on first run or after
		// clearPreference.
		if (!sp.getBoolean(c.getString(R.string.MGV_ID_PREFERENCE_INIT), false)) {
			SharedPreferences.Editor editer = sp.edit();
			editer.putBoolean(
					c.getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_YUBI),
					PREFERENCE_USE_SHOW_YUBI_ICON);
			editer.putBoolean(
					c.getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_AMI),
					PREFERENCE_USE_SHOW_AMIAMI);
			editer.putBoolean(
					c.getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_PAGE),
					PREFERENCE_USE_SHOW_PAGE_NUMBER);
			editer.putBoolean(c
					.getString(R.string.MGV_ID_PREFERENCE_SCREEN_ROTATE_LOCK),
					PREFERENCE_USE_SCREEN_ROTATE_LOCK);
			// The init flag is committed in the same edit as the defaults, so the defaults and the
			// flag are saved together.
			editer.putBoolean(c.getString(R.string.MGV_ID_PREFERENCE_INIT),
					true);
			editer.commit();
		}
	}
}
