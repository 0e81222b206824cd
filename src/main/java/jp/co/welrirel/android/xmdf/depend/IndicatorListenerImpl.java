/*
 * Implements the indicator callback with an empty body, so progress and page-turn updates are
 * ignored.
 */
package jp.co.welrirel.android.xmdf.depend;

import jp.co.welrirel.android.xmdf.IndicatorEventListener;

public class IndicatorListenerImpl
implements IndicatorEventListener {
	@Override
	public void updateIndicator(int percent,
			int curCellIdx, int allCellNum, int turnPageStatus) {
	}
}
