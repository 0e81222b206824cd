/*
 * Debug-only helpers that do nothing unless init has been given true. With the flag off, the
 * volume-key handler reports every key as unhandled and server responses are dropped. With it on,
 * volume-up toggles the DebugWindow overlay and volume-down starts a contents-list fetch unless
 * one is already running. updateLastServerResponse hands the response text to the DebugWindow on
 * the main thread.
 */
package com.selletor.ebook.reader.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * デバッグ用便利クラス
 * このクラスのstaticメソッド内の処理は、全て、if (mIsDebuging) で括られるべきです。
 */
public class DebugUtils {

    static public String UPDATE_LAST_SERVER_RESPONSE_ERROR = "Error"; // サーバレスポンスがnullの場合に表示する文字列

    /**
     * デバッグ用ビルドなのかリリースビルドなのかを判定するフラグ
     */
    private static boolean mIsDebuging = false;

    /**
     * 暗黙的なコンストラクタを認めない
     */
    private DebugUtils() {}

    /**
     * 親から呼ばれるメソッド
     * @param is_debugging true:デバッグビルド, false:リリースビルド
     */
    public static void init(boolean is_debugging) {
        mIsDebuging = is_debugging;
    }

    /**
     * 親のActivityでdispatchKeyEventをオーバライドしている場合は、その中でこのメソッドを呼びだすと、音量ボタンによるデバッグコマンドを機能させることが出来る。
     * @param activity 親
     */
    public static boolean dispatchKeyEvent(final Activity activity, MGPurchaseContentsManager cmgr, NetworkConnection nc, KeyEvent e) {
        // Returning false lets the caller's dispatchKeyEvent pass the key on, so volume keys keep
        // their normal behavior in release builds.
        if (!mIsDebuging) {
            return false;
        }

        // Volume-up is consumed only once the DebugWindow singleton exists; before
        // DebugWindow.init it is not volume-down either, so it falls through and returns false.
        if (e.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP && DebugWindow.getInstance() != null) {
            if (e.getAction() == KeyEvent.ACTION_UP) { // KeyEvent.ACTION_UPのタイミングで処理させないと2重に処理されてしまう
                DebugWindow.getInstance().switchShowHide();
            }
            return true; // さらなる処理を行わせないようにtrueを返す
        } else if (e.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ) {
            if (e.getAction() == KeyEvent.ACTION_UP) { // KeyEvent.ACTION_UPのタイミングで処理させないと2重に処理されてしまう
                // While a fetch is running, a second press only shows a toast, so two list fetches
                // are not started at once.
                if (cmgr.isContentsListUpdating()) {
                    Toast.makeText(activity, "list.jsonは取得中です", Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    nc.setProhibitUpdateList(false);
                    nc.requestStartUpdateContentsListBySplitOrder();
                    Toast.makeText(activity, "list.json取得を開始しました", Toast.LENGTH_SHORT).show();
                }
            }
            return true; // さらなる処理を行わせないようにtrueを返す
        }

        return false;
    }

    /**
     * サーバから受け取ったレスポンスデータをデバッグウィンドウ上に表示する
     */
    public static void updateLastServerResponse(String res) {
        if (!mIsDebuging) {
            return;
        }

        // A null response is shown with the UPDATE_LAST_SERVER_RESPONSE_ERROR text rather than as
        // "null".
        final String response = (res != null)? res : UPDATE_LAST_SERVER_RESPONSE_ERROR;
        // Posting to the main looper lets any thread, such as a network thread, call this, because
        // the DebugWindow sets a TextView and Android views must be changed on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // Checked inside the runnable because the window may not exist when the post runs;
                // in that case the response is dropped.
                if (DebugWindow.getInstance() != null) {
                    DebugWindow.getInstance().updateLastServerResponse(response);
                }
            }
        });
    }
}
