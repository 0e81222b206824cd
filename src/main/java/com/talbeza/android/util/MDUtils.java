/*
 * Computes hex digests of byte arrays and files, with MD5 as the default. The file checksums hash
 * only a window of the file, either its last size bytes (the default) or its first size bytes, and
 * then an appended key. One overload writes that digest into a separate check file. checkSum
 * recomputes the digest and compares it with that file, trying the tail window first and then the
 * head window. Results are compared or returned through convertByteArrayToHexString.
 */
package com.talbeza.android.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 *   ハッシュ値・チェックサムの計算ユーティリティ
 *
 */
public class MDUtils {
	private static final int BUF_SIZE = 8192;
	private static final String DEFAULT_ALGORITHM = "MD5";
	private static final ReadPos DEFAULT_READ_POS = ReadPos.TAIL;
	
	public static class NoSpaceLeftOnDeviceException extends IOException {
	};
	
	private enum ReadPos {
		HEAD,
		TAIL,
	}
	
	public static String convertByteArrayToHexString(byte[] array) {
	    StringBuilder strBuilder = new StringBuilder(array.length * 2);
	    for (byte b : array) {
	        // Masking with 0xff turns the signed byte into 0..255 first, so byte -1 formats as
	        // "ff" instead of a sign-extended value.
	        String byteStr = Integer.toHexString(b & 0xff);
	        // Integer.toHexString drops the leading zero, so byte 10 gives "a" and is padded to
	        // "0a"; this keeps every byte at exactly two characters.
	        if (byteStr.length() == 1) {
	            strBuilder.append('0');
	        }
	        strBuilder.append(byteStr);
	    }
	    String ret = strBuilder.toString();
	    if(ret.length() != array.length*2) {
	    	new IllegalStateException("ret length is wrang");
	    }
	    return ret;
	}
	
	/**
	 * バイト列からMD5のハッシュ値を計算する
	 * 
	 * @param array
	 * @return 16進数の文字列
	 * @throws NoSuchAlgorithmException
	 */
	public static String getMessageDigest(byte[] array) throws NoSuchAlgorithmException {
		return convertByteArrayToHexString(createMessageDigest(array, DEFAULT_ALGORITHM));
	}

	/**
	 * バイト列からアルゴリズムを指定してハッシュ値を計算する
	 * 
	 * @param array
	 * @param algorithm ハッシュアルゴリズム
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] createMessageDigest(byte[] array, String algorithm) throws NoSuchAlgorithmException {
		MessageDigest digester = MessageDigest.getInstance(algorithm);
		byte[] digest;
		digest = digester.digest(array);
		return digest;
	}

	/**
	 * ファイル名からMD5のハッシュ値を計算する
	 * 
	 * @param filename
	 * @return ハッシュ値
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */	
	public static byte[] createChecksum(String filename) throws NoSuchAlgorithmException, IOException {

	    InputStream fis = new BufferedInputStream(new FileInputStream(filename), BUF_SIZE);
	    byte[] buffer = new byte[BUF_SIZE];
	    // Hashes the whole file in chunks of up to BUF_SIZE bytes; read returns -1 at end of file,
	    // which ends the loop, and empty reads add nothing.
	    MessageDigest complete = MessageDigest.getInstance("MD5");
	    int numRead;

	    do {
	        numRead = fis.read(buffer);
	        if (numRead > 0) {
	            complete.update(buffer, 0, numRead);
	        }
	    } while (numRead != -1);

	    fis.close();
	    return complete.digest();
	}
	
