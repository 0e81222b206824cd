/*
 * Plays one video inside a given rectangle of a full-screen activity and finishes with a result
 * the caller can read. onCreate places the video container from intent extras and picks a source:
 * a URI containing "://", a plain file path, or an encrypted file that an AsyncTask decrypts
 * behind a spinner dialog before playback. Each finish method runs prepareFinishVideo first, which
 * stops playback, asks for the decrypted file to be removed and clears mChangeOtherApp. Pausing or
 * a configuration change ends the activity, unless a running decryption is cancelled instead, in
 * which case onCancelled finishes it.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.talbeza.android.util.WindowUtil;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.viewer.common.ContentCheckUtil;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;

public class MGInlineVideoActivity extends CustomActivity {
	private VideoView videoview;
	private volatile String mFilePath=null; // being used with other threads
	/**
	 * Cleared by prepareFinishVideo, so onPause calls sendChangeOtherApp only when the activity is
	 * left without first going through a finish method.
	 */
	private boolean mChangeOtherApp = true;
	private View mVideoBaseLayout;
	
	// for decoding
	private MGFileManager mFileManager;
	private MGContentsManager mContentManager;
	private ContentCheckUtil.ContentCheckUtilForViewer mContentCheckUtil;
	private String mDevId;
	/**
	 * Non-null only while decryption is pending; onPostExecute and onCancelled reset it, and
	 * checkAndCancelLoading reads it.
	 */
	private AsyncTask<Void, Void, Integer> mDecodeTask = null;
	
	/**
	 * Created only when the "controllable" extra is true; while it is null, a tap inside the video
	 * closes the activity.
	 */
	private MediaController mMediaController = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.inlinevideo);

		PBApplication pbApp = (PBApplication)getApplication();
		mFileManager = pbApp.getFileManager();
		mContentManager = pbApp.getContentsManager();
		mDevId = pbApp.getDeviceId_2();
		mContentCheckUtil = new ContentCheckUtil.ContentCheckUtilForViewer(this, mFileManager, mContentManager,
				mContentManager.getContentInfo().mContentID);
		// When the content check reports that the content was deleted, the activity finishes with
		// result 3.
		mContentCheckUtil.setContentCheckUtilListener(new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
			@Override
			public void finishDeleted() {
				finishVideo(3);
			}
		});
		
		Intent intent = getIntent();

		//ステータスバーを消す
		WindowUtil.setFullScreen(getWindow(), true);

		//動画用レイアウトの調整
		int x = intent.getIntExtra( "x_pos", 0);
		int y = intent.getIntExtra( "y_pos", 0);
		// Width and height default to -2, the value of ViewGroup.LayoutParams.WRAP_CONTENT.
		int w = intent.getIntExtra( "width", -2);
		int h = intent.getIntExtra( "height", -2);
		mVideoBaseLayout = findViewById( R.id.inline_video_video_base);
        // This cast needs the container's parent to be an AbsoluteLayout; dispatchTouchEvent later
        // reads the same params for its hit test.
        AbsoluteLayout.LayoutParams l = (AbsoluteLayout.LayoutParams)mVideoBaseLayout.getLayoutParams();
        l.x = x;
        l.y = y;
        l.width = w;
        l.height = h;
        mVideoBaseLayout.setLayoutParams(l);

        videoview = (VideoView) findViewById(R.id.VideoView01);
        
        boolean mc = intent.getBooleanExtra("controllable", false);
        if(mc){
        	mMediaController = new MediaController(this);
        	mMediaController.setMediaPlayer(videoview);
        	mMediaController.setAnchorView(getWindow().getDecorView());
        }
        
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
			}
		});
        
        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finishVideo();
			}
		});
        
        mFilePath = intent.getStringExtra("fname");
        // Without a file name, the activity closes at once with RESULT_OK.
        if(mFilePath == null) {
        	finishVideo();
        } else if(mFilePath.indexOf("://") != -1) {
        	// case for URL schemes
    		videoview.setVideoURI(Uri.parse(mFilePath));
    		videoview.start();
        } else if(!MGViewerUtil.checkNeedDecryptEncFile(mFilePath, mFileManager)) {
        	// case for no need to decrypt
        	videoview.setVideoPath(mFilePath);
        	videoview.start();
        } else {
        	// case for need to decrypt
        	mFilePath = mFilePath.substring(0, mFilePath.lastIndexOf(".") + 1);
        	mDecodeTask = new AsyncTask<Void, Void, Integer>() {
            	private ProgressDialog mProgDialog;
            	
            	@Override
            	protected void onPreExecute() {
            		mProgDialog = new ProgressDialog(MGInlineVideoActivity.this);
            		mProgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            		mProgDialog.setMessage("Now loading... Please wait.");
            		mProgDialog.setCancelable(false);
                    MGDialogManager.registDialog(mProgDialog, MGInlineVideoActivity.this);
            		mProgDialog.show();
            	}
            	
            	@Override
            	protected Integer doInBackground(Void... params) {
            		// Runs off the UI thread and reads mFilePath and the managers captured earlier
            		// in onCreate.
            		return MGViewerUtil.checkAndDecryptEncFile(mFilePath, mFileManager, mContentManager, mContentCheckUtil, mDevId);
            	}
            	
            	@Override
            	protected void onPostExecute(Integer ret) {
            		mDecodeTask = null;
            		if(mProgDialog != null && mProgDialog.isShowing()) {
            			mProgDialog.dismiss();
            		}
            		if(isCancelled()) {
            			finishVideo();
            		} else if(ret == MGViewerUtil.CHECK_RESULT_OK) {
            			videoview.setVideoPath(mFilePath);
                    	videoview.start();
            		} else if(ret != MGViewerUtil.CHECK_RESULT_NG_BAD_CONTENT) {
            			finishVideo();
            		}
            	}
            	
            	@Override
            	protected void onCancelled() {
            		mDecodeTask = null;
            		if(mProgDialog != null && mProgDialog.isShowing()) {
            			mProgDialog.dismiss();
            		}
                	finishVideo();
            	}
            };
        	mDecodeTask.execute((Void)null);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Mutes music while the video is in front; each branch of onPause unmutes it again.
		ViewerUtil.setMusicMute(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mChangeOtherApp){
			ViewerUtil.sendChangeOtherApp(this);
		}
		// If decryption is still running, it is cancelled and onCancelled finishes the activity;
		// otherwise playback ends here.
		if(checkAndCancelLoading()) {
			ViewerUtil.setMusicMute(this, false);
		} else {
			// ビデオ再生を終える
			finishVideo();
			ViewerUtil.setMusicMute(this, false);
		}
    }
	
	@Override
	public void onBackPressed(){
		finishVideo();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean flg=true;
		
		// Only ACTION_UP is handled here, and it is always consumed; other actions are dispatched
		// normally, but the up event never reaches child views.
		if(ev.getAction() == MotionEvent.ACTION_UP){
			AbsoluteLayout.LayoutParams attr = (AbsoluteLayout.LayoutParams) mVideoBaseLayout.getLayoutParams();
			int evx=(int)ev.getX();
			int evy=(int)ev.getY();
			// Raw event coordinates are tested against the container's layout position, inclusive
			// on every edge: x=10 and width=100 accept 10..110.
			if(evx>=attr.x&&attr.x+attr.width>=evx&&evy>=attr.y&&attr.y+attr.height>=evy){
				if(mMediaController != null){
					if(mMediaController.isShown()){
						mMediaController.hide();
					}else{
						mMediaController.show();
					}
				}else{
					//ビデオ再生を終える
					finishVideo();
				}
			}else{
				// A tap outside finishes with result 2 and passes the touch point as the touch_x
				// and touch_y extras.
				finishVideo(evx,evy);
			}
		}else{
			flg=super.dispatchTouchEvent(ev);
		}
		return flg;
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(!checkAndCancelLoading()) {
        	finishVideo();
        }
    }

	/**
	 * 復号処理をしている場合には停止処理を行う
	 * @return 復号処理を停止した場合はtrue、それ以外はfalse
	 */
	private boolean checkAndCancelLoading() {
		boolean ret = false;
		if(mDecodeTask != null && mDecodeTask.getStatus() == AsyncTask.Status.RUNNING) {
			// cancel(false) lets doInBackground run to its end; the container is hidden meanwhile,
			// and onCancelled then closes the activity.
			mDecodeTask.cancel(false);
			mVideoBaseLayout.setVisibility(View.GONE);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * mFilePath may be the trimmed decrypt path, a plain path, a URI or null here, and it is
	 * passed on unchanged.
	 */
	private void prepareFinishVideo() {
		if(videoview.isPlaying()) {
			videoview.stopPlayback();
		}
		MGViewerUtil.requetRemoveDecryptedFile(mFilePath, mFileManager);
		mChangeOtherApp = false;
	}
	
	/**
	 * ビデオを終わらせる
	 */
	private void finishVideo(int result) {
		prepareFinishVideo();
		setResult(result);
		finish();
	}
	
	/**
	 * ビデオを終わらせる
	 */
	private void finishVideo() {
		finishVideo(RESULT_OK);
	}
	
	/**
	 * タッチ座標を指定してビデオを終わらせる（ビデオ外にタッチが行われた際に使用）
	 */
	private void finishVideo(int x, int y) {
		prepareFinishVideo();
		Intent intent = new Intent();
		intent.putExtra("touch_x", x);
		intent.putExtra("touch_y", y);
		// Result 2 sets an outside tap apart from RESULT_OK and from the 3 sent on deletion.
		setResult(2, intent);
		finish();
	}
}
