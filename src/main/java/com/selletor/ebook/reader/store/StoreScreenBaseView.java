/*
 * Base FrameLayout for store screens. Each keeps a stack of child screens in mChildViewInfoList
 * with the newest at index 0, pushes them with a slide animation and pops them on the back key. A
 * push is allowed only when this view is the topmost screen of the whole tree. That is found by
 * following mParentView links up to the root screen, then index 0 of each stack down to the leaf.
 * onBackKey first lets the top child pop its own children, otherwise removes the top entry if it
 * is deletable and re-shows what lies beneath. The class also holds the manager references from
 * setManager and a detached flag kept by attach and detach, and forwards lifecycle calls to the
 * top child, or to every child on destroy.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.talbeza.android.util.ImageViewUtil;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.sync.SyncManager;

import java.util.ArrayList;

/**
 * 各画面ビューの基底クラス
 *
 */
public abstract class StoreScreenBaseView extends FrameLayout {
    /**
     * Milliseconds, passed to setDuration for both slide animations.
     */
    public static final int ANIMATION_DURATION = 300;

	protected MGDownloadManager mDlmgr;
	protected MGFileManager mFileManager;
	protected MGDatabaseManager mDbmgr;
	protected MGPurchaseContentsManager mCmgr;
	protected MGDownloadServiceManager mDlsmgr;
	protected MGTaskManager mTskmgr;

	protected final Context mContext;
	protected NetworkConnection mNetworkConnection;
	protected SyncManager mSmgr;

	// デタッチ状態フラグ（デタッチ時にImageViewUtil#removeAllImageViewImageも実行）
	protected volatile boolean mIsDetached = false;

	// ### 画面制御関連
	private ViewGroup mExternalParentView;	// 外部の親ビュー
	/**
	 * Set by the pushing screen in addChildViewInfo to the container this view was added into, and
	 * null for a root screen. getBaseParentView walks up the tree through this field.
	 */
	private ViewGroup mParentView;
	/**
	 * Stack of pushed children, newest first; every lookup uses get(0) as the top.
	 */
	protected final ArrayList<ChildViewInfo> mChildViewInfoList = new ArrayList<ChildViewInfo>();

	protected static class ChildViewInfo {
		private final boolean mDeletable;
		private final StoreScreenBaseView mChildView;
		private final ViewGroup mParentView;

		/**
		 * is_default is stored as mDeletable, so a default push is animated, replaces a same-class
		 * top screen and can be popped by onBackKey. A non-default entry is never removed by
		 * onBackKey.
		 */
		public ChildViewInfo(boolean is_default,
				StoreScreenBaseView child,
				ViewGroup parent) {
			super();
			mDeletable = is_default;
			mChildView = child;
			mParentView = parent;
		}


		protected boolean isDeletable() {
			return this.mDeletable;
		}

		protected StoreScreenBaseView getChildView() {
			return this.mChildView;
		}

		protected ViewGroup getParentView() {
			return this.mParentView;
		}
	}

	/**
	 * 進捗用インナークラス.
	 */
	interface StoreScreenProgressWidgetInterface {
		void requestSetProgressWidgetVisibility(int visibility);
	}

	public StoreScreenBaseView(Context context) {
		super(context);
		mContext = context;
	}

	public StoreScreenBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void setManager(MGDownloadManager dlmgr,
			MGFileManager flmgr, MGDatabaseManager dbmgr,
			MGPurchaseContentsManager cmgr,
			MGDownloadServiceManager dlsmgr,
			MGTaskManager tskmgr,
			NetworkConnection nw,
			SyncManager smgr) {
		this.mDlmgr = dlmgr;
		this.mFileManager = flmgr;
		this.mDbmgr = dbmgr;
		this.mCmgr = cmgr;
		this.mDlsmgr = dlsmgr;
		this.mTskmgr = tskmgr;
		this.mNetworkConnection = nw;
		this.mSmgr = smgr;
	}

	/**
	 * ### 画面制御系の処理 ###
	 * 一階層上の子画面登録時(アニメーション付き)
	 */
	protected boolean addChildViewInfo(StoreScreenBaseView child_view) {
		// Default push: animated and deletable, with the container resolved automatically.
		return addChildViewInfo(child_view, true, null);
	}

