package jp.co.welrirel.android.xmdf;

import android.graphics.Point;

/**
 * ポインタインタフェース
 */
public interface PointerController {

    /**
     * ポインタ押下処理
     * 
     * @param point
     *            タッチオフセット
     * @return JNI_pressPointerの実行結果
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception IllegalArgumentException
     *                引数がnullの場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    public boolean pressPointer(Point point) throws IllegalStateException,
            IllegalArgumentException, RuntimeException;

    /**
     * ポインタ移動処理
     * 
     * @param point
     *            タッチオフセット
     * @return JNI_movePointerの実行結果
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception IllegalArgumentException
     *                引数がnullの場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    public boolean movePointer(Point point) throws IllegalStateException,
            IllegalArgumentException, RuntimeException;

    /**
     * ポインタ解放処理
     * 
     * @param point
     *            タッチオフセット
     * @return JNI_releasePointerの実行結果
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception IllegalArgumentException
     *                引数がnullの場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    public EventExecInfo releasePointer(Point point)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException;

    /**
     * フォーカス設定処理
     * 
     * @param point
     *            タッチオフセット
     * @return JNI_setFocusの実行結果
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception IllegalArgumentException
     *                引数がnullの場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    public boolean setFocus(Point point) throws IllegalStateException,
            IllegalArgumentException, RuntimeException;

    /**
     * オブジェクトの状態を取得する
     * 
     * @param point
     *            タッチオフセット
     * @return オブジェクトの状態情報
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception IllegalArgumentException
     *                引数がnullの場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    public PointerStatusInfo getPointerStatus(Point point)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException;

    /**
     * 選択文字列を取得する
     * 
     * @return 選択文字列
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    public String getSelectString() throws IllegalStateException,
            RuntimeException;

    /**
     * ペンキーステータスの変更
     * 
     * @param mode
     *            ペンキー状態のフラグ
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception IllegalArgumentException
     *                引数が不正な場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    public void changePenKeyStatus(boolean mode) throws IllegalStateException,
            IllegalArgumentException, RuntimeException;

    /**
     * ペンキーステータスの取得
     * 
     * @return ペンキー状態のフラグ
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    public boolean getPenKeyStatus() throws IllegalStateException,
            RuntimeException;
}
