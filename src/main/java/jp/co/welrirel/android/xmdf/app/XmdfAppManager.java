/*
 * Counts initialize requests so XmdfApp.initializeAll runs only on the first request and
 * XmdfApp.destroyAll only when the count returns to zero. Calls must come in pairs: two
 * initializeAll calls followed by one destroyAll leave the count at 1, with the app still
 * initialized.
 */
package jp.co.welrirel.android.xmdf.app;

import jp.co.welrirel.android.xmdf.XmdfApp;

/**
 * XmdfApp の初期化・終了処理を要求数で管理するクラス。
 */
public class XmdfAppManager {
    /**
     * initializeAll のリクエスト数
     */
    private static int mRequestInitializeCount = 0;

    /**
     * 初期化を要求する。
     * リクエスト数が0の場合のみ XmdfApp を初期化し、リクエスト数を加算する。
     * @param heapMemorySize ヒープメモリサイズ
     */
    public static void initializeAll(int heapMemorySize){
        if(mRequestInitializeCount == 0){
            XmdfApp.initializeAll(heapMemorySize);
        }
        mRequestInitializeCount ++;
    }

    /**
     * 終了処理を要求する。
     * リクエスト数を減算し、0になった場合に XmdfApp の終了処理を行う。
     */
    public static void destroyAll(){
        mRequestInitializeCount --;

        if(mRequestInitializeCount == 0){
            XmdfApp.destroyAll();
        }
    }

    /**
     * インスタンス化はできません。
     */
    private XmdfAppManager() {}
}
