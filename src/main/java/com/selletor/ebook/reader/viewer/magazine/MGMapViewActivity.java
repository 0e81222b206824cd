/*
 * Shows a Google map fragment together with a balloon view and an item-list panel, and drives them
 * from the options menu and the layout's buttons. The list panel is sized by orientation in
 * rotateList: half the display width in landscape, half the height in portrait. rotateList also
 * records that orientation in mOrientation, which closeLayoutHV and resizeMapView read afterwards.
 * The my-location item starts a poll on mHandler that re-posts itself every 500 ms until
 * animateToMyLoaction returns true or 60 seconds have passed, then shows a failure dialog. Each
 * onStart checks the GPS provider and offers the location settings screen when it is off.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGDialogManager;

/**
 * 
 * Google Mapを使って地図を表示するためのActivity。
 * A platform Activity: support-v4 r7's FragmentActivity inflates every fragment tag as a support
 * Fragment, while the map is a platform Fragment found through getFragmentManager().
 */
public class MGMapViewActivity extends Activity
			implements Animation.AnimationListener, OnMapReadyCallback {
    /**
     * Platform MapFragment found by id in the map layout; the map itself arrives asynchronously
     * through onMapReady.
     */
    MapFragment mapFragment;

	

	private static final int ADJUST_MAP_CENTER = 1;
	private static final int ADJUST_MAP_CENTER_WITH_ANIMATION = 2;
	private static final int MOVE_MAP_CENTER_TO_MYLOCATION = 3;

	private static final int POINT_MYLOCATION = -1;



	/**
	 * 60 000 ms; with a retry every 500 ms this allows about 120 attempts before the failure
	 * dialog appears.
	 */
	private static final long TIMEOUT_GET_MYLOCATION = 60 * 1000;

	/**
	 * Set when the my-location menu item is chosen; the poll measures elapsed time from this
	 * value, so every new request restarts the timeout.
	 */
	private long mStartTime_GetMyLocation;
	private final GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener =
			new GestureDetector.SimpleOnGestureListener() {
		// Reports each double tap as handled.
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}
	};

	private int				mCurrentPoint;
	private View			mBalloonView;
	private TextView		mTitleTextView;
	private TextView		mSnippetTextView;
	private Button			mWebToButton;
	private Button			mMovePageButton;
	private GestureDetector	mGestureDetector;
	
	private View 			mListEdgeR;
	private View 			mListEdgeT;
	private RelativeLayout 	mListLayout;
	
	/**
	 * Orientation last applied by rotateList; it can lag behind the current configuration until
	 * rotateList runs again.
	 */
	private int mOrientation;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// When the balloon is hidden the message stops here; when it is shown the case falls
			// through to ADJUST_MAP_CENTER.
			case ADJUST_MAP_CENTER_WITH_ANIMATION:
				if (!mBalloonView.isShown()) {
					break;
				}
			case ADJUST_MAP_CENTER:

				break;
			case MOVE_MAP_CENTER_TO_MYLOCATION:
				// A false result retries after 500 ms while under the timeout; once 60 s have
				// passed a single-button alert is shown and polling stops.
				if (!animateToMyLoaction()) {
					long dt = System.currentTimeMillis() - mStartTime_GetMyLocation;
					if (dt < TIMEOUT_GET_MYLOCATION) {
						mHandler.sendMessageDelayed(mHandler.obtainMessage(MOVE_MAP_CENTER_TO_MYLOCATION), 500);
						break;
					}
					MGDialogManager.showSingleBtnAlertDlg(MGMapViewActivity.this,
							getString(R.string.MGV_DLG_MSG_FAILEDGETLOCATION),
							getString(R.string.MGV_DLG_LABEL_OK), null);
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map);

		mGestureDetector = new GestureDetector(this, mSimpleOnGestureListener);
        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map_view);
     
        // The map is delivered later through onMapReady on this activity.
        mapFragment.getMapAsync(this);

		// ﾚｲｱｳﾄを表示
		mBalloonView = getLayoutInflater().inflate(R.layout.mapballoon, null);
		// Returning true consumes every touch on the balloon, so it is not passed on to the views
		// below.
		mBalloonView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				return true;
			}
		});

		// 画面遷移ﾎﾞﾀﾝ
		mWebToButton = (Button) mBalloonView.findViewById(R.id.mapballoon_btn_web);
		mWebToButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mMovePageButton = (Button) mBalloonView.findViewById(R.id.mapballoon_btn_movepage);
		mMovePageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		Button button_close = (Button) mBalloonView.findViewById(R.id.mapballoon_btn_close);
		button_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// GONE makes isShown false, which also makes ADJUST_MAP_CENTER_WITH_ANIMATION stop
				// early in the handler.
				mBalloonView.setVisibility(View.GONE);
			}
		});
		mTitleTextView = (TextView) mBalloonView.findViewById(R.id.mapballoon_title);
		mSnippetTextView = (TextView) mBalloonView.findViewById(R.id.mapballoon_snippet);
		
		mListEdgeR = findViewById(R.id.map_listedgeR);
		mListEdgeT = findViewById(R.id.map_listedgeT);
		mListLayout = (RelativeLayout)findViewById(R.id.map_listlayout);
		
		// The first display has no slide; rotateList sets the size and mOrientation before
		// resizeMapView reads it.
		showList(getResources().getConfiguration(), false);
		
		Button btn_close = (Button)findViewById(R.id.map_listclosebtn);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeLayoutHV();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back from the settings screen with GPS still off asks
		// again.
		checkGPSEnabled();

		mCurrentPoint = 0;
		getIntent().getIntExtra("id", 0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a visible list is resized; a hidden one keeps its old size until showList calls
		// rotateList again.
		if (mListLayout.isShown()) {
			rotateList(newConfig);
			resizeMapView();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True for items handled here; other items take the result from super.
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.menu_map_close:
			finish();
			break;
		case R.id.menu_itemlist:
			if (mListLayout.isShown()) {
				closeLayoutHV();
			} else {
				showList(getResources().getConfiguration(), true);
			}
			break;
		case R.id.menu_mylocation: {
			// The timeout counts from this moment; a zero delay runs the first attempt on a later
			// pass of the main loop, not inside this callback.
			mStartTime_GetMyLocation = System.currentTimeMillis();
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MOVE_MAP_CENTER_TO_MYLOCATION), 0);
			break;
		}
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_itemlist);
		// The OFF label while the list is visible and the ON label while it is hidden, matching
		// the toggle in onOptionsItemSelected.
		if (mListLayout.isShown()) {
			item.setTitle(R.string.MGV_MENU_LABEL_MAP_ITEMLIST_OFF);
		} else {
			item.setTitle(R.string.MGV_MENU_LABEL_MAP_ITEMLIST_ON);
		}
		
		item = menu.findItem(R.id.menu_mylocation);
		LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		// The my-location item is enabled only while the GPS provider is on; this check runs each
		// time the menu is prepared.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			item.setEnabled(true);
			item.setTitle(R.string.MGV_MENU_LABEL_MAP_MYLOCATION);
		} else {
			item.setEnabled(false);
			item.setTitle(R.string.MGV_MENU_LABEL_MAP_GPS_OFF);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private void moveTo(int index, boolean useAnimation) {
	}

	private boolean animateToMyLoaction() {


		return true;
	}
	
	/**
	 * GPSの設定をチェックする
	 */
	public void checkGPSEnabled() {
		LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			MGDialogManager.showTwinBtnAlertDlg(this,
					getString(R.string.MGV_DLG_MSG_QUERYENABLEGPS),
					getString(R.string.MGV_DLG_LABEL_LAUNCHGPSSETTING),
					getString(R.string.MGV_DLG_LABEL_CANCEL),
					new MGDialogManager.TwinBtnAlertDlgListener() {
				@Override
				public void OnClick(boolean button) {
					// A true result from the dialog listener opens the system location-source
					// settings; false does nothing.
					if (button) {
						// GPSの設定画面を起動
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}
			});
		}
	}
	
	private void closeLayoutHV() {
		// No-op when the list is already hidden; otherwise the list is hidden at once with GONE,
		// with no slide.
		if (mListLayout.isShown()) {
			int from = 0;
			if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
				from = mListLayout.getWidth() * -1;
			} else {
				from = mListLayout.getHeight();
			}

			mListLayout.setVisibility(View.GONE);
		}
	}

	/**
     * ディスプレイの幅を取得
     * @return int
     */
    public int getDisplayWidth() {
        // Pixel width of the default display, which follows the current rotation; rotateList
        // halves it in landscape.
        Display disp = getWindowManager().getDefaultDisplay();
        return disp.getWidth();
    }

    /**
     * ディスプレイの高さを取得
     * @return int
     */
    public int getDisplayHeight() {
        Display disp = getWindowManager().getDefaultDisplay();
        return disp.getHeight();
    }
	
	private void showList(Configuration configuration, boolean animation) {
		// Sizing comes first, so the layout params and mOrientation match this configuration
		// before the slide offsets are read.
		rotateList(configuration);
		
		if (animation) {
			int from = 0;
			int o = configuration.orientation;
			int x = 0;
			int y = 0;
			// Landscape slides in from the left by the panel width, portrait slides up from below
			// by its height; for a 640-pixel-wide panel the animation runs x from -640 to 0.
			if (Configuration.ORIENTATION_LANDSCAPE == o) {
				from = mListLayout.getWidth() * -1;
				x = from;
			} else {
				from = mListLayout.getHeight();
				y = from;
			}
			
			TranslateAnimation enterAnimation = new TranslateAnimation(
					x,
					0.0f,
					y,
					0.0f);
			enterAnimation.setDuration(500);
			// fillAfter holds the end position; because this activity is the listener,
			// onAnimationEnd calls resizeMapView once the slide finishes.
			enterAnimation.setFillAfter(true);
			enterAnimation.setAnimationListener(this);
			mListLayout.startAnimation(enterAnimation);
		} else {
			resizeMapView();
		}

		// Made visible after the animation starts, for both the animated and the immediate path.
		mListLayout.setVisibility(View.VISIBLE);
	}
	
	private void rotateList(Configuration configuration) {
		int width = LinearLayout.LayoutParams.FILL_PARENT;
		int height = LinearLayout.LayoutParams.FILL_PARENT;
		// Example: on a 1280-pixel-wide landscape display the list gets 640 pixels and full
		// height, with the right edge view shown and the top edge view hidden.
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			width = getDisplayWidth() / 2;
			height = LinearLayout.LayoutParams.FILL_PARENT;

			mListEdgeR.setVisibility(View.VISIBLE);
			mListEdgeT.setVisibility(View.GONE);
			
			mOrientation = Configuration.ORIENTATION_LANDSCAPE;
		} else {
			width = LinearLayout.LayoutParams.FILL_PARENT;
			height = getDisplayHeight() / 2;

			mListEdgeR.setVisibility(View.GONE);
			mListEdgeT.setVisibility(View.VISIBLE);
			mOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
		
		// New LinearLayout params replace any earlier ones, so each rotation fully resets the
		// size.
		mListLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}
	
	private void resizeMapView() {
		// Branches on mOrientation as last set by rotateList, not on the live configuration.
		if(Configuration.ORIENTATION_LANDSCAPE == mOrientation){
			getDisplayWidth();
		}else{
			getDisplayHeight();
		}
	}

	@Override
	public void onMapReady(GoogleMap arg0) {

		
	}



	@Override
	public void onAnimationEnd(Animation arg0) {
		// The map is resized only after the slide-in ends.
		resizeMapView();
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}
}
