/*
 * Declares three game service connection callbacks: connected with a hint bundle, suspended with a
 * cause, and failed with a ConnectionResult.
 */
package com.company.ahxinterface;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public interface AHXGameService {
    public abstract void onConnected(Bundle connectionHint);
    public abstract void onConnectionSuspended(int cause);
    public abstract void onConnectionFailed(ConnectionResult result);
}
