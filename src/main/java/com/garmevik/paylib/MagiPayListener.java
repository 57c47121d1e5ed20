package com.garmevik.paylib;

/**
 * Hears the results of MagiPayManager's billing calls. Each code is 0 for success, 1 for a failed
 * billing result and 2 for a call refused before it reached billing; the text is the result or the
 * error message.
 */
public interface MagiPayListener {
    void onSetup();

    void onSetupFailed();

    void onQueryInventory(int code, String skus);

    void onQuerySkuDetail(int code, String skuDetails);

    void onBuyProduct(int code, String result);

    void onConsumePurchase(int code, String result);
}
