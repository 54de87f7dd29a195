package sk.dordaro.android.eBookReader.service.pushnotification;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.util.Random;

import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.eshopApi.ReaderSignInNotificationService;
import sk.dordaro.android.eBookReader.eshopApi.ReaderSignOutNotificationService;

import unnamed.TextHelper;

/**
 * Helper class used to register the device for push notifications on the server.
 */
public final class PushServerUtilities {
	
	public static final String TAG = TextHelper.appendSimpleName(PushServerUtilities.class, TextHelper.startBuilder("eBookReader - "));

	public static final int MAX_ATTEMPTS = 5;
	public static final int BACKOFF_MILLI_SECONDS = 2000;
	public static final Random random = new Random();
	
	
	/**
	 * Register this account/device pair within the server.
	 */
	public static boolean register(final Context context, final String regId) {
		Log.i(TAG, "Registering device (regId = " + regId + ")");
		
		// The same 2000 ms base plus up to 999 ms jitter is used, and it doubles after each failed
		// attempt.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		
		// Once GCM returns a registration id, we need to register on our server
		// As the server might be down, we will retry it a couple times.
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				
				Log.d(TAG, "Attempt to register on server, attempt #: " + i);
				int deviceId = Reader.getInstance().getDeviceId();
				int userId = Reader.getInstance().getUserId();
				
				ReaderSignInNotificationService task = new ReaderSignInNotificationService(userId, String.valueOf(deviceId), regId);
				task.execute();
				ReaderSignInNotificationService.ReaderSignInNotificationResponse response = task.getResponse();
				
				// Only status "0" counts as success; any other value is thrown so it is retried
				// like a network error.
				if (! "0".equals(response.getStatus())) {
					Log.d(TAG, "Error registering on server: " + response.toString());
					throw new Exception("Error registering on server");
				}
				
				GCMRegistrar.setRegisteredOnServer(context, true);
				Log.d(TAG, "Server succesfully registered");
				
				return true;	// registered, finito now
			} catch (Exception e) {
				// retrying on any error
				Log.e(TAG, "Failed to register on attempt " + i, e);
				// Breaking here skips the sleep after the last attempt and falls through to the
				// final failure log.
				if (i == MAX_ATTEMPTS) // give up
					break;
				try {
					Log.d(TAG, "Sleeping server registration for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// interrupted - exit
					Log.d(TAG, "Thread interrupted: abort remaining retries!");
					// The interrupt flag is restored before giving up so callers still see the
					// interruption.
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		
		Log.e(TAG, "Failed to register on server after " + MAX_ATTEMPTS + " attempts");
		return false;
	}
	
	
	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(final Context context, final String regId) {
		Log.i(TAG, "Unregistering device (regId = " + regId + ")");
		
		try {
			// With no registration ID there is nothing to unregister, so the server is not
			// contacted.
			if (regId == null || regId.length() == 0)
				return;
			
			int deviceId = Reader.getInstance().getDeviceId();
			int userId = Reader.getInstance().getUserId();
			
			// -1 here means the user or device is unknown, so no sign-out request is sent.
			if (userId == -1 || deviceId == -1) {
				Log.d(TAG, "Error unregistering from service - userId or deviceId -1");
				return;
			}
			
			ReaderSignOutNotificationService task = new ReaderSignOutNotificationService(userId, String.valueOf(deviceId));
			task.execute();
			ReaderSignOutNotificationService.ReaderSignOutNotificationResponse response = task.getResponse();
			if ("0".equals(response.getStatus())) {
				// The GCM registration is dropped only after the server confirms sign-out with
				// status "0".
				GCMRegistrar.unregister(context); // abandon GCM registration
				Log.d(TAG, "Server unregistered successfully");
			} else {
				Log.d(TAG, "Error unregistering server, server return: " + response.toString());
			}
			
		} catch (Exception e) {
			// Every failure is only logged; the caller is never told that unregistering failed.
			Log.d(TAG, "Error unregistering from server", e);
		}
		
	}
	
}
