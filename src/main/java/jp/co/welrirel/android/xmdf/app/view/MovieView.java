/*
 * Plays one video file on this SurfaceView through a MediaPlayer, with each step driven by
 * callbacks. setPlayFile resets the state and stores the path, but the file is only loaded when
 * surfaceCreated calls startMovie. The prepared callback then records the video size, seeks to the
 * kept position, resizes the holder and calls tryStart. tryStart starts playback only once every
 * condition holds: prepared, START requested, not already playing, and surface size equal to video
 * size. Because of this, start() may only record the request, and the later size and surface
 * callbacks retry it. The playback position survives state saving through the nested StateData
 * parcel.
 */
package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import jp.co.welrirel.android.xmdf.app.MediaManager;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;

/**
 * 動画を表示するViewです.<br>
 * SurfaceViewを継承しています.<br>
 */
public class MovieView extends SurfaceView
{
	/** 動画の再生を要求する状態 */
	public static byte STATE_START = 0;
	/** 動画の一時停止を要求する状態 */
	public static byte STATE_PAUSE = 1;
	/** 動画の停止を要求する状態 */
	public static byte STATE_STOP = 2;


	// 動画準備待ち時間(ms)
    private static int WAIT_TIME_PREPARED_TO_START = 2000;

	//メディア再生ライブラリクラス
	private MediaPlayer mPlayer = new MediaPlayer();
	//ハンドラ
    private Handler mHandler = new Handler();

	// ステータス保存キー値
    private static final String 		SAVE_SATTE_KEY 	= "MovieViewSaveKey";

	/**
	 * Last state asked for by the caller; it starts as PAUSE, so nothing plays until start() is
	 * called, and tryStart checks it on every retry.
	 */
	private byte mRequestState = STATE_PAUSE; //要求事項
    // 動画のパス
    private String mFilePath = null;
    // 動画の再生位置
    private int mVideoPosition = 0; //開始位置
    // 動画の横幅
    private int mVideoWidth;
    // 動画の縦幅
    private int mVideoHeight;
    // サーフェス幅
    private int mSurfaceWidth;
    // サーフェス高さ
    private int mSurfaceHeight;
    // ターゲット幅
    private int mTargetWidth;
    // ターゲット高さ
    private int mTargetHeight;
    // ディスプレイ幅
    private int mDisplayWidth;
    // ディスプレイ高さ
    private int mDisplayHeight;
    // ウィンドウ幅
    private int mWindowWidth;
    // ウィンドウ高さ
    private int mWindowHeight;

    //アスペクト指定フラグ
    private boolean mIsSaveAspect = false;
    //フルスクリーン指定フラグ
    private boolean mIsFullScreen = false;
    // 準備完了フラグ
    private boolean mIsPrepared = false;
    // サーフェス作成フラグ
    private boolean mIsSurfaceCreated = false;
    // エクセプションリスナー
    private XmdfUIBase.OnXmdfExceptionListener mOnXmdfExceptionListener = null;
    // 状態通知リスナー
    private OnStateNotificationListener mOnStateNotificationListener = null;

    /**
	 *
	 * Notificationリスナー<br>
	 * <br>
	 *
	 */
	public interface OnStateNotificationListener
	{
		/**
		 * 動画再生開始に呼び出されます<br>
		 */
	    void onStart();

	    /**
		 *  動画再生終了に呼び出されます<br>
		 */
	    void onStop();

	    /**
	     *  動画再生停止(pause)に呼び出されます<br>
	     */
	    void onPause();

		/**
	     *  動画再生終了時に呼び出されます<br>
	     */
	    void onCompletion();

	    /**
	     *  動画再生準備中に例外に呼び出されます<br>
	     *  @param exception例外クラス
	     */
	    void onPreparationError(Exception exception);

	    /**
	     *  タイムアウトを指示します
	     */
	    void onTimeOutError();
	}

