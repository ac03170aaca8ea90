package com.b2a.billing.domain;

/**
 * A product that can be purchased; the id is what the billing providers and the database know it
 * by.
 */
public class Product {

	private String id;
	private String name;
	private String description;
	private float price;

	public Product(String id, String name, String description, float price) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.price = price;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public float getPrice() {
		return price;
	}
}
