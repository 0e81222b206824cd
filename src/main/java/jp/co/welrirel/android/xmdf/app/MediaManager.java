package jp.co.welrirel.android.xmdf.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

import java.io.File;
import java.io.IOException;

import jp.co.welrirel.android.xmdf.app.db.DaoFactory;

/**
 * mediaPlayerを利用してBGMの再生制御を提供するクラス
 */
public class MediaManager {
    /** 音量調整の基準値(100,000) */
    private static final int CONVERT_RATE = 100000;
    /** 最大音量値(15) */
    public static final int MAX_VOLUME_VALUE = 15;
    /** 音量デフォルト値(1.0) */
    public final static float DEFAULT_VOLUME = 1.0f;

    /** 正常終了 */
    public final static int RESULT_OK_CODE = 0;
    /** 失敗 */
    public final static int RESULT_ERROR_CODE = -1;

    /** DB上の音量設定のインデックス */
    private static final int VOLUME_CONFIG_INDEX = 17;
    /** DB上の値が未設定であることを示す値 */
    private static final int VOLUME_NOT_SET = -1;

    /** BGMのミュート設定(true:ミュート、false:非ミュート) */
    private static boolean mIsMute = false;

    /** コンテキスト */
    private Context mContext = null;

    /** MediaPlayer(BGM) */
    private MediaPlayer mBgmPlayer = null;
    /** MediaPlayer(サウンド) */
    private MediaPlayer mSoundPlayer = null;
    /** pause()で一時停止したか(BGM) */
    private boolean mBgmPaused = false;
    /** pause()で一時停止したか(サウンド) */
    private boolean mSoundPaused = false;

