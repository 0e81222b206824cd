/*
 * Runs the app's main screen as an ActivityGroup. Each bottom tab is a child activity that
 * IntentContentStrategy starts through the LocalActivityManager and places in the main_tabarea
 * frame, under a splash view. Detail, search, tag and news screens can slide in over the tab as a
 * single overlay. onCreate collects the shared managers, records any pending start URI and starts
 * authentication; the tabs are built only once the auth result is in. The splash then ends and the
 * EULA is shown if needed, and only after both does the pending URI run. While the activity is
 * paused, dialogs from observed managers wait in a queue that onResume shows. Static fields carry
 * the sample-book state from one instance to the next.
 */
package com.selletor.ebook.reader.main;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.selletor.ebook.reader.ExtendUriAction;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.UriAction;
import com.selletor.ebook.reader.bookshelf.MagazineShelfActivity;
import com.selletor.ebook.reader.bookshelf.ShelfActivity;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.news.NewsPvListView;
import com.selletor.ebook.reader.news.RSSItemCache;
import com.selletor.ebook.reader.preference.SettingActivity;
import com.selletor.ebook.reader.preference.SettingDownloadTargetActivity;
import com.selletor.ebook.reader.promotion.PublisEnhancedCreateJsonAd;
import com.selletor.ebook.reader.store.ContentsDetailView;
import com.selletor.ebook.reader.store.ExBrowseActivity;
import com.selletor.ebook.reader.store.SearchView;
import com.selletor.ebook.reader.store.StoreActivity;
import com.selletor.ebook.reader.store.StoreConfig;
import com.selletor.ebook.reader.store.StoreContentsArrayListCreater;
import com.selletor.ebook.reader.store.StoreScreenBaseView;
import com.selletor.ebook.reader.store.StoreUtils;
import com.selletor.ebook.reader.store.StoreViewBuilder;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.util.DownloadErrDialogUtils;
import com.selletor.ebook.reader.util.EulaTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MainActivity extends ActivityGroup implements RadioGroup.OnCheckedChangeListener, Observer, ExtendUriAction.Callback
{
   /**
    * Broadcast action names registered in onCreate. MyBroadcastReceiver matches them by substring:
    * the cancel action becomes onClose(-9), the fail action becomes onClose(-1), and the ok action
    * reaches the receiver but triggers nothing.
    */
   public static String FONT_OK = " main_activity_font_ok";
   public static String FONT_CANCEL = " main_activity_font_cancel";
   public static String FONT_FAIL = " main_activity_font_fail";

  /**
   * Start URIs that contain one of the wrap schemes in SLIM_CONFIG. The list is static, so it
   * outlives this instance. It is cleared in onDestroy, when setActionUri runs with no start URI
   * pending, and whenever a sample reading session ends.
   */
  private static ArrayList<String> listUriSample = new ArrayList<String>();
  /**
   * Static flag that is set through setReadBook. When onResume finds it true in sample mode
   * without an account, it resets the flag, clears the sample list and finishes the activity.
   */
  private static boolean readBook = false;

  public static void clearListSample() {
    listUriSample.clear();
  }

  public static void setReadBook(boolean b) {
    readBook = b;
    }

  public static boolean isReadBook() {
    return readBook;
  }

  /**
   * Returns false for null or empty input. Otherwise it returns true as soon as any configured
   * wrap scheme appears anywhere in the URI, since the test is a plain substring match.
   */
  private static boolean isUriOfSampleBook(String uri) {
    if (TextUtils.isEmpty(uri)) {
      return false;
    } else {
      for(String sampleScheme : SLIM_CONFIG.CONFIG_URIACTION_WRAP_SCHEME) {
        if (uri.contains(sampleScheme)) return true;
      }
    }
    return false;
  }

  /**
   * Non-matching URIs are ignored. A URI that is added twice is stored twice, and
   * isExistSampleBook only needs the list to be non-empty.
   */
  public static void addUriSampleBook(String uri) {
    if (isUriOfSampleBook(uri)) {
      listUriSample.add(uri);
    }
  }

  public static boolean isExistSampleBook() {
    return listUriSample.size() > 0;
  }

  /**
   * This is a substring search over the stored URIs, so an id counts as a sample book whenever its
   * text appears anywhere inside any stored URI. Null or empty ids and null or empty stored
   * entries never match.
   */
  public static boolean isSampleBook(String Cid) {
    if (TextUtils.isEmpty(Cid)) return false;
    if (listUriSample != null && listUriSample.size() > 0) {
      for(String uri : listUriSample) {
        if (TextUtils.isEmpty(uri)) continue;
        if (uri.contains(Cid)) return true;
      }
    }
    return false;
  }

  /**
   * Sample mode without sign-in means that at least one sample URI is recorded and the account
   * manager reports an empty account. This variant relies on mAccmgr, which onCreate sets.
   */
  public boolean isSampleBookWithoutSignInMode() {
    boolean ret = false;
    if (isExistSampleBook() && TextUtils.isEmpty(mAccmgr.getAccount())) {
      ret = true;
    }
      Log.d("KINH", "isSampleBookWithoutSignInMode=" + ret);
    return ret;
  }

  /**
   * Static variant for callers that have no MainActivity instance; it returns false for a null
   * manager instead of dereferencing it.
   */
  public static boolean isSampleBookWithoutSignInMode(MGAccountManager accMgr) {
    if (accMgr == null) return false;
    boolean ret = false;
    if (isExistSampleBook() && TextUtils.isEmpty(accMgr.getAccount())) {
      ret = true;
    }
      Log.d("KINH", "isSampleBookWithoutSignInMode=" + ret);
    return ret;
  }

  /** main boot animation spline play time */
  private static final int SPLASH_TIME = 2000;

  /**
   * Milliseconds between finishSplash attempts while the current tab's activity has not been
   * created yet.
   */
  private static final int FINISH_SPLASH_RETRY_DELAY = 200;

  /**
   * Filled once by MainConfig.generateActivityList in initSubView. Each entry ties a bottom-tab
   * radio button id to the activity class that is started for it.
   */
  private final List<IntentContentStrategy> mActivityList = new ArrayList<IntentContentStrategy>();
  /**
   * The strategy of the tab currently shown. It is null until the first setActivity call and again
   * after destroy_2, so callers such as finishSplash check it before use.
   */
  private IntentContentStrategy mCurrentActivity = null;
  private RadioGroup mButtomGroup = null;
  /**
   * Static tab id that onResume uses to re-check the bottom bar. The magazine id is turned back
   * into the shelf id when the magazine tab is hidden, and the store id is always shown as the
   * shelf.
   */
  public static int mLastActivityID = R.id.main_shelf;
  private View splashView;

  /**
   * The single overlay screen currently on top of the tab area, or null. buildAndAddStoreScreen
   * replaces it, and the back key, tab switches and doTabSwitch remove it.
   */
  private View mSubView = null;

  private MGDatabaseManager    mDbmgr;
  private MGFileManager        mFlmgr;
  private MGPurchaseContentsManager mCmgr;
  private MGDownloadManager mDlmgr;
  private MGDownloadServiceManager mDlsmgr;
  private NetworkConnection mNetworkConnection = null;
  private MGTaskManager mTskmgr;
  private SyncManager mSyncManager;

  /**
   * Two-step exit: the first back press at the root shows a toast and sets this flag, and a second
   * back press while it is still set finishes the activity. Any other key, touch or trackball
   * event clears it.
   */
  private boolean mIsPressedFirstBack = false;

  /**
   * Set by startAuth and cleared by onAuthResult, so an AUTH_RESULT notification builds the tabs
   * only while a start is waiting for it.
   */
  private boolean mWaitAuthReply = false;

  private final MainHandler mHandler = new MainHandler();

  private ExtendUriAction mUriActionExtendInterface = null;
  private Uri mStartUri = null;
  private BroadcastReceiver mUnmountedReceiver;

  /**
   * Makes sure the low-storage warning appears at most once for the life of this instance.
   */
  private boolean mDisabledFreeSizeUnavailableDlg = false;

  /**
   * Starts true and is true again from onPause until onResume. While it is true, touches are
   * swallowed and error dialogs are queued in mWaitingDialogList instead of being shown.
   */
  private boolean mIsPausing = true;

  private DownloadErrDialogUtils mDownloadErrDialogUtils = null;

  /**
   * Time when the splash became visible. setActivity uses it to keep the splash up for at least
   * SPLASH_TIME when a tab does not report its own startup.
   */
  private long mSplashViewStart;

  /**
   * A dialog request that could not be shown because the activity was paused. The info field is
   * null for version-up requests.
   */
  private static class DialogInfo {
    public enum DialogType {APPLICATION_VERSION_UP, SERVER_ERROR, DOWNLOAD_ERROR}

    public DialogType mDialogType;

    public ObserverNotificationInfo mInfo;

    public DialogInfo(DialogType dialogType, ObserverNotificationInfo info) {
      mDialogType = dialogType;
      mInfo = info;
    }
  }

  /**
   * Queued dialog requests in arrival order. showWaitingDialog shows every queued entry and clears
   * the list on the next onResume.
   */
  private final ArrayList<DialogInfo> mWaitingDialogList = new ArrayList<DialogInfo>();

  private MGAccountManager mAccmgr = null;

  /**
   * Registered with the ad controller in onResume and unregistered in onPause. A tapped ad opens a
   * detail screen only when its content id resolves to a known contents list item.
   */
  private final PublisEnhancedCreateJsonAd.NetAdActionViewController.NetAdActionViewControllerInterface mNetAdActionViewControllerInterface = new PublisEnhancedCreateJsonAd.NetAdActionViewController.NetAdActionViewControllerInterface() {

    @Override
    public void showDetailView(PublisEnhancedCreateJsonAd.NetAdJsonInfoAction jsonInfo) {
      if (jsonInfo == null || jsonInfo.getContentsId() == null) {
        return;
      }

      // Ads whose content is not in the purchase manager's list are ignored, so no detail screen
      // is built for an unknown id.
      MGOnlineContentsListItem item = MGPurchaseContentsManager.getContentsListItemByContentID(jsonInfo.getContentsId());

      if (item != null) {
        mHandler.requestShowDetailView(item.mContentID, 0);
      }
    }
  };

  /**
   * Lets other screens switch tabs or hide the tab bar through ExternalMainAccessInterface. It is
   * installed in onStart and onResume and removed in onPause.
   */
  private final ExternalMainAccessInterface.ExternalTabControlInterface mExternalTabSwitchInterface =
    new ExternalMainAccessInterface.ExternalTabControlInterface() {

      @Override
      public void doTabSwitch (int id) {
        // onCheckedChanged ignores a store selection unless requestBrowser is set, so the flag
        // must be raised before check() is called.
        if (id == R.id.main_store) {
          requestBrowser = true;
        }
        // RadioGroup.check calls onCheckedChanged when the selection changes, and that call is
        // what starts the target tab.
        mButtomGroup.check(id);

        // Closes any overlay so the newly selected tab is visible, and releases the overlay's
        // images before dropping it.
        if (mSubView != null) {
          FrameLayout frameLayout;
          frameLayout = (FrameLayout)findViewById(R.id.main_tabarea);
          frameLayout.removeView(mSubView);
          if (mSubView instanceof ViewGroup) {
            ImageViewUtil.removeAllImageViewImage((ViewGroup)mSubView);
          }
          mSubView = null;
        }
      }

      @Override
      public void setTabShow (boolean flag) {
        if ( mButtomGroup != null ) {
          if (flag) {
            mButtomGroup.setVisibility(View.VISIBLE);
          } else {
            mButtomGroup.setVisibility(View.GONE);
          }
        }
      }
    };

    /**
     * Handed to each newly created tab activity through onStayStartUp. An activity that keeps the
     * startup open calls it once it is ready: the splash gives way to its content, and any pending
     * URI action is tried even if the splash was already gone.
     */
    private final OnStartUpNotifyInterface mOnStartUpNotifyInterface = new OnStartUpNotifyInterface() {

      @Override
      public void onStartUpNotify() {
        if (!isFinishing()) {
          if (splashView.getVisibility() == View.VISIBLE) {
            Log.v("PUBLIS", "onStartedNotify::called. switch splash screen to top screen");
            // Without a current tab there is no content to reveal, so the splash stays up and the
            // URI action is not attempted either.
            if (mCurrentActivity == null) {
              Log.v("PUBLIS", "onStartedNotify::error finish because mCurrentActivity == null");
              return;
            }
            View view = mCurrentActivity.getContentView();
            view.setVisibility(View.VISIBLE);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            ((ViewGroup)view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            finishSplashAndShowEulaIfNecessary();
          }
          requestExecuteUriAction();
        }
      }
    };

  /**
   * Static gate that lets a store-tab check in onCheckedChanged through. onCheckedChanged resets
   * it as soon as it accepts any selection.
   */
  public static boolean requestBrowser = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("KINH", "## MainActivity::onCreate");
    PBApplication pbApp  = (PBApplication)getApplication();
    mDbmgr = pbApp.getDatabaseManager();
    mFlmgr = pbApp.getFileManager();
    mCmgr = pbApp.getContentsManager();
    mDlmgr = pbApp.getDownloadManager();
    mDlsmgr = pbApp.getDownloadServiceManager();
    mNetworkConnection = pbApp.getNetworkConnection();
    mTskmgr = pbApp.getTaskManager();
    mSyncManager = pbApp.getSyncManager();
    mAccmgr = pbApp.getAccountManager();

    // Runs before anything else so that mStartUri and the sample-book list reflect the launching
    // request.
    setActionUri();
    //   Font
    mMyBroadcastReceiver = new MyBroadcastReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(FONT_CANCEL);
    filter.addAction(FONT_FAIL);
    filter.addAction(FONT_OK);
    // Registered for the activity's whole life; onDestroy unregisters it.
    registerReceiver(mMyBroadcastReceiver,filter,null,null);
    // The activity is both the context and the callback, so the extended URI actions report back
    // through onClose.
    mUriActionExtendInterface = new ExtendUriAction(this, this);
    mUriActionExtendInterface.setManager(mCmgr, mDbmgr, mDlmgr, mDlsmgr, mFlmgr, mSyncManager);

    // Every navigation request from a URI action is posted to mHandler with zero delay. The
    // overlay is therefore built on a later turn of the message loop, after the current tab has
    // been unwound.
    mUriActionExtendInterface.setExtendActionInterface(new ExtendUriAction.ExtendActionInterface() {

      @Override
      public void openDetailScreen(String contentsId) {
        mHandler.requestShowDetailView(contentsId, 0);
      }

      @Override
      public void openSearchScreen(String search, String wording) {
        mHandler.requestShowSearchView(search, wording, 0);
      }

      @Override
      public void openTagScreen(String taggroup, String tag, String wording) {
        mHandler.requestShowTagView(taggroup, tag, wording, 0);
      }

      @Override
      public boolean openStoreTop() {

        // Selects the store tab, pops any screens the tab has stacked, and then asks the store to
        // show its top page.
        ExternalMainAccessInterface.switchMainTab(R.id.main_store);
        resetActivitySubView();
        StoreActivity.StoreActivityUtils.requestSwitchStoreTop();
        return true;
      }
      @Override
      public boolean openNewsScreen() {
        mHandler.requestShowNews(0);
        return true;
      }
      @Override
      public boolean openBookShelf() {
        ExternalMainAccessInterface.switchMainTab(R.id.main_shelf);
        return true;
      }
    });
    // Must come before any findViewById call, the splash lookup included.
    setContentView(R.layout.main_activity);

    // Starts the minimum-splash timer at the moment the layout, and with it the splash, is put on
    // screen.
    mSplashViewStart = System.currentTimeMillis();
    splashView = findViewById(R.id.top_splash_view);

    String devideId = ((PBApplication)getApplication()).getDeviceId_2();
    RSSItemCache.initNetworkObserver(devideId);
    // startAuth() then initSubView()
    startAuth();

    // These observers feed update(); destroy_2 removes them when the activity finishes.
    mNetworkConnection.addObserver(this);
    mDlsmgr.addObserver(this);
    mCmgr.addObserver(this);
    mCmgr.setActivity(this);
    pbApp.getBillingManager().setMainActivity(this);

    mDownloadErrDialogUtils = new DownloadErrDialogUtils();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // The activity does not adapt in place. It finishes and relaunches itself with the same
    // intent, so tabs, overlay and splash are all rebuilt from scratch.
    super.onConfigurationChanged(newConfig);
    Intent intent = getIntent();
    finish();
    startActivity(intent);
  }

  /**
   * Builds the tabs directly when the network connection is not running authentication. Otherwise
   * it waits for update() to deliver AUTH_RESULT. Nothing happens once the activity is finishing.
   */
  void startAuth() {
    Log.v("PUBLIS", "## MainActivity::startAuth");
    if (!isFinishing()) {
      mWaitAuthReply = true;
      if (!mNetworkConnection.isDoAuth()) {
        onAuthResult();
      }
    }
  }

  /**
   * Builds the tab bar and starts the shelf tab. The store button has its own click listener
   * because onCheckedChanged ignores a store check unless requestBrowser is set, so a tap on the
   * store button starts the store tab directly and closes any overlay.
   */
  void initSubView() {
    Log.v("PUBLIS", "## MainActivity::initSubView");
    if (!isFinishing()) {
      mButtomGroup = (RadioGroup)findViewById(R.id.main_bottom_radiogroup);

      RadioButton storebnt = (RadioButton)findViewById(R.id.main_store);

      View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Log.d("TungLM", "STORE_BUTTON:OnClickListener:ID=" + v.getId());
          setActivity(v.getId());
          if (mSubView != null) {
            FrameLayout frameLayout;
            frameLayout = (FrameLayout)findViewById(R.id.main_tabarea);
            frameLayout.removeView(mSubView);
            mSubView = null;
          }
        }
      };
      storebnt.setOnClickListener(listener);

      mButtomGroup.setOnCheckedChangeListener(this);
      // Must run before the first setActivity call, which searches this list for the tab to start.
      MainConfig.generateActivityList(mActivityList, this, getLocalActivityManager());

      // Starts the shelf first. The check() call that follows then finds the shelf already
      // current, so onCheckedChanged does not start it a second time.
      setActivity(R.id.main_shelf);
      mButtomGroup.check(R.id.main_shelf);
      Log.v("PUBLIS", "## MainActivity::initSubView start main_top!!");

      // Hide the magazine tab for store type 1
      String storeID = mDbmgr.getAppData(getString(R.string.MGV_APPDATA_KEY_STORE));
      // With no stored store type the magazine tab keeps the visibility set in the layout. Type 1
      // hides it and any other value shows it.
      if (storeID != null) {
        if (storeID.equalsIgnoreCase(String.valueOf(1))) {
          RadioButton mMagazineButton = (RadioButton)findViewById(R.id.main_magazine);
          View mDummyMagazine = findViewById(R.id.dummy_magazine);
          mMagazineButton.setVisibility(View.GONE);
          mDummyMagazine.setVisibility(View.GONE);
        } else {
          RadioButton mMagazineButton = (RadioButton)findViewById(R.id.main_magazine);
          View mDummyMagazine = findViewById(R.id.dummy_magazine);
          mMagazineButton.setVisibility(View.VISIBLE);
          mDummyMagazine.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Whether the back key has something to go back to inside this screen.
   */
  private boolean checkBackKeyNeed() {
    // Returns false only when no overlay is open and the current tab has nothing to go back to:
    // either there is no tab or activity, or the activity's own checkBackKeyNeed says no. Each tab
    // activity must implement MainActivityInterface for the cast to hold.
    boolean needBackKey = true;

    if (mSubView == null &&
        (mCurrentActivity == null ||
        mCurrentActivity.getActivity() == null ||
        (!((MainActivityInterface)mCurrentActivity.getActivity()).checkBackKeyNeed()))) {
      needBackKey = false;
      Log.d("PUBLIS", "MainActivity#checkBackNeed() return false");
    } else {
      Log.d("PUBLIS", "MainActivity#checkBackNeed() return true");
    }
    return needBackKey;
  }

  /**
   * Returns false only when the overlay and the current tab's content are both visible. onKeyDown
   * and dispatchKeyEvent treat that state as a running slide animation and swallow the back key.
   */
  private boolean canBackkeyEvent() {
    if (mSubView == null ||
        mCurrentActivity == null ||
    mCurrentActivity.getContentView() == null ||
    mCurrentActivity.getContentView().getVisibility() != View.VISIBLE ||
    mSubView.getVisibility() != View.VISIBLE) {
      return true;
    }
    return false;
  }

  /**
   * Handles only back-key ACTION_DOWN. An open shelf or magazine detail is closed first. If
   * nothing is left to go back to, the double-press exit rule applies. If back is needed but an
   * animation is running, the key is dropped. All other cases go to the normal dispatch, which
   * reaches onKeyDown.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean ret = true;

    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        // The cast assumes that the shelf tab id is always bound to ShelfActivity; the magazine
        // check below makes the same assumption for MagazineShelfActivity.
        if (mCurrentActivity != null && mCurrentActivity.matchedId(R.id.main_shelf)) {
          ShelfActivity mShelfActivity = (ShelfActivity) mCurrentActivity.getActivity();
          if(mShelfActivity.isDisplayDetail()){
            mShelfActivity.hideDetail();
            return ret;
          }
        }
        if (mCurrentActivity != null && mCurrentActivity.matchedId(R.id.main_magazine)) {
          MagazineShelfActivity mMagazineShelfActivity = (MagazineShelfActivity) mCurrentActivity.getActivity();
          if(mMagazineShelfActivity.isDisplayDetail()){
            mMagazineShelfActivity.hideDetail();
            return ret;
          }
        }
        // is BackKey event need or not.
        if(!checkBackKeyNeed()) {
          // Example: back at the root shows the guard toast and sets the flag. A second back
          // before any other input finishes the activity, but a touch in between clears the flag
          // and the next back shows the toast again.
          if (!mIsPressedFirstBack) {
            mIsPressedFirstBack = true;
            Toast.makeText(this, R.string.backkey_guard_message, Toast.LENGTH_SHORT).show();
            Log.d("PUBLIS", "MainActivity#dispatchKeyEvent() show Toast");
            return ret;
          } else {
            Log.d("PUBLIS", "MainActivity#dispatchKeyEvent() call finish()");
            finish();
            return ret;
          }
        } else {
          mIsPressedFirstBack = false;
          // is onAnimation for buckKey event or not.
          if (!canBackkeyEvent()) {
            return ret;
          }
        }
      }
    }
    // Any non-back key cancels a half-done double-back exit.
    if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
      mIsPressedFirstBack = false;
    }

    ret = super.dispatchKeyEvent(event);

    return ret;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    mIsPressedFirstBack = false;
    return (mIsPausing ? true : super.dispatchTouchEvent(ev));
  }

  @Override
  public boolean dispatchTrackballEvent(MotionEvent ev) {
    mIsPressedFirstBack = false;
    return super.dispatchTrackballEvent(ev);
  }

  /**
   * Back is always consumed here, so the default back handling never finishes the activity;
   * leaving works only through the double press in dispatchKeyEvent. With an overlay open, a
   * running animation is waited out first. Next the detail or store screen may handle back
   * internally. Failing that, the overlay is removed and the tab content shown again.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Log.d("PUBLIS", "MainActivity#onKeyDown()");

    if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (mSubView != null) {
          // the back key is ignored while the sub view is animating
          if (!canBackkeyEvent()) {
            Log.d("PUBLIS", "MainActivity#onKeyDown() do animation");
            return true;
          } else if (mSubView instanceof ContentsDetailView) {
            final ContentsDetailView detailView = ((ContentsDetailView)mSubView);
            if (detailView.checkBackKeyNeeded()) {
              detailView.onBackKey();
              Log.d("PUBLIS", "MainActivity#onKeyDown() call detail onBackKey");
              return true;
            }
          } else if (mSubView instanceof StoreScreenBaseView) {
            final StoreScreenBaseView storeView = ((StoreScreenBaseView)mSubView);
            if (storeView.checkBackKeyNeeded()) {
              storeView.onBackKey();
              Log.d("PUBLIS", "MainActivity#onKeyDown() call store screen onBackKey");
              return true;
            }
          }
          // Reached when the overlay has no inner screen to go back to: the overlay is dropped
          // with its images released, and the tab underneath is made visible.
          FrameLayout frameLayout;
          frameLayout = (FrameLayout)findViewById(R.id.main_tabarea);
          frameLayout.removeView(mSubView);
          if (mSubView instanceof ViewGroup) {
            ImageViewUtil.removeAllImageViewImage((ViewGroup)mSubView);
          }
          mSubView = null;
          mCurrentActivity.getContentView().setVisibility(View.VISIBLE);
          Log.d("PUBLIS", "MainActivity#onKeyDown() close subview");
          return true;
        } else {
          Log.d("PUBLIS", "MainActivity#onKeyDown() mSubView == null");
        }
    }

    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    }
    Log.d("PUBLIS", "MainActivity#onKeyDown() call super#onKeyDown()");
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause() {
    Log.i("PUBLIS", "MainActivity#onPause()");
    super.onPause();
    mIsPausing = true;
    mCmgr.pause();
    mSyncManager.pause();
    mNetworkConnection.pause();

    // The storage receiver exists only if the last onResume got past prepareStorage, hence the
    // null check.
    if (mUnmountedReceiver != null)
    {
      unregisterReceiver(mUnmountedReceiver);
      mUnmountedReceiver = null;
    }

    // Drops queued detail, search and tag requests so that they cannot open an overlay while the
    // activity is in the background.
    mHandler.killAll();

    PublisEnhancedCreateJsonAd.NetAdActionViewController.setNetAdActionViewControllerInterface(null);
    ExternalMainAccessInterface.setExternalTabSwitchInterface(null);

    if (mSubView != null && mSubView instanceof ContentsDetailView) {
        ((ContentsDetailView)mSubView).onStop();
      }

    if (isFinishing()) {
      Log.d("PUBLIS", "MainActivity#onPause() call destroy()");
      destroy_2();
    }
  }

  @Override
  protected void onResume() {
    Log.v("PUBLIS", "## MainActivity::onResume");
    super.onResume();

    mIsPausing = false;
    showWaitingDialog();

    // A sample opened without an account ends the app once reading is done. A failure alert that
    // was requested while paused is shown now instead.
    if (isSampleBookWithoutSignInMode() && isReadBook()) {
      setReadBook(false);
      clearListSample();
      finish();
      return;
    } else {
      if (requestShowAler) {
          Log.d("KINH", "MainActivity => oonResume::requestShowAler:TRUE");
        requestShowAler = false;
        showAlerDialog();
      } else {
          Log.d("KINH", "MainActivity => oonResume::requestShowAler:FLASE");
      }
    }


    if (prepareStorage()) {

      PBApplication pbApp  = (PBApplication)getApplication();

      // In the out-of-memory state only the finish dialog is shown. Managers, receivers and tab
      // state are left untouched.
      if (pbApp.isOutOfMemoryState()) {
        doOutOfMemoryStateEvent();
      }
      else {
        // While the splash is still visible the EULA is left to
        // finishSplashAndShowEulaIfNecessary, so it is never shown twice.
        if (splashView.getVisibility() != View.VISIBLE) {
          showEulaIfNecessary( false, null);
        }
        mCmgr.setContentsInfo((ContentsInfo)null);

        mCmgr.resume();
        mNetworkConnection.resume();
        mSyncManager.resume();

        PublisEnhancedCreateJsonAd.NetAdActionViewController.setNetAdActionViewControllerInterface(mNetAdActionViewControllerInterface);
        mNetworkConnection.requestStartUpdateContentsListBySplitOrder();

        // RSS fetching starts only when updates are allowed, the app is online and no
        // authentication is running.
        if(!RSSItemCache.isProhibitUpdateList() && 
            !MGConnectionManager.getOfflineStatus() && 
            !mNetworkConnection.isDoAuth()){
          String devideId = ((PBApplication)getApplication()).getDeviceId_2();
          RSSItemCache.startRSSReceive(devideId);
        }

        // check SD card
        mUnmountedReceiver = new CustomReceiver();
        registerReceiver(mUnmountedReceiver, MGFileManager.getActivityFilter());
        ExternalMainAccessInterface.setExternalTabSwitchInterface(mExternalTabSwitchInterface);
        if (mSubView != null && mSubView instanceof ContentsDetailView) {
            ((ContentsDetailView)mSubView).onResume();
        }
        requestExecuteUriAction();

        mDlmgr.changeDownloadingOrder();

        // warn once when the primary storage is nearly full
        long freeSize = MGFileManager.getPrimaryStorageFreeSize();
        // The warning fires when the value returned by getPrimaryStorageFreeSize is 500000 or
        // less, and then at most once per instance because of the flag.
        if ( freeSize <= 500000L && !mDisabledFreeSizeUnavailableDlg) {
          mDisabledFreeSizeUnavailableDlg = true;
          Log.e("PUBLIS", "### SD free area is not enough. SD free size=" + freeSize);
          MGDialogManager.showSingleBtnAlertDlg(this, getString(R.string.sd_free_size_unavailable), getString(R.string.dialog_ok), true, null);
        }

        // Show the magazine tab only for store types other than 1 with a signed-in account
        String storeID = mDbmgr.getAppData(getString(R.string.MGV_APPDATA_KEY_STORE));
        RadioButton mMagazineButton = (RadioButton)findViewById(R.id.main_magazine);
        View mDummyMagazine = findViewById(R.id.dummy_magazine);
        if (storeID != null && mMagazineButton != null) {
          if (storeID.equalsIgnoreCase(String.valueOf(1)) || TextUtils.isEmpty(mAccmgr.getAccount())) {
            mMagazineButton.setVisibility(View.GONE);
            mDummyMagazine.setVisibility(View.GONE);
            // Check lastActivity on Main Tab Bar
            if (mButtomGroup != null && mLastActivityID == R.id.main_magazine) {
                mLastActivityID = R.id.main_shelf;
            }
          } else {
            mMagazineButton.setVisibility(View.VISIBLE);
            mDummyMagazine.setVisibility(View.VISIBLE);
          }
          // Retain last Activtiy on Main Tab
          if ( mButtomGroup != null) {
            mButtomGroup.check(mLastActivityID == R.id.main_store ? R.id.main_shelf : mLastActivityID);
          }
          Log.d("QuangNV5", "Resumed mLastActivityID: " + mLastActivityID );

        } else {
            // With no stored store type, only the account decides: an empty account hides the
            // magazine tab, and a signed-in account leaves its visibility unchanged.
            if (mMagazineButton != null && TextUtils.isEmpty(mAccmgr.getAccount())) {
                mMagazineButton.setVisibility(View.GONE);
                mDummyMagazine.setVisibility(View.GONE);
                // Check lastActivity on Main Tab Bar
                if (mButtomGroup != null && mLastActivityID == R.id.main_magazine) {
                    mLastActivityID = R.id.main_shelf;
                }
            }
            // Retain last Activtiy on Main Tab
            if ( mButtomGroup != null) {
                mButtomGroup.check(mLastActivityID == R.id.main_store ? R.id.main_shelf : mLastActivityID);
            }
            Log.d("QuangNV5", "Resumed mLastActivityID: " + mLastActivityID );
        }
      }
    }
  }

  @Override
  protected void onStart() {
    Log.i("PUBLIS", "MainActivity#onStart()");
    super.onStart();
    if(mSubView != null && mSubView instanceof ContentsDetailView) {
      ((ContentsDetailView)mSubView).onReStart();
    }
    ExternalMainAccessInterface.setExternalTabSwitchInterface(mExternalTabSwitchInterface);

    mNetworkConnection.start();

    UriAction.pushUriActionExtendInterface(mUriActionExtendInterface);

    mCmgr.start();
  }

  @Override
  protected void onStop() {
    Log.v("PUBLIS", "## MainActivity::onStop");

    UriAction.removeUriActionExtendInterface(mUriActionExtendInterface);
    super.onStop();
  }

  /**
   * Called from onPause only when finishing. It stops the task, contents and network managers and
   * detaches the observers. Nulling mCurrentActivity makes any late splash or startup callback
   * return early.
   */
  private void destroy_2() {

    mTskmgr.stop();
    mCmgr.stop();
    mNetworkConnection.deleteObserver(this);
    mNetworkConnection.stop();
    mDlsmgr.deleteObserver(this);
    mCmgr.deleteObserver(this);

    mCurrentActivity = null;
    RSSItemCache.finish();
  }

  @Override
  protected void onDestroy() {
    Log.v("PUBLIS", "## MainActivity::onDestroy");
    super.onDestroy();
    // The sample state is static, so it is reset here or the next instance would start in sample
    // mode.
    setReadBook(false);
    clearListSample();
    // Pairs with the registration in onCreate.
    unregisterReceiver(mMyBroadcastReceiver);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    Log.i("PUBLIS", "MainActivity#onNewIntent()");
    super.onNewIntent(intent);
    setActionUri();
  }

  /**
   * Returns true only when the storage initialised normally. On ERROR the activity shows a toast
   * and finishes. On SETTING_REQUEST the download-target settings screen opens and false is
   * returned.
   */
  private boolean prepareStorage() {
    boolean result = false;
    MGFileManager.StorageUpdateResult ret = mFlmgr.initStorage(true);
    if (ret == MGFileManager.StorageUpdateResult.ERROR) {
      doUnmountedEvent();
    }
    else if (ret == MGFileManager.StorageUpdateResult.SETTING_REQUEST) {
      showSettingDownloadTarget(this);
    }
    else {
      result = true;
    }
    return result;
  }

  private void showSettingDownloadTarget(Context context) {
    Intent intent = new Intent(context, SettingDownloadTargetActivity.class);
    // SINGLE_TOP together with REORDER_TO_FRONT brings an existing settings screen forward instead
    // of stacking a second one.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(intent);
  }

  private void doUnmountedEvent() {
    Toast.makeText(this, R.string.MGV_DLG_MSG_STORAGENOTMOUNTED, Toast.LENGTH_LONG).show();
    finish();
  }

  /**
   * Dismissing the dialog by cancel does the same as pressing OK: the out-of-memory flags are
   * reset and the activity finishes.
   */
  private void doOutOfMemoryStateEvent() {
    MGDialogManager.showSingleBtnAlertDlg(this, getString(R.string.outofmemory_finish_message),
      getString(R.string.reader_ok), true, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
      @Override
      public void onCancel() {
        OnClick();
      }

      @Override
      public void OnClick() {
        PBApplication pbApp  = (PBApplication)getApplication();
        pbApp.resetOutOfMemoryState();
        mCmgr.resetOomCount();
        finish();
      }
    });
  }

  /**
   * Opens a system settings screen in a new task, using the general settings action when none is
   * given. If no activity handles the action, it tries again with "com." in front of it, for
   * example android.settings.SETTINGS becomes com.android.settings.SETTINGS. A second failure is
   * only printed.
   */
  private void startSettings(String action, Uri uri) {
    if (action == null) {
      action = android.provider.Settings.ACTION_SETTINGS;
    }

    boolean fNonTransactionListExists = false;
    Intent it = new Intent();
    if (uri != null) {
      it.setData(uri);
    }
    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

    try {
      it.setAction(action);
      startActivity(it);
    } catch (ActivityNotFoundException e) {
      fNonTransactionListExists = true;
    }

    // retry with a "com." prefixed action
    if (fNonTransactionListExists) {
      try {
        action = "com." + action;
        it.setAction(action);
        startActivity(it);
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

  private void doAdbEnabledEvent() {
    Toast.makeText(this, R.string.MGV_DLG_MSG_ERROR_ENABLED_ADB, Toast.LENGTH_LONG).show();
    // The developer options screen opens in its own task before this activity finishes.
    startSettings(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, null);
    finish();
  }

  private void doScreenShotAppEnabledEvent(String packageName) {
      Log.i("PUBLIS", "MainActivity#doScreenShotAppEnabledEvent()");
      Toast.makeText(this, String.format(getString(R.string.MGV_DLG_MSG_ERROR_ENABLED_SCREENSHOTAPP), packageName), Toast.LENGTH_LONG).show();
      // The package: scheme is what the application-details settings action expects as its data.
      Uri packageURI = Uri.parse("package:" + packageName);
      startSettings(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
      finish();
  }

  /**
   * Resets the sample state only when no start URI is pending. It then takes the URI the
   * application holds for the main screen, and the application clears it in the same call. A null
   * result leaves any pending mStartUri in place; a new URI replaces it and is recorded as a
   * sample if it matches.
   */
  private void setActionUri() {
      Log.d("KINH", "## MainActivity::setActionUri() 111");
      if (mStartUri == null) {
          setReadBook(false);
          clearListSample();
      }

    String strUri = ((PBApplication)getApplication()).getRequestUriToMainAndClear();
    if (strUri == null) {
        Log.d("KINH", "## MainActivity::setActionUri() 22AA");
    } else {
        Log.d("KINH", "## MainActivity::setActionUri() 22BB");
      mStartUri = Uri.parse(strUri);
      addUriSampleBook(strUri);
    }
  }

  MyBroadcastReceiver mMyBroadcastReceiver;

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    Log.d("TungLM", "onCheckedChanged11::checkedId " + checkedId + ", CheckedRadioButtonId " + group.getCheckedRadioButtonId());
    if (checkedId == R.id.main_store && !requestBrowser ) {
      Log.d("TungLM", "onCheckedChanged22:checkedId=" + checkedId + ".getCheckedRadioButtonId=" +group.getCheckedRadioButtonId());
    } else {
      requestBrowser = false;
      if (mCurrentActivity == null || !mCurrentActivity.matchedId(checkedId)) {
        setActivity(checkedId);
        if (mSubView != null) {
          FrameLayout frameLayout;
          frameLayout = (FrameLayout)findViewById(R.id.main_tabarea);
          frameLayout.removeView(mSubView);
          mSubView = null;
        }
      }
    }
  }

  /**
   * Hides the current tab, then starts or reuses the activity bound to the id. Returns false for
   * an id with no strategy, and in that case the previous tab stays hidden. On first creation it
   * also schedules the end of the splash.
   */
  private boolean setActivity(int id) {
    if (mCurrentActivity != null) {
      mCurrentActivity.tabClosed();
    }

    Log.d("TungLM", "setActivity(111)id=" + id);

    for (IntentContentStrategy intentContentStrategy : mActivityList) {
      if (intentContentStrategy.matchedId(id)) {

          ExternalMainAccessInterface.setTabShow(true);

        // Must be read before getAndStartContentView, which creates the activity and would make it
        // true.
        boolean hasCreated = intentContentStrategy.hasCreated();
        if (hasCreated && id == R.id.main_store) {
          Log.d("TungLM", "setActivity(STORE)id=" + id);
          // Tells the browse activity that a store tab it already has is being shown again rather
          // than started.
          ExBrowseActivity.requestToOnTabSwitch = true;
        }
        View oldView = intentContentStrategy.getContentView();

        String storeID = mDbmgr.getAppData(getString(R.string.MGV_APPDATA_KEY_STORE));
        if(storeID == null){
          // Tabs are started with store type 1 when no type has been stored.
          storeID = String.valueOf(1); // default StoreType
        }

        View view = intentContentStrategy.getAndStartContentView( storeID );

        mCurrentActivity = intentContentStrategy;

        // For an existing activity, LocalActivityManager may hand back the same decor view. The
        // frame is changed only when the view differs.
        if (hasCreated) {
          ((MainActivityInterface)intentContentStrategy.getActivity()).onTabSwitched();
          FrameLayout frameLayout;
          frameLayout = (FrameLayout)findViewById(R.id.main_tabarea);
          if (!oldView.equals(view)) {
            frameLayout.removeView(oldView);
            frameLayout.addView(view);
          }
        }
        else
        {
          if (splashView.getVisibility() == View.VISIBLE) {
            ((MainActivityInterface)intentContentStrategy.getActivity()).onSplashViewStateChanged(true);
          }
          // A false return means the tab will not call onStartUpNotify, so the splash is timed
          // here. Example: created 500 ms after the splash appeared, the delay is 2000 - 500 =
          // 1500 ms; created at 2300 ms, the delay is negative and the splash ends on the next
          // message.
          if ( ! ((MainActivityInterface)intentContentStrategy.getActivity()).onStayStartUp(mOnStartUpNotifyInterface) ) {
            Log.v("PUBLIS", "MainActivity::Activity cahnged normally!!");
            long delay = (mSplashViewStart + SPLASH_TIME) - System.currentTimeMillis();
            if( delay <= 0) {
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  finishSplashAndShowEulaIfNecessary();
                }
              });
            } else {
              mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  finishSplashAndShowEulaIfNecessary();
                }
              }, delay);
            }
          }
          FrameLayout frameLayout;
          frameLayout = (FrameLayout)findViewById(R.id.main_tabarea);
          frameLayout.addView(view);
        }
        // Every shown tab takes focus and passes it to its children, so key events reach its
        // views.
        view.setVisibility(View.VISIBLE);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        ((ViewGroup)view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        return true;
      }
    }
    return false;
  }

  /**
   * Opens a detail overlay for one content id, using the managers this activity holds.
   */
  private void showDetailView(String contentsId) {
    StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(this, mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSyncManager);

    info.setContentsId(contentsId);

    buildAndAddStoreScreen(info, StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW);
  }

  /**
   * Replaces any open overlay with a newly built screen that fills the tab area, then slides from
   * the current tab's content to it over 300 ms. A current tab must already exist.
   */
  private void buildAndAddStoreScreen(StoreViewBuilder.BuildViewInfo info, StoreConfig.StoreScreenType screenType) {
    FrameLayout frameLayout = (FrameLayout)findViewById(R.id.main_tabarea);
    if (mSubView != null) {
      frameLayout.removeView(mSubView);
    }

    View view = StoreViewBuilder.buildStoreView(screenType, info);
    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    param.weight = 1.0F;

    frameLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    mSubView = view;
    AnimationUtils.doSlideAnimation(mCurrentActivity.getContentView(), mSubView, 300);
  }

  /**
   * Lists the search results sorted with the comparator for title searches.
   */
  private void showSearchView(String search, String wording) {
    StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(this, mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSyncManager);

    info.setListCreateType(StoreContentsArrayListCreater.ListCreateType.SEARCH);
    info.setListCreateTarget(search);
    info.setWording(wording);

    info.setSortComparator(StoreUtils.getSortComparatorForSearchTarget(SearchView.SearchType.TITLE));

    buildAndAddStoreScreen(info, StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE);
  }

  /**
   * The tag group string is turned into a TagGroupType. If that throws, the stack trace is printed
   * and no overlay is opened.
   */
  private void showTagView(String taggroup, String tag, String wording) {
    StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(this, mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr,mTskmgr, mNetworkConnection, mSyncManager);

    info.setListCreateType(StoreContentsArrayListCreater.ListCreateType.TAGGROUP);

    SLIM_CONFIG.TagGroupType taggroupType;
    try {
      taggroupType = SLIM_CONFIG.TagGroupType.normalyzeValueOf(taggroup);
    } catch (Exception e) {
      e.printStackTrace();
      return ;
    }

    info.setListCreateTarget(taggroupType);
    info.setListCreateItem(tag);
    info.setWording(wording);

    info.setSortComparator(StoreUtils.getSortComparatorForTagGroup(taggroupType, tag));

    buildAndAddStoreScreen(info, StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE);
  }

  /**
   * Opens the news list as an overlay, built the same way as the store screens.
   */
  private void showNewsView() {
    StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(this, mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr,mTskmgr, mNetworkConnection , mSyncManager);

    info.setNewsPvListType(NewsPvListView.NewsPvListType.NEWS_LIST);

    buildAndAddStoreScreen(info, StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW);
  }


  /**
   * For the store or settings tab, sends synthetic back down and up events until the tab says it
   * has nothing left to go back to. An overlay then opens over that tab's top screen. The loop
   * ends only if each back press makes progress.
   */
  private void resetActivitySubView() {
    if (mCurrentActivity != null) {
    // press back on the store or settings tab until it is at its top screen
    Activity act = mCurrentActivity.getActivity();
    if (act instanceof StoreActivity || act instanceof SettingActivity) {
      MainActivityInterface inface = (MainActivityInterface)act;
      while (inface.checkBackKeyNeed()) {
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      }
    }
    }
  }

  /**
   * Runs the pending start URI at most once. It waits while the splash is visible or the EULA is
   * still needed, unless the app is in sample mode without sign-in. A deferred URI stays in
   * mStartUri and is tried again from the startup notify, onResume, the end of the splash and EULA
   * acceptance.
   */
  private void requestExecuteUriAction() {
    if (mStartUri != null) {
      if ((splashView.getVisibility() == View.VISIBLE) && !isSampleBookWithoutSignInMode() ) {
        Log.d("KINH", "MainAct.requestExecuteUriAction()=>>mSplashView VIEW");
        return;
      } else if (EulaTools.checkNeedShowEulaScreen(this, mDbmgr) && !isSampleBookWithoutSignInMode()) {
        Log.d("KINH", "MainAct.requestExecuteUriAction()=>>checkNeedShowEulaScreen");
        return;
      } else {
        UriAction uriAction = new UriAction(this);
        uriAction.doAction(mStartUri.toString());
      }

      mStartUri = null;
    }
  }

  /**
   * Builds the tabs and clears the wait flag, so a later AUTH_RESULT does not build them again.
   */
  private void onAuthResult() {
    initSubView();

    mWaitAuthReply = false;
  }

  @Override
  public void update(Observable observable, Object data) {
    ObserverNotificationInfo info = (ObserverNotificationInfo)data;

    if (info.mObserverType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
      if (info.mNetworkConnectionInfo.mNotifyType ==
          ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT) {
        if( info.mNetworkConnectionInfo.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE ) {
          requestShowApplicationVersionUpDialog();
        } else {
          requestShowServerErrorDialog(info);
        }
        // The tabs are built after the first auth result, whatever the outcome, so the app still
        // starts after a server error.
        if (mWaitAuthReply) {
          onAuthResult();
        }
      } else if (info.mNetworkConnectionInfo.mNotifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.UPDATE_CONTENTS_RESULT) {
        if( info.mNetworkConnectionInfo.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE ) {
          requestShowApplicationVersionUpDialog();
        } else
        {
          requestShowServerErrorDialog(info);
        }
      }
    } else if (info.mObserverType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
      if (info.mDownloadingInfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
        requestShowDownloadErrorDialog(info);
      }
    }
  }

  /**
   * Hides the splash once the current tab's activity exists, retrying every
   * FINISH_SPLASH_RETRY_DELAY ms until it does. It gives up if the activity is finishing or there
   * is no current tab.
   */
  private void finishSplash() {
    if (!isFinishing()) {
      if (mCurrentActivity == null) {
        Log.w("PUBLIS", "MainActivity : finishSplash() mCurrentActivity is null");
        return;
      } else if (!mCurrentActivity.hasCreated()) {
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            finishSplash();
          }
        }, FINISH_SPLASH_RETRY_DELAY);
        return;
      }
      splashView.setVisibility(View.INVISIBLE);
      ((MainActivityInterface)mCurrentActivity.getActivity()).onSplashViewStateChanged(false);
    }
  }

  /**
   * In sample mode without sign-in the EULA is skipped, but the listener is still called, with a
   * null dialog, so the caller's follow-up such as finishSplash runs. With doAddObserver, a
   * one-time observer finishes the app if the EULA is declined and runs the pending URI if it is
   * accepted.
   */
  private void showEulaIfNecessary( boolean doAddObserver, DialogInterface.OnShowListener listener ) {
    if (isSampleBookWithoutSignInMode()) {
      if (listener != null) {
        listener.onShow(null);
      }
      return;
    }
    if (!isFinishing() && EulaTools.checkNeedShowEulaScreen(this, mDbmgr)) {
      final EulaTools eulaTools = EulaTools.getInstance();
      if (doAddObserver) {
        eulaTools.addObserver(new Observer() {
          @Override
          public void update(Observable observable, Object data) {
            eulaTools.deleteObserver(this);
            final boolean result = (Boolean)data;
            if (!result) {
              finish();
            } else {
              requestExecuteUriAction();
            }
          }
        });
      }
      eulaTools.buildAndShowEulaScreen(this, mDbmgr, listener);
    }
  }

  /**
   * If the EULA is needed, the splash is hidden only when the EULA dialog shows, and the URI waits
   * for acceptance. Otherwise the splash is finished at once and the pending URI runs.
   */
  private void finishSplashAndShowEulaIfNecessary() {
    if (!isFinishing()) {
      if (EulaTools.checkNeedShowEulaScreen(this, mDbmgr)) {
        showEulaIfNecessary( true, new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
            finishSplash();
          }
        });

        return;
      }
    }
    Log.i("PUBLIS", "MainActivity#finishSplashAndShowEulaIfNecessary end isFinishing=" + isFinishing() + ", or no need to show screen");
    finishSplash();
    if (!isFinishing()) {
      requestExecuteUriAction();
    }
  }


  private void addWaitingDialogList(DialogInfo.DialogType dialogType,
      ObserverNotificationInfo info) {
    final DialogInfo dialogInfo = new DialogInfo(dialogType, info);
    mWaitingDialogList.add(dialogInfo);
  }

  /**
   * Shows every queued dialog in order, then clears the queue. A download error looks up the
   * content item at this point rather than when it was queued.
   */
  private void showWaitingDialog() {
    for (DialogInfo dialogInfo : mWaitingDialogList) {
      switch (dialogInfo.mDialogType) {
        case APPLICATION_VERSION_UP:
          MGDialogManager.showApplicationVersionUpDlg(this,null);
          break;

        case SERVER_ERROR:
          MGDialogManager
              .showServerErrorDialog(this, dialogInfo.mInfo.mNetworkConnectionInfo);
          break;

        case DOWNLOAD_ERROR:
          final MGOnlineContentsListItem item = MGPurchaseContentsManager
              .getContentsListItemByContentID(dialogInfo.mInfo.mDownloadingInfo.mContentsId);

          mDownloadErrDialogUtils.showDownloadErrDialogIfNecessary(this,
              dialogInfo.mInfo.mDownloadingInfo, item);
          break;
      }
    }
    mWaitingDialogList.clear();
  }

  /**
   * Queued when paused, shown at once when resumed. The server-error request below follows the
   * same rule.
   */
  private void requestShowApplicationVersionUpDialog() {
    if (mIsPausing) {
      addWaitingDialogList(DialogInfo.DialogType.APPLICATION_VERSION_UP, null);
    } else {
      MGDialogManager.showApplicationVersionUpDlg(this,null);
    }
  }

  private void requestShowServerErrorDialog(ObserverNotificationInfo info) {
    if (mIsPausing) {
      addWaitingDialogList(DialogInfo.DialogType.SERVER_ERROR, info);
    } else {
      MGDialogManager.showServerErrorDialog(this, info.mNetworkConnectionInfo);
    }
  }


  /**
   * Posts to the handler before checking mIsPausing, so the check and the dialog both happen in
   * the handler's message loop, whichever thread delivered the notification.
   */
  private void requestShowDownloadErrorDialog(ObserverNotificationInfo info) {
      final Activity activity = this;
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          if(mIsPausing) {
            addWaitingDialogList(DialogInfo.DialogType.DOWNLOAD_ERROR, info);
          } else {
            final MGOnlineContentsListItem item = MGPurchaseContentsManager
                .getContentsListItemByContentID(info.mDownloadingInfo.mContentsId);
            mDownloadErrDialogUtils.showDownloadErrDialogIfNecessary(activity, info.mDownloadingInfo,
                item);
          }
        }
      });
  }

    @Override
    public void onClose(long result) {
        Log.d("KINH", "MainActivity => onResult=result=" + result);
        if (!isSampleBookWithoutSignInMode()) {
            clearListSample();
            setReadBook(false);
            requestShowAler = false;
            Log.d("KINH", "MainActivity => onResult=result=" + result + ". NOT Sample");
        } else {
            Log.d("KINH", "MainActivity => onResult=result=" + result + ".Sample");
            if (result != -9L && result != -5L) {
                //Show dialog noti and finish on dismiss
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    Log.d("KINH", "MainActivity => onResult=result=" + result + ".Sample DIALOG EXIST");
                } else {
                    if (mIsPausing) {
                        Log.d("KINH", "MainActivity => onResult=result=" + result + ".Sample requestShowAler = true");
                        requestShowAler = true;
                    } else {
                        Log.d("KINH", "MainActivity => onResult=result=" + result + ".Sample requestShowAler = false CREATE DIALOG");
                        requestShowAler = false;
                        showAlerDialog();
                    }
                }
            } else {
                //finish
                Log.d("KINH", "MainActivity => onResult=result=" + result + ".Sample mIsPausing => FINISH");
                setReadBook(false);
                clearListSample();
                finish();
            }
        }
    }
    /**
     * Set when the sample failure alert is wanted while paused; onResume clears it and shows the
     * alert.
     */
    boolean requestShowAler = false;
    /**
     * Non-null from show until OK or cancel, which lets onClose avoid stacking a second alert.
     */
    AlertDialog mAlertDialog = null;
    /**
     * Builds the alert on the UI thread because onClose can be reached from broadcast and URI
     * callbacks. Both OK and cancel reset the sample state and finish the activity.
     */
    void showAlerDialog() {
        runOnUiThread(new Runnable() {

             @Override
             public void run() {
                 mAlertDialog = new AlertDialog.Builder(MainActivity.this).setMessage(getString(R.string.MGV_DLG_MSG_FAIL_SAMPLE_BOOK))
                         .setPositiveButton(getString(R.string.MGV_DLG_LABEL_OK), new DialogInterface.OnClickListener() {

                             @Override
                             public void onClick(DialogInterface dialog, int whichButton) {
                                 mAlertDialog = null;
                                 setReadBook(false);
                                 clearListSample();
                                 finish();
                             }
                         }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                             @Override
                             public void onCancel(DialogInterface dialog) {
                                 mAlertDialog = null;
                                 setReadBook(false);
                                 clearListSample();
                                 finish();
                             }

                         }).show();
             }
         });
    }

  /**
   * Registered in onResume with the file manager's filter. The storage-update error action shows a
   * toast and finishes the activity, and the setting-request action opens the download-target
   * settings.
   */
  private final class CustomReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.selletor.ebook.readerStorageManager.ACTION_STORAGE_UPDATE_RESULT_ERROR")) {
        doUnmountedEvent();
      }
      else if (intent.getAction().equals("com.selletor.ebook.readerStorageManager.ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST")) {
        showSettingDownloadTarget(context);
      }
    }
  }

  // Font Set
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.contains(MainActivity.FONT_CANCEL)) {
                    onClose(-9);
                } else if (action.contains(MainActivity.FONT_FAIL)) {
                    onClose(-1);
                }
            }
        }
    }

    /**
     * Queues the overlay navigation requests. Each detail, search or tag request first removes
     * pending ones of those kinds, so only the newest survives. Handling a request unwinds the
     * store or settings tab and builds the overlay. The finally block then drops detail, search
     * and tag requests that arrived in the meantime, even when the message was ignored for a wrong
     * payload type.
     */
    private class MainHandler extends Handler {
      private final int REQUEST_SHOW_DETAIL_VIEW = 1;
      private final int REQUEST_SHOW_SEARCH_VIEW = 2;
      private final int REQUEST_SHOW_TAG_VIEW = 3;
      private final int REQUEST_SHOW_NEWS_VIEW = 4;

      private MainHandler() {
      }

      @Override
      public void handleMessage(Message msg) {
          try {
            switch (msg.what) {
              case REQUEST_SHOW_DETAIL_VIEW:
                if (!(msg.obj instanceof String)) {
                      return;
                 }
                resetActivitySubView();
                showDetailView((String)msg.obj);
                break;
              case REQUEST_SHOW_SEARCH_VIEW:
                if (!(msg.obj instanceof RequestSearch)) {
                      return;
                }
                resetActivitySubView();
                RequestSearch reqSearch = (RequestSearch)msg.obj;
                showSearchView(reqSearch.mSearch, reqSearch.mWording);
                break;
              case REQUEST_SHOW_TAG_VIEW:
                if (!(msg.obj instanceof RequestTagGroup)) {
                      return;
                }
                resetActivitySubView();
                RequestTagGroup req = (RequestTagGroup)msg.obj;
                 showTagView(req.mTagGroup, req.mTag, req.mWording);
                  break;
              case REQUEST_SHOW_NEWS_VIEW:
                resetActivitySubView();
                showNewsView();
                break;
              default:
                return;
            }
         } finally {
              killAll();
          }
      }

      /**
       * Removes pending detail, search and tag messages; news requests are not among the kinds
       * removed.
       */
      public void killAll() {
          kill(REQUEST_SHOW_DETAIL_VIEW);
          kill(REQUEST_SHOW_SEARCH_VIEW);
          kill(REQUEST_SHOW_TAG_VIEW);
      }

      public void kill(int what) {
        if(hasMessages(what)) {
             removeMessages(what);
         }
      }

        /**
         * A delay of 0, which every caller in this file passes, still sends the message through
         * the queue instead of running it inline.
         */
        void requestShowDetailView(String contentsId, int delay) {
            killAll();
            Message msg = new Message();
            msg.what = REQUEST_SHOW_DETAIL_VIEW;
            msg.obj = contentsId;
          sendMessageDelayed(msg, delay);
         }

      void requestShowSearchView(String search, String wording, int delay) {
          killAll();
            Message msg = new Message();
            msg.what = REQUEST_SHOW_SEARCH_VIEW;
            msg.obj = new RequestSearch(search, wording);

            sendMessageDelayed(msg, delay);
        }

      void requestShowTagView(String taggroup, String tag, String wording, int delay) {
          killAll();
        Message msg = new Message();
        msg.what = REQUEST_SHOW_TAG_VIEW;
            msg.obj = new RequestTagGroup(taggroup, tag, wording);

          sendMessageDelayed(msg, delay);
        }

      void requestShowNews(int delay) {
          killAll();
        Message msg = new Message();
        msg.what = REQUEST_SHOW_NEWS_VIEW;
           sendMessageDelayed(msg, delay);
       }

      /**
       * Carries the tag view arguments through Message.obj; handleMessage checks the type before
       * casting.
       */
      private class RequestTagGroup {
        final String mTagGroup;
        final String mTag;
        final String mWording;

        RequestTagGroup(String taggroup, String tag, String wording) {
          this.mTagGroup = taggroup;
          this.mTag = tag;
          this.mWording = wording;
        }
      }

      /**
       * Carries the search text and display wording through Message.obj.
       */
      private class RequestSearch {
        final String mSearch;
        final String mWording;

        RequestSearch(String search, String wording) {
          this.mSearch = search;
          this.mWording = wording;
    }
  }
    }

  /**
   * Contract that every tab activity must implement, since setActivity, finishSplash and the
   * back-key logic cast the hosted activity to it. onStayStartUp returns true when the activity
   * will call onStartUpNotify itself once ready.
   */
  public interface MainActivityInterface {
    boolean onStayStartUp(OnStartUpNotifyInterface notifyInferface);
    void onSplashViewStateChanged(boolean isSplashViewVisible);
    void onTabSwitched();
    boolean checkBackKeyNeed();
  }

  /**
   * Called by a tab activity that returned true from onStayStartUp, once its startup is complete.
   */
  public interface OnStartUpNotifyInterface {
    void onStartUpNotify();
  }

  /**
   * One bottom tab. Its id is both the radio button id and, in decimal form, the key under which
   * LocalActivityManager keeps the tab's activity. mView is the decor view from the last start.
   */
  static class IntentContentStrategy {
    private final Context mContext;
    private final int mId;

    private View mView = null;
    /**
     * Extra intent flags for the launch; a value of 0 adds nothing.
     */
    private int mFlag = 0;

    private final Class<?> mCls;

    private final LocalActivityManager mLocalActivityManager;

    public IntentContentStrategy(Context context, int id, Class<?> cls,
                                 LocalActivityManager localActivityManager) {
      mContext = context;
      mId = id;
      mCls = cls;
      mLocalActivityManager = localActivityManager;
      if (mLocalActivityManager == null) {
        Log.e("iBunkoHD", "can not get LocalActivityManager.");
      }
    }

    /**
     * Launches or reuses the tab activity under its decimal id key. A class whose name contains
     * ExBrowseActivity is given CLEAR_TOP. The store type is passed as STORE_TYPE only when it is
     * not blank. The decor view is returned, or null when the manager returns no window.
     */
    private View startContentView(String storeID) {
      Intent intent = new Intent(mContext, mCls); 

      if( mFlag != 0 ) {
        intent.addFlags( mFlag );
      }
      String id = String.format("%d", mId);

      if (mCls.getName().contains("ExBrowseActivity")) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      }

      if (storeID != null && storeID.trim().length() > 0) {
        intent.putExtra("STORE_TYPE", storeID);
      }

      Window window = mLocalActivityManager.startActivity(id, intent);
      return (window == null ? null : window.getDecorView());
    }

    public View getContentView() {
      return mView;
    }

    /**
     * Stores the started view so that getContentView and tabClosed act on the view currently
     * shown.
     */
    public View getAndStartContentView( String storeID ) {
      mView = startContentView(storeID);
      return mView;
    }

    /**
     * True once the LocalActivityManager holds an activity under this tab's id.
     */
    public boolean hasCreated() {
      return (getActivity() != null);
    }

    /**
     * Only hides the view; the activity keeps running in the LocalActivityManager.
     */
    public void tabClosed() {
      if (mView != null) {
        mView.setVisibility(View.GONE);
      }
    }

    public boolean matchedId(int id) {
      return (mId == id);
    }

    /**
     * Looks the activity up under the same decimal id key that startContentView uses, and returns
     * null before the first start.
     */
    public Activity getActivity() {
      String id = String.format("%d", mId);
      return mLocalActivityManager.getActivity(id);
    }
  }
}
