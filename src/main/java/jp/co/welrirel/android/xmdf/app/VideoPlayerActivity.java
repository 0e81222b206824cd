/*
 * Plays one video file in a MovieView centred in a RelativeLayout, with the path, soft-key
 * resources, dialog texts and background passed as Intent extras. onCreate reads the extras,
 * builds the view, attaches the state listener and the exception handler, restores saved state and
 * starts playback when the user-play flag is set. It calls finish when there are no extras or no
 * path. The state listener switches the soft key between stop and restart on start, stop and
 * pause, and ends the activity on completion, preparation error or timeout. onPause releases the
 * file when finishing and otherwise pauses, while onResume and focus gain start again when the
 * flag allows.
 */
package jp.co.welrirel.android.xmdf.app;

import android.os.Bundle;
import android.widget.RelativeLayout;

import jp.co.welrirel.android.xmdf.app.view.MovieView;

/**
 * 動画再生機能を提供するクラス
 *
 */
public class VideoPlayerActivity extends AbstractSoftGuideKeyActivity {
    /** 再生停止時 再生ボタン 画像ID 上記再生中でも一時停止ボタンとして利用 */
    public static final String INTENT_SET_SOFTGUIDEKEY_STOP_ICON =
        "intentSetSoftGuideIconStopKey";
    /** 一時停止時 再生ボタン 画像ID */
    public static final String INTENT_SET_SOFTGUIDEKEY_RESTART_ICON =
        "intentSetSoftGuideIconRestartKey";
    /** 再生停止時 再生ボタン ラベルID 対応したラベルを設定してください */
    public static final String INTENT_SET_SOFTGUIDEKEY_STOP_KEY =
        "intentSetSoftGuideKeyStopKey";
    /** 一時停止時 再生ボタン ラベルID 対応したラベルを設定してください */
    public static final String INTENT_SET_SOFTGUIDEKEY_RESTART_KEY =
        "intentSetSoftGuideKeyRestartKey";
    /** 読み込みファイルパス */
    public static final String INTENT_FILE_PATH_KEY = "intentFilePathKey";

    /** 例外時ダイアログボタンID設定キー */
    public static final String INTENT_EXCEPTION_BUTTON_ID_KEY = "intentExceptionButtonIdKey";

    /** 例外時ダイアログメッセージID設定キー */
    public static final String INTENT_EXCEPTION_MESSAGE_ID_KEY = "intentExceptionMessageIdKey";

    /** 動画再生ダイアログの背景リソースを取得するキー */
    public static final String INTENT_SET_BG_KEY = "intentSetBgColorKey";

    /** SaveInstanceStateのkey */
    private static final String SAVE_SATTE_KEY = "VideoPlayerActivitySaveKey";

    /** 動画再生コントロール */
    private MovieView mMovieView;

    /** 読み込みファイルパス文字列 */
    private String mFilePath;

    /** 停止時のキーアイコンID */
    private int mSoftGuideIconStopResourceID;

    /** 再生中のキーアイコンID */
    private int mSoftGuideIconRestartResourceID;

    /** 停止時のキーラベル */
    private int mSoftGuideKeyStopResourceID;

    /** 再生中のキーラベル */
    private int mSoftGuideKeyRestartResourceID;

    /** 例外ダイアログボタンID */
    private int mExceptionDialogButtonId;

    /** 例外ダイアログメッセージID */
    private int mExceptionDialogMessageId;

    /** ユーザー再生指示フラグ true: 再生する false: 再生しない デフォルト true*/
    private boolean mIsUserRequestPlay = true;

