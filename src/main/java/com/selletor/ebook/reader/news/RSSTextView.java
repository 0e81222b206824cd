package com.selletor.ebook.reader.news;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.ViewUtil;
import com.selletor.ebook.reader.BrowserStarter;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.UriAction;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class RSSTextView extends ViewFlipper {

	/**
	 * RSS News Item
	 */
	public static class RssItem {
		private String mTitle = null; //title
		private String mDescription = null; //description
		private String mUrl = null; //file url
		private String mPubDate = null; //date
		private String mAuthor = null; //author(NOT USED)
		private String mGuid = null; //guid(NOT USED)
		private String mCategory = null; // this field is not RSS tag.
		//lineNum is not RSS tag.
		private int mTitleLineNum = 0;//how many lines is needed to display this title string.
		private int mDescriptionLineNum = 0;//how many lines is needed to display this description string.
		private ArrayList<TextView> mFlipTextViewArray;

		/**
		 * Default constructor
		 */
		public RssItem() {

		}

		/**
		 * Copy constructor
		 * @param item item object for copy.
		 */
		public RssItem(RssItem item) {
			// The copy gets its own list, but it holds the same TextView instances as the source
			// item.
			mTitle = item.mTitle;
			mDescription = item.mDescription;
			mUrl = item.mUrl;
			mPubDate = item.mPubDate;
			mAuthor = item.mAuthor;
			mGuid = item.mGuid;
			mCategory = item.mCategory;
			mTitleLineNum = item.mTitleLineNum;
			mDescriptionLineNum = item.mDescriptionLineNum;
			if (item.mFlipTextViewArray != null) {
				mFlipTextViewArray = new ArrayList<TextView>();
				for (TextView tv : item.mFlipTextViewArray) {
					mFlipTextViewArray.add(tv);
				}
			}
		}

		/**
		 * Remove string matched Category pattern from string.
		 * pattern is <Category ex.[Info].>
		 * @param title original string
		 * @return category removed string
		 */
		public String removeCategoryString(String title) {
			// Only the part after the first ']' is kept. "[Info]  News" gives "News", with the
			// leading spaces stripped. With more than one ']', the later parts are rejoined with
			// ']' ("[a]b]c" gives "b]c"), and leading spaces are kept.
			String[] wk_str = title.split("]");
			if (wk_str.length < 2) {
				return (title.indexOf(']') < 0) ? title : "";
			}
			if (wk_str.length == 2) {
				//[----]
				int i = 0;
				while (i < wk_str[1].length() && wk_str[1].charAt(i) == ' ') {
					i++;
				}
				return wk_str[1].substring(i, wk_str[1].length());
			} else {
				//[---] or [-----]
				StringBuilder strbuf = new StringBuilder();
				strbuf.append(wk_str[1]);
				for (int i = 2; i < wk_str.length; i++) {
					strbuf.append("]");
					strbuf.append(wk_str[i]);
				}
				return strbuf.toString();
			}
		}

		/**
		 * Extract category string using pattern.
		 * pattern is <Category ex.[Info].>
		 * @param title original string
		 * @return extracted category.
		 */
		public String extractCategoryString(String title) {
			String regex = "[\\[\\]]";
			// The limit of 3 keeps any later brackets inside the third part. "[Info] News" splits
			// to "", "Info", " News" and returns "Info". With fewer than two bracket characters
			// the result is "".
			String[] wk_str = title.split(regex, 3);
			return ((wk_str.length == 3) ? wk_str[1].trim() : "");
		}

		/**
		 * get Title string
		 * @return Title string
		 */
		public String getTitle() {
			return mTitle;
		}

		/**
		 * set Title string
		 * @param mTitle Title string
		 */
		public void setTitle(String mTitle) {
			this.mTitle = mTitle;
		}

		/**
		 * get Description string
		 * @return Description string
		 */
		public String getDescription() {
			return mDescription;
		}

		/**
		 * set Description string
		 * @param mDescription Description string
		 */
		public void setDescription(String mDescription) {
			this.mDescription = mDescription;
		}

		/**
		 * Get URL string
		 * @return file path(URL string)
		 */
		public String getUrl() {
			return mUrl;
		}

		/**
		 * set file path(URL string)
		 * @param mUrl file path(URL string)
		 */
		public void setUrl(String mUrl) {
			this.mUrl = mUrl;
		}

		/**
		 * get date string
		 * @return date string
		 */
		public String getPubDate() {
			return mPubDate;
		}

		/**
		 * set date string
		 * @param mPubDate date string
		 */
		public void setPubDate(String mPubDate) {
			this.mPubDate = mPubDate;
		}

		/**
		 * get author string(NOT USED)
		 * @return author string(NOT USED)
		 */
		public String getAuthor() {
			return mAuthor;
		}

		/**
		 * set author string(NOT USED)
		 * @param mAuthor author string(NOT USED)
		 */
		public void setAuthor(String mAuthor) {
			this.mAuthor = mAuthor;
		}

		/**
		 * get guid string(NOT USED)
		 * @return guid string(NOT USED)
		 */
		public String getGuid() {
			return mGuid;
		}

		/**
		 * set guid string(NOT USED)
		 * @param mGuid guid string(NOT USED)
		 */
		public void setGuid(String mGuid) {
			this.mGuid = mGuid;
		}

		/**
		 * set category value
		 * @param category category value
		 */
		public void setCategory(String category) {
			this.mCategory = category;
		}

		/**
		 * get category value
		 * @return category value
		 */
		public String getCategory() {
			return mCategory;
		}

		/**
		 * set number of lines for title
		 * @param num number of lines for initial string.
		 */
		public void setTitleLineNum(int num) {
			mTitleLineNum = num;
		}

		/**
		 * get number of lines for title
		 * @return number of lines for initial string.
		 */
		public int getTitleLineNum() {
			return mTitleLineNum;
		}

		/**
		 * set number of lines for description string.
		 * @param num number of lines for initial string.
		 */
		public void setDescriptionLineNum(int num) {
			mDescriptionLineNum = num;
		}

		/**
		 * get number of lines for description
		 * @return number of lines for initial string.
		 */
		public int getDescriptionLineNum() {
			return mDescriptionLineNum;
		}

		/**
		 * set list of TextView object for this item
		 * @param list list of TextView
		 */
		public void setFlipTextViewArray(ArrayList<TextView> list) {
			// The list is copied, so later changes to the caller's list do not affect this item.
			// The views themselves are shared.
			mFlipTextViewArray = new ArrayList<TextView>(list);
		}

		/**
		 * get list of TextView object for this item
		 * @return list of TextView
		 */
		public ArrayList<TextView> getFlipTextViewArray() {
			return mFlipTextViewArray;
		}

		/**
		 * clear object.
		 */
		private void finish() {
			mTitle = null;
			mDescription = null;
			mUrl = null;
			mPubDate = null;
			mAuthor = null;
			mGuid = null;
			mCategory = null;
			if (mFlipTextViewArray != null) {
				mFlipTextViewArray.clear();
				mFlipTextViewArray = null;
			}
		}
	}

	/**
	 * RSS News List
	 */
	private final ArrayList<RssItem> mRssList = new ArrayList<RssItem>();
	private int mPosition = 0;
	private int mSpaceCount = 0;

	/**
	 * Custom TextView properties
	 */
	private final FrameLayout.LayoutParams mTextViewLayoutParams;
	private final ColorStateList mTextViewColorStateList;
	private final ArrayList<TextView> mFlipTextViewList;

	private final RssTextViewHandler mHandler = new RssTextViewHandler();
	private OnClickListener mOnClickListener = null;
	private final float mTextSize;
	private final Paint mTp;
	private int mWidth = 0;
	private boolean mWaitingGetWidth = false;
	private boolean mUseUriAction = false;
	private final UriAction mUriAction;

	private static final int NEWS_TEXT_SIZE = 16;

	public RSSTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		/**
		 * Initial TextView built from the xml attributes.
		 * Its layout params and text colors are reused for the flip views.
		 */
		TextView newTextView = new TextView(context, attrs);
		// -1 is View.NO_ID, so this view carries no id.
		newTextView.setId(-1);
		FrameLayout.LayoutParams viewGroupParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT);
		newTextView.setLayoutParams(viewGroupParam);
		this.addView(newTextView);
		// This one LayoutParams instance is shared by every flip view built in generateTextView.
		mTextViewLayoutParams = (FrameLayout.LayoutParams)newTextView.getLayoutParams();
		mTextViewColorStateList = newTextView.getTextColors();
		// This registration is paired with deleteRSSObserver in onDetachedFromWindow.
		RSSItemCache.addRSSObserver(mObserver);
		mFlipTextViewList = new ArrayList<TextView>();
		mFlipTextViewList.add(newTextView);
		mTextSize = NEWS_TEXT_SIZE;
		newTextView.setTextSize(mTextSize);
		mTp = new Paint(Paint.ANTI_ALIAS_FLAG);
		// TextView.setTextSize treats 16 as sp, and getTextSize returns the scaled pixel size. mTp
		// therefore measures text at the size the views draw.
		mTp.setTextSize(newTextView.getTextSize());
		// The width is usually 0 before layout. generateFlipList and onSizeChanged read it again.
		mWidth = this.getWidth();
		setInOutAnimation();
		mUriAction = new UriAction(context);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Flipping is stopped before the item and view lists are cleared.
		stopFlipping();
		RSSItemCache.deleteRSSObserver(mObserver);
		RSSItemCache.finish();
		for (RssItem iter : mRssList) {
			iter.finish();
		}
		mRssList.clear();
		mFlipTextViewList.clear();
		mOnClickListener = null;
		ViewUtil.cleanupView(this);
		ImageViewUtil.removeAllImageViewImage(this);
		removeAllViews();
	}

	void setUseUriAction(final boolean use) {
		mUseUriAction = use;
	}

	/**
	 * set In and Out animation
	 */
	private void setInOutAnimation() {
		setInAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.push_up_in));
		setOutAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.push_up_out));
		// Both animations run once per flip, without repeating.
		getInAnimation().setRepeatMode(Animation.RESTART);
		getInAnimation().setRepeatCount(0);
		getOutAnimation().setRepeatMode(Animation.RESTART);
		getOutAnimation().setRepeatCount(0);
	}

	/**
	 * set RSS News List to RSSTextView
	 * @param list RSS News List
	 */
	private synchronized void setRssItemList(final ArrayList<RssItem> list) {
		Log.v("PUBLIS", "RSSTextView::setRssItemList called");
		mRssList.clear();
		mRssList.addAll(list);
		generateRssInfo();
	}

	public void startRSSRead(String deviceId) {
		final TextView topChild = getTopChildTextView();
		if (topChild != null) {
			topChild.setText(getContext().getResources().getString(
					R.string.news_terop_loading));
		}
		// A receive already in progress is not restarted; its result still arrives through
		// mObserver.
		if (RSSItemCache.isRssReceiving()) {
			Log.v("PUBLIS", "RSSTextView::skip Rss receiving because cache is receiving.");
		} else {
			RSSItemCache.startRSSReceive(deviceId);
		}
	}

	/**
	 * set RSSTextView status for RSS get/analyze sequence.
	 * If RSS News List is empty, display error string to Textview.
	 * If List is not empty, do create and start Flipping.
	 */

	private synchronized void generateRssInfo() {
		if (mRssList.isEmpty()) {
			final TextView topChild = getTopChildTextView();
			if (topChild != null) {
				topChild.setText(getContext().getResources().getString(
						R.string.news_terop_fail));
			}
		} else {
			RSSItemCache.setRssItemCache();
			generateFlipList();
		}
	}

	/**
	 * update text for RSS News List position
	 * @param pos : RSS News List position
	 */
	private synchronized void setPosition(final int pos) {
		final TextView topChild = getTopChildTextView();
		if (topChild != null) {
			topChild.setText("");//reset text value
			if (mRssList.size() > pos) {
				final RssItem item = mRssList.get(pos);
				final String title = item.getTitle();
				// Only article items get text; any other item leaves the child blank. equals is
				// called on the category, so items reaching here must have a non-null category.
				if (title != null && item.getCategory().equals("article")) {
					final int ws = getWhiteSpace();
					for (int i = 0; i < ws; i++) {
						topChild.append(" ");
					}
					topChild.append(title);
					for (int i = 0; i < ws; i++) {
						topChild.append(" ");
					}
				}
			}
		}
	}

	//return whitespace count needed to display white-space string
	private int getWhiteSpace() {
		if (mSpaceCount != 0) {
			return mSpaceCount;
		} else {
			final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
			tp.setTextSize(mTextSize);
			final float whiteSpaceSize = tp.measureText(" ");
			// This is the number of spaces that span the view width. A width of 480 and a space
			// width of 4 give 120. The title is padded on both sides so it scrolls in from a blank
			// line and out to one. The count is cached once nonzero; while the width is still 0 it
			// stays 0 and is recomputed on the next call.
			mSpaceCount = getWidth() / (int)(whiteSpaceSize);
			return mSpaceCount;
		}
	}

	/**
	 * Generate TextView visible acording to mRssList initialized,
	 * and request scroll event to handler.
	 */
	private synchronized void generateFlipList() {
		if (mWidth == 0) {
			mWidth = (int)this.getWidth();
			if (mWidth == 0) {
				// No valid width yet; retried from onSizeChanged.
				mWaitingGetWidth = true;
				Log.v("PUBLIS", "getWidth() == 0. wait for start onSizeChanged()");
				return;
			}
		}
		mWaitingGetWidth = false;

		boolean is_first_article = true;
		Log.v("PUBLIS", String.format("generateFlipList::mRssList num=%d",mRssList.size()));
		//make flip list based on RSS item list.
		for (RssItem iter : mRssList) {
			if (iter.getCategory().equals("article")) {
				if (is_first_article) {
					// The flip list is cleared only when the first article is found. With no
					// article, the initial TextView stays as the only child.
					if (mFlipTextViewList.size() != 0) {
						mFlipTextViewList.clear();
					}
					is_first_article = false;
				}
				iter.setTitleLineNum(calculateLineNum(iter.mTitle));
				iter.setDescriptionLineNum(calculateLineNum(iter.mDescription));
				iter.setFlipTextViewArray(createFlipTextArray(iter));
				for (TextView textIter : iter.getFlipTextViewArray()) {
					mFlipTextViewList.add(textIter);
				}
			}
		}
		// The swap of children runs later through the handler, on the looper of the thread that
		// constructed this view.
		mHandler.requestScrollEvent(0);
	}

	/**
	 * generate TextView object list for specified rssItem.
	 * @param rssItem RSS News item for processed object.
	 * @return TextView object list for specified rssItem.
	 */
	private ArrayList<TextView> createFlipTextArray(final RssItem rssItem) {
		final ArrayList<TextView> textArray = new ArrayList<TextView>();
		final String[] title_list = createStringList(rssItem.mTitle, rssItem.mTitleLineNum);
		final String[] description_list = createStringList(rssItem.mDescription, rssItem.mDescriptionLineNum);

		for (String iter : title_list) {
			TextView textView = generateTextView(iter);
			textArray.add(textView);
		}

		for (String iter : description_list) {
			TextView textView = generateTextView(iter);
			textArray.add(textView);
		}

		return textArray;
	}

	/**
	 * return string array for str that divided by maxLineNumber lines.
	 * each lined string is displayed inside TextView rect.
	 * @param str string for dividing
	 * @param maxLineNumber string is divided to max this number of lines.
	 * @return string array
	 */
	private String[] createStringList(String str, int maxLineNumber) {
		String[] retBuff = new String[maxLineNumber];
		final float line_width = getWidth() - getPaddingLeft()
				- getPaddingRight();
		int pos = 0;

		for (int line_cnt = 0; line_cnt < maxLineNumber; line_cnt++) {
			StringBuilder buff = new StringBuilder();
			// Before each character is appended, the line's width plus the next character is
			// measured; the line ends once that would exceed line_width. The first character of a
			// line is always taken, because str_len starts at 0.
			for (float str_len = 0; str_len <= line_width; str_len = mTp
					.measureText(buff.toString())
					+ mTp.measureText("" + str.charAt(pos))) {
				// A line break ends the current line and is consumed, not copied into it.
				if (str.charAt(pos) == '\n') {
					pos++;// next position
					break;
				}
				buff.append(str.charAt(pos));
				pos++;
				if (str.length() <= pos) {
					break;//reach to the end of string
				}
			}
			retBuff[line_cnt] = buff.toString();
		}
		return retBuff;
	}

	// generate TextView object for str
	private TextView generateTextView(final String str) {
		TextView view = new TextView(getContext());
		view.setLayoutParams(mTextViewLayoutParams);
		view.setText(str);
		view.setTextColor(mTextViewColorStateList);
		view.setTextSize(mTextSize);
		view.setGravity(Gravity.CENTER_VERTICAL);
		return (view);
	}

	/**
	 * Calculate line number needed to display specified string to RSSTextView
	 * If string include line-break, calculate line every paragraph.
	 *
	 * @param str string that is calculated.
	 * @return line number needed to display specified string.
	 */
	private int calculateLineNum(String str) {
		int ret_value = 0;
		int rest;
		if (str.indexOf("\n") != -1)
		{
			// include \n
			String[] buff = str.split("\n");
			for (int line_idx = 0; line_idx < buff.length; line_idx++)
			{
				final float width = mTp.measureText(buff[line_idx]);
				// Rounds the line count up: whole widths plus one more if anything is left over.
				// With padding 10 + 10, text width 300 and mWidth 200, the total is 320, giving 1
				// + 1 = 2 lines. mWidth is nonzero here because generateFlipList returns early
				// while it is 0.
				rest = ((getPaddingLeft() + width + getPaddingRight()) % mWidth) == 0.0 ? 0
						: 1;
				ret_value += (int)((getPaddingLeft() + width + getPaddingRight()) / mWidth)
						+ rest;
			}
		} else
		{
			final float width = mTp.measureText(str);
			// An empty string needs no line, so createStringList builds no TextView for it.
			if (width == 0.0) {
				//文字列がなければ0を返す
				return 0;
			}
			rest = ((getPaddingLeft() + width + getPaddingRight()) % mWidth) == 0.0 ? 0
					: 1;
			ret_value = (int)((getPaddingLeft() + width + getPaddingRight()) / mWidth)
					+ rest;
		}
		return ret_value;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Custom handling for scrolling text view.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mOnClickListener != null) {
				mOnClickListener.onClick(this);
			} else {
				String url = null;
				synchronized (this) {//synchronized for mRssList
					if (mRssList.size() == 0) {
						//Invoked onTouchEvent before mRssList was created.
						Log.v("PUBLIS", "RSSTextView::onTouchEvent mRssList is still not ready.");
						// The touch is still consumed so that no other view acts on it.
						return true;
					}
					boolean find = false;
					//get displayed child
					int child = this.getDisplayedChild();
					TextView forcusedChild = (TextView) this.getChildAt(child);
					//match displayed child view and rss item
					for (RssItem iter : mRssList) {
						if (!iter.getCategory().equals("article")) {
							Log.d("PUBLIS", "onTouchEvent item is not article");
							continue;
						}
						if (iter.getFlipTextViewArray() == null
								|| iter.getFlipTextViewArray().size() == 0) {
							Log.v("PUBLIS", "RSSTextView::onTouchEvent mFlipTextViewArray size == 0.");
							continue;
						}
						for (TextView textIter : iter.getFlipTextViewArray()) {
							// Views are matched by identity, which maps the displayed line back to
							// the article that owns it.
							if (textIter.equals(forcusedChild)) {
								// find flipping item for view
								url = iter.getUrl();
								find = true;
								break;
							}
						}
						if (find) {
							break;
						}
					}
				}
				// When mUseUriAction is set, UriAction handles the URL first. The browser opens
				// only if UriAction is not used or returns false.
				if (url != null && (!mUseUriAction ||
						!mUriAction.doAction(url))) {
					Bundle extras = new Bundle();
					extras.putBoolean("useExtInterface", true);
					BrowserStarter.startDefaultBrowser(getContext(), url, extras);
				}
			}
			break;
		default:
			break;
		}
		// Every event is consumed, and a click fires on ACTION_DOWN, not on release.
		return true;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mOnClickListener = l;
	}

	@Override
	public boolean dispatchTrackballEvent(final MotionEvent ev) {
		// Custom handling for trackball event.
		return ev.getAction() == MotionEvent.ACTION_MOVE && Float.compare(0.0f, ev.getRawX()) != 0;
	}

	/**
	 * Search child for instance of TextView and return the first found.
	 * @return TextView object can search first.
	 */
	private TextView getTopChildTextView() {
		int cnt = this.getChildCount();
		for (int i = 0; i < cnt; i++) {
			View v = this.getChildAt(i);
			if (v instanceof TextView) {
				return (TextView) v;
			}
		}
		return null;
	}

	@Override
	// override for generateFlipList at correct timing.
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.v("PUBLIS", "RSSTextView::onSizeChanged start");
		mWidth = w;
		// Resumes a flip-list build that was put off for lack of a width.
		if (mWaitingGetWidth) {
			generateFlipList();
		}
	}

	@Override
	public synchronized void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		Log.v("PUBLIS", "RSSTextView::onWindowFocusChanged start" + " hasFocus=" + hasWindowFocus + ", isFlipping=" + isFlipping() + ", RssList size=" + mRssList.size());
		// Flipping restarts from the first line of the shown article when focus returns, and stops
		// when focus is lost.
		if (hasWindowFocus && !isFlipping()
				&& !mRssList.isEmpty()) {
			changeFlipPosition();
			doFlipping();
		} else if (!hasWindowFocus && isFlipping()) {
			stopFlipping();
		}
	}

	/**
	 * Move the displayed child back to the first line of the article it belongs to.
	 */
	private synchronized void changeFlipPosition() {
		Log.v("PUBLIS", "RSSTextView::changeFlipPosition start");

		boolean find = false;
		if (!mRssList.isEmpty()) {
			Log.v("PUBLIS", String.format("RSSTextView::num=%d",
					mRssList.size()));
			int child = getDisplayedChild();
			TextView forcusedChild = (TextView) this.getChildAt(child);
			Log.v("PUBLIS", "RSSTextView::changeFlipPosition::num="
					+ mRssList.size() + ", forcused child=" + child);

			for (RssItem itemIter : mRssList) {
				if (!itemIter.getCategory().equals("article")) {
					Log.v("PUBLIS", "RSSTextView::changeFlipPosition category is not article");
					continue;
				}
				if (itemIter.mFlipTextViewArray == null
						|| itemIter.mFlipTextViewArray.size() == 0) {
					Log.v("PUBLIS", "RSSTextView::changeFlipPosition mFlipTextViewArray is null or empty");
					continue;
				}

				for (int i = 0; i < itemIter.getFlipTextViewArray()
						.size(); i++) {
					final TextView textIter = itemIter
							.getFlipTextViewArray().get(i);

					if (textIter.equals(forcusedChild)) {
						// find flipping item for view
						if (i != 0)
						{
							Log.v("PUBLIS", String
									.format("restartFlipping::change index. old index=%d",
											child));
							// An article's views sit next to each other in the flip list, in
							// order, so stepping back by i reaches its first line. Displayed child
							// 7 that is the article's third line (i = 2) moves to child 5.
							child = child - i;
							setDisplayedChild(child);
							invalidate();//update forcusedChild to top item.
							Log.v("PUBLIS", String
									.format("restartFlipping::change index. new index=%d",
											child));
						}
						find = true;
						break;
					}
				}
				if (find) {
					break;
				}
			}
		}else
		{
			Log.v("PUBLIS", "RSSTextView::changeFlipPosition List is Empty. end");
		}
	}

	/**
	 * do flipping only when size>1
	 */
	private void doFlipping() {
		// A single view has nothing to flip to.
		if (mFlipTextViewList.size() > 1) {
			startFlipping();
		}
	}

	/**
	 * get number of article item object count
	 * @return article item object count
	 */
	private synchronized int getArticleCnt() {
		int cnt = 0;
		for (RssItem iter : mRssList) {
			if (iter.getCategory().equals("article")) {
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * Handler for flip and scroll requests.
	 */
	private class RssTextViewHandler extends Handler {
		private final int REQUEST_DO_SCROLL = 0;
		private int mLastPos = 0;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_DO_SCROLL:
				doFlip();
				break;
			}
		}

		/**
		 * do to generate TextView for all flip view.
		 */
		private void doFlip() {
			// Nothing is swapped unless at least one article exists, so the loading or failure
			// text stays visible.
			if (getArticleCnt() >= 1) {
				if (isFlipping()) {
					stopFlipping();
				}
				// Every current child, including the initial TextView, is replaced by the views in
				// mFlipTextViewList.
				removeAllViews();
				for (TextView textView : mFlipTextViewList) {
					addView(textView);
				}

				invalidate();
				setInOutAnimation();
				doFlipping();
				// Window focus and view focus both pause and resume flipping in the same way.
				setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus && !isFlipping()) {
							Log.v("PUBLIS", "RSSTextView::onFocusChange restartFlipping call");
							changeFlipPosition();
							doFlipping();
						} else if (!hasFocus && isFlipping()) {
							Log.v("PUBLIS", "RSSTextView::onFocusChange stopFlipping call");
							stopFlipping();
						}
					}
				});
			}
		}

		/**
		 * kill messages specified by argument.
		 * @param delete message code to remove
		 */
		public void kill(int delete) {
			if (hasMessages(delete)) {// 指定のメッセージを全て削除する
				removeMessages(delete);
			}
		}

		private void requestScrollEventInternal(final int interval) {
			Message msg = new Message();
			msg.what = REQUEST_DO_SCROLL;
			// Removing any pending request first keeps at most one scroll message queued.
			kill(REQUEST_DO_SCROLL);
			sendMessageDelayed(msg, interval);
		}

		public void requestScrollEvent(final int interval) {
			// mLastPos starts from 0 so the first comparison in doScroll is against an unscrolled
			// view.
			mLastPos = 0;
			requestScrollEventInternal(interval);
		}

		/**
		 * do scroll event.
		 */
		private void doScroll() {
			scrollBy(getContext().getResources().getDimensionPixelSize(R.dimen.rss_textview_text_scroll_speed), 0);
			if (getScrollX() == mLastPos) {
				// At the end of the TextView ,move to next entry.
				synchronized (RSSTextView.this) {
					// mPosition wraps to 0 after the last item. All items are counted, articles or
					// not.
					if (mPosition >= mRssList.size() - 1) {
						mPosition = 0;
					} else {
						mPosition++;
					}
				}
				setPosition(mPosition);
				scrollTo(0, 0);
			}
			mLastPos = getScrollX();
			requestScrollEventInternal(50);
		}
	}

	/**
	 * observer for RSSItemCache status change.
	 */
	private final Observer mObserver = new Observer() {
		@Override
		public void update(Observable observer, Object data) {
			Log.v("PUBLIS", "RSSTextView::receive update notify");
			// data must be an Integer HTTP status. The list is replaced unless it already holds
			// items and the server answered 304 Not Modified.
			int lastModified = (Integer) data;
			synchronized (RSSTextView.this) {
				if (mRssList.size() == 0 || HttpURLConnection.HTTP_NOT_MODIFIED != lastModified) {
					setRssItemList(RSSItemCache.getRssItemCache());
				}
			}
		}
	};

	public void finish() {

	}

}
