/*
 * Hands a request URI to MainActivity and, optionally, to a named service. onResume refuses
 * non-owner users, stores the URI in the application object for MainActivity to read, brings
 * MainActivity to the front, starts the service named in the OTHER_SERVICE extra if one is
 * present, and then finishes. createIntent and createIntentWithService build the intents that
 * launch this activity, so the extra key is only set through them.
 */
package com.selletor.ebook.reader.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.talbeza.android.util.MultipleUsersUtils;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;

/**
 * MainActivityと一度受け取ったIntentからデータ(Uri)を取り出して指定のServiceに送信する。
 * サービスへの送信は明示的に指定されたもののみ受け入れられる。
 *
 */
	public class ToMainActivityAndOtherTranslatorActivity extends Activity {
		/**
		 * Extra key written by createIntentWithService and read back in onResume.
		 */
		private static final String OTHER_SERVICE          = "OTHER_SERVICE";

		@Override
		protected void onResume() {
			Log.i("PUBLIS", "ServiceToMainActivityTranslatorActivity#onResume()");
			super.onResume();

			/* サブアカウント対応 */
			if(!MultipleUsersUtils.isOwnerUser(this)){
				// Non-owner users get a message and nothing is forwarded.
				Toast.makeText(this, R.string.subaccount_not_supported, Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			Intent intent = getIntent();
			Uri uri = intent.getData();
			// With no URI, any request already stored in the application is left unchanged.
			if(uri != null){
				String request = uri.toString();
				PBApplication pbApp = (PBApplication)getApplication();
				pbApp.setRequestUriToMain(request);
			}

			Intent newIntent = new Intent(Intent.ACTION_MAIN);
			newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			newIntent.setComponent(new ComponentName(this, MainActivity.class)); 
			// CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and removes the activities
			// above it instead of creating a second instance.
			newIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | 
					Intent.FLAG_ACTIVITY_SINGLE_TOP |
					Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(newIntent);

			/* 他のServiceにも、このActivitytの起動を通知したい場合は受け取ったIntentのExtra(OTHER_SERVICE)にサービス名を送ることになる */
			String service = intent.getStringExtra(OTHER_SERVICE);
			if(service != null){
				Intent srvIntent = new Intent();
				srvIntent.setClassName(this, service);
				// The service receives the same URI, which may be null, and is addressed by the
				// class name taken from the extra.
				srvIntent.setData(uri);

				startService(srvIntent);
				Log.d("PUBLIS", "ServiceToMainActivityTranslatorActivity#onResume() startService service=" + service);
			}

			/* ここでfinish()を呼んで自分を終了する。 */
			finish();
		}
		public static Intent createIntent(Context context, String actionUri){
			Intent newIntent = new Intent(Intent.ACTION_MAIN);
			newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			newIntent.setComponent(new ComponentName(context, ToMainActivityAndOtherTranslatorActivity.class)); 
			// A null actionUri leaves the intent without data, so onResume stores no request.
			if(actionUri != null){
				newIntent.setData(Uri.parse(actionUri));
			}
			newIntent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			return newIntent;
		}
		public static Intent createIntentWithService(Context context, String actionUri, String serviceClassName){
			Intent i = createIntent(context, actionUri);
			// The service class name travels as an extra; onResume starts that service only when
			// this extra is present.
			i.putExtra(OTHER_SERVICE, serviceClassName);//ExtraのOTHER_SERVICEにサービス名を設定
			return i;
		}
	}
