/*
 * Runs a Handler.Callback on its own HandlerThread that can be started and stopped repeatedly, and
 * holds on to work that arrives while no thread is running. sendMessage and post either forward
 * straight to the live Handler or append to mPendingMessages. start() builds a fresh thread and
 * Handler and replays that buffer in arrival order, while stop() queues a task that quits the
 * thread's looper. mHandler and the buffer are shared state, and every method that touches them is
 * synchronized on this object, so each call happens wholly before or after a start or stop.
 */
package com.talbeza.android.nfbookreader;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 開始/停止しながら使う用のHandler
 *
 * 専用のHandlerThread上でメッセージを処理する。
 * 停止中にポストされたメッセージやRunnableは保持され、start()時に処理される。
 *
 */
public final class SuspendableHandler {
    private final Handler.Callback mCallback;    // スレッドのメッセージ処理に用いるコールバック
    private final String mThreadName; // スレッド名
    // start前またはstop後のpost等は、pendingMessagesにためて、start時に処理する。
    private final List<Object> mPendingMessages = new ArrayList<Object>();
    /**
     * Non-null exactly while a handler thread is running; null routes all new work into
     * mPendingMessages.
     */
    private Handler mHandler = null;
    // 処理中のスレッドのループを終了させるRunnable
    private final Runnable mStopperTask = new Runnable() {
        @Override
        public void run() {
            // The task runs on the handler thread it was posted to, so myLooper() is that thread's
            // looper and quitting it ends that thread's loop.
            Looper.myLooper().quit();
        }
    };

    /**
     * Constructor
     * @param callback スレッドのメッセージ処理に用いるコールバック
     * @param threadName スレッド名
     */
    public SuspendableHandler(Handler.Callback callback, String threadName) {
        if (callback == null) {
            throw new NullPointerException();
        }
        if (threadName == null) {
            // A null name falls back to one built from the callback's toString().
            threadName = "SuspendableHandler: " + callback;
        }
        mCallback = callback;
        mThreadName = threadName;
    }

    /**
     * 準備が完了しているかどうかを返す。
     * @return 準備完了している場合はtrue、そうでなければfalse。
     */
    public synchronized boolean isActive() {
        return mHandler != null;
    }

    /**
     * 本オブジェクトを起動します。
     * 以後、本オブジェクトに対するすべてのポストされたメッセージは処理されます。
     */
    public synchronized void start() {
        // Calling start() while already running does nothing, so the buffer is replayed at most
        // once per start.
        if(mHandler == null) {
            // Each start creates a new thread, because the previous one had its looper quit by
            // stop().
            HandlerThread handlerThread = new HandlerThread(mThreadName);
            handlerThread.start();
            // HandlerThread.getLooper() waits until the new thread has prepared its looper, so the
            // Handler is valid at once.
            mHandler = new Handler(handlerThread.getLooper(), mCallback);
            // Replaying in list order keeps Messages and Runnables in the relative order they were
            // submitted while stopped.
            for(Object pendingTask: mPendingMessages) {
                if(pendingTask instanceof Message) {
                    mHandler.sendMessage((Message)pendingTask);
                }
                else {
                    // Only post() adds non-Message entries, so anything else here is a Runnable.
                    mHandler.post((Runnable)pendingTask);
                }
            }
            // Clearing after replay keeps a later stop/start cycle from sending the same entries
            // twice.
            mPendingMessages.clear();
        }
    }

    /**
     * 本オブジェクトを停止させます。
     * このメソッドを呼び出した後は、処理中のメッセージの処理が終わり次第、Callbackのメッセージ処理メソッドはコールされなくなります。
     * 但し、すでにキューイングされているメッセージは削除されません。
     * 必要ならこのメソッド実行前にremoveMessages()などで削除しておく必要があります。
     */
    public synchronized void stop() {
        if(mHandler != null) {
            // 既にpostされているメッセージの処理が完了してから停止するように、ストップ用のメッセージをポストする。
            // このメッセージの処理が実行された時点でのみループを停止するため、本SuspendableHandlerが処理しようとしているメッセージは削除されない。
            mHandler.post(mStopperTask);
            // Dropping the Handler right after the stopper is queued means anything sent from now
            // on is buffered for the next start instead of landing behind the stopper on a thread
            // that is about to quit.
            mHandler = null;
        }
    }

    /**
     * メッセージを処理するキューにメッセージを追加します。
     * 以前に予約されていたメッセージは削除されません。
     * @param message 追加するメッセージ
     */
    public synchronized void sendMessage(Message message) {
        if(mHandler != null) {
            mHandler.sendMessage(message);
        }
        else {
            // The buffered Message gets its target only when Handler.sendMessage is called during
            // replay in start().
            mPendingMessages.add(message);
        }
    }

    /**
     * メッセージを処理するキューにメッセージを追加します。
     * 以前に予約されていたメッセージは削除されません
     * 内部的にメッセージを生成して上記のsendMessageを呼び出す
     * @param what メッセージ種別
     * @param arg1 メッセージ引数１
     * @param arg2 メッセージ引数２
     * @param obj  メッセージとともに送るオブジェクト
     */
    public void sendMessage(int what, int arg1, int arg2, Object obj) {
        // Message.obtain() reuses a pooled Message rather than allocating one each time.
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        this.sendMessage(message);
    }

    /**
     * メッセージを処理するキューにメッセージを追加します。( objは null 固定)
     * 以前に予約されていたメッセージは削除されません
     * @param what メッセージ種別
     * @param arg1 メッセージ引数１
     * @param arg2 メッセージ引数２
     */
    public void sendMessage(int what, int arg1, int arg2) {
        this.sendMessage(what, arg1, arg2, null);
    }

    /**
     * メッセージを処理するキューにメッセージを追加します。( arg1,arg2 は 0 固定)
     * 以前に予約されていたメッセージは削除されません。
     * @param what メッセージ種別
     * @param obj メッセージとともに送るオブジェクト
     */
    public void sendMessage(int what, Object obj) {
        this.sendMessage(what, 0, 0, obj);
    }

    /**
     * メッセージを処理するキューにメッセージを追加します。( arg1,arg2 は 0,obj は null 固定)
     * 以前に予約されていたメッセージは削除されません。
     */
    public void sendEmptyMessage(int what) {
        this.sendMessage(what, 0, 0, null);
    }

    /**
     * メッセージを処理するキューにRunnableオブジェクトを追加します。
     * 以前に予約されていたメッセージは削除されません
     * @param runnableObject キューに追加するオブジェクト
     */
    public synchronized void post(final Runnable runnableObject) {
        if(mHandler != null) {
            mHandler.post(runnableObject);
        }
        else {
            mPendingMessages.add(runnableObject);
        }
    }

    /**
     * what値が指定されているメッセージをキューから削除します。
     * 今現在処理されているものは削除されません。
     * @param what そのmsg値がwhatの値に一致するものは削除されます。
     */
    public synchronized void removeMessages(final int what) {
        if(mHandler != null) {
            mHandler.removeMessages(what);
        }
        else {
            // While stopped, only buffered Message entries are matched on what; buffered Runnables
            // are kept.
            for(Iterator<Object> messageIter = mPendingMessages.iterator();
                    messageIter.hasNext();) {
                Object pendingMessage = messageIter.next();
                if(pendingMessage instanceof Message) {
                    Message message = (Message)pendingMessage;
                    if(message.what == what) {
                        messageIter.remove();
                        // A removed Message will never be sent, so it is handed back to the pool
                        // here.
                        message.recycle();
                    }
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Queues the quit task for any thread still running when this object is finalized.
        this.stop();
        super.finalize();
    }
}
