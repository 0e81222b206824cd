/*
 * Resolves relative file names against shared lists of read and write storage roots, or against
 * SLIM.APPLICATION_DATA_DIR, and then creates, copies, moves, deletes, checksums and extracts
 * files there. Many filesystem calls are wrapped in a fair two-permit semaphore, so at most two
 * guarded I/O operations run at once across all instances. The root lists are static and are
 * swapped as whole arrays under a read-write lock, and lookups take that lock while they scan.
 * Streams and archive entries are written to disk by copyInputStream, and verifyFile then writes a
 * sibling "_dat" checksum that later existence and download checks read back. initStorage prepares
 * the base and tmp directories and refreshes StorageManager's path setting, and setManager must
 * supply the database manager before jar content JSON is registered.
 */
package com.selletor.ebook.reader.common;

import android.content.Context;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbeza.android.util.FileUtils;
import com.talbeza.android.util.MDUtils;
import com.selletor.ebook.reader.PBApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Instance methods use the per-object StorageManager and database manager, while the static
 * helpers share the class-wide root lists and semaphore, so static and instance calls compete for
 * the same two permits.
 */
public class MGFileManager {
	
    /**
     * Used only to open raw jar resources in copyJarRawToStorage.
     */
    private final Context context;
	
	/**
	 * Upper bound on the copy buffer. copyInputStream shrinks it to body_size when that is
	 * positive and smaller, and ungzipFile always uses the full size.
	 */
	public static final int BUFFER_SIZE = 256000;
	/**
	 * Checksum creation and checking both pass this same value to MDUtils.
	 */
	public static final int VERIFY_FILE_SIZE = 1024;
	
	// ストレージ処理の結果コード
	public static final int MGV_STORAGE_RESPONSECODE_OK = 0;
	/**
	 * Negative codes tell failure kinds apart. Callers compare against these exact values: only OK
	 * counts as success, plus ALREADYEXIST when overwrite is off.
	 */
	public static final int MGV_STORAGE_RESPONSECODE_NOTEMPTY = -50;
	public static final int MGV_STORAGE_RESPONSECODE_WRITEFAILED = -51;
	public static final int MGV_STORAGE_RESPONSECODE_ALREADYEXIST = -53;
	public static final int MGV_STORAGE_RESPONSECODE_CANCELLED = -52;

	/**
	 * Counts copyInputStream calls across threads. Every CYCLE_GC_WITH_CALLED_COUNT-th call
	 * requests a garbage collection.
	 */
	private final AtomicInteger mCalledCounterForCopyInputStreamToStorage = new AtomicInteger(0);
	public static final int CYCLE_GC_WITH_CALLED_COUNT = 3;

	/**
	 * Created in the constructor for each instance. destroy forwards to it.
	 */
	private final StorageManager mStorageManager;

	/**
	 * Passed to MGContentsManager.addContentInfo when jar content JSON is registered.
	 */
	private final String mDeviceId;
		
	private final String mOldDeviceId;
	
	/**
	 * Volatile, so a manager set by setManager on one thread is seen by copying threads. It stays
	 * null until setManager runs.
	 */
	private volatile MGDatabaseManager mDatabaseManager;
		
	/**
	 * Relative name of the temporary directory that initStorage creates both under storage and
	 * under the data directory.
	 */
	public static final String TMP_DIR_NAME = "tmp";
	
	/**
	 * Permit count of sIoAvailable. The semaphore is fair, so waiting threads receive permits in
	 * arrival order.
	 */
	public static final int MAX_IO_AVAILABLE = 2;
	
	// シンクロナイザーを上限MAX_IO_AVAILABLEに設定します。
	private static final Semaphore sIoAvailable = new Semaphore(MAX_IO_AVAILABLE, true);
	
	/**
	 * Static and volatile, so every instance sees the same lists. They are replaced as whole
	 * arrays while the write lock is held.
	 */
	private static volatile String[] sReadStoragePaths = StorageManager.getOriginalReadPath();
	private static volatile String[] sWriteStoragePaths = StorageManager.getOriginalWritePath();
	/**
	 * Guards replacement of both root arrays against the scans in newFileToPath,
	 * getEnableStoragePath and the primary free-size checks.
	 */
	private static final ReadWriteLock sStoragePathsLock = new ReentrantReadWriteLock();
	private static final Lock sStoragePathsReadLock = sStoragePathsLock.readLock();
	private static final Lock sStoragePathsWriteLock = sStoragePathsLock.writeLock();
	
	/**
	 * ストレージアップデート結果
	 */
	public enum StorageUpdateResult {
		OK, 
		ERROR,
		/**
		 * This class never produces SETTING_REQUEST or STORAGE_SELECTING itself. They can only
		 * reach callers as StorageManager results passed back by initStorage and
		 * updateStoragePathSetting.
		 */
		SETTING_REQUEST,
		STORAGE_SELECTING,
	}
	
	/**
	 * コンストラクタ
	 */
	public MGFileManager(Context context, String newDeviceId, String oldDeviceId) {
		this.context = context;
		// Each instance builds its own StorageManager, while the root paths it feeds are
		// class-wide.
		mStorageManager = new StorageManager(context);
		mDeviceId = newDeviceId;
		mOldDeviceId = oldDeviceId;
	}

	/**
	 * マネージャーを設定します。
	 * @param manager
	 */
	public void setManager(MGDatabaseManager manager) {
		// Must run before copyJarInputStreamToStorage meets a content JSON entry with useJsonParse
		// set; otherwise addContentInfo receives null.
		mDatabaseManager = manager;
	}
	
	/**
	 * ストレージの初期化を行います。
	 *
	 * @param deleteInternalTmp
	 *            trueの場合、内部ストレージにあるの一時ディレクトリを削除します
	 */
	public StorageUpdateResult initStorage(boolean deleteInternalTmp) {
		// Local failures are kept here and reported only if the StorageManager update succeeds.
		// The updater's own error value takes priority.
		StorageUpdateResult result = StorageUpdateResult.OK;
		// The read lock keeps the read roots from being swapped while base directories are created
		// under each of them.
		sStoragePathsReadLock.lock(); // ロック
		try {
			// ベースディレクトリの作成
			if (!existsDirFromAbsPaths(sReadStoragePaths, true)) {
				// existsDirFromAbsPaths tries to create every read root and succeeds if any one
				// exists, so this is set only when none can be created.
				result = StorageUpdateResult.ERROR;
			}
		} finally {
			sStoragePathsReadLock.unlock(); // アンロック
		}
		
		// 一時ディレクトリの作成
		if (!existsDir(TMP_DIR_NAME, true)) {
			// This result is returned when the storage-path update below succeeds.
			result = StorageUpdateResult.ERROR;
		}
		// The result of creating the data-directory tmp folder is ignored, and the method carries
		// on.
		if (!existDirDataDir(TMP_DIR_NAME, true)) {
			// TODO内部ストレージにフォルダが作成できない場合は以降機能しない事を
			// 考慮しなければならない。
		}

		// 内部ストレージにある一時ディレクトリを削除
		if (deleteInternalTmp) {
			// 一時ファイルも削除
			StorageUpdateResult ret =  removeMatchFilesDataDir(TMP_DIR_NAME, ".*_");
			// An error here returns at once and skips updateStoragePathSetting entirely.
			if(ret != StorageUpdateResult.OK) {
				return ret;
			}
		}
		
		StorageUpdateResult ret= mStorageManager.updateStoragePathSetting();
		if(ret != StorageUpdateResult.OK) {
			// Outcomes: if the update fails, getErrorValue() is returned; if the update succeeds
			// but a directory step failed, ERROR is returned; if both succeed, OK is returned.
			ret = mStorageManager.getErrorValue();
		} else if (result != StorageUpdateResult.OK) {
			ret = result;
		}
		return ret;
	}
	
	/**
	 * ストレージの設定の更新を行います
	 * @return 結果
	 */
	public StorageUpdateResult updateStoragePathSetting(){
	    // Unlike initStorage, no directories are created and no tmp files are removed.
	    return mStorageManager.updateStoragePathSetting();
	}
	
	/**
	 * ストレージ状態変更のブロードキャストを受けるための
	 * IntentFilterを取得します
	 * @return IntentFilter
	 */
	public static IntentFilter getActivityFilter()
	{
	    return StorageManager.getActivityFilter();
	}

	/**
	 * ストレージのアクティビティフィルター
	 * @return
	 */
	public static IntentFilter getSettingDownloadTargetActivityFilter(){
		return StorageManager.getSettingDownloadTargetActivityFilter();
	}
	
    /**
     * ストレージパスをリセットします。
     */
    public static void resetFolderPath() {
    	// Both arrays are swapped during one write-lock hold, so no scan sees one new list and one
    	// old list.
    	sStoragePathsWriteLock.lock();
    	try {
			sReadStoragePaths = StorageManager.getOriginalReadPath();
			sWriteStoragePaths = StorageManager.getOriginalWritePath();
    	} finally {
    		sStoragePathsWriteLock.unlock(); // アンロック
    	}
    }
	
	/**
	 * ストレージパスを設定します。
	 * @param readPaths
	 * @param writePaths
	 */
	public static void setFolderPath(String[] readPaths, String[] writePaths) {
		sStoragePathsWriteLock.lock();
		try {
			// 指定がない場合は初期のストレージパスに戻す。
			if(readPaths==null) {
				sReadStoragePaths = StorageManager.getOriginalReadPath();
			} else {
				// The caller's array is stored by reference, so later changes to it by the caller
				// affect lookups.
				sReadStoragePaths = readPaths;
			}
			if(writePaths==null) {
				sWriteStoragePaths = StorageManager.getOriginalWritePath();
			} else {
				sWriteStoragePaths = writePaths;
			}
		} finally {
		   	sStoragePathsWriteLock.unlock(); // アンロック
		}
	}
	
