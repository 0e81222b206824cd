/*
 * Blinks the window's screen brightness through a Handler. start posts a runnable that toggles the
 * brightness between full and a low level and reposts itself with a delay, counting one blink each
 * time it dims. After the requested number of blinks, on stop, or on an exception, the brightness
 * saved in the constructor is put back. The window, its layout params and the handler are shared
 * with the caller, and the runnable runs on the handler's thread.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import jp.co.welrirel.android.xmdf.BackLightRequestInfo;
import jp.co.welrirel.android.xmdf.BackLightRequestListener;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;

public class BackLightListenerImpl implements BackLightRequestListener{

    private static final float MIN_BRIGHT = (float)0.1;
    private static final float MAX_BRIGHT = (float)1.0;
    private Window mWindow = null;
    private WindowManager.LayoutParams mWindowLayout = null;
    private float mDefultBright;
    private Handler mHandler = null;

    private int mRepeat;
    private int mLightingSec;
    private int mExtinction;
    private int mCounter = 0;

    private XmdfUIBase.OnXmdfExceptionListener mOnXmdfExceptionListener = null;
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
		    try{
	            int _sleepCount = 0;
	            
	            // Ends the cycle once mCounter reaches mRepeat. With repeat 2, starting below full
	            // brightness, the runs go bright, dim, bright, dim, then restore; a repeat of 0
	            // restores at once.
	            if(mRepeat == mCounter) {
	                mCounter = 0;
	                mWindowLayout.screenBrightness = mDefultBright;
	                mWindow.setAttributes(mWindowLayout);
	            }
	            else{
	                // Exact float comparison works because the field is only ever assigned the
	                // MAX_BRIGHT constant itself, never a computed value. After dimming the
	                // runnable waits mLightingSec milliseconds, and after brightening it waits
	                // mExtinction milliseconds.
	                if(mWindowLayout.screenBrightness == MAX_BRIGHT){
	                    mCounter ++;
	                    mWindowLayout.screenBrightness = MIN_BRIGHT;
	                    _sleepCount = mLightingSec;
	                }
	                else{
	                    mWindowLayout.screenBrightness = MAX_BRIGHT;
	                    _sleepCount = mExtinction;
	                }
	                mWindow.setAttributes(mWindowLayout);
	                mHandler.postDelayed(mRunnable, _sleepCount);
	            }
		    } catch (Exception e) {
		        mWindowLayout.screenBrightness = mDefultBright;
                mWindow.setAttributes(mWindowLayout);
		        XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
		    }
        }
    };

    public BackLightListenerImpl(Window pWindow,
            WindowManager.LayoutParams pWindowLayout, Handler pHandler, XmdfUIBase.OnXmdfExceptionListener l) {
        mWindow = pWindow;
        mWindowLayout = pWindowLayout;
        // Captured once here, and every restore uses this value, so a brightness set elsewhere
        // after construction is overwritten when blinking ends.
        mDefultBright = mWindowLayout.screenBrightness;
        mHandler = pHandler;
        mOnXmdfExceptionListener = l;
    }

    @Override
    public int start(int lighting, int extinction, int repeat, BackLightRequestInfo backLightRequestInfo) {
        mRepeat = repeat;
        mLightingSec = lighting;
        mExtinction = extinction;
        // The first toggle runs on a later pass of the handler's loop, not inside this call, and
        // the 0 return does not depend on its outcome.
        mHandler.post(mRunnable);

		return 0;
    }

    @Override
    public int stop(BackLightRequestInfo backLightRequestInfo) {
        // Removing pending callbacks ends the chain, because each run reposts itself; resetting
        // the counter lets the next start count from zero.
        mHandler.removeCallbacks(mRunnable);
        mCounter = 0;
        mWindowLayout.screenBrightness = mDefultBright;
        mWindow.setAttributes(mWindowLayout);
        
        return 0;
    }
}
