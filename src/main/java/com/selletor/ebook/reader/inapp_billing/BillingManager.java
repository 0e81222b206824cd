/*
 * Bridges the billing service and the purchase screen, and reports billing outcomes to Observable
 * observers as BillingPurchaseResult objects. The constructor creates a BillingService and gives
 * it mResHandler. Service replies arrive there as Message codes. Each code either starts server
 * work through MGTaskManager (nonce creation, receipt verification), opens the market purchase
 * page, records the market app version, or is turned into a result by
 * makeResultFromOneId/makeResult and passed to doNotifyObserver. startBilling and restartBilling
 * open BillingPurchaseActivity, and three setters accept calls only from that activity, which a
 * stack-trace check enforces. setManager must be called before nonce or verify messages arrive,
 * and clear releases the service and the stored references.
 */
package com.selletor.ebook.reader.inapp_billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.inapp_billing.BillingPurchaseResult.PurchasedData;
import com.selletor.ebook.reader.main.MainActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Observable;

/**
 * BillingServiceとBillingPurchaseActivity間を橋渡しするBillingManagerクラス.<br>
 * ・BillingServiceからの応答を、Observerへ通知する。<br>
 * ・BillingPurchaseActivityから、市場アプリへの購入要求を行い購入処理を開始する。<br>
 * ・市場アプリへの復元処理を行う.<br>
 */
public class BillingManager extends Observable {
	/** インテント情報を設定しているIDキー. */
	public final static String EXTRA_PRODUCT_ID = "extra_product_id";

	/** インテント情報を設定しているフラグキー(true:復元-false:購入). */
	public final static String EXTRA_IS_RESTART_BILLING = "extra_is_restart_billing";

	/** 判定用のソースになる旧バージョン市場アプリVersionCode. */
	private final static int OLD_MARKET_APP_VERSION_CODE = 2002306;

	/** タスクマネージャーのインスタンス. */
	private MGTaskManager mTaskManager = null;

	/** アカウントマネージャーのポインタ. */
	private MGAccountManager mAccountMgr = null;

	/** Activityのポインタ（NOTE:Activityの切り替わりの度に設定されます）. */
	private WeakReference<Activity> mWeakRefActivity = null;

	/** メインActivityのポインタ（NOTE:Activityの破棄時にClearされます）. */
	private WeakReference<Activity> mWeakRefMainActivity = null;

	/** パッケージマネージャーのポインタ.<br> NOTE:マーケットApp情報取得に必要なポインタです. */
	private WeakReference<PackageManager> mWeakRefPackageMgr = null;

	/** Activity遷移可能状態かを管理するフラグ【初期は true】. */
	private boolean mAvailableRequestBilling = true; // 重複Activity呼出し回避用フラグ

	/** マーケット側のパッケージバージョンコード・アプリバージョンの取得可不可に関わらず初期値-1をセット. */
	private int mMarketAppVersionCode = -1; // -1は未取得

	/** BillingPurchaseActivity遷移結果値設定フィールド【初期ERROR】. */
	private BillingPurchaseActivity.ActivityResult mActivityResult = BillingPurchaseActivity.ActivityResult.ERROR;

	//==================================================================================================================
	// [MGCM連携用・固定定義値群]
	//==================================================================================================================
	/** [コンテンツサービス連携URL] 課金モジュール生成Nonce値の取得URLの定義. */
	protected final String MGCM_CHECKOUTS_CREATE = SLIM.makeUrlString("android_checkouts/create");

	/** [コンテンツサービス連携URL] 購入レシート検証URLの定義. */
	protected final String MGCM_CHECKOUTS_VERIFY = SLIM.makeUrlString("android_checkouts/verify");

	/** Billing処理インターフェース(実体はBillingService). */
	private BillingService mBillingService;

	/** リストア情報. */
	private enum RestoreRequestState {
		/**
		 * restartBilling moves NOTHING_TO_DO to RESTORING, and a further call while restoring
		 * moves to RETRY_RESTORE. Messages 6 and 107 turn RETRY_RESTORE back into RESTORING and
		 * reissue the restore; any other state goes back to NOTHING_TO_DO.
		 */
		NOTHING_TO_DO, // 何もしない
		RESTORING, // 復元中
		RETRY_RESTORE // 復元再要求
	}

	/** BillingManager内で、リストア処理をコントロール管理するフラグ. */
	private RestoreRequestState mRestoreRequestState = RestoreRequestState.NOTHING_TO_DO;

