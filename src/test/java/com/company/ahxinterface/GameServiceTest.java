/*
 * Drives game sign-in in a started host, setting the services status and connection failure
 * through static calls on the client classes, and resetting both after each test. Each test sets
 * game-service delegate 9, calls signIn, idles the looper and reads the second argument of each
 * recorded game-service response. The cases cover a connection that succeeds, unavailable
 * services, a failure that can be resolved through an activity result, and one that cannot.
 */
package com.company.ahxinterface;

import static com.company.ahxinterface.TestHost.config;
import static com.company.ahxinterface.TestHost.idle;
import static com.company.ahxinterface.TestHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.company.ahxhost.Engine;
import com.company.ahxhost.HostActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Game sign-in through the host and the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameServiceTest {
    /**
     * A failed connection that carries an intent, so the failure can be resolved by starting it.
     */
    private static final ConnectionResult RESOLVABLE = new ConnectionResult(4, new Intent("sign-in"));

    /**
     * The status and the failure are static, so they are cleared here to keep them from leaking
     * into the next test.
     */
    @After
    public void servicesWorkAgain() {
        GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
        GoogleApiClient.failConnectionsWith(null);
    }

    private static HostActivity signInHost() throws Exception {
        HostActivity host = start(config()).get();
        AHXInterface.setGameServiceDelegate(9);
        return host;
    }

    private static List<Object> codes() {
        List<Object> codes = new ArrayList<>();
        for (Engine.Call call : Engine.calls("onGameServiceResponse")) codes.add(call.arg(1));
        return codes;
    }

    @Test
    public void signInConnectsAndGivesThePlayer() throws Exception {
        HostActivity host = signInHost();
        assertEquals(0, AHXInterface.isSigned());
        AHXInterface.signIn(true);
        idle();
        // A successful connection answers with the sign-in key, -141, an empty string and delegate
        // 9, and the player id and name then come from the Games players.
        assertEquals(List.of("_key_gs_sign_in", -141, "", 9L), Engine.calls("onGameServiceResponse").get(0).args);
        assertEquals(1, AHXInterface.isSigned());
        assertEquals(Games.Players.PLAYER_ID, AHXInterface.getPlayerId());
        assertEquals(Games.Players.PLAYER_NAME, AHXInterface.getPlayerName());

        // A suspended connection produces a second response, again -141.
        host.onConnectionSuspended(1);
        idle();
        assertEquals(List.of(-141, -141), codes());
    }

    @Test
    public void unavailableServicesShowTheErrorDialog() throws Exception {
        signInHost();
        // Any status other than success makes signIn show the services error dialog and report
        // -142 without signing in.
        GooglePlayServicesUtil.setStatus(1);
        AHXInterface.signIn(true);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of(-142), codes());
        assertEquals(0, AHXInterface.isSigned());
    }

    @Test
    public void failedConnectionStartsItsResolution() throws Exception {
        HostActivity host = signInHost();
        ShadowActivity shadow = shadowOf(host);
        GoogleApiClient.failConnectionsWith(RESOLVABLE);
        // With false, a resolvable failure starts no resolution activity and sends no response.
        AHXInterface.signIn(false);
        idle();
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(List.of(), codes());

        // Each round starts the resolution with request code 9001. A cancelled result gives -143,
        // the other non-OK result 5 gives -142, and OK, once connections stop failing, reconnects
        // and gives -141.
        int[] results = {Activity.RESULT_CANCELED, 5, Activity.RESULT_OK};
        for (int result : results) {
            AHXInterface.signIn(true);
            idle();
            ShadowActivity.IntentForResult resolution = shadow.getNextStartedActivityForResult();
            assertEquals(9001, resolution.requestCode);
            if (result == Activity.RESULT_OK) GoogleApiClient.failConnectionsWith(null);
            shadow.receiveResult(resolution.intent, result, null);
            idle();
        }
        assertEquals(List.of(-143, -142, -141), codes());
        assertEquals(1, AHXInterface.isSigned());
    }

    @Test
    public void failedConnectionWithoutResolutionReportsFailure() throws Exception {
        signInHost();
        // A failure without an intent has nothing to resolve, so signIn(true) reports -142 at
        // once.
        GoogleApiClient.failConnectionsWith(new ConnectionResult(8, null));
        AHXInterface.signIn(true);
        idle();
        assertEquals(List.of(-142), codes());
    }
}
