package com.zallezo.roku_remote_gear.acts.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** The store's details of one product, as the billing service reports them. */
public class SkuDetails {

	private String sku;

	public SkuDetails(String itemType, String json) throws JSONException {
		sku = new JSONObject(json).optString("productId");
	}

	public String getSku() {
		return sku;
	}
}
