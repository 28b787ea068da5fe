package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Play Services' availability check (a sign-in service, not served). Services are
 * available unless a test sets another status.
 */
public final class GooglePlayServicesUtil {
    private static int status = ConnectionResult.SUCCESS;

    /** For tests: the status that isGooglePlayServicesAvailable answers from now on. */
    public static void setStatus(int newStatus) {
        status = newStatus;
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    public static String getErrorString(int errorCode) {
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "ERROR(" + errorCode + ")";
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
