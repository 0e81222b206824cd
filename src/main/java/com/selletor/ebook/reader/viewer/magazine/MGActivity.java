package com.selletor.ebook.reader.viewer.magazine;

/** アクティビティインターフェース */
interface MGActivity {
	/** Viewのサイズが更新されたことを通知する */
	//入力	なし
	//返り値：なし
	public abstract void onResize();
}
