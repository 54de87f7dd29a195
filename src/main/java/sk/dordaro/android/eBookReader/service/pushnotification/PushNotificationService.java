/*
 * Receives Firebase data messages, branches on their "type" value, and turns each one into a saved
 * message, a system notification and queued work for the Worker service. The FCM token lives in a
 * private SharedPreferences file named PUSH_NOTIF under FCM_TOKEN; onNewToken and the asynchronous
 * newToken write it through saveToken, and getToken_2 reads it back. Types "2", "3" and "4" first
 * queue a book-list refresh, then optionally show text, then queue one download per content ID
 * when SharedPreferencesManager.autoDownloadContent allows it. Type "1" only saves and shows text.
 * Any other or missing type is ignored.
 */
package sk.dordaro.android.eBookReader.service.pushnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.InitActivity;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.util.NotifUtil;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

import unnamed.TextHelper;

/**
 * Handles incoming push messages and keeps the FCM token.
 */
public class PushNotificationService extends FirebaseMessagingService {
    public static final String TAG = TextHelper.appendSimpleName(PushNotificationService.class, TextHelper.startBuilder("eBookReader - "));
    public static final String SENDER_ID = "351095917985";

    public static final String PUSH_NOTIF = "PUSH_NOTIF";
    public static final String FCM_TOKEN = "FCM_TOKEN";

    public static final String PUSH_NOTIF_STANDARD = "1";
    public static final String PUSH_NOTIF_NEW_BOOK = "2";
    public static final String PUSH_NOTIF_NEW_MAGAZINE = "3";
    public static final String PUSH_NOTIF_NEW_AUDIOBOOK = "4";

