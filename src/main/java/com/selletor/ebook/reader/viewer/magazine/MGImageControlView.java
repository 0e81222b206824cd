/*
 * Shows a seek bar that sets the magazine viewer's wide-pane scale and sends every change to the
 * GL view's handler. setVisible reads the current minimum and scale from MGNativeManager and
 * subtracts the minimum, so progress 0 stands for the minimum scale. Each listener callback adds
 * that offset back before sending its request. Both finished drags and left/right key presses end
 * in onStopTrackingTouch, which sends a final scaling request, or a click at the screen centre
 * when progress is 0.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGNativeManager;

public class MGImageControlView implements SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Minimum scale subtracted from the values on the seek bar; set by setSeekBar and added back
	 * in each callback.
	 */
	private int offsetSeek = 0;
	/**
	 * Tracks the requested state, so isShown stays true even when base.isShown() is false because
	 * an ancestor view is hidden.
	 */
	private boolean isShow=false;
	
    protected MGViewerActivity act;
    private View base;
    protected SeekBar seek;

    private static final int SEEK_STEP_KEYPAD = 100;   // The max number of seek bar steps can be controlled by keypad

    /**
     * context must be an MGViewerActivity, because the cast and every later act.mGLView call
     * depend on it; base must contain the imgctrl_seek view.
     */
    public MGImageControlView(Context context, View base) {
        act = (MGViewerActivity)context;
        this.base = base;
        seek = (SeekBar)base.findViewById(R.id.imgctrl_seek);
        seek.setOnSeekBarChangeListener(this);
        setInvisible();
    }
    
    
    public View getView() {
        return base;
    }
    
    public boolean isShown(){
    	return base.isShown()||isShow;
    }
    
    public void setVisible() {
    	// The range is read again from the native manager each time the control opens, so the bar
    	// starts at the current scale.
    	setSeekBar(MGNativeManager.getWidePaneMinScale(), MGNativeManager.getWidePaneScale());
        base.setVisibility(View.VISIBLE);
        isShow=true;
    }
    
    public void setInvisible() {
        base.setVisibility(View.INVISIBLE);
        isShow=false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Take in all of the keyCodes at ImageControlView
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Every key returns true, so no key-up reaches the activity while the control handles
    	// input.
    	if(KeyEvent.KEYCODE_BACK == keyCode
        		|| KeyEvent.KEYCODE_MENU == keyCode
        		|| KeyEvent.KEYCODE_DPAD_CENTER == keyCode
        		|| KeyEvent.KEYCODE_ENTER == keyCode){
    		setInvisible();
    	}else if(KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
    		// The step is one hundredth of the range: with max 300 each press moves 3. SeekBar
    		// clamps progress to 0..max, and when max is below 100 the step is 0 and the key does
    		// nothing.
    		int new_progress = seek.getProgress() - (seek.getMax() / SEEK_STEP_KEYPAD);
    		seek.setProgress(new_progress);
    		// Calling the stop handler directly makes a key press commit the scale the same way a
    		// finished drag does.
    		onStopTrackingTouch(seek);
    	}else if(KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
        	int new_progress = seek.getProgress() + (seek.getMax() / SEEK_STEP_KEYPAD);
    		seek.setProgress(new_progress);
    		onStopTrackingTouch(seek);
    	}
    	
        return true;
    }

    public void setSeekBar(int min, int val){
    	offsetSeek = min;
        // The upper limit is four times MGNativeManager's minimum scale minus the offset: with
        // minimum 50, max = 200-50 = 150, and val 80 gives progress 30.
        seek.setMax(MGNativeManager.getWidePaneMinScale()*4-offsetSeek);
        seek.setProgress(val-offsetSeek);
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Sends the absolute scale with code 24 on every change, including changes made by
		// setSeekBar and by the key handler.
		act.mGLView.mHandler.requestSetWidePaneScaling(24, offsetSeek+progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		act.mGLView.mHandler.requestSetWidePaneScaling(23, seekBar.getProgress()+offsetSeek);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int prog = seekBar.getProgress();
		// Progress 0 means the scale equals the offset; in that case a click at the display centre
		// with argument 2 replaces the final scaling request.
		if(prog == 0){
        	act.mGLView.mHandler.requestMouseClick(act.getDisplayWidth()/2, act.getDisplayHeight()/2, 2);
        }else{
        	act.mGLView.mHandler.requestSetWidePaneScaling(25, seekBar.getProgress()+offsetSeek);
        }
	}
}
