/*
 * Signs the player in to Google Play Games through a GoogleApiClient and reports the outcome to a
 * native callback address. signIn checks that Play services are available, then connects.
 * Connection results reach onConnected or onConnectionFailed. A failure with a resolution starts
 * the resolution activity only when UI was allowed, and its result comes back through
 * onActivityResult. Each response is passed to AHXInterface.runOnCocosGlThread for
 * onGameServiceResponse with the sign-in key, only while gs_callback_address is non-zero.
 */
package com.company.ahxinterface;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.lang.ref.WeakReference;

public class GameServiceObject implements AHXGameService {
    private static final String TAG = "GameServiceObject";
    /**
     * RC_SIGN_IN and RC_RESOLVE share one value, so the request code used to start a resolution in
     * onConnectionFailed is the one onActivityResult matches.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_RESOLVE = 9001;
    private static final int RC_UNUSED = 9002;
    /**
     * Sent as the key of each sign-in response, whether it reports success, failure or a cancel.
     */
    private final String KEY_GS_SIGN_IN = "_key_gs_sign_in";
    private final Context mContext;
    private WeakReference<Activity> mActivity;
    private GoogleApiClient mGoogleApiClient = null;
    private boolean mResolvingConnectionFailure = false;
    private boolean mSignInClicked = false;
    private boolean mIntentInProgress = false;
    private boolean mAutoStartSignInFlow = true;
    /**
     * Set by signIn and cleared on connect or cancel; decides whether onConnectionFailed may open
     * a resolution screen.
     */
    private boolean showUI = false;
    /**
     * Static, so shared by all instances; zero means no sign-in results are posted.
     */
    public static long gs_callback_address = 0;
    private boolean feature_DEBUG_GAME_SERVICE;

