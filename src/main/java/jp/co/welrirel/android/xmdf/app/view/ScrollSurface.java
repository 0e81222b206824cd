package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * ScrollLayoutの前面サーフェス.<br>
 * Shows the last bitmap handed to draw(Bitmap) and reports size changes to one listener.
 */
public class ScrollSurface extends SurfaceView
{
	/** サイズ変更リスナ */
	public interface OnSizeChangedListener {
		public void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
	}

	/** 最後に描画したビットマップ */
	private Bitmap mBitmap = null;

	private OnSizeChangedListener mOnSizeChangedListener = null;

	public ScrollSurface(Context context) {
		super(context);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mOnSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnSizeChangedListener != null) {
			mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}

	/**
	 * ビットマップをサーフェスに描画します.<br>
	 * The bitmap is kept for getBitmap; it is drawn only while the surface exists.
	 */
	public void draw(Bitmap bitmap) {
		mBitmap = bitmap;
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		SurfaceHolder holder = getHolder();
		if (holder.getSurface() == null || !holder.getSurface().isValid()) {
			return;
		}
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * 最後に描画したビットマップを取得します.<br>
	 */
	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * すべてのデータを廃棄します.<br>
	 */
	public void releaseAll() {
		mBitmap = null;
	}
}
