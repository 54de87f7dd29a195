package sk.dordaro.android.eBookReader.upgradebrand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import unnamed.TextHelper;

/**
 * Client side of the account import from another installed branded reader: binds the upgrade
 * service of that package and sends it requests through a Messenger. Each request carries
 * replyTo and a bundle with MSG_DATA_PACKAGE_NAME; the service answers with a message of the same
 * what code and the same bundle, to which it adds the answer under the MSG_DATA_* keys below.
 * UpgradeServiceClientHandler hands the answers on to its UpgradeServiceResponse.
 */
public class UpgradeServiceConnection implements ServiceConnection {
    public static final String LOGTAG = TextHelper.appendSimpleName(UpgradeServiceConnection.class, TextHelper.startBuilder("Shelfy - "));

    /** Class name of the service inside the branded reader's package. */
    public static final String SERVICE_CLASS_NAME = "sk.dordaro.android.eBookReader.upgradebrand.UpgradeService";

    /** Answer: MSG_DATA_LOGGED_IN, MSG_DATA_ACCOUNT_NAME, MSG_DATA_DEVICE_NICKNAME, MSG_DATA_DEVICE_ACTIVATED. */
    public static final int MSG_GET_READER_INFO = 1;
    /** Answer: MSG_DATA_EBOOKS, an ArrayList of ImportEbook. */
    public static final int MSG_GET_LIBRARY_EBOOKS = 2;
    /** Answer: MSG_DATA_IMAGEBOOKS, an ArrayList of ImportImageBook. */
    public static final int MSG_GET_LIBRARY_IMAGEBOOKS = 3;
    /** Answer: MSG_DATA_SETTINGS, an ImportReaderSettings. */
    public static final int MSG_GET_SETTINGS = 4;
    /** Deactivates the branded reader after its account was imported; no answer. */
    public static final int MSG_DEACTIVATE = 5;

    public static final String MSG_DATA_PACKAGE_NAME = "package_name";
    public static final String MSG_DATA_LOGGED_IN = "logged_in";
    public static final String MSG_DATA_ACCOUNT_NAME = "account_name";
    public static final String MSG_DATA_DEVICE_NICKNAME = "device_nickname";
    public static final String MSG_DATA_DEVICE_ACTIVATED = "device_activated";
    public static final String MSG_DATA_EBOOKS = "ebooks";
    public static final String MSG_DATA_IMAGEBOOKS = "imagebooks";
    public static final String MSG_DATA_SETTINGS = "settings";

    public String packageName;
    public Messenger serviceMessenger;
    public Messenger replyMessenger;

    public UpgradeServiceConnection(String packageName, Messenger replyMessenger) {
        this.packageName = packageName;
        this.replyMessenger = replyMessenger;
    }

    public static boolean detectInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Binds the branded reader's service; the caller unbinds the returned connection when done. */
    public static UpgradeServiceConnection connectToBrandedReader(Context context, String packageName, Messenger replyMessenger) {
        UpgradeServiceConnection connection = new UpgradeServiceConnection(packageName, replyMessenger);
        Intent intent = new Intent();
        intent.setClassName(packageName, SERVICE_CLASS_NAME);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        return connection;
    }

    public void getReaderInfo() {
        send(MSG_GET_READER_INFO);
    }

    public void getReaderLibraryEBooks() {
        send(MSG_GET_LIBRARY_EBOOKS);
    }

    public void getReaderLibraryImageBooks() {
        send(MSG_GET_LIBRARY_IMAGEBOOKS);
    }

    public void getReaderSettings() {
        send(MSG_GET_SETTINGS);
    }

    public void deActivate() {
        send(MSG_DEACTIVATE);
    }

    private void send(int what) {
        Message msg = Message.obtain(null, what);
        msg.replyTo = replyMessenger;
        Bundle bundle = new Bundle();
        bundle.putString(MSG_DATA_PACKAGE_NAME, packageName);
        msg.setData(bundle);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "cannot send " + what + " to " + packageName, e);
        }
    }

    /** Tells the reply handler that requests can now be sent. */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        serviceMessenger = new Messenger(service);
        Message msg = Message.obtain(null, UpgradeServiceClientHandler.MSG_SERVICE_CONNECTED);
        Bundle bundle = new Bundle();
        bundle.putString(MSG_DATA_PACKAGE_NAME, packageName);
        msg.setData(bundle);
        try {
            replyMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "cannot report connection to " + packageName, e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serviceMessenger = null;
    }
}
