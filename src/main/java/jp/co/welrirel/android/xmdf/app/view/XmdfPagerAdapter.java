/*
 * Adapts the activity's pages to the pager. The page count and page views come from
 * ViewerActivity, views are added to the container as they are created, and they are removed and
 * released when the pager drops them.
 */
package jp.co.welrirel.android.xmdf.app.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import jp.co.welrirel.android.xmdfBook.ViewerActivity;

public class XmdfPagerAdapter extends PagerAdapter {

	private final ViewerActivity mViewerActivity;

	public XmdfPagerAdapter(ViewerActivity activity) {
		mViewerActivity = activity;
	}

	@Override
	public int getCount() {
		return mViewerActivity.getPageCount();
	}

	@Override
	public int getItemPosition(Object object) {
		if (object != null) {
			PageImageView page_view = (PageImageView)object;
			// POSITION_NONE makes the pager destroy and recreate a page marked as a dummy when
			// notifyDataSetChanged runs, so a placeholder is replaced.
			if (page_view.getDummyFlag()) {
				return PagerAdapter.POSITION_NONE;
			}
		}
		return super.getItemPosition(object);
	}
	
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViewerActivity.getPageView(position);
		// A null view is returned as the item without being added; destroyItem skips null objects.
		if (view != null) {			
			container.addView(view);
		}
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object){
		return view.equals(object);
	}
	
	@Override
	public void destroyItem (ViewGroup container, int position, Object object) {
		if (object != null) {
			// Casts the container to XmdfPager, so this adapter works only inside that pager.
			XmdfPager layout = (XmdfPager)container;
			PageImageView page_view = (PageImageView)object;
			layout.removeView(page_view);
			page_view.releaseAll();
		}
	}
	
}
