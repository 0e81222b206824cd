/*
 * Shows and hides a bookmark image inside a given base view, either at once or with a 500 ms
 * animation, and is itself the listener that settles the final visibility when an animation ends.
 * The constructor leaves both views hidden without animation. Fading in makes base visible first.
 * Fading out slides the image 50 pixels up and to the left while fading it, and base is hidden
 * only later, in onAnimationEnd.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.selletor.ebook.reader.R;

public class MGBookmarkerView implements Animation.AnimationListener {
	
	private View base=null;
	private ImageView bookmarker=null;

	public MGBookmarkerView(Context context, View base) {
		this.base = base;
		bookmarker=(ImageView)(base.findViewById(R.id.bookmarker_img));
		setInvisible(false);
	}
	
	public View getView(){
		return base;
	}
	
	public boolean isShown(){
		return base.isShown();
	}
	
	public void setVisible(boolean use_animetion){
		base.setVisibility(View.VISIBLE);
		if (use_animetion) {
			AlphaAnimation hidd=new AlphaAnimation(0, 1);
			hidd.setDuration(500);
			hidd.setFillAfter(true);
		
			hidd.setAnimationListener(this);
			
			bookmarker.startAnimation(hidd);
		}else{
			bookmarker.setVisibility(View.VISIBLE);
		}
	}
	
	public void setInvisible(boolean use_animetion){
		if (use_animetion) {
			AnimationSet set= new AnimationSet(true);
			TranslateAnimation movetoleft=new TranslateAnimation(0.0f,-50.0f,0.0f,-50.0f);
			movetoleft.setDuration(500);
			set.addAnimation(movetoleft);
			
			AlphaAnimation hidd=new AlphaAnimation(1, 0);
			hidd.setDuration(500);
			set.addAnimation(hidd);
			
			set.setFillAfter(true);
			set.setAnimationListener(this);
			
			bookmarker.startAnimation(set);
		}else{
			base.setVisibility(View.INVISIBLE);
			bookmarker.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Decides by current visibility. After a fade-out the image is still shown, so both views
		// are hidden. After a fade-in from hidden, the image itself is still INVISIBLE, because
		// setVisible only shows base, so it is made visible here. Clearing the animation drops the
		// end state that setFillAfter kept.
		if (bookmarker.isShown()) {
			base.setVisibility(View.INVISIBLE);
			bookmarker.setVisibility(View.INVISIBLE);
			bookmarker.clearAnimation();
		} else {
			bookmarker.setVisibility(View.VISIBLE);
			bookmarker.clearAnimation();
		}
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
