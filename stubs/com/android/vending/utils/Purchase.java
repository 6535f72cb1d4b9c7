/*
 * Stand-in for the in-app billing service's purchase: a product id and its developer payload.
 */
package com.android.vending.utils;

public class Purchase {

	private final String sku;
	private final String developerPayload;

	/**
	 * Unlike the real one, parses no purchase JSON.
	 */
	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
