package jp.co.welrirel.android.xmdf.app.view;

import java.lang.reflect.Field;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * ViewPager whose paging is bounded to [firstPage, endPage) (endPage is exclusive). An attempt to
 * page or swipe past a bound leaves the pager where it is and is reported to the
 * OnMoveToNextPageListener with the current position.
 * <p>
 * Positions are used near Integer.MAX_VALUE / 2, so position * width wraps around int. The base
 * ViewPager lays pages out and scrolls with the same wrapped int arithmetic, which keeps them
 * consistent, but its own drag handling mixes wrapped values with unwrapped bounds. Swipes are
 * therefore handled here and only settled through setCurrentItem.
 */
public class XmdfViewPager extends ViewPager {

	/** A swipe shorter than this time turns the page once it passes the touch slop. */
	private static final int FLING_TIME_MS = 250;

	public interface OnMoveToNextPageListener {
		public void OnMoveToNextPage(int position);
	}

	private OnMoveToNextPageListener mOnMoveToNextPageListener = null;

	private int mFirstPage = 0;

	private int mEndPage = Integer.MAX_VALUE;

	/** Position an adapter opens on when it is set; -1 leaves the base behaviour. */
	private int mDefaultPage = -1;

	private final int mTouchSlop;

	private float mDownX;

	private float mDownY;

	private boolean mIsDragging = false;

	public XmdfViewPager(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnMoveToNextPageListener(OnMoveToNextPageListener l) {
		mOnMoveToNextPageListener = l;
	}

	public int getFirstPage() {
		return mFirstPage;
	}

	public void setFirstPage(int firstPage) {
		mFirstPage = firstPage;
	}

	public int getEndPage() {
		return mEndPage;
	}

	public void setEndPage(int endPage) {
		mEndPage = endPage;
	}

	public void setDefaultPage(int defaultPage) {
		mDefaultPage = defaultPage;
	}

	/**
	 * The base pager starts every new adapter at position 0 and would build the pages there. With
	 * a default page the adapter starts there instead, without a page selection being reported.
	 */
	@Override
	public void setAdapter(PagerAdapter adapter) {
		if (adapter != null && getAdapter() == null && mDefaultPage >= 0) {
			setBaseField("mCurItem", Integer.valueOf(mDefaultPage));
			super.setAdapter(adapter);
			scrollTo(getItemScrollX(mDefaultPage), getScrollY());
		} else {
			super.setAdapter(adapter);
		}
	}

	/**
	 * Fixes the duration of every page scroll animation.
	 */
	public void setScrollDuration(final int duration) {
		setBaseField("mScroller", new Scroller(getContext(), new DecelerateInterpolator()) {
			@Override
			public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
				super.startScroll(startX, startY, dx, dy, duration);
			}
		});
	}

	/**
	 * Asks the adapter again for every page (dummy pages are rebuilt).
	 */
	public void dataSetChanged() {
		if (getAdapter() != null) {
			getAdapter().notifyDataSetChanged();
		}
	}

	public void pageLeft() {
		movePage(getCurrentItem() - 1, true);
	}

	public void pageRight() {
		movePage(getCurrentItem() + 1, true);
	}

	public void pageLeftWithoutScroll() {
		movePage(getCurrentItem() - 1, false);
	}

	public void pageRightWithoutScroll() {
		movePage(getCurrentItem() + 1, false);
	}

	private void movePage(int position, boolean smoothScroll) {
		if (position < mFirstPage || position >= mEndPage) {
			if (mOnMoveToNextPageListener != null) {
				mOnMoveToNextPageListener.OnMoveToNextPage(getCurrentItem());
			}
			return;
		}
		setCurrentItem(position, smoothScroll);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mIsDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfMoved(ev);
			break;
		default:
			break;
		}
		return mIsDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getAdapter() == null) {
			return false;
		}
		final int current = getCurrentItem();
		final int dx = (int)(ev.getX() - mDownX);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mIsDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfMoved(ev);
			if (mIsDragging) {
				// Finger right shows the page on the left (position - 1).
				int offset = Math.max(-getWidth(), Math.min(getWidth(), dx));
				if ((offset > 0 && current <= mFirstPage) || (offset < 0 && current >= mEndPage - 1)) {
					offset = 0;
				}
				scrollTo(getItemScrollX(current) - offset, getScrollY());
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsDragging) {
				mIsDragging = false;
				final boolean fling = (ev.getEventTime() - ev.getDownTime()) < FLING_TIME_MS;
				if (dx < 0 && (fling || -dx > getWidth() / 4)) {
					settle(current, current + 1);
				} else if (dx > 0 && (fling || dx > getWidth() / 4)) {
					settle(current, current - 1);
				} else {
					settle(current, current);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsDragging) {
				mIsDragging = false;
				settle(current, current);
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void startDragIfMoved(MotionEvent ev) {
		final float dx = Math.abs(ev.getX() - mDownX);
		if (!mIsDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
			mIsDragging = true;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private void settle(int current, int target) {
		if (target != current && target >= mFirstPage && target < mEndPage) {
			setCurrentItem(target, true);
			return;
		}
		scrollTo(getItemScrollX(current), getScrollY());
		if (target != current && mOnMoveToNextPageListener != null) {
			mOnMoveToNextPageListener.OnMoveToNextPage(current);
		}
	}

	/** Scroll offset of a position, with the same int arithmetic as the base pager. */
	private int getItemScrollX(int position) {
		return position * (getWidth() + getPageMargin());
	}

	private void setBaseField(String name, Object value) {
		try {
			final Field field = ViewPager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(this, value);
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