	/**
     * コンストラクタです.<br>
     * @param context Context
     */
	public MovieView(Context context)
	{
		// initialize() registers the player and surface callbacks here, before any surface exists,
		// so surfaceCreated cannot be missed.
		super(context);

		// 初期化
		initialize();
	}

	/**
	 *  ステータス保存します.
	 *  @param outState ステータス保存クラス
	 */
	public void saveState(Bundle outState)
	{
		// Pausing first updates mVideoPosition from the player while it is playing; if it is not
		// playing, the previously kept position, for example the one taken in surfaceDestroyed, is
		// saved instead.
		pause(); 								// 一時停止
		StateData.saveStatus(outState, mVideoPosition); //位置の保持

	}

	/**
	 * ステータスを復元します.
	 *	@param savedInstanceState 保存されたステータス
	 */
	public void restoreState(Bundle savedInstanceState)
	{
		// A null bundle or a missing entry leaves the current position unchanged.
		if (savedInstanceState != null)
		{
			StateData _data = savedInstanceState.getParcelable(SAVE_SATTE_KEY);

			if (_data != null)
			{
				mVideoPosition = _data.mPosition;

				// If the player is not prepared yet, the restored position is applied later by the
				// seekTo in onPrepared.
				if (mIsPrepared)
				{
					// 再生位置設定(動画準備完了の場合)
					setPlayPosition(mVideoPosition);
				}
			}
		}
	}

	/**
	 * 再生ファイルを設定します.
	 * @param filePath ファイルパス
	 */
	public void setPlayFile(String filePath)
	{

		// stop() resets the player, and nothing here loads the new file; it is prepared only when
		// the next surfaceCreated runs startMovie.
		stop(); 						// 停止
		mIsPrepared = false;			// 準備完了フラグ未設定
		// Drops a pending timeout check from an earlier file, so that check cannot report a
		// timeout against the new one.
		mHandler.removeCallbacks(mPlayCheckRunnable); // タイムアウト処理キャンセル
		mFilePath = filePath; 					// 動画のパス
		mVideoPosition = 0; 					// 動画の再生位置
		// Zeroed sizes keep tryStart from passing and make updateTargetSize produce a zero target
		// until the new video reports its size; the surface size is left as it is.
		mVideoWidth = 0; 						// 動画の横幅
		mVideoHeight = 0; 						// 動画の縦幅
		mTargetWidth  = 0; 						// ターゲット幅
		mTargetHeight = 0; 						// ターゲット高さ
	}

	/**
	 * 現在のボリュームを設定します.
	 */
	public void reloadVolume()
	{
		// ボリューム切り替え
		MediaManager.reloadVolume(getContext(),mPlayer);
	}

	/**
	 * 動画再生を開始します.
	 */
	public void start()
	{
		// The request is recorded before trying, so if tryStart declines now, the prepared,
		// size-changed or surface-changed callbacks will start playback later.
		mRequestState = STATE_START;

		// 再生開始
		tryStart();

	}

	/**
	 * 動画再生を終了します.
	 */
	public void stopPlayer()
	{
		mRequestState = STATE_STOP;

		// 停止
		stop();
	}

	/**
	 * 動画再生を一時停止します.
	 */
	public void pausePlayer()
	{
		mRequestState = STATE_PAUSE;
		// 一時停止
		pause();
	}

	/**
	 * ファイルパスを取得します.
	 * @return パス
	 */
	public String getFilePath()
	{
		return mFilePath;
	}

	/**
	 * 動画再生中か調べます
	 * @return 再生中ならtrue
	 */
	public boolean isPlaying()
	{
		return mPlayer.isPlaying();
	}

	public byte getRequestState()
	{
		return mRequestState;
	}

	/**
	 * 位置を設定します.
	 * @param posision 位置
	 */
	public void setPlayPosition(int posision)
	{
		// MediaPlayer positions are in milliseconds; this works only in a state where seeking is
		// allowed, which is why restoreState checks mIsPrepared first.
		mPlayer.seekTo(posision);
	}

