/*
 * Serves the content files of one content id from local storage and asks for downloads of files
 * that are not there yet. A file name maps to "<contentId>/<name>.enc". The file is decrypted only
 * when the download listener reports it as downloaded and the content-check util accepts its
 * checksum; the decryption uses the native routine, the license bytes read at construction and the
 * device id bytes. A missing file's ".enc" name is queued, and the listener is asked to download
 * the oldest queued name. notifyDownloadState feeds download results back so the next name can be
 * requested. One ReentrantLock serialises the public entry points. Until both the listener and the
 * check util are set, openContent returns null.
 */
package com.selletor.ebook.reader.viewer.ibunko.epub_fixedlayout;

import android.util.Log;

import com.talbeza.util.epub.AbstractOCFContainer;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGNativeManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.viewer.common.ContentCheckUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <code>OCFContainer</code> that serves decrypted content files from local storage
 * and requests the download of files that are not available yet.
 *
 */
public class OCFPublisFileSystemContainer extends AbstractOCFContainer {
    private static final String LOGTAG = "OCFPublisFileSystemContainer";
    private static final String ENC_SUFFIX = ".enc";

    /**
     * Pending ".enc" names. New names are added at the head, so the tail holds the oldest pending
     * name, and that is the next one sent to the listener.
     */
    private final transient LinkedList<String> mDownloadRequestList;
    /**
     * Held by every public entry point, so reads, download events and listener or util swaps never
     * interleave on the queue.
     */
    private final transient ReentrantLock mDownloadRequestLock;
    /**
     * Name last sent to the listener, used so the same request is not sent twice in a row; a
     * failure notification resets it to null so that name can be sent again.
     */
    private transient volatile String mLastDownloadRequest;
    private transient volatile NotifyDownloadTargetInterface mNotifyDownloadTargetListener;
    private transient volatile ContentCheckUtil.ContentCheckUtilForViewer mContentCheckUtil;
    /**
     * License bytes loaded once in the constructor and passed to every decryption call.
     */
    private final transient byte[] mLicenseCache;
    private final transient String mDeviceId;
    private final transient String mContentId;
    private final transient MGFileManager mFileManager;
    private final transient MGPurchaseContentsManager mContentManager;

    /**
     * Construct a new <code>OCFPublisFileSystemContainer</code> instance.<br/>
     *
     * @param contentManager Content manager.
     * @param fileManager File manager.
     * @param deviceId Device id.
     * @param contentId Content id.
     * @exception java.io.IOException
     */
    public OCFPublisFileSystemContainer(final MGPurchaseContentsManager contentManager,
            final MGFileManager fileManager, final String deviceId, final String contentId) throws IOException {
        super();
        this.mDownloadRequestLock = new ReentrantLock();
        this.mNotifyDownloadTargetListener = null;
        this.mDownloadRequestList = new LinkedList<String>();
        this.mLastDownloadRequest = null;
        this.mContentManager = contentManager;
        this.mFileManager = fileManager;
        this.mDeviceId = deviceId;
        this.mContentId = contentId;
        this.mLicenseCache = MGPurchaseContentsManager.loadLicenseRawFile(this.mContentId);
    }

    @Override
    public long getContentSize(final String fileName) throws IOException {
        // A size of -1 from the file manager is taken to mean the file is absent; that -1 is still
        // returned to the caller after the download request is queued.
        this.mDownloadRequestLock.lock();
        try {
            final String filePath = getTargetEncPath(fileName);
            final long size = MGFileManager.getFileSize(filePath);
            if (-1L == size) {
                this.requestTargetFileDownload(fileName);
                Log.d("PUBLIS", "OCFPublisFileSystemContainer### In getContentSize, not exist target. target_file=" + fileName);
            }
            return size;
        } finally {
            this.mDownloadRequestLock.unlock();
        }
    }

    @Override
    public InputStream openContent(final String fileName) throws IOException {
        this.mDownloadRequestLock.lock();
        try {
            InputStream stream = null;
            final byte[] targetFileData = this.decryptFile(fileName);
            if (null == targetFileData) {
                this.requestTargetFileDownload(fileName);
                Log.d("PUBLIS", "OCFPublisFileSystemContainer### In openContent, not exist target. target_file=" + fileName);
            } else {
                stream = new ByteArrayInputStream(targetFileData);
            }
            return stream;
        } finally {
            this.mDownloadRequestLock.unlock();
        }
    }

