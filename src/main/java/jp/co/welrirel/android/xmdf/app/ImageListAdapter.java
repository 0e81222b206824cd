/*
 * Supplies one ImageView per ImageInfo bitmap for a Gallery, optionally over a background
 * resource. The layout params for items are built lazily: setItemBackground and setFixImageSize
 * discard them, and the next getView rebuilds them from the caller's params and the background's
 * padding. release recycles every bitmap and empties the list, so the adapter then reports no
 * items.
 */
package jp.co.welrirel.android.xmdf.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

import jp.co.welrirel.android.xmdf.app.XmdfUIBase.OnXmdfExceptionListener;

public class ImageListAdapter extends BaseAdapter{
	/**画像リスト*/
	private List<ImageInfo> mImageInfoList = null;
	/**表示処理する際に設定されるレイアウトパラメータ(ユーザー引数)*/
	private Gallery.LayoutParams mUserLayoutParams = null;
	/**表示処理する際に設定されるレイアウトパラメータ*/
	private Gallery.LayoutParams mLayoutParams = null;
	/**背景画像有効化フラグ*/
	private boolean mIsEnableBackground = false;
	/**背景画像の画像分のみの大きさにするフラグ*/
	private boolean mIsEnableFixImageSize = false;
	/**GalleryItemBackground*/
	private int mGalleryItemBackground;
	
    // 継承・実装（XmdfUIBaseで利用する為。ユーザーは使用しないでください。）
	private OnXmdfExceptionListener mOnXmdfExceptionListener = null;

	/**<p>このクラスの新しいインスタンスを初期化します。</p>
	 *@param imageinfolist	: 画像リスト
	 *@param layoutparam	: レイアウトパラメータ
	 *@throw NullPointerException		: 第1引数がnullの場合
	 * */
    public ImageListAdapter(List<ImageInfo> imageinfolist, Gallery.LayoutParams layoutparam, OnXmdfExceptionListener listener) throws NullPointerException{
    	if(imageinfolist == null){
    		throw new NullPointerException();
    	}
    	// The list is kept as given, not copied, so later changes by its owner show up in the
    	// count and the items.
    	this.mImageInfoList = imageinfolist;
    	this.mUserLayoutParams = layoutparam;
    	this.mOnXmdfExceptionListener = listener;
    }
    
    /**<p>このクラスの新しいインスタンスを初期化します。</p>
     *@param imageinfolist	: 画像リスト
     *@param layoutparam	: レイアウトパラメータ
     *@throw NullPointerException		: 第1引数がnullの場合
     * */
    public ImageListAdapter(List<ImageInfo> imageinfolist, Gallery.LayoutParams layoutparam){
        this(imageinfolist, layoutparam, null);
    }

	/**<p>表示処理の際に背景画像を設定します。</p>
	 *<p>この関数を呼び出すと作成済みのレイアウトパラメータが破棄されます。</p>
	 *<p>この場合は、背景画像によっては指定したいサイズで表示されない場合があります。</p>
	 *<p>背景画像と同じ大きさで表示したい場合はsetFixImageSize()でtrueを指定してください。</p>
	 *@param id	: 背景画像のID
	 *@see #setFixImageSize(boolean)
	 * */
    public void setItemBackground(int id){
    	this.mIsEnableBackground = true;
    	// Discarding the params makes the next getView recompute them with the new background.
    	this.mLayoutParams = null;
    	this.mGalleryItemBackground = id;
    }
    
    /**<p>表示処理の際に初期化時に指定した画像サイズを背景画像に基づいて調整します。</p>
     *<p>また、この関数を呼び出すと作成済みのレイアウトパラメータが破棄されます。</p>
     *<p>画像サイズ指定を実現するには、ImageListAdapterの初期化時と実際のオブジェクト表示までの間でsetItemBackground()を呼び出している必要があります。</p>
     *@param fiximagesize	: 背景画像の画像サイズのみで表示します。
     *@see #setItemBackground(int)
     * */
    public void setFixImageSize(boolean fiximagesize){
    	this.mIsEnableFixImageSize = fiximagesize;
    	this.mLayoutParams = null;
    }

	/**<p>画像リストのサイズを返します。</p>
	 * */
	@Override
	public int getCount() {
		return this.mImageInfoList.size();
	}

	/**<p>画像リストの指定位置のアイテムを返します。</p>
	 *<p>画像リストの指定位置がリストのサイズ以上の場合はnullを返します。</p>
	 * */
	@Override
	public Object getItem(int position) {
		Object obj = null;
		// Only a position at or past the list size gives null; any other position goes to the
		// list's get.
		if(position < this.mImageInfoList.size()){
			obj = this.mImageInfoList.get(position);
		}
		return obj;
	}

