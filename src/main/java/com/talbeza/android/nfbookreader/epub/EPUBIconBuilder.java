/*
 * Renders the document at a URI into a thumbnail bitmap and hands it over through a TaskBroker.
 * createInBackground posts a message to the WebView thread's looper. There, start requests a
 * rendering summary at a 360x480 viewport, then draw sizes a bitmap from the document's shape and
 * asks the RenderingController to paint into a canvas transformed by a scaling matrix. A null
 * summary or a false draw result yields a white bitmap instead of an error.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nfbookreader.ResultCallback;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.epub.WebViewController.RenderingSummary;

import java.net.URI;

final class EPUBIconBuilder {
    private static final int     DUMMY_RENDERING_WIDTH  = 360;
    private static final int     DUMMY_RENDERING_HEIGHT = 480;
    /**
     * A document whose aspect ratio is within 0.75 to about 1.333 times the icon's ratio is fitted
     * whole. Anything outside that range is cropped.
     */
    private static final float   RATIO_THRESHOLD        = 0.75f;
    private static final int     TEXT_SIZE              = 100;
    private static final BookEPUB.FontFace FONT_FACE    = BookEPUB.FontFace.AUTHOR;
    private static final int     DUMMY_COLOR            = Color.WHITE;
    
    private final int                mIconWidth;
    private final int                mIconHeight;
    private final RenderingController mRenderingController;
    private final URI                  mUri;
    
    public EPUBIconBuilder(int iconWidth, 
                           int iconHeight, 
                           RenderingController renderingController, 
                           URI uri) {
        mIconWidth           = iconWidth;
        mIconHeight          = iconHeight;
        mRenderingController = renderingController;
        mUri                 = uri;
    }
    
    public TaskBroker<Void, Bitmap> createInBackground() {
        // Rendering starts on the WebView thread.
        final TaskBroker<Void, Bitmap> taskBroker = new TaskBroker<Void, Bitmap>(null);
        Handler handler = new Handler(RenderingController.getWebViewThreadLooper()) {
            public @Override void handleMessage(Message msg) {
                start(taskBroker);
            }
        };
        // The message contents are unused, and the broker is returned before any rendering
        // happens.
        handler.sendEmptyMessage(0);
        return taskBroker;
    }
    
    private void start(final TaskBroker<?, Bitmap> taskBroker) {
        // toASCIIString percent-encodes non-ASCII characters, and false requests a non-reflowable
        // rendering.
        final RenderingParameter param = new RenderingParameter(mUri.toASCIIString(),
                                                                DUMMY_RENDERING_WIDTH, 
                                                                DUMMY_RENDERING_HEIGHT, 
                                                                false, 
                                                                TEXT_SIZE,
                                                                FONT_FACE);
        mRenderingController.requestRenderingSummary(param, 
                                                     PaginationType.NONE, 
                                                     new ResultCallback<RenderingSummary>(){
            @Override
            public void receiveResult(RenderingSummary data) {
                if (data != null) {
                    draw(param, data, taskBroker);
                } else {
                    fail(taskBroker);
                }
            } 
        });
    }
    
    private void draw(RenderingParameter param,
                      RenderingSummary   summary, 
                      final TaskBroker<?, Bitmap> taskBroker) {
        // Example: a 120x160 icon gives 0.75, and a 360x480 document gives srcRatio 0.75, so
        // relativeRatio is 1.0 and the whole document is fitted. A 360x2000 document gives about
        // 0.18/0.75 = 0.24, so it takes the cropping branch.
        float preferedRatio = (float)mIconWidth / mIconHeight;
        Rect docBounds = summary.documentRect;
        float srcRatio = (float)docBounds.width() / docBounds.height();
        float relativeRatio = srcRatio / preferedRatio;
        
        Matrix matrix = new Matrix();
        RectF src = new RectF(docBounds);
        RectF dest = new RectF(0, 0, mIconWidth, mIconHeight);
        if (RATIO_THRESHOLD <= relativeRatio && relativeRatio <= 1f / RATIO_THRESHOLD) {
            matrix.setRectToRect(src, dest, ScaleToFit.START);
            // START scales uniformly by the smaller ratio, and mapRect shrinks dest to the scaled
            // document. Example: 400x480 into 120x160 uses min(0.3, 0.333) = 0.3, so dest becomes
            // 120x144 and the bitmap has no empty band.
            matrix.mapRect(dest, src);
        } else {
            // Very wide or tall content: scale to the icon's cross size, keep the start of the content.
            ScaleToFit stf;
            if (summary.isHorizontal) {
                // A one-pixel-high source makes the height ratio large, so the scale comes from
                // the width and the top of the document fills the full icon. The rest falls
                // outside the bitmap.
                src.bottom = src.top + 1f;
                stf = ScaleToFit.START;
            } else {
                // A one-pixel-wide source at the right edge makes the height set the scale, and
                // END aligns the rightmost part of the document to the icon's right side.
                src.left = src.right - 1f;
                stf = ScaleToFit.END;
            }
            matrix.setRectToRect(src, dest, stf);
        }
        final Bitmap bitmap = 
                Bitmap.createBitmap((int)dest.width(), (int)dest.height(), Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // The concatenated matrix maps document coordinates into the bitmap, so the controller
        // draws at document scale.
        canvas.concat(matrix);
        mRenderingController.requestDraw(param, 
                                         PaginationType.NONE,
                                         null,
                                         canvas,
                                         new ResultCallback<Boolean>() {
            @Override
            public void receiveResult(Boolean data) {
                // A failed draw leaves the bitmap white instead of holding partial content.
                if (!data) {
                    bitmap.eraseColor(DUMMY_COLOR);
                }
                taskBroker.setResult(bitmap);
            }
        });
    }
    
    private void fail(TaskBroker<?, Bitmap> taskBroker) {
        // Without a summary the document shape is unknown, so the fallback uses the full icon
        // size.
        Bitmap bitmap = Bitmap.createBitmap(mIconWidth, mIconHeight, Config.RGB_565);
        bitmap.eraseColor(DUMMY_COLOR);
        taskBroker.setResult(bitmap);
    }
}
