package com.garmevik.paylib;

import com.garmevik.paylib.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of a consumed purchase that the game needs to credit the item.
 */
public class DataObject {
    private final Purchase purchase;

    public DataObject(Purchase purchase) {
        this.purchase = purchase;
    }

    public String toJson() {
        try {
            return new JSONObject().put("productId", purchase.getSku()).put("orderId", purchase.getOrderId())
                    .put("purchaseToken", purchase.getToken()).put("developerPayload", purchase.getDeveloperPayload()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
