/*
 * Background worker that takes a content ID from the incoming intent and passes it to the
 * application's contents manager for a full delayed-evaluation content check. IntentService runs
 * onHandleIntent on its own worker thread, handling queued intents one at a time, so the manager
 * call never runs on the main thread.
 */
package com.selletor.ebook.reader.common;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.selletor.ebook.reader.PBApplication;

@SuppressWarnings("deprecation")
public class MGContentsManagerDoCheckContentDelayEvaluationFullIntentService extends IntentService
{
	public final static String CONTENTS_ID_KEY = "CID";
		
	/**
	 * IntentService needs a public no-argument constructor so the system can create it; the string
	 * passed up names the worker thread.
	 */
	public MGContentsManagerDoCheckContentDelayEvaluationFullIntentService() {
		super("MGContentsManagerDoCheckContentDelayEvaluationFullIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.d("PUBLIS", "MGContentsManagerIntentService#onHandleIntent() start");
		// スレッドの処理優先度を下げる
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
		PBApplication pbApp = (PBApplication)getApplication();		
		MGPurchaseContentsManager cmgr = pbApp.getContentsManager();
		
        // The sender must put the ID under CONTENTS_ID_KEY; if the extra is missing the result is
        // null and the intent is only logged, with no check run.
        String cid = intent.getStringExtra(CONTENTS_ID_KEY);

        if (cid == null)
        {
			Log.e("PUBLIS", "MGContentsManagerIntentService#onHandleIntent() cid=null");
        }
        else
        {
			cmgr.doContentCheckDelayEvaluationFull(cid); // call by worker thread!!
			Log.d("PUBLIS", "MGContentsManagerIntentService#onHandleIntent() end");
        }
	}
}
