package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Google Play billing service that an app binds with the action
 * "com.android.vending.billing.InAppBillingService.BIND" in package "com.android.vending".
 * It answers unpaid: nothing is owned, SKU details are built from the ids asked for, and the buy
 * screen returns a purchase that does not complete (user canceled). It keeps what it sold in memory
 * and consumes by purchase token. It holds no key and signs nothing.
 */
public class PlayBillingService extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Purchase JSON by purchase token, in the order sold. */
    private final Map<String, String> owned = new LinkedHashMap<>();

    /** Whether the buy screen completes the payment. The store answers unpaid. */
    protected boolean completesPurchase() {
        return false;
    }

    /** The signature handed out with a purchase's JSON; this store signs nothing. */
    protected String sign(String purchaseJson) {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                try {
                    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                        details.add(new JSONObject().put("productId", sku).put("type", type).toString());
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                // The Intent is what the store's buy screen hands back to the app's onActivityResult.
                Intent screenResult = new Intent("com.android.vending.billing.PURCHASE");
                if (completesPurchase()) {
                    String token = UUID.randomUUID().toString();
                    try {
                        String purchaseJson = new JSONObject().put("orderId", "GPA." + token)
                                .put("packageName", packageName).put("productId", sku)
                                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
                        owned.put(token, purchaseJson);
                        screenResult.putExtra("INAPP_PURCHASE_DATA", purchaseJson);
                        screenResult.putExtra("INAPP_DATA_SIGNATURE", sign(purchaseJson));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    screenResult.putExtra("RESPONSE_CODE", RESULT_OK);
                } else {
                    screenResult.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBillingService.this, 0, screenResult,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                return answer;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
                ArrayList<String> signatures = new ArrayList<>();
                for (String purchaseJson : owned.values()) {
                    signatures.add(sign(purchaseJson));
                }
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return answer;
            }
        };
    }
}
