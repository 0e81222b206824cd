package jp.co.welrirel.android.xmdf.depend;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.xmdf.app.XmdfUIBase;

/**
 * XMDF Timer Class
 */
public class XmdfTimer{
    private Handler mHandler = null;
    private ObjectManage<Timer> mTimerManage = new ObjectManage<Timer>();
    private int mBookID = -1;
    private XmdfUIBase.OnXmdfExceptionListener mXmdfExceptionListener = null;
    private Runnable mRunnable= new Runnable() {
        public void run(){
            try {
                JNI_TimerProc(mBookID);
            } catch (Exception e) {
                XmdfUIBase.onXmdfException(e, mXmdfExceptionListener);
            }
        }

    };
    /**
     * The constructor stores the book id on the enclosing XmdfTimer, so every running task reports
     * the id from the latest StartBaseTimer call.
     */
    private class XmdfTimerTask extends TimerTask{
        public XmdfTimerTask(int bookId) {
            super();
            mBookID = bookId;
        }

        @Override
        public void run() {
            // Removing first keeps at most one pending run, so ticks queued faster than the
            // handler drains them collapse into one native call.
            mHandler.removeCallbacks(mRunnable);
            mHandler.post(mRunnable);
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
        _timer.schedule(new XmdfTimerTask(bookId), 0, time);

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
            // The runnable is shared by all timers, so this also drops a pending tick queued by
            // another timer.
            mHandler.removeCallbacks(mRunnable);
            mTimerManage.deleteObject(timerID);
        }
    }

    private native void JNI_TimerProc(int book);
    
}
