package jp.co.welrirel.android.xmdf;

/**
 * 終了情報<br>
 * XMDFコンテンツ終了時にコンテンツから受け取るデータを保持するクラス。
 */
public class CloseInfo {

	/**
	 * コンテンツ閲覧履歴
	 */
	private byte[] historyInfo;
	/**
	 * コンテンツ閲覧履歴サイズ
	 */
	private long historyInfoSize;
	/**
	 * カーソル情報
	 */
	private byte[] cursorInfo;
	/**
	 * カーソル情報サイズ
	 */
	private long cursorInfoSize;	

	/**
	 * コンストラクタ
	 */
	public CloseInfo (){
	}
	/**
	 * コンストラクタ
	 * @param historyInfo 履歴情報。
	 * @param historyInfoSize 履歴情報サイズ
	 * @param cursorInfo カーソル情報
	 * @param cursorInfoSize カーソル情報サイズ
	 * @throws IllegalArgumentException
	 */
	public CloseInfo(byte[] historyInfo, long historyInfoSize,
			  byte[] cursorInfo, long cursorInfoSize) throws IllegalArgumentException {
		// The arrays are kept as given, not copied, and neither size is compared with its array's
		// length, so keeping each array and its size consistent is up to the caller.
		this.historyInfoSize = historyInfoSize;
		this.cursorInfo = cursorInfo;
		this.historyInfo = historyInfo;
		this.cursorInfoSize = cursorInfoSize;
	}
	
	/**
	 * 履歴情報を取得
	 */
	public byte[] getHistoryInfo() {
		// Returns the stored array itself, so changes made through it also change this object.
		return historyInfo;
	}
	
	/**
	 * 履歴情報サイズを取得
	 */
	public long getHistoryInfoSize() {
		return historyInfoSize;
	}
	
	/**
	 * 履歴情報を設定
	 * @param historyInfo 履歴情報
	 * @param historyInfoSize 履歴情報サイズ
	 * 
	 */
	public void setHistoryInfo(byte[] historyInfo, long historyInfoSize)
		throws IllegalArgumentException{
		// Array and size are replaced together, so this setter cannot change one without the
		// other.
		this.historyInfo = historyInfo;
		this.historyInfoSize = historyInfoSize;
	}
	
	/**
	 * カーソル情報を取得
	 */
	public byte[] getCursorInfo() {
		return cursorInfo;
	}
	
	/**
	 * カーソル情報サイズを取得
	 */
	public long getCursorInfoSize() {
		return cursorInfoSize;
	}
	
	/**
	 * カーソル情報を設定
	 * @param cursorInfo カーソル情報
	 * @param cursorInfoSize カーソル情報サイズ
	 * 
	 */
	public void setCursorInfo(byte[] cursorInfo, long cursorInfoSize)
		throws IllegalArgumentException{
		this.cursorInfo = cursorInfo;
		this.cursorInfoSize = cursorInfoSize;
	}	

}