	/**
	 * 現在の読み込みストレージのパスを設定します。
	 * @param path
	 */
	public static void setReadFolderPath(String path) {
		sStoragePathsWriteLock.lock();
		try {
			// 指定がない場合は初期のストレージパスに戻す。
			if(path==null) {
				sReadStoragePaths = StorageManager.getOriginalReadPath();
			} else {
				// A single path replaces the whole list, so lookups no longer fall back to other
				// roots until the list is reset.
				String[] readpaths = { path };
				sReadStoragePaths = readpaths;
			}
		} finally {
			sStoragePathsWriteLock.unlock(); // アンロック
		}
	}

	/**
	 * 現在の書き込みストレージのパスを設定します。
	 * @param path
	 */
	public static void setWriteFolderPath(String path) {
		sStoragePathsWriteLock.lock();
		try {
			// 指定がない場合は初期のストレージパスに戻す。
			if(path==null) {
				sWriteStoragePaths = StorageManager.getOriginalWritePath();
			} else {
				String[] writepaths = { path };
				sWriteStoragePaths = writepaths;
			}
		} finally {
			sStoragePathsWriteLock.unlock(); // アンロック
		}
	}

	/**
	 * 内部ストレージからのアプリ固有Dirからパスの絶対ファイルパスを作成
	 * @param path fullPath or filePath
	 * @return AbsFilePath
	 */
	public static String createFileToPathDataDir(final String path) {
		// An absolute input is returned unchanged, and a relative one is placed under
		// SLIM.APPLICATION_DATA_DIR.
		File file = newFileToPathDataDir(path);
		return file.getAbsolutePath();
	}
	/**
	 * ストレージからのパスの絶対ファイルパスを作成
	 * @param path fullPath or filePath
	 * @return AbsFilePath
	 */
	public static String createFileToPath(final String path, final boolean write) {
		// Relative names go through the root search in newFileToPath, so the result may point at a
		// not-yet-existing file on whichever root was chosen.
		File file = MGFileManager.newFileToPath(path, write);
		return file.getAbsolutePath();
	}
	
	/** 内部ストレージからAppDirPathFileインスタンス作成
	 * 
	 * @param path AppDirしてのパス
	 * @return ファイルインスタンス
	 */
	private static File newFileToPathDataDir(String path) {
		File tmp = new File(path);
		File target;
		if(tmp.isAbsolute()) {
			target = tmp;
		} else {
			// For example, "tmp" becomes the tmp folder under SLIM.APPLICATION_DATA_DIR, and no
			// existence check is made.
			target = new File(SLIM.APPLICATION_DATA_DIR, path);
		}
		return target;
	}
	
	/**
	 * ファイル名からストレージを検索してFILEインスタンスを
	 * 取得します。 指定したファイル名が絶対ファイル名の場合は何も変換しません。
	 *
	 * @param path
	 *            ファイルパス
	 * @param write
	 *            trueの場合は書き込み用、falseの場合は読み込み用のストレージを使用
	 * @return FILEインスタンス
	 */
	private static File newFileToPath(String path, boolean write) {
		// 読み込みと書き込みでストレージを切り替える
		Lock pathsLock;
		String[] storagePaths;
		// Write lookups take the exclusive lock even though they only read the array. Two
		// write-side resolutions therefore never overlap, and they wait for any read-side scan to
		// finish.
		if(write) {
			pathsLock = sStoragePathsWriteLock;
			storagePaths = sWriteStoragePaths;
		} else {
			pathsLock = sStoragePathsReadLock;
			storagePaths = sReadStoragePaths;
		}
		File tmp = new File(path);
		File target = null;
		// Absolute paths skip the root lists and the lock entirely.
		if(tmp.isAbsolute()) {
			target = tmp;
		} else {
			// ストレージリストを走査する場合はロック
			pathsLock.lock();
			try {
				// 既にファイルが存在するストレージを先に検索
				for(String storage : storagePaths) {
					File tmp1 = new File(storage, path);
					if(tmp1.exists()) {
						target = tmp1;
						break;
					}
				}
				// 上記で存在しない場合
				if(target==null) {
					// Second pass: the path goes on the first root that lies under a mount point
					// (a plain string-prefix test) and is readable.
					List<String> mount_point = StorageManager.getMountPoint();
					// マウントされていて読み込み可能なストレージを検索
					for(String storage : storagePaths) {
						for(String mount : mount_point) {
							if(storage.startsWith(mount)) {
								File tmp1 = new File(storage);
								if(tmp1.canRead()) {
									target = new File(storage, path);
									break;
								}
							}
						}
						// Leaves the outer root loop once the inner mount loop has found a target.
						if(target!=null) {
							break;
						}
					}
					// 上記でも見つからない場合は先頭のストレージを使用します。
					if(target == null) {
						// Last resort: the first root, whether or not it is mounted. An empty root
						// array makes this throw ArrayIndexOutOfBoundsException.
						target = new File(storagePaths[0], path);
					}
				}
			} finally {
				pathsLock.unlock(); // アンロック
			}
		}
		return target;
	}
	
	/** 指定パスのディレクトリの存在確認
	 * 
	 * @param path 外部ストレージパスから存在確認するパス
	 * @param make 指定したパスがない場合DIR作成を行うか
	 * @return 作成後の有無
	 */
	public static boolean existsDir(String path, boolean make) {
		// The make flag also selects the roots: creating resolves against the write roots, while a
		// pure check resolves against the read roots.
		File dir = newFileToPath(path, make);
		return existsDirAbs(dir.getAbsolutePath(), make);
	}
	/** 指定した絶対パスのいずれかのディレクトリの存在確認
	 * 
	 * @param paths 存在確認する絶対パスの配列
	 * @param make 指定したパスがない場合DIR作成を行うか
	 * @return 作成後の有無
	 */
	public static boolean existsDirFromAbsPaths(String[] paths, boolean make) {
		// With make set, creation is tried on every non-null path and failures are ignored; then
		// the check passes if any path exists. For example, ["/a", null, "/b"] where only /b can
		// be made gives true.
		if(make) {
			for(String path : paths) {
				if(path != null) {
					existsDirAbs(path, true);
				}
			}
		}
		for(String path : paths) {
			if(path != null && existsDirAbs(path, false)) {
				return true;
			}
		}
		// An empty array, or one holding only nulls, gives false.
		return false;
	}

	/** AppDirコンテキストからのDir存在確認
	 * 
	 * @param path AppDirコンテキストのパス
	 * @param make 指定したパスがない場合DIR作成を行うか
	 * @return 作成後の有無
	 */
	public static boolean existDirDataDir(String path, boolean make) {
		File dir = newFileToPathDataDir(path);
		return existsDirAbs(dir.getAbsolutePath(), make);
	}
	/** 絶対パスでのDir存在確認
	 * 
	 * @param absPath 絶対パス
	 * @param make 指定したパスがない場合DIR作成を行うか
	 * @return 作成後の有無
	 */
	public static boolean existsDirAbs(String absPath, boolean make) {
		File dir = new File(absPath);
		sIoAvailable.acquireUninterruptibly(); // ロック
		try {
			// Only exists() is tested, so a plain file at the path also counts as present.
			if(dir.exists()) {
				return true;
			} else {
				if(!make) {
					return false;
				}
				// mkdirs also creates missing parents. If it returns false, absence is reported.
				if(!dir.mkdirs()) {
					return false;
				}
			}
		} finally {
			sIoAvailable.release(); // アンロック
		}
		return true;
	}
	
	/** ファイルの存在確認
	 * 
	 * @param fname ファイルパス
	 * @return 存在の有無
	 */
	public static boolean existFile(String fname) {
		boolean result = false;
		// A null name gives false without resolving a path or taking a permit.
		if(fname != null) {
			// Resolved against the read roots.
			File file = MGFileManager.newFileToPath(fname, false); 
			sIoAvailable.acquireUninterruptibly(); 
			try {
				result = file.exists();
			} finally {
				sIoAvailable.release(); // アンロック
			}
		}
		return result;
	}

