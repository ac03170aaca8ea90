/*
 * Checks PurchaseDatabase against Robolectric's SQLite. Purchases added singly or as a product
 * list read back in that shape, with their products, summed price, status and provider. A database
 * file left with the version-1 layout is expected to be upgraded on open, so its rows read back as
 * single-item purchases.
 */
package com.b2a.billing;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDatabaseTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void singleAndListPurchasesReadBackInTheirShape() {
		PurchaseDatabase db = new PurchaseDatabase(ctx);
		Product a = new Product("a", "A", "first", 1f);
		Product b = new Product("b", "B", "second", 2f);
		// The single purchase is moved to PURCHASED. The list purchase is not updated after
		// adding, and the test expects it to be the open purchase.
		Purchase single = db.addPurchase(a, BillingService.BillingServiceType.GOOGLE);
		db.updatePurchaseStatus(single, Purchase.PurchaseStatus.PURCHASED);
		Purchase list = db.addPurchases(Arrays.asList(a, b), BillingService.BillingServiceType.PAYPAL);

		List<Purchase> all = db.getAllPurchases();
		assertEquals(2, all.size());
		assertTrue(all.get(0).isSingleItem());
		assertEquals("a", all.get(0).getProduct().getId());
		assertEquals(Purchase.PurchaseStatus.PURCHASED, all.get(0).getStatus());
		assertEquals(BillingService.BillingServiceType.GOOGLE, all.get(0).getBillingType());
		assertFalse(all.get(1).isSingleItem());
		assertEquals("second", all.get(1).getProducts().get(1).getDescription());
		// The list's price is the sum of its products: 1 + 2 = 3.
		assertEquals(3f, all.get(1).getPrice(), 0.001f);
		assertEquals(BillingService.BillingServiceType.PAYPAL, all.get(1).getBillingType());
		assertEquals(list.getId(), db.getOpenPurchase().getId());
		db.close();
	}

	@Test
	public void aVersionOneDatabaseIsUpgraded() {
		// The file is created under the database name PurchaseDatabase is expected to open, so the
		// constructor below finds this old layout.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("com.b2a.billing.db"), null);
		old.execSQL("CREATE TABLE purchases(_id INTEGER PRIMARY KEY, product_id TEXT, purchase_timestamp INTEGER,"
				+ " status TEXT, status_timestamp INTEGER, billing_provider TEXT)");
		old.execSQL("CREATE TABLE products(pid TEXT PRIMARY KEY, name TEXT, description TEXT, price REAL)");
		old.execSQL("INSERT INTO products VALUES ('premium', 'Premium', 'All gifts', 0.99)");
		old.execSQL("INSERT INTO purchases VALUES (7, 'premium', 1000, 'PURCHASED', 2000, 'PAPYPAL')");
		old.execSQL("INSERT INTO purchases VALUES (8, 'premium', 3000, 'CANCELED', 4000, 'Google')");
		// Version 1 makes the opening helper run its upgrade path.
		old.setVersion(1);
		old.close();

		PurchaseDatabase db = new PurchaseDatabase(ctx);
		List<Purchase> all = db.getAllPurchases();
		assertEquals(2, all.size());
		Purchase p = all.get(0);
		// The old row id is kept as the purchase id.
		assertEquals(7, p.getId());
		assertTrue(p.isSingleItem());
		assertEquals("premium", p.getProduct().getId());
		// The price comes from the old products table, matched by product id.
		assertEquals(0.99f, p.getPrice(), 0.001f);
		assertEquals(1000, p.getPurchaseTimestamp().getTime());
		assertEquals(Purchase.PurchaseStatus.PURCHASED, p.getStatus());
		// The old provider texts 'PAPYPAL' and 'Google' are expected to read back as PAYPAL and
		// GOOGLE.
		assertEquals(BillingService.BillingServiceType.PAYPAL, p.getBillingType());
		assertEquals(BillingService.BillingServiceType.GOOGLE, all.get(1).getBillingType());
		db.close();
	}
}
