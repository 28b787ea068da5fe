/*
 * Exercises the bridge's static entry points under Robolectric: TestHost starts a host activity
 * from a JSON config, and results are read back from the recorded engine calls, the log shadow and
 * the dialog shadow. Setup reads the config's feature bitmask to decide which helpers exist, so
 * each test builds the host with the config it needs before calling into the bridge. Network,
 * game-service and store calls are preceded by setting their delegate, whose answers then arrive
 * as engine calls. Other tests cover config reloads, bitmask arithmetic, activity state across the
 * lifecycle, event renaming, permissions and the GL-thread runner.
 */
package com.company.ahxinterface;

import static com.company.ahxinterface.TestHost.await;
import static com.company.ahxinterface.TestHost.config;
import static com.company.ahxinterface.TestHost.idle;
import static com.company.ahxinterface.TestHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.company.ahxhost.Engine;
import com.company.ahxhost.HostActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Config, setup, lifecycle, app events and permissions through the host and engine stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Keeps only the message text of each log item for the tag, in recorded order, so a test can
     * compare the whole list as one string or look for a single entry with contains.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    @Test
    public void everyFeatureMakesAllFiveHelpers() throws Exception {
        // With config() left unchanged this test expects all five helpers to exist, and then
        // touches one call from each: writable path, dialog, network, game service and store.
        HostActivity host = start(config()).get();

        assertFalse(AHXInterface.getWritablePath().isEmpty());
        AHXInterface.showDialog("d", "Title", "Message", "OK", 1);
        idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        AHXInterface.setNetworkDelegate(2);
        host.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast reaches the engine because a network delegate is set; the first argument
        // is 1 for the shadow's default active network, while NetworkTest shows 0 for a
        // disconnected one.
        assertEquals(1, await("onNetworkStateChange", 1).get(0).arg(0));
        AHXInterface.setGameServiceDelegate(3);
        AHXInterface.signIn(false);
        await("onGameServiceResponse", 1);
        // Even signIn(false) ends signed in here, once the engine has received its game-service
        // response.
        assertEquals(1, AHXInterface.isSigned());
        AHXInterface.setStoreDelegate(4);
        AHXInterface.fetchProductInformation();
        // No products have been added to the billing helper, so the fetch answers with -130 in its
        // second argument.
        assertEquals(-130, await("onStoreResponse", 1).get(0).arg(1));
    }

    @Test
    public void setupMakesOnlyTheHelpersWhoseBitIsSet() throws Exception {
        // Only the log-events bit is set, so the dialog, network, game-service and store calls
        // below are expected to have no visible effect at all.
        HostActivity host = start(config().put("features", AHXCodes.FEATURE_LOG_EVENTS)).get();
        AHXInterface.setNetworkDelegate(2);
        AHXInterface.setGameServiceDelegate(3);
        AHXInterface.setStoreDelegate(4);

        AHXInterface.showDialog("d", "Title", "Message", "OK", 1);
        AHXInterface.signIn(true);
        AHXInterface.fetchProductInformation();
        AHXInterface.request("http://127.0.0.1:9/", "r", "", "", "", "", 0);
        host.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, AHXInterface.isSigned());
        assertEquals("", AHXInterface.getPlayerId());
        // Not one engine call is recorded: the request, the broadcast and the store fetch all stay
        // silent without their helpers.
        assertTrue(Engine.calls().isEmpty());
        // The writable path needs no feature bit: it is the files directory with a trailing slash.
        assertEquals(host.getFilesDir().getAbsolutePath() + "/", AHXInterface.getWritablePath());
    }

    @Test
    public void initAppConfigKeepsWhatABadConfigLacks() throws Exception {
        // Loads a config with only the GUI bit through initAppConfig before any activity exists.
        TestHost.newProcess();
        Engine.setConfig(config().put("features", AHXCodes.FEATURE_GUI).toString());
        AHXInterface.initAppConfig();
        // The host's own initAppConfig reads JSON without "features": the GUI bit stays.
        Engine.setConfig("{\"workDir\":\"other\"}");
        // Building the activity through setup triggers the reload described above, and workDir
        // takes the new value.
        Robolectric.buildActivity(HostActivity.class).setup();
        assertEquals("other", AHXInterface.config.getString("workDir"));
        AHXInterface.showDialog("d", "Title", "Message", "OK", 1);
        idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        JSONObject previous = AHXInterface.config;
        // Text that is not JSON fails to parse, and the config field keeps pointing at the same
        // object as before, which assertSame checks by identity.
        Engine.setConfig("not json");
        AHXInterface.initAppConfig();
        assertSame(previous, AHXInterface.config);
    }

    @Test
    public void bitmaskRules() {
        // The first argument is the mask and the second the value. As these assertions show, a
        // mask counts as set only when all its bits are in the value: 0x6 is not set in 0x4
        // because bit 0x2 is missing, yet is set in 0x7. unsetBitmask leaves 0x4 unchanged and
        // turns 0x7 into 0x1, and setBitmask ORs 0x1 into 0x6 to give 0x7.
        assertEquals(0x4, AHXInterface.unsetBitmask(0x6, 0x4));
        assertEquals(0x1, AHXInterface.unsetBitmask(0x6, 0x7));
        assertFalse(AHXInterface.isBitmaskSet(0x6, 0x4));
        assertTrue(AHXInterface.isBitmaskSet(0x6, 0x7));
        assertEquals(0x7, AHXInterface.setBitmask(0x6, 0x1));
    }

    @Test
    public void lifecycleSetsStateAndReportsAppEvents() throws Exception {
        TestHost.newProcess();
        Engine.setConfig(config().toString());
        // create().start() is enough to reach the starting state without resuming.
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).create().start();
        assertEquals(AHXInterface.CODE_ACTIVITY_STARTING, AHXInterface.activityState);
        host.resume();
        assertEquals(AHXInterface.CODE_ACTIVITY_RUNNING, AHXInterface.activityState);
        // The first resume logs one app activation and one conversion report, and these exact
        // messages are expected.
        assertEquals("[activateApp 100000000000001]", logs("AppEventsLogger").toString());
        assertEquals("[reportWithConversionId 900000001 stand-in-label 0.99 repeatable=true]",
                logs("AdWordsConversionReporter").toString());
        host.pause();
        assertEquals(AHXInterface.CODE_ACTIVITY_PAUSED, AHXInterface.activityState);
        assertTrue(logs("AppEventsLogger").contains("deactivateApp"));
        host.resume();
        assertEquals(AHXInterface.CODE_ACTIVITY_RUNNING, AHXInterface.activityState);
        // Pausing and then stopping sets the stopped state; the restart and destroy that follow
        // are expected to leave it at stopped.
        host.pause().stop();
        assertEquals(AHXInterface.CODE_ACTIVITY_STOPPED, AHXInterface.activityState);
        host.start();
        host.destroy();
        assertEquals(AHXInterface.CODE_ACTIVITY_STOPPED, AHXInterface.activityState);

        ShadowLog.clear();
        // Putting null removes the conversion label key from the JSON, so activation is still
        // logged but no conversion is reported.
        start(config().put("googleConversionLabel", null));
        assertEquals("[activateApp 100000000000001]", logs("AppEventsLogger").toString());
        assertTrue(logs("AdWordsConversionReporter").isEmpty());
    }

    @Test
    public void logEventRewritesNamesAndParameters() throws Exception {
        start(config());
        ShadowLog.clear();
        // Names with the Event_Name prefix are rewritten to the event logger's own names, and so
        // are parameter keys and a string parameter value that is itself a known name: NameRated
        // becomes the rate event name.
        AHXInterface.logEvent("Event_NameRated");
        AHXInterface.logEvent("Event_NameSearched", 2.5);
        AHXInterface.logEvent("Event_NameAchievedLevel", "{\"ParameterNameLevel\":\"NameRated\"}");
        AHXInterface.logEvent("Event_NameSpentCredits", "{\"ParameterNameNumItems\":3}", 9.0);
        // Both calls whose parameters are not JSON log nothing, which is why six calls produce
        // only four lines.
        AHXInterface.logEvent("Event_NameRated", "not json");
        AHXInterface.logEvent("Event_NameRated", "not json", 1.0);

        assertEquals(List.of(
                "logEvent Event_fb_mobile_rate value=null parameters=null",
                "logEvent Event_fb_mobile_search value=2.5 parameters=null",
                "logEvent Event_fb_mobile_level_achieved value=null parameters=Bundle[{fb_level=fb_mobile_rate}]",
                "logEvent Event_fb_mobile_spent_credits value=9.0 parameters=Bundle[{fb_num_items=3}]"),
                logs("AppEventsLogger"));
    }

    @Test
    public void checkPermissionAndGlThread() throws Exception {
        start(config());
        // Only INTERNET is granted through the application shadow, so CAMERA must report false.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
        assertTrue(AHXInterface.checkPermission("android.permission.INTERNET"));
        assertFalse(AHXInterface.checkPermission("android.permission.CAMERA"));

        boolean[] ran = {false};
        // The GL-thread runner runs the task before returning here, so the flag is already true
        // without idling the looper.
        AHXInterface.runOnCocosGlThread(() -> ran[0] = true);
        assertTrue(ran[0]);
    }
}
