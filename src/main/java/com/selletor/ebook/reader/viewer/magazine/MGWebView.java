/*
 * Drives one overlay text panel: a WebView inside a frame, a bottom container and close, font,
 * left and right image buttons, with the panel's type (center, left or right) setting its width,
 * alignment, button images and slide direction. Pages are loaded as HTML from storage by trying
 * several file-name candidates in order, decrypting natively those whose name contains ".enc".
 * Showing and hiding go through the activity's shared mIsShowText flag, so at most one panel
 * counts as shown, and hiding a panel always ends with a request to the GL view's handler. Sizes
 * given to setSize are applied only on the next setLocation call. The left and right instances
 * obtained from the view manager call into each other to switch pages and to change font size
 * together.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selletor.ebook.reader.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener of its own four buttons; one instance exists per panel type, and the
 * left and right instances read each other's my_page.
 */
@SuppressWarnings("deprecation")
public class MGWebView implements android.view.View.OnClickListener{

	/**
	 * Holds one of the MGV_MGWEBVIEW_TYPE_* values; set by the constructor and by setSize, and
	 * read when building layouts, animations and click handling.
	 */
	private int view_type;										//Viewﾌﾀｲﾌﾟ
	/**
	 * 90% of the display or of the size passed to setSize; for example, a width of 1080 gives 972.
	 */
	private int viewW;													//WindowｻｲｽﾞX
	private int viewH;													//WindowｻｲｽﾞY
	/**
	 * LinearLayout.LayoutParams.FILL_PARENT for the center type, otherwise 80% of viewW truncated;
	 * for example, 972 * 0.8 gives 777.
	 */
	private int webviewW;														//WebViewｻｲｽﾞX

	public static final int MGV_MGWEBVIEW_TYPE_CENTER = 0;						//ﾋﾞｭｰﾀｲﾌﾟ(中央表示)
	public static final int MGV_MGWEBVIEW_TYPE_LEFT = 1;						//ﾋﾞｭｰﾀｲﾌﾟ(左表示)
	public static final int MGV_MGWEBVIEW_TYPE_RIGHT = 2;						//ﾋﾞｭｰﾀｲﾌﾟ(右表示)

	private final WebView webview;															//webview	
	private final View base;															//Topｺﾝﾃﾝﾂ
	private final LinearLayout frame;														//WebViewのﾌﾚｰﾑ
	private final LinearLayout container;													//下部ｴﾘｱ
	/**
	 * The 1-based page shown after a successful setLocation(int), -1 until then; the peer panel
	 * compares it before reloading.
	 */
	int my_page;
	/**
	 * True only after a page-number load succeeds, and cleared by setLocation(String) on side
	 * panels; onClick allows switching to the peer panel only while it is true.
	 */
	private boolean use_sw;
	private final ImageView closeBtn;
	private final ImageView fontBtn;
	private final ImageView leftBtn;
	private final ImageView rightBtn;
	/**
	 * Set by setSize and cleared by reSizes, so a size change waits until the next setLocation
	 * call.
	 */
	private boolean isResize = false;										//リサイズ
	private final MGViewerActivity act;
	private final MGViewManager mgr;
	
	private WebSettings.TextSize fontsize;
	
