/*
 * Parses a purchase JSON once, in the constructor, and keeps the raw text and signature beside the
 * product id, token and state read from it; the getters only return those fields.
 */
package com.dorlavel.discovery.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase: the purchase JSON as the billing service gave it and its signature.
 */
public class BillingPurchase {

    String json;
    String signature;
    String sku;
    String token;
    int purchaseState;

    public BillingPurchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = jsonPurchaseInfo;
        this.signature = signature;

        JSONObject o = new JSONObject(json);
        this.sku = o.optString("productId");
        // Prefers purchaseToken, then token; when both are absent optString yields an empty
        // string, and a missing purchaseState reads as 0.
        this.token = o.optString("purchaseToken", o.optString("token"));
        this.purchaseState = o.optInt("purchaseState");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "BillingPurchase:" + json;
    }
}
