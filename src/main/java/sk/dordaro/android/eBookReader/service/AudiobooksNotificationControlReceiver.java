/*
 * Relays a task sent from a notification action to the audiobook service. It takes the
 * AudiobooksTask parcelable from the "audiobooks_task" extra, logs its type, and starts the
 * service with a fresh intent carrying that same task.
 */
package sk.dordaro.android.eBookReader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.TextHelper;

public class AudiobooksNotificationControlReceiver extends BroadcastReceiver {
	public static final String TAG = TextHelper.appendSimpleName(AudiobooksNotificationControlReceiver.class, TextHelper.startBuilder("eBookReader - "));

	public AudiobooksNotificationControlReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The new intent carries only the task, not the broadcast's other extras.
		Intent serviceIntent = new Intent(context, AudiobooksService.class);
		AudiobooksTask task = (AudiobooksTask)intent.getParcelableExtra("audiobooks_task");
		Log.d(TAG, TextHelper.startBuilder("TEST broadcast received... task=").append(task.getType()).toString());
		serviceIntent.putExtra("audiobooks_task", task);
		
		context.startService(serviceIntent);
	}
}
