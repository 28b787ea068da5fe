package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google's conversion-tracking SDK (an ads service, not served). Nothing is sent: each
 * report writes one android.util.Log line under this class's name.
 */
public class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        Log.i(AdWordsConversionReporter.class.getSimpleName(), "reportWithConversionId " + conversionId + " " + label + " " + value + " repeatable=" + isRepeatable);
    }
}
