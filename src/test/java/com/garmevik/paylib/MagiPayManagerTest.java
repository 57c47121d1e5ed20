package com.garmevik.paylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayBillingService;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MagiPayManagerTest {
    /** The app's key pair, made for the tests alone: the meta-data holds its public key. */
    private static final KeyPair APP_KEYS = newKeyPair();

    /**
     * Makes an RSA pair at the provider's default size; any failure is rethrown unchecked so the
     * method can initialise static fields.
     */
    private static KeyPair newKeyPair() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Play store with a buy screen that completes the payment, signed with the app's key: only tests install it. */
    public static class PaidPlayBillingService extends PlayBillingService {
        /**
         * True lets the purchase go through, where the base store, as the game test shows, ends a
         * buy with response 1, User Canceled.
         */
        @Override
        protected boolean completesPurchase() {
            return true;
        }

        /**
         * Hook for the signing key, overridden by ForeignKeyPlayBillingService.
         */
        protected KeyPair keys() {
            return APP_KEYS;
        }

        @Override
        protected String sign(String purchaseJson) {
            try {
                // Signs the purchase JSON's bytes with SHA1withRSA and returns the signature as
                // Base64 without line breaks, which the manager checks against base64_public_key.
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(keys().getPrivate());
                signer.update(purchaseJson.getBytes());
                return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A paid store whose purchases are signed with a key that is not the app's. */
    public static class ForeignKeyPlayBillingService extends PaidPlayBillingService {
        /**
         * Made once per class load and distinct from APP_KEYS, so every signature fails against
         * the app's public key and the buy ends with response -1003.
         */
        private static final KeyPair OTHER_KEYS = newKeyPair();

        @Override
        protected KeyPair keys() {
            return OTHER_KEYS;
        }
    }

    /**
     * Callbacks in arrival order, each as "name code text"; tests compare by index, so this order
     * is part of each assertion.
     */
    private final List<String> heard = new ArrayList<>();

    /** Lets the device's Play store (the given stand-in) answer the app's bind, as Android would. */
    private static void installStore(Class<? extends PlayBillingService> store) {
        // Robolectric answers a bind to this component with the binder of a fresh service of the
        // given class: the package is fixed and only the class name changes.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", store.getName()), Robolectric.setupService(store).onBind(null));
    }

    private static void idle() {
        // Runs the main looper's queued tasks; tests call it after each call whose answer comes
        // asynchronously.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's manifest meta-data that MagiPayManager reads: the public key that purchases are checked with. */
    private void start(Class<? extends Activity> activityClass, int languageIndex, boolean recorded) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // The value is the X.509 encoding of APP_KEYS' public half in Base64 without wraps, set
        // before the activity is built and MagiPayManager.init runs.
        metaData.putString("base64_public_key", Base64.encodeToString(APP_KEYS.getPublic().getEncoded(), Base64.NO_WRAP));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        MagiPayManager.init(activity, languageIndex);
        // The game test passes false and installs no listener, so its results are read from the
        // bridge.
        if (recorded) {
            MagiPayManager.setMagiPayListener(new MagiPayListener() {
                public void onSetup() { heard.add("setup"); }
                public void onSetupFailed() { heard.add("setupFailed"); }
                public void onQueryInventory(int code, String skus) { heard.add("inventory " + code + " " + skus); }
                public void onQuerySkuDetail(int code, String details) { heard.add("details " + code + " " + details); }
                public void onBuyProduct(int code, String result) { heard.add("buy " + code + " " + result); }
                public void onConsumePurchase(int code, String result) { heard.add("consume " + code + " " + result); }
            });
        }
    }

    /** The store's buy screen closes and its answer goes back to the app. */
    private static void buy(String productId) {
        MagiPayManager.buyProduct(productId);
        // The intent the buy started is handed back as result data, with request code 1001 and
        // RESULT_OK.
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MagiPayManager.getInstance().handleActivityResult(1001, Activity.RESULT_OK, screen);
    }

    @After
    public void destroy() {
        // getInstance can be null when start did not reach init, so destroy is skipped.
        if (MagiPayManager.getInstance() != null) {
            MagiPayManager.getInstance().destroy();
        }
        // evaluated is static, so without clearing it the next test would see this test's
        // JavaScript calls.
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
    }

    @Test
    public void gameBillingAnswersUnpaidThroughJavaScript() {
        installStore(PlayBillingService.class);
        // Each answer becomes a JavaScript call, e.g. onQueryInventory(0,"") for an empty
        // inventory. The base store cancels the buy, so response 1 ends the list and the consume
        // adds nothing.
        start(Cocos2dxActivity.class, 804, false);
        MagiPayManager.setup();
        idle();
        MagiPayManager.queryInventory();
        idle();
        MagiPayManager.querySkuDetail("gem,coin");
        idle();
        buy("gem");
        MagiPayManager.consumePurchase("gem");
        idle();
        assertEquals(Arrays.asList("onSetup();", "onQueryInventory(0,\"\");",
                "onQuerySkuDetail(0,\"[{\\\"productId\\\":\\\"gem\\\",\\\"type\\\":\\\"inapp\\\"},{\\\"productId\\\":\\\"coin\\\",\\\"type\\\":\\\"inapp\\\"}]\");",
                "onBuyProduct(1,\"Problem purchasing item. (response: 1:User Canceled)\");"),
                Cocos2dxJavascriptJavaBridge.evaluated);
    }

    @Test
    public void callsBeforeSetupAreRefusedWithCode2() {
        installStore(PlayBillingService.class);
        start(Activity.class, 0, true);
        // None of these calls waits for setup, so each, consumePurchases included, is answered
        // with code 2 and "IabHelper has not setup!".
        MagiPayManager.queryInventory();
        MagiPayManager.querySkuDetail("gem");
        MagiPayManager.buyProduct("gem");
        MagiPayManager.consumePurchase("gem");
        MagiPayManager.consumePurchases("gem");
        idle();
        assertEquals(Arrays.asList("inventory 2 IabHelper has not setup!", "details 2 IabHelper has not setup!",
                "buy 2 IabHelper has not setup!", "consume 2 IabHelper has not setup!",
                "consume 2 IabHelper has not setup!"), heard);
    }

    @Test
    public void secondPurchaseWhileOneIsOpenIsRefused() {
        installStore(PlayBillingService.class);
        start(Activity.class, 0, true);
        MagiPayManager.setup();
        idle();
        MagiPayManager.buyProduct("gem");
        // The first buy's screen is never answered, so its flow stays open and the second buy is
        // refused at once with code 2; index 1 because index 0 is setup.
        MagiPayManager.buyProduct("coin");
        assertEquals("buy 2 Can't start async operation (launchPurchaseFlow) because another async operation"
                + " (launchPurchaseFlow) is in progress.", heard.get(1));
    }

    @Test
    public void consumingAnUnknownIdIsSkippedAloneAndFailsInAList() {
        installStore(PlayBillingService.class);
        start(Activity.class, 0, true);
        MagiPayManager.setup();
        idle();
        // A single unowned id is skipped with no callback, while the list form reports code 1 with
        // response 8, Item not owned.
        MagiPayManager.consumePurchase("gem");
        idle();
        MagiPayManager.consumePurchases("gem");
        idle();
        assertEquals(Arrays.asList("setup", "consume 1 No purchase to consume. (response: 8:Item not owned)"), heard);
    }

    @Test
    public void paidPurchaseIsStoredUnderItsIdAndConsumed() throws Exception {
        installStore(PaidPlayBillingService.class);
        start(Activity.class, 0, true);
        MagiPayManager.setup();
        idle();
        buy("gem");
        MagiPayManager.consumePurchase("gem");
        idle();
        MagiPayManager.queryInventory();
        idle();
        // The buy result is "id:orderId" with an order id starting GPA.; the consume result is the
        // purchase JSON, whose orderId must match it.
        assertTrue(heard.get(1), heard.get(1).startsWith("buy 0 gem:GPA."));
        JSONObject consumed = new JSONObject(heard.get(2).substring("consume 0 ".length()));
        assertEquals("gem", consumed.getString("productId"));
        assertEquals(heard.get(1).substring("buy 0 gem:".length()), consumed.getString("orderId"));
        assertEquals("inventory 0 ", heard.get(3));
    }

    @Test
    public void ownedSkusAreJoinedByCommasAndConsumedTogether() {
        installStore(PaidPlayBillingService.class);
        start(Activity.class, 0, true);
        MagiPayManager.setup();
        idle();
        buy("gem");
        buy("coin");
        MagiPayManager.queryInventory();
        idle();
        MagiPayManager.consumePurchases("gem,coin");
        idle();
        MagiPayManager.queryInventory();
        idle();
        // Here the owned ids come back as gem,coin, and consumePurchases yields one consume
        // callback per id, at indices 4 and 5.
        assertEquals("inventory 0 gem,coin", heard.get(3));
        assertTrue(heard.get(4).startsWith("consume 0 {") && heard.get(5).startsWith("consume 0 {"));
        assertEquals("inventory 0 ", heard.get(6));
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsRefusedAndNotOwned() {
        installStore(ForeignKeyPlayBillingService.class);
        start(Activity.class, 0, true);
        MagiPayManager.setup();
        idle();
        buy("gem");
        MagiPayManager.queryInventory();
        idle();
        // The failed check reports code 1 with response -1003 and leaves nothing owned, so the
        // inventory answer is empty.
        assertEquals(Arrays.asList("setup", "buy 1 Signature verification failed for sku gem."
                + " (response: -1003:Purchase signature verification failed)", "inventory 0 "), heard);
    }
}
