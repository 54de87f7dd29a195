// Stand-in for the receiver of Google's legacy GCM push client (not served by any registry): it hands each
// push intent it receives on to the service that the subclass names.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "GCMBroadcastReceiver";

    /** Class name of the service that handles the push intents. */
    protected abstract String getGCMIntentServiceClassName(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        Log.v(TAG, "handing " + intent.getAction() + " to " + className);
        context.startService(new Intent(intent).setClassName(context, className));
    }
}
