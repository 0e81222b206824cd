/*
 * Decodes encoded image bytes into ARGB pixel arrays on a background thread and hands the result
 * to native code on the handler's thread. AsyncDecodeImage cancels any decode in flight and any
 * pending callback, then starts a new thread that runs a DecodeRun. The worker fills the shared
 * mColor, mWidth, mHeight and mDecodeResult fields and posts mCallBackRunnable, which reads those
 * fields and calls the native callback. Each DecodeRun has its own cancel flag, so an older worker
 * that finishes late does not publish its pixels. releaseMemory detaches the handler and the
 * callback, so no further results are posted.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.nio.IntBuffer;

import jp.co.welrirel.android.xmdf.app.XmdfUIBase;

public class XmdfImageDecoder {

	/**
	 * Result codes passed to native code: 0 on success, -17 when memory runs out on both tries,
	 * -255 for other failures.
	 */
	private static final int BV_NO_ERROR = 0;
	private static final int BV_ERROR_ALLOCATE = -17;
	private static final int BV_ERROR = -255;
	
	private Handler mHandler = null;
	/**
	 * IDs returned by AsyncDecodeImage start at 0 and are not used to match callbacks or cancels.
	 */
	private int mDecodeID = 0;
	private Runnable mCallBackRunnable = new Runnable() {
		public void run() {
			try {
				AsyncDecodeImageHandler(mColor, mWidth, mHeight, mDecodeInfo, mDecodeResult);
			} catch(Exception e) {
				XmdfUIBase.onXmdfException(e, mXmdfExceptionListener);
			}
		}
	};

	private DecodeRun mDecodeRunnable = null;

	private int[] mColor = null;
	private int mWidth = 0;
	private int mHeight = 0;
	private int mDecodeInfo = 0;
	private int mDecodeResult = 0;
	
	private XmdfUIBase.OnXmdfExceptionListener mXmdfExceptionListener = null;
	
	public XmdfImageDecoder(Handler pHandler, XmdfUIBase.OnXmdfExceptionListener l){
		mHandler = pHandler;
		mXmdfExceptionListener = l;
	}
	
	
	
    public void destroy() {
		mColor = null;
	}

	public interface OnAsyncDecodeRequestListener {
		public void onAsyncDecodeRequest();
	}
	
	private volatile OnAsyncDecodeRequestListener mAsyncDecodeRequestListener = null;

	public void setOnAsyncDecodeRequestListener(OnAsyncDecodeRequestListener l) {
		mAsyncDecodeRequestListener = l;
	}
	
	public int AsyncDecodeImage(byte[] pImageData, int pDecodeinfo) {
		
		if (mAsyncDecodeRequestListener != null) {
			mAsyncDecodeRequestListener.onAsyncDecodeRequest();
		}
		// The swap runs under the same lock the worker holds while publishing. A worker is
		// therefore either flagged before it publishes, or its already posted callback is removed
		// here.
		synchronized (this) {
			if (mDecodeRunnable != null) {
				mDecodeRunnable.mIsDecodeCancel = true;
			}
			if (mHandler != null) {
				mHandler.removeCallbacks(mCallBackRunnable);
			}
			mColor = null;
			mDecodeInfo = pDecodeinfo;
			mDecodeRunnable = new DecodeRun(pImageData);
		}
		Thread _thread = new Thread(mDecodeRunnable);
		
		_thread.start();
		
		// Returns the value before the increment, so the first call returns 0.
		return mDecodeID++;
	}

	/**
	 * requestId is ignored; the current decode, if any, is cancelled and its pending callback
	 * removed.
	 */
	public void CancelAsyncDecode(int requestId) {
		if (mDecodeRunnable != null){
			mDecodeRunnable.mIsDecodeCancel = true;
		}
		if (mCallBackRunnable != null){
			mHandler.removeCallbacks(mCallBackRunnable);
		}
		mColor = null;
	}
	
	private class DecodeRun implements Runnable {
		private byte [] mImageData = null;
		public boolean mIsDecodeCancel = false;
		public DecodeRun(byte[] pImageData){
			mImageData = pImageData;
		}
		/**
		 * An OutOfMemoryError gets one retry after System.gc. A second one reports
		 * BV_ERROR_ALLOCATE, any Exception reports BV_ERROR, and a cancelled decode reports
		 * nothing.
		 */
		public	void run(){
			try{
				decode();
			} catch (OutOfMemoryError e){
				if (mIsDecodeCancel){
				} else {
					try {
						// Free memory before retrying once
						System.gc();
						decode();
					} catch (OutOfMemoryError errorMemory){
						if (mIsDecodeCancel){
						} else {
							mDecodeResult = BV_ERROR_ALLOCATE;
							postCallBack();
						}
					} catch (Exception errorUndefined){
						if (mIsDecodeCancel){
						} else {
							mDecodeResult = BV_ERROR;
							postCallBack();
						}
					}
				}
			} catch (Exception e) {
				if (mIsDecodeCancel){
				} else {
					mDecodeResult = BV_ERROR;
					postCallBack();
				}
			}
		}
		private	void decode() throws Exception  {
			Bitmap _bitmap = null;
			IntBuffer _intBuffer = null;
			try {
				  BitmapFactory.Options _option = new BitmapFactory.Options();
				  _option.inPreferredConfig = Bitmap.Config.ARGB_8888;

				if (mIsDecodeCancel){
					_bitmap = null;
					mImageData = null;
				} else {
					// decodeByteArray returns null for data it cannot decode; getWidth then throws
					// NullPointerException, which run reports as BV_ERROR.
					_bitmap = BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length, _option);
					int _width = _bitmap.getWidth();
					int _height = _bitmap.getHeight();
					if (mIsDecodeCancel){
						mImageData = null;
						_bitmap.recycle();
					}
					else {
						
						// Holds one int per pixel, so 100×50 gives 5000 ints; if the decoded
						// config is not ARGB_8888, the array keeps the zeros it was allocated
						// with.
						_intBuffer = IntBuffer.allocate(_width * _height);
						if(_bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
							_bitmap.getPixels(_intBuffer.array(), 0, _width, 0, 0,_width, _height);
						}

						mImageData = null;
						_bitmap.recycle();
						_bitmap = null;
						// Rechecks the cancel flag under the lock AsyncDecodeImage holds while
						// cancelling, so pixels from a superseded request are not published.
						synchronized (XmdfImageDecoder.this) {
							if (mIsDecodeCancel){
							}
							else {
								mColor = _intBuffer.array();
								mWidth = _width;
								mHeight = _height;
								mDecodeResult = 0;
								postCallBack();
							}
						}
						// clear only resets position and limit; the array already handed over in
						// mColor keeps its contents.
						_intBuffer.clear();
					}
				}
			} catch (OutOfMemoryError e) {
				// Frees what was allocated and resets the shared fields before rethrowing to run,
				// which decides whether to retry or report.
				if (_bitmap != null) {
					_bitmap.recycle(); 
					_bitmap = null;
				}
				if (_intBuffer != null) {
					_intBuffer.clear();
				}
				mColor = null;
				mWidth = 0;
				mHeight = 0;
				mDecodeResult = BV_ERROR;
				throw e;
			}
		}
	}
	
	
	
	public void AsyncDecodeImageHandler(int [] pImageData, int pWidth, int pHeight, 
			int pDecodeinfo, int pDecodeResult){
		// Forwards to the native library loaded in the static block.
		JNI_AsyncDecodeImageCallBack(pImageData, pWidth, pHeight, pDecodeinfo, mDecodeResult);
	}
	private native int JNI_AsyncDecodeImageCallBack(int [] pImageData, int pWidth, int pHeight, 
			int pDecodeinfo, int pDecodeResult);

	/**
	 * Afterwards postCallBack finds a null handler and posts nothing, so a decode still running
	 * finishes without delivering a result.
	 */
	public void releaseMemory() {
		mColor = null;
		if (mHandler != null) {
			mHandler.removeCallbacks(mCallBackRunnable);
			mHandler.removeCallbacks(mDecodeRunnable);
			mHandler.removeCallbacks(null);
		}
		mHandler = null;
		mCallBackRunnable = null;
		mDecodeRunnable = null;
		mAsyncDecodeRequestListener = null;
	}

	private void postCallBack() {
		// Copies the fields to locals, so a releaseMemory call on another thread between the null
		// check and the post cannot cause a NullPointerException.
		Handler _handler = mHandler;
		Runnable _callBack = mCallBackRunnable;
		if (_handler != null && _callBack != null) {
			_handler.post(_callBack);
		}
	}
	
    static{
        // Loads the library implementing JNI_AsyncDecodeImageCallBack when the class is first
        // initialised; if it is missing, UnsatisfiedLinkError is thrown at that point.
        System.loadLibrary("xmdf_CA");
    }

}
