/*
 * MGSlideControlView shows and hides a slideshow control overlay made of a base view, a close
 * button and a progress bar. It can fade the close button in or out over 500 ms. A non-null
 * listener field means that fade is still running: each of setVisible and setInvisible returns
 * early during its own fade and finishes the opposite fade at once. Clicking the close button asks
 * the GL view's handler to end the slideshow. Key handling hides the overlay on Menu and reports
 * Back as not to be passed up.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;

import com.selletor.ebook.reader.R;

/**
 * 
 * <PRE>
 * スライドショー制御用View（閉じるボタン・プログレスバー）の表示とアニメーション操作を制御するSlideControlViewクラス
 * </PRE> 
 *
 */
public class MGSlideControlView implements View.OnClickListener {

	/**
	 * Finishes a fade-out by hiding the base view, the close button and the progress bar.
	 */
	private final class HideAnimationListener implements Animation.AnimationListener {
		/**
		 * 画面を隠す（フェードアウト）アニメーションの開始時に実行します
		 * 特に処理はありません。
		 */
		public void onAnimationStart(Animation animation) {
			// do nothing
		}
		
		/**
		 * 画面を隠す（フェードアウト）アニメーションの終了時に実行します
		 * ベースView・閉じるボタン・プログレスバーをGoneにします。 
		 */
		public void onAnimationEnd(Animation animation) {
			MGSlideControlView.this.base.setVisibility(View.GONE);
			MGSlideControlView.this.closeBtn.setVisibility(View.GONE);
			MGSlideControlView.this.mProgress.setVisibility(View.GONE);
			// Clearing the field marks that no fade-out is pending, so setInvisible accepts calls
			// again. setVisible also calls this method with null to finish a fade-out early.
			mHideAnimeListener = null;
		}
		
		/**
		 * リピート再生時のハンドラ。
		 * 処理はありません。
		 */
		public void onAnimationRepeat(Animation animation) {
		}
	}

	private final class ShowAnimationListener implements Animation.AnimationListener {
		/**
		 * 画面を表示させる（フェードイン）アニメーションの開始時に実行します
		 * 特に処理はありません。
		 */
		public void onAnimationStart(Animation animation) {
			// do nothing
		}
			/**
			 * 画面を表示させる（フェードイン）アニメーションの終了時に実行します
			 * 表示（フェードイン）状態フラグをtrueにします。
			 */
		    public void onAnimationEnd(Animation animation) {
		    	// isShow becomes true only when the fade-in completes, not when it starts.
		    	MGSlideControlView.this.isShow = true;
		    	// Clearing the field lets setVisible run again. setInvisible calls this method
		    	// with null to finish a fade-in early.
		    	mShowAnimeListener = null;
		    }
		    
		    /**
		     * リピート再生時のハンドラ。
		     * 処理はありません。
		     */
			public void onAnimationRepeat(Animation animation) {
		    }
	}

	/** 
	 * フェード表示の間隔
	 */
	private static final int ANIMATION_DURATION = 500;

	protected MGViewerActivity act;
	
	/** SlideControlViewの親View  */
	private final View base;
	/** SlideControlViewの進行状況を表すプログレスバー部 */
	private final ProgressBar mProgress;
	/** SlideControlViewViewの閉じるボタン */
	private final Button closeBtn;
	
	/** 表示状態であることを示すフラグ */
	private boolean isShow     = false;
	
	/** 画面の表示時に動作する配置のAnimationListnerコールバック */
	private Animation.AnimationListener mShowAnimeListener = null;
	/** 画面の非表示時に動作する配置のAnimationListnerコールバック */
	private Animation.AnimationListener mHideAnimeListener = null;	
	
	/** SlideControlViewViewのコンストラクタ
	 * @param c SlideControlViewViewを表示するコンテキスト 
	 * @param v SlideControlのViewを構成するエレメントを保持してるベースViewObject
	 */
	public MGSlideControlView(Context c, View v) {
		this.act = (MGViewerActivity)c;
		this.base = v;
		
		// The progress bar and the close button are looked up inside the base view, so both ids
		// must exist in that layout.
		mProgress = (ProgressBar)base.findViewById(R.id.slide_ctrl_progress);

		closeBtn = (Button)base.findViewById(R.id.slide_ctrl_close);

		closeBtn.setOnClickListener(this);

		// Starts hidden without animation. This only takes effect if the base view is currently
		// VISIBLE.
		setInvisible(false);
	}
	/** SlideControlViewView のベースとなるViewを取得 */
	public View getView() {
		return base;
	}

	/** SlideControlView の表示状態を確認する
	 *@return 表示している場合にtrue
	 */
	public boolean isShown() {
		// During a fade-out isShow is already false, but the base view is still shown, so this
		// still returns true.
		return base.isShown() || isShow;
	}
	
