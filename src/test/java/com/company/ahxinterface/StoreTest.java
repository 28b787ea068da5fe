/*
 * Checks the store helper in a started host with delegate 11, setting the billing helper's
 * products, owned purchases and payment switch through static calls and turning payments off again
 * after each test. Store answers arrive as onStoreResponse calls whose second argument is a code
 * and whose third is JSON: a product list, or a transaction with an identifier. The cases cover
 * fetching products, consuming a purchase found while fetching, the three outcomes of buy, and a
 * config without identifiers.
 */
package com.company.ahxinterface;

import static com.company.ahxinterface.TestHost.config;
import static com.company.ahxinterface.TestHost.idle;
import static com.company.ahxinterface.TestHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.company.ahxhost.Engine;
import com.company.ahxhost.HostActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Product info, buy and consume through the host and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private static final String COINS = "com.company.game.coins100";
    private static final String MORE_COINS = "com.company.game.coins500";

    @After
    public void unpaidAgain() {
        // The payment switch is static, so it is reset here to keep it from leaking into the next
        // test.
        IabHelper.allowPayments(false);
    }

    private static HostActivity storeHost() throws Exception {
        HostActivity host = start(config()).get();
        AHXInterface.setStoreDelegate(11);
        return host;
    }

    /** Each store response as [code, identifier of its transaction JSON]. */
    private static List<Object> transactions() throws Exception {
        // A response with empty text would make JSONObject throw, so this is used only where every
        // store response carries JSON.
        List<Object> found = new ArrayList<>();
        for (Engine.Call call : Engine.calls("onStoreResponse")) {
            found.add(List.of(call.arg(1), new JSONObject((String) call.arg(2)).getString("identifier")));
        }
        return found;
    }

    @Test
    public void fetchProductInformationSendsTheKnownProducts() throws Exception {
        storeHost();
        AHXInterface.fetchProductInformation();
        idle();
        // Without products the fetch answers "x", -130, empty text and delegate 11.
        assertEquals(List.of("x", -130, "", 11L), Engine.calls("onStoreResponse").get(0).args);

        // Prices are also given in micros: 990000 / 1,000,000 = 0.99, which matches the amount
        // checked below.
        IabHelper.addProduct(new SkuDetails(COINS, "100 Coins (My Game)", "€0.99", 990000, "EUR"));
        IabHelper.addProduct(new SkuDetails(MORE_COINS, "500 Coins (My Game)", "€3.99", 3990000, "EUR"));
        AHXInterface.fetchProductInformation();
        idle();
        Engine.Call answer = Engine.calls("onStoreResponse").get(1);
        assertEquals(-131, answer.arg(1));
        JSONArray products = new JSONObject((String) answer.arg(2)).getJSONArray("products");
        assertEquals(2, products.length());
        JSONObject first = products.getJSONObject(0);
        // The title loses its parenthesised suffix, so "100 Coins (My Game)" becomes "100 Coins".
        assertEquals(List.of(COINS, "100 Coins", "€0.99", "EUR"), List.of(first.getString("identifier"),
                first.getString("title"), first.getString("price"), first.getString("currencyCode")));
        assertEquals(0.99, first.getDouble("amount"), 1e-6);
        // The products keep the order in which they were added.
        assertEquals(MORE_COINS, products.getJSONObject(1).getString("identifier"));
    }

    @Test
    public void anOwnedPurchaseIsConsumed() throws Exception {
        storeHost();
        // A purchase that is already owned when products are fetched is consumed: the second
        // response has -136 and the purchase's identifier.
        IabHelper.addOwnedPurchase(new Purchase(MORE_COINS, ""));
        AHXInterface.fetchProductInformation();
        idle();
        Engine.Call consumed = Engine.calls("onStoreResponse").get(1);
        assertEquals(-136, consumed.arg(1));
        assertEquals(MORE_COINS, new JSONObject((String) consumed.arg(2)).getString("identifier"));
    }

    @Test
    public void buyReportsCancelledUnpaidAndPurchased() throws Exception {
        HostActivity host = storeHost();
        ShadowActivity shadow = shadowOf(host);
        // Each buy opens the purchase screen with request code 10001. A cancelled result gives
        // -138, OK while payments are off gives -137, and OK with payments on gives -136 with the
        // product identifier.
        int[] results = {Activity.RESULT_CANCELED, Activity.RESULT_OK, Activity.RESULT_OK};
        for (int i = 0; i < results.length; i++) {
            if (i == 2) IabHelper.allowPayments(true);
            AHXInterface.buy(COINS);
            idle();
            ShadowActivity.IntentForResult buyScreen = shadow.getNextStartedActivityForResult();
            assertEquals(10001, buyScreen.requestCode);
            shadow.receiveResult(buyScreen.intent, results[i], null);
            idle();
        }
        assertEquals(List.of(List.of(-138, ""), List.of(-137, ""), List.of(-136, COINS)), transactions());
    }

    @Test
    public void withoutIdentifiersNothingIsSent() throws Exception {
        // Without identifiers in the config the store sends nothing at all, not even the empty
        // product answer.
        start(config().put("identifiers", null));
        AHXInterface.setStoreDelegate(11);
        AHXInterface.fetchProductInformation();
        idle();
        assertTrue(Engine.calls().isEmpty());
    }
}
