/*
 * Callbacks through which BillingService reports initialization, product lists, billing outcomes
 * and errors to the app.
 */
package com.b2a.billing;

public interface IBillingObserver {

    public void onInitializeResponse(InitializeResponse response);

    public void onProductResponse(ProductResponse response);

    public void onBillingResponse(BillingResponse response);

    public void onUndefinedError(String productId, String msg);

}
