/*
 * Locks the hosting activity to the fixed orientation it is showing now, and can later put back
 * the orientation request that was in force before. switchOrientation toggles by asking isLocked,
 * then calls lockOrientation or restoreOrientanion. Both use mPrevState, which the constructor
 * also fills, so the restore target is the request seen at the latest lock or, before any lock, at
 * construction. lockOrientation turns the display rotation plus the current portrait or landscape
 * configuration into a fixed ActivityInfo constant through getLockAngle.
 */
package com.selletor.ebook.reader.viewer.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.selletor.ebook.reader.util.RotationUtils;

public class ActivityOrientationController {

	private final Activity mActivity;
	/**
	 * Requested orientation to go back to; restoreOrientanion applies it unchanged.
	 */
	int mPrevState = 0;

	public ActivityOrientationController(Activity activity) {
		mActivity = activity;
		mPrevState = mActivity.getRequestedOrientation();
	}
 
	public void switchOrientation() {
		boolean locked = isLocked();
		if (locked == false) {
			lockOrientation();
		} else {
			restoreOrientanion();
		}
	}

	/**
	 * Only the four fixed ActivityInfo orientations count as locked; unspecified, sensor-driven or
	 * any other request reads as unlocked.
	 */
	public boolean isLocked() {
		return ((mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) || 
				(mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ||
				(mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) || 
                (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) );
	}
	
	public void restoreOrientanion(){
		Log.i("PUBLIS", Integer.toString(mPrevState));
        mActivity.setRequestedOrientation(mPrevState);
	}
	
	
	public void unlockOrientanion(){
		  mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public void lockOrientation() {
		int angle;
		// Saved before the new request replaces it, so switching twice returns to the earlier
		// request.
		mPrevState = mActivity.getRequestedOrientation();
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		// getRotation is used from API level 8 (Froyo) up; older levels fall back to
		// getOrientation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			angle = display.getRotation();
		} else {
			angle = display.getOrientation();
		}
		int orientationNow = mActivity.getResources().getConfiguration().orientation;
		
		// When RotationUtils.getRotation reports ROTATION_90, display angles 90 and 270 are
		// swapped before mapping; other angles pass through unchanged.
		if(RotationUtils.getRotation() == Surface.ROTATION_90){
			if(angle == Surface.ROTATION_90){
				mActivity.setRequestedOrientation(getLockAngle(Surface.ROTATION_270, orientationNow));
			}else if(angle == Surface.ROTATION_270){
				mActivity.setRequestedOrientation(getLockAngle(Surface.ROTATION_90, orientationNow));
			}else{
				mActivity.setRequestedOrientation(getLockAngle(angle, orientationNow));
			}
		}else{
			mActivity.setRequestedOrientation(getLockAngle(angle, orientationNow));
		}
	}

	/**
	 * Example: ROTATION_180 while in portrait gives REVERSE_PORTRAIT. An unknown rotation yields
	 * SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	private int getLockAngle(int angle, int orientationNow) {
		int ret = 0;
		switch (angle) {
		case Surface.ROTATION_0:
			ret = ((orientationNow == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case Surface.ROTATION_90:
			ret = ((orientationNow == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case Surface.ROTATION_180:
			ret = ((orientationNow == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		case Surface.ROTATION_270:
			ret = ((orientationNow == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		default:
			Log.w("PUBLIS", "did not find ANGLE!! Are you sure?");
			// UNSPECIFIED leaves orientation to the system, so isLocked then reports false.
			ret = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			break;
		}
		return ret;
	}
}
