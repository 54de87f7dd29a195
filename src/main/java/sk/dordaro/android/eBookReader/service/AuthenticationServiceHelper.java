/*
 * Client side of the token exchange with AuthenticationService. getOTTFromReader binds to that
 * service inside the given package and returns this connection. Once bound, onServiceConnected
 * sends the token request with the remote app id and this object's reply messenger. The reply
 * messenger's handler turns the answer into a success or failure callback on the supplied handler.
 * The caller owns the binding and must unbind it, which is why the callbacks hand back this
 * connection.
 */
package sk.dordaro.android.eBookReader.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

public class AuthenticationServiceHelper implements ServiceConnection {
	public Messenger serviceMessenger;
	public Messenger replyMessenger;
	public int remoteAppId;


	public interface AuthenticationServiceHandler {
		/** When is callback invoked? 
		 * 1. An error occur while accessing Authoritation Service 
		 */
		void authenticationServiceOTTFailure(String packageName, ServiceConnection authenticationServiceHelper);

		void authenticationServiceOTTSuccess(String packageName, String ott, int remoteDeviceId, 
				ServiceConnection authenticationServiceHelper);
	}

	/**
	 * The reply Handler binds to the looper of the constructing thread, so that thread must have
	 * one; with a null callback handler, replies are dropped silently.
	 */
	public AuthenticationServiceHelper(int remoteAppId, String packageName, AuthenticationServiceHandler handler) {
		this.remoteAppId = remoteAppId;
		this.replyMessenger = new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case AuthenticationService.MSG_RESPONSE_GOT_OTT_SUCCESS:
						String strValue = 
							msg.getData().getString(AuthenticationService.MSG_DATA_OTT_TOKEN);
						int integerValue = 
							msg.getData().getInt(AuthenticationService.MSG_DATA_REMOTE_DEVICE_ID);
						if (handler != null) {
							handler.authenticationServiceOTTSuccess(packageName, 
									strValue, integerValue, AuthenticationServiceHelper.this);
						}
						break;
					case AuthenticationService.MSG_RESPONSE_GOT_OTT_ERROR:
						if (handler != null) {
							handler.authenticationServiceOTTFailure(packageName, AuthenticationServiceHelper.this);
						}
						break;
					default:
						super.handleMessage(msg);
				}
			}
		});
	}

	/** You should also call
	 * Context.unbindService(mconnection)
	 * when done. */
	public static AuthenticationServiceHelper getOTTFromReader(
			Context context, int remoteAppId, 
			String packageName,
			AuthenticationServiceHandler callbackHandler) {
		final AuthenticationServiceHelper mconnection = new AuthenticationServiceHelper(remoteAppId, packageName, callbackHandler);
		//Bind to the service
		final Intent intent = new Intent();
		// Names the service explicitly inside the target package; if the binding fails, no
		// callback is ever invoked.
		intent.setClassName(packageName, "sk.dordaro.android.eBookReader.service.AuthenticationService");
		context.bindService(intent, mconnection, Context.BIND_AUTO_CREATE);
		return mconnection;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		try {
			serviceMessenger = new Messenger(service);
			// Send the receiving Messenger to the service, dont miss to add replyTo msessenger, otherwise service dont have anything to replay with
			Message msg = Message.obtain(null, AuthenticationService.MSG_REQUEST_GET_OTT);
			msg.replyTo = replyMessenger;
			Bundle bundle = new Bundle();
			bundle.putInt(AuthenticationService.MSG_DATA_REMOTE_APP_ID, remoteAppId);
			msg.setData(bundle);
			serviceMessenger.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				replyMessenger.send(Message.obtain(null, AuthenticationService.MSG_RESPONSE_GOT_OTT_ERROR));
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Clears both messengers when the connection is lost; the callback handler is not told about
	 * it.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		serviceMessenger = null;
		replyMessenger = null;
	}

}
