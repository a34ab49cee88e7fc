package com.dorlavel.discovery.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU. Only purchases whose signature checked out are added.
 */
public class BillingInventory {

    Map<String, BillingPurchase> purchases = new HashMap<>();

    /**
     * Only this package creates inventories, so only code in this package can fill one.
     */
    BillingInventory() {
    }

    /** Returns the owned purchase of the given SKU, or null when it is not owned. */
    public BillingPurchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(BillingPurchase p) {
        // A later purchase of the same SKU replaces the earlier one. A purchase without productId
        // is stored under "".
        purchases.put(p.getSku(), p);
    }
}
