package jp.co.welrirel.android.xmdf;

/**
 * インジケータ更新通知. Called by the native core after every page move. Bit 0x04 of
 * turnPageStatus is set while a previous page exists, bit 0x08 while a next page exists.
 */
public interface IndicatorEventListener {
	public void updateIndicator(int percent, int curCellIdx, int allCellNum, int turnPageStatus);
}
