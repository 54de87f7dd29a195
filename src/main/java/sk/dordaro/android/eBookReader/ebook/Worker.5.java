/*
 * Runs as an Android service that does background work for the reader: it syncs push-notification
 * preferences with the eshop server, writes pending tasks to disk, shows one shared
 * download-progress notification, records reading progress and queues cloud-sync tasks for local
 * books. All instances share the static downloadTasks queue, while persistedTasks is per instance
 * and is emptied and nulled by savePersistedTasks. Several paths check for a user id of -1 first
 * and stop early, since that id marks an anonymous user.
 */
package sk.dordaro.android.eBookReader.ebook;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gcm.GCMRegistrar;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import sk.dordaro.android.eBookReader.ApplicationContext;
import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.EAudiobooksActivity;
import sk.dordaro.android.eBookReader.activity.EBooksActivity;
import sk.dordaro.android.eBookReader.activity.EMagazinesActivity;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.eshopApi.ReaderListNotificationService;
import sk.dordaro.android.eBookReader.eshopApi.ReaderSetNotificationService;
import sk.dordaro.android.eBookReader.eshopApi.WookyNotification;
import sk.dordaro.android.eBookReader.service.pushnotification.PushNotificationService;

import unnamed.TextHelper;

public class Worker extends Service {

	private static final String TAG = "eBookReader";

	public ApplicationContext appContext = null;

	public static String appName = "wooky";
	/**
	 * Shared by every Worker instance because it is static; ordered by TaskPriorityComparator, and
	 * 5 is only the initial capacity.
	 */
	public static PriorityQueue<Task> downloadTasks = new PriorityQueue<Task>(5, new TaskPriorityComparator());

	/**
	 * Holds the tasks that savePersistedTasks writes out; it is null after saving, so it must be
	 * reassigned before savePersistedTasks or storeReadingProgress runs again.
	 */
	public List<Task> persistedTasks;

