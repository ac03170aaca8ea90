package com.b2a.billing;

import android.content.SharedPreferences;

import com.b2a.BaseService;
import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;
import com.b2a.billing.google.GoogleBillingService;
import com.b2a.billing.paypal.PayPalBillingService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** Basic class for handling billing. */
public class BillingService extends BaseService {

    /**
     * Connection between the BillingResponse.ResponseStatus, and the database defined Purchase.PurchaseStatus
     * As the status of the billing response implicates a state in the Purchase, it is defined here
     * in a central place.
     */
    //TODO: Use a concurrent HashMap instead of Hashtable
    private static final Hashtable<ResponseStatus,Purchase.PurchaseStatus> RESPONSE_PURCHASE_STATUS_TABLE = new Hashtable<ResponseStatus, Purchase.PurchaseStatus>() {
        // SUCCESS, CANCELED and ERROR are mapped; NOT_SUPPORTED has no entry, so get() returns
        // null for it.
        private static final long serialVersionUID = 1l; {
            put(ResponseStatus.SUCCESS, Purchase.PurchaseStatus.PURCHASED);
            put(ResponseStatus.CANCELED, Purchase.PurchaseStatus.CANCELED);
            put(ResponseStatus.ERROR, Purchase.PurchaseStatus.FAILED);
        }
    };
    /**
     * Both providers are singletons shared by every BillingService instance, so the last
     * constructed instance becomes their central service.
     */
    private static final Hashtable<BillingServiceType, IBillingService> BILLING_SERVICES
        = new Hashtable<BillingServiceType, IBillingService>() {
            private static final long serialVersionUID = 1l; {
                //Here, the name of the singleton class of the available billing services has to be added to the list
                put(BillingServiceType.PAYPAL, PayPalBillingService.getInstance());
                put(BillingServiceType.GOOGLE, GoogleBillingService.getInstance());
            }
        };
    /**
     * Static, so one initialization run is shared across instances; null means initialization is
     * needed or has failed.
     */
    private static Thread initTask = null;
    private IBillingService billingService;
    private BillingServiceType billingType;
    private PurchaseDatabase database;
    private IBillingObserver observer;
    private boolean databaseInitialized = false;

    /**
     * Registers this instance as the callback target of every provider.
     */
    public BillingService() {
        for(IBillingService s : BILLING_SERVICES.values()) {
            s.setCentralBillingService(this);
        }
    }

    public enum BillingServiceType {
        PAYPAL(0), GOOGLE(1);

        private int idx;

        private BillingServiceType(int idx) {
            this.idx = idx;
        }

        public int getIndex() {
            return idx;
        }

        @Override
        public String toString() {
            String s;
            // The text produced here is what is stored in the billing_provider column and read
            // back with toUpperCase and valueOf, so it must stay equal to the constant name apart
            // from case.
            switch (idx) {
                case 0: s = "PayPal"; break;
                case 1: s = "Google"; break;
                default: s = ""; break;
            }
            return s;
        }
    }

	/** Sets the wanted billing service, which will call the selected payment provider */
	//TODO: required?
    public void setBillingServiceType(BillingServiceType type) {
        // Switching provider stops the current one and closes the database, so initialize has to
        // run again before purchases work.
        if (billingType != type) {
            billingType = type;
            stopService();
            billingService = BILLING_SERVICES.get(type);
        }
    }

    public BillingServiceType getBillingServiceType() {
        return billingType;
    }

    public void setObserver(IBillingObserver observer) {
        this.observer = observer;
    }

    /**
     * True also after an initialization error, because the failure paths reset initTask to null.
     */
    public boolean needsInitialization() {
        return initTask == null;
    }

	/** Returns the current purchases, which have status PURCHASED or SAVED_ON_SERVER. */
	//TODO: take out all this ugly filtering and just save only the current purchases on the device
    public List<Purchase> getPurchases() {
        List<Purchase> purchases = new ArrayList<Purchase>();
        // The database is only created by the init thread, so this throws until that thread has
        // got past database creation.
        for (Purchase p : database.getAllPurchases()) {
            if (p.getStatus() == Purchase.PurchaseStatus.PURCHASED
                || p.getStatus() == Purchase.PurchaseStatus.SAVED_ON_SERVER
                ) {
                purchases.add(p);
            }
        }
        return purchases;
    }

