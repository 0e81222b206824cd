/*
 * Forwards an externally received intent's URI to ToMainActivityAndOtherTranslatorActivity in a
 * new task, then finishes, so it stays only long enough to relay.
 */
package com.selletor.ebook.reader.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * 受信したIntentのデータをToMainActivityAndOtherTranslatorActivityに再送信するのみのActivity。
 *
 */
	public class OutSideToMainActivityTranslatorActivity extends Activity {

		@Override
		protected void onResume() {
			super.onResume();

			Intent intent = getIntent();
			Intent newIntent = new Intent(Intent.ACTION_MAIN);
			newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			newIntent.setComponent(new ComponentName(this, ToMainActivityAndOtherTranslatorActivity.class)); 
			Uri uri = intent.getData();
			/*
			 * UriとIntentのhashを見て同じIntentが複数起動されてしまう問題へ対処。
			 * リクエストURIに現在時刻を乱数として加える
			 */
			if (uri != null) {
				String uriString = uri.toString();
				String newUriString = uriString + "&dummy=" + System.currentTimeMillis();
				uri = Uri.parse(newUriString);
			}
			newIntent.setData(uri);
			// NO_HISTORY keeps the relay target off the back stack once it leaves; NEW_TASK lets
			// it start as its own task.
			newIntent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newIntent);

			Log.i("PUBLIS", "ToMainActivityTranslatorActivityFromOutSide#onResume()");

			/* ここでfinish()を呼んで自分を終了する。 */
			finish();
		}

	}
