package com.b2a.billing.google;

import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The purchase check: the market's signed purchase data is trusted only when it carries a valid
 * RSA signature by the owner of the app's public key and a nonce this app handed out.
 */
public class Security {

	private static final String TAG = Security.class.getSimpleName();

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private static final SecureRandom RANDOM = new SecureRandom();

	/** Nonces handed out and not yet seen in a verified reply. */
	private static final HashSet<Long> knownNonces = new HashSet<Long>();

	/** A purchase read from verified signed data. */
	public static class VerifiedPurchase {
		public Consts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;

		public VerifiedPurchase(Consts.PurchaseState purchaseState, String notificationId, String productId) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
		}
	}

	public static long generateNonce() {
		long nonce = RANDOM.nextLong();
		synchronized (knownNonces) {
			knownNonces.add(nonce);
		}
		return nonce;
	}

	/**
	 * Returns the purchases of the signed data, or null when the signature does not match the key
	 * or the nonce was not handed out by this app.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature, String base64PublicKey) {
		if (signedData == null || signature == null || base64PublicKey == null) {
			Log.e(TAG, "data, signature or key is missing");
			return null;
		}
		try {
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Log.e(TAG, "signature does not match data");
				return null;
			}

			JSONObject json = new JSONObject(signedData);
			long nonce = json.optLong("nonce");
			synchronized (knownNonces) {
				if (!knownNonces.remove(nonce)) {
					Log.e(TAG, "nonce not found: " + nonce);
					return null;
				}
			}

			ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
			JSONArray orders = json.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				purchases.add(new VerifiedPurchase(Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.has("notificationId") ? order.getString("notificationId") : null,
						order.getString("productId")));
			}
			return purchases;
		} catch (Exception e) {
			Log.e(TAG, "purchase data could not be verified", e);
			return null;
		}
	}
}
