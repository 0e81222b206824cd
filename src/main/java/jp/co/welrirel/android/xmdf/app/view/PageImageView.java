/*
 * ImageView that keeps its own reference to the last bitmap passed to setImageBitmap, so
 * releaseAll can detach the bitmap from the view and then recycle it. getBitmap hides a recycled
 * bitmap by returning null. The dummy flag only goes from false to true and is read back by
 * callers.
 */
package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * ページ画像を表示するView.
 *
 */
public class PageImageView extends ImageView
{
	/** ビットマップ */
	private Bitmap mBitmap = null;

	/** ダミーフラグ */
	private boolean mDummy = false;

	/**
	 * コンストラクタです.<br>
	 * @param context コンテキスト
	 */
	public PageImageView(Context context) {
		super(context);
	}

	/**
	 * ダミーフラグをONにします.<br>
	 */
	public void setDummyFlag()
	{
		mDummy = true;
	}

	/**
	 * ダミーフラグを取得します.<br>
	 * @return ダミー
	 */
	public boolean getDummyFlag()
	{
		return mDummy;
	}

	/**
	 * ビットマップを表示し、廃棄用に保持します.<br>
	 * @param bm ビットマップ
	 */
	@Override
	public void setImageBitmap(Bitmap bm)
	{
		// releaseAll clears the image through super, bypassing this override, so this reference
		// survives until the recycle below.
		mBitmap = bm;
		super.setImageBitmap(bm);
	}

	/**
	 * すべてのデータを廃棄します.<br>
	 */
	public void releaseAll()
	{
		// Bitmapをnullにセット.
		super.setImageBitmap(null);

		// Drawableをnullにセット.
		setImageDrawable(null);

		// ビットマップが存在すれば廃棄.
		if (mBitmap != null && !mBitmap.isRecycled())
		{
			// Recycling happens after both image slots are cleared, so the view no longer draws
			// the freed bitmap; a bitmap already recycled elsewhere is left referenced.
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**
	 * ビットマップを取得します.<br>
	 * @return ビットマップ
	 */
	public Bitmap getBitmap(){
		// Bitmapが存在していて且つ廃棄済みでなければ
		if (null != mBitmap) {
			boolean recycled = mBitmap.isRecycled();
			if (!recycled)
			{
				return mBitmap;
			}
		}
		return null;
	}

}
