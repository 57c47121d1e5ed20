package com.garmevik.paylib.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inventory 保存已购买的商品, keyed by SKU in the order they were added.
 */
public class Inventory {
	public Map<String, Purchase> purchaseMap = new LinkedHashMap<String, Purchase>();

	/**
	 * @return the purchase stored under the SKU, or null
	 */
	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchaseMap.values());
	}
}
