/*
 * Serves entries of registered OCFContainer objects to other components as files behind content
 * URIs of the form BASE_URI_PREFIX + id + "/" + entry path. registerOCFContainer gives each
 * container a new numeric id and returns a URIConverter whose base string is the key in the static
 * map. openAssetFile cuts that base out of an incoming URI, looks up the container, and hands the
 * entry back as an AssetFileDescriptor. Media entries are copied to temp files that are cached per
 * URI, and other entries go through a pipe, or through a MemoryFile when createPipe is absent.
 * unregisterOCFContainer drops the mapping and deletes that base's temp files.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;

import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.StaticConfig;
import com.talbeza.util.epub.OCFContainer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 *  OCFContainer内のデータをコンテント・プロバイダを経由して外部に送り出す
 */
public class OCFContentProvider extends ContentProvider {
    public static final String PATH_CONTENT = "content";
    /**
     * Path component that every served URI starts with; openAssetFile relies on uri.getPath()
     * beginning with it when it maps the string offset into the path.
     */
    public static final String PATH_PREFIX = "/" + PATH_CONTENT + "/";

    /**
     * MEDIA等が使用する一時ファイルバッファの最小領域で、
     * それより小さい空き領域になった場合に一時ファイルを削除する。
     */
    public static final long MINIMUM_DISK_SPACE = 10 * 1024 * 1024;
    /**
     * Scheme, authority and PATH_PREFIX together; a container's base URI is this followed by its
     * id and a '/'.
     */
    public static final String BASE_URI_PREFIX = "content://" + StaticConfig.OCF_CONTENT_PROVIDER_AUTHORITY + PATH_PREFIX;

    /**
     * URIConverterのベースURI文字列とOCFContainerの対応関係を持つmap。
     */
    private static final Map<String, OCFContainer> sMap = new WeakHashMap<String, OCFContainer>();
    /**
     * 次に新しく生成するURIConverterが持つID番号。
     * このフィールドの値を持つIDはまだ生成されておらず、次にregisterOCFContainerが呼ばれた時に使用される。
     */
    private static int sNextId = 0;
    /**
     * 一時ファイルに書き出して渡すメディアファイルの拡張子
     */
    private static final Set<String> MEDIA_EXTENSIONS = new HashSet<String>();
    static {
        // Extensions are compared exactly as getFileExtensionFromUrl returns them, so "a.MP4" does
        // not match "mp4" and goes the pipe or MemoryFile way.
        MEDIA_EXTENSIONS.add("m4v");
        MEDIA_EXTENSIONS.add("3gp");
        MEDIA_EXTENSIONS.add("mp4");
        MEDIA_EXTENSIONS.add("m4a");
        MEDIA_EXTENSIONS.add("aac");
        MEDIA_EXTENSIONS.add("ts");
        MEDIA_EXTENSIONS.add("flac");
        MEDIA_EXTENSIONS.add("mp3");
        MEDIA_EXTENSIONS.add("mid");
        MEDIA_EXTENSIONS.add("xmf");
        MEDIA_EXTENSIONS.add("mxmf");
        MEDIA_EXTENSIONS.add("rtttl");
        MEDIA_EXTENSIONS.add("rtx");
        MEDIA_EXTENSIONS.add("ota");
        MEDIA_EXTENSIONS.add("imy");
        MEDIA_EXTENSIONS.add("ogg");
        MEDIA_EXTENSIONS.add("mkv");
        MEDIA_EXTENSIONS.add("wav");
        MEDIA_EXTENSIONS.add("webm");
    }

    /**
     * ParcelFileDescriptor.createPipeメソッドの結合情報を格納しておくためのフィールド。
     * メソッドが存在しない場合はnull。
     */
    static final Method sCreatePipeMethod;
    static {
        // Looked up once at class load; a null result makes openAssetFile fall back to MemoryFile
        // for non-media entries.
        Method m;
        try {
            m = android.os.ParcelFileDescriptor.class.getMethod("createPipe");
        } catch (NoSuchMethodException e) {
            m = null;
        }
        sCreatePipeMethod = m;
    }

