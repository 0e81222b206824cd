/*
 * Static helpers for the reader. One group builds the database key for resume pages, using the
 * content ID with a "_lookinside" suffix for preview reading. Another sends the app's two
 * broadcast actions and mutes or unmutes the music stream from the sound preference. Others
 * classify the open book from the BookInfo stored in Config and turn tap coordinates into
 * page-turn directions, using the tap-area preference and the display size. The last group
 * truncates dates and bookmark times to whole seconds for syncing.
 */
package com.selletor.ebook.reader.viewer.common;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.WindowManager;

import com.talbeza.android.ibunko.BookEPUBIBunko;
import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;

import java.util.Date;

/**
 * ビュアー関連ユーティリティクラス。
 * 
 * 
 */
public class ViewerUtil {

	/**
	 * 立ち読み用接尾辞。 [コンテンツID]_lookinside
	 */
	public static final String LOOKINSIDE_SUFFIX = "_lookinside";

	/**
	 * 他アプリによる音声変化のブロードキャスト。
	 */
	public static final String ACTION_ONCHANGE_OTHER_APP = "com.selletor.ebook.reader.ViewerUtil.ACTION_ONCHANGE_OTHER_APP";

	/**
	 * レンダリングの復帰のブロードキャスト。
	 */
	public static final String ACTION_RESTART_RENDERING = "com.selletor.ebook.reader.ViewerUtil.ACTION_RESTART_RENDERING";

	/**
	 * インスタンス化不可。
	 */
	private ViewerUtil() {
	}

	/**
	 * 保存ページを取得する。
	 * 
	 * @param dbmgr
	 *            DBマネージャ
	 * @param isLookInside
	 *            中身みによる呼び出しか。
	 * @param contentId
	 *            コンテンツID
	 * @return 保存ページ。
	 */
	public static int getResumePage(MGDatabaseManager dbmgr, boolean isLookInside, String contentId) {
		String saveId = getSaveId(isLookInside, contentId);
		return dbmgr.getResumePage(saveId);
	}

	/**
	 * 保存ページを付加情報つきで取得する。
	 */
	public static MGDatabaseManager.ResumePageData getResumePageWithEx(MGDatabaseManager dbmgr, boolean isLookInside,
			String contentId) {
		String saveId = getSaveId(isLookInside, contentId);
		return dbmgr.getResumePageWithEx(saveId);
	}

	public static void setResumePageWithEx(MGDatabaseManager dbmgr, boolean isLookInside, String contentId,
			MGDatabaseManager.ResumePageData resumePageData) {
		// Null data writes nothing.
		if (resumePageData != null) {
			String saveId = getSaveId(isLookInside, contentId);
			dbmgr.setResumePageSafe(saveId, resumePageData);
		}
	}

	/**
	 * Preview and full reading keep separate resume entries: "abc" becomes "abc_lookinside". By
	 * Java string concatenation a null contentId gives "null_lookinside" in preview mode and stays
	 * null otherwise.
	 */
	private static String getSaveId(boolean isLookInside, String contentId) {
		String saveId = contentId;
		if (isLookInside)
			saveId += LOOKINSIDE_SUFFIX;
		return saveId;
	}

	/*
	 * 他アプリに音声が変化した事を通知する。
	 */
	public static final void sendChangeOtherApp(Context context) {
		// The intent carries only an action, so it reaches whatever receivers are registered for
		// that action.
		Intent intent = new Intent();
		intent.setAction(ViewerUtil.ACTION_ONCHANGE_OTHER_APP);
		context.sendBroadcast(intent);
	}

	/*
	 * レンダリングの復帰を通知する。
	 */
	public static final void sendRestartRendering(Context context) {
		Intent intent = new Intent();
		intent.setAction(ViewerUtil.ACTION_RESTART_RENDERING);
		context.sendBroadcast(intent);
	}