	/**
	 * ファイルを削除します
	 */
	public void releaseFile()
	{
		// 動画を停止
		stop();

		// ファイル削除
		MediaManager.deleteFile(mFilePath);

		// ファイルパスnull
		mFilePath = null;
	}

	/**
	 * 動画アスペクト比維持有効を設定します.
	 * @param isSaveAspect 動画アスペクト比維持有効フラグ
	 */
	public void setIsSaveAspect(boolean isSaveAspect)
	{
	    // 動画アスペクト比維持有効フラグ設定
		mIsSaveAspect = isSaveAspect;
	}

	/**
	 * フルスクリーン再生を設定します.
	 * @param isFitScreen フルスクリーン再生
	 */
	public void setIsFullScreen(boolean isFitScreen)
	{
	    // フルスクリーン再生
		mIsFullScreen = isFitScreen;
	}

	/**
     * 画面サイズを設定します.<br>
     * @param width 画面幅
     * @param height 画面高さ
     */

	public void setDisplaySize(int width, int height)
	{
	    // 画面サイズ設定
		mDisplayWidth = width;
		// A non-zero display size takes precedence over the measured window size in
		// updateTargetSize; a zero in either dimension makes it fall back to the window size.
		mDisplayHeight = height;
	}

	/**
     * ステータスリスナーを設定します.<br>
     * @param listener ステータスリスナー
     */
	public void setOnVideoStateChangeListener(OnStateNotificationListener listener) {
		mOnStateNotificationListener = listener;
	}

	/**
     * 例外リスナーを設定します.<br>
     * @param listener 例外リスナー
     */
	public void setOnXmdfExceptionListener(XmdfUIBase.OnXmdfExceptionListener listener) {
		mOnXmdfExceptionListener = listener;
	}

	/**
	 * 停止します.<br>
	 */
	private void stop()
	{
		// 再生中か(リセット前に取得)
		boolean _isPlaying = mPlayer.isPlaying();

		// リセット
		mPlayer.reset();

		// isPlaying is read before reset() because reset returns the player to its idle state,
		// after which it would report false and onStop would never fire.
		if (_isPlaying && mOnStateNotificationListener != null)
		{
		    // 停止通知
			mOnStateNotificationListener.onStop();
		}

		// 準備完了フラグ未設定
		mIsPrepared = false;

		// Runnable 停止
		mHandler.removeCallbacks(mPlayCheckRunnable);
	}

	/**
	 * 一時停止します.<br>
	 */
	private void pause()
	{
	    // 再生中の場合
		if (mPlayer.isPlaying())
		{
			// 一時停止
			mPlayer.pause();

			// 動画の再生位置を取得
			mVideoPosition = mPlayer.getCurrentPosition();

			if (mOnStateNotificationListener != null)
			{
			    // 一時停止通知
				mOnStateNotificationListener.onPause();
			}
		}
	}

	/**
	 * 動画再生を開始します.
	 */
	private void startMovie()
	{

		// Without both a file path and a live surface nothing happens; surfaceCreated calls this
		// again once the surface exists.
		if (mFilePath != null && mIsSurfaceCreated)
		{
			// 停止
			stop();

			try
			{
				mPlayer.reset();


				// 準備未完了フラグ設定
				mIsPrepared = false;

				mPlayer.setDataSource(mFilePath);

				mPlayer.setDisplay(getHolder());

				// prepare() blocks until the file is ready; after it, the prepared callback reads
				// the video size and may start playback.
				mPlayer.prepare();

			} catch (IllegalArgumentException e)
			{
				// Every preparation failure goes to the state listener when one is set, and to the
				// exception listener otherwise; the player stays unprepared.
				if (mOnStateNotificationListener != null)
				{
					mOnStateNotificationListener.onPreparationError(e);
				} else
				{
					XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
				}
			} catch (IllegalStateException e)
			{
				if (mOnStateNotificationListener != null)
				{
					mOnStateNotificationListener.onPreparationError(e);
				} else
				{
					XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
				}
			} catch (IOException e)
			{
				if (mOnStateNotificationListener != null)
				{
					mOnStateNotificationListener.onPreparationError(e);
				} else
				{
					XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
				}
			}
		}
	}

