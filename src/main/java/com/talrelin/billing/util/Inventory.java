/*
 * Holds one query's results, filled by BillingClient: product details and verified purchases, each
 * keyed by SKU; an unknown SKU returns null.
 */
package com.talrelin.billing.util;

import java.util.HashMap;
import java.util.Map;

/** Product details and owned (verified) purchases, by SKU. */
public class Inventory {
    final Map<String, InventoryItem> items = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();

    public InventoryItem getItem(String sku) {
        return items.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
