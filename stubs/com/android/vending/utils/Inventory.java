/*
 * Stand-in for the in-app billing service's inventory: what the user owns. It is empty; only a
 * test's own call to addPurchase puts a purchase in, and clearPurchases empties it again.
 */
package com.android.vending.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Inventory {

	/**
	 * Static, so all instances share it, unlike a real per-query inventory.
	 */
	private static final Map<String, Purchase> OWNED = new ConcurrentHashMap<String, Purchase>();

	public static void addPurchase(Purchase purchase) {
		OWNED.put(purchase.getSku(), purchase);
	}

	public static void clearPurchases() {
		OWNED.clear();
	}

	public Purchase getPurchase(String sku) {
		return OWNED.get(sku);
	}
}
