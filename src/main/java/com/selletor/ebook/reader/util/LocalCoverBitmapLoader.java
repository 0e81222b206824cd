/*
 * Loads cover bitmaps for list positions on a minimum-priority background thread and reports
 * results through a Handler. Callers queue positions with setCoverLoadPosition, and the loader
 * thread takes the newest one and asks the listener for its item. If the cover file exists, it is
 * loaded into a position-keyed cache read by getCoverBitmap. If the file is missing, an Observer
 * is registered on the item's CoverRenderer and a fetch is started; the observer re-queues the
 * position once the file appears. startLocalCoverBitmapLoader must run before positions are
 * accepted.
 */
package com.selletor.ebook.reader.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class LocalCoverBitmapLoader
{
    // the maximum time to wait for the loader thread to finish.
	private static final int LOCAL_COVER_BITMAP_LOADER_THREAD_JOIN_MAX_TIME = 200;
    // delay before a cover load result is delivered.
	private static final int MESSAGE_DELAYED = 200;

    public enum CoverLoadResult
    {
         /**
        	 * non-loaded processing of contents output screen item
        	 * */
    	 COVER_UNLOADED,
	     /**
        	 * loading processing of contents output screen item completed
        	 * */
    	 COVER_LOADED,
    	 /**
       	 * task finished
    	 * */
    	 END_TASK
    }

    public interface LocalCoverBitmapLoaderInterface
    {
    	 /**
       	 * notification of a cover load result
    	 * */
    	 public void onNotifyLoadResult(int pos, CoverLoadResult result);
    	 /**
       	 * information acquisition contents output screen item
    	 * @return The information on the contents screen items.(Null to return if there is no information)
    	 * */
       	 public MGOnlineContentsListItem getContentsItemByPos(int pos);
       	 /**
       	  * current output screen item acquisition
    	 * */
    	 public int getCurrentPosition();
    	 /**
        	 * Screen Items upper limit
        	 * */
    	 public int getMaxPosotion();
    	 /**
        	 * upper limit of cached cover items
        	 * */
    	 public int getMaxCacheCount();
    }

	private final MGFileManager mFileManager;
	private final NotifyHandler mHandler;
	private LocalCoverBitmapLoaderThread mLocalCoverBitmapLoaderThread;
	private final LocalCoverBitmapLoaderInterface mLocalCoverBitmapLoaderInterface;

	/**
	 * Cache of loaded covers keyed by list position. The loader thread writes it and
	 * getCoverBitmap reads it, each access under mCoverLoadedMapLock.
	 */
	private final HashMap<Integer, Bitmap> mCoverLoadedMap = new HashMap<Integer, Bitmap>();
    private final Object mLocalCoverBitmapLoaderThreadLock = new Object();
    private final Object mCoverLoadedMapLock = new Object();

    /**
     * Maps a content ID to the Observer registered on that item's renderer, so at most one is
     * added per ID and all of them can be detached on finish.
     */
    private final HashMap<String, Observer> mCoverObserverMap = new HashMap<String, Observer>();
    private final Object mCoverObserverMapLock = new Object();

	/**
	 * A Handler created without a Looper argument binds to the calling thread's Looper. The
	 * constructor must therefore run on a thread that has one, and listener callbacks are
	 * delivered on that thread.
	 */
	public LocalCoverBitmapLoader(MGFileManager fmgr, LocalCoverBitmapLoaderInterface listener)
	{
		mFileManager = fmgr;
		mHandler = new NotifyHandler();
		mLocalCoverBitmapLoaderInterface = listener;
	}

	public void startLocalCoverBitmapLoader()
	{
		createAndStartLoaderThread();
	}

	/**
	 * Messages are removed last, after the thread has been joined, so results the loader thread
	 * posted before the join returned are not delivered.
	 */
	public void finishLocalCoverBitmapLoader()
	{
		setThreadEnd();
		deleteCoverObserverAll();
		clearCoverLoadedList();
		mHandler.killAllMessages();
	}

	/**
	 * Does nothing before startLocalCoverBitmapLoader or after finish. The loader thread also
	 * calls it to re-queue a position.
	 */
	public void setCoverLoadPosition(int position)
	{
		synchronized(mLocalCoverBitmapLoaderThreadLock)
		{
			if(mLocalCoverBitmapLoaderThread != null)
			{
				mLocalCoverBitmapLoaderThread.putLoadPos(position);
			}
		}
	}

	public void setPendingThreadMax(int max)
	{
		synchronized(mLocalCoverBitmapLoaderThreadLock)
		{
			if(mLocalCoverBitmapLoaderThread != null)
			{
				mLocalCoverBitmapLoaderThread.setPendingThreadMax(max);
			}
		}
	}

	/**
	 * Detaches the thread under the lock so later calls see null, and wakes it through
	 * finishThread. It then joins for at most 200 ms outside the lock, because the loader thread
	 * takes this same lock in setCoverLoadPosition. The join is skipped when called from the
	 * loader thread itself or when the thread never started or has already ended.
	 */
	private void setThreadEnd()
	{
		LocalCoverBitmapLoaderThread th;
		synchronized(mLocalCoverBitmapLoaderThreadLock)
		{
			Log.d("PUBLIS", "LocalCoverBitmapLoaderThread#setThreadEnd() thread name=" +
					Thread.currentThread().getName() + " call from=" + Thread.currentThread().getStackTrace()[4]);
			if(mLocalCoverBitmapLoaderThread == null)
			{
				Log.d("PUBLIS", "LocalCoverBitmapLoaderThread#setThreadEnd() mLocalCoverBitmapLoaderThread == null");
				return;
			}
			th = mLocalCoverBitmapLoaderThread;
			mLocalCoverBitmapLoaderThread = null;
			th.finishThread();
			if(th == Thread.currentThread())
			{
				return;
			}
			if(th.getState() == Thread.State.NEW ||
					th.getState() == Thread.State.TERMINATED)
			{
				return;
			}
		}
		try
		{
			th.join(LOCAL_COVER_BITMAP_LOADER_THREAD_JOIN_MAX_TIME);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Creates at most one thread. The pending-queue limit is the listener's cache limit, or 0 when
	 * there is no listener.
	 */
	private void createAndStartLoaderThread()
	{
		synchronized(mLocalCoverBitmapLoaderThreadLock)
		{
			if(mLocalCoverBitmapLoaderThread == null)
			{
				mLocalCoverBitmapLoaderThread = new LocalCoverBitmapLoaderThread(mFileManager, mLocalCoverBitmapLoaderInterface);
				mLocalCoverBitmapLoaderThread.setPriority(Thread.MIN_PRIORITY);
				int maxPendingThread = 0;
				if(mLocalCoverBitmapLoaderInterface != null)
				{
					maxPendingThread = mLocalCoverBitmapLoaderInterface.getMaxCacheCount();
				}
				mLocalCoverBitmapLoaderThread.setPendingThreadMax(maxPendingThread);
				mLocalCoverBitmapLoaderThread.start();
			}
		}
	}

	private void notifyLoadResult(int pos, CoverLoadResult result)
	{
	    mHandler.notifyCoverLoadedResult(pos, result);
	}

	/**
	 * Returns null for positions not yet loaded or already evicted.
	 */
	public Bitmap getCoverBitmap(int pos)
	{
		synchronized(mCoverLoadedMapLock)
		{
			return mCoverLoadedMap.get(pos);
		}
	}

	/**
	 * Runs on the loader thread and calls the listener while holding mCoverLoadedMapLock.
	 */
	private void addCoverLoadedList(int pos, Bitmap bmp)
	{
		synchronized(mCoverLoadedMapLock)
		{
			int maxCache = 0;
			int currentPos = 0;
			if(mLocalCoverBitmapLoaderInterface != null)
			{
				maxCache = mLocalCoverBitmapLoaderInterface.getMaxCacheCount();
			}
			if(mLocalCoverBitmapLoaderInterface != null)
			{
				currentPos = mLocalCoverBitmapLoaderInterface.getCurrentPosition();
			}

			// when the cache is full, drop the entry farthest from the current position
			if(mCoverLoadedMap.size() >= maxCache)
			{
				// Example: maxCache 3, keys {2, 5, 10} and current position 4 give distances 2, 1
				// and 6, so 10 is removed before the new entry is put. Only a strictly greater
				// distance replaces the candidate, so ties keep the first key in HashMap order. If
				// every key equals the current position, lasterItem stays -1 and nothing is
				// removed.
				int centerPosotion = currentPos;
				int mostDistancePosition = 0;
				int lasterItem = -1;
				Set<Integer> posSet = mCoverLoadedMap.keySet();
				for(int i : posSet)
				{
					if(Math.abs(i - centerPosotion) > mostDistancePosition)
					{
						lasterItem = i;
						mostDistancePosition = Math.abs(i - centerPosotion);
					}
				}
				mCoverLoadedMap.remove(lasterItem);
			}
			mCoverLoadedMap.put(pos, bmp);
		}
	}

	private void clearCoverLoadedList()
	{
		synchronized(mCoverLoadedMapLock)
		{
			mCoverLoadedMap.clear();
		}
	}

	private void setCoverObserver(String contentsId, Observer observer)
	{
		synchronized(mCoverObserverMapLock)
		{
			mCoverObserverMap.put(contentsId, observer);
		}
	}

	private Observer getCoverObserver(String contentsId)
	{
		synchronized(mCoverObserverMapLock)
		{
			return mCoverObserverMap.get(contentsId);
		}
	}

	private void deleteCoverObserver(String contentsId)
	{
		synchronized(mCoverObserverMapLock)
		{
			mCoverObserverMap.remove(contentsId);
		}
	}

	/**
	 * For each registered content ID, looks the item up through MGContentsManager and detaches the
	 * stored observer from its renderer. IDs whose item is no longer found are simply dropped when
	 * the map is cleared.
	 */
	private void deleteCoverObserverAll()
	{
		synchronized(mCoverObserverMapLock)
		{
			Set<String> contentsIdSet = mCoverObserverMap.keySet();
			for(String contentsId: contentsIdSet)
			{
				MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(contentsId);
				if(item != null)
				{
					CoverRenderer renderer = (CoverRenderer)item.getCoverBitmapRendere();
					if(renderer.countObservers() != 0)
					{
						renderer.deleteObserver(getCoverObserver(contentsId));
					}
				}
			}
			mCoverObserverMap.clear();
		}
	}

	/**
	 * Runs on the Looper thread the loader was constructed on. Only MSG_COVER_LOADED_NOTIFY is
	 * handled; it passes the position and result packed in a Pair to the listener.
	 */
	private class NotifyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case MSG_COVER_LOADED_NOTIFY:
				{
					@SuppressWarnings("unchecked")
					Pair<Integer, CoverLoadResult> info = (Pair<Integer, CoverLoadResult>)msg.obj;
					if(mLocalCoverBitmapLoaderInterface != null)
					{
						mLocalCoverBitmapLoaderInterface.onNotifyLoadResult(info.first, info.second);
					}
					break;
				}
				default :
				{
					break;
				}
			}
		}

		/**
		 * Any result still waiting is removed before the new one is posted, so a result is
		 * delivered only if no other follows it within 200 ms. For example, COVER_LOADED for
		 * position 3 followed 100 ms later by COVER_LOADED for position 4 delivers only position
		 * 4.
		 */
		private void notifyCoverLoadedResult(int pos, CoverLoadResult result)
		{
			if(hasMessages(MSG_COVER_LOADED_NOTIFY))
			{
				removeMessages(MSG_COVER_LOADED_NOTIFY);
			}
			Message msg = Message.obtain(this, MSG_COVER_LOADED_NOTIFY, new Pair<Integer, CoverLoadResult>(pos, result));
			sendMessageDelayed(msg, MESSAGE_DELAYED);
		}

		private void killAllMessages()
		{
			removeMessages(MSG_COVER_LOADED_NOTIFY);
		}
	}

	private static final int MSG_COVER_LOADED_NOTIFY = 1;
	private final  class LocalCoverBitmapLoaderThread extends Thread
	{
		/**
		 * Pending positions, newest first. The list is guarded by this thread object's monitor,
		 * which getLoadPos also waits on.
		 */
		private final ArrayList<Integer> mLoadPositionList = new ArrayList<Integer>();
		/**
		 * Starts true so getLoadPos returns -1 if the thread never started. start() clears it
		 * before the thread runs.
		 */
		private volatile boolean mIsEnd = true;
		/**
		 * Volatile because setPendingThreadMax writes it from other threads without holding the
		 * monitor.
		 */
		private volatile int mMaxPendingThread = 1;
		private final MGFileManager mFileManager;
		private final LocalCoverBitmapLoaderInterface mLocalCoverBitmapLoaderInterface;

		private LocalCoverBitmapLoaderThread(MGFileManager fmgr, LocalCoverBitmapLoaderInterface listener)
		{
			mFileManager = fmgr;
			mLocalCoverBitmapLoaderInterface = listener;
		}

		/**
		 * Duplicate positions are ignored. The new position goes to the front of the list, so it
		 * is served next, and notifyAll wakes a getLoadPos that is waiting for work.
		 */
		private synchronized void putLoadPos(int pos)
		{
			for(int i: mLoadPositionList)
			{
				if(i == pos)
				{
					return;
				}
			}

			// when too many positions are pending, drop the one farthest from the current position
			if(mMaxPendingThread < mLoadPositionList.size())
			{
				// Trimming happens only when the list is already longer than the limit, so a limit
				// of 2 lets it hold 3 entries. Example: list [5, 3, 9] with current position 4
				// gives distances 1, 1 and 5, so 9 is dropped.
				int centerPos = 0;
				if(mLocalCoverBitmapLoaderInterface != null)
				{
					centerPos = mLocalCoverBitmapLoaderInterface.getCurrentPosition();
				}
				int lasterItem = mLoadPositionList.get(0);
				int mostDistancePos = Math.abs(lasterItem - centerPos);
				for(int i: mLoadPositionList)
				{
					if(Math.abs(i - centerPos) > mostDistancePos)
					{
						lasterItem = i;
						mostDistancePos = Math.abs(lasterItem - centerPos);
					}
				}
				mLoadPositionList.remove(mLoadPositionList.indexOf(lasterItem));
			}
			mLoadPositionList.add(0, pos);
			notifyAll();
		}

		@Override
		public void start()
		{
			mIsEnd = false;
			super.start();
		}

		/**
		 * Sets the end flag under the monitor and wakes getLoadPos, so a waiting thread returns
		 * -1.
		 */
		private synchronized void finishThread()
		{
			mIsEnd = true;
			notifyAll();
		}

		private void setPendingThreadMax(int max)
		{
			mMaxPendingThread = max;
		}

		/**
		 * Blocks until a position is queued or the end flag is set. It returns the head of the
		 * list (the most recently queued position), or -1 on end. An interrupt is only logged, and
		 * the loop checks again.
		 */
		private synchronized int getLoadPos()
		{
			int pos = -1;
			if(mIsEnd)
			{
				return pos;
			}

			do
			{
				if(!mLoadPositionList.isEmpty())
				{
					pos = mLoadPositionList.get(0);
					mLoadPositionList.remove(0);
				    return pos;
				}
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}while(!mIsEnd);
			return pos;
		}

		@Override
		public void run()
		{
			// Each pass handles one position: it posts a result, re-queues the position, or leaves
			// it to a renderer callback. The loop ends, after posting END_TASK, only when
			// getLoadPos returns -1 or the end flag is set.
			while(true)
			{
				final int pos = getLoadPos();

				if ((pos == -1) || mIsEnd)
				{
					notifyLoadResult(pos, CoverLoadResult.END_TASK);
					break;
				}

				MGOnlineContentsListItem item = null;
				if(mLocalCoverBitmapLoaderInterface != null)
				{
					item = mLocalCoverBitmapLoaderInterface.getContentsItemByPos(pos);
				}
				if(item == null)
				{
					notifyLoadResult(pos, CoverLoadResult.COVER_UNLOADED);
					continue;
				}
				// A cover the item is still loading is put back in the queue for a later pass.
				// setCoverLoadPosition goes through the outer loader, so nothing is re-queued once
				// setThreadEnd has detached this thread.
				if(item.isCoverLoading())
				{
					setCoverLoadPosition(pos);
					continue;
				}
				// Only one observer is registered per content ID. getIcon(true) starts fetching
				// the cover. When the renderer reports this content ID, the observer removes
				// itself and, if the cover file now exists, re-queues the position.
				if(!CoverUtils.isExistFile(item.mContentID, mFileManager))
				{
					// If an observer already exists for this ID, a fetch is pending and this
					// position is skipped. That observer re-queues the position it captured.
					Observer existingObserver = getCoverObserver(item.mContentID);
					if(existingObserver == null)
					{
						final MGOnlineContentsListItem contentsItem = item;
						Observer loadObserver = new Observer()
						{
		    				@Override
		    				public void update(Observable observable, Object data)
		    				{
		    					// Notifications for other content IDs are ignored. If the file
		    					// still does not exist, the position is not re-queued; because the
		    					// observer has removed itself, a later request for this position
		    					// registers a new one.
		    					String contentsId = (String)data;
		    					if(contentsId.equals(contentsItem.mContentID))
		    					{
		    						observable.deleteObserver(this);
		    						deleteCoverObserver(contentsId);
		    						if(CoverUtils.isExistFile(contentsId, mFileManager))
		    						{
		    							setCoverLoadPosition(pos);
		    						}
		    					}
		    				}
		    			};
		    			((CoverRenderer)item.getCoverBitmapRendere()).addObserver(loadObserver);
		    			setCoverObserver(item.mContentID, loadObserver);
		    			item.getIcon(true);
					}
					continue;
				}
				// A null bitmap is reported as COVER_UNLOADED and nothing is cached.
				final Bitmap bmp = CoverUtils.loadTmpImage(item.mContentID, mFileManager);
				if(bmp == null)
				{
					notifyLoadResult(pos, CoverLoadResult.COVER_UNLOADED);
				}
				else
				{
					addCoverLoadedList(pos, bmp);
			        notifyLoadResult(pos, CoverLoadResult.COVER_LOADED);
				}
			}
        }
	}
}
