/*
 * Wraps the static calls of InAppBillingService in a callback API. setup, queryInventoryAsync and
 * consumeAsync each run their service call on a new thread and hand the result to the main thread
 * through post, which drops it once dispose has run. queryInventoryAsync, launchPurchaseFlow and
 * consumeAsync share one async flag, so starting one while another holds it throws
 * IllegalStateException. A purchase flow that launches keeps the flag until handleActivityResult
 * receives its request code. Purchases from the inventory and from the purchase flow must pass
 * verifyPurchase before they are reported as owned or successful.
 */
package com.dorlavel.discovery.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the in-app billing service (version 3 response codes). Setup, inventory queries and
 * consumes run on a background thread and report on the main thread. Every purchase's signature
 * is checked against the app's public key; a purchase that fails the check is not owned.
 */
public class BillingHelper {

    /**
     * Compared with the codes the billing service returns; USER_CANCELED and ERROR are also used
     * for results this class builds itself.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * Keys of the Bundle and Intent extras in which the billing service returns response codes,
     * the buy intent and purchase data with signatures.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static final String TAG = "BillingHelper";

    String packageName;
    String base64Key;
    boolean debugLogging = false;
    /**
     * Set by dispose and read only in post, so worker threads already running still make their
     * service calls and only their delivery is dropped.
     */
    boolean disposed = false;
    /**
     * Read and written only inside the synchronized flagStartAsync and flagEndAsync, because
     * worker threads clear the flag while the main thread sets it; asyncOperation names the holder
     * for the exception message.
     */
    boolean asyncInProgress = false;
    String asyncOperation = "";
    Handler mainHandler = new Handler(Looper.getMainLooper());

