/*
 * Each connectivity broadcast looks up the active network through ConnectivityManager and starts
 * the Worker service when that network is connected; the two static checks use the same lookup.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Connectivity checks for downloads. When the connection comes back, the Worker is started so that
 * the downloads it persisted while offline are loaded and run again.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    public static final String LOGTAG = ConnectionChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOGTAG, "connectivity changed, connected=" + isConnected(context));
        if (isConnected(context)) {
            // The service is started on every broadcast that finds a connection, even if it is
            // already running; a running service just receives the new intent.
            context.startService(new Intent(context, Worker.class));
        }
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A null NetworkInfo means there is no active network, so the answer is false.
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A connected mobile or other non-Wi-Fi network still gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts the same as having no active network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
