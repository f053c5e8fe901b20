package com.talrelin.billing.util;

/** Details of one in-app product as the billing service lists them. */
public class InventoryItem {
    /** 1 when the player owns the product (a verified purchase), else 0. */
    public int state;
    /** Plain price, e.g. "1.99". */
    public String price;
    /** Price formatted by the store, e.g. "1,99 €". */
    public String localizedPrice;
    /** Position of the SKU in the list the app queried. */
    public int index;
    /**
     * Store's price_currency_code, e.g. "EUR"; "" when absent.
     */
    public String currencyCode;
}
