package com.rallenex.watchbeepad.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases the user owns, by product id.
 */
public class Inventory {

	final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	/**
	 * Null when the product is not owned or failed verification.
	 */
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
