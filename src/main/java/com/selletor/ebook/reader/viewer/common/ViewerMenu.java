/*
 * Inflates the reader layout and wraps its header and footer menu, which sit in two ViewAnimators
 * that are advanced together to switch between the menu and the plain page. Whether the menu is
 * shown is read only from the top animator's current child. Showing can post a delayed hide on an
 * internal Handler, and seek bar drags and progress changes cancel that pending hide. Seek bar
 * events go first to an optional outside listener and then to the menu's own auto-hide handling.
 * Drawing the seek bar thumb is left to ViewMenuUtils, which hands back a view that is kept for
 * the next update.
 */
package com.selletor.ebook.reader.viewer.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.talbeza.android.ibunko.BookInfo;
import com.selletor.ebook.reader.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ビュアで使用するheader及びfooterに表示するUIのラッパークラス。
 * 
 */
public class ViewerMenu {

	/**
	 * Delay in milliseconds before the menu hides itself (5000 ms = 5 s), used by
	 * showWithAnimation when useDelay is true.
	 */
	private static final int AUTO_HIDE_DELAY = 5000;

	public interface OnViewerMenuListener {
		public void onMenuSelected(int menuId);
	}

	/**
	 * Built with the no-arg Handler constructor, so it binds to the Looper of the thread that
	 * constructs ViewerMenu, and hides posted through it run on that thread. Delayed hides are
	 * posted as mHideRunnable, not as messages.
	 */
	private class ViewerMenuHandler extends Handler {

		public static final int SEEK_BAR_HIDE_WITH_ANIMATION = 1;
		public static final int SEEK_BAR_HIDE = 2;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEEK_BAR_HIDE_WITH_ANIMATION: {
				hideWithAnimation();
			}
				break;