	/**
	 * 音スイッチがONかOFFかを取得する。
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 音が出るか否か
	 */
	public static final boolean isPlaySound(Context context) {

		boolean ret = true;

		// The stored value is unboxed as an Integer: 0 means sound off and any other number means
		// on. A null value or a value of another type throws.
		Object soundSwitch = PublisPreferenceManager.getInstance().getPreferenceValue(R.string.setting_key_sound);

		int playSound = (Integer) soundSwitch;

		if (playSound == 0) {
			ret = false;
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * 音スイッチの設定に従ってミュートの状態を選択する。
	 * 
	 * 
	 * @param context コンテキスト
	 */
	public static final void setMusicMute(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// A sound switch of 0 mutes the music stream, and any other value unmutes it.
		if (!ViewerUtil.isPlaySound(context)) {
			setMusicMute(context, true);
		} else {
			setMusicMute(context, false);
		}
	}

	/**
	 * ミュートの状態を設定する。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param isMute
	 *            ミュートの状態
	 */
	public static final void setMusicMute(Context context, boolean isMute) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamMute(AudioManager.STREAM_MUSIC, isMute);
	}

	/**
	 * ページめくりのアクションエリアを取得する。
	 * 
	 * @param context
	 *            アクティビティコンテキスト
	 * @return タップのアクションエリア
	 */
	public static final int getTapPageMoveArea(Context context) {

		int prefkey;

		// On the settings screen the choice of key follows which viewer is being set up.
		// Everywhere else it follows the open book's file mode through isNovel. Novel and comic
		// keep separate keys.
		if (context instanceof SettingViewerActivity) {

			if (((SettingViewerActivity) context).isNovelViewerSetting()) {
				prefkey = R.string.setting_key_novel_tap_page_move_area;
			} else {
				prefkey = R.string.setting_key_comic_tap_page_move_area;
			}
		} else {
			if (isNovel()) {
				prefkey = R.string.setting_key_novel_tap_page_move_area;
			} else {
				prefkey = R.string.setting_key_comic_tap_page_move_area;
			}
		}

		Object val = PublisPreferenceManager.getInstance().getPreferenceValue(prefkey);
		// Parsing through toString accepts either an Integer or a numeric String; any other text
		// throws NumberFormatException.
		return Integer.parseInt(val.toString());
	}

	/**
	 * 現在のコンテンツが小説かどうかを判定する。
	 * 
	 * @return 小説でtrue
	 */
	public static final boolean isNovel() {

		// The open book is read from the global Config under "BookInfo"; if none is stored, the
		// book counts as not a novel.
		BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);

		if (bookInfo != null) {
			// These five modes count as novels; every other mode, including fixed-layout EPUB and
			// PDF, uses the comic settings.
			switch (bookInfo.getFileMode()) {
			case FILEMODE_EPUB:
			case FILEMODE_AOZORA:
			case FILEMODE_XMDF:
			case FILEMODE_MOJIMONO:
			case FILEMODE_EPUB_EACH_ENC:
				return true;
			}
		}

		return false;
	}

	/**
	 * タップエリアを高さを抜いて計算する。
	 * 
	 * @param context
	 *            コンテキスト
	 * @return タップエリアの高さを除いたエリア
	 */
	public static final int computeTapPageMoveAreaIgnoreHeight(Context context) {
		int top = PublisPreferenceManager.getInstance().computeTapAreaTop();
		int defaultValue = PublisPreferenceManager.getInstance().computeDefaultValueOfTapArea();
		int areaValue = getTapPageMoveArea(context);
		// Example: top 100, default 200 and area 140 give 100 + 60 × 0.666 = 139.96, which the
		// cast truncates to 139. An area larger than the default pulls the line above top: area
		// 260 gives 100 − 39.96 = 60.04, so 60.
		int ignoreArea = (int) (top + (defaultValue - areaValue) * 0.666f);
		return ignoreArea;
	}

