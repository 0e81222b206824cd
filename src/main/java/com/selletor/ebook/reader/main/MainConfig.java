/*
 * Builds the fixed table that maps each main tab's view id to the activity class shown in it.
 * Every entry is a MainActivity.IntentContentStrategy sharing the given LocalActivityManager.
 * DEFAULT_ACTIVITY names the shelf tab as the one shown at startup.
 */
package com.selletor.ebook.reader.main;

import android.app.LocalActivityManager;
import android.content.Context;

import com.selletor.ebook.reader.HelpActivity;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.bookshelf.MagazineShelfActivity;
import com.selletor.ebook.reader.bookshelf.ShelfActivity;
import com.selletor.ebook.reader.browsefile.FolderActivity;
import com.selletor.ebook.reader.preference.SettingActivity;
import com.selletor.ebook.reader.productlist.ProductListActivity;
import com.selletor.ebook.reader.store.ExBrowseActivity;
import com.selletor.ebook.reader.store.StoreActivity;

import java.util.List;

///////////////////////////////////////////////////////////
// 設定情報生成用ユーティリティクラス。
///////////////////////////////////////////////////////////
class MainConfig {
	/**
	 * This must be one of the ids added in generateActivityList, or no tab matches it.
	 */
	static final int DEFAULT_ACTIVITY = R.id.main_shelf; // アプリ起動時のデフォルト

	/**
	 * 各タブに表示する要素を生成してListに追加する
	 * @param activityList 返値を追加するためのList
	 * @param c MainActivity
	 * @param localActivityManager 各ActivityのLocalActivityインスタンスを作成するために必要
	 */
	static void generateActivityList(
			List<MainActivity.IntentContentStrategy> activityList, 
			Context c,
			LocalActivityManager localActivityManager){
		// Entries are appended in this fixed order, shelf first and folder last. The list is not
		// cleared beforehand, so calling this twice on the same list duplicates all eight entries.
		activityList.add(new MainActivity.IntentContentStrategy(c, R.id.main_shelf, ShelfActivity.class, localActivityManager));
		activityList.add(new MainActivity.IntentContentStrategy(c, R.id.main_magazine, MagazineShelfActivity.class, localActivityManager));
		activityList.add(new MainActivity.IntentContentStrategy(c, R.id.main_store, ExBrowseActivity.class, localActivityManager));
		activityList.add(new MainActivity.IntentContentStrategy(c, R.id.main_setting, SettingActivity.class, localActivityManager));
		activityList.add(new MainActivity.IntentContentStrategy(c, R.id.main_help, HelpActivity.class, localActivityManager));
		activityList.add(new MainActivity.IntentContentStrategy(c, R.id.main_store_top, StoreActivity.class, localActivityManager));
		activityList.add(new MainActivity.IntentContentStrategy(c, R.id.main_product_list, ProductListActivity.class, localActivityManager));
		activityList.add(new MainActivity.IntentContentStrategy(c, R.id.main_folder, FolderActivity.class, localActivityManager));
	}
}
