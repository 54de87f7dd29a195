package sk.dordaro.android.eBookReader.service.pushnotification;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class PushBroadcastReceiver extends GCMBroadcastReceiver
{
	
	
	/**
	 * Gets the class name of the intent service that will handle GCM messages.
	 */
	@Override
	public String getGCMIntentServiceClassName(Context context)
	{
		// This name must match the real service class; a rename breaks message delivery without a
		// compile error.
		return "sk.dordaro.android.eBookReader.service.pushnotification.PushNotificationService";
	}
	
	
}
