/*
 * Shows a spinning loading image over the viewer activity. The constructor adds a full-screen
 * LinearLayout holding the image to the activity's content, then hides it. setVisible starts an
 * endless rotation and shows both this view and the layout; setInvisible hides both.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selletor.ebook.reader.R;

public class MGLoadingView extends View implements Animation.AnimationListener{

    private MGViewerActivity act;

	private LinearLayout layout;
	private ImageView kurukuru;

    /**
     * context must be an MGViewerActivity; addContentView places the layout on top of the content
     * the activity already shows.
     */
    public MGLoadingView(Context context) {
        super(context);
        act =(MGViewerActivity) context;

        layout = new LinearLayout(context);
        kurukuru = new ImageView(context);
        kurukuru.setImageResource(R.drawable.kurukuru);
        kurukuru.setScaleType(ImageView.ScaleType.FIT_XY);

        act.addContentView(layout,new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        layout.addView(kurukuru,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setInvisible();
    }
    
    public void setVisible() {

    	// The pivot is the image's centre within its own bounds (left 0, right 64 gives 32);
    	// before layout every bound is 0, so the pivot is 0,0.
    	int centerX = (kurukuru.getLeft()+ (kurukuru.getRight() - kurukuru.getLeft()) / 2);
    	int centerY = (kurukuru.getTop()  + (kurukuru.getBottom()- kurukuru.getTop()) / 2);

    	RotateAnimation rotate = new RotateAnimation( 0, 360, centerX, centerY);
		// One full turn every 1.8 seconds at constant speed, repeating with no end.
		rotate.setDuration(1800);
		rotate.setRepeatCount(RotateAnimation.INFINITE);
    	rotate.setInterpolator(new LinearInterpolator());
    	kurukuru.startAnimation(rotate);

        setVisibility(View.VISIBLE);
        layout.setVisibility(View.VISIBLE);
    }

    public void setInvisible() {
        setVisibility(View.INVISIBLE);
        layout.setVisibility(View.INVISIBLE);
    }

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
