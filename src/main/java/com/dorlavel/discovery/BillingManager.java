package com.dorlavel.discovery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.dorlavel.discovery.billing.BillingHelper;
import com.dorlavel.discovery.billing.BillingInventory;
import com.dorlavel.discovery.billing.BillingPurchase;
import com.dorlavel.discovery.billing.BillingResult;
import com.dorlavel.mgz.live.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Wraps one BillingHelper for one activity: setup, an inventory query that fills
 * DiscoveryApplication's status maps, the purchase flow, and consumption. The purchase and consume
 * callbacks cast the activity to MainActivity, so those paths need a MainActivity.
 */
public class BillingManager {

    private final String logTag = "appBilling";
    public BillingPurchase selectedPurchase;
    Context context;
    Activity activity;
    BillingHelper helper;

    // Indicates if the selected product is already purchased
    boolean isPurchased = false;

    // Indicates if the setup process fails
    boolean setupFailed = false;

    /**
     * Enum representing the possible purchase states.
     */
    private enum PurchaseState {
        /**
         * These codes are compared with BillingPurchase.getPurchaseState(). Only purchased (0) is
         * acted on; canceled and refunded are never matched here.
         */
        purchased(0),
        canceled(1),
        refunded(2);

        private int code = 0;

        PurchaseState(int code) {
            this.code = code;
        }
    }

    /**
     * Constructor to initialize the BillingManager with an activity context.
     *
     * @param activity The activity context used for billing.
     */
    BillingManager(Activity activity) {
        this.activity = activity;
        this.context = this.activity.getBaseContext();
    }

    /**
     * Logs an error message into the Logcat with the specified log tag.
     *
     * @param message The error message to be logged.
     */
    private void logError(String message) {
        Log.e(logTag, "**** in_app purchas Error: " + message);
    }

