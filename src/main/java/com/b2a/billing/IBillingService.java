/*
 * Contract for one payment provider: BillingService hands it itself, a context and any unfinished
 * purchase before calling initialize(), then forwards purchase requests to it.
 */
package com.b2a.billing;

import android.content.Context;

import com.b2a.billing.domain.Purchase;

public interface IBillingService {

    public void setCentralBillingService(BillingService service);

    public BillingService.BillingServiceType getBillingServiceType();

    public void setUnfinishedPurchase(Purchase unfinishedPurch);

    public void setContext(Context ctx);

    public void initialize();

    public void stop();

    public boolean isInitialized();

    public void purchaseProduct(Purchase p) throws Exception;
}
