/*
 * Relaunches a viewer requested from inside another viewer. On each resume it looks up the item
 * named by the content-ID extra, writes the launch extras into that item's stored viewer
 * parameters and, after a short delay, hands the item to ViewerStarter.startViewer and finishes;
 * any missing piece finishes it without launching. Leaving before the delay cancels the pending
 * launch.
 */
package com.selletor.ebook.reader.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.talbeza.android.util.WindowUtil;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.sync.SyncManager;

public class ViewerStarterDummyActivity extends CustomActivity {
    /**
     * Created with the activity on the UI thread, so the posted launch runs there.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        WindowUtil.setFullScreen(getWindow(), true);
    }

    @Override
    public void onResume() {
        super.onResume();
        PBApplication pbApp = (PBApplication)getApplication();
        final MGDatabaseManager dbmgr = pbApp.getDatabaseManager();
        final MGContentsManager ctmgr = pbApp.getContentsManager();
        final SyncManager syncmgr = pbApp.getSyncManager();
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        final String contentId = intent.getStringExtra(ViewerStarter.INTENT_CONTENT_ID);
        if (contentId == null) {
            finish();
            return;
        }
        final MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(contentId);
        if (item == null) {
            finish();
            return;
        }
        // The item's own bundle is changed in place; startViewer later reads it back from the
        // item, which is how these extras reach the viewer. A missing bundle ends the activity.
        Bundle viewerArg = item.getViewerStartParam();
        if (viewerArg == null) {
            finish();
            return;
        }
        // Defaults match those generateIntent uses: false, false, null and -1.
        viewerArg.putBoolean(ViewerStarter.INTENT_IS_LOOKINSIDE,
        		intent.getBooleanExtra(ViewerStarter.INTENT_IS_LOOKINSIDE, false));
        viewerArg.putBoolean(ViewerStarter.INTENT_IS_STREAMING,
        		intent.getBooleanExtra(ViewerStarter.INTENT_IS_STREAMING, false));
        viewerArg.putString(ViewerStarter.INTENT_START_INDEX,
        		intent.getStringExtra(ViewerStarter.INTENT_START_INDEX));
        viewerArg.putInt(ViewerStarter.INTENT_START_POS,
        		intent.getIntExtra(ViewerStarter.INTENT_START_POS, -1));

        // 少し待ってからViewerを起動する
        mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // finish runs right after the launch so this screen does not remain under the
                    // viewer.
                    ViewerStarter.startViewer(ViewerStarterDummyActivity.this, item, dbmgr, ctmgr, syncmgr);
                    finish();
                }
            },
            350
        );
    }

    @Override
    public void onPause() {
        // Drops the pending launch; if paused within the 350 ms delay, no viewer starts until the
        // next resume schedules it again.
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Back is ignored, so this screen ends only through finish or a lifecycle change.
     */
    @Override
    public void onBackPressed() {
        //戻るキーはどのタイミングでも何もしない
    }
}
