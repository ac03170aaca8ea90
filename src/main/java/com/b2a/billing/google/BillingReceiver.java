/*
 * Routes each of the market's three billing broadcasts, chosen by intent action, to the matching
 * method of the shared GoogleBillingService instance, together with the receiving context. Any
 * other action is only logged as a warning.
 */
package com.b2a.billing.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the market's in-app billing broadcasts and hands each to the GoogleBillingService
 * instance: the response code of a request, a purchase state change with its signed data, and an
 * in-app notify.
 */
public class BillingReceiver extends BroadcastReceiver {

	private static final String TAG = BillingReceiver.class.getSimpleName();

	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";

	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_RESPONSE_CODE = "response_code";
	public static final String EXTRA_SIGNED_DATA = "inapp_signed_data";
	public static final String EXTRA_SIGNATURE = "inapp_signature";
	public static final String EXTRA_NOTIFICATION_ID = "notification_id";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		GoogleBillingService service = GoogleBillingService.getInstance();
		if (ACTION_RESPONSE_CODE.equals(action)) {
			// A broadcast without a request id reads as -1 and is passed on as it is.
			long requestId = intent.getLongExtra(EXTRA_REQUEST_ID, -1);
			// A missing response code defaults to RESULT_ERROR's ordinal, and ResponseCode.valueOf
			// turns any out-of-range number into RESULT_ERROR as well, so a code of 9 is handled
			// as an error instead of throwing.
			int responseCode = intent.getIntExtra(EXTRA_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal());
			service.checkResponseCode(context, requestId, Consts.ResponseCode.valueOf(responseCode));
		} else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			// Either extra is null when the broadcast lacks it; both are handed on without a check
			// here.
			service.purchaseStateChanged(context, intent.getStringExtra(EXTRA_SIGNED_DATA),
					intent.getStringExtra(EXTRA_SIGNATURE));
		} else if (ACTION_NOTIFY.equals(action)) {
			service.notify(context, intent.getStringExtra(EXTRA_NOTIFICATION_ID));
		} else {
			Log.w(TAG, "unexpected action: " + action);
		}
	}
}
