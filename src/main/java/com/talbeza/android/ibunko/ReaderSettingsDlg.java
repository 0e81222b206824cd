/*
 * Maps between the page-animation radio button IDs and the PageView.AnimationType ordinal stored
 * in Config under "pageanim", in both directions.
 */
package com.talbeza.android.ibunko;

import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.StaticConfig;
import com.selletor.ebook.reader.R;

/**
 * 操作設定画面などのクラス
 */
public final class ReaderSettingsDlg {
	/** タップで次のコマ送りorページを送る範囲の大きさ */
	public static int DEFAULT_TAP_AREA = 160;
	public static int TAPAREATOP = 256;
	
	/**
	 * アニメーションタイプを取得
	 * @param id ラジオボタンに割り振られたID
	 * @return アニメーションタイプ
	 */
	public final int getAnimationTypeByButtonId(int id) {
		// Any ID that is not one of the three buttons falls back to the default animation type.
		return (id == R.id.btn_set_oper_pa_curl) ? PageView.AnimationType.CURL.ordinal()
				: (id == R.id.btn_set_oper_pa_slide) ? PageView.AnimationType.SLIDE.ordinal()
				: (id == R.id.btn_set_oper_pa_none) ? PageView.AnimationType.NONE.ordinal()
				: StaticConfig.DEFAULT_ANIMATION_TYPE;

	}

	/**
	 * アニメーションタイプに対応するラジオボタンのIDを取得
	 * @return ラジオボタンのID
	 */
	public final int getButtonSetOperPaIdByAnimationType() {
		Config config = Config.getInstance();
		// A missing setting reads as the default animation type.
		int animType = config.GInt("pageanim", StaticConfig.DEFAULT_ANIMATION_TYPE);

		// Any value other than curl or slide, including an unknown stored value, selects the none
		// button.
		return (animType == PageView.AnimationType.CURL.ordinal()) ? R.id.btn_set_oper_pa_curl
				: (animType == PageView.AnimationType.SLIDE.ordinal()) ? R.id.btn_set_oper_pa_slide
				: R.id.btn_set_oper_pa_none ;
	}
}
