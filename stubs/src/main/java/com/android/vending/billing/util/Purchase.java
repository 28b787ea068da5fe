package com.android.vending.billing.util;

/**
 * Part of the billing stand-in (see IabHelper): a purchase the user owns.
 */
public class Purchase {
    private final String sku;
    private final String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(sku:" + sku + ", payload:" + developerPayload + ")";
    }
}
