package com.selletor.ebook.reader.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talbeza.android.util.AnimationUtils;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;

/**
 * Overlay window of TYPE_TOAST that shows the tap areas. It is added to the WindowManager when
 * built and starts hidden. It cannot be focused or touched, so input reaches the app below. It
 * stays attached until it is removed through finalizeTapAreaIndicator or a fade with
 * needRemoveView.
 */
public class TapAreaIndicator implements Animation.AnimationListener {
	
	private final WindowManager mWm;
	private final boolean mIsHorizontal;
	private final WindowManager.LayoutParams mWmp = new WindowManager.LayoutParams();
	
	private LinearLayout mFrame = null;
	private RelativeLayout mView = null;
    private View mTop = null;
    private View mBottom = null;
    private View mLeft = null;
    private View mRight = null;
	private RelativeLayout mExplanationView = null;

	private boolean mStartedWithAnimation = false;
	private final Handler mHandler = new Handler();
	
	private boolean mNeedRemoveViewOnAnimationEnd = false;
	
    /**
     * Fires 7 s after show(Context, boolean). With animation it fades out and leaves the rest to
     * onAnimationEnd; otherwise it removes the window at once.
     */
    private final Runnable mShowTapAreaAndExplanationRunnable = new Runnable() {
		@Override
		public void run() {
			if (mStartedWithAnimation){
				startFadeOutAnimation();
			} else {
				finalizeTapAreaIndicator();
			}
		}
	};
	
    public TapAreaIndicator(Context c){
    	this(c, true);
    }
    
	public TapAreaIndicator(Context c, boolean isHorizontal) {
		mIsHorizontal = isHorizontal;
	    mWm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);

