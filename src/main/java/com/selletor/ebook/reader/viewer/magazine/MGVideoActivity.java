/*
 * Plays a video full screen with optional subtitles, first decrypting the video and subtitle files
 * on a background task when MGViewerUtil reports that they need it. onCreate chooses one of three
 * paths: stream a URI, decrypt and then open the file, or open a local path directly. Readiness
 * comes either from the player's prepared callback or from the decryption task, and both post
 * START_VIDWEOVIEW; its handler starts playback and subtitles only once mDecryptTask is null. The
 * subtitle controller reschedules itself through the same handler with UPDATE_SUBTITLE, and every
 * exit goes through finishVideo, which stops both and requests removal of the decrypted files.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.talbeza.android.util.WindowUtil;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.viewer.common.ContentCheckUtil;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MGVideoActivity extends CustomActivity {
    
    private static final int START_VIDWEOVIEW = 1;

    private static final int UPDATE_SUBTITLE = 2;
    
    /**
     * Semi-transparent black sits behind visible subtitle text; the NOTEXT variant is fully
     * transparent, so a blank subtitle shows no box.
     */
    private static final int TEXTVIEW_BGCOLOR = Color.argb(160, 0, 0, 0);
    private static final int TEXTVIEW_BGCOLOR_NOTEXT = Color.argb(0, 0, 0, 0);

    private VideoView mVideoView;
    
    private String mFilePath;

    private String mSubTitleFilePath;

    private ProgressBar mProgressBar;

    private MGFileManager mFileManager;
    private MGContentsManager mContentsManager;
    private String mDevId;
    private ContentCheckUtil.ContentCheckUtilForViewer mContentCheckUtil;
    
    /**
     * Non-null only while decryption is pending; the START handler and checkAndCancelLoading read
     * it as the "still loading" flag.
     */
    private AsyncTask<Void, Void, Integer> mDecryptTask = null;

    private TextView mTextView;
    
    private MGVideoSubtitleController mSubtitleController;
    
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * playback start and subtitle redraws run on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_VIDWEOVIEW:
                    // A START message that arrives while a decryption task is still set does
                    // nothing; playback then starts from the message the task posts itself.
                    if (mDecryptTask == null) {
                        mProgressBar.setVisibility(View.GONE);
                        mVideoView.start();
                        mSubtitleController.start();
                    }
                    break;
                case UPDATE_SUBTITLE:
                    mSubtitleController.update();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);

        PBApplication pbApp = (PBApplication)getApplication();
        mFileManager = pbApp.getFileManager();
        mContentsManager = pbApp.getContentsManager();
        mDevId = pbApp.getDeviceId_2();

        if (mContentsManager.getContentInfo() == null){
            finish();
        } else {
            mContentCheckUtil = new ContentCheckUtil.ContentCheckUtilForViewer(this, mFileManager, mContentsManager, mContentsManager.getContentInfo().mContentID);
            mContentCheckUtil.setContentCheckUtilListener(new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
                
                @Override
                public void finishDeleted() {
                    finishVideo(3);
                }
            });
            WindowUtil.setFullScreen(getWindow(), true);
            mVideoView = (VideoView) findViewById(R.id.VideoView01);
            MediaController mediaCtrl = new MediaController(this);
            mVideoView.setMediaController(mediaCtrl);

            mProgressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
            mTextView = (TextView) findViewById(R.id.video_sub);
            LayoutInflater systemService = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mSubtitleController = new MGVideoSubtitleController();

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(android.media.MediaPlayer mp) {
                    // Removing before posting keeps at most one start pending when several
                    // readiness signals arrive close together.
                    mHandler.removeMessages(START_VIDWEOVIEW);
                    mHandler.sendEmptyMessageDelayed(START_VIDWEOVIEW, 200);
                }
            });

            // 1: finish when playback ends, 2: loop from the beginning
            final int play_mode;
            // Defaults to 1 when the intent has no "playmode" extra; any other value neither
            // finishes nor loops on completion.
            play_mode = getIntent().getIntExtra("playmode", 1);

            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp.getCurrentPosition() == -1) {
                        finishVideo();
                    }
                    if (1 == play_mode) {
                        finishVideo();
                    } else if(2 == play_mode) {
                        // Looping rewinds the same player; the subtitle controller sees the
                        // position drop and rescans from the first item.
                        mp.seekTo(0);
                        mp.start();
                    }
                }
            });
            
            mVideoView.setKeepScreenOn(true);
            
            mSubTitleFilePath = getIntent().getStringExtra("subtitle_fname");
            mFilePath = getIntent().getStringExtra("fname");
            
            if (mFilePath == null) {
                finishVideo();
            } else {
                // A "://" marks a URI that goes to the player as-is, with no decryption of the
                // video; the subtitle block below still runs.
                if (mFilePath.indexOf("://") != -1) {
                    mVideoView.setVideoURI(Uri.parse(mFilePath));
                } else {
                    if (MGViewerUtil.checkNeedDecryptEncFile(mFilePath, mFileManager)) {
                        // Keeps everything up to and including the last dot, so "movie.enc"
                        // becomes "movie."; that trimmed path is decrypted, played and later
                        // passed for removal.
                        mFilePath = mFilePath.substring(0, mFilePath.lastIndexOf(".") + 1);
                        mDecryptTask = new AsyncTask<Void, Void, Integer>() {
                            // Kept apart from the video result, so a failed subtitle only drops
                            // the subtitles and still lets the video play.
                            private int mSubtitleRet = MGViewerUtil.CHECK_RESULT_OK;
                            @Override
                            protected Integer doInBackground(Void... param) {
                                // 字幕ファイル復号ループ
                                if(mSubTitleFilePath != null){
                                    mSubtitleRet = MGViewerUtil.checkAndDecryptEncFile(mSubTitleFilePath, mFileManager, mContentsManager, mContentCheckUtil, mDevId);
                                }
                                // コンテンツ復号ループ
                                return MGViewerUtil.checkAndDecryptEncFile(mFilePath, mFileManager, mContentsManager, mContentCheckUtil, mDevId);
                            }
                            @Override
                            protected void onPostExecute(Integer ret) {
                                // The subtitle is parsed before the video path is set, and
                                // mDecryptTask is cleared before the START message is posted so
                                // the handler's guard lets playback begin.
                                if (ret == MGViewerUtil.CHECK_RESULT_OK && !isCancelled()){
                                    if(mSubTitleFilePath != null && mSubtitleRet == MGViewerUtil.CHECK_RESULT_OK){
                                        mSubtitleController.readFile(mSubTitleFilePath);
                                    }
                                    mVideoView.setVideoPath(mFilePath);
                                    mDecryptTask = null;
                                    mHandler.removeMessages(START_VIDWEOVIEW);
                                    mHandler.sendEmptyMessageDelayed(START_VIDWEOVIEW, 200);
                                } else if (ret != MGViewerUtil.CHECK_RESULT_NG_BAD_CONTENT){
                                    mDecryptTask = null;
                                    finishVideo();
                                }
                            }
                            @Override
                            protected void onCancelled() {
                                // Reached after onPause cancels the task. The field is cleared so
                                // that no later START message sees a task that is still loading.
                                mDecryptTask = null;
                                finishVideo();
                            }
                        };
                        mDecryptTask.execute((Void)null);
                        // Returning here skips the synchronous subtitle handling below, because
                        // the task has already covered the subtitle.
                        return;
                    } else {
                        mVideoView.setVideoPath(mFilePath);
                    }
                }
            
                // Without a task, the subtitle is decrypted and parsed on the calling thread
                // before prepare can trigger START.
                if (mSubTitleFilePath != null) {
                    int ret = MGViewerUtil.CHECK_RESULT_OK;
                    if (MGViewerUtil.checkNeedDecryptEncFile(mSubTitleFilePath, mFileManager)) {
                        ret = MGViewerUtil.checkAndDecryptEncFile(mSubTitleFilePath, mFileManager, mContentsManager, mContentCheckUtil, mDevId);
                    }
                    if (ret == MGViewerUtil.CHECK_RESULT_OK){
                        mSubtitleController.readFile(mSubTitleFilePath);
                    }
                    if (ret != MGViewerUtil.CHECK_RESULT_OK && ret != MGViewerUtil.CHECK_RESULT_NG_BAD_CONTENT){
                        finishVideo();
                    }
                }
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the setMusicMute(this, false) calls in onPause.
        ViewerUtil.setMusicMute(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pausing during decryption only cancels the task, and its onCancelled then finishes the
        // activity; otherwise pausing ends the video at once.
        if (checkAndCancelLoading()) {
            ViewerUtil.setMusicMute(this, false);
        } else {
            finishVideo();
            ViewerUtil.setMusicMute(this, false);
        }
    }

    /**
     * Returns true only for a task that exists and is RUNNING. cancel(false) lets doInBackground
     * finish, after which onCancelled runs instead of onPostExecute.
     */
    private boolean checkAndCancelLoading() {
        boolean ret = false;
        if (mDecryptTask != null) {
            if (mDecryptTask.getStatus() == AsyncTask.Status.RUNNING) {
                mDecryptTask.cancel(false);
                ret = true;
            }
        }
        return ret;
    }
    
    private void prepareFinishVideo(){
        if (mVideoView.isPlaying()){
            mVideoView.stopPlayback();
        }
        // Drops pending subtitle updates so the handler does not touch the views after playback
        // stops.
        mSubtitleController.stop();

        if (mFilePath != null) {
            MGViewerUtil.requetRemoveDecryptedFile(mFilePath, mFileManager);
        }
        if (mSubTitleFilePath != null) {
            MGViewerUtil.requetRemoveDecryptedFile(mSubTitleFilePath, mFileManager);
        }
    }
    
    /**
     * The content-deleted listener passes 3 as the result; every other path passes RESULT_OK.
     */
    private void finishVideo(int result){
        prepareFinishVideo();
        setResult(result);
        finish();
    }
    
    void finishVideo() {
        finishVideo(Activity.RESULT_OK);
    }
    
    class MGVideoSubtitleController {
        
        /**
         * Start and end are milliseconds from the start of the video.
         */
        class SubtitleItem {
            int start;  // msecond
            int end;    // msecond
            String text;
            SubtitleItem(int s, int e, String t) {
                start   = s;
                end     = e;
                text    = t;
            }
        }

          
        private ArrayList<SubtitleItem> mSubtitleList;
        /**
         * Kept between update calls so each lookup scans forward from the last shown item instead
         * of from the start.
         */
        private int currentIndex = 0;
        private int prevPosition = 0;
        
        public MGVideoSubtitleController(){
            mSubtitleList = new ArrayList<SubtitleItem>();
        }

        /**
         * Reads blocks made of an index line, a "start -> end" timing line and one or more text
         * lines ending at a blank line or end of file; e.g. "1", "00:00:01,500 -> 00:00:03,000",
         * "Hi" becomes the item (1500, 3000, "Hi").
         */
        public void readFile(String file) {
            String[] lines = new String[3];
            try {
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                while (true) {
                    int i = 0;
                    for (i = 0; i < lines.length; i++) {
                        lines[i] = br.readLine();
                        if (lines[i] == null) {
                            break;
                        }
                    }
                    // Fewer than three lines left ends parsing, and the partial block is
                    // discarded.
                    if (i < lines.length) {
                        break;
                    }
                    String text = lines[2];
                    String next = br.readLine();
                    while (true) {
                        if (next == null || next.length() <= 0) {
                            break;
                        }
                        text += "\n" + next;
                        next = br.readLine();
                    }
                    try {
                        String[] token = lines[1].split("\\Q->\\E");

                        int start = parseDateToken( token[0].trim());
                        int end  = parseDateToken( token[1].trim());
                        mSubtitleList.add(new SubtitleItem(start, end, text));
                        // next holds the blank separator already consumed, or null at end of file.
                        if (next == null) {
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                fr.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
            // Sorting by start lets update scan forward through the list in order.
            Collections.sort(mSubtitleList, new Comparator<SubtitleItem>() {
            @Override
            public int compare(SubtitleItem item1, SubtitleItem item2) {
                if (item1.start == item2.start) {
                    return 0;
                } else {
                    return (item1.start < item2.start) ? -1: 1;
                }
            }
            });
        }
        
        /**
         * Expects "h:m:s,ms"; for example "01:02:03,004" gives 3600000 + 120000 + 3000 + 4 =
         * 3723004.
         */
        private int parseDateToken(String date) {
            String[] token = date.split(":|,");
            
            int msec = 0;
            
            msec = Integer.parseInt(token[0]) * 60 * 60 * 1000;
            msec += Integer.parseInt(token[1]) * 60 * 1000;
            msec += Integer.parseInt(token[2]) * 1000;
            msec += Integer.parseInt(token[3]);
            return msec;
        }
        
        /**
         * Picks the item for the current position, shows or blanks it, and sets the next call for
         * the next boundary. With items A(1000–3000) and B(5000–7000) at pos 2000, B's start is
         * 3000 ahead but A is still running, so delayed becomes 3000 − 2000 = 1000: A shows and
         * the next update fires when A ends.
         */
        public void update() {
            SubtitleItem item = null;
            boolean need_blank = false;

            int pos = mVideoView.getCurrentPosition();
            // A backward seek or a loop restart moves the position back, so the scan restarts from
            // the first item.
            if (pos < prevPosition) {
                currentIndex = 0;
            }
            item = mSubtitleList.get(currentIndex);
            int delayed = item.start - pos;
            while (delayed < 0 && currentIndex < mSubtitleList.size() - 1) {
                SubtitleItem next_item = mSubtitleList.get(currentIndex + 1);
                delayed = next_item.start - pos;
                if (delayed > 0 && pos < item.end) {
                    delayed = item.end - pos;
                }
                if (delayed >= 0) {
                    break;
                }
                item = next_item;
                currentIndex++;
            }
            // The position is past the last item's start: the item shows until its end, then stays
            // blank.
            if (delayed < 0) {
                if (pos < item.end) {
                    delayed = item.end - pos;
                } else {
                    need_blank = true;
                }
            } else if (pos > item.end || pos < item.start) {
                need_blank = true;
            }
            prevPosition = pos;
            
            Log.v("PUBLIS", String.format("pos=%d idx=%d sleep=%d", pos, currentIndex, delayed));

            if (need_blank) {
                mTextView.setText("");
                mTextView.setBackgroundColor(TEXTVIEW_BGCOLOR_NOTEXT);
            } else {
                mTextView.setText(item.text);
                mTextView.setBackgroundColor(TEXTVIEW_BGCOLOR);
            }
            
            // While paused, or when no future boundary exists, the controller polls once a second.
            if (delayed < 0 || !mVideoView.isPlaying()) {
                delayed = 1000;
            }
            mHandler.sendEmptyMessageDelayed(UPDATE_SUBTITLE, delayed);
        }
        
        public void start() {
            // An empty list schedules nothing, so update never reads from an empty list.
            if (mSubtitleList.size() > 0) {
                update();
            }
        }
        
        public void stop() {
            mHandler.removeMessages(UPDATE_SUBTITLE);
            // Hides the view instead of clearing it; this is called only on the finish path.
            mTextView.setVisibility(View.INVISIBLE);
        }
    }
}
