package jp.co.welrirel.android.xmdf;

/**
 * 決定キー押下通知. Called by the native core when an event (link, input box, copy) is executed.
 */
public interface KeyControlListener {
	public int enterKeyPressed(EventExecInfo event);
}
