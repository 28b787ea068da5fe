/*
 * Starts the host Activity under Robolectric with a config and one product, prints set feature
 * flags, then triggers engine calls and prints what the engine recorded.
 */
package com.company.ahxhost;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.SkuDetails;
import com.company.ahxinterface.AHXCodes;
import com.company.ahxinterface.AHXInterface;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: hands stubs/config.json to the engine stand-in, starts the host Activity to resumed
 * under Robolectric, lets the engine set its delegates and make a few calls, and prints what setup
 * made and what the engine received. Run it with: mvn test -Dtest=HostStart
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {
    @Test
    public void start() throws Exception {
        Engine.setConfig(new String(Files.readAllBytes(Paths.get("stubs/config.json")), StandardCharsets.UTF_8));
        IabHelper.addProduct(new SkuDetails("com.company.game.coins100", "100 Coins (Game)", "$0.99", 990000, "USD"));
        Robolectric.buildActivity(HostActivity.class).setup();

        int features = AHXInterface.config.getInt("features");
        StringBuilder set = new StringBuilder();
        for (Field f : AHXCodes.class.getFields()) {
            boolean flag = f.getName().startsWith("FEATURE_") || f.getName().startsWith("DEBUG_");
            if (flag && AHXInterface.isBitmaskSet(f.getInt(null), features)) set.append(' ').append(f.getName());
        }
        System.out.println("features: 0x" + Integer.toHexString(features) + set);
        System.out.println("writable path: " + AHXInterface.getWritablePath());

        AHXInterface.setNetworkDelegate(1);
        AHXInterface.setFileDelegate(2);
        AHXInterface.setGameServiceDelegate(3);
        AHXInterface.setStoreDelegate(4);
        AHXInterface.signIn(true);
        AHXInterface.fetchProductInformation();
        AHXInterface.showDialog("hello", "Host", "The host started.", "Close", 5);
        // Runs tasks queued on the main looper before results are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("signed in: " + AHXInterface.isSigned() + " as " + AHXInterface.getPlayerName());
        for (Engine.Call call : Engine.calls()) System.out.println("engine received: " + call);
    }
}
