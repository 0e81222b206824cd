/*
 * Turns search-result strings into list rows for an Android list, drawing each embedded gaiji as a
 * bitmap fetched from the SearchListView and the rest as text. In each result string, a GAIZI_CODE
 * marker means the next char is a gaiji code rather than text. getView builds one GaijiView per
 * position and caches it, and reloadDetail or loadDetailAll later fill in the parts a simple build
 * left out. Results, flow ids, block numbers and cached views are kept either in arrays plus a
 * position map, or in parallel lists once deletable mode is on. setIsItemDeletableMode moves the
 * data between the two forms, and every accessor picks its store by that flag.
 */
package jp.co.welrirel.android.xmdf.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.SearchListView;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase.OnXmdfExceptionListener;

/**
 *<p>GaijiListAdapterはコンテンツ再生中の検索結果の出力を表します。</p>
 *<p>ListAdapterを実装しています。</p>
 *  */
public class GaijiListAdapter extends BaseAdapter implements Filterable {
	/**
	 * Backing store for results while deletable mode is off; the constructor replaces null with an
	 * empty array, so it is never null.
	 */
	private String[]            mResultStringArray  = null;
	/**
	 * Backing store for results in deletable mode, kept index-aligned with mFlowIdList,
	 * mBlockIdList and mViewList so that delete removes the same index from each.
	 */
	private ArrayList<String>   mResultStringList   = new ArrayList<String>();
	private Context             mContext            = null;
    private float               mCharSize           = -1F;
    private String              mContentsName       = null;
    private long[]              mFlowIdArray        = null;
    private ArrayList<Long>     mFlowIdList         = new ArrayList<Long>();
    private int[]               mBlockIdArray       = null;
    private ArrayList<Integer>  mBlockIdList        = new ArrayList<Integer>();
    /**
     * Cache of built rows keyed by position, used only while deletable mode is off.
     */
    private HashMap<Integer, GaijiView> mViewMap    = new HashMap<Integer, GaijiView>();
    /**
     * Positional cache of built rows used in deletable mode; null entries are positions not built
     * yet, and it is padded by updateCacheViewList before it is read or written.
     */
    private ArrayList<GaijiView> mViewList          = new ArrayList<GaijiView>();
    /**
     * When true, new rows are built without gaiji images or explanations, and getView does not
     * reload cached rows.
     */
    private boolean mIsSimpleCreate                 = false;
    /**
     * Scratch bookmark reused by every explanation lookup; getSimpleExplanation overwrites its
     * fields on each call.
     */
    private BookMark mBookMark                      = new BookMark();
    private SearchListView mSearchListView          = null;
    /**
     * Layout params applied to the title and meaning rows of each GaijiView built after they are
     * set; rows built earlier keep their old params.
     */
    private android.widget.LinearLayout.LayoutParams mViewLayout = null;
    private boolean mIsItemDeletableMode            = false;
    private byte mGetItemMode                       = GET_ITEM_MODE_ORIGINAL_STRING;
    /**
     * Object returned for every position while the get-item mode is GET_ITEM_MODE_SET_ITEM.
     */
    private Object mGetItemObject                   = null;

    // 継承・実装（XmdfUIBaseで利用する為。ユーザーは使用しないでください。）
    private OnXmdfExceptionListener mOnXmdfExceptionListener = null;

    /**簡易説明文のフォントサイズ*/
    private static final int SIMPLE_MEAN_FONT_SIZE                  = 16;
    /**文字用TextView*/
    private static LinearLayout.LayoutParams mTextLayout            = null;
    /**外字用ImageView*/
    private static LinearLayout.LayoutParams mGaiziLayout           = null;
    
	/**外字参照フラグ*/
	private static boolean mGaiziFlg = false;
	/**
	 * Text collected between gaiji markers by setView. It and the other static fields are shared
	 * by all instances and all setView calls, so those calls must not overlap.
	 */
	private static StringBuilder mStrBuilder = new StringBuilder();
	private static int mWidth = 0;
	private static int[] mColor = null;
    /**外字を省略表示するかどうか*/
    private static boolean mIsOmitGaizi = false;
    
