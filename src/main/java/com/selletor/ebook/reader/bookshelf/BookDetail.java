/*
 * A LinearLayout that shows one book's title, author, format and size, description and cover, with
 * a read button and a store button whose clicks both go to one listener. generateDetailView fills
 * the views from a BookInfo and falls back to the MGOnlineContentsListItem that the manager
 * returns for the same content ID, so setManager must be called first. A Timer started there
 * relabels the read button every second from the item's download state, running the work on the UI
 * thread, and it is cancelled when a new book is shown or the view is detached. A cover renderer
 * Observer replaces the thumbnail once rendering finishes for the book now on screen, posting the
 * change through mDetailHandler.
 */
package com.selletor.ebook.reader.bookshelf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.ibunko.BookInfo;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.util.CoverRenderer;
import com.selletor.ebook.reader.util.CoverUtils;
import com.selletor.ebook.reader.widget.TextViewMultilineEllipse;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class BookDetail extends LinearLayout{
	private LinearLayout mDetailLayout;
	/**
	 * Created when the view is constructed, so the handler is bound to the thread that builds the
	 * view, and posted cover updates run there.
	 */
	private final Handler mDetailHandler = new Handler();
	/**
	 * Written by generateDetailView and read by the cover observer, which ignores notifications
	 * carrying any other content ID; volatile makes the latest write visible to whichever thread
	 * runs the observer.
	 */
	private volatile String mContentsId;
	private Context mContext;
	private OnDetailButtonClickListener mOnDetailButtonClickListener = null;
	private BroadcastReceiver mTtsInitReceiver = null;
	private boolean mIsTextToSpeechAvailable = false;
	private BookInfo mInfo;
	private TextViewMultilineEllipse mBookTitle;
	private ImageView mBookThumbnail;
	private TextView mBookAuthor;
	private TextView mBookFormat;
	private TextView mBookDescription;
	private Button mBtnRead;
	private Button mBtnStore;
	/**
	 * At most one refresher per view: replaced on each generateDetailView and cleared in
	 * onDetachedFromWindow.
	 */
	private Timer timer; 
	MGOnlineContentsListItem mItem;
	protected MGPurchaseContentsManager mCmgr;
	
	/**
	 * The notification's data is cast to a String content ID. On a match, the observer unregisters
	 * itself from that item's renderer before posting, so each registration delivers at most one
	 * cover update.
	 */
	private final Observer mCoverRendereObserver = new Observer() {
	    @Override
	    public void update(Observable observable, Object data) {
	        String content_id = (String) data;
	        if (content_id != null && content_id.equals(mContentsId)) {
	            MGPurchaseContentsManager cm = mCmgr;
	            final MGOnlineContentsListItem item =
	                cm.getContentsListItemByContentID(content_id);
	            if (item != null) {
	                deleteCoverRendererObserver(item);
	                mDetailHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        updateCover(item.getIcon());
	                    }
	                });
	            }
	        }
	    }
	};
	public interface OnDetailButtonClickListener {
	    public void onDetailButtonClick(BookInfo info, View v);
	}
	public BookDetail(final Context c, AttributeSet attrs) {
		super(c,attrs);
		mContext = c;
		final LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then attached to this view at the end of the constructor with
		// fill-parent size on both axes.
		mDetailLayout = (LinearLayout)inflater.inflate(R.layout.detail_dialog, null);
		mBookTitle = (TextViewMultilineEllipse)mDetailLayout.findViewById(R.id.book_detail_title);
		mBookThumbnail = (ImageView)mDetailLayout.findViewById(R.id.book_detail_thumbnail);
		mBookAuthor = (TextView)mDetailLayout.findViewById(R.id.book_detail_author);
		mBookFormat = (TextView)mDetailLayout.findViewById(R.id.book_detail_format);
		mBookDescription = (TextView)mDetailLayout.findViewById(R.id.book_detail_description);
		mBtnStore = (Button)mDetailLayout.findViewById(R.id.book_detail_btnStore);
        // Both buttons call the same listener method with the current mInfo, so the listener tells
        // them apart by the View it receives.
        mBtnStore.setOnClickListener( new Button.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		if (mOnDetailButtonClickListener != null) {
		            mOnDetailButtonClickListener.onDetailButtonClick(mInfo, v);
		        }
        	}
        } );
		mBtnRead = (Button) mDetailLayout.findViewById(R.id.book_detail_btnRead);
		mBtnRead.setOnClickListener( new Button.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		if (mOnDetailButtonClickListener != null) {
		            mOnDetailButtonClickListener.onDetailButtonClick(mInfo, v);
		        }
        	}
        } );
		LinearLayout.LayoutParams llp = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                  LinearLayout.LayoutParams.FILL_PARENT);
		addView(mDetailLayout,llp);
	}
	// Clients can set this listener to receive button click event callback notifications.
	public void setOnDetailButtonClickListener(OnDetailButtonClickListener listener) {
	    mOnDetailButtonClickListener = listener;
	}
	/**
	 * Required before generateDetailView, which looks the item up through this manager without a
	 * null check.
	 */
	public void setManager(MGPurchaseContentsManager mPurchaseContentsmgr){
	    mCmgr = mPurchaseContentsmgr;
	}
	private void updateCover(Bitmap bmp) {
	    mBookThumbnail.setImageBitmap(bmp);

	}
	
	private void deleteCoverRendererObserver(MGOnlineContentsListItem info) {
	    if (info != null) {
	        ((CoverRenderer) info.getCoverBitmapRendere()).deleteObserver(mCoverRendereObserver);
	    }
	}
	/**
	 * Several EPUB variants all show "EPUB". The default branch leaves the empty string, which
	 * generateDetailView replaces with "UNKNOW".
	 */
	private String getformat(BookInfo.FileMode fm){
		String mFilemode = "";
			switch (fm) {
	        case FILEMODE_MG:
	        	mFilemode = "MG";
	            break;
	        case FILEMODE_MOJIMONO:
	        	mFilemode = "MOJIMONO";
	            break;
	        case FILEMODE_XMDF:
	        	mFilemode = "XMDF";
	            break;
	        case FILEMODE_TEXT:
	        	mFilemode = "TEXT";
	            break;
	        case FILEMODE_AOZORA:
	        	mFilemode = "AOZORA";
	            break;
	        case FILEMODE_HTML:
	        	mFilemode = "HTML";
	            break;
	        case FILEMODE_EPUB:
	        	mFilemode = "EPUB";
	            break;
	        case FILEMODE_IMG:
	        	mFilemode = "IMAGE";
	            break;
	        case FILEMODE_EPUB_FIXEDLAYOUT:
	        	mFilemode = "EPUB";
	            break;
	        case FILEMODE_MUSIC:
	        	mFilemode = "MUSIC";
	            break;
	        case FILEMODE_WALLPAPER:
	        	mFilemode = "WALLPAPER";
	            break;
	        case FILEMODE_VIDEO:
	        	mFilemode = "VIDEO";
	            break;
	        case FILEMODE_EPUB_EACH_ENC:
	        	mFilemode = "EPUB";
	        	break;
	        case FILEMODE_PDF:
	        	mFilemode = "PDF";
	            break;
	        case FILEMODE_EPUB_OMF:
	        	mFilemode = "EPUB";
	            break;
	        case FILEMODE_UNKNOWN:
	        	mFilemode = "UNKNOWN";
	        	break;
	        default:
	        	break;
	    	}
		return mFilemode;
	}
	// Maps the numeric content format of an online contents item to a display name.
	private String getformat(int fm){
		String mFilemode;
			switch (fm) {
	        case 0:
	        	mFilemode = "AOZORA";
	            break;
	        case 1:
	        	mFilemode = "ACCESS";
	            break;
	        case 2:
	        	mFilemode = "WALLPAPER";
	            break;
	        case 3:
	        	mFilemode = "MUSIC";
	            break;
	        case 4:
	        	mFilemode = "VIDEO";
	            break;
	        case 7:
	        	mFilemode = "XMDF";
	            break;
	        case 5:
	        	mFilemode = "EPUB";
	            break;
	        case 10:
	        	mFilemode = "PDF";
	            break;
	        case 6:
	        	mFilemode = "EPUB";
	            break;
	        case 8:
	        	mFilemode = "EPUB";
	        	break;
	        case 9:
	        	mFilemode = "EPUB";
	        	break;
	        default:
	        	mFilemode = "UNKNOWN";
	    	}
		return mFilemode;
	}
	public void generateDetailView(BookInfo info, Bitmap cover){

		mInfo = info;
		mContentsId = mInfo.getID();
        MGPurchaseContentsManager mgr = mCmgr;
        // mItem supplies every fallback below and drives the button label, so this lookup must
        // find an item for the ID.
        mItem =
                mgr.getContentsListItemByContentID(mContentsId);
        
		// Cancelling the previous timer stops an earlier book's refresher from relabelling the
		// button after the view is reused.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer(); 
		// The first run is immediate and later runs come every 1000 ms on the timer's own thread.
		// The work hops to the UI thread through the context, which is therefore cast to Activity.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				((Activity)mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
				    	Button mBtnRead = (Button)mDetailLayout.findViewById(R.id.book_detail_btnRead);
				    	
						// The label is reset to "read" on each tick and then overridden. Any
						// waiting or downloading state shows "downloading", and a book that is not
						// yet downloaded shows "download". Only a downloaded book keeps "read".
						mBtnRead.setText(R.string.shelf_btn_read);

						 if (mItem.isContentsWaitingDownload()
					                || mItem.isContentsDownloadWaiting()
					                || mItem.isContentsDownloadNotifyWaiting()
					                || mItem.isContentsDownloading()) {
					    	mBtnRead.setText(R.string.shelf_btn_downloading);
					        
					    }else{
							if(!mItem.isContentsDownloaded()){
						    	mBtnRead.setText(R.string.shelf_btn_download);
							}
					    }
					}
				});
			}
		}, 0, 1000);
		// BookInfo values take priority, and the item's values are used only when they are null.
		String title = mInfo.getTitle();
		if(title == null){
			title = mItem.getTitle(); 
		}
		mBookTitle.setText(smoothText(title));
		String author = mInfo.getAuthor();
		if(author == null){
			author = mItem.getAuthor();
		}
		mBookAuthor.setText(smoothText(author));
		String mFormat;
		BookInfo.FileMode fileMode = mInfo.getFileMode();
		// A null FileMode falls back to the item's numeric latest format code, for example 10
		// which maps to "PDF".
		if(fileMode == null){
			int intfileMode = mItem.mLatestContentFormat;
			mFormat = getformat(intfileMode);
		}else{
			mFormat = getformat(fileMode);
		}
		if( mFormat == null || mFormat == "") mFormat = "UNKNOW";
		String fileSize = mInfo.getBooksize2();
		if(fileSize == null){
			fileSize = mItem.getBookSize2();
		}
		// smoothText turns null into "", so the isEmpty check cannot throw. With no size the label
		// is "EPUB"; with the size "1.2MB" it is "EPUB / 1.2MB".
		fileSize = smoothText(fileSize);
	    if(fileSize.isEmpty()){
	    	mBookFormat.setText( mFormat + fileSize);
	    }else{
	    	mBookFormat.setText( mFormat + " / " + fileSize);
	    }
	    // Here the order is reversed: the item's description comes first, and BookInfo's
	    // explanation is used only when it is null.
	    String description = mItem.getDescription2();
		if(description == null){
			description = mInfo.getExplanation();
		}
	    mBookDescription.setText(smoothText(description));
	    mBookDescription.setPadding(2, 7, 2, 32);
	    
	    // The observer is registered only when a renderer exists. While the cover is still
	    // loading, a placeholder is shown until the observer swaps in the rendered icon. With no
	    // renderer, the thumbnail keeps whatever image it already had.
	    if(mItem.getCoverBitmapRendere() != null){
		    ((CoverRenderer) mItem.getCoverBitmapRendere()).addObserver(mCoverRendereObserver);
		    
	        if (!(mItem.isCoverLoading())) {
	            if(cover != null){
	            	mBookThumbnail.setImageBitmap(cover);
	            }else{
	            	mBookThumbnail.setImageBitmap(mItem.getIcon());
	            }
	        } else {
	        	mBookThumbnail.setImageBitmap(CoverUtils.getLoadingCoverBitmap(getContext()));
	        }
	    }
	    // The store button is hidden for items that report isTradePaper.
	    mBtnStore.setVisibility(mItem.isTradePaper() ? View.GONE :View.VISIBLE);
	    mDetailLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Html.fromHtml strips tags and decodes entities, so "A &amp; B" becomes "A & B". A null input
	 * yields "", which keeps callers free of null checks.
	 */
	private String smoothText(String orgTxt){
		String smoothTxt = "";
		if(orgTxt != null){
			smoothTxt=Html.fromHtml(orgTxt).toString(); 
		}
		return smoothTxt;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stopping the timer on detach ends the once-a-second UI posts that would otherwise keep
		// touching this view's buttons.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDetachedFromWindow();
	}
}
