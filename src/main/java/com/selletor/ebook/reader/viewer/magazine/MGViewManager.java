/*
 * Owns the reader's overlay views (loading indicator, menu, left and right web views, image and
 * slide controls, bookmarker, layer). Each getter creates its view on first call, adds it to the
 * activity's content, and returns the same instance after that. Show and hide requests go through
 * the inner handler, which removes any pending message with the same code before posting, so
 * repeated requests collapse into one and run on the thread that built the manager. Key events go
 * to the first shown view in a fixed priority, and gestures for view modes 0 and 1 go to the layer
 * view.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGNativeManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;

public class MGViewManager
{
	private final MGViewerActivity act;
	private final MGPurchaseContentsManager mPurchaseContentsManager;
	private MGDatabaseManager mDatabaseManager;
	private final LayoutInflater inflater;
	private MGLoadingView loading_view;
	private ViewMenu view_menu;
	private MGWebView web_view_left;
	private MGWebView web_view_right;
	private MGImageControlView imgctrl_view;
	private MGSlideControlView slidectrl_view;
	private MGBookmarkerView bookmarker_view;
	private final MGDialogManager dlgmgr;
	private MGLayerView layer_view;

	private final ViewerOptionMenu viewerOptionMenu;

	/**
	 * Message codes for the inner handler. Only the codes in handleMessage's switch change
	 * anything; any other code that is posted is handled as a no-op.
	 */
	public static final int MGVIEWMANAGER_REQUEST_SHOW_LOADINGVIEW = 1;
	public static final int MGVIEWMANAGER_REQUEST_CLOSE_LOADINGVIEW = 2;
	public static final int MGVIEWMANAGER_REQUEST_SHOW_PROGRESSDLG = 4;
	public static final int MGVIEWMANAGER_REQUEST_CLOSE_PROGRESSDLG = 5;
	public static final int MGVIEWMANAGER_REQUEST_CLOSE_BOOKMARKERVIEW = 6;
	public static final int MGVIEWMANAGER_REQUEST_SHOW_IMAGECTRLVIEW = 7;
	public static final int MGVIEWMANAGER_REQUEST_CLOSE_IMAGECTRLVIEW = 8;
	public static final int MGVIEWMANAGER_REQUEST_CHANGESTATE = 9;
	public static final int MGVIEWMANAGER_REQUEST_SHOW_INLINEVIDEO = 10;
	public static final int MGVIEWMANAGER_REQUEST_SHOW_VIDEO = 11;
	public static final int MGVIEWMANAGER_REQUEST_SHOW_TOAST = 12;
	public static final int MGVIEWMANAGER_REQUEST_SHOW_APPTOP = 13;
	public static final int MGVIEWMANAGER_REQUEST_SHOW_SETTING = 14;
	public static final int MGVIEWMANAGER_REQUEST_SHOW_LINKS = 15;
	public static final int MGVIEWMANAGER_REQUEST_SHOW_MENU = 16;
	public static final int MGVIEWMANAGER_REQUEST_HIDE_MENU = 17;
	public static final int MGVIEWMANAGER_REQUEST_SHOW_SILDE_CTRL = 18;
	public static final int MGVIEWMANAGER_REQUEST_HIDE_SILDE_CTRL = 19;
	public static final int MGVIEWMANAGER_REQUEST_SHOW_SILDE_PROGRESS = 20;
	public static final int MGVIEWMANAGER_REQUEST_HIDE_SILDE_PROGRESS = 21;

	public MGViewManager(Context c, MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager)
	{
		// The Context must be the MGViewerActivity itself, or this cast throws ClassCastException.
		act = (MGViewerActivity)c;
		mPurchaseContentsManager = purchaseContentsManager;
		mDatabaseManager = databaseManager;
		// A Handler built without a Looper binds to the current thread's Looper. Until active()
		// sets mUseTimer, handleMessage ignores every message.
		mHandler = new VMHandler();
		mHandler.active();
		inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dlgmgr = new MGDialogManager(act);
		// -1 means no size is stored yet. A web view created before setWebViewSize receives -1, -1
		// and type 0, the default value of the int fields.
		webviewW = -1;
		webviewH = -1;
		
		viewerOptionMenu = new ViewerOptionMenu((MGViewerActivity)c, R.menu.reader_option_menu);

	}

	/**
	 * changeState and the gesture methods read layer_view directly rather than through
	 * getLayerView, so this must run before any of them or they hit a null field.
	 */
	public void initSubView()
	{
		layer_view = new MGLayerView(act, mPurchaseContentsManager, mDatabaseManager);
	}

	public void onResize()
	{
		// view_menu is used without a null check here, so getViewMenu must already have run.
		setWebViewSize(MGNativeManager.nativeGetSimpleViewWidth(), MGNativeManager.nativeGetSimpleViewHeight());
		this.view_menu.onResize();
	}

	public void onResume()
	{
		if (view_menu != null) view_menu.onResume();
	}

	public void onPause()
	{
		if (view_menu != null) view_menu.onPause();
	}

	public void onStop()
	{
		// Cancels the pending codes listed in killAllMsg so they do not fire after the activity
		// stops; SHOW_MENU and HIDE_MENU are not in that list.
		mHandler.killAllMsg();
	}

	// view modes 7 and 9 are the slide show modes
	private boolean checkSlideShowMode(int viewMode)
	{
		return viewMode == 7
				|| viewMode == 9;
	}

	public void changeState(int currentPage)
	{
		// Mode 2 skips the layer update. Any mode other than 7 or 9 also posts a request to hide
		// the slide control, with arg1 = 1.
		int viewMode = act.mGLView.getViewMode();
		if(2 != act.mGLView.getViewMode())
			layer_view.changeState(currentPage);

		if(!checkSlideShowMode(viewMode)){
			act.vwmgr.requestHideSlideCtr(true);
		}
	}

	public MGLoadingView getLoadingView()
	{
		if(loading_view == null)
		{
			Log.v("PUBLIS", "new MGLoadingView");
			loading_view = new MGLoadingView(act);

            // Fixed 100x100 pixel layout params, unlike the full-screen params that the other
            // overlay views use.
            ViewGroup.LayoutParams loadingViewLayoutParams = new ViewGroup.LayoutParams(100,100);
			act.addContentView(loading_view, loadingViewLayoutParams);
		}
		return loading_view;
	}

	public ViewMenu getViewMenu()
	{
		if(view_menu == null)
		{
			Log.v("PUBLIS", "new ViewMenu");
			view_menu = new ViewMenu(act, inflater.inflate(R.layout.reader_activity, null));
			act.addContentView(view_menu.getView(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return view_menu;
	}


	private int webviewW;
	private int webviewH;
	private int webviewL_type;
	private int webviewR_type;

	/**
	 * Example: a 1080x1920 display (width < height) gives types 0 and 0, while 1920x1080 gives 1
	 * and 2. Only web views that already exist are resized here; views created later read the
	 * stored fields in their getters.
	 */
	public void setWebViewSize(int width, int height)
	{
		webviewW = width;
		webviewH = height;

		// portrait: both centered; landscape: left type 1, right type 2
		if(act.getDisplayWidth() < act.getDisplayHeight()) {
			webviewL_type = 0;
			webviewR_type = 0;
		}
		else {
			webviewL_type = 1;
			webviewR_type = 2;
		}
		if(hasWebViewL())
			getWebViewL().setSize(webviewW, webviewH, webviewL_type);
		if(hasWebViewR())
			getWebViewR().setSize(webviewW, webviewH, webviewR_type);
	}

	public MGWebView getWebViewL()
	{
		if(web_view_left == null)
		{
			Log.v("PUBLIS", "new MGWebView[Left]");

			// The constructor's mode comes from the display shape when the view is created (0 in
			// portrait, 1 in landscape), and it does not change on a later rotation.
			web_view_left = new MGWebView(act, inflater.inflate(R.layout.web, null),
					(act.getDisplayWidth() < act.getDisplayHeight()) ? 0
							: 1);

			act.addContentView(web_view_left.getView(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			// Applies the last stored size, so a view created after setWebViewSize still matches
			// it.
			web_view_left.setSize(webviewW, webviewH, webviewL_type);
		}
		return web_view_left;
	}

	public boolean hasWebViewL()
	{
		return (web_view_left != null);
	}

	public MGWebView getWebViewR()
	{
		if(web_view_right == null)
		{
			Log.v("PUBLIS", "new MGWebView[Right]");

			// Same rule as the left view, except landscape gives 2.
			web_view_right = new MGWebView(act, inflater.inflate(R.layout.web, null),
					(act.getDisplayWidth() < act.getDisplayHeight()) ? 0
							: 2);
			act.addContentView(web_view_right.getView(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			web_view_right.setSize(webviewW, webviewH, webviewR_type);

		}
		return web_view_right;
	}

	public boolean hasWebViewR()
	{
		return (web_view_right != null);
	}

	public MGImageControlView getImageControlView()
	{
		if(imgctrl_view == null)
		{
			Log.v("PUBLIS", "new MGImageControlView");

			imgctrl_view = new MGImageControlView( act,
					inflater.inflate(R.layout.imagecontrol, null));

			act.addContentView(imgctrl_view.getView(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return imgctrl_view;
	}

	public boolean hasImageControlView()
	{
		return (imgctrl_view != null);
	}

	public MGSlideControlView getSlideControlView()
	{
		if(slidectrl_view == null)
		{
			Log.v("PUBLIS", "new MGSlideControlView");

			slidectrl_view = new MGSlideControlView( act,
					inflater.inflate(R.layout.slide_ctrl, null) );

			act.addContentView(slidectrl_view.getView(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return slidectrl_view;
	}

	public boolean hasSlideControlView()
	{
		return (slidectrl_view != null);
	}

	public MGBookmarkerView getBookmarkerView()
	{
		if(bookmarker_view == null)
		{
			Log.v("PUBLIS", "new MGBookmarkerView");

			bookmarker_view = new MGBookmarkerView(act, inflater.inflate(R.layout.bookmarker, null));
			act.addContentView(bookmarker_view.getView(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return bookmarker_view;
	}

	public boolean hasLayerView()
	{
		return (layer_view != null);
	}

	public MGLayerView getLayerView()
	{
		if(layer_view == null)
		{
			Log.v("PUBLIS", "new MGLayerView");

			layer_view = new MGLayerView(act, mPurchaseContentsManager, mDatabaseManager);
		}
		return layer_view;
	}

	/**
	 * Message parameters are kept in these fields because send only sets the code. newCurrent is
	 * read when the message runs, so two quick requestChangeState calls both act on the later
	 * page.
	 */
	private class VMHandler extends Handler
	{
		private String progDlgTitle;
		private String progDlgMSG;
		private boolean progDlgForce;
		private String toastMsg;
		private int newCurrent;
		private boolean mUseTimer;

		@Override
		public void handleMessage(Message msg)
		{
			// Messages that arrive before active() are ignored.
			if(mUseTimer)
			{
				switch(msg.what)
				{
					case MGVIEWMANAGER_REQUEST_SHOW_LOADINGVIEW:
						getLoadingView().setVisible();
						break;
					case MGVIEWMANAGER_REQUEST_CLOSE_LOADINGVIEW:
						if(loading_view != null)
							loading_view.setInvisible();
						break;
					case MGVIEWMANAGER_REQUEST_CLOSE_IMAGECTRLVIEW:
						if(hasImageControlView())
							imgctrl_view.setInvisible();
						break;
					case MGVIEWMANAGER_REQUEST_SHOW_PROGRESSDLG:
						dlgmgr.showProgressDlg(progDlgTitle, progDlgMSG, progDlgForce);
						break;
					case MGVIEWMANAGER_REQUEST_CLOSE_PROGRESSDLG:
						dlgmgr.closeProgressDlg();
						break;
					case MGVIEWMANAGER_REQUEST_CHANGESTATE:
						changeState(newCurrent);
						break;
					case MGVIEWMANAGER_REQUEST_SHOW_MENU:
						// getViewMenu creates and attaches the menu if it does not exist yet.
						if(!getViewMenu().isShown())
						{
							getViewMenu().setVisible();
						}
						break;
					case MGVIEWMANAGER_REQUEST_HIDE_MENU:
						if(getViewMenu().isShown())
						{
							getViewMenu().setInvisible();
						}
						break;
					case MGVIEWMANAGER_REQUEST_SHOW_SILDE_CTRL:
						if(!getSlideControlView().isShown())
						{
							// arg1 is 1 when requestShowSlideCtr was called with isAutoflip true.
							getSlideControlView().setVisible(msg.arg1 == 1);
						}
						break;
					case MGVIEWMANAGER_REQUEST_HIDE_SILDE_CTRL:
						// hasSlideControlView is checked first so that the slide control is never
						// created just to hide it.
						if(hasSlideControlView()
								&& getSlideControlView().isShown())
						{
							getSlideControlView().setInvisible(msg.arg1 == 1);
						}
						break;
					case MGVIEWMANAGER_REQUEST_SHOW_SILDE_PROGRESS:
						if(hasSlideControlView())
							getSlideControlView().setVisibleProgress();
						break;
					case MGVIEWMANAGER_REQUEST_HIDE_SILDE_PROGRESS:
						if(hasSlideControlView())
						{
							getSlideControlView().setInvisibleProgress();
						}
						break;
				}
			}
		}

		/**
		 * The delay is in milliseconds; 0 runs the message on the next pass of the looper.
		 */
		private void send(int what, long delayTime)
		{
			Message msg = obtainMessage(what);
			sendMessageDelayed(msg, delayTime);
		}

		private void kill(int what)
		{
			if(hasMessages(what))
			{
				// Removes every pending message with this code, not just one.
				removeMessages(what);
			}
		}

		private void killAllMsg()
		{
			kill(MGVIEWMANAGER_REQUEST_SHOW_LOADINGVIEW);
			kill(MGVIEWMANAGER_REQUEST_CLOSE_LOADINGVIEW);
			kill(MGVIEWMANAGER_REQUEST_SHOW_PROGRESSDLG);
			kill(MGVIEWMANAGER_REQUEST_CLOSE_PROGRESSDLG);
			kill(MGVIEWMANAGER_REQUEST_CLOSE_BOOKMARKERVIEW);
			kill(MGVIEWMANAGER_REQUEST_SHOW_IMAGECTRLVIEW);
			kill(MGVIEWMANAGER_REQUEST_CLOSE_IMAGECTRLVIEW);
			kill(MGVIEWMANAGER_REQUEST_CHANGESTATE);
			kill(MGVIEWMANAGER_REQUEST_SHOW_TOAST);

			kill(MGVIEWMANAGER_REQUEST_HIDE_SILDE_CTRL);
			kill(MGVIEWMANAGER_REQUEST_SHOW_SILDE_CTRL);
			kill(MGVIEWMANAGER_REQUEST_HIDE_SILDE_PROGRESS);
			kill(MGVIEWMANAGER_REQUEST_SHOW_SILDE_PROGRESS);
		}

		private void active()
		{
			mUseTimer = true;
		}
	}

	VMHandler mHandler;

	/**
	 * Example: requestStandardRequest(SHOW_LOADINGVIEW, 500) drops any pending show-loading
	 * message and posts a new one for 500 ms later. Calling it again keeps pushing that time back.
	 */
	public void requestStandardRequest(int id, int timerCount)
	{
		mHandler.kill(id);

		mHandler.send(id, timerCount);
	}

	public void requestChangeState(int currentPage)
	{
		// The page must be stored before the post, because the handler reads the field only when
		// the message runs.
		mHandler.newCurrent = currentPage;
		mHandler.kill(MGVIEWMANAGER_REQUEST_CHANGESTATE);
		mHandler.send(MGVIEWMANAGER_REQUEST_CHANGESTATE, 0);
	}

	public void requestHideMenu(){
		mHandler.kill(MGVIEWMANAGER_REQUEST_HIDE_MENU);
		mHandler.send(MGVIEWMANAGER_REQUEST_HIDE_MENU, 0);
	}

	public void requestShowMenu(){
		mHandler.kill(MGVIEWMANAGER_REQUEST_SHOW_MENU);
		mHandler.send(MGVIEWMANAGER_REQUEST_SHOW_MENU, 0);
	}

	public void requestShowSlideCtr(boolean isAutoflip)
	{
		// Removes a pending menu-show request, then posts the slide control show without removing
		// an earlier pending slide-control show.
		mHandler.kill(MGVIEWMANAGER_REQUEST_SHOW_MENU);

		Message msg = mHandler.obtainMessage(MGVIEWMANAGER_REQUEST_SHOW_SILDE_CTRL);
		msg.arg1 = (isAutoflip ? 1 : 0);
		mHandler.sendMessage(msg);
	}

	public void requestHideSlideCtr(boolean sildemode)
	{
		mHandler.kill(MGVIEWMANAGER_REQUEST_HIDE_SILDE_CTRL);
		Message msg = mHandler.obtainMessage(MGVIEWMANAGER_REQUEST_HIDE_SILDE_CTRL);
		msg.arg1 = (sildemode ? 1 : 0);
		mHandler.sendMessage(msg);
	}

	/**
	 * Priority order: slide control, menu, left web view, right web view. Returns false when none
	 * is shown. getViewMenu creates the menu if it is missing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;
		if(hasSlideControlView() && getSlideControlView().isShown())
		{
			ret = slidectrl_view.onKeyDown(keyCode, event);
		}
		else if(getViewMenu().isShown())
		{
			ret = view_menu.onKeyDown(keyCode, event);
		}
		else if(hasWebViewL() && getWebViewL().isShown())
		{
			ret = web_view_left.onKeyDown(keyCode, event);
		}
		else if(hasWebViewR() && getWebViewR().isShown())
		{
			ret = web_view_right.onKeyDown(keyCode, event);
		}
		return ret;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean ret = false;
		if(hasSlideControlView() && getSlideControlView().isShown())
		{
			ret = slidectrl_view.onKeyUp(keyCode, event);
		}
		else if(getViewMenu().isShown())
		{
			ret = view_menu.onKeyUp(keyCode, event);
		}
		else if(hasWebViewL() && getWebViewL().isShown())
		{
			ret = web_view_left.onKeyUp(keyCode, event);
		}
		else if(hasWebViewR() && getWebViewR().isShown())
		{
			ret = web_view_right.onKeyUp(keyCode, event);
		}
		return ret;
	}

	public boolean onTouchEvent(MotionEvent e)
	{
		// Always returns false, so touch events are left to the caller.
		return false;
	}

	/**
	 * In mode 0 the layer gets the long press only while the menu is hidden; in mode 1 it gets it
	 * regardless of the menu. Any other mode returns false.
	 */
	public boolean onLongPress(MotionEvent e, int vmode)
	{
		if(vmode == 0)
		{
			if(!getViewMenu().isShown() && layer_view.onLongPress(e))return true;
		}
		else if(1 == vmode)
		{
			if(layer_view.onLongPress(e))return true;
		}
		return false;
	}

	public boolean onDoubleTap(MotionEvent e, int vmode)
	{
		// Both modes 0 and 1 pass the double tap to the layer only while the menu is hidden.
		if(vmode == 0)
		{
			if(!getViewMenu().isShown() && layer_view.onDoubleTap(e))return true;
		}
		else if(1 == vmode)
		{
			if(!getViewMenu().isShown() && layer_view.onDoubleTap(e))return true;
		}
		return false;
	}

	public boolean onSingleTapConfirmed(MotionEvent e, int vmode)
	{
		if(vmode == 0
				|| 1 == vmode)
		{
			if(!getViewMenu().isShown() && layer_view.onSingleTapConfirmed(e))return true;
		}
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Delegates to the menu helper built from reader_option_menu in the constructor.
		return viewerOptionMenu.onCreateOptionsMenu(menu);
	}


	public boolean onPrepareOptionsMenu(Menu menu) {
		return viewerOptionMenu.onPrepareOptionsMenu(menu);
	}


	public boolean onOptionsItemSelected(MenuItem item) {
		return viewerOptionMenu.onOptionsItemSelected(item);
	}

}
