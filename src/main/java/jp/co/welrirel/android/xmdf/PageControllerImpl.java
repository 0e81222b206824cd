/*
 * Forwards page navigation requests to native methods in the xmdf_CA library: page turn checks,
 * jumps to the top, the end, a rate, a cell, an index or a bookmark, and steps through history.
 * Each public method makes one native call and returns that call's result, if it has one.
 * Exceptions from native code reach the caller unchanged. The heap pointer given to the
 * constructor is kept per instance, and the native methods are instance methods, so each one runs
 * against the object it is called on.
 */
package jp.co.welrirel.android.xmdf;

/**
 * ページ実装クラス
 */

public class PageControllerImpl implements PageController {

    static {
        // Runs once when the class is first initialized, before any instance exists, so every
        // native method below is bound by the time a constructor returns; a failed load throws
        // UnsatisfiedLinkError, which is an Error and is not caught by any of the RuntimeException
        // handlers.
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
    public PageControllerImpl(int heapPtr) {
        // The value is stored as given with no check, so zero or a negative value is accepted
        // here.
        this.heapPtr = heapPtr;
    }

    /**
     * 前の頁へ戻ることができるかチェックする
     * 
     * @return true:戻れる場合
     *         <p/>
     *         false:戻れない場合
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean hasBackwardPage() throws IllegalStateException,
            RuntimeException {
        // The false default is only returned after the native call completes, so callers see
        // either the native result or an exception, never this placeholder on its own.
        boolean ret = false;
        try {
            // Each catch below rethrows the same object, so an IllegalStateException or any other
            // RuntimeException raised in the native call reaches the caller with its original type
            // and stack trace.
            ret = JNI_checkTurnBackward();
        } catch (IllegalStateException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
        return ret;
    }

    /**
     * 次ページへ進めるかチェックする
     * 
     * @return true:次のページへ進める場合
     *         <p/>
     *         false:次ページへ進めない場合
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public boolean hasForwardPage() throws IllegalStateException,
            RuntimeException {
        boolean ret = false;
        try {
            // Same shape as hasBackwardPage, with JNI_checkTurnForward deciding whether a forward
            // turn is possible.
            ret = JNI_checkTurnForward();
        } catch (IllegalStateException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
        return ret;
    }

    /**
     * 先頭ページへ移動する
     * 
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public void jumpToTop() throws IllegalStateException, RuntimeException {
        try {
            // Nothing comes back from the native call, so success is shown only by the absence of
            // an exception.
            JNI_jumpToTop();
        } catch (IllegalStateException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }

    /**
     * 最終頁へ移動する
     * 
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public void jumpToEnd() throws IllegalStateException, RuntimeException {
        try {
            // As with jumpToTop, only an exception reports that the move did not happen.
            JNI_jumpToEnd();
        } catch (IllegalStateException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }

    }

    /**
     * 指定頁へ移動する<br/>
     * 0<=rate<=100 0%-100%
     * 
     * @param rate
     *            全体に対する割合を指定する
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception IllegalArgumentException
     *                引数が0より小さい場合または100より大きい場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public void jumpByRate(int rate) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        try {
            // The 0 to 100 range in the doc is not checked in Java, so a value such as 150 or -1
            // reaches JNI_jumpByRate unchanged.
            JNI_jumpByRate(rate);
        } catch (IllegalStateException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is a subclass of RuntimeException, so its catch must come
            // first; the reverse order would not compile.
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }

    /**
     * セルを指定頁へ移動する
     * 
     * @param number
     *            セル番号
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception IllegalArgumentException
     *                引数がマイナスの値の場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public void jumpByCell(int number) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        try {
            // A negative cell number is passed through as given, because no Java check comes
            // before the native call.
            JNI_jumpByCell(number);
        } catch (IllegalStateException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }

    /**
     * 指定頁へ移動する(引数はindex情報)<br/>
     * posは値はマイナス置き場合、最終頁へ移動する<br/>
     * 
     * @param pos
     *            INDEX番号
     * @param focusPos
     *            フォーカスを飛ばす位置
     * @param isFocusActive
     *            フォーカスを有効にするか
     * @param isKeepFocus
     *            フォーカスを保持するか
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception IllegalArgumentException
     *                引数がマイナスの値の場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public void jumpByIndex(int pos, int focusPos, boolean isFocusActive,
            boolean isKeepFocus) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        try {
            // Arguments keep their positions: focusPos goes to imageIndex, isFocusActive to
            // preImageShow and isKeepFocus to preImageHasFocus, so swapping the two booleans
            // changes which native flag is set.
            JNI_jumpByIndex(pos, focusPos, isFocusActive, isKeepFocus);
        } catch (IllegalStateException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }

    /**
     * 前のヒストリーへ移動する
     * 
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public void prevHistory() throws IllegalStateException, RuntimeException {
        try {
            // No Java state tracks history here, and each call is a single native request that
            // takes no argument and returns nothing.
            JNI_prevHistory();
        } catch (IllegalStateException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }

    /**
     * 次のヒストリーへ移動する
     * 
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public void nextHistory() throws IllegalStateException, RuntimeException {
        try {
            // Mirrors prevHistory, using JNI_nextHistory instead.
            JNI_nextHistory();
        } catch (IllegalStateException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }

    /**
     * ブックマークジャンプ
     * 
     * @param bookmark
     *            ブックマーク情報
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception IllegalArgumentException
     *                引数がnullの場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    @Override
    public void jumpToBookMark(BookMark bookmark)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        try {
            // The BookMark reference is passed as it is, including null, because no Java check
            // comes before the native call.
            JNI_jumpToBookMark(bookmark);
        } catch (IllegalStateException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }

    /**
     * 前頁方向へ進めるか判定する
     */
    private native boolean JNI_checkTurnBackward();

    /**
     * 次頁方向へ進めるか判定する
     */
    private native boolean JNI_checkTurnForward();

    /**
     * 先頭ページ移動
     */
    private native void JNI_jumpToTop();

    /**
     * 最終ページ移動
     */
    private native void JNI_jumpToEnd();

    /**
     * %ページ移動
     */
    private native void JNI_jumpByRate(int rate);

    /**
     * セル番号ページ移動
     */
    private native void JNI_jumpByCell(int cellNo);

    /**
     * index位置移動
     */
    private native void JNI_jumpByIndex(int index, int imageIndex,
            boolean preImageShow, boolean preImageHasFocus);

    /**
     * 前のヒストリーへ移動
     */
    private native void JNI_prevHistory();

    /**
     * 次のヒストリーへ移動
     */
    private native void JNI_nextHistory();

    /**
     * ブックマークジャンプ
     */
    private native void JNI_jumpToBookMark(BookMark bookmark);

}