    /**
     * MEDIA等の拡張子を持つファイルのURI文字列と一時ファイルのペアのキャッシュmap
     */
    private static final Map<String, File> sLocalTempFileCache = new HashMap<String, File>();
    /**
     * MEDIA等を扱うファイルバッファのディレクトリ
     */
    private static final String MEDIA_TEMPORARY_DIRECTORY = "epub_media_temp";
    /**
     * MEDIA等を扱う一時ファイルのプレフィクス
     */
    private static final String MEDIA_TEMPORARY_FILE_PREFIX = "epub";

    /**
     * 与えられたURIに含まれる相対参照を解決し、絶対URIを取得する。
     *
     * @param baseUri relativeUriの参照先を表す絶対URI
     * @param relativeUri 相対参照を含む可能性のあるURI。
     * @return relativeUriを解決した結果を表す絶対URI。
     *         コンテント・プロバイダが仲介するOPSデータの範囲内を指していなかった場合は、
     *         この参照は解決不能とみなし、nullを返す。
     */
    public static URI absolutize(URI baseUri, URI relativeUri) {
        // A null reference cannot be resolved, so it is reported as out of range.
        if (relativeUri == null) {
            return null;
        }
        // An all-empty reference is answered here with baseUri itself instead of relying on what
        // URI.resolve computes for an empty path.
        String rawPath = relativeUri.getRawPath();
        // 空の相対参照はベースURI自身を指す
        if (rawPath != null &&
            rawPath.length() == 0 &&
            relativeUri.getScheme() == null &&
            relativeUri.getRawAuthority() == null &&
            relativeUri.getRawQuery() == null &&
            relativeUri.getRawFragment() == null) {
            return baseUri;
        }

        URI absoluteUri = baseUri.resolve(relativeUri);
        // Keeps the result only if it still lies under baseUri; with base ".../3/", "../4/x"
        // resolves to ".../4/x", which relativize rejects, so null is returned.
        if (relativize(baseUri, absoluteUri) == null) {
            return null;
        }
        return absoluteUri;
    }

    /**
     * absoluteUriが参照する先を、ベースURIからの相対URIの形で表す。
     * @param baseUri ベースURI
     * @param absoluteUri 参照先を表すURI。ベースURI以外のURIでもよい。
     * @return absoluteUriがベースURIの提供するOCF空間内を指す場合、ベースURIからの相対URI。
     *         OCF空間外の場合はnullを返す。
     */
    public static URI relativize(URI baseUri, URI absoluteUri) {
        if (absoluteUri == null) {
            return null;
        }
        URI retval = baseUri.relativize(absoluteUri);
        // Example: base ".../3/" and ".../3/OPS/a.xhtml" give "OPS/a.xhtml", while ".../4/a" comes
        // back unchanged and so maps to null.
        if (retval.equals(absoluteUri)) {
            // baseUriの配下に無いURIの場合、URI#relativizeは与えられたURIをそのまま返却する。
            // これはOCFContainerの範囲外とみなす。
            return null;
        }
        return retval;
    }

    /**
     * URI文字列からベースURI部分(BASE_URI_PREFIXに続く最初の'/'まで)を取り出す。
     * @return ベースURI部分。'/'が無い場合はnull
     */
    private static String convertToBaseUri(String oldUri) {
        // Searching starts after the prefix, so the first '/' found ends the id segment: prefix +
        // "7/OPS/v.mp4" gives prefix + "7/".
        int slashIndex = oldUri.indexOf('/', BASE_URI_PREFIX.length());
        if (slashIndex < 0) {
            return null;
        } else {
            return oldUri.substring(0, slashIndex + 1);
        }
    }

