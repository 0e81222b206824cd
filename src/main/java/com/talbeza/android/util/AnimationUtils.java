/*
 * Starts view animations: a paired horizontal slide, slide in, slide out and fade in. Every
 * animation goes through setUpAnimation, which puts the view on a hardware layer for the run on
 * API 11 and above and switches it to a software layer when the animation ends. It also forwards
 * callbacks to an optional caller listener. Durations go through calcDuration, where -1 means the
 * 300 ms default.
 */
package com.talbeza.android.util;

import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.selletor.ebook.reader.R;

/**
 * Animationのユーティリティクラス
 */
@SuppressWarnings("unused")
public final class AnimationUtils {
	private AnimationUtils(){
	}
	/**
	 * The default that calcDuration substitutes when a caller passes -1.
	 */
	private static final int SLIDE_ANIME_DURATION = 300; // ミリ秒 
	/**
	 * Convenience form that supplies a listener hiding slideoutView (GONE) once the incoming
	 * animation ends. Only the incoming animation carries the caller's listener in the
	 * four-argument overload.
	 */
	public static void doSlideAnimation(final View slideoutView, View slideinView, int in_duration){
		doSlideAnimation(slideoutView, slideinView, in_duration, new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) { /* ignore */ }

			@Override
			public void onAnimationRepeat(Animation animation) { /* ignore */ }

			@Override
			public void onAnimationEnd(Animation animation) {
				slideoutView.setVisibility(View.GONE);
			}
		});
	}
	/**
	 * 画面遷移と同じスライドアニメーションを発動する
	 * @param slideoutView
	 * @param slideinView
	 * @param in_duration 持続時間（ミリ秒） -1を指定した場合はデフォルト値
	 * @param listener
	 */
	public static void doSlideAnimation(final View slideoutView, final View slideinView, int in_duration, final Animation.AnimationListener listener) {

		int duration = calcDuration(in_duration);

		// The incoming view starts one outgoing-view width to the right and moves into place,
		// while the outgoing view moves the same distance left. For example, width 480 gives in
		// 480→0 and out 0→-480. Both use slideoutView's width as read now, so a view not yet laid
		// out (width 0) does not visibly move.
		Animation in = new TranslateAnimation(slideoutView.getWidth(), 0, 0, 0);
		Animation out = new TranslateAnimation(0, -slideoutView.getWidth(), 0, 0);

		in.setDuration(duration);
		out.setDuration(duration);

		in.setAnimationListener(listener);

		// Only the incoming animation forwards to the caller's listener; the outgoing one just
		// gets its layer switched at the end.
		setUpAnimation(slideinView, in, listener);
		setUpAnimation(slideoutView, out, null);
		
		// Both start back to back with the same duration, so they run side by side as one
		// transition.
		slideinView.startAnimation(in);
		slideoutView.startAnimation(out);
	}

	public static void doSlideOutAnimation(View target, int in_duration, Animation.AnimationListener listener) {
		int duration = calcDuration(in_duration);
		// Setting the duration after loading replaces whatever duration the animation resource
		// declares.
		Animation anime = android.view.animation.AnimationUtils.loadAnimation(target.getContext(), R.anim.slide_out);
		anime.setDuration(duration);
		setUpAnimation(target, anime, listener);
		target.startAnimation(anime);
	}

	public static void doSlideInAnimation(View target, int in_duration) {
		int duration = calcDuration(in_duration);
		Animation anime = android.view.animation.AnimationUtils.loadAnimation(target.getContext(), R.anim.slide_in);
		anime.setDuration(duration);
		setUpAnimation(target, anime, null);
		target.startAnimation(anime);
	}

	public static void doFadeInAnimation(View target, int in_duration) {
		doFadeInAnimation(target, in_duration, null);
	}
	/**
	 * Private form that takes a listener; the public overload passes null.
	 */
	private static void doFadeInAnimation(View target, int in_duration, Animation.AnimationListener listener) {
		int duration = calcDuration(in_duration);
		Animation anime = android.view.animation.AnimationUtils.loadAnimation(target.getContext(), R.anim.fade_in);
		anime.setDuration(duration);
		setUpAnimation(target, anime, listener);
		target.startAnimation(anime);
	}

	public static void cancel(View target) {
		// Does nothing when no animation is attached. Otherwise reset returns the animation to its
		// start state before clearAnimation detaches it from the view.
		Animation anime = target.getAnimation();
		if(anime != null){
			anime.reset();
			target.clearAnimation();
		}
	}

	private static int calcDuration(int in_duration) {
		// Only -1 means "use the default"; 0 and other negatives are passed through unchanged.
		return (in_duration == -1) ? (SLIDE_ANIME_DURATION) : (in_duration);
	}
	private static void setUpAnimation(final View view, Animation anime, final Animation.AnimationListener listener) {
		// Layer types exist only from API 11 (HONEYCOMB), so older devices skip both this step and
		// the switch in onAnimationEnd.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		
		anime.setAnimationListener(new Animation.AnimationListener() { // 指定リスナーを包み、終了時にレイヤータイプを戻す
			@Override
			public void onAnimationStart(Animation animation) {
				if(listener != null) { listener.onAnimationStart(animation); }
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				if(listener != null) { listener.onAnimationRepeat(animation); }
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Always switches to LAYER_TYPE_SOFTWARE rather than to the type the view had
					// before, so a view that started with no layer ends on a software layer.
					view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				// The caller's listener runs after the layer switch, so it already sees the view
				// on a software layer.
				if(listener != null) {
					listener.onAnimationEnd(animation); 
				}
			}
		});
	}
}