    /**<p>画像リストの指定位置のアイテムを返します。</p>
     *<p>画像リストの指定位置がリストのサイズ以上の場合はnullを返します。</p>
     * */
    public ImageInfo getImageInfo(int position) {
        Object obj = getItem(position);
        if(obj != null){
            if(obj instanceof ImageInfo){
                obj = (ImageInfo)obj;
            }else{
                obj = null;
            }
        }
        return (ImageInfo)obj;
    }
    /**<p>指定ファイル名の画像の位置を返します。</p>
     *<p>見つからない場合はAdapterView.INVALID_POSITION(-1)を返します。</p>
     * */
    public int getPositionFromFileName(String fileName) {
        for (int index = 0; index < this.mImageInfoList.size(); index++) {
            ImageInfo info = this.mImageInfoList.get(index);
            // Null entries and entries with no file name are skipped, and the first match wins.
            if (info != null && info.getFileName() != null && info.getFileName().equals(fileName)) {
                return index;
            }
        }
        return AdapterView.INVALID_POSITION;
    }
    /**<p>画像リストの指定位置の識別番号を返します。</p>
	 *<p>現在はIndexと同じ値を返しています。</p>
	 * */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**<p>ユーザーより、レイアウトパラメータで指定されたサイズにビットマップを表示します。</p>
	 *<p>背景画像有効化フラグがtrueの場合は背景画像を表示したレイアウトを返します。</p>
	 * */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView result = null;
		try{
			// convertView is never reused; each call creates a fresh ImageView. A negative
			// position gives null, and a position past the end gives an empty ImageView.
			if(position < 0){
				result = null;
			}else{
				if(this.mLayoutParams == null){
					createLayoutParams(parent.getContext());
				}
				result = new ImageView(parent.getContext());
				if(position < this.mImageInfoList.size()){
					result.setImageBitmap(this.mImageInfoList.get(position).getBitmap());
					if(this.mIsEnableBackground == true){
						result.setBackgroundResource(this.mGalleryItemBackground);
					}
					if(this.mLayoutParams != null){
						result.setLayoutParams(this.mLayoutParams);
					}
				}
			}
		}catch(Exception e){
			// Exceptions go to the listener instead of the caller, and no view is returned.
			XmdfUIBase.onXmdfException(e, this.mOnXmdfExceptionListener);
			result = null;
		}
		return result;
	}
    
	/**<p>リソースを解放します。</p>
	 * */
	public void release(){
	    int count = this.mImageInfoList.size();
	    for(int index = 0; index < count; index++){
	        // Each bitmap is recycled and its slot nulled before the list is cleared, so the
	        // adapter must not show these items again.
	        this.mImageInfoList.get(index).getBitmap().recycle();
	        this.mImageInfoList.set(index, null);
	    }
		this.mImageInfoList.clear();
		this.mUserLayoutParams = null;
		this.mLayoutParams = null;
	}
    
	/**<p>背景画像に対応したレイアウトパラメータを作成します。</p>
	 * */
	private void createLayoutParams(Context context){
		int width = 0;
		int height = 0;
		Drawable drawable = null;
		Rect rect = null;
		View view = null;
		
		// Falls back to the caller's params, which may be null; then getView sets no layout
		// params.
		this.mLayoutParams = this.mUserLayoutParams;
		if((this.mIsEnableFixImageSize == true) && (context != null) && (this.mIsEnableBackground == true) && (this.mUserLayoutParams != null)){
			view = new View(context);
			view.setBackgroundResource(this.mGalleryItemBackground);
			drawable = view.getBackground();
			if(drawable != null){
				rect = new Rect();
				width = this.mUserLayoutParams.width;
				height = this.mUserLayoutParams.height;
				drawable.getPadding(rect);
				// Explicit sizes grow by the background's padding so that the image itself keeps
				// the requested size. For example, width 100 with left and right padding of 5
				// becomes 110. FILL_PARENT and WRAP_CONTENT are kept as they are.
				if((width != Gallery.LayoutParams.FILL_PARENT) && (width != Gallery.LayoutParams.WRAP_CONTENT)){
					width += rect.left + rect.right;
				}
				if((height != Gallery.LayoutParams.FILL_PARENT) && (height != Gallery.LayoutParams.WRAP_CONTENT)){
					height += rect.top + rect.bottom;
				}
				this.mLayoutParams = new Gallery.LayoutParams(width, height);
			}
		}
	}
	
	/**
	 *<p>画像表示に必要な情報です。</p>
	 *<p>GalleryのViewに貼り付けるビットマップを保持します。</p>
	 * */
	public static class ImageInfo{
	    /**画像*/
		private Bitmap mBitmap = null;
		/**項目名*/
		private String mItemName;
		/**ファイル名*/
		private String mFileName;
		/**種別*/
		private int mKind;
		
		/**<p>このクラスの新しいインスタンスを初期化します。</p>
		 * @param bitmap : 画像
		 * @param itemName : 項目名
         * @param fileName : ファイル名
         * @param kind : 種別
		 * @throw NullPointerException		: 第1引数がnullの場合
		 * */
		public ImageInfo(Bitmap bitmap, String itemName, String fileName, int kind){
			// A bitmap is required because getView and release use it without checking for null.
			if(bitmap == null){
				throw new NullPointerException();
			}
			this.mBitmap = bitmap;
			this.mItemName = itemName;
			this.mFileName = fileName;
			this.mKind = kind;
		}
		
		public int getKind(){
		    return this.mKind;
		}
		
		public String getFileName(){
		    return this.mFileName;
		}
		
		public String getItemName(){
            return this.mItemName;
        }
		
		/**画像を返す*/
		public Bitmap getBitmap(){
			return this.mBitmap;
		}
		
	}
    
}