	/** ファイルおよびチェックサムファイルの存在とファイルサイズの確認
	 * 
	 * @param fname ファイルパス
	 * @param size ファイルサイズ
	 * @return ファイルおよびチェックサムファイルがあり、サイズが一致する場合true 
	 */
	static synchronized boolean verifyFile(String fname, long size) {
		// Static synchronized methods lock the class, so this overload is serialized with the
		// other two verifyFile overloads.
		String absPath = createFileToPath(fname, false);
		// The checksum lives beside the file: "/x/book.epub" pairs with "/x/book.epub_dat".
		String sumFilePath = absPath + "_dat";
		// existFile short-circuits first, so the -1 that getFileSize returns for a missing file is
		// never compared.
		return (existFile(absPath) && existFile(sumFilePath) && size == getFileSize(absPath)); 
	}
	/** ファイルのチェックサム確認（isCreateがtrueの場合はチェックサムファイルを作成）
	 * 
	 * @param fname ファイルパス
	 * @return チェックサムの作成または確認に成功した場合true 
	 * @throws IOException 
	 */
	public static synchronized boolean verifyFile(String fname, boolean isCreate) throws IOException {
		// If the checksum file is missing and isCreate is false, the method returns false and does
		// nothing else.
		boolean ret = false;
		String absPath = createFileToPath(fname, false);
		String sumFilePath = absPath + "_dat";
		if(existFile(sumFilePath) || isCreate) {
			// Reads the device ID from PBApplication.instance, not from this class's fields, so
			// the application instance must exist.
			String deviceId = PBApplication.instance.getDeviceId_2();
			if(isCreate) {
				// absPath is already absolute, so both resolutions return it unchanged, as does
				// the sum path below.
				String basefile = createFileToPath(absPath, false);
				String chkfile = createFileToPath(sumFilePath, true);
				sIoAvailable.acquireUninterruptibly(); // ロック
				try {
					// The key is the device ID encoded with the platform default charset via
					// getBytes(). An IOException from MDUtils propagates after the permit is
					// released.
					MDUtils.createChecksum(basefile, chkfile, VERIFY_FILE_SIZE, deviceId.getBytes());
					ret = true;
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} finally {
					sIoAvailable.release(); // アンロック
				}
			} else {
				String chkfile = createFileToPath(sumFilePath, isCreate);
				String targetfile = createFileToPath(absPath, isCreate);
				sIoAvailable.acquireUninterruptibly(); // ロック
				try {
					ret = MDUtils.checkSum(chkfile, targetfile, VERIFY_FILE_SIZE, deviceId.getBytes());
					// 一致しない場合は旧デバイスIDでも確認
					String oldDeviceId = PBApplication.instance.getOldDeviceId();
					if(!ret && oldDeviceId != null) {
						ret = MDUtils.checkSum(chkfile, targetfile, VERIFY_FILE_SIZE, oldDeviceId.getBytes());
					}
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					ret = false;
				} finally {
					sIoAvailable.release(); // アンロック
				}
				// 確認に失敗した場合はチェックサムファイルを削除
				if(!ret) {
					removeFile(sumFilePath);
				}
			}
		}
		return ret;
	}
	
	/** ファイルの存在・サイズ・チェックサム確認
	 * 
	 * @param fname ファイルパス
	 * @return ファイルが存在し、サイズとチェックサムが一致する場合true 
	 * @throws IOException 
	 */
	static synchronized boolean verifyFile(String fname, long size, boolean isCreate) throws IOException {
		boolean result = false;
		String absPath = createFileToPath(fname, false);
		String sumFilePath = absPath + "_dat";
		if(existFile(absPath)) {
			// A size mismatch returns false but keeps the checksum file. Only a missing data file
			// removes it.
			if(size == getFileSize(absPath)) {
				result = verifyFile(absPath, isCreate);
			}
		} else {
			// A missing data file makes any leftover checksum stale, so the checksum is removed.
			removeFile(sumFilePath);
		}
		return result;
	}
	/** ファイルおよびチェックサムファイルの存在確認
	 * 
	 * @param fname ファイルパス
	 * @return ファイルおよびダイジェストサイズのチェックサムファイルがある場合true 
	 */
	public synchronized boolean existVerifyFile(String fname) {
		// Instance-synchronized, so it locks this object rather than the class and does not
		// exclude the static verifyFile overloads.
		String absPath = createFileToPath(fname, false);
		String sumFilePath = absPath + "_dat";
		int digestSize = MDUtils.getDigestSize();
		
		// Structural check only: the "_dat" length must equal MDUtils.getDigestSize(), and its
		// content is not compared with the file.
		return (existFile(absPath) && existFile(sumFilePath) && digestSize == getFileSize(sumFilePath));
	}
	
	/** ファイル削除（内部外部どちらかで判断）
	 * 
	 * @param fname ファイルパス
	 */
	public static void removeFile(String fname) {
		// Resolved against the write roots. Children are deleted first because File.delete cannot
		// remove a non-empty directory.
		File file = MGFileManager.newFileToPath(fname, true); 
		if(file.isDirectory()) {
			String[] list = file.list();
			if(list != null && list.length > 0) {
				for(String subpath : list) {
					// Each child is passed as an absolute path, so the recursive resolution leaves
					// it unchanged.
					removeFile(file.getAbsolutePath() + File.separatorChar + subpath);
				}
			}
		}
		sIoAvailable.acquireUninterruptibly(); // ロック
		try {
			if(file.exists()) {
				// The delete result is ignored, so callers cannot tell whether removal worked.
				file.delete();
			}
			// チェックサムファイルも削除
			File file_dat = MGFileManager.newFileToPath(file.getAbsolutePath()+"_dat", true); 
			if (file_dat.exists()) {
				file_dat.delete();
			}
		} finally {
			sIoAvailable.release(); // アンロック
		}
	}
	
	/** 対象のフォルダ内のファイルをフィルタ条件に合わせて削除
	 * 
	 * @param path フォルダパス(internalStorage/externalStorage)
	 * @param regex 削除フィルタ条件
	 */
	public static void removeMatcheFiles(String path, String regex) {
		// Resolved against the write roots. The OK/ERROR result of the absolute-path version is
		// dropped here.
		File file = MGFileManager.newFileToPath(path, true);
		removeMatchFilesAbsPath(file.getAbsolutePath(), regex);
	}
	
	/** 対象のフォルダ内のファイルをフィルタ条件に合わせて削除（内部ストレージ限定）
	 * 
	 * @param path フォルダパス(internalStorage)
	 * @param regex 削除フィルタ条件
	 */
	public static StorageUpdateResult removeMatchFilesDataDir(String path, String regex) {
		File file = newFileToPathDataDir(path); 
		return removeMatchFilesAbsPath(file.getAbsolutePath(), regex);
	}
	
	/** 対象のフォルダ内のファイルをフィルタ条件に合わせて削除（直接絶対パスを指定）
	 * 
	 * @param absPath
	 * @param regex 削除フィルタ条件
	 */
	public static StorageUpdateResult removeMatchFilesAbsPath(String absPath, String regex) {
		// A path that is missing or not a directory returns OK with nothing deleted.
		File file = new File(absPath);
		if(file.isDirectory()) {
			// Only a null listing of the top directory gives ERROR. Errors inside subdirectories
			// are not reported, because the recursion goes through the void removeMatcheFiles.
			File[] list = file.listFiles();
			if(list != null) {
				for(File subfile : list) {
					if(subfile.isDirectory()) {
						StringBuilder build = new StringBuilder(absPath);
						build.append(File.separatorChar);
						build.append(subfile.getName());
						// Recursion applies the regex to file names only, so directories
						// themselves are never removed, even when they end up empty.
						removeMatcheFiles(build.toString(), regex);
					} else {
						// String.matches must match the entire name, not just a part of it.
						if(subfile.getName().matches(regex)) {
							sIoAvailable.acquireUninterruptibly(); // ロック
							try {
								subfile.delete();
							} finally {
								sIoAvailable.release(); // アンロック
							}
						}
					}
				}
			} else {
				return StorageUpdateResult.ERROR;
			}
		}
		return StorageUpdateResult.OK;
	}

	/**
	 * 指定したディレクトリまで移動します。
	 *
	 * @param src_path
	 *            移動元
	 * @param dest_path
	 *            移動先
	 * @return 成功/失敗
	 */
	public static boolean moveAllFiles(String src_path, String dest_path) {
		// The source is resolved against the write roots, and each destination child is resolved
		// again in the same way.
		File src_file = MGFileManager.newFileToPath(src_path, true);
		if (src_file.isDirectory()) {
			// On a failure partway through, entries already moved stay at the destination, and the
			// method returns false.
			for (File subfile : src_file.listFiles()) {
				StringBuilder dest_subpath = new StringBuilder();
				dest_subpath.append(dest_path);
				dest_subpath.append(File.separatorChar);
				dest_subpath.append(subfile.getName());
				if(subfile.isDirectory()) {
					// A subdirectory's contents are moved first, and then the directory entry
					// itself goes through the rename below.
					if(!MGFileManager.moveAllFiles(src_file.getAbsolutePath()+File.separatorChar+subfile.getName(), dest_subpath.toString())) {
						return false;
					}
				}
				boolean result;
				sIoAvailable.acquireUninterruptibly(); // ロック
				try {
					// File.renameTo is not guaranteed to move across file systems, so a move
					// between different storage roots can give false here.
					result = subfile.renameTo(MGFileManager.newFileToPath(dest_subpath.toString(), true));
				} finally {
					sIoAvailable.release();
				}
				if (!result){
					return false;
				}
			}
			return true;
		}
		// A missing source, or one that is not a directory, gives false.
		return false;
	}
	
	/**
	 * ファイル名から指定した外部、内部のストレージのパスを元に新しくファイルインスタンス作成する。<br/>
	 *
	 * @param fname
	 *            作成するファイルパス
	 * @param overWrite
	 *            上書き可能の可否
	 * @param dataDir
	 *            true:アプリのDataDir以下に作成する。false:書き込み用ストレージに作成する
	 * @return 作成したファイル、作成に失敗すればnull
	 * @throws IOException
	 */
	static File createNewFile(String fname, boolean overWrite, boolean dataDir)
			throws IOException {
		File file;
		if (!dataDir) {
			// Write roots are used for storage files, and the data directory is used when dataDir
			// is true.
			file = MGFileManager.newFileToPath(fname, true); // 書き込み用
		} else {
			file = MGFileManager.newFileToPathDataDir(fname); // アプリData格納のため
		}

		sIoAvailable.acquireUninterruptibly(); // ロック
		try {
			// An existing file with overWrite off returns null, which callers tell apart from a
			// thrown IOException.
			if (file.exists()) {
				if (overWrite) {
					// The delete result is ignored. If deletion fails, createNewFile below returns
					// false and the method returns null.
					file.delete();
				} else {
					return null;
				}
			}
		} finally {
			sIoAvailable.release(); // アンロック
		}

		// ファイルが存在していなくても、ディレクトリが存在しない場合は作成
		if (!existsDir(file.getParent(), true)) {
			throw new IOException("can not create directory.");
		}

		boolean result;
		sIoAvailable.acquireUninterruptibly(); // ロック
		try {
			// createNewFile fails if the file appeared since the check above, for example through
			// another thread, and null is returned.
			result = file.createNewFile();
		} finally {
			sIoAvailable.release(); // アンロック
		}
		if (!result) {
			return null;
		}
		return file;
	}

