/*
 * Renders each page of a zip archive of images as one book page. loadZipFile opens the archive and
 * keeps its jpg, jpeg and png entries sorted by name in mImageList. analyze turns that list into
 * mPageCount and the spread cache. render decodes one entry and draws it scaled and aligned,
 * optionally magnified and clipped to a viewport. Whether a page scrolls, in which direction and
 * at what size comes from the image bounds and the "disp_fit_screen" setting; public page numbers
 * are 1-based, private helpers take 0-based indexes, and analyze and render both hold
 * mInternalLock.
 */
package com.talbeza.android.ibunko;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.ImageScrollDirectionType;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.PageBitmap;
import com.talbeza.android.nfbookreader.Renderer;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.ibunko.PreanalyzingRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.openintents.filemanager.util.FileUtils;

public final class RendererImage extends PreanalyzingRenderer {


    /**
     * Page images in name order; index n holds page n + 1. Cleared and refilled by each
     * loadZipFile that gets past opening the archive.
     */
    protected ArrayList<ZipEntry> mImageList = new ArrayList<ZipEntry>();
    /**
     * Archive that the entries in mImageList are read from; render and getImageSize both open
     * streams on it.
     */
    private ZipFile mBookFile = null;

    public RendererImage() {
        mWidth = 0;
        mHeight = 0;
    }

    /**
     * The new archive is opened before anything else changes, so if opening throws IOException the
     * previous archive and page list stay in use. Entry names are read as Shift_JIS. Returns true
     * whenever it returns normally.
     */
    public boolean loadZipFile(String filepath) throws IOException {
        ZipFile oldBookFile = mBookFile;
        mBookFile = new ZipFile(filepath, "shift_jis");
        if (oldBookFile != null) {
            // A failure to close the old archive is only logged; the new one is already installed.
            try {
                oldBookFile.close();
            } catch (IOException e) {
                Log.w("failed to close previous archive");
            }
        }
        mImageList.clear();

        Enumeration<ZipEntry> entries = mBookFile.getEntries();
        ArrayList<ZipEntry> files = new ArrayList<ZipEntry>();

        while(entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if(!entry.isDirectory()) {
                String filename = entry.getName();
                // Names that FileUtils.isUselessFile rejects are dropped without a log message.
                if (FileUtils.isUselessFile(filename))
                    continue;

                // The extension test ignores case, so "P01.JPG" is kept while "p01.gif" is logged
                // and skipped.
                if(filename.toLowerCase().endsWith(".jpg")|| filename.toLowerCase().endsWith(".png") || filename.toLowerCase().endsWith(".jpeg") ) {
                    // The length check comes first so substring cannot throw for names shorter
                    // than the prefix; entries under __MACOSX are skipped with the same warning as
                    // unsupported files.
                    int len = "__MACOSX".length();
                    if((len > filename.length()) || filename.substring(0, len).equals("__MACOSX") == false) {
                        files.add(entry);
                    } else {
                        Log.w("found unsupported image format: " + filename);
                    }
                } else {
                    Log.w("found unsupported image format: " + filename);
                }
            }
        }
        // Sorting uses String.compareTo, so order is by character code, not numeric: "10.jpg"
        // comes before "2.jpg", and page order follows that.
        Object[] sorted_entries = files.toArray();
        Arrays.sort(sorted_entries, new Comparator<Object>() {
            public int compare(Object obj0, Object obj1) {
                int rc = 0;
                String name0 = ((ZipEntry)obj0).getName();
                String name1 = ((ZipEntry)obj1).getName();
                if (name0.compareTo(name1) > 0) {
                    rc = 1;
                } else if (name0.compareTo(name1) < 0) {
                    rc = -1;
                }
                return rc;
            }
        });
        for (Object eobj : sorted_entries) {
            mImageList.add((ZipEntry)eobj);
        }
        return true;
    }

    @Override
    public boolean analyze(TaskBroker<Serializable,?> broker) {
        synchronized (mInternalLock) {
            return onAnalyze();
        }
    }

    private boolean onAnalyze(){
        // Page count is set before the spread cache is built, since isScrollablePage range-checks
        // against mPageCount. Before any loadZipFile the list is empty and the count is zero.
        mPageCount = mImageList.size();
        makeSpreadCheckCache(PageType.FORWARD);
        return true;
    }

    @Override
    public boolean render(PageBitmap dstPageBitmap, int pageNo,
                          PageSideType type, float expandScale,
                          RectF viewportRect, Rect drawingRect, Align align) {
        synchronized (mInternalLock) {
            return onRender(dstPageBitmap, pageNo, type, expandScale,
                            viewportRect, drawingRect, align);
        }
    }

