/*
 * Shows the store detail screen for one content item, picked by content id: cover, title, author,
 * description, price and look-inside buttons, a download progress bar and a horizontal gallery of
 * preview images. The static builder inflates the layout, passes in the managers through
 * setManager and then calls generateDetailScreen. If the item is not yet in the purchase-contents
 * manager, an empty screen is shown and the list is requested by id, and the detail is built when
 * the response arrives. Cover, preview and list-update callbacks are routed through DetailHandler
 * before they touch views. The mIsEnd flag, guarded by mDetailLock, is set at detach, and many
 * entry points check it first so that late callbacks do nothing after teardown.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.util.ImageViewUtil;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.ContentsListStatus;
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
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.util.CoverRenderer;
import com.selletor.ebook.reader.util.CoverUtils;
import com.selletor.ebook.reader.widget.PreviewView;
import com.selletor.ebook.reader.widget.TextViewMultilineEllipse;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements NotifyUpdateListListener so StoreCommon can push list, content and download-observer
 * events here. The view registers itself in setManager and unregisters in onDetachedFromWindow.
 */
public class ContentsDetailView extends StoreScreenBaseUseDownloadView implements StoreCommon.NotifyUpdateListListener{

    /**
     * Message ids handled by DetailHandler. killAllMsg removes pending messages for each of these
     * three ids.
     */
    private static final int DETAIL_MSG_POST           = 0;
    private static final int DETAIL_MSG_UPDATE_PROGRESS = 1;
    private static final int DETAIL_MSG_UPDATE_PREVIEW_IMG  = 2;
    /**
     * Id of the content being shown. It is set in generateDetailScreen and reset to null on
     * detach. Listener callbacks compare incoming ids and file names against it, so results for
     * another item are dropped.
     */
    private volatile  String mContentsId;
    /**
     * Factory for CONTENTS_DETAIL_VIEW. setManager must run before generateDetailScreen, because
     * the build looks the item up through mCmgr and registers with mStoreCommon.
     */
    final static StoreViewBuilder.ViewBuilder mContentsDetailViewBuilder = new StoreViewBuilder.ViewBuilder(){
         @Override
         public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildInfo) {
             LayoutInflater inflater = (LayoutInflater)buildInfo.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             // The root element of R.layout.detail_view is cast to this class, so that layout must
             // declare ContentsDetailView as its root; its constructor has already added the inner
             // frame at this point.
             ContentsDetailView detail_view = (ContentsDetailView)inflater.inflate(R.layout.detail_view , null);
             detail_view.setManager(buildInfo.getDownloadManager(), buildInfo.getFileManager(), buildInfo.getDatabaseManager(), buildInfo.getContentsManager(), buildInfo.getDownloadServiceManager(), buildInfo.getTaskManager() , buildInfo.getNetworkConnection(),buildInfo.getSyncManager() );

             detail_view.generateDetailScreen( buildInfo.getContentsId());
             return detail_view;
        }
        @Override
        public StoreConfig.StoreScreenType getViewScreenType() {
            return StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW;
        }
    };
    /**
     * Holds widget references and the per-screen loading flags. It is recreated whenever
     * generateDetailScreen gets a new id and set to null on detach. Methods that dereference it
     * without a check need it to exist.
     */
    private ContentsDetail mContentsDetail;
    private LinearLayout mDetailLinear;
    private View mDetailAlphaView;
    private int mScreenW = 0;
    private int mScreenH = 0;
    /**
     * Series/author list screen pushed over this one. Once set, onResume, onReStart and onStop
     * forward to it.
     */
    private SeriesAuthorListView mSeriesAuthor = null;
    private final DetailHandler mDetailHandler = new DetailHandler();
    /**
     * A new renderer is created on each generateDetailView. Its loaded listener is detached by
     * stopImageView and reattached by startImageView, so preview results are ignored while the
     * screen is hidden.
     */
    private PreviewRenderer mPreviewRenderer = null;
    private PreviewView mPreviewImgs = null;
    /**
     * Set once in finalizeDetailViewResource and never cleared. After detach this instance refuses
     * every later build and callback.
     */
    private boolean mIsEnd = false;
    private final Object mDetailLock = new Object();
    public ContentsDetailView(Context context) {
        super(context);
        initView();
    }
    public ContentsDetailView( Context context, AttributeSet attr){
        super(context,attr);
        initView();
    }
    /**
     * Adds the inner detail layout as a child FrameLayout. ContentsDetail finds its widgets with
     * findViewById, so both constructors must run this before any ContentsDetail is created.
     */
    private void initView(){
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService
        (Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout frame = (FrameLayout)inflater.inflate(R.layout.inside_detail_view ,
            null);
        addView(frame);
    }
    /**
     * Detaches the preview listener, then empties the gallery and cover to drop their bitmaps. The
     * adapter is notified because clearPreviewImage only empties its list. This needs
     * mContentsDetail to be non-null.
     */
    private void stopImageView(){
        if( mPreviewRenderer != null ){
            mPreviewRenderer.setPreviewLoadedListener(null);
        }
        mContentsDetail.clearPreviewImage();
        mContentsDetail.mPreviewImageAdapter.notifyDataSetChanged();
        mContentsDetail.clearCoverImage();
    }
    /**
     * Reverses stopImageView. loadPreviewImages runs again only because clearPreviewImage reset
     * mAlreadyPreviewStarted, so a stop followed by a start reloads the previews once. A missing
     * item leaves images empty.
     */
    private void startImageView(){
        synchronized( mDetailLock ){
            if( mIsEnd ){
                return;
            }
        }
        if( mPreviewRenderer != null ){
            mPreviewRenderer.setPreviewLoadedListener(mPreviewLoadedListener);
        }
        MGOnlineContentsListItem item = mCmgr.getContentsListItemByContentID(mContentsId);
        if( item != null ){
            mContentsDetail.loadPreviewImages(item);
            mContentsDetail.setCoverImage(item);
        }
    }
    @Override
    public void setManager( MGDownloadManager dlmgr,
                            MGFileManager     flmgr,
                            MGDatabaseManager dbmgr,
                            MGPurchaseContentsManager  cmgr, 
                            MGDownloadServiceManager  dlsmgr,
                            MGTaskManager         tskmgr,
                            NetworkConnection   nw,
                            SyncManager         smgr){
        // The base class stores the managers first, and mStoreCommon must be set by then because
        // this view registers itself on it for the OnNotify callbacks.
        super.setManager( dlmgr, flmgr, dbmgr, cmgr, dlsmgr, tskmgr, nw, smgr);
        mStoreCommon.setNotifyUpdateListListener(this);
    }
    @Override
    public void onDetachedFromWindow(){
        Log.d("PUBLIS","ContentsDetailView::onDetachedWindow");
        synchronized( mDetailLock ){
            if( mIsEnd ){
                return;
            }
        }
        if(mStoreCommon != null ){
            mStoreCommon.setNotifyUpdateListListener(null);
            mStoreCommon = null;
        }
        MGOnlineContentsListItem item = StoreUtils.getAutoStartViewer();
        // The auto-start viewer entry is cleared only when it names this content. An entry for
        // another item is kept.
        if( item != null && item.mContentID.equals(mContentsId)){
            Log.d("PUBLIS","ContentsDetailView::clear AutoStartViewer");
            StoreUtils.setAutoStartViewer(null);
        }

        finalizeDetailViewResource();
        
        // The lookup still needs mContentsId, which is why mContentsId is cleared only afterwards.
        final MGOnlineContentsListItem info = mCmgr.getContentsListItemByContentID(mContentsId);
        if( mContentsDetail != null && info != null){
            mContentsDetail.deleteCoverRendererObserver(info);
            mContentsDetail = null;
        }
        mContentsId = null;
        super.onDetachedFromWindow();
    }
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // The download status may have changed while the window was hidden, and DetailHandler
        // drops messages while the view is detached, so the bar is refreshed on return.
        if (visibility == View.VISIBLE) {
            mContentsDetail.updateProgressBar();
        }
    }
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Showing the view refreshes progress and restarts image loading. Both INVISIBLE and GONE
        // stop loading and release the cover and preview bitmaps.
        if(visibility == View.VISIBLE){
            mContentsDetail.updateProgressBar();
            startImageView();
        }else{
            stopImageView();
            
        }
    }
    /**
     * A null id or an ended instance is ignored. The same id with a detail already built is also
     * ignored: calling with "A" and then "A" again keeps the screen, while a following "B" builds
     * a fresh ContentsDetail. The whole build runs under mDetailLock; the nested synchronized
     * blocks in the helpers re-enter the same lock.
     */
    public void generateDetailScreen(String contentsId){
        synchronized( mDetailLock ){
            if( contentsId == null || mIsEnd ) {
                return;
            }
            if( mContentsDetail != null && contentsId.equals(mContentsId)) {
                return;
            }
            Log.d("PUBLIS","ContentsDetailView::generateDetailScreen start cid="+contentsId);
            mContentsId = contentsId;
            MGOnlineContentsListItem item = mCmgr.getContentsListItemByContentID( contentsId);
            mDetailLinear = (LinearLayout)findViewById(R.id.detail_linear_layout);
            mDetailAlphaView = findViewById(R.id.detail_alpha_view);
            mContentsDetail = new ContentsDetail();
            // The item is not known locally yet, so an empty loading screen is shown while it is
            // fetched by id.
            if( item == null ){
                generateEmptyScreen(mDetailLinear , mContentsDetail);
                startGetContentsListByCid( contentsId , mContentsDetail );
            }else{
                generateDetailView( item, mDetailLinear ,mContentsDetail );
            }
        }
    }
    /**
     * Shows the loading cover and dims the series and author buttons. setViewLayout returns early
     * here because the item lookup fails, so no click listeners or gallery adapter are installed
     * until generateDetailView runs.
     */
    private void generateEmptyScreen( LinearLayout linear , ContentsDetail detail){
        synchronized( mDetailLock ){
            if( mIsEnd ){
                return;
            }
        }
        detail.setViewLayout(linear);
        detail.setLoadingCoverImage();
        detail.setSeriesButtonDisabled();
        detail.setAuthoButtonDisabled();
    }
    private void startGetContentsListByCid( String contentsId , ContentsDetail detail  ){
        // The spinner stays visible until the response callback hides it, whatever the outcome.
        detail.setProgressWidgetVisibility(View.VISIBLE);
        mCmgr.requestContentsListByCid( contentsId , new MGTaskManager.GetContentsListConnectionListener() {

            public void OnGetContentsListConnection(int retcode, final byte[] responseBody , String reqid ) {
                // A response that arrives after detach is discarded before any widget is touched.
                synchronized( mDetailLock ){
                    if( mIsEnd ){
                        return;
                    }
                }
                detail.setProgressWidgetVisibility(View.GONE);
                // The item is looked up again because the response is expected to have added it to
                // the manager's list.
                MGOnlineContentsListItem item = 
                        mCmgr.getContentsListItemByContentID(contentsId);
                // The detail is built only when retcode is OK and the item is now present. Any
                // other outcome shows an error dialog whose button closes this screen.
                if( retcode == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK &&  item != null ){
                    
                    generateDetailView( item , mDetailLinear , mContentsDetail );
                }else{
                    showErrorDlg(retcode);
                }
            }
            // A switch dispatches on value whatever the order of its labels, so default only
            // handles codes other than -17 and -24. -17 shows the version-up dialog, -24 the
            // maintenance dialog, and both share a listener that leaves this screen.
            private void showErrorDlg(int retcode ) {
                MGDialogManager.SingleBtnAlertDlgListener listener = new MGDialogManager.SingleBtnAlertDlgListener() {
                    
                    public void OnClick() {
                        sendBackKeyEvent();
                    }
                };
                switch( retcode ){
                default:
                    String msg = getContext().getString(R.string.error_msg_receiving_contents_list);
                    String bt_msg = getContext().getString(R.string.browse_ok);
                    MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener2 = new MGDialogManager.SingleBtnAlertDlgListenerWithCancel(){
                        public void OnClick() {
                            sendBackKeyEvent();
                        }
                        // Dismissing the generic error dialog without the button also leaves the
                        // screen, because onCancel delegates to OnClick.
                        public void onCancel(){
                            OnClick();
                        }
                    };
                    MGDialogManager.showSingleBtnAlertDlg(getContext(), msg, bt_msg,true, listener2 );
                    break;
                case -17:
                    MGDialogManager.showApplicationVersionUpDlg(getContext(), listener);
                    break;
                case -24:
                    MGDialogManager.showMaintenanceModeDialog(getContext(), listener);
                    break;
                }
            }
            // Simulates a Back key press so that this screen gets closed.
            private void sendBackKeyEvent(){
                // A down event followed by an up event, as a real press produces, is dispatched
                // from the root so the whole view hierarchy sees it.
                View root_view = getRootView();
                KeyEvent down_e =new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
                root_view.dispatchKeyEvent(down_e);
                KeyEvent up_e =new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK);
                root_view.dispatchKeyEvent(up_e);
            }

        },false); 
    }
    /**
     * Hides both list buttons with GONE, which differs from the dimmed, disabled state set by
     * setSeriesButtonDisabled and setAuthoButtonDisabled.
     */
    void disableSeriesAuthorButton( ){
        mContentsDetail.disableAuthorsButton();
        mContentsDetail.disableSeriesButton();
    }
    /**
     * Fills every widget from the item. setViewLayout enables the series and author buttons first,
     * so for a locked item the later disable calls must come after it to win. The locked overlay
     * is brought to the front, and no click delegates are set, so taps on the buttons reach a null
     * delegate and do nothing.
     */
    private void generateDetailView( final MGOnlineContentsListItem item, LinearLayout linear , 
                                     final ContentsDetail detail ) {
        synchronized( mDetailLock ){
            if( mIsEnd ){
                return;
            }
        }
        boolean b_enable_listener;
        
        detail.setProgressWidgetVisibility(View.GONE);
        detail.setViewLayout(linear);
        if( StoreConfig.isLockedContents(item) ){
            mDetailAlphaView.bringToFront(); 
            mDetailAlphaView.setVisibility(View.VISIBLE);
            b_enable_listener = false;
        }else{
            mDetailAlphaView.setVisibility(View.GONE);
            b_enable_listener = true;
        }

        detail.setTitleBarTitle(item.getTitle());
        detail.setContentsTitleText(item.getTitle());
        detail.setAuthorText(item.getAuthor());
        detail.setDescriptionText(item.getDescription2());        
        detail.setPreviewBtn(item);
        detail.setCoverImage(item);
        // The bar is shown for six statuses: downloading, queued and notify-waiting, each for the
        // full content and for look-inside. Any other status hides it.
        if( item.checkContentStatus(new MGOnlineContentsListItem.ContentsStatusCheckable(){
            public boolean checkStatus(MGOnlineContentsListItem item) {
                ContentsListStatus.ContentsStatus status = item.getCurrentStatus();
                return (status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING) || (status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING) || 
                       (status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING) || (status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING)||
                        (status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING) || ( status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING);
            }})){
            detail.setProgressBar(true , item.getDownloadingProgress());
        }else{
            detail.setProgressBar(false , item.getDownloadingProgress()); 
        }

        detail.setCategoryIcon(item.getContentsType());
        detail.setPriceBtn(mContext, item);
        detail.setPreviewBtn(item);
        
        if ( b_enable_listener ){
            detail.setOnPriceButtonClickListener (mStoreCommon.mOnPriceButtonClickedListener);
            detail.setOnLookInsideButtonClickedListener(mStoreCommon.mOnLookInsideButtonClickedListener);

            detail.setOnSeriesListButtonClickListener( new OnSeriesListButtonClickListener(){
                public void OnSeriesListButtonClick( MGOnlineContentsListItem item ) {
                    showSeriesAuthorListView(item,SeriesAuthorListView.ListType.SERIES_LIST_DISABLE_NEXT_LIST_BUTTON);
                }
            });

            detail.setOnAuthorsListButtonClickListener( new OnAuthorsListButtonClickListener(){
                public void OnAuthorsListButtonClick(MGOnlineContentsListItem item) {
                    showSeriesAuthorListView(item,SeriesAuthorListView.ListType.AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON);
                }
            } );
        } else {
            detail.setAuthoButtonDisabled();
            detail.setSeriesButtonDisabled();
        }

        // Each build replaces the renderer, and the gallery and listener both point at the new
        // one.
        mPreviewRenderer = new PreviewRenderer( mContext , mFileManager, mTskmgr ,mCmgr);
        detail.setPreviewImageRenderer(mPreviewRenderer);
        mPreviewRenderer.setPreviewLoadedListener(mPreviewLoadedListener);
        
        // While preview metadata is still loading, a one-shot listener waits for it. It checks the
        // id still matches, removes itself, and posts the load to DetailHandler. Otherwise loading
        // starts at once.
        if( item.isPreviewLoading() ){
            item.setPreviewLoadingListener(new MGOnlineContentsListItem.PreviewLoadingListener(){
                public void onPreviewLoading(final MGOnlineContentsListItem info) {
                    synchronized( mDetailLock ){
                        if( mIsEnd ){
                            return;
                        }
                    }
                    if( info.mContentID.equals( mContentsId )){
                        info.setPreviewLoadingListener(null);
                        mDetailHandler.post( new Runnable(){
                            public void run() {
                                synchronized( mDetailLock ){
                                    if( mIsEnd ){
                                        return;
                                    }
                                }
                                detail.loadPreviewImages(info);
                            }
                        });
                    }
                }
            });
        }else{
            detail.loadPreviewImages(item);
        }
        // The container is made visible only once every widget has been filled.
        linear.setVisibility(View.VISIBLE);
    }
    /**
     * Builds the child list screen with the same managers and the chosen list type. Only if
     * addChildViewInfo accepts it does it become visible and this screen release its cover and
     * preview bitmaps while covered.
     */
    private void showSeriesAuthorListView( MGOnlineContentsListItem item , SeriesAuthorListView.ListType listtype ){
        StoreViewBuilder.BuildViewInfo buildInfo = new StoreViewBuilder.BuildViewInfo( mContext, mDlmgr , mFileManager , mDbmgr, mCmgr, mDlsmgr , mTskmgr, mNetworkConnection,mSmgr);
        buildInfo.setContentsItem(item);
        buildInfo.setListType( listtype );
        mSeriesAuthor = (SeriesAuthorListView)StoreViewBuilder.getInstance().buildStoreView(StoreConfig.StoreScreenType.SERIES_AUTHOR_CONTENTS_LIST_VIEW,buildInfo);

        if(addChildViewInfo(mSeriesAuthor)){
            mSeriesAuthor.setVisibility(View.VISIBLE);
            stopImageView();
        }
    }
    /**
     * Called through the handler after a preview is added, so the gallery is shown once it has at
     * least one image.
     */
    private void setVisible( ContentsDetail cd  ){
        cd.getPreviewView().setVisibility(View.VISIBLE);
    }
    /**
     * Recorded from onSizeChanged and used to size gallery items at 80 percent of this view.
     */
    private void setScreenSize( int w, int h){
        mScreenW = w;
        mScreenH = h;
    }
    /**
     * Does nothing until a detail is built. With a child screen on top, only the child is resumed.
     * Otherwise a pending order starts its check-and-download, and the order id is cleared so it
     * runs once. Image loading then restarts.
     */
    @Override
    public void onResume() {
        if( mContentsDetail != null ){
            if( hasChild() ) {
                mSeriesAuthor.onResume();
            }else{
                if(mCmgr.isOrderProcess()){
                    Log.d("PUBLIS","@@ ContentsDetailView#onResume Called. Start Downloading purchased contents!");
                    String contents_id = mCmgr.getOrderContentID();
                    boolean isProgressive = MGPurchaseContentsManager.isProgressiveDownloadContents(contents_id);
                    addDownloadObserver();
                    mDlmgr.requestCheckOrder(mCmgr.getOrderContentID(), false, mStoreCommon, isProgressive, isProgressive, true, false, null);
                    mCmgr.clearOrderContentID();
                }
                startImageView();
            }
        }
    }
    /**
     * Refreshes through DetailHandler with zero delay, so the widgets change on the handler's
     * thread. Both update notifications map here, and the content id passed to
     * OnNotifyUpdateContents is ignored.
     */
    private void sendUpdateProgress(){
        mDetailHandler.send( DETAIL_MSG_UPDATE_PROGRESS , 0);
    }
    public void OnNotifyUpdateList() {
        sendUpdateProgress();
    }
    public void OnNotifyUpdateContents(String contentsId) {
        sendUpdateProgress();
    }
    /**
     * Adding and removing download observers is left to the base class. The content id passed to
     * OnNotifyDeleteDownloadObserver is not used.
     */
    public void OnNotifySetDownloadObserver() {
       addDownloadObserver();
    }
    /**
     * Reports the base class's detached flag, the same one DetailHandler checks to drop messages.
     */
    public boolean isPaused() {
        return mIsDetached;
    }
    public void OnNotifyDeleteDownloadObserver(String contentId) {
        deleteDownloadObserver();
    }
    /**
     * Rebuilds the detail from the regenerated list, but only while this view is VISIBLE and the
     * item exists. A hidden screen refreshes later through setVisibility or onResume.
     */
    public void OnNotifyGenerateStoreList() {
        synchronized( mDetailLock ){
            if( mIsEnd ){
                return;
            }
        }
        MGOnlineContentsListItem item = mCmgr.getContentsListItemByContentID( mContentsId );
        if (item != null && getVisibility() == VISIBLE ) {
            generateDetailView(item,mDetailLinear,mContentsDetail);
        }
    }
    /**
     * mIsEnd is set first, under the lock, so every callback that checks it from now on returns
     * early. Pending messages are then removed, the listeners detached and bitmaps stripped from
     * this view and from the child list view. The item lookup relies on mContentsId still being
     * set.
     */
    private void finalizeDetailViewResource() {
    	synchronized( mDetailLock ){
    	    mIsEnd = true;
    	}
        mDetailHandler.killAllMsg();
        if( mPreviewRenderer != null ){
            mPreviewRenderer.setPreviewLoadedListener(null);
        }

        MGOnlineContentsListItem item = mCmgr.getContentsListItemByContentID(mContentsId);

        if( item != null && item.isPreviewLoading() ){
            item.setPreviewLoadingListener( null );
        }
        if( mContentsDetail != null ){
            mContentsDetail.clearPreviewImage();
            mContentsDetail.clearCoverImage();
        }

        ImageViewUtil.removeAllImageViewImage(this);
        
        if (mSeriesAuthor!=null) {
            ImageViewUtil.removeAllImageViewImage(mSeriesAuthor);
        }
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The size is stored before restyling, because the adapter style reads it.
        // updatePreviewImgAdapterStyle skips when either dimension is zero.
        super.onSizeChanged(w, h, oldw, oldh);
        setScreenSize( w , h);
        if( mContentsDetail != null ){
            mContentsDetail.updatePreviewImgAdapterStyle();
        }
    }
    /**
     * Returns false after teardown or when the item is missing; otherwise StoreUtils decides from
     * the item.
     */
    protected boolean isContentsDownloading() {
        synchronized( mDetailLock ){
            if( mIsEnd ){
                return false;
            }
        }
        boolean ret = false;
        MGOnlineContentsListItem item = mCmgr.getContentsListItemByContentID(mContentsId);
        if( item != null){
            ret =  StoreUtils.isContentsDownloading( item );
        }
        return ret;
    }
    /**
     * Forwards only when a detail exists and a child screen has been pushed.
     */
    public void onReStart(){
        if(mContentsDetail != null  && mSeriesAuthor != null ){
            mSeriesAuthor.onReStart();
        }
    }
    /**
     * Stops the child screen as well, then releases this screen's images. Nothing happens before a
     * detail is built.
     */
    public void onStop(){
        if( mContentsDetail != null ){
            if( mSeriesAuthor != null ){
                mSeriesAuthor.onStop();
            }
            stopImageView();
        }
    }
    /**
     * True only for DOWNLOAD_WAITING. The queued and notify-waiting statuses used for the progress
     * bar do not count.
     */
    protected boolean isContentsDownloadWaiting() {
        synchronized( mDetailLock ){
            if( mIsEnd ){
                return false;
            }
        }
        boolean ret = false;
        MGOnlineContentsListItem item = mCmgr.getContentsListItemByContentID(mContentsId);
        if( item != null ){
            ret =  item.getCurrentStatus() == ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING;
        }
        return ret;
    }
    /**
     * Clears the waiting state through StoreUtils, then queues a refresh so the bar and buttons
     * reflect the new status.
     */
    protected void clearContentsDownloadWaiting() {
        synchronized( mDetailLock ){
            if( mIsEnd ){
                return ;
            }
        }
        MGOnlineContentsListItem item = mCmgr.getContentsListItemByContentID(mContentsId);
        if( item != null ){
            StoreUtils.clearDownloadWaiting( item , mCmgr);
            sendUpdateProgress();
        }
    }
    /**
     * Preview loader used by ContentsDetail. loadTmpImage reports whether an image was loaded into
     * the given view; requestGetPreviewFromServer starts a fetch for the item.
     */
    interface PreviewImageRenderer {
        public abstract boolean loadTmpImage(String afileName, ImageView previewImage);
        public abstract void requestGetPreviewFromServer(MGOnlineContentsListItem item);
        public abstract void resetPreviewDownloading();
    }
    /**
     * Widget fields are bound with findViewById when the object is created, so it must be created
     * after initView. It also holds the button delegates and the two flags that stop the cover and
     * preview loads from starting twice.
     */
    private class ContentsDetail{
        /**
         * Lets the anonymous Runnable in addPreview pass this object, because inside the Runnable
         * `this` refers to the Runnable.
         */
        private final ContentsDetail mDetailClass = this;
        private final TextView mTitleBarText = 
            (TextView)findViewById(R.id.contents_detail_title);
        private final ImageView mCoverImage = 
            (ImageView)findViewById(R.id.detail_cover_image);
        private final ProgressBar mProgressBar = 
            (ProgressBar)findViewById(R.id.detail_progree_bar);
        private final ImageView mCategoryIcon = 
            (ImageView)findViewById(R.id.detail_category_icon);
        private final TextViewMultilineEllipse mContentsTitle = 
            (TextViewMultilineEllipse)findViewById(R.id.detail_title);
        private final Button mPreviewBtn = 
            (Button)findViewById(R.id.detail_free_preview_btn);
        private final Button mPriceBtn = 
            (Button)findViewById(R.id.detail_price);
        private final TextView mAuthor = 
            (TextView)findViewById(R.id.detail_author);
        private final TextViewMultilineEllipse mDescription = 
            (TextViewMultilineEllipse)findViewById(R.id.detail_description);
        private final Button mSeriesBtn;
        private final Button mAuthorBtn ;
        private final PreviewImageAdapter mPreviewImageAdapter ;
        private PreviewImageRenderer mPreviewImageRenderer = null;
        private final ProgressBar mProgressWidget ;
        /**
         * Background alpha on the 0 to 255 scale of Drawable.setAlpha. 255 is fully opaque and 100
         * dims a disabled button.
         */
        private static final int ENABLED_ALPHA_VALUE = 255;
        private static final int DISABLED_ALPHA_VALUE = 100;
        private StoreCommon.OnPriceButtonClickedListener mOnPriceButtonClickListener = null;
        private OnAuthorsListButtonClickListener mOnAuthorsListButtonClickListener = null;
        private OnSeriesListButtonClickListener mOnSeriesListButtonClickListener = null;
        private StoreCommon.OnLookInsideButtonClickedListener mOnLookInsideButtonClickedListener = null;
        
        /**
         * Set when a preview load starts and reset by clearPreviewImage, so loadPreviewImages runs
         * at most once per start.
         */
        private boolean mAlreadyPreviewStarted = false;
        private boolean mAlreadyCoverStarted   = false;
        /**
         * Also fills the outer mPreviewImgs field that DetailHandler, the adapter and
         * onPreviewLoaded rely on.
         */
        private ContentsDetail(){
            mPreviewImgs = 
            (PreviewView)findViewById(R.id.detail_preview);
            mSeriesBtn= 
            (Button)findViewById(R.id.detail_all_series_btn);
            mAuthorBtn = 
            (Button)findViewById(R.id.detail_all_author_btn);
            mPreviewImageAdapter = new PreviewImageAdapter(mContext);
            mProgressWidget = (ProgressBar)findViewById(R.id.contents_detail_progress_bar);
        }

        /**
         * The cover renderer notifies with a content id as data. The notification is ignored after
         * teardown, for null, or for another content. A match removes this observer, so each cover
         * is received once, and posts the icon swap to DetailHandler.
         */
        private final Observer mCoverRendereObserver = new Observer() {
            public void update(Observable observable, Object data) {
                final String content_id = (String) data;
                synchronized( mDetailLock ){
                    if( mIsEnd ){
                        return;
                    }
                }
                if( content_id == null ) {
                    return;
                }
                if(content_id.equals(mContentsId)){

                    final MGOnlineContentsListItem info = mCmgr.getContentsListItemByContentID(content_id);
                    if( info != null ){
                        deleteCoverRendererObserver( info );
                        mDetailHandler.post( new Runnable(){
                            public void run() {
                                updateCover( info.getIcon() );
                            }
                        });
                    }
                }
            }
        };
        /**
         * Used both on a matching notification and on detach. Nothing happens when the item has no
         * cover renderer.
         */
        private void deleteCoverRendererObserver( MGOnlineContentsListItem info ){
            if( info != null ){
                CoverRenderer renderer = (CoverRenderer)info.getCoverBitmapRendere();
                if( renderer != null ){
                    renderer.deleteObserver(mCoverRendereObserver);
                }
            }
        }

        /**
         * Each click listener captures the item as looked up now and forwards only if its delegate
         * is set, so taps before generateDetailView sets the delegates do nothing. A missing item
         * leaves the buttons without listeners. The series and author buttons are re-enabled on
         * every call.
         */
        private void setViewLayout( LinearLayout contentsDetail ){
            synchronized( mDetailLock ){
                if( mIsEnd ){
                    return;
                }
            }
            final MGOnlineContentsListItem item = mCmgr.getContentsListItemByContentID(mContentsId);
            if( item == null ){
                return;
            }
            mPreviewBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if( mOnLookInsideButtonClickedListener != null ){
                        mOnLookInsideButtonClickedListener.onLookInsideButtonClicked(item);
                    }
                }
            });
     
            mPriceBtn.setOnClickListener(new View.OnClickListener(){
               public void onClick(View arg0) {
                    if( mOnPriceButtonClickListener != null ){
                        mOnPriceButtonClickListener.onPriceButtonClicked(item);
                    }
                }
            });

            setSeriesButtonEnabled();
            mSeriesBtn.setOnClickListener( new View.OnClickListener(){
                public void onClick(View v) {
                    if( mOnSeriesListButtonClickListener != null ){
                        mOnSeriesListButtonClickListener.OnSeriesListButtonClick(item);
                    }
                }
            });
            
            setAutorButtonEnabled();
            mAuthorBtn.setOnClickListener( new View.OnClickListener(){
                public void onClick(View v) {
                    if( mOnAuthorsListButtonClickListener != null ){
                        mOnAuthorsListButtonClickListener.OnAuthorsListButtonClick(item);
                    }
                }
                
            });
            mPreviewImgs.setAdapter(mPreviewImageAdapter);
            setPreviewImgAdapterStyle( mPreviewImageAdapter );
        }
        /**
         * Adds a delivered preview only when it is the next one expected; out-of-order or unknown
         * files are dropped.
         */
        private void setPreviewImages( String file_name, ImageView image ){
            if( isValidPreviewFile(file_name)){
                addPreview( file_name , image );
            }
        }
        /**
         * Previews must arrive in list order: the file name has to be contained in the entry at
         * the index equal to the current gallery count. With entries "p1.jpg" and "p2.jpg" and one
         * image shown, only a name found in "p2.jpg" is accepted. Once the count reaches the list
         * length, every later file is rejected.
         */
        private boolean isValidPreviewFile( String file_name ){
            synchronized( mDetailLock ){
                if( mIsEnd ){
                    return false;
                }
            }
            boolean valid = false;
            MGOnlineContentsListItem item = mCmgr.getContentsListItemByContentID(mContentsId);
            if( item != null ){
                String previews[] = item.getPreviewFiles();
                if( previews != null ){
                    int preview_num = mPreviewImageAdapter.getCount();
                    if( previews.length != 0  && previews.length > preview_num ){
                        if( previews[preview_num].contains(file_name)){
                            valid = true;
                        }
                    }
                }
            }
            return valid;
        }
        /**
         * Runs once per started cycle and only with a renderer set, a preview value present and
         * metadata no longer loading. The local name is the content id plus "_preview" plus an
         * extension from the preview suffix, so id "C9" with a jpg preview gives "C9_preview.jpg".
         * A JSON preview always goes to the server. For an image, a temp file that loads becomes
         * the first gallery entry; otherwise the server is asked.
         */
        private void loadPreviewImages( MGOnlineContentsListItem item ) {
            String previewFile = item.getPreview();
            if (!mAlreadyPreviewStarted
                    && mPreviewImageRenderer != null && previewFile != null
                    && !item.isPreviewLoading()){
                mAlreadyPreviewStarted = true;
                StringBuilder fname = new StringBuilder(item.mContentID);
                fname.append("_preview");
                if( isJSON(previewFile) ){
                    fname.append(".json");
                    mPreviewImageRenderer.requestGetPreviewFromServer(item);
                }else{
                    if( isJPEG(previewFile) ){
                        fname.append(".jpg");
                    }else if( isPNG(previewFile) ){
                        // A suffix that is neither jpg nor png leaves the name without an
                        // extension.
                        fname.append(".png");
                    }
                    ImageView img = new ImageView(mContext);
                    if( mPreviewImageRenderer.loadTmpImage(fname.toString(), img) ){
                        addPreview( fname.toString() , img);
                        mPreviewImgs.setVisibility(View.VISIBLE);
                    }else{
                        mPreviewImageRenderer.requestGetPreviewFromServer(item);
                    }
                }
            }
        }
        /**
         * These suffix checks are case-sensitive and check no dot, so any string ending in these
         * letters matches.
         */
        private boolean isJSON(String preview) {
            return preview.endsWith("json" );
        }
        private boolean isJPEG(String preview) {
            return preview.endsWith("jpg");
        }
        private boolean isPNG(String preview) {
            return preview.endsWith("png");
        }

        private void setPreviewImageRenderer( PreviewImageRenderer renderer){
            mPreviewImageRenderer = renderer;
        }
        private void setTitleBarTitle(String title )
        {
            mTitleBarText.setText(title);
        }
        private void setContentsTitleText(String title )
        {
            mContentsTitle.setText(title);
        }
        private void setAuthorText(String author )
        {
            mAuthor.setText(author);
        }
        /**
         * Registers the cover observer only when no load is marked started and the item has a
         * cover renderer. A finished cover is shown directly and leaves the flag false. A cover
         * still loading shows the loading bitmap and sets the flag, and the observer later swaps
         * in the real icon.
         */
        private void setCoverImage( MGOnlineContentsListItem item ){
            if ( !mAlreadyCoverStarted && item.getCoverBitmapRendere() != null ){
                ((CoverRenderer)item.getCoverBitmapRendere()).addObserver(mCoverRendereObserver);

                if( !item.isCoverLoading() ){
                    mCoverImage.setImageBitmap(item.getIcon());
                }else{
                    mCoverImage.setImageBitmap( CoverUtils.getLoadingCoverBitmap(mContext));
                    mAlreadyCoverStarted = true;
                }
            }
        }
        private void setLoadingCoverImage(  ){
            mCoverImage.setImageBitmap(CoverUtils.getLoadingCoverBitmap(mContext));
        }
        private void updateCover( Bitmap bmp ){
            mCoverImage.setImageBitmap(bmp);
        }
        /**
         * The progress value is applied only while downloading; when hidden the bar keeps its last
         * value.
         */
        private void setProgressBar( boolean downloading,int progress ){
            if( downloading ){
                mProgressBar.setProgress(progress);
                mProgressBar.setVisibility(View.VISIBLE);
            }else{
                mProgressBar.setVisibility( View.GONE );
            }
        }
        private void setCategoryIcon(MGOnlineContentsListItem.ContentsType contents_type) {
            StoreUtils.setCategoryIcon(mCategoryIcon, contents_type);
        }
        private void setPriceBtn( Context context , MGOnlineContentsListItem item  ){
            mPriceBtn.setVisibility(View.VISIBLE);
            StoreUtils.setPriceButton(context, mPriceBtn, item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL);
        }
        private void setPreviewBtn( MGOnlineContentsListItem item ){
            mPreviewBtn.setVisibility(View.VISIBLE);
            StoreUtils.setPreviewButton(mContext,mPreviewBtn, item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL);
        }
        /**
         * The view area is reset before the new text is set. Null is shown as an empty string.
         * Padding is left, top, right and bottom in pixels, and the "read more" label is
         * right-aligned at the ellipsis.
         */
        private void setDescriptionText( String description ){
            mDescription.resetViewArea();
            if( description == null ){
                mDescription.setText("");
            }else{
                mDescription.setText(description);
            }
            mDescription.setPadding(2,7,2,32);

            mDescription.setEllipsisMore(mContext.getString(R.string.read_more));
            mDescription.setRightAlignEllipsizeMoreString(true);
        }
        private void setOnLookInsideButtonClickedListener( StoreCommon.OnLookInsideButtonClickedListener listener ){
            mOnLookInsideButtonClickedListener = listener;
        }
        private void setOnPriceButtonClickListener( StoreCommon.OnPriceButtonClickedListener listener ){
            mOnPriceButtonClickListener = listener;
        }
        private void setOnAuthorsListButtonClickListener( OnAuthorsListButtonClickListener listener ){
            mOnAuthorsListButtonClickListener = listener;
        }
        private void setOnSeriesListButtonClickListener( OnSeriesListButtonClickListener listener ){
            mOnSeriesListButtonClickListener = listener;
        }
        /**
         * Gallery items are 80 percent of this view, truncated to ints: 720 by 1280 gives 576 by
         * 1024, and 721 times 0.8 gives 576. Before the first onSizeChanged both sizes are zero,
         * and onSizeChanged reapplies the style once real sizes are known.
         */
        private void setPreviewImgAdapterStyle( PreviewImageAdapter imgAdapter ){
            int imgW = (int)(mScreenW * 0.8);
            int imgH = (int)(mScreenH * 0.8);
            imgAdapter.setLayout(new Gallery.LayoutParams(imgW,imgH));
            imgAdapter.setOrientation(OrientationType.ORIENTATION_LEFT_TO_RIGHT);
            imgAdapter.setStartPosition(StartPositionType.START_POSITION_LEFT_END);
        }
        private void disableSeriesButton(){
             mSeriesBtn.setVisibility(View.GONE);
        }
        private void disableAuthorsButton(){
             mAuthorBtn.setVisibility(View.GONE);

        }
        /**
         * Entries are always marked downloaded, so addItem always inserts them. The visibility
         * change is posted so it runs on DetailHandler after the adapter has been notified.
         */
        private void addPreview( String prevFileName , ImageView prevImg ){
            PrevImg pimg = new PrevImg(  prevFileName, prevImg , true);
            mPreviewImageAdapter.addItem( pimg );
            mPreviewImageAdapter.notifyDataSetChanged();
            mDetailHandler.post( new Runnable(){
                public void run() {
                    setVisible(mDetailClass);
                }
            });
        }
        /**
         * Uses the same six-status check as generateDetailView. The price and preview buttons are
         * redrawn too, because their look depends on the current status.
         */
        private void updateProgBar(){
            synchronized( mDetailLock ){
                if( mIsEnd ){
                    return;
                }
            }
            MGOnlineContentsListItem item = mCmgr.getContentsListItemByContentID(mContentsId);
            if (item != null) {
                if( item.checkContentStatus(new MGOnlineContentsListItem.ContentsStatusCheckable(){
                    public boolean checkStatus(MGOnlineContentsListItem item) {
                        ContentsListStatus.ContentsStatus status = item.getCurrentStatus();
                        return (status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING) || (status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING) || 
                               (status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING) || (status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING)||
                                (status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING) || ( status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING);
                    }})){
                    mProgressBar.setProgress(item.getDownloadingProgress());
                    mProgressBar.setVisibility(View.VISIBLE);
                 }else{
                     mProgressBar.setVisibility(View.GONE);
                 }
                 StoreUtils.setPriceButton(mContext, mPriceBtn, item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL);
                 StoreUtils.setPreviewButton(mContext,mPreviewBtn, item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL);
            }
        }
        private void updateProgressBar(){
            updateProgBar();
        }
        private PreviewView getPreviewView(){
            return mPreviewImgs;
        }
        private void updatePreviewImgAdapterStyle(){
            if( mScreenW != 0 && mScreenH != 0){
                setPreviewImgAdapterStyle(mPreviewImageAdapter);
            }
        }
        /**
         * Acts only after a load has started. It strips bitmaps from the gallery views, empties
         * the list and resets the flag so the next loadPreviewImages runs. The caller must notify
         * the adapter, as stopImageView does.
         */
        private void clearPreviewImage(){
            if( mAlreadyPreviewStarted && mPreviewImageAdapter != null ){
                ImageViewUtil.removeAllImageViewImage(mPreviewImgs);
                mPreviewImageAdapter.clear();
                mAlreadyPreviewStarted = false;
            }
        }
        /**
         * Empties the cover view and resets the cover flag so the next setCoverImage registers
         * again.
         */
        private void clearCoverImage(){
            if( mAlreadyCoverStarted || mCoverImage != null ){
                mCoverImage.setImageDrawable(null);
                mAlreadyCoverStarted = false;
            }
            
        }
        private void setProgressWidgetVisibility( int visbility ){
            mProgressWidget.setVisibility(visbility);
        }
        private void setAuthoButtonDisabled(){
            mAuthorBtn.setEnabled(false);
            mAuthorBtn.getBackground().setAlpha(DISABLED_ALPHA_VALUE);
        }
        private void setAutorButtonEnabled(){
            mAuthorBtn.setEnabled(true);
            mAuthorBtn.getBackground().setAlpha(ENABLED_ALPHA_VALUE);
        }
        private void setSeriesButtonDisabled(){
            mSeriesBtn.setEnabled(false);
            mSeriesBtn.getBackground().setAlpha(DISABLED_ALPHA_VALUE);
        }
        private void setSeriesButtonEnabled(){
            mSeriesBtn.setEnabled(true);
            mSeriesBtn.getBackground().setAlpha(ENABLED_ALPHA_VALUE);
        }
        /**
         * Backs the preview gallery with a list of PrevImg. The item id is simply the position.
         */
        private class PreviewImageAdapter extends BaseAdapter{
            private final Context mContext;
            private final ArrayList<PrevImg> mImageList ;
            public Object getItem(int position) {
                return mImageList.get(position);
            }

            public long getItemId(int position) {
                return position;
            }
            public int getCount() {
                return mImageList.size();
            }
            // Inserts the image at the end or the front depending on the orientation and keeps the selection.
            private void addItem(PrevImg pimg ){
                // Example: left-to-right with three images and selection 2 inserts at index 3 and
                // keeps selection 2. Right-to-left with a right-end start inserts at 0 and selects
                // 3, which keeps the same image selected. Entries not marked downloaded are
                // ignored.
                int current_pos = mPreviewImgs.getSelectedItemPosition();
                int count = mImageList.size();
                if( pimg.mDownloaded ){
                    int pos = (mOrientation==OrientationType.ORIENTATION_LEFT_TO_RIGHT)?count:0;
                    int select = (mStartPos == StartPositionType.START_POSITION_LEFT_END)?current_pos:current_pos+1;
                    mImageList.add(pos, pimg);
                    mPreviewImgs.setSelection(select);
                }
            }
            private PreviewImageAdapter( Context c ){
                mContext = c;
                mImageList = new ArrayList<PrevImg>();
            }
            private void setLayout( Gallery.LayoutParams layout ){
                mLayout = layout;
            }
            private void setOrientation( OrientationType type ){
                mOrientation = type;
            }
            private void setStartPosition( StartPositionType type ){
                mStartPos = type;
            }

            private Gallery.LayoutParams mLayout = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
                                                                   Gallery.LayoutParams.WRAP_CONTENT );
            private OrientationType mOrientation = OrientationType.ORIENTATION_LEFT_TO_RIGHT;
            private StartPositionType mStartPos = StartPositionType.START_POSITION_LEFT_END;

            /**
             * convertView is never reused. A position past the list gets a blank ImageView;
             * otherwise the entry's own ImageView is created if needed and reloaded from its temp
             * file on every call. Scale and layout are applied only when that load succeeds.
             */
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView i;
                if( position >= mImageList.size()){
                    i = new ImageView(mContext);
                }else{
                    PrevImg pimg = mImageList.get(position);
                    if( pimg.mImgView == null ){
                        pimg.mImgView = new ImageView(mContext);
                    }
                    if( mPreviewImageRenderer.loadTmpImage(pimg.mFileName,pimg.mImgView )){
                        pimg.mImgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        pimg.mImgView.setLayoutParams( mLayout );
                    }
                    i = pimg.mImgView;
                }
                return i;
            }
            /**
             * Only empties the list; the caller has to notify the adapter.
             */
            private void clear() {
                mImageList.clear();
            }
        }
        /**
         * One gallery entry: the temp file name, the view that shows it, and whether it counts as
         * downloaded for addItem.
         */
        private class PrevImg{
            String mFileName;
            ImageView mImgView;
            boolean mDownloaded;
            PrevImg( String in_fname ,ImageView in_img ,boolean flg ){
                mFileName = in_fname;
                mImgView = in_img;
                mDownloaded = flg;
            }
        }
    }
    /**
     * Built by the no-argument Handler constructor, so it runs messages on the looper of the
     * thread that created this view. Every message is dropped while the base class reports the
     * view as detached.
     */
    private class DetailHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            if( mIsDetached ){
                return;
            }
            switch( msg.what ){
            case DETAIL_MSG_POST: 
                break;
            case DETAIL_MSG_UPDATE_PROGRESS:
                mContentsDetail.updateProgressBar();
                break;
            case DETAIL_MSG_UPDATE_PREVIEW_IMG:
                PreviewImg pimg = (PreviewImg)msg.obj;
                mContentsDetail.setPreviewImages(pimg.mFileName, pimg.mImageView );
                break;
            default:
                break;
            }
        }
        /**
         * The delay is in milliseconds; sendUpdateProgress passes 0 to run on the next turn of the
         * looper.
         */
        private void send( int msgId, long time){
            Message msg = this.obtainMessage( msgId);
            this.sendMessageDelayed(msg, time);
        }
        /**
         * Removes any queued messages with this id; nothing happens when none are pending.
         */
        private void kill( int msgId ){
            if( this.hasMessages(msgId )){
                this.removeMessages(msgId);
            }
        }
        private void killAllMsg() {
            kill( DETAIL_MSG_POST);
            kill( DETAIL_MSG_UPDATE_PROGRESS );
            kill( DETAIL_MSG_UPDATE_PREVIEW_IMG);
        }
        /**
         * Packs the file name and view into the message so that handleMessage can pass them to
         * setPreviewImages, which enforces the preview order.
         */
        private void sendRequestUpdatePreview( String file, ImageView img ){
            PreviewImg pimg = new PreviewImg(file, img );
            Message msg = Message.obtain(this, DETAIL_MSG_UPDATE_PREVIEW_IMG, pimg );
            this.sendMessageDelayed(msg, 0);
        }
        private class PreviewImg{
            private final String mFileName;
            private final ImageView mImageView;
            PreviewImg( String file , ImageView img  ){
                mFileName = file;
                mImageView = img;
            }
        }
    }
    /**
     * Decide where PreviewImageAdapter.addItem inserts a new image and how it moves the selection.
     */
    private enum StartPositionType{
        START_POSITION_RIGHT_END,
        START_POSITION_LEFT_END
    }
    private enum OrientationType{
        ORIENTATION_RIGHT_TO_LEFT,
        ORIENTATION_LEFT_TO_RIGHT
    }
    /**
     * Delegates for the author and series buttons. generateDetailView sets them only for items
     * that are not locked.
     */
    interface OnAuthorsListButtonClickListener{
        void OnAuthorsListButtonClick(MGOnlineContentsListItem item  );
    }
    interface OnSeriesListButtonClickListener{
        void OnSeriesListButtonClick( MGOnlineContentsListItem item );
    }
    /**
     * Accepts a loaded preview only when the screen has not ended and the file name contains the
     * current content id. File "C9_preview.jpg" passes for id "C9". The check and the enqueue run
     * under the lock, so finalizeDetailViewResource cannot run between them.
     */
    private final PreviewRenderer.PreviewLoadedListener mPreviewLoadedListener = new PreviewRenderer.PreviewLoadedListener(){
       public void onPreviewLoaded( String fileName, ImageView image) {
           synchronized( mDetailLock ){
               if( !mIsEnd && fileName.contains( mContentsId ) ){
                   mDetailHandler.sendRequestUpdatePreview(fileName, image);
               }
           }
       }
    };
}
