/*
 * Loads edge images from the app's drawable resources by name and builds four DropShadow
 * instances: one with no edges, one for a single page with all four edges, and one each for the
 * left and right page of a two-page spread. The left page has no right edge, and the right page
 * has no left edge. Top and bottom edges become horizontal three-patches and left and right edges
 * become vertical ones. An edge whose resource is missing or cannot be decoded stays null, which
 * DropShadow turns into an empty edge, so construction still succeeds. One builder is reused, and
 * all four of its fields are reassigned before each build.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talbeza.android.nfbookreader.rendering.HorizontalThreePatch;
import com.talbeza.android.nfbookreader.rendering.ResizableDrawable;
import com.talbeza.android.nfbookreader.rendering.VerticalThreePatch;

final class DropShadowSet {
    /**
     * Pixel lengths passed to the three-patch constructors as the non-stretchable ends of each
     * edge bitmap.
     */
    private final static int LEFT_NON_STRETCHABLE_WIDTH   = 10;
    private final static int TOP_NON_STRETCHABLE_WIDTH    = 10;
    private final static int RIGHT_NON_STRETCHABLE_WIDTH  = 10;
    private final static int BOTTOM_NON_STRETCHABLE_WIDTH = 10;
    
    public final DropShadow emptyShadow;
    public final DropShadow singlePageShadow;
    public final DropShadow doublePageLeftShadow;
    public final DropShadow doublePageRightShadow;
    
    private static ResizableDrawable loadEdge(Context context,
                                              String resName,
                                              BitmapFactory.Options options,
                                              boolean horizontal) {
        ResizableDrawable edge = null;
        final String resType = "drawable";
        String packageName  = context.getPackageName();
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no resource of that name and type exists in the package, so
        // a missing image only leaves this edge null.
        int resId = resources.getIdentifier(resName, resType, packageName);
        if (resId != 0) {
            // decodeResource returns null when the data cannot be decoded, which also leaves the
            // edge null.
            Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
            if (bitmap != null) {
                // Top and bottom edges (horizontal true) use the left/right end widths, and left
                // and right edges use the top/bottom ones.
                edge = horizontal ?
                        new HorizontalThreePatch(bitmap,
                                                 LEFT_NON_STRETCHABLE_WIDTH,
                                                 RIGHT_NON_STRETCHABLE_WIDTH) :
                        new VerticalThreePatch(bitmap,
                                               TOP_NON_STRETCHABLE_WIDTH,
                                               BOTTOM_NON_STRETCHABLE_WIDTH);
            }
        }
        return edge;
    }
    
    public DropShadowSet(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeping the bitmap at its stored pixel size lets the 10-pixel end lengths line up with
        // the image on any screen density.
        options.inScaled = false;   // suppress density adjustment
        DropShadow.Builder builder = new DropShadow.Builder();
        
        builder.leftEdge   = null;
        builder.topEdge    = null;
        builder.rightEdge  = null;
        builder.bottomEdge = null;
        // With every edge null, insetShadowSize leaves bounds unchanged and draw paints nothing.
        emptyShadow = builder.build();
        
        builder.leftEdge   = loadEdge(context, "nfbr_omf_dropshadow_single_left",   options, false);
        builder.topEdge    = loadEdge(context, "nfbr_omf_dropshadow_single_top",    options, true);
        builder.rightEdge  = loadEdge(context, "nfbr_omf_dropshadow_single_right",  options, false);
        builder.bottomEdge = loadEdge(context, "nfbr_omf_dropshadow_single_bottom", options, true);
        singlePageShadow = builder.build();
        
        builder.leftEdge   = loadEdge(context,
                                      "nfbr_omf_dropshadow_double_leftleft", options, false);
        builder.topEdge    = loadEdge(context,
                                      "nfbr_omf_dropshadow_double_lefttop",  options, true);
        // The left page of a spread has no right edge, so its shadow stops where it meets the
        // right page.
        builder.rightEdge  = null;
        builder.bottomEdge = loadEdge(context,
                                      "nfbr_omf_dropshadow_double_leftbottom", options, true);
        doublePageLeftShadow = builder.build();
        
        builder.leftEdge   = null;
        builder.topEdge    = loadEdge(context,
                                      "nfbr_omf_dropshadow_double_righttop",  options, true);
        builder.rightEdge  = loadEdge(context,
                                      "nfbr_omf_dropshadow_double_rightright", options, false);
        builder.bottomEdge = loadEdge(context,
                                      "nfbr_omf_dropshadow_double_rightbottom", options, true);
        doublePageRightShadow = builder.build();
    }
}
