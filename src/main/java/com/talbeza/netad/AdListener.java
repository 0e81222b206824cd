package com.talbeza.netad;

/**
 * 広告の読み込みに関するイベントの受け取り用 Listener
 */
public interface AdListener {
	/**
	 * 次にサーバーにアクセスして新しく Ad を取得してよいか尋ねる
	 * @return 次のアクセスを許可するなら true を、許可しないなら false
	 */
	public boolean requestFreshAd();
	
	/**
	 * @return 次の Ad までの時間
	 */
	public int getRequestInterval();
	
	/**
	 * Receives the Ad instance itself.
	 */
	public void onFinishRefreshedAd(Ad ad);
	
	public void onReceiveRefreshedAd(Ad ad);
	
	/**
	 * 広告の取得に失敗したときに通知される
	 */
	public void onFailedToReceiveRefreshedAd();
}