    /**
     * Modes for getItem, chosen with setGetItemMode; unknown values fall back to the original
     * string.
     */
    public static final byte GET_ITEM_MODE_ORIGINAL_STRING             = 0;
    public static final byte GET_ITEM_MODE_NO_GAIJI_STRING             = 1;
    public static final byte GET_ITEM_MODE_ORIGINAL_STRING_IF_NO_GAIJI = 2;
    public static final byte GET_ITEM_MODE_SET_ITEM                    = 3;
    
    /**コンテンツ内文字と、外字の区切り文字*/
    public static final char GAIZI_CODE = (char)0xFFFF;
    
    /**<p>このクラスの新しいインスタンスを初期化します。</p>
     *<p>結果格納先と、コンテキストを設定します。</p>
     * */
    public GaijiListAdapter(Context context, SearchListView searchlistview, String[] result, float charsize, String contentsname, long[] flowIdArray, int[] blockIdArray, OnXmdfExceptionListener listener){
        // A null context is rejected; a null result array becomes empty, and null id arrays become
        // zero-filled arrays sized to the result count so indexing by result position stays in
        // range.
        this.mOnXmdfExceptionListener = null;
        if(context == null){
            throw new NullPointerException();
        }else{
            mContext = context;
        }
        this.mResultStringArray = result;
        this.mCharSize = charsize;
        this.mContentsName = contentsname;
        this.mFlowIdArray = flowIdArray;
        this.mBlockIdArray = blockIdArray;
        this.mSearchListView = searchlistview;
        this.mOnXmdfExceptionListener = listener;
        if(mResultStringArray == null){
            this.mResultStringArray = new String[0];
        }
        if(mContentsName == null){
            this.mContentsName = "";
        }
        if(mFlowIdArray == null){
            this.mFlowIdArray = new long[mResultStringArray.length];
        }
        if(mBlockIdArray == null){
            this.mBlockIdArray = new int[mResultStringArray.length];
        }
    }

    /**<p>このクラスの新しいインスタンスを初期化します。</p>
     *<p>結果格納先と、コンテキストを設定します。</p>
     * */
    public GaijiListAdapter(Context context, SearchListView searchlistview, String[] result, float charsize, String contentsname, long[] flowIdArray, int[] blockIdArray){
        // When no listener is given but the context implements the exception listener, the context
        // receives the reported exceptions.
        this(context, searchlistview, result, charsize, contentsname, flowIdArray, blockIdArray, null);
        if(context instanceof OnXmdfExceptionListener){
            this.mOnXmdfExceptionListener = (OnXmdfExceptionListener)context;
        }
    }

    /**<p>リストのアイテムの数を返します。</p>
     *<p>登録されている結果の数を返します。</p>
     * */
    @Override
    public int getCount() {
        int result = 0;
        // Exceptions are passed to the listener rather than thrown, and the count then falls back
        // to 0.
        try{
            result = getResultStringSize();
        }catch(Exception e){
            XmdfUIBase.onXmdfException(e, this.mOnXmdfExceptionListener);
        }
        return result;
    }

    /**<p>リストの指定位置のアイテムを返します。</p>
     *<p>クリックされた時のコールバックで利用できます。</p>
     * */
    @Override
    public Object getItem(int position) {
        Object result = null;
        try{
            // Out-of-range positions give null in every mode.
            if(checkIsEnableIndex(position) == true){
                switch(this.mGetItemMode){
                case GET_ITEM_MODE_NO_GAIJI_STRING:
                    result = getNoGaijiString(getResultString(position));
                    break;
                case GET_ITEM_MODE_ORIGINAL_STRING_IF_NO_GAIJI:
                    // Gives an empty string, not null, when the result holds any gaiji marker.
                    result = (isExistsGaiji(getResultString(position).toCharArray()) == true) ? "" : getResultString(position);
                    break;
                case GET_ITEM_MODE_SET_ITEM:
                    result = this.mGetItemObject;
                    break;
                case GET_ITEM_MODE_ORIGINAL_STRING:
                default:
                    result = getResultString(position);
                    break;
                }
            }
        }catch(Exception e){
            XmdfUIBase.onXmdfException(e, this.mOnXmdfExceptionListener);
        }
        return result;
    }
    