    /**
     * Reads only the stored value, so it returns "" until saveToken has run at least once in this
     * app's data.
     */
    public static String getToken_2(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PUSH_NOTIF, Context.MODE_PRIVATE);
        return prefs.getString(FCM_TOKEN, "");
    }

    /**
     * Returns before the token arrives; the listener stores it later, and on failure it only logs,
     * so any previously saved token stays in place.
     */
    public static void newToken(final Context context) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        String newToken = task.getResult().getToken();
                        saveToken(context, newToken);
                    }
                });
    }

    /**
     * Called by Firebase whenever the token changes, so the stored copy follows rotations without
     * any request from the app.
     */
    @Override
    public void onNewToken(String newToken){
        super.onNewToken(newToken);
        saveToken(this, newToken);
    }

    public static void saveToken(Context context, String token) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a getToken_2 call right after this sees the new token.
        SharedPreferences.Editor editor = context.getSharedPreferences(PUSH_NOTIF, Context.MODE_PRIVATE).edit();
        editor.putString(FCM_TOKEN, token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.i(TAG, "Received message");

        String messageText = message.getData().get("message");
        String notifType = message.getData().get("type");
        // "contentid" may hold several IDs joined by ';'.
        String contentID = message.getData().get("contentid");
        String[] contentIDs;

        // For example, "12;15" gives {"12","15"}, and a missing or empty value gives a zero-length
        // array. With a zero-length array no download loop runs and the notification gets a random
        // ID.
        if(contentID != null && contentID.length()>0) {
            contentIDs = contentID.split(";");
        } else {
            contentIDs = new String[0];
        }

        // Checked after parsing, so a message without a type has no effect at all.
        if(notifType == null){
            return;
        }

        if(PUSH_NOTIF_STANDARD.equals(notifType)){
            // Notification
            if(messageText == null || messageText.length() == 0){
                return;
            }
            NotifUtil.save(messageText, contentID, PushNotificationService.this);
            showNotifText(messageText, getRandomID());
        } else if(PUSH_NOTIF_NEW_BOOK.equals(notifType)){
            // The list refresh is queued before any download, even when the message has no text.
            performUpdateBookList();
            if(messageText != null && messageText.length()>0) {
                NotifUtil.save(messageText, contentID, PushNotificationService.this);
                // With exactly one content ID, that ID becomes the notification ID and must parse
                // as an int. A later message for the same ID then replaces the earlier
                // notification instead of adding a second one.
                showNotifText(messageText, contentIDs.length==1 ? Integer.valueOf(contentIDs[0]) : getRandomID());
            }


            if(SharedPreferencesManager.autoDownloadContent(this) && contentIDs.length > 0) {
                for(String id : contentIDs) {
                    // automatically downloading book only if shared prefs allow it
                    performEBookDownload(id);
                }
            }

        } else if(PUSH_NOTIF_NEW_MAGAZINE.equals(notifType)){
            performUpdateBookList();
            if(messageText != null && messageText.length()>0) {
                NotifUtil.save(messageText, contentID, PushNotificationService.this);
                showNotifText(messageText, contentIDs.length==1 ? Integer.valueOf(contentIDs[0]) : getRandomID());
            }


            if(SharedPreferencesManager.autoDownloadContent(this) && contentIDs.length > 0) {
                String[] contentIDLocal = contentID.split(";");
                for(String id : contentIDLocal) {
                    performImageBookDownload(id);
                }
            }

        } else if(PUSH_NOTIF_NEW_AUDIOBOOK.equals(notifType)){
            performUpdateBookList();
            if(messageText != null && messageText.length()>0) {
                NotifUtil.save(messageText, contentID, PushNotificationService.this);
                showNotifText(messageText, contentIDs.length==1 ? Integer.valueOf(contentIDs[0]) : getRandomID());
            }


            if(SharedPreferencesManager.autoDownloadContent(this) && contentIDs.length > 0) {
                String[] contentIDLocal = contentID.split(";");
                for(String id : contentIDLocal) {
                    performAudioBookDownload(id);
                }
            }

        }
    }

    /**
     * Math.random()*100 truncates to 0..99, so IDs fall in 10000..10099. For example, 0.537 gives
     * 53, which gives 10053. Two messages can therefore draw the same ID and replace each other's
     * notification.
     */
    public int getRandomID() {
        return (int)(Math.random() * 100) + 10000;
    }

    private void showNotifText(String message, final int notifId) {
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon_notif)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true);

        Intent notifIntent = new Intent(this, InitActivity.class);
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // InitActivity receives the notification ID and text through these extras.
        notifIntent.putExtra("notif", notifId);
        notifIntent.putExtra("notif_message", message);
        // PendingIntent matching ignores extras but compares data. Putting the intent's own URI,
        // extras included, into its data makes each message's intent distinct, so request code 0
        // with flags 0 does not hand back an earlier PendingIntent carrying old extras.
        notifIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));

        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, notifIntent, 0));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A notify call with an ID that is already shown updates that notification in place.
        notificationManager.notify(notifId, notificationBuilder.build());
    }

    private void performEBookDownload(final String bookId) {
        // The Task object travels to Worker as an intent extra, with ServiceType set to AddTask so
        // that Worker queues it.
        sk.dordaro.android.eBookReader.ebook.Task task = new sk.dordaro.android.eBookReader.ebook.Task(
                sk.dordaro.android.eBookReader.ebook.Task.TaskTypes.DOWNLOAD_BOOK, new String[]{bookId, "updatebefore"});
        task.flags = 1;
        task.setShouldPersist(true);

        Intent serviceIntent = new Intent(PushNotificationService.this, Worker.class);
        serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        serviceIntent.putExtra("sk.dordaro.android.eBookReader.Task", task);
        startService(serviceIntent);
    }

    private void performImageBookDownload(final String bookId) {
        sk.dordaro.android.eBookReader.ebook.Task task = new sk.dordaro.android.eBookReader.ebook.Task(
                sk.dordaro.android.eBookReader.ebook.Task.TaskTypes.DOWNLOAD_IMAGE_BOOK, new String[]{bookId, "updatebefore"});
        task.flags = 1;
        task.setShouldPersist(true);

        Intent serviceIntent = new Intent(PushNotificationService.this, Worker.class);
        serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        serviceIntent.putExtra("sk.dordaro.android.eBookReader.Task", task);
        startService(serviceIntent);
    }

    private void performAudioBookDownload(final String bookId) {
        sk.dordaro.android.eBookReader.ebook.Task task = new sk.dordaro.android.eBookReader.ebook.Task(
                sk.dordaro.android.eBookReader.ebook.Task.TaskTypes.DOWNLOAD_AUDIO_BOOK, new String[]{bookId, "updatebefore"});
        task.flags = 1;
        task.setShouldPersist(true);

        Intent serviceIntent = new Intent(PushNotificationService.this, Worker.class);
        serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        serviceIntent.putExtra("sk.dordaro.android.eBookReader.Task", task);
        startService(serviceIntent);
    }

    private void performUpdateBookList(){
        try {
            // Passed as the list task's only argument.
            String supress = "supressnotif";

            sk.dordaro.android.eBookReader.ebook.Task task = new sk.dordaro.android.eBookReader.ebook.Task(
                    sk.dordaro.android.eBookReader.ebook.Task.TaskTypes.DOWNLOAD_BOOK_LIST, new String[]{supress});

            Intent serviceIntent = new Intent(PushNotificationService.this, Worker.class);
            serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
            serviceIntent.putExtra("sk.dordaro.android.eBookReader.Task", task);
            startService(serviceIntent);

        } catch (Exception e){
            Log.d(TAG, "Error handling Push message ", e);
        }
    }

}
