/*
 * Wraps the Play in-app billing service (API 3) for one-off "inapp" items. startSetup binds the
 * service; inventory, SKU and consume work is posted through runAsync to a main-thread handler,
 * while a purchase runs from launchPurchaseFlow until handleActivityResult. mAsyncOperation lets
 * only one operation start at a time, and every purchase handed out has passed verifyPurchase
 * against the public key. dispose unbinds and drops the service, the context and any pending
 * purchase listener.
 */
package com.garmevik.paylib.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.garmevik.paylib.MagiPayListener;
import com.garmevik.paylib.MagiPayManager;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * IabHelper 连接 Google Play 的应用内购买服务 (billing API 3)。
 * Every call after startSetup needs setup to have finished. One asynchronous operation runs at a
 * time; its result is delivered on the main thread.
 */
public class IabHelper {
	/**
	 * Codes 0 to 8 are the store's own response codes; this helper's own failures use negative
	 * codes, which getResponseDesc tells apart by sign.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	public static final String ITEM_TYPE_INAPP = "inapp";
	private static final int API_VERSION = 3;

	/**
	 * After splitting on '/', each entry is "code:text", so getResponseDesc can find it by its
	 * prefix.
	 */
	private static final String[] RESPONSE_DESCRIPTIONS = ("0:OK/1:User Canceled/2:Service Unavailable/"
			+ "3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/"
			+ "8:Item not owned").split("/");
	private static final String[] HELPER_DESCRIPTIONS = ("-1001:Remote exception/-1002:Bad response received/"
			+ "-1003:Purchase signature verification failed/-1004:Send intent failed").split("/");