	/**
	 * 初期化します.<br>
	 */
	private void initialize()
	{
		mPlayer.setOnPreparedListener(prepareListener);
		mPlayer.setOnCompletionListener(completionListener);

		// 音量設定（音楽用ストリームを使用）
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		mPlayer.setOnVideoSizeChangedListener(videoSizeChangeListener);
		getHolder().addCallback(callBack);
		// Older Android versions need the push-buffer surface type for MediaPlayer video output;
		// newer ones set it automatically.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	/**
	 * 開始します.<br>
	 * @return 可能不可
	 */
	private boolean tryStart()
	{
		// The size check waits for the surface to take the fixed video size; for example, with a
		// 640x360 video on a surface still reported as 1080x1920 this returns false, and
		// surfaceChanged retries once the surface becomes 640x360.
		boolean _rtn = false;

		// 開始処理
		if (mIsPrepared
				&& !mPlayer.isPlaying()
				&& mRequestState == STATE_START
				&& mSurfaceWidth == mVideoWidth
				&& mSurfaceHeight == mVideoHeight) {
			// ボリュームをチェック
			reloadVolume();
			// 開始
			mPlayer.start();

			_rtn = true;

			if (mOnStateNotificationListener != null)
			{
				mOnStateNotificationListener.onStart();
			}
		}

		return _rtn;
	}

    /**
     * ターゲットサイズを更新します.<br>
     */
	private void updateTargetSize()
	{

		// 対象幅初期化
		mTargetWidth = 0;

		// 対象高さ初期化
		mTargetHeight = 0;

		// Only called after both video dimensions are known to be non-zero, so the target is
		// computed from real sizes; otherwise it stays 0x0 and onMeasure reports 1x1.
		if (mVideoWidth != 0 || mVideoHeight != 0)
		{
			// 画面の幅を取得
	        int _displayWidth = mDisplayWidth;

			// 画面の高さを取得
	        int _displayHeight = mDisplayHeight;

	        // Window size is what onMeasure captured on its first pass, used when no display size
	        // was given.
	        if (_displayWidth == 0 || _displayHeight == 0)
	        {
	        	// ウィンドウ幅
	        	_displayWidth = mWindowWidth;

	        	// ウィンドウ高さ
	        	_displayHeight = mWindowHeight;
	        }

	        if (_displayWidth > 0 && _displayHeight > 0)
	        {
	            //強制フル表示のときはディスプレイサイズを設定
		        if (mIsFullScreen)
		        {
		        	// ターゲット幅にディスプレイ幅を設定
		            mTargetWidth  = _displayWidth;

		            // Full screen fills the whole display area; the aspect step below may then
		            // shrink one dimension.
		            mTargetHeight = _displayHeight;

		        } else
	            {
		            //縮小表示のときは、画像の本来のサイズか
		        	//ディスプレイの小さい方に合わせる
	            	// ターゲット幅にビデオ幅を設定
	            	mTargetWidth  = mVideoWidth;

		            // Each dimension is clamped on its own; for example, a 1920x1080 video on an
		            // 800x480 display gives 800x480 here, which distorts the picture unless aspect
		            // saving is on.
		            mTargetHeight = mVideoHeight;

		            if (_displayWidth < mTargetWidth) {
		            	// ターゲット幅にディスプレイ幅を設定
		            	mTargetWidth  = _displayWidth;
		            }

		            if (_displayHeight < mTargetHeight) {
		            	// ターゲット高さにディスプレイ高さを設定
		            	mTargetHeight = _displayHeight;
		            }
	            }

	            //画像のアスペクト比を維持するときは再度調整
		        if (mIsSaveAspect)
		        {
		        	// アスペクト比を保持
		        	saveTargetAspect(_displayWidth, _displayHeight);
		        }
	        }
		}
	}

	/**
     * ターゲットのアスペクト比を保持します.<br>
     *  @param displayWidth 画面幅
     *  @param displayHeight 画面高さ
     */
	private void saveTargetAspect(int displayWidth, int displayHeight) {
		// Cross-multiplication compares the video ratio with the display ratio without floating
		// point; true means the video is relatively taller, so height limits the size. Continuing
		// the 1920x1080 on 800x480 case: 1920*480=921600 is not below 1080*800=864000, so the
		// width stays 800 and the height becomes 800*1080/1920=450, with integer division
		// truncating.
		if (mVideoWidth * displayHeight < mVideoHeight * displayWidth) {
			if (displayHeight < mTargetHeight) {
				// ターゲット高さにディスプレイ高さを設定
				mTargetHeight = displayHeight;
			}
			// ターゲット幅にターゲット高さ * ビデオ幅 / ビデオ高さを設定
        	mTargetWidth  = mTargetHeight * mVideoWidth / mVideoHeight;
        } else {
			if (displayWidth < mTargetWidth) {
				// ターゲット幅にディスプレイ幅を設定
				mTargetWidth  = displayWidth;
			}
			// ターゲット高さにターゲット幅 * ビデオ高さ / ビデオ幅を設定
        	mTargetHeight = mTargetWidth * mVideoHeight / mVideoWidth;
        }
	}

	/**
     * 準備完了チェック用のランナブルです.<br>
     * 動画サイズが取得できない場合にタイムアウトを通知する<br>
     */
	private Runnable mPlayCheckRunnable = new Runnable() {
			// Posted by onPrepared when no size was known; it reports a timeout only if the size
			// is still 0x0 after the wait, and stop() and setPlayFile remove it.
			@Override
            public void run() {
				// 幅
				if (mVideoWidth == 0 && mVideoHeight == 0) {
					// 設定幅0の場合
					if (mOnStateNotificationListener != null) {
						// タイムアウトを通知する
						mOnStateNotificationListener.onTimeOutError();
					}
				}
            }
        };

    /**
	  * OnPreparedListener: 準備完了時 リスナです.<br>
	  * 動画の再生準備が完了して動画再生が可能な状態の際に通知するリスナを実装しています。<br>
	  */
	private MediaPlayer.OnPreparedListener prepareListener = new MediaPlayer.OnPreparedListener()
    {
    	// Runs after prepare(); exceptions go to the exception listener rather than the
    	// preparation-error callback.
    	public void onPrepared(MediaPlayer mp)
    	{
    		try {
    			// 準備完了フラグ設定
    			mIsPrepared = true;

    			// ビデオ幅
    			mVideoWidth = mp.getVideoWidth();

    			// ビデオ高さ
    			mVideoHeight = mp.getVideoHeight();

    			// Restores the kept position, including one set by restoreState or
    			// surfaceDestroyed before this preparation.
    			mPlayer.seekTo(mVideoPosition);

    			// setFixedSize makes the surface take the video dimensions, so the following
    			// surfaceChanged reports sizes equal to mVideoWidth/mVideoHeight and tryStart's
    			// size check can pass.
    			if (mVideoWidth != 0 && mVideoHeight != 0)
    			{
        			// ターゲットサイズ変更
        			updateTargetSize();

        			// 指定サイズを設定
        			getHolder().setFixedSize(mVideoWidth, mVideoHeight);

        			// 開始処理実行
        			tryStart();
    			}
    			else
    			{
    				// 待ち時間経過後もサイズが取得できなければタイムアウト通知
    				mHandler.postDelayed(mPlayCheckRunnable,
    							WAIT_TIME_PREPARED_TO_START);
    			}

    		} catch (Exception e) {
    			// 例外処理
    			XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
    		}
    	}
    };

    /**
	  * OnCompletionListener: 再生完了時 リスナです.<br>
	  * 動画再生が完了し、シーク位置が動画の最後までに達した際に通知するリスナを実装しています。<br>
	  */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
   		// Only notifies; the player is left at the end and mRequestState is not changed.
   		public void onCompletion(MediaPlayer mp)
    	{
   			try {

   				if (mOnStateNotificationListener != null) {
    				// 完了通知
    				mOnStateNotificationListener.onCompletion();
    			}

    		} catch (Exception e) {
    			// 例外処理
    			XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
    		}
    	}
    };

