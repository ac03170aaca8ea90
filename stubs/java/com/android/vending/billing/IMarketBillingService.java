// Stand-in for the market's billing interface (com.android.vending.billing.IMarketBillingService)
// that the app binds to; the market behind it is the stand-in phone.MarketBillingService.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The interface of a binder the market handed over, or null for none. */
		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IMarketBillingService ? (IMarketBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