    /** BGMパス */
    private String mBgmPath = null;
    /** サウンドパス */
    private String mSoundPath = null;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public MediaManager(Context context) {
        // The application context is kept so the manager does not hold on to the caller's
        // Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * BGM再生
     * @param filePath BGMのファイルパス
     * @param isLoop true=loop再生
     *               false＝loop再生以外
     * @return 処理結果
     *          RESULT_OK_CODE    正常終了
     *          RESULT_ERROR_CODE エラー
     */
    public int playBgm(String filePath, boolean isLoop) {
        // The player is created when missing and then reused. Listener and stream type are set
        // only here, and later calls reset it in startMediaPlayer.
        if(mBgmPlayer == null) {
            mBgmPlayer = new MediaPlayer();
            setMediaPlayerListener(mBgmPlayer);
        }
        // Switching to another path resets the player and deletes the previous file, unless the
        // sound player is playing that same path. Replaying the same path skips the delete.
        if(mBgmPath != null && !mBgmPath.equals(filePath)) {
            stopBgm();
        }
        mBgmPath = filePath;
        // startMediaPlayer never calls start(); playback begins from the OnPreparedListener once
        // prepare() completes.
        return startMediaPlayer(mBgmPlayer, filePath, isLoop);
    }
    
    /**
     * BGM停止
     * @return 処理結果
     *          RESULT_OK_CODE    正常終了
     *          RESULT_ERROR_CODE エラー
     */
    public int stopBgm() {
        // Reset comes first, so this player no longer counts as playing when deleteMediaFile
        // checks whether the file is in use.
        mBgmPaused = false;
        stopMediaPlayer(mBgmPlayer);
        return deleteMediaFile(mBgmPlayer);
    }

    /**
     * サウンド再生
     * @param filePath サウンドのファイルパス
     * @return 処理結果
     *          RESULT_OK_CODE    正常終了
     *          RESULT_ERROR_CODE エラー
     */
    public int playSound(String filePath) {
        // Same lifecycle as the BGM player, except that sounds never loop.
        if(mSoundPlayer == null) {
            mSoundPlayer = new MediaPlayer();
            setMediaPlayerListener(mSoundPlayer);
        }
        if(mSoundPath != null && !mSoundPath.equals(filePath)) {
            stopSound();
        }
        mSoundPath = filePath;
        return startMediaPlayer(mSoundPlayer, filePath, false);
    }

    /**
     * サウンド停止
     * @return 処理結果
     *          RESULT_OK_CODE    正常終了
     *          RESULT_ERROR_CODE エラー
     */
    public int stopSound() {
        mSoundPaused = false;
        stopMediaPlayer(mSoundPlayer);
        return deleteMediaFile(mSoundPlayer);
    }
   
    /**
     * 全BGMオブジェクトを一時停止する。
     */
    public void pause() {
        // Only players that are currently playing are paused.
        mBgmPaused = mBgmPaused || isPlayeing(mBgmPlayer);
        mSoundPaused = mSoundPaused || isPlayeing(mSoundPlayer);
        pauseMediaPlayer(mBgmPlayer);
        pauseMediaPlayer(mSoundPlayer);
    }

    /**
     * 一時停止していたBGMオブジェクトの再生を再開する。
     */
    public void restart() {
        // start() is called only on players that pause() paused.
        if(mBgmPaused) {
            reStartMediaPlayer(mBgmPlayer);
        }
        if(mSoundPaused) {
            reStartMediaPlayer(mSoundPlayer);
        }
        mBgmPaused = false;
        mSoundPaused = false;
    }
    
    /**
     * 全MediaPlayerオブジェクトを解放する。<br>
     * A later playBgm or playSound creates its player again.
     */
    public void release() {
        if(mBgmPlayer != null) {
            mBgmPlayer.release();
            mBgmPlayer = null;
        }
        if(mSoundPlayer != null) {
            mSoundPlayer.release();
            mSoundPlayer = null;
        }
    }

    /**
     * BGMのミュート状態を取得する。
     * @return 
     *         true=BGMがミュートの場合
     *         false=BGMが非ミュートの場合
     */
    public boolean isMute() {
        return mIsMute;
    }

    /**
     * BGM のミュート状態を設定し、音量をプレイヤーに反映する。
     * ミュート解除時はDBに保存されている音量に戻る。
     * @param isMute
     *         true=ミュート設定, false=非ミュート設定
     */
    public void setMute(boolean isMute) {
        // The mute flag is static, so it applies to every MediaManager. Only this instance's
        // players are updated here; others pick it up on their next volume reload.
        mIsMute = isMute;
        reloadVolume();
    }

    /**
     * BGM の音量を設定する。<br>
     * 0<=volume<=15の範囲でない場合は自動的に範囲内の値に変更する。
     * @param volume 音量
     */
    public void setVolume(float volume) {
        // DBに音量を保存する
        setVolumeToDb(mContext, volume);
        // The value is clamped to 0..15 before storing, so getVolume may return something other
        // than what was passed.
        reloadVolume();
    }

    /**
     * BGM の音量を取得する。
     * @return 音量
     */
    public float getVolume() {
        // Returns the stored volume even while muted, and 1.0 when nothing is stored.
        return getVolumeFromDb(mContext);
    }

    /**
     * BGMの音量を再取得し、プレイヤーに反映する。
     */
    public void reloadVolume() {
        reloadVolume(mContext, mBgmPlayer);
        reloadVolume(mContext, mSoundPlayer);
    }

    /**
     * BGMの音量を再取得し、プレイヤーに反映する。
     * @param context
     * @param mediaPlayer
     */
    public static void reloadVolume(Context context, MediaPlayer mediaPlayer) {
        // Muted gives 0.0 regardless of the stored value, and a null player is skipped.
        float _volume = getPlayVolume(context);
        // 実際にプレイヤーに音量を反映する
        setVolume(mediaPlayer, _volume);
    }

    /**
     * ファイルを削除する。
     * @param filePath ファイルパス
     * @return true=削除成功
     *         false=削除失敗
     */
    public static boolean deleteFile(String filePath) {
        // A null path counts as a failed delete.
        if(filePath == null) {
            return false;
        }
        SecurityManager _securityManager = new SecurityManager();
        // A SecurityException from the check or the delete is reported as false. A missing file
        // also gives false.
        try {
            _securityManager.checkDelete(filePath);
            File _deleteFile = new File(filePath);
            return _deleteFile != null && new File(filePath).delete();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * MediaPlayer を開始する。<br>
     * @param mediaPlayer
     * @param filePath ファイルパス
     * @param isLoop
     * @return 処理結果
     *          RESULT_OK_CODE    正常終了
     *          RESULT_ERROR_CODE エラー
     */
    private int startMediaPlayer(MediaPlayer mediaPlayer, String filePath, boolean isLoop) {
        int _ret = RESULT_OK_CODE;
        // Without a player there is nothing to prepare, which counts as success.
        if(mediaPlayer == null) {
            return _ret;
        }

        // Only IllegalStateException and IOException become RESULT_ERROR_CODE; anything else
        // thrown by setDataSource reaches the caller.
        try {
            // reset() returns the player to the Idle state, the only state where setDataSource is
            // allowed.
            stopMediaPlayer(mediaPlayer);
            mediaPlayer.setDataSource(filePath);
            // Prepare is synchronous; volume and looping are applied afterwards, and start()
            // follows from the prepared listener.
            mediaPlayer.prepare();
            reloadVolume(mContext, mediaPlayer);
            mediaPlayer.setLooping(isLoop);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            _ret = RESULT_ERROR_CODE;
        } catch (IOException e) {
            e.printStackTrace();
            _ret = RESULT_ERROR_CODE;
        }
        return _ret;
    }

    /**
     * MediaPlayer を停止する。<br>
     * @param mediaPlayer
     * @return 処理結果
     *          RESULT_OK_CODE    正常終了
     */
    private static int stopMediaPlayer(MediaPlayer mediaPlayer) {
        if(mediaPlayer != null) {
            // reset() drops the data source, but the recorded path is kept for deleteMediaFile.
            mediaPlayer.reset();
        }
        return RESULT_OK_CODE;
    }

    /**
     * 再生中のMediaPlayer オブジェクトを一時停止する。
     * @param mediaPlayer
     */
    private static void pauseMediaPlayer(MediaPlayer mediaPlayer) {
        if(mediaPlayer == null) {
            return;
        }
        // Pausing is skipped unless the player is playing.
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * 一時停止中のMediaPlayer オブジェクトの再生を再開する。
     * @param mediaPlayer
     */
    private static void reStartMediaPlayer(MediaPlayer mediaPlayer) {
        if(mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * MediaPlayerオブジェクトの音量を設定する。
     * @param mediaPlayer
     */
    private static void setVolume(MediaPlayer mediaPlayer, float volume) {
        if(mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * 実際に再生する音量値を取得する。
     * @param context コンテキスト
     * @return 設定値
     */
    private static float getPlayVolume(Context context) {
        return mIsMute ? 0.0f : getVolumeFromDb(context);
    }

    /**
     * 音量値をDBに設定する。
     * @param context コンテキスト
     * @param volume 設定値
     */
    private static void setVolumeToDb(Context context, float volume) {
        // 音量の範囲調整
        if(MAX_VOLUME_VALUE < volume) {
            volume = MAX_VOLUME_VALUE;
        } else if(volume < 0) {
            volume = 0;
        }
        // 音量をDBに保存
        DaoFactory.getInstance(context).getBookConfig().insert(
                VOLUME_CONFIG_INDEX
                , Integer.valueOf((int)(volume * CONVERT_RATE)));
    }

    /**
     * DBに設定されてる音量値を取得する。
     * @param context コンテキスト
     * @return 音量値
     */
    private static float getVolumeFromDb(Context context) {
        float _Volume = DEFAULT_VOLUME;
        int _dbValue = DaoFactory.getInstance(context).getBookConfig().read(
                VOLUME_CONFIG_INDEX);
        // -1 means never stored. setVolumeToDb clamps to at least 0, so it never writes -1.
        if(_dbValue == VOLUME_NOT_SET) {
            _Volume = DEFAULT_VOLUME;
        } else {
            // The volume is stored as volume × 100,000 truncated to int. For example, 0.5 is
            // stored as 50000 and read back as 0.5, and 0.1234567 is stored as 12345 and read back
            // as 0.12345.
            _Volume = (float)_dbValue / (float)CONVERT_RATE;
        }
        return _Volume;
    }

    /**
     * ファイルを削除する。
     * @param mediaPlayer
     * @return 処理結果
     *              RESULT_OK_CODE　　　　成功
     *              RESULT_ERROR_CODE　　 失敗
     */
    private int deleteMediaFile(MediaPlayer mediaPlayer) {
        // A player that is neither field yields RESULT_ERROR_CODE.
        int _ret = RESULT_ERROR_CODE;
        // No player means nothing was played, which counts as success.
        if(mediaPlayer == null) {
            return RESULT_OK_CODE;
        }
        if(mediaPlayer.equals(mBgmPlayer)) {
            // The file is kept while either player plays that path. The path is cleared only after
            // a successful delete, so a failed delete leaves it recorded and the result is
            // RESULT_ERROR_CODE.
            if(!isEnableFilePath(mBgmPath)
                    && deleteFile(mBgmPath)) {
                _ret = RESULT_OK_CODE;
                mBgmPath = null;
            }
        } else if(mediaPlayer.equals(mSoundPlayer)) {
            if(!isEnableFilePath(mSoundPath)
                    && deleteFile(mSoundPath)) {
                _ret = RESULT_OK_CODE;
                mSoundPath = null;
            }
        }
        return _ret;
    }


    /**
     * 引数のメディアが使用中であるか確認する。
     * @param filePath
     * @return 判定結果
     *          true  : 使用不可(使用中)
     *          false : 使用可能
     */
    private boolean isEnableFilePath(String filePath) {
        // true means in use: a player has that path recorded and is playing now.
        return ((mBgmPath != null && mBgmPath.equals(filePath) && isPlayeing(mBgmPlayer))
                || (mSoundPath != null && mSoundPath.equals(filePath) && isPlayeing(mSoundPlayer)));
    }

    /**
     * MediaPlayerが再生中であるかチェックする。
     * @param mediaPlayer
     * @return 判定結果(true: 再生中 false:未再生)
     */
    private boolean isPlayeing(MediaPlayer mediaPlayer) {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * MediaPlayerに各種リスナーを設定する。<br>
     * @param mediaPlayer 設定対象のMediaPlayer
     */
    private static void setMediaPlayerListener(MediaPlayer mediaPlayer) {
        if(mediaPlayer == null) {
            return;
        }
        mediaPlayer.setOnPreparedListener(getOnPreparedListener());
        // The stream type is set at creation, before any setDataSource or prepare, as MediaPlayer
        // requires. The music stream follows the media volume.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * OnPreparedListenerを取得する。<br>
     * @return {@link OnPreparedListener}
     */
    private static OnPreparedListener getOnPreparedListener() {
        OnPreparedListener listener = new OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Every prepared player starts immediately, and this is the only place playback
                // begins after playBgm or playSound.
                mediaPlayer.start();
            }
        };
        return listener;
    }
    
}
