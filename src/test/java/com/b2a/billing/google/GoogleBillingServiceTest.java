/*
 * Runs the Google provider against a market billing service installed on the Robolectric phone.
 * The Market subclass here answers every purchase with a chosen response code and records each
 * item id it was asked for. The answer reaches the app as a broadcast, so tests call idle to let
 * the main looper deliver it before checking what the observer heard. TEST_PURCHASE_ID is a static
 * switch on GoogleBillingService and is cleared after each test so it cannot leak into the next.
 */
package com.b2a.billing.google;

import static org.junit.Assert.*;

import com.b2a.billing.BillingService;
import com.b2a.billing.IBillingObserver;
import com.b2a.billing.BillingResponse;
import com.b2a.billing.InitializeResponse;
import com.b2a.billing.ProductResponse;
import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;
import com.misalor.voiceshare.AppTest;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phone.MarketBillingService;
import phone.Phone;

/** The Google provider through the market's billing service and the app's receiver. */
public class GoogleBillingServiceTest extends AppTest {

	/** A market that answers each purchase with the given response code and notes the item ids. */
	static class Market extends MarketBillingService {
		final List<String> itemIds = new ArrayList<String>();
		/**
		 * The default of 1 is RESULT_USER_CANCELED's ordinal, so unless a test sets another code,
		 * each purchase is answered as canceled.
		 */
		int responseCode = 1;

		Market(android.content.Context context) {
			super(context);
		}

		@Override
		protected void answerPurchase(String packageName, long requestId, String itemId) {
			itemIds.add(itemId);
			// Only a response code is sent and no purchase state change follows, so an OK answer
			// leaves the purchase waiting.
			sendResponseCode(packageName, requestId, responseCode);
		}
	}

	static final Product P1 = new Product("p1", "Product 1", "", 1.2f);
	static final Product P2 = new Product("p2", "Product 2", "", 2.2f);

	private final List<BillingResponse> responses = new ArrayList<BillingResponse>();
	private Market market;
	private BillingService billing;

	private void start() throws Exception {
		market = new Market(app);
		// Replaces the market that AppTest installed with this recording one.
		Phone.installMarket(app, market);
		billing = new BillingService();
		billing.setObserver(new IBillingObserver() {
			public void onInitializeResponse(InitializeResponse r) {
			}

			public void onProductResponse(ProductResponse r) {
			}

			public void onBillingResponse(BillingResponse r) {
				responses.add(r);
			}

			public void onUndefinedError(String productId, String msg) {
			}
		});
		billing.setBillingServiceType(BillingService.BillingServiceType.GOOGLE);
		billing.initialize(app);
		// Initialisation depends on the market's answer arriving on the app's threads, so the test
		// polls.
		until("the market's answer", () -> billing.isInitialized());
	}

	@After
	public void noTestId() {
		GoogleBillingService.TEST_PURCHASE_ID = null;
	}

	@Test
	public void itemIdsAreTheProductTheBulkCountOrTheTestId() throws Exception {
		start();
		billing.purchaseProduct(P1);
		idle();
		// Three products, including one duplicate, are expected to be asked for as the single item
		// "bulk_3": duplicates count toward the number.
		billing.purchaseProducts(Arrays.asList(P1, P2, P1));
		idle();
		// With the test id set, the market is asked for that id instead of the product's own id.
		GoogleBillingService.TEST_PURCHASE_ID = GoogleBillingService.TEST_ID_PURCHASED;
		billing.purchaseProduct(P2);
		idle();
		assertEquals(Arrays.asList("p1", "bulk_3", "android.test.purchased"), market.itemIds);
	}

	@Test
	public void responseCodesEndThePurchaseAsCanceledOrFailedButOkWaits() throws Exception {
		start();
		market.responseCode = Consts.ResponseCode.RESULT_OK.ordinal();
		billing.purchaseProduct(P1);
		idle();
		// RESULT_OK sends no observer response, and the purchase stays REQUESTED.
		assertTrue("OK waits for the purchase state", responses.isEmpty());
		assertEquals(Purchase.PurchaseStatus.REQUESTED, billing.getOpenPurchase().getStatus());
		// Clearing the open purchase lets the next purchase start. Without this, the one-at-a-time
		// rule would refuse it.
		billing.resetOpenPurchase(billing.getOpenPurchase());

		market.responseCode = Consts.ResponseCode.RESULT_USER_CANCELED.ordinal();
		billing.purchaseProduct(P1);
		idle();
		assertEquals("Canceled", responses.get(0).getMsg());
		assertEquals(Purchase.PurchaseStatus.CANCELED, responses.get(0).getPurchase().getStatus());

		market.responseCode = Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE.ordinal();
		billing.purchaseProduct(P2);
		idle();
		// RESULT_ITEM_UNAVAILABLE is expected to fail the purchase with this message. A user
		// cancel marks it CANCELED instead.
		assertEquals("Item unavailabe", responses.get(1).getMsg());
		assertEquals(Purchase.PurchaseStatus.FAILED, responses.get(1).getPurchase().getStatus());
		// Both answers have closed their purchases, so none stays open.
		assertNull(billing.getOpenPurchase());
	}
}
