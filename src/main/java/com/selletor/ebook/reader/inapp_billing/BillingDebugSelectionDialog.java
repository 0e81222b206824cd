/*
 * Shows a scrollable dialog with one radio button per label plus OK and cancel buttons, and
 * reports the choice through OnSelectionFinished before dismissing. The caller passes the current
 * selection and the labels to the constructor. It must call setOnSelectionFinished before any
 * button is pressed, since both click handlers call the listener without a null check.
 */
package com.selletor.ebook.reader.inapp_billing;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

class BillingDebugSelectionDialog extends Dialog {
	/***************************************************************************************************
	 * 
	 * 			Interface OnSelectionFinished
	 * 
	 *************************************************************************************/
	interface OnSelectionFinished {
        void onSelectionFinished(int position);
	}
	
	private OnSelectionFinished mSelectionFinished = null;
	private RadioGroup mRadioGroup = null;
	private int mCurrentSelection = -1;
	private String[] mStrList = null;
	
	public BillingDebugSelectionDialog(Context context,int currentSelection,String[] strList) {
		super(context);
		// A negative selection, such as -1 for no stop point, is clamped to 0, so the first entry
		// appears checked.
		mCurrentSelection = currentSelection < 0 ? 0 : currentSelection;
		mStrList = strList;
	}

	/*
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getContext());
		// -1 and -2 are the values of ViewGroup.LayoutParams.MATCH_PARENT and WRAP_CONTENT.
		scroll.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		LinearLayout content = new LinearLayout(getContext());
		content.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
		content.setOrientation(LinearLayout.VERTICAL);
		mRadioGroup = new RadioGroup(getContext());
		content.addView(mRadioGroup, new ViewGroup.LayoutParams(-2, -2));
		
		int idx = 0;
		for(String str: mStrList) {
			RadioButton radBtn = new RadioButton(getContext());
			radBtn.setText(str);
			// Each id equals the label's index, with 0 for the first. This lets
			// check(mCurrentSelection) select by index and getCheckedRadioButtonId return the
			// index itself.
			radBtn.setId(idx++);
			mRadioGroup.addView(radBtn);
		}
		mRadioGroup.check(mCurrentSelection);
		
		Button okBtn = new Button(getContext());
		okBtn.setText("OK");
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectionFinished.onSelectionFinished(mRadioGroup.getCheckedRadioButtonId());
				dismiss();
			}
		});
		content.addView(okBtn, new ViewGroup.LayoutParams(-2,-2));
		
		Button cancelBtn = new Button(getContext());
		cancelBtn.setText("切断処理を中止");
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports -1 instead of a position, the same value BillingDebug uses for no stop
				// point.
				mSelectionFinished.onSelectionFinished(-1);
				dismiss();
			}
		});
		content.addView(cancelBtn, new ViewGroup.LayoutParams(-2,-2));
		
		scroll.addView(content);
		setContentView(scroll);
		setTitle("どのポイントで切断しますか？");
	}
	

	public void setOnSelectionFinished(OnSelectionFinished selectionInterface) {
		mSelectionFinished = selectionInterface;
	}
	
}
