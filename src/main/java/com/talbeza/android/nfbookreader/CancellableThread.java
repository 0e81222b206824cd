/*
 * A Thread with a cancel flag that code running on it must poll. cancel() only sets the flag and
 * does not interrupt or stop the thread.
 */
package com.talbeza.android.nfbookreader;

/**
 * キャンセル要求を受け付けるスレッド。
 * cancel()が呼ばれた後はisCancelRequested()がtrueを返す。それ以前はfalseを返す。
 */
public class CancellableThread extends Thread {
	
	private volatile boolean mCancelRequested = false;
	
	public CancellableThread() {
		super();
	}
	
	public CancellableThread(Runnable runnable) {
		super(runnable);
	}
	
	public void cancel() {
		mCancelRequested = true;
	}
	
	public boolean isCancelRequested() {
		return mCancelRequested;
	}

}
