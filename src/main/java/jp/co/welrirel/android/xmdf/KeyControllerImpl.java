package jp.co.welrirel.android.xmdf;

/**
 * KeyControllerImplクラス
 */
public class KeyControllerImpl implements KeyController {

    static {
        // Each controller class loads the same native library in its own static block, so
        // whichever class is used first loads it. A later load of a library already loaded in the
        // same class loader is ignored. Without this block, every JNI_ method below fails with
        // UnsatisfiedLinkError on first call.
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
    public KeyControllerImpl(int heapPtr) {
        // The pointer is stored as given, with no check, and 0 is accepted. Native symbols are
        // bound by package, class and method name, so renaming this class, its package or any JNI_
        // method breaks the link to the library.
        this.heapPtr = heapPtr;
    }

    /**
     * 方向キーを確認する
     * 
     * @return 方向キーの確認結果
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外
     */
    @Override
    public int checkDirectionKey() throws IllegalStateException,
            RuntimeException {
        // The -1 never reaches the caller. Either the native result replaces it, or an exception
        // leaves the method before the return.
        int ret = -1;
        // Exceptions from the native call are rethrown unchanged, so callers see exactly the type
        // the library raised. The narrower catch must stay above RuntimeException. In the other
        // order it becomes unreachable and the class no longer compiles.
        try {
            ret = JNI_checkDirectionKey();
        } catch (IllegalStateException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
        return ret;
    }

    /**
     * 方向キー ↑ 押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @param moveAmount
     *            移動量
     * @return true:該当する場合
     *         <p/>
     *         false:該当しない場合
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressUpKey(boolean keyRepeat, boolean stepOutSubFlow,
            int moveAmount) throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        boolean ret = false;
        // keyRepeat, stepOutSubFlow and moveAmount reach the native side as mode1, mode2 and
        // mode3, matched by position only. Keep both lists in the same order. moveAmount is passed
        // with no range check, so negative or large values are left to the native side.
        try {
            // IllegalArgumentException is caught before RuntimeException for the same reason as
            // IllegalStateException. Swapping any of the three catches stops the class from
            // compiling.
            ret = JNI_pressUpKey(keyRepeat, stepOutSubFlow, moveAmount);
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
     * 方向キー ↓ 押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @param moveAmount
     *            移動量
     * @return true:該当する場合
     *         <p/>
     *         false:該当しない場合
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressDownKey(boolean keyRepeat,
            boolean stepOutSubFlow, int moveAmount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        boolean ret = false;
        try {
            // Same mapping as the up key: the two flags and moveAmount go through unchanged, and
            // native exceptions propagate as they are.
            ret = JNI_pressDownKey(keyRepeat, stepOutSubFlow, moveAmount);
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
     * 方向キー ← 押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @param moveAmount
     *            移動量
     * @return true:該当する場合
     *         <p/>
     *         false:該当しない場合
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressLeftKey(boolean keyRepeat,
            boolean stepOutSubFlow, int moveAmount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        boolean ret = false;
        try {
            // Same mapping as the up key: the two flags and moveAmount go through unchanged, and
            // native exceptions propagate as they are.
            ret = JNI_pressLeftKey(keyRepeat, stepOutSubFlow, moveAmount);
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
     * 方向キー → 押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @param moveAmount
     *            移動量
     * @return true:該当する場合
     *         <p/>
     *         false:該当しない場合
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressRightKey(boolean keyRepeat,
            boolean stepOutSubFlow, int moveAmount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        boolean ret = false;
        try {
            // The native method is spelled JNI_pressRigthKey. The call and the declaration must
            // keep that exact spelling to match the name the native side binds.
            ret = JNI_pressRigthKey(keyRepeat, stepOutSubFlow, moveAmount);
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
     * 方向キー 左↑ 押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @param moveAmount
     *            移動量
     * @return 常にfalse
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressLeftUpKey(boolean keyRepeat,
            boolean stepOutSubFlow, int moveAmount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        // Diagonal keys never reach the native library. All three arguments are ignored and false
        // comes back even when no content is open, so no IllegalStateException is raised here.
        return false;
    }

    /**
     * 方向キー 左↓ 押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @param moveAmount
     *            移動量
     * @return 常にfalse
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressLeftDownKey(boolean keyRepeat,
            boolean stepOutSubFlow, int moveAmount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        // Returns false without a native call, whatever the arguments or content state.
        return false;
    }

    /**
     * 方向キー 右↑ 押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @param moveAmount
     *            移動量
     * @return 常にfalse
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressRightUpKey(boolean keyRepeat,
            boolean stepOutSubFlow, int moveAmount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        // Returns false without a native call, whatever the arguments or content state.
        return false;
    }

    /**
     * 方向キー 右↓ 押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @param moveAmount
     *            移動量
     * @return 常にfalse
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressRightDownKey(boolean keyRepeat,
            boolean stepOutSubFlow, int moveAmount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        // Returns false without a native call, whatever the arguments or content state.
        return false;
    }

    /**
     * ページアップ押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @return true:該当する場合
     *         <p/>
     *         false:該当しない場合
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressPageUpKey(boolean keyRepeat, boolean stepOutSubFlow)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        boolean ret = false;
        try {
            // Page, line, slide and index keys take no move amount. keyRepeat and stepOutSubFlow
            // map to mode1 and mode2 in the same order as for the arrow keys.
            ret = JNI_pressPageUpKey(keyRepeat, stepOutSubFlow);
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
     * ページダウン押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @return true:該当する場合
     *         <p/>
     *         false:該当しない場合
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressPageDownKey(boolean keyRepeat, boolean stepOutSubFlow)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        boolean ret = false;
        try {
            // Same two-flag mapping and rethrow order as page up.
            ret = JNI_pressPageDownKey(keyRepeat, stepOutSubFlow);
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
     * 一行上スクロール押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @return true:該当する場合
     *         <p/>
     *         false:該当しない場合
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressLineUpKey(boolean keyRepeat, boolean stepOutSubFlow)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        boolean ret = false;
        try {
            // Same two-flag mapping and rethrow order as page up.
            ret = JNI_pressLineUpKey(keyRepeat, stepOutSubFlow);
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
     * 一行下スクロール押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @return true:該当する場合
     *         <p/>
     *         false:該当しない場合
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressLineDownKey(boolean keyRepeat, boolean stepOutSubFlow)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        boolean ret = false;
        try {
            // Same two-flag mapping and rethrow order as page up.
            ret = JNI_pressLineDownKey(keyRepeat, stepOutSubFlow);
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
     * スライドアップ押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @return true:該当する場合
     *         <p/>
     *         false:該当しない場合
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressSlideUpKey(boolean keyRepeat, boolean stepOutSubFlow)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        boolean ret = false;
        try {
            // Same two-flag mapping and rethrow order as page up.
            ret = JNI_pressSlideUpKey(keyRepeat, stepOutSubFlow);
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
     * スライドダウン押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @return true:該当する場合
     *         <p/>
     *         false:該当しない場合
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressSlideDownKey(boolean keyRepeat, boolean stepOutSubFlow)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        boolean ret = false;
        try {
            // Same two-flag mapping and rethrow order as page up.
            ret = JNI_pressSlideDownKey(keyRepeat, stepOutSubFlow);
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
     * 前のINDEXキー押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @return true:該当する場合
     *         <p/>
     *         false:該当しない場合
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressPrevIndexKey(boolean keyRepeat, boolean stepOutSubFlow)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        boolean ret = false;
        try {
            // Same two-flag mapping and rethrow order as page up.
            ret = JNI_pressPrevIndexKey(keyRepeat, stepOutSubFlow);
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
     * 次のINDEXキー押下処理
     * 
     * @param keyRepeat
     *            キーリピートかどうか
     * @param stepOutSubFlow
     *            サブフローから抜けるかどうか
     * @return true:該当する場合
     *         <p/>
     *         false:該当しない場合
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean pressNextIndexKey(boolean keyRepeat, boolean stepOutSubFlow)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        boolean ret = false;
        try {
            // Same two-flag mapping and rethrow order as page up.
            ret = JNI_pressNextIndexKey(keyRepeat, stepOutSubFlow);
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
     * エンターキー押下処理
     * 
     * @return 実行結果(成功時は1)
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外
     */
    @Override
    public int pressEnterKey() throws IllegalStateException, RuntimeException {
        // The native call returns nothing, so the result is built here. 1 means the call completed
        // and -1 is never returned, because a failure leaves by exception.
        int ret = -1;
        try {
            JNI_pressEnterKey();
            // Set after the call, so 1 is reported only when the native call returned without
            // throwing.
            ret = 1;
        } catch (IllegalStateException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
        return ret;

    }

    /**
     * エンターキーイベントを取得する
     * 
     * @return 常にnull
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外
     */
    @Override
    public EventExecInfo getEnterKeyEvent() throws IllegalStateException,
            RuntimeException {
        // Always null and no native call is made, so callers must handle a null event. No
        // exception is raised, even when no content is open.
        return null;

    }

    /**
     * クリアキー押下処理
     * 
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外
     */
    @Override
    public void pressClearKey() throws IllegalStateException, RuntimeException {
        try {
            // The clear key has no result value. Success is signalled only by the absence of an
            // exception.
            JNI_pressClearKey();
        } catch (IllegalStateException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }

    /**
     * 方向キーを確認する
     */
    private native int JNI_checkDirectionKey();

    /**
     * 方向キー ↑ 押下処理
     */
    private native boolean JNI_pressUpKey(boolean mode1, boolean mode2,
            int mode3);

    /**
     * 方向キー ↓ 押下処理
     */
    private native boolean JNI_pressDownKey(boolean mode1, boolean mode2,
            int mode3);

    /**
     * 方向キー ← 押下処理
     */
    private native boolean JNI_pressLeftKey(boolean mode1, boolean mode2,
            int mode3);

    /**
     * 方向キー → 押下処理
     */
    private native boolean JNI_pressRigthKey(boolean mode1, boolean mode2,
            int mode3);

    /**
     * ページアップ押下処理
     */
    private native boolean JNI_pressPageUpKey(boolean mode1, boolean mode2);

    /**
     * ページダウン押下処理
     */
    private native boolean JNI_pressPageDownKey(boolean mode1, boolean mode2);

    /**
     * 一行上スクロール押下処理
     */
    private native boolean JNI_pressLineUpKey(boolean mode1, boolean mode2);

    /**
     * 一行下スクロール押下処理
     */
    private native boolean JNI_pressLineDownKey(boolean mode1, boolean mode2);

    /**
     * スライドアップ押下処理
     */
    private native boolean JNI_pressSlideUpKey(boolean mode1, boolean mode2);

    /**
     * スライドダウン押下処理
     */
    private native boolean JNI_pressSlideDownKey(boolean mode1, boolean mode2);

    /**
     * 前のINDEXキー押下処理
     */
    private native boolean JNI_pressPrevIndexKey(boolean mode1, boolean mode2);

    /**
     * 次のINDEXキー押下処理
     */
    private native boolean JNI_pressNextIndexKey(boolean mode1, boolean mode2);

    /**
     * エンターキー押下処理
     */
    private native void JNI_pressEnterKey();

    /**
     * クリアキー押下処理
     */
    private native void JNI_pressClearKey();

}
