// Stand-in for the Crashlytics crash-report client (not served by any registry): what the app records for a
// crash report goes to android.util.Log instead.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    /** Logs a key/value pair that a crash report would carry. */
    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    /** Logs a message at the given android.util.Log priority. */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    /** Logs a caught exception as a non-fatal one. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }
}
