/*
 * Keeps one Observable per SyncType so that observers can listen to a single sync type or, through
 * the DUMMY entry, to every type. All entries are created in the constructor. notifyObservers
 * wraps the state, result and response into a SyncNotifyData tagged with the type. It delivers
 * that data to the type's own observers first and then to the DUMMY observers. The add and delete
 * methods are synchronized on this instance; notifyObservers is not.
 */
package com.selletor.ebook.reader.sync;

import com.selletor.ebook.reader.common.MGConnectionManager.MGResponse;
import com.selletor.ebook.reader.sync.SyncConfig.SyncType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 同期の応答コールバッククラス
 */
class SyncNotify {
	/**
	 * 同期タイプごとの通知リスト
	 */
	private final HashMap<SyncType, SyncObservable> mObservableList;

	/**
	 * コンストラクタ
	 */
	SyncNotify() {
		// The size is only an initial capacity hint; the map still grows if SyncType has more
		// constants than this.
		mObservableList = new HashMap<SyncType, SyncNotify.SyncObservable>(SyncConfig.getSyncTargetCount() + 1);

		// Every SyncType constant gets an entry here, so the later get() calls return an
		// observable for any non-null type.
		SyncType[] types = SyncType.values();
		for (SyncType type : types) {
			mObservableList.put(type, new SyncObservable(type));
		}
	}

	/**
	 * 同期の完了通知を受け取るObsrverまたはオブジェクトを指定する。
	 *
	 * NOTE:ObserverをdeleteするときはdeleteObserver(obz)で削除する。
	 *
	 * @param obz
	 */
	synchronized void addObserver(Observer obz) {
		// DUMMY observers are notified by every notifyObservers call, whatever its type, so this
		// registers for all sync types.
		addObserver(obz, SyncType.DUMMY);
	}

	/**
	 * 選択した同期の完了通知を受け取るObsrverまたはオブジェクトを指定する。
	 *
	 * Notify is executed it is completed selected SyncTarget.
	 *
	 * @param obz
	 * @param type
	 */
	synchronized void addObserver(Observer obz, SyncType type) {
			SyncObservable ob = mObservableList.get(type);
			ob.addObserver(obz);
	}

	/**
	 * The observer is removed from every per-type observable; a failure on one is printed, and the
	 * loop goes on with the rest.
	 */
	synchronized void deleteObserver(Observer obz) {
			Collection<SyncObservable> c = mObservableList.values();
			for (SyncObservable ob : c) {
				try {
					ob.deleteObserver(obz);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
	}

	synchronized void deleteObserver(Observer obz, SyncType type) {
			SyncObservable ob = mObservableList.get(type);
			ob.deleteObserver(obz);
	}

	public void notifyObservers(SyncType type, SyncNotifyData.State state, SyncNotifyData.Result result, MGResponse res) {
			SyncObservable ob = mObservableList.get(type);
			ob.notifyObservers(state, result, res);

			ob = mObservableList.get(SyncType.DUMMY);
			ob.notifyObservers(state, result, res);
		}

	private static class SyncObservable extends Observable {

		private final SyncType mSyncType;

		public SyncObservable(SyncType type) {
			mSyncType = type;
		}

		public void notifyObservers(SyncNotifyData.State state, SyncNotifyData.Result result, MGResponse res) {
			SyncNotifyData sn = new SyncNotifyData(mSyncType, res, result, state);

			// Observable.notifyObservers does nothing unless the changed flag is set, and it
			// clears the flag after delivery, so this is needed on each call.
			setChanged();
			super.notifyObservers(sn);
		}
	}
}
