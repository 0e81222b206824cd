package com.selletor.ebook.reader.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Banner strip that scrolls its images sideways by itself. Child 0 must be a LinearLayout, and
 * images must be added with addScrollImg before the window becomes visible, because mRequestImage
 * stays null until then.
 */
public class BannerHorizontalScrollView extends HorizontalScrollView implements
		View.OnClickListener {

	public enum Position {
		LEFT, RIGHT
	}

	private final String STR_ATTR_SCROLL_INTERVAL = "scrollInterval";
	private final String STR_ATTR_SCROLL_DELTA = "scrollDelta";
	private final int SCROLL_X_DELTA = 6;

	private int mImageNum = 0;
	private Handler mScrollHandler = null;
	private int mScrollInterval = 0;
	private int mScrollDelta = 0;
	private ArrayList<RequestImage> mRequestImage = null;
	private int mImgWidth = 0;
	private int mImgHeight = 60;
	private boolean mScrolling = false;
	private int mScrollCnt = 0;

	public interface GetScrollViewCliskListener {
		void onGetScrollViewClick();
	}

	private class RequestImage {
		Bitmap mBitmap;
		int mResId;
		GetScrollViewCliskListener mListener;

		RequestImage(Bitmap file, GetScrollViewCliskListener listener) {
			mBitmap = file;
			mResId = 0;
			mListener = listener;
		}

		RequestImage(int res, GetScrollViewCliskListener listener) {
			mBitmap = null;
			mResId = res;
			mListener = listener;
		}
	}

	private Context mContext;

	public BannerHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setSmoothScrollingEnabled(true);

		mContext = context;

		mScrollHandler = new Handler();

		// Attributes are read without a namespace, so they must be written unprefixed in XML. A
		// non-numeric value makes Integer.valueOf throw, and attrs itself must not be null.
		String interval = attrs.getAttributeValue(null, STR_ATTR_SCROLL_INTERVAL);
		if (interval != null) {
			mScrollInterval = Integer.valueOf(interval);
		}

		String scrollDelta = attrs.getAttributeValue(null, STR_ATTR_SCROLL_DELTA);
		if (scrollDelta != null) {
			mScrollDelta = Integer.valueOf(scrollDelta);
		}

		mImgWidth = 160;
	}

	private Handler getScrollHandler() {
		return mScrollHandler;
	}

	/**
	 * Each run moves the strip one step and then reposts itself, either after 30 ms or after
	 * mScrollInterval at an image boundary.
	 */
	private final Runnable runScrollThread = new Runnable() {
		@Override
		public void run() {
			startBannerScroll();
		}
	};

	private void startBannerScroll() {
		LinearLayout child = (LinearLayout) getChildAt(0);
		int cnt = child.getChildCount();
		// On the first tick the strip holds one view per image, so a second copy is appended.
		// Scrolling past the last image then shows the first one again instead of blank space.
		if (cnt == mRequestImage.size()) {
			addChildViewDoubled();
		}

		// The strip advances 6 px per tick until it passes the next image edge. For example, with
		// a 160 px width and mScrollCnt 0, ticks scroll to 6…156, and at 162 the step ends.
		mScrollDelta += SCROLL_X_DELTA;
		if (mScrollDelta <= mImgWidth * (mScrollCnt + 1)) {
			if (!mScrolling) {
				mScrolling = true;
			}
			scrollTo(mScrollDelta, getScrollY());
			getScrollHandler().postDelayed(runScrollThread, 30);
		} else {
			mScrolling = false;

			mScrollCnt++;
			// After one full cycle the strip jumps back to 0. There the first copy shows the same
			// images as the second copy did, so the jump is not visible.
			if (mScrollCnt == mRequestImage.size()) {
				scrollTo(0, 0);
				mScrollCnt = 0;
				mScrollDelta = 0;
			}

			setStartScroll();
		}
	}

	private void addChildViewDoubled() {
		LinearLayout child = (LinearLayout) getChildAt(0);
		for (RequestImage reqImg : mRequestImage) {
			if (reqImg.mBitmap != null) {
				ImageView img = new ImageView(mContext);
				img.setImageBitmap(reqImg.mBitmap);
				img.setOnClickListener(this);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				child.addView(img, new FrameLayout.LayoutParams(mImgWidth,
						mImgHeight));
				mImageNum++;
			} else {
				ImageView img = new ImageView(mContext);
				img.setImageResource(reqImg.mResId);
				img.setOnClickListener(this);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				child.addView(img, new FrameLayout.LayoutParams(mImgWidth,
						mImgHeight));
				mImageNum++;
			}
		}
	}

	/**
	 * Waits mScrollInterval before starting the next step, so each image rests between moves.
	 */
	void setStartScroll() {
		getScrollHandler().postDelayed(
				runScrollThread,
				mScrollInterval);
	}

	public void addScrollImg(Bitmap file, GetScrollViewCliskListener listener) {
		if (mRequestImage == null) {
			mRequestImage = new ArrayList<RequestImage>();
		}

		RequestImage reqImg = new RequestImage(file, listener);
		mRequestImage.add(reqImg);
	}

	void addScrollImg(int resource, GetScrollViewCliskListener listener) {
		if (mRequestImage == null) {
			mRequestImage = new ArrayList<RequestImage>();
		}

		RequestImage reqImg = new RequestImage(resource, listener);
		mRequestImage.add(reqImg);
	}

	/**
	 * Resets the position and cancels any pending step, so the next visible start begins from the
	 * first image.
	 */
	private void stopBannerScroll() {
		mScrollCnt = 0;
		mScrollDelta = 0;
		scrollTo(0, 0);
		mScrolling = false;
		getScrollHandler().removeCallbacks(runScrollThread);
	}

	/**
	 * Swaps a bitmap while the strip is at rest; calls during a scroll are ignored. It assumes two
	 * images: indices 2 and 3 are their doubled copies. Once mScrollCnt is 1 the left slot shows
	 * the second request, so the list entries are swapped.
	 */
	public void setImage(Bitmap img, Position position) {
		if (!mScrolling) {
			LinearLayout child = (LinearLayout) getChildAt(0);
			int cnt = child.getChildCount();
			if (cnt == 0) {
				return;
			}
			ImageView[] imgView = new ImageView[cnt];

			for (int i = 0; i < cnt; i++) {
				imgView[i] = (ImageView) child.getChildAt(i);
			}

			if (position == Position.LEFT) {
				imgView[0].setImageBitmap(img);
				if (cnt > 2) {
					imgView[2].setImageBitmap(img);
				} else if (mScrollCnt == 0) {
					mRequestImage.get(0).mBitmap = img;
				} else {
					mRequestImage.get(1).mBitmap = img;
				}
			} else {
				imgView[1].setImageBitmap(img);
				if (cnt > 2) {
					imgView[3].setImageBitmap(img);
				} else if (mScrollCnt == 0) {
					mRequestImage.get(1).mBitmap = img;
				} else {
					mRequestImage.get(0).mBitmap = img;
				}
			}

			// The views are re-added with fresh layout params sized from the current mImgWidth and
			// mImgHeight.
			child.removeAllViews();
			for (ImageView imgv : imgView) {
				imgv.setOnClickListener(this);
				imgv.setScaleType(ImageView.ScaleType.FIT_XY);
				child.addView(imgv, new FrameLayout.LayoutParams(mImgWidth, mImgHeight));
			}
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	/**
	 * Visible starts the cycle; any other state stops it and removes the pending runnable.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			// On attach this comes before the decor view is laid out, so the images, sized from
			// it, are made once the layout has run.
			post(new Runnable() {
				@Override
				public void run() {
					createScrollImg();
				}
			});
			setStartScroll();
		} else {
			stopBannerScroll();
		}
	}

	private void createScrollImg() {
		// The strip keeps its images, and their doubled copies, from an earlier visible state.
		if (((LinearLayout) getChildAt(0)).getChildCount() > 0) {
			return;
		}

		// Each image is half the window wide and 12% of its height. For example, a 720x1280 decor
		// view gives 360x153, which replaces the initial 160x60.
		mImgWidth = (int) (((Activity) mContext).getWindow().getDecorView()
				.getWidth() * 0.5);
		mImgHeight = (int) (((Activity) mContext).getWindow().getDecorView()
				.getHeight() * 0.12);

		for (RequestImage req : mRequestImage) {
			ImageView img = new ImageView(mContext);
			if (req.mBitmap != null) {
				img.setImageBitmap(req.mBitmap);
			} else {
				img.setImageResource(req.mResId);
			}
			img.setOnClickListener(this);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			LinearLayout child = (LinearLayout) getChildAt(0);
			child.addView(img, new FrameLayout.LayoutParams(mImgWidth, mImgHeight));
			mImageNum++;
		}
	}

	/**
	 * Returning false blocks dragging, so only the timed scroll moves the strip.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public void onClick(View v) {
		// The tapped image is resolved by screen half and mScrollCnt, mirroring the slot swap in
		// setImage. At least two images are required, and taps during a scroll are ignored.
		if (!mScrolling) {
			int[] location = new int[2];
			GetScrollViewCliskListener callback;
			v.getLocationOnScreen(location);
			if (location[0] < getWidth() / 2) {
				if (mScrollCnt == 0) {
					callback = mRequestImage.get(0).mListener;
				} else {
					callback = mRequestImage.get(1).mListener;
				}
			} else {
				if (mScrollCnt == 0) {
					callback = mRequestImage.get(1).mListener;
				} else {
					callback = mRequestImage.get(0).mListener;
				}
			}
			callback.onGetScrollViewClick();
		}
	}
}