    /**
     * 動画の状態変化を通知するイベントリスナ
     */
    private MovieView.OnStateNotificationListener mOnStateNotificationListener = new MovieView.OnStateNotificationListener() {
        @Override
        public void onStop() {
            // 動画の状態が終了した場合
            setSoftGuideKeyRestart();
        }

        @Override
        public void onStart() {
            // 動画の状態が開始した場合
            setSoftGuideKeyStop();
        }

        @Override
        public void onPause() {
            // 動画の状態が一時停止した場合
            setSoftGuideKeyRestart();
        }

        // Completion, preparation error and timeout all call finish, so the next onPause sees
        // isFinishing true and releases the file instead of pausing.
        @Override
        public void onCompletion() {
            // 最後まで再生した場合、Activityを終了する
            finish();
        }

        @Override
        public void onPreparationError(Exception e) {
            // 動画ファイルの読み込みに失敗した場合、Activityを終了する
            finish();
        }

        @Override
        public void onTimeOutError() {
            // タイムアウトした場合、Activityを終了する
            finish();

        }
    };

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intentからエクステンションデータを取得
        try {
            // With no extras there is nothing to play: finish is called and onCreate returns
            // without building the view.
            Bundle _bundle = getIntent().getExtras();
            if(_bundle == null){
                finish();
            } else {
                // ファイルパス取得
                mFilePath = _bundle.getString(INTENT_FILE_PATH_KEY);

                // ソフトキー
                mSoftGuideKeyStopResourceID = _bundle.getInt(INTENT_SET_SOFTGUIDEKEY_STOP_KEY);
                // Bundle.getInt returns 0 for a missing key, so an absent resource ID becomes 0.
                mSoftGuideKeyRestartResourceID = _bundle.getInt(INTENT_SET_SOFTGUIDEKEY_RESTART_KEY);

                // ソフトキーアイコン
                mSoftGuideIconStopResourceID = _bundle.getInt(INTENT_SET_SOFTGUIDEKEY_STOP_ICON);
                mSoftGuideIconRestartResourceID = _bundle.getInt(INTENT_SET_SOFTGUIDEKEY_RESTART_ICON);

                // ダイアログボタン名
                mExceptionDialogButtonId = _bundle.getInt(INTENT_EXCEPTION_BUTTON_ID_KEY);
                mExceptionDialogMessageId = _bundle.getInt(INTENT_EXCEPTION_MESSAGE_ID_KEY);

                // 動画再生ダイアログの背景色
                if(_bundle.containsKey(INTENT_SET_BG_KEY)){
                    // The background is set only when the key is present, so a missing key never
                    // passes 0 as a resource.
                    getWindow().setBackgroundDrawableResource(_bundle.getInt(INTENT_SET_BG_KEY));
                }

                // ファイルパスがある場合のみ処理を継続
                if(mFilePath != null){
                    // The MovieView is created only after a path is known, and the layout,
                    // listeners and start all depend on it.
                    mMovieView =  new MovieView(this);

                    // SurfaceViewが中央に配置されるようレイアウトをセット
                    RelativeLayout _relationalLayout = new RelativeLayout(this);

                    // レイアウトサイズ設定
                    RelativeLayout.LayoutParams _param =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    // 中央配置設定
                    _param.addRule(RelativeLayout.CENTER_IN_PARENT);

                    // レイアウトにView追加
                    _relationalLayout.addView(mMovieView, _param);

                    setContentView(_relationalLayout);

                    // リスナーをセット
                    mMovieView.setOnVideoStateChangeListener(mOnStateNotificationListener);

                    // 例外処理リスナー設定
                    mMovieView.setOnXmdfExceptionListener(this);

                    // VideoViewの再生ファイルをセット
                    mMovieView.setPlayFile(mFilePath);

                    // インスタンス変項の復帰
                    if(savedInstanceState != null) {
                        // The view's state is restored after setPlayFile has set the file. The
                        // flag comes back from the saved bundle and defaults to true on a first
                        // launch.
                        mMovieView.restoreState(savedInstanceState);
                        mIsUserRequestPlay = savedInstanceState.getBoolean(SAVE_SATTE_KEY);
                    }
                    // initSoftkey reads the restored flag, so it must run after the restore to
                    // choose the stop or restart key.
                    initSoftkey(savedInstanceState);

                    // Playback starts here only when the user had not stopped it before the state
                    // was saved.
                    if(mIsUserRequestPlay){
                        // 動画再生開始
                        mMovieView.start();
                    }

                } else {
                    finish();
                }
            }
        } catch (Exception e){
            // Any exception during setup goes to onXmdfException.
            onXmdfException(e);
        }
     }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // When finishing, the file is released and the view reference cleared. Otherwise playback
        // is only paused, so onResume or focus gain can start it again.
        super.onPause();
        try{
            if(isFinishing()){
                mMovieView.releaseFile();
                mMovieView = null;
            } else {
                mMovieView.pausePlayer();
            }
        } catch (Exception e) {
            onXmdfException(e);
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onResume()
     */

    @Override
    protected void onResume() {
        super.onResume();
        // Start needs both window focus and the play flag; without focus it is left to
        // onWindowFocusChanged.
        if(hasWindowFocus() && mIsUserRequestPlay){
            mMovieView.start();
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, resumes playback only when the
        // user-play flag is set.
        if(hasFocus && mIsUserRequestPlay){
            mMovieView.start();
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The view state and the user-play flag are saved together, and onCreate reads both back
        // when it recreates the activity.
        mMovieView.saveState(outState);
        outState.putBoolean(SAVE_SATTE_KEY, mIsUserRequestPlay);

    }
    /*
     * (非 Javadoc)
     * @see jp.co.welrirel.android.xmdf.app.XmdfAbstractActivity#onFinalizeApp()
     */
    @Override
    protected void onFinalizeApp() {
        super.onFinalizeApp();
        // The state listener is cleared so later MovieView callbacks no longer reach this
        // activity.
        mMovieView.setOnVideoStateChangeListener(null);
    }

    /**
     * 例外ダイアログ設定
     *
     * @return resId ダイアログに表示する文字リソースID。
     */
    @Override
    protected int setExceptionDialogButtonId() {
        // The value comes from the Intent extras and is 0 when the key was absent.
        return mExceptionDialogButtonId;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.welrirel.android.xmdf.app.AbstractSoftGuideKeyActivity.setExceptionDialogMessageId();
     */
    @Override
    protected int setExceptionDialogMessageId() {
        return mExceptionDialogMessageId;
    }

    /**
     * ソフトキーへの処理登録
     */
    @Override
    protected void softGuideKeyClickEventSet() {
        // Click events are registered first, then regUpdateSoftGuideKey updates the keys' enabled
        // state. Exceptions go to onXmdfException.
        try{
            clickEventSoftkey();

            //ソフトガイドキーのenable,disableを切り替える
            regUpdateSoftGuideKey();
        } catch (Exception e) {
            // 例外が発生した場合の処理
            onXmdfException(e);
        }
    }

    /**
     * キーアイコン・キーラベル設定
     */
    @Override
    protected void initSoftGuideKey() {
    }

    /**
     * ソフトキーの初期化を行う。
     *
     * @param savedInstanceState 保存された状態
     */
    private void initSoftkey(Bundle savedInstanceState) {
        //キーラベルとアイコンを設定する
        if(mIsUserRequestPlay) {
            // The flag picks the label: stop while the user wants playback, restart otherwise.
            setSoftGuideKeyStop();
        } else {
            setSoftGuideKeyRestart();
        }
        //クリックイベントを設定する
        clickEventSoftkey();
        // regSoftGuideKey runs last, after the label, icon and click events are set.
        regSoftGuideKey();
    }

    /**
     * ソフトキーに「停止」ラベル・アイコンを設定する。
     */
    private void setSoftGuideKeyStop() {
    }

    /**
     * ソフトキーに「再生」のラベル・アイコンを設定する。
     */
    private void setSoftGuideKeyRestart() {
    }

    /**
     * ソフトキーのイベントを設定する。
     */
    private void clickEventSoftkey() {
    }
}
