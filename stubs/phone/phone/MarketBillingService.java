// Stand-in for the market app's billing service behind IMarketBillingService (a billing service,
// not rebuilt): it holds no key the app trusts and signs nothing, so every purchase is answered
// unpaid: the app's receiver gets the request's response code RESULT_USER_CANCELED.
package phone;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;

public class MarketBillingService extends IMarketBillingService.Stub {

	public static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";

	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_DEVELOPER_ERROR = 5;

	protected final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long nextRequestId = 1;

	public MarketBillingService(Context context) {
		this.context = context;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
			return response;
		}
		long requestId = nextRequestId++;
		if ("REQUEST_PURCHASE".equals(method)) {
			Intent buyPage = new Intent(MARKET_PACKAGE + ".billing.BUY").setPackage(MARKET_PACKAGE);
			response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(context, (int) requestId, buyPage, PendingIntent.FLAG_IMMUTABLE));
			answerPurchase(packageName, requestId, request.getString("ITEM_ID"));
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			answerPurchaseInformation(packageName, request.getLong("NONCE"), request.getStringArray("NOTIFY_IDS"));
		} else if (!"CONFIRM_NOTIFICATIONS".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return response;
		}
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putLong("REQUEST_ID", requestId);
		return response;
	}

	/** The buyer does not pay. */
	protected void answerPurchase(String packageName, long requestId, String itemId) {
		sendResponseCode(packageName, requestId, RESULT_USER_CANCELED);
	}

	/** Nothing was bought here, so there is no purchase information to send. */
	protected void answerPurchaseInformation(String packageName, long nonce, String[] notifyIds) {
	}

	protected void sendResponseCode(String packageName, long requestId, int responseCode) {
		broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
				.putExtra("request_id", requestId).putExtra("response_code", responseCode));
	}

	/** Broadcasts come after the request has returned, as from the market's own process. */
	protected void broadcast(final Intent intent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(intent);
			}
		});
	}
}
