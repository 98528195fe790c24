package com.zallezo.roku_remote_gear.acts.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the purchase JSON, its signature and the
 * item type it was bought as.
 */
public class Purchase {

	private String itemType;
	private String packageName;
	private String sku;
	private int purchaseState;
	private String developerPayload;

	public Purchase(String itemType, String json, String signature) throws JSONException {
		this.itemType = itemType;
		JSONObject o = new JSONObject(json);
		packageName = o.optString("packageName");
		sku = o.optString("productId");
		purchaseState = o.optInt("purchaseState");
		developerPayload = o.optString("developerPayload");
	}

	public String getItemType() {
		return itemType;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSku() {
		return sku;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
