package com.talbeza.util.epub;

import com.talbeza.android.nfbookreader.Log;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGNativeManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * A general OCF container backed by a ZIP archive.<br>
 *
 */
public class OCFZipContainer extends AbstractOCFContainer {
    private static final transient String LOGTAG = "OCFZipContainer";
    /**
     * Volatile because mZipFile is read outside the synchronized createZipIfNeed(), after another
     * thread may have set it.
     */
    private volatile File mFile;
    private volatile ZipFile mZipFile;
    private final transient MGPurchaseContentsManager mContentManager;
    private final transient MGFileManager mFileManager;
    private final transient String mDeviceId;
    private final transient String mContentId;

    /**
     * Create an EPUB Container instance from the given ZIP file.<br>
     *
     * @param file the container file.
     */
    public OCFZipContainer(File file, MGPurchaseContentsManager ctmgr, MGFileManager flmgr, String devid, String contentid) throws IOException {
        super();
        mFile = file;
        mContentManager = ctmgr;
        mFileManager = flmgr;
        mDeviceId = devid;
        mContentId = contentid;
    }

    @Override
    public long getContentSize(String path) throws IOException {
        // Makes sure the decoded archive exists and is open before any entry is read.
        createZipIfNeed();
        ZipEntry zipEntry = mZipFile.getEntry(path);
        if (zipEntry == null) {
            throw new IOException("Entry not found: " + path);
        }
        // ZipEntry.getSize() returns -1 when the size is not known.
        return zipEntry.getSize();
    }


    @Override
    public InputStream openContent(final String path) throws IOException {
        createZipIfNeed();

        final ZipEntry entry = mZipFile.getEntry(path);
        if (entry == null) {
            throw new IOException("Entry not found: " + path);
        }
        return mZipFile.getInputStream(entry);
    }


    @Override
    public void close() throws IOException {
        // Null if no content was ever requested, so there is nothing to close.
        if (mZipFile != null) {
            mZipFile.close();
        }
    }

    /**
     * Synchronized so that concurrent first calls decode and open the archive only once.
     */
    private synchronized void createZipIfNeed() throws IOException {
        if (mZipFile == null) {
            // Store the decoded file
            String file_path = mFile.getAbsolutePath();
            if (mContentManager != null && mFileManager.existFile(file_path)) {
                // Removes any earlier output, so the file opened below is the one just written by
                // decEPUBFile(). Without a content manager nothing is decrypted: mFile is a local
                // EPUB and is opened as it is.
                mFileManager.removeFile(file_path);
            }
            decEPUBFile();

            //Parse
            mZipFile = new ZipFile(mFile);
        }
    }

    /**
     * Decrypts the encrypted EPUB file of the content into mFile.
     */
    private void decEPUBFile() throws IOException {
        if ( this.mContentManager == null || this.mDeviceId == null ) {
            return;
        }

        String tmpFullPath = this.mFile.getAbsolutePath();
        byte[] license = this.mContentManager.loadLicenseRawFile(this.mContentId);
        if ( license == null ) {
            Log.e("PUBLIS", "OCFZipContainer# decEPUBFile license is null");
        } else {
            String encFilePath = createFullEncFilePathForRead();
            // The device id is converted with the platform default charset. The result is written
            // to the path of mFile.
            boolean tmp = MGNativeManager.DecryptContentData( license, this.mDeviceId.getBytes(), encFilePath, tmpFullPath);
            if ( tmp == false) {
                // A failure is only logged; no exception is raised here.
                Log.e("PUBLIS", "OCFZipContainer# decode is failed");
            }
        }
    }

    private String createFullEncFilePathForRead() {
        //pathを結合 ContentId/ContentId.epub.enc
        StringBuilder encpath = new StringBuilder(mContentId);
        // For example, content id "abc" gives "abc/abc.epub.enc" where the separator is '/'.
        encpath.append(File.separatorChar);
        encpath.append(mContentId);
        encpath.append(".epub");
        encpath.append(".enc");

        return this.mFileManager.createFileToPath(encpath.toString(), false);
    }

}
