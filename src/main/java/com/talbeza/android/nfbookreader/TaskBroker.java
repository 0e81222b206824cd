/*
 * A one-shot Future that a worker thread completes with setResult or setException, or that a
 * caller ends early with cancel. Each of these transitions runs under mLock. Each one leaves
 * RUNNING, calls onDone to wake threads blocked in the get variants, and sends every Message
 * registered through addDoneMessage. The parameter P rides along for the worker to read through
 * getParameter. Once done, the get methods return the result or throw CancellationException or
 * ExecutionException.
 */
package com.talbeza.android.nfbookreader;

import android.os.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class TaskBroker<P, R> implements Future<R> {
    private final P mParameter;
    /**
     * Created on the first addDoneMessage and set back to null once onDone has sent its contents.
     */
    private Collection<Message> mDoneMessages;
    private final Lock mLock = new ReentrantLock();
    private final Condition mDoneCondition = mLock.newCondition();
    /**
     * Volatile so isDone and isCancelled can read it without the lock; every write happens under
     * mLock.
     */
    private volatile State mState = State.RUNNING;
    /**
     * Set only by setException and read by getOrThrow.
     */
    private ExecutionException mException;
    private R mResult;

    /**
     * RUNNING moves to FINISHED once, or to CANCELLED; nothing ever moves back to RUNNING.
     */
    private enum State {
        RUNNING, FINISHED, CANCELLED
    }

    public TaskBroker(P parameter) {
        this.mParameter = parameter;
    }

    /**
     * パラメータを取得します。
     * @return パラメータ。
     */
    public P getParameter() {
        return mParameter;
    }

    /**
     * 終了通知を行うメッセージを設定します。
     * すでに処理が終了している場合は、メッセージを直ちに送信します。
     * @param message メッセージオブジェクト。targetフィールドは呼び出し側で設定されている必要が有る。
     */
    public void addDoneMessage(Message message) {
        if(message == null) {
            throw new NullPointerException();
        }
        mLock.lock();
        try {
            // Checking done-ness under the lock closes the race with onDone: the message is either
            // stored before the transition and sent by onDone, or it sees the finished state and
            // is sent here, so it is sent exactly once.
            if(isDone()) {
                message.sendToTarget();
            }
            else {
                if(mDoneMessages == null) {
                    mDoneMessages = new ArrayList<Message>();
                }
                mDoneMessages.add(message);
            }
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * 処理終了時の結果をセットします。
     * @param result 結果オブジェクト。
     * @return 結果を処理呼び出し側に通知できた場合はtrue、できなかった場合（キャンセルされたときなど）はfalse
     * @throws IllegalStateException すでに属性値のセットが行われている場合
     */
    public boolean setResult(R result) {
        mLock.lock();
        try {
            // A result arriving after cancel is dropped and reported as false, while a second
            // result or exception after finishing throws.
            switch(mState) {
            case RUNNING:
                mState = State.FINISHED;
                mResult = result;
                onDone();
                return true;
            case FINISHED:
                throw new IllegalStateException();
            case CANCELLED:
                return false;
            default:
                throw new AssertionError();
            }
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * 処理中にスローされた例外に関する情報をセットします。
     * @param throwable 発生した例外オブジェクト。
     * @return 結果を処理呼び出し側に通知できた場合はtrue、できなかった場合（キャンセルされたときなど）はfalse
     * @throws IllegalStateException すでに属性値のセットが行われている場合
     */
    public boolean setException(Throwable throwable) {
        mLock.lock();
        try {
            switch(mState) {
            case RUNNING:
                mState = State.FINISHED;
                // The throwable is wrapped once, so every get call rethrows the same
                // ExecutionException instance.
                mException = new ExecutionException(throwable);
                onDone();
                return true;
            case FINISHED:
                throw new IllegalStateException();
            case CANCELLED:
                return false;
            default:
                throw new AssertionError();
            }
        }
        finally {
            mLock.unlock();
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        mLock.lock();
        try {
            // Only a finished task refuses cancellation; cancelling an already cancelled one sets
            // CANCELLED again, signals again and returns true.
            if(mState == State.FINISHED) {
                return false;
            }
            //mayInterruptIfRunningは無視
            mState = State.CANCELLED;
            onDone();
            return true;
        }
        finally {
            mLock.unlock();
        }
    }

    private void onDone() {
        // signalAll requires mLock to be held, which every caller of onDone guarantees.
        mDoneCondition.signalAll();
        if(mDoneMessages != null) {
            for(Message message: mDoneMessages) {
                message.sendToTarget();
            }
            // Nulling the list means a repeat onDone, such as a second cancel, sends nothing
            // twice.
            mDoneMessages = null;
        }
    }

    @Override
    public boolean isCancelled() {
        return mState == State.CANCELLED;
    }

    @Override
    public boolean isDone() {
        return mState != State.RUNNING;
    }

    @Override
    public R get() throws InterruptedException, ExecutionException {
        mLock.lock();
        try {
            // The loop re-checks the state after each wakeup, since await can return spuriously.
            while(!isDone()) {
                mDoneCondition.await();
            }
            return getOrThrow();
        }
        finally {
            mLock.unlock();
        }
    }

    @Override
    public R get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        mLock.lock();
        try {
            // For example, a timeout of 2 SECONDS becomes 2,000,000,000 ns; awaitNanos returns the
            // time left, and once that reaches 0 or less a still-running task throws
            // TimeoutException, as a timeout of 0 does immediately.
            long nanos = unit.toNanos(timeout);
            while(!isDone()) {
                if(nanos <= 0) {
                    throw new TimeoutException();
                }
                nanos = mDoneCondition.awaitNanos(nanos);
            }
            return getOrThrow();
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * Interruptが発生しても無視して処理結果を待ちます。
     * @throws ExecutionException 処理実行中に例外が発生した場合
     * @throws CancellationException 事前にキャンセルが行われている場合
     */
    public R getUninterruptibly() throws ExecutionException {
        mLock.lock();
        try {
            while(!isDone()) {
                // Interrupts do not end this wait; awaitUninterruptibly leaves the thread's
                // interrupt status set when it returns.
                mDoneCondition.awaitUninterruptibly();
            }
            return getOrThrow();
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * 属性isDoneがtrueのときのみ呼び出される。
     * @throws CancellationException
     * @throws ExecutionException
     * @return 処理結果
     */
    private R getOrThrow() throws ExecutionException {
        // Cancellation is checked first; a task that finished with setResult(null) returns null
        // here.
        if(mState == State.CANCELLED) {
            throw new CancellationException();
        }
        else if(mException != null) {
            throw mException;
        }
        return mResult;
    }
}
