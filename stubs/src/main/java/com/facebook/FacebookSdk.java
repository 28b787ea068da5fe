package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Facebook's SDK entry point (an analytics and ads service, not served in a form this
 * build can use). It only notes that the SDK was initialised.
 */
public final class FacebookSdk {
    public static void sdkInitialize(Context applicationContext) {
        Log.i(FacebookSdk.class.getSimpleName(), "sdkInitialize " + applicationContext.getPackageName());
    }
}
