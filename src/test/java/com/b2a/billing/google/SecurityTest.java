/*
 * Exercises Security.verifyPurchase with a fresh RSA key pair for each test. Signed data is built
 * in the market's reply layout: a nonce and an orders array, signed with SHA1withRSA and
 * Base64-encoded without line breaks. The tests show that a reply is accepted only when it is
 * signed by the private half of the given public key and carries a nonce from generateNonce. They
 * also show that acceptance uses the nonce up.
 */
package com.b2a.billing.google;

import static org.junit.Assert.*;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

	private static KeyPair keys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		return gen.generateKeyPair();
	}

	private static String data(long nonce) throws Exception {
		// The first order is purchased and has a notification id. The second has state 2, which
		// PurchaseState.valueOf maps to REFUNDED, and it has no notificationId, so it reads back
		// as null.
		return new JSONObject().put("nonce", nonce).put("orders", new JSONArray()
				.put(new JSONObject().put("notificationId", "n1").put("productId", "premium").put("purchaseState", 0))
				.put(new JSONObject().put("productId", "other").put("purchaseState", 2))).toString();
	}

	private static String sign(String data, KeyPair keys) throws Exception {
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(keys.getPrivate());
		sig.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
	}

	private static String key(KeyPair keys) {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	@Test
	public void aPurchaseSignedByTheKeysOwnerWithAHandedOutNonceIsTrustedOnce() throws Exception {
		KeyPair keys = keys();
		String data = data(Security.generateNonce());
		List<Security.VerifiedPurchase> purchases = Security.verifyPurchase(data, sign(data, keys), key(keys));
		assertEquals(2, purchases.size());
		assertEquals(Consts.PurchaseState.PURCHASED, purchases.get(0).purchaseState);
		assertEquals("n1", purchases.get(0).notificationId);
		assertEquals("premium", purchases.get(0).productId);
		assertEquals(Consts.PurchaseState.REFUNDED, purchases.get(1).purchaseState);
		assertNull(purchases.get(1).notificationId);

		// The first success removed the nonce, so the same signed data is now refused.
		assertNull("a nonce counts once", Security.verifyPurchase(data, sign(data, keys), key(keys)));
	}

	@Test
	public void aWrongSignatureOrAnUnknownNonceIsRefused() throws Exception {
		KeyPair keys = keys();
		String data = data(Security.generateNonce());
		// The data is signed by a second, unrelated key pair, so verification against the first
		// public key fails.
		assertNull(Security.verifyPurchase(data, sign(data, keys()), key(keys)));
		assertNull(Security.verifyPurchase(data, "", key(keys)));
		// One more than a handed-out nonce is, with near certainty, a value never handed out. The
		// generateNonce call also registers a nonce that stays unused.
		String unknown = data(Security.generateNonce() + 1);
		assertNull(Security.verifyPurchase(unknown, sign(unknown, keys), key(keys)));
		// The refusals above returned before the nonce check, so this nonce is still registered
		// and is accepted once.
		assertNotNull("the nonce is still good", Security.verifyPurchase(data, sign(data, keys), key(keys)));
	}
}
