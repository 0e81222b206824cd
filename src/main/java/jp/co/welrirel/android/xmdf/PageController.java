package jp.co.welrirel.android.xmdf;

/**
 * ページインタフェース
 */
public interface PageController {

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
    public boolean hasBackwardPage() throws IllegalStateException,
            RuntimeException;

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
    public boolean hasForwardPage() throws IllegalStateException,
            RuntimeException;

    /**
     * 先頭ページへ移動する
     * 
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    public void jumpToTop() throws IllegalStateException, RuntimeException;

    /**
     * 最終頁へ移動する
     * 
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    public void jumpToEnd() throws IllegalStateException, RuntimeException;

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
    public void jumpByRate(int rate) throws IllegalStateException,
            IllegalArgumentException, RuntimeException;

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
    public void jumpByCell(int number) throws IllegalStateException,
            IllegalArgumentException, RuntimeException;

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
    public void jumpByIndex(int pos, int focusPos, boolean isFocusActive,
            boolean isKeepFocus) throws IllegalStateException,
            IllegalArgumentException, RuntimeException;

    /**
     * 前のヒストリーへ移動する
     * 
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    public void prevHistory() throws IllegalStateException, RuntimeException;

    /**
     * 次のヒストリーへ移動する
     * 
     * @exception IllegalStateException
     *                コンテンツが開かれていない状態で実行された場合
     * @exception RuntimeException
     *                その他の例外<br/>
     *                createContentsController メソッドが実行されていない場合
     */
    public void nextHistory() throws IllegalStateException, RuntimeException;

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
    public void jumpToBookMark(BookMark bookmark)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException;

}