    // The purchase flow waiting for its activity result
    int requestCode = -1;
    /**
     * Listener of the pending purchase flow, with requestCode -1 meaning none is pending; both are
     * cleared when its result is handled or the helper is disposed.
     */
    OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface OnQueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, BillingPurchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(BillingPurchase purchase, BillingResult result);
    }

    /**
     * @param activity   the activity the purchases are made from
     * @param base64Key  the app's RSA public key (base64 X.509) that purchase signatures are checked with
     */
    public BillingHelper(Activity activity, String base64Key) {
        this.packageName = activity.getPackageName();
        this.base64Key = base64Key;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /** Checks that the billing service supports in-app purchases. */
    public void setup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // setup does not take the async flag, so it can overlap another operation.
                int response = InAppBillingService.isBillingSupported(packageName);
                // Any code other than OK is passed through unchanged as the result's response.
                final BillingResult result = response == BILLING_RESPONSE_RESULT_OK
                        ? new BillingResult(response, "Setup successful.")
                        : new BillingResult(response, "Error checking for billing v3 support.");
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIabSetupFinished(result);
                    }
                });
            }
        }).start();
    }

    public void queryInventoryAsync(OnQueryInventoryListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Reads the owned purchases. Product details are not fetched (the app never reads them), so
     * querySkuDetails and moreSkus change nothing.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final OnQueryInventoryListener listener) {
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                BillingInventory inventory = new BillingInventory();
                Bundle owned = InAppBillingService.getPurchases(packageName);
                // Bundle.getInt returns 0 for a missing key, and 0 is the OK code, so an absent
                // RESPONSE_CODE counts as success.
                int response = owned.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    result = new BillingResult(response, "Error refreshing inventory (querying owned items).");
                    inventory = null;
                } else {
                    // The two lists are parallel: the signature at index i signs the purchase JSON
                    // at index i.
                    ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                    ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                    try {
                        for (int i = 0; i < data.size(); i++) {
                            // Each signature is checked before its JSON is parsed; a purchase that
                            // fails is logged and left out while the others are still added.
                            if (verifyPurchase(data.get(i), signatures.get(i))) {
                                inventory.addPurchase(new BillingPurchase(data.get(i), signatures.get(i)));
                            } else {
                                Log.w(TAG, "Purchase signature verification FAILED, not adding item: " + data.get(i));
                            }
                        }
                    } catch (JSONException e) {
                        // One unparsable purchase discards the whole inventory and reports ERROR
                        // instead of a partial list.
                        result = new BillingResult(BILLING_RESPONSE_RESULT_ERROR, "Error parsing JSON response while refreshing inventory.");
                        inventory = null;
                    }
                }
                // The flag is cleared on the worker thread before delivery, so the listener may
                // start the next operation from inside its callback.
                flagEndAsync();
                final BillingResult finalResult = result;
                final BillingInventory finalInventory = inventory;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the billing service to buy the SKU. An error answer ends the flow at once; otherwise the
     * outcome arrives through the activity result, which the activity passes to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        // Taken here and normally released only in handleActivityResult, so a query or consume
        // started before the activity result arrives throws.
        flagStartAsync("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku);
        // Unlike the other service calls, this one runs on the calling thread.
        Bundle buyIntentBundle = InAppBillingService.getBuyIntent(sku, payload);
        int response = buyIntentBundle.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            Log.e(TAG, "Unable to buy item, Error response: " + response);
            flagEndAsync();
            // Error answers are delivered directly on the caller's thread rather than through
            // post.
            listener.onIabPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
            return;
        }

        PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
        // Stored before launching so handleActivityResult can match the result; the catch below
        // resets requestCode if the launch fails.
        this.requestCode = requestCode;
        this.purchaseListener = listener;
        try {
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Example: a consume started while a purchase flow still awaits its result throws in
            // flagStartAsync, naming "launchPurchaseFlow" as the running operation.
            Log.e(TAG, "SendIntentException while launching purchase flow for sku " + sku);
            this.requestCode = -1;
            flagEndAsync();
            listener.onIabPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent."), null);
        }
    }

    /**
     * Handles the activity result of a pending purchase flow.
     *
     * @return true if the result belonged to the pending purchase flow, false otherwise
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code is left for the caller to handle.
        if (requestCode != this.requestCode) return false;
        this.requestCode = -1;
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // requestCode and the listener are cleared before any callback, so a second result with
        // the same code returns false and the listener may start a new flow.
        purchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_ERROR, "Null data in IAB result"), null);
            return true;
        }

        // A missing RESPONSE_CODE extra counts as OK, so only resultCode and the presence of the
        // purchase data decide success.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);

        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            BillingPurchase purchase;
            // Parsed before verifying so that a verification failure can still name the sku and
            // pass the purchase along with its error result.
            try {
                purchase = new BillingPurchase(purchaseData, signature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, signature)) {
                Log.w(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
                listener.onIabPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK with a non-OK response passes the service's code through to the listener.
            listener.onIabPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_ERROR, "Unknown purchase response."), null);
        }
        return true;
    }

    /** Consumes the purchase (gives up ownership) through the billing service. */
    public void consumeAsync(final BillingPurchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = purchase.getToken();
                String sku = purchase.getSku();
                BillingResult result;
                // A null or empty token fails without calling the service.
                if (TextUtils.isEmpty(token)) {
                    result = new BillingResult(BILLING_RESPONSE_RESULT_ERROR, "PurchaseInfo is missing token for sku: " + sku);
                } else {
                    int response = InAppBillingService.consumePurchase(token);
                    result = response == BILLING_RESPONSE_RESULT_OK
                            ? new BillingResult(response, "Successful consume of sku " + sku)
                            : new BillingResult(response, "Error consuming sku " + sku);
                }
                flagEndAsync();
                final BillingResult finalResult = result;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** Marks the running async operation as finished, so another can start. */
    public synchronized void flagEndAsync() {
        asyncInProgress = false;
        asyncOperation = "";
    }

    /** Releases the helper; results of operations still running are no longer delivered. */
    public void dispose() {
        logDebug("Disposing.");
        disposed = true;
        // Forgets any pending purchase flow, so its later activity result is not claimed by
        // handleActivityResult.
        requestCode = -1;
        purchaseListener = null;
    }

    private synchronized void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncInProgress = true;
        asyncOperation = operation;
    }

    private void post(final Runnable delivery) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // disposed is read when the delivery runs on the main thread, not when it was
                // posted, so a dispose in between drops it.
                if (!disposed) delivery.run();
            }
        });
    }

    /**
     * Checks the SHA1withRSA signature of the purchase JSON against base64Key. A missing key, a bad
     * key or a bad signature fails the check.
     */
    boolean verifyPurchase(String signedData, String signature) {
        // Any empty input, including an unset key, fails without touching the crypto classes.
        if (TextUtils.isEmpty(base64Key) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and rebuilt on every call; nothing is cached between purchases.
            byte[] keyBytes = Base64.decode(base64Key, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string as received, so the
            // data must reach this check without being reformatted.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Bad base64, an invalid key spec or an unavailable algorithm all land here and count
            // as a failed check.
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    private void logDebug(String message) {
        if (debugLogging) Log.d(TAG, message);
    }
}
