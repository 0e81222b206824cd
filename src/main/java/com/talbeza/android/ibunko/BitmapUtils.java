/*
 * Builds a downscaled Bitmap from an image file path or a zip entry, opening the source twice
 * because decoding consumes a stream. Both public entry points open two streams and pass them to
 * the private decoder, then close them in finally blocks. The decoder reads only the image bounds
 * from the first stream. It derives a sample size from those bounds and decodes the pixels from
 * the second stream, returning null when no source is given or the bounds can't be read.
 */
package com.talbeza.android.ibunko;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipException;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class BitmapUtils {
    /**
     * Returns null without opening anything when filePath is null.
     */
    public static Bitmap createBitmap(String filePath, int width, int height) throws IOException {
        Bitmap result = null;
        File file = null;
        if (filePath != null) {
            file = new File(filePath);
        }
        InputStream fis = null, fis2 = null;
        try {
            if (file != null) {
                fis = new FileInputStream(file);
                fis2 = new FileInputStream(file);
                result = createBitmap(fis, fis2, width, height);
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (fis2 != null) {
                fis2.close();
            }
        }
        return result;
    }

    /**
     * Both streams come from the same entry so each starts at the entry's first byte; null file or
     * entry yields null.
     */
    public static Bitmap createBitmap(ZipFile zipFile, ZipEntry zipEntry, int width, int height) throws ZipException, IOException {
        Bitmap result = null;
        if (zipFile != null && zipEntry != null) {
            InputStream fis = null, fis2 = null;
            try {
                fis = zipFile.getInputStream(zipEntry);
                fis2 = zipFile.getInputStream(zipEntry);
                result = createBitmap(fis, fis2, width, height);
            } finally {
                if (fis != null) {
                    fis.close();
                }
                if (fis2 != null) {
                    fis2.close();
                }
            }
        }
        return result;
    }

    /**
     * Decodes bounds from is and pixels from is2, so both must be positioned at the start of the
     * same image data.
     */
    private static Bitmap createBitmap(InputStream is, InputStream is2, int width, int height) {
        Bitmap result = null;
        if (is != null && is2 != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Bounds-only decoding allocates no pixels and fills outWidth/outHeight, which are -1
            // when the header can't be decoded.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opts);
            if (!opts.mCancel && opts.outWidth != -1 && opts.outHeight != -1) {
                int scale;
                float scaleX, scaleY;
                // Ratios of source size to requested size; a zero width or height request makes
                // them infinite or NaN.
                scaleX = (float) opts.outWidth / (float) width;
                scaleY = (float) opts.outHeight / (float) height;
                // sample size follows the image's longer side
                if (opts.outWidth > opts.outHeight) scale = Math.round(scaleX);
                else scale = Math.round(scaleY);
                // Small or upscaled images round to 0, so the sample size is clamped to 1 (full
                // resolution). Example: a 2000x1000 image for 500x400 is wider than tall, so scale
                // = round(2000/500) = 4; a 600x1200 image for 400x800 gives round(1.5) = 2.
                if(scale < 1) scale=1;
                // Fresh options so inJustDecodeBounds is no longer set and the second decode
                // produces pixels.
                opts = new BitmapFactory.Options();
                opts.inSampleSize = scale;
                result = BitmapFactory.decodeStream(is2, null, opts);
            }
        }
        return result;
    }
}
