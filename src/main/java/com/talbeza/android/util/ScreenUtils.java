/*
 * Reads display properties through the window manager's default display. The portrait width and
 * height are measured once and kept in static fields, where -1 means not yet measured. The other
 * methods query the display or system settings on each call.
 */
package com.talbeza.android.util;

import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtils {
	private static volatile int sScreenWidthPortrait = -1;
	private static volatile int sScreenHeightPortrait = -1;
	
	/** portrait 画面の幅を取得 
	 * 
	 * @return
	 */
	public static int getScreenWidthPortrait(Context c) {
		// The first call from either getter fills both fields, so the other getter then reuses
		// them.
		if(sScreenWidthPortrait == -1) {
			setupCache(c);
		}
		return sScreenWidthPortrait;
	}
	
	/** portrait 画面の高さを取得 
	 * 
	 * @return
	 */
	public static int getScreenHeightPortrait(Context c) {
		if(sScreenHeightPortrait == -1) {
			setupCache(c);
		}
		return sScreenHeightPortrait;
	}
	
	@SuppressWarnings("deprecation")
    public static int getDensityDpi(Context context) { 
		DisplayMetrics aMetrics = new DisplayMetrics(); 
	
		WindowManager aWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		Display aDisp = aWM.getDefaultDisplay(); 
		aDisp.getMetrics(aMetrics); 
	 
		return aMetrics.densityDpi;
	}
	
	   /** font sizeの指定方法の変換 (pt to px)
	    * 
	    * @param point
	    * @return
	    */
	   public static float convertFontSizePointToPixel(Context context, float point) {

           DisplayMetrics aMetrics = new DisplayMetrics();
           WindowManager aWM = (WindowManager) context
                   .getSystemService(Context.WINDOW_SERVICE);
           Display aDisp = aWM.getDefaultDisplay();
           aDisp.getMetrics(aMetrics);

           // Points convert using the display's xdpi at 72 points per inch: 12 pt at an xdpi of
           // 320 gives about 53.3 px.
           return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, point,
                   aMetrics);
       }
	   
	   /**
	    * 自動回転の設定状態(OSの設定状態)を取得する
	    * 設定が見つからない場合は自動回転が有効とみなす
	    * @return 自動回転の設定なら(Settings.System.ACCELEROMETER_ROTATION == 1)true, それ以外ならfalse
	    */
	   public static boolean isAutoRotateEnable(Context context) {
	       // Starts at 1 so that a missing setting counts as auto-rotate on; any stored value
	       // other than 1 counts as off.
	       int mode = 1;
	       try {
	           mode = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
	       } catch (Settings.SettingNotFoundException e) {
	           e.printStackTrace();
	       }
	       return (mode == 1)? true: false;
	   }
	   
	   private static void setupCache(Context c) {
		   @SuppressWarnings("deprecation")
		   WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		   Display ds = wm.getDefaultDisplay();
		   // The shorter side is stored as the portrait width whatever the current orientation, so
		   // a 1920x1080 landscape display gives width 1080 and height 1920.
		   if(ds.getWidth() < ds.getHeight()) {
			   sScreenWidthPortrait = ds.getWidth();
			   sScreenHeightPortrait = ds.getHeight();
		   } else {
			   sScreenHeightPortrait = ds.getWidth();
			   sScreenWidthPortrait = ds.getHeight();
		   }
	   }
}
