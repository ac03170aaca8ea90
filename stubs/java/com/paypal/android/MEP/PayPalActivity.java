// Stand-in for PayPal's checkout screen (com.paypal.android.MEP.PayPalActivity): no payment can be
// made here, so it answers every checkout unpaid, as a cancel, and closes.
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class PayPalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("PayPal", "checkout of " + getIntent().getSerializableExtra(PayPal.EXTRA_PAYMENT));
		PayPalResultDelegate delegate = (PayPalResultDelegate) getIntent().getSerializableExtra(PayPal.EXTRA_DELEGATE);
		if (delegate != null) {
			delegate.onPaymentCanceled("CANCELED");
		}
		finish();
	}
}
