/*
 * Immutable notification value that SyncNotify passes as the data argument of Observer.update. It
 * carries the sync type, the server response, the result and the start/end state.
 */
package com.selletor.ebook.reader.sync;

import com.selletor.ebook.reader.common.MGConnectionManager.MGResponse;
import com.selletor.ebook.reader.sync.SyncConfig.SyncType;

/**
 * 同期処理時の通知データを保持するクラス
 */
public class SyncNotifyData {
	/**
	 * 同期状態を示す列挙
	 */
	public enum State {
		/** 同期開始 */
		SYNC_START,
		/** 同期完了 */
		SYNC_END,
	}

	/** 同期の結果状態を示す列挙 */
	public enum Result {
		/** ネットワーク同期完了（有償/無償同期共通） */
		RESULT_OK,
		/**無償同期（無償）のネットワーク同期完了（更新データなし） */
		RESULT_OK_NOUPDATE,
		/** ネットワーク同期失敗 */
		RESULT_NG,
		/** オフライン同期失敗（オフライン同期中） */
		RESULT_NG_ALREDY_STATED,
		/** オフライン同期失敗（ネットワーク同期中） */
		RESULT_NG_BADCONDITION,
		/** オフライン同期失敗（Wifi接続状態NG） */
		RESULT_NG_WITH_NETWORK,
		/** ディスク容量不足 */
		RESULT_NG_EMPTY_DISKSPACE,
	}

	/**
	 * SyncType
	 */
	public final SyncType mType;

	/**
	 * サーバ応答データ
	 */
	public final MGResponse mResponse;

	/**
	 * 同期結果
	 */
	public final Result mResult;

	/**
	 * 同期状態
	 */
	public final State mState;

	/**
	 * コンストラクタ
	 */
	public SyncNotifyData(SyncType type, MGResponse res, Result result, State state) {
		// Argument order here is (type, response, result, state), while SyncNotify.notifyObservers
		// takes (state, result, response), so positions must be matched carefully.
		mType = type;
		mResponse = res;
		mResult = result;
		mState = state;

	}
}
