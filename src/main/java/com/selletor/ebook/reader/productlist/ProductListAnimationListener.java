/*
 * Finishes the slide from list to detail: when the animation ends, and only if the detail view is
 * still open, the list is hidden and its loader threads are stopped.
 */
package com.selletor.ebook.reader.productlist;

import android.view.View;
import android.view.animation.Animation;

class ProductListAnimationListener implements Animation.AnimationListener {
	
	final ProductListActivity parent;	
	
	ProductListAnimationListener(ProductListActivity outer) {
		this.parent = outer;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		if(parent.mContentsDetailView != null) {
			parent.mProductListLinearLayout.setVisibility(View.GONE);
			parent.stopListAndAdapterView();
		}		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
