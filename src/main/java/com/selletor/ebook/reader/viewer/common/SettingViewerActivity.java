/*
 * Runs a settings screen built from an XML resource whose id arrives in the launching intent. The
 * screen shows either full screen or as a translucent dialog over a reader. parseLayoutXml turns
 * the resource into a tree of widget objects in which each page owns a list adapter. Showing a
 * page inflates its list and pushes it onto mViewHistory; BACK, a selector choice or a returning
 * image pick pops it again. Widgets write values through the shared preference manager, some at
 * once and some only when commitPreference runs on BACK or in onDestroy. Broadcasts from the
 * reader drive a loading dialog and can close the screen.
 */
package com.selletor.ebook.reader.viewer.common;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.util.ToshibaTtsUtils;
import com.talbeza.android.widget.SizeChangeCatchableLinearLayout;
import com.talbeza.android.widget.SizeChangeCatchableLinearLayout.OnSizeChangedListener;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.bookshelf.ShelfActivity;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;
import com.selletor.ebook.reader.viewer.ibunko.DownloadFont;
import com.selletor.ebook.reader.viewer.ibunko.ReaderActivity;
import com.selletor.ebook.reader.widget.TapAreaIndicator;
import com.selletor.ebook.reader.widget.TempCustomListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import jp.co.selletor.tospeakparameters.ToSpeakParameters;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Callers set the static caller activity with setActivity before launching, because
 * reader-specific behavior (touch blocking after rotation, BACK holding, TTS gating, tap-area
 * direction) depends on it.
 */
@SuppressWarnings("deprecation")
public class SettingViewerActivity extends CustomActivity {
	final String LOGTAG = "SettingViewerActivity";
	
	/**
	 * Saved-state key written only when the instance is recreated for an orientation change;
	 * finding it in onCreate starts the window in which touches are ignored.
	 */
	final String SAVEINSTANCE_KEY_CAUSED_ORIENTATION_CHANGE = "orientation_changed";
	/**
	 * Saved-state key carrying mIsChangeOtherApp across recreation, so a later onResume can still
	 * ask the viewer to restart rendering.
	 */
	final String SAVEINSTANCE_KEY_CAUSED_CHANGED_TO_OTHER_APP = "changed_to_other_app";

	// Bundle extra's key
	public static final String ARG_KEY_DATA = "data";
	/**
	 * Extra flag: true shows the screen as a translucent dialog, and false makes onCreate force
	 * the sound and TTS settings on regardless of the next two extras.
	 */
	public static final String ARG_KEY_AS_DIALOG = "asDialog";
	public static final String ARG_KEY_SHOW_SOUND_SETTINGS = "SHOW_SOUND_SETTINGS";
	public static final String ARG_KEY_ENABLE_TTS = "enableTts";
	/**
	 * Pages currently stacked on screen, with the root first and the visible page last; when it
	 * holds one entry, going back finishes the activity.
	 */
	private LinkedList<SettingBaseWidget> mViewHistory = null;
	private PublisPreferenceManager mPrefManager = null;
	/**
	 * Static, so it is shared by every instance and outlives a rotation; when null, the preference
	 * manager is given this screen's own window instead of the caller's.
	 */
	private static CustomActivity mActivity = null;
	/**
	 * Root of the widget tree; onDestroy commits and finalizes the whole tree through it.
	 */
	private SettingBaseWidget mRoot;
	/**
	 * Layout resource id taken from ARG_KEY_DATA; besides choosing the tree, it selects the value
	 * conversions used by toggles and selectors and the dialog sizing rules.
	 */
	private int mScreenLayoutXmlId;
	/**
	 * Distinct request codes let onActivityResult tell an image-pick return from a return from the
	 * speech engine settings.
	 */
	private final int SETTINGVIEWER_REQUESTIMAGE = 0x00001100;
	private final int TSS_REQUEST_CODE = 0x00001101;
	/**
	 * Length of the touch-ignore window that follows a rotation while a reader is the caller.
	 */
	private static final int WAIT_CONTENT_LOADING_TIMEOUT_TIME = 500; // msec
	/**
	 * Dialog width as a fraction of the display's shorter side.
	 */
	private final float DIALOG_SIZE_WIDTH_RATIO = 0.8f;
	/**
	 * Dialog width in pixels, computed once in initDialogSizeLayoutParams before any page is
	 * shown.
	 */
	private float DIALOG_VIEWSIZE_WIDTH;
	
	/**
	 * True while the user is treated as away in another app; onPause and onSaveInstanceState set
	 * it, onResume consumes it, and closing the last page by BACK clears it.
	 */
	private boolean mIsChangeOtherApp = false;
	
	// 回転直後、コンテンツのロード待ちの間はタッチイベントを無視する
	private static boolean mWaitContentLoading = false;
	/**
	 * Static so that a timeout posted by one instance still reopens touch dispatch after the
	 * activity has been recreated.
	 */
	private static final Runnable mWaitContentLoadingTimeoutRunner = new Runnable() {
		@Override
		public void run() {
			mWaitContentLoading = false;
		}
	};
	/**
	 * One static handler shared by all instances, so a recreated instance can cancel and repost
	 * the single pending timeout.
	 */
	private static final Handler mWaitContentLoadingHandler = new Handler();
	private boolean mAsDialog = false;
	private boolean mShowSoundSetting = false;

	private boolean mEnableTts = false;

	/**
	 * Window alpha applied only in dialog mode, leaving the reader faintly visible behind the
	 * settings.
	 */
	private final float DIALOG_MODE_ALPHA = 0.9f;
	
	/**
	 * Row kinds used by the page adapter for view recycling; VIEWTYPE_MAX is only a count, and its
	 * ordinal, 6, is what getViewTypeCount reports.
	 */
	private enum WidgetViewType {
		PAGE, SLIDER, TOGGLES, SELECTOR, INITIALIZER, CHECKBOX, VIEWTYPE_MAX;
		/**
		 * Chooses the kind by instanceof; any widget not matched, such as a nested page or the
		 * TTS-settings entry, falls back to PAGE.
		 */
		static WidgetViewType valueOf(SettingBaseWidget w){
			WidgetViewType viewtype = PAGE;
			if(w instanceof SettingSlider){
				viewtype = SLIDER;
			}
			else if(w instanceof SettingToggles){
				viewtype = TOGGLES;
			}
			else if(w instanceof SettingSelector){
				viewtype = SELECTOR;
			}
			else if(w instanceof SettingInitializer){
				viewtype = INITIALIZER;
			}
			else if(w instanceof SettingCheckbox){
				viewtype = CHECKBOX;
			}
			return viewtype;
		}
	};

	/**
	 * Loading dialog created on the reader's show broadcast; while it is non-null the reset button
	 * does nothing.
	 */
	private MGDialogManager	mDlgMgr	= null;
	/**
	 * Created lazily by the tap-area slider and the reset button, and torn down on every pause.
	 */
	private TapAreaIndicator mTapAreaIndicator = null;

