package com.talbeza.util.epub;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Basic interface to get OCF (Open Container Format) data.
 *
 */
public interface OCFContainer extends Closeable {
    /**
     * Open an input stream to the file (entry) which has the given
     * relative path from the root of this general OCF container.<br>
     *
     * @param path the path of the file relative to the root of this
     * container.
     * @return the input stream to the file.
     * @throws IOException if I/O error occurs.
     */
    public InputStream openContent(final String path) throws IOException;

    /**
     * @param epubContentsFolder specifies the EPUB content
     * @return EPUBPublication
     */
    EPUBPublication getEPUBPublication(String epubContentsFolder);

    /**
     * Return EPUBPublication
     * @return EPUBPublication
     */
    EPUBPublication getEPUBPublication();

    /**
     *
     * @param path the path of the file relative to the root of this
     * container.
     * @return the size of the file.
     * @throws IOException if I/O error occurs.
     */
    public long getContentSize(String path) throws IOException;

}
