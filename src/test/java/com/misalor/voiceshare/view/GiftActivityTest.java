/*
 * Runs GiftActivity under Robolectric against a simulated market and checks how free and premium
 * gifts reach the active recording. open stores a recording, builds the activity and waits for the
 * billing service to finish set-up. pick clicks a grid position, and buyFromThePurchaseDialog
 * picks a premium gift and confirms the purchase dialog. Tests that buy successfully install a
 * PaidMarket before open and, before buying, make GoogleBillingService trust its key, so the
 * market's signed purchase data is accepted and BillingClient reports premium.
 */
package com.misalor.voiceshare.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;

import com.b2a.billing.BillingService;
import com.b2a.billing.google.GoogleBillingService;
import com.misalor.voiceshare.AppTest;
import com.misalor.voiceshare.BillingClient;
import com.misalor.voiceshare.DataProvider;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.domain.Gift;
import com.misalor.voiceshare.domain.Recording;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import phone.MarketBillingService;
import phone.Phone;

public class GiftActivityTest extends AppTest {

	/**
	 * Grid positions, not gift ids: position 0 holds gift id 1, and position 8 holds gift id 9,
	 * the first premium id.
	 */
	private static final int FREE_ROSE = 0;
	private static final int PREMIUM_BASEBALL = 8;

	/** A market that is paid, as only a test may make it: it signs with the test's own key. */
	static class PaidMarket extends MarketBillingService {
		/**
		 * The pair whose private half signs purchase data; trust gives its public half to
		 * GoogleBillingService.
		 */
		final KeyPair keys;
		/**
		 * Set by answerPurchase and read by answerPurchaseInformation, so a purchase must be
		 * answered before its information is asked for.
		 */
		String itemId;

		PaidMarket(android.content.Context context, KeyPair keys) {
			super(context);
			this.keys = keys;
		}

		@Override
		protected void answerPurchase(String packageName, long requestId, String itemId) {
			this.itemId = itemId;
			// Answers the request with code 0, then broadcasts the notification id that
			// answerPurchaseInformation later reads from notifyIds[0].
			sendResponseCode(packageName, requestId, 0);
			broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
					.putExtra("notification_id", "notify-1"));
		}

