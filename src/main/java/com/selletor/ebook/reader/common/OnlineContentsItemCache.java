/*
 * Keeps online contents items in a main map plus an optional saved snapshot map, and every
 * standard Map method reads and writes the snapshot instead of the main map while the snapshot
 * exists. saveCurrentContentsStatus copies the main map into the snapshot.
 * restoreSavedOnlineContentsItemCache copies the snapshot back and ends the snapshot phase, while
 * clearRecoveryingContentsStatue drops the snapshot without copying. The three-argument put writes
 * the main map directly, skips magazines in download-related states, and can add new keys to the
 * snapshot. The Main-named methods always use the main map, and operate hands both live maps to a
 * callback.
 */
package com.selletor.ebook.reader.common;

import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class for storing item data of online contents to cache.
 */
class OnlineContentsItemCache implements Map<String, MGOnlineContentsListItem> {
	/**
	 * Main map; the three-argument put keys it by the item's mContentID, while Map.put uses
	 * whatever key the caller passes.
	 */
	private final HashMap<String, MGOnlineContentsListItem> mTotalOnlineContentsItemList = new HashMap<String, MGOnlineContentsListItem>();

	/**
	 * Null means no snapshot. Volatile makes a new reference or null visible to other threads, but
	 * it does not guard the maps' contents.
	 */
	private volatile HashMap<String, MGOnlineContentsListItem> mSavedOnlineContentsItemList = null;

	private Map<String, MGOnlineContentsListItem> getOnlineContentsItemCache() {
		// Picks the map that each Map interface method works on at the moment of the call.
		return isRecoveryingContentsStatus() ? mSavedOnlineContentsItemList : mTotalOnlineContentsItemList;
	}

	public boolean isRecoveryingContentsStatus(){
		// True from saveCurrentContentsStatus until restore or clearRecoveryingContentsStatue.
		return mSavedOnlineContentsItemList != null;
	}

	public void clearRecoveryingContentsStatue(){
		// Unlike restore, this copies nothing back, so edits made to the snapshot in the meantime
		// are lost.
		mSavedOnlineContentsItemList = null;
	}

	@Override
	public void clear(){
		// Clears only the active map; while a snapshot exists, the main map keeps its entries.
		getOnlineContentsItemCache().clear();
	}

	public void clearMainCache(){
		Log.d("CacheTrace", "clearMainCache().mTotalOnlineContentsItemList.clear() called!");
		mTotalOnlineContentsItemList.clear();
	}

	@Override
	public boolean containsKey(final Object key){
		return getOnlineContentsItemCache().containsKey(key);
	}

	@Override
	public boolean containsValue(final Object value){
		return getOnlineContentsItemCache().containsValue(value);
	}

	@Override
	public Set<java.util.Map.Entry<String, MGOnlineContentsListItem>> entrySet(){
		// HashMap views are backed by the map chosen at call time, so a view taken before a mode
		// switch keeps showing the old map.
		return getOnlineContentsItemCache().entrySet();
	}

	@Override
	public MGOnlineContentsListItem get(final Object key){
		return getOnlineContentsItemCache().get(key);
	}

	public MGOnlineContentsListItem getMainCacheItem(final Object key){
		return mTotalOnlineContentsItemList.get(key);
	}

	@Override
	public boolean isEmpty(){
		return getOnlineContentsItemCache().isEmpty();
	}

	@Override
	public Set<String> keySet(){
		return getOnlineContentsItemCache().keySet();
	}

	@Override
	public MGOnlineContentsListItem put(final String key, final MGOnlineContentsListItem value){
		return getOnlineContentsItemCache().put(key, value);
	}

