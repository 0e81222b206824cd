/*
 * Handles two-finger gestures for the viewer and passes anything it does not claim to the base
 * single-touch handler, which sends mouse events. In view mode 0, a second finger asks the GL view
 * to switch to mode 1 and hides the menu. In mode 1, a pinch turns the change in finger distance
 * into a scaling value, held between the wide pane's minimum scale and four times that minimum,
 * and sends it to the GL view. touchPointNum and moveLock are shared across events: once a gesture
 * is claimed, every later event up to ACTION_UP stays claimed, so the base class never turns it
 * into a drag.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import com.selletor.ebook.reader.common.MGNativeManager;

/**
 * マルチタッチの際の処理を受け持つハンドラ
 * 
 */
public class MGNativeMultiTouchHandler extends MGNativeTouchHandler
{
	/**
	 * Scale progress per pixel of finger-distance change: 80 when the native display mode is 0, 72
	 * otherwise.
	 */
	private static final int SCALE_RATE = 80;
	private static final int SCALE_RATE_LANDSCAPE = 72;
	/**
	 * Pointer count kept from action codes; reset to 1 on ACTION_DOWN and to 0 on ACTION_UP.
	 */
	private int touchPointNum 		= 0;
	/**
	 * Finger distance when the pinch started; 0 means no pinch is active.
	 */
	private int multiTapStartLength = 0;
	private int multiTapLastLength 	= 0;
	private int multiTapStartProgress = 0;
	private int multiTapLastProgress = 0;
	/**
	 * Minimum wide-pane scale captured when the pinch starts; the progress values are relative to
	 * it.
	 */
	private int offsetProgress = 0;
	private int nowProgress = 0;
	/**
	 * Set once a gesture is claimed and cleared on ACTION_UP; while set, events are claimed
	 * instead of reaching the base handler.
	 */
	private boolean moveLock = false;

	/**
	 * Pixel change in finger distance needed before a new scale is sent.
	 */
	private static final int SCALE_CHANGE_THRESHOLD = 10;

