/*
 * Passes vibration start and stop requests to the Android Vibrator and returns 0 for both.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.os.Vibrator;

import jp.co.welrirel.android.xmdf.VibrationRequestInfo;
import jp.co.welrirel.android.xmdf.VibrationRequestListener;

public class VibrationListenerImpl implements
    VibrationRequestListener {

    Vibrator mVibrator = null;

    public VibrationListenerImpl(Vibrator pVibrator) {
        mVibrator = pVibrator;
    }

    @Override
    public int start(int vibDuration, VibrationRequestInfo vibInfo){
        // Vibrator.vibrate takes the duration in milliseconds; the request info is not used.
        mVibrator.vibrate(vibDuration);

        return 0;
    }

    @Override
    public int stop(VibrationRequestInfo vibInfo){
        // Exceptions from cancel are swallowed, so stop still returns 0.
        try {
            mVibrator.cancel();
        } catch (Exception e) {
        }

        return 0;
    }

}
