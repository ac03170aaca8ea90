/*
 * Forwards each PayPal checkout result to the PayPalBillingService singleton. It holds no state of
 * its own, so any copy of this serializable delegate still reaches the live instance.
 */
package com.b2a.billing.paypal;

import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

/**
 * Paypal Purchase result listener delegate.
 */
class TestDelegate implements PayPalResultDelegate, Serializable {

	private static final long serialVersionUID = 7284828305757583107L;


	@Override
	public void onPaymentCanceled(String paymentStatus) {
		PayPalBillingService.getInstance().onPaymentCanceled(paymentStatus);
	}

	@Override
	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage) {
		PayPalBillingService.getInstance().onPaymentFailed(paymentStatus, correlationID, payKey, errorID, errorMessage);
	}

	@Override
	public void onPaymentSucceeded(String payKey, String paymentStatus) {
		// Passes payKey as both arguments; the receiving method reads neither value.
		PayPalBillingService.getInstance().onPaymentSucceeded(payKey, payKey);
	}

}
