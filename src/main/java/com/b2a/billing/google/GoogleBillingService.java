/*
 * Runs in-app purchases for Android by binding to the market billing service and exchanging
 * request Bundles with it. A single shared instance gets its central BillingService and context
 * through setters, and initialize binds the service. onServiceConnected then checks billing
 * support and reports the result to the central service. purchaseProduct sends a purchase request
 * and starts the returned buy page, keeping the pending Purchase in a field. Later results come in
 * through checkResponseCode, purchaseStateChanged and notify, which report to the central service
 * and clear the pending purchase.
 */
package com.b2a.billing.google;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.b2a.billing.BillingResponse;
import com.b2a.billing.BillingService;
import com.b2a.billing.IBillingService;
import com.b2a.billing.InitializeResponse;
import com.b2a.billing.ResponseStatus;
import com.b2a.billing.domain.Purchase;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class GoogleBillingService implements IBillingService, ServiceConnection {
	/**
	 * Created in the static block, so the SDK version check in the constructor runs once, when the
	 * class is first loaded.
	 */
	private static final GoogleBillingService instance;

	static {
		instance = new GoogleBillingService();
	}

	private static final String TAG = GoogleBillingService.class
			.getSimpleName();

	/**
	 * Passed to Security.verifyPurchase to check the signature on purchase data from the billing
	 * service.
	 */
	public static String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsw//IjVwvxs30uJYY5lxw3PKDJoEe62JWDBTklk9qLVof54yKUNYBTAyN1WGG0+F3qWdlgS/TzWNX7wM52AS9qeYgBv6t0i5bEiuQ59jO1maavypnVe0pfQVZ2UuWbBnYP9sCgcij6LgbpBgoE/jBRIij3ASyNtmi84XBgQBsz/bxnwnu6SdXiJ8NyBo8kiyrqVMNHBPgTmcDPx0rwT4FqT+1DdYaPjg+jxDZEtegA0lxAn3cfSdb+pB6/3k9No4xiRtH/EAjIRkpAXlmo6IonmzcFtCA2SI8KppHIyISR+X7RXWOTa+PEtLsZbacwrhd91or4aGO4oAp8vJI9+u3QIDAQAB";
	/**
	 * Prefix of the item id sent for multi-product purchases; the product count is appended to it.
	 */
	public static String BULK_PREFIX = "bulk_";
	/**
	 * When non-null, it replaces every real item id in getPurchaseId, so the TEST_ID_ constants
	 * below can be sent instead of real products.
	 */
	public static String TEST_PURCHASE_ID = null;
	public static final String TEST_ID_PURCHASED = "android.test.purchased";
	public static final String TEST_ID_UNAVAILABLE = "android.test.item_unavailable";
	public static final String TEST_ID_CANCELED = "android.test.canceled";
	public static final String TEST_ID_REFUNDED = "android.test.refunded";

	private static final int MIN_SDK_VERSION = 8;

	/**
	 * Parameter types of Context.startIntentSender(IntentSender, Intent, int, int, int), used in
	 * bindServices to look that method up by reflection.
	 */
	private static final Class<?>[] START_INTENT_SENDER_SIG = new Class[] {
		IntentSender.class, Intent.class, int.class, int.class,
		int.class
	};

	private BillingService service;
	private Context ctx;
	/**
	 * The purchase currently in progress. While it is non-null, purchaseProduct refuses a new
	 * request. checkResponseCode and purchaseStateChanged reset it to null.
	 */
	private Purchase purchase;
	
	private boolean initialized = false;
	private boolean isSupported = true;
	private Method mStartIntentSender;
	/**
	 * Reused on every startBuyPageActivity call as the argument array for the reflected
	 * startIntentSender call.
	 */
	private Object[] mStartIntentSenderArgs = new Object[5];
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; every billing request goes
	 * through it, so it must be connected before purchaseProduct is used.
	 */
	private IMarketBillingService billingService;

	private GoogleBillingService() {

		isSupported = (Build.VERSION.SDK_INT >= MIN_SDK_VERSION);
		if (!isSupported) {
			Log.e(TAG, "Android SDK versions below " + MIN_SDK_VERSION + " are not supported.");
		}
	}

	public static GoogleBillingService getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see com.b2a.billing.IBillingService#setCentralBillingService(com.b2a.billing.BillingService)
	 */
	@Override
	public void setCentralBillingService(BillingService service) {
		this.service = service;
	}

	/* (non-Javadoc)
	 * @see com.b2a.billing.IBillingService#setContext(android.content.Context)
	 */
	@Override
	public void setContext(Context ctx) {
		// Keeps the application context rather than the caller's context, so the long-lived
		// singleton does not hold on to an activity. setContext must be called before initialize,
		// because bindServices and makeRequestBundle use ctx.
		this.ctx = ctx.getApplicationContext();
	}
		
	/* (non-Javadoc)
	 * @see com.b2a.billing.IBillingService#setUnfinishedPurchase(com.b2a.billing.domain.Purchase)
	 */
	@Override
	public void setUnfinishedPurchase(Purchase p) {
		this.purchase = p;
	}
	
	/* (non-Javadoc)
	 * @see com.b2a.billing.IBillingService#getBillingServiceType()
	 */
	@Override
	public BillingService.BillingServiceType getBillingServiceType() {
		return BillingService.BillingServiceType.GOOGLE;
	}

	/* (non-Javadoc)
	 * @see com.b2a.billing.IBillingService#isInitialized()
	 */
	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Checks if the In-APP-Billing service is supported on the current device (only
	 * android.os.Build.VERSION.SDK_INT >= 8)
	 * 
	 * @return if service is supported
	 */
	public boolean isSupported() {
		return isSupported;
	}

	/* (non-Javadoc)
	 * @see com.b2a.billing.IBillingService#initialize()
	 */
	@Override
	public void initialize() {
		// When the SDK check has already failed, nothing is bound and no initialize response is
		// sent.
		if (isSupported()) {
			bindServices();
		}
	}

	private void bindServices() {
		try {
			// Looks up startIntentSender on the context's runtime class. If the lookup fails, the
			// field is null and startBuyPageActivity falls back to PendingIntent.send.
			mStartIntentSender = ctx.getClass().getMethod("startIntentSender",
					START_INTENT_SENDER_SIG);
		} catch (SecurityException e) {

			mStartIntentSender = null;
		} catch (NoSuchMethodException e) {

			mStartIntentSender = null;
		}

		Intent bindIntent = new Intent(
				"com.android.vending.billing.MarketBillingService.BIND");
		bindIntent.setPackage("com.android.vending");
		boolean bindResult = ctx.bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
		// Binding that fails right away is reported here. A successful bind is reported later,
		// from onServiceConnected.
		if (!bindResult) {
			isSupported = false;
			service.onInitializeResponse(new InitializeResponse(ResponseStatus.NOT_SUPPORTED, InitializeResponse.InitializedService.BILLING, "Could not bind billing service"));
		}
	}

	/* (non-Javadoc)
	 * @see com.b2a.billing.IBillingService#stop()
	 */
	@Override
	public void stop() {
		if (ctx != null) {
			// Unbind inapp billing service
			if(initialized) {
				ctx.unbindService(this);
			}
		}
		initialized = false;
	}
	
	/**
	 * Builds the item id sent to the billing service and compared against returned product ids. A
	 * test id takes priority; otherwise a single item uses its product id, and a list of three
	 * products gives "bulk_3". Null input gives null.
	 */
	private String getPurchaseId(Purchase p) {
		String item = null;
		if(p == null) {
			item = null;
		} else {
			if(TEST_PURCHASE_ID != null) {
				item = TEST_PURCHASE_ID;
			} else {
				if(p.isSingleItem()) {
					item = p.getProduct().getId();
				} else {
					item = BULK_PREFIX + p.getProducts().size();
				}
			}
		}
		return item;
	}

	/* (non-Javadoc)
	 * @see com.b2a.billing.IBillingService#purchaseProduct(com.b2a.billing.domain.Purchase)
	 */
	@Override
	public void purchaseProduct(Purchase p) throws Exception {
		// Only one purchase may be pending; the field is cleared again by checkResponseCode or
		// purchaseStateChanged.
		if(purchase != null) {
			throw new Exception("Not more than one purchase allowed at a time");
		}
		String prodId = getPurchaseId(p);
		Log.i(TAG, "Starting billing process for product id " + prodId);
		Bundle request = makeRequestBundle("REQUEST_PURCHASE");
		request.putString("ITEM_ID", prodId);
		Bundle response = billingService.sendBillingRequest(request);
		PendingIntent pendingIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
		// Without a purchase intent the buy page cannot be shown, so this aborts before the
		// purchase is stored as pending.
		if (pendingIntent == null) {
			throw new NullPointerException("Error with requestPurchase");
		}
		long requestId = response.getLong("REQUEST_ID", -1);
		Log.e(TAG, "REQUEST_PURCHASE\t\t" + requestId);
		Intent intent = new Intent();
		try {
			startBuyPageActivity(pendingIntent, intent);
			// The purchase is recorded as pending only after the buy page has started. If starting
			// fails, the central service gets a CANCELED or ERROR response and purchase stays
			// null, so a new attempt is allowed.
			this.purchase = p;
			service.onBillingRequestSent(p);
		} catch (PendingIntent.CanceledException e) {
			service.onBillingResponse(new BillingResponse(ResponseStatus.CANCELED, "Canceled", p));
		} catch (Exception e) {
			service.onBillingResponse(new BillingResponse(ResponseStatus.ERROR, e.getMessage(), p));
		}
	}
	
	/**
	 * Lists the ids of the pending purchase, separated by ", ", or gives an empty string when
	 * nothing is pending, and passes them with the tag and the throwable text to the central
	 * service.
	 */
	void onError(Throwable thr, String tag) {
		StringBuilder sBuf = new StringBuilder();
		if(purchase != null) {
			if(purchase.isSingleItem()) {
				sBuf.append(purchase.getProduct().getId());
			} else {
				int size = purchase.getProducts().size();
				for(int i = 0; i < size; i++) {
					sBuf.append(purchase.getProducts().get(i));
					if(i < size - 1) {
						sBuf.append(", ");
					}
				}
			}
		}
		service.onUndefinedError(sBuf.toString(), tag + ": " + thr.toString());
	}

	/**
	 * Display Google's In-App Billing Purchase/Subscribe screen
	 * 
	 * @param pIntent Intent to be passed on with purchase request
	 * @param intent Purchase Intent
	 * @throws PendingIntent.CanceledException Purchase has been canceled before execution 
	 * @throws Exception Exception that occured while executing purchase
	 */
	private void startBuyPageActivity(PendingIntent pIntent, Intent intent)
			throws PendingIntent.CanceledException, Exception {
		// Calls the context's startIntentSender when reflection found it, passing zero for the
		// three int arguments; otherwise it sends the PendingIntent directly.
		if (mStartIntentSender != null) {
			mStartIntentSenderArgs[0] = pIntent.getIntentSender();
			mStartIntentSenderArgs[1] = intent;
			mStartIntentSenderArgs[2] = Integer.valueOf(0);
			mStartIntentSenderArgs[3] = Integer.valueOf(0);
			mStartIntentSenderArgs[4] = Integer.valueOf(0);
			mStartIntentSender.invoke(ctx, mStartIntentSenderArgs);
		} else {
			pIntent.send(ctx, 0, intent);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Log.i(TAG, "onServiceConnected");
		billingService = IMarketBillingService.Stub.asInterface(binder);
		Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
		// Stays -1 if the support request throws RemoteException, which marks billing as
		// unsupported below.
		int responseCode = -1;
		try {
			Bundle response = billingService.sendBillingRequest(request);
			responseCode = response.getInt("RESPONSE_CODE", -1);
		} catch (RemoteException e) {
		}
		// The int code from the Bundle is compared with the ordinal of RESULT_OK, so the order of
		// the ResponseCode enum constants must match the codes the service returns.
		isSupported = (responseCode == Consts.ResponseCode.RESULT_OK
				.ordinal());
		initialized = isSupported;
		if (isSupported) {
			service.onInitializeResponse(new InitializeResponse(ResponseStatus.SUCCESS, InitializeResponse.InitializedService.BILLING, "Success"));
		} else {
			Log.e(TAG, "Google Billing is not supported");
			service.onInitializeResponse(new InitializeResponse(ResponseStatus.NOT_SUPPORTED, InitializeResponse.InitializedService.BILLING, "Google Billing not supported"));

			// Releases the binding right away when billing is unsupported; initialized stays
			// false, so stop will not unbind a second time.
			try {
				ctx.unbindService(this);
			} catch (Throwable thr) {
				Log.e(TAG, thr.getMessage(), thr);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// After a disconnect, billing calls need a new bind through initialize.
		initialized = false;
		billingService = null;
	}

	/**
	 * Every request carries the method name, API version 1 and the app's package name; callers add
	 * their own keys such as ITEM_ID or NOTIFY_IDS.
	 */
	private Bundle makeRequestBundle(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", ctx.getPackageName());
		return request;
	}
	
	/**
	 * Handles the response code of a billing request
	 * @param context application context 
	 * @param requestId security hashed request id
	 * @param responseCode result code from service
	 */
	protected void checkResponseCode(Context context, long requestId,
			Consts.ResponseCode responseCode) {
		Log.e(TAG, "RESPONSE_CODE\t\t\t" + requestId);
		// RESULT_OK and the case with no pending purchase are skipped, so the purchase stays
		// pending until purchaseStateChanged handles it. Any other code is turned into a CANCELED
		// or ERROR response and ends the pending purchase.
		if(responseCode != Consts.ResponseCode.RESULT_OK && purchase != null) {
			try {
				if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
					service.onBillingResponse(new BillingResponse(ResponseStatus.CANCELED, "Canceled", purchase));
				} else if(responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
					service.onBillingResponse(new BillingResponse(ResponseStatus.ERROR, "Service unavailabe", purchase));
				} else if(responseCode == Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE) {
					service.onBillingResponse(new BillingResponse(ResponseStatus.ERROR, "Billing unavailabe", purchase));
				} else if(responseCode == Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE) {
					service.onBillingResponse(new BillingResponse(ResponseStatus.ERROR, "Item unavailabe", purchase));
				} else if(responseCode == Consts.ResponseCode.RESULT_DEVELOPER_ERROR) {
					service.onBillingResponse(new BillingResponse(ResponseStatus.ERROR, "Developer error", purchase));
				} else if(responseCode == Consts.ResponseCode.RESULT_ERROR) {
					service.onBillingResponse(new BillingResponse(ResponseStatus.ERROR, "Unknown error", purchase));
				} else {
					service.onBillingResponse(new BillingResponse(ResponseStatus.ERROR, "Unknown response code: " + responseCode.toString(), purchase));
				}
			} catch(Throwable thr) {
				// A failure inside the callback is reported with a null product id, and purchase
				// is still cleared afterwards.
				service.onUndefinedError(null, thr.getMessage());
			}
			// Purchase is done, so this is not needed anymore
			purchase = null;
		} 
	}

	/**
	 * Handles a purchase state change with the signed response data
	 * @param context current app context
	 * @param signedData signed data
	 * @param signature signature created with private key
	 */
	protected void purchaseStateChanged(Context context, String signedData,
			String signature) {
		ArrayList<Security.VerifiedPurchase> purchases;
		// When verification returns null, nothing is reported, no notifications are confirmed and
		// the pending purchase is kept.
		purchases = Security.verifyPurchase(signedData, signature, PUBLIC_KEY);
		if (purchases != null) {
			ArrayList<String> notifyList = new ArrayList<String>();
			for (Security.VerifiedPurchase vp : purchases) {
				if (vp.notificationId != null) {
					notifyList.add(vp.notificationId);
				}
				Log.e(TAG, "PURCHASE_STATE_CHANGED\t" + vp.notificationId + "\t\t" + vp.purchaseState.toString());
				
				if(vp.purchaseState == Consts.PurchaseState.PURCHASED) {
					if(purchase != null) {
						try {
							String prodId = vp.productId;
							Log.i(TAG, "Got billing response for product id " + prodId);
							// Success needs the returned product id to equal the id that was sent.
							// For example, a pending bulk purchase of two products matches only
							// "bulk_2".
							if(prodId.equals(getPurchaseId(purchase))) {
								service.onBillingResponse(new BillingResponse(ResponseStatus.SUCCESS, "Success", purchase));
							} else {
								service.onBillingResponse(new BillingResponse(ResponseStatus.ERROR, "Wrong product id: " + vp.productId, purchase));
							}
						} catch(Throwable thr) {
							service.onUndefinedError(purchase.getProduct().getId(), thr.toString());
						}
					} else {
						// A PURCHASED entry that arrives with no pending purchase goes to the
						// central service as an undefined error instead of a billing response.
						service.onUndefinedError(vp.productId, "Purchase not valid anymore. Have you reseted the open purchase?");
					} 
				} else if(vp.purchaseState == Consts.PurchaseState.CANCELED || vp.purchaseState == Consts.PurchaseState.REFUNDED) {
					Log.e(TAG, "Payment of product " + vp.productId + " cancelled or refunded");
				}
			}
			// Purchase is done, so this is not needed anymore
			purchase = null;

			// Confirm notification
			if (!notifyList.isEmpty()) {
				String[] notifyIds = notifyList
						.toArray(new String[notifyList.size()]);
				Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
				request.putStringArray("NOTIFY_IDS", notifyIds);
				try {
					Bundle response = billingService.sendBillingRequest(request);
					long requestId = response.getLong("REQUEST_ID", -1);
					Log.e(TAG, "CONFIRM_NOTIFICATIONS\t\t" + requestId);
				} catch (RemoteException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Requests the purchase information for the given notification id
	 * @param context application context
	 * @param notifyId id to be notified
	 */
	protected void notify(Context context, String notifyId) {
		Log.e(TAG, "IN_APP_NOTIFY\t\t\t" + notifyId);
		// Before initialization the notification is dropped, since billingService may still be
		// null.
		if(initialized) {
			// A new nonce from Security goes with each purchase information request; the response
			// Bundle here only gives a request id, which is logged.
			long nonce = Security.generateNonce();
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", nonce);
			request.putStringArray("NOTIFY_IDS", new String[] { notifyId });
			try {
				Bundle response = billingService.sendBillingRequest(request);
				long requestId = response.getLong("REQUEST_ID", -1);
				Log.e(TAG, "GET_PURCHASE_INFORMATION\t" + requestId);
			} catch (RemoteException e) {
			}
		} else {
			Log.e(TAG, "Not initialized. ignoring message");
		}
	}
}