	/**
	 * ### 画面制御系の処理 ###
	 * 一階層上の子画面登録時(アニメーション付き)
	 */
	protected boolean addChildViewInfo(final StoreScreenBaseView child_view,
			final boolean is_default) {
		return addChildViewInfo(child_view, is_default, null);
	}

	/**
	 * ### 画面制御系の処理 ###
	 * 一階層上の子画面登録時(アニメーション付き)
	 */
	protected boolean addChildViewInfo(final StoreScreenBaseView child_view,
			final boolean is_default,
			ViewGroup parent_view) {
		boolean result;
		// 一番上のViewにしか貼り付け出来ない
		if (!isTopChildView()) {
			Log.e("PUBLIS", "#### addChildViewInfo error end");
			child_view.onStop();
			result = false;
		} else {
			// The container is resolved in order: explicit argument, then the external parent,
			// then this view.
			if (parent_view == null){
				parent_view = getExternalParentView();
				if (parent_view == null) {
					parent_view = this;
				}
			}

			// The container's last child is the topmost in drawing order. For an empty container
			// the index is -1 and getChildAt returns null, which skips the animation below.
			final int current_top_position = parent_view.getChildCount() - 1;
			final View current_top = parent_view.getChildAt(current_top_position);
			final View current_top_child;
			// This is this screen's own previous top child, which can differ from current_top when
			// the container is not this view.
			if (!mChildViewInfoList.isEmpty()) {
				// 一番上の子Viewの生成順管理がリストに突っ込んでいる管理と整合が取れている前提
				final ChildViewInfo child_info_of_top = mChildViewInfoList.get(0);
				current_top_child = child_info_of_top.getChildView();
			} else {
				current_top_child = null;
			}

			// 上の画面が消える
			final int x_pos = getWidth();
			final Animation slide_in = new TranslateAnimation(x_pos, 0, 0, 0);
			final Animation slide_out = new TranslateAnimation(0, x_pos * -1, 0, 0);

			final View view = current_top_child;
			slide_out.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// The old top and the previous child are hidden only if the new child is still
					// attached when the slide ends, so a child removed within the 300 ms leaves
					// the screens beneath visible.
					if (is_default
							&& current_top != null
							&& child_view != null
							&& (child_view.getParent() != null)) {
						current_top.setVisibility(GONE);
						child_view.setVisibility(VISIBLE);
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});

			slide_in.setDuration(ANIMATION_DURATION);
			slide_out.setDuration(ANIMATION_DURATION);
			// Non-default pushes, or pushes into an empty container, appear at once and leave the
			// screen beneath visible.
			if (is_default
					&& current_top != null) {
				child_view.startAnimation(slide_in);
				current_top.startAnimation(slide_out);
    		}

			if (is_default) {
				// Runs before addView, while the top of the whole hierarchy is still the old
				// screen. If that screen has the same class as the new child and is not this view,
				// its parent's back key handling is invoked to pop it.
				removeSameTopView(child_view);
			}

			// mParentView must be set here for getBaseParentView and removeSameTopView to find
			// this screen's stack.
			parent_view.addView(child_view);
			child_view.bringToFront();
			child_view.mParentView = parent_view;

			// ### 画面制御 ###
			final ChildViewInfo child_info = new ChildViewInfo(is_default, child_view, parent_view);
			// Inserting at 0 keeps the newest entry first.
			mChildViewInfoList.add(0, child_info);	// リストの一番先頭に追加
			result = true;
		}
		return result;
	}

	/**
	 * ### 画面制御系の処理 ###
	 * 最上位Viewかチェック
	 */
	private boolean isTopChildView() {
		// A screen nested under another must be the leaf returned by the root's getTopChildView. A
		// root screen only has to be visible. getTopChildView never returns null, so the equals
		// call is safe from NullPointerException.
		boolean result = false;

		final StoreScreenBaseView parent_view = getBaseParentView();
		if (parent_view != null
				&& parent_view instanceof StoreScreenBaseView) {
			final StoreScreenBaseView top_child = parent_view.getTopChildView();
			if (!top_child.equals(this)) {
				Log.e("PUBLIS", "##### this view is not top child!!");
				return result;
			}
		} else if (getVisibility() != View.VISIBLE){
			Log.e("PUBLIS", "#### this view is not visible!!");
			return result;
		}
		return true;
	}

	/**
	 * ### 画面制御系の処理 ###
	 * 同じClassの最上位Viewは削除
	 */
	private void removeSameTopView(final StoreScreenBaseView child_view) {
		// Example: root R shows child X of class C, and R pushes another C. X is the leaf, is not
		// R and has the same class, so R.onBackKey pops X before the new C is added.
		final StoreScreenBaseView top_child = getTopViewFromBaseParentView();
		if (top_child != null
				&& top_child instanceof StoreScreenBaseView) {
			Log.d("PUBLIS", "@@@ top_child is extends" +
					" with StoreScreenBaseView class=" + top_child.getClass());
			if (top_child != this &&
					top_child.getClass().equals(child_view.getClass()) &&
					top_child.mParentView instanceof StoreScreenBaseView) {
				Log.d("PUBLIS", "@@@ remove top child");
				((StoreScreenBaseView)top_child.mParentView).onBackKey();
			}
		}
	}

	/**
	 * 指定された親の最上位Viewの表示状態をview_statusに変更する
	 *
	 * @param parent_view
	 * @param view_status
	 */
	protected void changeChildViewVisibility(final ViewGroup parent_view,
			final int view_status) {
		// For an empty container this is getChildAt(-1), which returns null, so nothing changes.
		final int top_position = parent_view.getChildCount() - 1;
		final View child_view = parent_view.getChildAt(top_position);
		if (child_view != null) {
			child_view.setVisibility(view_status);
		}
	}

	/**
	 * ### 画面制御系の処理 ###
	 *
	 * 各画面のONBACKキー制御
	 */
	public boolean checkBackKeyNeeded() {
		return hasChild();
	}

	/**
	 * ### 画面制御系の処理 ###
	 *
	 * 各画面のONBACKキー制御
	 */
	public boolean onBackKey() {
		boolean rtn = false;
		// Example: stack R, then A, then B, all deletable. On the first press A still reports a
		// child, so A.onBackKey removes B and R returns true whatever A returned. On the second
		// press A has nothing left, so R removes A.
		if (!mIsDetached && checkBackKeyNeeded()) {
			if (hasChild()) {
				if (!mChildViewInfoList.isEmpty()) {
					final ChildViewInfo info = mChildViewInfoList.get(0);
					final StoreScreenBaseView child_view = info.getChildView();
					if (child_view.checkBackKeyNeeded()) {
						// 自分の子画面も反応しないといけない場合
						child_view.onBackKey();
						return true;
					}
				}

				if (!mChildViewInfoList.isEmpty()) {
					final ChildViewInfo info = mChildViewInfoList.get(0);
					if (info.isDeletable() ) {
						// 子画面消す場合
						// ### 画面制御 ###
						final ViewGroup child_parent_view = info.getParentView();
						child_parent_view.removeView(info.getChildView());
						mChildViewInfoList.remove(info);
						rtn =true;

						// With the stack empty, the container, its top view and this view are
						// shown. Otherwise the next entry is re-shown, because the push animation
						// set it GONE.
						if (mChildViewInfoList.isEmpty()) {
							child_parent_view.setVisibility(View.VISIBLE);
							changeChildViewVisibility(child_parent_view, View.VISIBLE);
							setVisibility(View.VISIBLE);
						} else {
							final ChildViewInfo cinfo = mChildViewInfoList.get(0);
							cinfo.getChildView().setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
		return rtn;
	}

	/**
	 * ### 画面制御系の処理 ###
	 *
	 * 子画面の存在チェック
	 */
	protected boolean hasChild() {
		// True when the top entry is deletable, or is non-deletable but still has something of its
		// own to pop. A non-deletable top with nothing beneath leaves the back key unclaimed. The
		// check recurses down the tree through checkBackKeyNeeded.
		return (!mIsDetached)
				&& (!mChildViewInfoList.isEmpty())
				&& (checkTopChildDeletable() || checkUndeletableTopChildHasChild());
	}

	/**
	 * ### 画面制御系の処理 ###
	 *
	 * 一番上のDeletableが正のものを探す
	 */
	private boolean checkTopChildDeletable() {
		boolean result = false;

		if (!mChildViewInfoList.isEmpty()) {
			final ChildViewInfo child_info = mChildViewInfoList.get(0);
			if (child_info.isDeletable()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * ### 画面制御系の処理 ###
	 *
	 * 一番上のDeletableが負のもので子供を持っているかチェック
	 */
	private boolean checkUndeletableTopChildHasChild() {
		boolean result = false;

		if (!mChildViewInfoList.isEmpty()) {
			final ChildViewInfo child_info = mChildViewInfoList.get(0);
			final StoreScreenBaseView child_view = child_info.getChildView();
			if (!child_info.isDeletable() && child_view.checkBackKeyNeeded()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * ### 画面制御系の処理 ###
	 *
	 * StoreScreenBaseViewをアタッチする外部のViewを設定する
	 *
	 * @param parent_view
	 */
	protected void setExternalParentView(final ViewGroup parent_view) {
		// Used by addChildViewInfo as the container when the caller passes none.
		mExternalParentView = parent_view;
	}

	/**
	 * ### 画面制御系の処理 ###
	 */
	private ViewGroup getExternalParentView() {
		return mExternalParentView;
	}

	/**
	 * onResume相当の処理
	 */
	public abstract void onResume();
	/**
	 * onReStart相当の処理
	 */
	public abstract void onReStart();
	/**
	 * onStop相当の処理
	 */
	public abstract void onStop();
	/**
	 * onDestroy相当の処理
	 */
	public void onDestroy() {
		// Calls onDestroy on every entry but leaves the list and the child views in place.
		onDestroyChildView(); // 生成の順序は考えずに子Viewを全て消す
	}

	@Override
	public void onAttachedToWindow() {
		mIsDetached = false;
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		// The flag is set first, so back key handling and observer updates stop before the images
		// are released.
		mIsDetached = true;
		ImageViewUtil.removeAllImageViewImage(this);
		super.onDetachedFromWindow();
	}

	/**
	 * View階層での一番上のViewを取得
	 */
	public StoreScreenBaseView getTopViewFromBaseParentView() {
		// A root screen returns its own leaf, and any other screen returns its root's leaf.
		StoreScreenBaseView parent = getBaseParentView();
		if (parent == null) {
			return getTopChildView();
		}
		return parent.getTopChildView();
	}

	/**
	 * View階層の一番基底にある親Viewを取得
	 */
	public StoreScreenBaseView getBaseParentView() {
		// Recurses up the mParentView links and returns the highest screen in the chain, or null
		// for a root. Example: C sits in B, B in A, and A in a plain container. A returns null, so
		// B returns A and C also returns A. A child added into a plain external container
		// therefore counts as a root.
		ViewGroup result = mParentView;
		if (result != null
				&& result instanceof StoreScreenBaseView) {
			StoreScreenBaseView super_s_view = ((StoreScreenBaseView) result).getBaseParentView();
			if (super_s_view == null) {
				result = (StoreScreenBaseView) result;
			} else {
				result = super_s_view;
			}
		} else {
			result = null;
		}
		return (StoreScreenBaseView) result;
	}

	/**
	 * View階層の一番上にあるViewを取得
	 */
	public StoreScreenBaseView getTopChildView() {
		// Follows index 0 of each stack down to a screen with no children, returning this when the
		// stack is empty, so the result is never null.
		StoreScreenBaseView result = this;
		if (!mChildViewInfoList.isEmpty()) {
			final ChildViewInfo child_info = mChildViewInfoList.get(0);
			final StoreScreenBaseView child_view = child_info.getChildView();
			result = child_view.getTopChildView();
		}
		return result;
	}

	/**
	 * Only the top child is resumed. Deeper screens receive the call only if that child forwards
	 * it in its own onResume.
	 */
	protected void onResumeChildView() {
		if (!mChildViewInfoList.isEmpty()) {
			final ChildViewInfo child_info = mChildViewInfoList.get(0);
			final StoreScreenBaseView child_view = child_info.getChildView();
			child_view.onResume();
		}
	}

	protected void onReStartChildView() {
		if (!mChildViewInfoList.isEmpty()) {
			final ChildViewInfo child_info = mChildViewInfoList.get(0);
			final StoreScreenBaseView child_view = child_info.getChildView();
			child_view.onReStart();
		}
	}

	protected void onStopChildView() {
		if (!mChildViewInfoList.isEmpty()) {
			final ChildViewInfo child_info = mChildViewInfoList.get(0);
			final StoreScreenBaseView child_view = child_info.getChildView();
			child_view.onStop();
		}
	}

	protected void onDestroyChildView() {
		if (!mChildViewInfoList.isEmpty()) {
			for (ChildViewInfo child_info : mChildViewInfoList) {
				final StoreScreenBaseView child_view = child_info.getChildView();
				child_view.onDestroy();
			}
		}
	}
}
