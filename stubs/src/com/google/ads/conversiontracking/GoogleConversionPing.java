// Stand-in for Google's ad conversion tracking client (not served by any registry): it sends nothing and only
// logs the conversion it was given.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class GoogleConversionPing {

    private static final String TAG = "GoogleConversionPing";

    /** Would report a conversion to the ad service; here it is only logged. */
    public static void recordConversionPing(Context context, String conversionId, String label, String value,
            boolean isRepeatable) {
        Log.d(TAG, "not sent: " + conversionId + " " + label + " " + value + " repeatable=" + isRepeatable);
    }
}