    /**
     * 指定したベースURIから派生するキャッシュファイルを削除する。
     */
    private static void removeTempFiles(String baseURIString) {
        // Cache keys are full entry URIs, so each key's base is derived and compared with the one
        // being released.
        synchronized (sLocalTempFileCache) {
            Iterator<Map.Entry<String, File>> itr = sLocalTempFileCache.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, File> entry = itr.next();
                String itemBaseUri = convertToBaseUri(entry.getKey());
                if (baseURIString.equals(itemBaseUri)) {
                    // Removal goes through the iterator so the HashMap can be changed while it is
                    // being walked.
                    itr.remove();
                    File file = entry.getValue();
                    file.delete();
                }
            }
        }
    }

    /**
     * OCFContainerをResolverを介して外部に公開する。
     * OCFContainerを保持するコンポーネントはこのメソッドを利用してOCFContainerを外部に公開する。
     */
    public static URIConverter registerOCFContainer(OCFContainer container){
        // Id creation and map insertion share one lock, so no two registrations get the same base
        // string.
        synchronized (sMap) {
            int id = sNextId;
            ++sNextId;
            URIConverter retval = new URIConverter(id);
            // The key is the very String object held by the returned converter; because sMap is a
            // WeakHashMap, the entry can disappear once that string is no longer strongly
            // reachable, so callers must keep the converter while content is being served.
            sMap.put(retval.mBaseURIString, container);
            return retval;
        }
    }

    /**
     * registerOCFContainerで設定したOCFContainerを削除する。
     */
    public static OCFContainer unregisterOCFContainer(URIConverter baseURIConverter){
        OCFContainer ocf;
        synchronized (sMap) {
            // Converters built from a URI have a null base string, so nothing registered is found
            // for them.
            ocf = sMap.remove(baseURIConverter.mBaseURIString);
        }
        if (baseURIConverter.mBaseURIString != null) {
            // Only converters that came from registerOCFContainer have temp files to remove.
            removeTempFiles(baseURIConverter.mBaseURIString);
        }
        return ocf;
    }

    /**
     * URIのベース部分の文字列からOCFContainerを引き当てる
     */
    public static OCFContainer getOCFContainer(String baseUri) {
        synchronized (sMap) {
            return sMap.get(baseUri);
        }
    }

    /**
     * Read-only provider: only openAssetFile serves data, and the row operations below do nothing.
     */
    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        return 0;
    }

    @Override
    public String getType(Uri arg0) {
        return null;
    }

    @Override
    public Uri insert(Uri arg0, ContentValues arg1) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Removes temp files left by an earlier process before any request arrives, then recreates
        // the empty directory.
        clearDirectory();
        return false;
    }

    @Override
    public Cursor query(Uri arg0, String[] arg1, String arg2, String[] arg3,
            String arg4) {
        return null;
    }

    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
        return 0;
    }

    /**
     * 指定されたURLのファイル名部分から拡張子を取り出す。拡張子が無い場合は空文字を返す
     */
    public static String getFileExtensionFromUrl(String url) {
        if (url != null && url.length() > 0) {
            // A '?' at index 0 is not treated as a query; otherwise the query is stripped first,
            // so "x/c.mp4?t=1" gives "mp4".
            int query = url.lastIndexOf('?');
            if (query > 0) {
                url = url.substring(0, query);
            }

            // Only the text after the last '/' is checked, so a dot in a directory name ("a.b/c")
            // yields "".
            int filenamePos = url.lastIndexOf('/');
            String filename =
                0 <= filenamePos ? url.substring(filenamePos + 1) : url;

            if (filename.length() > 0) {
                int dotPos = filename.lastIndexOf('.');
                if (0 <= dotPos) {
                    return filename.substring(dotPos + 1);
                }
            }
        }

        return "";
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {
        String uriString = uri.toString();
        if (!uriString.startsWith(BASE_URI_PREFIX)) {
            throw new FileNotFoundException(uriString);
        }

        // Same base extraction as convertToBaseUri; a URI with no '/' after the id names no entry.
        int index = uriString.indexOf('/', BASE_URI_PREFIX.length());
        if (index < 0) {
            throw new FileNotFoundException(uriString);
        }

        String baseUriString = uriString.substring(0, index + 1);
        OCFContainer ocf = getOCFContainer(baseUriString);
        if (ocf == null) {
            // OCFContainerが見つからない時: baseUriに対応するOCFContainerが既に削除された
            throw new FileNotFoundException("container closed");
        }
        String path = uri.getPath();
        assert path.startsWith(PATH_PREFIX);
        path = path.substring(
                index -
                (BASE_URI_PREFIX.length() - PATH_PREFIX.length()) +
                1);

        InputStream in;
        try {
            // The size is read before opening because every strategy below needs it as the
            // descriptor length; a negative size is treated as a missing entry.
            long size = ocf.getContentSize(path);
            if (size < 0)
                throw new FileNotFoundException("getContentSize returned negative");
            in = ocf.openContent(path);
            if (in == null)
                throw new FileNotFoundException("openContent returned null");

            AssetFileDescriptor afd;

            String extension = getFileExtensionFromUrl(uriString);
            if (MEDIA_EXTENSIONS.contains(extension)) {
                // メディアファイルは一時ファイル経由で渡す
                afd = createAssetFileDescriptorUsingLocalFile(in, size, uriString);
            } else {
                if (sCreatePipeMethod == null) {
                    // MemoryFile経由で読み込みを行う
                    afd = createAssetFileDescriptorUsingMemoryFile(in, size);
                } else {
                    // パイプ経由で読み込みを行う
                    afd = createAssetFileDescriptorUsingPipe(in, size);
                }
            }
            return afd;
        } catch (IOException e) {
            FileNotFoundException newE = new FileNotFoundException(uri.toString());
            newE.initCause(e);
            throw newE;
        }
    }

    /**
     * 中身を削除してディレクトリだけにする
     */
    private void clearDirectory() {
        // Deletes the files one level deep, removes the directory, and then mkdir recreates it, so
        // the directory exists afterwards whether or not it existed before.
        File dir = getMediaTemporaryDirectory();
        if (dir.exists()) {
            Log.d("Video Directory exists");
            // ディレクトリのファイルを全部消す
            File[] list = dir.listFiles();
            for (File f : list) {
                Log.d("Video delete " + f.getPath());
                f.delete();
            }
            dir.delete();
        }
        dir.mkdir();
    }

    /**
     * MEDIA等の一時的なファイルが保存されたディレクトリを返す
     */
    private File getMediaTemporaryDirectory() {
        return new File(getContext().getApplicationInfo().dataDir, MEDIA_TEMPORARY_DIRECTORY);
    }

    /**
     * StatFsのデータでファイル自由容量を返す
     */
    @SuppressWarnings("deprecation")
    private long getUsableSpace(StatFs statFs) {
        // The cast happens before multiplying so large volumes do not overflow int; 4096-byte
        // blocks times 1,000,000 blocks is 4,096,000,000.
        return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
    }

    /**
     * キャッシュされているファイルを削除する。
     * - ディスク空き容量が {@link #MINIMUM_DISK_SPACE } + 必要な容量 以上になったら削除をやめる。
     * @param targetFileSize 目標とするファイルの容量
     * @return 目標ファイル容量を確保できたらtrue それ以外ならfalse
     */
    private boolean reduceCacheFile(long targetFileSize){
        // Evicts cached temp files in HashMap iteration order, checking the free space before each
        // deletion; for a 5 MiB target it stops once 15 MiB are free.
        synchronized (sLocalTempFileCache) {
            StatFs stat = new StatFs(getMediaTemporaryDirectory().getAbsolutePath());
            Iterator<Map.Entry<String, File>> itr = sLocalTempFileCache.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, File> entry = itr.next();
                if (getUsableSpace(stat) >= MINIMUM_DISK_SPACE + targetFileSize) {
                    Log.d("cache reduced.");
                    // 必要な容量は確保出来た
                    return true;
                }
                Log.d("removing cache : " + entry.getKey());
                File file = entry.getValue();
                file.delete();
                itr.remove();
                // The free space is re-read after each deletion so the next check sees the space
                // it freed.
                stat.restat(getMediaTemporaryDirectory().getAbsolutePath());
            }
            Log.d("reducing cache : " + (getUsableSpace(stat) >= MINIMUM_DISK_SPACE + targetFileSize));
            return (getUsableSpace(stat) >= MINIMUM_DISK_SPACE + targetFileSize) ;
        }
    }

    /**
     * キャッシュされているファイルを返す
     */
    private File getFileFromCache(String uriString){
        // Not synchronized here; callers hold the sLocalTempFileCache lock.
        return sLocalTempFileCache.get(uriString);
    }
    /**
     * ファイルをキャッシュする
     */
    private void setFileToCache(String uriString, File file){
        sLocalTempFileCache.put(uriString, file);
    }

    /**
     * 入力ストリームを一時ファイルに書き出す。
     */
    private File createLocalTempFile(InputStream in, long size) throws IOException {
        File tempFile = null;
        FileOutputStream fos = null;
        int MAX_BLOCK_SIZE = 10 * 1024;
        // The buffer is at most 10 KiB and smaller for small entries; with size 0 the buffer is
        // empty, read returns 0, and an empty file is written.
        int blockSize = (MAX_BLOCK_SIZE > size ? (int)size : MAX_BLOCK_SIZE);
        Log.d("Video write to file");
        byte[] block = new byte[blockSize];
        int readSize = 0;
        try {
            // A null suffix gives the default ".tmp" name; the file lives in the directory that
            // onCreate clears.
            tempFile = File.createTempFile(MEDIA_TEMPORARY_FILE_PREFIX, null, getMediaTemporaryDirectory());
            fos = new FileOutputStream(tempFile);
            while ((readSize = in.read(block)) > 0) {
                fos.write(block, 0, readSize);
            }
            in.close();
            fos.close();
        } catch (IOException e) {
            if (fos != null) {
                try { fos.close(); } catch (IOException ignored) { }
            }
            try { in.close(); } catch (IOException ignored) { }
            if (tempFile != null) {
                tempFile.delete();
            }
            throw e;
        }
        return tempFile;
    }

    /**
     * 一時ファイルを作り、MediaPlayerが読み込めるようにする
     */
    private AssetFileDescriptor createAssetFileDescriptorUsingLocalFile(InputStream in, long size, String uriString) throws IOException {
        File tempFile = null;
        // Lookup, creation, caching and opening all run under one lock, so two requests for the
        // same URI cannot both write a file.
        synchronized (sLocalTempFileCache) {
            // キャッシュを探す
            tempFile = getFileFromCache(uriString);
            if (tempFile == null) {
                // キャッシュなし
                reduceCacheFile(size); // 必要ならキャッシュファイル削除
                tempFile = createLocalTempFile(in, size); // 一時ファイルに書き出す
                // File をキャッシュする
                setFileToCache(uriString, tempFile);
            } else {
                // キャッシュを使うので入力ストリームは不要
                in.close();
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tempFile,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            // Reading uses the size of the current entry, not the length of the cached file.
            return new AssetFileDescriptor(pfd, 0, size);
        }
    }

    /**
     * パイプ経由で入力ストリームを転送する
     */
    private static AssetFileDescriptor createAssetFileDescriptorUsingPipe(InputStream in, long size) throws IOException {
        // The pipe's element 0 is the read end and element 1 the write end.
        ParcelFileDescriptor[] fds = createPipe();

        // 書き込み側へは別スレッドで転送する
        ParcelFileDescriptor pfd = fds[1];
        // Writing runs on its own thread so this method can return the read end while data is
        // still flowing; writing everything first could block once the pipe buffer fills.
        sendInputStreamToParcelFileDescriptor(size, in, pfd);

        // 読み取り側を返す
        return new AssetFileDescriptor(fds[0], 0, size);
    }

    /**
     * MemoryFile経由で入力ストリームを転送する
     */
    private AssetFileDescriptor createAssetFileDescriptorUsingMemoryFile(InputStream in, long size) throws IOException {
        int MAX_BLOCK_SIZE = 10 * 1024;
        int blockSize = (MAX_BLOCK_SIZE > size ? (int)size : MAX_BLOCK_SIZE);
        int readSize = 0;
        byte[] block = new byte[blockSize];
        int readCount = 0;
        // The MemoryFile is sized to exactly size bytes, and each block is written at readCount,
        // the running offset.
        MemoryFile memoryFile = new MemoryFile(null, (int)size);
        // MemoryFileへ転送
        try {
            while ((readSize = in.read(block)) > 0) {
                memoryFile.writeBytes(block, 0, readCount, readSize);
                readCount += readSize;
            }
        } catch (IOException e) {
            try { in.close(); } catch (IOException ignored) { }
            memoryFile.close();
            throw e;
        }
        in.close();

        Parcel parcel = Parcel.obtain();
        // Parcelを経由してFileDescriptorを複製する
        parcel.writeFileDescriptor(memoryFile.getFileDescriptor());
        memoryFile.close();

        parcel.setDataPosition(0);
        // AssetFileDescriptor配置用のpfdを作成
        ParcelFileDescriptor pfd = parcel.readFileDescriptor();
        parcel.recycle();

        return new AssetFileDescriptor(pfd, 0, size);
    }

    /**
     * ParcelFileDescriptor.createPipeをリフレクションで呼び出し、
     * 読み取り側と書き込み側のParcelFileDescriptorの組を返す。
     */
    private static ParcelFileDescriptor[] createPipe() {
        try {
            // createPipe is static, so it is invoked with a null receiver.
            return (ParcelFileDescriptor[]) sCreatePipeMethod.invoke(null, new Object[0]);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new IllegalAccessError(sCreatePipeMethod.toString());
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the exception createPipe itself threw.
            Throwable target = e.getTargetException();
            if (target instanceof RuntimeException) {
                throw (RuntimeException)target;
            }
            if (target instanceof Error) {
                throw (Error)target;
            }
            throw new UndeclaredThrowableException(target, sCreatePipeMethod.toString());
        }
    }

    private static void sendInputStreamToParcelFileDescriptor(final long size, final InputStream in, ParcelFileDescriptor pfd) throws IOException {
        // An empty entry needs no thread: both ends are closed at once so the reader sees end of
        // file, and the zero-length block that the assert below forbids is never made.
        if (size == 0) {
            try { in.close(); } finally { pfd.close(); }
            return;
        }
        // Closing this stream also closes the write end, which signals end of file to the reader.
        final OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
        // 別スレッドで入力ストリームをパイプに書き込む
        new Thread("OCFContentProvider pipe writer") {
            @Override
            public void run() {
                int MAX_BLOCK_SIZE = 10 * 1024;
                int blockSize = (MAX_BLOCK_SIZE > size ? (int)size : MAX_BLOCK_SIZE);
                assert blockSize > 0;
                try {
                    byte[] block = new byte[blockSize];
                    int readCount = 0;
                    // Copies until read returns -1.
                    while((readCount = in.read(block)) >= 0){
                        out.write(block, 0, readCount);
                    }
                    in.close();
                    out.close();
                } catch (IOException e) {
                    // "Broken pipe" は無視しておく。
                    if (!"Broken pipe".equals(e.getMessage())) {
                        e.printStackTrace();
                    }
                } finally {
                    // Closes again in all cases; after a normal finish these second closes have no
                    // further effect.
                    try { in.close(); } catch (IOException ignored) { }
                    try { out.close(); } catch (IOException ignored) { }
                }
            }
        }.start();
    }

    /**
     * URI文字列の変換を行う。
     * ベースURIを基準に相対URIと絶対URIの相互変換を行う。
     */
    public static final class URIConverter {
        /**
         * Absolute base that absolutize and relativize resolve against.
         */
        private final URI mBaseURI;
        /** URIを指定して生成された場合はnull。 */
        private final String mBaseURIString;

        // コンストラクター
        /**
         * ベースURIを直接指定し、URIConverterの初期化を行う。
         */
        public URIConverter(URI baseURI) {
            // A URI-built converter is not registered and its base string stays null.
            if (baseURI == null) throw new NullPointerException();
            mBaseURI = baseURI;
            mBaseURIString = null;
        }
        /**
         * ベースURIの文字列を直接指定し、URIConverterの初期化を行う。
         */
        URIConverter(String baseURI) {
            if (baseURI == null) throw new NullPointerException();
            mBaseURIString = baseURI;
            mBaseURI = URI.create(baseURI);
        }

        URIConverter(int id) {
            // The trailing '/' makes the id a directory, so "OPS/a.xhtml" resolves to prefix +
            // "3/OPS/a.xhtml" rather than replacing "3".
            this(BASE_URI_PREFIX + id + "/");
        }

        /**
         * 与えられたURIに含まれる相対参照を解決し、絶対URIを取得する。
         *
         * @param relativeUri 相対参照を含む可能性のあるURI。
         * @return relativeUriを解決した結果を表す絶対URI。
         *         コンテント・プロバイダが仲介するOPSデータの範囲内を指していなかった場合は、
         *         この参照は解決不能とみなし、nullを返す。
         */
        public URI absolutize(URI relativeUri) {
            return OCFContentProvider.absolutize(mBaseURI, relativeUri);
        }

        /**
         * 与えらえたURIをこのクラスがカバーする範囲の相対URIに変換する。
         * 範囲外の場合は、nullを返す
         * @param absoluteUri 相対URIに変換しようとするURI
         * @return URI
         */
        public URI relativize(URI absoluteUri) {
            return OCFContentProvider.relativize(mBaseURI, absoluteUri);
        }
    }
}
