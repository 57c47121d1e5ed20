/*
 * Wraps an in-app billing helper in a process-wide singleton that games drive through static
 * calls. The expected order is init, optionally setMagiPayListener, then setup; queryInventory
 * then replaces the cached inventory, and buyProduct adds each new purchase to it. Every static
 * operation reads the shared instance plus the static isPayHelperSetup and isServiceConnected
 * flags, and reports back through mListener. Status codes passed to the listener are 0 for
 * success, 1 for a failure reported by the billing result, and 2 when a precondition is unmet or
 * an async operation is already running.
 */
package com.garmevik.paylib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.garmevik.paylib.util.IabHelper;
import com.garmevik.paylib.util.IabResult;
import com.garmevik.paylib.util.Inventory;
import com.garmevik.paylib.util.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 支付管理类
 */

public class MagiPayManager {
    /**
     * Shared instance that every static method uses; it is created by init and set back to null by
     * destroy.
     */
    public static MagiPayManager instance;
    private Activity context;
    private IabHelper mHelper;
    private MagiPayListener mListener;
    private Inventory mInventory;

    /**
     * Becomes true only after startSetup reports success, and every operation except
     * querySkuDetail checks it before touching the helper.
     */
    public static boolean isPayHelperSetup = false; // 表示IabHelper已经被初始化

    /**
     * Caches the key read from the manifest so that later calls to getBase64EncodedPublicKey skip
     * the PackageManager lookup.
     */
    private String base64EncodedPublicKey;

    public static void init(Activity cocosAppActivity, int iLanguageIndex) {
        instance = new MagiPayManager(cocosAppActivity, iLanguageIndex);
    }

    public static MagiPayManager getInstance() {
        return instance;
    }
    /**
     * context must be assigned before the helper is built, because getBase64EncodedPublicKey reads
     * the manifest through it. When iLanguageIndex is not 804, mListener stays null until
     * setMagiPayListener is called.
     */
    public MagiPayManager(Activity act, int iLanguageIndex) {
        context = act;
        mHelper = new IabHelper(act, getBase64EncodedPublicKey());
        mInventory = new Inventory();
        if(iLanguageIndex == 804) {
            this.mListener = new MagiCocosPayListener();
        }
    }

    /**
     * Releases the helper and resets both static flags and the singleton, so init and setup must
     * run again before any further billing call.
     */
    public void destroy() {
        context = null;
        isServiceConnected = false;
        isPayHelperSetup = false;
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        instance = null;
    }

    public static void setMagiPayListener(MagiPayListener mMagiPayListener) {
        instance.mListener = mMagiPayListener;
    }

    /**
     * No method in this class sets this to true, yet queryInventory, buyProduct and both consume
     * methods require it before reaching the helper.
     */
    public static boolean isServiceConnected = false;

