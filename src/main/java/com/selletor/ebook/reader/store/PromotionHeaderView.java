/*
 * Vertical header layout for the store screen that inflates store_top_firstline and turns
 * configured slots into rotating ad banners. generateHeaderView walks the StoreConfig arrays and
 * starts a switch banner for each BANNER_SWITCH entry; the banners are then resumed or paused with
 * window visibility and the onResume/onPause calls, restarted when the network reports a
 * connection, and stopped on detach. setManager must be called before the view is detached, since
 * detaching unregisters from the connection it stores.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talbeza.android.util.ImageViewUtil;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.promotion.PBAdView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

class PromotionHeaderView
    extends LinearLayout {

    private final Context mContext;
    private LinearLayout mBaseLayout;
    private LayoutInflater mInflator;
    private final ArrayList<PBAdView> mAdViewList = new ArrayList<PBAdView>();    
    private final ArrayList<AdViewFlipper> mAdViewFlipperList = new ArrayList<AdViewFlipper>();
    private NetworkConnection mNetworkConnection;
    
    
    /**
     * Only BANNER_SWITCH builds a banner; initBanner accepts the other two types and does nothing
     * for them.
     */
    enum PromotionBannerType {
        BANNER_DEFAULT,
        BANNER_SWITCH,
        BANNER_GALLERY 
    }


    public PromotionHeaderView( Context context ) {
        super( context );
        mContext = context;
        initLayout();
    }
    
    public PromotionHeaderView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        mContext = context;
        initLayout();
    }


    /**
     * The layout is inflated with a null parent, so its root layout parameters are not applied,
     * and it becomes this view's only child.
     */
    private void initLayout() {
        this.setLayoutParams( new LinearLayout.LayoutParams( 
        				    LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT ) );
         this.setOrientation( LinearLayout.VERTICAL );
         mInflator = ( LayoutInflater ) mContext.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE );
         mBaseLayout = ( LinearLayout ) mInflator.inflate( R.layout.store_top_firstline,
                          null );
         this.addView( mBaseLayout );
    }
    
    /**
     * The observer registered here is removed again in onDetachedFromWindow.
     */
    void setManager(final NetworkConnection network_connection) {
        mNetworkConnection = network_connection;
        mNetworkConnection.addObserver( mNetworkObserver );
    }
    
    void generateHeaderView() {

        // The four StoreConfig arrays are read by the same index up to the layout list's length,
        // so the others must be at least that long; each URL goes through SLIM.makeNetADUrlString
        // first.
        for ( int i = 0; i < StoreConfig.mPromotionHeaderViewLayoutList.length; i++ ) {
            initBanner( StoreConfig.mPromotionHeaderViewLayoutList[i],
                        StoreConfig.mPromotionHeaderViewImageNameList[i],
                        StoreConfig.mPromotionHeaderBannerTypeList[i],
                        SLIM.makeNetADUrlString( StoreConfig.mPromotionHeaderViewUrlList[i] ) );
        }
    }
    
    private void initBanner( final int layout_id,
                             final String file_name,
                             final PromotionBannerType type,
                             final String url ) {
        switch ( type ) {
        case BANNER_DEFAULT:

            break;
        case BANNER_SWITCH:
            initSwitchBanner( layout_id, url, file_name );
            break;
        
        case BANNER_GALLERY:
            break;
        
        }
    }

    private void initSwitchBanner( final int layout_id,
                                   final String url,
                                   final String file_name ) {
        // The id must name an AdViewFlipper inside the inflated layout, or the cast or the next
        // call fails; the URL and the default asset image are set before receiving starts.
        final AdViewFlipper adView = ( AdViewFlipper ) mBaseLayout.findViewById( layout_id );
        adView.initAdView( url );
        adView.setDefaultImageFromAssets( file_name );
        adView.startReceiveAd();
        mAdViewFlipperList.add( adView );
    }

    @Override
    protected void onWindowVisibilityChanged( int visibility ) {
        if( visibility == View.VISIBLE ) {
            onResumeAdView();
        } else {
            onPauseAdView();
        }
    }

    public void onResume() {
        onResumeAdView();
    }
        
    public void onPause() { 
        onPauseAdView();
    }

    private void onResumeAdView() {
        for ( final PBAdView i : mAdViewList ) i.onResume(); 
        for ( final AdViewFlipper i : mAdViewFlipperList ) i.onResume();
    }
    
    private void onPauseAdView() {
        for ( final PBAdView i : mAdViewList ) i.onPause();
        for ( final AdViewFlipper i : mAdViewFlipperList ) i.onPause();
    }

    /**
     * Called from the network observer to restart receiving on every banner after a reconnect.
     */
    private void updateAdView() {
        for ( final PBAdView i : mAdViewList ) i.startReceive();
        for ( final AdViewFlipper i : mAdViewFlipperList ) i.startReceiveAd();
    }

    private void stop() {
        for ( final PBAdView i : mAdViewList ) i.stop();
        for ( final AdViewFlipper i : mAdViewFlipperList ) i.stop();
    }

    private final Observer mNetworkObserver = new Observer() {
        @Override
        public void update(final Observable arg0, final Object arg1) {
            // The argument is cast directly, so any other object sent by the observed connection
            // throws ClassCastException; only NETWORK_CONNECTED notifications act.
            final ObserverNotificationInfo info = (ObserverNotificationInfo)arg1;
            if ( info.mObserverType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER ) {
                if ( info.mNetworkConnectionInfo.mNotifyType
                        == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED ){
                    updateAdView();
                }
            }
        }
    };
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        Log.d( "PUBLIS", "### PromotionHeaderView : onDetachedFromWindow" );
        stop();
        mNetworkConnection.deleteObserver( mNetworkObserver );
        ImageViewUtil.removeAllImageViewImage( PromotionHeaderView.this );
        super.onDetachedFromWindow();
    }

}
