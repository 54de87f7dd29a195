/*
 * Each reply Message is sorted by its what code, its answer fields are read from the Bundle under
 * the UpgradeServiceConnection keys, and the matching UpgradeServiceResponse method is called.
 * UpgradeServiceConnection posts MSG_SERVICE_CONNECTED here itself, so the caller learns through
 * this same path when requests may be sent.
 */
package sk.dordaro.android.eBookReader.upgradebrand;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * Receives the answers of a branded reader's upgrade service (see UpgradeServiceConnection for
 * the protocol) and hands each one to the UpgradeServiceResponse on the main thread.
 */
public class UpgradeServiceClientHandler extends Handler {

    /** Sent by UpgradeServiceConnection itself once the service is bound. */
    public static final int MSG_SERVICE_CONNECTED = 100;

    /**
     * Every callback gets the package name that came back in the reply, so one response object can
     * serve several branded readers at once.
     */
    public interface UpgradeServiceResponse {
        void serviceConnected(String packageName);

        void onReaderInfoReceived(String packageName, boolean isLoggedIn, String accountName, String deviceNickname, boolean isDeviceActivated);

        void onReaderLibraryEBooksReceived(String packageName, ArrayList<ImportEbook> ebooks);

        void onReaderLibraryImageBooksReceived(String packageName, ArrayList<ImportImageBook> imageBooks);

        void onReaderSettingsReceived(String packageName, ImportReaderSettings settings);
    }

    public UpgradeServiceResponse response;

    public UpgradeServiceClientHandler(UpgradeServiceResponse response) {
        // Uses the main Looper rather than the current thread's, so the handler can be built on a
        // thread that has no Looper.
        super(Looper.getMainLooper());
        this.response = response;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // The answers hold this app's Parcelable classes, and a Bundle unparcels on its first get,
        // so the class loader must be set before any read; otherwise the ImportEbook,
        // ImportImageBook and ImportReaderSettings entries could not be resolved.
        data.setClassLoader(ImportEbook.class.getClassLoader());
        // Both the service replies and the local connected notice carry this key; if it is absent
        // the value is null.
        String packageName = data.getString(UpgradeServiceConnection.MSG_DATA_PACKAGE_NAME);
        switch (msg.what) {
            case MSG_SERVICE_CONNECTED:
                response.serviceConnected(packageName);
                break;
            case UpgradeServiceConnection.MSG_GET_READER_INFO:
                response.onReaderInfoReceived(packageName,
                        data.getBoolean(UpgradeServiceConnection.MSG_DATA_LOGGED_IN),
                        data.getString(UpgradeServiceConnection.MSG_DATA_ACCOUNT_NAME),
                        data.getString(UpgradeServiceConnection.MSG_DATA_DEVICE_NICKNAME),
                        data.getBoolean(UpgradeServiceConnection.MSG_DATA_DEVICE_ACTIVATED));
                break;
            case UpgradeServiceConnection.MSG_GET_LIBRARY_EBOOKS:
                ArrayList<ImportEbook> ebooks = data.getParcelableArrayList(UpgradeServiceConnection.MSG_DATA_EBOOKS);
                // A missing list is passed on as an empty one, so the callback needs no null
                // check.
                response.onReaderLibraryEBooksReceived(packageName, ebooks != null ? ebooks : new ArrayList<ImportEbook>());
                break;
            case UpgradeServiceConnection.MSG_GET_LIBRARY_IMAGEBOOKS:
                ArrayList<ImportImageBook> imageBooks = data.getParcelableArrayList(UpgradeServiceConnection.MSG_DATA_IMAGEBOOKS);
                response.onReaderLibraryImageBooksReceived(packageName, imageBooks != null ? imageBooks : new ArrayList<ImportImageBook>());
                break;
            case UpgradeServiceConnection.MSG_GET_SETTINGS:
                // The settings are passed on unchanged and may be null.
                ImportReaderSettings settings = data.getParcelable(UpgradeServiceConnection.MSG_DATA_SETTINGS);
                response.onReaderSettingsReceived(packageName, settings);
                break;
            default:
                // Unknown codes end here, and so would MSG_DEACTIVATE, which gets no answer; the
                // base Handler does nothing with them.
                super.handleMessage(msg);
        }
    }
}