	/**
	 * 読み込み用ストレージから、マウントされていて読み込み可能なパスを検索して取得します。<br/>
	 * @return ストレージのパス、見つからない場合はnull
	 */
	static String getEnableStoragePath() {
		String path = null;
		sStoragePathsReadLock.lock();
		try {
			List<String> mount_point = StorageManager.getMountPoint();
			
			// Every read root is examined. The break leaves only the mount loop, so when several
			// roots qualify, the last one in the list is returned.
			for (String tmp_path : sReadStoragePaths) {
				for(String mount : mount_point) {
					if(tmp_path.startsWith(mount)) {
						File tmp = new File(tmp_path);
						if(tmp.canRead()) {
							path = tmp.getAbsolutePath();
							break;
						}
					}
				}
			}
		} finally {
			sStoragePathsReadLock.unlock(); // アンロック
		}
		// null when no read root is both under a mount point and readable.
		return path;
	}

	/**
	 * ファイルの大きさを取得します
	 *
	 * @param fname
	 *            ファイル名
	 * @return ファイルサイズ
	 */
	public static long getFileSize(String fname) {
		// Resolved against the read roots. The -1 returned for a missing file lets callers compare
		// sizes without a separate existence check.
		File file = MGFileManager.newFileToPath(fname, false);
		sIoAvailable.acquireUninterruptibly(); // ロック
		try {
			if (!file.exists()) {
				return -1;
			}
			return file.length();
		} finally {
			sIoAvailable.release();
		}
	}

	/**
	 * 指定したフォルダパスが存在するストレージの空き容量を取得します。
	 *
	 * @param path
	 *            作成するファイルパス
	 * @return 空き容量のサイズ
	 */
	public static long getStorageFreeSizeToPath(String path) {
		// Resolved against the write roots, so the space is measured where a new file with that
		// name would be written.
		String absPath = createFileToPath(path, true);
		sIoAvailable.acquireUninterruptibly(); // ロック
		try {
			return FileUtils.getFreeSizeFromPath(absPath);
		} finally {
			sIoAvailable.release(); // アンロック
		}

	}

	/**
	 * 指定したフォルダパスが存在するストレージの空き容量を取得し、<br/>
	 * 必要とするサイズ以上の空き容量があるかを判断します。
	 *
	 * @param path
	 *            作成するファイルパス
	 * @param useSize
	 *            必要とするサイズ
	 * @return 必要とするサイズ以上の空き容量がある場合：true 空き容量が足りない場合：false
	 */
	public static boolean checkStorageFreeSizeToPath(String path, long useSize) {
		String absPath = createFileToPath(path, true);
		sIoAvailable.acquireUninterruptibly(); // ロック
		try {
			return FileUtils.checkFreeSizeFromPath(absPath, useSize);
		} finally {
			sIoAvailable.release(); // アンロック
		}
	}

	/**
	 * 最初の書き込み用ストレージの空き容量を取得します。
	 *
	 * @return 空き容量のサイズ
	 */
	public static long getPrimaryStorageFreeSize() {
		// Takes the semaphore and then the read lock, and releases them in reverse order.
		// checkPrimaryStorageFreeSize uses the same order.
		sIoAvailable.acquireUninterruptibly(); // ロック
		sStoragePathsReadLock.lock();
		try {
			// Only the first write root is measured. An empty root array throws.
			return FileUtils.getFreeSizeFromPath(sWriteStoragePaths[0]);
		} finally {
			sStoragePathsReadLock.unlock(); // アンロック
			sIoAvailable.release(); // アンロック
		}
	}

	/**
	 * 最初の書き込み用ストレージの空き容量を取得し、<br/>
	 * 必要とするサイズ以上の空き容量があるかを判断します。
	 *
	 * @param useSize
	 *            必要とするサイズ
	 * @return 必要とするサイズ以上の空き容量がある場合：true 空き容量が足りない場合：false
	 */
	public static boolean checkPrimaryStorageFreeSize(long useSize) {
		sIoAvailable.acquireUninterruptibly(); // ロック
		sStoragePathsReadLock.lock();
		try {
			return FileUtils.checkFreeSizeFromPath(sWriteStoragePaths[0], useSize);
		} finally {
			sStoragePathsReadLock.unlock(); // アンロック
			sIoAvailable.release();
		}
	}
	/**
	 * データ領域の空き容量を取得し、<br/>
	 * 必要とするサイズ以上の空き容量があるかを判断します。
	 *
	 * @param useSize
	 *            必要とするサイズ
	 * @return 必要とするサイズ以上の空き容量がある場合：true 空き容量が足りない場合：false
	 */
	public static boolean checkDataFreeSize(long useSize) {
		// Delegates directly, without taking a semaphore permit.
		return FileUtils.checkDataFreeSize(useSize);
	}
	
	
	/**
	 * バイト配列のデータを書き込み用ストレージの任意のパスに作成します。<br/>
	 *
	 * @param in_buf
	 *            バイト配列
	 * @param fname
	 *            作成するファイルパス
	 * @param overWrite
	 *            上書き可能の可否
	 * @return 作成成否 true:成功, false:失敗
	 */
	public boolean copyByteArrayToStorage(byte[] in_buf, String fname, boolean overWrite) throws IOException {
		boolean result = false;
		File file = createNewFile(fname, overWrite, false);
		// A null file with overWrite off counts as success: the existing content is kept and
		// in_buf is not written. With overWrite on, null gives false.
		if (file == null && !overWrite) {
			result = true;
		} else if (file != null) {
			OutputStream out = null;
			boolean ret = false;
			sIoAvailable.acquireUninterruptibly(); // ロック
			try {
				out = new FileOutputStream(file);
				out.write(in_buf, 0, in_buf.length);
				ret = true;
			} finally {
				// If the write threw, the partial file is deleted before the exception propagates.
				if (!ret && file.exists()) {
					file.delete();
				}
				if (out != null) {
					out.close();
				}
				sIoAvailable.release(); // アンロック
			}
			result = ret;
		}

		return result;
	}