			default:
				break;
			}
		}

		void removeHideEvents() {
			removeCallbacks(mHideRunnable);
		}

		/**
		 * Removing before posting keeps at most one hide pending, so a second show within 5 s
		 * starts the countdown again from zero.
		 */
		void requestHideEventDelayed(int what, long delayed) {
			removeHideEvents();
			postDelayed(mHideRunnable, delayed);
		}
	}

	private final ViewerMenuHandler mHandler = new ViewerMenuHandler();

	private final Context mContext;
	private final View mBase;

	private final ViewAnimator mTopAnimator;
	private final ViewAnimator mBottomAnimator;

	private final ProgressBar mDlProgressBar;
	private final Button mBtnPrice;
	private final ProgressBar mSpinProgress;

	private final SeekBar mSeekBar;
	private final TextView mTitle;

	/**
	 * Thumb view returned by the last ViewMenuUtils update and passed back on the next call; null
	 * until the first update.
	 */
	private View mCacheThumb = null;
	private OnViewerMenuListener mViewerMenuListener;
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;

	private final Runnable mHideRunnable = new Runnable() {

		@Override
		public void run() {
			hideWithAnimation();
		}
	};

	/**
	 * Installed on the seek bar in the constructor, so outside listeners are wrapped rather than
	 * replacing it, and auto-hide keeps working whatever listener is set.
	 */
	private final SeekBar.OnSeekBarChangeListener mMyOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
			}

			// Letting go of the thumb hides a visible menu at once instead of waiting for a timer.
			if (isShow()) {
				hideWithAnimation();
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
			}

			// Cancels any pending auto-hide so the menu stays up while the user drags.
			cancelHideRequest();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
			}
			// Runs for any change of value, including one made by setProgress in updateSeekBar, so
			// a page update also cancels a pending auto-hide.
			cancelHideRequest();
		}
	};

	public ViewerMenu(Context context, boolean isLookInside) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mContext = context;

		// Inflated without a parent; the caller attaches it through getView.
		mBase = inflater.inflate(R.layout.reader_activity, null);

		// アニメータ
		mTopAnimator = (ViewAnimator) mBase.findViewById(R.id.reader_top_animator);
		mBottomAnimator = (ViewAnimator) mBase.findViewById(R.id.reader_bottom_animator);

		// 進捗バー
		mDlProgressBar = (ProgressBar) mBase.findViewById(R.id.reader_progress_bar);

		// ボタン
		mBtnPrice = (Button) mBase.findViewById(R.id.reader_price);
		mSpinProgress = (ProgressBar) mBase.findViewById(R.id.reader_prepare_progress);
		mSeekBar = (SeekBar) mBase.findViewById(R.id.reader_seekbar);
		mSeekBar.setOnSeekBarChangeListener(mMyOnSeekBarChangeListener);

		// タイトル
		mTitle = (TextView) mBase.findViewById(R.id.reader_title);
	}

	/**
	 * ベースとなるViewを取得する。
	 * 
	 * @return ベースとなるView
	 */
	public View getView() {
		return mBase;
	}

	/**
	 * シークバーの位置と最大値を更新する。
	 * 
	 * @param currentPage
	 *            現在位置
	 * @param totalPage
	 *            最大値
	 */
	public void updateSeekBar(int currentPage, int totalPage) {
		// Max is set before progress so the new position is not clamped to the old max: with an
		// old max of 10, setting progress 50 first would store 10.
		mSeekBar.setMax(totalPage);
		mSeekBar.setProgress(currentPage);
	}

	/**
	 * シークバーのつまみの状態を更新する。
	 * 
	 * @param currentPage
	 *            現在位置
	 * @param totalPage
	 *            最大値
	 */
	public void updateSeekBarThumb(int currentPage, int totalPage) {
		mCacheThumb = ViewMenuUtils.updateSeekBarThumb(mContext, currentPage, totalPage, mSeekBar, mCacheThumb);
	}

	/**
	 * シークバーのつまみの状態を更新する。
	 * 
	 * @param currentPage
	 *            現在位置
	 * @param totalPage
	 *            最大値
	 * @param forms
	 *            ページ番号の表示形式
	 */
	public void updateSeekBarThumb(int currentPage, int totalPage, ViewMenuUtils.PageNumberForm forms) {
		mCacheThumb = ViewMenuUtils.updateSeekBarThumb(mContext, currentPage, totalPage, mSeekBar, mCacheThumb, forms);
	}

	/**
	 * シークバーの進行方向を更新する。
	 * 
	 * @param pageDirection
	 *            ページ進行方向
	 */
	public void updateSeekBarDirection(BookInfo.PageDirection pageDirection) {
		ViewMenuUtils.updateSeekBarProgressDrawableByPageDirection(mContext, mSeekBar, pageDirection);
	}

	/**
	 * シークバーの状態変化イベントリスナーをセットする。
	 * 
	 * @param l
	 *            シークバーの状態変化イベントリスナー
	 */
	public void setOnSeekBarkChangeListener(SeekBar.OnSeekBarChangeListener l) {
		mOnSeekBarChangeListener = l;
	}

	/**
	 * 題名を設定する。
	 * 
	 * @param title
	 *            題名
	 */
	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/**
	 * メニューが表示されているかを取得する。
	 * 
	 * @return 表示中ならtrue
	 */
	public boolean isShow() {
		// Any child other than reader_mainmenu, or no child, counts as hidden.
		View view = mTopAnimator.getCurrentView();
		return view != null && view.getId() == R.id.reader_mainmenu;
	}

	/**
	 * メニューの表示（アニメーションあり）を切り替える。
	 * 
	 * @param isOnlyMargin
	 *            表示時に自動で非表示にするか否か
	 */
	public void switchShowWithAnimation(boolean isOnlyMargin) {
		// The flag is passed on as useDelay, so true makes a menu shown here hide after 5 s.
		if (isShow()) {
			hideWithAnimation();
		} else {
			showWithAnimation(isOnlyMargin);
		}
	}

	/**
	 * メニューを表示（アニメーションあり）する。
	 * 
	 * @param useDelay
	 *            5秒後に自動で非表示にするか否かを決めるフラグ
	 * 
	 */
	public void showWithAnimation(boolean useDelay) {
		if (!isShow()) {
			// Both animators are advanced together so header and footer stay in step, since isShow
			// checks only the top one.
			mTopAnimator.showNext();
			mBottomAnimator.showNext();

			// The header clock is refreshed in 24-hour HH:mm form, e.g. 09:05.
			TextView date = (TextView) mBase.findViewById(R.id.datetime);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			String currentDateandTime = sdf.format(new Date());
			date.setText(currentDateandTime);
		}
		// Runs even when the menu was already shown: with useDelay false the menu stays up with no
		// timer, and with true the 5 s countdown starts over.
		mHandler.removeHideEvents();
		if (useDelay) {
			mHandler.requestHideEventDelayed(ViewerMenuHandler.SEEK_BAR_HIDE_WITH_ANIMATION, AUTO_HIDE_DELAY);
		}

	}

	/**
	 * メニューを非表示（アニメーションあり）にする。
	 * 
	 */
	public void hideWithAnimation() {
		// This guard stops a hide on an already hidden menu from flipping the animators back to
		// the menu.
		if (isShow()) {
			mTopAnimator.showNext();
			mBottomAnimator.showNext();
			TextView date = (TextView) mBase.findViewById(R.id.datetime);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			String currentDateandTime = sdf.format(new Date());
			date.setText(currentDateandTime);
		}
	}

	private void cancelHideRequest() {
		mHandler.removeHideEvents();
	}

	public void setOnViewerMenuListener(OnViewerMenuListener viewerListener) {
		mViewerMenuListener = viewerListener;
	}
}
