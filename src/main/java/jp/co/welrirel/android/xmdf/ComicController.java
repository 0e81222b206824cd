package jp.co.welrirel.android.xmdf;

/**
 * 漫画コントローラインタフェース
 */
public interface ComicController {

	/**
	 * ページビュー(コミックガイド)を開く
	 */
	public void openPageView() throws RuntimeException, IllegalStateException;

	/**
	 * ページビューのレベル数を取得する
	 */
	public int getPageViewLevelNum() throws RuntimeException, IllegalStateException;

	/**
	 * 現在のページビューのレベルを取得する
	 */
	public int getPageViewLevel() throws RuntimeException, IllegalStateException;

	/**
	 * ページビューのレベルを設定する
	 */
	public void setPageViewLevel(int level)
		throws RuntimeException, IllegalStateException, IllegalArgumentException;
}