    /**
     * Displays an alert dialog with the specified message.
     *
     * @param message The message to be displayed in the alert dialog.
     */
    void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(logTag, "Showing alert dialog: " + message);
        bld.create().show();
    }


    /**
     * Checks if the given BillingPurchase is valid.
     *
     * @param p The BillingPurchase object to be verified.
     * @return `true` if the purchase is valid, `false` otherwise.
     */
    private boolean isPurchaseValid(BillingPurchase p) {
        // Check whether the signature string is empty (invalid)
        if (p.getSignature().isEmpty()) return false;

        // Purchase is valid
        return true;
    }

    /**
     * Initiates the setup process for the billing helper.
     */
    void startSetup() {
        // This key string resource is handed to the helper for purchase signature verification.
        String base64Key = context.getString(R.string.base64Key);
        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(logTag, "Creating IAB helper.");
        helper = new BillingHelper(activity, base64Key);

        // Debug logging off
        helper.enableDebugLogging(false);

        Log.d(logTag, "Starting setup.");
        helper.setup(new BillingHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(final BillingResult result) {
                Log.d(logTag, "Setup finished.");

                // On failure, setupFailed is set and no inventory query runs, so labelsByKey and
                // urlsByKey keep whatever they held before.
                if (!result.isSuccess()) {
                    final String failInfo = "與Google索取購買資訊失敗,請確認您的裝置所設定的Gmail帳號.";
                    showAlert(failInfo);
                    Log.d("In app error", "IAP not success:" + result);
                    setupFailed = true;
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (helper == null) {
                    Log.d("In app error", "mHelper is null");
                    setupFailed = true;
                    return;
                }
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(logTag, "Setup successful. Querying inventory.");
                // Results arrive in inventoryListener, which refreshes the status of every product
                // id in nameById.
                helper.queryInventoryAsync(inventoryListener);
            }
        });

    }

    /**
     * Launches a purchase flow for the specified product SKU.
     *
     * @param sku The SKU of the product to be purchased.
     */
    void launchPurchase(String sku) {
        // A new random UUID is sent as the payload on every launch. It is not stored, and it is
        // not compared when the purchase returns.
        String payload = UUID.randomUUID().toString();
        // The guard covers only flagEndAsync. The launch below runs either way, and any exception
        // it throws ends in the account dialog.
        if (helper != null) helper.flagEndAsync();
        Log.d("purchas", sku);
        // The purchase result comes back under this request code.
        int RC_REQUEST = 10001;
        try {
            helper.launchPurchaseFlow(activity, sku, RC_REQUEST, purchaseListener, payload);
        } catch (Exception e) {
            AlertDialog.Builder ab = new AlertDialog.Builder(activity);
            ab.setMessage("請確定您的裝置已登入Google帳戶，並設定付費資訊").setTitle("安裝過程發生問題");
            ab.create().show();
        }
    }

    /**
     * A finished purchase reaches MainActivity.onPurchased with its SKU and token only if it did
     * not fail, its signature is non-empty, and its state is purchased. Every other outcome only
     * logs.
     */
    BillingHelper.OnIabPurchaseFinishedListener purchaseListener = new BillingHelper.OnIabPurchaseFinishedListener() {


        @Override
        public void onIabPurchaseFinished(BillingResult result, BillingPurchase purchase) {
            Log.d(logTag, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (helper == null) return;

            if (result.isFailure()) {
                // Handle error
                logError("Error purchasing: " + result);
                return;
            }

            else if (!isPurchaseValid(purchase)) {
                // Handle security verification error
                logError("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(logTag, "Purchase successful.");

            if (purchase.getPurchaseState() == PurchaseState.purchased.code) {
                String sku = purchase.getSku();
                Log.d("getSku", "Sku = " + sku);
                ((MainActivity) activity).onPurchased(sku, purchase.getToken());

            }
        }
    };

    /**
     * Queries the specified product SKU and consumes its purchase.
     *
     * @param sku The SKU of the product to be consumed.
     */
    public void consumeSku(final String sku) {
        // The inventory query is limited to the single SKU being consumed.
        List<String> more = new ArrayList<>();
        more.add(sku);

        helper.queryInventoryAsync(false, more, new BillingHelper.OnQueryInventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
                // Handle failure
                if (!result.isSuccess()) return;

                // Get consumable product data based on SKU
                selectedPurchase = inventory.getPurchase(sku);
                // selectedPurchase is also written by inventoryListener, so it holds whichever
                // callback ran last.
                helper.consumeAsync(selectedPurchase, consumeListener);
            }
        });

    }

    /**
     * Listener that responds when a product inventory query is performed.
     */
    BillingHelper.OnQueryInventoryListener inventoryListener = new BillingHelper.OnQueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
            Log.d(logTag, "Query inventory finished.");

            if (helper == null) return;

            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                return;
            }

            Log.d(logTag, "Query inventory was successful.");

            // Splash.processMagazines fills nameById with keys 0..n-1 in list order, so get(i)
            // visits every product id once.
            for (int i = 0; i < DiscoveryApplication.nameById.size(); i++) {
                String id = DiscoveryApplication.nameById.get(i);

                // Product information based on SKU
                selectedPurchase = inventory.getPurchase(id);

                // Update the purchase status by checking if the purchase is valid and the purchase state is 'purchased'.
                isPurchased = (selectedPurchase != null && isPurchaseValid(selectedPurchase) && selectedPurchase.getPurchaseState() == PurchaseState.purchased.code);

                // If the product is purchased, store the purchased status and token, and log it.
                if (isPurchased) {
                    // Each id gets an entry on every run, whether "Purchased" with its token or
                    // "None" with an empty string. Stale results are therefore overwritten, and
                    // isPurchased ends with the last id's result.
                    DiscoveryApplication.labelsByKey.put(id, "Purchased");
                    DiscoveryApplication.urlsByKey.put(id, selectedPurchase.getToken());
                    Log.d("product", id + " 已購買");
                } else {
                    // If the product is not purchased, clear the status in the maps, and log it.
                    DiscoveryApplication.labelsByKey.put(id, "None");
                    DiscoveryApplication.urlsByKey.put(id, "");
                    Log.d("product", id + " 尚未購買");
                }
            }
        }
    };

    /**
     * After consumption, isPurchased is set from the consumed purchase, and MainActivity is told
     * the SKU.
     */
    BillingHelper.OnConsumeFinishedListener consumeListener = new BillingHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(BillingPurchase purchase, BillingResult result) {
            // Record whether the purchase is valid and in the purchased state.
            isPurchased = (purchase != null && isPurchaseValid(purchase) && purchase.getPurchaseState() == PurchaseState.purchased.code);

            Log.d("consumeFinish", String.valueOf(purchase.getPurchaseState()));

            // Log the SKU of the purchase that has been consumed.
            Log.d("已取消購買", purchase.getSku());

            // Update the purchase status in the MainActivity.
            ((MainActivity) activity).onPurchaseCompleted(purchase.getSku());
        }
    };
}
