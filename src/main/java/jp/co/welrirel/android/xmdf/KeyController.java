package jp.co.welrirel.android.xmdf;

/**
 * XMDFキーコントローラ<br>
 * コンテンツ表示で発生したイベントに対しキー操作を実現するインタフェース。
 *
 */
public interface KeyController {
	/**
	 * コンテントに移動が可能：上<br>
	 * bit0
	 */
	int ENABLE_UP     = 0x0001;
	/**
	 * コンテントに移動が可能：下<br>
	 * bit1
	 */
	int ENABLE_DOWN   = 0x0002;
	/**
	 * コンテントに移動が可能：左<br>
	 * bit2
	 */
	int ENABLE_LEFT   = 0x0004;
	/**
	 * コンテントに移動が可能：右<br>
	 * bit3
	 */
	int ENABLE_RIGHT  = 0x0008;	
	
	
	/**
	 * 次のインデックスに移動
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @return 成否
	 */
	boolean pressNextIndexKey (final boolean isLongPress, final boolean isRepeat)
		throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/**
	 * 前のインデックスに移動
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @return 成否
	 */
	boolean pressPrevIndexKey(final boolean isLongPress, final boolean isRepeat)
		throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/**
	 * カーソルを表示しないのカーソル位置を移動
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @param cursorFlag カーソル移動フラグ
	 * @return 成否
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws IllegalArgumentException 引数が正しくない合
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	boolean pressUpKey(final boolean isLongPress, final boolean isRepeat, int cursorFlag)
	 throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/**
	 * カーソルを表示しないのカーソル位置を移動
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @param cursorFlag カーソル移動フラグ
	 * @return 成否
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws IllegalArgumentException 引数が正しくない合
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	boolean pressDownKey(final boolean isLongPress, final boolean isRepeat, int cursorFlag)
		throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/**
	 * カーソルを表示しないのカーソル位置を移動
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @param cursorFlag カーソル移動フラグ
	 * @return 成否
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws IllegalArgumentException 引数が正しくない合
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	boolean pressLeftKey(final boolean isLongPress, final boolean isRepeat, int cursorFlag)
		throws IllegalStateException, IllegalArgumentException, RuntimeException ;
	
	/**
	 * カーソルを表示しないのカーソル位置を移動
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @param cursorFlag カーソル移動フラグ
	 * @return 成否
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws IllegalArgumentException 引数が正しくない合
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	boolean pressRightKey(final boolean isLongPress, final boolean isRepeat, int cursorFlag)  
		throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/**
	 * カーソルを表示しないのカーソル位置を移動
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @param cursorFlag カーソル移動フラグ
	 * @return 成否
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws IllegalArgumentException 引数が正しくない合
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	boolean pressRightDownKey(final boolean isLongPress, final boolean isRepeat, int cursorFlag)
		throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/**
	 * カーソルを表示しないのカーソル位置を移動
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @param cursorFlag カーソル移動フラグ
	 * @return 成否
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws IllegalArgumentException 引数が正しくない合
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	boolean pressLeftDownKey(final boolean isLongPress, final boolean isRepeat, int cursorFlag)
		throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/**
	 * カーソルを表示しないのカーソル位置を移動
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @param cursorFlag カーソル移動フラグ
	 * @return 成否
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws IllegalArgumentException 引数が正しくない合
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	boolean pressRightUpKey(final boolean isLongPress, final boolean isRepeat, int cursorFlag)
		throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/**
	 * カーソルを表示しないのカーソル位置を移動
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @param cursorFlag カーソル移動フラグ
	 * @return 成否
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws IllegalArgumentException 引数が正しくない合
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	boolean pressLeftUpKey(final boolean isLongPress, final boolean isRepeat, int cursorFlag)
		throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/**
	 * カーソルを次の１行に移動する
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @return 成否
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws IllegalArgumentException 引数が正しくない合
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	boolean pressLineDownKey(final boolean isLongPress, final boolean isRepeat)
		throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/**
	 * カーソルを前の１行に移動する
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @return 成否
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws IllegalArgumentException 引数が正しくない合
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	boolean pressLineUpKey(final boolean isLongPress, final boolean isRepeat)
		throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/**
	 * ページアップキー押下時の移動
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @return 成否
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws IllegalArgumentException 引数が正しくない合
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	boolean pressPageUpKey(final boolean isLongPress, final boolean isRepeat)
		throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/**
	 * ページダウンキー押下時の移動
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @return 成否
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws IllegalArgumentException 引数が正しくない合
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	boolean pressPageDownKey(final boolean isLongPress, final boolean isRepeat)
		throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/**
	 * 次のスライドへ移動する。
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @return 成否
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws IllegalArgumentException 引数が正しくない合
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	boolean pressSlideDownKey(final boolean isLongPress, final boolean isRepeat)
		throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/**
	 * 前のスライドへ移動する。
	 * @param isLongPress ボタンロング
	 * @param isRepeat   ボタンリピート
	 * @return 成否
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws IllegalArgumentException 引数が正しくない合
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	boolean pressSlideUpKey(final boolean isLongPress, final boolean isRepeat)
		throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/**
	 * 移動可能方向を返す
	 * @return 移動可能方向（ENABLE_UP などの組み合わせ）
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	int checkDirectionKey()throws IllegalStateException, RuntimeException;
	
	/**
	 * 決定キーに対応するイベント情報を取得する
	 * @return イベント情報
	 * @throws IllegalStateException 正しくないタイミングでの呼び出し
	 * @throws RuntimeException 想定外エラー
	 * 
	 */
	EventExecInfo getEnterKeyEvent() throws IllegalStateException, RuntimeException;
	
	/**
	 * 決定キー押下
	 */
	int pressEnterKey() throws IllegalStateException, RuntimeException ;
	
	/**
	 * クリアキー押下
	 */
	void pressClearKey() throws IllegalStateException, RuntimeException ;
}