	/** BillingServiceからの応答メッセージを受け取るHandlerです. */
	private final Handler mResHandler = new Handler() {
		// The no-argument Handler constructor binds to the Looper of the thread that builds this
		// manager, so every service reply is handled on that thread.
		@Override
		public void handleMessage(Message msg) {
			Log.i("PUBLIS", "(billing)IN BillingManager.handleMessage()");

			// 発注時点のIDを取り出す.
			String contentId = null;
			// msg.obj is a String for codes that carry one content ID and an ArrayList for codes
			// that carry purchase lists. For codes 1, 2 and 3 it is a job or a PendingIntent, so
			// both locals stay null and those cases cast msg.obj themselves.
			ArrayList<PurchasedData> purchasedData = null;
			if (msg.obj instanceof String) {
				contentId = (String)msg.obj;
			}
			else if (msg.obj instanceof ArrayList) {
				purchasedData = (ArrayList<PurchasedData>)msg.obj;
			}

			switch (msg.what) {
			// ------------------------------------------------------------------
			// 購入要求成功メッセージ.
			// ------------------------------------------------------------------
			case 0: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_SUCCEEDED_PURCHASE");

				// makeResult may turn this success into code 105 with status 1100 when the market
				// app counts as old and the purchase activity reported ERROR.
				doNotifyObserver( makeResultFromOneId(msg.what, contentId) );
			} break;

			/** Nonce生成要求. サーバからNonce値を取得する. */
			case 1: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_GENERATE_NONCE");
				// The job is captured so the asynchronous listener can either hand it the nonce or
				// pass it to handleSessionTimeout, which queues it again after re-authentication.
				final IBillingGenerateNoncePostJob job = (IBillingGenerateNoncePostJob)msg.obj;

				// MGCM External API:生成（GENERATE）Nonce値を問い合わせる.
				final StringBuilder url_buf = new StringBuilder(MGCM_CHECKOUTS_CREATE);

				mTaskManager.doCreateNonceTask(url_buf.toString(), "YOUR_APP_ID", new MGTaskManager.CreateNonceListener() {
					@Override
					public void OnCreateNonce(int authcode, long nonce) {
						Log.i("PUBLIS", "(billing)IN OnCreateNonce() : " + Integer.toString(authcode));

						// -5:セッションタイムアウト
						if (authcode == -5) {
							// The job gets no answer yet: handleSessionTimeout posts it again as
							// code 1 once auth succeeds, or answers it with nonce -1 if auth
							// fails.
							handleSessionTimeout(job);
						}
						else {
							job.postGenerateNonce(nonce);
						}

						Log.i("PUBLIS", "(billing)OUT OnCreateNonce()");
					}
				});
			} break;

			/** 購入情報の検証要求. */
			case 2:	{
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_ASK_VERIFY");
				// The signed data and signature come from the job and are sent to the verify URL;
				// the server's purchase list goes back to the same job.
				final IBillingPurchaseStateChangedJob job = (IBillingPurchaseStateChangedJob) msg.obj;

				// MGCM External API:購入状態の問い合わせ
				final StringBuilder url_buf = new StringBuilder(MGCM_CHECKOUTS_VERIFY);

				// ★署名付きデータをMGCMへ送信し、購入情報を確認する.
				mTaskManager.doVerifyReceiptTask(
						url_buf.toString(),
						job.getSignedData(), job.getSignature() ,
						new MGTaskManager.VerifyReceiptListener() {
					@Override
					public void OnVerifyReceipt(final int authcode, final ArrayList<PurchasedData> purchaseData) {
						Log.i("PUBLIS", "(billing)IN onVerifyReceipt() : " + Integer.toString(authcode));

						// -5:セッションタイムアウト
						if (authcode == -5) {
							// A timed-out verification is posted again as code 2 after auth
							// succeeds, or answered with a null list if auth fails.
							handleSessionTimeout(job);
						}
						else {
							job.replyConfirmNotification(purchaseData);
						}

						Log.i("PUBLIS", "(billing)OUT onVerifyReceipt()");
					}
				});
			} break ;

			/** 購入画面のPendingIntentを起動する. */
			case 3: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_SEND_PENDING_INTENT");
				PendingIntent pendingIntent = (PendingIntent)msg.obj;
				// The page is launched from the Activity last registered by setActivity.
				// buyPageIntentResponse then drops that reference, so setActivity must be called
				// again before the next purchase page.
				buyPageIntentResponse((Activity)mWeakRefActivity.get(), pendingIntent , new Intent());
			} break ;