		initTapAreaIndicator(c);
	}

    public void initTapAreaIndicator(Context c) {
        mWmp.alpha = 1.0f;
        mWmp.type = WindowManager.LayoutParams.TYPE_TOAST;
        mWmp.flags |= (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
        		WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | 
        		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        mWmp.width = WindowManager.LayoutParams.FILL_PARENT;
        mWmp.height = WindowManager.LayoutParams.FILL_PARENT;
        mWmp.format = PixelFormat.TRANSPARENT;
        
        LayoutInflater inflator = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mFrame = (LinearLayout) inflator.inflate(R.layout.tap_area_indicator, null);
        mView = (RelativeLayout) mFrame.findViewById(R.id.view);
        mTop = mFrame.findViewById(R.id.top);
        mBottom = mFrame.findViewById(R.id.bottom);
        mLeft = mFrame.findViewById(R.id.left);
        mRight = mFrame.findViewById(R.id.right);
        // Horizontal layouts use the left and right zones; vertical ones use top and bottom.
        if (mIsHorizontal) {
            mTop.setVisibility(View.GONE);
            mBottom.setVisibility(View.GONE);
        } else {
            mLeft.setVisibility(View.GONE);
            mRight.setVisibility(View.GONE);
        }
        mExplanationView = (RelativeLayout) mFrame.findViewById(R.id.explanation);
        mExplanationView.setVisibility(View.GONE);
        mFrame.setVisibility(View.GONE);
                
        mWm.addView(mFrame, mWmp);
    }

	/**
	 * After removal mFrame is null, so every later show or hide does nothing.
	 */
	public void finalizeTapAreaIndicator() {
		stopAnimation();
		removeTapAreaIndicator();
	}
	
	private void removeTapAreaIndicator(){
		if (mFrame != null){
			mWm.removeView(mFrame);
			mFrame = null;
		}
	}
    
    /**
     * Cancels the 7 s timer first so it cannot remove the window mid-fade. Removal still depends
     * on the needRemoveView flag from the last animated show or hide.
     */
    public void finalizeTapAreaIndicatorWithAnimation() {
        mHandler.removeCallbacks(mShowTapAreaAndExplanationRunnable);
        startFadeOutAnimation();
    }
	
	public void show(){
		if (mFrame != null){
			mFrame.setVisibility(View.VISIBLE);
		}
	}
	
	public void hide(){
		if (mFrame != null){
			mFrame.setVisibility(View.GONE);
		}
	}
	
	public void resizeWindow(Context c){}
	
	public View getView(){
		return mView;
	}
	
	public void loadSize(Context c){
		if (mTop != null && mBottom != null && mLeft != null && mRight != null) {

		    // Horizontal zones get both width and height; vertical zones only get a height.
		    if (mIsHorizontal) {
                int width = ViewerUtil.getTapPageMoveArea(c);
                int height = ViewerUtil.computeTapPageMoveAreaHeight(c);
                RelativeLayout.LayoutParams pLeft = (RelativeLayout.LayoutParams) mLeft.getLayoutParams();
                pLeft.width = width;
                pLeft.height = height;
                mLeft.setLayoutParams(pLeft);
                RelativeLayout.LayoutParams pRight = (RelativeLayout.LayoutParams) mRight.getLayoutParams();
                pRight.width = width;
                pRight.height = height;
                mRight.setLayoutParams(pRight);
            } else {
                int height = ViewerUtil.getTapPageMoveArea(c);
                RelativeLayout.LayoutParams pTop = (RelativeLayout.LayoutParams) mTop.getLayoutParams();
                pTop.height = height;
                mTop.setLayoutParams(pTop);
                RelativeLayout.LayoutParams pBottom = (RelativeLayout.LayoutParams) mBottom.getLayoutParams();
                pBottom.height = height;
                mBottom.setLayoutParams(pBottom);
            }
        }
    }

	public void showWithAnimation(Context c, boolean needRemoveView, boolean isShowExplanation) {
		// The frame must be visible first, because the fade-in checks visibility before it starts.
		show(c, isShowExplanation);

		startFadeInAnimation();
		mNeedRemoveViewOnAnimationEnd = needRemoveView;
		mStartedWithAnimation = true;
	}

	public void hideWithAnimation(Context c, boolean needRemoveView) {
		startFadeOutAnimation();
		mNeedRemoveViewOnAnimationEnd = needRemoveView;
	}
	
	private void startFadeInAnimation(){
		if (isNeedTapAreaIndicatorAnimation()){
			AnimationUtils.doFadeInAnimation(mView, 1000);
			if (isNeedExplanationAnimation()){
				AnimationUtils.doFadeInAnimation(mExplanationView, 1000);
			}
		}
	}
	
	/**
	 * If the frame is not visible no fade starts, so onAnimationEnd never runs and needRemoveView
	 * has no effect.
	 */
	private void startFadeOutAnimation(){
		if (isNeedTapAreaIndicatorAnimation()){
			AlphaAnimation animation = new AlphaAnimation(0.6f, 0.0f);
			animation.setDuration(1000);
			animation.setAnimationListener(this);
			mView.startAnimation(animation);
			if (isNeedExplanationAnimation()){
				AlphaAnimation aniExplanation = new AlphaAnimation(0.9f, 0.0f);
				aniExplanation.setDuration(1000);
				aniExplanation.setAnimationListener(this);
				mExplanationView.startAnimation(aniExplanation);
			}
		}
	}
	
	/**
	 * Only true while the frame is visible and no animation has started on mView, so repeated
	 * calls do not restart a running fade.
	 */
	private boolean isNeedTapAreaIndicatorAnimation(){
		boolean result = false;
		if (mFrame != null && mFrame.getVisibility() == View.VISIBLE) {
			if (mView != null) {
				Animation animation = mView.getAnimation();
				if (animation == null || !animation.hasStarted()) {
					result = true;
				}
			}
		}
		return result;
	}

	private boolean isNeedExplanationAnimation(){
		boolean result = false;
		if (mFrame != null && mFrame.getVisibility() == View.VISIBLE) {
			if (mExplanationView != null && mExplanationView.getVisibility() == View.VISIBLE) {
				Animation animation = mExplanationView.getAnimation();
				if (animation == null || !animation.hasStarted()) {
					result = true;
				}
			}
		}
		return result;
	}

	public void show(Context c, boolean isShowExplanation){
		// Only a hidden frame is shown, so the 7 s timer is not posted twice while visible.
		if (mFrame == null || mFrame.getVisibility() != View.VISIBLE) {
	        if (!isShowExplanation) {
	            mExplanationView.setVisibility(View.GONE);
	        } else {
	            mExplanationView.setVisibility(View.VISIBLE);
	        }
			show(c);
			mStartedWithAnimation = false;
			mHandler.postDelayed(mShowTapAreaAndExplanationRunnable, 7000);
		}
	}
	
	public void show(Context c){
		if (mFrame != null && mView != null) {
			// Clears any running fade and pending timer, which also hides the frame, before
			// resizing and showing it again.
			stopAnimation();
			loadSize(c);
			mFrame.setVisibility(View.VISIBLE);
		}
	}

	public void stopAnimation(){
		if (mView != null){
			AnimationUtils.cancel(mView);
		}
		if (mExplanationView != null){
			AnimationUtils.cancel(mExplanationView);
		}
		mHandler.removeCallbacks(mShowTapAreaAndExplanationRunnable);
		
		if (mFrame != null) {
			mFrame.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		// Both fades share this listener. Whichever ends first hides the whole frame, and removes
		// the window if requested.
		if (mView.getAnimation() == animation){
			mView.clearAnimation();
		} else
		if (mExplanationView.getAnimation() == animation){
			mExplanationView.clearAnimation();
		}
		hide();
		if (mNeedRemoveViewOnAnimationEnd){
			removeTapAreaIndicator();
		}
	}
}
