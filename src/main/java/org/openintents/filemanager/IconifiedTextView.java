/*
 * List row view that inflates the folder_activity_item layout into itself and keeps references to
 * its icon, name text, info text, background layout and right arrow. The setters then update those
 * views.
 */
package org.openintents.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selletor.ebook.reader.R;

public class IconifiedTextView extends LinearLayout {
	private ImageView  mIcon;
	private TextView   mText;
	private TextView   mInfo;
	private LinearLayout mBackgroundLayout;
	private ImageView mRightArrow;

	public IconifiedTextView(Context context, IconifiedText aIconifiedText) {
		super(context);

        // Inflate the given R.layout...
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this LinearLayout; the
        // findViewById calls below depend on that.
        inflater.inflate(R.layout.folder_activity_item, this, true);
        mBackgroundLayout = (LinearLayout) findViewById(R.id.filelist_item_background);
        mIcon = (ImageView) findViewById(R.id.icon);
        mText = (TextView) findViewById(R.id.text);
        mInfo = (TextView) findViewById(R.id.info);
        mRightArrow = (ImageView)findViewById(R.id.folder_activity_right_arrow);
	}

	public void setText(String words) {
		mText.setText(words);
	}
	
	/**
	 * Selection wins over row parity, so a selected even row gets the selected color. Both
	 * arguments are unboxed, so they must not be null.
	 */
	public void setCellBackground(Boolean selectedPosition, Boolean evenPosition) {
		if(selectedPosition) {
			mBackgroundLayout.setBackgroundResource(R.color.default_selected_cell_background);
		}
		else if(evenPosition){
			mBackgroundLayout.setBackgroundResource(R.color.default_even_cell_background);
		}
		else{
			mBackgroundLayout.setBackgroundResource(R.color.default_background);
		}
	}
	
	public void setInfo(String info) {
		mInfo.setText(info);
	}
	
	public void setIcon(Drawable bullet) {
		mIcon.setImageDrawable(bullet);
	}
	
	public void SetRightArrow(boolean rightArrow) {
		// INVISIBLE rather than GONE keeps the arrow's space, so rows with and without the arrow
		// stay aligned.
		mRightArrow.setVisibility( (rightArrow == true) ? View.VISIBLE: View.INVISIBLE );
	}
}
