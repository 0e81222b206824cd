package com.selletor.ebook.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selletor.ebook.reader.R;

/**
 * Hosts one LinearLayout inflated from background_decoreted_frame_layout as its only child.
 */
public class BackGroundDecoratedFrameLayout extends FrameLayout {
	private final Context mContext;
	private final LinearLayout mChildLinearLayout;

	public BackGroundDecoratedFrameLayout(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;

		// LinearLayout生成
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout_* attributes on the XML root are not applied;
		// addView then gives it this frame's default layout params.
		mChildLinearLayout = (LinearLayout) inflater.inflate(
				R.layout.background_decoreted_frame_layout, null);
		addView(mChildLinearLayout);
	}

	public void updateChildImage() {
		
	}

    private ImageView buildImageView() {
        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        imageView.setImageDrawable(mContext.getResources().getDrawable(
                R.drawable.hoshi));
        // CENTER_CROP scales the drawable to cover the whole view and trims whatever overflows, so
        // the image is never distorted.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        return imageView;
    }

}