    /**
     * Decodes the image for the 1-based pageNo, picks a scale and position, then draws either the
     * whole image (expandScale 1) or only the part of the magnified image inside viewportRect.
     * drawingRect, when not null, receives the destination rectangle. Returns false for a null or
     * recycled target, a page outside 1..mPageCount, or an IOException while decoding.
     */
    public boolean onRender(PageBitmap dstPageBitmap, int pageNo,
                            PageSideType type, float expandScale,
                            RectF viewportRect, Rect drawingRect, Align align) {
        boolean rc;
        if (dstPageBitmap == null || dstPageBitmap.getBitmap().isRecycled()) {
            rc = false;
        } else if (pageNo <= 0 || pageNo > mPageCount) {
            Log.e(String.format("Image:requested page is out of range: page no : %d", pageNo));
            rc = false;
        } else {
            Bitmap bitmap;
            try {
                // Decoded afresh on every call; every path after this recycles the bitmap before
                // returning.
                bitmap = BitmapUtils.createBitmap(mBookFile, mImageList.get(pageNo - 1), mWidth, mHeight);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            float shrink_rate;
            int imageWidthSrc = bitmap.getWidth();
            int imageHeightSrc = bitmap.getHeight();

            // In landscape two pages share the screen, so mWidth 600 gives a 1200-pixel screen;
            // only a BOTH page is fitted to that full width, a single side to mWidth.
            int screenWidth = mPortrait ? mWidth : mWidth * 2;
            int targetWidth = (type == PageSideType.BOTH)? screenWidth : mWidth;

            boolean isScrollable = isScrollablePage(pageNo);

            Canvas canvas = new Canvas(dstPageBitmap.getBitmap());
            // Shifts all drawing horizontally by the offset the base class computes for this side
            // and viewport.
            canvas.translate(calcHorizontalOffset(type, viewportRect), 0);

            int drawX, drawY;
            int drawWidth, drawHeight;

            // Images larger than the target area, and every scrollable page, are scaled; smaller
            // fixed pages are drawn at their own size.
            if ((imageWidthSrc > targetWidth || imageHeightSrc > mHeight) || isScrollable) {

                if (isScrollable == false) {
                    // Fit inside both limits: a 1000x800 image in a 600x800 target gives min(0.6,
                    // 1.0) = 0.6, drawn as 600x480.
                    shrink_rate = Math.min((float)targetWidth / (float)imageWidthSrc,
                                           (float)mHeight / (float)imageHeightSrc);
                } else {
                    ImageScrollDirectionType orientation = getScrollDirection(pageNo);
                    // Scrollable pages are fitted on one axis only, height for horizontal scroll
                    // and width for vertical, leaving the other axis longer than the screen.
                    if (orientation == ImageScrollDirectionType.HORIZONTAL) {
                        shrink_rate = (float)mHeight / (float)imageHeightSrc;
                    } else {
                        shrink_rate = (float)targetWidth / (float)imageWidthSrc;
                    }
                }
                // The casts truncate, so drawn sizes can be a pixel short of the exact product.
                drawWidth = (int)(imageWidthSrc * shrink_rate);
                drawHeight = (int)(imageHeightSrc * shrink_rate);

                if (isScrollable == false) {
                    drawX = getDrawXPos(align, drawWidth, targetWidth);
                    // Fixed pages are centred vertically and aligned horizontally within
                    // targetWidth; scrollable pages start at the origin.
                    drawY = (mHeight - drawHeight) / 2;
                } else {
                    drawX = 0;
                    drawY = 0;
                }

                // At expandScale 1 the whole scaled image is drawn with bitmap filtering and
                // viewportRect is not consulted.
                if (expandScale == 1.0f) {
                    Rect src = new Rect(0, 0, imageWidthSrc, imageHeightSrc);
                    Rect dst = new Rect(drawX, drawY, drawX + drawWidth, drawY + drawHeight);
                    Paint paint = new Paint();
                    paint.setFilterBitmap(true);

                    if (drawingRect != null) {
                        drawingRect.set(dst);
                    }

                    canvas.drawBitmap(bitmap, src, dst, paint);
                    bitmap.recycle();
                    return true;
                }
            } else {

                // The image already fits: no scaling, and at expandScale 1 it is drawn at its
                // natural size without a Paint.
                shrink_rate = 1.0f;
                drawX = getDrawXPos(align, imageWidthSrc, targetWidth);
                drawY = (mHeight - imageHeightSrc) / 2;
                drawWidth = imageWidthSrc;
                drawHeight = imageHeightSrc;

                if (expandScale == 1.0f) {
                    if (drawingRect != null) {
                        drawingRect.set(drawX, drawY, drawX + bitmap.getWidth(), drawY + bitmap.getHeight());
                    }

                    canvas.drawBitmap(bitmap, drawX, drawY, null);
                    bitmap.recycle();
                    return true;
                }
            }

            // Magnified path: the page rectangle is scaled by expandScale, so drawX 50 with width
            // 500 at expandScale 2 covers canvas x 100 to 1100.
            float canvasDrawWidth = (float)drawWidth * expandScale;
            float canvasDrawHeight = (float)drawHeight * expandScale;
            float canvasDrawX = (float)drawX * expandScale;
            float canvasDrawY = (float)drawY * expandScale;

            RectF canvasDrawRect = new RectF(canvasDrawX, canvasDrawY,
                                       canvasDrawX + canvasDrawWidth, canvasDrawY + canvasDrawHeight);
            RectF visibleCanvasDrawRect = new RectF(canvasDrawRect);

            boolean isModified = false;
            // intersect returns true only when the rectangles overlap, and then shrinks
            // visibleCanvasDrawRect to the overlap; with no viewport it stays the full rectangle.
            if (viewportRect != null) {
                isModified = visibleCanvasDrawRect.intersect(viewportRect);
            }
            // A fixed page with no viewport, or whose viewport misses the image, draws nothing and
            // still returns true.
            if (isScrollable == false && isModified == false) {
                bitmap.recycle();
                rc = true;
            } else {
                // Maps the visible part back to source pixels: visible left 300, canvasDrawX 100,
                // expandScale 2 and shrink_rate 0.5 give readX = 200 / 2 / 0.5 = 200; with
                // imageWidthSrc 1000, canvas width 1000 and visible width 400, readWidth is 400.
                float readX = (visibleCanvasDrawRect.left - canvasDrawX) / expandScale / shrink_rate;
                float readY = (visibleCanvasDrawRect.top - canvasDrawY) / expandScale / shrink_rate;
                float readWidth = (float)imageWidthSrc * visibleCanvasDrawRect.width() / canvasDrawWidth;
                float readHeight = (float)imageHeightSrc * visibleCanvasDrawRect.height() / canvasDrawHeight;

                // Floor and ceiling widen src to every source pixel that is even partly visible.
                Rect src = new Rect((int)Math.floor(readX),
                                    (int)Math.floor(readY),
                                    (int)Math.ceil(readX + readWidth),
                                    (int)Math.ceil(readY + readHeight));
                // The destination is relative to the viewport's top-left, so the target bitmap
                // holds only the viewport area.
                float dstLeft = visibleCanvasDrawRect.left - (viewportRect == null ? 0 : viewportRect.left);
                float dstTop = visibleCanvasDrawRect.top - (viewportRect == null ? 0 : viewportRect.top);
                float dstWidth = visibleCanvasDrawRect.width();
                float dstHeight = visibleCanvasDrawRect.height();
                Rect dst = new Rect((int)Math.floor(dstLeft),
                                    (int)Math.floor(dstTop),
                                    (int)Math.ceil(dstLeft + dstWidth),
                                    (int)Math.ceil(dstTop + dstHeight));
                Paint paint = new Paint();
                paint.setFilterBitmap(true);

                if (drawingRect != null) {
                    drawingRect.set(dst);
                }

                canvas.drawBitmap(bitmap, src, dst, paint);
                bitmap.recycle();
                rc = true;
            }
        }

        return rc;
    }

    /**
     * Horizontal start for a width inside maxWidth: 0 for LEFT, half the slack for CENTER, all of
     * it for RIGHT, so a 400-pixel image in 600 gives 0, 100 or 200. Any other align value gives
     * 0.
     */
    private int getDrawXPos(Align align, int width, int maxWidth)
    {
        int result = 0;

        if (align != Align.LEFT) {
            if (align == Align.CENTER) {
                result = (maxWidth - width) / 2;
            } else if (align == Align.RIGHT) {
                result = maxWidth - width;
            }
        }
        return result;
    }

    @Override
    protected PageType checkTwoPageSpreadImage(int pageIndex, PageType currentPageType) {
        PageType ret = super.checkTwoPageSpreadImage(pageIndex, currentPageType);


        if (isScrollablePage(pageIndex + 1)) {
            ret = PageType.SPREAD;
        } else {
            Size2D imageSize = getImageSize(pageIndex);
            if (null == imageSize) {
                ret =  PageType.UNKNOWN;
            } else {
                float ratio = (float)imageSize.getWidth() / (float)imageSize.getHeight();
                if (ratio >= 1.0f && ratio <= 3.0f) {
                    ret =  PageType.SPREAD;
                }
            }
        }

        return ret;
    }
    
    /**
     * Reads only the image header: with inJustDecodeBounds BitmapFactory fills outWidth and
     * outHeight without allocating pixels. A new stream is opened on each call. Returns null on
     * IOException or when the bounds could not be decoded, which BitmapFactory reports as -1.
     */
    private Size2D getImageSize(int pageIndex) {
        Size2D result = null;

        BitmapFactory.Options opts;
        InputStream instream = null;
        try {
            instream = mBookFile.getInputStream(mImageList.get(pageIndex));
            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(instream, null, opts);
        } catch (IOException e) {
            Log.e("Error:IO Exception");
            return result;
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    Log.w("failed to close image stream");
                }
            }
        }

