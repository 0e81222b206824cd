/*
 * Lets the user drag a book on the shelf grid to another slot, but only while the adapter is in
 * free edit mode. onInterceptTouchEvent finds the book under the touch, copies it into a bitmap
 * and hides its holder. startDragging then shows that bitmap in a separate translucent window.
 * onTouchEvent moves the window on each move; on release it removes the window and reports the
 * start and end slots to the DropListener. A slot index is the shelf row, counted after the header
 * views, times getMaxBookNumInWood, plus the column.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;

/**
 * マガジングリッド一覧ビューです。
 */
public class MagazineGridView extends BookBaseView implements MagazineGridStatusListener {

	/**
	 * Set only when the adapter is a MagazineGridAdapter; while it is null, dragging never starts
	 * and pointToIndex returns INVALID_POSITION.
	 */
	private MagazineGridAdapter mAdapter;
	private DropListener mDropListener;

	// オブジェクト移動関連
	private WindowManager.LayoutParams mWindowParams;
	private WindowManager mWindowManager;
	/**
	 * A non-null value means a drag is in progress; onTouchEvent checks it to decide whether to
	 * take over events.
	 */
	private ImageView mDragView;
	private Bitmap mDragBitmap;

	/**
	 * Slot index found when the drag starts; it is passed as the from argument on drop.
	 */
	private int mFromIndex;
	/**
	 * Holder hidden during the drag; only a cancel makes it visible again.
	 */
	private View mDragItemHolder;
	/**
	 * Distance from the touch point to the item's corner, so the floating image keeps the grabbed
	 * spot under the finger.
	 */
	private int mOffsetX;
	private int mOffsetY;

