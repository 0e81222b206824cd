package com.talbeza.netad;

/**
 * OutOfMemoryErrorの状態を通知するためのリスナー
 * リスナーはConfigにputValueする。
 * 例：
 * 　Config config = Config.getInstance();
 * 　config.putValue("OutOfMemoryErrorListener", this);
 * 
 */
public interface OutOfMemoryErrorListener {

    /**
     * OutOfMemoryErrorが発生したタイミング
     * 
     */
    public void onOutOfMemoryError();
}