	/**
	 * Stores the caller in the static field read by onCreate and the widgets; it must be called
	 * before this activity starts.
	 */
	public static void setActivity(CustomActivity activity) {
		mActivity = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getExtras() must return a bundle here, since a launch with no extras fails on this line;
		// a missing layout key yields 0.
		mScreenLayoutXmlId = getIntent().getExtras().getInt(ARG_KEY_DATA);
	
		mAsDialog = getIntent().getExtras().getBoolean(ARG_KEY_AS_DIALOG, false);
		
		mShowSoundSetting = getIntent().getExtras().getBoolean(ARG_KEY_SHOW_SOUND_SETTINGS, false);
		mEnableTts = getIntent().getExtras().getBoolean(ARG_KEY_ENABLE_TTS, false);
		// The full-screen viewer settings always offer sound and TTS, so the extras only matter in
		// dialog mode.
		if(!mAsDialog){
			//ビューア用設定画面
			mShowSoundSetting = true;
			mEnableTts = true;
		}

		// Theme, title feature and alpha are applied before super.onCreate and before any content
		// view exists, because the platform refuses requestFeature once content has been set.
		if (mAsDialog) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setTheme(R.style.Theme_TransparencyBGDialog_Lollipop);
			} else {
				setTheme(R.style.Theme_TransparencyBGDialog);
			}
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);

			WindowManager.LayoutParams layout = getWindow().getAttributes();
			layout.alpha = DIALOG_MODE_ALPHA;
			getWindow().setAttributes(layout);
		}
		super.onCreate(savedInstanceState);

		// Touch blocking starts only when the saved state came from a rotation and the caller is a
		// reader, giving the reader time to reload its content.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(SAVEINSTANCE_KEY_CAUSED_ORIENTATION_CHANGE)
					&& mActivity instanceof ReaderActivity) {
				// "回転による"onSaveInstanceState呼び出しの場合だけ、コンテンツロード待ち初期化対象とする
				mWaitContentLoading = true;
				// Removing any pending runnable first restarts the 500 ms count instead of letting
				// an older timeout reopen touches early.
				mWaitContentLoadingHandler.removeCallbacks(mWaitContentLoadingTimeoutRunner);
				mWaitContentLoadingHandler.postDelayed(mWaitContentLoadingTimeoutRunner,
						WAIT_CONTENT_LOADING_TIMEOUT_TIME);
			}

			// Restores the away flag so onResume of the new instance still sends the restart
			// request.
			mIsChangeOtherApp = savedInstanceState.getBoolean(SAVEINSTANCE_KEY_CAUSED_CHANGED_TO_OTHER_APP, false);
		}
		// Must run before parseLayoutXml, because showView reaches increaseView, which reads
		// DIALOG_VIEWSIZE_WIDTH.
		initDialogSizeLayoutParams();
		// The history must exist before parsing, since showView on the root pushes into it.
		mViewHistory = new LinkedList<SettingViewerActivity.SettingBaseWidget>();
		mPrefManager = PublisPreferenceManager.getInstance();
		if (mPrefManager == null) {
			throw new RuntimeException("SettingViewerActivity:PublisPreferenceManager couldn't create");
		}

		// Preference changes are applied to the caller's window when one is known, so the reader
		// under the dialog reflects them; a reader caller is also handed to the manager.
		if (mActivity != null) {
			if (mActivity instanceof ReaderActivity) {
				mPrefManager.setReaderActivity(mActivity);
			}
			mPrefManager.setWindow(mActivity.getWindow());
		} else {
			mPrefManager.setWindow(getWindow());
		}

		// Parsing builds the whole widget tree; showView on the root then inflates its list and,
		// through increaseView, makes it the content and the first history entry.
		mRoot = parseLayoutXml(mScreenLayoutXmlId);
		((SettingPage) mRoot).showView();
		// For these four top-level layouts in dialog mode, each size change re-sets the window
		// content with the view's measured height, so the dialog follows the list's real height.
		if(mAsDialog && ( mScreenLayoutXmlId == R.xml.setting_comic_top ||
						  mScreenLayoutXmlId == R.xml.setting_viewer_epub_fixedlayout_top ||
						 (mScreenLayoutXmlId == R.xml.setting_viewer_omf_advanced_top ) ||
						  mScreenLayoutXmlId == R.xml.setting_viewer_pdf_top))
		{
			((SizeChangeCatchableLinearLayout)((SettingPage) mRoot).getPageView()).setOnSizeChangedListener(new OnSizeChangedListener(){
				@Override
				public void onSizeChanged(){
					View view = ((SettingPage) mRoot).getPageView();
					LayoutParams specified = view.getLayoutParams();
					specified.height = view.getHeight();
					getWindow().setContentView(view, specified);
				}
			});
		}
		
		// Registered last and unregistered in onDestroy; the reader-supplied filter delivers the
		// loading, dismiss, close and error broadcasts handled by mReceiver.
		registerReceiver(mReceiver, ReaderActivity.getErrorAndLoadingDialogFilter());		// ダイアログ表示/非表示を受け取るBroadcastReceiver登録
	}

	/**
	 * Marks the application as out of memory and closes this screen; the receiver calls it on any
	 * failure while showing the loading dialog.
	 */
	private void handleOutOfMemoryError() {
		// OutOfMemoryError発生時の処理。本Activityを終了する。
		PBApplication pbApp = (PBApplication)getApplication();
		pbApp.setOutOfMemoryState();

		finish();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Returning from another app asks the viewer to resume rendering once, then clears the
		// flag so a later resume sends nothing.
		if( mIsChangeOtherApp == true ){
			ViewerUtil.sendRestartRendering(this);
			mIsChangeOtherApp = false;
		}
	}
	
	@Override
	protected void onPause() {
	      // The tap-area indicator is finalized on every pause; the widgets recreate it on next
	      // use.
	      if (mTapAreaIndicator != null) {
	          mTapAreaIndicator.finalizeTapAreaIndicator();
	          mTapAreaIndicator = null;
	      }
		super.onPause();
		// 回転時以外はPauseと判断してRenderingを一時停止させる
		if (!isCausedRotation() && !this.isFinishing()) {
			// Only a real departure, neither a rotation nor finishing, tells the viewer to pause
			// rendering; the flag pairs this with the restart in onResume.
			ViewerUtil.sendChangeOtherApp(this);
			mIsChangeOtherApp = true;
		}
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean onKey = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While the reader reports it is not ready to display, BACK is consumed without
			// popping a page.
			if (mActivity instanceof ReaderActivity
				&& !((ReaderActivity)mActivity).isReadyToDisplay()) {
				// ボタン操作無効状態のときのKEYCODE_BACK動作は保留
				return true;
			}
			// The page's onKey pops it through decreaseView, finishing the activity when it was
			// the last, and its widgets then commit pending values; the page object stays usable
			// after leaving the history.
			if (mViewHistory.peek() instanceof SettingPage) {
				SettingPage page = (SettingPage) mViewHistory.getLast();
				onKey = page.onKey(page.getPageView(), keyCode, event);
				page.commitPreference();
				return onKey;
			}
		}
		// Keys other than BACK, and BACK when no page is stacked, go to the default handling.
		onKey = super.onKeyUp(keyCode, event);
		return onKey;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An image picked by a selector item flagged loadImageFromOtherApp arrives here.
		if (resultCode == RESULT_OK && requestCode == SETTINGVIEWER_REQUESTIMAGE) {
			try {
				Uri uri = data.getData();
				String[] projection = new String[] {
						MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME
				};
				// Column 0 of the projection is the DATA column; the first row's path becomes the
				// background preference, and any failure is swallowed.
				Cursor c = managedQuery(uri, projection, null, null, null);
				if( c != null ){
					if( c.moveToFirst() ){
						String fullpath = c.getString(0);
						mPrefManager.setPreferenceValue(R.string.setting_key_background, fullpath);
					}	
				}
			} catch (Exception e) {}
		}else if( requestCode ==TSS_REQUEST_CODE ){
			// On API 14 and later, returning from the speech engine settings sets a
			// user-dictionary update request through a context created for the engine's package.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				try {
					Context ttsContext = createPackageContext(ToshibaTtsUtils.TTS_PACKAGE_NAME, Context.CONTEXT_IGNORE_SECURITY);
					ToSpeakParameters params = new ToSpeakParameters(ttsContext);
					params.setUserDicUpdateRequest(true);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Returns early so the page that opened the engine settings stays on screen.
			return;
		 }
		// Any other return, including a cancelled image pick, pops the top page, taking the user
		// from the selector back to the page that opened it.
		decreaseView();
	}

	/**
	 * Pending widget values are committed and written out before finalization clears widget
	 * contexts and unregisters slider observers.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		mRoot.commitPreference();
		mPrefManager.commit();

		mViewHistory.clear();
		mViewHistory = null;

		mRoot.finalization();
		mRoot = null;
		mPrefManager.setWindow(null);
		// The reader link survives a rotation-driven destroy and is cleared only when the screen
		// really closes.
		if (this.isFinishing()) {
			mPrefManager.setReaderActivity(null);
		}
		
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mDlgMgr != null) {
			// 作成したダイアログはここで破棄する。
			mDlgMgr.closeProgressDlg();
			mDlgMgr = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The orientation flag is written only for a rotation that is not a finish, and removed
		// otherwise, so a plain restore never starts touch blocking.
		if (!this.isFinishing() && ((getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) > 0)) {
			outState.putBoolean(SAVEINSTANCE_KEY_CAUSED_ORIENTATION_CHANGE, true);
		} else {
			// 回転遷移時フラグはクリア
			outState.remove(SAVEINSTANCE_KEY_CAUSED_ORIENTATION_CHANGE);
		}
		// Any save not caused by rotation, such as moving to the background, counts as leaving for
		// another app, and the flag is saved along with the state.
		if( !isCausedRotation() ){
			mIsChangeOtherApp = true;
		}
		outState.putBoolean(SAVEINSTANCE_KEY_CAUSED_CHANGED_TO_OTHER_APP, mIsChangeOtherApp);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches are swallowed during the post-rotation window until the timeout clears the flag.
		if (mWaitContentLoading) {
			return true;
		}

		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d("MIRA", "SettingViewerActivity>>onWindowFocusChanged().SDK="+String.valueOf(android.os.Build.VERSION.SDK_INT));
	    // Stays 0, meaning no cap, except on KitKat in dialog mode.
	    int MaxHeight = 0; // Max Height of View
	    
	   	// Worked example: a 1280-pixel-high display with ShelfActivity.Bar of 50 gives 1280 − 100
	   	// − 8 = 1172 pixels.
	   	if( (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)&& mAsDialog){
	   		DisplayMetrics dm = new DisplayMetrics();
     	    getWindowManager().getDefaultDisplay().getMetrics(dm);
     	    int H = dm.heightPixels;
     	    MaxHeight = H -(ShelfActivity.Bar)*2 - 8;
			Log.d("MIRA", "SettingViewerActivity>>onWindowFocusChanged()>>000>>MaxHeight="+MaxHeight+".StatusBarHeight="+ShelfActivity.Bar+".H="+H+".android.os.Build.VERSION_CODES="+String.valueOf(android.os.Build.VERSION.SDK_INT));
	    }
	    
		// The comic top dialog is re-laid out at the fixed dialog width and its current height,
		// clamped to the cap when there is one.
		if (mAsDialog && mScreenLayoutXmlId == R.xml.setting_comic_top) {
			Log.d("MIRA", "SettingViewerActivity>>onWindowFocusChanged()>>1");
			LayoutParams specified = new LayoutParams((int) DIALOG_VIEWSIZE_WIDTH, LayoutParams.WRAP_CONTENT);
			View view = ((SettingPage) mViewHistory.getLast()).getPageView();
			specified.height = view.getHeight();
			
			 // The clamp applies only when a cap was computed; otherwise the view keeps its
			 // measured height.
			 if( MaxHeight > 0 && specified.height > MaxHeight){
				// DIALOG height is too large
			   	specified.height = MaxHeight;
			}
			getWindow().setContentView(view, specified);
		}
		else if(MaxHeight > 0)
		{
			// Other layouts are re-laid out only when a cap exists, keeping the measured height up
			// to that cap.
			LayoutParams specified = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			View view = ((SettingPage) mViewHistory.getLast()).getPageView();
			if( view.getHeight() <= MaxHeight)
				specified.height=view.getHeight();
			else
				specified.height = MaxHeight;
			Log.d("MIRA", "SettingViewerActivity>>onWindowFocusChanged()>>2>>MaxHeight="+MaxHeight+".StatusBarHeight="+ShelfActivity.Bar+".H_fix="+specified.height);
			getWindow().setContentView(view, specified);
		}
	}
	
	/**
	 * True only for the three novel viewer layouts.
	 */
	public boolean isNovelViewerSetting(){
		return mScreenLayoutXmlId == R.xml.setting_viewer_top || mScreenLayoutXmlId == R.xml.setting_viewer_epub_novel_top || mScreenLayoutXmlId == R.xml.setting_viewer_xmdf_novel_top;
	}
	
	/**
	 * Reads the pending configuration changes, so the result is meaningful while the activity is
	 * being torn down for a change.
	 */
	private boolean isCausedRotation(){
		return (getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) > 0;
	}
	
	private void initDialogSizeLayoutParams() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float min = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
		// scaledDensity cancels out, so the width is 80% of the shorter side: a 720×1280 display
		// gives 576 pixels.
		float scaledWidth = (min * dm.scaledDensity) * DIALOG_SIZE_WIDTH_RATIO / dm.scaledDensity;
		DIALOG_VIEWSIZE_WIDTH = scaledWidth;
	}

	/**
	 * Measures the decor's first child, the frame now holding the content, so a new page can open
	 * at the height of the page it replaces.
	 */
	@SuppressWarnings("deprecation")
	ViewGroup.LayoutParams getDefaultSizeLayoutParams() {
		Rect rect = new Rect();
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		ViewGroup rootFrame = (ViewGroup) decor.getChildAt(0);
		rootFrame.getDrawingRect(rect);

		final int frameWidth = rect.right - rect.left;
		final int frameHeight = rect.bottom - rect.top;
		return new ViewGroup.LayoutParams(frameWidth, frameHeight);
	}
	
	private void increaseView(SettingPage page) {
		View view = page.getPageView();
		if (mAsDialog) {
			LayoutParams specified = new LayoutParams((int) DIALOG_VIEWSIZE_WIDTH, LayoutParams.WRAP_CONTENT);
			// The root page, pushed onto an empty history, wraps its content; later pages take the
			// current frame height, measured before setContentView swaps the view.
			if (mViewHistory.size() >= 1) {
				LayoutParams lp = getDefaultSizeLayoutParams();
				specified.height = lp.height;
			}
			getWindow().setContentView(view, specified);
		} else {
			getWindow().setContentView(view);
		}

		// The page is appended after it is shown, so the last history entry always matches the
		// visible view.
		mViewHistory.add(page);
	}

	/**
	 * Pops the visible page, or finishes the activity when only the root remains.
	 */
	private void decreaseView() {
		int numView = mViewHistory.size();
		// A BACK on the last page is not a departure to another app, so the flag is cleared before
		// finishing.
		if (numView <= 1) {
			mIsChangeOtherApp = false;// 戻るタップの場合、
			finish();
		} else {
			SettingBaseWidget previous = mViewHistory.get(numView - 2);
			SettingBaseWidget top = mViewHistory.get(numView - 1);
			// The previous page is shown with the same sizing rule as increaseView, at the height
			// of the frame being left.
			if (mAsDialog) {
				LayoutParams specified = new LayoutParams((int) DIALOG_VIEWSIZE_WIDTH, LayoutParams.WRAP_CONTENT);
				if (mViewHistory.size() > 1) {
					LayoutParams lp = getDefaultSizeLayoutParams();
					specified.height = lp.height;
				}
				getWindow().setContentView(((SettingPage) previous).getPageView(), specified);
			} else {
				getWindow().setContentView(((SettingPage) previous).getPageView());
			}
			// Resets every list in the previous page's content frame to its first row.
			FrameLayout listframe = (FrameLayout) ((SettingPage) previous).getPageView().findViewById(
					R.id.setting_preference_contents);
			for (int i = 0; i < listframe.getChildCount(); ++i) {
				View v = listframe.getChildAt(i);
				if (v instanceof ListView) {
					ListView listview = (ListView) v;
					listview.setSelection(0);
				}
			}
			// Removed only after the previous page is shown, so the history never points at a page
			// that is off screen.
			mViewHistory.remove(top);
		}
	}

	/**
	 * Pages nest through a stack: parent is always the innermost open SettingPage, or null before
	 * the first one.
	 */
	private SettingPage parseLayoutXml(int resId) {
		XmlResourceParser parser = getResources().getXml(resId);
		SettingBaseWidget parent = null;
		try {
			Stack<SettingBaseWidget> parentStack = new Stack<SettingBaseWidget>();
			for (;;) {
				int type = parser.next();
				// getName gives null for non-tag events, but the name is only compared for start
				// and end tags.
				String tagName = parser.getName();
				if (type == XmlPullParser.END_DOCUMENT) {
					// end
					break;
				} else if (type == XmlPullParser.START_TAG) {
					SettingBaseWidget widget = createWidget(tagName, parser);
					if(widget != null){
						// A widget joins its enclosing page before it is pushed, so a nested
						// SettingPage becomes a row of its parent; the root has no parent and is
						// added nowhere.
						if(null != parent){
							//TTSはインストールされている場合のみリストに表示する。
							if((widget.getPreferenceKey() != R.string.setting_key_tts)||ToshibaTtsUtils.isTtsInstalled(this)){
								((SettingPage) parent).addView(widget);
							}
						}
						// Only pages become parents; rows of other kinds never receive children.
						if (tagName.equals("SettingPage")) {
							parent = parentStack.push(widget);
						}
					}
				} else if (type == XmlPullParser.END_TAG) {
					// Closing a page pops it and makes the enclosing page the parent again; when
					// the root closes, the stack is empty, peek throws, and parent keeps the
					// popped root as the return value.
					if (tagName.equals("SettingPage")) {
						parent = parentStack.pop();
						try {
							parent = parentStack.peek();
						} catch (EmptyStackException empty) {
						}
					}
				}
			}
		} catch (XmlPullParserException xppe) {
			// A parse error is only logged; the method then returns whichever page parent held,
			// which may be null or a nested page.
			Log.e("PUBLIS", "XmlPullParserException :" + xppe.getMessage());
		} catch (IOException ie) {
			Log.e("PUBLIS", "IOException :" + ie.getMessage());
		} finally {
			parser.close();
		}
		return (SettingPage) parent;
	}

	/**
	 * Unrecognized tags, such as item children, give null and are skipped. Toggles and selectors
	 * receive the parser itself and read past their own end tag before returning.
	 */
	private SettingBaseWidget createWidget(String tagName, XmlResourceParser parser) {
		SettingBaseWidget widget = null;
		AttributeSet attrs = Xml.asAttributeSet(parser);
		if (tagName.equals("SettingPage")) {
			widget = new SettingPage(this, attrs);
		} else if (tagName.equals("SettingSlider")) {
			widget = new SettingSlider(this, attrs);
		} else if (tagName.equals("SettingToggles")) {
			widget = new SettingToggles(this, parser);
		} else if (tagName.equals("SettingSelector")) {
			widget = new SettingSelector(this, parser);
		} else if (tagName.equals("SettingInitializer")) {
			widget = new SettingInitializer(this, parser);
		} else if (tagName.equals("SettingCheckbox")) {
			widget = new SettingCheckbox(this, parser);
			// The sound checkbox is dropped entirely unless the sound settings were enabled in
			// onCreate.
			if(widget.getPreferenceKey() == R.string.setting_key_sound){
				if(!mShowSoundSetting){
					widget = null;
				}
			}
		}else if (tagName.equals("SettingShowTtsSetting")) {
			widget = new SettingShowTtsSetting(this, attrs);
		}
		return widget;
	}
	
	/**
	 * Row that opens the speech engine's own settings screen instead of a page of this tree.
	 */
	private class SettingShowTtsSetting extends SettingBaseWidget {
		public SettingShowTtsSetting(Context context, AttributeSet attrs) {
			super(context, R.layout.setting_page_item, attrs);
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.setClassName(ToshibaTtsUtils.TTS_PACKAGE_NAME, ToshibaTtsUtils.getTtsSettingaClassName());
			intent.setAction(Intent.ACTION_MAIN);
			try {
				// The result returns to onActivityResult under TSS_REQUEST_CODE; if no activity
				// handles the intent, the failure is only printed.
				startActivityForResult(intent,TSS_REQUEST_CODE);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		public View getView(View convertView) {
			// The arrow is added only to a freshly inflated row, so a recycled row keeps a single
			// arrow.
			if (convertView == null) {
				convertView = getView(R.layout.setting_page_item);
				LinearLayout lLayout = (LinearLayout) convertView.findViewById(R.id.setting_page_child_frame_right);
				if (lLayout != null) {
					ImageView iv = new ImageView(mContext);
					iv.setBackgroundResource(R.drawable.productslist_arrow);
					LayoutParams lprams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
					lLayout.addView(iv, lprams);
				}
			}
			TextView tv = (TextView) convertView.findViewById(android.R.id.title);
			if (tv != null) 
			{
				String title = getTitle();
				tv.setText(title);
			}
			return convertView;
		}
	}

	/**
	 * Row holding one button that resets a list of preference keys to their defaults.
	 */
	private class SettingInitializer extends SettingBaseWidget {
		ArrayList<Integer> mNeedInitList = null;
		Button mButton = null;

		public SettingInitializer(Context context, XmlPullParser parser) {
			super(context, R.layout.setting_listview, Xml.asAttributeSet(parser));
			mNeedInitList = new ArrayList<Integer>();
			AttributeSet attrs = Xml.asAttributeSet(parser);

			// Reads initialize1, initialize2 and so on until the first missing number: with
			// initialize1 and initialize2 present but no initialize3, the list holds two keys. On
			// that stop, android:title is read as a string resource.
			for (int i = 0; ; ++i) {
				int resId = attrs.getAttributeResourceValue(null, "initialize" + Integer.toString(i + 1), -1);
				if (resId == -1) {
					String ns = "http://schemas.android.com/apk/res/android";
					int strResId = attrs.getAttributeResourceValue(ns, "title", -1);
					if (strResId != -1) {
						setTitle(getString(strResId));
					}
					break;
				}
				mNeedInitList.add(resId);
			}
		}

		@Override
		public View getView(View convertView) {
			if (convertView == null) {
				convertView = getView(R.layout.setting_initializer);
			}

			mButton = ((Button) convertView.findViewById(R.id.setting_initializer_button));
			if (mButton != null) {
				String title = getTitle();
				if (title != null) {
					mButton.setText(title);
				}

				// The listener is attached on every getView, so a recycled row's button always
				// resets this widget's keys.
				mButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Resetting is skipped entirely while a loading dialog is showing.
						if( mDlgMgr == null )	// メニュー選択で実行中のものがなければ実行する
						{
							for (int i = 0; i < mNeedInitList.size(); ++i) {
								int prefkey = mNeedInitList.get(i);
								mPrefManager.initPreferenceValue(prefkey);
								// Resetting a tap-area key flashes the indicator and then hides it
								// with animation, so the user sees the restored area.
								if( prefkey == R.string.setting_key_novel_tap_page_move_area || prefkey == R.string.setting_key_comic_tap_page_move_area )
								{
									if( mTapAreaIndicator == null )
										mTapAreaIndicator = createTapAreaIndicator();
									mTapAreaIndicator.show(mContext);
									mTapAreaIndicator.hideWithAnimation(mContext, false);
								}
							}
						}
					}
				});
			}
			return convertView;
		}

		/**
		 * The row itself is not clickable; only its button reacts to touches.
		 */
		@Override
		public boolean isEnabled() {
			return false;
		}
	}
	
	/**
	 * Tap areas are drawn for horizontal page progression unless a reader caller reports
	 * otherwise.
	 */
	private TapAreaIndicator createTapAreaIndicator() {
		boolean isHorizontalPagePageProgression = true;
		if ((mActivity instanceof ReaderActivity) && !((ReaderActivity) mActivity).isHorizontalPagePageProgression()) {
			isHorizontalPagePageProgression = false;
		}

		return (new TapAreaIndicator(this, isHorizontalPagePageProgression));
	}
	
	/**
	 * Checkbox row whose change is held until commitPreference.
	 */
	private class SettingCheckbox extends SettingBaseWidget {
        /**
         * Held weakly so a recycled row's checkbox is not kept alive by this widget.
         */
        private WeakReference<CheckBox> mCheckBox = null;
        // 選択されたらクリックイベントを受け取り、Value(true:1 false:0)を保持する
        private int mCheckedValue = -1;
                
        public SettingCheckbox(Context context, AttributeSet attrs) {
            super(context, R.layout.setting_preference, attrs);
        }
        
        @Override
        public View getView(View convertView) {
            if (convertView == null) {
                convertView = getView(R.layout.setting_preference);
            }
            
            TextView tv = (TextView) convertView.findViewById(R.id.pref_title);
            if (tv != null) {
                String title = getTitle();
                tv.setText(title);
            }
            
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup viewGroup = (ViewGroup) convertView.findViewById(R.id.pref_widget_frame);
            
            if (viewGroup != null) {
                // A recycled row may already hold the checkbox; inflating only when it is absent
                // keeps one per row.
                if (viewGroup.findViewById(R.id.preference_checkbox) == null) {
                    inflater.inflate(R.layout.setting_preference_checkbox, viewGroup);
                }
                
                mCheckBox = new WeakReference<CheckBox>((CheckBox) convertView.findViewById(R.id.preference_checkbox));
                
                CheckBox cb = mCheckBox.get();
                if (cb != null) {
                    // Any stored value above 0 shows as checked.
                    cb.setChecked(getPreferenceValueInt() > 0);
                    cb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only a user click records a value, 1 for checked and 0 for
                            // unchecked; the -1 sentinel means commit writes nothing.
                            mCheckedValue = ((CheckBox) view).isChecked() == false ? 0:1;
                        }
                    });
                }
            }
            return convertView;
        }
        
        @Override
        public boolean isEnabled() {
            return false;
        }
        
        @Override
        public void commitPreference() {
            if(mCheckedValue != -1) {
                setPreferenceValue(mCheckedValue);
            }
        }
    }
	
	/**
	 * Row of toggle buttons behaving as a single choice, built from the item children of its tag.
	 */
	@SuppressWarnings("unused")
	private class SettingToggles extends SettingBaseWidget implements CompoundButton.OnCheckedChangeListener {
		/**
		 * The currently selected button, held weakly; it starts empty so getView can detect that
		 * no stored value matched.
		 */
		WeakReference<ToggleButton> mEnabled = new WeakReference<ToggleButton>(null);
		ArrayList<ToggleItem> mToggleItemList = null;
		/**
		 * Set by any user click, so values set programmatically in getView are never saved unless
		 * the user touches a toggle.
		 */
		boolean mIsClicked = false;

		/**
		 * The base constructor reads the SettingToggles tag's own attributes while the parser
		 * still sits on its start tag; the loop then reads until the matching end tag, where the
		 * parser is left for parseLayoutXml to continue.
		 */
		public SettingToggles(Context context, XmlResourceParser parser) {
			super(context, R.layout.setting_toggles, Xml.asAttributeSet(parser));
			mToggleItemList = new ArrayList<ToggleItem>();
			if (mToggleItemList == null) {
				throw new RuntimeException("Couldn't create ArrayList<ToggleItem>");
			}
			try {
				for (;;) {
					int type = parser.getEventType();
					String tagName = parser.getName();
					if (tagName.equals("SettingToggles")) {
						if (type == XmlPullParser.END_TAG) {
							break;
						}
					} else if (tagName.equals("item")) {
						addToggle(Xml.asAttributeSet(parser), mToggleItemList);
						parser.next();
					}
					parser.next();
				}
			} catch (XmlPullParserException xppe) {
				Log.e("PUBLIS", "XmlPullParserException :" + xppe.getMessage());
			} catch (IOException ie) {
				Log.e("PUBLIS", "XmlPullParserException :" + ie.getMessage());
			}
		}

		/**
		 * The newly checked button becomes unclickable so a tap cannot uncheck it, and the
		 * previous selection is unchecked and made clickable again.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ToggleButton tb = mEnabled.get();
			if (tb != null) {
				tb.setChecked(false);
				tb.setClickable(true);
			}
			buttonView.setClickable(false);
			mEnabled.clear();
			mEnabled = new WeakReference<ToggleButton>((ToggleButton) buttonView);
		}

		/**
		 * Item text defaults to empty; the value comes from the item's bundle extra when one
		 * parses, otherwise from the resource id in android:value, and otherwise from the item's
		 * index.
		 */
		void addToggle(AttributeSet attrs, ArrayList<ToggleItem> toggleArray) {
			TypedArray a = mContext.obtainStyledAttributes(attrs, new int[] {
					android.R.attr.value, android.R.attr.text
			});
			String text = a.getString(1);
			if (text == null) {
				text = "";
			}
			int value = 0;
			// parseBundleExtra gives null when the platform rejects the item's attributes as a
			// bundle extra, which selects the android:value path.
			Bundle data = parseBundleExtra("item", attrs);
			if (data != null) {
				// The extra must be named integer; without it the index is used, so the third item
				// gets 2.
				value = data.getInt("integer", toggleArray.size());
			} else {
				value = a.getResourceId(0, toggleArray.size());
			}
			ToggleItem item = new ToggleItem(text, value);
			toggleArray.add(item);
			a.recycle();
		}

		class ToggleItem {
			String text;
			int value;

			public ToggleItem(String title, int keyValue) {
				text = title;
				value = keyValue;
			}
		}

		/**
		 * Writes the value tag of the selected button, only after a user click.
		 */
		@Override
		public void commitPreference() {
			ToggleButton tb = mEnabled.get();
			if (tb != null && mIsClicked) {
				setPreferenceValue(tb.getTag(R.string.setting_view_tag_key));
			}
		}

		@Override
		public View getView(View convertView) {

			boolean isCreateNecessary = false;
			// A recycled LinearLayout whose child count differs from the item count is discarded
			// and rebuilt.
			if (convertView instanceof LinearLayout) {
				int childNum = ((LinearLayout) convertView).getChildCount();
				if (childNum != mToggleItemList.size()) {
					isCreateNecessary = true;
				} else {
					isCreateNecessary = false;
				}
			}
			LinearLayout frame = null;
			if (convertView == null || isCreateNecessary) {
				convertView = getView(R.layout.setting_toggles);
				frame = (LinearLayout) convertView.findViewById(R.id.setting_toggles_toggleframe);
				createToggle(frame);
			} else {
				frame = (LinearLayout) convertView.findViewById(R.id.setting_toggles_toggleframe);
			}
			// The stored value is compared with the item values, not with positions.
			int storedValue = getPreferenceValueInt();
			storedValue = convertPreferenceValueToItemValue(storedValue);
			
			for (int i = 0; i < mToggleItemList.size(); ++i) {
				ToggleItem item = mToggleItemList.get(i);
				ToggleButton btn = (ToggleButton) frame.getChildAt(i);
				// Listeners and tags are reset on every getView, so a recycled row reflects this
				// widget's items.
				btn.setOnCheckedChangeListener(this);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mIsClicked = true;
					}
				});
				btn.setTextOff(item.text);
				btn.setTextOn(item.text);
				btn.setText(item.text);
				btn.setTag(R.string.setting_view_tag_key, item.value);

				// Checking a button fires onCheckedChanged, which records it as the selection.
				if (item.value == storedValue) {
					btn.setChecked(true);
				}
			}
			// When no item value matched the stored value, the first toggle is checked.
			if (mEnabled.get() == null) {
				// 登録がない場合、1つ目にチェックを入れる
				((ToggleButton) frame.getChildAt(0)).setChecked(true);
			}
			return convertView;
		}

		/**
		 * Adds one equally weighted button per item, filling the frame.
		 */
		private void createToggle(LinearLayout frame) {
			if (frame != null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for (int i = 0; i < mToggleItemList.size(); ++i) {
					ToggleButton btn = (ToggleButton) inflater.inflate(R.layout.setting_toggle_item, null);
					frame.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
				}
			}
		}
		
		/**
		 * Changes the stored value only for the page-animation key in the XMDF novel layout;
		 * elsewhere the stored value is used as is.
		 */
		private int convertPreferenceValueToItemValue(int value) {
			int ret = value;
			if (mPreferenceKey == R.string.setting_key_page_animation) {
				if (mScreenLayoutXmlId == R.xml.setting_viewer_xmdf_novel_top) {
					switch (value) {
					case R.id.btn_set_oper_pa_none:
						ret = R.id.btn_set_oper_pa_none;
						break;
					case R.id.btn_set_oper_pa_slide:
						ret = R.id.btn_set_oper_pa_slide;
						break;
					case R.id.btn_set_oper_pa_curl:
						ret = R.id.btn_set_oper_pa_slide;		//カール選択時はスライドとする
						break;
					default:
						ret = R.id.btn_set_oper_pa_slide;
						break;
					}
				}
			}
			return ret;
		}
	}

	/**
	 * Single-choice list whose items come from the item children of its tag.
	 */
	private class SettingSelector extends SettingBaseWidget implements AdapterView.OnItemClickListener {
		private SelectorItemAdapter mAdapter = null;
		private int mItemViewResId = 0;
		/**
		 * Position of the stored choice, filled by initPreferenceValue; -1 marks no row as chosen.
		 */
		private int mSelected = -1;

		/**
		 * Reads the SettingSelector tag's own attributes for the row layout, then its items,
		 * stopping at the matching end tag, where the parser is left for parseLayoutXml.
		 */
		public SettingSelector(Context context, XmlPullParser parser) {
			super(context, R.layout.setting_listview, Xml.asAttributeSet(parser));
			mAdapter = new SelectorItemAdapter(context);

			try {
				for (;;) {
					int type = parser.getEventType();
					String tagName = parser.getName();

					if (tagName.equals("SettingSelector")) {
						if (type == XmlPullParser.END_TAG) {
							break;
						} else {
							// An android:layout attribute on the selector tag sets the layout for
							// its item rows.
							setAttributes(Xml.asAttributeSet(parser));
						}
					} else if (tagName.equals("item")) {
						// After an item is read, the parser is moved past it by the extra next
						// call.
						mAdapter.add(new SelectorItem(Xml.asAttributeSet(parser)));
						parser.next();
					}
					parser.next();
				}

			} catch (XmlPullParserException xppe) {
				Log.e("PUBLIS", "XmlPullParserException :" + xppe.getMessage());
			} catch (IOException ie) {
				Log.e("PUBLIS", "IOException :" + ie.getMessage());
			}

		}

		/**
		 * An item carrying the loadImageFromOtherApp flag opens an image picker instead of storing
		 * its position.
		 */
		private class SelectorItem {
			protected static final int LOADIMAGE_FROM_OTHERAPP = 1;
			String mItemName;
			int mFlags;
			int mBackground;

			public SelectorItem(String itemname, int flag) {
				mItemName = itemname;
				mFlags = flag;
			}

			/**
			 * A missing android:text aborts the item with NotFoundException; android:background is
			 * an optional icon resource.
			 */
			public SelectorItem(AttributeSet set) {
				TypedArray ary = obtainStyledAttributes(set, new int[] {
						android.R.attr.background, android.R.attr.text
				});
				Bundle data = parseBundleExtra("item", set);
				mItemName = ary.getString(1);
				mBackground = ary.getResourceId(0, 0);
				if (mItemName == null) {
					throw new Resources.NotFoundException("SettingSelector.addItem() \"itemname\" couldn't be found");
				}
				mFlags = 0;
				// The flag is set only when the item's bundle extra is named loadImageFromOtherApp
				// and holds true.
				if (data != null && data.getBoolean("loadImageFromOtherApp", false)) {
					mFlags |= LOADIMAGE_FROM_OTHERAPP;
				}
				ary.recycle();
			}
		}

		private class SelectorItemAdapter extends BaseAdapter {
			private final LayoutInflater mInflater;
			private final ArrayList<SelectorItem> mItemArray;
			private final Context mContext;

			public SelectorItemAdapter(Context context) {
				mInflater = LayoutInflater.from(context);
				mItemArray = new ArrayList<SelectorItem>();
				mContext = context;
			}

			public void add(SelectorItem item) {
				mItemArray.add(item);
			}

			@Override
			public int getCount() {
				return mItemArray.size();
			}

			@Override
			public Object getItem(int position) {
				return mItemArray.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * The chosen row gets its own view type, so its check mark is never recycled into
			 * another row.
			 */
			@Override
			public int getItemViewType(int position) {
				return (mSelected == position) ? 1 : 0;
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				SelectorItem item = mItemArray.get(position);

				if (convertView == null) {
					// Falls back to the page-item layout when the selector tag gave no layout.
					int i = ((mItemViewResId > 0) ? mItemViewResId : R.layout.setting_page_item);
					convertView = mInflater.inflate(i, null);
					if (convertView == null) {
						return null;
					}
				}

				TextView tv = (TextView) convertView.findViewById(android.R.id.title);
				if (tv != null) tv.setText(item.mItemName);

				// An icon image is created once, at 30×30 pixels, and reused by later binds of the
				// same row.
				if (item.mBackground > 0) {
					LinearLayout left_frame = (LinearLayout) convertView.findViewById(R.id.setting_page_child_frame_left);
					if (left_frame != null) {
						ImageView iv = null;
						if (left_frame.getChildCount() > 0 && left_frame.getChildAt(0) instanceof ImageView) {
							iv = (ImageView) left_frame.getChildAt(0);
						}
						if (iv == null) {
							iv = new ImageView(mContext);
							LayoutParams lprams = new LayoutParams(30, 30);
							left_frame.addView(iv, lprams);
						}
						iv.setBackgroundResource(item.mBackground);
						iv.setPadding(5, 0, 0, 0);
					}
				}

				LinearLayout right_frame = (LinearLayout) convertView.findViewById(R.id.setting_page_child_frame_right);

				// The check mark is added only to a chosen row whose right frame is still empty.
				if (mSelected == position && right_frame.getChildCount() == 0) {
					ImageView checkMark = new ImageView(mContext);
					checkMark.setBackgroundResource(R.drawable.listview_checkmark);
					right_frame.addView(checkMark);
				}
				return convertView;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}
		}

		private void setAttributes(AttributeSet attrs) {
			if (attrs != null) {
				TypedArray ary = obtainStyledAttributes(attrs, new int[] {
						android.R.attr.layout
				});
				mItemViewResId = ary.getResourceId(0, 0);
				ary.recycle();
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SelectorItem item = (SelectorItem) mAdapter.getItem(position);
			if (item != null) {
				// A flagged item launches the image picker; the choice is stored and the page
				// popped in onActivityResult.
				if ((item.mFlags & SelectorItem.LOADIMAGE_FROM_OTHERAPP) > 0) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, SETTINGVIEWER_REQUESTIMAGE);
				} else {
					setPreferenceValue(convertItemPositionToPreferenceValue(position));
					// A plain choice stores the converted value, then synthesizes a BACK key-up
					// that goes through onKeyUp, which pops this page and commits it.
					dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
			}
		}
		
		/**
		 * Maps a stored value to a list position for the font and speech-rate keys; any other key
		 * uses the stored value as the position.
		 */
		private int convertPreferenceValueToItemPosition(int value) {
			int ret = value;
			if (mPreferenceKey == R.string.setting_key_font) {
				// Classic novel layout: stored 0 and 1 both show position 0, and stored 2 shows
				// position 1.
				if (mScreenLayoutXmlId == R.xml.setting_viewer_top) {
					switch (value) {
					case 0:
						ret = NovelFont.MINCHO_OR_ASCONTENT.ordinal();
						break;
					case 1:
						ret = NovelFont.MINCHO_OR_ASCONTENT.ordinal();
						break;
					case 2:
						ret = NovelFont.GOTHIC.ordinal();
						break;
					default:
						ret = NovelFont.MINCHO_OR_ASCONTENT.ordinal();
						break;
					}
				}
				else if (mScreenLayoutXmlId == R.xml.setting_viewer_epub_novel_top) {
					// EPUB novel layout: stored values and positions coincide for 0, 1 and 2, and
					// anything else shows position 0.
					switch (value) {
					case 0:
						ret = EpubNovelFont.ASCONTENT.ordinal();
						break;
					case 1:
						ret = EpubNovelFont.MINCHO.ordinal();
						break;
					case 2:
						ret = EpubNovelFont.GOTHIC.ordinal();
						break;
					default:
						ret = EpubNovelFont.ASCONTENT.ordinal();
						break;
					}
				}
				else if (mScreenLayoutXmlId == R.xml.setting_viewer_xmdf_novel_top) {
					// XMDF novel layout: stored 0 and 1 show position 0, and stored 2 shows
					// position 1.
					switch (value) {
					case 0:
						ret = XmdfNovelFont.MINCHO.ordinal();
						break;
					case 1:
						ret = XmdfNovelFont.MINCHO.ordinal();
						break;
					case 2:
						ret = XmdfNovelFont.GOTHIC.ordinal();
						break;
					default:
						ret = XmdfNovelFont.MINCHO.ordinal();
						break;
					}
				}
			}
			else if (mPreferenceKey == R.string.setting_key_tts_speech_rate) {
				// The stored rate is compared with the integer resources; an unmatched value shows
				// the NORMAL row, position 2.
				if (value == mContext.getResources().getInteger(R.integer.tts_speech_rate_very_slow)) {
					ret = SpeechRate.VERY_SLOW.ordinal();
				} else if (value == mContext.getResources().getInteger(R.integer.tts_speech_rate_slow)) {
					ret = SpeechRate.SLOW.ordinal();
				} else if (value == mContext.getResources().getInteger(R.integer.tts_speech_rate_normal)) {
					ret = SpeechRate.NORMAL.ordinal();
				} else if (value == mContext.getResources().getInteger(R.integer.tts_speech_rate_fast)) {
					ret = SpeechRate.FAST.ordinal();
				} else if (value == mContext.getResources().getInteger(R.integer.tts_speech_rate_very_fast)) {
					ret = SpeechRate.VERY_FAST.ordinal();
				} else {
					ret = SpeechRate.NORMAL.ordinal();
				}
			}
			
			return ret;
		}
		
		/**
		 * Reverse of the mapping above, turning a tapped position into the value to store.
		 */
		private int convertItemPositionToPreferenceValue(int position) {
			int ret = position;
			if (mPreferenceKey == R.string.setting_key_font) {
				// Classic novel layout: position 0 stores 0 and position 1 stores 2, so stored
				// value 1 is never written from here.
				if (mScreenLayoutXmlId == R.xml.setting_viewer_top) {
					switch (NovelFont.valueOf(position)) {
					case MINCHO_OR_ASCONTENT:
						ret = 0;
						break;
					case GOTHIC:
						ret = 2;
						break;
					default:
						ret = 0;
						break;
					}
				}
				else if (mScreenLayoutXmlId == R.xml.setting_viewer_epub_novel_top) {
					switch (EpubNovelFont.valueOf(position)) {
					case ASCONTENT:
						ret = 0;
						break;
					case MINCHO:
						ret = 1;
						break;
					case GOTHIC:
						ret = 2;
						break;
					default:
						ret = 0;
					}
				}
				else if (mScreenLayoutXmlId == R.xml.setting_viewer_xmdf_novel_top) {
					// XMDF novel layout: position 0 stores 1, position 1 stores 2, and any other
					// position stores 1.
					switch (XmdfNovelFont.valueOf(position)) {
					case MINCHO:
						ret = 1;
						break;
					case GOTHIC:
						ret = 2;
						break;
					default:
						ret = 1;
						break;
					}
				}
			}
			else if (mPreferenceKey == R.string.setting_key_tts_speech_rate) {
				// A position outside the five rates maps to NONE and stores the normal rate.
				switch (SpeechRate.valueOf(position)) {
				case VERY_SLOW:
					ret = mContext.getResources().getInteger(R.integer.tts_speech_rate_very_slow);
					break;
				case SLOW:
					ret = mContext.getResources().getInteger(R.integer.tts_speech_rate_slow);
					break;
				case NORMAL:
					ret = mContext.getResources().getInteger(R.integer.tts_speech_rate_normal);
					break;
				case FAST:
					ret = mContext.getResources().getInteger(R.integer.tts_speech_rate_fast);
					break;
				case VERY_FAST:
					ret = mContext.getResources().getInteger(R.integer.tts_speech_rate_very_fast);
					break;
				default:
					ret = mContext.getResources().getInteger(R.integer.tts_speech_rate_normal);
					break;
				}
			}
			return ret;
		}

		public BaseAdapter getListAdapter() {
			return mAdapter;
		}

		/**
		 * Lets a page show this selector's items directly as its own list.
		 */
		public void bind(ListView listview) {
			listview.setAdapter(mAdapter);
			listview.setOnItemClickListener(this);
		}

		/**
		 * A recycled view is returned unchanged; otherwise the list layout is inflated with title
		 * and summary.
		 */
		@Override
		public View getView(View convertView) {
			if (convertView != null) {
				return convertView;
			} else {
				return super.getView(R.layout.setting_listview);
			}
		}

		/**
		 * Must run before the list is drawn, so getItemViewType can mark the chosen row.
		 */
		public void initPreferenceValue() {
			mSelected = getPreferenceValueInt();
			mSelected = convertPreferenceValueToItemPosition(mSelected);

		}
	}// end SettingSelector

	/**
	 * Seek bar row that can apply its value while dragging, on release, or only when committed.
	 */
	private class SettingSlider extends SettingBaseWidget implements SeekBar.OnSeekBarChangeListener, Observer {
		WeakReference<TempCustomListView> mListView;
		/**
		 * Apply modes: every user move, release of the thumb, or commitPreference (the default).
		 */
		final int ApplyChange_onProgressChanged = 1;
		final int ApplyChange_onStopTrackingTouch = 2;
		final int ApplyChange_atLast = 4;
		WeakReference<SeekBar> mSeekBar = null;
		Drawable mLeftDrawable = null;
		Drawable mRightDrawable = null;
		/**
		 * Maximum of the bar, 100 unless android:max or the tap-area computation sets it.
		 */
		int mMax = 100;
		int mLastProgressValue = -1;
		String mUnitString;
		int mApplyChange;

		public SettingSlider(Context context, AttributeSet attrs) {
			super(context, R.layout.setting_seekbar, attrs);
			TypedArray a = mContext.obtainStyledAttributes(attrs, new int[] {
					android.R.attr.max, android.R.attr.text, android.R.attr.drawableLeft, android.R.attr.drawableRight
			});
			// Tap-area sliders take their maximum from the preference manager instead of
			// android:max.
			if (getPreferenceKey() != R.string.setting_key_novel_tap_page_move_area
					&& getPreferenceKey() != R.string.setting_key_comic_tap_page_move_area) {
				mMax = a.getInt(0, 100);
			} else {
				// タップ領域の最大値は画面サイズから算出する
				mMax = mPrefManager.computeMaxValueOfTapArea();
			}
			if (a.hasValue(1)) {
				mUnitString = a.getString(1);
			}
			if (a.hasValue(2)) {
				mLeftDrawable = a.getDrawable(2);
			}
			if (a.hasValue(3)) {
				mRightDrawable = a.getDrawable(3);
			}
			a.recycle();

			// The mode changes only when the bundle extra applyChange names one of the two other
			// modes.
			mApplyChange = ApplyChange_atLast;
			Bundle data = parseBundleExtra("SettingSlider", attrs);
			if (data != null) {
				String applyChange = data.getString("applyChange");
				if (applyChange != null) {
					if (applyChange.equals("onProgressChanged")) {
						mApplyChange = ApplyChange_onProgressChanged;
					} else if (applyChange.equals("onStopTrackingTouch")) {
						mApplyChange = ApplyChange_onStopTrackingTouch;
					}
				}
			}
			// Registered for every slider and removed in finalization, so the bar follows changes
			// made elsewhere, such as a reset.
			mPrefManager.addObserver(this);
		}

		/**
		 * Acts only when the notification argument equals this slider's key; it then moves the bar
		 * and, except for tap-area keys, rewrites the summary.
		 */
		@Override
		public void update(Observable observable, Object data) {
			if (observable instanceof PublisPreferenceManager && data.equals(getPreferenceKey()) && mSeekBar != null) {
				SeekBar seekbar = mSeekBar.get();
				if (seekbar != null) {
					seekbar.setProgress(getPreferenceValueInt());
					if (getPreferenceKey() != R.string.setting_key_novel_tap_page_move_area
							&& getPreferenceKey() != R.string.setting_key_comic_tap_page_move_area) {
						// The bar's grandparent must be a LinearLayout containing the summary
						// view.
						LinearLayout item = (LinearLayout) seekbar.getParent().getParent();
						TextView summary = (TextView) item.findViewById(android.R.id.summary);
						if (summary != null) {
							summary.setText(Integer.toString(getPreferenceValueInt()) + mUnitString);
						}
					}
				}
			}
		}

		/**
		 * Only user moves update the summary or indicator; programmatic setProgress calls are
		 * ignored.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				if (getPreferenceKey() != R.string.setting_key_novel_tap_page_move_area
						&& getPreferenceKey() != R.string.setting_key_comic_tap_page_move_area) {
					LinearLayout item = (LinearLayout) seekBar.getParent().getParent();
					TextView summary = (TextView) item.findViewById(android.R.id.summary);
					if (summary != null) {
						summary.setText(Integer.toString(progress) + mUnitString);
					}
				} else {
					// Tap-area sliders show the indicator instead of a number while dragging.
					if (mTapAreaIndicator == null) {
						mTapAreaIndicator = createTapAreaIndicator();
					}
					mTapAreaIndicator.show(mContext);
				}
				// In onProgressChanged mode each move is written at once.
				if (mApplyChange == ApplyChange_onProgressChanged) {
					setPreferenceValue(seekBar.getProgress());
				}
			}
		}

		/**
		 * Showing the indicator on touch-down makes the area visible before the first move.
		 */
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (getPreferenceKey() == R.string.setting_key_novel_tap_page_move_area
					|| getPreferenceKey() == R.string.setting_key_comic_tap_page_move_area) {
				if (mTapAreaIndicator == null) {
					mTapAreaIndicator = createTapAreaIndicator();
				}
				mTapAreaIndicator.show(mContext);
			}
		}

		/**
		 * In onStopTrackingTouch mode the value is written on release; otherwise it is remembered,
		 * and commitPreference writes it in atLast mode.
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (mApplyChange == ApplyChange_onStopTrackingTouch) {
				setPreferenceValue(seekBar.getProgress());
			} else {
				mLastProgressValue = seekBar.getProgress();
			}
			// Tap-area sliders hide the indicator with animation on release.
			if (mContext != null && (getPreferenceKey() == R.string.setting_key_novel_tap_page_move_area
					|| getPreferenceKey() == R.string.setting_key_comic_tap_page_move_area)) {
				if (mTapAreaIndicator == null) {
					mTapAreaIndicator = createTapAreaIndicator();
				}
				mTapAreaIndicator.hideWithAnimation(mContext, false);
			}
		}

		/**
		 * Writes only when the user has released the bar at least once in atLast mode.
		 */
		@Override
		public void commitPreference() {
			if (mApplyChange == ApplyChange_atLast && mLastProgressValue != -1) {
				setPreferenceValue(mLastProgressValue);
			}
		}

		/**
		 * Set by the page adapter before getView, so the touch listener always has the list.
		 */
		public void setListView(TempCustomListView lv) {
			mListView = new WeakReference<TempCustomListView>(lv);
		}

		/**
		 * Binds title, summary, range, current value, listeners and icons on every call, so a
		 * recycled row shows this slider's state.
		 */
		@Override
		public View getView(View convertView) {
			if (convertView == null) {
				convertView = getView(R.layout.setting_seekbar);
			}

			TextView title = (TextView) convertView.findViewById(android.R.id.title);
			if (title != null) {
				title.setText(getTitle());
			}

			TextView summary = (TextView) convertView.findViewById(android.R.id.summary);
			if (summary != null) {
				if (getPreferenceKey() != R.string.setting_key_novel_tap_page_move_area
						&& getPreferenceKey() != R.string.setting_key_comic_tap_page_move_area) {
					summary.setText(getPreferenceValueInt() + mUnitString);
				} else {
					summary.setText("");
				}
			}

			// The seek-bar layout must contain the bar; otherwise the row cannot be built and
			// NotFoundException is thrown.
			SeekBar seekBar = (SeekBar) convertView.findViewById(R.id.setting_seekbar);
			if (seekBar == null) {
				throw new Resources.NotFoundException("Not found SeekBar widget");
			}
			seekBar.setOnSeekBarChangeListener(this);
			seekBar.setMax(mMax);
			seekBar.setProgress(getPreferenceValueInt());
			// The list's scrolling is suspended on touch-down and restored on touch-up.
			seekBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// ドラッグ中はリストのスクロールを一時的に抑止する
					TempCustomListView lv = mListView.get();
					if (lv != null) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							lv.doTemporary();
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							lv.undoTemporary();
						}
					}
					// Returning false lets the bar handle the touch as usual.
					return false;
				}
			});
			// Kept weakly so update can reach the bar without keeping a recycled row alive.
			mSeekBar = new WeakReference<SeekBar>(seekBar);

			ImageView iv_lefticon = (ImageView) convertView.findViewById(android.R.id.icon1);
			if (iv_lefticon != null) {
				iv_lefticon.setBackgroundDrawable(mLeftDrawable);
			}
			ImageView iv_righticon = (ImageView) convertView.findViewById(android.R.id.icon2);
			if (iv_righticon != null) {
				iv_righticon.setBackgroundDrawable(mRightDrawable);
			}
			return convertView;
		}

		/**
		 * The row itself is not clickable; only the bar reacts to touches.
		 */
		@Override
		public boolean isEnabled() {
			return false;
		}

		/**
		 * Releases the icons and stops observing the preference manager before clearing the
		 * context.
		 */
		@Override
		public void finalization() {
			mLeftDrawable = null;
			mRightDrawable = null;
			mPrefManager.deleteObserver(this);
			super.finalization();
		}
	}

	/**
	 * Page of the settings tree: a row in its parent's list and, once opened, a full list of its
	 * own children.
	 */
	private class SettingPage extends SettingBaseWidget implements View.OnClickListener, View.OnKeyListener,
			AdapterView.OnItemClickListener {
		View mPage = null;
		private SettingViewListAdapter mListAdapter = null;
		private Toast mToast = null;

		/**
		 * Adapter over the page's child widgets; each child builds its own row view.
		 */
		private class SettingViewListAdapter extends BaseAdapter {
			private final ArrayList<SettingBaseWidget> mWidgetArray;

			public SettingViewListAdapter() {
				mWidgetArray = new ArrayList<SettingBaseWidget>();
			}

			public void add(SettingBaseWidget widget) {
				mWidgetArray.add(widget);
			}

			@Override
			public int getCount() {
				return mWidgetArray.size();
			}

			@Override
			public Object getItem(int position) {
				return mWidgetArray.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * Rows are recycled only among widgets of the same kind, so each getView receives a
			 * view of its own layout.
			 */
			@Override
			public int getItemViewType(int position) {
				SettingBaseWidget w = mWidgetArray.get(position);
				WidgetViewType viewtype = WidgetViewType.valueOf(w);
				return viewtype.ordinal();
			}

			@Override
			public int getViewTypeCount() {
				return WidgetViewType.VIEWTYPE_MAX.ordinal();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				SettingBaseWidget widget = mWidgetArray.get(position);
				// Sliders learn their hosting list here, before their row is built.
				if (widget instanceof SettingSlider) {
					((SettingSlider) widget).setListView((TempCustomListView) parent);
				}
				return widget.getView(convertView);
			}

			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}

			/**
			 * Rows whose widgets return false ignore list clicks; their inner controls take the
			 * touch.
			 */
			@Override
			public boolean isEnabled(int position) {
				SettingBaseWidget w = mWidgetArray.get(position);
				return w.isEnabled();
			}
		}

		public SettingPage(Context context, AttributeSet attrs) {
			super(context, R.layout.setting_page_item, attrs);
			mListAdapter = new SettingViewListAdapter();
		}

		/**
		 * Null widgets, such as a dropped sound checkbox, are ignored.
		 */
		void addView(SettingBaseWidget widget) {
			if (widget != null) {
				mListAdapter.add(widget);
			}
		}

		/**
		 * Tapping a page row opens the page, except a TTS page when TTS is disabled or the reader
		 * is speaking.
		 */
		@Override
		public void onClick(View view) {
			if(getPreferenceKey() == R.string.setting_key_tts) {
				//TTS無効時
				if(!mEnableTts) {
					return;
				}
				//viewerで読み上げ中の場合は選択不可
				if(isSpeakingInViewer()) {
					if(mToast == null) {
						mToast = Toast.makeText(mContext, R.string.setting_tts_disable_to_select, Toast.LENGTH_SHORT);
					}
					mToast.show();
					return;
				}
			}

			showView();
		}
		
		/**
		 * Only a reader caller can be speaking; any other caller counts as silent.
		 */
		private boolean isSpeakingInViewer() {
			final boolean ret;
			if ((mActivity != null) && (mActivity instanceof ReaderActivity)) {
				ReaderActivity readerActivity = (ReaderActivity)mActivity;
				ret = readerActivity.isAutoTextToSpeechMode();
			}
			else {
				ret = false;
			}
			return ret;
		}

		/**
		 * Consumes every key-up, but only BACK pops a page.
		 */
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean consumed = false;
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					decreaseView();
				}
				consumed = true;
			}
			return consumed;
		}

		public View getPageView() {
			return mPage;
		}

		public BaseAdapter getRootAdapter() {
			return mListAdapter;
		}

		/**
		 * Builds a fresh view each time it is opened and pushes it onto the history; result is
		 * false only when inflation gives null.
		 */
		protected boolean showView() {
			boolean result = false;
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SizeChangeCatchableLinearLayout layout = (SizeChangeCatchableLinearLayout)inflater.inflate(R.layout.setting_preference_screen, null);
			
			if (layout != null) {
				TextView title = (TextView) layout.findViewById(android.R.id.title);
				if (title != null) {
					title.setText(getTitle());
				}

				FrameLayout listframe = (FrameLayout) layout.findViewById(R.id.setting_preference_contents);
				if (listframe == null) {
					throw new RuntimeException("SettingViewerActivity : showView() couldn't find \"setting_preference_contents\"");
				}

				ListView listView = (ListView) inflater.inflate(R.layout.setting_listview, null);
				if (listView == null) {
					throw new RuntimeException("SettingViewerActivity : showView() couldn't inflate \"setting_listview\"");
				}
				
				// A page whose only child is a selector shows the selector's items directly, with
				// the stored choice marked.
				if (mListAdapter.getCount() == 1 && mListAdapter.getItem(0) instanceof SettingSelector) {
					SettingSelector item = (SettingSelector) mListAdapter.getItem(0);
					item.bind(listView);
					item.initPreferenceValue();
				} else {
					bind(listView);
				}

				// The list is added to the frame before the page is shown, so decreaseView can
				// later find it there.
				listframe.addView(listView);
				mPage = layout;
				increaseView(this);
				result = true;
			}
			
			return result;
		}

		/**
		 * The page's own adapter lists its child widgets, and a tap goes to the tapped widget.
		 */
		public void bind(ListView listView) {
			listView.setOnItemClickListener(this);
			listView.setAdapter(getRootAdapter());
		}

		/**
		 * The arrow is added only to a freshly inflated row, so a recycled row keeps one arrow.
		 */
		@Override
		public View getView(View convertView) {
			if (convertView == null) {
				convertView = getView(R.layout.setting_page_item);
				LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.setting_pageitem_frame);
				LinearLayout lLayout = (LinearLayout) convertView.findViewById(R.id.setting_page_child_frame_right);
				if (lLayout != null) {
					ImageView iv = new ImageView(mContext);
					iv.setBackgroundResource(R.drawable.productslist_arrow);
					LayoutParams lprams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
					lLayout.addView(iv, lprams);
				}
			}
			
			TextView tv = (TextView) convertView.findViewById(android.R.id.title);
			if (tv != null) {
				String title = getTitle();
				tv.setText(title);
				// The TTS page row is grayed when TTS is disabled, and any other page row is drawn
				// black.
				if(getPreferenceKey() == R.string.setting_key_tts && !mEnableTts) {
					//TTS無効のときは文字色をグレーにする
					tv.setTextColor(mContext.getResources().getColor(R.color.setting_disable));
				} else {
					//それ以外はtitle色を黒にする
					tv.setTextColor(mContext.getResources().getColor(R.color.black));
				}
			}
			return convertView;
		}

		/**
		 * Forwards the tap to the tapped widget, so a nested page opens itself and a TTS-settings
		 * row launches the engine.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SettingBaseWidget pref = (SettingBaseWidget) parent.getItemAtPosition(position);
			pref.onClick(view);
		}

		/**
		 * Commits every child, and through nested pages the whole subtree.
		 */
		@Override
		public void commitPreference() {
			int num = mListAdapter.getCount();
			for (int i = 0; i < num; ++i) {
				SettingBaseWidget widget = (SettingBaseWidget) mListAdapter.getItem(i);
				widget.commitPreference();
			}
		}

		/**
		 * Finalizes every child, then detaches the list from the page view and drops both.
		 */
		@Override
		public void finalization() {
			int num = mListAdapter.getCount();
			for (int i = 0; i < num; ++i) {
				SettingBaseWidget widget = (SettingBaseWidget) mListAdapter.getItem(i);
				widget.finalization();
			}
			mListAdapter = null;
			if (mPage != null) {
				FrameLayout frame = (FrameLayout) mPage.findViewById(R.id.setting_preference_contents);
				frame.removeAllViews();
			}
			mPage = null;
			super.finalization();
		}
	}

	/**
	 * Base of every widget: holds title, summary and preference key from the tag, and reads and
	 * writes values through the preference manager.
	 */
	private class SettingBaseWidget {
		View mRoot = null;
		Context mContext = null;
		int mPreferenceKey = 0;
		String mStrTitle = null;
		String mStrSummary = null;

		/**
		 * The layout id is not stored; subclasses inflate their layout in getView.
		 */
		public SettingBaseWidget(Context context, int resId, AttributeSet attrs) {
			mContext = context;
			setAttributes(attrs);
		}

		public SettingBaseWidget(Context context, View view, AttributeSet attrs) {
			mContext = context;
			mRoot = view;
			setAttributes(attrs);
		}

		public void onClick(View view) {
		}

		/**
		 * Returns the view passed to the view-taking constructor, which is null otherwise.
		 */
		public View getView(View convertView) {
			return mRoot;
		}

		/**
		 * Inflates a fresh row and fills its title and summary from the tag.
		 */
		protected View getView(int resId) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(resId, null);
			TextView title = (TextView) v.findViewById(android.R.id.title);
			if (title != null) {
				title.setText(mStrTitle);
			}
			TextView summary = (TextView) v.findViewById(android.R.id.summary);
			if (summary != null) {
				summary.setText(mStrSummary);
			}
			return v;
		}

		private void setAttributes(AttributeSet attrs) {
			TypedArray a = mContext.obtainStyledAttributes(attrs, new int[] {
					android.R.attr.text, android.R.attr.title, android.R.attr.key, android.R.attr.summary
			});
			// Indexes refer to positions in the requested array: 1 is title, 2 is the key resource
			// id, 3 is summary, and text at 0 is ignored.
			final int num = a.getIndexCount();
			for (int i = 0; i < num; ++i) {
				int id = a.getIndex(i);
				String value = a.getString(id);
				switch (id) {
				case 1:
					setTitle(value);
					break;
				case 2:
					setPreferenceKey(a.getResourceId(id, 0));
					break;
				case 3:
					setSummary(value);
					break;
				default:
					break;
				}
			}
			a.recycle();
		}

		/**
		 * Gives null when the platform cannot read the tag's attributes as a bundle extra.
		 */
		Bundle parseBundleExtra(String tag, AttributeSet attrs) {
			Bundle data = new Bundle();
			try {
				mContext.getResources().parseBundleExtra(tag, attrs, data);
			} catch (XmlPullParserException e) {
				data = null;
			}
			return data;
		}

		/**
		 * Gives null when either argument is null.
		 */
		TypedArray obtainStyledAttributes(AttributeSet set, int[] attrs) {
			if (set != null && attrs != null) {
				return mContext.obtainStyledAttributes(set, attrs);
			}
			return null;
		}

		public void setTitle(String title) {
			mStrTitle = title;
		}

		public void setSummary(String summary) {
			mStrSummary = summary;
		}

		public String getTitle() {
			return mStrTitle;
		}

		protected void setPreferenceKey(int keyId) {
			mPreferenceKey = keyId;
		}

		protected int getPreferenceKey() {
			return mPreferenceKey;
		}

		/**
		 * In dialog mode, a font choice is stored only once its font file exists, and it is
		 * downloaded first when missing. Other keys from 0 up are written at once.
		 */
		protected void setPreferenceValue(Object value) {
			if (mAsDialog && mPreferenceKey == R.string.setting_key_font) {
				// The value's text must parse as an int: the stored index chooses the font type.
				int index = Integer.parseInt(value.toString());
				BookInfo.FileMode filemode = BookInfo.FileMode.FILEMODE_AOZORA;
				// Without book information the font is fetched for the default file mode.
				if (mPrefManager.getBookInfo() != null) {
					filemode = mPrefManager.getBookInfo().getFileMode();
				}
				DownloadFont.TYPE type = getSelectedFontType(index);
				DownloadFont dlfont = new DownloadFont(mContext, type, filemode);
				dlfont.copyFontToNewPathIfNecessary();
				// A font already present, perhaps after being copied to its new path, is stored
				// without any download.
				if (dlfont.exists()) {
					mPrefManager.setPreferenceValue(mPreferenceKey, value);
				} else {
					final Object newValue = value;
					// ダウンロード中は画面の向きを固定する
					setOrientationConfig(true);
					// Rotation would recreate the activity during the download, so orientation
					// stays pinned until onResult. Only result 0 stores the value; results 1 and
					// -101 end silently; any other result shows an error toast while the screen
					// is still open.
					dlfont.start(new DownloadFont.OnDownloadListener() {
						@Override
						public void onResult(int result) {
							// finalization nulls mContext, so a download ending after teardown
							// leaves the orientation alone.
							if (SettingBaseWidget.this.mContext != null) {
								setOrientationConfig(false);
							}
							if (result == 0) {
								mPrefManager.setPreferenceValue(SettingBaseWidget.this.mPreferenceKey, newValue);
							} else if (result != 1 && result != -101 && SettingBaseWidget.this.mContext != null) {
								Toast.makeText(SettingBaseWidget.this.mContext, R.string.dnfont_error, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			} else if (mPreferenceKey >= 0) {
				// Any other write goes straight to the preference manager, which notifies
				// observers such as sliders.
				mPrefManager.setPreferenceValue(mPreferenceKey, value);
			}
		}

		/**
		 * Locks the orientation the activity currently shows, or releases the lock; mContext must
		 * be the activity itself.
		 */
		private void setOrientationConfig(boolean isfix) {
			CustomActivity activity = (CustomActivity) mContext;
			if (isfix) {
				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}

		/**
		 * The font choice is downloaded under the type chosen here.
		 */
		private DownloadFont.TYPE getSelectedFontType(int position) {
			DownloadFont.TYPE type = DownloadFont.TYPE.MINCHO;
			// Value 2 selects gothic, and every other value selects mincho.
			if (position == 2) {
				type = DownloadFont.TYPE.GOTHIC;
			}
			return type;
		}

		/**
		 * The stored value's text must parse as an int; a negative key reads as 0.
		 */
		protected int getPreferenceValueInt() {
			if (mPreferenceKey < 0) {
				return 0;
			}
			Object val = mPrefManager.getPreferenceValue(getPreferenceKey());
			return Integer.parseInt(val.toString());
		}

		protected String getPreferenceValueString() {
			if (mPreferenceKey < 0) {
				return null;
			}
			Object val = mPrefManager.getPreferenceValue(getPreferenceKey());
			return val.toString();
		}

		protected boolean getPreferenceValueBoolean() {
			if (mPreferenceKey < 0) {
				return false;
			}
			Object val = mPrefManager.getPreferenceValue(getPreferenceKey());
			return Boolean.parseBoolean(val.toString());
		}

		public void commitPreference() {
		}

		public boolean isEnabled() {
			return true;
		}

		/**
		 * After this the widget must not write fonts or toast, which the download callback checks.
		 */
		public void finalization() {
			mContext = null;
		}
	}

	/**
	 * Each valueOf(int) maps a list position to the constant with that ordinal, or to NONE when
	 * none matches; for example XmdfNovelFont.valueOf(5) gives NONE.
	 */
	private enum SpeechRate {
		VERY_SLOW, SLOW, NORMAL, FAST, VERY_FAST, NONE;
		public static SpeechRate valueOf(int position) {
			for (SpeechRate rate : values()) {
				if (rate.ordinal() == position) {
					return rate;
				}
			}
			return NONE;
		}
	}

	private enum XmdfNovelFont {
		MINCHO, GOTHIC, NONE;
		public static XmdfNovelFont valueOf(int position) {
			for (XmdfNovelFont font : values()) {
				if (font.ordinal() == position) {
					return font;
				}
			}
			return NONE;
		}
	}

	private enum EpubNovelFont {
		ASCONTENT, MINCHO, GOTHIC, NONE;
		public static EpubNovelFont valueOf(int position) {
			for (EpubNovelFont font : values()) {
				if (font.ordinal() == position) {
					return font;
				}
			}
			return NONE;
		}
	}

	private enum NovelFont {
		MINCHO_OR_ASCONTENT, GOTHIC, NONE;
		public static NovelFont valueOf(int position) {
			for (NovelFont font : values()) {
				if (font.ordinal() == position) {
					return font;
				}
			}
			return NONE;
		}
	}

	/**
	 * Reacts to the reader's loading and closing broadcasts while this screen is open.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 既にfinishされているかもしれないので、nullチェックが必要
			if ((!isFinishing()) && (mReceiver != null)) {

				// Only one loading dialog is created; repeated show broadcasts are ignored while
				// it exists.
				if (intent.getAction().equals(ReaderActivity.ACTION_SHOW_LOADING_DIALOG)) {
					if (mDlgMgr == null) {
						mDlgMgr = new MGDialogManager(context);
						// 再表示 ダイアログ表示
						try {
							mDlgMgr.showProgressDlg(null, getResources().getString(R.string.MSG_LOADING), false);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							// Any failure while showing the dialog marks the out-of-memory state
							// and closes this screen.
							handleOutOfMemoryError();
						} catch (NullPointerException e) {
							e.printStackTrace();
							handleOutOfMemoryError();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
							handleOutOfMemoryError();
						} catch (InflateException e) {
							e.printStackTrace();
							handleOutOfMemoryError();
						}
					}
				} else if (intent.getAction().equals(ReaderActivity.ACTION_DISMISS_LOADING_DIALOG)) {
					if (mDlgMgr != null) {
						mDlgMgr.closeProgressDlg();
						mDlgMgr = null;
					}
					// For XMDF books, the preference manager's window is set back to the caller's
					// window once loading ends.
					if(null != mPrefManager.getBookInfo()
						&& mPrefManager.getBookInfo().getFileMode() == BookInfo.FileMode.FILEMODE_XMDF)
					{
						if(mActivity != null)
							mPrefManager.setWindow(mActivity.getWindow());
					}
				} else if (intent.getAction().equals(ReaderActivity.ACTION_CLOSE_ACTIVITY)
										 || ReaderActivity.isErrorContentLoading(intent)) {
					// A close request or a loading error dismisses any loading dialog before the
					// screen finishes.
					if (mDlgMgr != null) {
						mDlgMgr.closeProgressDlg();
						mDlgMgr = null;
					}
					// 終了要求または読込み失敗が通知されたら、画面を閉じる
					finish();
				}
			}
		}
	};
}