	/** 再生時の進行状況を表すプログレスバーを表示状態へ変更 */
	public void setVisibleProgress() {
		// Shows the progress bar only while the overlay's base view is VISIBLE.
		if(View.VISIBLE == base.getVisibility() && ProgressBar.VISIBLE != mProgress.getVisibility()) {
			mProgress.setVisibility(View.VISIBLE);
		}		
	}

	/** Pause時の進行状況を表すプログレスバーの非表示 */
	public void setInvisibleProgress() {
		if(View.VISIBLE == mProgress.getVisibility()) {
			mProgress.setVisibility(View.GONE);
		}
	}

	/** SlideControlViewView の表示状態変更 
	 * @param use_animetion 表示切り替えをアニメーションで行うときにtrue
	 */
	public void setVisible(boolean use_animetion) {
		// Ignored while a fade-in is still running.
		if(null != mShowAnimeListener) {
			return;
		}
		if(isShow) {
			// 既に表示済み
		} else {
			if(null != mHideAnimeListener) {
				// Finishes a pending fade-out at once, which hides the views and clears its
				// listener before they are made visible again below.
				mHideAnimeListener.onAnimationEnd(null);
			}
			// Dropped, not cleared: clearAnimation would post the fade-out's end, which would hide
			// the views again after they are shown.
			closeBtn.setAnimation(null);
			base.setVisibility(View.VISIBLE);
			// The progress bar is not shown here; setVisibleProgress does that.
			closeBtn.setVisibility(View.VISIBLE);
			
			if(use_animetion) {
				AlphaAnimation showAnimation = new AlphaAnimation(0.0f, 1.0f);
				showAnimation.setDuration(ANIMATION_DURATION);
				// fillAfter keeps the final alpha after the animation ends.
				showAnimation.setFillAfter(true);
				mShowAnimeListener = 
					new ShowAnimationListener();
				showAnimation.setAnimationListener(mShowAnimeListener);
				closeBtn.startAnimation(showAnimation);
			} else {
				// Without animation the state becomes shown immediately.
				isShow = true;
			}
		}
	}
	
	/** SlideControlViewViewの非表示状態変更 
	 * @param use_animetion 非表示切り替えをアニメーションで行うときにtrue
	 */
	public void setInvisible(boolean use_animetion) {
		// Ignored while a fade-out is pending. The views are hidden only when that fade ends.
		if(null != mHideAnimeListener) {
			return;
		}
		// Does nothing when the base view is not VISIBLE.
		if (View.VISIBLE == base.getVisibility()) {
			if (use_animetion) {
				AlphaAnimation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
				hideAnimation.setDuration(ANIMATION_DURATION);
				hideAnimation.setFillAfter(true);
				mHideAnimeListener = new HideAnimationListener();
				hideAnimation.setAnimationListener(mHideAnimeListener);
				closeBtn.startAnimation(hideAnimation);
				if(null != mShowAnimeListener) {
					// Finishing a running fade-in sets isShow to true, and the assignment below
					// resets it to false, so this order leaves the state hidden.
					mShowAnimeListener.onAnimationEnd(null);
				}				
			}
			else {
				base.setVisibility(View.GONE);
				closeBtn.setVisibility(View.GONE);				
			}
			isShow = false;
		}
	}

	/** SlideControlViewView のキーダウンイベント取得
	 * @param keyCode 入力キーコード値
	 * @param event キーイベント
	 *@return イベント処理を上位で行う場合にtrue
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return throughKeyEvent(keyCode);
	}
	/** SlideControlViewView のキーアップイベント取得
	 * Menuキーの場合は非表示にします。
	 * @param keyCode 入力キーコード値
	 * @param event キーイベント
	 *@return イベント処理を上位で行う場合にtrue
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A Menu key release hides the overlay with animation and always returns true.
		boolean isNotUpperEvent = true;
		if(KeyEvent.KEYCODE_MENU == keyCode) {
			setInvisible(true);
		} else {
			isNotUpperEvent = throughKeyEvent(keyCode);
		}
		return isNotUpperEvent;
		
	}

	/**
	 * Key Eventハンドリング時にデフォルトでキーイベントを上位に通すかどうか
	 * 通さないイベントは
	 * 　・KEYCODE_BACK(Backキーの入力)
	 * @param keyCode 入力キーコード
	 * @return イベント処理を上位で行う場合にtrue
	 */
	private boolean throughKeyEvent(final int keyCode) {
		boolean isNotUpperEvent = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back returns false, meaning it is not passed to the upper level. Every other key
			// returns true.
			isNotUpperEvent = false;
			break;
		default:
		}
		return isNotUpperEvent;
	}

	/**
	 * SlideControlViewView の各ボタンをクリックした場合の動作の
	 * コントローラーメソッド
	 * @param v クリックされたView部
	 */
	public void onClick(View v) {
		if(closeBtn == v) {
			// Only asks the GL view's handler to end the slideshow; the overlay itself is not
			// hidden here.
			act.mGLView.mHandler.requestEndSlideShow();
		}
	}

}
