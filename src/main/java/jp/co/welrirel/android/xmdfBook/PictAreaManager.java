/*
 * Toggles the window's fullscreen flag to hide or show the status bar over the picture-book view.
 * It also hands out listeners that trigger the toggle on a double tap or on Alt+Space.
 * mIsTranslucentPictArea remembers the last state set, so changePictAreaTranslucent can flip it.
 */
package jp.co.welrirel.android.xmdfBook;

import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 絵本(コミック)表示対応モジュール
 */
public class PictAreaManager {
	/** Windowのインスタンス */
	private Window mWindow;

	/**
	 * コンストラクタ
	 * @param aWindow Window
	 */
	public PictAreaManager(Window aWindow) {
		mWindow = aWindow;
	}

	/**
	 * 絵本(コミックス)の表示エリアにステータスバーを表示しない
	 */
	private boolean mIsTranslucentPictArea = false;

	/**
	 * 絵本(コミック)の画像表示エリアのステータスバーの有無を変更する
	 * 
	 * @param aIsTranslucent
	 *            true - ステータスバーを表示しない<br>
	 *            false - ステータスバーを表示する
	 */
	public void setPictAreaTranslucent(boolean aIsTranslucent) {
		// With no window nothing changes, including the remembered state, so every toggle keeps
		// requesting the same value.
		if (mWindow != null) {
			mIsTranslucentPictArea = aIsTranslucent;
			if (aIsTranslucent) {
				mWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				mWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	/**
	 * 絵本(コミック)の画像表示エリアのステータスバーの有無を切り替える
	 */
	public void changePictAreaTranslucent() {
		setPictAreaTranslucent(!mIsTranslucentPictArea);
	}

	/**
	 * 画面のタッチイベントを処理するSimpleOnGestureListenerを生成する
	 * 
	 * @return SimpleOnGestureListener
	 */
	public GestureDetector.SimpleOnGestureListener getPictAreaManageSimpleOnGestureListener() {
		return new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				changePictAreaTranslucent();
				return true;
			}
		};
	}

	/**
	 * 画面のキーイベントを処理するOnKeyListenerを生成する
	 * 
	 * @return OnKeyListener
	 */
	public View.OnKeyListener getPictAreaManageOnKeyListener() {
		return new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {

				// ALTキー＋SPACE でステータスバーの有無を切り替える
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& event.isAltPressed()
						&& keyCode == KeyEvent.KEYCODE_SPACE) {
					changePictAreaTranslucent();
					// Only Alt+Space key-downs are consumed. Other keys and key-ups return false
					// and pass on to other handlers.
					return true;
				}
				return false;
			}
		};
	}

}