			/** 購入処理完了メッセージ. */
			case 4: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_COMPLETED_BILLING");
				// makeResult maps code 4 to status 1000 and passes the purchase list through
				// unchanged.
				doNotifyObserver( makeResult(msg.what, purchasedData) );
			} break;

			/** 購入要求のキャンセルメッセージ. */
			case 5: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_CANCELED_REQUEST_PURCHASE");
				doNotifyObserver( makeResultFromOneId(msg.what, contentId) ) ;
			} break;

			/** 復元処理完了メッセージ. */
			case 6: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_COMPLETED_RESTORE");
				// Observers are notified before the restore state changes, so a retry below starts
				// only after the finished restore has been reported.
				doNotifyObserver( makeResult(msg.what, purchasedData) );

				// 再要求がある場合は、リストアを再発行する.
				if (mRestoreRequestState == RestoreRequestState.RETRY_RESTORE) {
					// The retry calls restoreTransactions on the service directly without opening
					// BillingPurchaseActivity again. The state stays RESTORING, so further
					// restartBilling calls still collapse into one more retry.
					mRestoreRequestState = RestoreRequestState.RESTORING;
					Log.i("PUBLIS", "(billing)>>> Retry Restore");
					restoreTransactions();
				}
				else {
					mRestoreRequestState = RestoreRequestState.NOTHING_TO_DO;
					Log.i("PUBLIS", "(billing)>>> NOTHING_TO_DO");
				}
			} break;

			/** マーケット接続試行メッセージ. */
			case 7: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_TRY_CONNECTING_TO_MARKET");
				doNotifyObserver( makeResultFromOneId(msg.what, contentId) );
			} break;

			/** 購入・復元APIで使用するインターフェースのバインドが完了したメッセージ. */
			case 10: {
				Log.i("PUBLIS", "(billing)Received BILLING_INTERNAL_MESSAGE_CONNECTED_TO_MARKET");
				// Code 10 notifies no observer; it only records the market app version that
				// isOldMarketApp uses when later purchase successes are judged.
				checkMarketVersion();
			} break ;

			/** 購入・復元APIで使用するインターフェースのバインドが失敗したメッセージ. */
			case 101: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_FAILED_BIND_TO_MARKET");
				doNotifyObserver( makeResult(msg.what, (ArrayList<PurchasedData>)null) ) ;
				// A bind failure ends any restore in progress and drops a queued retry.
				mRestoreRequestState = RestoreRequestState.NOTHING_TO_DO;
				Log.i("PUBLIS", "(billing)>>>NOTHING_TO_DO");
			} break;

			/** 領収書検証がエラーのメッセージ. */
			case 102: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_FAILED_VERIFIED_RECEIPT");
				doNotifyObserver( makeResult(msg.what, (ArrayList<PurchasedData>)null) ) ;
			} break;

			/** Nonce生成がエラーのメッセージ. */
			case 103: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_FAILED_CREATE_NONCE");
				doNotifyObserver( makeResult(msg.what, (ArrayList<PurchasedData>)null) ) ;
			} break;

			/** 購入情報取得がエラーのメッセージ. */
			case 104: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_FAILED_GET_PURCHASE_INFO");
				doNotifyObserver( makeResult(msg.what, (ArrayList<PurchasedData>)null) ) ;
			} break;

			/** 購入リクエスト失敗のエラーメッセージ. */
			case 105: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_FAILED_REQUEST_PURCHASE");
				doNotifyObserver( makeResultFromOneId(msg.what, contentId) ) ;
			} break;

			/** 商品が利用できない場合のエラーメッセージ. */
			case 106: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_FAILED_ITEM_UNAVAILABLE");
				doNotifyObserver( makeResultFromOneId(msg.what, contentId) ) ;
			} break;
			
			/** 復元処理エラーメッセージ. */
			case 107: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_FAILED_RESTORE_TRANSACTIONS");
				doNotifyObserver( makeResultFromOneId(msg.what, contentId) ) ;

				// 再要求がある場合は、リストアを再発行する.
				if (mRestoreRequestState == RestoreRequestState.RETRY_RESTORE) {
					// Failure follows the same retry rule as completion, so a queued
					// restartBilling still runs even when the previous restore failed.
					mRestoreRequestState = RestoreRequestState.RESTORING;
					Log.i("PUBLIS", "(billing)>>> Retry Restore");
					restoreTransactions();
				}
				else {
					mRestoreRequestState = RestoreRequestState.NOTHING_TO_DO;
					Log.i("PUBLIS", "(billing)>>>NOTHING_TO_DO");
				}
			} break;

			/** 購入通知の確認失敗メッセージ. */
			case 109: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_FAILED_CONFIRM_NOTIFICATIONS");
				// makeResult gives status 1100 here, while the purchase list from the message is
				// still passed on.
				doNotifyObserver( makeResult(msg.what, purchasedData) );
			} break;

			/** 課金機能が利用できない場合のエラーメッセージ. */
			case 110: {
				Log.i("PUBLIS", "(billing)Received BILLING_MESSAGE_FAILED_BILLING_UNAVAILABLE");
				doNotifyObserver( makeResultFromOneId(msg.what, contentId) ) ;
			} break;
			}// switch().

			Log.i("PUBLIS", "(billing)OUT BillingManager.handleMessage()");
		} // handleMessage().
	}; // Handler().

	/**
	 * コンストラクタです.<br>
	 * ・BillingServiceを生成します.<br>
	 * ・BillingServiceに、応答受信のためのBillingManagerのHandlerを設定します.<br>
	 * ・<b>ActivityContext</b>を設定して下さい.
	 *
	 * @param context 呼び元毎のActivityコンテクスト
	 */
	public BillingManager(Context context) {
		// The service keeps this manager and the context, and the handler is set immediately so
		// replies have somewhere to go.
		mBillingService = new BillingService(context, this);
		mBillingService.setResponseHandler(mResHandler);

		// マーケットAppの情報を取得するために、Packageマネージャーを保持する.
		this.mWeakRefPackageMgr = new WeakReference<PackageManager>( context.getPackageManager() );
	}

	/**
	 * タスクマネージャーとアカウントマネージャーを設定します.<br>
	 *
	 * @param taskMgr タスク実行用のManager
	 * @param accountMgr アカウント管理ログイン処理用のManager
	 */
	public void setManager(MGTaskManager taskMgr, MGAccountManager accountMgr) {
		// The parameter type is already MGTaskManager, so this test is false only for null, and a
		// null task manager raises ClassCastException. accountMgr is stored without a check.
		if ( !(taskMgr instanceof MGTaskManager) ) {
			throw new ClassCastException("passed not MGTaskManager reference");
		}
		else {
			this.mTaskManager = taskMgr;
			this.mAccountMgr = accountMgr;
		}
	}

	/**
	 * MainActivityを設定します(MainActivity以外は無視します).
	 * @param act : Activityのコンテクスト(null時は、本管理クラス上のポインタ情報はClearします)
	 */
	public void setMainActivity(Activity act) {
		// null drops the stored reference. An Activity other than MainActivity is ignored and
		// leaves the earlier one in place. handleSessionTimeout uses this activity only to show
		// version-up or maintenance dialogs.
		if (act == null) {
			if (this.mWeakRefMainActivity != null) {
				this.mWeakRefMainActivity.clear();
			}
			this.mWeakRefMainActivity = null;
		}
		else if (act instanceof MainActivity) {
			this.mWeakRefMainActivity = new WeakReference<Activity>(act);
		}
	}

	/**
	 * Activityの切り替わる度に、Manager側に設定して下さい.
	 * @param act : Activityのコンテクスト(null時は、本管理クラス上のポインタ情報はClearします)
	 */
	public void setActivity(Activity act) {
		// null drops the reference; it is also dropped by buyPageIntentResponse after each
		// purchase page.
		if (act == null) {
			if (this.mWeakRefActivity != null) {
				this.mWeakRefActivity.clear();
			}
			this.mWeakRefActivity = null;
		}
		else if (act instanceof Activity) {
			this.mWeakRefActivity = new WeakReference<Activity>(act);
		}
		else {
			throw new ClassCastException("passed argument of Activity didn't Activity class.");
		}
	}

	/**
	 * 購入画面を起動します.<br>
	 * 購入要求が処理中の場合は、購入要求失敗を通知します.
	 * @param context : Activityコンテクスト
	 * @param item : 書籍情報・事前にコンテンツManagerより取得済みのタイトルリスト項目
	 */
	public void startBilling(Context context, MGOnlineContentsListItem item) {
		Log.i("PUBLIS", "(billing)IN BillingManager.startBilling()");

		// 購入画面呼び出しの多重クリックの禁止.
		if (this.mAvailableRequestBilling) {
			launchPurchaseActivity(context, new BillingRequestId( item ), false);
			this.mAvailableRequestBilling = false;
		}
		else {
			Log.e("PUBLIS", "(billing)BillingRequest has been on going.");
			// 105:BILLING_MESSAGE_FAILED_REQUEST_PURCHASE
			doNotifyObserver( makeResultFromOneId(105, item.getContentsId()));
		}

		Log.i("PUBLIS", "(billing)OUT BillingManager.startBilling()");
	}

	/**
	 * 復元処理を開始します.<br>
	 * 復元処理中に呼ばれた場合は、完了後に再度復元を行います.
	 * @param context :コンテクスト
	 * @param item : 書籍情報・事前にコンテンツManagerより取得済みのタイトルリスト項目
	 */
	public void restartBilling(Context context, MGOnlineContentsListItem item) {
		Log.i("PUBLIS", "(billing)IN BillingManager.restartBilling()");

		// 復元処理実行中は、再要求として記録する.
		if (	this.mRestoreRequestState == 
				RestoreRequestState.RESTORING	||
				this.mRestoreRequestState ==
				RestoreRequestState.RETRY_RESTORE) {
			// Any number of calls during a restore collapse into a single RETRY_RESTORE, so at
			// most one extra restore follows the current one.
			this.mRestoreRequestState = RestoreRequestState.RETRY_RESTORE;
			Log.i("PUBLIS", "(billing)>>> Set RETRY_RESTORE");
		}
		else {
			// 復元処理が開始される場合
			this.mRestoreRequestState = RestoreRequestState.RESTORING;
			
			// The state is set before launching, so a call that arrives while the activity is
			// still starting is treated as a retry.
			launchPurchaseActivity(context, new BillingRequestId(item), true);
			Log.i("PUBLIS", "(billing)>>> Set RESTORING");
			Log.i("PUBLIS", "(billing)OUT BillingManager.restartBilling()");
		}
	}

	/**
	 * [内部使用のみ]Activity呼出し（課金・復元に共通で使用）.<br>
	 *
	 * @param context コンテクスト
	 * @param reqId 発注する書籍・対象コンテンツ情報
	 * @param isRestart true:復元, false:通常
	 */
	private void launchPurchaseActivity(Context context, BillingRequestId reqId, boolean isRestart) {
		Log.i("PUBLIS", "android_product_id :" + reqId.mAndroidProductId);
		// A non-Activity context throws before any intent is built; in startBilling this also
		// leaves mAvailableRequestBilling true, because the assignment comes after this call.
		if ( !(context instanceof Activity) ) {
			throw new ClassCastException("This context is not Activity context.");
		}

		Intent intent = new Intent(context, BillingPurchaseActivity.class);
		// インテント情報.
		intent.putExtra(EXTRA_PRODUCT_ID, reqId);
		intent.putExtra(EXTRA_IS_RESTART_BILLING, isRestart);
		context.startActivity(intent);
	}
	
	/** 課金機能がサポートされているか.
	 * true:サポートしている/ false:サポートしていない. */
	public static boolean isBillingSupported() {
		return BillingService.isBillingSupported();
	}
	
	/**
	 * マーケットService接続状態.(BillingService)
	 * @return true:接続OK/false:接続NG
	 */
	public static boolean isBinded() {
		return BillingService.isReady();
	}
	
	/**
	 * MarketApp情報(アプリVer)から、旧Versionかを判定する.
	 * @return <b>true:</b> 旧Versionである, <b>false:</b> 新Versionである
	 */
	private boolean isOldMarketApp() {
		// The default -1 counts as old until checkMarketVersion stores a real code. For example,
		// 2002306 counts as old and 2002307 as new.
		return (mMarketAppVersionCode <= OLD_MARKET_APP_VERSION_CODE);
	}

	/**
	 * 購入リクエスト処理<br>
	 * @param reqId : 購入情報
	 * @param developerPayload : マーケットSDKに渡すペイロードです
	 */
	public void requestPurchase(BillingRequestId reqId, String developerPayload) {
		Log.i("PUBLIS", "(billing)IN BillingManager.requestPurchase()" + reqId.mAndroidProductId);

		// The outcome comes back later through mResHandler as one of the purchase codes, not as a
		// return value.
		mBillingService.requestPurchase(reqId, developerPayload);
		Log.i("PUBLIS", "(billing)OUT BillingManager.requestPurchase()");
	}

	/**
	 * 復元実処理.<br>
	 * 結果はHandler経由のメッセージで受け取る.
	 */
	public void restoreTransactions() {
		Log.i("PUBLIS", "(billing)IN BillingManager.restoreTransactions()");

		// The outcome arrives as code 6 or 107, whose cases also settle mRestoreRequestState.
		mBillingService.restoreTransactions();
		Log.i("PUBLIS", "(billing)OUT BillingManager.restoreTransactions()");
	}

	/**
	 * Activity再遷移フラグ更新（BillingPurchaseActivityから使用）
	 */
	public void setAvailableRequestBilling(boolean availableRequestBilling) {
		// アクセス許可クラスの確認.
		checkAccessorClass(BillingPurchaseActivity.class.getName());

		// A call from anywhere other than BillingPurchaseActivity throws before the flag changes.
		this.mAvailableRequestBilling = availableRequestBilling;
	}

	/** PurchaseActivityのResult値設定APIです. */
	public void setPurchaseActivityResult(BillingPurchaseActivity.ActivityResult actRet) {
		// アクセス許可クラスの確認.
		checkAccessorClass(BillingPurchaseActivity.class.getName());
		// mActivityResult is read only by makeResult, for code 0 when the market app counts as
		// old.
		mActivityResult = actRet;
	}

	/**
	 * 失敗通知を強制的に行う内部用APIです.<BR>
	 * @param errCode 通知するメッセージID
	 * @param contentsId 発注書籍ID文字列
	 */
	public void forceSendingError(int errCode, String contentsId) {
		// アクセス許可クラスの確認.
		checkAccessorClass(BillingPurchaseActivity.class.getName());

		// errCode becomes the message code, so makeResult gives status 1100 unless errCode is 0, 4
		// or 6.
		doNotifyObserver( makeResultFromOneId(errCode, contentsId) );
	}

	/**
	 * メソッド実行要求クラスの確認を行い、不一致な場合は例外処理します.<br>
	 * StackTraceで、BillingManager以外の最初の呼出し元クラスを確認する.<BR>
	 * @param invokedClassName 呼出しを許可するクラス名
	 */
	private void checkAccessorClass( String invokedClassName) {
		// アクセス許可クラスの確認.
		StackTraceElement[] stElements = (new Throwable()).getStackTrace();
		// The first frames are this method and the public setter that called it, both in
		// BillingManager, and contains also skips its inner classes. The first frame outside
		// BillingManager decides the outcome: a name containing the allowed class, such as
		// BillingPurchaseActivity$2, ends the loop, and anything else, such as MainActivity,
		// throws.
		for (StackTraceElement ele : stElements) {
			String className = ele.getClassName();
			Log.i("PUBLIS", "(billing)>>> invoking from:" + className);

			// 自クラス名はSkip
			if ( className.contains(BillingManager.class.getName())) {
				continue;
			}
			// 許可クラス名は、許可が出る
			else if ( className.contains(invokedClassName)) { // NOTE:内部クラスも許可するため、equalsではなくcontainsにする.
				break;
			}

			throw new RuntimeException("Method can only be invoked from BillingPurchaseActivity class.");
		}
	}

	/**
	 * マーケットのAppのバージョンを確認します.<br>
	 * 取得できた場合はmMarketAppVersionCodeにセットします.
	 */
	private void checkMarketVersion() {
		PackageManager pManager = (this.mWeakRefPackageMgr != null) ? this.mWeakRefPackageMgr.get() : null;
		if ( pManager != null ) {
			// Resolves whichever installed service answers the market billing bind action, then
			// reads the versionCode of the package that hosts it.
			Intent intAriketSVC = new Intent("com.android.vending.billing.MarketBillingService.BIND");
			ResolveInfo rInfo = pManager.resolveService(intAriketSVC, 0);

			// When no service resolves, or the package manager reference is gone,
			// mMarketAppVersionCode keeps its earlier value, which is -1 if never set.
			if (rInfo == null) {
				Log.w("PUBLIS", "(billing)Couldn't find ResolveInfo for AndroidMarket.");
			}
			else {
				try {
					// 存在するので、アプリ側のバージョンを採取する.
					PackageInfo mpInfo = pManager.getPackageInfo( rInfo.serviceInfo.packageName, 0);
					mMarketAppVersionCode = mpInfo.versionCode;
					Log.i("PUBLIS", "(billing)AndroidMarketVersionCode:" + Integer.toString(mMarketAppVersionCode));
				}
				// パッケージが見つからない場合.
				catch (PackageManager.NameNotFoundException e) {
					// The version also stays unchanged here, so isOldMarketApp keeps treating the
					// market app as old while the code is -1.
					Log.w("PUBLIS", "(billing)" + e.getClass().getName() + ":" + (e.getMessage() != null ? e.getMessage() : ""));
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * タイムアウト処理の定型処理です.
	 */
	private void handleSessionTimeout(Object obj) {
		Log.i("PUBLIS", "(billing)IN handleSessionTimeout()");

		// NOTE:認証後に再実行するメッセージをリストへまとめる.
		final ArrayList<Message> pendingBillingMessage = new ArrayList<Message>();

		// オブジェクト毎に処理ハンドラを当てはめる.
		int what = -1;
		// The job type chooses code 1 or 2, so the same handleMessage case repeats the server
		// request with a fresh token. An object of neither type keeps -1, which no case handles.
		if (obj instanceof IBillingGenerateNoncePostJob) {
			what = 1; // BILLING_MESSAGE_GENERATE_NONCE
		}
		else if (obj instanceof IBillingPurchaseStateChangedJob) {
			what = 2; // BILLING_MESSAGE_ASK_VERIFY
		}

		// Add Queue
		pendingBillingMessage.add(mResHandler.obtainMessage(what, obj));

		// キューが1件以下の場合のみauth()を実行する.
		if (pendingBillingMessage.size() <= 1) {
			Log.i("PUBLIS", "(billing)>>>> Execute auth() : " + Integer.toString(pendingBillingMessage.size()));

			// access_tokenの取得.
			mAccountMgr.auth(new MGAccountManager.AccountManagerAuthListener() {

				@Override
				public void OnAuth(boolean result, final int authcode, String httpResponse) {
					Log.i("PUBLIS", "(billing)IN OnAuth() : " + httpResponse);

					// 認証実処理結果を判定.
					int val = MGConnectionManager.getResponseStateByCode(httpResponse);
					// 認証OK.
					if (val == 0) {
						// 保留中のメッセージを順に再送する.
						for (int i = 0; i < pendingBillingMessage.size(); ++i) {
							Message msg = pendingBillingMessage.get(i);
							// Pending messages are spaced 500 ms apart: the first is sent at once,
							// the second after 500 ms, the third after 1000 ms.
							mResHandler.sendMessageDelayed(msg, i * 500);
						}
					}
					// 認証失敗.
					else {
						// Dialogs need the registered MainActivity; without one, no dialog
						// appears, but the pending jobs still receive their failure replies.
						Activity act = null;
						if (mWeakRefMainActivity != null) {
							act = (Activity)mWeakRefMainActivity.get();
						}

						// バージョンアップ必要の場合(-17).
						if ((act != null) && (val == -17)) {
							MGDialogManager.showApplicationVersionUpDlg(act, null);
						}

						// メンテナンスの場合(-24).
						if ((act != null) && (val == -24)) {
							MGDialogManager.showMaintenanceModeDialog(act, null);
						}

						// 保留中のジョブへ失敗を返す.
						for (int i = 0; i < pendingBillingMessage.size(); ++i) {
							final Message msg = pendingBillingMessage.get(i);
							(new Handler()).postDelayed(new Runnable() {
								@Override
								public void run() {
									if (msg.obj instanceof IBillingGenerateNoncePostJob) {
										((IBillingGenerateNoncePostJob)msg.obj).postGenerateNonce(-1L);
									}
									else if (msg.obj instanceof IBillingPurchaseStateChangedJob) {
										((IBillingPurchaseStateChangedJob)msg.obj).replyConfirmNotification(null);
									}
									else {
										new RuntimeException(
												"BillingManager.handleSessionTimeout(): Unknown interface object");
									}
								}
							}, i * 500);
						} // for().
					}

					// Clearing the list does not cancel anything, because the queued Messages and
					// Runnables already hold their own references.
					pendingBillingMessage.clear();  //クリア

					Log.i("PUBLIS", "(billing)OUT OnAuth()");
				}

				@Override
				public boolean showErrorDialog(int code, String httpResponse) {
					return false;
				}
			});
		}
		else {
			Log.i("PUBLIS", "(billing)>>>> Not execute auth() : " + Integer.toString(pendingBillingMessage.size()));
		}

		Log.i("PUBLIS", "(billing)OUT handleSessionTimeout()");
	}

	/**
	 * startIntentSenderForResultのシグネチャ.
	 */
	private static final Class[] START_INTENT_SENDER_FOR_RESULT_SIG =
			new Class[] { IntentSender.class, int.class, Intent.class, int.class, int.class, int.class };

	/**
	 * 購入画面のPendingIntentを起動します.
	 */
	void buyPageIntentResponse(Activity activity, PendingIntent pendingIntent, Intent intent) {
		Log.i("PUBLIS", "(billing)IN BillingManager.buyPageIntentResponse()");
		if (activity != null) {
			Method startInMethod = null; // 次の参照メソッド.

			try {
				// The method is looked up by reflection with the exact six-parameter signature. A
				// SecurityException or NoSuchMethodException leaves it null, which selects
				// PendingIntent.send below.
				startInMethod = activity.getClass().getMethod("startIntentSenderForResult",
						START_INTENT_SENDER_FOR_RESULT_SIG);
			}
			catch (SecurityException e) {
			}
			catch (NoSuchMethodException e) {
			}

			if (startInMethod != null) {
				try {
					// The arguments are the sender, request code 999, the fill-in intent and three
					// zero flag values; 999 is the request code the activity receives in
					// onActivityResult.
					Object[] startIntentSenderArgs = new Object[] { pendingIntent.getIntentSender(),
							Integer.valueOf(999), intent, Integer.valueOf(0), Integer.valueOf(0),
							Integer.valueOf(0) };

					startInMethod.invoke(activity, startIntentSenderArgs);
				}
				catch (Exception e) {
					Log.e("PUBLIS", "(billing)error starting activity", e);
				}
			}
			else {
				try {
					// In the fallback, the PendingIntent is sent with the activity only as
					// context, so no result comes back through onActivityResult.
					pendingIntent.send(activity, 0, intent);
				}
				catch (PendingIntent.CanceledException e) {
					Log.e("PUBLIS", "(billing)error starting activity", e);
				}
			}

			// 掃除: Activityの参照を解放する.
			mWeakRefActivity.clear();
			mWeakRefActivity = null;

			Log.i("PUBLIS", "(billing)OUT BillingManager.buyPageIntentResponse()");
		}
	}

	/**
	 * 処理結果をObserverへNotifyします.
	 */
	protected void doNotifyObserver(BillingPurchaseResult result) {
		// A null result is skipped. setChanged is required because Observable delivers nothing
		// without it, and observers run synchronously on this thread.
		if (result != null) {
			setChanged();
			notifyObservers(result);
			clearChanged();
		}
	}

	/**
	 * Notify通知時の引数を生成するAPIです.<br>
	 * @param msg : 渡したい結果メッセージ
	 * @param contentId : 処理対象のID
	 */
	protected BillingPurchaseResult makeResultFromOneId(int msg, String contentId) {
		BillingPurchaseResult result;
		// IDが引数で渡されているタイプ
		if (contentId != null) {
			// A non-null ID becomes a one-element list; a null ID gives a result whose list is
			// null.
			ArrayList<PurchasedData> purchasedData = new ArrayList<PurchasedData>();
			purchasedData.add(new PurchasedData(contentId, -1));
			result = makeResult(msg, purchasedData);
		}
		else {
			result = makeResult(msg, (ArrayList<PurchasedData>)null);
		}
		return result;
	}

	/**
	 * Notify通知時の引数を生成するAPIです.
	 * @param msg : 渡したい結果メッセージ
	 * @param purchasedData : 完了した情報の一覧リスト
	 */
	protected BillingPurchaseResult makeResult(int msg, ArrayList<PurchasedData> purchasedData) {
		Log.i("PUBLIS", "(billing)IN BillingManager.makeResult()");

		// 完了ステータス(1000:成功, 1100:失敗)
		int result = 1100;
		switch (msg) {
		// --------------------
		// 【購入完了の場合】
		// --------------------
		case 0: {
			// Example: version code -1 and activity result ERROR give status 1100 and code 105, so
			// observers see a failed purchase request. A market app newer than 2002306 gives 1000
			// whatever the activity reported.
			if ( isOldMarketApp() ) {
				if ( mActivityResult.equals(BillingPurchaseActivity.ActivityResult.ERROR) ) {
					result = 1100;
					msg = 105; // BILLING_MESSAGE_FAILED_REQUEST_PURCHASE
				}
				else {
					result = 1000;
				}
			}
			else {
				result = 1000;
			}
		} break;
		// --------------------
		// 【購入・復元処理完了の場合】
		// --------------------
		case 4:
		case 6: {
			result = 1000;
		} break;
		}

		Log.i("PUBLIS",
				"(billing) msg:" + Integer.toString(msg) + ", result:"
				+ Integer.toString(result) + ", purchasedData"
				+ (purchasedData != null ? "available(" + Integer.toString(purchasedData.size()) + ")" : "null"));
		Log.i("PUBLIS", "(billing)OUT BillingManager.makeResult()");

		// msg may have been changed above, so observers can receive a different code from the one
		// the handler received.
		return new BillingPurchaseResult(result, msg, purchasedData);
	}

	/**
	 * 掃除 clear
	 */
	public void clear() {
		// The service, task manager and package manager references are set to null, and nothing in
		// this class creates them again, so a new BillingManager is needed after clear.
		mBillingService.unbind();
		mBillingService = null;
		mTaskManager = null;

		// Resetting the state discards any queued restore retry.
		mRestoreRequestState = RestoreRequestState.NOTHING_TO_DO;

		// 掃除：WeakReference.
		mWeakRefPackageMgr.clear();
		mWeakRefPackageMgr = null;

		setActivity(null);
		setMainActivity(null);

		// All observers are removed, so later results reach no one.
		this.deleteObservers();  //observer登録のcleanup
	}
}