    /**<p>リストの指定位置のアイテムの識別番号を返します。</p>
     *<p>現在はIndexと同じ値を返しています。</p>
     * */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**<p>設定したリストデータを元に、表示内容を構成し、Viewを返します。</p>
     *<p>指定位置が無効な場合はnullを返します。</p>
     * */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        GaijiView result = null;
		try{
            if(checkIsEnableIndex(position) == false){
                result = null;
            }else{
                // convertView is never reused; each position keeps its own cached GaijiView. A
                // cached row is re-detailed unless simple mode is on, so rows first built in
                // simple mode fill in once simple mode is turned off.
                if(getCacheView(position) != null){
                    if(this.mIsSimpleCreate == false){
                        getCacheView(position).reloadDetail();
                    }
                }else{
                    // The application context is used so the cached row is not tied to the
                    // parent's context.
                    GaijiView view = new GaijiView(
                            parent.getContext().getApplicationContext(),
                            getResultString(position).toCharArray(),
                            getFlowId(position),
                            getBlockNo(position),
                            this.mIsSimpleCreate);
                    addCacheView(position, view);             
                }
                result =  getCacheView(position);
            }
		}catch(Exception e){
		    XmdfUIBase.onXmdfException(e, this.mOnXmdfExceptionListener);
		    result = null;
		}
		return result;
	}

	/**<p>対象の文字列からViewを作成し、引数の親Viewに設定します。</p>
	 *<p>実際に表示を構成する際に利用されます。</p>
	 *<p>このクラス内でのみ利用されます。</p>
	 * */
    private static boolean setView(SearchListView searchlistview, char[] result, LinearLayout layout, int Color, boolean isTitle, Context context, float charsize, String contentsName, boolean isEnableGaijiImage){
        // Uses single-line ellipsized text and gravity 0.
        return setView(searchlistview, result, layout, Color, isTitle, context, charsize, contentsName, isEnableGaijiImage, true, 0);
    }
    
    /**
     * Walks the chars once, buffering plain text. A marker flushes the buffer into a TextView and
     * flags the next char as a gaiji code, which becomes an ImageView. Trailing text always ends
     * in a final TextView, even when empty. For example, "ab", marker, 'x', "c" gives TextView
     * "ab", ImageView for 'x', TextView "c". With images disabled the text is not split: the same
     * input gives one TextView "abc" and the method returns true. Returns whether any gaiji was
     * left out.
     */
    public static boolean setView(SearchListView searchlistview, char[] result, LinearLayout layout, int Color, boolean isTitle, Context context, float charsize, String contentsName, boolean isEnableGaijiImage,
            boolean isSingleLineMode, int gravity){
        mStrBuilder.delete(0, mStrBuilder.length());
        mGaiziFlg = false;
        mIsOmitGaizi = false;
        if(mTextLayout == null){
            mTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        TextView tView = null;
        ImageView iView = null;
        for(char charcode : result){
            if(mGaiziFlg == true){
                if(isEnableGaijiImage == true){
                    iView = new ImageView(context);
                    // The bitmap height is the char size converted with FontInfoDef.FloatToInt,
                    // and the width is asked of the SearchListView for this gaiji and size.
                    mWidth = searchlistview.getGaijiDataWidth(contentsName, charcode, FontInfoDef.FloatToInt(charsize));
                    mColor = searchlistview.getGaijiData(contentsName, charcode, FontInfoDef.FloatToInt(charsize), mWidth, 0);
                    transparentConvert(mColor);
                    Bitmap bitmap = Bitmap.createBitmap(mColor, mWidth, FontInfoDef.FloatToInt(charsize), Bitmap.Config.ARGB_4444);
                    iView.setImageBitmap(bitmap);
                    // One layout params object is shared by all gaiji images. It is replaced only
                    // when the width changes, so a change in height alone reuses the old size.
                    if(mGaiziLayout == null){
                        mGaiziLayout = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
                    }else{
                        if(mGaiziLayout.width != bitmap.getWidth()){
                            mGaiziLayout = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
                        }
                    }
                    mGaiziLayout.gravity = Gravity.CENTER | Gravity.CENTER_HORIZONTAL;
                    layout.addView(iView, mGaiziLayout);
                }else{
                    mIsOmitGaizi = true;
                }
                // Only the single char after a marker is treated as gaiji; the char after it is
                // read as text again.
                mGaiziFlg = false;
            }else if(charcode == GaijiListAdapter.GAIZI_CODE){
                // With images disabled the buffer is not flushed here, so text on both sides of an
                // omitted gaiji joins into one TextView.
                if(isEnableGaijiImage == true){
                    tView = new TextView(context);
                    tView.setTextSize(charsize);
                    tView.setGravity(gravity);
                    tView.setText(mStrBuilder);
                    if(isSingleLineMode == true){
                        tView.setEllipsize(TextUtils.TruncateAt.END);
                        tView.setSingleLine();
                    }
                    tView.setTextColor(Color);
                    layout.addView(tView, mTextLayout);
                    mStrBuilder.delete(0, mStrBuilder.length());
                }
                mGaiziFlg = true;
            }else{
                mStrBuilder.append(charcode);
            }
        }
        tView = new TextView(context);
        tView.setTextSize(charsize);
        tView.setGravity(gravity);
        tView.setText(mStrBuilder);
        if(isSingleLineMode == true){
            tView.setEllipsize(TextUtils.TruncateAt.END);
            tView.setSingleLine();
        }
        tView.setTextColor(Color);
        layout.addView(tView, mTextLayout);
        return mIsOmitGaizi;
    }

    /**<p>対象の文字列に外字が含まれるかどうを返します</p>*/
    public static boolean isExistsGaiji(char[] result){
        // Stops at the first marker, so a marker anywhere, including as the last char, counts as
        // gaiji.
        boolean flag = false;
        for(char charcode : result){
            if(charcode == GaijiListAdapter.GAIZI_CODE){
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**<p>外字を除いた文字列を返します。</p>*/
    public static String getNoGaijiString(String src){
        // Drops each marker and the char after it. For example, "a", marker, 'g', "b" gives "ab".
        // A marker at the very end is dropped alone.
        StringBuilder builder = new StringBuilder();
        boolean gaiziFlg = false;
        char[] charlist = src.toCharArray();
        for(char charcode : charlist){
            if(gaiziFlg == true){
                gaiziFlg = false;
            }else{
                if(charcode == GaijiListAdapter.GAIZI_CODE){
                    gaiziFlg = true;
                }else{
                    builder.append(charcode);
                }
            }
        }
        return builder.toString();
    }

	
    /**
     * Sets every pixel whose red, green and blue are all at least 200 to 0, which is fully
     * transparent. For example, a pixel with red, green and blue all 240 becomes 0, while one with
     * blue 199 is kept. The array is changed in place before the bitmap is created from it.
     */
    private static void transparentConvert(int[] color){
        int r = 0;
        int b = 0;
        int g = 0;
        for(int i = 0; i < color.length; i++){
            r = Color.red(color[i]);
            b = Color.blue(color[i]);
            g = Color.green(color[i]);
            if((r >= 200) && (b >= 200) && (g >= 200)){
                color[i] = 0;
            }
        }
    }
    
    /**<p>指定位置の簡易説明文を取得します。</p>
     * */
    private static char[] getSimpleExplanation(BookMark bookmark, SearchListView searchlistview, long flowid, int blockno, String contentsname){
        // Fills the shared bookmark with the item's flow id, block number and contents name, then
        // asks the SearchListView for that entry's explanation.
        bookmark.setFlowID(flowid);
        bookmark.setBlockNo(blockno);
        bookmark.setContentsName(contentsname);
        return searchlistview.getSimpleExplanation(bookmark).toCharArray();
    }

    /**<p>表示内容のレイアウトを設定します。</p>
     */
    public void setViewLayoutParam(LinearLayout.LayoutParams param){
        mViewLayout = param;
    }

    /**<p>指定アイテムの結果文字列を返します。</p>
     *<p>通常はgetItem()メソッドを利用してください</p>
     *@see #getItem(int)
     */
    public String getResultString(int index){
        String result = null;
        // Reads from the list or the array depending on deletable mode, so an index is valid only
        // against the store that is currently active.
        if(checkIsEnableIndex(index) == false){
            result = null;
        }else{
            if(this.mIsItemDeletableMode == true){
                result = this.mResultStringList.get(index);
            }else{
                result = this.mResultStringArray[index];
            }
        }
        return result;
    }
    
    /**<p>指定アイテムのFlowIdを返します。</p>
     */
    public long getFlowId(int index){
        // Gives -1 for an invalid index; the block-number getter below does the same.
        long flowid = -1;
        if(checkIsEnableIndex(index) == false){
            flowid = -1;
        }else{
            if(this.mIsItemDeletableMode == true){
                flowid = this.mFlowIdList.get(index);
            }else{
                flowid = this.mFlowIdArray[index];
            }
        }
        return flowid;
    }
    
    /**<p>指定アイテムのBlockNoを返します。</p>
     */
    public int getBlockNo(int index){
        int blockno = -1;
        if(checkIsEnableIndex(index) == false){
            blockno = -1;
        }else{
            if(this.mIsItemDeletableMode == true){
                blockno = this.mBlockIdList.get(index);
            }else{
                blockno = this.mBlockIdArray[index];
            }
        }
        return blockno;
    }
    
    /**<p>表示内容を簡易表示で作成するかどうかを設定します。</p>
     */
    public void setIsSimpleCreate(boolean issimplecreate){
        this.mIsSimpleCreate = issimplecreate;
    }
    
    /**<p>指定範囲の表示内容を取得します。</p>
     */
    public void reloadDetail(int first, int end){
        // A negative start is clamped to 0 and the end is inclusive. Only rows already cached are
        // reloaded; missing ones are not built.
        if(first < 0){
            first = 0;
        }
        for(int index = first; index <= end; index++){
            GaijiView view = getCacheView(index);
            if(view != null){
                view.reloadDetail();
            }
        }
    }

    /**<p>すべての表示内容を取得します。</p>
     */
    public void loadDetailAll(){
        GaijiView view = null;
        GaijiView gaijiView = null;
        // Builds every missing row in full, non-simple form with the adapter's own context, and
        // reloads rows that are already cached, so afterwards every position has a cached view.
        int count = getCount();
        for(int index = 0; index < count; index++){
            gaijiView = getCacheView(index); 
            if(gaijiView != null){
                gaijiView.reloadDetail();
            }else{
                view = new GaijiView(mContext, getResultString(index).toCharArray(), getFlowId(index), getBlockNo(index), false);
                addCacheView(index, view);
            }
        }
    }
    
    /**<p>リストアイテム削除可能モードかどうかを返します。</p>
     */
    public boolean isItemDeletableMode(){
    	return this.mIsItemDeletableMode;
    }

    /**<p>リスト取得時用のオブジェクトを設定します。</p>
     */
    public void setItemForGetItem(Object item){
        this.mGetItemObject = item;
    }
    
    /**<p>リスト取得時のモードを設定します。</p>
     */
    public void setGetItemMode(byte mode){
        this.mGetItemMode = mode;
    }
    
    /**<p>リストアイテム削除可能モードで指定アイテムを削除します。</p>
     */
    public void delete(int position) {
    	// リストアイテム削除可能モードになっていなければ変更します。
    	if(this.mIsItemDeletableMode == false){
    		// Switching to deletable mode first copies the arrays and the view map into the
    		// parallel lists, so the removals below act on up-to-date lists.
    		setIsItemDeletableMode(true);
    	}
    	// Pads the view list up to this position first, so all four lists hold the entry being
    	// removed and stay aligned. For example, deleting 2 of 5 moves items 3 and 4, with their
    	// cached views, to 2 and 3.
    	updateCacheViewList(position);
    	this.mResultStringList.remove(position);
    	this.mViewList.remove(position);
        this.mFlowIdList.remove(position);
        this.mBlockIdList.remove(position);
    	// Lets the attached list refresh its rows after the change in count.
    	notifyDataSetChanged();
	}

    /**<p>リストアイテム削除可能モードを設定します。</p>
     */
    public void setIsItemDeletableMode(boolean isenable){
    	// 変化がない場合は何もしません。
    	if(this.mIsItemDeletableMode != isenable){
    		// Both directions copy data only when array length and list size differ; when they
    		// match, the existing store is assumed to hold the same data.
    		this.mIsItemDeletableMode = isenable;
    		if(this.mIsItemDeletableMode == true){
    			// リストアイテム削除可能モードに変更する場合(リニアリストに移行)
    			if(this.mResultStringArray.length != this.mResultStringList.size()){
                    // Rebuilds all three lists from the arrays.
                    this.mResultStringList = new ArrayList<String>(Arrays.asList(this.mResultStringArray));
                    this.mFlowIdList.clear();
                    this.mBlockIdList.clear();
                    for(int index = 0; index < this.mResultStringArray.length; index++){
                        this.mFlowIdList.add(this.mFlowIdArray[index]);
                        this.mBlockIdList.add(this.mBlockIdArray[index]);
                    }
                    this.mViewList = new ArrayList<GaijiView>();
                    int maxIndex = 0;
                    TreeSet<Integer> set = new TreeSet<Integer>(this.mViewMap.keySet());
                    if(set.size() > 0){
                        // The highest cached position decides how far the new view list is padded
                        // with nulls, so each cached view can be set at its own index below.
                        // updateCacheViewList clamps that padding to the result count.
                        maxIndex = set.last();
                    }
                    updateCacheViewList(maxIndex);
                    Iterator<Integer> iterator = this.mViewMap.keySet().iterator();
                    Integer cachedPosition = 0;
                    while(iterator.hasNext()){
                        cachedPosition = iterator.next();
                        this.mViewList.set(cachedPosition, this.mViewMap.get(cachedPosition));
                    }
                }
    		}else{
                // リストアイテム削除可能モード以外に変更する場合(マップに移行)
    			if(this.mResultStringArray.length != this.mResultStringList.size()){
    				// Rebuilds the arrays from the lists, which may be shorter after deletions.
    				this.mResultStringArray = this.mResultStringList.toArray(new String[this.mResultStringList.size()]);
                    this.mFlowIdArray = new long[this.mResultStringList.size()];
                    this.mBlockIdArray = new int[this.mResultStringList.size()];
                    for(int index = 0; index < this.mResultStringList.size(); index++){
                        this.mFlowIdArray[index] = this.mFlowIdList.get(index);
                        this.mBlockIdArray[index] = this.mBlockIdList.get(index);
                    }
                    // Rebuilds the map from the list's non-null entries, keyed by their new
                    // positions.
                    this.mViewMap.clear();
                    for(int index = 0; index < this.mViewList.size(); index++){
                        if(this.mViewList.get(index) != null){
                            this.mViewMap.put(index, this.mViewList.get(index));
                        }
                    }
    			}
    		}
    	}
    }
	
	/**<p>指定されたインデックスが有効か判断します。</p>
	 */
	private boolean checkIsEnableIndex(int position){
	    if(this.mIsItemDeletableMode == true){
	        if((position >= 0) && (position < this.mResultStringList.size())){
	            return true;
	        }else{
	            return false;
	        }
    	}else{
    	    if((position >= 0) && (position < this.mResultStringArray.length)){
                return true;
            }else{
                return false;
            }
    	}
	}
	
	/**<p>設定されている結果の数を返します。</p>
     */
	private int getResultStringSize(){
        if(this.mIsItemDeletableMode == true){
            return this.mResultStringList.size();
        }else{
            return this.mResultStringArray.length;
        }
	}
	
	/**<p>キャッシュされたViewを取得します</p>
     */
	private GaijiView getCacheView(int position){
        GaijiView view = null;
        if(this.mIsItemDeletableMode == true){
            // Pads the list first, so get() cannot go past its end for a position below the result
            // count. If the position is at or past the count, padding stops at count minus 1 and
            // get() can still go past the end.
            updateCacheViewList(position);
            view = this.mViewList.get(position);
        }else{
            if(this.mViewMap.containsKey(position) == true){
                view = this.mViewMap.get(position);
            }else{
                view = null;
            }
        }
        return view;
    }
	
	/**<p>キャッシュされたViewリストに対象のポジション用の領域を作成します。</p>
     */
	private void updateCacheViewList(int position){
        int count = 0;
        // The padding target is clamped to the last valid position. For example, with 5 results, a
        // view list of size 2 and position 3, two nulls are added to make size 4; position 9 pads
        // to size 5. With no results the target is -1 and nothing is added.
        if(position < getResultStringSize()){
            count = position;
        }else{
            count = getResultStringSize() - 1;
        }
	    if(this.mViewList.size() <= count){
            int addlist = count - this.mViewList.size() + 1;
            for(int index = 0; index < addlist; index++){
                this.mViewList.add(null);
            }
        }
	}
	
	/**<p>キャッシュされたViewを追加します。</p>
     */
    private void addCacheView(int position, GaijiView view){
        if(this.mIsItemDeletableMode == true){
            // 領域はgetCacheView()で確保済み
            this.mViewList.set(position, view);
        }else{
            this.mViewMap.put(position, view);
        }
    }
	
	
    /**
     * Filtering only reports the current count, and publishing does nothing, so the list content
     * never changes through this filter.
     */
    private Filter mFilter = new Filter(){


        @Override
        protected void publishResults(CharSequence constraint,FilterResults results){
        }


        @Override
        protected FilterResults performFiltering(CharSequence constraint){
            FilterResults _FilterResults = new FilterResults();
            _FilterResults.count = GaijiListAdapter.this.getCount();
            return _FilterResults;
        }
    };

    @Override
    public Filter getFilter(){
        return mFilter;
    }

    /**
     * One list row laid out vertically: a horizontal title row built from the result string, and a
     * horizontal meaning row for the explanation.
     */
    private class GaijiView extends LinearLayout{
        private LinearLayout mTitleLayout = new LinearLayout(getContext());
        private LinearLayout mMeanLayout = new LinearLayout(getContext());
        private long mFlowId = -1;
        private int mBlockNo = -1;
        private char[] mCharList = null;
        /**
         * True when the title was drawn with gaiji left out and must be redrawn by reloadDetail.
         */
        private boolean mIsSimpleTitle = false;
        /**
         * True while the explanation has not been fetched yet; cleared by the first reloadDetail
         * so later reloads do not fetch it again.
         */
        private boolean mIsSimpleMeans = false;
        
        /**<p>表示内容を構成します。</p>
         * */
        public GaijiView(Context context, char[] result, long flowid, int blockno, boolean issimple){
            super(context);
            this.mCharList = result;
            this.mFlowId = flowid;
            this.mBlockNo = blockno;
            this.mIsSimpleMeans = issimple;
            setOrientation(VERTICAL);
            
            this.mTitleLayout.setOrientation(LinearLayout.HORIZONTAL);
            this.mMeanLayout.setOrientation(LinearLayout.HORIZONTAL);
            
            // Both child rows are added before they are filled, so the title always sits above the
            // meaning.
            if(mViewLayout == null){
                addView(mTitleLayout);
                addView(mMeanLayout);
            }else{
                addView(mTitleLayout, mViewLayout);
                addView(mMeanLayout, mViewLayout);
            }
            // The title gets gaiji images only when not in simple mode; the returned flag records
            // whether any gaiji were left out.
            this.mIsSimpleTitle = GaijiListAdapter.setView(
                    mSearchListView,
                    this.mCharList,
                    this.mTitleLayout,
                    0xffff0000,
                    true,
                    context,
                    mCharSize,
                    mContentsName,
                    (this.mIsSimpleMeans == false));
            if(this.mIsSimpleMeans == true){
                // In simple mode the meaning row gets only an empty text view, and no explanation
                // is looked up.
                GaijiListAdapter.setView(
                        mSearchListView,
                        "".toCharArray(),
                        this.mMeanLayout,
                        0xff000000,
                        true,
                        context,
                        SIMPLE_MEAN_FONT_SIZE,
                        mContentsName,
                        false);
            }else{
                GaijiListAdapter.setView(
                        mSearchListView,
                        GaijiListAdapter.getSimpleExplanation(mBookMark, mSearchListView, flowid, blockno, mContentsName),
                        this.mMeanLayout,
                        0xff000000,
                        false,
                        context,
                        SIMPLE_MEAN_FONT_SIZE,
                        mContentsName,
                        true);
            }
        }
        
        /**<p>表示内容を取得します。</p>
         * */
        public void reloadDetail(){
            // Only a title that earlier left out gaiji is cleared and redrawn, now with images;
            // the redraw result replaces the flag.
            if(this.mIsSimpleTitle == true){
                this.mTitleLayout.removeAllViews();
                this.mIsSimpleTitle = GaijiListAdapter.setView(
                        mSearchListView,
                        this.mCharList,
                        this.mTitleLayout,
                        0xffff0000,
                        true,
                        getContext(),
                        mCharSize,
                        mContentsName,
                        true);
            }
            if(this.mIsSimpleMeans == true){
                this.mIsSimpleMeans = false;
                this.mMeanLayout.removeAllViews();
                GaijiListAdapter.setView(
                        mSearchListView,
                        GaijiListAdapter.getSimpleExplanation(mBookMark, mSearchListView, this.mFlowId, this.mBlockNo, mContentsName),
                        this.mMeanLayout,
                        0xff000000,
                        false,
                        getContext(),
                        SIMPLE_MEAN_FONT_SIZE,
                        mContentsName,
                        true);
            }
        }
        
    }
    
}
