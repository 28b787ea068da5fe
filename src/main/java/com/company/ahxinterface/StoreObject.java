/*
 * Connects Google Play in-app billing, through IabHelper, to a native side that is reached with
 * AHXInterface.onStoreResponse on the Cocos GL thread. Calls must come in this order: construct
 * with the Activity, call setup to read the identifiers and licence key and create the helper,
 * then call setStoreDelegate to store the callback address and start helper setup. Only after that
 * asynchronous setup succeeds can fetchProductInformation query the inventory. A purchase from buy
 * moves from the purchase listener to consumeAsync and then to the consume listener, which reports
 * the status code. The inventory query also consumes any listed purchase the user already owns.
 * The host must forward onActivityResult and onDestroy.
 */
package com.company.ahxinterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener fields hold their anonymous classes and read mHelper, productIdentifiers and
 * store_callback_address when each callback runs. A null mHelper, set by onDestroy, makes each
 * late callback return early.
 */
public class StoreObject {
    private static final String TAG = "StoreObject";

    private final Context mContext;
    private WeakReference<Activity> mActivity;
    private boolean feature_DEBUG_STORE;
    /**
     * Static, so every instance shares it and the last setStoreDelegate call wins. While it is
     * zero, no result reaches the native side.
     */
    public static long store_callback_address;

    private JSONArray json_productIdentifiers = null;
    private ArrayList<String> productIdentifiers = new ArrayList<String>();
    /**
     * Rebuilt on each inventory query, and holds one formatted entry per listed SKU that the store
     * returned details for.
     */
    JSONArray jsonProducts = new JSONArray();

    // The helper object
    IabHelper mHelper;

    /**
     * Set true only inside the startSetup callback, after a successful result while the helper is
     * still alive. fetchProductInformation will not query until then. onDestroy does not reset it,
     * so the separate mHelper check is still needed.
     */
    boolean mHelperSetupDone = false;

    // Listener that's called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs when queryInventoryAsync finishes. First it reports product details, then it
        // consumes owned purchases. A failed query returns before either step, so the native side
        // gets no product response in that case.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(feature_DEBUG_STORE, TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(feature_DEBUG_STORE, TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(feature_DEBUG_STORE, TAG, "Query inventory was successful.");

            // Now we have products
            // Scan list of available products and pass them to the native side

            {
                // Walks productIdentifiers rather than the inventory itself, so products come out
                // in config order. A SKU that the store does not know is only logged and skipped.
                jsonProducts = new JSONArray();

                for (int i = 0; i < productIdentifiers.size(); i++) {
                    String sku = productIdentifiers.get(i);
                    SkuDetails details = inventory.getSkuDetails(sku);
                    if (details != null) {
                        jsonProducts.put(formatProduct(details));
                        Log.d(feature_DEBUG_STORE, TAG, "skuDetails " + sku + ":" + details);
                    } else {
                        Log.d(feature_DEBUG_STORE, TAG, "skuDetails " + sku + ":null");
                    }

                }

                // An empty array, which means no listed SKU had details, is reported as
                // CODE_STORE_PRODUCT_INFO_FAILED with an empty payload instead of an empty product
                // list.
                if (jsonProducts.length() > 0) {
                    Log.d(feature_DEBUG_STORE, TAG, "productsRequest valid response.products count] > 0");
                    JSONObject dict = new JSONObject();
                    String lresult = "";
                    try {
                        dict.put("products", jsonProducts);
                        Log.d(feature_DEBUG_STORE, TAG, "Final json propducts for cpp:" + dict.toString());


                        // If building the JSON throws, lresult stays an empty string, and the
                        // success code is still sent with that empty payload.
                        lresult = dict.toString(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The Runnable can only capture final locals, so lresult is copied into fresh
                    // first.
                    if (store_callback_address != 0) {
                        final String fresult = lresult;   // must be a final declaration
                        AHXInterface.runOnCocosGlThread(new Runnable() {

                            public void run() {
                                AHXInterface.onStoreResponse("x", AHXCodes.CODE_STORE_PRODUCT_INFO_SUCCESS, fresult, store_callback_address);
                            }
                        });
                    }
                } else {
                    Log.d(feature_DEBUG_STORE, TAG, "productsRequest valid response.products count] = 0");
                    if (store_callback_address != 0) {
                        AHXInterface.runOnCocosGlThread(new Runnable() {

                            public void run() {
                                AHXInterface.onStoreResponse("x", AHXCodes.CODE_STORE_PRODUCT_INFO_FAILED, "", store_callback_address);
                            }
                        });
                    }
                }
            }

            // Tracks whether any consumption was started. If one was, the UI hooks below are
            // skipped, and the consume listener reports each result instead.
            boolean weConsuming = false;
            // Consume every owned purchase that passes verification
            for (int i = 0; i < productIdentifiers.size(); i++) {
                String sku = productIdentifiers.get(i);
                Purchase purchase = inventory.getPurchase(sku);
                Log.d(feature_DEBUG_STORE, TAG, "checking purchase for " + sku);
                if (purchase != null) {
                    Log.d(feature_DEBUG_STORE, TAG, "purchase found " + sku);
                    boolean verified = verifyDeveloperPayload(purchase);
                    Log.d(feature_DEBUG_STORE, TAG, "purchase verified " + verified);
                    if (verified) {
                        weConsuming = true;
                        // verifyDeveloperPayload returns true for any non-null purchase, so each
                        // owned listed SKU is consumed here. Each one then produces a purchased
                        // (-136) or error (-137) report through mConsumeFinishedListener.
                        mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
                    }
                } else {
                    Log.d(feature_DEBUG_STORE, TAG, "purchase " + sku + ":null");
                }
            }
            // END check all purchases

            // Nothing to consume: enable the UI right away
            if (!weConsuming) {
                // updateUi and setWaitScreen have empty bodies, so this branch has no visible
                // effect beyond logging.
                updateUi();
                setWaitScreen(false);
                Log.d(feature_DEBUG_STORE, TAG, "Initial inventory query finished; enabling main UI.");
            }
        }
    };

