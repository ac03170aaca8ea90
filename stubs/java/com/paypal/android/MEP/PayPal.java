// Stand-in for PayPal's payment library (com.paypal.android.MEP): no PayPal servers here. The
// library initialises at once, and checkout() hands back the intent of the stand-in checkout
// screen, PayPalActivity, which answers unpaid.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PayPal {

	private static final String TAG = "PayPal";

	public static final String EXTRA_PAYMENT = "com.paypal.android.MEP.payment";
	public static final String EXTRA_DELEGATE = "com.paypal.android.MEP.delegate";

	private boolean libraryInitialized;

	private PayPal() {
	}

	public static PayPal initWithAppID(Context context, String appId, int server) {
		Log.i(TAG, "init " + appId + " on server " + server);
		PayPal paypal = new PayPal();
		paypal.libraryInitialized = true;
		return paypal;
	}

	public void setFeesPayer(int feesPayer) {
	}

	public void setShippingEnabled(boolean enabled) {
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
	}

	public boolean isLibraryInitialized() {
		return libraryInitialized;
	}

	public void setLibraryInitialized(boolean initialized) {
		libraryInitialized = initialized;
	}

	public void shutdown() {
		libraryInitialized = false;
	}

	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
		Intent intent = new Intent(context, PayPalActivity.class);
		intent.putExtra(EXTRA_PAYMENT, payment);
		intent.putExtra(EXTRA_DELEGATE, (java.io.Serializable) delegate);
		return intent;
	}
}