	/**
	 * ファイル名からチェックサムを計算する(ファイルの先頭または末尾のsize分のバイト列のみ)<br/>
	 * 読み込んだバイト列にappendKey の値を加えてダイジェストを算出する
	 * 
	 * @param filename
	 * @param size 読み込むバイト数
	 * @param appendKey ダイジェスト算出時に最後に付け加えるbyte[]
	 * @param algorithm 計算に使用するアルゴリズム
	 * @param readPos 読み込みフェーズ設定（頭から何バイトか、末尾の何バイトか）
	 * @return DIGEST(data + appendKey)
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static byte[] createChecksum(String filename, int size, byte[] appendKey, String algorithm, ReadPos readPos) throws NoSuchAlgorithmException, IOException {
		InputStream fis = new BufferedInputStream(new FileInputStream(filename), BUF_SIZE);
	    byte[] buffer = new byte[BUF_SIZE];
	    MessageDigest complete = MessageDigest.getInstance(algorithm);
	    int readSum = 0;

	    // For TAIL, the stream's available() count is taken as the remaining length: with 10000
	    // bytes and size 4096 it skips 5904 bytes. If the file is no longer than size, nothing is
	    // skipped and the whole file is hashed.
	    if (readPos == ReadPos.TAIL) {
		    long skipSize = fis.available() - size;
		    if(skipSize > 0) {
		    	fis.skip(skipSize);
		    }
	    }
	    
	    int numRead;
	    do {
	    	// Each read asks for the smaller of the buffer length and the bytes still wanted, so
	    	// reading stops once readSum reaches size or the stream ends.
	    	numRead = fis.read(buffer, 0, (size-readSum) > buffer.length ? buffer.length : (size - readSum) );
	    	if (numRead > 0) {
	    		complete.update(buffer, 0, numRead);
	    	}
	    	readSum += numRead;
	    } while (numRead != -1 && readSum < size);

	    fis.close();
	    
	    // appendKey の値を加えてダイジェストを算出する
	    complete.update(appendKey);
	    // The key is hashed after the file window, giving DIGEST(window + appendKey).
	    return complete.digest();
	}
	
	/**
	 * ファイル名からMD5のチェックサムを計算する(ファイルの末尾size分のバイト列のみ)<br/>
	 * @param filename
	 * @param size 読み込むファイルの終わりからのバイト列
	 * @param appendKey ダイジェスト算出時に最後に付け加えるbyte[]
	 * @return DIGEST(data + appendKey)
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static byte[] createChecksum(String filename, int size, byte[] appendKey) throws NoSuchAlgorithmException, IOException {
		return createChecksum(filename, size, appendKey, DEFAULT_ALGORITHM, DEFAULT_READ_POS);
	}
	
	/**
	 * ファイルからMD5のハッシュ値を計算して別のファイル名で保存する
	 * @param basefile
	 * @param chkfile
	 * @param size
	 * @param appendKey
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static byte[] createChecksum(String basefile, String chkfile, int size, byte[] appendKey) throws NoSuchAlgorithmException, IOException {
		byte[] md5 = createChecksum(basefile, size, appendKey);
		// getFreeSizeFromPath reports 0 when it cannot read the volume, so that case also throws;
		// the space checked is that of the volume holding basefile.
		if(FileUtils.getFreeSizeFromPath(basefile) <= md5.length) {
			throw new NoSpaceLeftOnDeviceException();
		}
		// FileOutputStream creates or truncates the check file, which then holds only the raw
		// digest bytes.
		OutputStream fos = new FileOutputStream(chkfile);
		fos.write(md5);
		fos.close();
		return md5;
	}

	/**
	 * ファイルのチェックサムを計算する(size個分のみ)<br/>
	 * 読み込んだバイト列にappendKey の値を加えてダイジェストを算出する<br/>
	 * 
	 * @param filename
	 * @param size 読み込むファイルの終わりからのバイト列
	 * @param appendKey ダイジェスト算出時に最後に付け加えるbyte[]
	 * @return DIGEST(data + appendKey) の16進数文字列
	 * @throws Exception
	 */
	public static String getChecksum(String filename, int size, byte[] appendKey) throws Exception {
		return convertByteArrayToHexString(createChecksum(filename, size, appendKey));
	}

	
	/**
	 * MD5のハッシュのサイズを取得する
	 * @return ハッシュ値のサイズ（取得できなかった場合は 0）
	 */
	public static int getDigestSize() {
		return getDigestSize(DEFAULT_ALGORITHM);
	}
	
	/**
	 * Returns the digest length in bytes, for example 16 for MD5, and 0 when the algorithm name is
	 * unknown.
	 */
	public static int getDigestSize(String algorithm) {
		MessageDigest complete = null;
		try {
			complete = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return 0;
		}
		return complete.getDigestLength();
	}
	
	/**
	 * chkFilename内に保存された値とtargetFilenameから算出した値が一致するかチェックする
	 * @param chkFilename
	 * @param targetFilename
	 * @param size
	 * @param appendKey
	 * @return 一致していたらtrue
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static boolean checkSum(String chkFilename, String targetFilename, int size, byte[] appendKey) throws NoSuchAlgorithmException, IOException {
		// The stored bytes are read into an array sized to the freshly computed digest, so the
		// check file is expected to hold one raw digest as written above.
		byte[] targetChk = createChecksum(targetFilename, size, appendKey);
		byte[] baseChk = new byte[targetChk.length];

		//	チェックファイルに保存された値を読み込む
		InputStream is = new FileInputStream(chkFilename);
		int readSum = 0;
		int readNum = 0;
		// A read may return fewer bytes than asked, so the loop keeps reading at offset readSum
		// until the array is full or the stream ends.
		do{
			readNum = is.read(baseChk, readSum, baseChk.length - readSum);
			readSum += readNum;
		}while(readNum != -1 && readSum != baseChk.length);
		is.close();
		
		if(convertByteArrayToHexString(baseChk).equals(convertByteArrayToHexString(targetChk))){
			return true;
		}
		
		//	末尾で計算した値が一致しない場合は、先頭から計算した値で比較する
		targetChk = createChecksum(targetFilename, size, appendKey, DEFAULT_ALGORITHM, ReadPos.HEAD);
		if(convertByteArrayToHexString(baseChk).equals(convertByteArrayToHexString(targetChk))){
			return true;
		}
		return false;
	}
}
