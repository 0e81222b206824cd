package com.selletor.ebook.reader.inapp_billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "billing";

	private static IMarketBillingService mService;
	private final int PENDING_RETRY_LIMIT = 3;
	private static boolean mBillingSupported = false;
	private static int mPendingRetryCount = 0;
	private static int mLastStartId = -1;
	private static Handler mResHandler = null;

	private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
	private static LinkedList<Integer> mStartIds = new LinkedList<Integer>();

	public BillingService() {
		Log.i("PUBLIS", "(billing)IN-OUT BillingService()");
	}
	public BillingService(Context ctx, BillingManager mgr) {
		Log.i("PUBLIS", "(billing)IN BillingService(ctx, mgr)");
		// The base context has to be attached before bindService and getPackageName can work on an
		// instance created directly rather than by the system.
		attachBaseContext(ctx);
		BillingService.this.bindToMarketBillingService();
		
		Log.i("PUBLIS", "(billing)OUT BillingService(ctx, mgr)");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service. It is driven only through
		// start intents and direct calls.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("PUBLIS", "(billing)ThreadId : " + Long.toString(Thread.currentThread().getId()));
		handleCommand(intent, startId);
	}

	public void handleCommand(Intent intent, int startId) {
		final String action = intent.getAction();
		Log.i("PUBLIS", "(billing)IN handleCommand() action: " + action);
		
		// Rebinds whenever not ready, including when a connection exists but billing was found
		// unsupported.
		if (!isReady()){
			BillingService.this.bindToMarketBillingService();
		}
		// Start ids are recorded before dispatch, so the removeStartId done when each piece of
		// work finishes can decide when to stop the service.
		addStartId(startId);
		
		if ("com.selletor.ebook.reader.inapp_billing.CONFIRM_NOTIFICATION".equals(action)) {
			// Notifications are confirmed after the purchase state change has been handled.
		} else if ("com.selletor.ebook.reader.inapp_billing.GET_PURCHASE_INFORMATION".equals(action)) {
			String[] notifyId = { intent.getStringExtra("notification_id") };
			getPurchaseInformation(startId, notifyId);

		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			purchaseStateChanged(startId, signedData, signature);

		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			long requestId = intent.getLongExtra("request_id", -1);
			// A missing response_code defaults to RESULT_ERROR. A missing request_id defaults to
			// -1, which matches no sent request.
			int responseCodeIndex = intent.getIntExtra("response_code",
															BillingConsts.ResponseCode.RESULT_ERROR.ordinal());
			BillingConsts.ResponseCode responseCode = BillingConsts.ResponseCode.valueOf(responseCodeIndex); 
			checkResponseCode(requestId, responseCode);
			// RESPONSE_CODE work finishes synchronously, so its start id is released here. The
			// other actions release theirs when their job or request completes.
			removeStartId(startId);
		}
		Log.i("PUBLIS", "(billing)OUT handleCommand()");
	}


	/**
	 * Connects the service object to the remote billing service.
	 * 
	 * @return true if the bind succeeded; false otherwise
	 */
	private boolean bindToMarketBillingService() {
		Log.i("PUBLIS", "(billing)IN bindToMarketBillingService()");
		
		try {
			Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
			intent.setPackage("com.android.vending");
			boolean bindResult = bindService(intent, this, Context.BIND_AUTO_CREATE);
			Log.i("PUBLIS", "(billing)bindResult - " + (bindResult ? "true" : "false"));

			if (bindResult) {
				Log.i("PUBLIS", "(billing)OUT bindToMarketBillingService() 1");
				return true;
			} else {
				Log.e("PUBLIS", "(billing)Could not bind to service.");
			}
		} catch (SecurityException e) {
			Log.e("PUBLIS", "(billing)Security exception: " + e);
		}	
		Log.i("PUBLIS", "(billing)OUT bindToMarketBillingService() 2");
		return false;
	}

	/**
	 * Releases the connection to the Market Billing Service.
	 */
	private void releaseMarketBillingService() {
		Log.i("PUBLIS", "(billing)IN releaseMarketBillingService()");
		// Nothing happens when mService is already null, so repeated calls have no effect.
		if (mService != null) {
			try{
				// unbindService throws IllegalArgumentException if this connection is not bound.
				// The state below is cleared either way.
				unbindService(this);
			} catch (IllegalArgumentException e){
				Log.e("PUBLIS", "(billing)"
						+ e.getClass().getName() + ":" + ((e.getMessage() != null) ? e.getMessage() : "")
						);
			}
			mService = null;
			mBillingSupported = false;
			Log.i("PUBLIS", "(billing)OUT releaseMarketBillingService()");
		}
	}


	/**
	 * Verifies that the service connection is valid. If not, tries to connect to it.
	 * The request is sent if the connection is valid; the request fails if the connection is invalid.
	 * 
	 * @return true if the service connection is good; false if the service connection is invalid.
	 * 
	 */
	private boolean checkMarketServiceConnection() {
		boolean ret = true;
		// Only the binding is checked here, not billing support.
		if (!isConnected()){
			bindToMarketBillingService();
			// When disconnected, a bind is started and 7 is posted. The caller gets false and must
			// not run the request now.
			setResultMessage(7, -1);
			ret = false;
		}
		return ret;
	}

	/**
	 * Sends the command message with specified argument.
	 * 
	 * @param which what kind of message will be sent
	 * @param obj argument which sent to UI layer implemented by the app.
	 */
	private void sendMessage(int which, Object obj) {
		// Messages are dropped while no handler is set, for example after unbind() clears it.
		if (mResHandler != null) {
			mResHandler.sendMessage(mResHandler.obtainMessage(which, obj));
		}
	}

	/**
	 * Convenience function to send only status message to UI layer.
	 * 
	 * @param res
	 * @param startId
	 */
	private void setResultMessage(final int res, int startId) {
		setResultMessage(res, null, startId);
	}

	private void setResultMessage(final int res, Object obj, int startId) {
		Log.i("PUBLIS", "(billing)IN setResultMessage()");
		Log.i("PUBLIS", "(billing)response:" + Integer.toString(res));
		sendMessage(res, obj);
		removeStartId(startId);
		Log.i("PUBLIS", "(billing)OUT setResultMessage()");
	}

	
	/**
	 *  APIs of server communications using MarketBillingService.
	 */

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(BillingRequestId requestId, String developerPayload) {
		RequestPurchase req = new RequestPurchase(requestId, developerPayload);
		boolean ret = false;
		if (checkMarketServiceConnection()) {
			ret = req.runRequest();
		} else {
			// checkMarketServiceConnection has already posted 7. SERVICE_UNAVAILABLE then maps to
			// 5, sent with the content id.
			req.sendErrorMessage(BillingConsts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}
		return ret;
	}

	public boolean restoreTransactions() {
		IBillingGenerateNoncePostJob job = new IBillingGenerateNoncePostJob() {
			public void postGenerateNonce(long nonce) {
				Log.i("PUBLIS", "(billing)IN postGenerateNonce(ResoreTransactions): " + nonce);
				
				// A nonce of -1 means generation failed. The restore is then reported as 107
				// without contacting the market service.
				if (nonce == -1){
					setResultMessage(107, -1);
				} else {
					new RestoreTransactions(nonce).runRequest();
				}
				Log.i("PUBLIS", "(billing)OUT postGenerateNonce(ResoreTransactions): " + nonce);
			}
		};
		if (checkMarketServiceConnection()){
			// The job goes to the response handler as message 1. The restore runs only when
			// postGenerateNonce is called on it.
			sendMessage(1, job);
		} else {
			setResultMessage(107, -1);
		}
		// Always returns true; the outcome is reported later through the handler.
		return true;
	}

	private boolean confirmNotifications(int startId, final String[] notifyIds, ArrayList<BillingPurchaseResult.PurchasedData> purchasedData) {
		return new ConfirmNotifications(startId, notifyIds, purchasedData).runRequest();
	}

	private boolean getPurchaseInformation(final int startId, final String[] notifyIds) {
		IBillingGenerateNoncePostJob job = new IBillingGenerateNoncePostJob() {
			public void postGenerateNonce(long nonce) {
				Log.i("PUBLIS", "(billing)IN replyGetPurchaseInformation: " + nonce);
				
				if (nonce == -1L){
					setResultMessage(103, startId);
				} else {
					new GetPurchaseInformation(startId, notifyIds, nonce).runRequest();
				}
				Log.i("PUBLIS", "(billing)OUT replyGetPurchaseInformation: " + nonce);
			}
		};
		Log.i("PUBLIS", "(billing)mResHandler=" + ((mResHandler == null) ? "null" : "available"));
		// With no response handler set, sendMessage drops the job and no purchase information
		// request is made.
		sendMessage(1, job);

		return true;
	}

	private void purchaseStateChanged(int startId, String signedData, String signature) {
		IBillingPurchaseStateChangedJob job = new PurchaseStateChangedJob(startId, signedData, signature); 
		sendMessage(2, job);
	}

	private void checkResponseCode(long requestId, BillingConsts.ResponseCode responseCode) {
		BillingRequest request = getSentRequest(requestId);
		// Unknown or already answered request ids are ignored. The request is removed after
		// handling, so a repeated response for the same id does nothing.
		if (request != null) {
			Log.d("PUBLIS", request.getClass().getSimpleName() + ": " + responseCode);
			request.responseCodeReceived(responseCode);
			removeSentRequest(request);
		}
	}

	/**
	 * Runs any pending requests that are waiting for a connection to the
	 * service to be established. This runs in the main UI thread.
	 */
	@Deprecated
	private void runPendingRequests() {
		Log.i("PUBLIS", "(billing)IN runPendinRequests()");
		
		int maxStartId = -1;
		for (;;) {
			BillingRequest request = peekPendingRequest();
			if (request == null) {
				break;
			}
			if (request.runIfConnected()) {
				removePendingRequest(request);
				if (maxStartId < request.getStartId()) {
					maxStartId = request.getStartId();
				}
			} else {
				if (mPendingRetryCount <= PENDING_RETRY_LIMIT) {
					if (bindToMarketBillingService()) {
						mPendingRetryCount++;
						return;
					}
				}
				removePendingRequest(request);
				request.onBindToMarketError();
			}
		}
		if (maxStartId >= 0) {
			Log.i("PUBLIS", "(billing)stopping service, startId: " + maxStartId);
			stopSelf(maxStartId);
		}
		Log.i("PUBLIS", "(billing)OUT runPendinRequests()");
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.i("PUBLIS", "(billing)IN onServiceConnected()");
		// A second connection callback is ignored while mService is set.
		if (mService == null){
			mService = IMarketBillingService.Stub.asInterface(service);
			// The UI is told the connection is up (10) before billing support is known.
			setResultMessage(10, null, -1);
			// Support is reset so isReady() stays false until the check below answers.
			mBillingSupported = false;
			CheckBillingSupported request = new CheckBillingSupported();
			try {
				// run() is called directly instead of runRequest(). runIfConnected() needs
				// isReady(), and isReady() stays false until this call sets mBillingSupported.
				request.run();
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
			Log.i("PUBLIS", "(billing)OUT onServiceConnected()");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.i("PUBLIS", "(billing)IN onServiceDisconnected()");
		Log.w("PUBLIS", "(billing)Billing service disconnected");
		// This only happens when billing had been confirmed. The UI gets 101 for the last recorded
		// start id, and every sent request gets a bind error and is dropped, so no later response
		// can match it.
		if (mBillingSupported) {
			// Send FAILED_BIND_TO_MARKET
			setResultMessage(101, mLastStartId);

			// Report a bind error for every sent request and drop it
			for (Iterator<Map.Entry<Long, BillingRequest>> iterator = mSentRequests.entrySet().iterator(); iterator.hasNext();){
				Map.Entry<Long, BillingRequest> entry = iterator.next();
				BillingRequest request = entry.getValue();
				request.onBindToMarketError();
				// Removing through the iterator avoids ConcurrentModificationException while
				// walking mSentRequests.
				iterator.remove();
			}
			Log.w("PUBLIS", "(billing)send FAILED_BIND_TO_MARKET");
		}
		// Release clears mService and the support flag, so isReady() stays false until the new
		// connection's CheckBillingSupported succeeds.
		releaseMarketBillingService();
		bindToMarketBillingService();
		Log.i("PUBLIS", "(billing)OUT onServiceDisconnected()");
		
	}
	
	public void unbind(){
		releaseMarketBillingService();
		clearLocalMember();
	}
	/**
	 * The members of the Billing class are static and outlive the application's life cycle,<br>
	 * so they are not cleared by GC and have to be cleared here explicitly.
	 */
	private void clearLocalMember(){
		mBillingSupported = false;
		mLastStartId = -1;
		mResHandler = null;
		mPendingRetryCount = 0;
		mPendingRequests.clear();
		mSentRequests.clear();
		mStartIds.clear();
	}

	/**
	 * @return true if service is bound and support Google IAB
	 */
	static final boolean isReady() {
		return mBillingSupported && (mService != null);
	}

	static final boolean isBillingSupported(){
		return mBillingSupported;
	}
	private final boolean isConnected(){
		return mService != null;
	}

	/**
	 * Set Handler for returnning response code from BillingService.
	 * @param handler
	 */
	public void setResponseHandler(Handler handler) {
		mResHandler = handler;
	}

	/**
	 * Registers the specified request and its request ID into a map of sent requests.
	 * Then you can get hold of it using its unique request ID when the response is received.
	 * 
	 * @param req Object have marketBillingService request
	 * 
	 * @see BillingService.BillingRequest
	 */
	private void addSentRequest(BillingRequest req) {
		if (req != null) {
			// Requests are keyed by request id, so a second request with the same id replaces the
			// first.
			mSentRequests.put(req.getRequestId(), req);
		}
	}

	/**
	 * Gets BillingRequest object from the specified request id.
	 * 
	 * @param requestId RequestId which is created by MarketBillingService.
	 * @return if requestId is in the list, return BillingRequest
	 * 
	 * @see BillingService.BillingRequest
	 */
	private BillingRequest getSentRequest(long requestId) {
		return mSentRequests.get(requestId);
	}

	/**
	 * Removes the specified request from the map of sent requests.
	 * 
	 * @see BillingService.BillingRequest
	 */
	private void removeSentRequest(BillingRequest req) {
		if (req != null) {
			mSentRequests.remove(req.getRequestId());
		}
	}

	/**
	 * Pending requests are not queued; this does nothing.
	 */
	private void addPendingRequest(BillingRequest req) {
	}

	/**
	 * Get BillingRequest pending in Queue
	 * @return the first pending BillingRequest, or null
	 */
	private BillingRequest peekPendingRequest() {
		return mPendingRequests.peek();
	}

	/**
	 * Pending requests are not queued; this does nothing.
	 */
	private void removePendingRequest(BillingRequest req) {
	}

	/**
	 * Add service start Id for Billing Service
	 * @param id startId
	 */
	private void addStartId(int id){
		Log.i("PUBLIS", "(billing)IN addStartId :" + Integer.toString(id));
		// Ids of zero or less are not recorded, such as the -1 used by requests not started
		// through onStart.
		if(id > 0){
			mStartIds.add(id);
			mLastStartId = id;
		}
		Log.i("PUBLIS", "(billing)OUT addStartId :");
	}
	/**
	 * remove service start Id from Billing Service
	 * @param id startId
	 */
	private void removeStartId(int id){
		Log.i("PUBLIS", "(billing)IN removeStartId :" + Integer.toString(id));
		// -1 marks work not tied to a service start, and it never stops the service.
		if(id != -1){
			// The cast selects remove(Object). Without it, remove(int) would treat the start id as
			// a list index.
			mStartIds.remove((Integer)id);
			Log.i("PUBLIS", "(billing)left : " + Integer.toString(mStartIds.size()));
			if (mStartIds.size() == 0){
				// This runs only once no recorded start id is outstanding. stopSelfResult stops
				// the service only if mLastStartId is still the most recent start id delivered to
				// it.
				stopSelfResult(mLastStartId);
				Log.i("PUBLIS", "(billing)>>>> stop Service by:" + Integer.toString(mLastStartId));
			}
			Log.i("PUBLIS", "(billing)OUT removeStartId");
		}
	}
	
	/* for STATE_CHANGE_JOB */
	private class PurchaseStateChangedJob implements IBillingPurchaseStateChangedJob {
		private final int mStartId;
		private final String mSignature;
		private final String mSignedData;
		private final String[] mNotifyIds;

		public PurchaseStateChangedJob(int startId, String signedData, String signature) {
			mStartId = startId;
			mSignature = signature;
			mSignedData = signedData;
			// Notification ids are parsed once, when the job is created. Null means missing data
			// or a JSON error. An empty array means no order carried a notificationId.
			mNotifyIds = extractNotifyIds(signedData);
		}

		@Override
		public String getSignature() {
			return mSignature;
		}

		@Override
		public String getSignedData() {
			return mSignedData;
		}

		@Override
		public void replyConfirmNotification(ArrayList<BillingPurchaseResult.PurchasedData> purchasedData) {
			Log.i("PUBLIS", "(billing)replyConfirmNotification: " + mSignedData);
			// With notification ids, the purchase is confirmed with the market. Without them, the
			// verification result goes straight to the UI as 6 or 107.
			if (mNotifyIds != null && mNotifyIds.length > 0){
				// Confirm notification
				if (purchasedData == null){
					// Failed extract transactionId
					setResultMessage(102, mStartId);
				} else {
					confirmNotifications(mStartId, mNotifyIds, purchasedData);
				}
			} else {
				// Verificate Response pattern
				if (purchasedData == null){
					setResultMessage(107, mStartId);
				} else {
					setResultMessage(6, purchasedData, mStartId);
				}
			}
		}

		private String[] extractNotifyIds(String signedData) {
			String[] notifyIds = null;
			if(signedData != null){
				Log.i("PUBLIS", "(billing)signedData: " + signedData);
				JSONArray jTransactionsArray = null;
				int numTransactions = 0;
				try {
					JSONObject jObject = new JSONObject(signedData);
					// optJSONArray gives null when "orders" is absent or not an array. That leaves
					// zero transactions and an empty result.
					jTransactionsArray = jObject.optJSONArray("orders");
					if (jTransactionsArray != null) {
						numTransactions = jTransactionsArray.length();
					}
				} catch (JSONException e) {
					return notifyIds;
				}

				ArrayList<String> notifyList = new ArrayList<String>();
				for (int i = 0; i < numTransactions; ++i) {
					JSONObject jElement;
					try {
						jElement = jTransactionsArray.getJSONObject(i);
						if(jElement.has("notificationId")){
							String notifyId = jElement.getString("notificationId");
							notifyList.add(notifyId);
						}
					} catch (JSONException e) {
						Log.e("PUBLIS", "(billing)JSON exception: ", e);
						// One malformed order discards all ids collected so far and returns null.
						return notifyIds;
					}
				}
				notifyIds = notifyList.toArray(new String[ notifyList.size() ]);
			} else {
				Log.e("PUBLIS", "(billing)data is null");
			}
			return notifyIds;
		}
	}
	
	/**
	 *  Restores the transactions of the user.
	 */
	class RestoreTransactions extends BillingRequest {
		private final long mNonce;

		public RestoreTransactions(long nonce) {
			// This object is never created as a side effect of starting this
			// service so we pass -1 as the startId to indicate that we should
			// not stop this service after executing this request.
			super(-1);
			mNonce = nonce;
		}

		@Override
		protected long run() throws RemoteException {
			Log.i("PUBLIS", "(billing)IN RestoreTransactions.run()");
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong("NONCE", mNonce);
			Bundle response = mService.sendBillingRequest(request);
			Log.i("PUBLIS", "(billing)OUT RestoreTransactions.run()");
			return response.getLong("REQUEST_ID", -1);
		}

		@Override
		protected void mapErrorMessage() {
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_BILLING_UNAVAILABLE,	107);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_DEVELOPER_ERROR,		107);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_SERVICE_UNAVAILABLE,	107);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_ERROR,				107);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_USER_CANCELED,		107);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_ITEM_UNAVAILABLE,		106);
		}

		@Override
		protected void responseCodeReceived(BillingConsts.ResponseCode responseCode) {
			if (responseCode != BillingConsts.ResponseCode.RESULT_OK) {
				setResultMessage(getErrorMessage(responseCode, 104), getStartId());
			} else {
				removeStartId(getStartId());
			}
		}
	}

	class GetPurchaseInformation extends BillingRequest {
		final String[] mNotifyIds;
		long mNonce;

		public GetPurchaseInformation(int startId, String[] notifyIds, long nonce) {
			super(startId);

			mNotifyIds = notifyIds;
			mNonce = nonce;
		}

		@Override
		protected long run() throws RemoteException {
			Log.i("PUBLIS", "(billing)IN GetPurchaseInformation.run()");
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", mNonce);
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
			Bundle response = mService.sendBillingRequest(request);
			Log.i("PUBLIS", "(billing)OUT GetPurchaseInformation.run()");
			return response.getLong("REQUEST_ID", -1);
		}

		@Override
		protected void mapErrorMessage() {
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_BILLING_UNAVAILABLE,	110);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_DEVELOPER_ERROR,		104);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_ITEM_UNAVAILABLE,		106);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_SERVICE_UNAVAILABLE,	104);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_ERROR,				104);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_USER_CANCELED,		104);
		}

		@Override
		protected void responseCodeReceived(BillingConsts.ResponseCode responseCode) {
			if (responseCode != BillingConsts.ResponseCode.RESULT_OK) {
				setResultMessage(getErrorMessage(responseCode, 104), getStartId());
			} else {
				removeStartId(getStartId());
			}
		}
	}

	class ConfirmNotifications extends BillingRequest {
		final String[] mNotifyIds;
		final ArrayList<BillingPurchaseResult.PurchasedData> mPurchasedData;

		public ConfirmNotifications(int startId, String[] notifyIds, ArrayList<BillingPurchaseResult.PurchasedData> purchasedData) {
			super(startId);

			mNotifyIds = notifyIds;
			mPurchasedData = purchasedData;
		}

		@Override
		protected long run() throws RemoteException {
			Log.i("PUBLIS", "(billing)IN ConfirmNotifications.run()");
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
			Bundle response = mService.sendBillingRequest(request);
			Log.i("PUBLIS", "(billing)OUT ConfirmNotifications.run()");
			return response.getLong("REQUEST_ID", -1);
		}

		@Override
		protected void mapErrorMessage() {
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_BILLING_UNAVAILABLE,	110);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_DEVELOPER_ERROR, 		109);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_ITEM_UNAVAILABLE,		109);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_SERVICE_UNAVAILABLE,	109);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_ERROR,				109);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_USER_CANCELED,		109);
		}

		@Override
		protected void responseCodeReceived(BillingConsts.ResponseCode responseCode) {
			if (responseCode != BillingConsts.ResponseCode.RESULT_OK) {
				setResultMessage(getErrorMessage(responseCode, 109), mPurchasedData, getStartId());
			} else {
				// Success reports 4 along with the purchase data that was confirmed.
				setResultMessage(4, mPurchasedData, getStartId());
			}
		}
	}

	class RequestPurchase extends BillingRequest {
		public final BillingRequestId mRequestId;
		public final String mDeveloperPayload;

		public RequestPurchase(BillingRequestId requestId) {
			this(requestId, null);
		}

		public RequestPurchase(BillingRequestId requestId, String developerPayload) {
			// This object is never created as a side effect of starting this
			// service so we pass -1 as the startId to indicate that we should
			// not stop this service after executing this request.
			super(-1);
			mRequestId = requestId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Log.i("PUBLIS", "(billing)IN RequestPurchase.run()");
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", mRequestId.mAndroidProductId);

			// Note that the developer payload is optional.
			if (mDeveloperPayload != null) {
				request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
			}
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
			// Without a PURCHASE_INTENT this returns -1, so nothing is tracked. Otherwise the
			// intent is posted to the handler as message 3.
			if (pendingIntent == null) {
				Log.i("PUBLIS", "(billing)OUT RequestPurchase.run() 1");
				return -1;
			} else {
				sendMessage(3, pendingIntent);
				Log.i("PUBLIS", "(billing)OUT RequestPurchase.run() 2");
				return response.getLong("REQUEST_ID", -1);
			}
		}

		@Override
		protected void onBindToMarketError() {
			Log.i("PUBLIS", "(billing)IN RequestPurchse.onBindToMarketError()");
			// Uses isBillingSupported() rather than isReady(). An unsupported device reports 110,
			// while a supported but disconnected one reports 5.
			if (!isBillingSupported()) {
				sendErrorMessage(BillingConsts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
			} else {
				sendErrorMessage(BillingConsts.ResponseCode.RESULT_USER_CANCELED);
			}
			Log.i("PUBLIS", "(billing)OUT RequestPurchse.onBindToMarketError()");
		}

		@Override
		protected void mapErrorMessage() {
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_BILLING_UNAVAILABLE, 	110);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_DEVELOPER_ERROR,		105);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_ITEM_UNAVAILABLE,		106);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_SERVICE_UNAVAILABLE,	5);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_USER_CANCELED,		5);
			mMsgMapping.put(BillingConsts.ResponseCode.RESULT_ERROR,				105);
		}
		
		@Override
		public void sendErrorMessage(BillingConsts.ResponseCode res) {
			if (mMsgMapping.size() > 0){
				// Unlike the base version, this passes the content id along with the mapped
				// message.
				setResultMessage(mMsgMapping.get(res), mRequestId.mContentsId, getStartId());
			}
		}

		@Override
		protected void responseCodeReceived(BillingConsts.ResponseCode responseCode) {
			Log.i("PUBLIS", "(billing)IN RequestPurchase.responseCodeReceived()");
			if (responseCode != BillingConsts.ResponseCode.RESULT_OK) {
				setResultMessage(getErrorMessage(responseCode, 105),
								 mRequestId.mContentsId, getStartId());
			} else {
				setResultMessage(0,
								 mRequestId.mContentsId, getStartId());
			}
			Log.i("PUBLIS", "(billing)OUT RequestPurchase.responseCodeReceived()");
		}
	}

	class CheckBillingSupported extends BillingRequest {
		public CheckBillingSupported() {
			// This object is never created as a side effect of starting this
			// service so we pass -1 as the startId to indicate that we should
			// not stop this service after executing this request.
			super(-1);
		}

		@Override
		protected long run() throws RemoteException {
			Log.i("PUBLIS", "(billing)IN CheckBilliingSupported.run()");
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			Bundle response = mService.sendBillingRequest(request);
			int responseCode = response.getInt("RESPONSE_CODE");
			// Billing counts as supported only if the raw code equals the ordinal of RESULT_OK;
			// codes are compared as enum ordinals.
			mBillingSupported = (responseCode == BillingConsts.ResponseCode.RESULT_OK.ordinal());
			Log.i("PUBLIS", "(billing)mBillingSupported :" + (!mBillingSupported ? "false" : "true"));
			Log.i("PUBLIS", "(billing)OUT CheckBilliingSupported.run()");
			// When billing is unsupported the connection is dropped, so isConnected() also turns
			// false and later requests start a rebind.
			if (!mBillingSupported){
				releaseMarketBillingService();
			}
			// Returns -1, so this request is never placed in mSentRequests.
			return -1;
		}
	}

	/**
	 * Base class for making requests to Market Billing Service.
	 */
	abstract class BillingRequest {
		protected long mRequestId;
		private final int mStartId;
		protected HashMap<BillingConsts.ResponseCode, Integer> mMsgMapping = new HashMap<BillingConsts.ResponseCode, Integer>();

		/**
		 * @param startId
		 *            an identifier for the invocation instance of this service.
		 *            This is used by the {@link GetPurchaseInformation}
		 *            and {@link ConfirmNotifications} requests. If this request
		 *            does not use this, pass -1.
		 */
		public BillingRequest(int startId) {
			mStartId = startId;
			// mapErrorMessage is called from this constructor before subclass fields are assigned.
			// The overrides only fill mMsgMapping, and its field initializer has already created
			// the map at this point.
			this.mapErrorMessage();
		}

		public int getStartId() {
			return mStartId;
		}

		/**
		 * Gets the request ID of this request. This is used for tracking this
		 * request when its response code is received.
		 * 
		 * @return the request ID for this request, or a negative value
		 *         if this request is not tracked by a request ID.
		 */
		public long getRequestId() {
			return mRequestId;
		}

		
		/**
		 * Runs this request if we are connected to the service.  If we are not
		 * connected to the service, tries to establish a connection to the
		 * service and reports a bind error for this request.
		 */
		public boolean runRequest() {
			boolean ret = false;
			Log.i("PUBLIS", "(billing)IN BillingRequest.runRequest()");
			// Each explicit run resets the retry count kept for pending requests.
			mPendingRetryCount = 0;
			if (runIfConnected()) {
				Log.i("PUBLIS","(billing)OUT BillingRequest.runRequest() 1");
				ret = true;
			} else {
				BillingService.this.bindToMarketBillingService();
				// A request that cannot run now is not queued. A bind is started and the failure
				// is reported at once, so the caller has to retry once the connection is ready.
				onBindToMarketError();
				Log.i("PUBLIS", "(billing)OUT BillingRequest.runRequest() 3");
			}
			return ret;
		}

		// If the request was run, saves the request ID, queues the request, and
		// returns true.  If the request couldn't be run, returns false.
		public boolean runIfConnected() {
			Log.i("PUBLIS", "(billing)IN BillingRequest.runIfConnected()");
			if (isReady()) {
				try {
					mRequestId = run();
					Log.d("PUBLIS", "(billing)request id: " + mRequestId);
					// Only requests with a non-negative id are tracked. A response with request_id
					// -1, or one for a request whose run() returned -1, never finds a match in
					// checkResponseCode.
					if (mRequestId >= 0) {
						addSentRequest(this);
					}
					Log.i("PUBLIS", "(billing)OUT BillingRequest.runIfConnected() 1");
					// Returns true once run() completes, whether or not a request id was issued.
					return true;
				} catch (RemoteException e) {
					// A RemoteException starts a rebind and makes runIfConnected return false.
					onRemoteException(e);
				}
			}
			Log.i("PUBLIS", "(billing)OUT BillingRequest.runIfConnected() 2");
			return false;
		}

		/**
		 * Called when a remote exception occurs while trying to execute the
		 * {@link #run()} method. The default implementation binds to the
		 * service again.
		 * 
		 * @param e
		 *            the exception
		 */
		protected void onRemoteException(RemoteException e) {
			Log.w("PUBLIS", "(billing)remote billing service crashed");
			BillingService.this.bindToMarketBillingService();
		}

		/**
		 * Runs the request here in a subclass-defined manner.
		 * @return the request ID associated with the request, or -1 if
		 *         the request does not generate a response.
		 */
		protected abstract long run() throws RemoteException;

		/**
		 * Called when the response code for this request is received. The
		 * default implementation does nothing.
		 * 
		 * @param responseCode
		 *            the response code for this request
		 */
		protected void responseCodeReceived(BillingConsts.ResponseCode responseCode) {
		}

		/**
		 * Creates a bundle with the specified method name.
		 * 
		 * @param method
		 *            the billing request
		 * @return a bundle
		 */
		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME",
					BillingService.this.getPackageName());
			return request;
		}

		/**
		 * Log any error code contained in the response bundle.
		 * 
		 * @param method
		 *            the name of the request
		 * @param response
		 *            the response bundle passed back from the service
		 */
		protected void logResponseCode(String method, Bundle response){
			BillingConsts.ResponseCode responseCode = BillingConsts.ResponseCode.valueOf(
					response.getInt("RESPONSE_CODE"));
			Log.e("PUBLIS", "(billing)" + method + " received " + responseCode.toString());
		}

		/**
		 * Called when there's an error connecting to the Android Market application.
		 * The default implementation sends the mapped error message.
		 */
		protected void onBindToMarketError() {
			Log.i("PUBLIS", "(billing)IN BillingRequest.onBindToMarketError()");
			// "Not ready" covers both a missing connection and unsupported billing. Both are
			// reported as BILLING_UNAVAILABLE.
			if (!isReady()) {
				sendErrorMessage(BillingConsts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
			} else {
				sendErrorMessage(BillingConsts.ResponseCode.RESULT_ERROR);
			}
			Log.i("PUBLIS", "(billing)OUT BillingRequest.onBindToMarketError()");
		}
		
		protected void mapErrorMessage(){
		}

		public void sendErrorMessage(BillingConsts.ResponseCode res) {
			if (mMsgMapping.size() > 0){
				setResultMessage(mMsgMapping.get(res), null, getStartId());
			}
		}
		protected int getErrorMessage(BillingConsts.ResponseCode res, int defaultMsg) {
			int msg = defaultMsg;
			// The default is used only when no mapping was filled in. Once a mapping exists, it
			// alone decides the message.
			if (mMsgMapping.size() > 0){
				msg = mMsgMapping.get(res);
			}
			return msg;
		}
	}
}
