/*
 * Transparent overlay that, while mIsShownTapArea is true, paints two half-transparent blue
 * rounded rectangles over the left and right tap zones. Zone width comes from the "taparea"
 * setting, and onSizeChanged stores the view size that places the right zone and the bottom edge.
 */
package com.talbeza.android.ibunko;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class TapView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mWidth;
    private int mHeight;
    private boolean mIsShownTapArea = false;

    public TapView(Context context) {
        super(context);
        mPaint.setColor(Color.argb(128, 0, 0, 255));
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.alpha(0));
        if(mIsShownTapArea) {
            RectF tap_area = getTapArea(true);
            canvas.drawRoundRect(tap_area, 10, 10, mPaint);
            tap_area = getTapArea(false);
            canvas.drawRoundRect(tap_area, 10, 10, mPaint);
        }
    }
    private RectF getTapArea(boolean left) {
        Config cfg = Config.getInstance();
        int tapareawidth = cfg.GInt("taparea", ReaderSettingsDlg.DEFAULT_TAP_AREA);
        float l = left ? 0 : mWidth - tapareawidth;
        float r = left ? tapareawidth : mWidth;
        // The top rises as the zone widens past the default: a zone 30 pixels wider moves it 20
        // pixels up.
        float t = (float) (ReaderSettingsDlg.TAPAREATOP - (tapareawidth - ReaderSettingsDlg.DEFAULT_TAP_AREA) / 1.5);
        float b = mHeight;
        return new RectF(l, t, r, b);
    }
}
