/*
 * Plays an audio sample from a URL passed in the start intent, in the background, with a
 * notification shown while it runs. onCreate builds one MediaPlayer and registers the service as
 * its prepared, completion and error listener. Each onStartCommand resets that player, posts the
 * notification and starts asynchronous preparation, and onPrepared then starts playback.
 * Completion or an error stops the service, and onDestroy cancels the notification and releases
 * the player.
 */
package sk.dordaro.android.eBookReader.eshopApi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

import sk.dordaro.android.eBookReader.R;

public class  EShopSamplePlayerService extends Service implements MediaPlayer.OnPreparedListener,
  MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public static final String ARG_URL = "arg_url";
  public MediaPlayer mediaPlayer;
  /**
   * Shared by createNotification and dismissNotification, so cancel removes the notification that
   * notify posted.
   */
  public static int ID_NOTIF = 120;


  @Override
  @Nullable
  public IBinder onBind(Intent intent) {
    // Returning null means the service can only be started, never bound.
    return null;
  }

  private void createNotification() {
    Intent intent = new Intent(this, EShopSamplePlayerService.class);
    // This intent targets this same service with no ARG_URL extra, so when the notification is
    // swiped away or Stop is pressed, onStartCommand takes the missing-URL branch and calls
    // stopSelf.
    PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
    // Notification channels exist only from API 26; below that the channel id given to the builder
    // is ignored. Creating a channel with an id that already exists does not add a second one, so
    // repeating this on every start is harmless.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager)getSystemService(
        Context.NOTIFICATION_SERVICE);

      NotificationChannel channel = new NotificationChannel("eshop_sample",
        getString(R.string.eshop_sample_channel), NotificationManager.IMPORTANCE_LOW);
      notificationManager.createNotificationChannel(channel);
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(
      this, "eshop_sample")
      .setSmallIcon(R.drawable.icon_notif)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(getString(R.string.eshop_sample_player_message))
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setDeleteIntent(pendingIntent)
      .addAction(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
        R.drawable.n_button_item_cancel : R.drawable.n_button_item_cancel_download,
        "Stop", pendingIntent);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      builder.setColor(ContextCompat.getColor(this, R.color.colorAccent));
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
    notificationManager.notify(ID_NOTIF, builder.build());
  }

  private void dismissNotification() {
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
    notificationManager.cancel(ID_NOTIF);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // stopSelf leads to onDestroy, which resets and releases the player.
    stopSelf();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d("EshopSampleService", "OnCreate");
    // One player per service lifetime; later starts reuse it after stopPlayer resets it to the
    // idle state.
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
  }

  @Override
  public void onDestroy() {
    Log.d("EshopSampleService", "OnDestroy");
    stopPlayer();
    mediaPlayer.release();
    mediaPlayer = null;
    super.onDestroy();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.d("EshopSampleService", "Error");
    Toast.makeText(this, "Nastala chyba", Toast.LENGTH_SHORT).show();
    stopSelf();
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    mp.start();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A START_STICKY restart delivers a null intent, which lands here and stops the service.
    if (intent == null || intent.getExtras() == null || intent.getExtras().getString(ARG_URL) == null) {
      stopSelf();
      return super.onStartCommand(intent, flags, startId);
    }
    try {
      // setDataSource is only valid on an idle player, so a second start first stops and resets
      // the current playback.
      stopPlayer();
      createNotification();
      mediaPlayer.setDataSource(intent.getExtras().getString(ARG_URL));
      mediaPlayer.prepareAsync();// might take long! (for buffering, etc)
      return START_STICKY;
    } catch (IOException e) {
      Log.e("EshopSampleService",  "Error: ", e);
    }
    // Reached only when setDataSource throws IOException.
    stopSelf();
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Cancels the notification even when the player is null; reset always returns the player to
   * idle, whether or not it was playing.
   */
  private void stopPlayer() {
    dismissNotification();
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.reset();
    }
  }
}
