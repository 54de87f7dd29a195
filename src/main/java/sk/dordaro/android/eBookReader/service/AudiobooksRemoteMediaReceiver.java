/*
 * Turns hardware and headset media-button broadcasts into audiobook service commands. Only
 * key-down events for play/pause, previous and next are acted on. Each becomes an AudiobooksTask
 * sent through startService together with the "bundle_update_remote" flag. Other keys and key-up
 * events are dropped, and other actions are only logged.
 */
package sk.dordaro.android.eBookReader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import unnamed.TextHelper;

public class AudiobooksRemoteMediaReceiver extends BroadcastReceiver {
	public static final String TAG = TextHelper.appendSimpleName(AudiobooksRemoteMediaReceiver.class, TextHelper.startBuilder("eBookReader - "));

	/**
	 * Holds the last intent sent to the service; each handled key press overwrites it.
	 */
	public Intent mServiceIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "TEST broadcast received...");
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) {
				return;
			}
			int action = event.getAction();
			// Acting only on ACTION_DOWN keeps one press from sending the command twice, since a
			// press also delivers a key-up event.
			if (action == KeyEvent.ACTION_DOWN) {
				Log.e(TAG, TextHelper.startBuilder("Key pressed KeyCode:").append(event.getKeyCode()).toString());
				// Each handled key sets bundle_update_remote to true in these extras, which are
				// then merged into the service intent.
				Bundle extras = new Bundle();
				switch (event.getKeyCode()) {
					// Play/pause maps to AUDIOBOOKS_PLAY, the same task the controller's playPause
					// sends, but with no audiobook id or result receiver attached.
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
						mServiceIntent = new Intent(context, AudiobooksService.class);
						mServiceIntent.putExtra("audiobooks_task", new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_PLAY));
						extras.putBoolean("bundle_update_remote", true);
						mServiceIntent.putExtras(extras);
						context.startService(mServiceIntent);
						break;
					}
				   case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
					   mServiceIntent = new Intent(context, AudiobooksService.class);
					   mServiceIntent.putExtra("audiobooks_task", new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_PREV));
					   extras.putBoolean("bundle_update_remote", true);
					   mServiceIntent.putExtras(extras);
					   context.startService(mServiceIntent);
					   break;
				   }
				   case KeyEvent.KEYCODE_MEDIA_NEXT: {
					   mServiceIntent = new Intent(context, AudiobooksService.class);
					   mServiceIntent.putExtra("audiobooks_task", new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_NEXT));
					   extras.putBoolean("bundle_update_remote", true);
					   mServiceIntent.putExtras(extras);
					   context.startService(mServiceIntent);
					   break;
				   }
				}

			}
		} else {
			Log.e(TAG, TextHelper.startBuilder("MediaControlEventReceiver - Unknown action:").append(intent.getAction()).toString());
		}

	}
}
