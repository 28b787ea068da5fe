package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for the in-app billing helper (a billing service; no store is reached). The store knows
 * the products that a test or run adds, and owns no purchase unless a test's own call adds one.
 * It answers unpaid: a purchase goes through only after a test's own allowPayments(true).
 */
public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    private static final Inventory store = new Inventory();
    private static boolean paymentsAllowed = false;

    /** Makes a product known to the store. */
    public static void addProduct(SkuDetails details) {
        store.skuMap.put(details.getSku(), details);
    }

    /** For tests: the user owns this purchase. */
    public static void addOwnedPurchase(Purchase purchase) {
        store.purchaseMap.put(purchase.getSku(), purchase);
    }

    /** For tests only: lets payments through, or makes them unpaid again. */
    public static void allowPayments(boolean allowed) {
        paymentsAllowed = allowed;
    }

    private int purchaseRequestCode = -1;
    private String purchaseSku;
    private String purchasePayload;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * This stub ignores the context and key; the library's helper keeps them and checks each
     * purchase's signature against the key.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * This stub answers at once on the calling thread; the library's helper runs the query on a
     * background thread and posts the listener call back.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        if (querySkuDetails) {
            for (String sku : moreSkus) {
                if (store.skuMap.containsKey(sku)) inventory.skuMap.put(sku, store.skuMap.get(sku));
            }
        }
        inventory.purchaseMap.putAll(store.purchaseMap);
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    /** Starts the buy screen for result; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchasePayload = extraData;
        purchaseListener = listener;
        // This stub starts a plain Intent; the library's helper gets a buy Intent from the billing
        // service and starts it with startIntentSenderForResult.
        activity.startActivityForResult(new Intent(ACTION_BUY).putExtra("sku", sku), requestCode);
    }

    /**
     * This stub never reads data; the library's helper takes the response code and the signed
     * purchase from it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode == Activity.RESULT_OK && paymentsAllowed) {
            Purchase purchase = new Purchase(purchaseSku, purchasePayload);
            addOwnedPurchase(purchase);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unpaid: no payment was made."), null);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean owned = store.purchaseMap.remove(purchase.getSku()) != null;
        listener.onConsumeFinished(purchase, owned
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
    }

    public void dispose() {
        purchaseListener = null;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
