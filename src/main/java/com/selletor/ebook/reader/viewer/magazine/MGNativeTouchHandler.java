/*
 * Sends single-finger touches to the GL view's handler as mouse down, move and up at the touch
 * coordinates. A move is sent only when X or Y has changed by more than 5 pixels since the last
 * point sent. The context passed in must be an MGViewerActivity.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.content.Context;
import android.view.MotionEvent;

/**
 * タッチイベントを処理するハンドラ
 *
 */
public class MGNativeTouchHandler
{
	/**
	 * Pixels of movement along either axis needed before a move is sent.
	 */
	private final int MOVE_THRESOLD = 5;
	private float lastX, lastY;

	protected MGViewerActivity act;
	public MGNativeTouchHandler(Context context)
	{
		act = (MGViewerActivity)context;
	}

	/**
	 * スクロール処理
	 * @param e タッチイベント
	 * @return 常にfalse
	 */
	public boolean onTouchEvent(MotionEvent e)
	{

		switch(e.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				act.mGLView.mHandler.requestMouseDown((int)e.getX(), (int)e.getY());
				lastX =  e.getX();
				lastY =  e.getY();
				break;
			case MotionEvent.ACTION_UP:
				act.mGLView.mHandler.requestMouseUp((int)e.getX(), (int)e.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// lastX and lastY change only when a move is sent, so slow drags add up until they
				// pass the threshold.
				if(MOVE_THRESOLD < Math.abs(lastX - e.getX())
					|| MOVE_THRESOLD < Math.abs(lastY - e.getY()))
				{
					act.mGLView.mHandler.requestMouseMove((int)e.getX(), (int)e.getY());
					lastX =  e.getX();
					lastY =  e.getY();
				}
				break;
		}

		// Always false, so the multi-touch subclass reports any event it did not claim as
		// unhandled.
		return false;
	}
}
