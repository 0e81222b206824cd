package jp.co.welrirel.android.xmdf.depend;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.xmdf.app.XmdfUIBase;

/**
 * XMDF Timer Class
 */
public class XmdfTimer{
    private Handler mHandler = null;
    private ObjectManage<Timer> mTimerManage = new ObjectManage<Timer>();
    private XmdfUIBase.OnXmdfExceptionListener mXmdfExceptionListener = null;
    /**
     * Each task keeps its own book id and runnable, so every running task reports the id it was
     * started with. Its runnables are posted with its Timer as token.
     */
    private class XmdfTimerTask extends TimerTask{
        private final int mTaskBookId;
        private final Timer mTimer;
        private final Runnable mTaskRunnable = new Runnable() {
            public void run(){
                try {
                    JNI_TimerProc(mTaskBookId);
                } catch (Exception e) {
                    XmdfUIBase.onXmdfException(e, mXmdfExceptionListener);
                }
            }
        };

        public XmdfTimerTask(int bookId, Timer timer) {
            super();
            mTaskBookId = bookId;
            mTimer = timer;
        }

        @Override
        public void run() {
            // Removing first keeps at most one pending run, so ticks queued faster than the
            // handler drains them collapse into one native call.
            mHandler.removeCallbacks(mTaskRunnable, mTimer);
            mHandler.postAtTime(mTaskRunnable, mTimer, SystemClock.uptimeMillis());
        }
    };

    static {
        System.loadLibrary("xmdf_CA");
    }


    /**
     * Constructor
     * 
     * @param handler Mapping handler
     */
    public XmdfTimer(Handler handler, XmdfUIBase.OnXmdfExceptionListener listener) {
        mHandler = handler;
        mXmdfExceptionListener = listener;
    }

    /**
     * タイマーを開始する<br>
     * 
     * @param bookId ブックID
     * @param time タイマー時間
     * @return int
     */
    public int StartBaseTimer(int bookId, int time) {
        Timer _timer = new Timer();
        // The first tick runs at once, then every time milliseconds; time must be positive or
        // schedule throws IllegalArgumentException.
        _timer.schedule(new XmdfTimerTask(bookId, _timer), 0, time);

        return mTimerManage.setObject(_timer);
    }

    /**
     * タイマーを終了する<br>
     * 
     * @param timerID タイマーID
     */
    public void ReleaseBaseTimer(int timerID) {
        Timer _timer = mTimerManage.getObject(timerID);
        if(_timer!= null){
            _timer.cancel();
            // Drops a pending tick queued by this timer only.
            mHandler.removeCallbacksAndMessages(_timer);
            mTimerManage.deleteObject(timerID);
        }
    }

    private native void JNI_TimerProc(int book);
    
}
