/*
 * An Android Service that uploads reading-progress intervals for a signed-in user and posts
 * status-bar notifications which open NotificationListActivity. The three notification methods
 * follow one path: they replace null text with an empty string, build an activity intent carrying
 * the notification id and message, wrap it in a PendingIntent, take a builder from
 * createDownloadNotification, and post it through mNotificationManager. Both fields are public and
 * start unset, so they must be assigned before any of these methods runs.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import java.util.List;

import sk.dordaro.android.eBookReader.ApplicationContext;
import sk.dordaro.android.eBookReader.activity.NotificationListActivity;
import sk.dordaro.android.eBookReader.eshopApi.StoreReadingProgressService;
import sk.dordaro.android.eBookReader.sub.Interval;

public class Worker extends Service {
    public NotificationManager mNotificationManager;
    public ApplicationContext appContext = null;

    /**
     * Delegates to appContext, which starts null, so calling this before appContext is assigned
     * throws a NullPointerException.
     */
    public Reader getReader() {
        return appContext.getReaderInstance();
    }

    private boolean storeReadingProgress(int vydavatel_id, List<Interval> intervals) {
        // A user id of -1 marks an anonymous user, so nothing is sent and false is returned.
        if(Reader.getInstance().getUserId() == -1) {
            Log.i("eBookReader", "storeReadingProgress called for anonymous user");
            return false;
        }
        Log.d("eBookReader", "Should perform store reading progress");
        StoreReadingProgressService service = new StoreReadingProgressService(Reader.getInstance().getUserId(), vydavatel_id, intervals);
        // Any exception from execute is logged and turned into false, so a true result only means
        // execute returned without throwing.
        try {
            service.execute();
            return true;
        } catch (Exception e) {
            Log.e("eBookReader", "Exception occured during store reading progress!!!");

            return false;
        }
    }

    private void showNotification(String type, String textInput, int notificationId, boolean usePulsatingAndInsistent, Bundle params) {
        // A null input becomes an empty string, so the intent extra and the builder always receive
        // a non-null text.
        String notificationText = "";
        if (textInput != null) {
            notificationText = textInput;
        }
        Intent intent = new Intent(this, NotificationListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notif", notificationId);
        intent.putExtra("notif_message", notificationText);
        // Storing the intent's own URI, extras included, as its data makes intents with different
        // ids or messages unequal under Intent.filterEquals. Without it, every notification would
        // share one PendingIntent for request code 0, and FLAG_UPDATE_CURRENT would overwrite its
        // extras with those of the latest notification.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = createDownloadNotification(this, mNotificationManager, type, notificationText);
        builder.setContentIntent(pendingIntent);
        // The default notification sound is attached only when the flag is true; otherwise the
        // builder's own settings stand.
        if (usePulsatingAndInsistent) {
            builder.setSound(soundUri);
        }
        // Posting with an id already on screen replaces that notification instead of adding a
        // second one.
        mNotificationManager.notify(notificationId,
                builder.getNotification());
    }

    private void showPressNotification(String type, String textInput, int notificationId, Bundle params) {
        int sdkVersion = Build.VERSION.SDK_INT;
        String notificationText = "";
        if (textInput != null) {
            notificationText = textInput;
        }
        Intent intent = new Intent(this, NotificationListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notif", notificationId);
        intent.putExtra("notif_message", notificationText);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Unlike showNotification, this path never attaches the sound.
        NotificationCompat.Builder builder = createDownloadNotification(this, mNotificationManager, type, notificationText);
        builder.setContentIntent(pendingIntent);
        mNotificationManager.notify(notificationId,
                builder.getNotification());
    }
    private void showAudioBookNotification(String type, String textInput, int notificationId, Bundle params) {
        int sdkVersion = Build.VERSION.SDK_INT;
        String notificationText = "";
        if (textInput != null) {
            notificationText = textInput;
        }
        Intent intent = new Intent(this, NotificationListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notif", notificationId);
        intent.putExtra("notif_message", notificationText);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Builds the same notification as the press variant, with the same intent extras and no
        // sound.
        NotificationCompat.Builder builder = createDownloadNotification(this, mNotificationManager, type, notificationText);
        builder.setContentIntent(pendingIntent);
        mNotificationManager.notify(notificationId,
                builder.getNotification());
    }
}