    /**
     * Setup runs asynchronously, so isPayHelperSetup is still false while it runs, and calls made
     * before the callback fire get status 2. The listener hears onSetup before the flag flips to
     * true.
     */
    public static void setup() {
        instance.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    MelodyLog.warn("", "Problem setting up In-app Billing: " + result);
                    isPayHelperSetup = false;
                    if (instance.mListener != null) {
                        instance.mListener.onSetupFailed();
                    }
                } else {
                    if (instance.mListener != null) {
                        instance.mListener.onSetup();
                    }
                    isPayHelperSetup = true;
                    MelodyLog.debug("", "IabHelper already setup ");
                }
            }
        });
    }

    /**
     * This method only starts the query; the SKU list reaches the listener later through
     * mGotInventoryListener. An IabAsyncInProgressException is only printed, so the listener gets
     * no callback in that case.
     */
    public static void queryInventory() {
        if (isPayHelperSetup) {
            if (isServiceConnected) {
                try {
                    MelodyLog.info("", "queryInventory");
                    instance.mHelper.queryInventoryAsync(instance.mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            } else {
                instance.mListener.onQueryInventory(2, "InAppBillingService has not connect!");
            }
        } else {
            instance.mListener.onQueryInventory(2, "IabHelper has not setup!");
        }
    }

    /**
     * The comma-separated string and the listener go to the helper exactly as given. A null or
     * empty string returns at once without any callback.
     */
    public static void querySkuDetail(String moreSkus) {
        if (TextUtils.isEmpty(moreSkus))
            return;
        String[] skuSplits = moreSkus.split(",");
        List<String> additionalSkuList = new ArrayList<String>(skuSplits.length);
        for (String str : skuSplits) {
            additionalSkuList.add(str);
        }
        instance.mHelper.querySkuDetailsAsync(moreSkus, instance.mListener);
    }

    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isFailure()) {
                MelodyLog.error("", "Error querySkuDetail: " + result.getMessage());
                return;
            }

            MelodyLog.info("", "querySkuDetail successful: " + inv.getAllPurchases().size());
            for (Purchase purchase : inv.getAllPurchases()) {
                MelodyLog.info("", " purchases: " + purchase.getOriginalJson());
            }
        }
    };

    public static void buyProduct(String productId) {
        buyProduct(productId, generatePayLoad());
    }

    /**
     * A fresh random UUID serves as the developer payload, so every purchase started through the
     * one-argument buyProduct carries a different payload.
     */
    public static String generatePayLoad() {
        return UUID.randomUUID().toString();
    }

    /**
     * The purchase flow runs with request code 1001 on the stored activity. Results arrive only
     * after handleActivityResult forwards the activity result to the helper.
     */
    public static void buyProduct(final String productId, String payLoad) {
        if (isPayHelperSetup) {
            if (isServiceConnected) {
                try {
                    instance.mHelper.launchPurchaseFlow(instance.context, productId, 1001, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            if (instance.mListener == null)
                                return;
                            if (result.isFailure()) {
                                instance.mListener.onBuyProduct(1, result.getMessage());
                                MelodyLog.error("", "Error purchasing: " + result.getMessage());
                                return;
                            } else {
                                // Storing the purchase under its product id lets consumePurchase
                                // find it later without a fresh inventory query. The listener then
                                // receives "sku:orderId", for example "coin_100:GPA.1234".
                                instance.mInventory.purchaseMap.put(productId, purchase);
                                instance.mListener.onBuyProduct(0, purchase.getSku() + ":" + purchase.getOrderId());
                                MelodyLog.info("", "onIabPurchaseFinished: " + result + ",purchase:" + purchase.getSku());
                            }
                        }
                    }, payLoad);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    MelodyLog.error("", e.getMessage() + "");
                    if (instance.mListener != null) {
                        instance.mListener.onBuyProduct(2, e.getMessage());
                    }
                }
            } else {
                MelodyLog.log("InAppBillingService has not connect!");
                instance.mListener.onBuyProduct(2, "InAppBillingService has not connect!");
            }
        } else {
            MelodyLog.log("IabHelper has not setup!");
            instance.mListener.onBuyProduct(2, "IabHelper has not setup!");
        }
    }

    /**
     * Call this from the hosting activity's onActivityResult, so that the helper receives the
     * purchase flow's outcome and the purchase listener can fire.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * If the inventory holds no purchase for productId, nothing is consumed and the listener is
     * never called, so purchases must first be loaded by queryInventory or buyProduct.
     */
    public static void consumePurchase(String productId) {
        if (isPayHelperSetup) {
            if (isServiceConnected) {
                try {
                    if (instance.mInventory.getPurchase(productId) != null) {
                        instance.mHelper.consumeAsync(instance.mInventory.getPurchase(productId), instance.mConsumeFinishedListener);
                    }
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            } else {
                instance.mListener.onConsumePurchase(2, "InAppBillingService has not connect!");
            }
        } else {
            instance.mListener.onConsumePurchase(2, "IabHelper has not setup!");
        }
    }

    // 消耗一次购买多个商品
    public static void consumePurchases(String productIds) {
        if (isPayHelperSetup) {
            if (isServiceConnected) {
                if (productIds == null)
                    return;
                String[] skuSplits = productIds.split(",");
                List<Purchase> purchaseList = new ArrayList<>(skuSplits.length);
                for (String id : skuSplits) {
                    purchaseList.add(instance.mInventory.getPurchase(id));
                }
                try {
                    instance.mHelper.consumeAsync(purchaseList, new IabHelper.OnConsumeMultiFinishedListener() {

                        @Override
                        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                            // purchases and results are paired by index, so results.get(i) is the
                            // outcome for purchases.get(i). Each item fires its own
                            // onConsumePurchase callback.
                            for (int i = 0; i < purchases.size(); i++) {
                                Purchase purchase = purchases.get(i);
                                IabResult result = results.get(i);
                                if (result.isSuccess()) {
                                    MelodyLog.info("", "=====>consume successful ");
                                    instance.mListener.onConsumePurchase(0, purchase.getOriginalJson());
                                } else {
                                    instance.mInventory.purchaseMap.remove(purchase);
                                    MelodyLog.error("", "Error consume: " + result.getMessage());
                                    instance.mListener.onConsumePurchase(1, result.getMessage());
                                }
                            }
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            } else {
                instance.mListener.onConsumePurchase(2, "InAppBillingService has not connect!");
            }
        } else {
            instance.mListener.onConsumePurchase(2, "IabHelper has not setup!");
        }
    }

    /**
     * This listener receives the outcome of queryInventory. On success the helper's inventory
     * replaces the cached one, so any purchases that buyProduct added earlier are dropped from the
     * cache.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mListener == null)
                return;
            if (result.isFailure()) {
                MelodyLog.error("", "queryInventoryAsync failed");
                mListener.onQueryInventory(1, result.getMessage());
            } else {
                mInventory = inventory;
                StringBuilder products = new StringBuilder();
                for (Purchase purchase : mInventory.getAllPurchases()) {
                    products.append(purchase.getSku() + ",");
                }
                // The trailing comma is stripped from the joined string. Two purchases with SKUs a
                // and b give "a,b,", which becomes "a,b", and no purchases give an empty string.
                String skuStrings = products.length() > 0 ? products.substring(0, products.length() - 1) : "";
                MelodyLog.info("", "queryInventory: " + skuStrings);
                mListener.onQueryInventory(0, skuStrings);
            }
        }
    };

    /**
     * This listener handles single-item consumes started by consumePurchase. On success it sends
     * the purchase to the listener serialized as JSON through DataObject.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (mListener == null)
                return;
            if (result.isSuccess()) {
                MelodyLog.info("", "consume successful");
                mListener.onConsumePurchase(0, new DataObject(purchase).toJson());
            } else {
                instance.mInventory.purchaseMap.remove(purchase);
                MelodyLog.error("", "Error consume: " + result.getMessage());
                mListener.onConsumePurchase(1, result.getMessage());
            }
        }
    };

    /**
     * The key comes from the manifest meta-data entry base64_public_key. If the package lookup
     * throws, the method returns an empty string and leaves the cache unset.
     */
    private String getBase64EncodedPublicKey() {
        if (!TextUtils.isEmpty(base64EncodedPublicKey))
            return base64EncodedPublicKey;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            base64EncodedPublicKey = bundle.getString("base64_public_key");
            return base64EncodedPublicKey;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

}
