/*
 * Abstract list adapter base that manages cover loading for bookshelf rows and releases resources
 * when the shelf is paused. It keeps three caches: cover observers under caller-chosen keys,
 * weakly held cover-loading observers keyed by content ID, and weak references to row views. The
 * owning list view drives resume, pause and destroy. Pause detaches and empties the observer
 * caches and strips row views of cached drawing and images; resume restarts the loader and
 * re-enables drawing caches. Subclasses decide whether a request key is still visible and how
 * their cover cache is cleared.
 */
package com.selletor.ebook.reader.bookshelf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talbeza.android.util.ImageViewUtil;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

public abstract class BookBaseAdapter extends BaseAdapter {
	/**
	 * Plain map used without a lock, unlike the loading-observer map. destroyCoverObservers
	 * empties it on every pause and destroy, so entries live only from a put until the next pause.
	 */
	private final Map<Object, BookItemObserver> mCoverObserverMap =
			new HashMap<Object, BookItemObserver>();

	/**
	 * Weak values keep this map from holding observers alive; collected entries are skipped and
	 * disappear only when the map is cleared on pause.
	 */
	private final Map<String, WeakReference<Observer>> mCoverLoadingObserverMap =
			new HashMap<String, WeakReference<Observer>>();
	/**
	 * Guards every read and write of mCoverLoadingObserverMap.
	 */
	private final Object mCoverLoadingObserverMapLock = new Object();

	private final ArrayList<WeakReference<View>> mLineViewWeakCache =
			new ArrayList<WeakReference<View>>();

	/**
	 * Starts true, so the adapter counts as paused until resume is first called.
	 */
	private volatile boolean mIsPause = true;

	/**
	 * The loader asks the subclass, through isVisible, whether a request key is still on screen.
	 */
	private final ShelfUtils.CoverLoadManager mCoverLoadManager = new ShelfUtils.CoverLoadManager() {
		@Override
		public boolean isVisible(int requestKey) {
			return BookBaseAdapter.this.isVisible(requestKey);
		}
	};

	public void resume() {
		this.mIsPause = false;
		this.mCoverLoadManager.resume();
		resumeCoverObservers();
		resumeLineViews();
	}

	public void pause() {
		this.mIsPause = true;
		// Order of steps: drop cached covers, halt the loader, pause then destroy cover observers,
		// detach loading observers from their items, then release row views. After this, resume
		// finds an empty observer map unless new observers are put.
		clearCoverCache();
		this.mCoverLoadManager.pause();
		pauseCoverObservers();
		pauseCoverLoadingObservers();
		destroyCoverObservers();
		pauseLineViews();
	}

	public void destroy() {
		// Shutting down the loader and destroying cover observers leaves loading observers and row
		// views untouched.
		this.mCoverLoadManager.shutdown();
		destroyCoverObservers();
	}

	boolean isPause() {
		return this.mIsPause;
	}

	private void resumeCoverObservers() {
		Collection<BookItemObserver> observers =
				this.mCoverObserverMap.values();
		for (BookItemObserver ob : observers) {
			ob.resume();
		}
	}

	private void pauseCoverObservers() {
		Collection<BookItemObserver> observers =
				this.mCoverObserverMap.values();
		for (BookItemObserver ob : observers) {
			ob.pause();
		}
	}

	private void destroyCoverObservers() {
		Collection<BookItemObserver> observers =
				this.mCoverObserverMap.values();
		for (BookItemObserver ob : observers) {
			ob.destroy();
		}
		this.mCoverObserverMap.clear();
	}

	BookItemObserver getCoverObserver(Object key) {
		return this.mCoverObserverMap.get(key);
	}

	void putCoverObserver(Object key, BookItemObserver observer) {
		this.mCoverObserverMap.put(key, observer);
	}

	void removeCoverObserver(Object key) {
		this.mCoverObserverMap.remove(key);
	}