	/**
	 * Works in two steps: if no notification list is stored locally, it first fetches one from the
	 * server with every type enabled, then it sends a set or unset operation for each stored type
	 * together with the push token.
	 */
	private void notifications_syncNotificationSettings() {
		Log.d(TAG, "notifications_syncNotificationSettings");
		try {
			Reader reader = Reader.getInstance();
			if (reader.getUserId() == -1) {
				Log.d(TAG, "Disabled sync notifications - anonymous user");
				return;
			}
			ReaderSettings settings = reader.getSettings();
			// The list is fetched only when the local one is null or empty, so user changes to a
			// stored list are never overwritten by the server.
			if (settings.getNotification_settings() == null || settings.getNotification_settings().isEmpty()) {
				ReaderListNotificationService request = new ReaderListNotificationService(reader.getUserId(), String.valueOf(reader.getDeviceId()),
						"cs".equals(reader.getSettings().getLanguage()) ? 1:2);
				try {
					request.execute();
					ReaderListNotificationService.ReaderListNotificationResponse response = request.getResponse();
					// Any fault, null status or status other than "0" ends the whole sync, so
					// nothing is sent and notifications_synced stays false.
					if (response == null || response.isFault() || response.getStatus() == null
							|| !response.getStatus().equals("0")) {
						if (response == null) {
							Log.e(TAG, "fatal error response is null");
						} else {
							Log.e(TAG, "faultCode:" + response.getFaultCode());
							Log.e(TAG, "faultString:" + response.getFaultString());
							Log.e(TAG, "faultcode:" + response.getFaultcode());
							Log.e(TAG, "faultmsg:" + response.getFaultMessage());
							Log.e(TAG, "status:" + response.getStatus());
						}
						return;
					}
					//enable all received notifications
					for (WookyNotification wookyNotification : response.getNotificationList()) {
						wookyNotification.setStatus("1");
					}
					settings.setNotification_settings(response.getNotificationList());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			//set notifications status
			List<WookyNotification> setNotifications = new ArrayList<WookyNotification>();
			// Maps the stored status to an operation: "1" becomes set, anything else (for example
			// "0" or null) becomes unset. If the list is still null here because the fetch threw,
			// the loop throws and the outer catch ends the method with nothing sent.
			for (WookyNotification wookyNotification : settings.getNotification_settings()) {
				setNotifications.add(new WookyNotification(wookyNotification.getType(), "1".equals(
						wookyNotification.getStatus()) ? WookyNotification.NotificationOperation.set : WookyNotification.NotificationOperation.unset));
			}
			String pushLocalTopken = PushNotificationService.getToken_2(appContext);
			ReaderSetNotificationService request = new ReaderSetNotificationService(reader.getUserId(), String.valueOf(reader.getDeviceId()), pushLocalTopken, setNotifications);

			try {
				request.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// notifications_synced is set whether or not execute threw, and saveState then writes
			// it to disk together with the notification list.
			request.getResponse();
			settings.setNotifications_synced(true);
			try {
				settings.saveState();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void notifications_unregister() {
		GCMRegistrar.unregister(getApplicationContext());
	}

	/**
	 * Writes an int count followed by that many serialized Task objects to
	 * ".worker_persistedtasks" in the reader directory, so whatever reads the file must read the
	 * count first. The list is cleared and nulled even when writing fails.
	 */
	private void savePersistedTasks() {
		ObjectOutputStream os = null;
		try {
			os = new ObjectOutputStream(new FileOutputStream(Reader.getInstance().getDirName() + "/" + ".worker_persistedtasks"));
			os.writeInt(persistedTasks.size());
			for (Task task : persistedTasks) {
				os.writeObject(task);
				// Only the first parameter is inspected, and only an EBook is logged; other tasks
				// are written without logging.
				if (task.getParamsObjects() != null && task.getParamsObjects().length > 0) {
					Object obj = task.getParamsObjects()[0];
					if (obj instanceof EBook) {
						Log.d(TAG, "Save LAST POSITION "+((EBook)obj).getLastPosition());
						Log.d(TAG, "Save Bookmarks "+((EBook)obj).getBookmarks().size());
						
					}
				}
			}
			Log.i(TAG, "Saved " + persistedTasks.size() + " persisted tasks");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
		}
		persistedTasks.clear();
		persistedTasks = null;
	}

	/**
	 * Chooses the texts and the activity to open by book type, and returns without notifying for
	 * any other type. A percentage of -1 means the size is still unknown: the initializing string
	 * is used and the bar is indeterminate. A non-null bold array replaces the default format
	 * arguments in every string.
	 */
	public static void showProgressNotification(Context context, AbstractBook book, String message, float percentage, Object[] bold, String downloadSpeed) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

		String tickerText = null;
		String downloadPercentageText = null;
		Intent resultIntent = null;
		PendingIntent resultPIntent = null;
		
		if(book instanceof EBook) {
			EBook audioBook = (EBook) book;

			tickerText = MessageFormat.format(context.getResources().getString(R.string.notif_downloadprogress_initializing_ebook), 
					bold != null ? bold : new Object[] { message });
			if (percentage == -1) {
				downloadPercentageText = MessageFormat
						.format(context.getResources().getString(R.string.notif_downloadprogress_initializing_ebook), 
								bold != null ? bold : new Object[] { message });
			} else {
				downloadPercentageText = MessageFormat.format(context.getResources().getString(R.string.notif_downloadprogress_downloading_ebook), 
						bold != null ? bold : new Object[] { (int) percentage, message });
			}

			resultIntent = new Intent(context, EBooksActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The "notif" extra of -2 matches the id the notification is posted under, and the
			// book id tells the activity which download is meant.
			resultIntent.putExtra("notif", -2);
			resultIntent.putExtra("cancel_bookID", audioBook.getId());
			// With request code 0 and FLAG_UPDATE_CURRENT, a later call for the same activity
			// replaces the extras, so a tap carries the most recent book's id.
			resultPIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else if(book instanceof AudioBook) {
			AudioBook audioBook = (AudioBook) book;
			
			tickerText = MessageFormat.format(context.getResources().getString(R.string.notif_downloadprogress_initializing_audiobook), 
					bold != null ? bold : new Object[] { message, (int)percentage });
			if (percentage == -1) {
				// A "(remaining speed) " prefix is added in the indeterminate case only when a
				// download speed is given.
				if(downloadSpeed != null) {
					downloadPercentageText = new StringBuilder(TextHelper.startBuilder("(").append(context.getString(R.string.notif_downloadprogress_audiobook_remaining)).append(" ").append(downloadSpeed).append(") ").toString()).append(MessageFormat
								.format(context.getResources().getString(R.string.notif_downloadprogress_initializing_audiobook), 
										bold != null ? bold : new Object[] { message, (int)percentage })).toString();
				} else {
					downloadPercentageText = MessageFormat
						.format(context.getResources().getString(R.string.notif_downloadprogress_initializing_audiobook), 
								bold != null ? bold : new Object[] { message, (int)percentage });
				}
			} else {
				downloadPercentageText = new StringBuilder(TextHelper.startBuilder("(").append(context.getString(R.string.notif_downloadprogress_audiobook_remaining)).append(" ").append(downloadSpeed).append(") ").toString()).append(MessageFormat.format(context.getResources().getString(R.string.notif_downloadprogress_downloading_audiobook), 
						bold != null ? bold : new Object[] { message, (int) percentage })).toString();
			}

			resultIntent = new Intent(context, EAudiobooksActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			resultIntent.putExtra("notif", -2);
			resultIntent.putExtra("cancel_audiobookID", audioBook.getId());
			resultPIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else if(book instanceof ImageBook) {
			ImageBook emag = (ImageBook) book;

			tickerText = MessageFormat.format(context.getResources().getString(R.string.notif_downloadprogress_initializing_emagazine), 
					bold != null ? bold : new Object[] { message });
			if (percentage == -1) {
				downloadPercentageText = MessageFormat
						.format(context.getResources().getString(R.string.notif_downloadprogress_initializing_emagazine), 
								bold != null ? bold : new Object[] { message });
			} else {
				downloadPercentageText = MessageFormat.format(context.getResources().getString(R.string.notif_downloadprogress_downloading_emagazine), 
						bold != null ? bold : new Object[] { (int) percentage, message });
			}

			resultIntent = new Intent(context, EMagazinesActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			resultIntent.putExtra("notif", -2);
			resultIntent.putExtra("cancel_emagazineID", emag.getId());
			resultPIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			return;
		}
		// Clamps the bar only, for example 130 becomes 100; the texts above were already formatted
		// with the unclamped value.
		if(percentage > 100) percentage = 100;
		
		// Notification channels are required from API 26, and creating a channel whose id already
		// exists does not add a second one, so doing this on every update is harmless.
		if(Build.VERSION.SDK_INT >= 26) {
			NotificationChannel notificationChannel = new NotificationChannel("download_progress", context.getString(R.string.download_channel), NotificationManager.IMPORTANCE_LOW);
			mNotificationManager.createNotificationChannel(notificationChannel);
		}
		// The bar's maximum is 100, and Math.abs turns -1 into 1 while the indeterminate flag
		// hides it. Ongoing keeps the user from swiping it away, and setOnlyAlertOnce keeps
		// repeated updates silent.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "download_progress")
		.setSmallIcon(R.drawable.icon_notif)
			.setTicker(tickerText)
			.setContentTitle(appName)
			.setContentText(downloadPercentageText)
			.setProgress(100, Math.abs((int) percentage), percentage == -1)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setContentIntent(resultPIntent);
		if(Build.VERSION.SDK_INT >= 21) {
			mBuilder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
		}

		// All downloads share id -2, so each call replaces the previous progress notification
		// rather than adding a new one.
		mNotificationManager.notify(-2, mBuilder.build());

		try {
			// Removes any notification posted under the book's numeric id; a non-numeric id throws
			// NumberFormatException, which is caught and logged.
			mNotificationManager.cancel(Integer.valueOf(book.getId()).intValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects parameter 0 to be the book id as a numeric string and parameter 1 to be the list of
	 * read intervals. When the overload returns true, the task is removed from persistedTasks so
	 * the next save does not write it again.
	 */
	private void storeReadingProgress(Task t) {
		String bookId = (String) t.getParamsObjects()[0];
		@SuppressWarnings("unchecked")
		List<Interval> readIntervals = (List<Interval>) t.getParamsObjects()[1];
			if (storeReadingProgress(Integer.parseInt(bookId), readIntervals)) {
				downloadTasks.iterator();
				Iterator<Task> iterator = persistedTasks.iterator();
				while (iterator.hasNext()) {
					// Only the first task equal to t is removed, and the loop stops there.
					if (iterator.next().equals(t)) {
						iterator.remove();
						Log.i(TAG, "removing processed task " + t);
						break;
					}
				}
			}
	}

/**
 * Goes through the e-book, magazine and audiobook libraries and queues one cloud-sync task for
 * each local book that is not yet marked as synced. A load failure skips only that book, and an
 * UnsupportedOperationException (logged as the reader not being initialized) ends the scan.
 */
private void syncAllBooksToCloud(){
	try {
		if (Reader.getInstance().getUserId() == -1) {
			Log.i(TAG, "Sync books called for anonymous user");
			return;
		}
	} catch (UnsupportedOperationException e) {
		e.printStackTrace();
		return;
	}
	try {
		Log.d(TAG,"Sync to cloud - check all books");
		List<EBook> elibraryList = getReader().getLibrary();
		for (EBook book : elibraryList) {
			if (book == null || !book.isLocal()) continue;
			try {
				// Books are loaded on demand, and loaded is checked again afterwards so that a
				// book whose load did not complete is not queued.
				if (!book.loaded) {
				    book.load();
				}
				if (book.loaded && !book.isSynced_to_cloud()) {
					Log.d(TAG,"Sync to cloud - Book not synced "+book.getId());
					addNewTask(new Task(Task.TaskTypes.SYNC_EBOOK_TO_CLOUD, new String[] { book.getId() }));
				}
			} catch (EPubParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Only EPubParseException is caught for magazines and audiobooks, so an IOException from
		// their load would end the method.
		List<ImageBook> emagazineList = getReader().getImageBookLibrary();
		for (ImageBook book : emagazineList) {
			if (book == null || !book.isLocal()) continue;
			try {
				if (!book.loaded) {
				    book.load();
				}
				if (book.loaded && !book.isSynced_to_cloud()) {
					Log.d(TAG,"Sync to cloud - Imagebook not synced "+book.getId());
					addNewTask(new Task(Task.TaskTypes.SYNC_EPRESS_TO_CLOUD, new String[] { book.getId() }));
				}
			} catch (EPubParseException e) {
				e.printStackTrace();
			}
		}
		List<AudioBook> mp3audiobooks = getReader().getAudioBookLibrary();
		for (AudioBook audioBook : mp3audiobooks) {
			if (audioBook == null || !audioBook.isLocal())
				continue;
			try {
				if (!audioBook.loaded) {
				    audioBook.load();
				}
				if (audioBook.loaded && !audioBook.isSynced_to_cloud()) {
					Log.d(TAG,"Sync to cloud - Audiobook not synced "+audioBook.getId());
					addNewTask(new Task(Task.TaskTypes.SYNC_AUDIOBOOK_TO_CLOUD, new String[] { audioBook.getId() }));
				}
			} catch (EPubParseException e) {
				e.printStackTrace();
			}
		}
	} catch (UnsupportedOperationException e) {
		Log.d(TAG,"Sync to cloud - reader is not initialized");
	}
}


}
