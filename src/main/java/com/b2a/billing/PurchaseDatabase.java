/*
 * Keeps purchases in a local SQLite database of three tables: purchases, products, and a link
 * table that joins each purchase to one or more products by the product's string id. addPurchase
 * and addPurchases write one purchase row with status INITIALIZED, each product not yet stored,
 * and one link row per product. Later status changes overwrite only the status and its timestamp.
 * Reads load every product into a map once, then join each purchase row to its linked products to
 * rebuild Purchase objects. The constructor opens the writable database through DatabaseHelper,
 * which creates or upgrades the schema, and close() ends its use.
 */
package com.b2a.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;
import com.b2a.billing.domain.Purchase.PurchaseStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class PurchaseDatabase {

    private static final String DATABASE_NAME = "com.b2a.billing.db";
    //Fields for my purchases table in purchases database
    private static final String PURCHASES_TABLE_NAME = "purchases";
    /**
     * INTEGER PRIMARY KEY, so SQLite fills it with the row id that insert returns in
     * createPurchase.
     */
    private static final String PURCHASES_ID_COL = "_id";
    private static final String PURCHASES_TIMESTAMP_COL = "purchase_timestamp";
    private static final String PURCHASES_PRICE_COL = "price";
    private static final String PURCHASES_STATUS_COL = "status";
    private static final String PURCHASES_STATUS_TIMESTAMP_COL = "status_timestamp";
    private static final String PURCHASES_BILLING_PROVIDER_COL = "billing_provider";
    //Product table in purchases database
    private static final String PRODUCTS_TABLE_NAME = "products";
    /**
     * Text primary key holding the product's own string id, so each product is stored once.
     */
    private static final String PRODUCT_ID_COL = "pid";
    private static final String PRODUCT_NAME_COL = "name";
    private static final String PRODUCT_DESCRIPTION_COL = "description";
    private static final String PRODUCT_PRICE_COL = "price";
    //Fields for the many-to-many table connecting purchases and products
    private static final String PURCHASE_PRODUCTS_TABLE_NAME = "purchase_products";
    private static final String PURCHASE_PRODUCTS_ID_COL = "_id";
    private static final String PURCHASE_PRODUCTS_PURCHASE_ID_COL = "purchase_id";
    /**
     * Holds the product's string id from PRODUCT_ID_COL, not a row id of the products table.
     */
    private static final String PURCHASE_PRODUCTS_PRODUCT_ID_COL = "product_id";
    //TODO: Is private OK?
    private static final int DATABASE_VERSION_1 = 1;
    private static final int DATABASE_VERSION_11 = 2;
    private static final int DATABASE_VERSION_111 = 3;
    /**
     * Passed to SQLiteOpenHelper, which compares it with the version stored in the file and calls
     * onCreate or onUpgrade.
     */
    private static final int DATABASE_VERSION_ACTUAL = DATABASE_VERSION_111;
    private static final String TAG = "PurchaseDatabase";
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;
    /**
     * Product column of the version-1 purchases table; it is read only while onUpgrade moves its
     * values into the link table.
     */
    private static final String OLD_PURCHASES_PRODUCT_ID_COL = "product_id";

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        // The first getWritableDatabase call runs onCreate or onUpgrade, so disk work happens
        // here; BillingService builds this object on its init thread.
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper also closes mDb, so this instance must not be used afterwards;
        // BillingService.stopService drops its reference right after.
        if (mDatabaseHelper != null) {
            mDatabaseHelper.close();
        }
    }

    /**
     * Saves purchase in the database
     */
    public Purchase addPurchase(Product product, BillingService.BillingServiceType billingType) {
        //First save product
        saveProductIfNotExists(product);

        //Second create
        Date now = new Date();
        // The purchase price is the single product's price, and the same time serves as both
        // creation and status timestamp.
        long id = createPurchase(now, product.getPrice(), billingType);
        //Third save relation
        savePurchaseProduct(id, product);

        // The in-memory Purchase mirrors the row just written, with status INITIALIZED.
        Purchase purchaseDAO = new Purchase(id, product, product.getPrice(), now, PurchaseStatus.INITIALIZED, now,
                billingType);

        return purchaseDAO;
    }

    public Purchase addPurchases(List<Product> products, BillingService.BillingServiceType billingType) {
        //Collect the total price of the list, by summarizing the prices of the products
        float price = 0;
        // Example: products priced 1.2 and 2.2 give a float total near 3.4; an empty list gives 0
        // and a purchase with no link rows.
        for (Product p : products) {
            price += p.getPrice();
        }
        return addPurchases(products, price, billingType);
    }

    public Purchase addPurchases(List<Product> products, float price, BillingService.BillingServiceType billingType) {
        Date now = new Date();
        // Here the purchase row comes before the products; the tables have no foreign keys, so
        // either order works.
        long id = createPurchase(now, price, billingType);
        // A product listed twice is stored once but gets two link rows, so reading the purchase
        // back returns it twice.
        for (Product p : products) {
            saveProductIfNotExists(p);
            savePurchaseProduct(id, p);
        }

        Purchase purchaseDAO = new Purchase(id, products, price, now, PurchaseStatus.INITIALIZED, now, billingType);

        return purchaseDAO;
    }

    private void savePurchaseProduct(long purchaseId, Product product) {
        ContentValues values = new ContentValues();
        values.put(PURCHASE_PRODUCTS_PURCHASE_ID_COL, purchaseId);
        values.put(PURCHASE_PRODUCTS_PRODUCT_ID_COL, product.getId());

        // insert returns -1 instead of throwing on failure, and the result is not used here.
        mDb.insert(PURCHASE_PRODUCTS_TABLE_NAME, null, values);
    }

    private void saveProductIfNotExists(Product product) {
        Cursor pc = mDb.query(PRODUCTS_TABLE_NAME,
                new String[] {PRODUCT_ID_COL}, PRODUCT_ID_COL + "=?",
                new String[] {product.getId()}, null, null, null);
        // If a row with this id exists, nothing is written, so the stored name, description and
        // price stay as first saved.
        if (!pc.moveToFirst()) {

            ContentValues values = new ContentValues();

            values.put(PRODUCT_ID_COL, product.getId());
            values.put(PRODUCT_NAME_COL, product.getName());
            values.put(PRODUCT_DESCRIPTION_COL, product.getDescription());
            values.put(PRODUCT_PRICE_COL, product.getPrice());

            mDb.insert(PRODUCTS_TABLE_NAME, null, values);
        }
        pc.close();
    }

    private long createPurchase(Date now, float price, BillingService.BillingServiceType billingType) {
        ContentValues values = new ContentValues();

        // Times are stored as epoch milliseconds and read back with new Date(long).
        values.put(PURCHASES_TIMESTAMP_COL, now.getTime());
        values.put(PURCHASES_PRICE_COL, price);
        // Stored through toString and read back with PurchaseStatus.valueOf, so the two must
        // produce the same text.
        values.put(PURCHASES_STATUS_COL, PurchaseStatus.INITIALIZED.toString());
        values.put(PURCHASES_STATUS_TIMESTAMP_COL, now.getTime());
        // BillingServiceType.toString gives "PayPal" or "Google"; the reader upper-cases it to
        // PAYPAL or GOOGLE before valueOf.
        values.put(PURCHASES_BILLING_PROVIDER_COL, billingType.toString());

        // Returns the new row id, which becomes the purchase id, or -1 if the insert fails.
        return mDb.insert(PURCHASES_TABLE_NAME, null, values);
    }

    private Hashtable<String, Product> getProducts() {
        Hashtable<String, Product> pr = new Hashtable<String, Product>();
        // One query loads the whole products table so each purchase can be joined from the map
        // instead of querying per product.
        Cursor c = mDb.query(PRODUCTS_TABLE_NAME, null, null, null, null, null, null);
        while (c.moveToNext()) {
            Product p = new Product(
                    c.getString(c.getColumnIndex(PRODUCT_ID_COL)),
                    c.getString(c.getColumnIndex(PRODUCT_NAME_COL)),
                    c.getString(c.getColumnIndex(PRODUCT_DESCRIPTION_COL)),
                    c.getFloat(c.getColumnIndex(PRODUCT_PRICE_COL)));
            // Keyed by product id, which the primary key keeps unique.
            pr.put(p.getId(), p);
        }
        c.close();
        return pr;
    }

    /**
     * Updates purchase in the database
     */
    public Purchase updatePurchaseStatus(Purchase purchase, PurchaseStatus status) {
        Date now = new Date();
        ContentValues values = new ContentValues();
        values.put(PURCHASES_STATUS_COL, status.toString());
        values.put(PURCHASES_STATUS_TIMESTAMP_COL, now.getTime());
        // The where clause matches by id; if no row has this id, nothing changes in the table, yet
        // the object below is still updated.
        mDb.update(PURCHASES_TABLE_NAME, values, PURCHASES_ID_COL + "=" + purchase.getId(), null);

        // The passed object is changed in place and returned, so callers holding it see the new
        // status.
        purchase.setStatus(status);
        purchase.setStatusTimestamp(now);

        return purchase;
    }

    /**
     * Returns all purchases stored in the database.
     */
    public List<Purchase> getAllPurchases() {
        Cursor c = null;
        try {
            // The finally block closes the cursor even when mapping a row throws.
            c = mDb.query(PURCHASES_TABLE_NAME, null, null, null, null, null, null);
            return getPurchasesFromCursor(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Handles mapping from general Cursor to Purchase Objects with their products
     */
    private List<Purchase> getPurchasesFromCursor(Cursor c) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        // One products query per call, plus one link query per purchase row below.
        Hashtable<String, Product> pht = getProducts();
        while (c.moveToNext()) {
            long pid = c.getLong(c.getColumnIndex(PURCHASES_ID_COL));
            // A link to a product id missing from the products table puts a null into this list.
            List<Product> products = getPurchaseProducts(pid, pht);

            // Exactly one linked product picks the single-product constructor; zero or several
            // pick the list form, which BillingService tells apart with isSingleItem.
            if (products.size() == 1) {
                purchases.add(new Purchase(
                    pid,
                    products.get(0),
                    c.getFloat(c.getColumnIndex(PURCHASES_PRICE_COL)),
                    new Date(c.getLong(c.getColumnIndex(PURCHASES_TIMESTAMP_COL))),
                    PurchaseStatus.valueOf(c.getString(c.getColumnIndex(PURCHASES_STATUS_COL))),
                    new Date(c.getLong(c.getColumnIndex(PURCHASES_STATUS_TIMESTAMP_COL))),
                    BillingService.BillingServiceType.valueOf(c.getString(c.getColumnIndex(PURCHASES_BILLING_PROVIDER_COL)).toUpperCase())
                ));
            } else {
                purchases.add(new Purchase(
                    pid,
                    products,
                    c.getFloat(c.getColumnIndex(PURCHASES_PRICE_COL)),
                    new Date(c.getLong(c.getColumnIndex(PURCHASES_TIMESTAMP_COL))),
                    PurchaseStatus.valueOf(c.getString(c.getColumnIndex(PURCHASES_STATUS_COL))),
                    new Date(c.getLong(c.getColumnIndex(PURCHASES_STATUS_TIMESTAMP_COL))),
                    BillingService.BillingServiceType.valueOf(c.getString(c.getColumnIndex(PURCHASES_BILLING_PROVIDER_COL)).toUpperCase())
                ));
            }
        }
        return purchases;
    }

    private List<Product> getPurchaseProducts(long pid, Hashtable<String, Product> allProducts) {
        Cursor c = null;
        try {
            // Purchase id is numeric, so it is concatenated into the where clause.
            c = mDb.query(PURCHASE_PRODUCTS_TABLE_NAME, new String[] {PURCHASE_PRODUCTS_PRODUCT_ID_COL},
                    PURCHASE_PRODUCTS_PURCHASE_ID_COL + "=" + pid, null, null, null, null);
            List<Product> plist = new ArrayList<Product>();
            int prodIdIdx = c.getColumnIndex(PURCHASE_PRODUCTS_PRODUCT_ID_COL);
            while (c.moveToNext()) {
                String prodId = c.getString(prodIdIdx);
                // Hashtable.get returns null for an unknown id, and that null is added as is.
                plist.add(allProducts.get(prodId));
            }

            return plist;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public void resetPurchases() {
        // Only purchase rows go; products and purchase_products rows stay.
        mDb.delete(PURCHASES_TABLE_NAME, null, null);
    }

    public void resetOpenPurchase(Purchase p) {
        ContentValues values = new ContentValues();
        // Only the status changes: the status timestamp and the passed object stay as they were.
        values.put(PURCHASES_STATUS_COL, PurchaseStatus.CANCELED.toString());
        mDb.update(PURCHASES_TABLE_NAME, values, PURCHASES_ID_COL + "=" + p.getId(), null);
    }

    public Purchase getOpenPurchase() {
        // INITIALIZED and REQUESTED are the two states of a purchase not yet finished.
        String[] openStatuses = new String[] {PurchaseStatus.INITIALIZED.toString(), PurchaseStatus.REQUESTED.toString()};

        Cursor c = null;
        try {
            c = mDb.query(PURCHASES_TABLE_NAME, null,
                    PURCHASES_STATUS_COL + " in (?, ?)",
                    openStatuses, null, null, null);
            List<Purchase> purchases = getPurchasesFromCursor(c);
            // With several open purchases the first row returned wins; there is no ORDER BY, so
            // SQLite decides the order.
            return purchases.size() >= 1 ? purchases.get(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Inner class so it can use the outer table and column constants.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION_ACTUAL);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
            //TODO: replace database copy, based on version (check content, old fields, renamed, etc?)
            if (oldVersion == DATABASE_VERSION_1 && newVersion >= DATABASE_VERSION_11) {
                // Version 1 kept one product per purchase row; each pair is copied into the new
                // link table before that column goes.
                createPurchaseProductTable(db);
                Cursor c = db.query(PURCHASES_TABLE_NAME, new String[] {PURCHASES_ID_COL, OLD_PURCHASES_PRODUCT_ID_COL}, null, null, null, null, null);
                int purchIdx = c.getColumnIndex(PURCHASES_ID_COL);
                int prodIdx = c.getColumnIndex(OLD_PURCHASES_PRODUCT_ID_COL);
                while (c.moveToNext()) {
                    long purchId = c.getLong(purchIdx);
                    String prodId = c.getString(prodIdx);
                    ContentValues values = new ContentValues();
                    values.put(PURCHASE_PRODUCTS_PURCHASE_ID_COL, purchId);
                    values.put(PURCHASE_PRODUCTS_PRODUCT_ID_COL, prodId);
                    db.insert(PURCHASE_PRODUCTS_TABLE_NAME, null, values);
                }
                c.close();
                String bakTable = PURCHASES_TABLE_NAME + "_bak";
                // The old table is renamed, recreated without the product column, copied back, and
                // the backup dropped.
                db.execSQL("ALTER TABLE " + PURCHASES_TABLE_NAME + " RENAME TO " + bakTable);
                createPurchaseTable(db);
                // INSERT ... SELECT is positional, so the list follows createPurchaseTable's
                // column order: id, price, timestamp, status, status timestamp, provider; every
                // copied row gets price 0.99.
                String query = "INSERT INTO " + PURCHASES_TABLE_NAME + " SELECT "
                        + PURCHASES_ID_COL + ", " + 0.99 + ", " + PURCHASES_TIMESTAMP_COL
                        + ", " + PURCHASES_STATUS_COL + ", " + PURCHASES_STATUS_TIMESTAMP_COL
                        + ", " + PURCHASES_BILLING_PROVIDER_COL
                        + " FROM " + bakTable;
                db.execSQL(query);
                db.execSQL("DROP TABLE " + bakTable);
            }
            // Runs for any upgrade ending at version 3: for 2 to 3 alone, and for 1 to 3 after the
            // block above.
            if (newVersion == DATABASE_VERSION_ACTUAL) {
                //Replace the misspelled provider name stored by older versions
                ContentValues values = new ContentValues();
                // Rewritten to "PayPal", the toString form that the reader upper-cases to PAYPAL.
                values.put(PURCHASES_BILLING_PROVIDER_COL, BillingService.BillingServiceType.PAYPAL.toString());
                db.update(PURCHASES_TABLE_NAME, values, PURCHASES_BILLING_PROVIDER_COL + "=?", new String[] {"PAPYPAL"});
            }
        }

        private void createTables(SQLiteDatabase db) {
            // Builds all three tables for a new database at the current version.
            createPurchaseTable(db);
            createProductsTable(db);
            createPurchaseProductTable(db);
        }

        private void createPurchaseTable(SQLiteDatabase db) {
            // Column order matters because onUpgrade copies into this table by position.
            db.execSQL("CREATE TABLE " + PURCHASES_TABLE_NAME + "("
                        + PURCHASES_ID_COL + " INTEGER PRIMARY KEY, "
                        + PURCHASES_PRICE_COL + " DECIMAL(5, 2), "
                        + PURCHASES_TIMESTAMP_COL + " INTEGER, "
                        + PURCHASES_STATUS_COL + " TEXT, "
                        + PURCHASES_STATUS_TIMESTAMP_COL + " INTEGER, "
                        + PURCHASES_BILLING_PROVIDER_COL + " TEXT"
                    + ")");
        }

        private void createProductsTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PRODUCTS_TABLE_NAME + "("
                        + PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
                        + PRODUCT_NAME_COL + " TEXT, "
                        + PRODUCT_DESCRIPTION_COL + " TEXT, "
                        + PRODUCT_PRICE_COL + " REAL"
                    + ")");
        }

        private void createPurchaseProductTable(SQLiteDatabase db) {
            // No unique constraint on the purchase and product pair, so the same pair can appear
            // twice.
            db.execSQL("CREATE TABLE " + PURCHASE_PRODUCTS_TABLE_NAME + "("
                        + PURCHASE_PRODUCTS_ID_COL + " INTEGER PRIMARY KEY, "
                        + PURCHASE_PRODUCTS_PURCHASE_ID_COL + " INTEGER, "
                        + PURCHASE_PRODUCTS_PRODUCT_ID_COL + " TEXT"
                    + ")");
        }
    }
}
