package com.selletor.ebook.reader.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SpinnerAdapter;

import com.talbeza.android.util.ViewUtil;
import com.selletor.ebook.reader.R;

/**
 * Preview用のGalleryと選択位置を示すIndicatorとを合わせたLayout.
 */
public class PreviewView extends LinearLayout {

    private SpinnerAdapter mAdapter;
	private DataSetObserver mAdapterDataSetObserver;
	private Gallery mPreview = null;
    private DotIndicator mPreviewIndicator = null;
    private OnTouchListener mOnTouchListener;
	
	public PreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        // Touches on the gallery go to the listener given to setOnTouchListener; without one they
        // are not consumed.
        mPreview = new PreviewGallery(getContext());
        mPreview.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mOnTouchListener == null ? false : mOnTouchListener.onTouch(v, event);
            }
        });
        mPreview.setSpacing(20);
		mPreview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Dot ids equal item positions, so the gallery selection maps straight to a dot.
				mPreviewIndicator.check(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mPreview.setUnselectedAlpha(1.2f);

		mPreviewIndicator = new DotIndicator(getContext());
		mPreviewIndicator.setGravity(Gravity.CENTER);
		mPreviewIndicator.setBackgroundDrawable(null);
		mPreviewIndicator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

		setOrientation(LinearLayout.VERTICAL);
		addView(mPreview);
		addView(mPreviewIndicator);
	}
	
	/**
	 * Unregisters from the adapter before cleanup so later data changes do not touch detached
	 * views. After this, setAdapter must be called again.
	 */
	@Override
	public void onDetachedFromWindow() {
		if (mAdapter != null){
			mAdapter.unregisterDataSetObserver(mAdapterDataSetObserver);
		}
		mAdapterDataSetObserver = null;
		mAdapter = null;
		
		ViewUtil.cleanupView(this);
		
		super.onDetachedFromWindow();
	}

    /**
     * The listener is stored for the gallery's touches instead of being set on this layout.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        mOnTouchListener = l;
    }

	/**
	 * The adapter must not be null. Dots are cleared here and rebuilt only on the adapter's next
	 * notifyDataSetChanged, since the observer's count starts at 0.
	 */
	public void setAdapter(SpinnerAdapter adapter) {
		mPreview.setAdapter(adapter);
		if (mAdapter != null){
			mAdapter.unregisterDataSetObserver(mAdapterDataSetObserver);
		}
		mAdapter = adapter;

		mPreviewIndicator.removeAllViews();
		
		mAdapter.registerDataSetObserver(mAdapterDataSetObserver = new DataSetObserver() {
			int mCurrentCount = 0;
			
			@Override
			public void onChanged (){
				if (mCurrentCount > mAdapter.getCount()){
					// Dots are removed from the front and the rest renumbered, keeping ids 0..n-1
					// so check(position) still matches.
					while (mCurrentCount > mAdapter.getCount()){
						mPreviewIndicator.removeViewAt(0);
						for (int i = 0; i < mPreviewIndicator.getChildCount(); i++) {
                            View v = mPreviewIndicator.getChildAt(i);
                            v.setId(i);
                        }
						mCurrentCount--;
					}
				} else if (mCurrentCount < mAdapter.getCount()) {
					// One dot is added per new item, with ids up to count-1, and the current
					// selection is checked again.
					for (int i = mCurrentCount; i < mAdapter.getCount(); i++) {
						mPreviewIndicator.addItem(i);
					}
					mPreviewIndicator.check(mPreview.getSelectedItemPosition());
				}
				
				mCurrentCount = mAdapter.getCount();
			}
		});
	}
	
	public int getSelectedItemPosition(){
		return mPreview.getSelectedItemPosition();
	}
	
	public void setSelection(int selection){
		mPreview.setSelection(selection);
	}
	
	/**
	 * Display-only dot row: not focusable or clickable, so it only follows the gallery selection.
	 */
	private static class DotIndicator extends RadioGroup{
		public DotIndicator(Context context) {
			super(context);
			
			setFocusable(false);
			setFocusableInTouchMode(false);
			setClickable(false);
			setOrientation(HORIZONTAL);
		}
		
		public void addItem(int id){
			RadioButton rb = new RadioButton(getContext());
			rb.setFocusable(false);
			rb.setFocusableInTouchMode(false);
			rb.setClickable(false);
			rb.setGravity(Gravity.CENTER);
			rb.setButtonDrawable(R.drawable.dot_indicator_btn_list);
			rb.setBackgroundDrawable(null);
			rb.setPadding(0, 0, 0, 0);

            // ドットの幅に余白を加えた幅でレイアウトする
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.dot_indicator_btn_list);
            // For example, a 10 px dot drawable gives a 22 px wide button.
            int buttonWidth = drawable.getMinimumWidth() + 12;
            rb.setLayoutParams(new RadioGroup.LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT));
			rb.setId(id);
			addView(rb);
		}
	}

	private static class PreviewGallery extends Gallery {
		public PreviewGallery(Context context) {
			super(context);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.d("PUBLIS", "onFling e1=" + e1 + "e2=" + e2 +"velocityX=" + velocityX + "velocityY=" + velocityY);
			// 速度は一定にし、向きだけを引き継ぐ
			float x = 900.0f;
			if (velocityX < 0) x = -x;
			Log.d("PUBLIS", "onFling x=" + x);
			return super.onFling(e1, e2, x, velocityY);
		}
	}
}
