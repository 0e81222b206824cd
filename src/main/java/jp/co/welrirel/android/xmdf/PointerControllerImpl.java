/*
 * Routes touch input to native code: press, move and release at a point, focus at a point, a
 * status lookup at a point, and changing and reading the pen key state. Each point-based method
 * unpacks the Point into its x and y ints and makes one native call, returning whatever that call
 * returns. getSelectString makes no native call and returns null. Exceptions from native code
 * reach the caller unchanged through catch blocks that rethrow them.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Point;

/**
 * ポインタ実装クラス
 * 
 */
public class PointerControllerImpl implements PointerController {
    

    static {
        // Loads the same xmdf_CA library as KeyControllerImpl and PageControllerImpl; a repeated
        // System.loadLibrary call for an already loaded library has no further effect, so any of
        // these classes can be initialized first.
        System.loadLibrary("xmdf_CA");
    }
    // XMDFヒープポインタ
    private int heapPtr = 0;

    
    /**
     * コンストラクタ
     * 
     * @param heapPtr
     *            ヒープポインタ
     */
    public PointerControllerImpl(int heapPtr) {
        // The pointer is stored without any check, as in the other controllers.
        this.heapPtr = heapPtr;

    }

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
    @Override
    public boolean pressPointer(Point point) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        // This default is never returned unless the native call completes, because any exception
        // ends the method first.
        boolean ret = false;

        try {
            // A null point fails at point.x inside the try, and the resulting NullPointerException
            // passes out through the RuntimeException catch.
            ret = JNI_pressPointer(point.x, point.y);
        } catch (IllegalStateException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException must be caught before RuntimeException, its superclass, or
            // the code would not compile.
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }

        return ret;
    }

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
    @Override
    public boolean movePointer(Point point) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        boolean ret = false;
        try {
            // The coordinates go out as plain ints, so the native call receives exactly point.x
            // and point.y with no scaling or offset applied here.
            ret = JNI_movePointer(point.x, point.y);
        } catch (IllegalStateException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
        return ret;
    }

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
    @Override
    public EventExecInfo releasePointer(Point point)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        // Stays null until the native call returns, and whatever reference the call returns, null
        // included, is handed back as is.
        EventExecInfo eventexecinfo = null;
        try {
            // This is the only pointer method that returns an EventExecInfo; press, move and
            // setFocus return booleans.
            eventexecinfo = JNI_releasePointer(point.x, point.y);
        } catch (IllegalStateException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
        return eventexecinfo;
    }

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
    @Override
    public boolean setFocus(Point point) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        boolean ret = false;
        try {
            // Uses the same coordinate unpacking as pressPointer, and the boolean comes straight
            // from JNI_setFocus.
            ret = JNI_setFocus(point.x, point.y);
        } catch (IllegalStateException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
        return ret;
    }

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
    @Override
    public PointerStatusInfo getPointerStatus(Point point)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        PointerStatusInfo info = null;
        try {
            // The PointerStatusInfo is returned exactly as the native call produces it, and a null
            // from that call passes through unchanged.
            info = JNI_getPointerStatus(point.x, point.y);
        } catch (IllegalStateException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }

        return info;

    }

    /**
     * 選択文字列を取得する
     * 
     * @return 常にnull
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public String getSelectString() throws IllegalStateException,
            RuntimeException {
        // Returns null without any native call, so callers must handle null and never receive text
        // from this implementation.
        return null;
    }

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
    @Override
    public void changePenKeyStatus(boolean mode) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        try {
            // The flag is passed straight to JNI_changePenKeyStatus, and no Java field records it.
            JNI_changePenKeyStatus(mode);
        } catch (IllegalStateException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }

    }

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
    @Override
    public boolean getPenKeyStatus() throws IllegalStateException,
            RuntimeException {
        boolean ret = false;
        try {
            // The value comes from the native call alone, because this class keeps no copy of the
            // pen key state.
            ret = JNI_getPenKeyStatus();
        } catch (IllegalStateException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
        return ret;

    }

    /**
     * ポインタ押下処理
     */
    private native boolean JNI_pressPointer(int x, int y);

    /**
     * ポインタ移動処理
     */
    private native boolean JNI_movePointer(int x, int y);

    /**
     * ポインタ解放処理
     */
    private native EventExecInfo JNI_releasePointer(int x, int y);

    /**
     * フォーカス設定処理
     */
    private native boolean JNI_setFocus(int x, int y);

    /**
     * オブジェクト状態を取得する
     */
    private native PointerStatusInfo JNI_getPointerStatus(int x, int y);

    /**
     * ペンキーステータスの変更
     */
    private native void JNI_changePenKeyStatus(boolean value);

    /**
     * ペンキーステータスの取得
     */
    private native boolean JNI_getPenKeyStatus();
}