	/**
	 * InputStreamを設定したパスにコピーします。<br/>
	 * コピー成否の判断は下記の通りとなっております<br/>
	 * ・overWrite == falseの場合
	 * 「戻り値 == MGV_STORAGE_RESPONSECODE_OK or MGV_STORAGE_RESPONSECODE_ALREADYEXIST」:成功
	 * 「上記以外」:失敗<br/>
	 * ・overWrite == trueの場合
	 * 「戻り値 == MGV_STORAGE_RESPONSECODE_OK」:成功
	 * 「戻り値 != MGV_STORAGE_RESPONSECODE_OK」:失敗<br/>
	 *
	 * @param in
	 *            書き込み用InputStream Stream
	 * @param fname
	 *            作成するファイルパス
	 * @param overWrite
	 *            上書き可能の可否
	 * @return 作成成否結果
	 *         MGV_STORAGE_RESPONSECODE_OK:成功、下記以外は失敗を表します。
	 *         MGV_STORAGE_RESPONSECODE_WRITEFAILED:ファイル書き込み失敗
	 *         MGV_STORAGE_RESPONSECODE_ALREADYEXIST:ファイルが既に存在しています。
	 *         MGV_STORAGE_RESPONSECODE_NOTEMPTY:ストレージの空き容量がありません
	 *         MGV_STORAGE_RESPONSECODE_CANCELLED:ダウンロード処理がキャンセルされました。
	 */
	private int copyInputStream(InputStream in, String fname, boolean overWrite, long body_size, MGConnectionManager.DownloadProgressNotifycationListener listener, MGTaskManager.Cancellable cancellable, MGConnectionManager.DownloadStreamNotificationListener stream_listener, boolean dataDir) throws IOException {
		// ret stays WRITEFAILED unless EOF, cancellation, lack of space or an existing file sets
		// another code. The finally block uses it to decide whether to delete the file.
		int ret = MGV_STORAGE_RESPONSECODE_WRITEFAILED;
		File file = null;
		OutputStream out = null;
		try {
			file = createNewFile(fname, overWrite, dataDir);
			if (file == null && !overWrite) {
				ret = MGV_STORAGE_RESPONSECODE_ALREADYEXIST;
			} else if (file != null) {
				// The shorter overloads pass body_size 0, so the check then asks only for zero
				// free bytes.
				boolean result = checkStorageFreeSizeToPath(file.getAbsolutePath(), body_size);

				if (result) {
					// last_prog starts at 5, so the first notification needs a progress value
					// above 10.
					int last_prog = 5;
					long total_prog = 0;
					sIoAvailable.acquireUninterruptibly(); // ロック
					try {
						out = new FileOutputStream(file);

						// TODO サイズがマイナスの時の動作が必要
						long bufferSize = BUFFER_SIZE;
						// For example, body_size 1000 gives a 1000-byte buffer, while 0, a
						// negative size or anything over 256000 keeps 256000. The value never
						// exceeds BUFFER_SIZE, so the int cast below cannot overflow.
						if (bufferSize > body_size && body_size > 0) {
							bufferSize = body_size;
						}
						Log.d("PUBLIS", "MGFileManager#copyInputStream() body_size=" + body_size);

						byte[] buf = new byte[(int) bufferSize];
						int size = 0;
						// One permit is held for the whole transfer, including listener callbacks.
						// Two concurrent copies therefore block every other guarded operation
						// until one finishes.
						while ((size = in.read(buf, 0, buf.length)) >= 0) {
							out.write(buf, 0, size);

							// タスクのキャンセルチェック
							// キャンセルされていたらダウンロードを中止
							if (cancellable != null && cancellable.isTaskCancelled()) {
								ret = MGV_STORAGE_RESPONSECODE_CANCELLED;
								break;
							}

							// 進捗状況の通知
							// 進捗は10〜100%の範囲に換算して通知します
							if (listener != null && body_size != 0) {
								total_prog += size;
								// Worked example: body_size 1000 and total_prog 500 give
								// 100*500/1000 = 50, then 50*0.9 = 45.0, plus 10 gives 55. At 1000
								// bytes the value reaches 100, so progress runs from 10 to 100.
								int progress = (int) (100L * total_prog / body_size * 0.9) + 10;
								// Notifies only when progress is more than 5 points past the last
								// value sent. For example, after 55 the next notification needs at
								// least 61.
								if (listener != null && last_prog + 5 < progress) {
									listener.OnDownloadProgressNotifycation(
											progress);
									last_prog = progress;
								}
							}

							// ストリームの通知
							if (stream_listener != null) {
								stream_listener.onDownloadStreamNotificationListener();
							}
						}
						// 最後まで読み込めた場合のみ成功
						if (size < 0) {
							ret = MGV_STORAGE_RESPONSECODE_OK;
						}
					} finally {
						sIoAvailable.release(); // アンロック
					}

				} else {
					ret = MGV_STORAGE_RESPONSECODE_NOTEMPTY;
				}
			}
		} finally {
			if (out != null) {
				// The stream is closed under a fresh permit, because the transfer permit was
				// already released.
				sIoAvailable.acquireUninterruptibly(); // ロック
				try {
					out.close();
				} finally {
					sIoAvailable.release(); // アンロック
				}
			}

			// The partial file is kept only for OK. In the ALREADYEXIST case the file variable is
			// null, so an existing file is never deleted here.
			if (ret != MGV_STORAGE_RESPONSECODE_OK
					&& MGV_STORAGE_RESPONSECODE_ALREADYEXIST != ret && file != null
					&& file.exists()) {
				sIoAvailable.acquireUninterruptibly(); // ロック
				try {
					file.delete();
				} finally {
					sIoAvailable.release(); // アンロック
				}
			}

			// CYCLE_GC_WITH_CALLED_COUNT回呼ばれるごとにGCを実行
			int count = mCalledCounterForCopyInputStreamToStorage.incrementAndGet();
			// Calls 3, 6, 9 and so on trigger System.gc(), whatever their result and even when an
			// exception is propagating.
			if (count % CYCLE_GC_WITH_CALLED_COUNT == 0) {
				System.gc();
			}
		}

		return ret;
	}
	/**
	 * InputStreamを書き込み用ストレージの設定したパスにコピーします。<br/>
	 * コピー成否の判断は下記の通りとなっております<br/>
	 * ・overWrite == falseの場合
	 * 「戻り値 == MGV_STORAGE_RESPONSECODE_OK or MGV_STORAGE_RESPONSECODE_ALREADYEXIST」:成功
	 * 「上記以外」:失敗<br/>
	 * ・overWrite == trueの場合
	 * 「戻り値 == MGV_STORAGE_RESPONSECODE_OK」:成功
	 * 「戻り値 != MGV_STORAGE_RESPONSECODE_OK」:失敗<br/>
	 *
	 * @param in
	 *            書き込み用InputStream Stream
	 * @param fname
	 *            作成するファイルパス
	 * @param overWrite
	 *            上書き可能の可否
	 * @return 作成成否結果
	 *         MGV_STORAGE_RESPONSECODE_OK:成功、下記以外は失敗を表します。
	 *         MGV_STORAGE_RESPONSECODE_WRITEFAILED:ファイル書き込み失敗
	 *         MGV_STORAGE_RESPONSECODE_ALREADYEXIST:ファイルが既に存在しています。
	 *         MGV_STORAGE_RESPONSECODE_NOTEMPTY:ストレージの空き容量がありません
	 *         MGV_STORAGE_RESPONSECODE_CANCELLED:ダウンロード処理がキャンセルされました。
	 */
	private int copyInputStreamToStorage(InputStream in, String fname, boolean overWrite, long body_size, MGConnectionManager.DownloadProgressNotifycationListener listener, MGTaskManager.Cancellable cancellable, MGConnectionManager.DownloadStreamNotificationListener stream_listener) throws IOException {
		return copyInputStream(in, fname, overWrite, body_size, listener, cancellable, stream_listener, false);
	}
	
	/**
	 * InputStreamをアプリのDataDirの設定したパスにコピーします。<br/>
	 * コピー成否の判断は下記の通りとなっております<br/>
	 * ・overWrite == falseの場合
	 * 「戻り値 == MGV_STORAGE_RESPONSECODE_OK or MGV_STORAGE_RESPONSECODE_ALREADYEXIST」:成功
	 * 「上記以外」:失敗<br/>
	 * ・overWrite == trueの場合
	 * 「戻り値 == MGV_STORAGE_RESPONSECODE_OK」:成功
	 * 「戻り値 != MGV_STORAGE_RESPONSECODE_OK」:失敗<br/>
	 * 
	 * @param in
	 *            書き込み用InputStream Stream
	 * @param fname
	 *            作成するファイルパス
	 * @param overWrite
	 *            上書き可能の可否
	 * @return 作成成否結果
	 *         MGV_STORAGE_RESPONSECODE_OK:成功、下記以外は失敗を表します。
	 *         MGV_STORAGE_RESPONSECODE_WRITEFAILED:ファイル書き込み失敗
	 *         MGV_STORAGE_RESPONSECODE_ALREADYEXIST:ファイルが既に存在しています。
	 *         MGV_STORAGE_RESPONSECODE_NOTEMPTY:ストレージの空き容量がありません
	 *         MGV_STORAGE_RESPONSECODE_CANCELLED:ダウンロード処理がキャンセルされました。
	 */
	private int copyInputStreamToDataDir(InputStream in, String fname, boolean overWrite, long body_size, MGConnectionManager.DownloadProgressNotifycationListener listener, MGTaskManager.Cancellable cancellable, MGConnectionManager.DownloadStreamNotificationListener stream_listener) throws IOException {
		return copyInputStream(in, fname, overWrite, body_size, listener, cancellable, stream_listener, true);
	}
	
	/**
	 * body_size 0 means no progress reports, a full-size buffer and a free-space check for zero
	 * bytes.
	 */
	int copyInputStreamToStorage(InputStream in, String fname, boolean overWrite, MGTaskManager.Cancellable cancellable) throws IOException {
		return copyInputStreamToStorage(in, fname, overWrite, 0, null, cancellable);
	}

	int copyInputStreamToStorage(InputStream in, String fname, boolean overWrite, long body_size, MGConnectionManager.DownloadProgressNotifycationListener listener, MGTaskManager.Cancellable cancellable) throws IOException {
		return copyInputStreamToStorage(in, fname, overWrite, body_size, listener, cancellable, null);
	}
	
	/**
	 * ストレージのファイルをアプリのDataDirの同じパスにコピーします。<br/>
	 * 
	 * @param fname
	 * 		  コピー元、コピー先のファイルパス
	 * @param overWrite
	 *            上書き可能の可否
	 * @return 作成成否結果
	 *         MGV_STORAGE_RESPONSECODE_OK:成功、下記以外は失敗を表します。
	 *         MGV_STORAGE_RESPONSECODE_WRITEFAILED:ファイル書き込み失敗
	 *         MGV_STORAGE_RESPONSECODE_ALREADYEXIST:ファイルが既に存在しています。
	 *         MGV_STORAGE_RESPONSECODE_NOTEMPTY:ストレージの空き容量がありません
	 *         MGV_STORAGE_RESPONSECODE_CANCELLED:ダウンロード処理がキャンセルされました。
	 */
	public int copyInputStreamToDataDir(String fname, boolean overWrite, long body_size, MGConnectionManager.DownloadProgressNotifycationListener listener, MGTaskManager.Cancellable cancellable) throws IOException {
		int result = MGV_STORAGE_RESPONSECODE_WRITEFAILED;
		// The source comes from the read roots. The destination uses the same name under the data
		// directory.
		File src_file = MGFileManager.newFileToPath(fname, false);
		// If the source is not a regular file, WRITEFAILED is returned without opening any stream.
		if(src_file.isFile()) {
			InputStream in = new FileInputStream(src_file);
			try {
				// A null cancellable means this path never returns CANCELLED.
				result = copyInputStreamToDataDir(in, fname, overWrite, body_size, listener, null, null);
			} finally {
				in.close();
			}
		}
		return result;
	}
	
