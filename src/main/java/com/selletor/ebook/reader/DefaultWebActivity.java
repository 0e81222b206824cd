/*
 * Shows the URL from the launch intent in a WebView, with a progress bar while a page loads and
 * the page title in a header text view. If the intent or its "extra" bundle enables the extended
 * interface, an ExtendUriAction is created in onCreate, registered with UriAction in onResume and
 * unregistered in onPause. Its callbacks then open store screens: StoreViewBuilder builds the
 * view, and it is laid over the web view in a frame layout as a single overlay held in mSubView.
 * The back key first lets that overlay handle the press, and otherwise removes it and shows the
 * web view again. Links with the com-access-webview scheme are intercepted, and only their http or
 * https "url" parameter is loaded.
 */
package com.selletor.ebook.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.WindowUtil;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.main.ToMainActivityAndOtherTranslatorActivity;
import com.selletor.ebook.reader.news.NewsPvListView;
import com.selletor.ebook.reader.store.ContentsDetailView;
import com.selletor.ebook.reader.store.SearchView;
import com.selletor.ebook.reader.store.StoreConfig;
import com.selletor.ebook.reader.store.StoreContentsArrayListCreater;
import com.selletor.ebook.reader.store.StoreScreenBaseView;
import com.selletor.ebook.reader.store.StoreUtils;
import com.selletor.ebook.reader.store.StoreViewBuilder;
import com.selletor.ebook.reader.sync.SyncManager;

public class DefaultWebActivity extends CustomActivity
{
    // use interface
    private boolean mUseExtInterface = false;
    /**
     * Created only when mUseExtInterface is true and stays null otherwise. onResume and onPause
     * check the same flag before touching it.
     */
    private ExtendUriAction mExtendUriAction;
    
    //layout
    private TextView mTitle;
    private ProgressBar mProgressBar;
    private WebViewWithFooter mWebView;
    private ViewGroup mWebViewLayout = null;
    /**
     * At most one store overlay exists at a time. The field is null while the web view is shown
     * alone, and buildAndAddStoreScreen refuses to add a second overlay while it is set.
     */
    private View mSubView = null;
    
    //manager
    private MGPurchaseContentsManager mCmgr;
    /**
     * The managers are taken from the application in onCreate and handed on to ExtendUriAction and
     * to each StoreViewBuilder.BuildViewInfo.
     */
    private MGDatabaseManager mDbmgr;
    private MGDownloadManager mDlmgr;
    private MGDownloadServiceManager mDlsmgr;
    private MGFileManager mFlmgr;
    private MGTaskManager mTskmgr;
    private SyncManager  mSmgr;
    private NetworkConnection mNetworkConnection = null;
   
        
    /******************************************************************************
     onCreate
    ******************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.default_webview_activity);
        PBApplication pbApp = (PBApplication)getApplication();
        mDbmgr = pbApp.getDatabaseManager();
        mFlmgr = pbApp.getFileManager();
        mCmgr = pbApp.getContentsManager();
        mDlmgr = pbApp.getDownloadManager();
        mDlsmgr = pbApp.getDownloadServiceManager();
        mNetworkConnection = pbApp.getNetworkConnection();
        mTskmgr = pbApp.getTaskManager();
        mSmgr = pbApp.getSyncManager();

        Intent intent = getIntent();
        Uri url = intent.getData();
        // The top-level extra defaults to false when the key is absent.
        mUseExtInterface = intent.getBooleanExtra("useExtInterface", false);
        
        //intentからbundleを取得
        Bundle bundle = intent.getBundleExtra("extra");
        //有効な場合は、そちらを利用する
        if(bundle != null)
        {
            // When the bundle exists, its value replaces the top-level extra. A bundle without the
            // key yields false, which turns the interface off even if the top-level extra was
            // true.
            mUseExtInterface = bundle.getBoolean("useExtInterface");
            WindowUtil.setFullScreen(getWindow(), bundle.getBoolean("fullscreen", false));
        }
        
        if (mUseExtInterface)
        {
            // Action作成
            mExtendUriAction = new ExtendUriAction(this);
            // This must run before onResume, which pushes mExtendUriAction to UriAction.
            mExtendUriAction.setManager(mCmgr, mDbmgr, mDlmgr, mDlsmgr, mFlmgr, mSmgr);
            // アクションインターフェースの登録
            mExtendUriAction.setExtendActionInterface(mExtendActionInterface);
        }

        // layoutの設定
        mWebViewLayout = (ViewGroup)findViewById(R.id.default_webview_webview_layout);
        mTitle = (TextView)findViewById(R.id.default_webview_title);
        
        mProgressBar = (ProgressBar)findViewById(R.id.default_webview_progress_bar);

        mWebView = (WebViewWithFooter)findViewById(R.id.default_webview_webview);
        mWebView.setShowErrorDlg(false);        // エラーダイアログを表示しない。
        
        // The client shows and hides the progress bar, sets the title and intercepts the custom
        // link scheme.
        mWebView.setWebViewClient(new ExtendWebViewClint());

        // The launch intent must carry data. BrowserStarter sets it with setData.
        mWebView.loadUrl(url.toString());
    }

    
    
    /******************************************************************************
     ライフサイクル
    ******************************************************************************/
    @Override
    protected void onResume()
    {
        Log.i("PUBLIS", "DefaultWebActivity::onResume is called");
        super.onResume();

        // The action is pushed on every resume and removed on every pause, so it stays registered
        // only while this screen is in the foreground.
        if (mUseExtInterface)
        {
            // アクションインターフェースの登録
            UriAction.pushUriActionExtendInterface(mExtendUriAction);
        }
    }

    
    @Override
    protected void onPause()
    {
        Log.i("PUBLIS", "DefaultWebActivity::onPause is called");
        super.onPause();
        
        if (mUseExtInterface)
        {
            // アクションインターフェースの登録を解除
            UriAction.removeUriActionExtendInterface(mExtendUriAction);
        }

        // With false, WebView.clearCache clears only the in-memory cache and keeps the disk cache
        // files.
        mWebView.clearCache(false);
    }

    
    @Override
    protected void onDestroy()
    {
        mWebView.onDestroy();
        super.onDestroy();
    }
    
    
    
