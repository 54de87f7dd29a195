package sk.dordaro.android.eBookReader.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import sk.dordaro.android.eBookReader.HostApplication;
import sk.dordaro.android.eBookReader.ShopTests;
import sk.dordaro.android.eBookReader.activity.EBooksActivity;
import sk.dordaro.android.eBookReader.activity.InitActivity;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

/**
 * The Worker's start caches the shops' addresses, and a download it had to leave (auto-download on Wi-Fi only,
 * the device on mobile data) is saved and replayed when Wi-Fi comes and the Worker starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void workerStartCachesShopUrlsAndReplaysASavedDownloadOnWifi() throws Exception {
		savedAutoDownload(3201);
		wifiComes();
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getEBook("3201").getType() == EBook.EBookTypes.LOCAL));
		ShopTests.stopWorker();
	}

	/** Rule: a saved auto-download is dropped at the Worker's start once the user turned auto-download off. */
	@Test
	public void savedAutoDownloadIsDroppedOnceAutoDownloadIsOff() throws Exception {
		savedAutoDownload(3202);
		SharedPreferencesManager.saveAutoDownloadContent(app, false);
		wifiComes();
		ShopTests.stopWorker();
		assertEquals(EBook.EBookTypes.SERVER, Reader.getInstance().getEBook("3202").getType());
	}

	/**
	 * The shops' addresses are cached at the Worker's first start; then a logged-in reader on mobile data with
	 * auto-download on Wi-Fi only gets a new free title: its download is saved, not run.
	 */
	private void savedAutoDownload(int id) throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		ShopTests.addEBook(id, "Waiting Walrus", "free");
		String nick = "wifi" + id + "@example.com";
		HostApplication.shop.addUser(1, nick, "secret");
		Robolectric.buildActivity(InitActivity.class).setup();
		ActivityController<EBooksActivity> library = Robolectric.buildActivity(EBooksActivity.class).setup();
		// the Worker's first start (before any login screen listed the shops) fills the shops' address cache
		assertTrue(ShopTests.runWorkerUntil(() -> SharedPreferencesManager.getEshopUrls(app).contains(HostApplication.shopUrl + "/shop/sk")));
		library.pause().stop(); // the login screen comes to the front
		ShopTests.login(nick, "secret");
		SharedPreferencesManager.saveAutoDownloadContent(app, true); // the settings screen's two switches
		SharedPreferencesManager.saveDownloadWifiOnly(app, true);
		HostApplication.shop.getFree(nick, id, false);
		ShopTests.library();
		assertTrue(ShopTests.runWorkerUntil(() -> Reader.getInstance().getEBook(String.valueOf(id)) != null));
		ShopTests.stopWorker();
		assertEquals(EBook.EBookTypes.SERVER, Reader.getInstance().getEBook(String.valueOf(id)).getType());
	}

	/** Wi-Fi comes: the system tells the app's connectivity receiver, which starts the Worker. */
	private void wifiComes() {
		network(ConnectivityManager.TYPE_WIFI);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void network(int type) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}
}