	/**
	 * Receives integer percentages during jar extraction.
	 */
	static interface FileCopyNotifycationListener {
		void OnFileCopyNotifycation(int progress);
	}

	/**
	 * 
	 * @param jin copy元InputStream
	 * @param path 保存先パス
	 * @param overWrite 上書きするか？
	 * @param useJsonParse DBに登録するか？
	 * @param copyJsonFile JSONファイル自体をコピーするか？
	 * @param total 全データの容量
	 * @param listener 展開時のイベント
	 * @param cancellable キャンセルイベント
	 * @return
	 * @throws IOException
	 */
	private int copyJarInputStreamToStorage(JarInputStream jin, String path, boolean overWrite,
			boolean useJsonParse, boolean copyJsonFile,
			long total, FileCopyNotifycationListener listener, MGTaskManager.Cancellable cancellable) throws IOException {
		int ret = MGV_STORAGE_RESPONSECODE_OK;
		
		// 進捗管理
		long copied_size = 0;
		int last_prog = 0;
		
		// Entries are handled in stream order until getNextJarEntry returns null, which gives OK.
		// The first failing entry stops the loop with its code, and entries already written stay
		// on disk.
		while(true) {
			JarEntry entry = jin.getNextJarEntry();
			if(entry == null) {
				ret = MGV_STORAGE_RESPONSECODE_OK;
				break;
			}
			// 展開先ディレクトリの外を指すエントリは扱わない
			if(!isInsideDir(new File(path), new File(path, entry.getName()))) {
				ret = MGV_STORAGE_RESPONSECODE_WRITEFAILED;
				break;
			}
			// ディレクトリ
			if(entry.isDirectory()) {
				StringBuilder filePath = new StringBuilder(path);
				filePath.append(File.separatorChar);
				filePath.append(entry.getName());
				// A "./" entry makes sure the extraction root itself exists before the entry path
				// is created.
				if(entry.getName().equals("./")) {
					// ディレクトリが存在しない場合のみ作成
					if(!existsDir(path, true)) {
						ret = MGV_STORAGE_RESPONSECODE_WRITEFAILED;
						break;
					}
				} 
				// エントリのディレクトリを作成
				if(!existsDir(filePath.toString(), true)) {
					ret = MGV_STORAGE_RESPONSECODE_WRITEFAILED;
					break;
				}
			} else if(useJsonParse && entry.getName().endsWith("info_1_0_0.json")) {
				// コンテンツJSONはDBへの登録のみ
				byte[] buf = this.loadInputStream(jin);
				if(listener != null) {
					// ZipEntry.getSize() is -1 when the size is unknown, and that is added as is.
					copied_size += entry.getSize();
					// For example, total 2000 and copied_size 500 give 25. This division only runs
					// when a listener exists, so callers without one may pass total 0.
					int progress = (int)(100L*copied_size/total);
					if(last_prog + 5 < progress) {
						listener.OnFileCopyNotifycation(progress);
						last_prog = progress;
					}
				}
				// Registers the JSON bytes with the database manager set through setManager and
				// with this instance's device ID.
				if(!MGContentsManager.addContentInfo(buf, mDatabaseManager, this, mDeviceId)) {
					ret = MGV_STORAGE_RESPONSECODE_WRITEFAILED;
					break;
				}
			} else if(!copyJsonFile && entry.getName().endsWith("info_1_0_0.json")){
				// JSONファイルはコピーしない
			} else {
				// 	 親ディレクトリの作成（まだ存在しない場合）
				int indexof = entry.getName().indexOf(File.separatorChar);
				if(-1 != indexof) {
					StringBuilder dirPath = new StringBuilder(path);
					dirPath.append(File.separatorChar);
					dirPath.append(entry.getName().substring(0, indexof));
					// ディレクトリ作成
					if(!existsDir(dirPath.toString(), true)) {
						ret = MGV_STORAGE_RESPONSECODE_WRITEFAILED;
						break;
					}
				}
				// フォルダが作成できたので、コピー
				StringBuilder filePath = new StringBuilder(path);
				filePath.append(File.separatorChar);
				filePath.append(entry.getName());
				// Copies until the end of this entry. body_size 0 means the entry's size is not
				// checked against free space.
				ret = copyInputStreamToStorage(jin, filePath.toString(), overWrite, cancellable);
				// ALREADYEXIST is accepted, so an existing file is kept and its checksum is
				// written again from its current content.
				if(ret == MGV_STORAGE_RESPONSECODE_OK || ret == MGV_STORAGE_RESPONSECODE_ALREADYEXIST) {
					// チェックサムファイル作成
					if(verifyFile(filePath.toString(), true)) {
						if(listener != null) {
							copied_size += entry.getSize();
							int progress = (int)(100L*copied_size/total);
							// File entries notify in steps of more than 10 points, while JSON
							// entries use 5.
							if(last_prog + 10 < progress) {
								listener.OnFileCopyNotifycation(progress);
								last_prog = progress;
							}
						}
					} else {
						ret = MGV_STORAGE_RESPONSECODE_WRITEFAILED;
						break;
					}
				} else {
					// Keeps the copy's failure code, such as NOTEMPTY or CANCELLED, as the result.
					break;
				}
			}
		}
		
		return ret;
	}
	
	private int copyJarInputStreamToStorage(JarInputStream jin, String path, boolean overWrite,
			boolean useJsonParse, boolean copyJsonFile,
			long total, FileCopyNotifycationListener listener) throws IOException {
		// No cancellable, so extraction cannot be cancelled.
		return copyJarInputStreamToStorage(jin, path, overWrite, useJsonParse, copyJsonFile, total, listener, null);
	}
	
	/**
	 * JarのリソースのInputStreamを設定したパスにコピーします。<br/>
	 * コピー成否の判断は下記の通りとなっております<br/>
	 * 「戻り値 == MGV_STORAGE_RESPONSECODE_OK」:成功
	 * 「戻り値 != MGV_STORAGE_RESPONSECODE_OK」:失敗
	 *
	 * @param resID
	 *            jarのリソースID
	 * @param path
	 *            展開先のパス
	 * @param overWrite
	 *            上書き可能の可否
	 * @return 作成成否結果
	 *         MGV_STORAGE_RESPONSECODE_OK:成功、下記以外は失敗を表します。
	 *         MGV_STORAGE_RESPONSECODE_WRITEFAILED:ファイル書き込み失敗
	 *         MGV_STORAGE_RESPONSECODE_NOTEMPTY:ストレージの空き容量がありません
	 */
	int copyJarRawToStorage(int resID, String path, boolean overWrite) throws IOException {
		int ret = MGV_STORAGE_RESPONSECODE_WRITEFAILED;
		InputStream in = null;
		try {
			in = context.getResources().openRawResource(resID);
			// Only the underlying resource stream is closed in the finally block. The jar wrapper
			// is not closed separately.
			JarInputStream jin = new JarInputStream(in);
			// With total 0 and a null listener, the progress arithmetic never runs. useJsonParse
			// sends content JSON to the database instead of to disk.
			ret = copyJarInputStreamToStorage(jin, path, overWrite, true, true, 0, null);
		} finally {
			if (in != null) {
				sIoAvailable.acquireUninterruptibly(); // ロック
				try {
					in.close();
				} finally {
					sIoAvailable.release(); // アンロック
				}
			}
		}

		return ret;
	}
	
	/**
	 * InputStreamを書き込み用ストレージの設定したパスにコピーします。<br/>
	 * コピー成否の判断は下記の通りとなっております<br/>
	 * 「戻り値 == MGV_STORAGE_RESPONSECODE_OK or MGV_STORAGE_RESPONSECODE_ALREADYEXIST」
	 * :成功 「上記以外」:失敗<br/>
	 *
	 * @param in
	 *            書き込み用InputStream
	 * @param path
	 *            作成するファイルパス
	 * @param overWrite
	 *            上書き可能の可否
	 * @return 作成成否結果
	 *         MGV_STORAGE_RESPONSECODE_OK:成功、下記以外は失敗を表します。
	 *         MGV_STORAGE_RESPONSECODE_WRITEFAILED:ファイル書き込み失敗
	 *         MGV_STORAGE_RESPONSECODE_ALREADYEXIST:ファイルが既に存在しています。
	 *         MGV_STORAGE_RESPONSECODE_NOTEMPTY:ストレージの空き容量がありません
	 */
	public int copyInputStream(InputStream in, String path, boolean overWrite, long body_size, MGConnectionManager.DownloadProgressNotifycationListener listener, MGTaskManager.Cancellable cancellable) throws IOException {
		// Always targets the storage roots, with no stream listener.
		return copyInputStream(in, path, overWrite, body_size, listener, cancellable, null, false);
	}
	
	int copyJarToStorage(String jar_file, String path, boolean overWrite,
			boolean useJsonParse, boolean copyJsonFile,
			FileCopyNotifycationListener listener, MGTaskManager.Cancellable cancellable) throws IOException {
		int ret = MGV_STORAGE_RESPONSECODE_WRITEFAILED;
		InputStream in = null;
		try {
			// Resolved against the read roots. newFileToPath always returns an object, so in
			// practice only the exists and isFile tests decide here.
			File file = MGFileManager.newFileToPath(jar_file, false);
			sIoAvailable.acquireUninterruptibly(); // ロック
			try {
				if(file != null && file.exists() && file.isFile()) {
					in = new FileInputStream(file);
				} else {
					// Returns WRITEFAILED. The finally block skips close because no stream was
					// opened.
					return ret;
				}
			} finally {
				sIoAvailable.release();
			}
			JarInputStream jin = new JarInputStream(in);
			// total is the archive's size on disk, while the progress arithmetic adds each entry's
			// reported size.
			ret = copyJarInputStreamToStorage(jin, path, overWrite, useJsonParse, copyJsonFile, file.length(), listener, cancellable);
		} finally {
			if (in != null) {
				sIoAvailable.acquireUninterruptibly(); // ロック
				try {
					in.close();
				} finally {
					sIoAvailable.release(); // アンロック
				}
			}
		}
		
		return ret;
	}
	
