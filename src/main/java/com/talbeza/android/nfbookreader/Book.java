package com.talbeza.android.nfbookreader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.talbeza.android.nfbookreader.rendering.PaginatedContent;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;

/**
 * ブックファイルを表すクラス。
 * ブック形式（PDF/Epub/HTML書籍など）に依存しない共通の処理を実装するとともに、
 * ブック形式に依存する処理は抽象メソッドとしてサブクラスに実装を委ねる。
 */
public abstract class Book implements Closeable {

    /** ブックのタイトル */
    protected String mTitle;
    /** ブックの著者 */
    protected String mAuthor;
    /** ブックの発行日 */
    protected String mDate;

	// 抽象メソッド
	/**
     * ブックファイルを読み込む。
     *
     * @return 読み込みに成功すればtrue、でなければfalseを返す。
     */
	public abstract boolean load();
	/**
     * 引数で指定したサイズのアイコン画像（Bitmapオブジェクト）を作成して返す。
     *
     * @param size 生成するアイコンのサイズ
     * @return アイコン画像
     */
	public abstract Bitmap getIcon(int size) throws IOException;
    /**
     * シートサイズを変更する。
     *
     * @param sheetWidth  シートの幅
     * @param sheetHeight シートの高さ
     * @return 変更結果
     */
	public abstract boolean setSheetSize(int sheetWidth, int sheetHeight);
	/**
     * コンテンツを分割する。
     * 
     * @param checker ページ分割処理に渡すTaskBroker
     * @return 分割されたコンテンツ
     */
	public abstract PaginatedContent paginate(TaskBroker<Serializable, ?> checker);

	// ライフサイクルに応じた処理。サブクラスで必要に応じてオーバーライドする
	public void finish(){}
	/**
	 * Lifecycle hooks are empty by default, so a subclass that does not override one simply
	 * ignores that event.
	 */
	public void onPause() {}
	public void onResume() {}
	public void onStop(){}
	public void onStart(){}

	/**
	 * These setters are empty here, so a Book subclass that does not override them silently drops
	 * the value.
	 */
	public void setContentsPreviewID(String contentsPreviewID) {};
    public void setLoadingImage(Drawable loadingImage) {};
	public void setLoadingImageBackgroundColor(int color) {};

	/**
     * このBookのタイトルを返す。
     *
     * @return このBookのタイトル
     */
	public String getTitle() {
		// These getters return null unless a subclass assigns the field, for example while
		// loading.
		return mTitle;
	}
    /**
     * このBookの著者を返す。
     *
     * @return このBookの著者
     */
	public String getAuthor() {
		return mAuthor;
	}
	/**
     * このBookの日付を返す。
     * @return このBookの日付
     */
    public String getDateString() {
        return mDate;
    }


}
