package com.talbeza.android.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public final class FileUtils {
    /** 
     * DataディレクトリのFreeサイズ確認時に、
     * 20MByteだけ余裕を残しておくようにする。
     */
    private static final long DATA_DIR_THRESHOLD_SIZE = 20971520; // 20MB
    
    private FileUtils() {
        // コンストラクターを privateにして外部からの Instance生成を防ぐ。
    }
    
    /**
     * Dataディレクトリの空きサイズを取得する。
     * @return 空きサイズ(byte)
     */
    private static long getDataFreeSize() {
        File dataDir = Environment.getDataDirectory();
        return getFreeSizeFromPath(dataDir.getAbsolutePath());
    }
    
    /**
     * DataディレクトリのFreeSizeが指定サイズ以上あるかチェックする。
     * @param useSize 利用予定のサイズ(byte)
     * @return indicate whether the amount to be used has remaining.
     * @see {@link #DATA_DIR_THRESHOLD_SIZE}
     */
    public static boolean checkDataFreeSize(long useSize) {
        long freeSize = getDataFreeSize();
        // With useSize of 1 MB (1048576), this passes only when at least 22020096 bytes are free.
        return (freeSize >= (DATA_DIR_THRESHOLD_SIZE + useSize)); 
    }
    
    /**
     * 指定パスがデータディレクトリ配下かどうかを判定する。
     * @param path 判定させたいパス名
     * @return 指定パスがデータディレクトリ配下の場合は <code>true</code>,それ以外は<code>false</code>
     */
    public static boolean isDataPath(String path) {
        boolean isDataPath = false;
        File dataDir = Environment.getDataDirectory();
        // This is a plain string prefix test on the path as given, so a relative path never
        // matches; a null path throws NullPointerException.
        if (path.startsWith(dataDir.getAbsolutePath())) {
            isDataPath = true;
        }
        
        return isDataPath;
    }
    
    /**
     * 指定ファイルの空きサイズを取得する。
     * 指定したファイルが存在しない場合は親ディレクトリの空きサイズを返す。
     * 空きサイズを取得できなかった場合は 0 を返す。
     * @param path パス(ファイル or ディレクトリ)名
     * @return 指定ファイルの空きサイズ(byte)
     */
    public static long getFreeSizeFromPath(String path) {
        File targetFile = new File(path);
        // A file that does not exist yet is checked against its parent, the volume it would be
        // created on; only one level is climbed.
        if (targetFile.exists() == false) {
            targetFile = targetFile.getParentFile();
        }
        long freeSize = 0;
        try {
            StatFs fs = new StatFs(targetFile.getAbsolutePath());
            long availBlock = fs.getAvailableBlocks();
            long blockSize = fs.getBlockSize();
            // getAvailableBlocks and getBlockSize return int; they are stored in longs first, so
            // the product cannot overflow int. For example, 1000 blocks × 4096 = 4096000 bytes.
            freeSize = availBlock * blockSize ;
        } catch (IllegalArgumentException e) {
        }

        return freeSize;
    }
    
    /**
     * 指定パスの空きサイズが指定サイズ以上あるかチェックする。
     * 内部的にこのメソッド呼び出すと、実際には getFreeSizeFromPath() が呼び出されることに注意。
     * @param path パス(ファイル or ディレクトリ)名
     * @param useSize 利用予定のサイズ(byte)
     * @return indicate whether the amount to be used has remaining.
     */
    public static boolean checkFreeSizeFromPath(String path, long useSize) {
        // Data paths keep the 20 MB reserve; other volumes only need useSize.
        if (isDataPath(path)) {
            return checkDataFreeSize(useSize);
        }
        else {
            long freeSize = getFreeSizeFromPath(path);
            return (freeSize >= useSize);
        }
    }
    
    /**
     * フォルダを作る。
     * @param stringDirectory String of directory.
     * @return If you make director successfully, return true. Otherwise return false.
     * @see File#mkdirs()
     */
    public static boolean mkdirs(String stringDirectory) {
    	if(stringDirectory == null) {
    		Log.e("PUBLIS", "FileUtils#mkdirs failed. input directory is null!!");
    		return false;
    	}
    	File directory = new File(stringDirectory);
    	if(directory.exists()) {
    		if(directory.isDirectory()) {
    			return true;
    		} else {
    			// A plain file that sits at the path is removed so a directory can be made in its
    			// place; if the delete fails, mkdirs returns false.
    			directory.delete();
    		}
    	}
    	return directory.mkdirs();
    }
}
