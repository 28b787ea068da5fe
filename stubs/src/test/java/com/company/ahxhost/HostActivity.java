package com.company.ahxhost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.company.ahxinterface.AHXInterface;
import com.company.ahxinterface.AHXRunOnGLThread;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the game's host Activity: it reads the config and sets the bridge up in onCreate,
 * forwards its lifecycle, activity results and the sign-in client's callbacks to AHXInterface, and
 * runs the engine's GL-thread work on the UI thread.
 */
public class HostActivity extends Activity implements AHXRunOnGLThread,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AHXInterface.initAppConfig();
        AHXInterface.setup(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AHXInterface.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AHXInterface.onResume();
    }

    @Override
    protected void onPause() {
        AHXInterface.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        AHXInterface.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AHXInterface.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AHXInterface.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AHXInterface.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void runOnGLThread(Runnable r) {
        runOnUiThread(r);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        AHXInterface.onConnected(connectionHint);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        AHXInterface.onConnectionSuspended(cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        AHXInterface.onConnectionFailed(result);
    }
}
