package jp.co.welrirel.android.xmdf;

/**
 * スクロール更新通知. Called by the native core while it scrolls.
 */
public interface ScrollUpdateListener {
	public void updateScroll(int nextDots, int prevDots, boolean direction, boolean nextOverFlow,
		boolean prevOverFlow, int status, int activeContentInfo);
}
