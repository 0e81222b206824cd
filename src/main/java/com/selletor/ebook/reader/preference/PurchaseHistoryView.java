/*
 * A FrameLayout that lists purchased contents and drives each row's download button through a
 * small state machine (ContentLvItemState). setManager registers a contents observer and asks the
 * purchase manager to read the online list through mUpdateViewRunner, which builds the adapter;
 * each row bind then applies the state computed by getItemState. The contents observer, download
 * progress observer and connection listener snapshot fields under mFinalizingOpeLock and post
 * messages to mLocalHandler, whose 'what' is a state ordinal and whose 'obj' is the item.
 * handleMessage resolves the visible row, and setListViewItemState updates its widgets and records
 * the state in mContentsListViewState. setManager must run before detach, because
 * onDetachedFromWindow dereferences mCmgr and mDLServiceMgr while clearing every reference under
 * the same lock.
 */
package com.selletor.ebook.reader.preference;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.util.AnimationUtils;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.ContentsListStatus;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGDownloadedContentsListItem;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.store.ContentsDetailView;
import com.selletor.ebook.reader.store.StoreUtils;
import com.selletor.ebook.reader.store.StoreViewBuilder;
import com.selletor.ebook.reader.sync.SyncManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

// 購入履歴ビュー.
class PurchaseHistoryView extends FrameLayout implements
		AdapterView.OnItemClickListener {
	static final private String LOGTAG = "PurchaseHistoryView ";
	/**
	 * Key in the app data of mDBmgr; once the update-warning dialog is accepted it is stored as
	 * "true", and later update downloads skip the dialog.
	 */
	private final static String CONTENT_UPDATE_WARNING_ALREADY_CONFIRMED	= "CONTENT_UPDATE_WARNING_ALREADY_CONFIRMED";
	// コンテンツ一覧プログレスバー.
	private View mProgBar = null;
	// コンテンツリスト.
	private ListView mHistoryListView = null;
	// エラー表示テキスト
	private TextView mErrorTextView = null;
	// 購入コンテンツ一覧View.
	private View mPurchaseHistoryView = null;
	// オペレーションの終了ロック.
	private final Object mFinalizingOpeLock = new Object();
	/**
	 * Created in setListAdapter and replaced each time the list is re-read; null until the first
	 * read and again after detach.
	 */
	private PurchaseHistoryAdapter mListAdapter;
	/**
	 * Managers injected by setManager and nulled in onDetachedFromWindow.
	 */
	private MGPurchaseContentsManager mCmgr;
	private MGDatabaseManager mDBmgr;
	private MGFileManager mFmgr;
	private MGDownloadServiceManager mDLServiceMgr;
	private SyncManager mSmgr;
	/**
	 * 	 実行するビュー情報。
	 */
	private StoreViewBuilder.BuildViewInfo mBuildViewInfo = null;

	/**
	 * All three constructors delegate to initView, so the inflated list is child 0 in every case.
	 */
	public PurchaseHistoryView(final Context context) {
		super(context);
		initView(context);
	}

	public PurchaseHistoryView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PurchaseHistoryView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(final Context context) {
		// レイアウトを読み込む.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.purchase_history_view, null);
		addView(view, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		//ボタンのテキストも動的にサイズを変更する
		DisplayMetrics outMetrics = new DisplayMetrics(); 
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(outMetrics);
        // setTextSize(int) takes sp, so the pixel dimension is divided by scaledDensity and
        // truncated: a 25px dimension at scaledDensity 1.5 gives 16.66, stored as 16.
        mTxtSizeFinishDownload = new Float(context.getResources().getDimension(R.dimen.purchase_history_text_size_btn_finish_download)/outMetrics.scaledDensity).intValue();
        mTxtSizeDefault = new Float(context.getResources().getDimension(R.dimen.purchase_history_text_size_btn_download)/outMetrics.scaledDensity).intValue();
        mTxtSizeDownloading = new Float(context.getResources().getDimension(R.dimen.purchase_history_text_size_btn_downloading)/outMetrics.scaledDensity).intValue();

		// While this field is non-null the view counts as live; doneFinalized tests it after
		// detach.
		mPurchaseHistoryView = view;

		mProgBar = view
				.findViewById(R.id.purchase_history_title_progress);
		// Hidden until a list refresh is in progress.
		mProgBar.setVisibility(View.INVISIBLE);

		mHistoryListView = (ListView) view
				.findViewById(R.id.purchase_history_list);
		mHistoryListView.setVisibility(View.VISIBLE);

		mErrorTextView = (TextView) view
				.findViewById(R.id.purchase_history_error_text);
		mErrorTextView.setVisibility(View.GONE);
	}

	/**
	 * Callers hold mFinalizingOpeLock, so a true result means onDetachedFromWindow has already
	 * cleared the fields they would read.
	 */
	private boolean doneFinalized() {
		if (mPurchaseHistoryView == null) {
			return true;
		}
		return false;
	}

	public void setManager(final MGPurchaseContentsManager c,
			final MGDatabaseManager d, final MGFileManager f,
			final MGDownloadServiceManager downloadService, final SyncManager smgr) {

		if (c == null || d == null || f == null || downloadService == null) {
			new NullPointerException("PurchaseHistoryView.setManager()");
		}
		mCmgr = c;
		mDBmgr = d;
		mFmgr = f;
		mDLServiceMgr = downloadService;
		mSmgr = smgr;
		// コンテンツ状態変更のObserverを追加する
		mCmgr.addObserver(mContentsListUpdateObserver);
		if (!mCmgr.isContentsListUpdating()) {
			mCmgr.doReadItemOperationFromOnlineContentsList(mUpdateViewRunner);
		} 
		else {
			// An update is running, so the spinner shows until the last page arrives in
			// mContentsListUpdateObserver.
			mProgBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 実行するビュー情報を設定します。
	 * @param buildViewInfo 実行するビュー情報。
	 */
	public void setBuildViewInfoSkelton(final StoreViewBuilder.BuildViewInfo buildViewInfo) {
		mBuildViewInfo = buildViewInfo;
	}

	/**
     * @see android.view.View#onDetachedFromWindow()
     */
	@Override
	public void onDetachedFromWindow() {
		// Holding the lock means an observer either snapshots every reference before they are
		// cleared or sees doneFinalized() true and returns.
		synchronized (mFinalizingOpeLock) {
			mCmgr.deleteObserver(mContentsListUpdateObserver);
            mCmgr = null;
            mDLServiceMgr.deleteObserver(mDLProgressObserver);
            mDLServiceMgr = null;
            if(mListAdapter != null){
            	mListAdapter.setOnGetViewListener(null);
            	mListAdapter = null;
            }
            mDBmgr = null;
            mFmgr = null;
            mProgBar = null;
            mHistoryListView = null;
	        mPurchaseHistoryView = null;
	        mErrorTextView = null;
            mContentsListViewState.clear();
            // Pending handler messages are keyed by state ordinal, so removing each value's
            // ordinal drops queued row updates that handleMessage would otherwise run against the
            // nulled adapter and list.
            for (ContentLvItemState s : ContentLvItemState.values()) {
            	mLocalHandler.removeMessages(s.ordinal());
            }
		}
	}

	/**
	 * 画面OFF時にイベントリスナー解除
	 */
	public void onStop(){
		// The topmost child, the last one added, gets the stop event only if it is a
		// ContentsDetailView; the list child is never forwarded.
		View view = getChildAt(getChildCount()-1);
		if(view instanceof ContentsDetailView){
			((ContentsDetailView)view).onStop();
		}
	}
	
	/**
	 * 画面ON時にイベントリスナー登録
	 */
	public void onResume(){
		View view = getChildAt(getChildCount()-1);
		if(view instanceof ContentsDetailView){
			((ContentsDetailView)view).onResume();
		}
	}

	/**
	 * Registered in setListAdapter but empty; downloads start only from the row button.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
	}

	/**
	 * バックキー対応を行うかどうか 子Viewが存在するなら親がイベントを処理するように
	 * 
	 * @return true：親がイベントを処理する false：親がイベントを処理しない
	 */
	public boolean checkBackKeyNeeded() {
		// More than one child means a view is stacked above the inflated list, so back should pop
		// it.
		return getChildCount() > 1 ? true : false;
	}

	/**
	 * バックキーを受信する
	 */
	public void onBackKey() {
		// A top ContentsDetailView gets the first chance to consume back; otherwise the top child
		// is removed and the one below is shown. This relies on checkBackKeyNeeded() being true,
		// because with only the list child, prevView would be null after the removal.
		View view = getChildAt(getChildCount() - 1);
		if (view instanceof ContentsDetailView) {
			if (((ContentsDetailView) view).checkBackKeyNeeded()) {
				((ContentsDetailView) view).onBackKey();
				return;
			}
		}
		// Animations are cancelled on both views so the removed view and the revealed one are not
		// left in a half-animated visibility.
		AnimationUtils.cancel(view);
		removeViewAt(getChildCount() - 1);
		View prevView = getChildAt(getChildCount() - 1);
		AnimationUtils.cancel(prevView);
		prevView.setVisibility(VISIBLE);
		prevView.bringToFront();
	}

	/**
	 * true shows the error text in place of the list; false restores the list.
	 */
	private void showErrorMessage(boolean flag) {
		if(flag){
			mHistoryListView.setVisibility(View.GONE);
			mErrorTextView.setVisibility(View.VISIBLE);
		}else{
			mHistoryListView.setVisibility(View.VISIBLE);
			mErrorTextView.setVisibility(View.GONE);
		}
	}

	private void showErrorDialog(int id) {
		String msg = getResources().getString(id);
		showErrorDialog(msg);
	}
	/**
	 * The dialog is posted to mLocalHandler, which is bound to the thread that constructed this
	 * view, so callers on other threads can request it.
	 */
	private void showErrorDialog(final String msg) {
		final String btnOKStr = getContext().getResources().getString(R.string.purchase_history_btn_ok);
		mLocalHandler.post(new Runnable() {
			
			@Override
			public void run() {
				MGDialogManager.showSingleBtnAlertDlg(getContext(),
						msg,
						btnOKStr, 
						null);
			}
		});
	}

    /**
     * Posted for the same reason as showErrorDialog; the response code is passed through to the
     * dialog manager unchanged.
     */
    private void showConnectionErrorDialog(final int response){
    	mLocalHandler.post(new Runnable() {
			
			@Override
			public void run() {
				MGDialogManager.showConnectionErrorDlg(getContext(),
						response,
						null);
			}
		});
    }

	/**
	 * コンテンツの状態
	 */
	private static enum ContentLvItemState {

		/**
		 * Ordinals double as Message.what for mLocalHandler, and onDetachedFromWindow removes
		 * messages by iterating these values.
		 */
		CONTENT_LVITEM_STATE_INIT, CONTENT_LVITEM_STATE_READY_TO_DOWNLOAD, CONTENT_LVITEM_STATE_WAITING, CONTENT_LVITEM_STATE_INCREMENT_PROGRESS, CONTENT_LVITEM_STATE_FINISH_DOWNLOAD, CONTENT_LVITEM_ADD_ITEM, CONTENT_LVITEM_REMOVE_ITEM, CONTENT_LVITEM_FIND_UPDATE;

		/**
		 * Linear search by ordinal; an unknown value falls back to INIT, so what=4 gives
		 * FINISH_DOWNLOAD and what=99 gives INIT.
		 */
		public static ContentLvItemState valueOf(final int s){
			for(final ContentLvItemState itr : ContentLvItemState.values()){
				if(itr.ordinal() == s){
					return itr;
				}
			}
			return ContentLvItemState.CONTENT_LVITEM_STATE_INIT; 
		}

	};
	/**
	 * Last state applied to each content ID, whether or not its row was on screen; it feeds the
	 * progress text choice and isAllItemsFinishedDownloading.
	 */
	private final HashMap<String, ContentLvItemState> mContentsListViewState = new HashMap<String, ContentLvItemState>();

	// Handler for UI
	private final Handler mLocalHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			Log.d("PUBLIS", "PurchaseHistoryView IN handleMessage()");
			MGOnlineContentsListItem item = (MGOnlineContentsListItem) msg.obj;
			View targetView = null;
			int pos = mListAdapter.getItemIndex(item);
			if(pos >= 0){
				targetView = mHistoryListView.getChildAt(pos - mHistoryListView.getFirstVisiblePosition());
			}
			setListViewItemState(targetView, item, ContentLvItemState.valueOf(msg.what));
			Log.d("PUBLIS", "PurchaseHistoryView OUT handleMessage()");
		}
	};

	// ボタンのテキストサイズ(dimenをscaledDensityで割ったもの)
	private int mTxtSizeFinishDownload = 0;
	private int mTxtSizeDefault = 0;
	private int mTxtSizeDownloading = 0;
	/**
	 * With no row view, only ADD_ITEM changes anything; the state is still recorded below, so an
	 * off-screen row's history stays current.
	 */
	private void setListViewItemState(final View targetView, final MGOnlineContentsListItem item,
			final ContentLvItemState newState) {
		Log.d("PUBLIS", "PurchaseHistoryView IN setListViewItemState()");
		if (item == null) {
			Log.w("PUBLIS", "PurchaseHistoryView (setListViewItemState)MGOnlineContentsListItem is null");
			return;
		}
		Log.d("PUBLIS",
				"PurchaseHistoryView contentsID:" + item.mContentID + ", what :" + newState
						+ ", progress :" + Integer.toString(item.getDownloadingProgress()));
		if(targetView == null){
			if(newState == ContentLvItemState.CONTENT_LVITEM_ADD_ITEM){
				mListAdapter.addItem(item);
				mListAdapter.notifyDataSetChanged();
				// データの数を見てエラーの表示非表示を変更する
				if(mListAdapter.getCount() <= 1){
					showErrorMessage(false);
				}
			}
		}
		else{
			// The row keeps its widgets as tags under these ids, which avoids a findViewById per
			// update.
			ProgressBar progbar = (ProgressBar)targetView.getTag(R.id.purchase_history_tag_contents_progressbar);
			Button btn = (Button)targetView.getTag(R.id.purchase_history_tag_contents_button);
			TextView price_date = (TextView)targetView.getTag(R.id.purchase_history_tag_contents_textview_price_date);
			switch (newState) {
				case CONTENT_LVITEM_STATE_INIT:
				case CONTENT_LVITEM_FIND_UPDATE:
					progbar.setVisibility(View.INVISIBLE);
					price_date.setVisibility(View.VISIBLE);
					btn.setEnabled(true);
					if(newState == ContentLvItemState.CONTENT_LVITEM_FIND_UPDATE){
						btn.setBackgroundResource(R.drawable.ibbutton_read);
						btn.setText(R.string.button_update);
					}else{
						btn.setBackgroundResource(R.drawable.ibbutton_purchase);
						btn.setText(R.string.purchase_history_item_btn_download);
					}
					// mutate() gives this button its own drawable state, so setting the alpha to
					// 255 or 100 does not change other buttons that share the resource.
					btn.getBackground().mutate().setAlpha(255);
					// 一旦元に戻す
					btn.setTextSize(mTxtSizeDefault);
					break;
					
				case CONTENT_LVITEM_STATE_READY_TO_DOWNLOAD:
				case CONTENT_LVITEM_STATE_WAITING:
					// プログレスバーを表示する
					progbar.setVisibility(View.VISIBLE);
					progbar.setProgress(item.getDownloadingProgress());
					price_date.setVisibility(View.INVISIBLE);
					btn.setEnabled(false);
					btn.setBackgroundResource(R.drawable.ibbutton_purchase);
					btn.getBackground().mutate().setAlpha(100);
				if(newState == ContentLvItemState.CONTENT_LVITEM_STATE_WAITING){
					btn.setText(R.string.purchase_history_item_btn_wating_download);
				}else{
					btn.setText(R.string.purchase_history_item_btn_downloading);
				}
					btn.setTextSize(mTxtSizeDownloading);

					// コンテンツダウンロードのprogressのObserverを追加する
					mDLServiceMgr.addObserver(mDLProgressObserver);
					break;
					
				case CONTENT_LVITEM_STATE_INCREMENT_PROGRESS:
					// Progress is applied only to rows with a recorded state. The first progress
					// after WAITING keeps the waiting label and records INCREMENT_PROGRESS; the
					// next one switches the label to downloading.
					if (mContentsListViewState.containsKey(item.mContentID)) {
						ContentLvItemState previousState = mContentsListViewState
								.get(item.mContentID);

						// 前の状態もプログレス更新なら
						if (previousState == ContentLvItemState.CONTENT_LVITEM_STATE_INCREMENT_PROGRESS) {
							btn.setText(R.string.purchase_history_item_btn_downloading);
							btn.setTextSize(mTxtSizeDownloading);
						}

						// 新しく来たprogressにプログレス更新
						progbar.setProgress(item.getDownloadingProgress());
					}
					break;
					
				case CONTENT_LVITEM_STATE_FINISH_DOWNLOAD:
					progbar.setVisibility(View.INVISIBLE);
					progbar.setProgress(0);
					price_date.setVisibility(View.VISIBLE);
					btn.setEnabled(false);
					btn.setBackgroundResource(R.drawable.ibbutton_already_bought);
					btn.getBackground().mutate().setAlpha(100);
					btn.setText(R.string.purchase_history_item_btn_complete_download);
					btn.setTextSize(mTxtSizeFinishDownload);					
					break;
					
				case CONTENT_LVITEM_REMOVE_ITEM:
					// アイテムを削除
					if (mListAdapter.deleteItem(item)) {
						mListAdapter.notifyDataSetChanged();

						// データの数を見てエラーの表示非表示を変更する
						if(mListAdapter.getCount() <= 0){
							showErrorMessage(true);
						}
					}
					
					break;
				default:
					break;
			}
		}
		
		// Stateを入れ替える
		mContentsListViewState.put(item.mContentID, newState);
		
		// すべてのコンテンツがダウンロード状態であるかどうかを見てObserverを取り消す
		if ((newState == ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD ||
			newState == ContentLvItemState.CONTENT_LVITEM_STATE_INIT) &&
			isAllItemsFinishedDownloading()) {
			mDLServiceMgr.deleteObserver(mDLProgressObserver);
		}
		Log.d("PUBLIS", "PurchaseHistoryView OUT setListViewItemState()");	
	}

	/**
	 * Handed to the purchase manager, which calls it with the online list; the result is
	 * setListAdapter's 0.
	 */
	private final MGContentsManager.ContentsListOperationRunner mUpdateViewRunner = new MGContentsManager.ContentsListOperationRunner() {
		@Override
		public int run(List<MGOnlineContentsListItem> iBooks) {
			return setListAdapter(iBooks);
		}
	};

	private final Observer mContentsListUpdateObserver = new Observer() {
		@Override
		public void update(final Observable observable, final Object data) {
			ObserverNotificationInfo notifyInfo = (ObserverNotificationInfo) data;
			Log.d("PUBLIS", "PurchaseHistoryView IN mContentsListUpdateObserver.update() :"
					+ notifyInfo.mObserverType.toString());
			MGPurchaseContentsManager cmgr;
			PurchaseHistoryAdapter listAdapter;
			View progbar;
			// Fields are copied under the lock and used outside it, so a detach during the work
			// below cannot null them mid-use.
			synchronized (mFinalizingOpeLock) {
				if (doneFinalized()) {
					return;
				}
				cmgr = mCmgr;
				listAdapter = mListAdapter;
				progbar = mProgBar;
			}

			if (notifyInfo.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
				if (listAdapter == null) {
					Log.w("PUBLIS", "PurchaseHistoryView mListAdapter is null");
					return;
				}
				Log.d("PUBLIS", "PurchaseHistoryView" + notifyInfo.mContentsStatusInfo.mContentsId + ":" + notifyInfo.mContentsStatusInfo.mNewStatus.toString());

				String contentsID= notifyInfo.mContentsStatusInfo.mContentsId;
				MGOnlineContentsListItem item = (MGOnlineContentsListItem)listAdapter.getItem(contentsID);
				
				// 更新された状態がダウンロード後ないしダウンロード途中
				if ((notifyInfo.mContentsStatusInfo.mNewStatus == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING)
						|| (notifyInfo.mContentsStatusInfo.mNewStatus == ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED)) {
					// 存在しないなら
					if (item == null) {
						item = MGPurchaseContentsManager.getContentsListItemByContentID(contentsID);
						if (item != null && item.isPurchased() && item.getPurchasedDate() != null ) {
							updateListViewItemState(item,
									ContentLvItemState.CONTENT_LVITEM_ADD_ITEM);
						}
					} else if (notifyInfo.mContentsStatusInfo.mNewStatus == ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED) {
						updateListViewItemState(item, getItemState(item));
					}
				} else {
					if (item != null) {
						//コンテンツステータスを比較して判定する
						ContentLvItemState nextState = getItemState(item);
						// A status of NOPURCHASED_NODOWNLOADED removes the row when the item is no
						// longer purchased or lacks a purchase date; otherwise the recomputed
						// state applies.
						if (notifyInfo.mContentsStatusInfo.mNewStatus == ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED){
							if (!item.isPurchased() || item.getPurchasedDate() == null ){
								nextState = ContentLvItemState.CONTENT_LVITEM_REMOVE_ITEM;
							}
						}
						updateListViewItemState(item, nextState);
					}
				}
			} else if (notifyInfo.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
				// The last page triggers a fresh read, which replaces the adapter, and hides the
				// spinner; an update just starting shows it.
				if (notifyInfo.mContentsListReceivedInfo.mIsLastPageReceived) {
					cmgr.doReadItemOperationFromOnlineContentsList(mUpdateViewRunner);
					progbar.setVisibility(View.INVISIBLE);
				} else {
					if (notifyInfo.mContentsListReceivedInfo.mStartContentsListUpdate) {
						progbar.setVisibility(View.VISIBLE);
					}
				}
			}
			Log.d("PUBLIS", "PurchaseHistoryView OUT mContentsListUpdateObserver.update():");
		}
	};
	/**
	 * Returns true when a nonzero response arrives for a non-comic item that is in the list. A
	 * response of -11 also shows the suspended-download dialog; other nonzero codes only set the
	 * result.
	 */
	private final MGTaskManager.ConnectionNotifyListener mConnectionNotifyListener = 
	new MGTaskManager.ConnectionNotifyListener() {
   	@Override
    public boolean OnConnectionNotify(final int com_type , final int response, final String contentsId){
    	Log.d("PUBLIS", "PurchaseHistoryView IN ConnectionNotifyListener():com_type - " + Integer.toString(com_type) +
		", response - " + Integer.toString(response)+ ", contentsId - " + contentsId);
	   PurchaseHistoryAdapter listAdapter;
	   // オペレーションの終了ロック.
	   synchronized (mFinalizingOpeLock) {
		   if (doneFinalized()) {
			   return false;
		   }
		   listAdapter = mListAdapter;
	   }

	   MGOnlineContentsListItem item = (MGOnlineContentsListItem)listAdapter.getItem(contentsId);

	   if(item == null) {
		   return false;
	   }

	   Log.d("PUBLIS", "PurchaseHistoryView getCurrentStatus():" + item.getCurrentStatus().toString());
	   if (item.isComic()){
		   return false;
	   }

       boolean retValue = false;

	   if(response != 0){
	      retValue = true;
	      switch (response) {
	         case -11:
	            showErrorDialog(R.string.suspend_download_will_retry_when_upconnoction);
	            break;
	         default:
	        	 break;
	      }
	   }
    	Log.d("PUBLIS", "PurchaseHistoryView OUT ConnectionNotifyListener()");
	   return retValue;
    }
	};

	//ItemStateの状態を判定する
	private ContentLvItemState getItemState(final MGOnlineContentsListItem item){
		ContentLvItemState retState = ContentLvItemState.CONTENT_LVITEM_STATE_INIT;
		switch (item.getPriceButtonStatus()) {
		case NONE:
		case NORMAL:
		case DOWNLOAD:
			retState = ContentLvItemState.CONTENT_LVITEM_STATE_INIT;
			break;
		case WAITING:
			retState = ContentLvItemState.CONTENT_LVITEM_STATE_WAITING;
			break;
		// 購入とダウンロード中
		case DOWNLAODING:
			retState = ContentLvItemState.CONTENT_LVITEM_STATE_READY_TO_DOWNLOAD;
			break;
		case ALREADY_PURCHASED:
			// コミックである場合には、 "DOWNLOAD_FINISHED"を確認する
			if (item.isComic() && item.getCurrentStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING){
				retState = ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD;
			}
			// その他のファイルタイプには、 "DOWNLOADED"を確認する
			else if (item.getCurrentStatus() == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED){
				retState = ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD;
			}else{
				retState = ContentLvItemState.CONTENT_LVITEM_STATE_INIT;
			}
			break;
		case READ:
			// 読み込みが完了するのでこれ以上ボタンを持たない
			retState = ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD;
			break;
		default:
			break;
		}
		//ダウンロード済みの場合には状況に応じてアップデート状態にする
		if(retState == ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD && item.getCurrentStatus() == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED){
			//ダウロード済みならダウンロード済みのコンテンツリストの情報と取得
			MGDownloadedContentsListItem ditem = mCmgr.getDownloadedContentItem(item.mContentID);
			if(ditem != null){
				//バージョン情報の比較が必要
				if(MGPurchaseContentsManager.checkContentUpdate(ditem.getContentVer(), item.getContentVer())){
					retState = ContentLvItemState.CONTENT_LVITEM_FIND_UPDATE;
				}
			}
		}
		return retState;
	}

	private final OnClickListener mDLBtnClickListener = 
		new OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			Log.d("PUBLIS", "PurchaseHistoryView IN DLBtnClickListener():");
			
			// Disabling before any work makes a second tap ignored until a dialog choice or a
			// state update re-enables the button.
			if (!((Button)v).isEnabled()) return;
			((Button)v).setEnabled(false);
			// The item was attached as the tag in onGetView.
			final MGOnlineContentsListItem item = (MGOnlineContentsListItem)v.getTag();

			if (item == null) {
				Log.w("PUBLIS", "PurchaseHistoryView item is null");
				return;
			}
			
			// バックグランドで処理を行う
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					boolean isFinishStartDownload = StoreUtils.startContentsDownload(getContext(), item, 
							mCmgr, mDBmgr,  mSmgr, mConnectionNotifyListener,item.isComic(), 
							MGPurchaseContentsManager.isProgressiveDownloadContents(item.mContentID), false, false, mFmgr, null, false, false, true, true, null);
					// A true result from startContentsDownload sends FINISH_DOWNLOAD for this item
					// through the handler, so the row is redrawn on the handler's thread.
					if(isFinishStartDownload){
						mLocalHandler.sendMessage(mLocalHandler.obtainMessage(ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD.ordinal(), item));
					}
				}
			};
			ContentLvItemState nextState = getItemState(item);
			//まだ確認済みでなく、アップデートがある場合には確認ダイアログを表示する
			if(mDBmgr.getAppData(CONTENT_UPDATE_WARNING_ALREADY_CONFIRMED) == null && nextState == ContentLvItemState.CONTENT_LVITEM_FIND_UPDATE ){
					mLocalHandler.post(new Runnable()
					{
					@Override
					public void run(){
						// 確認ダイアログを表示したのち本処理に入る
						MGDialogManager.showTwinBtnAlertDlg(getContext(),
								getResources().getString(R.string.contents_update_waring),
								getResources().getString(R.string.reader_ok),
								getResources().getString(R.string.reader_cancel), true, true, new MGDialogManager.TwinBtnAlertDlgListenerWithCancel(){
	
									@Override
									public void OnClick(boolean isRightBtnClk) {
										//isRightBtnClkがfalseのときはダウンロードを行わない
										((Button)v).setEnabled(true);
										if(isRightBtnClk){
											MGDatabaseManager.setAppDataSafe(CONTENT_UPDATE_WARNING_ALREADY_CONFIRMED, "true");
											mLocalHandler.post(runnable);
										}					
									}
									@Override
									public void onCancel() {
										// 何もしない(ボタンを有効化の処理だけ)
										OnClick(false);
									}
								});
					}
				});
			}else{
				mLocalHandler.post(runnable);
			}
			
			Log.d("PUBLIS", "PurchaseHistoryView OUT DLBtnClickListener():");		
		}
	};



	/**
	 * Replaces any previous adapter; row widgets are configured lazily as the list binds each row
	 * in onGetView.
	 */
	private int setListAdapter(final Collection<MGOnlineContentsListItem> contentsIdList) {
		mListAdapter = new PurchaseHistoryAdapter(getContext(),
				contentsIdList);
		// An empty collection shows the error text instead of the list.
		showErrorMessage(mListAdapter.getCount() == 0);
		mHistoryListView.setAdapter(mListAdapter);
		mHistoryListView.setOnItemClickListener(PurchaseHistoryView.this);
		// 表示させるために、 notifyDataSetChangedを呼ぶ必要がある.
		mListAdapter.notifyDataSetChanged();
		mListAdapter
				.setOnGetViewListener(new PurchaseHistoryAdapter.OnGetViewListener() {
					@Override
					public void onGetView(final int position, final View view) {
						Log.d("PUBLIS", "PurchaseHistoryView IN onGetView():" + Integer.toString(position));
						MGOnlineContentsListItem item = (MGOnlineContentsListItem) mListAdapter.getItem(position);
						
						Button btn = (Button) view
								.findViewById(R.id.purchase_history_item_btn_download);
						// 購入ボタンを処理する
						btn.setOnClickListener(mDLBtnClickListener);
						// The click listener reads the item back from this tag.
						btn.setTag(item);
						
						Log.d("PUBLIS", "PurchaseHistoryView getPriceButtonStatus():" + item.getPriceButtonStatus().toString());
						// 現在の状態を元に状態を設定する
						setListViewItemState(view, item, getItemState(item));
						Log.d("PUBLIS", "PurchaseHistoryView OUT onGetView():" + Integer.toString(position));
					}
				});
		return 0;
	}

	/**
	 * すべてのアイテムがダウンロードを完了した状態であれば true。
	 */
	private boolean isAllItemsFinishedDownloading() {
		boolean isAllFinished = false;

		// Requires a recorded state for as many items as the adapter holds; then all must be INIT
		// or FINISH_DOWNLOAD. With three items recorded as INIT, FINISH_DOWNLOAD and WAITING,
		// numFinishedItem is 2 and the result is false.
		if (mListAdapter.getCount() == mContentsListViewState.size()) {
			
			int numFinishedItem = 0;
			for (Map.Entry<String, ContentLvItemState> entry : mContentsListViewState.entrySet()) {
				ContentLvItemState state = entry.getValue();
				if (state == ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD ||
						state == ContentLvItemState.CONTENT_LVITEM_STATE_INIT) {
					numFinishedItem++;
				}
			}

			if (mContentsListViewState.size() == numFinishedItem) {
				isAllFinished = true;
			}
		}

		return isAllFinished;
	}

	/*ダウンロード進行度監視*/
	private final Observer mDLProgressObserver = new Observer() {
		@Override
		public void update(final Observable observable, final Object data) {
			PurchaseHistoryAdapter listAdapter;
			// オペレーションの終了ロック.
			synchronized (mFinalizingOpeLock) {
				if (doneFinalized()) {
					return;
				}
				listAdapter = mListAdapter;
			}

			ObserverNotificationInfo notifyInfo = (ObserverNotificationInfo) data;
			ObserverNotificationInfo.DownloadingInfo dlInfo = notifyInfo.mDownloadingInfo;
			if(dlInfo != null){
				MGOnlineContentsListItem item = listAdapter.getItem(dlInfo.mContentsId);

				if(item != null){
					Log.d("PUBLIS", "PurchaseHistoryView IN DLProgressObserver():" + dlInfo.mNotifyType.toString());
					Log.d("PUBLIS", "PurchaseHistoryView getCurrentStatus():" + item.getCurrentStatus().toString());
					Log.d("PUBLIS", "PurchaseHistoryView contentsID:" + item.mContentID);
					
					// Only items currently in CONTENTS_DOWNLOADING get a progress step;
					// notifications for other states are dropped.
					if(item.getCurrentStatus() == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING){
						updateListViewItemState(item,
								ContentLvItemState.CONTENT_LVITEM_STATE_INCREMENT_PROGRESS);
					}
					Log.d("PUBLIS", "PurchaseHistoryView OUT DLProgressObserver()");
				}
			}
		}
	};

	/**
	 * Moves the row update onto mLocalHandler's thread; setListViewItemState runs there via
	 * handleMessage.
	 */
	private void updateListViewItemState(final MGOnlineContentsListItem item, final ContentLvItemState state) {
		mLocalHandler.sendMessage(mLocalHandler.obtainMessage(state.ordinal(), item));
	}

}
