/*
 * A ViewFlipper that rotates up to three server banner ads and asset default images, and stores
 * each accepted ad in the shared Config under the key mUrl + "_cache_" + slot (slots 0 to 2).
 * initAdView sets the base URL and replays stored slots, and startReceiveAd creates a
 * FlipperAdView that requests an ad. Its onReceiveRefreshedAd filters duplicates, writes Config
 * and reports back through mAdViewFlipperInterface, which attaches the view and may chain another
 * request. mAdViewList holds every view with its insertion time, which drives eviction and the
 * order used when the host calls onPause and onResume.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.talbeza.android.util.BitmapUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.netad.Ad;
import com.talbeza.netad.Config;
import com.selletor.ebook.reader.promotion.PBAdView;
import com.selletor.ebook.reader.promotion.PublisEnhancedCreateJsonAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class AdViewFlipper extends ViewFlipper {
	/**
	 * In milliseconds, so each ad is shown for ten seconds before the next one.
	 */
	private static final int SWITCH_INTERVAL = 10000;
	/**
	 * Caps the attached children, the entries in mAdViewList before eviction, and the cache slots,
	 * so slot indices run from 0 to 2.
	 */
	private static final int MAX_CACHE_COUNT = 3;
	private static final int BITMAP_MAX_SIZE = 500;
	private static final String CACHE_MARK = "_cache_";
	/**
	 * Caps the back-to-back re-requests made after a server ad is rejected as a duplicate.
	 */
	private static final int MAX_RETRY_COUNT = MAX_CACHE_COUNT;
	
	private String mUrl;
	/**
	 * Ads received since the last fresh request; requestFreshAd resets it, and checkReceivedAd
	 * lowers it when a duplicate replaces a view with the same cache identifier.
	 */
	private volatile int mReceivedCount = 0;
	/**
	 * Pending cache replays; raised by loadCache and onResume, and lowered, never below zero, when
	 * a cache or resume result arrives in onReceiveRefreshedAd.
	 */
	private volatile int mLoadingCacheCnt = 0;
	private volatile int mShortageAdRequestCnt = 0;
	private boolean mIsPause = false;
	private boolean mIsStop = false;
	/**
	 * Kept on the flipper rather than on each FlipperAdView, so one throttle window covers every
	 * ad view.
	 */
	private long mFreshAdCalledTime = 0;
	private boolean mIsLoadingCache = false;
	/**
	 * Maps a default image's timestamp (the Long in its mAdViewList pair) to its asset name, so
	 * onResume and setImageFromAssets can rebuild or replace that image.
	 */
	private final HashMap<Long, String> mDefaultImageFileMap = new HashMap<Long, String>();
	private final AdViewFlipperInterface mAdViewFlipperInterface = new AdViewFlipperInterface() {
		@Override
		public void onReceivedAd(FlipperAdView adView) {
			setAdView(adView);
			// A new request is chained only for a live server result with a cookie while fewer
			// than three ads have arrived, so one fresh round fetches at most three ads in
			// sequence.
			if (!mIsLoadingCache && !mIsPause && !mIsStop) {
				String url = adView.getUrl();
				mReceivedCount++;
				if (hasCookie(adView, url) && mReceivedCount < MAX_CACHE_COUNT) {
					startReceiveAd();
				}
			}
		}

		@Override
		public void requestStartReceiveAd() {
			startReceiveAd();
		}
	};
	/**
	 * List order matters: onResume re-adds in this order, and getRemoveViewCandidate returns the
	 * first default image it finds.
	 */
	private final ArrayList<Pair<View, Long> > mAdViewList;
	
	public AdViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mIsStop = false;
		setFlipInterval(SWITCH_INTERVAL);
		mAdViewList = new ArrayList<Pair<View, Long> >();
		
		setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));	
	    setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
	}

	//////////////////////////////////////////
	// ライフサイクルメソッド
	//////////////////////////////////////////
	public void onResume() {
		if (mIsPause) {
			mIsPause = false;
			
			// While this is true, onReceiveRefreshedAd skips the duplicate check and the Config
			// write, and onReceivedAd chains no new request.
			mIsLoadingCache = true;		// キャッシュ取得をonReceiveRefreshedAdで判断させないためのフラグ
			
			// Ad views are only resumed here; default images are rebuilt by setImageFromAssets,
			// which finds the file name already mapped and replaces that pair in place, keeping
			// its position.
			for (Pair<View, Long> pair : mAdViewList) {
				if (pair.first instanceof FlipperAdView) {
					mLoadingCacheCnt++;
					((PBAdView)pair.first).onResume();
				} else {
					String file_name = mDefaultImageFileMap.get(pair.second);
					if (file_name != null) {
						setImageFromAssets(file_name);
					}
				}
			}
			
			mIsLoadingCache = false;

			startFlipping();
			invalidate();
		}
	}
	
	/**
	 * Detaches and pauses every child, frees ImageView bitmaps, and reorders mAdViewList so the
	 * view that was showing comes back first on resume.
	 */
	public void onPause() {
		if (!mIsPause) {
			mIsPause = true;
			stopFlipping();
			
			int childCount = getChildCount();
			if (childCount >= 1) {
				// 現在表示されている View を優先して再表示されるようにListを追加する
				ArrayList<Pair<View, Long> > tmp_list = new ArrayList<Pair<View, Long> >();
				View currentView = getCurrentView();
				// Stays -1 until the current view is reached. After that, later children go just
				// after it, ahead of earlier ones. Example: children A, B, C with B showing gives
				// tmp_list [B, A], then [B, C, A], so rotation resumes from B.
				int index = -1;
				Pair<View, Long> mached = getMachedFromAdViewList(currentView);
				if (mached != null) {
					tmp_list.add(0, mached);
				}
				
				for (int i = 0; i < childCount; i++) {
					View v = getChildAt(i);
					if (v instanceof FlipperAdView) {
						((PBAdView)v).onPause();
					}
					mached = getMachedFromAdViewList(v);
					if (mached != null) {
						if (index != -1) {
							tmp_list.add(index, mached);
							index++;
						} else {
							if (v.equals(currentView)) {
								index = 1;
								// 現在表示されているViewは先頭に追加済みのため
								// ここでaddする必要はない
							} else {
								tmp_list.add(mached);
							}
						}
					}
				}
				
				// ImageViewのbitmap削除
				ImageViewUtil.removeAllImageViewImage(this);

				removeAllViews();
				
				// If no child matched a list entry, the old list is kept as it was.
				if (!tmp_list.isEmpty()) {
					mAdViewList.clear();	// 再表示時の順番を維持する
					mAdViewList.addAll(tmp_list);
				}
			}
			
			// Zeroed so counts made before the pause do not block requests after resume.
			mLoadingCacheCnt = 0;
			mShortageAdRequestCnt = 0;
		}		
	}
	
	private Pair<View, Long> getMachedFromAdViewList(View view) {
		for (Pair<View, Long> pair : mAdViewList) {
			if (view.equals(pair.first)) {
				return pair;
			}
		}
		return null;
	}
	
	/**
	 * Does nothing until initAdView has set mUrl.
	 */
	void startReceiveAd() {
		if (mUrl != null) {
			startReceiveAd(mUrl);
		}
	}

	//////////////////////////////////////////
	// サーバから広告取得
	//////////////////////////////////////////
	private synchronized void startReceiveAd(String url) {
		// Synchronized so concurrent callers see consistent counters. A request is made only when
		// not paused or stopped, and either no slot holds a usable cached ad, or fewer than three
		// replays are pending and fewer than three ads have been received.
		if (!mIsPause && !mIsStop && (!hasCache() || ((mLoadingCacheCnt < MAX_CACHE_COUNT) && (mReceivedCount < MAX_CACHE_COUNT)))) {
			FlipperAdView adView = new FlipperAdView(getContext());
			adView.setUrl(url, PublisEnhancedCreateJsonAd.JsonType.TOP_BANNER);
			// The ad is written to Config by onReceiveRefreshedAd instead, under the identifier
			// set below.
			adView.setSaveAdCache(false);
			adView.setAdViewFlipperInterface(mAdViewFlipperInterface);	// 受信結果の通知用
			// A server URL gets a free slot identifier; a URL that is already a cache identifier,
			// from loadCache, keeps it so the view maps back to the same Config entry.
			if (!url.contains(CACHE_MARK)) {
				adView.setAdCacheIdentifier(generateIdentifierWithUrlAndIndex(generateFreeIndex()));
			} else {
				adView.setAdCacheIdentifier(url);
			}
			adView.startReceive();
		}
	}
	
	void stop() {
		mIsStop = true;
		
		// mAdViewList itself is kept; only its ad views are stopped.
		for (Pair<View, Long> pair : mAdViewList) {
			if (pair.first instanceof FlipperAdView) {
				((PBAdView)pair.first).stop();
			}
		}
		
		// ImageViewのbitmap削除
		ImageViewUtil.removeAllImageViewImage(this);
		
		this.removeAllViews();
		
		mLoadingCacheCnt = 0;
		mShortageAdRequestCnt = 0;
		
		// With the map cleared, onResume cannot rebuild default images.
		mDefaultImageFileMap.clear();
	}
	
	void initAdView(String url) {
		// Every cache identifier is built from this URL, so it must be set before any request.
		mUrl = url;
		if (hasCache()) {
			loadCache();
	    }
	}
	
	//////////////////////////////////////////
	// AdView設定
	//////////////////////////////////////////
	private void setAdView(FlipperAdView adView) {
		// mAdViewListに保持
		addAdViewList(adView);
		
		// 最大数に達している場合は既存のViewを削除
		if (getChildCount() >= MAX_CACHE_COUNT) {
			// Eviction picks the first default image, or else the oldest ad by timestamp.
			removeChildView(getRemoveViewCandidate());
		}
		
		// The view is already listed, so a paused view can be resumed later; it just isn't
		// attached now.
		if (mIsPause || mIsStop) {
			if (mIsPause) {
				adView.onPause();
			}
			if (mIsStop) {
				adView.stop();
			}
		} else {
			stopFlipping();
			addView(adView);
			startFlipping();
			invalidate();
		}
	}
	
	/**
	 * Returns the first non-ad view at once, otherwise the ad with the smallest timestamp; with
	 * ">=" a tie goes to the later entry, e.g. times 100, 100, 200 pick the second. Returns null
	 * for an empty list.
	 */
	private View getRemoveViewCandidate() {
		Pair<View, Long> oldest_pair = null;
		for (Pair<View, Long> pair : mAdViewList) {
			if (!(pair.first instanceof FlipperAdView)) {
				return pair.first;	// デフォルト画像を優先して削除する
			}
			// FlipperAdViewは追加時刻の古いものを削除
			if (oldest_pair == null) {
				oldest_pair = pair;
			} else {
				if (oldest_pair.second.compareTo(pair.second) >= 0) {
					oldest_pair = pair;
				}
			}
		}
		return oldest_pair != null ? oldest_pair.first : null;
	}
	
	private void addAdViewList(FlipperAdView adView) {
		boolean is_exist = false;
		for (Pair<View, Long> pair : mAdViewList) {
			if (pair.first.equals(adView)) {
				is_exist = true;
				break;
			}
		}

		if (!is_exist) {
			View remove_view = null;
			// Once three entries exist, the first default image or an ad with the same cache
			// identifier, whichever the loop meets first, is evicted ahead of the oldest ad.
			if (mAdViewList.size() >= MAX_CACHE_COUNT) {
				String cache_id = adView.getAdCacheIdentifier();
				remove_view = getRemoveViewCandidate();
				if (cache_id != null) {
					for (Pair<View, Long> pair : mAdViewList) {
						if (!(pair.first instanceof FlipperAdView)) {
							remove_view = pair.first;	// デフォルト画像を優先して削除する
							break;
						}
						String pair_cache_id = ((FlipperAdView)pair.first).getAdCacheIdentifier();
						if (pair_cache_id != null && pair_cache_id.equals(cache_id)) {
							remove_view = pair.first;
							break;
						}
					}
				}
				removeChildView(remove_view);
			}
			// The timestamp serves both age-based eviction and the mDefaultImageFileMap key.
			mAdViewList.add(new Pair<View, Long>(adView, System.currentTimeMillis()));
		}
	}
	
	//////////////////////////////////////////
	// デフォルト画像設定
	//////////////////////////////////////////
	void setDefaultImageFromAssets(String file_name) {
		// Skipped when all three slots hold usable cached ads. Example: two stored slots mean the
		// image is still added.
		if (file_name != null && getCacheCount() < MAX_CACHE_COUNT) {
		    setImageFromAssets(file_name);
		} else {
		    Log.e("PUBLIS", "### setDefaultImage skip. file_name == null or cache is exist!!");
		}
	}
	
	private void setImageFromAssets(String assets_name) {
		if (assets_name == null) {
		    Log.e("PUBLIS", "### setImage error end. file_name == null!!");
			return;
		}
		stopFlipping();
		if (getChildCount() >= MAX_CACHE_COUNT) {
			removeChildView(getRemoveViewCandidate());
		}
		
		ImageView image = createImageViewFromAssets(assets_name);
		
		if (image != null) {
			addView(image);
			startFlipping();
			invalidate();
			
			// 同じファイル名が登録済みの場合は置き換える
			long savedKey = -1;
			Set<Long> keys = mDefaultImageFileMap.keySet();
			// Finds the entry by value; -1 means none, and real timestamps are positive, so the
			// ">= 0" test below is reliable.
			for (long key : keys) {
				String fileName = mDefaultImageFileMap.get(key);
				if (fileName.equals(assets_name)) {
					savedKey = key;
					break;
				}
			}
			long time = System.currentTimeMillis();
			if (savedKey >= 0) {
				for (Pair<View, Long> pair : mAdViewList) {
					// The Long is unboxed, so this compares values, not references.
					if (pair.second == savedKey) {
						removeView(pair.first);
						// Replacing in place keeps the image's position for onResume ordering.
						mAdViewList.set(mAdViewList.indexOf(pair), new Pair<View, Long>(image, time));
						break;
					}
				}
				mDefaultImageFileMap.remove(savedKey);
			} else {
				mAdViewList.add(new Pair<View, Long>(image, time));
			}
			// The map is re-keyed to the new timestamp so it stays in step with mAdViewList.
			mDefaultImageFileMap.put(time, assets_name);
		} else {
		    Log.e("PUBLIS", "### setImage error end. image == null!!");
		}
	}
	
	/**
	 * Returns null, after logging, when the name is null or the bitmap fails to load.
	 */
	private ImageView createImageViewFromAssets(String assets_name) {
		ImageView image = null;
		if (assets_name == null) {
		    Log.e("PUBLIS", "### createImageView error end. file_name == null!!");
		} else {
			Bitmap bmp = BitmapUtils.loadBitmapAssets(getContext(), assets_name, -1);
			if (bmp != null) {
				image = StoreUtils.createImageView(getContext(), bmp);
			} else {
			    Log.e("PUBLIS", "### createImageView error end. bmp == null!!");
			}
		}
	    
	    return image;
	}
		
	//////////////////////////////////////////
	
	private boolean hasCache() {
		// Checks slots 0 to 2 and stops at the first usable entry.
		for (int i = 0; i < MAX_CACHE_COUNT; i++) {
			String myAdCacheId = generateIdentifierWithUrlAndIndex(i);
			if (checkCacheById(myAdCacheId)) {
				return true;
			}
		}
		return false;
	}
	
	private void loadCache() {
		// startReceiveAd checks the pending count before each increment, so with three stored
		// slots it sees 0, 1 and 2 and allows all three replays.
		for (int i = 0; i < MAX_CACHE_COUNT; i++) {
			String myAdCacheId = generateIdentifierWithUrlAndIndex(i);
			if (checkCacheById(myAdCacheId)) {
				startReceiveAd(myAdCacheId);
				mLoadingCacheCnt++;
			}
		}
	}
	
	private int getCacheCount() {
		int cache_cnt = 0;
		for (int i = 0; i < MAX_CACHE_COUNT; i++) {
			String myAdCacheId = generateIdentifierWithUrlAndIndex(i);
			if (checkCacheById(myAdCacheId)) {
				cache_cnt++;
			}
		}
		return cache_cnt;
	}
	
	/**
	 * A stored entry counts as usable only if it is a NetAdJsonInfo that is either a banner with a
	 * bitmap or an HTML ad.
	 */
	private boolean checkCacheById(String id) {
		Config adConfig = Config.getInstance();
		Object obj = adConfig.getValue(id, null);
		if (obj != null && obj instanceof PublisEnhancedCreateJsonAd.NetAdJsonInfo) {
			PublisEnhancedCreateJsonAd.NetAdJsonInfo tmp_json_info = (PublisEnhancedCreateJsonAd.NetAdJsonInfo)obj;
			if ((tmp_json_info.mAdType == Ad.AdType.BANNER && tmp_json_info.hasBitmap())
					|| tmp_json_info.mAdType == Ad.AdType.HTML) {
				return true;
			}
		}
		return false;
	}
    
    /**
     * Detaches the view, drops it from mAdViewList and frees its bitmaps; a removed default image
     * also loses its file mapping. Null is ignored.
     */
    private void removeChildView(View view) {
    	if (view == null) {
    		return;
    	}
    	
    	if (getChildCount() != 0) {
	    	stopFlipping();
	    	removeView(view);
	    	startFlipping();
	    	invalidate();
    	}
    	
    	// Stays 0 when the view is not in mAdViewList, so no map entry is removed.
    	long cachedTime = 0;
		for (Pair<View, Long> pair : mAdViewList) {
			if (pair.first.equals(view)) {
				mAdViewList.remove(pair);
				cachedTime = pair.second;
				break;
			}
		}
    	
		if (view instanceof ViewGroup) {
			ImageViewUtil.removeAllImageViewImage((ViewGroup)view);
		} else if (view instanceof ImageView){
			ImageViewUtil.removeImageViewImage((ImageView)view);
			if (cachedTime != 0) {
				mDefaultImageFileMap.remove(cachedTime);
			}
		}
    }
	
	/**
	 * Example: mUrl "U" with index 1 gives "U_cache_1".
	 */
	private String generateIdentifierWithUrlAndIndex(int index) {
		StringBuilder id_buff = new StringBuilder(mUrl);
		id_buff.append(CACHE_MARK);
		id_buff.append(String.valueOf(index));
		return id_buff.toString();
	}
	
    // キャッシュ用URLの場合はCookieなしとして扱う
    private boolean hasCookie(FlipperAdView adView, String url) {
    	// Cache URLs count as cookie-less, so a replayed ad never chains another request.
    	return url.contains(CACHE_MARK) ? false : adView.hasAdCookie();
    }
    
    // 表示中のAdViewで使われていないキャッシュ番号を取得
    private int generateFreeIndex() {
    	// Kept as the result when no attached ad has a slot, e.g. two default images give slot 2.
    	int result_num = getChildCount();
    	ArrayList<Integer> used_num = new ArrayList<Integer>();
    	for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof FlipperAdView) {
				int id = getAdViewCachedId((FlipperAdView)child);
				if (id >= 0) {
					used_num.add(id);
				}
			}
		}
    	// Takes the first gap in the sorted slots; [0, 2] gives 1. With [0, 1, 2] there is no gap,
    	// so the result stays at the child count, 3, and reuses the first child's slot below.
    	if (!used_num.isEmpty()) {
    		Collections.sort(used_num);
			for (int i = 0; i < MAX_CACHE_COUNT; i++) {
				if (i >= used_num.size() || used_num.get(i) != i) {
					result_num = i;
					break;
				}
			}
        }
    	
    	if (result_num == MAX_CACHE_COUNT) {
    		result_num = used_num.isEmpty() ? 0 : getAdViewCachedId((FlipperAdView)getChildAt(0));
    	}
    	return result_num;
    }
    
    private int getAdViewCachedId(FlipperAdView view) {
    	String id = view.getAdCacheIdentifier();
		if (id != null) {
			// The marker has no regex metacharacters, so split cuts at each literal marker; a
			// non-numeric tail makes Integer.valueOf throw NumberFormatException.
			String[] split_str = id.split(CACHE_MARK);
			if (split_str.length > 1) {
	    		return Integer.valueOf(split_str[split_str.length - 1]);
			}
		}
		return -1;
    }

    private String getImageRequestUrl(String original_url) {
    	Uri uri = Uri.parse(original_url);
    	// Null when there is no "u" parameter; checkReceivedAd compares ads by this value.
    	return uri.getQueryParameter("u");
    }
		
	/**
	 * PBAdView that remembers its request URL, rejects repeat ads, stores accepted ones in Config
	 * and reports them to the flipper.
	 */
	private class FlipperAdView extends PBAdView {
		private String mRequestUrl;
		private AdViewFlipperInterface mAdViewFlipperInterface;
		
		public FlipperAdView(Context context) {
			super(context);
		}
		
		String getUrl() {
			return mRequestUrl;
		}
		
		@Override
		public void setUrl(String url, PublisEnhancedCreateJsonAd.JsonType type) {
			super.setUrl(url, type);
			mRequestUrl = url;
		}

		@Override
		public void onReceiveRefreshedAd(Ad ad) {
			// Only live server results are checked; a rejected one may trigger a retry, but it is
			// never shown, because of the return.
			if (!mRequestUrl.contains(CACHE_MARK) && !mIsLoadingCache) {
				if (!checkReceivedAd(ad)) {
					if (hasCookie(this, mRequestUrl) && mReceivedCount < MAX_CACHE_COUNT && mShortageAdRequestCnt < MAX_RETRY_COUNT) {
						Log.d("PUBLIS", "## onReceiveRefreshedAd re-start request url=" + mRequestUrl);
						startReceiveAd();
						mShortageAdRequestCnt++;
					}
					return;
				}
			} else {
				if (mLoadingCacheCnt > 0) {
					mLoadingCacheCnt--;
				}
			}
			
			mShortageAdRequestCnt = 0;
			
			// 表示中の自身を一旦取り除く
			for (int i = 0; i < AdViewFlipper.this.getChildCount(); i++) {
				View child = AdViewFlipper.this.getChildAt(i);
				if (child instanceof FlipperAdView && child.equals(this)) {
					for (Pair<View, Long> pair : mAdViewList) {
						if (pair.first instanceof FlipperAdView && pair.first.equals(child)) {
							mAdViewList.remove(pair);
							Log.d("PUBLIS", "### onReceiveRefreshedAd mAdViewList remove");
							break;
						}
					}
					AdViewFlipper.this.stopFlipping();
					AdViewFlipper.this.removeView(child);
					ImageViewUtil.removeAllImageViewImage((ViewGroup)child);
					AdViewFlipper.this.startFlipping();
					invalidate();
					break;
				}
			}
			
			super.onReceiveRefreshedAd(ad);
			
			// Overwrites the view's own slot, or the first free slot when it has no identifier
			// yet.
			if (!mRequestUrl.contains(CACHE_MARK) && !mIsLoadingCache) {
				Config adConfig = Config.getInstance();
				String myAdCacheId = getAdCacheIdentifier();
				if (myAdCacheId == null) {
					myAdCacheId = generateIdentifierWithUrlAndIndex(generateFreeIndex());
				}
				adConfig.putValue(myAdCacheId, ad);
			}

			if (mAdViewFlipperInterface != null) {
				mAdViewFlipperInterface.onReceivedAd(this);
			}
		}
		
		/**
		 * Rejects a null ad, an ad without a bitmap, and any ad equal to, with the same bitmap as,
		 * or with the same "u" image parameter as one already listed. A match is still accepted
		 * when some listed view holds this view's cache identifier; that view, if it is another
		 * one, is removed and the received count lowered.
		 */
		private boolean checkReceivedAd(Ad ad) {
			if (ad == null) {
				return false;
			}
			Bitmap bitmap = ad.getBitmap(100);
			if (bitmap == null) {
				return false;
			}
			
			String adCacheId = getAdCacheIdentifier();
			for (Pair<View, Long> pair : mAdViewList) {
				if (pair.first instanceof FlipperAdView) {
					FlipperAdView tmp_adView = (FlipperAdView)pair.first;
					Ad tmp_ad = tmp_adView.getAdCache();
					if (tmp_ad != null) {
						if (tmp_ad.equals(ad)) {
							Log.e("PUBLIS", "##checkReceivedAd : ad is same!!");
							return false;
						}
						Bitmap tmp_bitmap = tmp_ad.getBitmap(100);
						if (tmp_bitmap != null && tmp_bitmap.equals(bitmap)) {
							// 同じCacheIDが存在する場合はそちらを排除して受信を有効にする
							if (checkSameCacheIdExist(adCacheId)) {
								// The same-identifier view may be this one; removal then returns
								// false, but the ad is still accepted.
								if (removeAdViewByCacheId(adCacheId)) {
									mReceivedCount--;
								}
								Log.d("PUBLIS", "##checkReceivedAd : bitmap is same, but same cache id is exist!!");
								return true;
							}
							Log.e("PUBLIS", "##checkReceivedAd : bitmap is same!!");
							return false;
						} else {
							// bitmapが一致しない場合は画像URLを比較
							String url = ((PublisEnhancedCreateJsonAd.NetAdJsonInfo)ad).getImageUrl();
							if (url != null) {
								String real_url = getImageRequestUrl(url);
								String tmp_url = ((PublisEnhancedCreateJsonAd.NetAdJsonInfo)tmp_ad).getImageUrl();
								if (tmp_url != null) {
									tmp_url = getImageRequestUrl(tmp_url);
									if (tmp_url != null && tmp_url.equals(real_url)) {
										// 同じCacheIDが存在する場合はそちらを排除して受信を有効にする
										if (checkSameCacheIdExist(adCacheId)) {
											if (removeAdViewByCacheId(adCacheId)) {
												mReceivedCount--;
											}
											Log.d("PUBLIS", "##checkReceivedAd : Image url is same, but same cache id is exist!!");
											return true;
										}
										Log.e("PUBLIS", "##checkReceivedAd : Image url is same!! url=" + tmp_url);
										return false;
									}
								}
							}
						}
					}
				}
			}
			
			return true;
		}
		
		private boolean checkSameCacheIdExist(String cacheId) {
			return getAdViewByCacheId(cacheId) != null;
		}
		
		private boolean removeAdViewByCacheId(String cacheId) {
			FlipperAdView adView = getAdViewByCacheId(cacheId);
			if (adView != null && !adView.equals(this)) {
				removeChildView(adView);
				return true;
			}
			return false;
		}
		
		private FlipperAdView getAdViewByCacheId(String cacheId) {
			if (cacheId != null) {
				for (Pair<View, Long> pair : mAdViewList) {
					if (pair.first instanceof FlipperAdView) {
						FlipperAdView tmp_adView = (FlipperAdView)pair.first;
						String id = tmp_adView.getAdCacheIdentifier();
						if (id != null && id.equals(cacheId)) {
							return tmp_adView;
						}
					}
				}
			}
			return null;
		}
		
		// リクエスト間隔内の再要求はスキップする
		@Override
		public boolean requestFreshAd() {
			// Example: after a request at time T, a call 30 minutes later returns true without
			// fetching; one made an hour or more after T goes ahead.
			if (mFreshAdCalledTime == 0) {
				mFreshAdCalledTime = System.currentTimeMillis();
			} else {
				long currentTime = System.currentTimeMillis();
				if (mFreshAdCalledTime + getRequestInterval() * 1000 > currentTime) {
					return true;
				}
				mFreshAdCalledTime = currentTime;
			}
			mReceivedCount = 0;
			mShortageAdRequestCnt = 0;
			mLoadingCacheCnt = 0;
			// A view built from a cache identifier asks the flipper to start a new server request
			// with mUrl instead of refreshing itself.
			if (mRequestUrl.contains(CACHE_MARK) && mAdViewFlipperInterface != null) {
				mAdViewFlipperInterface.requestStartReceiveAd();
			} else {
				return super.requestFreshAd();
			}
			return true;
		}

		@Override
		public int getRequestInterval() {
			// One hour; requestFreshAd multiplies it by 1000 to get milliseconds.
			return 60 * 60;	// 秒
		}
		
		void setAdViewFlipperInterface(AdViewFlipperInterface listener) {
			mAdViewFlipperInterface = listener;
		}
	}
	
	/**
	 * Links each FlipperAdView back to the flipper for adding received views and starting new
	 * requests.
	 */
	private interface AdViewFlipperInterface {
		public void onReceivedAd(FlipperAdView adView);
		public void requestStartReceiveAd();
	}
}
