/*
 * Static helpers that rebuild a plain content file from its sibling with the same path and a .enc
 * suffix. A plain file that is not fully downloaded is deleted. The .enc file is then checked for
 * free space, download state and checksum. The native decryptor then writes the plain file using
 * the content license and the device id, and each step reports one CHECK_RESULT code.
 */
package com.selletor.ebook.reader.viewer.magazine;

import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGNativeManager;
import com.selletor.ebook.reader.viewer.common.ContentCheckUtil;

import java.io.IOException;

public class MGViewerUtil
{
	static public int CHECK_RESULT_OK = 0;
	static public int CHECK_RESULT_NG_NO_STORAGE_SPACE = 1;
	static public int CHECK_RESULT_NG_BAD_CONTENT = 2;
	static public int CHECK_RESULT_NG_OTHER = 3;
	static public int CHECK_RESULT_NG_NOT_DOWNLOADED = 4;

	private MGViewerUtil()
	{

	}

	/**
	 * Checks run in this order and the first failure is returned: storage space (using the .enc
	 * file's size as the space needed), then download state, then checksum. An IOException from
	 * the checksum maps to NG_OTHER.
	 */
	private static int checkEncFile(String fname, MGFileManager flmgr, ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil)
	{
		String encPath = getNoSuffixFileName(fname) + ".enc";
		if(!checkNeedDecryptEncFile(fname, flmgr))
		{
			return CHECK_RESULT_OK;
		}

		MGFileManager.removeFile(fname);
		if(!MGFileManager.checkStorageFreeSizeToPath(encPath, MGFileManager.getFileSize(encPath)))
		{
			return CHECK_RESULT_NG_NO_STORAGE_SPACE;
		}

		if(!flmgr.checkDownloaded(encPath))
		{
			return CHECK_RESULT_NG_NOT_DOWNLOADED;
		}

		try
		{
			boolean ret = contentCheckUtil.checkSumWithError(encPath);
			if(!ret)
			{
				return CHECK_RESULT_NG_BAD_CONTENT;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return CHECK_RESULT_NG_OTHER;
		}

		return CHECK_RESULT_OK;
	}

	/**
	 * When the plain file is already complete, OK is returned and decryption is skipped.
	 * devId must be non-null, and its bytes use the platform default charset.
	 */
	public static int checkAndDecryptEncFile(String fname, MGFileManager flmgr,
			MGContentsManager ctmgr, ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil, String devId)
	{
		if(!checkNeedDecryptEncFile(fname, flmgr))
			return CHECK_RESULT_OK;
		int ret = checkEncFile(fname, flmgr, contentCheckUtil);
		if(ret == CHECK_RESULT_OK)
		{
			String encPath = getNoSuffixFileName(fname) + ".enc";
			// The license is loaded for the current content ID. Decryption reads encPath and
			// writes fname, and a false result maps to NG_OTHER.
			byte[] license = MGContentsManager.loadLicenseRawFile(ctmgr.getContentInfo().mContentID);
			boolean decode_ret = MGNativeManager.DecryptContentData(license, devId.getBytes(), encPath, fname);
			ret = decode_ret ? CHECK_RESULT_OK : CHECK_RESULT_NG_OTHER;
		}
		return ret;
	}

	public static void requetRemoveDecryptedFile(String fname, MGFileManager flmgr)
	{
		String encPath = getNoSuffixFileName(fname) + ".enc";
		// The plain file is removed only when a .enc source exists, so a file that has no
		// encrypted sibling is left in place.
		if(MGFileManager.existFile(encPath))
		{
			MGFileManager.removeFile(fname);
		}
	}

	// a file that is not fully downloaded is removed and has to be decrypted again
	public static boolean checkNeedDecryptEncFile(String fname, MGFileManager flmgr)
	{
		boolean need;
		// A downloaded file needs nothing; otherwise the partial file is deleted first, so
		// decryption writes into an empty path.
		if(flmgr.checkDownloaded(fname))
			need = false;
		else
		{
			MGFileManager.removeFile(fname);
			need = true;
		}

		return need;
	}

	public static String getNoSuffixFileName(String path)
	{
		String ret;
		// Only the last path segment is searched for a dot. "/a/b/page.dat" gives "/a/b/page",
		// "/a/v1.0/page" is returned unchanged, and "x.tar.gz" gives "x.tar".
		int lastSlashPos = path.lastIndexOf("/");
		String fileName = path.substring(lastSlashPos + 1);
		int dotPos =  fileName.lastIndexOf(".");
		if(dotPos != -1)
			ret = path.substring(0, path.lastIndexOf("."));
		else
			ret = path;
		return ret;
	}
}
