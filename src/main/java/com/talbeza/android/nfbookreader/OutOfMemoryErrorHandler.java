package com.talbeza.android.nfbookreader;

import java.util.EventListener;

/**
 * OutOfMemoryErrorが発生した際の処理を実装する。
 */
public interface OutOfMemoryErrorHandler extends EventListener {
    /**
     * OutOfMemoryErrorが発生した際の処理。
     *
     * @param e OutOfMemoryError
     */
	void onOutOfMemoryError(OutOfMemoryError e);
}
