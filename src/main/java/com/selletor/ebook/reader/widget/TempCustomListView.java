package com.selletor.ebook.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A custom list view that implements a temporary flag to do so when the view
 * have MeasureSpec.AT_MOST size.
 */
public class TempCustomListView extends ListView {

    boolean mIsDoTemporary;
    int mLastExactlyMeasureSpecWidth;
    int mLastExactlyMeasureSpecHeight;

    public TempCustomListView(Context context) {
        super(context);
    }

    public TempCustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // modify MeasureSpec for view temporary.
        if (mIsDoTemporary) {
            // While the flag is on, an AT_MOST spec becomes EXACTLY with the current width/height as
            // its size, so ListView takes that size as given. EXACTLY and UNSPECIFIED specs pass
            // through unchanged.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                int right = this.getWidth();
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(right, MeasureSpec.EXACTLY);
            }
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                int bottom = this.getHeight();
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(bottom, MeasureSpec.EXACTLY);
            }
            // changing mode must do inside checking doTemporary
            // (MeasureSpec.AT_MOST -> MeasureSpec.EXACTLY).
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Set temporary into on */
    public void doTemporary() {
        // Stays on until undoTemporary(); every measure in between keeps using the current size.
        mIsDoTemporary = true;
    }

    /** Set temporary pane into off */
    public void undoTemporary() {
        mIsDoTemporary = false;
    }

}
