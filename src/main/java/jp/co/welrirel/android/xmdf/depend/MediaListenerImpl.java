/*
 * Carries out media commands. playMovie starts VideoPlayerActivity with the file path and with
 * resource IDs for its guide keys, icons and error dialog. playSound and stop map numeric control
 * commands onto MediaManager's sound and background-music calls. The resource IDs come from the
 * two setters and are read only when a movie starts, so they must be set before that or 0 is
 * passed. Unhandled commands return RESULT_ERROR_CODE.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.android.xmdf.MediaControlCommandListener;
import jp.co.welrirel.android.xmdf.MovieControlCommandInfo;
import jp.co.welrirel.android.xmdf.SoundControlCommandInfo;
import jp.co.welrirel.android.xmdf.app.MediaManager;
import jp.co.welrirel.android.xmdf.app.VideoPlayerActivity;

public class MediaListenerImpl implements MediaControlCommandListener {

    public static final int RESULT_OK_CODE = 0;
    public static final int RESULT_ERROR_CODE = -1;

    private MediaManager mMediaManager = null;

    private Context mContext = null;
    
    private int mExceptionDialogButtonResourceID = 0;
    private int mExceptionDialogMessageResourceID = 0;
    private int mSoftGuideKeyStopResourceID = 0;
    private int mSoftGuideKeyRestartResourceID = 0;
    private int mSoftGuideIconStopResourceID = 0;
    private int mSoftGuideIconRestartResourceID = 0;

    public MediaListenerImpl(Context pContext) {
        mContext = pContext;
        mMediaManager = new MediaManager(pContext);
    }

    @Override
    public int playMovie(String pFileName, long pLength, int pControlCommand,
        MovieControlCommandInfo pMovieControlCommandInfo) {

        // Each ID goes under its own string key; a receiver that reads a key which was not put
        // gets its default value instead of an error.
        Intent _intent = new Intent();
        _intent.putExtra("intentFilePathKey", pFileName);
        _intent.putExtra("intentSetSoftGuideKeyStopKey", mSoftGuideKeyStopResourceID);
        _intent.putExtra("intentSetSoftGuideKeyRestartKey", mSoftGuideKeyRestartResourceID);
        _intent.putExtra("intentSetSoftGuideIconStopKey", mSoftGuideIconStopResourceID);
        _intent.putExtra("intentSetSoftGuideIconRestartKey", mSoftGuideIconRestartResourceID);
        _intent.putExtra("intentExceptionButtonIdKey", mExceptionDialogButtonResourceID);
        _intent.putExtra("intentExceptionMessageIdKey", mExceptionDialogMessageResourceID);

        _intent.setClass(mContext, VideoPlayerActivity.class);
        // pLength, pControlCommand and the command info are not used for movies; only the file
        // name and the stored IDs are sent.
        mContext.startActivity(_intent);

        // Reports success once the activity is requested, before the player has opened the file.
        return RESULT_OK_CODE;
    }

    @Override
    public int playSound(String pFileName, long pLength, int pControlCommand,
            SoundControlCommandInfo pSoundControlCommandInfo) {
        int _ret = RESULT_OK_CODE;
        
        // A null file name skips the switch and returns RESULT_OK_CODE.
        if (null != pFileName) {
            // Command 0 goes to playSound, 4 and 5 go to playBgm with false and true as its second
            // argument, and 7 or any other value gives RESULT_ERROR_CODE.
            switch (pControlCommand) {
            case 0:
                _ret = mMediaManager.playSound(pFileName);
                break;
            case 4:
                _ret = mMediaManager.playBgm(pFileName, false);
                break;
            case 5:
                _ret = mMediaManager.playBgm(pFileName, true);
                break;
            case 7:
                _ret = RESULT_ERROR_CODE;
                break;
            default:
                _ret = RESULT_ERROR_CODE;
                break;
            }
        }
        return _ret;
    }

    @Override
    public int stop(String pFileName, int pControlCommand,
        SoundControlCommandInfo pSoundControlCommandInfo) {
        int _ret = RESULT_OK_CODE;
        
        // Only commands 1 and 6 stop anything, and the file name is not passed on to MediaManager.
        switch (pControlCommand) {
        case 1:
            _ret = mMediaManager.stopSound();
            break;
        case 6:
            _ret = mMediaManager.stopBgm();
            break;
        default:
            _ret = RESULT_ERROR_CODE;
            break;
        }
        
        return _ret;
    }

    public MediaManager getMediaManager() {
        return mMediaManager;
    }

	public void setExceptionDialogResourceID(int exceptionButton, int exceptionMessage) {
		mExceptionDialogButtonResourceID = exceptionButton;
		mExceptionDialogMessageResourceID = exceptionMessage;
	}

	/**
	 * Arguments come in stop-then-restart order, keys first and then icons; the fields are
	 * assigned in a different order, but each gets its matching argument.
	 */
	public void setSoftGuideKeyResourceID(int keystop, int keyrestart, int iconstop, int iconrestart) {
		mSoftGuideKeyRestartResourceID = keyrestart;
		mSoftGuideKeyStopResourceID = keystop;
		mSoftGuideIconRestartResourceID = iconrestart;
		mSoftGuideIconStopResourceID = iconstop;
	}
}
