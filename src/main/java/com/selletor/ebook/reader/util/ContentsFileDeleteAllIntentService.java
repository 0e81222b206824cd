/*
 * Deletes, on the IntentService worker thread, every subdirectory directly under each writable
 * storage path that MGFileManager reports, leaving plain files in place. It then clears the stored
 * cover download timestamps through the application's database manager. FINISH_ACTION is broadcast
 * from a finally block, so receivers learn that the run ended even when a listing or removal
 * throws.
 */
package com.selletor.ebook.reader.util;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGFileManager;

import java.io.File;

public class ContentsFileDeleteAllIntentService extends IntentService {
    private static final String LOGTAG = "ContentsFileDeleteAllIntentService";

    /**
     * Action string of the completion broadcast; receivers must filter on exactly this value.
     */
    public static final String FINISH_ACTION = "ContentsFileDeleteAllIntentServiceFinish";

    public ContentsFileDeleteAllIntentService() {
        super("ContentsFileDeleteAllIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("PUBLIS",  "ContentsFileDeleteAllIntentService#onHandleIntent()");

        try {
            String[] paths = MGFileManager.getCurrentWritableStoragePathList();
            for (String path : paths) {
                File dir = new File(path);
                File[] files = dir.listFiles();
                for (File file : files) {
                    if (!file.isDirectory()) {
                        continue;
                    } else if (file.getName().equals("tmp")) {
                    }
                    MGFileManager.removeFile(file.getAbsolutePath());
                }
            }

            PBApplication application = (PBApplication)getApplication();
            MGDatabaseManager dbmgr = application.getDatabaseManager();

            //コンテンツファイルが削除されたので、カバー画像
            //のタイムスタンプをクリアする
            CoverUtils.clearDownloadedCoverTimeStamp(dbmgr);

        } finally {
            // In finally, the broadcast goes out on both normal completion and exceptions.
            Log.d("PUBLIS",  "ContentsFileDeleteAllIntentService send broadcast");
            Intent broadcast = new Intent();
            broadcast.setAction(FINISH_ACTION);
            sendBroadcast(broadcast);
        }
    }

}