	int copyJarToStorage(String jar_file, String path, boolean overWrite,
			boolean useJsonParse, boolean copyJsonFile,
			FileCopyNotifycationListener listener) throws IOException {
		return copyJarToStorage(jar_file, path, overWrite, useJsonParse, copyJsonFile, listener, null);
	}

	/**
	 * InputStreamの内容を指定した長さまでMemoryに読み出します。<br/>
	 * 読み出し後にInputStreamを閉じます。
	 *
	 * @param in
	 *            InputStream
	 * @return InputStreamの中身
	 * @throws IOException
	 */
	public static byte[] loadInputStream(InputStream in, int len) throws IOException {
		byte[] buf = null;
		sIoAvailable.acquireUninterruptibly(); // ロック
		try {
			// A negative len throws NegativeArraySizeException before anything is read.
			buf = new byte[len];
			int remain = len;
			int readlen = 0;
			int offset = 0;
			// A short stream ends the loop early. The array keeps length len and the unread tail
			// stays zero: len 10 with 6 available leaves bytes 6 to 9 at 0.
			while(remain > 0) {
				readlen = in.read(buf, offset, remain);
				if(readlen > 0) {
					remain -= readlen;
					offset += readlen;
				} else {
					break;
				}
			}
		} finally {
			if (in != null) {
				// This overload closes the caller's stream. Callers that close it again in their
				// own finally block close it twice.
				in.close();
			}
			sIoAvailable.release(); // アンロック
		}
		return buf;
	}
	/**
	 * InputStreamの内容をそのままMemoryに読み出します。
	 *
	 * @param in
	 *            InputStream
	 * @return InputStreamの中身
	 * @throws IOException
	 */
	public byte[] loadInputStream(InputStream in) throws IOException {
		// Unlike the two-argument version, the input stream is left open, which lets
		// copyJarInputStreamToStorage go on reading later entries.
		ByteArrayOutputStream out = null;
		sIoAvailable.acquireUninterruptibly(); // ロック
		try {
			out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int size = 0;
			// Stops on the first read that returns 0 or less.
			while ((size = in.read(buf, 0, buf.length)) > 0) {
				out.write(buf, 0, size);
			}
		} finally {
			if (out != null) {
				out.close();
			}
			sIoAvailable.release(); // アンロック
		}
		return out.toByteArray();
	}

	/**
	 * Returns null when the resolved path is not an existing regular file.
	 */
	@Nullable
	public static byte[] loadStorage(String fname) throws IOException {
		byte[] buf = null;
		InputStream in = null;

		File file = MGFileManager.newFileToPath(fname, false);

		sIoAvailable.acquireUninterruptibly(); // ロック
		try {
			if (file == null || !file.exists() || !file.isFile()) {
				return buf;
			}
		} finally {
			sIoAvailable.release(); // アンロック
		}

		try {
			in = new FileInputStream(file);
			// The length is cast to int, so a file larger than Integer.MAX_VALUE overflows to a
			// negative or wrong size.
			buf = loadInputStream(in, (int)file.length());
		} finally {
			if (in != null) {
				sIoAvailable.acquireUninterruptibly(); // ロック
				try {
					in.close();
				} finally {
					sIoAvailable.release(); // アンロック
				}
			}
		}

		return buf;
	}
	
	/**
	 * ダウンロード済みの本かどうかを判別する場合に用いられます。
	 *
	 * @param fname
	 *            判別したいファイルパス
	 * @return true：ダウンロード済み、false：未ダウンロング
	 */
	public boolean checkDownloaded(String fname) {
		// "Downloaded" means the file exists and has a checksum file of digest length. The
		// checksum content is not checked again.
		return this.existVerifyFile(fname);
	}
	
    /**
     * mkdirs
     *
     * @param directory
     *            作成対象となるdirectoryパス
     * @return boolean true：成功、false：失敗
     */
    public static boolean mkdirs (String directory){
        sIoAvailable.acquireUninterruptibly(); // ロック
        try {
            return FileUtils.mkdirs(directory);
        } finally {
            sIoAvailable.release(); // アンロック
        }
    }
    
    /**
	 * 対象のdirectoryが存在するかどうかを判別する場合に用いられます。
	 *
	 * @param directory
	 *            判別したいdirectoryパス
	 * @return true：存在する、false：存在しない
	 */
	public boolean checkDirectoryExists(String directory) {
		boolean result = false;
		// A null path is logged and gives false.
		if(directory == null){
			Log.e("PUBLIS","MGFileManager#checkDirectoryExists failed. input directory is null!!");
		} else {
			File dir = new File(directory);
			sIoAvailable.acquireUninterruptibly(); // ロック
			try {
				if(dir.exists() && dir.isDirectory()){
					result = true;
				}
			} finally {
				sIoAvailable.release(); // アンロック
			}
		}
		return result;
	}

    /**
     * byte arrayイメージを目的のファイルに保存します。<br/>
     *
     * @param dst_filename
     *            作成するファイル名
     * @param src_data
     *            保存するデータ
     * @return boolean true：成功、false：失敗
     */
	private boolean createFileFromByteData(String dst_filename, byte[] src_data){
		boolean ret = false;
		if(dst_filename != null && src_data != null){
			OutputStream os = null;
			try {
				// ファイル作成
				File file = new File(dst_filename);
				// ディレクトリ作成
				String parent_dir = file.getParent();
				// The destination name is used as given, without the storage search. If mkdirs
				// fails, the FileOutputStream below throws FileNotFoundException, which is caught
				// as a failure.
				if(!this.checkDirectoryExists(parent_dir)){
					this.mkdirs(parent_dir);
				}
				// 書き込み
				sIoAvailable.acquireUninterruptibly(); // ロック
				try {
					// An existing file is deleted first, so the write always starts from an empty
					// file.
					if(file.exists()){
						file.delete();
					}
					os = new FileOutputStream(file);
					os.write(src_data, 0, src_data.length);
				} finally {
					if(os != null){
						os.close();
					}
					sIoAvailable.release(); // アンロック
				}
				// ret becomes true only after the data is written and the stream is closed without
				// an exception.
				ret = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(!ret){
					// On failure the partial target and its "_dat" file are removed.
					this.removeFile(dst_filename);
				}
			}
		} else {
			Log.e("PUBLIS", "MGFileManager#createFileFromByteData failed. input parameter error!!");
		}
		return ret;
	}

	/**
	 * 指定した場所のディレクトリ以下にある全てのファイルを、指定した場所のディレクトリ以下にコピーします。
	 * ディレクトリが存在しない場合は新規作成されます。<br/>
	 * <br/>
	 *
	 * @param src_path
	 *            コピー元のディレクトリのパス
	 * @param dst_path
	 *            コピー先のディレクトリのパス
	 * @return boolean true：成功、false：失敗
	 */
	public boolean copyFilesFromDirToDir(String src_path, String dst_path, MGTaskManager.Cancellable cancellable){
		boolean ret = false;
		
		if(src_path != null && dst_path != null){
			// The trailing slash lets names be joined by concatenation: "a" plus "b.txt" gives
			// "a/b.txt".
			if(!src_path.endsWith("/")){
				src_path += "/";
			}
			if(!this.checkDirectoryExists(src_path)){
				Log.e("PUBLIS", "MGFileManager#copyFilesFromDirToDir failed. no source directory exist.");
			} else {
				if(!dst_path.endsWith("/")){
					dst_path += "/";
				}
				if(!this.checkDirectoryExists(dst_path)){
					this.mkdirs(dst_path);
				}
				
				try {
					File sdir = new File(src_path);
					String[] src_files = sdir.list();
					
					// A source with no entries, or one that cannot be listed, counts as success.
					if(src_files == null || src_files.length == 0){
						Log.w("PUBLIS", "MGFileManager#copyFilesFromDirToDir end. no source file exist.");
						ret = true;
					} else {
						for(String src_file:src_files){
							// Cancellation is checked before each entry. Returning false still
							// runs the finally block, which deletes dst_path.
							if(cancellable != null && cancellable.isTaskCancelled()){
								Log.i("PUBLIS", "MGFileManager#copyFilesFromDirToDir end by cancelled!!");
								return false;
							}
							File sf = new File(src_path + src_file);
							boolean isDirectory;
							sIoAvailable.acquireUninterruptibly(); // ロック
							try {
								isDirectory = sf.isDirectory();
							} finally {
								sIoAvailable.release(); // アンロック
							}
							if(!isDirectory){
								FileInputStream is = null;
								// ファイル読み込み
								byte[] buf = new byte[(int) sf.length()];
								sIoAvailable.acquireUninterruptibly(); // ロック
								try {
									is = new FileInputStream(sf);
									is.read(buf);
								} finally {
									if (is != null) {
										is.close();
									}
									sIoAvailable.release(); // アンロック
								}
								// ファイル作成
								if(!this.createFileFromByteData(dst_path + src_file, buf)){
									return false;
								}
							} else {
								// The recursive call adds its own trailing slash. A nested failure
								// removes the nested destination, and then this level's finally
								// block removes the whole dst_path.
								if(!this.copyFilesFromDirToDir(sf.toString(), dst_path + src_file, cancellable)){
									return false;
								}
							}
						}
						// 上記で失敗されていない場合はTRUE
						ret = true;
					}
				} catch(FileNotFoundException e) {
					e.printStackTrace();
				} catch(IOException e) {
					e.printStackTrace();
				} finally {
					if(!ret){
						// removeFile recurses, so the entire destination tree is deleted,
						// including files copied before the failure.
						this.removeFile(dst_path);
					}
				}
			}
		} else {
			Log.e("PUBLIS", "MGFileManager#copyFilesFromDirToDir failed. input dir is null!!");
		}
		
		return ret;
	}
	
