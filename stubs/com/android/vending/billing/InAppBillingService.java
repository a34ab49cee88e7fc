/*
 * Stand-in for Google Play's in-app billing service (version 3), which cannot be had here.
 * It answers unpaid: billing is supported, nothing is owned, and every purchase request ends
 * unbought (user canceled). Only a test can give it an owned purchase, with addOwnedPurchase();
 * no app code calls addOwnedPurchase() or reset().
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public final class InAppBillingService {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    // Process-wide owned purchases: purchase JSON and its signature, same index
    private static final ArrayList<String> ownedData = new ArrayList<>();
    private static final ArrayList<String> ownedSignatures = new ArrayList<>();

    private InAppBillingService() {
    }

    public static int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    /** The owned purchases: RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
    public static synchronized Bundle getPurchases(String packageName) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
        return b;
    }

    /** Every purchase request ends unbought: RESPONSE_CODE 1 (user canceled), no buy intent. */
    public static Bundle getBuyIntent(String sku, String payload) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return b;
    }

    /** Removes the owned purchase with this token (0); 8 (item not owned) when there is none. */
    public static synchronized int consumePurchase(String token) {
        for (int i = 0; i < ownedData.size(); i++) {
            if (token != null && token.equals(tokenOf(ownedData.get(i)))) {
                ownedData.remove(i);
                ownedSignatures.remove(i);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static String tokenOf(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return o.optString("purchaseToken", o.optString("token"));
        } catch (JSONException e) {
            return null;
        }
    }

    /** For tests only: makes the service report this purchase as owned. */
    public static synchronized void addOwnedPurchase(String json, String signature) {
        ownedData.add(json);
        ownedSignatures.add(signature);
    }

    /** For tests only: forgets every owned purchase. */
    public static synchronized void reset() {
        ownedData.clear();
        ownedSignatures.clear();
    }
}