    /**
     * Returns null when the listener is unset, the listener says the file is not downloaded, or
     * the checksum fails. It throws IOException only when an accepted file cannot be loaded or
     * decrypts to null. The listener is queried with the relative ".enc" name, but the checksum
     * uses the full content path.
     */
    private final byte[] decryptFile(final String path) throws IOException {
        byte[] decryptedData = null;
        final String encFilePath = getTargetEncPath(path);
        if ((this.mNotifyDownloadTargetListener != null)
                && (this.mNotifyDownloadTargetListener.checkIsTargetDownloaded(path + ".enc"))
                && (this.checkSumWithError(encFilePath))) {
            final byte[] tempData = MGFileManager.loadStorage(encFilePath);
            if ((tempData == null)) {
                throw new IOException(String.format("OCFPublisFileSystemContainer# cannot load encfile", new Object[] { tempData }));
            }
            decryptedData = MGNativeManager.DecryptContentData(tempData, this.mLicenseCache, this.mDeviceId.getBytes());
            if (decryptedData == null) {
                throw new IOException(String.format("OCFPublisFileSystemContainer# cannot decrypt encfile", new Object[] { decryptedData }));
            }
        }
        return decryptedData;
    }

    /**
     * For example, contentId "123" and path "OEBPS/p1.xhtml" give "123/OEBPS/p1.xhtml.enc" where
     * the separator is '/'.
     */
    private String getTargetEncPath(final String path) {
        final StringBuilder builder = new StringBuilder(this.mContentId);
        builder.append(File.separatorChar);
        builder.append(path);
        builder.append(OCFPublisFileSystemContainer.ENC_SUFFIX);
        return builder.toString();
    }

    @Override
    public void close() {
        this.setNotifyDownloadTargetInterface(null);
        this.setContentCheckUtil(null);
    }

    /**
     * The whole body is one short-circuit condition: a file the listener already reports as
     * downloaded is never queued, and pushRequstAndDownload runs only when name and check pass.
     */
    private void requestTargetFileDownload(final String target) {
        if ((target == null) || (target.length() == 0)
                || (checkTargetFileValidity(target + ".enc"))
                || (pushRequstAndDownload(target + ".enc"))) {
            return;
        }
    }

    /**
     * Queues target unless it is already present; a null target only re-drives the queue. Example:
     * misses for a, b, c give [c, b, a]. getLast returns a, so a is sent; later calls send nothing
     * while a is still mLastDownloadRequest. Returns true whenever the listener is set and the
     * queue is non-empty, even when nothing new was sent.
     */
    private boolean pushRequstAndDownload(final String target) {
        boolean isSuccess = false;
        if (this.mDownloadRequestList!=null) {
            if ((target != null) && (!this.mDownloadRequestList.contains(target))) {
                this.mDownloadRequestList.addFirst(target);
            }
            if (this.mNotifyDownloadTargetListener == null) {
                Log.w("PUBLIS", "OCFPublisFileSystemContainerNotifyDownloadTargetListener is null");
            }else{
                if (!this.mDownloadRequestList.isEmpty()) {
                    try {
                        final String request = this.mDownloadRequestList.getLast();
                        Log.d("PUBLIS", "OCFPublisFileSystemContainer pushRequstAndDownload target=\"" + target + "\" request=\"" + request + "\"");
                        if (!request.equals(this.mLastDownloadRequest)) {
                            this.mLastDownloadRequest = request;
                            this.mNotifyDownloadTargetListener.requestSpecificDownloadTarget(request);
                        }
                        isSuccess=true;
                    } catch (final NoSuchElementException e) {
                    }
                }
            }
        }
        return isSuccess;
    }

