package com.talbeza.android.nfbookreader.aozora;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * <p>単位の変換を行うｸﾗｽです。</p>
 *
 */
public class UnitUtils {

	/** 画面のサイズ情報を保持します。 */
	private DisplayMetrics mMetrics;

	/** iPhoneのdpiです。 */
	private static final int IPHONE_DPI = 163;

	/**
	 *
	 * <p>変換元の画面単位です。</p>
	 *
	 */
	public enum Unit{
		/** px単位(pixel) */
		PIXEL,
		/** cm単位(cm) */
		CM,
		/** インチ単位(inch) */
		INCH,
		/** ポイント単位(pt) */
	    POINT,
	    /** メディアに依存しない(dip,可変ピクセル) */
	    DIP,
	    /** iPhoneのピクセル */
	    IPHONE_PIXEL,
	}

	/**
	 * <p>画面のサイズ情報を退避します。</p>
	 * @param context アプリケーションのコンテキストを指定します。
	 */
	public UnitUtils(Context context) {
		// The metrics are read once here, so later display changes are not seen by this instance.
		mMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(mMetrics);
	}

	/**
	 *
	 * <p>水平方向のピクセル数を求めます。</p>
	 * @param value 画面単位での値を指定します。
	 * @param unit 画面単位を指定します。
	 * @return 水平方向のピクセル数が返ります。
	 */
	public float calcHorizontalPixel(float value,Unit unit) {
		return calcPixel(value, unit, mMetrics.xdpi);
	}

	/**
	 *
	 * <p>垂直方向のピクセル数を求めます。</p>
	 * @param value 画面単位での値を指定します。
	 * @param unit 画面単位を指定します。
	 * @return 垂直方向のピクセル数が返ります。
	 */
	public float calcVerticalPixel(float value, Unit unit) {
		return calcPixel(value, unit, mMetrics.ydpi);
	}

	private float calcPixel(float value,Unit unit,float rate){

		// PIXEL has no case and is returned unchanged. The rate is xdpi or ydpi, so the same value
		// can give different horizontal and vertical results.
		switch (unit) {
		case INCH:
			// インチからピクセルに変換する
			value = value * rate;
			break;
		case POINT:
			// ptからピクセルに変換する
			value = value * rate / 72;
			break;
		case DIP:
			// 画面密度densityを掛ける
			value = value * mMetrics.density;
			break;
		case CM:
			// cmからピクセルに変換する(2.54cm = 1inch)
			value = value / 2.54f * rate;
			break;
		case IPHONE_PIXEL:
			// iPhoneのピクセルから変換する
			value = value * rate / IPHONE_DPI;
			break;

		}
		return value;
	}

}
