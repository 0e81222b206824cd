/*
 * Shows one image file full screen in a dialog without a title bar, decoding it into a Bitmap when
 * the dialog is created and closing when the user touches outside it.
 */
package com.selletor.ebook.reader.browsefile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGDialogManager;

class ImageDisplayDlg extends Dialog {

	String mfilePath;
	Bitmap mbitOrg;
	/** ImageView オブジェクト */
	ImageView mImageView;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param filePath ファイルパス
	 */
	public ImageDisplayDlg(Context context, String filePath) {
		super(context);
		mfilePath = filePath;
        MGDialogManager.registDialog(this, context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/** title削除*/
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView, which is why these calls come
		// first.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		/** レイアウトをxmlで指定 */
		setContentView(R.layout.folder_activity_display_image);
		/** 全画面表示する場合*/
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		/** xmlで生成した画像ビューを取得 */
		mImageView = (ImageView)findViewById( R.id.iv_folder_activity_display_image );
		/** Bitmapをファイルから生成する */
		mbitOrg = BitmapFactory.decodeFile(mfilePath);
		mImageView.setImageBitmap(mbitOrg);

		setCanceledOnTouchOutside(true);
	}
}