	public MGOnlineContentsListItem put(final String key, final MGOnlineContentsListItem value, boolean saveToBoth){
		boolean mPut = true;
		// The existing item comes from MGContentsManager, not from this map, so it can be found
		// even when the main map was cleared.
		MGOnlineContentsListItem mItem = MGContentsManager.getContentsListItemByContentID(key);
		if (mItem != null){
			Log.d("CacheTrace", "key " + mItem.mContentID + ", before status " + mItem.getCurrentStatus());
			if (mItem.getMagazine() != null && mItem.isMagazine() && (mItem.getCurrentStatus() == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED ||
				mItem.getCurrentStatus() == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING ||
				mItem.getCurrentStatus() == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING ||
				mItem.getCurrentStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING ||
				mItem.getCurrentStatus() == ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING)){
				// Example: the existing item is a magazine in CONTENTS_DOWNLOADING, so mPut is
				// false, the main map stays unchanged and the method returns null.
				mPut = false;
			}
		}

		MGOnlineContentsListItem item = null;
		if (mPut) //chi add vao list total neu mItem khong phai magazine roi
			item = mTotalOnlineContentsItemList.put(value.mContentID, value);
		// Logs the entry in force: the new one, or the kept one when the put was skipped (a list
		// update that cleared the main map first no longer holds it there).
		MGOnlineContentsListItem mItem1 = mPut ? value : mItem;
		// mItem1 is never null here, because mPut only turns false inside the mItem != null
		// branch.
		Log.d("CacheTrace", "key " + mItem1.mContentID + ", after status " + mItem1.getCurrentStatus());
		// This runs even when the main put was skipped, so the snapshot can still receive a new
		// key.
		if (saveToBoth && mSavedOnlineContentsItemList != null &&
			!mSavedOnlineContentsItemList.containsKey(value.mContentID)){  //neu ton tai key roi thi ko them vao
			mSavedOnlineContentsItemList.put(value.mContentID, value); //only add new item to temp list
		}
		// Previous main-map value for that content ID, or null when none existed or the put was
		// skipped.
		return item;
	}

	@Override
	public void putAll(final Map<? extends String, ? extends MGOnlineContentsListItem> map){
		getOnlineContentsItemCache().putAll(map);
	}

	@Override
	public MGOnlineContentsListItem remove(final Object key){
		return getOnlineContentsItemCache().remove(key);
	}

	@Override
	public int size(){
		return getOnlineContentsItemCache().size();
	}

	public  int getMainCacheSize(){
		return mTotalOnlineContentsItemList.size();
	}

	@Override
	public Collection<MGOnlineContentsListItem> values(){
		return getOnlineContentsItemCache().values();
	}

	public void restoreSavedOnlineContentsItemCache(){
		try {
			// A null or empty snapshot leaves the main map untouched, but the finally block still
			// ends the snapshot phase.
			if (mSavedOnlineContentsItemList == null || mSavedOnlineContentsItemList.isEmpty()) {
				return;
			}

			Log.d("CacheTrace", "restoreSavedOnlineContentsItemCache().mTotalOnlineContentsItemList.clear() called!");
			// Clearing before copying makes keys removed from the snapshot disappear from the main
			// map too.
			mTotalOnlineContentsItemList.clear();
			mTotalOnlineContentsItemList.putAll(mSavedOnlineContentsItemList);

		} finally {
			mSavedOnlineContentsItemList = null;
		}
	}

	public void saveCurrentContentsStatus(){
		if (mSavedOnlineContentsItemList == null){
			mSavedOnlineContentsItemList = new HashMap<String, MGOnlineContentsListItem>();
		}else{
			// Reuses the existing map, so calling this during the snapshot phase discards snapshot
			// edits and re-copies the main map.
			mSavedOnlineContentsItemList.clear();
		}
		// Shallow copy: both maps then hold the same item objects.
		mSavedOnlineContentsItemList.putAll(mTotalOnlineContentsItemList);
	}

	public void cloneCurrentContentsStatus(){
		saveCurrentContentsStatus();
	}

	interface CacheOperator{
		/**
		 * savedCache is null whenever no snapshot exists.
		 */
		public void operate(Map<String, MGOnlineContentsListItem> totalCache, Map<String, MGOnlineContentsListItem> savedCache);
	}
	public void operate(CacheOperator op){
		// Passes the live maps, so changes made by op apply directly.
		op.operate(mTotalOnlineContentsItemList, mSavedOnlineContentsItemList);
	}

	@Override
	public String toString(){
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("mTotalOnlineContentsItemList: ");
		strBuilder.append(mTotalOnlineContentsItemList.keySet().toString());
		strBuilder.append("\n");
		if (mSavedOnlineContentsItemList != null)
		{
			strBuilder.append("mSavedOnlineContentsItemList: ");
			strBuilder.append(mSavedOnlineContentsItemList.keySet().toString());
			strBuilder.append("\n");
		}else
			strBuilder.append("mSavedOnlineContentsItemList: null\n");

		return strBuilder.toString();
	}
}