	private void pauseCoverLoadingObservers() {
		synchronized (this.mCoverLoadingObserverMapLock) {
			Set<String> observerKeys = this.mCoverLoadingObserverMap.keySet();
			// The loop only reads the map, and clear runs after the loop ends, so the key set is
			// not changed while it is being iterated.
			for (String contentId : observerKeys) {
				WeakReference<Observer> refObserver =
						this.mCoverLoadingObserverMap.get(contentId);
				if (refObserver == null) {
					continue;
				}
				Observer observer = refObserver.get();
				if (observer == null) {
					continue;
				}
				if (!refObserver.isEnqueued()) {
					// The observer is removed from the list item only if the item can still be
					// found by content ID; the map entry is discarded either way by the clear
					// below.
					MGOnlineContentsListItem item = MGContentsManager
							.getContentsListItemByContentID(contentId);
					if (item != null) {
						item.deleteCoverLoadingObserver(observer);
					}
				}
			}
			this.mCoverLoadingObserverMap.clear();
		}
	}

	Observer getCoverLoadingObserver(String key) {
		synchronized (this.mCoverLoadingObserverMapLock) {
			WeakReference<Observer> refObserver =
					this.mCoverLoadingObserverMap.get(key);
			if (refObserver != null) {
				Observer observer = refObserver.get();
				// Yields null for a missing key, a collected observer, or a reference already
				// enqueued, so callers must then create and put a new observer.
				if (observer != null && !refObserver.isEnqueued()) {
					return observer;
				}
			}
			return null;
		}
	}

	void putCoverLoadingObserver(String key, Observer observer) {
		synchronized (this.mCoverLoadingObserverMapLock) {
			// Putting under an existing content ID replaces the previous weak reference.
			this.mCoverLoadingObserverMap.put(key,
					new WeakReference<Observer>(observer));
		}
	}

	void removeCoverLoadingObserver(String key) {
		synchronized (this.mCoverLoadingObserverMapLock) {
			this.mCoverLoadingObserverMap.remove(key);
		}
	}

	void putCoverLoadRequest(ShelfUtils.CoverLoadRequest r) {
		this.mCoverLoadManager.put(r);
	}

	abstract boolean isVisible(int requestKey);

	abstract void clearCoverCache();

	void setCoverLoadRequestLimit(int limit) {
		this.mCoverLoadManager.setThreadSizeLimit(limit);
	}

	void resumeCoverLoadManager() {
		this.mCoverLoadManager.resume();
	}

	void pauseCoverLoadManager() {
		this.mCoverLoadManager.pause();
	}

	void addLineViewWeakCache(View view) {
		this.mLineViewWeakCache.add(new WeakReference<View>(view));
	}

	private void resumeLineViews() {
		Iterator<WeakReference<View>> ite =
				this.mLineViewWeakCache.iterator();
		while (ite.hasNext()) {
			WeakReference<View> weakView = ite.next();
			View view = weakView.get();
			if (view != null) {
				// Iterator.remove drops entries whose view was collected, so the list shrinks on
				// every resume and pause.
				view.setDrawingCacheEnabled(true);
			} else {
				ite.remove();
				continue;
			}
		}
	}

	private void pauseLineViews() {
		Iterator<WeakReference<View>> ite =
				this.mLineViewWeakCache.iterator();
		while (ite.hasNext()) {
			WeakReference<View> weakView = ite.next();
			View view = weakView.get();
			if (view != null) {
				// Each live row has its drawing cache disabled and destroyed, loses focus, and, if
				// it is a group, has the images of its image views removed.
				view.setDrawingCacheEnabled(false); // free drawing cache
				view.destroyDrawingCache();
				view.clearFocus();
				if (view instanceof ViewGroup) {
					ImageViewUtil.removeAllImageViewImage(
							(ViewGroup) view);
				}
			} else {
				ite.remove();
				continue;
			}
		}
	}
}
