/*
 * Passes results sent as messages to a callback, running it on a given looper's thread, or on the
 * caller's own looper by default. handleMessage casts msg.obj to T without a check, so senders
 * must put a T or null there.
 */
package com.talbeza.android.nfbookreader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ResultHandler<T> extends Handler {
    private final ResultCallback<? super T> mCallback;
    
    public ResultHandler(ResultCallback<? super T> callback, Looper looper) {
        super(looper);
        if (callback == null)
            throw new NullPointerException();
        mCallback = callback;
    }
    
    public ResultHandler(ResultCallback<? super T> callback) {
        this(callback, Looper.myLooper());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        T result = (T) msg.obj;
        mCallback.receiveResult(result);
    }
}