    /**
     * A missing util or an IOException counts as a failed check, so either one blocks decryption.
     */
    private boolean checkSumWithError(final String encFilePath) {
        if (this.mContentCheckUtil == null) {
            Log.w("PUBLIS", "OCFPublisFileSystemContainermContentCheckUtil is null");
            return false;
        } else {
            try {
                final boolean result = this.mContentCheckUtil.checkSumWithError(encFilePath);
                return result;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reports false for a null or empty name and when no listener is set, so in those cases
     * callers treat the file as not downloaded.
     */
    private boolean checkTargetFileValidity(final String tragetFileName) {
        boolean valid = false;
        if (tragetFileName != null && (tragetFileName.length() != 0)) {
            if (this.mNotifyDownloadTargetListener == null) {
                Log.w("PUBLIS", "OCFPublisFileSystemContainermNotifyDownloadTargetListener is null");
            } else {
                valid= this.mNotifyDownloadTargetListener.checkIsTargetDownloaded(tragetFileName);
            }
        }
        return valid;
    }

    /**
     * Both methods receive relative names ending in ".enc", as built by this class.
     */
    public interface NotifyDownloadTargetInterface {
        public abstract boolean checkIsTargetDownloaded(String tragetFileName);
        public abstract void requestSpecificDownloadTarget(String filePath);
    }

    public static enum DownloadNotifyType {
        FINISH_DOWNLOAD, DISCONNECT, CONNECTED, FAIL_CHANGE_REQUEST, ;
    }

    /**
     * Returns true only for FINISH_DOWNLOAD, and only when the name was queued and the listener
     * now reports it as downloaded. The name must match the queued ".enc" string exactly, because
     * removal uses equals.
     */
    public boolean notifyDownloadState(final DownloadNotifyType type, final String fileName) {
        boolean isSuccess = false;
        this.mDownloadRequestLock.lock();
        try {
            switch (type) {
            case FINISH_DOWNLOAD:
                isSuccess = this.onDownloadFinish(fileName);
                break;
            case FAIL_CHANGE_REQUEST:
            // Both cases only clear the last-sent name and keep the entry queued, so the next push
            // sends the same tail name again.
            case DISCONNECT:
                this.onDownloadFailed(fileName);
                break;
            case CONNECTED:
                this.onRestartDownload();
                break;
            default:
                break;
            }
        } finally {
            this.mDownloadRequestLock.unlock();
        }
        return isSuccess;
    }

    /**
     * 今回の downloadリクエスト[ファイル名] を返します。<br>
     *
     * @return　ファイル名
     */
    public String getLastDownloadRequest() {
        this.mDownloadRequestLock.lock();
        try {
            String reqFullPath = null;
            if (!this.mDownloadRequestList.isEmpty()) {
                reqFullPath = this.mDownloadRequestList.getLast();
            }
            return reqFullPath;
        } finally {
            this.mDownloadRequestLock.unlock();
        }
    }

    private boolean onDownloadFinish(final String target) {
        Log.d("PUBLIS", "OCFPublisFileSystemContainer### load finish. target file=" + target);
        boolean result = false;
        if ((target != null) && (this.checkTargetFileValidity(target))) {
            if (this.mDownloadRequestList != null) {
                result = this.mDownloadRequestList.remove(target);
                // Continues with the next pending name: after a finishes in the example [c, b, a],
                // the tail is b, which differs from the last request, so b is sent.
                this.pushRequstAndDownload(null);
            }
        }
        return result;
    }

    private void onDownloadFailed(final String fileName) {
        Log.d("PUBLIS", "OCFPublisFileSystemContainer### download failed. target file=" + fileName);
        this.mLastDownloadRequest = null;
    }

    private void onRestartDownload() {
        this.pushRequstAndDownload(null);
    }

    /**
     * Swapped under the lock so a request in progress never sees the listener change midway.
     */
    public void setNotifyDownloadTargetInterface(final NotifyDownloadTargetInterface notifyDownloadTargetListener) {
        this.mDownloadRequestLock.lock();
        try {
            this.mNotifyDownloadTargetListener = notifyDownloadTargetListener;
        } finally {
            this.mDownloadRequestLock.unlock();
        }
    }

    public void setContentCheckUtil(final ContentCheckUtil.ContentCheckUtilForViewer checkUtil) {
        this.mDownloadRequestLock.lock();
        try {
            this.mContentCheckUtil = checkUtil;
        } finally {
            this.mDownloadRequestLock.unlock();
        }
    }
}
