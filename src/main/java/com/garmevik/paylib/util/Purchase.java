/*
 * Parses one store purchase JSON at construction and keeps the raw text alongside the parsed order
 * id, SKU, payload and token.
 */
package com.garmevik.paylib.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase 表示一次应用内购买, read from the purchase JSON that the store returns.
 */
public class Purchase {
	String mOrderId;
	String mSku;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject json = new JSONObject(mOriginalJson);
		// optString gives "" for a missing field, so the getters return "" rather than null for
		// absent data.
		mOrderId = json.optString("orderId");
		mSku = json.optString("productId");
		mDeveloperPayload = json.optString("developerPayload");
		mToken = json.optString("purchaseToken");
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