        if (opts == null || opts.mCancel || opts.outWidth == -1 ||
            opts.outHeight == -1) {
            return result;
        }
        int width = opts.outWidth;
        int height = opts.outHeight;

        result = new Size2D(width, height);
        return result;
    }

    /**
     * True only when "disp_fit_screen" is on and the image, scaled to fill the screen on the fixed
     * axis, is longer than the screen on the scroll axis. Portrait 600x800: a 3000x1000 image
     * scales to 2400x800, and 2400 > 600, so it scrolls horizontally. Each call reads the bounds
     * from the archive again.
     */
    @Override
    public boolean isScrollablePage(int pageNo)
    {
        boolean result = false;

        if (Config.getInstance().GBool("disp_fit_screen", false) == false) {
            return result;
        } else if (pageNo <= 0 || pageNo > mPageCount) {
            // Out-of-range page numbers are logged and treated as not scrollable.
            Log.w("IMAGE:requested page is out of range : page no %d", pageNo);
            return result;
        }

        Size2D imageSize = getSimpleScrollPageSize(pageNo - 1);
        if(imageSize != null) {

            ImageScrollDirectionType orientation = getSimpleScrollDirection(pageNo - 1);
            if (orientation == ImageScrollDirectionType.HORIZONTAL) {
                int screenWidth = mPortrait ? mWidth : mWidth * 2;
                result = (screenWidth < imageSize.getWidth());
            } else if (orientation == ImageScrollDirectionType.VERTICAL) {
                result = (mHeight < imageSize.getHeight());
            }
        }

        return result;

    }

    @Override
    public ImageScrollDirectionType getScrollDirection(int pageNo)
    {
        // Pages that do not scroll report NOT_SCROLL rather than the orientation-based direction.
        return isScrollablePage(pageNo)
            ? getSimpleScrollDirection(pageNo - 1) : ImageScrollDirectionType.NOT_SCROLL;
    }

    @Override
    public Size2D getScrollablePageSize(int pageNo)
    {
        // Null for pages that do not scroll.
        return isScrollablePage(pageNo)
            ? getSimpleScrollPageSize(pageNo - 1) : null;
    }

    @Override
    public Object getScrollablePageID(int pageNo)
    {
        // The page number itself serves as the ID.
        return pageNo;
    }

    @Override
    public boolean wantsScrollIndicatorShown() {
        return false;
    }

    /**
     * Direction depends only on orientation: portrait pages scroll horizontally, landscape pages
     * vertically.
     */
    private ImageScrollDirectionType getSimpleScrollDirection(int pageIndex)
    {
        return mPortrait
            ? ImageScrollDirectionType.HORIZONTAL : ImageScrollDirectionType.VERTICAL;
    }

    /**
     * Page size when scaled to fill the screen on the fixed axis, using integer division.
     * Horizontal: height is mHeight and width follows the aspect ratio. Vertical: width is the
     * screen width, so in landscape with mWidth 600 a 1000x3000 image becomes 1200x3600. Null when
     * the bounds cannot be read.
     */
    private Size2D getSimpleScrollPageSize(int pageIndex)
    {
        Size2D ret = null;
        ImageScrollDirectionType orientation = getSimpleScrollDirection(pageIndex);
        int width = 0, height = 0;
        Size2D imageOriginalSize = getImageSize(pageIndex);

        if (imageOriginalSize != null) {
            if (orientation == ImageScrollDirectionType.HORIZONTAL) {
                width = imageOriginalSize.getWidth() * mHeight
                    / imageOriginalSize.getHeight();
                height = mHeight;
            } else if (orientation == ImageScrollDirectionType.VERTICAL) {
                width = mPortrait ? mWidth : mWidth * 2;
                height = imageOriginalSize.getHeight() * width
                    / imageOriginalSize.getWidth();
            } else {
                return ret;
            }
            ret = new Size2D(width, height);
        }

        return ret;
    }
};
