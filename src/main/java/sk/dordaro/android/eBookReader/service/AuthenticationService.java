/*
 * Bound service that hands a one-time authentication token to another app over Messenger IPC. A
 * client binds and sends MSG_REQUEST_GET_OTT with the remote app id and a replyTo messenger.
 * IncomingHandler starts a RequestOTT task, which fetches the token off the main thread using the
 * reader's user and device ids. It then replies with a success message carrying the token and
 * device id, or with an error message. The reply reuses the request bundle, so the client gets its
 * own data back alongside the result.
 */
package sk.dordaro.android.eBookReader.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.eshopApi.GetAuthTokenService;
import sk.dordaro.android.eBookReader.eshopApi.GetAuthTokenService.GetAuthTokenResponse;

import unnamed.TextHelper;

public class AuthenticationService extends Service {
	public static final String LOGTAG = TextHelper.appendSimpleName(AuthenticationService.class, TextHelper.startBuilder("Shelfy - "));

	/** Command to get OTT from Service */
	public static final int MSG_REQUEST_GET_OTT = 1;
	/**
	 * Request and response codes share the value 1; they are told apart by direction, since
	 * requests arrive at the service and responses at the client.
	 */
	public static final int MSG_RESPONSE_GOT_OTT_SUCCESS = 1;

	public static final int MSG_RESPONSE_GOT_OTT_ERROR = 2;

	public static final String MSG_DATA_REMOTE_APP_ID = "remote_appid";

	public static final String MSG_DATA_REMOTE_DEVICE_ID = "remote_deviceid";

	public static final String MSG_DATA_OTT_TOKEN = "ott";

	/**
	 * Built on the handler's thread; if building the token request throws, the caller catches it
	 * and answers with an error message.
	 */
	public static class RequestOTT extends AsyncTask<Void, Integer,
	GetAuthTokenResponse> {
		public Messenger replyMessenger;
		public GetAuthTokenService authTokenService;
		public Bundle requestData;

		public RequestOTT(Messenger replyMessenger, Bundle requestData) {
			this.replyMessenger = replyMessenger;
			this.requestData = requestData;
			// user and device ids come from the reader
			final int remoteAppId = requestData.getInt(AuthenticationService.MSG_DATA_REMOTE_APP_ID);
			authTokenService = new GetAuthTokenService(Reader.getInstance().getUserId(), Reader.getInstance().getDeviceId(), remoteAppId);
		}

		/**
		 * Runs on the background thread; any network or XML parsing failure is printed and becomes
		 * a null result, which onPostExecute reports as an error.
		 */
		public GetAuthTokenResponse executeRequest() {
			try {
				authTokenService.execute();
				return authTokenService.getResponse();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		public GetAuthTokenResponse doInBackground(Void... arg0) {
			return executeRequest();
		}

		/**
		 * Runs on the main thread after the fetch; on success it adds the token and the reader's
		 * device id to the request bundle before sending it back.
		 */
		@Override
		public void onPostExecute(GetAuthTokenResponse result) {
			try {
				if (result != null) {
					Message msg = Message.obtain(null, MSG_RESPONSE_GOT_OTT_SUCCESS);
					requestData.putString(MSG_DATA_OTT_TOKEN, result.getToken());
					requestData.putInt(MSG_DATA_REMOTE_DEVICE_ID, Reader.getInstance().getDeviceId());
					msg.setData(requestData);
					Log.d(LOGTAG, "Responding with OTT token, remoteDeviceID:" + Reader.getInstance().getDeviceId());
					replyMessenger.send(msg);
				} else {
					Message msg = Message.obtain(null, MSG_RESPONSE_GOT_OTT_ERROR);
					msg.setData(requestData);
					Log.d(LOGTAG, "Responding with OTT ERROR GETTING OTT");
					replyMessenger.send(msg);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handler of incoming messages from clients.
	 */
	public class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// replyTo messenger
			// We will use it to deliver result to remote App service
			// replyTo Messenger will be "delivering" to RemoteApp Handler.handleMessage
			Messenger replyMessenger = msg.replyTo;
			
			// A message without data gets an empty bundle so the reply can still carry one.
			Bundle requestData = msg.getData();
			if (requestData == null) {
				requestData = new Bundle();
			}
			try {
				switch (msg.what) {
				case MSG_REQUEST_GET_OTT:
					try {
						int remoteAppId = requestData.getInt(MSG_DATA_REMOTE_APP_ID);
						Log.d(LOGTAG, "Getting OTT " + AuthenticationService.this.getPackageName() + " remoteAppId:" + remoteAppId);
						Reader.getInstance();
						// The token is fetched asynchronously, so this handler returns before the
						// reply is sent.
						new RequestOTT(replyMessenger, requestData).execute();
					} catch (Exception e) {
						e.printStackTrace();
						Log.d(LOGTAG, "Error getting OTT");
						Message retMsg = Message.obtain(null, MSG_RESPONSE_GOT_OTT_ERROR);
						retMsg.setData(requestData);
						replyMessenger.send(retMsg);
					}
					break;
				// Unknown message codes go to the default Handler handling.
				default:
					super.handleMessage(msg);
				}
			} catch (Exception e) {
				Log.d(LOGTAG, "Error responding", e);
			}
		}
	}

	/**
	 * Binding returns this messenger's binder, so every client request lands in IncomingHandler on
	 * the looper of the thread that created the service.
	 */
	public final Messenger incomingMessenger = new Messenger(new IncomingHandler());

	@Override
	public IBinder onBind(Intent intent) {
		return incomingMessenger.getBinder();
	}
}
