/*
 * Result of a product load; BillingService.loadProducts fills it with its product list and
 * SUCCESS, with no message.
 */
package com.b2a.billing;

import com.b2a.BaseResponse;
import com.b2a.billing.domain.Product;

import java.util.List;

public class ProductResponse
	extends BaseResponse {

    private List<Product> products;

    public ProductResponse(ResponseStatus status, String msg, List<Product> products) {
	super(status, msg);

	this.products = products;
    }

    public List<Product> getProducts() {
	return products;
    }

}
