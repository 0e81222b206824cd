/*
 * Stand-in for the Android Market in-app billing (v2) service interface, which cannot be had
 * here. It holds only what the app calls: Stub.asInterface and sendBillingRequest. There is no
 * market to bind to, so every request answers "billing unavailable" and nothing is ever paid.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService {

		/** Market v2 response code RESULT_BILLING_UNAVAILABLE. */
		private static final int RESULT_BILLING_UNAVAILABLE = 3;

		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return new Stub() {
				@Override
				public Bundle sendBillingRequest(Bundle request) {
					Bundle response = new Bundle();
					response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
					response.putLong("REQUEST_ID", -1);
					return response;
				}
			};
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