    public GameServiceObject(Activity context) {
        mContext = context;
        mActivity = new WeakReference<Activity>(context);
        // The activity itself is registered as the connection callbacks and failure listener, so
        // it must implement both interfaces or these casts throw ClassCastException; connection
        // events are delivered to the activity rather than to this object.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this.mActivity.get())
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this.mActivity.get())
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();
    }

    public void setup(int featuresMask) {
        feature_DEBUG_GAME_SERVICE = AHXInterface.isBitmaskSet(AHXCodes.DEBUG_GAME_SERVICE, featuresMask);
    }

    /**
     * When Play services are unavailable, the error dialog is shown and a failure is reported at
     * once without connecting.
     */
    public void signIn(boolean showui) {
        Log.d(true, TAG, "signIn callwd:" + showui);
        mSignInClicked = true;
        showUI = showui;
        if (checkGooglePlayServices()) {
            mGoogleApiClient.connect();
        } else {
            if (gs_callback_address != 0) {
                AHXInterface.runOnCocosGlThread(new Runnable() {
                    @Override
                    public void run() {
                        AHXInterface.onGameServiceResponse(KEY_GS_SIGN_IN, AHXCodes.CODE_GS_SIGN_FAILED, "", gs_callback_address);
                    }
                });
            }
        }
    }

    public void setGameServiceDelegate(long callback_address) {
        gs_callback_address = callback_address;
    }

    /**
     * Returns 1 when the client exists and is connected, otherwise 0, as an int rather than a
     * boolean.
     */
    public int isSigned() {
        int r = 0;
        Log.d(true, TAG, "isSigned callwd");
        if (mGoogleApiClient != null) {
            Log.d(true, TAG, "isConnected:" + mGoogleApiClient.isConnected());
        }
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            r = 1;
            Log.d(true, TAG, "isConnected:" + mGoogleApiClient.isConnected());
        }
        return r;
    }

    public void onConnected(Bundle connectionHint) {
        Log.d(feature_DEBUG_GAME_SERVICE, TAG, "onConnected() called. Sign in successful!");
        // Clearing it means later connection failures open no resolution screen until signIn is
        // called again with UI enabled.
        showUI = false;

        if (gs_callback_address != 0) {
            AHXInterface.runOnCocosGlThread(new Runnable() {
                @Override
                public void run() {
                    AHXInterface.onGameServiceResponse(KEY_GS_SIGN_IN, AHXCodes.CODE_GS_SIGN_SUCCESS, "", gs_callback_address);
                }
            });
        }
    }

    public void onConnectionSuspended(int cause) {
        Log.d(feature_DEBUG_GAME_SERVICE, TAG, "onConnectionSuspended() called. Trying to reconnect.");
        // Reconnects immediately using the same client.
        mGoogleApiClient.connect();
    }

    /**
     * Returns whether Play services report SUCCESS. Otherwise the error text is logged, and the
     * platform error dialog is built with request code 1 and shown on the UI thread.
     */
    private boolean checkGooglePlayServices() {
        boolean isAvailable = true;
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (status != ConnectionResult.SUCCESS) {
            Log.e(feature_DEBUG_GAME_SERVICE, TAG, GooglePlayServicesUtil.getErrorString(status));
            isAvailable = false;

            mActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, mActivity.get(), 1);
                    Log.e(feature_DEBUG_GAME_SERVICE, TAG, "dialog created");
                    dialog.show();
                }
            });
        } else {
            Log.i(feature_DEBUG_GAME_SERVICE, TAG, GooglePlayServicesUtil.getErrorString(status));
        }
        return isAvailable;
    }

    public void onConnectionFailed(ConnectionResult result) {
        Log.d(feature_DEBUG_GAME_SERVICE, TAG, "onConnectionFailed() called, result: " + result);

        if (mActivity == null) {
            Log.d(feature_DEBUG_GAME_SERVICE, TAG, "No need to resolve issue, activity does not exist anymore");

        } else {
            if (result.hasResolution()) {
                Log.d(feature_DEBUG_GAME_SERVICE, TAG, "Result has resolution. Starting it.");
                try {

                    // With UI disabled no resolution is started and no response is posted from
                    // this branch.
                    if (showUI) {
                        result.startResolutionForResult(mActivity.get(), RC_SIGN_IN);

                    } else {
                        Log.d(feature_DEBUG_GAME_SERVICE, TAG, "Result has resolution. Show UI is disabled.");
                    }
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, the client tries to connect again
                    // instead.
                    Log.d(feature_DEBUG_GAME_SERVICE, TAG, "SendIntentException, so connecting again.");
                    mGoogleApiClient.connect();
                }
            } else {
                // Without a resolution there is nothing to retry here, so a failure response is
                // posted.
                Log.e(feature_DEBUG_GAME_SERVICE, TAG, "resolveConnectionResult: result has no resolution. Giving up.");
                if (gs_callback_address != 0) {
                    AHXInterface.runOnCocosGlThread(new Runnable() {
                        @Override
                        public void run() {
                            AHXInterface.onGameServiceResponse(KEY_GS_SIGN_IN, AHXCodes.CODE_GS_SIGN_FAILED, "", gs_callback_address);
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles the result of the resolution screen started in onConnectionFailed. RESULT_OK and
     * response code 10001 both reconnect, with success then arriving through onConnected. A cancel
     * disconnects, clears showUI and reports a user cancel, and any other code reports failure.
     * Other request codes are only logged.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {

        Log.i(true, TAG, "onActivityResult");
        if (requestCode == RC_RESOLVE) {
            mIntentInProgress = false;
            if (responseCode == Activity.RESULT_OK) {
                Log.d(true, TAG, "onAR: Resolution was RESULT_OK, so connecting current client again.");
                mGoogleApiClient.connect();
            } else if (responseCode == 10001) {
                Log.d(true, TAG, "onAR: Resolution was RECONNECT_REQUIRED, so reconnecting.");
                mGoogleApiClient.connect();
            } else if (responseCode == Activity.RESULT_CANCELED) {
                showUI = false;
                Log.d(true, TAG, "onAR: Got a cancellation result, so disconnecting.");
                mGoogleApiClient.disconnect();

                if (gs_callback_address != 0) {
                    AHXInterface.runOnCocosGlThread(new Runnable() {
                        @Override
                        public void run() {
                            AHXInterface.onGameServiceResponse(KEY_GS_SIGN_IN, AHXCodes.CODE_GS_SIGN_USER_CANCELED_OR_DISABLED, "", gs_callback_address);
                        }
                    });
                }

            } else {
                Log.d(true, TAG, "onAR: Resolution was Some Error");
                if (gs_callback_address != 0) {
                    AHXInterface.runOnCocosGlThread(new Runnable() {
                        @Override
                        public void run() {
                            AHXInterface.onGameServiceResponse(KEY_GS_SIGN_IN, AHXCodes.CODE_GS_SIGN_FAILED, "", gs_callback_address);
                        }
                    });
                }
            }
        } else {
            Log.i(true, TAG, "onActivityResult no RC_RESOLVE");
        }
    }

    /**
     * Returns "" only when there is no client; otherwise the id comes from Games.Players for the
     * current player.
     */
    public String getPlayerId() {
        String r = "";
        if (mGoogleApiClient != null) {
            r = Games.Players.getCurrentPlayerId(mGoogleApiClient);
            Log.e(feature_DEBUG_GAME_SERVICE, TAG, "getPlayerId:" + r + " " + r.length());
        }
        return r;
    }

    /**
     * Reads the display name from the current Player object; the empty default is returned only
     * when the client is null.
     */
    public String getPlayerName() {
        String r = "";
        if (mGoogleApiClient != null) {
            r = Games.Players.getCurrentPlayer(mGoogleApiClient).getDisplayName();
            Log.e(feature_DEBUG_GAME_SERVICE, TAG, "getPlayerName:" + r + " " + r.length());
        }
        return r;
    }
}
