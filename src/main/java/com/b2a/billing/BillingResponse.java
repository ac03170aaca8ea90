/*
 * Carries the purchase a billing provider reported on, whose status BillingService maps to a
 * stored purchase status.
 */
package com.b2a.billing;

import com.b2a.BaseResponse;
import com.b2a.billing.domain.Purchase;

public class BillingResponse extends BaseResponse {
    private Purchase purchase;

    public BillingResponse(ResponseStatus status, String msg, Purchase purchase) {
        super(status, msg);
        this.purchase = purchase;
    }

    public Purchase getPurchase() {
        return purchase;
    }
}