	/**
	 * ZIPファイルを解凍して出力先ディレクトリ以下に出力します。
	 *
	 * @param in_zip_file
	 *            解凍元のZIPファイルパス
	 * @param in_extract_dir_path
	 *            出力先のディレクトリのパス
	 * @return boolean true：成功、false：失敗
	 */
	public boolean unzipFile(String in_zip_file, String in_extract_dir_path, MGTaskManager.Cancellable cancellable){
		boolean result = false;

		if (in_zip_file != null) {
			FileInputStream fileInStream = null;
			ZipInputStream zipInStr = null;

			int unzipped_cnt = 0;

			try {
				// The extraction directory is resolved against the write roots, while the zip file
				// is resolved against the read roots.
				File extract_path = MGFileManager.newFileToPath(in_extract_dir_path, true);

				if(!extract_path.exists()) {
					this.mkdirs(extract_path.getAbsolutePath());
				}
				// zipファイルを読込ストリームで読みこみ
				fileInStream = new FileInputStream(createFileToPath(in_zip_file, false));
				zipInStr = new ZipInputStream(fileInStream);
				ZipEntry z_entry;
				while ((z_entry = zipInStr.getNextEntry()) != null) {

					// A cancel leaves z_entry non-null, so result stays false and the extraction
					// directory is deleted.
					if(cancellable != null && cancellable.isTaskCancelled()) {
						Log.i("PUBLIS", "MGFileManager#unzipFile end by cancelled");
						break;
					}
					// entry
					final String entry_file_name = z_entry.getName();

					// 解凍先ファイル
					final File unzipped_file = new File(extract_path.getAbsolutePath(),
							entry_file_name);
					// The IOException is caught below, which leads into the failure path that
					// deletes the extraction directory.
					if (!isInsideDir(extract_path, unzipped_file)) {
						throw new IOException("entry is outside of the extract directory: " + entry_file_name);
					}

					// 解凍先ファイルの親ディレクトリ
					final String entry_dir_name = unzipped_file.getParent();
					if(!checkDirectoryExists(entry_dir_name)) {
						this.mkdirs(entry_dir_name);
					}

					boolean isExist;
					sIoAvailable.acquireUninterruptibly();
					try {
						isExist = unzipped_file.exists();
					} finally {
						sIoAvailable.release();
					}
					// removeFile also drops the entry's "<name>_dat" checksum.
					if (isExist) {

						// 解凍先に同じ名前のファイルが存在する場合は一旦消しておく
						removeFile(unzipped_file.toString());
					}
					// 解凍
					sIoAvailable.acquireUninterruptibly();
					try {
						org.openintents.filemanager.util.FileUtils.unzipEntry(zipInStr, unzipped_file);
					} finally {
						sIoAvailable.release();
					}
					unzipped_cnt++;
				}
				// 最後のエントリまで処理できた場合のみ成功
				if (z_entry == null) {
					result = true;
				}
			} catch(FileNotFoundException e){
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			} finally {
				if(zipInStr != null) {
					sIoAvailable.acquireUninterruptibly();
					try {
						zipInStr.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						sIoAvailable.release();
					}
				}
				if(fileInStream != null){
					sIoAvailable.acquireUninterruptibly();
					try {
						fileInStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						sIoAvailable.release();
					}
				}
				// キャンセルまたはエラーの場合は出力先ディレクトリを削除
				if(!result) {
					// Deletes the whole extraction directory, including any files that were there
					// before the call.
					this.removeFile(in_extract_dir_path);
				}
			}
			// 解凍したファイルがない場合は失敗
			result = result && unzipped_cnt > 0;
		} else {
			Log.e("PUBLIS", "MGFileManager#unzipFile failed. in_zip_file is null!!");
		}

		return result;
	}
	
	/**
	 * GZIPファイルを解凍して出力先ファイルに出力します。
	 *
	 * @param gZipFileName
	 *            解凍元のGZIPファイルパス
	 * @param extractFileName
	 *            出力先のファイルパス
	 * @return boolean true：成功、false：失敗
	 * @throws IllegalArgumentException
	 *             引数が不正です
	 */
	public static boolean ungzipFile(String gZipFileName,	String extractFileName, MGTaskManager.Cancellable cancellable){

		boolean result = false;
		// Null arguments throw IllegalArgumentException instead of returning false.
		if(gZipFileName == null || extractFileName == null){
			throw (new IllegalArgumentException("MGFileManager#extractGZipFile failed. invalid parameter"));
		} else {
			FileInputStream fileIS = null;
			GZIPInputStream gZipIS = null;
			BufferedInputStream bufferedIS = null;
			FileOutputStream fileOS = null;
			BufferedOutputStream bufferedOS = null;

			// One permit is held for the whole decompression and for all the closes. It is
			// released before removeFile, which takes its own permit.
			sIoAvailable.acquireUninterruptibly(); // ロック
			try {
				fileIS = new FileInputStream(createFileToPath(gZipFileName, false));
				gZipIS = new GZIPInputStream(fileIS);
				bufferedIS = new BufferedInputStream(gZipIS);
				// 解凍先ファイル作成(解凍先ディレクトリは既に作成されている前提)
				fileOS = new FileOutputStream(createFileToPath(extractFileName, true));
				bufferedOS = new BufferedOutputStream(fileOS);

				byte[] buf = new byte[BUFFER_SIZE];
				int length;
				while ((length = bufferedIS.read(buf, 0, buf.length)) >= 0) {
					// Checked after a read but before the write, so the chunk just read is
					// dropped.
					if(cancellable != null && cancellable.isTaskCancelled()){
						Log.i("PUBLIS", "MGFileManager#extractGZipFile is cancelled");
						result = false;
						break;
					}
					bufferedOS.write(buf, 0, length);
				}
				// 上記で失敗されていない場合はTRUE
				if (length < 0) {
					result = true;
				}
			} catch(FileNotFoundException e){
				e.printStackTrace();
				Log.e("PUBLIS", "MGFileManager#extractGZipFile failed. FileNotFound");
			} catch(IOException e){
				e.printStackTrace();
				Log.e("PUBLIS", "MGFileManager#extractGZipFile failed. I/O error");
			} finally {
				if (bufferedIS != null) {
					try {
						bufferedIS.close();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close BufferedInputStream");					}
				}
				if (gZipIS != null) {
					try {
						gZipIS.close();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close GZIPInputStream");
					}
				}
				if (fileIS != null) {
					try {
						fileIS.close();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close FileInputStream");
					}
				}
				// Closing the buffered output flushes its remaining data, so a close failure here
				// or on fileOS marks the result false. Close failures on the inputs are only
				// logged.
				if (bufferedOS != null) {
					try {
						bufferedOS.close();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close BufferedOutputStream");
						result = false;						
					}
				}
				if (fileOS != null) {
					try {
						fileOS.close();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close FileOutputStream");
						result = false;						
					}
				}

				sIoAvailable.release(); // アンロック
				// On failure or cancel, the partial output file and its "_dat" are removed.
				if (!result) {
					// キャンセルまたはエラーの場合は出力先ファイルを削除
					removeFile(extractFileName);
				}
			}
		}

		return result;
	}

	/**
	 * StorageTypeの配列（保存先の配列）を取得します。
	 * @return StorageType[]
	 */
	public static StorageType[] getAllDestinationStorageTypeToSave() {
		return StorageManager.getAllDestinationStorageTypeToSave();
	}
	
	/**
	 * 現在使用可能なStorageType配列を返します。
	 * @return StorageType配列
	 */
	public static StorageType[] getCurrentWritableStorageTypeList() {
		return StorageManager.getCurrentWritableStorageTypeList();
	}
	
	/**
	 * 現在使用可能なStoragePath配列を返します。
	 * @return StoragePath配列
	 */
	public static String[] getCurrentWritableStoragePathList() {
		return StorageManager.getCurrentWritableStoragePathList();
	}

	/**
	 * Forwards the flag to this instance's StorageManager.
	 */
	public void setStorageSelectingMode(boolean mode) {
		mStorageManager.setStorageSelectingMode(mode);
	}

	/**
	 * 指定したファイルがディレクトリ内（またはディレクトリ自身）にあるかを判断します。
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		// Canonical paths resolve "..", "." and symbolic links before the comparison.
		String base = dir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(base)) {
			return true;
		}
		// The separator is appended so that base "/data/book" does not accept "/data/bookx/file".
		// The directory itself is accepted by the equality test above.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return targetPath.startsWith(prefix);
	}

	/**
	 * Forwards teardown to this instance's StorageManager. The static root lists and the semaphore
	 * are left unchanged.
	 */
	public void destroy() {
		mStorageManager.destroy();
	}
}
