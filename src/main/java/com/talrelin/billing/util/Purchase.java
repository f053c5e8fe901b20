package com.talrelin.billing.util;

/** A purchase whose signature was checked against the app's public key. */
public class Purchase {
    public String sku;
    public String token;
    /** The signed purchase data as the store sent it. */
    private final String json;

    /**
     * Package-private, so outside code cannot create one. BillingClient does so only after the
     * signature check.
     */
    Purchase(String sku, String token, String json) {
        this.sku = sku;
        this.token = token;
        this.json = json;
    }

    @Override
    public String toString() {
        return "Purchase: " + json;
    }
}
