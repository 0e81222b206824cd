/*
 * Decides from a download notification whether a connection error dialog is due, and shows it on
 * the main thread through MGDialogManager. showDownloadErrDialogIfNecessary filters by notify
 * type, the list item's flag and the response code, then posts a message. The handler shows at
 * most one visible dialog per response code, tracked in a map of weak references. Each instance
 * keeps its own map, so suppression covers only dialogs requested through the same instance.
 */
package com.selletor.ebook.reader.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * DOWNLOADING INFOを取得し、表示判定してエラーダイアログを表示するユーティリティクラス.
 */
public class DownloadErrDialogUtils {
    private static final String LOGTAG = "DownloadErrDialogUtils:";
    private static final int REQUEST_SHOW_DIALOG = 1;

    /**
     * Weak references let a dismissed dialog be collected; entries are replaced rather than
     * removed for good, so the map holds at most one entry per response code seen.
     */
    private final Map<Integer, WeakReference<Dialog>> mDialogWeakCacheMap = new HashMap<Integer, WeakReference<Dialog>>();
    /**
     * Bound to the main looper, so dialogs are created on the UI thread whichever thread reports
     * the download, and all access to the map happens there.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_SHOW_DIALOG:
                    int response = msg.arg1;
                    // 同じレスポンスコードのエラーダイアログが表示中の場合は何もしない。
                    WeakReference<Dialog> cachedDlg = mDialogWeakCacheMap.get(response);
                    if (cachedDlg != null) {
                        Dialog dlg = cachedDlg.get();
                        // A dialog that was dismissed or collected no longer blocks a new one for
                        // the same code.
                        if (dlg != null && dlg.isShowing()) {
                            Log.d("PUBLIS", LOGTAG + "DownloadErrDialog is already showing");
                            break;
                        }
                    }
                    // キャッシュから古いダイアログを取り除く
                    mDialogWeakCacheMap.remove(response);
                    // エラーダイアログを表示し、レスポンスコードごとにキャッシュする。
                    Dialog showedDlg = MGDialogManager.showConnectionErrorDlg((Context) msg.obj, response, null);
                    mDialogWeakCacheMap.put(response, new WeakReference<Dialog>(showedDlg));
                    break;

                default:
                    // Do Nothing
                    break;
            }
        }
    };

    /**
     * @param context コンテキスト
     * @param info webAPIから取得したDOWNLOADING INFOインスタンス
     * @param listItem 対象コンテンツのリストアイテム
     */
    public void showDownloadErrDialogIfNecessary(Context context,
            ObserverNotificationInfo.DownloadingInfo info,
            MGOnlineContentsListItem listItem) {
        if (info == null || listItem == null) {
            Log.w("PUBLIS", LOGTAG + "DownloadingInfo or MGOnlineContentsListItem is null");
            return;
        }

        // Other notify types never lead to a dialog.
        if (info.mNotifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
            Log.d("PUBLIS", LOGTAG + "NotifyType is not DOWNLOADINGINFO_DOWNLOADED");
            return;
        }

        // エラーダイアログの表示が必要なアイテムか確認
        if (listItem.isNeedShowErrorDlg()) {
            // レスポンスコードから、エラーダイアログをチェックして表示する。
            int response = info.mResponse;
            if (checkErrorResponse(response)) {
                // エラーありのレスポンスの場合は、エラーダイアログを表示する要求発行
                reqestDownloadErrDialog(context, response);
            }
        }
    }

    private void reqestDownloadErrDialog(Context context, int response) {
        Message msg = mHandler.obtainMessage(REQUEST_SHOW_DIALOG);
        msg.obj = context;
        msg.arg1 = response;
        mHandler.sendMessage(msg);
    }

    /**
     * @param response Responseコード
     * @return 表示対象レスポンスチェック結果
     */
    private boolean checkErrorResponse(int response) {
        // These six codes count as non-error states; every other value, including codes not
        // defined in MGConnectionManager, shows a dialog.
        if (MGConnectionManager.MGV_HTTP_RESPONSECODE_OK == response
            || MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE == response
            || MGConnectionManager.MGV_HTTP_RESPONSECODE_NOORDER == response
            || MGConnectionManager.MGV_HTTP_RESPONSECODE_ORDERPENDING == response
            || MGConnectionManager.MGV_HTTP_RESPONSECODE_CANCELLED == response
            || MGConnectionManager.MGV_HTTP_RESPONSECODE_ORDERIMCOMPLETE == response) {
            // これらのレスポンスはエラーダイアログの表示対象外とする。
            return false;
        } else {
            return true;
        }
    }
}
