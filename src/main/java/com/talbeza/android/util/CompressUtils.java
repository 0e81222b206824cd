/*
 * Wraps the java.util.zip Deflater and Inflater to turn a byte array into zlib-format data and
 * back, collecting output through a 128-byte buffer. decompress reports null instead of throwing
 * when data is null, malformed or cut short.
 */
package com.talbeza.android.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/*
 * 共通圧縮・解凍処理
 */
public class CompressUtils {
	private CompressUtils(){
		/* Nothing */
	}
	
	/**
	 * バイトデータ列圧縮
	 * @param srcData		圧縮対象データ
	 * @return byte[] 圧縮データ
	 */
	public static byte[] compress(byte[] srcData){
		// Compressorを作成
	    Deflater compresser = new Deflater();

	    // 圧縮するデータを設定
	    compresser.setInput(srcData);

	    // 圧縮する
	    compresser.setLevel(Deflater.DEFAULT_COMPRESSION);
	    // finish marks the input as complete. Without it, finished() never becomes true and the
	    // loop below would not end.
	    compresser.finish();

	    // 圧縮したデータを受け取るByteArrayOutputStreamを作成
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();

	    // データを圧縮してByteArrayOutputStreamに出力
	    byte[] buf = new byte[128];
	    while(compresser.finished()==false){
	    	int compSize = compresser.deflate(buf);
	        bos.write(buf, 0, compSize);
	    }
	    // end releases the native zlib memory right away rather than at finalization.
	    compresser.end();
	    return bos.toByteArray();
	}
	
	/**
	 * バイトデータ列解凍
	 * @param compData		解凍データ
	 * @return byte[] 解凍データ ※null時解凍失敗
	 */
	public static byte[] decompress(byte[] compData){
		byte[] outBuf=null;
		// An empty array reaches the needsInput check on the first pass and yields null.
		if(compData != null){
			// Decompressorを作成して、圧縮データを渡す
			Inflater inflater = new Inflater();
			inflater.setInput(compData);
		
			// 解凍したデータを受け取るByteArrayOutputStreamを作成
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
			// データを解凍してByteArrayOutputStreamに出力
			byte[] buf = new byte[128];
			while(inflater.finished()==false){
				int count=0;
				try {
					count = inflater.inflate(buf);
				} catch (DataFormatException e) {
					e.printStackTrace();
					inflater.end();
					return outBuf;
				}
				// 入力が途中で終わっている場合はこれ以上進まないため失敗とする
				if(count == 0 && (inflater.needsInput() || inflater.needsDictionary())){
					inflater.end();
					return outBuf;
				}
				bos.write(buf, 0, count);
			}
			
			inflater.end();
			
			outBuf = bos.toByteArray();
		}

		return outBuf;
	}

}