	public MGNativeMultiTouchHandler(Context context) {
		super(context);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.selletor.ebook.reader.viewer.magazine.MGNativeTouchHandler#onTouchEvent
	 * (android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean ret = true;
		boolean result = false;

		// View modes other than 0 and 1 leave result false, so those events go straight to the
		// base handler.
		int vmode = act.mGLView.getViewMode();
		if (vmode == 0) {
			// シングルモード
			result = onTouchEventForSimpleMode(event);
		} else if (1 == vmode) {
			// ワイドモード
			result = onTouchEventForWideMode(event);
		}

		// Unclaimed events get the base handler's result, so they are still sent as mouse events.
		if (!result) {
			ret = super.onTouchEvent(event);
		}

		return ret;
	}

	private boolean onTouchEventForSimpleMode(MotionEvent event) {
		boolean result = false;

		// While a native motion is running, each event is consumed without updating the pointer
		// count.
		if (MGNativeManager.nativeIsDoMotionX()) {
			// アニメーション中は操作無効
			return true;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 初期化
				touchPointNum = 1;
				multiTapStartLength = 0;
				moveLock = false;
				break;
			case MotionEvent.ACTION_UP:
				touchPointNum = 0;
				if (moveLock){
					result = true;
					moveLock = false;
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_2_DOWN:
				touchPointNum++;
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_POINTER_2_UP:
				touchPointNum--;
				break;
			default:
				break;
		}

		// The second finger requests wide mode and hides the menu; moveLock keeps the rest of the
		// gesture away from the base handler.
		if (touchPointNum == 2) {
			moveLock = true;
			// ワイドモードへ切り替え
			act.mGLView.mHandler.requestChangeViewMode(1);
			act.vwmgr.requestHideMenu();
		}

		if (moveLock){
			result = true;
		}

		return result;
	}

	private boolean onTouchEventForWideMode(MotionEvent event) {
		boolean result = false;
		double lenX;
		double lenY;
		double len;

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// 初期化
				touchPointNum = 1;
				multiTapStartLength = 0;
				moveLock = false;
				break;

			case MotionEvent.ACTION_MOVE:
				// マルチタップの移動
				if ((2 == touchPointNum) && (multiTapStartLength != 0))
				{
					double len_x = (double) (Math.abs(event.getX(0) - event.getX(1)));
					double len_y = (double) (Math.abs(event.getY(0) - event.getY(1)));
					int nowLength = (int) Math.sqrt((len_x * len_x) + (len_y * len_y));
					// 微小なピンチ動作を無視するための閾値判定
					if (SCALE_CHANGE_THRESHOLD < Math.abs(nowLength - multiTapLastLength)) {
						int scalerate;
						int displayMode = act.mGLView.nativeGetDisplayMode();
						if(displayMode == 0){
							scalerate = SCALE_RATE;
						}else{
							scalerate = SCALE_RATE_LANDSCAPE;
						}
						// Example: min scale 1000 and scale 1500 give offset 1000 and progress
						// 500; a 20 px spread at rate 80 gives 500 + 1600 = 2100, under the cap of
						// 1000×4 − 1000 = 3000, and 3100 is sent.
						nowProgress = multiTapLastProgress + (nowLength - multiTapLastLength) * scalerate;
						if(nowProgress < 0){
							nowProgress = 0;
						}else if(nowProgress > act.ntvmgr.getWidePaneMinScale() * 4 - offsetProgress){
							nowProgress = act.ntvmgr.getWidePaneMinScale() * 4 - offsetProgress;
						}

						// Code 24 is used for updates during the pinch; code 25 is sent when the
						// pinch ends.
						act.mGLView.mHandler.requestSetWidePaneScaling(24, nowProgress + offsetProgress);
						multiTapLastLength = nowLength;
						multiTapLastProgress = nowProgress;
					}
					result = true;
				}
				else if (moveLock) {
					result = true;
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_2_DOWN:
				touchPointNum++;
				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_POINTER_2_UP:
				touchPointNum--;
				break;

			case MotionEvent.ACTION_UP:
				touchPointNum = 0;
				if (moveLock) {
					result = true;
					moveLock = false;
				}
				break;
		}

		// マルチタッチ
		if ((2 == touchPointNum) && (multiTapStartLength == 0))
		{
			lenX = Math.abs(event.getX(0) - event.getX(1));
			lenY = Math.abs(event.getY(0) - event.getY(1));
			len = Math.sqrt((lenX * lenX) + (lenY * lenY));

			multiTapStartLength = (int) len;
			multiTapLastLength = multiTapStartLength;
			offsetProgress = act.ntvmgr.getWidePaneMinScale();
			multiTapStartProgress = act.ntvmgr.getWidePaneScale() - offsetProgress;
			multiTapLastProgress = multiTapStartProgress;
			nowProgress = multiTapStartProgress;

			act.vwmgr.requestHideMenu();
			result = true;
			moveLock = true;
		}
		// マルチタッチ終了
		else if ((1 == touchPointNum) && (multiTapStartLength != 0)) {
			multiTapStartLength = 0;

			if(nowProgress == 0){
				act.mGLView.mHandler.requestMouseClick(
						act.getDisplayWidth()/2,act.getDisplayHeight()/2,
						2);
			}else{
				act.mGLView.mHandler.requestSetWidePaneScaling(25, nowProgress + offsetProgress);
			}
		}
		// マルチタッチ不整合
		else if (touchPointNum < 0) {
			Log.v("PUBLIS", "### Error : MultiTapPoint < 0");
			result = true;
			touchPointNum = 0;
		}
		// マルチタッチ不整合
		else if (2 < touchPointNum) {
			Log.v("PUBLIS", "### Error : 2 < MultiTapPoint");
			result = true;
			touchPointNum = 2;
		}
		return result;
	}
}