    /******************************************************************************
     内部処理
    ******************************************************************************/
    private boolean canBackkeyEvent()
    {
        // Returns false while both the overlay and the web view layout are visible, which makes
        // onBackPressed ignore the press. It dereferences mSubView, so callers must first check
        // that it is not null.
        if(mSubView.getVisibility() == View.VISIBLE && mWebViewLayout.getVisibility() == View.VISIBLE)
            return false;
        
        return true;
    }

    
    @Override
    public void onBackPressed()
    {
        // While an overlay exists, the press never reaches super, so the activity stays open.
        if(mSubView != null)
        {
            //ストア表示されている場合、ストアのonBackkeyメソッド呼び出し
            if (canBackkeyEvent())
            {
                if(mSubView instanceof ContentsDetailView)
                {
                    ContentsDetailView sv = (ContentsDetailView)mSubView;
                    // The overlay handles the press itself only when checkBackKeyNeeded returns
                    // true. Otherwise execution falls through, and the overlay is removed below.
                    if(sv.checkBackKeyNeeded())
                    {
                        sv.onBackKey();
                        return;
                    }
                }
                else if(mSubView instanceof StoreScreenBaseView)
                {
                    StoreScreenBaseView sv = (StoreScreenBaseView)mSubView;
                    if(sv.checkBackKeyNeeded())
                    {
                        sv.onBackKey();
                        return;
                    }
                }
                
                // This is the same frame layout that buildAndAddStoreScreen added the overlay to.
                FrameLayout webViewLayout = (FrameLayout)findViewById(R.id.default_webview_layout);
                webViewLayout.removeView(mSubView);
                if(mSubView instanceof ViewGroup)
                {
                    // Images are cleared from the removed view tree before the reference to it is
                    // dropped.
                    ImageViewUtil.removeAllImageViewImage((ViewGroup)mSubView);
                }
                // Resetting the field lets buildAndAddStoreScreen add a new overlay later.
                mSubView = null;
                
                //webViewの表示
                mWebViewLayout.setVisibility(View.VISIBLE);
            }
            // The press is consumed here even when canBackkeyEvent returned false.
            return;
        }
        else
        {
            super.onBackPressed();
        }
    }
    

	// WebViewリスナー群 --------->
    // WebViewリスナー群
    private class ExtendWebViewClint extends WebViewClient
    {
		/** リンク時に動作を差し邪魔 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean ret = false;
			Uri uri = Uri.parse(url);
			
			// The scheme comparison is case-sensitive. getScheme returns null for a relative link,
			// and the null check keeps that case from throwing.
			if (uri.getScheme() != null && uri.getScheme().equals("com-access-webview"))
            {
				String load_url = uri.getQueryParameter("url");
				// Only an http or https target is loaded. A url parameter that is missing or has
				// another scheme is not loaded, but the link is still consumed.
				if (load_url != null && isWebUrl(load_url))
				{ 
					view.loadUrl(load_url);
				}
				// The method returns true for every link with this scheme, so the WebView never
				// navigates to it itself. Other schemes return false, and the WebView loads them
				// normally.
				ret = true;
            }
			return ret;
		}
		
        private boolean isWebUrl(String url)
        {
            String scheme = Uri.parse(url).getScheme();
            // equalsIgnoreCase accepts "HTTP" or "Https" as well as lowercase.
            return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
        }
		
        /** Webページ読み込み開始処理　･･･　ProgressBarの表示 */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	mProgressBar.setVisibility(View.VISIBLE);
        }

        /** Webページ読み込み完了処理　･･･　ProgressBarの非表示 */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            mProgressBar.setVisibility(View.GONE);
        	
