/*
 * Drives BillingService with the PayPal provider from a real Robolectric activity, recording every
 * observer callback in arrival order. start builds the service, sets the observer and provider,
 * initialises it from the activity and polls until it reports itself initialised. checkout then
 * takes the PayPal checkout intent that activity was asked to start. Tests answer that checkout
 * either by launching its activity or by calling the result delegate it carries, then check the
 * open purchase, the stored purchases and the purchased products.
 */
package com.b2a.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;
import com.misalor.voiceshare.AppTest;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalResultDelegate;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The billing library as its callers use it, with the PayPal provider. */
public class BillingServiceTest extends AppTest {

	/**
	 * Keeps initialise, purchase and undefined-error callbacks as a text plus the purchase, in
	 * order; a product answer only replaces the kept product list.
	 */
	static class Observer implements IBillingObserver {
		final List<BaseResponseRecord> responses = new ArrayList<BaseResponseRecord>();
		List<Product> products;

		public synchronized void onInitializeResponse(InitializeResponse r) {
			// Produces texts such as "DATABASE SUCCESS", which are the service and status joined
			// by a space.
			responses.add(new BaseResponseRecord(r.getService() + " " + r.getStatus(), null));
		}

		public void onProductResponse(ProductResponse r) {
			products = r.getProducts();
		}

		public synchronized void onBillingResponse(BillingResponse r) {
			responses.add(new BaseResponseRecord("PURCHASE " + r.getStatus(), r.getPurchase()));
		}

		public void onUndefinedError(String productId, String msg) {
			responses.add(new BaseResponseRecord("UNDEFINED " + msg, null));
		}

		synchronized String last() {
			// The text of the newest record, or null before any callback arrived.
			return responses.isEmpty() ? null : responses.get(responses.size() - 1).what;
		}
	}

	static class BaseResponseRecord {
		final String what;
		final Purchase purchase;

		BaseResponseRecord(String what, Purchase purchase) {
			this.what = what;
			this.purchase = purchase;
		}
	}

	static final Product P1 = new Product("p1", "Product 1", "Product 1 description", 1.2f);
	static final Product P2 = new Product("p2", "Product 2", "Product 2 description", 2.2f);

	private final Observer observer = new Observer();
	private BillingService billing;
	private Activity caller;

	private BillingService start(BillingService.BillingServiceType type) throws Exception {
		billing = new BillingService();
		billing.setObserver(observer);
		billing.setBillingServiceType(type);
		// the library's caller, as the app's screens are
		caller = Robolectric.buildActivity(Activity.class).setup().get();
		billing.initialize(caller);
		// Set-up finishes on the app's own threads, so the test polls; until fails after ten
		// seconds.
		until("the provider's set-up", () -> billing.isInitialized());
		return billing;
	}

	/** The checkout screen PayPal's library was asked to show. */
	private Intent checkout() {
		// Takes the next started intent from the activity's shadow, which removes it, so a second
		// call would see the one after.
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(PayPalActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void initialisesTheDatabaseThenThePayPalProvider() throws Exception {
		start(BillingService.BillingServiceType.PAYPAL);
		// The database reports first and the provider second.
		assertEquals("DATABASE SUCCESS", observer.responses.get(0).what);
		assertEquals("BILLING SUCCESS", observer.responses.get(1).what);
		assertTrue(billing.isInitialized());
		assertFalse(billing.needsInitialization());
	}

	@Test
	public void anUnpaidCheckoutIsCanceledAndBuysNothing() throws Exception {
		start(BillingService.BillingServiceType.PAYPAL);
		billing.purchaseProduct(P1);
		assertEquals("p1", billing.getOpenPurchase().getProduct().getId());
		// Launching the checkout with no payment answer is expected to end the purchase as
		// canceled and store nothing.
		Robolectric.buildActivity(PayPalActivity.class, checkout()).setup();
		assertEquals("PURCHASE CANCELED", observer.last());
		assertNull(billing.getOpenPurchase());
		assertTrue(billing.getPurchases().isEmpty());
		assertTrue(billing.getPurchasedProducts().isEmpty());
	}

	@Test
	public void severalProductsArePaidAsOneBulkPurchase() throws Exception {
		start(BillingService.BillingServiceType.PAYPAL);
		billing.purchaseProducts(Arrays.asList(P1, P2));
		// paid, as only a test may answer: the checkout's delegate hears a success
		((PayPalResultDelegate) checkout().getSerializableExtra(PayPal.EXTRA_DELEGATE)).onPaymentSucceeded("PAY-1", "COMPLETED");
		assertEquals("PURCHASE SUCCESS", observer.last());
		List<Purchase> purchases = billing.getPurchases();
		assertEquals(1, purchases.size());
		assertFalse(purchases.get(0).isSingleItem());
		// A bulk purchase costs the sum of its products: 1.2 + 2.2 = 3.4, compared within float
		// tolerance.
		assertEquals(3.4f, purchases.get(0).getPrice(), 0.001f);
		assertEquals(Purchase.PurchaseStatus.PURCHASED, purchases.get(0).getStatus());
		List<Product> products = billing.getPurchasedProducts();
		assertEquals("p1", products.get(0).getId());
		assertEquals("p2", products.get(1).getId());

		billing.resetPurchases();
		assertTrue(billing.getPurchases().isEmpty());
	}

	@Test
	public void aFailedPaymentIsStoredAsFailed() throws Exception {
		start(BillingService.BillingServiceType.PAYPAL);
		billing.purchaseProduct(P2);
		Purchase open = billing.getOpenPurchase();
		((PayPalResultDelegate) checkout().getSerializableExtra(PayPal.EXTRA_DELEGATE))
				.onPaymentFailed("FAILED", "c1", "PAY-2", "e1", "card declined");
		// The newest record carries the purchase the error was about.
		BaseResponseRecord r = observer.responses.get(observer.responses.size() - 1);
		assertEquals("PURCHASE ERROR", r.what);
		// The reported purchase is the one that was open, now stored as FAILED.
		assertEquals(open.getId(), r.purchase.getId());
		assertEquals(Purchase.PurchaseStatus.FAILED, r.purchase.getStatus());
		assertNull(billing.getOpenPurchase());
	}

	@Test
	public void onlyOnePurchaseIsOpenAtATimeUntilItIsReset() throws Exception {
		start(BillingService.BillingServiceType.PAYPAL);
		billing.purchaseProduct(P1);
		try {
			billing.purchaseProduct(P2);
			fail("a second purchase while one is open");
		} catch (Exception expected) {
			// The exact message is checked, so changing its text breaks this test.
			assertEquals("Not more than one purchase allowed at a time", expected.getMessage());
		}
		Purchase open = billing.getOpenPurchase();
		assertEquals("p1", open.getProduct().getId());

		// Resetting the open purchase frees the single slot for the next one.
		billing.resetOpenPurchase(open);
		assertNull(billing.getOpenPurchase());
		billing.purchaseProduct(P2);
		assertEquals("p2", billing.getOpenPurchase().getProduct().getId());
	}

	@Test
	public void loadProductsAnswersTheProductList() throws Exception {
		start(BillingService.BillingServiceType.PAYPAL);
		billing.loadProducts();
		// The answered list is expected to hold eight products, starting with
		// android.test.purchased.
		assertEquals(8, observer.products.size());
		assertEquals("android.test.purchased", observer.products.get(0).getId());
	}
}
