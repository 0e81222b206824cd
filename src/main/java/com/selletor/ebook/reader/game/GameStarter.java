/*
 * Launches the activity whose class name sits at index resourceId of the game_list string array;
 * an index at or past the end does nothing.
 */
package com.selletor.ebook.reader.game;

import android.content.Context;
import android.content.Intent;

import com.selletor.ebook.reader.R;

public class GameStarter {
	public static void startGame(Context c, int resourceId) {
		// The array is read once and cached statically, so later calls reuse it whatever Context
		// they pass.
		if(mGameList == null) {
			mGameList = c.getResources().getStringArray(R.array.game_list);
		}
		if(mGameList.length > resourceId) {
			String className = mGameList[resourceId];
			Intent intent = new Intent();
			intent.setClassName(c, className);
			c.startActivity(intent);
		}
	}
	private static String[] mGameList = null;
}
