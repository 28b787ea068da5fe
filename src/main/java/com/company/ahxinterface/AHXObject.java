/*
 * Keeps the context it was built with and a weak reference to it as an Activity;
 * AHXInterface.setup builds a new one on each call.
 */
package com.company.ahxinterface;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

public class AHXObject {
    private final Context mContext;
    private WeakReference<Activity> mActivity;
    private final static String TAG = AHXObject.class.getSimpleName();
    private static boolean connected = false;
    
    public AHXObject (Context pContext) {
        super();
        mContext = pContext;
        // The cast needs the context to be an Activity, or construction throws ClassCastException.
        mActivity = new WeakReference<Activity> ((Activity) pContext);
    }
}