    /**
	  * Videoサイズ変更 イベントリスナです.<br>
	  * Videoのサイズが変更された際に通知するリスナです。<br>
	  */
	private MediaPlayer.OnVideoSizeChangedListener videoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener()
    {
		// The width and height arguments are ignored; the size is read back from the player, and a
		// 0x0 report leaves the target unchanged.
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    	{
    		try {

    			// ビデオ幅
    			mVideoWidth = mp.getVideoWidth();

    			// ビデオ高さ
    			mVideoHeight = mp.getVideoHeight();

    			if (mVideoWidth != 0 && mVideoHeight != 0)
    			{
    				// ターゲットサイズ変更
    				updateTargetSize();

		            getHolder().setFixedSize(mVideoWidth, mVideoHeight);

		            // 開始処理実行
		            tryStart();
    			}
    		} catch (Exception e) {

    			// 例外処理
    			XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
    		}
    	}

    };

    /**
	  * CallBack: コールバックです.<br>
	  * Surfaceの状態を通知するインターフェースを実装しています。<br>
	  */
    private SurfaceHolder.Callback callBack = new SurfaceHolder.Callback() {

    	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
    		try {
    			// Acting only on a real size change avoids repeating tryStart on every format-only
    			// change.
    			if (mSurfaceWidth != width || mSurfaceHeight != height)
    			{
    				// サーフェス幅
					mSurfaceWidth = width;

					// サーフェス高さ
					mSurfaceHeight = height;

	    			// 開始処理実行
					tryStart();
    			}

    		} catch (Exception e) {

    			// 例外処理
    			XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
    		}
    	}