    		// タイトルを設定する
            String title = view.getTitle();
    		mTitle.setText(title);
        }

        
    }
	// <--------- WebViewリスナー群
    

    /******************************************************************************
     拡張インターフェース
    ******************************************************************************/
    // 拡張インターフェース
    private final ExtendUriAction.ExtendActionInterface mExtendActionInterface = new ExtendUriAction.ExtendActionInterface()
    {
        @Override
        public boolean openStoreTop()
        {
            // The store top is reached by handing this action string to
            // ToMainActivityAndOtherTranslatorActivity rather than by building an overlay here.
            String action = "com-access-store://";
            Intent intent = ToMainActivityAndOtherTranslatorActivity.createIntent(DefaultWebActivity.this, action);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);//遷移アニメーションを無効にする
            startActivity(intent);
            return true;
        }

        @Override
        public boolean openNewsScreen()
        {
            // Unlike the detail, tag and search screens below, this builds the news list overlay
            // directly on the calling thread, without runOnUiThread.
            StoreViewBuilder.BuildViewInfo build_info = new StoreViewBuilder.BuildViewInfo(DefaultWebActivity.this,
                    mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSmgr);
            build_info.setNewsPvListType(NewsPvListView.NewsPvListType.NEWS_LIST);
            buildAndAddStoreScreen(build_info);
            return true;
        }

        @Override
        public void openDetailScreen(final String contents_id)
        {
            // runOnUiThread runs the Runnable at once if already on the UI thread and otherwise
            // posts it there. The overlay view is then added on that thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showDetailView(contents_id);
                }
            });
        }

        @Override
        public void openTagScreen(final String taggroup, final String tag, final String wording)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showTagView(taggroup, tag, wording);
                }
            });
        }

        @Override
        public void openSearchScreen(final String search, final String wording)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showSearchView(search, wording);
                }
            });
        }

        @Override
        public boolean openBookShelf()
        {
        	
            // This goes through the same translator activity as openStoreTop, with the bookshelf
            // action string.
            String action = "com-access-bookshelf://";
            Intent intent = ToMainActivityAndOtherTranslatorActivity.createIntent(DefaultWebActivity.this, action);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);//遷移アニメーションを無効にする
            startActivity(intent);
            return true;
        }
        
    };
    
    private void showDetailView(final String contentsId)
    {
        StoreViewBuilder.BuildViewInfo build_info = new StoreViewBuilder.BuildViewInfo(this, mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSmgr);
        build_info.setContentsId(contentsId);
        // This screen type builds the view that onBackPressed checks through its
        // ContentsDetailView branch.
        buildAndAddStoreScreen(build_info, StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW);
    }
    
    private void showTagView(String taggroup, String tag, String wording)
    {
        //Check Valid parameter
        StoreViewBuilder.BuildViewInfo build_info = new StoreViewBuilder.BuildViewInfo(this, mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSmgr);
        build_info.setListCreateType(StoreContentsArrayListCreater.ListCreateType.TAGGROUP);
        SLIM_CONFIG.TagGroupType taggroupType = null;
        try
        {
            // An unrecognised tag group throws. The stack trace is printed and the method returns
            // without showing any screen.
            taggroupType = SLIM_CONFIG.TagGroupType.normalyzeValueOf(taggroup);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        
        build_info.setListCreateTarget(taggroupType);
        build_info.setListCreateItem(tag);
        build_info.setWording(wording);
        // The sort order depends on both the tag group and the tag.
        build_info.setSortComparator(StoreUtils.getSortComparatorForTagGroup(taggroupType, tag));
        buildAndAddStoreScreen(build_info);
    }
    
    private void showSearchView(String search, String wording)
    {
        StoreViewBuilder.BuildViewInfo build_info = new StoreViewBuilder.BuildViewInfo(this, mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSmgr);
        build_info.setListCreateType(StoreContentsArrayListCreater.ListCreateType.SEARCH);
        build_info.setListCreateTarget(search);
        build_info.setWording(wording);
        // Search results are always sorted with the comparator for the TITLE search type, whatever
        // the search string is.
        build_info.setSortComparator(StoreUtils.getSortComparatorForSearchTarget(SearchView.SearchType.TITLE));
        buildAndAddStoreScreen(build_info);
    }
    
    private void buildAndAddStoreScreen(StoreViewBuilder.BuildViewInfo buildViewInfo)
    {
        // Lists default to the CONTENTS_LIST_VIEW_WITH_TITLE screen type.
        buildAndAddStoreScreen(buildViewInfo, StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE);
    }

    private void buildAndAddStoreScreen(StoreViewBuilder.BuildViewInfo buildViewInfo, StoreConfig.StoreScreenType screenType)
    {
        // A request that arrives while an overlay is already shown is silently ignored. The user
        // must go back first.
        if(mSubView != null)
        {
            return;
        }
        
        FrameLayout webViewLayout = (FrameLayout)findViewById(R.id.default_webview_layout);
        View subView = StoreViewBuilder.buildStoreView(screenType, buildViewInfo);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        // The overlay is added to fill the frame layout that holds the web view layout.
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        
        webViewLayout.addView(subView,params2);
        // The field is set before the animation starts, so a second request that arrives meanwhile
        // is refused.
        mSubView = subView;
        AnimationUtils.doSlideAnimation(mWebViewLayout, mSubView, 300);
    }
}