		@Override
		protected void answerPurchaseInformation(String packageName, long nonce, String[] notifyIds) {
			try {
				// One order for the stored item with purchaseState 0, wrapped together with the
				// nonce passed in.
				JSONObject order = new JSONObject().put("notificationId", notifyIds[0]).put("productId", itemId)
						.put("packageName", packageName).put("purchaseState", 0);
				String data = new JSONObject().put("nonce", nonce).put("orders", new JSONArray().put(order)).toString();
				// Signs exactly the UTF-8 bytes of the JSON string sent as inapp_signed_data;
				// changing the string after signing would make verification fail.
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initSign(keys.getPrivate());
				sig.update(data.getBytes("UTF-8"));
				broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
						.putExtra("inapp_signed_data", data)
						.putExtra("inapp_signature", Base64.encodeToString(sig.sign(), Base64.NO_WRAP)));
			} catch (Exception e) {
				// Turns a JSON or signing failure into a test failure.
				throw new AssertionError(e);
			}
		}
	}

	private GiftActivity gifts;
	private Recording rec;

	private GiftActivity open() throws Exception {
		rec = storeRecording("For Ann", microphoneInput(4000));
		ActivityController<GiftActivity> c = Robolectric.buildActivity(GiftActivity.class).setup();
		gifts = c.get();
		// Purchases are made only after this wait for GoogleBillingService to report it is
		// initialized.
		until("billing set-up", () -> GoogleBillingService.getInstance().isInitialized());
		return gifts;
	}

	private void pick(int position) {
		GridView grid = gifts.findViewById(R.id.gift_grid);
		// populateItems fills the grid's child views from its adapter, so getChildAt finds the
		// item to click.
		shadowOf(grid).populateItems();
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
	}

	private void buyFromThePurchaseDialog() throws Exception {
		pick(PREMIUM_BASEBALL);
		Dialog purchase = ShadowDialog.getLatestDialog();
		assertTrue(purchase.isShowing());
		// Confirming the dialog starts the purchase with the market.
		purchase.findViewById(R.id.positive_button).performClick();
		idle();
	}

	@Test
	public void theGridShowsTheGiftsAndAFreeGiftIsSetOnTheActiveRecording() throws Exception {
		open();
		GridView grid = gifts.findViewById(R.id.gift_grid);
		assertEquals(25, grid.getAdapter().getCount());
		assertEquals(Gift.GiftType.PREMIUM, ((Gift) grid.getAdapter().getItem(PREMIUM_BASEBALL)).getType());
		pick(FREE_ROSE);
		// Position 0 sets gift id 1 on the active recording.
		assertEquals(1, DataProvider.getInstance(app).getActiveRecording().getGiftid());
		// Closing and reopening DataProvider shows that the id was stored, not just kept in
		// memory.
		DataProvider.getInstance(app).close();
		assertEquals("stored", 1, DataProvider.getInstance(app).getRecordings().get(0).getGiftid());
		assertEquals(Activity.RESULT_OK, shadowOf(gifts).getResultCode());
		assertTrue(gifts.isFinishing());
	}

	@Test
	public void anUnpaidPurchaseEndsAsACancelAndKeepsPremiumLocked() throws Exception {
		open();
		buyFromThePurchaseDialog();
		final Dialog loading = ShadowDialog.getLatestDialog();
		// With the default market no purchase completes, so the test waits for the loading dialog
		// to close rather than for premium.
		until("the loading dialog is gone", () -> !loading.isShowing());
		assertFalse(BillingClient.getInstance(app).isPremium());
		BillingService billing = get(BillingClient.getInstance(app), "billingService");
		assertTrue(billing.getPurchases().isEmpty());
		assertNull("the purchase is closed", billing.getOpenPurchase());

		pick(PREMIUM_BASEBALL);
		// -1 means no gift is set: picking a premium gift without premium changes nothing.
		assertEquals("still locked", -1, DataProvider.getInstance(app).getActiveRecording().getGiftid());
	}

	private static KeyPair testKeys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		// A fresh RSA pair for each test, used only by PaidMarket and trust.
		gen.initialize(1024);
		return gen.generateKeyPair();
	}

	private static void trust(KeyPair keys) {
		// Replaces the key the billing service verifies with, so signatures PaidMarket makes with
		// the matching private key pass.
		GoogleBillingService.PUBLIC_KEY = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	@Test
	public void aSignedPurchaseUnlocksPremiumGiftsAndTheSettingsMarker() throws Exception {
		KeyPair keys = testKeys();
		Phone.installMarket(app, new PaidMarket(app, keys));
		open();
		trust(keys);
		buyFromThePurchaseDialog();
		// Premium arrives through the market's broadcasts, so the test waits for it.
		until("premium", () -> BillingClient.getInstance(app).isPremium());

		pick(PREMIUM_BASEBALL);
		// Position 8 now sets gift id 9.
		assertEquals(9, DataProvider.getInstance(app).getActiveRecording().getGiftid());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The settings screen shows its premium marker once BillingClient reports premium.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_premium).getVisibility());
	}

	@Test
	public void aPaidPurchaseAfterAFailedStartStillUnlocksPremium() throws Exception {
		KeyPair keys = testKeys();
		Phone.installMarket(app, new PaidMarket(app, keys) {
			@Override
			protected void answerPurchase(String packageName, long requestId, String itemId) {
				if (requestId > 1) { // the first purchase stays open: the market has not answered it
					super.answerPurchase(packageName, requestId, itemId);
				}
			}
		});
		open();
		buyFromThePurchaseDialog();
		// The first purchase is still open, so the second attempt cannot start and shows a toast;
		// billing then sets itself up again before the third attempt.
		buyFromThePurchaseDialog();
		assertEquals("Could not start the purchase with Google", ShadowToast.getTextOfLatestToast());
		until("billing set up again", () -> GoogleBillingService.getInstance().isInitialized());

		// The key is trusted only now, before the attempt the market answers.
		trust(keys);
		buyFromThePurchaseDialog();
		final Dialog loading = ShadowDialog.getLatestDialog();
		until("premium", () -> BillingClient.getInstance(app).isPremium());
		// Reaching premium also closes the loading dialog.
		assertFalse(loading.isShowing());
	}
}
