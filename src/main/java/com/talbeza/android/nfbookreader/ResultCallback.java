/*
 * Single-method callback that receives one result of type T.
 */
package com.talbeza.android.nfbookreader;

public interface ResultCallback<T> {
    public void receiveResult(T result);
}
