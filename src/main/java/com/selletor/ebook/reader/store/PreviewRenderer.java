/*
 * Fetches store preview images for one content item into temporary storage and hands each
 * ImageView to a listener. requestGetPreviewFromServer either downloads a single image or, for a
 * preview URL ending in "json", downloads a comma separated name list, loads the names already
 * cached under tmp and queues the rest. Downloads run on one background queue thread; each
 * finished file is matched back through mDownloadingPreview, which groups files by content ID, and
 * when the last one is delivered the all-loaded listener gets code 0. The pending list is guarded
 * by mDlLock, each listener field by its own lock, and the loader thread's lifetime by this
 * object's monitor.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.talbeza.android.util.BitmapUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PreviewRenderer implements ContentsDetailView.PreviewImageRenderer {
    
    /**
     * Receives a preview's file name and the ImageView created for it; cached previews arrive with
     * their bitmap already set by loadTmpImage, and the call runs on whichever thread finished the
     * load.
     */
    interface PreviewLoadedListener {
        public void onPreviewLoaded(String fileName, final ImageView image );
    }
    /**
     * Reports the end of a request: 0 after the last queued image is delivered, -4 for a rejected
     * request, a failed list download or a list that needed no downloads, and -7 after a reset.
     */
    public interface PreviewAllLoadedListener {
        public void onPreviewAllLoaded( int code, MGOnlineContentsListItem item );
    }
    
    private final Context mContext;

    private final MGFileManager mFileManager;

    // Downloading Contents Information
    private ArrayList<RequestPrev> mDownloadingPreview = null;
    
    // Preview Image loaded
    private PreviewLoadedListener mPreviewLoadedListener = null;
    private PreviewAllLoadedListener mPreviewAllLoadedListener = null;
    /**
     * Item of the most recent accepted request; it is read by the reset and by updatePreviewImage
     * on other threads, hence volatile.
     */
    private volatile MGOnlineContentsListItem mContentsItem = null;

    /**
     * Guards mDownloadingPreview and the loader thread's request list; the download callback holds
     * it while updatePreviewImage calls the image listener.
     */
    private final Object mDlLock = new Object();
    private final Object mLoadedListenerLock = new Object();
    private final Object mAllLoadedListenerLock = new Object();

    // Preview Image Loader
	private PreviewImageLoader mPreview_loader = null;
    
    /**
     * Only the context, used to create ImageViews, and the file manager, passed to every download,
     * are kept.
     */
    public PreviewRenderer(final Context context, final MGFileManager fmgr,
    		final MGTaskManager tmgr, final MGPurchaseContentsManager cmgr){
        mContext = context;
        mFileManager = fmgr;
    }
    
    /**
     * The listener is swapped under its own lock, so a notification already in progress finishes
     * with the old listener.
     */
    public void setPreviewAllLoadedListener( final PreviewAllLoadedListener l ){
        synchronized ( mAllLoadedListenerLock ) {
            this.mPreviewAllLoadedListener = l;
        }
    }
    
    void setPreviewLoadedListener( final PreviewLoadedListener listener ){
        synchronized ( mLoadedListenerLock ) {
            this.mPreviewLoadedListener = listener;
        }
    }
    
    /**
     * Drops every pending delivery group, clears the current item's loading flag so it can be
     * requested again, and reports -7 with that item. Requests already queued in the loader thread
     * are not removed here.
     */
    @Override
    public void resetPreviewDownloading(  ) {
        synchronized ( mDlLock ) {
            if ( null != mDownloadingPreview ) {
                mDownloadingPreview.clear(  );
            }
        }
        // Read once into a local so the null check and the call use the same item even if another
        // request replaces the field.
        final MGOnlineContentsListItem current = mContentsItem;
        if ( null != current ) {
            current.setPreviewLoading( false );
        }
        synchronized ( mAllLoadedListenerLock ) {
            if ( null != mPreviewAllLoadedListener ) {
                mPreviewAllLoadedListener.onPreviewAllLoaded( -7, mContentsItem );
            }
        }
    }
    /**
     * Rejected requests report -4 and change no state: a null item, an item with no preview URL,
     * or one whose earlier request is still loading.
     */
    @Override
    public void requestGetPreviewFromServer ( final MGOnlineContentsListItem item ){
        Log.d( "PUBLIS", "PreviewRenderer#requestGetPreviewFromServer() "
        		+ "call from=" + Thread.currentThread(  ).getName(  ) );

        if ( item == null ) {
            synchronized ( mAllLoadedListenerLock ) {
                if ( null != mPreviewAllLoadedListener ) {
                    mPreviewAllLoadedListener.onPreviewAllLoaded( -4, item );
                }
            }
            return;
        }
        
        final String previewFile = item.getPreview(  );
        if (previewFile == null || item.isPreviewLoading()) {
            synchronized ( mAllLoadedListenerLock ) {
                if ( null != mPreviewAllLoadedListener ) {
                    mPreviewAllLoadedListener.onPreviewAllLoaded( -4, item );
                }
            }
            return;
        }
        
		mContentsItem = item;
        // Set before any download starts; cleared only by a failure, the final completion or a
        // reset, which blocks repeat requests for the same item.
        item.setPreviewLoading( true );
        // The local name is the content ID plus "_preview", e.g. ID "A1" gives "A1_preview"; on
        // the list path it names the tmp file holding the list, otherwise the single image file.
        final StringBuilder fname = new StringBuilder( item.mContentID ).append( "_preview" );
        // The URL suffix decides the path: a URL ending in "json" goes to the list path, anything
        // else is fetched as one image for a new ImageView.
        if (previewFile != null && previewFile.endsWith( "json" )) {
            getPreviewJsonFromServer( item, previewFile, fname.toString() );
        } else {
            final ImageView img = new ImageView( mContext );
            getPreviewImageFromServer( item.mContentID, previewFile, fname.toString(),img );
        }
        
    }
    
    /**
     * A list file already saved under tmp skips the network; otherwise a DownloadPreviewTask
     * fetches it, and its callback, on that worker thread, either continues into loadImages or
     * clears the loading flag and reports -4.
     */
    private void getPreviewJsonFromServer(final MGOnlineContentsListItem item,
    		final String in_url, final String file_name) {
        Log.d( "PUBLIS", "PreviewRenderer#getPreviewJsonFromServer() "
        		+ "call from=" + Thread.currentThread(  ).getName(  ) );
        
        final String json_fname = "tmp" + File.separatorChar  + file_name;
        if ( MGFileManager.existFile( json_fname ) ) {
            loadImages( item, in_url, file_name );
        } else {
            doDownloadPreviewTask( in_url, file_name, new DownloadPreviewListener(  ) {

                @Override
                public void OnDownloadPreview( final int response ) {
                    if ( MGConnectionManager.MGV_HTTP_RESPONSECODE_OK == response ) {
                        loadImages( item, in_url, file_name );
                    } else {
                        item.setPreviewLoading( false );
                        synchronized ( mAllLoadedListenerLock ) {
                            if ( null != mPreviewAllLoadedListener ) {
                                mPreviewAllLoadedListener.onPreviewAllLoaded( -4, mContentsItem );
                            }
                        }
                    }
                }
            } );
        }
    }
    
    private void loadImages(final MGOnlineContentsListItem item,
    		final String in_url, final String json_file) {
        
        Log.d( "PUBLIS", "PreviewRenderer#loadImages() call from=" + Thread.currentThread(  ).getName(  ) );
        
        boolean receivingImg = false;
        // Names cached on the item are reused; the saved list is parsed only when none are cached,
        // and the result is stored back so later requests skip the parse.
        String[] preview_list = item.getPreviewFiles(  );
        if ( preview_list == null ) {
            preview_list = createPreviewFileList( json_file );
            item.setPreviewFiles( preview_list );
        }
        if ( preview_list != null ) {
            final int length = preview_list.length;
            for ( int i = 0; i < length; i++ ) {
                final String preview = preview_list[ i ];
                final ImageView prevImg = new ImageView( mContext );
                // The extension is stripped for the tmp file name, e.g. entry "p1.jpg" is looked
                // up as tmp/p1.
                final String localFile = removeExtension( preview );
                if (loadTmpImage( localFile, prevImg )) {
                	synchronized (mLoadedListenerLock) {
                		if (mPreviewLoadedListener != null) {
                        	mPreviewLoadedListener.onPreviewLoaded( localFile, prevImg );
                		} else {
                        	ImageViewUtil.removeImageViewImage( prevImg );
                		}
					} 	
				} else {
                    // The image URL is the list URL with its "<json_file>.json" text replaced by
                    // the entry, e.g. json_file "A1_preview" turns ".../A1_preview.json" into
                    // ".../p1.jpg"; a URL without that text is used unchanged.
                    final String new_url = in_url.replace( json_file + ".json", preview );
                    final String mContentID = item.mContentID;
                    getPreviewImageFromServer( mContentID, new_url, localFile, prevImg );
                    receivingImg = true;
                }
            }
        }
        // When every entry was cached or the list was empty, no download will finish the request,
        // so the flag is cleared and -4 is reported here instead of 0.
        if ( !receivingImg ) {
            item.setPreviewLoading( false );
            synchronized ( mAllLoadedListenerLock ) {
                if ( null != mPreviewAllLoadedListener ) {
                    mPreviewAllLoadedListener.onPreviewAllLoaded( -4, item );
                }
            }
        }
    }
    
    /**
     * Splits the saved list on commas and strips brackets and quotes, so ["p1.jpg","p2.jpg"]
     * yields p1.jpg and p2.jpg; spaces are kept, empty names dropped, and null returned when the
     * file cannot be read or yields no names.
     */
    private String[] createPreviewFileList(final String prev_json) {
        String ss[]  = null;
        final StringBuilder fname = new StringBuilder( "tmp" ).append( File.separatorChar ).append( prev_json );
        byte[] buf = null;
        try {
            buf = MGFileManager.loadStorage( fname.toString(  ) );
        } catch ( final IOException e ) {
        }
        if ( buf != null ) {
            final String[] orgStr = new String( buf ).split( "," );
            ArrayList < String > outStr = new ArrayList < String >(  );
            for ( int i = 0; i < orgStr.length; i++ ) {
                final String name = delUnnecessaryChar( orgStr[ i ] );
                if (name.length() == 0 ) {
                    continue;
                }
                outStr.add( name );
            }
            if ( !outStr.isEmpty(  ) ) {
                ss = outStr.toArray( new String[ 0 ] );
            }
        }
        return ss;
    }

    private String delUnnecessaryChar(final String in_str) {
        StringBuilder buff = new StringBuilder( in_str );
        for ( int i = 0; i < buff.length(  ); i++ ) {
            final char ch = buff.charAt( i );
            if ( ch == '[' || ch == ']' || ch == '"' ) {
                buff.deleteCharAt( i );
                // Stepping back after a deletion makes the character that slid into index i get
                // checked too, so a run like [" loses both characters.
                i--;
            }
        }
        
        return buff.toString(  );
    }
    
    /**
     * Records the expected file in its content ID group in mDownloadingPreview, creating the list
     * or the group as needed, before queueing the download, so the completion callback can find an
     * entry to mark.
     */
    private void getPreviewImageFromServer(final String contentsID, final String url,
    		final String prev_file, final ImageView img) {
        
        final PrevImg preview = new PrevImg( prev_file, img, false );
        synchronized ( mDlLock ) {
            if ( null != mDownloadingPreview ) {
                boolean new_f = true;
                for ( RequestPrev prev : mDownloadingPreview ) {
                    if ( prev.mContentsId.equals( contentsID ) ) {
                        prev.mPrevImg.add( preview );
                        new_f = false;
                        break;
                    }
                }
                if ( new_f ) {
                    RequestPrev info = new RequestPrev( contentsID, new ArrayList <PrevImg>(  ) );
                    info.mPrevImg.add( preview );
                    mDownloadingPreview.add( info );
                }
            } else {
                mDownloadingPreview = new ArrayList < RequestPrev >(  );
                RequestPrev info = new RequestPrev( contentsID, new ArrayList <PrevImg>(  ) );
                info.mPrevImg.add( preview );
                mDownloadingPreview.add( info );
            }
        }
        requestGetPreviewImage( contentsID, url, prev_file, img, new GetPreviewImageListener(  ){

            @Override
            public void OnGetPreviewImage( final String contentsID, final String fileName, final String response ) {
                // A response other than "000" is only logged; the entry is still marked downloaded
                // and delivered like a success.
                if ( !"000".equals( response ) ) {
                    Log.v( "PUBLIS", "#### PreviewRendere::result of requestGetPreviewImage failed! cid=" + contentsID + ", code=" + response  );
                }
                // Runs on the loader thread; marks only the first entry with this content ID and
                // file name, then calls updatePreviewImage while still holding mDlLock.
                synchronized ( mDlLock ) {
                    outer:
                    for ( RequestPrev info : mDownloadingPreview ) {
                        if ( info.mContentsId.equals( contentsID ) ) {
                            for ( PrevImg prev : info.mPrevImg ) {
                                if ( prev.mFileName.equals( fileName ) ) {
                                    prev.mDownloaded = true;
                                    updatePreviewImage(  );
                                    break outer;
                                }
                            }
                        }
                    }
                }
            }
        } );
    }

    /**
     * Must run with mDlLock held. Each entry marked downloaded, in any group, goes to the image
     * listener, or has its image removed when none is set, and is then deleted; the j-- and i--
     * keep the index on the element that slid into the freed slot. Deleting the last entry of the
     * last group sets the list to null, clears the item's loading flag and reports 0, so with two
     * images of one item the second completion fires the report.
     */
    private void updatePreviewImage(  ) {
        if ( null != mDownloadingPreview ) {
            for ( int i = 0; i < mDownloadingPreview.size(  ); i++ ) {
                RequestPrev info = mDownloadingPreview.get( i );
                for ( int j = 0; j < info.mPrevImg.size(  ); j++ ) {
                    PrevImg prev = info.mPrevImg.get( j );
                    if ( prev.mDownloaded ) {
                    	synchronized (mLoadedListenerLock) {
                    		if ( null != mPreviewLoadedListener ) {
	                            mPreviewLoadedListener.onPreviewLoaded( prev.mFileName, prev.mImgView );
                            } else {
	                            ImageViewUtil.removeImageViewImage( prev.mImgView );
                    		}
    					}

                        info.mPrevImg.remove( j );
                        if ( info.mPrevImg.size(  ) == 0 ) {
                            mDownloadingPreview.remove( i );
                            if ( mDownloadingPreview.size(  ) == 0 ) {
                                mDownloadingPreview = null;
                                mContentsItem.setPreviewLoading( false );
                                synchronized ( mAllLoadedListenerLock ) {
                                    if ( null != mPreviewAllLoadedListener ) {
                                        mPreviewAllLoadedListener.onPreviewAllLoaded( 0, mContentsItem );
                                    }
                                }
                                return;
                            } else i--;
                        } else j--;
                    }
                }
            }
        }
    }
    
    /**
     * Decodes tmp/<fname> into the given view and returns true only on success; a file that exists
     * but fails to decode is deleted so a later request downloads it again.
     */
    @Override
    public boolean loadTmpImage (final String fname, final ImageView image) {
        boolean isLoaded = false;
        final String img_fname = "tmp" + File.separatorChar + fname;
        if ( MGFileManager.existFile( img_fname ) ) {
            final Bitmap bmp = BitmapUtils.loadBitmap( MGFileManager.createFileToPath( img_fname, false ), -1 );
        	if ( bmp != null ) {
                image.setImageBitmap( bmp );
                isLoaded = true;
            }
            if ( !isLoaded ) {
                MGFileManager.removeFile( img_fname );
            }
        }
        return isLoaded;
    }
    
    private void doDownloadPreviewTask(final String url,
    		final String file_name, final DownloadPreviewListener listener) {
        final DownloadPreviewTask task = new DownloadPreviewTask( listener, url, file_name );
        task.start(  );
    }
    
    /**
     * One-shot minimum-priority thread per list download; a null response maps to
     * MGV_HTTP_RESPONSECODE_HTTPFAILED, otherwise the HTTP code goes through
     * getResponseStateByCode, and the callback runs on this thread.
     */
    private class DownloadPreviewTask extends Thread {

        private final DownloadPreviewListener callback;
        private final String mUri;
        private final String mFileName;

        public DownloadPreviewTask(final DownloadPreviewListener listener,
        		final String uri, final String fileName) {
            callback = listener;
            mUri = uri;
            mFileName = fileName;
            setPriority( Thread.MIN_PRIORITY );
        }
        @Override
        public void run() {
            int ret;
            final MGConnectionManager.MGResponse result = MGConnectionManager.connectDownloadPreview( mUri, mFileName,
                                                                    true, mFileManager );
            if ( result == null ) ret = MGConnectionManager.MGV_HTTP_RESPONSECODE_HTTPFAILED;
            else ret = MGConnectionManager.getResponseStateByCode( result.code );
            
            if ( callback != null ) callback.OnDownloadPreview( ret );
        }
    }
    
    interface DownloadPreviewListener {
        void OnDownloadPreview( int response );
    }
    
    interface GetPreviewImageListener {
        void OnGetPreviewImage( final String contentsID, final String fileName, final String response );
    }
    
    /**
     * One content ID with the images still awaited for it; updatePreviewImage removes it once its
     * list is empty.
     */
    private static class RequestPrev {
        final String mContentsId;
        final ArrayList<PrevImg> mPrevImg;
        RequestPrev( final String in_contents_id, final ArrayList <PrevImg> in_prev ) {
            mContentsId = in_contents_id;
            mPrevImg = in_prev;
        }
    }
    
    /**
     * mDownloaded is set by the download callback and read by updatePreviewImage, both under
     * mDlLock.
     */
    private static class PrevImg {
        final String mFileName;
        final ImageView mImgView;
        boolean mDownloaded;
        PrevImg( final String in_fname, final ImageView in_img, final boolean flg ) {
            mFileName = in_fname;
            mImgView = in_img;
            mDownloaded = flg;
        }
    }
    
	/**
	 * Synchronized on this renderer, like the loader's check-and-exit block, so a request either
	 * joins the queue before the thread decides to stop or finds mPreview_loader null and starts a
	 * new thread; otherwise a request could sit in a queue no thread reads.
	 */
	private synchronized void requestGetPreviewImage (final String contents_id, final String url,
			final String file, final ImageView imgView,
			final GetPreviewImageListener listener) {
		boolean isNewLoader = false;
		if(mPreview_loader == null){
			mPreview_loader = new PreviewImageLoader();
			mPreview_loader.setPriority(Thread.MIN_PRIORITY);
			isNewLoader = true;
		}
		mPreview_loader.add(contents_id, url, file, imgView, listener);
		if (isNewLoader) {
			mPreview_loader.start();
		}
	}

	/**
	 * Downloads queued images one at a time in insertion order. The head request stays in the list
	 * while it downloads, so add() still sees it as a duplicate, and is removed only after its
	 * callback has run.
	 */
	private class PreviewImageLoader extends Thread {

		private final ArrayList<RequestParam> list = new ArrayList<RequestParam>();

		/**
		 * A file name that is already queued or downloading for the same content ID is ignored,
		 * and so is the callback passed with it.
		 */
		private void add(final String contents_id, final String url,
				final String file_name, final ImageView img,
				final GetPreviewImageListener callback) {
			synchronized (PreviewRenderer.this.mDlLock) {
				for (int i = 0; i < list.size(); i++) {
					final RequestParam param = list.get(i);
					if (file_name.equals(param.file_name) && contents_id.equals(param.contents_id))
						return;
				}
				final RequestParam param = new RequestParam(contents_id, url,
						file_name, img, callback);
				list.add(param);
			}
		}

		/**
		 * Returns the head without removing it, or null when the list is empty.
		 */
		private RequestParam getRequestParam() {
			synchronized (PreviewRenderer.this.mDlLock) {
				final RequestParam param;
				if (list.size() < 1)
					param = null;
				else
					param = list.get(0);
				return param;
			}
		}

		private void removeRequestParam() {
			synchronized (PreviewRenderer.this.mDlLock) {
				if (list.size() < 1)
					return;
				list.remove(0);
			}
		}

		@Override
		public void run() {
			// The thread starts only after its first add, so the list is not empty on entry; each
			// pass downloads the head, passes result.code or null to its callback, removes the
			// head, and stops once the list is empty.
			while (true) {
				final RequestParam param = this.getRequestParam();
				final MGConnectionManager.MGResponse result = MGConnectionManager.connectDownloadPreview(
						param.url, param.file_name, true, mFileManager);
				if (param.mPreviewCallback != null) {
					if (result != null) {
						param.mPreviewCallback.OnGetPreviewImage(param.contents_id,
								param.file_name, result.code);
					} else {
						param.mPreviewCallback.OnGetPreviewImage(param.contents_id,
								param.file_name, null);
					}
				}
				this.removeRequestParam();
				// Holding the renderer's monitor pairs with requestGetPreviewImage;
				// previewImageLoaderFinalize re-enters the same monitor.
				synchronized (PreviewRenderer.this) {
					if (list.size() == 0) {
						PreviewRenderer.this.previewImageLoaderFinalize();
						break;
					}
				}
			}
		}

		private class RequestParam {

			final String contents_id;
			final String url;
			final String file_name;
			final ImageView imageView;
			final GetPreviewImageListener mPreviewCallback;

			RequestParam(String in_contents_id, String in_url, String in_file_name,
					ImageView in_image, GetPreviewImageListener callback) {
				contents_id = in_contents_id;
				url = in_url;
				file_name = in_file_name;
				imageView = in_image;
				mPreviewCallback = callback;
			}

		}

	}
	
	/**
	 * Cuts at the last dot, so "a.b.jpg" gives "a.b" and ".jpg" gives an empty string; a name
	 * without a dot is returned as is.
	 */
	private String removeExtension ( final String file ) {
        final StringBuilder str = new StringBuilder( file );
        String out = null;
        for ( int i = str.length( ) - 1; i >= 0; i-- ) {
            if ( str.charAt( i ) == '.' ) {
                out = str.substring( 0, i );
                break;
            }
        }
        if ( out == null ) return file;
        else return out;
    }

	/**
	 * Clearing the field lets the next requestGetPreviewImage start a new loader thread.
	 */
	synchronized private void previewImageLoaderFinalize() {
		this.mPreview_loader = null;
	}
	
}
