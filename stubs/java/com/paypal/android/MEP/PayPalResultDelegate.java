// Stand-in for PayPal's payment library (com.paypal.android.MEP): the callback a checkout answers.
package com.paypal.android.MEP;

public interface PayPalResultDelegate {
	void onPaymentSucceeded(String payKey, String paymentStatus);

	void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage);

	void onPaymentCanceled(String paymentStatus);
}