	/**
	 * The application context, so the helper does not keep a passed Activity alive; dispose sets
	 * it to null.
	 */
	private Context mContext;
	private String mSignatureBase64;
	/**
	 * Non-null only from a successful connection until disconnect or dispose; queued work is
	 * skipped while it is null.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so all posted work, and the listeners it calls, run on the main
	 * thread whatever thread started them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Name of the operation in progress, or null. flagStartAsync sets it; it is cleared when
	 * posted work begins to run, or, for a purchase, when the result is handled or the launch
	 * fails.
	 */
	private String mAsyncOperation;
	/**
	 * Request code of the pending buy screen; handleActivityResult compares against it.
	 */
	private int mRequestCode;
	/**
	 * Non-null only while a purchase is pending; handleActivityResult takes and clears it, so a
	 * second result for the same code is ignored.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/** The key (Base64 X.509 RSA) checks each purchase's signature; a purchase that fails does not count. */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the Play billing service. The listener hears success once the service is connected,
	 * and MagiPayManager.isServiceConnected follows the connection.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// asInterface gives null for a null binder; that case is reported as billing
				// unavailable and leaves the connected flag false.
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				MagiPayManager.isServiceConnected = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
				MagiPayManager.isServiceConnected = false;
			}
		};
		// The package is set explicitly so only the store's billing service can bind; Android
		// refuses implicit intents for bindService.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When binding cannot start, the listener hears failure at once and no connection callback
		// follows.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// Unbinds only if startSetup ran. Afterwards posted work is skipped because mService is
		// null, and a late buy result is ignored because the purchase listener is gone.
		if (mServiceConn != null && mContext != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mContext = null;
		mPurchaseListener = null;
	}

	/** Reads the owned items into a new Inventory, keyed by SKU. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		runAsync("queryInventory", new Runnable() {
			@Override
			public void run() {
				// Filled as purchases parse. On any error the listener still gets it, either empty
				// or holding the purchases read before a JSON failure.
				Inventory inventory = new Inventory();
				IabResult result;
				try {
					Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					int response = owned.getInt("RESPONSE_CODE");
					if (response == BILLING_RESPONSE_RESULT_OK) {
						// An owned purchase whose signature does not verify is left out.
						ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						for (int i = 0; i < purchaseDataList.size(); i++) {
							// Signatures pair with purchase data by index; an entry with no
							// matching signature is dropped like one that fails verification.
							if (signatureList != null && i < signatureList.size()
									&& verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
								Purchase purchase = new Purchase(purchaseDataList.get(i));
								// A later purchase with the same SKU replaces the earlier one.
								inventory.purchaseMap.put(purchase.getSku(), purchase);
							}
						}
					}
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? null : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	/**
	 * Looks up the comma separated SKUs. The listener hears 0 and a JSON array of the details, 1 and
	 * the error, or 2 when setup has not finished or another operation is running.
	 */
	public void querySkuDetailsAsync(String moreSkus, final MagiPayListener listener) {
		// Checked before runAsync, so a helper that is not set up answers code 2 without marking
		// an operation in progress.
		if (mService == null) {
			listener.onQuerySkuDetail(2, "IabHelper has not setup!");
			return;
		}
		final Bundle querySkus = new Bundle();
		// No trimming is done: "a,b" gives [a, b], "a, b" gives [a, " b"], and an empty string
		// gives one empty SKU.
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(moreSkus.split(","))));
		try {
			runAsync("querySkuDetails", new Runnable() {
				@Override
				public void run() {
					try {
						Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
						int response = skuDetails.getInt("RESPONSE_CODE");
						if (response == BILLING_RESPONSE_RESULT_OK) {
							// Each detail is already a JSON object string, so two details {..} and
							// {..} become "[{..},{..}]"; an empty list gives "[]".
							listener.onQuerySkuDetail(0, "[" + TextUtils.join(",", skuDetails.getStringArrayList("DETAILS_LIST")) + "]");
						} else {
							listener.onQuerySkuDetail(1, new IabResult(response, "Error querying SKU details.").getMessage());
						}
					} catch (RemoteException e) {
						listener.onQuerySkuDetail(1, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying SKU details.").getMessage());
					}
				}
			});
		} catch (IabAsyncInProgressException e) {
			listener.onQuerySkuDetail(2, e.getMessage());
		}
	}

	/**
	 * Opens the store's buy screen for the SKU. The result arrives through handleActivityResult
	 * with the same request code, and the operation stays in progress until then.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		// Set before the store call, so any other operation is refused until the buy result
		// arrives or this launch fails.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The request code and listener are kept only when the buy screen is actually
				// launched.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		// On any failure the flag is cleared so a new operation can start, and the listener hears
		// at once, on the caller's thread, with no purchase.
		mAsyncOperation = null;
		listener.onIabPurchaseFinished(result, null);
	}

	/** Takes the buy screen's result; results for other request codes are ignored. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before notifying, so the listener may start another operation from its callback.
		mPurchaseListener = null;
		mAsyncOperation = null;
		// No data counts as a bad response; data without a RESPONSE_CODE extra counts as OK.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Example: the extra says 0 but the Activity result is RESULT_CANCELED, so the response
		// becomes 1, user canceled.
		if (response == BILLING_RESPONSE_RESULT_OK && resultCode != Activity.RESULT_OK) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		Purchase purchase = null;
		String message = "Problem purchasing item.";
		if (response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			try {
				// Parsed before verifying so the failure message can name the SKU; a failing
				// signature still drops the purchase.
				purchase = new Purchase(purchaseData);
				if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
					response = IABHELPER_VERIFICATION_FAILED;
					message = "Signature verification failed for sku " + purchase.getSku() + ".";
					purchase = null;
				}
			} catch (JSONException e) {
				response = IABHELPER_BAD_RESPONSE;
			}
		}
		// The message is null only when a verified purchase is returned.
		listener.onIabPurchaseFinished(new IabResult(response, purchase != null ? null : message), purchase);
	}

	public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		// Wrapped as a one-item list so the multi-consume path does the work, and index 0 of each
		// result list matches this purchase.
		final List<Purchase> purchases = Collections.singletonList(purchase);
		consumeAsync(purchases, new OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
				listener.onConsumeFinished(purchases.get(0), results.get(0));
			}
		});
	}

	/** Consumes each purchase in turn; a null entry is reported as not owned. */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) throws IabAsyncInProgressException {
		runAsync("consume", new Runnable() {
			@Override
			public void run() {
				// Results keep the order of the purchases, one per entry; each consume is a
				// blocking service call made in turn.
				List<IabResult> results = new ArrayList<IabResult>(purchases.size());
				for (Purchase purchase : purchases) {
					results.add(consume(purchase));
				}
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	private IabResult consume(Purchase purchase) {
		if (purchase == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "No purchase to consume.");
		}
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			// The message is null on success; otherwise it names the SKU.
			return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? null : "Error consuming sku " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
		}
	}

	/** Whether the signature is a SHA1withRSA signature of the data under the app's public key. */
	private boolean verifyPurchase(String signedData, String signature) {
		// With no key or no signature, verification fails, so the purchase is rejected.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The data is hashed as its bytes in the platform's default charset, which is UTF-8 on
			// Android.
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	/** Marks the operation as running and posts it; it is skipped when the helper was disposed. */
	private void runAsync(String operation, final Runnable work) throws IabAsyncInProgressException {
		flagStartAsync(operation);
		// Always posted, even from the main thread, so listeners hear the result after the calling
		// method has returned.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The flag is cleared as the work starts and before the disposed check, so a
				// disposed helper never stays busy; its listener then never hears.
				mAsyncOperation = null;
				if (mService != null) {
					work.run();
				}
			}
		});
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
	}

	/** "code:description" for Play's response codes and this helper's own negative codes. */
	public static String getResponseDesc(int code) {
		// Negative codes search the helper table and others the store table, matching on the
		// "code:" prefix. For example, 1 gives "1:User Canceled", -1002 gives "-1002:Bad response
		// received" and 9 gives "9:Unknown".
		String[] descriptions = code < 0 ? HELPER_DESCRIPTIONS : RESPONSE_DESCRIPTIONS;
		for (String description : descriptions) {
			if (description.startsWith(code + ":")) {
				return description;
			}
		}
		return code + ":Unknown";
	}

	/**
	 * Thrown by flagStartAsync when an operation is already in progress; its message names both
	 * operations.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}
}
