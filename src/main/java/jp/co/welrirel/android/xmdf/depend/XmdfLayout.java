/*
 * Measures the pixel width of single characters for layout, using two shared static Paints: one
 * plain and one with fake bold. getPropFontWidth rebuilds both paints only when the font name or
 * size differs from the previous call. It takes the adjusted size and typeface from the shared
 * XmdfFontInfo between fontLockStart and fontLockEnd. init clears the remembered font so that the
 * next call rebuilds the paints. The other methods pass straight through to XmdfFontInfo.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * 文字サイズ変更機能用文字描画幅クラス
 *
 */
public class XmdfLayout {

    private static Paint sPaint = new Paint();

    private static Paint sBoldPaint = new Paint();

	private static float[] sWidths = new float[1];

	private static char[] sChar = new char[1];

	private static int sReviseSize = 0;

	private static Typeface sTypeface;

	/** 太字幅の算出に使用する文字 */
	private final static char sBoldChar[] = { 0x3013, 0x0000 };

	private static int sBoldWidth = 0;
	/** 現在設定されているフォントの情報を保持するクラス */
	static private XmdfFontInfo sXmdfFontInfo = XmdfFontInfo.getInstace();
	/** 前に設定されていたフォント名を保持する  */
	static private String sPrevFontName = "";
	/** 前に設定されていたフォントサイズを保持する */
	static private int sPrevFontSize = -1;
	
	private static Rect bounds = new Rect();
	private static Rect boldBounds = new Rect();


	/**
	 * 初期化処理<br>
	 */
	public static void init() {
		sXmdfFontInfo = XmdfFontInfo.getInstace();
		sPrevFontName = "";
		sPrevFontSize = -1;
		sBoldPaint.setFakeBoldText(true);
		sBoldWidth = 0;
	}

	public static int getPropFontWidth(
		int fontSize,
		boolean boldFlg,
		String fontName,
		char text) {

		// A changed size or name, or a null name, rebuilds both paints. After init, the size of -1
		// sends the first call with any other size into this branch.
		if (sPrevFontSize != fontSize || fontName == null ||
			!fontName.equals(sPrevFontName)) {
			sXmdfFontInfo.fontLockStart(fontName, fontSize);
			sReviseSize = sXmdfFontInfo.getReviseSize(fontName, fontSize);
			sTypeface = sXmdfFontInfo.getTypeface(fontName);
			sPaint.setTypeface(sTypeface);
			sPaint.setTextSize(sReviseSize);
			sPaint.setAntiAlias(true);
			sBoldPaint.setTypeface(sTypeface);
			sBoldPaint.setTextSize(sReviseSize);
			sBoldPaint.setAntiAlias(true);
			sXmdfFontInfo.fontLockEnd();
			sPrevFontName = fontName;
			sPrevFontSize = fontSize;
			
			// 太字描画時に増える幅を求める
			sPaint.getTextBounds(sBoldChar, 0, 1, bounds);
			sBoldPaint.getTextBounds(sBoldChar, 0, 1, boldBounds);
			// This is the extra width that fake bold adds, taken from the bounds of one sample
			// character. For example, bounds 20 wide plain and 22 wide bold give 2, which is added
			// to every bold width.
			sBoldWidth =  boldBounds.right - boldBounds.left - (bounds.right - bounds.left);
		}
		
		sChar[0] = text;
		sPaint.getTextWidths(sChar, 0, 1, sWidths);
		if (sWidths[0] < 0) {
			sWidths[0] = Math.abs(sWidths[0]);
		}
		if(boldFlg) {
			sWidths[0] += sBoldWidth;
		}
		// The cast truncates toward zero, so a width of 17.6 returns 17.
		return (int)sWidths[0];
	}

	/**
	 * 使用可能なフォント名を取得する
	 * @param srcFontName フォント名
	 * @return 使用可能なフォント名
	 */
	public static String getUsableFontName(String srcFontName) {
		return sXmdfFontInfo.getUsableFontName(srcFontName);
	}

	/**
	 * フォントのピッチフラグを取得する
	 * @param fontName フォント名
	 * @return ピッチフラグ
	 */
	public static boolean getFontPitchFlag(String fontName) {
		return sXmdfFontInfo.getFontPitchFlag(fontName);
	}

}