	public MagazineGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/* Override */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof MagazineGridAdapter) {
			mAdapter = (MagazineGridAdapter) adapter;
			mAdapter.setStatusListener(this);
		}
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	private void startDragging(Bitmap bm, int x, int y) {
		// Removes any floating window still left and recycles its bitmap before a new one is
		// added.
		stopDragging();

		mWindowParams = new WindowManager.LayoutParams();
		mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
		mWindowParams.x = x - mOffsetX;
		mWindowParams.y = y - mOffsetY;
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// The window ignores touch and focus, so events keep reaching this grid, and it may be
		// placed beyond the screen limits.
		mWindowParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		mWindowParams.format = PixelFormat.TRANSLUCENT;
		mWindowParams.windowAnimations = 0;

		Context context = getContext();
		ImageView view = new ImageView(context);
		view.setImageBitmap(bm);

		// From here the drag owns the bitmap, and stopDragging recycles it.
		mDragBitmap = bm;
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.addView(view, mWindowParams);
		mDragView = view;
	}

	private void dragView(int x, int y) {
		mWindowParams.x = x - mOffsetX;
		mWindowParams.y = y - mOffsetY;
		mWindowManager.updateViewLayout(mDragView, mWindowParams);
	}

	private void stopDragging() {
		if (mDragView != null) {
			WindowManager wm = (WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE);
			wm.removeView(mDragView);
			mDragView.setImageDrawable(null);
			mDragView = null;
		}

		if (mDragBitmap != null) {
			// Once recycled, the bitmap's pixels are freed and it must not be drawn again.
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
	}

	private int pointToIndex(int x, int y) {
		if (mAdapter == null) {
			return AdapterView.INVALID_POSITION;
		}
		final int line = pointToLine(x, y);
		final int column = pointToColumn(x, y);
		// For example, with five books per shelf, row 2 and column 3 give slot 13.
		return mAdapter.getMaxBookNumInWood() * line + column;
	}

	/**
	 * ポイントで指定されたブックシェルフ定義のラインインデックスを返します。
	 * PointToPositionでは見つけられない外のエリアを指定された場合は
	 * それぞれ最初と最後のインデックスを返します。
	 */
	private int pointToLine(int x, int y) {
		int index = 0;
		if (y < 0) {
			// 上に外れる
			index = getFirstVisiblePosition() - getHeaderViewsCount();
			// If the first child's top is -20 and y is -10, the point is still inside that row, so
			// the index is not reduced.
			View view = getChildAt(0);
			if (y < view.getTop()) {
				index--;
			}
			if (index < 0) {
				index = 0;
			}
		} else {
			// pointToPosition returns -1 when no row is hit. The code then uses the first visible
			// position plus the visible line count, capped at the last adapter position. For
			// example, 4 plus 3 is 7, capped to 5 when the count is 6.
			index = pointToPosition(x, y);
			if (index < 0) {
				index = getFirstVisiblePosition() + getVisibleLineCount();
				int maxindex = getAdapter().getCount() - 1;
				if (maxindex < index) {
					index = maxindex;
				}
			}
			// Subtracting the headers turns a list position into a shelf row, which is kept at 0
			// or more.
			index -= getHeaderViewsCount();
			if (index < 0) {
				index = 0;
			}
		}
		return index;
	}

	/**
	 * ポイントで指定された本棚内の間隔インデックスを返します。
	 * PointToPositionでは見つけられない外のエリアを指定された場合は
	 * それぞれ最初と最後のインデックスを返します。
	 */
	private int pointToColumn(int x, int y) {
		if (x < 0) {
			return 0;
		}
		int index = 0, listTop = getHeaderViewsCount();
		// While header rows are on screen, this skips them and reads the first shelf row among the
		// children.
		if (getFirstVisiblePosition() < listTop) {
			index = listTop;
		}
		BookGridLineView line = (BookGridLineView) getChildAt(index);
		Rect frame = new Rect();
		// Scans the holders until getItemHolder returns null; the first holder whose hit rect
		// spans x gives the column.
		for (index = 0;; index++) {
			View view = line.getItemHolder(index);
			if (view == null) {
				break;
			}
			view.getHitRect(frame);
			if (frame.left <= x && x < frame.right) {
				return index;
			}
		}
		// When no holder spans x, the last column is used.
		return mAdapter.getMaxBookNumInWood() - 1;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		// 編集モード3のときのみドラッグを開始する
		if (mDropListener != null && mAdapter != null
				&& mAdapter.getEditMode() == MagazineShelfActivity.EDITMODE_FREE) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			// Header positions and -1 (no row hit) both fall below the header count, so no drag
			// starts there.
			if (position < getHeaderViewsCount()) {
				return super.onInterceptTouchEvent(ev);
			}
			BookGridLineView line = (BookGridLineView) getChildAt(
					position - getFirstVisiblePosition());
			if (line == null) {
				return super.onInterceptTouchEvent(ev);
			}
			int index = pointToColumn(x, y);
			View itemHolder = line.getItemHolder(index);
			// An invisible holder is an empty slot or one that is already being dragged.
			if (itemHolder == null || itemHolder.getVisibility() == View.INVISIBLE) {
				return super.onInterceptTouchEvent(ev);
			}
			BookGridLineView.BookItemView item = line.getItemView(index);
			if (item == null) {
				return super.onInterceptTouchEvent(ev);
			}
			Rect frame = new Rect();
			item.getGlobalVisibleRect(frame);
			// Uses raw screen coordinates because getGlobalVisibleRect gives a rect in screen
			// coordinates.
			if (!frame.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				return super.onInterceptTouchEvent(ev);
			}
			item.setDrawingCacheEnabled(true);
			Bitmap bm = Bitmap.createBitmap(item.getDrawingCache());

			mOffsetX = x - frame.left;
			// When the row is partly scrolled above the top, the visible rect is clipped, so the
			// top is taken as bottom minus height. For example, 150 minus 200 gives -50.
			mOffsetY = y - ((line.getTop() < 0) ? frame.bottom - item.getHeight() : frame.top);
			mFromIndex = pointToIndex(x, y);

			startDragging(bm, x, y);
			itemHolder.setVisibility(View.INVISIBLE);
			mDragItemHolder = itemHolder;
			// Returning true takes the gesture, so the following events go to onTouchEvent.
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragView == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			// Unlike a cancel, a release does not make the hidden holder visible here.
			stopDragging();

			mOffsetX = mOffsetY = -1;
			if (mDropListener != null) {
				// pointToIndex clamps a point outside the grid to the first or last row and
				// column.
				int index = pointToIndex((int) ev.getX(), (int) ev.getY());
				Log.d("PUBLIS", "drop item: " + mFromIndex + " -> " + index);
				mDropListener.drop(mFromIndex, index);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			dragView((int) ev.getX(), (int) ev.getY());
			break;
		// A cancel shows the holder again and reports no drop.
		case MotionEvent.ACTION_CANCEL:
			stopDragging();

			mOffsetX = mOffsetY = -1;
			if (mDragItemHolder != null) {
				mDragItemHolder.setVisibility(View.VISIBLE);
				mDragItemHolder = null;
			}
			break;
		}
		// ドラッグ中のタッチ入力は抑制
		return true;
	}

	/* Override */
	@Override
	public boolean isVisible(int index) {
		// Adds the headers to the shelf row to get a list position. For example, with one header,
		// row 2 becomes position 3.
		int listIndex = index + getHeaderViewsCount();
		int startPos = getFirstVisiblePosition();
		int endPos = getLastVisiblePosition();
		Log.v("PUBLIS", "BookGridView#isVisible() line=" + listIndex + " firstPos="
				+ startPos + " endPos=" + endPos);
		return (startPos <= listIndex) && (listIndex <= endPos);
	}

	/* Override */
	@Override
	public int getVisibleLineCount() {
		// For example, first position 3 and last position 7 give 4.
		return getLastVisiblePosition() - getFirstVisiblePosition();
	}

	/* Override */
	@Override
	public void pause() {
		super.pause();
		// Only BookGridLineView children are cleaned; other children, such as headers, are
		// skipped.
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if (view instanceof BookGridLineView) {
				((BookGridLineView) view).clean();
			}
		}
	}

	/**
	 * ドロップイベントリスナーインターフェースです。
	 */
	public interface DropListener {

		/**
		 * ドロップ完了イベントです。
		 * 
		 * @param from
		 *            移動元のインデックス
		 * @param to
		 *            移動先のインデックス
		 */
		public abstract void drop(int from, int to);
	}

}
