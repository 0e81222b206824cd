/*
 * Builds the store's promotion screen: a header view inside a scroll view, with one ad view per
 * configured promotion entry stacked in that header. The builder below must call setManager before
 * generatePromotionView, because the header and the network observer both use the connection set
 * there. Each ad view first shows a bundled asset, either a JSON ad or an image, and then fetches
 * from its URL. Ads are fetched again when the network reconnects, paused and resumed with the
 * screen's visibility, and stopped when the view leaves the window.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbeza.android.util.BitmapUtils;
import com.talbeza.android.widget.ControllableScrollView;
import com.talbeza.netad.Ad;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.promotion.PBAdView;
import com.selletor.ebook.reader.promotion.PublisEnhancedCreateJsonAd;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.widget.BackGroundDecoratedFrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

class PromotionView extends StoreScreenBaseView {
	
	// ViewBuilderの実装
	static final StoreViewBuilder.ViewBuilder mPromotionListViewBuilder = new StoreViewBuilder.ViewBuilder() {
		
		    @Override
	    public StoreConfig.StoreScreenType getViewScreenType() {
	        return StoreConfig.StoreScreenType.PROMOTION_VIEW;
	    }

	    @Override
	    public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo info) {
	        // プロモーションビューの生成
	        PromotionView promotion_view = new PromotionView(info.getContext());
	        // Must come before generatePromotionView, which hands mNetworkConnection to the
	        // header.
	        promotion_view.setManager(
	                info.getDownloadManager(),
	                info.getFileManager(),
	                info.getDatabaseManager(),
	                info.getContentsManager(),
	                info.getDownloadServiceManager(),
	                info.getTaskManager(),
	                info.getNetworkConnection(),
                    info.getSyncManager());
	        // プロモーションViewの構築
			promotion_view.generatePromotionView(info.getDeviceId());
			promotion_view.setShowTitle(false);
			promotion_view.setExternalParentView(info.getExtParentView());
			return promotion_view;
	    }
	};

    private LayoutInflater mInflater;
    private LinearLayout mBaseLayout;

    private PromotionHeaderView mPromotionHeader;

    private ContentsDetailView mContentsDetailView;
    private BackGroundDecoratedFrameLayout mTitleBackGround;
    private ControllableScrollView mScrollView;

    private final Context mContext;
    /**
     * Holds every ad view made in generatePromotionView so that the resume, pause, refetch and
     * stop loops can reach them all; it stays empty until that method runs.
     */
    private final ArrayList<UnFocusedPBAdView> mAdViewList;

    /**
     * Calls updateAdView when the connection reports NETWORK_CONNECTED, so ads that failed while
     * offline load once the network returns; other notification types are ignored, and so is any
     * notification while mIsDetached is set.
     */
    private final Observer mNetworkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (!mIsDetached) {
                // The cast assumes the connection notifies only with ObserverNotificationInfo; any
                // other data would throw ClassCastException.
                ObserverNotificationInfo noti_info = (ObserverNotificationInfo)data;
                if (noti_info.mObserverType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER &&
                        noti_info.mNetworkConnectionInfo.mNotifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                    updateAdView();
                }
            }
        }
    };

    public PromotionView(Context context) {
        super(context);
        mContext = context;
        mAdViewList = new ArrayList<UnFocusedPBAdView>();
        initLayout();
    }

    public PromotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mAdViewList = new ArrayList<UnFocusedPBAdView>();
        initLayout();
    }

    private final CoverGalleryView.CoverGalleryTouchListener mCoverGalleryTouchListener =  new CoverGalleryView.CoverGalleryTouchListener() {
        @Override
        public void onCoverGalleryTouched(MGOnlineContentsListItem contents) {
        };
    };

    /**
     * Inflates promotion_view without a parent and adds it as the only child, filling this frame;
     * the title background and scroll view are cached because setShowTitle and
     * generatePromotionView use them.
     */
    private void initLayout() {
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mInflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mBaseLayout = (LinearLayout)mInflater.inflate(R.layout.promotion_view, null);
        mTitleBackGround = (BackGroundDecoratedFrameLayout) mBaseLayout
        		.findViewById(R.id.promotion_title_background);
        mScrollView = (ControllableScrollView) mBaseLayout.findViewById(R.id.promotion_controllable_scroll_view);
        addView(mBaseLayout);
    }

    //==========================================================================
    // 【オーバライド】
    // メンバを初期化する
    // 派生クラスではまず親クラスのこのメソッドを呼び出すようにすること
    //==========================================================================
    @Override
    public void setManager(MGDownloadManager dlmgr, MGFileManager flmgr,
    		MGDatabaseManager dbmgr, MGPurchaseContentsManager cmgr, MGDownloadServiceManager dlsmgr,
    		MGTaskManager tskmgr, NetworkConnection netCon, SyncManager smgr) {
    	super.setManager(dlmgr, flmgr, dbmgr, cmgr, dlsmgr, tskmgr, netCon, smgr);
        // Registers the network observer; onDestroy removes it again.
        mNetworkConnection.addObserver(mNetworkObserver);
    }

    void setShowTitle(boolean show) {
    	if(show) {
    		mTitleBackGround.setVisibility(View.VISIBLE);
    	} else {
    		mTitleBackGround.setVisibility(View.GONE);
    	}
    }

    /**
     * For each index i of the image-name list, builds an ad view with the dimension padding, a
     * local default taken from the asset of that name, and the i-th URL from the URL list. It then
     * starts receiving and adds the view to the header. The URL list must be at least as long as
     * the image-name list, or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private void generatePromotionView(String device_id) {
    	Log.d("PUBLIS", "@@@@ generatePromotionView is called");

        // ヘッダ
        mPromotionHeader = new PromotionHeaderView(mContext);
        mPromotionHeader.setManager(mNetworkConnection);
        mPromotionHeader.generateHeaderView();
        mScrollView.addView(mPromotionHeader);

        for (int i=0;i < StoreConfig.mPromotionViewImageNameList.length;i++) {
            final UnFocusedPBAdView adview = new UnFocusedPBAdView(mContext);
            adview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT));

            Resources res = mContext.getResources();
            int padding = res.getDimensionPixelSize(R.dimen.promotion_padding_value);
            adview.setPadding(padding, padding, padding, padding);

            final String file_name = StoreConfig.mPromotionViewImageNameList[i];

            // Names ending in ".json" are parsed as a JSON ad from the asset stream; any other
            // name, such as "banner.png", is decoded as a bitmap and shown in an ImageView.
            if (file_name.endsWith(".json")) {
                // JSON 形式
                try {
                    InputStream is = mContext.getAssets().open(file_name);
                    adview.setDefaultLocalAdJson(file_name, is, PublisEnhancedCreateJsonAd.JsonType.AUTO);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // 画像ファイル
                final Bitmap banner_bitmap = BitmapUtils.loadBitmapAssets(mContext, file_name, -1);
                final ImageView img = StoreUtils.createImageView(mContext, banner_bitmap);
                adview.setDefaultView(img);
            }

            adview.setUrl(SLIM.makeNetADUrlString(StoreConfig.mPromotionViewUrlList[i]), PublisEnhancedCreateJsonAd.JsonType.AUTO);
            // Fetching starts at build time, before the view is attached or visible.
            adview.startReceive();

            mPromotionHeader.addView(adview);
            mAdViewList.add(adview);
        }
    }

    private void onResumeAdView() {
        for (final UnFocusedPBAdView i:mAdViewList) {
            i.onResume();
        }
    }

    private void onPauseAdView() {
        for (final UnFocusedPBAdView i:mAdViewList) {
            i.onPause();
        }
    }

    /**
     * Called by the network observer; it restarts receiving on every ad view.
     */
    private void updateAdView() {
    	Log.d("PUBLIS", "@@@@ updateAdView is called");
        for (final UnFocusedPBAdView i:mAdViewList) {
            i.startReceive();
        }
    }

    private void stopAdView() {
    	Log.d("PUBLIS", "@@@@ stopAdView is called");
        for (final UnFocusedPBAdView i:mAdViewList) {
            i.stop();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        Log.d("PUBLIS", "### PromotionView : onDetachedFromWindow");
        // Every ad view is stopped when the view leaves the window; in this class only
        // generatePromotionView and updateAdView call startReceive.
        stopAdView();
        super.onDetachedFromWindow();
    }

    /**
     * Ad view that removes focusability from its content each time the content changes, both when
     * a refreshed ad arrives and when the default view is set, so the banners do not take focus
     * inside the scroll view.
     */
    private class UnFocusedPBAdView extends PBAdView {
        public UnFocusedPBAdView(final Context context) {
            super(context);
        }
        @Override
        public void onReceiveRefreshedAd(final Ad ad) {
            super.onReceiveRefreshedAd(ad);
            setAllChildUnFocused();
        }

        @Override
        public void setDefaultView(final View view) {
            super.setDefaultView(view);
            setAllChildUnFocused();
        }

        /**
         * PBAdView 配下のすべての View を Unfocused にする
         */
        private void setAllChildUnFocused() {
            // Stops at the first null child rather than skipping it.
            for (int i=0;i<getChildCount();i++) {
                final View child = getChildAt(i);
                if (child == null) break;
                setUnFocused(child);
            }
        }

        /**
         * View を Unfocuded にする
         * @param view Unfocused にする View (ViewGroup の場合には配下の View をすべて Unfocused にする)
         */
        private void setUnFocused(final View view) {
            // An ImageView is not descended into; like every other view, it still has both focus
            // flags cleared below.
            if (view instanceof ImageView) {
                // ImageView なら何もしない
            } else if (view instanceof ViewGroup) {
                final int childCount = ((ViewGroup) view).getChildCount();
                if (childCount != 0) {
                    for (int i=0;i<childCount;i++) {
                        setUnFocused(((ViewGroup) view).getChildAt(i));
                    }
                }
            }

            // Cleared after the children, so a whole subtree, for example a FrameLayout holding a
            // TextView, ends up unfocusable in both normal and touch mode.
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
        }
    }

    //==========================================================================
    // 【オーバライド】 onResumeメソッド
    // 「back」ボタンの押下などによって、バックグランドに遷移した画面を
    // foreground に変更した時に呼び出すためのメソッド。
    //==========================================================================
    @Override
    public void onResume() {
        // Relies on generatePromotionView having created the header; onDestroy sets the header to
        // null, so this must not run after destroy.
        mPromotionHeader.onResume();
    	onResumeAdView();

        if (mContentsDetailView != null) {
            mContentsDetailView.onResume();
    	}
    }

    //==========================================================================
    // 【オーバライド】 onReStartメソッド
    // バックグランドから、「back」ボタンの押下などによって、foregroundに遷移して
    // くる時に呼び出すためのメソッド。
    //==========================================================================
    @Override
    public void onReStart() {
    }

    //==========================================================================
    // 【オーバライド】 onStopメソッド
    // 「backgrond」に画面を遷移するために、アクティビティが一時停止した時に
    // このメソッドが呼び出される。
    // ヘッダと広告ビューを一時停止する。
    //==========================================================================
    @Override
    public void onStop() {
        // Pauses the header and every ad view; setVisibility calls this for any value other than
        // VISIBLE, so both GONE and INVISIBLE pause.
        mPromotionHeader.onPause();
    	onPauseAdView();

        if (mContentsDetailView != null) {
            mContentsDetailView.onStop();
    	}
    }

    //==========================================================================
    // 【オーバライド】 onDestroyメソッド
    // ヘッダへの参照を解放する。
    //==========================================================================
    @Override
    public void onDestroy() {
        if (mNetworkConnection != null) {
            // Removes the observer added in setManager so that the connection no longer calls back
            // into this view.
            mNetworkConnection.deleteObserver(mNetworkObserver);
        }
    	super.onDestroy();
        if (mPromotionHeader != null) {
            mPromotionHeader = null;
        }
    }

    //==========================================================================
    // 【オーバライド】 setVisibilityメソッド
    //==========================================================================
    @Override
    public void setVisibility(int visibility) {
        // 親の setVisibility が完了してから各処理を実行するためにここで super.setVisibility を呼び出す
        super.setVisibility(visibility);
    	Log.d("PUBLIS", "@@@ PromotionView setVisibility visibility=" + visibility);

        // Every call re-dispatches resume or stop, so calling setVisibility(VISIBLE) twice resumes
        // the header and the ads twice.
        if (visibility == VISIBLE) {
        	onResume();
        } else {
        	onStop();
        }
    }
}
