/*
 * Keeps owned purchases and product details in two maps keyed by SKU. addPurchase and
 * addSkuDetails fill them, and a second entry with the same SKU replaces the first.
 */
package com.zallezo.roku_remote_gear.acts.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The owned purchases and the product details, each by SKU. */
public class Inventory {

	private Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	private Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/**
	 * Compares each purchase's item type with equals. Order follows the HashMap, so it is
	 * unspecified, and when nothing matches the result is an empty list.
	 */
	public List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Purchase p : purchases.values()) {
			if (p.getItemType().equals(itemType)) {
				result.add(p.getSku());
			}
		}
		return result;
	}
}
