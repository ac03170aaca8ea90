/*
 * Holds one purchase record: either a single product or a list of products, with one total price,
 * a creation time, a mutable status with its own timestamp, and the billing backend type. The two
 * public constructors both go through a shared private constructor, then each sets whichever
 * product field applies and the singleItem flag. After construction, only the status and status
 * timestamp can change.
 */
package com.b2a.billing.domain;

import com.b2a.billing.BillingService;

import java.util.Date;
import java.util.List;

public class Purchase {
	
	public enum PurchaseStatus {
		NO_STATUS, 		// unknown state (e.g. if purchase was loaded by id)
		INITIALIZED, 	// purchase object generated
		REQUESTED, 		// purchase request sent to billing service
		PURCHASED,		// order was successfully processed
		CANCELED,		// order was canceled by customer
		FAILED, 		// order failed without transaction
		SAVED_ON_SERVER	// order was successfully processed and stored on verification server
	}
	
	private long id;
	
	/**
	 * Decides which product field is filled: true means product is set and products stays null;
	 * false means the reverse.
	 */
	private boolean singleItem;
	private Product product;
	private List<Product> products;
	/**
	 * One price for the whole purchase, including when it holds several products.
	 */
	private float price;

	private Date purchaseTimestamp;
	private PurchaseStatus status;
	private Date statusTimestamp;
	private BillingService.BillingServiceType billingType; 
	
	/**
	 * Sets the fields common to both kinds of purchase; the public constructors call it first and
	 * then fill product or products.
	 */
	private Purchase(long id, Date purchaseTimestamp, PurchaseStatus status, Date statusTimestamp,
			BillingService.BillingServiceType billingType) {
		this.id = id;
		this.purchaseTimestamp = purchaseTimestamp;
		this.status = status;
		this.statusTimestamp = statusTimestamp;
		this.billingType = billingType;
	}

	public Purchase(long id, Product product, float price, Date purchaseTimestamp, PurchaseStatus status, Date statusTimestamp,
			BillingService.BillingServiceType billingType) {
		this(id, purchaseTimestamp, status, statusTimestamp, billingType);
		this.product = product;
		this.singleItem = true;
		this.price = price;
	}
	
	public Purchase(long id, List<Product> products, float price, Date purchaseTimestamp, PurchaseStatus status, Date statusTimestamp,
			BillingService.BillingServiceType billingType) {
		this(id, purchaseTimestamp, status, statusTimestamp, billingType);
		this.products = products;
		this.singleItem = false;
		this.price = price;
	}

	public long getId() {
		return id;
	}

	public Product getProduct() {
		return product;
	}

	/**
	 * Null for a single-item purchase; check isSingleItem before using this or getProduct.
	 */
	public List<Product> getProducts() {
		return products;
	}

	public boolean isSingleItem() {
		return singleItem;
	}

	public float getPrice() {
		return price;
	}

	public Date getPurchaseTimestamp() {
		return purchaseTimestamp;
	}

	public PurchaseStatus getStatus() {
		return status;
	}

	/**
	 * Does not touch statusTimestamp; callers that change status set the timestamp separately.
	 */
	public void setStatus(PurchaseStatus status) {
		this.status = status;
	}

	public Date getStatusTimestamp() {
		return statusTimestamp;
	}

	public void setStatusTimestamp(Date statusTimestamp) {
		this.statusTimestamp = statusTimestamp;
	}
	
	public BillingService.BillingServiceType getBillingType() {
		return billingType;
	}

}