	private final ArrayList<LoadFileNameGenerater> 	mFileNameGeneratorList = new ArrayList<LoadFileNameGenerater>();
	private interface LoadFileNameGenerater{
		String generateFileName(String fileName);
	}
	/**
	 * Marks the text as shown only when the slide-in finishes, so during the 500 ms slide
	 * setInvisible still sees the flag as false and does nothing.
	 */
	private final Animation.AnimationListener mStartAnimeListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(final Animation animation) {}
		@Override
		public void onAnimationRepeat(final Animation animation) {}
		@Override
		public void onAnimationEnd(final Animation animation) { 
			act.mIsShowText = true;
		}
	};

	/**
	 * After the fade-out, removes the panel from layout and notifies the GL handler, the same
	 * steps setInvisible takes without animation.
	 */
	private final Animation.AnimationListener mHideAnimeListener = new Animation.AnimationListener() {
		@Override			
		public void onAnimationStart(final Animation animation) {}
		@Override
		public void onAnimationRepeat(final Animation animation) {}
		@Override
		public void onAnimationEnd(final Animation animation) {
			base.setVisibility(View.GONE);	
			container.setVisibility(View.GONE);
			act.mGLView.mHandler.requestEndInlineLayerEvent();
		}
	};

	/**
	 * Replaces the last extension: "p001.jpg" gives "p001.html". For a name without a dot,
	 * lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
	 */
	private final LoadFileNameGenerater mLastIndexOfHtmlFlieNameGenerator = new LoadFileNameGenerater() {
		@Override
		public String generateFileName(final String baseFName) {
			final StringBuilder sb = new StringBuilder(baseFName.substring(0, baseFName.lastIndexOf(".")));
			sb.append(".html");
			return sb.toString();
		}
	};
	private final LoadFileNameGenerater mLastIndexOfEncFlieNameGenerator = new LoadFileNameGenerater() {
		@Override
		public String generateFileName(final String baseFName) {
			final StringBuilder sb = new StringBuilder(baseFName.substring(0, baseFName.lastIndexOf(".")));
			sb.append(".enc");
			return sb.toString();
		}
	};
	/**
	 * Drops the last two extensions before appending: "p001.jpg.bin" gives "p001.html".
	 */
	private final LoadFileNameGenerater mFromRearSecondOfHtmlFlieNameGenerator = new LoadFileNameGenerater() {
		@Override
		public String generateFileName(final String baseFName) {
			final StringBuilder sb = new StringBuilder(baseFName.substring(0, baseFName.substring(0, baseFName.lastIndexOf(".")).lastIndexOf(".")));
			sb.append(".html");
			return sb.toString();
		}
	};
	private final LoadFileNameGenerater mFromRearSecondOfEncFlieNameGenerator = new LoadFileNameGenerater() {
		@Override
		public String generateFileName(final String baseFName) {
			final StringBuilder sb = new StringBuilder(baseFName.substring(0, baseFName.substring(0, baseFName.lastIndexOf(".")).lastIndexOf(".")));
			sb.append(".enc");
			return sb.toString();
		}
	};
	/**
	 * Keeps the whole name and appends: "p001" gives "p001.html".
	 */
	private final LoadFileNameGenerater mAppendHtmlFlieNameGenerator = new LoadFileNameGenerater() {
		@Override
		public String generateFileName(final String baseFName) {
			final StringBuilder sb = new StringBuilder(baseFName);
			sb.append(".html");
			return sb.toString();
		}
	};
	private final LoadFileNameGenerater mAppendEncFlieNameGenerator = new LoadFileNameGenerater() {
		@Override
		public String generateFileName(final String baseFName) {
			final StringBuilder sb = new StringBuilder(baseFName);
			sb.append(".enc");
			return sb.toString();
		}
	};

	//----------------------------------------------------------------------
   	// 機能　　：コンストラクタ
   	// 制限事項：なし
   	//----------------------------------------------------------------------
	public MGWebView(final Context c, final View v, final int type) {
		act = (MGViewerActivity)c;
		mgr = act.vwmgr;
		base =v;
		my_page = -1;
		use_sw = false;
		
		// ファイル名規則を配列に入れる
		mFileNameGeneratorList.add(mLastIndexOfEncFlieNameGenerator);
		mFileNameGeneratorList.add(mLastIndexOfHtmlFlieNameGenerator);
		mFileNameGeneratorList.add(mAppendEncFlieNameGenerator);
		mFileNameGeneratorList.add(mAppendHtmlFlieNameGenerator);
		
		viewW = (int)(act.getDisplayWidth() * 0.9);
		viewH = (int)(act.getDisplayHeight() * 0.9);
		
		view_type = type;
		// The center panel fills its parent; the side panels use 80% of the frame width so that
		// they can sit at one edge.
		if (view_type == MGV_MGWEBVIEW_TYPE_CENTER) {
			webviewW = LinearLayout.LayoutParams.FILL_PARENT;
		} else {
			webviewW = (int)(viewW * 0.8); //FILL_PARENT * 0.8
		}
		
		final String fsStr = null;
		if (fsStr == null) {
			fontsize = WebSettings.TextSize.NORMAL;
		}else if (fsStr.equals("L")) {
			fontsize = WebSettings.TextSize.LARGEST;
		}else{
			fontsize = WebSettings.TextSize.NORMAL;
		}

		webview = (WebView) base.findViewById(R.id.text_web);
		frame = (LinearLayout) base.findViewById(R.id.text_frame);
		container= (LinearLayout) base.findViewById(R.id.text_container);
		base.setVisibility(View.GONE);
		container.setVisibility(View.GONE);
		
		// The right panel aligns its container to the right edge, and the left and center panels
		// align it to the left.
		if (MGV_MGWEBVIEW_TYPE_RIGHT == view_type){
			frame.setGravity(Gravity.RIGHT); 	
		} else {
			frame.setGravity(Gravity.LEFT); 	
		}
		closeBtn = (ImageView) base.findViewById(R.id.text_closebtn);
		fontBtn = (ImageView) base.findViewById(R.id.text_fontbtn);
		leftBtn = (ImageView) base.findViewById(R.id.text_leftbtn);
		rightBtn = (ImageView) base.findViewById(R.id.text_rightbtn);
        closeBtn.setOnClickListener(this);
		fontBtn.setOnClickListener(this);
		// Each side panel gets the "_btn" image on the button that onClick uses to switch to the
		// peer panel (left button on the right panel, right button on the left panel).
		if (MGV_MGWEBVIEW_TYPE_RIGHT == view_type){
			leftBtn.setImageResource(R.drawable.hud_bottomleft_btn);
		} else {
			leftBtn.setImageResource(R.drawable.hud_bottomleft);
		}
    	leftBtn.setOnClickListener(this);
		if (MGV_MGWEBVIEW_TYPE_LEFT == view_type){
			rightBtn.setImageResource(R.drawable.hud_bottomright_btn);
		} else {
			rightBtn.setImageResource(R.drawable.hud_bottomright);
		}
    	rightBtn.setOnClickListener(this);
    	
		webview.setHorizontalScrollbarOverlay(false);
		// Clears the background to fully transparent first, then sets the drawable that draws the
		// panel background.
		webview.setBackgroundColor(0x00000000);
    	webview.setBackgroundResource (R.drawable.hud_center);	
    	// Applies the starting size to the WebView settings; rotateFontSize later reads the size
    	// back from these settings, not from the field.
    	webview.getSettings().setTextSize(fontsize);
		// ＜実装＞表示に合わせてサイズ合わせ
		frame.setLayoutParams(
            new LinearLayout.LayoutParams(
            		viewW,
            		viewH));
		container.setLayoutParams(
            new LinearLayout.LayoutParams(
            		webviewW,
            		LinearLayout.LayoutParams.FILL_PARENT));
        setInvisible(false);
	}
	
	//----------------------------------------------------------------------
   	// 機能　　：本体View取得
   	// 制限事項：なし
   	//----------------------------------------------------------------------
	public View getView(){
		return base;
	}
	
	//----------------------------------------------------------------------
   	// 機能　　：Viewの表示
   	// 制限事項：なし
   	//----------------------------------------------------------------------
    public void setVisible(final boolean use_animetion){
    	// The flag lives on the activity and is shared by every panel, so nothing opens while any
    	// panel counts as shown.
    	if (act.mIsShowText){
    		return;		//①表示中は何もしない
    	} else {
    		final int base_vis = base.getVisibility();
    		// Catches a panel that is still fading out: its flag is already cleared, but it stays
    		// VISIBLE until mHideAnimeListener hides it.
    		if (base_vis == View.VISIBLE){
    			return;	//②既に表示されている
    		}
        	base.setVisibility(View.VISIBLE);
			container.setVisibility(View.VISIBLE);
			
			if (use_animetion){
				// The start offset decides where the container slides in from. The right panel
				// starts webviewW to the right (e.g. 777 px), and the left panel starts webviewW
				// to the left. The center panel uses -viewW because its webviewW is the
				// FILL_PARENT constant, not a pixel width.
				int moveX = 0;

				if( MGV_MGWEBVIEW_TYPE_RIGHT == view_type ) {
					moveX = webviewW;
				} else if( MGV_MGWEBVIEW_TYPE_LEFT == view_type ) {
					moveX = -webviewW;
				} else {
					moveX = -viewW;
				}
				
				// The shared interpolator and the matching 500 ms durations keep the slide and the
				// fade together; setFillAfter keeps the final position and opacity once the
				// animation ends.
				final AnimationSet set = new AnimationSet(true);
				final TranslateAnimation moveLtoR = new TranslateAnimation(moveX, 0.0f, 0.0f, 0.0f);
				moveLtoR.setDuration(500L);
				set.addAnimation(moveLtoR); 
	
				final AlphaAnimation hidd = new AlphaAnimation( 0.0f, 1.0f );
				hidd.setDuration( 500L );
				set.addAnimation(hidd);
								
				set.setFillAfter(true);
				set.setAnimationListener(mStartAnimeListener);
				
				container.startAnimation(set);
			} else {
				act.mIsShowText = true;
			}
    	}
    }
    
    //----------------------------------------------------------------------
   	// 機能　　：Viewを見えなくする
   	// 制限事項：なし
   	//----------------------------------------------------------------------
    public void setInvisible(final boolean use_animetion){
    	final int base_vis = base.getVisibility();
    	// Acts only on a panel that is visible and whose show has completed; calls made while
    	// hidden or during the slide-in are ignored.
    	if ((base_vis == View.VISIBLE) && act.mIsShowText) {	
    		if (use_animetion){

				final AlphaAnimation hidd = new AlphaAnimation( 1.0f, 0.0f );
				hidd.setDuration( 500L );
				hidd.setFillAfter(true);
				hidd.setAnimationListener(mHideAnimeListener);
				container.startAnimation(hidd);
    		} else {
    			base.setVisibility(View.GONE);
				container.setVisibility(View.GONE);
				act.mGLView.mHandler.requestEndInlineLayerEvent();
    		}
        	// Clears the flag at once even when fading, so another panel can be shown during this
        	// panel's fade-out.
        	act.mIsShowText = false;
    	}
    }
    
    //----------------------------------------------------------------------
   	// 機能　　：Viewが表示されているか取得
   	// 制限事項：なし
   	//----------------------------------------------------------------------
    public boolean isShown(){
    	return base.isShown();
    }
    
    //----------------------------------------------------------------------
   	// 機能　　：キー押下
   	// 制限事項：なし
   	//----------------------------------------------------------------------
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Forwards the key to the panel's root view and always reports it as handled.
		base.onKeyDown(keyCode, event);
		return true;
    }

    //----------------------------------------------------------------------
   	// 機能　　：キー離す
   	// 制限事項：なし
   	//----------------------------------------------------------------------
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		//Backキー
    	if (KeyEvent.KEYCODE_BACK == keyCode) {
    		setInvisible(true);
    	} else if (KeyEvent.KEYCODE_MENU == keyCode) {	
    		//無反応
    	} else {
    		base.onKeyUp(keyCode, event);
    	}
		return true;
    }
    
    //----------------------------------------------------------------------
   	// 機能　　：サイズ設定
   	// 制限事項：なし
   	//----------------------------------------------------------------------
    public void setSize(final int width, final int height, final int type){
    	// Only records the new size and type; webviewW, alignment and layout params stay as they
    	// were until reSizes runs from setLocation.
    	viewW = (int)(width * 0.9);
        viewH = (int)(height * 0.9);
    	view_type = type;

        isResize = true;
    }
    
    //----------------------------------------------------------------------
   	// 機能　　：サイズのリサイズ
   	// 制限事項：なし
   	//----------------------------------------------------------------------
    public void reSizes(){

		// Repeats the constructor's per-type choices so that a type change from setSize also
		// updates the alignment and button images.
		if (MGV_MGWEBVIEW_TYPE_RIGHT == view_type){
			webviewW = (int)(viewW * 0.8); //FILL_PARENT * 0.8
			frame.setGravity(Gravity.RIGHT);
			leftBtn.setImageResource(R.drawable.hud_bottomleft_btn);
			rightBtn.setImageResource(R.drawable.hud_bottomright);
		} else if (MGV_MGWEBVIEW_TYPE_LEFT == view_type){
			webviewW = (int)(viewW * 0.8); //FILL_PARENT * 0.8
			frame.setGravity(Gravity.LEFT);
			leftBtn.setImageResource(R.drawable.hud_bottomleft);
			rightBtn.setImageResource(R.drawable.hud_bottomright_btn);
		} else {
			webviewW = LinearLayout.LayoutParams.FILL_PARENT;
			frame.setGravity(Gravity.LEFT);
			leftBtn.setImageResource(R.drawable.hud_bottomleft);
			rightBtn.setImageResource(R.drawable.hud_bottomright);
		}
		// ＜実装＞表示に合わせてサイズ合わせ
		frame.setLayoutParams(
            new LinearLayout.LayoutParams(
            		viewW,
            		viewH));
		container.setLayoutParams(
            new LinearLayout.LayoutParams(
            		webviewW,
            		LinearLayout.LayoutParams.FILL_PARENT));
		// Asks for a new layout pass so that the replaced layout params take effect.
		base.requestLayout();

    	isResize = false;
    }

    //----------------------------------------------------------------------
   	// 機能　　：ファイルコンテンツの正当性をチェックする
   	// 制限事項：なし
   	//----------------------------------------------------------------------
    private boolean checkContent(final String fname) {
		// Both checks must pass; the checksum runs only for files already reported as downloaded.
		return (act.flmgr.checkDownloaded(fname) 
				&& act.checkSumWithError(fname));
	}

    //----------------------------------------------------------------------
   	// 機能　　：ストレージ読み込み & ネイティブ復号
   	// 制限事項：なし
   	//----------------------------------------------------------------------
	private String loadDataEncryped(final String fname) {
		// Returns null when the content check fails, when loading throws IOException or returns
		// null, or when decryption returns null. This lets loadHtml move on to the next candidate.
		String result = null;
		if (checkContent(fname)){
			byte[] encryped_buf = null;
			try {
				encryped_buf = act.flmgr.loadStorage(fname);
			} catch (final IOException e) {
				e.printStackTrace();
				encryped_buf = null;
			}
			if (encryped_buf != null){
				final byte[] html_buf = act.ntvmgr.DecryptContentData(encryped_buf);
				if (html_buf != null){
					// Decodes the decrypted bytes with the platform's default charset.
					result = new String(html_buf);
				}
			}
		}
		return result;
	}
	
	//----------------------------------------------------------------------
   	// 機能　　：ストレージ読み込み(復号なし)
   	// 制限事項：なし
   	//----------------------------------------------------------------------
	private  String loadDataRawdata(final String fname) {
		// Same result rules as loadDataEncryped, but returns the stored bytes as text without
		// decrypting them.
		String result = null;
		if (checkContent(fname)){
			byte[] html_buf = null;
			try {
				html_buf = act.flmgr.loadStorage(fname);
			} catch (final IOException e) {
				e.printStackTrace();
				html_buf = null;
			}
			if (html_buf != null){
				result = new String(html_buf);
			}
		}
		return result;
	}
	
    //----------------------------------------------------------------------
   	// 機能　　：HTMLファイルの読み込み
   	// 制限事項：なし
   	//----------------------------------------------------------------------
	private  String loadHtml(String fname) {
		String html = null;
		for (final LoadFileNameGenerater generator :  mFileNameGeneratorList){
			// ファイル読み込み
			final String target = generator.generateFileName(fname);
			// Tests whether ".enc" appears anywhere in the name, not only at its end; "x.enc.jpg"
			// gives the candidate "x.enc.jpg.html", which goes down the decryption path.
			if (target.lastIndexOf(".enc") != -1){
				// ネイティブ復号
				html = loadDataEncryped(target);
				if (html == null) continue;
			} else {
				html = loadDataRawdata(target);
				if (html == null) continue;
			}
			// Reached only when a candidate loaded, so the first success is returned; if every
			// candidate fails, html is still null.
			break;
		}
		return html;
	}
    
  //----------------------------------------------------------------------
 	// 機能　　：ページ設定
 	// 制限事項：なし
 	//----------------------------------------------------------------------
  public void setLocation(final int page){
    	if (isResize){
			reSizes();
		}
    	// Page numbers here are 0-based; the content manager turns the page into the base file
    	// name that the candidates are built from.
    	final String target = act.ctmgr.getContentFileNamefromPageNum(page,4);
    	
    	// 表示
    	final String html = loadHtml(target);
		if (html ==null){
			// Shows an empty document when nothing loads, and leaves my_page, use_sw and the
			// button images unchanged.
			webview.loadDataWithBaseURL("","", "text/html", "utf-8", "");
		} else {
			// Page index 4 is stored as 5.
			my_page = page + 1;			//表示用ページ(実際のコンテンツ位置は0オリジンのため、+1したものを保存)
			if (MGV_MGWEBVIEW_TYPE_RIGHT == view_type){
				leftBtn.setImageResource(R.drawable.hud_bottomleft_btn);
			} else if (MGV_MGWEBVIEW_TYPE_LEFT == view_type){
				rightBtn.setImageResource(R.drawable.hud_bottomright_btn);
			}
			use_sw = true;
			// Clears the previous page and returns to the top before the new HTML is shown.
			webview.clearView();
			webview.scrollTo(0, 0);
			webview.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
		}
    }
	
	//----------------------------------------------------------------------
   	// 機能　　：ロケーション設定
   	// 制限事項：なし
   	//----------------------------------------------------------------------
    public void setLocation(final String fname){
    	if (isResize){
			reSizes();
		}
		// Content loaded by name has no page number, so side panels switch back to the plain
		// button image and turn switching off; the center panel changes neither.
		if (MGV_MGWEBVIEW_TYPE_RIGHT == view_type){
			leftBtn.setImageResource(R.drawable.hud_bottomleft);
			use_sw = false;
		} else if (MGV_MGWEBVIEW_TYPE_LEFT == view_type){
			rightBtn.setImageResource(R.drawable.hud_bottomright);
			use_sw = false;
		}
		// 表示
		final String html = loadHtml(fname);
		if (html ==null){
			webview.loadDataWithBaseURL("","", "text/html", "utf-8", "");
		} else {
			webview.clearView();
	    	webview.scrollTo(0, 0);
	    	webview.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
		}
    }

    //----------------------------------------------------------------------
   	// 機能　　：フォントサイズ設定ﾀﾞｲｱﾛｸ用
   	// 制限事項：なし
   	//----------------------------------------------------------------------
    public WebSettings.TextSize getFontSize(){ 
    	return fontsize;
    }

    //----------------------------------------------------------------------
   	// 機能　　：フォントサイズ変更
   	// 制限事項：なし
   	//----------------------------------------------------------------------
    public void rotateFontSize(){
    	final WebSettings setting = webview.getSettings();
    	// Toggles NORMAL and LARGEST based on the WebView's current setting; any other size
    	// becomes NORMAL.
    	if (WebSettings.TextSize.NORMAL == setting.getTextSize()){
    		fontsize = WebSettings.TextSize.LARGEST;
    	} else {
    		fontsize = WebSettings.TextSize.NORMAL;
    	}
    	setting.setTextSize(fontsize);
    }
    
    //----------------------------------------------------------------------
   	// 機能　　：ボタンクリック処理(ﾌｫﾝﾄｻｲｽﾞは左右両方のViewを対象とする)
   	// 制限事項：なし
   	//----------------------------------------------------------------------
	@Override
    public void onClick(final View v) {
		if( v == closeBtn ){
			setInvisible(true);
		} else if (v == fontBtn) {
			// Font changes always apply to both the left and right panels taken from the manager,
			// whichever panel was clicked.
			mgr.getWebViewL().rotateFontSize();
        	mgr.getWebViewR().rotateFontSize();
		} else if ((v == rightBtn) && (MGV_MGWEBVIEW_TYPE_LEFT == view_type) && use_sw){
    		final int target_page = my_page - 1;
    		if (target_page != mgr.getWebViewR().my_page)	{
    			mgr.getWebViewR().setLocation(target_page-1);
    		}
    		// This panel must be hidden first: setInvisible clears mIsShowText, and setVisible
    		// does nothing while that flag is set.
    		setInvisible(true);
    		mgr.getWebViewR().setVisible(true);
		} else if ((v == leftBtn) && (MGV_MGWEBVIEW_TYPE_RIGHT == view_type) && use_sw) {
    		final int target_page = my_page + 1;
    		if (target_page != mgr.getWebViewL().my_page)	{
    			mgr.getWebViewL().setLocation(target_page-1);
    		}
    		setInvisible(true);
    		mgr.getWebViewL().setVisible(true);
		}
    }
}
