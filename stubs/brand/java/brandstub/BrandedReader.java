package brandstub;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import sk.dordaro.android.eBookReader.eshopApi.ActivateReaderService;
import sk.dordaro.android.eBookReader.eshopApi.DeactivateReaderService;
import sk.dordaro.android.eBookReader.eshopApi.GetAuthTokenService;
import sk.dordaro.android.eBookReader.service.AuthenticationService;
import sk.dordaro.android.eBookReader.upgradebrand.ImportEbook;
import sk.dordaro.android.eBookReader.upgradebrand.ImportImageBook;
import sk.dordaro.android.eBookReader.upgradebrand.ImportReaderSettings;
import sk.dordaro.android.eBookReader.upgradebrand.UpgradeServiceConnection;

/**
 * Stands in for another installed branded reader of the same family, which is another program: its upgrade
 * service (the Messenger protocol that upgradebrand.UpgradeServiceConnection defines) and its
 * AuthenticationService (the protocol of service.AuthenticationService). Both answer from this reader's own
 * state: its account and device at the shop, its reading settings and its library. It logs in, hands out
 * tokens and logs out at the shop through the family's shop client classes, as that reader does.
 */
public class BrandedReader {
	public static final String LOGTAG = "BrandedReader";

	public final String packageName;
	/** The logged-in account; userId -1 when nobody is logged in. */
	public String nickname;
	public int userId = -1;
	public int deviceId = -1;
	public String deviceNickname = "phone";
	public ImportReaderSettings settings = new ImportReaderSettings();
	public final ArrayList<ImportEbook> ebooks = new ArrayList<>();
	public final ArrayList<ImportImageBook> imageBooks = new ArrayList<>();

	public BrandedReader(String packageName) {
		this.packageName = packageName;
	}

	/** Logs in at the shop with the account's credentials, activating this reader's device. */
	public void logIn(int appId, int eshopId, String nickname, String password) throws Exception {
		activated(new ActivateReaderService(appId, "android: " + packageName, nickname, password, eshopId, null));
	}

	/** Logs in with a one-time token that another reader of the family handed over. */
	public void logIn(int appId, String token, int remoteDeviceId) throws Exception {
		activated(new ActivateReaderService(appId, "android: " + packageName, token, remoteDeviceId));
	}

	private void activated(ActivateReaderService service) throws Exception {
		service.execute();
		ActivateReaderService.ActivateReaderResponse response = service.getResponse();
		if (response.isFault() || !"0".equals(response.getStatus())) {
			throw new IllegalStateException("refused: " + response.getFaultMessage());
		}
		userId = response.getUserId();
		deviceId = response.getDeviceId();
		nickname = response.getNickname();
	}

	/** The upgrade service's binder: reader info, library, settings, deactivation. */
	public IBinder upgradeService() {
		return new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				switch (msg.what) {
					case UpgradeServiceConnection.MSG_GET_READER_INFO:
						data.putBoolean(UpgradeServiceConnection.MSG_DATA_LOGGED_IN, userId != -1);
						data.putString(UpgradeServiceConnection.MSG_DATA_ACCOUNT_NAME, nickname);
						data.putString(UpgradeServiceConnection.MSG_DATA_DEVICE_NICKNAME, deviceNickname);
						data.putBoolean(UpgradeServiceConnection.MSG_DATA_DEVICE_ACTIVATED, userId != -1);
						break;
					case UpgradeServiceConnection.MSG_GET_LIBRARY_EBOOKS:
						data.putParcelableArrayList(UpgradeServiceConnection.MSG_DATA_EBOOKS, ebooks);
						break;
					case UpgradeServiceConnection.MSG_GET_LIBRARY_IMAGEBOOKS:
						data.putParcelableArrayList(UpgradeServiceConnection.MSG_DATA_IMAGEBOOKS, imageBooks);
						break;
					case UpgradeServiceConnection.MSG_GET_SETTINGS:
						data.putParcelable(UpgradeServiceConnection.MSG_DATA_SETTINGS, settings);
						break;
					case UpgradeServiceConnection.MSG_DEACTIVATE:
						final int user = userId, device = deviceId;
						userId = deviceId = -1;
						new Thread(() -> {
							try {
								new DeactivateReaderService(device, user).execute();
							} catch (Exception e) {
								Log.w(LOGTAG, e);
							}
						}).start();
						return;
					default:
						return;
				}
				reply(msg.replyTo, msg.what, data);
			}
		}).getBinder();
	}

	/** The AuthenticationService's binder: a one-time token of this reader's account for the asking app. */
	public IBinder authenticationService() {
		return new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				final Messenger replyTo = msg.replyTo;
				final Bundle data = msg.getData();
				if (msg.what != AuthenticationService.MSG_REQUEST_GET_OTT) {
					return;
				}
				new Thread(() -> {
					GetAuthTokenService service = new GetAuthTokenService(userId, deviceId, data.getInt(AuthenticationService.MSG_DATA_REMOTE_APP_ID));
					try {
						service.execute();
						data.putString(AuthenticationService.MSG_DATA_OTT_TOKEN, service.getResponse().getToken());
						data.putInt(AuthenticationService.MSG_DATA_REMOTE_DEVICE_ID, deviceId);
						reply(replyTo, AuthenticationService.MSG_RESPONSE_GOT_OTT_SUCCESS, data);
					} catch (Exception e) {
						Log.w(LOGTAG, e);
						reply(replyTo, AuthenticationService.MSG_RESPONSE_GOT_OTT_ERROR, data);
					}
				}).start();
			}
		}).getBinder();
	}

	private static void reply(Messenger to, int what, Bundle data) {
		Message answer = Message.obtain(null, what);
		answer.setData(data);
		try {
			to.send(answer);
		} catch (RemoteException e) {
			Log.w(LOGTAG, e);
		}
	}
}
