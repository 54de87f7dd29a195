// Stand-in for the Fabric SDK entry point (not served by any registry): the kits here need no set-up, so
// starting them only logs which ones were asked for.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    /** Starts the given kits for the application of the context. */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "started " + kit.getClass().getName() + " for " + context.getPackageName());
        }
    }
}