	/**
	 * タップエリアの高さを計算を行う。
	 * 
	 * @param context
	 *            コンテキスト
	 * @return タップエリアの高さ
	 */
	public static final int computeTapPageMoveAreaHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int height = wm.getDefaultDisplay().getHeight();
		int ignoreArea = computeTapPageMoveAreaIgnoreHeight(context);
		// Example: a display 1920 high with an ignore line at 139 gives a tap area 1781 high.
		return height - ignoreArea;
	}

	/**
	 * ページめくりをする方向を計算する。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param x
	 *            タップ位置X座標
	 * @param y
	 *            タップ位置Y座標
	 * @return ページめくりの方向
	 */
	public static final TapPageMoveDirection computeTapPageMoveDirection(Context context, float x, float y) {
		int area = getTapPageMoveArea(context);
		int ignoreTop = computeTapPageMoveAreaIgnoreHeight(context);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();

		// Taps above the ignore line never turn a page.
		if (y < ignoreTop) {
			return TapPageMoveDirection.NONE;
		}

		// The area value is the width of each side strip. With a width of 1080 and an area of 140,
		// x < 140 is LEFT, x > 940 is RIGHT, and 140 to 940 inclusive is NONE.
		if (x < area) {
			return TapPageMoveDirection.LEFT;
		} else if (x > width - area) {
			return TapPageMoveDirection.RIGHT;
		}

		return TapPageMoveDirection.NONE;
	}

	/**
	 * ページめくりをする方向を計算する。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param x
	 *            タップ位置X座標
	 * @param y
	 *            タップ位置Y座標
	 * @return ページめくりの方向
	 */
	public static final VerticalTapPageMoveDirection computeVerticalTapPageMoveDirection(Context context, float x,
			float y) {
		int area = getTapPageMoveArea(context);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int height = wm.getDefaultDisplay().getHeight();

		// The same area value forms strips at the top and bottom of the full display height, with
		// no ignore line. With a height of 1920 and an area of 140, y < 140 is UP and y > 1780 is
		// DOWN.
		if (y < area) {
			return VerticalTapPageMoveDirection.UP;
		} else if (y > height - area) {
			return VerticalTapPageMoveDirection.DOWN;
		}

		return VerticalTapPageMoveDirection.NONE;
	}

	/**
	 * 固定レイアウトのEPUB（OMFを含む）かどうかを判定する。
	 */
	public static final boolean isEPUBFixedLayout() {
		BookInfo info = (BookInfo) Config.getInstance().iget("BookInfo", null);

		// Both fixed-layout EPUB and OMF count; no stored BookInfo gives false.
		return (null != info && info.getFileMode() == BookInfo.FileMode.FILEMODE_EPUB_FIXEDLAYOUT)
				|| (null != info && info.getFileMode() == BookInfo.FileMode.FILEMODE_EPUB_OMF);
	}

	/**
	 * PDFコンテンツかどうかを判定する。
	 */
	public static final boolean isPDFContents() {

		BookInfo info = (BookInfo) Config.getInstance().iget("BookInfo", null);

		return info != null && info.getFileMode() == BookInfo.FileMode.FILEMODE_PDF;
	}

	/**
	 * EPUBコンテンツ種別を取得する。
	 */
	public static final BookEPUBIBunko.ContentType getEPUBContentType() {
		Config config = Config.getInstance();
		// When no type is stored, -1 is what gets passed to fromOrdinal.
		int ctype = config.GInt("epubcontenttype", -1);
		return BookEPUBIBunko.ContentType.fromOrdinal(ctype);
	}

	/**
	 * コンテンツの目次メニューの種別を取得する。
	 */
	public static final ReaderMenuType getReaderMenuType() {
		// Fixed-layout EPUB is checked before PDF, and any other book falls back to INDEX.
		ReaderMenuType type = ReaderMenuType.INDEX;

		if (isEPUBFixedLayout()) {
			type = ReaderMenuType.CONTENTS;
		} else if (isPDFContents()) {
			type = ReaderMenuType.THUMBNAIL;
		}

		return type;
	}

	/**
	 * 同期用に日時を秒単位に切り捨てる。
	 * 
	 * @param date
	 *            日時
	 */
	public static final void normalizeDateForSync(Date date) {
		long longDate = date.getTime();
		// Integer division drops the milliseconds: 1234567 becomes 1234000. Division truncates
		// toward zero, so -1500 becomes -1000.
		longDate = normalizeDateForSync(longDate);
		// The given Date is changed in place, so the caller's object holds the truncated time.
		date.setTime(longDate);
	}

	/**
	 * 同期用に日時を秒単位に切り捨てる。
	 * 
	 * @param date
	 *            日時(ミリ秒)
	 * @return 正規化された日時
	 */
	private static final long normalizeDateForSync(long date) {
		// ミリ秒以下の桁を0にする
		return date / 1000 * 1000;
	}

	/**
	 * ブックマークからの日時正規化
	 * 
	 * @param bookmarkListItem
	 *            正規化対象
	 */
	public static final void normalizeBookmarkForSync(BookMarkListItem bookmarkListItem) {
		// The bookmark's millisecond date is truncated to whole seconds in the same way and
		// written back into the item.
		long normalizeDate = normalizeDateForSync(bookmarkListItem.getDate());
		bookmarkListItem.setDate(normalizeDate);
	}

	public enum VerticalTapPageMoveDirection {
		NONE, UP, DOWN
	}

	public enum TapPageMoveDirection {
		NONE, LEFT, RIGHT
	}

	/**
	 * コンテンツごとの目次メニューの種別。
	 */
	public enum ReaderMenuType {

		/**
		 * 目次
		 */
		INDEX,

		/**
		 * 固定レイアウトEPUBの目次
		 */
		CONTENTS,

		/**
		 * サムネイル
		 */
		THUMBNAIL
	}

	/**
	 * デフォルトの輝度を取得する。
	 */
	public static final int getDefaultBrightness() {
		return 50;
	}
}