    	//Surfaceが作成された時に呼び出される
    	public void surfaceCreated(SurfaceHolder holder) {

    		// Surface creation is what triggers loading the file, so a path set earlier starts
    		// preparing here.
    		try {
    			// サーフェス作成フラグ設定
    			mIsSurfaceCreated = true;

    			// 動画の再生準備を開始
    			startMovie();

    		} catch (Exception e) {

    			// 例外処理
    			XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
    		}
    	}

    	//Surfaceが破棄される前に呼び出される
    	public void surfaceDestroyed(SurfaceHolder holder) {

    	    // The position is kept only when prepared, because an unprepared player has no valid
    	    // position. The surface size is zeroed so tryStart fails until a new surface is sized,
    	    // and stop() resets the player so the next surfaceCreated prepares it again and
    	    // onPrepared seeks back.
    	    try {

    	    	// サーフェス作成フラグ解除
    	    	mIsSurfaceCreated = false;

    	    	// 準備完了の場合
    	    	if(mIsPrepared)
    	    	{
    	    		// ビデオ位置を保持
    	    		mVideoPosition = mPlayer.getCurrentPosition();
    	    	}

    	    	// サーフェス幅
    			mSurfaceWidth = 0;

    	    	// サーフェス高さ
    			mSurfaceHeight = 0;

    	    	// 停止
    	    	stop();
    		} catch (Exception e) {

    			// 例外処理
    			XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
    		}
    	}
    };

    /**
     * onMeasureイベントを処理します.<br>
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The window size is captured only while both fields are zero, which in practice means the
        // first measure pass; later layout changes do not update it.
        try {

        	// ウィンドウ幅
        	if (mWindowWidth == 0 && mWindowHeight == 0)
        	{
        		// 計測
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			// ウィンドウサイズとして保持する
    			mWindowWidth = getMeasuredWidth();
    			mWindowHeight = getMeasuredHeight();
        	}

            // Measuring uses the computed target whenever aspect saving is on or full screen is
            // off; only full screen without aspect saving takes the parent's size.
            if (mIsSaveAspect
            		|| !mIsFullScreen)
            {
            	// A target of zero in either dimension means no video size yet, so 1x1 is reported
            	// instead of zero.
            	if (mTargetWidth == 0 || mTargetHeight == 0)
            	{
            		// 計測サイズ無し
            		setMeasuredDimension(1, 1);
            	}else
            	{
            		// 計測サイズを設定
            		setMeasuredDimension(mTargetWidth, mTargetHeight);
            	}
            }else
        	{
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}

		} catch (Exception e) {

			// 例外処理
			XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
		}
    }

    /**
     * Viewの破棄時にメディア再生ライブラリを解放します.<br>
     */
    @Override
    protected void onDetachedFromWindow()
    {
        // The surface is destroyed in super first, so surfaceDestroyed still finds the player.
        super.onDetachedFromWindow();

        // 解放
        mPlayer.release();
    }

    /**
     * Draw処理を行います.<br>
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Drawing errors are routed to the exception listener instead of propagating.
        try {
        	super.dispatchDraw(canvas);

		} catch (Exception e) {

			// 例外処理
			XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
		}
    }

    /**
     * Parcelable wrapper holding only the playback position, stored in the Bundle under
     * SAVE_SATTE_KEY; saveStatus does nothing for a null bundle.
     */
    static final class StateData implements Parcelable {
    	/**
    	 * ビデオ位置保存
    	 * @param outState 保存情報
    	 * @param videoPosition 位置情報
    	 */
    	public static void saveStatus(Bundle outState, int videoPosition)
    	{
    		if (outState != null)
    		{
    			outState.putParcelable(SAVE_SATTE_KEY, new StateData(videoPosition));
    		}
    	}

    	// 位置情報
    	private int mPosition;

    	/**
    	 * コンストラクタです.<br>
    	 * @param position ビデオ位置
    	 */
    	private StateData(int position)
    	{
    		mPosition = position;
    	}

    	/**
         *  Parcelから状態を復元します.<br>
         *  @param in 必要なパラメータの入ったOBJECT
         */
    	private StateData(Parcel in)
    	{
    		readFromParcel(in);
    	}

    	private void readFromParcel(Parcel source)
    	{
    		if (source != null)
    		{
    			mPosition = source.readInt();
    		}
    	}

        /**
         * Zero means the parcel carries no file descriptors.
         */
        public int describeContents() {
            return 0;
        }

        /**
         *  保存情報を設定します.<br>
         *  @param dest 保存情報格納先
         *  @param flags
         */
        public void writeToParcel(Parcel dest, int flags) {
          // Writes the single int that readFromParcel reads back, so both sides must keep the same
          // field order.
          dest.writeInt(mPosition);
        }

        /**
         * オブジェクト タイプ用のインターフェースです.<br>
         */
        public static final Parcelable.Creator<StateData> CREATOR = new Parcelable.Creator<StateData>() {

        	/**
             * 指定されたParcelからオブジェクトのインスタンスを作成します.<br>
             * @param in 読み込む親Parcel
             * @return オブジェクト
             */
            public StateData createFromParcel(Parcel in) {
            	return new StateData(in);
            }

            /**
             * 指定されたサイズの配列を新たに作成します.<br>
             * @param size 配列サイズ
             * @return 作成済みの配列
             */
            public StateData[] newArray(int size) {
                return new StateData[size];
            }
        };
    }
}
