/*
 * Tracks whether the premium upgrade was bought and drives its purchase through a shared
 * BillingService. The premium flag is kept in private shared preferences and read by
 * initIfNecessary, which initializes billing on a background thread only for non-premium users. A
 * UI flow calls checkBillingServerInitialisation, which starts or reports initialization and
 * returns true only when billing is ready, then calls unlockPremium to show a progress dialog and
 * start the purchase. The observer callbacks close the dialog, persist premium on success, stop
 * the service after initialization errors and post toasts through a Handler.
 */
package com.misalor.voiceshare;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.b2a.billing.BillingResponse;
import com.b2a.billing.BillingService;
import com.b2a.billing.IBillingObserver;
import com.b2a.billing.InitializeResponse;
import com.b2a.billing.ProductResponse;
import com.b2a.billing.ResponseStatus;
import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;
import com.b2a.billing.google.GoogleBillingService;
import com.b2a.billing.paypal.PayPalBillingService;
import com.misalor.voiceshare.view.util.UIHelper;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * VoiceShare Billing handling for the purchase of the premium upgrade.
 */
public class BillingClient implements IBillingObserver {

	private static final String PREFS_NAME = "billing_client_prefs";
	private static final String PREMIUM_PREF = "premium_pref";

	private static final String TAG = BillingClient.class.getSimpleName();

	/**
	 * One shared client; its ctx is replaced on every getInstance call, while DataProvider keeps
	 * the application context from the first call.
	 */
	private static BillingClient instance;
	private static final Product PREMIUM_PRODUCT = new Product("premium", "VoiceShare premium", "Use all VoiceShare gifts", 0.99f);
	private BillingService billingService;

	private Context ctx;
	private Dialog loadingDialog;
	private boolean showInitError = false;
	private boolean isPremium = false;
	private boolean notSupported = false;
	/**
	 * Bound to the looper of the thread that first calls getInstance; callbacks post their UI work
	 * here.
	 */
	private Handler handler = new Handler();
	private DataProvider dataProvider;

	private BillingClient(Context context) {
		this.dataProvider = DataProvider.getInstance(context);
	}

	public static synchronized BillingClient getInstance(Context ctx) {
		if(instance == null) {
			instance = new BillingClient(ctx.getApplicationContext());
		}
		// Overwritten on every call, so toasts, dialogs and resources use the latest caller's
		// context.
		instance.ctx = ctx;
		return instance;
	}

	/**
	 * Initializes the Billing Service if required.
	 */
	public void initIfNecessary() {

		isPremium = getSharedPreferences().getBoolean(PREMIUM_PREF, false);

		if (!isPremium) {
			new Thread(new Runnable() {
				public void run() {

					try {
						// Set both before and after initialization: the first call reaches a
						// service that already exists, the second one reaches a service just
						// created by initializeBillingService.
						setBillingObserver(BillingClient.this);

						// reinitialize when required or not already initialized
						if (needsInitialization() && UIHelper.isConnectedToInternet(ctx)) {
							initializeBillingService();
						}

						setBillingObserver(BillingClient.this);

					} catch (Throwable thr) {
						UIHelper.logException(thr, TAG);
					}
				}
			}).start();
		}
	}

	/**
	 * commit writes synchronously, so the flag is stored before the unlock message is posted to
	 * the handler's thread.
	 */
	private void setPremium(boolean showMsg) {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PREMIUM_PREF, true);
		edit.commit();
		isPremium = true;
		