	/**
	 * Returns a list of the purchased products,
	 * for which PurchaseStatus is PURCHASED or SAVED_ON_SERVER. */
    public List<Product> getPurchasedProducts() {
        List<Product> pl = new ArrayList<Product>();
        for (Purchase p : database.getAllPurchases()) {
            if (p.getStatus() == Purchase.PurchaseStatus.PURCHASED
                || p.getStatus() == Purchase.PurchaseStatus.SAVED_ON_SERVER) {
                // Single-item purchases hold their product separately, so both shapes are merged
                // into one flat list.
                if (p.isSingleItem()) {
                    pl.add(p.getProduct());
                } else {
                    pl.addAll(p.getProducts());
                }
            }
        }
        return pl;
    }

	/** Removes the previous purchases from the device.
	 * Only testing and development should use this method. */
    public void resetPurchases() {
        database.resetPurchases();
    }

	/**
	 * Returns a purchase which is not yet finished
	 * (either in REQUESTED or INITIALIZED status), or null if there is none. */
    public Purchase getOpenPurchase() {
        return database.getOpenPurchase();
    }

    public boolean isInitialized() {
        return billingService != null &&  billingService.isInitialized();
    }

    public boolean isDatabaseInitialized() {
        return databaseInitialized;
    }

    public void resetOpenPurchase(Purchase p) {
        database.resetOpenPurchase(p);
        // The provider of the reset purchase receives the next open purchase, or null if none
        // remains.
        BILLING_SERVICES.get(p.getBillingType()).setUnfinishedPurchase(database.getOpenPurchase());
    }

    @Override
    protected void afterInitialize() {
        // Runs on a background thread, so the observer callbacks below arrive off the caller's
        // thread.
        initTask = new Thread(new Runnable() {
            public void run() {
                try {
                    // billingService must be set through setBillingServiceType before initialize,
                    // or this throws and is reported as a BILLING error.
                    billingService.setContext(getContext());
                    database = new PurchaseDatabase(getContext());
                    databaseInitialized = true;
                    if (observer != null) {
                        observer.onInitializeResponse(
				    new InitializeResponse(
					ResponseStatus.SUCCESS,
					InitializeResponse.InitializedService.DATABASE,
					"Init DB success"));
                    }

                    //Mark that the app has already been run once
                    SharedPreferences prefs = getContext().getSharedPreferences("FirstRun", 0);
                    if (!prefs.contains("notFirstRun")) {
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean("notFirstRun", true);
                        ed.commit();
                    }

                    //The unfinished purchase has to be passed to the actual billing service
                    Purchase up = database.getOpenPurchase();
                    // Only the provider whose type matches the stored purchase receives it, even
                    // if that is not the selected provider.
                    if (up != null) {
                        for (IBillingService s : BILLING_SERVICES.values()) {
                            if (s.getBillingServiceType() == up.getBillingType()) {
                                s.setUnfinishedPurchase(up);
                            }
                        }
                    }

                    //The billing service is initialized only after the unfinished purchase is set
                    billingService.initialize();
                } catch (Throwable thr) {
                    // Any failure, including database creation, is reported as BILLING and allows
                    // initialization to be retried.
                    initTask = null;
                    if (observer != null) {
                        observer.onInitializeResponse(
                            new InitializeResponse(ResponseStatus.ERROR, InitializeResponse.InitializedService.BILLING, thr.toString()));
                    }
                }
            }
        });
        initTask.start();
    }

    public void stopService() {
        initTask = null;
        if (database != null) {
            database.close();
            database = null;
        }
        if (billingService != null) {
            billingService.stop();
            billingService = null;
        }
    }