    public void updateUi() {
    }

    void setWaitScreen(boolean set) {
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Handles the outcome of launchPurchaseFlow. The helper only delivers it when the host
        // forwards onActivityResult. Cancellation, failure and payload rejection are each reported
        // at once, each with its own code. A success is reported only later, after consumption.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(feature_DEBUG_STORE, TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            String iapIdentifier = "";
            String iapDesc = "";
            if (purchase != null) {
                iapIdentifier = purchase.getSku();
            }
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            int iapStatus;
            // Checked before isFailure because a cancel is also a failure. -1005 is the helper's
            // user-cancelled response, and it is mapped to -138 for the native side.
            if (result.getResponse() == -1005) { // user cancelled
                iapStatus = -138; // cancelled
                Log.d(feature_DEBUG_STORE, TAG, "paymentQueue cancelled. For transaction ");
                sendOnStoreResponse(iapStatus, iapIdentifier, iapDesc);
                return;
            }
            if (result.isFailure()) {

                iapStatus = -137; // error

                Log.d(feature_DEBUG_STORE, TAG, "paymentQueue SKPaymentTransactionStateFailed. For transaction ");

                sendOnStoreResponse(iapStatus, iapIdentifier, iapDesc);

                return;
            }
            // Reached only on success, so purchase is expected to be non-null here.
            // verifyDeveloperPayload calls a method on it.
            if (!verifyDeveloperPayload(purchase)) {
                iapStatus = -139; // invalid identifier
                Log.d(feature_DEBUG_STORE, TAG, "paymentQueue invalid identifier. For transaction ");

                sendOnStoreResponse(iapStatus, iapIdentifier, iapDesc);

                return;
            }
            Log.d(feature_DEBUG_STORE, TAG, "Purchase successful.");
            // Only SKUs from the config are consumed. A successful purchase of any other SKU is
            // neither consumed nor reported to the native side.
            for (int i = 0; i < productIdentifiers.size(); i++) {
                if (purchase.getSku().equals(productIdentifiers.get(i))) {
                    Log.d(feature_DEBUG_STORE, TAG, "Purchase is " + productIdentifiers.get(i) + " Starting consumption.");
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Final step of both the buy flow and the inventory flow. Only here does a completed
        // purchase reach the native side as -136.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(feature_DEBUG_STORE, TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            String iapIdentifier = "";
            String iapDesc = "";
            if (purchase != null) {
                iapIdentifier = purchase.getSku();
            }
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            int iapStatus;
            if (result.isSuccess()) {
                iapStatus = -136; // purchased
                iapIdentifier = purchase.getSku();
                Log.d(feature_DEBUG_STORE, TAG, "paymentQueue SKPaymentTransactionStatePurchased. For transaction " + iapIdentifier);

                // successfully consumed, so report the purchase to the native side
                Log.d(feature_DEBUG_STORE, TAG, "Consumption successful. Provisioning.");
                sendOnStoreResponse(iapStatus, iapIdentifier, iapDesc);
            } else {
                // The failure report carries an empty identifier even when the purchase is known.
                // complain also shows an alert dialog on the activity.
                iapStatus = -137; // error
                sendOnStoreResponse(iapStatus, "", iapDesc);
                complain("Error while consuming purchase: " + result);
            }
            Log.d(feature_DEBUG_STORE, TAG, "End consumption flow.");
        }
    };

    /**
     * Does nothing, and logs nothing, when mHelper is null, which happens if setup was not called
     * or found no identifiers. Calling it again after success only logs. The result arrives later
     * through the listener.
     */
    private void setupHelper() {
        if (mHelperSetupDone)
            Log.d(feature_DEBUG_STORE, TAG, "Setup already finished.");
        else if (mHelper != null) {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(feature_DEBUG_STORE, TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        Log.e(feature_DEBUG_STORE, TAG, "Problem setting up in-app billing: " + result);
                        return;
                    }
                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) {
                        return;
                    }
                    mHelperSetupDone = true;
                    Log.d(feature_DEBUG_STORE, TAG, "Setup successful. Querying inventory.");
                }
            });
        }
    }

    /**
     * Appends each string from the "identifiers" array in AHXInterface.config to
     * productIdentifiers without clearing it first, so a second call would add duplicates. Returns
     * false when the key is missing or holds no array.
     */
    private boolean getProductIdentifiersFromPlist() {
        boolean identifiersExist = false;

        try {
            Log.d(feature_DEBUG_STORE, TAG, "Getting productIdentifiers from json config.");

            json_productIdentifiers = AHXInterface.config.getJSONArray("identifiers");

            identifiersExist = true;

            // If an element throws partway through, the earlier entries stay in the list even
            // though false is returned.
            for (int i = 0; i < json_productIdentifiers.length(); i++) {
                String identifier = json_productIdentifiers.getString(i);
                productIdentifiers.add(identifier);
                Log.d(feature_DEBUG_STORE, TAG, identifier);
            }

        } catch (JSONException e) {
            Log.d(feature_DEBUG_STORE, TAG, "iap missing key identifiers");

            identifiersExist = false;
        }

        return identifiersExist;
    }

    /**
     * All three conditions must hold, otherwise the call is only logged. For example, calling it
     * before the startSetup callback sets mHelperSetupDone does nothing.
     */
    public void fetchProductInformation() {
        if (mHelperSetupDone && mHelper != null && (productIdentifiers.size() > 0)) {
            Log.d(feature_DEBUG_STORE, TAG, "Setup successful. Querying inventory.");

            // The query is started from the activity's UI thread, and its result comes back in
            // mGotInventoryListener.
            mActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHelper.queryInventoryAsync(true, productIdentifiers, mGotInventoryListener);
                }
            });
        } else {
            Log.d(feature_DEBUG_STORE, TAG, "check productIdentifiers, Setup maybe failed. Cant Query inventory.");
        }
    }

    /**
     * Does not check mHelperSetupDone or mHelper. The empty string is passed as the developer
     * payload, which verifyDeveloperPayload does not inspect.
     */
    public void buy(final String productIdentifier) {
        mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(feature_DEBUG_STORE, TAG, "buy: " + productIdentifier);
                mHelper.launchPurchaseFlow(mActivity.get(), productIdentifier, RC_REQUEST,
                        mPurchaseFinishedListener, "");
            }
        });
    }

    /**
     * Request code passed to launchPurchaseFlow. The helper matches it in handleActivityResult to
     * recognise its own result.
     */
    static final int RC_REQUEST = 10001; // arbitrary code

    /**
     * Must run before setStoreDelegate, because only this method creates mHelper. It does not
     * start helper setup itself.
     */
    public void setup(int featuresMask) {
        feature_DEBUG_STORE = AHXInterface.isBitmaskSet(AHXCodes.DEBUG_STORE, featuresMask);

        // initialize productIdentifiers
        boolean identifiersExist = getProductIdentifiersFromPlist();

        String base64EncodedPublicKey = null;

        try {
            // If the key is missing, the error is only printed, and the helper is created with a
            // null key.
            base64EncodedPublicKey = AHXInterface.config.getString("android_licence_key");
            Log.d(feature_DEBUG_STORE, TAG, "Using android_licence_key:" + base64EncodedPublicKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!identifiersExist) {
            Log.d(feature_DEBUG_STORE, TAG, "identifiersExist == false, we cant setup IAB helper");
        } else {
            // Setup stops with an exception for any package name that starts with com.example.
            if (mActivity.get().getPackageName().startsWith("com.example")) {
                throw new RuntimeException("Please change the sample's package name! See README.");
            }

            // Create the helper, passing it our context and the public key to verify signatures with
            Log.d(feature_DEBUG_STORE, TAG, "Creating IAB helper.");
            // mContext and mActivity refer to the same Activity object.
            mHelper = new IabHelper(mContext, base64EncodedPublicKey);

            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);

            Log.d(feature_DEBUG_STORE, TAG, "Starting setup.");
        }
    }


    /**
     * Turns one SkuDetails into the product dict sent to the native side. "locale" is always an
     * empty string here.
     */
    private JSONObject formatProduct(SkuDetails product) {
        JSONObject dict = new JSONObject();
        try {
            dict.put("identifier", product.getSku());
            dict.put("title", clearTitle(product.getTitle()));
            dict.put("price", product.getPrice());
            dict.put("locale", "");
            // Converts micro-units to a float amount. For example, 1990000 micros becomes 1.99.
            dict.put("amount", product.getPriceAmountMicros() / 1000000f);
            dict.put("currencyCode", product.getPriceCurrencyCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dict;
    }

    /**
     * Cuts the title before its last opening parenthesis and drops the one character just before
     * it. For example, "Gold Coins (My Game)" has "(" at index 11, so it keeps substring(0, 10),
     * which is "Gold Coins". A title without "(" gives -2, and a "(" at index 0 or 1 gives 0 or
     * less, so in those cases the title is returned unchanged.
     */
    private String clearTitle(String title) {
        int substrPos = title.lastIndexOf("(") - 1;
        if (substrPos > 0) {
            return title.substring(0, substrPos);
        } else {
            return title;
        }
    }

    /**
     * The Activity is held strongly as mContext and weakly as mActivity. Any mActivity.get() call
     * assumes the activity still exists.
     */
    public StoreObject(Activity activity) {
        mContext = activity;
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Stores the native callback address and then starts helper setup, so setup must already have
     * created mHelper.
     */
    public void setStoreDelegate(long callback_address) {
        store_callback_address = callback_address;
        setupHelper();
    }

    /**
     * Must be called by the host activity's onActivityResult. Otherwise the purchase flow never
     * reaches mPurchaseFinishedListener.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(feature_DEBUG_STORE, TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper != null) {
            // Pass on the activity result to the helper for handling
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.d(feature_DEBUG_STORE, TAG, "onActivityResult not handled by IABUtil.");
            } else {
                Log.d(feature_DEBUG_STORE, TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        // The payload is not checked; every purchase is accepted.
        return true;
    }

    /**
     * Builds the payload with the keys "identifier", "code" and "description". If serialising
     * fails, it returns a fixed error object instead of throwing.
     */
    String getTransactionInfoAsJson(int iapStatus, String productIdentifier, String description) {

        JSONObject jsonObj = new JSONObject();
        String s;
        try {
            jsonObj.put("identifier", productIdentifier);
            jsonObj.put("code", iapStatus);
            jsonObj.put("description", description);
            s = jsonObj.toString(0);
        } catch (JSONException e) {
            e.printStackTrace();
            s = "{\"error\":\"getTransactionInfoAsJson failed\"}";
        }
        return s;
    }

    /**
     * Posts to the Cocos GL thread and reads store_callback_address again when it runs. The status
     * is sent both as an argument and inside the JSON.
     */
    void sendOnStoreResponse(final int iapStatus, final String iapIdentifier, final String iapDesc) {
        if (store_callback_address != 0) {
            AHXInterface.runOnCocosGlThread(new Runnable() {

                public void run() {
                    AHXInterface.onStoreResponse("x", iapStatus, getTransactionInfoAsJson(iapStatus, iapIdentifier, iapDesc), store_callback_address);
                }
            });
        }
    }

    void complain(String message) {
        Log.e(feature_DEBUG_STORE, TAG, "Error complain: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity.get());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(feature_DEBUG_STORE, TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    public void onDestroy() {
        Log.d(feature_DEBUG_STORE, TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            // Nulling the field is what makes the pending listeners return early. Setup state is
            // left unchanged.
            mHelper = null;
        }
    }
}