		if(showMsg) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					UIHelper.showPremiumUnlockMessage(ctx);
				}
			});
		}
	}

	public boolean isPremium() {
		return isPremium;
	}

	private SharedPreferences getSharedPreferences() {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void initializeBillingService() {
		// The chosen backend's static settings are written before the service is created, since
		// PayPal reads its settings during initialize.
		BillingService.BillingServiceType type = dataProvider.getPreferredPaymentMethod();

		if (type == BillingService.BillingServiceType.PAYPAL) {
			String[] paypalInfo;
			if (Config.RELEASE == Config.Release.TEST) {
				paypalInfo = ctx.getResources().getStringArray(R.array.paypal_credentials_sandbox);
			} else {
				paypalInfo = ctx.getResources().getStringArray(R.array.paypal_credentials_prod);
			}

			// The resource array order is name, email, app id, server; the server entry must parse
			// as an integer or parseInt throws NumberFormatException.
			PayPalBillingService.MERCHANT_NAME = paypalInfo[0];
			PayPalBillingService.MERCHANT_EMAIL = paypalInfo[1];
			PayPalBillingService.APPLICATION_ID = paypalInfo[2];
			PayPalBillingService.SERVER = Integer.parseInt(paypalInfo[3]);
		} else if (type == BillingService.BillingServiceType.GOOGLE) {
			GoogleBillingService.PUBLIC_KEY = ctx.getString(R.string.google_billing_key);
			
			if(Config.RELEASE == Config.Release.TEST) {
				GoogleBillingService.TEST_PURCHASE_ID = "android.test.purchased";
			}
		}

		// The guard lets the init thread and UI checks build at most one service; an existing
		// service is kept and is not reconfigured.
		synchronized (BillingClient.class) {
			if (billingService == null) {
				billingService = new BillingService();
				billingService.setBillingServiceType(type);
				billingService.initialize(ctx);
			}
		}
	}

	/**
	 * Clears any open purchase before stopping, then builds a fresh service and reattaches this
	 * observer, so the user can retry after a purchase fails to start.
	 */
	private void resetBillingService() {
		if (billingService != null) {
			Purchase openPurchase = billingService.getOpenPurchase();
			if (openPurchase != null) {
				billingService.resetOpenPurchase(openPurchase);
			}
		}
		stopBillingService();
		initializeBillingService();
		setBillingObserver(this);
	}

	private boolean isInitialized() {
		return billingService != null && billingService.isInitialized();
	}

	public boolean isDatabaseInitialized() {
		return billingService != null && billingService.isDatabaseInitialized();
	}

	private boolean needsInitialization() {
		return billingService == null || billingService.needsInitialization();
	}

	private void setBillingObserver(IBillingObserver observer) {
		if (billingService != null) {
			billingService.setObserver(observer);
		}
	}

	public void stopBillingService() {
		dismissLoadingDialog();
		if (billingService != null) {
			billingService.stopService();
			billingService = null;
		}
	}

	public void setShowInitError(boolean show) {
		showInitError = show;
	}

	public void unlockPremium() {
		try {
			showLoadingDialog();
			// If billingService is null, the NullPointerException is caught below like any other
			// failure and leads to a reset.
			billingService.purchaseProduct(PREMIUM_PRODUCT);
		} catch (Exception e) {
			handlePurchaseException(e);
		}
	}

	private void handlePurchaseException(Exception exp) {
		dismissLoadingDialog();

		// something went wrong ... alert user and reset the service
		Log.e(TAG, "Could not start purchase process", exp);
		String msg = ctx.getString(R.string.purchase_start_fail);
		msg = String.format(msg, dataProvider.getPreferredPaymentMethod().toString());
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		resetBillingService();
	}

	public boolean checkBillingServerInitialisation() {
		// The checks run in order: unsupported, then missing or stale service, then still
		// initializing. Example: a first call with a network but no service starts initialization
		// and returns false, and a later call after the service reports itself initialized returns
		// true.
		boolean ready = false;
		
		if(notSupported) {
			Log.e(TAG, "Billing is not supported");
			if (showInitError) {
				Toast.makeText(ctx, R.string.billing_not_supported, Toast.LENGTH_LONG).show();
			}
		}
		// try to initialize if currently not done 
		else if (needsInitialization()) {
			if (UIHelper.isConnectedToInternet(ctx)) {
				String msg = ctx.getString(R.string.purchase_init);
				msg = String.format(msg, dataProvider.getPreferredPaymentMethod().toString());
				Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
				initializeBillingService();
				setBillingObserver(this);
			} else {
				Toast.makeText(ctx, ctx.getString(R.string.purchase_no_connection), Toast.LENGTH_SHORT).show();
			}
		} 
		// tell user that billing service is not yet initialized
		else if (!isInitialized()) {
			String msg = ctx.getString(R.string.purchase_not_yet_init);
			msg = String.format(msg, dataProvider.getPreferredPaymentMethod().toString());
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		} 
		// billing seems to be ready
		else {
			ready = true;
		}
		
		return ready;
	}

	private void showLoadingDialog() {
		// Any dialog still showing is replaced, so only one is tracked and dismissed.
		if (loadingDialog != null) {
			dismissLoadingDialog();
		}

		loadingDialog = ProgressDialog.show(ctx, "Purchasing", "Opening Purchase Window.\nPlease wait...", true);
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	// OBSERVER:
	@Override
		public void onInitializeResponse(InitializeResponse response) {
			try {
				Log.i(TAG, "BillingService initialize response: " + response.getMsg());
				switch (response.getStatus()) {
				// Stopping drops the service, so the next check or initIfNecessary call tries to
				// initialize again.
				case ERROR:
					final String msg = response.getMsg();
					Log.e(TAG, msg);
					UIHelper.logException(response.getMsg(), TAG);
					stopBillingService();
					if (showInitError) {
						// Posted to the handler's thread so the toast appears there, whichever
						// thread delivers this callback.
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
							}
						});
					}
					break;
				case NOT_SUPPORTED:
					// Only the Google Market release marks billing unsupported; other releases
					// switch the same service object to PayPal and initialize it again.
					if(Config.RELEASE == Config.Release.GOOGLE_MARKET) {
						notSupported = true;
					} else {
						billingService.setBillingServiceType(BillingService.BillingServiceType.PAYPAL);
						billingService.initialize(ctx);
					}
					break;
				default:
					break;
				}
			} catch (Throwable thr) {
				Log.e(TAG, thr.getMessage(), thr);
				UIHelper.logException(thr, TAG);
			}
		}

	@Override
		public void onProductResponse(ProductResponse response) {
		}

	@Override
		public void onBillingResponse(BillingResponse response) {
			// Closed for every status, including CANCELED, which is otherwise only logged.
			dismissLoadingDialog();
			
			Log.i(TAG, "Billing response: " + response.getStatus().toString());
			
			if(response.getStatus() == ResponseStatus.SUCCESS) {
				setPremium(true);
				FlurryAgent.onEvent(ctx.getString(R.string.flurry_event_purchased));
				UIHelper.playSound(ctx, R.raw.cash_register);
			} else if(response.getStatus() == ResponseStatus.ERROR) {
				final String msg = response.getMsg();
				Log.e(TAG, "Purchase error: " + msg);
				
				// The one-entry map sends the error text under the configured parameter name.
				FlurryAgent.onEvent(ctx.getString(R.string.flurry_event_purchase_error), new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;
					{put(ctx.getString(R.string.flurry_event_purchase_error_msg), msg);}
				});
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

	@Override
		public void onUndefinedError(String productId, String msg) {
			// Any failure while reporting is swallowed, so this error callback never throws back
			// into the billing service.
			try {
				dismissLoadingDialog();
				Log.e(TAG, "Undefined billing error: " + msg + " for product " + productId);
				UIHelper.logException(msg, TAG);
			} catch (Throwable e) {
			}
		}

}
