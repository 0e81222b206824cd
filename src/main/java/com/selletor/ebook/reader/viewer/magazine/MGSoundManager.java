/*
 * Plays one sound effect and one background track for the magazine viewer owned by
 * MGViewerActivity. Public request methods store their arguments in the SMHandler fields and post
 * a message code, first removing any pending message with the same code so the latest request
 * wins. handleMessage turns each message into a task on a single low-priority executor, so starts
 * and stops run one at a time off the handler's thread. Stopping a player hands it to a scheduled
 * fade-out that lowers the volume step by step and then releases it, and deletes the player's
 * suffix-less (decrypted) file. onResume must run before requests take effect, because messages
 * are dropped while the executor is null.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.viewer.common.ContentCheckUtil;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class MGSoundManager implements
        MediaPlayer.OnCompletionListener {
    /**
     * Volume points removed per fade step; with a start of 100 the fade takes 20 steps to reach
     * zero.
     */
    private final static int MGSOUNDMANAGER_FADE_OUT_ATOM = 5;

    /**
     * Message codes for SMHandler; requestStandardRequest and the play/change methods post them,
     * and handleMessage switches on them.
     */
    public final static int MGSOUNDMANAGER_REQUEST_PLAY_SOUND = 0x00000001;
    public final static int MGSOUNDMANAGER_REQUEST_STOP_SOUND = 0x00000002;
    public final static int MGSOUNDMANAGER_REQUEST_PLAY_BGM = 0x00000003;
    public final static int MGSOUNDMANAGER_REQUEST_STOP_BGM = 0x00000004;
    public final static int MGSOUNDMANAGER_REQUEST_STOP_EXECUTOR = 0x00000005;
    public final static int MGSOUNDMANAGER_REQUEST_CHANGE_STATE = 0x00000006;
    /**
     * Player kinds for isPlaying; any value other than BGM selects the sound-effect player.
     */
    public final static int MGSOUNDMANAGER_SOUNDTYPE_SE = 0x01;
    public final static int MGSOUNDMANAGER_SOUNDTYPE_BGM = 0x02;

    /**
     * Delay in milliseconds before each fade step, so a full fade from 100 lasts about 20 × 50 =
     * 1000 ms.
     */
    private final static int MGSOUNDMANAGER_FADE_OUT_REPEAT_TIME = 50;
    private final static int MGSOUNDMANAGER_FADE_OUT_START_VOLUEM = 100;
    /**
     * Play count meaning endless looping; setContent turns it into count 1 with looping enabled.
     */
    public static final int PLAY_LOOP = -1;
    private final MGViewerActivity mContext;

    /**
     * Current players; stop sets each to null once it has been handed to the fade-out, and the BGM
     * field is compared by identity to tell the two kinds apart.
     */
    private volatile MediaPlayer mMPSound = null;
    private volatile MediaPlayer mMPBgm = null;

    /**
     * Settings of the item most recently set up for each player, read by onCompletion, stop and
     * the page-range check.
     */
    private volatile MGSoundItem mSeItem = null;
    private volatile MGSoundItem mBgmItem = null;
    /**
     * Single worker created in onResume and shut down by the STOP_EXECUTOR message; while it is
     * null, handleMessage ignores every message.
     */
    private ExecutorService mExecutor = null;
    /**
     * Fade scheduler, created on demand and shut down once mFadeOutList empties; every access is
     * guarded by mFadeLock.
     */
    private ScheduledExecutorService mFadeExecuter = null;
    /**
     * Players still fading; being a set, the repeated add on each fade step does not create
     * duplicates.
     */
    private final Set<MediaPlayer> mFadeOutList = new HashSet<MediaPlayer>();
    private final Object mFadeLock = new Object();

    /**
     * 
     * 再生ハンドラー->SMHandler
     * 
     */
    SMHandler mHandler;

    /**
     * Becomes true on the first play request, even when ViewerUtil.isPlaySound rejects it.
     */
    private volatile boolean isAlreadyRequest = false;

    /**
     * Passed to the decryption step in start; if its listener reports the content as deleted, the
     * activity is finished.
     */
    private final ContentCheckUtil.ContentCheckUtilForViewer mContentCheckUtil;

    /**
     * コンストラクタ
     * 
     * @param context
     *            親ビューワーActivity
     */
    public MGSoundManager(MGViewerActivity context) {
        mContext = context;
        // The handler is created without a looper argument, so messages are handled on the thread
        // that constructs this manager.
        mHandler = new SMHandler();
        mHandler.active();
        mContentCheckUtil = new ContentCheckUtil.ContentCheckUtilForViewer(mContext,
                mContext.flmgr, mContext.ctmgr, mContext.mContentID);
        mContentCheckUtil
                .setContentCheckUtilListener(new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
                    @Override
                    public void finishDeleted() {
                        mContext.finish();
                    }
                });
    }

    /**
     * Pause 時に実施
     * 
     */
    public synchronized void onPause() {
        // The handler processes these three messages in posting order, so both stop tasks reach
        // the executor before it is shut down and still run.
        this.requestStandardRequest(MGSOUNDMANAGER_REQUEST_STOP_SOUND, 0);
        this.requestStandardRequest(MGSOUNDMANAGER_REQUEST_STOP_BGM, 0);
        this.requestStandardRequest(MGSOUNDMANAGER_REQUEST_STOP_EXECUTOR, 0); // executorを殺す
    }

    /**
     * Resume 時に実施
     * 
     */
    public void onResume() {
        // A single thread keeps play and stop tasks in submission order, so a stop queued before a
        // play finishes before that play starts.
        mExecutor = Executors
                .newSingleThreadExecutor(new ThreadFactory() {
                    /**
                     * 低優先度スレッド生成
                     */
                    public Thread newThread(Runnable runnable) {
                        Thread th = new Thread(runnable);
                        th.setPriority(Thread.MIN_PRIORITY);
                        return th;
                    }
                });
    }

    /**
     * 現在のページが対象の音声の停止ページかを判定
     * 
     * @param mgsoundItem
     *            音声情報
     * @param curPage
     *            現在のページ番号
     * @return 停止ページならtrueを返す
     */
    private boolean isStopPage(MGSoundItem mgsoundItem, int curPage) {
        // Playback is allowed only on pages between the two bounds inclusive, whichever bound is
        // larger. Example: min 3, max 7, page 8 gives true; min 7, max 3 keeps pages 3 to 7, so
        // page 5 gives false and page 2 gives true.
        return ((mgsoundItem.mRangeMax >= mgsoundItem.mRangeMin && (curPage < mgsoundItem.mRangeMin || mgsoundItem.mRangeMax < curPage)) || (mgsoundItem.mRangeMax < mgsoundItem.mRangeMin && (curPage > mgsoundItem.mRangeMin || mgsoundItem.mRangeMax > curPage)));
    }

    /**
     * 現在表示されているページ状態の変化を音管理オブジェクトに通知します
     * 
     * @param curPage
     *            表示ページ番号
     */
    public void changeState(int curPage) {
        this.requestChangeState(curPage);
    }

    /**
     * MGSoundItem オブジェクトを取得
     * 
     * @param kind
     *            種別(MGSOUNDMANAGER_SOUNDTYPE_SE|MGSOUNDMANAGER_SOUNDTYPE_BGM)
     * @param url
     *            再生ファイルURL
     * @param count
     *            再生回数(-1の場合は無制限)
     * @param rangeMin
     *            停止ページ開始
     * @param rangeMax
     *            停止ページ終了
     * @return MGSoundItemオブジェクト
     */
    private synchronized MGSoundItem setContent(int kind, String url,
            int count, int rangeMin, int rangeMax) {
        MGSoundItem mgsoundItem = new MGSoundItem();

        mgsoundItem.mUrl = url;

        // Example: count -1 becomes count 1 with looping on, and count 3 stays 3 with looping off,
        // which onCompletion counts down.
        if (count == PLAY_LOOP) {
            mgsoundItem.mCount = 1;
            mgsoundItem.mIsLooping = true;
        } else {
            mgsoundItem.mCount = count;
            mgsoundItem.mIsLooping = false;
        }

        mgsoundItem.mRangeMin = rangeMin;
        mgsoundItem.mRangeMax = rangeMax;
        return mgsoundItem;
    }

    /**
     * 音再生を開始
     * 
     * @param mgsoundItem
     *            MGSoundItemオブジェクト
     * @return 再生開始した MediaPlayer オブジェクト
     */
    private synchronized MediaPlayer start(MGSoundItem mgsoundItem) {
        MediaPlayer ret = null;
        try {
            Uri uri = Uri.parse(mgsoundItem.mUrl);

            // For a local file that MGViewerUtil reports as needing decryption, the file is
            // decrypted to the same path without its suffix, and that path is played instead.
            if (uri.getScheme().equals("file") && MGViewerUtil.checkNeedDecryptEncFile(uri.getPath(), mContext.flmgr)) {
                // EncファイルURLで渡される場合(自経路のファイルを暗号化ファイルから再生する場合)は、
                // 復号処理をはさむ。
                // EncTypeCheckもしない。
                final String NO_SUFFIX_FILE_NAME = MGViewerUtil
                        .getNoSuffixFileName(uri.getPath());
                // If decryption does not return CHECK_RESULT_OK, no player is created and the
                // caller stores null as its current player.
                if (MGViewerUtil.CHECK_RESULT_OK != MGViewerUtil
                        .checkAndDecryptEncFile(NO_SUFFIX_FILE_NAME, mContext.flmgr,
                                mContext.ctmgr, mContentCheckUtil,
                                mContext.mDevId)) {
                    return null;
                }

                uri = Uri.parse("file://"
                        + NO_SUFFIX_FILE_NAME);
            }

            // The completion listener must be set before start so that onCompletion can count
            // repeats and stop the player when the count runs out.
            ret = new MediaPlayer();
            ret.setOnCompletionListener(this);
            ret.setDataSource(mContext, uri);
            ret.setAudioStreamType(AudioManager.STREAM_MUSIC);
            ret.setLooping(mgsoundItem.mIsLooping);
            // prepare is synchronous, so this blocks the executor thread until the source is
            // ready; that thread is kept away from the handler's thread.
            ret.prepare();
            ret.start();

        } catch (Exception e) {
            e.printStackTrace();
            // On any exception, including a URL without a scheme, a partly set-up player is
            // released and null is returned.
            if (ret != null) {
                ret.release();
                ret = null;
            }
        }

        return ret;
    }

    /**
     * 音再生を停止
     * 
     * @param mPlayerSound
     *            停止するMediaPlayerオブジェクト
     */
    private synchronized void stop(MediaPlayer mPlayerSound) {
        if (mPlayerSound != null) {
            // Only the current BGM player counts as BGM; any other non-null player goes through
            // the sound-effect branch and clears mMPSound.
            if (mMPBgm == mPlayerSound) {
                // BGMの場合
                this.requestFadeOutBgm(mPlayerSound,
                        MGSOUNDMANAGER_FADE_OUT_START_VOLUEM);
                // The field is cleared at once, so isPlaying reports false and onCompletion
                // ignores this player while it fades.
                mMPBgm = null;

                // 復号化済みファイルを削除
                Uri uri = Uri.parse(mBgmItem.mUrl);
                // The suffix-less path is derived and removed whether or not start actually
                // decrypted to it.
                final String NO_SUFFIX_FILE_NAME = MGViewerUtil
                        .getNoSuffixFileName(uri.getPath()); // 拡張子なしファイル
                                                                // (復号化済みファイル)
                MGFileManager.removeFile(NO_SUFFIX_FILE_NAME);
            } else {
                this.requestFadeOutSound(mPlayerSound,
                        MGSOUNDMANAGER_FADE_OUT_START_VOLUEM);
                mMPSound = null;

                // 復号化済みファイルを削除
                Uri uri = Uri.parse(mSeItem.mUrl);
                final String NO_SUFFIX_FILE_NAME = MGViewerUtil
                        .getNoSuffixFileName(uri.getPath()); // 拡張子なしファイル
                                                                // (復号化済みファイル)
                MGFileManager.removeFile(NO_SUFFIX_FILE_NAME);
            }
        }
    }

    /**
     * フェードアウト処理実行部
     * 
     * @param mPlayerSound
     *            フェードアウトをかけるMediaPlayerオブジェクト
     * @param volume
     *            現在のボリューム
     * @param isBgm
     *            BGMであればtrue
     * @return フェードアウトが終わった場合にtrue
     */
    private boolean doFadeOut(MediaPlayer mPlayerSound, int volume,
            boolean isBgm) {
        boolean result = false;
        // Each call lowers the volume one step. Example: 100 becomes 95, sets volume 0.95 and
        // schedules the next step; a call with 5 reaches 0 and releases.
        volume -= MGSOUNDMANAGER_FADE_OUT_ATOM;

        if (volume > 0) {
            float percent = volume / 100.0f;
            mPlayerSound.setVolume(percent, percent);

            if (isBgm) {
                this.requestFadeOutBgm(mPlayerSound, volume);
            } else {
                this.requestFadeOutSound(mPlayerSound, volume);
            }

            result = false;
        } else {
            // 音量ゼロでstop(realStop)したのと同じ
            mPlayerSound.reset();
            mPlayerSound.release();
            result = true;
        }
        return result;
    }

    /**
     * おまじない発動済み判定
     * 
     * @return true:おまじない発動済み
     */
    public boolean isAlreadyRequest() {
        return isAlreadyRequest;
    }

    /**
     * 再生中か判定する
     * 
     * @return 再生中の場合にtrue
     */
    public boolean isPlaying(int type) {
        MediaPlayer targetMP;
        // Reads the volatile field once into a local, so the null check and the isPlaying call use
        // the same player.
        if (MGSOUNDMANAGER_SOUNDTYPE_BGM == type) {
            targetMP = mMPBgm;
        } else {
            targetMP = mMPSound;
        }

        if (targetMP != null) {
            return targetMP.isPlaying();
        }
        return false;
    }

    /**
     * 再生中で、指定した再生ファイルと一致するかを判定する
     * 
     * @param chkUri
     *            一致判定する再生ファイルのURL
     * @return 再生中で指定したファイルなら、true
     */
    public boolean isPlaying(int type, String chkUri) {
        // True only when the player is actually playing and its item URL equals chkUri exactly as
        // a string.
        if (this.isPlaying(type)) {
            MGSoundItem targetItem;
            if (MGSOUNDMANAGER_SOUNDTYPE_BGM == type) {
                targetItem = mBgmItem;
            } else {
                targetItem = mSeItem;
            }

            if (targetItem.mUrl.equals(chkUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 音再生の監視
     * 
     * @see android.media.MediaPlayer.OnCompletionListener
     */
    public void onCompletion(MediaPlayer mediaplayer) {
        MGSoundItem targetItem;
        // Players that are no longer current, such as ones already fading, match neither field and
        // are ignored.
        if (mMPBgm == mediaplayer) {
            targetItem = mBgmItem;
        } else if (mMPSound == mediaplayer) {
            targetItem = mSeItem;
        } else {
            return;
        }

        // Example: count 3 restarts after the first and second completion and calls stop after the
        // third, when the count reaches 0.
        targetItem.mCount--;
        if (targetItem.mCount > 0) {
            mediaplayer.start();
        } else {
            this.stop(mediaplayer);
        }
    }

    /**
     * SMHandlerメッセージをセット(standard)(既にセットされている場合は、後発を優先し消す)
     * 
     * @param requestCode
     *            再生種別
     * @param tm
     *            スリープ
     */
    public void requestStandardRequest(int requestCode, int tm) {
        // Removing pending messages with this code first means only the latest request of each
        // kind is handled.
        mHandler.kill(requestCode);
        mHandler.send(requestCode, tm);
    }

    /**
     * 効果音再生依頼
     * 
     * @param se_fname
     *            再生ファイルURL
     * @param se_count
     *            再生回数(-1の場合は無制限)
     * @param se_range_min
     *            再生停止ページ開始
     * @param se_range_max
     *            再生停止ページ終了
     */
    public void requestPlaySound(String se_fname, int se_count,
            int se_range_min, int se_range_max) {
        this.isAlreadyRequest = true;

        // The arguments go into handler fields that the executor task reads when it runs, so a
        // later request overwrites values not yet used.
        if (ViewerUtil.isPlaySound(mContext)) {
            mHandler.se_fname = se_fname;
            mHandler.se_count = se_count;
            mHandler.se_range_min = se_range_min;
            mHandler.se_range_max = se_range_max;
            mHandler.kill(MGSOUNDMANAGER_REQUEST_PLAY_SOUND);
            mHandler.send(MGSOUNDMANAGER_REQUEST_PLAY_SOUND, 0);
        }
    }

    /**
     * BGM再生依頼
     * 
     * @param bgm_fname
     *            再生ファイルURL
     * @param bgm_count
     *            再生回数(-1の場合は無制限)
     * @param bgm_range_min
     *            再生停止ページ開始
     * @param bgm_range_max
     *            再生停止ページ終了
     */
    public void requestPlayBgm(String bgm_fname, int bgm_count,
            int bgm_range_min, int bgm_range_max) {
        this.isAlreadyRequest = true;

        if (ViewerUtil.isPlaySound(mContext)) {
            mHandler.bgm_fname = bgm_fname;
            mHandler.bgm_range_min = bgm_range_min;
            mHandler.bgm_range_max = bgm_range_max;
            mHandler.bgm_count = bgm_count;
            mHandler.kill(MGSOUNDMANAGER_REQUEST_PLAY_BGM);
            mHandler.send(MGSOUNDMANAGER_REQUEST_PLAY_BGM, 0);
        }
    }

    /**
     * ページ表示状態の変更通知
     * 
     * @param curPage
     *            現在のページ番号
     */
    public void requestChangeState(int curPage) {
        // The page number is read when the message is handled, so rapid page changes collapse into
        // one check of the latest page.
        mHandler.mCurPage = curPage;
        mHandler.kill(MGSOUNDMANAGER_REQUEST_CHANGE_STATE);
        mHandler.send(MGSOUNDMANAGER_REQUEST_CHANGE_STATE, 0);
    }

    /**
     * BGMフェードアウト依頼
     * 
     * @param bgm_mPlayer
     *            フェードアウトをかけるMediaPlayerオブジェクト
     * @param bgm_startVoluem
     *            フェードアウト開始時の音量
     */
    public void requestFadeOutBgm(MediaPlayer bgm_mPlayer, int bgm_startVoluem) {
        this.requestFadeOut(bgm_mPlayer, bgm_startVoluem, true);
    }

    /**
     * 効果音フェードアウト依頼
     * 
     * @param se_mPlayer
     *            フェードアウトをかけるMediaPlayerオブジェクト
     * @param se_startVoluem
     *            フェードアウト開始時の音量
     */
    public void requestFadeOutSound(MediaPlayer se_mPlayer, int se_startVoluem) {
        this.requestFadeOut(se_mPlayer, se_startVoluem, false);
    }

    /**
     * フェードアウト依頼
     * 
     * @param mPlayerSound
     *            フェードアウトをかけるMediaPlayerオブジェクト
     * @param volume
     *            現在の音量
     * @param isBgm
     *            BGMかどうかの判定用
     */
    private void requestFadeOut(final MediaPlayer mPlayerSound,
            final int volume, final boolean isBgm) {
        // フェードアウト実行ズ
        synchronized (mFadeLock) {
            // The scheduler is created by the first fade and shared by every fade running at the
            // same time.
            if (mFadeExecuter == null) {
                mFadeExecuter = Executors.newSingleThreadScheduledExecutor();
            }
            mFadeOutList.add(mPlayerSound);
            mFadeExecuter.schedule(new Runnable() {
                public void run() {
                    // doFadeOut schedules its own next step through requestFadeOut until it
                    // returns true on the final step.
                    if (doFadeOut(mPlayerSound, volume, isBgm)) {
                        // フェードアウトが完了した場合は、リソースを開放する
                        synchronized (mFadeLock) {
                            mFadeOutList.remove(mPlayerSound);
                            // The scheduler is shut down only when no player is still fading; a
                            // fade requested later creates a new one.
                            if (mFadeOutList.size() == 0) {
                                mFadeExecuter.shutdown();
                                mFadeExecuter = null;
                            }
                        }
                    }
                }
            }, MGSOUNDMANAGER_FADE_OUT_REPEAT_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 
     * SMHandler = sound manager handler
     * 
     */
    private class SMHandler extends Handler {
        /**
         * Latest request arguments, written by the request methods on the caller's thread and read
         * by executor tasks, hence volatile.
         */
        private volatile String se_fname;
        private volatile int se_count;
        private volatile int se_range_min;
        private volatile int se_range_max;
        private volatile String bgm_fname;
        private volatile int bgm_count;
        private volatile int bgm_range_min;
        private volatile int bgm_range_max;
        /**
         * Set by active in the constructor; handleMessage drops every message while it is false.
         */
        private volatile boolean mUseTimer;
        private volatile int mCurPage;

        @Override
        public void handleMessage(Message msg) {
            // After STOP_EXECUTOR sets mExecutor to null, all messages, including play requests,
            // are dropped until onResume runs.
            if (mUseTimer && mExecutor != null) {
                switch (msg.what) {
                case MGSOUNDMANAGER_REQUEST_PLAY_SOUND:
                    // 効果音再生
                    mExecutor.execute(new Runnable() {
                        public void run() {
                            // The previous effect fades out first, so starting a new effect never
                            // leaves two effect players current.
                            stop(mMPSound); // 先に停止
                            mSeItem = setContent(
                                    MGSOUNDMANAGER_SOUNDTYPE_SE, se_fname,
                                    se_count, se_range_min, se_range_max);
                            mMPSound = start(mSeItem);
                        }
                    });
                    break;
                case MGSOUNDMANAGER_REQUEST_STOP_SOUND:
                    // 効果音停止
                    mExecutor.execute(new Runnable() {
                        public void run() {
                            stop(mMPSound);
                        }
                    });
                    break;
                case MGSOUNDMANAGER_REQUEST_PLAY_BGM:
                    // BGM再生
                    mExecutor.execute(new Runnable() {
                        public void run() {
                            // If the same URL is already playing, the track keeps playing and only
                            // its item, with its count and page range, is replaced.
                            boolean isSame = isPlaying(
                                    MGSOUNDMANAGER_SOUNDTYPE_BGM, bgm_fname);
                            if (!isSame) {
                                // 先に止めとるんや
                                stop(mMPBgm);
                            }
                            mBgmItem = setContent(
                                    MGSOUNDMANAGER_SOUNDTYPE_BGM, bgm_fname,
                                    bgm_count, bgm_range_min, bgm_range_max);
                            if (!isSame) {
                                // 今なってるものでなければ、停止後鳴らそう
                                mMPBgm = start(mBgmItem);
                            }
                        }
                    });
                    break;
                case MGSOUNDMANAGER_REQUEST_STOP_BGM:
                    // BGM完全停止
                    mExecutor.execute(new Runnable() {
                        public void run() {
                            stop(mMPBgm);
                        }
                    });
                    break;
                case MGSOUNDMANAGER_REQUEST_STOP_EXECUTOR:
                    // executor完全停止
                    mExecutor.shutdown();
                    mExecutor = null;
                    break;
                case MGSOUNDMANAGER_REQUEST_CHANGE_STATE:
                    // The page check runs on the executor, so it sees the players as left by the
                    // tasks queued before it.
                    mExecutor.execute(new SeChangeState(mCurPage));
                    break;
                }
            }
        }

        /**
         * ハンドラーメッセージ登録
         * 
         * @param param1
         *            ハンドラーメッセージ
         * @param param2
         *            スリープ時間
         */
        private void send(int param1, long param2) {
            // Posts the code to this handler's queue after param2 milliseconds; every caller in
            // this manager passes 0.
            Message message = obtainMessage(param1);
            sendMessageDelayed(message, param2);
        }

        /**
         * ハンドラーメッセージ削除
         * 
         * @param msg
         *            削除するメッセージ
         */
        private void kill(int msg) {
            if (hasMessages(msg)) {
                removeMessages(msg);
            }
        }

        /**
         * ハンドラー再開
         */
        private void active() {
            this.mUseTimer = true;
        }
    }

    /**
     *
     * 現在のページ状況から音の再生、停止を制御する
     *
     */
    private class SeChangeState implements Runnable {
        /**
         * Page number captured when the task is created, so a later page change does not alter
         * this check.
         */
        private final int mCurPage;

        /**
         * コンストラクタ
         *
         * @param curPage
         *            現在ページ番号
         */
        public SeChangeState(int curPage) {
            mCurPage = curPage;
        }

        /**
         * ページを監視し、現在鳴っている音に対して停止依頼を送る
         */
        public void run() {
            // Stops go back through the handler instead of calling stop directly, so they are
            // queued on the executor after any pending task.
            if (isPlaying(MGSOUNDMANAGER_SOUNDTYPE_SE)
                    && isStopPage(mSeItem, mCurPage)) {
                // 停止ページ
                requestStandardRequest(MGSOUNDMANAGER_REQUEST_STOP_SOUND, 0);
            }

            // The BGM is checked on its own, so one page can stop both players or only one of
            // them.
            if (isPlaying(MGSOUNDMANAGER_SOUNDTYPE_BGM)
                    && isStopPage(mBgmItem, mCurPage)) {
                // 停止ページ
                requestStandardRequest(MGSOUNDMANAGER_REQUEST_STOP_BGM, 0);
            }
        }
    }

}
