/*
 * Wraps another Drawable and animates its alpha through fixed phases: transparent until a start
 * delay passes, fade in, fully visible, fade out, then nothing. setVisible with restart true turns
 * the four durations into absolute uptime timestamps. Each draw picks the phase from the current
 * time and draws the wrapped drawable at the matching alpha. It then asks for the next redraw,
 * every frame while fading or once at the next phase boundary. Size, padding, state, level, bounds
 * and color filter are forwarded to the wrapped drawable, whose redraw and scheduling requests
 * come back through this drawable's own callback.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * 別のDrawableをフェードイン・フェードアウトさせて描画するDrawable。
 */
public class FadeInFadeOutDrawable extends Drawable {

    /** アルファ値の最大値 */
    private static final int MAX_ALPHA = 255;
	
	/** ラップしたDrawableからの再描画・スケジュール要求を自身に転送する */
	private class CallbackProxy implements Callback {

		@Override
		public void invalidateDrawable(Drawable who) {
			invalidateSelf();
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			scheduleSelf(what, when);
		}

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			unscheduleSelf(what);
		}
	}

	private final Drawable mDrawable;
	private final int mIntervalUntilFadeIn;
	private final int mFadeInDuration;
	private final int mIntervalBetweenFadeInAndOut;
	private final int mFadeOutDuration;

	/**
	 * Alpha set by the caller through setAlpha; every phase scales this value, so it caps the
	 * brightest point of the animation.
	 */
	private int mSelfAlpha = MAX_ALPHA;
	/**
	 * These stay at zero until startAnimation runs. Since uptime is far above zero by then, a draw
	 * before any restart matches no phase and draws nothing.
	 */
	private long mFadeInStartTime;
	private long mFadeInEndTime;
	private long mFadeOutStartTime;
	private long mFadeOutEndTime;

	/**
	 * Long.MAX_VALUE means no redraw is pending; invalidateAtTime schedules only when asked for an
	 * earlier time.
	 */
	private long mNextInvalidateTime = Long.MAX_VALUE;
	
    /**
     * コンストラクタ。
     *
     * @param drawable 描画するDrawable
     * @param intervalUntilFadeIn フェードイン開始までの時間
     * @param fadeInDuration フェードインにかける時間
     * @param intervalBetweenFadeInAndOut フェードイン終了からフェードアウト開始までの時間
     * @param fadeOutDuration フェードアウトにかける時間
     */
	public FadeInFadeOutDrawable(Drawable drawable, int intervalUntilFadeIn,
			int fadeInDuration, int intervalBetweenFadeInAndOut,
			int fadeOutDuration) {
		if (drawable == null) {
			throw new NullPointerException();
		}
		mDrawable = drawable;
		mIntervalUntilFadeIn = intervalUntilFadeIn;
		mFadeInDuration = fadeInDuration;
		mIntervalBetweenFadeInAndOut = intervalBetweenFadeInAndOut;
		mFadeOutDuration = fadeOutDuration;
		// The proxy turns the wrapped drawable's redraw requests into invalidations of this
		// wrapper, which is the drawable actually attached to the view.
		mDrawable.setCallback(new CallbackProxy());
	}

	@Override
	public void draw(Canvas canvas) {
		long now = SystemClock.uptimeMillis();
		if (now < mFadeInStartTime) { // draw transparent
			invalidateAtTime(mFadeInStartTime);
		} else if (now <= mFadeInEndTime && mFadeInDuration > 0) { // fade in
			// For example, 150 ms into a 300 ms fade-in gives a factor of 0.5 and alpha 127 at
			// full self alpha. A zero duration skips this branch and avoids dividing by zero.
			float alphaFactor = (float) (now - mFadeInStartTime)
					/ mFadeInDuration;
			mDrawable.setAlpha((int) (mSelfAlpha * alphaFactor));
			mDrawable.draw(canvas);
			// Invalidating on every draw keeps frames coming until the fade ends.
			invalidateSelf();
		} else if (now < mFadeOutStartTime) { // draw opaque
			mDrawable.setAlpha(mSelfAlpha);
			mDrawable.draw(canvas);
			invalidateAtTime(mFadeOutStartTime);
		} else if (now <= mFadeOutEndTime && mFadeOutDuration > 0) { // fade out
			// The factor falls from 1 to 0 across the fade-out; with 250 ms left of 1000 ms it is
			// 0.25, giving alpha 63.
			float alphaFactor = (float) (mFadeOutEndTime - now)
					/ mFadeOutDuration;
			mDrawable.setAlpha((int) (mSelfAlpha * alphaFactor));
			mDrawable.draw(canvas);
			invalidateSelf();
		}
		// This is cleared after every draw, even right after a branch above scheduled a redraw, so
		// deduplication only applies between two draws.
		mNextInvalidateTime = Long.MAX_VALUE;
	}

	@Override
	public int getChangingConfigurations() {
		return super.getChangingConfigurations()
				| mDrawable.getChangingConfigurations();
	}

	@Override
	public Drawable getCurrent() {
		return mDrawable;
	}

	@Override
	public int getIntrinsicHeight() {
		return mDrawable.getIntrinsicHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return mDrawable.getIntrinsicWidth();
	}

	@Override
	public int getOpacity() {
		// Reported as translucent in every phase, because the alpha changes over time.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public boolean getPadding(Rect padding) {
		return mDrawable.getPadding(padding);
	}

	@Override
	public boolean isStateful() {
		return mDrawable.isStateful();
	}

	@Override
	public Drawable mutate() {
		mDrawable.mutate();
		return this;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		mDrawable.setBounds(bounds);
	}

	@Override
	protected boolean onLevelChange(int level) {
		return mDrawable.setLevel(level);
	}

	@Override
	protected boolean onStateChange(int[] state) {
		return mDrawable.setState(state);
	}

	@Override
	public void setAlpha(int alpha) {
		mSelfAlpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mDrawable.setColorFilter(cf);
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		// Only a restart re-times the animation; becoming visible without restart keeps the old
		// timestamps.
		if (visible && restart) {
			startAnimation();
		}
		mDrawable.setVisible(visible, restart);
		return super.setVisible(visible, restart);
	}

	private void startAnimation() {
		long now = SystemClock.uptimeMillis();
		// With BookPageView's values (0, 300, 3000, 1000) started at time t, fade-in runs from t
		// to t+300, full visibility lasts until t+3300, and fade-out ends at t+4300.
		mFadeInStartTime = now + mIntervalUntilFadeIn;
		mFadeInEndTime = mFadeInStartTime + mFadeInDuration;
		mFadeOutStartTime = mFadeInEndTime + mIntervalBetweenFadeInAndOut;
		mFadeOutEndTime = mFadeOutStartTime + mFadeOutDuration;
		invalidateAtTime(mFadeInStartTime);
	}

    /**
     * 指定した時刻に再描画されるようにスケジュールする。
     * 既により早い時刻にスケジュール済みであれば何もしない。
     *
     * @param invalidateTime 再描画する時刻
     */
	private void invalidateAtTime(long invalidateTime) {
		if (invalidateTime < mNextInvalidateTime) {
			mNextInvalidateTime = invalidateTime;
			// scheduleSelf passes the request to this drawable's callback; with no callback set,
			// no redraw is scheduled.
			scheduleSelf(new Runnable() {

				@Override
				public void run() {
					invalidateSelf();
				}
			}, invalidateTime);
		}
	}

}
