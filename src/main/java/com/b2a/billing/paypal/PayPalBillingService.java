/*
 * Adapts the PayPal mobile payment library to the shared billing interface as one process-wide
 * instance. The caller first supplies a context and a central BillingService. It then calls
 * initialize, which shuts down any earlier library session, starts a new one only when a network
 * is active and reports the outcome to the central service. purchaseProduct builds a payment from
 * the purchase, launches the checkout activity and remembers the purchase. The three payment
 * callbacks report the result to the central service and clear that purchase, so only one purchase
 * is open at a time.
 */
package com.b2a.billing.paypal;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.b2a.billing.BillingResponse;
import com.b2a.billing.BillingService;
import com.b2a.billing.IBillingService;
import com.b2a.billing.InitializeResponse;
import com.b2a.billing.ResponseStatus;
import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;
import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Iterator;

public class PayPalBillingService implements IBillingService, PayPalResultDelegate, Serializable {

	private static final long serialVersionUID = 1L;

	private boolean initialized = false;

	/**
	 * The one open purchase; it is set when checkout starts or by setUnfinishedPurchase, and
	 * cleared by each payment callback.
	 */
	private Purchase purchase;
	private BillingService service;
	private PayPal paypal;

	public static final int PAYMENT_TYPE = 0;
    public static final String CURRENCY = "USD";
    
	/**
	 * BillingClient overwrites these static settings from resources before initializing. The
	 * application id and server are read only in initialize, while the merchant name and email are
	 * read in each createPayment.
	 */
	public static String MERCHANT_NAME = "Demo Shop";
    public static String MERCHANT_EMAIL = "merchant@shop.example";
    public static String APPLICATION_ID = "YOUR_PAYPAL_APP_ID";
    public static int SERVER = 0;

	private static final PayPalBillingService instance = new PayPalBillingService();

	private Context ctx;
	private ConnectivityManager connectivityManager;
	
	private PayPalBillingService() {
	}

	public static PayPalBillingService getInstance() {
		return instance;
	}

	@Override
	public void setCentralBillingService(BillingService service) {
		this.service = service;
	}

	@Override
	public void setContext(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public void setUnfinishedPurchase(Purchase unfinishedPurchase) {
		this.purchase = unfinishedPurchase;
	}

	@Override
	public BillingService.BillingServiceType getBillingServiceType() {
		return BillingService.BillingServiceType.PAYPAL;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void purchaseProduct(Purchase newPurchase) throws Exception {
		// A purchase stays set until a payment callback clears it, so a second checkout is refused
		// while one is open.
		if (purchase != null) {
			throw new Exception("Not more than one purchase allowed at a time");
		}

		PayPalPayment payment = createPayment(newPurchase);
		// Needs a successful initialize first, because paypal is null otherwise; the delegate
		// forwards each result back to this singleton.
		Intent checkoutIntent = paypal.checkout(payment, ctx, new TestDelegate());

		ctx.startActivity(checkoutIntent);
		// Recorded only after the activity starts, so a failure in createPayment, checkout or
		// startActivity leaves no open purchase behind.
		this.purchase = newPurchase;
	}

	private boolean isConnectedToInternet() {
		// Fetched lazily from ctx, so setContext must have been called before the first
		// initialize.
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Only checks that an active network exists; its connected state is not read.
		return activeNetworkInfo != null;
	}

	@Override
	public void initialize() {

		// Shuts down any earlier session first, so repeated calls keep one library instance and
		// paypal is null when offline.
		stop();

		if (isConnectedToInternet()) {
			paypal = PayPal.initWithAppID(ctx, APPLICATION_ID, SERVER);
			paypal.setFeesPayer(0);
			paypal.setShippingEnabled(false);
			paypal.setDynamicAmountCalculationEnabled(false);
		}

		// When offline, paypal is still null after stop(), so this is false.
		initialized = paypal != null && paypal.isLibraryInitialized();

		if (initialized) {
			service.onInitializeResponse(new InitializeResponse(ResponseStatus.SUCCESS, InitializeResponse.InitializedService.BILLING, "Success"));
		} else {
			// Drops a partly initialized library so the next initialize starts from scratch.
			stop();
			service.onInitializeResponse(new InitializeResponse(ResponseStatus.ERROR, InitializeResponse.InitializedService.BILLING,
					"PayPal could not be initialized.\nAre you connected to the Internet?"));
		}
	}

	@Override
	public void stop() {
		initialized = false;
		if (paypal != null) {
			paypal.setLibraryInitialized(false);
			paypal.shutdown();
			paypal = null;
		}
	}

	private static String join(Iterable<Product> products, String delimiter) {
		Iterator<Product> iter = products.iterator();
		// Needs at least one product, because on an empty iterable the first next() throws
		// NoSuchElementException; products named A and B give "A\nB".
		StringBuffer buffer = new StringBuffer(iter.next().getName());
		while (iter.hasNext())
			buffer.append(delimiter).append(iter.next().getName());
		return buffer.toString();
	}

	private PayPalPayment createPayment(Purchase purchase) {
		String title = null;

		// The memo is the single product's name, or all product names one per line.
		if (purchase.isSingleItem()) {
			title = purchase.getProduct().getName();
		} else {
			title = join(purchase.getProducts(), "\n");
		}

		PayPalPayment payment = new PayPalPayment();
		payment.setCurrencyType(CURRENCY);
		payment.setRecipient(MERCHANT_EMAIL);
		payment.setSubtotal(new BigDecimal(purchase.getPrice()));
		payment.setPaymentType(PAYMENT_TYPE);
		payment.setMerchantName(MERCHANT_NAME);
		payment.setMemo(title);
		return payment;
	}

	@Override
	public void onPaymentCanceled(String paymentStatus) {
		try {
			// A failure while reporting is redirected to onUndefinedError, and the purchase is
			// cleared either way so a new one can start.
			service.onBillingResponse(new BillingResponse(ResponseStatus.CANCELED, paymentStatus, purchase));
		} catch (Throwable e) {
			service.onUndefinedError(null, e.getMessage());
		}
		purchase = null;
	}

	@Override
	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage) {
		// A failure is reported only while a purchase is open; one that arrives after it was
		// cleared is ignored.
		if (purchase != null) {
			try {
				service.onBillingResponse(new BillingResponse(ResponseStatus.ERROR, errorMessage, purchase));
			} catch (Throwable e) {
				service.onUndefinedError(null, e.getMessage());
			}
			purchase = null;
		}
	}

	@Override
	public void onPaymentSucceeded(String payKey, String paymentStatus) {
		try {
			service.onBillingResponse(new BillingResponse(ResponseStatus.SUCCESS, "OK", purchase));
		} catch (Throwable e) {
			service.onUndefinedError(null, e.getMessage());
		}
		purchase = null;
	}

}
