// Stand-in for the registrar of Google's legacy GCM push client (not served by any registry). Push messages
// come through Firebase, which the app carries itself, so every device qualifies; the registrar keeps only
// whether the app's server knows this device.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Checks that the device can receive push messages; it throws UnsupportedOperationException if not. */
    public static void checkDevice(Context context) {
    }

    /** Records whether the device is registered on the app's server. */
    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
    }

    /** Drops this device's registration state. */
    public static void unregister(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