	/**
	 * Load available products.
	 * In the current version it returns some test products.
	 */
    public void loadProducts() {
        if (observer != null) {
            List<Product> pl = new ArrayList<Product>() {
                private static final long serialVersionUID = 1l; {
                    //NOTE: Returned constant products for test
                    add(new Product("android.test.purchased", "purchased", "purchased description", 0));
                    add(new Product("android.test.canceled", "canceled", "canceled description", 0));
                    add(new Product("android.test.refunded", "refunded", "refunded description", 0));
                    add(new Product("android.test.item_unavailable", "item_unavailable", "item_unavailable description", 0));
                    add(new Product("p1", "Product 1", "Product 1 description", 1.2f));
                    add(new Product("p2", "Product 2", "Product 2 description", 2.2f));
                    add(new Product("p3", "Product 3", "Product 3 description", 3.2f));
                    add(new Product("p4", "Product 4", "Product 4 description", 4.2f));
                }
            };
            observer.onProductResponse(new ProductResponse(ResponseStatus.SUCCESS, null, pl));
        }
    }

    public Purchase addProduct(Product prod, Purchase.PurchaseStatus status) {
        // The purchase is created as INITIALIZED, and a second write is made only when another
        // status is asked for.
        Purchase purch = database.addPurchase(prod, billingService.getBillingServiceType());
        if (purch.getStatus() != status) {
            purch = database.updatePurchaseStatus(purch, status);
        }
        return purch;
    }

	/**
	 * Purchase a product.
	 * Here it means that creates a Purchase and sends to the associated billing service */
    public void purchaseProduct(Product prod) throws Exception {
        //TODO: no similar methods, which return null?
        //Create purchase (status: INITIALIZED)
        Purchase p = database.addPurchase(prod, billingService.getBillingServiceType());
        //Request purchase (status: REQUESTED)
        purchase(p);
    }

    public void purchaseProducts(List<Product> prods) throws Exception {
        Purchase p = database.addPurchases(prods, billingService.getBillingServiceType());
        //Request purchase (status: REQUESTED)
        purchase(p);
    }

    public void purchaseProducts(List<Product> prods, float price) throws Exception {
        Purchase p = database.addPurchases(prods, price, billingService.getBillingServiceType());
        //Request purchase (status: REQUESTED)
        purchase(p);
    }

    /**
     * The purchase is marked FAILED before the exception is rethrown, so it no longer counts as
     * open.
     */
    private void purchase(Purchase p) throws Exception {
        try {
            billingService.purchaseProduct(p);
        } catch (Exception e) {
            //TODO: handle exceptions//not only set status!
            database.updatePurchaseStatus(p, Purchase.PurchaseStatus.FAILED);
            throw e;
        }
    }

    public void onInitializeResponse(InitializeResponse response) {
        // NOT_SUPPORTED is treated like ERROR: the database is closed but not nulled, so later
        // calls use a closed database.
        if (response.getStatus() == ResponseStatus.ERROR || response.getStatus() == ResponseStatus.NOT_SUPPORTED) {
            initTask = null;
            databaseInitialized = false;
            if (database != null) {
                database.close();
            }
        }
        if (observer != null) {
            observer.onInitializeResponse(response);
        }
    }

	/**
	 * Save payment status changes to the database and notify the observer.
	 * This is the means through which the associated billing services can write to the database.
	 */
    //Connection: BILLING_SERVICE -> BillingService -> PurchaseDatabase -> BillingService -> Observer
    //TODO: Failed...Recoverable Failed...UnRecoverable Failed, store and reload error messages
    public void onBillingResponse(BillingResponse response) throws Exception {
        // With NOT_SUPPORTED the mapped status is null and status.toString() throws in
        // updatePurchaseStatus, so the observer is not notified.
        database.updatePurchaseStatus(response.getPurchase(), RESPONSE_PURCHASE_STATUS_TABLE.get(response.getStatus()));

        if (observer != null) {
            observer.onBillingResponse(response);
        }
    }

	/**
	 * Update the payment database
	 * To be called after a request has been sent to the payment provider */
    public void onBillingRequestSent(Purchase purchase) throws Exception {
        database.updatePurchaseStatus(purchase, Purchase.PurchaseStatus.REQUESTED);
    }

    public void onUndefinedError(String productId, String msg) {
        if (observer != null) {
            observer.onUndefinedError(productId, msg);
        }
    }
}
